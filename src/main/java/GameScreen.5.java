/*
 * Runs the scripted story layer of a MIDP game canvas. runEvents decodes packed 9-byte event
 * records from byteTable; one record can open a popup, advance stage, spawn an effect and aim the
 * camera. updateMode opens minigame popups for the current scene and picks camera targets from
 * animSpeed, while syncMode rolls stage back or forward on entering a room. initSlots must run
 * before spawnSlot, which claims the first free entry of sixteen parallel slot arrays. All state
 * is static and shared by these methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	static long frameTime;
	static int gameState;
	static String statusText;
	static SpriteSheet[] sprites2;
	static byte[] bufferB;
	static byte[] bufferB2;
	static Image backBuffer;
	static Graphics backBuffer2;
	static int redrawFlags;
	static int animFrame;
	static int actionCount;
	static boolean busy;
	static int stage;
	/**
	 * Lags behind stage: it catches up only when announceNext is consumed or a requirement check
	 * passes, and updateMode keys its camera cases on it.
	 */
	static int animSpeed;
	/**
	 * Holds the animSpeed value for which the random bit-3 popup last fired, so that popup fires
	 * once per animSpeed value.
	 */
	static int animCount;
	/**
	 * While positive, runEvents does nothing and updateMode skips its camera section.
	 */
	static int cooldownTimer;
	static boolean fireHeld;
	static boolean announceNext;
	/**
	 * Offsets into byteTable, indexed by eventId - 1; each offset points at a record count
	 * followed by that many 9-byte records.
	 */
	static short[] enemyFrames;
	static byte[] byteTable;
	static int cooldown;
	static int coinCount;
	static boolean endingShown;
	/**
	 * An entry equal to 1 marks an item as collected; scene 0 counts the first 40 entries.
	 */
	static byte[] collected;
	static int selectedSlot;
	/**
	 * The next eight arrays are parallel and indexed by slot number; a slotState of 0 marks a slot
	 * as free.
	 */
	static SpriteNode[] sprites;
	static int[] slotState;
	static int[] slotX;
	static int[] slotY;
	static int[] slotFrame;
	static int[] slotType;
	static int[] slotTimer;
	static int[] colorFlags;
	static int effectCount;
	static int[] choiceIds;
	static int[] choiceValues;
	static int bestTime;
	static int selectedItem;
	static int lastSecond;
	static int difficulty2;
	static boolean bonusReady;
	static int energy;
	static int hunger;
	static int difficulty3;
	static int bonusPoints;
	static int contestPhase;
	static int sceneId;
	static int lastRoom;
	static Actor hero;
	static Actor dockUnit;
	static Actor extraLayerE;
	static Actor bossLayerB;
	static Actor bossLayerD;
	static Actor ballActor;
	static int frameCount;

	/**
	 * eventId is 1-based (eventId 3 reads enemyFrames[2]). fallback replaces any camera coordinate
	 * byte stored as 255.
	 */
	static final void runEvents(int eventId, int fallback) {
		if(cooldownTimer > 0) {
			return;
		}
		if(eventId - 1 >= enemyFrames.length) {
			return;
		}
		int offset = enemyFrames[eventId - 1];
		byte count = byteTable[offset];
		++offset;

		// each event record is 9 bytes long; only the first one matching the current stage runs
		for(int index = 0; index < count; ++index) {
			int base = offset + index * 9;
			int stageId;
			// The & 255 reads the stage byte as unsigned, so 255 works as a wildcard that matches
			// every stage.
			if((stageId = byteTable[base] & 255) != stage && stageId != 255) {
				continue;
			}

			byte flags;
			// Flag bits: bit 0 advances stage, bit 1 counts an action, bit 2 arms announceNext,
			// bit 3 shows a random popup and bits 4-5 choose an effect.
			int advance = (flags = byteTable[base + 1]) & 1;
			// Bit 3 shows the random popup and blocks further events through the 4500 cooldown.
			// animCount = animSpeed then stops it firing again until animSpeed changes; until then
			// the record is processed normally.
			if((flags >> 3 & 1) != 0 && animCount != animSpeed) {
				cooldownTimer = 4500;
				animCount = animSpeed;
				int variant = SoundPlayer.randomRange(0, 3);
				System.out.println("*************** open pupup 4***************");
				showPopup(0, 280 + variant, -1, 0, 5, 2, -1, -1);
				return;
			}

			if((flags >> 1 & 1) != 0) {
				++actionCount;
			}

			if((flags >> 2 & 1) != 0) {
				announceNext = true;
			}

			// Effect 1 and 2 pick one of two spawn positions. Effect 3 leaves both at 0 but still
			// spawns the sheet-58 effect.
			int effect = flags >> 4 & 3;
			int effectX = 0;
			int effectY = 0;
			if(effect == 1) {
				effectX = 38912;
				effectY = 47104;
			} else if(effect == 2) {
				effectX = 75776;
				effectY = 22528;
			}

			if(effect > 0) {
				spawnSlot(58, 0, 25, effectX, effectY, 0, 0, 0, 1);
			}

			// Little-endian 16-bit text id whose high byte stays signed. Bytes 0x2C,0x01 give 300,
			// while a high byte of 0x80 or more gives a negative id, which means no text.
			int textId = byteTable[base + 2] & 255 | byteTable[base + 3] << 8;
			byte duration = byteTable[base + 4];
			byte popupMode;
			// Low 3 bits set the popup style, and bit 3 gives choice 0 or -1. The top nibble minus
			// 1 picks the image, so 0 means none (-1).
			int style = (popupMode = byteTable[base + 5]) & 7;
			int choice = (popupMode >> 3 & 1) - 1;
			int imageId = (popupMode >> 4 & 15) - 1;
			int imageFrame = 0;
			// Selectors 0-8 map to a sheet and frame. Higher selectors pass through unchanged with
			// frame 0.
			switch(imageId) {
			case 0:
				imageId = 23;
				imageFrame = 1;
				break;
			case 1:
				imageId = 6;
				imageFrame = 21;
				break;
			case 2:
				imageId = 59;
				imageFrame = 0;
				break;
			case 3:
				imageId = 60;
				imageFrame = 0;
				break;
			case 4:
				imageId = 60;
				imageFrame = 1;
				break;
			case 5:
				imageId = 17;
				imageFrame = 0;
				break;
			case 6:
				imageId = 60;
				imageFrame = 2;
				break;
			case 7:
				imageId = 60;
				imageFrame = 3;
				break;
			case 8:
				imageId = 59;
				imageFrame = 1;
				break;
			default:
				break;
			}

			// With text, advancing is deferred through fireHeld and the popup marks the screen
			// busy. Without text, stage advances at once, and a pending announceNext makes
			// animSpeed catch up.
			if(textId > -1) {
				cooldown = choice;
				if(advance == 1) {
					fireHeld = true;
				}

				System.out.println("*************** open pupup 5***************");
				showPopup(0, textId, -1, 0, duration, style, imageId, imageFrame);
				busy = true;
			} else {
				if(advance == 1) {
					++stage;
				}

				if(announceNext) {
					animSpeed = stage;
					announceNext = false;
				}
			}

			byte cameraByte;
			// Camera byte: the low 3 bits give the mode, bits 3-6 pick the actor and bit 7 is
			// passed on as a flag. Actor 2 also sets redraw bits 0, 1 and 3.
			int cameraMode = (cameraByte = byteTable[base + 6]) & 7;
			int actorId = cameraByte >> 3 & 15;
			Actor target = null;
			switch(actorId) {
			case 1:
				target = dockUnit;
				break;
			case 2:
				target = extraLayerE;
				redrawFlags |= 0xb;
				break;
			case 3:
				target = hero;
				break;
			case 4:
				target = bossLayerB;
				break;
			case 5:
				target = ballActor;
				break;
			case 6:
				target = bossLayerD;
				break;
			default:
				break;
			}

			int cameraFlag = cameraByte >> 7 & 1;
			int cameraX;
			if((cameraX = byteTable[base + 7] & 255) == 255) {
				cameraX = fallback;
			}

			int cameraY;
			if((cameraY = byteTable[base + 8] & 255) == 255) {
				cameraY = fallback;
			}

			// Mode 0 leaves the camera alone, and mode 5 clears the target instead of setting one.
			if(cameraMode != 0) {
				if(cameraMode == 5) {
					clearCameraTarget();
					return;
				}

				setCameraTarget(cameraMode, target, cameraX, cameraY, cameraFlag);
			}

			return;
		}
	}

	/**
	 * In scene 0 with bonusReady set, it spawns the same effect as event effect 1, aims the camera
	 * and returns before anything else. The minigame popups below do not return, so the camera
	 * section still runs afterwards unless a cooldown is active.
	 */
	static final void updateMode() {
		if(sceneId == 0 && bonusReady) {
			spawnSlot(58, 0, 25, 38912, 47104, 0, 0, 0, 1);
			setCameraTarget(3, null, 9, 11, 1);
			return;
		}

		switch(sceneId) {
		case 6:
			System.out.println("**********************************");
			System.out.println("openMinigamePopup : INGAME_OLYMPICS_CONTEST_TITLE");
			System.out.println("**********************************");
			contestPhase = 0;
			bestTime = 0;
			selectedItem = 0;
			lastSecond = 0;
			openPopup(10, 244, difficulty3, 2, 245, 2);
			break;
		case 7:
			bestTime = 0;
			selectedItem = 0;
			lastSecond = 0;
			openPopup(10, 263, difficulty3, 6, 264, 2);
			break;
		case 8:
			System.out.println("****************open trick **************");
			System.out.println("**************** $$$$$$$$$$$ **************");
			openPopup(10, 221, hunger, 1, 222, 3);
			break;
		case 9:
			frameTime = 60000L;
			bestTime = 0;
			selectedItem = 0;
			lastSecond = 0;
			openPopup(10, 276, bonusPoints, 8, 277, 3);
			break;
		case 12:
			bestTime = 0;
			selectedItem = 0;
			lastSecond = 0;
			openPopup(10, 254, difficulty3, 4, 255, 3);
			break;
		case 13:
			selectedSlot = -1;
			// Scenes 13 and 16 reset the timing fields to -1 rather than 0.
			bestTime = -1;
			selectedItem = -1;
			lastSecond = -1;
			openPopup(10, 258, difficulty3, 5, 259, 3);
			break;
		case 16:
			bestTime = -1;
			selectedItem = -1;
			lastSecond = -1;
			openPopup(10, 266, difficulty3, 7, 267, 2);
			break;
		default:
			break;
		}

		if(cooldownTimer > 0) {
			return;
		}

		// A cameraMode of -1 means no change. Mode 3 uses both coordinates and mode 1 only
		// cameraX.
		int cameraMode = -1;
		int cameraX = -1;
		int cameraY = -1;
		int cameraFlag = 0;
		scene: switch(sceneId) {
		case 0:
			// Labelled breaks skip the shared camera at the end of case 0. Only animSpeed 27 and
			// 28 use a plain break, so only they reach the (3, 0, 8) target.
			switch(animSpeed) {
			case 5:
				cameraMode = 3;
				cameraX = 8;
				cameraY = 6;
				break scene;
			case 9:
				// Passes the negated current value of stat 2 to addStat.
				Actor.addStat(2, -Actor.stats[2]);
				break scene;
			case 11:
				Actor.addStat(1, -Actor.stats[1]);
				cameraMode = 1;
				cameraX = 1;
				break scene;
			case 13:
			case 46:
				cameraMode = 3;
				cameraX = 6;
				cameraY = 2;
				break scene;
			case 18:
			case 23:
			case 36:
			case 52:
			case 58:
			case 60:
			case 63:
				cameraMode = 3;
				cameraX = 10;
				cameraY = 13;
				break scene;
			case 27:
				Actor.addStat(4, -Actor.stats[4]);
				break;
			case 28:
				break;
			case 34:
			case 35:
				openPauseMenu(146, 2);
				break scene;
			case 37:
				openPauseMenu(144, 2);
				break scene;
			case 38:
			case 40:
				cameraMode = 1;
				cameraX = 4;
				break scene;
			case 51:
				openPauseMenu(148, 2);
				break scene;
			case 53:
				openPauseMenu(150, 2);
				break scene;
			case 56:
				{
					// Five or more collected items choose menu 154. Stage moves from 56 to 57 only
					// if it is still 56, so reopening the menu does not advance it twice.
					int found = 0;
					for(int index = 0; index < 40; ++index) {
						if(collected[index] == 1) {
							++found;
						}
					}
					if(found >= 5) {
						if(stage == 56) {
							++stage;
						}
						openPauseMenu(154, 2);
						break scene;
					}
					openPauseMenu(152, 2);
					break scene;
				}
			case 59:
				openPauseMenu(156, 2);
				break scene;
			case 61:
				{
					// Energy, difficulty3, hunger and bonusPoints must each be at least 2. On
					// success stage advances and animSpeed follows; case 62 runs the same check
					// without advancing and opens nothing on failure.
					int ready = 1;
					if(energy < 2) {
						ready = 0;
					}
					if(difficulty3 < 2) {
						ready = 0;
					}
					if(hunger < 2) {
						ready = 0;
					}
					if(bonusPoints < 2) {
						ready = 0;
					}
					if(ready != 0) {
						++stage;
						animSpeed = stage;
						openPauseMenu(161, 2);
						break scene;
					}
					openPauseMenu(158, 3);
					break scene;
				}
			case 62:
				{
					int ready = 1;
					if(energy < 2) {
						ready = 0;
					}
					if(difficulty3 < 2) {
						ready = 0;
					}
					if(hunger < 2) {
						ready = 0;
					}
					if(bonusPoints < 2) {
						ready = 0;
					}
					if(ready != 0) {
						openPauseMenu(161, 2);
					}
					break scene;
				}
			default:
				// While coinCount is positive, popup 288 shows on every call. Otherwise the ending
				// popup shows once, when stat states 6, 5 and 10 are all -3.
				if(coinCount > 0) {
					System.out.println("*************** open pupup 6***************");
					showPopup(0, 288, -1, 0, 10, 2, -1, -1);
					break scene;
				}
				if(!endingShown && Actor.statStates[6] == -3 && Actor.statStates[5] == -3 && Actor.statStates[10] == -3) {
					endingShown = true;
					System.out.println("*************** open pupup 7***************");
					showPopup(0, 287, -1, 0, 10, 1, -1, -1);
				}
				break scene;
			}
			cameraMode = 3;
			cameraX = 0;
			cameraY = 8;
			break;
		case 1:
			// The animSpeed switch below can override this stage-based camera choice.
			if(stage == 14 || stage == 15 || stage == 16 || stage == 17) {
				cameraMode = 1;
				cameraX = 2;
			}

			switch(animSpeed) {
			case 18:
			case 23:
			case 36:
			case 52:
			case 58:
			case 60:
			case 63:
				cameraMode = 3;
				cameraX = 5;
				cameraY = 1;
				break;
			case 27:
			case 35:
				cameraMode = 3;
				cameraX = 7;
				cameraY = 20;
				break;
			case 54:
				cameraMode = 1;
				cameraX = 5;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch(animSpeed) {
			case 23:
				actionCount = 4;
				cameraMode = 1;
				cameraX = 3;
				break;
			case 27:
			case 35:
			case 36:
			case 46:
			case 52:
			case 58:
			case 60:
				cameraMode = 3;
				cameraX = 4;
				cameraY = 0;
				break;
			case 54:
				cameraMode = 1;
				cameraX = 5;
				break;
			default:
				break;
			}
			break;
		case 4:
			switch(animSpeed) {
			case 18:
			case 23:
				cameraMode = 3;
				cameraX = 37;
				cameraY = 5;
				break;
			case 27:
			case 35:
			case 46:
				cameraMode = 3;
				cameraX = 18;
				cameraY = 3;
				break;
			case 36:
				cameraMode = 3;
				cameraX = 11;
				cameraY = 2;
				break;
			case 37:
			case 53:
			case 59:
			case 61:
				cameraMode = 3;
				cameraX = 18;
				cameraY = 3;
				break;
			case 52:
				cameraMode = 3;
				cameraX = 5;
				cameraY = 2;
				break;
			case 58:
				cameraMode = 3;
				cameraX = 8;
				cameraY = 2;
				break;
			case 60:
				cameraMode = 3;
				cameraX = 35;
				cameraY = 1;
				break;
			case 63:
				cameraMode = 3;
				cameraX = 0;
				cameraY = 5;
				break;
			default:
				break;
			}
			break;
		case 10:
			if(animSpeed == 40) {
				cameraMode = 7;
				cameraX = 32;
				cameraY = 180;
			}
			break;
		case 11:
			if(animSpeed == 63) {
				openPauseMenu(163, 4);
			}
			break;
		default:
			break;
		}

		// The camera target is always set here with a null actor and flag 0.
		if(cameraMode > -1) {
			setCameraTarget(cameraMode, null, cameraX, cameraY, 0);
		}
	}

	/**
	 * Uses lastRoom or sceneId as the room. coinCount takes the room only while it is 0, so room 0
	 * leaves it at 0.
	 */
	static final void syncMode(boolean useLastRoom) {
		int step = 0;
		int room;
		if(useLastRoom) {
			room = lastRoom;
		} else {
			room = sceneId;
		}

		if(coinCount == 0) {
			coinCount = room;
		}

		if(room == 0 && bonusReady && difficulty2 > 0) {
			--difficulty2;
		}

		// The room checks run in this order. In room 1, stage 48 first becomes 46, which the next
		// check (stage < 18) then leaves alone.
		if(room == 10 && stage >= 39 && stage <= 44) {
			stage = animSpeed;
		}

		if(room == 1 && stage >= 47 && stage <= 49) {
			stage = 46;
		}

		if(room == 1 && stage < 18) {
			stage = animSpeed;
		}

		// Room 2 moves stage 26 to 27 and makes animSpeed match it.
		if(room == 2 && stage == 26) {
			stage = 27;
			animSpeed = stage;
		}

		if(room == 2 && (stage == 22 || stage == 21)) {
			stage = 20;
		}

		// Room 9 resets the timer fields in the same way as updateMode's scene 9.
		if(room == 9) {
			frameTime = 60000L;
			bestTime = 0;
			selectedItem = 0;
			lastSecond = 0;
		}

	}

	/**
	 * Allocates 16 slots with state 0 (free) and nodes whose animIndex is -1. Calling it again
	 * discards all existing slots.
	 */
	static final void initSlots() {
		sprites = new SpriteNode[16];
		slotState = new int[16];
		slotX = new int[16];
		slotY = new int[16];
		slotFrame = new int[16];
		slotType = new int[16];
		slotTimer = new int[16];
		colorFlags = new int[16];
		choiceIds = new int[4];
		choiceValues = new int[4];

		for(int index = 0; index < 16; ++index) {
			sprites[index] = new SpriteNode(null, 0, 0, null);
			sprites[index].animIndex = -1;
			slotState[index] = 0;
			slotX[index] = 0;
			slotY[index] = 0;
			slotFrame[index] = 0;
			slotType[index] = 0;
			slotTimer[index] = 0;
			colorFlags[index] = 0;
		}

		effectCount = 0;
	}

	/**
	 * Returns the claimed slot index, or -1 when all 16 are in use. A sheetIndex of -1 keeps the
	 * node's previous sheet, and an animation of -1 skips setAnimation.
	 */
	static final int spawnSlot(int sheetIndex, int animation, int state, int x, int y, int frame, int type, int flags, int color) {
		// find the first free slot
		int slot;
		for(slot = 0; slot < 16 && slotState[slot] != 0; ++slot) {
		}

		if(slot == 16) {
			return -1;
		}

		SpriteNode node = sprites[slot];
		if(sheetIndex != -1) {
			node.sheet = sprites2[sheetIndex];
		}
		node.flags = flags;
		node.spareN = 0;
		node.animIndex = 0;
		node.frameIndex = 0;
		node.frameTick = 0;
		node.layer = 0;
		if(animation != -1) {
			node.setAnimation(animation);
		}

		// spareN is set from the state, and the node is passed to addToList, only when flag 32 is
		// present.
		if((node.flags & 32) != 0) {
			switch(state) {
			case 1:
				node.spareN = 2;
				break;
			case 2:
				node.spareN = 3;
				break;
			case 3:
			case 4:
				node.spareN = 0;
				break;
			case 5:
			case 25:
				node.spareN = 2;
				break;
			case 8:
				node.spareN = 3;
				break;
			case 9:
				node.spareN = 2;
				break;
			case 10:
				node.spareN = 1;
				break;
			case 13:
				node.spareN = 0;
				break;
			case 16:
			case 17:
				node.spareN = 0;
				break;
			case 18:
			case 19:
			case 20:
			case 22:
				node.spareN = 2;
				break;
			case 21:
			case 24:
			case 32:
				node.spareN = 1;
				break;
			case 30:
				node.spareN = -1;
				break;
			case 31:
				node.spareN = 5;
				break;
			default:
				break;
			}

			addToList(node);
		}

		slotState[slot] = state;
		slotX[slot] = x;
		slotY[slot] = y;
		// Frame and type are stored scaled by 256, so frame 3 is stored as 768.
		slotFrame[slot] = frame << 8;
		slotType[slot] = type << 8;
		slotTimer[slot] = 0;
		colorFlags[slot] = color;
		// States 3 and 4 wait 20-40 ticks. State 5 waits until frameCount plus 20-80, negated in
		// scene 2 before stage 27 for sheet 36. State 10 without an animation gets -1 and no
		// animation, state 12 gets 10, and all others stay 0.
		if(state != 3 && state != 4) {
			if(state == 5) {
				slotTimer[slot] = frameCount + SoundPlayer.randomRange(20, 80);
				if(sceneId == 2 && stage < 27 && sheetIndex == 36) {
					slotTimer[slot] = -slotTimer[slot];
				}
			} else if(state == 10 && animation == -1) {
				slotTimer[slot] = -1;
				node.animIndex = -1;
			} else if(state == 12) {
				slotTimer[slot] = 10;
			}
		} else {
			slotTimer[slot] = SoundPlayer.randomRange(20, 40);
		}

		return slot;
	}

}
