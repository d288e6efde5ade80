import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	static int  menuId;
	static boolean  running;
	static boolean  screenActive;
	static int  frameCount;
	static int  tickCount;
	static int  areaType;
	static int  timer;
	static Font  font;
	static Animation  softKeyBar;
	static int  redrawFlags;
	static int  x;
	static int  y;
	static int  pendingEffect;
	static int  selectedSlot;
	static byte[]  inventory;
	static int  slideStep;
	static int  messageType;
	static int  selectedOption;
	static String  message;
	static int  messageId;
	static int  messageIndex;
	static int  rewardAmount;
	static int  listTextBase;
	static int  slideDirection;
	static int  maxItems;
	static int  cursorX;
	static int  cursorY;
	static int  messageTimer;
	static int  messageTarget;
	static boolean  messagesBlocked;
	static boolean  showIcon;
	static int  level;
	static int  savedLevel;
	static int[]  rewardTable;
	static int  viewX;
	static Animation  viewSprite;
	static int  viewKind;
	static int  viewY;
	static Actor  viewTarget;
	static String  playerName;
	static Animation  mapCursor;
	static byte[]  menuValue;
	static Animation[]  objectSprites;
	static int[]  waypointX;
	static int[]  waypointY;
	static int  earnedAmount;
	static int  earnedBonus;
	static int  earnedExtra;
	static int  stage;
	static int  totalAmount;
	static boolean  screenDone;
	static int  gameMode;
	static int  nextMode;
	static Actor  secondActor;
	static Actor  thirdActor;
	static Actor  firstActor;
	static boolean  finished;
	static Actor  player;
	static Actor  focusActor;
	static int  viewLeft;
	static int  viewTop;
	static int  viewWidth;
	static int  viewHeight;
	static int  clipLeft;
	static int  clipTop;
	static int  clipWidth;
	static int  clipHeight;
	static boolean  showMessage;
	static Graphics  graphics;
	static byte[]  keyStates;
	static int  animFrame;

	/**
	 * Draws a filled box with its top-left corner notched out, nick_gradient wide and pad_top
	 * high. The last argument selects the style and is also the frame of corner sprite 30.
	 */
	static final void drawBevelBox(int x, int y, int w, int h, int nick_gradient, int pad_top, int nick_heightOrestilo) {
		graphics.setColor(0x90e0c8);
		graphics.fillRect(x + nick_gradient, y, w - nick_gradient, pad_top);
		// The two lower fills overlap, so the notch is the only area left unfilled.
		graphics.fillRect(x + nick_gradient, y + pad_top, w - nick_gradient, (h - pad_top));
		graphics.fillRect(x, y + pad_top, w, (h - pad_top));

		graphics.setColor(0x505068);
		graphics.drawLine(x + nick_gradient, y, x + w, y);
		graphics.drawLine(x, y + pad_top, x, y + h);
		graphics.drawLine(x + w, y, x + w, y + h);
		graphics.drawLine(x, y + h, x + w, y + h);

		// Style 3 doubles the bottom and right borders one pixel inward.
		if (nick_heightOrestilo == 0x03) {
			graphics.drawLine(x, y + h - 1, x + w, y + h - 1);
			graphics.drawLine(x + w - 1, y, x + w - 1, y + h);
		}

		drawSpriteAt(30, nick_heightOrestilo, 0x00, x, y);
	}

	static final void queueMessage(int textId) {
		if (messageTimer == -1 && !messagesBlocked) {
			setMessage(8, textId, -1);
		}
	}

	static final void showMessageAt(int textId, int x1, int y1, int type) {
		if ((messageTimer == -1 || textId == 148 || gameMode == 5) && !messagesBlocked) {
			// The timer is cleared first so the busy check in setMessage lets this message
			// through. It is then overwritten with the caller's type.
			messageTimer = -1;
			setMessage(8, textId, 0);
			// This must come after setMessage, which computes the width used to centre the bubble
			// on x1.
			cursorX = x1 - maxItems / 2;
			cursorY = y1 - 7;
			messageTimer = type;
		}
	}

	static final void showTextAt(String text, int x1, int y1, int type) {
		if ((messageTimer == -1 || gameMode == 5) && !messagesBlocked) {
			// message must be assigned before the call, because id -2 makes setMessage keep it.
			message = text;
			setMessage(8, -2, 0);
			cursorX = x1 - maxItems / 2;
			cursorY = y1 - 7;
			messageTimer = type;
		}
	}

	static final void showLockedMessageAt(int textId, int x1, int y1, int type) {
		if ((messageTimer == -1 || textId == 148 || gameMode == 5) && !messagesBlocked) {
			// Set before setMessage so the measured width already includes room for the icon.
			showIcon = true;
			messageTimer = -1;
			setMessage(8, textId, 0);
			cursorX = x1 - maxItems / 2;
			cursorY = y1 - 7;
			messageTimer = type;
		}
	}

	/**
	 * Only one message exists at a time. While one is showing, a new one is dropped unless
	 * gameMode is 5 or textId is 96. A textId of -1 shows the player name, and -2 keeps whatever
	 * is already in message.
	 */
	static final void setMessage(int type, int textId, int target) {
		if (messageTimer != -1 && gameMode != 5 && textId != 96) {
			return;
		}
		if (messagesBlocked) {
			return;
		}
		slideStep = -1;
		messageType = type;
		messageId = textId;
		messageTarget = target;
		if (textId > -1) {
			message = Music.getEntryName(textId);
		}
		else if (textId == -1) {
			message = playerName + "!";
			// Short names are padded after the "!", so "Ann" becomes "Ann!" plus two spaces, the
			// same length as a five-letter name with "!".
			if (playerName.length() < 5) {
				message = message + "     ".substring(0, 5 - playerName.length());
			}
		}
		font.measure(message);
		// maxItems holds the bubble width here: the text width plus 6, plus 16 more when the icon
		// is shown.
		maxItems = Font.measuredWidth + 6;
		if (showIcon) {
			maxItems += 16;
		}
		if (messageType == 5) {
			// Positions are 8.8 fixed point, so ">> 8" gives pixels; 0x1A00 becomes 26.
			cursorX = player.parts[0].offsetX >> 8;
			cursorY = player.parts[0].offsetY >> 8;
			messageTimer = 20;
			return;
		}
		if (messageType == 7) {
			int[] bounds = objectSprites[messageTarget].renderPixels();
			cursorX = (bounds[2] >> 8) - 3;
			cursorY = (bounds[1] >> 8) + 20;
			messageTimer = 20;
			return;
		}
		if (messageType == 8) {
			if (messageTarget == -1) {
				cursorX = player.parts[0].offsetX >> 8;
				cursorY = player.parts[0].offsetY >> 8;
			}
			messageTimer = 5;
			return;
		}
		messageTimer = 10;
		if (target == 0) {
			cursorX = (firstActor.parts[0].offsetX >> 8) - 84;
			cursorY = (firstActor.parts[0].offsetY >> 8) - 66;
			return;
		}
		if (target == 1) {
			if (secondActor.direction == 2) {
				cursorX = (secondActor.parts[0].offsetX >> 8) - 75;
			} else {
				cursorX = (secondActor.parts[0].offsetX >> 8) + 75 - maxItems;
			}
			cursorY = (secondActor.parts[0].offsetY >> 8) - 54;
			return;
		}
		cursorX = thirdActor.parts[0].offsetX >> 8;
		cursorY = thirdActor.parts[0].offsetY >> 8;
	}

	static final void resetMenuState() {
		if (messageType == 8) {
			messageType = -1;
			messageTimer = -1;
			messageTarget = 0;
			showIcon = false;
		}
	}

	static final void updateMessage() {
		// While showMessage is set in modes 0, 1 or 3, type 7 and 8 bubbles neither count down nor
		// draw.
		if ((messageType == 8 || messageType == 7) && showMessage && (gameMode == 0 || gameMode == 1 || gameMode == 3)) {
			return;
		}
		// A timer of -1 means no message is active. At 0 the message expires.
		messageTimer--;
		if (messageTimer == 0) {
			if (pendingEffect > -1) {
				redrawFlags = 0x7f;
				pendingEffect = -1;
			}
			int cod_parede = 0;
			byte ItemId = 0;
			if (player != null) {
				cod_parede = getTileAt(player.x, player.y);
			}
			if (inventory != null) {
				ItemId = inventory[selectedSlot];
			}

			// keep the message up for one more frame
			if ((messageType == 8 && messageTarget == -1 && (areaType == 0 || areaType == 8) && cod_parede > 2 && cod_parede - 3 == messageId - 102 && ItemId != messageId - 108) || (areaType == 1 && ItemId != messageId - 108)) {
				messageTimer = 1;
			}
			else {
				boolean spawn;
				spawn = false;
				// The type is read before it is reset below, because a type 5 message spawns when
				// it expires.
				if (messageType == 5) {
					spawn = true;
				}

				messageType = -1;
				messageTimer = -1;
				messageTarget = 0;
				showIcon = false;
				if (spawn && messageId != -1) {
					loadSpawn(12, 0);
				}
				return;
			}
		}
		int textX = 0, textY = 0;
		// A non-zero clip rectangle takes precedence over the view rectangle.
		if (clipWidth != 0 && clipHeight != 0) {
			graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
		} else {
			graphics.setClip(viewLeft, viewTop, viewWidth, viewHeight);
		}
		font.setStyle(1);
		if (messageType != 5 && messageType != 7 && messageType != 8) {
			graphics.setColor(0xffffff);
			graphics.fillRect(cursorX, cursorY, maxItems, 17);
			graphics.setColor(0x505068); // bevelLine color
			graphics.drawRect(cursorX, cursorY, maxItems, 18);
			graphics.drawLine(cursorX, cursorY + 17, cursorX + maxItems, cursorY + 17);
			drawSpriteAt(10, 0, 0, cursorX, cursorY);
			drawSpriteAt(10, 1, 0x00, cursorX + maxItems, cursorY);
			textX = cursorX + maxItems / 2;
			textY = cursorY + 7;
			font.drawLines(graphics, message, textX, textY, 3);
		} else {
			int offsetX = 0;
			int offsetY = 0;
			int tipBaseX = 0;
			int tipEndX = 0;
			int tipBaseY = 0;
			int tipPointY = 0;
			int tipDir = 0;
			int placement = 0;
			// placement 2 puts the bubble above the cursor with its tail pointing down, and 0 puts
			// it below. Adding 1 shifts the bubble left so it stays inside the right edge.
			if (messageType == 7) {
				int bounds[] = objectSprites[messageTarget].renderPixels();
				cursorX = (bounds[2] >> 8) - 3;
				cursorY = (bounds[1] >> 8) + 20;
				placement = 2;
			} else {
				if (messageType == 8 && messageTarget == -1) {
					if (areaType == 1) {
						cursorX = mapCursor.offsetX >> 8;
						cursorY = (mapCursor.offsetY >> 8) - 11;
					} else {
						cursorX = player.parts[0].offsetX >> 8;
						cursorY = player.parts[0].offsetY >> 8;
					}
				}
				placement = 2;
				if (clipWidth == 0 && clipHeight == 0) {
					if (cursorY - 35 - 20 < viewTop) {
						if (cursorY + 14 + 14 > viewTop + viewHeight) {
							// When the bubble is too close to both the top and the bottom, the
							// downward offset is the distance from the cursor to the bottom
							// margin.
							offsetY = Math.abs(cursorY - (viewHeight - 14));
						}
						placement = 0;
					}
					if (cursorX - 4 + maxItems > viewWidth) {
						offsetX = -Math.abs(cursorX - (viewWidth - maxItems));
						placement++;
					}
				} else {
					if (cursorY - 35 - 20 < clipTop) {
						placement = 0;
					}
					if (cursorX - 4 + maxItems > clipWidth) {
						if (cursorX - 38 + maxItems > clipLeft + clipWidth) {
							offsetX = -Math.abs(cursorX - (clipWidth - maxItems));
						}
						placement++;
					}
				}
			}
			// A type 8 bubble aimed at target 0 sits exactly on the cursor. Its tail coordinates
			// stay 0, but type 8 never draws a tail.
			if (messageType == 8 && messageTarget == 0) {
				offsetX = 0;
				offsetY = 0;
			} else
			if (placement == 0) {
				offsetX = -4;
				offsetY = offsetY == 0 ? 14 : offsetY;
				tipBaseX = cursorX - 4 + 10;
				tipEndX = (tipBaseX + 10);
				tipBaseY = cursorY + offsetY + 1;
				tipPointY = (cursorY + offsetY - 10);
				tipDir = 1;
			} else if (placement == 1) {
				offsetX = offsetX == 0 ? -38 : offsetX;
				offsetY = offsetY == 0 ? 14 : offsetY;
				tipBaseX = cursorX + offsetX + maxItems - 10;
				tipEndX = (tipBaseX - 10);
				tipBaseY = cursorY + offsetY + 1;
				tipPointY = (cursorY + offsetY - 10);
				tipDir = 1;
			} else if (placement == 2) {
				offsetX = -4;
				offsetY = -35;
				tipBaseX = cursorX - 4 + 10;
				tipEndX = (tipBaseX + 10);
				tipBaseY = cursorY - 35 + 14;
				tipPointY = (cursorY - 35 + 14 + 10);
				tipDir = -1;
			} else if (placement == 3) {
				offsetX = offsetX == 0 ? -38 : offsetX;
				offsetY = -35;
				tipBaseX = cursorX + offsetX + maxItems - 10;
				tipEndX = (tipBaseX - 10);
				tipBaseY = cursorY - 35 + 14;
				tipPointY = (cursorY - 35 + 14 + 10);
				tipDir = -1;
			}
			drawFramedBox(cursorX + offsetX, cursorY + offsetY, maxItems, 14, 0xffffff, false);
			if (messageType != 8) {
				graphics.setColor(0xffffff);
				drawTriangle(tipBaseX, tipBaseY, tipBaseX, tipPointY, tipEndX, tipBaseY);
				graphics.setColor(0x505068);
				graphics.drawLine(tipBaseX, tipBaseY - tipDir, tipBaseX, tipPointY);
				graphics.drawLine(tipEndX - 1, tipBaseY - tipDir, tipBaseX, tipPointY);
			}
			textX = cursorX + offsetX + maxItems / 2;
			textY = cursorY + offsetY + 7 - 1;
			if (showIcon) {
				// animFrame % 4 >> 1 gives 0,0,1,1, so the icon flips every two frames.
				drawSpriteAt(34, 0, animFrame % 4 >> 1, cursorX + offsetX + 3 + 8, textY);
				textX += 8;
			}
			font.drawLines(graphics, message, textX, textY, 3);
		}
	}

	/**
	 * The kind decides how sequence and world_cols are read. Kind 1 is a slot index, kind 3 is
	 * tile coordinates, kind 4 is a waypoint index kept in viewX, and kinds 6 and 7 are pixels.
	 * world_rows picks the sprite sequence.
	 */
	static final void setViewTarget(int kind, Actor target, int sequence, int world_cols, int world_rows) {
		if (viewTarget != null) {
			viewTarget = null;
		}
		int posX = 0, posY = 0;
		if (kind == 1) {
			// Slots are 34 px apart; sequence 2 gives 83 px, stored as 83 << 8.
			posX = (15 + sequence * 34) << 8;
			posY = 183 << 8;
		} else if (kind == 2) {
			viewTarget = target;
			posX = (viewTarget.parts[0].offsetX) - 0;
			posY = (viewTarget.parts[0].offsetY) - 0;
		} else if (kind == 3) {
			// Tiles are 16 px, so tile 3 gives 48 px, which is 12288 in 8.8.
			posX = (sequence << 4) << 8;
			posY = (world_cols << 4) << 8;
		} else if (kind == 4) {
			posX = sequence;
			posY = 0;
		} else if (kind == 6 || kind == 7) {
			posX = (sequence << 8);
			posY = (world_cols << 8);
		}
		viewX = posX;
		viewY = posY;
		viewKind = kind;
		// a negative kind keeps the view sprite hidden while a message is shown
		if ((messageTimer > 0 || messageType != -1) && messageType < 5) {
			viewKind = -viewKind;
		}
		viewSprite.setSequence(0 + world_rows);
	}

	static final void clearViewTarget() {
		if (viewTarget != null) {
			viewTarget = null;
		}
		viewKind = 0;
	}

	/**
	 * kindCheck 0 draws kinds 2 to 5, and kindCheck 1 draws kinds 1, 6 and 7. A non-positive kind
	 * is hidden.
	 */
	static final void drawViewSprite(int kindCheck, int px, int py, boolean flag) {
		if (viewKind <= 0) {
			return;
		}
		if (((viewKind == 1 || viewKind == 6 || viewKind == 7) && kindCheck == 0) || (viewKind != 1 && viewKind != 6 && viewKind != 7 && kindCheck == 1)) {
			return;
		}
		viewSprite.offsetX = px;
		viewSprite.offsetY = py;
		if (viewKind == 1) {
			graphics.setClip(0, 0, 128, 140);
		}
		if (flag) {
			viewSprite.paint(graphics);
		} else {
			viewSprite.draw(graphics);
		}
		viewSprite.advance();
	}

	static final void updateView(int originX, int originY, int scrollX, int scrollY) {
		int posX = 0, posY = 0;
		if (viewKind <= 0) {
			return;
		}
		if (viewKind == 2) {
			int lift = 0;
			if ((areaType == 2 || areaType == 3 || areaType == 4) && viewTarget != player && viewTarget != thirdActor && focusActor == viewTarget) {
				// 22*128 lifts the marker 11 px above the focused actor.
				lift = 22 * 128;
			}
			// World positions scale by 11/16, and 10*128 shifts the sprite 5 px up and left. For
			// example, x = 25600 becomes 17600 - 1280 = 16320, which is 63.75 px.
			viewX = viewTarget.x * 11 / 16 - 10 * 128;
			viewY = viewTarget.y * 11 / 16 - 10 * 128 - lift;
			posX = viewX - (scrollX << 8) + (originX << 8);
			posY = viewY - (scrollY << 8) + (originY << 8);
		} else if (viewKind == 3) {
			posX = viewX * 11 / 16 - (scrollX << 8) + (originX << 8);
			posY = viewY * 11 / 16 - (scrollY << 8) + (originY << 8);
		} else if (viewKind == 4) {
			int pointX = waypointX[viewX] * 11 / 16 - 10 * 128;
			int pointY = waypointY[viewX] * 11 / 16 - 10 * 128;
			posX = pointX - (scrollX << 8) + (originX << 8);
			posY = pointY - (scrollY << 8) + (originY << 8);
		}
		drawViewSprite(0, posX, posY, true);
	}

	/**
	 * The message fields are reused for the result screen. maxItems holds maxStars, messageTimer
	 * holds stars, listTextBase holds the first line id and messageTarget holds the line count.
	 */
	static final void startScreen(int mode, int titleId, int maxStars, int stars, int hasKey, int equippedWeapon) {
		messageType = mode;
		messageId = titleId;
		slideStep = 20;
		slideDirection = 0;
		maxItems = maxStars;
		messageTimer = stars;
		if (maxItems <= 2) {
			// The table has three entries per star count; stars 1 with maxStars 2 reads index 5.
			rewardAmount = rewardTable[stars * 3 + maxStars];
		}
		listTextBase = hasKey;
		messageTarget = equippedWeapon;
		selectedOption = 0;
		nextMode = -1;
		setMenu(34);
		screenActive = true;
		// Audio failures are ignored so the screen still opens.
		try {
			if (mode == 11) {
				Music.playClip(0, 3, 1, 100, 0);
			} else if (mode == 12 || mode == 13) {
				Music.playClip(0, 2, 1, 100, 0);
			}
		} catch (Exception audioError) {
		}
	}

	static final void updateScreen2() throws Exception {
		int titleSlide = 0, boxSlide = 0, wipe = 0;
		// Menus 35 and 36 suppress input and sliding, but the screen is still drawn.
		if (menuId != 35 && menuId != 36) {
			if (messageType == 10) {
				if (keyStates[5] < 0) {
					if (messageId == 131) {
						startScreen(10, 134, stage, 1, 135, 1);
					} else if (slideStep == -1) {
						Music.playClip(0, 1, 1, 100, 0);
						slideStep = 0;
					}
				}
			} else if (messageType == 11) {
				if (keyStates[1] < 0 || keyStates[2] < 0) {
					if (selectedOption == 0) {
						selectedOption = 1;
					} else {
						selectedOption = 0;
					}
				} else if (keyStates[5] < 0 && slideStep == -1) {
					earnedAmount = -1;
					earnedBonus = -1;
					earnedExtra = -1;
					if (messageId == 131) {
						nextMode = selectedOption == 0 ? 4 : 3;
					} else {
						nextMode = selectedOption == 0 ? gameMode : 3;
					}
					screenDone = true;
					setMenu(33);
					screenActive = false;
					redrawFlags |= 2;
					messageType = -1;
				}
			} else if (messageType == 12) {
				if (keyStates[5] < 0 && slideStep == -1) {
					nextMode = 0;
					screenDone = true;
					setMenu(33);
					screenActive = false;
				}
			} else if (messageType == 13) {
				if (keyStates[5] < 0 && slideStep == -1) {
					earnedAmount = -1;
					earnedBonus = -1;
					earnedExtra = -1;
					if (messageId == 139) {
						// Success shows the next stage using the old stage number, sets
						// menuValue[4] from the old stage, and only then increments stage, which
						// is capped at 2.
						if (totalAmount >= rewardTable[0 + stage]) {
							if (level == 25 && stage == 0) {
								level++;
								savedLevel = level;
							}
							startScreen(12, 131, stage + 1, 0, 0, 0);
							if (stage == 2) {
								finished = true;
							}
							if (stage == 0) {
								menuValue[4] = 28;
							} else if (stage == 1) {
								menuValue[4] = 30;
							}
							if (stage < 2) {
								stage++;
							}
							nextMode = 3;
						} else {
							startScreen(11, 131, stage, 0, 0, 1);
						}
					} else {
						screenDone = true;
						setMenu(33);
						screenActive = false;
					}
				}
			}
			// slideStep counts down from 20 to 0 when sliding in, and up to 20 when sliding out.
			// Pressing fire while sliding jumps to the end of the slide. Reaching 20 while sliding
			// out closes the screen below.
			if (slideStep >= 0) {
				if (slideDirection == 0) {
					slideStep--;
					if (keyStates[5] < 0) {
						slideStep = -1;
						slideDirection = 1;
					}
				} else {
					slideStep++;
					if (keyStates[5] < 0) {
						slideStep = 20;
						slideDirection = 0;
					}
				}
				if (slideStep != -1) {
					boxSlide = slideStep;
				}
				// The title moves 2 px per step only during the last ten steps, while the boxes
				// move 10 px per step throughout.
				if (slideStep >= 10) {
					titleSlide = slideStep - 10;
				}
				if ((slideDirection == 1 && messageType == 10) || (slideDirection == 0 && messageType != 10)) {
					wipe = titleSlide;
				}
			}
		}
		graphics.setClip(0, 10, 128, 140);
		graphics.setColor(0xffffff);
		// With wipe at 0 the two fills cover the full width. By wipe 7 both have zero or negative
		// width.
		graphics.fillRect(0, 10, 64 - wipe * 10, 140);
		graphics.fillRect(64 + wipe * 10, 10, 64, 140);
		if (screenDone) {
			return;
		}
		// The soft key bar is drawn in the current gameMode, then reset to 0.
		softKeyBar.mode = gameMode;
		setSoftKeys(" ", Music.getEntryName(17));
		softKeyBar.mode = 0;
		graphics.setColor(0x505068);
		graphics.drawRect(0, 13 - titleSlide * 2, 127, 12);
		graphics.setColor(0xfbc007);
		graphics.fillRect(1, 14 - titleSlide * 2, 126, 11);
		font.setStyle(1);
		String s1 = Music.getEntryName(messageId);
		font.drawString(graphics, s1, 64, 14 - titleSlide * 2, 17);
		drawFramedBox(9 + boxSlide * 10, 29, 110, 22, 0xf8f0a0, false);
		if (messageType == 10) {
			drawFramedBox(9 - boxSlide * 10, 56, 110, 70, 0xf8f0a0, false);
		} else {
			drawFramedBox(9 - boxSlide * 10, 56, 110, 70, 0xf8f0a0, false);
		}
		if (slideStep == -1) {
			if (messageType == 10 || messageTarget == 1) {
				String s2 = Music.getEntryName(116);
				font.drawString(graphics, s2, 16, 40, 20);
				switch (messageTimer) {
					case 0:
						s2 = rewardAmount + " " + Music.getEntryName(29);
						break;

					case 1:
						s2 = Music.getEntryName(136 + maxItems);
						break;

					case 2:
						s2 = rewardAmount + " " + Music.getEntryName(141);
						break;
				}
				font.drawString(graphics, s2, 113, 40, 24);
			}
			if (messageType == 10) {
				String s2 = Music.getEntryName(115);
				font.drawString(graphics, s2, 16, 32, 20);
				s2 = Music.getEntryName(117);
				font.drawString(graphics, s2, 16, 58, 20);
				s2 = Music.getEntryName(118 + maxItems);
				font.drawString(graphics, s2, 113, 32, 24);
				for (int i = 0; i < messageTarget; i++) {
					s2 = Music.getEntryName(listTextBase + i);
					String s3 = wrapText(s2, 89);
					font.drawString(graphics, ".", 16, 69 + i * 20, 20);
					font.drawString(graphics, s3, 21, 69 + i * 20, 20);
				}

			} else if (messageType == 11) {
				String s2 = Music.getEntryName(121);
				font.drawString(graphics, s2, 65, 32 + (messageTarget != 1 ? 4 : 0), 17);
				s2 = Music.getEntryName(122);
				s2 = wrapText(s2, 82);
				font.drawString(graphics, s2, 65, 58, 17);
				drawFramedBox(34, 87 + selectedOption * 12, 61, 10, 0xfbc007, false);
				s2 = Music.getEntryName(123);
				font.drawString(graphics, s2, 65, 88, 17);
				s2 = Music.getEntryName(124);
				font.drawString(graphics, s2, 65, 100, 17);
			} else if (messageType == 12) {
				String s2 = Music.getEntryName(125);
				font.drawString(graphics, s2, 65, 36, 17);
				int k2 = !finished ? 67 : 86;
				s2 = Music.getEntryName(126);
				font.drawString(graphics, s2, 65, k2, 17);
				if (!finished) {
					s2 = Music.getEntryName(127);
					s2 = wrapText(s2 + "\n\n" + Music.getEntryName(118 + maxItems), 102);
					font.drawLines(graphics, s2, 65, 86, 17);
				}
			} else if (messageType == 13) {
				String s2 = Music.getEntryName(129);
				font.drawString(graphics, s2, 16, 32, 20);
				s2 = earnedAmount + " " + Music.getEntryName(29);
				font.drawString(graphics, s2, 113, 32, 24);
				s2 = Music.getEntryName(130);
				font.drawString(graphics, s2, 16, 40, 20);
				s2 = totalAmount + " " + Music.getEntryName(29);
				font.drawString(graphics, s2, 113, 40, 24);
				s2 = Music.getEntryName(126);
				if (!finished && messageId != 139) {
					s2 += "\n\n";
					s2 += Music.getEntryName(128);
					s2 += "\n\n";
				}
				// In mode 4 this draw also sets the next mode to 5.
				switch (gameMode) {
					case 4:
						nextMode = 5;
						s2 += Music.getEntryName(139);
						break;
				}
				s2 = wrapText(s2, 102);
				// Once finished, the body text is not drawn.
				if (finished) {
					return;
				}
				font.drawLines(graphics, s2, 65, 86, 3);
			}
		} else if (slideStep == 20) {
			messageType = -1;
			messageId = -1;
			slideStep = -1;
			slideDirection = -1;
			messageTimer = -1;
			rewardAmount = -1;
			listTextBase = -1;
			messageTarget = -1;
			setMenu(33);
			screenActive = false;
			redrawFlags = 0x7f;
			if (nextMode != -1) {
				screenDone = true;
				return;
			}
		} else if (slideStep == 0) {
			slideStep = -1;
			slideDirection = 1;
		}
	}
}
