import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int gameState;
    static boolean dialogActive;
    static int workValue;
    static int workIndex;
    static int workCount;
    static int workLimit;
    static char[] nameChars;
    static StringBuffer nameBuffer;
    static Font font;
    static SceneNode iconNode;
    static SceneNode idleNode;
    static int idleTimer;
    static int redrawFlags;
    static int fullRedrawPending;
    static int dialogStep;
    static int dialogType;
    static int selectedOption;
    static String dialogText;
    static int textId;
    static int optionCount;
    static int iconId;
    static int iconFrame;
    static int dialogClosing;
    static int dialogHeight;
    static int markerX;
    static int markerY;
    static int dialogDelay;
    static int pagesLeft;
    static int pendingTextId;
    // page count of a queued message; caret x while a name is being entered
    static int pendingPages;
    static boolean dialogDirty;
    static SceneNode speakerNode;
    static int storyStage;
    static int savedStage;
    static boolean advanceStage;
    static boolean saveStage;
    static int currentSlot;
    static int resumeCounter;
    static int dialogHighlight;
    static String playerName;
    static SceneNode playerNode;
    static int pointerX;
    static int pointerY;
    /**
     * -1 means the pointer moves freely; see updatePointer for -2 and stored y values.
     */
    static int pointerReturnY;
    static int turnSpeed;
    static int lastZone;
    static int[][] zones;
    static int[] slotStates;
    static int optionMode;
    static boolean dialogClosed;
    static int layoutMode;
    static int nextAction;
    static Actor menuActor;
    static Actor animActor;
    static Actor targetActor;
    static boolean inputLocked;
    static Graphics graphics;
    /**
     * Per-key counters as read here: 1 on the first pressed frame, larger while held, negative on
     * release, 0 when idle.
     */
    static byte[] keyStates;
    static int frameCounter;
    static int[] pointerOrigin = {50, 73};

    static final void updatePointer() throws Exception {
        if (inputLocked) {
            return;
        }
        int originX = pointerOrigin[0];
        int originY = pointerOrigin[1];
        int dx = 0;
        int dy = 0;
        int step = 0;
        int moved = 0;
        // Animation 36 is the exit: all input is ignored until its frame 1 is reached, and then
        // the scene changes to 0.
        if (Actor.currentAnimation == 36) {
            if (animActor.frame == 1) {
                Actor.stopped = true;
                Actor.delay = 10;
                changeScene(0);
            }
            return;
        }
        if (keyStates[6] < 0 && animActor.frame > 5) {
            pointerReturnY = -2;
        }
        // A value other than -1 means the pointer is parked off-screen: -2 forces the exit
        // animation, and any other value is the y to return to.
        if (pointerReturnY != -1) {
            if (keyStates[3] > 1 && pointerReturnY != -2) {
                pointerX = zones[9][2] + originX;
                pointerY = pointerReturnY;
                pointerReturnY = -1;
                return;
            }
            if (keyStates[5] == 1 && pointerReturnY != -2) {
                playerNode.setSequence(1);
                return;
            }
            if (keyStates[5] < 0 || pointerReturnY == -2) {
                Actor.playAnimation(36);
                redrawFlags |= 0xb;
                playerNode.sequence = -1;
                idleNode.sequence = -1;
                pointerReturnY = -1;
                targetActor.state = 1;
            }
            return;
        }
        if (keyStates[1] >= 1) {
            dx = 0;
            dy = -12;
            moved = 1;
        } else if (keyStates[2] >= 1) {
            dx = 0;
            dy = 12;
            moved = 1;
        } else if (keyStates[3] >= 1) {
            dx = -12;
            dy = 0;
            moved = 1;
        } else if (keyStates[4] >= 1) {
            dx = 12;
            dy = 0;
            moved = 1;
        } else if (keyStates[7] >= 1) {
            dx = -8;
            dy = -8;
            moved = 1;
        } else if (keyStates[8] >= 1) {
            dx = 8;
            dy = -8;
            moved = 1;
        } else if (keyStates[9] >= 1) {
            dx = -8;
            dy = 8;
            moved = 1;
        } else if (keyStates[10] >= 1) {
            dx = 8;
            dy = 8;
            moved = 1;
        } else if (keyStates[5] == 1 || keyStates[5] > 1 && animActor.isPlaying(0)) {
            moved = 1;
            int[] zone = null;
            int zoneIndex;
            boolean found;
            // find the zone under the pointer
            for (zoneIndex = 0; zoneIndex < 10 && !(found = containsPoint(zone = zones[0 + zoneIndex], pointerX - originX, pointerY - originY)); zoneIndex++) {
            }
            int animation;
            // The animation is picked at random from the zone's entries starting at index 4;
            // zone[7] holds the player sequence.
            if ((animation = zone[4 + Util.random(0, 3)]) == 49) {
                // Animation 49 starts a turn of -5 and any other animation one of +5. Repeating
                // the same zone decays it toward 0, so applyTurn gets 150, 120, 90, 60, 30 and
                // then stops.
                if (lastZone != zoneIndex) {
                    turnSpeed = -5;
                } else {
                    turnSpeed = turnSpeed < 0 ? turnSpeed + 1 : 0;
                }
            } else if (lastZone != zoneIndex) {
                turnSpeed = 5;
            } else {
                turnSpeed = turnSpeed > 0 ? turnSpeed - 1 : 0;
            }
            lastZone = zoneIndex;
            if (turnSpeed != 0) {
                Actor.applyTurn(6, turnSpeed * 30);
            }
            Actor.playAnimation(animation);
            playerNode.setSequence(zone[7]);
        } else if (keyStates[5] < 0) {
            playerNode.setSequence(0);
            int choice;
            if ((choice = Util.random(0, 3)) == 0) {
                Actor.playAnimation(38);
            } else if (choice == 1) {
                Actor.playAnimation(44);
            } else if (choice == 2) {
                Actor.playAnimation(51);
            }
        } else if (keyStates[5] == 0) {
            if (playerNode.sequence != 0) {
                playerNode.setSequence(0);
            }
            if (Actor.currentAnimation == 38 && animActor.frame == 9) {
                Actor.playAnimation(51);
            }
        } else if (keyStates[5] > 1) {
            moved = 1;
        }
        // Any movement hides the idle node and restarts a 60-frame countdown. Once it drops below
        // 0, idle sequence 4 is set on every still frame.
        if (moved != 0) {
            if (idleNode.sequence != -1) {
                idleNode.sequence = -1;
                idleTimer = 60;
            }
        } else {
            idleTimer--;
            if (idleTimer < 0) {
                idleNode.setSequence(4);
            }
        }
        if (dx != 0 || dy != 0) {
            pointerX += dx;
            pointerY += dy;
            boolean inside;
            // Leaving zone 9 to the right parks the pointer at 176,147 and stores the y it had
            // before this step. Any other direction undoes the step, so the pointer stays inside.
            if (!(inside = containsPoint(zones[9], pointerX - originX, pointerY - originY))) {
                if (dx > 0) {
                    pointerReturnY = pointerY - dy;
                    pointerX = 176;
                    pointerY = 147;
                    return;
                }
                int backX = dx * -1;
                int backY = dy * -1;
                pointerX += backX;
                pointerY += backY;
            }
        }
    }

    /**
     * Greedy word wrap that grows [start, end) until its width reaches maxWidth. The text needs at
     * least two characters, because charAt(end) is read with end starting at 1.
     */
    static final String wrapText(String text, int maxWidth) {
        int start = 0;
        int end = 1;
        int spaceOffset = 0;
        String result = "";
        do {
            font.measure(text.substring(start, end));
            if (Font.lastWidth >= maxWidth) {
                if (spaceOffset > 0) {
                    // The measured text stops before index end, so a space at end is the one that
                    // pushed the line too wide; stepping back makes the scan below find an earlier
                    // space.
                    if (text.charAt(end) == ' ') {
                        end--;
                    }
                    for (; end >= 0 && text.charAt(end) != ' '; end--) {
                    }
                } else {
                    for (; end < text.length() && text.charAt(end) != ' '; end++) {
                    }
                    if (end == text.length()) {
                        return result + text.substring(start, end);
                    }
                }
                result = result + text.substring(start, end) + "\n";
                // start skips the space that becomes the line break, and end restarts one
                // character past it, so every break turns exactly one space into "\n".
                end = (start = end + 1) + 1;
                spaceOffset = 0;
            } else {
                if (text.charAt(end) == ' ') {
                    spaceOffset = end - start;
                }
                end++;
            }
        } while (end < text.length());
        return result + text.substring(start, end);
    }

    // replaces every '|' with the player's name
    static final String insertPlayerName(String text) {
        int index = 0;
        int start = 0;
        String result = "";
        do {
            char ch;
            if ((ch = text.charAt(index)) == '|') {
                result = result + text.substring(start, index) + playerName;
                start = index + 1;
            }
            index++;
        } while (index < text.length());
        String joined;
        return joined = result + text.substring(start, index);
    }

    static final int countLines(String text) {
        int lines = 1;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    static final void queueMessage(int messageId, int pages) {
        pendingTextId = messageId;
        pendingPages = pages;
        setViewTarget(4, null, addSprite(30, 0, 26, 43008, 43008, 0, 0, 0, 1), 0, 0);
    }

    /**
     * pendingTextId -1 means nothing is queued; the message opens as a type 4 dialog with no delay
     * and no icon.
     */
    static final void showQueuedMessage() {
        if (pendingTextId == -1) {
            return;
        }
        slotStates[currentSlot] = 3;
        openDialog(4, pendingTextId, 0, 0, -1, pendingPages, -1, -1);
        pendingTextId = -1;
        clearViewTarget();
    }

    static final void openDialog(int type, int messageId, int firstOptionId, int options, int delay, int pages, int icon, int frame) {
        dialogStep = 3;
        dialogClosing = 0;
        dialogType = type;
        dialogDelay = delay;
        pagesLeft = pages;
        iconId = icon;
        iconFrame = frame;
        // Type 3 dialogs and layout 6 skip the opening phases and show the full box at once.
        if (dialogType == 3 || layoutMode == 6) {
            dialogStep = 0;
        }
        textId = messageId;
        optionCount = options;
        dialogText = Util.getEntryName(messageId);
        int wrapWidth = 116;
        if (dialogType == 3) {
            wrapWidth = 94;
        } else if (dialogType == 4) {
            wrapWidth = 86;
        }
        // The name is inserted before wrapping so line breaks account for its real width.
        dialogText = insertPlayerName(dialogText);
        dialogText = wrapText(dialogText, wrapWidth);
        if (dialogType == 1) {
            dialogText = dialogText + "\n\n";
            // In layout 6 the options start on line 9, inside the lower box, and a blank line
            // between them matches rowHeight, which is twice the line height.
            if (layoutMode == 6) {
                while (countLines(dialogText) < 8) {
                    dialogText = dialogText + "\n";
                }
            }
            for (int option = 0; option < options; option++) {
                dialogText = dialogText + Util.getEntryName(firstOptionId + option);
                if (option + 1 < options) {
                    dialogText = dialogText + "\n";
                    if (layoutMode == 6) {
                        dialogText = dialogText + "\n";
                    }
                }
            }
        }
        int lineCount;
        // Box height is lines times line height plus 5. Example: 4 lines of 10 pixels give 45,
        // which is raised to the 56 minimum below.
        int height = (lineCount = countLines(dialogText)) * font.metrics[0];
        height += 5;
        if (dialogType == 1) {
            int widest = -1;
            int padding = 0;
            for (int option = 0; option < options; option++) {
                font.measure(Util.getEntryName(firstOptionId + option));
                int width = Font.lastWidth;
                if (widest < width) {
                    widest = width;
                }
            }
            // Puts the ">" marker 8 pixels left of the widest option centred on x 64, counting the
            // 3-pixel box offset. Example: widest 40 gives markerX 33 and cursorX 36.
            markerX = 61 - (widest / 2 + 8);
            // The top of the first option row, because options are the last lines of the text.
            // Example: height 55, 2 options of 10 pixels gives 36.
            markerY = height - options * font.metrics[0] + 1;
            selectedOption = 0;
        } else if (dialogType == 9) {
            selectedOption = 0;
            nameChars = new char[5];
            if (playerName == "" || playerName.length() == 0) {
                playerName = Util.getEntryName(83);
            }
            // Name entry always edits exactly 5 characters: longer names are cut and shorter ones
            // are padded with spaces.
            for (int index = 0; index < 5; index++) {
                if (index < playerName.length()) {
                    nameChars[index] = playerName.charAt(index);
                } else {
                    nameChars[index] = ' ';
                }
            }
            nameBuffer = new StringBuffer();
            nameBuffer.append(nameChars);
            markerY = height;
            // -1 forces the caret position to be measured on the first name-entry frame.
            pendingPages = -1;
        }
        if (height > 56) {
            dialogHeight = height;
        } else {
            dialogHeight = 56;
        }
        if (iconId != -1 && iconFrame != -1) {
            dialogHeight += 16;
        }
        // A delay of -1 shows the dialog now; otherwise updateDialog counts the delay down and
        // makes the same switch when it reaches -1.
        if (dialogDelay == -1) {
            // Only a value of 0 turns on the blinking box colour; closing sets -1, which nothing
            // here turns back into 1.
            if (dialogHighlight == 0) {
                dialogHighlight = 1;
            }
            if (layoutMode != 6) {
                setScreen(34);
                dialogActive = true;
            }
        }
    }

    static final void closeDialog() {
        dialogStep = 3;
        dialogClosing = 1;
    }

    static final void updateDialog() throws Exception {
        if (dialogType >= 5 && dialogType <= 8) {
            updateSpecialDialog();
        } else {
            if (dialogType >= 10) {
                updateExtendedDialog();
                return;
            }
            if (dialogStep < 0) {
                return;
            }
            if (dialogDelay >= 0) {
                // In game states 35 and 36 the delay, the step counter and all dialog key handling
                // are frozen.
                if (gameState != 35 && gameState != 36) {
                    dialogDelay--;
                }
                if (dialogDelay == -1) {
                    if (dialogHighlight == 0) {
                        dialogHighlight = 1;
                    }
                    if (layoutMode != 6) {
                        setScreen(34);
                        dialogActive = true;
                    }
                }
                return;
            }
            if (dialogDirty) {
                dialogDirty = false;
            }
            graphics.setClip(0, 0, 128, 140);
            int phase;
            if (dialogClosing == 0) {
                // Phases: opening from step 3 draws phase 0, then 1, then the full box at steps 1
                // and 0. Closing runs the same phases in reverse because phase equals the step.
                phase = 3 - dialogStep;
            } else {
                phase = dialogStep;
            }
            if (phase == 0) {
                if (dialogType == 4) {
                    drawFrame(60, 64, 49, 50, 5, 5, 2);
                } else {
                    drawBox(3, 63, 122, 5, 16777215, false);
                }
            } else if (phase == 1) {
                if (dialogType == 4) {
                    drawFrame(11, 30, 106, 90, 10, 10, 3);
                } else {
                    drawBox(3, 55, 122, dialogHeight / 3, 16777215, false);
                }
            } else {
                if (dialogType == 3) {
                    drawBox(14, 74 - (dialogHeight >> 1), 100, dialogHeight, 16777215, false);
                } else if (dialogType == 4) {
                    drawFrame(11, 30, 106, 90, 10, 10, 3);
                } else if (layoutMode == 6) {
                    drawBox(3, 3, 122, 104, 16777215, false);
                    drawBox(19, 68, 90, 36, 16314528, false);
                    int rowHeight = (font.metrics[0] & 0xff) * 2;
                    if (dialogType == 9) {
                        drawBox(23, 70 + rowHeight / 2, 82, 11, 16298128, false);
                    } else {
                        drawBox(23, 70 + selectedOption * rowHeight, 82, 10, 16298128, false);
                    }
                } else {
                    drawBox(3, 37, 122, dialogHeight,
                            dialogHighlight == 1 && !((frameCounter & 2) != 0) ? 16645041 : 16777215, false);
                }
                int textX = 64;
                int textY = 37 + dialogHeight / 2 - 2;
                int anchor = 3;
                if (dialogType == 3) {
                    textX = 64;
                    textY = 72;
                } else if (dialogType == 4) {
                    textX = 18;
                    textY = 43;
                    anchor = 20;
                }
                font.setStyle(1);
                if (layoutMode == 6) {
                    textY = 50 + dialogHeight / 2 - 45;
                }
                // The icon sits above the text, and the text moves down a quarter of the box
                // height to make room.
                if (iconId != -1 && iconFrame != -1) {
                    drawIcon(iconId, iconFrame, 0, textX, textY - 8);
                    iconNode.mode = 0;
                    textY += dialogHeight / 4;
                }
                font.drawText(graphics, dialogText, textX, textY, anchor);
                if (dialogType == 1) {
                    if (gameState != 35 && gameState != 36) {
                        if (keyStates[1] < 0) {
                            selectedOption = selectedOption == 0 ? optionCount - 1 : selectedOption - 1;
                            if (textId == 79) {
                                optionMode = selectedOption == 0 ? 0 : 2;
                                menuActor.parts[0].mode = selectedOption == 0 ? 0 : 2;
                                menuActor.parts[1].mode = selectedOption == 0 ? 0 : 2;
                            }
                        } else if (keyStates[2] < 0) {
                            selectedOption = selectedOption == optionCount - 1 ? 0 : selectedOption + 1;
                            if (textId == 79) {
                                optionMode = selectedOption == optionCount - 1 ? 2 : 0;
                                menuActor.parts[0].mode = selectedOption == optionCount - 1 ? 2 : 0;
                                menuActor.parts[1].mode = selectedOption == optionCount - 1 ? 2 : 0;
                            }
                        } else if (keyStates[5] < 0) {
                            closeDialog();
                            if (layoutMode == 6) {
                                // openDialog resets dialogStep and dialogClosing, so the dialog
                                // opened below replaces the close just requested; only message 84
                                // with the first option starts the game.
                                dialogStep = 0;
                                if (selectedOption == 0) {
                                    if (textId == 84) {
                                        nextAction = 0;
                                        storyStage = 1;
                                        savedStage = storyStage;
                                        startGame(true);
                                    } else {
                                        openDialog(9, 82, 83, 5, -1, 1, -1, -1);
                                    }
                                } else if (selectedOption == 1) {
                                    if (textId == 84) {
                                        openDialog(9, 82, 83, 5, -1, 1, -1, -1);
                                    } else {
                                        openDialog(9, 82, 83, 5, -1, 1, -1, -1);
                                    }
                                }
                            }
                        }
                    }
                    int cursorX = 3 + markerX;
                    int cursorY = 37 + markerY;
                    int lineHeight = font.metrics[0] & 0xff;
                    if (layoutMode != 6) {
                        font.drawString(graphics, ">", cursorX,
                                cursorY + selectedOption * lineHeight, 6);
                    }
                } else if (dialogType == 9) {
                    int changed = 0;
                    int caretMoved = 0;
                    if (gameState != 35 && gameState != 36) {
                        if (keyStates[3] < 0) {
                            selectedOption = selectedOption == 0 ? optionCount - 1 : selectedOption - 1;
                            caretMoved = 1;
                        } else if (keyStates[4] < 0) {
                            selectedOption = selectedOption == optionCount - 1 ? 0 : selectedOption + 1;
                            caretMoved = 1;
                        } else if (keyStates[1] == 1 || keyStates[1] > 7 && keyStates[1] % 2 == 0) {
                            if (nameChars[selectedOption] == 'Z') {
                                nameChars[selectedOption] = ' ';
                            } else if (nameChars[selectedOption] == ' ') {
                                nameChars[selectedOption] = 'A';
                            } else {
                                nameChars[selectedOption]++;
                            }
                            changed = 1;
                            caretMoved = 1;
                        } else if (keyStates[2] == 1 || keyStates[2] > 7 && keyStates[2] % 2 == 0) {
                            if (nameChars[selectedOption] == 'A') {
                                nameChars[selectedOption] = ' ';
                            } else if (nameChars[selectedOption] == ' ') {
                                nameChars[selectedOption] = 'Z';
                            } else {
                                nameChars[selectedOption]--;
                            }
                            changed = 1;
                            caretMoved = 1;
                        } else if (keyStates[5] < 0) {
                            // trim drops the padding spaces; an all-space name falls back to entry
                            // 83 before confirmation message 84 is shown.
                            playerName = nameBuffer.toString().trim();
                            if (playerName == "" || playerName.length() == 0) {
                                playerName = Util.getEntryName(83);
                            }
                            openDialog(1, 84, 85, 2, -1, 1, -1, -1);
                        }
                    }
                    if (changed != 0) {
                        nameBuffer.delete(0, nameBuffer.length());
                        nameBuffer.append(nameChars);
                    }
                    // The caret x is rebuilt only after a key changes it, or while pendingPages is
                    // still the -1 set by openDialog, which forces a first measurement.
                    if (caretMoved != 0 || pendingPages <= 0) {
                        font.measure(nameBuffer.toString());
                        int nameWidth = Font.lastWidth;
                        int offset = 0;
                        // sum glyph widths up to the selected character
                        for (int index = 0; index <= selectedOption; index++) {
                            char ch = nameChars[index];
                            int unused = 0;
                            if (ch > ' ') {
                                // charMap gives the glyph, and glyphData holds four bytes per
                                // glyph: a glyphWidths index, then a value subtracted from that
                                // width. Characters below ' ' add nothing.
                                int glyph = font.charMap[ch] & 0xff;
                                int widthIndex = font.glyphData[glyph << 2] & 0xff;
                                if (index == selectedOption) {
                                    markerX = (font.glyphWidths[widthIndex] & 0xff)
                                            - font.glyphData[(glyph << 2) + 1];
                                } else {
                                    offset += (font.glyphWidths[widthIndex] & 0xff) - font.glyphData[(glyph << 2) + 1]
                                            + font.glyphData[1];
                                }
                            } else if (ch == ' ') {
                                if (index == selectedOption) {
                                    markerX = font.glyphWidths[0] & 0xff;
                                } else {
                                    offset += (font.glyphWidths[0] & 0xff) + font.glyphData[1] - 1;
                                }
                            }
                        }
                        // Caret x is the left edge of the centred name plus the advance of the
                        // earlier characters. Example: name width 40 and two 8-pixel characters
                        // before the caret give 64 - 20 + 16 = 60.
                        pendingPages = 64 - nameWidth / 2 + offset;
                    }
                    int lineHeight = font.metrics[0] & 0xff;
                    int nameY = 70 + lineHeight + lineHeight / 2;
                    font.drawString(graphics, nameBuffer.toString(), 64,
                            nameY, 3);
                    if (frameCounter % 4 < 2 && gameState == 33) {
                        drawIcon(6, 8, 0, pendingPages + 2, nameY + lineHeight / 2 + 2);
                    }
                } else if (dialogType == 2) {
                    if (gameState != 35 && gameState != 36 && keyStates[5] < 0) {
                        nextAction = 3;
                        closeDialog();
                    }
                } else if (dialogType == 0) {
                    if (pagesLeft > 1 && frameCounter % 6 > 2) {
                        font.drawString(graphics, ">", 115, 27 + dialogHeight,
                                20);
                    }
                    if (gameState != 35 && gameState != 36 && keyStates[5] < 0) {
                        pagesLeft--;
                        iconId = -1;
                        iconFrame = -1;
                        // Pages are consecutive entry ids. The icon is dropped after the first
                        // page, so the height is recomputed without its 16 extra pixels.
                        if (pagesLeft == 0) {
                            closeDialog();
                        } else {
                            textId++;
                            dialogText = Util.getEntryName(textId);
                            dialogText = insertPlayerName(dialogText);
                            dialogText = wrapText(dialogText, 116);
                            dialogHeight = countLines(dialogText) * font.metrics[0] + 5;
                            if (dialogHeight > 56) {
                                dialogHeight = dialogHeight;
                            } else {
                                dialogHeight = 56;
                            }
                            // Message 37 asks for a full redraw when the dialog finishes closing.
                            if (textId == 37) {
                                fullRedrawPending = 1;
                            }
                        }
                    }
                } else if (dialogType == 4) {
                    if (pagesLeft > 1 && frameCounter % 6 > 2) {
                        font.drawString(graphics, ">", 107, 109,
                                20);
                    }
                    if (gameState != 35 && gameState != 36 && keyStates[5] < 0) {
                        pagesLeft--;
                        // The last page of a type 4 dialog closes without the closing phases,
                        // starts transition 30 and moves stage 27 on to 28 as the saved stage.
                        if (pagesLeft == 0) {
                            closeDialog();
                            dialogStep = 0;
                            startTransition(30, 0);
                            if (storyStage == 27) {
                                storyStage++;
                                savedStage = storyStage;
                            }
                        } else {
                            textId++;
                            dialogText = Util.getEntryName(textId);
                            dialogText = insertPlayerName(dialogText);
                            dialogText = wrapText(dialogText, 86);
                        }
                    }
                } else if (dialogType == 3) {
                    if (pagesLeft > 1 && frameCounter % 6 > 2) {
                        font.drawString(graphics, ">", 104, 64 + (dialogHeight >> 1),
                                20);
                    }
                    // The last page of a type 3 dialog ends at once with dialogStep -1. That skips
                    // the closing phases and the end-of-dialog block below, so no stage advance or
                    // resumeCounter change happens.
                    if (gameState != 35 && gameState != 36 && keyStates[5] < 0) {
                        pagesLeft--;
                        if (pagesLeft == 0) {
                            if (speakerNode != null) {
                                speakerNode.sequence = -1;
                            }
                            redrawFlags = 127;
                            setScreen(33);
                            dialogActive = false;
                            dialogStep = -1;
                        } else {
                            textId++;
                            dialogText = Util.getEntryName(textId);
                            dialogText = wrapText(dialogText, 94);
                            dialogHeight = countLines(dialogText) * font.metrics[0] + 5;
                            if (dialogHeight > 56) {
                                dialogHeight = dialogHeight;
                            } else {
                                dialogHeight = 56;
                            }
                        }
                    }
                }
            }
            // The step counter moves once per frame outside states 35 and 36. While opening it
            // stops at 0 and the box stays up; while closing it runs on to -1, which ends the
            // dialog.
            if (dialogClosing == 0 && dialogStep > 0 || dialogClosing == 1 && dialogStep >= 0) {
                if (gameState != 35 && gameState != 36) {
                    dialogStep--;
                }
                // dialogClosed is raised only when a dialog other than type 0 finishes closing
                // with a next action set.
                if (dialogClosing == 1 && dialogStep < 0 && dialogType != 0
                        && nextAction != -1) {
                    dialogClosed = true;
                }
                if (dialogStep < 0) {
                    if (resumeCounter < 0) {
                        resumeCounter = -resumeCounter;
                    }
                    dialogHighlight = -1;
                    // advanceStage and saveStage are one-shot requests consumed at close; the
                    // stage is saved only together with an advance.
                    if (advanceStage) {
                        storyStage++;
                        advanceStage = false;
                        if (saveStage) {
                            savedStage = storyStage;
                            saveStage = false;
                        }
                    }
                    // fullRedrawPending above -1 turns the close into a full redraw (127) instead
                    // of the partial 0xb.
                    if (fullRedrawPending > -1) {
                        redrawFlags = 127;
                        fullRedrawPending = -1;
                    } else {
                        redrawFlags |= 0xb;
                    }
                    setScreen(33);
                    dialogActive = false;
                }
            }
        }
    }

    static final void drawBox(int x, int y, int width, int height, int color, boolean withStripe) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        if (withStripe) {
            graphics.setColor(9494728);
            graphics.fillRect(x, y, 15, height);
        }
        graphics.setColor(5263464);
        graphics.drawLine(x, y, x + width, y);
        // The outline runs from x to x + width inclusive, one pixel past the right and bottom
        // edges of the fill.
        graphics.drawLine(x, y + height, x + width, y
                + height);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + width, y, x + width, y
                + height);
    }

}
