/*
 * Loads and saves progress in a single 205-byte RecordStore record, and runs and draws a 12-point
 * rope kept in the fixed-point arrays debrisX and debrisY. updateRopeHead and updateGameplay move
 * rope points, then relaxRope walks the chain and re-spaces every later point behind the moved
 * one. drawRopeOverlay draws the segments and marks the 12x12 mask, while drawRopeDog and
 * drawSwingMeter draw the leash and the meter from shared statics. The update methods read the
 * keyStates counters and change shared statics such as stateTimer, selectedSlot and the 16
 * parallel slot arrays. setAnchors must run before initRope or updateRopeHead, since both read
 * headAnchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    static long frameTime;

    static int gameState;
    static int hintCount;

    static String statusText;

    /**
     * Per-tile flags for the mapWidth2 by mapHeight2 map; drawRopeOverlay marks the mask only over
     * tiles whose entry here is non-zero.
     */
    static byte[] bufferB2;
    static byte[] bufferD;
    static int mapWidth2;
    static int mapHeight2;
    static Image[] images;

    /** 12x12 cell mask, marked where the rope crosses a flagged tile */
    static byte[] bufferZ;

    /**
     * Countdown shared by several paths: updateGameplay uses it to pace spawns, and the input
     * handlers reset it to 5 or 100 on activity.
     */
    static int stateTimer;

    static boolean hasPlayed;

    static int difficulty;

    static boolean soundOn;

    static SpriteNode cursorSprite;
    /**
     * Calls left before the cursor animation starts; it is reset to 60 on any handled input.
     */
    static int idleTimer;
    static int animFrame;

    static int comboCount;

    static int frameIndex;

    static int hintPrevious;

    static int actionCount;

    static byte[] actionData;

    static SpriteNode anchorSprite;
    static SpriteNode focusSprite;
    static int popupTimer;
    static int fadeSteps;

    static boolean busy;

    static int stage;
    static int animSpeed;

    static int animCount;
    static int alertCount;

    /** player name, saved as 5 space-padded bytes */
    static String playerName;

    static int coinCount;

    static boolean endingShown;

    /** 40 saved flags */
    static byte[] collected;

    /** 40 saved flags */
    static byte[] gymBuffer;

    /** rope point X positions, fixed point (>> 8 >> 4 gives the tile) */
    static int[] debrisX;

    /** rope point Y positions, fixed point (>> 8 >> 4 gives the tile) */
    static int[] debrisY;

    static int eventType;
    static Actor headAnchor;
    static Actor layerB;

    /**
     * Signed swing meter value built up by updateSideRopeInputs and drawn by drawSwingMeter; the
     * end sequence starts once it passes 1000.
     */
    static int selectedSlot;

    /**
     * Amount added to selectedSlot on the next call; it grows by 6 each time, so the meter speeds
     * up the longer the key is held.
     */
    static int swingAccel;
    /**
     * Wobble frames left for the leash end in drawRopeDog; a negative value means no wobble.
     */
    static int trailCountdown;

    static boolean swingDirection;

    static SpriteNode[] sprites;

    /**
     * Slots 0..15 are described by this array together with slotX, slotY, slotTimer and sprites at
     * the same index; handleFireInput treats state 13 as a slot placed next to the guard.
     */
    static int[] slotState;

    static int[] slotX;

    static int[] slotY;

    static int[] slotTimer;

    static byte[] tileMap;

    static int cameraX3;

    static int cameraY3;
    static int bonusLevel;
    static int maxLevel;
    static int difficulty2;
    static int energy;
    static int hunger;
    static int difficulty3;
    static int bonusPoints;
    static Actor player;
    static Actor hero;
    static Actor cameraTarget2;
    static Actor ballActor;
    static Actor boundaryPanel;
    static Actor guardLayer;
    static Actor bonusSprite;
    static Actor bonusEntity;
    static Actor activeLayerA;
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    static boolean paused;
    static Graphics graphics;
    /**
     * Per-key counters: the code here treats positive and negative values as separate key phases,
     * and indexes 5 to 10 are the keys read here.
     */
    static byte[] keyStates;
    /** extra x,y rope offset per direction when the hero holds the rope */
    static int[] anchorOffsets = {0, -10, 0, -4, -4, -6, 4, -6};
    /** x,y step per direction */
    static int[] dirDeltas = {-1, 0, 1, 0, 0, 1, 0, -1};
    /** x,y cell offsets checked around the guard */
    static byte[] deltaTableY = {0, 0, -1, 0, 1, 0};

    // ============================================
    // RMS persistence
    // ============================================

    static final boolean persistRecord(boolean save) {
        if (!save) {
            try {
                RecordStore store;
                // An empty store means nothing was ever saved, so the load reports false and
                // leaves every field unchanged.
                if ((store = RecordStore.openRecordStore("Dogz", true)).getNumRecords() == 0) {
                    store.closeRecordStore();
                    System.gc();
                    return false;
                }

                byte[] buf = store.getRecord(1);
                store.closeRecordStore();
                System.gc();
                for (int i = 0; i < 11; i++) {
                    Actor.statValues[i] = SoundPlayer.readIntAt(buf, 0 + i * 4);
                    Actor.statExtras[i] = SoundPlayer.readIntAt(buf, 44 + i * 4);
                    // The stat is refreshed right after its two values are read, so each derived
                    // value uses the freshly loaded pair.
                    Actor.refreshStat(i);
                }

                Actor.savedCounter = SoundPlayer.readIntAt(buf, 88);
                long savedTime = SoundPlayer.readLongAt(buf, 92);
                // The time since the last save is passed to Actor.advanceTime below, so the game
                // can catch up on real time that passed while it was closed.
                long elapsed = System.currentTimeMillis() - savedTime;
                difficulty = buf[100];
                soundOn = buf[101] != 0;
                hasPlayed = buf[102] != 0;
                for (int i = 0; i < 40; i++) {
                    collected[i] = buf[103 + i];
                    gymBuffer[i] = buf[143 + i];
                }

                animSpeed = buf[183] & 255;
                // stage is loaded from the same byte as animSpeed; the two start out equal after a
                // load.
                stage = animSpeed;
                animCount = buf[184] & 255;
                bonusLevel = SoundPlayer.readIntAt(buf, 186);
                maxLevel = SoundPlayer.readIntAt(buf, 190);
                difficulty2 = SoundPlayer.readIntAt(buf, 194);
                // Masking with & 3 undoes the sign extension of the signed byte. For example, a
                // stored value of -100 gives -100 >> 6 = -2, and -2 & 3 = 2.
                energy = buf[203] >> 6 & 3;
                difficulty3 = buf[203] >> 4 & 3;
                hunger = buf[203] >> 2 & 3;
                bonusPoints = buf[203] & 3;
                coinCount = buf[204];
                // A value of -1 means no ending choice was stored; any other value marks the
                // ending as shown.
                if (coinCount != -1) {
                    endingShown = true;
                }

                playerName = "";
                for (int i = 0; i < 5; i++) {
                    playerName = new StringBuffer().append(playerName).append((char) buf[198 + i]).toString();
                }

                // trim removes the space padding that the save writes after names shorter than 5
                // characters.
                playerName = playerName.trim();
                // clock went backwards: skip the catch-up
                if (elapsed < 0L) {
                    return true;
                }

                Actor.advanceTime(elapsed);
            } catch (Exception e) {
                System.out.println("Exception during RMS [load] e = " + e);
                return false;
            }
        } else {
            RecordStore store = null;
            try {
                byte[] buf = new byte[205];
                store = RecordStore.openRecordStore("Dogz", true);
                for (int i = 0; i < 11; i++) {
                    SoundPlayer.writeInt(buf, 0 + i * 4, Actor.statValues[i]);
                    SoundPlayer.writeInt(buf, 44 + i * 4, Actor.statExtras[i]);
                }

                SoundPlayer.writeInt(buf, 88, Actor.savedCounter);
                // The current clock is written here, so the next load measures elapsed time from
                // this save.
                SoundPlayer.writeLong(buf, 92, System.currentTimeMillis());
                buf[100] = (byte) difficulty;
                buf[101] = (byte) (soundOn ? 1 : 0);
                buf[102] = (byte) (hasPlayed ? 1 : 0);
                for (int i = 0; i < 40; i++) {
                    buf[103 + i] = collected[i];
                    buf[143 + i] = gymBuffer[i];
                }

                buf[183] = (byte) animSpeed;
                buf[184] = (byte) animCount;
                SoundPlayer.writeInt(buf, 186, bonusLevel);
                SoundPlayer.writeInt(buf, 190, maxLevel);
                SoundPlayer.writeInt(buf, 194, difficulty2);
                // Each of the four fields must fit in 0..3, or its bits spill into its neighbour.
                // For example, 2, 1, 3, 0 packs to 128|16|12|0 = 156.
                buf[203] = (byte) (energy << 6 | difficulty3 << 4 | hunger << 2 | bonusPoints);
                // A choice is stored only when the ending is already shown and stats 5, 6 and 10
                // are all in state -3. A roll of 0 stores 1, a roll of 1 stores 4, and any other
                // roll stores 2.
                if (endingShown && Actor.statStates[6] == -3 && Actor.statStates[5] == -3 && Actor.statStates[10] == -3) {
                    int roll;
                    int choice;
                    if ((roll = SoundPlayer.randomRange(0, 3)) == 0) {
                        choice = 1;
                    } else if (roll == 1) {
                        choice = 4;
                    } else {
                        choice = 2;
                    }

                    buf[204] = (byte) choice;
                } else {
                    buf[204] = -1;
                }

                byte[] nameBytes = playerName.getBytes();
                // Writes the first 5 name characters and pads any shorter name with spaces (32),
                // so the load always reads exactly 5 bytes.
                for (int i = 0; i < 5; i++) {
                    if (i < playerName.length()) {
                        buf[198 + i] = nameBytes[i];
                    } else {
                        buf[198 + i] = 32;
                    }
                }

                // The first save adds record 1, and later saves overwrite it in place, so the
                // store holds at most this one record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(buf, 0, buf.length);
                } else {
                    store.setRecord(1, buf, 0, buf.length);
                }

                store.closeRecordStore();
                System.gc();
            } catch (Exception e) {
                System.out.println("Exception during RMS [save] e = " + e);
                // The store is closed on failure too, so an error partway through does not leave
                // it open.
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignored) {
                }
                return false;
            }
        }
        System.gc();
        return true;
    }

    // ============================================
    // Gameplay
    // ============================================
    static final void updateGameplay() throws Exception {
        // Does nothing unless the game is unpaused and ballActor is in state 9.
        if (!paused && ballActor.state == 9) {
            int scanResult = 0;
            int selectedObj = findFirstPositive();

            // This branch resets the camera and rope mode, then returns early, so no rope, spawn
            // or movement work happens in the same call.
            if (keyStates[6] < 0) {
                if (stage <= 24) {
                    stage = 23;
                    clearCameraTarget();
                    setCameraTarget(1, null, 3, 0, 0);
                    alertCount = Math.abs(alertCount);
                }
                setRopeMode(0);
                resetRopeInput();
                return;
            }

            // While this key is held past its first count, the rope is frozen. Each time
            // stateTimer drops below zero (once every 6 calls), a spawn is tried at the tile under
            // the last rope point. The spawn needs that tile inside the map, empty (0), and not
            // one of the two anchor tiles.
            if (keyStates[5] != 1 && keyStates[5] >= 0) {
                stateTimer--;
                if (stateTimer < 0) {
                    stateTimer = 5;
                    int tileX = debrisX[11] >> 8 >> 4;
                    int tileY = debrisY[11] >> 8 >> 4;

                    if (tileX >= 0 && tileX < mapWidth2 && tileY >= 0 && tileY < mapHeight2 && tileMap[tileY * mapWidth2 + tileX] == 0
                            && (Actor.anchorTileX != tileX || Actor.anchorTileY != tileY)
                            && (Actor.anchor2TileX != tileX || Actor.anchor2TileY != tileY)) {
                        Actor.spawnAt(tileX, tileY, 75, 51, false);
                    }
                }
            } else {
                // swing the rope one way, then the other on the next call
                int fw = swingDirection ? 21 : -21;

                // Each segment is turned by an angle taken from the table at i*32, so the bend
                // changes along the rope; i*32 & 255 wraps back to 0 at i = 8. The segment's
                // current heading comes from computePan on its vector, where differences of 2
                // units or less count as zero. The next point is then placed 6 table units along
                // the turned heading, and later segments start from points already moved.
                for (int i = 0; i != 11; i++) {
                    int sx = debrisX[i];
                    int sy = debrisY[i];
                    int dx = debrisX[i + 1] - sx;
                    int dy = debrisY[i + 1] - sy;
                    int nx = dx << 8;
                    int ny = dy << 8;
                    if (Math.abs(nx) <= 512) nx = 0;
                    if (Math.abs(ny) <= 512) ny = 0;
                    int ang = fw * SoundPlayer.lookupInverse(i * 32 & 255) >> 8;
                    int j = SoundPlayer.computePan(nx, -ny) & 255;
                    int k = (j + ang) & 255;
                    debrisX[i + 1] = sx + SoundPlayer.lookupTable1(k) * 6;
                    debrisY[i + 1] = sy + SoundPlayer.lookupInverse(k) * 6 * -1;
                }

                swingDirection = !swingDirection;
                // Re-spaces the whole chain from point 0 after the swing.
                relaxRope(0, 11, 1);
            }
            if (selectedObj != -1) {
                ballActor.handleKey(selectedObj, true);
                stateTimer = 5;
                scanResult = 1;
            }
            int facing = -1;
            int direction = -1;

            // The first held direction key wins, in the order 7, 8, 9, 10; the keys map to the
            // (facing, direction) pairs (2,0), (3,0), (2,1) and (3,1).
            if (keyStates[7] > 0) {
                facing = 2;
                direction = 0;
            } else if (keyStates[8] > 0) {
                facing = 3;
                direction = 0;
            } else if (keyStates[9] > 0) {
                facing = 2;
                direction = 1;
            } else if (keyStates[10] > 0) {
                facing = 3;
                direction = 1;
            }

            if (facing != -1 && direction != -1) {
                ballActor.handleDirection(facing, direction, true);
                stateTimer = 5;
                scanResult = 1;
            }

            // Any handled input re-arms the idle countdown and stops a running cursor animation.
            // After 61 calls with no input, setAnimation(9) is called again on every following
            // call.
            if (scanResult != 0) {
                idleTimer = 60;
                if (cursorSprite.animIndex != -1) {
                    cursorSprite.animIndex = -1;
                    return;
                }
            } else {
                idleTimer--;
                if (idleTimer < 0) {
                    cursorSprite.setAnimation(9);
                }
            }
            return;
        }
    }

    static final void updateSideRopeInputs() {
        System.out.println("updateSideRopeInputs");
        // While the key is held, the increment grows by 6 each call. Starting from zero, four
        // calls add 0, 6, 12 and 18, for 36 in all. In the first four negative counts each
        // increment is doubled. The effect fires on the first held count and on every sixth one,
        // but only when the player is in state 121.
        if (keyStates[5] > 0) {
            selectedSlot += swingAccel;
            swingAccel += 6;
            if (player.state == 121 && (keyStates[5] == 1 || keyStates[5] % 6 == 0)) {
                Actor.triggerEffect(6, 30);
            }
        } else if (keyStates[5] < 0 && -keyStates[5] < 5) {
            selectedSlot += swingAccel * 2;
            swingAccel += 6;
        }
        // The value is clamped to 1000 and the end sequence runs. Because the clamp leaves it at
        // exactly 1000, this block runs only on the call that pushes it past 1000.
        if (selectedSlot > 1000) {
            selectedSlot = 1000;
            stateTimer = 100;
            activeLayerA.timer = 0;
            setState2(6);
            setFollowTarget(player, 0, 0);
            beginFadeIn();
            player.state = 0;
            Actor.eventFlag = true;
            Actor.setPhase(0);
            Actor.queueEvent(77);
            runEvents(34, 1);
        }
    }

    static final void setRopeMode(int mode) {
        eventType = mode;
    }

    static final void setAnchors(Actor head, Actor tail) {
        headAnchor = head;
        layerB = tail;
    }

    /** lays the rope points out straight up from the head anchor */
    static final void initRope(int count) {
        int startX = headAnchor.posX;
        int startY = headAnchor.posY;
        for (int i = 0; i < count; ++i) {
            debrisX[i] = startX;
            debrisY[i] = startY - (i * 6 << 8);
        }
    }

    /** reverses the order of the rope points */
    static final void reverseRope() {
        // Both arrays are copied through temporaries, because swapping in place would overwrite
        // points not yet moved; all 12 points are reversed, whatever count initRope used.
        int[] reversedX = new int[12];
        int[] reversedY = new int[12];
        for (int i = 0; i < 12; ++i) {
            reversedX[11 - i] = debrisX[i];
            reversedY[11 - i] = debrisY[i];
        }
        for (int i = 0; i < 12; ++i) {
            debrisX[i] = reversedX[i];
            debrisY[i] = reversedY[i];
        }
    }

    /**
     * True when the last rope point (index 11) lies in either anchor's tile, using the same
     * 16-pixel tile shift as the other rope code.
     */
    static final boolean isRopeAtTarget() {
        int tileX = debrisX[11] >> 8 >> 4;
        int tileY = debrisY[11] >> 8 >> 4;
        if (tileX == Actor.anchorTileX && tileY == Actor.anchorTileY || tileX == Actor.anchor2TileX && tileY == Actor.anchor2TileY) {
            return true;
        }
        return false;
    }

    static final void updateRopeHead() throws Exception {
        if (headAnchor == null) return;
        int dir = headAnchor.direction;
        // Point 0 goes one pixel from the anchor in its facing direction; dirDeltas and
        // anchorOffsets hold x,y pairs, so direction d uses entries 2d and 2d+1.
        int headX = headAnchor.posX + (dirDeltas[(dir << 1) + 0] << 8);
        int headY = headAnchor.posY + (dirDeltas[(dir << 1) + 1] << 8);
        if (hero != null && headAnchor == hero) {
            // For the hero the extra offset is added as well; facing direction 1 gives (1+0, 0-4),
            // so the point sits 1 pixel right and 4 pixels up.
            headX = headAnchor.posX + (dirDeltas[(dir << 1) + 0] << 8) + (anchorOffsets[(dir << 1) + 0] << 8);
            headY = headAnchor.posY + (dirDeltas[(dir << 1) + 1] << 8) + (anchorOffsets[(dir << 1) + 1] << 8);
        }
        // An unchanged head returns early, which skips re-spacing the rope when nothing moved.
        if (debrisX[0] == headX && debrisY[0] == headY) return;
        debrisX[0] = headX;
        debrisY[0] = headY;
        relaxRope(0, 11, 1);
    }

    /** pulls each rope point to a fixed distance of 6 from the previous one */
    static final void relaxRope(int from, int to, int step) throws Exception {
        int k;
        int i;
        int j;
        // Walks from index from toward to, and each pass moves the point one step ahead, so order
        // matters. Each point is placed relative to its already moved neighbour, which lets one
        // moved end drag the whole chain. The step sign sets which end leads. Differences of 2
        // units or less count as zero before the angle is taken.
        for (int idx = from; idx != to; idx += step) {
            int sx = debrisX[idx];
            int sy = debrisY[idx];
            int dx = debrisX[idx + step] - sx;
            int dy = debrisY[idx + step] - sy;
            i = dx << 8;
            j = dy << 8;
            if (Math.abs(i) <= 512) {
                i = 0;
            }
            if (Math.abs(j) <= 512) {
                j = 0;
            }
            k = SoundPlayer.computePan(i, -j) & 255;
            debrisX[idx + step] = sx + SoundPlayer.lookupTable1(k) * 6;
            debrisY[idx + step] = sy + SoundPlayer.lookupInverse(k) * 6 * -1;
        }
    }

    /**
     * Draws the rope segments and marks, in the 12x12 mask, the cells
     * around the camera that the rope passes over on flagged tiles.
     */
    static final void drawRopeOverlay(int count, int offsetX, int offsetY, int camX, int camY) {
        // Rope points are in 1/256-pixel units with 16-pixel tiles; the mask cell is the tile
        // minus the camera's tile, so it stays within 0..11 on both axes.
        int baseTileX = cameraX3 >> 8 >> 4;
        int baseTileY = cameraY3 >> 8 >> 4;
        int width = mapWidth2;
        byte[] mask = bufferZ;
        byte[] flags = bufferB2;
        graphics.setColor(5263464);
        for (int i = 0; i < count - 1; ++i) {
            // Rope points are scaled by 22/16 for drawing: the camera and offset are first turned
            // into 16-pixel units, subtracted, and the result scaled back up.
            int x1 = debrisX[i] - (camX * 16 / 22 << 8) + (offsetX * 16 / 22 << 8);
            int y1 = debrisY[i] - (camY * 16 / 22 << 8) + (offsetY * 16 / 22 << 8);
            int x2 = debrisX[i + 1] - (camX * 16 / 22 << 8) + (offsetX * 16 / 22 << 8);
            int y2 = debrisY[i + 1] - (camY * 16 / 22 << 8) + (offsetY * 16 / 22 << 8);
            graphics.drawLine((x1 >> 8) * 22 / 16, (y1 >> 8) * 22 / 16, (x2 >> 8) * 22 / 16, (y2 >> 8) * 22 / 16);
            int tileX = debrisX[i] >> 8 >> 4;
            int tileY = debrisY[i] >> 8 >> 4;
            // Only the start point of each segment is tested. Off-map tiles, a null flag array and
            // cells outside the 12x12 window are all skipped, and the mask is only ever set to 1
            // here, never cleared.
            if (tileX >= 0 && tileX < mapWidth2 && tileY >= 0 && tileY < mapHeight2 && (flags != null && flags[tileX + tileY * width] != 0)) {
                int cellX = tileX - baseTileX;
                int cellY = tileY - baseTileY;
                if (cellX >= 0 && cellX < 12 && cellY >= 0 && cellY < 12) {
                    mask[cellX + cellY * 12] = 1;
                }
            }
        }
    }

    static final void drawRopeDog(int offsetX, int offsetY, int camX, int camY) throws Exception {
        SpriteNode node;
        SpriteSheet sheet;
        // The hand position is offset point 0 of the current frame of player part 1, and it is
        // mirrored when flag bit 0 of the sprite is set.
        int frame = (sheet = (node = player.parts[1]).sheet).frameAt(node.animIndex, node.frameIndex);
        int handX = sheet.offsetX(frame, 0);
        int handY = sheet.offsetY(frame, 0);
        boolean flipped = (node.flags & 1) != 0;
        if (flipped) {
            handX *= -1;
        }
        int dogX = (cameraTarget2.posX - (camX << 8) + (offsetX << 8)) * 22 / 16;
        int dogY = (cameraTarget2.posY - (camY << 8) + (offsetY << 8)) * 22 / 16;
        int handPx = (player.posX - (camX << 8) + (offsetX << 8)) * 22 / 16 + (handX << 8);
        int handPy = (player.posY - (camY << 8) + (offsetY << 8)) * 22 / 16 + (handY << 8);
        // The resting leash end sits 18 pixels ahead of the hand, toward the facing side (4608 is
        // 18 << 8), and 3 pixels below it (768).
        int endX = handPx + 4608 * (flipped ? -1 : 1);
        int endY = handPy + 768;
        // leash end wobbles while the countdown runs out
        if (trailCountdown >= 0) {
            // The phase steps through the 256-unit angle table in steps of 32. The amplitude is
            // countdown >> 3, so from 15 down to 8 it is 1, and from 7 down to 0 it is 0.
            int phase = (trailCountdown & 7) << 5;
            int amplitude = trailCountdown >> 3;
            endY -= SoundPlayer.lookupInverse(phase) * amplitude >> 8;
            --trailCountdown;
        }
        // From animation 63 up, a straight line is drawn from the hand to the target; the
        // countdown is set to 15, so a wobble plays after a switch back to the arc.
        if (node.animIndex >= 63) {
            graphics.setColor(5263464);
            graphics.drawLine(handPx >> 8, handPy >> 8, dogX >> 8, dogY >> 8);
            // Each shape is drawn twice, one pixel apart in y, to make it two pixels thick.
            graphics.drawLine(handPx >> 8, (handPy >> 8) + 1, dogX >> 8, (dogY >> 8) + 1);
            trailCountdown = 15;
        } else {
            graphics.setColor(5263464);
            graphics.drawLine(handPx >> 8, handPy >> 8, endX >> 8, endY >> 8);
            graphics.drawLine(handPx >> 8, (handPy >> 8) + 1, endX >> 8, (endY >> 8) + 1);
            int dx = Math.abs(dogX - endX);
            int dy = Math.abs(dogY - endY);
            int angle;
            int cos;
            // The horizontal span is divided by the table value only when that value is non-zero,
            // which avoids a division by zero.
            if ((cos = SoundPlayer.lookupTable1(angle = SoundPlayer.computePan(dx, -dy) & 255)) != 0) {
                dx = (dx << 8) / cos;
            }
            int arcW = dx * 9 / 4;
            int arcH = dy * 4;
            int arcX = endX - arcW / 2;
            int arcY = endY - arcH;
            // Turns the 256-unit angle into degrees measured from 192; for example, 224 gives
            // 32*360/256 = 45 degrees, and the sign flips when the sprite is mirrored.
            int sweep = (angle - 192) * 360 / 256 * (flipped ? -1 : 1);
            // The clip limits the arc to the box between the leash end and the target; setClip
            // below restores the saved clip, so later drawing is not cut off.
            graphics.clipRect((endX < dogX ? endX : dogX) >> 8, dogY >> 8, (dx >> 8) + 4, (dy >> 8) + 4);
            graphics.setColor(5263464);
            graphics.drawArc(arcX >> 8, arcY >> 8, arcW >> 8, arcH >> 8, 270, sweep);
            graphics.drawArc(arcX >> 8, (arcY >> 8) + 1, arcW >> 8, arcH >> 8, 270, sweep);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.setColor(5263464);
        // The four lines form two paired strokes below the target, mirrored with the sprite, each
        // drawn twice one pixel apart in x.
        graphics.drawLine((dogX >> 8) + 7 * (flipped ? -1 : 1), (dogY >> 8) + 8, (dogX >> 8) + 9 * (flipped ? -1 : 1), (dogY >> 8) + 15);
        graphics.drawLine((dogX >> 8) + 9 * (flipped ? -1 : 1), (dogY >> 8) + 15, (dogX >> 8) + 10 * (flipped ? -1 : 1), (dogY >> 8) + 23);
        graphics.drawLine((dogX >> 8) + 7 * (flipped ? -1 : 1) + 1, (dogY >> 8) + 8, (dogX >> 8) + 9 * (flipped ? -1 : 1) + 1, (dogY >> 8) + 15);
        graphics.drawLine((dogX >> 8) + 9 * (flipped ? -1 : 1) + 1, (dogY >> 8) + 15, (dogX >> 8) + 10 * (flipped ? -1 : 1) + 1, (dogY >> 8) + 23);
    }

    static final void drawSwingMeter() {
        boolean mirrored = player.direction == 2;
        int shake;
        // The top bar shakes by one pixel once the meter's size reaches 300, and the sign of the
        // shake follows the meter's sign, mirrored when facing direction 2.
        if (Math.abs(selectedSlot) < 300) {
            shake = 0;
        } else if (selectedSlot < 0) {
            shake = -1;
        } else {
            shake = 1;
        }
        if (mirrored) {
            shake *= -1;
        }
        graphics.setColor(5263464);
        graphics.fillRect(96 + shake, 124, 48, 2);
        graphics.setColor(16777215);
        graphics.drawLine(95 + shake, 123, 144 + shake, 123);
        graphics.drawLine(95 + shake, 123, 95 + shake, 126);
        graphics.drawLine(144 + shake, 123, 144 + shake, 126);
        graphics.setColor(5263464);
        graphics.fillRect(96, 126, 48, 2);
        graphics.setColor(16777215);
        graphics.drawLine(95, 128, 144, 128);
        graphics.drawLine(95, 126, 95, 128);
        graphics.drawLine(144, 126, 144, 128);
        // A meter of 1000 fills 24 pixels, half of the 48-pixel frame; 500 gives 12. The bar
        // starts at the centre (x = 120) and grows to one side for positive values and the other
        // for negative, swapped when mirrored.
        int barWidth = Math.abs(selectedSlot) * 24 / 1000;
        int barX;
        if (mirrored) {
            barX = 96 + (selectedSlot > 0 ? 24 - barWidth : 24);
        } else {
            barX = 96 + (selectedSlot > 0 ? 24 : 24 - barWidth);
        }
        if (selectedSlot < 0) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(65280);
        }
        graphics.fillRect(barX + shake, 124, barWidth, 2);
        graphics.fillRect(barX, 126, barWidth, 2);
    }

    static final void handleFireInput() {
        if (paused) return;
        int key;
        // With a key pressed, the guard is steered only when isPointFar returns false; with no
        // key, its velocity is set to zero.
        if ((key = findFirstPositive()) != -1) {
            boolean far;
            if (!(far = isPointFar(key, 18, 11664))) {
                guardLayer.steer(key, far);
            }
        } else {
            guardLayer.velX = 0;
            guardLayer.velY = 0;
        }
        if (keyStates[5] > 0) {
            System.out.println("s_keyState[GKEY_FIRE]==" + keyStates[5]);
            // The sample point is 32 pixels left of and 32 pixels below the guard (8192 is 32 <<
            // 8); the cells checked are that tile and the ones to its left and right.
            int baseX = guardLayer.posX - 8192;
            int baseY = guardLayer.posY + 8192;
            int tileX = baseX >> 8 >> 4;
            int tileY = baseY >> 8 >> 4;
            for (int n = 0; n < deltaTableY.length / 2; n++) {
                byte dx = deltaTableY[(n << 1) + 0];
                byte dy = deltaTableY[(n << 1) + 1];
                // Cell centres are the tile origin plus 8 pixels (2048), so slots are matched by
                // exact position.
                int cellX = (tileX + dx << 4 << 8) + 2048;
                int cellY = (tileY + dy << 4 << 8) + 2048;
                if (tileAt(cellX, cellY) == 0) {
                    int slot;
                    for (slot = 0; slot < 16 && (slotState[slot] != 13 || slotX[slot] != cellX || slotY[slot] != cellY); slot++) {
                    }
                    // A slot found at this cell but showing an animation outside its family (n*3
                    // and n*3+1) is freed, and slot is set to 16 so a fresh one is spawned below.
                    if (slot != 16 && sprites[slot].animIndex != 0 + n * 3 && sprites[slot].animIndex != 1 + n * 3) {
                        slotState[slot] = 0;
                        removeFromList(sprites[slot]);
                        slot = 16;
                    }
                    if (slot == 16) {
                        int spawned = spawnSlot(30, 0 + n * 3, 13, cellX, cellY, 0, 0, 32, 1);
                        // slotTimer stores which of the three cells the spawned slot belongs to.
                        slotTimer[spawned] = n;
                    } else {
                        SpriteNode node = sprites[slot];
                        // Each call that the slot's sprite overlaps hero part 0 takes one from
                        // hero.counts[0].
                        if (spritesOverlap(node, hero.parts[0])) {
                            hero.counts[0]--;
                        }
                        // The first animation of the family runs to its end, then switches to the
                        // second one, which is held by resetting its frame tick on every call.
                        if (node.animIndex == 0 + n * 3 && node.isAnimationEnd()) {
                            node.setAnimation(1 + n * 3);
                        } else if (node.animIndex == 1 + n * 3) {
                            node.frameTick = 0;
                        }
                    }
                }
            }
            // drop slots no longer next to the guard
            for (int slot = 0; slot < 16; slot++) {
                if (slotState[slot] == 13) {
                    int n;
                    for (n = 0; n < deltaTableY.length / 2; n++) {
                        byte dx = deltaTableY[(n << 1) + 0];
                        byte dy = deltaTableY[(n << 1) + 1];
                        if (slotX[slot] == (tileX + dx << 4 << 8) + 2048 && slotY[slot] == (tileY + dy << 4 << 8) + 2048) {
                            break;
                        }
                    }
                    if (n == deltaTableY.length / 2) {
                        slotState[slot] = 0;
                        removeFromList(sprites[slot]);
                    }
                }
            }
        }
        // Runs on every call, not just while the key is held. Once the hero has no part 1, the
        // guard is moved to a fixed position and stopped, and an 18-point rope anchored to it
        // starts in mode 5.
        if (hero.findPart(1) == -1) {
            setState2(12);
            boundaryPanel.setPartAnim(0, -1);
            bonusEntity.setPartAnim(0, 0);
            guardLayer.posX = 43008;
            guardLayer.posY = 6144;
            guardLayer.velX = 0;
            guardLayer.velY = 0;
            setRopeMode(5);
            setAnchors(guardLayer, null);
            initRope(18);
            runEvents(39, 0);
        }
    }

    static final void handleScoreInput() {
        if (paused) return;
        int key = findFirstPositive();
        // When the key is in its negative phase and bonusEntity is not busy, the event fires only
        // if the hero overlaps it; otherwise nothing happens this call.
        if (keyStates[5] < 0 && !bonusEntity.isBusy()) {
            boolean overlap;
            if (overlap = spritesOverlap(hero.parts[0], bonusEntity.parts[0])) {
                Actor.selectedIndex = -1;
                Actor.queueEvent(35);
                setState2(-1);
                bonusSprite.direction = 0;
                runEvents(40, 0);
                return;
            }
        } else {
            // A pressed key takes priority, and the method returns before direction keys are read;
            // direction keys use the same order and mapping as in updateGameplay.
            if (key != -1) {
                bonusEntity.handleKey(key, true);
                stateTimer = 100;
                return;
            }
            int facing = -1;
            int direction = -1;
            if (keyStates[7] > 0) {
                facing = 2;
                direction = 0;
            } else if (keyStates[8] > 0) {
                facing = 3;
                direction = 0;
            } else if (keyStates[9] > 0) {
                facing = 2;
                direction = 1;
            } else if (keyStates[10] > 0) {
                facing = 3;
                direction = 1;
            }
            if (facing != -1 && direction != -1) {
                bonusEntity.handleDirection(facing, direction, true);
                stateTimer = 100;
            }
        }
    }

}
