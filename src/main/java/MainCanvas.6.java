/*
 * Drives the game's static state for one GameCanvas. Numbered loading steps fill the shared sprite
 * sheets, images and sounds, and unloadResources drops the same set again. Per-frame helpers read
 * the shared keys array and draw through the shared gfx context: the pause menu, actor selection
 * and release, a cursor mini-game, and UI pieces such as the progress bar and menu panel. Because
 * menuIndex, redrawFlags, hintDelay and the actor references are static, these helpers pass state
 * to each other through fields rather than arguments. The text helpers need font, which is set in
 * loading step 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field and helper is static, so the helpers below share one copy of the game state without
 * needing a canvas instance.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * The pause logic treats 35 and 45 as the two pause menus and 36 and 46 as their confirmation
     * dialogs.
     */
    static int gameState;
    static boolean pausedFlag;
    static boolean firstRun = true;
    static boolean inMenu;
    /**
     * Saved by togglePause(true) and restored by togglePause(false), so entering the pause menu
     * twice in a row replaces the saved state.
     */
    static int previousState;
    static long lastTime;
    static int frameCount;
    static int tickCount;
    static Image[] images;
    static SpriteSheet[] sheets;
    static byte[] levelData;
    static byte[] mapData;
    static byte[] tileData;
    static byte[] scriptData;
    static Image bufferImage;
    /**
     * While this is nonzero, checkCompanionSelect switches nothing.
     */
    static int busyCount;
    /**
     * Frames until updateActorControl respawns the idle marker under the controlled actor; it is
     * reset to 100 on each move.
     */
    static int hintTimer;
    /**
     * Highlighted row; handleMenuKeys wraps it and the menu drawing code uses it to place the
     * highlight and the ">" marker.
     */
    static int menuIndex;
    /**
     * Main-menu row (1 or 4) that opened the confirmation dialog; it is copied back into menuIndex
     * when the dialog returns to the menu.
     */
    static int confirmAction;
    static SpriteSheet font;
    /**
     * 0 to 3, turned into Engine.volume by applySoundLevel; the pause menu itself only sets 0 or
     * 2.
     */
    static int soundLevel;
    static boolean vibrationEnabled;
    static AnimSprite layoutSprite;
    static AnimSprite hintSprite;
    static AnimSprite cursorSprite;
    /**
     * Idle frames left before the hint sprite shows; each action resets it to 60.
     */
    static int hintDelay;
    static AnimSprite selectLeftSprite;
    static AnimSprite selectRightSprite;
    static AnimSprite arrowSprite;
    static AnimSprite markerSprite;
    /**
     * Bit mask; 127 sets the seven low bits and the mini-game ORs in 0xb.
     */
    static int redrawFlags;
    static int stageCounter;
    static int stageTimer;
    static int stageStep;
    /**
     * Pixel widths of animations 9 and 6 of sheet 5, measured once in loading step 6.
     */
    static int frame9Width;
    static int frame6Width;
    static int elapsed;
    /**
     * -1 means no dialog, which is the only case in which the release key in updateActorControl is
     * acted on.
     */
    static int activeDialog;
    static int eventType;
    static int eventValue;
    static AnimSprite cornerSprite;
    static int tutorialStep;
    static int tutorialTimer;
    static String placeholderText;
    /**
     * Milliseconds from clock to its next multiple of 60000, set in loading step 6.
     */
    static int minuteRemainder;
    static AnimSprite pointerSprite;
    static int cursorX;
    static int cursorY;
    static int returnY;
    /**
     * Signed run counter for the mini-game: negative after action 49, positive after any other
     * action, moving one step toward zero on each repeat in the same region.
     */
    static int streak;
    static int lastRegion;
    /**
     * Each row is passed whole to containsPoint; in updateMiniGame, entries from index 4 upward
     * are candidate actions and entry 7 is a pointer animation, while row 10 bounds the cursor
     * area.
     */
    static int[][] regions;
    static int variant;
    static int stage;
    /**
     * Set to 30 by unloadResources and to the current stage when the pause confirmation leads to
     * state 4.
     */
    static int returnStage;
    /**
     * When byte 0 is not 1, leaving a pause screen forces redrawFlags to 127.
     */
    static byte[] saveData;
    static Actor hero;
    static Actor pet;
    static Actor firstCompanionMate;
    static Actor firstCompanion;
    static Actor secondCompanionMate;
    static Actor secondCompanion;
    /**
     * Actor that the camera returns to when releaseActors gives up control.
     */
    static Actor focusActor;
    /**
     * Partner of controlledActor; it is deselected and cleared together with it.
     */
    static Actor linkedActor;
    /**
     * Actor that receives the player's moves; updateActorControl dereferences it without a null
     * check, so it must be set whenever input is not locked.
     */
    static Actor controlledActor;
    /**
     * When true, every per-frame update that checks it returns before reading any keys.
     */
    static boolean inputLocked;
    static Graphics gfx;
    /**
     * Input methods branch on the sign and size of each entry: negative values trigger actions,
     * and values of 1 or more count as held.
     */
    static byte[] keys;
    static long clock;
    /**
     * checkCompanionSelect runs only when its low byte is zero, that is once every 256 frames.
     */
    static int frameCounter;
    /**
     * Offset subtracted from the cursor before each mini-game region test.
     */
    static int[] gridOrigin = {43, 43};

    // Runs one step of the staged resource loading.
    static final void loadStep(int step) throws Exception {
        // Steps are expected in ascending order. Step 0 creates the work buffer that step 5 frees
        // after preparing the same six sheets, step 1 needs sheet 43 from step 0, and steps 6 and
        // 7 need sheets 5 and 45.
        switch (step) {
            case 0:
                // Scratch pixel buffer that SpriteSheet uses while the six sheets are loaded and
                // prepared.
                SpriteSheet.workBuffer = new int[5120];
                loadSheet(2);
                loadSheet(4);
                loadSheet(5);
                loadSheet(11);
                loadSheet(43);
                loadSheet(45);
                Engine.yieldLoading();
                return;
            case 1:
                // font is the same object as sheets[43], so unloadResources clears both
                // references.
                font = sheets[43];
                applyFont(0, font);
                Engine.yieldLoading();
                return;
            case 2:
                loadImage(3);
                loadImage(4);
                return;
            case 3:
                // Music is loaded only the first time; if it is already present this step does
                // nothing.
                if (Engine.music == null) {
                    Engine.loadMusic("/7", 0, 1, -1);
                    return;
                }
                break;
            case 4:
                Engine.loadResource("/6", 4);
                return;
            case 5:
                // Sheet 2 is prepared with the current variant, and the other sheets with fixed
                // values.
                prepareSheet(2, variant, true);
                prepareSheet(4, 0, true);
                prepareSheet(5, 14, true);
                prepareSheet(11, 0, true);
                prepareSheet(43, 1, true);
                prepareSheet(45, 0, true);
                // The six sheets are now prepared, so the scratch buffer is dropped and a
                // collection is requested to return its memory.
                SpriteSheet.workBuffer = null;
                System.gc();
                return;
            case 6:
                {
                    stage = 0;
                    redrawFlags = 4;
                    stageCounter = 0;
                    stageTimer = 0;
                    stageStep = 0;
                    layoutSprite = new AnimSprite(sheets[5], 0, 0, null);
                    layoutSprite.animation = -1;
                    layoutSprite.setAnimation(9);
                    int[] bounds9;
                    // bounds() gives fixed-point edges with the left edge at index 0 and the right
                    // edge at index 2, and subtraction binds before the shift. Example: edges 0
                    // and 12800 give 12800 >> 8 = 50 pixels.
                    frame9Width = (bounds9 = layoutSprite.bounds())[2] - bounds9[0] >> 8;
                    layoutSprite.setAnimation(6);
                    int[] bounds6;
                    frame6Width = (bounds6 = layoutSprite.bounds())[2] - bounds6[0] >> 8;
                    layoutSprite.setAnimation(0);
                    layoutSprite.bounds();
                    elapsed = 0;
                    // Example: a clock of 125000 gives 125000 % 60000 = 5000, so 55000 ms remain.
                    minuteRemainder = (int) (60000L - clock % 60000L);
                    resetStage();
                    return;
                }
            case 7:
                // Placed at 239,319, the bottom-right pixel of the 240x320 area that the pause
                // menu clips to.
                cornerSprite = new AnimSprite(sheets[45], 239, 319, null);
                cornerSprite.setAnimation(0);
                return;
            case 8:
                // The same resource is loaded into sound slots 11 and 12, and slot 11 starts
                // playing on channel 0.
                Engine.loadSound("/11", 11);
                Engine.loadSound("/11", 12);
                Engine.playSound(0, 11, 2, 100, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Undoes loadStep: it frees both sound slots, stops channels 0 and 1, and clears every sheet,
     * image and sprite that loadStep created before the engine releases its data and a collection
     * is requested.
     */
    static final void unloadResources() throws Exception {
        returnStage = 30;
        Engine.unloadSound(12);
        Engine.unloadSound(11);
        Engine.stopChannel(0);
        Engine.stopChannel(1);
        font = null;
        cornerSprite = null;
        layoutSprite = null;
        sheets[2] = null;
        sheets[4] = null;
        sheets[5] = null;
        sheets[11] = null;
        sheets[43] = null;
        sheets[45] = null;
        images[3] = null;
        images[4] = null;
        Engine.releaseAll();
        Engine.resetAudio();
        System.gc();
    }

    // Draws a 78x8 bar filled to the given percentage.
    static final void drawProgressBar(int x, int y, int percent) {
        int startX = 0;
        int startY = 0;
        gfx.setColor(5263464);
        // The four outline lines stop one pixel short of each end, so the corner pixels stay
        // undrawn.
        gfx.drawLine(x + 1, y, x + 78 - 1, y);
        gfx.drawLine(x + 1, y + 8, x + 78 - 1, y + 8);
        gfx.drawLine(x, y + 1, x, y + 8 - 1);
        gfx.drawLine(x + 78, y + 1, x + 78, y + 8 - 1);
        gfx.setColor(16777215);
        // A white 77x7 interior is painted first so the filled part shows against it.
        gfx.fillRect(x + 1, y + 1, 77, 7);
        // Integer scaling to at most 74 pixels; for example 50 percent gives 37. The value is not
        // clamped, so callers pass 0 to 100.
        int fill = 74 * percent / 100;
        gfx.setColor(16741749);
        // The fill is fill + 1 wide, so even 0 percent shows a 1-pixel sliver.
        gfx.fillRect(x + 2, y + 2, fill + 1, 4);
        gfx.setColor(14836579);
        // Drawn on row y + 6, just under the 4-row fill, with the same length as the fill.
        gfx.drawLine(x + 2, y + 6, x + 2 + fill, y + 6);
    }

    // Moves the menu selection; returns 1 on confirm, -1 on back, 0 otherwise.
    static final int handleMenuKeys(int itemCount) {
        // The selection wraps at both ends; with 5 items, moving back from 0 gives 4 and moving
        // forward from 4 gives 0. Up and down take priority, so each call handles only one key.
        if (keys[1] < 0) {
            menuIndex = menuIndex == 0 ? itemCount - 1 : menuIndex - 1;
            return 0;
        }
        if (keys[2] < 0) {
            menuIndex = menuIndex == itemCount - 1 ? 0 : menuIndex + 1;
            return 0;
        }
        // Confirm is reported when keys[5] or keys[14] is negative; only when neither is negative
        // does a negative keys[13] report back.
        if (keys[5] >= 0 && keys[14] >= 0) {
            if (keys[13] < 0) {
                return -1;
            }
            return 0;
        }
        return 1;
    }

    /**
     * Draws an offset shadow, the panel, its border and two filled corner triangles, then a 177x16
     * highlight on row menuIndex with selector sprites at both ends. The sprites advance one frame
     * per call, so they animate only if the panel is drawn every frame.
     */
    static final void drawMenuPanel(int x, int y, int width, int height, int offsetX, int offsetY) {
        gfx.setColor(6979475);
        gfx.fillRect(x - 3, y + 6, width + 0, height - 3);
        gfx.setColor(16758646);
        gfx.fillRect(x, y, width, height);
        gfx.setColor(9451804);
        gfx.drawRect(x, y, width, height);
        gfx.fillTriangle(x, y, x + 10, y, x, y + 10);
        gfx.fillTriangle(x + width, y + height, x + width - 10, y + height, x + width, y + height - 10);
        // Row pitch is the low byte of the font's first metric plus one; for example a metric of
        // 15 puts row 2 at offsetY + 32.
        int rowHeight = (font.metrics[0] & 0xff) + 1;
        gfx.setColor(16768411);
        gfx.fillRect(x + offsetX, y + offsetY + menuIndex * rowHeight, 177, 16);
        gfx.setColor(16298096);
        gfx.fillRect(x + offsetX, y + offsetY + menuIndex * rowHeight + 16 - 2, 177, 2);
        gfx.setColor(9451804);
        gfx.drawRect(x + offsetX, y + offsetY + menuIndex * rowHeight, 177, 16);
        // Addition binds before <<, so the pixel position is converted whole into the 8-bit fixed
        // point used by AnimSprite.
        selectLeftSprite.x = x + offsetX << 8;
        selectLeftSprite.y = y + offsetY + menuIndex * rowHeight << 8;
        selectLeftSprite.paint(gfx);
        selectLeftSprite.advance();
        selectRightSprite.x = x + offsetX + 177 << 8;
        selectRightSprite.y = y + offsetY + menuIndex * rowHeight << 8;
        selectRightSprite.paint(gfx);
        selectRightSprite.advance();
    }

    /**
     * Each flag independently draws a 320-wide row from image 44, the top at y 0 and the bottom at
     * y 240.
     */
    static final void drawBorders(boolean top, boolean bottom) {
        if (top) {
            drawImageRow(44, 4, 0, 0, 320);
        }
        if (bottom) {
            drawImageRow(44, 3, 0, 240, 320);
        }
    }

    static final void applySoundLevel() {
        // Any value outside 0 to 3 leaves Engine.volume unchanged. This method only sets the
        // field; updatePauseMenu passes it to Engine.setVolume when the level changes.
        switch (soundLevel) {
            case 0:
                Engine.volume = 0;
                return;
            case 1:
                Engine.volume = 33;
                return;
            case 2:
                Engine.volume = 66;
                return;
            case 3:
                Engine.volume = 100;
                break;
            default:
                break;
        }
    }

    // Renders text into an image whose background is made white.
    static final Image createTextImage(String text) {
        // measure leaves the text size in SpriteSheet.textWidth and textHeight, which size the
        // image and pixel array below.
        font.measure(text);
        Image image = Image.createImage(SpriteSheet.textWidth, SpriteSheet.textHeight);
        int[] pixels = new int[SpriteSheet.textWidth * SpriteSheet.textHeight];
        Graphics graphics = image.getGraphics();
        font.drawString(graphics, text, 0, 0, 20);
        graphics.setColor(-65281);
        // The whole image is filled with the key colour -65281 so that the pixels the text does
        // not cover can be found afterwards.
        graphics.fillRect(0, 0, SpriteSheet.textWidth, SpriteSheet.textHeight);
        font.drawString(graphics, text, 0, 0, 20);
        image.getRGB(pixels, 0, SpriteSheet.textWidth, 0, 0, SpriteSheet.textWidth, SpriteSheet.textHeight);
        // getDisplayColor gives the colour the device actually shows for the key, so the
        // comparison still matches on displays with fewer colours.
        int displayColor = gfx.getDisplayColor(-65281);
        for (int index = 0; index < SpriteSheet.textWidth * SpriteSheet.textHeight; index++) {
            // Only the RGB bits are compared, because getRGB returns alpha in the top byte.
            if ((pixels[index] & 0xffffff) == displayColor) {
                // 16777215 has a zero alpha byte, and createRGBImage is called with processAlpha
                // true, so these background pixels come out transparent.
                pixels[index] = 16777215;
            }
        }
        Image result;
        return result = Image.createRGBImage(pixels, SpriteSheet.textWidth, SpriteSheet.textHeight, true);
    }

    /**
     * Each frame, the select key tries to act on the controlled actor's tile, the release key may
     * advance the tutorial and then release control, and otherwise a direction moves the actor.
     * Frames with no action count down hintDelay until hint animation 11 shows.
     */
    static final void updateActorControl() {
        if (inputLocked) {
            return;
        }
        int acted = 0;
        int direction = readDirection();
        if (keys[5] < 0) {
            // Positions are 8-bit fixed point and tiles are 16 pixels wide; for example posX 38912
            // becomes 152 pixels and then tile 9.
            int heroTileX = hero.posX >> 8 >> 4;
            int heroTileY = hero.posY >> 8 >> 4;
            int tileX = controlledActor.posX >> 8 >> 4;
            int tileY = controlledActor.posY >> 8 >> 4;
            // Outside stage 9 the actor cannot act while standing on the hero's tile, and it
            // cannot act while moving.
            if (stage != 9 && heroTileX == tileX && heroTileY == tileY) {
                return;
            }
            if (controlledActor.isMoving()) {
                return;
            }
            Actor other;
            // For a companion, the assignment picks the other companion. Acting is also blocked
            // when that companion, in any state other than 0 or 1, shares the tile.
            if ((controlledActor == firstCompanion || controlledActor == secondCompanion) && (other = controlledActor == firstCompanion ? secondCompanion : firstCompanion).state != 0 && other.state != 1) {
                int otherTileX = other.posX >> 8 >> 4;
                int otherTileY = other.posY >> 8 >> 4;
                if (otherTileX == tileX && otherTileY == tileY) {
                    return;
                }
            }
            acted = 1;
            // Clearing the direction keeps a select and a move from both happening in the same
            // frame.
            direction = -1;
            controlledActor.select();
            if (controlledActor.kind == 9) {
                Actor.spawnMarker(tileX, tileY, 69, 77, false);
            }
        } else {
            // Release needs no open dialog, a stage other than 9, tutorial past step 3 and the
            // actor in state 3. Each matching tutorial case pushes a type 1 event and makes
            // tutorialTimer positive, and release happens whether or not a case matched.
            if (keys[6] < 0 && activeDialog == -1 && stage != 9 && tutorialStep > 3 && controlledActor.state == 3) {
                // Step 4 with kind 5 goes back to step 3 and pushes event index 0, while step 11
                // with kind 7 pushes index 1 and keeps the step.
                if (tutorialStep == 4 && controlledActor.kind == 5) {
                    tutorialStep--;
                    pushEvent(1, null, 0, 0, 0);
                    tutorialTimer = Math.abs(tutorialTimer);
                } else if (tutorialStep == 11 && controlledActor.kind == 7) {
                    pushEvent(1, null, 1, 0, 0);
                    tutorialTimer = Math.abs(tutorialTimer);
                } else if (tutorialStep != 15 && tutorialStep != 14 || controlledActor.kind != 9) {
                    // Step 55 with kind 11 goes back to 54 and pushes index 5.
                    if (tutorialStep == 55 && controlledActor.kind == 11) {
                        tutorialStep--;
                        pushEvent(1, null, 5, 0, 0);
                        tutorialTimer = Math.abs(tutorialTimer);
                    }
                } else {
                    tutorialStep = 14;
                    pushEvent(1, null, 2, 0, 0);
                    tutorialTimer = Math.abs(tutorialTimer);
                }
                releaseActors();
                return;
            }
            // Starting from 100, the counter passes below zero after 101 frames without select, so
            // the marker reappears at that interval.
            hintTimer--;
            if (hintTimer < 0) {
                hintTimer = 100;
                Actor.spawnMarker(controlledActor.posX >> 8 >> 4, controlledActor.posY >> 8 >> 4, 69, 77, false);
            }
        }
        // A move is applied only while the actor is in state 3; it also restarts the idle marker
        // timer.
        if (direction != -1 && controlledActor.state == 3) {
            controlledActor.move(direction, true);
            hintTimer = 100;
            acted = 1;
        }
        // Any action hides the hint and restarts its 60-frame delay; idle frames count the delay
        // down and then show animation 11.
        if (acted != 0) {
            if (hintSprite.animation != -1) {
                hintSprite.animation = -1;
                hintDelay = 60;
                return;
            }
        } else {
            hintDelay--;
            if (hintDelay < 0) {
                Object pending = null;
                hintSprite.setAnimation(11);
            }
        }
    }

    /**
     * Each reference is checked for null, so this can be called with no actor held. It returns to
     * focus mode 0 on focusActor and hides the hint.
     */
    static final void releaseActors() {
        if (controlledActor != null) {
            controlledActor.deselect();
            controlledActor = null;
        }
        if (linkedActor != null) {
            linkedActor.deselect();
            linkedActor = null;
        }
        setFocusMode(0);
        focusOn(focusActor, 0, 0);
        if (hintSprite != null) {
            hintSprite.animation = -1;
            hintDelay = 60;
        }
    }

    static final void checkCompanionSelect() {
        // Besides these Actor flags, selection also needs unlocked input, a frameCounter whose low
        // byte is zero (256, 512 and so on, but not 257) and a busyCount of zero.
        if (!Actor.busy && !Actor.locked && Actor.currentMarker == 77) {
            if (Actor.currentMarker != 72 && Actor.currentMarker != 74) {
                if (inputLocked) {
                    return;
                }
                if ((frameCounter & 0xff) != 0) {
                    return;
                }
                if (busyCount != 0) {
                    return;
                }
                int selected = 0;
                int marker = 0;
                // The first companion wins when both qualify. It needs state 7 and a negative slot
                // state, and the previously held pair is released or deselected before the switch.
                if (firstCompanion != null && firstCompanion.state == 7 && Actor.slotStates[0] < 0) {
                    if (controlledActor != null) {
                        controlledActor.release();
                    }
                    if (linkedActor != null) {
                        linkedActor.deselect();
                    }
                    controlledActor = firstCompanion;
                    linkedActor = firstCompanionMate;
                    selected = 1;
                    marker = 72;
                } else if (secondCompanion != null && secondCompanion.state == 7 && Actor.slotStates[1] < 0) {
                    if (controlledActor != null) {
                        controlledActor.release();
                    }
                    if (linkedActor != null) {
                        linkedActor.deselect();
                    }
                    controlledActor = secondCompanion;
                    linkedActor = secondCompanionMate;
                    selected = 1;
                    marker = 74;
                }
                // The new actor's tile gets marker 72 for the first companion or 74 for the
                // second.
                if (selected != 0) {
                    Actor.spawnMarker(controlledActor.posX >> 8 >> 4, controlledActor.posY >> 8 >> 4, marker, 46, true);
                }
                return;
            }
            return;
        }
    }

    // Enters the pause menu when true, otherwise returns to the saved state.
    static final void togglePause(boolean enter) throws Exception {
        if (enter) {
            previousState = gameState;
            // States 42 and 44 pause into menu 45 and keep their music; every other state stops
            // channel 0 and pauses into 35.
            if (gameState != 42 && gameState != 44) {
                Engine.stopMusic(0);
                setState(35);
            } else {
                setState(45);
            }
        } else {
            setState(previousState);
        }
        // On resume, a full redraw is forced unless save byte 0 is 1, and inMenu stays set when
        // the resumed state is 34. On entering, the selection starts at row 0 and the engine is
        // suspended.
        if (gameState != 35 && gameState != 45) {
            if (saveData != null && saveData[0] != 1) {
                redrawFlags = 127;
            }
            if (previousState != 34) {
                inMenu = false;
            }
        } else {
            menuIndex = 0;
            inMenu = true;
            Engine.suspend(0);
        }
        afterStateChange();
    }

    /**
     * Handles input for the pause screens and redraws them each frame; nextState stays -2 unless a
     * choice changes the state, which is applied only after drawing.
     */
    static final void updatePauseMenu() throws Exception {
        if (gameState != 35 && gameState != 36 && gameState != 45 && gameState != 46) {
            return;
        }
        // The main menus have 5 rows and the confirmation dialogs have 2.
        int itemCount = gameState != 35 && gameState != 45 ? 2 : 5;
        int nextState = -2;
        int input = handleMenuKeys(itemCount);
        // A main-menu frame with no confirm and no left or right key takes this first branch and
        // does nothing; main-menu rows act only on confirm or left/right.
        if (gameState != 35 && gameState != 45 || input <= 0 && keys[3] >= 0 && keys[4] >= 0) {
            if ((gameState == 36 || gameState == 46) && input > 0) {
                // In the dialog, row 0 returns to its menu. Row 1 leads to state 47 or 4 when the
                // dialog came from row 1, and otherwise calls confirmExit and moves to state 50.
                switch (menuIndex) {
                    case 0:
                        if (gameState == 46) {
                            nextState = 45;
                            break;
                        }
                        nextState = 35;
                        break;
                    case 1:
                        if (gameState == 46) {
                            nextState = confirmAction == 1 ? 47 : 50;
                        } else {
                            nextState = confirmAction == 1 ? 4 : 50;
                        }
                        if (nextState == 50) {
                            confirmExit(false);
                            break;
                        }
                        if (nextState == 4) {
                            returnStage = stage;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Main-menu rows: 0 resumes, 1 and 4 open the dialog remembering their row, 2 sets the
            // sound level and 3 sets vibration.
            switch (menuIndex) {
                case 0:
                    if (input == 0) {
                        break;
                    }
                    togglePause(false);
                    break;
                case 1:
                    if (input == 0) {
                        break;
                    }
                    confirmAction = 1;
                    if (gameState == 45) {
                        nextState = 46;
                        break;
                    }
                    nextState = 36;
                    break;
                case 2:
                    {
                        int oldLevel = soundLevel;
                        // Left sets the level to 0 and right to 2, enabling engine sound only when
                        // the level changes; the new volume goes to the engine only on a change.
                        if (keys[3] < 0) {
                            soundLevel = 0;
                        } else if (keys[4] < 0) {
                            System.out.println("Getting here 1");
                            soundLevel = 2;
                            if (oldLevel != soundLevel) {
                                System.out.println("ing sound on");
                                Engine.enableSound();
                            }
                        }
                        applySoundLevel();
                        if (oldLevel != soundLevel) {
                            Engine.setVolume(Engine.volume, false);
                        }
                        break;
                    }
                case 3:
                    // Left turns vibration off when it is on. Right or confirm turns it on when it
                    // is off and vibrates for 400 as feedback.
                    if (keys[3] < 0 && vibrationEnabled) {
                        vibrationEnabled = !vibrationEnabled;
                        break;
                    }
                    if (keys[4] >= 0 && keys[5] >= 0 || vibrationEnabled) {
                        break;
                    }
                    vibrationEnabled = !vibrationEnabled;
                    vibrate(400);
                    break;
                case 4:
                    if (input == 0) {
                        break;
                    }
                    confirmAction = 4;
                    if (gameState == 45) {
                        nextState = 46;
                        break;
                    }
                    nextState = 36;
                    break;
                default:
                    break;
            }
        }
        // Drawing follows the input handling every frame, clipped to the 240x320 screen.
        int lineHeight = font.metrics[0] & 0xff;
        gfx.setClip(0, 0, 240, 320);
        font.selectPalette(1);
        if (gameState != 35 && gameState != 45) {
            if (gameState == 36 || gameState == 46) {
                drawDialogBox(30, 119, 180, 70, 16777215, false);
                font.drawString(gfx, Engine.text(10), 120, 121, 17);
                for (int item = 0; item < itemCount; item++) {
                    if (item == menuIndex) {
                        // Dialog rows begin two line heights below the title at y 121; with a line
                        // height of 15, row 0 is at 151 and row 1 at 166.
                        font.drawString(gfx, ">", 97, 121 + (item + 2) * lineHeight, 20);
                    }
                    // Row 0 shows text 12 and row 1 shows text 11.
                    font.drawString(gfx, Engine.text(11 + (1 - item)), 120, 121 + (item + 2) * lineHeight, 17);
                }
            }
        } else {
            drawDialogBox(30, 119, 180, 83, 16777215, false);
            for (int item = 0; item < itemCount; item++) {
                if (item == menuIndex) {
                    font.drawString(gfx, ">", 32, 121 + item * lineHeight, 20);
                }
                String label = null;
                if (item == 2) {
                    // Text index 12 - soundLevel / 2 gives 12 for level 0 and 11 for levels 2 and
                    // 3, the same pair the vibration row uses. The arrow is on the side that the
                    // left or right key can change.
                    String prefix = new StringBuffer().append("").append(soundLevel > 0 ? "< " : "").toString();
                    String middle = new StringBuffer().append(prefix).append(Engine.text(12 - soundLevel / 2)).toString();
                    label = new StringBuffer().append(middle).append(soundLevel == 0 ? " >" : "").toString();
                } else if (item == 3) {
                    String prefix = new StringBuffer().append("").append(vibrationEnabled ? "< " : "").toString();
                    String middle = new StringBuffer().append(prefix).append(Engine.text(11 + (vibrationEnabled ? 0 : 1))).toString();
                    label = new StringBuffer().append(middle).append(vibrationEnabled ? "" : " >").toString();
                }
                if (label != null) {
                    // Anchor 24 is RIGHT|TOP, so the value ends at x 194, while the labels use
                    // LEFT|TOP at x 46.
                    font.drawString(gfx, label, 194, 121 + item * lineHeight, 24);
                }
                font.drawString(gfx, Engine.text(item), 46, 121 + item * lineHeight, 20);
            }
        }
        if (nextState != -2) {
            setState(nextState);
            // Returning to a menu puts the selection back on the row that opened the dialog;
            // opening a dialog starts at row 0 and may force a full redraw.
            if (nextState != 36 && nextState != 46) {
                if (nextState == 35 || nextState == 45) {
                    menuIndex = confirmAction;
                }
            } else {
                menuIndex = 0;
                if (saveData != null && saveData[0] != 1) {
                    redrawFlags = 127;
                    return;
                }
            }
        }
    }

    /**
     * Runs the pet-petting cursor. Direction keys step the cursor inside region 10, and select
     * starts the action of the region under it. Leaving to the right parks the cursor outside the
     * grid until the player returns or exits through action 36.
     */
    static final void updateMiniGame() throws Exception {
        if (inputLocked) {
            return;
        }
        int originX = gridOrigin[0];
        int originY = gridOrigin[1];
        int dx = 0;
        int dy = 0;
        int extra = 0;
        int moved = 0;
        // Action 36 is the exit; once the pet reaches state 1 the action is marked done with a
        // delay of 10 and the focus mode resets.
        if (Actor.currentAction == 36) {
            if (pet.state == 1) {
                Actor.actionDone = true;
                Actor.actionDelay = 10;
                setFocusMode(0);
            }
            return;
        }
        // The release key asks to leave only while the pet's state is above 5.
        if (keys[6] < 0 && pet.state > 5) {
            returnY = -2;
        }
        // returnY: -1 = free cursor, -2 = leaving, otherwise the cursor's saved y
        if (returnY != -1) {
            // Left while parked puts the cursor back at the right edge of region 10 at the saved
            // height.
            if (keys[3] > 1 && returnY != -2) {
                cursorX = regions[10][2] + originX;
                cursorY = returnY;
                returnY = -1;
                return;
            }
            if (keys[5] == 1 && returnY != -2) {
                pointerSprite.setAnimation(1);
                return;
            }
            // Select or a pending leave starts the exit action and hides the pointer and hint.
            if (keys[5] < 0 || returnY == -2) {
                Actor.startAction(36);
                redrawFlags |= 0xb;
                pointerSprite.animation = -1;
                hintSprite.animation = -1;
                returnY = -1;
                focusActor.mode = 1;
            }
            return;
        }
        // Orthogonal steps are 12 pixels and diagonal steps are 8 on each axis.
        if (keys[1] >= 1) {
            dx = 0;
            dy = -12;
            moved = 1;
        } else if (keys[2] >= 1) {
            dx = 0;
            dy = 12;
            moved = 1;
        } else if (keys[3] >= 1) {
            dx = -12;
            dy = 0;
            moved = 1;
        } else if (keys[4] >= 1) {
            dx = 12;
            dy = 0;
            moved = 1;
        } else if (keys[7] >= 1) {
            dx = -8;
            dy = -8;
            moved = 1;
        } else if (keys[8] >= 1) {
            dx = 8;
            dy = -8;
            moved = 1;
        } else if (keys[9] >= 1) {
            dx = -8;
            dy = 8;
            moved = 1;
        } else if (keys[10] >= 1) {
            dx = 8;
            dy = 8;
            moved = 1;
        } else if (keys[5] != 1 && (keys[5] <= 1 || !pet.isInState(0))) {
            // Rolls 0 to 3 each start a different action.
            if (keys[5] < 0) {
                pointerSprite.setAnimation(0);
                int roll;
                if ((roll = Engine.random(0, 4)) == 0) {
                    Actor.startAction(38);
                } else if (roll == 1) {
                    Actor.startAction(44);
                } else if (roll == 2) {
                    Actor.startAction(41);
                } else if (roll == 3) {
                    Actor.startAction(51);
                }
            } else if (keys[5] == 0) {
                if (pointerSprite.animation != 0) {
                    pointerSprite.setAnimation(0);
                }
                // Action 38 chains into 51 once the pet reaches state 9.
                if (Actor.currentAction == 38 && pet.state == 9) {
                    Actor.startAction(51);
                }
            } else if (keys[5] > 1) {
                moved = 1;
            }
        } else {
            moved = 1;
            int[] region = null;
            int regionIndex;
            boolean inside;
            // find the first region under the cursor
            for (regionIndex = 0; regionIndex < 11 && !(inside = containsPoint(region = regions[0 + regionIndex], cursorX - originX, cursorY - originY)); regionIndex++) {}
            int action;
            // Example: a non-49 action on a new region sets streak to 5 and adds 150 to stat 6,
            // and a repeat adds 120. Action 49 on a new region sets -5 and subtracts 150.
            if ((action = region[4 + Engine.random(0, 3)]) == 49) {
                if (lastRegion != regionIndex) {
                    streak = -5;
                } else {
                    streak = streak < 0 ? streak + 1 : 0;
                }
            } else if (lastRegion != regionIndex) {
                streak = 5;
            } else {
                streak = streak > 0 ? streak - 1 : 0;
            }
            lastRegion = regionIndex;
            if (streak != 0) {
                Actor.adjustStat(6, streak * 30);
            }
            Actor.startAction(action);
            pointerSprite.setAnimation(region[7]);
        }
        if (moved != 0) {
            if (hintSprite.animation != -1) {
                hintSprite.animation = -1;
                hintDelay = 60;
            }
        } else {
            hintDelay--;
            if (hintDelay < 0) {
                hintSprite.setAnimation(8);
            }
        }
        // A step that leaves region 10 is undone, except a step with rightward motion, which parks
        // the cursor at 156,150. Subtracting dy means a diagonal step's vertical part is not
        // saved.
        if (dx != 0 || dy != 0) {
            cursorX += dx;
            cursorY += dy;
            boolean inside;
            if (!(inside = containsPoint(regions[10], cursorX - originX, cursorY - originY))) {
                if (dx > 0) {
                    returnY = cursorY - dy;
                    cursorX = 156;
                    cursorY = 150;
                    return;
                }
                int backX = dx * -1;
                int backY = dy * -1;
                cursorX += backX;
                cursorY += backY;
            }
        }
    }

    // Inserts line breaks so that no line is wider than maxWidth.
    static final String wrapText(String text, int maxWidth) {
        // lastSpace stays 0 until a space appears after the line start, and it is reset after each
        // break.
        int lineStart = 0;
        int pos = 1;
        int lastSpace = 0;
        String result = "";
        // The text must be non-empty, because the first measure takes substring(0, 1). Width is
        // tested with >=, so a line that exactly reaches maxWidth also breaks. Example: "ab cd",
        // where "ab c" reaches the width, gives "ab\ncd".
        do {
            font.measure(text.substring(lineStart, pos));
            if (SpriteSheet.textWidth >= maxWidth) {
                if (lastSpace > 0) {
                    if (text.charAt(pos) == ' ') {
                        pos--;
                    }
                    for (; pos >= 0 && text.charAt(pos) != ' '; pos--) {}
                } else {
                    // With no space on the line, the break moves forward to the next space, so one
                    // long word is kept whole; if no space remains, the rest is returned unbroken.
                    for (; pos < text.length() && text.charAt(pos) != ' '; pos++) {}
                    if (pos == text.length()) {
                        return new StringBuffer().append(result).append(text.substring(lineStart, pos)).toString();
                    }
                }
                result = new StringBuffer().append(result).append(text.substring(lineStart, pos)).append("\n").toString();
                // The next line starts after the space, and measuring resumes one character later.
                pos = (lineStart = pos + 1) + 1;
                lastSpace = 0;
            } else {
                if (text.charAt(pos) == ' ') {
                    lastSpace = pos - lineStart;
                }
                pos++;
            }
        } while (pos < text.length());
        return new StringBuffer().append(result).append(text.substring(lineStart, pos)).toString();
    }

    // Replaces every '|' with the placeholder text.
    static final String substitutePlaceholders(String text) {
        int pos = 0;
        int start = 0;
        String result = "";
        // The text must be non-empty because charAt(0) is read first. Example: "a|b" with
        // placeholderText "X" gives "aXb".
        do {
            char ch;
            if ((ch = text.charAt(pos)) == '|') {
                result = new StringBuffer().append(result).append(text.substring(start, pos)).append(placeholderText).toString();
                start = pos + 1;
            }
            pos++;
        } while (pos < text.length());
        String out;
        return out = new StringBuffer().append(result).append(text.substring(start, pos)).toString();
    }

    /**
     * Counts '\n' plus one, so an empty string gives 1 and a trailing newline counts one more
     * empty line.
     */
    static final int countLines(String text) {
        int lines = 1;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    /**
     * Stores the event fields and pushes a type 4 event holding effect 49. Its fixed-point
     * position is 264,104 pixels in stage 11 and 152,184 pixels otherwise.
     */
    static final void spawnEvent(int type, int value) {
        eventType = type;
        eventValue = value;
        int x;
        int y;
        if (stage == 11) {
            x = 67584;
            y = 26624;
        } else {
            x = 38912;
            y = 47104;
        }
        pushEvent(4, null, createEffect(49, 0, 26, x, y, 0, 0, 0, 1), 0, 0);
    }
}
