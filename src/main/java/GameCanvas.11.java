import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Panel slide animation, HUD and map drawing, the cursor bubble, camera follow,
// clipped image drawing, soft-key labels and the triangle fill.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	static int screenId;
	static boolean gameRunning;
	static boolean dialogOpen;
	static int gameState;
	static int nextState;
	static int stateTimer;
	static String currentText;
	static int frameCount;
	static Image[] hudImages;
	static Image[] backgroundImages;
	static int menuIndex;
	static int mode;
	static int inputCooldown;
	static int menuCount;
	static AnimatedSprite cursorSprite;
	static int tickCount;
	static AnimatedSprite menuSpriteA;
	static AnimatedSprite bottomButton;
	static int flags;
	static int posX;
	static int posY;
	static int scoreValue;
	static int loadStep;
	static int loadTotal;
	static int textLine;
	static int textLineCount;
	static int textOffset;
	static int optionIndex;
	static int optionCount;
	static int levelIndex;
	static int bannerTimer;
	static AnimatedSprite dogAnimator;
	static int dogAnimatorX;
	static int dogAnimatorY;
	static AnimatedSprite playerSprite;
	static int doorIndex;
	static int doorStep;
	static int exitIndex;
	static int cutsceneMode;
	static int stageIndex;
	static int[] slotValues;
	static int[] slotCounts;

	// camera position (fixed point, 8 fractional bits) and its limits
	static int cameraX2;
	static int cameraY2;
	static int maxCameraX;
	static int maxCameraY;
	static int mapWidth;
	static int mapHeight;

	// head of the linked list of sprites
	static AnimatedSprite spriteList;
	static boolean eventActive;
	static int gameMode;
	static int eventTimer;
	static Actor anchorActor;
	static Actor chaserActor;
	static Actor backdrop;
	static Actor flashAnimB;
	static Actor chaserEntity;
	static Actor itemRef;
	static Actor doorA;
	static Actor chestAnimB;
	static Actor exitAnimA;
	static Actor exitAnimB;
	static Actor gemAnimA;
	static Actor dogActor;
	static Actor decoy;
	static AnimatedSprite bonusSprite2;
	static Actor cameraTarget;
	static int cameraOffsetX;
	static int cameraOffsetY;

	// panel slide state
	static int slideStep;
	static int slideDelay;
	static int slideDirection;
	static int bandLeft;
	static int bandTop;
	static int bandWidth;
	static int bandHeight;

	// viewport clip rectangle
	static int altClipX;
	static int altClipY;
	static int altClipW;
	static int altClipH;
	static boolean introPending;
	static Graphics graphics;
	static byte[] keyStates;
	static boolean debugEnabled = false;
	static boolean outroActive;
	private static String leftLabel;
	private static String rightLabel;
	private static Command leftCommand;
	private static Command rightCommand;

	static final int MENU_MODE_MAIN = 0, MENU_MODE_ANIMATED = 1;

    // Switches the menu mode and resets the input cooldown
    static final void setMenuMode(int type) {
        mode = type;
        inputCooldown = 100;
        if (mode == MENU_MODE_MAIN && exitAnimA != null) {
            exitAnimA.delay = 1;
        } else if (mode == MENU_MODE_ANIMATED) {
            playerSprite.setSequence(9);
        }
    }

    // Returns the index (0..3) of the first positive slot among
    // keyStates[1..4], or -1 if none is positive.
    static final int findFilledSlot() {
        int s = -1;
        if (keyStates[1] > 0) {
            s = 0;
        } else if (keyStates[2] > 0) {
            s = 1;
        } else if (keyStates[3] > 0) {
            s = 2;
        } else if (keyStates[4] > 0) {
            s = 3;
        }
        return s;
    }

    static final void startIntroSlide() {
        // Opens from zero height. introPending makes the next completed close call
        // chaserActor.setState(4).
        slideStep = 4;
        slideDirection = 0;
        introPending = true;
    }

    // starts closing the panel after a 12-frame delay and hides the bubble
    static final void beginOutro() {
        // The panel closes from full size. updateSlide ignores it until slideDelay goes negative.
        slideStep = 4;
        slideDelay = 12;
        slideDirection = 1;
        outroActive = false;
        bonusSprite2.sequence = -1;
        // Sets the low seven flag bits.
        flags |= 0x7f;
    }

    // sizes the panel band from the slide step; direction 0 opens, 1 closes
    static final void updateSlide() {
        // Nothing changes while slideDelay is still non-negative, and slideStep is not stepped
        // here.
        if (slideStep >= 0 && slideDelay < 0) {
            int progress;
            if (slideDirection == 0) {
                progress = 4 - slideStep;
            } else {
                progress = slideStep;
            }
            bandWidth = 128;
            // Progress runs 0..4, so the band is 0..50 px tall and centred on y=65. Example:
            // progress 2 gives height 25 and top 53.
            bandHeight = 50 * progress / 4;
            bandLeft = 0;
            bandTop = 65 - bandHeight / 2;
            // Only at the end of a close: the pending intro fires once, and every slot with a zero
            // count has its value cleared.
            if (slideDirection == 1 && progress == 0) {
                if (introPending) {
                    introPending = false;
                    chaserActor.setState(4);
                }
                for (int slot = 0; slot < 16; slot++) {
                    if (slotCounts[slot] == 0) {
                        slotValues[slot] = 0;
                    }
                }
            }
            if (slideDirection == 1 && gameMode == 2 && stageIndex == 24 && progress == 0) {
                eventActive = true;
                eventTimer = 0;
            }
        }
    }

    public static final void paintHud(Graphics g) {
        g.setClip(0, 0, 128, 140);

        // top bar
        g.setColor(17794);
        g.fillRect(0, 0, 128, 28);

        // vertical gradient, one row at a time
        {
            // Colour channels carry 8 fractional bits. Over rows 28..125 red falls from 161 to 69
            // and green from 217 to 179, while blue stays 255.
            int r = 0xa100, gg = 0xd900;
            for (int y = 28; y < 126; y++) {
                g.setColor(r >> 8, gg >> 8, 255);
                g.fillRect(0, y, 128, 1);
                r -= 242;
                gg -= 99;
            }
        }

        g.drawImage(hudImages[1], 64, 0, 17); // HCENTER | TOP

        // when the animation ends, pick a random sequence in [2, 17)
        if (menuSpriteA.isAnimationEnd()) {
            menuSpriteA.setSequence(ResourcePackLoader.randomRange(2, 17));
        }
        menuSpriteA.paint(g);
        menuSpriteA.advance();

        // when the animation ends, pick sequence 20 or 22
        if (bottomButton.isAnimationEnd()) {
            bottomButton.setSequence(ResourcePackLoader.randomRange(0, 2) == 0 ? 20 : 22);
        }
        bottomButton.paint(g);
        bottomButton.advance();

        // bottom bar
        g.setColor(17794);
        g.fillRect(0, 126, 128, 14);

        g.drawImage(hudImages[2], 64, 140, 33); // BOTTOM | HCENTER
    }

    static final void paintMap() throws Exception {
        if (backdrop == null) {
            return;
        }
        if(screenId == 33) backdrop.update();

        graphics.setClip(0, 10, 128, 110);

        // The panel and player sprite appear only while the player sequence is 0..8.
        if (playerSprite.sequence != -1 && playerSprite.sequence < 9) {
            drawPanel(0, 102 + 3, 32 + 62, 21, 20, 0xffffff);
            drawSpriteAt(6, 7, 0, 48 + 66, 98);
        }

        backdrop.paintAt(0, 0, 0, 0);

        if (playerSprite.sequence != -1 && playerSprite.sequence < 9) {
            debugEnabled = false;
            // doorIndex and doorStep are whole pixels, shifted into 8-bit fixed point.
            playerSprite.offsetX = doorIndex << 8;
            playerSprite.offsetY = doorStep << 8;

            playerSprite.paintScaled(graphics);
            playerSprite.advance();
        }
    }

    static final void updateScene() throws Exception {
        if(screenId == 33 && bannerTimer <= 0) {
            if(anchorActor != null) anchorActor.update();
            if(gemAnimA != null) gemAnimA.update();
            updateSpritesOfKind(0);
            // Counts down to -1 and stops there.
            if(exitIndex >= 0) exitIndex--;
        }

        paintCursor();

        if(outroActive){
            paintPanel();
        }
    }

    static final void paintCursor() {
        if (bonusSprite2.sequence != -1) {
			// bubble beside the chaser actor's first sprite, with its tail pointing at it
			AnimatedSprite chaserActorKeySp = chaserActor.sprites[0];
			int x;
			int y;
			boolean far_right;
			boolean far_bottom;

			// The bubble sits 22 px right of the sprite when it is at x 64 or less, otherwise 22
			// px left. Vertically it is 22 px below at y 70 or less, otherwise above. The tail
			// goes on the corner facing the sprite.
			if ((chaserActorKeySp.offsetX >> 8) <= (72 - 8)) {
				x = (chaserActorKeySp.offsetX >> 8) + 22;
				far_right = true;
			} else {
				x = (chaserActorKeySp.offsetX >> 8) - 22;
				far_right = false;
			}

			if ((chaserActorKeySp.offsetY >> 8) <= (100 - 30)) {
				y = (chaserActorKeySp.offsetY >> 8) + 22;
				far_bottom = true;
			} else {
				y = (chaserActorKeySp.offsetY >> 8) - 22;
				far_bottom = false;
			}

			bonusSprite2.offsetX = x << 8;
			bonusSprite2.offsetY = y << 8;

            graphics.setClip(0, 10, 128, 110);
			// outer border
			graphics.setColor(3158088);
			graphics.drawRect(x - 11, y - 11, 22, 22);

			graphics.setColor(16316664);
			graphics.fillRect(x - 11 + 1, y - 11 + 1, 22 - 1, 22 - 1);

			if (far_right && far_bottom) {
				graphics.setColor(16316664);
				drawTriangle(x - 11 - 3, y - 11, x - 11 + 1, y - 11, x - 11 + 1, y - 11 + 4);

				graphics.setColor(3158088);
				graphics.drawLine(x - 11 - 3, y - 11, x - 11 + 1, y - 11 + 4);
				graphics.drawLine(x - 11 - 3, y - 11, x - 11 + 2, y - 11);

			} else if (far_right && (far_bottom == false)) {
				graphics.setColor(16316664);
				drawTriangle(x - 11 - 3, y + 11, x - 11 + 1, y + 11, x - 11 + 1, y + 11 - 4);

				graphics.setColor(3158088);
				graphics.drawLine(x - 11 - 3, y + 11, x - 11 + 1, y + 11 - 4);
				graphics.drawLine(x - 11 - 3, y + 11, x - 11 + 2, y + 11);

			} else if ((far_right == false) && far_bottom) {
				graphics.setColor(16316664);
				drawTriangle(x + 11 + 3, y - 11, x + 11, y - 11, x + 11, y - 11 + 3);

				graphics.setColor(3158088);
				graphics.drawLine(x + 11 + 3, y - 11, x + 11, y - 11 + 3);
				graphics.drawLine(x + 11 + 3, y - 11, x + 11 - 1, y - 11);
			} else {
				graphics.setColor(16316664);
				drawTriangle(x + 11 + 3, y + 11, x + 11, y + 11, x + 11, y + 11 - 3);

				graphics.setColor(3158088);
				graphics.drawLine(x + 11 + 3, y + 11, x + 11 - 1, y + 11 - 3);
				graphics.drawLine(x + 11 + 3, y + 11, x + 11 - 1, y + 11);
			}

			bonusSprite2.paint(graphics);
			// Sequence 4 loops by being set again when it ends. Other sequences stop advancing
			// once they end.
			if (bonusSprite2.isAnimationEnd() == false) {
				bonusSprite2.advance();
			} else if (bonusSprite2.sequence == 4) {
				bonusSprite2.sequence = -1;
				bonusSprite2.setSequence(4);
			}

			if ((bonusSprite2.sequence == 0) || (bonusSprite2.sequence == 1) || (bonusSprite2.sequence == 4) || (bonusSprite2.sequence == 3)) {

				graphics.setColor(6381926);
				graphics.fillRect((x - 8), y + 11 - 3, 16, 2);

				graphics.setColor(4560877);
				// The bar background is 16 px, so the fill matches it when maxHealth is 20 (20*4/5
				// = 16).
				graphics.fillRect((x - 8), y + 11 - 3, Actor.maxHealth * 4 / 5, 2);
			}
        }
    }

    static final void paintPanel() throws Exception {
        if (bannerTimer <= 0) {
            // A zero-sized band draws nothing and only ticks the anchor actor.
            if (bandWidth == 0 || bandHeight == 0) {
				if (anchorActor != null) {
					anchorActor.tick();
				}
				return;
            }

            // Hides the cursor sprite while the panel is showing.
            cursorSprite.sequence = -1;

            graphics.setClip(0, 0, 128, 140);

			// The band is split at y=70, with one colour above and another below. The second
			// height, top + height - 70, is the part under that line.
			if (bandTop < 70) {
				graphics.setColor(15070975);
				graphics.fillRect(bandLeft, bandTop, bandWidth, 70 - bandTop);
			}

			if ((bandTop + bandHeight) > 70) {
				graphics.setColor(10470876);
				graphics.fillRect(bandLeft, 70, bandWidth, bandTop + bandHeight - 40 - 30);
			}

			if (anchorActor != null) {
				// Content inside the band is drawn at 11/16 scale, anchored at x 64 and four
				// fifths of the way down the band.
				anchorActor.drawOffset(64, bandTop + bandHeight * 4 / 5, (anchorActor.x >> 8) * 11 / 16, (anchorActor.y >> 8) * 11 / 16);
			}

			drawSprites(true, 0, 64, bandTop + bandHeight * 4 / 5, (anchorActor.x >> 8) * 11 / 16, (anchorActor.y >> 8) * 11 / 16);

			if (gemAnimA != null) {
				gemAnimA.drawOffset(64, bandTop + bandHeight * 4 / 5, (anchorActor.x >> 8) * 11 / 16, (anchorActor.y >> 8) * 11 / 16);
			}

			graphics.setClip(0, 0, 128, 140);
			graphics.setColor(5263464);
			graphics.drawLine(bandLeft, bandTop - 1, bandLeft + bandWidth, bandTop - 1);
			graphics.drawLine(bandLeft, bandTop + bandHeight, bandLeft + bandWidth, bandTop + bandHeight);
			graphics.drawLine(bandLeft, bandTop + bandHeight + 1, bandLeft + bandWidth, bandTop + bandHeight + 1);
        }
    }

    static final void updateGame() throws Exception {
        if(screenId == 33) {
            if(chaserActor != null) chaserActor.update();
            if(flashAnimB != null) flashAnimB.update();
            if(chaserEntity != null) chaserEntity.update();
            if(itemRef != null) itemRef.update();
            if(doorA != null) doorA.update();

            if(exitAnimB != null) exitAnimB.update();
            if(exitAnimA != null) exitAnimA.update();
            if(dogActor != null) dogActor.update();
            if(decoy != null) decoy.update();
            if(chestAnimB != null) chestAnimB.update();

            // Cutscene mode 4 starts the intro once bannerTimer has run out. Otherwise the trail
            // is updated, and paintViewport draws it only in mode 4.
            if(cutsceneMode != 0){
				if ((bannerTimer <= 0) && (cutsceneMode == 4)) {
					beginIntro();
				} else {
					updateTrail();
				}
            }

            // In mode 8 exitAnimA is pinned to exitAnimB, so both must exist.
            if(mode == 8) {
                exitAnimA.x = exitAnimB.x;
                exitAnimA.y = exitAnimB.y;
            }

            updateSpritesOfKind(1);

            int targetScrollX;
            int targetScrollY;
            if(cameraTarget != null) {
                targetScrollX = cameraTarget.x + cameraOffsetX;
                targetScrollY = cameraTarget.y + cameraOffsetY;
            } else {
                targetScrollX = 0;
                targetScrollY = 0;
            }

			// Camera and target share 8 fractional bits. The camera follows the point 96,80 px in
			// from its top-left corner, not the corner itself.
			int subX = ((cameraX2) + (96 << 8));
			int subY = ((cameraY2) + (80 << 8));

			int dx = (targetScrollX - subX);
			int dy = (targetScrollY - subY);

			// ease a quarter of the way toward the target
			if (Math.abs(dx) > 1) dx = dx >> 2;
			if (Math.abs(dy) > 1) dy = dy >> 2;

			cameraX2 += dx;
			cameraY2 += dy;

			// Keeps the camera in [0, maxCameraX] and [0, maxCameraY] after easing.
			if (cameraX2 < 0) {
				cameraX2 = 0;
			} else if (cameraX2 > maxCameraX) {
				cameraX2 = maxCameraX;
			}

			if (cameraY2 < 0) {
				cameraY2 = 0;
			} else if (cameraY2 > maxCameraY) {
				cameraY2 = maxCameraY;
			}
		}

		paintViewport();
    }

    static final void setCameraTarget(Actor target, int x, int y) {
        cameraTarget = target;
        // Offsets are given in pixels and stored with 8 fractional bits to match actor positions.
        cameraOffsetX = x << 8;
        cameraOffsetY = y << 8;
    }

    static final void paintViewport() throws Exception {
        // An empty viewport skips all map and sprite drawing.
        if(altClipW == 0 || altClipH == 0) return;

		int scrollX = cameraX2 >> 8;
		int scrollY = cameraY2 >> 8;

		int targetScrollX;
		int targetScrollY;
		if (cameraTarget != null) {
			targetScrollX = (cameraTarget.x + cameraOffsetX) >> 8;
			targetScrollY = (cameraTarget.y + cameraOffsetY) >> 8;
		} else {
			targetScrollX = 0;
			targetScrollY = 0;
		}

		// World-to-screen scale is 11/16. Subtracting half the viewport centres the target, then
		// the offset is clamped to [0, map size - viewport]. Example: target 80 px past the scroll
		// and a 64-px-wide clip gives 80*11/16 - 32 = 23.
		int cameraDiffX = (targetScrollX - scrollX) * 11 / 16;
		int cameraDiffY = (targetScrollY - scrollY) * 11 / 16;

		cameraDiffX -= (altClipW >> 1);
		cameraDiffY -= (altClipH >> 1);

		int cameraLimitX = mapWidth - altClipW;
		int cameraLimitY = mapHeight - altClipH;

		if (cameraDiffX < 0) {
			cameraDiffX = 0;
		} else if (cameraDiffX > cameraLimitX) {
			cameraDiffX = cameraLimitX;
		}

		if (cameraDiffY < 0) {
			cameraDiffY = 0;
		} else if (cameraDiffY > cameraLimitY) {
			cameraDiffY = cameraLimitY;
		}

		graphics.setClip(altClipX, altClipY, altClipW, altClipH);

		int baseClipX = altClipX - cameraDiffX;
		int baseClipY = altClipY - cameraDiffY;

		scrollTo(scrollX, scrollY);
		drawScrolling(baseClipX, baseClipY);

		int clipX = altClipX;
		int clipY = altClipY;

		int baseOffX = ((scrollX * 11 / 16) + cameraDiffX);
		int baseOffY = ((scrollY * 11 / 16) + cameraDiffY);

		// Same offset converted back to unscaled units by 16/11, because drawTrail works in those
		// units rather than the 11/16 screen scale.
		int unitOffX = ((scrollX) + cameraDiffX * 16 / 11);
		int unitOffY = ((scrollY) + cameraDiffY * 16 / 11);

		// draw all sprites according to scroll position respectively
		if (flashAnimB != null) flashAnimB.drawOffset(clipX, clipY, baseOffX, baseOffY);
		if (chaserEntity != null) chaserEntity.drawOffset(clipX, clipY, baseOffX, baseOffY);

		if (itemRef != null) {
			itemRef.drawOffset(clipX, clipY, baseOffX, baseOffY);
		}

		if (doorA != null) doorA.drawOffset(clipX, clipY, baseOffX, baseOffY);

		if (chaserActor != null) chaserActor.drawOffset(clipX, clipY, baseOffX, baseOffY);

		if (chestAnimB != null) chestAnimB.drawOffset(clipX, clipY, baseOffX, baseOffY);

		drawSprites(true, 1, clipX, clipY, baseOffX, baseOffY);


		if((cutsceneMode != 0) && (bannerTimer <= 0) && cutsceneMode == 4)
            drawTrail(12, clipX, clipY, unitOffX, unitOffY);

		AnimatedSprite curr = spriteList;
		while ((curr != null) && (curr.index < 4)) {
			if (curr.sequence != -1) {
				curr.paint(graphics);
				curr.advance();
			}
			curr = curr.child;
		}

		while (curr != null) {
			if (curr.sequence != -1) {
				curr.paint(graphics);
				curr.advance();
			}
			curr = curr.child;
		}

		if (exitAnimB != null) {
			exitAnimB.drawOffset(clipX, clipY, baseOffX, baseOffY);
		}

		if (exitAnimA != null) {
			exitAnimA.drawOffset(clipX, clipY, baseOffX, baseOffY);
		}

		if (dogActor != null) {
			dogActor.drawOffset(clipX, clipY, baseOffX, baseOffY);
		}

		if (decoy != null) {
			decoy.drawOffset(clipX, clipY, baseOffX, baseOffY);
		}

		if ((dogAnimator != null) && (dogAnimator.sequence != -1) && (dialogOpen == false)) {
			// The stored position is scaled by 11/16 and shifted from scroll space into the clip,
			// all in 8-bit fixed point.
			dogAnimator.offsetX = ((dogAnimatorX) * 11 / 16 - ((baseOffX) << 8) + (clipX << 8));
			dogAnimator.offsetY = ((dogAnimatorY) * 11 / 16 - ((baseOffY) << 8) + (clipY << 8));

			dogAnimator.paint(graphics);
			dogAnimator.advance();
		}

		if ((gameMode == 4) || (gameMode == 5)) {
			if (chaserActor != null) {
				chaserActor.resume();
			}
		}

		if (gameMode == 3) {
			drawBreathMeter();
		}

		updateView(clipX, clipY, baseOffX, baseOffY);
    }

    /**
     * Draws only the srcW x srcH region at srcX,srcY of src to dstX,dstY, trimmed to the current
     * clip.
     */
    static final void drawClipped(Image src, int srcX, int srcY, int srcW, int srcH, int x_off, int dstX, int dstY, int z_off) {
		int orgClipX = graphics.getClipX();
		int orgClipY = graphics.getClipY();
		int orgClipW = graphics.getClipWidth();
		int orgClipH = graphics.getClipHeight();

		int orgClipR = orgClipX + orgClipW;
		int orgClipB = orgClipY + orgClipH;

		// Returns with the clip unchanged when the region lies wholly outside it.
		if (dstX >= orgClipR) {
			return;
		}

		if ((dstX + srcW) <= orgClipX) {
			return;
		}

		if (dstY >= orgClipB) {
			return;
		}

		if ((dstY + srcH) <= orgClipY) {
			return;
		}

		int dstR = 0;
		int dstB = 0;

		// Example: dstX -5, clip x 0, srcX 10, srcW 20 gives srcX 15, srcW 15, dstX 0.
		if (dstX < orgClipX) {
			dstR = (orgClipX - dstX);
			srcW -= dstR;
			srcX += dstR;
			dstX = orgClipX;
		} else {
			dstR = (dstX + srcW);

			if (dstR > orgClipR) {
				srcW -= (dstR - orgClipR);
			}
		}

		if (dstY < orgClipY) {
			dstB = (orgClipY - dstY);
			srcH -= dstB;
			srcY += dstB;
			dstY = orgClipY;
		} else {
			dstB = (dstY + srcH);

			if (dstB > orgClipB) {
				srcH -= (dstB - orgClipB);
			}
		}

        graphics.setClip(dstX, dstY, srcW, srcH);
        // The whole image is offset so the source region lands on dst, and the temporary clip cuts
        // off the rest.
        graphics.drawImage(src, dstX - srcX, dstY - srcY, 0);

        // Restores the caller's clip.
        graphics.setClip(orgClipX, orgClipY, orgClipR - orgClipX, orgClipB - orgClipY);
    }

	/**
	 * A command is replaced only when its label text changes. If either label is null, neither key
	 * is touched.
	 */
	private static void setSoftKeys(String left, String right) {
		try {
			if ((left == null) || (right == null)) return;

			Displayable screen = GloftDOGZ.canvas;

			if ((leftLabel == null) || (left.compareTo(leftLabel) != 0)) {
				if (leftCommand != null) {
					screen.removeCommand(leftCommand);
					leftCommand = null;
				}

				leftLabel = left;

				leftCommand = new Command(left, Command.CANCEL, 2);
				screen.addCommand(leftCommand);
			}

			if ((rightLabel == null) || (right.compareTo(rightLabel) != 0)) {
				if (rightCommand != null) {
					screen.removeCommand(rightCommand);
					rightCommand = null;
				}

				rightLabel = right;

				rightCommand = new Command(right, Command.OK, 1);
				screen.addCommand(rightCommand);
			}
		} catch (Exception exception) {
		}

	}

	/**
	 * Soft-key commands are turned into key codes 21 and 22 for keyPressed.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == leftCommand) {
			keyPressed(21);
		} else if (command == rightCommand) {
			keyPressed(22);
		}
	}

	// Fills a triangle with one horizontal edge by drawing lines from each
	// point of that edge to the opposite vertex.
	public static final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		int y;
		int tipX;
		int tipY;
		int lx;
		int rx;

		if (y1 == y2) {
			y = y1;
			tipX = x3;
			tipY = y3;
			lx = x1 < x2 ? x1 : x2;
			// Sum minus the smaller value gives the larger endpoint.
			rx = x1 + x2 - lx;
		} else if (y2 == y3) {
			y = y2;
			tipX = x1;
			tipY = y1;
			lx = x2 < x3 ? x2 : x3;
			rx = x2 + x3 - lx;
		} else {
			y = y3;
			tipX = x2;
			tipY = y2;
			lx = x1 < x3 ? x1 : x3;
			rx = x1 + x3 - lx;
		}

		// One line from every x on the flat edge to the tip fills the area.
		for (int x = lx; x <= rx; x++) {
			graphics.drawLine(x, y, tipX, tipY);
		}
	}

}
