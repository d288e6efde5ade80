/*
 * Decides each frame's player response, draws the heads-up display, and runs the mode where input
 * steers effectN instead of avatar2. decideAction reads keyState, ranks nearby actors, slots and
 * tiles, and on a press of key 5 acts on the winner; pressing near effectN sets avatar2.state to
 * 10 and cooldown2 to 100, after which updateCombat moves effectN until cooldown2 runs out or an
 * exit is used. drawHud repaints only the parts selected by the flags bit mask, using cached bar
 * widths so that drawBar redraws only the changed strip. All state is static and shared, and
 * graphics2, sceneSprite and spriteSets must be set before any drawing call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    static int screenId;
    static boolean paused2;
    static boolean enabled = true;
    static boolean pending;
    static SpriteSet[] spriteSets;
    static int counter;
    static byte[] data;
    static Image image;
    static int cameraBaseY;
    static int offset;
    static int index;
    static Image[] images;
    static boolean loaded;
    static Sprite sceneSprite;
    /**
     * Bit mask read by drawHud: 1 and 2 draw the bottom corner frames, 4 the top stat bars, 8 the
     * bottom slot strip, and 127 a full redraw; drawHud resets it to 0 when it finishes.
     */
    static int flags;
    static int fillColor;
    /**
     * sceneTimerA, sceneTimerB and bar2Value hold the last drawn pixel width of each stat bar;
     * setting them to 0 makes the next drawBar call repaint the whole bar from empty.
     */
    static int sceneTimerA;
    static int sceneTimerB;
    static int bar2Value;
    static int barMaxWidth;
    static int barWidthB;
    /**
     * -1 when no bar is flashing; 2 flashes the large bar and 1 flashes the first small bar, each
     * on two of every four ticks.
     */
    static int fadeTimer;
    static int selectedSlot;
    static int activeSlot;
    static int dogTicks;
    /**
     * One byte per bottom-strip slot; drawHud multiplies each entry by 3 to pick the icon
     * animation in sprite set 6.
     */
    static byte[] frameBuffer;
    static Sprite cursorA;
    static Sprite cursorB;
    static int cooldown;
    static int keyCode;
    static int levelIndex2;
    static int alertCount;
    static int actionState;
    static boolean actionBusy;
    static Sprite cursorSprite;
    static int destX;
    static int destY;
    static Sprite playerSprite;
    static int cooldown2;
    /**
     * Indexed by tile - 3; an exit tile only counts once levelIndex2 has reached its entry.
     */
    static byte[] levelThresholds;
    static int[] segmentX;
    static int[] segmentY;
    static int modeState;
    static Actor effectLayerA;
    static int pendingTarget;
    static Sprite[] actors;
    /**
     * actorStates, actorKinds, actorTimers, actorX, actorY and actorData are parallel arrays
     * indexed by slot 0 to 15; actorStates 0 marks an empty slot, and actorKinds and actorTimers
     * are used as x and y positions in 8.8 fixed point.
     */
    static int[] actorStates;
    static int[] actorKinds;
    static int[] actorTimers;
    static int[] actorX;
    static int[] actorY;
    static int[] actorData;
    static int jumpTarget;
    static boolean closing;
    static int mode;
    static int fadeTimer3;
    static Actor avatar;
    static Actor crateFront;
    static Actor doorFront;
    static Actor effectI;
    static Actor effectK;
    static Actor avatar2;
    static Actor effectN;
    static Actor bannerAltEntity;
    static Actor activeActor;
    static int currentFrame;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int altClipX;
    static int altClipY;
    static int altClipW;
    static int altClipH;
    /**
     * Two rows per frame set, each row holding x, y, width and height: row 2n is the main clip and
     * row 2n+1 the alternate clip.
     */
    static int[][] frameBoxes;
    static boolean frozen;
    static Graphics graphics2;
    /**
     * A positive entry means the key is held and a negative one is read as a fresh press;
     * decideAction writes -1 into entry 5 to fake a press.
     */
    static byte[] keyState;
    static int frameTick;

    /**
     * Works through the frame in order: move avatar2 by the held key, fire the actions mapped to
     * keys 7 to 10, pick an interaction target, find a usable slot and exit tile, then either act
     * on a key-5 press or just set promptState for the on-screen prompt.
     */
    static final void decideAction() {
        if (frozen) {
            return;
        }
        // When getAction(0) returns -1, nothing is decided this frame: no movement, no actions, no
        // prompt update.
        if (avatar2.getAction(0) == -1) {
            return;
        }
        int heldKey = findFirstHeldKey();
        int target = -1;
        if (heldKey != -1) {
            boolean moved = avatar2.move(heldKey, false);
            avatar2.idleCounter = 0;
            // A blocked move while key 2 is held and a slot strip exists opens screen mode 1 and
            // runs script 2 in place of the rest of the frame.
            if (!moved && keyState[2] > 0 && frameBuffer != null) {
                setScreenMode(1);
                avatar2.promptState = 0;
                runScript(2, 0);
                return;
            }
        }
        int action = -1;
        int variant = -1;
        // The first held key in the order 7, 8, 9, 10 wins; for example, holding 8 and 9 gives
        // action 3 with variant 0.
        if (keyState[7] > 0) {
            action = 2;
            variant = 0;
        } else if (keyState[8] > 0) {
            action = 3;
            variant = 0;
        } else if (keyState[9] > 0) {
            action = 2;
            variant = 1;
        } else if (keyState[10] > 0) {
            action = 3;
            variant = 1;
        }
        if (action != -1 && variant != -1) {
            avatar2.performAction(action, variant, false);
        }
        // Targets are checked by priority and the first match ends the chain: effectN (-2, only
        // while cameraBaseY is 0), effectK 2, the segment check on avatar2 4, effectI 3,
        // crateFront 0, doorFront 1, then contact with avatar. A doorFront overlap while cooldown
        // is positive still ends the chain, which leaves target at -1.
        if (mode != 14 && actionState <= 0) {
            boolean touchingAvatar = spritesOverlap(avatar.sprites[0], avatar2.sprites[0]);
            if (effectN != null) {
                if (cameraBaseY == 0 && overlapsActor(effectN, 0)) {
                    target = -2;
                }
            } else if (overlapsActor(effectK, 1)) {
                target = 2;
            } else if (overlapsActor(avatar2, 1)) {
                target = 4;
            } else if (overlapsActor(effectI, 1)) {
                target = 3;
            } else if (overlapsActor(crateFront, 1)) {
                target = 0;
            } else if (overlapsActor(doorFront, 1)) {
                if (cooldown <= 0) {
                    target = 1;
                }
            } else if (touchingAvatar) {
                if (activeActor != null) {
                    int kind = activeActor.kind;
                    if (kind == 11 && activeActor.state == 9) {
                        target = 2;
                    } else if (kind == 9 && activeActor.state == 9) {
                        target = 3;
                    } else if (kind == 13 && effectLayerA == avatar) {
                        target = 4;
                    } else {
                        target = 7;
                    }
                } else {
                    target = 7;
                }
            }
        }
        int slot = findInteractableSlot();
        int tile = tileAt(avatar2.posX, avatar2.posY);
        // Example: tile 5 reads levelThresholds[2]; if that is 8 and levelIndex2 is 6, the tile
        // becomes -1 and is neither an exit nor a hint.
        if (tile > 2 && levelIndex2 < levelThresholds[tile - 3]) {
            tile = -1;
        }
        // In mode 14, an activeSlot of -2 stands for a queued release: it fakes a key-5 press this
        // frame and swaps in pendingTarget as the slot, if one was stored.
        if (mode == 14) {
            if (activeSlot == -2 && modeState != -1) {
                keyState[5] = -1;
                activeSlot = -1;
                if (pendingTarget != -1) {
                    slot = pendingTarget;
                }
            } else if (activeSlot == 1) {
                // While a switch is active, standing on a type-10 slot whose actorData has
                // non-zero upper 16 bits shows cursor animation 4 at that slot; a press then
                // stores slot - 4 as jumpTarget and starts closing with fadeTimer3 set to 15.
                if (slot != -1 && actorStates[slot] == 10) {
                    if ((actorData[slot] >> 16) != 0) {
                        cursorSprite.setAnimation(4);
                        destX = actorKinds[slot];
                        destY = actorTimers[slot];
                        if (keyState[5] < 0) {
                            jumpTarget = slot - 4;
                            fadeTimer3 = 15;
                            closing = true;
                        }
                    }
                } else {
                    cursorSprite.currentAnimation = -1;
                }
                // Pressing key 6 while the selected switch's actorData is -1 cancels: it clears
                // modeState and the cursor, and fakes a key-5 press with slot 0.
                if (keyState[6] < 0 && actorData[0 + selectedSlot] == -1) {
                    modeState = -1;
                    cursorSprite.currentAnimation = -1;
                    keyState[5] = -1;
                    slot = 0;
                }
            }
        }
        // Press effects run only while avatar2.state is 3 or 5; any other state falls through to
        // the prompt update.
        if (keyState[5] < 0 && (avatar2.state == 3 || avatar2.state == 5)) {
            // Hands control to effectN. The first use opens a menu; cooldown2 is set to 100 for
            // updateCombat to count down, avatar2 turns to match effectN's flip bit, and the
            // camera follows effectN in screen mode 8.
            if (target == -2) {
                if (actionState == 0) {
                    actionState = -1;
                    actionBusy = false;
                    openMenu(0, 290, -1, 0, 5, 1, -1, -1);
                }
                cooldown2 = 100;
                avatar2.state = 10;
                if ((effectN.sprites[0].flags & 1) != 0) {
                    avatar2.flipFacing(-1, 1);
                }
                setScreenMode(8);
                followActor(effectN, 0, 0);
                Actor.playSound(77);
                return;
            }
            // A usable slot outranks both the target and the tile, so the slot branch handles the
            // press when both are present.
            if (slot != -1) {
                // Slots of type 16 and 17 need levelIndex2 of at least 10; the banner actor moves
                // to the slot, avatar2's animation is hidden, and actorData records 10.
                if ((actorStates[slot] == 16 || actorStates[slot] == 17) && levelIndex2 >= 10) {
                    if (mode != 4) {
                        openDialog(5, 167, -1);
                    }
                    bannerAltEntity.posX = actorKinds[slot];
                    bannerAltEntity.posY = actorTimers[slot];
                    avatar2.sprites[0].currentAnimation = -1;
                    bannerAltEntity.sprites[0].setAnimation(4);
                    actorData[slot] = 10;
                    return;
                }
                if (actorStates[slot] == 5 && actionState < 0) {
                    // The >> 8 >> 4 turns 8.8 fixed point into 16-pixel tiles: 0x2800 is 40
                    // pixels, which is tile 2.
                    Actor.spawnEffect(actorKinds[slot] >> 8 >> 4, actorTimers[slot] >> 8 >> 4, 60, 77, false);
                    actorData[slot] = -200;
                    return;
                }
                // For a type-25 slot, only actorData 2 advances (to 3); any other value leaves the
                // press with no effect.
                if (actorStates[slot] == 25) {
                    if (actorData[slot] == 2) {
                        actorData[slot] = 3;
                        return;
                    }
                } else {
                    if (actorStates[slot] == 26) {
                        resetSlot();
                        return;
                    }
                    // Switches use slots 0 and 1, and a press works only while the other switch is
                    // not playing animation 1 or 3. With no switch active it selects this one and
                    // clears its two parts at slots 4 + 2 × selectedSlot and the next slot; with
                    // one active, it queues this slot and sends the parts off.
                    if (actorStates[slot] == 8) {
                        int switchIndex = slot - 0;
                        int otherSwitch = switchIndex == 0 ? 1 : 0;
                        if (actors[0 + otherSwitch].currentAnimation != 1 && actors[0 + otherSwitch].currentAnimation != 3) {
                            if (activeSlot == -1) {
                                pendingTarget = -1;
                                activeSlot = 1;
                                selectedSlot = switchIndex;
                                actors[slot].setAnimation(1);
                                actorData[slot] = 1;
                                actors[3].setAnimation(2);
                                actorData[3] = -1;
                                for (int k = 0; k < 2; k++) {
                                    actorData[4 + selectedSlot * 2 + k] = -1;
                                }
                            } else if (activeSlot == 1 && actors[3].currentAnimation != 3) {
                                pendingTarget = slot;
                                activeSlot = 0;
                                actors[3].setAnimation(3);
                                actorData[3] = 2;
                                // centre of the selected switch's tile, in 8.8 fixed point
                                int centerX = (Actor.slotTiles[(selectedSlot << 1) + 0] * 16 + 8) << 8;
                                for (int k = 0; k < 2; k++) {
                                    int part = 4 + selectedSlot * 2 + k;
                                    actorY[part] = 0;
                                    // A part more than 2 pixels (512 in 8.8) right of the centre
                                    // gets actorX -512 and animation 6, one that far left gets
                                    // +512 and animation 7, and parts within that band keep their
                                    // values.
                                    if (actorKinds[part] - centerX > 512) {
                                        actorX[part] = -512;
                                        actors[part].setAnimation(6);
                                    } else if (actorKinds[part] - centerX < -512) {
                                        actorX[part] = 512;
                                        actors[part].setAnimation(7);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // The first use of target 7 opens a menu and moves actionState from 0 to -1, so
                // later presses reach the checks below.
                if (target == 7 && actionState == 0) {
                    actionState = -1;
                    actionBusy = false;
                    openMenu(0, 290, -1, 0, -1, 1, -1, -1);
                    return;
                }
                if (target == 7 && Actor.storyStage == 21) {
                    startEvent(19);
                    avatar.timers[2] = 1200;
                    return;
                }
                // The targets 0 to 4 and 7 switch scene only once levelIndex2 is at least 6; -2
                // was handled earlier.
                if (target > -1 && levelIndex2 >= 6) {
                    avatar2.promptState = 0;
                    switchScene(target);
                    return;
                }
                // Once rebased to 0, with actionState at 0 or above only tiles 0, 1, 2 and 4 may
                // be used and others open menu text 291; rebased tile 7 (175 + 7 = 182) loads
                // scene 40, and any other tile is stored in fadeTimer3 as closing begins.
                if (tile > 2) {
                    tile -= 3;
                    if (actionState >= 0 && tile != 1 && tile != 0 && tile != 4 && tile != 2) {
                        openMenu(0, 291, -1, 0, -1, 1, -1, -1);
                        return;
                    }
                    if (175 + tile == 182) {
                        setScene(40);
                        return;
                    }
                    fadeTimer3 = tile;
                    closing = true;
                    return;
                }
                if (mode == 14) {
                    return;
                }
                // Pressing on plain floor (tile 0) outside the takeover opens a dialog, spawns
                // effect 69 at the player's tile under the level and state checks, and on early
                // levels restarts avatar timer 3 only after it has reached zero.
                if (effectN == null && tile == 0 && actionState == -1) {
                    int tileX = avatar2.posX >> 8 >> 4;
                    int tileY = avatar2.posY >> 8 >> 4;
                    avatar2.promptState = 2;
                    openDialog(5, -1, -1);
                    if (avatar.state != 10 && avatar.state != 11 && levelIndex2 > 7 && actionState < 0) {
                        Actor.spawnEffect(tileX, tileY, 69, 77, false);
                    }
                    if (levelIndex2 < 7 && avatar.timers[3] <= 0) {
                        avatar.timers[3] = 40;
                    }
                }
            }
        } else {
            // With no press, promptState is 1 when nothing is in reach and 3 otherwise, and an
            // exit tile shows hint 175 + (tile - 3), the same offset used for the scene-40 check.
            if (target == -1 && tile <= 2 && slot == -1) {
                avatar2.promptState = 1;
            } else {
                avatar2.promptState = 3;
            }
            if (tile > 2) {
                showHint(175 + (tile - 3));
            }
        }
    }

    /**
     * Returns false for null. For avatar2 itself it is true only in modeState 1, when the player's
     * box contains the first or the twelfth segment point; for any other actor it compares
     * sprites[spriteIndex] with the player's first sprite.
     */
    static final boolean overlapsActor(Actor actor, int spriteIndex) {
        if (actor == null) {
            return false;
        }
        Sprite playerBox = avatar2.sprites[0];
        if (avatar2 == actor) {
            if (modeState != 1) {
                return false;
            }
            // turn the box into x, y, width, height in world coordinates
            int[] box = playerBox.getCollisionBox();
            box[2] -= box[0];
            box[3] -= box[1];
            box[0] += avatar2.posX;
            box[1] += avatar2.posY;
            // Only segment points 0 and 11 are tested; the points between them never count.
            int firstX = segmentX[0];
            int firstY = segmentY[0];
            int lastX = segmentX[11];
            int lastY = segmentY[11];
            if (!rectContainsPoint(box, firstX, firstY) && !rectContainsPoint(box, lastX, lastY)) {
                return false;
            }
            return true;
        }
        Sprite actorBox = actor.sprites[spriteIndex];
        return spritesOverlap(actorBox, playerBox);
    }

    /**
     * Scans slots 0 to 15 in order and returns the lowest one whose sprite overlaps the player and
     * whose type is usable now, or -1. Type 8 counts only in slots 0 and 1 and not as the selected
     * switch while one is active; type 10 counts only while a switch is active; types 16, 17, 5,
     * 25 and 26 always count.
     */
    static final int findInteractableSlot() {
        Sprite playerBox = avatar2.sprites[0];
        for (int slot = 0; slot < 16; slot++) {
            int type = actorStates[slot];
            if (type == 0) {
                continue;
            }
            boolean usable;
            if (type == 8) {
                int switchIndex = slot - 0;
                usable = switchIndex < 2 && (activeSlot != 1 || switchIndex != selectedSlot);
            } else if (type == 10) {
                usable = activeSlot == 1;
            } else {
                usable = type == 16 || type == 17 || type == 5 || type == 25 || type == 26;
            }
            if (usable && spritesOverlap(actors[slot], playerBox)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * The early return means rows changed for the current set are not reloaded until a different
     * set is chosen first; for example, set 3 reads rows 6 and 7.
     */
    static final void setFrameSet(int frameSet) {
        if (currentFrame == frameSet) {
            return;
        }
        currentFrame = frameSet;
        clipX = frameBoxes[currentFrame * 2][0];
        clipY = frameBoxes[currentFrame * 2][1];
        clipWidth = frameBoxes[currentFrame * 2][2];
        clipHeight = frameBoxes[currentFrame * 2][3];
        altClipX = frameBoxes[(currentFrame * 2) + 1][0];
        altClipY = frameBoxes[(currentFrame * 2) + 1][1];
        altClipW = frameBoxes[(currentFrame * 2) + 1][2];
        altClipH = frameBoxes[(currentFrame * 2) + 1][3];
    }

    /**
     * Reuses the single shared sceneSprite, so its sprite set, animation, frame and position stay
     * changed after the call; only flags are restored, which keeps the set-5 override from leaking
     * into later draws.
     */
    static final void drawFrame(int setIndex, int animation, int frame, int x, int y) {
        sceneSprite.spriteSet = spriteSets[setIndex];
        sceneSprite.setAnimation(animation);
        sceneSprite.frame = frame;
        int savedFlags = sceneSprite.flags;
        if (setIndex == 44) {
            if (animation == 4 || animation == 3) {
                // align the frame to the screen edge using the width of its first module
                int frameOffset = (sceneSprite.spriteSet.animationFrames[animation] + frame) * 7;
                int frameIndex = sceneSprite.spriteSet.frameData[frameOffset] & 255;
                int moduleOffset = sceneSprite.spriteSet.frameModules[frameIndex] * 6;
                int moduleIndex = sceneSprite.spriteSet.moduleData[moduleOffset] & 255;
                int moduleWidth = sceneSprite.spriteSet.moduleWidths[moduleIndex] & 255;
                if (animation == 4) {
                    x = 240 - (moduleWidth + 2);
                } else {
                    x = 0 + (moduleWidth + 2);
                }
            }
        } else if (setIndex == 5) {
            // Set 5 animations 3 and 4 are pinned to the right (x 240) or left (x 0) screen edge
            // with flags 1, whatever x was passed.
            if (animation == 3) {
                x = 240;
                sceneSprite.flags = 1;
            } else if (animation == 4) {
                x = 0;
                sceneSprite.flags = 1;
            }
        }
        sceneSprite.x = x << 8;
        sceneSprite.y = y << 8;
        sceneSprite.paint(graphics2);
        sceneSprite.flags = savedFlags;
    }

    /**
     * Draws a frame whose top edge is one line and bottom edge two lines in a fixed colour, fills
     * the inside with color (3 pixels shorter than height), then adds four corner frames from set
     * 11: corner at top left, +1 top right, +2 bottom left, +3 bottom right.
     */
    static final void drawPanel(int corner, int x, int y, int width, int height, int color) {
        graphics2.setColor(5263464);
        graphics2.drawLine(x + 2, y, (x + width) - 3, y);
        graphics2.drawLine(x + 3, (y + height) - 2, (x + width) - 3, (y + height) - 2);
        graphics2.drawLine(x + 3, (y + height) - 1, (x + width) - 3, (y + height) - 1);
        graphics2.drawLine(x, y + 2, x, (y + height) - 4);
        graphics2.drawLine((x + width) - 1, y + 2, (x + width) - 1, (y + height) - 4);
        graphics2.setColor(color);
        graphics2.fillRect(x + 1, y + 1, width - 2, height - 3);
        drawFrame(11, corner, 0, x, y);
        drawFrame(11, corner + 1, 0, (x + width) - 1, y);
        drawFrame(11, corner + 2, 0, x, (y + height) - 1);
        drawFrame(11, corner + 3, 0, (x + width) - 1, (y + height) - 1);
    }

    /**
     * The growing or shrinking animation is chosen by the sign of the change: 6 or 7 for the large
     * bar, 9 or 10 for the small ones.
     */
    static final void drawBar(int x, int y, int value, int previous, boolean large) {
        int delta = value - previous;
        int baseAnimation = 0;
        int animation;
        if (large) {
            animation = delta > 0 ? 6 : 7;
        } else {
            animation = delta > 0 ? 9 : 10;
        }
        sceneSprite.spriteSet = spriteSets[5];
        sceneSprite.x = x << 8;
        sceneSprite.y = y << 8;
        sceneSprite.setAnimation(animation);
        int[] bounds = sceneSprite.getBounds();
        int left = bounds[0];
        int top = bounds[1];
        int offsetX = 0;
        int height = bounds[3] - top;
        int leftPx = left >> 8;
        int topPx = top >> 8;
        int heightPx = height >> 8;
        // only the changed part of the bar is redrawn
        int changeX;
        int changeWidth;
        // Example: going from 20 to 30 clips at left + 20 with width 10 and paints the growing
        // animation; going from 20 to 12 clips at left + 12 with width 8 and paints the shrinking
        // one. Equal values paint nothing, and the clip is left set.
        if (delta > 0) {
            changeX = leftPx + previous;
            changeWidth = delta;
        } else {
            changeX = leftPx + value;
            changeWidth = -delta;
        }
        if (changeWidth != 0) {
            graphics2.setClip(changeX, topPx, changeWidth, heightPx);
            sceneSprite.paint(graphics2);
        }
    }

    /**
     * Paints in order: palette, alert and mode overrides, top-bar background, bottom slot strip,
     * corner frames, then the three bars and the slot cursor, with mode 15 and mode 14 returning
     * early.
     */
    static final void drawHud() throws Exception {
        graphics2.setClip(0, 0, 240, 320);
        if (paused2) {
            flags = 127;
        }
        if (screenId != 42 && screenId != 44 && screenId != 43 && screenId != 45 && screenId != 46) {
            sceneSprite.palette = mode;
        } else {
            sceneSprite.palette = 14;
            if (paused2) {
                // -12 is the complement of 11, so it clears bits 1, 2 and 8; screens 42 to 46
                // while paused keep the top bar but not the strip or the corners.
                flags &= -12;
            }
        }
        if (alertCount == 1) {
            flags |= 11;
        }
        // Mode 15 turns off all flags and the fade, then draws a fixed layout and returns before
        // any bar is touched.
        if (mode == 15) {
            flags = 0;
            fadeTimer = -1;
        }
        // Clearing the three cached widths here makes every bar below repaint from zero over the
        // fresh background.
        if (flags == 127 || fadeTimer != -1) {
            if (fadeTimer != -1) {
                flags |= 4;
            }
            graphics2.setColor(6326424);
            graphics2.fillRect(0, 0, 240, 21);
            graphics2.setColor(0);
            graphics2.drawLine(0, 20, 240, 20);
            graphics2.setColor(16777215);
            graphics2.drawLine(0, 21, 240, 21);
            sceneTimerA = 0;
            sceneTimerB = 0;
            bar2Value = 0;
        }
        if (mode == 15) {
            graphics2.setColor(6016374);
            graphics2.fillRect(0, 113, 240, 151);
            graphics2.setColor(5263464);
            graphics2.fillRect(0, 264, 240, 56);
            drawFrame(5, 4, 0, 239, 319);
            flags = 0;
            sceneSprite.palette = 0;
            return;
        }
        // Slots sit 38 pixels apart starting at x 19, so slot 2 is drawn at x 95; cameraBaseY 15
        // and 16 hide the strip.
        if ((flags & 8) != 0 && cameraBaseY != 15 && cameraBaseY != 16) {
            graphics2.setColor(fillColor);
            graphics2.fillRect(0, 277, 240, 43);
            if (frameBuffer != null) {
                for (int i = 0; i < frameBuffer.length; i++) {
                    if (i >= frameBuffer.length - dogTicks) {
                        int animation = 0;
                        // First pass draws slot backgrounds, with animation 1 for the selected
                        // slot; while cursorA animates on a slot it replaces that background,
                        // advances after each paint and is cleared once finished.
                        if ((frameBuffer.length - 1) - i == selectedSlot && cameraBaseY == 1) {
                            animation++;
                        } else if (cursorA.currentAnimation != -1 && cursorA.slot == (frameBuffer.length - 1) - i) {
                            cursorA.paintFrame(graphics2);
                            cursorA.advance();
                            if (cursorA.isFinished()) {
                                cursorA.currentAnimation = -1;
                            }
                            continue;
                        }
                        drawFrame(5, animation, 0, 19 + ((frameBuffer.length - 1) - i) * 38, 314);
                    }
                }
                for (int i = 0; i < frameBuffer.length && i < dogTicks; i++) {
                    // Second pass draws the icons on top with palette 0, then puts back the mode
                    // palette for the next draw.
                    int animation = 0 + frameBuffer[i] * 3;
                    if (i == selectedSlot && cameraBaseY == 1) {
                        animation++;
                    } else if (cursorB.currentAnimation != -1 && cursorB.slot == i) {
                        cursorB.paintFrame(graphics2);
                        cursorB.advance();
                        if (cursorB.isFinished()) {
                            cursorB.currentAnimation = -1;
                        }
                        continue;
                    }
                    sceneSprite.palette = 0;
                    drawFrame(6, animation, 0, 19 + i * 38, 314);
                    sceneSprite.palette = mode;
                }
            }
        }
        if ((flags & 1) != 0 && frameBuffer != null) {
            drawFrame(5, 3, 0, 0, 319);
        }
        if ((flags & 2) != 0) {
            if (mode == 9) {
                sceneSprite.palette = 0;
                drawTimer(true);
                sceneSprite.palette = mode;
            }
            drawFrame(5, 4, 0, 239, 319);
        }
        // Mode 14 draws a divider line and returns, skipping the bars and the slot cursor; the
        // palette stays at 0.
        if (mode == 14) {
            sceneSprite.palette = 0;
            graphics2.setColor(0);
            graphics2.drawLine(0, 278, 240, 278);
            graphics2.setColor(16777215);
            graphics2.drawLine(0, 277, 240, 277);
            flags = 0;
            return;
        }
        int barValue = sceneTimerA;
        // Without bit 4, barValue stays at the cached width, so the large bar repaints only when
        // bit 4 is set or a fade is running.
        if ((flags & 4) != 0) {
            sceneTimerA = 0;
            sceneTimerB = 0;
            bar2Value = 0;
            drawFrame(5, 5, 0, 0, 0);
            drawFrame(5, 8, 0, 89, 1);
            drawFrame(5, 11, 0, 146, 1);
            // statLevels[6] picks the band that statValues[6] fills: -3 is 0 to 500, -2 is 500 to
            // 2000, -1 is 2000 to 3500, 0 is 3500 to 6500, 1 is 6500 to 8000, and above that 8000
            // to 10000. For example, level 0 with a value of 5000 and barWidthB 50 gives 1500 × 50
            // / 3000 = 25.
            int level = Actor.statLevels[6];
            if (level == -3) {
                barValue = (Actor.statValues[6] * barWidthB) / 500;
            } else if (level == -2) {
                barValue = ((Actor.statValues[6] - 500) * barWidthB) / 1500;
            } else if (level == -1) {
                barValue = ((Actor.statValues[6] - 2000) * barWidthB) / 1500;
            } else if (level == 0) {
                barValue = ((Actor.statValues[6] - 3500) * barWidthB) / 3000;
            } else if (level == 1) {
                barValue = ((Actor.statValues[6] - 6500) * barWidthB) / 1500;
            } else {
                barValue = ((Actor.statValues[6] - 8000) * barWidthB) / 2000;
            }
            // The level badge is animation 12 plus the shifted level, and it is drawn only for
            // levels below 2.
            level += 3;
            if (level < 5) {
                drawFrame(5, 12 + level, 0, 0, 0);
            }
        }
        if (sceneTimerA != barValue || fadeTimer != -1) {
            // frameTick % 4 below 2 makes the white backing show on two of every four ticks during
            // the flash.
            if (fadeTimer == 2 && (frameTick % 4) < 2) {
                graphics2.setColor(16777215);
                graphics2.fillRect(37, 9, 51, 5);
                graphics2.drawLine(38, 8, 86, 8);
                graphics2.drawLine(38, 14, 86, 14);
            }
            drawBar(37, 11, barValue, sceneTimerA, true);
            sceneTimerA = barValue;
        }
        // Example: statValues[0] of 2500 with barMaxWidth 60 gives a width of 15; unlike the large
        // bar, this one repaints whenever the value changes.
        int firstBar = (Actor.statValues[0] * barMaxWidth) / 10000;
        if (sceneTimerB != firstBar || fadeTimer != -1) {
            if (fadeTimer == 1 && (frameTick % 4) < 2) {
                graphics2.setClip(0, 0, 240, 21);
                graphics2.setColor(16777215);
                graphics2.fillRect(171, 12, barMaxWidth, 2);
                graphics2.drawLine(172, 11, (171 + barMaxWidth) - 2, 11);
                graphics2.drawLine(172, 14, (171 + barMaxWidth) - 2, 14);
            }
            drawBar(171, 12, firstBar, sceneTimerB, false);
            sceneTimerB = firstBar;
        }
        int secondBar = (Actor.statValues[1] * barMaxWidth) / 10000;
        if (bar2Value != secondBar) {
            drawBar(114, 12, secondBar, bar2Value, false);
            bar2Value = secondBar;
        }
        // In cameraBaseY 1, activeSlot is cleared and the selection cursor is painted and advanced
        // over selectedSlot on every call.
        if (cameraBaseY == 1) {
            if (activeSlot != -1) {
                activeSlot = -1;
            }
            graphics2.setClip(0, 0, 240, 320);
            int cursorX = 19 + (selectedSlot * 38);
            int offsetY = 0;
            playerSprite.x = cursorX << 8;
            playerSprite.y = 314 << 8;
            playerSprite.paint(graphics2);
            playerSprite.advance();
        }
        flags = 0;
        sceneSprite.palette = 0;
    }

    /**
     * Runs while effectN is steered after decideAction's takeover. A press either jumps the player
     * to a type-16 or 17 slot or uses an exit tile; otherwise a held key moves effectN, and
     * cooldown2 measures how long it can push against blocking before control returns to avatar2.
     */
    static final void updateCombat() throws Exception {
        if (frozen) {
            effectN.velX = 0;
            effectN.velY = 0;
            avatar.velX = 0;
            avatar.velY = 0;
            return;
        }
        int heldKey = findFirstHeldKey();
        if (keyState[5] < 0) {
            int slot = findInteractableSlot();
            int tile = tileAt(effectN.posX, effectN.posY);
            // Ends the takeover at the slot: the banner actor and avatar2 both move there,
            // actorData records 20, all movement stops, and screen mode 0 and the camera go back
            // to avatar2.
            if (slot != -1 && (actorStates[slot] == 16 || actorStates[slot] == 17)) {
                bannerAltEntity.posX = actorKinds[slot];
                bannerAltEntity.posY = actorTimers[slot];
                avatar2.posX = bannerAltEntity.posX;
                avatar2.posY = bannerAltEntity.posY;
                avatar2.sprites[0].currentAnimation = -1;
                bannerAltEntity.sprites[0].setAnimation(4);
                actorData[slot] = 20;
                effectN.velX = 0;
                effectN.velY = 0;
                avatar2.velX = 0;
                avatar2.velY = 0;
                setScreenMode(0);
                followActor(avatar2, 0, 0);
                Actor.playSound(82);
                Actor.redrawAll = true;
                return;
            }
            // Same exit rules as decideAction, but the tile is read at effectN's position.
            if (tile > 2 && levelIndex2 >= levelThresholds[tile - 3]) {
                tile -= 3;
                if (175 + tile == 182) {
                    setScene(40);
                    return;
                }
                fadeTimer3 = tile;
                closing = true;
                return;
            }
        }
        if (heldKey != -1) {
            boolean blocked = isBlockedAt(heldKey, 12, 3600);
            effectN.applyInput(heldKey, blocked);
            // The first blocked frame (cooldown2 still 100) vibrates, and each blocked frame costs
            // 2. effectN stops when avatar is still; when avatar moves, it stops unless
            // MidiPlayer.signsDiffer holds for its velocity on avatar's moving axis.
            if (blocked) {
                if (cooldown2 == 100) {
                    vibrate2(400);
                }
                cooldown2 -= 2;
                if (!avatar.isMoving()) {
                    effectN.velX = 0;
                    effectN.velY = 0;
                } else if (avatar.velX != 0) {
                    if (!MidiPlayer.signsDiffer(avatar.velX, effectN.velX)) {
                        effectN.velX = 0;
                        effectN.velY = 0;
                    }
                } else if (!MidiPlayer.signsDiffer(avatar.velY, effectN.velY)) {
                    effectN.velX = 0;
                    effectN.velY = 0;
                }
            }
        } else {
            // With no key held, cooldown2 recovers 1 per frame and effectN stops.
            cooldown2++;
            effectN.velX = 0;
            effectN.velY = 0;
        }
        if (isStuck(12, 3600) && tileAt(effectN.posX, effectN.posY) == 0) {
            Actor.spawnEffect(effectN.posX >> 8 >> 4, effectN.posY >> 8 >> 4, 69, 77, false);
        }
        // From 100, 50 straight blocked frames reach 0 and the 51st gives -2, which ends the
        // takeover below; any recovery above 100 is capped first.
        if (cooldown2 > 100) {
            cooldown2 = 100;
            return;
        }
        // Hands control back: avatar2 returns to state 2 with its facing reset, effectN stops, and
        // the screen and camera go back to avatar2.
        if (cooldown2 < 0) {
            cooldown2 = 100;
            avatar2.state = 2;
            avatar2.resetFacing(-1, 1);
            effectN.velX = 0;
            effectN.velY = 0;
            setScreenMode(0);
            followActor(avatar2, 0, 0);
            Actor.playSound(82);
            Actor.redrawAll = true;
        }
    }
}
