/*
 * Runs the game on its own thread. Each loop pass advances the current state, renders into the
 * GameCanvas off-screen buffer and flushes it, then yields until 83 ms have passed since the frame
 * began. Key events arrive on the system thread and are written into gameDataBuffer;
 * updateKeyStates copies them into keyStates once per frame, so game logic reads a snapshot that
 * does not change during the frame. The balance mini-game is a step machine in updateCutscene and
 * is drawn by drawResultsScreen; both share balanceStep, actionOffsetY, chainIndex, targetX and
 * frameTime. An encounter starts when checkTriggerZones or checkAutoEncounter sets clickY, and
 * drawEncounter uses clickX to place the encounter sprite beside the player.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas: runs the frame loop, maps key input and drives the balance
 * mini-game and the encounters.
 */
public final class GameScreen
        extends GameCanvas
        implements Runnable
{
    /**
     * A negative value stops the main loop, because run recomputes running from state >= 0 on each
     * pass.
     */
    static int state;
    static boolean needsRedraw;
    static boolean fullRepaint = true;
    /**
     * Elapsed time of the current balance attempt.
     */
    static long frameTime;
    /**
     * Also used as the index into labels for the URL passed to platformRequest when
     * downloadRequested is set.
     */
    static int gameState;
    static String statusText;
    static SpriteSheet[] sprites2;
    static SpriteSheet hudSheet;
    static SpriteSheet altOverlaySprite;
    static byte[] bufferA;
    static byte[] bufferB;
    static byte[] bufferB2;
    static byte[] bufferD;
    static int mapWidth2;
    static int mapHeight2;
    static Image[] images;
    static byte[] bufferZ;
    static int gameMode;
    static int menuSelection;
    static String[] labels;
    static SpriteSheet font;
    static int redrawFlags;
    static int lastCommand;
    static int fadeDirection;
    static int[] costTable;
    static int alertCount;
    static int cameraY;
    /**
     * Amount added to or taken from chainIndex per frame while a balance key is held; it grows by
     * 4 on every held frame.
     */
    static int accelVelocity;
    /**
     * Angular speed of the balance gauge in 8.8 fixed point; its sign gives the direction the
     * gauge moves.
     */
    static int chainIndex;
    /**
     * Divisor in 8.8 fixed point for the drift of the gauge; it starts at 0xC00 (12) and drops by
     * 32 on each held frame.
     */
    static int targetX;
    /**
     * Gauge angle in 8.8 fixed point; an attempt lasts while it stays strictly between 0 and 128
     * << 8.
     */
    static int actionOffsetY;
    /**
     * Current step, 0 to 8, of the balance mini-game run by updateCutscene.
     */
    static int balanceStep;
    static int entryIndex;
    /**
     * Number of finished balance attempts, 0 to 3; it also indexes dialogData2 and the label
     * strings.
     */
    static int moveCounter;
    /**
     * Frame countdown; starting from 20 it goes below zero after 21 frames.
     */
    static int deathTimer;
    static byte[][] dialogData2;
    static int clickX;
    static int clickY;
    /**
     * bestTime, selectedItem and lastSecond hold the three attempt times in hundredths of a
     * second; -1 marks a slot not yet filled.
     */
    static int bestTime;
    static int selectedItem;
    static int lastSecond;
    static int difficulty3;
    static int contestPhase;
    static int sceneId;
    static int frameTick;
    static byte[] eventFlags;
    static int levelIndex;
    static int[] levelSpeedTable;
    static byte[] encounterData;
    static Actor player;
    static Actor hero;
    static Actor cutsceneActor;
    static Actor activeLayerA;
    static Actor activeActor;
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    static boolean paused;
    static Graphics graphics;
    private long frameStartMs;
    static boolean fullScreenPending;
    private boolean started;
    private boolean running = true;
    static boolean downloadRequested = false;
    static int keyReleaseFlag = 0;
    static boolean isBlocked = false;
    static boolean clearNeeded = false;
    /**
     * -1 means renderFrame has not run yet, so the first call is not counted as a long gap.
     */
    static long lastCallMs = -1L;

    /**
     * Restores screen mode, music and key state when the game resumes.
     */
    final void resume() {
        // Full-screen mode is reapplied here, and run skips update and render while the flag is
        // set.
        if (fullScreenPending) {
            fullScreenPending = false;
            setFullScreenMode(true);
        }
        frameStartMs = System.currentTimeMillis();
        // These states restart with the first menu entry selected.
        if (state == 12 || state == 18 || state == 20 || state == 35 || state == 36 || state == 45 || state == 46) {
            menuSelection = 0;
        } else if (state == 33 || state == 34 || state == 42 || state == 44) {
            try {
                resetStateFlag(true);
            } catch (Exception e) {
            }
        } else if (state == 43) try {
            gameState = 0x0;
            SoundPlayer.playSound(0, 12, 1, 100, 0);
            setState(43);
        } catch (Exception e2) {
        }
        // States 14 to 26 restart sound 0 on channel 0; any other state except 43 silences channel
        // 0, and 43 keeps the sound started above.
        try {
            if (state >= 14 && state <= 26) {
                SoundPlayer.playSound(0, 0, 1, 100, 0);
            } else if (state != 43) {
                SoundPlayer.resetChannel(0);
            }
        } catch (Exception e3) {
        }
        // Forces a full redraw and clears keys so a key that was down before the pause is not seen
        // as still held.
        needsRedraw = true;
        fullRepaint = true;
        clearKeyStates();
        repaint();
    }

    final void requestExit() {
        setState(-1);
    }

    /**
     * The frame loop. After state turns negative, one more frame is still updated and drawn before
     * the loop ends.
     */
    public final void run() {
        try {
            setFullScreenMode(true);
            started=true;
            SoundPlayer.initSlots(5);
            while (running) {
                running = state >= 0;
                // Sends labels[gameState] to the platform and stops the loop after the current
                // frame.
                if (downloadRequested) {
                    System.out.println("Download");
                    running = false;
                    try {
                        GloftDOGZ.instance.platformRequest(labels[gameState]);
                    } catch (Exception e) {
                        System.out.println("" + e.toString());
                    }
                }
                frameStartMs = System.currentTimeMillis();
                // While full-screen mode is pending, a pass does only the timing wait.
                if (!fullScreenPending) {
                    changeState();
                    renderFrame(getGraphics());
                    flushGraphics();
                }
                // Pacing: a frame lasts at least 83 ms; a slower frame is not shortened, and the
                // next one starts at once.
                while (System.currentTimeMillis() - frameStartMs < 83) {
                    Thread.yield();
                }
            }
            System.out.println("EndRunning");
            try {
                GloftDOGZ.instance.destroyApp(true);
            } catch (Exception e2) {
            }
            // Sound slots opened by initSlots are released only after the loop ends.
            SoundPlayer.releaseSlots();
        } catch (Exception playerEx) {
            playerEx.printStackTrace();
        }
        GloftDOGZ.instance.destroyApp(true);
    }
    /**
     * All drawing goes through getGraphics and flushGraphics in run, so paint draws nothing and
     * only waits 30 ms.
     */
    public final void paint(Graphics g) {
        System.out.println("here");
        if (downloadRequested) return;
        try {
            Thread.sleep(30);
        } catch (Exception ex) {}
    }
    protected final void drawLandscapeWarning(Graphics g) {
        System.out.println("draw landscape -------------------");
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();

        // Fill the screen with white
        g.setColor(16777215);
        // Clip and fill use a fixed 348 by 240 area, the 240 by 348 portrait size swapped; the
        // text is centred using the real canvas size with HCENTER | TOP anchors.
        g.setClip(0, 0, 348, 240);
        g.fillRect(0, 0, 348, 240);

        g.setColor(0);
        g.drawString("This game is not supported in", canvasWidth/2, canvasHeight/2-30 , 0x01 | 0x10);
        g.drawString("landscape mode.", canvasWidth/2, canvasHeight/2-15 , 0x01 | 0x10);
        g.drawString("Please switch your device back", canvasWidth/2, canvasHeight/2   , 0x01 | 0x10);
        g.drawString("to portrait mode.", canvasWidth/2, canvasHeight/2+15 , 0x01 | 0x10);
    }
    static boolean showOverlay = false;

    static boolean pendingUnlock = false;

    private static long lastMs;
    static long elapsedMillis;
    static long deltaMs;
    static int frameCount;
    static long startMillis;

    /**
     * Renders one frame; while the screen is in landscape a warning is shown instead.
     */
    final void renderFrame(Graphics g) {
        // Nothing is drawn until run has switched to full screen and set started.
        if (!started) return;
        if (fullScreenPending) return;

        // A gap of more than 800 ms between calls, for example after a suspend, sets clearNeeded.
        long now = System.currentTimeMillis();
        long elapsedTime = now - lastCallMs;
        if (elapsedTime > 800 && lastCallMs != -1) {
            clearNeeded = true;
        }
        lastCallMs = now;

        // in landscape mode
        if (getWidth() > getHeight()) {
            // On the first landscape frame only, the canvas is hidden and shown again; isBlocked
            // also makes the key handlers ignore input until the screen is portrait again.
            if (!isBlocked) {
                isBlocked = true;
                hideNotify();
                showNotify();
            }
            drawLandscapeWarning(g);// show warning
            clearNeeded = true;
            return;
        } else isBlocked = false;

        // deltaMs is the time since the last frame that passed the landscape check; a negative gap
        // from a clock change is replaced by 100 ms.
        elapsedMillis  = System.currentTimeMillis();
        deltaMs        = elapsedMillis - lastMs;
        lastMs         = elapsedMillis;
        if ((deltaMs) < 0) {
            deltaMs = 0x64;
        }
        startMillis += deltaMs;
        frameCount += 0x1;
        // Any exception from state logic or sound processing ends the game through setState(-1).
        try {
            graphics = g;
            updateCurrentState();
            SoundPlayer.processCommands();
        } catch (Exception playerEx) {
            playerEx.printStackTrace();
            setState(-1);
        }
        System.currentTimeMillis();
        // Keys are copied after the logic has run, so the next frame's logic sees the events
        // gathered during this one.
        updateKeyStates();
        fullRepaint = false;
        // Restores the full portrait clip before the HUD is drawn over the bottom strip.
        graphics.setClip(0, 0, 240, 348);

        if (showOverlay == true) try {
            // The HUD sheets are taken from sprites2 slots 0x2d and 0x2e on first use and kept.
            if (hudSheet == null) {
                hudSheet = new SpriteSheet();
                hudSheet = sprites2[0x2d];

                altOverlaySprite = new SpriteSheet();
                altOverlaySprite = sprites2[0x2e];
            }

            // Clears the 50-pixel strip from y 298 to 348, then draws HUD frame keyReleaseFlag;
            // for a nonzero flag, frame 0 is drawn underneath first.
            g.setColor(16777215);
            g.fillRect(0, 298, 240, 50);

            if (keyReleaseFlag != 0) {
                hudSheet.drawFrame(g, 0, 0, 298, 0, 0, 0);
            }
            hudSheet.drawFrame(g, keyReleaseFlag, 0, 298, 0, 0, 0);

        } catch (Exception e) {
            System.out.println("" + "error 12345 " + e.toString());
        }

        try {
            Thread.sleep(30);
        } catch (Exception ex) {}

        // A pending unlock is handled once, after the frame has been drawn.
        if (pendingUnlock) {
            touchStateChanged();
            pendingUnlock = false;
        }
    }
    // key states seen by the game logic this frame
    static byte[] keyStates;
    // key states updated by the key events
    static byte[] gameDataBuffer;

    /**
     * Each slot is 0 when idle, a positive count of frames held (1 to 126) while down, or negative
     * once released, until a frame reads it.
     */
    protected final void keyPressed(int keyId) {
        if (isBlocked) return;

        ("" + keyId).toString();
        int keyCode = mapKeyCode(keyId);
        // A positive value means the key is already down, so a second press event is ignored.
        if (gameDataBuffer[keyCode] > 0) {
            return;
        }
        // A press that arrives before a release has been read drops the release and starts a new
        // hold at 1.
        if (gameDataBuffer[keyCode] < 0) {
            gameDataBuffer[keyCode] = 0;
        }
        // The cap keeps the count inside a byte.
        if (gameDataBuffer[keyCode] < 126) {
            gameDataBuffer[keyCode]++;
        }
    }

    /**
     * Repeat events are ignored; updateKeyStates counts how long a key is held.
     */
    protected final void keyRepeated(int keyId) {
    }

    protected final void keyReleased(int keyCode) {
        if (isBlocked) return;
        int keyId = mapKeyCode(keyCode);
        // Only a held key becomes negative; for example a count of 5 becomes -5, which logic then
        // sees as a release.
        if (gameDataBuffer[keyId] > 0) {
            gameDataBuffer[keyId] = (byte) (gameDataBuffer[keyId] * -1);
        }
    }

    /**
     * Maps a device key to a slot from 1 to 14, or 0 when unknown: 1 to 4 are the directions, 5 is
     * fire, and 13 and 14 are the two soft-key slots that updateKeyStates reports as single
     * presses.
     */
    final int mapKeyCode(int keyId) {
        if (keyId == -6) {
            return 0xe;
        }
        if (keyId == -7) {
            return 0xd;
        }
        int keyCode = 0;
        try {
            // getGameAction returns the MIDP constants UP=1, DOWN=6, LEFT=2, RIGHT=5 and FIRE=8;
            // an invalid code throws, and the checks below are used instead.
            keyCode = getGameAction(keyId);
            if (keyCode == 1) {
                return 0x1;
            } else if (keyCode == 6) {
                return 0x2;
            } else if (keyCode == 2) {
                return 0x3;
            } else if (keyCode == 5) {
                return 0x4;
            } else if (keyCode == 8) {
                return 0x5;
            }
        } catch (Exception e) {
        }
        // Raw codes equal to those same constants map the same way.
        if (keyId == 1) {
            return 0x1;
        } else if (keyId == 2) {
            return 0x3;
        } else if (keyId == 5) {
            return 0x4;
        } else if (keyId == 6) {
            return 0x2;
        }
        // Keypad 2, 4, 6, 8 and 5 repeat the directions and fire; star, pound, 0, 1, 3, 7 and 9
        // get their own slots from 6 to 12.
        if (keyId == Canvas.KEY_STAR) {
            return 0xb;
        } else if (keyId == Canvas.KEY_POUND) {
            return 0xc;
        } else if (keyId == Canvas.KEY_NUM0) {
            return 0x6;
        } else if (keyId == Canvas.KEY_NUM1) {
            return 0x7;
        } else if (keyId == Canvas.KEY_NUM2) {
            return 0x1;
        } else if (keyId == Canvas.KEY_NUM3) {
            return 0x8;
        } else if (keyId == Canvas.KEY_NUM4) {
            return 0x3;
        } else if (keyId == Canvas.KEY_NUM5) {
            return 0x5;
        } else if (keyId == Canvas.KEY_NUM6) {
            return 0x4;
        } else if (keyId == Canvas.KEY_NUM7) {
            return 0x9;
        } else if (keyId == Canvas.KEY_NUM8) {
            return 0x2;
        } else if (keyId == Canvas.KEY_NUM9) {
            return 0xa;
        }
        return 0;
    }

    /**
     * Copies all 15 slots, then advances the live buffer, so a release is seen in exactly one
     * frame before the slot returns to 0.
     */
    final void updateKeyStates() {
        for (int i = 0; i < 0xf; i++) {
            keyStates[i] = gameDataBuffer[i];
            if (gameDataBuffer[i] == 0) {
                continue; // no state for this key this cycle
            }
            if (gameDataBuffer[i] < 0) {// released
                gameDataBuffer[i] = 0;// resets keystate, waits for next key-down event to update
            } else if (gameDataBuffer[i] < 126) {// still held
                // Example: a press gives 1, this frame sees 1 and the buffer becomes 2. For a soft
                // key it becomes -2 instead, so the next frame sees a release and the one after
                // sees 0.
                gameDataBuffer[i]++;// count how long it is held, up to 126
                // soft keys report a single press only
                if (i >= 0xd) gameDataBuffer[i] = (byte) (gameDataBuffer[i] * -1);
            }
        }
    }

    static final void clearKeyStates() {
        for (int i = 0; i < 0xf; i++) {
            keyStates[i] = 0;
            gameDataBuffer[i] = 0;
        }

    }

    /**
     * Steps the balance mini-game: the walk-in, the countdown, three timed
     * attempts and the final result.
     */
    static final void updateCutscene() {
        // Positions are 8.8 fixed-point pixels on 16-pixel tiles; for example posX 0x1800 is pixel
        // 24, tile 1 at offset 8.
        int playerXTile = hero.posX >> 8 >> 4;
        int playerYTile = hero.posY >> 8 >> 4;
        int playerXPixel = (hero.posX >> 8) & 0x0f;
        int playerYPixel = (hero.posY >> 8) & 0x0f;
        switch (balanceStep) {
            case 0:
                // Scripted walking continues until the hero reaches pixel 24 (tile 1, offset 8).
                if (playerXTile == 0x01 && playerXPixel >= 0x08) {
                    Actor.scriptedInput = 0;
                    hero.animState = 0;
                    hero.velX = 0;
                    hero.velY = 0;
                    balanceStep++;
                } else
                    Actor.scriptedInput = 1;
                break;
            case 1:
                if (hero.velX == 0 && hero.velY == 0) {
                    // Once the hero stands still with animState 1, it is launched with velocity
                    // (2, -9); the step ends when it is falling at pixel 104 (tile 6, offset 8).
                    if (hero.animState == 0x01) {
                        hero.setFlag(32);
                        hero.setVelocity(2, -9);
                        hero.setAnimation(0, 24);
                    }
                } else if (hero.velY > 0 && playerYTile == 0x06 && playerYPixel >= 0x08) {
                    Actor.scriptedInput = 0;
                    hero.clearFlag(32);
                    hero.animState = 0;
                    hero.velX = 0;
                    hero.velY = 0;
                    balanceStep++;
                }
                break;
            case 2:
                // Walks on to pixel 88, clears flag 4, resets the attempt count and starts the
                // fade.
                if (playerXTile == 0x05 && playerXPixel >= 0x08) {
                    Actor.scriptedInput = 0;
                    hero.animState = 0;
                    hero.clearFlag(4);
                    hero.velX = 0;
                    hero.velY = 0;
                    balanceStep++;
                    moveCounter = 0;
                    beginFadeOut();
                } else
                    Actor.scriptedInput = 1;
                break;
            case 3:
                // Waits until the clip height reaches 96, then shows effect 34 at the clip centre.
                if (clipH == 96) {
                    balanceStep++;
                    entryIndex = 0;
                    deathTimer = 20;
                    int centerX = clipX + (clipW / 2);
                    int centerY = clipY + (clipH / 2);
                    openVisualEffectAt(34 + entryIndex, centerX, centerY, 20);
                }
                break;
            case 4:
                // Effects 34, 35 and 36 each last 21 frames; after the third one the attempt
                // begins.
                deathTimer--;
                if (deathTimer < 0) {
                    entryIndex++;
                    if (entryIndex == 3) {
                        balanceStep++;
                    } else {
                        deathTimer = 20;
                        int centerX = 0;
                        int centerY = 0;
                        centerX = clipX + (clipW / 2);
                        centerY = clipY + (clipH / 2);
                        openVisualEffectAt(34 + entryIndex, centerX, centerY, 20);
                    }
                }
                break;
            case 5:
                Actor.scriptedInput = 28;
                // When the player reaches animation 69 the gauge starts 2 units to one side of 64
                // at 62 or 66, with speed 32 pointing away from 64, so it drifts off at once.
                if (player.animState == 69) {
                    balanceStep++;
                    int s = 32;
                    chainIndex = s;
                    accelVelocity = 64;
                    targetX = 0xC00;
                    int r = SoundPlayer.randomRange(0, 0x02);
                    if (r == 0) {
                        chainIndex = chainIndex * -1;
                        actionOffsetY = 62<<8;
                    } else {
                        actionOffsetY = 66<<8;
                    }
                    frameTime = 0;
                }
                break;
            case 6:
                frameTime += deltaMs;
                // Drift multiplier: (|angle - 64| + 4) / (targetX >> 8), at least 1. Example:
                // angle 66 with targetX 0xC00 gives 6 / 12 = 0, raised to 1, so the angle moves by
                // chainIndex; at angle 100 it is 40 / 12 = 3.
                int speed = (actionOffsetY >> 8) - 64;
                int catchup = Math.abs(speed) + 4;
                catchup /= Math.max(targetX >> 8, 1);
                if (catchup < 0x01)
                    catchup = 0x01;
                actionOffsetY += (chainIndex << 0) * catchup;
                // Each frame slot 3 or 4 is held raises accelVelocity and lowers the divisor, so
                // later frames drift and steer harder.
                if (keyStates[3] > 0 || keyStates[4] > 0) {
                    accelVelocity += 4;
                    targetX = targetX - 32;
                }
                if (keyStates[3] > 0) {
                    chainIndex += accelVelocity;
                } else if (keyStates[4] > 0) {
                    chainIndex-= accelVelocity;
                } else if (chainIndex > 0) {
                    chainIndex = chainIndex + 4;
                } else {
                    chainIndex = chainIndex - 4;
                }
                // Picks the player frame from the band the angle is in, using thresholds 46, 58,
                // 70 and 82.
                if ((actionOffsetY < (128<<8)) && (actionOffsetY > 0)) {
                    int frame = 0;
                    if (actionOffsetY <= (46<<8)) {
                        frame = 40;
                    } else if (actionOffsetY <= (58<<8)) {
                        frame = 39;
                    } else if (actionOffsetY <= (70<<8)) {
                        frame = 0x1b;
                    } else if (actionOffsetY <= (82 << 8)) {
                        frame = 0x25;
                    } else {
                        frame = 38;
                    }
                    player.setAnimation(1, frame);
                } else {
                    // The attempt has ended. Its time in hundredths goes to the first unset slot
                    // and is written as four digits with byte 0x22 as a separator; for example
                    // 1234 gives '1','2',0x22,'3','4'. Only the last four digits are kept.
                    byte[] rh = new byte[5];
                    long _ts = frameTime / 10;
                    if (bestTime == -1)
                        bestTime = (int) _ts;
                    else if (selectedItem == -1)
                        selectedItem = (int) _ts;
                    else if (lastSecond == -1)
                        lastSecond = (int) _ts;
                    rh[4] = (byte) (0x30 + (_ts % 10));
                    _ts /= 10;
                    rh[3] = (byte) (0x30 + (_ts % 10));
                    rh[2] = 0x22;
                    _ts /= 10;
                    rh[1] = (byte) (0x30 + (_ts % 10));
                    _ts /= 10;
                    rh[0] = (byte) (0x30 + (_ts % 10));
                    dialogData2[moveCounter] = rh;
                    String content = SoundPlayer.getString(225 + moveCounter) + new String(rh);
                    openVisualText(content, clipX + (clipW / 2), clipY + (clipH / 2), 20);
                    balanceStep++;
                    moveCounter++;
                    deathTimer = 20;
                    Actor.scriptedInput = 0;
                    // Sets flag bits 11 (10 | 1).
                    redrawFlags |= 10 | 1;
                }
                break;
            case 7:
                // After 21 frames, three attempts move on to the result step; otherwise the step
                // goes back to 3 for the next countdown.
                if (deathTimer >= 0)
                    deathTimer--;
                else if (moveCounter == 0x03)
                    balanceStep++;
                else
                    balanceStep = 3;
                break;
            case 8:
                if (deathTimer >= 0)
                    deathTimer--;
                else if (keyStates[5] < 0) {
                    // The fire release is cleared so nothing else reads it in this frame.
                    keyStates[5] = 0;
                    // bestTime becomes the largest of the three times.
                    if (selectedItem > bestTime)
                        bestTime = selectedItem;
                    if (lastSecond > bestTime)
                        bestTime = lastSecond;
                    // The table value is compared in hundredths; an entry of 5 needs 500, that is
                    // 5.00 s. A pass adds the time to contestPhase and opens popup 13; a failure
                    // opens popup 11.
                    if (bestTime >= costTable[21 + difficulty3] * 100) {
                        contestPhase += bestTime;
                        openPopup(13, 266, difficulty3, 7, 0, 0);
                    } else {
                        openPopup(11, 266, difficulty3, 7, 0, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the balance gauge with its timer, and the times of the three attempts.
     */
    static final void drawResultsScreen() throws Exception {
        if (sceneId != 16) {
            return;
        }
        if (balanceStep == 6) {
            // Clipped above the HUD strip. The needle pivots at (120, 268) with a length of 21
            // pixels, with cos and sin scaled by 256; y is negated because screen y grows
            // downward.
            graphics.setClip(0, 0, 240, 298);
            drawSpriteAt(15, 1, 0, 95, 240);
            byte[] ms = new byte[5];
            int _x = 120 + (21 * SoundPlayer.cos(actionOffsetY >> 8) >> 8);
            int _y = 268 + (21 * SoundPlayer.sin(actionOffsetY >> 8) * -1 >> 8);
            graphics.setColor(0xff0000);
            graphics.drawLine(120, 268, _x, _y);
            // Three more lines, each offset by one pixel, make the needle two pixels thick.
            graphics.drawLine(119, 268, _x - 1, _y);
            graphics.drawLine(120, 267, _x, _y - 1);
            graphics.drawLine(119, 267, _x - 1, _y - 1);
            drawSpriteAt(15, 2, 0, _x - 1, _y - 1);
            drawSpriteAt(15, 3, 0, 95, 240);
            drawBox(87, 273, 70, 18, 0xffffff, false);
            // Same four-digit format as the stored attempt times, but showing the attempt still
            // running.
            long _ts = frameTime / 10;
            ms[4] = (byte) (0x30 + (_ts % 10));
            _ts /= 10;
            ms[3] = (byte) (0x30 + (_ts % 10));
            ms[2] = 0x22;
            _ts /= 10;
            ms[1] = (byte) (0x30 + (_ts % 10));
            _ts /= 10;
            ms[0] = (byte) (0x30 + (_ts % 10));
            font.setPalette(1);
            font.drawString(graphics, new String(ms), 122, 282, 3);
        } else if (balanceStep == 8) {
            drawBox(23, 117, 193, 63, 0xffffff, false);
            SpriteSheet fontczsk = font;
            // Line height is the first font byte plus 1; all three rows read dialogData2, which is
            // filled by the time step 8 is reached.
            int lineh = (fontczsk.fontData[0] & 0xff) + 1;
            font.setPalette(1);
            for (int i = 0; i < 3; i++) {
                String content = SoundPlayer.getString(225 + i) + new String(dialogData2[i]);
                font.drawString(graphics, content, 49, 126 + (i * lineh), 0x14);
            }
        }
    }

    /**
     * Triggers are checked first; when one sets clickY, checkAutoEncounter returns early because
     * clickY is no longer -1.
     */
    static final void updateGameLogic() {
        if (Actor.triggersEnabled) {
            checkTriggerZones();
        }
        checkAutoEncounter();
    }

    static final void checkTriggerZones() {
        // clickY is -1 while no encounter is pending.
        if (clickY != -1) {
            return;
        }
        if (gameMode != 0 && gameMode != 8) {
            return;
        }
        // Each encounterData entry is 3 bytes: kind, pair index, trigger index j. triggerTiles
        // holds x at 2j and y at 2j + 1, and the first entry that matches wins.
        for (int i = 0; i < eventFlags[26]; i++) {
            byte j = encounterData[i * 3 + 2];
            if (Actor.tileX == Actor.triggerTiles[(j << 1) + 0 ] && Actor.tileY == Actor.triggerTiles[(j << 1) + 1 ]) {
                // clickX keeps the entry index for drawEncounter, and code 4 marks a trigger-zone
                // encounter.
                clickX = i;
                clickY = 0x04;
                Actor.halt(0);
                if (activeActor != null) {
                    activeActor.release();
                    activeActor = null;
                }
                if (activeLayerA != null) {
                    activeLayerA.dispose();
                    activeLayerA = null;
                }
                return;
            }
        }
    }

    static final void checkAutoEncounter() {
        if (Actor.actionId == 0x15 || Actor.locked) {
            return;
        }
        if (cutsceneActor != null && cutsceneActor.animState != 1) {
            return;
        }
        // frameTick is reset to 0 when an encounter is chosen, so the check below it is a 100-tick
        // wait between encounters.
        if (clickY != -1 || frameTick < 100 || sceneId == 0x03) {
            return;
        }
        if (sprites2[0x21] == null || paused) {
            return;
        }
        if (gameMode != 0 && gameMode != 8) {
            return;
        }
        int encounterCode = -1;
        byte levelType = eventFlags[2];
        byte occupiedUp = Actor.inputStates[2];
        // Level type 0 accepts any negative input state, type 1 needs -2 or lower, and type 2
        // needs exactly -3.
        if (occupiedUp < 0 && levelType == 0x00 || occupiedUp <= -2 && levelType == 0x01 || occupiedUp == -3 && levelType == 0x02) {
            encounterCode = 0x0c;
            frameTick = 0;
        }
        byte occupiedDown = Actor.inputStates[3];
        // Checked after the first test, so code 0x0b wins when both match; the test below can
        // replace either with 0x10.
        if (occupiedDown < 0 && levelType == 0x00 || occupiedDown <= -2 && levelType == 0x01 || occupiedDown == -3 && levelType == 0x02) {
            encounterCode = 0x0b;
            frameTick = 0;
        }
        if ((sceneId == 0x00 || sceneId == 0x01) && gameMode == 0) {
            if (Actor.inputStates[7] < -2 && Actor.actionId != 0x15 && hero.counters[0x02] <= 0 && Actor.actionId != 0x45) {
                Actor.suppressInput(0x07, 3000);
                encounterCode = 0x10;
            }
        }
        if (encounterCode == -1) {
            return;
        }
        int levelwidth = levelSpeedTable[levelIndex];
        // 61440 is 240 << 8, one 240-pixel screen. A player within a screen of either end is moved
        // one screen inward; for example pixel 100 becomes 340.
        if (player.posX < 61440) {
            player.posX += 61440;
        } else if (player.posX > (levelwidth - 240) << 0x08) {
            player.posX -= 61440;
        }
        if (activeActor != null) {
            activeActor.release();
            activeActor = null;
        }
        if (activeLayerA != null) {
            activeLayerA.dispose();
            activeLayerA = null;
        }
        startEncounter(encounterCode);
    }

    /**
     * clickX -1 means no trigger-zone entry, so drawEncounter draws nothing for an automatic
     * encounter.
     */
    static final void startEncounter(int encounterCode) {
        clickX = -1;
        clickY = encounterCode;
        Actor.halt(0);
    }

    static final void drawEncounter() {
        if (clickX == -1) {
            return;
        }
        int level = clickX;
        // Reads the entry that checkTriggerZones stored in clickX; kind 0 reserves slot 15, any
        // other kind passes -1.
        byte pairIndex = encounterData[level * 3 + 1];
        byte kind = encounterData[level * 3];
        int reservedSlot = -1;
        if (kind == 0) {
            reservedSlot = 15;
        }
        int order = levelSpeedTable[levelIndex];
        // Moves the player one screen away from the level edge it faces, so the sprite placed 120
        // pixels ahead stays inside the level.
        if (player.facing == 0x02 && player.posX < 61440) {
            player.posX += 61440;
        } else if (player.facing == 0x03 && player.posX > (order - 240) << 0x08) {
            player.posX -= 61440;
        }
        // Facing 2 puts the sprite 120 pixels to the left, anything else 120 to the right; the
        // follow target is half of that, ±60 pixels.
        int layerIndex = (player.facing == 2) ? -120 : 120;
        layerIndex <<= 8;
        drawSprite(pairIndex, 1, reservedSlot, player.posX + layerIndex, player.posY, 0, 0, 0, 0);
        setFollowTarget(player, layerIndex / 2 >> 8, 0);
    }
}
