/*
 * Runs several small game modes on a GameCanvas, all sharing the static fields below. updatePatrol
 * and updateChaser count full left/right swings of an actor clamped near dogSprite. drawHud2 shows
 * those counters as clipped bars, with three portraits chosen by cameraBaseY. moveEnemy drags a
 * segment chain. initBullets must run before updateShots and drawShots, which share the
 * twenty-slot scratch arrays. updateSpawner, pickRandomTile, advanceStage and removeSpawnMarkers
 * form a search round driven by countdown, hudCounter and targetCol/targetRow. Positions are 8.8
 * fixed point (value >> 8 gives pixels), and map tiles are 16 pixels wide.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable
{
	static int screenId;
	/**
	 * Holds the screenId value that setScene replaced.
	 */
	static int previousScene;
	static boolean paused = false;
	static boolean gameOver;
	static boolean needsRepaint = true;
	static boolean menuOpen;
	static SpriteSet[] spriteSets;
	static int mapWidth;
	static int mapHeight;
	static byte[] levelData;
	static Image backBuffer;
	static int cameraBaseY;
	static int cameraBaseZ;
	static SpriteSet font;
	static boolean fadeInRequested;
	static Sprite hudLeft;
	static Sprite menuSprite;
	static Sprite iconSprite;
	/**
	 * Bit 4 is set by advanceStage whenever a round pays the 3500, 2500 or 1000 score.
	 */
	static int flags;
	static int destination;
	static int messageId;
	static String messageText;
	static int choice;
	static int optionCount;
	static int currentSelection;
	static int menuX;
	static int menuY;
	static int menuWidth;
	static int menuHeight;
	static int menuTimer;
	static int menuIcon;
	static int menuStyle;
	static int menuResult;
	static boolean hasCheckpoint;
	static boolean menuClosing;
	static int levelIndex2;
	static int checkpointLevel;
	static int hunger;
	static int camX;
	static int alertCount;
	static int camY;
	static int fxSlot;
	static Sprite cursorSprite;
	static int destX;
	static int destY;
	static byte[] collected;
	static byte[] colorBytesB;
	/**
	 * Head at index 0 and tail at index 17, in 8.8 fixed point; moveEnemy keeps the tail pinned at
	 * pixel (160, 64).
	 */
	static int[] segmentX;
	static int[] segmentY;
	static Actor effectLayerA;
	static Sprite enemySprite;
	/**
	 * Counts swings in updateChaser, capped at 24; drawHud2 shows it as the first bar.
	 */
	static int leftCount;
	static int rightCount;
	/**
	 * Counts swings in updatePatrol, capped at 24; it is shown as the third HUD bar and ends the
	 * sequence at 24.
	 */
	static int levelTheme;
	static Sprite[] actors;
	static int[] actorStates;
	static int[] actorData;
	static int nearbyCount;
	static int damageValue;
	static boolean bonusActive;
	static int nextTile;
	static int mode;
	static Actor dogSprite;
	static Actor avatar;
	static Actor avatar2;
	static Actor effectActorG;
	static Actor effectP;
	static Actor effectQ;
	static Actor bannerEntity;
	static Actor bannerAltEntity;
	static Actor activeActor;
	static boolean fadeActive;
	static boolean frozen;
	static int baseDamage;
	/**
	 * Twenty shot slots: A/B hold the position (B below zero marks a free slot), C/D hold speed
	 * factors, E holds a curve index from 149 to 184, and F holds the y value at which the shot is
	 * dropped.
	 */
	static int[] scratchA;
	static int[] scratchB;
	static int[] scratchC;
	static int[] scratchD;
	static int[] scratchE;
	static int[] scratchF;
	static int targetCol;
	static int targetRow;
	static int spawnX;
	static int spawnY;
	static int heading;
	/**
	 * -1 means idle; any higher value is decremented once per updateSpawner call until it reaches
	 * zero.
	 */
	static int countdown;
	static int hudCounter;
	static Graphics graphics2;
	/**
	 * Entries above zero are treated as pressed; updateSpawner and checkScoutContact also test for
	 * 1 and for negative values.
	 */
	static byte[] keyState;
	/**
	 * (dx, dy) pairs indexed by direction * 2: 0 is (-1,0), 1 is (1,0), 2 is (0,1), 3 is (0,-1).
	 */
	static int[] directionDeltas = { -1, 0, 1, 0, 0, 1, 0, -1 };
	static long lastKey = -1L;

	static final void updatePatrol()
	{
		final Actor dog = dogSprite;
		final Actor banner = bannerEntity;

		// 0xC00 is 3072, which is 12 pixels either side of the dog.
		final int leftLimit = dog.x - 0xC00;
		final int rightLimit = dog.x + 0xC00;

		// A swing only counts if it starts at the opposite limit. Pressing left at the right limit
		// sets direction 2; any other start sets 0. dx of 4096 is 16 pixels.
		if (keyState[3] > 0 && !banner.isBusy())
		{
			banner.dx = -4096;

			if (banner.x == rightLimit)
				banner.direction = 2;
			else
				banner.direction = 0;
		}
		else if (keyState[4] > 0 && !banner.isBusy())
		{
			banner.dx = 4096;

			if (banner.x == leftLimit)
				banner.direction = 3;
			else
				banner.direction = 0;
		}

		// Predicts the next position only to clamp it; stopping at a limit zeroes dx.
		final int nextP = banner.x + banner.dx;

		if (nextP < leftLimit)
		{
			banner.x = leftLimit;
			banner.dx = 0;

			// A left stop counts only after a swing that began at the right limit. While the key
			// stays held, the next call resets direction to 0, so one swing adds only once.
			if (banner.direction == 2)
				levelTheme = (levelTheme == 24) ? 24 : levelTheme + 1;
		}

		if (nextP > rightLimit)
		{
			banner.x = rightLimit;
			banner.dx = 0;

			if (bannerEntity.direction == 3)
				levelTheme = (levelTheme == 24) ? 24 : levelTheme + 1;
		}

		// The -1 sentinel in vars[0] lets only one helper spawn, once levelTheme passes 2; the
		// spawned index replaces it.
		if (levelTheme > 2 && dog.vars[0] == -1)
		{
			final int e = spawnActor(31, 0, 14, dog.x, dog.y, 0, 0, 0, 0);
			dog.vars[0] = e;
		}

		// Twenty-four counted swings finish the sequence: a sound, a screen mode, a fade-in, 10000
		// added to stat 4, and script 41.
		if (levelTheme >= 24)
		{
			Actor.playSound(77);
			Actor.soundRepeat = 20;

			bannerAltEntity.setAction(0, -1);
			setScreenMode(-1);

			startFadeIn();

			Actor.addStat(4, 10000);
			runScript(41, 0);
		}
	}

	static final void checkScoutContact()
	{
		// While frozen, neither movement nor contact is checked.
		if (frozen)
			return;

		final int cursor = findFirstHeldKey();

		// While keyState[5] is not negative, or effectP is busy, direction keys walk effectP.
		// Otherwise the first hit boxes of avatar and effectP are tested.
		if (keyState[5] >= 0 || effectP.isBusy())
		{
			if (cursor != -1)
			{
				effectP.walk(cursor, true);
				cameraBaseZ = 100;
			}
		}
		else
		{
			final boolean overlapping = rectsOverlap(avatar.hitBoxes[0],
					effectP.hitBoxes[0]);

			// Contact stops the repeating sound before playing sound 31 and hands control to
			// script 37.
			if (overlapping)
			{
				Actor.soundRepeat = -1;
				Actor.playSound(31);

				setScreenMode(-1);

				effectActorG.direction = 0;

				runScript(37, 0);
			}
		}
	}

	static final void updateChaser()
	{
		boolean turned = false;

		final Actor dog = dogSprite;
		final Actor chaser = effectActorG;

		// The window is lopsided by facing. With direction 2 it is 7 pixels left and 13 right of
		// the dog (-1792/+3328); otherwise it is 13 left and 7 right.
		final int leftLimit = dog.x + ((dog.direction == 2) ? -1792 : -3328);
		final int rightLimit = dog.x + ((dog.direction == 2) ? 3328 : 1792);

		if (keyState[3] > 0 && !chaser.isBusy())
		{
			chaser.dx = -4096;

			if (chaser.x == rightLimit)
				chaser.direction = 2;
			else
				chaser.direction = 0;
		}
		else if (keyState[4] > 0 && !chaser.isBusy())
		{
			chaser.dx = 4096;

			if (chaser.x == leftLimit)
				chaser.direction = 3;
			else
				chaser.direction = 0;
		}

		final int nextP = chaser.x + chaser.dx;

		if (nextP < leftLimit)
		{
			chaser.x = leftLimit;
			chaser.dx = 0;

			if (chaser.direction == 2)
			{
				leftCount = (leftCount == 24) ? 24 : leftCount + 1;
				// Only every second counted swing spawns something. leftCount going from 3 to 4
				// sets turned; going to 5 does not.
				turned = ((leftCount & 1) == 0);
			}
		}

		if (nextP > rightLimit)
		{
			chaser.x = rightLimit;
			chaser.dx = 0;

			if (chaser.direction == 3)
			{
				leftCount = (leftCount == 24) ? 24 : leftCount + 1;
				turned = ((leftCount & 1) == 0);
			}
		}

		if (turned)
		{
			final int r = 0 + MidiPlayer.randomInRange(0, 2);
			// The spawn x can fall up to 5 pixels (1280) outside the swing window.
			final int x = MidiPlayer.randomInRange(leftLimit - 1280,
					rightLimit + 1280);

			spawnActor(29, r, 12, x, dog.y, 0, 0, 0, 0);
		}

		// At the cap of 24 the avatar's action and vars change, the screen switches to mode 9, it
		// fades in, and script 38 runs.
		if (leftCount == 24)
		{
			Actor.playSound(77);
			Actor.soundRepeat = 20;

			avatar.setAction(1, 2);
			avatar.vars[0] = 15;

			effectP.setAction(0, -1);

			setScreenMode(9);
			startFadeIn();

			runScript(38, 0);
		}
	}

	static final void setScene(int newScreenId)
	{
		previousScene = screenId;
		screenId = newScreenId;

		// Leaving any listed screen id clears lastKey to -1; every other id leaves it as it was.
		if (newScreenId == 33 || newScreenId == 35 || newScreenId == 36
				|| newScreenId == 34 || newScreenId == 16 || newScreenId == 24
				|| newScreenId == 18 || newScreenId == 20 || newScreenId == 12
				|| newScreenId == 14 || newScreenId == 34 || newScreenId == 42
				|| newScreenId == 44 || newScreenId == 43 || newScreenId == 45
				|| newScreenId == 46)
		{
			lastKey = -1L;
		}
	}

	static final void drawFramedRect(int frameBase, int x, int y, int width,
			int height, int fillColor, int borderColor)
	{
		// The fill comes first so the border lines drawn after it stay visible.
		graphics2.setColor(fillColor);
		graphics2.fillRect(x, y, width, height);

		graphics2.setColor(borderColor);
		// The border sits one pixel outside each edge and stops two pixels short of each corner.
		// The gaps are covered by frames frameBase to frameBase+3 of set 11: top-left, top-right,
		// bottom-left, bottom-right.
		graphics2.drawLine(x + 2, y - 1, x + width - 3, y - 1);
		graphics2.drawLine(x + 2, y + height, x + width - 3, y + height);
		graphics2.drawLine(x - 1, y + 2, x - 1, y + height - 3);
		graphics2.drawLine(x + width, y + 2, x + width, y + height - 3);

		// corner pieces
		drawFrame(11, frameBase, 0, x, y);
		drawFrame(11, frameBase + 1, 0, x + width - 1, y);
		drawFrame(11, frameBase + 2, 0, x,
				y + height - 1);
		drawFrame(11, frameBase + 3, 0, x + width - 1, y
				+ height - 1);
	}

	static final void drawHud2()
	{
		// Resets the clip to the full 240x320 screen, since earlier drawing may have narrowed it.
		graphics2.setClip(0, 0, 240, 320);

		drawFramedRect(14, 24, 213, 192, 46, 0x98C0D8, 0xFFFFFF);

		hudLeft.spriteSet = spriteSets[7];
		hudLeft.x = 0;
		hudLeft.y = 0;

		hudLeft.setAnimation(1);

		// The bounds of animation 1 of set 7 give the bar's fill area in 8.8 units; shifting by 8
		// turns them into pixels.
		final int[] bounds = hudLeft.getBounds();

		final int left = bounds[0];
		final int top = bounds[1];
		final int width = bounds[2] - left;
		final int height = bounds[3] - top;

		final int centerX = left >> 8;
		final int centerY = top >> 8;
		final int cellW = width >> 8;
		final int cellH = height >> 8;

		final int cellX = centerX + 2;
		final int cellY = centerY;
		final int cellW2 = cellW;
		final int cellH2 = cellH;

		drawFrame(7, 0, 0, 37, 247);
		drawFrame(7, 0, 0, 92, 247);
		drawFrame(7, 0, 0, 147, 247);

		// each bar is filled in proportion to its counter
		int w = (leftCount * cellW2) / 24;

		// A zero width skips both the clip and the draw.
		if (w != 0)
		{
			// Clipping to w pixels shows only the left part of the full-bar frame.
			graphics2.setClip(cellX + 37, cellY + 247, w, cellH2);
			drawFrame(7, 2, 0, 37, 247);
		}

		w = (rightCount * cellW2) / 12;

		if (w != 0)
		{
			graphics2.setClip(cellX + 92, cellY + 247, w, cellH2);
			drawFrame(7, 3, 0, 92, 247);
		}

		w = (levelTheme * cellW2) / 24;

		if (w != 0)
		{
			graphics2.setClip(cellX + 147, cellY + 247, w, cellH2);
			drawFrame(7, 4, 0, 147, 247);
		}

		// The clip must be restored, or the portraits would be cut to the last bar.
		graphics2.setClip(0, 0, 240, 320);

		// cameraBaseY picks which single portrait animates; the other two are drawn as fixed
		// frames.
		if (cameraBaseY == 10 || cameraBaseY == 11)
		{
			enemySprite.spriteSet = spriteSets[28];
			enemySprite.x = 46 << 8;
			enemySprite.y = 162 << 8;
			enemySprite.setAnimation(3);

			enemySprite.paint(graphics2);
			enemySprite.nextFrame();
		}
		else
			drawFrame(28, 2, 0, 64, 224);

		if (cameraBaseY == 9)
		{
			enemySprite.spriteSet = spriteSets[26];
			enemySprite.x = 84 << 8;
			enemySprite.y = 162 << 8;
			enemySprite.setAnimation(2);

			enemySprite.paint(graphics2);
			enemySprite.nextFrame();
		}
		else
			drawFrame(26, 1, 0, 116, 224);

		if (cameraBaseY == 12 || cameraBaseY == 13)
		{
			enemySprite.spriteSet = spriteSets[27];
			enemySprite.x = 124 << 8;
			enemySprite.y = 162 << 8;
			enemySprite.setAnimation(3);

			enemySprite.paint(graphics2);
			enemySprite.nextFrame();
		}
		else
			drawFrame(27, 2, 0, 171, 224);
	}

	static final void moveEnemy() throws Exception
	{
		final int direction = effectLayerA.direction;
		// The target is one pixel from the current spot along directionDeltas. For direction 1
		// this is index pair (2,3) = (1,0), so x grows by 256.
		final int targetPX = effectLayerA.x
				+ (directionDeltas[(direction << 1) + 0] << 8);
		final int targetPY = effectLayerA.y
				+ (directionDeltas[(direction << 1) + 1] << 8);

		boolean movedOk1 = true;
		int stepSize = 40960;
		int anchorX = 0;

		// If the head already sits on the target pixel, nothing moves.
		if (segmentX[0] >> 8 == targetPX >> 8
				&& segmentY[0] >> 8 == targetPY >> 8)
			movedOk1 = false;

		if (!movedOk1)
			return;

		boolean closeCheck = false;
		int headIndex = 0;
		int snapPX = 0;
		int snapPY = 0;

		segmentX[0] = targetPX;
		segmentY[0] = targetPY;

		// The distance check runs before the chain is pulled forward, so it uses the new head with
		// the old body.
		closeCheck = isSegmentFar(18, 8100);

		propagateSegments(0, 17, 1);

		// If pulling forward moved the tail off pixel (160, 64), the tail is pinned again at
		// 40960/16384 (160<<8, 64<<8) and the chain is pulled back from the tail. Then either the
		// actor takes the head position or the head returns to the actor.
		if (segmentX[17] >> 8 != 160 || segmentY[17] >> 8 != 64)
		{
			segmentX[17] = stepSize;
			segmentY[17] = 16384;

			propagateSegments(17, 0, -1);

			if (closeCheck)
			{
				effectLayerA.x = segmentX[0];
				effectLayerA.y = segmentY[0];
			}
			else
			{
				segmentX[0] = effectLayerA.x;
				segmentY[0] = effectLayerA.y;
			}
		}
	}

	static final void initBullets()
	{
		// Every slot starts free (-1) at curve index 149 with a floor of 0. The random speed
		// factors fall in 1..10 for C and 1..5 for D.
		scratchA = new int[20];
		scratchB = new int[20];
		scratchC = new int[20];
		scratchD = new int[20];
		scratchE = new int[20];
		scratchF = new int[20];

		for (int i = 0; i < 20; ++i)
		{
			scratchA[i] = -1;
			scratchB[i] = -1;
			scratchC[i] = MidiPlayer.randomInRange(1, 10);
			scratchD[i] = MidiPlayer.randomInRange(1, 5);
			scratchE[i] = 149;
			scratchF[i] = 0;
		}
	}

	static final void updateShots() throws Exception
	{
		// Shots only exist while cameraBaseY is 9, the same case that animates the middle HUD
		// portrait.
		if (cameraBaseY != 9)
		{
			return;
		}

		final int effectX = effectQ.vars[0];
		final int effectY = effectQ.vars[1];

		for (int i = 0; i < 20; i++)
		{
			final int n_px = scratchA[i];
			final int n_py = scratchB[i];

			// While keyState[5] is above zero, every free slot refills in the same call. Its
			// position is the emitter offset (effectQ.vars, in pixels) plus up to 5 pixels of
			// upward jitter, and its floor is 32 pixels (8192) below effectQ.
			if (n_py < 0 && keyState[5] > 0)
			{
				scratchA[i] = effectQ.x + (effectX << 8);
				scratchB[i] = effectQ.y + (effectY << 8)
						- (MidiPlayer.randomInRange(0, 5) << 8);

				scratchF[i] = effectQ.y + 8192;
				scratchE[i] = 149;
				continue;
			}

			if (n_py < 0)
				continue;

			final int n_a = scratchE[i];
			final int n_s = scratchC[i];
			final int n_v = scratchD[i];

			// Each step moves by the curve at the current index times C, plus the curve at the
			// next index times D. y is negated, so a positive curve value moves the shot up the
			// screen.
			final int n_x = MidiPlayer.curveAValue(n_a) * n_s;
			final int n_y = -1 * MidiPlayer.mirroredCurveA(n_a) * n_s;

			// The index climbs 7 per step and stops at 184. For example, 149 becomes 156, 163,
			// 170, 177, 184 and then stays there.
			int n_na = n_a + 7;

			if (n_na > 184)
				n_na = 184;

			scratchE[i] = n_na;

			final int n_x2 = MidiPlayer.curveAValue(n_na) * n_v;
			final int n_y2 = -1 * MidiPlayer.mirroredCurveA(n_na) * n_v;

			final int n_x3 = n_px + n_x + n_x2;
			final int n_y3 = n_py + n_y + n_y2;

			// Passing the floor (a larger y is lower on screen) frees the slot.
			if (n_y3 > scratchF[i])
			{
				scratchA[i] = -1;
				scratchB[i] = -1;
			}
			else
			{
				scratchA[i] = n_x3;
				scratchB[i] = n_y3;
			}
		}
	}

	static final void drawShots(int drawScaleOffset, int dyOrOffset,
			int cameraX, int cameraY) throws Exception
	{
		if (cameraBaseY != 9)
		{
			return;
		}

		graphics2.setColor(0x9CDAFF);

		for (int i = 0; i < 20; i++)
		{
			final int n_px = scratchA[i];
			final int n_py = scratchB[i];

			if (n_py < 0)
				continue;

			final int n_a = scratchE[i];
			final int n_s = scratchC[i];

			// Each shot is drawn as a streak from its position to one C-step further along its
			// current curve index.
			final int n_dx = MidiPlayer.curveAValue(n_a) * n_s;
			final int n_dy = -1 * MidiPlayer.mirroredCurveA(n_a) * n_s;

			final int n_x2 = n_px + n_dx;
			final int n_y2 = n_py + n_dy;

			// Subtracts the camera and adds the offsets in 8.8 units, then shifts down to whole
			// pixels before scaling.
			int x1 = n_px - (cameraX << 8);
			int y1 = n_py - (cameraY << 8);

			x1 = x1 + (drawScaleOffset << 8);
			y1 = y1 + (dyOrOffset << 8);

			int x2 = n_x2 - (cameraX << 8);
			int y2 = n_y2 - (cameraY << 8);

			x2 = x2 + (drawScaleOffset << 8);
			y2 = y2 + (dyOrOffset << 8);

			x1 = x1 >> 8;
			y1 = y1 >> 8;
			x2 = x2 >> 8;
			y2 = y2 >> 8;

			// scale world pixels to screen pixels
			x1 = (x1 * 22) / 16;
			y1 = (y1 * 22) / 16;
			x2 = (x2 * 22) / 16;
			y2 = (y2 * 22) / 16;

			graphics2.drawLine(x1, y1, x2, y2);
		}
	}

	static final void updateSpawner()
	{
		if (frozen)
			return;

		// While counting down, input is ignored. A new spawn only happens on the call where
		// countdown drops from 1 to 0.
		if (countdown > -1)
		{
			countdown--;

			if (countdown == 0)
			{
				hudCounter++;

				final int rand = MidiPlayer.randomInRange(0, 2);
				final int e = spawnActor(59, 0 + rand, 30, spawnX, spawnY, 0, 0,
						32, 1);

				if (mode == 2)
					actors[e].damage = 5 + baseDamage;
				else
					actors[e].damage = baseDamage;

				// Among the 16 slots in state 30, finds the one with the largest actorData. Once
				// there are more than five, that slot is marked -1 for removal, which caps how
				// many stay.
				int count = 0;
				int n = -1;

				for (int i = 0; i < 16; ++i)
				{
					if (actorStates[i] == 30)
					{
						count++;

						if (n == -1)
							n = i;
						else if (actorData[n] < actorData[i])
							n = i;
					}
				}

				if (count > 5)
					actorData[n] = -1;

				// Shifting by 8 then 4 turns fixed-point pixels into 16-pixel tile coordinates.
				final int n_aicol = spawnX >> 8 >> 4;
				final int n_airow = spawnY >> 8 >> 4;

				if (n_aicol == targetCol && n_airow == targetRow)
				{
					// nearbyCount, capped at 20, is the Manhattan range in which the heading is
					// computed below, so each hit widens it.
					if (nearbyCount < 20)
						nearbyCount++;

					cursorSprite.animation = -1;

					spawnActor(56, 0, 25, spawnX + 2816, spawnY + 2816, 0, 0,
							32, 1);

					if (levelIndex2 <= 51 || alertCount == 0)
					{
						setCameraTarget(3, null, n_aicol, n_airow, 1);
						alertCount = Math.abs(alertCount);
					}

					activeActor = null;

					avatar2.pose = 1;
					placeActor(avatar2, 0, 0);
					setScreenMode(0);

					return;
				}
				else if (heading == -1)
				{
					cursorSprite.animation = -1;

					avatar.vars[3] = 40;
					return;
				}

				// Starts cursor animation 4 from frame 0 and clears latch bit 0x80, so the check
				// at the end can fire once. The destination is 11 pixels (0xB00) past the spawn
				// point.
				cursorSprite.frame = 0;
				cursorSprite.setAnimation(4);
				cursorSprite.flags &= ~0x80;
				destX = spawnX + 0xB00;
				destY = spawnY + 0xB00;
			}

			return;
		}

		int key = findFirstHeldKey();

		boolean emit = true;

		if (mode == 2)
		{
			// In mode 2, key 2 is dropped while avatar2 stands in column 15, the same column
			// pickRandomTile uses as its lowest bound in that mode.
			final int n_picol = avatar2.x >> 8 >> 4;

			if (key == 2 && n_picol == 15)
				key = -1;
		}

		if (key != -1)
			avatar2.walk(key, true);

		// A negative keyState[6] cancels the round. Levels 47 to 49 fall back to 47, all counters
		// and state-30 slots are cleared, and the screen returns to mode 0.
		if (keyState[6] < 0)
		{
			if (levelIndex2 >= 47 && levelIndex2 < 50)
			{
				levelIndex2 = 47;

				setCameraTarget(1, null, 4, 0, 0);
				alertCount = Math.abs(alertCount);
			}

			countdown = -1;
			hudCounter = 0;

			cursorSprite.animation = -1;

			removeSpawnMarkers();
			resetActors();

			Actor.markerCol = -1;
			Actor.markerRow = -1;

			Actor.markerActive = false;
			Actor.markerShown = false;

			Actor.playSound(77);

			avatar2.pose = 1;
			placeActor(avatar2, 0, 0);
			setScreenMode(0);
		}

		if (keyState[5] == 1)
		{
			avatar2.pose = 7;

			final int n_picol = avatar2.x >> 8 >> 4;
			final int n_pirow = avatar2.y >> 8 >> 4;

			final int n_aicol = avatar.x >> 8 >> 4;
			final int n_airow = avatar.y >> 8 >> 4;

			if (n_picol != n_aicol || n_pirow != n_airow)
				Actor.showMarker(n_picol, n_pirow, 60, 0, false);

			// Manhattan tile distance to the target. Only within nearbyCount is a heading
			// computed; otherwise heading becomes -1.
			final int dist = Math.abs(n_picol - targetCol)
					+ Math.abs(n_pirow - targetRow);

			if (dist <= nearbyCount)
			{
				heading = MidiPlayer.computePan(
						Math.abs(n_picol - targetCol),
						Math.abs(n_pirow - targetRow));

				// computePan receives only absolute distances, so the signs of the differences
				// fold the result into the right half of the circle: 128 - h when the probe is
				// right of the target, then 256 - h when it is above.
				if (n_picol - targetCol > 0)
					heading = 128 - heading;

				if (n_pirow - targetRow < 0)
					heading = 256 - heading;
			}
			else
				heading = -1;
		}
		else if (keyState[5] < 0)
			avatar2.pose = 6;

		if (cursorSprite.animation != 4)
		{
			return;
		}

		if ((cursorSprite.flags & 0x80) != 0)
		{
			return;
		}

		// Splits the heading into 16 sectors of 16 units, with 256 wrapping to sector 0. Cursor
		// frames from 16 upward stand for those sectors; for example, heading 200 gives sector 12,
		// matched at frame 28.
		int r = heading >> 4;

		if (r == 16)
			r = 0;

		if ((cursorSprite.frame - 16) == r)
		{
			runScript(48, 0);
			// Bit 0x80 latches so script 48 runs only once per cursor run.
			cursorSprite.flags |= 0x80;
		}
	}

	static final void pickRandomTile()
	{
		int col, row;

		int minCol = 0;

		if (mode == 2)
			minCol = 15;

		// Levels below 50 always use tile (1, 4) instead of a random one.
		if (levelIndex2 < 50)
		{
			targetCol = 1;
			targetRow = 4;
			return;
		}
		else
		{
			col = MidiPlayer.randomInRange(minCol, mapWidth) << 4 << 8;
			row = MidiPlayer.randomInRange(0, mapHeight) << 4 << 8;
		}

		// Keeps drawing random tiles until tileAt reads 0, so at least one such tile must exist in
		// range. The fixed-point coordinates are converted back to tiles afterwards.
		while (tileAt(col, row) != 0)
		{
			col = MidiPlayer.randomInRange(minCol, mapWidth) << 4 << 8;
			row = MidiPlayer.randomInRange(0, mapHeight) << 4 << 8;
		}

		targetCol = col >> 4 >> 8;
		targetRow = row >> 4 >> 8;
	}

	static final void removeSpawnMarkers()
	{
		for (int i = 0; i < 16; ++i)
		{
			// Only slots in state 30 are marked; other actors keep their data.
			if (actorStates[i] == 30)
				actorData[i] = -1;
		}
	}

	static final void drawScore()
	{
		if (!fadeActive)
			return;

		drawBox(14, 247, 107, 21, 0xFFFFFF, false);

		font.setStyle(1);

		String s = MidiPlayer.getString(19);

		// Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the label starts at x 22 and the count
		// ends at x 114.
		font.drawString(graphics2, s, 22, 250, 20);
		s = new StringBuffer().append("").append(hudCounter).toString();
		font.drawString(graphics2, s, 114, 250, 24);
	}

	static final void advanceStage()
	{
		if (levelIndex2 <= 50)
		{
			// One or three attempts keep the level at 50; any other count moves it to 51 and
			// records it as checkpointLevel and hunger.
			if (hudCounter == 1 || hudCounter == 3)
				levelIndex2 = 50;
			else
			{
				levelIndex2 = 51;

				checkpointLevel = levelIndex2;
				hunger = levelIndex2;
			}
		}

		removeSpawnMarkers();

		final int col = camX >> 4 >> 8;
		final int row = camY >> 4 >> 8;

		if (col == targetCol && row == targetRow)
			clearCameraTarget();

		int n_menu, n_icon, icon, id;
		n_menu = n_icon = icon = id = 0;

		boolean addScore = false;

		// hudCounter holds the attempt count. Fewer attempts give a better menu and score, and
		// mode 1 is one attempt more lenient from 3 on. For example, four attempts in mode 0 give
		// menu 28, icon 0 and 1000 points.
		switch (hudCounter)
		{
		case 1:
			if (damageValue < 3)
			{
				n_menu = 20;
				icon = 5;

				bonusActive = true;
			}
			else
			{
				n_menu = 24;
				icon = 1;

				Actor.addStat(0, 3500);

				flags |= 4;
			}
			addScore = true;
			break;

		case 2:
			// ok records whether nextTile was already set. Menu 22 appears only when this round
			// found a new index: the first of 40 entries with colorBytesB not -1 and collected 0.
			// Otherwise the 3500 reward is paid.
			final boolean ok = (nextTile != -1);

			if (!ok)
			{
				for (int i = 0; i < 40; ++i)
				{
					if (colorBytesB[i] != -1 && collected[i] == 0)
					{
						nextTile = i;
						break;
					}
				}
			}

			if (nextTile != -1 && !ok)
			{
				n_menu = 22;
				icon = 6;
			}
			else
			{
				n_menu = 24;
				icon = 1;

				Actor.addStat(0, 3500);

				flags |= 4;
			}
			addScore = true;
			break;

		case 3:
			if (mode == 1)
			{
				if (damageValue < 1)
				{
					n_menu = 20;
					icon = 5;

					bonusActive = true;
				}
				else
				{
					n_menu = 24;
					icon = 1;

					Actor.addStat(0, 3500);

					flags |= 4;
				}
				addScore = true;
				break;
			}

			n_menu = 24;
			icon = 1;

			Actor.addStat(0, 3500);
			addScore = true;

			flags |= 4;
			break;

		case 4:
			if (mode == 1)
			{
				n_menu = 26;
				icon = 3;

				Actor.addStat(0, 2500);
				addScore = true;

				flags |= 4;
				break;
			}

			n_menu = 28;
			icon = 0;

			Actor.addStat(0, 1000);
			addScore = true;

			flags |= 4;
			break;

		case 5:
			if (mode == 1)
			{
				n_menu = 28;
				icon = 0;

				Actor.addStat(0, 1000);
				addScore = true;

				flags |= 4;
				break;
			}

			n_menu = 30;
			icon = 2;
			break;

		default:
			if (mode == 1)
			{
				n_menu = 30;
				icon = 2;
				break;
			}

			n_menu = 32;
			icon = 4;
			break;
		}

		// The counter is cleared before the menu opens, so the next round starts counting from
		// zero.
		hudCounter = 0;

		openMenu(0, n_menu, -1, id, 5, 2, 60, icon);
		hasCheckpoint = true;

		// Every rewarded outcome also adds 200 to stat 6 and resets fxSlot to 0.
		if (addScore)
		{
			Actor.addStat(6, 200);
			fxSlot = 0;
		}
	}
}
