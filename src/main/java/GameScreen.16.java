/*
 * Holds the shared static state and per-frame routines of a MIDP game canvas. Two input handlers
 * slide one actor between bounds around another and fill saturating counters up to 24; drawHud
 * shows those counters as clipped progress bars. Further routines handle a rope of 18 points, a
 * 20-entry line-particle system used only in gameMode 9, aiming and firing at a target tile, and a
 * result popup whose prompt depends on how many shots were fired. All routines talk through the
 * static fields: input is read from keyStates, and positions are fixed-point values with 8
 * fractional bits, where one tile is 16 pixels, so a tile index is value >> 8 >> 4.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static int state;
    static long frameTime;
    static int gameState;
    /**
     * Input arrives in keyStates; the handlers treat a positive entry as held, and slot 5 is also
     * tested for exactly 1 and for negative values.
     */
    static int hintCount;
    static String statusText;
    static SpriteSheet sprites2[];
    static SpriteSheet altOverlaySprite;
    static int mapWidth2;
    static int mapHeight2;
    static Image images[];
    static int gameMode;
    static int stateTimer;
    static SpriteSheet font;
    static SpriteNode iconSprite;
    static int idleTimer;
    /**
     * Bit 4 is set by openResultPopup whenever it grants the 3500, 2500 or 1000 award.
     */
    static int redrawFlags;
    static int animFrame;
    static int popupType;
    static int selectedOption;
    static String bannerText;
    static int hudTimer;
    static int bossState;
    static int cameraSlot;
    static int optionParam;
    static int fadeLevel;
    static int popupHeight;
    static int popupX;
    static int hintIndex;
    static int actionState;
    static int fadeSteps;
    static boolean busy;
    static int stage;
    static int animSpeed;
    static int animCount;
    static int cameraX;
    static int alertCount;
    static int cameraY;
    static int cooldown;
    static SpriteNode cursorSprite2;
    static int targetX;
    static int targetY;
    static byte collected[];
    static byte dataBlockB[];
    /**
     * Positions of rope points 0 to 17 in fixed point; point 0 follows headAnchor, and point 17 is
     * pinned at pixel (160, 64) by moveActorStep.
     */
    static int debrisX[];
    static int debrisY[];
    static Actor headAnchor;
    static SpriteNode bossSprite3;
    /**
     * Progress counters drawn by drawHud as bars: dialogIndex and dialogTimer out of 24,
     * dialogFrame out of 12.
     */
    static int dialogIndex;
    static int dialogFrame;
    static int dialogTimer;
    static SpriteNode sprites[];
    /**
     * Sixteen spawn slots; state 30 marks the shot marks from updatePlayerAction, and a timer of
     * -1 is how those marks are dropped.
     */
    static int slotState[];
    static int slotTimer[];
    /**
     * Tile range for aiming: the Manhattan distance from ball to spawn tile must not exceed it,
     * and each hit on the spawn tile raises it by one, up to 20.
     */
    static int maxLevel;
    static int difficulty2;
    static boolean bonusReady;
    static int freeSlot;
    static int sceneId;
    static Actor player;
    static Actor hero;
    static Actor ballActor;
    static Actor boundaryPanel;
    static Actor boxLayer;
    static Actor guardLayer;
    static Actor bonusSprite;
    static Actor bonusEntity;
    static Actor activeActor;
    static boolean fadeReverse;
    static boolean paused;
    static int damage;
    /**
     * Twenty particles share one index across these arrays. A y value in creditOffsets below 0
     * means the slot is free; itemState holds the angle and itemCount the y at which the particle
     * dies.
     */
    static int itemX[];
    static int creditOffsets[];
    static int itemFrame[];
    static int itemKind[];
    static int itemState[];
    static int itemCount[];
    /**
     * Target tile for shots, chosen by pickSpawnPoint.
     */
    static int spawnTileX;
    static int spawnTileY;
    static int shotX;
    static int shotY;
    /**
     * Aim angle from updatePlayerAction, or -1 when the target is out of range.
     */
    static int aimAngle;
    /**
     * Countdown to the next shot; -1 means idle, and reaching 0 fires.
     */
    static int shotDelay;
    /**
     * Shots fired this round; openResultPopup picks its outcome from it and then resets it to 0.
     */
    static int coinCount2;
    static Graphics graphics;
    static byte keyStates[];
    /**
     * One (dx, dy) pair per facing value, read at dir*2 and dir*2+1: 0 gives (-1,0), 1 gives
     * (1,0), 2 gives (0,1) and 3 gives (0,-1).
     */
    static int dirDeltas[] = {
        -1, 0, 1, 0, 0, 1, 0, -1
    };
    static boolean pendingUnlock = false;
    static boolean isWon = false;
    static int educateCount;
    static int registerCount;
    static boolean hitFlag;

    /**
     * Slides bonusSprite within 3072 units (12 pixels) of player, and counts full swings into
     * dialogTimer.
     */
    static final void updateMovingPlatform()
    {
        Actor platform = player;
        Actor runner = bonusSprite;
        int minX = platform.posX - 3072;
        int maxX = platform.posX + 3072;
        if(keyStates[3] > 0 && !runner.isBusy())
        {
            // A left press sets facing 2 only when the move starts exactly at maxX, and a non-busy
            // press anywhere else resets facing to 0. So a clamp at minX advances the counter only
            // if facing still holds 2 at that moment.
            runner.velX = -4096;
            if(runner.posX == maxX)
                runner.facing = 2;
            else
                runner.facing = 0;
        } else
        if(keyStates[4] > 0 && !runner.isBusy())
        {
            runner.velX = 4096;
            if(runner.posX == minX)
                runner.facing = 3;
            else
                runner.facing = 0;
        }
        if(runner.posX + runner.velX < minX)
        {
            runner.posX = minX;
            runner.velX = 0;
            if(runner.facing == 2)
                dialogTimer = dialogTimer != 24 ? dialogTimer + 1 : 24;
        }
        if(runner.posX + runner.velX > maxX)
        {
            runner.posX = maxX;
            runner.velX = 0;
            if(bonusSprite.facing == 3)
                dialogTimer = dialogTimer != 24 ? dialogTimer + 1 : 24;
        }
        // Storing the spawn index in params[0] makes this fire once; it stays -1 only until the
        // first spawn.
        if(dialogTimer > 2 && platform.params[0] == -1)
        {
            int idx = spawnSlot(31, 0, 14, platform.posX, platform.posY, 0, 0, 0, 0);
            platform.params[0] = idx;
        }
        // Completion runs on every call in which the counter is at least 24.
        if(dialogTimer >= 24)
        {
            Actor.playSound(77);
            Actor.soundRepeat = 20;
            bonusEntity.changeState(0, -1);
            setState2(-1);
            beginFadeIn();
            Actor.addStat(4, 10000);
            runEvents(41, 0);
        }
    }

    /**
     * Reads attack and movement input for boxLayer. A release on key 5 takes priority over
     * movement.
     */
    static final void updateAttackInput()
    {
        if(paused)
            return;
        int slot = findFirstPositive();
        if(keyStates[5] < 0 && !boxLayer.isBusy())
        {
            // The release either ends the sequence, when hero's first hit rect overlaps
            // boxLayer's, or does nothing. In both cases no walk happens this frame.
            if(rectsOverlap(hero.hitRects[0], boxLayer.hitRects[0]))
            {
                Actor.soundRepeat = -1;
                Actor.playSound(31);
                setState2(-1);
                boundaryPanel.facing = 0;
                runEvents(37, 0);
            }
            return;
        }
        if(slot != -1)
        {
            boxLayer.walk(slot, true);
            stateTimer = 100;
            return;
        }
        int phase = -1;
        int frame = -1;
        // Keys 7 to 10 map to (frame, phase) pairs (2,0), (3,0), (2,1) and (3,1); the first held
        // key wins.
        if(keyStates[7] > 0)
        {
            frame = 2;
            phase = 0;
        } else
        if(keyStates[8] > 0)
        {
            frame = 3;
            phase = 0;
        } else
        if(keyStates[9] > 0)
        {
            frame = 2;
            phase = 1;
        } else
        if(keyStates[10] > 0)
        {
            frame = 3;
            phase = 1;
        }
        if(frame != -1 && phase != -1)
        {
            boxLayer.walk(frame, phase, true);
            stateTimer = 100;
        }
    }

    /**
     * Like updateMovingPlatform, but moves boundaryPanel and fills dialogIndex, with spawn effects
     * on even counts.
     */
    static final void updateSecondPatrol()
    {
        boolean squeak = false;
        Actor rider = player;
        Actor panel = boundaryPanel;
        // Despite their names, minY and maxY bound posX. The window is asymmetric, [-3328, +1792]
        // around the rider, and mirrors to [-1792, +3328] when the rider's facing is 2.
        int minY = rider.posX + (rider.facing != 2 ? -3328 : -1792);
        int maxY = rider.posX + (rider.facing != 2 ? 1792 : 3328);
        if(keyStates[3] > 0 && !panel.isBusy())
        {
            panel.velX = -4096;
            if(panel.posX == maxY)
                panel.facing = 2;
            else
                panel.facing = 0;
        } else
        if(keyStates[4] > 0 && !panel.isBusy())
        {
            panel.velX = 4096;
            if(panel.posX == minY)
                panel.facing = 3;
            else
                panel.facing = 0;
        }
        if(panel.posX + panel.velX < minY)
        {
            panel.posX = minY;
            panel.velX = 0;
            if(panel.facing == 2)
            {
                dialogIndex = dialogIndex != 24 ? dialogIndex + 1 : 24;
                // Each counted clamp that lands on an even value spawns an effect. For example,
                // going from 23 to 24 sets squeak, and completion runs in the same call.
                squeak = (dialogIndex & 1) == 0;
            }
        }
        if(panel.posX + panel.velX > maxY)
        {
            panel.posX = maxY;
            panel.velX = 0;
            if(panel.facing == 3)
            {
                dialogIndex = dialogIndex != 24 ? dialogIndex + 1 : 24;
                squeak = (dialogIndex & 1) == 0;
            }
        }
        if(squeak)
        {
            // The x is random within the bounds widened by 1280 units (5 pixels) on each side.
            spawnSlot(29, 0 + SoundPlayer.randomRange(0, 2), 12, SoundPlayer.randomRange(minY - 1280, maxY + 1280), rider.posY, 0, 0, 0, 0);
        }
        if(dialogIndex == 24)
        {
            Actor.playSound(77);
            Actor.soundRepeat = 20;
            hero.changeState(1, 2);
            hero.params[0] = 15;
            boxLayer.changeState(0, -1);
            setState2(9);
            beginFadeIn();
            runEvents(38, 0);
        }
    }

    /**
     * Draws a filled box with a one-pixel border just outside it. Each edge is inset by 2 pixels
     * at both ends, and four corner sprites from sheet 11 fill the gaps, in the order top-left,
     * top-right, bottom-left, bottom-right.
     */
    static final void drawPanel(int cornerSprite, int x, int y, int width, int height, int fillColour, int borderColour)
    {
        graphics.setColor(fillColour);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColour);
        graphics.drawLine(x + 2, y - 1, (x + width) - 3, y - 1);
        // The fill covers rows y to y+height-1, so the bottom edge at y+height sits outside it,
        // matching the top edge at y-1.
        graphics.drawLine(x + 2, y + height, (x + width) - 3, y + height);
        graphics.drawLine(x - 1, y + 2, x - 1, (y + height) - 3);
        graphics.drawLine(x + width, y + 2, x + width, (y + height) - 3);
        drawSpriteAt(11, cornerSprite, 0, x, y);
        drawSpriteAt(11, cornerSprite + 1, 0, (x + width) - 1, y);
        drawSpriteAt(11, cornerSprite + 2, 0, x, (y + height) - 1);
        drawSpriteAt(11, cornerSprite + 3, 0, (x + width) - 1, (y + height) - 1);
    }

    /**
     * Draws the bottom HUD panel, three progress bars and three icons; each icon is animated only
     * in its matching gameMode.
     */
    static final void drawHud()
    {
        graphics.setClip(0, 0, 240, 298);
        drawPanel(14, 24, 213, 192, 46, 0x98c0d8, 0xffffff);
        iconSprite.sheet = sprites2[7];
        iconSprite.originX = 0;
        iconSprite.originY = 0;
        iconSprite.setAnimation(1);
        // Frame bounds come back in fixed point and are shifted to pixels. The bar's inner left
        // edge is then nudged 2 pixels right.
        int bounds[] = iconSprite.renderBuffer();
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - left;
        int height = bounds[3] - top;
        left = (left >> 8) + 2;
        top >>= 8;
        width >>= 8;
        height >>= 8;
        drawSpriteAt(7, 0, 0, 37, 247);
        drawSpriteAt(7, 0, 0, 92, 247);
        drawSpriteAt(7, 0, 0, 147, 247);
        // progress bars are drawn by clipping the full bar to the filled width
        int fill;
        // Fill width is width*value/max in integer math; for example a width of 40 with
        // dialogIndex 12 gives 20 pixels. A bar whose fill rounds to 0 is skipped.
        if((fill = (width * dialogIndex) / 24) != 0)
        {
            graphics.setClip(left + 37, top + 247, fill, height);
            drawSpriteAt(7, 2, 0, 37, 247);
        }
        if((fill = (width * dialogFrame) / 12) != 0)
        {
            graphics.setClip(left + 92, top + 247, fill, height);
            drawSpriteAt(7, 3, 0, 92, 247);
        }
        if((fill = (width * dialogTimer) / 24) != 0)
        {
            graphics.setClip(left + 147, top + 247, fill, height);
            drawSpriteAt(7, 4, 0, 147, 247);
        }
        // Restores the full clip so the icons below are not cut to the last bar.
        graphics.setClip(0, 0, 240, 298);
        if(gameMode == 10 || gameMode == 11)
        {
            // One SpriteNode serves all three animated icons, so its sheet, origin and animation
            // must be set again before each paint.
            bossSprite3.sheet = sprites2[28];
            bossSprite3.originX = 11776;
            bossSprite3.originY = 41472;
            bossSprite3.setAnimation(3);
            bossSprite3.paintScaled(graphics);
            bossSprite3.advanceFrame();
        } else
        {
            drawSpriteAt(28, 2, 0, 64, 224);
        }
        if(gameMode == 9)
        {
            bossSprite3.sheet = sprites2[26];
            bossSprite3.originX = 21504;
            bossSprite3.originY = 41472;
            bossSprite3.setAnimation(2);
            bossSprite3.paintScaled(graphics);
            bossSprite3.advanceFrame();
        } else
        {
            drawSpriteAt(26, 1, 0, 116, 224);
        }
        if(gameMode == 12 || gameMode == 13)
        {
            bossSprite3.sheet = sprites2[27];
            bossSprite3.originX = 31744;
            bossSprite3.originY = 41472;
            bossSprite3.setAnimation(3);
            bossSprite3.paintScaled(graphics);
            bossSprite3.advanceFrame();
        } else
        {
            drawSpriteAt(27, 2, 0, 171, 224);
        }
    }

    /**
     * Moves headAnchor one pixel in its facing direction and drags the rope after it with two
     * relaxation passes.
     */
    static final void moveActorStep()
        throws Exception
    {
        Actor lead = headAnchor;
        int dir = lead.facing;
        int newX = lead.posX + (dirDeltas[(dir << 1) + 0] << 8);
        int newY = lead.posY + (dirDeltas[(dir << 1) + 1] << 8);
        int speed = 40960;
        int accel = 0;
        // Work is done only when the new head position differs from point 0 at whole-pixel level.
        if(debrisX[0] >> 8 != newX >> 8 || debrisY[0] >> 8 != newY >> 8)
        {
            int lx = 0;
            int ly = 0;
            int lz = 0;
            debrisX[0] = newX;
            debrisY[0] = newY;
            // The stretch test is taken before relaxing and decides afterwards who wins: when true
            // headAnchor takes point 0's relaxed position, otherwise point 0 is reset to
            // headAnchor.
            boolean limit = isLeashStretched(18, 11664);
            relaxRope(0, 17, 1);
            // The backward pass runs only when the end point has drifted off pixel (160, 64);
            // 40960 and 16384 are those pixels in fixed point. If it has not drifted, headAnchor
            // is left unchanged.
            if(debrisX[17] >> 8 != 160 || debrisY[17] >> 8 != 64)
            {
                debrisX[17] = speed;
                debrisY[17] = 16384;
                relaxRope(17, 0, -1);
                if(limit)
                {
                    headAnchor.posX = debrisX[0];
                    headAnchor.posY = debrisY[0];
                } else
                {
                    debrisX[0] = headAnchor.posX;
                    debrisY[0] = headAnchor.posY;
                }
            }
        }
    }

    /**
     * Allocates the 20 particles as free slots, each with a random speed pair and the start angle
     * 149.
     */
    static final void initParticles2()
    {
        itemX = new int[20];
        creditOffsets = new int[20];
        itemFrame = new int[20];
        itemKind = new int[20];
        itemState = new int[20];
        itemCount = new int[20];
        for(int i = 0; i < 20; i++)
        {
            itemX[i] = -1;
            creditOffsets[i] = -1;
            itemFrame[i] = SoundPlayer.randomRange(1, 10);
            itemKind[i] = SoundPlayer.randomRange(1, 5);
            itemState[i] = 149;
            itemCount[i] = 0;
        }

    }

    /**
     * Advances falling line particles from guardLayer while gameMode is 9. Free slots respawn only
     * while key 5 is held.
     */
    static final void updateParticles2()
        throws Exception
    {
        if(gameMode != 9)
            return;
        int originX = guardLayer.params[0];
        int originY = guardLayer.params[1];
        for(int i = 0; i < 20; i++)
        {
            int x = itemX[i];
            int y;
            if((y = creditOffsets[i]) < 0 && keyStates[5] > 0)
            {
                // Spawn point is guardLayer plus its params offset in pixels, raised by 0 to 5
                // random pixels. The death line sits 32 pixels (8192) below guardLayer; a
                // respawned particle does not move until the next call.
                itemX[i] = guardLayer.posX + (originX << 8);
                creditOffsets[i] = (guardLayer.posY + (originY << 8)) - SoundPlayer.randomRange(0, 5) * 256;
                itemCount[i] = guardLayer.posY + 8192;
                itemState[i] = 149;
                continue;
            }
            if(y < 0)
                continue;
            int angle = itemState[i];
            int speed = itemFrame[i];
            int dirSpeed = itemKind[i];
            // Each step moves along the current angle by the first speed, turns by 7, then moves
            // along the new angle by the second speed. The y part from lookupInverse is negated.
            x += SoundPlayer.lookupTable1(angle) * speed;
            y += ((SoundPlayer.lookupInverse(angle) * speed) * -1);
            angle += 7;
            // The angle saturates at 184; from 149 that takes exactly five steps (149 + 35).
            if(angle > 184)
                angle = 184;
            itemState[i] = angle;
            x += SoundPlayer.lookupTable1(angle) * dirSpeed;
            y += ((SoundPlayer.lookupInverse(angle) * dirSpeed) * -1);
            // Passing below itemCount frees the slot.
            if(y > itemCount[i])
            {
                itemX[i] = -1;
                creditOffsets[i] = -1;
                continue;
            }
            itemX[i] = x;
            creditOffsets[i] = y;
        }

    }

    /**
     * Draws each live particle as a line from its position to one first-speed step ahead along its
     * angle.
     */
    static final void drawParticles(int cx, int cy, int tx, int ty)
        throws Exception
    {
        if(gameMode != 9)
            return;
        graphics.setColor(0x9cdaff);
        for(int i = 0; i < 20; i++)
        {
            int x = itemX[i];
            int y;
            if((y = creditOffsets[i]) >= 0)
            {
                int angle = itemState[i];
                int speed = itemFrame[i];
                int endX = x + SoundPlayer.lookupTable1(angle) * speed;
                int endY = y + ((SoundPlayer.lookupInverse(angle) * speed) * -1);
                // world fixed-point coordinates to screen, scaled by 22/16
                graphics.drawLine(((((x - (tx << 8)) + (cx << 8)) >> 8) * 22) / 16, ((((y - (ty << 8)) + (cy << 8)) >> 8) * 22) / 16, ((((endX - (tx << 8)) + (cx << 8)) >> 8) * 22) / 16, ((((endY - (ty << 8)) + (cy << 8)) >> 8) * 22) / 16);
            }
        }

    }

    /**
     * Runs the aim-and-fire mode. While shotDelay is counting it only handles the shot; otherwise
     * it reads movement, cancel and aim input for ballActor.
     */
    static final void updatePlayerAction()
    {
        if(paused)
            return;
        if(shotDelay > -1)
        {
            // After firing at 0, the next call decrements to -1 and returns without reading input,
            // so input resumes one frame later.
            shotDelay--;
            if(shotDelay == 0)
            {
                coinCount2++;
                int idx = spawnSlot(61, 0 + SoundPlayer.randomRange(0, 2), 30, shotX, shotY, 0, 0, 32, 1);
                if(sceneId == 2)
                    sprites[idx].layer = 5 + damage;
                else
                    sprites[idx].layer = damage;
                // keep at most five of these slots alive, dropping the one with the highest timer
                int j = 0;
                int k = -1;
                // Among the 16 slots in state 30, k ends on the largest timer; the strict
                // comparison keeps the lowest index on ties. Only one slot is dropped per shot.
                for(int i = 0; i < 16; i++)
                    if(slotState[i] == 30)
                    {
                        j++;
                        if(k == -1)
                            k = i;
                        else
                        if(slotTimer[k] < slotTimer[i])
                            k = i;
                    }

                if(j > 5)
                    slotTimer[k] = -1;
                // Fixed point to pixels to 16-pixel tiles.
                int cx = (shotX >> 8) >> 4;
                int cy = (shotY >> 8) >> 4;
                // A hit on the spawn tile widens the aim range and returns to state 0. The camera
                // is retargeted unless stage is above 51 with an alertCount set.
                if(cx == spawnTileX && cy == spawnTileY)
                {
                    if(maxLevel < 20)
                        maxLevel++;
                    cursorSprite2.animation = -1;
                    spawnSlot(58, 0, 25, shotX + 2816, shotY + 2816, 0, 0, 32, 1);
                    if(stage > 51 && alertCount != 0)
                    {}
                    else
                    {
                        setCameraTarget(3, null, cx, cy, 1);
                        alertCount = Math.abs(alertCount);
                    }
                    activeActor = null;
                    ballActor.mode = 1;
                    setFollowTarget2(ballActor, 0, 0);
                    setState2(0);
                    hitFlag = false;
                    return;
                }
                // An out-of-range shot sets hero.params[3] to 40 and stops there, with no cursor
                // animation.
                if(aimAngle == -1)
                {
                    cursorSprite2.animation = -1;
                    hero.params[3] = 40;
                    return;
                }
                cursorSprite2.frame = 0;
                cursorSprite2.setAnimation(4);
                cursorSprite2.flags &= 0xffffff7f;
                targetX = shotX + 2816;
                targetY = shotY + 2816;
            }
            return;
        }
        int frame = findFirstPositive();
        boolean suppress = false;
        // In scene 2, direction 2 is refused while the ball is on tile column 15.
        if(sceneId == 2)
        {
            int cx = (ballActor.posX >> 8) >> 4;
            if(frame == 2 && cx == 15)
                frame = -1;
        }
        if(frame != -1)
            ballActor.walk(frame, true);
        int phase = -1;
        frame = -1;
        if(keyStates[7] > 0)
        {
            frame = 2;
            phase = 0;
        } else
        if(keyStates[8] > 0)
        {
            frame = 3;
            phase = 0;
        } else
        if(keyStates[9] > 0)
        {
            frame = 2;
            phase = 1;
        } else
        if(keyStates[10] > 0)
        {
            frame = 3;
            phase = 1;
        }
        if(frame != -1 && phase != -1)
            ballActor.walk(frame, phase, true);
        hitFlag = true;
        System.out.println((new StringBuffer()).append("s_keyState[GKEY_FIRE]===========").append(keyStates[5]).toString());
        // Releasing key 6 cancels the mode. It clears the shot marks, shot count and marker, and a
        // stage from 47 to 49 falls back to 47.
        if(keyStates[6] < 0)
        {
            hitFlag = false;
            if(stage >= 47 && stage < 50)
            {
                stage = 47;
                setCameraTarget(1, null, 4, 0, 0);
                alertCount = Math.abs(alertCount);
            }
            shotDelay = -1;
            coinCount2 = 0;
            cursorSprite2.animation = -1;
            clearSpawnSlots();
            resetState();
            Actor.markerX = -1;
            Actor.markerY = -1;
            Actor.markerVisible = false;
            Actor.markerFlash = false;
            Actor.playSound(77);
            ballActor.mode = 1;
            setFollowTarget2(ballActor, 0, 0);
            setState2(0);
        }
        if(keyStates[5] == 1)
        {
            hitFlag = false;
            ballActor.mode = 7;
            int ballTileX = (ballActor.posX >> 8) >> 4;
            int ballTileY = (ballActor.posY >> 8) >> 4;
            int heroTileX = (hero.posX >> 8) >> 4;
            int heroTileY = (hero.posY >> 8) >> 4;
            if(ballTileX != heroTileX || ballTileY != heroTileY)
                Actor.showMarker(ballTileX, ballTileY, 60, 0, false);
            // Aim is allowed only within maxLevel tiles of Manhattan distance from the spawn tile.
            int tileGap = Math.abs(ballTileX - spawnTileX) + Math.abs(ballTileY - spawnTileY);
            if(tileGap <= maxLevel)
            {
                // computePan gets the absolute tile offsets, then two reflections place the result
                // by sign. For example, with dx = +2 and dy = -1 and a base a, the result is 128 -
                // a, then 256 - (128 - a) = 128 + a.
                aimAngle = SoundPlayer.computePan(Math.abs(ballTileX - spawnTileX), Math.abs(ballTileY - spawnTileY));
                if(ballTileX - spawnTileX > 0)
                    aimAngle = 128 - aimAngle;
                if(ballTileY - spawnTileY < 0)
                    aimAngle = 256 - aimAngle;
            } else
            {
                aimAngle = -1;
            }
        } else
        if(keyStates[5] < 0)
            ballActor.mode = 6;
        if(cursorSprite2.animation == 4 && (cursorSprite2.flags & 0x80) == 0)
        {
            // Sixteen sectors of 16 angle units; 256 wraps to sector 0. Once cursor frame minus 16
            // matches the sector, event 48 runs, and bit 0x80 keeps it from running again until
            // the next shot clears the bit.
            int dir = aimAngle >> 4;
            if(dir == 16)
                dir = 0;
            if(cursorSprite2.frame - 16 == dir)
            {
                runEvents(48, 0);
                cursorSprite2.flags |= 0x80;
            }
        }
    }

    /**
     * Picks the target tile: the fixed tile (1, 4) before stage 50, otherwise a random tile whose
     * tileAt value is 0. In scene 2 the column starts at 15.
     */
    static final void pickSpawnPoint()
    {
        int offsetx = 0;
        if(sceneId == 2)
            offsetx = 15;
        if(stage < 50)
        {
            spawnTileX = 1;
            spawnTileY = 4;
            return;
        }
        // Keeps drawing until tileAt returns 0; values go to fixed point for the lookup and back
        // to tiles for storage.
        do
        {
            int x = SoundPlayer.randomRange(offsetx, mapWidth2) << 4 << 8;
            int y = SoundPlayer.randomRange(0, mapHeight2) << 4 << 8;
            if(tileAt(x, y) == 0)
            {
                spawnTileX = (x >> 4 >> 8);
                spawnTileY = (y >> 4 >> 8);
                return;
            }
        } while(true);
    }

    /**
     * Drops every shot mark by the same -1 timer convention as the cap in updatePlayerAction.
     */
    static final void clearSpawnSlots()
    {
        for(int i = 0; i < 16; i++)
            if(slotState[i] == 30)
                slotTimer[i] = -1;

    }

    /**
     * Shows the label string 19 and the shot count, only while fadeReverse is set. Anchors 20 and
     * 24 are the MIDP LEFT|TOP and RIGHT|TOP, so the count is right-aligned at x 114.
     */
    static final void drawScoreBar()
    {
        if(!fadeReverse)
            return;
        drawBox(14, 225, 107, 21, 0xffffff, false);
        font.selectStyle(1);
        String str = SoundPlayer.getString(19);
        font.drawString(graphics, str, 22, 228, 20);
        str = (new StringBuffer()).append("").append(coinCount2).toString();
        font.drawString(graphics, str, 114, 228, 24);
    }

    /**
     * Ends a round: picks a popup prompt and result code from coinCount2 and scene, grants stats
     * and resets the count.
     */
    static final void openResultPopup()
    {
        // Up to stage 50, one or three shots set stage 50; any other count sets 51 and copies it
        // into animSpeed and animCount.
        if(stage <= 50)
            if(coinCount2 == 1 || coinCount2 == 3)
            {
                stage = 50;
            } else
            {
                stage = 51;
                animSpeed = stage;
                animCount = stage;
            }
        clearSpawnSlots();
        // The camera target is dropped only when the camera sits on the spawn tile.
        if(cameraX >> 4 >> 8 == spawnTileX && cameraY >> 4 >> 8 == spawnTileY)
            clearCameraTarget();
        int prompt = 0;
        int result = 0;
        int duration = -1;
        switch(coinCount2)
        {
        // One shot gives the bonus result 5 while difficulty2 is below 3; otherwise the standard
        // 3500 award with prompt 24.
        case 1:
            if(difficulty2 < 3)
            {
                bonusReady = true;
                prompt = 20;
                result = 5;
                duration = 0;
            } else
            {
                prompt = 24;
                result = 1;
                Actor.addStat(0, 3500);
                duration = 0;
                redrawFlags |= 4;
            }
            break;

        case 2:
            boolean found = false;
            // A freeSlot chosen on an earlier call counts as found, so two shots then give the
            // standard award. Otherwise the first of 40 entries with dataBlockB not -1 and not
            // collected is offered as result 6.
            if(freeSlot != -1)
                found = true;
            if(!found)
            {
                for(int i = 0; i < 40; i++)
                    if(dataBlockB[i] != -1 && collected[i] == 0)
                    {
                        freeSlot = i;
                        break;
                    }

            }
            if(freeSlot != -1 && !found)
            {
                prompt = 22;
                result = 6;
                duration = 0;
            } else
            {
                prompt = 24;
                result = 1;
                Actor.addStat(0, 3500);
                duration = 0;
                redrawFlags |= 4;
            }
            break;

        case 3:
            if(sceneId == 1)
            {
                if(difficulty2 < 1)
                {
                    bonusReady = true;
                    prompt = 20;
                    result = 5;
                    duration = 0;
                } else
                {
                    prompt = 24;
                    result = 1;
                    Actor.addStat(0, 3500);
                    duration = 0;
                    redrawFlags |= 4;
                }
                break;
            }
            prompt = 24;
            result = 1;
            Actor.addStat(0, 3500);
            duration = 0;
            redrawFlags |= 4;
            break;

        // Four shots give 2500 in scene 1 and 1000 elsewhere; five shots give 1000 in scene 1 and
        // elsewhere prompt 30 with no stat.
        case 4:
            if(sceneId == 1)
            {
                prompt = 26;
                result = 3;
                Actor.addStat(0, 2500);
                duration = 0;
                redrawFlags |= 4;
                break;
            }
            prompt = 28;
            result = 0;
            Actor.addStat(0, 1000);
            duration = 0;
            redrawFlags |= 4;
            break;

        case 5:
            if(sceneId == 1)
            {
                prompt = 28;
                result = 0;
                Actor.addStat(0, 1000);
                duration = 0;
                redrawFlags |= 4;
                break;
            }
            prompt = 30;
            result = 2;
            break;

        // Zero shots, negative counts and six or more give prompt 30 or 32 with no stat. They
        // leave duration at -1, so the stat 6 bonus below is also skipped.
        default:
            if(sceneId == 1)
            {
                prompt = 30;
                result = 2;
            } else
            {
                prompt = 32;
                result = 4;
            }
            break;
        }
        coinCount2 = 0;
        System.out.println("*************** open pupup 18***************");
        showPopup(0, prompt, -1, 0, 5, 2, 62, result);
        busy = true;
        if(duration == 0)
        {
            Actor.addStat(6, 200);
            cooldown = 0;
        }
        hitFlag = false;
    }

    /**
     * Switches state and clears both counters, flagging pendingUnlock for later handling.
     */
    static final void setState(int value)
    {
        System.out.println((new StringBuffer()).append("state===").append(value).toString());
        state = value;
        educateCount = 0;
        registerCount = 0;
        pendingUnlock = true;
    }

    /**
     * Draws frame 5 of altOverlaySprite when isWon is set, frame 4 otherwise, through the static
     * graphics rather than the argument.
     */
    static final void drawLogo(Graphics g)
        throws Exception
    {
        if(isWon)
        {
            altOverlaySprite.drawFrame(graphics, 5, 0, 298, 0, 0, 0);
            return;
        } else
        {
            altOverlaySprite.drawFrame(graphics, 4, 0, 298, 0, 0, 0);
            return;
        }
    }

}
