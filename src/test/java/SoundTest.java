import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound and the sound setting, played through MicroEmulator's MMAPI players into the
 * test's stand-in audio device (AudioStandIn), whose clips record what they are told.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest extends Emulator {
    /** The calls on the clip of the current player of that id, or null when it has none. */
    static List<String> clip(int id) throws Exception {
        Object player = Device.players.get(new Integer(id));
        return player == null ? null : AudioStandIn.calls(get(player.getClass(), player, "clip"));
    }

    static final List<String> TUNE = Arrays.asList("open", "loop -1", "addLineListener", "start");
    static final List<String> NOTE = Arrays.asList("open", "addLineListener", "start");

    static void toMenu() throws Exception {
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return MindHabitsGame.gameStep == 4 && MenuScreen.state == 1;
            }
        });
    }

    static void choose(Object menu, String items, String index, int item) throws Exception {
        int[] list = (int[]) get(MenuScreen.class, menu, items);
        for (int n = 0; list[getInt(MenuScreen.class, menu, index)] != item; n++) {
            assertTrue(n < list.length);
            press(DOWN);
        }
        press(CONFIRM);
    }

    /** Flips the setting on the sound page of the settings list and returns to the main menu. */
    static void flipSound() throws Exception {
        Object menu = get(MindHabitsGame.class, null, "menuScreen");
        choose(menu, "mainItems", "mainIndex", 20);
        choose(menu, "settingsItems", "settingsIndex", 7);
        press(DOWN);
        press(CONFIRM);
        press(BACK);
        toMenu();
    }

    @Test
    public void a_menuTuneFollowsTheSoundSetting() throws Exception {
        toMainMenu(); // "no" on the first sound page
        assertFalse(Device.musicOn || Device.effectsOn || MindHabitsGame.pendingSound);

        // the real MMAPI: with no audio device the failure is skipped and the game goes on
        assertEquals(null, clip(0x8000));
        flipSound();
        assertTrue(Device.musicOn && Device.effectsOn);
        waitFor("the menu tune", new Condition() {
            public boolean holds() throws Exception {
                return MindHabitsGame.pendingSound && TUNE.equals(clip(0x8000));
            }
        });
        List<String> tune = clip(0x8000);
        choose(get(MindHabitsGame.class, null, "menuScreen"), "mainItems", "mainIndex", 39); // leaves the menu
        waitForStep(25);
        assertEquals("stop", tune.get(tune.size() - 1));
        press(BACK);
        toMenu();
        waitFor("the tune again", new Condition() {
            public boolean holds() throws Exception {
                return TUNE.equals(clip(0x8000));
            }
        });
        tune = clip(0x8000);
        flipSound();
        assertFalse(Device.musicOn || Device.effectsOn || MindHabitsGame.pendingSound);
        assertEquals("stop", tune.get(tune.size() - 1));
        assertTrue(tune == clip(0x8000));
    }

    @Test
    public void b_effectsPlayOnlyWhenSwitchedOnAndNeverOverlap() throws Exception {
        GameEngine.playSound(0x8004, 1);
        assertEquals(null, clip(0x8004));
        flipSound();
        GameEngine.playSound(0x8004, 1);
        List<String> first = clip(0x8004);
        assertEquals(NOTE, first);
        GameEngine.playSound(0x8004, 1); // the same note again: the first one stops, a new one starts
        assertEquals("stop", first.get(first.size() - 1));
        assertEquals(NOTE, clip(0x8004));
        List<String> second = clip(0x8004);
        GameEngine.setSoundEnabled(true, false); // effects off, music stays
        assertEquals("stop", second.get(second.size() - 1));
        GameEngine.playSound(0x8004, 1);
        assertTrue(second == clip(0x8004));
        GameEngine.setSoundEnabled(true, true);
    }
}
