/*
 * Runs one update step for a fixed pool of sixteen field objects, each stored as one slot across
 * parallel static arrays for type, position, velocity, state, flags and sprite. Each slot with a
 * nonzero type whose flags' low byte equals the requested layer gets its type's behaviour from one
 * switch: expiry timers, bouncing hazards, grid wandering, match and race logic, collision tests
 * that set player.hitType, and popup or level sequencing. Surviving objects then move by their
 * velocity and, when flagged, are re-sorted by depth. Objects whose type was set to 0 are dropped
 * from the sorted list. Positions use 8 fractional bits; shared fields such as player, cameraX,
 * frameCounter, matchPhase and sideIndex tie the objects to the rest of the game.
 */
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field below is static, so all methods share one game state no matter which canvas instance
 * runs them.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    static long timeMillis;
    static int tickCount;
    static String message;
    static int auxCounter;
    /**
     * Number of the current side's units that are out of their home position: case 9 raises it to
     * 2 while releasing them, and case 10 lowers it as each one walks back.
     */
    static int movingUnitCount;
    /**
     * Picks the active side: its marker object is slot 0+sideIndex, its two units are slots
     * 4+sideIndex*2 and the next one, and its home tile is the mapInfo pair at sideIndex*2.
     */
    static int sideIndex;
    /**
     * Drives cases 8 to 10: 1 sends units out and lets them roam, 0 walks them home, and case 8
     * writes -1 or -2 when a match resolves.
     */
    static int matchPhase;
    static int auxValue;
    static int currentLevel;
    /**
     * Case 25 copies currentLevel here after advancing or after the level-50 bump, so both values
     * agree once a stage ends.
     */
    static int savedLevel;
    static int popupCounter;
    /**
     * Case 8 checks only whether this is -1, which chooses matchPhase -1 or -2, and then resets it
     * to 0.
     */
    static int matchResult;
    /**
     * Per-slot sprite; slots 0 to 15 in these parallel arrays describe the same object.
     */
    static AnimSprite[] objSprites;
    /**
     * Behaviour code per slot; 0 marks a free slot and is skipped by the loop.
     */
    static int[] objTypes;
    /**
     * Coordinates are fixed point with 8 fractional bits, so >>8 gives pixels and >>8>>4 gives the
     * 16-pixel tile.
     */
    static int[] objX;
    static int[] objY;
    static int[] objVX;
    static int[] objVY;
    /**
     * Meaning depends on type: a countdown, a frame deadline, a variant or runner number, or a
     * packed value with a phase in the high 16 bits and a countdown in the low 16.
     */
    static int[] objState;
    /**
     * Low byte is the update layer matched against the argument; case 24 also sets bit 0x10000
     * once the object has hit the player.
     */
    static int[] objFlags;
    /**
     * Scratch pixel rectangle {x, y, width, height} that cases 3 and 4 refill for each object
     * before testing it.
     */
    static int[] objRect;
    /**
     * Scratch player rectangle in pixels; it is refilled only when stageType is 5 and otherwise
     * keeps its last contents.
     */
    static int[] playerRect;
    /**
     * Left edge of the view in the same fixed-point units as object positions; several types
     * remove themselves once they fall behind it.
     */
    static int cameraX;
    /**
     * Consumed by case 25, which opens the end popup once and clears this flag.
     */
    static boolean pendingPopup;
    /**
     * Scales the race drain in case 18-20: each sprint frame costs 128+(2-difficulty)*8, so
     * difficulty 0 costs 144 and difficulty 2 costs 128.
     */
    static int difficulty;
    static int stageType;
    /**
     * Case 12 objects are removed once they fall more than 5120 (20 pixels) below this actor's Y.
     */
    static Actor anchorActor;
    static Actor player;
    static Actor partnerActor;
    static Actor targetActor;
    /**
     * When positive at the end of case 25, the level advances instead of a popup or event.
     */
    static int pendingCount;
    /**
     * Time base for case 5 decisions and for the odd/even choices in the race logic.
     */
    static int frameCounter;

    // Updates every active field object whose layer (low byte of its flags) matches the given layer.
    static final void updateObjects(int layer) throws Exception {
        // Only stage type 5 builds the player box, once per call before the loop: 21x14 pixels
        // starting 9 left of and 10 above the player's pixel position.
        if (stageType == 5) {
            int px = player.posX >> 8;
            int py = player.posY >> 8;
            playerRect[0] = px - 9;
            playerRect[1] = py - 10;
            playerRect[2] = 21;
            playerRect[3] = 14;
        }
        // The pool has exactly 16 slots, so every per-slot array must hold at least 16 entries.
        for (int index = 0; index < 16; index++) {
            int type;
            // The layer filter lets the caller update objects drawn on different layers in
            // separate passes.
            if ((type = objTypes[index]) != 0 && layer == (objFlags[index] & 0xff)) {
                switch (type) {
                    case 1:
                        // Removed as soon as its Y drops below 16384, which is 64 pixels.
                        if (objY[index] < 16384) {
                            objTypes[index] = 0;
                        }
                        break;
                    case 2:
                        // One-shot effect that frees its slot when its animation ends.
                        if (objSprites[index].isAnimationDone()) {
                            objTypes[index] = 0;
                        }
                        break;
                    case 3:
                    case 4:
                        {
                            // The right edge adds bounds[2]*16/22 to X (a bounds width of 44 adds
                            // 32), and the object is removed once that edge, in whole pixels, is
                            // left of the camera.
                            int[] bounds = objSprites[index].getBounds();
                            int rightEdge = objX[index] + bounds[2] * 16 / 22;
                            if (rightEdge >> 8 < cameraX >> 8) {
                                objTypes[index] = 0;
                                break;
                            }
                            if (type == 4) {
                                // low 16 bits hold a countdown until the next fire effect
                                objState[index] = objState[index] & ~0xffff | (objState[index] & 0xffff) - 1;
                                if ((objState[index] & 0xffff) == 0) {
                                    // Spawns a type-29 object at this position; case 29 below
                                    // frees it after 18 updates.
                                    addObject(29, 15, 1, objX[index], objY[index], 0, -2, 32, 1);
                                    // Reloads the low half with a new random delay of 20 to 40
                                    // updates; >>16<<16 keeps the high half intact.
                                    objState[index] = (objState[index] >> 16 << 16) + GameMath.random(20, 40);
                                }
                            }
                            int ox = objX[index] >> 8;
                            int oy = objY[index] >> 8;
                            // Hit boxes are in pixels around the object's pixel position; type 3
                            // is a wide flat 45x10 box, type 4 a taller 35x22 box.
                            if (type == 3) {
                                objRect[0] = ox - 19;
                                objRect[1] = oy - 7;
                                objRect[2] = 45;
                                objRect[3] = 10;
                            } else {
                                objRect[0] = ox - 19;
                                objRect[1] = oy - 15;
                                objRect[2] = 35;
                                objRect[3] = 22;
                            }
                            // Bounces vertically before the step would leave 12288..32768 (48 to
                            // 128 pixels) by reversing vy; the move itself happens after the
                            // switch.
                            if (objVY[index] > 0) {
                                if (objY[index] + objVY[index] > 32768) {
                                    objVY[index] = -objVY[index];
                                }
                            } else if (objVY[index] < 0 && objY[index] + objVY[index] < 12288) {
                                objVY[index] = -objVY[index];
                            }
                            // A hit counts only while the player is in state 7, and it uses the
                            // player box built before the loop.
                            if (rectsIntersect(playerRect, objRect) && player.state == 7) {
                                player.hitType = 1;
                            }
                            break;
                        }
                    case 5:
                        {
                            // Grid wanderer: a state of -2 or less is a resting counter that
                            // counts up, and any other value is the frame at which the next move
                            // or stop decision is made.
                            AnimSprite sprite = objSprites[index];
                            int vx = objVX[index];
                            int vy = objVY[index];
                            int x = objX[index];
                            int y = objY[index];
                            // Animations come in pairs, even for standing and odd for moving;
                            // animation 7 gives base 3, so standing is 6 and moving is 7.
                            int baseAnim = sprite.animation >> 1;
                            boolean boosted = false;
                            if (objState[index] <= -2) {
                                objVX[index] = 0;
                                objVY[index] = 0;
                                sprite.setAnimation((baseAnim << 1) + 0);
                                // Compares 16-pixel tile cells, so the wanderer wakes only when
                                // the player stands in its tile; until then the counter rises
                                // toward -1, except in stage type 2 below level 27, where it stays
                                // at rest.
                                if (x >> 8 >> 4 != player.posX >> 8 >> 4 || y >> 8 >> 4 != player.posY >> 8 >> 4) {
                                    if (stageType == 2 && currentLevel < 27) {
                                        break;
                                    }
                                    objState[index]++;
                                    break;
                                }
                                // Waking sets the state to -1, plays a random sound, raises event
                                // 36 for this slot and doubles the speed chosen below.
                                objState[index] = -1;
                                int soundId = GameMath.random(169, 173);
                                System.out.println("openVisualSound -------&&&&&&&&&&& 5");
                                openVisualSound(7, soundId, index);
                                triggerEvent(36, index);
                                boosted = true;
                            }
                            // A state of -1 is below any non-negative frame count, so a freshly
                            // woken object decides on this same frame.
                            if (frameCounter > objState[index]) {
                                // Decisions alternate: a standing object picks a random direction
                                // from the dx,dy pairs in Actor.directionOffsets at 256 to 512 per
                                // frame per unit offset, and a moving one stops.
                                if (vx == 0 && vy == 0) {
                                    int dir = GameMath.random(0, 4);
                                    objVX[index] = Actor.directionOffsets[(dir << 1) + 0] * GameMath.random(256, 512);
                                    objVY[index] = Actor.directionOffsets[(dir << 1) + 1] * GameMath.random(256, 512);
                                    if (boosted) {
                                        objVX[index] *= 2;
                                        objVY[index] *= 2;
                                    }
                                    sprite.setAnimation((baseAnim << 1) + 1);
                                    // Directions 1 and 3 set sprite flag bit 1, and directions 0
                                    // and 2 clear it, which mirrors the sprite accordingly.
                                    if (dir != 0 && dir != 2) {
                                        if (dir == 1 || dir == 3) {
                                            sprite.flags |= 1;
                                        }
                                    } else {
                                        sprite.flags &= ~1;
                                    }
                                } else {
                                    objVX[index] = 0;
                                    objVY[index] = 0;
                                    sprite.setAnimation((baseAnim << 1) + 0);
                                }
                                // Schedules the next decision 20 to 80 frames ahead; vx and vy are
                                // reloaded so the tile check below uses the new velocity.
                                objState[index] = frameCounter + GameMath.random(20, 80);
                                vx = objVX[index];
                                vy = objVY[index];
                            }
                            int moveDir;
                            // Direction comes from the velocity sign: 2 for left, 3 for right, 0
                            // for up, 1 for down; a standing object leaves the switch and still
                            // goes through the zero-length move below.
                            if (vx < 0) {
                                moveDir = 2;
                            } else if (vx > 0) {
                                moveDir = 3;
                            } else if (vy < 0) {
                                moveDir = 0;
                            } else {
                                if (vy <= 0) {
                                    break;
                                }
                                moveDir = 1;
                            }
                            // Pixel offset inside the 16-pixel tile after this frame's step; 8 is
                            // the tile centre.
                            int cellOffsetX = x + vx >> 8 & 0xf;
                            int cellOffsetY = y + vy >> 8 & 0xf;
                            // keep moving until the cell centre is reached or the next tile is blocked
                            if (moveDir == 0 && cellOffsetY > 8 || moveDir == 1 && cellOffsetY < 8 || moveDir == 2 && cellOffsetX > 8 || moveDir == 3 && cellOffsetX < 8
                                    || getTileAt(x + (Actor.directionOffsets[(moveDir << 1) + 0] * 16 << 8),
                                    y + (Actor.directionOffsets[(moveDir << 1) + 1] * 16 << 8)) == 0) {
                                // Example moving right at vx 512 from pixel 37: the next pixel 39
                                // has offset 7, below 8, so it keeps going; from 39 the next
                                // offset is 9, so the tile 16 pixels ahead is tested, and only a
                                // nonzero tile lets it fall through to the snap.
                                break;
                            }
                            int cellX = x >> 8 >> 4;
                            int cellY = y >> 8 >> 4;
                            if (moveDir != 2 && moveDir != 3) {
                                // Snaps only the axis of travel to the tile centre: cell*16 pixels
                                // plus 2048, which is 8 pixels; from pixel 41 in cell 2 the X
                                // becomes 40 pixels.
                                objY[index] = (cellY << 4 << 8) + 2048;
                            } else {
                                objX[index] = (cellX << 4 << 8) + 2048;
                            }
                            // Stops, goes back to the standing animation and waits 20 to 80 frames
                            // before the next decision.
                            objVX[index] = 0;
                            objVY[index] = 0;
                            objState[index] = frameCounter + GameMath.random(20, 80);
                            sprite.setAnimation((baseAnim << 1) + 0);
                            break;
                        }
                    case 6:
                        // Short-lived object removed after 35 updates counted from a state of 0.
                        objState[index]++;
                        if (objState[index] >= 35) {
                            objTypes[index] = 0;
                        }
                        break;
                    case 8:
                        // State 1 plays its animation, then switches to animation 2, drops to
                        // layer 0 and goes idle at -1.
                        if (objState[index] == 1 && objSprites[index].isAnimationDone()) {
                            objSprites[index].setAnimation(2);
                            objState[index] = -1;
                            objSprites[index].layer = 0;
                            break;
                        }
                        // State 2 resolves the match once its animation ends: matchPhase becomes
                        // -2 unless matchResult was -1, in which case it becomes -1, and
                        // matchResult resets to 0.
                        if (objState[index] == 2 && objSprites[index].isAnimationDone()) {
                            if (matchResult != -1) {
                                matchResult = 0;
                                matchPhase = -2;
                            } else {
                                matchResult = 0;
                                matchPhase = -1;
                            }
                            objSprites[index].setAnimation(0);
                            objState[index] = -1;
                            objSprites[index].layer = 3;
                        }
                        break;
                    case 9:
                        // In phase 1 this object releases the active side's units one every 20
                        // updates; with sideIndex 1 that is slots 6 then 7, each given state
                        // 0x10000 (phase 1, countdown 0), vy 256 and the walk animation.
                        if (matchPhase == 1 && movingUnitCount < 2) {
                            if (objState[index] % 20 == 0) {
                                objState[4 + sideIndex * 2 + movingUnitCount] = 65536;
                                objVY[4 + sideIndex * 2 + movingUnitCount] = 256;
                                objSprites[4 + sideIndex * 2 + movingUnitCount].setAnimation(5);
                                movingUnitCount++;
                                // After the second unit is out, the counter stops rising and a
                                // popup opens.
                                if (movingUnitCount == 2) {
                                    System.out.println("*************** open pupup 9***************");
                                    openPopup(3, 133, -1, 0, 10, 1, -1, -1);
                                }
                            }
                            // Counts only while units are still being released, so the 20-update
                            // spacing starts from the first update of phase 1.
                            objState[index]++;
                        }
                        // Animation follows the phase once the current one ends: animation 1 in
                        // phase 1 and animation 0 in phase 0.
                        if (matchPhase == 1 && objSprites[index].isAnimationDone()) {
                            objSprites[index].setAnimation(1);
                            break;
                        }
                        if (matchPhase == 0 && objSprites[index].isAnimationDone()) {
                            objSprites[index].setAnimation(0);
                        }
                        break;
                    case 10:
                        {
                            AnimSprite sprite = objSprites[index];
                            // Gives 0 or 1 for the active side's two units; other indices give
                            // values outside that range.
                            int slot = index - (4 + sideIndex * 2);
                            // high 16 bits: phase, low 16 bits: countdown
                            int phase = objState[index] >> 16;
                            // -1 marks an inert unit that neither counts down nor moves.
                            if (objState[index] == -1) {
                                break;
                            }
                            // The low 16 bits are a countdown that stops at 0 and keeps the phase
                            // bits.
                            if ((objState[index] & 0xffff) > 0) {
                                objState[index] = objState[index] & ~0xffff | (objState[index] & 0xffff) - 1;
                            }
                            // Phase 0 idles, picking a random standing animation every 20 to 80
                            // updates; assigning the bare random value also keeps the phase at 0.
                            if (phase == 0) {
                                if ((objState[index] & 0xffff) == 0) {
                                    sprite.setAnimation(0 + GameMath.random(0, 4));
                                    objState[index] = GameMath.random(20, 80);
                                }
                                break;
                            }
                            // Phases 1 to 3 advance only while matchPhase is 1.
                            if (matchPhase == 1) {
                                int areaX;
                                // Each unit owns a strip 11264 wide (44 pixels); side 0 puts slot
                                // 0 at 11264 and slot 1 at 0, and side 1 mirrors this.
                                if (sideIndex == 0) {
                                    areaX = (1 - slot) * 11264;
                                } else {
                                    areaX = slot * 11264;
                                }
                                if (phase == 1) {
                                    // Phase 1 walks down at 512 per frame until Y reaches 30720
                                    // (120 pixels), then moves to layer 3 and phase 2 with its
                                    // countdown kept.
                                    if (objY[index] < 30720) {
                                        objVX[index] = 0;
                                        objVY[index] = 512;
                                        sprite.setAnimation(5);
                                        break;
                                    }
                                    objSprites[index].layer = 3;
                                    objState[index] = objState[index] & 0xffff | 0x20000;
                                    break;
                                }
                                if (phase == 2) {
                                    // Phase 2 heads for the strip's middle, 5632 past its start;
                                    // beyond 7680 it runs at double speed with animations 19 and
                                    // 20 instead of 6 and 7.
                                    int targetX = areaX + 5632;
                                    boolean far = false;
                                    objVY[index] = 0;
                                    if (Math.abs(objX[index] - targetX) > 7680) {
                                        far = true;
                                    }
                                    if (objX[index] < targetX) {
                                        objVX[index] = 512;
                                        if (!far) {
                                            sprite.setAnimation(7);
                                        } else {
                                            objVX[index] *= 2;
                                            sprite.setAnimation(20);
                                        }
                                        // Phase 3 begins once the next step would reach or pass
                                        // the target; a unit at 0 heading for 16896 runs at 1024,
                                        // since its distance is over 7680.
                                        if (objX[index] + objVX[index] >= targetX) {
                                            objState[index] = objState[index] & 0xffff | 0x30000;
                                        }
                                        break;
                                    }
                                    if (objX[index] > targetX) {
                                        objVX[index] = -512;
                                        if (!far) {
                                            sprite.setAnimation(6);
                                        } else {
                                            objVX[index] *= 2;
                                            sprite.setAnimation(19);
                                        }
                                        if (objX[index] + objVX[index] <= targetX) {
                                            objState[index] = objState[index] & 0xffff | 0x30000;
                                        }
                                    }
                                    break;
                                }
                                if (phase == 3) {
                                    boolean redirect = false;
                                    // Phase 3 roams inside Y 24576..36864 (96 to 144 pixels) and
                                    // at least 1536 inside its strip's edges; leaving either range
                                    // undoes the last step and forces a new choice.
                                    if (objY[index] >= 36864 || objY[index] <= 24576) {
                                        objY[index] -= objVY[index];
                                        redirect = true;
                                    }
                                    if (objX[index] <= areaX + 1536 || objX[index] >= areaX + 11264 - 1536) {
                                        objX[index] -= objVX[index];
                                        redirect = true;
                                    }
                                    // When the countdown runs out it is reloaded with 10 to 80 and
                                    // phase 3, and a new choice is made.
                                    if ((objState[index] & 0xffff) == 0) {
                                        objState[index] = GameMath.random(10, 80) | 0x30000;
                                        redirect = true;
                                    }
                                    if (redirect) {
                                        // A moveChance of 0 leaves the unit standing; otherwise it
                                        // walks at 256 to 512 in direction dir (0 up, 1 down, 2
                                        // left, 3 right) with walk animation 4+dir.
                                        int moveChance = GameMath.random(0, 3);
                                        int dir = GameMath.random(0, 4);
                                        objVX[index] = 0;
                                        objVY[index] = 0;
                                        if (moveChance > 0) {
                                            sprite.setAnimation(4 + dir);
                                            if (dir == 0) {
                                                objVY[index] = -GameMath.random(256, 512);
                                                break;
                                            }
                                            if (dir == 1) {
                                                objVY[index] = GameMath.random(256, 512);
                                                break;
                                            }
                                            if (dir == 2) {
                                                objVX[index] = -GameMath.random(256, 512);
                                                break;
                                            }
                                            if (dir == 3) {
                                                objVX[index] = GameMath.random(256, 512);
                                            }
                                            break;
                                        }
                                        int idleChoice;
                                        // Standing units show either animation dir or 8+dir,
                                        // chosen at random.
                                        if ((idleChoice = GameMath.random(0, 2)) == 0) {
                                            sprite.setAnimation(0 + dir);
                                            break;
                                        }
                                        sprite.setAnimation(8 + dir);
                                    }
                                }
                                break;
                            }
                            // In phase 0 the active side's units walk back to their home tile: the
                            // mapInfo column times 16 plus 8 pixels for X, and the row times 16
                            // pixels for Y.
                            if (matchPhase == 0 && index >= 4 + sideIndex * 2 && index < 4 + sideIndex * 2 + 2) {
                                int homeX = Actor.mapInfo[(sideIndex << 1) + 0] * 16 + 8 << 8;
                                int homeY = Actor.mapInfo[(sideIndex << 1) + 1] * 16 << 8;
                                // Walks sideways at 512 until X is within 512 of home; once X is
                                // exactly home it walks up at 512.
                                if (objX[index] != homeX) {
                                    if (objX[index] - homeX > 512) {
                                        objVX[index] = -512;
                                        objSprites[index].setAnimation(6);
                                    } else if (objX[index] - homeX < -512) {
                                        objVX[index] = 512;
                                        objSprites[index].setAnimation(7);
                                    }
                                } else {
                                    objVY[index] = -512;
                                }
                                // Close enough in X: snaps, turns upward and raises the side's
                                // marker sprite, slot sideIndex, to layer 5.
                                if (Math.abs(objX[index] - homeX) < 512) {
                                    objX[index] = homeX;
                                    objVX[index] = 0;
                                    objVY[index] = -512;
                                    sprite.setAnimation(4);
                                    objSprites[0 + sideIndex].layer = 5;
                                }
                                // Reaching home Y snaps and stops the unit, sets layer 1 and
                                // counts it as returned.
                                if (Math.abs(objY[index] - homeY) < 512) {
                                    objY[index] = homeY;
                                    objVY[index] = 0;
                                    sprite.setAnimation(1);
                                    objSprites[index].layer = 1;
                                    movingUnitCount--;
                                    // The last unit home sets the marker's animation to 3 and its
                                    // state to 2; case 8 treats state 2 as the cue to resolve the
                                    // match.
                                    if (movingUnitCount == 0) {
                                        objSprites[0 + sideIndex].setAnimation(3);
                                        objState[0 + sideIndex] = 2;
                                        // Slot 1 goes inert with animation -1, while slot 0 clears
                                        // its phase to 0 and keeps its countdown, so it idles.
                                        if (index - (4 + sideIndex * 2) != 0) {
                                            objState[index] = -1;
                                            sprite.animation = -1;
                                            break;
                                        }
                                        objState[index] = objState[index] & 0xffff | 0;
                                        break;
                                    }
                                    objState[index] = -1;
                                    if (index - (4 + sideIndex * 2) != 0) {
                                        sprite.animation = -1;
                                        break;
                                    }
                                    objState[index] = objState[index] & 0xffff | 0;
                                }
                            }
                            break;
                        }
                    case 12:
                        // Waits out a countdown, then gains 1 of downward speed per update.
                        objState[index]--;
                        if (objState[index] > 0) {
                            break;
                        }
                        objVY[index]++;
                        // Removed once more than 5120 (20 pixels) below the anchor actor.
                        if (objY[index] > anchorActor.posY + 5120) {
                            objTypes[index] = 0;
                        }
                        break;
                    case 13:
                        {
                            AnimSprite sprite = objSprites[index];
                            // Variant picks a group of three animations: variant 2 uses 6, 7 and
                            // 8.
                            int variant = objState[index];
                            // The middle animation chains into the last; the object is removed
                            // when the last or the first one finishes.
                            if (sprite.animation == 1 + variant * 3 && sprite.isAnimationDone()) {
                                sprite.setAnimation(2 + variant * 3);
                                break;
                            }
                            if (sprite.animation == 2 + variant * 3 && sprite.isAnimationDone() || sprite.animation == 0 + variant * 3 && sprite.isAnimationDone()) {
                                objTypes[index] = 0;
                            }
                            break;
                        }
                    case 15:
                        objState[index]++;
                        // Lives at least two updates, then is removed as soon as no Actor event is
                        // running, which is signalled by eventIndex -1.
                        if (objState[index] > 1 && Actor.eventIndex == -1) {
                            objTypes[index] = 0;
                        }
                        break;
                    case 16:
                    case 17:
                        // Countdown; when it reaches 0 the object is removed whether or not the
                        // partner hand-off below happens.
                        if (objState[index] > 0) {
                            objState[index]--;
                            if (objState[index] == 0) {
                                // If the target is still showing animation 4, that animation is
                                // cleared and the partner plays animation 10; a partner in state
                                // 11 is put back in state 3.
                                if (targetActor != null && targetActor.sprites[0].animation == 4) {
                                    targetActor.sprites[0].animation = -1;
                                    partnerActor.sprites[0].setAnimation(10);
                                    if (partnerActor.state == 11) {
                                        partnerActor.state = 3;
                                        partnerActor.changeAction(-1, 1);
                                    }
                                }
                                objTypes[index] = 0;
                            }
                        }
                        break;
                    case 18:
                    case 19:
                    case 20:
                        {
                            // Races use player.params as a shared table: [1] start X, [3] length,
                            // [4] mode, and per runner n (from objState) [21+n] speed bonus,
                            // [26+n] sprint reserve, [32+n] hold timer and [38+n] sprint flag.
                            int raceStart = player.params[1];
                            int raceLength = player.params[3];
                            int raceMode;
                            // Mode 15 holds every runner still; mode 16 runs the race AI.
                            if ((raceMode = player.params[4]) == 15) {
                                objVX[index] = 0;
                                break;
                            }
                            if (raceMode == 16) {
                                // A decision holds until its timer runs out; only then does the
                                // runner's type choose again.
                                if (player.params[32 + objState[index]] > 0) {
                                    player.params[32 + objState[index]]--;
                                } else if (type == 18) {
                                    // Type 18 sprints on odd frames during the first half while
                                    // its reserve is above 7680, and from four fifths onward
                                    // sprints with a hold of 32768; with start 0 and length 100000
                                    // those points are 50000 and 80000.
                                    if (objX[index] < raceStart + raceLength / 2 && player.params[26 + objState[index]] > 7680) {
                                        player.params[38 + objState[index]] = frameCounter & 1;
                                        player.params[32 + objState[index]] = GameMath.random(3, 9);
                                    } else if (objX[index] > raceStart + 4 * raceLength / 5 && player.params[26 + objState[index]] > 0) {
                                        player.params[38 + objState[index]] = 1;
                                        player.params[32 + objState[index]] = 32768;
                                    } else {
                                        player.params[38 + objState[index]] = 0;
                                    }
                                } else if (type == 19) {
                                    // Type 19 sprints 7 to 20 frames whenever the player is more
                                    // than 16384 (64 pixels) ahead, and sprints to the end from
                                    // three quarters of the course.
                                    if (player.posX - objX[index] > 16384) {
                                        player.params[38 + objState[index]] = 1;
                                        player.params[32 + objState[index]] = GameMath.random(7, 20);
                                    } else if (objX[index] > raceStart + 3 * raceLength / 4 && player.params[26 + objState[index]] > 0) {
                                        player.params[38 + objState[index]] = 1;
                                        player.params[32 + objState[index]] = 32768;
                                    } else {
                                        player.params[38 + objState[index]] = 0;
                                    }
                                } else if (player.params[26 + objState[index]] > 2560) {
                                    if ((frameCounter & 1) == 1) {
                                        player.params[38 + objState[index]] = 1;
                                        player.params[32 + objState[index]] = GameMath.random(2, 5);
                                    } else {
                                        player.params[38 + objState[index]] = 0;
                                        player.params[32 + objState[index]] = GameMath.random(3, 8);
                                    }
                                }
                                // With the reserve below 0 the runner only slows, by 64 per frame,
                                // until its speed is no longer above 512.
                                if (player.params[26 + objState[index]] < 0) {
                                    if (objVX[index] > 512) {
                                        objVX[index] -= 64;
                                    }
                                } else if (player.params[38 + objState[index]] != 0) {
                                    // Sprinting drains 128+(2-difficulty)*8 per frame (136 at
                                    // difficulty 1) and sets speed to 1024 plus the runner's
                                    // bonus.
                                    player.params[26 + objState[index]] -= 128 + (2 - difficulty) * 8;
                                    objVX[index] = 1024 + player.params[21 + objState[index]];
                                } else {
                                    // Coasting still drains 16 per frame and eases speed toward
                                    // 768 plus the bonus in steps of 64.
                                    player.params[26 + objState[index]] -= 16;
                                    if (objVX[index] < 768 + player.params[21 + objState[index]]) {
                                        objVX[index] += 64;
                                    } else if (objVX[index] > 768 + player.params[21 + objState[index]]) {
                                        objVX[index] -= 64;
                                    }
                                }
                                if (objX[index] > raceStart + raceLength) {}
                                break;
                            }
                            // Outside modes 15 and 16, once the player is in state 4 with
                            // params[37] positive, a runner past the finish brakes by 21 per
                            // frame, switches to animation 7 below 256 and stops with animation
                            // 11; from 1024 that takes about 48 frames.
                            if (player.state == 4 && player.params[37] > 0 && objX[index] > raceStart + raceLength) {
                                if (objVX[index] > 21) {
                                    objVX[index] -= 21;
                                    if (objVX[index] < 256 && objSprites[index].animation != 7) {
                                        objSprites[index].setAnimation(7);
                                    }
                                    break;
                                }
                                objVX[index] = 0;
                                objSprites[index].setAnimation(11);
                            }
                            break;
                        }
                    case 21:
                        {
                            int areaStart = player.params[1];
                            int areaLength = player.params[3];
                            // Acts only while the player is in state 3, 8, 10 or 12.
                            if (player.state != 3 && player.state != 8 && player.state != 10 && player.state != 12) {
                                break;
                            }
                            // Before the first third of the course the object sits on tile
                            // (mapInfo[0], mapInfo[1]) and returns from animation 1 to 0 when it
                            // ends.
                            if (player.posX < areaStart + areaLength / 3) {
                                objX[index] = Actor.mapInfo[0] * 16 << 8;
                                objY[index] = Actor.mapInfo[1] * 16 << 8;
                                if (objSprites[index].animation == 1 && objSprites[index].isAnimationDone()) {
                                    objSprites[index].setAnimation(0);
                                }
                                break;
                            }
                            // Past the first third it moves to tile (mapInfo[2], mapInfo[1]) and
                            // shows animation 2, shifted 4096 (16 pixels) left except in player
                            // state 12.
                            objX[index] = Actor.mapInfo[2] * 16 << 8;
                            objY[index] = Actor.mapInfo[1] * 16 << 8;
                            objVX[index] = 0;
                            if (player.state == 12) {
                                objSprites[index].setAnimation(2);
                                break;
                            }
                            objX[index] -= 4096;
                            objSprites[index].setAnimation(2);
                            break;
                        }
                    case 22:
                        {
                            // Removed once more than 4096 (16 pixels) behind the camera.
                            if (objX[index] < cameraX - 4096) {
                                objTypes[index] = 0;
                                break;
                            }
                            int anim = objSprites[index].animation;
                            int offsetX = objX[index] - player.posX;
                            switch (objState[index]) {
                                // These states hurt when the player is within 2048 (8 pixels)
                                // horizontally: above the band 2048 around the object's Y gives
                                // hit 1, inside it gives hit 2.
                                case -5:
                                case -3:
                                case 1:
                                    if (Math.abs(offsetX) < 2048) {
                                        if (player.posY < objY[index] - 2048) {
                                            player.hitType = 1;
                                        } else if (player.posY < objY[index] + 2048) {
                                            player.hitType = 2;
                                        }
                                    }
                                    break;
                                case -4:
                                case -2:
                                case 0:
                                    // Mirror image of the states above: below the band gives hit
                                    // 1, inside it gives hit 2.
                                    if (Math.abs(offsetX) < 2048) {
                                        if (player.posY > objY[index] + 2048) {
                                            player.hitType = 1;
                                        } else if (player.posY > objY[index] - 2048) {
                                            player.hitType = 2;
                                        }
                                    }
                                    break;
                                // States 2 to 5 are armed: with animation 2 or 5 and the object 0
                                // to 16384 (64 pixels) right of the player, it starts trigger
                                // animation 3, 6, 4 or 7 by state.
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    if (anim != 2 && anim != 5 || offsetX <= 0 || offsetX >= 16384) {
                                        // When a trigger animation ends, animations 4 and 7 move
                                        // down 4096 and 3 and 6 move up 4096, and the state is
                                        // negated; state 2 becomes -2, which then uses the
                                        // below-the-object check and never re-arms.
                                        if (objSprites[index].isAnimationDone()) {
                                            if (anim == 4) {
                                                objY[index] += 4096;
                                                objSprites[index].setAnimation(2);
                                                objState[index] *= -1;
                                            } else if (anim == 7) {
                                                objY[index] += 4096;
                                                objSprites[index].setAnimation(5);
                                                objState[index] *= -1;
                                            } else if (anim == 3) {
                                                objY[index] -= 4096;
                                                objSprites[index].setAnimation(2);
                                                objState[index] *= -1;
                                            } else if (anim == 6) {
                                                objY[index] -= 4096;
                                                objSprites[index].setAnimation(5);
                                                objState[index] *= -1;
                                            }
                                        }
                                        break;
                                    }
                                    if (objState[index] == 2) {
                                        objSprites[index].setAnimation(3);
                                        break;
                                    }
                                    if (objState[index] == 3) {
                                        objSprites[index].setAnimation(6);
                                        break;
                                    }
                                    if (objState[index] == 4) {
                                        objSprites[index].setAnimation(4);
                                        break;
                                    }
                                    if (objState[index] == 5) {
                                        objSprites[index].setAnimation(7);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 23:
                        // objState holds the strip's end X; removed once the camera passes it.
                        if (cameraX > objState[index]) {
                            objTypes[index] = 0;
                            break;
                        }
                        // The strip runs from objX to that end X and is 4096 (16 pixels) tall; a
                        // player inside it gets hit type 3.
                        if (player.posX > objX[index] && player.posX < objState[index] && player.posY > objY[index] && player.posY < objY[index] + 4096) {
                            player.hitType = 3;
                        }
                        break;
                    case 24:
                        {
                            int[] bounds = objSprites[index].getBounds();
                            // Removed once its scaled right edge is more than 4096 behind the
                            // camera.
                            if (objX[index] + bounds[2] * 16 / 22 < cameraX - 4096) {
                                objTypes[index] = 0;
                                break;
                            }
                            int anim = objSprites[index].animation;
                            int offsetX;
                            // State -2 measures from 4096 right of the object, offsetting its hit
                            // zone by 16 pixels.
                            if (objState[index] == -2) {
                                offsetX = objX[index] + 4096 - player.posX;
                            } else {
                                offsetX = objX[index] - player.posX;
                            }
                            switch (objState[index]) {
                                case -3:
                                case -2:
                                case 0:
                                    // Ready animations 0, 6 and 10 wait for the player; other
                                    // animations finish their reaction chain: 1 to 2, 12 to 13, 8
                                    // to 9.
                                    if (anim != 0 && anim != 6 && anim != 10) {
                                        if (objSprites[index].isAnimationDone()) {
                                            if (anim == 1) {
                                                objSprites[index].setAnimation(2);
                                            } else if (anim == 12) {
                                                objSprites[index].setAnimation(13);
                                            } else if (anim == 8) {
                                                objSprites[index].setAnimation(9);
                                            }
                                        }
                                        break;
                                    }
                                    // A player within 2048 plus its width horizontally and with
                                    // velocityY below 2816 is hit; bit 0x10000 in flags records
                                    // the hit and the reaction animation starts.
                                    if (Math.abs(offsetX) < 2048 + player.width && player.velocityY < 2816) {
                                        player.hitType = 1;
                                        objFlags[index] |= 0x10000;
                                        if (anim == 0) {
                                            objSprites[index].setAnimation(1);
                                        } else if (anim == 6) {
                                            objSprites[index].setAnimation(12);
                                        } else {
                                            objSprites[index].setAnimation(8);
                                        }
                                    }
                                    break;
                                case 1:
                                    if (anim == 3) {
                                        // State 1 uses a wider 4096-plus-width zone while in
                                        // animation 3, then plays 4 and 5.
                                        if (Math.abs(offsetX) < 4096 + player.width && player.velocityY < 2816) {
                                            player.hitType = 1;
                                            objFlags[index] |= 0x10000;
                                            objSprites[index].setAnimation(4);
                                        }
                                        break;
                                    }
                                    if (anim == 4 && objSprites[index].isAnimationDone()) {
                                        objSprites[index].setAnimation(5);
                                    }
                                    break;
                                case 2:
                                case 3:
                                    // States 2 and 3 arm when showing animation 6 or 10 and the
                                    // player is 0 to 20480 plus width to the left; state 3 plays
                                    // 11, and state 2 plays 7.
                                    if (anim != 6 && anim != 10 || offsetX <= 0 || offsetX >= 20480 + player.width) {
                                        if (objSprites[index].isAnimationDone()) {
                                            // When a trigger ends, 11 returns to 6 and 7 to 10,
                                            // and the state is negated, so 3 becomes -3 and 2
                                            // becomes -2 and the object becomes a ready hazard.
                                            if (anim == 11) {
                                                objSprites[index].setAnimation(6);
                                                objState[index] *= -1;
                                            } else if (anim == 7) {
                                                objSprites[index].setAnimation(10);
                                                objState[index] *= -1;
                                            }
                                        }
                                        break;
                                    }
                                    if (objState[index] == 3) {
                                        objSprites[index].setAnimation(11);
                                        break;
                                    }
                                    objSprites[index].setAnimation(7);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 25:
                        // Stage-end sequence: 0 waits one update, 1 plays the intro until it ends,
                        // 2 waits, 3 plays the closing animation as state 4.
                        if (objState[index] == 0) {
                            objState[index] = 1;
                            break;
                        }
                        if (objState[index] == 1) {
                            if (objSprites[index].isAnimationDone()) {
                                objSprites[index].setAnimation(1);
                                objState[index] = 2;
                            }
                            break;
                        }
                        if (objState[index] == 3) {
                            objSprites[index].setAnimation(2);
                            objState[index] = 4;
                            break;
                        }
                        // After the closing animation exactly one outcome runs: a pending level
                        // advance, the one-time end popup (with level 50 bumped to 51 and progress
                        // stored), or event 13.
                        if (objState[index] == 4 && objSprites[index].isAnimationDone()) {
                            if (pendingCount > 0) {
                                advanceLevel();
                                savedLevel = currentLevel;
                            } else if (pendingPopup) {
                                popupCounter = 0;
                                System.out.println("*************** open pupup 8***************");
                                openPopup(0, 63, -1, 0, 5, 1, 23, 1);
                                pendingPopup = false;
                                if (currentLevel == 50) {
                                    currentLevel++;
                                    savedLevel = currentLevel;
                                }
                                storeProgress();
                            } else {
                                triggerEvent(13, 0);
                            }
                            objSprites[index].animation = -1;
                            objTypes[index] = 0;
                        }
                        break;
                    case 26:
                        // Moves from 0 to 2 after its first animation; a state of 3 removes it,
                        // and this method itself never sets 3.
                        if (objState[index] == 0) {
                            if (objSprites[index].isAnimationDone()) {
                                objSprites[index].setAnimation(1);
                                objState[index] = 2;
                            }
                            break;
                        }
                        if (objState[index] == 3) {
                            objTypes[index] = 0;
                        }
                        break;
                    case 28:
                        // Starting from 0, removed on its 31st update.
                        objState[index]++;
                        if (objState[index] > 30) {
                            objTypes[index] = 0;
                        }
                        break;
                    case 29:
                        objState[index]++;
                        // Only the low byte counts, so any high bits set at creation are ignored;
                        // starting from 0 it lasts 18 updates.
                        if ((objState[index] & 0xff) == 18) {
                            objTypes[index] = 0;
                        }
                        break;
                    case 30:
                        // Counts up each update until the state is set to -1, which removes it.
                        if (objState[index] == -1) {
                            objTypes[index] = 0;
                            break;
                        }
                        objState[index]++;
                        break;
                    case 31:
                        if (objSprites[index].isAnimationDone()) {
                            objTypes[index] = 0;
                        }
                        break;
                    case 32:
                        // Hazard rectangle mapInfo[4] tiles wide and mapInfo[5] tiles tall from
                        // objX, objY; removed once its right edge is more than 16 pixels behind
                        // the camera.
                        if (objX[index] + (Actor.mapInfo[4] * 16 << 8) < cameraX - 4096) {
                            objTypes[index] = 0;
                            break;
                        }
                        // Overlap uses the player's span posX to posX+width against the rectangle,
                        // with the player's Y strictly inside its height.
                        if (player.posX + player.width > objX[index] && player.posX < objX[index] + (Actor.mapInfo[4] * 16 << 8) && player.posY > objY[index]
                                && player.posY < objY[index] + (Actor.mapInfo[5] * 16 << 8)) {
                            player.hitType = 1;
                        }
                        break;
                    default:
                        break;
                }
                // Movement is applied after the type logic, so velocities set this frame take
                // effect at once; freed slots skip it.
                if (objTypes[index] != 0) {
                    int oldX = objX[index];
                    int oldY = objY[index];
                    int newX = oldX + objVX[index];
                    int newY = oldY + objVY[index];
                    objX[index] = newX;
                    objY[index] = newY;
                    AnimSprite sprite;
                    // flag 0x20 marks sprites kept in the depth-sorted draw list
                    if (((sprite = objSprites[index]).flags & 0x20) != 0) {
                        updateSortedSprite(objY[index], sprite);
                    }
                } else {
                    AnimSprite sprite;
                    // A freed slot's sprite is taken out of the sorted list, so nothing removed
                    // this frame is drawn.
                    if (((sprite = objSprites[index]).flags & 0x20) != 0) {
                        removeSortedSprite(sprite);
                    }
                }
            }
        }
    }
}
