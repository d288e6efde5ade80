/*
 * Spawns, draws and scores the game's sprites, which live in sixteen parallel slot arrays indexed
 * 0 to 15, with world positions in 16.8 fixed point and tiles 16 pixels wide, so a position maps
 * to a tile by shifting right 8 then 4. The spawn methods fill slots through spawnSlot and use its
 * return value as the slot index. The scoring methods compare slot tiles with the hero's tile, add
 * points to bestTime, set a mark so each slot scores only once, and spawn kind-29 popups that
 * drawDamagePopups renders. drawTimer and the scoring methods repaint the same HUD rectangle, so
 * whichever runs last in a frame owns that panel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    static long frameTime;           // countdown timer in ms

    static int gameState;

    static String statusText;

    static SpriteSheet[] sprites2;

    /**
     * Indexed as x + y * mapWidth2, so its length must cover mapWidth2 * mapHeight2.
     */
    static byte[] bufferB2;          // tile map, non-zero where a tile is solid

    static int mapWidth2;            // level width in tiles

    static int mapHeight2;           // level height in tiles

    /**
     * Cells are addressed as relX + relY * 12, counted from the tile under the camera's top-left
     * corner.
     */
    static byte[] bufferZ;           // 12x12 cell buffer of the visible tiles

    static int keyState;

    static int lastTileY;

    static int eventArgE;

    static int eventArgF;

    static int gameMode;

    static SpriteSheet font;         // game font

    static int stage;

    static int animSpeed;

    static SpriteNode[] sprites;     // sprite nodes (16 slots)

    static int[] slotState;          // kind per slot (0 = empty)

    static int[] slotX;              // world X per slot (16.8 fp)

    static int[] slotY;              // world Y per slot (16.8 fp)

    /**
     * The scoring methods use the high 16 bits: a crossing target keeps its scored mark there, and
     * a kind-29 popup keeps its signed display value there.
     */
    static int[] slotTimer;          // packed value per slot

    /**
     * Bit 16 (value 65536) is set by scoreDodges and scoreJumps to mark a slot that has already
     * scored; the drawing code matches layers only against the low byte.
     */
    static int[] colorFlags;         // layer in the low byte, flags above per slot

    /**
     * Only increases here, so level-table entries already passed are never spawned again.
     */
    static int effectCount;          // index of the next level-table entry

    /**
     * Points from all three scoring methods add up here and appear in the HUD as a right-aligned
     * number.
     */
    static int bestTime;             // current score

    /**
     * The whole-second value drawTimer painted last; a change in it forces a repaint.
     */
    static int lastSecond;

    static byte[] patternIdx;

    static int cameraX3;

    static int cameraY3;

    static int playerDirection;

    static int energy;

    static int sceneId;

    static byte[] eventFlags;

    static byte[] encounterData;

    static Actor player;

    static Actor hero;

    static Graphics graphics;

    /**
     * drawTimer uses it for blink phases, and drawDamagePopups uses it for popup flicker.
     */
    static int frameCount;

    // Mark the view cells of solid tiles that overlap a sprite into bufferZ
    static final void markSpriteTiles() {
        // Camera tile: 16.8 fixed point to pixels (>> 8), then pixels to 16-pixel tiles (>> 4).
        int camTX = (cameraX3 >> 8) >> 4;
        int camTY = (cameraY3 >> 8) >> 4;
        // bufferZ is 12x12
        int i;
        int cx, cy;
        int relX, relY;
        SpriteNode s;
        int[] bm;
        int tx1, ty1, tx2, ty2, bot;
        int offX, offY;
        int mw = mapWidth2;
        byte[] buf2 = bufferZ;
        byte[] tiles = bufferB2;
        for (i = 0; i < 16; i++) {
            if (slotState[i] == 0) {
                continue;
            }
            s = sprites[i];
            if (s.animIndex == -1) {
                continue;
            }
            // Sprites whose spareN is 5 or more never mark cells.
            if (s.spareN >= 5) {
                continue;
            }
            bm = s.buffer;
            offX = slotX[i];
            offY = slotY[i];
            // The shift applies to the sum, not just bm[0]: for slotX 40960 (160 px) and bm[0] of
            // -2048 (-8 px), (160 - 8) >> 4 gives tile 9.
            tx1 = (offX >> 8) + (bm[0] >> 8) >> 4;
            ty1 = (offY >> 8) + (bm[1] >> 8) >> 4;
            tx2 = (offX >> 8) + (bm[2] >> 8) >> 4;
            ty2 = (offY >> 8) + (bm[3] >> 8) >> 4;
            // Sprite bottom in pixels, compared below with each tile row's lower edge.
            bot = (offY + bm[3]) >> 8;
            for (cx = tx1; cx <= tx2; cx++) {
                for (cy = ty1; cy <= ty2; cy++) {
                    // Map bounds are checked before indexing, so a sprite partly off the map only
                    // marks its on-map tiles.
                    if (cx < 0 || cx >= mapWidth2 || cy < 0 || cy >= mapHeight2) {
                        continue;
                    }
                    if (tiles[cx + cy * mw] == 0) {
                        continue;
                    }
                    relX = cx - camTX;
                    relY = cy - camTY;
                    // Tiles outside the 12x12 view window have no cell in bufferZ.
                    if (relX < 0 || relX >= 12 || relY < 0 || relY >= 12) {
                        continue;
                    }
                    // Only where the sprite's bottom lies above this tile row's lower edge
                    if (bot < cy + 1 << 4) {
                        buf2[relX + relY * 12] = (byte) 1;
                    }
                }
            }
        }
    }

    // Draw sprites whose layer matches 'layer'
    static final void drawSprites(boolean useScale, int layer, int xOff, int yOff, int camX, int camY) {
        int j;
        for (j = 0; j < 16; j++) {
            if (slotState[j] == 0) {
                continue;
            }
            // Only the low byte of colorFlags holds the layer, so the scored mark at bit 16 does
            // not change which pass draws a sprite.
            if (layer != (colorFlags[j] & 255)) {
                continue;
            }
            if (slotState[j] == 6) {
                // Particle drawn as a 2x2 dot
                int dx, dy;
                // The scale is 22/16 = 1.375. With useScale the world position is scaled before
                // the camera offset is removed: a slot at 160 px with camX 100 lands at 220 - 100
                // = 120. Without it the screen offset is scaled: (160 - 100) * 22 / 16 = 82.
                if (useScale) {
                    dx = (slotX[j] * 22 / 16 - (camX << 8) + (xOff << 8)) >> 8;
                    dy = (slotY[j] * 22 / 16 - (camY << 8) + (yOff << 8)) >> 8;
                } else {
                    dx = (slotX[j] - (camX << 8) + (xOff << 8)) >> 8;
                    dy = (slotY[j] - (camY << 8) + (yOff << 8)) >> 8;
                    dx = dx * 22 / 16;
                    dy = dy * 22 / 16;
                }
                // The dot color steps through three shades as slotTimer reaches 15 and then 25,
                // with a separate set of shades when sceneId is 2.
                if (slotTimer[j] < 15) {
                    graphics.setColor(sceneId == 2 ? 11246689 : 2627600);
                } else if (slotTimer[j] < 25) {
                    graphics.setColor(sceneId == 2 ? 13220217 : 8081981);
                } else {
                    graphics.setColor(sceneId == 2 ? 14273165 : 10449757);
                }
                graphics.fillRect(dx, dy, 2, 2);
            } else {
                // Kind 29 popups are painted by drawDamagePopups instead, and kind 23 is never
                // drawn here.
                if (slotState[j] == 29 || slotState[j] == 23) {
                    continue;
                }
                SpriteNode node = sprites[j];
                // The origin stays in 16.8 fixed point; the scaled form uses the same formula as
                // the particle path.
                node.originX = useScale ? (slotX[j] * 22 / 16 - (camX << 8) + (xOff << 8)) : (slotX[j] - (camX << 8) + (xOff << 8));
                node.originY = useScale ? (slotY[j] * 22 / 16 - (camY << 8) + (yOff << 8)) : (slotY[j] - (camY << 8) + (yOff << 8));
                // Flag bit 32 hides the node and also stops its animation, because advanceFrame is
                // skipped together with the paint.
                if ((node.flags & 32) == 0) {
                    if (useScale) {
                        node.paint(graphics);
                    } else {
                        node.paintScaled(graphics);
                    }
                    node.advanceFrame();
                }
            }
        }
    }

    // Draw the countdown timer HUD
    static final void drawTimer(boolean force) {
        long v;
        // Clamps an overrun countdown to zero, so the display never shows a negative time.
        if (frameTime <= 0L) {
            frameTime = 0L;
        }
        long v2 = frameTime;
        v = v2 / 1000L;
        // blink logic for the last seconds
        int phase = frameCount % 8;
        int col = 16777215;
        boolean blink = false;
        if (v < 5L) {
            if (phase == 2 || phase == 6) {
                col = 16751001;
                blink = true;
            } else if (phase == 0 || phase == 4) {
                blink = true;
            }
        } else if (v < 12L) {
            if (phase == 4) {
                col = 16751001;
                blink = true;
            } else if (phase == 0) {
                blink = true;
            }
        }
        // Otherwise nothing is drawn, so the panel repaints only when the second changes, on a
        // blink phase, or when force is set.
        if (lastSecond != v || blink || force) {
            lastSecond = (int) v;
            GameScreen.drawBox(14, 263, 207, 21, col, false);
            // two ASCII digits followed by a space
            byte[] digits = new byte[3];
            digits[2] = 32;
            digits[1] = (byte) (48 + v % 10L);
            digits[0] = (byte) (48 + (v / 10L) % 10L);
            String s = new String(digits);
            font.setStyle(1);
            font.drawText(graphics, SoundPlayer.getString(275), 22, 266, 20);
            font.drawText(graphics, s + SoundPlayer.getString(269), 217, 266, 24);
        }
    }

    // Draw floating score popup sprites (slot state 29)
    static final void drawDamagePopups(int xOff, int yOff, int camX, int camY) {
        int i;
        int col;
        int sx, sy;
        String s;
        int pw;
        int v;
        for (i = 0; i < 16; i++) {
            if (slotState[i] != 29) {
                continue;
            }
            col = 16777215;
            // Bit 1 of frameCount switches every two frames, so the popup alternates between two
            // colors.
            if ((frameCount & 2) == 0) {
                col = 13107022;
            }
            // In scene 5 the high half holds a tile distance d, not points, and the text is
            // rebuilt as 1100 - 100 * d: for d = 2 it reads "+900". This matches what
            // scoreCrossings stores.
            if (sceneId == 5) {
                s = "+" + (1100 - 100 * ((slotTimer[i] >> 16) & 255));
            } else if ((v = (slotTimer[i] >> 16)) < 0) {
                s = "" + v;
                if (col != 16777215) {
                    col = 16762702;
                }
            } else {
                s = "+" + v;
            }
            sx = (slotX[i] - (camX << 8) + (xOff << 8)) >> 8;
            sy = (slotY[i] - (camY << 8) + (yOff << 8)) >> 8;
            // The box is 9 pixels per character plus 4 and is centered on the popup: "+100" gets a
            // box 40 pixels wide.
            pw = 9 * s.length() + 4;
            GameScreen.drawBox(sx - (pw >> 1), sy - 7, pw, 17, col, false);
            font.setStyle(2);
            font.drawText(graphics, s, sx, sy, 3);
        }
    }

    // Score sprites of kind 3 and 4 that the hero is level with
    static final void scoreCrossings(boolean force) {
        // Crossings count only while the hero is in state 7.
        if (hero.state != 7) {
            return;
        }
        int playerTX = (hero.posX >> 8) >> 4;
        int playerTY = (hero.posY >> 8) >> 4;
        int sprTX, sprTY;
        int j;
        int spawned;
        String s, s2;
        boolean drawBest = force;
        for (j = 0; j < 16; j++) {
            if (slotState[j] != 3 && slotState[j] != 4) {
                continue;
            }
            sprTX = (slotX[j] >> 8) >> 4;
            sprTY = (slotY[j] >> 8) >> 4;
            // Only a target in the hero's own tile column scores; the vertical gap then sets the
            // points.
            if (sprTX != playerTX) {
                continue;
            }
            // Tests only whether the high half equals exactly 1, which is the mark set by the |=
            // 65536 below.
            if (slotTimer[j] >> 16 == 1) {
                // already scored
                continue;
            }
            // Each tile of vertical distance costs 100 points: a gap of 3 tiles adds 800, and a
            // gap of 11 adds 0.
            bestTime += 1100 - Math.abs(playerTY - sprTY) * 100;
            spawned = spawnSlot(-1, -1, 29, slotX[j], slotY[j], 0, -2, 0, 1);
            slotTimer[spawned] = 0;
            // The popup stores the tile distance, not the points; drawDamagePopups turns it back
            // into points only when sceneId is 5.
            slotTimer[spawned] = Math.abs(playerTY - sprTY) << 16;
            slotTimer[j] |= 65536;
            drawBest = true;
        }
        if (drawBest) {
            GameScreen.drawBox(14, 263, 207, 21, 16777215, false);
            font.setStyle(1);
            s = SoundPlayer.getString(14);
            font.drawText(graphics, s, 22, 266, 20);
            s2 = "" + bestTime;
            font.drawText(graphics, s2, 217, 266, 24);
        }
    }

    // Score sprites of kind 22 and 23 against the hero's position
    static final void scoreDodges(boolean force) {
        int playerTX = (hero.posX >> 8) >> 4;
        int playerTY = (hero.posY >> 8) >> 4;
        int sprTX, sprTY;
        int j;
        int sc;
        int spawned;
        String s;
        boolean drawBest = force;
        for (j = 0; j < 16; j++) {
            int scored = 0;
            int alignedObstacle = 0;
            int passed = 0;
            boolean sameRow = false;
            int endTile;
            int popupDy;
            if (slotState[j] != 22 && slotState[j] != 23) {
                continue;
            }
            sprTX = (slotX[j] >> 8) >> 4;
            sprTY = (slotY[j] >> 8) >> 4;
            // 2048 is 8 pixels in 16.8 fixed point, so a sprite within 8 pixels vertically counts
            // as being on the hero's row.
            if (Math.abs(slotY[j] - hero.posY) < 2048) {
                sprTY = playerTY;
            }
            // In the same way, within 8 pixels horizontally counts as the hero's column. Sharing
            // the tile column while farther than 8 pixels away counts as passed, but not for kind
            // 23 and not once marked.
            if (Math.abs(slotX[j] - hero.posX) < 2048) {
                sprTX = playerTX;
            } else if (sprTX == playerTX && slotState[j] != 23 && colorFlags[j] >> 16 != 1) {
                passed = 1;
            }
            // For kind 23 the timer holds an end position in 16.8 fixed point, so the sprite spans
            // from its own tile column to endTile.
            endTile = (slotTimer[j] >> 8) / 16;
            popupDy = -2;
            if (sprTX != playerTX) {
                // Kind 22 must share the hero's column. Kind 23 also matches while the hero's
                // column lies between its start and end.
                if (slotState[j] != 23 || playerTX < sprTX || playerTX > endTile) {
                    continue;
                }
            }
            if (colorFlags[j] >> 16 == 1) {
                continue;
            }
            sc = 50;
            // Kind 23 is a penalty only when the hero shares its row: -50, with the popup drifting
            // downward.
            if (slotState[j] == 23) {
                if (sprTY != playerTY) {
                    continue;
                }
                sameRow = true;
                sc = -50;
                popupDy = 2;
            } else if (Math.abs(slotTimer[j]) < 6 && (Math.abs(slotTimer[j]) & 1) == 0) {
                if (playerTY == sprTY) {
                    sc = -50;
                    popupDy = 2;
                    alignedObstacle = 1;
                } else if (playerTY > sprTY) {
                    colorFlags[j] |= 65536;
                    scored = 1;
                }
            } else if (Math.abs(slotTimer[j]) < 6 && (Math.abs(slotTimer[j]) & 1) == 1) {
                if (playerTY == sprTY) {
                    sc = -50;
                    popupDy = 2;
                    alignedObstacle = 1;
                } else if (playerTY < sprTY) {
                    colorFlags[j] |= 65536;
                    scored = 1;
                }
            }
            // A |timer| of 2 to 5 doubles either sign: 50 becomes 100, and -50 becomes -100.
            if (Math.abs(slotTimer[j]) < 6 && Math.abs(slotTimer[j]) > 1) {
                sc *= 2;
            }
            // Any matched case marks the slot and spawns a kind-31 effect. The marked-only case
            // then stops without adding points.
            if (scored != 0 || alignedObstacle != 0 || sameRow) {
                colorFlags[j] |= 65536;
                spawnSlot(8, 19, 31, slotX[j], slotY[j], 0, 0, 32, 1);
                if (scored != 0) {
                    continue;
                }
            }
            // Points go to bestTime only for a row match, a kind-23 overlap or a pass. The popup
            // is placed at the hero's X and the sprite's Y.
            if (alignedObstacle != 0 || passed != 0 || sameRow) {
                bestTime += sc;
                spawned = spawnSlot(-1, -1, 29, hero.posX, slotY[j], 0, popupDy, 0, 1);
                slotTimer[spawned] = 0;
                slotTimer[spawned] = sc << 16;
                colorFlags[j] |= 65536;
                drawBest = true;
            }
        }
        if (drawBest) {
            GameScreen.drawBox(14, 263, 207, 21, 16777215, false);
            font.setStyle(1);
            s = SoundPlayer.getString(14);
            font.drawText(graphics, s, 22, 266, 20);
            s = "" + bestTime;
            font.drawText(graphics, s, 217, 266, 24);
        }
    }

    // Score sprites of kind 24 once the hero is past them
    static final void scoreJumps(boolean force) {
        int playerTX = (hero.posX >> 8) >> 4;
        int sprTX;
        int i;
        int j;
        int spawned;
        String s;
        int sc;
        boolean drawBest = force;
        for (j = 0; j < 16; j++) {
            if (slotState[j] != 24) {
                continue;
            }
            sprTX = (slotX[j] >> 8) >> 4;
            i = 1;
            // A |timer| of 2 makes the target score two tiles behind the hero instead of one.
            if (Math.abs(slotTimer[j]) == 2) {
                i = 2;
            }
            // Scoring waits until the target's tile column is i columns left of the hero's, that
            // is, once the hero is past it.
            if (sprTX != playerTX - i) {
                continue;
            }
            if (colorFlags[j] >> 16 == 1) {
                continue;
            }
            // A |timer| of 0 gives 75 points, exactly 1 gives 150, and 2 or more gives 100.
            sc = 75;
            if (Math.abs(slotTimer[j]) == 1) {
                sc = 150;
            } else if (Math.abs(slotTimer[j]) > 1) {
                sc += 25;
            }
            bestTime += sc;
            // 4096 is 16 pixels, so the popup appears one tile left of the hero.
            spawned = spawnSlot(-1, -1, 29, hero.posX - 4096, slotY[j], 0, -2, 0, 1);
            slotTimer[spawned] = 0;
            slotTimer[spawned] = sc << 16;
            colorFlags[j] |= 65536;
            drawBest = true;
        }
        if (drawBest) {
            GameScreen.drawBox(14, 263, 207, 21, 16777215, false);
            font.setStyle(1);
            s = SoundPlayer.getString(14);
            font.drawText(graphics, s, 22, 266, 20);
            s = "" + bestTime;
            font.drawText(graphics, s, 217, 266, 24);
        }
    }

    // Spawn sprites from the level data table as the camera reaches them
    static final void spawnTableSprites() {
        int tileX;
        int bitmapCode;
        int startFrame;
        int initState;
        int xPx, yPx, frameIdx;
        int flip;
        // four shorts per entry: tile x, tile y, variant, required energy
        short[] info = Actor.levelEntries;
        int bx;
        // Tile column 208 pixels right of the camera: with the camera at pixel 100, (100 + 208) >>
        // 4 = 19.
        bx = (cameraX3 >> 8) + 208 >> 4;
        // Entries are read in order while their tile x is at most that column, so the table must
        // be sorted by tile x. Entries skipped for low energy still advance effectCount and are
        // never revisited.
        for (; effectCount << 2 < info.length && info[(effectCount << 2) + 0] <= bx; effectCount++) {
            tileX = info[(effectCount << 2) + 0] & 0xFF;
            bitmapCode = info[(effectCount << 2) + 1];
            startFrame = info[(effectCount << 2) + 2];
            initState = info[(effectCount << 2) + 3];
            if (initState > energy) {
                continue;
            }
            // Entries are placed at the tile center: tile (10, 3) gives 168 << 8 = 43008 and 56 <<
            // 8 = 14336.
            int frameX = tileX * 16 + 8 << 8;
            int frameY = bitmapCode * 16 + 8 << 8;
            frameIdx = 40;
            flip = 0;
            int frameIdxInner = 3;
            xPx = 0;
            yPx = 0;
            // Variants 0 to 2 spawn kind 3 and variants 3 and 4 spawn kind 4, the kinds
            // scoreCrossings scores. Variants 1 and 4 also set the second argument to 1 with an x
            // offset of -3, and variant 2 shifts y by 1. Any other variant falls back to the
            // variant-0 values.
            switch (startFrame) {
                case 0:
                    frameIdx = 40;
                    flip = 0;
                    frameIdxInner = 3;
                    break;
                case 1:
                    xPx = -3;
                    frameIdx = 40;
                    flip = 1;
                    frameIdxInner = 3;
                    break;
                case 2:
                    yPx = 1;
                    frameIdx = 40;
                    flip = 0;
                    frameIdxInner = 3;
                    break;
                case 3:
                    frameIdx = 41;
                    flip = 0;
                    frameIdxInner = 4;
                    break;
                case 4:
                    xPx = -3;
                    frameIdx = 41;
                    flip = 1;
                    frameIdxInner = 4;
                    break;
                default:
                    break;
            }
            spawnSlot(frameIdx, flip, frameIdxInner, frameX, frameY, xPx, yPx, 32, 1);
        }
    }

    // spawnPickups — place pickup sprites at random free spawn points
    static final void spawnPickups() {
        int i;
        int total;
        int slot2;
        int spawnCount;
        int x;
        byte[] chosen;
        // count the pickup kinds whose sheets are loaded
        total = 0;
        short[] positions = Actor.spawnPoints;
        // total is 0, 1 or 2, one for each loaded sheet among indices 36 and 37.
        for (i = 36; i <= 37; i++) {
            if (sprites2[i] != null) {
                total++;
            }
        }
        // In scene 2 with animSpeed below 27 exactly one pickup is spawned, and it is pinned to
        // the first loaded kind at spawn point 8.
        if (sceneId == 2 && animSpeed < 27) {
            eventFlags[25] = 1;
        }
        chosen = new byte[total];
        byte[] used = new byte[positions.length / 2];
        // The retry loops exit only on an unused index, so eventFlags[25] must not exceed total or
        // the number of spawn points.
        for (i = 0; i < eventFlags[25]; i++) {
            // pick an unused item index
            if (i == 0 && sceneId == 2 && animSpeed < 27) {
                spawnCount = 0;
            } else {
                spawnCount = SoundPlayer.randomRange(0, total);
                while (chosen[spawnCount] == 1) {
                    spawnCount = SoundPlayer.randomRange(0, total);
                }
            }
            chosen[spawnCount] = (byte) 1;
            // map the index to a loaded item type
            int c = 0;
            int itemType;
            // Turns the random index into the spawnCount-th loaded sheet: with only sheet 37
            // loaded, index 0 selects 37.
            for (itemType = 36; itemType <= 37; itemType++) {
                if (sprites2[itemType] != null) {
                    if (c == spawnCount) {
                        break;
                    }
                    c++;
                }
            }
            // pick an unused position
            if (i == 0 && sceneId == 2 && animSpeed < 27) {
                spawnCount = 8;
            } else {
                spawnCount = SoundPlayer.randomRange(0, positions.length / 2);
                while (used[spawnCount] == 1) {
                    spawnCount = SoundPlayer.randomRange(0, positions.length / 2);
                }
            }
            used[spawnCount] = (byte) 1;
            // pick the sub type
            if (itemType == 36) {
                // This check uses stage, while the scene-2 rule above uses animSpeed.
                x = sceneId == 2 && stage < 27 ? 0 : SoundPlayer.randomRange(0, 1);
            } else if (itemType == 37) {
                x = sceneId == 2 ? SoundPlayer.randomRange(4, 6) : SoundPlayer.randomRange(0, 4);
            } else {
                x = SoundPlayer.randomRange(0, 6);
            }
            // Spawn points are tile pairs (x, y) in two shorts, converted to tile centers in 16.8
            // fixed point. The sub type is doubled to form the second argument.
            slot2 = spawnSlot(itemType, (x << 1) + 0, 5, positions[(spawnCount << 1) + 0] * 16 + 8 << 8, positions[(spawnCount << 1) + 1] * 16 + 8 << 8, 0, 0, 32, 1);
            sprites[slot2].layer = patternIdx[itemType - 36];
        }
    }

    // spawnItemSprites — place the encounter sprites described by encounterData
    static final void spawnItemSprites() {
        byte[] chosen;
        int px, py;
        int tileX, tileY;
        byte itemType, posIndex;
        int i;
        int pick;
        int kind;
        int total;
        // count the loaded sheets in sprites2[52..52]
        total = 0;
        short[] positions = Actor.spawnPoints;
        // Only sheet 52 is counted, so total is 0 or 1 and eventFlags[26] can be at most total for
        // the retry loop to end.
        for (i = 52; i <= 52; i++) {
            if (sprites2[i] != null) {
                total++;
            }
        }
        chosen = new byte[total];
        for (i = 0; i < eventFlags[26]; i++) {
            // pick an unused encounter entry
            pick = SoundPlayer.randomRange(0, total);
            while (chosen[pick] == 1) {
                pick = SoundPlayer.randomRange(0, total);
            }
            chosen[pick] = (byte) 1;
            // three bytes per entry: flag, item type, position index
            itemType = encounterData[pick * 3 + 1];
            posIndex = encounterData[pick * 3 + 2];
            tileX = positions[(posIndex << 1) + 0];
            tileY = positions[(posIndex << 1) + 1];
            px = tileX * 16 + 8 << 8;
            py = tileY * 16 + 8 << 8;
            kind = 0;
            // An entry whose first byte is 0 spawns as kind 11; any other value spawns as kind 0.
            if (encounterData[pick * 3 + 0] == 0) {
                kind = 11;
            }
            spawnSlot(itemType, 0, kind, px, py, 0, 0, 32, 1);
        }
    }

    // spawnLaneSprites — spawn the fixed sprites and a pair at each of the first two spawn points
    static final void spawnLaneSprites() {
        int px;
        int r;
        int variant;
        int sx2, sx3;
        // Fixed placements in 16.8 fixed point: three kind-8 sprites at x 40, 136 and 88 pixels,
        // all at y 88, and one kind-9 sprite at (32, 32).
        spawnSlot(49, 0, 8, 10240, 22528, 0, 0, 32, 1);
        spawnSlot(49, 0, 8, 34816, 22528, 0, 0, 32, 1);
        spawnSlot(49, 0, 8, 22528, 22528, 0, 0, 32, 1);
        spawnSlot(50, 0, 9, 8192, 8192, 0, 0, 32, 1);
        for (px = 0; px < 2; px++) {
            sx2 = Actor.spawnPoints[(px << 1) + 0] * 16 + 8 << 8;
            // Unlike the x value, y gets no +8, so these sprites sit on the tile's top edge rather
            // than its center.
            sx3 = Actor.spawnPoints[(px << 1) + 1] * 16 << 8;
            for (r = 0; r < 2; r++) {
                variant = -1;
                if (r == 0) {
                    variant = 1;
                }
                int spawned = spawnSlot(2, variant, 10, sx2, sx3, 0, 0, 32, 1);
                if (r == 0) {
                    // Copies only the low 16 bits of slot px's timer (slot 0 or 1), which leaves
                    // the high half clear.
                    slotTimer[spawned] = slotTimer[px] & 65535 | 0;
                }
                // Gives the four spawned sprites layers 0, 1, 2 and 3, one per point-and-pair
                // combination.
                sprites[spawned].layer = r + px * 2;
            }
        }
    }

    // spawnPlayerSprite — spawn a sprite at the player's position
    static final void spawnPlayerSprite(boolean special) {
        int spawned = 0;
        int px = player.posX;
        int py = player.posY;
        int subType = 0;
        int r = 27;
        // special gives sub type 4 and kind 27; otherwise direction 0 gives sub type 2 and any
        // other direction gives 3, both with kind 28.
        if (special) {
            subType = 4;
            r = 27;
        } else if (playerDirection == 0) {
            subType = 2;
            r = 28;
        } else {
            subType = 3;
            r = 28;
        }
        spawned = spawnSlot(33, subType, r, px, py, 0, 0, 0, 0);
        // A player of kind 2 also sets flag bit 1 on the new node.
        if (player.kind == 2) {
            sprites[spawned].flags |= 1;
        }
    }
}
