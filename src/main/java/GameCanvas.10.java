import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int screen;
    static boolean inUpdate;
    static boolean fullRedraw = true;
    static long screenDeadline;
    static int loadStep;
    static int stepCounter;
    static int barTilesDrawn;
    static String loadingTip;
    static String loadingTitle;
    static int cheatStep;
    static boolean cheatEnabled;
    static Image[] splashImages;
    static Font[] fonts;
    static byte[] byteBuffer;
    static int viewX;
    static int viewY;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static int animFrame;
    static int animTimer;
    static int animCount;
    static int playMode;
    static int menuIndex;
    static int scrollOffset;
    static String[] creditLines;
    static int creditsScrollY;
    static int creditsFirstLine;
    static boolean freshSave;
    static Font font;
    static int soundVolume;
    static boolean vibrationEnabled;
    static SceneNode activeSprite;
    static SceneNode overlaySprite;
    static SceneNode followTarget;
    static SceneNode menuSelectorSprite;
    static SceneNode menuScrollSprite;
    static int hudDirtyFlags;
    static int targetX;
    static int targetY;
    static int actorX;
    static int actorY;
    static int actionType;
    static int actionParam;
    static int actionTimer;
    static byte[] currentCommand;
    static int inputLockTimer;
    static int moveDirection;
    static int moveSpeed;
    static int hudState;
    static int hudTimer;
    static int pendingTarget;
    static int itemIndex;
    static int itemCount;
    static int selectedItem;
    static SceneNode effectSprite;
    static int progressLevel;
    static int savedProgressLevel;
    static int sessionCounter;
    static int cooldownTimer;
    static int[] configValues;
    static int layerOffsetX;
    static int layerOffsetY;
    static int eventTimer;
    static String playerName;
    static int currentPetId;
    static int overlayX;
    static int overlayY;
    static int[][] secondaryMatrix;
    static byte[] settingsBytes;
    static int pendingEvent;
    static int saveCounter;
    static int rewardCounter;
    static boolean sceneReady;
    static int trickCounter;
    static int feedCounter;
    static int playCounter;
    static boolean areaChangePending;
    static int currentArea;
    static int targetArea;
    static int previousArea;
    static int waitTicks;
    static byte[] stateFlags;
    static boolean saveLoaded;
    static Actor playerActor;
    static int messageTimer;
    static int hintTimer;
    static int overlayClipX;
    static int overlayClipY;
    static int overlayClipW;
    static int overlayClipH;
    static int[][] primaryMatrix;
    static boolean paused;
    static boolean skipOverlay;
    static Graphics drawGraphics;
    static byte[] keyStates;
    static int frameCounter;
    static boolean overlayFlipped = false;
    static long lastUpdateTime;

    /**
     * Runs one frame of the screen state machine selected by `screen`. Many set-up cases change
     * `screen` and then fall through on purpose into the next case, so the new screen is drawn in
     * the same frame. Every path out clears inUpdate, including the early returns.
     */
    static final void updateState() throws Exception {
        int keyIndex = 0;
        // Actor.levels is allocated by screen 0, so the null check keeps this off until that has
        // run. Area 6 is skipped.
        if (Actor.levels != null && screen == 33 && currentArea != 6) {
            Actor.reset();
        }
        // The gap is measured only on these screens. The -1 check makes the first measurement a
        // gap of 0.
        if (screen == 33 || screen == 35 || screen == 36 || screen == 34 || screen == 16 || screen == 24 || screen == 18 || screen == 20 || screen == 12 || screen == 14) {
            if (lastUpdateTime == -1L) {
                lastUpdateTime = System.currentTimeMillis();
            }
            // restart the sound after a long gap between two updates
            if (System.currentTimeMillis() - lastUpdateTime > 1500L) {
                GloftDOGZ.canvas.releaseSound();
                GloftDOGZ.canvas.restoreSound();
            }
            // Refreshed every frame on these screens only. A stay of more than 1.5 s on any other
            // screen (e.g. loading) therefore also restarts the sound on return.
            lastUpdateTime = System.currentTimeMillis();
        }
        switch (screen) {
            case 0: {
                // Sized 11 to match the stat slots 0..10 stepped through by the editor on screen
                // 37.
                GameCanvas.fonts = new Font[35];
                GameCanvas.splashImages = new Image[3];
                Actor.levels = new int[11];
                Actor.timers = new int[11];
                Actor.kinds = new byte[11];
                Actor.count = 0;
                ResourcePackLoader.openPack("/11");
                GameCanvas.settingsBytes = readByteArray(0);
                GameCanvas.primaryMatrix = readIntMatrix(1);
                GameCanvas.secondaryMatrix = readIntMatrix(2);
                GameCanvas.configValues = readIntArray(3);
                ResourcePackLoader.closePack();
                // With false, the result tells whether stored data was restored. When it was not,
                // the defaults below are set.
                final boolean loaded = transferRecordStore(false);
                if (!loaded) {
                    Actor.clearAll();
                    playerName = "";
                    progressLevel = 0;
                    // Kept equal to progressLevel; the main menu (screen 15) restores
                    // progressLevel from this copy.
                    savedProgressLevel = progressLevel;
                    sessionCounter = 0;
                    rewardCounter = 0;
                    playerName = "";
                    trickCounter = 0;
                    feedCounter = 0;
                    playCounter = 0;
                    // -1 means no pet; loading areas 1 and 3 then applies stat 6 = 300.
                    currentPetId = -1;
                    soundVolume = 2;
                    vibrationEnabled = false;
                    freshSave = true;
                    applySoundSettings();
                }
                sceneReady = false;
                cooldownTimer = 0;
                previousArea = -1;
                loadSplashImage(0);
                ResourcePackLoader.closePack();
                setScreen(1);
                break;
            }
            // No break: falls into case 2 so the splash is drawn in this same frame.
            case 1: {
                clearKeys();
                setScreen(2);
            }
            case 2: {
                GameCanvas.drawGraphics.setColor(5263464);
                GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                GameCanvas.drawGraphics.fillRect(0, 0, 128, 140);
                // Anchor 3 is HCENTER|VCENTER, so the image is centred on (64, 70), the middle of
                // the 128x140 area.
                GameCanvas.drawGraphics.drawImage(GameCanvas.splashImages[0], 64, 70, 3);
                setScreen(3);
                break;
            }
            // Screen 3 is the first boot and keeps the splash for screen 5. Screen 4 is the return
            // from play: it frees the level, saves and paints a plain background for screen 6.
            // Both reset loadStep and fall through, so setup step 0 runs this frame.
            case 3:
            case 4: {
                if (screen == 4) {
                    releaseLevel();
                    transferRecordStore(true);
                    GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                    GameCanvas.drawGraphics.setColor(5263464);
                    GameCanvas.drawGraphics.fillRect(0, 0, 128, 140);
                    setScreen(6);
                } else {
                    setScreen(5);
                }
                loadStep = 0;
            }
            case 5:
            case 6: {
                runSetupStep(loadStep++);
                if (fullRedraw) {
                    GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                    GameCanvas.drawGraphics.setColor(5263464);
                    GameCanvas.drawGraphics.fillRect(0, 0, 128, 140);
                    if (screen == 5)
                        GameCanvas.drawGraphics.drawImage(GameCanvas.splashImages[0], 64, 70, 3);
                }
                drawBar(64, 105, loadStep, 6);
                // Reached after steps 0..5. On the boot path the splash image is dropped and the
                // text screens follow. On the return path the main menu is entered.
                if (loadStep == 6) {
                    if (screen == 5) {
                        GameCanvas.splashImages[0] = null;
                        setScreen(7);
                    } else {
                        setScreen(15);
                        ResourcePackLoader.loadTables(0, 0, 1, 100, 0);
                    }
                }
                break;
            }
            case 7: {
                GameCanvas.font.setPalette(0);
                clearKeys();
                setScreen(8);
                // The text screen stays up for 3 s. Keys are cleared but not read in case 8, so
                // only time ends it.
                screenDeadline = System.currentTimeMillis() + 3000L;
            }
            case 8: {
                GameCanvas.drawGraphics.setColor(5263464);
                GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                GameCanvas.drawGraphics.fillRect(0, 0, 128, 140);
                final String entryName = ResourcePackLoader.getEntryName(1);
                final String stringWrapped = wrapText(entryName, 108);
                GameCanvas.font.drawMultiline(GameCanvas.drawGraphics, stringWrapped, 64, 70, 3);
                if (screenDeadline < System.currentTimeMillis()) {
                    setScreen(9);
                }
                break;
            }
            case 9: {
                GameCanvas.font.setPalette(0);
                clearKeys();
                setScreen(10);
                screenDeadline = System.currentTimeMillis() + 3000L;
            }
            case 10: {
                GameCanvas.drawGraphics.setColor(5263464);
                GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                GameCanvas.drawGraphics.fillRect(0, 0, 128, 140);
                // The first metrics byte is masked to read it as unsigned, e.g. a stored -116
                // gives 140; 10 is added as spacing.
                int lineHeight = (GameCanvas.font.metrics[0] & 0xFF) + 10;
                for (int i = 0; i < 3; ++i) {
                    GameCanvas.font.drawString(GameCanvas.drawGraphics, ResourcePackLoader.getEntryName(2 + i), 64, 40 + i * lineHeight, 17);
                }
                if (screenDeadline < System.currentTimeMillis()) {
                    setScreen(11);
                }
                break;
            }
            case 11: {
                menuIndex = 0;
                GameCanvas.font.setPalette(0);
                clearKeys();
                setScreen(12);
            }
            case 12: {
                GameCanvas.drawGraphics.setColor(5263464);
                GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                GameCanvas.drawGraphics.fillRect(0, 0, 128, 140);
                // As used here, positive means a choice was confirmed, negative means back, and
                // zero means neither.
                final int input = readCursorInput(2);
                if (input > 0) {
                    // Choice 0 keeps a nonzero volume or sets 2; choice 1 mutes.
                    if (menuIndex == 0) {
                        if (soundVolume == 0)
                            soundVolume = 2;
                    } else {
                        soundVolume = 0;
                    }
                    applySoundSettings();
                    ResourcePackLoader.togglePause(ResourcePackLoader.volume, false);
                    setScreen(13);
                }
                GameCanvas.font.drawString(GameCanvas.drawGraphics, ResourcePackLoader.getEntryName(0), 64, 35, 17);
                final int lineHeight = (GameCanvas.font.metrics[0] & 0xFF) + 1;
                for (int j = 0; j < 2; ++j) {
                    if (j == menuIndex)
                        GameCanvas.font.drawString(GameCanvas.drawGraphics, ">", 44, 70 + j * lineHeight, 20);
                    GameCanvas.font.drawString(GameCanvas.drawGraphics, ResourcePackLoader.getEntryName(19 + j), 54, 70 + j * lineHeight, 20);
                }
                break;
            }
            case 13: {
                GameCanvas.font.setPalette(4);
                ResourcePackLoader.loadTables(0, 0, 1, 100, 0);
                clearKeys();
                setScreen(14);
            }
            case 14: {
                GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                drawMenuBackground(GameCanvas.drawGraphics);
                GameCanvas.font.setPalette(2);
                // Blinks the prompt: shown on 3 of every 6 frames.
                if (frameCounter % 6 > 2)
                    GameCanvas.font.drawString(GameCanvas.drawGraphics, ResourcePackLoader.getEntryName(33), 64, 60, 3);
                // Any pressed key among indices 1..14 moves to the main menu; index 0 is ignored.
                keyIndex = 1;
                while (true) {
                    if (keyIndex >= 15) {
                        GameCanvas.inUpdate = false;
                        return;
                    }
                    if (GameCanvas.keyStates[keyIndex] < 0) {
                        break;
                    }
                    ++keyIndex;
                }
                setScreen(15);
                GameCanvas.inUpdate = false;
                return;
            }
            case 15: {
                progressLevel = savedProgressLevel;
                menuIndex = 0;
                menuSelectorSprite.setSequence(0);
                menuScrollSprite.setSequence(1);
                clearKeys();
                setScreen(16);
            }
            case 16: {
                final int input = readCursorInput(4);
                if (input > 0) {
                    switch (menuIndex) {
                        case 0: {
                            // With no progress, play starts in area 6; otherwise in area 0.
                            currentArea = progressLevel != 0 ? 0 : 6;
                            setScreen(29);
                            break;
                        }
                        case 1: {
                            setScreen(23);
                            break;
                        }
                        case 2: {
                            setScreen(25);
                            break;
                        }
                        // Item 3 opens the quit confirmation.
                        case 3: {
                            setScreen(17);
                            break;
                        }
                    }
                } else if (input == 0) {
                    // hidden key sequence; completing it enables the stat editor
                    switch (cheatStep) {
                        case 0: {
                            if (keyStates[9] < 0) {
                                ++cheatStep;
                                break;
                            }
                            // None of the sequence keys pressed: the step is kept. A wrong one of
                            // them resets to 0.
                            if (keyStates[8] >= 0 && keyStates[10] >= 0 && keyStates[7] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        }
                        case 1: {
                            if (keyStates[8] < 0) {
                                ++cheatStep;
                                break;
                            }
                            if (keyStates[9] >= 0 && keyStates[10] >= 0 && keyStates[7] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        }
                        case 2: {
                            if (keyStates[10] < 0) {
                                ++cheatStep;
                                break;
                            }
                            if (keyStates[9] >= 0 && keyStates[8] >= 0 && keyStates[7] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        }
                        case 3: {
                            if (keyStates[7] < 0) {
                                ++cheatStep;
                                break;
                            }
                            if (keyStates[9] >= 0 && keyStates[8] >= 0 && keyStates[10] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        }
                        case 4: {
                            if (keyStates[7] < 0) {
                                cheatStep = 0;
                                cheatEnabled = true;
                                // Mirrored into savedProgressLevel so the main menu does not undo
                                // it.
                                progressLevel = 33;
                                savedProgressLevel = progressLevel;
                                break;
                            }
                            if (keyStates[8] < 0) {
                                cheatStep = 0;
                                break;
                            }
                            if (keyStates[9] >= 0 && keyStates[10] >= 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        }
                    }
                }
                GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                drawMenuBackground(GameCanvas.drawGraphics);
                drawMenuPanel(2, 70, 124, 60, 14, 7);
                final int lineHeight = (GameCanvas.font.metrics[0] & 0xFF) + 1;
                for (int k = 0; k < 4; ++k) {
                    GameCanvas.font.setPalette(3);
                    GameCanvas.font.drawString(GameCanvas.drawGraphics, ResourcePackLoader.getEntryName(6 + k), 21, 78 + k * lineHeight, 20);
                }
                break;
            }
            // Shared by the quit confirmation (17 -> 18) and the data reset confirmation (19 ->
            // 20).
            case 17:
            case 19: {
                menuIndex = 0;
                menuSelectorSprite.setSequence(0);
                menuScrollSprite.setSequence(1);
                clearKeys();
                setScreen((screen == 17) ? 18 : 20);
            }
            case 18:
            case 20: {
                final int input = readCursorInput(2);
                if (input > 0) {
                    if (screen != 18) {
                        if (menuIndex == 1) {
                            try {
                                // The exception is ignored so the reset continues when no store
                                // exists.
                                RecordStore.deleteRecordStore("Dogz");
                            } catch (Exception ex) {
                            }
                            Actor.clearAll();
                            saveLoaded = false;
                            settingsBytes[4] = 25;
                            savedProgressLevel = 0;
                            progressLevel = savedProgressLevel;
                            saveCounter = 0;
                            sessionCounter = 0;
                            cooldownTimer = 0;
                            rewardCounter = 0;
                            trickCounter = 0;
                            feedCounter = 0;
                            playCounter = 0;
                            currentPetId = -1;
                            playerName = "";
                            // The reset defaults are written back at once, then a notice is shown.
                            transferRecordStore(true);
                            setScreen(48);
                            break;
                        } else {
                            // The cursor returns to the options row that opened this dialog.
                            menuIndex = 2;
                            setScreen(24);
                            break;
                        }
                    } else if (menuIndex != 1) {
                        menuIndex = 3;
                        setScreen(16);
                        break;
                    } else {
                        // No break: the dialog is drawn once more before screen 50 runs.
                        setScreen(50);
                    }
                } else if (input < 0) {
                    if (screen == 18) {
                        menuIndex = 3;
                        setScreen(16);
                    } else {
                        menuIndex = 2;
                        setScreen(24);
                    }
                    break;
                }
                GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                drawMenuBackground(GameCanvas.drawGraphics);
                final int lineHeight = (GameCanvas.font.metrics[0] & 0xFF) + 1;
                drawMenuPanel(2, 70, 124, 60, 14, 7 + 2 * lineHeight);
                GameCanvas.font.drawString(GameCanvas.drawGraphics, ResourcePackLoader.getEntryName(18), 64, 78, 17);
                // Rows show entry 20 and then 19, so index 1, the second row, is the choice that
                // acts.
                for (int l = 0; l < 2; ++l)
                    GameCanvas.font.drawString(GameCanvas.drawGraphics, ResourcePackLoader.getEntryName(19 + (1 - l)), 64, 78 + (l + 2) * lineHeight, 17);
                break;
            }
            case 23: {
                menuIndex = 0;
                menuSelectorSprite.setSequence(0);
                menuScrollSprite.setSequence(1);
                clearKeys();
                setScreen(24);
            }
            case 24: {
                final int input = readCursorInput(3);
                // Keys 3 and 4 act on the row directly, without a confirm.
                if (input > 0 || keyStates[3] < 0 || keyStates[4] < 0) {
                    switch (menuIndex) {
                        case 0: {
                            final int oldVolume = soundVolume;
                            // Only two levels are used: key 3 sets 0, while confirm or key 4 sets
                            // 2.
                            soundVolume = ((keyStates[3] < 0) ? 0 : 2);
                            applySoundSettings();
                            // The player is touched only when the level actually changed.
                            if (oldVolume != soundVolume)
                                ResourcePackLoader.togglePause(ResourcePackLoader.volume, true);
                            break;
                        }
                        case 1: {
                            // Reduces to: turn on only when off and key 4, 5 or 14 is pressed,
                            // with a 400 vibration as feedback. It turns off only through key 3
                            // while on, so other confirm keys leave it unchanged.
                            if ((keyStates[3] >= 0 || !vibrationEnabled) && (keyStates[4] < 0 || keyStates[5] < 0 || keyStates[14] < 0) && !vibrationEnabled) {
                                vibrationEnabled ^= true;
                                vibrate(400);
                            } else if (keyStates[3] < 0 && vibrationEnabled) {
                                vibrationEnabled ^= true;
                            }
                            break;
                        }
                        case 2: {
                            setScreen(19);
                            break;
                        }
                    }
                } else if (input < 0) {
                    // Leaving options saves the settings.
                    transferRecordStore(true);
                    setScreen(15);
                }
                GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                drawMenuBackground(GameCanvas.drawGraphics);
                drawMenuPanel(2, 70, 124, 60, 14, 7);
                final int lineHeight = (GameCanvas.font.metrics[0] & 0xFF) + 1;
                for (int row = 0; row < 3; ++row) {
                    GameCanvas.font.setPalette(3);
                    GameCanvas.font.drawString(GameCanvas.drawGraphics, ResourcePackLoader.getEntryName(10 + row), 21, 78 + row * lineHeight, 20);
                    String value = null;
                    switch (row) {
                        case 0: {
                            // Entry 20 - volume/2 gives 19 for volume 2 and 20 for volume 0. The
                            // arrow shows the direction the value can move.
                            value = "" + ((soundVolume > 0) ? "< " : "") + ResourcePackLoader.getEntryName(20 - soundVolume / 2) + ((soundVolume == 0) ? " >" : "");
                            break;
                        }
                        case 1: {
                            value = "" + (vibrationEnabled ? "< " : "") + ResourcePackLoader.getEntryName(19 + (vibrationEnabled ? 0 : 1)) + (vibrationEnabled ? "" : " >");
                            break;
                        }
                    }
                    if (value != null)
                        GameCanvas.font.drawString(GameCanvas.drawGraphics, value, 107, 78 + row * lineHeight, 24);
                }
                break;
            }
            case 25:
                {
                    GameCanvas.font.setPalette(0);
                    ResourcePackLoader.loadNames("/5", 1);
                    menuIndex = 0;
                    GameCanvas.creditLines = new String[51];
                    for (int line = 0; line < 51; ++line)
                    {
                        GameCanvas.creditLines[line] = ResourcePackLoader.getEntryName(line);
                    }
                    // Line 3 gets the MIDlet-Version application property appended.
                    GameCanvas.creditLines[3] += new StringBuffer(" ").append(((MIDlet) GloftDOGZ.instance).getAppProperty("MIDlet-Version")).toString();
                    creditsFirstLine = 0;
                    // Starts at the bottom edge of the 20..120 window.
                    creditsScrollY = 120;
                    clearKeys();
                    setScreen(26);
                }
            case 26:
                {
                    // Runs until key 13 is pressed. Then name set 0 is restored and the credit
                    // lines are released.
                    if (keyStates[13] >= 0) {
                        GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                        GameCanvas.drawGraphics.setColor(4013390);
                        GameCanvas.drawGraphics.fillRect(0, 0, 128, 20);
                        GameCanvas.drawGraphics.setColor(8553134);
                        GameCanvas.drawGraphics.fillRect(0, 20, 128, 100);
                        GameCanvas.drawGraphics.setColor(4013390);
                        GameCanvas.drawGraphics.fillRect(0, 120, 128, 20);
                        GameCanvas.drawGraphics.setClip(0, 20, 128, 100);
                        // Scrolls 2 per frame inside the 20..120 window. When y drops below 20
                        // (e.g. 18), it jumps back by one line height to 28 and the first line
                        // advances, so the visible lines do not move. Each line takes 5 frames.
                        // After all 51 lines the roll restarts at 120.
                        creditsScrollY -= 2;
                        if (creditsScrollY < 20) {
                            creditsScrollY += 10;
                            ++creditsFirstLine;
                            if (creditsFirstLine == GameCanvas.creditLines.length) {
                                creditsFirstLine = 0;
                                creditsScrollY = 120;
                            }
                        }
                        int y = creditsScrollY;
                        int line = creditsFirstLine;
                        // Draws lines 10 apart and stops after the first one placed below 120; the
                        // clip hides any part outside the window.
                        while (line < GameCanvas.creditLines.length) {
                            GameCanvas.font.drawString(GameCanvas.drawGraphics, GameCanvas.creditLines[line], 64, y, 33);
                            if ((y += 10) - 10 > 120) {
                                break;
                            }
                            ++line;
                        }
                        break;
                    }
                    ResourcePackLoader.loadNames("/5", 0);
                    GameCanvas.creditLines = null;
                    setScreen(15);
                    GameCanvas.inUpdate = false;
                    return;
                }
            case 27: {
                menuIndex = 0;
                clearKeys();
                setScreen(28);
            }
            case 28: {
                final int input = readCursorInput(7);
                if (input > 0) {
                    // The 7 rows select areas 0..6 directly.
                    currentArea = menuIndex;
                    setScreen(29);
                }
                GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                GameCanvas.drawGraphics.setColor(0);
                GameCanvas.drawGraphics.fillRect(0, 0, 128, 140);
                GameCanvas.font.setPalette(0);
                GameCanvas.font.drawString(GameCanvas.drawGraphics, ResourcePackLoader.getEntryName(24), 64, 10, 17);
                final int lineHeight = GameCanvas.font.metrics[0] & 0xFF;
                for (int row = 0; row < 7; ++row) {
                    if (row == menuIndex)
                        GameCanvas.font.drawString(GameCanvas.drawGraphics, ">", 34, 37 + row * lineHeight, 20);
                    GameCanvas.font.drawString(GameCanvas.drawGraphics, ResourcePackLoader.getEntryName(25 + row), 48, 37 + row * lineHeight, 20);
                }
                break;
            }
            case 29:
            case 30: {
                // Leaving any area other than 6 (screen 30) loads at once. Entering from the menu
                // (29), or leaving area 6, waits until ResourcePackLoader.isActive(1, true) is
                // false. With sound on it also waits until waitTicks has counted down to 0; with
                // sound off it does not.
                if (screen != 29 && (screen != 30 || previousArea != 6) || !ResourcePackLoader.isActive(1, true) && (waitTicks == 0 || soundVolume == 0)) {
                    if (screen == 29) {
                        releaseMenu();
                    } else if (screen == 30) {
                        releaseLevel();
                        transferRecordStore(true);
                    }
                    loadLayer(6);
                    loadLayer(27);
                    loadLayer(29);
                    ResourcePackLoader.closePack();
                    renderLayer(6, 0, true);
                    renderLayer(27, 1, false);
                    renderLayer(27, 5, true);
                    renderLayer(29, 0, true);
                    font = GameCanvas.fonts[27];
                    buildCharMap(0, GameCanvas.font);
                    ResourcePackLoader.closePack();
                    ResourcePackLoader.loadNames("/5", 3);
                    // Collected after the menu or level is freed and before the loading screen
                    // allocates.
                    System.gc();
                    activeSprite = new SceneNode(null, 0, 0, null);
                    loadStep = 0;
                    barTilesDrawn = 0;
                    setScreen(32);
                    break;
                }
                // A waitTicks of -1 means the countdown has not started. Once the channel is idle,
                // 10 more frames are waited before loading.
                if (waitTicks == -1 && !ResourcePackLoader.isActive(1, true)) {
                    waitTicks = 10;
                    break;
                }
                if (waitTicks > 0) {
                    waitTicks--;
                }
                break;
            }
            case 32: {
                // The background and tip are painted on the first step or a full redraw; otherwise
                // only the bar changes.
                if (loadStep == 0 || fullRedraw) {
                    GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                    GameCanvas.drawGraphics.setColor(17794);
                    GameCanvas.drawGraphics.fillRect(0, 0, 128, 22);
                    for (int band = 0; band < 16; ++band) {
                        // 16 bands blend from weight 0 to 240 of 256, so the second colour is
                        // never reached exactly. Each band is 7 high but spaced 104/16 = 6.5, so
                        // neighbours overlap with no gaps. Band 15 starts at 22 + 97 = 119 and
                        // ends at 126, where the bottom strip begins.
                        GameCanvas.drawGraphics.setColor(blendColor(4436735, 10672639, band * 256 / 16));
                        GameCanvas.drawGraphics.fillRect(0, 22 + band * 104 / 16, 128, 7);
                    }
                    GameCanvas.drawGraphics.setColor(17794);
                    GameCanvas.drawGraphics.fillRect(0, 126, 128, 14);
                    if (loadStep == 0) {
                        GameCanvas.loadingTitle = ResourcePackLoader.getEntryName(0);
                    }
                    GameCanvas.font.setPalette(5);
                    GameCanvas.font.drawString(GameCanvas.drawGraphics, GameCanvas.loadingTitle, 4, 134, 6);
                    drawPanel(14, 24, 100, 100, 16777215, false);
                    int tipIndex;
                    // Area 6 always shows tip entry 1; other areas use randomRange(2, 9).
                    if (currentArea == 6) {
                        tipIndex = 1;
                    } else {
                        tipIndex = ResourcePackLoader.randomRange(2, 9);
                    }
                    if (loadStep == 0) {
                        GameCanvas.loadingTip = ResourcePackLoader.getEntryName(tipIndex);
                        GameCanvas.loadingTip = prepareText(GameCanvas.loadingTip);
                        GameCanvas.loadingTip = wrapText(GameCanvas.loadingTip, 94);
                    }
                    GameCanvas.font.setPalette(1);
                    GameCanvas.font.drawString(GameCanvas.drawGraphics, GameCanvas.loadingTip, 64, 74, 3);
                    if (loadStep == 0) {
                        // The title and tip must be copied out before the name table is cleared;
                        // later full redraws reuse these copies.
                        ResourcePackLoader.clearNames();
                        System.gc();
                    }
                }
                if (fullRedraw) {
                    // A full redraw has just repainted the background, so the bar tiles must all
                    // be drawn again from zero.
                    barTilesDrawn = 0;
                }
                runLoadStep(loadStep++);
                // Maps the 23 load steps onto 14 bar tiles, e.g. step 12 gives 12*14/23 = 7 tiles
                // and step 23 gives 14. Only tiles not yet drawn are added. They go two per row,
                // with y = 10 + (n/2)*17 and frame n&1.
                final int tilesNeeded = loadStep * 14 / 23;
                if (tilesNeeded - barTilesDrawn > 0) {
                    while (barTilesDrawn < tilesNeeded) {
                        final int tileY = 10 + (barTilesDrawn / 2) * 17;
                        drawSpriteFrame(29, 0 + (barTilesDrawn & 1), 0, tileY, 11);
                        ++barTilesDrawn;
                    }
                }
                // After step 22 play starts. Area setup runs before the spawn set 14 + currentArea
                // is loaded and the area started.
                if (loadStep == 23) {
                    setScreen(33);
                    switch (currentArea) {
                        case 1:
                        case 3: {
                            if (currentPetId == -1) {
                                Actor.applyStat(6, 300);
                            }
                            break;
                        }
                        case 6: {
                            showMessage(1, 79, 80, 2, -1, 1, -1, -1);
                            break;
                        }
                    }
                    loadSpawn(14 + currentArea, 0);
                    startArea();
                    GameCanvas.loadingTip = null;
                    GameCanvas.loadingTitle = null;
                }
                break;
            }
            case 33:
            case 34:
            case 35:
            case 36: {
                if (cooldownTimer > 0) {
                    cooldownTimer--;
                }
                if (keyStates[14] < 0) {
                    // true is passed only from screens 33 and 34.
                    openPauseMenu(screen == 33 || screen == 34);
                }
                // Per-mode updates run only on screen 33, and only while inputLockTimer is
                // negative or a pending target is set.
                if (screen == 33 && (inputLockTimer < 0 || pendingTarget != -1)) {
                    // Pressing key 13 or 11 while a command exists and the game is not paused
                    // cancels the current action. It also swaps modes 0 and 1 instead of running
                    // the mode handler.
                    if (keyStates[13] >= 0 && keyStates[11] >= 0 || GameCanvas.currentCommand == null || paused) {
                        switch (playMode) {
                            case 0: {
                                // A nonzero stateFlags[0] suspends modes 0 and 1 here; it also
                                // skips the game update, scene update and map paint below.
                                if (stateFlags[0] == 0) {
                                    chooseAction();
                                }
                                break;
                            }
                            case 1: {
                                if (stateFlags[0] == 0) {
                                    updateMovement();
                                }
                                break;
                            }
                            case 2: {
                                updateActors();
                                break;
                            }
                            case 3: {
                                updateLoading();
                                break;
                            }
                            case 4: {
                                handleInput();
                                break;
                            }
                            case 5: {
                                updatePlayer();
                                break;
                            }
                            case 8: {
                                updateMovement2();
                                break;
                            }
                            case 10: {
                                handleDogInput();
                                break;
                            }
                            case 11: {
                                updateRunner();
                                break;
                            }
                        }
                    } else {
                        cancelAction();
                        // Mode 0 -> 1 faces 0 and spawns set 2. Mode 1 -> 0 faces 1 and marks HUD
                        // bits 0, 1 and 3 (0xB) dirty.
                        if (playMode == 0) {
                            setMenuMode(1);
                            GameCanvas.playerActor.facing = 0;
                            loadSpawn(2, 0);
                        } else if (playMode == 1) {
                            setMenuMode(0);
                            GameCanvas.playerActor.facing = 1;
                            hudDirtyFlags |= 0xB;
                        }
                    }
                } else if (screen != 33 && playMode == 1) {
                    // On the other play screens, mode 1 keeps HUD bits 0xB dirty every frame.
                    hudDirtyFlags |= 0xB;
                }
                if (screen == 33) {
                    updateSlide();
                }
                if (stateFlags[0] == 0 && stateFlags[5] != 0 && screen == 33 && currentPetId <= 0) {
                    Actor.refresh();
                    updateGame2();
                    checkPortalEntry();
                }
                updateWorld();
                if (stateFlags[0] == 0 && stateFlags[4] != 0) {
                    updateScene();
                }
                if (stateFlags[0] == 0) {
                    paintMap();
                }
                if (overlaySprite.currentSequence != -1 && !GameCanvas.skipOverlay) {
                    GameCanvas.drawGraphics.setClip(overlayClipX, overlayClipY, overlayClipW, overlayClipH);
                    if (followTarget != null) {
                        overlaySprite.posX = followTarget.posX;
                        overlaySprite.posY = followTarget.posY;
                    } else {
                        // One overlayX unit is 256 position units, e.g. overlayX 10 gives posX
                        // 2560; a followed target's position is copied as is.
                        overlaySprite.posX = overlayX << 8;
                        overlaySprite.posY = overlayY << 8;
                    }
                    if (GameCanvas.overlayFlipped) {
                        overlaySprite.paint(GameCanvas.drawGraphics);
                    } else {
                        overlaySprite.paintScaled(GameCanvas.drawGraphics);
                    }
                    overlaySprite.advance();
                    // The full-screen clip is restored for the HUD drawing that follows.
                    GameCanvas.drawGraphics.setClip(0, 0, 128, 140);
                }
                // Suppresses the overlay for one frame only.
                GameCanvas.skipOverlay = false;
                if (GameCanvas.effectSprite != null && effectSprite.currentSequence != -1) {
                    effectSprite.paintScaled(GameCanvas.drawGraphics);
                    effectSprite.advance();
                }
                redrawHud();
                drawLoadingBar();
                if (currentArea == 2) {
                    updateBonus();
                }
                renderLayerAt(1, GameCanvas.layerOffsetX, GameCanvas.layerOffsetY, false);
                updateScreen();
                updateOptionsMenu();
                if (screen == 33) {
                    // messageTimer counts down only while hintTimer is negative; both stop at -1.
                    if (GameCanvas.hintTimer >= 0) {
                        GameCanvas.hintTimer--;
                    } else if (GameCanvas.messageTimer >= 0) {
                        GameCanvas.messageTimer--;
                    }
                    // waitTicks also counts unpaused frames here once progressLevel is 9 or more.
                    if (progressLevel >= 9 && !paused) {
                        GameCanvas.waitTicks++;
                    }
                }
                // When stateFlags[0] is set and the target is the current area, the level is reset
                // in place without reloading. In area 5 with a pending event, startArea is held
                // back. Any other change records previousArea, which the wait rule for screen 30
                // reads, and reloads through screen 30.
                if (areaChangePending) {
                    if (stateFlags[0] != 0 && currentArea == targetArea) {
                        resetLevelState();
                        areaChangePending = false;
                        if (currentArea == 5 && pendingEvent != -1) {
                            break;
                        }
                        startArea();
                        break;
                    }
                    previousArea = currentArea;
                    currentArea = targetArea;
                    setScreen(30);
                }
                break;
            }
            case 37: {
                // The stat editor works only after the key sequence on the main menu.
                if (cheatEnabled) {
                    if (keyStates[14] < 0) {
                        setScreen(35);
                        menuIndex = 2;
                        // 127 marks HUD bits 0..6 dirty so the whole HUD is redrawn.
                        hudDirtyFlags = 127;
                        redrawHud();
                    } else if (keyStates[1] < 0) {
                        // Keys 1 and 2 wrap the cursor over the 11 slots 0..10.
                        menuIndex = ((menuIndex == 0) ? 10 : (menuIndex - 1));
                    } else if (keyStates[2] < 0) {
                        menuIndex = ((menuIndex == 10) ? 0 : (menuIndex + 1));
                    } else if (keyStates[3] > 0) {
                        // Steps of 100, clamped to 0..10000.
                        Actor.levels[menuIndex] -= 100;
                        if (Actor.levels[menuIndex] < 0) {
                            Actor.levels[menuIndex] = 0;
                        }
                        Actor.updateStat(menuIndex);
                    } else if (keyStates[4] > 0) {
                        Actor.levels[menuIndex] += 100;
                        if (Actor.levels[menuIndex] > 10000) {
                            Actor.levels[menuIndex] = 10000;
                        }
                        Actor.updateStat(menuIndex);
                    }
                    // Saved only while still on 37, so not in the frame that left through key 14.
                    if (screen == 37) {
                        Actor.save();
                    }
                }
                break;
            }
            case 48: {
                menuIndex = 0;
                clearKeys();
                // The notice closes after 12 frames or on key 5, then returns to the main menu on
                // item 1.
                GameCanvas.waitTicks = 12;
                setScreen(49);
            }
            case 49: {
                final int lineHeight = (GameCanvas.font.metrics[0] & 0xFF) + 1;
                drawMenuPanel(2, 70, 124, 60, 14, 7 + lineHeight);
                GameCanvas.font.drawString(GameCanvas.drawGraphics, ResourcePackLoader.getEntryName(32), 64, 77 + lineHeight, 17);
                --GameCanvas.waitTicks;
                if (keyStates[5] < 0 || GameCanvas.waitTicks == 0) {
                    menuIndex = 1;
                    setScreen(16);
                }
                break;
            }
            // Frees the level and saves before switching to screen -1.
            case 50: {
                releaseLevel();
                transferRecordStore(true);
                setScreen(-1);
                break;
            }
            default:
                break;
        }
        GameCanvas.inUpdate = false;
    }
}
