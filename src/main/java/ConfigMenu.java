/**
 * The help menu of main item 22. MenuScreen fills its lists on screen 0 and drives it.
 */
public final class ConfigMenu {
    public static int screen;
    public final MenuScreen owner;
    public int[] modes;
    public int[] options;
    public int[] topics;
    public int[] tips;
    public int modeIndex;
    public int optionIndex;
    public int topicIndex;
    public int tipIndex;
    public int frame;
    public int visits;
    /**
     * The icon of each tip row in image 65: x, y, width and height.
     */
    public final int[][] tipRegions = {{0, 0, 20, 20}, {20, 0, 20, 20}, {40, 0, 20, 20}};

    public ConfigMenu(MenuScreen owner) {
        this.owner = owner;
        screen = 0;
    }
}
