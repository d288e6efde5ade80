import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    static boolean busy;
    static int counter;
    static int countdown2;
    static Font[] sprites2;
    static int combo;
    static int pauseTimer;
    static Font font;
    static int kills;
    static int level;
    static int audioIndex;
    static SceneNode[] sprites;
    static int[] actorHealth;
    static int[] tileXs;
    static int[] tileYs;
    static int[] actorDirection;
    static int[] actorAttack;
    static int[] actorFlags;
    static int[] actorTimers;
    static int cameraX2;
    static boolean finalStage;
    static byte[] keyState;
    static byte[] mapTiles;
    static Actor anchorActor;
    static Actor chaserActor;
    static Actor exitAnimA;
    static Actor decoy;
    static Graphics graphics;
    static int frameCounter;

    /**
     * Advances every live slot of the 16 whose low byte of actorTimers equals i. actorHealth holds
     * the slot's behaviour type and 0 marks a free slot. Positions are 8.8 fixed point: 16 px is
     * 16 << 8 = 4096.
     */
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
                        // In this type actorFlags is either the frame of the next direction change
                        // or, at -2 or less, a waiting mode. While waiting the actor stands still,
                        // and from level 20 the value also climbs to -1, which ends the wait.
                        if (actorFlags[index] <= -2) {
                            actorDirection[index] = 0;
                            actorAttack[index] = 0;
                            spr.setSequence((seqPair << 1));

                            // Cell is (pos >> 8) >> 4. For example, 0x2880 is 40.5 px, which is
                            // cell 2.
                            if ((px >> 8) >> 4 != (chaserActor.x >> 8) >> 4 || (py >> 8) >> 4 != (chaserActor.y >> 8) >> 4) {
                                if (level >= 20) actorFlags[index]++;
                                break;
                            } else {
                                actorFlags[index] = -1;

                                // Say message
                                setMessage(7, ResourcePackLoader.randomRange(98, 102), index);

                                loadSpawn(27, index);

                                // Doubles the new velocity below once the player has been met.
                                fast = 1;
                            }
                        }

                        // Change direction
                        if (frameCounter > actorFlags[index]) {
                            if (vx == 0 && vy == 0) {
                                int rnd = ResourcePackLoader.randomRange(0, 4);

                                // dirTable holds (x, y) pairs per direction. Each component is
                                // scaled by 256..512, which is 1..2 px per frame per unit of the
                                // table entry.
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
                            // The next direction change comes 20..80 frames from now.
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
                            // With no velocity there is no wall to test.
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
                                // Snaps only the moving axis to the cell centre. For example, cell
                                // 2 gives ((2 << 4) << 8) + (8 << 8) = 10240, which is 40 px.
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
                        // Lives for 35 frames. drawSprites colours it by this age.
                        actorFlags[index]++;
                        if (actorFlags[index] >= 35) actorHealth[index] = 0;
                        break;
                    case 12:
                        // actorFlags is a delay. After it runs out, vertical speed grows by 1/256
                        // px per frame each frame. The slot ends 20 px below anchorActor.
                        actorFlags[index]--;
                        if (actorFlags[index] <= 0) {
                            actorAttack[index]++;
                            if (tileYs[index] > anchorActor.y + (20 << 8)) {
                                actorHealth[index] = 0;
                            }
                        }
                        break;
                    case 13: {
                        SceneNode spr = sprites[index];
                        // Sequences come in groups of three per variant n. Group+1 chains to
                        // group+2, and the ends of group+0 and group+2 free the slot.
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
                        // Lasts at least two updates and then waits for menuCode to be -1.
                        if (actorFlags[index] > 1 && Actor.menuCode == -1) actorHealth[index] = 0;
                        break;
                    case 16:
                    case 17:
                        // Countdown. At zero it hides the decoy's first node if that node is on
                        // sequence 0, and switches exitAnimA.
                        if (actorFlags[index] > 0) {
                            actorFlags[index]--;
                            if (actorFlags[index] == 0) {
                                if (decoy != null && decoy.nodes[0].sequence == 0) {
                                    decoy.nodes[0].sequence = -1;
                                    exitAnimA.nodes[0].setSequence(3);
                                    if (exitAnimA.state == 11) {
                                        exitAnimA.state = 3;
                                        exitAnimA.turn(-1, 1);
                                    }
                                }
                                actorHealth[index] = 0;
                            }
                        }
                        break;
                    case 18:
                    case 19:
                    case 20: {
                        // actorFlags is this actor's lane index into chaserActor.params. Per lane,
                        // params 21+ is a speed offset, 26+ a budget, 32+ a decision cooldown and
                        // 38+ a boost flag.
                        int baseX = chaserActor.params[1];
                        int span = chaserActor.params[3];

                        int mark;
                        if ((mark = chaserActor.params[4]) == 15) {
                            actorDirection[index] = 0;
                        } else if (mark == 16) {
                            // A decision is only made once the cooldown reaches 0. A cooldown of
                            // 32768 holds a boost in effect for good.
                            if (chaserActor.params[32 + actorFlags[index]] > 0) {
                                chaserActor.params[32 + actorFlags[index]]--;
                            } else if (type == 18) {
                                if ((tileXs[index] < baseX + span / 2) && (chaserActor.params[26 + actorFlags[index]] > (30 << 8))) {
                                    chaserActor.params[38 + actorFlags[index]] = frameCounter & 0x1;
                                    chaserActor.params[32 + actorFlags[index]] = ResourcePackLoader.randomRange(3, 9);
                                } else if ((tileXs[index] > baseX + 4 * span / 5) && (chaserActor.params[26 + actorFlags[index]] > 0)) {
                                    chaserActor.params[38 + actorFlags[index]] = 1;
                                    chaserActor.params[32 + actorFlags[index]] = 32768;
                                } else {
                                    chaserActor.params[38 + actorFlags[index]] = 0;
                                }
                            } else if (type == 19) {
                                if (chaserActor.x - tileXs[index] > (64 << 8)) {
                                    chaserActor.params[38 + actorFlags[index]] = 1;
                                    chaserActor.params[32 + actorFlags[index]] = ResourcePackLoader.randomRange(7, 20);
                                } else if ((tileXs[index] > baseX + 3 * span / 4) && (chaserActor.params[26 + actorFlags[index]] > 0)) {
                                    chaserActor.params[38 + actorFlags[index]] = 1;
                                    chaserActor.params[32 + actorFlags[index]] = 32768;
                                } else {
                                    chaserActor.params[38 + actorFlags[index]] = 0;
                                }
                            } else {
                                if (chaserActor.params[26 + actorFlags[index]] > (10 << 8)) {
                                    if ((frameCounter & 1) == 1) {
                                        chaserActor.params[38 + actorFlags[index]] = 1;
                                        chaserActor.params[32 + actorFlags[index]] = ResourcePackLoader.randomRange(2, 5);
                                    } else {
                                        chaserActor.params[38 + actorFlags[index]] = 0;
                                        chaserActor.params[32 + actorFlags[index]] = ResourcePackLoader.randomRange(3, 8);
                                    }
                                }
                            }

                            // Boosting costs 128 per frame and cruising costs 16. At a negative
                            // budget, speed only falls by 64 per frame down to 512.
                            if (chaserActor.params[26 + actorFlags[index]] < 0) {
                                if (actorDirection[index] > 512) {
                                    actorDirection[index] -= 64;
                                }
                            } else if (chaserActor.params[38 + actorFlags[index]] != 0) {
                                chaserActor.params[26 + actorFlags[index]] -= 128;
                                // Boost speed is 1024 + offset, which is 4 px per frame plus
                                // offset. Cruising eases toward 768 + offset in steps of 64.
                                actorDirection[index] = 1024 + chaserActor.params[21 + actorFlags[index]];
                            } else {
                                chaserActor.params[26 + actorFlags[index]] -= 16;

                                if (actorDirection[index] < (768 + chaserActor.params[21 + actorFlags[index]])) {
                                    actorDirection[index] += 64;
                                } else if (actorDirection[index] > (768 + chaserActor.params[21 + actorFlags[index]])) {
                                    actorDirection[index] -= 64;
                                }
                            }

                            if (tileXs[index] > baseX + span) {
                            }

                        } else if (chaserActor.state == 4 && chaserActor.params[37] > 0 && tileXs[index] > baseX + span) {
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
                        int baseX = chaserActor.params[1];
                        int span = chaserActor.params[3];

                        if ((chaserActor.state == 3 || chaserActor.state == 10 || chaserActor.state == 12)) {
                            if (chaserActor.x < baseX + span / 3) {
                                // layoutData values are in cells, so << 4 << 8 turns them into 8.8
                                // pixels.
                                tileXs[index] = Actor.layoutData[0] << 4 << 8;
                                tileYs[index] = Actor.layoutData[1] << 4 << 8;
                                if (sprites[index].sequence == 1 && sprites[index].isAnimationEnd()) {
                                    sprites[index].setSequence(0);
                                }
                            } else {
                                tileXs[index] = Actor.layoutData[2] << 4 << 8;
                                tileYs[index] = Actor.layoutData[1] << 4 << 8;
                                actorDirection[index] = 0;
                                if (chaserActor.state == 12) {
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
                        // actorFlags is this trigger's right edge in 8.8. The slot ends once
                        // cameraX2 passes that edge, and the area is 16 px tall.
                        if (cameraX2 > actorFlags[index]) {
                            actorHealth[index] = 0;
                        } else {
                            if (chaserActor.x > tileXs[index] && chaserActor.x < actorFlags[index] && chaserActor.y > tileYs[index]
                                    && chaserActor.y < tileYs[index] + (16 << 8)) {
                                chaserActor.nextState = 3;
                            }
                        }
                        break;
                    case 25:
                        // actorFlags runs 0 → 1 → 2. The update does nothing at 2 until the value
                        // is set to 3, and 4 finishes the slot.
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
                                    showMessage(0, 54, -1, 0, 5, 1, -1, -1);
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
                        // Waits at 2 until the value is set to 3.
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
                        // layoutData[4] and [5] give the area's width and height in cells. The
                        // slot ends once its right edge is more than 16 px left of cameraX2.
                        if ((tileXs[index] + (Actor.layoutData[4] << 4 << 8)) < cameraX2 - (16 << 8)) {
                            actorHealth[index] = 0;
                        } else {
                            if (chaserActor.x + chaserActor.width > tileXs[index]
                                    && chaserActor.x < tileXs[index] + (Actor.layoutData[4] << 4 << 8)
                                    && chaserActor.y > tileYs[index]
                                    && chaserActor.y < tileYs[index] + (Actor.layoutData[5] << 4 << 8)) {
                                chaserActor.nextState = 1;
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Movement is applied after the behaviour, so velocities changed above take effect
                // this frame. Slots cleared above are never moved.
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
                    // Nodes with flag 0x20 sit in a y-sorted list. A live node is re-sorted by its
                    // new y, and a cleared one is unlinked so the list holds no dead slot.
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

    /**
     * Draws only nodes without flag 0x20. Type 6 is drawn as a 2×2 rectangle. When scaled, the
     * world position is multiplied by 11/16 before the camera is subtracted; otherwise the screen
     * offset itself is multiplied by 11/16. For example, 16 px scaled gives 11 px minus camX.
     */
    static final void drawSprites(boolean scaled, int kind, int offX, int offY, int camX, int camY) {
        for (int index = 0; index < 16; index++) {
            if (actorHealth[index] != 0 && kind == (actorTimers[index] & 0xFF)) {
                if (actorHealth[index] == 6) {
                    int sx = ((scaled) ? (((tileXs[index] * 11 / 16) - (camX << 8) + (offX << 8)) >> 8) : ((((tileXs[index] - (camX << 8) + (offX << 8)) >> 8)) * 11 / 16));
                    int sy = ((scaled) ? (((tileYs[index] * 11 / 16) - (camY << 8) + (offY << 8)) >> 8) : ((((tileYs[index] - (camY << 8) + (offY << 8)) >> 8)) * 11 / 16));

                    // Colour follows the age set in case 6.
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

    /**
     * Places keyState[25] items, each a distinct one of sprites2[24..25], at distinct cells from
     * layoutData pairs.
     */
    static final void spawnRandomSprites() {
        int count = 0;
        short[] coords = Actor.layoutData;

        // Count sprites
        for (int i = 24; i <= 25; i++) {
            if (sprites2[i] != null) {
                count++;
            }
        }

        // Taken flags
        byte[] taken = new byte[count];
        byte[] takenCells = new byte[coords.length / 2];

        // keyState[25] must not exceed the number of non-null entries or of cell pairs, or the
        // retry loops never end.
        for (int i = 0; i < keyState[25]; i++) {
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

            // Turns the random rank among non-null entries into the array index. If only [25] is
            // set, rank 0 maps to 25.
            for (int k = 24; k <= 25; k++) {
                if (sprites2[k] != null) {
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

        short[] coords = Actor.layoutData;
        byte[] taken = new byte[0];

        for (int i = 0; i < keyState[26]; i++) {
            int index = ResourcePackLoader.randomRange(0, 0);
            while (taken[index] == 1) {
                index = ResourcePackLoader.randomRange(0, 0);
            }
            taken[index] = 1;

            // mapTiles holds 3-byte records: a byte whose 0 selects offset 11, the kind, and an
            // index into the layoutData pairs.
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
}
