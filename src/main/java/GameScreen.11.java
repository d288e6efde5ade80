/*
 * Loads and frees the game's assets and level data, all kept in static fields that these methods
 * share with the rest of the class. loadStage runs a numbered startup sequence that fills
 * sprites2, uiImages, the font and a few title sprites through SoundPlayer packs, and releaseTitle
 * drops what that sequence built. loadLevelHeader parses one level record into many static tables,
 * while loadByteTable, loadBitmap and loadMapLayout read further packs. resetLevel rebuilds the
 * per-level actors and effect slots for the current sceneId, and releaseAll nulls nearly every
 * field so the heap can be reclaimed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static Image backBuffer;        // back buffer image (off-screen)
    static Graphics backBuffer2;    // back buffer graphics
    static SpriteSheet font;
    static int sceneId, stage;      // scene ID, level progress

    /**
     * Number of effect slots that resetLevel clears, so sprites and every slot array must hold at
     * least this many entries.
     */
    static final int MAX_PARTICLES = 16;
    static int effectCount;
    static short[] enemyFrames;
    static int difficulty;
    /**
     * Scale factor used with a right shift by 8 in loadLevelHeader, so a width of 256 becomes 256
     * * 367 >> 8 = 367.
     */
    static final int LEVEL_SPEED = 367;

    static boolean bonusUnlocked;

    /**
     * The ROM_ values are indexes into sprites2 and also the pack entry numbers that loadPack
     * reads for those sheets.
     */
    static final int ROM_SPLASH = 11;
    static final int ROM_FONT = 43;
    static final int ROM_HUD = 44;
    static final int ROM_OVERLAYS = 45;
    static final int ROM_OVERLAYS2 = 46;

    /**
     * Step numbers accepted by loadStage; they are meant to run in rising order, because later
     * steps use sheets and buffers made by earlier ones.
     */
    static final int STAGE_SCREENCLEAR = 0;
    static final int STAGE_LOADGOODWILL = 1;
    static final int STAGE_MAINMENU = 2;
    static final int STAGE_DAOCONLAI = 3;
    static final int STAGE_GOODWILL = 4;
    static final int STAGE_NIGHTSKY = 5;

    /**
     * Entry 0 is below 4, so loadPack reads this sheet from the "/1" pack rather than "/0".
     */
    static final int PACK_SPLASH = 0;

    static boolean needsRedraw2;

    static boolean pending;
    static int loadProgress, gameState;

    static String statusText;

    static SpriteSheet[] sprites2;
    static Image[] uiImages;

    /**
     * Indexes shared by uiImages and the "/9" pack entries that loadUiImage decodes.
     */
    static final int IMG_TITLE = 1;
    static final int IMG_SPLASH = 2;

    static byte[] bufferZ;

    static byte[] bufferB2;
    /**
     * Set as a side effect of loadBitmap to the width and height of the map it just read.
     */
    static int mapWidth2, mapHeight2;
    static Image[] images;

    static SpriteSheet primarySheet;
    static SpriteSheet secondarySheet;
    static byte[] bufferA;
    static char[] charBuffer;
    static StringBuffer logBuffer;
    static int selection;
    static SpriteNode iconSprite;
    static SpriteNode cursorSprite;
    static SpriteNode focusActor;
    static SpriteNode bossSprite;
    static SpriteNode itemSprite;
    static SpriteNode arrowSprite;
    static SpriteNode cameraSprite;
    /**
     * Packed 0xRRGGBB colour taken from the palette section that loadLevelHeader selects.
     */
    static int barColor;
    /**
     * Starts as the header's raw action count, then loadLevelHeader may cap it by stage and scene;
     * actionData still keeps every raw byte.
     */
    static int actionCount;
    static byte[] actionData;
    static SpriteNode anchorSprite;
    static SpriteNode focusSprite;
    static SpriteNode markerSprite;
    static byte[] byteTable;
    static SpriteNode targetSprite;
    static Actor hudLayer;
    static SpriteNode bossSprite2;
    static SpriteNode cursorSprite2;
    static SpriteNode playerSprite;
    static SpriteNode animSprite;
    static int[] blockedRect;
    static int[][] dirRects;
    static int[] frameIndex2;
    static SpriteNode animSprite2;
    static int[] particleX;
    static int[] particleY;
    static int[] effectLife;
    static int[] effectKind;
    static byte[] dataBlockA;
    static byte[] dataBlockB;
    static byte[] dataBlockC;
    static int[] dataIntsA;
    static byte[][] animFrames;
    static int[] debrisX;
    static int[] debrisY;
    static Actor headAnchor;
    static Actor layerB;
    static SpriteNode bossSprite3;
    static SpriteNode[] sprites;
    static int[] slotState;
    static int[] slotX;
    static int[] slotY;
    static int[] slotFrame;
    static int[] slotType;
    static int[] slotTimer;
    static int[] colorFlags;
    static int[] choiceIds;
    static int[] choiceValues;
    /**
     * Two distinct indexes below 5, drawn at random when the level header asks for patterns.
     */
    static byte[] patternIdx;
    static byte[] tileMap;
    static int cameraX3;
    static int cameraY3;
    static SpriteNode activeListHead;
    static int frameTick;
    static int mapVersion;
    static byte[] header;
    static byte[] extraData;
    /**
     * 35 bytes: entries 0 to 32 come from the level header and 33 and 34 only from a variant 1
     * header; indexes 1, 5, 25 and 29 to 32 are read by this code.
     */
    static byte[] eventFlags;
    static int[] blendBuffer;
    /**
     * This array and the parallel tables that follow have two entries, one per scenery section,
     * and are filled only by a variant 2 level header.
     */
    static int[] sectionW;
    static int[] sectionCount;
    static int[] levelSpeedTable;
    static int[] levelMaxX;
    static short[][] tileSrcX;
    static short[][] tileSrcY;
    static short[][] tileSizeX;
    static short[][] tileH;
    static int[][] tileColors;
    static int[][] columnIndex;
    static int[] columnCount2;
    static byte[] horizonY;
    static byte[] layerSizes;
    static byte[] anchorX;
    static byte[] anchorY;
    static byte[] bandStyle;
    static int[][] bandColors;
    static int[] colorFg;
    static int[] colorBg;
    /**
     * Three bytes per encounter, copied in file order from the level header.
     */
    static byte[] encounterData;
    static Actor player;
    static Actor hero;
    static Actor cutsceneActor;
    static Actor bgLayer;
    static Actor dockUnit;
    static Actor backDoorActor;
    static Actor extraLayerE;
    static Actor bossLayerA;
    static Actor bossLayerB;
    static Actor bossLayerC;
    static Actor bossLayerD;
    static Actor cameraTarget2;
    static Actor ballActor;
    static Actor cursorActor;
    static Actor boundaryPanel;
    static Actor boxLayer;
    static Actor guardLayer;
    static Actor bonusSprite;
    static Actor bonusEntity;
    static Actor bridgeLayer;
    static Actor cameraTarget;
    static Actor activeLayerA;
    static Actor activeActor;
    static int[] spawnX;
    static int[] spawnY;
    static int[] spawnW;
    static int[] spawnH;
    static int damage;
    static int[] itemX;
    static int[] creditOffsets;
    static int[] itemFrame;
    static int[] itemKind;
    static int[] itemState;
    static int[] itemCount;

    static final void releaseAll() throws Exception {
        // Called before anything is released, so work that could still touch these fields is dealt
        // with first.
        syncMode(true);
        // extraData lists the sound ids loaded for the level, so each one is unloaded before the
        // array is dropped.
        if (extraData != null) {
            for (int k = 0; k < extraData.length; k++) {
                SoundPlayer.unloadSound(extraData[k]);
            }
            SoundPlayer.clearPendingData();
            SoundPlayer.releaseChannel(0);
            SoundPlayer.releaseChannel(1);
            extraData = null;
        }
        bufferA = null;
        bufferB2 = null;

        if (images != null) {
            for (int k = 0; k < images.length; k++) {
                images[k] = null;
            }
            images = null;
        }

        backBuffer2 = null;
        backBuffer = null;
        bufferZ = null;

        // The loop re-reads activeListHead on every pass, so it ends only because removeFromList
        // unlinks the node it is given and the head moves on.
        for (SpriteNode node = activeListHead; node != null; node = activeListHead) {
            removeFromList(node);
        }
        activeListHead = null;

        font = null;
        anchorSprite = null;
        focusSprite = null;
        actionData = null;
        iconSprite = null;
        cursorSprite = null;
        focusActor = null;
        bossSprite = null;
        itemSprite = null;
        markerSprite = null;
        charBuffer = null;
        logBuffer = null;
        bossSprite3 = null;
        cursorSprite2 = null;
        bossSprite2 = null;
        playerSprite = null;
        animSprite = null;
        animSprite2 = null;
        debrisX = null;
        debrisY = null;
        headAnchor = null;
        layerB = null;

        // Inner rows are nulled one by one before the outer array, the same pattern used below for
        // the other jagged tables.
        if (dirRects != null) {
            for (int k = 0; k < dirRects.length; k++) {
                dirRects[k] = null;
            }
            dirRects = null;
        }

        blockedRect = null;
        frameIndex2 = null;
        particleX = null;
        particleY = null;
        effectLife = null;
        effectKind = null;
        dataBlockA = null;
        dataBlockB = null;
        dataBlockC = null;
        dataIntsA = null;

        if (animFrames != null) {
            for (int k = 0; k < animFrames.length; k++) {
                animFrames[k] = null;
            }
            animFrames = null;
        }

        spawnX = null;
        spawnY = null;
        spawnW = null;
        spawnH = null;
        targetSprite = null;
        tileMap = null;
        eventFlags = null;
        blendBuffer = null;
        sectionW = null;
        sectionCount = null;

        if (tileSrcX != null) {
            for (int k = 0; k < tileSrcX.length; k++) {
                tileSrcX[k] = null;
            }
            tileSrcX = null;
        }
        if (tileSrcY != null) {
            for (int k = 0; k < tileSrcY.length; k++) {
                tileSrcY[k] = null;
            }
            tileSrcY = null;
        }
        if (tileSizeX != null) {
            for (int k = 0; k < tileSizeX.length; k++) {
                tileSizeX[k] = null;
            }
            tileSizeX = null;
        }
        if (tileH != null) {
            for (int k = 0; k < tileH.length; k++) {
                tileH[k] = null;
            }
            tileH = null;
        }
        if (tileColors != null) {
            for (int k = 0; k < tileColors.length; k++) {
                tileColors[k] = null;
            }
            tileColors = null;
        }
        if (columnIndex != null) {
            for (int k = 0; k < columnIndex.length; k++) {
                columnIndex[k] = null;
            }
            columnIndex = null;
        }
        columnCount2 = null;
        anchorY = null;

        bandStyle = null;

        horizonY = null;

        layerSizes = null;

        anchorX = null;

        if (bandColors != null) {
            for (int k = 0; k < bandColors.length; k++) {
                bandColors[k] = null;
            }
            bandColors = null;
        }

        colorFg = null;
        colorBg = null;
        bridgeLayer = null;
        cameraTarget = null;
        activeLayerA = null;
        activeActor = null;
        hudLayer = null;

        // Actors get release() before their field is nulled so each one can free what it holds;
        // sprites and tables above are only dropped.
        if (player != null) {
            player.release();
            player = null;
        }
        if (hero != null) {
            hero.release();
            hero = null;
        }
        if (cutsceneActor != null) {
            cutsceneActor.release();
            cutsceneActor = null;
        }
        if (bgLayer != null) {
            bgLayer.release();
            bgLayer = null;
        }
        if (dockUnit != null) {
            dockUnit.release();
            dockUnit = null;
        }
        if (backDoorActor != null) {
            backDoorActor.release();
            backDoorActor = null;
        }
        if (extraLayerE != null) {
            extraLayerE.release();
            extraLayerE = null;
        }
        if (bossLayerA != null) {
            bossLayerA.release();
            bossLayerA = null;
        }
        if (bossLayerB != null) {
            bossLayerB.release();
            bossLayerB = null;
        }
        if (bossLayerC != null) {
            bossLayerC.release();
            bossLayerC = null;
        }
        if (bossLayerD != null) {
            bossLayerD.release();
            bossLayerD = null;
        }
        if (cameraTarget2 != null) {
            cameraTarget2.release();
            cameraTarget2 = null;
        }
        if (ballActor != null) {
            ballActor.release();
            ballActor = null;
        }
        if (cursorActor != null) {
            cursorActor.release();
            cursorActor = null;
        }
        if (boundaryPanel != null) {
            boundaryPanel.release();
            boundaryPanel = null;
        }
        if (boxLayer != null) {
            boxLayer.release();
            boxLayer = null;
        }
        if (guardLayer != null) {
            guardLayer.release();
            guardLayer = null;
        }
        if (bonusSprite != null) {
            bonusSprite.release();
            bonusSprite = null;
        }
        if (bonusEntity != null) {
            bonusEntity.release();
            bonusEntity = null;
        }
        if (sprites != null) {
            for (int k = 0; k < sprites.length; k++) {
                sprites[k] = null;
            }
            sprites = null;
        }
        slotState = null;
        slotX = null;
        slotY = null;
        slotFrame = null;
        slotType = null;
        slotTimer = null;
        colorFlags = null;
        choiceIds = null;
        choiceValues = null;

        itemX = null;
        creditOffsets = null;
        itemFrame = null;
        itemKind = null;
        itemState = null;
        itemCount = null;

        // The shared Actor tables are class-wide, so no Actor can animate or collide again until
        // new tables are loaded.
        Actor.animTable = null;
        Actor.frameTable = null;
        Actor.offsetTable = null;
        Actor.boxTable = null;
        Actor.moveTable = null;

        Actor.stateTable = null;
        Actor.pointPairs = null;

        // sprites2 itself is kept and only its slots are cleared, so later loadPack calls can
        // refill it; it must not be null here.
        for (int k = 0; k < sprites2.length; k++) {
            sprites2[k] = null;
        }
        SoundPlayer.clearTables();
        SoundPlayer.releaseStrings();
        // Asks for a collection once all references are gone, so the freed images and tables can
        // be reclaimed before the next load.
        System.gc();
    }
    static boolean showOverlay = false;

    /**
     * Rebuilds per-level runtime state without reloading assets: it empties the active sprite
     * list, clears every effect slot, discards the hero and the two boss actors, then respawns
     * them from eventFlags for the current sceneId and points the camera at the new focus.
     */
    static final void resetLevel() throws Exception {
        for (SpriteNode node = activeListHead; node != null; node = activeListHead) {
            removeFromList(node);
        }
        activeListHead = null;
        // An animIndex of -1 and zeroed slot fields mark each of the 16 slots as unused.
        for (int k = 0; k < MAX_PARTICLES; k++) {
            sprites[k].animIndex = -1;
            slotState[k] = 0;
            slotX[k] = 0;
            slotY[k] = 0;
            slotFrame[k] = 0;
            slotType[k] = 0;
            slotTimer[k] = 0;
            colorFlags[k] = 0;
        }
        effectCount = 0;

        // These three actors are released here because each may be created again below.
        if (bossLayerA != null) {
            bossLayerA.release();
            bossLayerA = null;
        }
        if (bossLayerB != null) {
            bossLayerB.release();
            bossLayerB = null;
        }
        if (hero != null) {
            hero.release();
            hero = null;
        }

        // A nonzero flag 5 means the level spawns a hero; flags 31 and 32 give its tile column and
        // row.
        if (eventFlags[5] != 0) {
            int px, py;
            byte tx = eventFlags[31];
            byte ty = eventFlags[32];
            // Tiles are 16 pixels, and the +8 puts the actor at the tile centre: tile (3, 2)
            // becomes pixel (56, 40).
            px = (tx * 16 + 8);
            py = (ty * 16 + 8);
            int spawn_tag;
            int offsetX = 0;
            int offsetY = 0;
            int actorType;
            // Each scene picks its own actor type and spawn tag; for example scene 6 gives type 20
            // with tag 2, and any scene not listed falls back to type 1 with tag 8.
            if (sceneId == 5) {
                actorType = 2;
                spawn_tag = 1;
            } else if (sceneId == 6) {
                actorType = 20;
                spawn_tag = 2;
            } else if (sceneId == 7) {
                actorType = 21;
                spawn_tag = 2;
            } else if (sceneId == 12) {
                actorType = 22;
                spawn_tag = 2;
            } else if (sceneId == 13) {
                actorType = 23;
                spawn_tag = 2;
            } else if (sceneId == 9) {
                actorType = 24;
                spawn_tag = 2;
            } else {
                actorType = 1;
                spawn_tag = 8;
            }
            hero = new Actor(actorType, spawn_tag);
            hero.placeAt(0, px, py);
        }

        // Scene 9 adds two boss actors with both parts set to the current difficulty; layer A is
        // placed at (-1, -1) and layer B at the tile from flags 29 and 30.
        if (sceneId == 9) {
            int px, py;
            byte tx = eventFlags[29];
            byte ty = eventFlags[30];
            px = (tx * 16 + 8);
            py = (ty * 16 + 8);
            bossLayerA = new Actor(8, 2);
            bossLayerA.placeAt(0, -1, -1);
            bossLayerA.parts[0].level = difficulty;
            bossLayerA.parts[1].level = difficulty;

            bossLayerB = new Actor(9, 2);
            bossLayerB.placeAt(0, px, py);
            bossLayerB.parts[0].level = difficulty;
            bossLayerB.parts[1].level = difficulty;

            // The roles tell the two boss actors apart: B is the active one with role 1, A the
            // secondary with role 0.
            activeActor = bossLayerB;
            activeActor.role = 1;
            activeLayerA = bossLayerA;
            activeLayerA.role = 0;
            setState2(2);
        }
        // The camera follows boss layer B in scene 9 and the hero elsewhere, and its offsets
        // restart at zero.
        if (sceneId == 9) {
            setFollowTarget2(bossLayerB, 0, 0);
        } else {
            setFollowTarget2(hero, 0, 0);
        }
        cameraX3 = 0;
        cameraY3 = 0;
    }

    // ===========================
    // Asset loading
    // ===========================

    static final void loadStage(int step) throws Exception {
        // Each step makes one part of the startup load. Step 1 reads the font sheet that step 0
        // loaded, and step 4 builds images from the step 0 sheets, then drops the shared pixel
        // buffer that step 0 allocated, so the steps must run in order.
        switch (step) {
            case STAGE_SCREENCLEAR:
                // A shared 5120-int work buffer for SpriteSheet, kept until step 4 clears it.
                SpriteSheet.pixels = new int[5120];
                loadPack(ROM_SPLASH);
                loadPack(ROM_FONT);
                loadPack(ROM_HUD);
                // The flag stays true once set, so later step 0 calls skip loading and building
                // the two overlay packs.
                if (!showOverlay) {
                    showOverlay = true;
                    loadPack(ROM_OVERLAYS);
                    initPack(ROM_OVERLAYS, 0, true);
                    loadPack(ROM_OVERLAYS2);
                    initPack(ROM_OVERLAYS2, 0, true);
                }
                SoundPlayer.closePack();
                return;
            case STAGE_LOADGOODWILL:
                // Takes the font sheet loaded in step 0; step 4 builds its frames afterwards.
                font = sprites2[ROM_FONT];

                initCharMap(0, font);
                SoundPlayer.closePack();
                return;
            case STAGE_MAINMENU:
                needsRedraw2 = false;
                loadUiImage(IMG_TITLE);
                loadUiImage(IMG_SPLASH);
                loadPack(PACK_SPLASH);
                initPack(PACK_SPLASH, 0, false);
                // Frees the splash sheet's source data once its frame-0 images are built, after
                // which both nodes below share the same sheet.
                sprites2[PACK_SPLASH].releaseData();
                arrowSprite = new SpriteNode(sprites2[PACK_SPLASH], 0, 0, null);
                arrowSprite.setAnimation(2);
                // Both nodes start at the same position and differ only in the animation chosen.
                arrowSprite.x = 34816;
                arrowSprite.y = 47104;
                cameraSprite = new SpriteNode(sprites2[PACK_SPLASH], 0, 0, null);
                cameraSprite.setAnimation(20);
                cameraSprite.x = 34816;
                cameraSprite.y = 47104;
                SoundPlayer.closePack();
                return;
            case STAGE_DAOCONLAI:
                // Loads the text strings, which releaseTitle frees with releaseStrings.
                SoundPlayer.loadStrings("/6", 0);
                return;
            case STAGE_GOODWILL:
                initPack(ROM_SPLASH, 0, true);
                // Frames 0, 2 and 3 keep the font's source data, and it is freed only when frame
                // 4, the last one built, is done.
                initPack(ROM_FONT, 0, false);
                initPack(ROM_FONT, 2, false);
                initPack(ROM_FONT, 3, false);
                initPack(ROM_FONT, 4, true);
                initPack(ROM_HUD, 0, true);
                bossSprite = new SpriteNode(sprites2[ROM_HUD], 0, 0, null);
                itemSprite = new SpriteNode(sprites2[ROM_HUD], 0, 0, null);
                iconSprite = new SpriteNode(null, 0, 0, null);
                // Drops the step 0 pixel buffer once every image has been built from it.
                SpriteSheet.pixels = null;
                System.gc();
                return;
            case STAGE_NIGHTSKY:
                // Loads sound slot 0, which releaseTitle unloads.
                SoundPlayer.loadSound("/11", 0);
                return;
            default:
                return;
        }
    }

    /**
     * Undoes what loadStage made for the title screen: it nulls the font, the title sprites and
     * the sheets and UI images it loaded, then frees the strings, sound 0 and both channels.
     */
    static final void releaseTitle() throws Exception {
        font = null;
        bossSprite = null;
        itemSprite = null;
        iconSprite = null;
        sprites2[ROM_SPLASH] = null;
        sprites2[ROM_FONT] = null;
        sprites2[ROM_HUD] = null;
        uiImages[IMG_TITLE] = null;
        uiImages[IMG_SPLASH] = null;
        sprites2[PACK_SPLASH] = null;
        arrowSprite = null;
        cameraSprite = null;
        SoundPlayer.releaseStrings();
        SoundPlayer.unloadSound(0);
        SoundPlayer.releaseChannel(0);
        SoundPlayer.releaseChannel(1);
        System.gc();
    }

    /**
     * The pack entry number equals the uiImages slot, so IMG_TITLE reads entry 1;
     * Image.createImage throws if the bytes are not a decodable image.
     */
    static final void loadUiImage(int index) throws Exception {
        SoundPlayer.openPack("/9");
        byte[] data = SoundPlayer.readEntry(index);
        uiImages[index] = Image.createImage(data, 0, data.length);
    }

    /**
     * Parses one level record in a fixed order: header bytes, extra bytes, map version, 33 event
     * flags, a palette, action bytes, point pairs, a value table, encounters, then a variant byte.
     * Variant 1 adds two more flags and stops, and variant 2 adds two scenery sections. Every
     * block but the fixed flags starts with a count, so a count of zero skips its block and leaves
     * any earlier table unchanged.
     */
    static final void loadLevelHeader(int index) throws Exception {
        SoundPlayer.openPack("/8");
        byte[] data = SoundPlayer.readEntry(index);
        SoundPlayer.closePack();

        int pos = 0;
        // The first byte is the header length, so reading continues at offset 1.
        pos++;
        byte headerLen;
        if ((headerLen = data[0]) > 0) {
            header = new byte[headerLen];
            for (int k = 0; k < headerLen; k++) {
                header[k] = data[pos++];
            }
        }
        byte extraLen;
        if ((extraLen = data[pos++]) > 0) {
            extraData = new byte[extraLen];
            for (int k = 0; k < extraLen; k++) {
                extraData[k] = data[pos++];
            }
        }
        mapVersion = data[pos++];

        eventFlags = new byte[35];
        // Only indexes 0 to 32 are filled here; 33 and 34 stay 0 unless the variant 1 branch below
        // sets them.
        for (int k = 0; k <= 32; k++) {
            eventFlags[k] = data[pos++];
        }
        byte patternCount;
        // Flag 25 only switches this on; two different indexes from 0 to 4 are chosen, and the
        // inner loop redraws until it gets one not already marked in usedPattern.
        if ((patternCount = eventFlags[25]) > 0) {
            byte[] usedPattern = new byte[5];
            patternIdx = new byte[2];
            for (int k = 0; k < 2; k++) {
                int slot;
                slot = SoundPlayer.randomRange(0, 5);
                for (; usedPattern[slot] == 1; slot = SoundPlayer.randomRange(0, 5)) {
                }
                usedPattern[slot] = 1;
                patternIdx[k] = (byte) slot;
            }
        }
        int section = 0;
        // When flag 1 is set, damage chooses which palette section and which scenery section are
        // used; otherwise section 0 is used.
        if (eventFlags[1] != 0) {
            section = damage;
        }
        byte paletteCount = data[pos++];
        int red = 0;
        int green = 0;
        int blue = 0;
        // Each palette entry is three bytes, and only the chosen one is read: with 3 entries and
        // section 1, it skips 3 bytes, reads 3, then skips 3.
        for (int k = 0; k < paletteCount; k++) {
            if (k == section) {
                red = data[pos++] & 255;
                green = data[pos++] & 255;
                blue = data[pos++] & 255;
            } else {
                pos += 3;
            }
        }
        barColor = ((red & 255) << 16) | ((green & 255) << 8) | (blue & 255);

        actionCount = data[pos++];
        int actionLen;
        // The raw count is kept in actionLen for the copy. For example, stage 5 gives 1, stage 12
        // gives 2, stage 20 in scene 1 gives 3, stage 30 in scene 0 gives 4, and stage 52 in scene
        // 0 gives 5; stages 13 to 17 in scene 0 give 2.
        if ((actionLen = actionCount) > 0) {
            if (stage < 11) {
                actionCount = 1;
            } else if (stage >= 13 && (sceneId != 0 || stage >= 18)) {
                if (stage < 27) {
                    actionCount = 3;
                } else if (stage < 38 && sceneId == 0 || stage < 46 && sceneId == 1 || stage < 51 && sceneId == 2) {
                    actionCount = 4;
                } else if (stage < 54) {
                    actionCount = 5;
                }
            } else {
                actionCount = 2;
            }
            actionData = new byte[actionLen];
            for (int k = 0; k < actionLen; k++) {
                actionData[k] = data[pos++];
            }
        }

        byte rectCount;
        // Each point pair takes two shorts, 4 bytes, stored together at indexes 2k and 2k+1.
        if ((rectCount = data[pos++]) > 0) {
            Actor.pointPairs = new short[rectCount * 2];
            for (int k = 0; k < rectCount; k++) {
                Actor.pointPairs[(k << 1) + 0] = SoundPlayer.readShort(data, pos);
                pos += 2;
                Actor.pointPairs[(k << 1) + 1] = SoundPlayer.readShort(data, pos);
                pos += 2;
            }
        }

        byte wideFlag;
        // The count is a two-byte short, and the width flag that follows is present only when the
        // count is positive.
        short shortCount = SoundPlayer.readShort(data, pos);
        pos += 2;
        wideFlag = 0;
        if (shortCount > 0) {
            wideFlag = data[pos++];
        }
        if (shortCount > 0) {
            Actor.valueTable = new short[shortCount];
            for (int k = 0; k < shortCount; k++) {
                // A zero width flag stores each value as one unsigned byte, so 0xC8 becomes 200;
                // otherwise each value is a two-byte short.
                if (wideFlag == 0) {
                    Actor.valueTable[k] = (short) (data[pos++] & 0xFF);
                } else {
                    Actor.valueTable[k] = SoundPlayer.readShort(data, pos);
                    pos += 2;
                }
            }
        }
        byte encCount;
        if ((encCount = data[pos++]) > 0) {
            encounterData = new byte[encCount * 3];
            for (int k = 0; k < encCount; k++) {
                encounterData[k * 3 + 0] = data[pos++];
                encounterData[k * 3 + 1] = data[pos++];
                encounterData[k * 3 + 2] = data[pos++];
            }
        }
        frameTick = 0;
        byte variant;
        // Variant 1 ends the record with two more event flags and returns at once, so no scenery
        // tables are built.
        if ((variant = data[pos++]) == 1) {
            eventFlags[33] = data[pos++];
            eventFlags[34] = data[pos];
            return;
        }
        // Variant 2 describes two scenery sections, each with tiles, column indexes, colour bands
        // and two colours.
        if (variant == 2) {
            sectionW = new int[2];
            sectionCount = new int[2];
            levelSpeedTable = new int[2];
            levelMaxX = new int[2];
            columnIndex = new int[2][];
            columnCount2 = new int[2];
            tileSrcX = new short[2][];
            tileSrcY = new short[2][];
            tileSizeX = new short[2][];
            tileH = new short[2][];
            tileColors = new int[2][];
            bandStyle = new byte[2];
            anchorY = new byte[2];
            horizonY = new byte[2];
            layerSizes = new byte[2];
            anchorX = new byte[2];
            bandColors = new int[2][];
            colorFg = new int[2];
            colorBg = new int[2];

            byte sectionTotal = data[pos++];
            int idx = 0;
            int[] palette = new int[256];
            // A 256-entry palette is built only for the chosen section; the entries of other
            // sections are skipped at 2 bytes each.
            for (int s = 0; s < sectionTotal; s++) {
                byte entryCount = data[pos++];
                if (s == section) {
                    for (int e = 0; e < entryCount; e++) {
                        int lo;
                        // Each colour is a little-endian 16-bit value; 0x7FFF turns into 0xF8F8F8,
                        // because each 5-bit channel moves up by 3 bits.
                        int color = (lo = (data[pos++] & 255)) + ((data[pos++] & 255) << 8);
                        // 15-bit RGB to 24-bit RGB
                        palette[e] = ((color & 31744) << 9) | ((color & 992) << 6) | ((color & 31) << 3);
                    }
                } else {
                    pos += entryCount * 2;
                }
            }
            for (int s = 0; s < 2; s++) {
                sectionW[s] = SoundPlayer.readShort(data, pos);
                pos += 2;
                sectionCount[s] = SoundPlayer.readShort(data, pos);
                pos += 2;
                // Both sizes are scaled by 367/256; a width of 512 becomes 512 * 367 >> 8 = 734.
                levelSpeedTable[s] = sectionW[s] * LEVEL_SPEED >> 8;
                levelMaxX[s] = sectionCount[s] * LEVEL_SPEED >> 8;
                short tileCount = SoundPlayer.readShort(data, pos);
                pos += 2;
                short colCount = SoundPlayer.readShort(data, pos);
                pos += 2;
                columnIndex[s] = new int[colCount];
                for (int e = 0; e < colCount; e++) {
                    columnIndex[s][e] = SoundPlayer.readShort(data, pos);
                    pos += 2;
                }
                tileSrcX[s] = new short[tileCount];
                tileSrcY[s] = new short[tileCount];
                tileSizeX[s] = new short[tileCount];
                tileH[s] = new short[tileCount];
                tileColors[s] = new int[tileCount];
                // Each tile takes 9 bytes: four shorts and one unsigned palette index, which is
                // below 256 and so always fits the palette array.
                for (int e = 0; e < tileCount; e++) {
                    tileSrcX[s][e] = SoundPlayer.readShort(data, pos + 0);
                    tileSrcY[s][e] = SoundPlayer.readShort(data, pos + 2);
                    tileSizeX[s][e] = SoundPlayer.readShort(data, pos + 4);
                    tileH[s][e] = SoundPlayer.readShort(data, pos + 6);
                    pos += 8;
                    int pal = data[pos++] & 0xFF;
                    tileColors[s][e] = palette[pal];
                }
                columnCount2[s] = tileCount;
                bandStyle[s] = data[pos++];
                anchorY[s] = data[pos++];
                horizonY[s] = data[pos++];
                layerSizes[s] = data[pos++];
                byte bandCount = data[pos++];
                // One extra slot holds the section height minus the horizon, placed after the band
                // bytes read from the record.
                bandColors[s] = new int[bandCount + 1];
                for (int e = 0; e < bandCount; e++) {
                    bandColors[s][e] = data[pos++];
                }
                bandColors[s][bandCount] = sectionCount[s] - horizonY[s];
                int bgR = data[pos++] & 255;
                int bgG = data[pos++] & 255;
                int bgB = data[pos++] & 255;
                colorBg[s] = (bgR << 16) | (bgG << 8) | (bgB & 255);
                int fgR = data[pos++] & 255;
                int fgG = data[pos++] & 255;
                int fgB = data[pos++] & 255;
                colorFg[s] = (fgR << 16) | (fgG << 8) | (fgB & 255);
            }
        }
    }

    /**
     * Reads entry 0 of the "/10" pack: the first byte gives the number of shorts for enemyFrames,
     * and every byte after those shorts is copied into byteTable. With 20 bytes and a count of 3,
     * the shorts end at offset 7 and byteTable holds 13 bytes.
     */
    static final void loadByteTable() throws Exception {
        SoundPlayer.openPack("/10");
        byte[] data = SoundPlayer.readEntry(0);
        SoundPlayer.closePack();
        int pos = 0;
        pos++;
        byte count;
        enemyFrames = new short[count = data[0]];
        for (int k = 0; k < count; k++) {
            enemyFrames[k] = SoundPlayer.readShort(data, pos);
            pos += 2;
        }
        byteTable = new byte[data.length - pos];
        for (int k = pos; k < data.length; k++) {
            byteTable[k - pos] = data[k];
        }
    }

    /**
     * Entries below 4 come from the "/1" pack and all others from "/0", and each new sheet goes
     * into the sprites2 slot with the same index.
     */
    static final void loadPack(int index) throws Exception {
        if (index < 4) {
            SoundPlayer.openPack("/1");
        } else {
            SoundPlayer.openPack("/0");
        }
        byte[] data = SoundPlayer.readEntry(index);
        sprites2[index] = new SpriteSheet();
        sprites2[index].load(data, 0);
    }

    /**
     * Builds the images for one frame of a loaded sheet, passing a value chosen by sheet index and
     * scene, or -1 when no rule matches. Each sheet index appears in at most one rule, so the
     * order of the checks does not matter; for example sheet 2 in scene 6 passes 37. With release
     * true, the source data is freed afterwards, so only pass true for the sheet's last frame.
     */
    static final void initPack(int index, int frame, boolean release) {
        int value = -1;
        if (index == 1 && sceneId != 10 && sceneId != 8 && sceneId != 16) {
            value = 97;
        }
        if (index == 23 && sceneId != 9) {
            value = 8;
        }
        if (index == 27 && sceneId != 3) {
            value = 0;
        }
        if (index == 12 && sceneId != 10 && sceneId != 4) {
            value = 27;
        }
        if (index == 15 && sceneId != 16) {
            value = 6;
        }
        if (index == 8 && (sceneId == 12 || sceneId == 7)) {
            value = 0;
        }
        if (index == 2 && (sceneId == 6 || sceneId == 13 || sceneId == 12 || sceneId == 7)) {
            value = 37;
        }
        sprites2[index].buildImages(frame, 0, value, -1);
        if (release) {
            sprites2[index].releaseData();
        }
    }

    /**
     * Reads the width, the height and a remap table of up to 255 unsigned shorts from one entry,
     * then reads width*height bytes from a second entry and maps each one through the table. Every
     * bitmap byte must be below the table length, and each result keeps only its low 8 bits, so a
     * table value of 0x0105 gives 5.
     */
    static final byte[] loadBitmap(int entry, int pos) throws Exception {
        SoundPlayer.openPack("/3");
        SoundPlayer.seekEntry(entry);
        mapWidth2 = SoundPlayer.readUnsignedByte();
        mapHeight2 = SoundPlayer.readUnsignedByte();

        int[] table = new int[SoundPlayer.readUnsignedByte()];
        for (int k = 0; k < table.length; k++) {
            table[k] = SoundPlayer.readUnsignedShort();
        }
        SoundPlayer.seekEntry(pos);
        byte[] bitmap = new byte[mapWidth2 * mapHeight2];
        for (int k = 0; k < bitmap.length; k++) {
            bitmap[k] = (byte) table[SoundPlayer.readUnsignedByte()];
        }
        return bitmap;
    }

    /**
     * Decodes a map sheet and keeps only the image set for the chosen layer, picked the same way
     * as the palette section: damage when flag 1 is set, otherwise 0. The sheet itself is not
     * stored, so images is the only reference to what it built.
     */
    static final void loadMapLayout(int index) throws Exception {
        SoundPlayer.openPack("/4");
        byte[] data = SoundPlayer.readEntry(index);
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(data, 0);
        int layer = 0;
        if (eventFlags[1] != 0) {
            layer = damage;
        }
        sheet.buildImages(layer, 0, -1, -1);
        images = sheet.imageSets[layer];

        SoundPlayer.closePack();

    }

}
