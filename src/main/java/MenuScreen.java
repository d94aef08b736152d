/*
 * Runs the front-end menus as a state machine keyed by the static state field. The values are -1
 * for staged loading, 0 for the language picker, 1 for the main list, 6 for settings, 5 and 7 for
 * sub-menus held in ConfigMenu and OptionsMenu, and 9, 10 and 11 for single screens. States 12 to
 * 15 are one-frame load or teardown steps. Each frame, update(dt) advances timed and transient
 * states, render(g) draws the current state, and handleKey(key) moves list indices or changes
 * state. drawMenuList shows up to three rows of a wrapping list, and drawPanel draws the highlight
 * bar while animating the pulse phase and easing scrollY.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    /**
     * Scroll offset that drawPanel moves toward scrollTarget on each call, a quarter of the
     * remaining distance per call and never less than 1.
     */
    public static int scrollY = 0;
    /**
     * How far the last panel drawn overran its allowed right edge, clamped to 0. Recomputed on
     * every drawPanel call.
     */
    private static int scrollTarget = 0;
    /**
     * Written by drawPanel: true when the panel's x plus its unclamped width is below 80.
     */
    public static boolean scrollable = true;
    public static OptionsMenu optionsMenu;
    public static ConfigMenu configMenu;
    /**
     * Static, so it persists across instances. The constructor switches it to 0 when no language
     * has been saved yet.
     */
    public static int state = -1;
    /**
     * Y of the first visible row, recomputed by each drawMenuList call from the number of rows
     * shown.
     */
    private int listTop;
    /**
     * Starts at -10 so the first loading frame only resets the indices. Later frames pass 0, 10,
     * ... 90 to runAction, one step per frame.
     */
    private int loadStep = -10;
    /**
     * Pulse value that drawPanel bounces between 0 and 16 in steps of 2. It offsets the marker
     * image and also blinks item 224 in the main list.
     */
    private int phase = 0;
    /**
     * Divisor that turns phase into a pixel offset for the marker image: 16 / 5 gives at most 3.
     */
    private int delta = 5;
    private boolean rising = true;
    /**
     * Cycles through 5, 10, ... 30 during loading: it drops back to 0 once above 25 and then gains
     * 5.
     */
    private int frameTick = 0;
    /**
     * Text ids of the main list, shortened by the constructor when extras are locked. handleKey
     * dispatches on the selected id, not on its position.
     */
    private int[] mainItems;
    private int[] settingsItems;
    /**
     * Text id shown in state 9, either 14 or 13, chosen by handleKey from the last play time
     * before entering that state.
     */
    private int highlightMode = 14;
    public static boolean gameStarted = false;
    /**
     * Number of language entries, used as the modulus when the picker index wraps.
     */
    private int entryCount = 0;
    /**
     * Starts at 1, but the first loading frame resets it to 0 together with settingsIndex and
     * currentEntry.
     */
    private int mainIndex = 1;
    private int settingsIndex = 1;
    /**
     * Index into GameEngine.menuEntries for the language picker. handleKey stores it as the saved
     * language when it is chosen.
     */
    private int currentEntry = 0;
    /**
     * While true, state 1 hands update and render to GameEngine, and keys only clear flags or end
     * the extra.
     */
    private boolean extraActive = false;
    /**
     * Milliseconds spent in loading. -1 means not yet counting, and it is set back to -1 when
     * loading finishes.
     */
    private long elapsedMs = -1L;
    /**
     * Gates both the text shown in state 10 and the delete work done when 4096 is pressed there.
     * It is set only when settings item 26 is chosen.
     */
    private boolean helpPromptShown = false;
    /**
     * Gates runAction. It is cleared by step 90 and set again by resetMenus, so the loading steps
     * run once per load cycle.
     */
    private static boolean actionsEnabled;
    /**
     * False while an extra is being drawn in state 1, true while the main list is drawn.
     */
    public static boolean renderingMenu;

    static {
        int[][] arrowRegions = {{0, 0, 9, 10}, {9, 0, 9, 10}};
        // Both flags start true, so the first loading run performs every runAction step.
        actionsEnabled = true;
        renderingMenu = true;
    }

    public MenuScreen() {
        // Number of language entries, fixed when the screen is built.
        entryCount = GameEngine.menuEntries.length;
        // Text ids for the main list. The last three ids, 224, 225 and 226, start extras 0, 1 and
        // 2.
        mainItems = new int[]{19, 38, 39, 22, 20, 21, 224, 225, 226};
        // drop the trailing extras that are not unlocked
        if (!GameEngine.unlockFlags[0]) {
            // Example: with flag 0 false the nine ids shrink to six and all extras are dropped.
            // Flag 0 true with flag 1 false keeps only 224. Flags 0 and 1 true with flag 2 false
            // keeps 224 and 225. Flag 2 is checked only when the earlier flags are true.
            int[] trimmed = new int[mainItems.length - 3];
            System.arraycopy(mainItems, 0, trimmed, 0, mainItems.length - 3);
            mainItems = trimmed;
        } else if (!GameEngine.unlockFlags[1]) {
            int[] trimmed = new int[mainItems.length - 2];
            System.arraycopy(mainItems, 0, trimmed, 0, mainItems.length - 2);
            mainItems = trimmed;
        } else if (!GameEngine.unlockFlags[2]) {
            int[] trimmed = new int[mainItems.length - 1];
            System.arraycopy(mainItems, 0, trimmed, 0, mainItems.length - 1);
            mainItems = trimmed;
        }
        // Settings ids: 3 opens the language picker, 7 the options screen (state 11) and 26 the
        // confirm screen (state 10).
        settingsItems = new int[]{3, 7, 26};
        // Image 0 is the splash drawn in state -1. It is unloaded when loading ends.
        Resources.loadImage(0);
        // A negative saveVersion means no language has been picked, so the picker is shown before
        // loading.
        if (MindHabitsGame.saveVersion < 0) {
            state = 0;
        }
        // Only a fresh loading phase passes null to setKeyFilter. The end of loading passes keyMasks
        // instead.
        if (state == -1) {
            GameEngine.setKeyFilter(null);
        }
    }

    /**
     * Called each frame with the elapsed milliseconds in dt. Loading and the slide screens use dt;
     * the other states run one-shot transitions.
     */
    public final void update(long dt) {
        switch (state) {
            case -1:
                {
                    // The first frame of a loading run (loadStep -10) only resets the three
                    // indices. Each later frame runs one runAction step, and steps above 90 do
                    // nothing.
                    if (loadStep < 0) {
                        mainIndex = 0;
                        settingsIndex = 0;
                        currentEntry = 0;
                    } else {
                        runAction(loadStep);
                    }
                    elapsedMs += dt;
                    loadStep += 10;
                    // frameTick wraps before it is advanced, so its values stay between 5 and 30.
                    if (frameTick > 25) {
                        frameTick = 0;
                    }
                    frameTick += 5;
                    // Both conditions are needed: loadStep reaches 100 after 11 frames, but the
                    // splash stays until more than 2000 ms have passed. Example: at 50 ms per
                    // frame, elapsedMs starts at -1 and exceeds 2000 only on frame 41 (2049).
                    // Frame 40 gives 1999.
                    if (loadStep >= 100 && elapsedMs > 2000L) {
                        elapsedMs = -1L;
                        // Leaving loading: the splash image is freed, keys pressed during loading
                        // are flushed, and the keyMasks filter is installed before the main list
                        // reacts to input.
                        MindHabitsGame.setScreen(-1);
                        state = 1;
                        Resources.unloadImage(0);
                        GameEngine.flushKeys();
                        GameEngine.setKeyFilter(MindHabitsGame.keyMasks);
                        return;
                    }
                    break;
                }
            case 1:
                // While an extra runs, the engine is ticked in place of the menu logic.
                if (extraActive) {
                    GameEngine.tick(dt);
                    return;
                }
                // Bit 1 of GameEngine.flags starts play with all levels unlocked, the table
                // randomized and pauseDepth 1. Bit 2 does the same but first turns off every sound
                // flag and uses pauseDepth 2. Bit 1 is tested first, so it wins when both bits are
                // set. Clearing flags makes each request run once.
                if ((GameEngine.flags & 1) == 1) {
                    MindHabitsGame.unlockAllLevels();
                    MindHabitsGame.randomizeTable();
                    gameStarted = true;
                    MindHabitsGame.pauseDepth = 1;
                    GameEngine.flags = 0;
                    return;
                }
                if ((GameEngine.flags & 2) == 2) {
                    MindHabitsGame.setAllSoundFlags(false);
                    MindHabitsGame.unlockAllLevels();
                    MindHabitsGame.randomizeTable();
                    gameStarted = true;
                    MindHabitsGame.pauseDepth = 2;
                    GameEngine.flags = 0;
                    return;
                }
                break;
            case 5:
                {
                    // Sub-state of the config menu. Screen 0 fills the lists and moves to list
                    // screen 1, screen 2 tears it down, and screens 30 to 35 play slides.
                    ConfigMenu menu = configMenu;
                    switch (ConfigMenu.screen) {
                        case 0:
                            {
                                Resources.loadImage(65);
                                // Two slide frames that screen 34 steps through with modeIndex.
                                menu.modes = new int[2];
                                menu.modes[0] = 8;
                                menu.modes[1] = 9;
                                // Options list. handleKey maps each id to a slide screen or to the
                                // tips or topics list.
                                menu.options = new int[7];
                                menu.options[0] = 201;
                                menu.options[1] = 202;
                                menu.options[2] = 203;
                                menu.options[3] = 41;
                                menu.options[4] = 204;
                                menu.options[5] = 38;
                                menu.options[6] = 205;
                                menu.topics = new int[4];
                                menu.topics[0] = 42;
                                menu.topics[1] = 43;
                                menu.topics[2] = 44;
                                menu.topics[3] = 45;
                                // Tip ids. Choosing one plays the slide frame numbered one higher.
                                menu.tips = new int[3];
                                menu.tips[0] = 198;
                                menu.tips[1] = 196;
                                menu.tips[2] = 194;
                                // Counts how many times these lists have been built.
                                menu.visits++;
                                ConfigMenu.screen = 1;
                                return;
                            }
                        case 2:
                            // Screen 2 is reached by 8192 on the options list. It frees image 65
                            // and hands over to state 13, which releases the rest.
                            Resources.unloadImage(65);
                            setState(13);
                            break;
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 35:
                            {
                                // Slide screens only advance the slide. The keys that leave them
                                // are handled in handleKey.
                                MindHabitsGame.updateSlide(dt);
                                return;
                            }
                        case 34:
                            // When updateSlide returns true, frame is set back to the entry of
                            // the current mode.
                            if (MindHabitsGame.updateSlide(dt)) {
                                menu.frame = menu.modes[menu.modeIndex];
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 7:
                {
                    // Same pattern as the config menu, but with no image to load: screen 0 fills
                    // the three lists and switches to list screen 1.
                    OptionsMenu menu = optionsMenu;
                    switch (OptionsMenu.screen) {
                        case 0:
                            menu.mainItems = new int[2];
                            menu.mainItems[0] = 24;
                            menu.mainItems[1] = 25;
                            menu.subItems = new int[2];
                            menu.subItems[0] = 41;
                            menu.subItems[1] = 38;
                            menu.topicItems = new int[4];
                            menu.topicItems[0] = 42;
                            menu.topicItems[1] = 43;
                            menu.topicItems[2] = 44;
                            menu.topicItems[3] = 45;
                            OptionsMenu.screen = 1;
                            return;
                        case 30:
                        case 32:
                        case 33:
                            {
                                // Slide screens 30, 32 and 33 advance the slide each frame.
                                MindHabitsGame.updateSlide(dt);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 12:
                // State 12 loads the config menu's texts and builds ConfigMenu inside a spinner.
                // configMenu is assigned before the state becomes 5, because update and render in
                // state 5 dereference it at once.
                MindHabitsGame.startSpinner(0);
                GameEngine.loadTexts(8);
                GameEngine.loadTexts(9);
                GameEngine.loadTexts(10);
                loadMenuAssets();
                configMenu = new ConfigMenu(this);
                setState(5);
                Resources.setMusicEnabled(true);
                MindHabitsGame.stopLoading();
                return;
            case 13:
                // State 13 drops the config menu and the texts loaded by state 12, then returns to
                // the main list.
                configMenu = null;
                GameEngine.unloadTexts(8);
                GameEngine.unloadTexts(9);
                GameEngine.unloadTexts(10);
                unloadMenuAssets();
                setState(1);
                return;
            case 14:
                // State 14 loads text block 10 and the shared menu texts, builds OptionsMenu and
                // switches to state 7 in the same frame.
                MindHabitsGame.startSpinner(0);
                GameEngine.loadTexts(10);
                loadMenuAssets();
                optionsMenu = new OptionsMenu(this);
                setState(7);
                MindHabitsGame.stopLoading();
                return;
            case 15:
                // State 15 drops the options menu and its texts and returns to the main list.
                GameEngine.unloadTexts(8);
                GameEngine.unloadTexts(10);
                unloadMenuAssets();
                optionsMenu = null;
                setState(1);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current state. The sub-menu lists are drawn through menu.owner, the MenuScreen
     * that built them.
     */
    public final void render(Graphics g) {
        switch (state) {
            case -1:
                {
                    // Shift binds looser than minus, so this centers the splash in a 128-pixel
                    // box. Example: an image 100 wide gives (128 - 100) >> 1 = 14.
                    int x = 128 - Resources.getImageWidth(0) >> 1;
                    int y = 128 - Resources.getImageHeight(0) >> 1;
                    // The screen is cleared to white (0xFFFFFF) behind the splash.
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    GameScreen.drawOffsetImage(Resources.getImage(0), x, y, 20, g);
                    return;
                }
            case 0:
                // Null items make drawMenuList list the language entries. The right icon appears
                // only when a save exists, which is also the only case where 8192 leaves this
                // screen.
                drawMenuList(g, null, currentEntry);
                if (MindHabitsGame.hasSave) {
                    GameScreen.drawSoftKeyIcons(g, (byte) 0, (byte) 4);
                    return;
                }
                GameScreen.drawSoftKeyIcons(g, (byte) 0, (byte) -1);
                return;
            case 1:
                // The extra is drawn by the engine with its camera at the origin, replacing the
                // menu.
                if (extraActive) {
                    renderingMenu = false;
                    GameEngine.setCamera(0, 0);
                    GameEngine.render(g);
                    return;
                }
                renderingMenu = true;
                drawTitle(g);
                drawMenuList(g, mainItems, mainIndex);
                GameScreen.drawSoftKeyIcons(g, (byte) 0, (byte) 3);
                return;
            case 5:
                {
                    ConfigMenu menu = configMenu;
                    switch (ConfigMenu.screen) {
                        case 1:
                            menu.owner.drawMenuList(g, menu.options, menu.optionIndex);
                            break;
                        case 4:
                            {
                                // The tips list is drawn here, not with drawMenuList, so each row
                                // can carry an icon from image 65.
                                int[] tips = menu.tips;
                                int selected = menu.tipIndex;
                                GameScreen.applySlot(3);
                                for (byte row = 0; row < 3; row++) {
                                    // The three rows are centered around y 74, each 10 plus
                                    // lineHeight apart. Example with lineHeight 12: (36 + 20) >> 1
                                    // = 28, so the rows sit at 46, 68 and 90.
                                    int y = 74 - (3 * GameEngine.lineHeight + 20 >> 1) + row * (10 + GameEngine.lineHeight);
                                    // Only the selected row gets the highlight panel and style -1.
                                    // The other rows use style 0.
                                    if (row == selected) {
                                        menu.owner.drawPanel(g, 0, y + 1, 45, GameEngine.textWidth(tips[row]));
                                        GameScreen.applySlotWithDefault(3, -1, -2);
                                        GameScreen.drawOffsetBox(g, tips[row], 45, y, 6);
                                    } else {
                                        GameScreen.applySlotWithDefault(3, 0, -2);
                                        GameScreen.drawOffsetBox(g, tips[row], 45, y, 6);
                                    }
                                    // Each row's icon is drawn at x 13 from the region given by
                                    // tipRegions for that row.
                                    GameScreen.drawOffsetRegion(g, Resources.getImage(65), menu.tipRegions[row][0], menu.tipRegions[row][1],
                                            menu.tipRegions[row][2], menu.tipRegions[row][3], 0, 13, y, 6);
                                }
                                break;
                            }
                        case 6:
                            menu.owner.drawMenuList(g, menu.topics, menu.topicIndex);
                            break;
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                            {
                                // Every slide screen of the config menu draws menu.frame, the
                                // frame chosen by handleKey.
                                MindHabitsGame.renderSlide(g, menu.frame, (byte) 1);
                                break;
                            }
                        default:
                            break;
                    }
                    // Picks the soft-key icons. List screens show both, slides hide the left one,
                    // and on screen 34 the left icon is hidden only on the second mode (modeIndex
                    // 1), where select does nothing.
                    switch (ConfigMenu.screen) {
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                            break;
                        case 34:
                            if (menu.modeIndex == 1) {
                                GameScreen.drawSoftKeyIcons(g, (byte) -1, (byte) 4);
                                return;
                            }
                            break;
                        default:
                            GameScreen.drawSoftKeyIcons(g, (byte) -1, (byte) 4);
                            return;
                    }
                    GameScreen.drawSoftKeyIcons(g, (byte) 0, (byte) 4);
                    return;
                }
            case 6:
                drawMenuList(g, settingsItems, settingsIndex);
                GameScreen.drawSoftKeyIcons(g, (byte) 0, (byte) 4);
                return;
            case 7:
                {
                    OptionsMenu menu = optionsMenu;
                    switch (OptionsMenu.screen) {
                        case 1:
                            menu.owner.drawMenuList(g, menu.mainItems, menu.mainIndex);
                            break;
                        case 2:
                            menu.owner.drawMenuList(g, menu.subItems, menu.subIndex);
                            break;
                        case 3:
                            menu.owner.drawMenuList(g, menu.topicItems, menu.topicIndex);
                            break;
                        case 30:
                            {
                                // Screen 30 always shows frame 35. Screens 32 and 33 show the
                                // frame chosen in handleKey.
                                MindHabitsGame.renderSlide(g, 35, (byte) 0);
                                break;
                            }
                        case 32:
                        case 33:
                            {
                                MindHabitsGame.renderSlide(g, menu.frameValue, (byte) 0);
                                break;
                            }
                        default:
                            break;
                    }
                    // As in the config menu, slide screens hide the left soft-key icon.
                    switch (OptionsMenu.screen) {
                        case 30:
                        case 32:
                        case 33:
                            GameScreen.drawSoftKeyIcons(g, (byte) -1, (byte) 4);
                            return;
                        default:
                            GameScreen.drawSoftKeyIcons(g, (byte) 0, (byte) 4);
                            return;
                    }
                }
            case 9:
                {
                    // State 9 shows text highlightMode in a box under the title.
                    drawTitle(g);
                    GameScreen.applySlotWithDefault(0, 0, -2);
                    GameScreen.drawOffsetWidget(g, highlightMode, 2, 25, 94, 84, 0, 3);
                    GameScreen.drawSoftKeyIcons(g, (byte) 0, (byte) 1);
                    return;
                }
            case 10:
                GameScreen.applySlotWithDefault(0, 0, -2);
                // The confirm text is drawn only when helpPromptShown is set.
                if (helpPromptShown) {
                    GameScreen.drawOffsetWidget(g, 40, 2, 25, 94, 84, 0, 3);
                }
                GameScreen.drawSoftKeyIcons(g, (byte) 0, (byte) 4);
                return;
            case 11:
                MindHabitsGame.renderOptions(g);
                GameScreen.drawSoftKeyIcons(g, (byte) 0, (byte) 4);
                break;
            default:
                break;
        }
    }

    /**
     * Handles one key code. 4 and 131072 step a list back, 256 and 262144 step it forward, 32,
     * 4096 and 16384 select, and 8192 mostly leaves to an enclosing screen. Returns true only when
     * state 9 receives 4096.
     */
    public final boolean handleKey(int key) {
        boolean confirmed = false;
        states: switch (state) {
            case 0:
                switch (key) {
                    case 4:
                    case 131072:
                        // Wraps to the end: with five entries, index 0 steps back to (0 - 1 + 5) %
                        // 5 = 4.
                        currentEntry = (currentEntry - 1 + entryCount) % entryCount;
                        break;
                    case 32:
                    case 4096:
                    case 16384:
                        {
                            // This must be read before saveVersion is overwritten on the next line.
                            // Once currentEntry is stored it is no longer negative, so the
                            // first-pick case could not be detected afterwards.
                            boolean firstRun = MindHabitsGame.saveVersion < 0;
                            MindHabitsGame.saveVersion = (byte) currentEntry;
                            GameEngine.selectLanguage(currentEntry);
                            GameEngine.loadTexts(0);
                            // On the first pick, this sets bit 4 of optionFlags, stops the loop
                            // and restarts loading with a null key filter, the same setup the
                            // constructor uses for a fresh load. On later picks, it saves, loads
                            // image 1 and returns to settings.
                            if (firstRun) {
                                GameEngine.optionFlags |= 4;
                                GameEngine.stopLoop();
                                state = -1;
                                GameEngine.setKeyFilter(null);
                                break;
                            }
                            MindHabitsGame.saveGame(false, false);
                            Resources.loadImage(1);
                            state = 6;
                            break;
                        }
                    case 256:
                    case 262144:
                        currentEntry = (currentEntry + 1) % entryCount;
                        break;
                    case 8192:
                        // The picker can only be left without choosing when a save exists.
                        if (MindHabitsGame.hasSave) {
                            state = 6;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Any key clears GameEngine.flags while an extra runs. Only 8192 ends the extra:
                // it resets and resumes the engine and raises pendingSound.
                if (extraActive) {
                    GameEngine.flags = 0;
                    if (key == 8192) {
                        GameEngine.flushKeys();
                        GameEngine.resume();
                        extraActive = false;
                        MindHabitsGame.pendingSound = true;
                    }
                    break;
                }
                switch (key) {
                    case 4:
                    case 131072:
                        // Same wrap as the language list, with the trimmed mainItems length as the
                        // modulus.
                        mainIndex = (mainIndex - 1 + mainItems.length) % mainItems.length;
                        break;
                    case 32:
                    case 4096:
                    case 16384:
                        // Dispatch uses the id at mainIndex, so trimming the extras does not shift
                        // the meaning of the other items.
                        switch (mainItems[mainIndex]) {
                            case 19:
                                resetMenus();
                                // resumeStep falls back to 51 when it is unset (-1) or once
                                // gameStarted has been set.
                                if (MindHabitsGame.resumeStep == -1 || gameStarted) {
                                    MindHabitsGame.resumeStep = 51;
                                }
                                MindHabitsGame.setScreen(MindHabitsGame.resumeStep);
                                break;
                            case 20:
                                // Items 20, 21 and 22 go to settings, to the options loader (state
                                // 14) and to the config loader (state 12).
                                setState(6);
                                break;
                            case 21:
                                setState(14);
                                break;
                            case 22:
                                setState(12);
                                break;
                            case 38:
                                // Item 38 frees the loaded menu resources before switching
                                // screens. Item 39 switches without freeing them.
                                resetMenus();
                                MindHabitsGame.setScreen(18);
                                break;
                            case 39:
                                MindHabitsGame.setScreen(24);
                                break;
                            case 224:
                                // Each extra item starts extra number id - 224 on a cleared
                                // engine. Until 8192 ends it, update and render in state 1 belong
                                // to the engine.
                                extraActive = true;
                                GameEngine.clearState();
                                GameEngine.startExtra(0);
                                break;
                            case 225:
                                extraActive = true;
                                GameEngine.clearState();
                                GameEngine.startExtra(1);
                                break;
                            case 226:
                                extraActive = true;
                                GameEngine.clearState();
                                GameEngine.startExtra(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 256:
                    case 262144:
                        mainIndex = (mainIndex + 1) % mainItems.length;
                        break;
                    case 8192:
                        // played within the last day
                        if (MindHabitsGame.lastPlayTime != -1L
                                && (int) (System.currentTimeMillis() / 86400000L - MindHabitsGame.lastPlayTime / 86400000L) < 1) {
                            highlightMode = 14;
                        } else {
                            highlightMode = 13;
                        }
                        setState(9);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                {
                    // On list screen 1, a step and a select can both apply to one key only where
                    // the key sets overlap, and they do not. 8192 moves to screen 2, which update
                    // turns into teardown.
                    ConfigMenu menu = configMenu;
                    switch (ConfigMenu.screen) {
                        case 1:
                            if (key == 131072 || key == 4) {
                                menu.optionIndex = (menu.optionIndex - 1 + menu.options.length) % menu.options.length;
                            }
                            if (key == 256 || key == 262144) {
                                menu.optionIndex = (menu.optionIndex + 1) % menu.options.length;
                            }
                            if (key == 32 || key == 4096 || key == 16384) {
                                switch (menu.options[menu.optionIndex]) {
                                    case 38:
                                        // Each option resets the slide state and sets the frame
                                        // that render will draw for its slide screen. Options 41
                                        // and 204 open the topics and tips lists instead.
                                        menu.frame = 222;
                                        MindHabitsGame.resetState();
                                        ConfigMenu.screen = 31;
                                        break;
                                    case 41:
                                        ConfigMenu.screen = 6;
                                        break;
                                    case 201:
                                        MindHabitsGame.resetState();
                                        menu.frame = menu.modes[menu.modeIndex];
                                        ConfigMenu.screen = 34;
                                        break;
                                    case 202:
                                        MindHabitsGame.resetState();
                                        menu.frame = 200;
                                        ConfigMenu.screen = 35;
                                        break;
                                    case 203:
                                        menu.frame = 220;
                                        MindHabitsGame.resetState();
                                        ConfigMenu.screen = 30;
                                        break;
                                    case 204:
                                        ConfigMenu.screen = 4;
                                        break;
                                    case 205:
                                        MindHabitsGame.resetState();
                                        menu.frame = 206;
                                        ConfigMenu.screen = 35;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (key == 8192) {
                                ConfigMenu.screen = 2;
                            }
                            break;
                        case 4:
                            if (key == 8192) {
                                ConfigMenu.screen = 1;
                            }
                            if (key == 131072 || key == 4) {
                                menu.tipIndex = (menu.tipIndex - 1 + menu.tips.length) % menu.tips.length;
                            }
                            if (key == 256 || key == 262144) {
                                menu.tipIndex = (menu.tipIndex + 1) % menu.tips.length;
                            }
                            if (key != 32 && key != 4096 && key != 16384) {
                                break;
                            }
                            // Each tip plays the frame one above its id (194 to 195, 196 to 197,
                            // 198 to 199) on screen 33.
                            switch (menu.tips[menu.tipIndex]) {
                                case 194:
                                    menu.frame = 195;
                                    MindHabitsGame.resetState();
                                    ConfigMenu.screen = 33;
                                    break;
                                case 196:
                                    menu.frame = 197;
                                    MindHabitsGame.resetState();
                                    ConfigMenu.screen = 33;
                                    break;
                                case 198:
                                    menu.frame = 199;
                                    MindHabitsGame.resetState();
                                    ConfigMenu.screen = 33;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            if (key == 131072 || key == 4) {
                                menu.topicIndex = (menu.topicIndex - 1 + menu.topics.length) % menu.topics.length;
                            }
                            if (key == 256 || key == 262144) {
                                menu.topicIndex = (menu.topicIndex + 1) % menu.topics.length;
                            }
                            // Each topic id selects a frame. resetState and the switch to screen
                            // 32 run even for an unknown id, which keeps the previous frame.
                            if (key == 32 || key == 4096 || key == 16384) {
                                switch (menu.topics[menu.topicIndex]) {
                                    case 42:
                                        menu.frame = 112;
                                        break;
                                    case 43:
                                        menu.frame = 109;
                                        break;
                                    case 44:
                                        menu.frame = 119;
                                        break;
                                    case 45:
                                        menu.frame = 190;
                                        break;
                                    default:
                                        break;
                                }
                                MindHabitsGame.resetState();
                                ConfigMenu.screen = 32;
                            }
                            if (key == 8192) {
                                ConfigMenu.screen = 1;
                            }
                            break;
                        // On slide screens, the four step keys go to handleSlideKey. 8192 returns
                        // to the list that opened the slide: screens 30, 31 and 35 go to 1, 32 to
                        // 6 and 33 to 4.
                        case 30:
                            if (key == 131072 || key == 262144 || key == 256 || key == 4) {
                                MindHabitsGame.handleSlideKey(key);
                            }
                            if (key == 8192) {
                                ConfigMenu.screen = 1;
                            }
                            break;
                        case 31:
                            if (key == 131072 || key == 262144 || key == 256 || key == 4) {
                                MindHabitsGame.handleSlideKey(key);
                            }
                            if (key == 8192) {
                                ConfigMenu.screen = 1;
                            }
                            break;
                        case 32:
                            if (key == 131072 || key == 262144 || key == 256 || key == 4) {
                                MindHabitsGame.handleSlideKey(key);
                            }
                            if (key == 8192) {
                                ConfigMenu.screen = 6;
                            }
                            break;
                        case 33:
                            if (key == 131072 || key == 262144 || key == 256 || key == 4) {
                                MindHabitsGame.handleSlideKey(key);
                            }
                            if (key == 8192) {
                                ConfigMenu.screen = 4;
                            }
                            break;
                        // Screen 34 walks the two modes. Select advances from mode 0 to mode 1 and
                        // does nothing on mode 1. 8192 steps back one mode, or on mode 0 leaves to
                        // screen 1 with modeIndex reset.
                        case 34:
                            switch (key) {
                                case 4:
                                case 256:
                                case 131072:
                                case 262144:
                                    MindHabitsGame.handleSlideKey(key);
                                    break;
                                case 32:
                                case 4096:
                                case 16384:
                                    if (menu.modeIndex != 1) {
                                        menu.modeIndex++;
                                        menu.frame = menu.modes[menu.modeIndex];
                                        MindHabitsGame.resetState();
                                    }
                                    break;
                                case 8192:
                                    if (menu.modeIndex > 0) {
                                        menu.modeIndex--;
                                        menu.frame = menu.modes[menu.modeIndex];
                                        MindHabitsGame.resetState();
                                        break;
                                    }
                                    menu.modeIndex = 0;
                                    ConfigMenu.screen = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 35:
                            if (key == 131072 || key == 262144 || key == 256 || key == 4) {
                                MindHabitsGame.handleSlideKey(key);
                            }
                            if (key == 8192) {
                                ConfigMenu.screen = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 6:
                switch (key) {
                    case 4:
                    case 131072:
                        settingsIndex = (settingsIndex - 1 + settingsItems.length) % settingsItems.length;
                        break;
                    case 32:
                    case 4096:
                    case 16384:
                        switch (settingsItems[settingsIndex]) {
                            case 3:
                                // The language picker opens focused on the saved language, or on
                                // entry 0 when none is saved.
                                if (MindHabitsGame.saveVersion >= 0) {
                                    currentEntry = MindHabitsGame.saveVersion;
                                } else {
                                    currentEntry = 0;
                                }
                                setState(0);
                                break;
                            case 7:
                                setState(11);
                                break;
                            case 26:
                                helpPromptShown = true;
                                setState(10);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 256:
                    case 262144:
                        settingsIndex = (settingsIndex + 1) % settingsItems.length;
                        break;
                    case 8192:
                        setState(1);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                {
                    // Options menu: screen 1 leads to sub-list 2 or slide 30, sub-list 2 leads to
                    // slide 33 or topics 3, and topics lead to slide 32. 8192 on screen 1 starts
                    // teardown state 15.
                    OptionsMenu menu = optionsMenu;
                    switch (OptionsMenu.screen) {
                        case 1:
                            if (key == 131072 || key == 4) {
                                menu.mainIndex = (menu.mainIndex - 1 + menu.mainItems.length) % menu.mainItems.length;
                            }
                            if (key == 256 || key == 262144) {
                                menu.mainIndex = (menu.mainIndex + 1) % menu.mainItems.length;
                            }
                            if (key == 32 || key == 4096 || key == 16384) {
                                switch (menu.mainItems[menu.mainIndex]) {
                                    case 24:
                                        OptionsMenu.screen = 2;
                                        break;
                                    case 25:
                                        MindHabitsGame.resetState();
                                        OptionsMenu.screen = 30;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (key == 8192) {
                                setState(15);
                            }
                            break;
                        case 2:
                            if (key == 131072 || key == 4) {
                                menu.subIndex = (menu.subIndex - 1 + menu.subItems.length) % menu.subItems.length;
                            }
                            if (key == 256 || key == 262144) {
                                menu.subIndex = (menu.subIndex + 1) % menu.subItems.length;
                            }
                            if (key == 32 || key == 4096 || key == 16384) {
                                switch (menu.subItems[menu.subIndex]) {
                                    case 38:
                                        // Sub-item 38 plays frame 221. Sub-item 41 opens the
                                        // topics list.
                                        menu.frameValue = 221;
                                        MindHabitsGame.resetState();
                                        OptionsMenu.screen = 33;
                                        break;
                                    case 41:
                                        OptionsMenu.screen = 3;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (key == 8192) {
                                OptionsMenu.screen = 1;
                            }
                            break;
                        case 3:
                            if (key == 131072 || key == 4) {
                                menu.topicIndex = (menu.topicIndex - 1 + menu.topicItems.length) % menu.topicItems.length;
                            }
                            if (key == 256 || key == 262144) {
                                menu.topicIndex = (menu.topicIndex + 1) % menu.topicItems.length;
                            }
                            // As in the config menu, each topic maps to its own frame, and the
                            // slide starts even for an unknown id.
                            if (key == 32 || key == 4096 || key == 16384) {
                                switch (menu.topicItems[menu.topicIndex]) {
                                    case 42:
                                        menu.frameValue = 110;
                                        break;
                                    case 43:
                                        menu.frameValue = 105;
                                        break;
                                    case 44:
                                        menu.frameValue = 114;
                                        break;
                                    case 45:
                                        menu.frameValue = 120;
                                        break;
                                    default:
                                        break;
                                }
                                MindHabitsGame.resetState();
                                OptionsMenu.screen = 32;
                            }
                            if (key == 8192) {
                                OptionsMenu.screen = 2;
                            }
                            break;
                        // 8192 leaves a slide to its list: 30 to 1, 32 to topics 3 and 33 to
                        // sub-list 2.
                        case 30:
                            if (key == 131072 || key == 262144 || key == 256 || key == 4) {
                                MindHabitsGame.handleSlideKey(key);
                            }
                            if (key == 8192) {
                                OptionsMenu.screen = 1;
                            }
                            break;
                        case 32:
                            if (key == 131072 || key == 262144 || key == 256 || key == 4) {
                                MindHabitsGame.handleSlideKey(key);
                            }
                            if (key == 8192) {
                                OptionsMenu.screen = 3;
                            }
                            break;
                        case 33:
                            if (key == 131072 || key == 262144 || key == 256 || key == 4) {
                                MindHabitsGame.handleSlideKey(key);
                            }
                            if (key == 8192) {
                                OptionsMenu.screen = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 9:
                // Here 4096 is reported to the caller as a confirmation and does not change state.
                if (key == 4096) {
                    confirmed = true;
                }
                if (key == 8192) {
                    setState(1);
                }
                break;
            case 10:
                switch (key) {
                    // With helpPromptShown set, 4096 calls deleteSave, then saveGame(true, false),
                    // stores loadGame's result in hasSave and clears Records. Both 4096 and 8192
                    // then return to settings. Any other key leaves through the labeled break, so
                    // the state stays 10.
                    case 4096:
                        if (helpPromptShown) {
                            MindHabitsGame.deleteSave();
                            MindHabitsGame.saveGame(true, false);
                            MindHabitsGame.hasSave = MindHabitsGame.loadGame();
                            Records.clearAll();
                        }
                        break;
                    case 8192:
                        break;
                    default:
                        break states;
                }
                setState(6);
                break;
            case 11:
                // Either a true result from handleOptionKey or key 8192 returns to the settings
                // list.
                if (MindHabitsGame.handleOptionKey(key)) {
                    setState(6);
                }
                if (key == 8192) {
                    setState(6);
                }
                break;
            default:
                break;
        }
        return confirmed;
    }

    /**
     * False during loading. In the picker it is true only when a save exists, and in every other
     * state it is true.
     */
    public static boolean isPaused() {
        switch (state) {
            case -1:
                return false;
            case 0:
                return MindHabitsGame.hasSave;
            default:
                return true;
        }
    }

    /**
     * Draws at most three rows of items, or of the language entries when items is null. With more
     * than three entries the list scrolls so the focus stays in the middle row. With three or
     * fewer the rows stay fixed and the highlight moves.
     */
    private void drawMenuList(Graphics g, int[] items, int focus) {
        int count = items != null ? items.length : GameEngine.menuEntries.length;
        // The block is centered on y 64: three or more rows start at 54, two at 59 and one at 64.
        listTop = 64 - (Math.min(count, 3) - 1) * 5;
        for (int row = 0; row < Math.min(count, 3); row++) {
            // Language row entry: an offset of 4 modulo count from focus. Example with five
            // entries and focus 2: rows 0, 1 and 2 show entries 1, 2 and 3.
            int entry = (row + focus + 4) % count;
            // with more than three entries the focused one always sits in the middle row
            if (row == (count > 3 ? 1 : focus)) {
                GameScreen.applySlotWithDefault(3, -1, -2);
                if (count > 3) {
                    if (items != null) {
                        // In the scrolling case the panel is sized to the focused item's text and
                        // drawn on the middle row.
                        drawPanel(g, 0, listTop + 1 * (0 + GameEngine.lineHeight) - 1, 13 + (state == 3 ? 12 : 0), GameEngine.textWidth(items[focus]));
                    } else {
                        drawPanel(g, 0, listTop + 1 * (0 + GameEngine.lineHeight) - 1, 13 + (state == 3 ? 12 : 0), GameEngine.languageNameWidth(GameEngine.menuEntries[entry]));
                    }
                } else if (items != null) {
                    drawPanel(g, 0, listTop + row * (0 + GameEngine.lineHeight) - 1, 13 + (state == 3 ? 12 : 0), GameEngine.textWidth(items[row]));
                } else {
                    drawPanel(g, 0, listTop + row * (0 + GameEngine.lineHeight) - 1, 13 + (state == 3 ? 12 : 0), GameEngine.languageNameWidth(GameEngine.menuEntries[entry]));
                }
            } else {
                GameScreen.applySlotWithDefault(3, 0, -2);
            }
            // Item row: with more than three entries the rows show focus - 1, focus and focus + 1,
            // wrapped. Example with five items and focus 0: indices 4, 0 and 1.
            int index = count > 3 ? (row + focus - 1 + count) % count : row;
            // item 224 of the main menu blinks
            if (items != mainItems || items[index] != 224 || phase <= 8) {
                if (items != null) {
                    GameScreen.drawOffsetBox(g, items[index], 13 + (state == 3 ? 12 : 0), listTop + row * (0 + GameEngine.lineHeight), 6);
                } else {
                    GameScreen.drawOffsetBox(g, GameEngine.languageNameId(GameEngine.menuEntries[entry]), 13, listTop + row * (0 + GameEngine.lineHeight), 6);
                }
            }
        }
        // Scroll arrows from image 7 are drawn above and below the list only when it can scroll.
        if (count > 3) {
            GameScreen.drawOffsetRegion(g, Resources.getImage(7), 0, 0, 10, 8, 0, 45, listTop - 20, 3);
            GameScreen.drawOffsetRegion(g, Resources.getImage(7), 0, 8, 10, 8, 0, 45, listTop + 2 * (0 + GameEngine.lineHeight) + 20, 3);
        }
    }

    /**
     * One loading step per call, in multiples of 10. Each step loads one image or font, or runs
     * preload(0). Step 90 turns music off and clears actionsEnabled, so later calls do nothing
     * until resetMenus.
     */
    public static void runAction(int step) {
        if (actionsEnabled) {
            switch (step) {
                case 0:
                    Resources.loadImage(1);
                    return;
                case 10:
                    Resources.loadImage(3);
                    return;
                case 20:
                    Resources.loadImage(7);
                    return;
                case 30:
                    Resources.loadImage(4);
                    return;
                case 40:
                    Resources.loadImage(30);
                    return;
                case 50:
                    {
                        GameEngine.loadFont(3, 0);
                        return;
                    }
                case 60:
                    {
                        GameEngine.loadFont(3, -1);
                        return;
                    }
                case 70:
                    {
                        GameEngine.loadFont(0, 0);
                        return;
                    }
                case 80:
                    GameEngine.preload(0);
                    return;
                case 90:
                    Resources.setMusicEnabled(false);
                    actionsEnabled = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unloads the five images and three fonts that runAction steps 0 to 70 load, and re-enables
     * runAction for the next loading run.
     */
    public static void resetMenus() {
        Resources.unloadImage(1);
        Resources.unloadImage(3);
        Resources.unloadImage(7);
        Resources.unloadImage(4);
        Resources.unloadImage(30);
        GameEngine.unloadFont(3, 0);
        GameEngine.unloadFont(3, -1);
        GameEngine.unloadFont(0, 0);
        actionsEnabled = true;
    }

    /**
     * Entering the main list clears GameEngine.flags so that stale bits cannot start play on the
     * next update in state 1.
     */
    public static void setState(int newState) {
        if (newState == 1) {
            GameEngine.flags = 0;
        }
        state = newState;
    }

    /**
     * True only while loading (state -1).
     */
    public static boolean isTitleState() {
        if (state == -1) {
            return true;
        }
        return false;
    }

    public static void drawTitle(Graphics g) {
        // The title image is drawn at x 64, with its y corrected by the screen's vertical offset.
        GameScreen.drawOffsetImage(Resources.getImage(1), 64, 11 - GameScreen.offsetY, 3, g);
    }

    /**
     * The shared texts used by both sub-menus. unloadMenuAssets frees the same four blocks.
     */
    private static void loadMenuAssets() {
        GameEngine.loadTexts(5);
        GameEngine.loadTexts(7);
        GameEngine.loadTexts(4);
        GameEngine.loadTexts(6);
    }

    private static void unloadMenuAssets() {
        GameEngine.unloadTexts(5);
        GameEngine.unloadTexts(7);
        GameEngine.unloadTexts(4);
        GameEngine.unloadTexts(6);
    }

    /**
     * Draws a panel at x 13 with the minimum width of 50.
     */
    public final void drawPanel(Graphics g, int y) {
        drawPanel(g, 0, y, 13, 50);
    }

    /**
     * Draws the highlight bar and, as side effects, advances the pulse phase and eases scrollY.
     * drawMenuList and the tips screen call it for the highlighted row, so the animation moves
     * with those calls.
     */
    private void drawPanel(Graphics g, int offset, int y, int x, int width) {
        if (rising) {
            // Phase climbs 0, 2, ... 16, turns at 16, falls back to 0 and turns again. Because it
            // only changes by 2, the modulo never wraps.
            phase = (phase + 2) % 17;
            if (phase >= 15) {
                rising = false;
            }
        } else {
            phase = (phase - 2) % 17;
            if (phase <= 0) {
                rising = true;
            }
        }
        // Computed from the width passed in, before the minimum of 50 is applied.
        scrollable = x + width < 80;
        if (width < 50) {
            width = 50;
        }
        // Left cap, tiled middle and right cap come from image 3. The middle starts at x 7 and is
        // width + x - 7 long, so it ends at x + width, where the right cap begins.
        GameScreen.drawOffsetRegion(g, Resources.getImage(3), 0, 0, 7, 17, 0, 0, y, 6);
        GameScreen.tileRegionHorizontal(g, Resources.getImage(3), 8, 0, 20, 17, 7, y, width + (x - 7), 6);
        GameScreen.drawOffsetRegion(g, Resources.getImage(3), 29, 0, 7, 17, 0, x + width, y, 6);
        // The marker sits at x 3 plus phase / 5, so it moves between 3 and 6 pixels.
        GameScreen.drawOffsetImage(Resources.getImage(4), 3 + phase / delta, y - 1, 6, g);
        // The target is how far the panel, including its 7 px right cap, reaches past column 95 +
        // offsetX. For example, x 13, width 100 and offsetX 0 give 13 + 100 + 7 - 95 = 25. A
        // negative result means the panel fits, and it is clamped to 0.
        if ((scrollTarget = x + width + 7 - (95 + GameScreen.offsetX)) < 0) {
            scrollTarget = 0;
        }
        // ease the scroll position towards the target
        if (scrollY != scrollTarget) {
            if (scrollY > scrollTarget) {
                // Example: from 0 toward a target of 25, the steps are 6, 4 and 3, giving 6, 10
                // and 13. The minimum step of 1 lets it land exactly on the target.
                scrollY -= Math.max(1, (scrollY - scrollTarget) / 4);
                return;
            }
            scrollY += Math.max(1, (scrollTarget - scrollY) / 4);
            return;
        }
        scrollY = scrollTarget;
    }
}
