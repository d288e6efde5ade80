/*
 * Runs one frame of the in-game view. updateView runs the mode-specific logic and actor updates,
 * eases the camera toward its target, and then calls drawView. drawView paints the background, the
 * actors, two tile layers, the sprites, the cursor and the HUD into the altClip rectangle on
 * graphics2. All state is static and shared, and positions are mostly 8.8 fixed point: shifting
 * right by 8 gives whole units, and scaling by 22/16 gives pixels. pickTableEntry chooses a packed
 * effect setting and initTracks seeds arrays from it, so both must run before updateWeather and
 * updateParticles animate the effects each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable
{
    static int screenId;
    static boolean paused = false;
    static boolean paused2;
    static boolean running3 = true;
    static boolean gameOver2;
    static int level;
    static String levelName;
    static SpriteSet[] spriteSets;
    static byte[] archiveMain;
    static byte[] spriteData;
    static byte[] tileData;
    static byte[] tileAttrB;
    /**
     * Cleared in 156 entries at the start of each screen-33 frame while tileData is set, so it
     * must hold at least that many.
     */
    static byte[] collisionGrid;
    static int frameCount;
    static int tileCursorY;
    static int pointerX;
    static int cameraBaseY;
    static char[] charBuffer;
    static StringBuffer debugText;
    static boolean gameOver;
    static Sprite hudLeft;
    static Sprite cursorA;
    static int iconId;
    static int blinkCounter;
    static int levelIndex2;
    static boolean resetFlagA;
    static boolean resetFlagB;
    static int[] bufferInts;
    static short[] shortTable;
    static byte[] bufferBytes;
    static int camX;
    static int fxSlot;
    static int actionState;
    static Sprite cursorSprite;
    static int destX;
    static int destY;
    /**
     * Particle state for 20 particles: animFrames and animTimes hold x and y in 8.8 fixed point,
     * and animOffsets and animStates hold the per-frame x and y steps added to them.
     */
    static int[] animFrames;
    static int[] animTimes;
    static int[] animStates;
    static int[] animOffsets;
    static int modeState;
    static int fadeTimer2;
    /**
     * Camera x in 8.8 fixed point. updateView eases it toward the target and clamps it to
     * 0..maxViewX, and drawView uses its integer part via >> 8.
     */
    static int cameraX2;
    /**
     * Vertical counterpart of cameraX2, clamped to 0..maxViewY.
     */
    static int scrollY;
    static int maxViewX;
    static int maxViewY;
    static int viewWidth;
    static int viewHeight;
    /**
     * Singly linked through next. drawView draws entries up to the first one with layer 4 or more
     * beneath the top tile layer, and every entry after that above it, whatever its own layer.
     */
    static Sprite spriteList;
    static int mode;
    static Actor avatar;
    static Actor crateFront;
    static Actor doorFront;
    static Actor effectI;
    static Actor effectK;
    static Actor avatar2;
    static Actor effectN;
    static Actor effectP;
    static Actor effectQ;
    static Actor bannerAltEntity;
    /**
     * When null, the camera eases toward a target of 0 and the offsets are not added.
     */
    static Actor cameraTarget;
    /**
     * Offsets in 8.8 fixed point, stored by setCameraFocus from whole units.
     */
    static int cameraOffsetX2;
    static int cameraOffsetY2;
    /**
     * Clip window in screen pixels; a zero width or height makes drawView return before drawing
     * anything.
     */
    static int altClipX;
    static int altClipY;
    static int altClipW;
    static int altClipH;
    /**
     * Per-drop state for the falling effect, 20 entries each. trackA is x and trackB is y. trackC
     * is the speed and line length in fxMode 1, or a size bucket 0..3 in fxMode 2. trackD is the
     * fall speed, used only in fxMode 2.
     */
    static int[] trackA;
    static int[] trackB;
    static int[] trackC;
    static int[] trackD;
    /**
     * Frames left until the next flash; counted down by updateWeather while fxFlag is 1.
     */
    static int flashTimer;
    /**
     * These three are decoded by pickTableEntry from one packed byte: the low four bits, bits 4
     * and 5, and the remaining high bits.
     */
    static int baseDamage;
    static int fxMode;
    static int fxFlag;
    static byte[] textureData;
    /**
     * drawView sets its clip to the altClip rectangle before any drawing.
     */
    static Graphics graphics2;

    /**
     * Updates the world only on screen 33, steps the first five actor slots on any screen once a
     * tile map is loaded, and always ends with drawView, so each call renders exactly one frame.
     */
    static final void updateView() throws Exception
    {
        if (MainCanvas.screenId == 33)
        {
            // Cleared before any mode logic or actor tick runs, so the grid only ever holds data
            // from the current frame.
            if (MainCanvas.tileData != null)
            {
                for (int i = 0; i < 156; ++i)
                {
                    MainCanvas.collisionGrid[i] = 0;
                }
            }
            if (MainCanvas.mode == 5)
            {
                spawnWaves();
                processHitScores(false);
            }
            else if (MainCanvas.mode == 12)
            {
                processEnemyAttacks(false);
            }
            else if (MainCanvas.mode == 7)
            {
                processBombers(false);
            }
            if (MainCanvas.avatar  != null) MainCanvas.avatar.tick();
            if (MainCanvas.crateFront != null) MainCanvas.crateFront.tick();
            if (MainCanvas.doorFront != null) MainCanvas.doorFront.tick();
            if (MainCanvas.effectI   != null) MainCanvas.effectI.tick();
            if (MainCanvas.effectK   != null) MainCanvas.effectK.tick();
            if (MainCanvas.effectN   != null) MainCanvas.effectN.tick();
            if (MainCanvas.avatar2   != null) MainCanvas.avatar2.tick();
            if (MainCanvas.effectQ   != null) MainCanvas.effectQ.tick();
            if (MainCanvas.effectP   != null) MainCanvas.effectP.tick();
            if (MainCanvas.bannerAltEntity != null) MainCanvas.bannerAltEntity.tick();
            // This is the same three-way choice drawView makes for the rope. modeState 5 moves the
            // enemy and shots; modeState 4 with actionState at or below zero updates snake
            // segments; any other nonzero modeState updates the cursor. Mode 14 skips all of it.
            if (MainCanvas.modeState != 0 && MainCanvas.mode != 14)
            {
                if (MainCanvas.actionState > 0 || MainCanvas.modeState != 4)
                {
                    if (MainCanvas.modeState == 5)
                    {
                        moveEnemy();
                        updateShots();
                    }
                    else
                    {
                        updateCursor();
                    }
                }
                else
                {
                    updateSnakeSegments();
                }
            }
            // With cameraBaseY 8, avatar2 is pinned to effectN's position before updateEntities
            // runs.
            if (MainCanvas.cameraBaseY == 8)
            {
                MainCanvas.avatar2.posX = MainCanvas.effectN.posX;
                MainCanvas.avatar2.posY = MainCanvas.effectN.posY;
            }
            updateEntities(1);
            int targetX = 0;
            int targetY = 0;
            if (MainCanvas.cameraTarget != null)
            {
                targetX = MainCanvas.cameraTarget.posX + MainCanvas.cameraOffsetX2;
                targetY = MainCanvas.cameraTarget.posY + MainCanvas.cameraOffsetY2;
            }
            // Ease the camera towards the target by a quarter of the distance each frame
            int dx = targetX - MainCanvas.cameraX2 - 22528;
            int dy = targetY - MainCanvas.scrollY - 24576;
            // Shifting right by 2 moves a quarter of the gap. For example, target 40000 and
            // cameraX2 10000 give dx 7472, shifted to 1868. A gap of ±1 is applied whole so the
            // camera settles exactly. Negative gaps shift toward negative infinity, so -5 becomes
            // -2.
            if (Math.abs(dx) > 1)
            {
                dx >>= 2;
            }
            if (Math.abs(dy) > 1)
            {
                dy >>= 2;
            }
            MainCanvas.cameraX2 += dx;
            MainCanvas.scrollY += dy;
            // Clamping after easing keeps the camera inside the map even when the target sits near
            // an edge.
            if (MainCanvas.cameraX2 < 0)
            {
                MainCanvas.cameraX2 = 0;
            }
            else if (MainCanvas.cameraX2 > MainCanvas.maxViewX)
            {
                MainCanvas.cameraX2 = MainCanvas.maxViewX;
            }
            if (MainCanvas.scrollY < 0)
            {
                MainCanvas.scrollY = 0;
            }
            else if (MainCanvas.scrollY > MainCanvas.maxViewY)
            {
                MainCanvas.scrollY = MainCanvas.maxViewY;
            }
        }
        // Runs on every screen, not only 33, whenever tileData is loaded; the five actors step
        // before revealTiles.
        if (MainCanvas.tileData != null)
        {
            if (MainCanvas.avatar != null) 
            {
				MainCanvas.avatar.step();
			}
            if (MainCanvas.crateFront != null) 
            {
				MainCanvas.crateFront.step();
			}
            if (MainCanvas.doorFront != null) 
            {
				MainCanvas.doorFront.step();
			}
            if (MainCanvas.effectI != null) 
            {
				MainCanvas.effectI.step();
			}
            if (MainCanvas.effectK != null) 
            {
				MainCanvas.effectK.step();
			}
            revealTiles();
        }
        drawView();
    }

    /**
     * Offsets given in whole units are shifted left 8 to match the 8.8 positions, so 10 becomes
     * 2560. The camera then eases to the new target over later updateView calls instead of
     * jumping.
     */
    static final void setCameraFocus(final Actor target, final int offsetX, final int offsetY)
    {
        MainCanvas.cameraTarget = target;
        MainCanvas.cameraOffsetX2 = offsetX << 8;
        MainCanvas.cameraOffsetY2 = offsetY << 8;
    }

    static final void drawView() throws Exception
    {
        // A zero-size window skips the whole draw, panCamera included.
        if (MainCanvas.altClipW == 0 || MainCanvas.altClipH == 0) return;

        // Integer part of the 8.8 camera position.
        int camTileX = MainCanvas.cameraX2 >> 8;
        int camTileY = MainCanvas.scrollY  >> 8;

        int targetTileX = 0;
        int targetTileY = 0;
        if (MainCanvas.cameraTarget != null)
        {
            // + binds tighter than >>, so the offset is added before the shift.
            targetTileX = MainCanvas.cameraTarget.posX + MainCanvas.cameraOffsetX2 >> 8;
            targetTileY = MainCanvas.cameraTarget.posY + MainCanvas.cameraOffsetY2 >> 8;
        }

        // Scales the target-to-camera gap to pixels by 22/16 and subtracts half the window to
        // centre it. For example, a gap of 80 with altClipW 100 gives 110 - 50 = 60.
        int viewX = (targetTileX - camTileX) * 22 / 16
                    - (MainCanvas.altClipW >> 1);
        int viewY = (targetTileY - camTileY) * 22 / 16
                    - (MainCanvas.altClipH >> 1);

        int maxX = MainCanvas.viewWidth  - MainCanvas.altClipW;
        int maxY = MainCanvas.viewHeight - MainCanvas.altClipH;

        // Keeps the window within 0..viewWidth-altClipW, and likewise vertically below.
        if (viewX < 0)
        {
            viewX = 0;
        }
        else if (viewX > maxX)
        {
            viewX = maxX;
        }
        if (viewY < 0)
        {
            viewY = 0;
        }
        else if (viewY > maxY)
        {
            viewY = maxY;
        }

        MainCanvas.graphics2.setClip(MainCanvas.altClipX,
                             MainCanvas.altClipY,
                             MainCanvas.altClipW,
                             MainCanvas.altClipH);
        // Shift from view to screen coordinates, used by the background and both tile layers.
        int offX = MainCanvas.altClipX - viewX;
        int offY = MainCanvas.altClipY - viewY;
        trackPointer(camTileX, camTileY);
        drawBackground(offX, offY);

        // Absolute screen position of origin
        int clipX1 = MainCanvas.altClipX;
        int clipY1 = MainCanvas.altClipY;
        int originX = clipX1;
        int originY = clipY1;

        // Pixel scroll of the view (camera plus window offset), passed with the clip origin to
        // every actor draw.
        int panX = camTileX * 22 / 16 + viewX;
        int panY = camTileY * 22 / 16 + viewY;

        // Tile position at view origin
        int tileCX = camTileX + viewX * 16 / 22;
        int tileCY = camTileY + viewY * 16 / 22;

        // While fadeTimer2 is non-negative, outside mode 8, the window is filled white and
        // particles are drawn before any actor.
        if (MainCanvas.fadeTimer2 >= 0 && MainCanvas.mode != 8)
        {
            MainCanvas.graphics2.setColor(0x00FFFFFF);
            MainCanvas.graphics2.fillRect(MainCanvas.altClipX,
                                  MainCanvas.altClipY,
                                  MainCanvas.altClipW,
                                  MainCanvas.altClipH);
            drawParticles();
        }

        // Draw order sets layering: these five actors and drawActors sit under the first tile
        // layer, while effectN, avatar2, effectQ, effectP and bannerAltEntity come after the top
        // tiles.
        if (MainCanvas.crateFront != null)
        {
            MainCanvas.crateFront.draw(clipX1, clipY1, panX, panY);
        }
        if (MainCanvas.doorFront != null)
        {
            MainCanvas.doorFront.draw(clipX1, clipY1, panX, panY);
        }
        if (MainCanvas.effectI != null)
        {
            MainCanvas.effectI.draw(clipX1, clipY1, panX, panY);
        }
        if (MainCanvas.effectK != null)
        {
            MainCanvas.effectK.draw(clipX1, clipY1, panX, panY);
        }
        if (MainCanvas.avatar  != null)
        {
            MainCanvas.avatar.draw(clipX1, clipY1, panX, panY);
        }

        drawActors(true, 1, originX, originY, panX, panY);
        if (MainCanvas.tileData != null)
        {
            // First tile layer, drawn from archiveMain and spriteData beneath the rope and the
            // lower sprites.
            drawTiles(MainCanvas.archiveMain, MainCanvas.spriteData, offX, offY);
        }

        // Mirrors the branch in updateView: the argument is 18 when modeState is 5, and 12 in
        // every other case.
        if (MainCanvas.modeState != 0 && MainCanvas.mode != 14)
        {
            if (MainCanvas.actionState > 0 || MainCanvas.modeState != 4)
            {
                if (MainCanvas.modeState == 5)
                {
                    drawRope(18, originX, originY, panX, panY);
                }
                else
                {
                    drawRope(12, originX, originY, panX, panY);
                }
            }
            else
            {
                drawRope(12, originX, originY, panX, panY);
            }
        }

        Sprite lf;
        // Stops at the first sprite with layer 4 or more, and lf keeps that node so the second
        // loop resumes there after the top tiles. Only sprites with a frame other than -1 are
        // drawn and updated.
        for (lf = MainCanvas.spriteList; lf != null && lf.layer < 4; lf = lf.next)
        {
            if (lf.frameIndex != -1)
            {
                lf.draw(MainCanvas.graphics2);
                lf.update();
            }
        }

        // Floating scores
        if (MainCanvas.mode == 5
                || MainCanvas.mode == 12
                || MainCanvas.mode == 7)
        {
            drawFloatingScores(originX, originY, tileCX, tileCY);
        }

        // Tiles on top of entities
        if (MainCanvas.tileData != null)
        {
            drawTiles(MainCanvas.tileData, MainCanvas.tileAttrB, offX, offY);
        }

        // Remaining overlay layer sprites
        Sprite lf2 = lf;

        while (lf2 != null)
        {
            if (lf2.frameIndex != -1)
            {
                lf2.draw(MainCanvas.graphics2);
                lf2.update();
            }
            lf2 = lf2.next;
        }

        if (MainCanvas.effectN != null)
        {
            MainCanvas.effectN.draw(clipX1, clipY1, panX, panY);
        }
        if (MainCanvas.avatar2  != null)
        {
            MainCanvas.avatar2.draw(clipX1, clipY1, panX, panY);
        }
        if (MainCanvas.effectQ != null)
        {
            // Shots are drawn only while effectQ exists, just beneath it.
            drawShots(originX, originY, tileCX, tileCY);
            MainCanvas.effectQ.draw(clipX1, clipY1, panX, panY);
        }
        if (MainCanvas.effectP != null)
        {
            MainCanvas.effectP.draw(clipX1, clipY1, panX, panY);
        }
        if (MainCanvas.bannerAltEntity != null)
        {
            MainCanvas.bannerAltEntity.draw(clipX1, clipY1, panX, panY);
        }

        // Cursor
        if (MainCanvas.cursorSprite != null
                && MainCanvas.cursorSprite.frameIndex != -1
                && (!MainCanvas.gameOver2
                    || MainCanvas.cameraBaseY == 17)
                && MainCanvas.cameraBaseY != 16
                && MainCanvas.cameraBaseY != 15)
        {
            // destX and destY are scaled by 22/16 while staying in 8.8 form, then moved to screen
            // space by removing the pan and adding the clip origin, both shifted left 8. The
            // cursor is hidden when cameraBaseY is 15 or 16, and after gameOver2 unless
            // cameraBaseY is 17.
            MainCanvas.cursorSprite.posX = MainCanvas.destX * 22 / 16
                                - (panX << 8) + (originX << 8);
            MainCanvas.cursorSprite.posY = MainCanvas.destY * 22 / 16
                                - (panY << 8) + (originY << 8);
            MainCanvas.cursorSprite.draw(MainCanvas.graphics2);
            MainCanvas.cursorSprite.update();
        }

        // Overlay actors (game mode specific)
        if (MainCanvas.mode == 6
                || MainCanvas.mode == 13
                || MainCanvas.mode == 9)
        {
            if (MainCanvas.avatar != null)
            {
                MainCanvas.avatar.drawOverlay();
            }
        }

        // HUD
        if (MainCanvas.mode == 4)
        {
            drawHealthBar();
        }
        // Runs last, after everything else has been drawn into the clip.
        panCamera(clipX1, clipY1, panX, panY);
    }

    /**
     * Each group owns ten bytes of textureData as five (weight, packed) pairs. Weights are summed
     * until the roll no longer exceeds the running total, and that pair's byte is decoded. For
     * example, weights 30 and 40 with a roll of 50: 50 > 30 skips the first pair, and 50 <= 70
     * takes the second. If the roll exceeds the sum of all five weights, the three fields keep
     * their earlier values.
     */
    static final void pickTableEntry(final int group)
    {
        int roll = MidiPlayer.randomInRange(0, 100);
        int acc = 0;
        int idx = group * 10;
        while (idx < (group + 1) * 10)
        {
            acc += MainCanvas.textureData[idx];
            if (roll > acc)
            {
                idx += 2;
            }
            else
            {
                byte packed = MainCanvas.textureData[idx + 1];
                // At levelIndex2 27 or below the chosen byte is replaced with 0, so all three
                // fields become 0.
                if (MainCanvas.levelIndex2 <= 27)
                {
                    packed = 0;
                }
                // For example, packed 0x51 gives baseDamage 1, fxMode 1 and fxFlag 1. The byte is
                // sign-extended, so a set top bit makes fxFlag negative.
                MainCanvas.baseDamage = packed & 0xF;
                MainCanvas.fxMode     = (packed >> 4) & 0x3;
                MainCanvas.fxFlag     = packed >> 6;
                return;
            }
        }
    }

    /**
     * Reads fxMode and fxFlag, so it must follow pickTableEntry. fxMode 0 allocates nothing, and
     * trackD is created only for fxMode 2.
     */
    static final void initTracks()
    {
        if (MainCanvas.fxMode == 1)
        {
            MainCanvas.trackA = new int[20];
            MainCanvas.trackB = new int[20];
            MainCanvas.trackC = new int[20];
            for (int i = 0; i < 20; ++i)
            {
                // x spans 0..240 and y spans 22..277, the same band updateWeather wraps and
                // recycles drops within.
                MainCanvas.trackA[i] = MidiPlayer.randomInRange(0, 240);
                MainCanvas.trackB[i] = MidiPlayer.randomInRange(22, 277);
                // Fall speed, which fxMode 1 also uses as the line length.
                MainCanvas.trackC[i] = MidiPlayer.randomInRange(10, 50);
            }
        }
        else if (MainCanvas.fxMode == 2)
        {
            MainCanvas.trackA = new int[20];
            MainCanvas.trackB = new int[20];
            MainCanvas.trackD = new int[20];
            MainCanvas.trackC = new int[20];
            for (int i = 0; i < 20; ++i)
            {
                MainCanvas.trackA[i] = MidiPlayer.randomInRange(0, 240);
                MainCanvas.trackB[i] = MidiPlayer.randomInRange(22, 277);
                MainCanvas.trackD[i] = MidiPlayer.randomInRange(3, 40);
                // trackD first picks a size bucket into trackC, then is divided by 5 to become the
                // fall speed. For example, 27 lands in 25..31, giving bucket 2 and speed 5. Values
                // 3 and 4 divide to 0 and are raised to 1, so every drop moves.
                if (MainCanvas.trackD[i] < 15)
                {
                    MainCanvas.trackC[i] = 0;
                }
                else if (MainCanvas.trackD[i] < 25)
                {
                    MainCanvas.trackC[i] = 1;
                }
                else if (MainCanvas.trackD[i] < 32)
                {
                    MainCanvas.trackC[i] = 2;
                }
                else
                {
                    MainCanvas.trackC[i] = 3;
                }
                MainCanvas.trackD[i] /= 5;
                if (MainCanvas.trackD[i] == 0)
                {
                    MainCanvas.trackD[i] = 1;
                }
            }
        }
        // Starts the flash countdown at 100 frames.
        if (MainCanvas.fxFlag == 1)
        {
            MainCanvas.flashTimer = 100;
        }
    }

    /**
     * Animates and draws the falling effect across the 240-pixel width, then the flash. It is
     * skipped when fxSlot is 1 or on screens 35 and 36.
     */
    static final void updateWeather()
    {
        if (MainCanvas.fxSlot == 1)
        {
            return;
        }
        if (MainCanvas.screenId == 35) return;
        if (MainCanvas.screenId == 36) return;
        int drift = 0;

        // Drift reuses the camera gap from updateView, divides it by 9, converts it to pixels and
        // negates it, so drops slide against the pan. For example, a gap of 23040 gives -(2560 >>
        // 8) = -10. A gap within ±1 is left raw.
        if (MainCanvas.fxMode != 0)
        {
            int targetX = 0;
            if (MainCanvas.cameraTarget != null)
            {
                targetX = MainCanvas.cameraTarget.posX + MainCanvas.cameraOffsetX2;
            }
            drift = targetX - MainCanvas.cameraX2 - 22528;
            if (Math.abs(drift) > 1)
            {
                drift = -(drift / 9 >> 8);
            }
            // No drift while the camera sits at either clamp, since it cannot pan there.
            if (MainCanvas.cameraX2 <= 0 || MainCanvas.cameraX2 >= MainCanvas.maxViewX)
            {
                drift = 0;
            }
        }
        if (MainCanvas.fxMode == 1)
        {
            MainCanvas.graphics2.setColor(0x007F969C);
            for (int i = 0; i < 20; ++i)
            {
                // A drop past y 277 respawns at a random x, with y set to 22 minus its speed, so
                // its line ends at y 22.
                if (MainCanvas.trackB[i] > 277)
                {
                    MainCanvas.trackA[i] = MidiPlayer.randomInRange(0, 240);
                    MainCanvas.trackB[i] = 22 - MainCanvas.trackC[i];
                }
                else
                {
                    MainCanvas.trackB[i] += MainCanvas.trackC[i];
                    MainCanvas.trackA[i] += drift;
                }
                // Horizontal wrap: past 240 a drop jumps to 0, and below 0 it jumps to 240.
                if (MainCanvas.trackA[i] > 240)
                {
                    MainCanvas.trackA[i] = 0;
                }
                else if (MainCanvas.trackA[i] < 0)
                {
                    MainCanvas.trackA[i] = 240;
                }
                int x = MainCanvas.trackA[i];
                int y1 = MainCanvas.trackB[i];
                // Each drop is a vertical line as long as its speed.
                int y2 = MainCanvas.trackB[i] + MainCanvas.trackC[i];
                MainCanvas.graphics2.drawLine(x, y1, x, y2);
            }
        }
        else if (MainCanvas.fxMode == 2)
        {
            for (int i = 0; i < 20; ++i)
            {
                if (MainCanvas.trackB[i] > 277)
                {
                    MainCanvas.trackA[i] = MidiPlayer.randomInRange(0, 240);
                    MainCanvas.trackB[i] = 22 - MainCanvas.trackC[i];
                }
                else
                {
                    // Drift grows with the size bucket, so bucket 3 slides four times the base
                    // drift.
                    MainCanvas.trackB[i] += MainCanvas.trackD[i];
                    MainCanvas.trackA[i] += drift * (1 + MainCanvas.trackC[i]);
                }
                if (MainCanvas.trackA[i] > 240)
                {
                    MainCanvas.trackA[i] = 0;
                }
                else if (MainCanvas.trackA[i] < 0)
                {
                    MainCanvas.trackA[i] = 240;
                }
                int x = MainCanvas.trackA[i];
                int y = MainCanvas.trackB[i];
                // The frame offset comes from the drop's size bucket, 0..3.
                drawFrame(53, 0 + MainCanvas.trackC[i], 0, x, y);
            }
        }
        // The flash fires at most twice per cycle. When flashTimer reaches 2, a flash is drawn
        // unless randomInRange(0, 3) returns 0. At 0 a flash is always drawn and the timer
        // restarts at a random 80..250. The fill covers y 22 to 277, the band the drops use.
        if (MainCanvas.fxFlag == 1)
        {
            MainCanvas.flashTimer--;
            MainCanvas.graphics2.setColor(0x00FFFFFF);
            if (MainCanvas.flashTimer == 2)
            {
                int flash = MidiPlayer.randomInRange(0, 3);
                if (flash != 0)
                {
                    MainCanvas.graphics2.fillRect(0, 22, 240, 255);
                }
            }
            if (MainCanvas.flashTimer == 0)
            {
                MainCanvas.graphics2.fillRect(0, 22, 240, 255);
                MainCanvas.flashTimer = MidiPlayer.randomInRange(80, 250);
            }
        }
    }

    /**
     * Places all 20 particles at one start point, 0x7800 and 0xA000, which become 120 and 160
     * after the >> 8 in updateParticles. Each particle gets a random direction and speed. The four
     * anim arrays must already hold 20 entries.
     */
    static final void initParticles() throws Exception
    {
        for (int i = 0; i < 20; ++i)
        {
            MainCanvas.animFrames[i] = 0x7800;
            MainCanvas.animTimes[i] = 0xA000;
            int speed;
            int angle;
            // The speed (1 or 2, times 10) scales both curve values, taken at the same angle, into
            // the x and y steps.
            int step = (speed = MidiPlayer.randomInRange(1, 2)) * 10;
            angle = MidiPlayer.randomInRange(0, 256);
            MainCanvas.animOffsets[i] = step * MidiPlayer.curveAValue(angle);
            MainCanvas.animStates[i]  = step * MidiPlayer.mirroredCurveA(angle);
        }
    }

    /**
     * Moves and draws the 20 particles only when fxSlot is positive and the screen is not 35 or
     * 36.
     */
    static final void updateParticles()
    {
        if (MainCanvas.fxSlot <= 0)
        {
            return;
        }
        if (MainCanvas.screenId == 35) return;
        if (MainCanvas.screenId == 36) return;
        for (int i = 0; i < 20; ++i)
        {
            int px = MainCanvas.animFrames[i] >> 8;
            int py;
            // A particle outside 0..240 by 0..277 pixels returns to the start point with its
            // velocity unchanged, so each particle repeats the same path.
            if ((py = MainCanvas.animTimes[i] >> 8) > 277
                    || py < 0
                    || px > 240
                    || px < 0)
            {
                MainCanvas.animFrames[i] = 0x7800;
                MainCanvas.animTimes[i] = 0xA000;
            }
            else
            {
                MainCanvas.animFrames[i] += MainCanvas.animOffsets[i];
                MainCanvas.animTimes[i] += MainCanvas.animStates[i];
            }
            int dispX = MainCanvas.animFrames[i] >> 8;
            int dispY = MainCanvas.animTimes[i] >> 8;
            // The frame is re-rolled on every draw, 2 plus randomInRange(0, 7), so particles
            // flicker.
            drawFrame(54, 2 + MidiPlayer.randomInRange(0, 7), 0, dispX, dispY);
        }
    }

}
