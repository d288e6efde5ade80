/*
 * Loads a level one step at a time: each call to loadStep runs one numbered step covering map,
 * sprites, tilesets, sprite builds, sounds, music, text, actors, scripts, scroll layers, camera,
 * HUD and extra data, and ends with a garbage collection. The steps share their state through
 * static fields, and later steps depend on earlier ones. Steps 1 and 5 both walk spriteLoadList
 * using hintCount as a cursor, and step 6 walks soundLoadList the same way. Step 0 allocates a
 * scratch SpriteSheet.pixels array that step 5 releases. Actors created in steps 10 and 11 are
 * used by the camera, script and scroll steps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	static boolean needsRedraw2;
	static long frameTime;
	static int gameState;
	static int hintCount;
	static int loadProgress;
	static String statusText;
	static String currentName;
	static int cheatState;
	static boolean canSleep;
	static SpriteSheet[] sprites2;
	static SpriteSheet hudSheet;
	static SpriteSheet altOverlaySprite;
	/**
	 * Filled in step 2 from resource blocks whose indices come from levelConfig[21] and
	 * levelConfig[22].
	 */
	static byte[] bufferA;
	static byte[] bufferB;
	static byte[] bufferB2;
	static byte[] bufferD;
	static int mapWidth2;
	static int mapHeight2;
	static Image[] images;
	static byte[] bufferZ;
	static Graphics backBuffer2;
	static int eventArgE;
	static int eventArgF;
	static int gameMode;
	static int menuSelection;
	static Image[] hudImages;
	static StringBuffer logBuffer;
	static SpriteSheet font;
	static int difficulty;
	static boolean resetPending;
	static SpriteNode iconSprite;
	static SpriteNode cursorSprite;
	static SpriteNode bossSprite;
	static SpriteNode arrowSprite;
	static int redrawFlags;
	static int barValueA;
	static int barValueB;
	static int animFrame;
	static int barWidth;
	static int barScale;
	static int cursorIndex;
	static int comboCount;
	static int frameIndex;
	static int hintPrevious;
	static SpriteNode anchorSprite;
	static SpriteNode focusSprite;
	static int popupTimer;
	static int popupType;
	static int cameraSlot;
	static int actionState;
	static int fadeSteps;
	static boolean busy;
	static boolean fadeDone;
	static SpriteNode backgroundSprite;
	static int stage;
	static boolean fireHeld;
	static boolean announceNext;
	static short[] enemyFrames;
	static SpriteNode cameraSprite;
	static int alertCount;
	static Actor hudLayer;
	static int cooldown;
	static int coinCount;
	static int clockMinutes;
	static SpriteNode bossSprite2;
	static int accelVelocity;
	static int chainIndex;
	static boolean coinFlag;
	static int coinStep;
	static SpriteNode cursorSprite2;
	static int actionOffsetY;
	static SpriteNode playerSprite;
	static int playerX;
	static int playerY;
	static SpriteNode animSprite;
	static int jumpCount;
	static int jumpHeight;
	static int aimX;
	static int aimY;
	static int bumpCount;
	static int[] blockedRect;
	static int comboCount2;
	static int balanceStep;
	static int actionCode;
	static int beamWidth;
	static int beamHeight;
	static int[][] dirRects;
	static int[] frameIndex2;
	static int cooldown2;
	static boolean isMoving;
	static int entryIndex;
	static byte[] collected;
	static int entryScore;
	static byte[] dialogData;
	static int cameraMode;
	static boolean followingPath;
	static boolean frisbeeActive;
	static int comboCount3;
	static int focusRow;
	static int focusCol;
	/**
	 * Holds three pairs of ints; step 18 either sets every entry to -1 or starts the first pair
	 * from the first positive entry in collected.
	 */
	static int[] pathNodes = null;
	static int exitFlag;
	static int[][] pathTable;
	static int moveCounter;
	static int[] pathX;
	static int[] pathY;
	static int deathTimer;
	static SpriteNode animSprite2;
	static int[] particleX;
	static int[] particleY;
	static int[] effectLife;
	static int[] effectKind;
	static int hintTimer;
	static byte[][] dialogData2;
	static byte[] dataBlockA;
	static byte[] dataBlockB;
	static byte[] dataBlockC;
	static int[] dataIntsA;
	static byte[][] animFrames;
	static int[] debrisX;
	static int[] debrisY;
	static SpriteNode bossSprite3;
	static int dialogIndex;
	static int dialogFrame;
	static int dialogTimer;
	static int clickX;
	static int clickY;
	static int effectCount;
	static int cutsceneTimer;
	static byte[] patternIdx;
	/**
	 * The camera position and its limits use fixed point with 8 fractional bits, as the << 8 in
	 * step 14 shows.
	 */
	static int cameraX3;
	static int cameraY3;
	static int maxCameraX2;
	static int maxCameraY;
	static int mapWidth;
	static int mapHeight;
	static boolean soundOn;
	static int bonusLevel;
	static int difficulty2;
	static boolean bonusReady;
	static boolean alarmFlag;
	static int sceneId;
	static int hintPending;
	static int lastRoom;
	static byte[] spriteLoadList;
	static byte[] soundLoadList;
	static byte[] levelConfig;
	static int scrollBase;
	static int scrollPos;
	static int scrollTarget;
	static int[] layerBuffer;
	static byte[] startRows;
	static byte[] layerTileSizes;
	static byte[] layerTileCounts;
	static int[][] layerData;
	static Actor leadActor;
	static Actor goalActor;
	static Actor kind3Actor;
	static Actor kind4Actor;
	static Actor kind5Actor;
	static Actor kind6Actor;
	static Actor kind7Actor;
	static Actor kind8Actor;
	static Actor kind9Actor;
	static Actor kind10Actor;
	static Actor kind11Actor;
	static Actor kind12Actor;
	static Actor kind13Actor;
	static Actor kind14Actor;
	static Actor kind16Actor;
	static Actor kind17Actor;
	static Actor kind15Actor;
	static Actor kind18Actor;
	static Actor kind19Actor;
	static Actor cameraTarget;
	static int cameraOffsetX;
	static int cameraOffsetY;
	static Actor firstSideActor;
	static Actor secondSideActor;
	static int lastEvent;
	static int lastEventArg;
	static int lastEventTarget;
	static boolean inputEnabled;
	static int presetRect0;
	static int presetRect1;
	static int presetRect2;
	static int presetRect3;
	static boolean stageCleared;
	static int colorVariant;
	static int hudCounter;
	static long elapsedTime;
	static int spareCounter;

	// Runs one step of level loading; steps that walk a load list step gameState back to repeat.
	static final void loadStep(int step) throws Exception {
		switch (step) {
			case 0:
				// A positive coinCount equal to the scene being loaded is cleared here, so the
				// coinCount <= 0 checks in later steps treat this scene as a normal load.
				if (coinCount > 0 && coinCount == sceneId) {
					coinCount = 0;
				}
				// Scratch pixel array used while sprites are built; step 5 sets it back to null.
				// It is created again only when it is null, so a load that stopped part-way reuses
				// the old array.
				if (SpriteSheet.pixels == null) {
					SpriteSheet.pixels = new int[5120];
				}
				loadMap(sceneId);
				loadMapData();
				// In scene 4 the goal tile in levelConfig[31] and levelConfig[32] is overridden
				// from block 10 of "/12".
				if (sceneId == 4) {
					Resources.open("/12");
					byte[] entries = readBlock(10);
					Resources.close();
					// The entries are triples of room, tile X and tile Y. The loop does not stop
					// at a match, so the last triple whose room equals lastRoom wins, and if
					// nothing matches the tile from loadMapData is kept.
					for (int n = 0; n < entries.length / 3; n++) {
						if (entries[n * 3] == lastRoom) {
							levelConfig[31] = entries[n * 3 + 1];
							levelConfig[32] = entries[n * 3 + 2];
						}
					}
				}
				needsRedraw2 = false;
				alarmFlag = false;
				hintPending = -1;
				fireHeld = false;
				announceNext = false;
				busy = false;
				fadeDone = false;
				// Once stage reaches 50, bonusReady stays set, and every later load of scene 0
				// raises difficulty2. Step 5 uses difficulty2 as the variant for sprites 23 and
				// 24, and step 11 gives it to the kind 8 and 9 units.
				if (sceneId == 0) {
					if (stage == 50) {
						bonusReady = true;
					}
					if (bonusReady) {
						difficulty2++;
					}
				}
				break;
			case 1:
				{
					byte spriteId = spriteLoadList[hintCount++];
					// In scene 14, sprite 2 is read straight from block 2 of "/1" instead of going
					// through loadSprite.
					if (sceneId == 14 && spriteId == 2) {
						Resources.open("/1");
						byte[] data = Resources.read(2);
						sprites2[2] = new SpriteSheet();
						sprites2[2].load(data, 0);
					} else {
						loadSprite(spriteId);
					}
					new StringBuffer().append("after sprite [").append(spriteId).append("] loading").toString();
					// Each call handles one list entry and advances hintCount. Only after the last
					// entry are resources closed and the cursor reset to 0, so step 5 can walk the
					// same list from the start.
					if (hintCount < spriteLoadList.length) {
						gameState--;
						break;
					}
					Resources.close();
					hintCount = 0;
					break;
				}
			case 2:
				{
					byte tilesetId = levelConfig[20];
					byte overlayId = levelConfig[23];
					byte firstBlock = levelConfig[21];
					byte secondBlock = levelConfig[22];
					loadTileset(tilesetId);
					// A value of -1 means the block set is absent. Otherwise each set spans three
					// consecutive resource indices: the first two are joined into one buffer and
					// the third is read on its own.
					if (firstBlock != -1) {
						bufferA = readJoined(firstBlock, firstBlock + 1);
						bufferB = Resources.read(firstBlock + 2);
					}
					if (secondBlock != -1) {
						bufferB2 = readJoined(secondBlock, secondBlock + 1);
						bufferD = Resources.read(secondBlock + 2);
					}
					Resources.close();
					// Resources are closed before the overlay is loaded, so loadOverlay works
					// outside the tileset resource.
					if (overlayId != -1) {
						loadOverlay(overlayId);
					}
					break;
				}
			case 3:
				// hintCount is reset here as well, which protects step 5 even if step 1 was left
				// before it finished its list.
				buildMap();
				hintCount = 0;
				break;
			case 4:
				// Shared actor state is set up only for a level with levelConfig[0] zero and
				// levelConfig[5] set, with no positive coinCount, and outside scene 9.
				if (levelConfig[0] == 0 && levelConfig[5] != 0 && coinCount <= 0 && sceneId != 9) {
					Actor.initShared();
				}
				break;
			case 5:
				{
					byte spriteId;
					// A variant is chosen for each sprite id. The boolean passed is true only on
					// the last buildSprite call made for that id, except sprite 61, which always
					// passes false.
					if ((spriteId = spriteLoadList[hintCount++]) == 43) {
						if (sceneId != 5 && sceneId != 12 && sceneId != 7) {
							buildSprite(spriteId, 1, true);
						} else {
							buildSprite(spriteId, 1, false);
							buildSprite(spriteId, 2, true);
						}
						new StringBuffer().append("after sprite [").append(spriteId).append("] build").toString();
					} else if (spriteId == 2 && sceneId == 14) {
						// This branch is tested before the general 0-3 branch below, so sprite 2
						// in scenes 14 and 6 builds every variant (4 and 6 of them) instead of
						// using bonusLevel.
						for (int n = 0; n < 4; n++) {
							buildSprite(2, n, n == 3);
							new StringBuffer().append("after sprite [").append(spriteId).append("] build").toString();
						}
					} else if (spriteId == 2 && sceneId == 6) {
						for (int n = 0; n < 6; n++) {
							buildSprite(spriteId, n, n == 5);
							new StringBuffer().append("after sprite [").append(spriteId).append("] build").toString();
						}
					} else if (spriteId == 61) {
						// Sprite 61 builds only in scenes 1 and 2, and the variant is offset by 5
						// in scene 2: a colorVariant of 2 gives variant 7 there. In any other
						// scene nothing is built for it.
						if (sceneId == 1) {
							buildSprite(spriteId, colorVariant, false);
						} else if (sceneId == 2) {
							buildSprite(spriteId, 5 + colorVariant, false);
						}
						new StringBuffer().append("after sprite [").append(spriteId).append("] build").toString();
					} else if (spriteId == 5) {
						buildSprite(spriteId, sceneId, true);
						new StringBuffer().append("after sprite [").append(spriteId).append("] build").toString();
					} else if (spriteId != 23 && spriteId != 24) {
						// Sprites 36 and 37 take their variant from patternIdx[0] and
						// patternIdx[1]. Step 22 sets patternIdx to null, so this step must run
						// before it.
						if (spriteId != 2 && spriteId != 1 && spriteId != 0 && spriteId != 3) {
							if (spriteId >= 36 && spriteId <= 37) {
								buildSprite(spriteId, patternIdx[spriteId - 36], true);
								new StringBuffer().append("after sprite [").append(spriteId).append("] build").toString();
							} else {
								buildSprite(spriteId, 0, true);
								new StringBuffer().append("after sprite [").append(spriteId).append("] build").toString();
							}
						} else {
							buildSprite(spriteId, bonusLevel, true);
							new StringBuffer().append("after sprite [").append(spriteId).append("] build").toString();
						}
					} else {
						buildSprite(spriteId, difficulty2, true);
						new StringBuffer().append("after sprite [").append(spriteId).append("] build").toString();
					}
					// When the list is done it is dropped together with the scratch pixels from
					// step 0, so any later sprite build needs step 0 to run again.
					if (hintCount < spriteLoadList.length) {
						gameState--;
						break;
					}
					hintCount = 0;
					spriteLoadList = null;
					SpriteSheet.pixels = null;
					System.gc();
					break;
				}
			case 6:
				{
					// With no sound list the whole step is skipped; hintCount is already 0 from
					// the end of step 5.
					if (soundLoadList == null) {
						break;
					}
					byte soundId = soundLoadList[hintCount++];
					Resources.loadSound("/11", soundId);
					new StringBuffer().append("after sound [").append(soundId).append("] loading").toString();
					if (hintCount < soundLoadList.length) {
						gameState--;
						break;
					}
					// The sounds are registered once, after the last one is loaded, and only then
					// is the sound resource closed.
					Resources.registerSounds("/11", 15);
					Resources.close();
					hintCount = 0;
					break;
				}
			case 7:
				Resources.loadMusic("/6", 2);
				hintCount = 0;
				break;
			case 8:
				Resources.loadText("/7", 0, 1, -1);
				break;
			case 9:
				font = sprites2[43];
				setFont(0, font);
				Resources.close();
				break;
			case 10:
				// In every branch of this step, actors are created only when coinCount is not
				// positive.
				if (levelConfig[3] != 0 && coinCount <= 0) {
					kind3Actor = new Actor(3, 6);
					kind3Actor.place(0, 93, 119);
				}
				if (levelConfig[4] != 0 && coinCount <= 0) {
					int startX = 0;
					// The lead actor starts at x 0, on startRows[0] plus 150 in scene 9, or plus
					// 10 with another 8 in scenes 10 and 8.
					int startY = startRows[0];
					if (sceneId == 9) {
						startY += 150;
					} else {
						startY += 10;
						if (sceneId == 10 || sceneId == 8) {
							startY += 8;
						}
					}
					leadActor = new Actor(0, 6);
					leadActor.place(0, 0, startY);
				}
				if (levelConfig[5] != 0 && coinCount <= 0) {
					byte tileX = levelConfig[31];
					byte tileY = levelConfig[32];
					// Tile coordinates become pixel centres of 16-pixel tiles: tile 5 gives 5*16+8
					// = 88.
					int goalX = tileX * 16 + 8;
					int goalY = tileY * 16 + 8;
					int unusedX = 0;
					int unusedY = 0;
					int kind;
					int count;
					// Scenes 5, 6, 7, 12, 13 and 9 each have their own goal kind with one or two
					// units; every other scene uses kind 1 with 8 units.
					if (sceneId == 5) {
						kind = 2;
						count = 1;
					} else if (sceneId == 6) {
						kind = 20;
						count = 2;
					} else if (sceneId == 7) {
						kind = 21;
						count = 2;
					} else if (sceneId == 12) {
						kind = 22;
						count = 2;
					} else if (sceneId == 13) {
						kind = 23;
						count = 2;
					} else if (sceneId == 9) {
						kind = 24;
						count = 2;
					} else {
						kind = 1;
						count = 8;
					}
					goalActor = new Actor(kind, count);
					goalActor.place(0, goalX, goalY);
				}
				// Shared actor state is reset only for a level with levelConfig[0] zero, and the
				// pending click is cleared to -1,-1.
				if (levelConfig[0] == 0 && coinCount <= 0) {
					Actor.resetShared();
					Actor.locked = false;
					clickX = -1;
					clickY = -1;
				}
				break;
			case 11:
				{
					byte targetTileX = levelConfig[29];
					byte targetTileY = levelConfig[30];
					// Target and mark are the pixel centres of tiles taken from
					// levelConfig[29..30] and levelConfig[27..28].
					int targetX = targetTileX * 16 + 8;
					int targetY = targetTileY * 16 + 8;
					byte markTileX = levelConfig[27];
					byte markTileY = levelConfig[28];
					int markX = markTileX * 16 + 8;
					int markY = markTileY * 16 + 8;
					// Most flags create a pair of actors: one placed at -1,-1 and its partner at
					// the target point.
					if (levelConfig[7] != 0) {
						kind4Actor = new Actor(4, 2);
						kind4Actor.place(0, -1, -1);
						kind5Actor = new Actor(5, 2);
						kind5Actor.place(0, targetX, targetY);
					}
					if (levelConfig[8] != 0) {
						kind6Actor = new Actor(6, 2);
						kind6Actor.place(0, -1, -1);
						kind7Actor = new Actor(7, 2);
						kind7Actor.place(0, targetX, targetY);
					}
					if (levelConfig[9] != 0) {
						kind10Actor = new Actor(10, 2);
						kind10Actor.place(0, -1, -1);
						kind11Actor = new Actor(11, 2);
						kind11Actor.place(0, targetX, targetY);
					}
					if (levelConfig[10] != 0) {
						kind8Actor = new Actor(8, 2);
						kind8Actor.place(0, -1, -1);
						kind8Actor.units[0].variant = difficulty2;
						kind8Actor.units[1].variant = difficulty2;
						kind9Actor = new Actor(9, 2);
						kind9Actor.place(0, targetX, targetY);
						kind9Actor.units[0].variant = difficulty2;
						kind9Actor.units[1].variant = difficulty2;
					}
					if (levelConfig[11] != 0) {
						kind12Actor = new Actor(12, 1);
						kind12Actor.place(0, -1, -1);
						kind13Actor = new Actor(13, 1);
						kind13Actor.place(0, markX, markY);
					}
					if (levelConfig[12] != 0) {
						// Kind 14 sits two tiles left of the goal tile: tile X 10 gives
						// (10-2)*16+8 = 136.
						int tileX = levelConfig[31] - 2;
						byte tileY = levelConfig[32];
						int x14 = tileX * 16 + 8;
						int y14 = tileY * 16 + 8;
						kind14Actor = new Actor(14, 1);
						kind14Actor.place(0, x14, y14);
						comboCount2 = 100;
					}
					if (levelConfig[13] != 0) {
						kind15Actor = new Actor(15, 1);
						kind15Actor.place(0, 168, 24);
						resetDialog();
						bossSprite3 = new SpriteNode(null, 0, 0, null);
						dialogIndex = 0;
						dialogFrame = 0;
						dialogTimer = 0;
					}
					if (levelConfig[14] != 0) {
						kind16Actor = new Actor(16, 1);
						kind16Actor.place(0, -1, -1);
						kind17Actor = new Actor(17, 1);
						kind17Actor.place(0, targetX, targetY);
					}
					if (levelConfig[15] != 0) {
						if (sceneId == 3) {
							kind18Actor = new Actor(18, 1);
							kind18Actor.place(0, -1, -1);
						}
						kind19Actor = new Actor(19, 1);
						kind19Actor.place(0, targetX, targetY);
					}
					// Step 12 fills these two side actors only in scene 9; every other scene
					// leaves them null.
					firstSideActor = null;
					secondSideActor = null;
					break;
				}
			case 12:
				lastEvent = -1;
				lastEventArg = -1;
				lastEventTarget = -1;
				inputEnabled = true;
				stageCleared = false;
				// The control mode depends only on sceneId. After that the first matching scene
				// check picks the script, with scene 4 plus a negative coinCount checked before
				// the other scenes.
				if (sceneId == 15) {
					setControlMode(2);
				} else if (sceneId == 10) {
					setControlMode(3);
				} else if (sceneId == 8) {
					setControlMode(4);
				} else {
					setControlMode(0);
				}
				if (coinCount < 0 && sceneId == 4) {
					System.out.println("stadium 2 ------------------------");
					startScript(8);
					break;
				}
				if (sceneId == 3) {
					startScript(10);
					break;
				}
				if (sceneId == 10) {
					startScript(15);
					break;
				}
				if (sceneId == 8) {
					startScript(16);
					break;
				}
				if (sceneId == 16) {
					startScript(18);
					break;
				}
				// Scene 9 puts kind9Actor on side 1 and kind8Actor on side 0. Both exist only if
				// levelConfig[10] was set in step 11.
				if (sceneId == 9) {
					secondSideActor = kind9Actor;
					secondSideActor.side = 1;
					firstSideActor = kind8Actor;
					firstSideActor.side = 0;
					startScript(2);
					break;
				}
				startScript(0);
				break;
			case 13:
				// The scroll layers need leadActor from step 10, so this block runs only when that
				// actor could have been created.
				if (levelConfig[0] == 0 && sceneId != 14 && coinCount <= 0) {
					alignLayers(leadActor, 0, 0);
					buildLayer(0);
					int bufferSize = 0;
					for (int layer = 0; layer < 2; layer++) {
						// Each layer needs 176/tileSize + 1 tiles, and the buffer is sized for the
						// larger of the two layers. With 16-pixel tiles that is 12 tiles, and with
						// layerData[0] of length 5 it needs 12*(1+5)*2 = 144 ints.
						layerTileCounts[layer] = (byte) (176 / layerTileSizes[layer] + 1);
						int needed = layerTileCounts[layer] * (1 + layerData[layer].length) * 2;
						if (bufferSize < needed) {
							bufferSize = needed;
						}
					}
					layerBuffer = new int[bufferSize];
				}
				// A scrollTarget of -1 is the "no target" value; step 18 may set a real one later.
				scrollTarget = -1;
				break;
			case 14:
				soundOn = levelConfig[24] != 0;
				// Without levelConfig[5] no follow target is set here, and the camera uses
				// whatever cameraTarget already holds, starting from 0,0 when it is null.
				if (levelConfig[5] != 0) {
					if (levelConfig[0] != 0 && coinCount <= 0) {
						if (sceneId == 9) {
							followActor(kind9Actor, 0, 0);
						} else {
							followActor(goalActor, 0, 0);
						}
					} else if (coinCount < 0 && sceneId == 4) {
						followActor(kind14Actor, 0, 0);
					} else if (sceneId == 8) {
						followActor(goalActor, 0, -32);
					} else {
						followActor(kind13Actor, 0, 0);
					}
				}
				cameraX3 = 0;
				cameraY3 = 0;
				if (cameraTarget != null) {
					// 22528 is 88 << 8, half of 176, so this centres the target in fixed point
					// before clamping.
					cameraX3 = cameraTarget.posX + cameraOffsetX - 22528;
					cameraY3 = cameraTarget.posY + cameraOffsetY - 22528;
				}
				if (cameraX3 < 0) {
					cameraX3 = 0;
				}
				if (cameraY3 < 0) {
					cameraY3 = 0;
				}
				// The shift binds looser than the subtraction, so this is (mapWidth2*16 - 176) <<
				// 8. A map 20 tiles wide gives 144 << 8 = 36864, and a map narrower than 11 tiles
				// clamps to 0.
				maxCameraX2 = mapWidth2 * 16 - 176 << 8;
				maxCameraY = mapHeight2 * 16 - 176 << 8;
				if (maxCameraX2 < 0) {
					maxCameraX2 = 0;
				}
				if (maxCameraY < 0) {
					maxCameraY = 0;
				}
				if (cameraX3 < 0) {
					cameraX3 = 0;
				} else if (cameraX3 > maxCameraX2) {
					cameraX3 = maxCameraX2;
				}
				if (cameraY3 < 0) {
					cameraY3 = 0;
				} else if (cameraY3 > maxCameraY) {
					cameraY3 = maxCameraY;
				}
				// Capped at 242: a map 10 tiles wide gives 220, and a map 12 tiles wide gives 264,
				// which is capped to 242.
				mapWidth = 242 < mapWidth2 * 22 ? 242 : mapWidth2 * 22;
				mapHeight = 242 < mapHeight2 * 22 ? 242 : mapHeight2 * 22;
				break;
			case 15:
				{
					redrawFlags = 127;
					barValueA = 0;
					barValueB = 0;
					animFrame = 0;
					iconSprite = new SpriteNode(sprites2[5], 0, 0, null);
					iconSprite.loopCount = -1;
					cursorSprite = new SpriteNode(sprites2[11], 0, 0, null);
					cursorSprite.loopCount = -1;
					iconSprite.setAnimation(9);
					int[] bounds;
					// Bounds are in fixed point, so (right - left) >> 8 is the width in pixels of
					// animation 9; animation 6 gives barScale the same way.
					barWidth = (bounds = iconSprite.getBounds())[2] - bounds[0] >> 8;
					iconSprite.setAnimation(6);
					int[] bounds2;
					barScale = (bounds2 = iconSprite.getBounds())[2] - bounds2[0] >> 8;
					iconSprite.setAnimation(0);
					iconSprite.getBounds();
					// The value -1 marks "none" for the cursor, popup, action and fade state until
					// gameplay sets them.
					cursorIndex = -1;
					anchorSprite = new SpriteNode(sprites2[5], 0, 0, null);
					focusSprite = new SpriteNode(sprites2[6], 0, 0, null);
					anchorSprite.loopCount = -1;
					focusSprite.loopCount = -1;
					popupTimer = -1;
					actionState = -1;
					popupType = -1;
					fadeSteps = -1;
					hudCounter = 0;
					break;
				}
			case 16:
				frameIndex = 0;
				hintPrevious = -1;
				// Scene 14 sets up its own cursor. If levelConfig[16] is also set, the cursor is
				// replaced by sprites2[15] below.
				if (sceneId == 14) {
					cursorSprite2 = new SpriteNode(sprites2[50], 0, 0, null);
					cursorSprite2.loopCount = -1;
					comboCount = 0;
					frameIndex = -1;
					backgroundSprite = new SpriteNode(sprites2[47], 239, 297, null);
					backgroundSprite.loopCount = -1;
					backgroundSprite.flags |= 0x40;
				}
				if (levelConfig[16] != 0) {
					cursorSprite2 = new SpriteNode(sprites2[15], 0, 0, null);
					cursorSprite2.loopCount = -1;
					actionOffsetY = 0;
				}
				break;
			case 17:
				if (levelConfig[17] != 0) {
					bossSprite2 = new SpriteNode(sprites2[14], 11, 150, null);
					bossSprite2.loopCount = -1;
				}
				// These values are reset on every load, whether or not the boss sprite exists.
				accelVelocity = -1;
				chainIndex = 4;
				coinFlag = false;
				coinStep = 1;
				break;
			case 18:
				if (levelConfig[18] != 0) {
					playerSprite = new SpriteNode(sprites2[12], 0, 0, null);
					playerSprite.loopCount = -1;
				}
				playerX = 0;
				playerY = 0;
				bumpCount = -1;
				// Scenes 1 and 2 need only block 6. Scenes 10 and 8 load blocks 5 to 9 and build
				// their direction rectangles and frame tables.
				if (sceneId != 10 && sceneId != 8) {
					if (sceneId == 1 || sceneId == 2) {
						Resources.open("/12");
						dataBlockB = readBlock(6);
						Resources.close();
					}
				} else {
					Resources.open("/12");
					dataBlockA = readBlock(5);
					dataBlockB = readBlock(6);
					dataBlockC = readBlock(7);
					dataIntsA = readIntBlock(8);
					animFrames = readBlockTable(9);
					Resources.close();
					blockedRect = new int[4];
					frameIndex2 = new int[4];
					dirRects = new int[4][];
					beamWidth = -1;
					beamHeight = 0;
					for (int n = 0; n < 4; n++) {
						dirRects[n] = new int[4];
					}
					// Each row holds four fixed values for one of four directions; the values are
					// kept exactly as set here.
					dirRects[0][0] = 131;
					dirRects[0][1] = 21;
					dirRects[0][2] = 34;
					dirRects[0][3] = 28;
					dirRects[1][0] = 161;
					dirRects[1][1] = 50;
					dirRects[1][2] = 41;
					dirRects[1][3] = 34;
					dirRects[2][0] = 144;
					dirRects[2][1] = 92;
					dirRects[2][2] = 41;
					dirRects[2][3] = 21;
					dirRects[3][0] = 41;
					dirRects[3][1] = 55;
					dirRects[3][2] = 41;
					dirRects[3][3] = 41;
					frameIndex2[0] = 202;
					frameIndex2[1] = 103;
					frameIndex2[2] = 35;
					frameIndex2[3] = 26;
					if (sceneId == 10) {
						animSprite = new SpriteNode(sprites2[13], 0, 0, null);
						animSprite.loopCount = -1;
						jumpCount = 0;
						jumpHeight = 0;
						animSprite2 = new SpriteNode(sprites2[10], 176, 21, null);
						animSprite2.loopCount = -1;
					}
					cursorSprite2 = new SpriteNode(sprites2[8], 0, 0, null);
					cursorSprite2.loopCount = -1;
					entryIndex = -1;
					Actor.enabled = false;
					Actor.counter = 0;
					Actor.setStage(0);
					Actor.setLimit(77);
					// Scene 10 needs leadActor and goalActor from step 10, playerSprite from
					// levelConfig[18], and animSprite created just above.
					if (sceneId == 10) {
						leadActor.mode = 3;
						leadActor.modeTimer = 0;
						leadActor.moveTo(0, 0);
						goalActor.setAction(4);
						playerX = 220;
						playerY = 55;
						playerSprite.setAnimation(18);
						jumpCount = 56320;
						jumpHeight = 14080;
						animSprite.setAnimation(0);
					} else {
						// Without scene 10, path tables are filled with -1 meaning no point, and
						// the aim point is unset.
						pathX = new int[4];
						pathY = new int[4];
						pathTable = new int[4][];
						moveCounter = 0;
						for (int n = 0; n < 4; n++) {
							pathTable[n] = new int[3];
							for (int k = 0; k < 3; k++) {
								pathTable[n][k] = -1;
							}
						}
						jumpCount = 0;
						jumpHeight = 0;
						aimX = -1;
						aimY = -1;
					}
					// blockedRect is copied from the preset fields, which are not assigned
					// anywhere in this step.
					blockedRect[0] = presetRect0;
					blockedRect[1] = presetRect1;
					blockedRect[2] = presetRect2;
					blockedRect[3] = presetRect3;
					// The lead actor's x is scaled by 178/256 and then by 367/256. For posX 25600
					// this gives 17800 and then 25517, so scrollPos ends close to the original and
					// scrollBase holds the smaller value.
					scrollPos = leadActor.posX;
					scrollBase = scrollPos * 178 >> 8;
					scrollPos = scrollBase * 367 >> 8;
					scrollTarget = scrollPos;
					entryScore = 0;
					pathNodes = new int[6];
					dialogData = null;
					cameraMode = 0;
					followingPath = false;
					frisbeeActive = false;
					comboCount3 = 0;
					moveCounter = 0;
					cooldown2 = -1;
					actionCode = 0;
					isMoving = false;
					focusRow = -1;
					focusCol = -1;
					exitFlag = -1;
					int first;
					// The loop stops at the first index whose collected value is positive, or at 4
					// when none of the four entries is positive.
					for (first = 0; first < 4 && collected[first] <= 0; first++) {}
					// With nothing collected, all three node pairs are -1. Otherwise the first
					// pair becomes (0, first) and pickNextTarget fills the rest.
					if (first == 4) {
						for (int n = 0; n < 3; n++) {
							pathNodes[n * 2 + 0] = -1;
							pathNodes[n * 2 + 1] = -1;
						}
					} else {
						pathNodes[0] = 0;
						pathNodes[1] = first;
						pickNextTarget();
					}
					if (sceneId == 8) {
						balanceStep = 0;
					}
				}
				// Scene 16 gets a balance step and three empty dialog slots even though it skips
				// the scene 10/8 setup.
				if (sceneId == 16) {
					balanceStep = 0;
					dialogData2 = new byte[3][];
				}
				deathTimer = -1;
				cutsceneTimer = -1;
				hintTimer = -1;
				break;
			case 19:
				resetEffects(0);
				// Debris arrays have 18 slots in scene 3 and 12 elsewhere. The effect limit set
				// below matches those sizes.
				if (levelConfig[19] != 0 && coinCount <= 0) {
					if (sceneId == 3) {
						debrisX = new int[18];
						debrisY = new int[18];
					} else {
						debrisX = new int[12];
						debrisY = new int[12];
					}
					// Scene 4 links kind14Actor to goalActor, and both must exist from steps 10
					// and 11.
					if (sceneId == 4) {
						resetEffects(4);
						linkActors(kind14Actor, goalActor);
						setEffectLimit(12);
						break;
					}
					if (sceneId == 3) {
						resetEffects(5);
						linkActors(kind15Actor, null);
						setEffectLimit(18);
					}
				}
				break;
			case 20:
				if (levelConfig[6] != 0) {
					// This is what is left of the current 60000-unit cycle of elapsedTime: 125000
					// gives 125000 % 60000 = 5000, so the result is 55000.
					clockMinutes = (int) (60000L - elapsedTime % 60000L);
					startClock();
				}
				break;
			case 21:
				resetHud();
				effectCount = 0;
				// Four parallel arrays hold up to 20 effects, indexed together and counted by
				// effectCount.
				particleX = new int[20];
				particleY = new int[20];
				effectKind = new int[20];
				effectLife = new int[20];
				cooldown = -1;
				clearMessages();
				if (levelConfig[1] != 0 && levelConfig[0] == 0) {
					showIntro();
				}
				cameraSprite = new SpriteNode(sprites2[56], 0, 0, null);
				alertCount = 0;
				hudLayer = null;
				break;
			case 22:
				if (sceneId == 14) {
					setupTraining();
				}
				// patternIdx is released right after loadPatterns, which leaves sprites 36 and 37
				// without variants for any later step 5.
				if (levelConfig[25] != 0) {
					loadPatterns();
					patternIdx = null;
				}
				if (levelConfig[26] != 0) {
					loadBonusData();
				}
				break;
			default:
				break;
		}
		// Runs after every step, including unknown step numbers, so memory freed by one step is
		// reclaimed before the next step allocates.
		System.gc();
	}
}
