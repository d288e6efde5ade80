/*
 * Keeps a leash mechanic and the game's resource loading in static state that every method here
 * reads and writes. updateLeash reads keyStates and may trigger a catch at a slot or a tile hint.
 * Otherwise it moves the healthBar actor under a stretch limit and drains or refills the
 * comboCount2 meter. adjustLeash keeps the LEN_LEASH rope points in debrisX/debrisY attached to
 * headAnchor and layerB, and drawHealthBar shows comboCount2 as a small bar. The read* helpers
 * decode typed entries and rely on a pack already opened with SoundPlayer.openPack, as
 * initGameData and loadSceneBitmap do. initGameData also allocates pathNodes, which updateLeash
 * checks before tile 11 can act.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Number of rope points in debrisX and debrisY. Index 0 is the head end and LEN_LEASH-1 the
     * tail end, so both arrays need at least this many entries.
     */
    private static final int LEN_LEASH = 12;

    static long frameHintTicks;
    static int pmFrame;
    static int hudPage;
    static int loadCursor;
    static String appName;
    static String vendorName;
    static int slimeCount;
    static byte[] bufferA;
    static int mapWidth2;
    static int mapHeight2;
    static Image[] heroSheets;
    static int gameMode;
    static int leeMax;
    static String[] labels;
    static Image[] uiImages;
    static boolean isLoad;
    static char[] charBuffer;
    static int popupTimer;
    static int actionState;
    static int leeCounter;
    static int stage;
    /**
     * Tension meter that updateLeash keeps in 0..100. At 100 it is full and the bar is hidden.
     * Each stretched move costs 2 and each idle call adds 1. Dropping below zero breaks the hold
     * and refills the meter.
     */
    static int comboCount2;
    static byte[] costTable2;
    static int actionCode;
    static int cooldown2;
    static boolean isMoving;
    static byte[] collected;
    static int entryScore;
    static byte[] dialogData;
    static int cameraMode;
    static boolean followingPath;
    static boolean frisbeeActive;
    static int comboCount3;
    static int focusRow;
    static int focusCol;
    /**
     * Six ints read as three pairs and allocated by initGameData. Pairs set to -1 mean no hero was
     * available. updateLeash reads entries 2 and 5 to decide whether tile 11 may act.
     */
    static int[] pathNodes = null;
    static int exitFlag;
    static int moveCounter;
    static byte[] dataBlockA;
    static byte[] dataBlockB;
    static byte[] dataBlockC;
    static int[] dataIntsA;
    static byte[][] animFrames;
    /**
     * Rope point coordinates in 8.8 fixed point; every comparison shifts them right by 8 to get
     * whole pixels.
     */
    static int[] debrisX;
    static int[] debrisY;
    static Actor headAnchor;
    static Actor layerB;
    static int[] slotState;
    static int[] slotX;
    static int[] slotY;
    static int[] slotTimer;
    /**
     * One 4-bit attribute per map cell, row-major with mapWidth2 columns, filled by
     * loadSceneBitmap.
     */
    static byte[] tileMap;
    static boolean alarmFlag;
    static int sceneId;
    static int hintPending;
    static Actor hero;
    static Actor ball;
    static Actor healthBar;
    static Actor leashDisplay;
    static boolean paused;
    static Graphics graphics;
    static byte[] keyStates;
    /**
     * Per-direction x,y pixel pairs indexed by direction*2. They are added with dirDeltas to
     * layerB's position to find the tail attach point.
     */
    static int[] anchorOffsets = {0, -10, 0, -4, -4, -6, 4, -6};
    /**
     * Per-direction unit steps as x,y pairs: 0 is -x, 1 is +x, 2 is +y, 3 is -y.
     */
    static int[] dirDeltas = {-1, 0, 1, 0, 0, 1, 0, -1};

    static final void updateLeash() throws Exception {
        System.out.println("**************update leashInputs**************");
        System.out.println("m_sceneIdx = " + sceneId + " SCENE_STADIUM_HALL = ");
        int actjb = -1;

        // Pausing only zeroes velocities; comboCount2 and the rope keep their values.
        if (paused) {
            healthBar.velX = 0;
            healthBar.velY = 0;
            hero.velX = 0;
            hero.velY = 0;
        } else {
            actjb = findFirstPositive();

            //接飞盘
            if ((keyStates[5] >= 0)) {
            } else {
                //检测是否接到飞盘
                int col = findHoveredSlot();
                // Reached only while keyStates[5] is negative. The tile under healthBar then
                // decides whether the gated tile or a hint applies.
                int col100 = tileAt(healthBar.posX, healthBar.posY);
                System.out.println("col $$$$$$$$$$$$$$$$$$$$$$ " + col100);

                // Tile 11 is gated: with no pathNodes, or with pathNodes[2] not 8 and pathNodes[5]
                // at -1, the whole update ends here with no movement. After initGameData finds a
                // hero, pathNodes[5] is 0, so the gate passes.
                if (col100 == 11) {
                    System.out.println("col == 11 " + col100);
                    if (pathNodes == null) {
                        return;
                    }

                    if ((pathNodes[2] == 8) || (pathNodes[5] != -1)) {
                    } else {
                        return;
                    }
                }
                // Slot states 16 and 17 are catchable. The ball and leashDisplay snap to the slot,
                // the ball's first part frame becomes -1, the slot timer restarts at 20, all
                // motion stops and event 82 is posted, ending this update.
                if (col != -1) {
                    if (slotState[col] == 16 || slotState[col] == 17) {    //接飞盘

                        leashDisplay.posX = slotX[col];
                        leashDisplay.posY = slotY[col];

                        ball.posX = leashDisplay.posX;
                        ball.posY = leashDisplay.posY;

                        ball.parts[0].frame = -1;
                        leashDisplay.parts[0].play(4);

                        slotTimer[col] = 20;

                        healthBar.velX = 0;
                        healthBar.velY = 0;
                        ball.velX = 0;
                        ball.velY = 0;

                        LeashState(0);
                        setFollowTarget(ball, 0, 0);

                        Actor.postEvent(82);

                        Actor.eventPending = true;
                        return;
                    }
                }

                //hint 
                if (col100 > 2) {
                    // costTable2 is indexed by tile minus 3 and compared with stage, so a tile of
                    // 3 or more fires only once stage reaches its cost. Tile 11 gets here too and
                    // uses costTable2[8].
                    if (stage >= costTable2[col100 - 3]) {
                        col100 -= 3;
                        System.out.println("$$$$$$$$$$$$col " + col100 + " INGAME_HINT_HOME " + 175);
                        System.out.println("$$$$$$$$$$$$col " + col100 + " INGAME_HINT_VET " + 182);
                        // This test is the same as col100 == 7, i.e. original tile 10, which calls
                        // setState(40). Any other tile stores its index as hintPending and raises
                        // alarmFlag; for example, tile 5 gives hintPending 2.
                        if (col100 + 175 == 182) {
                            setState(40);
                        } else {
                            hintPending = col100;
                            alarmFlag = true;
                        }
                        return;
                    }
                }
            }

            //移动位
            int t2speed, b2speed;
            // -1 means no diagonal key. Each key gives a pair of directions for moveDiagonal, and
            // only t2speed is used for the stretch test.
            t2speed = -1;
            b2speed = -1;
            // keys 7..10 move along two directions at once
            if (keyStates[7] > 0) {
                // Earlier keys win: with keys 7 and 9 both held, only the pair (2,0) is used.
                t2speed = 2;
                b2speed = 0;
            } else if (keyStates[8] > 0) {
                t2speed = 3;
                b2speed = 0;
            } else if (keyStates[9] > 0) {
                t2speed = 2;
                b2speed = 1;
            } else if (keyStates[10] > 0) {
                t2speed = 3;
                b2speed = 1;
            }

            if (t2speed != -1 && b2speed != -1) {
                // True when the head point offset in direction t2speed lies more than 72 pixels
                // (5184 squared) from the rope tail. The flag goes into the move and drives the
                // tension cost below.
                boolean safeState = isPointFar(t2speed, LEN_LEASH, 72 * 72);
                healthBar.moveDiagonal(t2speed, b2speed, safeState);

                if (safeState) {
                        // Vibration fires only on the first stretched move after the meter is
                        // full, since the meter drops right after.
                        if (comboCount2 == 100) {
                            vibrate2(400);
                        }
                        comboCount2 -= 2;

                        // While stretched, healthBar keeps its velocity only if hero is on the
                        // ground and moving the same way on its active axis (y when hero.velX is
                        // 0, otherwise x). In every other case healthBar is stopped.
                        if (!hero.isOnGround()) {
                            healthBar.velX = 0;
                            healthBar.velY = 0;
                        } else {
                            if (hero.velX == 0) {
                                if (SoundPlayer.sameSign(hero.velY, healthBar.velY)) {
                                } else {
                                    healthBar.velX = 0;
                                    healthBar.velY = 0;
                                }
                            } else {
                                if (SoundPlayer.sameSign(hero.velX, healthBar.velX)) {
                                } else {
                                    healthBar.velX = 0;
                                    healthBar.velY = 0;
                                }
                            }
                        }
                }
            } else if (actjb != -1) {
                // Same stretch test and tension handling, for the single direction returned by
                // findFirstPositive.
                boolean safeState = isPointFar(actjb, LEN_LEASH, 72 * 72);
                healthBar.move(actjb, safeState);
                if (safeState) {
                        if (comboCount2 == 100) {
                            vibrate2(400);
                        }
                        comboCount2 -= 2;

                        if (!hero.isOnGround()) {
                            healthBar.velX = 0;
                            healthBar.velY = 0;
                        } else {
                            if (hero.velX == 0) {
                                if (SoundPlayer.sameSign(hero.velY, healthBar.velY)) {
                                } else {
                                    healthBar.velX = 0;
                                    healthBar.velY = 0;
                                }
                            } else {
                                if (SoundPlayer.sameSign(hero.velX, healthBar.velX)) {
                                } else {
                                    healthBar.velX = 0;
                                    healthBar.velY = 0;
                                }
                            }
                        }
                }
            } else {

                // With no movement input the meter recovers one point per call; the clamp below
                // caps it at 100.
                comboCount2++;
                healthBar.velX = 0;
                healthBar.velY = 0;
            }

            //收尾
            if (isAnyPointFar(LEN_LEASH, 72 * 72)) {
                int tile;
                tile = tileAt(healthBar.posX, healthBar.posY);
                if (tile == 0) {
                    Actor.markTile(healthBar.posX >> 8 >> 4, healthBar.posY >> 8 >> 4, 'E', 'M', false);
                }
            }

            // Worked case: starting from 100, fifty stretched moves leave 0, which still passes.
            // The 51st gives -2 and triggers the branch below, which refills the meter, sets ball
            // mode 2, resets the leash state and posts event 82.
            if (comboCount2 > 100) {
                comboCount2 = 100;
            } else if (comboCount2 < 0) {
                comboCount2 = 100;

                ball.mode = 2;
                ball.setAction(-1, 1);
                healthBar.velX = 0;
                healthBar.velY = 0;
                LeashState(0);
                setFollowTarget(ball, 0, 0);

                Actor.postEvent(82);

                Actor.eventPending = true;
            }
        }
    }

    /*
     * check if the leash in the range, the tails follow the head.
     */
    static final void adjustLeash() throws Exception {
        int off0, off1;
        int x1, y1, x2, y2;
        boolean changeHead, changeTail;
        int i0, i1, off;
        boolean watchIfsafe;

        // The head attach point is one pixel from headAnchor in its facing direction, and the tail
        // point adds anchorOffsets as well. For example, layerB at pixel (100,50) facing 2 gives
        // (96,45).
        off0 = (headAnchor.direction << 1) + 0;
        off1 = (headAnchor.direction << 1) + 1;
        x1 = headAnchor.posX + (dirDeltas[off0] << 8);
        y1 = headAnchor.posY + (dirDeltas[off1] << 8);

        off0 = (layerB.direction << 1) + 0;
        off1 = (layerB.direction << 1) + 1;
        x2 = layerB.posX + (dirDeltas[off0] << 8) + (anchorOffsets[off0] << 8);
        y2 = layerB.posY + (dirDeltas[off1] << 8) + (anchorOffsets[off1] << 8);

        // An end counts as unchanged while it stays on the same whole pixel, so sub-pixel drift
        // does not start a relax pass.
        changeHead = !(((debrisX[0] >> 8) == (x1 >> 8)) && ((debrisY[0] >> 8) == (y1 >> 8)));
        changeTail = !(((debrisX[LEN_LEASH - 1] >> 8) == (x2 >> 8)) && ((debrisY[LEN_LEASH - 1] >> 8) == (y2 >> 8)));

        if (!changeHead && !changeTail) {
            return;

        } else {
            // The relax pass runs away from the end that moved. It goes head to tail if the head
            // changed, even when both changed, and tail to head otherwise.
            if (changeHead) {
                i0 = 0;
                i1 = LEN_LEASH - 1;
                off = 1;
            } else {
                i0 = LEN_LEASH - 1;
                i1 = 0;
                off = -1;
            }

            if (changeHead) {
                debrisX[0] = x1;
                debrisY[0] = y1;
            } else {
                debrisX[LEN_LEASH - 1] = x2;
                debrisY[LEN_LEASH - 1] = y2;
            }

            // Stretch is measured before relaxing, with the moved end already written. The result
            // later decides whether a moved tail may drag the head.
            watchIfsafe = isLeashStretched(LEN_LEASH, 72 * 72);

            relaxRope(i0, i1, off);

            // if tail break the range
            if ((debrisX[LEN_LEASH - 1] >> 8) != (x2 >> 8) || (debrisY[LEN_LEASH - 1] >> 8) != (y2 >> 8)) {
                // If the last point is off the tail pixel after relaxing, the tail is pinned back
                // and the rope is relaxed again from tail to head.
                debrisX[LEN_LEASH - 1] = x2;
                debrisY[LEN_LEASH - 1] = y2;

                relaxRope(LEN_LEASH - 1, 0, -1);   // 收紧

                // When the tail moved and the rope was already over 72 pixels, the head follows
                // the rope: headAnchor takes the first point's position.
                if (changeTail && watchIfsafe) {
                    // preference policy is the head
                    headAnchor.posX = debrisX[0];
                    headAnchor.posY = debrisY[0];
                    return;
                }
                // may also have the both changed. fixed according to the head
                debrisX[0] = headAnchor.posX;
                // Otherwise the first point goes back to headAnchor's own position, without the
                // one-pixel dirDeltas step used for x1.
                debrisY[0] = headAnchor.posY;
            }
        }
    }

    /**
     * Compares the squared pixel distance between the first and last rope points with dist. The
     * difference is shifted as a whole, e.g. ends 3 and 4 pixels apart give 25.
     */
    static final boolean isLeashStretched(int len, int dist) {
        int pi, pj;
        int dis;
        pi = ((debrisX[0] - debrisX[len - 1]) >> 8);
        pj = ((debrisY[0] - debrisY[len - 1]) >> 8);
        dis = (pi * pi + pj * pj);
        if (dis > dist) {
            return true;
        }
        return false;
    }

    /**
     * Tests the head offsets for directions 0 to 3 and stops at the first one over the limit.
     */
    final static boolean isAnyPointFar(int len, int dist) {
        for (int i = 0; i < 4; i++) {
            if (isPointFar(i, len, dist)) {
                return true;
            }
        }
        return false;
    }

    //near for picking up stuff
    final static boolean isPointFar(int idx, int len, int dist) {
        int xo, yo, xn, yn;
        int pi, pj;
        int dis;

        // Actor.dirOffsets units are scaled by 1024, i.e. 4 pixels each in 8.8 fixed point. Each
        // coordinate is truncated to pixels before subtracting, unlike in isLeashStretched.
        xo = Actor.dirOffsets[(idx << 1) + 0] * 1024;
        yo = Actor.dirOffsets[(idx << 1) + 1] * 1024;

        // get the four ponit of head
        xn = headAnchor.posX + xo;
        yn = headAnchor.posY + yo;

        pi = (xn >> 8) - (debrisX[len - 1] >> 8);
        pj = (yn >> 8) - (debrisY[len - 1] >> 8);

        dis = (pi * pi + pj * pj);
        if (dis > dist) {
            return true;
        }

        return false;
    }

    /**
     * Draws nothing in gameMode 0 or while the meter is full. Otherwise it draws a 16x3 backing
     * box 31 pixels above healthBar's first part on screen, with a red fill line over it.
     */
    static final void drawHealthBar() {
        int w = 16;

        if (gameMode == 0) {
            return;
        }
        if (comboCount2 == 100) {
            return;
        }
        // runEvents(31, 0) runs only when actionState and popupTimer are both -1.
        if (actionState == -1 && popupTimer == -1) {
            runEvents(31, 0);
        }

        graphics.setColor(0x505068);
        int x = healthBar.parts[0].screenX >> 8;
        int y = healthBar.parts[0].screenY >> 8;
        graphics.fillRect(x - (w >> 1) - 1, y - 30 - 1,
                w, 3);


        // Fill length is comboCount2*13/100 with integer division, so 0..13 pixels of the box; for
        // example, 50 gives 6.
        int gw = ((comboCount2 * 13) / 100);
        graphics.setColor(0xFF << 16);

        graphics.drawLine(x - (w >> 1), y - 30,
                x - (w >> 1) + gw, y - 30);
    }

    /**
     * Entry layout: one type byte that is skipped, an int count, then that many bytes. The entry
     * is read from whichever pack is currently open.
     */
    static final byte[] readByteArray(int idx) throws Exception {
        int size = 0;
        byte[] ret = null;
        SoundPlayer.seekEntry(idx);
        SoundPlayer.readByte();
        size = SoundPlayer.readInt();
        ret = new byte[size];
        for (int j = 0; j < size; j++) {
            ret[j] = (byte) SoundPlayer.readByte();
        }
        return ret;
    }

    /**
     * Layout: a type byte, an int row count, then for each row an int length and its bytes. A zero
     * length leaves that row null, so callers must check rows.
     */
    static final byte[][] readByteArrayArray(int idx) throws Exception {
        int arraySize = 0;
        int size = 0;
        byte[][] ret = null;
        SoundPlayer.seekEntry(idx);
        SoundPlayer.readByte();   // type, ignore

        arraySize = SoundPlayer.readInt();
        ret = new byte[arraySize][];
        for (int i = 0; i < arraySize; i++) {
            size = SoundPlayer.readInt();
            if (size != 0) {
                ret[i] = new byte[size];
                for (int j = 0; j < size; j++) {
                    ret[i][j] = (byte) SoundPlayer.readByte();
                }
            }
        }
        return ret;
    }

    /**
     * Same layout as readByteArray, but each element is read with SoundPlayer.readInt.
     */
    static final int[] readIntArray(int idx) throws Exception {
        int size = 0;
        int[] ret = null;
        SoundPlayer.seekEntry(idx);
        SoundPlayer.readByte();   // type, ignore
        size = SoundPlayer.readInt();
        ret = new int[size];
        for (int j = 0; j < size; j++) {
            ret[j] = SoundPlayer.readInt();
        }
        return ret;
    }

    /**
     * As in readByteArrayArray, rows of length 0 stay null.
     */
    static final int[][] readIntArrayArray(int idx) throws Exception {
        int arraySize = 0;
        int size = 0;
        int[][] ret = null;
        SoundPlayer.seekEntry(idx);
        SoundPlayer.readByte();   // type, ignore

        arraySize = SoundPlayer.readInt();
        ret = new int[arraySize][];
        for (int i = 0; i < arraySize; i++) {
            size = SoundPlayer.readInt();
            if (size != 0) {
                ret[i] = new int[size];
                for (int j = 0; j < size; j++) {
                    ret[i][j] = SoundPlayer.readInt();
                }
            }
        }
        return ret;
    }

    // Expands the 4-bit attributes packed in entry pakId into one value per map cell
    static final void loadSceneBitmap(int pakId) throws Exception {
        SoundPlayer.openPack("/5");

        byte[] b = SoundPlayer.readEntry(pakId);

        byte ii;
        // tileMap is reallocated on every call and sized from mapWidth2 and mapHeight2, which must
        // match the layout of bufferA.
        tileMap = new byte[mapWidth2 * mapHeight2];

        for (int j = 0; j < mapHeight2; j++) {
            for (int i = 0; i < mapWidth2; i++) {
                // Each cell's value v from bufferA picks a nibble of b[v>>1]: odd v takes the low
                // nibble and even v the high one. For example, v=7 reads the low half of b[3] and
                // v=6 its high half. The mask & 0xff keeps v in 0..255, and & 0xf after >> 4
                // clears sign extension.
                ii = bufferA[i + j * mapWidth2];
                int t = (b[(ii & 0xff) >> 1]);
                if ((ii & 0x1) != 0) {
                    t &= 0xf;
                } else {
                    t = t >> 4;
                    t &= 0xf;
                }

                tileMap[j * mapWidth2 + i] = (byte) t;
            }
        }

        SoundPlayer.closePack();
    }

    /**
     * Builds a 256-entry lookup from character code to glyph index. 'A'..'Z' map to 1..26,
     * '0'..'9' to 27..36, and each char of offsetTableY in order from 37 on; all other codes stay
     * 0. For example, 'C' maps to 3 and '5' to 32.
     */
    static final void initCharMap(int mapIdx, SpriteSheet sheet) {
        sheet.charIndex = new byte[256];
        for (int i = 65; i <= 90; i++) {
            sheet.charIndex[i] = (byte) (i - 65 + 1);
        }
        for (int i = 48; i <= 57; i++) {
            sheet.charIndex[i] = (byte) (i - 48 + 26 + 1);
        }
        for (int i = 0; i < offsetTableY.length; i++) {
            sheet.charIndex[offsetTableY[i] & 0xff] = (byte) (i + 26 + 10 + 1);
        }
    }

    /**
     * Loads entries 5 to 9 of pack /12 into the data blocks. A read failure is only printed, and
     * blocks after the failing one are not assigned by this call. Per-game state is then reset and
     * a starting hero picked.
     */
    static final void initGameData() {
        try {
            SoundPlayer.openPack("/12");
            dataBlockA = readByteArray(5);
            dataBlockB = readByteArray(6);
            dataBlockC = readByteArray(7);
            dataIntsA = readIntArray(8);
            animFrames = readByteArrayArray(9);
            SoundPlayer.closePack();

        } catch (Exception e) {
            System.out.println("error getData " + e.toString());
        }

        entryScore = 0;
        pathNodes = new int[6];
        dialogData = null;
        cameraMode = 0;
        followingPath = false;
        frisbeeActive = false;
        comboCount3 = 0;
        moveCounter = 0;
        cooldown2 = -1;
        actionCode = 0;
        isMoving = false;
        focusRow = -1;
        focusCol = -1;
        exitFlag = -1;

        // 选人
        int i;
        // The first index 0..3 with a positive collected count is stored as the pair (0, i) at the
        // start of pathNodes. pathNodes[2..5] stay 0 from the allocation.
        for (i = 0; i < 4; i++) {
            if (collected[i] > 0) {
                break;
            }
        }

        // With none collected, all three pairs become -1, which makes updateLeash return early on
        // tile 11.
        if (i == 4) {  // no hero born, cannot start
            for (i = 0; i < 3; i++) {
                pathNodes[i * 2 + 0] = -1;
                pathNodes[i * 2 + 1] = -1;
            }
        } else {
            pathNodes[0] = 0;
            pathNodes[1] = i;

            refreshSlots();
        }
    }
}
