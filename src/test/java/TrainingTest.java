import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The daily training of main item 19 (steps 51-54, the four activity slots, the chart),
 * "Play" again the same day, the pause menu of an activity, and leaving halfway and resuming.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest extends TrainingSteps {

    /** Ten trials of the memory game, each answered right, then its result page; confirm goes on. */
    static void memoryGame() throws Exception {
        waitForStep(7);
        Object game = screen("stageScreen");
        byte[][] layouts = (byte[][]) get(MemoryGame.class, game, "layoutTable");
        for (int trial = 0; trial < 10; trial++) {
            waitForState(game, 3);
            press(layouts[getInt(MemoryGame.class, game, "layoutIndex")][3] == 5 ? UP : DOWN);
        }
        waitForState(game, 4);
        settle();
        press(CONFIRM);
    }

    @Test
    public void a_fullTrainingSavesTodaysValueAndShowsTheChart() throws Exception {
        toMainMenu();
        // The two minigames' tutorials are tested on their own (MemoryGameTest); the two pages'
        // tutorials run here.
        MemoryGame.showTutorial = false;
        MelodyGame.firstRun = false;
        startTraining();
        // SettingsScreen: tutorial dialog on first play (410, "how to play" 52, "ready" 56), then its page.
        assertEquals(1, menuState());
        settle();
        assertShows(410);
        press(CONFIRM);
        settle();
        assertEquals(2, menuState());
        press(CONFIRM);
        settle();
        assertEquals(3, menuState());
        press(CONFIRM);
        waitFor("the page", new Condition() {
            public boolean holds() {
                return !SettingsScreen.firstRun;
            }
        });
        settle();
        assertShows(412);
        assertEquals(10, MindHabitsGame.gameStep);
        press(CONFIRM);
        memoryGame();
        melodyGame();
        waitForStep(16);
        // IntroScreen: tutorial on first play, then today's value with left/right and digits.
        assertEquals(1, menuState());
        settle();
        assertShows(413);
        for (int i = 0; i < 3; i++) {
            press(CONFIRM);
            settle();
        }
        assertFalse(IntroScreen.firstRun);
        assertShows(415);
        press(LEFT);
        assertEquals(4, IntroScreen.getIndex());
        digit(8);
        assertEquals(8, IntroScreen.getIndex());
        press(RIGHT);
        press(RIGHT);
        assertEquals(9, IntroScreen.getIndex());
        digit(0); // no value: 1..9 only
        press(LEFT);
        assertEquals(8, IntroScreen.getIndex());
        press(CONFIRM);
        waitForStep(25);
        // Step 54 saved today's value in the first empty day of the 90-day table.
        assertEquals(8, Records.records[0]);
        assertEquals(-1, Records.records[1]);
        // The chart marks today's bar (day 0 at x 19, 7 px a value step, up from y 96).
        Thread.sleep(100);
        int[] pixel = new int[1];
        paint().getRGB(pixel, 0, 1, 19, 96 - 8 * 7 + 2, 1, 1);
        assertEquals(0xC0392B, pixel[0] & 0xFFFFFF);
        press(CONFIRM);
        waitForMenu();
        // A restart reads the save: today's value and the finished tutorials stay.
        SettingsScreen.firstRun = IntroScreen.firstRun = true;
        Records.reset();
        assertTrue(MindHabitsGame.loadGame());
        assertEquals(8, Records.records[0]);
        assertFalse(SettingsScreen.firstRun);
        assertFalse(IntroScreen.firstRun);
    }

    @Test
    public void b_playAgainTheSameDayShowsText46AndReturns() throws Exception {
        play();
        waitForStep(52);
        settle();
        assertShows(46);
        // The same day, back is not offered (no back soft key); confirm returns to the menu.
        press(BACK);
        assertEquals(52, MindHabitsGame.gameStep);
        press(CONFIRM);
        waitForMenu();
        assertEquals(8, Records.records[0]);
    }

    @Test
    public void c_pauseMenuOfAnActivity() throws Exception {
        // The next day: the last training was yesterday.
        MindHabitsGame.lastPlayTime = System.currentTimeMillis() - 86400000L;
        SettingsScreen.firstRun = true;
        startTraining();
        // Back on the first page of SettingsScreen's tutorial skips it.
        settle();
        assertShows(410);
        press(BACK);
        assertFalse(SettingsScreen.firstRun);
        settle();
        assertShows(412);
        press(BACK);
        assertTrue(MindHabitsGame.subMenuOpen);
        assertArrayEquals(new int[]{16, 21, 22, 7, 17, 23}, (int[]) get(MindHabitsGame.class, null, "menuItems"));
        paint();
        // Resume (item 16) closes the menu; the page takes keys again.
        press(CONFIRM);
        assertFalse(MindHabitsGame.subMenuOpen);
        assertEquals(10, MindHabitsGame.gameStep);
        press(BACK);
        // Items 21 and 22: the activity's two help pages (its texts 410 and 411); back returns.
        int[] helpTexts = {410, 411};
        for (int page = 1; page <= 2; page++) {
            press(DOWN);
            press(CONFIRM);
            assertEquals(page, getInt(MindHabitsGame.class, null, "menuSubState"));
            settle();
            assertShows(helpTexts[page - 1]);
            press(BACK);
            waitFor("the list", new Condition() {
                public boolean holds() throws Exception {
                    return getInt(MindHabitsGame.class, null, "menuSubState") == 0;
                }
            });
        }
        // Item 7: the sound page; down flips the choice, confirm applies it and returns.
        press(DOWN);
        press(CONFIRM);
        assertEquals(3, getInt(MindHabitsGame.class, null, "menuSubState"));
        paint();
        boolean sound = MindHabitsGame.soundEnabled;
        press(DOWN);
        press(CONFIRM);
        assertEquals(!sound, MindHabitsGame.soundEnabled);
        assertEquals(0, getInt(MindHabitsGame.class, null, "menuSubState"));
        press(CONFIRM);
        press(DOWN);
        press(CONFIRM);
        assertEquals(sound, MindHabitsGame.soundEnabled);
        // Item 17: quit asks first; back keeps the activity.
        press(DOWN);
        press(CONFIRM);
        assertEquals(4, getInt(MindHabitsGame.class, null, "menuSubState"));
        paint();
        press(BACK);
        assertEquals(0, getInt(MindHabitsGame.class, null, "menuSubState"));
        for (int i = 0; i < 4; i++) {
            press(UP);
        }
        assertEquals(16, ((int[]) get(MindHabitsGame.class, null, "menuItems"))[getInt(MindHabitsGame.class, null, "menuCursor")]);
        press(CONFIRM);
        assertFalse(MindHabitsGame.subMenuOpen);
        assertEquals(10, MindHabitsGame.gameStep);
    }

    @Test
    public void d_leavingHalfwayAndPlayingAgainResumesThere() throws Exception {
        // Go on to the memory game and leave the training there: back, "Main menu" (17), confirm.
        press(CONFIRM);
        waitForStep(7);
        final Object left = screen("stageScreen");
        // Keys pressed while it sets up (state 0, spinner) are dropped: each image load ticks
        // the loader, which flushes the queued keys once "full".
        waitFor("the memory game", new Condition() {
            public boolean holds() throws Exception {
                return getInt(MemoryGame.class, left, "state") != 0;
            }
        });
        press(BACK);
        assertTrue(MindHabitsGame.subMenuOpen);
        press(UP);
        press(UP);
        press(CONFIRM);
        press(CONFIRM);
        waitForMenu();
        assertNull(screen("stageScreen"));
        assertEquals(6, MindHabitsGame.resumeStep);
        // "Play" resumes at the memory game (a new one), without the intro page.
        play();
        assertEquals(7, MindHabitsGame.gameStep);
        assertNotSame(left, screen("stageScreen"));
    }
}
