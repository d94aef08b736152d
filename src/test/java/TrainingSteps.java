import static org.junit.Assert.*;

/**
 * Test helper (no tests): the steps of the daily training that TrainingTest and MemoryGameTest
 * both walk through.
 */
class TrainingSteps extends Emulator {
    static int menuState() throws Exception {
        return getInt(MindHabitsGame.class, null, "menuState");
    }

    /** The panel has slid in and a dialog's typewriter text is all shown. */
    static void settle() throws Exception {
        waitFor("the panel and its text", new Condition() {
            public boolean holds() throws Exception {
                return settled();
            }
        });
    }

    /** The text the last frame wrapped into the panel. */
    static void assertShows(int textId) throws Exception {
        paint();
        assertEquals(Device.getText(textId), get(MainCanvas.class, null, "wrapText"));
    }

    static void waitForMenu() throws Exception {
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return MindHabitsGame.gameStep == 4 && MenuScreen.state == 1;
            }
        });
    }

    static void waitForState(final Object game, final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean holds() throws Exception {
                return getInt(game.getClass(), game, "state") == state;
            }
        });
    }

    /** Main item 19 ("Play") is the first row of the main menu. */
    static void play() throws Exception {
        Object menu = screen("menuScreen");
        assertEquals(19, ((int[]) get(MenuScreen.class, menu, "mainItems"))[getInt(MenuScreen.class, menu, "mainIndex")]);
        press(CONFIRM);
    }

    /** From the main menu through the day's opening dialog (text 10) to the first activity. */
    static void startTraining() throws Exception {
        play();
        waitForStep(52);
        settle();
        assertShows(10);
        press(CONFIRM);
        waitForStep(10);
    }

    /** Level 1 of the melody game, with its level time cut to nothing so it ends at once. */
    static void melodyGame() throws Exception {
        waitForStep(13);
        final Object game = screen("resultScreen");
        // Its setup fills the loader; a key closes it.
        waitForLoader();
        assertTrue(getInt(MelodyGame.class, game, "state") != 0);
        press(CONFIRM);
        waitForState(game, 2);
        settle();
        press(CONFIRM);
        waitForState(game, 10);
        // Shortened by reflection: the level time (ms of the player's turns) is cut to 0.
        set(MelodyGame.class, game, "totalTime", 0L);
        waitForState(game, 7);
        settle();
        assertEquals(1, menuState());
        press(BACK);
    }
}
