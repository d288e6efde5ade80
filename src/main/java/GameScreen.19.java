/*
 * Runs one frame of the play screen and routes touches for the menu and popup states around it. In
 * the game state, updateGameScreen runs scene scoring and the actor updates, then eases the camera
 * toward the actor chosen by setCameraTarget. It then marks tiles and calls renderGameScreen,
 * which draws background, actors, two tile layers and the sprite list inside a clip rectangle.
 * chooseWeather, initWeather and drawWeather must run in that order: the first sets the weather
 * fields, the second allocates the drop arrays and the third animates them, while initSparks and
 * drawSparks do the same for sparks. changeState reacts once per state change, and the pointer
 * handlers turn touches into key codes, sharing keyReleaseFlag with each other.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static int state;
    static boolean needsRedraw2;
    static long startTime;
    static int frameCount;
    static int subState;
    static String statusText;
    static int selectedIndex;
    static boolean initialized;
    static Image[] images;
    static byte[] bufferA;
    static byte[] bufferB;
    static byte[] bufferB2;
    static byte[] bufferD;
    static byte[] bufferZ;
    static Image backBuffer;
    static int score;
    static int level;
    static int gameMode;
    static int menuSelection;
    static Image[] iconImages;
    static boolean redrawRequested;
    static BitmapFont font;
    static byte[] saveData;
    static int popupType;
    static int popupTimer;
    static int popupResult;
    static int progressLevel;
    static int cursorIndex;
    static boolean soundOn;
    static boolean vibrationOn;
    static int[] statValues;
    /**
     * Only one of the tile buffers is cleared here, by updateGameScreen and only for its first 144
     * entries; bufferB2 being non-null is what switches tile marking and both tile layers on.
     */
    static short[] frameTable;
    static byte[] tileFlags;
    static int animFrame;
    static SpriteNode selectedNode;
    static int itemCount;
    static int itemIndex;
    static Actor petActor;
    static int celebrationMode;
    static String popupText;
    static int coinCount;
    static boolean popupVisible;
    static int clockHour;
    static int clockMinute;
    static int colWidth;
    static int columnCount;
    static int bonusTimer;
    static int coinStep;
    static int tileVariant;
    static SpriteNode bossSprite2;
    static int keyState;
    static int lastTileY;
    static boolean canSleep;
    static int optionParam;
    static SpriteNode cursorSprite2;
    static int targetX;
    static int targetY;
    static int chainIndex;
    static int[] costTable;
    static int[] rewardTable;
    static int balance;
    static boolean fireHeld;
    static int entryIndex;
    static int resultIndex;
    static byte[] dialogData;
    static int[] sparkX;
    static int[] sparkY;
    static int[] sparkVelY;
    static int[] sparkVelX;
    static int eventType;
    static int cutsceneTimer;
    /**
     * Camera position in 8.8 fixed point, kept by updateGameScreen within 0..maxCameraX and
     * 0..maxCameraY; renderGameScreen uses its whole part (shifted right by 8).
     */
    static int cameraX;
    static int cameraY;
    static int maxCameraX;
    static int maxCameraY;
    static int mapWidth;
    static int mapHeight;
    static SpriteNode activeListHead;
    static int sceneId;
    static Actor hero;
    static Actor dockUnit;
    static Actor extraLayerE;
    static Actor bossLayerB;
    static Actor bossLayerD;
    static Actor ballActor;
    static Actor cursorActor;
    static Actor boxLayer;
    static Actor guardLayer;
    static Actor bonusEntity;
    /**
     * Actor the camera follows. When null, both the camera easing and the render scroll aim at 0
     * and the stored offsets are ignored.
     */
    static Actor bridgeLayer;
    /**
     * Offset added to the followed actor's position, already shifted into 8.8 by setCameraTarget.
     */
    static int cameraOffsetX2;
    static int cameraOffsetY2;
    static int clipX2;
    static int clipY2;
    /**
     * A zero width or height makes renderGameScreen draw nothing at all.
     */
    static int clipWidth;
    static int clipHeight;
    /**
     * Per-drop arrays of 20 entries, allocated by initWeather for the current weatherType;
     * dropSpeed exists only for type 2.
     */
    static int[] dropX;
    static int[] dropY;
    static int[] dropSize;
    static int[] dropSpeed;
    /**
     * Counts down once per drawWeather call while lightningMode is 1; a flash fires at 2 (by
     * chance) and at 0.
     */
    static int flashTimer;
    static int weatherVariant;
    static int weatherType;
    static int lightningMode;
    /**
     * Rows of 10 bytes, read as five (weight, packed entry) pairs by chooseWeather.
     */
    static byte[] weatherTable;
    static Graphics graphics;
    /**
     * State seen by the previous changeState call, so that its switch runs only on the first call
     * after state changes.
     */
    static int lastState;
    /**
     * Touch zone the pointer went down on: 0 for none, 1 to 3 for the left three keys of the upper
     * row, 4 for the right column of either row, 5 to 7 for the left three keys of the lower row.
     */
    static int keyReleaseFlag = 0;
    static int heldKey = 0;
    static int nameKeyAction = 0;
    static int frisbeeTargetX;
    static int frisbeeTargetY;
    static int idleTimer2;
    static int registerCount;
    static int lastPopupType;
    /**
     * Set by the popup type 1 touch path whenever that popup's step has not yet reached 3.
     */
    static boolean hasMarker = false;
    /**
     * Flipped every time the pause state 35 or 45 is entered, and forced back to true by each type
     * 1 popup touch.
     */
    static boolean isPauseToggle = true;
    /**
     * Number of touches on the type 1 popup; reset to 0 when the popup state is entered with that
     * type.
     */
    static int popupStep = 0;

    /**
     * Advances the simulation only while state is 33 (logged as STATE_GAME). Tile marking and
     * rendering still run in every other state, so a paused screen keeps being redrawn without
     * moving actors or camera.
     */
    static final void updateGameScreen() throws Exception {
        if (state == 33) {
            // bufferZ is cleared only when the foreground tile buffer exists, because markTiles
            // and markSpriteTiles refill it below under the same condition.
            if (bufferB2 != null) {
                int index = 0;

                while(true) {
                    if (index >= 144) {
                        break;
                    }

                    bufferZ[index] = 0;
                    ++index;
                }
            }

            // Each of scenes 5, 12 and 7 has its own scoring pass; scene 5 also spawns its table
            // sprites before scoring.
            if (sceneId == 5) {
                spawnTableSprites();
                scoreCrossings(false);
            } else if (sceneId == 12) {
                scoreDodges(false);
            } else if (sceneId == 7) {
                scoreJumps(false);
            }

            // Actors update in a fixed order, each only if present; actors that read another
            // actor's position see this frame's value only if it updates earlier in this list.
            if (hero != null) {
                hero.update();
            }

            if (dockUnit != null) {
                dockUnit.update();
            }

            if (extraLayerE != null) {
                extraLayerE.update();
            }

            if (bossLayerB != null) {
                bossLayerB.update();
            }

            if (bossLayerD != null) {
                bossLayerD.update();
            }

            if (cursorActor != null) {
                cursorActor.update();
            }

            if (ballActor != null) {
                ballActor.update();
            }

            if (guardLayer != null) {
                guardLayer.update();
            }

            if (boxLayer != null) {
                boxLayer.update();
            }

            if (bonusEntity != null) {
                bonusEntity.update();
            }

            // Scene 14 skips the event step entirely. Type 4 with no coins left adjusts the leash,
            // type 5 moves one step and updates particles, and every other non-zero type,
            // including 4 with coins, updates the rope head. renderGameScreen repeats the same
            // test to pick the overlay.
            if (eventType != 0 && sceneId != 14) {
                if (coinCount <= 0 && eventType == 4) {
                    adjustLeash();
                } else if (eventType == 5) {
                    moveActorStep();
                    updateParticles2();
                } else {
                    updateRopeHead();
                }
            }

            // In game mode 8 the ball is pinned to the cursor after both have updated, so the
            // cursor's movement wins this frame.
            if (gameMode == 8) {
                ballActor.posX = cursorActor.posX;
                ballActor.posY = cursorActor.posY;
            }

            updateSpritesForEvent(1);
            int deltaX;
            int deltaY;
            // Target point is the followed actor's position plus the 8.8 offset, or 0 with no
            // actor.
            if (bridgeLayer != null) {
                deltaX = bridgeLayer.posX + cameraOffsetX2;
                deltaY = bridgeLayer.posY + cameraOffsetY2;
            } else {
                deltaX = 0;
                deltaY = 0;
            }

            // ease the camera towards the followed actor (8.8 fixed point)
            deltaX = deltaX - cameraX - 22528;
            // 22528 is 88 << 8, so the camera rests 88 whole units before the target on each axis.
            deltaY = deltaY - cameraY - 22528;
            // Differences larger than 1 are cut to a quarter, so the camera closes 1/4 of the gap
            // per frame: a gap of 4096 moves it 1024, then 768, and so on. A gap of exactly 1 or
            // -1 is applied whole so the camera does settle; negative gaps shift arithmetically,
            // so -3 becomes -1.
            if (Math.abs(deltaX) > 1) {
                deltaX >>= 2;
            }

            if (Math.abs(deltaY) > 1) {
                deltaY >>= 2;
            }

            cameraX += deltaX;
            cameraY += deltaY;
            // Clamping after the step keeps the camera within 0..max even if the target lies
            // beyond the map edge.
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > maxCameraX) {
                cameraX = maxCameraX;
            }

            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > maxCameraY) {
                cameraY = maxCameraY;
            }
        }

        // Runs in every state, after any update, so the marks match this frame's positions;
        // bufferZ was only zeroed above in state 33.
        if (bufferB2 != null) {
            if (hero != null) {
                hero.markTiles();
            }

            if (dockUnit != null) {
                dockUnit.markTiles();
            }

            if (extraLayerE != null) {
                extraLayerE.markTiles();
            }

            if (bossLayerB != null) {
                bossLayerB.markTiles();
            }

            if (bossLayerD != null) {
                bossLayerD.markTiles();
            }

            markSpriteTiles();
        }

        renderGameScreen();
    }

    // offsets are given in pixels and stored in 8.8 fixed point
    static final void setCameraTarget(Actor target, int offsetX, int offsetY) {
        bridgeLayer = target;
        cameraOffsetX2 = offsetX << 8;
        cameraOffsetY2 = offsetY << 8;
    }

    /**
     * Draws the scene clipped to the clip rectangle. Tile layers are placed by a scroll offset in
     * screen pixels, while actors and sprites are placed by viewX/viewY. Mapping between map units
     * and pixels uses the 22/16 scale throughout, and all divisions truncate toward zero.
     */
    static final void renderGameScreen() throws Exception {
        if (clipWidth != 0 && clipHeight != 0) {
            int camTileX = cameraX >> 8;
            int camTileY = cameraY >> 8;
            // Publishes the camera's whole-unit position for use outside this method.
            frisbeeTargetX = camTileX;
            frisbeeTargetY = camTileY;
            int scrollX;
            int scrollY;
            if (bridgeLayer != null) {
                scrollX = bridgeLayer.posX + cameraOffsetX2 >> 8;
                scrollY = bridgeLayer.posY + cameraOffsetY2 >> 8;
            } else {
                scrollX = 0;
                scrollY = 0;
            }

            // map units are scaled by 22/16 to screen pixels
            scrollX = (scrollX - camTileX) * 22 / 16 - (clipWidth >> 1);
            // Centers the followed point in the clip area. Example: focus 112 units past the
            // camera becomes 112 * 22 / 16 = 154 pixels, minus half of a 240 clip width gives a
            // scroll of 34.
            scrollY = (scrollY - camTileY) * 22 / 16 - (clipHeight >> 1);
            int maxScrollX = mapWidth - clipWidth;
            int maxScrollY = mapHeight - clipHeight;
            // The zero test comes first, so when the map is narrower than the clip area the
            // negative maximum is used instead of 0.
            if (scrollX < 0) {
                scrollX = 0;
            } else if (scrollX > maxScrollX) {
                scrollX = maxScrollX;
            }

            if (scrollY < 0) {
                scrollY = 0;
            } else if (scrollY > maxScrollY) {
                scrollY = maxScrollY;
            }

            graphics.setClip(clipX2, clipY2, clipWidth, clipHeight);
            int layerX = clipX2 - scrollX;
            int layerY = clipY2 - scrollY;
            // scrollTo must come before the background draw so the wrapped background uses this
            // frame's camera.
            scrollTo(camTileX, camTileY);
            drawWrappedBackground(layerX, layerY);
            int screenX = clipX2;
            int screenY = clipY2;
            // Screen-pixel origin of the view, passed to every actor draw.
            int viewX = camTileX * 22 / 16 + scrollX;
            int viewY = camTileY * 22 / 16 + scrollY;
            // Same origin in map units, via the inverse 16/22 scale; used by the damage popups and
            // guard effects, which take map coordinates.
            int mapViewX = camTileX + scrollX * 16 / 22;
            int mapViewY = camTileY + scrollY * 16 / 22;
            // A running cutscene timer blanks the clip area to white and shows the particles over
            // it, except in scene 8; actors drawn afterwards still appear on top.
            if (cutsceneTimer >= 0 && sceneId != 8) {
                graphics.setColor(16777215);
                graphics.fillRect(clipX2, clipY2, clipWidth, clipHeight);
                drawParticles();
            }

            if (dockUnit != null) {
                dockUnit.draw(screenX, screenY, viewX, viewY);
            }

            if (extraLayerE != null) {
                extraLayerE.draw(screenX, screenY, viewX, viewY);
            }

            if (bossLayerB != null) {
                bossLayerB.draw(screenX, screenY, viewX, viewY);
            }

            if (bossLayerD != null) {
                bossLayerD.draw(screenX, screenY, viewX, viewY);
            }

            if (hero != null) {
                hero.draw(screenX, screenY, viewX, viewY);
            }

            // Draw order sets stacking: background, the first actors, layer 1 sprites, the back
            // tile layer, the event overlay, low sprite-list nodes, the foreground tile layer, the
            // rest of the list and then the front actors.
            drawSprites(true, 1, screenX, screenY, viewX, viewY);
            if (bufferB2 != null) {
                drawTileLayer(bufferA, bufferB, layerX, layerY);
            }

            // Mirrors the event branch in updateGameScreen; the first argument is 18 only for
            // event type 5 and 12 otherwise.
            if (eventType != 0 && sceneId != 14) {
                if (coinCount <= 0 && eventType == 4) {
                    drawRopeOverlay(12, screenX, screenY, viewX, viewY);
                } else if (eventType == 5) {
                    drawRopeOverlay(18, screenX, screenY, viewX, viewY);
                } else {
                    drawRopeOverlay(12, screenX, screenY, viewX, viewY);
                }
            }

            // nodes below layer 4 are drawn under the foreground tiles
            SpriteNode node;
            // Walks the list along prev links and stops at the first node whose spareN is 4 or
            // more. Nodes with animIndex -1 are skipped but still walked past. The list must keep
            // spareN in rising order along prev, or a low node placed after a high one is drawn
            // above the foreground.
            for (node = activeListHead; node != null && node.spareN < 4; node = node.prev) {
                if (node.animIndex != -1) {
                    node.paint(graphics);
                    node.advanceFrame();
                }
            }

            if (sceneId == 5 || sceneId == 12 || sceneId == 7) {
                drawDamagePopups(screenX, screenY, mapViewX, mapViewY);
            }

            if (bufferB2 != null) {
                drawTileLayer(bufferB2, bufferD, layerX, layerY);
            }

            // Resumes from the node where the first walk stopped, so every node is painted once
            // per frame, in one of the two passes.
            for (SpriteNode upper = node; upper != null; upper = upper.prev) {
                if (upper.animIndex != -1) {
                    upper.paint(graphics);
                    upper.advanceFrame();
                }
            }

            if (cursorActor != null) {
                cursorActor.draw(screenX, screenY, viewX, viewY);
            }

            if (ballActor != null) {
                ballActor.draw(screenX, screenY, viewX, viewY);
            }

            if (guardLayer != null) {
                // Guard effects are drawn before the guard itself so the guard covers them.
                drawGuardEffects(screenX, screenY, mapViewX, mapViewY);
                guardLayer.draw(screenX, screenY, viewX, viewY);
            }

            if (boxLayer != null) {
                boxLayer.draw(screenX, screenY, viewX, viewY);
            }

            if (bonusEntity != null) {
                bonusEntity.draw(screenX, screenY, viewX, viewY);
            }

            // The second cursor sprite is skipped in game modes 15 and 16. It is also skipped
            // while needsRedraw2 is set, unless the mode is 17.
            if (cursorSprite2 != null && cursorSprite2.animIndex != -1 && (!needsRedraw2 || gameMode == 17) && gameMode != 16 && gameMode != 15) {
                // targetX/targetY are treated as 8.8 map units: scaled by 22/16, moved by the view
                // origin and screen origin (both shifted into 8.8) to get an 8.8 screen origin.
                cursorSprite2.originX = targetX * 22 / 16 - (viewX << 8) + (screenX << 8);
                cursorSprite2.originY = targetY * 22 / 16 - (viewY << 8) + (screenY << 8);
                cursorSprite2.paint(graphics);
                cursorSprite2.advanceFrame();
            }

            if ((sceneId == 6 || sceneId == 13 || sceneId == 9) && hero != null) {
                hero.drawExtras();
            }

            if (sceneId == 4) {
                drawHealthBar();
            }

            // Called last, so whatever drawCameraView draws lies over everything else in the clip
            // area.
            drawCameraView(screenX, screenY, viewX, viewY);
        }
    }

    // picks an entry of the given table row by a weighted random roll
    static final void chooseWeather(int row) {
        // Each pair in the row adds its weight to a running total and is chosen when the roll is
        // no greater than that total. If the roll exceeds the sum of all five weights, nothing is
        // changed. Example: weights 40, 30, ... with roll 55 passes the first pair (55 > 40) and
        // picks the second (55 <= 70).
        int roll = GameMath.random(0, 100);
        int total = 0;
        int index = row * 10;
        // Row r covers bytes r*10 up to r*10+9; index moves by 2 to skip each entry byte.
        while (index < (row + 1) * 10) {
            total += weatherTable[index];
            if (roll > total) {
                index += 2;
                continue;
            }
            byte entry = weatherTable[index + 1];
            // At progressLevel 27 or below the chosen entry is replaced by 0, giving variant 0,
            // weather type 0 and lightning mode 0.
            if (progressLevel <= 27) {
                entry = 0;
            }
            // Packed entry: bits 0-3 variant, bits 4-5 type, bits 6 and up lightning mode,
            // sign-extended from the byte. Example: 0x52 gives variant 2, type 1, lightning 1.
            weatherVariant = entry & 0xf;
            weatherType = entry >> 4 & 3;
            lightningMode = entry >> 6;
            return;
        }
    }

    /**
     * Reads weatherType and lightningMode, so it must run after chooseWeather and before
     * drawWeather touches the drop arrays. Type 0 allocates nothing.
     */
    static final void initWeather() {
        if (weatherType == 1) {
            dropX = new int[20];
            dropY = new int[20];
            dropSize = new int[20];
            // For type 1 a drop's size is both its line length and its fall per frame, so longer
            // drops fall faster.
            for (int i = 0; i < 20; i++) {
                dropX[i] = GameMath.random(0, 240);
                dropY[i] = GameMath.random(22, 256);
                dropSize[i] = GameMath.random(10, 50);
            }
        } else if (weatherType == 2) {
            dropX = new int[20];
            dropY = new int[20];
            dropSpeed = new int[20];
            dropSize = new int[20];
            for (int i = 0; i < 20; i++) {
                dropX[i] = GameMath.random(0, 240);
                dropY[i] = GameMath.random(22, 256);
                // The raw speed picks one of four size frames and is then cut to a fall speed.
                // Example: 33 becomes size 3 and speed 6; 12 becomes size 0 and speed 2; 3 becomes
                // size 0, and its speed of 0 is raised to 1 so no flake hangs still.
                dropSpeed[i] = GameMath.random(3, 40);
                if (dropSpeed[i] < 15) {
                    dropSize[i] = 0;
                } else if (dropSpeed[i] < 25) {
                    dropSize[i] = 1;
                } else if (dropSpeed[i] < 32) {
                    dropSize[i] = 2;
                } else {
                    dropSize[i] = 3;
                }
                dropSpeed[i] /= 5;
                if (dropSpeed[i] == 0) {
                    dropSpeed[i] = 1;
                }
            }
        }
        if (lightningMode == 1) {
            // Lightning only sets the first flash delay here; drawWeather counts it down.
            flashTimer = 100;
        }
    }

    /**
     * Skipped when celebrationMode is 1 and in states 35 and 36. Any other celebration mode above
     * 0 draws both weather and sparks, because drawSparks only requires a mode above 0.
     */
    static final void drawWeather() {
        if (celebrationMode == 1) {
            return;
        }
        if (state != 35 && state != 36) {
            int drift = 0;
            if (weatherType != 0) {
                int focusX;
                if (bridgeLayer != null) {
                    focusX = bridgeLayer.posX + cameraOffsetX2;
                } else {
                    focusX = 0;
                }
                // drops drift against the camera movement
                drift = focusX - cameraX - 22528;
                if (Math.abs(drift) > 1) {
                    drift = -(drift / 9 >> 8);
                }
                // With the camera clamped at either edge the view does not scroll, so drift is
                // zeroed.
                if (cameraX <= 0 || cameraX >= maxCameraX) {
                    drift = 0;
                }
            }
            if (weatherType == 1) {
                graphics.setColor(8361628);
                for (int i = 0; i < 20; i++) {
                    // Drops past the bottom restart at a random column just above the top of the
                    // area at 22, offset by their size, so they slide in from the top.
                    if (dropY[i] > 256) {
                        dropX[i] = GameMath.random(0, 240);
                        dropY[i] = 22 - dropSize[i];
                    } else {
                        dropY[i] += dropSize[i];
                        dropX[i] += drift;
                    }
                    // Horizontal wrap keeps drifting drops inside 0..240.
                    if (dropX[i] > 240) {
                        dropX[i] = 0;
                    } else if (dropX[i] < 0) {
                        dropX[i] = 240;
                    }
                    int x = dropX[i];
                    int top = dropY[i];
                    int bottom = dropY[i] + dropSize[i];
                    graphics.drawLine(x, top, x, bottom);
                }
            } else if (weatherType == 2) {
                for (int i = 0; i < 20; i++) {
                    if (dropY[i] > 256) {
                        dropX[i] = GameMath.random(0, 240);
                        dropY[i] = 22 - dropSize[i];
                    } else {
                        dropY[i] += dropSpeed[i];
                        // Larger flakes drift more: size 3 moves four times the base drift.
                        dropX[i] += drift * (1 + dropSize[i]);
                    }
                    if (dropX[i] > 240) {
                        dropX[i] = 0;
                    } else if (dropX[i] < 0) {
                        dropX[i] = 240;
                    }
                    int x = dropX[i];
                    int y = dropY[i];
                    // The flake's size selects the frame of image set 55.
                    drawFrame(55, 0 + dropSize[i], 0, x, y);
                }
            }
            if (lightningMode == 1) {
                flashTimer--;
                graphics.setColor(16777215);
                // At 2 the area flashes white unless the random roll is 0, a pre-flash before the
                // sure flash at 0.
                if (flashTimer == 2 && GameMath.random(0, 3) != 0) {
                    graphics.fillRect(0, 22, 240, 234);
                }
                if (flashTimer == 0) {
                    // The flash fills 240 by 234 pixels from y 22, and the next flash is scheduled
                    // 80 to 250 calls later.
                    graphics.fillRect(0, 22, 240, 234);
                    flashTimer = GameMath.random(80, 250);
                }
            }
        }
    }

    /**
     * Starts all 20 sparks at (120, 149) in 8.8 fixed point with a speed of 10 or 20 in a random
     * direction. The spark arrays must already hold at least 20 entries.
     */
    static final void initSparks() throws Exception {
        for (int i = 0; i < 20; i++) {
            sparkX[i] = 30720;
            sparkY[i] = 38144;
            int speed = GameMath.random(1, 2) * 10;
            int angle = GameMath.random(0, 256);
            sparkVelX[i] = speed * GameMath.cos(angle);
            sparkVelY[i] = speed * GameMath.sin(angle);
        }
    }

    static final void drawSparks() {
        if (celebrationMode <= 0) {
            return;
        }
        if (state != 35 && state != 36) {
            for (int i = 0; i < 20; i++) {
                int x = sparkX[i] >> 8;
                int y = sparkY[i] >> 8;
                // Sparks move only while their whole position lies within 0..240 by 0..256. Once
                // out, they return to the start point without moving that call, so the burst
                // repeats forever.
                if (y <= 256 && y >= 0 && x <= 240 && x >= 0) {
                    sparkX[i] += sparkVelX[i];
                    sparkY[i] += sparkVelY[i];
                } else {
                    sparkX[i] = 30720;
                    sparkY[i] = 38144;
                }
                int drawX = sparkX[i] >> 8;
                int drawY = sparkY[i] >> 8;
                // A random frame from 2 upward each call makes the sparks flicker.
                drawFrame(56, 2 + GameMath.random(0, 7), 0, drawX, drawY);
            }
        }
    }

    final void showRegisterSound() {
        clearRegions();
        // Line height is the font's first data byte read as unsigned, plus 1.
        int lineHeight = (font.data[0] & 255) + 1;

        for(int row = 0; row < 2; ++row) {
            // Two touch regions stacked one line apart, with ids 2 and 3, which showTouchSound
            // maps back to choices 0 and 1.
            addRegion(100, 149 + row * lineHeight, 200, lineHeight, 2 + row);
        }

        System.out.println("registerSoundConfirm");
    }

    final void showTouchSound() {
        System.out.println("touchSoundConfirm");
        int regionId = getTouchedRegionId();
        switch(regionId) {
            case 2:
            case 3:
                // A touch on either region sets nameKeyAction to 53, the code a press on the right
                // column sends, and records which row was chosen; any other region is ignored.
                nameKeyAction = 53;
                menuSelection = regionId - 2;
            default:
        }
    }

    /**
     * Uses fall-through on purpose: entering 17 also runs the 19 path (showMainMenuQuit), 18 falls
     * into 20, 35 into 45 and 36 into 46. Each pair therefore shares one setup, and every state
     * without its own case registers the soft keys.
     */
    public final void changeState() {
        if (lastState != state) {
            switch(state) {
                case 11:
                    System.out.println("STATE_SOUND_SCREEN_INIT");
                    showRegisterSound();
                    break;
                case 12:
                    System.out.println("STATE_SOUND_SCREEN");
                    break;
                case 13:
                    System.out.println("STATE_TITLE_SCREEN_INIT");
                    registerPressAnyKey();
                    break;
                case 14:
                    System.out.println("STATE_TITLE_SCREEN");
                    break;
                case 15:
                    System.out.println("STATE_MAIN_MENU_INIT");
                    showMainMenu();
                    break;
                case 16:
                    System.out.println("STATE_MAIN_MENU");
                    showMainMenu();
                    break;
                case 17:
                    System.out.println("STATE_CONFIRMATION_EXIT_INIT");
                case 19:
                    System.out.println("STATE_CONFIRMATION_RESET_INIT");
                    showMainMenuQuit();
                    break;
                case 18:
                    System.out.println("STATE_CONFIRMATION_EXIT");
                case 20:
                    System.out.println("STATE_CONFIRMATION_RESET");
                    break;
                case 23:
                    System.out.println("STATE_OPTION_MENU_INIT");
                    showOptionMenu();
                    break;
                case 24:
                    System.out.println("STATE_OPTION_MENU");
                    lastPopupType = -1;
                    showOptionMenu();
                    break;
                case 33:
                    System.out.println("STATE_GAME");
                    lastPopupType = -3;
                    break;
                case 34:
                    System.out.println("STATE_GAME_POPUP");
                    // Popup type 1 only resets its touch step, type 11 registers its close area,
                    // and all other types show the popup.
                    switch(popupType) {
                        case 1:
                            popupStep = 0;
                            break;
                        case 11:
                            registerPopupClose();
                            break;
                        default:
                            showPopUp();
                    }
                    break;
                case 35:
                    System.out.println("STATE_GAME_PAUSE");
                case 45:
                    System.out.println("STATE_VET_PAUSE");
                    showMainMenuAlt();
                    // Entering either pause state flips isPauseToggle, so it alternates on every
                    // entry into pause.
                    if (isPauseToggle) {
                        isPauseToggle = false;
                    } else {
                        isPauseToggle = true;
                    }
                    break;
                case 36:
                    System.out.println("STATE_GAME_PAUSE_CONFIRM");
                case 46:
                    System.out.println("STATE_VET_PAUSE_CONFIRM");
                    showMainMenuAlt2();
                    break;
                case 42:
                    System.out.println("STATE_VET_ENTRY");
                    registerVetEntry();
                    break;
                case 44:
                    System.out.println("STATE_VET_RESULT");
                    registerBackdrop();
                    break;
                default:
                    registerSoftKeys();
            }
        }

        // Updated after the switch, so a state set inside a handler is treated as already seen on
        // the next call.
        lastState = state;
    }

    /**
     * Sends a touch to the handler of the current state. States 17 and 19 leave the switch by
     * break and reach the final log line; every other case returns early.
     */
    protected final void touchStateChanged() {
        switch(state) {
            case 11:
                System.out.println("aaSTATE_SOUND_SCREEN_INIT");
                return;
            case 12:
                System.out.println("aaSTATE_SOUND_SCREEN");
                showTouchSound();
                return;
            case 13:
                System.out.println("aaSTATE_TITLE_SCREEN_INIT");
                return;
            case 14:
                System.out.println("aaSTATE_TITLE_SCREEN");
                onMainMenuTouch();
                return;
            case 15:
                System.out.println("aaSTATE_MAIN_MENU_INIT");
                return;
            case 16:
                System.out.println("aaSTATE_MAIN_MENU");
                handleMainMenuTouch();
                return;
            case 17:
                System.out.println("aaSTATE_CONFIRMATION_EXIT_INIT");
                break;
            case 18:
                System.out.println("aaSTATE_CONFIRMATION_EXIT");
            case 20:
                System.out.println("aaSTATE_CONFIRMATION_RESET");
                handleMenuTouchB();
                return;
            case 19:
                break;
            case 23:
                System.out.println("aaSTATE_OPTION_MENU_INIT");
                return;
            case 24:
                System.out.println("aaSTATE_OPTION_MENU");
                handleMenuSelect();
                return;
            case 33:
                // Errors from the game-state touch path are caught and logged, so a failing touch
                // does not escape the touch callback.
                try {
                    System.out.println("aaSTATE_GAME");
                    startGame();
                    updatePopup2();
                } catch (Exception error) {
                    System.out.println("error touch start game : " + error.toString());
                }
                return;
            case 34:
                System.out.println("aaSTATE_GAME_POPUP");
                switch(popupType) {
                    case 1:
                        System.out.println("aaPOPUP_TYPE_SELECT");
                        // The step counts touches on this popup: touches 1 and 2 go to
                        // touchMainMenu, and touch 3 registers the main menu instead.
                        ++popupStep;
                        if (popupStep == 3) {
                            registerMainMenu();
                        } else {
                            touchMainMenu();
                            hasMarker = true;
                            idleTimer2 = 0;
                        }

                        isPauseToggle = true;
                        break;
                    case 11:
                        System.out.println("aaPOPUP_TYPE_MINIGAME_END_LOSE");
                        handleTouchPetChoice();
                        lastPopupType = -3;
                        break;
                    default:
                        System.out.println("aaPOPUP_TYPE_SELECT default");
                        // The count grows on every touch of other popup types; only the touch made
                        // while it equals 3 shows the popup again, every other touch goes to
                        // handleKeyTouch.
                        if (registerCount == 3) {
                            showPopUp();
                        } else {
                            handleKeyTouch();
                        }

                        System.out.println("registerPOP==" + registerCount);
                        ++registerCount;
                }

                lastPopupType = -1;
                return;
            case 35:
                System.out.println("aaSTATE_GAME_PAUSE");
            case 45:
                System.out.println("aaSTATE_VET_PAUSE");
                handleMenuTouchC();
                lastPopupType = -3;
                idleTimer2 = 0;
                return;
            case 36:
                System.out.println("aaSTATE_GAME_PAUSE_CONFIRM");
            case 46:
                System.out.println("aaSTATE_VET_PAUSE_CONFIRM");
                handleMenuTouchD();
                return;
            case 42:
                System.out.println("aaSTATE_VET_ENTRY");
                touchVetEntry();
                return;
            case 44:
                System.out.println("aaSTATE_VET_RESULT");
                handleBalanceTouch();
                return;
            default:
                return;
        }

        System.out.println("aa");
    }

    /**
     * Screen layout: above y 298 there are no keys. From 298 to 322 the upper row has four
     * 60-pixel columns sending -6, 50, -7 and 53; below that the lower row sends 52, 56, 54 and
     * 53. The right column sends 53 in both rows and uses zone 4, and each press records its zone
     * in keyReleaseFlag.
     */
    protected final void onPointerPressed(int x, int y) {
        if (y < 298) {
            keyReleaseFlag = 0;
        } else if (y < 323) {
            if (x < 60) {
                // In pause states 35 and 45 the -6 key is not sent, but zone 1 is still recorded
                // so a drag off it still releases.
                if (state != 35 && state != 45) {
                    keyPressed(-6);
                    heldKey = -6;
                }

                keyReleaseFlag = 1;
            } else if (x < 120) {
                keyPressed(50);
                heldKey = 50;
                keyReleaseFlag = 2;
            } else if (x < 180) {
                // The -7 key is not sent in state 33 or in game mode 15; its zone is still
                // recorded.
                if (state != 33 && gameMode != 15) {
                    keyPressed(-7);
                    heldKey = -7;
                }

                keyReleaseFlag = 3;
            } else {
                keyPressed(53);
                heldKey = 53;
                keyReleaseFlag = 4;
            }
        } else if (x < 60) {
            keyPressed(52);
            heldKey = 52;
            keyReleaseFlag = 5;
        } else if (x < 120) {
            keyPressed(56);
            heldKey = 56;
            keyReleaseFlag = 6;
        } else if (x < 180) {
            keyPressed(54);
            heldKey = 54;
            keyReleaseFlag = 7;
        } else {
            keyPressed(53);
            heldKey = 53;
            keyReleaseFlag = 4;
        }

    }

    // releases the held soft key once the pointer leaves the key it went down on
    protected final void onPointerDragged(int x, int y) {
        // Leaving the key area resets the zone without a release call.
        if (y < 298) {
            keyReleaseFlag = 0;
        } else if (y < 323) {
            if (x < 60) {
                // The flag is cleared before pointerReleased, so later drags in the same zone do
                // not release again.
                if (keyReleaseFlag != 1) {
                    keyReleaseFlag = 0;
                    pointerReleased(x, y);
                }
            } else if (x < 120) {
                if (keyReleaseFlag != 2) {
                    keyReleaseFlag = 0;
                    pointerReleased(x, y);
                }
            } else if (x < 180) {
                if (keyReleaseFlag != 3) {
                    keyReleaseFlag = 0;
                    pointerReleased(x, y);
                }
            } else if (keyReleaseFlag != 4) {
                keyReleaseFlag = 0;
                pointerReleased(x, y);
            }
        } else if (y < 338) {
            if (x < 60) {
                if (keyReleaseFlag != 5) {
                    keyReleaseFlag = 0;
                    pointerReleased(x, y);
                }
            } else if (x < 120) {
                if (keyReleaseFlag != 6) {
                    keyReleaseFlag = 0;
                    pointerReleased(x, y);
                }
            } else if (x < 180) {
                if (keyReleaseFlag != 7) {
                    keyReleaseFlag = 0;
                    pointerReleased(x, y);
                }
            } else if (keyReleaseFlag != 4) {
                keyReleaseFlag = 0;
                pointerReleased(x, y);
            }
        } else {
            keyReleaseFlag = 0;
            pointerReleased(x, y);
        }

    }
}
