import javax.microedition.lcdui.Graphics;

/**
 * Activity slot 9 of the daily training: a page of text that the player reads and confirms.
 */
public final class SettingsScreen {
    /**
     * The tutorial shows on the first play only.
     */
    public static boolean firstRun = true;
    private boolean tutorial;

    public SettingsScreen() {
        tutorial = firstRun;
        if (tutorial) {
            MindHabitsGame.showDialog(410, 411);
        } else {
            MindHabitsGame.resetState();
        }
    }

    private void endTutorial() {
        tutorial = false;
        firstRun = false;
        MindHabitsGame.resetState();
    }

    public void update(long delta) {
        if (!tutorial) {
            MindHabitsGame.updateSlide(delta);
        } else if (MindHabitsGame.updateDialog(delta)) {
            endTutorial();
        }
    }

    public void render(Graphics graphics) {
        if (tutorial) {
            MindHabitsGame.renderDialog(graphics);
            return;
        }
        MindHabitsGame.renderSlide(graphics, 412, (byte) 0);
        GameScreen.drawSoftKeyIcons(graphics, (byte) 0, (byte) 4);
    }

    /**
     * Back on the tutorial's first page skips it. On the page, confirm goes on and back pauses.
     */
    public void handleKey(int key) {
        if (tutorial) {
            if (MindHabitsGame.handleDialogKey(key) == 4) {
                endTutorial();
            }
        } else if (key == 0x1000 || key == 0x4000) {
            MindHabitsGame.setScreen(MindHabitsGame.gameStep + 1);
        } else if (key == 0x2000) {
            MindHabitsGame.openPauseMenu(410, 411, MindHabitsGame.gameStep);
        } else {
            MindHabitsGame.handleSlideKey(key);
        }
    }

    public static void release() {
        GameEngine.unloadFont(0, 0);
    }
}
