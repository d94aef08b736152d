import javax.microedition.lcdui.Graphics;

/**
 * Activity slot 15 of the daily training: the player rates today from 1 to 9 with left and right
 * or the digit keys, and confirm keeps the value for the day table.
 */
public final class IntroScreen {
    /**
     * The tutorial shows on the first play only.
     */
    public static boolean firstRun = true;
    private static int index = 5;
    private boolean tutorial;

    public static int getIndex() {
        return index;
    }

    public IntroScreen() {
        tutorial = firstRun;
        if (tutorial) {
            MindHabitsGame.showDialog(413, 414);
        } else {
            MindHabitsGame.resetState();
        }
    }

    public void update(long delta) {
        if (!tutorial) {
            MindHabitsGame.updateSlide(delta);
        } else if (MindHabitsGame.updateDialog(delta)) {
            tutorial = false;
            firstRun = false;
            MindHabitsGame.resetState();
        }
    }

    public void render(Graphics graphics) {
        if (tutorial) {
            MindHabitsGame.renderDialog(graphics);
            return;
        }
        MindHabitsGame.renderSlide(graphics, 415, (byte) 0);
        GameScreen.applySlot(4);
        GameScreen.drawOffsetString(graphics, "< " + index + " >", 64, 122, 3);
        GameScreen.drawSoftKeyIcons(graphics, (byte) 0, (byte) 4);
    }

    /**
     * Digit keys 1 to 9 arrive as the bits 2 to 0x200.
     */
    public void handleKey(int key) {
        if (tutorial) {
            MindHabitsGame.handleDialogKey(key);
            return;
        }
        switch (key) {
            case 0x8000:
                index = Math.max(1, index - 1);
                break;
            case 0x10000:
                index = Math.min(9, index + 1);
                break;
            case 0x1000:
            case 0x4000:
                MindHabitsGame.setScreen(MindHabitsGame.gameStep + 1);
                break;
            case 0x2000:
                MindHabitsGame.openPauseMenu(413, 414, MindHabitsGame.gameStep);
                break;
            case 0x20000:
            case 0x40000:
                MindHabitsGame.handleSlideKey(key);
                break;
            default:
                for (int digit = 1; digit <= 9; digit++) {
                    if (key == 1 << digit) {
                        index = digit;
                    }
                }
                break;
        }
    }

    public static void release() {
        GameEngine.unloadFont(0, 0);
    }
}
