/*
 * Runs the game's main loop on a MIDP GameCanvas and holds the shared state that all screens,
 * actors and scripts read as static fields. run() ticks about every 83 ms and calls renderFrame,
 * which updates the frame clocks, calls updateFrame and the MIDI command queue, then advances the
 * key states. Key events write into keyState2, and updateKeys copies it into keyState once per
 * frame, so game logic always sees a stable snapshot. pause and resume stop and restart music and
 * restore menu selections around interruptions. Also here are a timed dial minigame
 * (updateBoss/paintResults), tile-triggered and status-triggered events, and a byte-coded script
 * interpreter (runScript).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Current screen; the run loop keeps going only while this is zero or more.
     */
    static int screenId;
    static boolean paused = false;
    static boolean paused2;
    static boolean running3 = true;
    /**
     * Milliseconds accumulated in the dial minigame, shown as seconds and hundredths.
     */
    static long startMillis;
    static int frameCounter;

    static Image[] images;
    static SpriteSet[] spriteSets;
    static byte[] archiveMain;
    static byte[] spriteData;
    static byte[] tileData;
    static byte[] tileAttrB;
    static int mapWidth;
    static int mapHeight;
    static Image[] images2;
    static byte[] collisionGrid;

    static Image backBuffer;
    static int sceneId;
    static int selectedOption;
    static SpriteSet fontSprite;
    /**
     * Bit flags ORed in by the dial minigame and script entries; 0xb sets bits 0, 1 and 3.
     */
    static int pendingFlags;

    static int barMaxWidth;
    static int dogTicks;
    static int cursorStateD;

    static boolean hasCheckpoint;
    static int levelIndex2;
    static int checkpointLevel;
    static int hunger;
    /**
     * While positive, runScript ignores every call; runScript sets it to 4500 when it opens the
     * checkpoint menu.
     */
    static int cameraMode;
    static boolean resetFlagA;
    static boolean resetFlagB;
    /**
     * Read at index 21 + difficulty; that value times 100 is the threshold the best dial time is
     * compared against.
     */
    static int[] bufferInts;
    /**
     * Indexed by script id minus one; each entry is the offset of that script's count byte in
     * bufferBytes.
     */
    static short[] shortTable;
    static byte[] bufferBytes;
    static int fxSlot;
    static int gauge;
    static int gaugeStep;
    /**
     * Divisor in the dial's rotation rate, held as 8.8 fixed point; it starts at 0xc00 (12) and
     * drops by 32 each frame a turn key is held.
     */
    static  int destX;
    /**
     * Dial angle in 8.8 fixed point; the dial stays in play only while it is strictly between 0
     * and 0x8000.
     */
    static int arrowCount;

    /**
     * Step of the updateBoss state machine, 0 to 8.
     */
    static int bossStep;
    static int pendingIndex;
    static int choiceIndex;
    static int delayTimer;
    /**
     * Holds the three formatted dial times so paintResults can list them at step 8.
     */
    static byte[][] rawChunks;
    static int lastRowA;
    static int lastRowB;
    /**
     * Three dial results in hundredths of a second; -1 marks a slot still to fill, and they are
     * filled in order A, B, C.
     */
    static int comboA;
    static int comboB;
    static int comboC;
    static int difficulty;
    static int phase;
    static int mode;
    static int eventCounter;

    /**
     * Index 2 picks how strong a status flag must be to trigger an event; index 26 is the number
     * of trigger rows in paletteRgb.
     */
    static byte[] saveData;
    static int currentLevelIndex;
    /**
     * Per-level width in pixels; the camera and dog wrap logic subtract the 240-pixel screen width
     * from it.
     */
    static int[] levelBounds;
    /**
     * Trigger rows of 3 bytes each: kind, actor type to spawn, and an index into Actor.tileCoords.
     */
    static byte[] paletteRgb;



    static Actor dogSprite;
    static Actor avatar;
    static Actor bossActor;
    static Actor crateFront;
    static Actor doorFront;
    static Actor effectI;
    static Actor effectK;
    static Actor avatar2;
    static Actor auxActor;
    static Actor activeActor;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static boolean frozen;

    static Graphics graphics2;
    private long frameStart;
    /**
     * Per-frame snapshot read by game logic: 0 idle, positive is frames held, negative is released
     * this frame.
     */
    static byte[] keyState;
    /**
     * Live key state written by the key callbacks and advanced by updateKeys; same encoding as
     * keyState.
     */
    static byte[] keyState2;
    /**
     * Code of the last pressed key from keyToMask; releasing that key clears its bits.
     */
    public static int frameCount2 = 0;
    static int fadeStep;
    static boolean paused3;
    static long clockMillis;
    private boolean running2;
    static int frameTick;
    static long frameDelta;
    private static long lastFrameTime;
    static long totalTime;
    public static long elapsedTime = 0L;
    public static boolean titleSoundInterrupted;
    
    /**
     * Called when the app is interrupted: saves the menu selection in fadeStep, stops both music
     * players and clears all keys.
     */
    final void pause() {
        System.out.println((new StringBuffer()).append("current state is:\t").append(screenId).toString());
        System.gc();
        System.out.println("GAME PAUSE");
        paused3 = true;
        paused2 = true;
        fadeStep = selectedOption;
        try {
            // For these screens or music mode 1, the pause moment is stamped so it can be compared
            // with the title track's start time.
            if (screenId >= 14 && screenId <= 16 || screenId == 22 || Settings.musicMode == 1) {
                elapsedTime = System.currentTimeMillis();
            }
            // If fewer than 26000 ms passed since the track started, resume will replay track 0
            // from the start. Example: started at 1000, paused at 20000, difference 19000, so
            // titleSoundInterrupted is set.
            if (elapsedTime - MidiPlayer.lastStartTime < 26000L) {
                System.out.println("title sound is interrupted");
                elapsedTime = 0L;
                MidiPlayer.lastStartTime = 0L;
                titleSoundInterrupted = true;
            }
            MidiPlayer.disposePlayer(0);
            MidiPlayer.disposePlayer(1);
        } catch (Exception _ex) {
        }
        clearKeys();
        System.gc();
    }

    /**
     * Undoes pause: restores full screen, resets frame timing, sets the menu selection each screen
     * expects and restarts music.
     */
    final void resume() {
        System.gc();
        System.out.println("GAME RESUME");
        if (paused3) {
            paused3 = false;
            setFullScreenMode(true);
        }
        System.gc();
        // Setting both clocks to now keeps the pause time out of the next frameDelta and
        // totalTime.
        frameStart = System.currentTimeMillis();
        lastFrameTime = frameStart;
        if (screenId == 18 || screenId == 20 || screenId == 35 || screenId == 36 || screenId == 45 || screenId == 46) {
            if (screenId == 35) {
                // Screen 35 gets back the selection pause saved in fadeStep; the other listed
                // screens restart at option 0.
                selectedOption = fadeStep;
            } else {
                selectedOption = 0;
            }
        } else if (screenId == 12) {
            selectedOption = 1;
        } else if (screenId == 33 || screenId == 34 || screenId == 42 || screenId == 44) {
            try {
                changeScreen(true);
                System.gc();
            } catch (Exception _ex) {
            }
        } else if (screenId == 43) {
            try {
                frameCounter = 0;
                MidiPlayer.requestPlay(0, 12, 1, 100, 0);
                setScene(43);
            } catch (Exception _ex) {
            }
        }
        try {
            if (screenId >= 14 && screenId <= 16 || screenId == 22 || Settings.musicMode == 1) {
                // Only a title track cut off within its first 26 seconds is replayed; otherwise
                // player 0 is reset, except on screen 43, which started its own track above.
                if (titleSoundInterrupted) {
                    titleSoundInterrupted = false;
                    MidiPlayer.requestPlay(0, 0, 1, 100, 0);
                }
            } else if (screenId != 43) {
                MidiPlayer.resetPlayer(0);
            }
        } catch (Exception _ex) {
        }
        paused2 = true;
        running3 = true;
        clearKeys();
    }

    final void exitGame() {
        setScene(-1);
    }

    /**
     * Game thread: renders and flushes a frame unless paused, then busy-yields until at least 83
     * ms have passed since the frame began, so the rate is capped near 12 frames per second.
     */
    public final void run() {
        try {
            setFullScreenMode(true);
            running2 = true;
            MidiPlayer.initSlots(5);
            while (screenId >= 0) {
                frameStart = System.currentTimeMillis();
                if (!paused3) {
                    renderFrame(getGraphics());
                    flushGraphics();
                }
                while (System.currentTimeMillis() - frameStart < 83L) {
                    Thread.yield();
                }
            }
            MidiPlayer.releaseSlots();
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Runs after the loop ends and also after an exception, so the MIDlet is destroyed either
        // way.
        GloftDOGZ.midlet.destroyApp(true);
    }

    /**
     * Empty, because renderFrame draws straight into the GameCanvas buffer and flushGraphics shows
     * it.
     */
    public final void paint(Graphics graphics) {
    }

    /**
     * One logic and drawing step: updates frameDelta and totalTime, runs updateFrame and queued
     * MIDI commands, then advances the key states.
     */
    final void renderFrame(Graphics graphics) {
        if (!running2 || paused3) return;
        clockMillis = System.currentTimeMillis();
        frameDelta = clockMillis - lastFrameTime;
        lastFrameTime = clockMillis;
        // If the system clock goes backwards, a fixed 100 ms is used so timers never run in
        // reverse.
        if (frameDelta < 0L) frameDelta = 100L;
        totalTime += frameDelta;
        frameTick++;
        try {
            graphics2 = graphics;
            updateFrame();
            MidiPlayer.processCommands();
        } catch (Exception err) {
            err.printStackTrace();
            // Any exception in a frame leads to scene -1 instead of ending the thread.
            setScene(-1);
        }
        System.currentTimeMillis();
        // Keys are advanced after the frame's logic, so a press made during a frame shows up in
        // keyState on the next frame.
        updateKeys();
        running3 = false;

    }

    /**
     * Repeated presses of a held key are ignored. A key released but not yet consumed (negative)
     * restarts at 1, so a quick re-press still counts as new.
     */
    protected final void keyPressed(int keyCode) {
        int keyIndex = keyToIndex(keyCode);
        if (keyState2[keyIndex] > 0) {
            return;
        }
        if (keyState2[keyIndex] < 0) {
            keyState2[keyIndex] = 0;
        }
        if (keyState2[keyIndex] < 126) {
            ++keyState2[keyIndex];
        }
        // The value is assigned, not ORed in, so only the last pressed key is kept.
        frameCount2 = keyToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * Negating the held count marks the key as released for one frame; updateKeys turns it to 0 on
     * the following frame.
     */
    protected final void keyReleased(int keyCode) {
        int keyIndex = keyToIndex(keyCode);
        if (keyState2[keyIndex] > 0) {
            keyState2[keyIndex] *= -1;
        }
        int mask = keyToMask(keyCode);
        frameCount2 &= ~mask;
    }

    /**
     * Maps MIDP key codes to small codes: digit keys 48 to 57 give 1 to 10, '*' and '#' both give
     * 11, negative device codes give the values listed, and anything else gives 0.
     */
    public static final int keyToMask(int keyCode) {
        switch (keyCode) {
            case 48:
                return 1;

            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 54:
                return 7;
            case 53:
                return 6;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            case 42:
                return 11;
            case 35:
                return 11;
            case -1:
                return 21;
            case -2:
                return 32;
            case -3:
                return 23;
            case -4:
                return 24;
            case -5:
                return 25;
            case -6:
                return 25;
            case -7:
                return 26;
            default:
                return 0;
        }
    }

    /**
     * Maps a key to a keyState slot, 0 to 14. The negative soft-key codes -6 and -7 go to 14 and
     * 13. MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE go to 1, 3, 4, 2 and 5. If
     * getGameAction throws or gives none of these, raw codes are used, so digits 2, 4, 6, 8 and 5
     * work as a direction pad.
     */
    final int keyToIndex(int keyCode) {
        if (keyCode == -6) {
            return 14;
        } else if (keyCode == -7) {
            return 13;
        }
        try {
            int gameAction = getGameAction(keyCode);
            if (gameAction == 1) {
                return 1;
            } else if (gameAction == 2) {
                return 3;
            } else if (gameAction == 5) {
                return 4;
            } else if (gameAction == 6) {
                return 2;
            } else if (gameAction == 8) {
                return 5;
            }
        } catch (Exception _ex) {
        }
        // Codes 1, 2, 5 and 6 are the MIDP game action values themselves, mapped to the same slots
        // as above.
        if (keyCode == 1) {
            return 1;
        } else if (keyCode == 2) {
            return 3;
        } else if (keyCode == 5) {
            return 4;
        } else if (keyCode == 6) {
            return 2;
        } else if (keyCode == 35) {
            return 12;
        } else if (keyCode == 42) {
            return 11;
        } else if (keyCode == 48) {
            return 6;
        } else if (keyCode == 49) {
            return 7;
        } else if (keyCode == 50) {
            return 1;
        } else if (keyCode == 51) {
            return 8;
        } else if (keyCode == 52) {
            return 3;
        } else if (keyCode == 53) {
            return 5;
        } else if (keyCode == 54) {
            return 4;
        } else if (keyCode == 55) {
            return 9;
        } else if (keyCode == 56) {
            return 2;
        } else if (keyCode == 57) {
            return 10;
        } else return 0;
    }

    /**
     * Copies each live slot into the snapshot, then ages it: a released slot goes to 0, and a held
     * slot counts up to 126.
     */
    final void updateKeys() {
        for (int i = 0; i < 15; i++) {
            keyState[i] = keyState2[i];
            if (keyState2[i] != 0) {
                if (keyState2[i] < 0) {
                    keyState2[i] = 0;
                } else if (keyState2[i] < 126) {
                    keyState2[i]++;
                    // Slots 13 and 14 are negated right after their first counted frame, so a held
                    // soft key acts as a single press.
                    if (i >= 13) {
                        keyState2[i] *= -1;
                    }
                }
            }
        }
    }

    /**
     * Both arrays are cleared together so no old press or release survives a pause or resume.
     */
    static final void clearKeys() {
        for (int i = 0; i < 15; i++) {
            keyState[i] = 0;
            keyState2[i] = 0;
        }

    }

    /**
     * Scripted dial minigame, advanced one step per frame by bossStep. Steps 0 to 2 walk and jump
     * the avatar to set tiles. Steps 3 to 7 run three timed dial rounds. Step 8 compares the best
     * time and starts the next stage.
     */
    static final void updateBoss() {
        // Positions are 8.8 fixed point: >> 8 gives pixels, >> 4 more gives a 16-pixel tile, and &
        // 0xf gives the pixel inside the tile. Example: posX 0x1C00 is pixel 28, tile 1, offset
        // 12.
        int tx = (avatar.posX >> 8) >> 4;
        int ty = (avatar.posY >> 8) >> 4;
        int dx = (avatar.posX >> 8) & 0xf;
        int dy = (avatar.posY >> 8) & 0xf;
        switch (bossStep) {
            case 0:
                // Until the avatar is at least 8 pixels into tile column 1, animState 1 keeps it
                // moving.
                if (tx == 1 && dx >= 8) {
                    Actor.animState = 0;
                    avatar.state = 0;
                    avatar.timerA = 0;
                    avatar.timerB = 0;
                    ++bossStep;
                    return;
                }
                Actor.animState = 1;
                return;
            case 1:
                // With both timers zero and state 1 the jump is launched; once timerB runs and the
                // avatar is 8 or more pixels into tile row 6, it has landed and the step advances.
                if (avatar.timerA == 0 && avatar.timerB == 0) {
                    if (avatar.state == 1) {
                        avatar.setPose(32);
                        avatar.setVelocity(2, -9);
                        avatar.setFrame(0, 24);
                    }
                } else if (avatar.timerB <= 0 || ty != 6 || dy < 8) {
                    return;
                } else {
                    Actor.animState = 0;
                    avatar.setAnimation(32);
                    avatar.state = 0;
                    avatar.timerA = 0;
                    avatar.timerB = 0;
                    ++bossStep;
                }
                return;
            case 2:
                if (tx == 5 && dx >= 8) {
                    Actor.animState = 0;
                    avatar.state = 0;
                    avatar.setAnimation(4);
                    avatar.timerA = 0;
                    avatar.timerB = 0;
                    ++bossStep;
                    choiceIndex = 0;
                    adjustVerticalPosition();
                    return;
                }
                Actor.animState = 1;
                return;
            case 3:
                // Waits until the clip area is 96 high, then shows item 34 at the clip centre.
                if (clipHeight == 96) {
                    ++bossStep;
                    pendingIndex = 0;
                    delayTimer = 20;
                    int scrX = clipX + clipWidth / 2;
                    int scrY = clipY + clipHeight / 2;
                    showAt(34 + pendingIndex, scrX, scrY, 20);
                }
                break;
            case 4:
                // Every 21 frames the next item (34, 35, 36) is shown; after the third, the round
                // starts.
                delayTimer--;
                if (delayTimer < 0) {
                    ++pendingIndex;
                    if (pendingIndex == 3) {
                        ++bossStep;
                        return;
                    }
                    delayTimer = 20;
                    int scrX = clipX + clipWidth / 2;
                    int scrY = clipY + clipHeight / 2;
                    showAt(34 + pendingIndex, scrX, scrY, 20);
                }
                break;
            case 5:
                Actor.animState = 28;
                // The dial starts only once the dog reaches state 69.
                if (dogSprite.state != 69)
                    return;
                ++bossStep;
                gaugeStep = 128;
                gauge = 12;
                destX = 0xc00;
                int result;
                // Half of the rounds start at angle 62 turning backwards (15872 = 62 << 8); the
                // others start at 66 turning forwards (16896 = 66 << 8).
                if ((result = MidiPlayer.randomInRange(0, 2)) == 0) {
                    gaugeStep *= -1;
                    arrowCount = 15872;
                } else {
                    arrowCount = 16896;
                }
                startMillis = 0L;
                return;
            case 6:
                startMillis += frameDelta;
                int rate;
                // Rate grows as the angle moves away from 64 and as destX shrinks. Example: angle
                // 62 gives (2 + 4) / 12 = 0, clamped to 1; angle 40 with destX at 6 gives 28 / 6 =
                // 4.
                if ((rate = (Math.abs((arrowCount >> 8) - 64) + 4) / Math.max(destX >> 8, 1)) < 1)
                    rate = 1;
                arrowCount += gaugeStep * rate;

                // Holding either turn key makes each push stronger and lowers destX, which speeds
                // the dial. With no key held, gaugeStep keeps growing by 12 in its current
                // direction.
                if (keyState[3] > 0 || keyState[4] > 0) {
                    gauge += 4;
                    destX -= 32;
                }
                if (keyState[3] > 0) {
                    gaugeStep += gauge;
                } else if (keyState[4] > 0) {
                    gaugeStep -= gauge;
                } else if (gaugeStep > 0) {
                    gaugeStep += 12;
                } else {
                    gaugeStep -= 12;
                }
                // Picks the dog frame from bands 46, 58, 70 and 82 (the thresholds shifted right
                // by 8). Once the angle leaves the range, the round ends and the time is kept.
                if (arrowCount < 0x8000 && arrowCount > 0) {
                    int frame;
                    if (arrowCount <= 11776) {
                        frame = 40;
                    } else if (arrowCount <= 14848) {
                        frame = 39;
                    } else if (arrowCount <= 17920) {
                        frame = 27;
                    } else if (arrowCount <= 20992) {
                        frame = 37;
                    } else {
                        frame = 38;
                    }

                    dogSprite.setFrame(1, frame);
                    return;
                }
                // elapsed time as "SS\"hh" digits
                byte[] ms = new byte[5];
                long t = startMillis;
                if (comboA == -1) {
                    // The time goes into the first result slot still at -1, in hundredths of a
                    // second.
                    comboA = (int) (t / 10L);
                } else if (comboB == -1) {
                    comboB = (int) (t / 10L);
                } else if (comboC == -1) {
                    comboC = (int) (t / 10L);
                }
                // Digits from hundredths: t = 12345 ms gives 1234, so ms reads "12\"34". Each
                // digit wraps past 9, so times over 99.99 s lose their leading digits.
                ms[4] = (byte) (48L + (t / 10L) % 10L);
                ms[3] = (byte) (48L + ((t / 10L) / 10L) % 10L);
                ms[2] = '"';
                ms[1] = (byte) (48L + ((t / 10L) / 10L / 10L) % 10L);
                ms[0] = (byte) (48L + ((t / 10L) / 10L / 10L / 10L) % 10L);
                rawChunks[choiceIndex] = ms;
                showText((new StringBuffer()).append(MidiPlayer.getString(225 + choiceIndex)).append(new String(ms)).toString(), clipX + clipWidth / 2, clipY + clipHeight / 2, 20);
                ++bossStep;
                ++choiceIndex;
                delayTimer = 20;
                Actor.animState = 0;
                // delayTimer is 20 and counts down in step 7 for 21 frames before the next round
                // or the summary.
                pendingFlags |= 0xb;
                return;

            case 7:
                if (delayTimer >= 0) {
                    delayTimer--;
                    return;
                }
                if (choiceIndex == 3) {
                    ++bossStep;
                } else {
                    // Goes back to step 3 for the next round; after three rounds, step 8 shows the
                    // summary.
                    bossStep = 3;
                }
                return;
            case 8:
                if (delayTimer >= 0) {
                    delayTimer--;
                } else {
                    // Waits for slot 5 to be released (negative), then takes the largest of the
                    // three times.
                    if (keyState[5] < 0) {
                        keyState[5] = 0;
                        int first = comboA;
                        if (comboB > first)
                            first = comboB;
                        if (comboC > first)
                            first = comboC;
                        comboA = first;
                        // A best time below bufferInts[21 + difficulty] * 100 starts stage 11 with
                        // a last argument of 1. Otherwise the time is added to phase and stage 13
                        // starts with 0.
                        if (comboA < bufferInts[21 + difficulty] * 100) {
                            startStage(11, 266, difficulty, 7, 0, 1);
                            return;
                        }
                        phase += comboA;
                        startStage(13, 266, difficulty, 7, 0, 0);
                    }
                }
                return;
        }
    }

    /**
     * Draws the dial minigame overlay, only in mode 16: the live dial and timer at step 6 and the
     * three recorded times at step 8.
     */
    static final void paintResults() throws Exception {
        if (mode != 16) {
            return;
        }
        if (bossStep == 6) {
            graphics2.setClip(0, 0, 240, 320);
            drawSprite(15, 1, 0, 95, 261);
            // Needle tip is 21 pixels from centre (120, 289); the curve values are scaled by 21
            // and shifted right by 8, and y is negated because screen y grows downward.
            int dx = 120 + (21 * MidiPlayer.curveAValue(arrowCount >> 8) >> 8);
            int dy = 289 + (21 * (MidiPlayer.mirroredCurveA(arrowCount >> 8) * -1) >> 8);
            graphics2.setColor(0xff0000);
            // Four offset lines draw the needle two pixels thick.
            graphics2.drawLine(120, 289, dx, dy);
            graphics2.drawLine(119, 289, dx - 1, dy);
            graphics2.drawLine(120, 288, dx, dy - 1);
            graphics2.drawLine(119, 288, dx - 1, dy - 1);
            drawSprite(15, 2, 0, dx - 1, dy - 1);
            drawSprite(15, 3, 0, 95, 261);
            drawPanel(87, 294, 70, 18, 0xffffff, false);
            byte[] ms = new byte[5];
            long t = startMillis;
            ms[4] = (byte) (48L + (t / 10L) % 10L);
            ms[3] = (byte) (48L + ((t / 10L) / 10L) % 10L);
            ms[2] = '"';
            ms[1] = (byte) (48L + ((t / 10L) / 10L / 10L) % 10L);
            ms[0] = (byte) (48L + ((t / 10L) / 10L / 10L / 10L) % 10L);
            fontSprite.setPalette(1);
            fontSprite.drawText(graphics2, new String(ms), 122, 303, 3);
            return;
        }
        if (bossStep == 8) {
            drawPanel(23, 128, 67 + 126, 63, 0xffffff, false);
            // Each list line is one font frame height plus one pixel below the previous line.
            int lineStep = (fontSprite.frameHeights[0] & 0xff) + 1;
            fontSprite.setPalette(1);
            for (int i = 0; i < 3; i++) {
                String txt = (new StringBuffer()).append(MidiPlayer.getString(225 + i)).append(new String(rawChunks[i])).toString();
                fontSprite.drawText(graphics2, txt, 49, 137 + i * lineStep, 20);
            }

        }
    }

    /**
     * Runs each frame: tile triggers only when Actor.inputReady, then the status-driven spawn
     * check.
     */
    static final void updateTriggers() {
        if (Actor.inputReady) {
            checkTriggerZone();
        }
        checkSpawn();
    }

    /**
     * Starts trigger event 4 when the avatar's tile matches the tile of one of the saveData[26]
     * trigger rows. It is skipped while an event is pending (lastRowB not -1) or outside scenes 0
     * and 8.
     */
    static final void checkTriggerZone() {
        if (lastRowB != -1) {
            return;
        }
        if (sceneId != 0 && sceneId != 8) {
            return;
        }
        int i = 0;
        for (; i < saveData[26]; i++) {
            byte id;
            if (Actor.tileX != Actor.tileCoords[((id = paletteRgb[i * 3 + 2]) << 1) + 0] || Actor.tileY != Actor.tileCoords[(id << 1) + 1]) {
                continue;
            }
            int btn0 = 0;
            int btn1 = 0;
            // lastRowA keeps the matched row for drawPendingEvent; the active and auxiliary actors
            // are released before the event starts.
            lastRowA = i;
            lastRowB = 4;
            Actor.setMode(0);
            if (activeActor != null) {
                activeActor.release();
                activeActor = null;
            }
            if (auxActor != null) {
                auxActor.releaseAux();
                auxActor = null;
            }
            return;

        }

    }

    /**
     * Starts an event from status flags once eventCounter reaches 100, provided no event is
     * pending, any boss is in state 1, and the scene, mode and sprite set 33 allow it.
     */
    static final void checkSpawn() {
        if (Actor.typeId == 21 || Actor.disabled) {
            return;
        }
        if (bossActor != null) {
            if (bossActor.state != 1) {
                return;
            }
        }
        if (lastRowB != -1) {
            return;
        }
        if (eventCounter < 100) {
            return;
        }
        if (mode == 3) {
            return;
        }
        if (spriteSets[33] == null || frozen) {
            return;
        }
        if (sceneId != 0 && sceneId != 8) {
            return;
        }
        int spawnId = -1;
        byte spawnSetting = saveData[2];
        byte flag;
        // saveData[2] sets the threshold: setting 0 triggers on any negative flag, 1 on -2 or
        // lower, 2 only on -3. Later checks win, so flag 3 (event 11) overrides flag 2 (event 12),
        // and event 16 overrides both.
        if (((flag = Actor.statusFlags[2]) < 0 && spawnSetting == 0) || (flag <= -2 && spawnSetting == 1) || (flag == -3 && spawnSetting == 2)) {
            spawnId = 12;
            eventCounter = 0;
        }
        if (((flag = Actor.statusFlags[3]) < 0 && spawnSetting == 0) || (flag <= -2 && spawnSetting == 1) || (flag == -3 && spawnSetting == 2)) {
            spawnId = 11;
            eventCounter = 0;
        }
        // Event 16 also starts a 3000 timer on status 7 and leaves eventCounter unchanged.
        if ((mode == 0 || mode == 1) && sceneId == 0 && Actor.statusFlags[7] < -2 && Actor.typeId != 21 && avatar.hitCounts[2] <= 0 && Actor.typeId != 69) {
            Actor.startTimer(7, 3000);
            spawnId = 16;
        }
        if (spawnId == -1) {
            return;
        }
        int limit = levelBounds[currentLevelIndex];
        // 61440 is 240 << 8, one screen width in fixed point; a dog within a screen of either
        // level edge is moved a screen inward.
        if (dogSprite.posX < 61440) {
            dogSprite.posX += 61440;
        } else if (dogSprite.posX > (limit - 240) << 8) {
            dogSprite.posX -= 61440;
        }
        if (activeActor != null) {
            activeActor.release();
            activeActor = null;
        }
        if (auxActor != null) {
            auxActor.releaseAux();
            auxActor = null;
        }
        startEvent(spawnId);
    }

    /**
     * Marks an event as pending: any check that requires lastRowB to be -1 now skips until it is
     * cleared, and the pending index is reset.
     */
    static final void startEvent(int eventId) {
        pendingIndex = -1;
        lastRowB = eventId;
        Actor.setMode(0);
    }

    /**
     * Spawns the matched trigger row's actor 120 pixels ahead of the dog in its facing direction,
     * and centres the camera 60 pixels toward it.
     */
    static final void drawPendingEvent() {
        if (lastRowA == -1) {
            return;
        }
        int row = lastRowA;
        byte spawnType = paletteRgb[row * 3 + 1];
        byte spawnKind = paletteRgb[row * 3 + 0];
        int spawnMode = -1;
        // Only trigger kind 0 passes a spawn mode (15); other kinds pass -1.
        if (spawnKind == 0) {
            spawnMode = 15;
        }
        int limit = levelBounds[currentLevelIndex];
        // Like checkSpawn, but the dog is shifted only when it faces the near edge, so the
        // 120-pixel offset stays inside the level.
        if (dogSprite.facing == 2 && dogSprite.posX < 61440) {
            dogSprite.posX += 61440;
        } else if (dogSprite.facing == 3 && dogSprite.posX > limit - 240 << 8) {
            dogSprite.posX -= 61440;
        }
        // Facing 2 places the actor to the left; every other facing places it to the right.
        int offset = (dogSprite.facing == 2 ? -120 : 120) << 8;
        spawnActor(spawnType, 1, spawnMode, dogSprite.posX + offset, dogSprite.posY, 0, 0, 0, 0);
        centerCameraOn(dogSprite, offset / 2 >> 8, 0);
    }

    /**
     * Runs the first entry of script id (ids start at 1) whose level byte matches levelIndex2 or
     * is the 255 wildcard. Its flags may open a text menu, advance or save the level index, spawn
     * actors and move the camera. Nothing runs while cameraMode is positive.
     */
    static final void runScript(int id, int frames) {
        if (cameraMode > 0) {
            return;
        }
        if (id - 1 >= shortTable.length) {
            return;
        }
        int i = shortTable[id - 1];
        byte max = bufferBytes[i];
        i++;
        // a count byte is followed by entries of 9 bytes each
        for (int k = 0; k < max; k++) {
            int id2;
            // Entry layout: byte 0 level, byte 1 flags, bytes 2-3 text id, byte 4 menu arg, byte 5
            // packed menu options, byte 6 camera op and target, bytes 7-8 camera args.
            if ((id2 = (bufferBytes[i + k * 9] & 0xff)) != levelIndex2 && id2 != 255) {
                continue;
            }
            int j = i + k * 9;
            byte flag0;
            // Flag bits: bit 0 advances the level index (or sets resetFlagA with text), bit 1
            // counts dogTicks, bit 2 saves a checkpoint, bit 3 asks for the checkpoint menu, bits
            // 4-5 choose a spawn point.
            boolean tk = ((flag0 = bufferBytes[j + 1]) & 1) == 1;
            boolean doh = ((flag0 >> 3) & 1) != 0;
            boolean coll = ((flag0 >> 1) & 1) != 0;
            boolean xory = ((flag0 >> 2) & 1) != 0;
            // The checkpoint menu is shown once per checkpointLevel value; hunger remembers which
            // one was shown, and cameraMode then blocks scripts.
            if (doh && hunger != checkpointLevel) {
                cameraMode = 4500;
                hunger = checkpointLevel;
                openMenu(0, 280 + MidiPlayer.randomInRange(0, 3), -1, 0, 5, 2, -1, -1);
                return;
            }
            if (coll) {
                dogTicks++;
            }
            if (xory) {
                resetFlagB = true;
            }
            int type = (flag0 >> 4) & 3;
            int ox = 0;
            int oy = 0;
            if (type == 1) {
                ox = 152 << 8;
                oy = 184 << 8;
            } else if (type == 2) {
                ox = 296 << 8;
                oy = 88 << 8;
            }
            if (type > 0) {
                spawnActor(56, 0, 25, ox, oy, 0, 0, 0, 1);
            }
            // Little-endian 16-bit value; byte 3 is sign-extended, so a high byte of 0x80 or more
            // gives a negative id and no menu.
            int id3 = (bufferBytes[j + 2] & 0xff) | (bufferBytes[j + 3] << 8);
            int r4 = (bufferBytes[j + 4]);
            int r5 = (bufferBytes[j + 5]);
            int r5dx = (r5 & 7);
            // Bit 3 becomes -1 when clear and 0 when set; the high nibble minus one picks a pair
            // from the switch, and a nibble of 0 leaves r5dx3 at -1 and r5r6 at 0.
            int r5dx1 = (((r5 >> 3) & 1) - 1);
            int r5dx3 = (((r5 >> 4) & 0xf) - 1);
            int r5r6 = 0;
            switch (r5dx3) {
                case 0:
                    r5dx3 = 23;
                    r5r6 = 1;
                    break;
                case 1:
                    r5dx3 = 6;
                    r5r6 = 21;
                    break;
                case 2:
                    r5dx3 = 57;
                    r5r6 = 0;
                    break;
                case 3:
                    r5dx3 = 58;
                    r5r6 = 0;
                    break;
                case 4:
                    r5dx3 = 58;
                    r5r6 = 1;
                    break;
                case 5:
                    r5dx3 = 17;
                    r5r6 = 0;
                    break;
                case 6:
                    r5dx3 = 58;
                    r5r6 = 2;
                    break;
                case 7:
                    r5dx3 = 58;
                    r5r6 = 3;
                    break;
                case 8:
                    r5dx3 = 57;
                    r5r6 = 1;
                    break;
            }

            // With a text id the menu opens and hasCheckpoint is set. Without one, the level index
            // may advance and, if bit 2 was seen, becomes the new checkpoint level.
            if (id3 > -1) {
                fxSlot = r5dx1;
                if (tk) {
                    resetFlagA = true;
                }
                openMenu(0, id3, -1, 0, r4, r5dx, r5dx3, r5r6);
                hasCheckpoint = true;
            } else {
                if (tk) {
                    levelIndex2++;
                }
                if (resetFlagB) {
                    checkpointLevel = levelIndex2;
                    resetFlagB = false;
                }

            }


            int r7;
            // Byte 6: low 3 bits are the camera op (0 none, 5 clear target), bits 3-6 pick the
            // target actor, and bit 7 is passed on as a flag.
            int r7dx = ((r7 = bufferBytes[j + 6]) & 7);
            int r7dx3 = (((r7 >> 3) & 15));
            int r7r8 = (r7 >> 7) & 1;
            Actor entity = null;
            switch (r7dx3) {
                case 0:
                    break;

                case 1:
                    entity = crateFront;
                    break;
                case 2:
                    pendingFlags |= 0xb;
                    entity = doorFront;
                    break;
                case 3:
                    entity = avatar;
                    break;
                case 4:
                    entity = effectI;
                    break;
                case 5:
                    entity = avatar2;
                    break;
                case 6:
                    entity = effectK;
                    break;

            }

            int r9;
            // A camera argument of 255 takes the caller's frames value instead.
            if ((r9 = (bufferBytes[j + 7] & 0xff)) == 255)
                r9 = frames;
            int r10;
            if ((r10 = (bufferBytes[j + 8] & 0xff)) == 255)
                r10 = frames;

            if (r7dx != 0) {
                if (r7dx == 5) {
                    clearCameraTarget();
                    return;
                }
                setCameraTarget(r7dx, entity, r9, r10, r7r8);
            }
            // Only the first matching entry is run.
            break;
        }

    }


}
