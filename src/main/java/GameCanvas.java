import com.samsung.util.Vibration;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int tickCount;
    static boolean busy;
    static boolean dirty2 = true;
    static boolean dialogOpen;
    static int loadStep;
    static long startTime;
    static int loadTotal;
    static int textX;
    static int textY;
    static String titleText;
    static String subtitleText;
    static int textWidth;
    static boolean soundOn;
    static Image[] hudImages;
    static Font[] fonts;
    static byte[] packedData;
    static int mapWidth2;
    static int mapHeight2;
    static Image[] backgroundImages;
    static Image backImage;
    static Graphics backGraphics;
    static int index;
    static int score;
    static int cameraTileX;
    static int cameraTileY;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static String[] labels;
    static int labelCount;
    static int labelIndex;
    static boolean textVisible;
    static char[] glyphs;
    static StringBuffer textBuffer;
    static Font font;
    static int textLength;
    static boolean musicEnabled;
    static SceneNode titleSprite;
    static SceneNode cursorSprite;
    static SceneNode auxSprite;
    static int transitionTimer;
    static SceneNode iconSprite;
    static SceneNode arrowSprite;
    static SceneNode frameSprite;
    static SceneNode markerSprite;
    static int flags;
    static int lastFlags;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int menuItem;
    static int bonusCount;
    static int countdown;
    static int delay;
    static byte[] inventory;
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
    static int messageTimer;
    static int messageId;
    static int activeEvent;
    static int eventParam;
    static int eventTimer;
    static int eventStep;
    static boolean eventPending;
    static boolean eventDone;
    static SceneNode eventSprite;
    static int level;
    static int stageTimer;
    static int stageStep;
    static int stageFlags;
    static boolean stageCleared;
    static boolean stageFailed;
    static int[] stageData;
    static short[] tileFlags;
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
    static int progressPercent;
    static int aimTimer;
    static boolean aimActive;
    static int aimStep;
    static SceneNode dogAnimator;
    static int powerStep;
    static int powerTimer;
    static int keyTimer;
    static SceneNode playerSprite;
    static int doorIndex;
    static int doorStep;
    static int doorTimer;
    static int dragOffset;
    static int lastTileIndex;
    static int particleCount;
    static int[][] particles;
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
    static byte[] decodedTiles;
    static int cameraX2;
    static int cameraY2;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraSpeed;
    static int cameraMode;
    static SceneNode spriteList;
    static boolean showMinimap;
    static int depthOffset;
    static int sortCount;
    static boolean finalStage;
    static int spawnX;
    static int spawnY;
    static int spawnIndex;
    static int spawnTimer;
    static int spawnCount;
    static boolean spawnEnabled;
    static int gameMode;
    static int gameSpeed;
    static int gameTime;
    static int gameResult;
    static byte[] saveData;
    static byte[] levelData;
    static byte[] actorData;
    static byte[] scriptData;
    static Actor heroActor;
    static Actor heroShadow;
    static Actor flashAnimA;
    static Actor chaserActor;
    static Actor dogActor;
    static Actor flashCompanion;
    static Actor flashAnimB;
    static Actor chestAnimB;
    static Actor chestAnimA;
    static Actor decoy;
    static Actor doorA;
    static Actor smokeAnimA;
    static Actor chaserEntity;
    static boolean exitOpen;
    static Actor exitAnimA;
    static Actor exitAnimB;
    static Actor smokeAnimB;
    static Actor doorB;
    static Actor spareActor;
    static SceneNode exitSprite;
    static Actor bonusActor;
    static int exitX;
    static int exitY;
    static Actor overlayRef;
    static Actor activeSprite2;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int fadeLevel;
    static int fadeStep;
    static int fadeColor;
    static int fadeTimer;
    static int bandTop;
    static int bandHeight;
    static int bandLeft;
    static int bandWidth;
    static int[][] layouts;
    static boolean paused;
    static boolean stateChanged;
    static Graphics graphics;
    private long lastFrameTime;
    static byte[] keyStates;
    static byte[] keys;
    static boolean keyPressed;
    static long keyTime;
    private boolean running;
    static int frameDelay;
    static long frameStart;
    private static long lastTime;
    static long pauseTime;
    static boolean transitionActive = false;
    /**
     * Four (x, y) offset pairs.
     */
    static int[] arrowOffsets = {0, -10, 0, -4, -4, -6, 4, -6};
    static byte[] charMap = {46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52,
            -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37, 38,
            42, 60, 61, 62, -33, -47};
    static int[] startPosition = {50, 73};
    /**
     * Four (dx, dy) steps: -x, +x, +y, -y.
     */
    static int[] directionDeltas = {-1, 0, 1, 0, 0, 1, 0, -1};
    static long pendingTime;
    static boolean timeSaved;
    private static String leftLabel;
    private static String rightLabel;
    private static Command leftCommand;
    private static Command rightCommand;

    static {
        byte[] initBytes = {0, 0, -1, 0, 1, 0};
        pendingTime = -1L;
    }

    static final void handleInput() throws Exception {
        if (paused) {
            return;
        }
        if (keyStates[5] == 1 && progressPercent != -1 && level >= 17) {
            int frame;
            // Frame 0 counts as 15 and any other frame as frame - 1; the result is (16 - that) *
            // 16. Frame 0 gives 16, frame 1 gives 256, frame 5 gives 192.
            keyTimer = 16 - ((frame = dogAnimator.frame) == 0 ? 15 : frame - 1);
            keyTimer *= 16;
            dogAnimator.sequence = -1;
            if (activeSprite2.state == 11 || activeSprite2.state == 26) {
                activeSprite2.frameData[11] = 0;
            }
            activeSprite2.moveTo(progressPercent, keyTimer, 5120);
            // -1 means no pending target; clearing it here sends the move only once.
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
                // Leaving level 17 this way returns to level 14 and makes bossPhase non-negative.
                bossPhase = Math.abs(bossPhase);
            }
            GameCanvas.resetActors();
            dogAnimator.sequence = -1;
            progressPercent = -1;
        }
    }

    static final void initBuffer() {
        if (backImage == null) {
            // 143x121 holds exactly 13x11 tiles of 11 pixels. The buffer is created once and
            // reused.
            backImage = Image.createImage(143, 121);
            backGraphics = backImage.getGraphics();
        }
        // Setting the last tile position to -1 makes the next scrollTo redraw the whole buffer.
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
        // Staying inside the same tile needs no redraw; only the stored pixel position moves.
        if (tileX == index && tileY == score) {
            index = tileX;
            score = tileY;
            cameraTileX = x;
            cameraTileY = y;
            return;
        }
        // The first call after initBuffer (both values -1) redraws the full 13x11 block. So does a
        // jump of 13 columns or 11 rows, because none of the old buffer can be reused.
        if (index == -1 && score == -1 || Math.abs(tileX - lastTileX) >= 13 || Math.abs(tileY - lastTileY) >= 11) {
            GameCanvas.repaintRegion(tileX, tileY, tileX + 13, tileY + 11);
        } else {
            // On each axis, pivot is the smaller and mirror the larger of the old and new tile
            // index.
            int pivotX = x >= cameraTileX ? lastTileX : tileX;
            int pivotY = y >= cameraTileY ? lastTileY : tileY;
            int mirrorX = tileX + lastTileX - pivotX;
            int mirrorY = tileY + lastTileY - pivotY;
            int left;
            // This gives the newly exposed columns. Moving right from tile 4 to 6 paints columns
            // 17 and 18; moving left paints from the new tile up to the old one.
            int right = (left = cameraTileX < x ? pivotX + 13 : pivotX) - pivotX + mirrorX;
            // If the tile column did not change, a one-column strip at the edge in the direction
            // of motion is painted instead. With no horizontal motion, the range stays empty and
            // repaintRegion skips it.
            if (left == right) {
                if (x > cameraTileX) {
                    --left;
                } else if (x < cameraTileX) {
                    ++right;
                }
            }
            int top;
            // Both branches yield the new tile row, so the column strip spans exactly the 11 rows
            // now in view.
            int bottom = top = cameraTileY <= y ? mirrorY : pivotY;
            GameCanvas.repaintRegion(left, top, right, bottom + 11);
            // The row strip covers only the columns shared by the old and new views. The corner
            // columns were already painted by the column strip.
            int stripLeft = mirrorX;
            int stripRight = pivotX + 13;
            // Moving down paints from old row + 11 up to new row + 11; moving up paints from the
            // new row to the old. Example: row 2 to 3 paints row 13 only.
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
        // index and score hold the tile column and row the buffer was last drawn for; cameraTileX
        // and cameraTileY keep the pixel position.
        index = tileX;
        score = tileY;
        cameraTileX = x;
        cameraTileY = y;
    }

    static final void repaintRegion(int x1, int y1, int x2, int y2) {
        // Only the far edges are clamped to the map; start values must not be negative.
        if (x2 > mapWidth2) {
            x2 = mapWidth2;
        }
        if (y2 > mapHeight2) {
            y2 = mapHeight2;
        }
        // An empty range does nothing, which the strip code in scrollTo relies on when an axis did
        // not move.
        if (x1 == x2 || y1 == y2) {
            return;
        }
        // The clip is reset to the whole buffer so that no earlier clip can cut tiles off.
        backGraphics.setClip(0, 0, 143, 121);
        int x = x1;
        while (x < x2) {
            int y = y1;
            while (y < y2) {
                int index = x + y * mapWidth2;
                // The back buffer is a ring of 11-pixel tiles, 13 across and 11 down (13*11 = 143,
                // 11*11 = 121), so a tile's slot repeats every 13 columns and 11 rows. For
                // example, column 15 draws at 15*11 % 143 = 22, on top of where column 2 sat.
                int px = x * 11 % 143;
                int py = y * 11 % 121;
                int pad = 0;
                // Map bytes are read unsigned, allowing up to 256 tile images. Anchor 20 is
                // TOP|LEFT.
                int tile = packedData[index] & 255;
                backGraphics.drawImage(backgroundImages[tile], px, py, 20);
                ++y;
            }
            ++x;
        }
    }

    static final void drawScrolling(int x, int y) {
        // cameraX2 and cameraY2 carry 8 fraction bits. After those are dropped, *11 >> 4 scales
        // 16-unit map tiles to 11-pixel buffer tiles, and the modulo wraps the result into the
        // ring. Example: cameraX2 = 320<<8 gives 320*11 >> 4 = 220, and 220 % 143 = 77.
        int startX = (cameraX2 >> 8) * 11 >> 4;
        int startY = (cameraY2 >> 8) * 11 >> 4;
        startX %= 143;
        startY %= 121;
        // widthB always equals startX, so the right-hand pieces read from buffer column 0. With
        // startX 77, the left piece is 66 wide from column 77 and the right piece is 77 wide from
        // column 0. When startX or startY is 0, the wrapped pieces have zero size.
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
        // This is raised for every value, including ones with no case, which change nothing else.
        stateChanged = true;
        switch (state) {
            case 0: {
                // The current pair is stopped before the new one is chosen. In cases 2, 3 and 5, a
                // locked target therefore leaves activeSprite2 and overlayRef on the stopped pair.
                if (activeSprite2 != null || overlayRef != null) {
                    activeSprite2.stop();
                    overlayRef.halt();
                    if (Actor.actorType != 21) {
                        Actor.setAction(77);
                        Actor.changed = true;
                        Actor.pendingAction = 77;
                    }
                }
                activeSprite2 = dogActor;
                activeSprite2.priority = 1;
                overlayRef = chaserActor;
                GameCanvas.setCameraTarget(activeSprite2, 0, 0);
                GameCanvas.setMenuMode(2);
                SceneNode slot = activeSprite2.slots[1];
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
                activeSprite2 = flashAnimB;
                activeSprite2.priority = 1;
                overlayRef = flashCompanion;
                GameCanvas.setCameraTarget(activeSprite2, 0, 0);
                GameCanvas.setMenuMode(2);
                SceneNode slot = activeSprite2.slots[1];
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
                if (doorA.locked != 0) {
                    exitAnimA.priority = 1;
                    GameCanvas.setMenuMode(0);
                    return;
                }
                activeSprite2 = doorA;
                activeSprite2.priority = 1;
                overlayRef = decoy;
                GameCanvas.setCameraTarget(activeSprite2, 0, 0);
                GameCanvas.setMenuMode(2);
                SceneNode slot = activeSprite2.slots[1];
                cursorSprite.setSequence(6);
                transitionTimer = 60;
                auxSprite = slot;
                transitionActive = true;
                if (Actor.actorType != 21) {
                    Actor.startTimer(6, 200);
                }
                if (level == 29) {
                    GameCanvas.setViewTarget(2, doorA, 0, 0, 0);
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
                if (chestAnimA.locked != 0) {
                    exitAnimA.priority = 1;
                    GameCanvas.setMenuMode(0);
                    return;
                }
                activeSprite2 = chestAnimA;
                activeSprite2.priority = 1;
                overlayRef = chestAnimB;
                GameCanvas.setCameraTarget(activeSprite2, 0, 0);
                GameCanvas.setMenuMode(2);
                SceneNode slot = activeSprite2.slots[1];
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
                    // Unlike the other cases, action 77 is set here whatever Actor.actorType is.
                    Actor.setAction(77);
                    Actor.changed = true;
                    Actor.pendingAction = 77;
                }
                if (chaserEntity.locked != 0) {
                    return;
                }
                activeSprite2 = chaserEntity;
                activeSprite2.priority = 1;
                overlayRef = smokeAnimA;
                GameCanvas.setCameraTarget(activeSprite2, 0, 0);
                GameCanvas.setMenuMode(2);
                SceneNode slot = activeSprite2.slots[1];
                cursorSprite.setSequence(6);
                transitionTimer = 60;
                auxSprite = slot;
                transitionActive = true;
                if (level == 31) {
                    GameCanvas.setViewTarget(2, chaserEntity, 0, 0, 0);
                }
                if (Actor.actorType != 21) {
                    Actor.startTimer(6, 200);
                }
                break;
            }
            case 7:
                // Case 7 needs flashAnimA.ready == 1; otherwise it returns to menu mode 0 without
                // stopping the current pair.
                if (flashAnimA.ready != 1) {
                    GameCanvas.setMenuMode(0);
                    exitAnimA.priority = 1;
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
                doorIndex = 89;
                doorStep = 131;
                playerSprite.setSequence(0);
                lastTileIndex = -1;
                dragOffset = 0;
                Actor.fastMode = false;
                Actor.setAction(77);
                Actor.playSound(35);
                cursorSprite.setSequence(4);
                // Every switch that goes ahead starts the same 60-tick transition. Here auxSprite
                // stays null because no actor is chosen.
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
            // While paused, only the end of sequence 10 advances, and flags bits 0, 1 and 3 are
            // still set.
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
                // Sequence 10 plays out fully before the selected inventory entry is applied.
                GameCanvas.setState(inventory[bonusCount]);
            }
        } else if (vertical == 1 || vertical > 5 && (vertical & 1) == 0) {
            // countdown takes the slot before the move, and the ghost sprites below are placed on
            // it.
            countdown = bonusCount;
            // bonusCount wraps within 0 to delay-1, so delay must be at least 1.
            bonusCount = bonusCount == delay - 1 ? 0 : bonusCount + 1;
            playerSprite.frame = 0;
            playerSprite.frameTick = 0;
        } else if (horizontal == 1 || horizontal > 5 && (horizontal & 1) == 0) {
            countdown = bonusCount;
            bonusCount = bonusCount == 0 ? delay - 1 : bonusCount - 1;
            playerSprite.frame = 0;
            playerSprite.frameTick = 0;
        } else if (keyStates[5] < 0) {
            // Entry 3 is refused on the final stage, with message 149 and a return to menu mode 0.
            if (inventory[bonusCount] == 3 && finalStage) {
                activeEvent = -1;
                cutsceneFlag = -1;
                GameCanvas.setMenuMode(0);
                GameCanvas.showMessage(0, 149, -1, 0, 3, 1, -1, -1);
                exitAnimA.priority = 1;
            } else {
                countdown = bonusCount;
                playerSprite.setSequence(10);
            }
        } else if (keyStates[1] < 0) {
            GameCanvas.setMenuMode(0);
            exitAnimA.priority = 1;
        }
        if (countdown != -1) {
            // Slots are 23 pixels apart starting at x 14. x*16/11 converts back to 16-unit tiles,
            // and << 8 adds the fraction bits. Slot 2 gives x 60, then 87, stored as 22272.
            int x = 14 + countdown * 23;
            int y = 0;
            ghostSpriteA.offsetX = x * 16 / 11 << 8;
            ghostSpriteA.offsetY = 200 << 8;
            ghostSpriteA.index = countdown;
            ghostSpriteA.mode = gameMode;
            ghostSpriteA.setSequence(2);
            ghostSpriteB.offsetX = x * 16 / 11 << 8;
            ghostSpriteB.offsetY = 200 << 8;
            ghostSpriteB.index = countdown;
            // The sequence is 2 plus three per inventory value in that slot.
            ghostSpriteB.setSequence(2 + inventory[countdown] * 3 + 0);
            activeEvent = -1;
        }
        // The message for the selected entry is queued on every call, not only when it changes.
        GameCanvas.queueMessage(108 + inventory[bonusCount]);
        flags |= 0xb;
    }

    /**
     * Rects are {x, y, width, height}. Edges are inclusive, so {0,0,10,10} and {10,0,5,5} count as
     * overlapping.
     */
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
        // A node with sequence -1 never collides.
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

    /**
     * Uses the same {x, y, width, height} layout; points on the border count as inside.
     */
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
        // Coordinates carry 8 fraction bits and a tile is 16 units, so 0x2A00 gives 42 and then
        // tile 2.
        int tileX = (x >> 8) >> 4;
        int tileY = (y >> 8) >> 4;
        // Anything off the map reports -1.
        if (tileX < 0 || tileX >= mapWidth2 || tileY < 0 || tileY >= mapHeight2) {
            return -1;
        }
        return decodedTiles[tileY * mapWidth2 + tileX];
    }

    /**
     * The draw list is doubly linked: sibling points toward the head, child toward the tail, and
     * spriteList is the head.
     */
    static final void linkFirst(SceneNode node) {
        node.sibling = null;
        node.child = spriteList;
        if (spriteList != null) {
            spriteList.sibling = node;
        }
        spriteList = node;
    }

    /**
     * Places node directly after anchor, between anchor and its old child.
     */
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

    /**
     * Works for a head, middle or tail node. The node's own links are cleared so it can be
     * relinked.
     */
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
        // A sprite with sequence -1 hops over the run of visible sprites after it and lands after
        // the next hidden one. If that run reaches the tail, it stays where it is.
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
            // With showMinimap set, tag is renderOrigin()[3] plus offset, both with their 8
            // fraction bits dropped. Otherwise every tag is 0 and only index decides the order.
            sprite.tag = (sprite.renderOrigin()[3] >> 8) + (offset >> 8);
        } else {
            sprite.tag = 0;
        }
        SceneNode before;
        // First the sprite moves toward the head, past nodes with a higher index, an equal index
        // and a larger tag, or no sequence. It lands after the first node that sorts before it, or
        // becomes the head.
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
        // Then it moves toward the tail, past nodes that sort before it, and is placed just ahead
        // of the node where the walk stops.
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
        // x is the bar's centre: the outline is 67x6 starting at x-34, and the fill is at most 64
        // pixels starting at x-32.
        x -= 32;
        --y;
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x - 2, y - 2, 67, 6);
        graphics.setColor(5263464);
        graphics.fillRect(x - 1, y - 1, 66, 5);
        if (value > 0) {
            graphics.setColor(16741749);
            // value == max fills 64 pixels (1000000 / 15600 = 64), and half of max fills 32. max
            // must not be 0, and value*10000 must stay within int range.
            graphics.fillRect(x, y, value * 10000 / max * 100 / 15600, 3);
        }
    }

    /**
     * alpha is the weight of from, out of 256; values above 256 are capped, negatives are not
     * checked. 256 returns from, 0 returns to, and 0xFF0000 with 0x0000FF at 128 gives 0x7F007F.
     * The result is always fully opaque.
     */
    static final int blendColor(int from, int to, int alpha) {
        if (alpha > 256) {
            alpha = 256;
        }
        return -1 << 24 | ((from >> 16 & 255) * alpha >> 8) + ((to >> 16 & 255) * (256 - alpha) >> 8) << 16 | ((from >> 8 & 255) * alpha >> 8) + ((to >> 8 & 255) * (256 - alpha) >> 8) << 8 | ((from & 255) * alpha >> 8) + ((to & 255) * (256 - alpha) >> 8);
    }

    static final void initRandomTables() {
        int i = 0;
        // Each table must already hold at least 15 entries.
        while (i < 15) {
            randomA[i] = ResourcePackLoader.randomRange(0, 128);
            randomB[i] = ResourcePackLoader.randomRange(46, 86);
            randomC[i] = ResourcePackLoader.randomRange(20, 100);
            randomD[i] = ResourcePackLoader.randomRange(20, 45);
            ++i;
        }
    }

    static final void vibrate(int duration) {
        // Vibration depends on musicEnabled, not on a separate setting.
        if (!musicEnabled) {
            return;
        }
        try {
            // The duration is divided by 6 (300 gives 50), and any exception from the call is
            // ignored.
            Vibration.start(duration / 6, 3);
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    GameCanvas() {
        // 15 key slots; this class reads indices up to 6.
        keyStates = new byte[15];
        keys = new byte[15];
        GameCanvas.setScreen(0);
        busy = true;
        dialogOpen = false;
        // Seeded from the clock, so random sequences differ from run to run.
        ResourcePackLoader.random = new Random(System.currentTimeMillis());
    }

    public final void hideNotify() {
        busy = true;
        // Clearing keys on hide stops a key held at that moment from still reading as pressed.
        GameCanvas.clearKeys();
    }

    public final void showNotify() {
        busy = true;
        dirty2 = true;
    }
}
