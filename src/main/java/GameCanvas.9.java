import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{ 
  static int[] followOffsets = 
  {
     0, -10,
     0, -4,
    -4, -6,
     4, -6
  };

  static int[] directionDeltas =
  {
    -1, 0,
     1, 0,
     0, 1,
     0, -1
  };

  static int screenId;
  static int startIndex;
  static int chapterIndex;
  static int lifeTimer;
  static int invulnTimer;
  static int ammo;
  static int health;
  static int difficulty;
  static int mode;
  static int gameMode;
  static boolean musicEnabled;
  static boolean hintsEnabled;
  static boolean finished;
  static boolean paused;
  static int pauseTimer;
  static int hintTimer;
  static int settingB;
  static int hintCount;
  static boolean hasExtraFlag;
  static int bannerTimer;

  static int bossPhase;
  static int level;
  static int savedLevel;
  static int lastLevel;
  static String playerName;
  static long stampTime;

  static Font[] sprites2;
  static SceneNode coinSprite;
  static SceneNode trapSprite;
  static SceneNode dogAnimator;
  static Actor chaserActor;
  static Actor gemAnimA;
  static Actor followTarget;
  static Actor anchorActor;

  static Actor followerEntity;
  static Actor dogActor;

  static int[] levelThresholds;
  static int[] entityX;
  static int[] entityY;

  static Actor activeSprite2;
  static Image[] backgroundImages;
  static int progressPercent;
  static int progressSpeed;
  static boolean progressDone;
  static int progressDirection;
  static Graphics graphics;
  static int activeEvent; 

  static SceneNode activeSprite;
  static int cameraX;
  static int cameraY;
  static int cursorX;
  static int cursorY;
  static int maxItems;
  static int bonusCount;
  static int level2;
  static byte[] keyStates;
  static byte[] dataBytes;
  static int countdown2;
  static int combo;
  static int comboCount;
  static int gameTick;
  static int cutsceneMode;
  static int cooldown;

  static final void drawLoadingBar()
  {
    // -1 means no meter is active.
    if ((progressPercent == -1) || paused)
    {
      return;
    }
    graphics.setClip(0, 0, 128, 140);
    drawSpriteAt(8, 0, 0, 7, 103);
    if (progressDone)
    {
      dogAnimator.setSequence(3);
    }
    else
    {
      dogAnimator.setSequence(2);
    }
    dogAnimator.paintScaled(graphics);
    dogAnimator.advance();
    Font font = sprites2[8];
    int frame66 = font.sequenceIds[1] * 5;
    int frameIdx66 = font.sequenceData[frame66] & 0xFF;
    int frameOff66 = font.frameOffsets[frameIdx66] << 2;
    int cx = font.frameModules[frameOff66] & 0xFF;
    int cy = font.moduleWidths[cx] & 0xFF;
    int cR = font.moduleHeights[cx] & 0xFF;
    // The fill height is the module height scaled by percent, so 40 pixels at 50% gives 20.
    cR = (cR * progressPercent) / 100;
    // Clipping from 103 - cR upward makes the fill appear to rise from the bottom of the bar.
    graphics.setClip(7, 103 - cR, cy, cR);
    if (cR != 0)
    {
      drawSpriteAt(8, 1, 0, 7, (103 - cR) + cR);
    }
    graphics.setClip(0, 0, 128, 140);
    drawSpriteAt(8, 4, 0, 7, 103 - cR);
  }

  static final void updateLoading() throws Exception
  {
    if (paused)
    {
      return;
    }
    if (keyStates[5] == 1)
    {
      // Only a stop at exactly 100 counts as done.
      if (progressPercent == 100)
      {
        progressDone = true;
      }
      setMenuMode(4);
      trapSprite.flags &= ~0x80;
      cameraX = activeSprite2.x;
      cameraY = activeSprite2.y - 5120;
      trapSprite.setSequence(0);
      return;
    }
    if (keyStates[6] < 0)
    {
      if ((level == 16) && (activeSprite2.state == 9))
      {
        level = 14;
        setViewTarget(1, null, 2, 0, 0);
        bossPhase = Math.abs(bossPhase);
      }
      resetActors();
      // -1 marks the meter inactive, and drawLoadingBar then draws nothing.
      progressPercent = -1;
      return;
    }
    // The step grows with the current fill, for example speed 1, direction 1 and 50% moves 1 + 6 =
    // 7. At either end the value is clamped and the speed flips sign, so the meter swings back and
    // forth.
    progressPercent += progressSpeed * (progressDirection + ((12 * progressPercent) / 100));
    if (progressPercent >= 100)
    {
      progressPercent = 100;
      progressSpeed *= -1;
      return;
    }
    if (progressPercent <= 0)
    {
      progressPercent = 0;
      progressSpeed *= -1;
      return;
    }
  }

  /**
   * Loads (write == false) or saves (write == true) the game state in the "Dogz" record store.
   */
  static final boolean transferRecordStore(boolean write)
  {
    if (!write)
    {
      try
      {
        byte[] data = null;
        RecordStore store = null;
        // Opening with create set to true makes an empty store on first run, so an empty store
        // means no save and the caller gets false.
        if ((store = RecordStore.openRecordStore("Dogz", true)).getNumRecords() == 0)
        {
          store.closeRecordStore();
          System.gc();
          return false;
        }
        // Record id 1 is the one the save branch creates with addRecord on an empty store and
        // later overwrites.
        data = store.getRecord(1);
        store.closeRecordStore();
        System.gc();
        for (int i = 0; i < 11; i++)
        {
          Actor.stats[i] = ResourcePackLoader.readInt(data, 0 + (i * 4));
          Actor.statTimes[i] = ResourcePackLoader.readInt(data, 44 + (i * 4));
          Actor.refreshStat(i);
        }
        Actor.score = ResourcePackLoader.readInt(data, 88);
        long lastSavedTime = ResourcePackLoader.readLong(data, 92);
        long difference = System.currentTimeMillis() - lastSavedTime;
        difficulty = data[100];
        musicEnabled = (data[101] != 0) ? true : false;
        hintsEnabled = (data[102] != 0) ? true : false;
        finished = (data[103] != 0) ? true : false;
        dataBytes[4] = data[104];
        // Levels are stored as one byte and masked back to 0..255, so a level above 255 would not
        // survive a save.
        savedLevel = data[183] & 0xFF;
        level = savedLevel;
        lastLevel = data[184] & 0xFF;
        startIndex = ResourcePackLoader.readInt(data, 186);
        ammo = ResourcePackLoader.readInt(data, 194);
        // The byte is signed, so a negative value sign-extends on the shift. The 0x03 mask still
        // yields 0..3 for each field.
        hintTimer = (data[203] >> 6) & 0x03;
        health = (data[203] >> 4) & 0x03;
        settingB = (data[203] >> 2) & 0x03;
        hintCount = data[203] & 0x03;
        bannerTimer = data[204];
        // The save branch writes -1 here unless it chose a bonus value of 1 or 3, so any other
        // byte marks the extra flag.
        if (bannerTimer != -1)
        {
          hasExtraFlag = true;
        }
        playerName = "";
        for (int i = 0; i < 5; i++)
        {
          playerName = playerName + (char) data[198 + i];
        }
        playerName = playerName.trim();
        // the clock went backwards: skip the elapsed time
        if (difference < 0L)
        {
          return true;
        }
        Actor.advanceTime(difference);
      }
      catch (Exception e)
      {
        System.out.println("Exception during RMS [load] e = " + e);
        return false;
      }
    }
    else
    {
      try
      {
        // The record is a fixed 205-byte layout that the loader reads at the same offsets: 11
        // stats at 0, 11 stat times at 44, score at 88, save time as a long at 92, flags at
        // 100..104, levels at 183/184, startIndex at 186, ammo at 194, a 5-byte name at 198,
        // packed settings at 203 and the banner value at 204.
        byte[] data = new byte[205];
        RecordStore store = RecordStore.openRecordStore("Dogz", true);
        for (int i = 0; i < 11; i++)
        {
          ResourcePackLoader.writeInt(data, 0 + (i * 4), Actor.stats[i]);
          ResourcePackLoader.writeInt(data, 44 + (i * 4), Actor.statTimes[i]);
        }
        ResourcePackLoader.writeInt(data, 88, Actor.score);
        ResourcePackLoader.writeLong(data, 92, System.currentTimeMillis());
        data[100] = (byte) difficulty;
        data[101] = (byte) (musicEnabled ? 1 : 0);
        data[102] = (byte) (hintsEnabled ? 1 : 0);
        data[103] = (byte) (finished ? 1 : 0);
        data[104] = dataBytes[4];
        data[183] = (byte) savedLevel;
        data[184] = (byte) lastLevel;
        ResourcePackLoader.writeInt(data, 186, startIndex);
        ResourcePackLoader.writeInt(data, 194, ammo);
        // Four 2-bit fields share this byte, so each of hintTimer, health, settingB and hintCount
        // must stay in 0..3 or it spills into its neighbour. For example, 1, 2, 3, 0 pack to 64 +
        // 32 + 12 + 0 = 108.
        data[203] = (byte) ((hintTimer << 6) | (health << 4) | (settingB << 2) | hintCount);
        if (hasExtraFlag && (Actor.statStates[6] == -3) && (Actor.statStates[5] == -3) && (Actor.statStates[10] == -3))
        {
          int rnd = ResourcePackLoader.random(0, 2);
          int value = (rnd == 0) ? 1 : 3;
          data[204] = (byte) value;
        }
        else
        {
          data[204] = -1;
        }
        // The name takes exactly 5 bytes. Longer names are cut, shorter ones are padded with
        // spaces, and the loader trims those spaces again.
        byte[] store2 = playerName.getBytes();
        for (int i = 0; i < 5; i++)
        {
          if (i < playerName.length())
          {
            data[198 + i] = store2[i];
          }
          else
          {
            data[198 + i] = 32; // ' '
          }
        }
        if (store.getNumRecords() == 0)
        {
          store.addRecord(data, 0, data.length);
        }
        else
        {
          store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
        System.gc();
      }
      catch (Exception e)
      {
        System.out.println("Exception during RMS [save] e = " + e);
        return false;
      }
    }
    System.gc();
    return true;
  }

  static final void setMode(int mode)
  {
    cutsceneMode = mode;
  }

  static final void setTargets(Actor target, Actor follower)
  {
    followTarget = target;
    followerEntity = follower;
  }

  static final void initTrail(int count)
  {
    int startX = followTarget.x;
    int startY = followTarget.y;
    for (int i = 0; i < count; i++)
    {
      entityX[i] = startX;
      // Points start 5 pixels apart going upward, in 8.8 fixed point.
      entityY[i] = startY - ((i * 5) << 8);
    }
  }

  static final boolean isPlayerAtExit()
  {
    // Index 11 is the last trail point. The shifts drop the 8 fraction bits and then divide by a
    // 16-pixel tile.
    int currentX = (entityX[11] >> 8) >> 4;
    int currentY = (entityY[11] >> 8) >> 4;
    if (((currentX == Actor.exitTileX) && (currentY == Actor.exitTileY)) || ((currentX == Actor.altExitTileX) && (currentY == Actor.altExitTileY)))
    {
      return true;
    }
    return false;
  }

  static final void updateTrail() throws Exception
  {
    if (followTarget == null)
    {
      return;
    }
    int direction = followTarget.direction;
    // directionDeltas holds two entries per direction, so direction must be 0..3. The head sits 1
    // pixel ahead of the target in its facing.
    int targetX = followTarget.x + (directionDeltas[(direction << 1) + 0] << 8);
    int targetY = followTarget.y + (directionDeltas[(direction << 1) + 1] << 8);

    if ((chaserActor != null) && (followTarget == chaserActor))
    {
      targetX = followTarget.x + (directionDeltas[(direction << 1) + 0] << 8) + (followOffsets[(direction << 1) + 0] << 8);
      targetY = followTarget.y + (directionDeltas[(direction << 1) + 1] << 8) + (followOffsets[(direction << 1) + 1] << 8);
    }
    // The trail is only pulled when the head actually moved.
    if ((entityX[0] != targetX) || (entityY[0] != targetY))
    {
      entityX[0] = targetX;
      entityY[0] = targetY;
      propagateTrail(0, 11, 1);
    }
  }

  /**
   * Pulls each trail point towards the previous one, keeping a fixed distance between them.
   */
  static final void propagateTrail(int from, int to, int step) throws Exception
  {
    int diffX;
    // The loop reads and writes index i + step. With step 1 it touches from..to, so the arrays
    // need to + 1 entries (12 for the 0..11 trail).
    for (int i = from; i != to; i += step)
    {
      int currentX = entityX[i];
      int currentY = entityY[i];
      // Coordinates carry 8 fraction bits, and the extra shift scales the difference again. A raw
      // difference of 2 or less becomes at most 512, which is snapped to zero so near-aligned
      // points don't jitter the angle.
      diffX = (entityX[i + step] - currentX) << 8;
      int dy = (entityY[i + step] - currentY) << 8;
      if (Math.abs(diffX) <= 512)
      {
        diffX = 0;
      }
      if (Math.abs(dy) <= 512)
      {
        dy = 0;
      }
      // The angle uses -dy (y pointing up), and the sine is negated below to return to screen y.
      int angle = ResourcePackLoader.angle(diffX, -dy) & 0xFF;
      // Each point is placed at a fixed length of 5 cosine/sine units from the previous one, so
      // spacing stays constant however far the head moved.
      entityX[i + step] = currentX + (ResourcePackLoader.cos(angle) * 5);
      entityY[i + step] = currentY + (ResourcePackLoader.sin(angle) * 5 * -1);
    }
  }

  static final void drawTrail(int count, int offsetX, int offsetY, int camX, int camY)
  {
    int prevX = 0;
    int prevY = 0;
    int distance = 0;
    graphics.setColor(0x505068);
    for (int i = 0; i < count - 1; i++)
    {
      int currentX = entityX[i] - (camX << 8) + (offsetX << 8);
      int currentY = entityY[i] - (camY << 8) + (offsetY << 8);
      int nextX = entityX[i + 1] - (camX << 8) + (offsetX << 8);
      int nextY = entityY[i + 1] - (camY << 8) + (offsetY << 8);
      // Screen positions are scaled by 11/16, so a point 160 pixels from the camera is drawn at
      // 110.
      graphics.drawLine((currentX >> 8) * 11 / 16, (currentY >> 8) * 11 / 16, (nextX >> 8) * 11 / 16, (nextY >> 8) * 11 / 16);
    }
  }

  static final void handleDogInput()
  {
    if (paused)
    {
      return;
    }
    int directionIndex = findFilledSlot();
    if ((keyStates[5] < 0) && !dogActor.isBusy())
    {
      boolean canReplenish;
      if (canReplenish = spritesOverlap(chaserActor.nodes[0], dogActor.nodes[0]))
      {
        Actor.pendingEvent = -1;
        Actor.triggerEvent(31);
        setMenuMode(-1);
        gemAnimA.direction = 0;
        loadSpawn(28, 0);
      }
    }
    else
    {
      if (directionIndex != -1)
      {
        dogActor.startMove(directionIndex, true);
        cooldown = 100;
      }
    }
  }

  static final void updateRunner()
  {
    boolean startOfCycle = false;
    Actor anchor = anchorActor;
    Actor chaser = gemAnimA;
    // The run spans -10..+18 pixels around the anchor when it faces 2, and -18..+10 otherwise
    // (2560 = 10 px, 4608 = 18 px).
    int startPoint = anchor.x + ((anchor.direction == 2) ? -2560 : -4608);
    int endPoint = anchor.x + ((anchor.direction == 2) ? 4608 : 2560);
    if ((keyStates[3] > 0) && !chaser.isBusy())
    {
      chaser.velocityX = -16 * 256;
      // Turning back at the far end sets the direction that the opposite clamp checks, so only a
      // full end-to-end traversal counts.
      if (chaser.x == endPoint)
      {
        chaser.direction = 2;
      }
      else
      {
        chaser.direction = 0;
      }
    }
    else if ((keyStates[4] > 0) && !chaser.isBusy())
    {
      chaser.velocityX = 16 * 256;
      if (chaser.x == startPoint)
      {
        chaser.direction = 3;
      }
      else
      {
        chaser.direction = 0;
      }
    }
    if ((chaser.x + chaser.velocityX) < startPoint)
    {
      chaser.x = startPoint;
      chaser.velocityX = 0;
      if (chaser.direction == 2)
      {
        // chapterIndex is capped at 24, and every even value spawns a pickup within the range
        // widened by 5 pixels each side.
        chapterIndex = (chapterIndex == 24) ? 24 : chapterIndex + 1;
        if ((chapterIndex & 0x01) == 0)
        {
          startOfCycle = true;
        }
      }
    }
    if ((chaser.x + chaser.velocityX) > endPoint)
    {
      chaser.x = endPoint;
      chaser.velocityX = 0;
      if (chaser.direction == 3)
      {
        chapterIndex = (chapterIndex == 24) ? 24 : chapterIndex + 1;
        if ((chapterIndex & 0x01) == 0)
        {
          startOfCycle = true;
        }
      }
    }
    if (startOfCycle)
    {
      addSprite(19, 0 + ResourcePackLoader.random(0, 2), 12, ResourcePackLoader.random(startPoint - (5 * 256), endPoint + (5 * 256)), anchor.y, 0, 0, 0, 0);
    }
    // Once chapterIndex reaches 24, this block runs on every later call.
    if (chapterIndex == 24)
    {
      Actor.triggerEvent(77);
      Actor.pendingEvent = 20;
      chaserActor.setAnimation(1, 2);
      chaserActor.timers[0] = 15;
      dogActor.setAnimation(0, -1);
      resetScene();
      lifeTimer = 0;
      invulnTimer = -1;
      Actor.startTimer(4, 10000);
      loadSpawn(29, 0);
    }
  }

  static final void drawRunnerPanel()
  {
    graphics.setClip(0, 0, 128, 140);
    graphics.setColor(0x98C0D8);
    graphics.fillRect(44, 112, 39, 23);
    graphics.setColor(0xFFFFFF);
    graphics.drawRect(44, 112, 39, 23);
    activeSprite.frames = sprites2[5];
    activeSprite.offsetX = activeSprite.offsetY = 0;
    activeSprite.setSequence(1);
    int[] positions = activeSprite.renderPixels();
    int left = positions[0];
    int top = positions[1];
    int width = positions[2] - left;
    int height = positions[3] - top;
    left = (left >> 8) + 2;
    top >>= 8;
    width >>= 8;
    height >>= 8;
    drawSpriteAt(5, 0, 0, 50, 127);
    // The fill covers the bar in proportion to chapterIndex out of 24, so a 30-pixel bar at 12
    // shows 15 pixels.
    int progress = (width * chapterIndex) / 24;
    if (progress != 0)
    {
      graphics.setClip(left + 50, top + 127, progress, height);
      drawSpriteAt(5, 2, 0, 50, 127);
    }
    graphics.setClip(0, 0, 128, 140);
    if ((mode == 10) || (mode == 11))
    {
      coinSprite.frames = sprites2[18];
      coinSprite.offsetX = 23808;
      coinSprite.offsetY = 43776;
      coinSprite.setSequence(3);
      coinSprite.paintScaled(graphics);
      coinSprite.advance();
    }
    else
    {
      drawSpriteAt(18, 2, 0, 64, 118);
    }
  }

  static final void setScreen(int id)
  {
    screenId = id;
    if ((screenId == 33) || (screenId == 35) || (screenId == 36) || (screenId == 34) || (screenId == 16) || (screenId == 24) || (screenId == 18) || (screenId == 20) || (screenId == 12) || (screenId == 14))
    {
      // These screens clear stampTime to -1.
      stampTime = -1;
    }
    switch (screenId)
    {
      case 12:
        setSoftKeys(" ", ResourcePackLoader.getString(21));
        break;

      case 16:
        setSoftKeys(" ", ResourcePackLoader.getString(21));
        break;

      case 18:
      case 19:
      case 20:
      case 24:
        setSoftKeys(ResourcePackLoader.getString(22), ResourcePackLoader.getString(21));
        break;

      case 26:
        setSoftKeys(ResourcePackLoader.getString(51), " ");
        break;

      case 33:
      case 34:
        if ((gameMode == 0) || (gameMode == 1))
        {
          setSoftKeys(ResourcePackLoader.getString(15), ResourcePackLoader.getString(17));
        }
        else
        {
          setSoftKeys(" ", ResourcePackLoader.getString(17));
        }
        break;

      case 35:
      case 36:
        setSoftKeys(" ", ResourcePackLoader.getString(17));
        break;

      default:
        setSoftKeys(" ", " ");
        break;
    }
  }
}
