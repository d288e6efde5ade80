/*
 * Draws and runs the game's modal popups (paged text boxes, speech bubbles, option lists, a
 * confirmation box and a five-letter name entry), together with the text helpers they need. A
 * popup is opened by showPopup, which substitutes the player name, wraps the text, sizes the box
 * and stores everything in shared static fields. updatePopup is then called once per frame: it
 * waits out an optional delay, plays a short open animation, draws the box for the current
 * popupType, reads keyStates and closes the popup. When the close finishes it returns the screen
 * to state 33 and calls runEvents(35, 0). Tip types 5 to 8 and types 10 and above are handed to
 * other methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  /**
   * Screen state set through setState; in the shown code 34 is entered while a popup is up, 33
   * when it closes, and 35 or 36 freeze popup input and timer countdowns.
   */
  static int state;
  static boolean needsRedraw2;
  static long frameTime;
  static int hintCount;
  static String statusText;
  static byte[] bufferB2;
  static int mapHeight2;
  static int gameMode;
  static char[] charBuffer;
  static StringBuffer logBuffer;
  static SpriteSheet font;
  static SpriteNode iconSprite;
  static SpriteNode ballZ;
  /**
   * Redraw bit mask; closing a popup sets it to 127 or ORs in 11.
   */
  static int redrawFlags;
  static int barColor;
  static int barValueB;
  static int animFrame;
  static int barWidth;
  static int cursorIndex;
  /**
   * Open/close animation counter: 3 at start, stepped down once per frame; -1 means the popup is
   * closed and updatePopup draws nothing.
   */
  static int popupTimer;
  /**
   * Popup kind: 0 paged info, 1 option list, 2 confirmation, 3 speech bubble, 4 large paged
   * dialog, 5 to 8 tips, 9 name entry, 10 and above mini-game popups.
   */
  static int popupType;
  static int selectedOption;
  static String bannerText;
  /**
   * String index of the text now shown; paged popups add one to it for each new page.
   */
  static int hudTimer;
  /**
   * Number of selectable entries; the option cursor and the name-entry cursor both wrap within 0
   * to bossState - 1.
   */
  static int bossState;
  /**
   * Sprite sheet of the icon drawn inside a popup; -1, like optionParam, means no icon.
   */
  static int cameraSlot;
  static int optionParam;
  /**
   * 0 while the popup opens, 1 while it closes; it picks how popupTimer is turned into an
   * animation step.
   */
  static int fadeLevel;
  static int popupHeight;
  static int popupX;
  static int hintIndex;
  /**
   * Frames left before a popup appears; -1 means no delay, so the popup is shown and drawn.
   */
  static int actionState;
  /**
   * Pages left in a paged popup; the ">" more-marker is drawn only while more than one remains.
   */
  static int lastCommand;
  /**
   * Text index saved by openPauseMenu for closePendingPopup; -1 means nothing is pending.
   */
  static int fadeSteps;
  /**
   * Holds the saved page count from openPauseMenu, and during name entry the x position of the
   * letter cursor.
   */
  static int fadeDirection;
  static boolean busy;
  static boolean fadeDone;
  static SpriteNode backgroundSprite;
  static int stage;
  static int animSpeed;
  static boolean fireHeld;
  static boolean announceNext;
  static int cameraX;
  static int alertCount;
  static int cooldown;
  static String playerName;
  static SpriteNode animSprite;
  static int cooldown2;
  static int[] slotTimer;
  static int difficulty2;
  static boolean alarmFlag;
  static int sceneId;
  /**
   * Outcome code set by popup choices (0, 4 or 14 here); a finished close raises alarmFlag unless
   * it is -1.
   */
  static int hintPending;
  static Graphics graphics;
  /**
   * Per-key state read each frame; a negative entry counts as a press.
   */
  static byte[] keyStates;
  static int frameCount;
  static boolean flagA = false;
  static boolean flagB = false;
  /**
   * Counts 1 to 39 and then restarts at 1, so the prompt in drawBlinkIndicator is hidden on every
   * fourth count.
   */
  static int blinkCounter = 0;
  static boolean pendingUnlock = false;
  static boolean pointerHeld;
  static int panelX;
  static int panelY;
  static int cursorDrawX;
  static int cursorDrawY;

  // --- Text helpers ---

  // Word-wrap: greedy wrap at space characters so that each line stays
  // narrower than maxWidth pixels. Lines are separated by '\n'.
  static final String wrapText(String string, int maxWidth) {
    // Greedy wrap: the line grows one character at a time and is remeasured; when it reaches
    // maxWidth it is cut at the last recorded space. Example with 6-pixel glyphs and maxWidth 30:
    // "ab cd" measures 30, so the cut is made at the space at index 2, "ab" is emitted and the
    // scan resumes at index 3.
    int lineStart = 0; // start position of current line in string
    int pos = 1; // end (exclusive) of the hypothesized current line
    int lastSpaceOffset = 0; // offset from current line start of last space (0 -> no space)
    int lastSpacePos = 0; // position of the last space in string
    String result = "";
    int lineWidth; // width of current line in pixels
    do {
      // measure leaves its result in the static SpriteSheet.textWidth, which is read on the next
      // line.
      font.measure(string.substring(lineStart, pos));
      lineWidth = SpriteSheet.textWidth;
      if (lineWidth >= maxWidth) { // line too long!
        if (lastSpaceOffset > 0) {
          // if there were any spaces in the line, we can wrap there.
          pos = lastSpacePos;
        } else {
          // If there were no spaces in the line, forcibly wrap the line
          // by searching forwards from here for the next space (or EOS!).
          for (; pos < string.length() && string.charAt(pos) != ' '; pos++) ;
          if (pos == string.length()) {
            // if we reached the end of the string before finding another
            // space, add it to result and return.
            return result + string.substring(lineStart, pos);
          }
        }
        // add wrapped bit of string to result and continue
        result = result + string.substring(lineStart, pos) + "\n";
        // Skip the space that ends the emitted line, so the next line never starts with it.
        lineStart = pos + 1;
        // The new line begins with at least one character, the same way the first line did.
        pos = lineStart + 1;
        lastSpaceOffset = 0;
      } else {
        // line is not too long...

        // record a space for line wrapping, unless punctuation follows it
        if (string.charAt(pos) == ' '
            && (pos + 1 >= string.length()
            || (string.charAt(pos + 1) != '!'
            && string.charAt(pos + 1) != '?'
            && string.charAt(pos + 1) != ':'))) {
          lastSpacePos = pos;
          lastSpaceOffset = pos - lineStart;
        }
        pos++;
      }
    } while (pos < string.length());
    // The tail after the last break is added as it stands, with no trailing newline.
    return result + string.substring(lineStart, pos);
  }

  // Replace each '|' in this string with the player name.
  static final String replacePipes(String original) {
    // Copies the text between '|' markers and puts playerName in place of each one; with
    // playerName "ABC", "Hi |!" becomes "Hi ABC!". The string must not be empty, because charAt(0)
    // is read before the length is tested.
    String result = "";
    int copyFrom = 0;
    int i = 0;
    do {
      if (original.charAt(i) == '|') {
        // Flush the text since the previous marker, then the name; copyFrom skips the '|' itself.
        result += original.substring(copyFrom, i);
        result += playerName;
        copyFrom = i + 1;
      }
      i++;
    } while (i < original.length());

    // Add whatever follows the last marker, or the whole string when it has none.
    result += original.substring(copyFrom, i);
    return result;
  }

  // Count the lines in this string by counting the breaks.
  static final int countLines(String string) {
    // Starts at 1, so an empty string counts as one line and a trailing '\n' adds one more.
    int result = 1;
    for (int i = 0; i < string.length(); i++) {
      if (string.charAt(i) == '\n') {
        result++;
      }
    }

    return result;
  }

  /**
   * Blinks text 297 in a strip along the bottom: the 240 by 13 strip is clipped, its middle 120
   * pixels are painted white, and the text is centred at x 120 on three of every four calls.
   */
  static final void drawBlinkIndicator(Graphics g) {
    g.setColor(0xffffff);
    g.setClip(0, 285, 240, 13);
    g.fillRect(60, 285, 120, 13);
    if (blinkCounter % 4 != 0) {
      font.drawText(g, SoundPlayer.getString(297), 120, 290, 3);
    }

    blinkCounter += 1;
    if (blinkCounter >= 40) {
      blinkCounter = 1;
    }
  }

  static final void openPauseMenu(int lastState, int lastOption) {
    // The two arguments are only saved here; closePendingPopup later uses them as the text index
    // and page count of a type-4 popup.
    fadeSteps = lastState;
    fadeDirection = lastOption;
    int bg, pane;
    // Scene 11 uses its own pair of spawn values; both pairs are shifted left 8 bits (264 << 8 is
    // 67584).
    if (sceneId == 11) {
      bg = 264 << 8; // 0x10800
      pane = 104 << 8;
    } else {
      bg = 152 << 8; // 0x9800
      pane = 184 << 8; // 0xB800
    }

    // The spawned slot becomes camera target 4 until closePendingPopup clears it.
    setCameraTarget(4, null, spawnSlot(51, 0, 26, bg, pane, 0, 0, 0, 1), 0, 0);
  }

  static final void closePendingPopup() {
    // -1 means openPauseMenu has not stored a popup, or its popup has already been shown.
    if (fadeSteps == -1) {
      return;
    }
    slotTimer[cameraX] = 3;
    System.out.println("*************** open pupup 13***************");
    // Opens the stored dialog with no delay (-1) and with the saved page count, then resets
    // fadeSteps so that a second call does nothing.
    showPopup(4, fadeSteps, 0, 0, -1, fadeDirection, -1, -1);
    fadeSteps = -1;
    clearCameraTarget();
  }

  static final void showPopup(
      int type,
      int strIndex,
      int optionsStr,
      int itemCount,
      int eventIndex,
      int options,
      int visualId0,
      int var) {
    System.out.println("openPopUp =============== " + type);
    // The three-frame open animation starts; updatePopup counts popupTimer down from here.
    popupTimer = 3; // animate popup
    fadeLevel = 0; // 0 -> open
    popupType = type;
    actionState = eventIndex;
    lastCommand = options;
    cameraSlot = visualId0;
    optionParam = var;
    // Speech bubbles and scene 15 open at full size at once, with no grow animation.
    if (popupType == 3 || sceneId == 15) {
      popupTimer = 0;
    }
    hudTimer = strIndex;
    bossState = itemCount;
    bannerText = SoundPlayer.getString(strIndex);
    // Wrap width in pixels: 186 by default, 163 for the speech bubble and 174 for the large
    // dialog.
    int width = 186;
    if (popupType == 3) {
      width = 163;
      backgroundSprite.setAnimation(1);
    } else if (popupType == 4) {
      width = 174;
    }

    // The name goes in before wrapping, so that its real width counts toward the line breaks.
    bannerText = replacePipes(bannerText);
    bannerText = wrapText(bannerText, width);
    // Option lists put the option strings (optionsStr to optionsStr + itemCount - 1) below the
    // message, after a blank line.
    if (popupType == 1) {
      bannerText += "\n\n";
      if (sceneId == 15) {
        // In scene 15 the message is padded with empty lines to 7 lines (text 141) or 10 lines, so
        // the options always land in the lower panel drawn there.
        while (countLines(bannerText) < (strIndex == 141 ? 7 : 10)) {
          bannerText += "\n";
        }
      }

      for (int i = 0; i < itemCount; i++) {
        bannerText += SoundPlayer.getString(optionsStr + i);
        if (i + 1 < itemCount) {
          bannerText += "\n";
          if (sceneId == 15) {
            bannerText += "\n";
          }
        }
      }
    }

    // Height is one font line per text line plus 10 pixels: 4 lines at 12 pixels give 58.
    int popHeight = countLines(bannerText) * font.heights[0] + 10;
    if (popupType == 1) {
      int largestWidth = -1;
      for (int i = 0; i < itemCount; i++) {
        font.measure(SoundPlayer.getString(optionsStr + i));
        int w = SpriteSheet.textWidth;
        if (largestWidth < w) {
          largestWidth = w;
        }
      }

      // Centres the option column on x 96 using its widest entry; a widest option of 40 pixels
      // gives popupX = 96 - 34 = 62, and the ">" cursor is drawn at 24 + 62 = 86.
      popupX = 96 // center x for selector popup
          - (largestWidth / 2 + 14); // move left to make it symmetric
      // Vertical offset of the first option inside the box: the total height less the option rows,
      // plus 6.
      hintIndex = popHeight - (itemCount * font.heights[0]) + 6;
      selectedOption = 0;
    } else if (popupType == 9) {
      selectedOption = 0;
      // The name is edited as exactly five characters: a longer name is cut to five and a shorter
      // one is padded with spaces.
      charBuffer = new char[5];
      // An empty name is replaced with the default text 140 before editing starts.
      if (playerName == "" || playerName.length() == 0) {
        playerName = SoundPlayer.getString(140);
      }

      for (int i = 0; i < 5; i++) {
        if (i < playerName.length()) {
          charBuffer[i] = playerName.charAt(i);
        } else {
          charBuffer[i] = ' ';
        }
      }

      logBuffer = new StringBuffer();
      logBuffer.append(charBuffer);
      hintIndex = popHeight;
      // A value of -1 forces the cursor position to be worked out on the first drawn frame, since
      // that step runs whenever fadeDirection is 0 or less.
      fadeDirection = -1;
    }

    // Boxes are never shorter than 78 pixels.
    if (popHeight > 78) {
      popupHeight = popHeight;
    } else {
      popupHeight = 78;
    }

    // 36 more pixels make room for the icon drawn above the text.
    if (cameraSlot != -1 && optionParam != -1) {
      popupHeight += 36;
    }

    // With no delay the popup takes over at once: state 34 is set now rather than after a
    // countdown in updatePopup, and in scene 15 the state is left unchanged.
    if (actionState == -1) {
      if (cooldown == 0) {
        cooldown = 1;
      }

      if (sceneId != 15) {
        setState(34);
        needsRedraw2 = true;
      }
    }
  }

  static final void beginPopupClose() {
    // Closing replays the animation in reverse: popupTimer counts 3, 2, 1, 0 and then -1, at which
    // point updatePopup finishes the close.
    popupTimer = 3; // for 3 frames...
    fadeLevel = 1; // close box
  }

  static final void updatePopup() throws Exception {
    pointerHeld = false;
    // Tips and mini-game popups have their own handlers and skip everything below.
    if (popupType >= 5 && popupType <= 8) {
      updateTip();
      return;
    } else if (popupType >= 10) {
      drawMiniGamePopup();
      return;
    }

    if (popupTimer < 0) {
      return; // already closed
    }

    // During the delay nothing is drawn; the count stops while state is 35 or 36, and when it
    // reaches -1 the same switch to state 34 as in showPopup takes place.
    if (actionState >= 0) {
      if (state != 35 && state != 36) {
        actionState--;
      }

      if (actionState == -1) {
        if (cooldown == 0) {
          SoundPlayer.isChannelActive(1, true);
          cooldown = 1;
        }

        if (sceneId != 15) {
          setState(34);
          needsRedraw2 = true;
        }
      }

      return;
    }

    if (busy) {
      busy = false;
    }

    graphics.setClip(0, 0, 240, 298);
    int ht;
    // Turns the timer into a growth step: opening gives 0, 1, 2, 3 as popupTimer goes 3 to 0, and
    // closing gives 3, 2, 1, 0. Steps 0 and 1 draw a thin strip and then a third-height strip;
    // step 2 and above draw the full box.
    if (fadeLevel == 0) {
      ht = 3 - popupTimer;
    }
    // if we're opening/closing the box
    else {
      ht = popupTimer;
    }

    if (ht == 0) { // if it's the first frame, draw a line
      if (popupType == 4) {
        drawBevelBox(121, 128, 99, 76, 11, 11, 2);
      } else {
        drawBox(
            ((240 - 192) >> 1),
            113,
            192,
            8,
            0xffffff,
            false);
      }
    } else if (ht == 1) { // if it's the 2nd frame, draw a bigger line
      if (popupType == 4) {
        drawBevelBox(11, 65, 204, 150, 18, 19, 3);
      } else {
        drawBox(
            ((240 - 192) >> 1),
            104,
            192,
            popupHeight / 3,
            0xffffff,
            false);
      }
    } else {
      // it's the last frame, draw the completed box
      if (popupType == 3) {
        // Speech bubble: the box is centred vertically on y 156 and a triangular tail points right
        // from its edge at x 176.
        drawBox(7, 156 - (popupHeight >> 1), 169, popupHeight, 0xffffff, false);
        graphics.setColor(0xffffff);
        graphics.fillTriangle(176, 182, 191, 187, 176, 170);
        graphics.setColor(0xffffff);
        graphics.drawLine(176, 181, 176, 169);
        graphics.setColor(0x505068);
        graphics.drawLine(176, 182, 191, 187);
        graphics.drawLine(176, 169, 191, 187);
      } else if (popupType == 4) {
        drawBevelBox(11, 65, 204, 150, 18, 19, 3);
      } else if (sceneId == 15) {
        drawBox(22, 106, 196, 189, 0xffffff, false);
        drawBox(36, 230, 169, 60, 0xf8f0a0, false);
        graphics.setColor(0xffffff);
        graphics.fillTriangle(37, 303, 37, 315, 48, 303);
        // Scene 15 rows are two font lines apart, because showPopup put a blank line between its
        // options; the tinted bar marks the selected row, or a fixed row for name entry.
        int h = (font.heights[0] & 0xff) * 2;
        if (popupType == 9) {
          drawBox(40, 238 + h / 2, 160, 16, 0xf8b090, false);
        } else {
          drawBox(40, 238 + selectedOption * h, 160, 15, 0xf8b090, false);
        }
      } else {
        // While cooldown is 1 the box changes to light yellow for two frames out of every four,
        // because bit 1 of frameCount flips every two frames.
        int dx = 0xffffff; // white background
        if (cooldown == 1 // if this popup will fade as it closes...
            && (frameCount & 2) == 0) { // ...blink on alternate frames
          dx = 0xfdfbb1; // light yellow background
        }

        drawBox(((240 - 192) >> 1), 88, 192, popupHeight, dx, false);
      }

      // Default text anchor is the centre of the standard box; the speech bubble and the large
      // dialog use fixed positions, and the dialog anchors its text at the top left.
      int cx = 120, cy = 88 + popupHeight / 2 - 2;
      int anchor = 3;
      if (popupType == 3) {
        cx = 91;
        cy = 154;
      } else if (popupType == 4) {
        cx = 26;
        cy = 87;
        anchor = 20;
      }
      // draw the text for whatever kind of box this is
      font.setStyle(1);
      if (sceneId == 15) {
        cy = 113 + popupHeight / 2 - 6;
      }
      if (cameraSlot != -1 // if we're meant to draw an item in the popup...
          && optionParam != -1) {
        // Sheet 23 icons take difficulty2 as their layer only while being drawn; the layer is set
        // back to 0 right after.
        if (cameraSlot == 23) {
          iconSprite.layer = difficulty2;
        }

        drawSpriteAt(cameraSlot, optionParam, 0, cx, cy - 18);
        iconSprite.layer = 0;
        // With an icon, the text moves down a quarter of the box height so that it sits below the
        // icon.
        cy += popupHeight / 4;
      }

      if (hudTimer == 141 && sceneId == 15) {
        font.drawWrapped(graphics, bannerText, cx, cy + 42, anchor);
      } else if (popupType == 9) {
        font.drawWrapped(graphics, bannerText, cx, cy - 30, anchor);
      } else {
        font.drawWrapped(graphics, bannerText, cx, cy, anchor);
      }
      // The text position is stored for use outside this method.
      panelX = cx;
      panelY = cy;
      // option selector
      if (popupType == 1) {
        pendingUnlock = true;
        System.out.println("isUpdateToucScreen = true");
        if (state != 35 && state != 36) {
          // Up and down wrap around the list: with 3 options, up from 0 goes to 2 and down from 2
          // goes to 0.
          if (keyStates[1] < 0) {
            selectedOption = (selectedOption == 0) ? bossState - 1 : selectedOption - 1;
          } else if (keyStates[2] < 0) {
            selectedOption = (selectedOption == bossState - 1) ? 0 : selectedOption + 1;
          } else if (keyStates[5] < 0) {
            // In scene 15 a choice is acted on at once and the box closes without animation. For
            // text 141, option 0 resets progress values and calls persistRecord(true), and option
            // 1 reopens name entry; for other text, option 0 opens name entry and option 1 sets
            // hintPending to 14.
            beginPopupClose();
            if (sceneId == 15) {
              popupTimer = 0;
              if (selectedOption == 0) {
                if (hudTimer == 141) {
                  hintPending = 0;
                  stage = 1;
                  animSpeed = stage;
                  persistRecord(true);
                } else {
                  System.out.println("*************** open pupup 14***************");
                  // Name entry is opened with itemCount 5, so bossState is 5 and the letter cursor
                  // wraps over all five characters.
                  showPopup(9, 139, 140, 5, -1, 1, -1, -1);
                }
              } else if (selectedOption == 1) {
                if (hudTimer == 141) {
                  System.out.println("*************** open pupup 15***************");
                  showPopup(9, 139, 140, 5, -1, 1, -1, -1);
                } else {
                  hintPending = 14;
                }
              }
            }
          }
        }

        // The ">" goes to the left of the selected option, one font line per option below
        // hintIndex.
        int dx = 24 + popupX,
            dy = 88 + hintIndex,
            d = font.heights[0] & 0xff;
        if (sceneId != 15) {
          font.drawText(
              graphics,
              ">",
              dx,
              dy + (selectedOption * d),
              6);
          cursorDrawX = dx;
          cursorDrawY = dy + 0 * d;
        }
      }
      // name entry
      else if (popupType == 9) {
        pendingUnlock = true;
        System.out.println("isUpdateToucScreen = true");
        drawNameKeyboard();
        if (state != 35 && state != 36) {
          // Left and right move between the five letters and wrap at each end.
          if (keyStates[3] < 0) {
            selectedOption =
                (selectedOption == 0) ? bossState - 1 : selectedOption - 1;
            flagB = true;
          } else if (keyStates[4] < 0) {
            selectedOption =
                (selectedOption == bossState - 1) ? 0 : selectedOption + 1;
            flagB = true;
          } else if (keyStates[1] == 1
              || (keyStates[1] > 7 && keyStates[1] % 2 == 0)) {
            // next letter: ' ' -> 'A' ... 'Z' -> ' '
            if (charBuffer[selectedOption] == 'Z') {
              charBuffer[selectedOption] = ' ';
            } else if (charBuffer[selectedOption] == ' ') {
              charBuffer[selectedOption] = 'A';
            } else {
              charBuffer[selectedOption]++;
            }

            flagA = true;
            flagB = true;
          } else if (keyStates[2] == 1
              || (keyStates[2] > 7 && keyStates[2] % 2 == 0)) {
            // previous letter: ' ' -> 'Z' ... 'A' -> ' '
            if (charBuffer[selectedOption] == 'A') {
              charBuffer[selectedOption] = ' ';
            } else if (charBuffer[selectedOption] == ' ') {
              charBuffer[selectedOption] = 'Z';
            } else {
              charBuffer[selectedOption]--;
            }

            flagA = true;
            flagB = true;
          } else if (keyStates[5] < 0) {
            // The name is trimmed, falls back to default text 140 when empty, and then goes to the
            // two-option confirmation (text 141, options 142 and 143) handled in the scene 15
            // branch above.
            playerName = (logBuffer.toString()).trim();
            if (playerName == "" || playerName.length() == 0) {
              playerName = SoundPlayer.getString(140);
            }

            System.out.println("*************** open pupup 17***************");
            showPopup(1, 141, 142, 2, -1, 1, -1, -1);
          }
        }

        if (flagA) {
          // Copies the edited letters back into logBuffer, which is what is drawn and what becomes
          // the name.
          logBuffer.delete(0, logBuffer.length());
          logBuffer.append(charBuffer);
        }

        // Finds where the selected letter sits in the centred name. It adds the advance of each
        // earlier glyph (glyph width less its offset, plus the spacing in glyphInfo[1]) and keeps
        // the selected glyph's width in popupX. With a total width of 50 and an offset of 20, the
        // cursor x is 120 - 25 + 20 = 115.
        if (flagB || fadeDirection <= 0) {
          // locate the cursor under the selected character
          font.measure(logBuffer.toString());
          int total = SpriteSheet.textWidth;
          int selectedOffset = 0;
          for (int i = 0; i <= selectedOption; i++) {
            char c = charBuffer[i];
            int j;
            // Characters below the space code add nothing to the offset.
            if (c > ' ') {
              j = font.charToIndex[c] & 0xff;
              int k = font.glyphInfo[j * 6 + 0] & 0xff;
              if (i == selectedOption) {
                popupX =
                    (font.glyphWidths[k] & 0xff) - font.glyphInfo[j * 6 + 1];
              } else {
                selectedOffset +=
                    ((font.glyphWidths[k] & 0xff)
                        - font.glyphInfo[j * 6 + 1]
                        + font.glyphInfo[1]);
              }
            } else if (c == ' ') {
              if (i == selectedOption) {
                popupX = font.glyphWidths[0] & 0xff;
              } else {
                selectedOffset +=
                    ((font.glyphWidths[0] & 0xff) + font.glyphInfo[1]) - 1;
              }
            }
          }
          fadeDirection = 120 - total / 2 + selectedOffset;
        }

        int f = font.heights[0] & 0xff;
        int name_y = 238 + f + (f / 2);
        font.drawText(
            graphics, logBuffer.toString(), 120, name_y, 3);
        // The letter cursor sprite blinks, shown for two frames of every four, and only while
        // state is 33.
        if ((frameCount % 4) < 2 && state == 33) {
          int right = fadeDirection + 2;
          int top = name_y + (f / 2) + 2;
          drawSpriteAt(11, 38, 0, right, top);
        }
      }
      // confirmation box
      else if (popupType == 2) {
        pendingUnlock = true;
        System.out.println("isUpdateToucScreen = true");
        if (state != 35
            && state != 36
            && keyStates[5] < 0) {
          // Confirming sets outcome 4 and starts the animated close.
          hintPending = 4;
          beginPopupClose();
        }
      }
      // paged info box
      else if (popupType == 0) {
        // The ">" more-marker shows on three frames of every six while further pages remain.
        if (lastCommand > 1 && (frameCount % 6) > 2) {
          font.drawText(
              graphics,
              ">",
              206,
              73 + popupHeight,
              20);
        }

        if (state != 35
            && state != 36
            && keyStates[5] < 0) {
          // Each press shows the next page, and the icon is dropped after the first page. On the
          // last page the close animation starts, and in game mode 15 cooldown2 is also set to -1.
          lastCommand--;
          cameraSlot = -1;
          optionParam = -1;
          if (lastCommand == 0) {
            if (gameMode == 15) {
              cooldown2 = -1;
            }

            beginPopupClose();
          } else {
            // The next page is the next string index. It is re-wrapped at 186 and the box is
            // resized to lines times line height plus 17, still at least 78 pixels.
            hudTimer++;
            bannerText = SoundPlayer.getString(hudTimer);
            bannerText = replacePipes(bannerText);
            bannerText = wrapText(bannerText, 186);
            int textHeight;
            textHeight = (textHeight = countLines(bannerText)) * (font.heights[0]);
            textHeight += 17;
            if (textHeight > 78) {
              popupHeight = textHeight;
            } else {
              popupHeight = 78;
            }

            // Reaching text 46 sets cursorIndex, so the close will redraw with the full 127 mask.
            if (hudTimer == 46) {
              cursorIndex = 1;
            }
          }
        }
      }
      // large paged dialog box
      else if (popupType == 4) {
        if (lastCommand > 1 && (frameCount % 6) > 2) {
          font.drawText(
              graphics,
              ">",
              203,
              199,
              20);
        }

        if (state != 35
            && state != 36
            && keyStates[5] < 0) {
          lastCommand--;
          // The large dialog ends without a close animation and calls runEvents(42, 0) straight
          // away; its later pages keep the box size they already have.
          if (lastCommand == 0) {
            beginPopupClose();
            popupTimer = 0;
            runEvents(42, 0);
          } else {
            hudTimer++;
            bannerText = SoundPlayer.getString(hudTimer);
            bannerText = replacePipes(bannerText);
            bannerText = wrapText(bannerText, 184);
          }
        }
      }
      // speech bubble text box
      else if (popupType == 3) {
        if (lastCommand > 1 && (frameCount % 6) > 2) {
          font.drawText(
              graphics, ">", 166, 142 + (popupHeight >> 1), 20);
        }

        if (state != 35
            && state != 36
            && keyStates[5] < 0) {
          lastCommand--;
          // The speech bubble closes in this step: popupTimer goes straight to -1, so the close
          // block below is skipped. No runEvents(35, 0) call and no stage or cooldown update
          // happens for it.
          if (lastCommand == 0) {
            if (backgroundSprite != null) {
              backgroundSprite.animIndex = -1;
            }

            redrawFlags = 127;
            setState(33);
            needsRedraw2 = false;
            popupTimer = -1;
          } else {
            hudTimer++;
            bannerText = SoundPlayer.getString(hudTimer);
            bannerText = replacePipes(bannerText);
            bannerText = wrapText(bannerText, 163);
            int textHeight;
            textHeight = (textHeight = countLines(bannerText)) * (font.heights[0]);
            // Bubble pages add only 5 pixels (11 >> 1) to the text height, still with a 78-pixel
            // minimum.
            textHeight += (11 >> 1);
            if (textHeight > 78) {
              popupHeight = textHeight;
            } else {
              popupHeight = 78;
            }
          }
        }
      }
    }

    // Opening stops counting at 0 and stays open; closing counts on to -1, which ends the popup.
    // Both counts pause while state is 35 or 36.
    if ((fadeLevel == 0 && popupTimer > 0)
        || // step the opening animation
        (fadeLevel == 1 && popupTimer >= 0)) { // step the closing animation
      if (state != 35 && state != 36) {
        popupTimer--;
      }
      // A finished close of any type but 0 raises alarmFlag when hintPending holds an outcome.
      if (fadeLevel == 1
          && popupTimer < 0
          && popupType != 0
          && hintPending != -1) {
        alarmFlag = true;
      }

      // Final close: alertCount is made positive and cooldown cleared. A pending fireHeld moves
      // stage on by one, and animSpeed is set to it when announceNext asks. The screen then goes
      // back to state 33 and the close event 35 runs.
      if (popupTimer < 0) {
        if (alertCount < 0) {
          alertCount = -alertCount;
        }

        cooldown = -1;
        if (fireHeld) {
          stage++;
          fireHeld = false;
          if (announceNext) {
            animSpeed = stage;
            announceNext = false;
          }
        }

        // A set cursorIndex asks for a full redraw once and is then reset; otherwise only bits 11
        // are added.
        if (cursorIndex > -1) {
          redrawFlags = 127;
          cursorIndex = -1;
        } else {
          redrawFlags |= 11;
        }
        setState(33);
        needsRedraw2 = false;
        runEvents(35, 0);
      }
    }
  }

  static final void drawBox(
      int x, int y, int width, int height, int color, boolean drawBill) {
    // Fills the box, can add a 15-pixel tinted stripe at the left, outlines it one pixel outside
    // the fill, and adds a shadow along the bottom and right. The outline ends short of each
    // corner, and corner sprites 4 to 7 of sheet 11 fill those gaps.
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
    if (drawBill) { // draw a stripe on the left side
      graphics.setColor(0x90e0c8);
      graphics.fillRect(x, y, 15, height);
    }

    graphics.setColor(0x505068);
    graphics.drawLine(x + 2, y - 1, x + width - 3, y - 1); // top
    graphics.drawLine(x + 2, y + height, x + width, y + height); // bottom
    graphics.drawLine(x + 3, y + height + 1, x + width - 1, y + height +
        1); // shadow
    graphics.drawLine(x - 1, y + 2, x - 1, y + height - 3); // left side
    graphics.drawLine(x + width, y + 2, x + width, y + height - 1); // right side
    graphics.drawLine(
        x + width + 1, y + 3, x + width + 1, y + height - 1);
    // corners
    drawSpriteAt(11, 4, 0, x, y);
    drawSpriteAt(11, 5, 0, x + width - 1, y);
    drawSpriteAt(11, 6, 0, x, y + height - 1);
    drawSpriteAt(11, 7, 0, x + width - 1, y + height -
        1);
  }

  static final void drawBevelBox(
      int x, int y, int width, int height, int d, int plane, int border) {
    // Fills a box with its top-left corner cut off: the top band of height plane starts d pixels
    // in, and everything below it is full width.
    graphics.setColor(0x90e0c8);
    graphics.fillRect(x + d, y, width - d, plane);
    graphics.fillRect(x + d, y + plane, width - d, height - plane);
    graphics.fillRect(x, y + plane, width, height - plane);
    graphics.setColor(0x505068);
    graphics.drawLine(x + d, y, x + width, y);
    graphics.drawLine(x, y + plane, x, y + height);
    graphics.drawLine(x + width, y, x + width, y + height);
    graphics.drawLine(x, y + height, x + width, y + height); // bottom
    // Border 3 adds a second bottom and right line; the same value picks the corner sprite frame
    // from sheet 51.
    if (border == 3) {
      graphics.drawLine(x, y + height - 1, x + width, y + height - 1); // shadow
      graphics.drawLine(x + width - 1, y, x + width - 1, y + height); // right
    }

    drawSpriteAt(51, border, 0, x, y);
  }

  static final void openVisualEffect(int type) {
    // A plain effect tip opens only when no delayed popup is counting down and busy is not set.
    if (actionState != -1 // can't be doing anything else & can't be busy.
        || busy) {
      return;
    }

    System.out.println("openVisualSound -------&&&&&&&&&&& 8");
    showTip(8, type, -1);
  }

  static final void openVisualEffectAt(
      int type, int px, int py, int duration) {
    // Returns when busy. An active delay also blocks it, unless type is 286 or sceneId is 13, and
    // in those cases the delay is dropped.
    if ((actionState != -1 // can't be doing anything else,
        &&
        // UNLESS...
        type != 286 && sceneId != 13) ||
        busy) {
      return;
    }

    actionState = -1;
    System.out.println("openVisualSound -------&&&&&&&&&&& 9");
    showTip(8, type, 0);
    // The tip is placed relative to (px, py): its left edge at px less half of popupHeight, its
    // top 10 pixels above py.
    popupX = px - (popupHeight / 2);
    hintIndex = py - 10;
    // Set after showTip, so this value is the one kept as the tip's remaining time.
    actionState = duration;
  }

  static final void openVisualText(String text, int px, int py, int duration) {
    // Blocked while busy, or by an active delay except in scene 13.
    if ((actionState != -1 // can't be doing anything else,
        && sceneId != 13) ||
        busy) {
      return;
    }

    // The text is placed in bannerText before the call, and -2 is passed where the other openers
    // pass a string index.
    bannerText = text;
    System.out.println("openVisualSound -------&&&&&&&&&&& 10");
    showTip(8, -2, 0);
    popupX = px - (popupHeight / 2);
    hintIndex = py - 10;
    actionState = duration;
  }

  static final void openVisualEffectLocked(
      int type, int px, int py, int duration) {
    // Uses the same guard, placement and duration as openVisualEffectAt.
    if ((actionState != -1 // can't be doing anything else,
        &&
        // UNLESS...
        type != 286 && sceneId != 13) ||
        busy) {
      return;
    }

    // The only difference from openVisualEffectAt: fadeDone is set before the tip opens.
    fadeDone = true;
    actionState = -1;
    System.out.println("openVisualSound -------&&&&&&&&&&& 11");
    showTip(8, type, 0);
    popupX = px - (popupHeight / 2);
    hintIndex = py - 10;
    actionState = duration;
  }
}
