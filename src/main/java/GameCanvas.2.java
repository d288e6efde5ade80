import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// Main game canvas: frame loop, key input, stage triggers, view switching and sprite spawning.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int screenId;
    static boolean busy;
    static boolean dirty2 = true;
    static int counter;
    static int countdown2;
    static String menuTitle;
    static int currentMap;

    static Font[] sprites2;

    static int mapWidth2;
    static int mapHeight2;
    static int index;
    static int score;
    static int cameraTileX;
    static int cameraTileY;
    static int mode;
    static int cooldown;
    static int combo;
    static int pauseTimer;
    static SceneNode activeSprite;
    static int flags;
    static int delay;
    static int kills;
    static int popupY;
    static boolean hasSpawn;
    static int level;
    static int savedLevel;
    static int lastLevel;
    static int slideWidth;
    static boolean hasBonus;
    static boolean hasBoss;
    static short[] spawnOffsets;
    static byte[] audioData;
    static int audioIndex;
    static int bannerTimer;
    static int actionIndex;
    static int actionState;
    static SceneNode[] sprites;
    static int[] actorHealth;
    static int[] tileXs;
    static int[] tileYs;
    static int[] actorDirection;
    static int[] actorAttack;
    static int[] actorFlags;
    static int[] actorTimers;
    static int liveActors;
    static int auxValue;
    static int choiceA;
    static int choiceB;
    static int ammo;
    static boolean finalStage;
    static int health;
    static int bonusA;
    static int gameMode;
    static int prevMode;
    static int dirty;
    static byte[] keyState;
    static byte[] mapTiles;
    static Actor chaserActor;
    static Actor backdrop;
    static Actor flashAnimB;
    static Actor chaserEntity;
    static Actor itemRef;
    static Actor doorA;
    static boolean finished;
    static Actor exitAnimA;
    static Actor overlayRef;
    static Actor activeSprite2;
    static boolean paused;
    static Graphics graphics;
    private long lastFrameTime;

    /**
     * Snapshot of keys taken once per frame by updateKeys, so the game logic sees one stable value
     * for the whole frame.
     */
    static byte[] keyStates;
    /**
     * Per-key state indexed by mapKey's result (0 to 14). A positive value counts frames held, up
     * to 126; a negative value means released since the last frame; zero means idle.
     */
    static byte[] keys;
    static boolean paused2;

    static long now;
    private boolean running;
    static int frameCounter;
    static long frameDelta;
    private static long lastTime;
    static long totalTime;

    final void start() {
        // paused2 stops both drawing in run and logic in render until resume clears it.
        paused2 = true;
        busy = true;
        try {
            ResourcePackLoader.pauseClip(0);
        } catch (Exception _ex) {
        }
        clearKeys();
    }

    final void resume() {
        if (paused2) {
            paused2 = false;
        }
        lastFrameTime = System.currentTimeMillis();
        // Returning to these screens resets combo; the menu screens below reopen their menu
        // instead.
        if (screenId == 12 || screenId == 18 || screenId == 20 || screenId == 35 || screenId == 36 || screenId == 45 || screenId == 46) {
            combo = 0;
        } else if (screenId == 33 || screenId == 34 || screenId == 42 || screenId == 44) {
            try {
                toggleMenu(true);
            } catch (Exception _ex) {
            }
        }
        try {
            if (screenId >= 14 && screenId <= 26) {
                ResourcePackLoader.playClip(0, 0, 1, 100, 0);
            }
        } catch (Exception _ex) {
        }
        busy = true;
        dirty2 = true;
        clearKeys();
    }

    final void pause() {
        transferRecordStore(true);
        setScreen(-1);
    }

    public final void run() {
        try {
            setCommandListener(this);
            running = true;
            ResourcePackLoader.initClips(5);
            // The loop runs until screenId goes negative; pause and a failed frame both cause this
            // through setScreen(-1).
            while (screenId >= 0) {
                lastFrameTime = System.currentTimeMillis();
                // While paused2 is set, the loop keeps its 66 ms pace without drawing.
                if (!paused2) {
                    repaint();
                    serviceRepaints();
                }
                // Wait out the rest of a 66 ms frame.
                while (System.currentTimeMillis() - lastFrameTime < 66) {
                    Thread.yield();
                }
            }
            ResourcePackLoader.stopAllClips();
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
        }
        // Runs however the loop ends, including after an exception.
        GloftDOGZ.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        render(g);
    }

    final void render(Graphics g) {
        if (!running) {
            return;
        }
        if (paused2) {
            return;
        }
        now = System.currentTimeMillis();
        frameDelta = (now - lastTime);
        lastTime = now;
        // A clock that steps backward would give a negative delta, so 100 ms is used instead.
        if (frameDelta < 0) {
            frameDelta = 100L;
        }
        totalTime += frameDelta;
        frameCounter++;
        try {
            graphics = g;
            updateState();
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
            // An exception in a frame ends the game loop instead of repeating on every frame.
            setScreen(-1);
        }
        System.currentTimeMillis();
        // Runs after updateState, so the next frame's logic sees this frame's key events in
        // keyStates.
        updateKeys();
        dirty2 = false;
    }


    protected final void keyPressed(int keyCode) {
        int key;
        // Key 5 loads counter 2 of chaserActor. updateAI starts action 16 only once that counter
        // is back to 0 or below.
        if ((key = mapKey(keyCode)) == 5 && chaserActor != null) {
            chaserActor.counters[2] = 1200;
        }
        // A key still counted as held ignores further press events. A pending negative release is
        // reset first, so the new press starts at 1.
        if (keys[key] > 0) {
            return;
        }
        if (keys[key] < 0) {
            keys[key] = 0;
        }
        if (keys[key] < 126) {
            keys[key]++;
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        // Negating keeps the held count while marking the release; updateKeys clears it after one
        // snapshot.
        if (keys[key] > 0) {
            keys[key] *= -1;
        }
    }

    /**
     * Result 0 is the catch-all slot for unmapped codes. Game actions are tried first, then raw
     * codes, with digits 2, 4, 6, 8 and 5 matching the four directions and fire.
     */
    final int mapKey(int keyCode) {
        if (keyCode == 21) {
            return 13;
        } else if (keyCode == 22) {
            return 14;
        }
        // getGameAction can throw for codes it does not know; the raw-code table below still
        // applies.
        try {
            int mapped = 0;
            int action;
            if ((action = getGameAction(keyCode)) == 1) {
                return 1;
            } else if (action == 2) {
                return 3;
            } else if (action == 5) {
                return 4;
            } else if (action == 6) {
                return 2;
            } else if (action == 8) {
                return 5;
            }
        } catch (Exception _ex) {
        }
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
        }
        return 0;
    }

    final void updateKeys() {
        for (int key = 0; key < 15; key++) {
            keyStates[key] = keys[key];
            if (keys[key] != 0) {
                if (keys[key] < 0) {
                    keys[key] = 0;
                } else if (keys[key] < 126) {
                    keys[key]++;
                    // Keys 13 and 14 turn negative after their first frame. They report one frame
                    // held and then a release, even while still physically down.
                    if (key >= 13) {
                        keys[key] *= -1;
                    }
                }
            }
        }
    }


    static final void clearKeys() {
        for (int key = 0; key < 15; key++) {
            keyStates[key] = 0;
            keys[key] = 0;
        }
    }

    static final void updateGame2() {
        if (Actor.pending) {
            checkTrigger();
        }
        updateAI();
    }

    static final void checkTrigger() {
        // Triggers are checked only when no action is running and mode is 0 or 8.
        if (actionState != -1) {
            return;
        } else if (mode != 0 && mode != 8) {
            return;
        }
        // keyState[26] holds the trigger count. Each trigger takes 3 bytes of mapTiles, and its
        // third byte picks a coordinate pair in Actor.tileLookup; for example, tile 4 reads
        // entries 8 and 9.
        for (int trigger = 0; trigger < keyState[26]; trigger++) {
            byte tile = mapTiles[(trigger * 3) + 2];
            if (Actor.tileX != Actor.tileLookup[(tile << 1) + 0]) {
                continue;
            } else if (Actor.tileY != Actor.tileLookup[(tile << 1) + 1]) {
                continue;
            }
            int first = 0;
            int second = 0;
            // Only the first trigger on the actor's tile fires. A non-negative actionIndex marks a
            // trigger start, unlike changeState, which sets it to -1.
            actionIndex = trigger;
            actionState = 4;
            Actor.setState(0);
            if (activeSprite2 != null) {
                activeSprite2.stop();
                activeSprite2 = null;
            }
            if (overlayRef != null) {
                overlayRef.hide();
                overlayRef = null;
                break;
            } else {
                break;
            }
        }
    }

    static final void updateAI() {
        if (Actor.type == 21 || Actor.hidden) {
            return;
        } else if (backdrop != null && backdrop.flags != 1) {
            return;
        } else if (actionState == -1 && dirty >= 100 && gameMode != 2) {
            int nextAction;
            if (sprites2[21] == null || paused) {
                return;
            } else if (mode != 0 && mode != 8) {
                return;
            }
            nextAction = -1;
            byte state;
            byte threshold = keyState[2];
            // keyState[2] sets how negative a state must be: below 0 at threshold 0, -2 or below
            // at 1, exactly -3 at 2.
            if ((state = Actor.states[2]) < 0 && threshold == 0 || state <= -2 && threshold == 1 || state == -3 && threshold == 2) {
                nextAction = 12;
                // After this reset, dirty must reach 100 again before the next automatic action.
                dirty = 0;
            }
            if ((state = Actor.states[3]) < 0 && threshold == 0 || state <= -2 && threshold == 1 || state == -3 && threshold == 2) {
                nextAction = 11;
                dirty = 0;
            }
            // This check comes last, so action 16 overrides 11, and 11 overrides 12.
            if ((gameMode == 0 || gameMode == 1) && mode == 0 && Actor.states[7] < -2 && Actor.type != 21 && chaserActor.counters[2] <= 0 && Actor.type != 69) {
                Actor.adjustTimer(7, 3000);
                nextAction = 16;
            }
            if (nextAction == -1) {
                return;
            }
            if (activeSprite2 != null) {
                activeSprite2.stop();
                activeSprite2 = null;
            }
            if (overlayRef != null) {
                overlayRef.hide();
                overlayRef = null;
            }
            changeState(nextAction);
        } else {
            return;
        }
    }

    /**
     * Starts an automatic action that is not tied to a map trigger.
     */
    static final void changeState(int state) {
        actionIndex = -1;
        actionState = state;
        Actor.setState(0);
    }

    /**
     * Applies the first data entry for a trigger that matches the current level. Does nothing
     * while a slide runs or when the trigger is past the end of the table.
     */
    static final void loadSpawn(int trigger, int param) {
        if (slideWidth > 0) {
            return;
        } else if (trigger - 1 >= spawnOffsets.length) {
            return;
        }
        // trigger is 1-based. The offset points at a count byte followed by that many entries.
        int offset = spawnOffsets[trigger - 1];
        byte count = audioData[offset];
        offset++;
        // Each entry takes 9 bytes; only the first entry matching the current level is applied.
        for (int entry = 0; entry < count; entry++) {
            // Entry layout: stage (255 matches any level), flag bits, a 16-bit little-endian
            // message id, message argument, message style bits, view bits, then two view arguments
            // where 255 means use param.
            int base = offset + entry * 9;
            int stage;
            if ((stage = audioData[base] & 255) != level && stage != 255) {
                continue;
            }
            byte entryFlags;
            int bonus = (entryFlags = audioData[base + 1]) & 1;
            // Bit 3 fires once per savedLevel change. It starts a 3600 slide that makes further
            // calls return early until slideWidth drops, and it skips the rest of the entry.
            if ((entryFlags >> 3 & 1) != 0 && lastLevel != savedLevel) {
                slideWidth = 3600;
                lastLevel = savedLevel;
                showMessage(0, 142 + ResourcePackLoader.randomRange(0, 3), -1, 0, 5, 2, -1, -1);
                return;
            }
            if ((entryFlags >> 1 & 1) != 0) {
                delay++;
            }
            if ((entryFlags >> 2 & 1) != 0) {
                hasBoss = true;
            }
            int effect = entryFlags >> 4 & 3;
            int effectX = 0;
            int effectY = 0;
            if (effect == 1) {
                effectX = 43008;
                effectY = 43008;
            } else if (effect == 2) {
                effectX = 75776;
                effectY = 22528;
            }
            if (effect > 0) {
                addSprite(32, 0, 25, effectX, effectY, 0, 0, 0, 1);
            }
            // The high byte is sign-extended, so a high byte of 0x80 or more gives a negative id
            // and no message; bytes 0x10 and 0x01 give 272.
            int message = audioData[base + 2] & 255 | audioData[base + 3] << 8;
            byte messageArg = audioData[base + 4];
            byte messageFlags;
            int messageStyle = (messageFlags = audioData[base + 5]) & 7;
            // Bit 3 set gives audio index 0; clear gives -1.
            int audio = (messageFlags >> 3 & 1) - 1;
            // The stored kind is one higher than used. Values 1, 6 and 7 become kind 33 with
            // variants 2, 5 and 6; any other value passes through minus one, so 0 becomes -1.
            int messageKind = (messageFlags >> 4 & 15) - 1;
            int messageVariant = 0;
            switch (messageKind) {
                case 0:
                    messageKind = 33;
                    messageVariant = 2;
                    break;

                case 5:
                    messageKind = 33;
                    messageVariant = 5;
                    break;

                case 6:
                    messageKind = 33;
                    messageVariant = 6;
                    break;

                default:
                    break;
            }
            if (message > -1) {
                audioIndex = audio;
                if (bonus == 1) {
                    hasBonus = true;
                }
                showMessage(0, message, -1, 0, messageArg, messageStyle, messageKind, messageVariant);
                hasSpawn = true;
            } else {
                if (bonus == 1) {
                    level++;
                }
                if (hasBoss) {
                    savedLevel = level;
                    hasBoss = false;
                }
            }
            byte viewBits;
            int viewMode = (viewBits = audioData[base + 6]) & 7;
            int targetKind = viewBits >> 3 & 15;
            Actor target = null;
            switch (targetKind) {
                case 1:
                    target = flashAnimB;
                    break;

                case 2:
                    target = chaserEntity;
                    // Target kind 2 also sets flag bits 0, 1 and 3.
                    flags |= 11;
                    break;

                case 3:
                    target = chaserActor;
                    break;

                case 4:
                    target = itemRef;
                    break;

                case 5:
                    target = exitAnimA;
                    break;

                case 6:
                    target = doorA;
                    break;

                default:
                    break;
            }
            // This is bit 7 of a signed byte; masking with 1 keeps it 0 or 1 despite sign
            // extension.
            int viewFlag = viewBits >> 7 & 1;
            int viewArg1;
            if ((viewArg1 = audioData[base + 7] & 255) == 255) {
                viewArg1 = param;
            }
            int viewArg2;
            if ((viewArg2 = audioData[base + 8] & 255) == 255) {
                viewArg2 = param;
            }
            if (viewMode != 0) {
                if (viewMode == 5) {
                    clearViewTarget();
                    return;
                }
                setViewTarget(viewMode, target, viewArg1, viewArg2, viewFlag);
            }
            return;
        }
    }


    static final void updateMenu() {
        // The final stage in mode 0 skips every per-level view below.
        if (gameMode == 0 && finalStage) {
            addSprite(32, 0, 25, 43008, 43008, 0, 0, 0, 1);
            setViewTarget(3, null, 10, 10, 1);
            return;
        } else {
            switch (gameMode) {
                case 4:
                    bonusA = 0;
                    auxValue = 0;
                    choiceA = 0;
                    choiceB = 0;
                    startScreen(10, 131, health, 0, 132, 2);
                    break;

                case 5:
                    choiceB = choiceA = auxValue = -1;
                    startScreen(10, 139, health, 2, 140, 1);
                    break;

                default:
                    break;
            }
        }
        if (slideWidth > 0) {
            return;
        }
        int viewMode = -1;
        int viewArg1 = -1;
        int viewArg2 = -1;
        int viewFlag = 0;
        switch (gameMode) {
            default:
                break;

            case 0:
                switch (savedLevel) {
                    case 5:
                        viewMode = 3;
                        viewArg1 = 10;
                        viewArg2 = 5;
                        break;

                    case 9:
                        Actor.adjustTimer(2, -Actor.costs[2]);
                        break;

                    case 11:
                        Actor.adjustTimer(1, -Actor.costs[1]);
                        viewMode = 1;
                        viewArg1 = 1;
                        break;

                    case 13:
                        viewMode = 3;
                        viewArg1 = 7;
                        viewArg2 = 1;
                        break;

                    case 18:
                    case 25:
                        viewMode = 3;
                        viewArg1 = 11;
                        viewArg2 = 12;
                        break;

                    case 20:
                        // Falls through into case 21 after paying the cost, so 20 and 21 share the
                        // same view.
                        Actor.adjustTimer(4, -Actor.costs[4]);
                    case 21:
                        viewMode = 3;
                        viewArg1 = 0;
                        viewArg2 = 7;
                        break;

                    case 24:
                        openPopup(87, 2);
                        break;

                    case 26:
                        // Falls through into case 27, so 26 advances the level and then opens the
                        // same popup.
                        level++;
                        savedLevel = level;
                    case 27: {
                        int enabled = 0;
                        openPopup(91, 3);
                        break;
                    }

                    case 28: {
                        int enabled = 1;
                        // Popup 94 needs a health of at least 2.
                        if (health < 2) {
                            enabled = 0;
                        }
                        if (enabled != 0) {
                            openPopup(94, 2);
                        }
                        break;
                    }

                    case 29:
                        viewMode = 1;
                        viewArg1 = 3;
                        break;

                    case 30:
                        if (finished) {
                            openPopup(89, 2);
                        }
                        break;

                    case 31:
                        viewMode = 1;
                        viewArg1 = 4;
                        break;
                }
                break;

            case 1:
                if (level == 14 || level == 15 || level == 16 || level == 17) {
                    viewMode = 1;
                    viewArg1 = 2;
                }
                // A savedLevel match here overrides the view chosen from level above.
                switch (savedLevel) {
                    case 18:
                    case 25:
                        viewMode = 3;
                        viewArg1 = 5;
                        viewArg2 = 1;
                        break;
                    case 20:
                        viewMode = 3;
                        viewArg1 = 7;
                        viewArg2 = 20;
                        break;
                    case 29:
                        viewMode = 1;
                        viewArg1 = 3;
                        break;
                    case 31:
                        viewMode = 1;
                        viewArg1 = 4;
                        break;
                }
                break;

            case 3:
                switch (savedLevel) {
                    case 25:
                        viewMode = 3;
                        viewArg1 = 4;
                        viewArg2 = 0;
                        break;

                    case 26:
                        viewMode = 3;
                        viewArg1 = 12;
                        viewArg2 = 3;
                        break;
                }
                break;

        }
        if (viewMode > -1) {
            setViewTarget(viewMode, null, viewArg1, viewArg2, viewFlag);
        }
    }

    static final void updateTimers(boolean usePrevious) {
        int slot = 0;
        int currentMode;
        if (usePrevious) {
            currentMode = prevMode;
        } else {
            currentMode = gameMode;
        }
        // bannerTimer is set only while it is zero, so a running value is kept.
        if (bannerTimer == 0) {
            bannerTimer = currentMode;
        }
        // Decrements once per call and never goes below 0.
        if (currentMode == 0 && finalStage && ammo > 0) {
            ammo--;
        }
        if (currentMode == 1 && level < 18) {
            level = savedLevel;
        }
    }


    static final void initSprites() {
        int slot = 0;
        // Sixteen parallel slots: index i in every actor array describes sprites[i].
        sprites = new SceneNode[16];
        actorHealth = new int[16];
        tileXs = new int[16];
        tileYs = new int[16];
        actorDirection = new int[16];
        actorAttack = new int[16];
        actorFlags = new int[16];
        actorTimers = new int[16];
        for (slot = 0; slot < 16; slot++) {
            sprites[slot] = new SceneNode(null, 0, 0, null);
            sprites[slot].sequence = -1;
            actorHealth[slot] = 0;
            tileXs[slot] = 0;
            tileYs[slot] = 0;
            actorDirection[slot] = 0;
            actorAttack[slot] = 0;
            actorFlags[slot] = 0;
            actorTimers[slot] = 0;
        }
        liveActors = 0;
    }

    static final int addSprite(int spriteIndex, int sequence, int type, int posX, int posY, int velX, int velY, int nodeFlags, int timer) {
        int slot = 0;
        while (slot < 16) {
            // actorHealth holds the slot's type, with 0 meaning free; spawning type 0 would leave
            // the slot marked free.
            if (actorHealth[slot] == 0) {
                break;
            }
            slot++;
        }
        if (slot == 16) {
            // All 16 slots are in use. The caller gets -1 and nothing is spawned.
            return -1;
        }
        SceneNode node;
        node = sprites[slot];
        // With -1 the slot keeps the frames it used last.
        if (spriteIndex != -1) {
            node.frames = sprites2[spriteIndex];
        }
        node.flags = nodeFlags;
        node.index = 0;
        node.sequence = 0;
        node.frame = 0;
        node.frameTick = 0;
        node.mode = 0;
        if (sequence != -1) {
            node.setSequence(sequence);
        }
        // Flag 32 sets a per-type starting index and puts the node at the front through linkFirst.
        if ((node.flags & 32) != 0) {
            switch (type) {
                case 1:
                    node.index = 2;
                    break;

                case 2:
                    node.index = 3;
                    break;

                case 25:
                    node.index = 2;
                    break;

                case 3:
                case 4:
                    node.index = 0;
                    break;

                case 5:
                    node.index = 2;
                    break;

                case 9:
                    node.index = 2;
                    break;

                case 10:
                    node.index = 1;
                    break;

                case 13:
                    node.index = 0;
                    break;

                case 16:
                case 17:
                    node.index = 0;
                    break;

                case 18:
                case 19:
                case 20:
                    node.index = 2;
                    break;

                case 32:
                case 21:
                    node.index = 1;
                    break;

                case 30:
                    node.index = -1;
                    break;

                case 31:
                    node.index = 5;
                    break;

            }
            linkFirst(node);
        }
        actorHealth[slot] = type;
        actorFlags[slot] = 0;
        tileXs[slot] = posX;
        tileYs[slot] = posY;
        // Velocities are stored shifted left by 8, so 3 becomes 768.
        actorDirection[slot] = velX << 8;
        actorAttack[slot] = velY << 8;
        actorTimers[slot] = timer;
        if (type == 5) {
            // Type 5 stores a frame number randomRange(20, 80) frames ahead of the current one.
            actorFlags[slot] = frameCounter + ResourcePackLoader.randomRange(20, 80);
        } else if (type == 10 && sequence == -1) {
            // Type 10 without a sequence gets -1 in both its flags and its sequence.
            actorFlags[slot] = -1;
            node.sequence = -1;
        } else if (type == 12) {
            actorFlags[slot] = 10;
        }
        return slot;
    }

}
