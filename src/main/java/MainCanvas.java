/*
 * Global game state for a MIDP GameCanvas lives in static fields, and this code covers four jobs.
 * The tile map is kept in a 264x286 back buffer laid out as a wrap-around ring of 12x13 tiles,
 * each 22 pixels. scrollMapBuffer and drawTiles redraw only the columns and rows that a camera
 * move uncovers, and drawMapBuffer stitches the ring onto the screen in four pieces. switchScene
 * hands control between pairs of actors and sets the screen mode. The remaining methods read
 * held-key counters for aiming, shooting and a slot menu, and turn a millisecond clock into
 * offsets for the hour and minute hands.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    static int startTick;
    static int loadStep;
    static int loadProgress = 0;
    public static boolean running = true;
    static boolean paused = false;
    static boolean needsRepaint;
    static boolean firstFrame = true;
    static boolean keyLocked;
    static int gameState;
    static long lastTick;
    static int nextState;
    static int prevState;
    static int stateTimer;
    static String messageText;
    static String titleText;
    static Image[] images;
    static Element[] elements;
    /**
     * Base map layer: one unsigned tile image index per map cell, indexed as column + row *
     * mapWidth.
     */
    static byte[] archiveMain;
    /**
     * Base layer transforms packed four cells per byte, two bits each, with the lowest cell index
     * in the highest bits.
     */
    static byte[] spriteData;
    /**
     * Optional upper layer of tile image indexes; index 0 means no upper tile is drawn on that
     * cell.
     */
    static byte[] tileData;
    /**
     * Upper layer transforms, packed the same way as spriteData.
     */
    static byte[] tileAttrB;
    static int mapWidth;
    static int mapHeight;
    /**
     * Tile images, selected by the indexes in archiveMain and tileData.
     */
    static Image[] images2;
    /**
     * One flag per visible tile slot (12 x 13 = 156), indexed as column + row * 12; a nonzero flag
     * makes drawOverlayTiles redraw that slot.
     */
    static byte[] collisionGrid;
    /**
     * Ring buffer for the map, exactly 12 tiles by 13 tiles of 22 pixels, so any tile column c
     * lands in slot c % 12 and any row r in slot r % 13.
     */
    static Image backBuffer;
    /**
     * Graphics of backBuffer; drawTiles draws through it, while graphics2 is the destination for
     * screen drawing.
     */
    static Graphics graphics;
    /**
     * Tile column of the last camera position drawn into backBuffer, or -1 before the first draw.
     */
    static int frameCount;
    /**
     * Tile row of the last camera position drawn into backBuffer, or -1 before the first draw.
     */
    static int tileCursorY;
    /**
     * Last camera x passed to scrollMapBuffer, in 16-unit-per-tile map coordinates.
     */
    static int pointerX;
    /**
     * Last camera y passed to scrollMapBuffer, in the same map coordinates.
     */
    static int cameraBaseX;
    static int cameraBaseY;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static Image[] iconImages;
    static boolean textVisible;
    static char[] textChars;
    static StringBuffer textBuffer;
    static Element currentElement;
    static int textIndex;
    static boolean textDone;
    static Sprite dialogSprite;
    static Sprite menuSprite;
    static Sprite targetSprite;
    /**
     * Set to 60 whenever switchScene enters a playable scene.
     */
    static int sceneTimer;
    static Sprite effectSprite;
    static Sprite arrowSprite;
    static Sprite iconSprite;
    static Sprite markerSprite;
    static int flags;
    static int menuIndex;
    static int menuCount;
    static int menuTop;
    static int menuLeft;
    static int menuWidth;
    static int menuHeight;
    static int menuScroll;
    static int menuCursor;
    /**
     * Slot currently highlighted in the select menu, from 0 to dogTicks - 1.
     */
    static int activeSlot;
    /**
     * Slot whose cursor sprites were last placed; -1 means no cursor is drawn.
     */
    static int selectedSlot;
    /**
     * Number of slots in the select menu; activeSlot wraps around at this count.
     */
    static int dogTicks;
    /**
     * Maps each menu slot to the scene number passed to switchScene and to the hint and cursor
     * animation offsets.
     */
    static byte[] frameBuffer;
    static Sprite cursorA;
    static Sprite cursorB;
    static int itemCount;
    static int cursorStateB;
    static int cursorStateA;
    static String hintText;
    static int hintTimer;
    static int hintX;
    static int hintY;
    static int hintWidth;
    static int hintHeight;
    static int scoreValue;
    static int bonusValue;
    static int comboCount;
    static int cooldown;
    static int targetX;
    static int targetY;
    static int targetIndex;
    static boolean targetLocked;
    static boolean targetVisible;
    static Sprite targetMarker;
    static int levelIndex2;
    static int levelCount;
    static int stageIndex;
    static int stageCount;
    static boolean stageCleared;
    static boolean stageFailed;
    static int[] stageScores;
    static short[] stageTimes;
    static byte[] stageFlags;
    static int stageTimer;
    static Sprite stageSprite;
    static int alertCount;
    static int alertLevel;
    static Actor alertActor;
    static int eventId;
    static String eventText;
    static int actionState;
    static boolean eventActive;
    static int eventTimer;
    /**
     * Hour of the 12-hour dial, 0 to 11, derived from clockMillis.
     */
    static int facing;
    static int minuteAngle;
    static int hourDx;
    static int hourDy;
    static int minuteDx;
    static int minuteDy;
    static Sprite clockSprite;
    /**
     * Stored shot value; -1 means no shot is ready, and firing or cancelling resets it to -1.
     */
    static int gauge;
    static int gaugeMax;
    static boolean gaugeActive;
    static int gaugeDir;
    static Sprite cursorSprite;
    static int cursorX;
    static int cursorY;
    static int gaugeStep;
    static Sprite playerSprite;
    static int playerTileX;
    static int playerTileY;
    static Sprite shadowSprite;
    static int moveDx;
    static int moveDy;
    static int moveSpeed;
    static int moveTimer;
    static int moveDir;
    static int bobOffset;
    static int lastSlot;
    static int[] pathX;
    static int pathLength;
    static int[][] pathNodes;
    static byte[] pathMap;
    static int pathStart;
    static int pathEnd;
    static int pathIndex;
    static int pathTarget;
    static int[][] openList;
    static int[] closedList;
    static int openCount;
    static boolean pathFound;
    static int searchSteps;
    static byte[] visitMap;
    static byte[] costMap;
    static int costLimit;
    static byte[] eventMap;
    static int eventCount;
    static boolean eventPending;
    static boolean eventSkipped;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static int fadeLevel;
    static int fadeStep;
    static int[] fadeColors;
    static int fadeColor;
    static int fadeTimer;
    static int[][] npcData;
    static int npcCount;
    static int[] npcX;
    static int[] npcY;
    static int npcIndex;
    static int npcTimer;
    static Sprite npcSprite;
    static int[] npcStates;
    static int[] npcDirs;
    static int[] npcTimers;
    static int[] npcFlags;
    static int scriptIndex;
    static int scriptLength;
    static int scriptPos;
    static byte[][] scripts;
    static byte[] scriptData;
    static byte[] scriptVars;
    static byte[] scriptStack;
    static int[] scriptRegs;
    static byte[][] textTables;
    static int[] textOffsets;
    static int[] textLengths;
    static int textCount;
    static Actor speakerActor;
    static Actor listenerActor;
    static int talkIndex;
    static int talkTimer;
    static int talkLine;
    static boolean talkWaiting;
    static Sprite talkSprite;
    static int waveIndex;
    static int waveCount;
    static int waveTimer;
    static int waveDelay;
    static int waveState;
    static Sprite[] waveSprites;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyTypes;
    static int[] enemyStates;
    static int[] enemyTimers;
    static int[] enemyHealth;
    static int[] enemyDirs;
    static int enemyCount;
    static int[] bulletX;
    static int[] bulletY;
    static int bulletCount;
    static int bulletSpeed;
    static int bulletTimer;
    static int bulletDamage;
    static byte[] hitMap;
    static byte[] blockMap;
    /**
     * Camera x in 8.8 fixed point; >> 8 gives map units, and one tile spans 16 units.
     */
    static int cameraX2;
    /**
     * Camera y in the same 8.8 fixed-point map units as cameraX2.
     */
    static int scrollY;
    static int scrollTargetX;
    static int scrollTargetY;
    static int scrollSpeed;
    static int scrollTimer;
    static Sprite focusSprite;
    static boolean followEnabled;
    static int followX;
    static int followY;
    static int followOffsetX;
    static int followOffsetY;
    static boolean bonusActive;
    static int doorIndex;
    static int doorX;
    static int doorY;
    static int doorTarget;
    static int doorTimer;
    static int doorState;
    static boolean closing;
    static int mode;
    static int closeTimer;
    static int mapIndex;
    static int mapStartX;
    static int mapStartY;
    static byte[] mapLayerA;
    static byte[] mapLayerB;
    /**
     * Entries 29 and 30 hold the tile column and row where switchScene places avatar2.
     */
    static byte[] spawnData;
    static int spawnIndex;
    static int spawnCount;
    static int spawnX;
    static int spawnY;
    static int spawnTimer;
    static int triggerIndex;
    static int triggerCount;
    static int triggerX;
    static int triggerY;
    static int[] triggerTypes;
    static int triggerState;
    static int[] routeX;
    static int[] routeY;
    static int[] routeDirs;
    static int[] routeLengths;
    static short[][] animFrames;
    static short[][] animOffsets;
    static short[][] animBoxes;
    static short[][] animTimes;
    static int[][] frameRects;
    static int[][] frameAnchors;
    static int[] frameCounts;
    static int animCount;
    static int frameTotal;
    static byte[] moduleData;
    static byte[] moduleFlags;
    static byte[] frameData;
    static byte[] frameFlags;
    static byte[] animData;
    static int[][] imageRegions;
    static int[] imageIds;
    static int[] imagePalettes;
    static byte[] paletteData;
    static Actor guardActor;
    static Actor bossActor;
    static Actor effectQ;
    static Actor crateBack;
    static Actor crateFront;
    static Actor doorBack;
    static Actor doorFront;
    static Actor effectActorC;
    static Actor effectI;
    static Actor effectActorD;
    static Actor effectK;
    static Actor effectActorE;
    static Actor avatar2;
    static Actor gateActor;
    static Actor switchActor;
    static Actor boxActor;
    static Actor trapActor;
    static Actor bridgeActor;
    static Actor leverActor;
    static Actor flagActor;
    static int actorCount;
    static int actorIndex;
    static Actor heroActor;
    static int heroX;
    static int heroY;
    static Actor auxActor;
    static Actor activeActor;
    static int questIndex;
    static int questStep;
    static int questTimer;
    static int questFlags;
    static boolean questDone;
    static int itemIndex;
    static int itemX;
    static int itemY;
    static int itemType;
    static int itemTimer;
    static int coinCount;
    static int keyCount;
    static int lifeCount;
    static int[][] itemTable;
    static boolean frozen;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static int[] particleX;
    static int[] particleY;
    static int[] particleDx;
    static int[] particleDy;
    static int particleCount;
    static int particleTimer;
    static int particleColor;
    static int particleLife;
    static byte[] particleTypes;
    static int[] starX;
    static int[] starY;
    static int[] starSpeed;
    static int[] starColor;
    static int[] starSize;
    static int[] starPhase;
    static boolean sceneChanged;
    static int hudX;
    static int hudY;
    static int hudValue;
    static int hudTarget;
    static int hudSelection;
    static int hudTimer;
    static int hudCounter;
    static byte[] dirOffsets = {0, -1, 1, 0, 0, 1, -1, 0};
    public static int frameCount2 = 0;
    /**
     * Graphics that drawMapBuffer and drawOverlayTiles draw into.
     */
    static Graphics graphics2;
    private long frameStart;
    /**
     * Per-key counters; the input code treats 1 as a fresh press, larger values as a held key and
     * negative values as a separate trigger.
     */
    static byte[] keyState;
    static byte[] prevKeyState;
    static int keyCode;
    static boolean keyPressed;
    /**
     * Milliseconds that updateClock splits into hours and minutes.
     */
    static long clockMillis;
    private boolean threadStarted;
    static int frameDelay;
    static long lastFrameTime;
    private static long startTime;
    static long elapsedTime;
    public static long totalPlayTime = 0L;
    public static boolean soundOn;
    static boolean hasPendingRedraw = false;
    static int[] cursorOffsets = {0, -10, 0, -4, -4, -6, 4, -6};
    static byte[] symbolChars = {46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52,
            -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37, 38,
            42, 60, 61, 62, -33, -47};
    static int[] fontHeights = {43, 43};
    static int[] stepOffsets = {-1, 0, 1, 0, 0, 1, 0, -1};
    static byte[] deltaTable = {0, 0, -1, 0, 1, 0};
    static long pauseTime = -1L;

    /**
     * Handles the aim-and-shoot keys. A fresh press on key 5 fires when a shot value is stored and
     * the level index is at least 17. A negative key-5 counter with a stored shot runs script 27
     * instead. A negative key-6 counter cancels aiming, but only while the active actor's status
     * is 0 and the mode is not 9. Every branch that uses the shot clears gauge to -1, so one
     * stored value fires or cancels at most once.
     */
    static final void handleShotInput() throws Exception{
        if (frozen) {
            return;
        }
        if (keyState[5] == 1 && gauge != -1 && levelIndex2 >= 17) {
            int l;
            // Turns the cursor frame into a power of 1 to 16. Frame 0 counts like frame 16, so
            // frame 1 gives 15 - 0 + 1 = 16 and frame 16 gives 15 - 15 + 1 = 1; multiplied by 16
            // this becomes 256 down to 16.
            gaugeStep = 15 - ((l = cursorSprite.frameIndex) == 0 ? 15 : l - 1) + 1;
            gaugeStep *= 16;
            // Stops the aiming cursor animation, so the frame that was read is the one that fired.
            cursorSprite.animId = -1;
            if (activeActor.state == 11) {
                activeActor.stateTimers[11] = 0;
            }
            activeActor.fire(gauge, gaugeStep, 5120);
            gauge = -1;
        } else if (keyState[5] < 0 && gauge != -1) {
            runScript(27, 0);
        } else if (keyState[6] < 0 && activeActor.status == 0 && mode != 9) {
            // Cancelling in level 17 or 55 while the actor is in its aiming state steps the level
            // back to 14 or 54 and retargets the camera. alertCount is forced back to a
            // non-negative value.
            if (levelIndex2 == 17 && activeActor.state == 9) {
                levelIndex2 = 14;
                setCameraTarget(1, null, 2, 0, 0);
                alertCount = Math.abs(alertCount);
            } else if (levelIndex2 == 55 && activeActor.state == 11) {
                levelIndex2 = 54;
                setCameraTarget(1, null, 5, 0, 0);
                alertCount = Math.abs(alertCount);
            }
            resetActors();
            cursorSprite.animId = -1;
            gauge = -1;
        }
    }

    /**
     * Allocates the ring buffer and the visible-slot flags. Setting both last-column/row fields to
     * -1 makes the next scrollMapBuffer call redraw the whole buffer. This must run before any
     * scroll or draw call, because those calls read graphics and collisionGrid.
     */
    final static void initMapBuffer(){
        backBuffer = Image.createImage(264, 286);
        graphics = backBuffer.getGraphics();
        frameCount = -1;
        tileCursorY = -1;
        pointerX = -1;
        cameraBaseX = -1;
        collisionGrid = new byte[156];
    }

    // 滚动时只重画新露出的行列
    static final void scrollMapBuffer(int newCameraX, int newCameraY) {

        // Camera coordinates are in map units of 16 per tile, so >> 4 gives the tile column and
        // row. Moving inside one tile therefore never uncovers new tiles.
        int colPivot = newCameraX >> 4;
        int rowPivot = newCameraY >> 4;
        int colPivotOld = pointerX >> 4;
        int rowPivotOld = cameraBaseX >> 4;

        // If the tile column and row are unchanged, only the exact camera position is recorded and
        // nothing is redrawn.
        if (colPivot == frameCount && rowPivot == tileCursorY) {
            frameCount = colPivot;
            tileCursorY = rowPivot;
            pointerX = newCameraX;
            cameraBaseX = newCameraY;
            return;
        }
        // A full redraw is needed on the first call, or when the camera jumps a whole buffer width
        // (12 columns) or height (13 rows), since every ring slot then holds a stale tile.
        if ((frameCount == -1 && tileCursorY == -1) || Math.abs(colPivot - colPivotOld) >= 12 || Math.abs(rowPivot - rowPivotOld) >= 13) {
            drawTiles(colPivot, rowPivot, 12 + colPivot, 13 + rowPivot);    //重画全屏
        } else {
            int y0,y1,x0,x1;
            // The base is the smaller of the old and new tile index, and the tick pivot is the
            // larger one. Moving right from column 5 to 6 gives base 5 and pivot 6; moving left
            // from 6 to 5 gives the same pair.
            int colPivotBase = newCameraX >= pointerX ? colPivotOld : colPivot;
            int rowPivotBase = newCameraY >= cameraBaseX ? rowPivotOld : rowPivot;
            int colPivotTickPivot = colPivot + colPivotOld - colPivotBase;
            int rowPivotTickPivot = rowPivot + rowPivotOld - rowPivotBase;
            
            // Picks the newly exposed columns. Moving right from 5 to 6 gives x0 = 17, x1 = 18,
            // which is column 17, the new rightmost (6 + 11). Moving left from 6 to 5 gives x0 =
            // 5, x1 = 6, which is column 5.
            x0 = pointerX < newCameraX ? colPivotBase + 12 : colPivotBase;
            x1 = colPivotTickPivot + (x0 - colPivotBase);  
            // When only the row changed, the column range is empty. It is widened to the edge
            // column on the side of the sub-tile movement. If x did not move at all, the range
            // stays empty and drawTiles returns at once.
            if (x0 == x1) {
                if (newCameraX > pointerX) {
                    x0--;
                } else if (newCameraX < pointerX) {
                    x1++;
                }
            }         
        
            // The column strip covers the full 13 rows starting at the new top row, so it also
            // covers corners that the row strip leaves out.
            y0 = y1 = cameraBaseX <= newCameraY ? rowPivotTickPivot : rowPivotBase;
            drawTiles(x0, y1, x1, y1 + 13);
            // The row strip spans only the columns shared by the old and new views (6..16 in
            // either example above), so no tile is drawn twice with the column strip.
            x0 = colPivotTickPivot;
            x1 = colPivotBase + 12;
            // Moving down from row 3 to 4 gives rows 16..17, which is row 16, the new bottom row
            // (4 + 12). Moving up from 4 to 3 gives rows 3..4.
            y0 = cameraBaseX < newCameraY ? rowPivotBase + 13 : rowPivotBase;
            y1 = cameraBaseX < newCameraY ? rowPivotTickPivot + 13 : rowPivotTickPivot;
            if (y0 == y1) {
                if (newCameraY > cameraBaseX) {
                    y0--;
                } else if (newCameraY < cameraBaseX) {
                    y1++;
                }
            }
            drawTiles(x0, y0, x1, y1);
        }
        // Recorded only after drawing, so the next call measures its movement against what the
        // buffer really holds.
        frameCount = colPivot;
        tileCursorY = rowPivot;
        pointerX = newCameraX;
        cameraBaseX = newCameraY;
    }

    /**
     * Draws map tiles in the half-open range [column0, column1) x [row0, row1] into the ring
     * buffer at wrapped positions. The base layer is drawn first, then any nonzero upper-layer
     * tile on top. Each uses its own 2-bit transform, and anchor 20 is Graphics.TOP |
     * Graphics.LEFT. Upper bounds are clamped to the map size, and an empty range returns before
     * anything is drawn.
     */
    static final void drawTiles(int column0, int row0, int column1, int row1) {
        int i2,i5;
        if (column1 > mapWidth) {
            column1 = mapWidth;
        }
        if (row1 > mapHeight) {
            row1 = mapHeight;
        }
        if (column0 == column1 || row0 == row1) {
            return;
        }
        graphics.setClip(0, 0, 264, 286);
        for (int j2 = column0; j2 < column1; j2++) {
            for (int l2 = row0; l2 < row1; l2++) {
                int k3 = j2 + (l2 * mapWidth);
                // Modulo wraps map tiles into ring slots: column 13 goes to pixel 13 * 22 % 264 =
                // 22, the same slot as column 1.
                int i3 = j2 * 22 % 264;
                int j3 = l2 * 22 % 286;

                
                // Extracts the 2-bit transform. For cell 6 this reads byte 1 and shifts by (3 - 2)
                // * 2 = 2, taking bits 3..2. The value 0..3 is passed straight to drawRegion as a
                // MIDP Sprite transform.
                int k4 = (spriteData[k3 >> 2] >> ((3 - (k3 & 3)) << 1)) & 3;
                int l4 = archiveMain[k3] & 255;
                graphics.drawRegion(images2[l4], 0, 0, 22, 22, k4, i3, j3, 20);
                if (tileData != null) {
                    i5 = tileData[k3] & 255;
                    i2 = (tileAttrB[k3 >> 2] >> ((3 - (k3 & 3)) << 1)) & 3;
                    if (i5 != 0) {
                        graphics.drawRegion(images2[i5], 0, 0, 22, 22, i2, i3, j3, 20);
                    }
                }
            }
        }
    }

    /**
     * Copies the ring buffer to the screen at (x, y), unrolling the wrap. fcx and fcy are the
     * camera's pixel offset inside the buffer. The tail of each axis is drawn first and the head
     * of the buffer is placed after it. With fcx = 100, source x 100..263 goes to x and source x
     * 0..99 goes to x + 164.
     */
    final static void drawMapBuffer(int x, int y) {    //画整张地图
        // Camera x becomes buffer pixels: >> 8 drops the fraction, * 22 >> 4 converts 16-unit
        // tiles to 22-pixel tiles, and % 264 wraps it into the ring.
        int fcx = (((cameraX2 >> 8) * 22) >> 4) % 264;  
        int fcy = (((scrollY >> 8) * 22) >> 4) % 286;  
        int ww = 264 - fcx;
        // ww2 equals fcx, so fcx - ww2 below is always 0, meaning the second and fourth copies
        // start at the buffer's left edge; the same holds for fcy - wh2 vertically.
        int ww2 = 264 - ww;
        int wh = 286 - fcy;
        int wh2 = 286 - wh;
        graphics2.drawRegion(backBuffer, fcx , fcy , ww , wh, 0, x + 0, y + 0, 20);
        graphics2.drawRegion(backBuffer, fcx - ww2, fcy , ww2 , wh, 0, x + ww, y + 0, 20);
        graphics2.drawRegion(backBuffer, fcx , fcy - wh2 , ww , wh2 , 0, x, y + wh, 20);
        graphics2.drawRegion(backBuffer, fcx - ww2, fcy - wh2, ww2, wh2, 0, x + ww, y + wh,  20);
    }
    
    //按标记重画瓦片 偏移 x y
    final static void drawOverlayTiles(byte tiles[], byte rotations[], int x, int y) {
        // Redraws, straight onto the screen, each visible tile slot whose collisionGrid flag is
        // set. It takes tiles and packed rotations from the given layer arrays, for example to
        // redraw tiles over sprites. Positions are shifted by the camera's sub-tile offset so they
        // line up with drawMapBuffer output drawn at the same x and y.
        int w = cameraX2 >> 8 >> 4;
        int h = scrollY >> 8 >> 4;
        int gwx= cameraX2 >> 8 & 15;
        int ghx= scrollY >> 8  & 15;
        // Converts the 0..15 sub-tile offset in map units to pixels; an offset of 8 becomes 8 * 22
        // / 16 = 11 pixels.
        gwx = (gwx * 22) / 16;
        ghx = (ghx * 22) / 16;
        for (int i2 = 0; i2 < 12; i2++) {
            for (int j2 = 0; j2 < 13; j2++) {
                if (collisionGrid[i2 + (j2 * 12)] != 0) {
                    int k3 = (i2 + w) + ((j2 + h) * mapWidth);
                    int i3 = x + (i2 * 22) - gwx;
                    int j3 = y + (j2 * 22) - ghx;
                    int k4 = (int) (tiles[k3] & 255);
                    int k5 = (rotations[k3 >> 2] >> ((3 - (k3 & 3)) << 1)) & 3;
                    graphics2.drawRegion(images2[k4], 0, 0, 22, 22, k5, i3, j3, 20);
                }
            }

        }
    }



    /**
     * Switches control to the scene given by a menu slot. Most cases first deactivate the current
     * actor, release its partner and queue sound 77 unless music 21 is playing. Cases 0 to 3 make
     * one actor controllable (controlMode 1) with a partner in mode 0, point the camera at it and
     * enter screen mode 2. Case 4 and case 6 drive avatar2, case 5 starts a 10-tick close, and
     * case 7 enters mode 5. sceneChanged is set for every value, including unlisted ones.
     */
    static final void switchScene(int scene) {
        sceneChanged = true;
        switch (scene) {
            case 0:
                if (activeActor != null || auxActor != null) {
                    activeActor.deactivate();
                    if (auxActor != null) auxActor.release();
                    if (Actor.currentMusic != 21) {
                        Actor.playSound(77);
                        Actor.soundPending = true;
                        Actor.pendingSound = 77;
                    }
                }
                activeActor = crateFront;
                activeActor.controlMode = 1;
                auxActor = crateBack;
                auxActor.controlMode = 0;
                setFollowTarget(activeActor, 0, 0);
                setScreenMode(2);
                Sprite sprite = activeActor.sprites[1];
                menuSprite.setAnim(11);
                sceneTimer = 1 * 60;
                targetSprite = sprite;
                hasPendingRedraw = true;
                break;
            case 1:
                if (activeActor != null || auxActor != null) {
                    activeActor.deactivate();
                    if (auxActor != null) auxActor.release();

                    if (Actor.currentMusic != 21) {
                        Actor.playSound(77);
                        Actor.soundPending = true;
                        Actor.pendingSound = 77;
                    }
                }
                activeActor = doorFront;
                activeActor.controlMode = 1;
                auxActor = doorBack;
                auxActor.controlMode = 0;
                setFollowTarget(activeActor, 0, 0);
                setScreenMode(2);
                Sprite sprite1 = activeActor.sprites[1];
                menuSprite.setAnim(11);
                sceneTimer = 1 * 60;
                targetSprite = sprite1;
                hasPendingRedraw = true;
                break;
            case 2:
                if (activeActor != null || auxActor != null) {
                    activeActor.deactivate();
                    if (auxActor != null) auxActor.release();

                    if (Actor.currentMusic != 21) {
                        Actor.playSound(77);
                        Actor.soundPending = true;
                        Actor.pendingSound = 77;
                    }
                }

                // Scene 2 cannot start if its actor's status is not 0. The previous actors are
                // already deactivated by then, and control falls back to avatar2 in screen mode 0.
                if (effectK.status != 0) {
                    avatar2.controlMode = 1;
                    setScreenMode(0);
                    return;
                }
                activeActor = effectK;
                activeActor.controlMode = 1;
                auxActor = effectActorD;
                auxActor.controlMode = 0;
                setFollowTarget(activeActor, 0, 0);
                setScreenMode(2);
                Sprite sprite2 = activeActor.sprites[1];
                menuSprite.setAnim(11);
                sceneTimer = 1 * 60;
                targetSprite = sprite2;
                hasPendingRedraw = true;
                if (Actor.currentMusic != 21) {
                    Actor.playLoop(6, 200);
                }
                // Entering scene 2 from level 54 also drops the camera target that the level set.
                if (levelIndex2 == 54) {
                    clearCameraTarget();
                }
                break;
            case 3:
                if (activeActor != null || auxActor != null) {
                    activeActor.deactivate();
                    if (auxActor != null) auxActor.release();

                    if (Actor.currentMusic != 21) {
                        Actor.playSound(77);
                        Actor.soundPending = true;
                        Actor.pendingSound = 77;
                    }
                }

                if (effectI.status != 0) {
                    avatar2.controlMode = 1;
                    setScreenMode(0);
                    return;
                }
                activeActor = effectI;
                activeActor.controlMode = 1;
                auxActor = effectActorC;
                auxActor.controlMode = 0;
                setFollowTarget(activeActor, 0, 0);
                setScreenMode(2);
                Sprite sprite3 = activeActor.sprites[1];
                menuSprite.setAnim(11);
                sceneTimer = 1 * 60;
                targetSprite = sprite3;
                hasPendingRedraw = true;
                if (Actor.currentMusic != 21) {
                    Actor.playLoop(6, 200);
                }
                break;
            case 4:
                if (activeActor != null || auxActor != null) {
                    activeActor.deactivate();
                    if (auxActor != null) auxActor.release();

                    if (Actor.currentMusic != 21) {
                        Actor.playSound(77);
                        Actor.soundPending = true;
                        Actor.pendingSound = 77;
                    }
                }
                activeActor = avatar2;
                activeActor.controlMode = 4;
                auxActor = effectActorE;
                auxActor.controlMode = 0;
                // The spawn cell is converted to the cell centre in 8.8 fixed point. Tile 3 gives
                // (3 * 16 + 8) << 8 = 56 << 8 = 14336. Here this only happens when cameraBaseY is
                // 1, while scene 6 always does it.
                if (cameraBaseY == 1) {
                    activeActor.posX = spawnData[29] * 16 + 8 << 8;
                    activeActor.posY = spawnData[30] * 16 + 8 << 8;
                }
                setFollowTarget(activeActor, 0, 0);
                setScreenMode(6);
                Sprite sprite4 = activeActor.sprites[0];
                menuSprite.setAnim(9);
                sceneTimer = 1 * 60;
                targetSprite = sprite4;
                runScript(32, 0);
                if (Actor.currentMusic != 21) {
                    Actor.playLoop(6, 200);
                }
                hasPendingRedraw = true;
                break;
            case 5:
                if (activeActor != null || auxActor != null) {
                    activeActor.deactivate();
                    if (auxActor != null) auxActor.release();

                    if (Actor.currentMusic != 21) {
                        Actor.playSound(77);
                        Actor.soundPending = true;
                        Actor.pendingSound = 77;
                    }
                }
                closeTimer = 10;
                closing = true;
                break;
            case 6:
                if (activeActor != null || auxActor != null) {
                    activeActor.deactivate();
                    // Unlike the other cases, scene 6 clears both actor references before avatar2
                    // takes over, so auxActor stays null afterwards.
                    activeActor = null;
                    if (auxActor != null) auxActor.release();
                    auxActor = null;
                    if (Actor.currentMusic != 21) {
                        Actor.playSound(77);
                        Actor.soundPending = true;
                        Actor.pendingSound = 77;
                    }
                }
                // Resets the Actor sound fields before playing sound 77 again, so scene 6 starts
                // from a known sound state.
                Actor.soundIndex = -1;
                Actor.soundChannel = -1;
                Actor.soundLooping = false;
                Actor.soundQueued = false;
                Actor.playSound(77);

                activeActor = avatar2;
                activeActor.controlMode = 6;
                activeActor.posX = spawnData[29] * 16 + 8 << 8;
                activeActor.posY = spawnData[30] * 16 + 8 << 8;
                setFollowTarget(activeActor, 0, 0);
                hudSelection = -1;
                setScreenMode(17);
                pickRandomTile();
                runScript(47, 0);
                break;
            case 7:
                // Scene 7 needs effectQ.progress to be exactly 1; any other value returns to mode
                // 0 with avatar2 in control, before any actor is deactivated.
                if (effectQ.progress != 1) {
                    setScreenMode(0);
                    avatar2.controlMode = 1;
                    return;
                }
                if (activeActor != null || auxActor != null) {
                    activeActor.deactivate();
                    if (auxActor != null) auxActor.release();
                    if (Actor.currentMusic != 21) {
                        Actor.playSound(77);
                        Actor.soundPending = true;
                        Actor.pendingSound = 77;
                    }
                }
                setScreenMode(5);
                playerTileX = 122;
                playerTileY = 180;
                playerSprite.setAnim(0);
                lastSlot = -1;
                bobOffset = 0;
                Actor.soundEnabled = false;
                Actor.playSound(77);
                Actor.playEffect(35);
                menuSprite.setAnim(8);
                sceneTimer = 1 * 60;
                targetSprite = null;
                hasPendingRedraw = true;
                break;
        }
    }

    /**
     * Runs the slot menu once per frame. Key 4 and key 3 step activeSlot forward and backward with
     * wrap-around, and a negative key-5 counter confirms. The confirm either opens message menu
     * 292 or 293, or starts animation 17, and switchScene runs only once that animation ends.
     * Cursor sprites and the hint are refreshed every frame, and flags gets bits 1, 2 and 8. While
     * frozen, only the 17-to-16 animation handoff and the flags run.
     */
    static final void updateSelectMenu() {//按键判定
        if (frozen) {
            if (playerSprite.animId == 17 && playerSprite.isAnimDone()) {
                playerSprite.setAnim(16);
            }
            flags |= 11;
            return;
        }
        byte b2 = keyState[3];
        byte b3 = keyState[4];
        if (playerSprite.animId == 17) {
            if (playerSprite.isAnimDone()) {
                switchScene(frameBuffer[activeSlot]);
            }
        } else if (b3 == 1 || (b3 > 5 && (b3 & 1) == 0)) {
            selectedSlot = activeSlot;
            activeSlot = activeSlot == dogTicks - 1 ? 0 : activeSlot + 1;
            playerSprite.frameIndex = 0;
            playerSprite.frameTimer = 0;
        } else if (b2 == 1 || (b2 > 5 && (b2 & 1) == 0)) {
            selectedSlot = activeSlot;
            activeSlot = activeSlot == 0 ? dogTicks - 1 : activeSlot - 1;
            playerSprite.frameIndex = 0;
            playerSprite.frameTimer = 0;
        } else if (keyState[5] < 0) {
            if (actionState >= 0) {
                cooldown = -1;
                cursorStateB = -1;
                setScreenMode(0);
                openMenu(0, 292, -1, 0, 3, 1, -1, -1);
                avatar2.controlMode = 1;
            } else if (frameBuffer[activeSlot] == 3 && bonusActive || (frameBuffer[activeSlot] == 6 && hudCounter > 0)) {
                cooldown = -1;
                cursorStateB = -1;
                setScreenMode(0);
                openMenu(0, 293, -1, 0, 3, 1, -1, -1);
                avatar2.controlMode = 1;
            } else {
                selectedSlot = activeSlot;
                playerSprite.setAnim(17);
            }
        } else if (keyState[1] < 0) {
            setScreenMode(0);
            avatar2.controlMode = 1;
        }
        if (selectedSlot != -1) {
            // Slot x in screen pixels (19 + slot * 38) is converted to 16-per-tile map units and
            // then to 8.8 fixed point. Slot 2 gives 95 * 16 / 22 = 69, stored as 69 << 8.
            int i2 = 19 + (selectedSlot * 38);
            int j2 = 0;
            cursorA.x = (i2 * 16 / 22) << 8;
            cursorA.y = 228 << 8;
            cursorA.index = selectedSlot;
            cursorA.mode = mode;
            cursorA.setAnim(2);
            cursorB.x = (i2 * 16 / 22) << 8;
            cursorB.y = 228 << 8;
            cursorB.index = selectedSlot;
            // Each scene owns three animations starting at scene * 3; the + 2 one is used for the
            // cursor.
            cursorB.setAnim(0 + (frameBuffer[selectedSlot] * 3) + 2);
        }
        showHint(187 + frameBuffer[activeSlot]);
        flags |= 11;
    }

    /**
     * Splits clockMillis into the hour (0..11) and minute (0..59) and turns each into hand
     * offsets. Each value becomes an angle on a 256-step circle that runs backwards from the value
     * and is shifted by 64. FixedMath curves scale the angle by a hand length of 5 or 8, and >> 8
     * returns to whole pixels. dy is negated because screen y grows downward.
     */
    final static void updateClock() throws Exception {    //时钟设置
        facing = (int) (clockMillis / 3600000 % 12);
        minuteAngle = (int) (clockMillis / 60000 % 60);

        // Hour 0 gives 256 - 0 + 64 = 320, wrapped to 64. Hour 3 gives 256 - 64 + 64 = 256, which
        // stays 256 because the loop only subtracts above 256.
        int i9 = (256 - ((facing * 256) / 12)) + 64;
        while (i9 > 256) {
            i9 -= 256;
        }
        hourDx = FixedMath.curveAValue(i9) *  5;
        hourDy = FixedMath.mirroredCurveA(i9) *  5;
        hourDy *= -1;
        hourDx >>= 8;
        hourDy >>= 8;

        // Same mapping on a 60-step dial. Minute 15 gives 256 - 64 + 64 = 256, and minute 30 gives
        // 256 - 128 + 64 = 192.
        i9 = (256 - ((minuteAngle * 256) / 60)) + 64;
        while (i9 > 256) {
            i9 -= 256;
        }
        minuteDx = FixedMath.curveAValue(i9) * 8;
        minuteDy = FixedMath.mirroredCurveA(i9) * 8;
        minuteDy *= -1;
        minuteDx >>= 8;
        minuteDy >>= 8;
    }

}
