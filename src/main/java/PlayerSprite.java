/**
 * Controls one player character frame by frame. Its movement mode is a numeric code kept in
 * priority, its facing in bounce, and weight holds the direction of the current move. updateState
 * first applies the queued input in nextAction, then advances the current mode (walk, jump rise,
 * falls, crouch, dash, flight, death), then runs the death, hazard-push, charge and render-anchor
 * steps. Collision helpers briefly move and shrink the actor's own box, test LevelLoader tiles and
 * type2Actors, and then restore the box. Static fields such as lives, score and the projectile
 * pool are shared by every instance. setState changes animation, stepIndex and pendingCount
 * together.
 */
public final class PlayerSprite extends Actor {
    /**
     * Static, so all players share one count. resetState sets it to 3, resetAfterDeath takes one
     * away and each completed bonus cycle in collectItem adds one.
     */
    public static byte lives = 3;
    /**
     * resetState and resetAfterDeath use this when spriteType is 0, and eonMaxHealth when it is 1.
     */
    public short eonMaxHealth = 5;
    public short amyMaxHealth = 10;
    /**
     * Used by collectItem's full-heal item. resetState sets it only for spriteType 0 or 1, so any
     * other type keeps its previous value.
     */
    public short maxHealth;
    public static byte startState = 0;
    /**
     * The number of type 23 pickups needed for an extra life. With 1, every such pickup resets
     * bonusCounter to 0 and adds a life.
     */
    public static byte spawnInterval = 1;
    /**
     * Counts idle-mode frames. On reaching 200 it plays the idle animation once and moves on to
     * 201, which stops both the counting and the replay.
     */
    public int idleFrames = 0;
    public boolean shooting = false;
    /**
     * tryShoot refuses to fire once shotCount is above this. stackJump raises it from 2 to 3.
     */
    public byte maxShots = 2;
    public byte shotCount = 0;
    /**
     * The System.currentTimeMillis value of the last successful shot, used for tryShoot's
     * cooldown.
     */
    public long lastShotTime = 0;
    /**
     * checkGround sets this when the feet rest on a moving block from type2Actors. collidedIndex
     * then holds that block's index, so updateState can make y follow it.
     */
    public boolean hitBlock = false;
    /**
     * True while standing on top of the other player, as found by checkGround. updateState then
     * keeps y pinned to that player's head.
     */
    public boolean onPlatform = false;
    public int collidedIndex = 0;
    /**
     * Hazard push flags. stuckA marks that the first push has started, and stuckB that the
     * follow-up push has been armed. Both clear together when the player leaves the hazard.
     */
    public boolean stuckA = false;
    public boolean stuckB = false;
    /**
     * The sign of the hazard push, -1 or 1. stuckTimer drops by 2 for each successful 2-pixel
     * push.
     */
    public byte stuckDirection = 1;
    public byte stuckTimer = 0;
    /**
     * Index into stepHeights. It counts down while rising (mode 3), counts up while falling (modes
     * 5 and 7), and equals stepHeights.length at the apex or at full fall speed.
     */
    public byte stepIndex;
    /**
     * restartLevel restores this mode and this facing when the player is in mode 6.
     */
    public byte restartState = 0x00;
    public byte restartDirection = 1;
    /**
     * The queued input: 0 right, 1 left, 2 up, 3 down, 4 dash, 5 up-left, 6 up-right, 7 clear. 10
     * means nothing queued. Most branches leave the value in place, so the same input is applied
     * again on the next update.
     */
    public byte nextAction = 10;
    public static short score;
    public static byte branch = 0;
    /**
     * Frames of flight left. setState(18) loads maxFlightTime, mode 18 takes one off per update,
     * and reaching 0 switches to mode 19.
     */
    public short flightTime = 0;
    public static short maxFlightTime = 100;

    /**
     * Dash gate. A dash is allowed only while this is at most gaugeHeight/2, and each dash adds
     * gaugeHeight/2; updateState removes 1 per frame. With gaugeHeight 40, a dash adds 20, so
     * about 20 frames must pass before the next one.
     */
    public short dashCooldown = 0;
    public static byte spriteSlots = 5;
    /**
     * Per-frame vertical speed in units of 4 pixels. A rise walks the table backwards: 12, 8, 8,
     * 8, 4 and 4 pixels, 44 in total. A fall walks it forwards, 4 up to 12, and then moves 20
     * pixels per frame once the index passes the end.
     */
    public static byte[] stepHeights = { 1, 1, 2, 2, 2, 3 };
    /**
     * The index into LevelLoader.type3Actors of the item that collectItem will collect.
     */
    int hitIndex = 0;

    boolean pendingFlag = false;
    public boolean grounded = false;
    /**
     * Projectile slots, spriteSlots long. Every constructor call replaces the array, so
     * projectiles from an earlier instance are dropped.
     */
    public static Actor[] actorPool = null;
    /**
     * pickupCoin restarts exitSprite's animation.
     */
    public static Actor startSprite, exitSprite;
    /**
     * 0 or 1, since stackJump stops at 1. It selects the projectile animation, gives a strength of
     * 1 + 2*shotLevel, and gives a last constructor argument of 8 - 4*shotLevel.
     */
    public byte shotLevel;
    /**
     * Grows by GameScreen.screenOffsetX each update while charging is true. When it reaches
     * gaugeMax, a shot fires automatically.
     */
    public short chargeTimer;
    public boolean charging = false;
    /**
     * Taken off a type 19 actor's health when a dash touches it. It starts at 1 for spriteType 0
     * and 3 for spriteType 1, and each stackJump adds 1.
     */
    public short dashDamage;

    /**
     * Landing frames still to wait. Jumps and falls load maxPending, and each grounded frame takes
     * one off, so with 2 the player shows the landing pose for one frame before going idle. Air
     * steering is allowed only while it still equals maxPending.
     */
    byte pendingCount = 0;
    byte maxPending = 2;

    /**
     * Counts type 23 pickups toward the next extra life.
     */
    public byte bonusCounter = 0;
    /**
     * Drawing anchor. When facing left (bounce -1) it is the box's right edge, x + frameWidth.
     * renderY is the top, y - frameHeight, because y is the foot line.
     */
    public int renderX;
    public int renderY;

    // Constructor
    public PlayerSprite(byte slot) {
        // The super call must finish first, because it sets spriteType, which resetState reads
        // below.
        super(slot, slot, 0, 0, (byte)-1, (short)-1, (byte) 0, (short)100, (short)0, (short)0, (byte)4);
        actorPool = new Actor[spriteSlots];
        startSprite = new Actor((byte) 33, (byte)5, 10, 10, (byte)8, (short)0, (byte)0, maxHealth, (short)0, (short)10, (byte) 8);
        Actor.setAnimation(startSprite, (byte) 0, true, (byte)-1);
        exitSprite = new Actor((byte) 43, (byte)25, 10, 10, (byte)8, (short)0, (byte)0, maxHealth, (short)0, (short)10, (byte) 8);
        Actor.setAnimation(exitSprite, (byte) 0, true, (byte)1);
        // Stores the frame count of animation 0 of sprite type 43. pickupCoin later copies this
        // value into groundTileY.
        Actor.gravity = (byte)Actor.frameData[43][0].length;
        // resetState sets maxHealth, health and dashDamage from spriteType, and clears score.
        resetState();
    }

    // Deactivates every pooled projectile
    public static void resetAllActors() {
        // Null slots are skipped. Each existing projectile is switched off and kept, so
        // spawnProjectile can reuse the slot.
        for (int i = 0; i < actorPool.length; i++) {
            if (actorPool[i] != null) {
                actorPool[i].active = false;
                actorPool[i].flipped = false;
            }
        }
    }

    /**
     * Fills the first slot that is null or holds an inactive projectile with a new projectile
     * Actor. It returns false when all spriteSlots slots are active, and then nothing is spawned.
     */
    private boolean spawnProjectile(int spawnX, int spawnY, short strength, byte facing) {
        boolean projectileSpawned = false;
        for (int i = 0; i < actorPool.length; i++) {
            // Once a slot has been chosen, the checks below stop, and the break after setup ends
            // the loop, so each call uses one slot at most.
            if (!projectileSpawned) {
                if (actorPool[i] == null) {
                    actorPool[i] = new Actor((byte) 34, (byte) 3, 10, 10, (byte) 8, (short) 0, (byte) 0,
                            maxHealth, (short) 0, strength, (byte)(8-this.shotLevel*4));
                    projectileSpawned = true;
                } else if (!actorPool[i].active) {
                    actorPool[i] = new Actor((byte) 34, (byte) 3, 10, 10, (byte) 8, (short) 0, (byte) 0,
                            maxHealth, (short) 0, strength, (byte)(8-this.shotLevel*4));
                    projectileSpawned = true;
                }
            }
            if (projectileSpawned) {
                actorPool[i].flipped = true;
                // The projectile's travel direction is the shooter's current facing.
                actorPool[i].weight = this.bounce;
                actorPool[i].active = true;
                actorPool[i].flipped = true;
                actorPool[i].damage = 0;
                actorPool[i].x = spawnX;
                actorPool[i].startX = spawnX;
                actorPool[i].y = spawnY;
                actorPool[i].startY = spawnY;
                // The range is three quarters of the level width. For example, a width of 240
                // gives 120 + 60 = 180.
                actorPool[i].size = (short) ((Level.width >> 1) + (Level.width >> 2));
                actorPool[i].flipped = true;

                // Facing 1 uses animations 0 and 1 and any other facing uses 2 and 3. The first of
                // each pair is for shotLevel 0 and the second for shotLevel 1.
                if (shotLevel == 0) {
                    if (facing == 1) Actor.setAnimation(actorPool[i], (byte) 0, true, (byte) -1);
                    else Actor.setAnimation(actorPool[i], (byte) 2, true, (byte) -1);
                } else if (shotLevel == 1) {
                    if (facing == 1) Actor.setAnimation(actorPool[i], (byte) 1, true, (byte) -1);
                    else Actor.setAnimation(actorPool[i], (byte) 3, true, (byte) -1);
                }
                break;
            }
        }
        return projectileSpawned;
    }

    // Places the player at a new start position
    public final void respawnAt(int newX, int newY, boolean resetBonus) {
        // The old start point is saved only for the player type that GameScreen tracks.
        if (spriteType == GameScreen.trackedPlayerType) { GameScreen.previousStartX = this.startX; GameScreen.previousStartY = this.startY; }
        setPosition(newX, newY);
        this.startX = newX;
        this.startY = newY;
        flipped = true;
        this.active = true;
        stepIndex = 0;
        shooting = false;
        Actor.setAnimation(this, (byte)4, true, (byte)-1);
        // Respawns always face right. weight and bounce are set before setState(0) so that the
        // idle animation picked there is the right-facing one.
        this.weight = 1;
        this.bounce = this.weight;
        setState((byte)0x00);
        // Computes the same render anchor as the end of updateState, so the first draw after a
        // respawn is already correct.
        this.renderX = this.bounce == -1 ? this.x + this.frameWidth : this.x;
        this.renderY = this.y - this.frameHeight;
        // groundTileX and groundTileY get the same -1 that setState(8) and resetAfterDeath use.
        this.groundTileX = -1;
        this.groundTileY = -1;
        // When resetBonus is false, as in resetAfterDeath, progress toward the next extra life is
        // kept.
        if (resetBonus) {
            bonusCounter = 0;
        }
    }

    // Resets the player's stats
    public final void resetState() {
        // Because lives and score are static, calling this for one player also resets them for the
        // other.
        lives = 3;
        if (spriteType == 0) maxHealth = eonMaxHealth;
        if (spriteType == 1) maxHealth = amyMaxHealth;
        health = maxHealth;
        score = 0;
        bonusCounter = 0;
        shotLevel = 0;
        // lifetime sets tryShoot's cooldown of lifetime*10 + 200 ms. This value gives 300 ms.
        lifetime = 10;
        groundTileX = -1;
        groundTileY = -1;
        shooting = false;
        grounded = false;
        if (spriteType == 0) dashDamage = 1;
        if (spriteType == 1) dashDamage = 3;
    }

    /**
     * Applies at most once, because shotLevel stops at 1. It gives shotLevel 1, one more
     * dashDamage, maxShots 3, and lifetime 7, which shortens the shot cooldown to 270 ms.
     */
    private void stackJump() {
        if (shotLevel < 1) {
            shotLevel++;
            dashDamage++;
            maxShots++;
            lifetime -= 3;
        }
    }

    /**
     * Returns true when the way ahead in direction weight is free. weight 0 probes above the head,
     * 1 probes the right side and -1 the left side. Two tile points are tested: their flags must
     * not be 0 or 2. Then the box is shrunk to a 1-pixel-wide strip, raised 8 pixels, and tested
     * against blocking actors. The box is restored before returning.
     */
    public final boolean checkFloorCollision() {
        int originalX = this.x;
        int originalY = this.y;
        short originalWidth = this.frameWidth;
        short originalHeight = this.frameHeight;
        int leftX = 0;
        int leftZ = 0;
        int rightX = 0;
        int rightZ = 0;
        this.offsetX = this.x;
        this.offsetY = this.y;
        this.hitX = this.frameWidth;
        this.hitY = this.frameHeight;

        // Probe offsets depend on the current mode. For example, with weight 1 in mode 0, x=100,
        // y=200, frameWidth 24 and frameHeight 32, the probes are (128,168) and (128,196), and the
        // actor strip starts at x=126.
        switch (this.weight) {

            // Above
            case 0:
                if (this.priority == 3 || this.priority == 18) {
                    leftX = this.x + 4;
                    leftZ = (this.y - this.frameHeight) + 5;
                } else if (this.priority == 5) {
                    // In mode 5 the upward probes keep their initial (0,0), so the tile result
                    // comes from the tile at that point. offsetX and hitX also stay full width.
                    break;
                } else {
                    leftX = this.x + 4;
                    leftZ = (this.y - this.frameHeight) - 4;
                }
                rightX = this.x + (this.frameWidth >> 1) + (this.frameWidth >> 2);
                rightZ = leftZ;
                this.offsetX = this.x;
                this.hitX = 1;
                break;
            // Right
            case 1:
                if (this.priority == 3) {
                    leftX = this.x + this.frameWidth;
                    leftZ = (this.y - this.frameHeight) - 4;
                    rightX = leftX;
                    rightZ = this.y - (this.frameHeight >> 1);
                } else if (this.priority == 18 || this.priority == 19) {
                    leftX = this.x + (this.frameWidth >> 1) + (this.frameWidth >> 2);
                    leftZ = this.y - (this.frameHeight >> 1) - (this.frameHeight >> 2);
                    rightX = leftX;
                    rightZ = this.y - 5;
                } else if (this.priority == 7) {
                    leftX = this.x + (this.frameWidth >> 1) + (this.frameWidth >> 2);
                    leftZ = this.y - (this.frameHeight >> 1) - (this.frameHeight >> 2);
                    rightX = leftX;
                    rightZ = this.y - 5;
                } else if (this.priority == 5) {
                    leftX = this.x + this.frameWidth;
                    leftZ = this.y;
                    rightX = leftX;
                    rightZ = this.y - (this.frameHeight >> 1);
                } else {
                    // Mode 14, the rightward dash, looks 8 pixels ahead instead of 4, because dash
                    // frames move 8 pixels.
                    leftX = priority == 14 ? this.x + this.frameWidth + 8 : this.x + this.frameWidth + 4;
                    leftZ = this.y - this.frameHeight;
                    rightX = leftX;
                    rightZ = this.y - 4;
                }
                this.offsetX = (priority == 14 ? this.x + this.frameWidth + 8 : this.x + this.frameWidth + 2);
                this.hitX = 1;
                break;
            // Left
            case -1:
                if (this.priority == 3) {
                    leftX = this.x;
                    leftZ = (this.y - this.frameHeight) - 4;
                    rightX = leftX;
                    rightZ = this.y - (this.frameHeight >> 1);
                } else if (this.priority == 18 || this.priority == 19) {
                    leftX = this.x + 4;
                    leftZ = this.y - (this.frameHeight >> 1) - (this.frameHeight >> 2);
                    rightX = leftX;
                    rightZ = this.y - 5;
                } else if (this.priority == 7) {
                    leftX = this.x + 4;
                    leftZ = this.y - (this.frameHeight >> 1) - (this.frameHeight >> 2);
                    rightX = leftX;
                    rightZ = this.y - 5;
                } else if (this.priority == 5) {
                    leftX = this.x;
                    leftZ = this.y;
                    rightX = leftX;
                    rightZ = this.y - (this.frameHeight >> 1);
                } else {
                    leftX = priority == 13 ? this.x - 8 : this.x - 4;
                    leftZ = this.y - this.frameHeight;
                    rightX = leftX;
                    rightZ = this.y - 4;
                }
                // Mode 13, the leftward dash, gets the longer look-ahead that mode 14 gets on the
                // right. The strip starts 8 pixels left of x instead of 4.
                this.offsetX = (priority == 13 ? this.x - 4 : this.x) - 4;
                this.hitX = 1;
                break;
            // A weight outside -1..1 leaves both probes at (0,0) and keeps the full-width box.
            default:
                break;
        }

        byte leftTile = LevelLoader.tileMap[LevelLoader.tileIndexAt(leftX, leftZ)];
        byte rightTile = LevelLoader.tileMap[LevelLoader.tileIndexAt(rightX, rightZ)];
        boolean pathClear = LevelLoader.getTileFlags(leftTile) != 0 && LevelLoader.getTileFlags(leftTile) != 2
                && LevelLoader.getTileFlags(rightTile) != 0 && LevelLoader.getTileFlags(rightTile) != 2;
        // The actor test uses a strip 8 pixels above the feet. Its height is still frameHeight,
        // because hitY was never changed.
        this.offsetY = this.y - 8;
        this.x = this.offsetX;
        this.y = this.offsetY;
        this.frameWidth = this.hitX;
        this.frameHeight = this.hitY;
        // Type 16 to 18 actors, and type 19 actors showing animation 0, block the path. Each
        // touching actor overwrites pathClear, so the last one in the array decides.
        for (int ci = 0; ci < LevelLoader.type2Count; ci++) {
            Actor c = LevelLoader.type2Actors[ci];
            if (c.active && GameScreen.touches(this, c) && ((c.spriteType == 19 && c.animId == 0) || (c.spriteType >= 16 && c.spriteType <= 18))) {
                // During a dash (modes 13 and 14), a type 19 actor is hit instead of blocking. It
                // loses dashDamage health, pickupCoin runs, and the path counts as clear.
                if (c.spriteType == 19 && (this.priority == 13 || this.priority == 14)) {
                    c.health -= dashDamage;
                    pickupCoin();
                    pathClear = true;
                } else {
                    pathClear = false;
                }
            }
        }

        // The saved box must be restored, or the player would stay moved and shrunk for the rest
        // of the frame.
        this.x = originalX;
        this.y = originalY;
        this.frameWidth = originalWidth;
        this.frameHeight = originalHeight;
        return pathClear;
    }

    // Probes the tiles beside or above the player for free space
    public final boolean isBlockedByTiles(byte verticalPos) {
        int savedX = this.x;
        int savedY = this.y;
        short savedWidth = this.frameWidth;
        short savedHeight = this.frameHeight;
        int probeX1 = 0;
        int probeY1 = 0;
        int probeX2 = 0;
        int probeY2 = 0;
        this.offsetX = this.x;
        this.offsetY = this.y;
        this.hitX = this.frameWidth;
        this.hitY = this.frameHeight;

        switch (verticalPos) {
            // An upward probe is set up only in mode 3. In any other mode both probes stay at
            // (0,0) and the box keeps its full width.
            case 0:
                if (this.priority == 3) {
                    probeX1 = this.x + 8;
                    probeY1 = (this.y - this.frameHeight) + 5;
                    probeX2 = this.x + (this.frameWidth >> 1);
                    probeY2 = probeY1;
                    this.offsetX = this.x + (this.frameWidth >> 1);
                    this.hitX = 1;
                }
                break;

            case -1:
                probeX1 = this.x;
                probeY1 = (this.y - this.frameHeight) + 4;
                probeX2 = probeX1;
                probeY2 = this.y - (this.frameHeight >> 1);
                // The actor strip is placed 4 pixels outside the left edge. The rightward case
                // puts it 2 pixels past the right edge.
                this.offsetX = this.x - 4;
                this.hitX = 1;
                break;

            case 1:
                probeX1 = this.x + this.frameWidth;
                probeY1 = (this.y - this.frameHeight) + 4;
                probeX2 = probeX1;
                probeY2 = this.y - (this.frameHeight >> 1);
                this.offsetX = this.x + this.frameWidth + 2;
                this.hitX = 1;
                break;

            default:
                // nothing to check
                break;
        }

        byte firstTile = LevelLoader.tileMap[LevelLoader.tileIndexAt(probeX1, probeY1)];
        byte secondTile = LevelLoader.tileMap[LevelLoader.tileIndexAt(probeX2, probeY2)];
        boolean blocked = LevelLoader.getTileFlags(firstTile) != 0 && LevelLoader.getTileFlags(firstTile) != 2
                && LevelLoader.getTileFlags(secondTile) != 0 && LevelLoader.getTileFlags(secondTile) != 2;

        this.offsetY = this.y - 8;
        this.x = this.offsetX;
        this.y = this.offsetY;
        this.frameWidth = this.hitX;
        this.frameHeight = this.hitY;

        // Check actor collisions
        for (int ci = 0; ci < LevelLoader.type2Count; ci++) {
            Actor a = LevelLoader.type2Actors[ci];
            // && binds tighter than ||, so this is the same filter as in checkFloorCollision: type
            // 19 only while showing animation 0, or types 16 to 18.
            if (a.active && GameScreen.touches(this, a) && (a.spriteType == 19 && a.animId == 0 || (a.spriteType >= 16 && a.spriteType <= 18))) {
                if (a.spriteType == 19 && (this.priority == 13 || this.priority == 14)) {
                    a.health -= this.dashDamage;
                    pickupCoin();
                    blocked = true;
                } else {
                    blocked = false;
                }
            }
        }

        // Restore position
        this.x = savedX;
        this.y = savedY;
        this.frameWidth = savedWidth;
        this.frameHeight = savedHeight;

        return blocked;
    }

    // Starts falling when there is nothing underfoot
    private void finishMove() {

        // Nothing else happens while something is still underfoot. Every mode that moves along the
        // ground calls this after moving, so walking off an edge starts a fall.
        if (checkGround()) { return; }

        this.direction = 0;
        this.bounce = this.weight;
        // setState(7) below sets stepIndex to 1, so the fall starts at stepHeights[1].
        this.stepIndex = 0;
        setState((byte)0x07);

        // Moves 2 pixels forward in the old direction, so the body clears the edge it walked off.
        if (this.weight == 1) {
            Actor.setAnimation(this, (byte) 0x02, false, (byte) -1);
            this.setPosition(this.x + 2, this.y);
        } else if (this.weight == -1) {
            Actor.setAnimation(this, (byte) 0x03, false, (byte) -1);
            this.setPosition(this.x - 2, this.y);
        }

        if (isInWater()) { snapToGround(); } else { alignToFloor(); }
        // The fall itself is vertical. bounce keeps the facing for the animations.
        this.weight = 0;
    }

    // Checks for solid tiles, a moving block or the other player beneath the feet
    public final boolean checkGround() {
        int savedX = this.x;
        int savedY = this.y;
        short savedWidth = this.frameWidth;
        short savedHeight = this.frameHeight;
        // The probes use baseWidth and an x shifted by entry 4 of the current frame's data, so
        // support follows the drawn body rather than the animation's box.
        this.frameWidth = this.baseWidth;
        this.x += Actor.getFrameValue(this.spriteType, this.frameValue, 4);
        byte rightTile = LevelLoader.tileMap[LevelLoader.tileIndexAt((this.x + this.frameWidth - 4) - 1, this.y)];
        byte leftTile = LevelLoader.tileMap[LevelLoader.tileIndexAt((this.x + 4) + 1, this.y)];
        byte middleTile = LevelLoader.tileMap[LevelLoader.tileIndexAt(this.x + (this.frameWidth >> 1), this.y)];
        byte rightUpperTile = LevelLoader.tileMap[LevelLoader.tileIndexAt((this.x + this.frameWidth - 4) - 1, this.y - (this.frameHeight >> 1))];
        byte leftUpperTile = LevelLoader.tileMap[LevelLoader.tileIndexAt((this.x + 4) + 1, this.y - (this.frameHeight >> 1))];
        // A foot tile counts as support when its flag is not 3 and, outside water, not 4. For
        // example, flag 4 under the middle point gives support only while isInWater is true.
        boolean tileHit = LevelLoader.getTileFlags(rightTile) != 3 && (LevelLoader.getTileFlags(rightTile) != 4 || this.isInWater()) && LevelLoader.getTileFlags(rightUpperTile) != 0
                || LevelLoader.getTileFlags(leftTile) != 3 && (LevelLoader.getTileFlags(leftTile) != 4 || this.isInWater()) && LevelLoader.getTileFlags(leftUpperTile) != 0
                || LevelLoader.getTileFlags(middleTile) != 3 && (LevelLoader.getTileFlags(middleTile) != 4 || this.isInWater());
        // On tile support, x, y and the box are restored, and the block and platform flags are
        // cleared, so riding stops when the player lands on the ground.
        if (tileHit) {
            this.x = savedX;
            this.y = savedY;
            this.frameWidth = savedWidth;
            this.frameHeight = savedHeight;
            this.hitBlock = false;
            this.onPlatform = false;
        }
        // From here the player's box is a 5-pixel foot strip. When no tile gave support, x and
        // width keep the shifted probe values until the restore at the end.
        this.frameHeight = 5;
        boolean originalBlockedState = this.hitBlock;
        this.hitBlock = false;
        if (!tileHit) {
            int offset = this.collidedIndex;
            boolean keepIndex = false;
            // Types 13 to 15 and 47 to 49 are moving blocks. Each block's box is shrunk by 8
            // pixels on each side and by 5 in height for the test, and then restored. Blocks
            // showing frame value 2 are ignored, and so is any block while the player is in mode
            // 8.
            for (int ci = 0; ci < LevelLoader.type2Count; ci++) {
                Actor a = LevelLoader.type2Actors[ci];
                int originalActorX = a.x;
                short originalActorWidth = a.frameWidth;
                short originalActorHeight = a.frameHeight;
                a.x += 8;
                a.frameWidth -= 16;
                a.frameHeight -= 5;
                if (a.active && GameScreen.touches(this, a)) {
                    if (a.spriteType >= 13 && a.spriteType <= 15 || a.spriteType >= 47 && a.spriteType <= 49) {
                        if (this.priority != 8) {
                            if (a.frameValue != 2) {
                                tileHit = true;
                                this.hitBlock = true;
                                this.collidedIndex = ci;
                                // A jump or fall ends on a block only when stepIndex is below 4. A
                                // fast early rise in mode 3, with stepIndex 4 or 5, passes through
                                // instead.
                                if ((this.priority == 3 || this.priority == 5 || this.priority == 7 || this.priority == 18 || this.priority == 19) && this.stepIndex < stepHeights.length - 2) {
                                    this.stepIndex = 0;
                                    setState((byte) 0);
                                }
                                // The feet snap to the block's y, except during the early part of
                                // a rise.
                                if (this.priority != 3 || this.stepIndex < stepHeights.length - 2) {
                                    this.setPosition(this.x, a.y);
                                }
                                // If the player was already on the block at the saved index, that
                                // index is kept. This stops a second overlapping block from taking
                                // over.
                                if (originalBlockedState && this.collidedIndex == offset) {
                                    keepIndex = true;
                                }
                            }
                        }
                    }
                }
                a.x = originalActorX;
                a.frameWidth = originalActorWidth;
                a.frameHeight = originalActorHeight;
            }
            if (keepIndex) {
                this.collidedIndex = offset;
            }
        }
        boolean originalOnPlatformState = this.onPlatform;
        this.onPlatform = false;
        if (!this.hitBlock) {

            this.onPlatform = false;

            // The other player is a platform only for spriteType 0 standing on a spriteType 1 that
            // is in mode 4. Its box is briefly stretched to 24 pixels tall, raised 16 pixels and
            // narrowed by 8 on each side.
            Actor a = GameScreen.players[GameScreen.slotB];

            short originalPlatH = a.frameHeight;
            short originalPlatW = a.frameWidth;
            int originalPlatX = a.x;
            int originalPlatZ = a.y;

            this.frameHeight = 5;

            a.frameHeight = 24;
            a.y -= 16;

            a.x += 8;
            a.frameWidth -= 16;

            if (a != null && a.active && this.spriteType == 0) {

                if (GameScreen.touches(this, a)) {

                    if (a.spriteType == 1 && priority != 8) {

                        if (a.priority == 4) {
                            tileHit = true;
                            this.onPlatform = true;
                            if (this.priority == 3 || this.priority == 5 || this.priority == 7 || this.priority == 18 || this.priority == 19) {
                                this.stepIndex = 0;
                                setState((byte) 0);
                            }
                            // The platform's box is restored before the position is read, so the
                            // feet land 1 pixel into the real head.
                            a.frameHeight = originalPlatH;
                            a.frameWidth = originalPlatW;
                            a.x = originalPlatX;
                            a.y = originalPlatZ;
                            this.setPosition(this.x, (a.y - a.frameHeight) + 1);
                        }
                    }
                }
            }
            a.frameHeight = originalPlatH;
            a.frameWidth = originalPlatW;
            a.x = originalPlatX;
            a.y = originalPlatZ;
        }
        // When leaving a block or the other player off the tile grid, y drops to the pixel row of
        // the tile 20 pixels lower, so the player does not hang in the air.
        if ((originalBlockedState && !this.hitBlock || originalOnPlatformState && !this.onPlatform) && this.y != LevelLoader.tileToPixelY(LevelLoader.tileIndexAt(this.x, this.y))) {
            this.y = LevelLoader.tileToPixelY(LevelLoader.tileIndexAt(this.x, this.y + 20));
        }
        // y is not restored, because the snaps above are meant to stay.
        this.x = savedX;
        this.frameWidth = savedWidth;
        this.frameHeight = savedHeight;
        return tileHit;
    }

    /**
     * Returns true when any of the three foot points touched in checkGround lies on a tile with
     * flag 2. Despite the name, it tests at y, the foot line.
     */
    private boolean isBlockedAbove() {
        byte headTileIndex = LevelLoader.tileMap[LevelLoader.tileIndexAt((this.x + this.frameWidth - 4) - 1, this.y)];
        byte leftTileIndex = LevelLoader.tileMap[LevelLoader.tileIndexAt((this.x + 4) + 1, this.y)];
        byte rightTileIndex = LevelLoader.tileMap[LevelLoader.tileIndexAt(this.x + (this.frameWidth >> 1), this.y)];
        if (LevelLoader.getTileFlags(headTileIndex) == 2) {
            return true;
        }
        if (LevelLoader.getTileFlags(leftTileIndex) == 2) {
            return true;
        }
        if (LevelLoader.getTileFlags(rightTileIndex) == 2) {
            return true;
        }
        return false;
    }

    /**
     * Tests only the middle foot point for flag 2. updateState uses it together with
     * isBlockedAbove for the hazard push.
     */
    private boolean isBlockedBelow() {
        byte floorTileIndex = LevelLoader.tileMap[LevelLoader.tileIndexAt(this.x + (this.frameWidth >> 1), this.y)];
        if (LevelLoader.getTileFlags(floorTileIndex) == 2) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * The one place that enters a mode with its matching setup. Most cases also set state to 0 and
     * pick the animation by bounce. Callers often set weight and bounce first, because several
     * cases read them.
     */
    public final void setState(byte newState) {
        this.animDone = false;
        switch (newState) {
            case 0:
                this.priority = 0;
                // Keeps current facing
                this.weight = this.bounce;
                this.stepIndex = 0;
                this.pendingCount = 0;
                Actor.setAnimation(this, this.bounce == 1 ? (byte)4 : (byte)5, true, (byte)-1);
                this.state = 0;
                break;
            case 3:
                // A jump from water or from the other player's head first snaps to the tile row,
                // so the rise starts from the grid.
                if (isInWater()) { y = LevelLoader.tileToPixelY(LevelLoader.tileIndexAt(x, y)); }
                if (onPlatform) {
                    this.y = LevelLoader.tileToPixelY(LevelLoader.tileIndexAt(this.x, this.y));
                    onPlatform = false;
                }
                // Starting at stepHeights.length makes the first mode-3 frame the no-move frame.
                // The count then runs down through the table.
                this.stepIndex = (byte)stepHeights.length;
                this.pendingCount = this.maxPending;
                this.priority = 3;
                this.state = 0;
                break;
            case 4:
                Actor.setAnimation(this, bounce == 1 ? (byte)0x0a : (byte)0x0b, true, (byte)-1);
                this.priority = 4;
                break;
            case 5:
                // Leaving a block or platform at the start of a fall snaps y to the tile row and
                // detaches, so the next update does not pull the player back.
                if (this.hitBlock || this.onPlatform) {
                    this.y = LevelLoader.tileToPixelY(LevelLoader.tileIndexAt(this.x, this.y));
                    this.hitBlock = false;
                    this.onPlatform = false;
                }
                this.priority = 5;
                Actor.setAnimation(this, this.bounce == 1 ? (byte)2 : (byte)3, true, (byte)-1);
                this.pendingCount = this.maxPending;
                this.state = 0;
                break;
            case 7:
                if (this.hitBlock || this.onPlatform) {
                    this.y = LevelLoader.tileToPixelY(LevelLoader.tileIndexAt(this.x, this.y));
                    this.hitBlock = false;
                    this.onPlatform = false;
                }
                this.priority = 7;
                this.pendingCount = this.maxPending;
                this.state = 0;
                Actor.setAnimation(this, this.bounce == 1 ? (byte)2 : (byte)3, true, (byte)-1);
                // A free fall starts at the second table entry. For example, from finishMove the
                // first drop is 4*stepHeights[1] = 4 pixels.
                this.stepIndex = 1;
                break;
            case 8:
                this.groundTileX = -1;
                this.groundTileY = -1;
                this.hitBlock = false;
                onPlatform = false;
                // The death animation runs once. Clearing the block and platform flags lets mode 8
                // sink through anything.
                Actor.setAnimation(this, (byte) 0x10, true, (byte) 1);
                // From crouch modes 10 to 12 the death animation starts at frame 4, and frameValue
                // is re-read to match.
                if (this.priority == 10 || this.priority == 11 || this.priority == 12) {
                    this.frameIndex = 4;
                    this.frameValue = Actor.frameData[spriteType][animId][frameIndex];
                }
                this.state = 0;
                this.priority = 8;
                break;
            case 10:
                Actor.setAnimation(this, bounce == 1 ? (byte)0x0a : (byte)0x0b, true, (byte)-1);
                this.priority = 10;
                this.state = 0;
                break;
            case 17:
                // The animation is chosen from the mode being left before priority is changed: a
                // crouch pose from 10 to 12, otherwise a standing pose.
                Actor.setAnimation(this, (this.priority == 11 || this.priority == 12 || this.priority == 10) ? (this.bounce == 1 ? (byte)0x0a : (byte)0x0b) : (this.bounce == 1 ? (byte)0x04 : (byte)0x05), true, (byte)-1);
                this.priority = 17;
                this.state = 0;
                break;
            case 18:
                // Flight sets the shared GameScreen.flying flag and loads the full flight time;
                // mode 19 clears both.
                GameScreen.flying = true;
                flightTime = maxFlightTime;
                this.priority = 18;
                this.pendingCount = this.maxPending;
                Actor.setAnimation(this, this.bounce == 1 ? (byte)2 : (byte)3, true, (byte)-1);
                break;
            case 19:
                GameScreen.flying = false;
                this.flightTime = 0;
                this.priority = 19;
                this.pendingCount = this.maxPending;
                Actor.setAnimation(this, bounce == 1 ? (byte)2 : (byte)3, true, (byte)-1);
            default:
        }
    }


    /**
     * Applies the item at hitIndex, if it is active and not paused. Items this player cannot use
     * return early and stay in the level; these are 21 and 22 for spriteType 1, 24 for spriteType
     * 0, and 20 at full health. A used item is paused for respawnDelay or turned off, and an
     * effect actor appears at its position.
     */
    public final void collectItem() {
        Actor i = LevelLoader.type3Actors[this.hitIndex];
        if (!i.active || i.paused) return;
        switch (i.spriteType) {
            case 20:
                if (this.health == this.maxHealth) {
                    return;
                }
                this.health = this.maxHealth;
                SoundFx.play(10);
                break;
            // Only spriteType 0 gains the stackJump upgrade.
            case 21:
                if (spriteType == 0) {
                    stackJump();
                    SoundFx.play(12);
                } else {
                    return;
                }
                break;
            case 22:
                if (this.spriteType == 0) {
                    // 0x12 is mode 18, so this item starts flight.
                    setState((byte)0x12);
                    SoundFx.play(13);
                } else {
                    return;
                }
                break;
            case 23:
                // Each type 23 item adds 8 to score. When bonusCounter reaches spawnInterval,
                // message 39 is shown, messageTimer is set to 24 and a life is added.
                score += 8;
                bonusCounter++;
                if (bonusCounter == spawnInterval) {
                    GameScreen.messageTimer = 24;
                    GameScreen.messageText = GameScreen.getText((short)39);
                    lives++;
                    bonusCounter = 0;
                }
                SoundFx.play(14);
                break;
            case 24:
                if (this.spriteType == 1) {
                    // Halving gaugeHeight halves the dash cost. For example, 40 becomes 20, so
                    // each dash adds 10 cooldown instead of 20. The cooldown is also cleared, so a
                    // dash is possible at once.
                    GameScreen.gaugeHeight >>= 1;
                    dashCooldown = 0;
                    SoundFx.play(11);
                } else {
                    return;
                }
                break;
            default:
        }
        // Reusable items are paused with damage used as the countdown, so the same Actor can come
        // back; the others are turned off.
        if (i.respawnDelay > 0) {
            i.damage = i.respawnDelay;
            i.flipped = false;
            i.paused = true;
        }
        else {
            i.active = false;
        }
        // addActor returns -1 when no type 5 slot is free, and then no effect is shown.
        byte itemSpriteIndex = LevelLoader.addActor((byte) 5, (byte) 31, (byte) 7, i.x, i.y, (byte) 100, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0);
        if (itemSpriteIndex != -1) {
            Actor.setAnimation(LevelLoader.type5Actors[itemSpriteIndex], (byte) 0, true, (byte) -1);
            LevelLoader.type5Actors[itemSpriteIndex].flipped = true;
        }
    }

    /**
     * Runs on a dash hit. It copies Actor.gravity into groundTileY, plays sound 15 and restarts
     * exitSprite's animation from frame 0.
     */
    private void pickupCoin() {
        this.groundTileY = Actor.gravity;
        SoundFx.play(15);
        Actor.setAnimation(exitSprite, (byte) 0, true, (byte) 1);
    }

    public final void startTimer() {
        this.groundTileX = 20;
    }

    /**
     * Runs once per game frame. Any exception is caught and ignored, so a failure leaves the
     * fields as they were at that point and skips the rest of the frame.
     */
    public final synchronized void updateState() {
        try {
            // Input is ignored in modes 8, 6 and 17.
            if (this.nextAction != 10 && this.priority != 8 && this.priority != 6 && this.priority != 17) {
                switch (this.nextAction) {
                    case 0: // Right
                        // Flight modes 18 and 19 take the else branch at the end of this case,
                        // which moves 4 pixels right without a collision check.
                        if (this.priority != 18 && this.priority != 19) {
                            // Pressing toward the other side first only turns the player to idle.
                            // A second frame of the same input then starts walking, mode 2.
                            if (this.priority == 1 || (this.priority == 0 && this.bounce == -1)) {
                                this.weight = 1;
                                this.bounce = this.weight;
                                setState((byte) 0);
                            } else if (this.priority == 0 || this.priority == 2) {
                                if (this.priority == 0) {
                                    Actor.setAnimation(this, (byte) 0x00, true, (byte) -1);
                                }
                                this.weight = 1;
                                this.bounce = this.weight;
                                this.priority = 2;
                            } else if (this.priority == 11 || (this.priority == 10 && this.bounce == -1)) {
                                this.weight = 1;
                                this.bounce = this.weight;
                                setState((byte) 10);
                            } else if (this.priority == 10 || this.priority == 12) {
                                if (this.priority == 10) {
                                    Actor.setAnimation(this, (byte) 0x11, true, (byte) -1);
                                }
                                this.weight = 1;
                                this.bounce = this.weight;
                                this.priority = 12;
                            } else if (this.priority == 4 && this.dashCooldown <= GameScreen.gaugeHeight >> 1) {
                                if (this.bounce == 1) {
                                    Actor.setAnimation(this, (byte) 0x11, true, (byte) -1);
                                    this.weight = 1;
                                    this.bounce = this.weight;
                                    this.priority = 14;
                                    this.direction = 80;
                                    this.dashCooldown += GameScreen.gaugeHeight >> 1;
                                    SoundFx.play(28);
                                } else {
                                    this.weight = 1;
                                    this.bounce = 1;
                                    setState((byte) 4);
                                }
                            } else if (this.pendingCount == this.maxPending && this.priority != 7 && (this.stepIndex < stepHeights.length - 1 || (this.priority == 5 || this.priority != 7) && this.stepIndex >= stepHeights.length)) {
                                if (!isInWater()) {
                                    this.setPosition(this.x + 4, this.y);
                                }
                                this.weight = 1;
                                this.bounce = this.weight;
                                if (!this.checkFloorCollision()) { this.setPosition(this.prevX, this.y); }
                                Actor.setAnimation(this, (byte) 0x02, false, (byte) -1);
                            } else if (this.priority == 7 && !this.checkGround()) {
                                this.setPosition(this.x + 4, this.y);
                                this.weight = 1;
                                this.bounce = this.weight;
                                if (!this.checkFloorCollision()) { this.setPosition(this.prevX, this.y); }
                                Actor.setAnimation(this, (byte) 0x02, false, (byte) -1);
                            }
                        } else {
                            this.setPosition(this.x + 4, this.y);
                            Actor.setAnimation(this, (byte) 0x02, false, (byte) -1);
                            this.weight = 1;
                            this.bounce = this.weight;
                        }
                        break;

                    case 1: // Left
                        if (this.priority == 18 || this.priority == 19) {
                            this.setPosition(this.x - 4, this.y);
                            this.weight = -1;
                            this.bounce = this.weight;
                            Actor.setAnimation(this, (byte) 0x03, false, (byte) -1);
                        } else if (this.priority == 2 || (this.priority == 0 && this.bounce == 1)) {
                            this.weight = -1;
                            this.bounce = this.weight;
                            setState((byte) 0);
                        } else if (this.priority == 0 || this.priority == 1) {
                            if (this.priority == 0) {
                                Actor.setAnimation(this, (byte) 0x01, true, (byte) -1);
                            }
                            this.weight = -1;
                            this.bounce = this.weight;
                            this.priority = 1;
                        } else if (this.priority == 12 || (this.priority == 10 && this.bounce == 1)) {
                            this.weight = -1;
                            this.bounce = this.weight;
                            setState((byte) 10);
                        } else if (this.priority == 10 || this.priority == 11) {
                            if (this.priority == 10) {
                                Actor.setAnimation(this, (byte) 0x12, true, (byte) -1);
                            }
                            this.weight = -1;
                            this.bounce = this.weight;
                            this.priority = 11;
                        } else if (this.priority == 4 && this.dashCooldown <= GameScreen.gaugeHeight >> 1) {
                            if (this.bounce == -1) {
                                Actor.setAnimation(this, (byte) 0x12, true, (byte) -1);
                                this.weight = -1;
                                this.bounce = this.weight;
                                this.priority = 13;
                                this.direction = 80;
                                this.dashCooldown += GameScreen.gaugeHeight >> 1;
                                SoundFx.play(28);
                            } else {
                                this.weight = -1;
                                this.bounce = -1;
                                setState((byte) 4);
                            }
                        } else if (this.pendingCount == this.maxPending && this.priority != 7 && (this.stepIndex < stepHeights.length - 1 || (this.priority == 5 || this.priority != 7) && this.stepIndex >= stepHeights.length)) {
                            this.setPosition(this.x - 4, this.y);
                            this.weight = -1;
                            this.bounce = this.weight;
                            if (!this.checkFloorCollision()) { this.setPosition(this.prevX, this.y); }
                            Actor.setAnimation(this, (byte) 0x03, false, (byte) -1);
                        } else if (this.priority == 7 && !this.checkGround()) {
                            this.setPosition(this.x - 4, this.y);
                            this.weight = -1;
                            this.bounce = this.weight;
                            if (!this.checkFloorCollision()) { this.setPosition(this.prevX, this.y); }
                            Actor.setAnimation(this, (byte) 0x03, false, (byte) -1);
                        }
                        break;
                    case 2: // Up
                        if (this.priority == 18) {
                            // Flying up moves 8 pixels per frame and never above y=20.
                            this.setPosition(this.x, this.y - 8);
                            if (this.y < 20) {
                                this.setPosition(this.x, 20);
                            }
                            this.weight = 0;
                        } else if (this.priority == 10 || this.priority == 11 || this.priority == 12 || this.priority == 4) {
                            // Standing up from a crouch or from mode 4 needs room above. weight is
                            // set to 0 for the checkFloorCollision probe, and bounce holds the old
                            // value so it can be put back afterwards.
                            this.bounce = this.weight;
                            this.weight = 0;
                            if (this.checkFloorCollision()) {
                                this.setState((byte)0x00);
                                this.weight = this.bounce;
                                this.state = 0x00;
                            } else {
                                this.weight = this.bounce;
                            }
                            this.nextAction = 10;
                        } else if (!(this.spriteType == 1)) {
                            if (this.priority == 1) {
                                this.bounce = this.weight;
                                Actor.setAnimation(this, (byte) 0x03, false, (byte) -1);
                                this.setState((byte) 3);
                            } else if (this.priority == 2) {
                                this.bounce = this.weight;
                                Actor.setAnimation(this, (byte) 0x02, false, (byte) -1);
                                this.setState((byte) 3);
                            } else if (!(this.priority == 3 || this.priority == 5 || this.priority == 7 || this.state == 1 || this.priority == 19)) {
                                this.bounce = this.weight;
                                Actor.setAnimation(this, this.weight == 1 ? (byte) 0x02 : (byte) 0x03, false, (byte) -1);
                                this.weight = 0;
                                this.setState((byte) 3);
                            }
                        }
                        break;
                    case 3: // Down
                        if (this.priority == 18) {
                            // Flying down sinks 4 pixels per frame, and lands in idle once
                            // checkGround finds support.
                            if (!this.checkGround()) {
                                this.setPosition(this.x, this.y + 4);
                                this.weight = 0;
                            } else {
                                this.setState((byte) 0);
                            }
                        } else if (this.priority == 0 || this.priority == 1 || this.priority == 2) {
                            // Down crouches. spriteType 1 goes to mode 4 and spriteType 0 to mode
                            // 10.
                            if (this.spriteType == 1) {
                                this.setState((byte) 4);
                            } else {
                                this.setState((byte) 10);
                            }
                        }
                        break;
                    case 4:
                        // The dash input fires in the current facing only, and it is always
                        // consumed, even when the cooldown stops the dash.
                        if (this.priority == 4 && this.dashCooldown <= GameScreen.gaugeHeight >> 1) {
                            if (this.bounce == 1) {
                                Actor.setAnimation(this, (byte) 0x11, true, (byte) -1);
                                this.weight = 1;
                                this.bounce = this.weight;
                                this.priority = 14;
                                this.direction = 80;
                                this.dashCooldown += GameScreen.gaugeHeight >> 1;
                                SoundFx.play(28);
                            } else if (this.bounce == -1) {
                                Actor.setAnimation(this, (byte) 0x12, true, (byte) -1);
                                this.weight = -1;
                                this.bounce = this.weight;
                                this.priority = 13;
                                this.direction = 80;
                                this.dashCooldown += GameScreen.gaugeHeight >> 1;
                                SoundFx.play(28);
                            }
                        }
                        this.nextAction = 10;
                        break;
                    case 5: // Up-left
                        if (this.priority == 4) {
                            this.bounce = this.weight;
                            this.weight = 0;
                            if (this.checkFloorCollision()) {
                                this.setState((byte) 0x00);
                                this.weight = this.bounce;
                                this.state = 0x00;
                            } else { this.weight = this.bounce; }
                            this.nextAction = 10;
                        } else if (!(this.spriteType == 1)) {
                            if (this.priority == 18) {
                                // Flying up-left moves 4 left and 8 up per frame, with the same
                                // y=20 limit.
                                this.setPosition(this.x - 4, this.y - 8);
                                if (this.y < 20) {
                                    this.setPosition(this.x, 20);
                                }
                                this.weight = -1;
                                this.bounce = this.weight;
                                Actor.setAnimation(this, (byte) 0x03, false, (byte) -1);
                            } else if (!(this.priority == 3 || this.priority == 5 || this.priority == 7 || this.priority == 10 || this.priority == 11 || this.priority == 12 || this.state == 1 || this.priority == 19)) {
                                if (this.isInWater()) {
                                    this.snapToGround();
                                }
                                this.weight = -1;
                                this.bounce = this.weight;
                                Actor.setAnimation(this, (byte) 0x03, false, (byte) -1);
                                this.setState((byte) 3);
                            } else if (this.priority == 10 || this.priority == 11 || this.priority == 12) {
                                this.bounce = this.weight;
                                this.weight = -1;
                                Actor.setAnimation(this, (byte) 0x03, false, (byte) -1);
                                this.setState((byte) 3);
                                if (!this.checkFloorCollision()) {
                                    this.weight = this.bounce;
                                    this.setState((byte) 0x0a);
                                }
                            } else if (this.pendingCount == this.maxPending && (this.stepIndex < stepHeights.length - 1 || this.priority == 5 && this.stepIndex >= stepHeights.length) && this.priority != 19) {
                                this.setPosition(this.x - 4, this.y);
                                this.weight = -1;
                                this.bounce = this.weight;
                                if (!this.checkFloorCollision()) { this.setPosition(this.prevX, this.y); }
                                Actor.setAnimation(this, (byte) 0x03, false, (byte) -1);
                                if (this.isInWater()) {
                                    this.snapToGround();
                                }
                            }
                        }
                        break;
                    case 6: // Up-right
                        if (this.priority == 4) {
                            this.bounce = this.weight;
                            this.weight = 0;
                            if (this.checkFloorCollision()) {
                                this.setState((byte) 0x00);
                                this.weight = this.bounce;
                                this.state = 0x00;
                            } else { this.weight = this.bounce; }
                            this.nextAction = 10;
                        } else if (!(this.spriteType == 1)) {
                            if (this.priority == 18) {
                                this.setPosition(this.x + 4, this.y - 8);
                                if (this.y < 20) {
                                    this.setPosition(this.x, 20);
                                }
                                this.weight = 1;
                                this.bounce = this.weight;
                                Actor.setAnimation(this, (byte) 0x02, false, (byte) -1);
                            } else if (!(this.priority == 3 || this.priority == 5 || this.priority == 7 || this.priority == 10 || this.priority == 11 || this.priority == 12 || this.state == 1 || this.priority == 19)) {
                                if (this.isInWater()) {
                                    this.snapToGround();
                                }
                                this.weight = 1;
                                this.bounce = this.weight;
                                Actor.setAnimation(this, (byte) 0x02, false, (byte) -1);
                                this.setState((byte) 3);
                            } else if (this.priority == 10 || this.priority == 11 || this.priority == 12) {
                                this.weight = 1;
                                this.bounce = this.weight;
                                Actor.setAnimation(this, (byte) 0x02, false, (byte) -1);
                                this.setState((byte) 3);
                                if (!this.checkFloorCollision()) {
                                    this.weight = this.bounce;
                                    this.setState((byte) 0x0a);
                                }
                            } else if (this.pendingCount == this.maxPending && (this.stepIndex < stepHeights.length - 1 || this.priority == 5 && this.stepIndex >= stepHeights.length) && this.priority != 19) {
                                this.setPosition(this.x + 4, this.y);
                                this.weight = 1;
                                this.bounce = this.weight;
                                if (!this.checkFloorCollision()) { this.setPosition(this.prevX, this.y); }
                                Actor.setAnimation(this, (byte) 0x02, false, (byte) -1);
                                if (this.isInWater()) {
                                    this.snapToGround();
                                }
                            }
                        }
                        break;
                    case 7:
                        this.nextAction = 10;
                        break;
                    default:
                }
            }
            switch (this.priority) {
                case 0:
                    // 200 idle frames trigger the idle animation once. The counter then stops at
                    // 201.
                    if (this.idleFrames == 200) {
                        Actor.setAnimation(this, this.bounce == 1 ? (byte) 0x15 : (byte) 0x16, true, (byte) -1);
                        ++this.idleFrames;
                    } else if (this.idleFrames < 200) {
                        ++this.idleFrames;
                    }

                    // Even standing still, finishMove runs, so ground that moves away, such as a
                    // block leaving, starts a fall.
                    this.setPosition(this.x, this.y);
                    this.finishMove();
                    break;

                case 1:
                    // Walking moves 4 pixels per frame while the way ahead is free. When it is
                    // blocked, the player stops in idle.
                    if (this.checkFloorCollision()) {
                        this.setPosition(this.x - 4, this.y);
                        this.finishMove();
                    } else {
                        this.setState((byte) 0);
                    }
                    break;

                case 2:
                    if (this.checkFloorCollision()) {
                        this.setPosition(this.x + 4, this.y);
                        this.finishMove();
                    } else {
                        this.setState((byte) 0);
                    }
                    break;

                case 3:
                    // When stepIndex is at or past the end of the table, it shows the apex pose
                    // without moving. This is the first frame after setState(3).
                    if (this.stepIndex >= stepHeights.length) {
                        Actor.setAnimation(this, this.bounce == 1 ? (byte) 0x06 : (byte) 0x07, true, (byte) -1);
                        this.setPosition(this.x, this.y);
                    } else {
                        // On the first real rising step, the player snaps to the tile row and
                        // detaches from a block or platform, so checkGround does not reattach
                        // during the jump.
                        if (this.stepIndex == stepHeights.length - 1 && (this.hitBlock || this.onPlatform)) {
                            this.y = LevelLoader.tileToPixelY(LevelLoader.tileIndexAt(this.x, this.y));
                            this.hitBlock = false;
                            this.onPlatform = false;
                        }

                        Actor.setAnimation(this, this.bounce == 1 ? (byte) 0x02 : (byte) 0x03, false, (byte) -1);
                        // Each rising frame moves up 4*stepHeights[stepIndex] pixels, plus 4
                        // pixels sideways when weight is not 0. From stepIndex 5 that is 12 pixels
                        // up.
                        if (this.weight == 0) {
                            this.setPosition(this.x, this.y - stepHeights[this.stepIndex] * 4);
                        } else if (this.weight == 1) {
                            this.setPosition(this.x + 4, this.y - stepHeights[this.stepIndex] * 4);
                        } else if (this.weight == -1) {
                            this.setPosition(this.x - 4, this.y - stepHeights[this.stepIndex] * 4);
                        }
                    }

                    // When the path is blocked, the rise ends early, in mode 5 after undoing the
                    // sideways move, if the head probe finds no room or both side probes find
                    // room. Otherwise only the sideways part is dropped, and the rise continues
                    // straight up.
                    if (!this.checkFloorCollision()) {
                        if (this.isBlockedByTiles((byte)1) && this.isBlockedByTiles((byte)-1) || !this.isBlockedByTiles((byte)0)) {
                            this.setState((byte) 5);
                            if (this.isInWater()) {
                                this.snapToGround();
                            }
                            this.setPosition(this.prevX, this.y);
                            this.weight = 0;
                            return;
                        }
                        this.setPosition(this.prevX, this.y);
                        this.weight = 0;
                    }

                    // Past index 0 the rise is over, and the fall starts at the slowest step.
                    this.stepIndex--;
                    if (this.stepIndex < 0) {
                        this.stepIndex = 0;
                        this.setState((byte) 5);
                    }
                    break;
                case 4:
                case 6:
                case 10:
                    this.setPosition(this.x, this.y);
                    this.finishMove();
                    break;
                case 5:
                {
                    // Falls 4*stepHeights[stepIndex] pixels per frame, drifting 4 pixels sideways
                    // while weight is not 0. Once stepIndex reaches the end of the table, it hands
                    // over to mode 7, the full-speed fall.
                    if (this.stepIndex <= stepHeights.length) {
                        byte fallHeight = this.stepIndex < stepHeights.length ? stepHeights[this.stepIndex] : 5;
                        // A sideways drift into a wall is pushed back 4 pixels, and the rest of
                        // the fall is vertical.
                        if (!this.checkFloorCollision()) {
                            if (this.weight == -1) {
                                this.setPosition(this.x + 4, this.y);
                                this.bounce = this.weight;
                                this.weight = 0;
                            } else if (this.weight == 1) {
                                this.setPosition(this.x - 4, this.y);
                                this.bounce = this.weight;
                                this.weight = 0;
                            }
                        }
                        short floorTile = LevelLoader.tileIndexAt(this.x + (this.frameWidth >> 1), this.y);
                        // Landing needs checkGround support and either feet exactly on the tile
                        // row or a block or platform underneath.
                        if (this.checkGround() && (Math.abs(LevelLoader.tileToPixelY(floorTile) - this.y) == 0 || this.hitBlock || this.onPlatform)) {
                            Actor.setAnimation(this, this.bounce == 1 ? (byte) 0x08 : (byte) 0x09, true, (byte) -1);
                            if (this.isInWater()) {
                                this.snapToGround();
                            }
                            this.setPosition(this.x, this.y);
                            this.pendingCount--;
                            // With maxPending 2, the first grounded frame leaves pendingCount at 1
                            // and holds the landing pose. The second frame reaches 0 and goes
                            // idle. Landing on a block or platform goes idle at once.
                            if (this.pendingCount > 0 && !this.hitBlock && !this.onPlatform) {
                                break;
                            }
                            this.setState((byte) 0);
                            if (this.isInWater()) {
                                this.snapToGround();
                            }
                            return;
                        }
                        if (this.weight == 0) {
                            this.setPosition(this.x, this.y + 4 * fallHeight);
                        } else if (this.weight == 1) {
                            this.setPosition(this.x + 4, this.y + 4 * fallHeight);
                        } else if (this.weight == -1) {
                            this.setPosition(this.x - 4, this.y + 4 * fallHeight);
                        }

                        ++this.stepIndex;
                        if (this.stepIndex >= stepHeights.length) {
                            this.setState((byte) 7);
                            this.stepIndex = (byte) stepHeights.length;
                        }
                    }
                    break;
                }

                case 7:
                {
                    // Past the table, the fall speed is 5 units, 20 pixels per frame.
                    byte fallHeight1 = this.stepIndex < stepHeights.length ? stepHeights[this.stepIndex] : 5;
                    if (!this.checkFloorCollision()) {
                        if (this.weight == -1) {
                            this.setPosition(this.x + 4, this.y);
                            this.bounce = this.weight;
                            this.weight = 0;
                        } else if (this.weight == 1) {
                            this.setPosition(this.x - 4, this.y);
                            this.bounce = this.weight;
                            this.weight = 0;
                        }
                    }

                    short floorTile1 = LevelLoader.tileIndexAt(this.x + (this.frameWidth >> 1), this.y);
                    if (this.checkGround() && (Math.abs(LevelLoader.tileToPixelY(floorTile1) - this.y) == 0 || this.hitBlock || this.onPlatform)) {
                        Actor.setAnimation(this, this.bounce == 1 ? (byte) 0x08 : (byte) 0x09, true, (byte) -1);
                        if (this.isInWater()) {
                            this.snapToGround();
                        }
                        this.setPosition(this.x, this.y);
                        this.pendingCount--;
                        if (this.pendingCount > 0 && !this.hitBlock && !this.onPlatform) {
                            break;
                        }
                        // After landing, the room above decides the pose: standing when free,
                        // otherwise a crouch (mode 10 for spriteType 0, mode 4 for spriteType 1).
                        // weight is set to 0 only for the upward probe, and bounce gets the
                        // probe's direction so the saved facing can be restored after it.
                        byte dirBackup = this.bounce;
                        this.bounce = this.weight;
                        this.weight = 0;
                        if (this.checkFloorCollision()) {
                            this.bounce = dirBackup;
                            this.weight = this.bounce;
                            this.setState((byte) 0);
                        } else {
                            this.bounce = dirBackup;
                            this.weight = this.bounce;
                            if (this.spriteType == 0) { this.setState((byte) 10); }
                            else if (this.spriteType == 1) { this.setState((byte) 4); }
                        }

                        if (this.isInWater()) {
                            this.snapToGround();
                        }
                        return;
                    }
                    if (this.weight == 0) {
                        this.setPosition(this.x, this.y + 4 * fallHeight1);
                    } else if (this.weight == 1) {
                        this.setPosition(this.x + 4, this.y + 4 * fallHeight1);
                    } else if (this.weight == -1) {
                        this.setPosition(this.x - 4, this.y + 4 * fallHeight1);
                    }

                    // stepIndex stops growing at stepHeights.length + 2, which keeps the byte
                    // small. The speed stays at 5 units.
                    if (this.stepIndex <= stepHeights.length + 1) {
                        ++this.stepIndex;
                    }
                    break;
                }

                case 8:
                    // In death, the player sinks 4 pixels per frame until checkGround finds
                    // support.
                    if (!this.checkGround()) {
                        this.setPosition(this.x, this.y + 4);
                    }
                    break;

                // Crawling moves 2 pixels per frame, half the walking speed. When the way is
                // blocked, the player stays crouched in mode 10.
                case 11:
                    if (this.checkFloorCollision()) {
                        this.setPosition(this.x - 2, this.y);
                        this.finishMove();
                    } else {
                        this.setState((byte) 0x0a);
                    }
                    break;
                case 12:
                    if (this.checkFloorCollision()) {
                        this.setPosition(this.x + 2, this.y);
                        this.finishMove();
                    } else {
                        this.setState((byte) 0x0a);
                    }
                    break;
                case 13:
                    // A dash moves 8 pixels per frame and uses up 8 of direction. Starting from
                    // 80, it lasts 10 frames and covers 80 pixels. In water it moves in four
                    // 2-pixel hops via moveSteps.
                    if (this.checkFloorCollision() && this.direction > 0) {
                        if (this.isInWater()) {
                            this.moveSteps(8, (byte)-1);
                        } else {
                            this.setPosition(this.x - 4 - 4, this.y);
                        }
                        this.direction -= 8;
                        this.finishMove();
                    } else {
                        // A dash stopped early (direction not yet 0) runs pickupCoin. A dash that
                        // runs out its distance just returns to mode 4.
                        if (this.direction != 0) {
                            this.pickupCoin();
                        }
                        this.setState((byte) 4);
                        this.direction = 0;
                    }
                    break;
                case 14:
                    if (this.checkFloorCollision() && this.direction > 0) {
                        if (this.isInWater()) {
                            this.moveSteps(8, (byte)1);
                        } else {
                            this.setPosition(this.x + 4 + 4, this.y);
                        }
                        this.direction -= 8;
                        this.finishMove();
                    } else {
                        if (this.direction != 0) {
                            this.pickupCoin();
                        }
                        this.setState((byte) 4);
                        this.direction = 0;
                    }
                    break;

                case 18:
                    if (this.flightTime > 0) {
                        --this.flightTime;
                        // Each flight frame uses up flightTime, undoes a move that runs into
                        // something, and sinks 4 pixels unless grounded. A sink that hits
                        // something is replaced by a rise of 4 pixels.
                        if (!this.checkFloorCollision()) { this.setPosition(this.prevX, this.prevY); }
                        short footTile = LevelLoader.tileIndexAt(this.x + (this.frameWidth >> 1), this.y);
                        if ((!this.checkGround() || Math.abs(LevelLoader.tileToPixelY(footTile) - this.y) != 0) && !this.hitBlock && !this.onPlatform) {
                            this.setPosition(this.x, this.y + 4);
                            if (!this.checkFloorCollision()) {
                                this.setPosition(this.x, this.y - 8);
                            }
                        }
                    } else {
                        this.setState((byte) 19);
                    }
                    break;

                case 19:
                {
                    // After flight ends, the player sinks 4 pixels per frame until landing
                    // cleanly, then goes idle.
                    if (!this.checkFloorCollision()) { this.setPosition(this.prevX, this.prevY); }
                    short prevTile = LevelLoader.tileIndexAt(this.x + (this.frameWidth >> 1), this.y);
                    if (this.checkGround() && (Math.abs(LevelLoader.tileToPixelY(prevTile) - this.y) == 0 || this.hitBlock || this.onPlatform)) {
                        this.setState((byte) 0x00);
                        if (this.isInWater()) {
                            this.snapToGround();
                        }
                        return;
                    }
                    this.setPosition(this.x, this.y + 4);
                    if (!this.checkFloorCollision()) {
                        this.setPosition(this.x, this.y - 8);
                    }
                    break;
                }
                default:
                    break;
            }

            this.animDone = true;
            // updateAnimation's result replaces the true set just above.
            this.animDone = Actor.updateAnimation(this);
            // The shooting flag lasts only while one of the shooting animations (12 to 15, 19 or
            // 20) is playing.
            if (this.shooting && (this.animId < 12 || this.animId > 15) && (this.animId < 19 || this.animId > 20)) {
                this.shooting = false;
            }
            // Death comes from touching a flag-2 tile with the feet on any level whose theme is
            // not 2, or from reaching within 10 pixels of the level's bottom. stage is 1-based, so
            // stage - 1 indexes levelThemes.
            if (this.priority != 8 && (this.isBlockedAbove() && LevelLoader.levelThemes[GameScreen.stage - 1] != 2 || this.y >= LevelLoader.levelHeight - 10)) {
                this.setState((byte) 8);
                SoundFx.play(25);
            }
            // A set visible flag also kills the player, and is cleared so the death is triggered
            // only once.
            if (this.visible) {
                this.setState((byte)8);
                SoundFx.play(25);
                this.visible = false;
            }

            // While standing on a block, the feet follow the block's y each frame. When spriteType
            // 1 is the one riding, the other player standing on its head is carried along as well.
            if (this.hitBlock && (this.priority == 0 || this.priority == 10 || this.priority == 4)) {
                this.y = LevelLoader.type2Actors[this.collidedIndex].y;
                if (this.spriteType == 1 && GameScreen.players[GameScreen.slotA].active && GameScreen.players[GameScreen.slotA].onPlatform) {
                    GameScreen.players[GameScreen.slotA].y = GameScreen.players[GameScreen.slotB].y - GameScreen.players[GameScreen.slotB].frameHeight + 1;
                }
            }

            if (this.onPlatform && (this.priority == 0 || this.priority == 10 || this.priority == 4)) {
                this.y = (GameScreen.players[GameScreen.slotB].y - GameScreen.players[GameScreen.slotB].frameHeight) + 1;
            }

            // Each frame ends snapped to the ground: snapToGround in water, alignToFloor
            // otherwise.
            if (this.isInWater()) { this.snapToGround(); } else {
                this.alignToFloor();
            }

            // Pushes the player back and forth while stuck on a hazard tile
            if (this.isBlockedAbove() && this.isBlockedBelow() && LevelLoader.levelThemes[GameScreen.stage - 1] == 2 && (this.priority != 18 & this.priority != 19) && this.priority != 3 && this.priority != 5 && this.priority != 8) {
                // On first contact, stuckA is set and a push is planned away from the facing, with
                // a 40-unit timer. Each push that checkFloorCollision allows moves 2 pixels and
                // takes 2 off the timer, so a full push covers 40 pixels over 20 frames.
                if (!this.stuckA && this.stuckTimer <= 0) {
                    this.stuckA = true;
                    this.stuckDirection = (byte)(-1 * this.bounce);
                    this.stuckTimer = 40;
                }

                if (this.stuckTimer > 0) {
                    byte baseDirection = this.weight;
                    this.weight = this.stuckDirection;
                    if (this.checkFloorCollision()) {
                        this.setPosition(this.x + (this.weight * 2), this.y);
                        this.finishMove();
                        this.stuckTimer -= 2;
                    }
                    this.weight = baseDirection;
                }

                // In a grounded, falling or dead mode, stuckB is armed in the same frame after the
                // first push. It restarts the timer at 40 and turns the push toward the facing.
                if (this.stuckA && !this.stuckB &&
                        (this.priority == 0 || this.priority == 10 || this.priority == 4 || this.priority == 7 || this.priority == 5 || this.priority == 8)) {
                    this.stuckB = true;
                    this.stuckTimer = 40;
                    this.stuckDirection = this.bounce;
                }
                // Both flags are cleared only when the timer has run out and the player is in none
                // of those modes, for example while walking.
                if (this.stuckTimer <= 0 && this.stuckA && this.stuckB && this.priority != 0 && this.priority != 10 &&
                        this.priority != 4 && this.priority != 7 && this.priority != 5 && this.priority != 8) {
                    this.stuckTimer = 0;
                    this.stuckA = false;
                    this.stuckB = false;
                }
            } else {
                // Leaving the hazard resets all push state, so the next contact starts from the
                // first push again.
                this.stuckTimer = 0;
                this.stuckA = false;
                this.stuckB = false;
            }

            if (charging && chargeTimer < GameScreen.gaugeMax) {
                chargeTimer += GameScreen.screenOffsetX;
            }
            if (charging && chargeTimer >= GameScreen.gaugeMax) {
                tryShoot();
                charging = false;
                chargeTimer = 0;
            }
            // Releasing a partial charge at shotLevel 1 fires one shot. tryShoot drops that shot
            // to level 0 strength.
            if (!charging && shotLevel == 1 && chargeTimer > 0) {
                tryShoot();
                chargeTimer = 0;
            }

            if (dashCooldown > 0) {
                dashCooldown--;
            }

            // Anchor as in respawnAt, computed from the final position of this frame.
            this.renderX = this.bounce == -1 ? this.x + this.frameWidth : this.x;
            this.renderY = this.y - this.frameHeight;
        } catch (Exception exc) {}
    }

    /**
     * Moves stepsUp/2 hops of 2 pixels in direction, snapping to the ground and checking for a
     * fall after each hop. For example, 8 gives 4 hops and 8 pixels, the same as a dry dash frame.
     */
    private void moveSteps(int stepsUp, byte direction) {
        int steps1 = stepsUp / 2;
        for (int i = 0; i < steps1; i++) {
            this.setPosition(this.x + (direction * 2), this.y);
            this.snapToGround();
            this.finishMove();
        }
    }

    public final void snapToGround() {
        // Standing on the other player skips all snapping. y is handled in updateState instead.
        if (this.onPlatform) { return; }
        // In airborne modes (5, 7, 18, 19) touching water ends the airborne mode: y is set from
        // groundYAt and the player goes idle.
        if (priority == 5 || this.priority == 7 || this.priority == 19 || this.priority == 18) {
            this.y = LevelLoader.groundYAt(this.x + (this.baseWidth >> 1), this.y);
            this.setState((byte)0x00);
            this.finishMove();
        } else {
            if (this.priority != 3) {
                this.y = LevelLoader.groundYAt(this.x + (this.baseWidth >> 1), this.y);
                if (this.priority != 11 && this.priority != 12 && this.priority != 10 && priority != 13 && priority != 14) {
                    // Outside crouch and dash modes, x snaps to a 4-pixel grid from its tile's
                    // origin. For example, tile origin 96 and x 103 give 96 + (7/4)*4 = 100.
                    this.x = LevelLoader.tileToPixelX(LevelLoader.tileIndexAt(this.x, this.y)) + (Math.abs(LevelLoader.tileToPixelX(LevelLoader.tileIndexAt(this.x, this.y)) - this.x) / 4) * 4;
                }
            }
        }
    }

    /**
     * For modes that move along the ground, when not riding a block or the other player, it puts
     * the feet on the pixel row of the tile under the middle of baseWidth.
     */
    private void alignToFloor() {
        if (this.onPlatform) { return; }
        if (this.y != LevelLoader.tileToPixelY(LevelLoader.tileIndexAt(this.x + (this.baseWidth >> 1), this.y)) && !this.hitBlock && !this.onPlatform &&
                (this.priority == 0 || this.priority == 10 || this.priority == 1 || this.priority == 2 || this.priority == 11 || this.priority == 12 ||
                this.priority == 13 || this.priority == 14 || this.priority == 4)) {
            this.y = (LevelLoader.tileToPixelY(LevelLoader.tileIndexAt(this.x + (this.baseWidth >> 1), this.y)));
        }
    }

    public final void restartLevel() {
        // In mode 8, a restart takes a life and respawns. In mode 6, it goes back to the saved
        // mode and direction.
        if (this.priority == 8) { this.resetAfterDeath(); }
        if (this.priority == 6) {
            this.bounce = this.restartDirection;
            this.weight = this.bounce;
            this.setState(this.restartState);
        }
        // If a shot pose is still showing, it is replaced with the matching standing, crouching or
        // airborne pose, and the flag is cleared.
        if (this.shooting) {
            if (this.priority == 0 || this.priority == 1 || this.priority == 2) {
                Actor.setAnimation(this, this.bounce == 1 ? (byte) 4 : (byte) 5, true, (byte) -1);
            } else if (this.priority == 10 || this.priority == 11 || this.priority == 12) {
                Actor.setAnimation(this, this.bounce == 1 ? (byte) 0x0a : (byte) 0x0b, true, (byte) -1);
            } else if (this.priority == 3 || this.priority == 5 || this.priority == 7 || this.priority == 18 || this.priority == 19) {
                Actor.setAnimation(this, this.bounce == 1 ? (byte) 2 : (byte) 3, true, (byte) -1);
            }
            this.shooting = false;
        }
    }

    private void resetAfterDeath() {
        // lives is static, so a death lowers the shared count.
        lives--;
        this.health = this.spriteType == 1 ? this.amyMaxHealth : this.eonMaxHealth;
        this.setState((byte) 0);
        // bonusCounter is kept, so progress toward an extra life survives a death.
        this.respawnAt(this.startX, this.startY, false);
        this.nextAction = 10;
        this.groundTileX = -1;
        this.groundTileY = -1;
        this.shooting = false;
        dashCooldown = 0;
    }

    /**
     * Fires a projectile from the front of the body. spriteType 1 never shoots.
     */
    public final void tryShoot() {
        if (this.spriteType == 1) return;
        byte savedShotLevel = this.shotLevel;
        // A charge released early at shotLevel 1 makes this shot level 0. The saved level is
        // restored on every exit.
        if (shotLevel == 1 && !charging && chargeTimer > 0) {
            shotLevel = 0;
        }
        try {
            // A shot is refused while a shot animation is playing, when shotCount is above
            // maxShots, or within lifetime*10 + 200 ms of the last shot. With lifetime 10 that is
            // 300 ms.
            if (shooting || this.shotCount > this.maxShots || System.currentTimeMillis() - this.lastShotTime <= this.lifetime * 10 + 200) {
                shotLevel = savedShotLevel;
                return;
            }
            // Facing right, the shot starts at the right edge; facing left, half a width left of
            // x. Vertically it starts 4 pixels below the box's middle. Strength is 1 at level 0
            // and 3 at level 1.
            boolean shotFired = this.spawnProjectile(this.x + (this.bounce == -1 ? -(this.frameWidth >> 1) : this.frameWidth), (this.y - (this.frameHeight >> 1)) + 4,
                    (short)(1 + shotLevel * 2), this.bounce);
            if (shotFired) {
                // The pose follows the mode. Ground modes go idle with a shooting animation,
                // crouch modes go to 10 with a crouching one, and airborne modes only swap the
                // animation. Any other mode returns here, after restoring shotLevel.
                if (this.priority == 0 || this.priority == 1 || this.priority == 2) {
                    setState((byte) 0);
                    Actor.setAnimation(this, this.bounce == 1 ? (byte) 0x0c : (byte) 0x0d, true, (byte)-1);
                } else if (this.priority == 10 || this.priority == 11 || this.priority == 12) {
                    setState((byte)0x0a);
                    Actor.setAnimation(this, this.bounce == 1 ? (byte)0x13 : (byte)0x14, true, (byte)-1);
                } else if (this.priority == 3 || this.priority == 5 || this.priority == 7 || this.priority == 18
                        || this.priority == 19) {
                    Actor.setAnimation(this, this.bounce == 1 ? (byte)0x0e : (byte)0x0f, true, (byte)-1);
                } else {
                    shotLevel = savedShotLevel;
                    return;
                }
                this.shooting = true;
                this.animDone = false;
                this.lastShotTime = System.currentTimeMillis();
                SoundFx.play(29);
            }
        } catch (Exception exc) { }
        // The upgrade level is restored after a normal shot too, so the quick-release drop affects
        // only this shot.
        shotLevel = savedShotLevel;
    }

}
