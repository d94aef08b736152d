import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Root of the engine: screen size, random numbers, the texts of the current language and sound.
 */
abstract class Device extends Canvas {

    /** The canvas size (full screen mode), set when the engine starts. */
    static int screenWidth = 240, screenHeight = 320;
    static Random random = new Random();
    /** Sound kinds switched on by GameEngine.setSoundEnabled: the menu tune 0x8000 is music. */
    static boolean musicOn, effectsOn;
    /** One Player per sound id. */
    static Hashtable players = new Hashtable();
    /** Loaded text banks: bank number to a table of id to text. */
    private static Hashtable banks = new Hashtable();
    /** Texts read on demand, outside any loaded bank ("" for a missing id). */
    private static Hashtable demand = new Hashtable();

    /**
     * The text of that id in the current language, with {0}, {1}, {2} replaced by
     * GameScreen.daysAway, resultLevel and resultScore. Never null: a missing text is "".
     */
    static String getText(int id) {
        Integer key = new Integer(id);
        String text = null;
        for (Enumeration e = banks.elements(); text == null && e.hasMoreElements(); ) {
            text = (String) ((Hashtable) e.nextElement()).get(key);
        }
        if (text == null) {
            text = (String) demand.get(key);
        }
        if (text == null) {
            text = scanTexts(-1, id, null);
            demand.put(key, text = text == null ? "" : text);
        }
        if (text.indexOf('{') < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{' && i + 2 < text.length() && text.charAt(i + 2) == '}' && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '2') {
                int n = text.charAt(i + 1) - '0';
                out.append(n == 0 ? GameScreen.daysAway : n == 1 ? GameScreen.resultLevel : GameScreen.resultScore);
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Reads the texts of that bank into memory. */
    static void loadTexts(int bank) {
        Integer key = new Integer(bank);
        if (banks.get(key) == null) {
            Hashtable texts = new Hashtable();
            scanTexts(bank, -1, texts);
            banks.put(key, texts);
        }
    }

    static void unloadTexts(int bank) {
        banks.remove(new Integer(bank));
    }

    /** Drops every cached text, e.g. after a change of language. */
    static void dropTexts() {
        banks.clear();
        demand.clear();
    }

    /**
     * Reads /lang<language>.txt: lines "<id>=<text>", a line "@<bank>" starts a bank. Puts the texts
     * of bank into into (when bank >= 0) and returns the text of id (when id >= 0), else null.
     */
    private static String scanTexts(int bank, int id, Hashtable into) {
        InputStream in = Device.class.getResourceAsStream("/lang" + Resources.language + ".txt");
        if (in == null) {
            return null;
        }
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int current = 0;
            int c;
            do {
                c = reader.read();
                if (c != '\n' && c != -1) {
                    if (c != '\r' && c != 0xFEFF) {
                        line.append((char) c);
                    }
                    continue;
                }
                String s = line.toString().trim();
                line.setLength(0);
                int eq = s.indexOf('=');
                try {
                    if (s.startsWith("@")) {
                        current = Integer.parseInt(s.substring(1).trim());
                    } else if (eq > 0) {
                        int textId = Integer.parseInt(s.substring(0, eq).trim());
                        if (textId == id || current == bank) {
                            String text = unescape(s.substring(eq + 1));
                            if (textId == id) {
                                return text;
                            }
                            into.put(new Integer(textId), text);
                        }
                    }
                } catch (NumberFormatException e) {
                    // not a text line
                }
            } while (c != -1);
        } catch (IOException e) {
            // texts read so far stay
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    /** Turns the two characters backslash and n into a line break. */
    private static String unescape(String s) {
        int i;
        while ((i = s.indexOf("\\n")) >= 0) {
            s = s.substring(0, i) + '\n' + s.substring(i + 2);
        }
        return s;
    }

    /**
     * Plays /<id>.wav loops times (-1 = forever) when its kind of sound is on, with a new player
     * that replaces the stopped one of that id: MicroEmulator closes a player once its sound stops.
     */
    static void playSound(int id, int loops) {
        if (!(id == 0x8000 ? musicOn : effectsOn)) {
            return;
        }
        stopSound(id);
        try {
            Player player = Manager.createPlayer(Device.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            players.put(new Integer(id), player);
            // one play is the default; MicroEmulator's setLoopCount(1) would play twice
            if (loops != 1) {
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Throwable t) {
            // no audio device or a bad file: play nothing
        }
    }

    static void stopSound(int id) {
        Player player = (Player) players.get(new Integer(id));
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable t) {
            }
        }
    }
}
