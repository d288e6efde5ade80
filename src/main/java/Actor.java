/**
 * The pet and the other actors of an area. The static side keeps the pet's stats, its clock and
 * actions, and the tables that an area's load fills. Instances are the actors on the tile map:
 * 8.8 positions, a state, and the SceneNodes they draw.
 */
final class Actor {
    // Stat values 0..10000, their clocks in ms (both saved), and states -3..+2.
    static int[] stats;
    static int[] statTimes;
    static byte[] statStates;
    static int count;
    static int score;
    static int maxHealth;
    static boolean fastMode;

    // The pet's current action (21 and 69 are special), the close-up animation and events.
    static int actorType;
    static boolean changed;
    static int pendingAction = -1;
    static int currentAnimation = -1;
    static boolean stopped;
    static int stopDelay;
    static int pendingEvent = -1;
    static int menuCode = -1;
    static int currentMarker = 77;
    static boolean scrolling;
    static boolean animating;
    static byte[] selectionStates = {-1, -1};

    // The pet's tile and area data.
    static int tileX = -1;
    static int tileY = -1;
    static boolean pending;
    static boolean hidden;
    static int currentScene;
    static boolean restartFlag;
    static boolean enabled;
    static int exitTileX = -1;
    static int exitTileY = -1;
    static int altExitTileX = -1;
    static int altExitTileY = -1;
    static short[] coordinatePairs;
    static short[] tileAttributes;

    // Per-area tables built by loadResources, indexed by actor type (0..26).
    static byte[] typeData;
    static byte[] frameData;
    static int[] hitData;
    static int[] moveData;
    static short[] pathData;
    static short[] spawnData;
    static byte[] scriptData;

    // (dx, dy) per direction: 0 up, 1 down, 2 left, 3 right (the keypad order).
    static int[] dirTable = {0, -1, 0, 1, -1, 0, 1, 0};

    // State thresholds: below 500 is -3, below 2000 -2, ... 8000 and up is +2.
    private static final int[] LIMITS = {500, 2000, 3500, 6500, 8000};
    // Milliseconds per point lost; 0 means the stat does not change with time.
    private static final int[] PERIODS = {3000, 2000, 4000, 3000, 2500, 5000, 6000, 3500, 0, 0, 8000};
    private static final int START = 5000;
    // Sheet per actor type: the dogs (1, 13, 20, 23) use the player sheets 1 and 2, the others
    // the item sheet 4.
    private static final byte[] SHEETS = {4, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 4, 4, 4, 4, 4, 4, 2, 4, 4, 2, 4, 4, 4};
    // Behaviour per type: 1 walks with directional animations, 2 also wanders on its own.
    private static final byte[] WALKERS = {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0};

    private static Actor pet;
    private static long lastTick = -1L;
    private static int eventTimer;
    private static int markerTimer;
    private static int actionTimer;
    // The tile the pet walks to, -1 for none.
    private static int goalX = -1;
    private static int goalY = -1;

    int x;
    int y;
    int state;
    int nextState = -1;
    int kind;
    int locked;
    int priority;
    int ready;
    int[] counters = new int[8];
    int[] params = new int[44];
    SceneNode[] nodes;
    int direction;
    int width;
    int velocityX;
    int pushX;
    int pushY;
    int stuckCount;
    int waitTimer;
    int delay;
    int frame;
    int flags;

    private boolean visible;
    private boolean moving;
    private int targetX;
    private int targetY;
    private int speed;
    private int anim = -1;
    private int loops = -1;
    private int actTimer;
    private boolean held;

    Actor(final int type, final int nodeCount) {
        this.kind = type;
        SpriteSet sheet = null;
        final int id = (typeData != null && type < typeData.length) ? typeData[type] : sheetOf(type);
        if (GameCanvas.spriteSheets != null && id < GameCanvas.spriteSheets.length) {
            sheet = GameCanvas.spriteSheets[id];
        }
        // Node 0 is the body; the others hang on it and start on their own sequence.
        this.nodes = new SceneNode[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            this.nodes[i] = new SceneNode(sheet, 0, 0, i == 0 ? null : this.nodes[0]);
            if (id == 1 || id == 2) {
                this.nodes[i].mode = GameCanvas.playerSkin;
            }
            this.nodes[i].sequence = -1;
            this.nodes[i].setSequence(i == 0 ? baseOf(type) : i);
            if (!hasSequence(this.nodes[i], this.nodes[i].sequence)) {
                this.nodes[i].sequence = -1;
            }
        }
        this.speed = (moveData != null && type < moveData.length) ? moveData[type] : 512;
        this.width = (hitData != null && type < hitData.length) ? hitData[type] : 16 << 8;
        if (type == 1 || type == 20 || type == 23) {
            pet = this;
        }
    }

    // ---- the pet's stats

    static final void clearAll() {
        if (stats == null) {
            stats = new int[11];
            statTimes = new int[11];
            statStates = new byte[11];
        }
        for (int i = 0; i < 11; i++) {
            stats[i] = START;
            statTimes[i] = 0;
            updateStat(i);
        }
        score = 0;
        count = 0;
        maxHealth = 20;
        actorType = 0;
        lastTick = -1L;
    }

    /**
     * Recomputes the state of stat i from its value.
     */
    static final void updateStat(final int i) {
        int s = -3;
        while (s < 2 && stats[i] >= LIMITS[s + 3]) {
            s++;
        }
        statStates[i] = (byte) s;
    }

    /**
     * Adds delta to stat i, clamped to 0..10000.
     */
    static final void applyStat(final int i, final int delta) {
        int v = stats[i] + delta;
        if (v < 0) {
            v = 0;
        } else if (v > 10000) {
            v = 10000;
        }
        stats[i] = v;
        updateStat(i);
    }

    /**
     * Adds delta to stat i and restarts its clock, so the decay starts afresh.
     */
    static final void startTimer(final int i, final int delta) {
        applyStat(i, delta);
        statTimes[i] = 0;
    }

    /**
     * Moves every stat on by ms of real time: one point per period.
     */
    static final void advanceTime(final long ms) {
        for (int i = 0; i < 11; i++) {
            if (PERIODS[i] == 0) {
                continue;
            }
            final long t = statTimes[i] + ms;
            final long steps = t / PERIODS[i];
            statTimes[i] = (int) (t % PERIODS[i]);
            applyStat(i, steps > 10000L ? -10000 : -(int) steps);
        }
        // The health bubble follows the mean of the stats, 0..20.
        int sum = 0;
        for (int i = 0; i < 11; i++) {
            sum += stats[i];
        }
        maxHealth = sum / 11 / 500;
    }

    static final void save() {
        GameCanvas.transferRecordStore(true);
    }

    /**
     * The per-frame clock: stats move on by the real time since the last frame, and the pet's
     * action, animation, event and marker timers run down.
     */
    static final void reset() {
        final long now = System.currentTimeMillis();
        if (lastTick < 0L || now < lastTick) {
            lastTick = now;
        }
        count++;
        // The clock is applied every 16 frames; fastMode runs it eight times faster.
        if ((count & 15) == 0) {
            advanceTime(fastMode ? (now - lastTick) * 8 : now - lastTick);
            lastTick = now;
        }
        if (changed) {
            changed = false;
            if (pendingAction >= 0) {
                playAnimation(pendingAction);
                pendingAction = -1;
            }
        }
        // updateAI waits 100 frames between the pet's own actions.
        GameCanvas.dirty++;
        if (actionTimer > 0 && --actionTimer == 0) {
            GameCanvas.actionState = -1;
            currentAnimation = -1;
        }
        if (stopped && --stopDelay <= 0) {
            stopped = false;
            currentAnimation = -1;
        }
        if (eventTimer > 0 && --eventTimer == 0) {
            menuCode = -1;
            // Leading the pet has ended (play mode -1): the close-up band opens on the brushing
            // game (play mode 11), the brush on the close-up pet.
            if (GameCanvas.mode == -1) {
                GameCanvas.flagItem.place(0, GameCanvas.guard.x >> 8, GameCanvas.guard.y >> 8);
                GameCanvas.startIntroSlide();
                GameCanvas.outroActive = true;
                GameCanvas.setMenuMode(11);
            }
            if (pendingEvent >= 0) {
                final int e = pendingEvent;
                pendingEvent = -1;
                triggerEvent(e);
            }
        }
        if (markerTimer > 0 && --markerTimer == 0) {
            currentMarker = 77;
            animating = false;
        }
        // A failed swim or breath costs energy.
        if (restartFlag) {
            restartFlag = false;
            applyStat(1, -500);
        }
    }

    /**
     * Per-frame before the AI: tracks the tile of the actor the camera follows (else the pet) and
     * flags a trigger check when it changes.
     */
    static final void refresh() {
        pending = false;
        final Actor a = GameCanvas.cameraTarget != null ? GameCanvas.cameraTarget : pet;
        if (a == null) {
            return;
        }
        final int tx = a.x >> 8 >> 4;
        final int ty = a.y >> 8 >> 4;
        if (tx != tileX || ty != tileY) {
            tileX = tx;
            tileY = ty;
            pending = true;
        }
        scrolling = a.moving;
    }

    // ---- the pet's actions, animation and sound

    static final void setAction(final int id) {
        actorType = id;
        currentAnimation = id;
        stopped = false;
        // 0 starts the action that GameCanvas.actionState names: the pet plays it for 40 frames.
        if (id == 0 && GameCanvas.actionState != -1) {
            playAnimation(GameCanvas.actionState);
            actionTimer = 40;
            // Area 2's start action hands the keys to leading the pet (play mode 10).
            if (GameCanvas.actionState == 10) {
                GameCanvas.setMenuMode(10);
            }
        }
    }

    static final void playAnimation(final int id) {
        currentAnimation = id;
        stopped = false;
        stopDelay = 0;
        if (pet != null && hasSequence(pet.nodes[0], id)) {
            pet.nodes[0].setSequence(id);
            pet.anim = id;
        }
    }

    /**
     * Only ids 0..5 name a loaded clip; other ids have no clip and stay silent.
     */
    static final void playSound(final int id) {
        if (id < 0 || id > 5 || ResourcePackLoader.clips == null) {
            return;
        }
        try {
            ResourcePackLoader.playClip(0, id, 1, 100, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Starts event id; pendingEvent, if set, follows when it ends.
     */
    static final void triggerEvent(final int id) {
        setAction(id);
        menuCode = id;
        eventTimer = 30;
    }

    /**
     * Marks tile (tx, ty) with effect id for the given frames. A blocking effect becomes the
     * current marker until it ends. In free play the pet turns to the tile and walks there.
     */
    static final void spawnEffect(final int tx, final int ty, final int id, final int frames, final boolean block) {
        if (block) {
            currentMarker = id;
            animating = true;
        }
        markerTimer = frames;
        if (pet != null && GameCanvas.mode == 0) {
            goalX = tx;
            goalY = ty;
            final int dx = tx - (pet.x >> 12);
            final int dy = ty - (pet.y >> 12);
            if (dx != 0 || dy != 0) {
                if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                    pet.direction = dx < 0 ? 2 : 3;
                } else {
                    pet.direction = dy < 0 ? 0 : 1;
                }
            }
        }
    }

    // ---- area tables

    /**
     * Builds the per-area tables from the area header (levelInfo, coordinatePairs and
     * tileAttributes); no pack holds them.
     */
    static final void loadResources() {
        final byte[] info = GameCanvas.levelInfo;
        typeData = new byte[27];
        frameData = new byte[27];
        hitData = new int[27];
        moveData = new int[27];
        scriptData = new byte[27];
        for (int i = 0; i < 27; i++) {
            typeData[i] = SHEETS[i];
            frameData[i] = (byte) (WALKERS[i] != 0 ? 0 : i);
            hitData[i] = 16 << 8;
            // Actors walk 2 px a frame, 1 px at night.
            moveData[i] = info != null && info[24] != 0 ? 256 : 512;
            scriptData[i] = WALKERS[i];
        }
        pathData = tileAttributes;
        spawnData = coordinatePairs;
        if (info != null) {
            currentScene = info[22];
            exitTileX = info[29];
            exitTileY = info[30];
            altExitTileX = info[27];
            altExitTileY = info[28];
        }
    }

    /**
     * Per-area reset of the pet's tracking state.
     */
    static final void resetArea() {
        tileX = -1;
        tileY = -1;
        pending = false;
        hidden = false;
        scrolling = false;
        animating = false;
        currentMarker = 77;
        markerTimer = 0;
        actionTimer = 0;
        goalX = -1;
        menuCode = -1;
        pendingEvent = -1;
        eventTimer = 0;
        selectionStates[0] = -1;
        selectionStates[1] = -1;
    }

    // ---- instances

    /**
     * Puts the actor at pixel centre (px, py) facing dir; -1, -1 keeps it off the map.
     */
    final void place(final int dir, final int px, final int py) {
        this.direction = dir & 3;
        this.x = px << 8;
        this.y = py << 8;
        this.visible = px >= 0 && py >= 0;
        this.moving = false;
        this.state = this.visible ? 3 : 0;
        this.ready = this.visible ? 1 : 0;
    }

    final void dispose() {
        for (int i = 0; i < this.nodes.length; i++) {
            this.nodes[i].frames = null;
            this.nodes[i] = null;
        }
        if (pet == this) {
            pet = null;
        }
    }

    final void update() {
        for (int i = 0; i < this.counters.length; i++) {
            if (this.counters[i] > 0) {
                this.counters[i]--;
            }
        }
        if (this.delay > 0) {
            this.delay--;
        }
        if (this.nextState != -1) {
            this.state = this.nextState;
            this.nextState = -1;
        }
        if (this.actTimer > 0 && --this.actTimer == 0) {
            this.state = 3;
        }
        if (this.moving) {
            this.x = approach(this.x, this.targetX, this.speed);
            this.y = approach(this.y, this.targetY, this.speed);
            if (this.x == this.targetX && this.y == this.targetY) {
                this.moving = false;
                this.locked = 0;
                if (this.state == 5 || this.state == 12) {
                    this.state = 3;
                }
            }
        }
        this.x += this.velocityX;
        if ((this.pushX != 0 || this.pushY != 0) && !blocked(this.x + this.pushX, this.y + this.pushY)) {
            this.x += this.pushX;
            this.y += this.pushY;
        }
        // The pet steps toward the marked tile, the longer way first, and gives up when both ways
        // are blocked.
        if (this == pet && goalX >= 0 && GameCanvas.mode == 0 && !isBusy() && !this.held) {
            final int dx = goalX - (this.x >> 12);
            final int dy = goalY - (this.y >> 12);
            final int h = dx < 0 ? 2 : 3;
            final int v = dy < 0 ? 0 : 1;
            final boolean across = (dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy) || dy == 0;
            final boolean stepped = across ? dx != 0 && moveTo(h, false) || dy != 0 && moveTo(v, false)
                    : moveTo(v, false) || dx != 0 && moveTo(h, false);
            if (!stepped) {
                goalX = -1;
            }
        }
        // Wanderers take a random step now and then while idle and not focused.
        if (kindBehaviour() == 2 && this.state == 3 && !this.moving && this.priority == 0 && this.delay == 0
                && ResourcePackLoader.randomRange(0, 40) == 0) {
            moveTo(ResourcePackLoader.randomRange(0, 4), false);
            this.delay = 20;
        }
        final boolean idle = !isBusy();
        this.waitTimer = idle ? this.waitTimer + 1 : 0;
        this.ready = idle && this.visible ? 1 : 0;
        this.flags = idle ? 1 : 0;
        if (kindBehaviour() != 0 && !this.held) {
            // Sequences 0..3 stand, 4..7 walk and 8..11 strain, per direction; a strain lasts while
            // the push does.
            final boolean straining = this.anim >= 8 && this.anim < 12 && (this.pushX != 0 || this.pushY != 0);
            setAnim((this.moving || this.pushX != 0 || this.pushY != 0 || this.velocityX != 0 ? (straining ? 8 : 4) : 0) + this.direction);
        }
        this.frame = this.nodes.length > 0 ? this.nodes[0].frame : 0;
    }

    /**
     * Draws the nodes at 11/16 scale: world 8.8 (x, y) less the scroll (offX, offY) plus the
     * clip origin, in screen pixels.
     */
    final void drawOffset(final int clipX, final int clipY, final int offX, final int offY) {
        if (!this.visible || this.nodes.length == 0) {
            return;
        }
        this.nodes[0].offsetX = this.x * 11 / 16 - (offX << 8) + (clipX << 8);
        this.nodes[0].offsetY = this.y * 11 / 16 - (offY << 8) + (clipY << 8);
        for (int i = 0; i < this.nodes.length; i++) {
            final SceneNode n = this.nodes[i];
            if (hasSequence(n, n.sequence)) {
                n.paint(GameCanvas.graphics);
            }
        }
        tick();
    }

    /**
     * Animates the nodes without drawing.
     */
    final void tick() {
        for (int i = 0; i < this.nodes.length; i++) {
            final SceneNode n = this.nodes[i];
            if (!hasSequence(n, n.sequence)) {
                continue;
            }
            // A counted animation freezes on its last frame once the loops are used up.
            if (i == 0 && this.loops > 0 && n.isAnimationEnd() && --this.loops == 0) {
                n.flags |= 0x80;
            }
            n.advance();
        }
        this.frame = this.nodes.length > 0 ? this.nodes[0].frame : 0;
    }

    /**
     * Starts a one-tile step in direction dir (0 up, 1 down, 2 left, 3 right). The actor turns
     * even when the tile is blocked; false then.
     */
    final boolean moveTo(final int dir, final boolean run) {
        if (isBusy()) {
            return false;
        }
        this.direction = dir & 3;
        return stepTo((this.x >> 12) + dirTable[this.direction << 1], (this.y >> 12) + dirTable[(this.direction << 1) + 1], run);
    }

    /**
     * Throws the actor: power (the gauge, 0..100) pixels away at angle (256 a turn, 0 up, 64
     * right, as the aim pointer's frame gives it) at spd (8.8 per frame).
     */
    final void moveTo(final int power, final int angle, final int spd) {
        int sin = 0;
        int cos = 256;
        try {
            sin = ResourcePackLoader.lookupTableA(angle);
            cos = ResourcePackLoader.lookupShifted(angle);
        } catch (Exception e) {
        }
        this.targetX = this.x + sin * power;
        this.targetY = this.y - cos * power;
        this.speed = spd;
        this.moving = true;
        this.locked = 1;
        this.state = 12;
    }

    /**
     * A diagonal step: h is 2 or 3 (left, right), v is 0 or 1 (up, down).
     */
    final void applyDirection(final int h, final int v, final boolean run) {
        if (isBusy()) {
            return;
        }
        this.direction = h & 3;
        final int tx = (this.x >> 12) + dirTable[(h & 3) << 1];
        final int ty = (this.y >> 12) + dirTable[((v & 3) << 1) + 1];
        if (!stepTo(tx, ty, run) && !moveTo(h, run)) {
            moveTo(v, run);
        }
    }

    /**
     * Mirrors the facing: sx -1 swaps left and right, sy -1 swaps up and down.
     */
    final void turn(final int sx, final int sy) {
        if (sx < 0 && this.direction >= 2) {
            this.direction ^= 1;
        }
        if (sy < 0 && this.direction < 2) {
            this.direction ^= 1;
        }
        for (int i = 0; i < this.nodes.length; i++) {
            if (sx < 0) {
                this.nodes[i].flags ^= 1;
            }
            if (sy < 0) {
                this.nodes[i].flags ^= 2;
            }
        }
    }

    /**
     * The map cell index of the tile steps ahead in the facing direction, or -1 while moving.
     */
    final int pathIndex(final int steps) {
        if (isBusy()) {
            return -1;
        }
        final int tx = (this.x >> 12) + dirTable[this.direction << 1] * steps;
        final int ty = (this.y >> 12) + dirTable[(this.direction << 1) + 1] * steps;
        return ty * GameCanvas.mapWidth + tx;
    }

    /**
     * Faces dir and pushes 1 px a frame; strain picks the strain animation.
     */
    final void setAnimation(final int dir, final boolean strain) {
        this.direction = dir & 3;
        this.pushX = dirTable[this.direction << 1] << 8;
        this.pushY = dirTable[(this.direction << 1) + 1] << 8;
        setAnim((strain ? 8 : 4) + this.direction);
    }

    /**
     * Plays sequence seq on the body, times loops (-1 forever).
     */
    final void setAnimation(final int seq, final int times) {
        this.nodes[0].flags &= ~0x80;
        setAnim(seq);
        this.loops = times;
        this.held = true;
    }

    final void setState(final int s) {
        this.state = s;
        this.nextState = -1;
        this.moving = false;
        this.velocityX = 0;
    }

    final void stop() {
        this.moving = false;
        this.held = false;
        this.velocityX = 0;
        this.pushX = 0;
        this.pushY = 0;
        this.priority = 0;
        this.state = 3;
    }

    /**
     * Stops and freezes the nodes until resume.
     */
    final void halt() {
        stop();
        for (int i = 0; i < this.nodes.length; i++) {
            this.nodes[i].flags |= 0x80;
        }
    }

    final void hide() {
        stop();
        this.visible = false;
        this.state = 0;
        if (this == pet) {
            hidden = true;
        }
    }

    final void resume() {
        for (int i = 0; i < this.nodes.length; i++) {
            this.nodes[i].flags &= ~0x80;
        }
        this.visible = this.x >= 0 && this.y >= 0;
        if (this.state == 0 && this.visible) {
            this.state = 3;
        }
        if (this == pet) {
            hidden = false;
        }
    }

    /**
     * The controlled hero acts on its tile for 20 frames. The ball (kind 9) is picked up instead:
     * it stays in state 9 and the power gauge (play mode 3) starts from empty.
     */
    final void act() {
        this.moving = false;
        this.state = 9;
        if (this.kind == 9) {
            GameCanvas.progressPercent = 0;
            GameCanvas.setMenuMode(3);
            return;
        }
        this.actTimer = 20;
    }

    /**
     * Control passes to another hero; this one waits to be chosen again.
     */
    final void deactivate() {
        this.moving = false;
        this.actTimer = 0;
        this.state = 7;
    }

    final void release() {
        stop();
        this.actTimer = 0;
        this.locked = 0;
    }

    final boolean isBusy() {
        return this.moving || this.velocityX != 0 || this.actTimer > 0;
    }

    final boolean isAlive() {
        return this.visible && this.state != 0;
    }

    /**
     * True while node n's animation has not reached its end.
     */
    final boolean isPlaying(final int n) {
        final SceneNode node = this.nodes[n];
        return node.frames != null && node.sequence >= 0 && hasSequence(node, node.sequence) && !node.isAnimationEnd();
    }

    // ---- helpers

    private int kindBehaviour() {
        if (scriptData != null && this.kind < scriptData.length) {
            return scriptData[this.kind];
        }
        return this.kind < WALKERS.length ? WALKERS[this.kind] : 0;
    }

    private boolean stepTo(final int tx, final int ty, final boolean run) {
        final int nx = (tx << 12) + (8 << 8);
        final int ny = (ty << 12) + (8 << 8);
        if (blocked(nx, ny)) {
            return false;
        }
        this.targetX = nx;
        this.targetY = ny;
        this.speed = (moveData != null && this.kind < moveData.length) ? moveData[this.kind] : 512;
        if (run) {
            this.speed <<= 1;
        }
        this.moving = true;
        this.held = false;
        this.state = 5;
        return true;
    }

    /**
     * Off the map and collision codes 1 and 2 block; 0 and the gated codes 3 and up are open.
     */
    private static boolean blocked(final int px, final int py) {
        final byte[] map = GameCanvas.collisionMap;
        if (map == null) {
            return false;
        }
        final int tx = px >> 12;
        final int ty = py >> 12;
        if (px < 0 || py < 0 || tx >= GameCanvas.mapWidth || ty >= GameCanvas.mapHeight) {
            return true;
        }
        final int c = map[ty * GameCanvas.mapWidth + tx];
        return c == 1 || c == 2;
    }

    private static int approach(final int v, final int target, final int step) {
        if (v < target) {
            return v + step > target ? target : v + step;
        }
        return v - step < target ? target : v - step;
    }

    private void setAnim(final int seq) {
        if (seq == this.anim || this.nodes.length == 0 || this.nodes[0].sequence < 0) {
            return;
        }
        this.anim = seq;
        if (hasSequence(this.nodes[0], seq)) {
            this.nodes[0].setSequence(seq);
        }
    }

    /**
     * Walkers start on sequence 0; the others show sequence kind.
     */
    private static int baseOf(final int type) {
        if (frameData != null && type < frameData.length) {
            return frameData[type];
        }
        return type < WALKERS.length && WALKERS[type] != 0 ? 0 : type;
    }

    private static int sheetOf(final int type) {
        return type < SHEETS.length ? SHEETS[type] : 4;
    }

    /**
     * A sheet may be a placeholder without the sequence; such a sequence is never selected.
     */
    private static boolean hasSequence(final SceneNode n, final int seq) {
        if (n.frames == null || seq < 0) {
            return false;
        }
        try {
            return n.frames.getFrameCount(seq) > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
