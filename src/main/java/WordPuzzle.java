import javax.microedition.lcdui.Graphics;

/** "Missing Letters" minigame: drop the right letters into the blanks of a word before the time runs out. */
public final class WordPuzzle {
    /** Candidate words for a round. */
    private String[] words;
    /** Marks the words already picked in the current level. */
    private boolean[] wordUsed;
    /** Index of the blank being filled, or -1 when the word is complete. */
    private int currentSlot = -1;
    /** The current selected letter. */
    private byte selectedChar = 0x41;
    /** How far the selected letter has dropped towards the word. */
    private int barWidth = 0;
    /** Time spent on the current blank. */
    private int elapsed = 0;
    /** The current level in the Missing Letters minigame. */
    private int level = 0;
    /** The time left in the round. */
    private int timeLeft = 0;
    /** The player's total score. */
    private int score = 0;
    /** Whether the letter drops at triple speed. */
    private boolean shiftOn = false;
    /** Current screen state. */
    private int state = 0;
    /** Frames counted in the current state. */
    private int ticks = 0;
    /** Distance left between the dropping letter and the word on the last frame. */
    private int cooldown = 0;
    /** Number of player words that may be picked after the 24 built-in ones. */
    private int difficulty = 0;
    /** A copy of the answer that has blanks in the places to fill. */
    private byte[] masked;
    /** The actual answer. */
    private byte[] answer;
    /** Stays true while no blank has been missed in this round. */
    private boolean wasFirstRound = true;
    /** How many points we get for a correct guess. */
    private byte pointsPerHit;
    /** Bonus points for a round without misses. */
    private byte pointsPerTime;
    /** Number of blanks per level. */
    private byte[] missingPerLevel = new byte[15];
    /** Per level: the score needed, and the time a letter takes to drop. */
    private short[][] levelData = new short[2][15];
    /** Times per level. */
    private int[] levelTime = new int[15];
    /** If the filled letter should be flashing for a bit or not. */
    private boolean imgWasDone = false;
    /** Key group pressed in this action, or -1. */
    private int keyChar = -1;
    /** Key group pressed last. */
    private int lastGroup = -1;
    /** Position within the letters of the last key group. */
    private int letterPosition = 0;
    /** Time spent in the bonus state. */
    private int idleTicks = 0;
    /** Best score of every level. */
    public static int[] bestScores = new int[15];
    /** Whether the opening question still has to be asked. */
    public static boolean firstRun = true;
    /** The highest level that has been achieved. */
    public static byte highestLevel = 0;
    /** Backup state for the option menu. */
    private int savedState = 0;
    /** Bubble paths spawned when a word is completed. */
    private byte[][][] flightPaths = new byte[][][]{
            {{0, 0, 0}},
            {{0, 7, 0, -8, 5}, {0, 7, 0, 8, 5}, {0, -7, 1, -8, 5}, {0, -7, 1, 8, 5}}};
    /** Number of times the completed word has been drawn. */
    private int idleDraws = 0;
    /** Key group holding the letter to find. */
    private int keyRegionIndex = -1;
    /** Position of the letter to find within its key group. */
    private int targetPosition = -1;

    /** Source regions of the first three face frames (x, y, w, h). */
    private final int[][] DOWNSHIFT_SLOTS = new int[][]{
            {0, 15, 17, 12}, {17, 8, 54, 23}, {71, 0, 123, 38}
    };
    /** Image pieces (x, y, w, h, y offset, drop distance). */
    private final int[][] pieceRects = {
            {0, 14, 18, 4, 0, 5},
            {0, 6, 18, 12, 0, 13},
            {0, 0, 18, 18, 0, 19},
            {0, 0, 18, 12, 50, 167},
            {0, 0, 18, 4, 50, 175},
            {-1, 0, 0, 0, 0, 180},
    };
    /** Letters cycled through by the keys 2 to 9. */
    private final char[][] validCharsPerKey = {
            {0x41, 0x42, 0x43, (char) 196, (char) 192, (char) 193, (char) 199},// A,B,C,Ä,À,Á,Ç
            {0x44, 0x45, 0x46, (char) 202, (char) 200, (char) 201},// D,E,F,Ê,È,É
            {0x47, 0x48, 0x49, (char) 206, (char) 207, (char) 204, (char) 205},// G,H,I,Î,Ï,Ì,Í
            {0x4a, 0x4b, 0x4c},// J,K,L
            {0x4d, 0x4e, 0x4f, (char) 212, (char) 214, (char) 211, (char) 209},// M,N,O,Ô,Ö,Ó,Ñ
            {0x50, 0x51, 0x52, 0x53},// P,Q,R,S
            {0x54, 0x55, 0x56, (char) 219, (char) 220, (char) 217, (char) 218},// T,U,V,Û,Ü,Ù,Ú
            {0x57, 0x58, 0x59, 0x5a}};// W,X,Y,Z

    /** Constructor method - call this to get a new Missing Letters. */
    public WordPuzzle() {
        GameScreen.initTitle(new int[]{320, 321});
        GameScreen.statusText = Device.getText(61);
    }

    /** Starts the specified Missing Letters round. */
    private void startLevel(int theLevel) {
        // Set up the game
        level = theLevel;
        timeLeft = levelTime[level];
        GameScreen.formatNameNumber((byte) (level + 1));
        GameScreen.scoreLimit = levelData[0][level];
        GameScreen.formatScore(0);

        // Set up the word
        chooseWord();
        currentSlot = pickBlankSlot();
        // Only level 0 draws the key hint, so only there is the target key looked up.
        if (level == 0) {
            locateKey();
        }
        // This runs after chooseWord, so the first word of a level is left unmarked as well.
        for (int i = 0; i < wordUsed.length; i++) {
            wordUsed[i] = false;
        }
        score = 0;
        wasFirstRound = true;
    }

    /** Advances the minigame by the elapsed time. */
    public final void tick(long ct) {
        // In state 5 ticks counts down instead, so it is not increased here.
        if (state != 5) ticks++;
        switch (state) {
            case 0: // SETUP
                MindHabitsGame.startLoading();
                MindHabitsGame.setLoadingSteps(12);

                // Banks 2 and 3 are needed only while the word list below is read from them.
                Device.loadTexts(0x02);
                Device.loadTexts(0x03);
                String[] customStrings = Config.getPlayerWords();
                // Only indices below 24 + difficulty can be picked. The last player word is left
                // out (28 candidates) when it is empty, and included (29) otherwise.
                if (customStrings[2].length() == 0) {
                    difficulty = 4;
                } else {
                    difficulty = 5;
                }

                // Collect the words for the game
                MindHabitsGame.advanceLoading();
                words = new String[]{
                        Device.getText(0x8b), Device.getText(0x8c), Device.getText(0x8d), Device.getText(0x8e),
                        Device.getText(0x8f), Device.getText(0x90), Device.getText(0x91), Device.getText(0x92),
                        Device.getText(0x93), Device.getText(0x94), Device.getText(0x95), Device.getText(0x96),
                        Device.getText(0x97), Device.getText(0x98), Device.getText(0x99), Device.getText(0x9a),
                        Device.getText(0x9b), Device.getText(0x9c), Device.getText(0x9d), Device.getText(0x9e),
                        Device.getText(0x9f), Device.getText(0xa0), Device.getText(0xa1), Device.getText(0xa2),

                        customStrings[0].toUpperCase(),
                        customStrings[1].toUpperCase(),
                        Device.getText(Config.getFirstWordTextId()).toUpperCase(),
                        Device.getText(Config.getSecondWordTextId()).toUpperCase(),
                        customStrings[2].toUpperCase(),
                };
                MindHabitsGame.advanceLoading();
                wordUsed = new boolean[words.length];

                // Collect the shared images
                Device.unloadTexts(0x02);
                Device.unloadTexts(0x03);
                Resources.loadImage(74);
                Resources.loadImage(75);
                Resources.loadImage(32);
                Resources.loadImage(97);
                Resources.loadImage(77);
                Resources.loadImage(78);
                Resources.loadImage(94);
                Resources.loadImage(99);

                // Collect the minigame specific level data
                MindHabitsGame.openResource("/missingletters.ld");
                // The read order must match the file layout: 2 bytes, then 15 blank counts, 15
                // score limits, 15 drop times and 15 round times.
                pointsPerHit = MindHabitsGame.readByte();
                pointsPerTime = MindHabitsGame.readByte();
                MindHabitsGame.readBytes(missingPerLevel);
                MindHabitsGame.readShorts(levelData[0]);
                MindHabitsGame.readShorts(levelData[1]);
                MindHabitsGame.readInts(levelTime);
                MindHabitsGame.closeResource();

                MindHabitsGame.advanceLoading();
                startLevel(0);
                MindHabitsGame.advanceLoading();
                GameScreen.initBubbles((byte) 4);

                // Ask the opening question on the first visit
                if (firstRun) {
                    MindHabitsGame.showDefaultDialog();
                    MindHabitsGame.markDialog();
                    state = 1;
                    return;
                } else {
                    // The level select offers every cleared level plus the next one.
                    MindHabitsGame.initLevelSelect((byte) (highestLevel + 0x01));
                    state = 2;
                    return;
                }

            case 1: // QUESTION
                if (MindHabitsGame.updateDialog(ct)) {
                    MindHabitsGame.closeDialog();
                    startLevel(0);
                    state = 3;
                    state = 9;
                    // The intro in state 9 hands over to state 3, which counts ticks from this
                    // reset.
                    ticks = 0;
                    break;
                }
                break;

            case 2: // LEVEL SELECT
                MindHabitsGame.updateLevelSelect(ct);
                break;

            case 3: // Start of a round
                // A round start lasts 6 frames, and the first 3 show the face frames.
                if (ticks > 5) {
                    state = 4;
                    ticks = 0;
                }
                break;

            case 4: // GAMEPLAY
                GameScreen.updateBubbles();

                if (currentSlot != -1) {
                    // The round clock only runs while a blank is open, so it pauses while a
                    // completed word is shown.
                    timeLeft -= ct;
                    // A new blank waits 6 frames before dropping; pickBlankSlot resets ticks to 0.
                    // After the drop has started, the ticks test no longer matters.
                    if (ticks > 5 || elapsed != 0) {
                        elapsed += ct;
                    }
                }
                // The drop length is scaled so that 176 px takes levelData[1][level] time units.
                // For example, with a drop time of 4000 and elapsed at 2000, barWidth is 88.
                barWidth = ((elapsed * 176) / (levelData[1][level]));
                if (shiftOn) {
                    // With shift on, elapsed grows by 3 * ct in total, so the letter falls three
                    // times as fast. The extra time shows in barWidth from the next frame on.
                    elapsed += 2 * ct;
                }

                if (currentSlot != -1) {
                    // Dropped past the word: the blank was missed
                    if (barWidth > 231 && cooldown <= 0 && !imgWasDone) {
                        currentSlot = pickBlankSlot();
                        if (level == 0) {
                            locateKey();
                        }
                        wasFirstRound = false;
                    } else {
                        // The letter has just reached the word
                        if (240 - (barWidth + 64) <= 0 && cooldown > 0) {
                            if (answer[currentSlot] == selectedChar) {
                                masked[currentSlot] = selectedChar;
                                Device.playSound(0x4011, 1);
                                score += pointsPerHit;
                                GameScreen.formatScore(score);
                                if (countBlanks() == 0) {// On last blank?
                                    currentSlot = -1;
                                    GameScreen.spawnBubble(flightPaths, 120, 240);
                                } else {
                                    imgWasDone = true;// Flash!
                                }
                                // This restarts the frame count used by the 10-frame flash and by
                                // the completed-word display.
                                ticks = 0;
                            } else {
                                Device.playSound(0x4014, 1);
                            }
                        }
                        // This must be stored after the check above, so that the next frame can
                        // tell whether the letter was above the word before.
                        cooldown = (240 - (barWidth + 64));
                    }
                }

                // Move to the next blank after the flash
                if (imgWasDone && ticks > 9) {
                    currentSlot = pickBlankSlot();
                    if (level == 0) {
                        locateKey();
                    }
                }
                // Word completed: pick a new one
                if (currentSlot == -1 && ticks > masked.length + 15) {
                    chooseWord();
                    currentSlot = pickBlankSlot();
                    if (level == 0) {
                        locateKey();
                    }
                }

                // Out of time
                if (timeLeft <= 0) {
                    state = 5;
                    // The countdown runs 5 to -1 in state 5. Render shows face frames 2, 1 and 0,
                    // the reverse of the round start.
                    ticks = 5;// Counts down to -1
                    break;
                }
                break;

            case 5: // Round over
                ticks--;
                if(ticks == -1) {
                    state = 11;

                    // A win means reaching the level's score limit.
                    boolean didWin = score >= levelData[0][level];
                    if (didWin) {
                        if(firstRun) {
                            firstRun = false;
                            MindHabitsGame.saveGame(false, false);
                        }
                        // A round without misses goes to the bonus state, which shows the results
                        // itself after adding the bonus.
                        if (wasFirstRound) {
                            state = 7;
                            Device.playSound(32782, 1);
                        } else {
                            if (bestScores[level] < score && (highestLevel - 1) > level) {
                                if (level < 14) {
                                    MindHabitsGame.showResult(level, levelData[0][level + 1]);
                                } else {
                                    MindHabitsGame.showFinalResult();
                                }
                            } else if (level < 14) {
                                MindHabitsGame.showResult(level, levelData[0][level + 1]);
                            } else {
                                MindHabitsGame.showFinalResult();
                            }
                            Device.playSound(0x800d, 1);
                        }
                        // highestLevel counts the cleared levels, and the level select offers one
                        // more than that.
                        if ((level + 1) > highestLevel) {
                            highestLevel = (byte) (level + 1);
                            MindHabitsGame.saveGame(false, false);
                        }
                    } else {
                        MindHabitsGame.showLevelResult(levelData[0][level]);
                        Device.playSound(0x800f, 1);
                    }

                    // Record a new best score
                    if (bestScores[level] < score && !wasFirstRound) {
                        bestScores[level] = score;
                        MindHabitsGame.saveGame(false, false);
                    }
                }
                break;

            case 6: // RESULTS MENU
                MindHabitsGame.updateResult(ct);
                break;

            case 7: // Bonus for a round without misses
                // idleTicks is 0 only on the first frame of the bonus state, so the bonus is added
                // once.
                if (idleTicks == 0) {
                    score += pointsPerTime;
                    GameScreen.formatScore(score);
                }
                idleTicks += ct;
                // The bonus screen stays up for just over 2000 time units before the results are
                // shown.
                if (idleTicks > 2000) {
                    idleTicks = 0;
                    state = 11;
                    if (bestScores[level] < score && (highestLevel - 1) > level) {// New best score...?
                        if (level < 14) {
                            MindHabitsGame.showResult(level, levelData[0][level + 1]);
                        } else {
                            MindHabitsGame.showFinalResult();
                        }
                    } else if (level < 14) {
                        MindHabitsGame.showResult(level, levelData[0][level + 1]);
                    } else {
                        MindHabitsGame.showFinalResult();
                    }
                    Device.playSound(0x800d, 1);

                    // Update the best score...?
                    if (bestScores[level] < score) {
                        bestScores[level] = score;
                        MindHabitsGame.saveGame(false, false);
                    }
                }
                break;

            case 9: // Intro before the first round
                if (MindHabitsGame.updateTransition(ct)) {
                    state = 3;
                }
                break;

            case 10: // OPTION
                MindHabitsGame.updateMessage(ct);
                break;

            case 11: // RESULTS
                // When the results screen reports it is finished, control passes to the results
                // menu.
                if (!MindHabitsGame.updateResult(ct)) {// Check if we exited the results screen or not
                    state = 6;
                }
                break;
        }
    }

    /** Renderer. */
    public final void render(Graphics g) {
        GameScreen.drawTitle(g);
        switch (state) {
            case 1: // QUESTION
                MindHabitsGame.renderDialog(g);
                break;

            case 2:
                MindHabitsGame.renderLevelSelect(g);
                break;

            case 3: // Start of a round
                if (ticks < 3) {
                    GameScreen.drawOffsetRegion(g, Resources.getImage(94),
                            DOWNSHIFT_SLOTS[ticks][0], DOWNSHIFT_SLOTS[ticks][1], DOWNSHIFT_SLOTS[ticks][2], DOWNSHIFT_SLOTS[ticks][3],
                            0, 120, 240, 3);
                } else {
                    GameScreen.drawOffsetImage(Resources.getImage(32), 120, 240, 3, g);
                }
                GameScreen.drawScanlineCache(g, 0, 55, 240, 240, 5131868);
                break;

            case 4:
            case 11:// Render the play screen underneath
                GameScreen.drawOffsetImage(Resources.getImage(32), 120, 240, 3, g);
                drawSlots(g);

                // The dropping letter and its trail are hidden while the filled letter flashes.
                if (currentSlot != -1 && !imgWasDone) {
                    int len = barWidth;
                    int imgHeight = pieceRects[2][5];
                    if (len > imgHeight) {
                        // The trail appears once the drop passes 19 px and stays 27 px above the
                        // letter. For example, barWidth 100 draws it at y = 137.
                        GameScreen.drawOffsetRegion(g, Resources.getImage(99),
                                pieceRects[2][0], pieceRects[2][1], pieceRects[2][2], pieceRects[2][3],
                                0, 120 - (15 * masked.length / 2) + (currentSlot * 15) + 7, 64 + pieceRects[2][4] + (len - pieceRects[2][3] - 9), 0x11);
                    }
                }
                if (currentSlot != -1 && !imgWasDone) {
                    GameScreen.applySlotWithDefault(0, 0x01, -2);
                    // Blink the dropping letter at first
                    if (ticks % 2 == 0 || ticks > 5) {
                        GameScreen.drawOffsetString(g, "" + toChar(selectedChar),
                                (120 - (15 * masked.length / 2) + (currentSlot * 15) + 7), 64 + barWidth, 0x03);
                    }
                }

                if (level == 0) {
                    drawKeyboard(g, 50);
                }
                GameScreen.drawScanlineCache(g, 0, 55, 240, 240, 5131868);
                if (state == 11) {
                    MindHabitsGame.renderResult(g);
                } else {
                    GameScreen.drawSoftKeyIcons(g, (byte) -1, (byte) 2);
                }
                GameScreen.drawBubbles(g);
                break;

            case 5: // Round over
                if (ticks < 3) {
                    GameScreen.drawOffsetRegion(g, Resources.getImage(94),
                            DOWNSHIFT_SLOTS[ticks][0], DOWNSHIFT_SLOTS[ticks][1], DOWNSHIFT_SLOTS[ticks][2], DOWNSHIFT_SLOTS[ticks][3],
                            0, 120, 240, 3);
                } else {
                    GameScreen.drawOffsetImage(Resources.getImage(32), 120, 240, 3, g);
                }
                GameScreen.drawScanlineCache(g, 0, 55, 240, 240, 5131868);
                break;

            case 6: // RESULTS MENU
                MindHabitsGame.renderResult(g);
                break;

            case 7: // Bonus for a round without misses
                GameScreen.drawTitleBox(g, 39, 120, 120, 0x3);

                GameScreen.drawSoftKeyIcons(g, (byte) -1, (byte) -1);

                GameScreen.drawOffsetImage(Resources.getImage(32), 120, 240, 3, g);
                drawSlots(g);
                GameScreen.drawScanlineCache(g, 0, 55, 240, 240, 5131868);
                break;

            case 9: // Intro before the first round
                MindHabitsGame.renderTransition(g);
                GameScreen.drawNameLabel(g);
                GameScreen.drawScoreDisplay(g);
                break;

            case 10: // OPTION
                MindHabitsGame.renderMessage(g);
                break;
        }

        // The score and name are drawn in every state except setup, question and level select. The
        // timer is also left out of the results menu and the bonus screen.
        if (state != 0 && state != 1 && state != 2) {
            if (state != 6 && state != 7) {
                GameScreen.drawTimer(g, timeLeft, levelTime[level]);
            }

            GameScreen.drawScoreDisplay(g);
            GameScreen.drawNameLabel(g);
        }
    }

    /** Handles a key action. */
    public final void onKey(int action) {
        switch (state) {
            case 0: // SETUP
                return;

            case 1: // QUESTION
                MindHabitsGame.handleDialogKey(action);
                break;

            case 2: // LEVEL SELECT
                if(MindHabitsGame.handleLevelSelectKey(action)) {
                    startLevel(MindHabitsGame.getSelectedLevel());
                    state = 4;
                    state = 9;
                }
                break;

            case 4:
                if (action == 8192) {
                    MindHabitsGame.openPauseMenu(318, 319, MindHabitsGame.gameStep);
                }
                switch (action) {
                    case 1024:
                        MindHabitsGame.showMessage(318, false);
                        savedState = state;
                        state = 10;
                        break;

                    case 2048:
                        MindHabitsGame.showMessage(319, true);
                        savedState = state;
                        state = 10;
                        break;
                }
                // Letters can only be chosen once the drop has begun.
                if (barWidth > 0) {
                    switch (action) {
                        case 1:
                            shiftOn = !shiftOn;
                            keyChar = -1;
                            break;
                        case 4:
                            keyChar = 0;
                            break;
                        case 8:
                            keyChar = 1;
                            break;
                        case 16:
                            keyChar = 2;
                            break;
                        case 32:
                            keyChar = 3;
                            break;
                        case 64:
                            keyChar = 4;
                            break;
                        case 128:
                            keyChar = 5;
                            break;
                        case 256:
                            keyChar = 6;
                            break;
                        case 512:
                            keyChar = 7;
                            break;
                        default:
                            keyChar = -1;
                    }
                    // Repeated presses of a key cycle through its letters
                    if(keyChar != -1) {
                        if(lastGroup != keyChar) {
                            letterPosition = 0;
                        } else {
                            // Pressing the same key again moves to its next letter and wraps
                            // around. For example, the key for J,K,L gives J, K, L, J on four
                            // presses. A different key starts again at its first letter.
                            letterPosition = (letterPosition + 1) % validCharsPerKey[lastGroup].length;
                        }
                        lastGroup = keyChar;
                        keyChar = -1;
                        // Casting to byte stores letters above 127 as negative values, so Ä (196)
                        // becomes -60. toChar adds 256 back when the letter is drawn.
                        selectedChar = (byte) validCharsPerKey[lastGroup][letterPosition];
                    }
                }
                break;

            case 6: // RESULTS MENU
                switch (MindHabitsGame.handleResultKey(action)) {
                    case 1:
                        // Advance to the next level
                        MindHabitsGame.resultsVisible = false;
                        // After the last level (14), the next level wraps back to level 0.
                        if (level < 14) {
                            startLevel(level + 1);
                        } else {
                            startLevel(0);
                        }
                        // Going straight to state 3 skips the intro on later rounds.
                        state = 3;
                        ticks = 0;
                        return;

                    case 2:
                        // Try again
                        MindHabitsGame.resultsVisible = false;
                        startLevel(level);
                        state = 3;
                        ticks = 0;
                        return;

                    case 3:
                        MindHabitsGame.resultsVisible = false;
                        MindHabitsGame.setScreen(MindHabitsGame.gameStep + 1);
                        return;
                    default:
                        // Otherwise do nothing
                        return;
                }

            case 10: // OPTION
                MindHabitsGame.handleMessageKey(action);
                // This is the same action value that sets the soft keys in state 4. Leaving the
                // options reloads images and returns to the state saved in savedState.
                if (action == 0x2000) {
                    Resources.refresh(true, true);
                    state = savedState;
                }
                break;
        }
    }

    /** Clears the screen and releases the images requested in setup. */
    public static void preload() {
        // This releases the same eight images that setup requests.
        GameScreen.clearImage();
        Resources.unloadImage(74);
        Resources.unloadImage(75);
        Resources.unloadImage(97);
        Resources.unloadImage(32);
        Resources.unloadImage(77);
        Resources.unloadImage(78);
        Resources.unloadImage(94);
        Resources.unloadImage(99);
    }

    /** Selects a new word from the list. */
    private void chooseWord() {
        idleDraws = 0;

        int rnd = randomIndex(24 + difficulty);
        // Skip words that are too short or already used
        while (words[rnd].length() - missingPerLevel[level] < 2 || wordUsed[rnd]) {
            wordUsed[rnd] = true;
            rnd = randomIndex(24 + difficulty);
            // Start over once every word has been used
            boolean clearList = true;
            for (int i = 0; i < 24 + difficulty; i++) {
                if (!wordUsed[i]) {
                    clearList = false;
                    break;
                }
            }
            // Once every word that can be picked is marked used, all of them become available again.
            if (clearList) {
                for (int i = 0; i < wordUsed.length; i++) {
                    wordUsed[i] = false;
                }
            }
        }
        wordUsed[rnd] = true;
        // Take the current word and copy it into each form
        masked = words[rnd].getBytes();
        answer = words[rnd].getBytes();
        // Blank out the right amount of missing letters
        while (countBlanks() < missingPerLevel[level]) {
            // -1 marks a blank. The same index may be drawn again, so the loop runs until the
            // count is reached. The length rule in the loop above lets it finish.
            masked[randomIndex(masked.length)] = -1;
        }

        barWidth = 0;

        // The fourth value of each path scales with the word width. For 7 letters it is 15 and -15
        // for the first pair, and 10 and -10 for the second.
        flightPaths = new byte[][][] {
                {{0, 0, 0}},
                {
                        {0, 7, 2, (byte) (15 * masked.length / 7), 5},
                        {0, 7, 2, (byte) ((-(15 * masked.length)) / 7), 5},
                        {0, -7, 0, (byte) (15 * masked.length / 10), 5},
                        {0, -7, 0, (byte) ((-(15 * masked.length)) / 10), 5},
                }
        };
    }

    /** Resets the input state and picks a random blank. */
    private int pickBlankSlot() {
        keyChar = -1;
        lastGroup = -1;
        letterPosition = 0;
        ticks = 0;
        imgWasDone = false;
        elapsed = 0;
        barWidth = 0;
        // Each drop starts with '?' until the player presses a letter key.
        selectedChar = 0x3F;// '?'
        shiftOn = false;
        int blankSlot;
        // At least one -1 is needed in masked, or this loop never ends.
        for (blankSlot = randomIndex(masked.length); masked[blankSlot] != -1; blankSlot = randomIndex(masked.length)) {
        }
        return blankSlot;
    }

    /** Draws the word with its blanks. */
    private void drawSlots(Graphics g) {
        for (int i = 0; i < masked.length; i++) {
            GameScreen.applySlotWithDefault(0x00, -1, -2);
            if (masked[i] == -1) {
                if (i == currentSlot) {
                    GameScreen.applySlotWithDefault(0x00, 0x1, -2);
                }
                // Letters are 15 px apart and centred on x = 120. For a 6-letter word, slot 0 is
                // at x = 82 and slot 5 at x = 157.
                GameScreen.drawOffsetString(g, "_",
                        (120 - (15 * masked.length / 2) + (i * 15) + 7), 240, 0x03);
            } else {
                // Highlight the letters of a completed word or a freshly filled letter
                if ((i < idleDraws && currentSlot == -1 && ticks < masked.length + 2)
                        || (currentSlot == -1 && ticks > masked.length && (ticks % 6 < 3))
                        || (imgWasDone && (ticks % 6 < 3) && (i == currentSlot))) {
                    GameScreen.applySlotWithDefault(0x00, 0x1, -2);
                }

                // Flash behind the letter that was just filled in
                if (imgWasDone && i == currentSlot) {
                    GameScreen.drawOffsetRegion(g, Resources.getImage(99),
                            0, 18, 18, 18,
                            0, 120 - (15 * masked.length / 2) + (currentSlot * 15) + 7, 240, 0x03);
                }

                GameScreen.drawOffsetString(g, "" + toChar(masked[i]), (120 - (15 * masked.length / 2) + (i * 15) + 7), 240, 0x03);
            }
        }
        if(currentSlot == -1) {
            // This counts draws, not ticks. chooseWord resets it.
            idleDraws++;
        }
    }

    /** Unsigns a byte character. */
    private static char toChar(byte b) {
        if (b > 0) {
            return (char) b;
        }
        // Negative bytes are mapped back to 128 to 255. For example, -60 gives 196.
        return (char) (b + 256);
    }

    /** Draws the key hint shown on the first level. */
    private void drawKeyboard(Graphics g, int height) {
        // The hint for the key (key groups start at key 2) blinks 5 frames on and 5 off until the
        // player has the target letter selected.
        if((keyRegionIndex != lastGroup || letterPosition != targetPosition) && (ticks % 10 < 5)) {
            GameScreen.drawHint(g, keyRegionIndex + 2, 50, 260, 20, true);
        }
        GameScreen.drawOffsetImage(Resources.getImage(31), 80, 265, 20, g);
        // The letters of the group are listed only while the player is on the target key.
        if(keyRegionIndex == lastGroup) {
            for (int i = 0; i < validCharsPerKey[lastGroup].length; i++) {
                if (i == letterPosition) {
                    GameScreen.applySlotWithDefault(0x00, 0x1, -2);
                } else {
                    GameScreen.applySlotWithDefault(0x00, -1, -2);
                }
                GameScreen.drawOffsetString(g, "" + validCharsPerKey[lastGroup][i], 100 + (i * 15), 275, 0x03);
            }
        }
    }

    /** Finds the key group and position of the letter to fill in. */
    private void locateKey() {
        for (int keyChar = 0; keyChar < validCharsPerKey.length; keyChar++) {
            for (int keyCharUp = 0; keyCharUp < validCharsPerKey[keyChar].length; keyCharUp++) {
                if(answer[currentSlot] == (byte) validCharsPerKey[keyChar][keyCharUp]) {
                    keyRegionIndex = keyChar;
                    targetPosition = keyCharUp;
                }
            }
        }
    }

    /** Random index from 0 to bounds - 1. */
    private static int randomIndex(int bounds) {
        int lowerBound = 0;
        // Masking the sign bit keeps the remainder non-negative. The divisor reduces to bounds,
        // which must be at least 1. For example, 28 gives 0 to 27.
        return lowerBound + (Device.random.nextInt() & 0x7fffffff) % (bounds - 1 - lowerBound + 1);
    }

    /** Counts the blanks left in the word. */
    private int countBlanks() {
        int blanks = 0;
        for (int i = 0; i < masked.length; i++) {
            if (masked[i] == -1) {
                blanks++;
            }
        }
        return blanks;
    }
}
