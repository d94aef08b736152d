import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas the MIDlet shows: the game loop, keys, record store, timers, the language picker and
 * the extras.
 */
final class GameEngine extends MainCanvas implements Runnable {

    /** Languages 0..3 that have a text resource (at least language 0). */
    static int[] menuEntries = probeLanguages();
    /** The action passed to onKey for each key index; null delivers no keys. */
    static int[] keyFilter;
    static int frameCounter;
    /** Extras: never unlocked; flags bits and optionFlags are only read and written by callers. */
    static boolean[] unlockFlags = new boolean[3];
    static int flags, optionFlags;
    private static int extra = -1, cameraX, cameraY;
    private static long extraTime;

    private static GameEngine instance;
    private static long lastUpdate;
    private static Timer timer;
    /** Queued key indexes 0..19 (up, down, left, right, left soft, right soft, clear, fire, *, #, 0..9). */
    private static int[] keys = new int[16];
    private static int keyHead, keyCount;
    private static final Object keyLock = new Object();

    private final MIDlet midlet;
    private MindHabitsGame game;
    private volatile boolean running = true;

    GameEngine(MIDlet midlet) {
        this.midlet = midlet;
        instance = this;
    }

    private static int[] probeLanguages() {
        int[] found = new int[4];
        int n = 0;
        for (int i = 0; i < 4; i++) {
            InputStream in = GameEngine.class.getResourceAsStream("/lang" + i + ".txt");
            if (in != null || i == 0) {
                found[n++] = i;
            }
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        int[] entries = new int[n];
        System.arraycopy(found, 0, entries, 0, n);
        return entries;
    }

    public void run() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        GameScreen.updateOffsets();
        keyFilter = MindHabitsGame.keyMasks;
        MindHabitsGame.hasSave = MindHabitsGame.loadGame();
        if (MindHabitsGame.saveVersion >= 0) {
            selectLanguage(MindHabitsGame.saveVersion);
        }
        GameScreen.buildTintedBackground();
        game = new MindHabitsGame();
        lastUpdate = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            int key;
            while ((key = nextKey()) >= 0) {
                if (keyFilter != null) {
                    game.onKey(keyFilter[key]);
                }
            }
            long now = System.currentTimeMillis();
            long dt = now - lastUpdate;
            lastUpdate = now;
            if (game.updateGame(dt)) {
                running = false;
                midlet.notifyDestroyed();
                break;
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
        stopTimer();
    }

    /** Ends the loop. */
    void stop() {
        running = false;
    }

    protected void paint(Graphics g) {
        if (game != null) {
            game.render(g);
        }
    }

    /** Queues the key index of a MIDP key code; unknown codes are ignored. */
    public void keyPressed(int code) {
        int index = -1;
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            index = 10 + code - KEY_NUM0;
        } else if (code == KEY_STAR) {
            index = 8;
        } else if (code == KEY_POUND) {
            index = 9;
        } else if (code == -6) {
            index = 4;
        } else if (code == -7) {
            index = 5;
        } else if (code == -8) {
            index = 6;
        } else {
            int action = 0;
            try {
                action = getGameAction(code);
            } catch (IllegalArgumentException e) {
            }
            index = action == UP ? 0 : action == DOWN ? 1 : action == LEFT ? 2 : action == RIGHT ? 3 : action == FIRE ? 7 : -1;
        }
        if (index >= 0) {
            synchronized (keyLock) {
                if (keyCount < keys.length) {
                    keys[(keyHead + keyCount++) % keys.length] = index;
                }
            }
        }
    }

    private static int nextKey() {
        synchronized (keyLock) {
            if (keyCount == 0) {
                return -1;
            }
            keyCount--;
            int key = keys[keyHead];
            keyHead = (keyHead + 1) % keys.length;
            return key;
        }
    }

    static void setKeyFilter(int[] filter) {
        keyFilter = filter;
    }

    /** Drops the queued keys. */
    static void flushKeys() {
        synchronized (keyLock) {
            keyCount = 0;
        }
    }

    static void requestRepaint() {
        if (instance != null) {
            instance.repaint();
        }
    }

    /** Ticks the loading spinner and repaints about every 100 ms while one update loads a screen. */
    static void startTimer() {
        stopTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                MindHabitsGame.tickSpinner();
                requestRepaint();
            }
        }, 100, 100);
    }

    static void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    static void tickEngine() {
        frameCounter++;
    }

    /** Drops the time spent so far so the next dt is small. */
    static void stopLoop() {
        lastUpdate = System.currentTimeMillis();
    }

    /** Sets record index + 1 of the store "MindHabits", or adds it when it is missing. */
    static void writeRecord(int index, ByteArrayOutputStream data) throws RecordStoreException {
        byte[] bytes = data.toByteArray();
        RecordStore store = RecordStore.openRecordStore("MindHabits", true);
        try {
            try {
                store.setRecord(index + 1, bytes, 0, bytes.length);
            } catch (InvalidRecordIDException e) {
                store.addRecord(bytes, 0, bytes.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /** Record index + 1 of the store; throws when the store or the record is missing. */
    static InputStream openRecord(int index) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("MindHabits", false);
        try {
            return new ByteArrayInputStream(store.getRecord(index + 1));
        } finally {
            store.closeRecordStore();
        }
    }

    /** Music is the menu tune 0x8000, effects every other sound; a kind turned off stops. */
    static void setSoundEnabled(boolean music, boolean effects) {
        musicOn = music;
        effectsOn = effects;
        for (Enumeration e = players.keys(); e.hasMoreElements(); ) {
            int id = ((Integer) e.nextElement()).intValue();
            if (!(id == 0x8000 ? music : effects)) {
                stopSound(id);
            }
        }
    }

    /** Text id of the name of language e. */
    static int languageNameId(int e) {
        return 400 + e;
    }

    /** Width of the name of language e in the current font. */
    static int languageNameWidth(int e) {
        return textWidth(languageNameId(e));
    }

    /** Switches to language i; texts are read again in it. */
    static void selectLanguage(int i) {
        Resources.language = i;
        dropTexts();
    }

    static void clearState() {
        extra = -1;
        extraTime = 0;
        cameraX = cameraY = 0;
    }

    static void startExtra(int k) {
        extra = k;
        extraTime = 0;
    }

    static void tick(long dt) {
        extraTime += dt;
    }

    static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    /** Draws the running extra: its name and the seconds it has run. */
    static void render(Graphics g) {
        g.setColor(0x2B2532);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (extra >= 0) {
            setSlot(0, 0, 0xF2EAE2);
            drawTextId(g, 224 + extra, screenWidth / 2 - cameraX, screenHeight / 2 - cameraY, Graphics.HCENTER | Graphics.BOTTOM);
            drawNumber(g, (int) (extraTime / 1000), screenWidth / 2 - cameraX, screenHeight / 2 - cameraY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    static void resume() {
        extra = -1;
    }

    /** Loads text bank k ahead of use. */
    static void preload(int k) {
        loadTexts(k);
    }
}
