import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so only one level or title screen is live at a time. The load steps
 * fill these fields and the unload methods null them again so the heap can reclaim them.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static boolean levelRunning;
    static long lastTime;
    static int loadStep;
    static int loadIndex;
    static int frameCount;
    static int tickCount;
    static Image[] screenImages;
    static SpriteSheet[] spriteSheets;
    static byte[] tileMap;
    static int mapWidth;
    static int mapHeight;
    static Image[] tileImages;
    static Image bufferImage;
    static int cursorX;
    static int cursorY;
    static int keyStates;
    static int keyPressed;
    static int menuIndex;
    static int menuCount;
    static int timerCount;
    static int frameDelay;
    static char[] textChars;
    static StringBuffer textBuffer;
    static SpriteSheet fontSheet;
    static Sprite hudSprite;
    static Sprite iconSprite;
    static Sprite dialogFrameSprite;
    static Sprite titleSprite;
    static Sprite titleShadowSprite;
    static Sprite logoSprite;
    static Sprite logoBackSprite;
    static int hudValue;
    static int hudOffset;
    static int hudTimer;
    static int hudCounter;
    static int hudPhase;
    static int hudInterval;
    static int hudSelection;
    static int bonusCount;
    static int bonusIndex;
    static byte[] hudData;
    static Sprite markerSprite;
    static Sprite arrowSprite;
    static int markerTarget;
    static int markerFrame;
    static int arrowTarget;
    static int arrowFrame;
    static boolean goalReached;
    static boolean playerDead;
    static Sprite dialogSprite;
    static boolean switchOn;
    static boolean doorOpen;
    static Sprite statusSprite;
    static int statusTimer;
    static Entity targetEntity;
    static int replayLevel;
    static Sprite gaugeSprite;
    static int gaugeTarget;
    static int gaugeSteps;
    static boolean gaugeFull;
    static int gaugeDirection;
    static Sprite bonusSprite;
    static int bonusTimer;
    static Sprite timerSprite;
    static int timerValue;
    static int timerTicks;
    static int timerWarning;
    static int rivalEnergy;
    static int timerAlarm;
    static int[] trailX;
    static int[] trailY;
    static Entity leftEntity;
    static Entity rightEntity;
    static Sprite effectSprite;
    static int effectTimer;
    static int pathTarget;
    static int pathStep;
    static Sprite[] particles;
    static int[] particleX;
    static int[] particleY;
    static int[] particleDX;
    static int[] particleDY;
    static int[] particleLife;
    static int[] particleType;
    static int[] particleFrame;
    static int particleCount;
    static byte[] collisionMap;
    static int cameraX;
    static int cameraY;
    static int cameraMaxX;
    static int cameraMaxY;
    static int viewWidth;
    static int viewHeight;
    static Sprite spriteList;
    static boolean nightMode;
    static int playerSkin;
    static int stageVariant;
    static boolean newGame;
    static boolean levelCleared;
    static int level;
    static int lastEvent;
    static int entryPoint;
    static byte[] spriteIds;
    static byte[] soundIds;
    static byte[] levelInfo;
    static Entity guard;
    static Entity player;
    static Entity npc;
    static Entity leverItem;
    static Entity leverTarget;
    static Entity keyItem;
    static Entity keyTarget;
    static Entity coinItem;
    static Entity coinTarget;
    static Entity bombItem;
    static Entity bombTarget;
    static Entity tutorialItem;
    static Entity tutorialTarget;
    static Entity rival;
    static Entity companion;
    static Entity flagItem;
    static Entity flagTarget;
    static Entity goal;
    static Sprite overlaySprite;
    static Entity cameraTarget;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static Entity heldItem;
    static Entity touchedItem;
    static int pendingAction;
    static int pendingX;
    static int pendingY;
    static boolean actionQueued;

    // Each tile index selects a 4-bit collision value packed two per byte.
    static final void loadCollisionMap(int i1) throws Exception {
        // Reads tileMap, mapWidth and mapHeight, so the level's tile map must already be loaded.
        // The result uses the same row-major layout as tileMap: index x + y * mapWidth.
        ResourceLoader.open("/4");
        byte[] bs = ResourceLoader.readBlock(i1);
        collisionMap = new byte[mapWidth * mapHeight];
        for (int i2 = 0; i2 < mapHeight; i2++) {
            for (int i3 = 0; i3 < mapWidth; i3++) {
                int i4 = i3 + i2 * mapWidth;
                int i5 = tileMap[i4] & 0xff;
                // Two tiles share each byte: an even tile index takes the high nibble and an odd
                // one the low nibble. For tile 5, that is the low nibble of byte 2.
                byte b1 = bs[i5 >> 1];
                int i6;
                if ((i5 & 1) != 0) {
                    i6 = b1 & 0xf;
                } else {
                    i6 = b1 >> 4 & 0xf;
                }
                collisionMap[i2 * mapWidth + i3] = (byte) i6;
            }
        }
        ResourceLoader.close();
    }

    // Maps A-Z, 0-9 and the special characters to glyph indices of the font sheet.
    static final void buildCharMap(int i1, SpriteSheet la) {
        // Characters with no mapping stay 0. A special character that is also a letter or digit
        // overwrites that earlier entry.
        la.charMap = new byte[256];
        for (int i2 = 65; i2 <= 90; i2++) {
            la.charMap[i2] = (byte) (i2 - 65 + 1);
        }
        for (int i2 = 48; i2 <= 57; i2++) {
            la.charMap[i2] = (byte) (i2 - 48 + 26 + 1);
        }
        for (int i2 = 0; i2 < specialChars.length; i2++) {
            // Masking with 0xff keeps the index inside the 256-entry table. Special glyphs start
            // at 37, right after the 26 letters (1-26) and the 10 digits (27-36).
            la.charMap[specialChars[i2] & 0xff] = (byte) (37 + i2);
        }
    }

    /**
     * Each call runs one loading stage and then collects garbage, which keeps peak heap use low.
     * Later stages rely on earlier ones. Stage 2 needs the header from stage 0. Stage 5 reuses the
     * spriteIds that stage 1 walked. Stage 14 aims the camera at entities created in stages 10 and
     * 11.
     */
    static final void loadLevelStep(int i1) throws Exception {
        switch (i1) {
            case 0:
                // A replay of this same level is cleared here. Later checks of replayLevel <= 0
                // then treat it as a normal start and spawn the player and the others.
                if (replayLevel > 0 && replayLevel == level) {
                    replayLevel = 0;
                }
                // Fills levelInfo, which every later stage reads by fixed index.
                loadLevelHeader(level);
                initLevelState();
                if (level == 3) {
                    ResourceLoader.open("/11");
                    byte[] bs = readResource(4);
                    ResourceLoader.close();
                    // Records are 3 bytes: entry id, tile x, tile y. A record matching entryPoint
                    // overrides the player spawn tile in levelInfo[31..32]. The last match wins,
                    // and a trailing partial record is ignored.
                    for (int i2 = 0; i2 < bs.length / 3; i2++) {
                        if (bs[i2 * 3] == entryPoint) {
                            levelInfo[31] = bs[i2 * 3 + 1];
                            levelInfo[32] = bs[i2 * 3 + 2];
                        }
                    }
                }
                levelRunning = false;
                levelCleared = false;
                lastEvent = -1;
                switchOn = false;
                doorOpen = false;
                goalReached = false;
                playerDead = false;
                // The sheet variant for sprite 15 in stage 5 comes from stageVariant, so it
                // changes with each new game begun at level 0.
                if (level == 0 && newGame) {
                    stageVariant++;
                }
                break;
            case 1:
                {
                    byte b1;
                    loadSprite(b1 = spriteIds[loadIndex++]);
                    new StringBuffer().append("after sprite [").append(b1).append("] loading").toString();
                    if (loadIndex < spriteIds.length) {
                        // Stepping loadStep back makes the next call repeat this stage, so one
                        // sprite id is handled per call. loadIndex is reset once the list is done,
                        // because stages 5 and 6 start from index 0.
                        loadStep--;
                        break;
                    }
                    ResourceLoader.close();
                    loadIndex = 0;
                    break;
                }
            case 2:
                {
                    byte b1 = levelInfo[20];
                    byte b2 = levelInfo[23];
                    byte b3 = levelInfo[21];
                    int i2 = 0;
                    // The tileset and tile map come from the same open resource. It is closed
                    // before loadCollisionMap opens its own, and that call needs tileMap to be set
                    // already.
                    loadTileset(b1);
                    // An index of -1 in levelInfo means the level has no tile map or no collision
                    // map.
                    if (b3 != -1) {
                        tileMap = readResourceRange(b3, b3 + 1);
                    }
                    ResourceLoader.close();
                    if (b2 != -1) {
                        loadCollisionMap(b2);
                    }
                    break;
                }
            case 3:
                prepareSprites();
                loadIndex = 0;
                break;
            case 4:
                if (levelInfo[0] == 0 && levelInfo[5] != 0 && replayLevel <= 0) {
                    Entity.loadResources();
                }
                break;
            case 5:
                {
                    byte b1;
                    // Choice of sheet variant: sprite 27 uses 1, and sprite 3 uses the level
                    // number. Sprite 15 uses stageVariant, and sprites 0-2 use playerSkin. Sprite
                    // 1 on level 6 builds variants 0 and 2, and sprite 2 on level 4 builds
                    // variants 0-5.
                    if ((b1 = spriteIds[loadIndex++]) == 27) {
                        buildSprite(b1, 1, true);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                    } else if (b1 == 1 && level == 6) {
                        buildSprite(b1, 0, false);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                        buildSprite(b1, 2, false);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                    } else if (b1 == 2 && level == 4) {
                        for (int i2 = 0; i2 < 6; i2++) {
                            buildSprite(b1, i2, i2 == 5);
                            new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                        }
                    } else if (b1 == 3) {
                        buildSprite(b1, level, true);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                    } else if (b1 == 15) {
                        buildSprite(b1, stageVariant, true);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                    } else if (b1 != 2 && b1 != 1 && b1 != 0) {
                        buildSprite(b1, 0, true);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                    } else {
                        buildSprite(b1, playerSkin, true);
                        new StringBuffer().append("after sprite [").append(b1).append("] build").toString();
                    }
                    if (loadIndex < spriteIds.length) {
                        loadStep--;
                        break;
                    }
                    loadIndex = 0;
                    // spriteIds is dropped once every sprite is built, so stages 1 and 5 cannot
                    // run again until a new header is loaded.
                    spriteIds = null;
                    System.gc();
                    break;
                }
            case 6:
                {
                    // Levels without sounds skip this stage entirely.
                    if (soundIds == null) {
                        break;
                    }
                    byte b1 = soundIds[loadIndex++];
                    ResourceLoader.loadSound("/10", b1);
                    new StringBuffer().append("after sound [").append(b1).append("] loading").toString();
                    if (loadIndex < soundIds.length) {
                        loadStep--;
                        break;
                    }
                    ResourceLoader.close();
                    loadIndex = 0;
                    break;
                }
            case 7:
                ResourceLoader.loadImage("/5", 2);
                loadIndex = 0;
                break;
            case 8:
                ResourceLoader.loadImageRange("/6", 0, 1, -1);
                break;
            case 9:
                fontSheet = spriteSheets[27];
                buildCharMap(0, fontSheet);
                ResourceLoader.close();
                break;
            case 10:
                if (levelInfo[3] != 0 && replayLevel <= 0) {
                    npc = new Entity(3, 6);
                    // The npc and guard are only spawned on a fresh start, not while replaying
                    // another level.
                    npc.place(0, 93, 107);
                }
                if (levelInfo[4] != 0 && replayLevel <= 0) {
                    guard = new Entity(0, 6);
                    guard.place(0, 0, 0);
                }
                if (levelInfo[5] != 0 && replayLevel <= 0) {
                    byte b1 = levelInfo[31];
                    byte b2 = levelInfo[32];
                    // Tile coordinates become the centre of a 16-pixel tile, so tile 5 maps to 5 *
                    // 16 + 8 = 88.
                    int i2 = b1 * 16 + 8;
                    int i3 = b2 * 16 + 8;
                    int i4 = 0;
                    int i5 = 0;
                    int i6;
                    int i7;
                    // The player's type depends on the level. resetLevel repeats this choice, so
                    // the two places must stay in step.
                    if (level == 4) {
                        i6 = 20;
                        i7 = 2;
                    } else if (level == 5) {
                        i6 = 23;
                        i7 = 2;
                    } else {
                        i6 = 1;
                        i7 = 8;
                    }
                    player = new Entity(i6, i7);
                    player.place(0, i2, i3);
                }
                if (levelInfo[0] == 0 && replayLevel <= 0) {
                    Entity.reset();
                    Entity.enabled = false;
                    pathTarget = -1;
                    pathStep = -1;
                }
                break;
            case 11:
                {
                    byte b1 = levelInfo[29];
                    byte b2 = levelInfo[30];
                    // Every target entity below is placed at the tile in levelInfo[29..30], and
                    // the rival at levelInfo[27..28]. Items start at -1, -1.
                    int i2 = b1 * 16 + 8;
                    int i3 = b2 * 16 + 8;
                    byte b3 = levelInfo[27];
                    byte b4 = levelInfo[28];
                    int i4 = b3 * 16 + 8;
                    int i5 = b4 * 16 + 8;
                    if (levelInfo[7] != 0) {
                        leverItem = new Entity(4, 2);
                        leverItem.place(0, -1, -1);
                        leverTarget = new Entity(5, 2);
                        leverTarget.place(0, i2, i3);
                    }
                    if (levelInfo[8] != 0) {
                        keyItem = new Entity(6, 2);
                        keyItem.place(0, -1, -1);
                        keyTarget = new Entity(7, 2);
                        keyTarget.place(0, i2, i3);
                    }
                    if (levelInfo[9] != 0) {
                        bombItem = new Entity(10, 2);
                        bombItem.place(0, -1, -1);
                        bombTarget = new Entity(11, 2);
                        bombTarget.place(0, i2, i3);
                    }
                    if (level == 0 || level == 1) {
                        tutorialItem = new Entity(25, 2);
                        tutorialItem.place(0, -1, -1);
                        tutorialTarget = new Entity(26, 2);
                        tutorialTarget.place(0, i2, i3);
                    }
                    if (levelInfo[10] != 0) {
                        coinItem = new Entity(8, 2);
                        coinItem.place(0, -1, -1);
                        coinTarget = new Entity(9, 2);
                        coinTarget.place(0, i2, i3);
                    }
                    if (levelInfo[11] != 0) {
                        rival = new Entity(13, 1);
                        rival.place(0, i4, i5);
                    }
                    if (levelInfo[12] != 0) {
                        // The companion starts two tiles left of the player spawn. A spawn at tile
                        // (10, 4) puts it at pixel (136, 72).
                        int i6 = levelInfo[31] - 2;
                        byte b5 = levelInfo[32];
                        int i7 = i6 * 16 + 8;
                        int i8 = b5 * 16 + 8;
                        companion = new Entity(14, 1);
                        companion.place(0, i7, i8);
                        rivalEnergy = 100;
                    }
                    if (levelInfo[13] != 0) {
                        effectSprite = new Sprite(null, 0, 0, null);
                        effectTimer = 0;
                    }
                    if (levelInfo[14] != 0) {
                        flagItem = new Entity(16, 1);
                        flagItem.place(0, -1, -1);
                        flagTarget = new Entity(17, 1);
                        flagTarget.place(0, i2, i3);
                    }
                    if (levelInfo[15] != 0) {
                        goal = new Entity(19, 1);
                        goal.place(0, i2, i3);
                    }
                    heldItem = null;
                    touchedItem = null;
                    break;
                }
            case 12:
                pendingAction = -1;
                pendingX = -1;
                pendingY = -1;
                actionQueued = false;
                if (level == 6) {
                    // Level 6 is the only level that plays in mode 2.
                    setPlayMode(2);
                } else {
                    setPlayMode(0);
                }
                // A negative replayLevel on level 3 runs script 8, level 2 runs script 10, and
                // every other case runs script 0.
                if (replayLevel < 0 && level == 3) {
                    startScript(8);
                    break;
                }
                if (level == 2) {
                    startScript(10);
                    break;
                }
                startScript(0);
                break;
            case 13:
                if (levelInfo[0] == 0 && replayLevel <= 0) {}
                break;
            case 14:
                nightMode = levelInfo[24] != 0;
                // Without levelInfo[5] no camera target is set, and the camera stays at the
                // top-left corner.
                if (levelInfo[5] != 0) {
                    if (levelInfo[0] != 0 && replayLevel <= 0) {
                        setCameraTarget(player, 0, 0);
                    } else if (replayLevel < 0 && level == 3) {
                        setCameraTarget(companion, 0, 0);
                    } else if (level == 2) {
                        setCameraTarget(flagTarget, 0, 0);
                    } else {
                        setCameraTarget(rival, 0, 0);
                    }
                }
                cameraX = 0;
                cameraY = 0;
                // Camera coordinates are fixed point with 8 fraction bits.
                if (cameraTarget != null) {
                    // 24576 and 20480 are 96 and 80 pixels: half of a 192 by 160 view, so the
                    // target ends up centred.
                    cameraX = cameraTarget.x + cameraOffsetX - 24576;
                    cameraY = cameraTarget.y + cameraOffsetY - 20480;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
                // The subtraction happens before the shift. For a 20-tile-wide map, (320 - 192) <<
                // 8 = 32768.
                cameraMaxX = mapWidth * 16 - 192 << 8;
                cameraMaxY = mapHeight * 16 - 160 << 8;
                // A map smaller than the view gives a negative maximum. Clamping it to 0 pins the
                // camera to the origin.
                if (cameraMaxX < 0) {
                    cameraMaxX = 0;
                }
                if (cameraMaxY < 0) {
                    cameraMaxY = 0;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                } else if (cameraX > cameraMaxX) {
                    cameraX = cameraMaxX;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                } else if (cameraY > cameraMaxY) {
                    cameraY = cameraMaxY;
                }
                // The view is the smaller of 128 by 110 and 11 pixels per tile. A 10-tile-wide map
                // gets a view width of 110.
                viewWidth = 128 < mapWidth * 11 ? 128 : mapWidth * 11;
                viewHeight = 110 < mapHeight * 11 ? 110 : mapHeight * 11;
                break;
            case 15:
                {
                    hudValue = 127;
                    hudTimer = 0;
                    hudCounter = 0;
                    hudPhase = 0;
                    hudSprite = new Sprite(spriteSheets[3], 0, 0, null);
                    hudSprite.state = -1;
                    iconSprite = new Sprite(spriteSheets[6], 0, 0, null);
                    iconSprite.state = -1;
                    overlaySprite = new Sprite(spriteSheets[33], 0, 0, null);
                    overlaySprite.state = -1;
                    hudInterval = 25;
                    hudSprite.setAnimation(0);
                    hudSprite.update();
                    hudSelection = -1;
                    markerSprite = new Sprite(spriteSheets[3], 0, 0, null);
                    arrowSprite = new Sprite(spriteSheets[4], 0, 0, null);
                    markerSprite.state = -1;
                    arrowSprite.state = -1;
                    markerTarget = -1;
                    arrowTarget = -1;
                    markerFrame = -1;
                    arrowFrame = -1;
                    break;
                }
            case 16:
                bonusCount = 0;
                bonusIndex = -1;
                if (levelInfo[16] != 0) {
                    bonusSprite = new Sprite(spriteSheets[9], 0, 0, null);
                    bonusSprite.state = -1;
                    bonusTimer = 0;
                }
                break;
            case 17:
                if (levelInfo[17] != 0) {
                    gaugeSprite = new Sprite(spriteSheets[8], 11, 150, null);
                    gaugeSprite.state = -1;
                }
                gaugeTarget = -1;
                gaugeSteps = 4;
                gaugeFull = false;
                gaugeDirection = 1;
                break;
            case 18:
                if (levelInfo[18] != 0) {
                    timerSprite = new Sprite(spriteSheets[7], 0, 0, null);
                    timerSprite.state = -1;
                }
                timerValue = 0;
                timerTicks = 0;
                timerWarning = -1;
                timerAlarm = -1;
                break;
            case 19:
                setupPath(0);
                if (levelInfo[19] != 0 && replayLevel <= 0) {
                    // The trail holds 12 entries, and level 3 starts the follow with the same
                    // count.
                    trailX = new int[12];
                    trailY = new int[12];
                    if (level == 3) {
                        setupPath(4);
                        // Links the companion to the player on level 3, so both must have been
                        // created in stages 10 and 11.
                        linkEntities(companion, player);
                        beginFollow(12);
                    }
                }
                break;
            case 21:
                clearParticles();
                particleCount = 0;
                statusSprite = new Sprite(spriteSheets[31], 0, 0, null);
                statusTimer = 0;
                targetEntity = null;
                break;
            case 22:
                if (levelInfo[25] != 0) {
                    setupBackgroundEffect();
                }
                if (levelInfo[26] != 0) {
                    setupForegroundEffect();
                }
                break;
            default:
                break;
        }
        System.gc();
    }

    static final void unloadLevel() throws Exception {
        // Sounds are freed by the ids in soundIds, so soundIds has to still be set at this point.
        shutdown(true);
        if (soundIds != null) {
            for (int i1 = 0; i1 < soundIds.length; i1++) {
                ResourceLoader.freeSound(soundIds[i1]);
            }
            soundIds = null;
        }
        tileMap = null;
        if (tileImages != null) {
            for (int i1 = 0; i1 < tileImages.length; i1++) {
                tileImages[i1] = null;
            }
            tileImages = null;
        }
        // The loop rereads spriteList after each call, so removeSprite must unlink the head
        // sprite. If it does not, the loop never ends.
        for (Sprite sprite = spriteList; sprite != null; sprite = spriteList) {
            removeSprite(sprite);
        }
        spriteList = null;
        fontSheet = null;
        markerSprite = null;
        arrowSprite = null;
        hudData = null;
        hudSprite = null;
        iconSprite = null;
        dialogFrameSprite = null;
        titleSprite = null;
        titleShadowSprite = null;
        dialogSprite = null;
        textChars = null;
        textBuffer = null;
        overlaySprite = null;
        effectSprite = null;
        bonusSprite = null;
        gaugeSprite = null;
        timerSprite = null;
        trailX = null;
        trailY = null;
        leftEntity = null;
        rightEntity = null;
        statusSprite = null;
        collisionMap = null;
        levelInfo = null;
        cameraTarget = null;
        heldItem = null;
        touchedItem = null;
        targetEntity = null;
        if (guard != null) {
            guard.dispose();
            guard = null;
        }
        if (player != null) {
            player.dispose();
            player = null;
        }
        if (npc != null) {
            npc.dispose();
            npc = null;
        }
        if (leverItem != null) {
            leverItem.dispose();
            leverItem = null;
        }
        if (leverTarget != null) {
            leverTarget.dispose();
            leverTarget = null;
        }
        if (keyItem != null) {
            keyItem.dispose();
            keyItem = null;
        }
        if (keyTarget != null) {
            keyTarget.dispose();
            keyTarget = null;
        }
        if (coinItem != null) {
            coinItem.dispose();
            coinItem = null;
        }
        if (coinTarget != null) {
            coinTarget.dispose();
            coinTarget = null;
        }
        if (bombItem != null) {
            bombItem.dispose();
            bombItem = null;
        }
        if (bombTarget != null) {
            bombTarget.dispose();
            bombTarget = null;
        }
        if (tutorialItem != null) {
            tutorialItem.dispose();
            tutorialItem = null;
        }
        if (tutorialTarget != null) {
            tutorialTarget.dispose();
            tutorialTarget = null;
        }
        if (rival != null) {
            rival.dispose();
            rival = null;
        }
        if (companion != null) {
            companion.dispose();
            companion = null;
        }
        if (flagItem != null) {
            flagItem.dispose();
            flagItem = null;
        }
        if (flagTarget != null) {
            flagTarget.dispose();
            flagTarget = null;
        }
        if (goal != null) {
            goal.dispose();
            goal = null;
        }
        if (particles != null) {
            for (int i1 = 0; i1 < particles.length; i1++) {
                particles[i1] = null;
            }
            particles = null;
        }
        particleX = null;
        particleY = null;
        particleDX = null;
        particleDY = null;
        particleLife = null;
        particleType = null;
        particleFrame = null;
        // Entity's shared tables are released here, so the next level has to reload them before
        // creating entities.
        Entity.typeData = null;
        Entity.frameData = null;
        Entity.hitData = null;
        Entity.moveData = null;
        Entity.pathData = null;
        Entity.spawnData = null;
        Entity.scriptData = null;
        // Sheets 0, 6, 27 and 29 stay loaded; all others are released.
        for (int i1 = 0; i1 < spriteSheets.length; i1++) {
            long l1 = 0L;
            long l2;
            // 0x28000041 has bits 0, 6, 27 and 29 set. Changing which sheets survive a level means
            // changing this mask.
            if (((l2 = 1L << i1) & 0x28000041L) == 0L) {
                spriteSheets[i1] = null;
            }
        }
        ResourceLoader.releaseImages();
        ResourceLoader.releaseData();
        System.gc();
    }

    /**
     * Uses the particle arrays at a fixed size of 16, so call this only while a level is loaded.
     * unloadLevel sets those arrays to null.
     */
    static final void resetLevel() throws Exception {
        for (Sprite sprite = spriteList; sprite != null; sprite = spriteList) {
            removeSprite(sprite);
        }
        spriteList = null;
        for (int i1 = 0; i1 < 16; i1++) {
            particles[i1].state = -1;
            particleX[i1] = 0;
            particleY[i1] = 0;
            particleDX[i1] = 0;
            particleDY[i1] = 0;
            particleLife[i1] = 0;
            particleType[i1] = 0;
            particleFrame[i1] = 0;
        }
        particleCount = 0;
        // Coin entities are dropped and not recreated, while the player is respawned at its
        // starting tile.
        if (coinItem != null) {
            coinItem.dispose();
            coinItem = null;
        }
        if (coinTarget != null) {
            coinTarget.dispose();
            coinTarget = null;
        }
        if (player != null) {
            player.dispose();
            player = null;
        }
        // This spawn rule matches stage 10 of loadLevelStep.
        if (levelInfo[5] != 0) {
            byte b1 = levelInfo[31];
            byte b2 = levelInfo[32];
            int i1 = b1 * 16 + 8;
            int i2 = b2 * 16 + 8;
            int i3 = 0;
            int i4 = 0;
            int i5;
            int i6;
            if (level == 4) {
                i5 = 20;
                i6 = 2;
            } else if (level == 5) {
                i5 = 23;
                i6 = 2;
            } else {
                i5 = 1;
                i6 = 8;
            }
            player = new Entity(i5, i6);
            player.place(0, i1, i2);
        }
        // The camera goes back to the origin, which always lies inside the clamped range.
        setCameraTarget(player, 0, 0);
        cameraX = 0;
        cameraY = 0;
    }

    static final void loadTitleStep(int i1) throws Exception {
        switch (i1) {
            // Loads the font sheet (27) and the sheets for the title screen. Stage 1 then builds
            // the character map for sheet 27.
            case 0:
                loadSprite(6);
                loadSprite(27);
                loadSprite(28);
                ResourceLoader.close();
                return;
            case 1:
                fontSheet = spriteSheets[27];
                buildCharMap(0, fontSheet);
                ResourceLoader.close();
                return;
            case 2:
                levelRunning = false;
                loadImage(1);
                loadImage(2);
                loadSprite(0);
                buildSprite(0, 0, false);
                spriteSheets[0].finishBuild();
                // The logo and its backing sprite share one position, so the two layers stay
                // aligned.
                logoSprite = new Sprite(spriteSheets[0], 0, 0, null);
                logoSprite.setAnimation(2);
                logoSprite.posX = 16384;
                logoSprite.posY = 20224;
                logoBackSprite = new Sprite(spriteSheets[0], 0, 0, null);
                logoBackSprite.setAnimation(20);
                logoBackSprite.posX = 16384;
                logoBackSprite.posY = 20224;
                ResourceLoader.close();
                return;
            case 3:
                ResourceLoader.loadImage("/5", 0);
                return;
            case 4:
                // Sheets 6, 27 and 28 must be loaded by stage 0 before they can be built here.
                buildSprite(6, 0, true);
                buildSprite(27, 0, false);
                buildSprite(27, 2, false);
                buildSprite(27, 3, false);
                buildSprite(27, 4, true);
                buildSprite(28, 0, true);
                titleSprite = new Sprite(spriteSheets[28], 0, 0, null);
                titleShadowSprite = new Sprite(spriteSheets[28], 0, 0, null);
                hudSprite = new Sprite(null, 0, 0, null);
                System.gc();
                return;
            case 5:
                ResourceLoader.loadSound("/10", 0);
                break;
            default:
                break;
        }
    }

    static final void unloadTitle() throws Exception {
        // Frees what loadTitleStep created, including sheets 0, 6 and 27, which unloadLevel would
        // keep. Sound 0 matches the one loaded in stage 5.
        fontSheet = null;
        titleSprite = null;
        titleShadowSprite = null;
        hudSprite = null;
        spriteSheets[6] = null;
        spriteSheets[27] = null;
        spriteSheets[28] = null;
        screenImages[1] = null;
        screenImages[2] = null;
        spriteSheets[0] = null;
        logoSprite = null;
        logoBackSprite = null;
        ResourceLoader.releaseData();
        ResourceLoader.freeSound(0);
        System.gc();
    }
}
