/**
 * The info menu of main item 21. MenuScreen fills its lists on screen 0 and drives it.
 */
public final class OptionsMenu {
    public static int screen;
    public final MenuScreen owner;
    public int[] mainItems;
    public int[] subItems;
    public int[] topicItems;
    public int mainIndex;
    public int subIndex;
    public int topicIndex;
    public int frameValue;

    public OptionsMenu(MenuScreen owner) {
        this.owner = owner;
        screen = 0;
    }
}
