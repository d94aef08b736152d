import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save and load through the record store "MindHabits", the 90-day table and its chart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends Emulator {
    static final long DAY = 86400000L;

    /** Focuses item in MenuScreen's list field items (focus field index) and confirms. */
    static void choose(String items, String index, int item) throws Exception {
        Object menu = get(MindHabitsGame.class, null, "menuScreen");
        int[] list = (int[]) get(MenuScreen.class, menu, items);
        for (int n = 0; list[getInt(MenuScreen.class, menu, index)] != item; n++) {
            assertTrue(n < list.length);
            press(DOWN);
        }
        press(CONFIRM);
    }

    /** A 90-day table: values holds the first days, the rest are -1. */
    static int[] table(int... values) {
        int[] days = new int[90];
        Arrays.fill(days, -1);
        System.arraycopy(values, 0, days, 0, values.length);
        return days;
    }

    /** The first n days with values 1 to 9 in turn. */
    static int[] days(int n) {
        int[] values = new int[n];
        for (int day = 0; day < n; day++) {
            values[day] = day % 9 + 1;
        }
        return values;
    }

    static boolean barAt(Image chart, int x, int y) {
        int[] pixel = new int[1];
        chart.getRGB(pixel, 0, 1, x, y, 1, 1);
        return (pixel[0] & 0xFFFFFF) == 0x8B847C;
    }

    /** Opens main item 39, lets the bars grow in and draws the chart. */
    static Image chart() throws Exception {
        choose("mainItems", "mainIndex", 39);
        waitForStep(25);
        Thread.sleep(600);
        return paint();
    }

    static void leaveChart() throws Exception {
        press(BACK);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return MindHabitsGame.gameStep == 4 && MenuScreen.state == 1;
            }
        });
    }

    /**
     * Saves table with a training today, then moves the stored play and save times back by
     * daysAway days, as if the MIDlet had not run since, and loads the record again.
     */
    static int[] loadAfter(int[] table, int daysAway) throws Exception {
        Records.records = table;
        MindHabitsGame.lastPlayTime = System.currentTimeMillis();
        assertTrue(MindHabitsGame.saveGame(false, false));
        DataInputStream in = new DataInputStream(GameEngine.openRecord(0));
        byte[] head = new byte[7];
        in.readFully(head);
        long then = in.readLong() - daysAway * DAY;
        in.readLong();
        byte[] rest = new byte[in.available()];
        in.readFully(rest);
        assertEquals("level byte and 90 days", 91, rest.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(head);
        out.writeLong(then);
        out.writeLong(then);
        out.write(rest);
        GameEngine.writeRecord(0, bytes);
        assertTrue(MindHabitsGame.loadGame());
        return Records.records;
    }

    @Test
    public void a_settingsFlagsLevelsAndDaysSurviveARestart() throws Exception {
        toMainMenu();
        MemoryGame.showTutorial = false;
        IntroScreen.firstRun = false;
        WordPuzzle.highestLevel = 6;
        Records.records = table(3, 0, 7);
        choose("mainItems", "mainIndex", 20);
        choose("settingsItems", "settingsIndex", 7);
        press(DOWN);
        press(CONFIRM); // sound on: saved
        assertEquals(6, MenuScreen.state);

        // what a restart of the MIDlet starts from
        MindHabitsGame.soundEnabled = false;
        MindHabitsGame.saveVersion = -1;
        MemoryGame.showTutorial = IntroScreen.firstRun = true;
        WordPuzzle.highestLevel = 0;
        Records.records = null;
        assertTrue(MindHabitsGame.loadGame());
        assertTrue(MindHabitsGame.soundEnabled);
        assertEquals(0, MindHabitsGame.saveVersion);
        assertFalse(MemoryGame.showTutorial || IntroScreen.firstRun);
        assertTrue(MelodyGame.firstRun && WordPuzzle.firstRun && SettingsScreen.firstRun);
        assertEquals(6, WordPuzzle.highestLevel);
        assertArrayEquals(table(3, 0, 7), Records.records);
        press(BACK);
    }

    @Test
    public void b_mainItem39ShowsTheStoredDays() throws Exception {
        Image chart = chart();
        assertTrue(barAt(chart, 19, 96 - 3 * 7)); // day 0: 3
        assertFalse(barAt(chart, 19, 96 - 4 * 7));
        assertTrue(barAt(chart, 20, 96)); // day 1: 0, a flat bar
        assertFalse(barAt(chart, 20, 95));
        assertTrue(barAt(chart, 21, 96 - 7 * 7)); // day 2: 7
        assertFalse(barAt(chart, 22, 96)); // no day 3
        leaveChart();
    }

    @Test
    public void c_missedDaysBecomeEmptyDays() throws Exception {
        assertArrayEquals(table(5, 6, 0, 0, 0), loadAfter(table(5, 6), 3));

        // 88 days and 5 missed: only the 3 that don't fit drop out
        int[] expected = new int[90];
        System.arraycopy(days(88), 3, expected, 0, 85);
        assertArrayEquals(expected, loadAfter(table(days(88)), 5));

        // a full table and 3 missed: the oldest 3 drop out
        expected = new int[90];
        System.arraycopy(days(90), 3, expected, 0, 87);
        assertArrayEquals(expected, loadAfter(days(90), 3));

        // a full table one day later, then the save after the training: today's value takes
        // today's empty entry
        loadAfter(days(90), 1);
        assertTrue(MindHabitsGame.saveGame(false, true));
        assertTrue(MindHabitsGame.loadGame());
        expected = new int[90];
        System.arraycopy(days(90), 1, expected, 0, 89);
        expected[89] = IntroScreen.getIndex();
        assertArrayEquals(expected, Records.records);
    }
}
