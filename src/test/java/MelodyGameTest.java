import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** MelodyGame in activity slot 12 (steps 12/13/14), reached through the daily training. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MelodyGameTest extends Emulator {
    static Object game() throws Exception {
        return screen("resultScreen");
    }

    static int mg(String field) throws Exception {
        return getInt(MelodyGame.class, game(), field);
    }

    static int mh(String field) throws Exception {
        return getInt(MindHabitsGame.class, null, field);
    }

    static void waitState(final int state) throws Exception {
        waitFor("MelodyGame state " + state, new Condition() {
            public boolean holds() throws Exception {
                return MindHabitsGame.gameStep == 13 && mg("state") == state;
            }
        });
    }

    /** A dialog page takes confirm once it has settled and its typewriter text is shown. */
    static void confirmDialog(final int page) throws Exception {
        waitFor("dialog page " + page, new Condition() {
            public boolean holds() throws Exception {
                return mh("menuState") == page && settled();
            }
        });
        press(CONFIRM);
    }

    /** Waits for the player's turn and plays the whole melody back right. */
    static void playMelody() throws Exception {
        waitState(6);
        final int length = mg("length");
        byte[] sequence = (byte[]) get(MelodyGame.class, game(), "sequence");
        for (int i = 0; i < length; i++) {
            final int score = mg("score");
            digit(sequence[i]);
            waitFor("note " + i + " judged", new Condition() {
                public boolean holds() throws Exception {
                    return mg("score") > score;
                }
            });
        }
        assertEquals(length + 1, mg("length"));
    }

    /** Ends the level time now (shortened by reflection to keep the test short) and waits for the result page. */
    static void timeUp(int page) throws Exception {
        set(MelodyGame.class, game(), "totalTime", 0L);
        waitFor("the result page", new Condition() {
            public boolean holds() throws Exception {
                return mg("state") == 7 && mh("transitionState") == 0;
            }
        });
        assertEquals(page, mh("menuState"));
        paint();
    }

    @Test
    public void a_trainingReachesMelodyLoaderAndTutorial() throws Exception {
        toMainMenu();
        // The real route of main item 19: 51/52 intro page, 53, 9 (page), 6 (10 trials), 8 → 12. The
        // tutorials of slots 9 and 6 are switched off by their flags so they are skipped through.
        SettingsScreen.firstRun = false;
        MemoryGame.showTutorial = false;
        press(CONFIRM);
        waitForStep(52);
        waitForPanel();
        press(CONFIRM);
        waitForStep(10);
        waitForPanel();
        press(CONFIRM);
        waitForStep(7);
        for (int trial = 0; trial < 10; trial++) {
            waitFor("trial " + trial, new Condition() {
                public boolean holds() throws Exception {
                    return getInt(MemoryGame.class, screen("stageScreen"), "state") == 3;
                }
            });
            press(DOWN);
        }
        waitForPanel();
        press(CONFIRM);
        waitForStep(13);
        waitForLoader();
        assertEquals(12, mh("rollLimit"));
        assertEquals(12, mh("rollCounter"));
        paint();
        press(FIRE);
        assertFalse((Boolean) get(MindHabitsGame.class, null, "active"));
        assertEquals(13, MindHabitsGame.gameStep);
        // first play: the tutorial dialog 328 / 329
        assertTrue(MelodyGame.firstRun);
        assertEquals(1, mg("state"));
        assertEquals(328, mh("optionTitle"));
        assertEquals(329, mh("labelBack"));
        confirmDialog(1);
        waitFor("page 2", new Condition() {
            public boolean holds() throws Exception {
                return mh("menuState") == 2 && mh("transitionState") == 0;
            }
        });
        press(POUND);
        confirmDialog(5);
        paint();
        confirmDialog(3);
        waitState(10);
        waitState(4);
        assertEquals("01", GameScreen.nameText);
    }

    @Test
    public void b_roundGrowsReplaysAndShowsPages() throws Exception {
        waitState(6);
        paint();
        assertEquals(1, mg("length"));
        int step = getInt(MelodyGame.class, null, "scoreStep");
        playMelody();
        assertEquals(step, mg("score"));
        assertEquals("0010", get(GameScreen.class, null, "scoreText"));
        assertEquals(0, mg("index"));
        // a wrong note replays the same length from the start
        waitState(6);
        paint();
        byte[] sequence = (byte[]) get(MelodyGame.class, game(), "sequence");
        digit(sequence[0] == 9 ? 1 : sequence[0] + 1);
        waitState(4);
        assertEquals(2, mg("length"));
        assertEquals(0, mg("index"));
        assertEquals(step, mg("score"));
        assertFalse((Boolean) get(MelodyGame.class, game(), "mistakeFree"));
        // '*' and '#' show their pages, back returns to the turn
        waitState(6);
        press(STAR);
        assertEquals(11, mg("state"));
        assertEquals(328, mh("messageId"));
        paint();
        press(BACK);
        assertEquals(6, mg("state"));
        press(POUND);
        assertEquals(11, mg("state"));
        assertEquals(329, mh("messageId"));
        press(BACK);
        assertEquals(6, mg("state"));
    }

    @Test
    public void c_resultsRetryAndNext() throws Exception {
        // The player trained today already, so no daily-bonus page joins the result pages.
        MindHabitsGame.lastPlayTime = System.currentTimeMillis();
        waitFor("a turn of over 2 s", new Condition() {
            public boolean holds() throws Exception {
                return mg("state") == 6 && mg("timer") > 2000;
            }
        });
        timeUp(1);
        assertEquals(40, GameScreen.resultScore);
        press(CONFIRM); // retry
        assertTrue("the first playback shows \"Listen\"", mg("timer") < 2000);
        assertEquals(0, mg("level"));
        assertEquals(0, mg("score"));
        assertEquals(1, mg("length"));
        assertTrue((Boolean) get(MelodyGame.class, game(), "mistakeFree"));
        playMelody();
        playMelody();
        playMelody();
        assertEquals(60, mg("score"));
        timeUp(0);
        assertEquals(110, mg("score")); // + the bonus for no mistake
        assertEquals("0110", get(GameScreen.class, null, "scoreText"));
        assertEquals(1, GameScreen.resultLevel);
        assertEquals(50, GameScreen.resultScore);
        assertFalse(MelodyGame.firstRun);
        assertEquals(1, MelodyGame.maxLevel);
        press(CONFIRM); // next
        assertEquals(1, mg("level"));
        assertEquals(0, mg("score"));
        assertEquals("02", GameScreen.nameText);
        assertEquals(50, GameScreen.scoreLimit);
    }

    @Test
    public void d_levelSelectAfterResume() throws Exception {
        waitState(6);
        press(BACK); // pause menu: "main menu" (item 17), confirm
        assertTrue(MindHabitsGame.subMenuOpen);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(CONFIRM);
        // not press(): the menu's setScreen(4) resets the frame count it waits on
        engine.keyPressed(CONFIRM);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return MindHabitsGame.gameStep == 4 && MenuScreen.state == 1;
            }
        });
        // main item 19 resumes the training at its last activity, slot 12
        assertEquals(12, MindHabitsGame.resumeStep);
        press(CONFIRM);
        waitForStep(13);
        waitForLoader();
        press(FIRE);
        assertEquals(2, mg("state"));
        assertEquals(MelodyGame.maxLevel + 1, mh("levelCount"));
        assertEquals(1, mh("levelIndex"));
        waitForPanel();
        paint();
        press(LEFT);
        press(CONFIRM);
        waitState(10);
        assertEquals(0, mg("level"));
        assertEquals("01", GameScreen.nameText);
        waitState(4);
    }

    @Test
    public void e_lastLevelShowsFinalPageAndQuitGoesOn() throws Exception {
        // the last level, reached by setting the level; its target score set the same way
        set(MelodyGame.class, game(), "level", 14);
        set(MelodyGame.class, game(), "score", 90);
        timeUp(2);
        assertEquals(140, mg("score"));
        press(CONFIRM); // quit: dispose step 14, then the next activity (15)
        waitForStep(16);
        assertNull(game());
    }
}
