/*
 * Drives one running MIDlet, started by toMainMenu in the first test, through the settings, help,
 * info and quit paths of the main menu by pressing keys and reading private fields by reflection.
 * The tests run in name order and each starts where the one before left off: a and b end in the
 * settings list (state 6), c, d and e end on the main menu (state 1), and z must come last because
 * it destroys the MIDlet. choose finds an item by its id, page adds the checks of the slide it
 * opens, and record reads the saved bytes back for checking.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.security.Permission;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and its submenus as MenuScreen routes them. One MIDlet for all tests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Emulator {

    /**
     * The static menuScreen field, so the target is null.
     */
    static Object menu() throws Exception {
        return get(MindHabitsGame.class, null, "menuScreen");
    }

    /** Moves the focus of list owner.items (focus owner.index) down to item, draws, and confirms. */
    static void choose(Object owner, String items, String index, int item) throws Exception {
        // The loop matches the id at the focused index, not a position. The assertion is checked
        // before each DOWN, so an id not found fails once the presses reach the list length.
        int[] list = (int[]) get(owner.getClass(), owner, items);
        for (int n = 0; list[getInt(owner.getClass(), owner, index)] != item; n++) {
            assertTrue("item " + item + " in " + items, n < list.length);
            press(DOWN);
        }
        paint();
        press(CONFIRM);
    }

    /** Opens a slide page with confirm, checks its text, lets it settle and draws it. */
    static void page(Object owner, String items, String index, int item, int screen, String textField, int text) throws Exception {
        choose(owner, items, index, item);
        // screen is read as a static field of the owner's class, the text from the owner itself.
        assertEquals(screen, getInt(owner.getClass(), null, "screen"));
        assertEquals(text, getInt(owner.getClass(), owner, textField));
        waitForPanel();
        paint();
    }

    /**
     * Record 0 as the game saved it. Per these tests it begins with the sound boolean and the
     * language byte.
     */
    static DataInputStream record() throws Exception {
        return new DataInputStream(GameEngine.openRecord(0));
    }

    @Test
    public void a_languagePickSavesAndReturnsToSettings() throws Exception {
        toMainMenu();
        choose(menu(), "mainItems", "mainIndex", 20);
        assertEquals(6, MenuScreen.state);
        // With the store gone, a record read after the pick can only have come from the pick.
        RecordStore.deleteRecordStore("MindHabits"); // so only the pick can write the record
        choose(menu(), "settingsItems", "settingsIndex", 3);
        assertEquals(0, MenuScreen.state);
        paint();
        press(CONFIRM);
        assertEquals(6, MenuScreen.state);
        DataInputStream in = record();
        in.readBoolean();
        assertEquals(0, in.readByte());
        assertEquals(0, Resources.language);
    }

    @Test
    public void b_soundPageSavesTheChoiceAndBackKeepsIt() throws Exception {
        assertFalse(MindHabitsGame.soundEnabled); // "no" was taken on the first start
        choose(menu(), "settingsItems", "settingsIndex", 7);
        assertEquals(11, MenuScreen.state);
        // DOWN moves the choice, but back must leave both soundEnabled and soundSelected false.
        press(DOWN);
        paint();
        press(BACK);
        assertEquals(6, MenuScreen.state);
        assertFalse(MindHabitsGame.soundEnabled);
        assertFalse((Boolean) get(MindHabitsGame.class, null, "soundSelected"));

        choose(menu(), "settingsItems", "settingsIndex", 7);
        press(DOWN);
        press(CONFIRM);
        assertEquals(6, MenuScreen.state);
        assertTrue(MindHabitsGame.soundEnabled);
        assertTrue(record().readBoolean());
    }

    @Test
    public void c_resetProgressWipesOnConfirmOnly() throws Exception {
        // Known progress (days 0 and 1 set, the rest -1) is saved first, so both a cancelled and a
        // confirmed reset can be checked against it.
        MindHabitsGame.setAllSoundFlags(false);
        int[] days = new int[90];
        java.util.Arrays.fill(days, -1);
        days[0] = 4;
        days[1] = 0;
        Records.records = days;
        MindHabitsGame.saveGame(false, false);

        choose(menu(), "settingsItems", "settingsIndex", 26);
        assertEquals(10, MenuScreen.state);
        press(BACK);
        assertEquals(6, MenuScreen.state);
        // Back on the reset page must leave all five tutorial flags false and the records as
        // saved.
        assertFalse(MemoryGame.showTutorial || WordPuzzle.firstRun || MelodyGame.firstRun || IntroScreen.firstRun || SettingsScreen.firstRun);
        assertEquals(4, Records.records[0]);
        // Reloading from the store still gives 4, so back wrote nothing.
        assertTrue(MindHabitsGame.loadGame());
        assertEquals(4, Records.records[0]);

        choose(menu(), "settingsItems", "settingsIndex", 26);
        press(CONFIRM);
        assertEquals(6, MenuScreen.state);
        // Confirm sets all five flags true again and fills every one of the 90 records with -1.
        assertTrue(MemoryGame.showTutorial && WordPuzzle.firstRun && MelodyGame.firstRun && IntroScreen.firstRun && SettingsScreen.firstRun);
        int[] empty = new int[90];
        java.util.Arrays.fill(empty, -1);
        assertArrayEquals(empty, Records.records);
        assertTrue(MindHabitsGame.hasSave);
        DataInputStream in = record();
        // Past the sound and language bytes come the five flags, then 17 skipped bytes, then one
        // byte per day.
        in.skipBytes(2);
        for (int flag = 0; flag < 5; flag++) {
            assertTrue("tutorial flag " + flag, in.readBoolean());
        }
        in.skipBytes(17);
        for (int day = 0; day < 90; day++) {
            assertEquals(-1, in.readByte());
        }
        press(BACK);
        assertEquals(1, MenuScreen.state);
    }

    @Test
    public void d_helpMenuListsAndPages() throws Exception {
        choose(menu(), "mainItems", "mainIndex", 22);
        waitFor("the help menu", new Condition() {
            public boolean holds() {
                return MenuScreen.state == 5 && ConfigMenu.screen == 1;
            }
        });
        ConfigMenu help = MenuScreen.configMenu;
        assertArrayEquals(new int[]{201, 202, 203, 41, 204, 38, 205}, help.options);
        // UP on the first of the seven options moves to the last, index 6.
        press(UP);
        assertEquals(6, help.optionIndex);

        // Help item 201 opens screen 34 on frame 8. Confirm moves it to frame 9, and a second
        // confirm keeps it there.
        page(help, "options", "optionIndex", 201, 34, "frame", 8);
        press(CONFIRM);
        waitForPanel();
        assertEquals(9, help.frame);
        press(CONFIRM); // the last mode stays
        assertEquals(9, help.frame);
        press(BACK);
        // Back steps the frame from 9 to 8 first; the next back leaves the page for the list
        // (screen 1).
        waitForPanel();
        assertEquals(8, help.frame);
        press(BACK);
        assertEquals(1, ConfigMenu.screen);

        choose(help, "options", "optionIndex", 204);
        assertEquals(4, ConfigMenu.screen);
        page(help, "tips", "tipIndex", 196, 33, "frame", 197);
        press(BACK);
        assertEquals(4, ConfigMenu.screen);
        press(BACK);

        choose(help, "options", "optionIndex", 41);
        assertEquals(6, ConfigMenu.screen);
        page(help, "topics", "topicIndex", 44, 32, "frame", 119);
        press(BACK);
        assertEquals(6, ConfigMenu.screen);
        press(BACK);

        page(help, "options", "optionIndex", 203, 30, "frame", 220);
        press(BACK);
        assertEquals(1, ConfigMenu.screen);
        press(BACK);
        assertEquals(1, MenuScreen.state);
        // Leaving the help menu drops its instance.
        assertNull(MenuScreen.configMenu);
    }

    @Test
    public void e_infoMenuListsAndPages() throws Exception {
        choose(menu(), "mainItems", "mainIndex", 21);
        waitFor("the info menu", new Condition() {
            public boolean holds() {
                return MenuScreen.state == 7 && OptionsMenu.screen == 1;
            }
        });
        OptionsMenu info = MenuScreen.optionsMenu;
        choose(info, "mainItems", "mainIndex", 24);
        assertEquals(2, OptionsMenu.screen);
        choose(info, "subItems", "subIndex", 41);
        assertEquals(3, OptionsMenu.screen);
        // The info menu nests three lists: main item 24 opens sub-list 2, and sub-item 41 opens
        // topic list 3, whose item 43 is page 32.
        page(info, "topicItems", "topicIndex", 43, 32, "frameValue", 105);
        press(BACK);
        assertEquals(3, OptionsMenu.screen);
        press(BACK);
        page(info, "subItems", "subIndex", 38, 33, "frameValue", 221);
        press(BACK);
        assertEquals(2, OptionsMenu.screen);
        press(BACK);
        assertEquals(1, OptionsMenu.screen);

        choose(info, "mainItems", "mainIndex", 25);
        assertEquals(30, OptionsMenu.screen);
        waitForPanel();
        paint();
        press(BACK);
        assertEquals(1, OptionsMenu.screen);
        press(BACK);
        assertEquals(1, MenuScreen.state);
        // As with help, the info menu is dropped on leaving.
        assertNull(MenuScreen.optionsMenu);
    }

    /**
     * Last: confirm on the quit page ends the MIDlet. MicroEmulator's notifyDestroyed calls
     * System.exit only when started with --quit; a SecurityManager keeps that from ending the test JVM.
     */
    @Test
    public void z_backOpensQuitPageAndConfirmEndsTheMidlet() throws Exception {
        // With lastPlayTime -1 the quit page uses highlightMode 13; after a training today it uses
        // 14.
        MindHabitsGame.lastPlayTime = -1L;
        press(BACK);
        assertEquals(9, MenuScreen.state);
        assertEquals(13, getInt(MenuScreen.class, menu(), "highlightMode"));
        paint();
        press(BACK);
        assertEquals(1, MenuScreen.state);
        MindHabitsGame.lastPlayTime = System.currentTimeMillis(); // trained today
        press(BACK);
        assertEquals(14, getInt(MenuScreen.class, menu(), "highlightMode"));

        final Integer[] status = new Integer[1];
        // Every permission passes except exit, which records its code and throws so the JVM keeps
        // running. The finally block removes the manager even if the wait times out.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            engine.keyPressed(CONFIRM); // not press(): the loop ends, no frames follow
            // The MIDlet is taken from the engine before the wait, then polled through MIDlet's
            // private destroyed flag.
            final Object midlet = get(GameEngine.class, engine, "midlet");
            waitFor("the MIDlet to be destroyed", new Condition() {
                public boolean holds() throws Exception {
                    return (Boolean) get(javax.microedition.midlet.MIDlet.class, midlet, "destroyed");
                }
            });
        } finally {
            System.setSecurityManager(null);
        }
        // The engine's loop has stopped along with the MIDlet.
        assertFalse((Boolean) get(GameEngine.class, engine, "running"));
        // status is set only if an exit was tried; when it was, its code must be 0.
        if (status[0] != null) {
            assertEquals(0, status[0].intValue());
        }
    }
}
