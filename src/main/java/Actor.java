import javax.microedition.lcdui.Graphics;

/**
 * The game objects: the player (PlayerUnit), the objects of a level script, the sprites of a task
 * script and the short effects. Positions and speeds are in 1/256 pixel, per tick.
 *
 * Paths: regionBounds[r] is built by GameScreen.buildSegments: [0] flags of the path, [1] m =
 * number of slots (segments), [2..5] box, then m + 1 points (x, y), m directions (directionOf <<
 * 8) and m slot flags. An actor on a path moves forward (to higher slots) while movingForward is set.
 * The walkable side of a slot lies to the left of its direction (above a slot that runs right).
 *
 * Collision map: GameScreen.getTile(column, row) gives the stored byte + 1 of a 20-pixel cell;
 * in the byte, 0x10 is solid ground and 0x20 a hazard. Cells outside the map are empty, and
 * falling below the map counts as a hazard.
 */
class Actor extends AudioTileManager {
    // kinds that GameScreen.loadScript gives (script record types in brackets) and spawn()
    private static final int PLAYER     = 0x30000;  // [0, 19]
    private static final int ENEMY      = 0x10001;  // [1, 37]
    private static final int ENEMY_B    = 0x10006;  // [4]
    private static final int ENEMY_C    = 66;       // [4, params[1] 116]
    private static final int ENEMY_D    = 67;       // [39]
    private static final int BOSS       = 0x10003;  // [14]
    private static final int BOSS_B     = 55;       // [30]
    private static final int RING       = 0x10007;  // [6]
    private static final int CHECKPOINT = 48;       // [20]
    private static final int GOAL       = 0x1000B;  // [17]
    private static final int POLE       = 42;       // [10]
    private static final int TASK       = 53;       // [27]
    private static final int EFFECT     = -1;

    static PlayerUnit   player;
    static Actor        boss;
    static Actor        auxActor;
    static Actor        partnerActor;
    static Actor        current;
    static Actor        nullActor;
    static Actor        thrownItem;
    static Actor        hazard;
    static int[][]      regionBounds = new int[300][];
    static int          regionCount;
    static int          currentRegion = -1;
    static boolean      skipLanding;
    static int[]        result = new int[3];
    // the start and end point of the slot that computeDelta last read
    static int          slotStartX;
    static int          slotStartY;
    static int          slotEndX;
    static int          slotEndY;

    int         kind;
    int         state;
    int         subState;
    int[]       stats;
    // box around the position: left, top, right, bottom
    int[]       bounds;
    int         flagsA;
    int         flagsC;
    int         velX;
    int         velY;
    int         speed;
    int         regionIndex = -1;
    int         slotIndex;
    int         xI;
    int         yI;
    boolean     movingForward;
    int         cooldownTicks;
    int         turnRate;
    // row 1: ceiling above; row 2: [0] = 0x10 ground, 0x20 hazard, low bits = n, then the n tiles
    byte[][]    tileFlags;
    Actor       partner;
    int         order = -1;
    int         index;
    int         drawLayer;
    // bit 0: near the view, bit 1: inside the active area
    int         mask;
    int[]       speeds;
    int         speedScale;
    int         phase;
    int         lastFrame;
    int         palette;
    private Actor       target;
    private int         timer;
    private int         ticks;
    private boolean     animEnded;

    Actor() {
        this.bounds = new int[4];
        this.tileFlags = new byte[3][16];
        this.speeds = new int[2];
    }

    /**
     * A level object at pixel (x, y), drawn from sprite slot type; params become its stats.
     */
    Actor(int kind, int type, int x, int y, short[] params) {
        this.kind = kind;
        this.posX = x << 8;
        this.posY = y << 8;
        int n = params == null ? 0 : params.length;
        // At least 10 entries, so stats[1], stats[6] and stats[9] exist even with few or no
        // params.
        this.stats = new int[n < 10 ? 10 : n];
        for (int i = 0; i < n; i++) {
            this.stats[i] = params[i];
        }
        // Default box: 10 pixels each way from the position (2560 = 10 * 256).
        this.bounds = new int[] { -2560, -2560, 2560, 2560 };
        this.flagsB |= 0x200000;
        if (type >= 0 && type < GameScreen.sprites.length) {
            this.animation = GameScreen.sprites[type];
        }
        if (this.animation == null) {
            this.animation = new Animation();
        }
        setFrame(0, 0);
        switch (kind) {
            case ENEMY:
                this.flagsA |= 0x40000;
                break;
            case ENEMY_B:
            case ENEMY_C:
            case ENEMY_D:
                this.flagsA |= 0x42000;
                break;
            case BOSS:
            case BOSS_B:
                boss = this;
                // The number of hits this boss takes before the level ends.
                this.stats[1] = GameScreen.isSolidSpecial(GameScreen.loadedLevel) ? 6 : 8;
                break;
            case POLE:
                this.flagsA |= 0x2000;
                break;
            default:
                break;
        }
        GameScreen.addActor(this);
    }

    /**
     * A task sprite at pixel (x, y), drawn from sprite slot sprite.
     */
    Actor(int sprite, int x, int y, int type) {
        this.kind = type;
        this.posX = x << 8;
        this.posY = y << 8;
        this.bounds = new int[4];
        this.flagsB |= 0x200000;
        if (sprite < GameScreen.sprites.length) {
            this.animation = GameScreen.sprites[sprite];
        }
        if (this.animation == null) {
            this.animation = new Animation();
        }
        setFrame(0, 0);
    }

    void setFrame(int anim, int mode) {
        if (anim != getFrame()) {
            this.animEnded = false;
        }
        super.setFrame(anim, mode);
    }

    final int getAction() {
        return getFrame();
    }

    final void applyAction(int action) {
        setFrame(action, 0);
    }

    final boolean hasLanded() {
        return this.animEnded;
    }

    final boolean isAnimFinished() {
        return this.animEnded;
    }

    final void resetAnim() {
        setSubFrame(0);
        this.animEnded = false;
    }

    /**
     * Advances the animation by time ms; a pinned frame (progress -1) stays.
     */
    void tick(int time) {
        if (getFrame() < 0 || this.progress < 0) {
            return;
        }
        this.progress += time;
        // The time past the frame's duration carries into the next frame, and at most one
        // sub-frame is advanced per call. Example: duration 100, progress 90, time 30 gives rest
        // 20, the next sub-frame and progress 20.
        int rest = this.progress - getDuration();
        if (rest < 0) {
            return;
        }
        int next = getSubFrame() + 1;
        if (next >= getFrameLength()) {
            next = 0;
            // Set on each wrap to sub-frame 0; cleared only by a change of animation or by
            // resetAnim.
            this.animEnded = true;
        }
        setSubFrame(next);
        // A leftover of a whole call or more is dropped, so a long stall doesn't run the animation
        // ahead.
        this.progress = rest < time ? rest : 0;
    }

    final void move(int time) {
        // Motion first, then the animation step.
        tick();
        tick(time);
    }

    /**
     * One tick of motion: the player on its path or over the collision map, a flung object
     * (flagsC 0x10) under gravity, bouncing on the map with flagsC 0x20.
     */
    void tick() {
        if (this.kind == PLAYER) {
            PlayerUnit p = (PlayerUnit) this;
            if (p.isGrounded()) {
                p.realign();
            } else {
                moveOnTiles();
                // Reads the map at the position after the move.
                resetPath();
                if (!skipLanding && (this.state == 0 || this.state == 16 || this.state == 19)) {
                    p.tryMoveToTarget();
                }
            }
            p.updatePosition();
            return;
        }
        if ((this.flagsC & 0x10) != 0) {
            // Gravity adds one pixel a tick to the speed each tick.
            this.velY += 256;
            this.posX += this.velX;
            this.posY += this.velY;
            // Only the cell under the centre of the bottom edge is tested, and only while falling.
            int row = cell(this.posY + this.bounds[3]);
            if ((this.flagsC & 0x20) != 0 && this.velY > 0
                    && isWalkableTile(GameScreen.getTile(cell(this.posX), row))) {
                // Puts the bottom one pixel above the cell's top edge: row 3 gives 3 * 5120 - 256
                // = 15104, pixel 59. The bounce keeps 3/4 of the speed, so 1024 becomes -768.
                this.posY = row * 5120 - 256 - this.bounds[3];
                this.velY = -this.velY * 3 / 4;
            }
        }
    }

    private void moveOnTiles() {
        // Horizontal motion is resolved first; the columns for the vertical test are then taken
        // from the corrected posX.
        this.posX += this.velX;
        if (this.velX != 0) {
            int side = this.velX > 0 ? this.bounds[2] : this.bounds[0];
            int step = this.velX > 0 ? 1 : -1;
            int top = cell(this.posY + this.bounds[1]);
            // The lowest row leaves out the bottom pixel, so a box whose bottom lies on a cell's
            // top edge doesn't count that cell as a wall.
            int low = cell(this.posY + this.bounds[3] - 256);
            int end = cell(this.posX + side) + step;
            // Scans from the cell the leading side was in before the move up to its new cell (end
            // is one past it), so a step longer than a cell can't pass through a wall.
            for (int c = cell(this.posX - this.velX + side); c != end; c += step) {
                if (isSolid(c, c, top, low)) {
                    // Moving right stops the side one unit left of wall cell c; moving left stops
                    // it on the right edge of c.
                    this.posX = (this.velX > 0 ? c * 5120 - 1 : c * 5120 + 5120) - side;
                    this.velX = 0;
                    break;
                }
            }
        }
        this.posY += this.velY;
        int left = cell(this.posX + this.bounds[0]);
        // Minus one unit, so a right edge lying exactly on a cell border doesn't reach into the
        // next column.
        int right = cell(this.posX + this.bounds[2] - 1);
        if (this.velY > 0) {
            // Tests only the rows the bottom newly entered, from the row after its old one to its
            // new one.
            for (int r = cell(this.posY - this.velY + this.bounds[3]) + 1; r <= cell(this.posY + this.bounds[3]); r++) {
                if (isSolid(left, right, r, r)) {
                    this.posY = r * 5120 - 256 - this.bounds[3];
                    this.velY = 0;
                    break;
                }
            }
        } else if (this.velY < 0) {
            // Rising mirrors this: rows above the top's old row up to its new row, then the top is
            // put on the lower edge of the blocking cell.
            for (int r = cell(this.posY - this.velY + this.bounds[1]) - 1; r >= cell(this.posY + this.bounds[1]); r--) {
                if (isSolid(left, right, r, r)) {
                    this.posY = r * 5120 + 5120 - this.bounds[1];
                    this.velY = 0;
                    break;
                }
            }
        }
    }

    /**
     * Reads the collision map around the box into tileFlags: the ceiling the box would reach with
     * velY (row 1) and the cells just under its feet (row 2).
     */
    final void resetPath() {
        int left = cell(this.posX + this.bounds[0]);
        int right = cell(this.posX + this.bounds[2] - 1);
        // One pixel below the bottom: a box resting at row * 5120 - 256 reads row itself.
        int row = cell(this.posY + this.bounds[3] + 256);
        byte[] under = this.tileFlags[2];
        // A box already below the map counts as standing over a hazard.
        int bits = row >= GameScreen.mapHeight ? 0x20 : 0;
        int n = 0;
        // At most 15 tiles: under has 16 bytes and [0] holds the flags, so the tiles fill [1..n].
        for (int c = left; c <= right && n < 15; c++) {
            int tile = GameScreen.getTile(c, row);
            under[++n] = (byte) tile;
            if (isWalkableTile(tile)) {
                bits |= 0x10;
            }
            if (((tile - 1) & 0x20) != 0) {
                bits |= 0x20;
            }
        }
        // Stays 0 when neither ground nor hazard was found, even if cells were read; n is at most
        // 15, so it fits in the low four bits, clear of 0x10 and 0x20.
        under[0] = (byte) (bits == 0 ? 0 : bits | n);
        int head = cell(this.posY + this.bounds[1] + this.velY);
        // The ceiling is only checked while rising, at the row the top reaches after one more
        // velY.
        this.tileFlags[1][0] = (byte) (this.velY < 0 && isSolid(left, right, head, head) ? 1 : 0);
    }

    /**
     * Maps a coordinate in 1/256 pixel to its 20-pixel cell; 5120 = 20 * 256 is one cell.
     * Negatives give -1, since the division would otherwise round pixel -1 to cell 0. Example:
     * 10240 is pixel 40, cell 2.
     */
    private static int cell(int v) {
        return v < 0 ? -1 : (v >> 8) / 20;
    }

    private static boolean isSolid(int c0, int c1, int r0, int r1) {
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                if (isWalkableTile(GameScreen.getTile(c, r))) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isWalkableTile(int tile) {
        return ((tile - 1) & 0x10) != 0;
    }

    static boolean isLedgeTile(int tile) {
        return ((tile - 1) & 0x10) == 0;
    }

    /**
     * The behaviour of each kind, once a tick while the actor is active.
     */
    void think() {
        switch (this.kind) {
            case PLAYER:
                ((PlayerUnit) this).actorUpdate();
                break;
            case RING:
                if ((this.flagsC & 0x10) != 0) {
                    // a ring the player lost: gone after 100 ticks, not taken back while he blinks
                    if (++this.ticks > 100) {
                        GameScreen.removeActor(this);
                        break;
                    }
                    if (player.stats[17] > 0) {
                        break;
                    }
                }
                if (touches(player)) {
                    player.stats[13]++;
                    GameScreen.removeActor(this);
                }
                break;
            case ENEMY:
            case ENEMY_B:
            case ENEMY_C:
            case ENEMY_D:
            case BOSS:
            case BOSS_B:
                // After a hit the boss ignores contact for the ticks that startHeldAction set.
                if (this.ticks > 0) {
                    this.ticks--;
                } else if (touches(player)) {
                    if (isAttacking(player)) {
                        startHeldAction(player, 0);
                        if (player.state == 16) {
                            // The player bounces upward whatever his vertical speed; off the boss
                            // he is also sent back the way he came.
                            player.velY = -Math.abs(player.velY);
                            if (this == boss) {
                                player.velX = -player.velX;
                            }
                        }
                    } else {
                        player.startHeldAction(this, 0);
                    }
                }
                break;
            case CHECKPOINT:
                if (this.state == 0 && touches(player)) {
                    this.state = 1;
                    GameScreen.saveState();
                }
                setFrame(this.state, 0);
                break;
            case GOAL:
                // reached when touched or passed: a fast player may cross it between two ticks
                if (this.state == 0 && (touches(player) || player.posX >= this.posX)) {
                    this.state = 1;
                    GameScreen.resetLevel();
                }
                break;
            case POLE:
                swing();
                break;
            case TASK:
                // starts the level's task stats[0] once, when the player first reaches it
                if (this.state == 0 && touches(player)) {
                    this.state = 1;
                    GameScreen.startTask(this.stats[0]);
                }
                break;
            case EFFECT:
                if (--this.ticks <= 0) {
                    GameScreen.removeActor(this);
                }
                break;
            default:
                break;
        }
    }

    private boolean touches(Actor a) {
        // Edges are included: boxes that only meet count as touching.
        return this.posX + this.bounds[0] <= a.posX + a.bounds[2] && a.posX + a.bounds[0] <= this.posX + this.bounds[2]
                && this.posY + this.bounds[1] <= a.posY + a.bounds[3] && a.posY + a.bounds[1] <= this.posY + this.bounds[3];
    }

    // rolling, spin dash, the fighting form's jump, dive, launch, drop, specials and combos
    private static boolean isAttacking(PlayerUnit p) {
        int a = PlayerUnit.mapAction(p.getAction());
        return a == 6 || a == 7 || a == 173 || a == 176 || a == 181 || a == 248
                || a >= 199 && a <= 203 || a >= 226 && a <= 233;
    }

    /**
     * This actor is struck by an attack of other: an enemy is destroyed; the boss loses one of
     * stats[1], then takes no hit for 30 ticks, and its last one ends the level.
     */
    void startHeldAction(Actor other, int how) {
        if (this == boss) {
            this.ticks = 30;
            // The > 0 test keeps hits after the last one from going below 0 or ending the level
            // again.
            if (this.stats[1] > 0 && --this.stats[1] == 0) {
                GameScreen.resetLevel();
            }
            return;
        }
        GameScreen.removeActor(this);
    }

    /**
     * The pole (state 1) swings its target round it in the direction of stats[9], one frame of the
     * target's animation 81 a tick; stats[6] is the angle in 1661ths of a frame, 0 straight
     * below. State 2 (let go) makes it free again.
     */
    private void swing() {
        if (this.state == 2) {
            // Letting go clears the target and puts back the dive flag that releaseResources took
            // off.
            this.state = 0;
            this.target = null;
            this.flagsA |= 0x2000;
        }
        if (this.state != 1 || this.target == null) {
            return;
        }
        int frames = this.target.animation.getFrameCount(81);
        if (frames <= 0) {
            return;
        }
        // One full turn is 1661 units per frame of animation 81; stats[6] is kept within half a
        // turn either side of straight below.
        int round = frames * 1661;
        this.stats[6] += this.stats[9] == 0 ? 1661 : -1661;
        if (this.stats[6] > round / 2) {
            this.stats[6] -= round;
        } else if (this.stats[6] < -round / 2) {
            this.stats[6] += round;
        }
        // In 256ths of a turn. Example with 16 frames: round = 26576, and stats[6] = 1661 gives
        // angle 16, one sixteenth of a turn.
        int angle = this.stats[6] * 256 / round;
        this.target.posX = this.posX + 24 * GameBase.sin(angle);
        this.target.posY = this.posY + 24 * GameBase.cos(angle);
        // The middle frame hangs straight below: with 16 frames, stats[6] = 0 gives sub-frame 8
        // and -8 * 1661 gives 0. Adding frames keeps the value before % from going negative.
        this.target.setSubFrame((frames / 2 + this.stats[6] / 1661 + frames) % frames);
    }

    final void setTarget(Actor a) {
        this.target = a;
    }

    // true while this actor still holds other
    final boolean interact(Actor other, boolean airborne) {
        return this.target == other;
    }

    // taken into use: no longer a target for the player's dive
    final void releaseResources() {
        this.flagsA &= ~0x2000;
    }

    // carries the player by its own motion
    final void applyState(PlayerUnit p) {
        p.posX += this.velX;
        p.posY += this.velY;
    }

    final void release() {
        this.state = 0;
        onRelease();
    }

    final void onRelease() {
        this.target = null;
    }

    final boolean isBusy() {
        return this.partner != null;
    }

    final void preUpdate() {
        current = this;
    }

    final void activate() {
        this.flagsB |= 0x200000;
        refreshAnim();
    }

    /**
     * Fits the player's box to its action: 16 x 16 pixels when rolled or crouched, else 16 x 30,
     * standing on its position.
     */
    final void refreshAnim() {
        if (this.kind == PLAYER) {
            int a = PlayerUnit.mapAction(getAction());
            this.bounds[0] = -2048;
            this.bounds[1] = a == 6 || a == 7 || a == 15 ? -4096 : -7680;
            this.bounds[2] = 2048;
            this.bounds[3] = 0;
        }
    }

    // a direction key against the facing (bit 0 of flagsB set: facing left)
    boolean canAct(boolean held) {
        return GameScreen.hasKey((this.flagsB & 0x1) == 0 ? 4242 : 8776, held);
    }

    // a direction key along the facing
    boolean canBrake(boolean held) {
        return GameScreen.hasKey((this.flagsB & 0x1) == 0 ? 8776 : 4242, held);
    }

    final void setFacingLeft(boolean left) {
        if (left) {
            this.flagsB |= 0x1;
        } else {
            this.flagsB &= ~0x1;
        }
    }

    /**
     * Changes velX by amount along the facing: speeds up to cap, or (not speeding up) pushes back
     * to -cap, or with limited slows towards 0; limited also holds velX within cap.
     */
    final void setAction(int amount, boolean speedUp, boolean limited, int cap) {
        // v is velX seen along the facing, positive forward, and is mirrored back at the end.
        // Example: facing left with velX 512 gives v = -512.
        int v = (this.flagsB & 0x1) == 0 ? this.velX : -this.velX;
        if (speedUp) {
            if (v < cap) {
                v = Math.min(v + amount, cap);
            }
        } else if (!limited) {
            if (v > -cap) {
                v = Math.max(v - amount, -cap);
            }
        } else if (v > 0) {
            v = Math.max(v - amount, 0);
        } else {
            v = Math.min(v + amount, 0);
        }
        if (limited) {
            v = Math.max(Math.min(v, cap), -cap);
        }
        this.velX = (this.flagsB & 0x1) == 0 ? v : -v;
    }

    // velX = value along the facing (or against it); on a path also the speed
    final void setSpeed(int value, boolean along) {
        this.velX = along == ((this.flagsB & 0x1) == 0) ? value : -value;
        if (this.regionIndex >= 0) {
            this.speed = Math.abs(value);
        }
    }

    final int getVelocityX() {
        return this.regionIndex >= 0 ? this.speed : this.velX;
    }

    /**
     * Moves (xI, yI) and the position by step + extra along the slot, forward while movingForward;
     * velX and velY take the step made.
     */
    final void stepSpeed(int step, int extra) {
        computeDelta(this.regionIndex, this.slotIndex);
        int dx = slotEndX - slotStartX;
        int dy = slotEndY - slotStartY;
        int len = distance(dx, dy);
        int d = this.movingForward ? step + extra : -(step + extra);
        // 64-bit products: a slot 4000 pixels long is 1024000 units, and times a step of 2560 that
        // exceeds the int range.
        this.velX = (int) ((long) dx * d / len);
        this.velY = (int) ((long) dy * d / len);
        this.xI += this.velX;
        this.yI += this.velY;
        // The position follows the exact point on the path rather than adding the step again.
        this.posX = this.xI;
        this.posY = this.yI;
        this.speeds[0] = this.velX;
        this.speeds[1] = this.velY;
        this.speedScale = step + extra;
    }

    /**
     * Sets result[0] to the speed of (vx, vy) along slot s and tells whether that runs forward;
     * with no such speed, whether facing right runs forward.
     */
    final boolean faceToward(int r, int s, int vx, int vy, boolean right) {
        computeDelta(r, s);
        int dx = slotEndX - slotStartX;
        int dy = slotEndY - slotStartY;
        // Signed projection of (vx, vy) on the slot's unit direction; positive runs from start to
        // end.
        int along = (int) (((long) vx * dx + (long) vy * dy) / distance(dx, dy));
        result[0] = Math.abs(along);
        if (along != 0) {
            return along > 0;
        }
        // With no motion along the slot, facing right counts as forward unless the slot runs left.
        return right != (dx < 0);
    }

    // whether the actor's motion runs forward along slot s
    final boolean isSlopeAhead(int r, int s) {
        computeDelta(r, s);
        return (long) this.velX * (slotEndX - slotStartX) + (long) this.velY * (slotEndY - slotStartY) >= 0;
    }

    /**
     * Steers at (x, y) at 20 pixels a tick; true once within range.
     */
    final boolean reachedTarget(int x, int y, int range) {
        int dx = x - this.posX;
        int dy = y - this.posY;
        int d = distance(dx, dy);
        if (d <= range) {
            return true;
        }
        // 5120 is 20 pixels a tick, scaled by the unit direction. Within range the speeds are left
        // as they were.
        this.velX = (int) ((long) dx * 5120 / d);
        this.velY = (int) ((long) dy * 5120 / d);
        return false;
    }

    static int getRegionFlags(int r) {
        return regionBounds[r][0];
    }

    static int getSlotCount(int r) {
        return regionBounds[r][1];
    }

    static int getPointCount(int r) {
        return regionBounds[r][1];
    }

    static int getSlotFlags(int r, int s) {
        // Slot flags follow the m + 1 points and m directions: with m = 2, points fill 6..11,
        // directions 12..13 and flags 14..15, hence 8 + 3m + s.
        return regionBounds[r][8 + 3 * regionBounds[r][1] + s];
    }

    static int getSlotDirection(int r, int s) {
        // Directions start at 8 + 2m and are stored shifted left by 8.
        return regionBounds[r][8 + 2 * regionBounds[r][1] + s] >> 8;
    }

    static void computeDelta(int r, int s) {
        int[] path = regionBounds[r];
        // Point s sits at 6 + 2s, after the flags, the count and the four box values; slot s runs
        // from point s to point s + 1.
        slotStartX = path[6 + 2 * s];
        slotStartY = path[7 + 2 * s];
        slotEndX = path[8 + 2 * s];
        slotEndY = path[9 + 2 * s];
    }

    /**
     * The direction code of a slot from (start - end): 1 and 3 where it runs right-down or
     * left-up, 2 and 4 where it runs right-up or left-down, 0 level or upright.
     */
    static int directionOf(int dx, int dy) {
        if (dx == 0 || dy == 0) {
            return 0;
        }
        if (dx < 0) {
            return dy < 0 ? 1 : 2;
        }
        return dy > 0 ? 3 : 4;
    }

    static int distance(int dx, int dy) {
        // Integer square root by Newton's method, rounded down; the squares are summed in long so
        // large offsets don't overflow. Example (3, 4): n = 25, x goes 25, 13, 7, 5 and 5 is
        // returned; n = 0 returns 0.
        long n = (long) dx * dx + (long) dy * dy;
        long x = n;
        long y = (x + 1) / 2;
        while (y < x) {
            x = y;
            y = (x + n / x) / 2;
        }
        return (int) x;
    }

    /**
     * result[0..1] = the player's speed plus power along the side of slot s that it walks on.
     */
    static void setupDirection(int power, int r, int s) {
        computeDelta(r, s);
        int dx = slotEndX - slotStartX;
        int dy = slotEndY - slotStartY;
        int len = distance(dx, dy);
        // (dy, -dx) / len is the unit normal on the walkable side, up for a slot running right.
        // Example: dx = 5120, dy = 0, power 1024 lowers velY by 1024, 4 pixels a tick upward.
        result[0] = player.velX + (int) ((long) dy * power / len);
        result[1] = player.velY - (int) ((long) dx * power / len);
    }

    /**
     * When (x, y) has passed the end of slot s that it runs to and the path goes on, carries it on
     * to the next slots: result[0] = the slot, result[1..2] = the point. False otherwise.
     */
    static boolean moveOnGrid(int x, int y, int r, int s, boolean forward, boolean unused) {
        int count = getSlotCount(r);
        boolean moved = false;
        while (true) {
            computeDelta(r, s);
            int fromX = forward ? slotStartX : slotEndX;
            int fromY = forward ? slotStartY : slotEndY;
            int toX = forward ? slotEndX : slotStartX;
            int toY = forward ? slotEndY : slotStartY;
            int next = forward ? s + 1 : s - 1;
            // A dot product of 0 or less means the point hasn't passed the slot's end; the carry
            // also stops at the path's first or last slot, and result is then left unchanged.
            if ((long) (x - toX) * (toX - fromX) + (long) (y - toY) * (toY - fromY) <= 0 || next < 0 || next >= count) {
                break;
            }
            // The overshoot is laid onto the next slot from its start; if it is longer than that
            // slot, the next round of the loop carries it on again.
            int over = distance(x - toX, y - toY);
            computeDelta(r, next);
            fromX = forward ? slotStartX : slotEndX;
            fromY = forward ? slotStartY : slotEndY;
            toX = forward ? slotEndX : slotStartX;
            toY = forward ? slotEndY : slotStartY;
            int len = distance(toX - fromX, toY - fromY);
            x = fromX + (int) ((long) (toX - fromX) * over / len);
            y = fromY + (int) ((long) (toY - fromY) * over / len);
            s = next;
            moved = true;
        }
        if (moved) {
            result[0] = s;
            result[1] = x;
            result[2] = y;
        }
        return moved;
    }

    static int getNextSpeed(int r, int s, int speed, boolean forward) {
        return speed;
    }

    // whether (x, y) lies within the length of slot s
    static boolean isPassable(int x, int y, int r, int s) {
        computeDelta(r, s);
        return (long) (x - slotStartX) * (slotEndX - slotStartX) + (long) (y - slotStartY) * (slotEndY - slotStartY) >= 0
                && (long) (x - slotEndX) * (slotStartX - slotEndX) + (long) (y - slotEndY) * (slotStartY - slotEndY) >= 0;
    }

    /**
     * Whether a point that moved by (vx, vy) to (x, y) came onto slot s from its walkable side
     * (within 2 pixels); result[0..1] = the point on the slot.
     */
    static boolean moveTo(int x, int y, int r, int s, int vx, int vy) {
        computeDelta(r, s);
        long dx = slotEndX - slotStartX;
        long dy = slotEndY - slotStartY;
        long len = distance((int) dx, (int) dy);
        // Cross product of the motion with the slot: above 0 means moving toward the walkable side
        // rather than onto the slot. Motion along the slot (0) passes.
        long toward = vx * dy - vy * dx;
        // Signed distance from the slot's line, positive on the walkable side; before is that
        // distance with the motion undone. 512 is 2 pixels.
        long after = ((x - slotStartX) * dy - (y - slotStartY) * dx) / len;
        long before = after - toward / len;
        // Lands only if the point is now at most 2 pixels off the slot on the walkable side, or
        // past it, and was no more than 2 pixels behind it before the move.
        if (toward > 0 || after > 512 || before < -512) {
            return false;
        }
        // The projection must fall within the slot (0 to len squared); result is the foot of the
        // perpendicular.
        long along = (x - slotStartX) * dx + (y - slotStartY) * dy;
        if (along < 0 || along > len * len) {
            return false;
        }
        result[0] = slotStartX + (int) (along * dx / (len * len));
        result[1] = slotStartY + (int) (along * dy / (len * len));
        return true;
    }

    static boolean collide(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    // overlap of the line's box with the rectangle (exact for the upright lines the callers pass)
    static boolean lineHitsRect(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
        return Math.min(x1, x2) <= right && Math.max(x1, x2) >= left
                && Math.min(y1, y2) <= bottom && Math.max(y1, y2) >= top;
    }

    static boolean inRegion(int x, int y, int[] rect) {
        // Half-open: left and top edges inside, right and bottom outside; collide includes all
        // edges.
        return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
    }

    /**
     * Of the seven throw frames (0 up, 3 level, 6 down), the one for an angle in 256ths of a turn,
     * either side.
     */
    static int getWeaponFrame(int angle) {
        // The angle is folded into -64..64 by mirroring the far half. Examples: 64 gives frame 0,
        // 0 gives 3, 192 folds to -64 and gives 6, 100 folds to 28 and gives 1.
        int a = angle & 255;
        if (a > 128) {
            a -= 256;
        }
        if (a > 64) {
            a = 128 - a;
        } else if (a < -64) {
            a = -128 - a;
        }
        return (64 - a) * 6 / 128;
    }

    /**
     * A short effect: animation anim of sprite slot sprite at pixel (x, y) for life ticks, with
     * flags and the mirror bit of drawFlags.
     */
    static void spawn(int flags, int sprite, int anim, int x, int y, int life, int drawFlags) {
        Actor a = new Actor(EFFECT, sprite, x, y, null);
        // & binds before |, so only the mirror bit of drawFlags is taken, with all of flags.
        a.flagsB |= flags | drawFlags & 0x1;
        a.setFrame(anim, 0);
        // think removes the effect once the count reaches 0, so a life of 1 or less lasts one
        // tick.
        a.ticks = life;
    }

    /**
     * Sets mask from the view and the active area (GameScreen.viewBounds and activeBounds).
     */
    final void prepareFrame() {
        int[] view = GameScreen.viewBounds;
        int[] area = GameScreen.activeBounds;
        this.mask = 0;
        // 8192 is a 32-pixel margin around the view, so actors just outside it count as near.
        if (this.posX + this.bounds[2] + 8192 >= view[0] && this.posX + this.bounds[0] - 8192 <= view[2]
                && this.posY + this.bounds[3] + 8192 >= view[1] && this.posY + this.bounds[1] - 8192 <= view[3]) {
            this.mask |= 1;
        }
        // The active area tests the position alone, edges included.
        if (this.posX >= area[0] && this.posX <= area[2] && this.posY >= area[1] && this.posY <= area[3]) {
            this.mask |= 2;
        }
    }

    // draws at the pixel (x, y) of the screen unless hidden (flagsB 0x800000)
    final void paintAt(int x, int y) {
        if (getFrame() >= 0 && (this.flagsB & 0x800000) == 0) {
            this.animation.drawFrame(GameBase.graphics, getFrame(), getSubFrame(), x, y, this.flagsB);
        }
    }

    // draws in the level, moved by (dx, dy) pixels
    final void paintFrame(int dx, int dy) {
        paintAt((this.posX >> 8) - GameScreen.cameraX + dx, (this.posY >> 8) - GameScreen.cameraY + dy);
    }

    void render() {
        paintFrame(0, 0);
    }

    // draws at its position taken as screen pixels
    final void paint() {
        draw();
    }

    final void update() {
        paint();
    }

    // task sprites have nothing drawn over them
    final void paintExtras() {
    }

    final void setHidden(boolean hidden) {
        if (hidden) {
            this.flagsB |= 0x800000;
        } else {
            this.flagsB &= ~0x800000;
        }
    }

    /**
     * A task sprite walks at 4 pixels a tick to the point that the task gave it in stats[0..1].
     */
    final void advance() {
        if (this.stats == null) {
            return;
        }
        int dx = this.stats[0] - this.posX;
        int dy = this.stats[1] - this.posY;
        int d = distance(dx, dy);
        // Within 4 pixels (1024) it snaps onto the point and drops stats, so later calls do
        // nothing.
        if (d <= 1024) {
            this.posX = this.stats[0];
            this.posY = this.stats[1];
            this.stats = null;
            return;
        }
        // 4 pixels a tick along the unit direction; long keeps dx * 1024 within range.
        this.posX += (int) ((long) dx * 1024 / d);
        this.posY += (int) ((long) dy * 1024 / d);
    }

    final void setTimer(short value) {
        this.timer = value;
    }

    // on the fighting-form levels type 1 and 37 enemies are also targets of the dive
    final void makeDiveTarget() {
        this.flagsA |= 0x2000;
    }

    final void setActive(int state, boolean halt) {
        this.state = state;
        if (halt) {
            this.velX = 0;
            this.velY = 0;
            this.speed = 0;
        }
    }

    final void trigger() {
        this.flagsB |= 0x200000;
    }

    final void deactivate() {
        this.flagsB &= ~0x200000;
    }

    // task event 21: triggers the level objects whose script timer is value
    static void applyEvent(int value) {
        for (int i = 0; i < GameScreen.levelActorCount; i++) {
            if (GameScreen.levelActors[i].timer == value) {
                GameScreen.levelActors[i].trigger();
            }
        }
    }

    // the player's update (its position for the afterimages) after it moved
    final void onEnd() {
        ((PlayerUnit) this).clampToBounds();
    }

    final void onStep() {
        ((PlayerUnit) this).copyPositionFrom();
    }

    final boolean isSaveable() {
        return this.kind == PLAYER || this.kind == CHECKPOINT;
    }

    /**
     * Layout order, posX, posY, state, facing bit; restoreData reads the same indices.
     */
    final int[] getSavedData() {
        return new int[] { this.order, this.posX, this.posY, this.state, this.flagsB & 0x1 };
    }

    final void restoreData(int[] data) {
        this.posX = data[1];
        this.posY = data[2];
        // Only the facing bit comes from the save; the player keeps its current state.
        this.flagsB = this.flagsB & ~0x1 | data[4];
        if (this.kind != PLAYER) {
            this.state = data[3];
        }
    }

    static void resetAll() {
        player = null;
        boss = null;
        auxActor = null;
        partnerActor = null;
        current = null;
        thrownItem = null;
        hazard = null;
        regionCount = 0;
        currentRegion = -1;
        skipLanding = false;
    }

    static void endFrame() {
        current = null;
    }

    /**
     * Cheat "01": the box and kind:state of each active actor.
     */
    static void drawDebugInfo(Graphics g) {
        g.setColor(0xFF0000);
        for (int i = 0; i < GameScreen.activeCount; i++) {
            Actor a = GameScreen.activeActors[i];
            int x = (a.posX >> 8) - GameScreen.cameraX;
            int y = (a.posY >> 8) - GameScreen.cameraY;
            g.drawRect(x + (a.bounds[0] >> 8), y + (a.bounds[1] >> 8), (a.bounds[2] - a.bounds[0]) >> 8, (a.bounds[3] - a.bounds[1]) >> 8);
            g.drawString(a.kind + ":" + a.state, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
