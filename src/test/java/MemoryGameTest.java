import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * MemoryGame in slot 6 of the daily training: tutorial (wrong, try again, right, skip),
 * ten trials ending on a key or after 5 s, pause with *, the result page; the cards shown are the
 * row an answer is judged by, and a trial that times out is not scored.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoryGameTest extends TrainingSteps {
    /** Card frames 0, 1, 2 get these colours, so a painted card tells which frame was drawn. */
    static final int[] FRAMES = {0xFF0000, 0x00FF00, 0x0000FF};
    static Object game;
    static byte[][] layouts;

    static int state() throws Exception {
        return getInt(MemoryGame.class, game, "state");
    }

    static int field(String name) throws Exception {
        return getInt(MemoryGame.class, game, name);
    }

    /** The response (5 = up, 6 = down) the current layout wants. */
    static int rightKey() throws Exception {
        return layouts[field("layoutIndex")][3] == 5 ? UP : DOWN;
    }

    static int samples() throws Exception {
        return field("sampleCountA") + field("sampleCountB") + field("sampleCountC") + field("sampleCountD");
    }

    static void waitForGame() throws Exception {
        waitForStep(7);
        game = screen("stageScreen");
        layouts = (byte[][]) get(MemoryGame.class, game, "layoutTable");
        waitFor("setup", new Condition() {
            public boolean holds() throws Exception {
                return state() != 0;
            }
        });
    }

    /** Pages 1 (text 116), 2 ("how to play") and 3 ("ready") of the tutorial dialog. */
    static void readTutorial() throws Exception {
        waitForState(game, -1);
        settle();
        assertEquals(1, menuState());
        assertShows(116);
        for (int page = 2; page <= 3; page++) {
            press(CONFIRM);
            settle();
            assertEquals(page, menuState());
        }
        press(CONFIRM);
        waitForState(game, 1);
    }

    @Test
    public void a_tutorialReportsWrongAndRightAnswersAndTryAgainRestarts() throws Exception {
        toMainMenu();
        SettingsScreen.firstRun = false;
        MelodyGame.firstRun = false;
        IntroScreen.firstRun = false;
        startTraining();
        settle();
        press(CONFIRM);
        waitForGame();
        assertTrue(MemoryGame.showTutorial);
        readTutorial();
        waitForState(game, 3);
        // In the tutorial a trial never times out: run its 5 s timer down (by reflection).
        set(MemoryGame.class, game, "timer", 1L);
        Thread.sleep(300);
        assertEquals(3, state());
        paint();
        // A wrong answer reports at once (7), then "try again?" (8): confirm restarts the trials.
        press(rightKey() == UP ? DOWN : UP);
        assertEquals(-1, state());
        assertEquals(7, menuState());
        settle();
        press(CONFIRM);
        settle();
        assertEquals(8, menuState());
        assertShows(51);
        press(CONFIRM);
        assertEquals(1, state());
        assertEquals(0, field("round"));
        assertEquals(0, field("attemptCount"));
        assertTrue(MemoryGame.showTutorial);
        // Three right answers: the report "right" (6); confirm ends the tutorial.
        for (int trial = 0; trial < 3; trial++) {
            waitForState(game, 3);
            press(rightKey());
        }
        assertEquals(-1, state());
        assertEquals(6, menuState());
        settle();
        assertShows(50);
        press(CONFIRM);
        assertFalse(MemoryGame.showTutorial);
        assertEquals(1, state());
        assertEquals(0, field("round"));
    }

    @Test
    public void b_tenTrialsEndOnAKeyOrAfterFiveSecondsThenTheResultPage() throws Exception {
        Image card = Image.createImage(234, 78);
        Graphics g = card.getGraphics();
        for (int frame = 0; frame < 3; frame++) {
            g.setColor(FRAMES[frame]);
            g.fillRect(frame * 78, 0, 78, 78);
        }
        for (int id = 73; id <= 78; id++) {
            Resources.setImage(id, card);
        }
        assertEquals(10, field("remaining"));
        // Trial 1: answered. The cards shown are those of layoutTable[layoutIndex], the row the
        // answer is judged by, even where row [round] differs.
        waitForState(game, 3);
        press(rightKey());
        assertEquals(1, field("round"));
        assertEquals(9, field("remaining"));
        int row = 0;
        while (layouts[row][0] == layouts[1][0]) {
            row++;
        }
        set(MemoryGame.class, game, "layoutIndex", row);
        waitForState(game, 2);
        Image frame = paint();
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 36, 64, 1, 1);
        assertEquals(FRAMES[layouts[row][0]], pixel[0] & 0xFFFFFF);
        frame.getRGB(pixel, 0, 1, 117, 64, 1, 1);
        assertEquals(FRAMES[layouts[row][1]], pixel[0] & 0xFFFFFF);
        // * pauses the trial (state 6, text 116) and holds its time; back resumes it.
        waitForState(game, 3);
        press(STAR);
        assertEquals(6, state());
        long timer = (Long) get(MemoryGame.class, game, "timer");
        settle();
        assertShows(116);
        Thread.sleep(300);
        assertEquals(timer, get(MemoryGame.class, game, "timer"));
        press(BACK);
        assertEquals(3, state());
        assertFalse(MindHabitsGame.subMenuOpen);
        // Trial 2 is answered right on row 0 (bucket A); trial 3, on row 0 too, is left to time
        // out: the round goes on and it is not scored with trial 2's answer.
        set(MemoryGame.class, game, "layoutIndex", 0);
        press(UP);
        assertEquals(2, field("round"));
        set(MemoryGame.class, game, "layoutIndex", 0);
        int scored = samples();
        waitForState(game, 3);
        waitForState(game, 1);
        assertEquals(3, field("round"));
        assertEquals(7, field("remaining"));
        assertEquals(scored, samples());
        for (int trial = 3; trial < 10; trial++) {
            waitForState(game, 3);
            press(rightKey());
        }
        assertEquals(4, state());
        settle();
        assertShows(117);
        press(CONFIRM);
        waitForStep(13);
    }

    @Test
    public void c_tutorialCanBeSkippedAfterAWrongAnswer() throws Exception {
        // b leaves the training in the melody game: end it and go back to the menu first.
        melodyGame();
        waitForStep(16);
        settle();
        press(CONFIRM);
        waitForStep(25);
        press(CONFIRM);
        waitForMenu();
        MemoryGame.showTutorial = true;
        MindHabitsGame.setScreen(6);
        waitForGame();
        readTutorial();
        waitForState(game, 3);
        press(rightKey() == UP ? DOWN : UP);
        settle();
        press(CONFIRM);
        settle();
        assertEquals(8, menuState());
        // Back on "try again?" skips the tutorial: the ten trials start.
        press(BACK);
        assertFalse(MemoryGame.showTutorial);
        assertEquals(1, state());
        assertEquals(0, field("round"));
        assertEquals(10, field("remaining"));
        waitForState(game, 3);
        set(MemoryGame.class, game, "timer", 1L);
        waitForState(game, 1);
        assertEquals(1, field("round"));
    }
}
