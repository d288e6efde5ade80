/*
 * Runs the per-frame game logic and some of the drawing on shared static state. It draws a
 * countdown clock with two hands, tests rectangles, points and sprites for overlap, and looks up
 * map tiles from 8.8 fixed-point positions. It keeps SpriteNodes in a doubly linked list sorted by
 * a two-part key. Two state machines drive the game: updatePlayer moves a cursor and selects,
 * holds and plays back cards, and updateScene steps g_balanceStep through a walk, a popup, a zoom,
 * per-row effect sequences and a final score check. The methods share no arguments beyond a few
 * ints and pass all other state through the static fields, so the order in which they run each
 * frame decides what each one sees.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
   implements Runnable
{

    static final void drawClock()
        throws Exception
    {
        // The clock only advances and redraws when no flag array exists, or when flag 0 is clear
        // and flag 6 is set.
        if (g_eventFlags == null || g_eventFlags[0] == 0 && g_eventFlags[6] != 0)
        {
            // g_gameClockMinute is a millisecond countdown that shrinks by the frame delta each
            // call.
            g_gameClockMinute = (int)(g_gameClockMinute - g_deltaMs);
            if (g_gameClockMinute < 0)
            {
                // Adds whole minutes until the countdown is non-negative again, so a long frame
                // cannot leave it negative; for example -130000 becomes 50000 after three
                // additions. Only then are the hand positions recomputed.
                for (; g_gameClockMinute < 0; g_gameClockMinute += 60000);
                updateClockHands();
            }
            g_graphics.setClip(0, 0, 240, 298);
            // Draw clock background
            drawSpriteAt(4, 0, 0, 239, 0);
            // Draw clock hands
            g_graphics.setColor(0x505068);
            int quarter;
            // Hours 1-3, 4-6 and 7-9 pick quarters 0, 1 and 2. Any other value, including 0 and
            // 10-12, falls to quarter 3.
            if (g_gameClockHour > 0 && g_gameClockHour <= 3)
            {
                quarter = 0;
            } else
            if (g_gameClockHour > 3 && g_gameClockHour <= 6)
            {
                quarter = 1;
            } else
            if (g_gameClockHour > 6 && g_gameClockHour <= 9)
            {
                quarter = 2;
            } else
            {
                quarter = 3;
            }
            // Each quarter reads one (dx, dy) pair from dirDeltaXY, which is always a one-pixel
            // step along a single axis.
            int dx = dirDeltaXY[(quarter << 1) + 0];
            int dy = dirDeltaXY[(quarter << 1) + 1];
            // The hand vectors are scaled by 22/16 from the centre (221, 17); for example an X
            // value of 16 ends at 243 and -16 ends at 199.
            int lowEndX = 221 + (g_gameClockXLow * 22) / 16;
            int lowEndY = 17 + (g_gameClockYLow * 22) / 16;
            // The first hand is drawn twice, one pixel apart, to make it thicker
            g_graphics.drawLine(221, 17, lowEndX, lowEndY);
            // The copy is shifted one pixel by the quarter's offset, which keeps the doubled line
            // from collapsing onto the first.
            g_graphics.drawLine(221 + dx, 17 + dy, lowEndX + dx, lowEndY + dy);
            int highEndX = 221 + (g_gameClockXHigh * 22) / 16;
            int highEndY = 17 + (g_gameClockYHigh * 22) / 16;
            g_graphics.drawLine(221, 17, highEndX, highEndY);
        }
    }

    static final int currentMonth()
        throws Exception
    {
        int month = 0;
        // Calendar field 2 is Calendar.MONTH, which is zero-based, so January gives 0. If no
        // calendar instance is obtained, the method also returns 0.
        Calendar calendar = Calendar.getInstance();
        if (calendar != null)
        {
            calendar.setTimeZone(TimeZone.getDefault());
            calendar.setTime(new Date(System.currentTimeMillis()));
            month = calendar.get(2);
        }
        return month;
    }

    /**
     * Each array is {x, y, width, height}. Edges are inclusive, so rectangles that only touch
     * count as overlapping: {0,0,10,10} and {10,0,5,5} give right1 = 10, which is not less than
     * left2 = 10, so the result is true.
     */
    static final boolean rectsOverlap(int first[], int second[])
    {
        int left1 = first[0];
        int left2 = second[0];
        int right1 = first[0] + first[2];
        int right2 = second[0] + second[2];
        int top1 = first[1];
        int top2 = second[1];
        int bottom1 = first[1] + first[3];
        int bottom2 = second[1] + second[3];
        if (bottom1 < top2)
        {
            return false;
        }
        if (top1 > bottom2)
        {
            return false;
        }
        if (right1 < left2)
        {
            return false;
        }
        return left1 <= right2;
    }

    static final boolean spritesOverlap(SpriteNode node, SpriteNode other)
    {
        // A sprite whose animIndex is -1 is treated as hidden and never collides.
        if (node.animIndex == -1 || other.animIndex == -1)
        {
            return false;
        } else
        {
            // renderBuffer yields corner coordinates {x1, y1, x2, y2}. The subtraction below
            // writes widths and heights back into those same arrays before they are compared.
            int rect[] = node.renderBuffer();
            int otherRect[] = other.renderBuffer();
            // Convert corner coordinates to width and height
            rect[2] -= rect[0];
            rect[3] -= rect[1];
            otherRect[2] -= otherRect[0];
            otherRect[3] -= otherRect[1];
            return rectsOverlap(rect, otherRect);
        }
    }

    /**
     * rect is {x, y, width, height}, and all four bounds are inclusive, so a point on the border
     * counts as inside.
     */
    static final boolean rectContainsPoint(int rect[], int x, int y)
    {
        int left = rect[0];
        int right = rect[0] + rect[2];
        int top = rect[1];
        int bottom = rect[1] + rect[3];
        if (x < left)
        {
            return false;
        }
        if (x > right)
        {
            return false;
        }
        if (y < top)
        {
            return false;
        }
        return y <= bottom;
    }

    static final int tileAt(int x, int y)
    {
        // Fixed-point position to 16-pixel tile index
        x = (x >> 8) >> 4;
        y = (y >> 8) >> 4;
        // The map is stored row by row with g_tileMapWidth entries per row. Any position off the
        // map returns -1.
        if (x >= 0 && x < g_tileMapWidth && y >= 0 && y < g_tileMapHeight)
        {
            return g_tileMap[y * g_tileMapWidth + x];
        } else
        {
            return -1;
        }
    }

    /**
     * Appends at g_activeListHead, which is always the node with no next. The old head becomes
     * node.prev, so walking from the head follows prev links.
     */
    static final void addToList(SpriteNode node)
    {
        node.next = null;
        node.prev = g_activeListHead;
        if (g_activeListHead != null)
        {
            g_activeListHead.next = node;
        }
        g_activeListHead = node;
    }

    /**
     * Despite the name, node is spliced between anchor.prev and anchor, so it lands on the prev
     * side of anchor. anchor must already be in the list, and node must be unlinked first.
     */
    static final void insertAfter(SpriteNode node, SpriteNode anchor)
    {
        node.next = null;
        node.prev = null;
        if (anchor.prev != null)
        {
            anchor.prev.next = node;
        }
        node.prev = anchor.prev;
        node.next = anchor;
        anchor.prev = node;
    }

    /**
     * Unlinking the head makes its prev the new head. A head has no next, so the else branch only
     * repairs next.prev for inner nodes. The node's own links are cleared so it can be re-added.
     */
    static final void removeFromList(SpriteNode node)
    {
        SpriteNode next = node.next;
        SpriteNode prev = node.prev;
        if (prev != null)
        {
            prev.next = next;
        }
        if (g_activeListHead == node)
        {
            g_activeListHead = prev;
        } else
        if (next != null)
        {
            next.prev = prev;
        }
        node.next = null;
        node.prev = null;
    }

    /**
     * Keeps the list ordered by (spareN, spareM), with larger keys on the prev side and smaller
     * keys toward the head, and pushes hidden nodes toward the prev end. offsetY is an 8.8
     * fixed-point vertical offset.
     */
    static final void updateSortPosition(int offsetY, SpriteNode node)
    {
        if (node.animIndex == -1)
        {
            // Hidden nodes move behind the run of visible ones
            if (node.prev == null || node.prev.animIndex == -1)
            {
                return;
            }
            SpriteNode hidden = node.prev;
            // Walks prev from node until it meets the nearest hidden node. If one exists and is
            // not already node's neighbour, node is moved to sit just prev-side of it, joining the
            // run of hidden nodes.
            for (; hidden != null && hidden.animIndex != -1; hidden = hidden.prev) { }
            if (hidden != null && hidden != node.prev)
            {
                removeFromList(node);
                insertAfter(node, hidden);
            }
            return;
        }
        // With g_soundOn clear, every visible node gets spareM 0, so only spareN orders them.
        boolean flag = g_soundOn;
        if (flag)
        {
            int rect[] = node.renderBufferAtOrigin();
            // The secondary key is rect[3] plus offsetY, both taken out of fixed point; for
            // example 0x1400 and 0x3200 give 20 + 50 = 70.
            node.spareM = (rect[3] >> 8) + (offsetY >> 8);
        } else
        {
            node.spareM = 0;
        }
        SpriteNode forward;
        // Skips next-side nodes with a larger key, and any hidden node, so node moves toward the
        // head past them.
        for (forward = node.next; ((forward != null) && ((forward.spareN > node.spareN) || ((forward.spareN == node.spareN) && (forward.spareM > node.spareM)) || (forward.animIndex == -1))); forward = forward.next) {}

        if (forward != node.next)
        {
            // Running off the end means nothing after node sorts smaller, so node becomes the new
            // head.
            if (forward == null)
            {
                removeFromList(node);
                addToList(node);
            } else
            {
                removeFromList(node);
                insertAfter(node, forward);
            }
        }
        SpriteNode backward;
        // Walks prev past visible nodes with a smaller key. The walk stops on a hidden node or on
        // the first node in the list, so node is never placed in front of that first node.
        for (backward = node.prev; ((backward != null) && (backward.animIndex != -1) && ((backward.spareN < node.spareN) || ((backward.spareN == node.spareN) && (backward.spareM < node.spareM))) && (backward.prev != null)); backward = backward.prev) { }

        if (backward != null && backward.next != node)
        {
            // node is reinserted just before the node that follows the stopping point, which puts
            // the stopping node on its prev side.
            backward = backward.next;
            if (backward == null)
            {
                removeFromList(node);
                addToList(node);
            } else
            {
                removeFromList(node);
                insertAfter(node, backward);
            }
        }
    }

    static final void drawProgressBar(int x, int y, int value, int max)
    {
        // x is the bar's centre; the frame is 67 wide and the inner fill 66 wide.
        x -= 32;
        y--;
        g_graphics.setColor(0xffffff);
        g_graphics.drawRect(x - 2, y - 2, 67, 6);
        g_graphics.setColor(0x505068);
        g_graphics.fillRect(x - 1, y - 1, 66, 5);
        if (value > 0)
        {
            g_graphics.setColor(0xff7575);
            // The fill scales value/max to 64 pixels; for example value = max gives 1000000 /
            // 15600 = 64. max must be non-zero whenever value is positive, value times 10000 must
            // fit in an int, and value above max draws past the frame.
            g_graphics.fillRect(x, y, ((value * 10000) / max * 100) / 15600, 3);
        }
    }

    static final int blendColor(int colorA, int colorB, int weight)
    {
        // Only the upper bound is clamped. A weight of 256 returns colorA, 0 returns colorB, and
        // the alpha is always forced to opaque.
        weight = weight > 256 ? 256 : weight;
        // Each channel is A*w/256 + B*(256-w)/256. For example 0xff0000 and 0x0000ff at weight 128
        // give 0xff7f007f.
        return 0xff000000 | (((colorA >> 16 & 0xff) * weight >> 8) + ((colorB >> 16 & 0xff) * (256 - weight) >> 8) << 16) | (((colorA >> 8 & 0xff) * weight >> 8) + ((colorB >> 8 & 0xff) * (256 - weight) >> 8) << 8) | ((colorA & 0xff) * weight >> 8) + ((colorB & 0xff) * (256 - weight) >> 8);
    }

    static final void updatePlayer()
    {
        int dx = 0;
        int dy = 0;

        // After a pause, a pending g_gameEnd waits each frame for key 5 to go negative before it
        // is cleared.
        if (g_pauseTimer < 0 && g_gameEnd != -1)
        {
            if (g_keysPressed[5] < 0)
            {
                if (g_cutsceneActorsX[1] == -1)
                {
                    // The result is converted to a card row base and column: g_gameEnd 6 gives
                    // base 8, offset 2. This is the inverse of the slot formula used below, where
                    // card position 10 maps back to slot 6.
                    g_cutsceneActorsX[0] = (g_gameEnd / 4) * 8;
                    g_cutsceneActorsX[1] = g_gameEnd % 4;
                }
                refreshSlots();
                g_gameEnd = -1;
                g_activeMinigame = -1;
                runEvents(43, 0);
                g_bottomHudState |= 0x70;
            }
            return;
        }
        // Nothing else in the player update runs while the pause timer is non-negative.
        if (g_pauseTimer >= 0)
        {
            return;
        }
        if (g_checkWinCon3)
        {
            if (g_sceneType == 5 && g_sceneDelay > 0)
            {
                return;
            }
            // Playback reads (base, offset) pairs from g_cutsceneActorsX at index
            // g_cutsceneActorTimer. It stops at index 3, past g_tutorialSubstate, or on any -1,
            // and then sets g_waitForIdle so control waits for the actor to settle.
            if (g_cutsceneActorTimer <= g_tutorialSubstate && g_cutsceneActorTimer != 3)
            {
                int base = g_cutsceneActorsX[g_cutsceneActorTimer * 2 + 0];
                int offset = g_cutsceneActorsX[g_cutsceneActorTimer * 2 + 1];
                if (base == -1)
                {
                    g_checkWinCon3 = false;
                    g_waitForIdle = true;
                    return;
                }
                byte action;
                if ((action = dataBlockA[base + offset]) == -1)
                {
                    g_checkWinCon3 = false;
                    g_waitForIdle = true;
                    return;
                }
                if (Actor.action != action)
                {
                    Actor.action = action;
                    // The entry four places after a card in dataBlockA gives the follow-up access
                    // code. It is loaded only when the action actually changes, so repeated frames
                    // do not reload it.
                    g_gymAccessCode = dataBlockA[base + offset + 4];
                }
                return;
            } else
            {
                g_checkWinCon3 = false;
                g_waitForIdle = true;
                return;
            }
        }
        if (g_waitForIdle)
        {
            // On the frame the wait ends, the input dispatch below is skipped and control goes
            // straight to the main condition.
            if (Actor.action == 0 && g_gymAccessCode == 0)
            {
                g_waitForIdle = false;
            }
        } else
        {
            // A hidden overlay X hands control to updateInput, or to checkSequenceInput when
            // dialog data is pending.
            if (g_scriptOverlayX.animIndex == -1 && g_dialogData == null)
            {
                updateInput();
                return;
            }
            if (g_scriptOverlayX.animIndex == -1 && g_dialogData != null)
            {
                checkSequenceInput();
                return;
            }
        }
        // The interaction block runs while any of these is true; otherwise control falls to the
        // reset at the end, which hides both overlays and fires event 44.
        if (g_keysPressed[13] >= 0 && g_keysPressed[11] >= 0 || g_gymAccessCode != 0 || g_cutsceneActorDelay >= 0 || g_cutsceneActorsX[0] == -1 || g_waitForIdle || g_scriptOverlayY.animIndex != 0)
        {
            // Straight moves step 12 pixels, diagonal ones 8 on each axis
            if (g_keysPressed[1] > 0)
            {
                dx = 0;
                dy = -12;
            } else
            if (g_keysPressed[2] > 0)
            {
                dx = 0;
                dy = 12;
            } else
            if (g_keysPressed[3] > 0)
            {
                dx = -12;
                dy = 0;
            } else
            if (g_keysPressed[4] > 0)
            {
                dx = 12;
                dy = 0;
            } else
            if (g_keysPressed[7] > 0)
            {
                dx = -8;
                dy = -8;
            } else
            if (g_keysPressed[8] > 0)
            {
                dx = 8;
                dy = -8;
            } else
            if (g_keysPressed[9] > 0)
            {
                dx = -8;
                dy = 8;
            } else
            if (g_keysPressed[10] > 0)
            {
                dx = 8;
                dy = 8;
            } else
            if (g_extraLifeTimer < 0 && g_keysPressed[5] == 1 && g_scriptOverlayY.animIndex == 0 && g_gameState != 40)
            {
                // The button box takes priority: touching it saves the record and ends this
                // frame's update.
                if (rectContainsPoint(g_buttonHitBox, g_playerX, g_playerY))
                {
                    g_saveStep = 0;
                    g_buttonTouched = true;
                    persistRecord(true);
                    return;
                }
                boolean earlyStage = g_gameState < 45;
                int cell;
                // cell ends as the first of the four boxes containing the cursor, or 4 when none
                // does.
                for (cell = 0; cell < 4 && !rectContainsPoint(g_cellHitBoxes[cell], g_playerX, g_playerY); cell++) { }
                // Before state 45 only cell 1 can be selected; from state 45 on any cell 0-3 can.
                // Anything else clears the selection. Re-selecting the same cell keeps its hold
                // timer running.
                if (earlyStage && cell != 1 || g_gameState == 40 || g_gameState == 41 || g_gameState == 42 || !earlyStage && cell == 4)
                {
                    g_minigameSubstate = -1;
                    g_minigameTimer = 0;
                } else
                if (g_minigameSubstate != cell)
                {
                    g_minigameSubstate = cell;
                    g_minigameTimer = 0;
                }
                g_scriptOverlayX.setAnimation(19);
                g_scriptOverlayY.setAnimation(2);
            }
            if (g_gymAccessCode >= 0 && g_minigameSubstate >= 0 && (g_player.flags & 2) == 0 && g_scriptOverlayY.animIndex == 2 && g_keysPressed[5] < 0)
            {
                // The selected column is added to the card row base. The slot formula packs 8-wide
                // rows into 4-wide ones: card position 10 becomes slot 6.
                int cardPos = g_gymAccessCode + g_minigameSubstate;
                byte action = dataBlockA[cardPos];
                int slot = cardPos / 8 * 4 + cardPos % 8;
                // Frames to hold before the card triggers. For example dataBlockB 3 with 1
                // collected needs 4 frames, and a fully collected slot needs 2.
                int holdFrames = dataBlockB[slot] + 2 - g_collectedItems2[slot];
                if (action != -1)
                {
                    g_minigameTimer++;
                }
                if (action != -1 && g_minigameTimer >= holdFrames)
                {
                    g_minigameTimer = 0;
                    g_scriptOverlayX.setAnimation(18);
                    g_scriptOverlayY.setAnimation(0);
                    Actor.action = action;
                    boolean identified = false;
                    if (action != -1)
                    {
                        identified = addTileCount(g_gymAccessCode, g_minigameSubstate);
                    }
                    // On success the slot is kept in g_slotOpenTimer for the deferred addTileCount
                    // at animation 4, and a 30-frame pause blocks further updates. On failure the
                    // next code comes from four entries on, with 0 mapped to -1.
                    if (identified)
                    {
                        g_slotOpenTimer = cardPos / 8 * 4 + cardPos % 8;
                        initParticles3();
                        g_pauseTimer = 30;
                        g_cutsceneActorDelay = 60;
                        g_gymAccessCode = 0;
                        g_playerReturning = false;
                    } else
                    {
                        g_slotOpenTimer = -1;
                        g_cutsceneActorDelay = 60;
                        g_gymAccessCode = dataBlockA[cardPos + 4];
                        if (g_gymAccessCode == 0)
                        {
                            g_gymAccessCode = -1;
                        }
                    }
                }
            }
            // A pending toggle becomes g_gameEnd and marks its slot as fully collected, which
            // drops its hold time to 2 frames.
            if (g_toggleMinigameActive != -1)
            {
                g_gameEnd = g_toggleMinigameActive;
                g_toggleMinigameActive = -1;
                g_checkWinCon2[g_gameEnd] = 1;
                g_collectedItems2[g_gameEnd] = dataBlockB[g_gameEnd];
            }
            if (g_extraLifeTimer >= 1 && !g_playerReturning && g_keysPressed[5] < 0 && g_scriptOverlayY.animIndex < 3)
            {
                // Walk back to the fixed home position in 12 steps
                int distX = 28160 - g_cameraDx;
                int distY = 22016 - g_cameraDy;
                g_clickX = distX / 12;
                g_clickY = distY / 12;
                g_scriptOverlayY.setAnimation(3);
                g_minigameSubstate = -1;
                g_minigameTimer = 0;
                g_playerReturning = true;
            }
            // When the return timer is inactive and the delay has just reached 0, the interaction
            // ends. Otherwise an exhausted code idles the actor by its mode: mode 2 sets action 3,
            // and mode 3 resets to code 0.
            if (g_extraLifeTimer < 0 && g_cutsceneActorDelay == 0)
            {
                g_gymAccessCode = -1;
                g_minigameTimer = 0;
                Actor.action = 0;
            } else
            if (g_gymAccessCode == -1 && Actor.action <= 0 && g_player.mode == 2)
            {
                g_gymAccessCode = -1;
                g_minigameTimer = 0;
                Actor.action = 3;
            } else
            if (g_gymAccessCode == -1 && Actor.action <= 0 && g_player.mode == 3)
            {
                g_gymAccessCode = 0;
                g_minigameTimer = 0;
                Actor.action = 0;
            }

            if (dx != 0 || dy != 0)
            {
                g_playerX += dx;
                g_playerY += dy;
                // The cursor must stay inside g_blockedArea, and a move that leaves it is undone.
                if (!rectContainsPoint(g_blockedArea, g_playerX, g_playerY))
                {
                    int backX = dx * -1;
                    int backY = dy * -1;
                    g_playerX += backX;
                    g_playerY += backY;
                    if (g_keysPressed[2] > 0 && g_gymAccessCode == 0 && g_cutsceneActorDelay < 0 && g_cutsceneActorsX[0] != -1 && !g_waitForIdle && g_scriptOverlayY.animIndex == 0)
                    {
                        // Only blocked down presses in a fully idle state count toward leaving.
                        // Any other blocked move resets the counter to -1, so from -1 it takes
                        // three blocked down presses in a row to exit through event 44.
                        g_soundRepeatCounter++;
                        if (g_soundRepeatCounter == 2)
                        {
                            g_soundRepeatCounter = -1;
                            g_scriptOverlayX.animIndex = -1;
                            g_scriptOverlayY.animIndex = -1;
                            g_tutorialSubstate = 0;
                            g_gymAccessCode = 0;
                            Actor.action = 0;
                            runEvents(44, 0);
                            return;
                        }
                    } else
                    {
                        g_soundRepeatCounter = -1;
                    }
                }
                if (g_scriptOverlayY.animIndex < 3)
                {
                    // The camera follows the cursor in 8.8 fixed point, except during the return
                    // at animation 3 or later.
                    g_cameraDx = g_playerX << 8;
                    g_cameraDy = g_playerY << 8;
                }
            }
            if (g_scriptOverlayY.animIndex == 3)
            {
                g_cameraDx += g_clickX;
                g_cameraDy += g_clickY;
                if (g_scriptOverlayY.isAnimationEnd())
                {
                    g_clickX = 0;
                    g_clickY = 0;
                    g_scriptOverlayY.setAnimation(4);
                    g_cutsceneActorDelay = -1;
                    g_gymAccessCode = -1;
                    Actor.action = 0;
                }
            } else
            if (g_scriptOverlayY.animIndex == 4 && g_player.mode == 3 && Actor.action != 6)
            {
                Actor.action = 6;
                if (g_slotOpenTimer != -1)
                {
                    // Converts the stored slot back to a card row and column: slot 6 gives 8 and
                    // 2.
                    addTileCount(g_slotOpenTimer / 4 * 8, g_slotOpenTimer % 4);
                    g_slotOpenTimer = -1;
                }
            }
            if (g_scriptOverlayX.animIndex == 20)
            {
                // Turning finished: flip both sprites horizontally
                if (g_scriptOverlayX.isAnimationEnd())
                {
                    g_scriptOverlayX.setAnimation(18);
                    if (g_scriptOverlayY.animIndex < 3)
                    {
                        g_scriptOverlayY.setAnimation(0);
                    }
                    // Bit 1 of flags is the horizontal flip. Overlay Y only follows it while its
                    // animation is below 3.
                    if ((g_scriptOverlayX.flags & 1) == 0)
                    {
                        g_scriptOverlayX.flags |= 1;
                        if (g_scriptOverlayY.animIndex < 3)
                        {
                            g_scriptOverlayY.flags |= 1;
                        }
                    } else
                    {
                        g_scriptOverlayX.flags &= ~1;
                        if (g_scriptOverlayY.animIndex < 3)
                        {
                            g_scriptOverlayY.flags &= ~1;
                        }
                    }
                }
            } else
            if (g_scriptOverlayX.animIndex == 19)
            {
                if (g_keysPressed[5] < 0)
                {
                    g_scriptOverlayX.setAnimation(18);
                    g_scriptOverlayY.setAnimation(0);
                }
            } else
            if ((g_playerX < 120 && (g_scriptOverlayX.flags & 1) == 0) || (g_playerX > 120 && (g_scriptOverlayX.flags & 1) != 0))
            {
                g_scriptOverlayX.setAnimation(20);
                if (g_scriptOverlayY.animIndex < 3)
                {
                    g_scriptOverlayY.setAnimation(1);
                }
            }
            if (g_extraLifeTimer < 0 && g_cutsceneActorDelay >= 0)
            {
                g_cutsceneActorDelay--;
            }
            if (g_extraLifeTimer >= 0)
            {
                g_extraLifeTimer--;
                if (g_extraLifeTimer < 0)
                {
                    g_minigameTimerAlt.animIndex = -1;
                }
            }
            return;
        }
        g_scriptOverlayX.animIndex = -1;
        g_scriptOverlayY.animIndex = -1;
        g_tutorialSubstate = 0;
        g_gymAccessCode = 0;
        Actor.action = 0;
        runEvents(44, 0);
    }

    static final void updateScene()
    {
        // posFixed is 8.8 fixed point, split into a 16-pixel tile and a pixel offset inside it;
        // for example 0x5800 is 88 pixels, which is tile 5 at offset 8.
        int tileX = ((g_balanceActor.posFixed >> 8) >> 4);
        int subTileX = ((g_balanceActor.posFixed >> 8) & 0xf);
        switch (g_balanceStep)
        {
        case 0:
            // Step 0 keeps the walk action until the actor passes the middle of tile 5, then halts
            // it and moves on.
            if (tileX == 5 && subTileX >= 8)
            {
                Actor.action = 0;
                g_balanceActor.lockTimer = 0;
                g_balanceActor.setAction(4);
                g_balanceActor.stepCount = 1;
                g_balanceActor.targetX = 0;
                g_balanceActor.targetY = 0;
                g_balanceStep++;
                g_bottomHudState |= 0x70;
                return;
            }
            Actor.action = 1;
            return;
        case 1:
            // Once a 10-frame timer is running, step 1 only counts it down and then opens the
            // popup. A -1 pair in g_clickX and g_clickY means no move is in progress, so input is
            // read instead.
            if (g_extraLifeTimer >= 0)
            {
                g_extraLifeTimer--;
                if (g_extraLifeTimer < 0)
                {
                    g_balanceStep++;
                    System.out.println("*************** open pupup 3***************");
                    showPopup(1, 216, 43, 2, -1, -1, -1, -1);
                    g_bottomHudState |= 0x20;
                    g_bottomHudState |= 0x10;
                    return;
                }
                break;
            }
            if (g_clickX == -1 && g_clickY == -1)
            {
                updateInput();
                return;
            }
            g_cameraDx += g_clickX;
            g_cameraDy += g_clickY;
            g_moveStepsLeft--;
            if (g_moveStepsLeft < 0)
            {
                g_moveStepsLeft = -1;
                g_clickX = -1;
                g_clickY = -1;
                // A finished move starts the popup timer only after all four rows have been
                // handled, which happens when g_animDuration is 4.
                if (g_animDuration == 4)
                {
                    g_extraLifeTimer = 10;
                }
            }
            g_bottomHudState |= 0x20;
            g_bottomHudState |= 0x10;
            return;
        case 2:
            // Step 2 waits for the popup answer. Choice 0 starts the zoom; any other choice
            // returns to step 1 with every puzzle score and card slot cleared.
            if (g_animLoopIndex == 1 && g_playerSpeed < 0)
            {
                if (g_popupChoice == 0)
                {
                    g_balanceStep++;
                    g_extraLifeTimer = 10;
                    // The zoom step is a tenth of the distance to 177; for example from 77 it is
                    // 10 per frame.
                    g_clickY = (177 - g_currentZoom) / 10;
                    g_remaining = 0;
                    return;
                }
                g_balanceStep--;
                for (int i = 0; i < 4; i++)
                {
                    g_puzzleX[i] = 0;
                    g_puzzleY[i] = 0;
                    for (int j = 0; j < 3; j++)
                    {
                        g_cardAssignments[i][j] = -1;
                    }
                }

                g_animDuration = 0;
                g_bottomHudState |= 0x20;
                g_bottomHudState |= 0x10;
                return;
            }
            break;
        case 3:
            if (g_extraLifeTimer >= 0)
            {
                // The step is added while the timer runs from 10 down to 0, which is 11 times, so
                // the final snap to exactly 177 undoes both the overshoot and any truncation.
                g_currentZoom += g_clickY;
                g_extraLifeTimer--;
                if (g_extraLifeTimer < 0)
                {
                    g_currentZoom = 177;
                    g_balanceStep++;
                    g_bottomHudState |= 0x10;
                    g_bottomHudState |= 0x40;
                    beginFadeOut();
                    return;
                }
            }
            break;
        case 4:
            // Step 4 waits until g_singleProgressWidth reaches 72 before starting the first row.
            if (g_singleProgressWidth == 72)
            {
                g_balanceStep++;
                g_animDuration = 0;
                int funnelIndex = 0;
                // Takes the last filled entry of the current row's three card slots. An empty
                // first slot leaves index 0.
                for (int j = 0; j < 3 && g_cardAssignments[g_animDuration][j] != -1; j++)
                {
                    funnelIndex = g_cardAssignments[g_animDuration][j];
                }

                g_dialogData = animFrames[funnelIndex];
                g_cutsceneGenericFlag = 0;
                g_slotOpenTimer = 0;
                g_extraLifeTimer = 20;
                int centerX = g_progressBarX + g_progressBarWidth / 2;
                int centerY = g_progressBarY + g_singleProgressWidth / 2;
                // The effects 34, 35 and 36 play at the bar's centre, one every 20 frames. The
                // third one sends control to step 6.
                openVisualEffectAt(34 + g_slotOpenTimer, centerX, centerY, 20);
                return;
            }
            break;
        case 5:
            g_extraLifeTimer--;
            if (g_extraLifeTimer < 0)
            {
                g_slotOpenTimer++;
                if (g_slotOpenTimer == 3)
                {
                    g_balanceStep++;
                    g_cutsceneGenericF = 0;
                    g_cutsceneGenericE = 0;
                    g_cutsceneGenericC = 0;
                } else
                {
                    g_extraLifeTimer = 20;
                    int centerX = g_progressBarX + g_progressBarWidth / 2;
                    int centerY = g_progressBarY + g_singleProgressWidth / 2;
                    openVisualEffectAt(34 + g_slotOpenTimer, centerX, centerY, 20);
                }
            }
            if (Actor.action <= 0 && g_player.mode == 2)
            {
                Actor.action = 3;
                return;
            }
            if (Actor.action <= 0 && g_player.mode == 3)
            {
                Actor.action = 0;
                return;
            }
            break;
        case 6:
            if (g_cutsceneGenericC < 3)
            {
                // checkSequenceInput runs until g_cutsceneGenericC reaches 3.
                checkSequenceInput();
            }
            if (g_cutsceneGenericC == 3)
            {
                g_extraLifeTimer--;
                if (g_extraLifeTimer >= 0)
                {
                    return;
                }
                // The row's bonus is zeroed. The next row restarts at step 5, and after row 3
                // control jumps to the scoring step 8.
                g_puzzleY[g_animDuration] = 0;
                g_animDuration++;
                if (g_animDuration == 4)
                {
                    g_balanceStep = 8;
                    g_dialogData = null;
                    g_bottomHudState |= 0x10;
                } else
                {
                    g_balanceStep = 5;
                    int funnelIndex = 0;
                    for (int j = 0; j < 3 && g_cardAssignments[g_animDuration][j] != -1; j++)
                    {
                        funnelIndex = g_cardAssignments[g_animDuration][j];
                    }

                    g_dialogData = animFrames[funnelIndex];
                    g_cutsceneGenericFlag = 0;
                    g_cutsceneGenericF = 0;
                    g_cutsceneGenericE = 0;
                    g_slotOpenTimer = 0;
                    g_extraLifeTimer = 20;
                    int centerX = g_progressBarX + g_progressBarWidth / 2;
                    int centerY = g_progressBarY + g_singleProgressWidth / 2;
                    openVisualEffectAt(34 + g_slotOpenTimer, centerX, centerY, 20);
                    g_bottomHudState |= 0x10;
                }
                Actor.action = 0;
                return;
            }
            // Cleared dialog data means the sequence is done, so the row's first card action plays
            // back through g_checkWinCon3 after a 30-frame pause.
            if (g_dialogData == null)
            {
                g_balanceStep++;
                int funnelIndex = g_cardAssignments[g_animDuration][0];
                int cardIndex = (funnelIndex / 4) * 8;
                int frameIndex = funnelIndex % 4;
                Actor.action = dataBlockA[cardIndex + frameIndex];
                g_checkWinCon3 = true;
                g_cutsceneActorTimer = 0;
                initParticles3();
                g_pauseTimer = 30;
                return;
            }
            break;
        case 7:
            if (g_checkWinCon3)
            {
                // g_cutsceneActorTimer indexes the row's three card slots. Playback ends on slot
                // 3, an empty slot or a -1 action.
                if (g_cutsceneActorTimer != 3 && g_cardAssignments[g_animDuration][g_cutsceneActorTimer] != -1)
                {
                    int funnelIndex = g_cardAssignments[g_animDuration][g_cutsceneActorTimer];
                    int cardIndex = (funnelIndex / 4) * 8;
                    int frameIndex = funnelIndex % 4;
                    byte action;
                    if ((action = dataBlockA[cardIndex + frameIndex]) == -1)
                    {
                        g_checkWinCon3 = false;
                        return;
                    }
                    if (Actor.action != action)
                    {
                        Actor.action = action;
                    }
                    return;
                }
                g_checkWinCon3 = false;
                return;
            }
            // After playback, g_cutsceneActorDelay counts down before the next row, or before step
            // 8 after the fourth row.
            g_cutsceneActorDelay--;
            if (g_cutsceneActorDelay <= 0)
            {
                g_animDuration++;
                if (g_animDuration == 4)
                {
                    g_balanceStep++;
                    g_extraLifeTimer = 20;
                } else
                {
                    g_balanceStep = 5;
                    int funnelIndex = 0;
                    for (int j = 0; j < 3 && g_cardAssignments[g_animDuration][j] != -1; j++)
                    {
                        funnelIndex = g_cardAssignments[g_animDuration][j];
                    }

                    g_dialogData = animFrames[funnelIndex];
                    g_cutsceneGenericFlag = 0;
                    g_slotOpenTimer = 0;
                    g_extraLifeTimer = 20;
                    int centerX = g_progressBarX + g_progressBarWidth / 2;
                    int centerY = g_progressBarY + g_singleProgressWidth / 2;
                    openVisualEffectAt(34 + g_slotOpenTimer, centerX, centerY, 20);
                }
                Actor.action = 0;
                return;
            }
            break;
        case 8:
            if (Actor.action <= 0 && g_player.mode == 2)
            {
                Actor.action = 3;
            } else if (Actor.action <= 0 && g_player.mode == 3)
            {
                Actor.action = 0;
            }
            if (g_extraLifeTimer >= 0)
            {
                g_extraLifeTimer--;
                return;
            }
            if (g_keysPressed[5] < 0)
            {
                int puzzleTotal = 0;
                int bonusTotal = 0;
                for (int i = 0; i < 4; i++)
                {
                    puzzleTotal += g_puzzleX[i];
                    bonusTotal += g_puzzleY[i];
                }

                int score;
                // Score is the sum of all four puzzle and bonus entries minus g_remaining, floored
                // at 0. For example X values 5 each, Y values 0 and remaining 3 give 17.
                if ((score = puzzleTotal + bonusTotal - g_remaining) < 0)
                {
                    score = 0;
                }
                // The target for round g_balanceTimer is read from index 3 onward. A pass advances
                // the round, up to 2.
                if (score < g_collectedGroupFlags3Target[3 + g_balanceTimer])
                {
                    openPopup(11, 221, g_balanceTimer, 1, 0, 1);
                } else
                {
                    if (g_gameState == 58 && g_balanceTimer == 0)
                    {
                        g_gameState++;
                        g_eventTextIndex = g_gameState;
                    }
                    openPopup(12, 221, g_balanceTimer + 1, 1, 0, 0);
                    if (g_balanceTimer < 2)
                    {
                        g_balanceTimer++;
                    }
                }
                // Clearing key 5 consumes the press, so one press opens only one popup.
                g_keysPressed[5] = 0;
            }
            break;
        default:
            break;
        }
    }

    static long g_startTime;
    static int g_frameCount;
    static int g_screenWidth;
    static int g_screenHeight;
    static String g_titleText;
    static String statusText;
    static boolean canSwitchScene;
    static int g_tileMapWidth;
    static int g_tileMapHeight;
    static String g_texts[];
    static Image g_imageButtons[];
    static GameApp g_app;
    static SpriteNode g_menuSprite;
    static SpriteNode g_hudSprite;
    static SpriteNode g_effectSprite;
    static SpriteNode g_popupSprite;
    static int g_bottomHudState;
    static int g_playerSpeed;
    static int g_sceneType;
    static int g_popupChoice;
    static int g_animLoopIndex;
    static int g_sceneDelay;
    static int g_fadeStep;
    static int g_gameState;
    static int g_eventTextIndex;
    static int g_collectedGroupFlags3Target[];
    static int g_activeMinigame;
    static int g_gameClockMinute;
    static int g_gameClockHour;
    static int g_gameClockXLow;
    static int g_gameClockYLow;
    static int g_gameClockXHigh;
    static int g_gameClockYHigh;
    static SpriteNode g_scriptOverlayX;
    static int g_playerX;
    static int g_playerY;
    static SpriteNode g_scriptOverlayY;
    static int g_cameraDx;
    static int g_cameraDy;
    static int g_clickX;
    static int g_clickY;
    static int g_soundRepeatCounter;
    static int g_blockedArea[];
    static int g_balanceStep;
    static int g_gymAccessCode;
    static int g_minigameSubstate;
    static int g_minigameTimer;
    static int g_cellHitBoxes[][];
    static int g_buttonHitBox[];
    static int g_cutsceneActorDelay;
    static boolean g_playerReturning;
    static int g_slotOpenTimer;
    static byte g_checkWinCon2[];
    static byte g_collectedItems2[];
    static int g_tutorialSubstate;
    static byte g_dialogData[];
    static int g_cutsceneGenericFlag;
    static boolean g_checkWinCon3;
    static boolean g_waitForIdle;
    static int g_cutsceneActorTimer;
    static int g_cutsceneGenericF;
    static int g_cutsceneGenericE;
    /**
     * Pairs of (card row base, column), indexed by twice the playback step. A -1 marks an empty
     * pair.
     */
    static int g_cutsceneActorsX[] = null;
    static int g_gameEnd;
    static int g_cutsceneGenericC;
    static int g_cardAssignments[][];
    static int g_animDuration;
    static int g_puzzleX[];
    static int g_puzzleY[];
    static int g_remaining;
    static int g_extraLifeTimer;
    static SpriteNode g_minigameTimerAlt;
    static int g_moveStepsLeft;
    static byte dataBlockA[];
    static byte dataBlockB[];
    static byte animFrames[][];
    static int g_pauseTimer;
    static byte g_tileMap[];
    /**
     * The node with no next; the list is walked from here through prev links.
     */
    static SpriteNode g_activeListHead;
    static boolean g_soundOn;
    static int g_toggleMinigameActive;
    static int g_balanceTimer;
    static boolean g_buttonTouched;
    static int g_saveStep;
    static byte g_eventFlags[];
    static Actor g_player;
    static Actor g_balanceActor;
    static int g_progressBarX;
    static int g_progressBarY;
    static int g_progressBarWidth;
    static int g_singleProgressWidth;
    static int g_currentZoom;
    /**
     * Four (dx, dy) unit pairs, one per clock quarter.
     */
    static byte dirDeltaXY[] = {
        0, -1, 1, 0, 0, 1, -1, 0
    };
    static Graphics g_graphics;
    /**
     * Per-key states indexed by key number. Values above 0, exactly 1, and below 0 are each tested
     * separately.
     */
    static byte g_keysPressed[];
    /**
     * Milliseconds elapsed since the previous frame, subtracted from the clock countdown.
     */
    static long g_deltaMs;

}
