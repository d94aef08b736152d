/*
 * Creates the engine canvas on first start, shows it and runs its loop on a new thread; destroying
 * the app ends that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas and starts its loop once.
 */
public final class MHMidlet extends MIDlet {
    private GameEngine engine;

    protected void startApp() {
        // MIDP calls startApp again after a pause, so this check stops a second engine and loop
        // thread.
        if (engine == null) {
            engine = new GameEngine(this);
            Display.getDisplay(this).setCurrent(engine);
            new Thread(engine).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.stop();
        }
    }
}
