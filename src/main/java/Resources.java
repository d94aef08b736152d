import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The images of the game, one PNG resource /id.png each, loaded on first use and kept until
 * unloaded.
 */
public final class Resources {
    public static int language = 0;
    private static boolean musicEnabled;
    private static final Hashtable images = new Hashtable();
    /**
     * The ids asked for with loadImage and not released since; refresh loads the dropped ones again.
     */
    private static final Hashtable requested = new Hashtable();

    public static Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/" + id + ".png");
                images.put(key, image);
            } catch (java.io.IOException exception) {
                return null;
            }
        }
        return image;
    }

    /**
     * A null image drops the one kept for id, so the next getImage reads it again.
     */
    public static void setImage(int id, Image image) {
        if (image == null) {
            images.remove(new Integer(id));
        } else {
            images.put(new Integer(id), image);
        }
    }

    /**
     * Each load is one step of a running loading bar.
     */
    public static void loadImage(int id) {
        requested.put(new Integer(id), Boolean.TRUE);
        getImage(id);
        MindHabitsGame.tickLoading();
    }

    public static void unloadImage(int id) {
        requested.remove(new Integer(id));
        images.remove(new Integer(id));
    }

    public static int getImageWidth(int id) {
        return getImage(id).getWidth();
    }

    public static int getImageHeight(int id) {
        return getImage(id).getHeight();
    }

    public static void refresh(boolean reloadImages, boolean reloadSprites) {
        for (Enumeration ids = requested.keys(); ids.hasMoreElements();) {
            getImage(((Integer) ids.nextElement()).intValue());
        }
    }

    public static void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }
}
