/*
 * Runs the whole game on one MIDP canvas. run repaints about every 66 ms, and render times each
 * frame and calls updateState, a screen machine on screenId that covers boot, title menus, loading
 * an area one step per frame, play, pause and saving. Key events fill 15 logical slots in keys,
 * which updateKeys copies into keyStates: positive values count held frames, negative ones mark
 * the frame of release. On the play screens the handler chosen by mode runs, then actors, 16
 * pooled sprites, a wrap-around tile buffer drawn at 11/16 scale, the HUD, bubbles and dialogs.
 * Nearly all state is static and shared, and transferRecordStore saves progress.
 */
import com.samsung.util.Vibration;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Displayable;

/**
 * Runnable gives the frame loop its thread. CommandListener lets the two soft-key Commands feed
 * the same key slots as the hardware keys.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    static int tickCount;
    /**
     * Set on construction, show, hide and resume, and cleared at the end of each updateState.
     * While it is set, redrawHud treats every HUD part as dirty.
     */
    static boolean busy;
    /**
     * True on the first frame and after showNotify or resume. Loading screens repaint their whole
     * background while it is set, and render clears it after one frame.
     */
    static boolean dirty2 = true;
    /**
     * True while a dialog owns screen 34; paintViewport leaves out the pointer marker while it is
     * set.
     */
    static boolean dialogOpen;
    /**
     * Next step to run in loadTitleStep or loadLevelStep. Steps that repeat once per id decrement
     * it so the same step runs again on the next frame.
     */
    static int loadStep;
    static long startTime;
    static int loadTotal;
    static int textX;
    static int textY;
    static String titleText;
    static String subtitleText;
    static int textWidth;
    static boolean soundOn;
    /**
     * Index 0 is the boot splash; 1 and 2 are the title screen's top and bottom images.
     */
    static Image[] splashImages;
    /**
     * Sheets indexed by id, 35 slots. loadLayer fills a slot once, and unloadLevel or unloadTitle
     * empties it.
     */
    static SpriteSet[] spriteSheets;
    /**
     * One byte per map cell, row-major, mapWidth cells to a row; the value selects a background
     * tile image.
     */
    static byte[] tileMap;
    static int mapWidth;
    static int mapHeight;
    /**
     * Cached tile images from loadFont, indexed by the tileMap values.
     */
    static Image[] backgroundImages;
    /**
     * 143 by 121 pixel wrap-around buffer, which holds 13 by 11 tiles of 11 pixels each.
     */
    static Image backImage;
    static Graphics backGraphics;
    /**
     * scrollTo keeps the last drawn tile column here and the row in score; -1 means nothing has
     * been drawn yet.
     */
    static int index;
    static int score;
    /**
     * Pixel position (world scale) passed to the last scrollTo, or -1 after initBuffer.
     */
    static int cameraTileX;
    static int cameraTileY;
    /**
     * viewX and viewY place the view marker: 8.8 world units for most kinds, and a pool slot index
     * in viewX for kind 4.
     */
    static int viewX;
    static int viewY;
    /**
     * Visible map area in display pixels, capped at 128 by 110 and smaller for small maps
     * (loadLevelStep step 14).
     */
    static int viewWidth;
    static int viewHeight;
    static String[] labels;
    static int labelCount;
    static int labelIndex;
    static boolean textVisible;
    static char[] glyphs;
    static StringBuffer textBuffer;
    /**
     * Font sheet (sheet 27) whose charMap is filled by buildCharMap; every text draw goes through
     * it.
     */
    static SpriteSet font;
    static int textLength;
    /**
     * Gates vibrate. The option rows toggle it, and turning it on from the options screen vibrates
     * once.
     */
    static boolean musicEnabled;
    static SceneNode titleSprite;
    /**
     * Hint sprite that shows after an idle delay: sequence 6 in pair-control mode, 4 in pointer
     * mode.
     */
    static SceneNode cursorSprite;
    static SceneNode auxSprite;
    static int transitionTimer;
    static SceneNode arrowSprite;
    static SceneNode frameSprite;
    static SceneNode markerSprite;
    /**
     * Dirty bits for redrawHud: 8 redraws the action bar, 4 the stat strip, 127 everything.
     * Action-bar changes set 0xb. redrawHud clears it after each pass.
     */
    static int flags;
    static int lastFlags;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int menuItem;
    /**
     * Selected action-bar slot, from 0 to delay - 1.
     */
    static int bonusCount;
    /**
     * Slot selected before the last move. It drives the two ghost sprites' slide animation; -1
     * when there is none.
     */
    static int countdown;
    /**
     * Number of unlocked action-bar slots. loadTileTables sets it from level and trigger entries
     * raise it.
     */
    static int delay;
    /**
     * Item code per action-bar slot. setState receives the selected code, and the slot icon is
     * frame code * 3.
     */
    static byte[] inventory;
    /**
     * The ghost sprites replay the selection slide on the old slot: A over the empty frame, B over
     * the item icon.
     */
    static SceneNode ghostSpriteA;
    static SceneNode ghostSpriteB;
    static int cutsceneStep;
    static int cutsceneFlag;
    static int cutsceneTimer;
    static String messageText;
    static int messageX;
    static int messageY;
    static int messageWidth;
    static int messageHeight;
    static int messageLines;
    static int messageLine;
    /**
     * Frames left for the current bubble, -1 when none is showing. startScreen reuses it as the
     * kind of the reward row.
     */
    static int messageTimer;
    /**
     * Text id of the current bubble: -1 shows the player name and -2 keeps text set directly.
     */
    static int messageId;
    static int activeEvent;
    static int eventParam;
    static int eventTimer;
    static int eventStep;
    static boolean eventPending;
    static boolean eventDone;
    static SceneNode eventSprite;
    /**
     * Story progress, tested by many branches. savedLevel keeps the value that survives a reset or
     * a reload.
     */
    static int level;
    static int stageTimer;
    static int stageStep;
    static int stageFlags;
    static boolean stageCleared;
    static boolean stageFailed;
    static int[] stageData;
    static short[] tileFlags;
    /**
     * Collision value per map cell, 0 to 15, built by loadCollisionMap and read by tileAt. The
     * wandering sprites treat 0 as open floor.
     */
    static byte[] collisionMap;
    static int bossHealth;
    static SceneNode bossSprite;
    static int bossPhase;
    static int bossTimer;
    static Actor bossActor;
    static int itemId;
    static String itemName;
    static int itemTimer;
    static boolean itemShown;
    static SceneNode itemSprite;
    /**
     * Gauge value from 0 to 100 while mode 3 runs, and -1 while the gauge is off.
     */
    static int progressPercent;
    static int aimTimer;
    static boolean aimActive;
    static int aimStep;
    /**
     * Sprite of the gauge's figure; handleInput reads its frame as the throw direction.
     */
    static SceneNode dogAnimator;
    static int powerStep;
    static int powerTimer;
    static int throwAngle;
    /**
     * Reused as the action-bar cursor in mode 1 and as the pointer in mode 5. Sequences 9 and 10
     * belong to the action bar; those below 9 to the pointer.
     */
    static SceneNode playerSprite;
    static int doorTimer;
    static int particleCount;
    static SceneNode[] particles;
    static byte[] particleTypes;
    static int[] randomA;
    static int[] randomB;
    static int[] randomC;
    static int[] randomD;
    static int starCount;
    static int[] starX;
    static int[] starY;
    static int starTimer;
    static Actor leaderActor;
    static Actor followerActor;
    static SceneNode shadowSprite;
    static int targetX;
    static int targetY;
    static int targetIndex;
    static SceneNode[] effectSprites;
    static int[] effectX;
    static int[] effectY;
    static int[] effectSpeedX;
    static int[] effectSpeedY;
    static int[] effectLife;
    static int[] effectType;
    static int[] effectFrame;
    static int effectCount;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    /**
     * Camera top-left in 8.8 world units, kept within 0..cameraMaxX and 0..cameraMaxY.
     */
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraSpeed;
    static int cameraMode;
    /**
     * Head of the draw list of sprites flagged 0x20. child links to the next node to draw and
     * sibling to the previous one.
     */
    static SceneNode spriteList;
    static boolean showMinimap;
    /**
     * When set, sortSprite orders the sprites of one layer by their base line; otherwise it orders
     * by layer only.
     */
    static int depthOffset;
    static int sortCount;
    static boolean finalStage;
    static int spawnX;
    static int spawnY;
    static int spawnIndex;
    static int spawnTimer;
    static int spawnCount;
    static boolean spawnEnabled;
    /**
     * Layout last applied by setLayout. Starting at -1 makes the first call always apply.
     */
    static int currentLayout = -1;
    static int gameSpeed;
    static int gameTime;
    static int gameResult;
    static byte[] saveData;
    static byte[] levelData;
    static byte[] actorData;
    static byte[] scriptData;
    /**
     * Actors of the current area. loadLevelStep steps 10 and 11 create them when the level flags
     * ask for them; otherwise they stay null.
     */
    static Actor guard;
    static Actor player;
    static Actor npc;
    static Actor leverItem;
    static Actor leverTarget;
    static Actor keyItem;
    static Actor keyTarget;
    static Actor coinItem;
    static Actor coinTarget;
    static Actor bombItem;
    static Actor bombTarget;
    static Actor tutorialItem;
    static Actor tutorialTarget;
    static boolean exitOpen;
    static Actor rival;
    static Actor companion;
    static Actor flagItem;
    static Actor flagTarget;
    static Actor goal;
    static SceneNode exitSprite;
    /**
     * Actor the camera eases toward, shifted by cameraOffsetX and cameraOffsetY.
     */
    static Actor cameraTarget;
    static int exitX;
    static int exitY;
    /**
     * overlayRef and activeSprite2 form the controlled pair (item and target). setState installs
     * the pair and releaseControl frees it.
     */
    static Actor overlayRef;
    static Actor activeSprite2;
    static int clipX;
    static int clipY;
    /**
     * Viewport clip from the layout table. paintViewport draws nothing while its width or height
     * is 0.
     */
    static int altClipW;
    static int altClipH;
    static int fadeLevel;
    static int fadeStep;
    static int fadeColor;
    static int fadeTimer;
    /**
     * Band rectangle. setLayout sets it, and updateSlide resizes it for the panel scene.
     */
    static int bandTop;
    static int bandHeight;
    static int bandLeft;
    static int bandWidth;
    static int[][] layouts;
    /**
     * Pause-menu flag. The input handlers return early while it is set, and toggleMenu sets and
     * clears it.
     */
    static boolean paused;
    static boolean stateChanged;
    /**
     * Graphics of the current paint. Every draw helper uses it, so they must run inside render.
     */
    static Graphics graphics;
    /**
     * Start time of the current run loop iteration.
     */
    private long lastFrameTime;
    /**
     * Per-slot key state for this frame: 0 up, 1 first frame down, n held for n frames, negative
     * on the frame of release.
     */
    static byte[] keyStates;
    /**
     * Live counts changed by key events between frames; updateKeys copies them to keyStates.
     */
    static byte[] keys;
    static long keyTime;
    private boolean running;
    static int frameDelay;
    static long frameStart;
    private static long lastTime;
    static long pauseTime;
    static boolean transitionActive = false;
    static int[] arrowOffsets = {0, -10, 0, -4, -4, -6, 4, -6};
    /**
     * Byte values of extra characters. buildCharMap gives entry i glyph 37 + i.
     */
    static byte[] charMap = {46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52,
            -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37, 38,
            42, 60, 61, 62, -33, -47};
    static int[] startPosition = {50, 73};
    /**
     * One x, y pair per direction 0 to 3, a single pixel each after the shift by 8.
     */
    static int[] directionDeltas = {-1, 0, 1, 0, 0, 1, 0, -1};
    /**
     * Time of the last update on a timed screen. -1 makes the next update start its timing afresh.
     */
    static long lastUpdateTime;
    static boolean timeSaved;
    /**
     * Labels and Commands last installed by setSoftKeys, kept so that an unchanged label is not
     * added again.
     */
    private static String leftLabel;
    private static String rightLabel;
    private static Command leftCommand;
    private static Command rightCommand;

    static {
        byte[] initBytes = {0, 0, -1, 0, 1, 0};
        lastUpdateTime = -1L;
    }

    static final void handleInput() throws Exception {
        if (paused) {
            return;
        }
        if (keyStates[5] == 1 && progressPercent != -1 && level >= 17) {
            int frame;
            throwAngle = 16 - ((frame = dogAnimator.frame) == 0 ? 15 : frame - 1);
            throwAngle *= 16;
            dogAnimator.sequence = -1;
            if (activeSprite2.state == 11 || activeSprite2.state == 26) {
                activeSprite2.params[11] = 0;
            }
            activeSprite2.moveTo(progressPercent, throwAngle, 5120);
            progressPercent = -1;
            return;
        }
        if (keyStates[5] < 0 && progressPercent != -1) {
            GameCanvas.loadSpawn(22, 0);
            return;
        }
        if (keyStates[6] < 0 && activeSprite2.locked == 0) {
            if (level == 17 && activeSprite2.state == 9) {
                level = 14;
                GameCanvas.setViewTarget(1, null, 2, 0, 0);
                // Leaving level 17 this way returns to level 14 and shows the marker that a message
                // held back.
                viewKind = Math.abs(viewKind);
            }
            GameCanvas.releaseControl();
            dogAnimator.sequence = -1;
            progressPercent = -1;
        }
    }

    static final void initBuffer() {
        if (backImage == null) {
            backImage = Image.createImage(143, 121);
            backGraphics = backImage.getGraphics();
        }
        index = -1;
        score = -1;
        cameraTileX = -1;
        cameraTileY = -1;
    }

    // Redraws only the tile strips that scrolled into view; a full redraw happens on a big jump
    static final void scrollTo(int x, int y) {
        int tileX = x >> 4;
        int tileY = y >> 4;
        int lastTileX = cameraTileX >> 4;
        int lastTileY = cameraTileY >> 4;
        if (tileX == index && tileY == score) {
            index = tileX;
            score = tileY;
            cameraTileX = x;
            cameraTileY = y;
            return;
        }
        if (index == -1 && score == -1 || Math.abs(tileX - lastTileX) >= 13 || Math.abs(tileY - lastTileY) >= 11) {
            GameCanvas.repaintRegion(tileX, tileY, tileX + 13, tileY + 11);
        } else {
            int pivotX = x >= cameraTileX ? lastTileX : tileX;
            int pivotY = y >= cameraTileY ? lastTileY : tileY;
            int mirrorX = tileX + lastTileX - pivotX;
            int mirrorY = tileY + lastTileY - pivotY;
            int left;
            int right = (left = cameraTileX < x ? pivotX + 13 : pivotX) - pivotX + mirrorX;
            if (left == right) {
                if (x > cameraTileX) {
                    --left;
                } else if (x < cameraTileX) {
                    ++right;
                }
            }
            int top;
            int bottom = top = cameraTileY <= y ? mirrorY : pivotY;
            GameCanvas.repaintRegion(left, top, right, bottom + 11);
            int stripLeft = mirrorX;
            int stripRight = pivotX + 13;
            int stripTop = cameraTileY < y ? pivotY + 11 : pivotY;
            int stripBottom = cameraTileY < y ? mirrorY + 11 : mirrorY;
            if (stripTop == stripBottom) {
                if (y > cameraTileY) {
                    --stripTop;
                } else if (y < cameraTileY) {
                    ++stripBottom;
                }
            }
            GameCanvas.repaintRegion(stripLeft, stripTop, stripRight, stripBottom);
        }
        index = tileX;
        score = tileY;
        cameraTileX = x;
        cameraTileY = y;
    }

    static final void repaintRegion(int x1, int y1, int x2, int y2) {
        if (x2 > mapWidth) {
            x2 = mapWidth;
        }
        if (y2 > mapHeight) {
            y2 = mapHeight;
        }
        if (x1 == x2 || y1 == y2) {
            return;
        }
        backGraphics.setClip(0, 0, 143, 121);
        int x = x1;
        while (x < x2) {
            int y = y1;
            while (y < y2) {
                int index = x + y * mapWidth;
                int px = x * 11 % 143;
                int py = y * 11 % 121;
                int pad = 0;
                int tile = tileMap[index] & 255;
                backGraphics.drawImage(backgroundImages[tile], px, py, 20);
                ++y;
            }
            ++x;
        }
    }

    static final void drawScrolling(int x, int y) {
        int startX = (cameraX >> 8) * 11 >> 4;
        int startY = (cameraY >> 8) * 11 >> 4;
        startX %= 143;
        startY %= 121;
        int widthA = 143 - startX;
        int widthB = 143 - widthA;
        int heightA = 121 - startY;
        int heightB = 121 - heightA;
        GameCanvas.drawClipped(backImage, startX, startY, widthA, heightA, 0, x + 0, y + 0, 20);
        GameCanvas.drawClipped(backImage, startX - widthB, startY, widthB, heightA, 0, x + widthA, y + 0, 20);
        GameCanvas.drawClipped(backImage, startX, startY - heightB, widthA, heightB, 0, x, y + heightA, 20);
        GameCanvas.drawClipped(backImage, startX - widthB, startY - heightB, widthB, heightB, 0, x + widthA, y + heightA, 20);
    }

    static final void setState(int state) {
        stateChanged = true;
        switch (state) {
            case 0: {
                if (activeSprite2 != null || overlayRef != null) {
                    activeSprite2.stop();
                    overlayRef.halt();
                    if (Actor.actorType != 21) {
                        Actor.setAction(77);
                        Actor.changed = true;
                        Actor.pendingAction = 77;
                    }
                }
                activeSprite2 = leverTarget;
                activeSprite2.priority = 1;
                overlayRef = leverItem;
                GameCanvas.setCameraTarget(activeSprite2, 0, 0);
                GameCanvas.setMenuMode(2);
                SceneNode slot = activeSprite2.nodes[1];
                cursorSprite.setSequence(6);
                transitionTimer = 60;
                auxSprite = slot;
                transitionActive = true;
                return;
            }
            case 1: {
                if (activeSprite2 != null || overlayRef != null) {
                    activeSprite2.stop();
                    overlayRef.halt();
                    if (Actor.actorType != 21) {
                        Actor.setAction(77);
                        Actor.changed = true;
                        Actor.pendingAction = 77;
                    }
                }
                activeSprite2 = keyTarget;
                activeSprite2.priority = 1;
                overlayRef = keyItem;
                GameCanvas.setCameraTarget(activeSprite2, 0, 0);
                GameCanvas.setMenuMode(2);
                SceneNode slot = activeSprite2.nodes[1];
                cursorSprite.setSequence(6);
                transitionTimer = 60;
                auxSprite = slot;
                transitionActive = true;
                return;
            }
            case 2: {
                if (activeSprite2 != null || overlayRef != null) {
                    activeSprite2.stop();
                    overlayRef.halt();
                    if (Actor.actorType != 21) {
                        Actor.setAction(77);
                        Actor.changed = true;
                        Actor.pendingAction = 77;
                    }
                }
                if (bombTarget.locked != 0) {
                    rival.priority = 1;
                    GameCanvas.setMenuMode(MENU_MODE_MAIN);
                    return;
                }
                activeSprite2 = bombTarget;
                activeSprite2.priority = 1;
                overlayRef = bombItem;
                GameCanvas.setCameraTarget(activeSprite2, 0, 0);
                GameCanvas.setMenuMode(2);
                SceneNode slot = activeSprite2.nodes[1];
                cursorSprite.setSequence(6);
                transitionTimer = 60;
                auxSprite = slot;
                transitionActive = true;
                if (Actor.actorType != 21) {
                    Actor.startTimer(6, 200);
                }
                if (level == 29) {
                    GameCanvas.setViewTarget(2, bombTarget, 0, 0, 0);
                    return;
                }
                break;
            }
            case 3: {
                if (activeSprite2 != null || overlayRef != null) {
                    activeSprite2.stop();
                    overlayRef.halt();
                    if (Actor.actorType != 21) {
                        Actor.setAction(77);
                        Actor.changed = true;
                        Actor.pendingAction = 77;
                    }
                }
                if (coinTarget.locked != 0) {
                    rival.priority = 1;
                    GameCanvas.setMenuMode(MENU_MODE_MAIN);
                    return;
                }
                activeSprite2 = coinTarget;
                activeSprite2.priority = 1;
                overlayRef = coinItem;
                GameCanvas.setCameraTarget(activeSprite2, 0, 0);
                GameCanvas.setMenuMode(2);
                SceneNode slot = activeSprite2.nodes[1];
                cursorSprite.setSequence(6);
                transitionTimer = 60;
                auxSprite = slot;
                transitionActive = true;
                if (Actor.actorType != 21) {
                    Actor.startTimer(6, 200);
                    return;
                }
                break;
            }
            case 5: {
                if (activeSprite2 != null || overlayRef != null) {
                    activeSprite2.stop();
                    overlayRef.halt();
                    Actor.setAction(77);
                    Actor.changed = true;
                    Actor.pendingAction = 77;
                }
                if (tutorialTarget.locked != 0) {
                    return;
                }
                activeSprite2 = tutorialTarget;
                activeSprite2.priority = 1;
                overlayRef = tutorialItem;
                GameCanvas.setCameraTarget(activeSprite2, 0, 0);
                GameCanvas.setMenuMode(2);
                SceneNode slot = activeSprite2.nodes[1];
                cursorSprite.setSequence(6);
                transitionTimer = 60;
                auxSprite = slot;
                transitionActive = true;
                if (level == 31) {
                    GameCanvas.setViewTarget(2, tutorialTarget, 0, 0, 0);
                }
                if (Actor.actorType != 21) {
                    Actor.startTimer(6, 200);
                }
                break;
            }
            case 7:
                if (npc.ready != 1) {
                    GameCanvas.setMenuMode(MENU_MODE_MAIN);
                    rival.priority = 1;
                    return;
                }
                if (activeSprite2 != null || overlayRef != null) {
                    activeSprite2.stop();
                    overlayRef.halt();
                    if (Actor.actorType != 21) {
                        Actor.setAction(77);
                        Actor.changed = true;
                        Actor.pendingAction = 77;
                    }
                }
                GameCanvas.setMenuMode(5);
                pointerX = 89;
                pointerY = 131;
                playerSprite.setSequence(0);
                lastZone = -1;
                turnSpeed = 0;
                Actor.fastMode = false;
                Actor.setAction(77);
                Actor.playSound(35);
                cursorSprite.setSequence(4);
                transitionTimer = 60;
                auxSprite = null;
                transitionActive = true;
                return;
            default:
                break;
        }
    }

    static final void updateMovement() {
        if (paused) {
            if (playerSprite.sequence == 10 && playerSprite.isAnimationEnd()) {
                playerSprite.setSequence(9);
            }
            flags |= 0xb;
            return;
        }
        byte horizontal = keyStates[3];
        byte vertical = keyStates[4];
        if (playerSprite.sequence == 10) {
            if (playerSprite.isAnimationEnd()) {
                GameCanvas.setState(inventory[bonusCount]);
            }
        } else if (vertical == 1 || vertical > 5 && (vertical & 1) == 0) {
            countdown = bonusCount;
            bonusCount = bonusCount == delay - 1 ? 0 : bonusCount + 1;
            playerSprite.frame = 0;
            playerSprite.frameTick = 0;
        } else if (horizontal == 1 || horizontal > 5 && (horizontal & 1) == 0) {
            countdown = bonusCount;
            bonusCount = bonusCount == 0 ? delay - 1 : bonusCount - 1;
            playerSprite.frame = 0;
            playerSprite.frameTick = 0;
        } else if (keyStates[5] < 0) {
            if (inventory[bonusCount] == 3 && finalStage) {
                activeEvent = -1;
                cutsceneFlag = -1;
                GameCanvas.setMenuMode(MENU_MODE_MAIN);
                GameCanvas.openDialog(0, 149, -1, 0, 3, 1, -1, -1);
                rival.priority = 1;
            } else {
                countdown = bonusCount;
                playerSprite.setSequence(10);
            }
        } else if (keyStates[1] < 0) {
            GameCanvas.setMenuMode(MENU_MODE_MAIN);
            rival.priority = 1;
        }
        if (countdown != -1) {
            int x = 14 + countdown * 23;
            int y = 0;
            ghostSpriteA.offsetX = x * 16 / 11 << 8;
            ghostSpriteA.offsetY = 200 << 8;
            ghostSpriteA.index = countdown;
            ghostSpriteA.mode = currentArea;
            ghostSpriteA.setSequence(2);
            ghostSpriteB.offsetX = x * 16 / 11 << 8;
            ghostSpriteB.offsetY = 200 << 8;
            ghostSpriteB.index = countdown;
            ghostSpriteB.setSequence(2 + inventory[countdown] * 3 + 0);
            activeEvent = -1;
        }
        GameCanvas.queueMessage(108 + inventory[bonusCount]);
        flags |= 0xb;
    }

    static final boolean rectsOverlap(int[] rectA, int[] rectB) {
        int aLeft = rectA[0];
        int bLeft = rectB[0];
        int aRight = rectA[0] + rectA[2];
        int bRight = rectB[0] + rectB[2];
        int aTop = rectA[1];
        int bTop = rectB[1];
        int aBottom = rectA[1] + rectA[3];
        int bBottom = rectB[1] + rectB[3];
        if (aBottom < bTop) {
            return false;
        }
        if (aTop > bBottom) {
            return false;
        }
        if (aRight < bLeft) {
            return false;
        }
        return aLeft <= bRight;
    }

    static final boolean spritesOverlap(SceneNode nodeA, SceneNode nodeB) {
        if (nodeA.sequence == -1 || nodeB.sequence == -1) {
            return false;
        }
        int[] boundsA = nodeA.renderPixels();
        int[] boundsB = nodeB.renderPixels();
        // convert corner coordinates to width and height
        boundsA[2] -= boundsA[0];
        boundsA[3] -= boundsA[1];
        boundsB[2] -= boundsB[0];
        boundsB[3] -= boundsB[1];
        return GameCanvas.rectsOverlap(boundsA, boundsB);
    }

    static final boolean pointInRect(int[] rect, int x, int y) {
        int left = rect[0];
        int right = rect[0] + rect[2];
        int top = rect[1];
        int bottom = rect[1] + rect[3];
        if (x < left) {
            return false;
        }
        if (x > right) {
            return false;
        }
        if (y < top) {
            return false;
        }
        return y <= bottom;
    }

    static final int tileAt(int x, int y) {
        int tileX = (x >> 8) >> 4;
        int tileY = (y >> 8) >> 4;
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
            return -1;
        }
        return collisionMap[tileY * mapWidth + tileX];
    }

    static final void linkFirst(SceneNode node) {
        node.sibling = null;
        node.child = spriteList;
        if (spriteList != null) {
            spriteList.sibling = node;
        }
        spriteList = node;
    }

    static final void insertAfter(SceneNode node, SceneNode anchor) {
        node.sibling = null;
        node.child = null;
        if (anchor.child != null) {
            anchor.child.sibling = node;
        }
        node.child = anchor.child;
        node.sibling = anchor;
        anchor.child = node;
    }

    static final void unlink(SceneNode sprite) {
        SceneNode after;
        SceneNode before = sprite.sibling;
        if ((after = sprite.child) != null) {
            after.sibling = before;
        }
        if (spriteList == sprite) {
            spriteList = after;
        } else if (before != null) {
            before.child = after;
        }
        sprite.sibling = null;
        sprite.child = null;
    }

    // Keeps the draw list ordered by layer and, with depth sorting on, by the sprite's base line
    static final void sortSprite(int offset, SceneNode sprite) {
        if (sprite.sequence == -1) {
            if (sprite.child != null && sprite.child.sequence != -1) {
                SceneNode after;
                for (after = sprite.child; after != null && after.sequence != -1; after = after.child) {
                }
                if (after != null && after != sprite.child) {
                    GameCanvas.unlink(sprite);
                    GameCanvas.insertAfter(sprite, after);
                }
                return;
            }
            return;
        }
        if (showMinimap) {
            sprite.tag = (sprite.renderOrigin()[3] >> 8) + (offset >> 8);
        } else {
            sprite.tag = 0;
        }
        SceneNode before;
        for (before = sprite.sibling; before != null && (before.index > sprite.index || before.index == sprite.index && before.tag > sprite.tag || before.sequence == -1); before = before.sibling) {
        }
        if (before != sprite.sibling) {
            if (before == null) {
                GameCanvas.unlink(sprite);
                GameCanvas.linkFirst(sprite);
            } else {
                GameCanvas.unlink(sprite);
                GameCanvas.insertAfter(sprite, before);
            }
        }
        SceneNode after;
        for (after = sprite.child; after != null && after.sequence != -1 && (after.index < sprite.index || after.index == sprite.index && after.tag < sprite.tag)
                && after.child != null; after = after.child) {
        }
        if (after != null && after.sibling != sprite) {
            SceneNode previous;
            if ((previous = after.sibling) == null) {
                GameCanvas.unlink(sprite);
                GameCanvas.linkFirst(sprite);
                return;
            }
            GameCanvas.unlink(sprite);
            GameCanvas.insertAfter(sprite, previous);
        }
    }

    static final void drawBar(int x, int y, int value, int max) {
        x -= 32;
        --y;
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x - 2, y - 2, 67, 6);
        graphics.setColor(5263464);
        graphics.fillRect(x - 1, y - 1, 66, 5);
        if (value > 0) {
            graphics.setColor(16741749);
            graphics.fillRect(x, y, value * 10000 / max * 100 / 15600, 3);
        }
    }

    static final int blendColor(int from, int to, int alpha) {
        if (alpha > 256) {
            alpha = 256;
        }
        return -1 << 24 | ((from >> 16 & 255) * alpha >> 8) + ((to >> 16 & 255) * (256 - alpha) >> 8) << 16 | ((from >> 8 & 255) * alpha >> 8) + ((to >> 8 & 255) * (256 - alpha) >> 8) << 8 | ((from & 255) * alpha >> 8) + ((to & 255) * (256 - alpha) >> 8);
    }

    static final void initRandomTables() {
        int i = 0;
        while (i < 15) {
            randomA[i] = ResourcePackLoader.randomRange(0, 128);
            randomB[i] = ResourcePackLoader.randomRange(46, 86);
            randomC[i] = ResourcePackLoader.randomRange(20, 100);
            randomD[i] = ResourcePackLoader.randomRange(20, 45);
            ++i;
        }
    }

    static final void vibrate(int duration) {
        if (!musicEnabled) {
            return;
        }
        try {
            Vibration.start(duration / 6, 3);
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    GameCanvas() {
        keyStates = new byte[15];
        keys = new byte[15];
        GameCanvas.setScreen(0);
        busy = true;
        dialogOpen = false;
        ResourcePackLoader.random = new Random(System.currentTimeMillis());
    }

    public final void hideNotify() {
        busy = true;
        GameCanvas.clearKeys();
    }

    public final void showNotify() {
        busy = true;
        dirty2 = true;
    }


    static int screenId;
    static int counter;
    static int countdown2;
    static String menuTitle;
    static int currentMap;


    static int mode;
    static int cooldown;
    static int pauseTimer;
    static SceneNode activeSprite;
    static int kills;
    static int popupY;
    static boolean hasSpawn;
    static int savedLevel;
    static int lastLevel;
    static boolean hasExtraFlag;
    static short[] spawnOffsets;
    static byte[] audioData;
    static int audioIndex;
    static int bannerTimer;
    static int actionIndex;
    static int actionState;
    static SceneNode[] sprites;
    static int[] actorHealth;
    static int[] tileXs;
    static int[] tileYs;
    static int[] actorDirection;
    static int[] actorAttack;
    static int[] actorFlags;
    static int[] actorTimers;
    static int liveActors;
    static int auxValue;
    static int choiceA;
    static int choiceB;
    static int ammo;
    static int health;
    static int bonusA;
    static int prevMode;
    static int dirty;
    static byte[] levelInfo;
    static byte[] mapTiles;
    static boolean finished;

    static boolean paused2;

    static long now;
    static int frameCounter;
    static long frameDelta;
    static long totalTime;

    final void suspend() {
        paused2 = true;
        busy = true;
        try {
            ResourcePackLoader.pauseClip(0);
        } catch (Exception _ex) {
        }
        clearKeys();
    }

    final void resume() {
        if (paused2) {
            paused2 = false;
        }
        lastFrameTime = System.currentTimeMillis();
        // Returning to these screens resets menuIndex; the menu screens below reopen their menu
        // instead.
        if (screenId == 12 || screenId == 18 || screenId == 20 || screenId == 35 || screenId == 36 || screenId == 45 || screenId == 46) {
            menuIndex = 0;
        } else if (screenId == 33 || screenId == 34 || screenId == 42 || screenId == 44) {
            try {
                toggleMenu(true);
            } catch (Exception _ex) {
            }
        }
        try {
            if (screenId >= 14 && screenId <= 26) {
                ResourcePackLoader.playClip(0, 0, 1, 100, 0);
            }
        } catch (Exception _ex) {
        }
        busy = true;
        dirty2 = true;
        clearKeys();
    }

    final void stop() {
        transferRecordStore(true);
        setScreen(-1);
    }

    // Suspends the menu/game music channel (the second half is restoreSound).
    final void releaseSound() {
        try {
            ResourcePackLoader.pauseClip(0);
        } catch (Exception _ex) {
        }
    }

    final void restoreSound() {
        try {
            ResourcePackLoader.resumeClip(0);
        } catch (Exception _ex) {
        }
    }

    public final void run() {
        try {
            setCommandListener(this);
            running = true;
            ResourcePackLoader.initClips(5);
            // The loop runs until screenId goes negative; stop and a failed frame both cause this
            // through setScreen(-1).
            while (screenId >= 0) {
                lastFrameTime = System.currentTimeMillis();
                if (!paused2) {
                    repaint();
                    serviceRepaints();
                }
                // Wait out the rest of a 66 ms frame.
                while (System.currentTimeMillis() - lastFrameTime < 66) {
                    Thread.yield();
                }
            }
            ResourcePackLoader.stopAllClips();
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
        }
        GloftDOGZ.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        render(g);
    }

    final void render(Graphics g) {
        if (!running) {
            return;
        }
        if (paused2) {
            return;
        }
        now = System.currentTimeMillis();
        frameDelta = (now - lastTime);
        lastTime = now;
        if (frameDelta < 0) {
            frameDelta = 100L;
        }
        totalTime += frameDelta;
        frameCounter++;
        try {
            graphics = g;
            updateState();
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
            setScreen(-1);
        }
        System.currentTimeMillis();
        updateKeys();
        dirty2 = false;
    }


    protected final void keyPressed(int keyCode) {
        int key;
        // Key 5 loads counter 2 of player. updateAI starts action 16 only once that counter
        // is back to 0 or below.
        if ((key = mapKey(keyCode)) == 5 && player != null) {
            player.counters[2] = 1200;
        }
        if (keys[key] > 0) {
            return;
        }
        if (keys[key] < 0) {
            keys[key] = 0;
        }
        if (keys[key] < 126) {
            keys[key]++;
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        if (keys[key] > 0) {
            keys[key] *= -1;
        }
    }

    final int mapKey(int keyCode) {
        if (keyCode == 21) {
            return 13;
        } else if (keyCode == 22) {
            return 14;
        }
        try {
            int mapped = 0;
            int action;
            if ((action = getGameAction(keyCode)) == 1) {
                return 1;
            } else if (action == 2) {
                return 3;
            } else if (action == 5) {
                return 4;
            } else if (action == 6) {
                return 2;
            } else if (action == 8) {
                return 5;
            }
        } catch (Exception _ex) {
        }
        if (keyCode == 1) {
            return 1;
        } else if (keyCode == 2) {
            return 3;
        } else if (keyCode == 5) {
            return 4;
        } else if (keyCode == 6) {
            return 2;
        } else if (keyCode == 35) {
            return 12;
        } else if (keyCode == 42) {
            return 11;
        } else if (keyCode == 48) {
            return 6;
        } else if (keyCode == 49) {
            return 7;
        } else if (keyCode == 50) {
            return 1;
        } else if (keyCode == 51) {
            return 8;
        } else if (keyCode == 52) {
            return 3;
        } else if (keyCode == 53) {
            return 5;
        } else if (keyCode == 54) {
            return 4;
        } else if (keyCode == 55) {
            return 9;
        } else if (keyCode == 56) {
            return 2;
        } else if (keyCode == 57) {
            return 10;
        }
        return 0;
    }

    final void updateKeys() {
        for (int key = 0; key < 15; key++) {
            keyStates[key] = keys[key];
            if (keys[key] != 0) {
                if (keys[key] < 0) {
                    keys[key] = 0;
                } else if (keys[key] < 126) {
                    keys[key]++;
                    if (key >= 13) {
                        keys[key] *= -1;
                    }
                }
            }
        }
    }


    static final void clearKeys() {
        for (int key = 0; key < 15; key++) {
            keyStates[key] = 0;
            keys[key] = 0;
        }
    }

    static final void updateGame2() {
        if (Actor.pending) {
            checkTrigger();
        }
        updateAI();
    }

    static final void checkTrigger() {
        if (actionState != -1) {
            return;
        } else if (mode != 0 && mode != 8) {
            return;
        }
        // keyState[26] holds the trigger count. Each trigger takes 3 bytes of mapTiles, and its
        // third byte picks a coordinate pair in Actor.coordinatePairs; for example, tile 4 reads
        // entries 8 and 9.
        for (int trigger = 0; trigger < levelInfo[26]; trigger++) {
            byte tile = mapTiles[(trigger * 3) + 2];
            if (Actor.tileX != Actor.coordinatePairs[(tile << 1) + 0]) {
                continue;
            } else if (Actor.tileY != Actor.coordinatePairs[(tile << 1) + 1]) {
                continue;
            }
            int first = 0;
            int second = 0;
            actionIndex = trigger;
            actionState = 4;
            Actor.setAction(0);
            if (activeSprite2 != null) {
                activeSprite2.stop();
                activeSprite2 = null;
            }
            if (overlayRef != null) {
                overlayRef.hide();
                overlayRef = null;
                break;
            } else {
                break;
            }
        }
    }

    // After a map trigger fires under the pet (checkTrigger), its record brings a sprite in on
    // the side the lead figure faces, and the camera moves halfway toward it. Runs once a trigger.
    static final void checkPortalEntry() {
        if (actionIndex == -1) {
            return;
        }
        int row = actionIndex;
        actionIndex = -1;
        int type = mapTiles[row * 3] == 0 ? 15 : -1;
        int offset = (rival.direction == 2 ? -96 : 96) << 8;
        addSprite(mapTiles[row * 3 + 1], 1, type, rival.x + offset, rival.y, 0, 0, 0, 0);
        setCameraTarget(rival, offset / 2 >> 8, 0);
    }

    static final void updateAI() {
        if (Actor.actorType == 21 || Actor.hidden) {
            return;
        } else if (npc != null && npc.flags != 1) {
            return;
        } else if (actionState == -1 && dirty >= 100 && currentArea != 2) {
            int nextAction;
            if (spriteSheets[21] == null || paused) {
                return;
            } else if (mode != 0 && mode != 8) {
                return;
            }
            nextAction = -1;
            byte state;
            byte threshold = levelInfo[2];
            if ((state = Actor.statStates[2]) < 0 && threshold == 0 || state <= -2 && threshold == 1 || state == -3 && threshold == 2) {
                nextAction = 12;
                dirty = 0;
            }
            if ((state = Actor.statStates[3]) < 0 && threshold == 0 || state <= -2 && threshold == 1 || state == -3 && threshold == 2) {
                nextAction = 11;
                dirty = 0;
            }
            if ((currentArea == 0 || currentArea == 1) && mode == 0 && Actor.statStates[7] < -2 && Actor.actorType != 21 && player.counters[2] <= 0 && Actor.actorType != 69) {
                Actor.applyStat(7, 3000);
                nextAction = 16;
            }
            if (nextAction == -1) {
                return;
            }
            if (activeSprite2 != null) {
                activeSprite2.stop();
                activeSprite2 = null;
            }
            if (overlayRef != null) {
                overlayRef.hide();
                overlayRef = null;
            }
            changeState(nextAction);
        } else {
            return;
        }
    }

    static final void changeState(int state) {
        actionIndex = -1;
        actionState = state;
        Actor.setAction(0);
    }

    /**
     * Applies the first data entry for a trigger that matches the current level. Does nothing
     * while the cooldown (ammo) runs or when the trigger is past the end of the table.
     */
    static final void loadSpawn(int trigger, int param) {
        if (ammo > 0) {
            return;
        } else if (trigger - 1 >= spawnOffsets.length) {
            return;
        }
        int offset = spawnOffsets[trigger - 1];
        byte count = audioData[offset];
        offset++;
        // Each entry takes 9 bytes; only the first entry matching the current level is applied.
        for (int entry = 0; entry < count; entry++) {
            int base = offset + entry * 9;
            int stage;
            if ((stage = audioData[base] & 255) != level && stage != 255) {
                continue;
            }
            byte entryFlags;
            int bonus = (entryFlags = audioData[base + 1]) & 1;
            // Bit 3 fires once per savedLevel change. It starts a 3600-frame cooldown (ammo, which
            // play counts down and the save keeps) that makes further calls return early until it
            // runs out, and it skips the rest of the entry.
            if ((entryFlags >> 3 & 1) != 0 && lastLevel != savedLevel) {
                ammo = 3600;
                lastLevel = savedLevel;
                openDialog(0, 142 + ResourcePackLoader.randomRange(0, 3), -1, 0, 5, 2, -1, -1);
                return;
            }
            if ((entryFlags >> 1 & 1) != 0) {
                delay++;
            }
            if ((entryFlags >> 2 & 1) != 0) {
                saveStage = true;
            }
            int effect = entryFlags >> 4 & 3;
            int effectX = 0;
            int effectY = 0;
            if (effect == 1) {
                effectX = 43008;
                effectY = 43008;
            } else if (effect == 2) {
                effectX = 75776;
                effectY = 22528;
            }
            if (effect > 0) {
                addSprite(32, 0, 25, effectX, effectY, 0, 0, 0, 1);
            }
            int message = audioData[base + 2] & 255 | audioData[base + 3] << 8;
            byte messageArg = audioData[base + 4];
            byte messageFlags;
            int messageStyle = (messageFlags = audioData[base + 5]) & 7;
            int audio = (messageFlags >> 3 & 1) - 1;
            int messageKind = (messageFlags >> 4 & 15) - 1;
            int messageVariant = 0;
            switch (messageKind) {
                case 0:
                    messageKind = 33;
                    messageVariant = 2;
                    break;

                case 5:
                    messageKind = 33;
                    messageVariant = 5;
                    break;

                case 6:
                    messageKind = 33;
                    messageVariant = 6;
                    break;

                default:
                    break;
            }
            if (message > -1) {
                audioIndex = audio;
                if (bonus == 1) {
                    advanceStage = true;
                }
                openDialog(0, message, -1, 0, messageArg, messageStyle, messageKind, messageVariant);
                hasSpawn = true;
            } else {
                if (bonus == 1) {
                    level++;
                }
                if (saveStage) {
                    savedLevel = level;
                    saveStage = false;
                }
            }
            byte viewBits;
            int viewMode = (viewBits = audioData[base + 6]) & 7;
            int targetKind = viewBits >> 3 & 15;
            Actor target = null;
            switch (targetKind) {
                case 1:
                    target = leverTarget;
                    break;

                case 2:
                    target = keyTarget;
                    flags |= 11;
                    break;

                case 3:
                    target = player;
                    break;

                case 4:
                    target = coinTarget;
                    break;

                case 5:
                    target = rival;
                    break;

                case 6:
                    target = bombTarget;
                    break;

                default:
                    break;
            }
            int viewFlag = viewBits >> 7 & 1;
            int viewArg1;
            if ((viewArg1 = audioData[base + 7] & 255) == 255) {
                viewArg1 = param;
            }
            int viewArg2;
            if ((viewArg2 = audioData[base + 8] & 255) == 255) {
                viewArg2 = param;
            }
            if (viewMode != 0) {
                if (viewMode == 5) {
                    clearViewTarget();
                    return;
                }
                setViewTarget(viewMode, target, viewArg1, viewArg2, viewFlag);
            }
            return;
        }
    }


    static final void updateMenu() {
        if (currentArea == 0 && finalStage) {
            addSprite(32, 0, 25, 43008, 43008, 0, 0, 0, 1);
            setViewTarget(3, null, 10, 10, 1);
            return;
        } else {
            switch (currentArea) {
                case 4:
                    bonusA = 0;
                    auxValue = 0;
                    choiceA = 0;
                    choiceB = 0;
                    startScreen(10, 131, health, 0, 132, 2);
                    break;

                case 5:
                    choiceB = choiceA = auxValue = -1;
                    startScreen(10, 139, health, 2, 140, 1);
                    break;

                default:
                    break;
            }
        }
        if (ammo > 0) {
            return;
        }
        int viewMode = -1;
        int viewArg1 = -1;
        int viewArg2 = -1;
        int viewFlag = 0;
        switch (currentArea) {
            default:
                break;

            case 0:
                switch (savedLevel) {
                    case 5:
                        viewMode = 3;
                        viewArg1 = 10;
                        viewArg2 = 5;
                        break;

                    case 9:
                        Actor.applyStat(2, -Actor.stats[2]);
                        break;

                    case 11:
                        Actor.applyStat(1, -Actor.stats[1]);
                        viewMode = 1;
                        viewArg1 = 1;
                        break;

                    case 13:
                        viewMode = 3;
                        viewArg1 = 7;
                        viewArg2 = 1;
                        break;

                    case 18:
                    case 25:
                        viewMode = 3;
                        viewArg1 = 11;
                        viewArg2 = 12;
                        break;

                    case 20:
                        Actor.applyStat(4, -Actor.stats[4]);
                    case 21:
                        viewMode = 3;
                        viewArg1 = 0;
                        viewArg2 = 7;
                        break;

                    case 24:
                        queueMessage(87, 2);
                        break;

                    case 26:
                        level++;
                        savedLevel = level;
                    case 27: {
                        int enabled = 0;
                        queueMessage(91, 3);
                        break;
                    }

                    case 28: {
                        int enabled = 1;
                        if (health < 2) {
                            enabled = 0;
                        }
                        if (enabled != 0) {
                            queueMessage(94, 2);
                        }
                        break;
                    }

                    case 29:
                        viewMode = 1;
                        viewArg1 = 3;
                        break;

                    case 30:
                        if (finished) {
                            queueMessage(89, 2);
                        }
                        break;

                    case 31:
                        viewMode = 1;
                        viewArg1 = 4;
                        break;
                }
                break;

            case 1:
                if (level == 14 || level == 15 || level == 16 || level == 17) {
                    viewMode = 1;
                    viewArg1 = 2;
                }
                switch (savedLevel) {
                    case 18:
                    case 25:
                        viewMode = 3;
                        viewArg1 = 5;
                        viewArg2 = 1;
                        break;
                    case 20:
                        viewMode = 3;
                        viewArg1 = 7;
                        viewArg2 = 20;
                        break;
                    case 29:
                        viewMode = 1;
                        viewArg1 = 3;
                        break;
                    case 31:
                        viewMode = 1;
                        viewArg1 = 4;
                        break;
                }
                break;

            case 3:
                switch (savedLevel) {
                    case 25:
                        viewMode = 3;
                        viewArg1 = 4;
                        viewArg2 = 0;
                        break;

                    case 26:
                        viewMode = 3;
                        viewArg1 = 12;
                        viewArg2 = 3;
                        break;
                }
                break;

        }
        if (viewMode > -1) {
            setViewTarget(viewMode, null, viewArg1, viewArg2, viewFlag);
        }
    }

    static final void updateTimers(boolean usePrevious) {
        int slot = 0;
        int currentMode;
        if (usePrevious) {
            currentMode = prevMode;
        } else {
            currentMode = currentArea;
        }
        if (bannerTimer == 0) {
            bannerTimer = currentMode;
        }
        if (currentMode == 0 && finalStage && ammo > 0) {
            ammo--;
        }
        if (currentMode == 1 && level < 18) {
            level = savedLevel;
        }
    }


    static final void initSprites() {
        int slot = 0;
        sprites = new SceneNode[16];
        actorHealth = new int[16];
        tileXs = new int[16];
        tileYs = new int[16];
        actorDirection = new int[16];
        actorAttack = new int[16];
        actorFlags = new int[16];
        actorTimers = new int[16];
        for (slot = 0; slot < 16; slot++) {
            sprites[slot] = new SceneNode(null, 0, 0, null);
            sprites[slot].sequence = -1;
            actorHealth[slot] = 0;
            tileXs[slot] = 0;
            tileYs[slot] = 0;
            actorDirection[slot] = 0;
            actorAttack[slot] = 0;
            actorFlags[slot] = 0;
            actorTimers[slot] = 0;
        }
        liveActors = 0;
    }

    static final int addSprite(int spriteIndex, int sequence, int type, int posX, int posY, int velX, int velY, int nodeFlags, int timer) {
        int slot = 0;
        while (slot < 16) {
            if (actorHealth[slot] == 0) {
                break;
            }
            slot++;
        }
        if (slot == 16) {
            return -1;
        }
        SceneNode node;
        node = sprites[slot];
        if (spriteIndex != -1) {
            node.frames = spriteSheets[spriteIndex];
        }
        node.flags = nodeFlags;
        node.index = 0;
        node.sequence = 0;
        node.frame = 0;
        node.frameTick = 0;
        node.mode = 0;
        if (sequence != -1) {
            node.setSequence(sequence);
        }
        if ((node.flags & 32) != 0) {
            switch (type) {
                case 1:
                    node.index = 2;
                    break;

                case 2:
                    node.index = 3;
                    break;

                case 25:
                    node.index = 2;
                    break;

                case 3:
                case 4:
                    node.index = 0;
                    break;

                case 5:
                    node.index = 2;
                    break;

                case 9:
                    node.index = 2;
                    break;

                case 10:
                    node.index = 1;
                    break;

                case 13:
                    node.index = 0;
                    break;

                case 16:
                case 17:
                    node.index = 0;
                    break;

                case 18:
                case 19:
                case 20:
                    node.index = 2;
                    break;

                case 32:
                case 21:
                    node.index = 1;
                    break;

                case 30:
                    node.index = -1;
                    break;

                case 31:
                    node.index = 5;
                    break;

            }
            linkFirst(node);
        }
        actorHealth[slot] = type;
        actorFlags[slot] = 0;
        tileXs[slot] = posX;
        tileYs[slot] = posY;
        actorDirection[slot] = velX << 8;
        actorAttack[slot] = velY << 8;
        actorTimers[slot] = timer;
        if (type == 5) {
            actorFlags[slot] = frameCounter + ResourcePackLoader.randomRange(20, 80);
        } else if (type == 10 && sequence == -1) {
            actorFlags[slot] = -1;
            node.sequence = -1;
        } else if (type == 12) {
            actorFlags[slot] = 10;
        }
        return slot;
    }





    static final void updateSpritesOfKind(int i) throws Exception {
        for (int index = 0; index < 16; index++) {
            int type;
            if ((type = actorHealth[index]) != 0 && i == (actorTimers[index] & 0xFF)) {
                switch (type) {
                    case 1:
                        if (!(tileYs[index] >= 16384)) {
                            actorHealth[index] = 0;
                        }
                        break;
                    case 2:
                        if (sprites[index].isAnimationEnd()) {
                            actorHealth[index] = 0;
                        }
                        break;
                    case 5: {
                        SceneNode spr = sprites[index];

                        // Randomly move
                        int vx = actorDirection[index];
                        int vy = actorAttack[index];

                        // Cache positions
                        int px = tileXs[index];
                        int py = tileYs[index];
                        int seqPair = spr.sequence >> 1;


                        // Aggressive mode: stand still until the player shares the cell
                        int fast = 0;
                        if (actorFlags[index] <= -2) {
                            actorDirection[index] = 0;
                            actorAttack[index] = 0;
                            spr.setSequence((seqPair << 1));

                            if ((px >> 8) >> 4 != (player.x >> 8) >> 4 || (py >> 8) >> 4 != (player.y >> 8) >> 4) {
                                if (level >= 20) actorFlags[index]++;
                                break;
                            } else {
                                actorFlags[index] = -1;

                                // Say message
                                setMessage(7, ResourcePackLoader.randomRange(98, 102), index);

                                loadSpawn(27, index);

                                fast = 1;
                            }
                        }

                        // Change direction
                        if (frameCounter > actorFlags[index]) {
                            if (vx == 0 && vy == 0) {
                                int rnd = ResourcePackLoader.randomRange(0, 4);

                                actorDirection[index] = Actor.dirTable[(rnd << 1) + 0] * ResourcePackLoader.randomRange(256, 512);
                                actorAttack[index] = Actor.dirTable[(rnd << 1) + 1] * ResourcePackLoader.randomRange(256, 512);
                                if (fast != 0) {
                                    actorDirection[index] *= 2;
                                    actorAttack[index] *= 2;
                                }

                                spr.setSequence((seqPair << 1) + 1);

                                // Change side
                                if (rnd == 0 || rnd == 2) {
                                    spr.flags &= ~1;
                                } else if (rnd == 1 || rnd == 3) {
                                    spr.flags |= 1;
                                }

                            } else {
                                actorDirection[index] = 0;
                                actorAttack[index] = 0;
                                spr.setSequence((seqPair << 1));
                            }
                            actorFlags[index] = frameCounter + ResourcePackLoader.randomRange(20, 80);
                            vx = actorDirection[index];
                            vy = actorAttack[index];
                        }

                        // Collide
                        int dir;
                        if (vx < 0) {
                            dir = 2;
                        } else if (vx > 0) {
                            dir = 3;
                        } else if (vy < 0) {
                            dir = 0;
                        } else if (vy > 0) {
                            dir = 1;
                        } else {
                            break;
                        }

                        // Only check walls once the cell center is reached
                        int tx = (px + vx) >> 8;
                        int ty = (py + vy) >> 8;
                        tx &= 15;
                        ty &= 15;
                        if ((dir == 0 && ty > 8)
                                || (dir == 1 && ty < 8)
                                || (dir == 2 && tx > 8)
                                || (dir == 3 && tx < 8)) {
                            break;
                        }
                        // Check if can go this direction
                        if (tileAt(px + ((Actor.dirTable[(dir << 1) + 0] * 16) << 8),
                                py + ((Actor.dirTable[(dir << 1) + 1] * 16) << 8)) != 0) {
                            // Stuck to the wall: snap to the cell center
                            int cellX = (px >> 8) >> 4;
                            int cellY = (py >> 8) >> 4;

                            if (dir == 2 || dir == 3) {
                                tileXs[index] = ((cellX << 4) << 8) + (8 << 8);
                            } else {
                                tileYs[index] = ((cellY << 4) << 8) + (8 << 8);
                            }
                            actorDirection[index] = 0;
                            actorAttack[index] = 0;
                            actorFlags[index] = frameCounter + ResourcePackLoader.randomRange(20, 80);
                            spr.setSequence((seqPair << 1));
                        }
                        break;
                    }
                    case 6:
                        actorFlags[index]++;
                        if (actorFlags[index] >= 35) actorHealth[index] = 0;
                        break;
                    case 12:
                        // actorFlags is a delay. After it runs out, vertical speed grows by 1/256
                        // px per frame each frame. The slot ends 20 px below guard.
                        actorFlags[index]--;
                        if (actorFlags[index] <= 0) {
                            actorAttack[index]++;
                            if (tileYs[index] > guard.y + (20 << 8)) {
                                actorHealth[index] = 0;
                            }
                        }
                        break;
                    case 13: {
                        SceneNode spr = sprites[index];
                        int n = actorFlags[index];

                        if (spr.sequence == 1 + n * 3 && spr.isAnimationEnd()) {
                            spr.setSequence(2 + n * 3);
                        } else if (spr.sequence == 2 + n * 3 && spr.isAnimationEnd()) {
                            actorHealth[index] = 0;
                        } else if (spr.sequence == 0 + n * 3 && spr.isAnimationEnd()) {
                            actorHealth[index] = 0;
                        }
                        break;
                    }
                    case 15:
                        actorFlags[index]++;
                        if (actorFlags[index] > 1 && Actor.menuCode == -1) actorHealth[index] = 0;
                        break;
                    case 16:
                    case 17:
                        if (actorFlags[index] > 0) {
                            actorFlags[index]--;
                            if (actorFlags[index] == 0) {
                                if (goal != null && goal.nodes[0].sequence == 0) {
                                    goal.nodes[0].sequence = -1;
                                    rival.nodes[0].setSequence(3);
                                    if (rival.state == 11) {
                                        rival.state = 3;
                                        rival.turn(-1, 1);
                                    }
                                }
                                actorHealth[index] = 0;
                            }
                        }
                        break;
                    case 18:
                    case 19:
                    case 20: {
                        // actorFlags is this actor's lane index into player.params. Per lane,
                        // params 21+ is a speed offset, 26+ a budget, 32+ a decision cooldown and
                        // 38+ a boost flag.
                        int baseX = player.params[1];
                        int span = player.params[3];

                        int mark;
                        if ((mark = player.params[4]) == 15) {
                            actorDirection[index] = 0;
                        } else if (mark == 16) {
                            if (player.params[32 + actorFlags[index]] > 0) {
                                player.params[32 + actorFlags[index]]--;
                            } else if (type == 18) {
                                if ((tileXs[index] < baseX + span / 2) && (player.params[26 + actorFlags[index]] > (30 << 8))) {
                                    player.params[38 + actorFlags[index]] = frameCounter & 0x1;
                                    player.params[32 + actorFlags[index]] = ResourcePackLoader.randomRange(3, 9);
                                } else if ((tileXs[index] > baseX + 4 * span / 5) && (player.params[26 + actorFlags[index]] > 0)) {
                                    player.params[38 + actorFlags[index]] = 1;
                                    player.params[32 + actorFlags[index]] = 32768;
                                } else {
                                    player.params[38 + actorFlags[index]] = 0;
                                }
                            } else if (type == 19) {
                                if (player.x - tileXs[index] > (64 << 8)) {
                                    player.params[38 + actorFlags[index]] = 1;
                                    player.params[32 + actorFlags[index]] = ResourcePackLoader.randomRange(7, 20);
                                } else if ((tileXs[index] > baseX + 3 * span / 4) && (player.params[26 + actorFlags[index]] > 0)) {
                                    player.params[38 + actorFlags[index]] = 1;
                                    player.params[32 + actorFlags[index]] = 32768;
                                } else {
                                    player.params[38 + actorFlags[index]] = 0;
                                }
                            } else {
                                if (player.params[26 + actorFlags[index]] > (10 << 8)) {
                                    if ((frameCounter & 1) == 1) {
                                        player.params[38 + actorFlags[index]] = 1;
                                        player.params[32 + actorFlags[index]] = ResourcePackLoader.randomRange(2, 5);
                                    } else {
                                        player.params[38 + actorFlags[index]] = 0;
                                        player.params[32 + actorFlags[index]] = ResourcePackLoader.randomRange(3, 8);
                                    }
                                }
                            }

                            if (player.params[26 + actorFlags[index]] < 0) {
                                if (actorDirection[index] > 512) {
                                    actorDirection[index] -= 64;
                                }
                            } else if (player.params[38 + actorFlags[index]] != 0) {
                                player.params[26 + actorFlags[index]] -= 128;
                                actorDirection[index] = 1024 + player.params[21 + actorFlags[index]];
                            } else {
                                player.params[26 + actorFlags[index]] -= 16;

                                if (actorDirection[index] < (768 + player.params[21 + actorFlags[index]])) {
                                    actorDirection[index] += 64;
                                } else if (actorDirection[index] > (768 + player.params[21 + actorFlags[index]])) {
                                    actorDirection[index] -= 64;
                                }
                            }

                            if (tileXs[index] > baseX + span) {
                            }

                        } else if (player.state == 4 && player.params[37] > 0 && tileXs[index] > baseX + span) {
                            if (actorDirection[index] > 21) {
                                actorDirection[index] -= 21;
                                if (actorDirection[index] < 256 && sprites[index].sequence != 7) {
                                    sprites[index].setSequence(7);
                                }
                            } else {
                                actorDirection[index] = 0;
                                sprites[index].setSequence(11);
                            }
                        }
                        break;
                    }
                    case 21: {
                        int baseX = player.params[1];
                        int span = player.params[3];

                        if ((player.state == 3 || player.state == 10 || player.state == 12)) {
                            if (player.x < baseX + span / 3) {
                                tileXs[index] = Actor.coordinatePairs[0] << 4 << 8;
                                tileYs[index] = Actor.coordinatePairs[1] << 4 << 8;
                                if (sprites[index].sequence == 1 && sprites[index].isAnimationEnd()) {
                                    sprites[index].setSequence(0);
                                }
                            } else {
                                tileXs[index] = Actor.coordinatePairs[2] << 4 << 8;
                                tileYs[index] = Actor.coordinatePairs[1] << 4 << 8;
                                actorDirection[index] = 0;
                                if (player.state == 12) {
                                    sprites[index].setSequence(3);
                                } else {
                                    tileXs[index] -= (16 << 8);
                                    sprites[index].setSequence(3);
                                }
                            }
                        }
                        break;
                    }
                    case 23:
                        if (cameraX > actorFlags[index]) {
                            actorHealth[index] = 0;
                        } else {
                            if (player.x > tileXs[index] && player.x < actorFlags[index] && player.y > tileYs[index]
                                    && player.y < tileYs[index] + (16 << 8)) {
                                player.nextState = 3;
                            }
                        }
                        break;
                    case 25:
                        if (actorFlags[index] == 0) {
                            ResourcePackLoader.playClip(1, 4, 1, 100, 0);
                            actorFlags[index] = 1;
                        } else if (actorFlags[index] == 1) {
                            if (sprites[index].isAnimationEnd()) {
                                sprites[index].setSequence(1);
                                actorFlags[index] = 2;
                            }
                        } else if (actorFlags[index] == 3) {
                            sprites[index].setSequence(2);
                            actorFlags[index] = 4;
                        } else if (actorFlags[index] == 4) {
                            if (sprites[index].isAnimationEnd()) {
                                ResourcePackLoader.playClip(1, 5, 1, 100, 0);
                                if (finalStage) {
                                    audioIndex = 0;
                                    openDialog(0, 54, -1, 0, 5, 1, -1, -1);
                                    finalStage = false;
                                    clearViewTarget();
                                } else {
                                    loadSpawn(13, 0);
                                }
                                sprites[index].sequence = -1;
                                actorHealth[index] = 0;
                            }
                        }
                        break;

                    case 26:
                        if (actorFlags[index] == 0) {
                            if (sprites[index].isAnimationEnd()) {
                                sprites[index].setSequence(1);
                                actorFlags[index] = 2;
                            }
                        } else if (actorFlags[index] == 3) {
                            actorHealth[index] = 0;
                        }
                        break;
                    case 28:
                        actorFlags[index]++;
                        if (actorFlags[index] > 30) {
                            actorHealth[index] = 0;
                        }
                        break;
                    case 30:
                        if (actorFlags[index] == -1) {
                            actorHealth[index] = 0;
                        } else {
                            actorFlags[index]++;
                        }
                        break;
                    case 31:
                        if (sprites[index].isAnimationEnd()) {
                            actorHealth[index] = 0;
                        }
                        break;
                    case 32:
                        if ((tileXs[index] + (Actor.coordinatePairs[4] << 4 << 8)) < cameraX - (16 << 8)) {
                            actorHealth[index] = 0;
                        } else {
                            if (player.x + player.width > tileXs[index]
                                    && player.x < tileXs[index] + (Actor.coordinatePairs[4] << 4 << 8)
                                    && player.y > tileYs[index]
                                    && player.y < tileYs[index] + (Actor.coordinatePairs[5] << 4 << 8)) {
                                player.nextState = 1;
                            }
                        }
                        break;
                    default:
                        break;
                }

                if (actorHealth[index] != 0) {
                    // Move sprite coordinates
                    int px = tileXs[index];
                    int py = tileYs[index];
                    int nx = px + actorDirection[index];
                    int ny = py + actorAttack[index];
                    tileXs[index] = nx;
                    tileYs[index] = ny;

                    // Change sprite order
                    SceneNode spr;
                    if (((spr = sprites[index]).flags & 0x20) != 0) {
                        sortSprite(tileYs[index], spr);
                    }
                } else {
                    // Unlink sprite
                    SceneNode spr;
                    if (((spr = sprites[index]).flags & 0x20) != 0) {
                        unlink(spr);
                    }
                }
            }
        }
    }

    static final void drawSprites(boolean scaled, int kind, int offX, int offY, int camX, int camY) {
        for (int index = 0; index < 16; index++) {
            if (actorHealth[index] != 0 && kind == (actorTimers[index] & 0xFF)) {
                if (actorHealth[index] == 6) {
                    int sx = ((scaled) ? (((tileXs[index] * 11 / 16) - (camX << 8) + (offX << 8)) >> 8) : ((((tileXs[index] - (camX << 8) + (offX << 8)) >> 8)) * 11 / 16));
                    int sy = ((scaled) ? (((tileYs[index] * 11 / 16) - (camY << 8) + (offY << 8)) >> 8) : ((((tileYs[index] - (camY << 8) + (offY << 8)) >> 8)) * 11 / 16));

                    if (actorFlags[index] < 15) {
                        graphics.setColor(0x281810);
                    } else if (actorFlags[index] < 25) {
                        graphics.setColor(0x7B523D);
                    } else {
                        graphics.setColor(0x9F735D);
                    }

                    graphics.fillRect(sx, sy, 2, 2);
                } else {
                    SceneNode spr;

                    (spr = sprites[index]).offsetX = (scaled) ? (((tileXs[index] * 11 / 16) - (camX << 8) + (offX << 8))) : (tileXs[index] - (camX << 8) + (offX << 8));
                    spr.offsetY = (scaled) ? (((tileYs[index] * 11 / 16) - (camY << 8) + (offY << 8))) : (tileYs[index] - (camY << 8) + (offY << 8));

                    if ((spr.flags & 0x20) == 0) {
                        if (scaled) {
                            spr.paint(graphics);
                        } else {
                            spr.paintScaled(graphics);
                        }
                        spr.advance();
                    }
                }
            }
        }
    }

    static final void spawnRandomSprites() {
        int count = 0;
        short[] coords = Actor.coordinatePairs;

        // Count sprites
        for (int i = 24; i <= 25; i++) {
            if (spriteSheets[i] != null) {
                count++;
            }
        }

        // Taken flags
        byte[] taken = new byte[count];
        byte[] takenCells = new byte[coords.length / 2];

        for (int i = 0; i < levelInfo[25]; i++) {
            int spawnId;

            // Random index
            spawnId = ResourcePackLoader.randomRange(0, count);
            while (taken[spawnId] == 1) {
                spawnId = ResourcePackLoader.randomRange(0, count);
            }
            taken[spawnId] = 1;

            int slot = 0;
            int spare1 = 0;
            int spare2 = 0;

            for (int k = 24; k <= 25; k++) {
                if (spriteSheets[k] != null) {
                    if (slot == spawnId) {
                        spawnId = k;
                        break;
                    }
                    slot++;
                }
            }

            // Random cell
            int cellIdx = ResourcePackLoader.randomRange(0, coords.length / 2);
            while (takenCells[cellIdx] == 1) {
                cellIdx = ResourcePackLoader.randomRange(0, coords.length / 2);
            }
            takenCells[cellIdx] = 1;

            // Spawn item
            int spriteId = addSprite(spawnId, 0 + (ResourcePackLoader.randomRange(0, 1) << 1),
                    5,
                    ((coords[(cellIdx << 1) + 0] * 16 + 8) << 8),
                    ((coords[(cellIdx << 1) + 1] * 16 + 8) << 8),
                    0, 0, 32, 1);
            sprites[spriteId].frame = 0;
        }
    }

    static final void spawnFixedSprites() {
        int unused = 0;

        short[] coords = Actor.coordinatePairs;
        byte[] taken = new byte[levelInfo[26]];

        for (int i = 0; i < levelInfo[26]; i++) {
            int index = ResourcePackLoader.randomRange(0, levelInfo[26]);
            while (taken[index] == 1) {
                index = ResourcePackLoader.randomRange(0, levelInfo[26]);
            }
            taken[index] = 1;

            byte kind = mapTiles[(index * 3) + 1];

            // Cell position
            byte cell = mapTiles[(index * 3) + 2];
            short cx = coords[(cell << 1) + 0];
            short cy = coords[(cell << 1) + 1];
            int px = (cx * 16 + 8) << 8;
            int py = (cy * 16 + 8) << 8;
            int offset = 0;
            if (mapTiles[(index * 3) + 0] == 0) offset = 11;

            addSprite(kind, 0, offset, px, py, 0, 0, 32, 1);
        }
    }


    static int stepCounter;
    static int phase;
    static int stage;
    static int gameTick;
    static int soundVolume;
    static int idleTimer2;
    static int timer;
    static int colorValue;
    static int bonusX;
    static int bonusY;
    static int bonusCount2;
    static int maxStat;
    static int alertTimer;
    static int breathMeter;
    static byte[] dataBytes;
    static int[] entityX;
    static int[] entityY;
    static Actor followTarget;
    static Actor followerEntity;
    static int targetArea = -1;
    static int altClipX;
    static int altClipY;
    static int[][] layoutTable;
    static int[] followOffsets = {0, -10, 0, -4, -4, -6, 4, -6};

    static final void chooseAction() {
        if (paused) return;
        int action = -1;
        if (rival.pathIndex(0) == -1) return;

        int target = findFilledSlot();
        if (target != -1) {
            boolean moved = rival.moveTo(target, false);
            rival.waitTimer = 0;
            if (!moved && keyStates[2] > 0 && inventory != null) {
                if (activeEvent > 1) activeEvent = 1;
                setMenuMode(MENU_MODE_ANIMATED);
                rival.stuckCount = 0;
                loadSpawn(2, 0);
                return;
            }
        }

        int keyRow = -1;
        int keyCol = -1;
        if (keyStates[7] > 0) { keyRow = 2; keyCol = 0; }
        else if (keyStates[8] > 0) { keyRow = 3; keyCol = 0; }
        else if (keyStates[9] > 0) { keyRow = 2; keyCol = 1; }
        else if (keyStates[10] > 0) { keyRow = 3; keyCol = 1; }
        if (keyRow != -1 && keyCol != -1) {
            rival.applyDirection(keyRow, keyCol, false);
        }

        boolean touching = spritesOverlap(player.nodes[0], rival.nodes[0]);
        if (companion != null) {
            if (mode == 0 && hitsEntity(companion, 0)) {
                action = -2;
            }
        } else if (hitsEntity(bombTarget, 1)) {
            action = 2;
        } else if (hitsEntity(coinTarget, 1)) {
            action = 3;
        } else if (hitsEntity(tutorialTarget, 1)) {
            action = 5;
        } else if (hitsEntity(leverTarget, 1)) {
            action = 0;
        } else if (hitsEntity(keyTarget, 1)) {
            if (activeEvent <= 0) action = 1;
        } else if (touching) {
            if (activeSprite2 != null) {
                int kind = activeSprite2.kind;
                if (kind == 11 && activeSprite2.state == 9) action = 2;
                else if (kind == 9 && activeSprite2.state == 9) action = 3;
                else if (kind == 26) action = 5;
                else action = 7;
            } else {
                action = 7;
            }
        }

        int touchingTile = findTouchingTileIndex();
        int tileCode = tileAt(rival.x, rival.y);
        if (tileCode > 2 && level < dataBytes[tileCode - 3]) {
            tileCode = -1;
        }

        if (keyStates[5] < 0 && (rival.state == 3 || rival.state == 5)) {
            if (action == -2) {
                breathMeter = 100;
                rival.state = 10;
                if ((companion.nodes[0].flags & 1) != 0) {
                    rival.turn(-1, 1);
                }
                setMenuMode(8);
                setCameraTarget(companion, 0, 0);
                Actor.playSound(77);
                return;
            }

            if (touchingTile != -1) {
                if ((actorHealth[touchingTile] == 16 || actorHealth[touchingTile] == 17) && level >= 10) {
                    if (currentArea != 3) setMessage(5, 96, -1);
                    goal.x = tileXs[touchingTile];
                    goal.y = tileYs[touchingTile];
                    rival.nodes[0].sequence = -1;
                    goal.nodes[0].setSequence(0);
                    actorFlags[touchingTile] = 10;
                    return;
                }
                if (actorHealth[touchingTile] == 5 && bannerTimer < 0) {
                    Actor.spawnEffect(tileXs[touchingTile] >> 8 >> 4, tileYs[touchingTile] >> 8 >> 4, 60, 77, false);
                    actorFlags[touchingTile] = -200;
                    return;
                }
                if (actorHealth[touchingTile] == 25) {
                    if (actorFlags[touchingTile] == 2) {
                        actorFlags[touchingTile] = 3;
                        return;
                    }
                } else if (actorHealth[touchingTile] == 26) {
                    showQueuedMessage();
                    return;
                }
            } else {
                if (action == 7 && Actor.currentScene == 21) {
                    changeState(19);
                    return;
                }
                if (action > -1 && level >= 6) {
                    rival.stuckCount = 0;
                    setState(action);
                    return;
                }

                if (tileCode > 2) {
                    tileCode -= 3;
                    // Only tile code 8 (8 - 3 = 5, message 107) opens screen 40. Other gated tiles
                    // start a battle with targetArea set to the code minus 3.
                    if (102 + tileCode == 107) {
                        setScreen(40);
                    } else {
                        targetArea = tileCode;
                        areaChangePending = true;
                    }
                    return;
                }

                if (companion == null && tileCode == 0 && bannerTimer == -1) {
                    int tileX = rival.x >> 8 >> 4;
                    int tileY = rival.y >> 8 >> 4;
                    rival.stuckCount = 2;
                    setMessage(5, -1, -1);
                    if (player.state != 10 && player.state != 11 && level > 7 && bannerTimer < 0) {
                        Actor.spawnEffect(tileX, tileY, 69, 77, false);
                    }
                    if (level < 7 && player.counters[3] <= 0) {
                        player.counters[3] = 40;
                    }
                    return;
                }
            }
        } else {
            if (action == -1 && tileCode <= 2 && touchingTile == -1) {
                rival.stuckCount = 1;
            } else {
                rival.stuckCount = 3;
            }
            if (tileCode > 2) {
                queueMessage(102 + (tileCode - 3));
            }
        }
    }

    static final boolean hitsEntity(Actor actor, int index) {
        if (actor == null) return false;
        SceneNode node = rival.nodes[0];
        if (rival == actor) {
            // turn the bounds into a world-space rectangle and test both trail ends against it
            int[] rect = node.renderOrigin();
            rect[2] -= rect[0];
            rect[3] -= rect[1];
            rect[0] += rival.x;
            rect[1] += rival.y;
            int x0 = entityX[0], y0 = entityY[0];
            int x11 = entityX[11], y11 = entityY[11];
            return pointInRect(rect, x0, y0) || pointInRect(rect, x11, y11);
        } else {
            SceneNode other = actor.nodes[index];
            return spritesOverlap(other, node);
        }
    }

    static final int findTouchingTileIndex() {
        SceneNode node = rival.nodes[0];
        for (int i = 0; i < 16; i++) {
            int code = actorHealth[i];
            if (code == 0) continue;
            boolean near = false;
            if (code == 8) near = (i - 0) < 2 && !(countdown == 1 && (i - 0) == bonusCount);
            else if (code == 10) near = countdown == 1;
            else if (code == 16 || code == 17 || code == 5 || code == 25 || code == 26) near = true;
            if (near && spritesOverlap(sprites[i], node)) return i;
        }
        return -1;
    }

    static final void setLayout(int layout) {
        if (currentLayout == layout) return;
        currentLayout = layout;
        bandLeft = layoutTable[currentLayout * 2][0];
        bandTop = layoutTable[currentLayout * 2][1];
        bandWidth = layoutTable[currentLayout * 2][2];
        bandHeight = layoutTable[currentLayout * 2][3];
        altClipX = layoutTable[currentLayout * 2 + 1][0];
        altClipY = layoutTable[currentLayout * 2 + 1][1];
        altClipW = layoutTable[currentLayout * 2 + 1][2];
        altClipH = layoutTable[currentLayout * 2 + 1][3];
    }

    static final void drawSpriteAt(int frameIndex, int seq, int frame, int x, int y) {
        activeSprite.frames = spriteSheets[frameIndex];
        activeSprite.setSequence(seq);
        activeSprite.frame = frame;
        activeSprite.offsetX = x << 8;
        activeSprite.offsetY = y << 8;
        activeSprite.paint(graphics);
    }

    static final void drawFramedBox(int fill, int x, int y, int w, int h, int color) {
        graphics.setColor(0x505068);
        graphics.drawLine(x + 2, y, x + w - 3, y);
        graphics.drawLine(x + 3, y + h - 2, x + w - 3, y + h - 2);
        graphics.drawLine(x + 3, y + h - 1, x + w - 3, y + h - 1);
        graphics.drawLine(x, y + 2, x, y + h - 4);
        graphics.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 4);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 3);
        drawSpriteAt(6, fill, 0, x, y);
        drawSpriteAt(6, fill + 1, 0, x + w - 1, y);
        drawSpriteAt(6, fill + 2, 0, x, y + h - 1);
        drawSpriteAt(6, fill + 3, 0, x + w - 1, y + h - 1);
    }

    static final void drawProgressBar(int x, int y, int value, int max, boolean highlight) {
        graphics.setColor(0x889098);
        graphics.fillRect(x, y, 25, 4);
        if (highlight) graphics.setColor(0xf8c078);
        else graphics.setColor(0xe85050);
        graphics.fillRect(x, y, value, 4);
    }

    static final void redrawHud() throws Exception {
        graphics.setClip(0, 0, 128, 140);
        if (busy) flags = 127;
        activeSprite.mode = currentArea;
        if (viewKind == 1) flags |= 1 | 8 | 2;
        if (currentArea == 6) {
            flags = 0;
            alertTimer = -1;
        }
        if (flags == 127 || alertTimer != -1) {
            if (alertTimer != -1) flags |= 4;
            graphics.setColor(0x608898);
            graphics.fillRect(0, 0, 128, 10);
            bonusX = 0;
            bonusY = 0;
            bonusCount2 = 0;
        }
        if (currentArea == 6) {
            graphics.setColor(0x5bcd76);
            graphics.fillRect(0, 0, 128, 110);
            graphics.setColor(0x505068);
            graphics.fillRect(0, 110, 128, 30);
            flags = 0;
            activeSprite.mode = 0;
            return;
        }
        if ((flags & 8) != 0) {
            graphics.setColor(colorValue);
            graphics.fillRect(0, 120, 128, 20);
            if (inventory != null) {
                for (int i = 0; i < inventory.length; i++) {
                    if (i < inventory.length - delay) continue;
                    int frameOffset = 0;
                    if (inventory.length - 1 - i == bonusCount && mode == 1) frameOffset++;
                    else if (ghostSpriteA.sequence != -1 && ghostSpriteA.index == inventory.length - 1 - i) {
                        ghostSpriteA.paintScaled(graphics);
                        ghostSpriteA.advance();
                        if (ghostSpriteA.isAnimationEnd()) ghostSpriteA.sequence = -1;
                        continue;
                    }
                    drawSpriteAt(3, frameOffset, 0, 14 + (inventory.length - 1 - i) * 23, 138);
                }
                for (int i = 0; i < inventory.length && i < delay; i++) {
                    int frameOffset = 0;
                    frameOffset += inventory[i] * 3;
                    if (i == bonusCount && mode == 1) frameOffset++;
                    else if (ghostSpriteB.sequence != -1 && ghostSpriteB.index == i) {
                        ghostSpriteB.paintScaled(graphics);
                        ghostSpriteB.advance();
                        if (ghostSpriteB.isAnimationEnd()) ghostSpriteB.sequence = -1;
                        continue;
                    }
                    activeSprite.mode = 0;
                    drawSpriteAt(4, frameOffset, 0, 14 + i * 23, 138);
                    activeSprite.mode = currentArea;
                }
            }
        }

        int newBonusX = bonusX;
        if ((flags & 4) != 0) {
            graphics.setColor(0x383848);
            graphics.fillRect(0, 0, 128, 10);
            bonusX = -1;
            bonusY = -1;
            bonusCount2 = -1;
            drawSpriteAt(3, 5, 0, 0, 0);
            drawSpriteAt(3, 6, 0, 46, 0);
            drawSpriteAt(3, 7, 0, 86, 0);
            int kind;
            if ((kind = Actor.statStates[6]) == -3) newBonusX = Actor.stats[6] * maxStat / 500;
            else if (kind == -2) newBonusX = (Actor.stats[6] - 500) * maxStat / 1500;
            else if (kind == -1) newBonusX = (Actor.stats[6] - 2000) * maxStat / 1500;
            else if (kind == 0) newBonusX = (Actor.stats[6] - 3500) * maxStat / 3000;
            else if (kind == 1) newBonusX = (Actor.stats[6] - 6500) * maxStat / 1500;
            else newBonusX = (Actor.stats[6] - 8000) * maxStat / 2000;
            kind += 3;
            if (kind < 5) drawSpriteAt(3, 9 + kind, 0, 0, 0);
        }

        if (bonusX != newBonusX || alertTimer != -1) {
            if (alertTimer == 2 && frameCounter % 4 < 2) {
                graphics.setColor(0xffffff);
                graphics.fillRect(18, 3, 27, 6);
            }
            drawProgressBar(19, 4, newBonusX, bonusX, true);
            bonusX = newBonusX;
        }

        int newBonusY = Actor.stats[0] * maxStat / 10000;
        if (bonusY != newBonusY || alertTimer != -1) {
            if (alertTimer == 1 && frameCounter % 4 < 2) {
                graphics.setClip(0, 0, 128, 10);
                graphics.setColor(0xffffff);
                graphics.fillRect(99, 3, 27, 6);
            }
            drawProgressBar(100, 4, newBonusY, bonusY, false);
            bonusY = newBonusY;
        }

        int newBonusCount = Actor.stats[1] * maxStat / 10000;
        if (bonusCount2 != newBonusCount) {
            drawProgressBar(60, 4, newBonusCount, bonusCount2, false);
            bonusCount2 = newBonusCount;
        }

        if (mode == 1) {
            if (countdown != -1) countdown = -1;
            graphics.setClip(0, 0, 128, 140);
            int x = 14 + bonusCount * 23, y = 0;
            playerSprite.offsetX = x << 8;
            playerSprite.offsetY = 138 << 8;
            playerSprite.paint(graphics);
            playerSprite.advance();
        }
        flags = 0;
        activeSprite.mode = 0;
    }

    static final void updateMovement2() throws Exception {
        if (paused) {
            companion.pushX = 0;
            companion.pushY = 0;
            player.pushX = 0;
            player.pushY = 0;
            return;
        }
        int target = findFilledSlot();
        if (keyStates[5] < 0) {
            int touchingTile = findTouchingTileIndex();
            int tileCode = tileAt(companion.x, companion.y);
            if (touchingTile != -1 && (actorHealth[touchingTile] == 16 || actorHealth[touchingTile] == 17)) {
                goal.x = tileXs[touchingTile];
                goal.y = tileYs[touchingTile];
                rival.x = goal.x;
                rival.y = goal.y;
                rival.nodes[0].sequence = -1;
                goal.nodes[0].setSequence(0);
                actorFlags[touchingTile] = 20;
                companion.pushX = 0;
                companion.pushY = 0;
                rival.pushX = 0;
                rival.pushY = 0;
                setMenuMode(MENU_MODE_MAIN);
                setCameraTarget(rival, 0, 0);
                Actor.playSound(82);
                Actor.restartFlag = true;
                return;
            } else if (tileCode > 2 && level >= dataBytes[tileCode - 3]) {
                tileCode -= 3;
                if (102 + tileCode == 107) {
                    setScreen(40);
                } else {
                    targetArea = tileCode;
                    areaChangePending = true;
                }
                return;
            }
        }
        if (target != -1) {
            // target serves as a direction index 0 to 3 into Actor.dirTable. Passing 12 with
            // 3600 compares against trail point 11 with a 60 px radius.
            boolean inRange = isOutsideTrail(target, 12, 3600);
            companion.setAnimation(target, inRange);
            if (inRange) {
                if (breathMeter == 100) vibrate(400);
                breathMeter -= 2;
                if (!player.isAlive()) {
                    companion.pushX = 0;
                    companion.pushY = 0;
                } else if (player.pushX != 0) {
                    if (!ResourcePackLoader.sameSign(player.pushX, companion.pushX)) {
                        companion.pushX = 0;
                        companion.pushY = 0;
                    }
                } else if (!ResourcePackLoader.sameSign(player.pushY, companion.pushY)) {
                    companion.pushX = 0;
                    companion.pushY = 0;
                }
            }
        } else {
            breathMeter++;
            companion.pushX = 0;
            companion.pushY = 0;
        }

        if (isAnyNear(12, 3600) && tileAt(companion.x, companion.y) == 0) {
            Actor.spawnEffect(companion.x >> 8 >> 4, companion.y >> 8 >> 4, 69, 77, false);
        }

        if (breathMeter > 100) {
            breathMeter = 100;
        } else if (breathMeter < 0) {
            breathMeter = 100;
            rival.state = 2;
            rival.turn(-1, 1);
            companion.pushX = 0;
            companion.pushY = 0;
            setMenuMode(MENU_MODE_MAIN);
            setCameraTarget(rival, 0, 0);
            Actor.playSound(82);
            Actor.restartFlag = true;
        }
    }

    static final void moveFollower() throws Exception {
        int leaderDir = followTarget.direction;
        int lx = followTarget.x + (directionDeltas[(leaderDir << 1) + 0] << 8);
        int ly = followTarget.y + (directionDeltas[(leaderDir << 1) + 1] << 8);
        int followDir = followerEntity.direction;
        int fx = followerEntity.x + (directionDeltas[(followDir << 1) + 0] << 8) + (followOffsets[(followDir << 1) + 0] << 8);
        int fy = followerEntity.y + (directionDeltas[(followDir << 1) + 1] << 8) + (followOffsets[(followDir << 1) + 1] << 8);

        int headFar = (entityX[0] >> 8 == lx >> 8 && entityY[0] >> 8 == ly >> 8) ? 0 : 1;
        int tailFar = (entityX[11] >> 8 == fx >> 8 && entityY[11] >> 8 == fy >> 8) ? 0 : 1;
        if ((headFar != 0 || tailFar != 0) == false) return;

        int from = (headFar != 0) ? 0 : 11;
        int to = (headFar != 0) ? 11 : 0;
        int step = (headFar != 0) ? 1 : -1;

        if (headFar != 0) {
            entityX[0] = lx;
            entityY[0] = ly;
        } else {
            entityX[11] = fx;
            entityY[11] = fy;
        }
        boolean leaderOutside = isLeaderOutside(12, 3600);
        propagateTrail(from, to, step);

        if (entityX[11] >> 8 != fx >> 8 || entityY[11] >> 8 != fy >> 8) {
            entityX[11] = fx;
            entityY[11] = fy;
            propagateTrail(11, 0, -1);
            if (tailFar != 0 && leaderOutside) {
                followTarget.x = entityX[0];
                followTarget.y = entityY[0];
            } else {
                entityX[0] = followTarget.x;
                entityY[0] = followTarget.y;
            }
        }
    }

    static final boolean isLeaderOutside(int index, int limit) {
        int dx = (entityX[0] - entityX[index - 1]) >> 8;
        int dy = (entityY[0] - entityY[index - 1]) >> 8;
        int dist;
        return ((dist = dx * dx + dy * dy) > limit);
    }

    static final boolean isAnyNear(int count, int limit) {
        for (int i = 0; i < 4; i++) {
            if (isOutsideTrail(i, count, limit)) return true;
        }
        return false;
    }

    // squared distance from the leader, shifted one step in the given direction, to the trail point before index
    static final boolean isOutsideTrail(int dir, int index, int limit) {
        int ox = Actor.dirTable[(dir << 1) + 0] * 1024;
        int oy = Actor.dirTable[(dir << 1) + 1] * 1024;
        int px = followTarget.x + ox;
        int py = followTarget.y + oy;
        int dx = (px >> 8) - (entityX[index - 1] >> 8);
        int dy = (py >> 8) - (entityY[index - 1] >> 8);
        int dist;
        return ((dist = dx * dx + dy * dy) > limit);
    }

    static final void drawBreathMeter() {
        if (mode == 0 || breathMeter == 100) return;
        if (activeEvent == -1 && Actor.pendingEvent == -1) {
            loadSpawn(26, 0);
        }
        graphics.setColor(0x505068);
        int x = companion.nodes[0].offsetX >> 8;
        int y = companion.nodes[0].offsetY >> 8;
        graphics.fillRect(x - 6 - 1, y - 20 - 1, 16, 3);
        int width = breathMeter * 13 / 100;
        graphics.setColor(0xff0000);
        graphics.drawLine(x - 6, y - 20, x - 6 + width, y - 20);
    }

    static final byte[] readByteArray(int index) throws Exception {
        ResourcePackLoader.seekEntry(index);
        int type = ResourcePackLoader.readRawByte();
        byte[] result = null;
        int count;
        byte[] values = new byte[count = ResourcePackLoader.readInt()];
        for (int i = 0; i < count; i++) {
            values[i] = (byte) ResourcePackLoader.readRawByte();
        }
        result = values;
        return result;
    }

    static final int[] readIntArray(int index) throws Exception {
        ResourcePackLoader.seekEntry(index);
        int type = ResourcePackLoader.readRawByte();
        int[] result = null;
        int count;
        int[] values = new int[count = ResourcePackLoader.readInt()];
        for (int i = 0; i < count; i++) {
            values[i] = ResourcePackLoader.readInt();
        }
        result = values;
        return result;
    }

    static final int[][] readIntMatrix(int index) throws Exception {
        ResourcePackLoader.seekEntry(index);
        int type = ResourcePackLoader.readRawByte();
        int[][] matrix = null;
        int rows;
        matrix = new int[rows = ResourcePackLoader.readInt()][];
        for (int i = 0; i < rows; i++) {
            int cols;
            if ((cols = ResourcePackLoader.readInt()) != 0) {
                matrix[i] = new int[cols];
                for (int j = 0; j < cols; j++) {
                    matrix[i][j] = ResourcePackLoader.readInt();
                }
            }
        }
        return matrix;
    }


    static boolean levelRunning;
    static int loadIndex;
    static int frameCount;
    static Image bufferImage;
    static int cursorX;
    static int cursorY;
    static int menuIndex;
    static int menuCount;
    static int timerCount;
    static char[] textChars;
    static SceneNode selectionCursor;
    static SceneNode dialogFrameSprite;
    static SceneNode menuSelectorSprite;
    static SceneNode menuScrollSprite;
    static SceneNode logoSprite;
    static SceneNode logoBackSprite;
    static int hudValue;
    static int hudOffset;
    static int hudTimer;
    static int hudCounter;
    static int hudPhase;
    static int hudSelection;
    static int bonusIndex;
    static byte[] hudData;
    static int markerTarget;
    static int markerFrame;
    static int arrowTarget;
    static int arrowFrame;
    static boolean goalReached;
    static boolean playerDead;
    static SceneNode dialogSprite;
    static boolean switchOn;
    static boolean doorOpen;
    static int statusTimer;
    static Actor targetEntity;
    static int replayLevel;
    static int progressSpeed;
    static boolean progressDone;
    static int progressDirection;
    static SceneNode bonusSprite;
    static int bonusTimer;
    static SceneNode timerSprite;
    static int timerValue;
    static int timerTicks;
    static int timerWarning;
    static int rivalEnergy;
    static int timerAlarm;
    static Actor leftEntity;
    static Actor rightEntity;
    static SceneNode effectSprite;
    static int effectTimer;
    static int[] particleX;
    static int[] particleY;
    static int[] particleDX;
    static int[] particleDY;
    static int[] particleLife;
    static int[] particleType;
    static int[] particleFrame;
    static int cameraMaxX;
    static int cameraMaxY;
    static boolean nightMode;
    static int playerSkin;
    static int stageVariant;
    static boolean newGame;
    static boolean levelCleared;
    static int lastEvent;
    static int entryPoint;
    static byte[] spriteIds;
    static byte[] soundIds;
    static SceneNode overlaySprite;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static int pendingAction;
    static int pendingX;
    static int pendingY;
    static boolean actionQueued;

    // Each tile index selects a 4-bit collision value packed two per byte.
    static final void loadCollisionMap(int i1) throws Exception {
        ResourcePackLoader.openPack("/4");
        byte[] bs = ResourcePackLoader.loadEntry(i1);
        collisionMap = new byte[mapWidth * mapHeight];
        for (int i2 = 0; i2 < mapHeight; i2++) {
            for (int i3 = 0; i3 < mapWidth; i3++) {
                int i4 = i3 + i2 * mapWidth;
                int i5 = tileMap[i4] & 0xff;
                byte b1 = bs[i5 >> 1];
                int i6;
                if ((i5 & 1) != 0) {
                    i6 = b1 & 0xf;
                } else {
                    i6 = b1 >> 4 & 0xf;
                }
                collisionMap[i2 * mapWidth + i3] = (byte) i6;
            }
        }
        ResourcePackLoader.closePack();
    }

    // Maps A-Z, 0-9 and the special characters to glyph indices of the font sheet.
    static final void buildCharMap(int i1, SpriteSet la) {
        la.charMap = new byte[256];
        for (int i2 = 65; i2 <= 90; i2++) {
            la.charMap[i2] = (byte) (i2 - 65 + 1);
        }
        for (int i2 = 48; i2 <= 57; i2++) {
            la.charMap[i2] = (byte) (i2 - 48 + 26 + 1);
        }
        for (int i2 = 0; i2 < charMap.length; i2++) {
            la.charMap[charMap[i2] & 0xff] = (byte) (37 + i2);
        }
    }

    static final void loadLevelStep(int i1) throws Exception {
        switch (i1) {
            case 0:
                if (replayLevel > 0 && replayLevel == currentArea) {
                    replayLevel = 0;
                }
                loadTileTables(currentArea);
                loadTrackTable();
                if (currentArea == 3) {
                    ResourcePackLoader.openPack("/11");
                    byte[] bs = readByteArray(4);
                    ResourcePackLoader.closePack();
                    for (int i2 = 0; i2 < bs.length / 3; i2++) {
                        if (bs[i2 * 3] == entryPoint) {
                            levelInfo[31] = bs[i2 * 3 + 1];
                            levelInfo[32] = bs[i2 * 3 + 2];
                        }
                    }
                }
                levelRunning = false;
                levelCleared = false;
                lastEvent = -1;
                switchOn = false;
                doorOpen = false;
                goalReached = false;
                playerDead = false;
                if (currentArea == 0 && newGame) {
                    stageVariant++;
                }
                break;
            case 1:
                {
                    byte b1;
                    loadLayer(b1 = spriteIds[loadIndex++]);
                    new StringBuffer().append("after sprite [").append(b1).append("] loading").toString();
                    if (loadIndex < spriteIds.length) {
                        loadStep--;
                        break;
                    }
                    ResourcePackLoader.closePack();
                    loadIndex = 0;
                    break;
                }
            case 2:
                {
                    byte b1 = levelInfo[20];
                    byte b2 = levelInfo[23];
                    byte b3 = levelInfo[21];
                    int i2 = 0;
                    loadFont(b1);
                    if (b3 != -1) {
                        tileMap = decodeTiles(b3, b3 + 1);
                    }
                    ResourcePackLoader.closePack();
                    if (b2 != -1) {
                        loadCollisionMap(b2);
                    }
                    break;
                }
            case 3:
                initBuffer();
                loadIndex = 0;
                break;
            case 4:
                if (levelInfo[0] == 0 && levelInfo[5] != 0 && replayLevel <= 0) {
                    Actor.loadResources();
                }
                break;
            case 5:
                {
                    byte b1;
                    if ((b1 = spriteIds[loadIndex++]) == 27) {
                        renderLayer(b1, 1, true);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                    } else if (b1 == 1 && currentArea == 6) {
                        renderLayer(b1, 0, false);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                        renderLayer(b1, 2, false);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                    } else if (b1 == 2 && currentArea == 4) {
                        for (int i2 = 0; i2 < 6; i2++) {
                            renderLayer(b1, i2, i2 == 5);
                            new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                        }
                    } else if (b1 == 3) {
                        renderLayer(b1, currentArea, true);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                    } else if (b1 == 15) {
                        renderLayer(b1, stageVariant, true);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                    } else if (b1 != 2 && b1 != 1 && b1 != 0) {
                        renderLayer(b1, 0, true);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                    } else {
                        renderLayer(b1, playerSkin, true);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                    }
                    if (loadIndex < spriteIds.length) {
                        loadStep--;
                        break;
                    }
                    loadIndex = 0;
                    spriteIds = null;
                    System.gc();
                    break;
                }
            case 6:
                {
                    if (soundIds == null) {
                        break;
                    }
                    byte b1 = soundIds[loadIndex++];
                    ResourcePackLoader.loadClip("/10", b1);
                    new StringBuffer().append("after sound [").append(b1).append("] loading").toString();
                    if (loadIndex < soundIds.length) {
                        loadStep--;
                        break;
                    }
                    ResourcePackLoader.closePack();
                    loadIndex = 0;
                    break;
                }
            case 7:
                ResourcePackLoader.loadNames("/5", 2);
                loadIndex = 0;
                break;
            case 8:
                ResourcePackLoader.loadTables("/6", 0, 1, -1);
                break;
            case 9:
                font = spriteSheets[27];
                buildCharMap(0, font);
                ResourcePackLoader.closePack();
                break;
            case 10:
                if (levelInfo[3] != 0 && replayLevel <= 0) {
                    npc = new Actor(3, 6);
                    npc.place(0, 93, 107);
                }
                if (levelInfo[4] != 0 && replayLevel <= 0) {
                    guard = new Actor(0, 6);
                    guard.place(0, 0, 0);
                    // The close-up scene's bubble; nothing shows it until a sequence is chosen.
                    bonusSprite2 = new SceneNode(spriteSheets[9], 0, 0, null);
                    bonusSprite2.sequence = -1;
                }
                if (levelInfo[5] != 0 && replayLevel <= 0) {
                    byte b1 = levelInfo[31];
                    byte b2 = levelInfo[32];
                    int i2 = b1 * 16 + 8;
                    int i3 = b2 * 16 + 8;
                    int i4 = 0;
                    int i5 = 0;
                    int i6;
                    int i7;
                    if (currentArea == 4) {
                        i6 = 20;
                        i7 = 2;
                    } else if (currentArea == 5) {
                        i6 = 23;
                        i7 = 2;
                    } else {
                        i6 = 1;
                        i7 = 8;
                    }
                    player = new Actor(i6, i7);
                    player.place(0, i2, i3);
                }
                if (levelInfo[0] == 0 && replayLevel <= 0) {
                    Actor.resetArea();
                    Actor.enabled = false;
                    actionIndex = -1;
                    actionState = -1;
                }
                break;
            case 11:
                {
                    byte b1 = levelInfo[29];
                    byte b2 = levelInfo[30];
                    int i2 = b1 * 16 + 8;
                    int i3 = b2 * 16 + 8;
                    byte b3 = levelInfo[27];
                    byte b4 = levelInfo[28];
                    int i4 = b3 * 16 + 8;
                    int i5 = b4 * 16 + 8;
                    if (levelInfo[7] != 0) {
                        leverItem = new Actor(4, 2);
                        leverItem.place(0, -1, -1);
                        leverTarget = new Actor(5, 2);
                        leverTarget.place(0, i2, i3);
                    }
                    if (levelInfo[8] != 0) {
                        keyItem = new Actor(6, 2);
                        keyItem.place(0, -1, -1);
                        keyTarget = new Actor(7, 2);
                        keyTarget.place(0, i2, i3);
                    }
                    if (levelInfo[9] != 0) {
                        bombItem = new Actor(10, 2);
                        bombItem.place(0, -1, -1);
                        bombTarget = new Actor(11, 2);
                        bombTarget.place(0, i2, i3);
                    }
                    if (currentArea == 0 || currentArea == 1) {
                        tutorialItem = new Actor(25, 2);
                        tutorialItem.place(0, -1, -1);
                        tutorialTarget = new Actor(26, 2);
                        tutorialTarget.place(0, i2, i3);
                    }
                    if (levelInfo[10] != 0) {
                        coinItem = new Actor(8, 2);
                        coinItem.place(0, -1, -1);
                        coinTarget = new Actor(9, 2);
                        coinTarget.place(0, i2, i3);
                    }
                    if (levelInfo[11] != 0) {
                        rival = new Actor(13, 1);
                        rival.place(0, i4, i5);
                    }
                    if (levelInfo[12] != 0) {
                        int i6 = levelInfo[31] - 2;
                        byte b5 = levelInfo[32];
                        int i7 = i6 * 16 + 8;
                        int i8 = b5 * 16 + 8;
                        companion = new Actor(14, 1);
                        companion.place(0, i7, i8);
                        rivalEnergy = 100;
                    }
                    if (levelInfo[13] != 0) {
                        effectSprite = new SceneNode(null, 0, 0, null);
                        effectTimer = 0;
                    }
                    if (levelInfo[14] != 0) {
                        flagItem = new Actor(16, 1);
                        flagItem.place(0, -1, -1);
                        flagTarget = new Actor(17, 1);
                        flagTarget.place(0, i2, i3);
                    }
                    if (levelInfo[15] != 0) {
                        goal = new Actor(19, 1);
                        goal.place(0, i2, i3);
                    }
                    // No control pair and no play mode carry into the area.
                    overlayRef = null;
                    activeSprite2 = null;
                    setMenuMode(MENU_MODE_MAIN);
                    break;
                }
            case 12:
                pendingAction = -1;
                pendingX = -1;
                pendingY = -1;
                actionQueued = false;
                if (currentArea == 6) {
                    setLayout(2);
                } else {
                    setLayout(0);
                }
                if (replayLevel < 0 && currentArea == 3) {
                    changeState(8);
                    break;
                }
                if (currentArea == 2) {
                    changeState(10);
                    break;
                }
                changeState(0);
                break;
            case 13:
                if (levelInfo[0] == 0 && replayLevel <= 0) {}
                break;
            case 14:
                nightMode = levelInfo[24] != 0;
                if (levelInfo[5] != 0) {
                    if (levelInfo[0] != 0 && replayLevel <= 0) {
                        setCameraTarget(player, 0, 0);
                    } else if (replayLevel < 0 && currentArea == 3) {
                        setCameraTarget(companion, 0, 0);
                    } else if (currentArea == 2) {
                        setCameraTarget(flagTarget, 0, 0);
                    } else {
                        setCameraTarget(rival, 0, 0);
                    }
                }
                cameraX = 0;
                cameraY = 0;
                // Camera coordinates are fixed point with 8 fraction bits.
                if (cameraTarget != null) {
                    cameraX = cameraTarget.x + cameraOffsetX - 24576;
                    cameraY = cameraTarget.y + cameraOffsetY - 20480;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
                cameraMaxX = mapWidth * 16 - 192 << 8;
                cameraMaxY = mapHeight * 16 - 160 << 8;
                if (cameraMaxX < 0) {
                    cameraMaxX = 0;
                }
                if (cameraMaxY < 0) {
                    cameraMaxY = 0;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                } else if (cameraX > cameraMaxX) {
                    cameraX = cameraMaxX;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                } else if (cameraY > cameraMaxY) {
                    cameraY = cameraMaxY;
                }
                viewWidth = 128 < mapWidth * 11 ? 128 : mapWidth * 11;
                viewHeight = 110 < mapHeight * 11 ? 110 : mapHeight * 11;
                break;
            case 15:
                {
                    hudValue = 127;
                    hudTimer = 0;
                    hudCounter = 0;
                    hudPhase = 0;
                    selectionCursor = new SceneNode(spriteSheets[3], 0, 0, null);
                    selectionCursor.sequence = -1;
                    cursorSprite = new SceneNode(spriteSheets[6], 0, 0, null);
                    cursorSprite.sequence = -1;
                    overlaySprite = new SceneNode(spriteSheets[33], 0, 0, null);
                    overlaySprite.sequence = -1;
                    maxStat = 25;
                    selectionCursor.setSequence(0);
                    selectionCursor.advance();
                    // The pointer that setViewTarget aims at an actor, a tile or an action-bar slot.
                    viewSprite = new SceneNode(spriteSheets[3], 0, 0, null);
                    viewSprite.sequence = -1;
                    // No marker carries into the area: the new pointer has no sequence yet.
                    viewKind = 0;
                    ghostSpriteA = new SceneNode(spriteSheets[3], 0, 0, null);
                    ghostSpriteB = new SceneNode(spriteSheets[4], 0, 0, null);
                    ghostSpriteA.sequence = -1;
                    ghostSpriteB.sequence = -1;
                    // No panel slide, bubble, dialog or queued message carries into the area.
                    slideStep = -1;
                    messageTimer = -1;
                    dialogType = -1;
                    pendingTextId = -1;
                    break;
                }
            case 16:
                bonusCount = 0;
                bonusIndex = -1;
                if (levelInfo[16] != 0) {
                    bonusSprite = new SceneNode(spriteSheets[9], 0, 0, null);
                    bonusSprite.sequence = -1;
                    bonusTimer = 0;
                }
                break;
            case 17:
                if (levelInfo[17] != 0) {
                    dogAnimator = new SceneNode(spriteSheets[8], 11, 150, null);
                    dogAnimator.sequence = -1;
                }
                progressPercent = -1;
                progressSpeed = 4;
                progressDone = false;
                progressDirection = 1;
                break;
            case 18:
                if (levelInfo[18] != 0) {
                    timerSprite = new SceneNode(spriteSheets[7], 0, 0, null);
                    timerSprite.sequence = -1;
                }
                timerValue = 0;
                timerTicks = 0;
                timerWarning = -1;
                timerAlarm = -1;
                break;
            case 19:
                setMode(0);
                if (levelInfo[19] != 0 && replayLevel <= 0) {
                    entityX = new int[12];
                    entityY = new int[12];
                    if (currentArea == 3) {
                        setMode(4);
                        setTargets(companion, player);
                        initTrail(12);
                    }
                }
                break;
            case 21:
                initSprites();
                particleCount = 0;
                playerSprite = new SceneNode(spriteSheets[31], 0, 0, null);
                statusTimer = 0;
                targetEntity = null;
                break;
            case 22:
                if (levelInfo[25] != 0) {
                    spawnRandomSprites();
                }
                if (levelInfo[26] != 0) {
                    spawnFixedSprites();
                }
                break;
            default:
                break;
        }
        System.gc();
    }

    static final void unloadLevel() throws Exception {
        updateTimers(true);
        if (soundIds != null) {
            for (int i1 = 0; i1 < soundIds.length; i1++) {
                ResourcePackLoader.stopClip(soundIds[i1]);
            }
            soundIds = null;
        }
        tileMap = null;
        if (backgroundImages != null) {
            for (int i1 = 0; i1 < backgroundImages.length; i1++) {
                backgroundImages[i1] = null;
            }
            backgroundImages = null;
        }
        for (SceneNode sprite = spriteList; sprite != null; sprite = spriteList) {
            unlink(sprite);
        }
        spriteList = null;
        font = null;
        ghostSpriteA = null;
        ghostSpriteB = null;
        hudData = null;
        selectionCursor = null;
        cursorSprite = null;
        dialogFrameSprite = null;
        menuSelectorSprite = null;
        menuScrollSprite = null;
        dialogSprite = null;
        textChars = null;
        textBuffer = null;
        overlaySprite = null;
        effectSprite = null;
        bonusSprite = null;
        dogAnimator = null;
        timerSprite = null;
        entityX = null;
        entityY = null;
        leftEntity = null;
        rightEntity = null;
        playerSprite = null;
        collisionMap = null;
        levelInfo = null;
        cameraTarget = null;
        overlayRef = null;
        activeSprite2 = null;
        targetEntity = null;
        if (guard != null) {
            guard.dispose();
            guard = null;
        }
        if (player != null) {
            player.dispose();
            player = null;
        }
        if (npc != null) {
            npc.dispose();
            npc = null;
        }
        if (leverItem != null) {
            leverItem.dispose();
            leverItem = null;
        }
        if (leverTarget != null) {
            leverTarget.dispose();
            leverTarget = null;
        }
        if (keyItem != null) {
            keyItem.dispose();
            keyItem = null;
        }
        if (keyTarget != null) {
            keyTarget.dispose();
            keyTarget = null;
        }
        if (coinItem != null) {
            coinItem.dispose();
            coinItem = null;
        }
        if (coinTarget != null) {
            coinTarget.dispose();
            coinTarget = null;
        }
        if (bombItem != null) {
            bombItem.dispose();
            bombItem = null;
        }
        if (bombTarget != null) {
            bombTarget.dispose();
            bombTarget = null;
        }
        if (tutorialItem != null) {
            tutorialItem.dispose();
            tutorialItem = null;
        }
        if (tutorialTarget != null) {
            tutorialTarget.dispose();
            tutorialTarget = null;
        }
        if (rival != null) {
            rival.dispose();
            rival = null;
        }
        if (companion != null) {
            companion.dispose();
            companion = null;
        }
        if (flagItem != null) {
            flagItem.dispose();
            flagItem = null;
        }
        if (flagTarget != null) {
            flagTarget.dispose();
            flagTarget = null;
        }
        if (goal != null) {
            goal.dispose();
            goal = null;
        }
        if (particles != null) {
            for (int i1 = 0; i1 < particles.length; i1++) {
                particles[i1] = null;
            }
            particles = null;
        }
        particleX = null;
        particleY = null;
        particleDX = null;
        particleDY = null;
        particleLife = null;
        particleType = null;
        particleFrame = null;
        Actor.typeData = null;
        Actor.frameData = null;
        Actor.hitData = null;
        Actor.moveData = null;
        Actor.pathData = null;
        Actor.spawnData = null;
        Actor.scriptData = null;
        // Sheets 0, 6, 27 and 29 stay loaded; all others are released.
        for (int i1 = 0; i1 < spriteSheets.length; i1++) {
            long l1 = 0L;
            long l2;
            if (((l2 = 1L << i1) & 0x28000041L) == 0L) {
                spriteSheets[i1] = null;
            }
        }
        ResourcePackLoader.clearTables();
        ResourcePackLoader.clearNames();
        System.gc();
    }

    static final void resetLevel() throws Exception {
        for (SceneNode sprite = spriteList; sprite != null; sprite = spriteList) {
            unlink(sprite);
        }
        spriteList = null;
        for (int i1 = 0; i1 < 16; i1++) {
            particles[i1].sequence = -1;
            particleX[i1] = 0;
            particleY[i1] = 0;
            particleDX[i1] = 0;
            particleDY[i1] = 0;
            particleLife[i1] = 0;
            particleType[i1] = 0;
            particleFrame[i1] = 0;
        }
        particleCount = 0;
        if (coinItem != null) {
            coinItem.dispose();
            coinItem = null;
        }
        if (coinTarget != null) {
            coinTarget.dispose();
            coinTarget = null;
        }
        if (player != null) {
            player.dispose();
            player = null;
        }
        if (levelInfo[5] != 0) {
            byte b1 = levelInfo[31];
            byte b2 = levelInfo[32];
            int i1 = b1 * 16 + 8;
            int i2 = b2 * 16 + 8;
            int i3 = 0;
            int i4 = 0;
            int i5;
            int i6;
            if (currentArea == 4) {
                i5 = 20;
                i6 = 2;
            } else if (currentArea == 5) {
                i5 = 23;
                i6 = 2;
            } else {
                i5 = 1;
                i6 = 8;
            }
            player = new Actor(i5, i6);
            player.place(0, i1, i2);
        }
        setCameraTarget(player, 0, 0);
        cameraX = 0;
        cameraY = 0;
    }

    static final void loadTitleStep(int i1) throws Exception {
        switch (i1) {
            case 0:
                loadLayer(6);
                loadLayer(27);
                loadLayer(28);
                ResourcePackLoader.closePack();
                return;
            case 1:
                font = spriteSheets[27];
                buildCharMap(0, font);
                ResourcePackLoader.closePack();
                return;
            case 2:
                levelRunning = false;
                loadImage(1);
                loadImage(2);
                loadLayer(0);
                renderLayer(0, 0, false);
                spriteSheets[0].releaseData();
                logoSprite = new SceneNode(spriteSheets[0], 0, 0, null);
                logoSprite.setSequence(2);
                logoSprite.offsetX = 16384;
                logoSprite.offsetY = 20224;
                logoBackSprite = new SceneNode(spriteSheets[0], 0, 0, null);
                logoBackSprite.setSequence(20);
                logoBackSprite.offsetX = 16384;
                logoBackSprite.offsetY = 20224;
                ResourcePackLoader.closePack();
                return;
            case 3:
                ResourcePackLoader.loadNames("/5", 0);
                return;
            case 4:
                renderLayer(6, 0, true);
                renderLayer(27, 0, false);
                renderLayer(27, 2, false);
                renderLayer(27, 3, false);
                renderLayer(27, 4, true);
                renderLayer(28, 0, true);
                menuSelectorSprite = new SceneNode(spriteSheets[28], 0, 0, null);
                menuScrollSprite = new SceneNode(spriteSheets[28], 0, 0, null);
                selectionCursor = new SceneNode(null, 0, 0, null);
                System.gc();
                return;
            case 5:
                ResourcePackLoader.loadClip("/10", 0);
                break;
            default:
                break;
        }
    }

    static final void unloadTitle() throws Exception {
        font = null;
        menuSelectorSprite = null;
        menuScrollSprite = null;
        selectionCursor = null;
        spriteSheets[6] = null;
        spriteSheets[27] = null;
        spriteSheets[28] = null;
        splashImages[1] = null;
        splashImages[2] = null;
        spriteSheets[0] = null;
        logoSprite = null;
        logoBackSprite = null;
        ResourcePackLoader.clearNames();
        ResourcePackLoader.stopClip(0);
        System.gc();
    }


    static int previousScreen;
    static String statusText;
    static int stepCount;
    static int inputLock;
    static int hintTimer;
    static int substate;
    static int hintDelay;
    static int stateTime;
    static int waitTime;
    static int animFrame;
    static int levelTime;
    static boolean cutsceneActive;
    static int busyMask;

    static final void loadImage(int index) throws Exception {
        ResourcePackLoader.openPack("/8");
        byte[] data = ResourcePackLoader.loadEntry(index);
        splashImages[index] = Image.createImage(data, 0, data.length);
    }

    static final void loadTileTables(int index) throws Exception {
        ResourcePackLoader.openPack("/7");
        byte[] buffer = ResourcePackLoader.loadEntry(index);
        ResourcePackLoader.closePack();
        int offset = 0;
        offset++;
        int len;
        if ((len = buffer[0]) > 0) {
            spriteIds = new byte[len];
            for (int i = 0; i < len; i++) {
                spriteIds[i] = buffer[offset++];
            }
        }
        if ((len = buffer[offset++]) > 0) {
            soundIds = new byte[len];
            for (int i = 0; i < len; i++) {
                soundIds[i] = buffer[offset++];
            }
        }
        offset++;
        levelInfo = new byte[35];
        for (int i = 0; i <= 32; i++) {
            levelInfo[i] = buffer[offset++];
        }
        int i2 = 0;
        if (index == 2) {
            i2 = 1;
        }
        int i3 = buffer[offset++];
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        // Pick the RGB triple for this entry, skip the others
        for (int i7 = 0; i7 < i3; i7++) {
            if (i7 == i2) {
                i4 = buffer[offset++] & 255;
                i5 = buffer[offset++] & 255;
                i6 = buffer[offset++] & 255;
            } else {
                offset += 3;
            }
        }
        colorValue = (i4 << 16) | (i5 << 8) | (i6 & 255);
        delay = buffer[offset++];
        if ((len = delay) > 0) {
            if (level < 11) {
                delay = 1;
            } else if (level >= 13 && (currentArea != 0 || level >= 18)) {
                if (level < 29) {
                    delay = 3;
                } else if (level < 31) {
                    delay = 4;
                } else {
                    delay = 5;
                }
            } else {
                delay = 2;
            }
            inventory = new byte[len];
            for (int i = 0; i < len; i++) {
                inventory[i] = buffer[offset++];
            }
        }
        if ((len = buffer[offset++]) > 0) {
            Actor.coordinatePairs = new short[len * 2];
            for (int i = 0; i < len; i++) {
                Actor.coordinatePairs[(i << 1) + 0] = ResourcePackLoader.readShort(buffer, offset);
                offset += 2;
                Actor.coordinatePairs[(i << 1) + 1] = ResourcePackLoader.readShort(buffer, offset);
                offset += 2;
            }
        }
        short n = ResourcePackLoader.readShort(buffer, offset);
        offset += 2;
        int t = 0;
        if (n > 0) {
            t = buffer[offset++];
        }
        if (n > 0) {
            Actor.tileAttributes = new short[n];
            for (int i = 0; i < n; i++) {
                // Entries are stored as single bytes or as shorts
                if (t == 0) {
                    Actor.tileAttributes[i] = (short)(buffer[offset++] & 255);
                } else {
                    Actor.tileAttributes[i] = ResourcePackLoader.readShort(buffer, offset);
                    offset += 2;
                }
            }
        }
        if ((len = buffer[offset++]) > 0) {
            mapTiles = new byte[len * 3];
            for (int i = 0; i < len; i++) {
                mapTiles[(i * 3) + 0] = buffer[offset++];
                mapTiles[(i * 3) + 1] = buffer[offset++];
                mapTiles[(i * 3) + 2] = buffer[offset++];
            }
        }
        dirty = 0;
    }

    static final void loadTrackTable() throws Exception {
        ResourcePackLoader.openPack("/9");
        byte[] buffer = ResourcePackLoader.loadEntry(0);
        ResourcePackLoader.closePack();
        int offset = 0;
        offset++;
        spawnOffsets = new short[buffer[0]];
        for (int i = 0; i < spawnOffsets.length; i++) {
            spawnOffsets[i] = ResourcePackLoader.readShort(buffer, offset);
            offset += 2;
        }
        audioData = new byte[buffer.length - offset];
        for (int i = offset; i < buffer.length; i++) {
            audioData[i - offset] = buffer[i];
        }
    }

    static final void loadLayer(int index) throws Exception {
        if (spriteSheets[index] != null) {
            return;
        }
        if (index < 3) {
            ResourcePackLoader.openPack("/1");
        } else {
            ResourcePackLoader.openPack("/0");
        }
        byte[] data = ResourcePackLoader.loadEntry(index);
        spriteSheets[index] = new SpriteSet();
        spriteSheets[index].load(data, 0);
    }

    static final void renderLayer(int index, int batch, boolean buffer) {
        int newBatch = 0;
        long layers = 0L;
        long value = 1L << index;
        if ((value & 0x3ffefffffL) != 0L) spriteSheets[index].cacheImages(batch, 0, -1, -1);
        if (buffer && (value & 0x364aeff32L) != 0L) {
            spriteSheets[index].releaseData();
        }
    }

    static final byte[] decodeTiles(int dataIdx, int tileIdx) throws Exception {
        ResourcePackLoader.openPack("/2");
        ResourcePackLoader.seekEntry(dataIdx);
        mapWidth = ResourcePackLoader.readUnsignedByte();
        mapHeight = ResourcePackLoader.readUnsignedByte();
        int cap;
        int[] table = new int[(cap = ResourcePackLoader.readUnsignedByte())];
        for (int i = 0; i < cap; i++) {
            table[i] = ResourcePackLoader.readUnsignedShort();
        }
        ResourcePackLoader.seekEntry(tileIdx);
        byte[] out = new byte[mapWidth * mapHeight];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte)table[ResourcePackLoader.readUnsignedByte()];
        }
        return out;
    }

    static final void loadFont(int index) throws Exception {
        ResourcePackLoader.openPack("/3");
        byte[] data = ResourcePackLoader.loadEntry(index);
        SpriteSet layer;
        (layer = new SpriteSet()).load(data, 0);
        int frame = 0;
        if (currentArea == 2) {
            frame = 1;
        }
        layer.cacheImages(frame, 0, -1, -1);
        backgroundImages = layer.imageCache[frame];
        layer.releaseData();
        ResourcePackLoader.closePack();
    }

    // Moves the menu cursor; returns 1 on select, -1 on back, 0 otherwise
    static final int readCursorInput(int item) {
        if (keyStates[1] < 0) {
            menuIndex = ((menuIndex == 0) ? (item - 1) : (menuIndex - 1));
            return 0;
        } else if (keyStates[2] < 0) {
            menuIndex = ((menuIndex == item - 1) ? 0 : (menuIndex + 1));
            return 0;
        } else if (keyStates[5] >= 0 && keyStates[14] >= 0) {
            if (keyStates[13] < 0) {
                return -1;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    static final void drawMenuPanel(int x, int y, int width, int height, int itemX, int itemY) {
        graphics.setColor(6979475);
        graphics.fillRect(x - 2, y + 4, width + 0, height - 2);
        graphics.setColor(16758646);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(9451804);
        graphics.drawRect(x, y, width, height);
        drawTriangle(x, y, x + 8, y, x, y + 8);
        drawTriangle(x + width, y + height, x + width - 8, y + height, x + width, y + height - 8);
        // Rows are one pixel taller than the font height. With a height of 8 and menuIndex 2, the bar
        // sits 18 pixels below y + itemY.
        int lineHeight = (font.metrics[0] & 255) + 1;
        graphics.setColor(16768411);
        graphics.fillRect(x + itemX, y + itemY + (menuIndex * lineHeight), 99, 10);
        graphics.setColor(16298096);
        graphics.fillRect(x + itemX, y + itemY + (menuIndex * lineHeight) + 10 - 2, 99, 2);
        graphics.setColor(9451804);
        graphics.drawRect(x + itemX, y + itemY + (menuIndex * lineHeight), 99, 10);
        menuSelectorSprite.offsetX = (x + itemX) << 8;
        menuSelectorSprite.offsetY = (y + itemY + (menuIndex * lineHeight)) << 8;
        menuSelectorSprite.paint(graphics);
        menuSelectorSprite.advance();
        menuScrollSprite.offsetX = (x + itemX + 99) << 8;
        menuScrollSprite.offsetY = (y + itemY + (menuIndex * lineHeight)) << 8;
        menuScrollSprite.paint(graphics);
        menuScrollSprite.advance();
    }

    static final void applySoundSetting() {
        switch (soundVolume) {
            case 0:
                ResourcePackLoader.volume = 0;
                return;
            case 1:
                ResourcePackLoader.volume = 1;
                return;
            case 2:
                ResourcePackLoader.volume = 3;
                return;
            case 3:
                ResourcePackLoader.volume = 5;
                return;
            default:
                return;
        }
    }

    static final void updateActorControl() {
        if (cutsceneActive) {
            return;
        }
        int acted = 0;
        int slot = findFilledSlot();
        if (keyStates[5] < 0) {
            // Positions are 8.8 fixed point; tiles are 16 pixels
            int cursorTileX = player.x >> 8 >> 4;
            int cursorTileY = player.y >> 8 >> 4;
            int tileX = activeSprite2.x >> 8 >> 4;
            int tileY = activeSprite2.y >> 8 >> 4;
            if (cursorTileX == tileX && cursorTileY == tileY) {
                return;
            }
            if (activeSprite2.isBusy()) {
                return;
            }
            Actor other;
            if ((activeSprite2 == leverTarget || activeSprite2 == keyTarget) && (other = activeSprite2 == leverTarget ? keyTarget : leverTarget).state != 0 && other.state != 1) {
                int otherTileX = other.x >> 8 >> 4;
                int otherTileY = other.y >> 8 >> 4;
                if (otherTileX == tileX && otherTileY == tileY) {
                    return;
                }
            }
            acted = 1;
            slot = -1;
            activeSprite2.act();
            if (activeSprite2.kind == 9) {
                Actor.spawnEffect(tileX, tileY, 69, 77, false);
            }
            // && binds tighter than ||, so either bombTarget on level 29 or tutorialTarget on level
            // 31 advances level and stores it in savedLevel.
            if (activeSprite2 == bombTarget && level == 29 || activeSprite2 == tutorialTarget && level == 31) {
                clearViewTarget();
                level++;
                savedLevel = level;
            }
        } else {
            // Key 6 releases control only when no event is pending, level is above 3 and the actor
            // is in state 3. Level 4 with kind 5 steps back to level 3, and level 15 with kind 9
            // is set to 14. Each matched case shows the marker that a message held back.
            if (keyStates[6] < 0 && Actor.pendingEvent == -1 && level > 3 && activeSprite2.state == 3) {
                if (level == 4 && activeSprite2.kind == 5) {
                    level--;
                    setViewTarget(1, null, 0, 0, 0);
                    viewKind = Math.abs(viewKind);
                } else if (level == 11 && activeSprite2.kind == 7) {
                    setViewTarget(1, null, 1, 0, 0);
                    viewKind = Math.abs(viewKind);
                } else if ((level == 15 || level == 14) && activeSprite2.kind == 9) {
                    level = 14;
                    setViewTarget(1, null, 2, 0, 0);
                    viewKind = Math.abs(viewKind);
                }
                if (activeSprite2 == bombTarget && level == 29) {
                    setViewTarget(1, null, 3, 0, 0);
                    viewKind = Math.abs(viewKind);
                }
                if (activeSprite2 == tutorialTarget && level == 31) {
                    setViewTarget(1, null, 4, 0, 0);
                    viewKind = Math.abs(viewKind);
                }
                releaseControl();
                return;
            }
            hintTimer--;
            if (hintTimer < 0) {
                hintTimer = 100;
                Actor.spawnEffect(activeSprite2.x >> 8 >> 4, activeSprite2.y >> 8 >> 4, 69, 77, false);
            }
        }
        if (slot != -1 && activeSprite2.state == 3) {
            activeSprite2.moveTo(slot, true);
            hintTimer = 100;
            acted = 1;
        }
        if (acted != 0) {
            if (cursorSprite.sequence != -1) {
                cursorSprite.sequence = -1;
                hintDelay = 60;
                return;
            }
        } else {
            hintDelay--;
            if (hintDelay < 0) {
                Object o1 = null;
                cursorSprite.setSequence(6);
            }
        }
    }

    static final void releaseControl() {
        if (activeSprite2 != null) {
            activeSprite2.release();
            activeSprite2 = null;
        }
        if (overlayRef != null) {
            overlayRef.release();
            overlayRef = null;
        }
        setMenuMode(MENU_MODE_MAIN);
        setCameraTarget(rival, 0, 0);
        if (cursorSprite != null) {
            cursorSprite.sequence = -1;
            hintDelay = 60;
        }
    }

    static final void updateHeroSelection() {
        if (!Actor.scrolling && !Actor.animating && Actor.currentMarker == 77) {
            if (Actor.currentMarker != 72 && Actor.currentMarker != 74) {
                if (cutsceneActive) {
                    return;
                }
                if ((busyMask & 0xff) != 0) {
                    return;
                }
                if (inputLock != 0) {
                    return;
                }
                int switched = 0;
                int markerId = 0;
                if (leverTarget != null && leverTarget.state == 7 && Actor.selectionStates[0] < 0) {
                    if (activeSprite2 != null) {
                        activeSprite2.deactivate();
                    }
                    if (overlayRef != null) {
                        overlayRef.release();
                    }
                    activeSprite2 = leverTarget;
                    overlayRef = leverItem;
                    switched = 1;
                    markerId = 72;
                } else if (keyTarget != null && keyTarget.state == 7 && Actor.selectionStates[1] < 0) {
                    if (activeSprite2 != null) {
                        activeSprite2.deactivate();
                    }
                    if (overlayRef != null) {
                        overlayRef.release();
                    }
                    activeSprite2 = keyTarget;
                    overlayRef = keyItem;
                    switched = 1;
                    markerId = 74;
                }
                if (switched != 0) {
                    Actor.spawnEffect(activeSprite2.x >> 8 >> 4, activeSprite2.y >> 8 >> 4, markerId, 46, true);
                }
                return;
            }
            return;
        }
    }

    /**
     * Opening stores the current screen and closing returns to it. Returning to screen 34 keeps
     * the game paused until setScreen(33), and key states are cleared either way.
     */
    static final void toggleMenu(boolean open) throws Exception {
        if (open) {
            previousScreen = screenId;
            setScreen(35);
        } else {
            setScreen(previousScreen);
        }
        if (screenId == 35) {
            menuIndex = 0;
            paused = true;
            ResourcePackLoader.pauseClip(0);
        } else {
            if (levelInfo != null && levelInfo[0] != 1) {
                flags = 127;
            }
            if (previousScreen != 34) {
                paused = false;
            }
            ResourcePackLoader.resumeClip(0);
        }
        clearKeys();
    }

    /**
     * Screen 35 is a list of 5 rows, or 6 with cheatEnabled; screen 36 has two rows. menu stays -2
     * when no screen change is due, and input is handled before drawing.
     */
    static final void updateOptionsMenu() throws Exception {
        if (screenId != 35 && screenId != 36) {
            return;
        }
        int item = screenId == 35 ? 5 : 2;
        if (cheatEnabled && screenId == 35) {
            item = 6;
        }
        int menu = -2;
        int task = readCursorInput(item);
        if (screenId == 35 && (task > 0 || keyStates[3] < 0 || keyStates[4] < 0)) {
            switch (menuIndex) {
                case 0:
                    if (task == 0) {
                        break;
                    }
                    toggleMenu(false);
                    break;
                case 1:
                    if (task == 0) {
                        break;
                    }
                    pauseTimer = 1;
                    menu = 36;
                    break;
                case 2: {
                    int oldDifficulty = soundVolume;
                    if (keyStates[3] < 0) {
                        soundVolume = 0;
                    } else {
                        soundVolume = 2;
                    }
                    applySoundSetting();
                    if (oldDifficulty != soundVolume) {
                        ResourcePackLoader.togglePause(ResourcePackLoader.volume, false);
                    }
                    break;
                }
                case 3:
                    if (keyStates[3] < 0 && musicEnabled) {
                        musicEnabled = !musicEnabled;
                        break;
                    }
                    if (keyStates[4] >= 0 && keyStates[5] >= 0 || musicEnabled) {
                        break;
                    }
                    musicEnabled = !musicEnabled;
                    break;
                case 4:
                    if (task == 0) {
                        break;
                    }
                    pauseTimer = 4;
                    menu = 36;
                    break;
                case 5:
                    if (cheatEnabled && task != 0) {
                        setScreen(37);
                        menuIndex = 0;
                    }
                    break;
                default:
                    break;
            }
        } else if (screenId == 36 && task > 0) {
            switch (menuIndex) {
                case 0:
                    menu = 35;
                    break;
                case 1:
                    // Before screen 4, currentArea is saved in prevMode; before screen 50,
                    // updateTimers(false) runs.
                    menu = pauseTimer == 1 ? 4 : 50;
                    if (menu == 50) {
                        updateTimers(false);
                    } else if (menu == 4) {
                        prevMode = currentArea;
                    }
                    break;
                default:
                    break;
            }
        }
        int h = font.metrics[0] & 255;
        graphics.setClip(0, 0, 128, 140);
        font.setPalette(1);
        if (screenId == 35) {
            drawBox(16, 45, 96, 50, 16777215, false);
            for (int i = 0; i < item; i++) {
                if (i == menuIndex) {
                    font.drawString(graphics, ">", 18, 47 + (i * h), 20);
                }
                String s = null;
                if (i == 2) {
                    s = (soundVolume > 0 ? "< " : "") + ResourcePackLoader.getEntryName(12 - (soundVolume / 2)) + (soundVolume == 0 ? " >" : "");
                } else if (i == 3) {
                    s = (musicEnabled ? "< " : "") + ResourcePackLoader.getEntryName(11 + (musicEnabled ? 0 : 1)) + (musicEnabled ? "" : " >");
                }
                if (s != null) {
                    font.drawString(graphics, s, 96, 47 + (i * h), 24);
                }
                font.drawString(graphics, ResourcePackLoader.getEntryName(i), 32, 47 + (i * h), 20);
            }
        } else if (screenId == 36) {
            drawBox(16, 45, 96, 46, 16777215, false);
            font.drawString(graphics, ResourcePackLoader.getEntryName(10), 64, 47, 17);
            for (int i = 0; i < item; i++) {
                if (i == menuIndex) {
                    font.drawString(graphics, ">", 18, 47 + ((i + 2) * h), 20);
                }
                font.drawString(graphics, ResourcePackLoader.getEntryName(11 + (1 - i)), 32, 47 + ((i + 2) * h), 20);
            }
        }
        if (menu != -2) {
            setScreen(menu);
            if (menu == 36) {
                menuIndex = 0;
                if (levelInfo != null && levelInfo[0] != 1) {
                    flags = 127;
                    return;
                }
            } else if (menu == 35) {
                menuIndex = pauseTimer;
            }
        }
    }



    static int workValue;
    static int workIndex;
    static int workCount;
    static int workLimit;
    static char[] nameChars;
    static StringBuffer nameBuffer;
    static int idleTimer;
    static int fullRedrawPending;
    static int dialogStep = -1;
    static int dialogType;
    static int selectedOption;
    static String dialogText;
    static int textId;
    static int optionCount;
    static int iconId;
    static int iconFrame;
    static int dialogClosing;
    static int dialogHeight;
    static int markerX;
    static int markerY;
    static int dialogDelay;
    static int pagesLeft;
    static int pendingTextId;
    // page count of a queued message; caret x while a name is being entered
    static int pendingPages;
    static boolean dialogDirty;
    static SceneNode speakerNode;
    static boolean advanceStage;
    static boolean saveStage;
    static int currentSlot;
    static int resumeCounter;
    static int dialogHighlight;
    static String playerName;
    static int pointerX;
    static int pointerY;
    static int pointerReturnY = -1;
    static int turnSpeed;
    static int lastZone;
    static int[][] zones;
    static int[] slotStates;
    static boolean areaChangePending;
    static boolean inputLocked;
    static int[] pointerOrigin = {50, 73};

    static final void updatePointer() throws Exception {
        if (inputLocked) {
            return;
        }
        int originX = pointerOrigin[0];
        int originY = pointerOrigin[1];
        int dx = 0;
        int dy = 0;
        int step = 0;
        int moved = 0;
        if (Actor.currentAnimation == 36) {
            if (player.frame == 1) {
                Actor.stopped = true;
                Actor.stopDelay = 10;
                setMenuMode(MENU_MODE_MAIN);
            }
            return;
        }
        if (keyStates[6] < 0 && player.frame > 5) {
            pointerReturnY = -2;
        }
        if (pointerReturnY != -1) {
            if (keyStates[3] > 1 && pointerReturnY != -2) {
                pointerX = zones[9][2] + originX;
                pointerY = pointerReturnY;
                pointerReturnY = -1;
                return;
            }
            if (keyStates[5] == 1 && pointerReturnY != -2) {
                playerSprite.setSequence(1);
                return;
            }
            if (keyStates[5] < 0 || pointerReturnY == -2) {
                Actor.playAnimation(36);
                flags |= 0xb;
                playerSprite.sequence = -1;
                cursorSprite.sequence = -1;
                pointerReturnY = -1;
                player.state = 1;
            }
            return;
        }
        if (keyStates[1] >= 1) {
            dx = 0;
            dy = -12;
            moved = 1;
        } else if (keyStates[2] >= 1) {
            dx = 0;
            dy = 12;
            moved = 1;
        } else if (keyStates[3] >= 1) {
            dx = -12;
            dy = 0;
            moved = 1;
        } else if (keyStates[4] >= 1) {
            dx = 12;
            dy = 0;
            moved = 1;
        } else if (keyStates[7] >= 1) {
            dx = -8;
            dy = -8;
            moved = 1;
        } else if (keyStates[8] >= 1) {
            dx = 8;
            dy = -8;
            moved = 1;
        } else if (keyStates[9] >= 1) {
            dx = -8;
            dy = 8;
            moved = 1;
        } else if (keyStates[10] >= 1) {
            dx = 8;
            dy = 8;
            moved = 1;
        } else if (keyStates[5] == 1 || keyStates[5] > 1 && player.isPlaying(0)) {
            moved = 1;
            int[] zone = null;
            int zoneIndex;
            boolean found;
            // find the zone under the pointer
            for (zoneIndex = 0; zoneIndex < 10 && !(found = pointInRect(zone = zones[0 + zoneIndex], pointerX - originX, pointerY - originY)); zoneIndex++) {
            }
            int animation;
            if ((animation = zone[4 + ResourcePackLoader.randomRange(0, 3)]) == 49) {
                if (lastZone != zoneIndex) {
                    turnSpeed = -5;
                } else {
                    turnSpeed = turnSpeed < 0 ? turnSpeed + 1 : 0;
                }
            } else if (lastZone != zoneIndex) {
                turnSpeed = 5;
            } else {
                turnSpeed = turnSpeed > 0 ? turnSpeed - 1 : 0;
            }
            lastZone = zoneIndex;
            if (turnSpeed != 0) {
                Actor.applyStat(6, turnSpeed * 30);
            }
            Actor.playAnimation(animation);
            playerSprite.setSequence(zone[7]);
        } else if (keyStates[5] < 0) {
            playerSprite.setSequence(0);
            int choice;
            if ((choice = ResourcePackLoader.randomRange(0, 3)) == 0) {
                Actor.playAnimation(38);
            } else if (choice == 1) {
                Actor.playAnimation(44);
            } else if (choice == 2) {
                Actor.playAnimation(51);
            }
        } else if (keyStates[5] == 0) {
            if (playerSprite.sequence != 0) {
                playerSprite.setSequence(0);
            }
            if (Actor.currentAnimation == 38 && player.frame == 9) {
                Actor.playAnimation(51);
            }
        } else if (keyStates[5] > 1) {
            moved = 1;
        }
        if (moved != 0) {
            idleTimer = 60;
            if (cursorSprite.sequence != -1) {
                cursorSprite.sequence = -1;
            }
        } else {
            idleTimer--;
            if (idleTimer < 0) {
                cursorSprite.setSequence(4);
            }
        }
        if (dx != 0 || dy != 0) {
            pointerX += dx;
            pointerY += dy;
            boolean inside;
            if (!(inside = pointInRect(zones[9], pointerX - originX, pointerY - originY))) {
                if (dx > 0) {
                    pointerReturnY = pointerY - dy;
                    pointerX = 176;
                    pointerY = 147;
                    return;
                }
                int backX = dx * -1;
                int backY = dy * -1;
                pointerX += backX;
                pointerY += backY;
            }
        }
    }

    static final String wrapText(String text, int maxWidth) {
        int start = 0;
        int end = 1;
        int spaceOffset = 0;
        String result = "";
        do {
            font.measure(text.substring(start, end));
            if (SpriteSet.textWidth >= maxWidth) {
                if (spaceOffset > 0) {
                    if (text.charAt(end) == ' ') {
                        end--;
                    }
                    for (; end >= 0 && text.charAt(end) != ' '; end--) {
                    }
                } else {
                    for (; end < text.length() && text.charAt(end) != ' '; end++) {
                    }
                    if (end == text.length()) {
                        return result + text.substring(start, end);
                    }
                }
                result = result + text.substring(start, end) + "\n";
                end = (start = end + 1) + 1;
                spaceOffset = 0;
            } else {
                if (text.charAt(end) == ' ') {
                    spaceOffset = end - start;
                }
                end++;
            }
        } while (end < text.length());
        return result + text.substring(start, end);
    }

    // replaces every '|' with the player's name
    static final String insertPlayerName(String text) {
        int index = 0;
        int start = 0;
        String result = "";
        do {
            char ch;
            if ((ch = text.charAt(index)) == '|') {
                result = result + text.substring(start, index) + playerName;
                start = index + 1;
            }
            index++;
        } while (index < text.length());
        String joined;
        return joined = result + text.substring(start, index);
    }

    static final int countLines(String text) {
        int lines = 1;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    static final void queueMessage(int messageId, int pages) {
        pendingTextId = messageId;
        pendingPages = pages;
        setViewTarget(4, null, addSprite(30, 0, 26, 43008, 43008, 0, 0, 0, 1), 0, 0);
    }

    static final void showQueuedMessage() {
        if (pendingTextId == -1) {
            return;
        }
        slotStates[currentSlot] = 3;
        openDialog(4, pendingTextId, 0, 0, -1, pendingPages, -1, -1);
        pendingTextId = -1;
        clearViewTarget();
    }

    static final void openDialog(int type, int messageId, int firstOptionId, int options, int delay, int pages, int icon, int frame) {
        dialogStep = 3;
        dialogClosing = 0;
        dialogType = type;
        dialogDelay = delay;
        pagesLeft = pages;
        iconId = icon;
        iconFrame = frame;
        if (dialogType == 3 || currentArea == 6) {
            dialogStep = 0;
        }
        textId = messageId;
        optionCount = options;
        dialogText = ResourcePackLoader.getEntryName(messageId);
        int wrapWidth = 116;
        if (dialogType == 3) {
            wrapWidth = 94;
        } else if (dialogType == 4) {
            wrapWidth = 86;
        }
        dialogText = insertPlayerName(dialogText);
        dialogText = wrapText(dialogText, wrapWidth);
        if (dialogType == 1) {
            dialogText = dialogText + "\n\n";
            if (currentArea == 6) {
                while (countLines(dialogText) < 8) {
                    dialogText = dialogText + "\n";
                }
            }
            for (int option = 0; option < options; option++) {
                dialogText = dialogText + ResourcePackLoader.getEntryName(firstOptionId + option);
                if (option + 1 < options) {
                    dialogText = dialogText + "\n";
                    if (currentArea == 6) {
                        dialogText = dialogText + "\n";
                    }
                }
            }
        }
        int lineCount;
        int height = (lineCount = countLines(dialogText)) * font.metrics[0];
        height += 5;
        if (dialogType == 1) {
            int widest = -1;
            int padding = 0;
            for (int option = 0; option < options; option++) {
                font.measure(ResourcePackLoader.getEntryName(firstOptionId + option));
                int width = SpriteSet.textWidth;
                if (widest < width) {
                    widest = width;
                }
            }
            markerX = 61 - (widest / 2 + 8);
            markerY = height - options * font.metrics[0] + 1;
            selectedOption = 0;
        } else if (dialogType == 9) {
            selectedOption = 0;
            nameChars = new char[5];
            if (playerName == "" || playerName.length() == 0) {
                playerName = ResourcePackLoader.getEntryName(83);
            }
            for (int index = 0; index < 5; index++) {
                if (index < playerName.length()) {
                    nameChars[index] = playerName.charAt(index);
                } else {
                    nameChars[index] = ' ';
                }
            }
            nameBuffer = new StringBuffer();
            nameBuffer.append(nameChars);
            markerY = height;
            pendingPages = -1;
        }
        if (height > 56) {
            dialogHeight = height;
        } else {
            dialogHeight = 56;
        }
        if (iconId != -1 && iconFrame != -1) {
            dialogHeight += 16;
        }
        if (dialogDelay == -1) {
            if (dialogHighlight == 0) {
                dialogHighlight = 1;
            }
            if (currentArea != 6) {
                setScreen(34);
                dialogOpen = true;
            }
        }
    }

    static final void closeDialog() {
        dialogStep = 3;
        dialogClosing = 1;
    }

    static final void updateDialog() throws Exception {
        if (dialogType >= 5 && dialogType <= 8) {
            updateMessage();
        } else {
            if (dialogType >= 10) {
                updateScreen2();
                return;
            }
            if (dialogStep < 0) {
                return;
            }
            if (dialogDelay >= 0) {
                if (screenId != 35 && screenId != 36) {
                    dialogDelay--;
                }
                if (dialogDelay == -1) {
                    if (dialogHighlight == 0) {
                        dialogHighlight = 1;
                    }
                    if (currentArea != 6) {
                        setScreen(34);
                        dialogOpen = true;
                    }
                }
                return;
            }
            if (dialogDirty) {
                dialogDirty = false;
            }
            graphics.setClip(0, 0, 128, 140);
            int phase;
            if (dialogClosing == 0) {
                phase = 3 - dialogStep;
            } else {
                phase = dialogStep;
            }
            if (phase == 0) {
                if (dialogType == 4) {
                    drawBevelBox(60, 64, 49, 50, 5, 5, 2);
                } else {
                    drawBox(3, 63, 122, 5, 16777215, false);
                }
            } else if (phase == 1) {
                if (dialogType == 4) {
                    drawBevelBox(11, 30, 106, 90, 10, 10, 3);
                } else {
                    drawBox(3, 55, 122, dialogHeight / 3, 16777215, false);
                }
            } else {
                if (dialogType == 3) {
                    drawBox(14, 74 - (dialogHeight >> 1), 100, dialogHeight, 16777215, false);
                } else if (dialogType == 4) {
                    drawBevelBox(11, 30, 106, 90, 10, 10, 3);
                } else if (currentArea == 6) {
                    drawBox(3, 3, 122, 104, 16777215, false);
                    drawBox(19, 68, 90, 36, 16314528, false);
                    int rowHeight = (font.metrics[0] & 0xff) * 2;
                    if (dialogType == 9) {
                        drawBox(23, 70 + rowHeight / 2, 82, 11, 16298128, false);
                    } else {
                        drawBox(23, 70 + selectedOption * rowHeight, 82, 10, 16298128, false);
                    }
                } else {
                    drawBox(3, 37, 122, dialogHeight,
                            dialogHighlight == 1 && !((frameCounter & 2) != 0) ? 16645041 : 16777215, false);
                }
                int textX = 64;
                int textY = 37 + dialogHeight / 2 - 2;
                int anchor = 3;
                if (dialogType == 3) {
                    textX = 64;
                    textY = 72;
                } else if (dialogType == 4) {
                    textX = 18;
                    textY = 43;
                    anchor = 20;
                }
                font.setPalette(1);
                if (currentArea == 6) {
                    textY = 50 + dialogHeight / 2 - 45;
                }
                if (iconId != -1 && iconFrame != -1) {
                    drawSpriteAt(iconId, iconFrame, 0, textX, textY - 8);
                    activeSprite.mode = 0;
                    textY += dialogHeight / 4;
                }
                font.drawString(graphics, dialogText, textX, textY, anchor);
                if (dialogType == 1) {
                    if (screenId != 35 && screenId != 36) {
                        if (keyStates[1] < 0) {
                            selectedOption = selectedOption == 0 ? optionCount - 1 : selectedOption - 1;
                            if (textId == 79) {
                                playerSkin = selectedOption == 0 ? 0 : 2;
                                player.nodes[0].mode = selectedOption == 0 ? 0 : 2;
                                player.nodes[1].mode = selectedOption == 0 ? 0 : 2;
                            }
                        } else if (keyStates[2] < 0) {
                            selectedOption = selectedOption == optionCount - 1 ? 0 : selectedOption + 1;
                            if (textId == 79) {
                                playerSkin = selectedOption == optionCount - 1 ? 2 : 0;
                                player.nodes[0].mode = selectedOption == optionCount - 1 ? 2 : 0;
                                player.nodes[1].mode = selectedOption == optionCount - 1 ? 2 : 0;
                            }
                        } else if (keyStates[5] < 0) {
                            closeDialog();
                            if (currentArea == 6) {
                                dialogStep = 0;
                                if (selectedOption == 0) {
                                    if (textId == 84) {
                                        targetArea = 0;
                                        level = 1;
                                        savedLevel = level;
                                        transferRecordStore(true);
                                    } else {
                                        openDialog(9, 82, 83, 5, -1, 1, -1, -1);
                                    }
                                } else if (selectedOption == 1) {
                                    if (textId == 84) {
                                        openDialog(9, 82, 83, 5, -1, 1, -1, -1);
                                    } else {
                                        openDialog(9, 82, 83, 5, -1, 1, -1, -1);
                                    }
                                }
                            }
                        }
                    }
                    int cursorX = 3 + markerX;
                    int cursorY = 37 + markerY;
                    int lineHeight = font.metrics[0] & 0xff;
                    if (currentArea != 6) {
                        font.drawString(graphics, ">", cursorX,
                                cursorY + selectedOption * lineHeight, 6);
                    }
                } else if (dialogType == 9) {
                    int changed = 0;
                    int caretMoved = 0;
                    if (screenId != 35 && screenId != 36) {
                        if (keyStates[3] < 0) {
                            selectedOption = selectedOption == 0 ? optionCount - 1 : selectedOption - 1;
                            caretMoved = 1;
                        } else if (keyStates[4] < 0) {
                            selectedOption = selectedOption == optionCount - 1 ? 0 : selectedOption + 1;
                            caretMoved = 1;
                        } else if (keyStates[1] == 1 || keyStates[1] > 7 && keyStates[1] % 2 == 0) {
                            if (nameChars[selectedOption] == 'Z') {
                                nameChars[selectedOption] = ' ';
                            } else if (nameChars[selectedOption] == ' ') {
                                nameChars[selectedOption] = 'A';
                            } else {
                                nameChars[selectedOption]++;
                            }
                            changed = 1;
                            caretMoved = 1;
                        } else if (keyStates[2] == 1 || keyStates[2] > 7 && keyStates[2] % 2 == 0) {
                            if (nameChars[selectedOption] == 'A') {
                                nameChars[selectedOption] = ' ';
                            } else if (nameChars[selectedOption] == ' ') {
                                nameChars[selectedOption] = 'Z';
                            } else {
                                nameChars[selectedOption]--;
                            }
                            changed = 1;
                            caretMoved = 1;
                        } else if (keyStates[5] < 0) {
                            playerName = nameBuffer.toString().trim();
                            if (playerName == "" || playerName.length() == 0) {
                                playerName = ResourcePackLoader.getEntryName(83);
                            }
                            openDialog(1, 84, 85, 2, -1, 1, -1, -1);
                        }
                    }
                    if (changed != 0) {
                        nameBuffer.delete(0, nameBuffer.length());
                        nameBuffer.append(nameChars);
                    }
                    if (caretMoved != 0 || pendingPages <= 0) {
                        font.measure(nameBuffer.toString());
                        int nameWidth = SpriteSet.textWidth;
                        int offset = 0;
                        // sum glyph widths up to the selected character
                        for (int index = 0; index <= selectedOption; index++) {
                            char ch = nameChars[index];
                            int unused = 0;
                            if (ch > ' ') {
                                // charMap gives the glyph; its first 6-byte partData record holds
                                // a frameWidths index, then an x offset added to that
                                // width. Characters below ' ' add nothing.
                                int glyph = font.partIndex[font.charMap[ch] & 0xff] * 6;
                                int widthIndex = font.partData[glyph] & 0xff;
                                if (index == selectedOption) {
                                    markerX = (font.frameWidths[widthIndex] & 0xff)
                                            + font.partData[glyph + 1];
                                } else {
                                    offset += (font.frameWidths[widthIndex] & 0xff) + font.partData[glyph + 1]
                                            + font.partData[1];
                                }
                            } else if (ch == ' ') {
                                if (index == selectedOption) {
                                    markerX = font.frameWidths[0] & 0xff;
                                } else {
                                    offset += (font.frameWidths[0] & 0xff) + font.partData[1] - 1;
                                }
                            }
                        }
                        pendingPages = 64 - nameWidth / 2 + offset;
                    }
                    int lineHeight = font.metrics[0] & 0xff;
                    int nameY = 70 + lineHeight + lineHeight / 2;
                    font.drawString(graphics, nameBuffer.toString(), 64,
                            nameY, 3);
                    if (frameCounter % 4 < 2 && screenId == 33) {
                        drawSpriteAt(6, 8, 0, pendingPages + 2, nameY + lineHeight / 2 + 2);
                    }
                } else if (dialogType == 2) {
                    if (screenId != 35 && screenId != 36 && keyStates[5] < 0) {
                        targetArea = 3;
                        closeDialog();
                    }
                } else if (dialogType == 0) {
                    if (pagesLeft > 1 && frameCounter % 6 > 2) {
                        font.drawString(graphics, ">", 115, 27 + dialogHeight,
                                20);
                    }
                    if (screenId != 35 && screenId != 36 && keyStates[5] < 0) {
                        pagesLeft--;
                        iconId = -1;
                        iconFrame = -1;
                        if (pagesLeft == 0) {
                            closeDialog();
                        } else {
                            textId++;
                            dialogText = ResourcePackLoader.getEntryName(textId);
                            dialogText = insertPlayerName(dialogText);
                            dialogText = wrapText(dialogText, 116);
                            dialogHeight = countLines(dialogText) * font.metrics[0] + 5;
                            if (dialogHeight > 56) {
                                dialogHeight = dialogHeight;
                            } else {
                                dialogHeight = 56;
                            }
                            if (textId == 37) {
                                fullRedrawPending = 1;
                            }
                        }
                    }
                } else if (dialogType == 4) {
                    if (pagesLeft > 1 && frameCounter % 6 > 2) {
                        font.drawString(graphics, ">", 107, 109,
                                20);
                    }
                    if (screenId != 35 && screenId != 36 && keyStates[5] < 0) {
                        pagesLeft--;
                        if (pagesLeft == 0) {
                            closeDialog();
                            dialogStep = 0;
                            loadSpawn(30, 0);
                            if (level == 27) {
                                level++;
                                savedLevel = level;
                            }
                        } else {
                            textId++;
                            dialogText = ResourcePackLoader.getEntryName(textId);
                            dialogText = insertPlayerName(dialogText);
                            dialogText = wrapText(dialogText, 86);
                        }
                    }
                } else if (dialogType == 3) {
                    if (pagesLeft > 1 && frameCounter % 6 > 2) {
                        font.drawString(graphics, ">", 104, 64 + (dialogHeight >> 1),
                                20);
                    }
                    // The last page of a type 3 dialog ends at once with dialogStep -1. That skips
                    // the closing phases and the end-of-dialog block below, so no stage advance
                    // happens and a held-back marker stays hidden.
                    if (screenId != 35 && screenId != 36 && keyStates[5] < 0) {
                        pagesLeft--;
                        if (pagesLeft == 0) {
                            if (speakerNode != null) {
                                speakerNode.sequence = -1;
                            }
                            flags = 127;
                            setScreen(33);
                            dialogOpen = false;
                            dialogStep = -1;
                        } else {
                            textId++;
                            dialogText = ResourcePackLoader.getEntryName(textId);
                            dialogText = insertPlayerName(dialogText);
                            dialogText = wrapText(dialogText, 94);
                            dialogHeight = countLines(dialogText) * font.metrics[0] + 5;
                            if (dialogHeight > 56) {
                                dialogHeight = dialogHeight;
                            } else {
                                dialogHeight = 56;
                            }
                        }
                    }
                }
            }
            if (dialogClosing == 0 && dialogStep > 0 || dialogClosing == 1 && dialogStep >= 0) {
                if (screenId != 35 && screenId != 36) {
                    dialogStep--;
                }
                // areaChangePending is raised only when a dialog other than type 0 finishes closing
                // with a next action set.
                if (dialogClosing == 1 && dialogStep < 0 && dialogType != 0
                        && targetArea != -1) {
                    areaChangePending = true;
                }
                if (dialogStep < 0) {
                    if (viewKind < 0) {
                        viewKind = -viewKind;
                    }
                    dialogHighlight = -1;
                    if (advanceStage) {
                        level++;
                        advanceStage = false;
                        if (saveStage) {
                            savedLevel = level;
                            saveStage = false;
                        }
                    }
                    if (fullRedrawPending > -1) {
                        flags = 127;
                        fullRedrawPending = -1;
                    } else {
                        flags |= 0xb;
                    }
                    setScreen(33);
                    dialogOpen = false;
                }
            }
        }
    }

    static final void drawBox(int x, int y, int width, int height, int color, boolean withStripe) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        if (withStripe) {
            graphics.setColor(9494728);
            graphics.fillRect(x, y, 15, height);
        }
        graphics.setColor(5263464);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y + height, x + width, y
                + height);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + width, y, x + width, y
                + height);
    }



	static boolean  screenActive;
	static int  x;
	static int  y;
	static int  pendingEffect;
	static int  slideStep;
	static String  message;
	static int  messageIndex;
	static int  rewardAmount;
	static int  listTextBase;
	static int  slideDirection;
	static int  maxItems;
	static int  messageTarget;
	static boolean  messagesBlocked;
	static boolean  showIcon;
	static int[]  rewardTable;
	static SceneNode  viewSprite;
	static int  viewKind;
	static Actor  viewTarget;
	static int[]  waypointX;
	static int[]  waypointY;
	static int  earnedAmount;
	static int  earnedBonus;
	static int  earnedExtra;
	static int  totalAmount;
	static Actor  secondActor;
	static Actor  thirdActor;
	static Actor  firstActor;
	static Actor  focusActor;
	static boolean  showMessage;

	static final void drawBevelBox(int x, int y, int w, int h, int nick_gradient, int pad_top, int nick_heightOrestilo) {
		graphics.setColor(0x90e0c8);
		graphics.fillRect(x + nick_gradient, y, w - nick_gradient, pad_top);
		graphics.fillRect(x + nick_gradient, y + pad_top, w - nick_gradient, (h - pad_top));
		graphics.fillRect(x, y + pad_top, w, (h - pad_top));

		graphics.setColor(0x505068);
		graphics.drawLine(x + nick_gradient, y, x + w, y);
		graphics.drawLine(x, y + pad_top, x, y + h);
		graphics.drawLine(x + w, y, x + w, y + h);
		graphics.drawLine(x, y + h, x + w, y + h);

		if (nick_heightOrestilo == 0x03) {
			graphics.drawLine(x, y + h - 1, x + w, y + h - 1);
			graphics.drawLine(x + w - 1, y, x + w - 1, y + h);
		}

		drawSpriteAt(30, nick_heightOrestilo, 0x00, x, y);
	}

	static final void queueMessage(int textId) {
		if (messageTimer == -1 && !messagesBlocked) {
			setMessage(8, textId, -1);
		}
	}

	static final void showMessageAt(int textId, int x1, int y1, int type) {
		if ((messageTimer == -1 || textId == 148 || currentArea == 5) && !messagesBlocked) {
			messageTimer = -1;
			setMessage(8, textId, 0);
			cursorX = x1 - maxItems / 2;
			cursorY = y1 - 7;
			messageTimer = type;
		}
	}

	static final void showTextAt(String text, int x1, int y1, int type) {
		if ((messageTimer == -1 || currentArea == 5) && !messagesBlocked) {
			message = text;
			setMessage(8, -2, 0);
			cursorX = x1 - maxItems / 2;
			cursorY = y1 - 7;
			messageTimer = type;
		}
	}

	static final void showLockedMessageAt(int textId, int x1, int y1, int type) {
		if ((messageTimer == -1 || textId == 148 || currentArea == 5) && !messagesBlocked) {
			showIcon = true;
			messageTimer = -1;
			setMessage(8, textId, 0);
			cursorX = x1 - maxItems / 2;
			cursorY = y1 - 7;
			messageTimer = type;
		}
	}

	/**
	 * Only one message exists at a time. While one is showing, a new one is dropped unless
	 * currentArea is 5 or textId is 96. A textId of -1 shows the player name, and -2 keeps whatever
	 * is already in message.
	 */
	static final void setMessage(int type, int textId, int target) {
		if (messageTimer != -1 && currentArea != 5 && textId != 96) {
			return;
		}
		if (messagesBlocked) {
			return;
		}
		slideStep = -1;
		dialogType = type;
		messageId = textId;
		messageTarget = target;
		if (textId > -1) {
			message = ResourcePackLoader.getEntryName(textId);
		}
		else if (textId == -1) {
			message = playerName + "!";
			if (playerName.length() < 5) {
				message = message + "     ".substring(0, 5 - playerName.length());
			}
		}
		font.measure(message);
		maxItems = SpriteSet.textWidth + 6;
		if (showIcon) {
			maxItems += 16;
		}
		if (dialogType == 5) {
			cursorX = rival.nodes[0].offsetX >> 8;
			cursorY = rival.nodes[0].offsetY >> 8;
			messageTimer = 20;
			return;
		}
		if (dialogType == 7) {
			int[] bounds = sprites[messageTarget].renderPixels();
			cursorX = (bounds[2] >> 8) - 3;
			cursorY = (bounds[1] >> 8) + 20;
			messageTimer = 20;
			return;
		}
		if (dialogType == 8) {
			if (messageTarget == -1) {
				cursorX = rival.nodes[0].offsetX >> 8;
				cursorY = rival.nodes[0].offsetY >> 8;
			}
			messageTimer = 5;
			return;
		}
		messageTimer = 10;
		if (target == 0) {
			cursorX = (firstActor.nodes[0].offsetX >> 8) - 84;
			cursorY = (firstActor.nodes[0].offsetY >> 8) - 66;
			return;
		}
		if (target == 1) {
			if (secondActor.direction == 2) {
				cursorX = (secondActor.nodes[0].offsetX >> 8) - 75;
			} else {
				cursorX = (secondActor.nodes[0].offsetX >> 8) + 75 - maxItems;
			}
			cursorY = (secondActor.nodes[0].offsetY >> 8) - 54;
			return;
		}
		cursorX = thirdActor.nodes[0].offsetX >> 8;
		cursorY = thirdActor.nodes[0].offsetY >> 8;
	}

	static final void resetMenuState() {
		if (dialogType == 8) {
			dialogType = -1;
			messageTimer = -1;
			messageTarget = 0;
			showIcon = false;
		}
	}

	static final void updateMessage() {
		if ((dialogType == 8 || dialogType == 7) && showMessage && (currentArea == 0 || currentArea == 1 || currentArea == 3)) {
			return;
		}
		messageTimer--;
		if (messageTimer == 0) {
			if (pendingEffect > -1) {
				flags = 0x7f;
				pendingEffect = -1;
			}
			int tileCode = 0;
			byte itemId = 0;
			if (rival != null) {
				tileCode = tileAt(rival.x, rival.y);
			}
			if (inventory != null) {
				itemId = inventory[bonusCount];
			}

			// keep the message up for one more frame
			if ((dialogType == 8 && messageTarget == -1 && (mode == 0 || mode == 8) && tileCode > 2 && tileCode - 3 == messageId - 102 && itemId != messageId - 108) || (mode == 1 && itemId != messageId - 108)) {
				messageTimer = 1;
			}
			else {
				boolean spawn;
				spawn = false;
				if (dialogType == 5) {
					spawn = true;
				}

				dialogType = -1;
				messageTimer = -1;
				messageTarget = 0;
				showIcon = false;
				if (spawn && messageId != -1) {
					loadSpawn(12, 0);
				}
				return;
			}
		}
		int textX = 0, textY = 0;
		if (altClipW != 0 && altClipH != 0) {
			graphics.setClip(altClipX, altClipY, altClipW, altClipH);
		} else {
			graphics.setClip(bandLeft, bandTop, viewWidth, viewHeight);
		}
		font.setPalette(1);
		if (dialogType != 5 && dialogType != 7 && dialogType != 8) {
			graphics.setColor(0xffffff);
			graphics.fillRect(cursorX, cursorY, maxItems, 17);
			graphics.setColor(0x505068); // bevelLine color
			graphics.drawRect(cursorX, cursorY, maxItems, 18);
			graphics.drawLine(cursorX, cursorY + 17, cursorX + maxItems, cursorY + 17);
			drawSpriteAt(10, 0, 0, cursorX, cursorY);
			drawSpriteAt(10, 1, 0x00, cursorX + maxItems, cursorY);
			textX = cursorX + maxItems / 2;
			textY = cursorY + 7;
			font.drawLines(graphics, message, textX, textY, 3);
		} else {
			int offsetX = 0;
			int offsetY = 0;
			int tipBaseX = 0;
			int tipEndX = 0;
			int tipBaseY = 0;
			int tipPointY = 0;
			int tipDir = 0;
			int placement = 0;
			if (dialogType == 7) {
				int bounds[] = sprites[messageTarget].renderPixels();
				cursorX = (bounds[2] >> 8) - 3;
				cursorY = (bounds[1] >> 8) + 20;
				placement = 2;
			} else {
				if (dialogType == 8 && messageTarget == -1) {
					if (mode == 1) {
						cursorX = playerSprite.offsetX >> 8;
						cursorY = (playerSprite.offsetY >> 8) - 11;
					} else {
						cursorX = rival.nodes[0].offsetX >> 8;
						cursorY = rival.nodes[0].offsetY >> 8;
					}
				}
				placement = 2;
				if (altClipW == 0 && altClipH == 0) {
					if (cursorY - 35 - 20 < bandTop) {
						if (cursorY + 14 + 14 > bandTop + viewHeight) {
							// When the bubble is too close to both the top and the bottom, it is
							// pushed up by the distance from the cursor to the bottom margin.
							offsetY = -Math.abs(cursorY - (viewHeight - 14));
						}
						placement = 0;
					}
					if (cursorX - 4 + maxItems > viewWidth) {
						offsetX = -Math.abs(cursorX - (viewWidth - maxItems));
						placement++;
					}
				} else {
					if (cursorY - 35 - 20 < altClipY) {
						placement = 0;
					}
					if (cursorX - 4 + maxItems > altClipW) {
						if (cursorX - 38 + maxItems > altClipX + altClipW) {
							offsetX = -Math.abs(cursorX - (altClipW - maxItems));
						}
						placement++;
					}
				}
			}
			if (dialogType == 8 && messageTarget == 0) {
				offsetX = 0;
				offsetY = 0;
			} else
			if (placement == 0) {
				offsetX = -4;
				offsetY = offsetY == 0 ? 14 : offsetY;
				tipBaseX = cursorX - 4 + 10;
				tipEndX = (tipBaseX + 10);
				tipBaseY = cursorY + offsetY + 1;
				tipPointY = (cursorY + offsetY - 10);
				tipDir = 1;
			} else if (placement == 1) {
				offsetX = offsetX == 0 ? -38 : offsetX;
				offsetY = offsetY == 0 ? 14 : offsetY;
				tipBaseX = cursorX + offsetX + maxItems - 10;
				tipEndX = (tipBaseX - 10);
				tipBaseY = cursorY + offsetY + 1;
				tipPointY = (cursorY + offsetY - 10);
				tipDir = 1;
			} else if (placement == 2) {
				offsetX = -4;
				offsetY = -35;
				tipBaseX = cursorX - 4 + 10;
				tipEndX = (tipBaseX + 10);
				tipBaseY = cursorY - 35 + 14;
				tipPointY = (cursorY - 35 + 14 + 10);
				tipDir = -1;
			} else if (placement == 3) {
				offsetX = offsetX == 0 ? -38 : offsetX;
				offsetY = -35;
				tipBaseX = cursorX + offsetX + maxItems - 10;
				tipEndX = (tipBaseX - 10);
				tipBaseY = cursorY - 35 + 14;
				tipPointY = (cursorY - 35 + 14 + 10);
				tipDir = -1;
			}
			drawBox(cursorX + offsetX, cursorY + offsetY, maxItems, 14, 0xffffff, false);
			if (dialogType != 8) {
				graphics.setColor(0xffffff);
				drawTriangle(tipBaseX, tipBaseY, tipBaseX, tipPointY, tipEndX, tipBaseY);
				graphics.setColor(0x505068);
				graphics.drawLine(tipBaseX, tipBaseY - tipDir, tipBaseX, tipPointY);
				graphics.drawLine(tipEndX - 1, tipBaseY - tipDir, tipBaseX, tipPointY);
			}
			textX = cursorX + offsetX + maxItems / 2;
			textY = cursorY + offsetY + 7 - 1;
			if (showIcon) {
				drawSpriteAt(34, 0, animFrame % 4 >> 1, cursorX + offsetX + 3 + 8, textY);
				textX += 8;
			}
			font.drawLines(graphics, message, textX, textY, 3);
		}
	}

	static final void setViewTarget(int kind, Actor target, int sequence, int world_cols, int world_rows) {
		if (viewTarget != null) {
			viewTarget = null;
		}
		int posX = 0, posY = 0;
		if (kind == 1) {
			posX = (15 + sequence * 34) << 8;
			posY = 183 << 8;
		} else if (kind == 2) {
			viewTarget = target;
			posX = (viewTarget.nodes[0].offsetX) - 0;
			posY = (viewTarget.nodes[0].offsetY) - 0;
		} else if (kind == 3) {
			posX = (sequence << 4) << 8;
			posY = (world_cols << 4) << 8;
		} else if (kind == 4) {
			posX = sequence;
			posY = 0;
		} else if (kind == 6 || kind == 7) {
			posX = (sequence << 8);
			posY = (world_cols << 8);
		}
		viewX = posX;
		viewY = posY;
		viewKind = kind;
		// a negative kind keeps the view sprite hidden while a message is shown
		if ((messageTimer > 0 || dialogType != -1) && dialogType < 5) {
			viewKind = -viewKind;
		}
		viewSprite.setSequence(0 + world_rows);
	}

	static final void clearViewTarget() {
		if (viewTarget != null) {
			viewTarget = null;
		}
		viewKind = 0;
	}

	static final void drawViewSprite(int kindCheck, int px, int py, boolean flag) {
		if (viewKind <= 0) {
			return;
		}
		if (((viewKind == 1 || viewKind == 6 || viewKind == 7) && kindCheck == 0) || (viewKind != 1 && viewKind != 6 && viewKind != 7 && kindCheck == 1)) {
			return;
		}
		viewSprite.offsetX = px;
		viewSprite.offsetY = py;
		if (viewKind == 1) {
			graphics.setClip(0, 0, 128, 140);
		}
		if (flag) {
			viewSprite.paint(graphics);
		} else {
			viewSprite.paintScaled(graphics);
		}
		viewSprite.advance();
	}

	static final void updateView(int originX, int originY, int scrollX, int scrollY) {
		int posX = 0, posY = 0;
		if (viewKind <= 0) {
			return;
		}
		if (viewKind == 2) {
			int lift = 0;
			if ((mode == 2 || mode == 3 || mode == 4) && viewTarget != rival && viewTarget != thirdActor && focusActor == viewTarget) {
				lift = 22 * 128;
			}
			viewX = viewTarget.x * 11 / 16 - 10 * 128;
			viewY = viewTarget.y * 11 / 16 - 10 * 128 - lift;
			posX = viewX - (scrollX << 8) + (originX << 8);
			posY = viewY - (scrollY << 8) + (originY << 8);
		} else if (viewKind == 3) {
			posX = viewX * 11 / 16 - (scrollX << 8) + (originX << 8);
			posY = viewY * 11 / 16 - (scrollY << 8) + (originY << 8);
		} else if (viewKind == 4) {
			int pointX = waypointX[viewX] * 11 / 16 - 10 * 128;
			int pointY = waypointY[viewX] * 11 / 16 - 10 * 128;
			posX = pointX - (scrollX << 8) + (originX << 8);
			posY = pointY - (scrollY << 8) + (originY << 8);
		}
		drawViewSprite(0, posX, posY, true);
	}

	static final void startScreen(int mode, int titleId, int maxStars, int stars, int hasKey, int equippedWeapon) {
		dialogType = mode;
		messageId = titleId;
		slideStep = 20;
		slideDirection = 0;
		maxItems = maxStars;
		messageTimer = stars;
		if (maxItems <= 2) {
			rewardAmount = rewardTable[stars * 3 + maxStars];
		}
		listTextBase = hasKey;
		messageTarget = equippedWeapon;
		selectedOption = 0;
		targetArea = -1;
		setScreen(34);
		screenActive = true;
		try {
			if (mode == 11) {
				ResourcePackLoader.playClip(0, 3, 1, 100, 0);
			} else if (mode == 12 || mode == 13) {
				ResourcePackLoader.playClip(0, 2, 1, 100, 0);
			}
		} catch (Exception audioError) {
		}
	}

	static final void updateScreen2() throws Exception {
		int titleSlide = 0, boxSlide = 0, wipe = 0;
		if (screenId != 35 && screenId != 36) {
			if (dialogType == 10) {
				if (keyStates[5] < 0) {
					if (messageId == 131) {
						startScreen(10, 134, stage, 1, 135, 1);
					} else if (slideStep == -1) {
						ResourcePackLoader.playClip(0, 1, 1, 100, 0);
						slideStep = 0;
					}
				}
			} else if (dialogType == 11) {
				if (keyStates[1] < 0 || keyStates[2] < 0) {
					if (selectedOption == 0) {
						selectedOption = 1;
					} else {
						selectedOption = 0;
					}
				} else if (keyStates[5] < 0 && slideStep == -1) {
					earnedAmount = -1;
					earnedBonus = -1;
					earnedExtra = -1;
					if (messageId == 131) {
						targetArea = selectedOption == 0 ? 4 : 3;
					} else {
						targetArea = selectedOption == 0 ? currentArea : 3;
					}
					areaChangePending = true;
					setScreen(33);
					screenActive = false;
					flags |= 2;
					dialogType = -1;
				}
			} else if (dialogType == 12) {
				if (keyStates[5] < 0 && slideStep == -1) {
					targetArea = 0;
					areaChangePending = true;
					setScreen(33);
					screenActive = false;
				}
			} else if (dialogType == 13) {
				if (keyStates[5] < 0 && slideStep == -1) {
					earnedAmount = -1;
					earnedBonus = -1;
					earnedExtra = -1;
					if (messageId == 139) {
						// Success shows the next stage using the old stage number, sets
						// dataBytes[4] from the old stage, and only then increments stage, which
						// is capped at 2.
						if (totalAmount >= rewardTable[0 + stage]) {
							if (level == 25 && stage == 0) {
								level++;
								savedLevel = level;
							}
							startScreen(12, 131, stage + 1, 0, 0, 0);
							if (stage == 2) {
								finished = true;
							}
							if (stage == 0) {
								dataBytes[4] = 28;
							} else if (stage == 1) {
								dataBytes[4] = 30;
							}
							if (stage < 2) {
								stage++;
							}
							targetArea = 3;
						} else {
							startScreen(11, 131, stage, 0, 0, 1);
						}
					} else {
						areaChangePending = true;
						setScreen(33);
						screenActive = false;
					}
				}
			}
			if (slideStep >= 0) {
				if (slideDirection == 0) {
					slideStep--;
					if (keyStates[5] < 0) {
						slideStep = -1;
						slideDirection = 1;
					}
				} else {
					slideStep++;
					if (keyStates[5] < 0) {
						slideStep = 20;
						slideDirection = 0;
					}
				}
				if (slideStep != -1) {
					boxSlide = slideStep;
				}
				if (slideStep >= 10) {
					titleSlide = slideStep - 10;
				}
				if ((slideDirection == 1 && dialogType == 10) || (slideDirection == 0 && dialogType != 10)) {
					wipe = titleSlide;
				}
			}
		}
		graphics.setClip(0, 10, 128, 140);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 10, 64 - wipe * 10, 140);
		graphics.fillRect(64 + wipe * 10, 10, 64, 140);
		if (areaChangePending) {
			return;
		}
		// The HUD node takes the area palette while the soft keys are set, then palette 0 again.
		selectionCursor.mode = currentArea;
		setSoftKeys(" ", ResourcePackLoader.getEntryName(17));
		selectionCursor.mode = 0;
		graphics.setColor(0x505068);
		graphics.drawRect(0, 13 - titleSlide * 2, 127, 12);
		graphics.setColor(0xfbc007);
		graphics.fillRect(1, 14 - titleSlide * 2, 126, 11);
		font.setPalette(1);
		String s1 = ResourcePackLoader.getEntryName(messageId);
		font.drawString(graphics, s1, 64, 14 - titleSlide * 2, 17);
		drawBox(9 + boxSlide * 10, 29, 110, 22, 0xf8f0a0, false);
		if (dialogType == 10) {
			drawBox(9 - boxSlide * 10, 56, 110, 70, 0xf8f0a0, false);
		} else {
			drawBox(9 - boxSlide * 10, 56, 110, 70, 0xf8f0a0, false);
		}
		if (slideStep == -1) {
			if (dialogType == 10 || messageTarget == 1) {
				String s2 = ResourcePackLoader.getEntryName(116);
				font.drawString(graphics, s2, 16, 40, 20);
				switch (messageTimer) {
					case 0:
						s2 = rewardAmount + " " + ResourcePackLoader.getEntryName(29);
						break;

					case 1:
						s2 = ResourcePackLoader.getEntryName(136 + maxItems);
						break;

					case 2:
						s2 = rewardAmount + " " + ResourcePackLoader.getEntryName(141);
						break;
				}
				font.drawString(graphics, s2, 113, 40, 24);
			}
			if (dialogType == 10) {
				String s2 = ResourcePackLoader.getEntryName(115);
				font.drawString(graphics, s2, 16, 32, 20);
				s2 = ResourcePackLoader.getEntryName(117);
				font.drawString(graphics, s2, 16, 58, 20);
				s2 = ResourcePackLoader.getEntryName(118 + maxItems);
				font.drawString(graphics, s2, 113, 32, 24);
				for (int i = 0; i < messageTarget; i++) {
					s2 = ResourcePackLoader.getEntryName(listTextBase + i);
					String s3 = wrapText(s2, 89);
					font.drawString(graphics, ".", 16, 69 + i * 20, 20);
					font.drawString(graphics, s3, 21, 69 + i * 20, 20);
				}

			} else if (dialogType == 11) {
				String s2 = ResourcePackLoader.getEntryName(121);
				font.drawString(graphics, s2, 65, 32 + (messageTarget != 1 ? 4 : 0), 17);
				s2 = ResourcePackLoader.getEntryName(122);
				s2 = wrapText(s2, 82);
				font.drawString(graphics, s2, 65, 58, 17);
				drawBox(34, 87 + selectedOption * 12, 61, 10, 0xfbc007, false);
				s2 = ResourcePackLoader.getEntryName(123);
				font.drawString(graphics, s2, 65, 88, 17);
				s2 = ResourcePackLoader.getEntryName(124);
				font.drawString(graphics, s2, 65, 100, 17);
			} else if (dialogType == 12) {
				String s2 = ResourcePackLoader.getEntryName(125);
				font.drawString(graphics, s2, 65, 36, 17);
				int k2 = !finished ? 67 : 86;
				s2 = ResourcePackLoader.getEntryName(126);
				font.drawString(graphics, s2, 65, k2, 17);
				if (!finished) {
					s2 = ResourcePackLoader.getEntryName(127);
					s2 = wrapText(s2 + "\n\n" + ResourcePackLoader.getEntryName(118 + maxItems), 102);
					font.drawLines(graphics, s2, 65, 86, 17);
				}
			} else if (dialogType == 13) {
				String s2 = ResourcePackLoader.getEntryName(129);
				font.drawString(graphics, s2, 16, 32, 20);
				s2 = earnedAmount + " " + ResourcePackLoader.getEntryName(29);
				font.drawString(graphics, s2, 113, 32, 24);
				s2 = ResourcePackLoader.getEntryName(130);
				font.drawString(graphics, s2, 16, 40, 20);
				s2 = totalAmount + " " + ResourcePackLoader.getEntryName(29);
				font.drawString(graphics, s2, 113, 40, 24);
				s2 = ResourcePackLoader.getEntryName(126);
				if (!finished && messageId != 139) {
					s2 += "\n\n";
					s2 += ResourcePackLoader.getEntryName(128);
					s2 += "\n\n";
				}
				switch (currentArea) {
					case 4:
						targetArea = 5;
						s2 += ResourcePackLoader.getEntryName(139);
						break;
				}
				s2 = wrapText(s2, 102);
				if (finished) {
					return;
				}
				font.drawLines(graphics, s2, 65, 86, 3);
			}
		} else if (slideStep == 20) {
			dialogType = -1;
			messageId = -1;
			slideStep = -1;
			slideDirection = -1;
			messageTimer = -1;
			rewardAmount = -1;
			listTextBase = -1;
			messageTarget = -1;
			setScreen(33);
			screenActive = false;
			flags = 0x7f;
			if (targetArea != -1) {
				areaChangePending = true;
				return;
			}
		} else if (slideStep == 0) {
			slideStep = -1;
			slideDirection = 1;
		}
	}

 


  static int startIndex;
  static int chapterIndex;
  static int lifeTimer;
  static int invulnTimer;
  static boolean hintsEnabled;
  static int rewardCounter;
  static int settingB;
  static int hintCount;



  static int[] levelThresholds;


  static int level2;
  static int comboCount;
  static int cutsceneMode;

  static final void drawLoadingBar()
  {
    if ((progressPercent == -1) || paused)
    {
      return;
    }
    graphics.setClip(0, 0, 128, 140);
    drawSpriteAt(8, 0, 0, 7, 103);
    if (progressDone)
    {
      dogAnimator.setSequence(3);
    }
    else
    {
      dogAnimator.setSequence(2);
    }
    dogAnimator.paintScaled(graphics);
    dogAnimator.advance();
    SpriteSet font = spriteSheets[8];
    int frame66 = font.animStarts[1] * 7;
    int frameIdx66 = font.frameData[frame66] & 0xFF;
    int frameOff66 = font.partIndex[frameIdx66] * 6;
    int cx = font.partData[frameOff66] & 0xFF;
    int cy = font.frameWidths[cx] & 0xFF;
    int cR = font.metrics[cx] & 0xFF;
    cR = (cR * progressPercent) / 100;
    graphics.setClip(7, 103 - cR, cy, cR);
    if (cR != 0)
    {
      drawSpriteAt(8, 1, 0, 7, (103 - cR) + cR);
    }
    graphics.setClip(0, 0, 128, 140);
    drawSpriteAt(8, 4, 0, 7, 103 - cR);
  }

  static final void updateLoading() throws Exception
  {
    if (paused)
    {
      return;
    }
    if (keyStates[5] == 1)
    {
      if (progressPercent == 100)
      {
        progressDone = true;
      }
      setMenuMode(4);
      viewSprite.flags &= ~0x80;
      viewX = activeSprite2.x;
      viewY = activeSprite2.y - 5120;
      viewSprite.setSequence(0);
      return;
    }
    if (keyStates[6] < 0)
    {
      if ((level == 16) && (activeSprite2.state == 9))
      {
        level = 14;
        setViewTarget(1, null, 2, 0, 0);
        viewKind = Math.abs(viewKind);
      }
      releaseControl();
      progressPercent = -1;
      return;
    }
    progressPercent += progressSpeed * (progressDirection + ((12 * progressPercent) / 100));
    if (progressPercent >= 100)
    {
      progressPercent = 100;
      progressSpeed *= -1;
      return;
    }
    if (progressPercent <= 0)
    {
      progressPercent = 0;
      progressSpeed *= -1;
      return;
    }
  }

  /**
   * Loads (write == false) or saves (write == true) the game state in the "Dogz" record store.
   */
  static final boolean transferRecordStore(boolean write)
  {
    if (!write)
    {
      try
      {
        byte[] data = null;
        RecordStore store = null;
        if ((store = RecordStore.openRecordStore("Dogz", true)).getNumRecords() == 0)
        {
          store.closeRecordStore();
          System.gc();
          return false;
        }
        data = store.getRecord(1);
        store.closeRecordStore();
        System.gc();
        for (int i = 0; i < 11; i++)
        {
          Actor.stats[i] = ResourcePackLoader.readIntAt(data, 0 + (i * 4));
          Actor.statTimes[i] = ResourcePackLoader.readIntAt(data, 44 + (i * 4));
          Actor.updateStat(i);
        }
        Actor.score = ResourcePackLoader.readIntAt(data, 88);
        long lastSavedTime = ResourcePackLoader.readLongAt(data, 92);
        long difference = System.currentTimeMillis() - lastSavedTime;
        soundVolume = data[100];
        musicEnabled = (data[101] != 0) ? true : false;
        hintsEnabled = (data[102] != 0) ? true : false;
        finished = (data[103] != 0) ? true : false;
        dataBytes[4] = data[104];
        savedLevel = data[183] & 0xFF;
        level = savedLevel;
        lastLevel = data[184] & 0xFF;
        startIndex = ResourcePackLoader.readIntAt(data, 186);
        ammo = ResourcePackLoader.readIntAt(data, 194);
        rewardCounter = (data[203] >> 6) & 0x03;
        health = (data[203] >> 4) & 0x03;
        settingB = (data[203] >> 2) & 0x03;
        hintCount = data[203] & 0x03;
        bannerTimer = data[204];
        if (bannerTimer != -1)
        {
          hasExtraFlag = true;
        }
        playerName = "";
        for (int i = 0; i < 5; i++)
        {
          playerName = playerName + (char) data[198 + i];
        }
        playerName = playerName.trim();
        // the clock went backwards: skip the elapsed time
        if (difference < 0L)
        {
          return true;
        }
        Actor.advanceTime(difference);
      }
      catch (Exception e)
      {
        System.out.println("Exception during RMS [load] e = " + e);
        return false;
      }
    }
    else
    {
      RecordStore store = null;
      try
      {
        byte[] data = new byte[205];
        store = RecordStore.openRecordStore("Dogz", true);
        for (int i = 0; i < 11; i++)
        {
          ResourcePackLoader.writeInt(data, 0 + (i * 4), Actor.stats[i]);
          ResourcePackLoader.writeInt(data, 44 + (i * 4), Actor.statTimes[i]);
        }
        ResourcePackLoader.writeInt(data, 88, Actor.score);
        ResourcePackLoader.writeLong(data, 92, System.currentTimeMillis());
        data[100] = (byte) soundVolume;
        data[101] = (byte) (musicEnabled ? 1 : 0);
        data[102] = (byte) (hintsEnabled ? 1 : 0);
        data[103] = (byte) (finished ? 1 : 0);
        data[104] = dataBytes[4];
        data[183] = (byte) savedLevel;
        data[184] = (byte) lastLevel;
        ResourcePackLoader.writeInt(data, 186, startIndex);
        ResourcePackLoader.writeInt(data, 194, ammo);
        data[203] = (byte) ((rewardCounter << 6) | (health << 4) | (settingB << 2) | hintCount);
        if (hasExtraFlag && (Actor.statStates[6] == -3) && (Actor.statStates[5] == -3) && (Actor.statStates[10] == -3))
        {
          int rnd = ResourcePackLoader.randomRange(0, 2);
          int value = (rnd == 0) ? 1 : 3;
          data[204] = (byte) value;
        }
        else
        {
          data[204] = -1;
        }
        byte[] store2 = playerName.getBytes();
        for (int i = 0; i < 5; i++)
        {
          if (i < playerName.length())
          {
            data[198 + i] = store2[i];
          }
          else
          {
            data[198 + i] = 32; // ' '
          }
        }
        if (store.getNumRecords() == 0)
        {
          store.addRecord(data, 0, data.length);
        }
        else
        {
          store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
        System.gc();
      }
      catch (Exception e)
      {
        System.out.println("Exception during RMS [save] e = " + e);
        if (store != null)
        {
          try
          {
            store.closeRecordStore();
          }
          catch (Exception closeError)
          {
          }
        }
        return false;
      }
    }
    System.gc();
    return true;
  }

  static final void setMode(int mode)
  {
    cutsceneMode = mode;
  }

  static final void setTargets(Actor target, Actor follower)
  {
    followTarget = target;
    followerEntity = follower;
  }

  static final void initTrail(int count)
  {
    int startX = followTarget.x;
    int startY = followTarget.y;
    for (int i = 0; i < count; i++)
    {
      entityX[i] = startX;
      entityY[i] = startY - ((i * 5) << 8);
    }
  }

  static final boolean isPlayerAtExit()
  {
    int currentX = (entityX[11] >> 8) >> 4;
    int currentY = (entityY[11] >> 8) >> 4;
    if (((currentX == Actor.exitTileX) && (currentY == Actor.exitTileY)) || ((currentX == Actor.altExitTileX) && (currentY == Actor.altExitTileY)))
    {
      return true;
    }
    return false;
  }

  static final void updateTrail() throws Exception
  {
    if (followTarget == null)
    {
      return;
    }
    int direction = followTarget.direction;
    int targetX = followTarget.x + (directionDeltas[(direction << 1) + 0] << 8);
    int targetY = followTarget.y + (directionDeltas[(direction << 1) + 1] << 8);

    if ((player != null) && (followTarget == player))
    {
      targetX = followTarget.x + (directionDeltas[(direction << 1) + 0] << 8) + (followOffsets[(direction << 1) + 0] << 8);
      targetY = followTarget.y + (directionDeltas[(direction << 1) + 1] << 8) + (followOffsets[(direction << 1) + 1] << 8);
    }
    if ((entityX[0] != targetX) || (entityY[0] != targetY))
    {
      entityX[0] = targetX;
      entityY[0] = targetY;
      propagateTrail(0, 11, 1);
    }
  }

  /**
   * Pulls each trail point towards the previous one, keeping a fixed distance between them.
   */
  static final void propagateTrail(int from, int to, int step) throws Exception
  {
    int diffX;
    for (int i = from; i != to; i += step)
    {
      int currentX = entityX[i];
      int currentY = entityY[i];
      diffX = (entityX[i + step] - currentX) << 8;
      int dy = (entityY[i + step] - currentY) << 8;
      if (Math.abs(diffX) <= 512)
      {
        diffX = 0;
      }
      if (Math.abs(dy) <= 512)
      {
        dy = 0;
      }
      int angle = ResourcePackLoader.angle(diffX, -dy) & 0xFF;
      entityX[i + step] = currentX + (ResourcePackLoader.lookupTableA(angle) * 5);
      entityY[i + step] = currentY + (ResourcePackLoader.lookupShifted(angle) * 5 * -1);
    }
  }

  static final void drawTrail(int count, int offsetX, int offsetY, int camX, int camY)
  {
    int prevX = 0;
    int prevY = 0;
    int distance = 0;
    graphics.setColor(0x505068);
    for (int i = 0; i < count - 1; i++)
    {
      int currentX = entityX[i] - (camX << 8) + (offsetX << 8);
      int currentY = entityY[i] - (camY << 8) + (offsetY << 8);
      int nextX = entityX[i + 1] - (camX << 8) + (offsetX << 8);
      int nextY = entityY[i + 1] - (camY << 8) + (offsetY << 8);
      graphics.drawLine((currentX >> 8) * 11 / 16, (currentY >> 8) * 11 / 16, (nextX >> 8) * 11 / 16, (nextY >> 8) * 11 / 16);
    }
  }

  static final void handleDogInput()
  {
    if (paused)
    {
      return;
    }
    int directionIndex = findFilledSlot();
    if ((keyStates[5] < 0) && !flagTarget.isBusy())
    {
      boolean canReplenish;
      if (canReplenish = spritesOverlap(player.nodes[0], flagTarget.nodes[0]))
      {
        Actor.pendingEvent = -1;
        Actor.triggerEvent(31);
        setMenuMode(-1);
        flagItem.direction = 0;
        loadSpawn(28, 0);
      }
    }
    else
    {
      if (directionIndex != -1)
      {
        flagTarget.moveTo(directionIndex, true);
        cooldown = 100;
      }
    }
  }

  static final void updateRunner()
  {
    boolean startOfCycle = false;
    Actor anchor = guard;
    Actor chaser = flagItem;
    int startPoint = anchor.x + ((anchor.direction == 2) ? -2560 : -4608);
    int endPoint = anchor.x + ((anchor.direction == 2) ? 4608 : 2560);
    if ((keyStates[3] > 0) && !chaser.isBusy())
    {
      chaser.velocityX = -16 * 256;
      if (chaser.x == endPoint)
      {
        chaser.direction = 2;
      }
      else
      {
        chaser.direction = 0;
      }
    }
    else if ((keyStates[4] > 0) && !chaser.isBusy())
    {
      chaser.velocityX = 16 * 256;
      if (chaser.x == startPoint)
      {
        chaser.direction = 3;
      }
      else
      {
        chaser.direction = 0;
      }
    }
    if ((chaser.x + chaser.velocityX) < startPoint)
    {
      chaser.x = startPoint;
      chaser.velocityX = 0;
      if (chaser.direction == 2)
      {
        chapterIndex = (chapterIndex == 24) ? 24 : chapterIndex + 1;
        if ((chapterIndex & 0x01) == 0)
        {
          startOfCycle = true;
        }
      }
    }
    if ((chaser.x + chaser.velocityX) > endPoint)
    {
      chaser.x = endPoint;
      chaser.velocityX = 0;
      if (chaser.direction == 3)
      {
        chapterIndex = (chapterIndex == 24) ? 24 : chapterIndex + 1;
        if ((chapterIndex & 0x01) == 0)
        {
          startOfCycle = true;
        }
      }
    }
    if (startOfCycle)
    {
      addSprite(19, 0 + ResourcePackLoader.randomRange(0, 2), 12, ResourcePackLoader.randomRange(startPoint - (5 * 256), endPoint + (5 * 256)), anchor.y, 0, 0, 0, 0);
    }
    if (chapterIndex == 24)
    {
      Actor.triggerEvent(77);
      Actor.pendingEvent = 20;
      player.setAnimation(1, 2);
      player.counters[0] = 15;
      flagTarget.setAnimation(0, -1);
      beginOutro();
      // Play goes on in free roam, the camera back on the figure.
      releaseControl();
      lifeTimer = 0;
      invulnTimer = -1;
      Actor.startTimer(4, 10000);
      loadSpawn(29, 0);
    }
  }

  static final void drawRunnerPanel()
  {
    graphics.setClip(0, 0, 128, 140);
    graphics.setColor(0x98C0D8);
    graphics.fillRect(44, 112, 39, 23);
    graphics.setColor(0xFFFFFF);
    graphics.drawRect(44, 112, 39, 23);
    activeSprite.frames = spriteSheets[5];
    activeSprite.offsetX = activeSprite.offsetY = 0;
    activeSprite.setSequence(1);
    int[] positions = activeSprite.renderPixels();
    int left = positions[0];
    int top = positions[1];
    int width = positions[2] - left;
    int height = positions[3] - top;
    left = (left >> 8) + 2;
    top >>= 8;
    width >>= 8;
    height >>= 8;
    drawSpriteAt(5, 0, 0, 50, 127);
    int progress = (width * chapterIndex) / 24;
    if (progress != 0)
    {
      graphics.setClip(left + 50, top + 127, progress, height);
      drawSpriteAt(5, 2, 0, 50, 127);
    }
    graphics.setClip(0, 0, 128, 140);
    if ((mode == 10) || (mode == 11))
    {
      effectSprite.frames = spriteSheets[18];
      effectSprite.offsetX = 23808;
      effectSprite.offsetY = 43776;
      effectSprite.setSequence(3);
      effectSprite.paintScaled(graphics);
      effectSprite.advance();
    }
    else
    {
      drawSpriteAt(18, 2, 0, 64, 118);
    }
  }

  static final void setScreen(int id)
  {
    screenId = id;
    if (screenId == 33)
    {
      // Play going on ends a pause that RESUME kept over a message (screen 34).
      paused = false;
    }
    if ((screenId == 33) || (screenId == 35) || (screenId == 36) || (screenId == 34) || (screenId == 16) || (screenId == 24) || (screenId == 18) || (screenId == 20) || (screenId == 12) || (screenId == 14))
    {
      lastUpdateTime = -1;
    }
    switch (screenId)
    {
      case 12:
        setSoftKeys(" ", ResourcePackLoader.getEntryName(21));
        break;

      case 16:
        setSoftKeys(" ", ResourcePackLoader.getEntryName(21));
        break;

      case 18:
      case 19:
      case 20:
      case 24:
        setSoftKeys(ResourcePackLoader.getEntryName(22), ResourcePackLoader.getEntryName(21));
        break;

      case 26:
        setSoftKeys(ResourcePackLoader.getEntryName(51), " ");
        break;

      case 33:
      case 34:
        if ((currentArea == 0) || (currentArea == 1))
        {
          setSoftKeys(ResourcePackLoader.getEntryName(15), ResourcePackLoader.getEntryName(17));
        }
        else
        {
          setSoftKeys(" ", ResourcePackLoader.getEntryName(17));
        }
        break;

      case 35:
      case 36:
        setSoftKeys(" ", ResourcePackLoader.getEntryName(17));
        break;

      default:
        setSoftKeys(" ", " ");
        break;
    }
  }


    static long screenDeadline;
    static int barTilesDrawn;
    static String loadingTip;
    static String loadingTitle;
    static int cheatStep;
    static boolean cheatEnabled;
    static byte[] byteBuffer;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static int animTimer;
    static int animCount;
    static int scrollOffset;
    static String[] creditLines;
    static int creditsScrollY;
    static int creditsFirstLine;
    static boolean freshSave;
    static SceneNode followNode;
    static int actorX;
    static int actorY;
    static int actionType;
    static int actionParam;
    static int actionTimer;
    static int inputLockTimer;
    static int moveDirection;
    static int moveSpeed;
    static int hudState;
    static int pendingTarget;
    static int itemIndex;
    static int itemCount;
    static int selectedItem;
    static int layerOffsetX;
    static int layerOffsetY;
    static int overlayX;
    static int overlayY;
    static boolean sceneReady;
    static int currentArea;
    static int previousArea;
    static int waitTicks;
    static boolean skipOverlay;
    static boolean overlayFlipped = false;

    static final void updateState() throws Exception {
        int keyIndex = 0;
        // Actor.stats is allocated by screen 0, so the null check keeps this off until that has
        // run. Area 6 is skipped.
        if (Actor.stats != null && screenId == 33 && currentArea != 6) {
            Actor.reset();
        }
        if (screenId == 33 || screenId == 35 || screenId == 36 || screenId == 34 || screenId == 16 || screenId == 24 || screenId == 18 || screenId == 20 || screenId == 12 || screenId == 14) {
            if (lastUpdateTime == -1L) {
                lastUpdateTime = System.currentTimeMillis();
            }
            // restart the sound after a long gap between two updates
            if (System.currentTimeMillis() - lastUpdateTime > 1500L) {
                GloftDOGZ.canvas.releaseSound();
                GloftDOGZ.canvas.restoreSound();
            }
            lastUpdateTime = System.currentTimeMillis();
        }
        switch (screenId) {
            case 0: {
                GameCanvas.spriteSheets = new SpriteSet[35];
                GameCanvas.splashImages = new Image[3];
                Actor.stats = new int[11];
                Actor.statTimes = new int[11];
                Actor.statStates = new byte[11];
                Actor.count = 0;
                ResourcePackLoader.openPack("/11");
                GameCanvas.dataBytes = readByteArray(0);
                GameCanvas.layoutTable = readIntMatrix(1);
                GameCanvas.zones = readIntMatrix(2);
                GameCanvas.rewardTable = readIntArray(3);
                ResourcePackLoader.closePack();
                final boolean loaded = transferRecordStore(false);
                if (!loaded) {
                    Actor.clearAll();
                    playerName = "";
                    level = 0;
                    savedLevel = level;
                    startIndex = 0;
                    rewardCounter = 0;
                    playerName = "";
                    health = 0;
                    settingB = 0;
                    hintCount = 0;
                    bannerTimer = -1;
                    soundVolume = 2;
                    musicEnabled = false;
                    freshSave = true;
                    applySoundSetting();
                }
                sceneReady = false;
                ammo = 0;
                previousArea = -1;
                loadImage(0);
                ResourcePackLoader.closePack();
                setScreen(1);
                break;
            }
            case 1: {
                clearKeys();
                setScreen(2);
            }
            case 2: {
                GameCanvas.graphics.setColor(5263464);
                GameCanvas.graphics.setClip(0, 0, 128, 140);
                GameCanvas.graphics.fillRect(0, 0, 128, 140);
                GameCanvas.graphics.drawImage(GameCanvas.splashImages[0], 64, 70, 3);
                setScreen(3);
                break;
            }
            // Screen 3 is the first boot and keeps the splash for screen 5. Screen 4 is the return
            // from play: it ends the pause, sets the next Play's wait to its start (-1), frees the
            // level, saves and paints a plain background for screen 6.
            // Both reset loadStep and fall through, so setup step 0 runs this frame.
            case 3:
            case 4: {
                if (screenId == 4) {
                    paused = false;
                    waitTicks = -1;
                    unloadLevel();
                    transferRecordStore(true);
                    GameCanvas.graphics.setClip(0, 0, 128, 140);
                    GameCanvas.graphics.setColor(5263464);
                    GameCanvas.graphics.fillRect(0, 0, 128, 140);
                    setScreen(6);
                } else {
                    setScreen(5);
                }
                loadStep = 0;
            }
            case 5:
            case 6: {
                loadTitleStep(loadStep++);
                if (dirty2) {
                    GameCanvas.graphics.setClip(0, 0, 128, 140);
                    GameCanvas.graphics.setColor(5263464);
                    GameCanvas.graphics.fillRect(0, 0, 128, 140);
                    if (screenId == 5)
                        GameCanvas.graphics.drawImage(GameCanvas.splashImages[0], 64, 70, 3);
                }
                drawBar(64, 105, loadStep, 6);
                if (loadStep == 6) {
                    if (screenId == 5) {
                        GameCanvas.splashImages[0] = null;
                        setScreen(7);
                    } else {
                        setScreen(15);
                        ResourcePackLoader.playClip(0, 0, 1, 100, 0);
                    }
                }
                break;
            }
            case 7: {
                GameCanvas.font.setPalette(0);
                clearKeys();
                setScreen(8);
                screenDeadline = System.currentTimeMillis() + 3000L;
            }
            case 8: {
                GameCanvas.graphics.setColor(5263464);
                GameCanvas.graphics.setClip(0, 0, 128, 140);
                GameCanvas.graphics.fillRect(0, 0, 128, 140);
                final String entryName = ResourcePackLoader.getEntryName(1);
                final String stringWrapped = wrapText(entryName, 108);
                GameCanvas.font.drawLines(GameCanvas.graphics, stringWrapped, 64, 70, 3);
                if (screenDeadline < System.currentTimeMillis()) {
                    setScreen(9);
                }
                break;
            }
            case 9: {
                GameCanvas.font.setPalette(0);
                clearKeys();
                setScreen(10);
                screenDeadline = System.currentTimeMillis() + 3000L;
            }
            case 10: {
                GameCanvas.graphics.setColor(5263464);
                GameCanvas.graphics.setClip(0, 0, 128, 140);
                GameCanvas.graphics.fillRect(0, 0, 128, 140);
                int lineHeight = (GameCanvas.font.metrics[0] & 0xFF) + 10;
                for (int i = 0; i < 3; ++i) {
                    GameCanvas.font.drawString(GameCanvas.graphics, ResourcePackLoader.getEntryName(2 + i), 64, 40 + i * lineHeight, 17);
                }
                if (screenDeadline < System.currentTimeMillis()) {
                    setScreen(11);
                }
                break;
            }
            case 11: {
                menuIndex = 0;
                GameCanvas.font.setPalette(0);
                clearKeys();
                setScreen(12);
            }
            case 12: {
                GameCanvas.graphics.setColor(5263464);
                GameCanvas.graphics.setClip(0, 0, 128, 140);
                GameCanvas.graphics.fillRect(0, 0, 128, 140);
                final int input = readCursorInput(2);
                if (input > 0) {
                    if (menuIndex == 0) {
                        if (soundVolume == 0)
                            soundVolume = 2;
                    } else {
                        soundVolume = 0;
                    }
                    applySoundSetting();
                    ResourcePackLoader.togglePause(ResourcePackLoader.volume, false);
                    setScreen(13);
                }
                GameCanvas.font.drawString(GameCanvas.graphics, ResourcePackLoader.getEntryName(0), 64, 35, 17);
                final int lineHeight = (GameCanvas.font.metrics[0] & 0xFF) + 1;
                for (int j = 0; j < 2; ++j) {
                    if (j == menuIndex)
                        GameCanvas.font.drawString(GameCanvas.graphics, ">", 44, 70 + j * lineHeight, 20);
                    GameCanvas.font.drawString(GameCanvas.graphics, ResourcePackLoader.getEntryName(19 + j), 54, 70 + j * lineHeight, 20);
                }
                break;
            }
            case 13: {
                GameCanvas.font.setPalette(4);
                ResourcePackLoader.playClip(0, 0, 1, 100, 0);
                clearKeys();
                setScreen(14);
            }
            case 14: {
                GameCanvas.graphics.setClip(0, 0, 128, 140);
                paintHud(GameCanvas.graphics);
                GameCanvas.font.setPalette(2);
                if (frameCounter % 6 > 2)
                    GameCanvas.font.drawString(GameCanvas.graphics, ResourcePackLoader.getEntryName(33), 64, 60, 3);
                keyIndex = 1;
                while (true) {
                    if (keyIndex >= 15) {
                        GameCanvas.busy = false;
                        return;
                    }
                    if (GameCanvas.keyStates[keyIndex] < 0) {
                        break;
                    }
                    ++keyIndex;
                }
                setScreen(15);
                GameCanvas.busy = false;
                return;
            }
            case 15: {
                level = savedLevel;
                menuIndex = 0;
                menuSelectorSprite.setSequence(0);
                menuScrollSprite.setSequence(1);
                clearKeys();
                setScreen(16);
            }
            case 16: {
                final int input = readCursorInput(4);
                if (input > 0) {
                    switch (menuIndex) {
                        case 0: {
                            currentArea = level != 0 ? 0 : 6;
                            setScreen(29);
                            break;
                        }
                        case 1: {
                            setScreen(23);
                            break;
                        }
                        case 2: {
                            setScreen(25);
                            break;
                        }
                        case 3: {
                            setScreen(17);
                            break;
                        }
                    }
                } else if (input == 0) {
                    // hidden key sequence; completing it enables the stat editor
                    switch (cheatStep) {
                        case 0: {
                            if (keyStates[9] < 0) {
                                ++cheatStep;
                                break;
                            }
                            if (keyStates[8] >= 0 && keyStates[10] >= 0 && keyStates[7] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        }
                        case 1: {
                            if (keyStates[8] < 0) {
                                ++cheatStep;
                                break;
                            }
                            if (keyStates[9] >= 0 && keyStates[10] >= 0 && keyStates[7] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        }
                        case 2: {
                            if (keyStates[10] < 0) {
                                ++cheatStep;
                                break;
                            }
                            if (keyStates[9] >= 0 && keyStates[8] >= 0 && keyStates[7] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        }
                        case 3: {
                            if (keyStates[7] < 0) {
                                ++cheatStep;
                                break;
                            }
                            if (keyStates[9] >= 0 && keyStates[8] >= 0 && keyStates[10] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        }
                        case 4: {
                            if (keyStates[7] < 0) {
                                cheatStep = 0;
                                cheatEnabled = true;
                                level = 33;
                                savedLevel = level;
                                break;
                            }
                            if (keyStates[8] < 0) {
                                cheatStep = 0;
                                break;
                            }
                            if (keyStates[9] >= 0 && keyStates[10] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        }
                    }
                }
                GameCanvas.graphics.setClip(0, 0, 128, 140);
                paintHud(GameCanvas.graphics);
                drawMenuPanel(2, 70, 124, 60, 14, 7);
                final int lineHeight = (GameCanvas.font.metrics[0] & 0xFF) + 1;
                for (int k = 0; k < 4; ++k) {
                    GameCanvas.font.setPalette(3);
                    GameCanvas.font.drawString(GameCanvas.graphics, ResourcePackLoader.getEntryName(6 + k), 21, 78 + k * lineHeight, 20);
                }
                break;
            }
            case 17:
            case 19: {
                menuIndex = 0;
                menuSelectorSprite.setSequence(0);
                menuScrollSprite.setSequence(1);
                clearKeys();
                setScreen((screenId == 17) ? 18 : 20);
            }
            case 18:
            case 20: {
                final int input = readCursorInput(2);
                if (input > 0) {
                    if (screenId != 18) {
                        if (menuIndex == 1) {
                            try {
                                RecordStore.deleteRecordStore("Dogz");
                            } catch (Exception ex) {
                            }
                            Actor.clearAll();
                            finished = false;
                            dataBytes[4] = 25;
                            savedLevel = 0;
                            level = savedLevel;
                            lastLevel = 0;
                            startIndex = 0;
                            ammo = 0;
                            rewardCounter = 0;
                            health = 0;
                            settingB = 0;
                            hintCount = 0;
                            bannerTimer = -1;
                            playerName = "";
                            transferRecordStore(true);
                            setScreen(48);
                            break;
                        } else {
                            menuIndex = 2;
                            setScreen(24);
                            break;
                        }
                    } else if (menuIndex != 1) {
                        menuIndex = 3;
                        setScreen(16);
                        break;
                    } else {
                        setScreen(50);
                    }
                } else if (input < 0) {
                    if (screenId == 18) {
                        menuIndex = 3;
                        setScreen(16);
                    } else {
                        menuIndex = 2;
                        setScreen(24);
                    }
                    break;
                }
                GameCanvas.graphics.setClip(0, 0, 128, 140);
                paintHud(GameCanvas.graphics);
                final int lineHeight = (GameCanvas.font.metrics[0] & 0xFF) + 1;
                drawMenuPanel(2, 70, 124, 60, 14, 7 + 2 * lineHeight);
                GameCanvas.font.drawString(GameCanvas.graphics, ResourcePackLoader.getEntryName(18), 64, 78, 17);
                for (int l = 0; l < 2; ++l)
                    GameCanvas.font.drawString(GameCanvas.graphics, ResourcePackLoader.getEntryName(19 + (1 - l)), 64, 78 + (l + 2) * lineHeight, 17);
                break;
            }
            case 23: {
                menuIndex = 0;
                menuSelectorSprite.setSequence(0);
                menuScrollSprite.setSequence(1);
                clearKeys();
                setScreen(24);
            }
            case 24: {
                final int input = readCursorInput(3);
                if (input > 0 || keyStates[3] < 0 || keyStates[4] < 0) {
                    switch (menuIndex) {
                        case 0: {
                            final int oldVolume = soundVolume;
                            soundVolume = ((keyStates[3] < 0) ? 0 : 2);
                            applySoundSetting();
                            if (oldVolume != soundVolume)
                                ResourcePackLoader.togglePause(ResourcePackLoader.volume, true);
                            break;
                        }
                        case 1: {
                            if ((keyStates[3] >= 0 || !musicEnabled) && (keyStates[4] < 0 || keyStates[5] < 0 || keyStates[14] < 0) && !musicEnabled) {
                                musicEnabled ^= true;
                                vibrate(400);
                            } else if (keyStates[3] < 0 && musicEnabled) {
                                musicEnabled ^= true;
                            }
                            break;
                        }
                        case 2: {
                            setScreen(19);
                            break;
                        }
                    }
                } else if (input < 0) {
                    transferRecordStore(true);
                    setScreen(15);
                }
                GameCanvas.graphics.setClip(0, 0, 128, 140);
                paintHud(GameCanvas.graphics);
                drawMenuPanel(2, 70, 124, 60, 14, 7);
                final int lineHeight = (GameCanvas.font.metrics[0] & 0xFF) + 1;
                for (int row = 0; row < 3; ++row) {
                    GameCanvas.font.setPalette(3);
                    GameCanvas.font.drawString(GameCanvas.graphics, ResourcePackLoader.getEntryName(10 + row), 21, 78 + row * lineHeight, 20);
                    String value = null;
                    switch (row) {
                        case 0: {
                            value = "" + ((soundVolume > 0) ? "< " : "") + ResourcePackLoader.getEntryName(20 - soundVolume / 2) + ((soundVolume == 0) ? " >" : "");
                            break;
                        }
                        case 1: {
                            value = "" + (musicEnabled ? "< " : "") + ResourcePackLoader.getEntryName(19 + (musicEnabled ? 0 : 1)) + (musicEnabled ? "" : " >");
                            break;
                        }
                    }
                    if (value != null)
                        GameCanvas.font.drawString(GameCanvas.graphics, value, 107, 78 + row * lineHeight, 24);
                }
                break;
            }
            case 25:
                {
                    GameCanvas.font.setPalette(0);
                    ResourcePackLoader.loadNames("/5", 1);
                    menuIndex = 0;
                    GameCanvas.creditLines = new String[51];
                    for (int line = 0; line < 51; ++line)
                    {
                        GameCanvas.creditLines[line] = ResourcePackLoader.getEntryName(line);
                    }
                    GameCanvas.creditLines[3] += new StringBuffer(" ").append(((MIDlet) GloftDOGZ.instance).getAppProperty("MIDlet-Version")).toString();
                    creditsFirstLine = 0;
                    creditsScrollY = 120;
                    clearKeys();
                    setScreen(26);
                }
            case 26:
                {
                    if (keyStates[13] >= 0) {
                        GameCanvas.graphics.setClip(0, 0, 128, 140);
                        GameCanvas.graphics.setColor(4013390);
                        GameCanvas.graphics.fillRect(0, 0, 128, 20);
                        GameCanvas.graphics.setColor(8553134);
                        GameCanvas.graphics.fillRect(0, 20, 128, 100);
                        GameCanvas.graphics.setColor(4013390);
                        GameCanvas.graphics.fillRect(0, 120, 128, 20);
                        GameCanvas.graphics.setClip(0, 20, 128, 100);
                        creditsScrollY -= 2;
                        if (creditsScrollY < 20) {
                            creditsScrollY += 10;
                            ++creditsFirstLine;
                            if (creditsFirstLine == GameCanvas.creditLines.length) {
                                creditsFirstLine = 0;
                                creditsScrollY = 120;
                            }
                        }
                        int y = creditsScrollY;
                        int line = creditsFirstLine;
                        while (line < GameCanvas.creditLines.length) {
                            GameCanvas.font.drawString(GameCanvas.graphics, GameCanvas.creditLines[line], 64, y, 33);
                            if ((y += 10) - 10 > 120) {
                                break;
                            }
                            ++line;
                        }
                        break;
                    }
                    ResourcePackLoader.loadNames("/5", 0);
                    GameCanvas.creditLines = null;
                    setScreen(15);
                    GameCanvas.busy = false;
                    return;
                }
            case 27: {
                menuIndex = 0;
                clearKeys();
                setScreen(28);
            }
            case 28: {
                final int input = readCursorInput(7);
                if (input > 0) {
                    currentArea = menuIndex;
                    setScreen(29);
                }
                GameCanvas.graphics.setClip(0, 0, 128, 140);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 128, 140);
                GameCanvas.font.setPalette(0);
                GameCanvas.font.drawString(GameCanvas.graphics, ResourcePackLoader.getEntryName(24), 64, 10, 17);
                final int lineHeight = GameCanvas.font.metrics[0] & 0xFF;
                for (int row = 0; row < 7; ++row) {
                    if (row == menuIndex)
                        GameCanvas.font.drawString(GameCanvas.graphics, ">", 34, 37 + row * lineHeight, 20);
                    GameCanvas.font.drawString(GameCanvas.graphics, ResourcePackLoader.getEntryName(25 + row), 48, 37 + row * lineHeight, 20);
                }
                break;
            }
            case 29:
            case 30: {
                if (screenId != 29 && (screenId != 30 || previousArea != 6) || !ResourcePackLoader.isActive(1, true) && (waitTicks == 0 || soundVolume == 0)) {
                    if (screenId == 29) {
                        unloadTitle();
                    } else if (screenId == 30) {
                        unloadLevel();
                        transferRecordStore(true);
                    }
                    loadLayer(6);
                    loadLayer(27);
                    loadLayer(29);
                    ResourcePackLoader.closePack();
                    renderLayer(6, 0, true);
                    renderLayer(27, 1, false);
                    renderLayer(27, 5, true);
                    renderLayer(29, 0, true);
                    font = GameCanvas.spriteSheets[27];
                    buildCharMap(0, GameCanvas.font);
                    ResourcePackLoader.closePack();
                    ResourcePackLoader.loadNames("/5", 3);
                    System.gc();
                    activeSprite = new SceneNode(null, 0, 0, null);
                    loadStep = 0;
                    barTilesDrawn = 0;
                    setScreen(32);
                    break;
                }
                if (waitTicks == -1 && !ResourcePackLoader.isActive(1, true)) {
                    waitTicks = 10;
                    break;
                }
                if (waitTicks > 0) {
                    waitTicks--;
                }
                break;
            }
            case 32: {
                if (loadStep == 0 || dirty2) {
                    GameCanvas.graphics.setClip(0, 0, 128, 140);
                    GameCanvas.graphics.setColor(17794);
                    GameCanvas.graphics.fillRect(0, 0, 128, 22);
                    for (int band = 0; band < 16; ++band) {
                        GameCanvas.graphics.setColor(blendColor(4436735, 10672639, band * 256 / 16));
                        GameCanvas.graphics.fillRect(0, 22 + band * 104 / 16, 128, 7);
                    }
                    GameCanvas.graphics.setColor(17794);
                    GameCanvas.graphics.fillRect(0, 126, 128, 14);
                    if (loadStep == 0) {
                        GameCanvas.loadingTitle = ResourcePackLoader.getEntryName(0);
                    }
                    GameCanvas.font.setPalette(5);
                    GameCanvas.font.drawString(GameCanvas.graphics, GameCanvas.loadingTitle, 4, 134, 6);
                    drawBox(14, 24, 100, 100, 16777215, false);
                    int tipIndex;
                    if (currentArea == 6) {
                        tipIndex = 1;
                    } else {
                        tipIndex = ResourcePackLoader.randomRange(2, 9);
                    }
                    if (loadStep == 0) {
                        GameCanvas.loadingTip = ResourcePackLoader.getEntryName(tipIndex);
                        GameCanvas.loadingTip = insertPlayerName(GameCanvas.loadingTip);
                        GameCanvas.loadingTip = wrapText(GameCanvas.loadingTip, 94);
                    }
                    GameCanvas.font.setPalette(1);
                    GameCanvas.font.drawString(GameCanvas.graphics, GameCanvas.loadingTip, 64, 74, 3);
                    if (loadStep == 0) {
                        ResourcePackLoader.clearNames();
                        System.gc();
                    }
                }
                if (dirty2) {
                    barTilesDrawn = 0;
                }
                loadLevelStep(loadStep++);
                final int tilesNeeded = loadStep * 14 / 23;
                if (tilesNeeded - barTilesDrawn > 0) {
                    while (barTilesDrawn < tilesNeeded) {
                        final int tileY = 10 + (barTilesDrawn / 2) * 17;
                        drawSpriteAt(29, 0 + (barTilesDrawn & 1), 0, tileY, 11);
                        ++barTilesDrawn;
                    }
                }
                if (loadStep == 23) {
                    setScreen(33);
                    // The whole HUD is drawn over the loading screen's strips.
                    flags = 127;
                    switch (currentArea) {
                        case 1:
                        case 3: {
                            if (bannerTimer == -1) {
                                Actor.applyStat(6, 300);
                            }
                            break;
                        }
                        case 6: {
                            openDialog(1, 79, 80, 2, -1, 1, -1, -1);
                            break;
                        }
                    }
                    loadSpawn(14 + currentArea, 0);
                    updateMenu();
                    GameCanvas.loadingTip = null;
                    GameCanvas.loadingTitle = null;
                }
                break;
            }
            case 33:
            case 34:
            case 35:
            case 36: {
                if (ammo > 0) {
                    ammo--;
                }
                if (keyStates[14] < 0) {
                    toggleMenu(screenId == 33 || screenId == 34);
                }
                if (screenId == 33 && (inputLockTimer < 0 || pendingTarget != -1)) {
                    if (keyStates[13] >= 0 && keyStates[11] >= 0 || GameCanvas.inventory == null || paused) {
                        switch (mode) {
                            case 0: {
                                if (levelInfo[0] == 0) {
                                    chooseAction();
                                }
                                break;
                            }
                            case 1: {
                                if (levelInfo[0] == 0) {
                                    updateMovement();
                                }
                                break;
                            }
                            case 2: {
                                updateActorControl();
                                break;
                            }
                            case 3: {
                                updateLoading();
                                break;
                            }
                            case 4: {
                                handleInput();
                                break;
                            }
                            case 5: {
                                updatePointer();
                                break;
                            }
                            case 8: {
                                updateMovement2();
                                break;
                            }
                            case 10: {
                                handleDogInput();
                                break;
                            }
                            case 11: {
                                updateRunner();
                                break;
                            }
                        }
                    } else {
                        resetMenuState();
                        if (mode == 0) {
                            setMenuMode(MENU_MODE_ANIMATED);
                            GameCanvas.rival.direction = 0;
                            loadSpawn(2, 0);
                        } else if (mode == 1) {
                            setMenuMode(MENU_MODE_MAIN);
                            GameCanvas.rival.direction = 1;
                            flags |= 0xB;
                        }
                    }
                } else if (screenId != 33 && mode == 1) {
                    flags |= 0xB;
                }
                if (screenId == 33) {
                    updateSlide();
                }
                if (levelInfo[0] == 0 && levelInfo[5] != 0 && screenId == 33 && bannerTimer <= 0) {
                    Actor.refresh();
                    updateGame2();
                    checkPortalEntry();
                }
                updateGame();
                if (levelInfo[0] == 0 && levelInfo[4] != 0) {
                    updateScene();
                }
                if (levelInfo[0] == 0) {
                    paintMap();
                }
                if (overlaySprite.sequence != -1 && !GameCanvas.skipOverlay) {
                    GameCanvas.graphics.setClip(altClipX, altClipY, altClipW, altClipH);
                    if (followNode != null) {
                        overlaySprite.offsetX = followNode.offsetX;
                        overlaySprite.offsetY = followNode.offsetY;
                    } else {
                        overlaySprite.offsetX = overlayX << 8;
                        overlaySprite.offsetY = overlayY << 8;
                    }
                    if (GameCanvas.overlayFlipped) {
                        overlaySprite.paint(GameCanvas.graphics);
                    } else {
                        overlaySprite.paintScaled(GameCanvas.graphics);
                    }
                    overlaySprite.advance();
                    GameCanvas.graphics.setClip(0, 0, 128, 140);
                }
                GameCanvas.skipOverlay = false;
                if (GameCanvas.effectSprite != null && effectSprite.sequence != -1) {
                    effectSprite.paintScaled(GameCanvas.graphics);
                    effectSprite.advance();
                }
                redrawHud();
                drawLoadingBar();
                if (currentArea == 2) {
                    drawRunnerPanel();
                }
                drawViewSprite(1, GameCanvas.layerOffsetX, GameCanvas.layerOffsetY, false);
                updateDialog();
                updateOptionsMenu();
                if (screenId == 33) {
                    // The band's slideStep counts down only once slideDelay is negative; both stop
                    // at -1.
                    if (GameCanvas.slideDelay >= 0) {
                        GameCanvas.slideDelay--;
                    } else if (GameCanvas.slideStep >= 0) {
                        GameCanvas.slideStep--;
                    }
                    if (level >= 9 && !paused) {
                        GameCanvas.waitTicks++;
                    }
                }
                if (areaChangePending) {
                    areaChangePending = false;
                    if (levelInfo[0] != 0 && currentArea == targetArea) {
                        targetArea = -1;
                        resetLevel();
                        if (currentArea == 5 && Actor.pendingEvent != -1) {
                            break;
                        }
                        updateMenu();
                        break;
                    }
                    previousArea = currentArea;
                    currentArea = targetArea;
                    targetArea = -1;
                    setScreen(30);
                }
                break;
            }
            case 37: {
                if (cheatEnabled) {
                    if (keyStates[14] < 0) {
                        setScreen(35);
                        menuIndex = 2;
                        flags = 127;
                        redrawHud();
                    } else if (keyStates[1] < 0) {
                        menuIndex = ((menuIndex == 0) ? 10 : (menuIndex - 1));
                    } else if (keyStates[2] < 0) {
                        menuIndex = ((menuIndex == 10) ? 0 : (menuIndex + 1));
                    } else if (keyStates[3] > 0) {
                        Actor.stats[menuIndex] -= 100;
                        if (Actor.stats[menuIndex] < 0) {
                            Actor.stats[menuIndex] = 0;
                        }
                        Actor.updateStat(menuIndex);
                    } else if (keyStates[4] > 0) {
                        Actor.stats[menuIndex] += 100;
                        if (Actor.stats[menuIndex] > 10000) {
                            Actor.stats[menuIndex] = 10000;
                        }
                        Actor.updateStat(menuIndex);
                    }
                    if (screenId == 37) {
                        Actor.save();
                    }
                }
                break;
            }
            case 48: {
                menuIndex = 0;
                clearKeys();
                GameCanvas.waitTicks = 12;
                setScreen(49);
            }
            case 49: {
                final int lineHeight = (GameCanvas.font.metrics[0] & 0xFF) + 1;
                drawMenuPanel(2, 70, 124, 60, 14, 7 + lineHeight);
                GameCanvas.font.drawString(GameCanvas.graphics, ResourcePackLoader.getEntryName(32), 64, 77 + lineHeight, 17);
                --GameCanvas.waitTicks;
                if (keyStates[5] < 0 || GameCanvas.waitTicks == 0) {
                    menuIndex = 1;
                    setScreen(16);
                }
                break;
            }
            case 50: {
                unloadLevel();
                transferRecordStore(true);
                setScreen(-1);
                break;
            }
            default:
                break;
        }
        GameCanvas.busy = false;
    }



	static boolean gameRunning;
	static int nextState;
	static int stateTimer;
	static String currentText;
	static int inputCooldown;
	static int posX;
	static int posY;
	static int scoreValue;
	static int textLine;
	static int textLineCount;
	static int textOffset;
	static int optionIndex;
	static int levelIndex;
	static int exitIndex;

	// camera position (fixed point, 8 fractional bits) and its limits

	// head of the linked list of sprites
	static boolean eventActive;
	static SceneNode bonusSprite2;

	// panel slide state
	static int slideDelay;

	// viewport clip rectangle
	static boolean introPending;
	static boolean debugEnabled = false;
	static boolean outroActive;

	static final int MENU_MODE_MAIN = 0, MENU_MODE_ANIMATED = 1;

    // Switches the menu mode and resets the input cooldown
    static final void setMenuMode(int type) {
        mode = type;
        inputCooldown = 100;
        if (mode == MENU_MODE_MAIN && rival != null) {
            rival.delay = 1;
        } else if (mode == MENU_MODE_ANIMATED) {
            playerSprite.setSequence(9);
        }
    }

    // Returns the index (0..3) of the first positive slot among
    // keyStates[1..4], or -1 if none is positive.
    static final int findFilledSlot() {
        int s = -1;
        if (keyStates[1] > 0) {
            s = 0;
        } else if (keyStates[2] > 0) {
            s = 1;
        } else if (keyStates[3] > 0) {
            s = 2;
        } else if (keyStates[4] > 0) {
            s = 3;
        }
        return s;
    }

    static final void startIntroSlide() {
        // Opens from zero height. introPending makes the next completed close call
        // player.setState(4).
        slideStep = 4;
        slideDirection = 0;
        introPending = true;
    }

    // starts closing the panel after a 12-frame delay and hides the bubble
    static final void beginOutro() {
        slideStep = 4;
        slideDelay = 12;
        slideDirection = 1;
        outroActive = false;
        bonusSprite2.sequence = -1;
        flags |= 0x7f;
    }

    // sizes the panel band from the slide step; direction 0 opens, 1 closes
    static final void updateSlide() {
        if (slideStep >= 0 && slideDelay < 0) {
            int progress;
            if (slideDirection == 0) {
                progress = 4 - slideStep;
            } else {
                progress = slideStep;
            }
            bandWidth = 128;
            bandHeight = 50 * progress / 4;
            bandLeft = 0;
            bandTop = 65 - bandHeight / 2;
            if (slideDirection == 1 && progress == 0) {
                if (introPending) {
                    introPending = false;
                    player.setState(4);
                }
                for (int slot = 0; slot < 16; slot++) {
                    if (actorTimers[slot] == 0) {
                        actorHealth[slot] = 0;
                    }
                }
            }
            if (slideDirection == 1 && currentArea == 2 && chapterIndex == 24 && progress == 0) {
                eventActive = true;
                eventTimer = 0;
            }
        }
    }

    public static final void paintHud(Graphics g) {
        g.setClip(0, 0, 128, 140);

        // top bar
        g.setColor(17794);
        g.fillRect(0, 0, 128, 28);

        // vertical gradient, one row at a time
        {
            int r = 0xa100, gg = 0xd900;
            for (int y = 28; y < 126; y++) {
                g.setColor(r >> 8, gg >> 8, 255);
                g.fillRect(0, y, 128, 1);
                r -= 242;
                gg -= 99;
            }
        }

        g.drawImage(splashImages[1], 64, 0, 17); // HCENTER | TOP

        // when the animation ends, pick a random sequence in [2, 17)
        if (logoSprite.isAnimationEnd()) {
            logoSprite.setSequence(ResourcePackLoader.randomRange(2, 17));
        }
        logoSprite.paint(g);
        logoSprite.advance();

        // when the animation ends, pick sequence 20 or 22
        if (logoBackSprite.isAnimationEnd()) {
            logoBackSprite.setSequence(ResourcePackLoader.randomRange(0, 2) == 0 ? 20 : 22);
        }
        logoBackSprite.paint(g);
        logoBackSprite.advance();

        // bottom bar
        g.setColor(17794);
        g.fillRect(0, 126, 128, 14);

        g.drawImage(splashImages[2], 64, 140, 33); // BOTTOM | HCENTER
    }

    static final void paintMap() throws Exception {
        if (npc == null) {
            return;
        }
        if(screenId == 33) npc.update();

        graphics.setClip(0, 10, 128, 110);

        if (playerSprite.sequence != -1 && playerSprite.sequence < 9) {
            drawFramedBox(0, 102 + 3, 32 + 62, 21, 20, 0xffffff);
            drawSpriteAt(6, 7, 0, 48 + 66, 98);
        }

        npc.drawOffset(0, 0, 0, 0);

        if (playerSprite.sequence != -1 && playerSprite.sequence < 9) {
            debugEnabled = false;
            // pointerX and pointerY are whole pixels, shifted into 8-bit fixed point.
            playerSprite.offsetX = pointerX << 8;
            playerSprite.offsetY = pointerY << 8;

            playerSprite.paintScaled(graphics);
            playerSprite.advance();
        }
    }

    static final void updateScene() throws Exception {
        if(screenId == 33 && bannerTimer <= 0) {
            if(guard != null) guard.update();
            if(flagItem != null) flagItem.update();
            updateSpritesOfKind(0);
            if(exitIndex >= 0) exitIndex--;
        }

        paintCursor();

        if(outroActive){
            paintPanel();
        }
    }

    static final void paintCursor() {
        if (bonusSprite2.sequence != -1) {
			// bubble beside the chaser actor's first sprite, with its tail pointing at it
			SceneNode chaserActorKeySp = player.nodes[0];
			int x;
			int y;
			boolean far_right;
			boolean far_bottom;

			if ((chaserActorKeySp.offsetX >> 8) <= (72 - 8)) {
				x = (chaserActorKeySp.offsetX >> 8) + 22;
				far_right = true;
			} else {
				x = (chaserActorKeySp.offsetX >> 8) - 22;
				far_right = false;
			}

			if ((chaserActorKeySp.offsetY >> 8) <= (100 - 30)) {
				y = (chaserActorKeySp.offsetY >> 8) + 22;
				far_bottom = true;
			} else {
				y = (chaserActorKeySp.offsetY >> 8) - 22;
				far_bottom = false;
			}

			bonusSprite2.offsetX = x << 8;
			bonusSprite2.offsetY = y << 8;

            graphics.setClip(0, 10, 128, 110);
			// outer border
			graphics.setColor(3158088);
			graphics.drawRect(x - 11, y - 11, 22, 22);

			graphics.setColor(16316664);
			graphics.fillRect(x - 11 + 1, y - 11 + 1, 22 - 1, 22 - 1);

			if (far_right && far_bottom) {
				graphics.setColor(16316664);
				drawTriangle(x - 11 - 3, y - 11, x - 11 + 1, y - 11, x - 11 + 1, y - 11 + 4);

				graphics.setColor(3158088);
				graphics.drawLine(x - 11 - 3, y - 11, x - 11 + 1, y - 11 + 4);
				graphics.drawLine(x - 11 - 3, y - 11, x - 11 + 2, y - 11);

			} else if (far_right && (far_bottom == false)) {
				graphics.setColor(16316664);
				drawTriangle(x - 11 - 3, y + 11, x - 11 + 1, y + 11, x - 11 + 1, y + 11 - 4);

				graphics.setColor(3158088);
				graphics.drawLine(x - 11 - 3, y + 11, x - 11 + 1, y + 11 - 4);
				graphics.drawLine(x - 11 - 3, y + 11, x - 11 + 2, y + 11);

			} else if ((far_right == false) && far_bottom) {
				graphics.setColor(16316664);
				drawTriangle(x + 11 + 3, y - 11, x + 11, y - 11, x + 11, y - 11 + 3);

				graphics.setColor(3158088);
				graphics.drawLine(x + 11 + 3, y - 11, x + 11, y - 11 + 3);
				graphics.drawLine(x + 11 + 3, y - 11, x + 11 - 1, y - 11);
			} else {
				graphics.setColor(16316664);
				drawTriangle(x + 11 + 3, y + 11, x + 11, y + 11, x + 11, y + 11 - 3);

				graphics.setColor(3158088);
				graphics.drawLine(x + 11 + 3, y + 11, x + 11 - 1, y + 11 - 3);
				graphics.drawLine(x + 11 + 3, y + 11, x + 11 - 1, y + 11);
			}

			bonusSprite2.paint(graphics);
			if (bonusSprite2.isAnimationEnd() == false) {
				bonusSprite2.advance();
			} else if (bonusSprite2.sequence == 4) {
				bonusSprite2.sequence = -1;
				bonusSprite2.setSequence(4);
			}

			if ((bonusSprite2.sequence == 0) || (bonusSprite2.sequence == 1) || (bonusSprite2.sequence == 4) || (bonusSprite2.sequence == 3)) {

				graphics.setColor(6381926);
				graphics.fillRect((x - 8), y + 11 - 3, 16, 2);

				graphics.setColor(4560877);
				graphics.fillRect((x - 8), y + 11 - 3, Actor.maxHealth * 4 / 5, 2);
			}
        }
    }

    static final void paintPanel() throws Exception {
        if (bannerTimer <= 0) {
            if (bandWidth == 0 || bandHeight == 0) {
				if (guard != null) {
					guard.tick();
				}
				return;
            }

            cursorSprite.sequence = -1;

            graphics.setClip(0, 0, 128, 140);

			if (bandTop < 70) {
				graphics.setColor(15070975);
				graphics.fillRect(bandLeft, bandTop, bandWidth, 70 - bandTop);
			}

			if ((bandTop + bandHeight) > 70) {
				graphics.setColor(10470876);
				graphics.fillRect(bandLeft, 70, bandWidth, bandTop + bandHeight - 40 - 30);
			}

			if (guard != null) {
				guard.drawOffset(64, bandTop + bandHeight * 4 / 5, (guard.x >> 8) * 11 / 16, (guard.y >> 8) * 11 / 16);
			}

			drawSprites(true, 0, 64, bandTop + bandHeight * 4 / 5, (guard.x >> 8) * 11 / 16, (guard.y >> 8) * 11 / 16);

			if (flagItem != null) {
				flagItem.drawOffset(64, bandTop + bandHeight * 4 / 5, (guard.x >> 8) * 11 / 16, (guard.y >> 8) * 11 / 16);
			}

			graphics.setClip(0, 0, 128, 140);
			graphics.setColor(5263464);
			graphics.drawLine(bandLeft, bandTop - 1, bandLeft + bandWidth, bandTop - 1);
			graphics.drawLine(bandLeft, bandTop + bandHeight, bandLeft + bandWidth, bandTop + bandHeight);
			graphics.drawLine(bandLeft, bandTop + bandHeight + 1, bandLeft + bandWidth, bandTop + bandHeight + 1);
        }
    }

    static final void updateGame() throws Exception {
        if(screenId == 33) {
            if(player != null) player.update();
            if(leverTarget != null) leverTarget.update();
            if(keyTarget != null) keyTarget.update();
            if(coinTarget != null) coinTarget.update();
            if(bombTarget != null) bombTarget.update();

            if(companion != null) companion.update();
            if(rival != null) rival.update();
            if(flagTarget != null) flagTarget.update();
            if(goal != null) goal.update();
            if(tutorialTarget != null) tutorialTarget.update();

            if(cutsceneMode != 0){
				if ((bannerTimer <= 0) && (cutsceneMode == 4)) {
					moveFollower();
				} else {
					updateTrail();
				}
            }

            if(mode == 8) {
                rival.x = companion.x;
                rival.y = companion.y;
            }

            updateSpritesOfKind(1);

            int targetScrollX;
            int targetScrollY;
            if(cameraTarget != null) {
                targetScrollX = cameraTarget.x + cameraOffsetX;
                targetScrollY = cameraTarget.y + cameraOffsetY;
            } else {
                targetScrollX = 0;
                targetScrollY = 0;
            }

			int subX = ((cameraX) + (96 << 8));
			int subY = ((cameraY) + (80 << 8));

			int dx = (targetScrollX - subX);
			int dy = (targetScrollY - subY);

			// ease a quarter of the way toward the target
			if (Math.abs(dx) > 1) dx = dx >> 2;
			if (Math.abs(dy) > 1) dy = dy >> 2;

			cameraX += dx;
			cameraY += dy;

			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX > cameraMaxX) {
				cameraX = cameraMaxX;
			}

			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY > cameraMaxY) {
				cameraY = cameraMaxY;
			}
		}

		paintViewport();
    }

    static final void setCameraTarget(Actor target, int x, int y) {
        cameraTarget = target;
        cameraOffsetX = x << 8;
        cameraOffsetY = y << 8;
    }

    static final void paintViewport() throws Exception {
        if(altClipW == 0 || altClipH == 0) return;

		int scrollX = cameraX >> 8;
		int scrollY = cameraY >> 8;

		int targetScrollX;
		int targetScrollY;
		if (cameraTarget != null) {
			targetScrollX = (cameraTarget.x + cameraOffsetX) >> 8;
			targetScrollY = (cameraTarget.y + cameraOffsetY) >> 8;
		} else {
			targetScrollX = 0;
			targetScrollY = 0;
		}

		int cameraDiffX = (targetScrollX - scrollX) * 11 / 16;
		int cameraDiffY = (targetScrollY - scrollY) * 11 / 16;

		cameraDiffX -= (altClipW >> 1);
		cameraDiffY -= (altClipH >> 1);

		int cameraLimitX = viewWidth - altClipW;
		int cameraLimitY = viewHeight - altClipH;

		if (cameraDiffX < 0) {
			cameraDiffX = 0;
		} else if (cameraDiffX > cameraLimitX) {
			cameraDiffX = cameraLimitX;
		}

		if (cameraDiffY < 0) {
			cameraDiffY = 0;
		} else if (cameraDiffY > cameraLimitY) {
			cameraDiffY = cameraLimitY;
		}

		graphics.setClip(altClipX, altClipY, altClipW, altClipH);

		int baseClipX = altClipX - cameraDiffX;
		int baseClipY = altClipY - cameraDiffY;

		scrollTo(scrollX, scrollY);
		drawScrolling(baseClipX, baseClipY);

		int clipX = altClipX;
		int clipY = altClipY;

		int baseOffX = ((scrollX * 11 / 16) + cameraDiffX);
		int baseOffY = ((scrollY * 11 / 16) + cameraDiffY);

		int unitOffX = ((scrollX) + cameraDiffX * 16 / 11);
		int unitOffY = ((scrollY) + cameraDiffY * 16 / 11);

		// draw all sprites according to scroll position respectively
		if (leverTarget != null) leverTarget.drawOffset(clipX, clipY, baseOffX, baseOffY);
		if (keyTarget != null) keyTarget.drawOffset(clipX, clipY, baseOffX, baseOffY);

		if (coinTarget != null) {
			coinTarget.drawOffset(clipX, clipY, baseOffX, baseOffY);
		}

		if (bombTarget != null) bombTarget.drawOffset(clipX, clipY, baseOffX, baseOffY);

		if (player != null) player.drawOffset(clipX, clipY, baseOffX, baseOffY);

		if (tutorialTarget != null) tutorialTarget.drawOffset(clipX, clipY, baseOffX, baseOffY);

		drawSprites(true, 1, clipX, clipY, baseOffX, baseOffY);


		if((cutsceneMode != 0) && (bannerTimer <= 0) && cutsceneMode == 4)
            drawTrail(12, clipX, clipY, unitOffX, unitOffY);

		SceneNode curr = spriteList;
		while ((curr != null) && (curr.index < 4)) {
			if (curr.sequence != -1) {
				curr.paint(graphics);
				curr.advance();
			}
			curr = curr.child;
		}

		while (curr != null) {
			if (curr.sequence != -1) {
				curr.paint(graphics);
				curr.advance();
			}
			curr = curr.child;
		}

		if (companion != null) {
			companion.drawOffset(clipX, clipY, baseOffX, baseOffY);
		}

		if (rival != null) {
			rival.drawOffset(clipX, clipY, baseOffX, baseOffY);
		}

		if (flagTarget != null) {
			flagTarget.drawOffset(clipX, clipY, baseOffX, baseOffY);
		}

		if (goal != null) {
			goal.drawOffset(clipX, clipY, baseOffX, baseOffY);
		}

		if ((viewSprite != null) && (viewSprite.sequence != -1) && (dialogOpen == false)) {
			viewSprite.offsetX = ((viewX) * 11 / 16 - ((baseOffX) << 8) + (clipX << 8));
			viewSprite.offsetY = ((viewY) * 11 / 16 - ((baseOffY) << 8) + (clipY << 8));

			viewSprite.paint(graphics);
			viewSprite.advance();
		}

		if ((currentArea == 4) || (currentArea == 5)) {
			if (player != null) {
				player.resume();
			}
		}

		if (currentArea == 3) {
			drawBreathMeter();
		}

		updateView(clipX, clipY, baseOffX, baseOffY);
    }

    static final void drawClipped(Image src, int srcX, int srcY, int srcW, int srcH, int x_off, int dstX, int dstY, int z_off) {
		int orgClipX = graphics.getClipX();
		int orgClipY = graphics.getClipY();
		int orgClipW = graphics.getClipWidth();
		int orgClipH = graphics.getClipHeight();

		int orgClipR = orgClipX + orgClipW;
		int orgClipB = orgClipY + orgClipH;

		if (dstX >= orgClipR) {
			return;
		}

		if ((dstX + srcW) <= orgClipX) {
			return;
		}

		if (dstY >= orgClipB) {
			return;
		}

		if ((dstY + srcH) <= orgClipY) {
			return;
		}

		int dstR = 0;
		int dstB = 0;

		if (dstX < orgClipX) {
			dstR = (orgClipX - dstX);
			srcW -= dstR;
			srcX += dstR;
			dstX = orgClipX;
		} else {
			dstR = (dstX + srcW);

			if (dstR > orgClipR) {
				srcW -= (dstR - orgClipR);
			}
		}

		if (dstY < orgClipY) {
			dstB = (orgClipY - dstY);
			srcH -= dstB;
			srcY += dstB;
			dstY = orgClipY;
		} else {
			dstB = (dstY + srcH);

			if (dstB > orgClipB) {
				srcH -= (dstB - orgClipB);
			}
		}

        graphics.setClip(dstX, dstY, srcW, srcH);
        graphics.drawImage(src, dstX - srcX, dstY - srcY, 0);

        graphics.setClip(orgClipX, orgClipY, orgClipR - orgClipX, orgClipB - orgClipY);
    }

	/**
	 * A command is replaced only when its label text changes, or when it could not be added (the
	 * first call runs in the canvas's constructor, before GloftDOGZ.canvas is set). If either label
	 * is null, neither key is touched.
	 */
	private static void setSoftKeys(String left, String right) {
		try {
			if ((left == null) || (right == null)) return;

			Displayable screen = GloftDOGZ.canvas;

			if ((leftLabel == null) || (left.compareTo(leftLabel) != 0)) {
				if (leftCommand != null) {
					screen.removeCommand(leftCommand);
					leftCommand = null;
				}

				leftCommand = new Command(left, Command.CANCEL, 2);
				screen.addCommand(leftCommand);
				leftLabel = left;
			}

			if ((rightLabel == null) || (right.compareTo(rightLabel) != 0)) {
				if (rightCommand != null) {
					screen.removeCommand(rightCommand);
					rightCommand = null;
				}

				rightLabel = right;

				rightCommand = new Command(right, Command.OK, 1);
				screen.addCommand(rightCommand);
			}
		} catch (Exception exception) {
		}

	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == leftCommand) {
			keyPressed(21);
		} else if (command == rightCommand) {
			keyPressed(22);
		}
	}

	// Fills a triangle with one horizontal edge by drawing lines from each
	// point of that edge to the opposite vertex.
	public static final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		int y;
		int tipX;
		int tipY;
		int lx;
		int rx;

		if (y1 == y2) {
			y = y1;
			tipX = x3;
			tipY = y3;
			lx = x1 < x2 ? x1 : x2;
			rx = x1 + x2 - lx;
		} else if (y2 == y3) {
			y = y2;
			tipX = x1;
			tipY = y1;
			lx = x2 < x3 ? x2 : x3;
			rx = x2 + x3 - lx;
		} else {
			y = y3;
			tipX = x2;
			tipY = y2;
			lx = x1 < x3 ? x1 : x3;
			rx = x1 + x3 - lx;
		}

		for (int x = lx; x <= rx; x++) {
			graphics.drawLine(x, y, tipX, tipY);
		}
	}


}
