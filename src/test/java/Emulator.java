import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Test helper: runs MHMidlet headless in MicroEmulator (in this JVM, with the record store in
 * memory) and drives it through the engine's key input. Each test class gets a JVM of its own.
 */
class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CONFIRM = -6, BACK = -7, STAR = 42, POUND = 35;
    static GameEngine engine;

    /** Starts the MIDlet once and waits for its canvas. */
    static void start() throws Exception {
        if (engine != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                        "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "MHMidlet"});
            }
        }).start();
        waitFor("the canvas", new Condition() {
            public boolean holds() throws Exception {
                // the loop runs once startApp has shown the canvas
                return GameEngine.frameCounter > 0 && MIDletBridge.getCurrentMIDlet() != null;
            }
        });
        engine = (GameEngine) get(MHMidlet.class, MIDletBridge.getCurrentMIDlet(), "engine");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls every 20 ms for up to 20 s. */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameStep " + MindHabitsGame.gameStep
                        + ", MenuScreen.state " + MenuScreen.state + ")");
            }
            Thread.sleep(20);
        }
    }

    static void waitForStep(final int step) throws Exception {
        waitFor("step " + step, new Condition() {
            public boolean holds() {
                return MindHabitsGame.gameStep == step;
            }
        });
    }

    /**
     * Presses a MIDP key code and waits until the loop has taken it and run two more frames
     * (frameCounter changes each frame; setScreen(4) sets it back to 0).
     */
    static void press(int code) throws Exception {
        engine.keyPressed(code);
        frames(3);
    }

    /**
     * Waits for n frames. After a wait met its condition in the middle of an update, two frames
     * let that update end, so the keys it drops (loader, sound page) are not the next press.
     */
    static void frames(int n) throws Exception {
        for (int frames = 0, frame = GameEngine.frameCounter; frames < n; Thread.sleep(5)) {
            if (GameEngine.frameCounter != frame) {
                frame = GameEngine.frameCounter;
                frames++;
            }
        }
    }

    /** Presses the digit key n. */
    static void digit(int n) throws Exception {
        press('0' + n);
    }

    /** A field of the game, private or not; target null for a static one. */
    static Object get(Class type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static int getInt(Class type, Object target, String name) throws Exception {
        return ((Number) get(type, target, name)).intValue();
    }

    static void set(Class type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The instance of the game's current screen in MindHabitsGame's field name. */
    static Object screen(String name) throws Exception {
        return get(MindHabitsGame.class, null, name);
    }

    /** Paints one frame into an image, so a drawing fault fails the test. */
    static Image paint() {
        Image image = Image.createImage(240, 320);
        engine.paint(image.getGraphics());
        return image;
    }

    /** A slide panel has settled when MindHabitsGame.transitionState is 0. */
    static void waitForPanel() throws Exception {
        waitFor("the panel to settle", new Condition() {
            public boolean holds() throws Exception {
                return getInt(MindHabitsGame.class, null, "transitionState") == 0;
            }
        });
    }

    /** The slide panel has settled and a dialog's typewriter text is all shown. */
    static boolean settled() throws Exception {
        return getInt(MindHabitsGame.class, null, "transitionState") == 0
                && (!(Boolean) get(MindHabitsGame.class, null, "touchMode") || (Boolean) get(MindHabitsGame.class, null, "stuck"));
    }

    /**
     * A screen's setup has filled the loader. The update that fills it drops the keys after, so
     * two frames let it end before a key closes the loader.
     */
    static void waitForLoader() throws Exception {
        waitFor("the loader to fill", new Condition() {
            public boolean holds() throws Exception {
                return (Boolean) get(MindHabitsGame.class, null, "active") && (Boolean) get(MindHabitsGame.class, null, "rollDone");
            }
        });
        frames(2);
    }

    /** From the first start to the main menu: language picker, loading, sound page. */
    static void toMainMenu() throws Exception {
        start();
        waitFor("the language picker", new Condition() {
            public boolean holds() {
                return MindHabitsGame.gameStep == 4 && MenuScreen.state == 0;
            }
        });
        press(CONFIRM);
        waitForStep(-1);
        frames(2);
        press(CONFIRM);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return MindHabitsGame.gameStep == 4 && MenuScreen.state == 1;
            }
        });
    }
}
