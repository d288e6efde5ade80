/*
 * Runs the trick-training and contest screens of a game canvas, using state that is shared through
 * static fields. handleTrickKeys and updateCombo read per-frame key states and change the selected
 * trick path, the key combo in progress and the routine being built. paintTrickScreen then redraws
 * only the regions marked in dirtyFlags and reads that same state. Tricks sit in a byte tree;
 * selectedSlots holds one (base, offset) pair per depth level, and most code turns a pair into a
 * trick index with the same formula. The slot change that moveSelection starts is finished by
 * applySlotSwitch after a short delay.
 */
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	static int screenState;
	static boolean repaintAll;
	static boolean fullScreenPending = true;
	static boolean gameStarted;
	static long lastTime;
	static int tick;
	static int loadStep;
	static int loadTotal;
	static String message;
	static String title;
	static int menuSelection;
	static boolean soundEnabled;
	static boolean musicEnabled;
	static Image[] images;
	static BitmapFont[] fonts;
	static BitmapFont titleFont;
	static byte[] saveData;
	static int nextState;
	static int gameMode;
	static BitmapFont font;
	static boolean vibrationEnabled;
	/**
	 * Redraw bits read by paintTrickScreen: 16 is the combo bar, 32 the button area and 64 the
	 * name panel, so 112 marks all three and 127 marks everything.
	 */
	static int dirtyFlags;
	static int menuIndex;
	static int visualStep;
	static int visualType;
	static int visualTimer;
	static int progressLevel;
	static short[] frameOffsets;
	static byte[] frameFlags;
	static int dialogState;
	static int unlockAnimTimer;
	static AnimatedImage comboKeySprite;
	static AnimatedImage dogSprite;
	static int dogX;
	static int dogY;
	static AnimatedImage moveSprite;
	static int moveX;
	static int moveY;
	static int moveDx;
	static int moveDy;
	static int contestPhase;
	static int resultTimer;
	static byte[] trickUnlocked;
	static byte[] trickProgress;
	static int selectedLevel;
	static byte[] comboKeys;
	static int comboIndex;
	static boolean comboDone;
	static int comboTimer;
	static int comboScroll;
	static int comboOffset;
	static int pendingSlot;
	static int slotSwitchTimer;
	/**
	 * Three (base, offset) pairs, one per depth level 0 to 2, where base is a position in
	 * trickTree; a base of -1 means that level is empty.
	 */
	static int[] selectedSlots = null;
	static int unlockedTrick;
	static int mistakeCount;
	/**
	 * Indexed [entry][level] and holds trick indices; -1 ends an entry early, so an entry's last
	 * non -1 value is its deepest trick.
	 */
	static int[][] routine;
	static int routineLength;
	static int[] routineScores;
	static int[] routineBonus;
	static int penalty;
	static int mistakeTimer;
	static AnimatedImage overlaySprite;
	static int[] streakX;
	static int[] streakY;
	static int[] streakLength;
	static int[] streakSpeed;
	static int streakMinX;
	static int streakResetX;
	static int moveSteps;
	static byte[] trickTree;
	static byte[] trickRequired;
	static byte[] trickIcon;
	static int[] trickName;
	static byte[][] trickCombos;
	static int popupDelay;
	static int viewX;
	static int viewY;
	static int viewWidth;
	static int viewHeight;
	static int panelOffset;
	static Graphics graphics;
	/**
	 * Indexed by key slot; the handlers treat a negative entry as a press in this frame.
	 */
	static byte[] keyStates;
	static byte[] previousKeyStates;
	static boolean paused;
	static boolean clearNeeded = false;
	static boolean hasMarker = false;
	static int cardOffsetX;
	static int cardOffsetY;

	/**
	 * Called once per frame. While a slot-switch delay is running it only counts the delay down,
	 * and any pending switch is applied when the timer drops below zero. In mode 15 a negative
	 * state in slot 13 or 11 skips all input and resets both sprites. Otherwise slots 3 and 4 move
	 * between depth levels, slots 1 and 2 move between sibling slots, and slot 5 either starts a
	 * combo (mode 15) or adds an entry to the routine (mode 16).
	 */
	static final void handleTrickKeys() {
		if (slotSwitchTimer >= 0) {
			slotSwitchTimer--;
			if (slotSwitchTimer < 0) {
				applySlotSwitch();
			}
		} else if (keyStates[13] >= 0 && keyStates[11] >= 0 || gameMode != 15) {
			if (keyStates[3] < 0) {
				selectedLevel = selectedLevel == 0 ? 2 : selectedLevel - 1;
				// Skips empty levels while wrapping 0 to 2; level 0 must stay filled for this loop
				// to end.
				while (selectedSlots[selectedLevel * 2 + 0] == -1) {
					selectedLevel = selectedLevel == 0 ? 2 : selectedLevel - 1;
				}
			} else if (keyStates[4] < 0) {
				selectedLevel = selectedLevel == 2 ? 0 : selectedLevel + 1;
				while (selectedSlots[selectedLevel * 2 + 0] == -1) {
					selectedLevel = selectedLevel == 2 ? 0 : selectedLevel + 1;
				}
			} else if (keyStates[1] < 0) {
				moveSelection(0);
			} else if (keyStates[2] < 0) {
				moveSelection(1);
			} else if (keyStates[5] < 0 && gameMode == 15 && progressLevel >= 41) {
				int base = selectedSlots[selectedLevel * 2 + 0];
				int offset = selectedSlots[selectedLevel * 2 + 1];
				// Example: base 8 and offset 2 give 10/8*4 + 10%8 = 4 + 2 = trick 6.
				int trick = (base + offset) / 8 * 4 + (base + offset) % 8;
				comboKeys = trickCombos[trick];
				comboIndex = 0;
				comboScroll = 0;
				comboOffset = 0;
				playSound(45, 0);
				dirtyFlags |= 112;
			} else if (keyStates[5] < 0 && gameMode == 16) {
				// The new card flies from its button toward strip column routineLength in ten
				// equal steps. With routineLength 2 and level 0, targetX is 120 and moveX is 37,
				// so moveDx is 8. moveDy is (25-190)/10, which Java truncates to -16.
				int targetX = 8 + routineLength * 56;
				moveX = 37 + selectedLevel * 65;
				moveY = 190;
				moveDx = (targetX - moveX) / 10;
				moveDy = (25 - moveY) / 10;
				moveSteps = 10;
				int lastTrick = 0;
				// Stores the whole path from level 0 down to the selected level and fills the
				// deeper levels with -1.
				for (int level = 0; level < 3; level++) {
					if (level <= selectedLevel) {
						int base = selectedSlots[level * 2 + 0];
						int offset = selectedSlots[level * 2 + 1];
						int trick = (base + offset) / 8 * 4 + (base + offset) % 8;
						routine[routineLength][level] = trick;
						lastTrick = trick;
					} else {
						routine[routineLength][level] = -1;
					}
				}
				// Deeper choices are worth more: level 1 gives a base score and bonus of 10 each.
				int score = (selectedLevel + 1) * 5;
				int bonus = (selectedLevel + 1) * 5;
				if (routineLength > 0) {
					int repeats = 0;
					// Counts earlier entries, not counting the one just before the new one, whose
					// deepest trick equals the new entry's deepest trick.
					for (int entry = 0; entry < routineLength - 1; entry++) {
						int entryTrick = 0;
						for (int step = 0; step < 3 && routine[entry][step] != -1; step++) {
							entryTrick = routine[entry][step];
						}
						if (entryTrick == lastTrick) {
							repeats++;
						}
					}
					if (repeats != 0) {
						// Repeating a finish divides the score. Example: score 10 with two repeats
						// gives 10/3 = 3.
						score /= repeats + 1;
					} else {
						int previousLength = 0;
						for (int step = 0; step < 3 && routine[routineLength - 1][step] != -1; step++) {
							previousLength++;
						}
						// With no repeats, a different root trick than the previous entry adds 3
						// and a different depth adds 5. Example: level 1 after a three-step entry
						// with another root scores 10+3+5 = 18.
						if (routine[routineLength - 1][0] != routine[routineLength][0]) {
							score += 3;
						}
						if (previousLength != selectedLevel + 1) {
							score += 5;
						}
					}
				}
				routineScores[routineLength] = score;
				routineBonus[routineLength] = bonus;
				routineLength++;
			} else if (keyStates[6] < 0 && gameMode == 16) {
				// Removes the last routine entry and resets its path to -1; pressing with an empty
				// routine only marks the bar for redraw.
				if (routineLength > 0) {
					routineLength--;
					for (int level = 0; level < 3; level++) {
						routine[routineLength][level] = -1;
					}
				}
				dirtyFlags |= 16;
			}
		} else {
			dogSprite.setFrame(18);
			moveSprite.setFrame(0);
		}
		dirtyFlags |= 32;
		dirtyFlags |= 64;
	}

	/**
	 * Called per frame while a combo is active, and it expects comboKeys to be non-null. Keys in
	 * slots 1 to 4 map to combo values 0 to 3. A correct key moves the row one 33-pixel cell left
	 * and starts that key's sprite animation. The combo ends when the animation of the last
	 * correct key finishes.
	 */
	static final void updateCombo() {
		dirtyFlags |= 16;
		if (comboOffset > 0) {
			// Eases the row slide after each correct key: 33 becomes 16, 8, 4, 2, then 1, which
			// snaps to 0.
			comboOffset /= 2;
			if (comboOffset <= 1) {
				comboOffset = 0;
			}
		}
		if (comboKeySprite.frame != -1 && comboKeySprite.isFinished()) {
			comboKeySprite.frame = -1;
			// comboIndex reaching the length is only acted on once the final key animation is
			// over, so that animation always plays out first.
			if (comboIndex == comboKeys.length) {
				comboKeys = null;
				comboDone = true;
				comboTimer = 0;
				if (gameMode == 15) {
					int base = selectedSlots[selectedLevel * 2 + 0];
					int offset = selectedSlots[selectedLevel * 2 + 1];
					resultTimer = 60;
					dirtyFlags |= 112;
					if (progressLevel < 45) {
						onTrickUnlocked();
					}
					System.out.println("openVisualSound -------&&&&&&&&&&& 4");
					openVisualSound(5, trickName[(base + offset) / 8 * 4 + (base + offset) % 8], -1);
					dogSprite.setFrame(18);
					moveSprite.setFrame(0);
					return;
				}
				// Contest combos only set a shorter result timer and skip the unlock and popup
				// handling.
				resultTimer = 50;
				return;
			}
		}
		if (comboIndex >= comboKeys.length) {
			return;
		}
		int key = -1;
		if (keyStates[1] < 0) {
			key = 0;
		} else if (keyStates[2] < 0) {
			key = 1;
		} else if (keyStates[3] < 0) {
			key = 2;
		} else if (keyStates[4] < 0) {
			key = 3;
		}
		if (key == comboKeys[comboIndex]) {
			comboIndex++;
			comboScroll -= 33;
			comboOffset += 33;
			comboKeySprite.setFrame(10 + key);
			comboKeySprite.frameTime = 0;
			comboKeySprite.frameIndex = 0;
		} else if (gameMode == 16 && key != -1) {
			mistakeTimer = 20;
			mistakeCount++;
			penalty += 5;
		}
	}

	/**
	 * Returns true while the trick still gains practice or unlocks now, and false once it is
	 * already unlocked with full progress. The unlock happens on the call after progress reaches
	 * trickRequired.
	 */
	static final boolean advanceTrick(int base, int offset) {
		// tree position (groups of 4 tricks followed by 4 child links) to trick index
		int trick = (base + offset) / 8 * 4 + (base + offset) % 8;
		if (trickProgress[trick] < trickRequired[trick]) {
			trickProgress[trick]++;
			return true;
		}
		if (trickUnlocked[trick] == 0) {
			unlockedTrick = trick;
			trickUnlocked[trick] = 1;
			if (progressLevel < 45) {
				onTrickUnlocked();
			}
			return true;
		}
		return false;
	}

	/**
	 * Direction 0 cycles the offset upward and direction 1 cycles it downward, wrapping within the
	 * four sibling slots. Slots that are empty (-1) or locked are skipped. The current slot ends
	 * the search if nothing else qualifies, so the loop stops whenever that slot is valid.
	 */
	static final void moveSelection(int direction) {
		int base = selectedSlots[selectedLevel * 2 + 0];
		int offset = selectedSlots[selectedLevel * 2 + 1];
		if (direction == 0) {
			offset = offset == 3 ? 0 : offset + 1;
			while (trickTree[base + offset] == -1 || trickUnlocked[(base + offset) / 8 * 4 + (base + offset) % 8] == 0) {
				offset = offset == 3 ? 0 : offset + 1;
			}
		} else if (direction == 1) {
			offset = offset == 0 ? 3 : offset - 1;
			for (; trickTree[base + offset] == -1 || trickUnlocked[(base + offset) / 8 * 4 + (base + offset) % 8] == 0; offset = offset == 0 ? 3 : offset - 1) {
			}
		}
		// The new offset is only stored in pendingSlot; the timer of 2 makes it take effect on the
		// third later call of handleTrickKeys.
		if (selectedSlots[selectedLevel * 2 + 1] != offset) {
			slotSwitchTimer = 2;
			pendingSlot = offset;
		}
	}

	/**
	 * After the slot at the selected level changes, it rebuilds every deeper level. It follows the
	 * child link four entries after the chosen slot and picks the first unlocked, non-empty slot
	 * under it. A link of 0 clears that level only; a child with no usable slot clears that level
	 * and all below it.
	 */
	static final void applySlotSwitch() {
		if (pendingSlot != -1) {
			selectedSlots[selectedLevel * 2 + 1] = pendingSlot;
			pendingSlot = -1;
		}
		int base = selectedSlots[selectedLevel * 2 + 0];
		int offset = selectedSlots[selectedLevel * 2 + 1];
		for (int level = selectedLevel + 1; level < 3; level++) {
			if (trickTree[base + offset + 4] == 0) {
				selectedSlots[level * 2 + 0] = -1;
				selectedSlots[level * 2 + 1] = -1;
			} else {
				base = trickTree[base + offset + 4];
				for (offset = 0; offset < 4 && (trickTree[base + offset] == -1 || trickUnlocked[(base + offset) / 8 * 4 + (base + offset) % 8] == 0); offset++) {
				}
				if (offset < 4) {
					selectedSlots[level * 2 + 0] = base;
					selectedSlots[level * 2 + 1] = offset;
				} else {
					for (; level < 3; level++) {
						selectedSlots[level * 2 + 0] = -1;
						selectedSlots[level * 2 + 1] = -1;
					}
				}
			}
		}
	}

	/**
	 * Draws a 52 by 60 card with two shaded bottom lines and an optional icon. The inactive flag
	 * picks the panel style and colours; an icon of -1 draws the card without an icon.
	 */
	static final void drawButton(int x, int y, int icon, boolean inactive) {
		drawPanel(inactive ? 18 : 22, x, y, 52, 60, 16777215, inactive ? 32511 : 16214643);
		graphics.setColor(11837877);
		graphics.drawLine(x + 2, y + 60 - 1, (x + 52) - 3, y + 60 - 1);
		graphics.setColor(14538473);
		graphics.drawLine(x + 2, y + 60 - 2, (x + 52) - 2, y + 60 - 2);
		if (icon != -1) {
			drawSpriteFrame(9, icon, 0, x, y);
		}
	}

	/**
	 * Paints only in modes 15 and 16. The full-screen flag, an active visual, the unlock animation
	 * or dialog state 7 first widen dirtyFlags. Each region is then cleared and redrawn only when
	 * its bit is set, and the contest strip, results box and unlock popup are drawn on top
	 * according to contestPhase.
	 */
	static final void paintTrickScreen() throws Exception {
		if (gameMode == 15 || gameMode == 16) {
			if (repaintAll) {
				dirtyFlags = 127;
			}
			if (visualType != -1 && visualType < 5 && visualTimer == -1 && visualStep >= 0) {
				dirtyFlags |= 112;
			}
			if (unlockAnimTimer > 0) {
				dirtyFlags |= 112;
			}
			if (dialogState == 7) {
				dirtyFlags |= 32;
				dirtyFlags |= 16;
			}
			if (gameMode == 15) {
				graphics.setClip(viewX, viewY, viewWidth, viewHeight);
				drawSpriteFrame(11, 12, 0, 209, 102);
				moveSprite.px = moveX;
				moveSprite.py = moveY;
				dogSprite.px = dogX << 8;
				dogSprite.py = dogY << 8;
				if (popupDelay < 0 && dogSprite.frame != -1) {
					moveSprite.paint(graphics);
					moveSprite.nextFrame();
					dogSprite.paint(graphics);
					dogSprite.nextFrame();
				}
			} else if (gameMode == 16 && contestPhase == 5) {
				graphics.setClip(viewX, viewY, viewWidth, viewHeight);
				// Centres the row of contest keys, 22 pixels apart. Example: 5 keys give a row
				// width of 4*22+26 = 114.
				int rowWidth = ((comboKeys.length - 1) * 22) + 26;
				int startX = viewX + (viewWidth / 2) - (rowWidth / 2) + 13;
				int startY = viewY + 1 + 13;
				for (int index = 0; index < comboKeys.length; index++) {
					drawSpriteFrame(8, 15 + comboKeys[index], 0, startX + index * 22, startY);
				}
			}
			graphics.setClip(0, 22, 240, 277);

			if (gameMode == 16 && contestPhase == 3) {
				int fillY = 21 + panelOffset;
				int fillHeight = 298 - fillY;
				graphics.setColor(5263464);
				graphics.fillRect(0, fillY, 240, fillHeight);
				// Clearing bits 16, 32 and 64 (-113 is their complement) stops the regions below
				// from painting over this fill in the same frame.
				dirtyFlags &= -113;
				dirtyFlags |= 1;
				dirtyFlags |= 2;
			}

			if (gameMode == 16 && contestPhase == 6) {
				for (int mistake = 0; mistake < mistakeCount; mistake++) {
					drawSpriteFrame(8, 1, 0, 100 + mistake * 22, 128);
				}
			}

			hasMarker = false;
			if ((dirtyFlags & 16) != 0) {
				if (gameMode == 16 && contestPhase < 3) {
					graphics.setColor(0);
					graphics.drawLine(0, 174, 240, 174);
					graphics.setColor(16777215);
					graphics.fillRect(0, 175, 240, 24);
					if (contestPhase == 1 && routineLength > 0) {
						font.setPalette(1);
						font.drawString(graphics, GameUtils.getString(215), 120, 186, 3);
					}
				} else {
					int barOffset = 0;

					// In the contest the bar follows panelOffset, shifted up by 107.
					barOffset = gameMode == 15 ? 0 : panelOffset - 107;
					drawComboBar(0, barOffset);
				}
			}

			if ((dirtyFlags & 32) != 0) {
				if (gameMode == 15 || contestPhase < 3) {
					graphics.setColor(5263464);
					graphics.fillRect(0, 173, 240, 96);
					if (gameMode == 16 && contestPhase > 0 && contestPhase < 2 || gameMode == 15 && dogSprite.frame == -1 && comboKeys == null) {
						graphics.setColor(16214643);
						graphics.drawRect(0, 173, 240 - 1, 96 - 1);
						drawSpriteFrame(11, 36, 0, 0, 224);
						drawSpriteFrame(11, 37, 0, 239, 224);
					}
					int selectedCount = 0;
					for (int level = 0; level < 3; level++) {
						int base = selectedSlots[level * 2 + 0];
						int offset = selectedSlots[level * 2 + 1];
						if (base != -1) {
							// For the level being switched, counts its usable cards so the top
							// card can be animated sliding off.
							int switchingCount = -1;
							if (slotSwitchTimer >= 0 && selectedLevel == level) {
								switchingCount = 0;
								for (int slot = 0; slot < 4; slot++) {
									if (trickTree[base + slot] != -1 && trickUnlocked[(base + slot) / 8 * 4 + (base + slot) % 8] == 1) {
										switchingCount++;
									}
								}
							}
							int drawn = 0;
							for (int slot = 0; slot < 4; slot++) {
								if (trickTree[base + slot] != -1 && trickUnlocked[(base + slot) / 8 * 4 + (base + slot) % 8] == 1) {
									// Each further card in a stack is shifted 3 right and 3 up, so
									// they fan out. Every card in the stack shows the icon of the
									// level's selected slot.
									int buttonX = 28 + drawn * 3 + level * 65;
									int buttonY = 199 + drawn * -3;
									byte icon = trickIcon[(base + offset) / 8 * 4 + (base + offset) % 8];
									if (drawn == switchingCount - 1) {
										// Moves the top card 1 right and 2 up per elapsed tick of
										// the switch delay.
										buttonX += (2 - slotSwitchTimer) * 1;
										buttonY -= (2 - slotSwitchTimer) * 2;
									}
									drawButton(buttonX, buttonY, icon, (gameMode == 16 && (contestPhase <= 0 || contestPhase >= 2) || level != selectedLevel || dogSprite.frame != -1) ? true
											: false);
									drawn++;
								}
							}
							if (level == selectedLevel) {
								selectedCount = drawn;
							}
						}
					}
					if (gameMode == 16 && contestPhase > 0 && contestPhase < 2 || gameMode == 15 && dogSprite.frame == -1 && comboKeys == null) {
						// Places the marker just past the top card of the selected level and
						// records that spot in cardOffsetX and cardOffsetY.
						drawSpriteFrame(11, 34, 0, 28 + selectedCount * 3 + selectedLevel * 65, 199 + selectedCount * -3 + 2);
						cardOffsetX = 28 + selectedCount * 3 + selectedLevel * 65;
						cardOffsetY = 199 + selectedCount * -3 + 2;
						hasMarker = true;
					}
				}
			}
			if ((dirtyFlags & 64) != 0) {
				if (gameMode == 16 && contestPhase >= 3) {
					graphics.setColor(5263464);
					graphics.fillRect(0, 264, 240, 17);
				} else {
					graphics.setColor(5263464);
					graphics.fillRect(0, 269, 240, 30);
					drawPanel(18, 22, 270, 196, 24, 16777215, 32511);
					int base = selectedSlots[selectedLevel * 2 + 0];
					int offset = selectedSlots[selectedLevel * 2 + 1];
					if (base != -1) {
						int nameId;
						if ((nameId = trickName[(base + offset) / 8 * 4 + (base + offset) % 8]) != -1) {
							font.setPalette(1);
							font.drawString(graphics, GameUtils.getString(nameId), 120, 281, 3);
						}
					}
				}

				dirtyFlags |= 1;
				dirtyFlags |= 2;
			}
			if (gameMode == 16 && contestPhase <= 2) {
				graphics.setClip(0, 0, 240, 298);
				// While a card is still flying (moveDx or moveDy is not -1), the newest entry is
				// left out of the strip and drawn at its moving position instead.
				int placedCount = moveDx == -1 && moveDy == -1 ? routineLength : routineLength - 1;
				for (int entry = 0; entry < placedCount; entry++) {
					int lastTrick = 0;
					for (int step = 0; step < 3 && routine[entry][step] != -1; step++) {
						lastTrick = routine[entry][step];
					}
					// Each entry shows the icon of its deepest trick; x = 8 + 56*entry matches the
					// target used when the card was launched.
					drawButton(8 + entry * 56, 25, trickIcon[lastTrick], true);
				}
				if (moveDx != -1 && moveDy != -1) {
					int lastTrick = 0;
					for (int step = 0; step < 3 && routine[routineLength - 1][step] != -1; step++) {
						lastTrick = routine[routineLength - 1][step];
					}
					byte icon = trickIcon[lastTrick];
					drawButton(moveX, moveY, icon, true);
				}
			}

			if (gameMode == 16 && contestPhase == 8 && mistakeTimer < 0) {
				graphics.setClip(0, 0, 240, 298);
				int scoreTotal = 0;
				int bonusTotal = 0;
				// Always sums four entries. Example: scores 48 and bonus 40 with penalty 10 give
				// 78; a negative total shows as 0.
				for (int entry = 0; entry < 4; entry++) {
					scoreTotal += routineScores[entry];
					bonusTotal += routineBonus[entry];
				}
				int total = scoreTotal + bonusTotal - penalty;
				if (total < 0) {
					total = 0;
				}
				drawBox(37, 97, 165, 104, 16777215, false);
				int lineHeight = (font.metrics[0] & 255) + 1;
				font.setPalette(1);
				for (int row = 0; row < 4; row++) {
					// Row 3 is skipped so that the total line (string 220) sits one blank row
					// below the penalty; the loop then ends at row 5.
					if (row == 3) {
						row++;
					}
					font.drawString(graphics, GameUtils.getString(217 + (row == 4 ? 3 : row)), 53, 113 + row * lineHeight, 20);
				}
				font.drawString(graphics, new StringBuffer().append("").append(scoreTotal).toString(), 186, 113, 24);
				font.drawString(graphics, new StringBuffer().append("").append(bonusTotal).toString(), 186, 113 + 1 * lineHeight, 24);
				font.drawString(graphics, new StringBuffer().append((penalty > 0 ? "-" : "")).append(penalty).toString(),
						186, 113 + 2 * lineHeight, 24);
				font.drawString(graphics, new StringBuffer().append("").append(total).toString(), 186, 113 + 4 * lineHeight, 24);
			}

			// The contest never shows the overlay sprite or the unlock popup.
			if (gameMode == 16) {
				return;
			}

			if (overlaySprite.frame != -1) {
				overlaySprite.draw(graphics);
				overlaySprite.nextFrame();
			}
			// unlockAnimTimer works as a latch, so particles start and the sprites reset only on
			// the first frame the popup can show.
			if (popupDelay < 0 && unlockedTrick != -1 && unlockAnimTimer <= 0) {
				unlockAnimTimer = 1;
				initParticles();
				dogSprite.setFrame(18);
				moveSprite.setFrame(0);
				// Puts the move sprite on the dog, using the same 8-bit shifted units as the dog
				// sprite position.
				moveX = dogX << 8;
				moveY = dogY << 8;
			}

			initParticles3();

			if (popupDelay < 0 && unlockedTrick != -1) {
				drawBox(20, 74, 200, 149, 16777215, false);
				drawButton(94, 96, trickIcon[unlockedTrick], true);
				int lineHeight = (font.metrics[0] & 255) + 1;
				font.setPalette(1);
				font.drawString(graphics, GameUtils.getString(214), 120, 173, 17);
				String trickText = GameUtils.getString(trickName[unlockedTrick]);
				font.drawWrapped(graphics, wrapText(trickText, 194), 120, 173 + lineHeight, 17);
			}
		}

	}

	/**
	 * Always fills the 43-pixel bar; in mode 16 before phase 6 it stops there. Otherwise it draws
	 * each combo key, with keys not yet reached drawn in the opposite colour scheme.
	 */
	static final void drawComboBar(int x, int y) {
		graphics.setColor(32511);
		graphics.fillRect(0 + x, 130 + y, 240, 43);
		graphics.setColor(16777215);
		graphics.drawLine(0, 130 + y - 1, 240, 130 + y - 1);
		if (gameMode == 16 && contestPhase <= 5) {
			return;
		}

		if (comboKeys != null) {
			graphics.setColor(16214643);
			graphics.drawRect(0 + x, 130 + y, 239, 42);
			for (int index = 0; index < comboKeys.length; index++) {
				// The highlight box around the next key appears only once the slide has settled.
				if (index == comboIndex && comboOffset == 0) {
					int boxX = x + 7 - 2 + (index * 33) + comboScroll + comboOffset;
					int boxY = y + 138 - 2;
					graphics.setColor(16777215);
					graphics.fillRect(boxX, boxY, 30, 30);
					graphics.drawLine(boxX + 2, boxY - 1, boxX + 2 + 26 - 1, boxY - 1);
					graphics.drawLine(boxX + 2, boxY + 26 + 4, boxX + 2 + 26 - 1, boxY + 26 + 4);
					graphics.drawLine(boxX - 1, boxY + 2, boxX - 1, boxY + 2 + 26 - 1);
					graphics.drawLine(boxX + 26 + 4, boxY + 2, boxX + 26 + 4, boxY + 2 + 26 - 1);
				}
				byte key = comboKeys[index];
				int keyX = x + 7 + (index * 33) + comboScroll + comboOffset;
				int keyY = y + 138;
				boolean pending = index > comboIndex;
				drawPanel(pending ? 26 : 4, keyX, keyY, 26, 26, pending ? 5263464 : 16777215, pending ? 16777215 : 5263464);
				if (index == comboIndex - 1 && comboKeySprite.frame != -1) {
					// The animation of the key just pressed is drawn where the key stood before
					// comboScroll moved 33 left, so it plays in place while the row slides.
					int spriteX = x + 7 + (33 * index) + comboScroll + 33;
					int spriteY = y + 138;
					comboKeySprite.px = spriteX << 8;
					comboKeySprite.py = spriteY << 8;
					comboKeySprite.paint(graphics);
					comboKeySprite.nextFrame();
				} else if (gameMode == 16) {
					// In mode 16 every key uses frame 0 instead of its own direction frame.
					drawSpriteFrame(8, 0, 0, keyX, keyY);
				} else {
					drawSpriteFrame(8, 2 + key + (pending ? 0 : 4), 0, keyX, keyY);
				}
			}
			graphics.setColor(16214643);
			graphics.drawLine(0 + x, 130 + y, 0, 130 + y + 43 - 1);
		}
	}

	/**
	 * Both seeders fill 15 streaks with random lengths of 20 to 100 and speeds of 20 to 45. This
	 * one spreads the streaks over the view rectangle, and resetParticles uses the fixed band from
	 * y 57 to 186.
	 */
	static final void initParticlesInView() {
		streakMinX = 0;
		streakResetX = 240;
		for (int index = 0; index < 15; index++) {
			streakX[index] = GameUtils.randomRange(viewX, viewX + viewWidth);
			streakY[index] = GameUtils.randomRange(viewY, viewY + viewHeight);
			streakLength[index] = GameUtils.randomRange(20, 100);
			streakSpeed[index] = GameUtils.randomRange(20, 45);
		}
	}

	static final void resetParticles() {
		streakMinX = 0;
		streakResetX = 240;
		for (int index = 0; index < 15; index++) {
			streakX[index] = GameUtils.randomRange(0, 240);
			streakY[index] = GameUtils.randomRange(57, 186);
			streakLength[index] = GameUtils.randomRange(20, 100);
			streakSpeed[index] = GameUtils.randomRange(20, 45);
		}
	}

	/**
	 * Moves each streak left by its speed and sends it back to streakResetX once its right end is
	 * left of streakMinX. Example: x -90 with length 80 ends at -10, which is below 0, so it
	 * resets to 240. Nothing is drawn in screen states 35 and 36.
	 */
	static final void drawParticles() {
		if (screenState != 35 && screenState != 36) {
			graphics.setColor(6384027);
			for (int index = 0; index < 15; index++) {
				if (streakX[index] + streakLength[index] < streakMinX) {
					streakX[index] = streakResetX;
				} else {
					streakX[index] -= streakSpeed[index];
				}
				int startX = streakX[index];
				int endX = streakLength[index] + startX;
				int lineY = streakY[index];
				graphics.drawLine(startX, lineY, endX, lineY);
			}
			return;
		}
	}

	/**
	 * Does nothing when vibration is off, and any failure of the platform call is ignored.
	 */
	static final void vibrate(int duration) {
		if (vibrationEnabled) {
			try {
				Display.getDisplay(GloftDOGZ.instance).vibrate(duration);
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Allocates the 15 key slots for the current and previous frame before setState(0) runs. It
	 * also seeds the shared random generator from the clock, so each run is different.
	 */
	GameScreen() {
		super(false);
		keyStates = new byte[15];
		previousKeyStates = new byte[15];
		setState(0);
		repaintAll = true;
		gameStarted = false;
		GameUtils.random = new Random(System.currentTimeMillis());
	}

	/**
	 * The platform calls this when the canvas leaves the display, so held keys are cleared and the
	 * game is paused.
	 */
	public final void hideNotify() {
		repaintAll = true;
		clearKeyStates();
		pauseGame();
	}

	/**
	 * On return the screen is fully cleared and redrawn, and full-screen mode is set up again.
	 */
	public final void showNotify() {
		clearNeeded = true;
		repaintAll = true;
		fullScreenPending = true;
		resetSceneFlags();
	}

	final void pauseGame() {
		paused = true;
		repaintAll = true;
		// Sound channels 0 and 1 are released, and a failure there does not stop the key states
		// from being cleared.
		try {
			GameUtils.releaseChannel(0);
			GameUtils.releaseChannel(1);
		} catch (Exception e) {
		}
		clearKeyStates();
	}
}
