/*
 * Runs the in-level scene of a MIDP game canvas, with all state held in static fields. updateLevel
 * moves the level's actors, then eases and clamps the camera, counts down the shake, cutscene and
 * hint timers, and calls paintLevel. paintLevel fills coloured tile rectangles inside a screen
 * window whose size updateFade derives from eventTimerA. It then draws the perspective grid from
 * paintBackdrop and the actors in a fixed back-to-front order. switchLevel moves between views 0
 * and 1, carrying the hero's position into the player's x and snapping the camera. Positions are
 * 8.8 fixed point, so pixels shifted left by 8.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    static int state;
    static long frameTime;
    static int gameState;
    static String statusText;
    static String currentName;
    static Image[] uiImages;
    static int mapWidth2;
    static int mapHeight2;
    static Image[] images;
    static byte[] dataBuffer;
    static int gameMode;
    static int animCount;
    static SpriteSheet font;
    static SpriteNode cursorSprite;
    static SpriteNode arrowSprite;
    static SpriteNode ballSprite;
    static SpriteNode anchorSprite;
    static int fadeSteps;
    static int fadeDirection;
    static boolean busy;
    static boolean fadeDone;
    static SpriteNode backgroundSprite;
    static int actionCode;
    static int exitFlag;
    static int deathTimer;
    static int coinCount;
    static SpriteNode playerSprite;
    static int playerX;
    static int playerY;
    static int activeItem;
    static int itemPhase;
    static int targetSlot;
    static int dialogTimer;
    static SpriteNode animSprite2;
    static int hintTimer;
    static int stage;
    static int clickY;
    static int[] slotState;
    static int[] colorFlags;
    static int cutsceneTimer;
    static boolean alarmFlag;
    static int sceneId;
    static int hintPending;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static int minCameraX;
    static int maxCameraX;
    /**
     * Camera x used for tile and backdrop drawing, in 8.8 fixed point. It is cameraTargetX times
     * 178/256, clamped to minCameraX..maxCameraX. cameraTargetX is then rebuilt from it times
     * 367/256, and since 178*367/65536 is about 0.997, the pair stays nearly consistent after
     * clamping.
     */
    static int cameraX2;
    static int cameraY2;
    static int cameraTargetX;
    static int cameraTargetY;
    static int pendingTarget;
    /**
     * Scratch table of (x, y) pairs filled by paintBackdrop. Point row*columns+column sits at
     * index 2*point, with row 0 on the horizon and row j+1 on band j, so it needs at least
     * 2*columns*(bands+1) entries.
     */
    static int[] blendBuffer;
    static int levelIndex;
    static int[] levelMaxX;
    static int[] levelSpeedTable;
    static short[][] tileSrcX;
    static short[][] tileSrcY;
    static short[][] tileSizeX;
    static short[][] tileH;
    static int[][] tileColors;
    static int[][] columnIndex;
    static int[] columnCount2;
    static int colStart;
    static int colEnd;
    static byte[] horizonY;
    static byte[] layerSizes;
    static byte[] anchorX;
    static byte[] bandStyle;
    static byte[] anchorY;
    static int[][] bandColors;
    static int[] colorFg;
    static int[] colorBg;
    static Actor player;
    static Actor hero;
    static Actor cutsceneActor;
    static Actor bgLayer;
    static Actor backDoorActor;
    static Actor bossLayerA;
    static Actor bossLayerC;
    static Actor cameraTarget2;
    static Actor ballActor;
    static Actor boundaryPanel;
    static Actor bonusSprite;
    static Actor cameraTarget;
    static int cameraOffset;
    static int targetOffsetY;
    static Actor activeLayerA;
    static Actor activeActor;
    static int eventTimerA;
    static int eventTimerB;
    static int fadeMode;
    static boolean fadeReverse;
    /**
     * Screen window the level is drawn into, set by updateFade. A zero width or height makes
     * paintLevel only tick actors and draw nothing.
     */
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    static boolean paused;
    static int shakeX;
    static int shakeTimer;
    static int shakeDX;
    static int shakeDY;
    static Graphics graphics;
    /**
     * Per-key counters read by findFirstPositive, where only indices 1 to 4 are checked.
     */
    static byte[] keyStates;
    static boolean inputEnabled = false;
    static String hudText;

    /**
     * Sets the mode and resets animCount to 100. Mode 0 also switches the ball actor to mode 1 if
     * one exists. Mode 1 starts animation 16 on playerSprite, so playerSprite must already exist
     * for that case.
     */
    static final void setState2(int n) {
        gameMode = n;
        animCount = 100;
        if (gameMode == 0 && ballActor != null) {
            ballActor.mode = 1;
        } else if (gameMode == 1) {
            playerSprite.setAnimation(16);
        }
    }

    /**
     * Returns 0 to 3 for the first of keyStates[1..4] that is above zero, checked in that order,
     * or -1 if none is. With keys 2 and 4 both held, the result is 1, because index 2 is tested
     * first.
     */
    static final int findFirstPositive() {
        int n = -1;
        if (keyStates[1] > 0) {
            n = 0;
        } else if (keyStates[2] > 0) {
            n = 1;
        } else if (keyStates[3] > 0) {
            n = 2;
        } else if (keyStates[4] > 0) {
            n = 3;
        }
        return n;
    }

    /**
     * Arms the window animation in mode 0 with eventTimerA at 4 and pauses level switching. In
     * scenes 11 and 12 it also wraps the player's x by 61440, which is 240 << 8, one 240-pixel
     * screen width.
     */
    static final void beginFadeOut() {
        eventTimerA = 4;
        fadeMode = 0;
        fadeReverse = false;
        paused = true;
        if (clickY == 11 || clickY == 12) {
            final int n = levelSpeedTable[levelIndex];
            // Shift binds looser than minus, so the bound below is (n - 240) << 8. For n = 960 a
            // player beyond pixel 720 is pulled back 240 pixels, and one before pixel 240 is
            // pushed forward 240.
            if (player.posX < 61440) {
                player.posX += 61440;
            } else if (player.posX > n - 240 << 8) {
                player.posX -= 61440;
            }
        }
    }

    /**
     * Arms the window animation in mode 1. eventTimerB at 12 holds updateFade back, because the
     * window is only recomputed once eventTimerB is negative.
     */
    static final void beginFadeIn() {
        eventTimerA = 4;
        eventTimerB = 12;
        fadeMode = 1;
        fadeReverse = true;
    }

    /**
     * Recomputes the level window from eventTimerA while it is non-negative and eventTimerB is
     * negative. Progress runs 0 to 4: mode 0 uses 4 - eventTimerA and mode 1 uses eventTimerA
     * itself.
     */
    static final void updateFade() {

        if (eventTimerA >= 0 && eventTimerB < 0) {
            int fadeProgress;
            if (fadeMode == 0) {
                fadeProgress = 4 - eventTimerA;
            } else {
                fadeProgress = eventTimerA;
            }

            if (sceneId == 16) {
                clipW = 240;
                // The window height is a quarter of the full height per progress step and stays
                // centred vertically. For example, progress 2 outside scene 16 gives clipH 36 and
                // clipY 148 - 18 = 130.
                clipH = 96 * fadeProgress / 4;
                clipX = 0;
                clipY = 118 - clipH / 2;
            } else {
                clipW = 240;
                clipH = 72 * fadeProgress / 4;
                clipX = 0;
                clipY = 148 - clipH / 2;
            }

            // Progress 0 in mode 1 means a closed window. At that point the pause set by
            // beginFadeOut is lifted once, with the hero set to state 4, and every slot whose
            // colour flag is 0 is cleared.
            if (fadeMode == 1 && fadeProgress == 0) {
                if (paused) {
                    paused = false;
                    hero.setState(4);
                }

                for (int i = 0; i < 16; i++) {
                    if (colorFlags[i] == 0) {
                        slotState[i] = 0;
                    }
                }
            }

            // This one scene and stage combination raises the alarm and clears any pending hint as
            // the window finishes closing.
            if (fadeMode == 1 && sceneId == 3 && stage == 24) {
                if (fadeProgress == 0) {
                    alarmFlag = true;
                    hintPending = 0;
                }
            }
        }
    }

    /**
     * Draws the loading screen through the static graphics field rather than the parameter, so
     * that field must be set first.
     */
    public static final void paintLoading(Graphics graphics) {
        GameScreen.graphics.setClip(0, 0, 240, 298);
        GameScreen.graphics.setColor(17794);
        GameScreen.graphics.fillRect(0, 0, 240, 50);
        // Sixteen blended bands with weights 0, 16, ..., 240 out of 256. Row tops are 50 +
        // i*216/16, for example 50, 63, 77, so each 14-pixel band fills the 13- or 14-pixel step
        // without gaps.
        for (int i = 0; i < 16; ++i) {
            GameScreen.graphics.setColor(blendColor(4436735, 10672639, i * 256 / 16));
            GameScreen.graphics.fillRect(0, 50 + i * 216 / 16, 240, 14);
        }
        GameScreen.graphics.setColor(17794);
        GameScreen.graphics.fillRect(0, 266, 240, 32);
        GameScreen.font.setStyle(5);
        GameScreen.font.drawString(GameScreen.graphics, "LOADING", 4, 282, 6);
        GameScreen.drawBox(7, 72, 169, 168, 16777215, false);
        GameScreen.font.setStyle(1);
        GameScreen.font.drawString(GameScreen.graphics, GameScreen.hudText, 91, 156, 3);
        GameScreen.graphics.setColor(16777215);
        GameScreen.graphics.fillTriangle(176, 182, 191, 187, 176, 170);
        GameScreen.graphics.setColor(5263464);
        GameScreen.graphics.drawLine(177, 182, 191, 187);
        GameScreen.graphics.drawLine(177, 170, 191, 187);
        GameScreen.drawSpriteAt(47, 0, 0, 239, 297);
    }

    /**
     * Draws the title menu: a per-row gradient, an image, and two looping sprites that pick a new
     * random animation whenever their current one ends.
     */
    public static final void paintMenu(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 298);
        graphics.setColor(17794);
        graphics.fillRect(0, 0, 240, 59);
        // Red and green are 8.8 fixed point and fall by 113 and 46 per row. Over the 209 rows from
        // 59 to 267, red goes from 161 to 68 and green from 217 to 179, while blue stays at 255.
        int red = 41216;
        int green = 55552;
        int base = 0;
        for (int y = 59; y < 268; ++y) {
            graphics.setColor(red >> 8, green >> 8, 255);
            graphics.fillRect(0, y, 240, 1);
            red -= 113;
            green -= 46;
        }
        // Anchor 20 is TOP|LEFT in MIDP, so the image's top-left corner sits at (20, 0). Anchor 33
        // below is BOTTOM|HCENTER.
        graphics.drawImage(GameScreen.uiImages[1], 20, base, 20);
        if (GameScreen.arrowSprite.isAnimDone()) {
            GameScreen.arrowSprite.setAnimation(SoundPlayer.random(2, 17));
        }
        GameScreen.arrowSprite.render(graphics);
        GameScreen.arrowSprite.advanceFrame();
        if (GameScreen.ballSprite.isAnimDone()) {
            GameScreen.ballSprite.setAnimation((SoundPlayer.random(0, 2) == 0) ? 20 : 22);
        }
        GameScreen.ballSprite.render(graphics);
        GameScreen.ballSprite.advanceFrame();
        graphics.setColor(17794);
        graphics.fillRect(0, 268, 240, 30);
        graphics.drawImage(GameScreen.uiImages[2], 120, 296, 33);
    }

    /**
     * Paints the cutscene actor into the 234-pixel play area and updates it first only in state
     * 33. While playerSprite plays an animation below 16, a framed panel is drawn under the actor,
     * and the sprite is drawn on top with input disabled.
     */
    static final void paintGame() throws Exception {
        if (cutsceneActor == null) {
            return;
        }
        if (state == 33) {
            cutsceneActor.update();
        }
        graphics.setClip(0, 22, 240, 234);
        if (playerSprite.animIndex != -1 && playerSprite.animIndex < 16) {
            drawPanel(0, 196, 171, 38, 38, 16777215);
            drawSpriteAt(11, 12, 0, 203, 176);
        }
        cutsceneActor.paint(0, 0, 0, 0);
        if (playerSprite.animIndex != -1 && playerSprite.animIndex < 16) {
            GameScreen.inputEnabled = false;
            // playerX and playerY are whole pixels, and the sprite origin takes 8.8 values.
            playerSprite.originX = playerX << 8;
            playerSprite.originY = playerY << 8;
            playerSprite.draw(GameScreen.graphics);
            playerSprite.advanceFrame();
        }
    }

    /**
     * Game logic runs only in state 33 with no coins outstanding. Painting always follows, and
     * paintLevel itself returns early while coinCount is positive.
     */
    static final void updateLevel() throws Exception {
        if (state == 33 && coinCount <= 0) {
            if (!paused) {
                // Hero side 0 or 1 moves to view 1, and side 2 or 3 to view 0, each only when that
                // view is not already active. No switch happens while paused.
                if (hero.side != 0 && hero.side != 1 || levelIndex == 1) {
                    if ((hero.side == 2 || hero.side == 3) && levelIndex != 0) {
                        switchLevel(0);
                    }
                } else {
                    switchLevel(1);
                }
            }
            if (player != null) {
                player.update();
            }
            if (bgLayer != null) {
                bgLayer.update();
            }
            if (backDoorActor != null) {
                backDoorActor.update();
            }
            if (bossLayerA != null) {
                bossLayerA.update();
            }
            if (bossLayerC != null) {
                bossLayerC.update();
            }
            if (cameraTarget2 != null) {
                cameraTarget2.update();
            }
            if (boundaryPanel != null) {
                boundaryPanel.update();
            }
            if (bonusSprite != null) {
                bonusSprite.update();
            }
            updateObjects(0);
            int targetX;
            // A pending target jumps the goal to the current cameraTargetX for one frame, so the
            // camera holds still. After that it follows cameraTarget plus its offset again.
            if (pendingTarget != -1) {
                targetX = cameraTargetX;
                pendingTarget = -1;
            } else {
                targetX = cameraTarget.posX + cameraOffset;
            }
            // ease the camera a third of the way towards its target
            int step;
            // Gaps of one unit or less are closed in full, so the easing cannot stall. For
            // example, a gap of 900 moves 300 this frame.
            if (Math.abs(step = targetX - cameraTargetX) > 1) {
                step /= 3;
            }
            cameraTargetX += step;
            // During a shake, shakeDX flips between -1 and 1 each frame, adding one pixel left or
            // right to the camera target.
            cameraTargetX += shakeDX << 8;
            cameraX2 = cameraTargetX * 178 >> 8;
            if (cameraX2 < minCameraX) {
                cameraX2 = minCameraX;
            } else if (cameraX2 > maxCameraX) {
                cameraX2 = maxCameraX;
            }
            cameraTargetX = cameraX2 * 367 >> 8;
            // Bit 0 of shakeX shakes horizontally and bit 1 vertically. When shakeTimer drops
            // below zero, the shake is cleared entirely.
            if (shakeTimer >= 0) {
                shakeTimer--;
                if (shakeTimer < 0) {
                    shakeDX = 0;
                    shakeDY = 0;
                    shakeX = 0;
                } else {
                    if ((shakeX & 1) != 0) {
                        shakeDX = shakeDX < 0 ? 1 : -1;
                    }
                    if ((shakeX & 2) != 0) {
                        shakeDY = shakeDY < 0 ? 1 : -1;
                    }
                }
            }
            // When the cutscene timer runs out in mode 15, the active item is reset. A chosen
            // target slot then starts a 6-frame hint blink; otherwise a dialog timer, an animation
            // and event 46 begin.
            if (cutsceneTimer >= 0) {
                cutsceneTimer--;
                if (cutsceneTimer < 0 && gameMode == 15) {
                    Actor.globalState = 0;
                    activeItem = -1;
                    itemPhase = 0;
                    if (targetSlot != -1) {
                        hintTimer = 6;
                    } else {
                        dialogTimer = 30;
                        animSprite2.setAnimation(1);
                        triggerEvent(46, 0);
                    }
                }
            }
            if (hintTimer >= 0) {
                hintTimer--;
            }
        }
        paintLevel();
    }

    /**
     * Offsets are given in pixels and stored as 8.8 fixed point. cameraOffset is added to the
     * target's x each frame in updateLevel.
     */
    static final void setFollowTarget(final Actor cameraTarget, final int n, final int n2) {
        GameScreen.cameraTarget = cameraTarget;
        GameScreen.cameraOffset = n << 8;
        GameScreen.targetOffsetY = n2 << 8;
    }

    /**
     * Starts a shake with the given axis bits and duration in frames. Each active axis begins at
     * -1, and updateLevel alternates it from there.
     */
    static final void setShake(final int shakeX, final int shakeTimer) {
        GameScreen.shakeX = shakeX;
        GameScreen.shakeTimer = shakeTimer;
        if ((GameScreen.shakeX & 0x1) != 0x0) {
            GameScreen.shakeDX = -1;
        }
        if ((GameScreen.shakeX & 0x2) != 0x0) {
            GameScreen.shakeDY = -1;
        }
    }

    /**
     * With an empty window, the actors that paint here are ticked but not drawn. Otherwise this
     * draws tiles, backdrop, actors and frame lines, in that order.
     */
    static final void paintLevel() throws Exception {
        if (coinCount > 0) {
            return;
        }
        if (clipW == 0 || clipH == 0) {
            if (bgLayer != null) {
                bgLayer.tick();
            }
            if (backDoorActor != null) {
                backDoorActor.tick();
            }
            if (bossLayerA != null) {
                bossLayerA.tick();
            }
            if (player != null) {
                player.tick();
            }
            if (cameraTarget2 != null) {
                cameraTarget2.tick();
            }
            return;
        }
        cursorSprite.animIndex = -1;

        // left is the world x of the window's left edge, and right adds only 16/22 of the width,
        // matching the scale used for actors.
        final int left = (cameraX2 >> 8) - (clipW >> 1);
        final int top = (cameraY2 >> 8) - (clipH >> 1);
        final int right = left + clipW * 16 / 22;

        final short[] srcX = tileSrcX[levelIndex];
        final short[] srcY = tileSrcY[levelIndex];
        final short[] sizeX = tileSizeX[levelIndex];
        final short[] sizeY = tileH[levelIndex];
        final int[] colors = tileColors[levelIndex];
        final int[] columns = columnIndex[levelIndex];
        final int count = columnCount2[levelIndex];
        // columnIndex maps coarse x buckets to start indices into the tile arrays. If its first
        // entry equals the tile count, no tiles are sorted by column and the ranged loop draws
        // nothing.
        if (columns[0] == count) {
            colStart = count;
            colEnd = count;
        } else {
            final int firstX = Math.max(left, 0);
            final int lastX = Math.max(right, 0);
            colStart = columns[firstX / 176];
            if (lastX / 128 + 1 < columns.length) {
                colEnd = columns[lastX / 128 + 1];
            } else {
                colEnd = count;
            }
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
        // The window is filled with a flat colour during a cutscene, or on odd hint frames. With
        // hintTimer started at 6 and decremented before painting, the frames at 5, 3 and 1 flash,
        // giving three blinks.
        if (cutsceneTimer >= 0 || (hintTimer >= 0 && (hintTimer & 0x1) != 0x0)) {
            graphics.setColor(16777215);
            graphics.fillRect(clipX, clipY, clipW, clipH);
            if (cutsceneTimer >= 0) {
                GameScreen.drawParticles();
            }
        } else {
            final int horizon = horizonY[levelIndex] - top;
            // the tiles before columns[0] are drawn whenever they are in the vertical range
            for (int i = 0; i < columns[0]; ++i) {
                final int y = srcY[i] + horizon;
                final short h = sizeY[i];
                if (y + h >= 0) {
                    if (y <= clipH) {
                        final int x = srcX[i] - left;
                        final short w = sizeX[i];
                        graphics.setColor(colors[i]);
                        graphics.fillRect(clipX + x, clipY + y, w, h);
                    }
                }
            }
            // Only tiles in colStart..colEnd are tested, and each is skipped unless it overlaps
            // the window both vertically and horizontally.
            for (int j = colStart; j < colEnd; ++j) {
                final int y = srcY[j] + horizon;
                final short h = sizeY[j];
                if (y + h >= 0) {
                    if (y <= clipH) {
                        final int x = srcX[j] - left;
                        final short w = sizeX[j];
                        if (x + w >= 0) {
                            if (x <= clipW) {
                                graphics.setColor(colors[j]);
                                graphics.fillRect(clipX + x, clipY + y, w, h);
                            }
                        }
                    }
                }
            }
            if (sceneId != 16) {
                graphics.setColor(colorBg[levelIndex]);
                graphics.drawLine(clipX, clipY + horizon, clipX + clipW, clipY + horizon);
            }
            paintBackdrop();
        }
        // Actor coordinates are in a space scaled by 16/22 of the screen. A 240-pixel window is
        // 174 units wide there, and its centre sits 87 units from the left.
        final int viewX = (cameraTargetX >> 8) - (clipW >> 1) * 16 / 22;
        final int viewY = (cameraTargetY >> 8) - (clipH >> 1) * 16 / 22;
        final int screenX = clipX * 16 / 22;
        final int screenY = clipY * 16 / 22;

        if (gameMode == 7) {
            GameScreen.drawRopeDog(screenX, screenY, viewX, viewY);
        }

        // Paint order sets the layering: background actors, the player, loose sprites, and then
        // the boundary panel and bonus sprite on top.
        if (bgLayer != null) {
            bgLayer.paint(screenX, screenY, viewX, viewY);
        }
        if (backDoorActor != null) {
            backDoorActor.paint(screenX, screenY, viewX, viewY);
        }
        if (bossLayerA != null) {
            bossLayerA.paint(screenX, screenY, viewX, viewY);
        }
        if (bossLayerC != null) {
            bossLayerC.paint(screenX, screenY, viewX, viewY);
        }
        if (cameraTarget2 != null) {
            cameraTarget2.paint(screenX, screenY, viewX, viewY);
        }
        if (player != null) {
            player.paint(screenX, screenY, viewX, viewY);
        }
        GameScreen.drawSprites(false, 0, screenX, screenY, viewX, viewY);
        if (boundaryPanel != null) {
            boundaryPanel.paint(screenX, screenY, viewX, viewY);
        }
        if (bonusSprite != null) {
            bonusSprite.paint(screenX, screenY, viewX, viewY);
        }
        // Frame lines are drawn outside the clipped window, so the clip is reset to the full
        // 240x298 screen first.
        if (gameMode != 15) {
            graphics.setClip(0, 0, 240, 298);
            if (sceneId == 16) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(5263464);
            }
            graphics.drawLine(clipX, clipY - 1, clipX + clipW, clipY - 1);
            graphics.drawLine(clipX, clipY + clipH, clipX + clipW, clipY + clipH);
            if (sceneId != 16) {
                graphics.drawLine(clipX, clipY + clipH + 1, clipX + clipW, clipY + clipH + 1);
            }
        } else {
            graphics.setClip(0, 0, 240, 298);
            graphics.setColor(16777215);
            graphics.drawLine(clipX, clipY + clipH, clipX + clipW, clipY + clipH);
        }
        if (gameMode == 7) {
            GameScreen.drawSwingMeter();
        }
    }

    /**
     * Draws a perspective grid below the horizon. Grid columns spaced layerSizes apart are
     * projected from the eye point (cameraOffsetX, cameraOffsetY) through each band depth, and
     * then joined into lines according to the level's style bytes.
     */
    static final void paintBackdrop() throws Exception {
        if (sceneId == 16) {
            return;
        }

        final int left = (cameraX2 >> 8) - (clipW >> 1) * 16 / 22;
        final int top = (cameraY2 >> 8) - (clipH >> 1) * 16 / 22;
        final int eyeX = cameraOffsetX;
        final int eyeY = cameraOffsetY - top;

        final byte horizon = horizonY[levelIndex];
        final byte spacing = layerSizes[levelIndex];
        final byte columns = anchorX[levelIndex];
        final int[] bands = bandColors[levelIndex];

        final int bgColor = colorBg[levelIndex];
        final int fgColor = colorFg[levelIndex];

        // For a non-negative left edge this rounds up to the first grid column inside the view.
        // For example, left 100 with spacing 16 gives column 7, at x 112 - 100 = 12.
        final int firstColumn = left / spacing + ((left % spacing != 0) ? 1 : 0);
        int nextX = firstColumn * spacing - left;

        // project each grid column from the eye point down through every band
        for (int i = 0; i < columns; i++) {
            blendBuffer[(i << 1) + 0] = nextX;
            blendBuffer[(i << 1) + 1] = horizon - top;
            final int dx = blendBuffer[(i << 1) + 0] - eyeX;
            final int dy = blendBuffer[(i << 1) + 1] - eyeY;

            final int angle = SoundPlayer.angle(dx, -dy);
            // An angle of exactly 192 keeps a column vertical. Otherwise it leans by the tangent
            // of its distance from 192, times the depth below the horizon, shifted right 8 bits,
            // to the side chosen by the angle.
            final int tilt = (angle >= 192) ? (angle - 192) : (192 - angle);

            for (int j = 0; j < bands.length; j++) {
                final int y = bands[j] + horizon - top;
                final int shift = SoundPlayer.tan(tilt) * -(y - (horizon - top)) >> 8;
                int x;
                if (angle == 192) {
                    x = blendBuffer[(i << 1) + 0];
                } else if (angle < 192) {
                    x = blendBuffer[(i << 1) + 0] + shift;
                } else {
                    x = blendBuffer[(i << 1) + 0] - shift;
                }
                final int point = (j + 1) * columns + i;
                blendBuffer[(point << 1) + 0] = x;
                blendBuffer[(point << 1) + 1] = y;
            }
            // The next column starts one spacing to the right of this column's horizon point, so
            // the projection only changes the lower points.
            nextX = blendBuffer[(i << 1) + 0] + spacing;
        }

        final byte style = bandStyle[levelIndex];
        // Style 0 draws a full-width line at every band depth. Style 1 joins neighbouring points
        // in columns of odd grid parity, and style 2 does so where grid parity matches band
        // parity, giving a checkerboard.
        if (style == 0) {
            for (int band = 0; band < bands.length; band++) {
                final int point = (band + 1) * columns;
                final int x1 = clipX;
                final int y1 = clipY + blendBuffer[(point << 1) + 1] * 22 / 16;
                final int x2 = clipX + clipW;
                final int y2 = y1;
                graphics.setColor(fgColor);
                graphics.drawLine(x1, y1, x2, y2);
                graphics.setColor(bgColor);
                graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
            }
        } else if (style == 1) {
            for (int band = 0; band < bands.length; band++) {
                for (int column = 0; column < columns; column++) {
                    final int point = (band + 1) * columns + column;
                    // Parity comes from the column's world grid index, (screen x + left) /
                    // spacing. The pattern therefore stays fixed to the world as the camera
                    // scrolls.
                    final int parity = ((blendBuffer[(column << 1) + 0] + left) / spacing) & 0x1;
                    if (parity != 0) {
                        final int x1 = clipX + blendBuffer[(point << 1) + 0] * 22 / 16;
                        final int y1 = clipY + blendBuffer[(point << 1) + 1] * 22 / 16;
                        int x2;
                        int y2;
                        // Column 0 has no left neighbour, so its segment runs to the window's left
                        // edge at the same height.
                        if (column != 0) {
                            x2 = clipX + blendBuffer[(point - 1 << 1) + 0] * 22 / 16;
                            y2 = clipY + blendBuffer[(point - 1 << 1) + 1] * 22 / 16;
                        } else {
                            x2 = clipX + 0;
                            y2 = clipY + blendBuffer[(point << 1) + 1] * 22 / 16;
                        }
                        // Only horizontal segments of non-zero length are drawn. Each gets a
                        // foreground line with a background line one pixel under it.
                        if (x1 != x2 && y1 == y2) {
                            graphics.setColor(fgColor);
                            graphics.drawLine(x1, y1, x2, y2);
                            graphics.setColor(bgColor);
                            graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
                        }
                    }
                }
            }
        } else if (style == 2) {
            for (int band = 0; band < bands.length; band++) {
                for (int column = 0; column < columns; column++) {
                    final int point = (band + 1) * columns + column;
                    final int parity = ((blendBuffer[(column << 1) + 0] + left) / spacing) & 0x1;
                    if (parity == (band & 0x1)) {
                        final int x1 = clipX + blendBuffer[(point << 1) + 0] * 22 / 16;
                        final int y1 = clipY + blendBuffer[(point << 1) + 1] * 22 / 16;
                        int x2;
                        int y2;
                        if (column != 0) {
                            x2 = clipX + blendBuffer[(point - 1 << 1) + 0] * 22 / 16;
                            y2 = clipY + blendBuffer[(point - 1 << 1) + 1] * 22 / 16;
                        } else {
                            x2 = clipX + 0;
                            y2 = clipY + blendBuffer[(point << 1) + 1] * 22 / 16;
                        }
                        if (x1 != x2 && y1 == y2) {
                            graphics.setColor(fgColor);
                            graphics.drawLine(x1, y1, x2, y2);
                            graphics.setColor(bgColor);
                            graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
                        }
                    }
                }
            }
        }
        // Connect between layers vertically (layer to layer)
        if (anchorY[levelIndex] == 0) {
            for (int column = 0; column < columns; column++) {
                final int upper = column;
                final int lower = bands.length * columns + column;
                final int x1 = clipX + blendBuffer[(upper << 1) + 0] * 22 / 16;
                final int x2 = clipX + blendBuffer[(lower << 1) + 0] * 22 / 16;
                final int y1 = clipY + blendBuffer[(upper << 1) + 1] * 22 / 16;
                final int y2 = clipY + blendBuffer[(lower << 1) + 1] * 22 / 16;
                graphics.setColor(bgColor);
                graphics.drawLine(x1, y1, x2, y2);
            }
        } else if (anchorY[levelIndex] == 1) {
            for (int column = 0; column < columns; column++) {
                for (int band = 0; band < bands.length; band++) {
                    if ((band & 0x1) == 0x0) {
                        final int upper = (band == 0) ? column : ((band - 1) * columns + column);
                        final int lower = band * columns + column;
                        final int x1 = clipX + blendBuffer[(upper << 1) + 0] * 22 / 16;
                        final int x2 = clipX + blendBuffer[(lower << 1) + 0] * 22 / 16;
                        final int y1 = clipY + blendBuffer[(upper << 1) + 1] * 22 / 16;
                        final int y2 = clipY + blendBuffer[(lower << 1) + 1] * 22 / 16;
                        graphics.setColor(bgColor);
                        graphics.drawLine(x1, y1 + 1, x2, y2);
                    }
                }
            }
        } else if (anchorY[levelIndex] == 2) {
            for (int column = 0; column < columns; column++) {
                for (int band = 0; band < bands.length; band++) {
                    final int parity = ((blendBuffer[(column << 1) + 0] + left) / spacing) & 0x1;
                    if (parity == (band & 0x1)) {
                        final int upper = (band == 0) ? column : ((band - 1) * columns + column);
                        final int lower = band * columns + column;
                        final int x1 = clipX + blendBuffer[(upper << 1) + 0] * 22 / 16;
                        final int x2 = clipX + blendBuffer[(lower << 1) + 0] * 22 / 16;
                        final int y1 = clipY + blendBuffer[(upper << 1) + 1] * 22 / 16;
                        final int y2 = clipY + blendBuffer[(lower << 1) + 1] * 22 / 16;
                        graphics.setColor(bgColor);
                        graphics.drawLine(x1, y1 + 1, x2, y2);
                    }
                }
            }
        }
    }

    /**
     * Activates view 0 or 1. It maps the hero's x (view 0) or y (otherwise) onto the player's x,
     * then snaps the camera and visible tile range without easing, so hero, player and
     * cameraTarget must all be set.
     */
    static final void switchLevel(int view) {
        Actor layerActor = activeLayerA;
        Actor sourceActor = activeActor;
        levelIndex = view;
        // carry the player's position over, scaled to the new view's width
        if (view == 0) {
            // The source span is the map size times 16. For example, with mapWidth2 at 100 and
            // levelSpeedTable[0] at 480, a hero at pixel 800 maps to 800*480/1600 = 240.
            int span = mapWidth2 * 16;
            int x = (hero.posX >> 8) * levelSpeedTable[view] / span;
            player.posX = x << 8;
            if (layerActor != null && sourceActor != null) {
                layerActor.posX = (sourceActor.posX >> 8) * levelSpeedTable[view] / span << 8;
            }
        } else {
            int span = mapHeight2 * 16;
            int x = (hero.posY >> 8) * levelSpeedTable[view] / span;
            player.posX = x << 8;
            if (layerActor != null && sourceActor != null) {
                layerActor.posX = (sourceActor.posY >> 8) * levelSpeedTable[view] / span << 8;
            }
        }
        // The camera is kept 120 pixels (30720 in 8.8) inside each end of the view's width from
        // levelMaxX.
        minCameraX = 30720;
        maxCameraX = (levelMaxX[view] << 8) - 30720;
        cameraTargetX = cameraTarget.posX + cameraOffset;
        cameraTargetY = horizonY[view] - 8 << 8;
        cameraX2 = cameraTargetX * 178 >> 8;
        cameraY2 = cameraTargetY;
        if (cameraX2 < minCameraX) {
            cameraX2 = minCameraX;
        } else if (cameraX2 > maxCameraX) {
            cameraX2 = maxCameraX;
        }
        cameraTargetX = cameraX2 * 367 >> 8;
        cameraTargetY = cameraY2;
        // These set the eye point that paintBackdrop projects grid columns from, 37 pixels above
        // this view's horizon.
        cameraOffsetX = 120;
        cameraOffsetY = -37 + horizonY[view];
        int left = (cameraX2 >> 8) - (clipW >> 1) * 16 / 22;
        int right = left + clipW * 16 / 22;
        int[] columns = columnIndex[view];
        int count = columnCount2[view];
        if (columns[0] == count) {
            colStart = count;
            colEnd = count;
            return;
        }
        // The same bucket lookup as paintLevel, so tiles are culled correctly on the first frame
        // after the switch.
        int first = (left < 0 ? 0 : left) / 176;
        int last = (right < 0 ? 0 : right) / 128 + 1;
        colStart = columns[first];
        if (last < columns.length) {
            colEnd = columns[last];
            return;
        }
        colEnd = count;
    }
}
