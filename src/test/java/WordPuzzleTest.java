import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** WordPuzzle, started by main item 38 (steps 18/19/20). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WordPuzzleTest extends Emulator {
    /** The running WordPuzzle: an instance field of the engine's MindHabitsGame. */
    static Object game() throws Exception {
        return get(MindHabitsGame.class, get(GameEngine.class, engine, "game"), "aboutScreen");
    }

    static int wp(String field) throws Exception {
        return getInt(WordPuzzle.class, game(), field);
    }

    static int mh(String field) throws Exception {
        return getInt(MindHabitsGame.class, null, field);
    }

    static boolean flag(String field) throws Exception {
        return (Boolean) get(WordPuzzle.class, game(), field);
    }

    static void waitState(final int state) throws Exception {
        waitFor("WordPuzzle state " + state, new Condition() {
            public boolean holds() throws Exception {
                return MindHabitsGame.gameStep == 19 && wp("state") == state;
            }
        });
    }

    /** A key that leaves to the menu: not press(), whose frame count the menu's setScreen(4) resets. */
    static void pressToMenu(int code) throws Exception {
        engine.keyPressed(code);
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                return MindHabitsGame.gameStep == 4 && MenuScreen.state == 1;
            }
        });
    }

    /** Main item 38 (the focused second row) up to the filled loader, closed with a key. Setup's 12
     *  steps fill it; the level select loads one more image. */
    static void openFromMenu(int steps) throws Exception {
        press(CONFIRM);
        waitForLoader();
        assertEquals(19, MindHabitsGame.gameStep);
        assertEquals(12, mh("rollLimit"));
        assertEquals(steps, mh("rollCounter"));
        paint();
        press(FIRE);
        assertFalse((Boolean) get(MindHabitsGame.class, null, "active"));
    }

    static void dialogReady(final int page) throws Exception {
        waitFor("dialog page " + page, new Condition() {
            public boolean holds() throws Exception {
                return mh("menuState") == page && settled();
            }
        });
    }

    static void waitDrop() throws Exception {
        waitFor("a drop", new Condition() {
            public boolean holds() throws Exception {
                return wp("state") == 4 && wp("currentSlot") != -1 && !flag("imgWasDone") && wp("barWidth") > 0;
            }
        });
    }

    static void waitFlag(final String field, final boolean value) throws Exception {
        waitFor(field + " " + value, new Condition() {
            public boolean holds() throws Exception {
                return flag(field) == value;
            }
        });
    }

    /** Waits for a letter to drop and picks the right one with its key (pressed again to cycle). */
    static void pickLetter() throws Exception {
        waitDrop();
        byte want = ((byte[]) get(WordPuzzle.class, game(), "answer"))[wp("currentSlot")];
        char[][] keys = (char[][]) get(WordPuzzle.class, game(), "validCharsPerKey");
        for (int key = 0; key < keys.length; key++) {
            for (int at = 0; at < keys[key].length; at++) {
                for (int i = 0; keys[key][at] == want && wp("selectedChar") != want && i < 8; i++) {
                    digit(key + 2);
                }
            }
        }
        assertEquals(want, wp("selectedChar"));
    }

    static void waitScore(final int score) throws Exception {
        waitFor("score " + score, new Condition() {
            public boolean holds() throws Exception {
                return wp("score") >= score;
            }
        });
    }

    /** Ends the round time now (set by reflection to keep the test short) and waits for the result page. */
    static void timeUp(int page) throws Exception {
        for (int i = 0; i < 500 && (wp("state") == 3 || wp("state") == 4); i++) {
            set(WordPuzzle.class, game(), "timeLeft", 0);
            Thread.sleep(30);
        }
        waitFor("the result page", new Condition() {
            public boolean holds() throws Exception {
                return wp("state") == 6 && mh("transitionState") == 0;
            }
        });
        assertEquals(page, mh("menuState"));
        paint();
    }

    @Test
    public void a_loaderAndTutorialBackToMenu() throws Exception {
        toMainMenu();
        press(DOWN);
        openFromMenu(12);
        assertEquals(1, wp("state"));
        assertEquals(0, mh("menuState"));
        assertEquals(53, mh("selectedIndex"));
        assertEquals(221, mh("optionTitle"));
        assertEquals(222, mh("labelBack"));
        dialogReady(0);
        paint();
        pressToMenu(BACK);
        assertNull(game());
        assertTrue(WordPuzzle.firstRun);
    }

    @Test
    public void b_roundDropsLetters() throws Exception {
        openFromMenu(12);
        for (int page = 0; page < 4; page++) {
            dialogReady(page);
            press(CONFIRM);
        }
        waitState(9);
        waitState(4);
        assertEquals(0, wp("level"));
        assertEquals("01", GameScreen.nameText);
        waitDrop();
        paint();
        digit(2);
        assertEquals('A', wp("selectedChar"));
        digit(2);
        assertEquals('B', wp("selectedChar"));
        digit(3);
        assertEquals('D', wp("selectedChar"));
        digit(0);
        assertTrue(flag("shiftOn"));
        digit(0);
        assertFalse(flag("shiftOn"));
        // a right letter scores once and completes the one-blank word; the next word follows
        int hit = getInt(WordPuzzle.class, game(), "pointsPerHit");
        byte[] word = (byte[]) get(WordPuzzle.class, game(), "masked");
        int slot = wp("currentSlot");
        pickLetter();
        digit(0);
        waitScore(hit);
        assertEquals(((byte[]) get(WordPuzzle.class, game(), "answer"))[slot], word[slot]);
        assertEquals(-1, wp("currentSlot"));
        assertEquals("0010", get(GameScreen.class, null, "scoreText"));
        waitDrop(); // the next word
        assertNotSame(word, get(WordPuzzle.class, game(), "masked"));
        // a missed letter moves on to a blank and ends the round's no-miss bonus
        assertTrue(flag("wasFirstRound"));
        digit(0);
        waitFlag("wasFirstRound", false);
        assertEquals(-1, ((byte[]) get(WordPuzzle.class, game(), "masked"))[wp("currentSlot")]);
        assertTrue(wp("barWidth") < 100);
        assertEquals(hit, wp("score"));
        // the pause menu opens on back, "continue" returns to the round
        press(BACK);
        assertTrue(MindHabitsGame.subMenuOpen);
        paint();
        press(CONFIRM);
        assertFalse(MindHabitsGame.subMenuOpen);
        assertEquals(4, wp("state"));
    }

    @Test
    public void c_resultsRetryWinNext() throws Exception {
        // The player trained today already, so no daily-bonus page joins the result pages.
        MindHabitsGame.lastPlayTime = System.currentTimeMillis();
        timeUp(1);
        assertEquals(40, GameScreen.resultScore);
        press(CONFIRM); // retry
        assertEquals(3, wp("state"));
        assertEquals(0, wp("level"));
        assertEquals(0, wp("score"));
        for (int hit = 1; hit <= 4; hit++) {
            pickLetter();
            digit(0);
            waitScore(10 * hit);
        }
        assertTrue(flag("wasFirstRound"));
        timeUp(0);
        assertEquals(90, wp("score")); // 4 hits and the no-miss bonus
        assertEquals(1, GameScreen.resultLevel);
        assertEquals(50, GameScreen.resultScore);
        assertEquals(1, WordPuzzle.highestLevel);
        assertFalse(WordPuzzle.firstRun);
        press(CONFIRM); // next
        assertEquals(1, wp("level"));
        assertEquals("02", GameScreen.nameText);
        assertEquals(0, wp("score"));
    }

    @Test
    public void d_chooseWordEndsAfterPickableWordsUsedAndQuit() throws Exception {
        timeUp(1);
        // words 0..27 (24 + difficulty 4) are the ones chooseWord picks; word 28 is never picked
        assertEquals(4, wp("difficulty"));
        final boolean[] used = (boolean[]) get(WordPuzzle.class, game(), "wordUsed");
        for (int i = 0; i < used.length; i++) {
            used[i] = i < 28;
        }
        final Method choose = WordPuzzle.class.getDeclaredMethod("chooseWord");
        choose.setAccessible(true);
        final Object game = game();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                try {
                    choose.invoke(game);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        worker.setDaemon(true);
        worker.start();
        worker.join(3000);
        boolean hung = worker.isAlive();
        boolean lastUsed = used[28];
        used[28] = true; // lets a hung scan of all 29 words end
        worker.join(3000);
        assertFalse("chooseWord hangs", hung);
        assertFalse(lastUsed);
        String[] words = (String[]) get(WordPuzzle.class, game, "words");
        String chosen = new String((byte[]) get(WordPuzzle.class, game, "answer"));
        int at = java.util.Arrays.asList(words).indexOf(chosen);
        assertTrue(at >= 0 && at < 28 && used[at]);
        pressToMenu(BACK); // quit: dispose step 20, then the menu
        assertNull(game());
    }

    @Test
    public void e_levelSelectOffersClearedPlusOneAfterLoad() throws Exception {
        WordPuzzle.highestLevel = 0;
        assertTrue(MindHabitsGame.loadGame());
        assertEquals(1, WordPuzzle.highestLevel);
        openFromMenu(13);
        assertEquals(2, wp("state"));
        assertEquals(WordPuzzle.highestLevel + 1, mh("levelCount"));
        assertEquals(1, mh("levelIndex"));
        waitForPanel();
        paint();
        pressToMenu(BACK);
    }

    @Test
    public void f_hitRulesOnTheLastLevel() throws Exception {
        // a player who cleared 14 levels: the last level has 3 blanks a word
        WordPuzzle.highestLevel = 14;
        openFromMenu(13);
        assertEquals(15, mh("levelCount"));
        press(CONFIRM);
        waitState(4);
        assertEquals(14, wp("level"));
        short[][] data = (short[][]) get(WordPuzzle.class, game(), "levelData");
        short drop = data[1][14];
        int hit = getInt(WordPuzzle.class, game(), "pointsPerHit");
        // Landing exactly on the word: with a 32736 ms drop the letter moves under 1 px a frame, so
        // it stops at barWidth 176 (cooldown 0) for a few frames; it must score once.
        pickLetter();
        data[1][14] = 32736;
        for (int i = 0; i < 500 && wp("barWidth") < 170; i++) {
            set(WordPuzzle.class, game(), "elapsed", 32736 - 100);
            Thread.sleep(30);
        }
        waitScore(hit);
        assertTrue(flag("imgWasDone"));
        data[1][14] = drop;
        waitFlag("imgWasDone", false); // the next blank
        assertEquals(hit, wp("score"));
        // A letter that keeps falling past the word during the flash after a hit is no miss: a
        // 1 ms drop makes it land and fall on at once.
        pickLetter();
        data[1][14] = 1;
        waitScore(2 * hit);
        assertTrue(flag("imgWasDone"));
        waitFlag("imgWasDone", false);
        data[1][14] = drop; // before the next drop starts 6 frames later
        assertTrue(flag("wasFirstRound"));
        assertEquals(2 * hit, wp("score"));
    }
}
