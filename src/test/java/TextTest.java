/*
 * Checks the game's texts and how they are drawn, run in name order on a shared MIDlet so each
 * test starts where the one before left off (a_ reaches the main menu, e_ returns to it, f_ starts
 * the training from it). It covers texts read through GameEngine.getText, values filled into them,
 * the bank cache, wrapping and the end-of-text result of drawTextBox, scrolling a long page by
 * whole pages, and a dialog that ignores confirm until its typewriter text is fully shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The text layer and the text resource. One MIDlet for all tests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextTest extends Emulator {

    /** Text ids the menus, their pages, the dialogs and messages of the game draw. */
    static final int[] SHOWN = {19, 38, 39, 22, 20, 21, 3, 7, 26, 400, 6, 36, 37, 13, 14, 40, 201, 202, 203, 41,
            204, 205, 8, 9, 222, 200, 220, 206, 198, 196, 194, 199, 197, 195, 42, 43, 44, 45, 112, 109, 119, 190,
            24, 25, 35, 221, 110, 105, 114, 120, 416, 10, 46, 4, 5, 16, 17, 23, 27, 15, 32, 33, 34, 11, 12, 50,
            51, 52, 53, 56, 410, 411, 412, 413, 414, 415, 116, 117, 318, 319, 328, 329, 61, 101};

    /** Runs body on MicroEmulator's event thread, where the engine paints, so the two never mix. */
    static void onEventThread(final Runnable body) throws Exception {
        // One-element arrays let the anonymous Runnable hand its result back, since it can only
        // capture final locals.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay((MIDlet) get(GameEngine.class, engine, "midlet")).callSerially(new Runnable() {
            public void run() {
                try {
                    // Any throwable is caught here; otherwise an assertion failing on the event
                    // thread would be lost and the test would pass.
                    body.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                // Set after the catch, so the wait below ends even when body fails.
                done[0] = true;
            }
        });
        waitFor("the event thread", new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        // Rethrown on the test thread so JUnit reports the failure from body.
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /**
     * Reads the list and focus fields from owner's own class, so it works for both the main menu
     * screen and the options menu; the count check stops the loop when item is not in the list.
     */
    static void choose(Object owner, String items, String index, int item) throws Exception {
        int[] list = (int[]) get(owner.getClass(), owner, items);
        for (int n = 0; list[getInt(owner.getClass(), owner, index)] != item; n++) {
            assertTrue(n < list.length);
            press(DOWN);
        }
        press(CONFIRM);
    }

    static boolean inked(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Alpha is masked off; any colour other than pure white counts as ink, so the image must
        // be filled white first.
        return (pixel[0] & 0xFFFFFF) != 0xFFFFFF;
    }

    @Test
    public void a_shownTextsAndWordsAreReadable() throws Exception {
        toMainMenu();
        for (int id : SHOWN) {
            // (?s) lets . match line breaks in multi-line texts; a '{' left in a text would be an
            // unfilled value.
            String text = GameEngine.getText(id);
            assertTrue(id + ": " + text, text.matches("(?s).*[A-Za-z]{2}.*") && text.indexOf('{') < 0);
        }
        // Ids 139 to 164 are 26 words, each 5 to 8 capitals.
        for (int id = 139; id <= 164; id++) { // the letter game's words
            assertTrue(id + ": " + GameEngine.getText(id), GameEngine.getText(id).matches("[A-Z]{5,8}"));
        }
    }

    @Test
    public void b_resultValuesAreFilledIn() throws Exception {
        // The values are set before getText, so it fills them in when the text is read.
        GameScreen.daysAway = 4;
        GameScreen.resultLevel = 3;
        GameScreen.resultScore = 250;
        assertTrue(GameEngine.getText(12).startsWith("Days since your last training: 4."));
        assertTrue(GameEngine.getText(32).startsWith("Level 3 done! The next level needs 250 points."));
        assertTrue(GameEngine.getText(33).contains(" 250 points"));
    }

    @Test
    public void c_textBanksGiveTheSameTextLoadedOrNot() throws Exception {
        // Read once with bank 8 not loaded, then loaded, then unloaded again; all three reads must
        // match.
        String onDemand = GameEngine.getText(222);
        GameEngine.loadTexts(8);
        assertEquals(onDemand, GameEngine.getText(222));
        GameEngine.unloadTexts(8);
        assertEquals(onDemand, GameEngine.getText(222));
    }

    @Test
    public void d_textBoxWrapsAndReportsTheLastLine() throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                Image image = Image.createImage(120, 400);
                Graphics g = image.getGraphics();
                GameEngine.setSlot(0, 0, 0);
                int width = 60;
                // rows is how many lines text 35 wraps into at width 60; more than 4 are needed so
                // the start rows below differ.
                int rows = GameEngine.fitCount(35, width);
                int line = GameEngine.lineHeight;
                assertTrue(rows > 4);
                // With a 3-line box, true comes back only when the last row is drawn: for rows 7,
                // start 3 shows rows 3 to 5 (false) and start 4 shows rows 4 to 6 (true).
                assertFalse(GameEngine.drawTextBox(g, 35, 10, 10, width, 3 * line, 0, 20));
                assertFalse(GameEngine.drawTextBox(g, 35, 10, 10, width, 3 * line, rows - 4, 20));
                assertTrue(GameEngine.drawTextBox(g, 35, 10, 10, width, 3 * line, rows - 3, 20));
                assertTrue(GameEngine.drawTextBox(g, 36, 10, 10, width, 3 * line, 0, 20)); // "Yes."

                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 120, 400);
                // A box tall enough for every row shows the last line from row 0.
                assertTrue(GameEngine.drawTextBox(g, 35, 10, 10, width, rows * line, 0, 20));
                boolean lastRow = false;
                for (int y = 0; y < 400; y++) {
                    for (int x = 0; x < 120; x++) {
                        // No ink may fall right of or below the box, and some ink must lie in the
                        // last line's band.
                        boolean outside = x >= 10 + width || y >= 10 + rows * line;
                        assertFalse(x + "," + y, outside && inked(image, x, y));
                        lastRow |= inked(image, x, y) && y >= 10 + (rows - 1) * line;
                    }
                }
                assertTrue("the last line is drawn", lastRow);
            }
        });
    }

    @Test
    public void e_longPageScrollsWithDownAndUp() throws Exception {
        choose(get(MindHabitsGame.class, null, "menuScreen"), "mainItems", "mainIndex", 21);
        waitFor("the info menu", new Condition() {
            public boolean holds() {
                return MenuScreen.state == 7 && OptionsMenu.screen == 1;
            }
        });
        choose(MenuScreen.optionsMenu, "mainItems", "mainIndex", 25); // "This app": text 35
        waitForPanel();
        paint();
        // The arrow shows while text remains below.
        assertTrue((Boolean) get(MindHabitsGame.class, null, "rightArrowVisible"));
        press(UP);
        // At the top UP leaves the offset at 0; each DOWN adds the same page step.
        assertEquals(0, getInt(MindHabitsGame.class, null, "barVelocity"));
        press(DOWN);
        int page = getInt(MindHabitsGame.class, null, "barVelocity");
        assertTrue(page > 0);
        int presses = 1;
        while ((Boolean) get(MindHabitsGame.class, null, "rightArrowVisible")) {
            // Bounds the loop if the arrow never hides.
            assertTrue("the end of the page", presses < 10);
            press(DOWN);
            presses++;
        }
        int end = getInt(MindHabitsGame.class, null, "barVelocity");
        // The end is a whole number of pages, and DOWN at the end does not move it.
        assertEquals(presses * page, end);
        press(DOWN);
        assertEquals(end, getInt(MindHabitsGame.class, null, "barVelocity"));
        press(UP);
        assertEquals(end - page, getInt(MindHabitsGame.class, null, "barVelocity"));
        assertTrue((Boolean) get(MindHabitsGame.class, null, "rightArrowVisible"));
        press(BACK);
        press(BACK);
        assertEquals(1, MenuScreen.state);
    }

    @Test
    public void f_dialogTakesConfirmOnceItsTextIsRevealed() throws Exception {
        choose(get(MindHabitsGame.class, null, "menuScreen"), "mainItems", "mainIndex", 19);
        waitForStep(52); // the daily training's intro page
        waitForPanel();
        press(CONFIRM);
        waitForStep(10); // its first activity opens with a tutorial dialog
        waitForPanel();
        assertEquals(1, getInt(MindHabitsGame.class, null, "menuState"));
        set(MainCanvas.class, null, "revealed", 0); // start the reveal again: about 0.8 s to go
        assertTrue(GameEngine.isTextBusy());
        press(CONFIRM);
        assertTrue(GameEngine.isTextBusy());
        assertEquals(0, getInt(MindHabitsGame.class, null, "transitionState"));
        waitFor("the text", new Condition() {
            public boolean holds() {
                return !GameEngine.isTextBusy();
            }
        });
        paint();
        // Once the text is all shown, confirm moves the dialog from its first page (menuState 1)
        // to the next.
        press(CONFIRM);
        waitFor("the next page", new Condition() {
            public boolean holds() throws Exception {
                return getInt(MindHabitsGame.class, null, "menuState") == 2;
            }
        });
    }
}
