/*
 * Runs the game's top-level loop: updateGame, render and onKey dispatch on gameStep, which creates
 * a screen object on one step, drives it on the next and releases it on the one after, chaining
 * the screens in the order the switch sets. Between them sits one shared slide-in text panel
 * (barPos, transitionState, the scroll offset and the touch-text state), reused by the dialog,
 * level-select, result and message helpers, each of which calls resetState before setting its own
 * menuState. A loading or spinner overlay and a pause submenu take over update, render and input
 * while active or subMenuOpen is set. Static helpers read little-endian values from a resource
 * stream and save or load record 0, including a 90-entry per-day table kept in Records.records.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and shared between the static helpers and the instance loop; only
 * saveScreen, aboutScreen and exitRequested belong to the instance.
 */
public final class MindHabitsGame {

    public static int bonusWidth;
    /**
     * Step that setScreen jumps to when deferTransition is set; each screen's create step stores
     * its own number here, step 17 resets it to -1, and -1 makes setScreen fall back to step 51.
     */
    public static int resumeStep;
    /**
     * Set when the pause menu quits out of steps 7, 10, 13 or 16; the matching release step (8,
     * 11, 14 or 17) then goes back to step 3 instead of the next screen, and clears it.
     */
    private static boolean restartRequested;
    /**
     * While above zero, initLevelSelect ignores the count it is given and keeps the current
     * levelCount.
     */
    public static byte pauseDepth;
    /**
     * Saved as the first value of record 0 and restored by loadGame; handleOptionKey changes it
     * only when a choice is committed.
     */
    public static boolean soundEnabled;
    /**
     * Option row under the cursor in the sound choice: true for the row of text 36, false for text
     * 37. loadGame copies it from soundEnabled, and key 8192 puts it back.
     */
    private static boolean soundSelected;
    public static boolean hasSave;
    public static byte saveVersion;
    /**
     * Current step of the state machine used by updateGame, render and onKey; -1 is the sound
     * options screen, and both the static block and the constructor start it at 3.
     */
    public static int gameStep;
    private static MenuScreen menuScreen;
    private static MemoryGame stageScreen;
    private static SettingsScreen settingsScreen;
    private static MelodyGame resultScreen;
    private static IntroScreen introScreen;
    private Records saveScreen;
    private WordPuzzle aboutScreen;
    private boolean exitRequested;
    /**
     * Installed through GameEngine.setKeyFilter once a loading run reaches rollLimit; startLoading
     * clears the filter with null until then.
     */
    public static final int keyMasks[] = {
            0x20000, 0x40000, 0x8000, 0x10000, 0x1000, 0x2000, 0x80000, 0x4000, 0x400, 0x800,
            1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200
    };
    /**
     * Horizontal offset of the slide panel in pixels: resetState puts it at 88, sliding in brings
     * it to 0, and sliding out grows it until the threshold in updateSlide.
     */
    private static int barPos;
    /**
     * Changed only in whole pages by handleSlideKey and zeroed by resetState and by a finished
     * slide-out; renderResult flashes its top row only while this is 0.
     */
    private static int barVelocity;
    /**
     * Negated result of the last widget call in renderSlide; it gates scrolling forward in
     * handleSlideKey and the lower arrow.
     */
    private static boolean rightArrowVisible;
    /**
     * Makes the first moving frame of a slide a fixed 20 px, ignoring that frame's delta.
     */
    private static boolean firstFrame;
    /**
     * Milliseconds modulo 2000; the scroll arrows show while it is below 1000.
     */
    private static int timeAccumulator;
    /**
     * Slide phase: 1 sliding in, 0 settled (keys accepted), 2 sliding out. Setting it to 2 is how
     * every screen here starts leaving its current page.
     */
    private static byte transitionState;
    /**
     * 0 once a slide-in completes, which pins the scene at x offset 0; 1 after a reset and 2 when
     * renderSlide sees a different inputMode, both of which make the scene move with barPos.
     */
    private static byte hintState;
    /**
     * inputMode latched by the first renderSlide after a reset; -1 means not latched yet.
     */
    private static byte lastInput;
    /**
     * One-frame flag set by renderResult; renderSlide paints a bar over the first text row and
     * clears it.
     */
    private static boolean flashOn;
    /**
     * Last result of GameEngine.updateText; in touch mode keys wait until it turns true.
     */
    private static boolean stuck;
    /**
     * In touch mode text goes through GameEngine.prepareText and updateText and is drawn with
     * drawWidget; otherwise drawOffsetWidget draws it by text id.
     */
    private static boolean touchMode;
    /**
     * Text id last prepared in touch mode; -1 forces the next renderSlide to prepare its text
     * again.
     */
    private static int lastTouchIndex;
    /**
     * Page within whichever slide screen is open; the dialog, level select and result screens each
     * use their own numbering.
     */
    private static byte menuState;
    /**
     * In the dialog, the page requested by requestDialogState and applied when the slide-out ends;
     * in the result screen, the page it left when it switched to page 5.
     */
    private static byte previousMenuState;
    /**
     * Dialog text ids: optionTitle for pages 1 and 7, labelBack for page 5, and selectedIndex for
     * page 0, which showDialog sets to -1 and showDefaultDialog to 53.
     */
    private static int optionTitle;
    private static int selectedIndex;
    private static int labelBack;
    /**
     * Number of selectable levels, kept between 1 and 15 by initLevelSelect.
     */
    private static byte levelCount;
    /**
     * Zero-based selected level; the label shows levelIndex + 1.
     */
    private static byte levelIndex;
    /**
     * Half the pixel width of the level number, used to place the /15 suffix and both arrows.
     */
    private static int levelLabelHalfWidth;
    /**
     * Half the pixel width of the /15 suffix; the right arrow is placed past twice this value.
     */
    private static int levelBoxWidth;
    /**
     * Set by updateDailyBonus; when true, key 4096 on result pages 0 to 2 slides to page 5 instead
     * of returning.
     */
    private static boolean dailyBonusReady;
    /**
     * Frame counter for the result-page flash, cycling through 2, 1 and 0.
     */
    private static byte blinkCounter;
    /**
     * Results left before the day check in updateDailyBonus; -1 means a new count must be rolled.
     */
    private static byte countdown;
    /**
     * Set by handleResultKey on page 5 after it has already called setScreen, so the next
     * setScreen call jumps to resumeStep instead.
     */
    private static boolean deferTransition;
    /**
     * True during the six-column wipe at the start of a result screen; rollTimer counts its
     * milliseconds, and keys are ignored while it runs.
     */
    private static boolean rollActive;
    private static int rollTimer;
    /**
     * Stream opened by openResource and read by the read helpers; null after closeResource.
     */
    private static InputStream resourceStream;
    /**
     * Step count and current step shared by the loading bar and the spinner: startLoading sets 21
     * steps unless setLoadingSteps changes it, startSpinner sets 5.
     */
    private static int rollLimit;
    private static int rollCounter;
    /**
     * Drives the blinking on the loading overlay: updateGame subtracts each frame's delta and
     * reloads it to 1000.
     */
    private static int countdownMs;
    /**
     * Row of ballColors and index into GameScreen.bgColors used by the spinner.
     */
    private static byte paletteIndex;
    /**
     * Post-incremented in advanceLoading and reset to 0 in the same branch, so every call requests
     * a repaint.
     */
    private static byte tickPhase;
    /**
     * While set, updateGame only runs the blink timer, render draws only the overlay, and onKey
     * waits for the overlay to finish.
     */
    private static boolean active;
    /**
     * Spinner mode (startSpinner) rather than progress-bar mode (startLoading).
     */
    private static boolean rolling;
    /**
     * Set once rollCounter reaches rollLimit in progress mode; from then on updateGame returns
     * early and the next key closes the overlay.
     */
    private static boolean rollDone;
    /**
     * Progress mode redraws the background and texts only when this is set, then clears it; the
     * bar itself is drawn every frame.
     */
    private static boolean needsRedraw;
    /**
     * Two spinner palettes; in each, entry 0 colours the centre dot and entries 1 to 3 colour the
     * ring for spinner phases 1 to 3.
     */
    private static final int ballColors[][] = {
            {0x8B847C, 0xC7C2BB, 0xD2CEC6, 0xDDD9D6},
            {0xF2EAE2, 0x66626B, 0x544F5A, 0x443F4A}};
    /**
     * Ring thickness for phases 1 to 3: the ring is a filled circle with a background circle on
     * top that is this many pixels narrower.
     */
    private static final byte ballRadii[] = {
            4, 4, 2};
    /**
     * Pause menu page: 0 item list, 1 and 2 the slide texts promptA and promptB, 3 sound choice, 4
     * confirmation for item 17, 5 confirmation for item 23.
     */
    private static int menuSubState;
    /**
     * Index into menuItems, wrapping at both ends.
     */
    private static int menuCursor;
    /**
     * Text ids of the pause menu rows; onKey acts on the id under the cursor, not on its position.
     */
    private static int menuItems[];
    /**
     * Y of the first row, chosen so the 15 px rows centre on y 55.
     */
    private static int menuBaseY;
    private static int promptA;
    private static int promptB;
    /**
     * Step before the one that item 17 moves to; onKey calls setScreen(returnScreen + 1).
     */
    private static int returnScreen;
    /**
     * Set by key 4096 on pause page 5; updateGame then copies it to exitRequested and its return
     * value.
     */
    private static boolean returnPending;
    /**
     * Text id and inputMode passed to renderSlide by renderMessage.
     */
    private static int messageId;
    private static byte messageFlag;
    /**
     * While set, updateGame, render and onKey handle the pause menu first.
     */
    public static boolean subMenuOpen;
    /**
     * Time of the last counted play in epoch milliseconds, -1 if none; it is compared by whole
     * days to pick the daily prompts and to pad the day table.
     */
    public static long lastPlayTime;
    /**
     * Time of the last save, -1 if none; readSaveTable counts missed days from it.
     */
    private static long lastSaveTime;
    /**
     * True while the looping sound 0x8000 started at step 4 plays, so it is not started again.
     */
    public static boolean pendingSound;
    public static boolean resultsVisible;
    /**
     * Milliseconds into the current round intro, reset by updateTransition.
     */
    private static long transitionTime;
    static {
        int[][] frameRects = {{0, 0, 111, 50}, {112, 0, 14, 50}, {127, 0, 115, 50}, {0, 51, 111, 24}, {112, 51, 14, 24},
                {127, 51, 115, 24}};
        bonusWidth = 0;
        // -1 means no screen to resume; setScreen then falls back to step 51.
        resumeStep = -1;
        restartRequested = false;
        pauseDepth = 0;
        soundEnabled = false;
        soundSelected = false;
        // Stays true until deleteSave clears it.
        hasSave = true;
        saveVersion = (byte)-1;
        gameStep = 3;
        dailyBonusReady = false;
        blinkCounter = 2;
        // -1 makes the first updateDailyBonus call roll a new countdown.
        countdown = -1;
        deferTransition = false;
        rollActive = false;
        rollTimer = 0;
        menuSubState = 0;
        menuCursor = 0;
        menuBaseY = 0;
        returnPending = false;
        messageId = 0;
        messageFlag = 0;
        subMenuOpen = false;
        // -1 marks that no play has been recorded; every day check treats it as never played.
        lastPlayTime = -1L;
        lastSaveTime = -1L;
        pendingSound = false;
    }

    /**
     * Puts the slide panel in its start state: 88 px off, sliding in with a fixed first step,
     * scroll 0, scene following the panel and input mode unlatched. Touch mode is turned off, so
     * callers that want it, such as initDialog, set it afterwards. Font 0 is loaded here and
     * unloaded by the close helpers.
     */
    public static void resetState() {
        barPos = 88;
        transitionState = 1;
        hintState = 1;
        lastInput = -1;
        barVelocity = 0;
        rightArrowVisible = false;
        flashOn = false;
        firstFrame = true;
        setTouchMode(false);
        GameEngine.loadFont(0, 0);
        System.gc();
    }

    /**
     * Scrolls the panel text by one page. The step is the frame height, 90 + 2 * offsetY, divided
     * by lineHeight, e.g. 90 / 15 = 6 rows. This works only once the panel has fully slid in (barPos
     * 0), and barVelocity holds the scroll position.
     */
    public static void handleSlideKey(int key) {
        if (barPos == 0) {
            switch (key) {
                case 4:
                case 131072:
                    // Scrolls back only when not already at the top and no text is animating; in
                    // touch mode an unfinished text is completed first.
                    if (barVelocity > 0 && !GameEngine.isTextBusy()) {
                        if (touchMode && !stuck) {
                            GameEngine.finishText();
                        }
                        // Slot 0 is applied before lineHeight is read, as renderSlide does before
                        // drawing. With offsetY 5 and lineHeight 15 the step is (90 + 10) / 15 = 6
                        // rows.
                        GameScreen.applySlotWithDefault(0, 0, -2);
                        barVelocity -= (90 + (GameScreen.offsetY << 1)) / GameEngine.lineHeight;
                    }
                    break;
                case 256:
                case 262144:
                    // Scrolls forward only while the last drawn page left rightArrowVisible set.
                    if (rightArrowVisible && !GameEngine.isTextBusy()) {
                        if (touchMode && !stuck) {
                            GameEngine.finishText();
                        }
                        GameScreen.applySlotWithDefault(0, 0, -2);
                        barVelocity += (90 + (GameScreen.offsetY << 1)) / GameEngine.lineHeight;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clearing lastTouchIndex makes the next renderSlide prepare its text again.
     */
    private static void setTouchMode(boolean enabled) {
        stuck = false;
        touchMode = enabled;
        lastTouchIndex = -1;
    }

    private static boolean isInputReady() {
        // In touch mode, keys count only once updateText has reported true.
        if (touchMode && !stuck) {
            return false;
        }
        return true;
    }

    public static boolean updateSlide(long delta) {
        // The blink clock wraps every two seconds.
        timeAccumulator = (int) ((timeAccumulator + delta) % 2000L);
        // Touch-mode text advances only after renderSlide has prepared one and while the engine
        // reports it busy.
        if (touchMode && lastTouchIndex >= 0 && GameEngine.isTextBusy()) {
            stuck = GameEngine.updateText(delta);
        }
        switch (transitionState) {
            case 1:
                if (firstFrame) {
                    barPos -= 20;
                    firstFrame = false;
                } else {
                    // Moves 20 px per 65 ms with integer rounding: delta 65 gives 20 px, delta 33
                    // gives 660 * 100 / 65 = 1015, then / 100 = 10 px. At 65 ms per frame a
                    // slide-in from 88 takes five frames: 68, 48, 28, 8, then -12 clamped to 0.
                    barPos = (int) (barPos - 20L * delta * 100L / 65L / 100L);
                }
                if (barPos <= 0) {
                    barPos = 0;
                    // Settling opens the panel to keys and pins the scene at offset 0.
                    transitionState = 0;
                    hintState = 0;
                }
                break;
            case 2:
                if (firstFrame) {
                    barPos += 20;
                    firstFrame = false;
                } else {
                    barPos = (int) (barPos + 20L * delta * 100L / 65L / 100L);
                }
                // The exit threshold grows with offsetX, but barPos is reset to the 88 start
                // offset.
                if (barPos >= 88 + (GameScreen.offsetX << 1)) {
                    // The finished slide-out puts the panel back to start a new slide-in at once
                    // and reports true exactly on this frame. A hintState of 0 is kept, so when
                    // the input mode did not change the scene stays pinned and keeps its latched
                    // pose.
                    barVelocity = 0;
                    barPos = 88;
                    transitionState = 1;
                    if (hintState != 0) {
                        lastInput = -1;
                        hintState = 1;
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws one frame of the slide panel with text textId at barPos and returns rightArrowVisible.
     * inputMode only chooses the scene pose: 0 and 2 give pose 0, anything else pose 6.
     */
    public static boolean renderSlide(Graphics graphics, int textId, byte inputMode) {
        // Touch mode prepares text once per id; redrawing the same id reuses the prepared text.
        if (touchMode && textId != lastTouchIndex) {
            lastTouchIndex = textId;
            GameEngine.prepareText(textId);
        }
        GameScreen.drawPanelFrame(graphics, 2 + barPos - GameScreen.offsetX, 4 - GameScreen.offsetY, GameEngine.screenWidth + 11, GameEngine.screenHeight - 23, 20);
        GameScreen.applySlotWithDefault(0, 0, -2);
        if (touchMode) {
            rightArrowVisible = !GameScreen.drawWidget(graphics, 9 - GameScreen.offsetX + barPos, 16 - GameScreen.offsetY, 86 + (GameScreen.offsetX << 1), 90 + (GameScreen.offsetY << 1), barVelocity);
        } else {
            rightArrowVisible = !GameScreen.drawOffsetWidget(graphics, textId, 9 - GameScreen.offsetX + barPos, 16 - GameScreen.offsetY, 86 + (GameScreen.offsetX << 1), 90 + (GameScreen.offsetY << 1), barVelocity, 20);
        }
        if (flashOn) {
            graphics.setColor(0xF2EAE2);
            graphics.fillRect(9 + barPos, 16, 86 + (GameScreen.offsetX << 1), GameEngine.lineHeight);
            flashOn = false;
        }
        // Arrows are hidden while touch-mode text is still animating.
        if (!touchMode || !GameEngine.isTextBusy()) {
            // Scroll arrows blink once per two seconds
            if (rightArrowVisible && timeAccumulator < 1000) {
                GameScreen.drawOffsetRegion(graphics, Resources.getImage(7), 0, 8, 10, 8, 0, 50 + barPos - GameScreen.offsetX, 98 + GameScreen.offsetY, 20);
            }
            // The upper arrow shows whenever the scroll is away from the top.
            if (barVelocity > 0 && timeAccumulator < 1000) {
                GameScreen.drawOffsetRegion(graphics, Resources.getImage(7), 0, 0, 10, 8, 0, 50 + barPos - GameScreen.offsetX, 7 - GameScreen.offsetY, 20);
            }
        }
        // Only the first inputMode after a reset chooses the pose; a different one later sets
        // hintState 2 so the scene moves with the panel, and the new pose takes effect after the
        // next slide-out clears lastInput.
        if (lastInput < 0) {
            lastInput = inputMode;
        } else if (lastInput != inputMode) {
            hintState = 2;
        }
        switch (lastInput) {
            case 0:
            case 2:
                GameScreen.drawScene(graphics, 0, 0, hintState == 0 ? 0 : barPos, true, false, false);
                break;
            case 1:
            case 3:
                GameScreen.drawScene(graphics, 6, 0, hintState == 0 ? 0 : barPos, true, false, false);
                break;
            default:
                GameScreen.drawScene(graphics, 6, 0, hintState == 0 ? 0 : barPos, true, false, false);
                break;
        }
        return rightArrowVisible;
    }

    /**
     * Dialog starting on page 1 with selectedIndex -1, which stops key 8192 from reaching page 0
     * and makes it do nothing on page 1 except at step 10.
     */
    public static void showDialog(int titleId, int labelId) {
        menuState = 1;
        selectedIndex = -1;
        initDialog(titleId, labelId);
    }

    /**
     * Dialog starting on page 0 with text 53; key 8192 on pages 0 and 1 then advances the game
     * step and closes the dialog.
     */
    public static void showDefaultDialog() {
        menuState = 0;
        selectedIndex = 53;
        initDialog(221, 222);
    }

    /**
     * resetState turns touch mode off, so touch mode has to be enabled after it.
     */
    private static void initDialog(int titleId, int labelId) {
        optionTitle = titleId;
        labelBack = labelId;
        resetState();
        setTouchMode(true);
        GameEngine.loadTexts(1);
    }

    /**
     * Releases what the dialog and slide panel loaded: images 65 and 7, text bank 1 and font 0.
     */
    public static void closeDialog() {
        Resources.unloadImage(65);
        Resources.unloadImage(7);
        GameEngine.unloadTexts(1);
        GameEngine.unloadFont(0, 0);
        System.gc();
    }

    public static void markDialog() {
        (new byte[1])[0] = 2;
    }

    /**
     * Applies the requested page once updateSlide reports a finished slide-out; pages above 1 drop
     * touch mode. Returns true while on page 4, the finished state; on reaching it a
     * showDefaultDialog dialog releases everything through closeDialog, while a showDialog one
     * only unloads font 0.
     */
    public static boolean updateDialog(long delta) {
        if (updateSlide(delta)) {
            menuState = previousMenuState;
            if (previousMenuState > 1) {
                setTouchMode(false);
            }
            if (menuState == 4) {
                if (selectedIndex == -1) {
                    GameEngine.unloadFont(0, 0);
                    System.gc();
                } else {
                    closeDialog();
                }
            }
        }
        if (menuState == 4) {
            return true;
        }
        return false;
    }

    /**
     * Confirmation page 6 when accepted, 7 otherwise; resetState leaves touch mode off, so the
     * text is drawn directly.
     */
    public static void showConfirm(boolean accepted) {
        resetState();
        menuState = (byte) (accepted ? 6 : 7);
    }

    /**
     * Page 4 draws nothing. Soft-key icons appear only once the panel is settled and input is
     * ready; pages 6 and 7, page 1 of a showDialog dialog outside step 10, and page 8 get their
     * own right-hand icon, and the other pages use 4.
     */
    public static void renderDialog(Graphics graphics) {
        switch (menuState) {
            case 4:
                return;
            default:
                if (previousMenuState == 5) {
                    // inputMode 1 is used while page 5 is requested or showing, so the pose
                    // changes when the dialog moves to or from it.
                    renderSlide(graphics, dialogTextFor(menuState), (byte) 1);
                } else {
                    renderSlide(graphics, dialogTextFor(menuState), (byte) 0);
                }
                if (transitionState == 0 && isInputReady()) {
                    switch (menuState) {
                        case 1:
                            if (selectedIndex == -1 && gameStep != 10) {
                                GameScreen.drawSoftKeyIcons(graphics, (byte) 0, (byte) -1);
                                return;
                            }
                            break;
                        case 6:
                        case 7:
                            GameScreen.drawSoftKeyIcons(graphics, (byte) 0, (byte) -1);
                            return;
                        case 8:
                            GameScreen.drawSoftKeyIcons(graphics, (byte) 0, (byte) 1);
                            return;
                        default:
                            break;
                    }
                    GameScreen.drawSoftKeyIcons(graphics, (byte) 0, (byte) 4);
                    return;
                }
                GameScreen.drawSoftKeyIcons(graphics, (byte) -1, (byte) -1);
                return;
        }
    }

    /**
     * Returns 0 unless the dialog ends: 1 when key 4096 hits page 6, 2 when it hits page 8 (which
     * also slides to page 4), 3 when key 8192 hits page 8, and 4 when key 8192 leaves the dialog
     * early. Keys count only while the panel is settled.
     */
    public static byte handleDialogKey(int key) {
        switch (menuState) {
            case 4:
                return 0;
            default:
                if (transitionState == 0) {
                    switch (key) {
                        case 4:
                        case 256:
                        case 131072:
                        case 262144:
                            handleSlideKey(key);
                            break;
                        // Key 2048 on page 2 jumps to page 5, where key 8192 returns to page 2 and
                        // key 4096 goes on to page 3.
                        case 2048:
                            if (isInputReady() && menuState == 2) {
                                requestDialogState((byte) 5);
                            }
                            break;
                        case 4096:
                            if (isInputReady()) {
                                if (menuState > 3 && menuState != 7) {
                                    switch (menuState) {
                                        case 5:
                                            requestDialogState((byte) 3);
                                            break;
                                        case 6:
                                            closeDialog();
                                            return 1;
                                        case 8:
                                            requestDialogState((byte) 4);
                                            return 2;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // Pages 0 to 3 and 7 move to the next page, so showDefaultDialog
                                // runs 0, 1, 2, 3 and ends on 4, and page 7 leads to 8.
                                requestDialogState((byte) (menuState + 1));
                            }
                            break;
                        case 8192:
                            if (isInputReady()) {
                                // Key 8192 moves one page down within pages 0 to 3, stopping at
                                // page 1 when selectedIndex is negative and at page 0 otherwise;
                                // on the stopping page the switch below decides what happens.
                                if ((selectedIndex < 0 && menuState > 1 || selectedIndex >= 0 && menuState > 0) && menuState <= 3) {
                                    requestDialogState((byte) (menuState - 1));
                                    break;
                                }
                                switch (menuState) {
                                    case 0:
                                        // Leaving early advances the game step before releasing
                                        // the dialog.
                                        setScreen(gameStep + 1);
                                        closeDialog();
                                        return 4;
                                    case 1:
                                        if (selectedIndex != -1) {
                                            setScreen(gameStep + 1);
                                            closeDialog();
                                            return 4;
                                        }
                                        if (gameStep == 10) {
                                            closeDialog();
                                            return 4;
                                        }
                                        break;
                                    case 5:
                                        requestDialogState((byte) 2);
                                        break;
                                    case 8:
                                        closeDialog();
                                        return 3;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                return 0;
        }
    }

    /**
     * Only records the target and starts the slide-out; updateDialog applies it when the slide
     * finishes.
     */
    private static void requestDialogState(byte state) {
        previousMenuState = state;
        transitionState = 2;
        System.gc();
    }

    /**
     * Text id for each dialog page; pages without text give 0.
     */
    private static int dialogTextFor(byte state) {
        switch (state) {
            case 0:
                return selectedIndex;
            case 1:
            case 7:
                return optionTitle;
            case 2:
                return 52;
            case 3:
                return 56;
            case 5:
                return labelBack;
            case 6:
                return 50;
            case 8:
                return 51;
            default:
                return 0;
        }
    }

    /**
     * Starts on the highest unlocked level. For example, count 0 becomes 1 with index 0, and count
     * 20 becomes 15 with index 14.
     */
    public static void initLevelSelect(byte count) {
        if (pauseDepth <= 0) {
            levelCount = count;
        }
        if (levelCount == 0) {
            levelCount++;
        } else if (levelCount > 15) {
            levelCount = 15;
        }
        levelIndex = (byte) (levelCount - 1);
        menuState = 0;
        setLevelLabel((byte) (levelIndex + 1));
        levelBoxWidth = GameEngine.measureWidth(GameEngine.encodeText("/15")) >> 1;
        resetState();
        Resources.loadImage(8);
    }

    /**
     * Raises the limit of an open level select at once; a later initLevelSelect keeps it only
     * while pauseDepth is above 0.
     */
    public static void unlockAllLevels() {
        levelCount = 15;
    }

    public static boolean updateLevelSelect(long delta) {
        return updateSlide(delta);
    }

    /**
     * Draws the level number around x 64 with /15 starting half its width to the right, a left
     * arrow while lower levels exist and a right arrow while higher unlocked levels exist.
     */
    public static void renderLevelSelect(Graphics graphics) {
        renderSlide(graphics, 15, (byte) 0);
        GameScreen.drawOffsetString(graphics, GameScreen.nameText, 64, 122 + GameScreen.offsetY, 3);
        GameScreen.drawOffsetString(graphics, "/15", 64 + levelLabelHalfWidth, 122 + GameScreen.offsetY, 6);
        if (levelIndex > 0) {
            GameScreen.drawOffsetRegion(graphics, Resources.getImage(8), 0, 0, 9, 10, 0, 64 - levelLabelHalfWidth - 3, 115 + GameScreen.offsetY, 24);
        }
        if (levelIndex < levelCount - 1) {
            GameScreen.drawOffsetRegion(graphics, Resources.getImage(8), 9, 0, 9, 10, 0, 64 + levelLabelHalfWidth + (levelBoxWidth << 1) + 3, 115 + GameScreen.offsetY, 20);
        }
        if (levelIndex < levelCount) {
            GameScreen.drawSoftKeyIcons(graphics, (byte) 0, (byte) 4);
            return;
        }
        GameScreen.drawSoftKeyIcons(graphics, (byte) -1, (byte) 4);
    }

    /**
     * Returns true once key 4096 picks a level, after releasing images 8 and 7 and font 0;
     * getSelectedLevel then gives the zero-based choice. Key 8192 advances the game step instead
     * and returns false.
     */
    public static boolean handleLevelSelectKey(int key) {
        switch (key) {
            case 4:
            case 256:
            case 131072:
            case 262144:
                handleSlideKey(key);
                break;
            case 16:
            case 32768:
                if (levelIndex > 0) {
                    // The post-decrement passes the old index, which is the one-based number of
                    // the new one: index 3 passes 3 and becomes 2, shown as level 3.
                    setLevelLabel(levelIndex--);
                }
                break;
            case 64:
            case 65536:
                if (levelIndex < levelCount - 1) {
                    // Index 2 becomes 3 and the label shows 4.
                    setLevelLabel((byte) (++levelIndex + 1));
                }
                break;
            case 4096:
                if (levelIndex < levelCount) {
                    Resources.unloadImage(8);
                    Resources.unloadImage(7);
                    GameEngine.unloadFont(0, 0);
                    System.gc();
                    return true;
                }
                break;
            case 8192:
                setScreen(gameStep + 1);
                break;
            default:
                break;
        }
        return false;
    }

    public static byte getSelectedLevel() {
        return levelIndex;
    }

    /**
     * Formats the number into GameScreen.nameText and measures it under slot 4, the slot
     * renderTransition draws that text with.
     */
    private static void setLevelLabel(byte level) {
        GameScreen.formatNameNumber(level);
        GameScreen.applySlot(4);
        levelLabelHalfWidth = GameEngine.measureWidth(GameEngine.encodeText(GameScreen.nameText)) >> 1;
    }

    /**
     * Returns true while the wipe plays. The check runs before adding delta, so the wipe ends on
     * the first call after rollTimer passes 2000. After that, a finished slide-out moves to page 5
     * and remembers the page it left.
     */
    public static boolean updateResult(long delta) {
        if (rollActive) {
            if (rollTimer <= 2000) {
                rollTimer = (int) (rollTimer + delta);
                return true;
            }
            rollActive = false;
        }
        if (updateSlide(delta)) {
            previousMenuState = menuState;
            menuState = 5;
        }
        return false;
    }

    /**
     * Ignores keys during the wipe and while sliding. Key 4096 on pages 0, 1 and 2 returns 1, 2
     * and 3 unless the daily prompt is due; key 8192 on page 1 returns 3; on page 5, key 8192
     * returns the code of the page it came from and key 4096 returns 4.
     */
    public static byte handleResultKey(int key) {
        if (!rollActive && transitionState == 0) {
            keys: switch (key) {
                case 4:
                case 256:
                case 131072:
                case 262144:
                    handleSlideKey(key);
                    break;
                case 4096:
                    switch (menuState) {
                        case 0:
                            // With the daily prompt due, the key slides the panel out instead, and
                            // updateResult then switches to page 5.
                            if (dailyBonusReady) {
                                transitionState = 2;
                                break;
                            }
                            closeResult();
                            return 1;
                        case 1:
                            if (dailyBonusReady) {
                                transitionState = 2;
                                break;
                            }
                            closeResult();
                            return 2;
                        case 2:
                            if (dailyBonusReady) {
                                transitionState = 2;
                                break;
                            }
                            closeResult();
                            return 3;
                        case 5:
                            // setScreen runs before deferTransition is set, so this call advances
                            // normally and the following setScreen call is the one redirected to
                            // resumeStep.
                            setScreen(gameStep + 1);
                            deferTransition = true;
                            closeResult();
                            return 4;
                        default:
                            break;
                    }
                    break;
                case 8192:
                    switch (menuState) {
                        case 1:
                            closeResult();
                            return 3;
                        case 5:
                            switch (previousMenuState) {
                                case 0:
                                    closeResult();
                                    return 1;
                                case 1:
                                    closeResult();
                                    return 2;
                                case 2:
                                    closeResult();
                                    return 3;
                                default:
                                    break keys;
                            }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    public static void renderResult(Graphics graphics) {
        if (rollActive) {
            // Six columns slide in one after another
            graphics.setColor(1576993);
            // Each of six columns starts 200 ms after the previous and widens over 800 ms. With
            // screenWidth 128, columnWidth is 21; at rollTimer 500 column 0 is 21 * 500 * 100 /
            // 800 / 100 = 13 px wide, column 2 is 2 px, and later columns have not started. A
            // finished last column takes the 2 px that 6 * 21 leaves over.
            for (byte column = 0; column < 6 && rollTimer >= column * 200; column++) {
                int elapsed = rollTimer - column * 200;
                int columnWidth;
                int width = columnWidth = GameEngine.screenWidth / 6;
                if (elapsed < 800) {
                    width = columnWidth * elapsed * 100 / 800 / 100;
                } else if (column == 5 && width * 6 < GameEngine.screenWidth) {
                    width += GameEngine.screenWidth - width * 6;
                }
                graphics.fillRect(column * columnWidth, 0, width, GameEngine.screenHeight - 18);
            }
            GameScreen.drawSoftKeyIcons(graphics, (byte) -1, (byte) -1);
            return;
        }
        graphics.setColor(1576993);
        graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight - 18);
        // Only at scroll 0 on pages 0 and 2 does the top row flash, once every third frame as
        // blinkCounter goes 2, 1, 0, -1 and back to 2.
        if (barVelocity == 0) {
            switch (menuState) {
                case 0:
                case 2:
                    if (blinkCounter-- < 1) {
                        if (blinkCounter < 0) {
                            blinkCounter = 2;
                        }
                        flashOn = true;
                    }
                    break;
                default:
                    break;
            }
        }
        switch (menuState) {
            case 0:
                renderSlide(graphics, 32, (byte) 0);
                break;
            case 1:
                renderSlide(graphics, 33, (byte) 0);
                break;
            case 2:
                renderSlide(graphics, 34, (byte) 0);
                break;
            case 5:
                // Page 5 picks text 11 when daysAway is below 1, including the never-played case
                // that sets it to 0, and 12 otherwise.
                if (GameScreen.daysAway < 1) {
                    renderSlide(graphics, 11, (byte) 0);
                    break;
                }
                renderSlide(graphics, 12, (byte) 0);
                break;
            default:
                break;
        }
        switch (menuState) {
            case 1:
            case 5:
                GameScreen.drawSoftKeyIcons(graphics, (byte) 0, (byte) 1);
                return;
            default:
                GameScreen.drawSoftKeyIcons(graphics, (byte) 0, (byte) -1);
                return;
        }
    }

    /**
     * Rolls a countdown of 2 to 5 results, counts it down on later calls, and on the call after it
     * reaches 0 sets dailyBonusReady when no play is recorded or lastPlayTime falls on an earlier
     * day; the next call rolls again. With a roll of 2 the check comes on the fourth call: roll, 2
     * to 1, 1 to 0, check.
     */
    private static void updateDailyBonus() {
        if (countdown < 0) {
            // (r & 0x7fffffff) % 4 is 0 to 3, so 3 + it - 1 is 2 to 5.
            countdown = (byte) (3 + (GameEngine.random.nextInt() & 0x7fffffff) % 4 - 1);
        } else {
            if (countdown == 0) {
                countdown = -1;
                boolean ready;
                if (lastPlayTime < 0L) {
                    GameScreen.daysAway = 0;
                    ready = true;
                } else {
                    // Whole days since the epoch, so crossing midnight UTC counts as a day even if
                    // only minutes passed; daysAway keeps the count for renderResult.
                    ready = (GameScreen.daysAway = (int) (System.currentTimeMillis() / 86400000L - lastPlayTime / 86400000L)) > 0;
                }
                dailyBonusReady = ready;
                return;
            }
            countdown--;
        }
        dailyBonusReady = false;
    }

    /**
     * level arrives zero-based and is stored one-based for display.
     */
    public static void showResult(int level, int score) {
        resetState();
        menuState = 0;
        startRoll();
        GameScreen.resultLevel = level + 1;
        GameScreen.resultScore = score;
        updateDailyBonus();
    }

    /**
     * Pages 1 and 2 run the same wipe and daily check as showResult; page 2 sets neither level nor
     * score.
     */
    public static void showLevelResult(int score) {
        resetState();
        menuState = 1;
        startRoll();
        GameScreen.resultScore = score;
        updateDailyBonus();
    }

    public static void showFinalResult() {
        resetState();
        menuState = 2;
        startRoll();
        updateDailyBonus();
    }

    /**
     * The round intro lasts about a second: the call that passes it returns true and re-arms the
     * intro for the next round.
     */
    public static boolean updateTransition(long delta) {
        transitionTime += delta;
        if (transitionTime < 1000L) {
            return false;
        }
        transitionTime = 0L;
        return true;
    }

    /**
     * The slide panel with the level number that formatNameNumber set.
     */
    public static void renderTransition(Graphics graphics) {
        GameScreen.drawPanelFrame(graphics, 2 - GameScreen.offsetX, 4 - GameScreen.offsetY, GameEngine.screenWidth + 11, GameEngine.screenHeight - 23, 20);
        GameScreen.applySlot(4);
        GameScreen.drawOffsetString(graphics, GameScreen.nameText, 64, 60, 3);
    }

    private static void startRoll() {
        rollTimer = 0;
        rollActive = true;
    }

    /**
     * Releases image 7 and font 0; every nonzero return of handleResultKey calls it first.
     */
    private static void closeResult() {
        Resources.unloadImage(7);
        GameEngine.unloadFont(0, 0);
        System.gc();
    }

    /**
     * Resources resolve through the named class; if that class cannot be found, resourceStream
     * keeps its previous value, and a null stream makes the readers return -1 through their
     * NullPointerException catches.
     */
    public static void openResource(String path) {
        try {
            resourceStream = Class.forName("MHMidlet").getResourceAsStream(path);
            return;
        } catch (ClassNotFoundException exception) {
            return;
        }
    }

    /**
     * Returns the next byte; end of stream, a read error and a stored 0xFF byte all come back as
     * -1.
     */
    public static byte readByte() {
        try {
            return (byte) resourceStream.read();
        } catch (IOException | NullPointerException exception) {
            return -1;
        }
    }

    /**
     * Two bytes, low first: bytes 0x34 then 0x12 give 0x1234. At end of stream both reads give -1,
     * and so does the result.
     */
    private static short readShort() {
        try {
            return (short) (resourceStream.read() | resourceStream.read() << 8);
        } catch (IOException | NullPointerException exception) {
            return -1;
        }
    }

    /**
     * Fills buffer in order through readByte, so failed reads appear as -1 entries.
     */
    public static byte[] readBytes(byte[] buffer) {
        for (byte index = 0; index < buffer.length; index++) {
            buffer[index] = readByte();
        }
        return buffer;
    }

    public static short[] readShorts(short[] buffer) {
        for (byte index = 0; index < buffer.length; index++) {
            buffer[index] = readShort();
        }
        return buffer;
    }

    /**
     * Four bytes each, low byte first like readShort; a failed read gives -1.
     */
    public static int[] readInts(int[] buffer) {
        for (byte index = 0; index < buffer.length; index++) {
            try {
                buffer[index] = resourceStream.read() | resourceStream.read() << 8 | resourceStream.read() << 16 | resourceStream.read() << 24;
            } catch (IOException | NullPointerException exception) {
                buffer[index] = -1;
            }
        }
        return buffer;
    }

    /**
     * resourceStream is nulled even when close fails, so later reads give -1 from the null catch.
     */
    public static void closeResource() {
        try {
            resourceStream.close();
        } catch (IOException | NullPointerException exception) {}
        resourceStream = null;
        System.gc();
    }

    /**
     * Starts the progress-bar overlay with 21 steps, leaving the key filter cleared until the
     * steps run out.
     */
    public static void startLoading() {
        tickPhase = 0;
        rollCounter = 0;
        rollLimit = 21;
        active = true;
        needsRedraw = true;
        rolling = false;
        rollDone = false;
        GameEngine.setKeyFilter((int[]) null);
        System.gc();
    }

    /**
     * Must follow startLoading, which resets the limit to 21.
     */
    public static void setLoadingSteps(int steps) {
        rollLimit = steps;
    }

    public static void tickLoading() {
        advanceLoading();
    }

    /**
     * One step per call; on reaching rollLimit the overlay turns to its done state, pending keys
     * are flushed and the keyMasks filter is installed.
     */
    public static void advanceLoading() {
        if (active) {
            rollCounter++;
            if (!rollDone && rollCounter >= rollLimit) {
                rollDone = true;
                needsRedraw = true;
                GameEngine.flushKeys();
                GameEngine.flushKeys();
                GameEngine.setKeyFilter(keyMasks);
                System.gc();
            }
            if (tickPhase++ == 0) {
                tickPhase = 0;
                GameEngine.requestRepaint();
            }
        }
    }

    /**
     * Spinner mode repaints everything each frame; progress mode repaints the background and texts
     * only on needsRedraw, and the bar every frame.
     */
    public static void renderIntro(Graphics graphics) {
        if (rolling) {
            GameScreen.drawMenuBackground(graphics, paletteIndex, false);
            for (byte ball = 0; ball < 3; ball++) {
                // Each ball lags the previous one by one step, and only phases 1 to 3 draw a ring:
                // with rollCounter 2, ball 0 is at phase 2 with an 18 px ring, ball 1 at phase 1
                // with 12 px, ball 2 at phase 0 with just the dot.
                byte phase = (byte) (rollCounter - ball);
                int x = 38 + ball * 26 + GameScreen.offsetX;
                graphics.setColor(GameScreen.bgColors[paletteIndex]);
                // The 24 px background disc wipes the largest ring left from the previous frame.
                graphics.fillArc(x - 12, 70 + GameScreen.offsetY, 24, 24, 0, 360);
                if (phase > 0 && phase < 4) {
                    int size = (phase + 1) * 6;
                    int[] colors = ballColors[paletteIndex];
                    byte ring = (byte) (phase - 1);
                    graphics.setColor(colors[phase]);
                    graphics.fillArc(x - (size >> 1), 82 - (size >> 1) + GameScreen.offsetY, size, size, 0, 360);
                    graphics.setColor(GameScreen.bgColors[paletteIndex]);
                    graphics.fillArc(x - (size >> 1) + (ballRadii[ring] >> 1), 82 - (size >> 1) + (ballRadii[ring] >> 1) + GameScreen.offsetY,
                            size - ballRadii[ring], size - ballRadii[ring], 0, 360);
                }
                graphics.setColor(ballColors[paletteIndex][0]);
                graphics.fillArc(x - 3, 79 + GameScreen.offsetY, 6, 6, 0, 360);
            }
        } else {
            if (needsRedraw) {
                GameScreen.drawMenuBackground(graphics, 1, false);
                if (rollDone) {
                    // Text 5 shows during the upper half of each 1000 ms countdownMs cycle.
                    if (countdownMs >= 500) {
                        GameScreen.applySlotWithDefault(0, 0, 0xF2EAE2);
                        GameScreen.drawOffsetBox(graphics, 5, 64, 113 + GameScreen.offsetY, 33);
                    }
                    GameScreen.drawSoftKeyIcons(graphics, (byte) -1, (byte) 4);
                } else {
                    GameScreen.applySlotWithDefault(0, 0, 0xF2EAE2);
                    GameScreen.drawOffsetBox(graphics, 4, 64, 113 + GameScreen.offsetY, 33);
                    GameScreen.drawSoftKeyIcons(graphics, (byte) -1, (byte) -1);
                }
                needsRedraw = false;
            }
            GameScreen.drawProgressBar(graphics, rollCounter, rollLimit);
        }
    }

    /**
     * The spinner counter cycles 0 to 5; the engine timer started here is stopped by stopLoading.
     */
    public static void startSpinner(int palette) {
        active = true;
        rollDone = false;
        rolling = true;
        paletteIndex = (byte) palette;
        rollCounter = 0;
        rollLimit = 5;
        GameEngine.startTimer();
        GameEngine.requestRepaint();
    }

    public static void tickSpinner() {
        // Gives the sequence 0, 1, 2, 3, 4, 5, 0.
        if (rolling && ++rollCounter > rollLimit) {
            rollCounter = 0;
        }
    }

    /**
     * Stops the engine timer and hands update, render and input back to the game.
     */
    public static void stopLoading() {
        GameEngine.stopTimer();
        active = false;
    }

    /**
     * Only progress mode needs this; the spinner redraws fully each frame.
     */
    public static void invalidateLoading() {
        if (active && !rolling) {
            needsRedraw = true;
        }
    }

    /**
     * With six items menuBaseY is 55 - 5 * 15 / 2 = 55 - 37 = 18, placing rows at 18, 33, 48, 63,
     * 78 and 93. The three fonts loaded here are unloaded by clearMenuItems.
     */
    public static void openPauseMenu(int resumeText, int quitText, int returnTo) {
        resetState();
        menuCursor = 0;
        returnScreen = returnTo;
        subMenuOpen = true;
        promptA = resumeText;
        promptB = quitText;
        menuSubState = 0;
        Resources.loadImage(47);
        Resources.loadImage(48);
        GameEngine.loadFont(0, 0);
        GameEngine.loadFont(3, 0);
        GameEngine.loadFont(3, -1);
        menuItems = new int[]{16, 21, 22, 7, 17, 23};
        menuBaseY = 55 - (menuItems.length - 1) * 15 / 2;
    }

    /**
     * Closes the pause menu and unloads the fonts openPauseMenu loaded.
     */
    private static void clearMenuItems() {
        menuItems = null;
        GameEngine.unloadFont(0, 0);
        GameEngine.unloadFont(3, 0);
        GameEngine.unloadFont(3, -1);
        subMenuOpen = false;
    }

    /**
     * Three pieces of image 3 at y: a 7 px left cap at x 12, the middle tiled across 90 px from x
     * 19, and a right cap at x 109.
     */
    private static void drawTitleBar(Graphics graphics, int x, int y) {
        GameScreen.drawOffsetRegion(graphics, Resources.getImage(3), 0, 0, 7, 17, 0, 12, y, 6);
        GameScreen.tileRegionHorizontal(graphics, Resources.getImage(3), 8, 0, 20, 17, 19, y, 90, 6);
        GameScreen.drawOffsetRegion(graphics, Resources.getImage(3), 29, 0, 7, 17, 0, 109, y, 6);
    }

    private static void drawMenuBackground(Graphics graphics) {
        GameScreen.drawPanelFrame(graphics, 9, 5, 110, 100, 0);
    }

    /**
     * alternate selects inputMode 1, so the scene uses pose 6 instead of 0.
     */
    public static void showMessage(int textId, boolean alternate) {
        messageId = textId;
        resetState();
        if (alternate) {
            messageFlag = 1;
            return;
        }
        messageFlag = 0;
    }

    public static void handleMessageKey(int key) {
        handleSlideKey(key);
    }

    public static void updateMessage(long delta) {
        updateSlide(delta);
    }

    public static void renderMessage(Graphics graphics) {
        renderSlide(graphics, messageId, messageFlag);
        GameScreen.drawSoftKeyIcons(graphics, (byte) -1, (byte) 4);
    }

    /**
     * Loads images 29, 47, 48 and 2 and starts at step 3, which creates the menu on the first
     * update.
     */
    public MindHabitsGame() {
        (new int[1])[0] = 8;
        Resources.loadImage(29);
        Resources.loadImage(47);
        Resources.loadImage(48);
        Resources.loadImage(2);
        MindHabitsGame.gameStep = 3;
    }

    /**
     * One frame: engine tick, loading overlay timer, looping sound, pause menu, then the step
     * switch. Returns exitRequested.
     */
    public final boolean updateGame(long l) {
        int i;
        GameEngine.tickEngine();
        // Step at entry, used by the sound checks below.
        i = gameStep;
        if (active) {
            countdownMs -= l;
            // countdownMs + l is the value before this frame's subtraction, so once loading is
            // done the else branch redraws only on the frame it drops below 500; before that it is
            // reloaded every time it drops below 500.
            if (countdownMs < 500) {
                if (!rollDone || countdownMs <= 0) {
                    countdownMs = 1000;
                    needsRedraw = true;
                } else if (countdownMs + l >= 500L) {
                    needsRedraw = true;
                }
            }
            // After loading finishes, the game waits here until onKey closes the overlay.
            if (rollDone) {
                return false;
            }
        }
        // The looping sound is stopped when sound is off or the step has left 3 to 5.
        if (pendingSound) {
            if (!soundEnabled) {
                pendingSound = false;
                GameEngine.stopSound(0x8000);
            } else {
                switch (i) {
                    case 3:
                    case 4:
                    case 5:
                        break;

                    default:
                        pendingSound = false;
                        GameEngine.stopSound(0x8000);
                        break;
                }
            }
        } else if (soundEnabled) {
            // At step 4, while MenuScreen is paused, the menu tune 0x8000 starts. pendingSound
            // stops it from restarting until the game leaves steps 3 to 5 or sound is turned off.
            switch (i) {
                case 4:
                    if (MenuScreen.isPaused()) {
                        GameEngine.playSound(0x8000, -1);
                        pendingSound = true;
                    }
                    break;
            }
        }
        // Only pages 1 and 2 animate. Until returnPending is set the frame ends here, so the
        // screen below stands still.
        if (subMenuOpen) {
            switch (menuSubState) {
                case 1:
                case 2:
                    if (updateSlide(l)) {
                        menuSubState = 0;
                    }
                    break;
            }
            exitRequested = returnPending;
            if (!exitRequested) {
                return exitRequested;
            }
            // On exit the step moves past the current one, the menus reset and the menu screen is
            // dropped before the switch runs.
            gameStep++;
            MenuScreen.resetMenus();
            menuScreen = null;
        }
        // Steps come in threes: one creates a screen and records resumeStep, the next drives it
        // each frame, and the third releases it and chooses the following screen. The chain runs
        // 53, 9 SettingsScreen, 6 MemoryGame, 12 MelodyGame, 15 IntroScreen, 54 Records and back
        // to 3; restartRequested sends any release step straight to 3.
        switch (gameStep) {
            case 3:
                if (menuScreen == null) {
                    menuScreen = new MenuScreen();
                } else {
                    // On later visits the existing menu runs actions 0, 10, up to 90, ten calls,
                    // instead of being rebuilt.
                    for (byte b = 0; b < 100; b += 10) {
                        MenuScreen.runAction(b);
                    }

                }
                setScreen(4);
                break;

            case 4:
                menuScreen.update(l);
                break;

            case 6:
                stageScreen = new MemoryGame();
                resumeStep = 6;
                setScreen(7);
                break;

            case 7:
                stageScreen.update(l);
                break;

            case 8:
                stageScreen.finish();
                stageScreen = null;
                System.gc();
                if (restartRequested) {
                    setScreen(3);
                    restartRequested = false;
                    break;
                }
                setScreen(12);
                break;
            case 9:
                settingsScreen = new SettingsScreen();
                resumeStep = 9;
                setScreen(10);
                break;

            case 10:
                settingsScreen.update(l);
                break;

            case 11:
                SettingsScreen.release();
                settingsScreen = null;
                System.gc();
                if (restartRequested) {
                    setScreen(3);
                    restartRequested = false;
                    break;
                }
                setScreen(6);
                break;

            case 12:
                resultScreen = new MelodyGame();
                resumeStep = 12;
                setScreen(13);
                break;

            case 13:
                resultScreen.update(l);
                break;

            case 14:
                resultScreen.releaseResources();
                resultScreen = null;
                System.gc();
                if (restartRequested) {
                    setScreen(3);
                    restartRequested = false;
                    break;
                }
                setScreen(15);
                break;

            case 15:
                introScreen = new IntroScreen();
                resumeStep = 15;
                setScreen(16);
                break;

            case 16:
                introScreen.update(l);
                break;

            case 17:
                IntroScreen.release();
                introScreen = null;
                System.gc();
                if (restartRequested) {
                    setScreen(3);
                    restartRequested = false;
                } else {
                    // Clearing resumeStep after the last screen makes a later deferred setScreen
                    // go to step 51.
                    setScreen(54);
                    resumeStep = -1;
                }
                break;

            case 18:
                aboutScreen = new WordPuzzle();
                setScreen(19);
                break;

            case 19:
                aboutScreen.tick(l);
                break;

            case 20:
                WordPuzzle.preload();
                aboutScreen = null;
                System.gc();
                setScreen(3);
                break;

            case 24:
            case 54:
                GameEngine.loadTexts(9);
                // Step 54 follows a finished chain: it saves with today's stamp, reloads so the
                // day table is rebuilt from the record, and opens Records in its true mode.
                if (gameStep == 54) {
                    saveGame(false, true);
                    loadGame();
                    saveScreen = new Records(true);
                } else {
                    saveScreen = new Records(false);
                }
                setScreen(25);
                break;

            case 25:
                saveScreen.update(l);
                break;

            case 26:
                GameEngine.unloadTexts(9);
                Records.close();
                saveScreen = null;
                setScreen(3);
                break;

            case 53:
                // 0x5265c00 is 86400000 ms, so this compares day numbers: when a play is recorded
                // for today and no game is started, the chain is refused and the menu returns.
                if (!MenuScreen.gameStarted && lastPlayTime != -1L && (int) (System.currentTimeMillis() / 0x5265c00L - lastPlayTime / 0x5265c00L) < 1) {
                    setScreen(3);
                    break;
                }
                setScreen(9);
                break;

            case 51:
                resetState();
                setScreen(52);
                break;

            case 52:
                updateSlide(l);
                break;
        }
        return exitRequested;
    }

    /**
     * The loading overlay hides everything else. Otherwise drawing goes in layers: background, the
     * current screen, soft keys for steps -1 and 52, the scene figure for menu states, then the
     * pause menu on top.
     */
    public final void render(Graphics graphics) {
        if (active) {
            renderIntro(graphics);
            return;
        }
        // Steps 3 and 26 draw nothing at all, not even the background.
        switch (gameStep) {
            case 3:
            case 26:
                return;

            case -1:
            case 4:
            case 5:
                if (menuScreen != null && !MenuScreen.isTitleState()) {
                    // Sub-screens at state 30 or above use the plain background 1.
                    if (MenuScreen.configMenu != null && ConfigMenu.screen >= 30 || MenuScreen.optionsMenu != null && OptionsMenu.screen >= 30 || MenuScreen.state >= 30) {
                        GameScreen.drawMenuBackground(graphics, 1, false);
                        break;
                    }
                    GameScreen.drawMenuBackground(graphics, 0, true);
                }
                break;

            default:
                GameScreen.drawMenuBackground(graphics, 1, false);
                break;
        }
        switch (gameStep) {
            case -1:
                renderOptions(graphics);
                break;

            case 4:
                menuScreen.render(graphics);
                break;

            case 7:
                stageScreen.render(graphics);
                break;

            case 10:
                settingsScreen.render(graphics);
                break;

            case 13:
                resultScreen.paint(graphics);
                break;

            case 16:
                introScreen.render(graphics);
                break;

            case 19:
                aboutScreen.render(graphics);
                break;

            case 25:
                saveScreen.render(graphics);
                break;

            case 52:
                // Text 46 when a play is already recorded today and no game is started, text 10
                // otherwise.
                if (!MenuScreen.gameStarted && lastPlayTime != -1L && (int) (System.currentTimeMillis() / 0x5265c00L - lastPlayTime / 0x5265c00L) < 1) {
                    renderSlide(graphics, 46, (byte)0);
                    break;
                }
                renderSlide(graphics, 10, (byte)0);
                break;
        }
        switch (gameStep) {
            case -1:
                GameScreen.drawSoftKeyIcons(graphics, (byte)0, (byte) -1);
                break;

            case 52:
                // Right icon 4 is shown under the same day test that lets key 8192 leave step 52
                // in onKey.
                if (lastPlayTime != -1L && (int) (System.currentTimeMillis() / 0x5265c00L - lastPlayTime / 0x5265c00L) < 1) {
                    GameScreen.drawSoftKeyIcons(graphics, (byte)0, (byte) -1);
                    break;
                }
                GameScreen.drawSoftKeyIcons(graphics, (byte)0, (byte)4);
                break;
        }
        if (menuScreen != null) {
            switch (gameStep) {
                case -1:
                    GameScreen.drawScene(graphics, 0, 1, 0, true, false, false);
                    break;

                case 3:
                case 4:
                case 5:
                    if (!MenuScreen.isTitleState() && MenuScreen.configMenu == null && MenuScreen.optionsMenu == null && MenuScreen.renderingMenu) {
                        GameScreen.drawScene(graphics, 0, 1, MenuScreen.scrollY, true, false, false);
                    }
                    break;
            }
            if (MenuScreen.configMenu != null && ConfigMenu.screen < 30) {
                GameScreen.drawScene(graphics, 6, 1, MenuScreen.scrollY, true, false, false);
            }
            if (MenuScreen.optionsMenu != null && OptionsMenu.screen < 30) {
                GameScreen.drawScene(graphics, 0, 1, MenuScreen.scrollY, true, false, false);
            }
        }
        if (subMenuOpen) {
            GameScreen.drawBottomCorners(graphics);
            switch (menuSubState) {
                case 0:
                    drawMenuBackground(graphics);
                    int baseY = menuBaseY;
                    int cursor = menuCursor;
                    int items[] = menuItems;
                    // The row under the cursor gets the title bar behind it and slot 3 with -1;
                    // the others use 0.
                    for (int l = 0; l < items.length; l++) {
                        if (l == cursor) {
                            GameScreen.applySlotWithDefault(3, -1, -2);
                            drawTitleBar(graphics, 64, baseY + l * 15);
                        } else {
                            GameScreen.applySlotWithDefault(3, 0, -2);
                        }
                        GameScreen.drawOffsetBox(graphics, items[l], 64, baseY + l * 15, 3);
                    }

                    GameScreen.drawSoftKeyIcons(graphics, (byte)0, (byte) -1);
                    break;

                case 3:
                    drawMenuBackground(graphics);
                    GameScreen.applySlotWithDefault(0, 0, 0);
                    GameScreen.drawOffsetBox(graphics, 6, 64, 40, 3);
                    // The bar sits behind the selected row: y 65 for text 36, y 80 for text 37.
                    drawTitleBar(graphics, 64, soundSelected ? 65 : 80);
                    GameScreen.applySlotWithDefault(3, soundSelected ? -1 : 0, -2);
                    GameScreen.drawOffsetBox(graphics, 36, 64, 65, 3);
                    GameScreen.applySlotWithDefault(3, soundSelected ? 0 : -1, -2);
                    GameScreen.drawOffsetBox(graphics, 37, 64, 80, 3);
                    GameScreen.drawSoftKeyIcons(graphics, (byte)0, (byte)4);
                    break;

                case 1:
                case 2:
                    renderSlide(graphics, menuSubState != 1 ? promptB : promptA, menuSubState != 1 ? (byte)1 : (byte)0);
                    GameScreen.drawSoftKeyIcons(graphics, (byte) -1, (byte)4);
                    break;

                case 4:
                case 5:
                    drawMenuBackground(graphics);
                    GameScreen.applySlotWithDefault(0, 0, -2);
                    // The frame height is a whole number of lineHeight rows, centred in the 100 px
                    // panel.
                    int frameHeight = GameEngine.fitCount(27, 110) * GameEngine.lineHeight;
                    GameScreen.drawOffsetWidget(graphics, 27, 9, 5 + (100 - frameHeight >> 1), 110, frameHeight, 0, 17);
                    GameScreen.drawSoftKeyIcons(graphics, (byte)0, (byte)4);
                    break;
            }
        }
    }

    /**
     * Input goes to the first layer that owns it: the loading overlay, then the pause menu, then
     * the current step's screen.
     */
    public final void onKey(int i) {
        if (active) {
            // Before loading finishes keys are dropped; after it, any key closes the overlay, and
            // key 8192 also advances the step.
            if (rollDone) {
                switch (i) {
                    default:
                        break;

                    case 8192:
                        setScreen(gameStep + 1);
                        break;
                }
                Resources.unloadImage(51);
                Resources.unloadImage(53);
                active = false;
                System.gc();
            }
            return;
        }
        if (subMenuOpen) {
            switch (menuSubState) {
                default:
                    break;

                case 0:
                    switch (i) {
                        default:
                            break;

                        case 4:
                        case 0x20000:
                            // Wraps: with six items, moving back from 0 gives (0 - 1 + 6) % 6 = 5,
                            // and forward from 5 gives 0.
                            menuCursor = (menuCursor - 1 + menuItems.length) % menuItems.length;
                            break;

                        case 0x40000:
                        case 256:
                            menuCursor = (menuCursor + 1 + menuItems.length) % menuItems.length;
                            break;

                        case 32:
                        case 0x4000:
                        case 4096:
                            // Dispatch is by text id: 16 closes the menu, 7 opens the sound
                            // choice, 21 and 22 the slide texts, 17 and 23 their confirmation
                            // pages.
                            switch (menuItems[menuCursor]) {
                                default:
                                    break;

                                case 7:
                                    menuSubState = 3;
                                    break;

                                case 16:
                                    clearMenuItems();
                                    break;

                                case 21:
                                    menuSubState = 1;
                                    resetState();
                                    break;

                                case 22:
                                    menuSubState = 2;
                                    resetState();
                                    break;

                                case 23:
                                    menuSubState = 5;
                                    break;

                                case 17:
                                    menuSubState = 4;
                                    break;
                            }
                            break;
                    }
                    break;

                case 1:
                case 2:
                    switch (i) {
                        case 4:
                        case 0x20000:
                        case 0x40000:
                        case 256:
                            handleSlideKey(i);
                            break;

                        case 8192:
                            // Key 8192 slides the text out; updateGame returns to the list when
                            // the slide ends.
                            transitionState = 2;
                            break;
                    }
                    break;

                case 3:
                    // handleOptionKey returns true on commit, and on key 8192 outside step -1;
                    // here key 8192 returns to the list in every case.
                    if (handleOptionKey(i)) {
                        menuSubState = 0;
                    }
                    if (i != 8192) {
                        break;
                    }
                    menuSubState = 0;
                    break;

                case 4:
                    switch (i) {
                        default:
                            break;

                        case 8192:
                            menuSubState = 0;
                            break;


                        case 4096:
                            // Quitting from a running screen marks a restart, so that screen's
                            // release step sends the game to step 3.
                            switch (gameStep) {
                                default:
                                    break;

                                case 7:
                                case 10:
                                case 13:
                                case 16:
                                    restartRequested = true;
                                    break;
                            }
                            clearMenuItems();
                            setScreen(returnScreen + 1);
                            MenuScreen.setState(1);
                            break;
                    }
                    break;

                case 5:
                    switch (i) {
                        default:
                            break;

                        case 8192:
                            menuSubState = 0;
                            break;

                        case 4096:
                            returnPending = true;
                            break;
                    }
                    break;
            }
            return;
        }
        switch (gameStep) {
            default:
                break;

            case -1:
                if (handleOptionKey(i)) {
                    // Leaving the options screen sets step 3 directly rather than through
                    // setScreen, so no deferred jump applies.
                    gameStep = 3;
                }
                break;

            case 4:
                exitRequested = menuScreen.handleKey(i);
                break;

            case 7:
                if (stageScreen != null) {
                    stageScreen.keyPressed(i);
                    break;
                }
                break;
            case 10:
                settingsScreen.handleKey(i);
                break;

            case 13:
                resultScreen.keyPressed(i);
                break;

            case 16:
                introScreen.handleKey(i);
                break;

            case 19:
                aboutScreen.onKey(i);
                break;

            case 25:
                saveScreen.handleKey(i);
                break;

            case 52:
                // Step 52: scroll keys move the text, keys 0x4000, 4096 and 32 start the chain at
                // step 53, and key 8192 returns to the menu only when no play is recorded for
                // today.
                if (i == 0x20000 || i == 0x40000 || i == 4 || i == 256) {
                    handleSlideKey(i);
                }
                if (i == 0x4000 || i == 4096 || i == 32) {
                    setScreen(53);
                }
                if (i == 8192 && (lastPlayTime == -1L || (int) (System.currentTimeMillis() / 0x5265c00L - lastPlayTime / 0x5265c00L) >= 1)) {
                    setScreen(3);
                }
                break;
        }
    }

    /**
     * Fills Records.records with 90 random values: (r & 0x7fffffff) % 8 + 3 is 3 to 10, and 10
     * becomes 0, so entries are 0 or 3 to 9.
     */
    public static void randomizeTable() {
        Records.records = new int[90];
        for (int i = 0; i < Records.records.length; i++) {
            Records.records[i] = 0 + (GameEngine.random.nextInt() & 0x7fffffff) % 8 + 3;
            if (Records.records[i] == 10) {
                Records.records[i] = 0;
            }
        }

    }

    /**
     * Entering step 4 resets the engine frame counter, tested on the requested step. When
     * deferTransition is set the requested step is ignored and the game goes to resumeStep, or 51
     * if none is stored, and the flag is cleared.
     */
    public static void setScreen(int i) {
        if (i == 4) {
            GameEngine.frameCounter = 0;
        }
        if (deferTransition) {
            if (resumeStep == -1) {
                resumeStep = 51;
            }
            gameStep = resumeStep;
            deferTransition = false;
        } else {
            gameStep = i;
        }
    }

    /**
     * Record 0 layout, which loadGame reads back in the same order: sound flag, saveVersion, five
     * screen flags, lastPlayTime, lastSaveTime, WordPuzzle.highestLevel, then the day table. Nothing
     * is written while MenuScreen.gameStarted is set, and the result is then true. flag forces
     * WordPuzzle's flag (firstRun) to true and suppresses table entries. flag1 stamps lastPlayTime with
     * the current time and appends today's entry.
     */
    public static boolean saveGame(boolean flag, boolean flag1) {
        boolean flag2 = true;
        if (!MenuScreen.gameStarted) {
            ByteArrayOutputStream bytearrayoutputstream = null;
            DataOutputStream dataoutputstream = null;
            try {
                bytearrayoutputstream = new ByteArrayOutputStream();
                dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeBoolean(soundEnabled);
                dataoutputstream.writeByte(saveVersion);
                if (!flag) {
                    dataoutputstream.writeBoolean(WordPuzzle.firstRun);
                } else {
                    dataoutputstream.writeBoolean(true);
                }
                dataoutputstream.writeBoolean(MelodyGame.firstRun);
                dataoutputstream.writeBoolean(MemoryGame.showTutorial);
                dataoutputstream.writeBoolean(IntroScreen.firstRun);
                dataoutputstream.writeBoolean(SettingsScreen.firstRun);
                // Besides flag1, lastPlayTime is also refreshed when Records reports cleared while
                // a play time exists.
                if (flag1 || Records.isCleared() && lastPlayTime != -1L) {
                    lastPlayTime = System.currentTimeMillis();
                }
                // The save time is stamped on every write and is what readSaveTable counts missed
                // days from.
                lastSaveTime = System.currentTimeMillis();
                dataoutputstream.writeLong(lastPlayTime);
                dataoutputstream.writeLong(lastSaveTime);
                dataoutputstream.writeByte(WordPuzzle.highestLevel);
                writeSaveTable(dataoutputstream, flag, flag1);
                bytearrayoutputstream.toByteArray();
                GameEngine.writeRecord(0, bytearrayoutputstream);
            } catch (IOException ioexception) {
                // On an error the streams are still closed and false is returned.
                flag2 = false;
                try {
                    if (dataoutputstream != null) {
                        dataoutputstream.flush();
                        dataoutputstream.close();
                    }
                    if (bytearrayoutputstream != null) {
                        bytearrayoutputstream.flush();
                        bytearrayoutputstream.close();
                    }
                    System.gc();
                    return flag2;
                } catch (Exception exception) {
                    return false;
                }
            } catch (Exception exception2) {
                flag2 = false;
                try {
                    if (dataoutputstream != null) {
                        dataoutputstream.flush();
                        dataoutputstream.close();
                    }
                    if (bytearrayoutputstream != null) {
                        bytearrayoutputstream.flush();
                        bytearrayoutputstream.close();
                    }
                    System.gc();
                    return flag2;
                } catch (Exception exception3) {
                    return false;
                }
            } catch (Throwable throwable) {
                try {
                    if (dataoutputstream != null) {
                        dataoutputstream.flush();
                        dataoutputstream.close();
                    }
                    if (bytearrayoutputstream != null) {
                        bytearrayoutputstream.flush();
                        bytearrayoutputstream.close();
                    }
                    System.gc();
                } catch (Exception exception4) {
                }
                throw throwable;
            }
            // Closes the in-memory streams after a successful write; a failure here still reports
            // false.
            try {
                dataoutputstream.flush();
                dataoutputstream.close();
                bytearrayoutputstream.flush();
                bytearrayoutputstream.close();
                System.gc();
            } catch (Exception exception1) {
                flag2 = false;
            }
        }
        return flag2;
    }

    /**
     * Writes copied entries, then today's IntroScreen index when flag1 is set, then -1 bytes up to
     * slot 90.
     */
    private static void writeSaveTable(DataOutputStream dataoutputstream, boolean flag, boolean flag1) throws IOException {
        byte abyte0[];
        // An empty or cleared table is written as 90 empty slots and Records is reset.
        if ((abyte0 = Records.loadRecords()).length != 0 && !Records.isCleared()) {
            int i = 0;
            // A full table drops its oldest day to make room for today's entry, unless its last
            // slot is the empty entry that today's value takes
            if (abyte0[89] > 0 && flag1) {
                i = 1;
            }
            // With flag set nothing is copied, and the table is written empty from i on.
            if (!flag) {
                if (flag1) {
                    // Copying stops at the first -1, or at a 0 directly followed by -1 or in the
                    // last slot. A trailing zero day is therefore overwritten by today's
                    // IntroScreen index rather than followed by it. With a full table whose last
                    // slot holds a value, i starts at 1, so entries 1 to 89 are copied and today's
                    // index takes the last slot.
                    while (i < 90 && abyte0[i] != -1 && (i + 1 < 90 && abyte0[i + 1] != -1 || abyte0[i] != 0)) {
                        dataoutputstream.writeByte(abyte0[i++]);
                    }
                    dataoutputstream.writeByte((byte) IntroScreen.getIndex());
                    i++;
                } else {
                    // Without flag1 the table is copied unchanged up to its first empty slot.
                    while (i < 90 && abyte0[i] != -1) {
                        dataoutputstream.writeByte(abyte0[i++]);
                    }
                }
            }
            for (; i < 90; i++) {
                dataoutputstream.writeByte(-1);
            }
            return;
        }
        for (int i2 = 0; i2 < 90; i2++) {
            dataoutputstream.writeByte(-1);
        }

        Records.reset();
    }

    /**
     * Reads fields in saveGame's order; soundSelected starts equal to soundEnabled. Any exception
     * returns false, and fields read before it keep their new values.
     */
    public static boolean loadGame() {
        try {
            DataInputStream datainputstream;
            soundSelected = soundEnabled = (datainputstream = new DataInputStream(GameEngine.openRecord(0))).readBoolean();
            saveVersion = datainputstream.readByte();
            WordPuzzle.firstRun = datainputstream.readBoolean();
            MelodyGame.firstRun = datainputstream.readBoolean();
            MemoryGame.showTutorial = datainputstream.readBoolean();
            IntroScreen.firstRun = datainputstream.readBoolean();
            SettingsScreen.firstRun = datainputstream.readBoolean();
            lastPlayTime = datainputstream.readLong();
            lastSaveTime = datainputstream.readLong();
            WordPuzzle.highestLevel = datainputstream.readByte();
            readSaveTable(datainputstream);
            datainputstream.close();
        } catch (IOException ioexception) {
            return false;
        } catch (Exception exception1) {
            return false;
        } finally {
            System.gc();
        }
        return true;
    }

    // Days missed since the last save are filled with zero entries
    private static void readSaveTable(DataInputStream datainputstream) throws IOException {
        // i is days since the last play and j days since the last save, both as day-number
        // differences.
        int i;
        boolean foundEmpty;
        i = 0;
        if (lastPlayTime != -1L) {
            i = (int) (System.currentTimeMillis() / 0x5265c00L - lastPlayTime / 0x5265c00L);
        }
        int j = 0;
        if (lastSaveTime != -1L) {
            j = (int) (System.currentTimeMillis() / 0x5265c00L - lastSaveTime / 0x5265c00L);
        }
        Records.records = new int[90];
        // A clock that went backwards, or 90 or more days since play, discards the table and both
        // times.
        if (i < 0 || j < 0 || i >= 90) {
            Records.reset();
            lastPlayTime = -1L;
            lastSaveTime = -1L;
            return;
        }
        // Saved or played today: no days are missing, so the 90 bytes are taken as stored.
        if (j == 0 || i == 0) {
            for (byte byte1 = 0; byte1 < 90; byte1++) {
                Records.records[byte1] = datainputstream.readByte();
            }

            return;
        }
        foundEmpty = false;
        byte abyte0[] = new byte[90];
        byte firstEmpty = 90;
        // firstEmpty ends as the index of the first -1, the first empty slot.
        for (byte byte0 = 0; byte0 < 90; byte0++) {
            abyte0[byte0] = datainputstream.readByte();
            if (!foundEmpty && abyte0[byte0] == -1) {
                firstEmpty = byte0;
                foundEmpty = true;
            }
        }

        // When the missed days don't fit after the last entry, the table shifts left by the excess
        // so the oldest days drop out and the last j slots become zero. Otherwise j zeros are written
        // from the first empty slot. For example, first empty slot 30 and j = 3 put zeros in slots
        // 30, 31 and 32.
        if (90 - firstEmpty < j) {
            // Example: first empty slot 88 and j 5 exceed the room by 3; entries 3 to 89 move to 0
            // to 86, then slots 85 to 89 become 0, keeping 85 old entries and 5 zero days.
            i = firstEmpty + j - 90;
            do {
                if (i >= 90) {
                    break;
                }
                abyte0[i - (firstEmpty + j - 90)] = abyte0[i];
                i++;
            } while (true);
            i = 90 - j;
            do {
                if (i < 90) {
                    abyte0[i] = 0;
                    i++;
                } else {
                    break;
                }
            } while (true);
        } else {
            i = firstEmpty;
            do {
                if (i < firstEmpty + j) {
                    abyte0[i] = 0;
                    i++;
                } else {
                    break;
                }
            } while (true);
        }
        for (i = 0; i < 90; i++) {
            Records.records[i] = abyte0[i];
        }

    }

    /**
     * Clears the day table, sets the five per-screen booleans to true, forgets the play time and
     * resume step, then deletes the whole record store. False means deleteRecordStore threw, as it
     * does when the store does not exist or is still open.
     */
    public static boolean deleteSave() {
        Records.clearAll();
        setAllSoundFlags(true);
        hasSave = false;
        lastPlayTime = -1L;
        resumeStep = -1;
        try {
            RecordStore.deleteRecordStore("MindHabits");
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * Sets all five per-screen booleans that record 0 stores after saveVersion to the one value.
     */
    public static void setAllSoundFlags(boolean flag) {
        WordPuzzle.firstRun = flag;
        SettingsScreen.firstRun = flag;
        MemoryGame.showTutorial = flag;
        MelodyGame.firstRun = flag;
        IntroScreen.firstRun = flag;
    }

    /**
     * Sound choice on the options step: text 6 above, rows 36 at y 70 and 37 at y 85, with the
     * menu panel drawn one pixel above the selected row.
     */
    public static void renderOptions(Graphics g) {
        MenuScreen.drawTitle(g);
        GameScreen.applySlotWithDefault(0, 0, -2);
        GameScreen.drawOffsetWidget(g, 6, 3, 30, 89, 27, 0, 20);

        menuScreen.drawPanel(g, (soundSelected ? 70 : 85) - 1);

        GameScreen.applySlotWithDefault(3, soundSelected ? -1 : 0, -2);
        GameScreen.drawOffsetBox(g, 36, 15, 70, 6);
        GameScreen.applySlotWithDefault(3, soundSelected ? 0 : -1, -2);
        GameScreen.drawOffsetBox(g, 37, 15, 85, 6);
    }

    /**
     * The four scroll keys toggle between the two rows. Keys 16384, 4096 and 32 apply and save
     * only when the choice changed, except on step -1 where they always apply and save, and return
     * true. Key 8192 restores the stored setting and returns true, but is ignored on step -1.
     */
    public static boolean handleOptionKey(int op) {
        switch (op) {
            case 0x20000:
            case 0x40000:
            case 4:
            case 256:
                soundSelected = !soundSelected;
                break;

            case 16384:
            case 4096:
            case 32:
                if (soundSelected != soundEnabled) {
                    soundEnabled = soundSelected;
                    saveGame(false, false);
                    GameEngine.setSoundEnabled(soundEnabled, soundEnabled);
                } else if (gameStep == -1) {
                    GameEngine.setSoundEnabled(soundEnabled, soundEnabled);
                    saveGame(false, false);
                }
                return true;

            case 8192:
                if (gameStep != -1) {
                    soundSelected = soundEnabled;
                    return true;
                }
                break;
        }
        return false;
    }
}
