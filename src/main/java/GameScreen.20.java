/*
 * Turns touch-screen pointer events into region hits and simulated key input for a game canvas.
 * Each screen or scene registers rectangular touch regions in spriteList through the register and
 * show methods. The pointer callbacks record the topmost region under the pointer in activeDialog,
 * and the touch and handle methods later read it once through getTouchedRegionId. The result
 * becomes a key code queued in nameKeyAction, which pointerReleased replays as a press and
 * release, or it is written into keyStates slots. startGame rebuilds the regions only when the
 * popup type or related markers change, and updatePopup2 sends each touch to the handler for the
 * current popup or scene.
 */
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Current screen or scene code; several pointer paths behave differently in states 22, 33, 35,
	 * 45 and 51.
	 */
	static int state;
	static long frameTime;
	static String statusText;
	static int cheatState;
	static boolean canSleep;
	static int menuSelection;
	static SpriteSheet font;
	static boolean hasSaveData;
	static int frameIndex;
	static int actionCount;
	static byte[] actionData;
	static int popupType;
	static int selectedOption;
	static int cameraY;
	static Actor hudLayer;
	static int cooldown;
	static String playerName;
	static int coinCount;
	static boolean endingShown;
	static int clockMinutes;
	static int clockHour;
	static int clockMinute;
	static int colWidth;
	static int columnCount;
	static int handDxMinute;
	static int bonusTimer;
	static SpriteNode bossSprite2;
	static int accelVelocity;
	static int chainIndex;
	static boolean coinFlag;
	static int coinStep;
	static SpriteNode cursorSprite2;
	static int targetX;
	static int targetY;
	static int actionOffsetY;
	static SpriteNode playerSprite;
	static int playerX;
	static int playerY;
	static int jumpCount;
	static int jumpHeight;
	static int aimY;
	static int bumpCount;
	static int bestScore;
	static int comboCount2;
	static int[][] animationTable;
	static byte[] costTable2;
	static int balanceStep;
	static int actionCode;
	static int beamWidth;
	static int beamHeight;
	static int[][] dirRects;
	static byte[] collected;
	static byte[] gymBuffer;
	static int cameraMode;
	static boolean followingPath;
	static int sceneId;
	static int clipX;
	static int clipY;
	static int clipW;
	static int clipH;
	static boolean paused;
	static byte[] keyStates;
	static int lastState;
	/**
	 * Registered touch regions in the order they were added; later entries are tested first, so
	 * they sit on top.
	 */
	static Vector spriteList = new Vector(10);
	/**
	 * Region picked by the latest press or drag; getTouchedRegionId returns it once and then
	 * clears it.
	 */
	static Dialog activeDialog = null;
	static int menuBottomY;
	static int menuTopY;
	static int finalCounter;
	static boolean clipPetsLeft;
	static boolean fireHeld2;
	static int keyReleaseFlag = 0;
	static int heldKey = 0;
	/**
	 * Key code to replay on pointer release; 0 means none queued.
	 */
	static int nameKeyAction = 0;
	static boolean leftArrowLit = false;
	static boolean rightArrowLit = false;
	static boolean isBlocked = false;
	static int regionIndex = -1;
	static boolean isPauseToggle = false;
	static boolean inputLocked = false;
	static int idleCounter = 0;
	static boolean dragEnabled = true;
	static boolean dragStarted = false;
	static long dragStartMs = 0L;
	static Dialog draggedRegion = null;
	/**
	 * frisbeeTargetX/Y are compared with frisbeePrevX/Y in updateEntity, which shifts the stored
	 * pointer by any change between calls.
	 */
	static int frisbeeTargetX;
	static int frisbeeTargetY;
	static int frisbeePrevX;
	static int frisbeePrevY;
	static int entityType;
	static int dogX;
	static int dogY;
	static int activeStateCode;
	static boolean isAirborne;
	static boolean frisbeeVisible;
	static boolean auxFlag;
	static boolean prevHasPopup;
	static int frisbeeStartX;
	static int frisbeeStartY;
	static int frisbeeLastX;
	static int frisbeeLastY;
	static int frisbeeWidth;
	static int hitX;
	static int hitY;
	static int trickCount;
	static int educateCount;
	/**
	 * When true, the next registerActions adds region 10 and then clears this flag.
	 */
	static boolean pointerHeld;
	static boolean frisbeeThrowing = false;
	/**
	 * Hold strength written into keyStates[5] while fire is held, capped at 126.
	 */
	static byte fireLevel = 0;
	/**
	 * Counts updateEntity calls since the last press, capped at 4; pointerPressed only bumps
	 * finalCounter while it is below 4.
	 */
	static int frisbeeTicks;
	static boolean hitFlag;
	static int lastPopupType;
	/**
	 * Counts updatePopup2 calls in the prompt popup; startGame resets it to 0.
	 */
	static int promptStep = 0;
	static boolean hasMarker = false;
	static boolean lastMarker = true;
	static int cardOffsetX;
	static int cardLastX;

	/**
	 * Touches at y 279..297 act as soft keys: x below 50 queues -6, x above 190 queues -7, unless
	 * the current state excludes that key. Other touches at y 298 or less pick a region; lower
	 * touches go to onPointerPressed.
	 */
	protected final void pointerPressed(int pointerX, int pointerY) {
		if (isBlocked) {
			return;
		}

		inputLocked = false;
		// Keeps the pressed y until pointerReleased sets it back to 0.
		idleCounter = pointerY;

		if (pointerX < 50 && pointerY < 298 && pointerY > 278) {
			if (state != 35 && state != 45) {
				nameKeyAction = -6;
				leftArrowLit = true;
				isPauseToggle = true;
			}
		} else if (pointerX > 190 && pointerY < 298 && pointerY > 278) {
			if (state != 33) {
				nameKeyAction = -7;
				rightArrowLit = true;
			}
		} else {

			nameKeyAction = 0;
			leftArrowLit = false;
			rightArrowLit = false;

			if (pointerY <= 298) {
				Dialog hs = null;
				int i = 0;

				dragStarted = false;
				if (dragStarted && dragEnabled
						&& (System.currentTimeMillis() - dragStartMs > 500)) {
					draggedRegion = null;
					dragStarted = false;
					// Clear the selected dialog.
					activeDialog = null;
					return;
				}
				fireHeld2 = true;
				clipPetsLeft = true;
				if (frisbeeTicks < 4)
					finalCounter++;
				frisbeeTicks = 0;
				menuBottomY = pointerX;
				menuTopY = pointerY;
				// hitX/hitY keep the tap point for one hit test in updateEntity, which clears them
				// afterwards.
				hitX = menuBottomY;
				hitY = menuTopY;

				// Clear currently selected dialog
				if (state != 33) {
					activeDialog = null;
					draggedRegion = null;
				}
				// Pick the topmost region under the pointer
				for (i = spriteList.size() - 1; i >= 0; i--) {
					hs = (Dialog) spriteList.elementAt(i);

					if (hs.containsPoint(pointerX, pointerY)) {
						activeDialog = hs;
						draggedRegion = hs;
						regionIndex = i;
						break;
					}
				}
				// Called only after the region pick so it sees the new activeDialog.
				touchStateChanged();

			} else {
				onPointerPressed(pointerX, pointerY);
			}
		}

		if (state == 22)
			InputHandler.onPointerPressed(pointerX, pointerY);
		if (state == 51)
			IntroScreen.onPointerPressed(pointerX, pointerY);

	}

	/**
	 * Same soft-key band as pointerPressed; elsewhere on the play area the drag re-picks a region
	 * on each move while dragEnabled is set.
	 */
	protected final void pointerDragged(int pointerX, int pointerY) {
		if (isBlocked) {
			return;
		}

		inputLocked = true;

		if (pointerX < 50 && pointerY < 298 && pointerY > 278) {
			if (state != 35 && state != 45) {
				nameKeyAction = -6;
				leftArrowLit = true;
				isPauseToggle = true;
			}
		} else if (pointerX > 190 && pointerY < 298 && pointerY > 278) {
			if (state != 33) {
				nameKeyAction = -7;
				rightArrowLit = true;
			}
		} else {
			leftArrowLit = false;
			rightArrowLit = false;

			if (pointerY > 298) {
				onPointerDragged(pointerX, pointerY);
			} else {

				if (!dragStarted) {
					// Stamp is taken only on the first move of a drag, so it marks when the drag
					// began.
					dragStartMs = System.currentTimeMillis();
				}
				dragStarted = true;

				if (dragEnabled) {
					menuBottomY = pointerX;
					menuTopY = pointerY;
					Dialog hs = null;
					int i;

					// Clear currently selected dialog
					if (state != 33) {
						activeDialog = null;
						draggedRegion = null;
						nameKeyAction = 0;
					}
					// Pick the topmost region under the pointer that is not
					// already the dragged one.
					for (i = spriteList.size() - 1; i >= 0; i--) {
						hs = (Dialog) spriteList.elementAt(i);

						// Only in state 33 is draggedRegion still set here, so the drag moves on
						// to the next region beneath the one already held.
						if (hs.containsPoint(pointerX, pointerY)
								&& hs != draggedRegion) {
							activeDialog = hs;
							draggedRegion = hs;
							regionIndex = i;
							break;
						}
					}
					touchStateChanged();
				}
			}
		}

		if (state == 22)
			InputHandler.onPointerDragged(pointerX, pointerY);

	}

	/**
	 * Replays any queued soft-key or menu key as a keyPressed then keyReleased pair, so a touch
	 * acts like one key tap.
	 */
	protected final void pointerReleased(int x, int y) {
		if (isBlocked) {
			return;
		}

		idleCounter = 0;

		leftArrowLit = false;
		rightArrowLit = false;
		isPauseToggle = false;
		inputLocked = false;

		if (nameKeyAction != 0) {
			keyPressed(nameKeyAction);
			keyReleased(nameKeyAction);
			nameKeyAction = 0;
		}
		if (heldKey != 0) {
			keyReleased(heldKey);
		}

		// Only a release above y 298 ends the fire hold and the region index; lower releases leave
		// both set.
		if (y < 298) {
			regionIndex = -1;
			fireHeld2 = false;
		}
		keyReleaseFlag = 0;

		if (state == 22)
			InputHandler.onPointerReleased(x, y);
		if (state == 51)
			IntroScreen.onPointerReleased(x, y);
	}

	/**
	 * The two soft-key regions, ids 0 and 1, are re-added after every clear, so each screen keeps
	 * them.
	 */
	public static final void clearRegions() {
		spriteList.removeAllElements();
		registerSoftKeys();
		System.gc();
	}

	public static final void addRegion(int x, int y, int w, int h, int id) {
		System.out.println("ADDING X:" + x + " Y:" + y + " W:" + w + " H:" + h
				+ " ID:" + id);

		// Adding a region also drops any pending pick, since it may refer to the old layout.
		Dialog q = new Dialog(x, y, w, h, id);
		spriteList.addElement(q);
		activeDialog = null;
	}

	/**
	 * Returns -1 when nothing was touched; a hit is consumed, so a second call in the same frame
	 * returns -1.
	 */
	public static final int getTouchedRegionId() {
		int result = -1;
		if (activeDialog != null) {
			result = activeDialog.id;
			activeDialog = null;
		}
		return result;
	}

	static final void registerSoftKeys() {
		System.out.println("registerSotfKey");
		// Both rectangles lie at negative y.
		addRegion(240, -15, 10, 10, 0);
		addRegion(-20, -15, 10, 10, 1);
	}

	static final void registerPressAnyKey() {
		System.out.println("registerPressAnyKey");
		addRegion(0, 0, 225, 283, 2);
	}

	final void onMainMenuTouch() {
		int touchedId;
		if ((touchedId = getTouchedRegionId()) != -1) {
			nameKeyAction = 53;
		}

	}

	final void showMainMenu() {
		clearRegions();

		int i,
		j,
		k,
		l = 0;
		int menuItems = 0;
		int entryHeight = 0;

		// Row height is the first font size byte read as unsigned plus 1; with 15 the rows start
		// at y 184, 200, 216, 232 and, with the extra entry, 248.
		entryHeight = (font.sizes[0] & 0xff) + 1;

		if (InputHandler.hasExtraMenuEntry())
			menuItems = 5;
		else
			menuItems = 4;

		for (l = 0; l < menuItems; l++) {
			i = /* X */37;
			j = /* Y */184 + l * entryHeight;
			k = /* W */226;
			addRegion(i, j, k, entryHeight, 2 + l);
			System.out.println("MAIN_MENU_ENTRY_AMOUNT==" + l);
		}
		System.out.println("registerMainMenu");
	}

	/**
	 * Ids 2..6 select entry id-2 and queue key 53, Canvas.KEY_NUM5 in MIDP; pointerReleased then
	 * replays it as a tap.
	 */
	final void handleMainMenuTouch() {
		int touchedId;
		touchedId = getTouchedRegionId();
		System.out.println("touch main menu  m_menuSel" + menuSelection
				+ " sId " + touchedId + " INDEX " + 2);
		switch (touchedId) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6: {
			nameKeyAction = 53;
			menuSelection = touchedId - 2;
			System.out.println("In Main Menu Touched==" + menuSelection);
		}
			break;
		}
	}

	final void showOptionMenu() {
		clearRegions();
		int i,
		j,
		k,
		l = 0;
		int menuItems = 0;
		int entryHeight = 0;

		entryHeight = (font.sizes[0] & 0xff) + 1;
		menuItems = 3;

		for (l = 0; l < menuItems; l++) {
			i = /* X */37;
			j = /* Y */184 + l * entryHeight;
			k = /* W */226;
			addRegion(i, j, k, entryHeight, 2 + l);
			System.out.println("MAIN_MENU_ENTRY_AMOUNT==" + l);
		}
		System.out.println("registerOptionMenu");
	}

	/**
	 * Entry 1 queues key 52 when save data exists and 54 when it does not; entries 0 and 2 queue
	 * 53.
	 */
	final void handleMenuSelect() {
		int touchedId;
		switch (touchedId = getTouchedRegionId()) {
		case 2:
			menuSelection = touchedId - 2;
			nameKeyAction = 53;
			break;

		case 3:
			menuSelection = touchedId - 2;
			if (hasSaveData)
				nameKeyAction = 52;
			else
				nameKeyAction = 54;
			break;

		case 4:
			nameKeyAction = 53;
			menuSelection = touchedId - 2;
			break;
		}
	}

	final void showMainMenuQuit() {
		clearRegions();

		int i,
		j,
		k,
		l = 0;
		int menuItems = 2;
		int entryHeight = 0;

		entryHeight = (font.sizes[0] & 0xff) + 1;

		for (l = 0; l < menuItems; l++) {
			i = /* X */7;
			// Rows start two entry heights below y 144, so row 0 sits at 144 + 2 * height.
			j = /* Y */144 + (l + 2) * entryHeight;
			k = /* W */230;
			addRegion(i, j, k, entryHeight, 2 + l);
			System.out.println("MAIN_MENU_ENTRY_AMOUNT==" + l);
		}
		System.out.println("registerMainMenuQuit");
	}

	final void handleMenuTouchB() {
		int touchedId;
		switch (touchedId = getTouchedRegionId()) {
		case 2:
		case 3:
			nameKeyAction = 53;
			menuSelection = touchedId - 2;
			break;
		}
	}

	final void showMainMenuAlt() {
		clearRegions();
		// This layout uses the raw font height, with no extra pixel between rows.
		final int spacing = (font.sizes[0] & 0xff);
		int menuItems = 2;

		// States 35 and 45 get five rows, ids 2..6; other states get two.
		if (state == 35 || state == 45)
			menuItems = 5;

		for (int i = 0; i < menuItems; i++) {
			int y = /* Y */113 + i * spacing;
			addRegion(30, y, 180, spacing, 2 + i);
		}
		System.out.println("registerMainMenu");
	}

	/**
	 * Ids 2..6 all select entry id-2 and queue key 53.
	 */
	final void handleMenuTouchC() {
		int touchedId;
		switch (touchedId = getTouchedRegionId()) {
		case 2:
		case 3:
		case 6:
			nameKeyAction = 53;
			menuSelection = touchedId - 2;
			break;
		case 4: {
			nameKeyAction = 53;
			menuSelection = touchedId - 2;
		}
			break;
		case 5: {
			nameKeyAction = 53;
			menuSelection = touchedId - 2;
		}
			break;
		}
	}

	final void showMainMenuAlt2() {
		clearRegions();
		final int spacing = (font.sizes[0] & 0xff);
		int menuItems = 2;

		if (state == 35 || state == 45)
			menuItems = 5;

		for (int i = 0; i < menuItems; i++) {
			// Same as showMainMenuAlt but shifted down two rows.
			int y = /* Y */113 + (i + 2) * spacing;
			addRegion(30, y, 180, spacing, 2 + i);
		}
		System.out.println("registerMainMenu");
	}

	final void handleMenuTouchD() {
		int touchedId;
		switch (touchedId = getTouchedRegionId()) {
		case 2:
		case 3:
			nameKeyAction = 53;
			menuSelection = touchedId - 2;
			break;
		}
	}

	static final void showPopUp() {
		clearRegions();
		System.out.println("registerPopUp");
		addRegion(0, 0, 225, 283, 2);
	}

	/**
	 * Maps soft-key ids 0 and 1 to keyStates slots 13 and 14 and the full-screen region 2 to slot
	 * 5, each set to -1.
	 */
	final void handleKeyTouch() {
		int touchedId;
		switch (touchedId = getTouchedRegionId()) {
		case 0:
			keyStates[13] = -1;
			break;
		case 1:
			keyStates[14] = -1;
			break;

		case 2: {
			keyStates[5] = -1;
		}
			break;
		}
	}

	final void startGame() {
		System.out.println("registerStartGame----------");
		// A change in frisbee visibility since the last updatePopup2 forces the regions to be
		// rebuilt below.
		if (prevHasPopup != frisbeeVisible) {
			lastPopupType = -2; // reset for every change
		}
		// register touch points only if there has been a change
		if (lastPopupType != popupType) {
			switch (popupType) {
			case 1: {
				if (sceneId == 8// SCENE_GYM_TRICKS
				) {
					System.out
							.println("$$$$$$$$$$$$$$$$$$m_sceneIdx==SCENE_GYM_TRICKS");
					registerTrickCardLayout();
				} else {
					System.out.println("$$$$$$$$$$$$$$$$else ");
					registerPrompt();
				}
			}
				break;

			case 9: {

				System.out.println("$$$$$$$$$$$$$$$$POPUP_TYPE_PROMPT ");
				// Regions for the name prompt are added later by updatePopup2 once promptStep
				// reaches 1.
				promptStep = 0;

				break;
			}
				default: {
						switch (sceneId) {

						case 6: // SCENE_RACE
							registerRunning();
							break;
						case 7: // SCENE_OBSTACLE_RACE
							registerRunning();
							break;

						case 10// SCENE_EDUCATE
						: {

							// The card layout is rebuilt only when the marker or card offset has
							// moved.
							if ((lastMarker != hasMarker)
									|| (cardLastX != cardOffsetX)) {

								registerTrickCard();
							}

						}
							break;

						case 9: // SCENE_FRISBEE

							registerFrisbee();

							break;

						case 8: // SCENE_GYM_TRICKS

							if ((lastMarker != hasMarker)
									|| (cardLastX != cardOffsetX)) {

								registerTrickCardLayout();
							}

							break;

						case 5: // SCENE_POOL
							break;

						case 13: // SCENE_LONG_JUMP
							registerRunning();
							break;

						case 12: // SCENE_SLALOM_RACE

							registerRunningScene();
						break;

						case 16: // SCENE_GYM_EQUILIBRIUM
							registerBalanceBeam();
							break;

						default:
							registerActions();

							break;
						}
					}
					break;
			}
		} // end if(m_lastPopupType != m_popupType)

		// Remembering the type makes the next call skip registration unless the type changes or a
		// caller sets lastPopupType to a sentinel.
		lastPopupType = popupType;
	}

	final void updatePopup2() {
		prevHasPopup = frisbeeVisible;
		System.out.println("m_popupType = " + popupType);
		switch (popupType) {
		case 1: {
			System.out.println("------ POPUP_TYPE_SELECT");
			if (sceneId == 8/* SCENE_GYM_TRICKS */) {
				trickCount++;
				if (trickCount == 3) {
					registerTrickCardLayout();
				} else
					touchTrickCardButtons();
			} else {
				System.out.println("------ POPUP_TYPE_SELECT ---else");
				handlePromptTouch();
			}
		}
			break;

		case 9: {
			System.out.println("------ POPUP_TYPE_PROMPT");
			// promptStep is 0 on the first call after startGame, so the name keys are registered
			// on the second call.
			if (promptStep == 1)
				registerPetNameKeys();
			handlePetNameTouch();
			++promptStep;
			break;
		}

		default: {
			System.out.println("------ default m_sceneIdx :" + sceneId);

			switch (sceneId) {
			case 6: // SCENE_RACE
				System.out.println("SCENE_RACE");
				touchRace();
				break;
			case 10: // SCENE_EDUCATE
				System.out.println("SCENE_EDUCATE");
				if (educateCount == 3) {
					registerTrickCard();
				} else
					touchTrickCard();

				educateCount = educateCount + 1;
				// The sentinels make the next startGame rebuild regions for this scene.
				lastState = -2;
				lastPopupType = -3;
				lastMarker = hasMarker;
				break;

			case 16: // SCENE_GYM_EQUILIBRIUM
				System.out.println("SCENE_GYM_EQUILIBRIUM");
				touchBalanceBeam();
				break;

			case 5: // SCENE_POOL
				System.out.println("SCENE_POOL");
				handleIdleTimeout();
				break;

			case 8: // SCENE_GYM_TRICKS
				System.out.println("SCENE_GYM_TRICKS");
				touchTrickCardButtons();
				lastState = -2;
				lastPopupType = -3;
				lastMarker = hasMarker;
				break;
			case 9: // SCENE_FRISBEE
				System.out.println("SCENE_FRISBEE");
				touchFrisbee();
				break;
			case 7: // SCENE_OBSTACLE_RACE
				System.out.println("SCENE_OBSTACLE_RACE");
				updateRunningFire();
				break;

			case 13: // SCENE_LONG_JUMP
				System.out.println("SCENE_LONG_JUMP");
				touchRunning();
				break;

			case 12: // SCENE_SLALOM_RACE
				System.out.println("SCENE_SLALOM_RACE");
				touchDogSmall();
				break;

			default:
				handleTouchAction();
				System.out.println("touchAction");
				break;
			}
		}
			break;
		}
	}

	/**
	 * Slots past actionCount get zero-size regions so ids 2 onward keep their slot index. Slot i
	 * is a 28x28 box at x 14 + 38i, y 257; slot 2 starts at x 90. With actionCount 0 no slot
	 * regions are added.
	 */
	final void registerActions() {
		System.out.println("registerAction");
		clearRegions();

		if (actionCount != 0) {
			int s = 0;
			int i = 0;
			for (; i < actionData.length; i++) {
				if (i >= actionCount) {
					addRegion(0, 0, 0, 0, 2 + i);
				} else {
					s = 38;
					addRegion(29 + i * s - 15, 240 + 17,
							s - 10, s - 10, 2 + i);
				}
			}
		}

		// Region 8 covers the clip rectangle while paused and the 240x229 play area otherwise.
		if (paused)
			addRegion(clipX, clipY, clipW, clipH, 8);
		else
			addRegion(0, 21, 240, 229, 8);

		// The zero-size region keeps id 9 registered while the frisbee is hidden.
		if (frisbeeVisible)
			addRegion(11, 105, 30, 100, 9);
		else
			addRegion(0, 0, 0, 0, 9);

		if (popupType == 8 || pointerHeld) {
			addRegion(frisbeeStartX, frisbeeStartY, frisbeeWidth, 25, 10);
			// Records where region 10 was placed.
			frisbeeLastX = frisbeeStartX;
			frisbeeLastY = frisbeeStartY;
			pointerHeld = false;
		}

	}

	/**
	 * Reads one touched id and turns it into keyStates values, then runs the hit and direction
	 * test and the fire-hold logic.
	 */
	final void handleTouchAction() {
		int touchedId;
		if ((touchedId = getTouchedRegionId()) != -1) {
			switch (touchedId) {
			case 0:
				keyStates[13] = -1;
				break;
			case 1:
				keyStates[14] = -1;
				break;

			case 10:
				keyStates[5] = -1;
				break;

			case 9:
				keyStates[5] = 1;
				break;

			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// A second touch on the already selected slot confirms it, when entityType is 1 or
				// 9 or hitFlag is set; a touch on another slot selects it.
				if (frameIndex == touchedId - 2
						&& (entityType == 1 || entityType == 9 || hitFlag)) {
					if (activeStateCode == 13 && entityType != 9 && !hitFlag) {
						keyStates[5] = -1;
					} else {
						keyStates[6] = -1;
						clipPetsLeft = true;
					}
				} else {
					if (!isAirborne)
						keyStates[13] = -1;
					frameIndex = touchedId - 2;
				}

				break;

			case 8: {
				if (activeStateCode == 13 && entityType == 1) {
					keyStates[11] = -1;
					// Returning here skips updateEntity, the hold logic and the reset of
					// frisbeeThrowing.
					return;
				}
				clipPetsLeft = true;
				frisbeeThrowing = true;
				fireLevel = 0;
				break;

			}

			default: {
				clipPetsLeft = false;
			}
				break;
			}
		}

		if (clipPetsLeft) {

			updateEntity();
		}
		// Handles the state for long holds
		if (activeStateCode == 15 || auxFlag) {
			if (fireHeld2) {
				keyStates[5] = fireLevel;
				++fireLevel;
				if (fireLevel > 126)
					fireLevel = 126;
			} else {
				if (fireLevel > 0) {

					keyStates[5] = -1;
				}

				fireLevel = 0;
			}
		}
		// frisbeeThrowing lasts only for the updateEntity call made in this same invocation.
		frisbeeThrowing = false;
	}

	/**
	 * Builds the entity's hit box from dogX/dogY, tests the last tap against it, then writes one
	 * direction slot in keyStates for where the pointer lies relative to the box.
	 */
	final void updateEntity() {
		int dx = 0;
		int dy = 0;
		int dw; // width
		int dh; // height

		// Past 4 calls with no new tap the tap counter is cleared.
		if (++frisbeeTicks > 4) {
			finalCounter = 0;
			frisbeeTicks = 4;
		}

		// Shifts the stored pointer against a target move, one axis per call with x first; prevX
		// 100 and targetX 110 lower menuBottomY by 10.
		if ((frisbeePrevX != frisbeeTargetX)
				|| (frisbeePrevY != frisbeeTargetY)) {
			if (frisbeePrevX < frisbeeTargetX) {
				menuBottomY -= frisbeeTargetX - frisbeePrevX;
			} else if (frisbeePrevX > frisbeeTargetX) {
				menuBottomY += frisbeePrevX - frisbeeTargetX;
			} else if (frisbeePrevY < frisbeeTargetY) {
				menuTopY -= frisbeeTargetY - frisbeePrevY;
			} else if (frisbeePrevY > frisbeeTargetY) {
				menuTopY += frisbeePrevY - frisbeeTargetY;
			}
		}
		System.out.println("CurrentEntity" + activeStateCode);
		// Move the entity position to the top-left corner of its hit box
		switch (activeStateCode)
		{

		// For state 15 the box is 22x20 and its corner is 20 left of and 22 above the entity
		// point.
		case 15: {
			dw = 22;
			dh = 20;

			dogX -= 20;
			dogY -= 22;
			System.out.println("Hihihihih");
			break;
		}
		case 13: {
			switch (entityType)
			{
			case 11: {
				dw = 37;
				dh = 35;

				dogX -= 16;
				dogY -= 25;
				break;
			}

			case 5:
			default: {
				dw = 30;
				dh = 33;

				dogX -= 14;
				dogY -= 8;
				break;
			}
			case 3: {

				dw = 26;
				dh = 33;
				dogX -= 13;
				dogY -= 13;
				break;
			}

			case 33:

				dw = 33;
				dh = 26;
				dogX -= 16;
				dogY -= 14;

				break;
			}
			break;
		}

		case 5:
		case 7:
		{
			dw = 20;
			dh = 20;
			dogX -= 10;
			dogY -= 36;
			break;
		}

		case 11:
		{
			dw = 20;
			dh = 20;
			dogX -= 10;
			dogY -= 28;
			break;
		}

		case 9:
		{
			dw = 20;
			dh = 20;
			dogX -= 10;
			dogY -= 36;
			break;
		}

		case 16:
		{
			dw = 18;
			dh = 16;
			dogX -= 9;
			dogY -= 29;
			break;
		}

		case 18:
		{
			dw = 30;
			dh = 16;
			dogX -= 10;
			dogY -= 29;
			break;
		}

		case 17:
		{
			dw = 28;
			dh = 25;
			dogX -= 9;
			dogY -= 13;
			break;
		}

		case 19:
		{
			dw = 30;
			dh = 25;
			dogX -= 10;
			dogY -= 8;
			break;
		}

		default:
		{
			dw = 30;
			dh = 33;
			dogX -= 14;
			dogY -= 8;
			break;
		}

		}

		// Any entityType other than 1 or 5 forces the state code to 13 for later calls.
		if (entityType != 1 && entityType != 5) {
			activeStateCode = 13;
		}

		// Pointers below y 250 return here, skipping the hit test, the direction output, the
		// clearing of hitX/hitY and the update of the previous target.
		if (menuTopY > 250) {
			return;
		}

		if (paused) {
			if (frisbeeThrowing)
				keyStates[5] = -1;
		}
		else if ((hitX > dogX) && (hitX < dogX + dw) && (hitY > dogY)
				&& (hitY < dogY + dh)) {

			if (hitFlag) {
				keyStates[5] = 1;
			} else if (frisbeeVisible) {
				keyStates[5] = 1;
			} else {
				keyStates[5] = -1;

			}
			finalCounter = 0;
			finalCounter = 0;
		}

		hitX = 0;
		hitY = 0;

		// Exactly one slot is set: 7 up-left, 1 above, 8 up-right, 3 left, 4 right, 9 down-left, 2
		// below, 10 down-right. For a box spanning x 50..80 and y 40..73, a pointer at (100, 60)
		// sets slot 4. A pointer inside or on an edge clears clipPetsLeft.
		if ((menuBottomY > dogX) && (menuBottomY < dogX + dw) && (menuTopY > dogY)
				&& (menuTopY < dogY + dh)) {
			clipPetsLeft = false;
		} else if ((menuBottomY < dogX) && (menuTopY < dogY)) {
			keyStates[7] = 1;
		} else if ((menuBottomY > dogX) && (menuBottomY < dogX + dw)
				&& (menuTopY < dogY)) {
			keyStates[1] = 1;
		} else if ((menuBottomY < dogX) && (menuTopY > dogY + dh)) {
			keyStates[9] = 1;
		} else if ((menuBottomY > dogX + dw) && (menuTopY < dogY)) {
			keyStates[8] = 1;
		} else if ((menuBottomY < dogX) && (menuTopY < dogY + dh)
				&& (menuTopY > dogY)) {
			keyStates[3] = 1;
		} else if ((menuBottomY > dogX + dw) && (menuTopY > dogY + dh)) {
			keyStates[10] = 1;
		} else if ((menuBottomY > dogX + dw) && (menuTopY > dogY)
				&& (menuTopY < dogY + dh)) {
			keyStates[4] = 1;
		} else if ((menuBottomY > dogX) && (menuBottomY < dogX + dw)
				&& (menuTopY > dogY + dh)) {
			keyStates[2] = 1;
		} else {
			clipPetsLeft = false;
		}
		frisbeePrevX = frisbeeTargetX;
		frisbeePrevY = frisbeeTargetY;
	}

	/**
	 * Two choices, each two font lines tall, stacked from y 238 with ids 2 and 3.
	 */
	static final void registerPrompt() {
		clearRegions();
		System.out.println("registerPrompt");
		int menuItems = 0;
		int entryHeight = 0;

		entryHeight = (font.sizes[0] & 0xff) * 2; // 2 lines
		menuItems = 2;

		final int createX = /* X */40;
		final int createY = /* Y */238;
		final int createW = /* W */160;

		int i = 0;
		int j = 0;

		for (; i < menuItems; i++) {
			j = createY + i * entryHeight;
			addRegion(createX, j, createW, entryHeight, 2 + i);
		}

	}

	/**
	 * Stores the touched choice as 0 or 1 and queues key 53 to confirm it.
	 */
	final void handlePromptTouch() {
		System.out.println("touchPrompt");
		int touchedId;
		switch (touchedId = getTouchedRegionId()) {
		case 2:
		case 3:
			System.out.println("m_popupSel" + selectedOption);
			selectedOption = touchedId - 2;
			nameKeyAction = 53;
			break;
		}
	}

}
