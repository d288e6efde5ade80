/*
 * Keeps the game's shared state in static fields and loads or frees it in groups: menu assets,
 * level data, sprite sets, tile maps and tile images. loadLevelData walks one byte entry with a
 * running offset, fixing levelInfo, colours, enemy list, waypoints, route, spawn points and
 * optional background records in that exact order. resetLevel then rebuilds the sprite list, slot
 * arrays and actors from levelInfo and gameMode, and loadTileImages also reads levelInfo, so both
 * need loadLevelData to have run first. loadMenuStep must be driven through its stages in order,
 * and unloadMenu and releaseResources drop what the loaders created.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field and method is static, so all methods here read and write one shared set of game
 * state rather than per-instance data.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
   static boolean started;
   static boolean firstRun = true;
   static boolean introPending;
   static int tick;
   static String message;
   static Image[] images;
   /**
    * Indexed by sprite archive number: loadSpriteSet fills entry index, while unloadMenu and
    * releaseResources null entries but keep the array itself.
    */
   static SpriteSet[] spriteSets;
   static byte[] mapData;
   static byte[] saveData;
   static byte[] tileData;
   /**
    * mapWidth and mapHeight are set by loadMapTiles from its header entry, and the tile map it
    * returns holds mapWidth * mapHeight bytes.
    */
   static int mapWidth;
   static int mapHeight;
   /**
    * Holds the cached images of a single palette row, taken from the sprite set built in
    * loadTileImages.
    */
   static Image[] tileImages;
   static byte[] collisionMap;
   static Image backBuffer;
   static Graphics backGraphics;
   static char[] textChars;
   static StringBuffer textBuffer;
   static SpriteSet fontSet;
   static int menuIndex;
   static boolean soundEnabled;
   static Sprite cursorSprite;
   static Sprite shadowSprite;
   static Sprite effectSprite;
   static Sprite markerSprite;
   static Sprite highlightSprite;
   static Sprite logoSprite;
   static Sprite logoOverlaySprite;
   /**
    * Packed as 0xRRGGBB from the level's selected colour record, or 0 (black) when no record
    * matches the chosen palette.
    */
   static int backgroundColor;
   /**
    * Holds the raw enemy count from level data at first, then loadLevelData overwrites it with a
    * tier from levelNumber and gameMode.
    */
   static int difficulty;
   /**
    * One byte per enemy, sized by the raw count read before difficulty was turned into a tier.
    */
   static byte[] enemyTypes;
   static Sprite playerSprite;
   static Sprite playerShadowSprite;
   static Sprite targetSprite;
   static int levelNumber;
   static short[] tileOffsets;
   static byte[] tileTable;
   static Sprite bonusSprite;
   static Actor focusActor;
   static Sprite hudSprite;
   static Sprite scoreSprite;
   static Sprite timerSprite;
   static Sprite lifeSprite;
   static int[] scoreValues;
   static int[][] scoreTable;
   static int[] scoreFlags;
   static Sprite popupSprite;
   static int[] particleX;
   static int[] particleY;
   static int[] particleDX;
   static int[] particleDY;
   static byte[] particleType;
   static byte[] particleLife;
   static byte[] particleFrame;
   static int[] particleColor;
   static byte[][] layerData;
   static int[] effectX;
   static int[] effectY;
   static Actor leftActor;
   static Actor rightActor;
   static Sprite menuSprite;
   /**
    * resetLevel touches entries 0 to 15 of slotSprites and of the slotX through slotValue arrays,
    * so each must hold at least 16 entries.
    */
   static Sprite[] slotSprites;
   static int[] slotX;
   static int[] slotY;
   static int[] slotVX;
   static int[] slotVY;
   static int[] slotTimer;
   static int[] slotState;
   static int[] slotValue;
   static int slotCount;
   static int[] slotTargetX;
   static int[] slotTargetY;
   /**
    * Two different indices in the range 0 to 4, set only when levelInfo[25] is positive.
    */
   static byte[] chosenVariants;
   static byte[] levelFlags;
   static int cameraX;
   static int cameraY;
   /**
    * Head of the sprite list; the teardown loops keep re-reading this field and rely on
    * removeSprite taking the head sprite off it.
    */
   static Sprite spriteList;
   static int actorLayer;
   static int gameMode;
   static int eventIndex;
   static int levelTheme;
   /**
    * Raw event bytes from level data; eventIndex is set back to 0 on each load.
    */
   static byte[] levelEvents;
   static byte[] levelSounds;
   /**
    * 35 bytes: entries 0 to 32 come straight from level data, and entries 33 and 34 are filled
    * only when the background layout byte is 1.
    */
   static byte[] levelInfo;
   static int[] layerColors;
   /**
    * The bg arrays have two entries each, one per background record, and are allocated only when
    * the level's layout byte is 2.
    */
   static int[] bgWidth;
   static int[] bgHeight;
   static int[] bgScaledWidth;
   static int[] bgScaledHeight;
   static short[][] bgRectX;
   static short[][] bgRectY;
   static short[][] bgRectW;
   static short[][] bgRectH;
   static int[][] bgRectColor;
   static int[][] bgIndices;
   static int[] bgRectCount;
   static byte[] bgBottomMargin;
   static byte[] bgTopMargin;
   static byte[] bgPhase;
   static byte[] bgScrollSpeed;
   static byte[] bgStyle;
   /**
    * Per record, the band values read from data followed by one extra end value of bgHeight minus
    * bgBottomMargin.
    */
   static int[][] bgBands;
   static int[] bgBottomColor;
   static int[] bgTopColor;
   /**
    * Three bytes per spawn point, stored one after another.
    */
   static byte[] spawnPoints;
   static Actor enemyActor;
   static Actor playerActor;
   static Actor bossActor;
   static Actor itemActor;
   static Actor doorActor;
   static Actor keyActor;
   static Actor trapActor;
   static Actor escortActor;
   static Actor leaderActor;
   static Actor projectileActor;
   static Actor explosionActor;
   static Actor bonusActor;
   static Actor exitActor;
   static Actor switchActor;
   static Actor platformActor;
   static Actor helperActor;
   static Actor guardActor;
   static Actor flagActor;
   static Actor signActor;
   static Actor selectedActor;
   static Actor hoveredActor;
   static Actor secondaryActor;
   static Actor primaryActor;
   static int[] trailX;
   static int[] trailY;
   static int[] trailAge;
   static int[] trailColor;
   /**
    * Selects which colour record and which tile palette are used, but only when levelInfo[1] is
    * nonzero; otherwise record 0 is used.
    */
   static int paletteIndex;
   static int[] floaterX;
   static int[] floaterY;
   static int[] floaterVX;
   static int[] floaterVY;
   static int[] floaterTime;
   static int[] floaterValue;

   /**
    * Frees all level, sprite and menu data. It stops sounds before unloading the sound slots,
    * releases each live actor before dropping its reference, and ends with a garbage collection
    * request.
    */
   static final void releaseResources() throws Exception {
      stopSounds(true);
      int index;
      if (levelSounds != null) {
         // Each byte of levelSounds names a sound slot to unload; players 0 and 1 are disposed
         // only after all slots are gone.
         for (index = 0; index < levelSounds.length; ++index) {
            MidiPlayer.unloadSlot(levelSounds[index]);
         }

         MidiPlayer.disposePlayer(0);
         MidiPlayer.disposePlayer(1);
         levelSounds = null;
      }

      mapData = null;
      tileData = null;
      if (tileImages != null) {
         for (index = 0; index < tileImages.length; ++index) {
            tileImages[index] = null;
         }

         tileImages = null;
      }

      backGraphics = null;
      backBuffer = null;
      collisionMap = null;

      // The loop ends only when removeSprite unlinks the head sprite from spriteList, since the
      // next sprite is read back from that field each pass.
      for (Sprite current = spriteList; current != null; current = spriteList) {
         removeSprite(current);
      }

      spriteList = null;
      fontSet = null;
      playerSprite = null;
      playerShadowSprite = null;
      enemyTypes = null;
      cursorSprite = null;
      shadowSprite = null;
      effectSprite = null;
      markerSprite = null;
      highlightSprite = null;
      targetSprite = null;
      textChars = null;
      textBuffer = null;
      menuSprite = null;
      scoreSprite = null;
      hudSprite = null;
      timerSprite = null;
      lifeSprite = null;
      popupSprite = null;
      effectX = null;
      effectY = null;
      leftActor = null;
      rightActor = null;
      // Rows of the two-dimensional arrays are nulled one by one before the outer array is
      // dropped.
      if (scoreTable != null) {
         for (index = 0; index < scoreTable.length; ++index) {
            scoreTable[index] = null;
         }

         scoreTable = null;
      }

      scoreValues = null;
      scoreFlags = null;
      particleX = null;
      particleY = null;
      particleDX = null;
      particleDY = null;
      particleType = null;
      particleLife = null;
      particleFrame = null;
      particleColor = null;
      if (layerData != null) {
         for (index = 0; index < layerData.length; ++index) {
            layerData[index] = null;
         }

         layerData = null;
      }

      trailX = null;
      trailY = null;
      trailAge = null;
      trailColor = null;
      bonusSprite = null;
      levelFlags = null;
      levelInfo = null;
      layerColors = null;
      bgWidth = null;
      bgHeight = null;
      if (bgRectX != null) {
         for (index = 0; index < bgRectX.length; ++index) {
            bgRectX[index] = null;
         }

         bgRectX = null;
      }

      if (bgRectY != null) {
         for (index = 0; index < bgRectY.length; ++index) {
            bgRectY[index] = null;
         }

         bgRectY = null;
      }

      if (bgRectW != null) {
         for (index = 0; index < bgRectW.length; ++index) {
            bgRectW[index] = null;
         }

         bgRectW = null;
      }

      if (bgRectH != null) {
         for (index = 0; index < bgRectH.length; ++index) {
            bgRectH[index] = null;
         }

         bgRectH = null;
      }

      if (bgRectColor != null) {
         for (index = 0; index < bgRectColor.length; ++index) {
            bgRectColor[index] = null;
         }

         bgRectColor = null;
      }

      if (bgIndices != null) {
         for (index = 0; index < bgIndices.length; ++index) {
            bgIndices[index] = null;
         }

         bgIndices = null;
      }

      bgRectCount = null;
      bgScrollSpeed = null;
      bgStyle = null;
      bgBottomMargin = null;
      bgTopMargin = null;
      bgPhase = null;
      if (bgBands != null) {
         for (index = 0; index < bgBands.length; ++index) {
            bgBands[index] = null;
         }

         bgBands = null;
      }

      bgBottomColor = null;
      bgTopColor = null;
      selectedActor = null;
      hoveredActor = null;
      secondaryActor = null;
      primaryActor = null;
      focusActor = null;
      // Each actor gets release() before its reference is cleared, so nothing the actor holds
      // outlives the level.
      if (enemyActor != null) {
         enemyActor.release();
         enemyActor = null;
      }

      if (playerActor != null) {
         playerActor.release();
         playerActor = null;
      }

      if (bossActor != null) {
         bossActor.release();
         bossActor = null;
      }

      if (itemActor != null) {
         itemActor.release();
         itemActor = null;
      }

      if (doorActor != null) {
         doorActor.release();
         doorActor = null;
      }

      if (keyActor != null) {
         keyActor.release();
         keyActor = null;
      }

      if (trapActor != null) {
         trapActor.release();
         trapActor = null;
      }

      if (escortActor != null) {
         escortActor.release();
         escortActor = null;
      }

      if (leaderActor != null) {
         leaderActor.release();
         leaderActor = null;
      }

      if (projectileActor != null) {
         projectileActor.release();
         projectileActor = null;
      }

      if (explosionActor != null) {
         explosionActor.release();
         explosionActor = null;
      }

      if (bonusActor != null) {
         bonusActor.release();
         bonusActor = null;
      }

      if (exitActor != null) {
         exitActor.release();
         exitActor = null;
      }

      if (switchActor != null) {
         switchActor.release();
         switchActor = null;
      }

      if (platformActor != null) {
         platformActor.release();
         platformActor = null;
      }

      if (helperActor != null) {
         helperActor.release();
         helperActor = null;
      }

      if (guardActor != null) {
         guardActor.release();
         guardActor = null;
      }

      if (flagActor != null) {
         flagActor.release();
         flagActor = null;
      }

      if (signActor != null) {
         signActor.release();
         signActor = null;
      }

      if (slotSprites != null) {
         for (index = 0; index < slotSprites.length; ++index) {
            slotSprites[index] = null;
         }

         slotSprites = null;
      }

      slotX = null;
      slotY = null;
      slotVX = null;
      slotVY = null;
      slotTimer = null;
      slotState = null;
      slotValue = null;
      slotTargetX = null;
      slotTargetY = null;
      floaterX = null;
      floaterY = null;
      floaterVX = null;
      floaterVY = null;
      floaterTime = null;
      floaterValue = null;
      // Clears Actor's static tables so the next level load has to rebuild them.
      Actor.frameTable = null;
      Actor.offsetTable = null;
      Actor.sizeTable = null;
      Actor.flagTable = null;
      Actor.stateTable = null;
      Actor.scriptTable = null;
      Actor.waypoints = null;

      // Assumes spriteSets is non-null; only the entries are cleared, so the array can be reused
      // for the next load.
      for (index = 0; index < spriteSets.length; ++index) {
         spriteSets[index] = null;
      }

      MidiPlayer.clearCurves();
      MidiPlayer.releaseStrings();
      System.gc();
   }

   /**
    * Rebuilds the level's runtime state without reloading its data: it empties the sprite list,
    * zeroes the 16 slots, frees and respawns the player and, in gameMode 9, a leader and escort
    * pair, then points the camera at the controlled actor.
    */
   static final void resetLevel() throws Exception {
      for (Sprite current = spriteList; current != null; current = spriteList) {
         removeSprite(current);
      }

      spriteList = null;

      // Marks each of the 16 slots unused with index -1 and clears its motion, timer, state and
      // value fields.
      for (int i = 0; i < 16; ++i) {
         slotSprites[i].index = -1;
         slotX[i] = 0;
         slotY[i] = 0;
         slotVX[i] = 0;
         slotVY[i] = 0;
         slotTimer[i] = 0;
         slotState[i] = 0;
         slotValue[i] = 0;
      }

      slotCount = 0;
      if (escortActor != null) {
         escortActor.release();
         escortActor = null;
      }

      if (leaderActor != null) {
         leaderActor.release();
         leaderActor = null;
      }

      if (playerActor != null) {
         playerActor.release();
         playerActor = null;
      }

      // A player is spawned only when levelInfo[5] is nonzero; otherwise playerActor stays null
      // after the release above.
      if (levelInfo[5] != 0) {
         byte value = levelInfo[31];
         byte value2 = levelInfo[32];
         // Turns a tile index into the centre of a 16-pixel cell, for example tile 3 gives 3 * 16
         // + 8 = 56.
         int row = value * 16 + 8;
         int column = value2 * 16 + 8;
         int type = 0;
         int spriteType;
         int id;
         // gameMode selects the actor type and the second constructor value: mode 5 gives 2 and 1,
         // modes 6, 7, 12, 13 and 9 give 20 to 24 with 2, and any other mode gives 1 with 8.
         if (gameMode == 5) {
            spriteType = 2;
            id = 1;
         } else if (gameMode == 6) {
            spriteType = 20;
            id = 2;
         } else if (gameMode == 7) {
            spriteType = 21;
            id = 2;
         } else if (gameMode == 12) {
            spriteType = 22;
            id = 2;
         } else if (gameMode == 13) {
            spriteType = 23;
            id = 2;
         } else if (gameMode == 9) {
            spriteType = 24;
            id = 2;
         } else {
            spriteType = 1;
            id = 8;
         }

         playerActor = new Actor(spriteType, id);
         playerActor.spawn(type, row, column);
      }

      // In gameMode 9 the escort is spawned at (-1, -1), the leader at the tile from levelInfo[29]
      // and [30], and the leader is made the primary actor.
      if (gameMode == 9) {
         byte value = levelInfo[29];
         byte value2 = levelInfo[30];
         int row = value * 16 + 8;
         int column = value2 * 16 + 8;
         escortActor = new Actor(8, 2);
         escortActor.spawn(0, -1, -1);
         // Both parts of each actor are moved to actorLayer, so both actors must have at least two
         // parts.
         escortActor.parts[0].layer = actorLayer;
         escortActor.parts[1].layer = actorLayer;
         leaderActor = new Actor(9, 2);
         leaderActor.spawn(0, row, column);
         leaderActor.parts[0].layer = actorLayer;
         leaderActor.parts[1].layer = actorLayer;
         primaryActor = leaderActor;
         primaryActor.role = 1;
         secondaryActor = escortActor;
         secondaryActor.role = 0;
         setScreenMode(2);
      }

      // The camera follows the leader in gameMode 9 and the player in every other mode; the
      // offsets are then forced back to zero.
      if (gameMode == 9) {
         focusCamera(leaderActor, 0, 0);
      } else {
         focusCamera(playerActor, 0, 0);
      }

      cameraX = 0;
      cameraY = 0;
   }

   /**
    * Loads the menu in separate steps, to be called with stage 0 through 5 in order. Stage 0
    * creates a shared 5120-int buffer and loads sets 11, 43 and 44, which stages 1 and 4 use, and
    * stage 4 drops that buffer again. Any other stage value does nothing.
    */
   static final void loadMenuStep(int stage) throws Exception {
      switch (stage) {
         case 0:
            SpriteSet.sharedBuffer = new int[5120];
            loadSpriteSet(11);
            loadSpriteSet(43);
            loadSpriteSet(44);
            // loadSpriteSet leaves its pack open, so the stage closes it once the loads are done.
            MidiPlayer.closePack();
            return;
         case 1:
            fontSet = spriteSets[43];
            buildCharTable(0, fontSet);
            MidiPlayer.closePack();
            return;
         case 2:
            introPending = false;
            loadImage(1);
            loadImage(2);
            loadSpriteSet(0);
            // Caches set 0 with its pixel data kept, then clears the pixel data explicitly once
            // the cache is built.
            prepareSpriteSet(0, 0, false);
            spriteSets[0].clearPixelData();
            logoSprite = new Sprite(spriteSets[0], 0, 0, (Sprite) null);
            logoSprite.setAnimation(2);
            // Logo and overlay share one position, so the overlay animation is drawn over the
            // logo.
            logoSprite.x = 34816;
            logoSprite.y = 52480;
            logoOverlaySprite = new Sprite(spriteSets[0], 0, 0, (Sprite) null);
            logoOverlaySprite.setAnimation(20);
            logoOverlaySprite.x = 34816;
            logoOverlaySprite.y = 52480;
            MidiPlayer.closePack();
            return;
         case 3:
            MidiPlayer.loadStrings("/6", 0);
            return;
         case 4:
            // Within set 43, only the last cached slot passes clear=true, because the pixel data
            // must survive until every slot of that set has been cached.
            prepareSpriteSet(11, 0, true);
            prepareSpriteSet(43, 0, false);
            prepareSpriteSet(43, 2, false);
            prepareSpriteSet(43, 3, false);
            prepareSpriteSet(43, 4, true);
            prepareSpriteSet(44, 0, true);
            markerSprite = new Sprite(spriteSets[44], 0, 0, (Sprite) null);
            highlightSprite = new Sprite(spriteSets[44], 0, 0, (Sprite) null);
            cursorSprite = new Sprite((SpriteSet) null, 0, 0, (Sprite) null);
            SpriteSet.sharedBuffer = null;
            System.gc();
            return;
         case 5:
            // Loads sound slot 0, which unloadMenu later unloads.
            MidiPlayer.loadSlot("/11", 0);
            break;
         default:
            break;
      }
   }

   /**
    * Undoes loadMenuStep: it drops the menu sprites, sets 0, 11, 43 and 44 and images 1 and 2,
    * then releases strings and sound slot 0 before disposing both players.
    */
   static final void unloadMenu() throws Exception {
      fontSet = null;
      markerSprite = null;
      highlightSprite = null;
      cursorSprite = null;
      spriteSets[11] = null;
      spriteSets[43] = null;
      spriteSets[44] = null;
      images[1] = null;
      images[2] = null;
      spriteSets[0] = null;
      logoSprite = null;
      logoOverlaySprite = null;
      MidiPlayer.releaseStrings();
      MidiPlayer.unloadSlot(0);
      MidiPlayer.disposePlayer(0);
      MidiPlayer.disposePlayer(1);
      System.gc();
   }

   /**
    * Decodes one image entry into images[index] and leaves the pack open; the menu loading stage
    * closes it later.
    */
   static final void loadImage(int index) throws Exception {
      MidiPlayer.openPack("/9");
      byte[] data = MidiPlayer.loadEntry(index);
      images[index] = Image.createImage(data, 0, data.length);
   }

   /**
    * Parses one level entry in a fixed order: event list, sound list, theme, 33 info bytes, colour
    * records, enemy list, waypoints, route, spawn points and a layout byte, with optional
    * background records after it. Counts of zero or less skip a block and leave the matching field
    * as it was.
    */
   static final void loadLevelData(int index) throws Exception {
      MidiPlayer.openPack("/8");
      byte[] data = MidiPlayer.loadEntry(index);
      MidiPlayer.closePack();
      int offset = 0;
      // Byte 0 is read directly as data[0], so the running offset starts at 1.
      ++offset;
      byte count;
      if ((count = data[0]) > 0) {
         levelEvents = new byte[count];

         for (int i = 0; i < count; ++i) {
            levelEvents[i] = data[offset++];
         }
      }

      if ((count = data[offset++]) > 0) {
         levelSounds = new byte[count];

         for (int i = 0; i < count; ++i) {
            levelSounds[i] = data[offset++];
         }
      }

      levelTheme = data[offset++];
      levelInfo = new byte[35];

      for (int i = 0; i <= 32; ++i) {
         levelInfo[i] = data[offset++];
      }

      if (levelInfo[25] > 0) {
         // picks two different variants out of five
         byte[] usedFlags = new byte[5];
         chosenVariants = new byte[2];

         for (int i = 0; i < 2; ++i) {
            int val;
            // Draws again until it hits an index not yet marked in usedFlags.
            for (val = MidiPlayer.randomInRange(0, 5); usedFlags[val] == 1; val = MidiPlayer.randomInRange(0, 5)) {
            }

            usedFlags[val] = 1;
            chosenVariants[i] = (byte) val;
         }
      }

      int type = 0;
      if (levelInfo[1] != 0) {
         type = paletteIndex;
      }

      count = data[offset++];
      int red = 0;
      int green = 0;
      int blue = 0;

      // Reads RGB only from the record whose index equals type and skips 3 bytes for every other
      // record; if type is not below count, the colour stays black.
      for (int i = 0; i < count; ++i) {
         if (i == type) {
            red = data[offset++] & 255;
            green = data[offset++] & 255;
            blue = data[offset++] & 255;
         } else {
            offset += 3;
         }
      }

      backgroundColor = red << 16 | green << 8 | blue & 255;
      difficulty = data[offset++];
      int enemyCount;
      // Example tiers: level 5 gives 1; levels 11 to 12 give 2; levels 13 to 17 give 2 in gameMode
      // 0 but 3 in other modes; level 30 gives 4 in gameMode 0. A level of 54 or more that fails
      // the mode tests keeps the raw count.
      if ((enemyCount = difficulty) > 0) {
         if (levelNumber < 11) {
            difficulty = 1;
         } else if (levelNumber >= 13 && (gameMode != 0 || levelNumber >= 18)) {
            if (levelNumber < 27) {
               difficulty = 3;
            } else if (levelNumber < 38 && gameMode == 0 || levelNumber < 46 && gameMode == 1 || levelNumber < 51 && gameMode == 2) {
               difficulty = 4;
            } else if (levelNumber < 54) {
               difficulty = 5;
            }
         } else {
            difficulty = 2;
         }

         enemyTypes = new byte[enemyCount];

         for (int i = 0; i < enemyCount; ++i) {
            enemyTypes[i] = data[offset++];
         }
      }

      if ((count = data[offset++]) > 0) {
         // Waypoints are stored as interleaved pairs, with the first value at 2i and the second at
         // 2i + 1.
         Actor.waypoints = new short[count * 2];

         for (int i = 0; i < count; ++i) {
            Actor.waypoints[(i << 1) + 0] = MidiPlayer.readShort(data, offset);
            offset += 2;
            Actor.waypoints[(i << 1) + 1] = MidiPlayer.readShort(data, offset);
            offset += 2;
         }
      }

      // A 16-bit route length is followed by a width byte only when the length is positive. Width
      // 0 means one unsigned byte per entry, so byte 0xC8 reads as 200; any other width means
      // 16-bit values.
      short routeLength = MidiPlayer.readShort(data, offset);
      offset += 2;
      byte valueWidth = 0;
      if (routeLength > 0) {
         valueWidth = data[offset++];
      }

      if (routeLength > 0) {
         Actor.routeData = new short[routeLength];

         for (int i = 0; i < routeLength; ++i) {
            if (valueWidth == 0) {
               Actor.routeData[i] = (short) (data[offset++] & 255);
            } else {
               Actor.routeData[i] = MidiPlayer.readShort(data, offset);
               offset += 2;
            }
         }
      }

      if ((count = data[offset++]) > 0) {
         spawnPoints = new byte[count * 3];

         for (int i = 0; i < count; ++i) {
            spawnPoints[i * 3 + 0] = data[offset++];
            spawnPoints[i * 3 + 1] = data[offset++];
            spawnPoints[i * 3 + 2] = data[offset++];
         }
      }

      eventIndex = 0;
      byte layout;
      // Layout 1 stores two more bytes in levelInfo[33] and [34] and ends parsing. Layout 2 reads
      // two background records. Any other value reads nothing further.
      if ((layout = data[offset++]) == 1) {
         levelInfo[33] = data[offset++];
         levelInfo[34] = data[offset];
         return;
      }

      if (layout == 2) {
         bgWidth = new int[2];
         bgHeight = new int[2];
         bgScaledWidth = new int[2];
         bgScaledHeight = new int[2];
         bgIndices = new int[2][];
         bgRectCount = new int[2];
         bgRectX = new short[2][];
         bgRectY = new short[2][];
         bgRectW = new short[2][];
         bgRectH = new short[2][];
         bgRectColor = new int[2][];
         bgStyle = new byte[2];
         bgScrollSpeed = new byte[2];
         bgBottomMargin = new byte[2];
         bgTopMargin = new byte[2];
         bgPhase = new byte[2];
         bgBands = new int[2][];
         bgBottomColor = new int[2];
         bgTopColor = new int[2];
         byte paletteCount = data[offset++];
         // shadeColors starts all zero and has 256 entries, so any colour-index byte in a
         // rectangle stays in range; indices past the loaded colours map to black.
         int[] shadeColors = new int[256];

         for (int record = 0; record < paletteCount; ++record) {
            byte colorCount = data[offset++];
            if (record == type) {
               for (int i = 0; i < colorCount; ++i) {
                  int low = data[offset++] & 255;
                  // Colours are little-endian 16-bit values; for example 0x7FFF expands to
                  // 0xF8F8F8, with each 5-bit channel shifted into the top of its byte.
                  int color = low + ((data[offset++] & 255) << 8);
                  // expands a 15-bit RGB value to 24-bit RGB
                  shadeColors[i] = (color & 31744) << 9 | (color & 992) << 6 | (color & 31) << 3;
               }
            } else {
               offset += colorCount * 2;
            }
         }

         for (int record = 0; record < 2; ++record) {
            bgWidth[record] = MidiPlayer.readShort(data, offset);
            offset += 2;
            bgHeight[record] = MidiPlayer.readShort(data, offset);
            offset += 2;
            // Scales by 367/256, about 1.43, so a width of 100 becomes 36700 >> 8 = 143.
            bgScaledWidth[record] = bgWidth[record] * 367 >> 8;
            bgScaledHeight[record] = bgHeight[record] * 367 >> 8;
            short rectCount = MidiPlayer.readShort(data, offset);
            offset += 2;
            short indexCount = MidiPlayer.readShort(data, offset);
            offset += 2;
            bgIndices[record] = new int[indexCount];

            for (int i = 0; i < indexCount; ++i) {
               bgIndices[record][i] = MidiPlayer.readShort(data, offset);
               offset += 2;
            }

            bgRectX[record] = new short[rectCount];
            bgRectY[record] = new short[rectCount];
            bgRectW[record] = new short[rectCount];
            bgRectH[record] = new short[rectCount];
            bgRectColor[record] = new int[rectCount];

            // Each rectangle takes 9 bytes: four 16-bit values for x, y, width and height, then
            // one colour index into shadeColors.
            for (int i = 0; i < rectCount; ++i) {
               bgRectX[record][i] = MidiPlayer.readShort(data, offset + 0);
               bgRectY[record][i] = MidiPlayer.readShort(data, offset + 2);
               bgRectW[record][i] = MidiPlayer.readShort(data, offset + 4);
               bgRectH[record][i] = MidiPlayer.readShort(data, offset + 6);
               offset += 8;
               int colorIndex = data[offset++] & 255;
               bgRectColor[record][i] = shadeColors[colorIndex];
            }

            bgRectCount[record] = rectCount;
            bgStyle[record] = data[offset++];
            bgScrollSpeed[record] = data[offset++];
            bgBottomMargin[record] = data[offset++];
            bgTopMargin[record] = data[offset++];
            byte bandCount = data[offset++];
            bgBands[record] = new int[bandCount + 1];

            for (int i = 0; i < bandCount; ++i) {
               bgBands[record][i] = data[offset++];
            }

            // The final band boundary is derived, for example height 200 with a bottom margin of
            // 20 gives 180.
            bgBands[record][bandCount] = bgHeight[record] - bgBottomMargin[record];
            int topRed = data[offset++] & 255;
            int topGreen = data[offset++] & 255;
            int topBlue = data[offset++] & 255;
            bgTopColor[record] = topRed << 16 | topGreen << 8 | topBlue & 255;
            int bottomRed = data[offset++] & 255;
            int bottomGreen = data[offset++] & 255;
            int bottomBlue = data[offset++] & 255;
            bgBottomColor[record] = bottomRed << 16 | bottomGreen << 8 | bottomBlue & 255;
         }
      }
   }

   /**
    * Reads a table of 16-bit offsets and copies the rest of the entry into tileTable. For example,
    * a count of 3 uses bytes 1 to 6 for offsets, and tileTable starts at data byte 7.
    */
   static final void loadTileTable() throws Exception {
      MidiPlayer.openPack("/10");
      byte[] data = MidiPlayer.loadEntry(0);
      MidiPlayer.closePack();
      int offset = 0;
      ++offset;
      byte count = data[0];
      tileOffsets = new short[count];

      for (int i = 0; i < count; ++i) {
         tileOffsets[i] = MidiPlayer.readShort(data, offset);
         offset += 2;
      }

      tileTable = new byte[data.length - offset];

      for (int i = offset; i < data.length; ++i) {
         tileTable[i - offset] = data[i];
      }
   }

   /**
    * Set numbers below 4 come from one pack and all others from a second pack; the pack is left
    * open for the caller to close.
    */
   static final void loadSpriteSet(int index) throws Exception {
      if (index < 4) {
         MidiPlayer.openPack("/1");
      } else {
         MidiPlayer.openPack("/0");
      }

      byte[] data = MidiPlayer.loadEntry(index);
      spriteSets[index] = new SpriteSet();
      spriteSets[index].load(data, 0);
   }

   /**
    * Caches the images of one slot of a loaded set, passing an exclude value that depends on the
    * set number and gameMode, and can then drop the set's pixel data.
    */
   static final void prepareSpriteSet(int archive, int slot, boolean clear) {
      int excludeMap = -1;
      // Each rule tests a different set number, so at most one applies; for example, set 1 gets 97
      // in gameMode 5 but keeps -1 in gameMode 8.
      if (archive == 1 && gameMode != 10 && gameMode != 8 && gameMode != 16) {
         excludeMap = 97;
      }

      if (archive == 23 && gameMode != 9) {
         excludeMap = 8;
      }

      if (archive == 27 && gameMode != 3) {
         excludeMap = 0;
      }

      if (archive == 12 && gameMode != 10 && gameMode != 4) {
         excludeMap = 27;
      }

      if (archive == 15 && gameMode != 16) {
         excludeMap = 6;
      }

      if (archive == 8 && (gameMode == 12 || gameMode == 7)) {
         excludeMap = 0;
      }

      if (archive == 2 && (gameMode == 6 || gameMode == 13 || gameMode == 12 || gameMode == 7)) {
         excludeMap = 37;
      }

      spriteSets[archive].cacheImages(slot, 0, excludeMap, -1);
      if (clear) {
         spriteSets[archive].clearPixelData();
      }
   }

   /**
    * Builds a map from two entries of one pack. The header gives width, height and a lookup list
    * of 16-bit words, and the data entry gives width * height bytes, each of which indexes that
    * list.
    */
   static final byte[] loadMapTiles(int headerEntry, int dataEntry) throws Exception {
      MidiPlayer.openPack("/3");
      MidiPlayer.openEntry(headerEntry);
      mapWidth = MidiPlayer.readByte();
      mapHeight = MidiPlayer.readByte();
      int length = MidiPlayer.readByte();
      int[] indices = new int[length];

      for (int i = 0; i < length; ++i) {
         indices[i] = MidiPlayer.readWord();
      }

      MidiPlayer.openEntry(dataEntry);
      byte[] tileMap = new byte[mapWidth * mapHeight];

      for (int i = 0; i < tileMap.length; ++i) {
         // The looked-up word is cut to a byte, so a lookup value of 300 is stored as 44.
         tileMap[i] = (byte) indices[MidiPlayer.readByte()];
      }

      return tileMap;
   }

   /**
    * Loads a tile sprite set, caches only the palette chosen by the same levelInfo[1] and
    * paletteIndex rule as loadLevelData, and keeps just that row of images.
    */
   static final void loadTileImages(int index) throws Exception {
      MidiPlayer.openPack("/4");
      byte[] data = MidiPlayer.loadEntry(index);
      SpriteSet spriteSet = new SpriteSet();
      spriteSet.load(data, 0);
      int palette = 0;
      if (levelInfo[1] != 0) {
         palette = paletteIndex;
      }

      spriteSet.cacheImages(palette, 0, -1, -1);
      tileImages = spriteSet.imageCache[palette];
      MidiPlayer.closePack();
   }
}
