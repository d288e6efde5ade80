/*
 * Holds the shared static state of a GameCanvas game screen and the static helpers that run its
 * menus, actor control and petting screen from that state. Assets for the screen are set up by
 * calling onLoadStep one step at a time and dropped again by releaseAssets. The drawing helpers
 * rely on the font, sprites and Graphics g that those steps and the canvas supply. Each frame, the
 * input helpers read the inputs array, where the code tests negative values for button triggers
 * and positive values for held directions. From it they update the controlled actor, the menu
 * selection or the hand position, sharing timers such as idleTimer and stateTimer. Menu code moves
 * between numbered states with setState, saving and restoring the previous one around the in-game
 * menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas  implements Runnable
{


    // Renders the text with the font and returns it as an image with a white background
    static final Image createTextImage(final String text)
    {
	 
        GameScreen.font.prepare(text);
        // The canvas is always SpriteSheet.width by SpriteSheet.height whatever the text length,
        // so text wider than that is cut off at the image edge.
        final Image textImage = Image.createImage(SpriteSheet.width, SpriteSheet.height);
        final int[] pixels = new int[SpriteSheet.width * SpriteSheet.height];
        final Graphics textGraphics = textImage.getGraphics();
        GameScreen.font.drawText(textGraphics, text, 0, 0, 20);
        // The whole image is filled with a key color and the text is drawn again on top, so every
        // pixel that still holds the key color afterwards is background.
        textGraphics.setColor(16711935);
        textGraphics.fillRect(0, 0, SpriteSheet.width, SpriteSheet.height);
        GameScreen.font.drawText(textGraphics, text, 0, 0, 20);
        // getRGB returns ARGB ints, so the loop masks off the alpha byte before comparing colors.
        textImage.getRGB(pixels, 0, SpriteSheet.width, 0, 0, SpriteSheet.width, SpriteSheet.height);
        // The comparison uses getDisplayColor of the key rather than the key itself: on a display
        // with fewer colors the stored pixel holds the nearest displayable value, and a raw
        // compare would miss every background pixel.
        final int displayColor = GameScreen.g.getDisplayColor(16711935);
        for (int i = 0; i < SpriteSheet.width * SpriteSheet.height; ++i)
        {
            if ((pixels[i] & 0xFFFFFF) == displayColor)
            {
                // 16777215 has a zero alpha byte, so with processAlpha true below these background
                // pixels come out fully transparent, while text pixels keep the alpha read back
                // from the image.
                pixels[i] = 16777215;
            }
        }
        final Image textImage2 = Image.createRGBImage(pixels, SpriteSheet.width, SpriteSheet.height, true);
        return textImage2;
    }

    
    /**
     * Current screen state; the menu code uses 35 and 45 for the in-game menu, 36 and 46 for its
     * confirmation, and opens 45 instead of 35 from states 42 and 44.
     */
    static int state;
    static boolean needsRedraw2;
    /**
     * State saved by setPetMode when the menu opens and restored when it closes.
     */
    static int prevMenuAction;
    static int gameState;
    static String statusText;
    static boolean extraOptionEnabled;
    static Image[] uiImages;
    static SpriteSheet[] sprites2;
    static SpriteSheet altOverlaySprite;
    static SpriteSheet hudSheet;
    static byte[] bufferA;
    static byte[] bufferB;
    static int mapHeight2;
    static Image[] images;
    static int gameMode;
    /**
     * Countdown used by updateActorInput; set to 100 by every animation command and again each
     * time it drops below zero and an alert is spawned.
     */
    static int stateTimer;
    /**
     * Highlighted row, kept in 0..numOptions-1 by the wrap-around in getDirectionState.
     */
    static int menuSelection;
    /**
     * In the kennel menu this holds the option, 1 or 4, that opened the confirmation, so the
     * confirmation knows which path to take and the menu can return to that row.
     */
    static int loadStep;
    static SpriteSheet font;
    /**
     * Index that updateSoundVolume maps to a volume for values 0 to 3; the kennel menu only
     * toggles it between 0 and 2.
     */
    static int difficulty;
    static boolean switchFlag;
    static SpriteNode iconSprite;
    static SpriteNode cursorSprite;
    static SpriteNode hintSprite;
    /**
     * Frames of inactivity left before the cursor hint animation starts; reset to 60 when activity
     * hides the hint.
     */
    static int idleTimer;
    static SpriteNode selectionCursor;
    static SpriteNode focusActor;
    static SpriteNode arrowSprite;
    /**
     * Bit mask of redraw requests: 127 sets the seven low bits at once, 0xB sets bits 0, 1 and 3,
     * and onLoadStep starts it at 4.
     */
    static int redrawFlags;
    static int barValueA;
    static int barValueB;
    static int animFrame;
    static int barWidth;
    static int barScale;
    static int selectedOption;
    static int actionState;
    static int fadeSteps;
    static SpriteNode backgroundSprite;
    static int stage;
    static int alertCount;
    static int clockMinutes;
    static SpriteNode playerSprite;
    static int playerX;
    static int playerY;
    /**
     * -1 means no bump pending, -2 (BUMP_EXCEED) forces the petting session to end, and any other
     * value is the hand's Y saved when it was pushed past the right edge of hit area 10.
     */
    static int bumpCount;
    /**
     * Signed streak that scales Actor.adjustValue while petting: positive values count down from 5
     * and negative ones up from -5, both toward 0.
     */
    static int bestScore;
    /**
     * Hit area index of the last touch, 0 to 10, or 11 when no area matched.
     */
    static int lastSelectedSlot;
    /**
     * Rows tested with rectContainsPoint against the hand position relative to menuAnchor; row 10
     * is also the region the hand may move in.
     */
    static int[][] petHitAreas;
    static int bonusLevel;
    static int sceneId;
    static int lastRoom;
    static byte[] eventFlags;
    static Actor hero;
    static Actor cutsceneActor;
    static Actor bgLayer;
    static Actor dockUnit;
    static Actor backDoorActor;
    static Actor extraLayerE;
    static Actor ballActor;
    static Actor activeLayerA;
    static Actor activeActor;
    static boolean paused;
    static Graphics g;
    static byte[] inputs;
    static long simulationTime;
    static int frameCounter;
    /**
     * Offset subtracted from playerX and playerY before testing petHitAreas, so the areas are
     * stored relative to this point.
     */
    static int[] menuAnchor = { 43, 26 };
    static int dogX;
    static int activeActorMode;
    static boolean petInputsActive;
    /**
     * State entered when the confirmation accepts option 1 from state 36; lastRoom is set to
     * sceneId before the switch.
     */
    static final int STATE_KENNEL = 4;
    static boolean clipPetsLeft;
    
    
    
    /**
     * Each call does one slice of loading, and only steps 0 to 8 do anything. Later steps use what
     * earlier ones set: step 1 takes pack 43 as the font, step 5 drops the scratch buffer made in
     * step 0, and step 6 builds sprites from pack 5. releaseAssets undoes the whole set.
     */
    static final void onLoadStep(final int step) throws Exception
    {
        switch (step)
        {
            case 0:
                // Scratch buffer of 5120 ints on SpriteSheet; it stays set across the loadPack and
                // initPack calls until step 5 sets it to null.
                SpriteSheet.pixels = new int[5120];
                loadPack(2);
                loadPack(4);
                loadPack(5);
                loadPack(11);
                loadPack(43);
                loadPack(47);
                sound.closePack();
                break;
            case 1:
                font = GameScreen.sprites2[43];
                initCharMap(0, GameScreen.font);
                sound.closePack();
                break;
            case 2:
                loadUiImage(3);
                loadUiImage(4);
                break;
            case 3:
                // Tables are loaded only once; if table1 is already set, this step does nothing.
                if (sound.table1 == null)
                {
                    sound.loadTables("/7", 0, 1, -1);
                    break;
                }
                break;
            case 4:
                sound.loadStrings("/6", 4);
                break;
            case 5:
                initPack(2, bonusLevel, true);
                initPack(4, 0, true);
                initPack(5, 14, true);
                initPack(11, 0, true);
                initPack(43, 1, true);
                initPack(47, 0, true);
                // After the last initPack the scratch buffer is released and System.gc is
                // requested before the scene objects of step 6 are allocated.
                SpriteSheet.pixels = null;
                System.gc();
                break;
            case 6:
            {
                sceneId = 0;
                redrawFlags = 4;
                barValueA = (barValueB = 0);
                animFrame = 0;
                GameScreen.iconSprite = new SpriteNode(GameScreen.sprites2[5], 0, 0, null);
                GameScreen.iconSprite.animIndex = -1;
                GameScreen.iconSprite.setAnimation(9);
                // Animation 9 is set only to measure it; its bounds give barWidth, and animation 6
                // below gives barScale the same way.
                final int[] bounds = GameScreen.iconSprite.renderBuffer();
                // Minus binds tighter than >>, so this is (right - left) >> 8: bounds 0x0A00 and
                // 0x3200 give 0x2800 >> 8 = 40.
                GameScreen.barWidth = bounds[2] - bounds[0] >> 8;
                GameScreen.iconSprite.setAnimation(6);
                final int[] bounds2 = GameScreen.iconSprite.renderBuffer();
                GameScreen.barScale = bounds2[2] - bounds2[0] >> 8;
                // After the two measurements the sprite is left on animation 0.
                GameScreen.iconSprite.setAnimation(0);
                GameScreen.iconSprite.renderBuffer();
                selectedOption = 0;
                // Milliseconds left until the next multiple of 60000 in simulationTime, in
                // 1..60000: a time of 125000 leaves 60000 - 5000 = 55000, and an exact multiple
                // gives the full 60000 rather than 0.
                clockMinutes = (int)(60000L - GameScreen.simulationTime % 60000L);
                updateClockHands();
                break;
            }
            case 7:
                GameScreen.backgroundSprite = new SpriteNode(GameScreen.sprites2[47], 239, 297, null);
                GameScreen.backgroundSprite.setAnimation(0);
                break;
            case 8:
                // Sounds 11 and 12 both come from the same resource, then sound 11 starts on
                // channel 0; releaseAssets unloads both.
                sound.loadSound("/11", 11);
                sound.loadSound("/11", 12);
                sound.playSound(0, 11, 2, 100, 0);
                break;
        }
    }
   
 
    /**
     * Drops what onLoadStep set up: the same six packs, UI images 3 and 4, sounds 11 and 12 with
     * channels 0 and 1, and the font, background and icon references. It then releases the strings
     * and tables and requests a collection, and sets lastRoom to 30.
     */
    static final void releaseAssets() throws Exception
    {
        GameScreen.lastRoom = 30;
        sound.unloadSound(12);
        sound.unloadSound(11);
        sound.releaseChannel(0);
        sound.releaseChannel(1);
        GameScreen.font = null;
        GameScreen.backgroundSprite = null;
        GameScreen.iconSprite = null;
        GameScreen.sprites2[2] = null;
        GameScreen.sprites2[4] = null;
        GameScreen.sprites2[5] = null;
        GameScreen.sprites2[11] = null;
        GameScreen.sprites2[43] = null;
        GameScreen.sprites2[47] = null;
        GameScreen.uiImages[3] = null;
        GameScreen.uiImages[4] = null;
        sound.releaseStrings();
        sound.clearTables();
        System.gc();
    }    
    
    /**
     * Draws a 78 by 8 bar whose border lines stop one pixel short of each corner, then fills it in
     * proportion to percent. The fill spans (78 - 4) * percent / 100 + 1 pixels with integer
     * division: 50 gives 37 + 1 = 38, 100 gives 75, ending at x + 76 inside the border at x + 78,
     * and 0 still draws a 1-pixel stub.
     */
    static final void drawHealthBar(final int x, final int y, final int percent)
    {
        final int width = 78;
        GameScreen.g.setColor(5263464);
        GameScreen.g.drawLine(x + 1, y, x + width - 1, y);
        GameScreen.g.drawLine(x + 1, y + 8, x + width - 1, y + 8);
        GameScreen.g.drawLine(x, y + 1, x, y + 8 - 1);
        GameScreen.g.drawLine(x + width, y + 1, x + width, y + 8 - 1);
        GameScreen.g.setColor(16777215);
        GameScreen.g.fillRect(x + 1, y + 1, width - 1, 7);
        final int n = (width - 4) * percent / 100;
        GameScreen.g.setColor(16741749);
        GameScreen.g.fillRect(x + 2, y + 2, n + 1, 4);
        GameScreen.g.setColor(14836579);
        // A darker line at y + 6 under the 4-pixel fill gives it a lower edge of the same length.
        GameScreen.g.drawLine(x + 2, y + 6, x + 2 + n, y + 6);
    }  
    
    // Moves the menu selection on up/down; returns 1 on confirm, -1 on key 13, 0 otherwise
    static final int getDirectionState(final int numOptions)
    {
        // Up and down are checked first, so they win over confirm on the same frame; up wraps from
        // the first row to the last, so with 5 options row 0 becomes row 4.
        if (GameScreen.inputs[1] < 0)
        {
            GameScreen.menuSelection = ((GameScreen.menuSelection == 0) ? (numOptions - 1) : (GameScreen.menuSelection - 1));
            return 0;
        }
        if (GameScreen.inputs[2] < 0)
        {
            GameScreen.menuSelection = ((GameScreen.menuSelection == numOptions - 1) ? 0 : (GameScreen.menuSelection + 1));
            return 0;
        }
        // When neither input 5 nor input 14 is negative only key 13 can give a result; if either
        // is negative the confirm result 1 is returned and key 13 is not looked at.
        if (GameScreen.inputs[5] >= 0 && GameScreen.inputs[14] >= 0)
        {
            return (GameScreen.inputs[13] < 0) ? -1 : 0;
        }
        return 1;
    }
    
    /**
     * Draws a panel with a shadow 3 left and 6 down, a border and solid corner triangles, then a
     * 177 by 16 highlight at menuSelection. selectionCursor and focusActor move to the row's left
     * and right ends and advance one frame, so both nodes and the font must exist; calling it once
     * per frame paces their animation.
     */
    static final void drawSelectionPanel(final int posX, final int posY, final int width, final int height, final int optStartX, final int optStartY)
    {
        GameScreen.g.setColor(6979475);
        GameScreen.g.fillRect(posX - 3, posY + 6, width + 0, height - 3);
        GameScreen.g.setColor(16758646);
        GameScreen.g.fillRect(posX, posY, width, height);
        GameScreen.g.setColor(9451804);
        GameScreen.g.drawRect(posX, posY, width, height);
        GameScreen.g.fillTriangle(posX, posY, posX + 10, posY, posX, posY + 10);
        GameScreen.g.fillTriangle(posX + width, posY + height, posX + width - 10, posY + height, posX + width, posY + height - 10);
        // Row pitch is the font's first width byte read as unsigned plus one pixel; a byte of 15
        // gives 16, so the 16-pixel highlight fills one row.
        int optionHeight = (GameScreen.font.widths[0] & 0xFF) + 1;
        GameScreen.g.setColor(16768411);
        GameScreen.g.fillRect(posX + optStartX, posY + optStartY + GameScreen.menuSelection * optionHeight, 177, 16);
        GameScreen.g.setColor(16298096);
        GameScreen.g.fillRect(posX + optStartX, posY + optStartY + GameScreen.menuSelection * optionHeight + 16 - 2, 177, 2);
        GameScreen.g.setColor(9451804);
        GameScreen.g.drawRect(posX + optStartX, posY + optStartY + GameScreen.menuSelection * optionHeight, 177, 16);
        // Node origins are stored shifted left by 8, and + binds tighter than <<, so the whole sum
        // is shifted: 20 + 10 gives 30 << 8 = 7680.
        GameScreen.selectionCursor.originX = posX + optStartX << 8;
        GameScreen.selectionCursor.originY = posY + optStartY + GameScreen.menuSelection * optionHeight << 8;
        GameScreen.selectionCursor.paint(GameScreen.g);
        GameScreen.selectionCursor.advanceFrame();
        GameScreen.focusActor.originX = 177 + (posX + optStartX) << 8;
        GameScreen.focusActor.originY = posY + optStartY + GameScreen.menuSelection * optionHeight << 8;
        GameScreen.focusActor.paint(GameScreen.g);
        GameScreen.focusActor.advanceFrame();
    } 
    
    /**
     * Read by drawArrowHints to choose the alternate frame of each arrow.
     */
    static boolean leftArrowLit = false;
    static boolean rightArrowLit = false;
    

    /**
     * Draws HUD frames at y 278. bLeft draws frame 2 or 3 at x 210, taking 3 when rightArrowLit is
     * true; bRight draws frame 0 or 1 at x 0, taking 1 when leftArrowLit is true. Both can be
     * drawn in one call.
     */
    static final void drawArrowHints(final boolean bLeft, final boolean bRight)
    {
        if (bLeft)
        {
            if (GameScreen.rightArrowLit)
            {
                GameScreen.hudSheet.drawFrame(GameScreen.g, 3, 210, 278, 0, 0, 0);
            }
            else
            {
                GameScreen.hudSheet.drawFrame(GameScreen.g, 2, 210, 278, 0, 0, 0);
            }
        }
        if (bRight)
        {
            if (GameScreen.leftArrowLit)
            {
                GameScreen.hudSheet.drawFrame(GameScreen.g, 1, 0, 278, 0, 0, 0);
            }
            else
            {
                GameScreen.hudSheet.drawFrame(GameScreen.g, 0, 0, 278, 0, 0, 0);
            }
        }
    } 
    
    
    /**
     * Maps difficulty 0..3 to volume 0, 33, 66 or 100; any other value leaves sound.volume
     * unchanged. It only sets the field, and callers apply it with sound.applyVolume.
     */
    static final void updateSoundVolume()
    {
        switch (GameScreen.difficulty)
        {
            case 0: sound.volume = 0; break;
            case 1: sound.volume = 33; break;
            case 2: sound.volume = 66; break;
            case 3: sound.volume = 100; break;
        }
    }
    
  
    /**
     * Turns one frame of input into commands for the controlled actor: input 5 resets it and input
     * 6 can end control with a stage-specific camera jump. Inputs 7 to 10 play animations 2 or 3
     * in direction 0 or 1, and an action from findFirstPositive plays that animation. It also runs
     * the idle countdown that restarts the cursor hint. Does nothing while paused.
     */
    static final void updateActorInput()
    {
        if (GameScreen.paused)
        {
            return;
        }
        boolean actionTriggered = false;
        // -1 means no action; the reset branch forces -1 so no animation follows a reset in the
        // same frame.
        int actionId = findFirstPositive();
        GameScreen.activeActorMode = GameScreen.activeActor.mode;
        if (GameScreen.inputs[5] < 0)
        {
            // Positions are shifted right by 8 and then by 4 to give a cell: worldX 20480 becomes
            // 80, then 5.
            final int heroPosX = GameScreen.hero.worldX >> 8 >> 4;
            final int heroPosY = GameScreen.hero.worldY >> 8 >> 4;
            final int activeX = GameScreen.activeActor.worldX >> 8 >> 4;
            final int activeY = GameScreen.activeActor.worldY >> 8 >> 4;
            // Outside scene 9 a reset is refused while the hero shares the active actor's cell.
            if (GameScreen.sceneId != 9 && heroPosX == activeX && heroPosY == activeY)
            {
                return;
            }
            if (GameScreen.activeActor.isBusy())
            {
                return;
            }
            // dockUnit and extraLayerE check each other: a reset is refused while the other one,
            // in any stateId except 0 or 1, is in the same cell.
            if (GameScreen.activeActor == GameScreen.dockUnit || GameScreen.activeActor == GameScreen.extraLayerE)
            {
                final Actor other = (GameScreen.activeActor == GameScreen.dockUnit) ? GameScreen.extraLayerE : GameScreen.dockUnit;
                if (other.stateId != 0 && other.stateId != 1)
                {
                    final int otherPosX = other.worldX >> 8 >> 4;
                    final int otherPosY = other.worldY >> 8 >> 4;
                    if (otherPosX == activeX && otherPosY == activeY)
                    {
                        return;
                    }
                }
            }
            actionTriggered = true;
            actionId = -1;
            GameScreen.activeActor.reset();
            if (GameScreen.activeActor.mode == 9)
            {
                Actor.spawnAlert(activeX, activeY, 69, 77, false);
            }
        }
        else
        {
            // Input 6 hands control back only with no action running (actionState -1), outside
            // scene 9, after stage 3 and with the actor in stateId 3. Each stage and mode pair
            // picks camera target 0, 1, 2 or 5 and makes alertCount non-negative, and clearActors
            // runs even when no pair matches.
            if (GameScreen.inputs[6] < 0 && GameScreen.actionState == -1 && GameScreen.sceneId != 9 && GameScreen.stage > 3 && GameScreen.activeActor.stateId == 3)
            {
                if (GameScreen.stage == 4 && GameScreen.activeActor.mode == 5)
                {
                    --GameScreen.stage;
                    setCameraTarget(1, null, 0, 0, 0);
                    GameScreen.alertCount = Math.abs(GameScreen.alertCount);
                }
                else if (GameScreen.stage == 11 && GameScreen.activeActor.mode == 7)
                {
                    setCameraTarget(1, null, 1, 0, 0);
                    GameScreen.alertCount = Math.abs(GameScreen.alertCount);
                }
                else if ((GameScreen.stage == 15 || GameScreen.stage == 14) && GameScreen.activeActor.mode == 9)
                {
                    GameScreen.stage = 14;
                    setCameraTarget(1, null, 2, 0, 0);
                    GameScreen.alertCount = Math.abs(GameScreen.alertCount);
                }
                else if (GameScreen.stage == 55 && GameScreen.activeActor.mode == 11)
                {
                    --GameScreen.stage;
                    setCameraTarget(1, null, 5, 0, 0);
                    GameScreen.alertCount = Math.abs(GameScreen.alertCount);
                }
                clearActors();
                return;
            }
            // Since every animation command below resets stateTimer to 100, it only goes negative
            // after 101 frames without one; an alert is then spawned at the actor's cell and the
            // count restarts.
            --GameScreen.stateTimer;
            if (GameScreen.stateTimer < 0)
            {
                GameScreen.stateTimer = 100;
                Actor.spawnAlert(GameScreen.activeActor.worldX >> 8 >> 4, GameScreen.activeActor.worldY >> 8 >> 4, 69, 77, false);
            }
        }
        // Only stateId 3 accepts animations, here and for the directional inputs.
        if (actionId != -1 && GameScreen.activeActor.stateId == 3)
        {
            GameScreen.activeActor.setAnim(actionId, true);
            GameScreen.stateTimer = 100;
            actionTriggered = true;
        }
        // Mode 9 ignores directional animations. Inputs 7 to 10 are tested in order, so the lowest
        // held one wins; here a value above 0 counts, unlike the negative test for inputs 5 and 6.
        if (GameScreen.activeActor.mode != 9)
        {
            int animId = -1;
            int animDir = -1;
            if (GameScreen.inputs[7] > 0)
            {
                animId = 2;
                animDir = 0;
            }
            else if (GameScreen.inputs[8] > 0)
            {
                animId = 3;
                animDir = 0;
            }
            else if (GameScreen.inputs[9] > 0)
            {
                animId = 2;
                animDir = 1;
            }
            else if (GameScreen.inputs[10] > 0)
            {
                animId = 3;
                animDir = 1;
            }
            if (animId != -1 && animDir != -1 && GameScreen.activeActor.stateId == 3)
            {
                GameScreen.activeActor.setAnimDir(animId, animDir, true);
                GameScreen.stateTimer = 100;
                actionTriggered = true;
            }
        }
        // Activity hides the cursor hint and restarts the 60-frame idle count only when the hint
        // was showing; otherwise idleTimer keeps its value. Without activity, once idleTimer is
        // below 0, animation 11 is set again on each frame.
        if (actionTriggered)
        {
            if (GameScreen.cursorSprite.animIndex != -1)
            {
                GameScreen.cursorSprite.animIndex = -1;
                GameScreen.idleTimer = 60;
                return;
            }
        }
        else
        {
            --GameScreen.idleTimer;
            if (GameScreen.idleTimer < 0)
            {
                GameScreen.cursorSprite.setAnimation(11);
            }
        }
    }
   
    
    /**
     * Releases and forgets the controlled actor and its layer, sets state2 to 0, points the follow
     * target back at ballActor and hides the cursor hint with a fresh 60-frame idle count. The
     * null checks let it run when nothing is controlled.
     */
    static final void clearActors()
    {
        if (GameScreen.activeActor != null)
        {
            GameScreen.activeActor.release();
            GameScreen.activeActor = null;
        }
        if (GameScreen.activeLayerA != null)
        {
            GameScreen.activeLayerA.release();
            GameScreen.activeLayerA = null;
        }
        setState2(0);
        setFollowTarget2(GameScreen.ballActor, 0, 0);
        if (GameScreen.cursorSprite != null)
        {
            GameScreen.cursorSprite.animIndex = -1;
            GameScreen.idleTimer = 60;
        }
    }  
  
    /**
     * Gives control to dockUnit or extraLayerE when it is in stateId 7 and its Actor.inputs entry
     * is negative; dockUnit is checked first and wins when both qualify. It runs only in scene
     * code 77, with Actor not hidden and the camera free, when not paused, with gameMode 0, and
     * when frameCounter's low 8 bits are zero: 512 passes, 513 through 767 do not.
     */
    static final void checkGuestEntry()
    {
        if (Actor.hidden || Actor.freezeCamera || Actor.sceneCode != 77)
        {
            return;
        }
        if (Actor.sceneCode == 72 || Actor.sceneCode == 74)
        {
            return;
        }
        if (GameScreen.paused)
        {
            return;
        }
        if ((GameScreen.frameCounter & 0xFF) != 0x0)
        {
            return;
        }
        if (GameScreen.gameMode != 0)
        {
            return;
        }
        boolean bEntered = false;
        int nMode = 0;
        if (GameScreen.dockUnit != null && GameScreen.dockUnit.stateId == 7 && Actor.inputs[0] < 0)
        {
            // The actor losing control is parked rather than released, while its layer is released
            // as clearActors would do.
            if (GameScreen.activeActor != null)
            {   
                GameScreen.activeActor.park();
            }
            if (GameScreen.activeLayerA != null)
            {
                GameScreen.activeLayerA.release();
            }
            GameScreen.activeActor = GameScreen.dockUnit;
            GameScreen.activeLayerA = GameScreen.bgLayer;
            bEntered = true;
            nMode = 72;
        }
        else if (GameScreen.extraLayerE != null && GameScreen.extraLayerE.stateId == 7 && Actor.inputs[1] < 0)
        {
            if (GameScreen.activeActor != null)
            {
                GameScreen.activeActor.park();
            }
            if (GameScreen.activeLayerA != null)
            {
                GameScreen.activeLayerA.release();
            }
            GameScreen.activeActor = GameScreen.extraLayerE;
            GameScreen.activeLayerA = GameScreen.backDoorActor;
            bEntered = true;
            nMode = 74;
        }
        if (bEntered)
        {
            // The alert goes to the new actor's cell, found with the same shift by 8 and then 4 as
            // in updateActorInput, and carries type 72 or 74 for the actor that took over.
            Actor.spawnAlert(GameScreen.activeActor.worldX >> 8 >> 4, GameScreen.activeActor.worldY >> 8 >> 4, nMode, 46, true);
        }
    }    


    // Opens (true) or closes (false) the in-game menu, remembering the state to return to
    static final void setPetMode(final boolean bOn) throws Exception
    {
        // Opens and closes must alternate: each open overwrites prevMenuAction with the current
        // state, and each close restores whatever it holds.
        if (bOn)
        {
            GameScreen.prevMenuAction = GameScreen.state;
            if (GameScreen.state == 42 || GameScreen.state == 44)
            {
                setState(45);
            }
            else
            {
                setState(35);
            }
        }
        else
        {
            setState(GameScreen.prevMenuAction);
        }
        // Checked after the switch, so it also covers closing to a saved state of 35 or 45. In a
        // menu state the selection returns to the top and channel 0 pauses; otherwise channel 0
        // resumes, a full redraw (127) is requested unless eventFlags[0] is 1, and needsRedraw2 is
        // cleared unless the saved state was 34.
        if (GameScreen.state == 35 || GameScreen.state == 45)
        {
            GameScreen.menuSelection = 0;
            GameScreen.needsRedraw2 = true;
            sound.pauseChannel(0);
        }
        else
        {
            if (GameScreen.eventFlags != null && GameScreen.eventFlags[0] != 1)
            {
                GameScreen.redrawFlags = 127;
            }
            if (GameScreen.prevMenuAction != 34)
            {
                GameScreen.needsRedraw2 = false;
            }
            sound.resumeChannel(0);
        }
        // Key states are cleared after every switch, so the press that changed the menu is not
        // read again by the next state.
        clearKeyStates();
    }
   
    /**
     * Set to 0 when the difficulty option is switched on; this method does not read it.
     */
    static int hintTimer2 = 0;

   
    /**
     * Runs one frame of the in-game menu: read input, apply the chosen option, draw, and only then
     * switch state, so this frame still shows the old screen. States 35 and 45 list five options
     * (six in 35 when extraOptionEnabled), and 36 and 46 are a two-row confirmation for option 1
     * or 4. Any other state returns at once.
     */
    static final void updateKennelMenu() throws Exception
    {
        if (GameScreen.state == 35 || GameScreen.state == 36 || GameScreen.state == 45 || GameScreen.state == 46)
        {
            // opt is the row count used both for the selection wrap-around and for drawing.
            final int numOptions = (GameScreen.state != 35 && GameScreen.state != 45) ? 2 : 5;
            final int opt = (GameScreen.extraOptionEnabled && GameScreen.state == 35) ? 6 : numOptions;
            int newState = -2;
            final int dir = getDirectionState(opt);
            if (GameScreen.state == 35 || GameScreen.state == 45)
            {
                // Input 3 or 4 also applies the option, but cases 0, 1, 4 and 5 still require dir
                // != 0, so left and right only toggle options 2 and 3; key 13's -1 counts as a
                // choice for cases 0, 1, 4 and 5.
                if (dir > 0 || GameScreen.inputs[3] < 0 || GameScreen.inputs[4] < 0)
                {
                    switch (GameScreen.menuSelection)
                    {
                        case 0:
                            if (dir != 0)
                            {
                                setPetMode(false);
                            }
                            break;
                        case 1:
                        {
                            if (dir != 0)
                            {
                                GameScreen.loadStep = 1;
                                newState = ((GameScreen.state == 45) ? 46 : 36);
                                break;
                            }
                            break;
                        }
                        case 4:
                        {
                            if (dir != 0)
                            {
                                GameScreen.loadStep = 4;
                                newState = ((GameScreen.state == 45) ? 46 : 36);
                                break;
                            }
                            break;
                        }
                        case 5:
                        {
                            if (GameScreen.extraOptionEnabled && dir != 0)
                            {
                                setState(37);
                                GameScreen.menuSelection = 0;
                            }
                            break;
                        }
                        case 3:
                        {
                            final int dir2 = getDirectionState(3);
                            if (dir2 > 0 || GameScreen.inputs[3] < 0 || GameScreen.inputs[4] < 0)
                            {
                                if (!GameScreen.switchFlag)
                                {
                                    // The flag is tested before it flips, so vibrate2 runs only
                                    // when the switch goes from off to on.
                                    vibrate2(400);
                                }
                                GameScreen.switchFlag = !GameScreen.switchFlag;
                                break;
                            }
                            break;
                        }
                        case 2:
                        {
                            // The old value is kept so the volume is reapplied only when the
                            // toggle changed it.
                            final int dzz = GameScreen.difficulty;
                            final int dir3 = getDirectionState(3);
                            if (dir3 > 0 || GameScreen.inputs[3] < 0 || GameScreen.inputs[4] < 0)
                            {
                                // Toggles between 0 and 2, which updateSoundVolume maps to volume
                                // 0 and 66.
                                if (GameScreen.difficulty == 0)
                                {
                                    GameScreen.difficulty = 2;
                                    hintTimer2 = 0;
                                }
                                else
                                {
                                    GameScreen.difficulty = 0;
                                }
                            }
                            updateSoundVolume();
                            if (dzz != GameScreen.difficulty)
                            {
                                sound.applyVolume(sound.volume, false);
                            }
                            if (GameScreen.difficulty > 0)
                            {
                                // lastPlayedMode is updated on every pass, so the sound plays only
                                // on the pass where difficulty becomes non-zero, and only in
                                // scenes 14 and 15; an exception from playSound is caught and
                                // printed so the menu keeps running.
                                if (GameScreen.lastPlayedMode != GameScreen.difficulty)
                                {
                                    System.out.println("play 1");
                                    try
                                    {
                                        System.out.println("KENNEL " + GameScreen.sceneId);
                                        if (GameScreen.sceneId == 14 || GameScreen.sceneId == 15)
                                        {
                                            sound.playSound(0, 6, 1, 100, 0);
                                        }
                                        else
                                        {
                                            System.out.println("$$$$$$$$$$$$ play sound woof low ");
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        System.out.println("excp 1 " + e.toString());
                                    }
                                    System.out.println("play 2");
                                }
                            }
                            GameScreen.lastPlayedMode = GameScreen.difficulty;
                            break;
                        }
                    }
                }
            }
            else if (GameScreen.state == 36 || GameScreen.state == 46)
            {
                // The confirmation reacts only to confirm (dir > 0): row 0 returns to its main
                // menu and row 1 acts on loadStep.
                if (dir > 0)
                {
                    switch (GameScreen.menuSelection)
                    {
                        case 0:
                        {
                            newState = ((GameScreen.state == 46) ? 45 : 35);
                            break;
                        }
                        case 1:
                        {
                            // From 46, option 1 leads to 47 and option 4 to 50; from 36, option 1
                            // leads to STATE_KENNEL and option 4 to 50. Going to 50 calls
                            // syncMode(false), and going to STATE_KENNEL first saves sceneId in
                            // lastRoom.
                            if (GameScreen.state == 46)
                            {
                                newState = ((GameScreen.loadStep == 1) ? 47 : 50);
                            }
                            else
                            {
                                newState = ((GameScreen.loadStep == 1) ? GameScreen.STATE_KENNEL : 50);
                            }
                            if (newState == 50)
                            {
                                syncMode(false);
                                break;
                            }
                            if (newState == GameScreen.STATE_KENNEL)
                            {
                                GameScreen.lastRoom = GameScreen.sceneId;
                            }
                            break;
                        }
                    }
                }
            }
            // Unlike drawSelectionPanel, the row pitch here is the width byte without the extra
            // pixel.
            final int optionHeight = GameScreen.font.widths[0] & 0xFF;
            GameScreen.g.setClip(0, 0, 240, 298);
            GameScreen.font.setStyle(1);
            if (GameScreen.state == 35 || GameScreen.state == 45)
            {
                drawBox(30, 111, 180, 76, 16777215, false);
                for (int i = 0; i < opt; ++i)
                {
                    if (i == GameScreen.menuSelection)
                    {
                        GameScreen.font.drawText(GameScreen.g, ">", 32, 113 + i * optionHeight, 20);
                    }
                    String s = null;
                    final int n7 = 113 + i * optionHeight;
                    // Text anchors 20, 24 and 17 equal the MIDP Graphics sums TOP|LEFT, TOP|RIGHT
                    // and TOP|HCENTER; values for options 2 and 3 use 24 at x 194.
                    int fmt = 20;
                    if (i == 2)
                    {
                        s = "";
                        s += ((GameScreen.difficulty > 0) ? "< " : "");
                        // String index 12 - difficulty / 2 gives 12 for difficulty 0 and 11 for 2;
                        // the "< " prefix appears when difficulty is non-zero and the " >" suffix
                        // when it is 0, so exactly one arrow shows.
                        s += sound.getString(12 - GameScreen.difficulty / 2);
                        s += ((GameScreen.difficulty == 0) ? " >" : "");
                        fmt = 24;
                    }
                    else if (i == 3)
                    {
                        s = "";
                        s += (GameScreen.switchFlag ? "< " : "");
                        // 0x0 | (cond ? 1 : 0) is just 0 or 1: switchFlag true shows "< " and
                        // string 11, false shows string 12 and " >".
                        s += sound.getString(11 + (0x0 | ((!GameScreen.switchFlag) ? 1 : 0)));
                        s += (GameScreen.switchFlag ? "" : " >");
                        fmt = 24;
                    }
                    if (s != null)
                    {
                        GameScreen.font.drawText(GameScreen.g, s, 194, n7, fmt);
                    }
                    // Each label is the string with the same index as its row, 0 to 5.
                    GameScreen.font.drawText(GameScreen.g, sound.getString(i), 46, n7, 20);
                }
            }
            else if (GameScreen.state == 36 || GameScreen.state == 46)
            {
                drawBox(30, 111, 180, 64, 16777215, false);
                // The title is string 10 centred at x 120, and the two rows start two lines lower.
                GameScreen.font.drawText(GameScreen.g, sound.getString(10), 120, 113, 17);
                for (int i = 0; i < opt; ++i)
                {
                    if (i == GameScreen.menuSelection)
                    {
                        GameScreen.font.drawText(GameScreen.g, ">", 97, 113 + (i + 2) * optionHeight, 20);
                    }
                    // Row 0 shows string 12 and row 1 string 11, the same pair used by option 3.
                    GameScreen.font.drawText(GameScreen.g, sound.getString(0 + 11 + (0x0 | ((i == 0) ? 1 : 0))), 120, 113 + (i + 2) * optionHeight, 17);
                }
            }
            // Entering the confirmation puts the selection on row 0 and requests a full redraw
            // unless eventFlags[0] is 1; returning to the main menu puts it back on loadStep, so
            // backing out of option 4 lands on row 4.
            if (newState != -2)
            {
                setState(newState);
                if (newState == 36 || newState == 46)
                {
                    GameScreen.menuSelection = 0;
                    if (GameScreen.eventFlags != null && GameScreen.eventFlags[0] != 1)
                    {
                        GameScreen.redrawFlags = 127;
                        return;
                    }
                }
                else if (newState == 35 || newState == 45)
                {
                    GameScreen.menuSelection = GameScreen.loadStep;
                }
            }
        }
    } 
   
    /**
     * Difficulty seen on the previous pass of the difficulty option, so its sound plays once per
     * change.
     */
    static int lastPlayedMode;
    
    
    static int menuBottomY;
    static int menuTopY;
    /**
     * bumpCount value that makes the petting session end later in the same call.
     */
    static final int BUMP_EXCEED = -2;
    static final int ACT_PET_DOG2 = 41;
    

    /**
     * Runs one frame of the petting screen: directions move a hand (playerX, playerY) inside hit
     * area 10, speech touches the area under it and sets one of its actions, and the toy input
     * ends the session. Pushing right past the area parks the hand at 158, 135, where speech
     * ending the press closes the session and any direction brings the hand back. Does nothing
     * while paused.
     */
    static final void updatePetInputs() throws Exception
    {
        if (GameScreen.paused)
        {
            return;
        }
        final int ax = GameScreen.menuAnchor[0];
        final int ay = GameScreen.menuAnchor[1];
        int mx = 0;
        int my = 0;
        boolean actionTriggered = false;
        GameScreen.petInputsActive = true;
        System.out.println("updatePetInputs=-=== PET_DOG");
        // Once the exit action SPEECH_PRESSED is set, every later call returns here; when
        // cutsceneActor reaches stateId 1 the actor is set waiting with actionTimer 10 and state2
        // goes to 0.
        if (Actor.action == SPEECH_PRESSED)
        {
            if (GameScreen.cutsceneActor.stateId == 1)
            {
                Actor.waiting = true;
                Actor.actionTimer = 10;
                setState2(0);
            }
            return;
        }
        // The toy input forces the exit only while cutsceneActor's stateId is above 5.
        if (GameScreen.inputs[INPUT_TOY] < 0 && GameScreen.cutsceneActor.stateId > 5)
        {
            GameScreen.bumpCount = BUMP_EXCEED;
        }
        // Once dogX passes 158 the menu bounds become 188 and 190 and clipPetsLeft is turned off;
        // nothing here sets them back.
        if (GameScreen.dogX > 158)
        {
            menuBottomY = 188;
            menuTopY = 190;
            clipPetsLeft = false;
        }
        // A pending bump replaces normal movement. With no direction at 1 or above, or a forced
        // exit: speech 1 plays hand animation 1 and waits, negative speech or BUMP_EXCEED ends the
        // session, other values keep waiting. With a direction held, the hand returns to column 2
        // of area 10 plus the anchor X, at the saved Y.
        if (GameScreen.bumpCount != -1)
        {
            if (GameScreen.inputs[INPUT_U] < 1 && GameScreen.inputs[INPUT_D] < 1 && GameScreen.inputs[INPUT_L] < 1 && GameScreen.inputs[INPUT_UL] < 1 && GameScreen.inputs[INPUT_DL] < 1 && GameScreen.inputs[INPUT_UR] < 1 && GameScreen.inputs[INPUT_DR] < 1 && GameScreen.inputs[INPUT_R] < 1 || GameScreen.bumpCount == BUMP_EXCEED)
            {
                if (GameScreen.inputs[INPUT_SPEECH] == 1 && GameScreen.bumpCount != BUMP_EXCEED)
                {
                    GameScreen.playerSprite.setAnimation(1);
                    return;
                }
                if (GameScreen.inputs[INPUT_SPEECH] < 0 || GameScreen.bumpCount == BUMP_EXCEED)
                {
                    Actor.setAction(SPEECH_PRESSED);
                    // 0xB sets redraw bits 0, 1 and 3; the hand and cursor are hidden, the bump is
                    // cleared and ballActor gets a pending value of 1.
                    GameScreen.redrawFlags |= 0xB;
                    GameScreen.playerSprite.animIndex = -1;
                    GameScreen.cursorSprite.animIndex = -1;
                    GameScreen.bumpCount = -1;
                    GameScreen.ballActor.pending = 1;
                }
                return;
            }
            else
            {
                GameScreen.playerX = GameScreen.petHitAreas[10][2] + ax;
                GameScreen.playerY = GameScreen.bumpCount;
                GameScreen.bumpCount = -1;
                return;
            }
        }
        // Directions are tested in a fixed order, so one applies per frame: straight moves step 12
        // pixels and diagonals 8 on each axis, about 11.3 in length.
        if (GameScreen.inputs[INPUT_U] >= 1)
        {
            actionTriggered = true;
            mx = 0;
            my = -12;
        }
        else if (GameScreen.inputs[INPUT_D] >= 1)
        {
            actionTriggered = true;
            mx = 0;
            my = 12;
        }
        else if (GameScreen.inputs[INPUT_L] >= 1)
        {
            actionTriggered = true;
            mx = -12;
            my = 0;
        }
        else if (GameScreen.inputs[INPUT_R] >= 1)
        {
            actionTriggered = true;
            mx = 12;
            my = 0;
        }
        else if (GameScreen.inputs[INPUT_UL] >= 1)
        {
            actionTriggered = true;
            mx = -8;
            my = -8;
        }
        else if (GameScreen.inputs[INPUT_UR] >= 1)
        {
            actionTriggered = true;
            mx = 8;
            my = -8;
        }
        else if (GameScreen.inputs[INPUT_DL] >= 1)
        {
            actionTriggered = true;
            mx = -8;
            my = 8;
        }
        else if (GameScreen.inputs[INPUT_DR] >= 1)
        {
            actionTriggered = true;
            mx = 8;
            my = 8;
        }
        else if (GameScreen.inputs[INPUT_SPEECH] == 1 || (GameScreen.inputs[INPUT_SPEECH] > 1 && GameScreen.cutsceneActor.isFacing(0)))
        {
            actionTriggered = true;
            final int area = 0;
            int[] entry = null;
            boolean hit;
            int i;
            // Find the area under the hand; falls back to the last one
            for (i = 0; i < 11; ++i)
            {
                entry = GameScreen.petHitAreas[area + i];
                // Areas are tested relative to menuAnchor; if none matches, the loop ends with i =
                // 11 and entry still holding area 10.
                hit = rectContainsPoint(entry, GameScreen.playerX - ax, GameScreen.playerY - ay);
                if (hit)
                {
                    break;
                }
            }
            // Columns from 4 on hold the area's actions, one picked through sound.randomRange(0,
            // 3), and column 7 the hand animation.
            int action = entry[4 + sound.randomRange(0, 3)];
            // A new area starts a streak of -5 for action 49 or 5 for any other; touches on the
            // same area step it toward 0. Non-zero values adjust Actor value 6 by streak * 30:
            // five touches on one area give 150, 120, 90, 60, 30, then nothing, and with action 49
            // -150 up to -30.
            if (action == 49)
            {
                if (GameScreen.lastSelectedSlot != i)
                {
                    GameScreen.bestScore = -5;
                }
                else
                {
                    GameScreen.bestScore = ((GameScreen.bestScore < 0) ? (GameScreen.bestScore + 1) : 0);
                }
            }
            else if (GameScreen.lastSelectedSlot != i)
            {
                GameScreen.bestScore = 5;
            }
            else
            {
                GameScreen.bestScore = ((GameScreen.bestScore > 0) ? (GameScreen.bestScore - 1) : 0);
            }
            GameScreen.lastSelectedSlot = i;
            if (GameScreen.bestScore != 0)
            {
                Actor.adjustValue(6, GameScreen.bestScore * 30);
            }
            Actor.setAction(action);
            GameScreen.playerSprite.setAnimation(entry[7]);
        }
        else
        {
            if (GameScreen.inputs[INPUT_SPEECH] < 0)
            {
                // Negative speech plays hand animation 0 and draws sound.randomRange(0, 4): 0 to 3
                // select actions 38, 44, ACT_PET_DOG2 and 51, and any other result leaves the
                // action as it is.
                GameScreen.playerSprite.setAnimation(0);
                final int choice;
                if ((choice = sound.randomRange(0, 4)) == 0)
                {
                    Actor.setAction(38);
                }
                else if (choice == 1)
                {
                    Actor.setAction(44);
                }
                else if (choice == 2)
                {
                    Actor.setAction(ACT_PET_DOG2);
                }
                else if (choice == 3)
                {
                    Actor.setAction(51);
                }
            }
            else if (GameScreen.inputs[INPUT_SPEECH] == 0)
            {
                // With speech at 0 the hand returns to animation 0, and action 38 becomes 51 once
                // cutsceneActor reaches stateId 9.
                if (GameScreen.playerSprite.animIndex != 0)
                {
                    GameScreen.playerSprite.setAnimation(0);
                }
                if (Actor.action == 38 && GameScreen.cutsceneActor.stateId == 9)
                {
                    Actor.setAction(51);
                }
            }
            else if (GameScreen.inputs[INPUT_SPEECH] > 1)
            {
                // Holding speech above 1 while cutsceneActor is not facing 0 still counts as
                // activity for the idle hint.
                actionTriggered = true;
            }
        }
        // Same idle handling as updateActorInput, but the hint here is cursor animation 8.
        if (actionTriggered)
        {
            if (GameScreen.cursorSprite.animIndex != -1)
            {
                GameScreen.cursorSprite.animIndex = -1;
                GameScreen.idleTimer = 60;
            }
        }
        else
        {
            --GameScreen.idleTimer;
            if (GameScreen.idleTimer < 0)
            {
                GameScreen.cursorSprite.setAnimation(8);
            }
        }
        // A step that leaves area 10 is undone unless it has a rightward part; then the previous Y
        // goes into bumpCount and the hand is parked at 158, 135 for the bump branch on the next
        // call. A hand at X 200 stepping left to 188 outside the area is put back at 200.
        if (mx != 0 || my != 0)
        {
            GameScreen.playerX += mx;
            GameScreen.playerY += my;
            boolean hit;
            if (!(hit = rectContainsPoint(GameScreen.petHitAreas[10], GameScreen.playerX - ax, GameScreen.playerY - ay)))
            {
                if (mx > 0)
                {
                    GameScreen.bumpCount = GameScreen.playerY - my;
                    GameScreen.playerX = 158;
                    GameScreen.playerY = 135;
                    return;
                }
                final int vtextAlignment = mx * -1;
                final int undershoot = my * -1;
                GameScreen.playerX += vtextAlignment;
                GameScreen.playerY += undershoot;
            }
        }
    }
   
    /**
     * Indices into inputs; UL, UR, DL and DR are slots 7, 8, 9 and 10, the same slots
     * updateActorInput reads for its directional animations.
     */
    static final int INPUT_U = 1;
    static final int INPUT_D = 2;
    static final int INPUT_L = 3;
    static final int INPUT_R = 4;
    static final int INPUT_UL = 7;
    static final int INPUT_DL = 9;
    static final int INPUT_UR = 8;
    static final int INPUT_SPEECH = 5;
    static final int INPUT_DR = 10;
    static final int INPUT_TOY = 6;
   
    /**
     * An Actor.action value, not an input index: setting it ends the petting session, and
     * updatePetInputs returns early while it holds.
     */
    static final int SPEECH_PRESSED = 36;
}
