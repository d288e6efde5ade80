/*
 * Static HUD routines for a MIDP game canvas, all sharing one set of static fields. showTip sets
 * up a hint bubble's text, width, anchor and lifetime, and updateTip is then called each frame to
 * count it down and draw it inside the current clip. setCameraTarget stores a marker position and
 * mode that drawCameraView and drawCameraSprite later turn into a drawn animated sprite. openPopup
 * starts a modal mini-game popup that drawMiniGamePopup animates in, drives from key input and
 * tears down. drawPowerBar and updatePowerBar show and swing a 0 to 100 power meter and act on it
 * when a key is seen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every member shown is static, so these routines communicate only through the fields below, and
 * call order decides what each one sees.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    static int state;
    static boolean needsRedraw2;
    static long frameTime;
    static String statusText;
    static SpriteSheet[] sprites2;
    static int counter;
    static Image[] images;
    static int gameMode;
    static SpriteSheet font;
    static SpriteNode iconSprite;
    static int idleTimer;
    static int redrawFlags;
    static int barValueA;
    static int barValueB;
    static int animFrame;
    static int barWidth;
    static int barScale;
    static int cursorIndex;
    static int frameIndex;
    /**
     * Indexed by frameIndex in updateTip; the entry is compared with hudTimer - 187 to decide
     * whether a tip stays up.
     */
    static byte[] actionData;
    /**
     * Slide timer of the mini-game popup: openPopup sets 20, the popup counts it down to 0 while
     * opening, -1 means settled, and counting up to 20 closes it.
     */
    static int popupTimer;
    /**
     * -1 means nothing is shown; 5, 7 and 8 are tips anchored to a sprite, 10 to 13 are mini-game
     * popups, and any other tip kind gets a plain box.
     */
    static int popupType;
    static int selectedOption;
    static String bannerText;
    /**
     * Holds the string id of the current tip or popup text; in showTip, -1 selects the player-name
     * banner.
     */
    static int hudTimer;
    static int cameraSlot;
    static int optionParam;
    static int fadeLevel;
    /**
     * The tip code uses this as the bubble width in pixels, while openPopup stores the popup
     * variant here.
     */
    static int popupHeight;
    /**
     * Screen-pixel x of the tip anchor; hintIndex holds the matching y.
     */
    static int popupX;
    static int hintIndex;
    /**
     * Frames left for the current tip, with -1 meaning no tip; openPopup reuses it as the action
     * index for cost lookup and unit text.
     */
    static int actionState;
    static int lastCommand;
    static boolean busy;
    /**
     * When set, the tip is widened by 30 px and an animated icon is drawn before its text.
     */
    static boolean fadeDone;
    static int stage;
    static int animSpeed;
    static int[] costTable;
    static int cameraX;
    static SpriteNode cameraSprite;
    /**
     * Camera marker mode as passed to setCameraTarget; 0 means none and a negative value keeps the
     * mode but hides the marker.
     */
    static int alertCount;
    static int cameraY;
    static Actor hudLayer;
    static String playerName;
    static SpriteNode bossSprite2;
    /**
     * Power from 0 to 100; -1 hides the bar and stops its updates in drawPowerBar.
     */
    static int accelVelocity;
    static int chainIndex;
    static boolean coinFlag;
    /**
     * Signed direction of the power swing; its sign flips at each end of the range.
     */
    static int coinStep;
    static SpriteNode cursorSprite2;
    static int targetX;
    static int targetY;
    static int actionOffsetY;
    static SpriteNode playerSprite;
    static SpriteNode[] sprites;
    /**
     * With slotY, a table of fixed-point positions indexed by cameraX when the marker mode is 4.
     */
    static int[] slotX;
    static int[] slotY;
    static int bestTime;
    static int selectedItem;
    static int lastSecond;
    static int difficulty3;
    static int contestPhase;
    static boolean alarmFlag;
    static int sceneId;
    static int nextScene;
    static Actor player;
    static Actor hero;
    static Actor cutsceneActor;
    static Actor ballActor;
    static Actor activeActor;
    /**
     * clipX..clipH form the main clip rectangle and clipX2..clipHeight an optional second one that
     * takes over when its size is non-zero.
     */
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    static int clipX2;
    static int clipY2;
    static int clipWidth;
    static int clipHeight;
    static boolean paused;
    static Graphics graphics;
    /**
     * Read at indices 1, 2, 5 and 6; the popups treat a negative entry as a press, and
     * updatePowerBar acts when index 5 equals 1.
     */
    static byte[] keyStates;
    static int frameCount;
    static boolean frisbeeVisible;
    
    /**
     * Returns without change while another tip is running, unless the scene is 13 or the text id
     * is 167, and also whenever busy is set; otherwise resolves the text, measures it and picks
     * anchor and lifetime from the kind.
     */
    static final void showTip(int kind, int textId, int command) {
        if (actionState != -1 && sceneId != 13 && textId != 167) {
            return;
        }
        if (busy) {
            return;
        }
        // -1 is the settled value the popup timer logic checks, so no slide animation is left
        // running.
        popupTimer = -1;
        System.out.println("1111111111*******************@2222222 = "+kind);
        popupType = kind;
            
        hudTimer = textId;
        lastCommand = command;
        // An id below -1 keeps the previous bannerText.
        if (textId > -1) {
            bannerText = SoundPlayer.getString(textId);
        } else if (textId == -1) {
            // The name banner is padded to at least five name characters, so a three-letter name
            // gets two spaces appended after string 296.
            bannerText = playerName + SoundPlayer.getString(296);
            if (playerName.length() < 5) {
                bannerText = bannerText + "     ".substring(0, 5 - playerName.length());
            }
        }
        // measureText leaves its result in the static SpriteSheet.textWidth; 20 px of padding is
        // added to get the box width.
        font.measureText(bannerText);
        popupHeight = SpriteSheet.textWidth + 20;
        if (fadeDone) {
            popupHeight += 30;
        }
        // Positions are stored in 8-bit fixed point, so >> 8 turns them into pixels; kind 5 lives
        // for 20 frames.
        if (popupType == 5) {
            if (gameMode == 15){
                popupX=playerSprite.originX >> 8;
                hintIndex=playerSprite.originY >> 8;
            } else {
                popupX = ballActor.points[0].x >> 8;
                hintIndex = ballActor.points[0].y >> 8;
            }
            actionState =20;
            return;
        }
        // The same renderBuffer offsets are recomputed every frame in updateTip, so this bubble
        // follows the sprite.
        if (popupType == 7) {
            final int[] renderBuffer = sprites[lastCommand].renderBuffer();
            popupX = (renderBuffer[2] >> 8) - 10;
            hintIndex = (renderBuffer[1] >> 8) + 20;
            actionState = 20;
            return;
        }
        // Kind 8 anchors to the ball only when lastCommand is -1, otherwise keeping the previous
        // anchor; it lives 5 frames but updateTip can hold it open.
        if (popupType == 8) {
            if (lastCommand == -1) {
                popupX = ballActor.points[0].x >> 8;
                hintIndex = ballActor.points[0].y >> 8;
            }          
            actionState = 5;
            return;
        }     
        
        // Remaining kinds live 10 frames and are anchored to the actor chosen by command.
        actionState = 10;
        if (command == 0) {
            popupX = (cutsceneActor.points[0].x >> 8) - 80;
            hintIndex = (cutsceneActor.points[0].y >> 8) - 44;
        } else {
            if (command == 1) {
                // Facing 2 puts the box to the left edge 75 px left of the player; otherwise its
                // right edge sits 75 px right, e.g. x 120 with width 100 gives popupX 95.
                if (player.facing == 2) {
                    popupX = (player.points[0].x >> 8) - 75;
                } else {
                    popupX = (player.points[0].x >> 8) + 75 - popupHeight;
                }
                hintIndex = (player.points[0].y >> 8) - 54;
                return;
            }
            // Any command other than 0 or 1 anchors at the hero with no offset.
            popupX = hero.points[0].x >> 8;
            hintIndex = hero.points[0].y >> 8;
        }
    }
	/**
	 * Clears the same fields updateTip clears on expiry, but only for a kind-8 tip; other kinds
	 * are left running.
	 */
	static final void resetTip() {
	    if (popupType == 8) {
	      popupType = -1;
	      actionState = -1;
	      lastCommand = 0;
	      fadeDone = false;  
	    }
	}
	
	/**
	 * Left and top of the last drawn anchored box, compared each frame with frisbeeStartX and
	 * frisbeeStartY.
	 */
	static int frisbeeLastX;
	static int frisbeeLastY;
	static int frisbeeStartX;
	static int frisbeeStartY;
	static int frisbeeWidth;
	static boolean pointerHeld;
	static int lastPopupType;
      
	/**
	 * Called once per frame; decrements the tip lifetime, ends or holds the tip at zero, and draws
	 * it, except kinds 7 and 8 while paused in scenes 0, 1, 2 and 4, which are neither counted nor
	 * drawn.
	 */
	static final void updateTip() {
        if ((popupType == 8 || popupType == 7) && paused && (sceneId == 0 || sceneId == 1 || sceneId == 4 ||  sceneId == 2)) {
            // these tips are not updated while paused in the listed scenes
        }
        else {
	        actionState--;
	        if (actionState == 0) {
	            // Ending a tip resets a non-negative cursorIndex and sets redrawFlags to 127, all
	            // seven low bits.
	            if (cursorIndex > -1) {
	                redrawFlags = 127;
	                cursorIndex = -1;
	            }
	            int actionPlanId = 0;
	            byte actionPlanQueue = 0;
	            if (ballActor != null) {
	                actionPlanId = tileAt(ballActor.posX, ballActor.posY);
	            }
	            if (actionData != null) {
	                actionPlanQueue = actionData[frameIndex];
	            }
	            // A tip is held while the ball-tile rule for kind 8 in modes 0 and 8 matches, or
	            // in mode 1 while the action byte equals hudTimer - 187; for example, hudTimer 178
	            // needs tile 6 for the first rule.
	            if (!((popupType == 8 && lastCommand == -1 && (gameMode == 0 || gameMode==8) && actionPlanId > 2 && actionPlanId - 3 == hudTimer - 175 && actionPlanQueue != hudTimer - 187)
	             || (gameMode == 1 && actionPlanQueue == hudTimer - 187)) ) {
		            // The kind is read before it is reset, so a dialog tip ends by calling
		            // runEvents(12, 0) unless it was the name banner.
		            boolean dialog = popupType == 5;
		            popupType = -1;
		            actionState = -1;
		            lastCommand = 0;
		            fadeDone = false;
		            if (dialog && hudTimer != -1) {
		                runEvents(12, 0);
		            } 
		            return;
	            }
	            // the tip stays up while its condition still holds
	            actionState = 1;
	        }
	        // The second clip rectangle replaces the main one only when both its width and height
	        // are non-zero.
	        if (clipWidth != 0 && clipHeight != 0) {
	            graphics.setClip(clipX2, clipY2, clipWidth, clipHeight);
	        } else {
	            graphics.setClip(clipX, clipY, clipW, clipH);
	        }
	        font.setStyle(1);
	        // Anchored bubbles pick one of four placements around the anchor and draw a tail
	        // toward it.
	        if (popupType == 5 || popupType == 7 || popupType == 8) {
	            int backgroundOffsetX = 0;
	            int backgroundOffsetY = 0;
	            int anchorX = 0;
	            int strokeStartX = 0;
	            int strokeStartY = 0;
	            int tipY = 0;
	            int positionCode = 0;
	            int strokeDirection = 0;
	            if (popupType == 7) {
	                final int[] renderBuffer = sprites[lastCommand].renderBuffer();
	                popupX = (renderBuffer[2] >> 8) - 10;
	                hintIndex = (renderBuffer[1] >> 8) + 20;
	                positionCode = 2;
	            } else {
	            	// Ball tips track the ball each frame, or, in mode 1, a point 42 px above the
	            	// player sprite.
	            	if (popupType == 8 && lastCommand == -1) {
	            		if(gameMode == 1) {
		            		popupX=playerSprite.originX >> 8;
		            		hintIndex=(playerSprite.originY >> 8) - 42;
		            	} else {
		            		popupX = ballActor.points[0].x >> 8;
		                	hintIndex = ballActor.points[0].y >> 8;
		            	}
		            }
	            	positionCode = 2;
	            	// Above is the default; if the box top at hintIndex - 43 minus a 20 px margin
	            	// crosses the clip top, it goes below (code 0), and if its right edge passes
	            	// clipW it shifts left and the code gains 1 for the right-side variants.
	            	if (clipWidth == 0 && clipHeight == 0) {
		                if (hintIndex - 43 - 20 < clipY) {
		                    if (hintIndex + 21 + 20 > clipY + clipH) {
		                        // Only when the box also cannot fit below is it pushed up by the
		                        // overflow. For example, hintIndex 300 with clipH 290 gives an
		                        // offset of -30.
		                        backgroundOffsetY = -Math.abs(hintIndex - (clipH - 20));
		                    }
		                    positionCode = 0;
		                }
		                if (popupX - 5 + popupHeight > clipW) {
		                    // For example, popupX 200 with width 80 and clipW 240 gives 275 > 240
		                    // and an offset of -40.
		                    backgroundOffsetX = -Math.abs(popupX - (clipW - popupHeight));
		                    positionCode++;
		                }
	            	} else {
		                // In the second clip, the shift applies only if the box still overflows
		                // after the default -56 move, but the right-side code is taken in either
		                // case.
		                if (hintIndex - 43 - 20 < clipY2) { positionCode = 0; }
		                if (popupX - 5 + popupHeight > clipWidth) {
		                	if (popupX - 56 + popupHeight > clipX2 + clipWidth ) {
		                        backgroundOffsetX = -Math.abs(popupX - (clipWidth - popupHeight));
		                    }
		                	positionCode++;
		                }
	            	}
	            }
	            // A kind-8 tip with lastCommand 0 is drawn at the anchor itself with no tail
	            // geometry.
	            if (popupType == 8 && lastCommand == 0) {
	                backgroundOffsetX = 0;
	                backgroundOffsetY = 0;
	            } else if (positionCode == 0) { //左下
	                backgroundOffsetX = -5;
	                backgroundOffsetY = backgroundOffsetY == 0 ? 21 : backgroundOffsetY;
	                anchorX = popupX - 5 + 10;
	                strokeStartX = anchorX + 10;
	                strokeStartY = hintIndex + backgroundOffsetY + 1;
	                tipY = hintIndex + backgroundOffsetY - 10;
	                strokeDirection = 1;
	            } else if (positionCode == 1) { //右下
	                // The default -56 moves the box left so its right end sits near the anchor,
	                // but a computed overflow offset takes priority.
	                backgroundOffsetX = backgroundOffsetX == 0 ? -56 : backgroundOffsetX;
	                backgroundOffsetY = backgroundOffsetY == 0 ? 21 : backgroundOffsetY;
	                anchorX = popupX + backgroundOffsetX + popupHeight - 10;
	                strokeStartX = anchorX - 10;
	                strokeStartY = hintIndex + backgroundOffsetY + 1;
	                tipY = hintIndex + backgroundOffsetY - 10;
	                strokeDirection = 1;
	            } else if (positionCode == 2) { //左上
	                backgroundOffsetX = -5;
	                backgroundOffsetY = -43;
	                anchorX = popupX - 5 + 10;
	                strokeStartX = anchorX + 10;
	                strokeStartY = hintIndex - 43 + 20;
	                tipY = hintIndex - 43 + 20 + 10;
	                strokeDirection = -1;
	            } else if (positionCode == 3) { //右上
	                backgroundOffsetX = backgroundOffsetX == 0 ? -56 : backgroundOffsetX;
	                backgroundOffsetY = -43;
	                anchorX = popupX + backgroundOffsetX + popupHeight - 10;
	                strokeStartX = anchorX - 10;
	                strokeStartY = hintIndex - 43 + 20;
	                tipY = hintIndex - 43 + 20 + 10;
	                strokeDirection = -1;
	            }
	            // anchorX is the tail's vertical edge, strokeStartX the other base point 10 px
	            // away, and tipY the point 10 px toward the anchor; 16777215 is white in the RGB
	            // int used by setColor.
	            drawBox(popupX + backgroundOffsetX, hintIndex + backgroundOffsetY, popupHeight, 20, 16777215, false);
	            // Kind-8 tips have no tail; strokeDirection shifts the outline start one pixel
	            // into the box so the tail's base stays unoutlined.
	            if (popupType != 8) {
		            graphics.setColor(16777215);
		            graphics.fillTriangle(anchorX, strokeStartY, anchorX, tipY, strokeStartX, strokeStartY);
		            graphics.setColor(5263464);
		            graphics.drawLine(anchorX, strokeStartY - strokeDirection, anchorX, tipY);
		            graphics.drawLine(strokeStartX-1, strokeStartY - strokeDirection, anchorX, tipY);
	            }
	            // Text center x plus a y of box top + 8, which roughly centers one line in the 20
	            // px box.
	            int n6 = popupX + backgroundOffsetX + popupHeight / 2;
	            final int n7 = hintIndex + backgroundOffsetY + 10 - 2;
	            if (fadeDone) {
	                // frameCount % 4 >> 1 gives 0, 0, 1, 1, so the icon frame changes every two
	                // frames; the text shifts 15 px right to clear it.
	                drawSpriteAt(63, 0, frameCount%4 >> 1, popupX + backgroundOffsetX + 10 + 15, n7);	           
	                n6 += 15;
	            }
	            frisbeeStartX = popupX + backgroundOffsetX + 10 - 15 + 5;
	            frisbeeStartY = n7 - 10;
	            // Estimated text width: the font's frame-0 height taken as a per-character size,
	            // times the character count.
	            frisbeeWidth = (font.frameHeights[0] & 0xFF) * bannerText.length();         
	            
	            font.drawText(graphics, bannerText, n6, n7, 3);	            
	            
	            // Outside scene 13, a box whose left or top differs from the stored last position
	            // resets lastPopupType to -1 and ends the frame's work.
	            if (sceneId != 13) {
	            	pointerHeld = true;
	            	if (frisbeeLastX != frisbeeStartX || frisbeeLastY != frisbeeStartY) {
	            		lastPopupType = -1;
	            		return;
	            	}
	            }
	        } else {
	            graphics.setColor(16777215);	            
	            graphics.fillRect(popupX, hintIndex, popupHeight, 23);
		        graphics.setColor(5263464);
		        graphics.drawRect(popupX, hintIndex, popupHeight, 24);
		        graphics.drawLine(popupX, hintIndex+23, popupX+popupHeight, hintIndex+23);
		        drawSpriteAt(16, 0, 0, popupX, hintIndex);
	            drawSpriteAt(16, 1, 0, popupX + popupHeight, hintIndex);   
	            final int txt_x = popupX + popupHeight / 2;
	            final int txt_y = hintIndex + 10;
	            System.out.println("HAAHHAHAHAHAHAHHAHAHHA");
	            System.out.println("txt_x==" + txt_x);
	            System.out.println("txt_y==" + txt_y);
	            font.drawText(graphics, bannerText, txt_x, txt_y, 3); 	                      
	        }
        }
	}
	/**
	 * Computes a marker target in 8-bit fixed point according to mode, stores it in cameraX and
	 * cameraY, records the mode in alertCount and sets the marker animation.
	 */
	static final void setCameraTarget(int mode, Actor actor, int newOffsetX, int newOffsetY, int animIndex) {
	        // Only mode 2 leaves an actor tracked afterwards.
	        if (hudLayer != null) {
	            hudLayer = null;
	        }
	        int cX = 0;
	        int cY = 0;
	        if (mode == 1) {
	            // Shift binds looser than + and *, so column 2 gives (15 + 56) << 8 = 18176.
	            cX = 15 + 28 * newOffsetX << 8;
	            cY = 48896;    //191= 191 *256 = 48896
	        } else if (mode == 2) {        	
	            hudLayer = actor;        	
	            cX = hudLayer.points[0].x - 0;
	            cY = hudLayer.points[0].y - 0;
	        } else if (mode == 3) {
	            // Scales by 16 and then into fixed point, so 3 becomes 12288.
	            cX = newOffsetX << 4 << 8 ;
	            cY = newOffsetY << 4 << 8;
	        } else if (mode == 4) {
	            // Mode 4 stores the raw value, which drawCameraView uses as an index into slotX
	            // and slotY.
	            cX = newOffsetX;
	            cY = 0;
	        } else if (mode == 6 || mode == 7){
	        	cX = newOffsetX << 8;
	            cY = newOffsetY << 8;
	        }
	        cameraX = cX;
	        cameraY = cY;
	        alertCount = mode;
	        // While a tip runs or a popup below kind 5 is set, including -1, the mode is stored
	        // negated so the marker stays hidden; for example, actionState 3 with popupType -1
	        // stores -mode.
	        if (actionState > 0 || popupType != -1) {
	            if (popupType < 5) {
	                alertCount = -alertCount;
	            }
	        }
	        cameraSprite.setAnimation(0 + animIndex);
	}
	/**
	 * Clears the marker and the tracked actor, so draw calls return at once.
	 */
	static final void clearCameraTarget() {
	        if (hudLayer != null) hudLayer = null;
	        alertCount = 0;
	}
	
	/**
	 * mode selects the draw pass: alert modes 1, 6 and 7 draw only when mode is 1, and all others
	 * only when it is 0; varC chooses paint over paintScaled.
	 */
	static final void drawCameraSprite(int mode, int offsetX, int offsetY, boolean varC) 
	{
	        if (alertCount <= 0) {
	            return;
	        }
	        if ((alertCount == 1 || alertCount == 6 || alertCount == 7) && mode == 0 || alertCount != 1  && alertCount != 6 && alertCount != 7 && mode == 1) {
	            return;
	        }   
	        cameraSprite.originX = offsetX;
	        cameraSprite.originY = offsetY;        
	        // Mode 1 draws with the clip set to 0, 0, 240, 298.
	        if (alertCount == 1){
	        	graphics.setClip( 0, 0, 240, 298);
	        }
	        
	        if(varC) {
	        	cameraSprite.paint(graphics);
	        }
	        else {
	        	cameraSprite.paintScaled(graphics);
	        }
	        
	        // Advanced after painting, so the marker animation steps once per drawn frame.
	        cameraSprite.advanceFrame();
	}
    
   /**
    * Runs pass 0 only, so it draws nothing for alert modes 1, 6 and 7; world positions are scaled
    * by 22/16, moved 2816 (11 px) back, and shifted by the view origin.
    */
   static final void drawCameraView(int offsetX, int offsetY, int width, int height) 
   {
        final int index = 0;
        int newPosX = 0;
        int newPosY = 0;
        if (alertCount <= 0) {
            return;
        }
        if (alertCount == 2) {
            int posY = 0;
                // In game modes 2 to 4, a tracked active actor that is neither the ball nor the
                // hero gets its marker raised by 22 px.
                if ((gameMode == 2 || gameMode == 3 || gameMode == 4) && 
                    (hudLayer != ballActor && hudLayer != hero)) {
                    if (activeActor == hudLayer) {
                        posY = 22 * 256 ;
                    }
                }
            // Recomputed each frame from the tracked actor, e.g. posX 4096 gives 5632 - 2816 =
            // 2816, which is 11 px before the view shift.
            cameraX = hudLayer.posX * 22 / 16 - 22 * 128 ;
            cameraY = hudLayer.posY * 22 / 16 - 22 * 128 - posY ;
            newPosX = cameraX - 256 * width + offsetX * 256;
            newPosY = cameraY - 256 * height + offsetY * 256;
        } else if (alertCount == 3) {
            newPosX = cameraX * 22 / 16 - 256 * width + offsetX * 256;
            newPosY = cameraY * 22 / 16 - 256 * height + offsetY * 256;
        } else if (alertCount == 4) {
            int posX = slotX[cameraX] * 22 / 16 - 22 * 128;
            int posY = slotY[cameraX] * 22 / 16 - 22 * 128;
            newPosX = posX - 256 * width + offsetX * 256;
            newPosY = posY - 256 * height + offsetY * 256;
        }        
        drawCameraSprite(index, newPosX, newPosY, true);
    }
    
    /**
     * Fills the popup fields, resets the choice and nextScene, sets state 34 and starts the
     * slide-in from popupTimer 20 with fadeLevel 0.
     */
    static final void openPopup(int kind, int textId, int variant, int action,
            int param, int command) {
        popupType = kind;
        hudTimer = textId;
        popupTimer = 20;
        fadeLevel = 0;
        popupHeight = variant;
        actionState = action;
        if (popupHeight <= 2) {
            // Only variants 0 to 2 fetch a value; action 2 with variant 1 reads costTable[7].
            cameraSlot = costTable[action * 3 + variant];
        }
        optionParam = param;
        lastCommand = command;
        selectedOption = 0;
        nextScene = -1;
        setState(34);
        needsRedraw2 = true;
        // Any exception from playSound is ignored, so the popup opens even without sound.
        try {
            if (kind == 11) {
                SoundPlayer.playSound(0, 10, 1, 100, 0);
            } else if (kind == 12 || kind == 13) {
                SoundPlayer.playSound(0, 9, 1, 100, 0);
            }
        } catch (Exception e) { }
    }
    
    /**
     * Called per frame: outside states 35 and 36 it handles input for the popup kind and steps the
     * slide animation, then draws curtains, header, boxes and settled contents, and tears
     * everything down when closing ends.
     */
    final static void drawMiniGamePopup() throws Exception {
        int bossY = 0;
        int bossX = 0;
        int bossXOffsetDir = 0;
        System.out.println("==================== draw mini game pupup ");
    	if (state != 35 && state != 36) {
            if (popupType == 10) {
                // On a settled kind-10 popup, the confirm key sets popupTimer 0; with the key
                // still down, the timer block below jumps it to 20 in the same call, so teardown
                // runs at the end of this frame.
                if (keyStates[5] < 0) {
                    if (hudTimer == 244) {
                        // Text 244 chains into a new kind-10 popup listing three lines from string
                        // 248.
                        openPopup(10, 247, difficulty3, 3, 248, 3);
                    } else if (popupTimer == -1) {
                        SoundPlayer.playSound(0, 8, 1, 100, 0);
                        popupTimer = 0;
                    }
                }
            } else if (popupType == 11) {
                // Keys 1 and 2 both toggle between the two choices.
                if (keyStates[1] < 0 || keyStates[2] < 0) {
                	if (selectedOption == 0) {
                		selectedOption = 1;
                	} else {
                		selectedOption = 0;
                	}
                } else {
                    if (keyStates[5] < 0 && popupTimer == -1) {
                        bestTime = -1;
                        selectedItem = -1;
                        lastSecond = -1;
                        if (hudTimer == 244) {
                            // With text 244, choice 0 leads to scene 6; otherwise choice 0 keeps
                            // sceneId, and choice 1 always leads to scene 4.
                            nextScene = selectedOption == 0 ? 6 : 4;
                        } else {
                            nextScene = selectedOption == 0 ? sceneId : 4;
                        }
                        alarmFlag = true;
                        setState(33);
                        needsRedraw2 = false;
                        redrawFlags |= 2;
                        popupType = -1;
                    }
                }
            } else if (popupType == 12) {
                if (keyStates[5] < 0 && popupTimer == -1) {
                    nextScene = 4;
                    alarmFlag = true;
                    setState(33);
                    needsRedraw2 = false;
                }
            } else if (popupType == 13 && keyStates[5] < 0 && popupTimer == -1) {
                bestTime = -1;
                selectedItem = -1;
                lastSecond = -1;
                // Text 266 compares the score with the threshold costTable[6 + difficulty3],
                // opening the next-level popup or the two-choice popup.
                if (hudTimer == 266) {
                    if (contestPhase >= costTable[6 + difficulty3]) {
                    	// Stage 52 at difficulty 0 steps to 53, and animSpeed copies the new
                    	// stage.
                    	if (stage == 52 && difficulty3 == 0) {
                    		stage = stage + 1;
                    		animSpeed = stage;
                        }
                        // openPopup resets nextScene to -1, so it is set to 4 afterwards; the
                        // failure branch leaves it at -1.
                        openPopup(12, 244, difficulty3 + 1, 2, 0, 0);
                        if (difficulty3 < 2) {
                            difficulty3++;
                        }
                        nextScene = 4;
                    } else {
                        openPopup(11, 244, difficulty3, 2, 0, 1);
                    }
                } else {
                    alarmFlag = true;
                    setState(33);
                    needsRedraw2 = false;
                }
            }
            // fadeLevel 0 counts down while sliding in and 1 counts up while closing; a key press
            // during either jumps to the other end.
            if (popupTimer >= 0) {
                if (fadeLevel == 0) {
                    popupTimer--;
                    if (keyStates[5] < 0) {
                        popupTimer = -1;
                        fadeLevel = 1;
                    }
                } else {
                    popupTimer++;
                    if (keyStates[5] < 0) {
                        popupTimer = 20;
                        fadeLevel = 0;
                    }
                }
                // Boxes shift 10 px per step and, for values of 10 and above, the header rises 2
                // px per step; e.g. 14 while opening gives 140 px, 8 px and curtains 40 px apart.
                if (popupTimer != -1) {
                    bossXOffsetDir = popupTimer;
                }
                if (popupTimer >= 10) {
                    bossX = popupTimer - 10;
                }
                if ((fadeLevel == 1 && popupType == 10)
                        || (fadeLevel == 0 && popupType != 10)) {
                    bossY = bossX;
                }
            }
        }
        // Two white curtains meet at x 120 and open by 20 px for each step of bossY.
        graphics.setClip(0, 22, 240, 290);
        graphics.setColor(16777215);
        graphics.fillRect(0, 22, 120 -  bossY * 10, 290);
        graphics.fillRect(120 + bossY * 10, 22, 120, 290);
        // A pending scene change leaves only the curtains drawn.
        if (alarmFlag) {
            return;
        }
        // The icon layer is set to the scene only for drawLogo and then put back to 0.
        iconSprite.layer = sceneId;
        drawLogo(graphics);
        iconSprite.layer = 0;
        graphics.setColor(5263464);
        graphics.drawRect(0, 23 - (bossX * 2), 239, 19);
        graphics.setColor(16498695);
        graphics.fillRect(1, 24 - (bossX * 2), 238, 18);
        font.setStyle(1);
        String str = SoundPlayer.getString(hudTimer);
        font.drawString(graphics, str, 120, 24 - (bossX * 2), 17);
        drawBox(2 + bossXOffsetDir * 10, 46, 236, 35, 16314528, false);
        if (popupType == 10) {
            drawBox(2 - bossXOffsetDir * 10, 85, 236, 198, 16314528, false);
        } else {
            drawBox(2 - bossXOffsetDir * 10, 85, 236, 198, 16314528, false);
        }
        // Contents appear only once settled; anchors 20, 24, 17 and 3 are the MIDP LEFT|TOP,
        // RIGHT|TOP, HCENTER|TOP and HCENTER|VCENTER.
        if (popupTimer == -1) {
            if (popupType == 10 || lastCommand == 1) {                
                str = SoundPlayer.getString(229);
                
                font.drawString(graphics, str, 5, 60, 20);
                // actionState picks the unit string after the amount, while action 3 shows a
                // variant text instead.
                switch (actionState) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 6:
                case 8:
                	str = cameraSlot + " " + SoundPlayer.getString(14);
                	break;
                case 3:
                	str = SoundPlayer.getString(251 + popupHeight);
                	break;
                case 5:
                	str = cameraSlot + " " + SoundPlayer.getString(262);
                	break;
                case 7:
                    str = cameraSlot + " " + SoundPlayer.getString(269);
                	break;
                }
                font.drawString(graphics, str, 211, 60, 24);
            }
            if (popupType == 10) {
                str = SoundPlayer.getString(228);
                font.drawString(graphics, str, 5, 48, 20);
                str = SoundPlayer.getString(230);
                font.drawString(graphics, str, 5, 85, 20);
                str = SoundPlayer.getString(231 + popupHeight);
                font.drawString(graphics, str, 211, 48, 24);
                // lastCommand is the line count here, drawing consecutive strings from
                // optionParam, each wrapped to 210 px and 56 px apart with a dot before it.
                for (int k = 0; k < lastCommand; k++) {
                    str = SoundPlayer.getString(optionParam + k);
                	final String wrapText = wrapText(str, 210);
                    font.drawString(graphics, ".", 5, 100 + k * 56, 20);
                    font.drawString(graphics, wrapText, 10, 100 + k * 56, 20);
                }
                drawBlinkIndicator(graphics);
            } else if (popupType == 11) {
                str = SoundPlayer.getString(234);
                int n17 = 0;
                // The title moves 6 px down unless lastCommand is 1.
                if (lastCommand != 1) n17 = 6;
                font.drawString(graphics, str, 120, 48 + n17, 17);
                str = wrapText(SoundPlayer.getString(235), 195);
                font.drawString(graphics, str, 120, 85, 17);
                // Highlight box behind the selected choice, whose lines sit at y 150 and 174.
                drawBox(79, 147 + selectedOption * 24, 82, 21, 16498695, false);
                str = SoundPlayer.getString(236);
                font.drawString(graphics, str, 120, 150, 17);
                str = SoundPlayer.getString(237);
                font.drawString(graphics, str, 120, 174, 17);
            } else if (popupType == 12) {
                str = SoundPlayer.getString(238);
                font.drawString(graphics, str, 120, 57, 17);
                int n16 = 106;
                // Variants above 2 move string 239 down to 126 and skip the detail text.
                if (popupHeight > 2) {
                    n16 = 126;
                }
                str = SoundPlayer.getString(239);
                font.drawString(graphics, str, 120, n16, 17);
                if (popupHeight <= 2) {
                	str = wrapText(SoundPlayer.getString(240) + "\n\n" + SoundPlayer.getString(231 + popupHeight), 210);
                	
                    font.drawText(graphics, str, 120, 126, 17);
                }
                drawBlinkIndicator(graphics);
            } else if (popupType == 13) {
                str = SoundPlayer.getString(242);
                font.drawString(graphics, str, 5, 48, 20);
                str = bestTime + " " + SoundPlayer.getString(14);
                font.drawString(graphics, str, 211, 48, 24);
                str = SoundPlayer.getString(243);
                font.drawString(graphics, str, 5, 60, 20);
                str = contestPhase + " " + SoundPlayer.getString(14);
                font.drawString(graphics, str, 211, 60, 24);
                str = SoundPlayer.getString(239);
                if (hudTimer != 266) {
                    str = str + "\n\n" + SoundPlayer.getString(241);
                    str = str + "\n\n";
                }
                // Each listed scene chooses the next scene and appends its own string; other
                // scenes change neither.
                switch (sceneId) {
                case 6:
                    nextScene = 12;
                    str = str + SoundPlayer.getString(254);
                    break;
                case 7:
                    nextScene = 16;
                    str = str + SoundPlayer.getString(266);
                    break;
                case 12:
                    nextScene = 13;
                    str = str + SoundPlayer.getString(258);
                    break;
                case 13:
                    nextScene = 7;
                    str = str + SoundPlayer.getString(263);
                    break;
                }
                final String wrapText2 = wrapText(str, 210);
                font.drawText(graphics, wrapText2, 120, 136, 3);
                drawBlinkIndicator(graphics);
            }
        } else if (popupTimer == 20) {
            popupType = -1;
            hudTimer = -1;
            popupTimer = -1;
            fadeLevel = -1;
            actionState = -1;
            cameraSlot = -1;
            optionParam = -1;
            lastCommand = -1;
            setState(33);
            needsRedraw2 = false;
            redrawFlags = 127;
            if (nextScene != -1) {
                alarmFlag = true;
            }
        } else if (popupTimer == 0) {
            popupTimer = -1;
            fadeLevel = 1;
        }
    }
    
    /**
     * Hidden when power is -1, in scene 16 or while paused; draws the frame, a sprite whose
     * animation shows full power, the clipped fill and a top marker.
     */
    static final void drawPowerBar() {
        if (accelVelocity == -1 || sceneId == 16 || paused) {
            return;
        }
        graphics.setClip(0,0,240,298);
        drawSpriteAt(14, 0, 0, 15, 206);
        if (coinFlag)
        {
        	bossSprite2.setAnimation(3);
        }
        else
        {
        	bossSprite2.setAnimation(2);
        }
    	bossSprite2.paintScaled(graphics);       
    	bossSprite2.advanceFrame();
    	//绘制光条样式
        SpriteSheet spr = sprites2[14];
        int var_x = 0;
        int var_y = 0;
        int var_w = 0;
        int var_h = 0;
        // var_h is still 0 here, so both sizes come from frame 0 of sheet 14.
        var_w = (spr.frameWidths[var_h] & 0xFF);
        // Fill height scales with power, e.g. a frame height of 80 at power 50 gives 40 px
        // starting at y 166.
        var_h = (spr.frameHeights[var_h] & 0xFF) * accelVelocity / 100;
        var_y = 206 - var_h;
        final int n2 = 15;
        // The clip shows only the lower part of frame 1, drawn at the bar's bottom edge, y 206.
        graphics.setClip(n2, var_y, var_w, var_h);
        int n3 = 1;
        if (var_h != 0) {
            drawSpriteAt(14, n3, 0, 15, var_y + var_h);
        }
        graphics.setClip(0,0,240,298);

        drawSpriteAt(14, 4, 0, 15, var_y);
    }
    
    /**
     * Called per frame unless paused; a key-5 value of 1 fires, a key-6 press outside scene 9
     * cancels, and otherwise the power swings.
     */
    final static void updatePowerBar() throws Exception {
        if (paused){
        	return;          
        }
    	frisbeeVisible = true;
        if (keyStates[5] == 1) {
        	// Reaching full power sets coinFlag, which switches the bar sprite animation.
        	if (accelVelocity == 100) {
        		coinFlag = true;
        	}
        	if (sceneId == 9) {
        		actionOffsetY = 0;
                // Scene 9 launches at once and hides the bar; elsewhere the cursor is aimed 5120
                // (20 px) above the actor and the power is kept.
                activeActor.launch(accelVelocity, actionOffsetY, 16 * 320); 
                accelVelocity = -1;              
        		setState2(0);	            
        	} else {
                setState2(4);
                cursorSprite2.flags &= ~0x80;
                targetX = activeActor.posX;
                targetY = activeActor.posY - 16 * 320;    
                cursorSprite2.setAnimation(0);
        	}
        	
        } else {
            if (keyStates[6] < 0 && sceneId != 9) {
            	frisbeeVisible = false;
                // Two stage and action pairs step the stage back and re-aim the camera at column 2
                // or 5, forcing the marker visible even if a tip is running.
                if (stage == 16 && activeActor.actionType == 9) {
                    stage = 14;
                    setCameraTarget(1, null, 2, 0, 0);
                    alertCount = Math.abs(alertCount);
                } else if (stage == 55 && activeActor.actionType == 11) {
                    stage = 54;
                    setCameraTarget(1, null, 5, 0, 0);
                    alertCount = Math.abs(alertCount);
                }
                cancelAim();
                accelVelocity = -1;
            } else {
                // The step grows with power: coinStep 1, chainIndex 2 and power 50 give 2 + 400 /
                // 100 = 6, so power becomes 56.
                accelVelocity += coinStep * (chainIndex + 8 * accelVelocity / 100);
                // Clamping to 0 or 100 flips the direction, so the power bounces between the ends.
                if (accelVelocity >= 100) {
                    accelVelocity = 100;
                    coinStep *= -1;                   
                } else if (accelVelocity <= 0) {
                    accelVelocity = 0;
                    coinStep *= -1;
                } 
            }
        }
    }
}
