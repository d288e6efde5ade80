import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file holds one section of the GameCanvas class: asset and tile loading, menu state,
// cursor handling, actor control and the options panels. Members used here but declared in
// other sections of the class: clearKeys, clearViewTarget, setScreen, setMenuMode,
// updateTimers, findFilledSlot, setViewTarget, setCameraTarget, drawTriangle, drawPanel.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int screenId;
    static boolean paused;
    static int previousScreen;
    static int mode;
    static int frameCounter;
    static String statusText;
    static boolean extendedMenu;
    static Image[] hudImages;
    static Font[] sprites2;
    static int mapWidth2;
    static int mapHeight2;
    static Image[] backgroundImages;
    static int cameraTileX;
    static int cameraTileY;
    static int stepCount;
    static int phase;
    static int inputLock;
    static int hintTimer;
    static int combo;
    static int pauseTimer;
    static int substate;
    static char[] textBuffer;
    static Font font;
    static int difficulty;
    static boolean musicEnabled;
    static Sprite hintSprite;
    static int hintDelay;
    static Sprite effectSpriteA;
    static Sprite effectSpriteB;
    static int flags;
    static int colorValue;
    static int targetX;
    static int targetY;
    static int stateTime;
    static int waitTime;
    static int animFrame;
    static int delay;
    static byte[] inventory;
    static int levelTime;
    static int pendingEvent;
    static int level;
    static int savedLevel;
    static short[] spawnOffsets;
    static byte[] audioData;
    static int messageTimer;
    static int gameMode;
    static int prevMode;
    static int dirty;
    static byte[] spriteLoadList;
    static byte[] soundLoadList;
    static byte[] keyState;
    static byte[] mapTiles;
    static Actor cursor;
    static Actor firstHeroMarker;
    static Actor firstHero;
    static Actor secondHeroMarker;
    static Actor secondHero;
    static Actor rescueTarget;
    static Actor finalTarget;
    static Actor defaultCameraTarget;
    static Actor controlledMarker;
    static Actor controlled;
    static boolean cutsceneActive;
    static Graphics graphics;
    static byte[] keyStates;
    static int busyMask;

    static final void loadImage(int index) throws Exception {
        ResourcePackLoader.openPack("/8");
        byte[] data = ResourcePackLoader.loadEntry(index);
        hudImages[index] = Image.createImage(data, 0, data.length);
    }

    /**
     * Reads one tile record in fixed order: sprite list, sound list, one skipped byte, 33
     * key-state bytes, RGB table, inventory, coordinate pairs, tile attributes, map tiles. Every
     * length except the attribute count is a signed byte. A section with length zero or less keeps
     * the array left by an earlier call.
     */
    static final void loadTileTables(int index) throws Exception {
        ResourcePackLoader.openPack("/7");
        byte[] buffer = ResourcePackLoader.loadEntry(index);
        ResourcePackLoader.closePack();
        // Byte 0 is read directly below, so parsing continues from offset 1.
        int offset = 0;
        offset++;
        int len;
        if ((len = buffer[0]) > 0) {
            spriteLoadList = new byte[len];
            for (int i = 0; i < len; i++) {
                spriteLoadList[i] = buffer[offset++];
            }
        }
        if ((len = buffer[offset++]) > 0) {
            soundLoadList = new byte[len];
            for (int i = 0; i < len; i++) {
                soundLoadList[i] = buffer[offset++];
            }
        }
        // One byte between the sound list and the key states is skipped.
        offset++;
        keyState = new byte[35];
        // Copies 33 bytes, so slots 33 and 34 stay 0.
        for (int i = 0; i <= 32; i++) {
            keyState[i] = buffer[offset++];
        }
        int i2 = 0;
        // Entry 2 takes the second colour triple and every other entry takes the first. If the
        // table has too few triples, the colour stays 0.
        if (index == 2) {
            i2 = 1;
        }
        int i3 = buffer[offset++];
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        // Pick the RGB triple for this entry, skip the others
        for (int i7 = 0; i7 < i3; i7++) {
            if (i7 == i2) {
                i4 = buffer[offset++] & 255;
                i5 = buffer[offset++] & 255;
                i6 = buffer[offset++] & 255;
            } else {
                offset += 3;
            }
        }
        // Packs the bytes as 0xRRGGBB, so 255, 128, 0 gives 0xFF8000.
        colorValue = (i4 << 16) | (i5 << 8) | (i6 & 255);
        delay = buffer[offset++];
        // The stored byte is the inventory length, and delay is then overwritten with a tier based
        // on level. Level 10 gives 1 and level 12 gives 2. Level 15 gives 2 in game mode 0 and 3
        // otherwise. Level 20 gives 3, level 30 gives 4 and level 31 gives 5.
        if ((len = delay) > 0) {
            if (level < 11) {
                delay = 1;
            } else if (level >= 13 && (gameMode != 0 || level >= 18)) {
                if (level < 29) {
                    delay = 3;
                } else if (level < 31) {
                    delay = 4;
                } else {
                    delay = 5;
                }
            } else {
                delay = 2;
            }
            inventory = new byte[len];
            for (int i = 0; i < len; i++) {
                inventory[i] = buffer[offset++];
            }
        }
        if ((len = buffer[offset++]) > 0) {
            // Pairs are interleaved, with entry i at 2i and 2i+1, and each entry takes four input
            // bytes.
            Actor.coordinatePairs = new short[len * 2];
            for (int i = 0; i < len; i++) {
                Actor.coordinatePairs[(i << 1) + 0] = ResourcePackLoader.readShort(buffer, offset);
                offset += 2;
                Actor.coordinatePairs[(i << 1) + 1] = ResourcePackLoader.readShort(buffer, offset);
                offset += 2;
            }
        }
        // The count is a short, and the width flag byte is present only when the count is
        // positive. Flag 0 means unsigned bytes; any other value means shorts.
        short n = ResourcePackLoader.readShort(buffer, offset);
        offset += 2;
        int t = 0;
        if (n > 0) {
            t = buffer[offset++];
        }
        if (n > 0) {
            Actor.tileAttributes = new short[n];
            for (int i = 0; i < n; i++) {
                // Entries are stored as single bytes or as shorts
                if (t == 0) {
                    Actor.tileAttributes[i] = (short)(buffer[offset++] & 255);
                } else {
                    Actor.tileAttributes[i] = ResourcePackLoader.readShort(buffer, offset);
                    offset += 2;
                }
            }
        }
        if ((len = buffer[offset++]) > 0) {
            // Three bytes per map entry, kept in input order.
            mapTiles = new byte[len * 3];
            for (int i = 0; i < len; i++) {
                mapTiles[(i * 3) + 0] = buffer[offset++];
                mapTiles[(i * 3) + 1] = buffer[offset++];
                mapTiles[(i * 3) + 2] = buffer[offset++];
            }
        }
        dirty = 0;
    }

    /**
     * Byte 0 counts the two-byte offsets and, being a signed byte, must lie in 0..127. Everything
     * after the offsets becomes audioData. With a count of 3 the offsets use bytes 1 to 6 and
     * audio starts at byte 7.
     */
    static final void loadTrackTable() throws Exception {
        ResourcePackLoader.openPack("/9");
        byte[] buffer = ResourcePackLoader.loadEntry(0);
        ResourcePackLoader.closePack();
        int offset = 0;
        offset++;
        spawnOffsets = new short[buffer[0]];
        for (int i = 0; i < spawnOffsets.length; i++) {
            spawnOffsets[i] = ResourcePackLoader.readShort(buffer, offset);
            offset += 2;
        }
        audioData = new byte[buffer.length - offset];
        for (int i = offset; i < buffer.length; i++) {
            audioData[i - offset] = buffer[i];
        }
    }

    /**
     * Each layer is loaded once and then cached. Indexes 0 to 2 come from pack /1 and higher ones
     * from pack /0; the pack is left open.
     */
    static final void loadLayer(int index) throws Exception {
        if (sprites2[index] != null) {
            return;
        }
        if (index < 3) {
            ResourcePackLoader.openPack("/1");
        } else {
            ResourcePackLoader.openPack("/0");
        }
        byte[] data = ResourcePackLoader.loadEntry(index);
        sprites2[index] = new Font();
        sprites2[index].load(data, 0);
    }

    /**
     * The index selects one bit in each of two 64-bit masks. The first mask decides the last
     * argument to buildImages; the second decides whether the raw data is dropped afterwards. Java
     * takes a long shift count modulo 64, so index must stay below 64.
     */
    static final void renderLayer(int index, int batch, boolean buffer) {
        int newBatch = 0;
        long layers = 0L;
        long value = 1L << index;
        sprites2[index].buildImages(batch, 0, -1, (value & 0x3ffefffffL) != 0L);
        if ((value & 0x364aeff32L) != 0L) {
            sprites2[index].releaseData();
        }
    }

    /**
     * The first entry holds width, height and a lookup table of unsigned shorts. The second entry
     * holds one byte per cell, indexing that table. A 10 by 8 map reads 80 cell bytes, and each
     * cell keeps only the low 8 bits of its table value. A cell byte at or past the table length
     * throws.
     */
    static final byte[] decodeTiles(int dataIdx, int tileIdx) throws Exception {
        ResourcePackLoader.openPack("/2");
        ResourcePackLoader.seekEntry(dataIdx);
        mapWidth2 = ResourcePackLoader.readUnsignedByte();
        mapHeight2 = ResourcePackLoader.readUnsignedByte();
        int cap;
        int[] table = new int[(cap = ResourcePackLoader.readUnsignedByte())];
        for (int i = 0; i < cap; i++) {
            table[i] = ResourcePackLoader.readUnsignedShort();
        }
        ResourcePackLoader.seekEntry(tileIdx);
        byte[] out = new byte[mapWidth2 * mapHeight2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte)table[ResourcePackLoader.readUnsignedByte()];
        }
        return out;
    }

    /**
     * Game mode 2 uses frame 1 and other modes use frame 0. Only row 0 of that frame's images is
     * kept; the raw data is then released and the pack closed.
     */
    static final void loadFont(int index) throws Exception {
        ResourcePackLoader.openPack("/3");
        byte[] data = ResourcePackLoader.loadEntry(index);
        Font layer;
        (layer = new Font()).load(data, 0);
        int frame = 0;
        if (gameMode == 2) {
            frame = 1;
        }
        layer.buildImages(frame, 0, -1, true);
        backgroundImages = layer.images[frame][0];
        layer.releaseData();
        ResourcePackLoader.closePack();
    }

    // Moves the menu cursor; returns 1 on select, -1 on back, 0 otherwise
    static final int readCursorInput(int item) {
        // Key 1 steps back and key 2 steps forward, both wrapping around; with 5 rows, stepping
        // back from 0 gives 4. Key 1 wins when both are down.
        if (keyStates[1] < 0) {
            combo = ((combo == 0) ? (item - 1) : (combo - 1));
            return 0;
        } else if (keyStates[2] < 0) {
            combo = ((combo == item - 1) ? 0 : (combo + 1));
            return 0;
        } else if (keyStates[5] >= 0 && keyStates[14] >= 0) {
            if (keyStates[13] < 0) {
                return -1;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    static final void drawMenuPanel(int x, int y, int width, int height, int itemX, int itemY) {
        graphics.setColor(6979475);
        graphics.fillRect(x - 2, y + 4, width + 0, height - 2);
        graphics.setColor(16758646);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(9451804);
        graphics.drawRect(x, y, width, height);
        drawTriangle(x, y, x + 8, y, x, y + 8);
        drawTriangle(x + width, y + height, x + width - 8, y + height, x + width, y + height - 8);
        // Rows are one pixel taller than the font height. With a height of 8 and combo 2, the bar
        // sits 18 pixels below y + itemY.
        int lineHeight = (font.metrics[0] & 255) + 1;
        graphics.setColor(16768411);
        graphics.fillRect(x + itemX, y + itemY + (combo * lineHeight), 99, 10);
        graphics.setColor(16298096);
        graphics.fillRect(x + itemX, y + itemY + (combo * lineHeight) + 10 - 2, 99, 2);
        graphics.setColor(9451804);
        graphics.drawRect(x + itemX, y + itemY + (combo * lineHeight), 99, 10);
        // Sprite offsets are 8.8 fixed point, so pixel positions are shifted left by 8.
        effectSpriteA.offsetX = (x + itemX) << 8;
        effectSpriteA.offsetY = (y + itemY + (combo * lineHeight)) << 8;
        effectSpriteA.draw(graphics);
        effectSpriteA.advance();
        effectSpriteB.offsetX = (x + itemX + 99) << 8;
        effectSpriteB.offsetY = (y + itemY + (combo * lineHeight)) << 8;
        effectSpriteB.draw(graphics);
        effectSpriteB.advance();
    }

    /**
     * Maps difficulty 0 to 3 onto volume 0, 1, 3 and 5; any other value leaves volume unchanged.
     */
    static final void applySoundSetting() {
        switch (difficulty) {
            case 0:
                ResourcePackLoader.volume = 0;
                return;
            case 1:
                ResourcePackLoader.volume = 1;
                return;
            case 2:
                ResourcePackLoader.volume = 3;
                return;
            case 3:
                ResourcePackLoader.volume = 5;
                return;
            default:
                return;
        }
    }

    static final void updateActorControl() {
        if (cutsceneActive) {
            return;
        }
        int acted = 0;
        int slot = findFilledSlot();
        if (keyStates[5] < 0) {
            // Positions are 8.8 fixed point; tiles are 16 pixels
            int cursorTileX = cursor.x >> 8 >> 4;
            int cursorTileY = cursor.y >> 8 >> 4;
            int tileX = controlled.x >> 8 >> 4;
            int tileY = controlled.y >> 8 >> 4;
            if (cursorTileX == tileX && cursorTileY == tileY) {
                return;
            }
            if (controlled.isBusy()) {
                return;
            }
            Actor other;
            // If the other hero is in a state other than 0 or 1 and stands on the same tile,
            // acting is refused. An x of 0x2A00 is pixel 42, which is tile 2.
            if ((controlled == firstHero || controlled == secondHero) && (other = controlled == firstHero ? secondHero : firstHero).state != 0 && other.state != 1) {
                int otherTileX = other.x >> 8 >> 4;
                int otherTileY = other.y >> 8 >> 4;
                if (otherTileX == tileX && otherTileY == tileY) {
                    return;
                }
            }
            acted = 1;
            // Clearing slot skips setTarget below on a frame where the actor acted.
            slot = -1;
            controlled.act();
            if (controlled.kind == 9) {
                Actor.placeMarker(tileX, tileY, 69, 77, false);
            }
            // && binds tighter than ||, so either rescueTarget on level 29 or finalTarget on level
            // 31 advances level and stores it in savedLevel.
            if (controlled == rescueTarget && level == 29 || controlled == finalTarget && level == 31) {
                clearViewTarget();
                level++;
                savedLevel = level;
            }
        } else {
            // Key 6 releases control only when no event is pending, level is above 3 and the actor
            // is in state 3. Level 4 with kind 5 steps back to level 3, and level 15 with kind 9
            // is set to 14. Each matched case makes messageTimer non-negative.
            if (keyStates[6] < 0 && pendingEvent == -1 && level > 3 && controlled.state == 3) {
                if (level == 4 && controlled.kind == 5) {
                    level--;
                    setViewTarget(1, null, 0, 0, 0);
                    messageTimer = Math.abs(messageTimer);
                } else if (level == 11 && controlled.kind == 7) {
                    setViewTarget(1, null, 1, 0, 0);
                    messageTimer = Math.abs(messageTimer);
                } else if ((level == 15 || level == 14) && controlled.kind == 9) {
                    level = 14;
                    setViewTarget(1, null, 2, 0, 0);
                    messageTimer = Math.abs(messageTimer);
                }
                if (controlled == rescueTarget && level == 29) {
                    setViewTarget(1, null, 3, 0, 0);
                    messageTimer = Math.abs(messageTimer);
                }
                if (controlled == finalTarget && level == 31) {
                    setViewTarget(1, null, 4, 0, 0);
                    messageTimer = Math.abs(messageTimer);
                }
                releaseControl();
                return;
            }
            // While idle, a marker is placed every 101 frames as the counter runs from 100 down to
            // -1.
            hintTimer--;
            if (hintTimer < 0) {
                hintTimer = 100;
                Actor.placeMarker(controlled.x >> 8 >> 4, controlled.y >> 8 >> 4, 69, 77, false);
            }
        }
        if (slot != -1 && controlled.state == 3) {
            controlled.setTarget(slot, true);
            hintTimer = 100;
            acted = 1;
        }
        // Acting hides the hint sprite and restarts a 60-frame wait. When idle, play(6) is called
        // on every frame while hintDelay stays below 0.
        if (acted != 0) {
            if (hintSprite.animation != -1) {
                hintSprite.animation = -1;
                hintDelay = 60;
                return;
            }
        } else {
            hintDelay--;
            if (hintDelay < 0) {
                Object o1 = null;
                hintSprite.play(6);
            }
        }
    }

    /**
     * Both actors are released and cleared before the menu mode and camera return to their
     * defaults.
     */
    static final void releaseControl() {
        if (controlled != null) {
            controlled.release();
            controlled = null;
        }
        if (controlledMarker != null) {
            controlledMarker.release();
            controlledMarker = null;
        }
        setMenuMode(0);
        setCameraTarget(defaultCameraTarget, 0, 0);
        if (hintSprite != null) {
            hintSprite.animation = -1;
            hintDelay = 60;
        }
    }

    /**
     * Runs only with no scroll or animation in progress, marker 77 current and nothing blocking
     * input. The first hero wins if both are selectable. The previous actor is deactivated, not
     * released, while its marker is released.
     */
    static final void updateHeroSelection() {
        if (!Actor.scrolling && !Actor.animating && Actor.currentMarker == 77) {
            if (Actor.currentMarker != 72 && Actor.currentMarker != 74) {
                if (cutsceneActive) {
                    return;
                }
                if ((busyMask & 0xff) != 0) {
                    return;
                }
                if (inputLock != 0) {
                    return;
                }
                int switched = 0;
                int markerId = 0;
                if (firstHero != null && firstHero.state == 7 && Actor.selectionStates[0] < 0) {
                    if (controlled != null) {
                        controlled.deactivate();
                    }
                    if (controlledMarker != null) {
                        controlledMarker.release();
                    }
                    controlled = firstHero;
                    controlledMarker = firstHeroMarker;
                    switched = 1;
                    markerId = 72;
                } else if (secondHero != null && secondHero.state == 7 && Actor.selectionStates[1] < 0) {
                    if (controlled != null) {
                        controlled.deactivate();
                    }
                    if (controlledMarker != null) {
                        controlledMarker.release();
                    }
                    controlled = secondHero;
                    controlledMarker = secondHeroMarker;
                    switched = 1;
                    markerId = 74;
                }
                if (switched != 0) {
                    Actor.placeMarker(controlled.x >> 8 >> 4, controlled.y >> 8 >> 4, markerId, 46, true);
                }
                return;
            }
            return;
        }
    }

    /**
     * Opening stores the current screen and closing returns to it. Returning to screen 34 keeps
     * the game paused, and key states are cleared either way.
     */
    static final void toggleMenu(boolean open) throws Exception {
        if (open) {
            previousScreen = screenId;
            setScreen(35);
        } else {
            setScreen(previousScreen);
        }
        if (screenId == 35) {
            combo = 0;
            paused = true;
            ResourcePackLoader.pauseSound(0);
        } else {
            if (keyState != null && keyState[0] != 1) {
                flags = 127;
            }
            if (previousScreen != 34) {
                paused = false;
            }
            ResourcePackLoader.resumeSound(0);
        }
        clearKeys();
    }

    /**
     * Screen 35 is a list of 5 rows, or 6 with extendedMenu; screen 36 has two rows. menu stays -2
     * when no screen change is due, and input is handled before drawing.
     */
    static final void updateOptionsMenu() throws Exception {
        if (screenId != 35 && screenId != 36) {
            return;
        }
        int item = screenId == 35 ? 5 : 2;
        if (extendedMenu && screenId == 35) {
            item = 6;
        }
        int menu = -2;
        int task = readCursorInput(item);
        // Rows 2 and 3 react to keys 3 and 4 directly; the other rows also need a non-zero task.
        if (screenId == 35 && (task > 0 || keyStates[3] < 0 || keyStates[4] < 0)) {
            switch (combo) {
                case 0:
                    if (task == 0) {
                        break;
                    }
                    toggleMenu(false);
                    break;
                case 1:
                    if (task == 0) {
                        break;
                    }
                    // pauseTimer records the row that opened screen 36: 1 leads to screen 4 on
                    // confirm, and 4 leads to screen 50.
                    pauseTimer = 1;
                    menu = 36;
                    break;
                case 2: {
                    // Only 0 and 2 are chosen here: key 3 picks 0 and any other trigger picks 2.
                    // Volume is pushed only when the value changes.
                    int oldDifficulty = difficulty;
                    if (keyStates[3] < 0) {
                        difficulty = 0;
                    } else {
                        difficulty = 2;
                    }
                    applySoundSetting();
                    if (oldDifficulty != difficulty) {
                        ResourcePackLoader.togglePause(ResourcePackLoader.volume, false);
                    }
                    break;
                }
                case 3:
                    // Key 3 turns music off and key 4 or 5 turns it on; a key toward the current
                    // state does nothing.
                    if (keyStates[3] < 0 && musicEnabled) {
                        musicEnabled = !musicEnabled;
                        break;
                    }
                    if (keyStates[4] >= 0 && keyStates[5] >= 0 || musicEnabled) {
                        break;
                    }
                    musicEnabled = !musicEnabled;
                    break;
                case 4:
                    if (task == 0) {
                        break;
                    }
                    pauseTimer = 4;
                    menu = 36;
                    break;
                case 5:
                    if (extendedMenu && task != 0) {
                        setScreen(37);
                        combo = 0;
                    }
                    break;
                default:
                    break;
            }
        } else if (screenId == 36 && task > 0) {
            switch (combo) {
                case 0:
                    menu = 35;
                    break;
                case 1:
                    // Before screen 4, gameMode is saved in prevMode; before screen 50,
                    // updateTimers(false) runs.
                    menu = pauseTimer == 1 ? 4 : 50;
                    if (menu == 50) {
                        updateTimers(false);
                    } else if (menu == 4) {
                        prevMode = gameMode;
                    }
                    break;
                default:
                    break;
            }
        }
        int h = font.metrics[0] & 255;
        graphics.setClip(0, 0, 128, 140);
        font.setStyle(1);
        if (screenId == 35) {
            drawPanel(16, 45, 96, 50, 16777215, false);
            for (int i = 0; i < item; i++) {
                if (i == combo) {
                    font.drawString(graphics, ">", 18, 47 + (i * h), 20);
                }
                String s = null;
                if (i == 2) {
                    // Difficulty 0 shows entry 12 with a right arrow; difficulty 2 shows entry 11
                    // with a left arrow.
                    s = (difficulty > 0 ? "< " : "") + ResourcePackLoader.getEntryName(12 - (difficulty / 2)) + (difficulty == 0 ? " >" : "");
                } else if (i == 3) {
                    s = (musicEnabled ? "< " : "") + ResourcePackLoader.getEntryName(11 + (musicEnabled ? 0 : 1)) + (musicEnabled ? "" : " >");
                }
                if (s != null) {
                    font.drawString(graphics, s, 96, 47 + (i * h), 24);
                }
                font.drawString(graphics, ResourcePackLoader.getEntryName(i), 32, 47 + (i * h), 20);
            }
        } else if (screenId == 36) {
            drawPanel(16, 45, 96, 46, 16777215, false);
            font.drawString(graphics, ResourcePackLoader.getEntryName(10), 64, 47, 17);
            for (int i = 0; i < item; i++) {
                if (i == combo) {
                    font.drawString(graphics, ">", 18, 47 + ((i + 2) * h), 20);
                }
                // Row 0 shows entry 12 and row 1 shows entry 11.
                font.drawString(graphics, ResourcePackLoader.getEntryName(11 + (1 - i)), 32, 47 + ((i + 2) * h), 20);
            }
        }
        if (menu != -2) {
            setScreen(menu);
            if (menu == 36) {
                combo = 0;
                // Entering screen 36 sets flags the same way as closing the menu does.
                if (keyState != null && keyState[0] != 1) {
                    flags = 127;
                    return;
                }
            } else if (menu == 35) {
                // Going back puts the cursor on the row that opened screen 36.
                combo = pauseTimer;
            }
        }
    }

}
