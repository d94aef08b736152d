import javax.microedition.lcdui.Graphics;

/**
 * The table of the last 90 days (-1 empty, 0 a day without training, 1 to 9 that day's value)
 * and the chart screen that shows it.
 */
public final class Records {
    public static int[] records;
    private static boolean cleared;
    private final boolean afterTraining;
    private long shownTime;

    /**
     * The table as bytes, or an empty array when there is none.
     */
    public static byte[] loadRecords() {
        if (records == null) {
            return new byte[0];
        }
        byte[] table = new byte[records.length];
        for (int day = 0; day < records.length; day++) {
            table[day] = (byte) records[day];
        }
        return table;
    }

    public static boolean isCleared() {
        return cleared;
    }

    public static void reset() {
        records = new int[90];
        for (int day = 0; day < records.length; day++) {
            records[day] = -1;
        }
        cleared = false;
    }

    /**
     * Empties the table; isCleared stays true until the next reset.
     */
    public static void clearAll() {
        reset();
        cleared = true;
    }

    public static void close() {
        GameEngine.unloadFont(0, 0);
    }

    /**
     * After the daily training, today's entry is marked.
     */
    public Records(boolean afterTraining) {
        this.afterTraining = afterTraining;
        GameEngine.loadFont(0, 0);
    }

    public void update(long delta) {
        shownTime += delta;
    }

    /**
     * The bars grow in from the left, one day every 5 ms; each value step is 7 px high.
     */
    public void render(Graphics graphics) {
        GameScreen.drawPanelFrame(graphics, 9, 5, 110, 100, 0);
        GameScreen.applySlotWithDefault(0, 0, -2);
        GameScreen.drawOffsetBox(graphics, 416, 64, 14, 17);
        int today = -1;
        for (int day = 0; records != null && day < records.length; day++) {
            if (records[day] != -1) {
                today = day;
            }
        }
        for (int day = 0; day <= today && day * 5 <= shownTime; day++) {
            graphics.setColor(afterTraining && day == today ? 0xC0392B : 0x8B847C);
            graphics.fillRect(19 + day + GameScreen.offsetX, 96 - records[day] * 7 + GameScreen.offsetY, 1, records[day] * 7 + 1);
        }
        GameScreen.drawSoftKeyIcons(graphics, (byte) 0, (byte) 4);
    }

    public void handleKey(int key) {
        if (key == 0x1000 || key == 0x2000 || key == 0x4000) {
            MindHabitsGame.setScreen(MindHabitsGame.gameStep + 1);
        }
    }
}
