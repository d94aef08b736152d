/*
 * Runs a melody-memory minigame on a 3x3 grid of tiles: update advances a state machine each
 * frame, paint draws the current state, and keyPressed feeds key codes into it. startLevel picks
 * nine tile images and a 50-note random melody. In state 4 the game plays the first length notes
 * back, in state 6 the player repeats them, and each fully repeated round adds one note. The level
 * clock counts only during the player's turn; when it runs out, the score is checked against the
 * level's threshold from /melody.ld to fail, pass, or pass with a bonus. The first update, with
 * state 0, loads the tables and calls startLevel, so the other states depend on it having run.
 */
import javax.microedition.lcdui.Graphics;

public final class MelodyGame {
    /**
     * Source rectangles {x, y, width, height} inside image 95 for the press animation, indexed by
     * phase 0..3; row 3 (80x80) is also used for the held phase 4, so the sprite grows from 7x7 to
     * full tile size.
     */
    private final int[][] spriteRects = {{0, 38, 7, 7}, {7, 32, 20, 19}, {27, 23, 36, 36}, {63, 0, 80, 80}};
    /**
     * Best score per level, indexed by level 0..14; raised and saved whenever a finished level
     * beats it.
     */
    public static int[] highScores = new int[15];
    /**
     * Counts accepted presses in state 6; keyPressed ignores tile keys once it reaches length, and
     * state 4 clears it before each playback.
     */
    private int inputCount = 0;
    /**
     * Current screen: 0 loading, 1 intro dialog, 2 level select, 10 transition, 4 playback, 6
     * player input, 8 bonus, 12 result dialog, 7 result choice, 11 message overlay.
     */
    private int state = 0;
    public static boolean firstRun = true;
    private int[] tileIds = new int[9];
    /**
     * Melody of tile numbers 1..9, rebuilt by startLevel; only the first length notes are in play
     * in a round.
     */
    private byte[] sequence;
    /**
     * Notes in the current round; starts at 1 and grows by one after each fully repeated round.
     */
    private int length = 1;
    /**
     * Note being played back in state 4; reaching length hands control to the player.
     */
    private int position = 0;
    /**
     * Animation frame of the highlighted tile: -1 idle, 0..3 growing, 4 held for timeLimit ms,
     * then back down to -1.
     */
    private int phase = -1;
    /**
     * Added to phase each update: 1 while growing, 0 while held, -1 while shrinking.
     */
    private int step = 0;
    /**
     * Milliseconds a note stays held at phase 4; startLevel overwrites this default from
     * levelParams[1].
     */
    private long timeLimit = 300;
    /**
     * Time accumulated at phase 4 and compared with timeLimit; paint also uses it to time the
     * blink of a wrong tile.
     */
    private long holdTime = 0;
    private long totalTime = 0;
    /**
     * Player-turn time used so far; only state 6 adds to it, so playback does not use up the level
     * clock.
     */
    private long elapsed = 0;
    /**
     * Tile 1..9 last pressed in state 6; update compares it with sequence[index] when its press
     * animation ends.
     */
    private int currentTile = -1;
    /**
     * Position in sequence of the note the player must press next.
     */
    private int index = 0;
    private int level = 0;
    private int score = 0;
    /**
     * Points for each correct note, read from /melody.ld.
     */
    private static byte scoreStep;
    /**
     * Points added once in state 8 for a level passed without any wrong press.
     */
    private static byte bonusStep;
    /**
     * Row 0 holds the score needed to pass each of the 15 levels, row 1 each level's note hold
     * time copied into timeLimit.
     */
    private static short[][] levelParams = new short[2][15];
    /**
     * Level duration per level, copied into totalTime by startLevel.
     */
    private static int[] levelTimes = new int[15];
    /**
     * Cleared by any wrong press in the level; decides whether a pass goes through the bonus state
     * 8.
     */
    private boolean mistakeFree = true;
    /**
     * Milliseconds since the player's turn began, used to delay the first-level hint by 3000 ms.
     */
    private int ticks = 0;
    /**
     * Update count that drives the hint's blink.
     */
    private int frames = 0;
    /**
     * Milliseconds in the current playback or input turn; paint shows the level 0..2 title box
     * only while it is under 2000.
     */
    private int timer = 0;
    /**
     * Time spent in state 8; the bonus is added while it is 0 and the result opens after 2000 ms.
     */
    private int bonusTimer = 0;
    /**
     * Passed level plus one for the highest level passed so far; saved, and maxLevel + 1 is handed
     * to the level select.
     */
    public static byte maxLevel = 0;
    /**
     * Tile of a press still recorded as unresolved, or -1; cleared in state 4 and whenever a press
     * animation ends.
     */
    private static int lastInput = -1;
    /**
     * State that state 11 returns to when the message is closed with key 8192; only 4 or 6 are
     * stored.
     */
    private int savedState = 0;
    /**
     * True when the last press did not match the expected note; paint then blinks image 92 over
     * that tile.
     */
    private boolean hintShown = false;
    /**
     * Makes each playback note sound once per hold at phase 4.
     */
    private boolean soundPlayed = false;
    /**
     * Tile chosen by the current press, or -1; while it is not -1 further tile keys are ignored
     * until update ends the press animation.
     */
    private int pendingInput = -1;

    /**
     * Only sets the status text; images and level tables load in the first update, with state 0.
     */
    public MelodyGame() {
        GameScreen.statusText = Device.getText(62);
    }

    /**
     * Advances one frame by delta ms: the switch runs the current state's logic, then the check
     * after it ends the level once the player's time runs out in state 4 or 6.
     */
    public final void update(long delta) {
        switch (state) {
            case 0:
                MindHabitsGame.startLoading();
                MindHabitsGame.setLoadingSteps(12);
                Resources.loadImage(74);
                Resources.loadImage(75);
                MindHabitsGame.advanceLoading();
                MindHabitsGame.advanceLoading();
                GameScreen.initTitle(new int[]{90});
                Resources.loadImage(92);
                Resources.loadImage(93);
                Resources.loadImage(95);
                Resources.loadImage(97);
                Resources.loadImage(71);
                Resources.loadImage(77);
                Resources.loadImage(78);
                // The reads run in a fixed order: two bytes for scoreStep and bonusStep, then both
                // rows of levelParams, then levelTimes.
                MindHabitsGame.openResource("/melody.ld");
                scoreStep = MindHabitsGame.readByte();
                bonusStep = MindHabitsGame.readByte();
                MindHabitsGame.readShorts(levelParams[0]);
                MindHabitsGame.readShorts(levelParams[1]);
                MindHabitsGame.readInts(levelTimes);
                MindHabitsGame.closeResource();
                MindHabitsGame.advanceLoading();
                // On the first run the intro dialog comes before level 0 (state 1, then transition
                // 10); later runs open the level select, passing it maxLevel + 1.
                if (firstRun) {
                    MindHabitsGame.showDialog(328, 329);
                    MindHabitsGame.markDialog();
                    state = 1;
                    GameScreen.formatNameNumber((byte) 1);
                } else {
                    MindHabitsGame.initLevelSelect((byte) (maxLevel + 1));
                    state = 2;
                }
                // level still holds its field value here (0 on a fresh object), so a round is
                // ready at once; keyPressed calls startLevel again when the level select picks a
                // level.
                startLevel(level);
                GameScreen.scoreLimit = levelParams[0][0];
                GameScreen.formatScore(score);
                break;
            case 1:
                // When the dialog finishes, control goes to the transition state 10, which moves
                // to playback once updateTransition returns true.
                if (MindHabitsGame.updateDialog(delta)) {
                    MindHabitsGame.closeDialog();
                    state = 4;
                    state = 10;
                }
                break;
            case 2:
                MindHabitsGame.updateLevelSelect(delta);
                break;
            case 4:
                // the melody is being played back to the player
                if ((inputCount != 0)) {
                    // Playback clears the player's press count and any unresolved press so the
                    // next input turn starts fresh.
                    inputCount = 0;
                }
                if ((lastInput != -1)) {
                    lastInput = -1;
                }
                // phase moves one frame per update whatever delta is; only the hold at phase 4 is
                // timed in milliseconds.
                phase += step;
                timer += delta;
                if (phase > 3 && phase < 0) {
                    step = 0;
                }
                if (phase == 4) {
                    step = 0;
                    // Example: if timeLimit were 300 with 50 ms frames, holdTime reaches 300 after
                    // six updates and the seventh starts the shrink.
                    if (holdTime < timeLimit) {
                        holdTime += delta;
                        if (!soundPlayed) {
                            stopSounds();
                            // Sounds 32772..32780 belong to tiles 1..9 (id = 32771 + tile), the
                            // same mapping keyPressed uses; stopSounds first cuts off any note
                            // still sounding.
                            switch (sequence[position] - 1) {
                                case 0:
                                    Device.playSound(32772, 1);
                                    break;
                                case 1:
                                    Device.playSound(32773, 1);
                                    break;
                                case 2:
                                    Device.playSound(32774, 1);
                                    break;
                                case 3:
                                    Device.playSound(32775, 1);
                                    break;
                                case 4:
                                    Device.playSound(32776, 1);
                                    break;
                                case 5:
                                    Device.playSound(32777, 1);
                                    break;
                                case 6:
                                    Device.playSound(32778, 1);
                                    break;
                                case 7:
                                    Device.playSound(32779, 1);
                                    break;
                                case 8:
                                    Device.playSound(32780, 1);
                                    break;
                            }
                            soundPlayed = true;
                        }
                    } else {
                        // Resetting holdTime and soundPlayed prepares the hold of the next note.
                        step = -1;
                        holdTime = 0;
                        soundPlayed = false;
                    }
                }
                // Back at -1, step 1 brings phase to 0 on the next update for the next note; once
                // position equals length the player's turn begins with phase left at -1, so
                // nothing animates until a press.
                if (phase == -1) {
                    step = 1;
                    position++;
                    if (position == length) {
                        state = 6;
                        ticks = 0;
                        timer = 0;
                    }
                }
                break;
            case 6:
                // the player repeats the melody
                timer += delta;
                frames++;
                // The level clock advances only here, during the player's turn.
                elapsed += delta;
                ticks += delta;
                // The press animation runs only after keyPressed set phase to 0; the press is
                // judged when phase returns to -1.
                if (phase > -1) {
                    phase += step;
                    if (phase == 4) {
                        step = 0;
                        if (holdTime < timeLimit) {
                            holdTime += delta;
                        } else {
                            step = -1;
                            holdTime = 0;
                        }
                    }
                    if (phase == -1) {
                        // A correct final note starts the next playback one note longer; a correct
                        // earlier note moves index on; a wrong note replays the same melody from
                        // its first note and loses the mistake-free bonus.
                        if (currentTile == sequence[index]) {
                            if (index == length - 1) {
                                timer = 0;
                                state = 4;
                                phase = 0;
                                step = 1;
                                position = 0;
                                length++;
                                index = 0;
                                // Each correct note earns scoreStep, so fully repeating rounds of
                                // length 1, 2 and 3 earns (1 + 2 + 3) * scoreStep = 6 * scoreStep.
                                score += scoreStep;
                                GameScreen.formatScore(score);
                            } else {
                                index++;
                                score += scoreStep;
                                GameScreen.formatScore(score);
                            }
                        } else {
                            state = 4;
                            phase = 0;
                            step = 1;
                            position = 0;
                            index = 0;
                            mistakeFree = false;
                            timer = 0;
                        }
                        // Clearing pendingInput and lastInput lets keyPressed accept the next tile
                        // press.
                        hintShown = false;
                        pendingInput = -1;
                        lastInput = -1;
                    }
                }
                break;
            case 7:
                MindHabitsGame.updateResult(delta);
                break;
            case 8:
                // The bonus is added only on the first update in this state, while bonusTimer is
                // still 0; the high score is checked again because the bonus may lift it.
                if (bonusTimer == 0) {
                    score += bonusStep;
                    GameScreen.formatScore(score);
                    if (highScores[level] < score) {
                        highScores[level] = score;
                        MindHabitsGame.saveGame(false, false);
                    }
                }
                bonusTimer += delta;
                // levelParams[0][level + 1] is the next level's threshold, so it is read only
                // while level < 14; the last level shows the final result instead.
                if (bonusTimer > 2000) {
                    bonusTimer = 0;
                    state = 12;
                    if (!Options.hasFlag(level, Options.levelFlags) && level < 14) {
                        MindHabitsGame.showResult(level, levelParams[0][level + 1]);
                    } else {
                        if (highScores[level] < score) {
                            if (level < 14) {
                                MindHabitsGame.showResult(level, levelParams[0][level + 1]);
                            } else {
                                MindHabitsGame.showFinalResult();
                            }
                        } else {
                            if (level < 14) {
                                MindHabitsGame.showResult(level, levelParams[0][level + 1]);
                            } else {
                                MindHabitsGame.showFinalResult();
                            }
                        }
                    }
                    Device.playSound(32781, 1);
                }
                break;
            case 10:
                if (MindHabitsGame.updateTransition(delta)) {
                    state = 4;
                }
                break;
            case 11:
                MindHabitsGame.updateMessage(delta);
                break;
            case 12:
                // The result dialog stays up while updateResult returns true. When it
                // returns false, control passes to state 7, which takes the player's choice.
                if (!MindHabitsGame.updateResult(delta)) {
                    state = 7;
                }
                break;
        }
        // the level time is up: evaluate the result
        if ((state == 4 || state == 6) && elapsed >= totalTime) {
            // Leaving states 4 and 6 and resetting elapsed keeps this from firing twice. Example:
            // if the threshold were 30 and scoreStep 5, six correct notes pass the level.
            state = 12;
            elapsed = 0;
            phase = 0;
            step = 0;
            // levelParams[0][level] is the score needed to pass this level.
            if (score >= levelParams[0][level]) {
                if (firstRun) {
                    firstRun = false;
                    MindHabitsGame.saveGame(false, false);
                }
                // A mistake-free pass goes to state 8, which opens the result dialog itself after
                // its delay; other passes open it here and stay in state 12.
                if (mistakeFree) {
                    state = 8;
                    Device.playSound(32782, 1);
                } else {
                    Device.playSound(32781, 1);
                }
                if (level < 14) {
                    if (!mistakeFree) {
                        if (!Options.hasFlag(level, Options.levelFlags)) {
                            MindHabitsGame.showResult(level, levelParams[0][level + 1]);
                        } else {
                            if (highScores[level] < score && maxLevel - 1 > level) {
                                MindHabitsGame.showResult(level, levelParams[0][level + 1]);
                            } else {
                                MindHabitsGame.showResult(level, levelParams[0][level + 1]);
                            }
                        }
                    }
                } else {
                    if (highScores[level] < score) {
                        MindHabitsGame.showFinalResult();
                    } else {
                        MindHabitsGame.showFinalResult();
                    }
                }
                // Passing level 4 sets maxLevel to 5 unless it is already higher; the new value is
                // saved at once.
                if (level + 1 > maxLevel) {
                    maxLevel = (byte) (level + 1);
                    MindHabitsGame.saveGame(false, false);
                }
            } else {
                // A failed level shows the score it needed and stays in state 12 until the dialog
                // ends.
                MindHabitsGame.showLevelResult(levelParams[0][level]);
                Device.playSound(32783, 1);
            }
            // Runs for passes and fails alike, so a better score is kept even when the level was
            // not passed.
            if (highScores[level] < score) {
                highScores[level] = score;
                MindHabitsGame.saveGame(false, false);
            }
        }
    }

    /**
     * Draws the title band in every state but loading, then the state's own content, then, for
     * in-game states, the timer, score and name label on top.
     */
    public final void paint(Graphics graphics) {
        if (state != 0) {
            GameScreen.drawTitle(graphics);
        }
        switch (state) {
            case 1:
                MindHabitsGame.renderDialog(graphics);
                break;
            case 2:
                MindHabitsGame.renderLevelSelect(graphics);
                break;
            case 4:
                graphics.setColor(5591387);
                // Background stripes 2 px high every 4 px; with offsetY 0 they run from y 53 to
                // 289, 60 stripes in all.
                for (short i = 53; i < 292 + (GameScreen.offsetY << 1); i += 4) {
                    graphics.drawRect(2, i, Device.screenWidth - 6 + 1, 2);
                }
                // The box drawn with 82 is shown only in the first 2000 ms of playback and only on
                // levels 0..2.
                if (timer < 2000 && level < 3) {
                    GameScreen.applySlotValue(0, 0);
                    GameScreen.drawTitleBox(graphics, 82, 120, 53 - GameScreen.offsetY, 17);
                }
                // Phase -1 draws nothing, 0..3 draw the growing frame, 4 the full frame plus the
                // tile's image. Tile n is centred at column (n-1)%3, row (n-1)/3: tile 5 lands at
                // x 120, y 174 and tile 9 at x 200, y 253.
                if (phase < 0) {
                } else if (phase < 4) {
                    GameScreen.drawOffsetRegion(graphics, Resources.getImage(95), spriteRects[phase][0], spriteRects[phase][1], spriteRects[phase][2], spriteRects[phase][3], 0, ((sequence[position] - 1) % 3) * 80 + 40, ((sequence[position] - 1) / 3) * 79 + 55 + 40, 3);
                } else {
                    GameScreen.drawOffsetRegion(graphics, Resources.getImage(95), spriteRects[3][0], spriteRects[3][1], spriteRects[3][2], spriteRects[3][3], 0, ((sequence[position] - 1) % 3) * 80 + 40, ((sequence[position] - 1) / 3) * 79 + 55 + 40, 3);
                    GameScreen.drawAvatar(graphics, tileIds[sequence[position] - 1], (byte) 2, (byte) 69, ((sequence[position] - 1) % 3) * 80 + 40, ((sequence[position] - 1) / 3) * 79 + 55 + 40, 3);
                }
                // frame around the playing field
                GameScreen.drawOffsetRegion(graphics, Resources.getImage(93), 0, 0, 16, 17, 0, 0 - GameScreen.offsetX, 50 - GameScreen.offsetY, 20);
                // Frame corners are 16x17 pieces at y 50 - offsetY and 295 + offsetY with edges
                // tiled between them; the values 20, 24, 40 and 36 passed with them equal Graphics
                // TOP|LEFT, TOP|RIGHT, BOTTOM|RIGHT and BOTTOM|LEFT, matching the corners drawn
                // against x 0 and x screenWidth.
                GameScreen.tileRegionHorizontal(graphics, Resources.getImage(93), 0, 18, 43, 3, 16 - GameScreen.offsetX, 50 - GameScreen.offsetY, Device.screenWidth - (16 * 2), 20);
                GameScreen.drawOffsetRegion(graphics, Resources.getImage(93), 17, 0, 16, 17, 0, Device.screenWidth - GameScreen.offsetX, 50 - GameScreen.offsetY, 24);
                // Side edges start at y 67 - offsetY and are 211 + 2 * offsetY long, so they end
                // at 278 + offsetY, the top of the bottom corners.
                GameScreen.tileRegionVertical(graphics, Resources.getImage(93), 71, 0, 3, 25, Device.screenWidth - GameScreen.offsetX, 67 - GameScreen.offsetY, 245 + (GameScreen.offsetY << 1) - 34, 24);
                GameScreen.drawOffsetRegion(graphics, Resources.getImage(93), 34, 0, 16, 17, 0, Device.screenWidth - GameScreen.offsetX, 295 + GameScreen.offsetY, 40);
                GameScreen.tileRegionHorizontal(graphics, Resources.getImage(93), 0, 22, 43, 3, 16 - GameScreen.offsetX, 295 + GameScreen.offsetY, Device.screenWidth - (16 * 2), 36);
                GameScreen.drawOffsetRegion(graphics, Resources.getImage(93), 51, 0, 16, 17, 0, 0 - GameScreen.offsetX, 295 + GameScreen.offsetY, 36);
                GameScreen.tileRegionVertical(graphics, Resources.getImage(93), 67, 0, 3, 25, 0 - GameScreen.offsetX, 67 - GameScreen.offsetY, 245 + (GameScreen.offsetY << 1) - 34, 20);
                GameScreen.drawSoftKeyIcons(graphics, (byte) -1, (byte) 2);
                break;
            case 6:
                // The same first-2000 ms box as in playback, drawn with 330 during the player's
                // turn.
                if (timer < 2000 && level < 3) {
                    GameScreen.applySlotValue(0, 0);
                    GameScreen.drawTitleBox(graphics, 330, 120, 53 - GameScreen.offsetY, 17);
                }
                // Here the player's own press, currentTile, is animated instead of the playback
                // note.
                if (phase < 0) {
                } else if (phase < 4) {
                    GameScreen.drawOffsetRegion(graphics, Resources.getImage(95), spriteRects[phase][0], spriteRects[phase][1], spriteRects[phase][2], spriteRects[phase][3], 0, ((currentTile - 1) % 3) * 80 + 40, ((currentTile - 1) / 3) * 79 + 55 + 40, 3);
                } else {
                    // a wrong tile blinks
                    if (hintShown && (holdTime / 65) % 2 == 1) {
                        // holdTime / 65 changes parity every 65 ms, so the overlay shows on
                        // alternate 65 ms slices of the hold.
                        GameScreen.drawOffsetImage(Resources.getImage(92), ((currentTile - 1) % 3) * 80 + 40, ((currentTile - 1) / 3) * 79 + 55 + 40, 3, graphics);
                    }
                    GameScreen.drawAvatar(graphics, tileIds[currentTile - 1], (byte) 2, (byte) 71, ((currentTile - 1) % 3) * 80 + 40, ((currentTile - 1) / 3) * 79 + 55 + 40, 3);
                }
                // on the first level, point at the expected tile after a while
                if (level == 0 && ticks > 3000) {
                    // The hint marks sequence[index], the note expected next, and blinks on for 5
                    // of every 10 updates; ticks resets only when a turn starts, so once shown it
                    // stays for the rest of that turn.
                    GameScreen.drawHint(graphics, sequence[index], ((sequence[index] - 1) % 3) * 80, ((sequence[index] - 1) / 3) * 79 + 55, 20, frames % 10 < 5);
                }
                GameScreen.drawSoftKeyIcons(graphics, (byte) -1, (byte) 2);
                break;
            case 7:
                MindHabitsGame.renderResult(graphics);
                break;
            case 8:
                GameScreen.drawTitleBox(graphics, 39, 120, 120, 3);
                GameScreen.drawSoftKeyIcons(graphics, (byte) -1, (byte) -1);
                break;
            case 10:
                MindHabitsGame.renderTransition(graphics);
                GameScreen.drawNameLabel(graphics);
                GameScreen.drawScoreDisplay(graphics);
                break;
            case 11:
                MindHabitsGame.renderMessage(graphics);
                break;
        }
        // In-game states show score and name label; the timer bar is left out in states 7, 8 and
        // 12 and when the level has no time set.
        if (state != 2 && state != 0 && state != 1) {
            if (state == 12) {
                MindHabitsGame.renderResult(graphics);
            } else if (state != 7 && state != 8 && totalTime > 0) {
                GameScreen.drawTimer(graphics, (int) (totalTime - elapsed), (int) totalTime);
            }
            GameScreen.drawScoreDisplay(graphics);
            GameScreen.drawNameLabel(graphics);
        }
    }

    /**
     * Key codes arrive as single bit values: 2, 4, ..., 512 select tiles, 8192 opens the pause
     * menu, and 1024 and 2048 open a message over the game.
     */
    public final void keyPressed(int keys) {
        switch (state) {
            case 0:
                break;
            case 1:
                MindHabitsGame.handleDialogKey(keys);
                break;
            case 2:
                // A chosen level is rebuilt by startLevel and reaches playback through the
                // transition state 10.
                if (MindHabitsGame.handleLevelSelectKey(keys)) {
                    level = MindHabitsGame.getSelectedLevel();
                    startLevel(level);
                    GameScreen.scoreLimit = levelParams[0][level];
                    GameScreen.formatNameNumber((byte) (level + 1));
                    state = 4;
                    state = 10;
                }
                break;
            case 4:
                // During playback only the pause and message keys act; tile keys are ignored.
                if (keys == 8192) {
                    stopSounds();
                    MindHabitsGame.openPauseMenu(328, 329, MindHabitsGame.gameStep);
                }
                switch (keys) {
                    case 1024:
                        MindHabitsGame.showMessage(328, false);
                        savedState = state;
                        state = 11;
                        break;
                    case 2048:
                        MindHabitsGame.showMessage(329, true);
                        savedState = state;
                        state = 11;
                        return;
                }
                break;
            case 6:
                if (keys == 8192) {
                    stopSounds();
                    MindHabitsGame.openPauseMenu(328, 329, MindHabitsGame.gameStep);
                } else {
                    switch (keys) {
                        case 1024:
                            MindHabitsGame.showMessage(328, false);
                            savedState = state;
                            state = 11;
                            return;
                        case 2048:
                            MindHabitsGame.showMessage(329, true);
                            savedState = state;
                            state = 11;
                            return;
                        default:
                            // Tile keys count only while fewer than length presses were taken this
                            // turn and no press is still animating.
                            if (inputCount < length) {
                                if (pendingInput == -1) {
                                    // 8192 and 4096 never select a tile; any other key without a
                                    // tile clears both inputs.
                                    if (keys != 8192 && keys != 4096) {
                                        holdTime = 0;
                                        // map the key to a tile 1..9
                                        switch (keys) {
                                            // Key 2^n selects tile n, so key 32 selects tile 5.
                                            case 2:
                                                pendingInput = 1;
                                                break;
                                            case 4:
                                                pendingInput = 2;
                                                break;
                                            case 8:
                                                pendingInput = 3;
                                                break;
                                            case 16:
                                                pendingInput = 4;
                                                break;
                                            case 32:
                                                pendingInput = 5;
                                                break;
                                            case 64:
                                                pendingInput = 6;
                                                break;
                                            case 128:
                                                pendingInput = 7;
                                                break;
                                            case 256:
                                                pendingInput = 8;
                                                break;
                                            case 512:
                                                pendingInput = 9;
                                                break;
                                            default:
                                                lastInput = -1;
                                                pendingInput = -1;
                                        }
                                    }
                                    // A press counts only if it differs from lastInput. hintShown
                                    // compares it with the expected note: sequence[index], or
                                    // sequence[index + 1] when an earlier press is still recorded
                                    // in lastInput.
                                    if (lastInput != pendingInput) {
                                        inputCount++;
                                        if (pendingInput != -1) {
                                            if (lastInput == -1) {
                                                hintShown = pendingInput != sequence[index];
                                            } else {
                                                hintShown = pendingInput != sequence[index + 1];
                                            }
                                            if (lastInput != pendingInput) {
                                                // An earlier press still recorded in lastInput is
                                                // judged right away: a match advances index and
                                                // scores, a mismatch switches to playback from the
                                                // first note and drops the mistake-free bonus.
                                                if (lastInput != -1) {
                                                    if (lastInput == sequence[index]) {
                                                        index++;
                                                        score += scoreStep;
                                                        GameScreen.formatScore(score);
                                                    } else {
                                                        mistakeFree = false;
                                                        lastInput = -1;
                                                        position = 0;
                                                        step = 1;
                                                        index = 0;
                                                        timer = 0;
                                                        state = 4;
                                                    }
                                                }
                                                // The new press becomes currentTile and starts its
                                                // animation from phase 0; update judges it when
                                                // phase returns to -1.
                                                lastInput = pendingInput;
                                                currentTile = pendingInput;
                                                phase = 0;
                                                step = 1;
                                                stopSounds();
                                                switch (currentTile - 1) {
                                                    case 0:
                                                        Device.playSound(32772, 1);
                                                        break;
                                                    case 1:
                                                        Device.playSound(32773, 1);
                                                        break;
                                                    case 2:
                                                        Device.playSound(32774, 1);
                                                        break;
                                                    case 3:
                                                        Device.playSound(32775, 1);
                                                        break;
                                                    case 4:
                                                        Device.playSound(32776, 1);
                                                        break;
                                                    case 5:
                                                        Device.playSound(32777, 1);
                                                        break;
                                                    case 6:
                                                        Device.playSound(32778, 1);
                                                        break;
                                                    case 7:
                                                        Device.playSound(32779, 1);
                                                        break;
                                                    case 8:
                                                        Device.playSound(32780, 1);
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                    }
                }
                break;
            case 7:
                // The value from handleResultKey picks the action: 0 nothing, 1 next level, 2
                // replay this level, 3 setScreen with gameStep + 1.
                switch (MindHabitsGame.handleResultKey(keys)) {
                    case 0:
                        break;
                    case 1:
                        // next level, or back to the first one after the last
                        if (level < 14) {
                            // Both branches go straight to playback (state 4) without the
                            // transition; startLevel rebuilds tiles and melody, and the score
                            // restarts at 0 against the new level's threshold.
                            level++;
                            GameScreen.formatNameNumber((byte) (level + 1));
                            state = 4;
                        } else {
                            level = 0;
                            GameScreen.formatNameNumber((byte) (level + 1));
                            state = 4;
                        }
                        startLevel(level);
                        pendingInput = -1;
                        score = 0;
                        GameScreen.scoreLimit = levelParams[0][level];
                        GameScreen.formatScore(score);
                        break;
                    case 2:
                        state = 4;
                        GameScreen.formatNameNumber((byte) (level + 1));
                        startLevel(level);
                        pendingInput = -1;
                        score = 0;
                        GameScreen.scoreLimit = levelParams[0][level];
                        GameScreen.formatScore(score);
                        break;
                    case 3:
                        MindHabitsGame.setScreen(MindHabitsGame.gameStep + 1);
                        break;
                    default:
                }
                break;
            case 11:
                // Key 8192 closes the overlay: images are refreshed and the game resumes in the
                // playback or input state it was opened from.
                MindHabitsGame.handleMessageKey(keys);
                if (keys == 8192) {
                    Resources.refresh(true, true);
                    state = savedState;
                }
                break;
        }
    }

    /**
     * Unloads each image loaded with loadImage in state 0 and the nine tile images chosen by the
     * last startLevel.
     */
    public final void releaseResources() {
        Resources.unloadImage(74);
        Resources.unloadImage(75);
        Resources.unloadImage(92);
        Resources.unloadImage(93);
        Resources.unloadImage(95);
        Resources.unloadImage(71);
        Resources.unloadImage(97);
        Resources.unloadImage(77);
        Resources.unloadImage(78);

        for (int i = 0; i < tileIds.length; i++) {
            Resources.unloadImage(tileIds[i]);
        }
    }

    /**
     * Resets a level: new tile images, a new melody, timing from the tables, and the round back to
     * one note at position 0; phase 0 and step 1 make the next playback start its first note at
     * once. The score is left to the caller.
     */
    private void startLevel(int levelID) {
        mistakeFree = true;
        level = levelID;
        soundPlayed = false;

        // pick nine distinct tile images
        for (int t = 0; t < 9; t++) {
            boolean ok = false;
            while (ok == false) {
                // & Integer.MAX_VALUE clears the sign bit so the remainder is 0..19 and ids fall
                // in 115..134; a pick equal to an earlier one is redrawn, and with 20 candidates
                // for 9 slots an unused id always remains.
                tileIds[t] = 115 + 0 + (Device.random.nextInt() & Integer.MAX_VALUE) % 20;
                ok = true;
                for (int prev = 0; prev < t; prev++) {
                    if (tileIds[t] == tileIds[prev]) {
                        ok = false;
                    }
                }
            }
            Resources.getImage(tileIds[t]);
        }
        // random melody without two equal notes in a row; the first levels use tiles 4..9 only
        sequence = null;
        sequence = new byte[50];
        for (int i = 0; i < sequence.length;) {
            if (level == 0 || level == 1 || level == 2) {
                sequence[i] = (byte) (4 + (Device.random.nextInt() & Integer.MAX_VALUE) % 6);
            } else {
                sequence[i] = (byte) (1 + (Device.random.nextInt() & Integer.MAX_VALUE) % 9);
            }
            // A note equal to the one before it is overwritten on the next pass because i does not
            // advance, so two equal notes never stand side by side.
            if (!(i > 0 && (sequence[i] == sequence[i - 1]))) {
                i++;
            }
        }
        // The level's table entries replace the default timeLimit and totalTime.
        timeLimit = (int) (levelParams[1][level]);
        totalTime = (int) (levelTimes[level]);
        phase = 0;
        step = 1;
        position = 0;
        length = 1;
        index = 0;
        elapsed = 0;
        timer = 0;
        hintShown = false;
    }

    /**
     * Stops each tile note 32772..32780, so a new note starts with the earlier one cut off; the
     * result sounds 32781..32783 are not touched.
     */
    private static void stopSounds() {
        Device.stopSound(32772);
        Device.stopSound(32773);
        Device.stopSound(32774);
        Device.stopSound(32775);
        Device.stopSound(32776);
        Device.stopSound(32777);
        Device.stopSound(32778);
        Device.stopSound(32779);
        Device.stopSound(32780);
    }
}
