/*
 * Handles per-frame pointer input for the ball actor and paints the HUD strips, sharing all state
 * through static fields with the rest of the game. updateHandInput reads keyStates and works out
 * what lies under the ball actor through isTouching, findHoveredSlot and a tile lookup. On a
 * confirm press (keyStates[5] < 0) it opens popups, cards, hints or drives the two-gate sequence;
 * otherwise it only sets the hand state. paintHud repaints just the regions whose redrawFlags bits
 * are set, using drawStatBar to repaint only the changed span of each bar and drawSpriteAt to draw
 * frames through the shared iconSprite. setStage loads two clip rectangles from clipTable, and
 * every paint method needs graphics set beforehand.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Bottom-strip slot positions: slot i is drawn at x = 29 + i * 38, y = 292, so slot 2 sits at
     * x = 105.
     */
    private static final int IN_GAME_SPRITE_X = 29;
    private static final int IN_GAME_SPRITE_Y = 292;
    private static final int IN_GAME_SPRITE_INTERVAL = 38;

    private static final int BLACK = 0;
    private static final int WHITE = 16777215;

    private static final int PANEL_BG = 5263464;
    private static final int CARD_BG = 6326424;

    static int state;
    static boolean fullRedraw;
    static long frameTime;
    static int gameState;
    static String statusText;
    static AnimationData[] sprites2;
    static byte[] dataBuffer;
    static int loadStep;
    static Image[] images;
    static int gameMode;
    static int menuSelection;
    static int stateTimer;
    static int fadeSteps;
    static SpriteNode iconSprite;
    static SpriteNode headSprite;
    /**
     * Bitmask of HUD regions to repaint: 8 is the bottom action strip, 2 the logo and timer, 4 the
     * top stat panel, and 127 means everything; paintHud clears it when it finishes.
     */
    static int redrawFlags;
    static int barColor;
    /**
     * barValueA, barValueB and animFrame hold the last drawn pixel lengths of the power, health
     * and stamina bars, so drawStatBar only repaints the difference.
     */
    static int barValueA;
    static int barValueB;
    static int animFrame;
    static int barWidth;
    static int barScale;
    /**
     * When not -1, forces the power and health bars to repaint; values 2 and 1 also make the power
     * or health bar blink.
     */
    static int cursorIndex;
    static int frameIndex;
    static int hintPrevious;
    static int actionCount;
    static byte[] actionData;
    static SpriteNode anchorSprite;
    static SpriteNode focusSprite;
    static int actionState;
    static int delayCounter;
    static int stage;
    static int alertCount;
    static int coinCount;
    static boolean endingShown;
    static SpriteNode cursorSprite2;
    static int targetX;
    static int targetY;
    static SpriteNode playerSprite;
    static int comboCount2;
    static byte[] costTable2;
    static int[] debrisX;
    static int[] debrisY;
    static int eventType;
    static Actor headAnchor;
    static int swingAccel;
    static SpriteNode[] sprites;
    /**
     * Slot arrays are parallel and indexed 0..15 by findHoveredSlot; slotState decides whether a
     * slot can be hovered and what a confirm does on it.
     */
    static int[] slotState;
    static int[] slotX;
    static int[] slotY;
    static int[] slotFrame;
    static int[] slotType;
    static int[] slotTimer;
    static int bonusLevel;
    static boolean alarmFlag;
    static int sceneId;
    static int hintPending;
    static Actor hero;
    static Actor dockUnit;
    static Actor extraLayerE;
    static Actor bossLayerB;
    static Actor bossLayerD;
    static Actor ballActor;
    static Actor cursorActor;
    static Actor bonusEntity;
    static Actor activeActor;
    static int currentStage;
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    static int clipX2;
    static int clipY2;
    static int clipWidth;
    static int clipHeight;
    /**
     * Holds two rows per stage, read by setStage as x, y, width and height.
     */
    static int[][] clipTable;
    static boolean paused;
    static Graphics graphics;
    /**
     * A positive entry means the key is held and a negative one a press event; writing -1 to
     * keyStates[5] makes the confirm branch below run as if pressed.
     */
    static byte[] keyStates;
    static int frameCount;
    static boolean needsRedraw;

    final static void updateHandInput() {
        System.out.println("update hand input ---------------$$$$$$$$000");
        // No input is processed while paused, or while the ball's first layer frame is -1.
        if (paused) {
            return;
        }
        if (ballActor.layerFrame(0) == -1) {
            return;
        }
        final int pressedKey = findFirstPositive();
        int touchType = -1;
        if (pressedKey != -1) {
            boolean handled = ballActor.applyInput(pressedKey, false);
            ballActor.inputDelay = 0;
            // An unconsumed key while keyStates[2] is held and actionData exists switches to state
            // 1, runs events and ends this frame's handling.
            if (!handled && keyStates[2] > 0 && actionData != null) {
                setState2(1);
                ballActor.handState = 0;
                runEvents(2, 0);
                return;
            }
        }
        int cardType = -1;
        int direction = -1;
        // Keys 7 to 10 map to (direction, card type) pairs (2,0), (3,0), (2,1) and (3,1); the
        // else-if order means the lowest held key wins.
        if (keyStates[7] > 0) {
            direction = 2;
            cardType = 0;
        } else if (keyStates[8] > 0) {
            direction = 3;
            cardType = 0;
        } else if (keyStates[9] > 0) {
            direction = 2;
            cardType = 1;
        } else if (keyStates[10] > 0) {
            direction = 3;
            cardType = 1;
        }
        if (direction != -1 && cardType != -1) {
            ballActor.applyDirection(direction, cardType, false);
        }
        // Classification runs only outside scene 14 while coinCount <= 0. When cursorActor exists
        // it suppresses every other test. Otherwise the first match wins in this order: bossLayerD
        // 2, the ball's own trail 4, bossLayerB 3, dockUnit 0, extraLayerE 1 (only when
        // actionState <= 0), then the hero overlap.
        if (sceneId != 14 && coinCount <= 0) {
            final boolean overHero = spritesOverlap(hero.layers[0], ballActor.layers[0]);
            if (cursorActor != null) {
                if (gameMode == 0 && isTouching(cursorActor, 0)) {
                    touchType = -2;
                }
            } else if (isTouching(bossLayerD, 1)) {
                touchType = 2;
            } else if (isTouching(ballActor, 1)) {
                touchType = 4;
            } else if (isTouching(bossLayerB, 1)) {
                touchType = 3;
            } else if (isTouching(dockUnit, 1)) {
                touchType = 0;
            } else if (isTouching(extraLayerE, 1)) {
                if (actionState <= 0) {
                    touchType = 1;
                }
            } else {
                if (overHero) {
                    if (activeActor != null) {
                        final int kind;
                        // Over the hero, the active actor's kind and action choose the type: kind
                        // 11 or 9 with action 9 give 2 or 3, kind 13 with headAnchor on the hero
                        // gives 4, and anything else gives 7.
                        if ((kind = activeActor.kind) == 11 && activeActor.action == 9) {
                            touchType = 2;
                        } else if (kind == 9 && activeActor.action == 9) {
                            touchType = 3;
                        } else if (kind == 13 && headAnchor == hero) {
                            touchType = 4;
                        } else {
                            touchType = 7;
                        }
                    } else {
                        touchType = 7;
                    }
                }
            }
        }
        int hoveredSlot = findHoveredSlot();
        // Tiles above 2 have a minimum stage in costTable2[tile - 3]; tile 5 checks costTable2[2],
        // and a lower stage makes the tile count as -1.
        int tile = tileAt(ballActor.posX, ballActor.posY);
        if (tile > 2 && stage < costTable2[tile - 3]) {
            tile = -1;
        }
        // hintPrevious tracks the gate sequence in scene 14: -1 idle, 1 after a gate is picked, 0
        // after the second pick, and -2 with eventType set replays a confirm on slot swingAccel.
        if (sceneId == 14) {
            if (hintPrevious == -2 && eventType != -1) {
                keyStates[5] = -1;
                hintPrevious = -1;
                if (swingAccel != -1) {
                    hoveredSlot = swingAccel;
                }
            } else if (hintPrevious == 1) {
                if (hoveredSlot != -1 && slotState[hoveredSlot] == 10) {
                    // Only slots whose slotTimer has nonzero upper 16 bits get the cursor
                    // animation; confirming sets bonusLevel to slot - 4, so slot 6 gives 2.
                    if ((slotTimer[hoveredSlot] >> 16) != 0) {
                        cursorSprite2.setAnimation(4);
                        targetX = slotX[hoveredSlot];
                        targetY = slotY[hoveredSlot];
                        if (keyStates[5] < 0) {
                            bonusLevel = hoveredSlot - 4;
                            hintPending = 15;
                            alarmFlag = true;
                        }
                    }
                } else {
                    cursorSprite2.currentAnimation = -1;
                }
                // A press on key 6 while the chosen gate's slotTimer is -1 resets the cursor and
                // injects a confirm on slot 0.
                if (keyStates[6] < 0) {
                    if (slotTimer[0 + frameIndex] == -1) {
                        eventType = -1;
                        cursorSprite2.currentAnimation = -1;
                        keyStates[5] = -1;
                        hoveredSlot = 0;
                    }
                }
            }
        }
        // Confirm actions happen only while the ball actor's action is 3 or 5.
        if (keyStates[5] < 0 && (ballActor.action == 3 || ballActor.action == 5)) {
            System.out.println("update hand input ---------------$$$$$$$$111");
            if (touchType == -2) {
                if (coinCount == 0) {
                    coinCount = -1;
                    endingShown = false;
                    System.out.println("*************** open pupup 10***************");
                    showPopup(0, 290, -1, 0, 5, 1, -1, -1);
                }
                comboCount2 = 100;
                ballActor.action = 10;
                // Bit 1 of the cursor actor's layer flags makes the ball turn before following it.
                if ((cursorActor.layers[0].flags & 1) != 0) {
                    ballActor.turn(-1, 1);
                }
                System.out.println("stadium 1 ------------------------");
                setState2(8);
                setFollowTarget2(cursorActor, 0, 0);
                Actor.playEffect(77);
            } else {
                if (hoveredSlot != -1) {
                    // Slot types 16 and 17 react only from stage 10, moving bonusEntity onto the
                    // slot and hiding the ball's layer.
                    if ((slotState[hoveredSlot] == 16 || slotState[hoveredSlot] == 17) && stage >= 10) {
                        if (sceneId != 4) {
                            System.out.println("openVisualSound -------&&&&&&&&&&& 6");
                            showTip(5, 167, -1);
                        }
                        bonusEntity.posX = slotX[hoveredSlot];
                        bonusEntity.posY = slotY[hoveredSlot];
                        ballActor.layers[0].currentAnimation = -1;
                        bonusEntity.layers[0].setAnimation(4);
                        slotTimer[hoveredSlot] = 10;
                        return;
                    }
                    if (slotState[hoveredSlot] == 5) {
                        if (coinCount < 0) {
                            // >> 8 drops the 8 fractional bits and >> 4 divides by the 16-pixel
                            // tile size; 0x5000 is 80 px, which is tile 5.
                            Actor.spawnEffect(slotX[hoveredSlot] >> 8 >> 4, slotY[hoveredSlot] >> 8 >> 4, 60, 77, false);
                            slotTimer[hoveredSlot] = -200;
                            return;
                        }
                    } else if (slotState[hoveredSlot] == 25) {
                        if (slotTimer[hoveredSlot] == 2) {
                            slotTimer[hoveredSlot] = 3;
                            return;
                        }
                    } else if (slotState[hoveredSlot] == 26) {
                        closePendingPopup();
                        return;
                    } else {
                        // Gate slots are 0 and 1, since findHoveredSlot rejects type 8 at higher
                        // indices; a gate reacts only when the other gate's animation is neither 1
                        // nor 3.
                        if (slotState[hoveredSlot] == 8) {
                            final int gateIndex = hoveredSlot - 0;
                            final int otherGate = gateIndex == 0 ? 1 : 0;
                            if (sprites[0 + otherGate].currentAnimation != 1 && sprites[0 + otherGate].currentAnimation != 3) {
                                if (hintPrevious == -1) {
                                    swingAccel = -1;
                                    hintPrevious = 1;
                                    frameIndex = gateIndex;
                                    sprites[hoveredSlot].setAnimation(1);
                                    slotTimer[hoveredSlot] = 1;
                                    sprites[3].setAnimation(2);
                                    slotTimer[3] = -1;
                                    // Each gate owns two slots starting at 4 + frameIndex * 2, so
                                    // gate 0 uses slots 4 and 5 and gate 1 uses slots 6 and 7.
                                    for (int k2 = 0; k2 < 2; k2++) {
                                        slotTimer[4 + frameIndex * 2 + k2] = -1;
                                    }
                                    return;
                                }
                                if (hintPrevious == 1 && sprites[3].currentAnimation != 3) {
                                    swingAccel = hoveredSlot;
                                    hintPrevious = 0;
                                    sprites[3].setAnimation(3);
                                    slotTimer[3] = 2;
                                    // Takes the gate column from gatePositions, centres it in its
                                    // 16-pixel tile and shifts it to fixed point; column 3 gives
                                    // 56 px, which is 14336.
                                    final int gateX = (Actor.gatePositions[(frameIndex << 1) + 0] * 16 + 8) << 8;
                                    for (int l2 = 0; l2 < 2; l2++) {
                                        final int slot = 4 + frameIndex * 2 + l2;
                                        slotType[slot] = 0;
                                        // Owned slots more than 2 px (512 fixed) right of the gate
                                        // get slotFrame -512 and animation 6; those more than 2 px
                                        // left get 512 and animation 7; slots within 2 px are left
                                        // as they are.
                                        if (slotX[slot] - gateX > 512) {
                                            slotFrame[slot] = -512;
                                            sprites[slot].setAnimation(6);
                                        } else if (slotX[slot] - gateX < -512) {
                                            slotFrame[slot] = 512;
                                            sprites[slot].setAnimation(7);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The first hero touch while coinCount is 0 opens popup 290 and moves
                    // coinCount to -1, so it shows only once.
                    if (touchType == 7 && coinCount == 0) {
                        coinCount = -1;
                        endingShown = false;
                        System.out.println("*************** open pupup 11***************");
                        showPopup(0, 290, -1, 0,
                                -1, 1, -1, -1);
                        return;
                    }
                    if (touchType == 7 && Actor.mapId == 21) {
                        startEncounter(19);
                        hero.timers[2] = 1200;
                        return;
                    }
                    // Cards for any touch type 0 to 7 need stage 6 or more.
                    if (touchType > -1 && stage >= 6) {
                        ballActor.handState = 0;
                        showCard(touchType);
                        return;
                    }
                    // Hint tiles are rebased to 0. While coinCount >= 0 only tiles 0, 1, 2 and 4
                    // pass; the rest open popup 291. Tile 7 (175 + 7 = 182) switches to state 40,
                    // and any other tile is queued in hintPending.
                    if (tile > 2) {
                        tile -= 3;
                        if (coinCount >= 0 && tile != 1 && tile != 0 && tile != 4 && tile != 2) {
                            System.out.println("*************** open pupup 12***************");
                            showPopup(0, 291, -1, 0,
                                    -1, 1, -1, -1);
                            return;
                        }
                        System.out.println("$$** INGAME_HINT_HOME 175");
                        if ((tile + 175) == 182) {
                            setState(40);
                            return;
                        } else {
                            hintPending = tile;
                            alarmFlag = true;
                        }
                        return;
                    } else {
                        if (sceneId == 14) {
                            return;
                        }
                        // Confirming on plain tile 0 with no cursor actor and coinCount -1 shows a
                        // tip; below stage 7 it also arms hero timer 3 with 40, but only if that
                        // timer has run out.
                        if (cursorActor == null && tile == 0 && coinCount == -1) {
                            final int tileX = ballActor.posX >> 8 >> 4;
                            final int tileY = ballActor.posY >> 8 >> 4;
                            ballActor.handState = 2;
                            System.out.println("openVisualSound -------&&&&&&&&&&& 7");
                            showTip(5, -1, -1);
                            if (hero.action != 10 && hero.action != 11 && stage > 7 && coinCount < 0) {
                                Actor.spawnEffect(tileX, tileY, 69, 77, false);
                            }
                            if (stage < 7 && hero.timers[3] <= 0) {
                                hero.timers[3] = 40;
                                return;
                            }
                        }
                    }
                }
            }
        } else {
            // Without a confirm, handState is 1 when nothing is under the ball and 3 otherwise; a
            // hint tile reopens hint 175 + (tile - 3) on every such frame.
            if (touchType == -1 && tile <= 2 && hoveredSlot == -1) {
                ballActor.handState = 1;
            } else {
                ballActor.handState = 3;
            }
            if (tile > 2) {
                System.out.println("$$$ *** openHint(INGAME_HINT_HOME 175 col " + tile);
                openHint(175 + (tile - 3));
            }
        }
    }

    /**
     * Returns false for a null actor. For the ball actor itself it is true only when eventType is
     * 1 and its bounds contain the first or last debris point. For any other actor it tests layer
     * i against the ball's first layer.
     */
    final static boolean isTouching(final Actor actor, final int i) {
        if (actor == null) {
            return false;
        }
        final SpriteNode ySelf = ballActor.layers[0];
        if (ballActor == actor) {
            if (eventType != 1) {
                return false;
            }
            // Bounds are turned into x, y, width, height in world coordinates
            int[] bounds = ySelf.renderBufferAtOrigin();
            bounds[2] -= bounds[0];
            bounds[3] -= bounds[1];
            bounds[0] += ballActor.posX;
            bounds[1] += ballActor.posY;
            // Debris indices 0 and 11 are the two end points tested; points in between are
            // ignored.
            final int firstX = debrisX[0];
            final int firstY = debrisY[0];
            final int lastX = debrisX[11];
            final int lastY = debrisY[11];
            if (!rectContainsPoint(bounds, firstX, firstY) && !rectContainsPoint(bounds, lastX, lastY)) {
                return false;
            }
            return true;
        } else {
            SpriteNode layer = actor.layers[i];
            return spritesOverlap(layer, ySelf);
        }
    }

    /**
     * Scans the 16 slots in index order and returns the first eligible one that overlaps the
     * ball's layer, or -1. Type 8 counts only at indices 0 and 1 and not for the open gate while
     * hintPrevious is 1; type 10 counts only while hintPrevious is 1; types 16, 17, 5, 25 and 26
     * always count.
     */
    final static int findHoveredSlot() {
        final SpriteNode ySelf = ballActor.layers[0];
        for (int i = 0; i < 16; i++) {
            int type;
            if ((type = slotState[i]) != 0) {
                if (type == 8) {
                    final int gateIndex = i - 0;
                    if (gateIndex >= 2 || (hintPrevious == 1 && gateIndex == frameIndex)) {
                        type = -1;
                    }
                } else if (type == 10) {
                    if (hintPrevious != 1) {
                        type = -1;
                    }
                } else if (type != 16 && type != 17 && type != 5 && type != 25 && type != 26) {
                    type = -1;
                }
                if (type != -1 && spritesOverlap(sprites[i], ySelf)) {
                    return i;
                }
            }
        }
        return -1;
    }

    final static void setStage(int stage1) {
        // Returns early on the same stage so the clip fields are not reloaded; stage 3 reads rows
        // 6 and 7, so clipTable needs 2 * stage + 2 rows.
        if (currentStage == stage1) {
            return;
        }
        currentStage = stage1;
        clipX = clipTable[currentStage * 2][0];
        clipY = clipTable[currentStage * 2][1];
        clipW = clipTable[currentStage * 2][2];
        clipH = clipTable[currentStage * 2][3];
        clipX2 = clipTable[currentStage * 2 + 1][0];
        clipY2 = clipTable[currentStage * 2 + 1][1];
        clipWidth = clipTable[currentStage * 2 + 1][2];
        clipHeight = clipTable[currentStage * 2 + 1][3];
    }

    // Draws a sprite frame at pixel position (pixelX, pixelY)
    static final void drawSpriteAt(int spriteSheet, int frameIndex, int mirror, int pixelX, int pixelY) {
        // mirror goes into iconSprite.frame, while flags is saved here and restored after painting
        // because sheet 5 overrides it.
        iconSprite.data = sprites2[spriteSheet];
        iconSprite.setAnimation(frameIndex);
        iconSprite.frame = mirror;
        final int mirrorPrev = iconSprite.flags;
        int pixelX_ = pixelX;
        // Sheet 44 frames 3 and 4 are aligned to a screen edge using the width of their first
        // module; a width of 20 places frame 4 at x 218 and frame 3 at x 22, ignoring pixelX.
        if (spriteSheet == 44) {
            if (frameIndex == 4 || frameIndex == 3) {
                // Each frame takes 7 bytes whose first byte is a part index; each part takes 6
                // bytes whose first byte is a module index; & 0xFF reads them unsigned.
                final int frameBase = (iconSprite.data.animationStart[frameIndex] + mirror) * 7;
                final int part = iconSprite.data.frameData[frameBase] & 0xFF;
                final int partBase = iconSprite.data.partIndex[part] * 6;
                final int module = iconSprite.data.partData[partBase] & 0xFF;
                final int moduleWidth = iconSprite.data.moduleWidths[module] & 0xFF;
                if (frameIndex == 4) {
                    pixelX_ = 240 - (moduleWidth + 2);
                }
                else {
                    pixelX_ = 0 + moduleWidth + 2;
                }
            }
        }
        else if (spriteSheet == 5) {
            // Sheet 5 frames 3 and 4 are pinned to x 240 and x 0 and drawn with flags 1.
            if (frameIndex == 3) {
                pixelX_ = 240;
                iconSprite.flags = 1;
            }
            else if (frameIndex == 4) {
                pixelX_ = 0;
                iconSprite.flags = 1;
            }
        }
        iconSprite.x = pixelX_ << 8;
        iconSprite.y = pixelY << 8;
        iconSprite.paint(graphics);
        iconSprite.flags = mirrorPrev;
    }

    final static void drawPanel(final int cornerBase, final int pixelX, final int pixelY, final int pixelW, final int pixelH, final int bgColor) {
        // The border lines stop short of the corners, which are then covered by four corner frames
        // from sheet 11, cornerBase to cornerBase + 3, drawn top-left, top-right, bottom-left,
        // bottom-right.
        graphics.setColor(PANEL_BG);
        graphics.drawLine(pixelX + 2, pixelY, pixelX + pixelW - 3, pixelY);
        graphics.drawLine(pixelX + 3, pixelY + pixelH - 2, pixelX + pixelW - 3, pixelY + pixelH - 2);
        graphics.drawLine(pixelX + 3, pixelY + pixelH - 1, pixelX + pixelW - 3, pixelY + pixelH - 1);
        graphics.drawLine(pixelX, pixelY + 2, pixelX, pixelY + pixelH - 4);
        graphics.drawLine(pixelX + pixelW - 1, pixelY + 2, pixelX + pixelW - 1, pixelY + pixelH - 4);
        graphics.setColor(bgColor);
        // The fill stops 3 px short of the full height, leaving room for the two bottom border
        // lines.
        graphics.fillRect(pixelX + 1, pixelY + 1, pixelW - 2, pixelH - 3);
        drawSpriteAt(11, cornerBase, 0, pixelX, pixelY);
        drawSpriteAt(11, cornerBase + 1, 0, pixelX + pixelW - 1, pixelY);
        drawSpriteAt(11, cornerBase + 2, 0, pixelX, pixelY + pixelH - 1);
        drawSpriteAt(11, cornerBase + 3, 0, pixelX + pixelW - 1, pixelY + pixelH - 1);
    }

    // Redraws only the part of a stat bar between the old and the new value
    final static void drawStatBar(final int pixelX, final int pixelY, final int newValue, final int oldValue, final boolean growRight) {
        // Growing from 10 to 25 with growRight uses frame 6 clipped to x left + 10, width 15;
        // shrinking from 20 to 5 uses frame 7 clipped to left + 5, width 15; equal values paint
        // nothing.
        final int delta = newValue - oldValue;
        int frameIndex;
        if (growRight) {
            frameIndex = (delta > 0) ? 6 : 7;
        }
        else {
            frameIndex = (delta > 0) ? 9 : 10;
        }
        iconSprite.data = sprites2[5];
        iconSprite.x = pixelX << 8;
        iconSprite.y = pixelY << 8;
        iconSprite.setAnimation(frameIndex);
        final int[] bounds = iconSprite.renderBuffer();
        final int left = bounds[0] >> 8;
        final int top = bounds[1] >> 8;
        final int height = (bounds[3] - bounds[1]) >> 8;
        int clipLeft;
        int clipSpan;
        if (delta > 0) {
            clipLeft = left + oldValue;
            clipSpan = delta;
        }
        else {
            clipLeft = left + newValue;
            clipSpan = -delta;
        }
        if (clipSpan != 0) {
            // The clip is left set to this span, so later painting must set its own clip.
            graphics.setClip(clipLeft, top, clipSpan, height);
            iconSprite.paint(graphics);
        }
    }

    final static void paintHud() throws Exception {
        // needsRedraw stays false unless game mode 1 draws the animated cursor below.
        needsRedraw = false;
        graphics.setClip(0, 0, 240, 298);
        if (fullRedraw) {
            redrawFlags = 127;
        }
        // States 42 to 46 paint as scene 14, and a full redraw there clears bits 1, 2 and 8, so
        // 127 becomes 116.
        if (state != 42 && state != 44 && state != 43 && state != 45 && state != 46) {
            iconSprite.scene = sceneId;
        }
        else {
            iconSprite.scene = 14;
            if (fullRedraw) {
                redrawFlags &= 0xFFFFFFF4;
            }
        }
        // alertCount 1 forces the logo and the bottom strip to repaint.
        if (alertCount == 1) {
            redrawFlags |= 0xB;
        }
        if (sceneId == 15) {
            redrawFlags = 0;
            cursorIndex = -1;
        }
        // Repainting the header band wipes the bars, so their cached lengths go to 0 and each bar
        // redraws from zero.
        if (redrawFlags == 127 || cursorIndex != -1) {
            if (cursorIndex != -1) {
                redrawFlags |= 4;
            }
            graphics.setColor(CARD_BG);
            graphics.fillRect(0, 0, 240, 21);
            graphics.setColor(BLACK);
            graphics.drawLine(0, 20, 240, 20);
            graphics.setColor(WHITE);
            graphics.drawLine(0, 21, 240, 21);
            final int n = 0;
            animFrame = n;
            barValueB = n;
            barValueA = n;
        }
        // Scene 15 paints only fixed bands and the logo, then returns with no bars or slots.
        if (sceneId == 15) {
            graphics.setColor(6016374);
            graphics.fillRect(0, 113, 240, 129);
            graphics.setColor(PANEL_BG);
            graphics.fillRect(0, 242, 240, 56);
            drawLogo(graphics);
            redrawFlags = 0;
            iconSprite.scene = 0;
            return;
        }
        // Game modes 15 and 16 skip the bottom strip.
        if ((redrawFlags & 8) != 0 && gameMode != 15 && gameMode != 16) {
            graphics.setColor(barColor);
            graphics.fillRect(0, 250, 240, 48);
            if (actionData != null) {
                // Only k >= length - actionCount is drawn, at position length - 1 - k; with length
                // 5 and actionCount 2 this paints positions 1 and 0 with sheet-5 frames.
                for (int k = 0; k < actionData.length; ++k) {
                    if (k >= actionData.length - actionCount) {
                        int frameIdx = 0;
                        if (actionData.length - 1 - k == frameIndex && gameMode == 1) {
                            frameIdx += 1;
                        }
                        else {
                            // While the anchor sprite animates on this position it replaces the
                            // static frame, and it is cleared once finished.
                            if (anchorSprite.currentAnimation != -1 && anchorSprite.slotIndex == actionData.length - 1 - k) {
                                anchorSprite.drawAnimated(graphics);
                                anchorSprite.update();
                                if (anchorSprite.isFinished()) {
                                    anchorSprite.currentAnimation = -1;
                                }
                                continue;
                            }
                        }
                        drawSpriteAt(5, frameIdx, 0, IN_GAME_SPRITE_X + (actionData.length - 1 - k) * IN_GAME_SPRITE_INTERVAL, IN_GAME_SPRITE_Y);
                    }
                }
                for (int i1 = 0; i1 < actionData.length && i1 < actionCount; ++i1) {
                    // Icons come from sheet 6 at frame actionData[i] * 3, plus 1 for the selected
                    // slot in mode 1; value 2 gives frame 6, or 7 when selected.
                    int frameIdx = 0 + actionData[i1] * 3;
                    if (i1 == frameIndex && gameMode == 1) {
                        ++frameIdx;
                    }
                    else {
                        if (focusSprite.currentAnimation != -1 && focusSprite.slotIndex == i1) {
                            focusSprite.drawAnimated(graphics);
                            focusSprite.update();
                            if (focusSprite.isFinished()) {
                                focusSprite.currentAnimation = -1;
                            }
                            continue;
                        }
                    }
                    iconSprite.scene = 0;
                    drawSpriteAt(6, frameIdx, 0, IN_GAME_SPRITE_X + i1 * IN_GAME_SPRITE_INTERVAL, IN_GAME_SPRITE_Y);
                    iconSprite.scene = sceneId;
                }
            }
        }
        // Bit 2 repaints the logo, and in scene 9 also the timer.
        if ((redrawFlags & 2) != 0) {
            if (sceneId == 9) {
                iconSprite.scene = 0;
                drawTimer(true);
                iconSprite.scene = sceneId;
            }
            drawLogo(graphics);
        }
        // Scene 14 ends after two separator lines, so the stat bars are never updated there.
        if (sceneId == 14) {
            iconSprite.scene = 0;
            graphics.setColor(0);
            graphics.drawLine(0, 251, 240, 251);
            graphics.setColor(16777215);
            graphics.drawLine(0, 250, 240, 250);
            redrawFlags = 0;
            return;
        }
        // Without bit 4 the power bar keeps its cached length, so it repaints only when
        // cursorIndex is set.
        int powerValue = barValueA;
        if ((redrawFlags & 4) != 0) {
            int n3;
            barValueA = (n3 = 0);
            barValueB = (animFrame = n3);
            drawSpriteAt(5, 5, 0, 0, 0);
            drawSpriteAt(5, 8, 0, 89, 1);
            drawSpriteAt(5, 11, 0, 146, 1);
            // The power stat is scaled inside the band given by its level: level 0 maps 3500 to
            // 6500, so a stat of 5000 with barScale 48 gives 1500 * 48 / 3000 = 24 px.
            int level = Actor.statLevels[6];
            if (level == -3) {
                powerValue = Actor.stats[6] * barScale / 500;
            }
            else if (level == -2) {
                powerValue = (Actor.stats[6] - 500) * barScale / 1500;
            }
            else if (level == -1) {
                powerValue = (Actor.stats[6] - 2000) * barScale / 1500;
            }
            else if (level == 0) {
                powerValue = (Actor.stats[6] - 3500) * barScale / 3000;
            }
            else if (level == 1) {
                powerValue = (Actor.stats[6] - 6500) * barScale / 1500;
            }
            else {
                powerValue = (Actor.stats[6] - 8000) * barScale / 2000;
            }
            // The level icon, frame 12 + level + 3, is drawn only for levels up to 1.
            level += 3;
            if (level < 5) {
                drawSpriteAt(5, 12 + level, 0, 0, 0);
            }
        }
        if (barValueA != powerValue || cursorIndex != -1) {
            // The highlight blinks on for 2 of every 4 frames.
            if (cursorIndex == 2 && frameCount % 4 < 2) {
                graphics.setColor(WHITE);
                graphics.fillRect(2 + 35, 9, 49 + 2, 5);
                graphics.drawLine(38, 8, 38 + 48, 8);
                graphics.drawLine(38, 8 + 6, 38 + 48, 8 + 6);
            }
            drawStatBar(37, 11, powerValue, barValueA, true);
            barValueA = powerValue;
        }
        // Health is scaled out of 10000: a value of 5000 with barWidth 40 gives 20 px.
        int healthValue = Actor.stats[0] * barWidth / 10000;
        if (barValueB != healthValue || cursorIndex != -1) {
            if (cursorIndex == 1 && frameCount % 4 < 2) {
                graphics.setClip(0, 0, 240, 21);
                graphics.setColor(WHITE);
                graphics.fillRect(171, 12, barWidth, 2);
                graphics.drawLine(172, 11, 171 + barWidth - 2, 11);
                graphics.drawLine(172, 14, 171 + barWidth - 2, 14);
            }
            drawStatBar(171, 12, healthValue, barValueB, false);
            barValueB = healthValue;
        }
        // Stamina has no highlight and ignores cursorIndex, so it repaints only when its length
        // changes.
        int staminaValue = Actor.stats[1] * barWidth / 10000;
        if (animFrame != staminaValue) {
            drawStatBar(114, 12, staminaValue, animFrame, false);
            animFrame = staminaValue;
        }
        // In mode 1 the cursor sprite is drawn over slot frameIndex at x = 29 + frameIndex * 38,
        // and needsRedraw keeps it animating on later frames.
        if (gameMode == 1) {
            if (hintPrevious != -1) {
                hintPrevious = -1;
            }
            graphics.setClip(0, 0, 240, 298);
            needsRedraw = true;
            int cursorX = IN_GAME_SPRITE_X + frameIndex * IN_GAME_SPRITE_INTERVAL;
            playerSprite.x = cursorX << 8;
            playerSprite.y = IN_GAME_SPRITE_Y << 8;
            playerSprite.paint(graphics);
            playerSprite.update();
        }
        // Clearing the flags means the next frame repaints only regions that are newly marked.
        redrawFlags = 0;
        iconSprite.scene = 0;
    }
}
