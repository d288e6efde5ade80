/*
 * Runs the game's screens as one frame-driven state machine. Each call of updateCurrentState
 * switches on the shared static state code and does one frame of work for it, painting through the
 * static graphics object and reading keyStates. Setup states (1, 7, 9, 11, 13, 15, 17, 19, 23, 25,
 * 27, 40 and 48) do their one-time work and then continue without a break into the per-frame state
 * they pick, so that state's first frame is drawn in the same call. The flow starts with table and
 * save loading. It moves through the logo loader, the text and splash screens, the press-key
 * screen and the main menu with its options, about scroll and scene list. It then enters a staged
 * game loader and the play loop, which dispatches on gameMode, and ends in the results screens.
 * gameState is reused as a step counter by the loading, about and results states.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static, so every case of updateCurrentState and every helper reads and writes one
 * shared copy of the screen, menu and game state.
 */
public final class GameScreen extends GameCanvas
implements Runnable
{
    /**
     * State code that updateCurrentState switches on; in the code shown it changes only through
     * setState.
     */
    static int state;
    /**
     * Cleared at the end of each call of updateCurrentState that returns without an exception.
     */
    static boolean needsRedraw;
    /**
     * Starts true. While it is set, the game loader restarts its paw count at zero on every step
     * so all paws are drawn again, and state 5 redraws the logo after each load stage.
     */
    static boolean fullRepaint = true;
    /**
     * Screen code whose content is drawn in place of states 45 and 46 on the results screen.
     */
    static int prevMenuAction;
    /**
     * Deadline in milliseconds for the timed text screens 8 and 10. The play loop also tests
     * whether it is positive before it plays the level-reset sound.
     */
    static long frameTime;
    /**
     * Step counter shared by many states: it is the load stage in 5, 6, 32 and 41, the
     * about-string index in 25 and 26, the advice page in 44 and the animation step in 43.
     */
    static int gameState;
    static int hintCount;
    /**
     * Number of paw sprites drawn so far on the game loading screen, compared each step with a
     * target derived from gameState.
     */
    static int loadProgress;
    /**
     * Tip text and scene name held only while the game loader runs; both are set to null once
     * loading finishes.
     */
    static String statusText;
    static String currentName;
    /**
     * Progress 0 to 4 through the key sequence checked on the main menu.
     */
    static int cheatState;
    /**
     * Enables the stat editor of state 37; set when the key sequence completes.
     */
    static boolean canSleep;
    /**
     * When set, row 1 of the main menu opens the scene list instead of the extras prompt.
     */
    static boolean bonusUnlocked;
    /**
     * Five image slots. Slot 0 holds the logo until state 5 drops it, and slots 3 and 4 are drawn
     * by the results animation.
     */
    static Image[] uiImages;
    /**
     * Sprite sheets indexed by pack number. 43 becomes the font, 47 and 48 are drawn on the
     * loading screen, and 48 is released after loading.
     */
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
    static Image backBuffer;
    static int gameMode;
    static int stateTimer;
    /**
     * Highlighted row, moved by pollKey and read when a choice is confirmed; state 37 uses it as
     * the stat index instead.
     */
    static int menuSelection;
    static int loadStep;
    static String[] labels;
    static Image[] hudImages;
    /**
     * Starts true for a new save. While it is set, the touch menu flashes an icon beside row 1,
     * and it is cleared and saved the first time that row is chosen.
     */
    static boolean hasPlayed;
    static StringBuffer logBuffer;
    static SpriteSheet font;
    /**
     * Only 0 or 2 is written in this method; it drives the first row of the options screen and the
     * prompt of state 12.
     */
    static int difficulty;
    /**
     * Toggled by options row 1. vibrate2 runs only when the flag is being switched on.
     */
    static boolean musicOn;
    static AnimatedSprite iconSprite;
    static AnimatedSprite cursorSprite;
    static AnimatedSprite focusActor;
    static AnimatedSprite bossSprite;
    static AnimatedSprite itemSprite;
    static AnimatedSprite arrowSprite;
    static int redrawFlags;
    static int barColor;
    static int barValueA;
    static int barScale;
    static int cursorIndex;
    static int comboCount;
    static int frameIndex;
    static byte[] actionData;
    static AnimatedSprite focusSprite;
    /**
     * Below 0 when no popup is timing; play input in state 33 runs in that case or while an action
     * is active.
     */
    static int popupTimer;
    static int popupType;
    /**
     * Option 0 or 1 on results screen 42, flipped by entries 1 and 2 of keyStates.
     */
    static int selectedOption;
    static String bannerText;
    static int hudTimer;
    static int fadeLevel;
    static int hintIndex;
    static int actionState;
    static int lastCommand;
    static boolean fadeDone;
    static AnimatedSprite backgroundSprite;
    /**
     * stage and animSpeed are always written together in this method. A stage of 0 sends the main
     * menu's first row to scene 14, and play counts frameTick only from stage 9.
     */
    static int stage;
    static int animSpeed;
    static int animCount;
    static int cooldownTimer;
    static int[] costTable;
    static byte[] byteTable;
    static int cameraX;
    static int cameraY;
    static String playerName;
    /**
     * Set to -1 on a new or reset save. Scenes 1 and 4 start timer 6 while it is still -1.
     */
    static int coinCount;
    static int playerX;
    static int playerY;
    static int[][] animationTable;
    static byte[] costTable2;
    static byte[] collected;
    static byte[] gymBuffer;
    static int bestTime;
    static int bonusLevel;
    static int maxLevel;
    static int difficulty2;
    static boolean bonusReady;
    static int freeSlot;
    static int energy;
    static int hunger;
    static int difficulty3;
    static int bonusPoints;
    /**
     * Requests a scene switch or a level reset, which is handled at the end of a play frame.
     */
    static boolean alarmFlag;
    /**
     * Scene being loaded or played. This method treats 3, 9, 13, 14 and 15 specially, and scenes
     * up to 10 run an opening event list.
     */
    static int sceneId;
    /**
     * Scene loaded when alarmFlag triggers a switch.
     */
    static int hintPending;
    /**
     * Scene that was left when alarmFlag switched scenes; -1 after startup.
     */
    static int lastRoom;
    /**
     * Counts play frames from stage 9 on. The notice of state 49 reuses it as a 30-frame
     * countdown.
     */
    static int frameTick;
    static int mapVersion;
    /**
     * While entry 0 is non-zero, input for modes 0 and 1 and the game painting are skipped.
     * Entries 1, 4 and 5 enable extra steps in each play frame.
     */
    static byte[] eventFlags;
    static Actor ballActor;
    static Actor boundaryPanel;
    static Actor boxLayer;
    static Actor guardLayer;
    static Actor bonusSprite;
    static Actor bonusEntity;
    /**
     * Two countdowns run one after the other in state 33; B counts first and A counts only once B
     * has passed 0.
     */
    static int eventTimerA;
    static int eventTimerB;
    /**
     * Play-area clip rectangle used for particles and the cursor.
     */
    static int clipX2;
    static int clipY2;
    static int clipWidth;
    static int clipHeight;
    static int[][] animTable;
    static boolean paused;
    static byte[] stringTable;
    /**
     * Current y of each line of the about scroll, parallel to hudImages.
     */
    static int[] creditOffsets;
    /**
     * When set, the cursor is not drawn for one play frame; the flag is then cleared.
     */
    static boolean redrawRequested;
    static Graphics graphics;
    /**
     * Per-key states indexed by key number. Most checks treat a negative entry as active; state 37
     * tests entries 3 and 4 for positive values.
     */
    static byte[] keyStates;
    /**
     * Drives the blinking prompt and the flashing menu icon; not changed in this method.
     */
    static int frameCount;
    /**
     * Chooses plain paint over paintScaled for the cursor sprite.
     */
    static boolean inputEnabled = false;
    /**
     * Latch for the one-shot sound played when difficulty leaves 0 on the options screen.
     */
    static boolean sfxPlayed;
    static int finalCounter;
    /**
     * Frames counted after the six logo load stages; it is set to 0 only in its declaration.
     */
    static int logoFrames = 0;
    /**
     * Counts the first play frames after a load, from 0 up to 4, to start and then stop the
     * pending sound.
     */
    static int hintTimer2 = 0;
    /**
     * Requests a one-off white wipe in states 5 and 6, a sound stop in state 22 and a repaint in
     * state 32; each of those states clears it after acting.
     */
    static boolean clearNeeded = false;
    static String hudText;
    static int activeStateCode;
    static boolean frisbeeVisible;
    static boolean auxFlag;
    static boolean hitFlag;

    /**
     * Performs one frame of the current state. Exceptions raised in states 32 to 36 are caught and
     * printed, and exceptions from any other state propagate to the caller.
     */
    static final void updateCurrentState()
    throws Exception
    {
        // auxFlag is cleared at the start of every call, before any state runs.
        auxFlag = false;
        // Stats are saved on each play frame except in scenes 14 and 15. The null check skips this
        // before case 0 has allocated the stat arrays.
        if(Actor.statValues != null && state == 33 && sceneId != 14 && sceneId != 15)
            Actor.saveStats();
        switch(state)
        {
            case 0: // '\0'
            {
            System.out.println("1111111111111111111111111111");
            // Case 0 runs once. It allocates the sprite and image tables and the eleven-entry stat
            // arrays, then reads five tables from pack "/12" in the fixed order 0 to 4.
            sprites2 = new SpriteSheet[64];
            uiImages = new Image[5];
            Actor.statValues = new int[11];
            Actor.statMax = new int[11];
            Actor.statLevel = new byte[11];
            Actor.statCount = 0;
            SoundPlayer.openPack("/12");
            stringTable = readByteArray(0);
            costTable2 = readByteArray(1);
            animTable = readIntArrayArray(2);
            animationTable = readIntArrayArray(3);
            costTable = readIntArray(4);
            SoundPlayer.closePack();
            // Both progress arrays hold 40 entries, matching the 40-step loops that fill or clear
            // them in the key sequence and in the data reset.
            collected = new byte[40];
            gymBuffer = new byte[40];
            // persistRecord(false) returns whether saved data was read. When it returns false,
            // every progress field below gets its default: coinCount -1, difficulty 2, maxLevel 5
            // and hasPlayed true.
            boolean loaded = persistRecord(false);
            if(!loaded)
            {
                Actor.resetStats();
                playerName = "";
                stage = 0;
                animSpeed = stage;
                animCount = 0;
                maxLevel = 5;
                difficulty2 = 0;
                playerName = "";
                energy = 0;
                hunger = 0;
                difficulty3 = 0;
                bonusPoints = 0;
                coinCount = -1;
                difficulty = 2;
                musicOn = false;
                hasPlayed = true;
                resetMenu();
            }
            // These run-time values are reset whether or not a save was loaded.
            bonusReady = false;
            freeSlot = -1;
            cooldownTimer = 0;
            pickTile(nextTileIndex());
            lastRoom = -1;
            loadUiImage(0);
            SoundPlayer.closePack();
            // The extras menu is initialised with the same 240 by 298 area used by every
            // full-screen clip in this method.
            ExtrasMenu.init(GloftDOGZ.midlet, GloftDOGZ.display, 240, 298);
            setState(1);
            break;
            }

            case 1: // '\001'
            System.out.println("222222222222222222222222222222222222");
            // State 1 clears the keys and, having no break, paints the logo of state 2 in the same
            // call.
            resetKeyStatesAll();
            setState(2);

            case 2: // '\002'
            System.out.println("3333333333333333333333333333333");
            // State 2 paints the logo centred once on a white screen, anchor 3, at the centre
            // point 120, 149.
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 240, 298);
            graphics.fillRect(0, 0, 240, 298);
            graphics.drawImage(uiImages[0], 120, 149, 3);
            setState(3);
            break;

            case 3: // '\003'
            System.out.println("4444444444444444444444444444444");
            case 4: // '\004'
            case 47: // '/'
                // States 3, 4 and 47 share one block. State 4 releases everything and saves, state
                // 47 releases only the game, and both lead to state 6; state 3 goes straight to
                // state 5.
                if(state == 4)
                {
                    releaseAll();
                    persistRecord(true);
                    graphics.setClip(0, 0, 240, 298);
                    graphics.setColor(0x505068);
                    graphics.fillRect(0, 0, 240, 298);
                    setState(6);
                } else
                if(state == 47)
                {
                    releaseGame();
                    graphics.setClip(0, 0, 240, 298);
                    graphics.setColor(0x505068);
                    graphics.fillRect(0, 0, 240, 298);
                    setState(6);
                } else
                {
                    setState(5);
                }
                // gameState restarts at 0, and control drops into the loading block below in the
                // same call.
                gameState = 0;

            case 5: // '\005'
            case 6: // '\006'
                // clearNeeded forces one white wipe of the screen before the logo is redrawn.
                if(clearNeeded)
                {
                    graphics.setColor(0xffffff);
                    graphics.setClip(0, 0, 240, 298);
                    graphics.fillRect(0, 0, 240, 298);
                    clearNeeded = false;
                }
                System.out.println("5555555555555555555555555");
                if(uiImages[0] != null)
                    try
                    {
                        graphics.drawImage(uiImages[0], 120, 149, 3);
                    }
                    catch(Exception ex)
                    {
                        System.out.println((new StringBuffer()).append("draw northwind logo error  : ").append(ex.toString()).toString());
                    }
                // Each call runs one of six load stages, gameState 0 to 5. After those, logoFrames
                // counts extra calls and the screen leaves once it reaches 24. Because logoFrames
                // is set to 0 only in its declaration, a later pass through this block leaves as
                // soon as the six stages are done.
                if(gameState >= 6)
                    logoFrames++;
                else
                    loadStage(gameState++);
                if(fullRepaint && state == 5)
                    graphics.drawImage(uiImages[0], 120, 149, 3);
                // The bar shows gameState out of 6 steps, so after stage 2 has run it reads 3 of
                // 6.
                drawProgressBar(120, 222, gameState, 6);
                if(gameState != 6 || logoFrames < 24)
                    break;
                // State 5 drops the logo image and moves to the text screens. State 6 goes
                // straight to the main menu and starts sound 0.
                if(state == 5)
                {
                    uiImages[0] = null;
                    setState(7);
                } else
                {
                    setState(15);
                    SoundPlayer.playSound(0, 0, 1, 100, 0);
                }
                break;

            case 7: // '\007'
                // State 7 sets the font style, clears the keys and arms a three-second deadline
                // before drawing state 8 in the same call.
                font.setStyle(0);
                resetKeyStatesAll();
                setState(8);
                frameTime = System.currentTimeMillis() + 3000L;

            case 8: // '\b'
            {
                graphics.setColor(0x505068);
                graphics.setClip(0, 0, 240, 298);
                graphics.fillRect(0, 0, 240, 298);
                String wrapped;
                String raw;
                // String 1 is wrapped to 220 pixels and drawn centred until frameTime has passed,
                // and then state 9 follows.
                wrapped = wrapText(raw = SoundPlayer.getString(1), 220);
                font.drawStringAlt(graphics, wrapped, 120, 149, 3);
                if(frameTime < System.currentTimeMillis())
                    setState(9);
                break;
            }

            case 9: // '\t'
                font.setStyle(0);
                resetKeyStatesAll();
                setState(10);
                frameTime = System.currentTimeMillis() + 3000L;

            case 10: // '\n'
            {
                graphics.setColor(0x505068);
                graphics.setClip(0, 0, 240, 298);
                graphics.fillRect(0, 0, 240, 298);
                // Line spacing is the font's first metric byte plus 10. With a value of 14, the
                // three lines sit at y 119, 143 and 167.
                int lineGap = (font.metrics[0] & 0xff) + 10;
                for(int index = 0; index < 3; index++) {
                    font.drawString(graphics, SoundPlayer.getString(2 + index), 120, 119 + index * lineGap, 17);
                }

                // After three seconds the splash of state 51 takes over, and it hands back to
                // state 11 once SplashScreen.render returns true.
                if(frameTime < System.currentTimeMillis())
                    setState(51);
                break;
            }

            case 11: // '\013'
                menuSelection = 0;
                font.setStyle(0);
                resetKeyStatesAll();
                setState(12);

            case 12: // '\f'
            {
                graphics.setColor(0x505068);
                graphics.setClip(0, 0, 240, 298);
                graphics.fillRect(0, 0, 240, 298);
                pollKey(2);
                SoundPlayer.playSound(0, 0, 1, 0, 0);
                // On confirm, row 0 keeps the current difficulty unless it is 0, in which case it
                // becomes 2; row 1 forces 0. resetMenu and setMasterVolume then apply the choice
                // before state 13.
                if(keyStates[5] < 0)
                {
                    if(menuSelection == 0)
                    {
                        if(difficulty == 0)
                            difficulty = 2;
                    } else
                    {
                        difficulty = 0;
                    }
                    resetMenu();
                    SoundPlayer.setMasterVolume(SoundPlayer.masterVolume, false);
                    setState(13);
                }
                font.drawString(graphics, SoundPlayer.getString(0), 120, 74, 17);
                // Rows are one pixel further apart than the metric, and the marker is drawn 10
                // pixels left of the selected row's text.
                int step = (font.metrics[0] & 0xff) + 1;
                for(int i = 0; i < 2; i++)
                {
                    if(i == menuSelection)
                        font.drawString(graphics, ">", 100, 149 + i * step, 20);
                    font.drawString(graphics, SoundPlayer.getString(21 + i), 110, 149 + i * step, 20);
                }

                break;
            }

            case 13: // '\r'
                // State 13 stops queue 0, starts sound 0 and moves to the blinking press-key
                // screen.
                font.setStyle(4);
                SoundPlayer.queueStop(0);
                SoundPlayer.playSound(0, 0, 1, 100, 0);
                resetKeyStatesAll();
                setState(14);

            case 14: // '\016'
                graphics.setClip(0, 0, 240, 298);
                paintMenu(graphics);
                font.setStyle(2);
                // frameCount % 6 > 2 holds on three of every six frames, so the prompt blinks.
                if(frameCount % 6 > 2) {
                    System.out.println(" press any key ------------------");
                    font.drawString(graphics, SoundPlayer.getString(5), 120, 129, 3);
                }
                // A negative entry anywhere in keyStates 1 to 14 leaves for the main menu; entry 0
                // is not checked.
                for(int i = 1; i < 15; i++)
                {
                    if(keyStates[i] >= 0)
                        continue;
                    setState(15);
                    break;
                }

                break;

            case 15: // '\017'
                // Entering the main menu copies animSpeed into stage, and the selection starts at
                // row 0.
                stage = animSpeed;

                menuSelection = 0;
                bossSprite.setAnimation(0);
                itemSprite.setAnimation(1);
                resetKeyStatesAll();
                setState(16);

            case 16: // '\020'
            {
                int i = 0;
                // On touch screens pollKey(5) covers all five rows. Otherwise pollKey(4) covers
                // four rows, and selections above 0 are raised by one so that each index means the
                // same option in the switch. For example, non-touch row 1 becomes 2, which opens
                // options through state 23.
                if(ExtrasMenu.isTouch())
                {
                    pollKey(5);
                    i = menuSelection;
                } else
                {
                    pollKey(4);
                    i = menuSelection;
                    if(i > 0)
                        i++;
                }
                if(keyStates[5] < 0)
                {
                    switch(i)
                    {
                    case 0: // '\0'
                        // Row 0 starts play. With stage 0 the scene is 14, otherwise it is 0, and
                        // loading begins in state 29.
                        sceneId = stage != 0 ? 0 : 14;
                        setState(29);
                        break;

                    case 1: // '\001'
                        // Row 1 opens the scene list (state 27) once bonusUnlocked is set, and
                        // otherwise the extras prompt (state 21). The first time, it also clears
                        // hasPlayed and saves.
                        if(bonusUnlocked)
                        {
                            setState(27);
                        } else
                        {
                            setState(21);
                            if(hasPlayed)
                            {
                                hasPlayed = false;
                                persistRecord(true);
                            }
                        }
                        break;

                    case 2: // '\002'
                        setState(23);
                        break;

                    case 3: // '\003'
                        setState(25);
                        break;

                    case 4: // '\004'
                        setState(17);
                        break;
                    }
                } else
                {
                    // cheat key sequence; any other listed key resets it
                    System.out.println((new StringBuffer()).append("$$$$$ m_cheatState =  ").append(cheatState).toString());
                    // The sequence needs entries 3, 4, 1, 2 and 3 in that order, one per step. A
                    // negative entry that is not listed for the current step leaves cheatState
                    // unchanged.
                    switch(cheatState)
                    {
                    case 0: // '\0'
                        if(keyStates[3] < 0)
                            cheatState++;
                        else
                        if(keyStates[8] < 0 || keyStates[10] < 0 || keyStates[7] < 0)
                            cheatState = 0;
                        break;

                    case 1: // '\001'
                        if(keyStates[4] < 0)
                            cheatState++;
                        else
                        if(keyStates[9] < 0 || keyStates[10] < 0 || keyStates[7] < 0)
                            cheatState = 0;
                        break;

                    case 2: // '\002'
                        if(keyStates[1] < 0)
                            cheatState++;
                        else
                        if(keyStates[9] < 0 || keyStates[8] < 0 || keyStates[7] < 0)
                            cheatState = 0;
                        break;

                    case 3: // '\003'
                        if(keyStates[2] < 0)
                            cheatState++;
                        else
                        if(keyStates[9] < 0 || keyStates[8] < 0 || keyStates[10] < 0)
                            cheatState = 0;
                        break;

                    case 4: // '\004'
                        if(keyStates[3] < 0)
                        {
                            System.out.println(" open cheat code -----------");
                            cheatState = 0;
                            // Completing the sequence unlocks the scene list and the stat editor,
                            // sets stage and animSpeed to 64 and marks all 40 collected entries.
                            bonusUnlocked = true;
                            canSleep = true;
                            stage = 64;
                            animSpeed = stage;
                            for(int j = 0; j < 40; j++)
                                collected[j] = 1;

                        } else
                        if(keyStates[8] < 0)
                            cheatState = 0;
                        else
                        if(keyStates[9] < 0 || keyStates[10] < 0)
                            cheatState = 0;
                        break;
                    }
                }
                graphics.setClip(0, 0, 240, 298);
                paintMenu(graphics);
                drawFrame(7, 175, 226, 90, 25, 9);
                int rowGap = (font.metrics[0] & 0xff) + 1;
                for(int row = 0; row < 5; row++)
                {
                    int strIdx = 6 + row;
                    // Row 1 is drawn only on touch screens. There its label becomes string 11 or
                    // 12 according to ExtrasMenu.currentSelection, and otherwise it stays string
                    // 7.
                    if(ExtrasMenu.isTouch() || row != 1)
                    {
                        if(row == 1)
                        {
                            if(ExtrasMenu.currentSelection() == 1)
                                strIdx = 11;
                            else
                            if(ExtrasMenu.currentSelection() == 2)
                                strIdx = 12;
                            font.setStyle(2);
                        } else
                        {
                            font.setStyle(3);
                        }
                        // Without touch, the rows after row 1 move up one slot to close the gap,
                        // so row 2 is drawn at row 1's y.
                        int offset = row;
                        if(!ExtrasMenu.isTouch() && row > 0)
                            offset--;
                        font.drawString(graphics, SoundPlayer.getString(strIdx), 37, 184 + offset * rowGap, 20);
                        // With touch and hasPlayed set, an icon beside row 1 is drawn only while
                        // bit 1 of frameCount is clear: two frames on, two frames off.
                        if(ExtrasMenu.isTouch() && row == 1 && hasPlayed && (frameCount & 2) == 0)
                        {
                            font.prepare(SoundPlayer.getString(strIdx));
                            drawSpriteAt(44, 2, 0, 41 + SpriteSheet.iconOffset, 184 + row * rowGap + rowGap / 2);
                        }
                    }
                }

                break;
            }

            case 17: // '\021'
            case 19: // '\023'
                // States 17 and 19 share this setup and then enter state 18 or 20.
                menuSelection = 0;
                bossSprite.setAnimation(0);
                itemSprite.setAnimation(1);
                resetKeyStatesAll();
                setState(state == 17 ? 18 : 20);

            case 18: // '\022'
            case 20: // '\024'
            {
                int key = pollKey(2);
                if(keyStates[5] < 0)
                {
                    // In state 18, row 1 leads to state 50, which releases everything, saves and
                    // passes -1 to setState; any other row returns to the main menu.
                    if(state == 18)
                    {
                        if(menuSelection == 1)
                        {
                            setState(50);
                        } else
                        {
                            menuSelection = 0;
                            setState(16);
                            break;
                        }
                    } else
                    if(menuSelection == 1)
                    {
                        // In state 20, row 1 erases progress. The record store is deleted and any
                        // failure is ignored. The progress fields and both 40-entry arrays are
                        // reset, the cleared data is saved again, and the notice of state 48
                        // follows.
                        try
                        {
                            RecordStore.deleteRecordStore("Dogz");
                        }
                        catch(Exception ex) { }
                        Actor.resetStats();
                        for(int j = 0; j < 40; j++)
                        {
                            collected[j] = 0;
                            gymBuffer[j] = 0;
                        }

                        animSpeed = 0;
                        stage = animSpeed;
                        bonusLevel = 0;
                        maxLevel = 5;
                        animCount = 0;
                        cooldownTimer = 0;
                        difficulty2 = 0;
                        energy = 0;
                        hunger = 0;
                        difficulty3 = 0;
                        bonusPoints = 0;
                        coinCount = -1;
                        playerName = "";
                        persistRecord(true);
                        setState(48);
                        break;
                    } else
                    {
                        // Any other row returns to the options screen with its third row
                        // highlighted.
                        menuSelection = 2;
                        setState(24);
                        break;
                    }
                } else
                if(key < 0)
                {
                    // A negative pollKey result backs out: from state 18 to the main menu at row
                    // 0, and from state 20 to options row 2.
                    if(state == 18)
                    {
                        menuSelection = 4;
                        menuSelection = 0;
                        setState(16);
                    } else
                    {
                        menuSelection = 2;
                        setState(24);
                    }
                    break;
                }
                graphics.setClip(0, 0, 240, 298);
                paintMenu(graphics);
                int rowGap = (font.metrics[0] & 0xff) + 1;
                drawArrowHints(true, false);
                drawFrame(7, 135, 230, 72, 25, 9 + 2 * rowGap);
                font.drawString(graphics, SoundPlayer.getString(20), 122, 144, 17);
                // The two answer rows are drawn as string 22 and then string 21, two and three row
                // gaps below the question.
                for(int i = 0; i < 2; i++)
                    font.drawString(graphics, SoundPlayer.getString(21 + (1 - i)), 122, 144 + (i + 2) * rowGap, 17);

                break;
            }

            case 21: // '\025'
                // State 21 opens the extras prompt with string 33 and stops all channels before
                // handing over to state 22.
                ExtrasMenu.showPrompt(SoundPlayer.getString(33), 0);
                SoundPlayer.stopAllChannels();
                setState(22);
                break;

            case 22: // '\026'
            {
                if(clearNeeded)
                {
                    SoundPlayer.stopAllChannels();
                    clearNeeded = false;
                }
                ExtrasMenu.paint(graphics);
                int cmd = 0;
                // Only the first matching key in this order is passed on. When none matches,
                // command 0 still goes to handleOption every frame, and a true result returns to
                // the main menu.
                if(keyStates[4] < 0)
                    cmd = 24;
                else
                if(keyStates[3] < 0)
                    cmd = 23;
                else
                if(keyStates[1] < 0)
                    cmd = 21;
                else
                if(keyStates[2] < 0)
                    cmd = 32;
                else
                if(keyStates[13] < 0)
                    cmd = 26;
                else
                if(keyStates[5] < 0 || keyStates[14] < 0)
                    cmd = 25;
                boolean done;
                if(done = ExtrasMenu.handleOption(cmd))
                    setState(15);
                break;
            }

            case 23: // '\027'
                menuSelection = 0;
                bossSprite.setAnimation(0);
                itemSprite.setAnimation(1);
                resetKeyStatesAll();
                setState(24);

            case 24: // '\030'
            {
                int key = pollKey(3);
                // On the options screen, entries 3 and 4 act like confirm, so any of the three
                // activates the highlighted row.
                if(keyStates[5] < 0 || keyStates[3] < 0 || keyStates[4] < 0)
                {
                    switch(menuSelection)
                    {
                    case 0: // '\0'
                        // Difficulty only toggles between 0 and 2 here, and the volume is
                        // reapplied only if the value actually changed.
                        int prevDifficulty = difficulty;
                        if(difficulty == 0)
                            difficulty = 2;
                        else
                            difficulty = 0;
                        resetMenu();
                        if(prevDifficulty != difficulty)
                            SoundPlayer.setMasterVolume(SoundPlayer.masterVolume, true);
                        break;

                    case 1: // '\001'
                        if (!musicOn) {
                            vibrate2(400);
                        }
                        musicOn = !musicOn;
                        break;

                    case 2: // '\002'
                        setState(19);
                        break;
                    }
                } else
                if(key < 0)
                {
                    // Backing out saves the settings and returns to the main menu.
                    persistRecord(true);
                    setState(15);
                }
                graphics.setClip(0, 0, 240, 298);
                paintMenu(graphics);
                drawArrowHints(true, false);
                drawFrame(7, 175, 226, 90, 25, 9);
                int rowGap = (font.metrics[0] & 0xff) + 1;
                for(int i = 0; i < 3; i++)
                {
                    font.setStyle(3);
                    font.drawString(graphics, SoundPlayer.getString(13 + i), 37, 184 + i * rowGap, 20);
                    String text = null;
                    switch(i)
                    {
                    case 0: // '\0'
                        // The difficulty label uses string 21 for 2 and string 22 for 0, since 22
                        // - difficulty / 2 gives 21 or 22. A leading arrow is added when the value
                        // is 2 and a trailing arrow when it is 0.
                        text = (new StringBuffer()).append("").append(difficulty <= 0 ? "" : "< ").toString();
                        text = (new StringBuffer()).append(text).append(SoundPlayer.getString(22 - difficulty / 2)).toString();
                        text = (new StringBuffer()).append(text).append(difficulty == 0 ? " >" : "").toString();
                        // sfxPlayed latches while difficulty is 0, so the first frame after
                        // switching to 2 plays the sound once.
                        if(sfxPlayed && difficulty > 0)
                        {
                            SoundPlayer.playSound(0, 0, 1, 100, 15);
                            sfxPlayed = false;
                        }
                        if(difficulty == 0)
                            sfxPlayed = true;
                        break;

                    case 1: // '\001'
                        // The music row uses the same arrow scheme: on shows string 21 with a
                        // leading arrow, off shows string 22 with a trailing arrow.
                        text = (new StringBuffer()).append("").append(musicOn ? "< " : "").toString();
                        text = (new StringBuffer()).append(text).append(SoundPlayer.getString(21 + (musicOn ? 0 : 1))).toString();
                        text = (new StringBuffer()).append(text).append(musicOn ? "" : " >").toString();
                        break;
                    }
                    if(text != null)
                        font.drawString(graphics, text, 203, 184 + i * rowGap, 24);
                }

                break;
            }

            case 25: // '\031'
            {
                font.setStyle(0);
                // State 25 loads string group 1 and builds enough line images to fill the
                // 242-pixel band plus two spares. With a metric of 14, 242 / 15 + 2 gives 18
                // lines.
                SoundPlayer.loadStrings("/6", 1);
                int totalLines = 242 / ((font.metrics[0] & 0xff) + 1) + 2;
                menuSelection = 0;
                hudImages = new Image[totalLines];
                gameState = 0;
                creditOffsets = new int[totalLines];
                for(int row = 0; row < totalLines; row++)
                {
                    String line = SoundPlayer.getString(0 + gameState);
                    // String 3 gets the MIDlet-Version application property appended after a
                    // space.
                    if(gameState == 3)
                        line = (new StringBuffer()).append(line).append(" ").append(((MIDlet) GloftDOGZ.midlet).getAppProperty("MIDlet-Version")).toString();
                    // Lines that begin with a space become null slots and are drawn as blank gaps.
                    if(line.charAt(0) != ' ')
                        hudImages[row] = createTextImage(line);
                    else
                        hudImages[row] = null;
                    // The first line starts at y 270, where the bottom bar begins, so the list
                    // enters from below the visible band.
                    if(row == 0)
                        creditOffsets[row] = 270;
                    else
                        creditOffsets[row] = creditOffsets[row - 1] + (font.metrics[0] & 0xff) + 1;
                    gameState++;
                }

                resetKeyStatesAll();
                setState(26);
            }

            case 26: // '\032'
            {
                System.out.println("state about -------------------------");
                // Any negative result from pollKey(3) leaves the scroll, restores string group 0
                // and frees the images and offsets.
                if(pollKey(3) < 0)
                {
                    SoundPlayer.loadStrings("/6", 0);
                    hudImages = null;
                    creditOffsets = null;
                    setState(15);
                    break;
                }
                graphics.setClip(0, 0, 240, 298);
                // The band between y 28 and 270 is the scrolling area, and the clip set below
                // keeps the lines out of both bars.
                graphics.setColor(0x3d3d4e);
                graphics.fillRect(0, 0, 240, 28);
                graphics.setColor(0x8282ae);
                graphics.fillRect(0, 28, 240, 242);
                graphics.setColor(0x3d3d4e);
                graphics.fillRect(0, 270, 240, 28);
                drawArrowHints(true, false);
                graphics.setClip(0, 28, 240, 242);
                for(int slot = 0; slot < hudImages.length; slot++)
                {
                    if(hudImages[slot] != null)
                        graphics.drawImage(hudImages[slot], 120, creditOffsets[slot], 17);
                    // Every line moves up 2 pixels per frame.
                    creditOffsets[slot] -= 2;
                    int nextY = creditOffsets[slot] + (font.metrics[0] & 0xff) + 1;
                    if(nextY < 28)
                    {
                        // line scrolled off the top: reuse it below the previous one
                        int prev = slot != 0 ? slot - 1 : hudImages.length - 1;
                        creditOffsets[slot] = creditOffsets[prev] + (font.metrics[0] & 0xff) + 1;
                        String line = SoundPlayer.getString(0 + gameState);
                        if(gameState == 3)
                            line = (new StringBuffer()).append(line).append(" ").append(((MIDlet) GloftDOGZ.midlet).getAppProperty("MIDlet-Version")).toString();
                        if(line.charAt(0) != ' ')
                            hudImages[slot] = createTextImage(line);
                        else
                            hudImages[slot] = null;
                        // The string index runs from 0 to 75 and then restarts at 0, so the text
                        // repeats endlessly.
                        gameState = gameState != 75 ? gameState + 1 : 0;
                    }
                }

                break;
            }

            case 27: // '\033'
                menuSelection = 0;
                resetKeyStatesAll();
                setState(28);

            case 28: // '\034'
            {
                // pollKey(17) covers the 17 scene rows, and a positive result loads the
                // highlighted scene through state 29.
                int key = pollKey(17);
                if(key > 0)
                {
                    sceneId = menuSelection;
                    setState(29);
                }
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 298);
                font.setStyle(0);
                font.drawString(graphics, SoundPlayer.getString(44), 120, 10, 17);
                // These rows use the raw metric, without the extra pixel added elsewhere.
                int rowGap = font.metrics[0] & 0xff;
                for(int row = 0; row < 17; row++)
                {
                    if(row == menuSelection)
                        font.drawString(graphics, ">", 62, 77 + row * rowGap, 20);
                    font.drawString(graphics, SoundPlayer.getString(45 + row), 76, 77 + row * rowGap, 20);
                }

                break;
            }

            /* LOAD GAME */
            case 29: // '\035'
            case 30: // '\036'
            case 31: // '\037'
                // State 29 releases the title resources, state 30 releases everything and saves,
                // and state 31 releases the game and forces scene 4. All three then share the pack
                // loading below.
                if(state == 29)
                    releaseTitle();
                else
                if(state == 30)
                {
                    releaseAll();
                    persistRecord(true);
                } else
                if(state == 31)
                {
                    releaseGame();
                    sceneId = 4;
                }
                // The shared packs load only while sprites2[47] is empty, so later loads skip
                // this. The 5120-entry scratch array exists only while the packs are initialised,
                // and pack 43 is initialised twice with different arguments.
                if(sprites2[47] == null)
                {
                    SpriteSheet.scratch = new int[5120];
                    loadPack(11);
                    loadPack(43);
                    loadPack(47);
                    loadPack(48);
                    SoundPlayer.closePack();
                    initPack(11, 0, true);
                    initPack(43, 1, false);
                    initPack(43, 5, true);
                    initPack(47, 0, true);
                    initPack(48, 0, true);
                    SpriteSheet.scratch = null;
                    // Pack 43 becomes the font, and string group 3 is loaded for the loading
                    // screen.
                    font = sprites2[43];
                    initCharMap(0, font);
                    SoundPlayer.closePack();
                    SoundPlayer.loadStrings("/6", 3);
                    System.gc();
                    iconSprite = new AnimatedSprite(null, 0, 0, null);
                }
                gameState = 0;
                loadProgress = 0;
                System.out.println("Game_setState(STATE_LOAD_GAME); *********");
                setState(32);
                break;

            case 32: // ' '
                try
                {
                    if(clearNeeded)
                    {
                        clearNeeded = false;
                        paintLoading(graphics);
                    }
                    // The first step, with gameState 0, paints the static loading screen: a top
                    // bar, a 16-band gradient, a bottom bar with the scene name, and a tip box
                    // with a pointer.
                    if(gameState == 0)
                    {
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(0x4582);
                        graphics.fillRect(0, 0, 240, 50);
                        for(int band = 0; band < 16; band++)
                        {
                            // Each band blends the two colours with weight band * 256 / 16, so
                            // band 8 uses 128. Bands start at 50 + band * 216 / 16, for example 63
                            // for band 1 and 252 for band 15. Being 14 pixels tall, they overlap
                            // slightly and end at 266, where the bottom bar starts.
                            graphics.setColor(blendColor(0x43b2ff, 0xa2d9ff, (band * 256) / 16));
                            graphics.fillRect(0, 50 + (band * 216) / 16, 240, 14);
                        }

                        graphics.setColor(0x4582);
                        graphics.fillRect(0, 266, 240, 32);
                        currentName = SoundPlayer.getString(0);
                        font.setStyle(5);
                        font.drawString(graphics, currentName, 4, 282, 6);
                        drawBox(7, 72, 169, 168, 0xffffff, false);
                        int tipIndex;
                        // Scenes 14 and 15 always get tips 1 and 2; other scenes get
                        // randomRange(3, 11).
                        if(sceneId == 14)
                            tipIndex = 1;
                        else
                        if(sceneId == 15)
                            tipIndex = 2;
                        else
                            tipIndex = SoundPlayer.randomRange(3, 11);
                        statusText = SoundPlayer.getString(tipIndex);
                        // The tip goes through replacePipes and is wrapped to 163 pixels, and
                        // hudText keeps the drawn copy.
                        statusText = replacePipes(statusText);
                        statusText = wrapText(statusText, 163);
                        font.setStyle(1);
                        hudText = statusText;
                        font.drawString(graphics, statusText, 91, 156, 3);
                        graphics.setColor(0xffffff);
                        graphics.fillTriangle(176, 182, 191, 187, 176, 170);
                        graphics.setColor(0x505068);
                        graphics.drawLine(177, 182, 191, 187);
                        graphics.drawLine(177, 170, 191, 187);
                        drawSpriteAt(47, 0, 0, 239, 297);
                        SoundPlayer.releaseStrings();
                        System.gc();
                    }
                    // With fullRepaint set, loadProgress restarts at 0 so every paw up to the
                    // target is drawn again on this step.
                    if(fullRepaint)
                        loadProgress = 0;
                    // One of 23 load stages runs per call, with gameState 0 to 22.
                    runLoadStage(gameState++);
                    // Progress maps 23 stages onto 19 paws. After 12 stages the target is 12 * 19
                    // / 23 = 9, so paws 0 to 8 are drawn. Paws come in pairs that share one x,
                    // spaced 33 pixels apart, with frames 0 and 1 alternating: paws 4 and 5 both
                    // sit at x 85.
                    int target = (gameState * 19) / 23;
                    int delta = target - loadProgress;
                    if(delta > 0)
                    {
                        System.out.println("draw LOADING_PAW ------------------22");
                        do
                        {
                            if(loadProgress >= target)
                                break;
                            int x = 19 + (loadProgress / 2) * 33;
                            int pad = 0;
                            System.out.println("draw LOADING_PAW ------------------2");
                            drawSpriteAt(48, 0 + (loadProgress & 1), 0, x, 18);
                            loadProgress++;
                        } while(true);
                    }
                    // After the 23rd stage, the paw sprites are released, the sound counter
                    // restarts and play begins in state 33.
                    if(gameState == 23)
                    {
                        sprites2[48] = null;
                        hintTimer2 = 0;
                        setState(33);
                        // A non-negative mapVersion starts its sound, with type 1 for version 7
                        // and type 2 for all others.
                        if(mapVersion >= 0)
                        {
                            int sfxType = 2;
                            if(mapVersion == 7)
                                sfxType = 1;
                            SoundPlayer.playSound(0, mapVersion, sfxType, 100, 0);
                        }
                        // Scenes 1 and 4 start timer 6 at 300 while coinCount is still -1; scenes
                        // 14 and 15 open their own popups.
                        switch(sceneId)
                        {
                        case 1: // '\001'
                        case 4: // '\004'
                            if(coinCount == -1)
                                Actor.setTimer(6, 300);
                            break;

                        case 14: // '\016'
                            System.out.println("*************** open pupup 19***************");
                            showPopup(3, 131, -1, 0, 20, 2, -1, -1);
                            break;

                        case 15: // '\017'
                            System.out.println("*************** open pupup 20***************");
                            showPopup(1, 135, 137, 2, -1, 1, -1, -1);
                            break;
                        }
                        // Scenes up to 10 run event list 14 + sceneId, so scene 3 runs list 17.
                        if(sceneId <= 10) {
                            System.out.println("$$$ if (m_sceneIdx <= SCENE_EDUCATE) ");
                            runEvents(14 + sceneId, 0);
                        }
                        updateMode();
                        statusText = null;
                        currentName = null;
                    }
                }
                catch(Exception ex)
                {
                    System.out.println((new StringBuffer()).append("error load game state : ").append(ex.toString()).toString());
                }
                break;

            /* UPDATE RUNNING GAME */
            case 33: // '!'
            case 34: // '"'
            case 35: // '#'
            case 36: // '$'
            try
            {
                // For the first three frames of play, the pending sound is started whenever it is
                // not already playing. The fourth frame stops it, and the counter then stays at 4
                // until the next load resets it.
                if(hintTimer2 < 3)
                {
                    try
                    {
                        if(!SoundPlayer.isPendingPlaying())
                            SoundPlayer.playPendingSound();
                    }
                    catch(Exception ex) { }
                    hintTimer2++;
                } else
                if(hintTimer2 < 4)
                {
                    if(hintTimer2 == 3)
                        SoundPlayer.stopPendingSound();
                    hintTimer2++;
                }
                // cooldownTimer drops by one per frame and rests at 0.
                if(cooldownTimer > 0)
                    cooldownTimer--;
                if(keyStates[14] < 0)
                {
                    System.out.println(" if (SOFT_RIGHT())  =======");
                    // The soft-key handler is told whether play is in state 33 or 34.
                    handleSoftRight(state == 33 || state == 34);
                }
                // Input runs in state 33 only while popupTimer is negative or actionState is not
                // -1.
                if(state == 33 && (popupTimer < 0 || actionState != -1))
                {
                    // The mode handler runs unless entry 13 or entry 11 is negative. Modes 15 and
                    // 16, scene 14, a null actionData or a pause bypass that test, and otherwise
                    // the else branch swaps input between modes 0 and 1.
                    if(keyStates[13] >= 0 && keyStates[11] >= 0 || gameMode == 15 || gameMode == 16 || sceneId == 14 || actionData == null || paused)
                    {
                        hitFlag = false;
                        frisbeeVisible = false;
                        // gameMode selects the update routine for this frame. Modes 9 to 13 first
                        // copy the kind of their actor into activeStateCode, and mode 14 or any
                        // unlisted value does nothing.
                        switch(gameMode)
                        {
                        case 0: // '\0'
                            // Mode 0 input is skipped in scene 9 and while eventFlags[0] is set;
                            // mode 1 also waits for eventFlags[0] to be clear.
                            if(eventFlags[0] == 0 && sceneId != 9) {
                                updateHandInput();
                            }
                            break;

                        case 1: // '\001'
                            if(eventFlags[0] == 0)
                                updateHints();
                            break;

                        case 3: // '\003'
                            updatePowerBar();
                            break;

                        case 2: // '\002'
                            updateChase();
                            break;

                        case 4: // '\004'
                            handleInput();
                            break;

                        case 5: // '\005'
                            updateTimers();
                            break;

                        case 6: // '\006'
                            updateGameplay();
                            break;

                        case 7: // '\007'
                            updateSideRopeInputs();
                            break;

                        case 8: // '\b'
                            System.out.println("INPUT_MODE_LEASH ---------- ");
                            System.out.println("updateLeashInputs $$$$$$$$$$$$ ");
                            updateLeash();
                            break;

                        case 9: // '\t'
                            activeStateCode = guardLayer.kind;
                            handleFireInput();
                            break;

                        case 10: // '\n'
                            activeStateCode = boxLayer.kind;
                            updateAttackInput();
                            break;

                        case 11: // '\013'
                            activeStateCode = boundaryPanel.kind;
                            updateSecondPatrol();
                            break;

                        case 12: // '\f'
                            activeStateCode = bonusEntity.kind;
                            handleScoreInput();
                            break;

                        case 13: // '\r'
                            activeStateCode = bonusSprite.kind;
                            updateMovingPlatform();
                            break;

                        case 15: // '\017'
                            updatePlayer();
                            break;

                        case 16: // '\020'
                            updateScene();
                            break;

                        case 17: // '\021'
                            updatePlayerAction();
                            break;
                        case 18: // '\022'
                            updateSpecial();
                            break;

                        default:
                            break;
                        }
                    } else
                    {
                        // From mode 0, setState2(1) is called, ballActor.mode becomes 0 and event
                        // list 2 runs. From mode 1, setState2(0) is called, ballActor.mode becomes
                        // 1 and redraw bits 0, 1 and 3 (0xb) are set.
                        resetInputState();
                        if(gameMode == 0)
                        {
                            setState2(1);
                            ballActor.mode = 0;
                            runEvents(2, 0);
                        } else
                        if(gameMode == 1)
                        {
                            setState2(0);
                            ballActor.mode = 1;
                            redrawFlags |= 0xb;
                        }
                    }
                } else
                if(state != 33 && gameMode == 1)
                {
                    // Outside state 33, mode 1 keeps requesting the same redraw bits every frame.
                    redrawFlags |= 0xb;
                }
                if(state == 33)
                    updateFade();
                // With eventFlags[0] clear, eventFlags[5] set and coinCount at or below 0, the
                // stats refresh, the game logic updates and the stage resets.
                if(eventFlags[0] == 0 && eventFlags[5] != 0 && state == 33 && coinCount <= 0)
                {
                    Actor.refreshStats();
                    updateGameLogic();
                    resetStage();
                }
                // The painting helpers run in a fixed order each frame, so anything a later call
                // paints covers earlier output, with drawOverlay last.
                updateGameScreen();
                if(gameMode != 15)
                {
                    // Particles are clipped to the play area held in clipX2, clipY2, clipWidth and
                    // clipHeight, except in mode 15.
                    graphics.setClip(clipX2, clipY2, clipWidth, clipHeight);
                    updateParticles();
                }
                if(eventFlags[1] != 0 && eventFlags[0] == 0)
                    updateStars();
                if(eventFlags[0] == 0 && eventFlags[4] != 0)
                    updateGame();
                if(eventFlags[0] == 0)
                    paintGame();
                if(cursorSprite.animIndex != -1 && !redrawRequested)
                {
                    graphics.setClip(clipX2, clipY2, clipWidth, clipHeight);
                    // The cursor follows focusActor when one is set, and otherwise the player tile
                    // shifted left by 8, so a playerX of 10 gives an origin of 2560.
                    if(focusActor != null)
                    {
                        cursorSprite.originX = focusActor.originX;
                        cursorSprite.originY = focusActor.originY;
                    } else
                    {
                        cursorSprite.originX = playerX << 8;
                        cursorSprite.originY = playerY << 8;
                    }
                    if(inputEnabled)
                        cursorSprite.paint(graphics);
                    else
                        cursorSprite.paintScaled(graphics);
                    cursorSprite.advanceFrame();
                    graphics.setClip(0, 0, 240, 298);
                }
                // redrawRequested suppresses the cursor for this frame only.
                redrawRequested = false;
                if(backgroundSprite != null && gameMode != 15 && backgroundSprite.animIndex != -1)
                {
                    // The background sprite uses a different fixed originY in scene 14.
                    if(sceneId == 14)
                    {
                        backgroundSprite.originY = 66048;
                    } else
                    {
                        backgroundSprite.originY = 76288;
                    }
                    backgroundSprite.paint(graphics);
                    backgroundSprite.advanceFrame();
                }
                paintScreen();
                if(gameMode == 17)
                    updateCurrentRun();
                paintHud();
                drawPowerBar();
                if(sceneId == 3)
                    drawHud();
                if(sceneId == 9)
                    drawTimer(false);
                drawLogo();
                drawCameraSprite(1, cameraX, cameraY, false);
                updatePopup();
                drawClock();
                drawOverlay();
                if(state == 33)
                {
                    // eventTimerB counts down to -1 first, and only then does eventTimerA count.
                    // With B at 2 and A at 1, successive frames give B 1, 0, -1 and then A 0, -1.
                    if(eventTimerB >= 0)
                        eventTimerB--;
                    else
                    if(eventTimerA >= 0)
                        eventTimerA--;
                    // frameTick advances only in state 33, from stage 9 onward, and not while
                    // paused.
                    if(stage >= 9 && !paused)
                        frameTick++;
                }
                if(alarmFlag)
                {
                    // A switch happens when the scene differs from hintPending, or when
                    // eventFlags[0] is clear outside scene 9. It remembers the scene in lastRoom
                    // and reloads through state 30. Otherwise the level resets in place and
                    // alarmFlag clears.
                    if(eventFlags[0] == 0 && sceneId != 9 || sceneId != hintPending)
                    {
                        lastRoom = sceneId;
                        sceneId = hintPending;
                        setState(30);
                    } else
                    {
                        resetLevel();
                        alarmFlag = false;
                        // Sound 7 and updateMode are skipped in scene 13 once bestTime is not -1,
                        // and in scene 9 while frameTime is positive.
                        if((sceneId != 13 || bestTime == -1) && (sceneId != 9 || frameTime <= 0L))
                        {
                            SoundPlayer.playSound(0, 7, 1, 100, 0);
                            updateMode();
                        }
                    }
                }
                SoundPlayer.handleWavSwitch();
                drawResultsScreen(graphics);
            }
            catch(Exception ex)
            {
                System.out.println((new StringBuffer()).append("Error update state game : ").append(ex.toString()).toString());
            }
            break;

        case 37: // '%'
            // State 37 edits stats only while canSleep is set.
            if(canSleep)
            {
                if(keyStates[14] < 0)
                {
                    System.out.println(" if (SOFT_RIGHT())  ======= 1");
                    setState(35);
                    menuSelection = 2;
                    // The soft key returns to play state 35 with row 2 selected, and redrawFlags
                    // is set to 127 to request a full HUD repaint.
                    redrawFlags = 127;
                    paintHud();
                } else
                if(keyStates[1] < 0)
                    menuSelection = menuSelection != 0 ? menuSelection - 1 : 10;
                else
                if(keyStates[2] < 0)
                    menuSelection = menuSelection != 10 ? menuSelection + 1 : 0;
                else
                if(keyStates[3] > 0)
                {
                    Actor.statValues[menuSelection] -= 100;
                    if(Actor.statValues[menuSelection] < 0)
                        Actor.statValues[menuSelection] = 0;
                    Actor.applyStat(menuSelection);
                } else
                if(keyStates[4] > 0)
                {
                    Actor.statValues[menuSelection] += 100;
                    if(Actor.statValues[menuSelection] > 10000)
                        Actor.statValues[menuSelection] = 10000;
                    Actor.applyStat(menuSelection);
                }
                // Stats are persisted only if the state is still 37 after the key handling.
                if(state == 37)
                    Actor.persistStats();
            }
            break;

            case 40: // '('
                // State 40 releases and saves. State 41 then draws nine loading frames with a
                // nine-step bar before moving to state 42.
                releaseAll();
                persistRecord(true);
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0x505068);
                graphics.fillRect(0, 0, 240, 298);
                gameState = 0;
                setState(41);

            case 41: // ')'
                drawLoadingFrame(gameState++);
                drawProgressBar(120, 222, gameState, 9);
                if(gameState == 9)
                    setState(42);
                break;

            case 42: // '*'
            case 44: // ','
            case 45: // '-'
            case 46: // '.'
            {
                int shownState;
                // States 45 and 46 redraw the content of the screen code stored in prevMenuAction.
                if((shownState = state) == 46 || shownState == 45)
                    shownState = prevMenuAction;
                graphics.setClip(0, 22, 240, 298);
                // Two grids spaced 16 pixels apart, the second shifted by one pixel in another
                // colour, tile the area below y 22.
                graphics.setColor(0x1b8e9f);
                graphics.fillRect(0, 22, 240, 298);
                graphics.setColor(0x37b1c3);
                for(int px = 0; px < 240; px += 16)
                    graphics.drawLine(px, 22, px, 298);

                for(int py = 31; py < 298; py += 16)
                    graphics.drawLine(0, py, 240, py);

                graphics.setColor(0x187381);
                for(int px = 15; px < 240; px += 16)
                    graphics.drawLine(px, 22, px, 298);

                for(int py = 30; py < 298; py += 16)
                    graphics.drawLine(0, py, 240, py);

                // When the background animation ends, a new one is chosen with randomRange(1, 3).
                if(backgroundSprite.isAnimationEnd())
                {
                    int frame = SoundPlayer.randomRange(1, 3);
                    backgroundSprite.setAnimation(frame);
                }
                backgroundSprite.originY = 66048;
                backgroundSprite.paint(graphics);
                backgroundSprite.advanceFrame();
                graphics.setColor(0x505068);
                graphics.fillRect(0, 250, 240, 48);
                // iconSprite.layer is raised to 14 only around drawResultsScreen and then set back
                // to 0.
                iconSprite.layer = 14;
                drawResultsScreen(graphics);
                iconSprite.layer = 0;
                drawBox(7, 28, 228, 74, 0xffffff, false);
                graphics.setColor(0xffffff);
                graphics.fillTriangle(146, 102, 160, 102, 160, 117);
                graphics.setColor(0x505068);
                graphics.drawLine(146, 102, 160, 117);
                graphics.drawLine(160, 102, 160, 117);
                if(shownState == 42)
                {
                    font.setStyle(1);
                    font.drawString(graphics, SoundPlayer.getString(13), 22, 37, 20);
                    font.drawString(graphics, SoundPlayer.getString(14), 36, 59, 20);
                    font.drawString(graphics, SoundPlayer.getString(15), 36, 76, 20);
                    // The marker moves 17 pixels per option, matching the rows at y 59 and 76.
                    font.drawString(graphics, ">", 22, 59 + selectedOption * 17, 20);
                } else
                if(shownState == 44)
                {
                    drawBox(7, 110, 125, 164, 0xa3dcf1, false);
                    font.setStyle(1);
                    font.drawString(graphics, SoundPlayer.getString(16), 18, 114, 20);
                    font.drawString(graphics, SoundPlayer.getString(17), 18, 144, 20);
                    font.drawString(graphics, SoundPlayer.getString(18), 18, 175, 20);
                    font.drawString(graphics, SoundPlayer.getString(19), 18, 205, 20);
                    font.drawString(graphics, SoundPlayer.getString(20), 18, 235, 20);
                    // Each row gets its stat divided by 100, so a value of 7350 is passed as 73.
                    drawStatRow(15, 130, Actor.statValues[5] / 100);
                    drawStatRow(15, 160, Actor.statValues[7] / 100);
                    drawStatRow(15, 191, Actor.statValues[10] / 100);
                    drawStatRow(15, 221, Actor.statValues[8] / 100);
                    drawStatRow(15, 251, Actor.statValues[4] / 100);
                    String text = "";
                    // gameState picks one of five advice pages. Pages 0 and 4 are fixed strings,
                    // and pages 1 to 3 index strings by stat levels plus 3, so a level of 0 for
                    // stat 5 selects string 26.
                    if(gameState == 0)
                    {
                        text =  wrapText(text =  replacePipes(text = SoundPlayer.getString(21)), 218);
                    } else
                    if(gameState == 1)
                    {
                        text =  replacePipes(text = SoundPlayer.getString(23 + Actor.statLevel[5] + 3));
                    } else
                    if(gameState == 2)
                    {
                        // Pages 2 and 3 also start timer 5 or 7 at 3000 when that stat's level is
                        // below -1.
                        if(Actor.statLevel[5] < -1)
                            Actor.setTimer(5, 3000);
                        text =  replacePipes(text = SoundPlayer.getString(29 + Actor.statLevel[7] + 3));
                    } else
                    if(gameState == 3)
                    {
                        if(Actor.statLevel[7] < -1)
                            Actor.setTimer(7, 3000);
                        // Page 3 joins three strings chosen by the levels of stats 4, 8 and 10.
                        text =  replacePipes(text =  (new StringBuffer()).append(SoundPlayer.getString(35 + Actor.statLevel[4] + 3)).append(SoundPlayer.getString(41 + Actor.statLevel[8] + 3)).append(SoundPlayer.getString(47 + Actor.statLevel[10] + 3)).toString());
                    } else
                    if(gameState == 4)
                    {
                        text =  replacePipes(text =  SoundPlayer.getString(22));
                    }
                    text = wrapText(text, 218);
                    font.drawString(graphics, text, 120, 63, 3);
                }
                if(keyStates[14] < 0)
                {
                    System.out.println(" if (SOFT_RIGHT())  ======= 2");
                    handleSoftRight(state == 44 || state == 42);
                }
                if(state == 44 || state == 42)
                {
                    if(keyStates[5] < 0)
                    {
                        // On state 44, confirm steps through pages 0 to 4 and then reloads the
                        // game through state 31. On state 42, option 0 plays sound 12 and starts
                        // the animation of state 43, and option 1 goes to state 31.
                        if(state == 44)
                        {
                            if(gameState < 4)
                            {
                                gameState++;
                            } else
                            {
                                gameState = 0;
                                setState(31);
                            }
                        } else
                        if(selectedOption == 0)
                        {
                            gameState = 0;
                            SoundPlayer.playSound(0, 12, 1, 100, 0);
                            setState(43);
                        } else
                        {
                            gameState = 0;
                            setState(31);
                        }
                    }
                    // On state 42, entry 1 or entry 2 flips between the two options.
                    if(state == 42 && (keyStates[1] < 0 || keyStates[2] < 0))
                    {
                        if(selectedOption == 0)
                            selectedOption = 1;
                        else
                            selectedOption = 0;
                    }
                }
                paintHud();
                drawClock();
                drawOverlay();
                break;
            }

            case 43: // '+'
                // gameState drives the animation. Steps 0 to 5 close two panels from the sides, 16
                // pixels per step. Steps 6 to 12 grow shapes from the top and bottom, and steps 13
                // to 17 add nothing. Later steps draw from the switch, and step 100 opens screen
                // 44.
                if(gameState < 6)
                {
                    graphics.setColor(0x3d3d4e);
                    graphics.fillRect(0, 22, gameState << 4, 298);
                    graphics.fillRect(240 - (gameState << 4), 22, 240, 298);
                } else
                if(gameState < 13)
                {
                    graphics.setColor(0x3d3d4e);
                    graphics.fillRect(0, 22, 240, 298);
                    graphics.setColor(0x2d5260);
                    // Subtraction binds tighter than the shift, so step 10 gives (10 - 6) << 4 =
                    // 64.
                    int dy = gameState - 6 << 4;
                    graphics.fillRect(78, 22, 81, dy);
                    graphics.drawLine(76, 22, 76, 22 + dy);
                    graphics.drawLine(160, 22, 160, 22 + dy);
                    graphics.fillRect(78, 259 - dy, 81, dy);
                    graphics.drawLine(76, 259, 76, 259 - dy);
                    graphics.drawLine(160, 259, 160, 259 - dy);
                    graphics.setColor(0x3d3d4e);
                    graphics.fillRect(66, 105, 110, 94);
                    graphics.fillTriangle(78, 105, 121, 88, 159, 105);
                } else
                if(gameState > 17)
                {
                    switch(gameState)
                    {
                    // Step 35 draws nothing. Steps 18, 20, 22, 90 and 92 draw the picture and
                    // icon, and steps 19, 21, 89, 91 and 93 cover them again, so the picture
                    // blinks on and off.
                    case 35: // '#'
                        break;

                    case 100:
                        setState(44);
                        SoundPlayer.playSound(0, 11, 2, 100, 0);
                        // gameState becomes -1 so that the increment below leaves it at 0 for
                        // state 44.
                        gameState = -1;
                        break;

                    case 18: // '\022'
                    case 20: // '\024'
                    case 22: // '\026'
                    case 90: // 'Z'
                    case 92: // '\\'
                        graphics.drawImage(uiImages[3], 66, 88, 20);
                        iconSprite.layer = bonusLevel;
                        drawSpriteAt(2, 15, 0, 122, 179);
                        iconSprite.layer = 0;
                        graphics.setColor(0x3d3d4e);
                        graphics.drawLine(92, 229, 92, 269);
                        graphics.drawLine(93, 270, 145, 270);
                        graphics.drawLine(93, 228, 145, 228);
                        graphics.drawLine(146, 229, 146, 269);
                        break;

                    case 19: // '\023'
                    case 21: // '\025'
                    case 89: // 'Y'
                    case 91: // '['
                    case 93: // ']'
                        graphics.setColor(0x3d3d4e);
                        graphics.fillRect(66, 105, 110, 94);
                        graphics.fillTriangle(78, 105, 121, 88, 159, 105);
                        break;

                    default:
                        graphics.setColor(0x2d5260);
                        graphics.fillRect(94, 230, 50, 38);
                        graphics.setColor(0x56e180);
                        graphics.drawLine(94, 250, 144, 250);
                        graphics.setClip(94, 230, 50, 38);
                        // Other steps slide uiImages[4] inside a 50 by 38 clip, 8 pixels per step,
                        // repeating every 20 steps.
                        graphics.drawImage(uiImages[4], 78 + (gameState % 20) * 8, 235, 20);
                        break;
                    }
                }
                gameState++;
                paintHud();
                drawClock();
                // Confirm skips the rest of the animation and goes to page 0 of state 44.
                if(keyStates[5] < 0)
                {
                    gameState = 0;
                    setState(44);
                }
                break;

        /* RESET DATA CONFIRMATION */
        case 48: // '0'
            menuSelection = 0;
            resetKeyStatesAll();
            // The notice closes on its own after 30 frames, or earlier on confirm.
            frameTick = 30;
            setState(49);

        case 49: // '1'
        {
            int rowGap = (font.metrics[0] & 0xff) + 1;
            drawFrame(7, 135, 230, 72, 25, 9 + rowGap);
            font.drawString(graphics, SoundPlayer.getString(62), 122, 144 + rowGap, 17);
            frameTick--;
            if(keyStates[5] < 0 || frameTick == 0)
            {
                menuSelection = 2;
                menuSelection = 0;
                setState(16);
            }
            break;
        }

            case 50: // '2'
                releaseAll();
                persistRecord(true);
                // State 50 releases everything, saves and passes -1 to setState. No case here
                // handles -1, so later calls reach default and do nothing.
                setState(-1);
                break;

            case 51: // '3'
                // The splash hands over to state 11 once render returns true.
                if(SplashScreen.render(graphics, 240, 298))
                    setState(11);
                break;

            default:
                break;
        }
        // Runs after every state, including those that only break out of the switch.
        needsRedraw = false;
    }
}
