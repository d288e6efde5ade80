/*
 * Holds the game's shared state in static fields and draws a tile map that scrolls through a
 * 264×264 back buffer: a grid of 12×12 tiles of 22 pixels, where each map tile spans 16 map units
 * and camera values carry 8 fractional bits. initBuffers must run first, since it creates the
 * buffer's Graphics and sets the -1 markers that make the first scrollTo repaint everything.
 * scrollTo then repaints only the tile strips that entered view through repaintTiles, and
 * drawWrappedBackground copies the wrapped buffer to the screen in four pieces. drawTileLayer
 * draws an extra layer straight to the screen, limited by a 12×12 cell mask. The input handlers
 * read keyStates each tick: handleThrowInput launches or cancels a throw, updateHints cycles a
 * selection bar and confirms it through showCard, which swaps the controlled actor pair.
 * updateClockHands turns elapsed time into hand offsets.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	static int state;
	static boolean needsRedraw;
	static boolean fullRepaint = true;
	static boolean needsRedraw2;
	static int prevMenuAction;
	static long frameTime;
	static int gameState;
	static int subState;
	static int menuIndex;
	static String titleText;
	static String messageText;
	static int messageTimer;
	static boolean soundEnabled;
	static boolean vibrationEnabled;
	static Image[] fontImages;
	static SpriteData[] spriteData;
	static SpriteData hudSpriteData;
	static SpriteData effectSpriteData;
	/**
	 * Base tile index per map cell, read as unsigned, with row stride mapWidth2.
	 */
	static byte[] bufferA;
	/**
	 * Base-layer transforms packed four 2-bit values per byte, the first cell of each group in the
	 * top two bits.
	 */
	static byte[] bufferB;
	/**
	 * Optional overlay tile layer; when null only the base layer is drawn, and tile 0 in it means
	 * nothing is drawn.
	 */
	static byte[] bufferB2;
	static byte[] bufferD;
	static int mapWidth2;
	static int mapHeight2;
	static Image[] images;
	/**
	 * A 12×12 mask, one byte per screen cell in row-major order; drawTileLayer draws only the
	 * cells whose byte is nonzero.
	 */
	static byte[] charBuffer;
	static Image backBuffer;
	static Graphics backBuffer2;
	/**
	 * scrollTo uses this and lastTileY as the previous camera tile column and row; -1 in both
	 * marks "nothing drawn yet".
	 */
	static int keyState;
	static int lastTileY;
	/**
	 * scrollTo uses this and eventArgF as the previous camera position in map units, compared
	 * against the new one to find the scroll direction.
	 */
	static int eventArgE;
	static int eventArgF;
	static int gameMode;
	static int screenWidth;
	static int screenHeight;
	static int loadProgress;
	static String[] textLines;
	static Image[] iconImages;
	static boolean loading;
	static char[] textChars;
	static StringBuffer textBuffer;
	static SpriteData cursorSpriteData;
	static int cursorFrame;
	static boolean cursorVisible;
	static SpriteNode markerSprite;
	static SpriteNode cursorSprite;
	static SpriteNode focusActor;
	static int idleTimer;
	static SpriteNode arrowSprite;
	static SpriteNode shadowSprite;
	static SpriteNode targetSprite;
	static SpriteNode flagSprite;
	static int redrawFlags;
	static int menuOffsetX;
	static int menuOffsetY;
	static int menuWidth;
	static int menuHeight;
	static int scrollOffset;
	static int scrollTarget;
	static int listTop;
	static int listSize;
	static int frameIndex;
	static int hintPrevious;
	static int actionCount;
	static byte[] actionData;
	static SpriteNode anchorSprite;
	static SpriteNode focusSprite;
	static int popupX;
	static int popupType;
	static int popupY;
	static String popupText;
	static int popupWidth;
	static int popupHeight;
	static int popupLines;
	static int popupScroll;
	static int popupTimer;
	static int popupIcon;
	static int popupButtons;
	static int popupResult;
	static int selectedOption;
	static int optionCount;
	static int optionTop;
	static int optionHeight;
	static boolean popupVisible;
	static boolean popupClosing;
	static SpriteNode popupSprite;
	static int stage;
	static int stageTimer;
	static int stageStep;
	static int nextStage;
	static boolean stageLoaded;
	static boolean stageCleared;
	static int[] stageData;
	static short[] eventTable;
	static byte[] eventFlags;
	static int eventCount;
	static SpriteNode eventSprite;
	static int messageScrollSpeed;
	static int messageScrollPos;
	static Actor speakerActor;
	static int speakerId;
	static String speakerName;
	static int coinCount;
	static boolean coinsChanged;
	static int coinDisplay;
	static int clockHour;
	static int clockMinute;
	static int handDxMinute;
	static int clockMinutes;
	static int bonusTimer;
	static int bonusTimer2;
	static SpriteNode clockSprite;
	static int throwDirection;
	static int throwAngle;
	static boolean throwCharging;
	static int chargeTimer;
	static SpriteNode powerGauge;
	static int gaugeX;
	static int gaugeY;
	static int throwPower;
	static SpriteNode playerSprite;
	static int playerX;
	static int playerY;
	static SpriteNode selectorSprite;
	static int selectorX;
	static int selectorY;
	static int selectorIndex;
	static int scoreValue;
	static int scoreDisplay;
	static int bestScore;
	static int lastSelectedSlot;
	static int[] slotFrames;
	static int slotCount;
	static int[][] slotLayout;
	static byte[] slotFlags;
	static int timeLeft;
	static int timeLimit;
	static int roundCount;
	static int roundIndex;
	static int[][] roundData;
	static int[] roundScores;
	static int comboCount;
	static boolean comboActive;
	static int comboTimer;
	static byte[] saveData;
	static byte[] settingsData;
	static int saveSlot;
	static byte[] recordBuffer;
	static int recordSize;
	static boolean recordDirty;
	static boolean recordLoaded;
	static int walkDirection;
	static int walkSpeed;
	static int walkTimer;
	static int targetX;
	static int targetY;
	static int[] pathNodes = null;
	static int pathLength;
	static int pathIndex;
	static int[][] pathGrid;
	static int pathCost;
	static int[] openList;
	static int[] closedList;
	static int openCount;
	static int closedCount;
	static SpriteNode pathMarker;
	static int[] npcX;
	static int[] npcY;
	static int[] npcDirection;
	static int[] npcState;
	static int npcCount;
	static int npcIndex;
	static int npcTimer;
	static byte[][] npcScripts;
	static byte[] npcTypes;
	static byte[] npcFlags;
	static byte[] npcFrames;
	static int[] npcSpeeds;
	static byte[][] npcPaths;
	static int[] npcPathPos;
	static int[] npcWait;
	static int npcSelected;
	static Actor npcActor;
	static Actor guideActor;
	static int guideX;
	static int guideY;
	static int guideTimer;
	static boolean guideVisible;
	static SpriteNode guideSprite;
	static int itemCount;
	static int itemIndex;
	static int itemX;
	static int itemY;
	static int itemTimer;
	static SpriteNode[] itemSprites;
	static int[] itemTypes;
	static int[] itemXs;
	static int[] itemYs;
	static int[] itemStates;
	static int[] itemTimers;
	static int[] itemValues;
	static int[] itemFlags;
	static int particleCount;
	static int[] particleX;
	static int[] particleY;
	static int particleTimer;
	static int shakeX;
	static int shakeY;
	static int shakeTimer;
	static byte[] collisionMap;
	static byte[] heightMap;
	static int cameraX3;
	static int cameraY3;
	static int cameraTargetX;
	static int cameraTargetY;
	static int cameraSpeed;
	static int cameraMode;
	static SpriteNode cameraSprite;
	static boolean cameraLocked;
	static int fadeLevel;
	static int fadeSpeed;
	static int fadeColor;
	static int fadeTarget;
	static boolean bonusReady;
	static int bonusLevel;
	static int bonusPoints;
	static int bonusCount;
	static int bonusX;
	static int bonusY;
	static int bonusTimerMax;
	static boolean fadeDone;
	static int sceneId;
	static int cooldown;
	static int sceneTimer;
	static int sceneStep;
	static int sceneCount;
	static byte[] sceneData;
	static byte[] sceneFlags;
	static byte[] levelSpeed;
	static int weatherType;
	static int weatherTimer;
	static int windX;
	static int windY;
	static int windStrength;
	static int ballX;
	static int ballY;
	static int ballHeight;
	static int ballSpeed;
	static int[] ballTrail;
	static int trailLength;
	static int[] trailX;
	static int[] trailY;
	static int[] trailHeight;
	static int[] trailAlpha;
	static short[][] animFrames;
	static short[][] animOffsets;
	static short[][] animDurations;
	static short[][] animSequences;
	static int[][] frameRects;
	static int[][] frameAnchors;
	static int[] animTimers;
	static int animCount;
	static int animIndex;
	static byte[] moduleData;
	static byte[] moduleFlags;
	static byte[] frameData;
	static byte[] sequenceData;
	static byte[] paletteData;
	static int[][] palettes;
	static int[] paletteColors;
	static int[] paletteIndex;
	static byte[] actorFlags;
	static Actor playerActor;
	static Actor partnerActor;
	static Actor cutsceneActor;
	static Actor bridgeLayer;
	static Actor dockUnit;
	static Actor backDoorActor;
	static Actor extraLayerE;
	static Actor bossLayerA;
	static Actor bossLayerB;
	static Actor bossLayerC;
	static Actor bossLayerD;
	static Actor cursorActor;
	static Actor ballActor;
	static Actor shopActor;
	static Actor trainerActor;
	static Actor rivalActor;
	static Actor judgeActor;
	static Actor fanActor;
	static Actor coachActor;
	static Actor visitorActor;
	static int actorCount;
	static int actorIndex;
	static Actor selectedActor;
	static int selectedX;
	static int selectedY;
	static Actor activeLayerA;
	static Actor activeActor;
	static int actorTimer;
	static int actorState;
	static int actorTargetX;
	static int actorTargetY;
	static boolean actorMoving;
	static int moveStepX;
	static int moveStepY;
	static int moveCount;
	static int moveDelay;
	static int jumpHeight;
	static int jumpSpeed;
	static int jumpTimer;
	static int landingX;
	static int[][] landingSpots;
	static boolean paused;
	static int pauseIndex;
	static int pauseTimer;
	static int resumeDelay;
	static int resumeState;
	static int[] keyCodes;
	static int[] keyRepeat;
	static int[] keyTimes;
	static int[] keyMap;
	static int keyRepeatDelay;
	static int keyRepeatRate;
	static int lastKey;
	static int lastKeyTime;
	static byte[] keyBuffer;
	static int[] touchX;
	static int[] touchY;
	static int[] touchWidth;
	static int[] touchHeight;
	static int[] touchActions;
	static int[] touchFlags;
	static boolean fullScreenPending;
	static int touchCount;
	static int touchIndex;
	static int pointerX;
	static int pointerY;
	static int spawnPoint;
	static int spawnCount;
	static int comboCount2;
	/**
	 * Read as four (dx, dy) pairs these are the unit steps up, right, down and left when y grows
	 * downward.
	 */
	static byte[] directionOffsets = {0, -1, 1, 0, 0, 1, -1, 0};
	static Graphics graphics;
	private long frameStartMs;
	static byte[] keyStates;
	static byte[] prevKeyStates;
	static boolean keysLocked;
	static long elapsedMillis;
	private boolean started;
	static int frameCount;
	static long startMillis;
	private static long lastFrameMs;
	static long deltaMs;
	private boolean running = true;
	static boolean soundPaused = false;
	static boolean cardChanged = false;
	static int[] iconOffsets = {0, -10, 0, -4, -4, -6, 4, -6};
	static byte[] specialChars = {46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52,
			-51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37, 38,
			42, 60, 61, 62, -33, -47};
	static int charCount;
	static int[] menuAnchor = {43, 26};
	static boolean menuOpen = false;
	static boolean menuClosing = false;
	/**
	 * Read as four (dx, dy) pairs these are the four orthogonal unit steps.
	 */
	static int[] neighborOffsets = {-1, 0, 1, 0, 0, 1, 0, -1};
	static byte[] shakeOffsets = {0, 0, -1, 0, 1, 0};
	static boolean textReady;
	static int textIndex;
	static Vector spriteList = new Vector(10);
	static Dialog activeDialog = null;
	static int dialogX;
	static int dialogY;
	static int dialogWidth;
	static boolean dialogOpen;
	static boolean dialogModal;
	static boolean dialogPending = false;
	static int dialogPage = 0;
	static int dialogPages = 0;
	static int dialogLine = 0;
	static int dialogLines = 0;
	static boolean tutorialShown = false;
	static boolean tutorialActive = false;
	static boolean helpShown = false;
	static int helpPage = -1;
	static boolean creditsShown = false;
	static boolean creditsActive = false;
	static int creditsOffset = 0;
	static int creditsTimer = 0;
	static boolean exitRequested = false;
	static long pauseStartTime = -1L;
	static String statusText;
	static boolean statusVisible = false;
	public static boolean demoMode = false;
	static int demoTimer = 0;
	static boolean firstRun = true;
	static boolean resetRequested = false;
	static long lastSaveTime = 0L;
	static Dialog pendingDialog = null;
	static int scoreX;
	static int scoreY;
	static int timerX;
	static int timerY;
	static int coinX;
	static int coinY;
	static int lifeX;
	static int lifeY;
	static boolean hudVisible;
	static boolean throwIdle;
	static boolean hudDirty;
	static boolean timerRunning;
	static int resultScore;
	static int resultBonus;
	static int resultTime;
	static int resultRank;
	static int resultCoins;
	static int resultStep;
	static int resultTimer;
	static int rankX;
	static int rankY;
	static int rankFrame;
	static boolean resultShown;
	static boolean recordBroken = false;
	static byte difficulty = 0;
	static int difficultyTimer;
	static boolean levelUp;
	static int levelIndex;
	static int levelCount = 0;
	static int unlockedLevels;
	static int levelProgress;
	static boolean allUnlocked = false;
	static boolean showIntro = true;
	static int introTimer;
	static int introStep;
	static int introFrame;
	static int loadingStep = 0;
	static int loadingTotal;
	static int loadingTimer;
	static int splashStep = 0;
	static int splashTimer;

	/**
	 * throwIdle starts true on each call and is cleared only when one of the throw branches acts
	 * on the input, so other code can tell whether the key input was consumed here.
	 */
	static final void handleThrowInput() throws Exception {
		throwIdle = true;
		if (paused) {
			return;
		}
		// Key 5 at value 1 fires only while a direction is aimed; below stage 17 the same press
		// runs event 27 instead of launching.
		if (keyStates[5] == 1 && throwDirection != -1 && stage >= 17) {
			throwIdle = false;
			int gaugeFrame;
			// power grows as the gauge frame counts down
			throwPower = 16 - ((gaugeFrame = powerGauge.frame) == 0 ? 15 : gaugeFrame - 1);
			throwPower *= 16;
			// Stopping the gauge animation freezes the frame the power was read from.
			powerGauge.animation = -1;
			if (activeActor.action == 11) {
				activeActor.actionTimers[11] = 0;
			}
			// throwDirection is reset to -1 after launching, so a second press does nothing until
			// a new direction is aimed.
			activeActor.launch(throwDirection, throwPower, 5120);
			throwDirection = -1;
			return;
		}
		if (keyStates[5] == 1 && throwDirection != -1) {
			runEvents(27, 0);
			return;
		}
		// Key 6 below zero cancels the aim, but only while the actor's phase is 0 and outside
		// scene 9.
		if (keyStates[6] < 0 && activeActor.phase == 0 && sceneId != 9) {
			throwIdle = false;
			// Two stage and action pairs step the stage back by one tutorial position and show a
			// speech line; the scroll speed is forced positive so the message scrolls forward
			// again.
			if (stage == 17 && activeActor.action == 9) {
				stage = 14;
				showSpeech(1, null, 2, 0, 0);
				messageScrollSpeed = Math.abs(messageScrollSpeed);
			} else if (stage == 55 && activeActor.action == 11) {
				stage = 54;
				showSpeech(1, null, 5, 0, 0);
				messageScrollSpeed = Math.abs(messageScrollSpeed);
			}
			resetThrow();
			powerGauge.animation = -1;
			throwDirection = -1;
		}
	}

	static final void initBuffers() {
		// 264 = 12 tiles × 22 pixels, so the buffer holds exactly one screen window of tiles and
		// tile positions wrap modulo 264.
		backBuffer = Image.createImage(264, 264);
		backBuffer2 = backBuffer.getGraphics();

		// The -1 markers make the first scrollTo take the full-repaint branch.
		keyState = -1;
		lastTileY = -1;

		eventArgE = -1;
		eventArgF = -1;

		charBuffer = new byte[144];
	}

	/**
	 * cameraX and cameraY are in map units; shifting right by 4 gives the tile index, since each
	 * tile spans 16 units.
	 */
	static final void scrollTo(final int cameraX, final int cameraY) {
		final int tileX = cameraX >> 4;
		final int tileY = cameraY >> 4;
		final int prevTileX = eventArgE >> 4;
		final int prevTileY = eventArgF >> 4;
		// Still in the same tile: the buffer is already correct, so only the fine position is
		// stored for the next direction test.
		if (tileX == keyState && tileY == lastTileY) {
			keyState = tileX;
			lastTileY = tileY;
			eventArgE = cameraX;
			eventArgF = cameraY;
			return;
		}
		// A first call, or a jump of 12 or more tiles on either axis, leaves no overlap with the
		// old window, so all 12×12 tiles are redrawn.
		if (keyState == -1 && lastTileY == -1 || Math.abs(tileX - prevTileX) >= 12 || Math.abs(tileY - prevTileY) >= 12) {
			repaintTiles(tileX, tileY, tileX + 12, tileY + 12);
		} else {
			// only redraw the column and row strips that scrolled into view
			final int minX = cameraX >= eventArgE ? prevTileX : tileX;
			final int minY = cameraY >= eventArgF ? prevTileY : tileY;
			// minX and maxX are the smaller and larger of the old and new tile columns, and
			// likewise minY and maxY for rows.
			final int maxX = tileX + prevTileX - minX;
			final int maxY = tileY + prevTileY - minY;
			// The column strip covers the newly exposed columns over the full 12-row height.
			// Example, camera moving from x 0 to x 20 with y unchanged: tile column goes 0 to 1,
			// so minX=0, maxX=1, columnStart=12, columnEnd=13, and column 12 is repainted over
			// rows 0 to 11.
			int columnStart = eventArgE < cameraX ? minX + 12 : minX;
			int columnEnd = columnStart - minX + maxX;
			// When the tile column did not change but x moved, the empty range is widened to one
			// column: inside the leading edge when moving right, at the current column when moving
			// left.
			if (columnStart == columnEnd) {
				if (cameraX > eventArgE) {
					--columnStart;
				} else if (cameraX < eventArgE) {
					++columnEnd;
				}
			}
			final int columnTop = eventArgF <= cameraY ? maxY : minY;
			repaintTiles(columnStart, columnTop, columnEnd, columnTop + 12);
			// The row strip spans only the columns shared by the old and new windows, from maxX to
			// minX+12, so it never overlaps the column strip. In the example above rowStart and
			// rowEnd are both 0 with y unchanged, so repaintTiles draws nothing for it.
			final int rowLeft = maxX;
			final int rowRight = minX + 12;
			int rowStart = eventArgF < cameraY ? minY + 12 : minY;
			int rowEnd = eventArgF < cameraY ? maxY + 12 : maxY;
			if (rowStart == rowEnd) {
				if (cameraY > eventArgF) {
					--rowStart;
				} else if (cameraY < eventArgF) {
					++rowEnd;
				}
			}
			repaintTiles(rowLeft, rowStart, rowRight, rowEnd);
		}
		// The new tile and position are stored on every path, so the next call compares against
		// this frame.
		keyState = tileX;
		lastTileY = tileY;
		eventArgE = cameraX;
		eventArgF = cameraY;
	}

	/**
	 * right and bottom are exclusive and are clamped to the map size; left and top are used as
	 * given.
	 */
	static final void repaintTiles(int left, int top, int right, int bottom) {
		if (right > mapWidth2) {
			right = mapWidth2;
		}
		if (bottom > mapHeight2) {
			bottom = mapHeight2;
		}
		// An empty span on either axis draws nothing.
		if (left != right && top != bottom) {
			// The clip is reset to the whole buffer because drawRegion respects whatever clip the
			// Graphics last held.
			backBuffer2.setClip(0, 0, 264, 264);
			for (int column = left; column < right; ++column) {
				for (int row = top; row < bottom; ++row) {
					final int index = column + row * mapWidth2;
					// Modulo 264 puts each map tile in a fixed buffer slot (column mod 12, row mod
					// 12), which is what makes the buffer wrap as the camera scrolls.
					final int drawX = column * 22 % 264;
					final int drawY = row * 22 % 264;
					// four 2-bit transforms are packed into each byte
					final int transform = bufferB[index >> 2] >> (3 - (index & 3) << 1) & 3;
					final int tile = bufferA[index] & 0xFF;
					backBuffer2.drawRegion(images[tile], 0, 0, 22, 22, transform, drawX, drawY, 20);
					if (bufferB2 != null) {
						final int overlayTile = bufferB2[index] & 0xFF;
						final int overlayTransform = bufferD[index >> 2] >> (3 - (index & 3) << 1) & 3;
						if (overlayTile != 0) {
							backBuffer2.drawRegion(images[overlayTile], 0, 0, 22, 22, overlayTransform, drawX, drawY, 20);
						}
					}
				}
			}
			return;
		}
	}

	static final void drawWrappedBackground(final int dest_x, final int dest_y) {
		// the back buffer wraps around, so it is drawn in four pieces
		final int srcX = ((cameraX3 >> 8) * 22 >> 4) % 264;
		final int srcY = ((cameraY3 >> 8) * 22 >> 4) % 264;
		final int firstWidth = 264 - srcX;
		// secondWidth equals srcX, so the wrapped pieces start at buffer column 0 (srcX -
		// secondWidth). Example srcX=100: 164 pixels from column 100 are drawn at dest_x, then 100
		// pixels from column 0 at dest_x+164.
		final int secondWidth = 264 - firstWidth;
		final int firstHeight = 264 - srcY;
		final int secondHeight = 264 - firstHeight;
		graphics.drawRegion(backBuffer, srcX, srcY, firstWidth, firstHeight, 0, dest_x + 0, dest_y + 0, 20);
		graphics.drawRegion(backBuffer, srcX - secondWidth, srcY, secondWidth, firstHeight, 0, dest_x + firstWidth, dest_y + 0, 20);
		graphics.drawRegion(backBuffer, srcX, srcY - secondHeight, firstWidth, secondHeight, 0, dest_x, dest_y + firstHeight, 20);
		graphics.drawRegion(backBuffer, srcX - secondWidth, srcY - secondHeight, secondWidth, secondHeight, 0, dest_x + firstWidth,
				dest_y + firstHeight, 20);
	}

	/**
	 * Unlike the back buffer, this layer is drawn to the screen Graphics each call, only at cells
	 * whose charBuffer byte is nonzero.
	 */
	static final void drawTileLayer(final byte[] tiles, final byte[] transforms, final int x, final int y) {
		final int firstColumn = cameraX3 >> 8 >> 4;
		final int firstRow = cameraY3 >> 8 >> 4;
		// The position inside the first tile (0–15 map units) is scaled to pixels; 15 gives
		// 15×22/16 = 20, so the grid shifts by up to one tile minus a few pixels.
		final int fineX = cameraX3 >> 8 & 0xf;
		final int fineY = cameraY3 >> 8 & 0xf;
		final int offsetX = fineX * 22 / 16;
		final int offsetY = fineY * 22 / 16;
		for (int i = 0; i < 12; ++i) {
			// i runs over columns and j over rows; charBuffer is indexed i + j×12, matching that
			// order.
			for (int j = 0; j < 12; ++j) {
				if (charBuffer[i + j * 12] != 0) {
					final int index = i + firstColumn + (j + firstRow) * mapWidth2;
					final int drawX = x + i * 22 - offsetX;
					final int drawY = y + j * 22 - offsetY;
					final int tile = tiles[index] & 0xFF;
					// Same 2-bit unpacking as repaintTiles, read from the transform array passed
					// in.
					final int transform = transforms[index >> 2] >> (3 - (index & 3) << 1) & 3;
					graphics.drawRegion(images[tile], 0, 0, 22, 22, transform, drawX, drawY, 20);
				}
			}
		}
	}

	/**
	 * Every case except 7 first releases the current actor pair and, unless Actor.mode is 21, sets
	 * mode 77 and marks it dirty and pending. Case 7 does this only when cutsceneActor.status is
	 * 1. fullScreenPending is set whatever n is, including values with no case.
	 */
	static final void showCard(final int n) {
		fullScreenPending = true;
		System.out.println(new StringBuffer().append("card_id===").append(n).toString());
		switch (n) {
		case 0: {
			if (activeActor != null || activeLayerA != null) {
				activeActor.deactivate();
				if (activeLayerA != null) {
					activeLayerA.release();
				}
				if (Actor.mode != 21) {
					Actor.setMode(77);
					Actor.dirty = true;
					Actor.pendingMode = 77;
				}
			}
			// Cases 0 to 3 make the first actor of a pair the controlled one (role 1) and the
			// second a passive partner (role 0). They centre the camera on it, enter state 2 and
			// focus the cursor on its part 1 with animation 11.
			activeActor = dockUnit;
			activeActor.role = 1;
			activeLayerA = bridgeLayer;
			activeLayerA.role = 0;
			setFollowTarget2(activeActor, 0, 0);
			setState2(2);
			final SpriteNode lg = activeActor.parts[1];
			cursorSprite.setAnimation(11);
			idleTimer = 60;
			focusActor = lg;
			cardChanged = true;
			return;
		}
		case 1: {
			if (activeActor != null || activeLayerA != null) {
				activeActor.deactivate();
				if (activeLayerA != null) {
					activeLayerA.release();
				}
				if (Actor.mode != 21) {
					Actor.setMode(77);
					Actor.dirty = true;
					Actor.pendingMode = 77;
				}
			}
			activeActor = extraLayerE;
			activeActor.role = 1;
			activeLayerA = backDoorActor;
			activeLayerA.role = 0;
			setFollowTarget2(activeActor, 0, 0);
			setState2(2);
			final SpriteNode lg2 = activeActor.parts[1];
			cursorSprite.setAnimation(11);
			idleTimer = 60;
			focusActor = lg2;
			cardChanged = true;
			return;
		}
		case 2: {
			if (activeActor != null || activeLayerA != null) {
				activeActor.deactivate();
				if (activeLayerA != null) {
					activeLayerA.release();
				}
				if (Actor.mode != 21) {
					Actor.setMode(77);
					Actor.dirty = true;
					Actor.pendingMode = 77;
				}
			}
			// If the boss actor's phase is no longer 0 it cannot be taken over; control returns to
			// state 0 with the ball actor's role set to 1.
			if (bossLayerD.phase != 0) {
				ballActor.role = 1;
				setState2(0);
				return;
			}
			activeActor = bossLayerD;
			activeActor.role = 1;
			activeLayerA = bossLayerC;
			activeLayerA.role = 0;
			setFollowTarget2(activeActor, 0, 0);
			setState2(2);
			final SpriteNode lg3 = activeActor.parts[1];
			cursorSprite.setAnimation(11);
			idleTimer = 60;
			focusActor = lg3;
			cardChanged = true;
			if (Actor.mode != 21) {
				Actor.playEffect(6, 200);
			}
			// At stage 54 the camera target is cleared after switching, so the view stops
			// following this actor.
			if (stage == 54) {
				clearCameraTarget();
				return;
			}
			break;
		}
		case 3: {
			if (activeActor != null || activeLayerA != null) {
				activeActor.deactivate();
				if (activeLayerA != null) {
					activeLayerA.release();
				}
				if (Actor.mode != 21) {
					Actor.setMode(77);
					Actor.dirty = true;
					Actor.pendingMode = 77;
				}
			}
			if (bossLayerB.phase != 0) {
				ballActor.role = 1;
				setState2(0);
				return;
			}
			activeActor = bossLayerB;
			activeActor.role = 1;
			activeLayerA = bossLayerA;
			activeLayerA.role = 0;
			setFollowTarget2(activeActor, 0, 0);
			setState2(2);
			final SpriteNode lg4 = activeActor.parts[1];
			cursorSprite.setAnimation(11);
			idleTimer = 60;
			focusActor = lg4;
			cardChanged = true;
			if (Actor.mode != 21) {
				Actor.playEffect(6, 200);
				return;
			}
			break;
		}
		case 4: {
			if (activeActor != null || activeLayerA != null) {
				activeActor.deactivate();
				if (activeLayerA != null) {
					activeLayerA.release();
				}
				if (Actor.mode != 21) {
					Actor.setMode(77);
					Actor.dirty = true;
					Actor.pendingMode = 77;
				}
			}
			activeActor = ballActor;
			activeActor.role = 4;
			activeLayerA = cursorActor;
			activeLayerA.role = 0;
			// In mode 1 the ball is placed at the map cell given by levelSpeed entries 29 and 30.
			// Tile × 16 + 8 is the cell centre in map units, shifted into the 8-bit fixed point
			// used for positions; tile 3 gives 56, stored as 14336.
			if (gameMode == 1) {
				activeActor.posX = levelSpeed[29] * 16 + 8 << 8;
				activeActor.posY = levelSpeed[30] * 16 + 8 << 8;
			}
			setFollowTarget2(activeActor, 0, 0);
			setState2(6);
			// The ball focuses on part 0 with cursor animation 9, unlike the pair cases, which use
			// part 1 and animation 11.
			final SpriteNode lg5 = activeActor.parts[0];
			cursorSprite.setAnimation(9);
			idleTimer = 60;
			focusActor = lg5;
			runEvents(32, 0);
			if (Actor.mode != 21) {
				Actor.playEffect(6, 200);
			}
			cardChanged = true;
			return;
		}
		case 5:
			if (activeActor != null || activeLayerA != null) {
				activeActor.deactivate();
				if (activeLayerA != null) {
					activeLayerA.release();
				}
				if (Actor.mode != 21) {
					Actor.setMode(77);
					Actor.dirty = true;
					Actor.pendingMode = 77;
				}
			}
			// Case 5 only releases the pair and starts a 10-tick cooldown with fadeDone set; no
			// new actor is chosen.
			cooldown = 10;
			fadeDone = true;
			return;
		case 6:
			// Case 6 also nulls both references and then clears every Actor lock field, so nothing
			// stays locked from the previous pair.
			if (activeActor != null || activeLayerA != null) {
				activeActor.deactivate();
				activeActor = null;
				if (activeLayerA != null) {
					activeLayerA.release();
				}
				activeLayerA = null;
				if (Actor.mode != 21) {
					Actor.setMode(77);
					Actor.dirty = true;
					Actor.pendingMode = 77;
				}
			}
			Actor.lockId = -1;
			Actor.lockRef = -1;
			Actor.lockFlag = false;
			Actor.locked = false;
			Actor.setMode(77);
			activeActor = ballActor;
			activeActor.role = 6;
			activeActor.posX = levelSpeed[29] * 16 + 8 << 8;
			activeActor.posY = levelSpeed[30] * 16 + 8 << 8;
			setFollowTarget2(activeActor, 0, 0);
			// spawnPoint is reset to -1 before pickSpawnPoint chooses a new one.
			spawnPoint = -1;
			setState2(17);
			pickSpawnPoint();
			runEvents(47, 0);
			break;
		case 7:
			// Case 7 requires cutsceneActor.status 1; otherwise it falls back to state 0 without
			// releasing the current pair.
			if (cutsceneActor.status != 1) {
				setState2(0);
				ballActor.role = 1;
				return;
			}
			if (activeActor != null || activeLayerA != null) {
				activeActor.deactivate();
				if (activeLayerA != null) {
					activeLayerA.release();
				}
				if (Actor.mode != 21) {
					Actor.setMode(77);
					Actor.dirty = true;
					Actor.pendingMode = 77;
				}
			}
			setState2(5);
			playerX = 122;
			playerY = 159;
			playerSprite.setAnimation(0);
			lastSelectedSlot = -1;
			bestScore = 0;
			Actor.paused = false;
			Actor.setMode(77);
			Actor.showEffect(35);
			cursorSprite.setAnimation(8);
			idleTimer = 60;
			focusActor = null;
			cardChanged = true;
			return;
		default:
			break;
		}
	}

	/**
	 * Called each tick for the selection bar. frameIndex is the highlighted slot in actionData,
	 * and hintPrevious is the slot whose markers are moved this tick.
	 */
	static final void updateHints() {
		if (paused) {
			// While paused, the only work is letting confirm animation 17 finish and switch to 16;
			// the redraw bits are still set so the paused screen is repainted.
			if (playerSprite.animation == 17 && playerSprite.isAnimationDone()) {
				playerSprite.setAnimation(16);
			}
			redrawFlags |= 0xB;
			return;
		}
		final byte leftKey = keyStates[3];
		final byte rightKey = keyStates[4];
		// Animation 17 is the confirm animation; once it ends, the card for the highlighted slot
		// is applied through showCard.
		if (playerSprite.animation == 17) {
			if (playerSprite.isAnimationDone()) {
				showCard(actionData[frameIndex]);
			}
		} else if (rightKey == 1 || rightKey > 5 && (rightKey & 1) == 0) {
			hintPrevious = frameIndex;
			// Selection wraps at both ends: from actionCount-1 right goes to 0, and from 0 left
			// goes to actionCount-1.
			frameIndex = frameIndex == actionCount - 1 ? 0 : frameIndex + 1;
			playerSprite.frame = 0;
			playerSprite.frameTime = 0;
		} else if (leftKey == 1 || leftKey > 5 && (leftKey & 1) == 0) {
			hintPrevious = frameIndex;
			frameIndex = frameIndex == 0 ? actionCount - 1 : frameIndex - 1;
			playerSprite.frame = 0;
			playerSprite.frameTime = 0;
		} else if (keyStates[5] < 0) {
			// The confirm key opens popup 292 whenever coinCount is not negative. Otherwise popup
			// 293 opens for slot type 3 while bonusReady, or for type 6 while comboCount2 is
			// positive. Any other slot plays confirm animation 17, and showCard runs when that
			// finishes.
			if (coinCount >= 0) {
				selectedOption = -1;
				popupType = -1;
				setState2(0);
				System.out.println("*************** open pupup 1***************");
				showPopup(0, 292, -1, 0, 3, 1, -1, -1);
				ballActor.role = 1;
			} else if (actionData[frameIndex] == 3 && bonusReady || actionData[frameIndex] == 6 && comboCount2 > 0) {
				selectedOption = -1;
				popupType = -1;
				setState2(0);
				System.out.println("*************** open pupup 2***************");
				showPopup(0, 293, -1, 0, 3, 1, -1, -1);
				ballActor.role = 1;
			} else {
				hintPrevious = frameIndex;
				playerSprite.setAnimation(17);
			}
		} else if (keyStates[1] < 0) {
			setState2(0);
			ballActor.role = 1;
		}
		if (hintPrevious != -1) {
			// Slots are 38 pixels apart from x=29; pixels are turned into map units (× 16 / 22)
			// and then into fixed point. Slot 2 gives x 105, so 76 units, stored as 19456.
			final int slotX = 29 + hintPrevious * 38;
			final int baseAnimation = 0;
			anchorSprite.x = slotX * 16 / 22 << 8;
			anchorSprite.y = 212 << 8;
			anchorSprite.index = hintPrevious;
			anchorSprite.scene = sceneId;
			anchorSprite.setAnimation(2);
			focusSprite.x = slotX * 16 / 22 << 8;
			focusSprite.y = 212 << 8;
			focusSprite.index = hintPrevious;
			// Each slot type owns three consecutive animations; the one at offset 2 in its group
			// is shown.
			focusSprite.setAnimation(baseAnimation + actionData[hintPrevious] * 3 + 2);
		}
		System.out.println("openHint %%%%%%%%%%%%% 1");
		// The visual effect id is 187 plus the highlighted slot's type, so it follows the current
		// selection.
		openVisualEffect(187 + actionData[frameIndex]);
		redrawFlags |= 0xB;
	}

	static final void updateClockHands() throws Exception {
		// Hour runs 0–11 and minute 0–59 from elapsedMillis, so the clock repeats every 12 hours.
		clockHour = (int) (elapsedMillis / 3600000L % 12L);
		clockMinute = (int) (elapsedMillis / 60000L % 60L);
		// angles run over 256 steps per turn, 64 being a quarter turn
		int i = 256 - clockHour * 256 / 12 + 64;
		while (i > 256) {
			i -= 256;
		}
		// The hour hand is 5 long, and its x and y offsets go in handDxMinute and clockMinutes; y
		// is negated because screen y grows downward.
		handDxMinute = MathTable.cos(i) * 5;
		clockMinutes = MathTable.sin(i) * 5;
		clockMinutes *= -1;
		// The shifts divide the table products by 256 to get pixel offsets.
		handDxMinute >>= 8;
		clockMinutes >>= 8;
		int j = 256 - clockMinute * 256 / 60 + 64;
		while (j > 256) {
			j -= 256;
		}
		// The minute hand uses the same steps with length 8, and its offsets go in bonusTimer and
		// bonusTimer2. Minute 15 gives 256 - 64 + 64 = 256.
		bonusTimer = MathTable.cos(j) * 8;
		bonusTimer2 = MathTable.sin(j) * 8;
		bonusTimer2 *= -1;
		bonusTimer >>= 8;
		bonusTimer2 >>= 8;
	}
}
