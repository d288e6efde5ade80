import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static boolean busy;
    static int stepCounter;
    static int phase;
    static int stage;
    static Image[] hudImages;
    static SpriteSheet[] sprites2;
    static byte[] packedData;
    static Image[] backgroundImages;
    static Image backImage;
    static Graphics backGraphics;
    static int mode;
    static int gameTick;
    static String[] labels;
    static int difficulty;
    static int idleTimer2;
    static SpriteSheet playerSprite;
    static int score;
    static SceneNode activeSprite;
    static int timer;
    static int flags;
    static int colorValue;
    static int bonusX;
    static int bonusY;
    static int bonusCount2;
    static int maxStat;
    static int alertTimer;
    static int bonusCount;
    static int countdown;
    static int delay;
    static byte[] inventory;
    static SceneNode ghostSpriteA;
    static SceneNode ghostSpriteB;
    static int pendingEvent;
    static int eventTimer;
    static int activeEvent;
    static int level;
    static int bossPhase;
    static int bannerTimer;
    static SceneNode selectionCursor;
    static int breathMeter;
    static byte[] dataBytes;
    static int[] entityX;
    static int[] entityY;
    static Actor followTarget;
    static Actor followerEntity;
    static SceneNode[] sprites;
    static int[] actorHealth;
    static int[] tileXs;
    static int[] tileYs;
    static int[] actorFlags;
    static boolean battleStarted;
    static int gameMode;
    static int actionMode;
    static Actor chaserEntity;
    static Actor flashAnimB;
    static Actor chaserActor;
    static Actor doorB;
    static Actor doorA;
    static Actor chestAnimB;
    static Actor exitAnimA;
    static Actor exitAnimB;
    static Actor decoy;
    static Actor activeSprite2;
    static int currentLayout;
    static int bandLeft;
    static int bandTop;
    static int bandWidth;
    static int bandHeight;
    static int altClipX;
    static int altClipY;
    static int altClipW;
    static int altClipH;
    static int[][] layoutTable;
    static boolean paused;
    static Graphics graphics;
    static byte[] keyStates;
    static int frameCounter;
    static int[] followOffsets = {0, -10, 0, -4, -4, -6, 4, -6};
    static int[] directionDeltas = {-1, 0, 1, 0, 0, 1, 0, -1};

    static final void chooseAction() {
        if (paused) return;
        int action = -1;
        if (exitAnimA.pathIndex(0) == -1) return;

        int target = findFilledSlot();
        if (target != -1) {
            boolean moved = exitAnimA.moveTo(target, false);
            exitAnimA.waitTimer = 0;
            // A failed move while key 2 is held and an inventory exists switches to menu mode 1
            // and skips the rest of the frame.
            if (!moved && keyStates[2] > 0 && inventory != null) {
                if (activeEvent > 1) activeEvent = 1;
                setMenuMode(1);
                exitAnimA.stuckCount = 0;
                loadSpawn(2, 0);
                return;
            }
        }

        int keyRow = -1;
        int keyCol = -1;
        // Keys 7 to 10 map to fixed (row, col) pairs for applyDirection. The first held key in
        // this order wins.
        if (keyStates[7] > 0) { keyRow = 2; keyCol = 0; }
        else if (keyStates[8] > 0) { keyRow = 3; keyCol = 0; }
        else if (keyStates[9] > 0) { keyRow = 2; keyCol = 1; }
        else if (keyStates[10] > 0) { keyRow = 3; keyCol = 1; }
        if (keyRow != -1 && keyCol != -1) {
            exitAnimA.applyDirection(keyRow, keyCol, false);
        }

        boolean touching = spritesOverlap(chaserEntity.nodes[0], exitAnimA.nodes[0]);
        // While exitAnimB exists it is the only candidate, and only in mode 0. The other entities
        // are checked in this fixed order, and only the first hit counts.
        if (exitAnimB != null) {
            if (mode == 0 && hitsEntity(exitAnimB, 0)) {
                action = -2;
            }
        } else if (hitsEntity(doorA, 1)) {
            action = 2;
        } else if (hitsEntity(doorB, 1)) {
            action = 3;
        } else if (hitsEntity(chestAnimB, 1)) {
            action = 5;
        } else if (hitsEntity(flashAnimB, 1)) {
            action = 0;
        } else if (hitsEntity(chaserActor, 1)) {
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
        int tileCode = tileAt(exitAnimA.x, exitAnimA.y);
        // Tile codes from 3 up index dataBytes from 0. Below the required level the tile is
        // treated as absent (-1).
        if (tileCode > 2 && level < dataBytes[tileCode - 3]) {
            tileCode = -1;
        }

        if (keyStates[5] < 0 && (exitAnimA.state == 3 || exitAnimA.state == 5)) {
            if (action == -2) {
                breathMeter = 100;
                exitAnimA.state = 10;
                if ((exitAnimB.nodes[0].flags & 1) != 0) {
                    exitAnimA.applyStep(-1, 1);
                }
                setMenuMode(8);
                setCameraTarget(exitAnimB, 0, 0);
                Actor.playSound(77);
                return;
            }

            // Slot interactions take priority over entity actions and tiles. A slot code with no
            // matching rule falls through and does nothing this frame.
            if (touchingTile != -1) {
                // Codes 16 and 17 move control to the decoy at the slot, but only from level 10.
                // The slot is flagged 10 here, while the swap back in updateMovement2 flags it 20.
                if ((actorHealth[touchingTile] == 16 || actorHealth[touchingTile] == 17) && level >= 10) {
                    if (gameMode != 3) setMessage(5, 96, -1);
                    decoy.x = tileXs[touchingTile];
                    decoy.y = tileYs[touchingTile];
                    exitAnimA.nodes[0].sequence = -1;
                    decoy.nodes[0].setSequence(0);
                    actorFlags[touchingTile] = 10;
                    return;
                }
                if (actorHealth[touchingTile] == 5 && bannerTimer < 0) {
                    // Shifting by 8 and then by 4 turns 8.8 fixed point into 16 px tiles. For
                    // example, x 0x3A00 is 58 px, which is tile 3.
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
                    closePopup();
                    return;
                }
            } else {
                // Scene 21 handles action 7 at any level, while the other actions need level 6 or
                // more.
                if (action == 7 && Actor.currentScene == 21) {
                    changeState(19);
                    return;
                }
                if (action > -1 && level >= 6) {
                    exitAnimA.stuckCount = 0;
                    setState(action);
                    return;
                }

                if (tileCode > 2) {
                    tileCode -= 3;
                    // Only tile code 8 (8 - 3 = 5, message 107) opens screen 40. Other gated tiles
                    // start a battle with actionMode set to the code minus 3.
                    if (102 + tileCode == 107) {
                        setScreen(40);
                    } else {
                        actionMode = tileCode;
                        battleStarted = true;
                    }
                    return;
                }

                if (exitAnimB == null && tileCode == 0 && bannerTimer == -1) {
                    int tileX = exitAnimA.x >> 8 >> 4;
                    int tileY = exitAnimA.y >> 8 >> 4;
                    exitAnimA.stuckCount = 2;
                    setMessage(5, -1, -1);
                    // At exactly level 7 there is neither the effect nor the cooldown reset.
                    if (chaserEntity.state != 10 && chaserEntity.state != 11 && level > 7 && bannerTimer < 0) {
                        Actor.spawnEffect(tileX, tileY, 69, 77, false);
                    }
                    if (level < 7 && chaserEntity.cooldowns[3] <= 0) {
                        chaserEntity.cooldowns[3] = 40;
                    }
                    return;
                }
            }
        } else {
            if (action == -1 && tileCode <= 2 && touchingTile == -1) {
                // stuckCount is 1 when there is nothing to act on, and 3 when an action, a gated
                // tile or a slot is available.
                exitAnimA.stuckCount = 1;
            } else {
                exitAnimA.stuckCount = 3;
            }
            if (tileCode > 2) {
                // Without the press, a gated tile queues message 102 plus the code minus 3; for
                // example, code 4 gives 103.
                queueMessage(102 + (tileCode - 3));
            }
        }
    }

    static final boolean hitsEntity(Actor actor, int index) {
        if (actor == null) return false;
        SceneNode node = exitAnimA.nodes[0];
        // Testing exitAnimA against itself checks whether either trail end, point 0 or 11, lies
        // inside its own bounds. In that case index is ignored.
        if (exitAnimA == actor) {
            // turn the bounds into a world-space rectangle and test both trail ends against it
            int[] rect = node.bounds();
            // bounds() gives corners. These steps turn them into x, y, width and height, offset by
            // the actor's world position.
            rect[2] -= rect[0];
            rect[3] -= rect[1];
            rect[0] += exitAnimA.x;
            rect[1] += exitAnimA.y;
            int x0 = entityX[0], y0 = entityY[0];
            int x11 = entityX[11], y11 = entityY[11];
            return pointInRect(rect, x0, y0) || pointInRect(rect, x11, y11);
        } else {
            SceneNode other = actor.nodes[index];
            return spritesOverlap(other, node);
        }
    }

    static final int findTouchingTileIndex() {
        SceneNode node = exitAnimA.nodes[0];
        for (int i = 0; i < 16; i++) {
            int code = actorHealth[i];
            if (code == 0) continue;
            boolean near = false;
            // Code 8 counts only in slots 0 and 1, and not in the slot equal to bonusCount while
            // countdown is 1. Code 10 counts only while countdown is 1, and unlisted codes never
            // match. The lowest overlapping slot is returned.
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
        // layoutTable holds two rows per layout: row 2n is the band rectangle and row 2n+1 is the
        // alternate clip.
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
        activeSprite.frames = sprites2[frameIndex];
        activeSprite.setSequence(seq);
        activeSprite.frame = frame;
        // Pixel coordinates become 8.8 fixed point offsets. Every call shares one node, so its
        // frames, sequence and position are overwritten each time.
        activeSprite.offsetX = x << 8;
        activeSprite.offsetY = y << 8;
        activeSprite.paint(graphics);
    }

    static final void drawFramedBox(int fill, int x, int y, int w, int h, int color) {
        graphics.setColor(0x505068);
        graphics.drawLine(x + 2, y, x + w - 3, y);
        // The bottom edge is two lines thick and the top edge is one.
        graphics.drawLine(x + 3, y + h - 2, x + w - 3, y + h - 2);
        graphics.drawLine(x + 3, y + h - 1, x + w - 3, y + h - 1);
        graphics.drawLine(x, y + 2, x, y + h - 4);
        graphics.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 4);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 3);
        // Corners come from sheet 6, sequences fill to fill+3, in the order top-left, top-right,
        // bottom-left, bottom-right. They are drawn last so they cover the line ends.
        drawSpriteAt(6, fill, 0, x, y);
        drawSpriteAt(6, fill + 1, 0, x + w - 1, y);
        drawSpriteAt(6, fill + 2, 0, x, y + h - 1);
        drawSpriteAt(6, fill + 3, 0, x + w - 1, y + h - 1);
    }

    static final void drawProgressBar(int x, int y, int value, int max, boolean highlight) {
        graphics.setColor(0x889098);
        // The track is fixed at 25 px, and value is the fill width in pixels with no clamp. A
        // value of 0 or less draws only the track, and max is not used.
        graphics.fillRect(x, y, 25, 4);
        if (highlight) graphics.setColor(0xf8c078);
        else graphics.setColor(0xe85050);
        graphics.fillRect(x, y, value, 4);
    }

    static final void redrawHud() throws Exception {
        graphics.setClip(0, 0, 128, 140);
        // A value of 127 means redraw everything. Bit 4 covers the top stat strip and bit 8 the
        // bottom inventory strip.
        if (busy) flags = 127;
        activeSprite.mode = gameMode;
        if (bossPhase == 1) flags |= 1 | 8 | 2;
        if (gameMode == 6) {
            flags = 0;
            alertTimer = -1;
        }
        if (flags == 127 || alertTimer != -1) {
            if (alertTimer != -1) flags |= 4;
            graphics.setColor(0x608898);
            graphics.fillRect(0, 0, 128, 10);
            // These zeroed caches are replaced by -1 below when bit 4 is set, which forces every
            // top bar to redraw.
            bonusX = 0;
            bonusY = 0;
            bonusCount2 = 0;
        }
        if (gameMode == 6) {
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
                    // The first loop draws empty slot frames at the delay leftmost positions
                    // (position = length - 1 - i). The second loop draws items over them, with
                    // three frames per item kind and +1 for the selected one.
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
                    // Items are drawn with mode 0, and the HUD mode is restored afterwards.
                    activeSprite.mode = 0;
                    drawSpriteAt(4, frameOffset, 0, 14 + i * 23, 138);
                    activeSprite.mode = gameMode;
                }
            }
        }

        // Without bit 4 this equals the cache, so the bar redraws only during an alert.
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
            // statValues[6] selects a segment of statTotals[6] (0-500, 500-2000, 2000-3500,
            // 3500-6500, 6500-8000, 8000 up), and the bar shows progress within it. For example,
            // kind 0 with 5000 and maxStat 25 gives 1500 * 25 / 3000 = 12.
            if ((kind = Actor.statValues[6]) == -3) newBonusX = Actor.statTotals[6] * maxStat / 500;
            else if (kind == -2) newBonusX = (Actor.statTotals[6] - 500) * maxStat / 1500;
            else if (kind == -1) newBonusX = (Actor.statTotals[6] - 2000) * maxStat / 1500;
            else if (kind == 0) newBonusX = (Actor.statTotals[6] - 3500) * maxStat / 3000;
            else if (kind == 1) newBonusX = (Actor.statTotals[6] - 6500) * maxStat / 1500;
            else newBonusX = (Actor.statTotals[6] - 8000) * maxStat / 2000;
            kind += 3;
            // After the shift, kind starts at 0, and the level icon over the base icon is drawn
            // only for original kinds below 2.
            if (kind < 5) drawSpriteAt(3, 9 + kind, 0, 0, 0);
        }

        if (bonusX != newBonusX || alertTimer != -1) {
            // This flashes a white frame behind the bar, two frames on and two off.
            if (alertTimer == 2 && frameCounter % 4 < 2) {
                graphics.setColor(0xffffff);
                graphics.fillRect(18, 3, 27, 6);
            }
            drawProgressBar(19, 4, newBonusX, bonusX, true);
            bonusX = newBonusX;
        }

        // statTotals[0] is scaled against 10000; for example, 5000 with maxStat 25 gives 12 px.
        int newBonusY = Actor.statTotals[0] * maxStat / 10000;
        if (bonusY != newBonusY || alertTimer != -1) {
            if (alertTimer == 1 && frameCounter % 4 < 2) {
                // The clip stays on the top strip for the rest of this call unless mode 1 restores
                // it below.
                graphics.setClip(0, 0, 128, 10);
                graphics.setColor(0xffffff);
                graphics.fillRect(99, 3, 27, 6);
            }
            drawProgressBar(100, 4, newBonusY, bonusY, false);
            bonusY = newBonusY;
        }

        int newBonusCount = Actor.statTotals[1] * maxStat / 10000;
        if (bonusCount2 != newBonusCount) {
            drawProgressBar(60, 4, newBonusCount, bonusCount2, false);
            bonusCount2 = newBonusCount;
        }

        if (mode == 1) {
            if (countdown != -1) countdown = -1;
            graphics.setClip(0, 0, 128, 140);
            int x = 14 + bonusCount * 23, y = 0;
            selectionCursor.offsetX = x << 8;
            selectionCursor.offsetY = 138 << 8;
            selectionCursor.paint(graphics);
            selectionCursor.advance();
        }
        // Flags are consumed by one redraw, so callers must set them again.
        flags = 0;
        activeSprite.mode = 0;
    }

    static final void updateMovement2() throws Exception {
        if (paused) {
            exitAnimB.pushX = 0;
            exitAnimB.pushY = 0;
            chaserEntity.pushX = 0;
            chaserEntity.pushY = 0;
            return;
        }
        int target = findFilledSlot();
        if (keyStates[5] < 0) {
            int touchingTile = findTouchingTileIndex();
            int tileCode = tileAt(exitAnimB.x, exitAnimB.y);
            if (touchingTile != -1 && (actorHealth[touchingTile] == 16 || actorHealth[touchingTile] == 17)) {
                decoy.x = tileXs[touchingTile];
                decoy.y = tileYs[touchingTile];
                exitAnimA.x = decoy.x;
                exitAnimA.y = decoy.y;
                exitAnimA.nodes[0].sequence = -1;
                decoy.nodes[0].setSequence(0);
                actorFlags[touchingTile] = 20;
                exitAnimB.pushX = 0;
                exitAnimB.pushY = 0;
                exitAnimA.pushX = 0;
                exitAnimA.pushY = 0;
                setMenuMode(0);
                setCameraTarget(exitAnimA, 0, 0);
                Actor.playSound(82);
                Actor.restartFlag = true;
                return;
            } else if (tileCode > 2 && level >= dataBytes[tileCode - 3]) {
                tileCode -= 3;
                if (102 + tileCode == 107) {
                    setScreen(40);
                } else {
                    actionMode = tileCode;
                    battleStarted = true;
                }
                return;
            }
        }
        if (target != -1) {
            // target serves as a direction index 0 to 3 into Actor.moveOffsets. Passing 12 with
            // 3600 compares against trail point 11 with a 60 px radius.
            boolean inRange = isOutsideTrail(target, 12, 3600);
            exitAnimB.setAnimation(target, inRange);
            if (inRange) {
                // This vibrates only on the first draining call, while the meter is still exactly
                // full.
                if (breathMeter == 100) vibrate(400);
                // The meter drains 2 per call while stretched and recovers 1 otherwise. From full
                // it drops below zero after 51 stretched calls (100 - 102 = -2).
                breathMeter -= 2;
                if (!chaserEntity.isAlive()) {
                    exitAnimB.pushX = 0;
                    exitAnimB.pushY = 0;
                } else if (chaserEntity.pushX != 0) {
                    if (!ResourcePackLoader.sameSign(chaserEntity.pushX, exitAnimB.pushX)) {
                        exitAnimB.pushX = 0;
                        exitAnimB.pushY = 0;
                    }
                } else if (!ResourcePackLoader.sameSign(chaserEntity.pushY, exitAnimB.pushY)) {
                    exitAnimB.pushX = 0;
                    exitAnimB.pushY = 0;
                }
            }
        } else {
            breathMeter++;
            exitAnimB.pushX = 0;
            exitAnimB.pushY = 0;
        }

        if (isAnyNear(12, 3600) && tileAt(exitAnimB.x, exitAnimB.y) == 0) {
            Actor.spawnEffect(exitAnimB.x >> 8 >> 4, exitAnimB.y >> 8 >> 4, 69, 77, false);
        }

        if (breathMeter > 100) {
            breathMeter = 100;
        } else if (breathMeter < 0) {
            breathMeter = 100;
            exitAnimA.state = 2;
            exitAnimA.applyRecoil(-1, 1);
            exitAnimB.pushX = 0;
            exitAnimB.pushY = 0;
            setMenuMode(0);
            setCameraTarget(exitAnimA, 0, 0);
            Actor.playSound(82);
            Actor.restartFlag = true;
        }
    }

    static final void moveFollower() throws Exception {
        int leaderDir = followTarget.facing;
        // Positions are 8.8 fixed point, so a delta shifted left by 8 is one whole pixel. The head
        // anchor sits one pixel ahead of the leader in its facing direction.
        int lx = followTarget.x + (directionDeltas[(leaderDir << 1) + 0] << 8);
        int ly = followTarget.y + (directionDeltas[(leaderDir << 1) + 1] << 8);
        int followDir = followerEntity.facing;
        // The tail anchor is one pixel past the follower plus a per-facing offset from
        // followOffsets. Facing must be 0 to 3, or both tables are read out of range.
        int fx = followerEntity.x + (directionDeltas[(followDir << 1) + 0] << 8) + (followOffsets[(followDir << 1) + 0] << 8);
        int fy = followerEntity.y + (directionDeltas[(followDir << 1) + 1] << 8) + (followOffsets[(followDir << 1) + 1] << 8);

        // Anchors are compared at whole-pixel precision, so sub-pixel drift never counts as
        // movement.
        int headFar = (entityX[0] >> 8 == lx >> 8 && entityY[0] >> 8 == ly >> 8) ? 0 : 1;
        int tailFar = (entityX[11] >> 8 == fx >> 8 && entityY[11] >> 8 == fy >> 8) ? 0 : 1;
        if ((headFar != 0 || tailFar != 0) == false) return;

        // If the head moved, the trail is dragged from point 0 towards 11. Otherwise only the tail
        // moved, and the trail is dragged from 11 back to 0.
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
        // This is measured before propagation, so it reflects the stretch caused by the leader's
        // move, not the settled trail.
        boolean leaderOutside = isLeaderOutside(12, 3600);
        propagateTrail(from, to, step);

        // If the tail still misses its anchor after propagation, the tail is pinned and the trail
        // is pulled back. Then the leader is dragged to the trail head when the tail was off and
        // the trail was overstretched; otherwise the head snaps back to the leader.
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
        // This is a squared whole-pixel distance with a strict test. With a limit of 3600 the gap
        // must exceed 60 px, so dx 36 and dy 48 (exactly 60) still count as inside.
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
        // Offsets are scaled by 1024, which is 4 px in 8.8 fixed point, so a (1, 0) offset tests
        // the leader 4 px to the right.
        int ox = Actor.moveOffsets[(dir << 1) + 0] * 1024;
        int oy = Actor.moveOffsets[(dir << 1) + 1] * 1024;
        int px = followTarget.x + ox;
        int py = followTarget.y + oy;
        int dx = (px >> 8) - (entityX[index - 1] >> 8);
        int dy = (py >> 8) - (entityY[index - 1] >> 8);
        int dist;
        return ((dist = dx * dx + dy * dy) > limit);
    }

    static final void drawBreathMeter() {
        if (mode == 0 || breathMeter == 100) return;
        // While the meter is shown and no event is active or pending, spawn 26 is requested on
        // every call.
        if (activeEvent == -1 && pendingEvent == -1) {
            loadSpawn(26, 0);
        }
        graphics.setColor(0x505068);
        int x = exitAnimB.nodes[0].offsetX >> 8;
        int y = exitAnimB.nodes[0].offsetY >> 8;
        graphics.fillRect(x - 6 - 1, y - 20 - 1, 16, 3);
        // The fill width runs 0 to 13 px; for example, 50 gives 6. drawLine draws at least one
        // pixel even at 0.
        int width = breathMeter * 13 / 100;
        graphics.setColor(0xff0000);
        graphics.drawLine(x - 6, y - 20, x - 6 + width, y - 20);
    }

    static final byte[] readByteArray(int index) throws Exception {
        ResourcePackLoader.seekEntry(index);
        int type = ResourcePackLoader.readRawByte();
        byte[] result = null;
        int count;
        // An entry holds one type byte, which is ignored, then an int count and count raw bytes. A
        // count of 0 gives an empty array, and a negative count throws NegativeArraySizeException.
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
            // A row with 0 columns stays null rather than becoming an empty array.
            if ((cols = ResourcePackLoader.readInt()) != 0) {
                matrix[i] = new int[cols];
                for (int j = 0; j < cols; j++) {
                    matrix[i][j] = ResourcePackLoader.readInt();
                }
            }
        }
        return matrix;
    }
}
