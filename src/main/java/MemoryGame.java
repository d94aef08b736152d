/*
 * Runs a timed two-choice memory test. A setup step loads images, then a cue image and a pair of
 * avatars each show for 500 ms, and the player has up to 5000 ms to press one of two keys matching
 * the region of image 30 that is drawn. update drives the state machine and its timers, render
 * draws what the current state shows, and keyPressed grades answers and changes state; all three
 * share the state, round and layoutIndex fields. An optional tutorial of graded attempts comes
 * before ten scored rounds, whose correct-answer reaction times are sorted into four buckets and
 * combined into the static bonusScore. finish releases what setup loaded.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryGame {
    /**
     * State codes as used below: -1 dialog, 0 setup, 1 cue image, 2 avatar pair, 3 waiting for an
     * answer, 4 result slide, 5 leaving to screen 8, 6 pause message.
     */
    private int state;
    /**
     * Each row is one trial. Columns 0 and 1 go to the two drawAvatar calls and hold 0, 1 or 2,
     * with exactly one 0 per row. Column 2 (3 or 4) picks where the answer region is drawn
     * horizontally. Column 3 (5 or 6) picks which region is drawn and which keys count as correct.
     */
    private final byte[][] layoutTable;
    private int layoutIndex;
    private int round;
    /**
     * Rounds left, starting at 10; it goes to GameScreen.formatNameNumber after each scored round.
     */
    private byte remaining;
    /**
     * One image id per round, indexed by round (0..9); setup fills it and unloadSequence releases
     * it.
     */
    private int[] cardSize;
    /**
     * Countdown in milliseconds managed by updateTimer; 0 means it is not yet armed for the
     * current state.
     */
    private long timer;
    public static boolean showTutorial = true;
    /**
     * Tutorial answers given since the last dialog; the answer that arrives when the count is
     * already 2 ends the tutorial pass.
     */
    private int attemptCount;
    /**
     * Cleared by a wrong key and set back to true whenever the tutorial reports a result.
     */
    private boolean correct;
    private int blinkCounter;
    private byte layoutA;
    private byte layoutB;
    private byte layoutC;
    private byte layoutD;
    /**
     * Holds 5 or 6 when the key matched column 3, -1 for a wrong key and 0 for a timeout;
     * recordCell only counts 5 and 6.
     */
    private byte userResponse;
    /**
     * Final result, readable outside this class and set by computeBonus.
     */
    public static long bonusScore = 0L;
    private long timeScore;
    /**
     * The four sum/count pairs collect reaction times of correct answers in the four layout
     * buckets built by recordCell.
     */
    private long timeSumA;
    private int sampleCountA;
    private long timeSumB;
    private int sampleCountB;
    private long timeSumC;
    private int sampleCountC;
    private long timeSumD;
    private int sampleCountD;
    /**
     * Two 33x36 source regions side by side in image 30; column 3 value 5 selects the left one and
     * value 6 the right one.
     */
    private final int[][] slotRects;
    /**
     * State to return to when the pause message (state 6) is closed.
     */
    private int previousState;

	public MemoryGame() {
        this.state = 0;
        this.layoutTable = new byte[][] { { 1, 0, 4, 5 }, { 0, 2, 3, 5 }, { 1, 0, 3, 5 }, { 2, 0, 4, 5 }, { 0, 1, 4, 6 }, { 0, 2, 4, 6 }, { 0, 1, 3, 6 }, { 2, 0, 3, 6 }, { 1, 0, 4, 6 }, { 0, 2, 3, 6 }, { 1, 0, 3, 6 }, { 2, 0, 4, 6 }, { 0, 1, 4, 5 }, { 0, 2, 4, 5 }, { 0, 1, 3, 5 }, { 2, 0, 3, 5 } };
        this.layoutIndex = 0;
        this.round = 0;
        this.blinkCounter = 0;
        this.remaining = 10;
        this.cardSize = new int[10];
        this.timer = 0L;
        this.slotRects = new int[][] { { 0, 0, 33, 36 }, { 33, 0, 33, 36 } };
        this.previousState = 0;
        this.attemptCount = 0;
        this.correct = true;
        this.layoutA = 0;
        this.layoutB = 0;
        this.layoutC = 0;
        this.layoutD = 0;
        this.userResponse = 0;
        this.timeScore = 0L;
        this.timeSumA = 0L;
        this.sampleCountA = 0;
        this.timeSumB = 0L;
        this.sampleCountB = 0;
        this.timeSumC = 0L;
        this.sampleCountC = 0;
        this.timeSumD = 0L;
        this.sampleCountD = 0;
        this.state = 0;
    }
    
	public final void update(final long delta) {
        switch (this.state) {
        case -1:
            if (MindHabitsGame.updateDialog(delta)) {
                this.state = 1;
                return;
            }
            break;
        case 0: {
            // Bit 0x4 of the engine flags stays cleared while setup loads and is set again at the
            // end of this step.
            GameEngine.flags &= 0xFFFFFFFB;
            MindHabitsGame.startSpinner(1);
            // Masking with Integer.MAX_VALUE keeps nextInt non-negative, so the modulo yields a
            // row from 0 to 15 of the 16 rows.
            this.layoutIndex = (GameEngine.random.nextInt() & Integer.MAX_VALUE) % (this.layoutTable.length - 1 + 1) + 0;
            this.attemptCount = 0;
            this.remaining = 10;
            GameScreen.formatNameNumber(this.remaining);
            this.round = 0;
            this.layoutA = 0;
            this.layoutB = 0;
            this.layoutC = 0;
            this.layoutD = 0;
            this.userResponse = 0;
            MemoryGame.bonusScore = 0L;
            this.timeScore = 0L;
            this.timeSumA = 0L;
            this.sampleCountA = 0;
            this.timeSumB = 0L;
            this.sampleCountB = 0;
            this.timeSumC = 0L;
            this.sampleCountC = 0;
            this.timeSumD = 0L;
            this.sampleCountD = 0;
            this.timer = 0L;
            int cardCounter = 0;
            // alternate between the two image groups (73.. and 76..), picking one of three at random
            for (int i = 0; i < this.cardSize.length; ++i) {
                // The masked random value modulo 3 adds 0..2, so even slots get 73..75 and odd
                // slots 76..78; for example, slot 3 with a random remainder of 2 gets 78.
                this.cardSize[i] = (((cardCounter % 2 == 0) ? 73 : 76) + (0 + (GameEngine.random.nextInt() & Integer.MAX_VALUE) % (2 - 0 + 1)));
                Resources.loadImage(this.cardSize[i]);
                ++cardCounter;
            }
            Resources.loadImage(30);
            Resources.loadImage(31);
            GameEngine.loadTexts(5);
            GameScreen.resetSlots();
            // With the tutorial on, its dialog comes first; otherwise play goes straight to the
            // first cue.
            if (MemoryGame.showTutorial) {
                MindHabitsGame.showDialog(116, 116);
                this.state = -1;
            }
            else {
                this.state = 1;
            }
            MindHabitsGame.stopLoading();
            GameEngine.flags |= 0x4;
            return;
        }
        case 1:
            // The first call arms a 500 ms timer and later calls count it down; at 0 or below the
            // timer is cleared so the next state arms its own duration.
            this.updateTimer(delta);
            if (this.timer <= 0L) {
                this.timer = 0L;
                this.state = 2;
                return;
            }
            break;
        case 2:
            this.updateTimer(delta);
            if (this.timer <= 0L) {
                this.timer = 0L;
                this.state = 3;
                return;
            }
            break;
        case 3:
            this.updateTimer(delta);
            // During the tutorial the answer window never times out, so the timer keeps running
            // below zero until a key is pressed.
            if (!MemoryGame.showTutorial && this.timer <= 0L) {
                // A timeout records response 0, which matches no bucket in recordCell, so the
                // round counts as played but adds no time.
                this.userResponse = 0;
                // Round 9 is the tenth; after it, computeScore records that round and the result
                // slide starts.
                if (this.round < 9) {
                    this.recordCell();
                    ++this.round;
                    --this.remaining;
                    GameScreen.formatNameNumber(this.remaining);
                    this.timer = 0L;
                    this.state = 1;
                    return;
                }
                this.computeScore();
                MindHabitsGame.resetState();
                this.state = 4;
                return;
            }
            break;
        case 4:
            MindHabitsGame.updateSlide(delta);
            break;
        case 5:
            MindHabitsGame.setScreen(8);
            break;
        case 6:
            MindHabitsGame.updateMessage(delta);
            break;
        default:
            break;
        }
    }
    
	public final void render(final Graphics graphics) {
        // Soft-key icons appear only in states 1 to 3, with one arrangement, and on the result
        // slide, with another.
        if (this.state != 0 && this.state != -1 && this.state != 5 && this.state != 6) {
            if (this.state != 4) {
                GameScreen.drawSoftKeyIcons(graphics, (byte)(-1), (byte)2);
            }
            else {
                GameScreen.drawSoftKeyIcons(graphics, (byte)0, (byte)(-1));
            }
        }
        switch (this.state) {
        case -1:
            MindHabitsGame.renderDialog(graphics);
            break;
        case 4:
            MindHabitsGame.renderSlide(graphics, 117, (byte)0);
            break;
        case 1:
            if (!MemoryGame.showTutorial) {
                GameScreen.drawNameLabel(graphics);
            }
            GameScreen.drawOffsetImage(Resources.getImage(31), (128 - Resources.getImageWidth(31)) / 2, (128 - Resources.getImageHeight(31)) / 2, 20, graphics);
            break;
        case 2:
            if (!MemoryGame.showTutorial) {
                GameScreen.drawNameLabel(graphics);
            }
            final int round = this.round;
            // Both avatars use this round's image; columns 0 and 1 of the trial row are passed as
            // the third argument, at x 50 and x 78.
            GameScreen.drawAvatar(graphics, this.cardSize[round], this.layoutTable[this.layoutIndex][0], (byte)44, 50, 64, 10);
            GameScreen.drawAvatar(graphics, this.cardSize[round], this.layoutTable[this.layoutIndex][1], (byte)44, 78, 64, 6);
            break;
        case 3:
            if (!MemoryGame.showTutorial) {
                GameScreen.drawNameLabel(graphics);
            }
            final int layoutIndex = this.layoutIndex;
            int baseIndex = 0;
            int upperSlot = 0;
            final int slotX;
            int slot;
            // Column 2 value 4 places the region at x = 64 - (33 + 13) = 18, left of centre; value
            // 3 places it at x 77.
            if (this.layoutTable[layoutIndex][2] == 4) {
                slotX = 64 - (this.slotRects[baseIndex][2] + 13);
            }
            else {
                slotX = 77;
            }
            if (this.layoutTable[layoutIndex][3] == 5) {
                slot = upperSlot;
            }
            else {
                slot = 1;
            }
            // Copies the chosen 33x36 region of image 30 to (slotX, 64).
            GameScreen.drawOffsetRegion(graphics, Resources.getImage(30), this.slotRects[slot][baseIndex], this.slotRects[slot][1], this.slotRects[slot][2], this.slotRects[slot][3], 0, slotX, 64, 6);
            if (!MemoryGame.showTutorial) {
                break;
            }
            final int hintIndex = this.layoutIndex;
            // blinking hint during the tutorial
            if (++this.blinkCounter % 10 > 5) {
                int hintX;
                if (this.layoutTable[hintIndex][2] == 4) {
                    hintX = 64 - (this.slotRects[baseIndex][2] + 13);
                }
                else {
                    hintX = 77;
                }
                int hintFrame;
                if (this.layoutTable[hintIndex][3] == 5) {
                    hintFrame = 2;
                }
                else {
                    hintFrame = 8;
                }
                // Frame 2 (column 3 = 5) sits above the region at y = ((128 - 36) >> 1) - 18 = 28,
                // and frame 8 sits below it at y = (128 + 36) >> 1 = 82; subtraction and addition
                // bind before the shift.
                GameScreen.drawHint(graphics, hintFrame, hintX, (hintFrame == 2) ? ((128 - this.slotRects[baseIndex][3] >> 1) - 18) : (128 + this.slotRects[1][3] >> 1), 20, true);
                break;
            }
            break;
        case 6:
            MindHabitsGame.renderMessage(graphics);
            break;
        default:
            break;
        }
    }
    
    public final void keyPressed(final int keyCode) {
        // Key 8192 opens the pause menu in every state except dialog, result slide and pause
        // message, and the key is still handled by the switches below.
        if (keyCode == 8192 && this.state != -1 && this.state != 4 && this.state != 6) {
            MindHabitsGame.openPauseMenu(116, 116, MindHabitsGame.gameStep);
        }
        switch (this.state) {
            case 3: {
                boolean handled = false;
                readKey: {
                    switch (keyCode) {
                        // Keys 256 and 262144 answer 6, and keys 4 and 131072 answer 5; an answer
                        // that differs from column 3 stores -1 and clears correct. Other keys
                        // leave handled false, so nothing changes.
                        case 256:
                        case 262144: {
                            if (this.layoutTable[this.layoutIndex][3] == 6) {
                                handled = true;
                                this.userResponse = 6;
                                break readKey;
                            }
                            this.userResponse = (byte)(-1);
                            this.correct = false;
                            handled = true;
                            break readKey;
                        }
                        case 4:
                        case 131072: {
                            if (this.layoutTable[this.layoutIndex][3] == 5) {
                                handled = true;
                                this.userResponse = 5;
                                break readKey;
                            }
                            this.userResponse = (byte)(-1);
                            this.correct = false;
                            handled = true;
                            break readKey;
                        }
                    }
                }
                if (handled) {
                    if (MemoryGame.showTutorial) {
                        this.timer = 0L;
                        // The answer that arrives with attemptCount at 2 resets the counters and
                        // reports, through showConfirm, whether this latest answer was right, then
                        // returns to the dialog.
                        if (this.attemptCount >= 2) {
                            this.attemptCount = 0;
                            this.round = 0;
                            if (!this.correct) {
                                this.correct = true;
                                MindHabitsGame.showConfirm(false);
                            }
                            else {
                                this.correct = true;
                                MindHabitsGame.showConfirm(true);
                            }
                            this.state = -1;
                        }
                        else {
                            // Before that, each answer picks a new trial; a wrong one is reported
                            // at once through the dialog, and a right one moves on to the next
                            // cue.
                            ++this.attemptCount;
                            ++this.round;
                            this.layoutIndex = (GameEngine.random.nextInt() & Integer.MAX_VALUE) % (this.layoutTable.length - 1 + 1) + 0;
                            if (!this.correct) {
                                this.correct = true;
                                MindHabitsGame.showConfirm(false);
                                this.state = -1;
                            }
                            else {
                                this.state = 1;
                            }
                        }
                    }
                    else if (this.round < 9) {
                        // recordCell must run before the timer is cleared, because elapsedTime
                        // reads 5000 minus the time left; for example, a key pressed with 3800 ms
                        // left stores 1200 ms.
                        this.recordCell();
                        ++this.round;
                        this.layoutIndex = (GameEngine.random.nextInt() & Integer.MAX_VALUE) % (this.layoutTable.length - 1 + 1) + 0;
                        this.timer = 0L;
                        --this.remaining;
                        GameScreen.formatNameNumber(this.remaining);
                        this.state = 1;
                    }
                    else {
                        // The tenth answer (round 9) is recorded inside computeScore, and the
                        // result slide follows.
                        this.computeScore();
                        this.computeBonus();
                        MindHabitsGame.resetState();
                        this.state = 4;
                    }
                }
                break;
            }
            case -1: {
                // Dialog results: 1 or 3 end the tutorial and start the scored run at round 0, 2
                // restarts the tutorial with a fresh attempt count, and 4 switches to screen 4.
                switch (MindHabitsGame.handleDialogKey(keyCode)) {
                    case 1:
                    case 3:
                        MemoryGame.showTutorial = false;
                        this.state = 1;
                        this.round = 0;
                        break;

                    case 2:
                        this.attemptCount = 0;
                        this.round = 0;
                        this.state = 1;
                        break;

                    case 4:
                        MindHabitsGame.setScreen(4);
                        break;

                }
                break;
            }
            case 4: {
                if (keyCode == 4096) {
                    this.state = 5;
                    break;
                }
                break;
            }

        }
        // This switch sees the state as the first switch may have changed it, for example a dialog
        // result that has just set state 1.
        switch (this.state) {
            case 1:
            case 2:
            case 3: {
                switch (keyCode) {
                    case 1024: {
                        // pause: remember where to resume
                        this.previousState = this.state;
                        MindHabitsGame.showMessage(116, false);
                        this.state = 6;
                        break;
                    }
                }
                break;
            }
            case 6: {
                MindHabitsGame.handleMessageKey(keyCode);
                // Key 8192 closes the pause message and resumes the state saved when key 1024
                // opened it.
                if (keyCode == 8192) {
                    this.state = this.previousState;
                    break;
                }
                break;
            }
        }
    }
    
	       /**
	        * Releases every image id stored in cardSize.
	        */
	       private void unloadSequence() {
	        for (int i = 0; i < this.cardSize.length; ++i) {
				Resources.unloadImage(this.cardSize[i]);
			}
	    }
    
	       /**
	        * Releases the texts and images that the setup state loaded.
	        */
	       public final void finish() {
	        GameEngine.unloadTexts(5);
	        Resources.unloadImage(30);
	        Resources.unloadImage(31);
	        this.unloadSequence();
	        this.unloadSequence();
	        GameScreen.clearSlots();
	    }
	       
	   	/**
	   	 * Arms 500 ms for states 1 and 2 and 5000 ms for state 3; other states leave the timer at
	   	 * 0.
	   	 */
	   	private void updateTimer(final long delta) {
			// a zero timer is (re)armed with the duration of the current state
			if (this.timer == 0L) {
				switch (this.state) {
				case 1:
				case 2:
					this.timer = 500L;
					break;
	
				case 3:
					this.timer = 5000L;
					break;
	
				}
			}
			else {
				this.timer -= delta;
			}
		}
	       
	/**
	 * Records the final round, then replaces zero counts with 1 so that an empty bucket averages 0
	 * instead of dividing by zero. The score is avgA - avgB + avgC - avgD, with integer division
	 * in each bucket; for example, averages of 600, 700, 650 and 500 give 600 - 700 + 650 - 500 =
	 * 50.
	 */
	private void computeScore() {
        this.recordCell();
        if (this.sampleCountA == 0) {
            this.sampleCountA = 1;
        }
        if (this.sampleCountB == 0) {
            this.sampleCountB = 1;
        }
        if (this.sampleCountC == 0) {
            this.sampleCountC = 1;
        }
        if (this.sampleCountD == 0) {
            this.sampleCountD = 1;
        }
        this.timeScore = this.timeSumA / this.sampleCountA - this.timeSumB / this.sampleCountB + this.timeSumC / this.sampleCountC - this.timeSumD / this.sampleCountD;
        this.computeBonus();
    }
    
    /**
     * Adds 40 to timeScore, so 50 becomes 90, but yields 0 when any bucket count is 0 or any
     * bucket average exceeds 1000 ms; each later check can only lower the result to 0.
     */
    private void computeBonus() {
        MemoryGame.bonusScore = this.timeScore + 40L;
        if (this.sampleCountA == 0) {
            MemoryGame.bonusScore = 0L;
            return;
        }
        if (this.sampleCountB == 0) {
            MemoryGame.bonusScore = 0L;
            return;
        }
        if (this.sampleCountC == 0) {
            MemoryGame.bonusScore = 0L;
            return;
        }
        if (this.sampleCountD == 0) {
            MemoryGame.bonusScore = 0L;
            return;
        }
        if (this.timeSumA / this.sampleCountA > 1000L) {
            MemoryGame.bonusScore = 0L;
        }
        if (this.timeSumB / this.sampleCountB > 1000L) {
            MemoryGame.bonusScore = 0L;
        }
        if (this.timeSumC / this.sampleCountC > 1000L) {
            MemoryGame.bonusScore = 0L;
        }
        if (this.timeSumD / this.sampleCountD > 1000L) {
            MemoryGame.bonusScore = 0L;
        }
    }
    
    /**
     * Milliseconds since the 5000 ms answer window was armed; for example, a timer of 3800 gives
     * 1200.
     */
    private long elapsedTime() {
        return 5000L - this.timer;
    }
    
	/**
	 * Copies the trial row, then adds elapsedTime to a bucket only when the response equals column
	 * 3: A for column 2 = 4 with column 0 = 1, B for 3 with column 0 = 1, C for 3 with column 1 =
	 * 1, and D for 4 with column 1 = 1. Each row has one 0 in columns 0 and 1, so at most one
	 * bucket matches, and rows pairing 2 with 0 never count.
	 */
	private void recordCell() {
        this.layoutA = this.layoutTable[this.layoutIndex][0];
        this.layoutB = this.layoutTable[this.layoutIndex][1];
        this.layoutC = this.layoutTable[this.layoutIndex][2];
        this.layoutD = this.layoutTable[this.layoutIndex][3];
        if (this.layoutC == 4 && this.layoutD == 5 && this.layoutA == 1 && this.userResponse == 5) {
            this.timeSumA += this.elapsedTime();
            ++this.sampleCountA;
        }
        if (this.layoutC == 4 && this.layoutD == 6 && this.layoutA == 1 && this.userResponse == 6) {
            this.timeSumA += this.elapsedTime();
            ++this.sampleCountA;
        }
        if (this.layoutC == 3 && this.layoutD == 5 && this.layoutA == 1 && this.userResponse == 5) {
            this.timeSumB += this.elapsedTime();
            ++this.sampleCountB;
        }
        if (this.layoutC == 3 && this.layoutD == 6 && this.layoutA == 1 && this.userResponse == 6) {
            this.timeSumB += this.elapsedTime();
            ++this.sampleCountB;
        }
        if (this.layoutC == 3 && this.layoutD == 5 && this.layoutB == 1 && this.userResponse == 5) {
            this.timeSumC += this.elapsedTime();
            ++this.sampleCountC;
        }
        if (this.layoutC == 3 && this.layoutD == 6 && this.layoutB == 1 && this.userResponse == 6) {
            this.timeSumC += this.elapsedTime();
            ++this.sampleCountC;
        }
        if (this.layoutC == 4 && this.layoutD == 5 && this.layoutB == 1 && this.userResponse == 5) {
            this.timeSumD += this.elapsedTime();
            ++this.sampleCountD;
        }
        if (this.layoutC == 4 && this.layoutD == 6 && this.layoutB == 1 && this.userResponse == 6) {
            this.timeSumD += this.elapsedTime();
            ++this.sampleCountD;
        }
    }
    
	static {
        int[][] glyphRects = new int[][] { { 0, 0, 6, 9 }, { 6, 0, 8, 9 }, { 14, 0, 8, 9 }, { 22, 0, 8, 9 }, { 30, 0, 8, 9 }, { 38, 0, 8, 9 }, { 46, 0, 8, 9 }, { 54, 0, 8, 9 }, { 62, 0, 8, 9 } };
    }
}
