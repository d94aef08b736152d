/*
 * Draws the game's screens on a MIDP canvas, keeping a fixed 240x320 layout centred on larger
 * screens: updateOffsets stores the margins in offsetX and offsetY, and most helpers add them to
 * layout coordinates before drawing. The scene, menu and background animate through static
 * counters and random timers that each draw call advances, so calling a draw method also steps its
 * animation. Particles, bubbles, the star and the burst effect live in fixed slot arrays;
 * initParticles or initBubbles must run before their spawn, update or draw methods. Score, timer
 * and name text share one StringBuffer, and fonts are chosen through the applySlot helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	/** Offset of the 240x320 layout inside the screen */
	public static int offsetX = 0, offsetY = 0;
	/**
	 * Screen-wide stripe overlay built once by drawScanlineCache; clearImage drops it so the next
	 * call rebuilds it at the current screen size.
	 */
	private static Image cachedImage;

    /**
     * Two 16x11 source rectangles stacked in image 7: row 0 is drawn above the menu text when
     * pendingCount is positive, and row 1 below it when showHint is set.
     */
    private static int[][] boxRects = {{0,0,16,11},{0,11,16,11}};

	/**
	 * Size of the expanding menu circle. drawMenu grows it by 50 per call up to 200, and
	 * resetCounters sets it back to 0.
	 */
	private static int arcSize  =0 ;
	/**
	 * Set by drawMenu to the negation of the text box result; when true, the lower marker from
	 * boxRects row 1 is drawn.
	 */
	public static boolean showHint;
	/**
	 * Passed to the menu text box as its scroll line; any value above 0 also draws the upper
	 * marker.
	 */
	public static int pendingCount;

	public static void drawScene(Graphics g, int scene, int index, int level, boolean enable,
		boolean isTwo, boolean isThree)
	{
		// The level argument becomes the horizontal shift added to every element's x. The static
		// levelIndex goes in as levelName, which chooses the frame tables in drawElement.
		drawSceneLayers(g, scene, index, level, enable, true, isTwo, isThree, offsetX, offsetY, levelIndex);
	}

	/**
	 * Advanced once per drawSceneLayers call; every random scene timer is measured against it.
	 */
	private static int timeCounter;
	private static int timerValue;
	/**
	 * formatScore starts the score animation once the score reaches this value.
	 */
	public static int scoreLimit = 0;
	/**
	 * -1 means no score animation; otherwise it counts half-frames, and drawScoreDisplay uses
	 * state>>1 as the animation frame.
	 */
	private static int scoreAnimState= -1;
	/**
	 * One row per score animation frame, each listing bubbles as {dx, dy, first sprite index}. A
	 * bubble's sprite index grows by one each frame after its row appears, and it is drawn while
	 * the index is below bubbleFrames.length. Empty rows add no bubbles.
	 */
	private static final byte[][][] digitOffsets = {
		{{0,0,1}}, {},
		{{-17,-11,1},{-22,13,1},{23,-8,1},{26,8,1}},
		{{1,-1,2}}, {},
		{{-29,-9,0},{-20,7,2},{1,9,1}},
		{{-14,-4,0},{26,-10,0}}, 
		{{9,-7,0},{-20,7,0}}, {{30,7,0}}
	};
	/**
	 * Countdown that drawTimer decrements each call to blink the time text.
	 */
	private static int blinkTimer;

	/**
	 * Holds the two-digit text built by formatNameNumber.
	 */
	public static String nameText = new String();

	public static int mode;
	public static String statusText = "";
	public static int menuState = 0;
	/**
	 * Cache filled by loadTitle for the text id in currentTitle; the starting value -1 forces a
	 * load on the first draw.
	 */
	private static int titleWidth, titleTotalWidth, currentTitle = -1;

	/**
	 * Draws the animated scene layer by layer: elements 0 and 6 always, then the optional
	 * flashing, cycling and randomly chosen layers. Each timer field holds -1 to mean "roll a new
	 * random value on this frame". The random values are masked non-negative before the modulo, so
	 * every range below is inclusive of both ends.
	 */
	public static void drawSceneLayers(Graphics g, int scene, int index, int levelIndex,
		boolean enableLeft, boolean enableRight, boolean isTwo, boolean isThree,
		int offsetX, int offsetY, int levelName)
	{
		// Only index 0 sets the scene clip, 291 pixels plus twice offsetY tall. Other callers,
		// such as drawMenu with index 1, keep the clip they set themselves.
		if(index == 0)
			g.setClip(0, 0, MainCanvas.screenWidth, 291 + (GameScreen.offsetY << 1)); //Clip the scene frame
		// Each call advances the shared counter, so every caller that draws the scene moves all of
		// these timers forward.
		timeCounter++;
		drawElement(g, 0, levelIndex, scene, offsetX, offsetY, levelName);
		drawElement(g, 6, levelIndex, scene, offsetX, offsetY, levelName);
		if(enableLeft)
		{
			if(flashPeriod == -1)
			{
				// Masking the sign bit keeps the remainder non-negative, so flashPeriod is 8..12 and
				// element 7 flashes for a single frame every flashPeriod frames.
				flashPeriod = 8+(MainCanvas.random.nextInt()&0x7fffffff)%5;
			}
			if(timeCounter % flashPeriod == 0)
			{
				drawElement(g, 7, levelIndex, scene, offsetX, offsetY, levelName);
				flashPeriod =-1;
			}
		}
		if(enableRight)
		{
			if(cycleLength == -1)
			{
				// cycleLength is 50..90. Starting one frame back puts the first frame at cycle
				// position 1 rather than 0, so the new cycle is not reset at once.
				cycleLength = 50+(MainCanvas.random.nextInt()&0x7fffffff)%41;
				cycleStart = timeCounter-1;
			}
			if(blinkPeriod == -1)
			{
				// blinkPeriod is 20..30. Element 9 is drawn on a single frame when the period
				// elapses, then re-rolled. With blinkPeriod = 25 it appears on the 25th frame
				// after the roll.
				blinkPeriod = 20+(MainCanvas.random.nextInt()&0x7fffffff)%11;
				blinkStart = timeCounter-1;
			}
			// Element 8 shows in the later part of each cycle. With cycleLength = 60 it is drawn on
			// cycle positions 21 to 59, then hidden on the frame the cycle wraps to 0 and is
			// re-rolled.
			if((timeCounter-cycleStart)%cycleLength > 20)
				drawElement(g, 8, levelIndex, scene, offsetX, offsetY, levelName);
			if((timeCounter-cycleStart)%cycleLength == 0)
				cycleLength = -1;
			if((timeCounter-blinkStart)%blinkPeriod == 0)
			{
				drawElement(g, 9, levelIndex, scene, offsetX, offsetY, levelName);
				blinkPeriod = -1;
			}
		}
		if(isTwo)
		{
			if(variantRoll == -1)
			{
				variantRoll = 1+(MainCanvas.random.nextInt()&0x7fffffff)%300;
			}
			// The rolled value's remainder mod 3 picks element 1, 2 or 3 and holds it until
			// timeCounter is a multiple of variantRoll. A roll of 1 re-rolls on the very next frame.
			if(variantRoll % 3 == 0)
				drawElement(g, 1, levelIndex, scene, offsetX, offsetY, levelName);
			if(variantRoll % 3 == 1)
				drawElement(g, 2, levelIndex, scene, offsetX, offsetY, levelName);
			if(variantRoll % 3 == 2)
				drawElement(g, 3, levelIndex, scene, offsetX, offsetY, levelName);
			if(timeCounter % variantRoll == 0)
			{
				variantRoll = -1;
			}
		}
		else
		{
			// When isTwo is off, element 1 is always drawn. Pinning the roll to 90, which is 0 mod
			// 3, means that turning isTwo on keeps element 1 until the counter reaches a multiple
			// of 90.
			if(!MindHabitsGame.subMenuOpen)
				variantRoll = 90;
			drawElement(g, 1, levelIndex, scene, offsetX,offsetY, levelName);
		}
		if(isThree)
		{
			if(extraRoll == -1)
			{
				// extraRoll is 400..600. A remainder of 2 mod 3 draws neither element 4 nor 5; for
				// example, 401 shows no extra layer for its whole span.
				extraRoll = 400+(MainCanvas.random.nextInt()&0x7fffffff)%201;
			}
			if(extraRoll % 3 == 0)
				drawElement(g, 4, levelIndex, scene, offsetX,offsetY, levelName);
			if(extraRoll % 3 == 1)
				drawElement(g, 5, levelIndex, scene, offsetX,offsetY, levelName);
			if(timeCounter % extraRoll == 0)
			{
				extraRoll = -1;
			}
		}
		// The clip is always returned to the full screen, including when index 0 narrowed it.
		resetClip(g);
	}

	/**
	 * Rows of every frame table are {source x, source y, width, height, dest dx, dest dy, image
	 * id, anchor}. They are drawn at x = dx+185+levelIndex+offsetX and y = dy+297+offsetY. Anchor
	 * 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. Elements 6..9 use row element-6 of the left table
	 * when levelName is 0 or the right table when it is 12; any other levelName draws nothing for
	 * them.
	 */
	private static void drawElement(Graphics g, int element, int levelIndex,
		int scene, int offsetX, int offsetY, int levelName)
	{
		if (element >= 6)
		switch (levelName)
		{
			case 0:
				{
                    drawOffsetRegion( g, Resources.getImage(leftButtonFrames[element-6][6]), leftButtonFrames[element-6][0], leftButtonFrames[element-6][1], leftButtonFrames[element-6][2], leftButtonFrames[element-6][3], 
                        0, leftButtonFrames[element-6][4]+185+levelIndex+offsetX, leftButtonFrames[element-6][5]+320-23+offsetY, leftButtonFrames[element-6][7]);
				}
				break;
			case 12:
				{
                    drawOffsetRegion( g, Resources.getImage(rightButtonFrames[element-6][6]), rightButtonFrames[element-6][0], rightButtonFrames[element-6][1], rightButtonFrames[element-6][2], rightButtonFrames[element-6][3], 
                        0, rightButtonFrames[element-6][4]+185+levelIndex+offsetX, rightButtonFrames[element-6][5]+320-23+offsetY, rightButtonFrames[element-6][7]);
				}
				break;
		}
		else
		{
            // Elements 0..5 index buttonFrames by element+levelName+scene. Rows whose image id is
            // -1 are placeholders and are skipped.
            if (buttonFrames[element+levelName+scene][6] != -1)
            {
                drawOffsetRegion(g, Resources.getImage(buttonFrames[element + levelName + scene][6]), buttonFrames[element + levelName + scene][0], buttonFrames[element + levelName + scene][1], buttonFrames[element + levelName + scene][2], buttonFrames[element + levelName + scene][3],
                    0, buttonFrames[element + levelName + scene][4] + 185 + levelIndex + offsetX, buttonFrames[element + levelName + scene][5] + 320 - 23 + offsetY, buttonFrames[element + levelName + scene][7]);
            }
		}
	}

    public static void setLevel( int lvl )
    {
        levelIndex = lvl;
        // The new level is stored before the refresh.
        Resources.refresh( false, false );
    }

	public static void updateOffsets()
	{
		// Centres the 240x320 layout. A 320x480 screen gives offsetX 40 and offsetY 80; screens
		// smaller than the layout give negative offsets.
		offsetX = (MainCanvas.screenWidth-240)>>1;
		offsetY = (MainCanvas.screenHeight-320)>>1;
	}
	public static void clearImage()
	{
		cachedImage = null;
	}

	/**
	 * Only on screens larger than the layout, it builds once an overlay the width of the screen
	 * and 74 pixels shorter. The overlay covers the area between the 50-pixel top bar and the
	 * 24-pixel bottom bar. It is striped in lineColor outside the layout band, whose top is y and
	 * height is h in layout coordinates. Once the cache exists, the arguments are ignored until
	 * clearImage is called.
	 */
	public static void drawScanlineCache( Graphics g, int x, int y, int w, int h, int lineColor )
	{
		if ( GameScreen.offsetX > 0
			|| GameScreen.offsetY > 0 )
		{
			resetClip( g );
			if ( cachedImage == null )
			{
				cachedImage = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight-50-24);
				Graphics g2 = cachedImage.getGraphics();
				x = offsetX;
				// Converts the layout y into overlay rows: the screen shift is added and the
				// 50-pixel top bar removed.
				y += offsetY-50;
				g2.setColor(lineColor);
				int xx=0;
				if ( offsetY > 0 )
				{
					// Each drawRect paints rows xx and xx+2, with its side edges just outside the
					// image. Stepping by 4 therefore lines every even row, two per call, and the
					// drawLine loop finishes the last few rows one at a time.
					for ( xx = 0; xx < y-4; xx+=4 )
					{
						g2.drawRect( -1, xx, MainCanvas.screenWidth+1, 2 );
					}
					for ( ; xx < y; xx+=2 )
					{
						g2.drawLine( 0, xx, MainCanvas.screenWidth, xx );
					}
					// Rounds the band's bottom down to an even row so the lower stripes stay on
					// the same even-row grid; 251 becomes 250.
					xx = (y+h)/2*2;
					for ( ; xx < cachedImage.getHeight()-4;xx+=4 )
					{
						g2.drawRect( -1, xx, MainCanvas.screenWidth+1, 2 );
					}
					for ( ; xx < cachedImage.getHeight(); xx+=2 )
					{
						g2.drawLine( 0, xx, MainCanvas.screenWidth, xx );
					}
				}
				// 240 viewport
				if ( offsetX > 0 )
				{
					xx = y/2*2;
					g2.setClip( 0, 0, x, cachedImage.getHeight() );
					for ( ; xx < y+h-4;xx+=4 )
					{
						g2.drawRect( -1, xx, x+1, 2 );
					}
					for ( ; xx < y+h; xx+=2 )
					{
						g2.drawLine( 0, xx, x, xx );
					}
					xx = y/2*2;
					g2.setClip( x+240, 0, MainCanvas.screenWidth, cachedImage.getHeight() );
					x += 240;
					for ( ; xx < y+h-4;xx+=4 )
					{
						g2.drawRect( x-1, xx, MainCanvas.screenWidth+1, 2 );
					}
					for ( ; xx < y+h; xx+=2 )
					{
						g2.drawLine( x, xx, MainCanvas.screenWidth, xx );
					}
				}
				int[] rgbbuffer = new int[cachedImage.getWidth()*cachedImage.getHeight()];
				cachedImage.getRGB( rgbbuffer, 0, cachedImage.getWidth(), 0, 0, cachedImage.getWidth(), cachedImage.getHeight() );
				// white becomes transparent
				for ( int i = 0; i < rgbbuffer.length; i++ )
				{
					// A new mutable image starts white, so everything except the stripes becomes
					// alpha 0. createRGBImage with alpha processing keeps that transparency.
					if ( rgbbuffer[i] == 0xffffffff )
						rgbbuffer[i] = 0;
				}
				cachedImage = Image.createRGBImage( rgbbuffer, cachedImage.getWidth(), cachedImage.getHeight(), true );
				System.gc();
			}
			// Drawn at screen (0,50) with anchor 20 (TOP|LEFT) and no offset, because the overlay
			// already spans the whole screen width.
			g.drawImage( cachedImage, 0, 50, 20 );
		}
	}

	/**
	 * These helpers take layout coordinates and add offsetX and offsetY before passing them to
	 * Graphics or MainCanvas.
	 */
	public static void setClipOffset( Graphics g, int x, int y, int w, int h )
	{
		g.setClip( x+offsetX, y+offsetY, w, h );
	}

	public static void resetClip( Graphics g )
	{
		// The text helpers below call this after drawing, so the next draw starts with the whole
		// screen unclipped.
		g.setClip( 0,0,MainCanvas.screenWidth,MainCanvas.screenHeight );
	}

	public static void fillOffsetRect( Graphics g, int x, int y, int w, int h )
	{
		g.fillRect( x+offsetX, y+offsetY, w, h );
	}

	public static void drawOffsetLine( Graphics g, int x1, int y1, int x2, int y2 )
	{
		g.drawLine( x1+offsetX, y1+offsetY, x2+offsetX, y2+offsetY );
	}

	public static void drawOffsetImage( Image img, int x, int y, int anchor, Graphics g )
	{
		g.drawImage( img, x+offsetX, y+offsetY, anchor );
	}

	public static void drawOffsetRegion( Graphics g, Image img, int x, int y, int w, int h, int trans, int x_dest, int y_dest, int anchor )
	{
		g.drawRegion( img, x, y, w, h, 0, x_dest+offsetX, y_dest+offsetY, anchor );
	}

	/**
	 * Repeats the sw-wide source strip across dw pixels, cropping the last piece, and returns the
	 * x just past the run. With sw 37 and dw 100 it draws at dx, dx+37, a 26-wide piece at dx+74,
	 * then returns dx+100. sw must be positive for the loop to advance, and a dw of 0 or less
	 * draws nothing.
	 */
	public static int tileRegionHorizontal( Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int anchor )
	{
		if ( (anchor&Graphics.HCENTER) != 0 )
		{
			// Tiles are laid left to right, so a centre or right anchor is turned into a LEFT
			// anchor by moving dx. XOR clears the bit because it is known to be set.
			anchor ^= Graphics.HCENTER;
			dx -= dw>>1;
			anchor |= Graphics.LEFT;
		}
		else
		if ( (anchor&Graphics.RIGHT) != 0 )
		{
			anchor ^= Graphics.RIGHT;
			dx -= dw;
			anchor |= Graphics.LEFT;
		}

		for ( ; sw <= dw; )
		{
			drawOffsetRegion( g, img, sx, sy, sw, sh, 0, dx, dy, anchor );
			dx += sw;
			dw -= sw;
		}
		if ( dw > 0 )
		{
			drawOffsetRegion( g, img, sx, sy, dw, sh, 0, dx, dy, anchor );
		}
		return dx+dw;
	}

	/**
	 * Vertical twin of tileRegionHorizontal. It stacks sh-tall strips down dh pixels, crops the
	 * last one and returns the y just below the run.
	 */
	public static int tileRegionVertical( Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int dh, int anchor )
	{
		if ( (anchor&Graphics.VCENTER) != 0 )
		{
			anchor ^= Graphics.VCENTER;
			dy -= dh>>1;
			anchor |= Graphics.TOP;
		}
		else
		if ( (anchor&Graphics.BOTTOM) != 0 )
		{
			anchor ^= Graphics.BOTTOM;
			dy -= dh;
			anchor |= Graphics.TOP;
		}

		for ( ; sh <= dh; )
		{
			drawOffsetRegion( g, img, sx, sy, sw, sh, 0, dx, dy, anchor );
			dy += sh;
			dh -= sh;
		}
		if ( dh > 0 )
		{
			drawOffsetRegion( g, img, sx, sy, sw, dh, 0, dx, dy, anchor );
		}
		return dy+dh;
	}

	public static boolean drawOffsetWidget( Graphics g, int textId, int x, int y, int w, int h, int scrollLine, int anchor )
	{
		// The text box result is passed through unchanged; drawMenu stores its negation in
		// showHint.
		boolean lastLineShown = MainCanvas.drawTextBox( g, textId, x+offsetX, y+offsetY, w, h, scrollLine, anchor );
		resetClip( g );
		return lastLineShown;
	}

	public static boolean drawWidget( Graphics g, int x, int y, int w, int h, int scrollLine )
	{
		boolean lastLineShown = MainCanvas.drawWrappedText( g, x+offsetX, y+offsetY, w, h, scrollLine, 20 );
		resetClip( g );
		return lastLineShown;
	}
	public static void drawOffsetBox( Graphics g, int id, int x, int y, int anchor )
	{
		MainCanvas.drawTextId( g, id, x+offsetX, y+offsetY, anchor );
		resetClip( g );
	}

	public static void drawOffsetString( Graphics g, String s, int x, int y, int anchor )
	{
		MainCanvas.drawString( g, s, x+offsetX, y+offsetY, anchor );
		resetClip( g );
	}

	public static void drawOffsetBytes( Graphics g, byte[] s, int x, int y )
	{
		MainCanvas.drawByteText( g, s, x+offsetX, y+offsetY, 3 );
		resetClip( g );
	}

	public static void drawOffsetNumber( Graphics g, int num, int x, int y, int anchor )
	{
		MainCanvas.drawNumber( g, num, x+offsetX, y+offsetY, anchor );
		resetClip( g );
	}

	/**
	 * The anchor is first turned into a top-left x and y. The panel then gets four 9x12 corners
	 * from image 72 and 3-pixel side edges tiled from image 73 between the corners. The interior
	 * is filled with the light background colour, and the top and bottom edges are tiled between
	 * the corners. h should be at least 24 so the side edges have a non-negative length.
	 */
	public static void drawPanelFrame( Graphics g, int x, int y, int w, int h, int anchor )
    {
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= w >> 1;
        }
        else
        if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= h >> 1;
        }
        else
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= h;
        }

        // draw the borders
        drawOffsetRegion(g, Resources.getImage(72), 61, 0, 9, 12, 0, x + w, y, Graphics.TOP | Graphics.RIGHT); // top right
		drawOffsetRegion(g, Resources.getImage(72), 61, 13, 9, 12, 0, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT); // Bottom right
        drawOffsetRegion(g, Resources.getImage(72), 0, 0, 9, 12, 0, x, y, Graphics.TOP | Graphics.LEFT); // top left
        drawOffsetRegion(g, Resources.getImage(72), 0, 13, 9, 12, 0, x, y + h, Graphics.BOTTOM | Graphics.LEFT); // Bottom Left

		// Left edge
        tileRegionVertical(g, Resources.getImage(73), 0, 0, 3, 45, x, y+12, h-24, Graphics.TOP | Graphics.LEFT);

		// Right side
        tileRegionVertical(g, Resources.getImage(73), 4, 0, 3, 45, x + w, y + 12, h-24, Graphics.TOP | Graphics.RIGHT);

		// fill background
		g.setColor(0xf2eae2);
        fillOffsetRect(g, x+3, y+12, w-6, h-24);

        // update for horizontal tiling
        x += 9;
        // Removing both corner widths makes the top and bottom tiling start after the left corner
        // and stop before the right one. A w of 100 tiles 82 pixels from x+9.
        w -= 9 * 2;

		// Bottom
		tileRegionHorizontal(g, Resources.getImage(72), 10, 13, 50, 12, x, y + h, w, Graphics.BOTTOM | Graphics.LEFT);

		// Top
        tileRegionHorizontal(g, Resources.getImage(72), 10, 0, 50, 12, x, y, w, Graphics.TOP | Graphics.LEFT);
    }

	// particles
	private static byte[] sparkFrame;
	private static boolean[] particleActive;
	private static int[][] particlePos;
	/**
	 * Rows are {source x, source y, width, height, y shift} in image 106. Each row is shown for
	 * two frames because drawParticles uses sparkFrame>>1, so a particle lives 10 frames.
	 */
	private static final short[][] sparkFrames = {{0,40,15,15,0},{15,22,48,50,1},{63,28,39,47,6},{102,13,65,69,0},{167,0,93,92,0}};

	public static void initParticles()
	{
		sparkFrame = new byte[9];
		particleActive = new boolean[9];
		particlePos = new int[9][2];
	}
	public static void releaseParticles()
	{
		sparkFrame = null;
		particleActive = null;
		particlePos = null;
	}
	/**
	 * Takes the first free of the nine slots; when all are busy, the new particle is not added.
	 */
	public static void spawnParticle( int x, int y, byte type )
	{
		for ( byte i = 0; i < particleActive.length; i++ )
		{
			if (!particleActive[i] )
			{
				particleActive[i] = true;
				sparkFrame[i] = 0;
				particlePos[i][0] = x;
				particlePos[i][1] = y;
				return;
			}
		}
	}
	public static void drawParticles( Graphics gr )
	{
		for ( byte i = 0; i < particleActive.length; i++ )
		{
			if ( particleActive[i] )
			{
				if ( sparkFrame[i] >= 0 )
				{
					drawOffsetRegion( gr, Resources.getImage(106), sparkFrames[sparkFrame[i]>>1][0], sparkFrames[sparkFrame[i]>>1][1], sparkFrames[sparkFrame[i]>>1][2], sparkFrames[sparkFrame[i]>>1][3], 0, particlePos[i][0], particlePos[i][1]+sparkFrames[sparkFrame[i]>>1][4], Graphics.VCENTER|Graphics.HCENTER );
				}
				sparkFrame[i]++;
				// The slot is freed once the counter reaches twice the row count, 10.
				if ( sparkFrame[i] >= sparkFrames.length<<1 )
					particleActive[i] = false;
			}
		}
	}
	// star thing

	private static byte starFrame = 0;
	/**
	 * Same row layout as sparkFrames, using image 107. drawStar plays it once at layout point
	 * (100,180), two frames per row, then draws nothing until resetStarFrame.
	 */
	private static final short[][] starFrames = {{0,43,15,15,14},{15,22,53,47,9},{68,15,51,46,1},{119,11,56,49,-2},{175,0,64,74,0}};
	
	public static void resetStarFrame()
	{
		starFrame = 0;
	}
	public static void drawStar( Graphics gr )
	{
		if ( starFrame < starFrames.length<<1 )
		{
			drawOffsetRegion( gr, Resources.getImage(107), starFrames[starFrame>>1][0], starFrames[starFrame>>1][1], starFrames[starFrame>>1][2], starFrames[starFrame>>1][3], 0, 100, 180+starFrames[starFrame>>1][4], Graphics.VCENTER|Graphics.HCENTER );
			starFrame++;
		}
	}

	// boom

	private static byte[][][][] bubbleShapes;
	/**
	 * Each bubble keeps a deep copy of its shape. shape[j] is a group of dots, each dot being {dx,
	 * dy, sprite index} plus optionally {step, moves left}. bubbleStep counts how many groups have
	 * been revealed.
	 */
	private static int[][] bubblePos;
	private static byte[] bubbleStep;
	private static boolean[] bubbleActive;
	/**
	 * The starting value makes (effectFrame-3)/2 far above 3, so drawEffect draws nothing until
	 * startEffect sets it to 0.
	 */
	private static int effectFrame = 999;
	private static int effectX, effectY;
	/**
	 * Rows are {source x, width, height} at source y 0 in image 109. A dot whose sprite index
	 * reaches 3 is no longer drawn.
	 */
	private static final byte[][] bubbleFrames = {{0,15,15},{0,15,15},{15,7,7}};
	/**
	 * Rows are {source x, source y, width, height} in image 108; each is larger than the one
	 * before.
	 */
	private static int[][] effectFrames = {{0,25,83,83},{84,20,93,93},{178,10,113,113},{292,0,133,133}};

	public static void initBubbles( byte max )
	{
		bubbleShapes = new byte[max][][][];
		bubblePos = new int[max][2];
		bubbleStep = new byte[max];
		bubbleActive = new boolean[max];
	}
	public static void releaseBubbles()
	{
		bubbleShapes = null;
		bubblePos = null;
		bubbleStep = null;
		bubbleActive = null;
	}
	public static void startEffect( int x, int y )
	{
		effectX = x;
		effectY = y;
		effectFrame = 0;
	}
	public static void spawnBubble( byte[][][] shape, int x, int y )
	{
		for ( byte i = 0; i < bubbleActive.length; i++ )
		{
			if (!bubbleActive[i])
			{
				// The shape is copied down to each dot, because updateBubbles changes dot
				// positions and sprite indexes in place.
				bubbleShapes[i] = new byte[shape.length][][];

				for ( byte j = 0; j < shape.length; j++ )
				{
					bubbleShapes[i][j] = new byte[shape[j].length][];
					for ( byte k = 0; k < shape[j].length; k++ )
					{
						bubbleShapes[i][j][k] = new byte[shape[j][k].length];
						System.arraycopy( shape[j][k], 0, bubbleShapes[i][j][k], 0, shape[j][k].length );
					}
				}

				bubblePos[i][0] = x;
				bubblePos[i][1] = y;
				// Starting at -1 means the first update only raises the step to 0, and later
				// updates reveal one group per call.
				bubbleStep[i] = -1;
				bubbleActive[i] = true;
				return;
			}
		}
	}
	public static void updateBubbles()
	{
		for ( byte i = 0; i < bubbleActive.length; i++ )
		{
			if ( bubbleActive[i] )
			{
				// The bubble can only finish after the step has passed the last group, one update
				// after the final group was revealed.
				boolean completed = bubbleStep[i] > bubbleShapes[i].length;
				if ( bubbleStep[i] >= 0 )
				{
					for ( byte j = 0; j < bubbleStep[i] && j < bubbleShapes[i].length; j++ )
					{
						for ( byte k = 0; k < bubbleShapes[i][j].length; k++ )
						{
							// Five-entry dots with moves left slide by their step, one move per
							// update. All other dots advance their sprite index toward the end of
							// bubbleFrames.
							if ( bubbleShapes[i][j][k].length == 5 && bubbleShapes[i][j][k][4] > 0 )
							{
								bubbleShapes[i][j][k][0] += bubbleShapes[i][j][k][3];
								bubbleShapes[i][j][k][4]--;
							}
							else
								bubbleShapes[i][j][k][2]++;
							
							// Any revealed dot still on a drawable sprite keeps the bubble alive.
							if ( completed && bubbleShapes[i][j][k][2] < bubbleFrames.length )
								completed = false;
						}
					}
				}
				if ( completed )
				{
					bubbleActive[i] = false;
				}
				else
				{
					// The step stops at the group count plus one, so the loops never read past the
					// last group.
					if (bubbleStep[i] <= bubbleShapes[i].length)
						bubbleStep[i]++;
				}
			}
		}
	}
	public static void drawBubbles( Graphics gr )
	{
		for ( byte i = 0; i < bubbleActive.length; i++ )
		{
			if ( bubbleActive[i] )
			{
				for ( byte j = 0; j < bubbleStep[i] && j < bubbleShapes[i].length; j++ )
				{
					for ( byte k = 0; k < bubbleShapes[i][j].length; k++ )
					{
						if ( bubbleShapes[i][j][k][2] < bubbleFrames.length )
							drawOffsetRegion( gr, Resources.getImage(109), bubbleFrames[bubbleShapes[i][j][k][2]][0], 0, bubbleFrames[bubbleShapes[i][j][k][2]][1], bubbleFrames[bubbleShapes[i][j][k][2]][2], 0, bubblePos[i][0]+bubbleShapes[i][j][k][0], bubblePos[i][1]+bubbleShapes[i][j][k][1], Graphics.VCENTER|Graphics.HCENTER );
					}
				}
			}
		}
	}
	public static void drawEffect( Graphics gr )
	{
		// Trace: the base ring (row 0) is drawn on frames 0, 3, 6 and 9. Frames 4..10 also draw
		// row (f-3)/2, which is 0,1,1,2,2,3,3, centred on the base by half the size difference. At
		// frame 7 that is row 2, moved 15 pixels left and up. The counter stops at 11.
		if ( effectFrame%3 == 0 && (effectFrame-3)/2 < 4 )
			drawOffsetRegion( gr, Resources.getImage(108), effectFrames[0][0], effectFrames[0][1], effectFrames[0][2], effectFrames[0][3], 0, effectX, effectY, 0 );
		if ( effectFrame > 3 && (effectFrame-3)/2 < 4 )
			drawOffsetRegion( gr, Resources.getImage(108), effectFrames[(effectFrame-3)/2][0], effectFrames[(effectFrame-3)/2][1], effectFrames[(effectFrame-3)/2][2], effectFrames[(effectFrame-3)/2][3], 0, effectX-(effectFrames[(effectFrame-3)/2][2]-effectFrames[0][2])/2, effectY-(effectFrames[(effectFrame-3)/2][3]-effectFrames[0][3])/2, 0 );
		if ( (effectFrame-3)/2 < 4 )
			effectFrame++;
	}

	/**
	 * The background image numbered index is drawn first, then the 78x78 cell chosen by type from
	 * the sheet numbered state, both at the same anchor. drawSmallAvatar does the same with image
	 * 103 and 102-pixel cells.
	 */
	public static void drawAvatar( Graphics gr, int state, byte type, byte index, int x, int y, int anchor )
	{
		drawOffsetImage( Resources.getImage(index), x, y, anchor, gr );
		drawOffsetRegion( gr, Resources.getImage(state), type*78,0,78,78,0,x,y,anchor );
	}
	public static void drawSmallAvatar( Graphics gr, int state, byte type, int x, int y, int anchor )
	{
		drawOffsetImage( Resources.getImage(103), x, y, anchor, gr );
		drawOffsetRegion( gr, Resources.getImage(state), type*102,0,102,102,0,x,y,anchor );
	}

	/**
	 * Rows are {source x, source y, width, height} in image 80. Row 2 is drawn alone, centred at
	 * (x+39, y+39). Any other index draws row 3 bottom-left at x+6, then its own row starting 27
	 * pixels right of x, both on the line y+58.
	 */
	private static final byte[][] levelIconFrames = {{27,2,39,39},{66,0,39,41},{105,12,44,29},{0,15,27,26}};
	public static void drawLevelIcon( Graphics gr, int x, int y, byte index )
	{
		drawOffsetImage( Resources.getImage(79), x, y, Graphics.TOP|Graphics.LEFT, gr );
		if ( index == 2 )
		{
			drawOffsetRegion( gr, Resources.getImage(80), levelIconFrames[index][0],levelIconFrames[index][1],levelIconFrames[index][2],levelIconFrames[index][3], 0, x + 39, y + 39, Graphics.VCENTER|Graphics.HCENTER );
		}
		else
		{
			drawOffsetRegion( gr, Resources.getImage(80), levelIconFrames[3][0],levelIconFrames[3][1],levelIconFrames[3][2],levelIconFrames[3][3], 0, x + 6, y + 58, Graphics.BOTTOM|Graphics.LEFT );
			drawOffsetRegion( gr, Resources.getImage(80), levelIconFrames[index][0],levelIconFrames[index][1],levelIconFrames[index][2],levelIconFrames[index][3], 0, x + levelIconFrames[3][2], y + 58, Graphics.BOTTOM|Graphics.LEFT );
		}
	}
	public static void drawProgressBar( Graphics gr, int minimum, int maximum )
	{
		drawOffsetImage( Resources.getImage(76), 68, 264, Graphics.TOP|Graphics.LEFT, gr );
		// The fill width is 101*(minimum*100/maximum)/100 with integer division: 1 of 3 gives
		// 33*101/100 = 33 pixels. maximum must not be 0, and a width of 0 draws no fill.
		if ( 101*((minimum*100/maximum))/100 > 0 )
		{
			drawOffsetRegion( gr, Resources.getImage(78), 0, 0, 101*((minimum*100/maximum))/100, 12, 0, 69, 265, Graphics.TOP|Graphics.LEFT );
		}
	}

	/**
	 * Loads font slots 7, 6 and 4, which the timer and the score/name displays select; clearSlots
	 * unloads the same three.
	 */
	public static void resetSlots()
	{
		MainCanvas.loadFont(7, -1);
		MainCanvas.loadFont(6, -1);
		MainCanvas.loadFont(4, -1);
	}
	public static void clearSlots()
	{
		MainCanvas.unloadFont(7, -1);
		MainCanvas.unloadFont(6, -1);
		MainCanvas.unloadFont(4, -1);
	}

	public static void drawTimer(Graphics gr, int minimum, int maximum)
	{
		if(minimum < 0) minimum = 0;
		else if(minimum > maximum) minimum = maximum;

		// offsetY is added here and again by the helper, so the bar sits 19 pixels above the
		// screen bottom whatever the screen height.
		drawOffsetImage( Resources.getImage(77), 68, 301+offsetY, Graphics.TOP|Graphics.LEFT, gr );
		if ( 101*((minimum*100/maximum))/100 > 0 )
		{
			drawOffsetRegion( gr, Resources.getImage(78), 0, 0, 101*((minimum*100/maximum))/100, 12, 0, 69, 302+offsetY, Graphics.TOP|Graphics.LEFT );
		}
		// under ten seconds the time text blinks
		if(minimum < 10000 && (--blinkTimer) < 0)
		{
			timerValue = 1+(minimum/2000);
			if(blinkTimer < -timerValue)
				blinkTimer = timerValue;
			return;
		}
		applySlotWithDefault(7, -1, -2);
		// A minute or more is shown as m:ss, so 75000 gives "1:15" and 63000 gives "1:03". Below a
		// minute, only whole seconds are drawn.
		if(minimum > 59999)
		{
			timerValue = minimum/60000;
			// reset scratch
			textBuffer.delete( 0, textBuffer.length() );
			textBuffer.append(timerValue);
			textBuffer.append(":");
			if((timerValue = (minimum-(timerValue*60000))/1000) < 10)
				textBuffer.append("0");
			textBuffer.append(timerValue);
			drawOffsetString(gr, textBuffer.toString(),86+1, 304+offsetY, Graphics.TOP|Graphics.HCENTER);
			return;
		}
		drawOffsetNumber(gr, minimum/1000,86+1, 304+offsetY, Graphics.TOP|Graphics.HCENTER);
	}
	/**
	 * Shared scratch text for drawTimer, formatScore and formatNameNumber; each clears it before
	 * building, so its contents last only within one call.
	 */
	private static StringBuffer textBuffer = new StringBuffer();
	private static String scoreText = new String();
	/**
	 * Builds four digits with leading zeros, so 42 gives "0042" and 12345 gives "12345" because
	 * the first step appends 12. Reaching scoreLimit starts the animation only if it is idle, so a
	 * running animation is not restarted; a lower score stops it.
	 */
	public static void formatScore( int number )
	{
		if ( number >= GameScreen.scoreLimit )
		{
			if ( scoreAnimState < 0 )
				scoreAnimState = 0;
		}
		else scoreAnimState = -1;
		textBuffer.delete( 0, textBuffer.length() );
		for ( short i = 1000; i >= 1; i /= 10 )
		{
			textBuffer.append( (short)(number/i) );
			number -= (number/i)*i;
		}
		scoreText = textBuffer.toString();
	}
	public static void drawScoreDisplay( Graphics gr )
	{
		applySlot(6);
		// x = 240+offsetX plus the helper's own offset lands on the screen's right edge, and
		// 15-offsetY cancels the vertical offset to give screen row 15.
		drawOffsetBox( gr, 38, 240+offsetX, 15-offsetY, Graphics.VCENTER|Graphics.RIGHT );
		applySlot(4);
		drawOffsetString( gr, scoreText, 240+offsetX, 30-offsetY, Graphics.VCENTER|Graphics.RIGHT );
		// animation
		if ( scoreAnimState >= 0 )
		{
			byte frame = (byte)(scoreAnimState >> 1);
			// Rows 0..frame are revealed, and each bubble's sprite is its start index plus the
			// frames since its row appeared. Frame 1 also adds a spark.
			boolean isEnd = frame >= digitOffsets.length;
			for ( byte i = 0; i <= frame && i < digitOffsets.length; i++ )
			{
				for ( byte j = 0; j < digitOffsets[i].length; j++ )
				{
					int spriteIndex;
					if ( (spriteIndex=(digitOffsets[i][j][2]+(frame-i))) < bubbleFrames.length )
					{
						drawOffsetRegion( gr, Resources.getImage(109), bubbleFrames[spriteIndex][0], 0, bubbleFrames[spriteIndex][1], bubbleFrames[spriteIndex][2], 0, 210+offsetX+digitOffsets[i][j][0], 30-offsetY+digitOffsets[i][j][1], Graphics.VCENTER|Graphics.HCENTER );
						isEnd = false;
					}
				}
			}
			if ( frame == 1 )
			{
				drawOffsetRegion( gr, Resources.getImage(106), sparkFrames[1][0], sparkFrames[1][1], sparkFrames[1][2], sparkFrames[1][3], 0, 210+offsetX, 30-offsetY+sparkFrames[1][4], Graphics.VCENTER|Graphics.HCENTER );
				isEnd = false;
			}
			// With this table the last sprite vanishes at frame 11, and the state drops back to 8.
			// Frames 4 to 11 then replay until formatScore sets it to -1.
			if ( isEnd )
			{
				scoreAnimState = 8;
			}
			else scoreAnimState++;
		}
	}

	/**
	 * Applies MainCanvas.lockSlot to font slots 6 and 4, which the score and name displays use;
	 * unlockSlots undoes it.
	 */
	public static void lockSlots()
	{
		MainCanvas.lockSlot(6);
		MainCanvas.lockSlot(4);
	}
	public static void unlockSlots()
	{
		MainCanvas.unlockSlot(6);
		MainCanvas.unlockSlot(4);
	}
	/**
	 * Same placement as drawScoreDisplay, two pixels in from the right edge, with label text 101
	 * above nameText.
	 */
	public static void drawNameDisplay( Graphics gr )
	{
		applySlot(6);
		drawOffsetBox( gr, 101, 238+offsetX, 15-offsetY, Graphics.VCENTER|Graphics.RIGHT );
		applySlot(4);
		drawOffsetString( gr, nameText, 238+offsetX, 35-offsetY, Graphics.VCENTER|Graphics.RIGHT );
	}
	/**
	 * Two digits with a leading zero: 7 gives "07".
	 */
	public static void formatNameNumber( byte number )
	{
		textBuffer.delete( 0, textBuffer.length() );
		for ( byte i = 10; i >= 1; i /= 10 )
		{
			textBuffer.append( (short)(number/i) );
			number -= (number/i)*i;
		}
		nameText = textBuffer.toString();
	}
	public static void drawNameLabel( Graphics gr )
	{
		drawLabelAt( gr, 154, 15, 154, 30 );
	}
	/**
	 * The y values cancel offsetY, giving fixed screen rows, while the x values still move with
	 * offsetX.
	 */
	public static void drawLabelAt( Graphics gr, int leftX, int leftY, int rightX, int rightY )
	{
		applySlot(6);
		drawOffsetBox( gr, 37, leftX, leftY-offsetY, Graphics.VCENTER|Graphics.HCENTER );
		applySlot(4);
		drawOffsetString( gr, nameText, rightX, rightY-offsetY, Graphics.VCENTER|Graphics.HCENTER );
	}
	// text in title and the button

	private static int[] titleWidths;
	private static byte[] titleGlyphs;
	private static int[][] lineWidths;
	private static byte[][] lineGlyphs;

	/**
	 * Encodes each text id into glyphs and stores every glyph's width in font slot 8. It must run
	 * before drawTitle.
	 */
	public static void initTitle( int[] stringDescs )
	{
		lineGlyphs = new byte[stringDescs.length][];
		lineWidths = new int[stringDescs.length][];
		applySlot(8);
		for ( byte i = 0; i < stringDescs.length; i++ )
		{
			lineGlyphs[i] = MainCanvas.encodeText( MainCanvas.getText( stringDescs[i]));
			lineWidths[i] = new int[lineGlyphs[i].length];
			for ( byte j = 0; j < lineWidths[i].length; j++ )
			{
				lineWidths[i][j] = MainCanvas.textWidth( lineGlyphs[i], j,j );
			}
		}
	}
	/**
	 * Lines sit 16 pixels apart, centred on screen row 15; three lines start at row -1. Each glyph
	 * is drawn in slot 9 centred on its slot-8 cell, then again in slot 8 three pixels lower.
	 * Glyphs overlap by 2 pixels, and coordinates start at raw screen x 9 with no offset.
	 */
	public static void drawTitle( Graphics gr )
	{
		int curw, j, width, y = 15-((lineGlyphs.length-1)*16)/2;
		applySlot(9);
		for ( byte i = 0; i < lineGlyphs.length; i++ )
		{
			curw = 9;
			for ( j = 0; j < lineGlyphs[i].length; j++ )
			{
				MainCanvas.drawTextRange( gr, lineGlyphs[i], curw+lineWidths[i][j]/2, y+i*16, j, j, Graphics.TOP|Graphics.HCENTER );
				width = lineWidths[i][j];
				curw += width-2;
			}
		}
		y+=3;
		applySlot(8);
		for ( byte i = 0; i < lineGlyphs.length; i++ )
		{
			curw = 9;
			for ( j = 0; j < lineGlyphs[i].length; j++ )
			{
				MainCanvas.drawTextRange( gr, lineGlyphs[i], curw, y+i*16, j, j, Graphics.TOP|Graphics.LEFT );
				width = lineWidths[i][j];
				curw += width-2;
			}
		}
		resetClip( gr );
	}

	/**
	 * titleWidth sums glyph widths, minus 2 for each glyph except the last. For widths 10, 12 and
	 * 8 that is 26. titleTotalWidth takes the width up to the last glyph (18) plus the average
	 * slot-9 width of the first and last glyphs. The text must not be empty, because max indexes
	 * its last glyph.
	 */
	private static void loadTitle()
	{
		titleGlyphs = MainCanvas.encodeText(MainCanvas.getText(currentTitle));
		titleWidths = new int[titleGlyphs.length];
		titleWidth = 0;
		titleTotalWidth = 0;
		applySlot(8);
		for ( byte i = 0; i < titleWidths.length; i++ )
		{
			titleWidths[i] = MainCanvas.textWidth( titleGlyphs, i,i );
			if ( i == titleWidths.length-1 )
			{
				titleTotalWidth = titleWidth;
				titleWidth += titleWidths[i];
			}
			else
				titleWidth += titleWidths[i]-2;
		}

		byte max = (byte) (titleGlyphs.length-1);
		applySlot(9);
		titleTotalWidth += (MainCanvas.textWidth( titleGlyphs, 0, 0 ) + MainCanvas.textWidth( titleGlyphs, max, max )) / 2;
	}
	/**
	 * The encoded text is reloaded only when the id changes. Both passes lay out the same cells,
	 * with the slot-9 pass centred on each glyph and the slot-8 pass left-aligned on it.
	 */
	public static void drawTitleText( Graphics gr, int stringDesc, int x, int y, int anchor )
	{
		if ( currentTitle != stringDesc )
		{
			currentTitle = stringDesc;
			loadTitle();
		}
		int b = anchor & Graphics.HCENTER;
		if ( b > 0 )
		{
			x -= titleWidth/2;
		}
		else
		if ( (anchor&Graphics.RIGHT) > 0 )
		{
			x -= titleWidth;
		}

		// strip the horizontal anchor bits
		anchor = anchor
			^(anchor&Graphics.LEFT)
			^(anchor&Graphics.RIGHT)
			^(anchor&Graphics.HCENTER);

		int curw = x;
		applySlot(9);
		for ( byte i = 0; i < titleGlyphs.length; i++ )
		{
			MainCanvas.drawTextRange( gr, titleGlyphs, curw+titleWidths[i]/2 + offsetX, y + offsetY, i, i, anchor|Graphics.HCENTER );
			curw += titleWidths[i]-2;
		}
		// The second pass moves 3 pixels inward from a top or bottom anchor; a centred anchor
		// keeps the same y.
		if ( (anchor&Graphics.BOTTOM) > 0 )
		{
			y -= 3;
		}
		else
		if ( (anchor&Graphics.TOP) > 0 )
		{
			y += 3;
		}
		curw = x;
		applySlot(8);
		for ( byte i = 0; i < titleGlyphs.length; i++ )
		{
			MainCanvas.drawTextRange( gr, titleGlyphs, curw + offsetX, y + offsetY, i, i, anchor|Graphics.LEFT );
			curw += titleWidths[i]-2;
		}
		resetClip( gr );
	}

	/**
	 * The box is 32+titleTotalWidth wide: an 8-pixel left cap and a tiled 37-pixel middle from
	 * image 97, then an 8-pixel right cap placed at the x the tiling returns. All pieces are 36
	 * pixels tall.
	 */
	public static void drawTitleBox( Graphics gr, int stringDesc, int x, int y, int anchor )
	{
		if ( currentTitle != stringDesc )
		{
			currentTitle = stringDesc;
			loadTitle();
		}
		if ( (anchor&Graphics.HCENTER) > 0 )
		{
			x -= (32+titleTotalWidth)/2;
		}
		else
		if ( (anchor&Graphics.RIGHT) > 0 )
		{
			x -= 32+titleTotalWidth;
		}

		int lx = x;
		// strip the horizontal anchor bits
		anchor = anchor 
			^(anchor&Graphics.LEFT) 
			^(anchor&Graphics.RIGHT) 
			^(anchor&Graphics.HCENTER);

		// draw the borders
		drawOffsetRegion( gr, Resources.getImage(97), 0, 0, 8, 36, 0, x, y, anchor|Graphics.LEFT );
		x += 8;
		x = tileRegionHorizontal( gr, Resources.getImage(97), 9, 0, 37, 36, x, y, titleTotalWidth + 32-8-8, anchor|Graphics.LEFT );
		drawOffsetRegion( gr, Resources.getImage(97), 47, 0, 8, 36, 0, x, y, anchor|Graphics.LEFT );

		// y is turned into the box's top, so the text can be centred 18 pixels below it.
		if ( (anchor&Graphics.VCENTER)>0 )
			y -= 18;
		else if ( (anchor&Graphics.BOTTOM)>0 )
			y -= 36;

		drawTitleText( gr, stringDesc, lx+(32+titleTotalWidth>>1),y+18,Graphics.VCENTER|Graphics.HCENTER );
	}
	/**
	 * Treats the hint as a 24x24 cell, moves the anchor point to its top-left, optionally draws
	 * the highlight image 75, then centres the digit glyph from image 74 in the cell.
	 */
	public static void drawHint( Graphics gr, int digit, int x, int y, int anchor, boolean highlighted )
	{
		if ( (anchor&Graphics.HCENTER) != 0 )
			x -= 12;
		else if ( (anchor&Graphics.RIGHT) != 0 )
			x -= 24;
		if ( (anchor&Graphics.VCENTER) != 0 )
			y -= 12;
		else if ( (anchor&Graphics.BOTTOM) != 0 )
			y -= 24;
		if ( highlighted )
			drawOffsetImage( Resources.getImage(75), x, y, Graphics.TOP|Graphics.LEFT, gr );
		// digit is 1-based, so 1..9 index numberFrames.
		digit--;
		GameScreen.drawOffsetRegion( gr, Resources.getImage(74), numberFrames[digit][0], 0, numberFrames[digit][1], 11, 0, x+12, y+12, Graphics.VCENTER|Graphics.HCENTER );
	}
	/**
	 * Rows are {source x, width} for digits 1..9, all 11 pixels tall.
	 */
	private static final byte[][] numberFrames = {{0,6},{6,8},{14,8},{22,9},{31,9},{40,8},{48,8},{56,8},{64,9}};

	/**
	 * For the current language's theme image, it clears the stored image and fetches it again. It
	 * builds a dark copy in tintedImage in which two key RGB values, compared without alpha,
	 * become fixed colours. It then replaces the stored image with a light recolour of the same
	 * two values, changing only fully opaque pixels (top byte all ones).
	 */
	public static void buildTintedBackground()
	{
		// dark copy for the second color scheme
		Resources.setImage( menuSprites[themeOffsets[Resources.language]][9], null );
		tintedImage = Resources.getImage( menuSprites[themeOffsets[Resources.language]][9] );
		int[] pixels = new int[tintedImage.getWidth()*tintedImage.getHeight()];
		tintedImage.getRGB( pixels, 0, tintedImage.getWidth(), 0, 0, tintedImage.getWidth(), tintedImage.getHeight() );
		for ( int i = 0; i < pixels.length; i++ )
		{
			switch ( pixels[i] & 0xffffff )
			{
				case 65280:
					pixels[i] = -14212562;
					break;
				case 16711680:
					pixels[i] = -14673115;
					break;
				default:
					break;
			}
		}
		tintedImage = Image.createRGBImage( pixels, tintedImage.getWidth(), tintedImage.getHeight(), true );
		// light recolor of the opaque pixels of the original
		Image image = Resources.getImage( menuSprites[themeOffsets[Resources.language]][9] );
		int[] lightPixels = new int[image.getWidth()*image.getHeight()];
		image.getRGB( lightPixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
		for ( int i = 0; i < lightPixels.length; i++ )
		{
			if ( (lightPixels[i] & ~0xffffff) == -16777216 )
			{
				switch ( lightPixels[i] & 0xffffff )
				{
					case 65280:
						lightPixels[i] = -527378;
						break;
					case 16711680:
						lightPixels[i] = -197639;
						break;
					default:
						break;
				}
			}
		}
		Resources.setImage( menuSprites[themeOffsets[Resources.language]][9], Image.createRGBImage( lightPixels, image.getWidth(), image.getHeight(), true ) );
	}

	public static void drawMenuBackground( Graphics gr, int colorIndex, boolean animate )
	{
		drawBackground( gr, Resources.getImage(36), colorIndex, animate );
	}

	public static void drawBackground( Graphics gr, Image frame, int colorIndex, boolean animate )
	{
		// The tick drives the drift phase; the fill covers the space between the 50-pixel top bar
		// and the 24-pixel bottom bar.
		animTick++;
		gr.setColor( bgColors[colorIndex] );
		gr.fillRect( 0, 50, MainCanvas.screenWidth, MainCanvas.screenHeight-74 );
		for ( byte i = 0; i < 4; i++ )
		{
			// sprites drift back and forth inside a small box
			if ( animate )
			{
				// Each sprite moves on one tick in three, and sprites 0 and 3 share a phase.
				if ( animTick % 3 == i % 3 )
				{
					spriteOffsetX[i] += spriteDirX[i];
					spriteOffsetY[i] += spriteDirY[i];
				}
				// Going past ±7 reverses the direction and steps back once, so x stays within ±7
				// and y within ±6.
				if ( spriteOffsetX[i] > 7 || spriteOffsetX[i] < -7 )
				{
					spriteDirX[i] = -spriteDirX[i];
					spriteOffsetX[i] += spriteDirX[i];
				}
				if ( spriteOffsetY[i] > 6 || spriteOffsetY[i] < -6 )
				{
					spriteDirY[i] = -spriteDirY[i];
					spriteOffsetY[i] += spriteDirY[i];
				}
			}
			// Rows are {source rect, anchor, base x, base y, extra x, extra y, image id}.
			// LEFT-anchored sprites cancel offsetX and keep their screen x, while others get it
			// twice and stay tied to the right edge. Row 0, anchored BOTTOM|RIGHT, lands at screen
			// x 247+2*offsetX. colorIndex 0 uses the light image; other values use tintedImage,
			// which buildTintedBackground must have built.
			int[] sprite = menuSprites[i+themeOffsets[Resources.language]];
			drawOffsetRegion( gr, colorIndex == 0 ? Resources.getImage(sprite[9]) : tintedImage, sprite[0], sprite[1], sprite[2], sprite[3], 0,
				sprite[5]+sprite[7]+spriteOffsetX[i]-((sprite[4]&Graphics.LEFT) != 0 ? offsetX : -offsetX),
				sprite[6]+sprite[8]+spriteOffsetY[i]-((sprite[4]&Graphics.TOP) != 0 ? offsetY : -offsetY), sprite[4] );
		}
		// top frame
		tileRegionHorizontal( gr, frame, 112, 0, 14, 50, 111-offsetX, 0-offsetY, MainCanvas.screenWidth-226, Graphics.TOP|Graphics.LEFT );
		drawOffsetRegion( gr, frame, 0, 0, 111, 50, 0, 0-offsetX, 0-offsetY, Graphics.TOP|Graphics.LEFT );
		drawOffsetRegion( gr, frame, 127, 0, 115, 50, 0, MainCanvas.screenWidth-115-offsetX, 0-offsetY, Graphics.TOP|Graphics.LEFT );
		// bottom frame
		tileRegionHorizontal( gr, frame, 112, 51, 14, 24, 111-offsetX, MainCanvas.screenHeight-offsetY, MainCanvas.screenWidth-226, Graphics.BOTTOM|Graphics.LEFT );
		drawOffsetRegion( gr, frame, 0, 51, 111, 24, 0, 0-offsetX, MainCanvas.screenHeight-offsetY, Graphics.BOTTOM|Graphics.LEFT );
		drawOffsetRegion( gr, frame, 127, 51, 115, 24, 0, MainCanvas.screenWidth-offsetX, MainCanvas.screenHeight-offsetY, Graphics.BOTTOM|Graphics.RIGHT );
	}

	/**
	 * Rows of arrowFrames are {source x, width, height} in image 2. Icons are centred 22 pixels in
	 * from each screen edge and 12 pixels above the bottom, and -1 skips that side.
	 */
	public static void drawSoftKeyIcons( Graphics gr, byte left, byte right )
	{
		if ( left != -1 )
			drawOffsetRegion( gr, Resources.getImage(2), arrowFrames[left][0], 0, arrowFrames[left][1], arrowFrames[left][2], 0, 22-offsetX, MainCanvas.screenHeight-12-offsetY, Graphics.VCENTER|Graphics.HCENTER );
		if ( right != -1 )
			drawOffsetRegion( gr, Resources.getImage(2), arrowFrames[right][0], 0, arrowFrames[right][1], arrowFrames[right][2], 0, MainCanvas.screenWidth-22-offsetX, MainCanvas.screenHeight-12-offsetY, Graphics.VCENTER|Graphics.HCENTER );
	}

	public static void drawBottomCorners( Graphics gr )
	{
		drawOffsetRegion( gr, Resources.getImage(36), 0, 51, 43, 24, 0, 0-offsetX, MainCanvas.screenHeight-offsetY, Graphics.BOTTOM|Graphics.LEFT );
		drawOffsetRegion( gr, Resources.getImage(36), 200, 51, 42, 24, 0, MainCanvas.screenWidth-offsetX-1, MainCanvas.screenHeight-offsetY, Graphics.BOTTOM|Graphics.RIGHT );
	}

	/**
	 * Restarts the menu circle growth and the text scroll position.
	 */
	public static void resetCounters()
	{
		arcSize = 0;
		pendingCount = 0;
	}

	private static int[][] arrowFrames = {{0,17,14},{17,13,13},{30,18,12},{48,18,19},{66,11,13},{77,11,13}};
	/**
	 * Indexed by Resources.language: languages 0 and 1 use menuSprites rows 0..3, and 2 and 3 use
	 * rows 4..7.
	 */
	private static int[] themeOffsets = {0,0,4,4};
	public static void drawMenu( Graphics gr, int alpha )
	{
		gr.setColor( 230,209,170 );
		fillOffsetRect( gr, 10, 76, 219, 104 );
		setClipOffset( gr, 10, 76, 219, 104 );
		// animate main menu
		gr.setColor( 0xf9eeef );
		// The circle's bounding box always ends at layout point (135,225), so it grows up and to
		// the left.
		gr.fillArc(135-arcSize+offsetX, 225-arcSize+offsetY, arcSize, arcSize, 0, 360 );
		if ( arcSize < 200 )
			arcSize+=50;
		applySlotWithDefault(0, 0, -2);
		// From arcSize 0, the size reaches 200 on the fourth call, which is the first to draw the
		// image and the text box; alpha is passed as its text id.
		if ( arcSize == 200 )
		{
			drawOffsetImage( Resources.getImage(29), 126, 164, Graphics.BOTTOM|Graphics.LEFT, gr );
			showHint = !drawOffsetWidget( gr, alpha, 14, 75, 110, 100, pendingCount, Graphics.TOP|Graphics.LEFT );
		}
		if ( pendingCount > 0 )
		{
			drawOffsetRegion( gr, Resources.getImage(7), boxRects[0][0], boxRects[0][1], boxRects[0][2], boxRects[0][3], 0, 15, 65, Graphics.TOP|Graphics.LEFT );
		}
		if ( showHint )
		{
			drawOffsetRegion( gr, Resources.getImage(7), boxRects[1][0], boxRects[1][1], boxRects[1][2], boxRects[1][3], 0, 15, 180, Graphics.TOP|Graphics.LEFT );
		}
		setClipOffset( gr, 140,77,90,103);
		// The preview keeps the clip set above, because index 1 skips the scene clip. The -20 and
		// 10 are added on top of the layout offsets, moving the scene 20 pixels left and 10 down.
		drawSceneLayers( gr, 0, 1, 0, false, true, false, false, -20, 10, GameScreen.levelIndex );
		resetClip( gr );
		gr.setColor( 0x2b2532 );
		gr.drawRect( 9+offsetX, 75+offsetY, 220, 105 );
		// draw corners
		drawOffsetRegion( gr, Resources.getImage(30), 0,0,4,5, 0, 9,75, Graphics.TOP|Graphics.LEFT );
		drawOffsetRegion( gr, Resources.getImage(30), 4,0,4,5, 0, 225,75, Graphics.TOP|Graphics.LEFT );
		drawOffsetRegion( gr, Resources.getImage(30), 4,6,4,5, 0, 225,175, Graphics.TOP|Graphics.LEFT );
		drawOffsetRegion( gr, Resources.getImage(30), 0,6,4,5, 0, 9,175, Graphics.TOP|Graphics.LEFT );
		resetClip( gr );
	}

	/**
	 * Slots 4, 6, 8 and 9 get Resources.language-1 as their second argument; every other slot gets
	 * -1. Both use the slot's default value.
	 */
	public static void applySlot( int index )
	{
		switch( index )
		{
			case 4:
			case 6:
			case 8:
			case 9:
			{
				MainCanvas.setSlot( index, Resources.language-1, MainCanvas.slotDefaults[index] );
			}
			break;
			default:
				 MainCanvas.setSlot( index, -1, MainCanvas.slotDefaults[index] );
		}
	}
	public static void applySlotValue( int index, int value )
	{
		// -2 stands for the slot's default value.
		if ( value == -2 )
			value = MainCanvas.slotDefaults[index];
		switch( index )
		{
			case 4:
			case 6:
			case 8:
			case 9:
			{
				MainCanvas.setSlot( index, Resources.language-1, value );
			}
			break;
			default:
				 MainCanvas.setSlot( index, -1, value );
		}
	}
	public static void applySlotWithDefault( int index, int def, int value )
	{
		if ( value == -2 )
			value = MainCanvas.slotDefaults[index];
		switch( index )
		{
			case 4:
			case 6:
			case 8:
			case 9:
			{
				MainCanvas.setSlot( index, Resources.language-1, value );
			}
			break;
			default:
				 // Slots other than 4, 6, 8 and 9 take def as the second argument in place of -1.
				 MainCanvas.setSlot( index, def, value );
		}
	}

	// menu animations

	private static int[][] menuSprites =
		{{0,88,186,154,40,7,6,240, 296, 110},
		{59,242,113,45,40,-50,5,240, 296, 110},
		{106,0,80,88,40,-1,-94,240, 296, 110},
		{4,0,80,88,20,-7,14,0,0, 110}
		,{164, 0,173,178,40,0,0,240,296,111}
		,{96, 70,68,108,24,0,0,240,30,111}
		,{0, 83,96,95,36,0,0,0,296,111}
		,{0, 0,104, 56,20,0,0,0,45,111}};

	/**
	 * For each of these scene timers, -1 means drawSceneLayers rolls a new value on its next call.
	 */
	private static int flashPeriod = -1;
	private static int cycleLength = -1;
	private static int cycleStart = -1;
	private static int blinkPeriod = -1;
	private static int blinkStart = -1;
	private static int variantRoll = -1;
	private static int extraRoll = -1;
	private static int animTick=0;
	/**
	 * Drift state for the menu sprites: the offsets start at x 0 and y 1, and neighbouring sprites
	 * start moving in opposite directions.
	 */
	private static int[] spriteOffsetX = {0,0,0,0,0},
		spriteOffsetY = {1,1,1,1,1},
		spriteDirX = {1,-1,1,-1,1},
		spriteDirY = {-1,1,-1,1,-1};

	/**
	 * Index 0 matches the panel fill colour, and colorIndex picks the entry for drawBackground.
	 */
	public static int[] bgColors = {0xf2eae2,0x2b2532};
	private static Image tintedImage = null;

	private static int[][] buttonFrames = {{138,31,72,127,0,0,20,36},{0,34,25,124,0,0,20,40},
		{25,34,67,124,0,0,20,40},{92,0,45,158,0,0,20,40},{0,0,33,29,24,-28,20,36},
		{34,0,33,29,24,-28,20,36},{128,33,76,127,0,0,22,36},{0,41,24,119,0,0,22,40},
		{24,41,61,119,0,0,22,40},{85,0,42,160,0,0,22,40},{-1,-1,-1,-1,-1,-1,-1,-1},
		{-1,-1,-1,-1,-1,-1,-1,-1},{138,5,87,130,0,0,23,36},{64,18,14,117,0,0,23,40},
		{0,18,62,117,0,0,23,40},{79,0,58,135,0,0,23,40},{-1,-1,-1,-1,-1,-1,-1,-1},
		{-1,-1,-1,-1,-1,-1,-1,-1},{143,8,89,128,0,0,25,36},{125,18,17,118,0,0,25,40},
		{61,18,63,118,0,0,25,40},{0,0,60,136,0,0,25,40},{-1,-1,-1,-1,-1,-1,-1,-1},
		{-1,-1,-1,-1,-1,-1,-1,-1}};
	/**
	 * Rows 0..3 serve elements 6..9 when levelName is 0; rightButtonFrames serves them when it is
	 * 12.
	 */
	private static int[][] leftButtonFrames = {{6,0,91,102,-18,-127,21,36},{0,120,32,20,3,-131,21,36},
		{33,103,56,18,-11,-156,21,36},{33,122,56,18,-11,-156,21,36}};
	private static int[][] rightButtonFrames = {{60,0,89,111,-13,-117,24,36},{0,67,39,32,6,-115,24,36},
		{0,27,58,18,-7,-155,24,36},{0,47,58,18,-7,-155,24,36}};

	/**
	 * Passed as levelName by drawScene and drawMenu, so it chooses the left or right tables for
	 * elements 6..9 and shifts the row read from buttonFrames.
	 */
	public static int levelIndex;
	/** Days since the last play, and the level and target score of the result page */
	public static int daysAway, resultLevel, resultScore;
}
