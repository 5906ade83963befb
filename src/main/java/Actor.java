import javax.microedition.lcdui.Graphics;

/**
 * Positions are fixed point with 8 fraction bits; posX >> 12 is a tile index, so a tile is 4096
 * units. The static fields are shared by all actors.
 */
public final class Actor {

    public int scriptId;
    public int posX, posY;
    public int originX, originY;
    public int mode;
    public int kind;
    public int flags;
    public int groupId;
    public int viewFlags;
    public int state, subState;
    public int timer;
    public int health;
    public int lastColliderId;
    public boolean anchored;
    public int arg;
    public int maxGear;
    public int bandLow;
    public int bandHigh;
    public int trackDirection;
    public int speedTableRow;
    public int speed;
    public int velX, velY;
    public int headingAngle;
    public int dir;
    public int turnRate;
    public int currentGear;
    public int bodyLength;
    public int bodyWidth;
    public int boundsWidth;
    public int boundsHeight;
    public Actor homingTarget;
    public Sprite animation;
    public int currentAnimIndex;
    public int prevAnimIndex;
    public int frameIndex;
    public int frameTimer;
    public int[] bounds;
    public int[] data;
    public Actor parent;
    public Actor attacker;
    public boolean comboActive;
    public boolean attackPending;
    public int lastClearX, lastClearY;

    public static int[] spawnArgs = {0, 0};

    public static Actor shootTarget, controllerActor;
    public static Actor rearTarget, frontTarget, chargeTarget, heldPlatform, bossActor;
    public static Actor dropperActor, leftPart, shotEffect, finalBoss;
    public static Actor focus;
    public static Actor camera, player;
    public static Actor chaser, speedEffect, rightPart, activeInstance;

    public static boolean paused;
    public static boolean rearBlocked;
    public static boolean dirty;
    public static int timerMode;
    public static boolean sparkleActive;
    public static boolean frontBlocked;
    public static boolean frozen = false;
    public static boolean bonusPending;
    public static boolean initialized = false;

    public static int targetX, targetY;
    public static int slideTargetX, slideTargetY;

    public static int blinkTimer;
    public static int hitCooldown;

    public static int respawnX = -1;
    public static int respawnY = -1;
    public static int lockedY = 0;
    public static int dirOverride;

    // Speed thresholds per currentGear step, one row per speedTableRow
    /**
     * Row is chosen by player.speedTableRow (0 or 1) and column by player.maxGear (0 to 6), as
     * applyPickup reads it. Any other index throws.
     */
    public static final short[][] speedTable = {
        {2500, 2800, 3100, 3500, 3900, 4400, 4400},
        {-2200, 0, 1000, 1500, 2200, 3300, 3800}
    };
    public static final short[][] accelTable = {
        {180, 180, 180, 175, 115, 85, 40},
        {-196, 0, 213, 201, 120, 90, 42}
    };

    // Direction circle data (16 directions, 2 ints each -> dx, dy)
    public static final int[] directionVectors = {
        256, 0,      236, -98,    181, -181,   98, -236,
        0, -256,     -98, -236,   -181, -181,   -236, -98,
        -256, 0,     -236, 98,    -181, 181,   -98, 236,
        0, 256,      98, 236,     181, 181,    236, 98
    };

    public static final int[][] actionSequenceTable = {
        {1,0,2,2},{1,0,2,0},{2,1,2,0,2},{0},{0},{0},{1,0},{1,2,2,0},
        {1,1,0},{1,3,2,2},{1,2,0,1,0},{2,1,2,3,0,1},{2,2,1,3,2},{1,3,2,1},
        {1,3,2,1},{0,1,0,0,1},{0,1,0,0,1},{0,1,0,0,1}
    };

    public static int attackCooldown, cycleB, healthDrainTimer;
    public static int swerveTimer = 0;
    public static int sparkleScale = 1;
    // Centre of the probe rect that last hit, recorded for kind 100
    public static int sparkleX, sparkleY;

    public static int[][] sparkleOffsets = {{0, -4, 4, -2, 2}, {-4, -2, -2, 4, 4}};

    public static int collisionCountdown = 0;
    public static int boostTimer = 0;

    private static final int[] cornerX = new int[3];   // Probe rect left edges
    private static final int[] cornerY = new int[3];   // Probe rect top edges
    private static int cornerCount = 0;              // Number of probe rects in use
    private static int halfWidth = 0;            // Half-width of a probe rect (fixed-point)
    private static int halfHeight = 0;            // Half-height of a probe rect (fixed-point)
    private static int probeWidth = 0;            // Full width  of a probe rect (fixed-point)
    private static int probeHeight = 0;            // Full height of a probe rect (fixed-point)
    private static int prevX = 0;
    private static int prevY = 0;
    private static int baseHeading = 0;            // Saved headingAngle before angle adjustment
    private static final int[] otherCornerX = new int[4];
    private static final int[] otherCornerY = new int[4];
    // Wall overlaps found by the probe points: [0..1] along X, [2..3] along Y
    public static final int[] wallOverlaps = new int[4];

    public final void setAnimIndex(int newAnimIndex) {
        // An out-of-range index, or an animation with no frameCounts table, is ignored without any
        // change.
        if (newAnimIndex < 0 || animation.frameCounts == null || newAnimIndex >= animation.frameCounts.length) return;
        if (newAnimIndex != currentAnimIndex) {
            // Track previous state (for animation transition detection)
            if (this == player) {
                prevAnimIndex = currentAnimIndex;
            }
            currentAnimIndex = newAnimIndex;
            frameIndex = 0;
            frameTimer = 0;
            // Zeroing the stored offsets means the next move() keeps the displacement already
            // applied instead of subtracting it.
            originX = 0;
            originY = 0;
        }
        // With flag 0x2000000 the frame offset is applied at once, even when the index did not
        // change.
        if ((flags & 0x2000000) != 0) {
            move();
        }
        return;
    }
    public final void move() {
        int oldPosX = this.posX;
        int oldPosY = posY;
        
        // The previous frame's offset is removed before the new one is added, so per-frame
        // displacement never accumulates. An entry value of 3 gives originX 768, or -768 when flag
        // bit 1 mirrors it.
        this.posX -= originX;
        posY -= originY;
        
        int base = (animation.sequenceStart[currentAnimIndex] + frameIndex) * 5;
        originX = (animation.aframeData[base + 2] << 8);
        if ((flags & 1) != 0) originX = -originX;
        
        originY = (animation.aframeData[base + 3] << 8);
        if ((flags & 2) != 0) originY = -originY;
        
        this.posX += originX;
        posY += originY;
        
        // Undo the frame displacement on the flagged axes when it ends inside a wall
        if ((flags & 0x18000) != 0) {
            // Positions carry 12 fractional bits, 4096 per tile. Adding 2048 rounds x to the
            // nearest column: posX 10240 gives column 3, and the check covers that column and the
            // one to its left.
            int tileRow = posY >> 12;
            if ((kind & 0x800) != 0) {
                int tileColumn = this.posX + 2048 >> 12;
                if (isWallKind(tileAt(tileColumn, tileRow))
                    || isWallKind(tileAt(tileColumn - 1, tileRow))) {
                    if ((flags & 0x8000) != 0) this.posX = oldPosX;
                    if ((flags & 0x10000) != 0) posY = oldPosY;
                    return;
                }
            }
        }
        return;
    }
    public final boolean isFinished() {
        // True only on the last frame and, when that frame has sub-frames, on its last sub-frame.
        if (frameIndex != animation.getFrameCount(currentAnimIndex) - 1) return false;
        int frameTicks;
        if ((frameTicks = animation.frameDuration(currentAnimIndex, frameIndex)) != 0)
            if (frameTimer != frameTicks - 1) return false;
        return true;
    }
    private int[] getBounds() {
        if (bounds == null) bounds = new int[4];
        // Kind bit 0x400 returns the previous box unchanged.
        if ((kind & 0x400) != 0) return bounds;
        if (kind == 17) {
            if (data[2] < 0) {
                bounds[0] = posX;
                bounds[1] = posY - 512;
                bounds[2] = posX + 768;
                bounds[3] = posY;
            } else {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + 768;
                bounds[3] = posY + 512;
            }
        }
        if (kind == 106) bounds[0] = bounds[2] = posX;
        if (kind == 106) bounds[1] = bounds[3] = posY;
        else if (kind == 108 || kind == 118 || kind == 121 || kind == 119 || kind == 128) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (data[0] << 8);
            bounds[3] = posY + (data[1] << 8);
        }
        if (kind == 103) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (data[3] << 8);
            bounds[3] = posY + (data[4] << 8);
        }
        if (animation != null && (hasViewFlag(1)
                  || (flags & 0x40000000) != 0
                  || (flags & 0x400000) != 0))
            computeDefaultBounds();
        return bounds;
    }

    // Takes the sprite's box and converts it to world units around the position
    private void computeDefaultBounds() {
        if (frameTimer >= 0) animation.fillBounds(bounds, currentAnimIndex, frameIndex, 0, 0, flags, 0, 0);
        else if (currentAnimIndex >= 0) animation.fillBounds(bounds, currentAnimIndex, 0, 0);
        else if (frameIndex >= 0) animation.fillBounds(bounds, frameIndex, 0, 0, flags, 0, 0);
        // Sprite units are scaled by 16/22 with truncation toward zero: a sprite edge of 11
        // becomes 8 before the position is added.
        bounds[0] = (bounds[0] << 4) / 22 + posX;
        bounds[1] = (bounds[1] << 4) / 22 + posY;
        bounds[2] = (bounds[2] << 4) / 22 + posX;
        bounds[3] = (bounds[3] << 4) / 22 + posY;
        if ((kind & 0x200) != 0) {
            // Kind bit 0x200 shifts the whole box down by 1792 (7 << 8).
            bounds[1] += 7 << 8;
            bounds[3] += 7 << 8;
        }
    }
    private static boolean overlaps(int[] a1, int[] a2) {
        // Edges are inclusive, so boxes that only touch still count as overlapping.
        if (a1[0] > a2[2]) return false;
        if (a1[2] < a2[0]) return false;
        if (a1[1] > a2[3]) return false;
        if (a1[3] < a2[1]) return false;
        return true;
    }
    public static boolean overlapsBox(int aLeft, int aRight, int aTop, int aBottom, int bLeft, int bRight, int bTop, int bBottom) {
        // The first pair of arguments is compared against the fifth and sixth, and the second pair
        // against the seventh and eighth.
        if (aLeft > bRight) return false;
        if (aRight < bLeft) return false;
        if (aTop > bBottom) return false;
        if (aBottom < bTop) return false;
        return true;
    }
    public static boolean containsPoint(int x, int y, int[] b) {
        if (x < b[0]) return false;
        if (x > b[2]) return false;
        if (y < b[1]) return false;
        return y <= b[3];
    }
    public static boolean overlapsRect(int x, int y, int left, int right, int top, int bottom) {
        if (x < left) return false;
        if (x > right) return false;
        if (y < top) return false;
        return y <= bottom;
    }
    public final void checkHit(int x1, int y1, int x2, int y2) {
        // The box is shifted right by 12 bits to compare in tile units, and a hit ORs bit 0x08
        // into viewFlags without clearing other bits.
        if (overlapsBox(x1, x2, y1, y2, bounds[0] >> 12, bounds[2] >> 12, bounds[1] >> 12, bounds[3] >> 12)) viewFlags = (viewFlags | 0x08);
    }
    public final void classifyContact() {
        // getBounds runs before viewFlags is cleared, so whether the box is rescaled from the sprite
        // depends on bit 1 of the previous classification, not this one.
        getBounds();
        viewFlags = 0;
        // An overlap sets bits 1 and 4 (value 5). Containment of the position alone sets only bit
        // 1, so hasViewFlag(1) holds in both cases.
        if (overlaps(bounds, camera.bounds)) viewFlags = (viewFlags + 5);
        else if (containsPoint(posX, posY, ((camera.data))))
            viewFlags = (viewFlags + 1);
    }
    public final boolean hasViewFlag(int n) {
        if ((viewFlags & n) != 0) return true;
        else return false;
    }
    private void startAction(int seq, int st) {
        setAnimIndex(seq);
        state = 0;
        subState = st;
    }
    private void startFall(int seq, int st, boolean keepOrientation) {
        moveSafely(seq);
        state = 3;
        subState = st;
        data[4] = 0;
        if (keepOrientation) { data[18] = 1; }
        else { data[18] = 0; }
        // For kind 19211, sub-states 2 and 4 are fatal.
        if (kind == 19211 && (st == 2 || st == 4)) {
            health = 0;
        }
    }

    // Moves down to the first wall tile, then up past it, and rests on top of it
    public final void snapToGround() {
        int txc;
        int bottom;
        int top;
        if (kind == 18954) {
            if (data[9] == 1) { return; }
            if (state == 11 || state == 12) {
                return;
            }
        }
        if (kind == 19211) {
            if (data[9] == 1) { return; }
            if (state == 8) { return; }
        }
        txc = posX + 2048 >> 12;
        bottom = posY >> 12;
        for (;;) {
            int leftKind = tileAt(txc - 1, bottom);
            int rightKind = tileAt(txc, bottom);
            if (isWallKind(leftKind)
                    || isWallKind(rightKind)) {
                break;
            }
            // The downward scan stops at row mapHeight - 1 and the upward scan at row 0, so the
            // loops end even when no such tile is found.
            if (++bottom >= GameCanvas.mapHeight - 1) {
                break;
            }
        }
        top = bottom;
        for (;;) {
            int leftKind = tileAt(txc - 1, top);
            int rightKind = tileAt(txc, top);
            if (!(isWallKind(leftKind)
                    || isWallKind(rightKind))) {
                break;
            }
            if (--top <= 0) {
                break;
            }
        }
        // The actor rests 3840/4096 of the way down row top. For top = 5, posY = 20480 + 3840 =
        // 24320.
        posY = (top << 12) + 3840;
        return;
    }
    private boolean isFacing(Actor e) {
        if ((flags & 1) != 0) {
            if (e.posX < posX) {
                return true;
            }
        } else if (e.posX > posX) {
            return true;
        }
        return false;
    }
    private void turnToFace(Actor other) {
        if (!isFacing(other)) {
            flags ^= 1;
        }
    }
    private boolean updateWalking(boolean hasEdge) {
        boolean leftSolid;
        boolean rightSolid;
        int tileY;
        int tileX;
        data[3] = posY;
        if (data[9] == 1) { return false; }
        if (data[7] == 1) { return false; }
        if (data[10] == 1) { return false; }
        if (state == 0) { return false; }
        tileX = this.posX + 2048 >> 12;
        tileY = posY >> 12;
        if (tileY - 3 >= GameCanvas.mapHeight) {
            return false;
        }
        // Support is tested one row below, under this column and the one to its left.
        rightSolid = isSolidKind(tileAt(tileX, tileY + 1));
        leftSolid = isSolidKind(tileAt(tileX - 1, tileY + 1));
        if (rightSolid && leftSolid) {
            posY = (tileY << 12) + 3840; return false;
        }
        // With no support on either side the actor starts falling at once and reports a state
        // change.
        if (!rightSolid && !leftSolid) {
            data[4] = 0;
            state = 4;
            flags &= ~0x20000;
            updateFall();
            return true;
        }
        if (!hasEdge) { return false; }
        if (isWallKind(tileAt(tileX, tileY + 1))
                && leftSolid == ((flags & 1) != 0)) {
            posX = tileX << 12;
            posY = (tileY << 12) + 3840;
            state = 5;
            if (data[5] == 2) {
                data[11] = 163;
            } else {
                data[11] = 23;
            }
            subState = 0;
            // Clearing 0x2000000 stops later animation changes from applying their offsets
            // automatically.
            flags &= 0xfdffffff;
        } else {
            // Not at an edge the actor steps half a tile toward its facing, and another half if
            // that spot still has a wall tile below. It then drops one full tile and starts falling.
            posX = tileX << 12;
            posY = (tileY << 12) + 3840;
            if ((flags & 1) == 0) { posX = posX + 2048; }
            else { posX = posX - 2048; }
            if (isWallKind(tileAt(posX + 2048 >> 12, tileY + 1))) {
                if ((flags & 1) == 0) { posX = posX + 2048; }
                else { posX = posX - 2048; }
            }
            posY = posY + 4096;
            state = 4;
            flags &= ~0x20000;
            flags &= 0xfdffffff;
            data[4] = 0;
        }
        return true;
    }

    // Fall handling
    private void handleFall() {
        int rowsFallen;
        // Subtraction binds tighter than the shift, so d is whole tile rows fallen since data[3].
        // A drop of 3*4096+100 gives d = 3, which starts turning.
        if ((rowsFallen = posY - data[3] >> 12) > 2) stompOverlappingActor(true);
        // More than nine rows fallen, or no health left, is fatal. The high 16 redraw bits are set
        // and a fatal fall plays out.
        if (rowsFallen > 9 || health == 0) {
            health = 0;
            GameCanvas.redrawFlags = GameCanvas.redrawFlags | 0xFFFF0000;
            startFall(133, 2, false);
            GameCanvas.setAudioTrack(18);
            return;
        }
        if (rowsFallen > 1) startAction(30, 1);
        else if (!canStand(true)) {
            flags = flags | 0x20000;
            state = 1;
        } else {
            startAction(30, 1);
        }
        return;
    }
    private static boolean isClearAt(int px, int py) {
        int probeColumn = px + 2048 >> 12;
        int probeRow = py >> 12;
        if (isWallKind(tileAt(probeColumn, probeRow)) || isWallKind(tileAt(probeColumn - 1, probeRow))) return false;
        return true;
    }

    // Can stand
    private boolean canStand(boolean checkHeight) {
        int standColumn, standRow;
        // State 11 always counts as standing. Otherwise the actor's row must be free of those
        // tiles, and with checkHeight so must the row two tiles up.
        if (this.state == 11) return true;
        standColumn = posX + 2048 >> 12;
        standRow = posY >> 12;
        if (isWallKind(tileAt(standColumn, standRow)) || isWallKind(tileAt(standColumn - 1, standRow))) return false;
        if (checkHeight && (isWallKind(tileAt(standColumn, standRow - 2)) || isWallKind(tileAt(standColumn - 1, standRow - 2)))) return false;
        return true;
    }
    private void moveSafely(int seq) {
        int savedPosX = posX;
        int savedPosY = posY;
        setAnimIndex(seq);
        // If the new frame offset leaves the actor where it cannot stand, the old position is
        // restored. The head-room check is skipped while flag 0x20000 is set.
        if (!canStand((flags & 0x20000) == 0)) {
            posX = savedPosX;
            posY = savedPosY;
            flags = (flags & 0xfdffffff);
        }
    }
    public final int[] saveState() {
        int dlen;
        int[] s;
        if (data != null) dlen = data.length;
        else dlen = 0;
        // The first 26 slots are fixed fields and data follows from slot 26 on, in the order
        // restoreState reads it back.
        s = new int[26 + dlen];
        s[0] = scriptId;
        s[1] = posX;
        s[2] = posY;
        s[3] = originX;
        s[4] = originY;
        s[5] = flags;
        s[6] = this.state;
        s[7] = subState;
        s[8] = health;
        s[9] = currentAnimIndex;
        s[10] = this.frameIndex;
        s[11] = frameTimer;
        s[12] = timer;
        s[13] = arg;
        s[14] = maxGear;
        s[15] = bandLow;
        s[16] = bandHigh;
        s[17] = trackDirection;
        s[18] = speedTableRow;
        s[19] = speed;
        s[20] = velX;
        s[21] = velY;
        s[22] = headingAngle;
        s[23] = dir;
        s[24] = turnRate;
        s[25] = currentGear;
        for (int i = (0); i < dlen; i++) {
            s[26 + i] = data[i];
        }
        return s;
    }
    public final void restoreState(int[] s) {
        int dlen;
        posX = s[1];
        posY = s[2];
        originX = s[3];
        originY = s[4];
        flags = s[5];
        this.state = s[6];
        subState = s[7];
        // Kinds 100 and 123 always come back with health 100, whatever was saved.
        if (kind != 100 && kind != 123) health = s[8];
        else health = 100;
        currentAnimIndex = s[9];
        this.frameIndex = s[10];
        frameTimer = s[11];
        timer = s[12];
        arg = s[13];
        maxGear = s[14];
        bandLow = s[15];
        bandHigh = s[16];
        trackDirection = s[17];
        speedTableRow = s[18];
        speed = s[19];
        velX = s[20];
        velY = s[21];
        headingAngle = s[22];
        dir = s[23];
        turnRate = s[24];
        currentGear = s[25];
        // data must hold at least s.length - 26 entries, or the copy throws
        // ArrayIndexOutOfBoundsException.
        dlen = s.length - 26;
        for (int i = (0); i < dlen; i++) {
            data[i] = s[26 + i];
        }
        return;
    }
    /**
     * The base is scaled by (difficulty + 2) / 2: a base of 10 at difficulty 0 gives 10, and a
     * base of 20 at difficulty 2 gives 40.
     */
    private int computeHealth() { int base = 10; if (parent != null && parent.kind == 17421) base = 20; else if (data[12] == 5) base = 20; else if (data[12] == 2) base = 20; else if (data[12] == 3) base = 20; return base * (GameCanvas.difficulty + 2) / 2; }

    /**
     * data starts with four slots, but several methods read indexes up to 18, so data must be
     * replaced with a longer array before they run.
     */
    public Actor() {
        bounds = new int[4];
        data = new int[4];
    }

    private void applyData(int[] data) {
        switch (kind) {
            case 7:
                // Keeps the caller's array rather than copying it, and needs at least 5 elements.
                // A negative data[0] sets flags bit 0.
                this.data = data;
                flags |= 0x40000000;
                this.viewFlags = 5;
                scriptId = -1;
                setAnimIndex(this.data[4]);
                timer = 2;
                if (this.data[0] < 0) {
                    flags |= 1;
                }
                mode = 1;
                state = 4;
                return;
            case 8:
                // A 14-element input is cut to its first three values; any other length keeps the
                // caller's array.
                if (data.length == 14) {
                    this.data = new int[3];
                    System.arraycopy(data, 0, this.data, 0, 3);
                } else {
                    this.data = data;
                }
                setAnimIndex(data[0]);
                flags |= 0xc0000000;
                this.viewFlags = 5;
                mode = 1;
                return;
            case 9:
                state = 0;
                subState = 0;
                // Null data leaves only state and subState reset.
                if (data != null) {
                    setAnimIndex(data[0]);
                    flags |= data[1];
                    // 1000 is a marker, not a mode: it sets subState 1 and flag 0x2000000 and
                    // keeps the constructor's mode.
                    if (data[2] == 1000) {
                        subState = 1;
                        flags |= 0x2000000;
                        return;
                    }
                    mode = data[2];
                    return;
                }
                break;
            case 14:
                setAnimIndex(126);
                state = 0;
                this.data = new int[6];
                // flags is assigned outright here, discarding earlier bits.
                flags = -1040187392;
                this.data[0] = -1;
                health = 1;
                // Counted as an enemy while a script is loading, otherwise as an item.
                if (GameCanvas.loadingScript) {
                    GameCanvas.enemyCount++;
                    return;
                }
                GameCanvas.lateSpawnCount++;
                return;
            case 17:
                this.data = new int[4];
                this.data[0] = data[0];
                // With a non-negative random value, data[1] lies in 128..255, data[2] in
                // -1279..-1024 and data[3] in 1..3.
                this.data[1] = 128 + GameCanvas.nextRandom() % 128;
                this.data[2] = -(1024 + GameCanvas.nextRandom() % 256);
                this.data[3] = 1 + GameCanvas.nextRandom() % 3;
                this.viewFlags = 5;
                mode = 2;
                return;
            case 23:
                this.data = new int[1];
                flags |= 0x82000000;
                this.viewFlags = 5;
                setAnimIndex(8 + data[2]);
                animation.fillBounds(bounds, currentAnimIndex, frameIndex, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                mode = 1;
                return;
            case 25:
                this.data = new int[8];
                this.data[0] = data[0] << 8;
                this.data[1] = data[1] << 8;
                groupId = data[2];
                this.data[3] = data[3];
                this.data[4] = data[4];
                this.data[5] = data[5];
                this.data[6] = 1;
                this.data[7] = data[6];
                state = 0;
                setAnimIndex(0);
                mode = 1;
                return;
            case 28:
                this.data = new int[19];
                // Input longer than 19 elements overruns the copy.
                for (int i = 0; i < data.length; i++) {
                    this.data[i] = data[i];
                }
                flags |= 0x40000000;
                this.viewFlags = 5;
                setAnimIndex(this.data[4]);
                if (this.data[0] < 0) {
                    flags |= 1;
                }
                mode = 2;
                timer = 1;
                return;
            case 56:
                this.data = new int[3];
                for (int i = 0; i < 3; i++) {
                    this.data[i] = data[i];
                }
                groupId = data[3];
                flags = -1040187392;
                if (data[4] == 1) {
                    flags |= 1;
                }
                if (this.data[2] == 0) {
                    setAnimIndex(132);
                    return;
                }
                setAnimIndex(133);
                return;
            case 100:
                flags = -1069547520;
                this.data = new int[37];
                mode = 2;
                speedTableRow = 0;
                setAnimIndex(0);
                updateBounds();
                bodyWidth = boundsWidth;
                // Integer scaling: a boundsHeight of 50 gives 40.
                bodyLength = boundsHeight * 4 / 5;
                return;
            case 122:
                // Types 122 and 133 fall through into the shared 101 setup; only the assignments
                // above differ between the three.
                setSpeed(2800);
                chaser = this;
                health = 100;
                // falls through
            case 133:
                if (kind == 133) {
                    focus = this;
                }
                // falls through
            case 101:
                arg = data[2];
                mode = 1;
                flags = 4194304;
                this.data = new int[4];
                this.data[0] = data[0];
                this.data[1] = data[1];
                this.data[3] = data[3];
                groupId = data[4];
                // speedTableRow picks the speedTable row used below: row 0 for type 133, row 1 for 101
                // and 122.
                if (kind == 133) {
                    maxGear = 6;
                    flags |= 0x40000000;
                    speedTableRow = 0;
                } else {
                    speedTableRow = 1;
                }
                setAnimIndex(arg * 16);
                updateBounds();
                bodyWidth = boundsWidth;
                bodyLength = boundsHeight * 4 / 5;
                setDirection(data[0]);
                updateFrame();
                layOutProbeRects();
                // Type 122 keeps the 2800 it set before falling through, so it never reads the
                // table.
                if (kind != 122) {
                    setSpeed(speedTable[speedTableRow][data[1]]);
                }
                // bandLow and bandHigh are the neighbours of data[0] on a 16-step ring, wrapping
                // through the mask: data[0]=0 gives bandLow 1 and bandHigh 15, and data[0]=15
                // gives bandLow 0 and bandHigh 14.
                bandLow = data[0] + 1 & 0xf;
                bandHigh = data[0] + 15 & 0xf;
                trackDirection = data[0];
                return;
            case 102:
            case 105:
            case 110:
            case 111:
            case 112:
            case 116:
            case 124:
                // Types 111, 116 and 124 run in mode 3 with flag 0x800000. The other types use
                // mode 1.
                if (kind != 111 && kind != 116 && kind != 124) {
                    mode = 1;
                } else {
                    mode = 3;
                    flags |= FLAG_INVISIBLE;
                    if (kind == 111) {
                        groupId = data[2];
                    }
                }
                this.data = new int[2];
                this.data[0] = data[0];
                this.data[1] = data[1];
                if (data[0] == 1) {
                    flags |= 1;
                }
                setAnimIndex(data[1]);
                // The flip test and the animation above used the original data[0] before type 112
                // overwrites it with data[2].
                if (kind == 112) {
                    this.data[0] = data[2];
                } else if (kind == 116) {
                    timer = 20;
                }
                state = 0;
                return;
            case 103:
                flags |= 0x40000000;
                arg = data[0];
                this.data = new int[8];
                // Exactly 8 values are copied, so shorter input throws.
                System.arraycopy(data, 0, this.data, 0, 8);
                return;
            case 104:
                mode = 3;
                bossActor = this;
                health = 90;
                animation.setPalette(0);
                setState(0);
                return;
            case 106:
                mode = 2;
                // Null data leaves this.data unchanged.
                if (data != null) {
                    this.data = new int[2];
                    this.data[0] = data[0];
                    this.data[1] = data[1];
                }
                state = 0;
                return;
            case 107:
                mode = 2;
                controllerActor = this;
                flags |= 0x40000000;
                setAnimIndex(5);
                return;
            case 108:
                flags |= 0x40000000;
                state = data[0];
                this.data = new int[2];
                this.data[0] = data[1];
                this.data[1] = data[2];
                return;
            case 109:
                arg = data[0];
                this.data = new int[2];
                this.data[0] = data[1];
                this.data[1] = data[2];
                return;
            case 113:
            case 114:
                this.data = new int[1];
                this.data[0] = data[0];
                return;
            case 115:
                if (data != null) {
                    arg = data[1];
                    if (data[1] == 1) {
                        setAnimIndex(data[0] + 16);
                        return;
                    }
                }
                break;
            case 117:
                if (data[0] == 1) {
                    flags |= 1;
                    return;
                }
                break;
            case 118:
            case 121:
                this.data = new int[2];
                this.data[0] = data[0];
                this.data[1] = data[1];
                return;
            case 119:
                flags |= 0x40000000;
                this.data = new int[3];
                this.data[0] = data[0];
                this.data[1] = data[1];
                this.data[2] = data[2];
                return;
            case 120:
                mode = 2;
                trackDirection = data[0];
                setDirection(data[0]);
                setSpeed(speedTable[1][data[1]]);
                this.data = new int[1];
                this.data[0] = data[2];
                return;
            case 123:
                flags = -1069547520;
                this.data = new int[37];
                mode = 2;
                setAnimIndex(0);
                updateBounds();
                bodyWidth = boundsWidth;
                bodyLength = boundsHeight * 4 / 5;
                layOutProbeRects();
                return;
            case 125:
                mode = 3;
                flags |= 0x40800002;
                state = 0;
                dropperActor = this;
                // Both helpers are built with posX >> 8 so the constructor's << 8 gives back this
                // actor's position. They run their own type 129 setup and register with GameCanvas
                // before this actor does, because this actor is only added after applyData
                // returns.
                leftPart = new Actor(129, 26, posX >> 8, posY >> 8, null);
                rightPart = new Actor(129, 26, posX >> 8, posY >> 8, null);
                spawnArgs[0] = 0;
                spawnArgs[1] = 28;
                return;
            case 126:
                flags |= 0x40000000;
                // chaser and player must already be set when a type 126 actor is made.
                speed = chaser.speed;
                this.data = new int[4];
                this.data[0] = player.posX;
                this.data[1] = player.posY;
                this.data[2] = chaser.posX;
                this.data[3] = chaser.posY;
                setAnimIndex(38);
                return;
            case 127:
                mode = 2;
                timer = 10;
                setAnimIndex(3);
                return;
            case 128:
                this.data = new int[4];
                this.data[0] = data[0];
                this.data[1] = data[1];
                this.data[2] = data[2];
                this.data[3] = data[3];
                return;
            case 129:
                mode = 2;
                flags |= 0x40000000;
                setAnimIndex(4);
                setState(0);
                return;
            case 130:
                setAnimIndex(1);
                return;
            case 131:
                setAnimIndex(0);
                setSpeed(speedTable[1][data[0]]);
                return;
            case 132:
                flags = -1073741824;
                setAnimIndex(47);
                break;
            case 1025:
                this.data = new int[5];
                // Input 0 and 1 are tile offsets from the position, turned into an absolute
                // fixed-point target. The bounds then run from the position to that target.
                this.data[0] = posX + (data[0] << 8);
                this.data[1] = posY + (data[1] << 8);
                subState = 0;
                this.data[2] = data[2];
                this.data[3] = data[3];
                this.data[4] = data[4];
                // A mode of 2 is stored as 1 plus flag 0x100000.
                if (this.data[4] == 2) {
                    this.data[4] = 1;
                    flags |= 0x100000;
                }
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = this.data[0];
                bounds[3] = this.data[1];
                return;
            case 1026:
                this.data = new int[6];
                // Input slot 4 is skipped. Input slot 5 goes into data[4] and data[5] starts at 1.
                this.data[0] = posX + (data[0] << 8);
                this.data[1] = posY + (data[1] << 8);
                subState = 0;
                this.data[2] = data[2];
                this.data[3] = data[3];
                this.data[5] = 1;
                this.data[4] = data[5];
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = this.data[0];
                bounds[3] = this.data[1];
                return;
            case 1030:
                {
                    // Replaces the sprite made by the constructor.
                    animation = lookupSprite(data[0]);
                    int staticFrame = 0;
                    // When both data[1] and data[2] are negative, animation data[3] at frame
                    // data[4] is used. Otherwise a fixed index and frame are used with frameTimer
                    // -1, which picks the bounds call below.
                    if (data[1] < 0 && data[2] < 0) {
                        setAnimIndex(data[3]);
                        frameIndex = data[4];
                        // Bit 0 of data[5] clear marks the frame as static. Bit 1 sets flags bit 0
                        // and bit 2 sets flags bit 1.
                        if ((data[5] & 1) == 0) {
                            flags |= 0x20000000;
                            staticFrame = 1;
                        }
                    } else {
                        currentAnimIndex = data[1];
                        frameIndex = data[2];
                        frameTimer = -1;
                        staticFrame = 1;
                    }
                    if ((data[5] & 2) != 0) {
                        flags |= 1;
                    }
                    if ((data[5] & 4) != 0) {
                        flags |= 2;
                    }
                    subState = data[6];
                    // A static actor in display mode 0 gets mode -1. Every other case gets mode 0.
                    if (staticFrame != 0 && GameCanvas.displayMode == 0) {
                        mode = -1;
                    } else {
                        mode = 0;
                    }
                    flags |= 0x20;
                    if (frameTimer >= 0) {
                        animation.fillBounds(bounds, currentAnimIndex, frameIndex, 0, 0, flags, 0, 0);
                    } else if (currentAnimIndex >= 0) {
                        animation.fillBounds(bounds, currentAnimIndex, 0, 0);
                    } else if (frameIndex >= 0) {
                        animation.fillBounds(bounds, frameIndex, 0, 0, flags, 0, 0);
                    }
                    scaleBoundingBox();
                    return;
                }
            case 1040:
                this.data = new int[3];
                this.data[0] = data[1];
                this.data[1] = data[2];
                // Masking writes back into the caller's array.
                data[0] &= 0xffff;
                subState = digitForDifficulty(data[0] & 0xffff);
                // A lookup result of 0 returns early and leaves mode and the animation as the
                // constructor set them. Any other result is 1-based and becomes 0-based below.
                if (subState == 0) {
                    return;
                }
                subState--;
                state = 0;
                if (subState == 5) {
                    setAnimIndex(1);
                } else {
                    setAnimIndex(0);
                }
                mode = 1;
                animation.fillBounds(bounds, currentAnimIndex, frameIndex, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                return;
            case 1042:
                initFromParams(data);
                setAnimIndex(state + 0);
                mode = 2;
                // 1024 is 4 tiles in fixed point. The top edge is raised a further data[6] tiles,
                // so data[6]=3 adds 768.
                bounds[0] = posX - 1024;
                bounds[1] = posY - 1024 - (this.data[6] << 8);
                bounds[2] = posX + 1024;
                bounds[3] = posY + 1024;
                return;
            case 1044:
                this.data = new int[9];
                groupId = data[0];
                this.data[0] = data[1];
                // Kinds 0 and 3 take the stage's sprite set and the others take sprite 12. Input
                // slot 4 is skipped, so data[3] stays 0.
                if (this.data[0] != 0 && this.data[0] != 3) {
                    animation = lookupSprite(12);
                } else {
                    animation = lookupSprite(GameCanvas.getPlayerClass());
                }
                this.data[1] = data[2];
                this.data[2] = data[3];
                this.data[4] = data[5];
                this.data[5] = -1;
                this.data[6] = data[7];
                this.data[7] = data[8];
                state = 1;
                if (this.data[0] == 0) {
                    setAnimIndex(7);
                } else if (this.data[0] == 2) {
                    setAnimIndex(7);
                } else if (this.data[0] == 1) {
                    setAnimIndex(6);
                } else if (this.data[0] == 3) {
                    setAnimIndex(12);
                }
                mode = 1;
                animation.fillBounds(bounds, currentAnimIndex, frameIndex, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                return;
            case 1045:
                groupId = data[0];
                state = data[1];
                this.data = new int[1];
                if (state == 0) {
                    setAnimIndex(3);
                } else if (state == 4) {
                    setAnimIndex(5);
                }
                animation.fillBounds(bounds, currentAnimIndex, frameIndex, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                mode = 1;
                // Category types other than 0 and 1 set flag 0x2000000, health 30 and data[0] -1.
                if (GameCanvas.categoryType != 0 && GameCanvas.categoryType != 1) {
                    flags |= 0x2000000;
                    health = 30;
                    this.data[0] = -1;
                    return;
                }
                break;
            case 1046:
                state = 0;
                setAnimIndex(11);
                animation.fillBounds(bounds, currentAnimIndex, frameIndex, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                mode = 1;
                return;
            case 1050:
                mode = 1;
                if (data[0] < 3) {
                    setAnimIndex(10);
                } else {
                    setAnimIndex(11);
                }
                animation.fillBounds(bounds, currentAnimIndex, frameIndex, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                return;
            case 1053:
                initFromParams(data);
                switch (state) {
                    case 0:
                        subState = this.data[2];
                        break;
                    case 1:
                        subState = 0;
                        break;
                    case 2:
                        subState = this.data[3];
                        break;
                    case 3:
                        subState = 0;
                        break;
                    default:
                        break;
                }
                setAnimIndex(state + 0 + 4);
                mode = 1;
                bounds[0] = posX - 1024;
                bounds[1] = posY - 1024;
                bounds[2] = posX + 4096;
                bounds[3] = posY + 4096 + (this.data[6] << 8);
                return;
            case 1076:
                groupId = GameCanvas.categoryIndex;
                setAnimIndex(0);
                this.data = new int[2];
                health = 0;
                timer = -1;
                mode = 3;
                animation.fillBounds(bounds, currentAnimIndex, frameIndex, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                return;
            case 1079:
                {
                    initFromParams(data);
                    // this.data is replaced after initFromParams(), and only input slots 0 to 6 are
                    // copied; slots 7 to 11 hold the digits.
                    this.data = new int[12];
                    System.arraycopy(data, 0, this.data, 0, 7);
                    setAnimIndex(state + 0 + 8);
                    mode = 1;
                    bounds[0] = bounds[2] = posX;
                    bounds[1] = posY - 2048;
                    bounds[3] = posY + 1024;
                    // Splits the value into five decimal digits, widening the bounds for each non-zero one
                    int value = data[6];
                    int divisor = 10000;
                    for (int digit = 0; digit < 5; digit++) {
                        this.data[7 + digit] = value / divisor;
                        value -= this.data[7 + digit] * divisor;
                        if (this.data[7 + digit] > 0) {
                            bounds[2] += 12288;
                        }
                        divisor /= 10;
                    }
                    break;
                }
            case 1081:
                setAnimIndex(20);
                groupId = data[1];
                mode = 1;
                bounds[0] = posX - 4096;
                bounds[1] = posY - 4096;
                bounds[2] = posX + 4096;
                bounds[3] = posY + 4096;
                return;
            case 1082:
                this.data = new int[3];
                this.data[0] = data[0];
                this.data[1] = data[1];
                this.data[2] = data[7];
                if ((data[2] & 2) != 0) {
                    flags |= 1;
                }
                if ((data[2] & 4) != 0) {
                    flags |= 2;
                }
                mode = 1;
                flags |= 0x20;
                setAnimIndex(this.data[0]);
                // A fresh array replaces the constructor's bounds. Its values are scaled by
                // scaleBoundingBox like sprite offsets.
                bounds = new int[4];
                bounds[0] = data[3] << 8;
                bounds[1] = data[4] << 8;
                bounds[2] = data[5] << 8;
                bounds[3] = data[6] << 8;
                scaleBoundingBox();
                return;
            case 1083:
                // Corners 0 and 1 stay zero, so after scaling the box starts at the actor's
                // position.
                bounds = new int[4];
                bounds[2] = data[0] << 8;
                bounds[3] = data[1] << 8;
                scaleBoundingBox();
                this.data = new int[2];
                this.data[0] = data[2];
                this.data[1] = this.data[0];
                return;
            case 1084:
                groupId = data[2];
                setAnimIndex(data[0]);
                this.data = new int[1];
                this.data[0] = data[1];
                return;
            case 1085:
                setAnimIndex(data[0]);
                mode = 3;
                return;
            case 17420:
                groupId = data[0];
                health = data[9] / 1000;
                this.data = new int[14];
                // Input element 0 becomes groupId and the rest shift down one slot, so
                // input longer than 15 elements overruns the 14-slot array.
                for (int i = 1; i < data.length; i++) {
                    this.data[i - 1] = data[i];
                }
                // Packed field: an input of 12345 splits into 12 in data[9] and 345 in data[10].
                this.data[9] = this.data[8] / 1000;
                this.data[10] = this.data[8] % 1000;
                // The remainder is taken before data[5] is divided, because the division
                // overwrites the packed value.
                this.data[11] = this.data[5] % 1000;
                this.data[5] /= 1000;
                this.data[13] = 0;
                state = 1;
                setAnimIndex(0);
                mode = 1;
                animation.fillBounds(bounds, currentAnimIndex, frameIndex, 0, 0, flags, 0, 0);
                scaleBoundingBox();
                return;
            case 17421:
                groupId = data[0];
                this.data = new int[14];
                for (int i = 1; i < data.length; i++) {
                    this.data[i - 1] = data[i];
                }
                this.data[10] = 0;
                this.data[9] = this.data[8] / 1000;
                this.data[10] = this.data[8] % 1000;
                health = this.data[9];
                state = 1;
                mode = 1;
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX;
                bounds[3] = posY;
                return;
            case 18954:
                this.data = new int[37];
                mode = 2;
                flags = -1040187392;
                return;
            case 19211:
                mode = 1;
                if (GameCanvas.loadingScript) {
                    GameCanvas.enemyCount++;
                } else {
                    GameCanvas.lateSpawnCount++;
                }
                this.data = new int[35];
                // The mask also changes the caller's array. Bit 0 goes into flags, bit 1 into
                // data[11], the tens digit into data[28], and the hundreds and above, through
                // digitForDifficulty, into data[30]. For 1253 that gives flag bit 0 set, data[11] 0, data[28] 5 and
                // data[30] = digitForDifficulty(12).
                data[4] &= 0xffff;
                this.data[5] = data[0] << 8;
                this.data[6] = data[1] << 8;
                this.data[7] = data[2];
                this.data[8] = data[3];
                this.data[11] = (data[4] >> 1) % 2;
                this.data[28] = data[4] / 10 % 10;
                this.data[30] = digitForDifficulty(data[4] / 100);
                this.data[12] = data[5];
                this.data[16] = data[5] * 3 + data[6];
                this.data[17] = 0;
                // A two-digit split: 345 gives 3 and 45.
                this.data[21] = data[7] / 100;
                this.data[22] = data[7] % 100;
                this.data[33] = -1;
                this.data[34] = -1;
                if (parent != null && parent.kind == 17421) {
                    this.data[20] = 22528;
                    this.data[26] = -4096;
                } else if (this.data[12] == 2) {
                    this.data[20] = 40960;
                    this.data[26] = 1536;
                } else if (this.data[12] == 3) {
                    this.data[20] = 22528;
                    this.data[26] = -40960;
                } else if (this.data[12] == 5) {
                    this.data[20] = 25600;
                    this.data[26] = -2048;
                } else {
                    this.data[26] = -4096;
                    this.data[20] = 25600;
                }
                health = computeHealth();
                // After the swap data[5] is never greater than data[6].
                if (this.data[5] > this.data[6]) {
                    int tmp = this.data[5];
                    this.data[5] = this.data[6];
                    this.data[6] = tmp;
                }
                // Assigning flags drops every earlier bit, so the bit 0 test has to follow it.
                flags = 33554432;
                if ((data[4] & 1) != 0) {
                    flags |= 1;
                }
                snapToGround();
                setAnimIndex(0);
                state = 5;
                subState = 4;
                // Records posY as it stands after snapToGround().
                this.data[15] = posY;
                return;
            case 19224:
                mode = 1;
                state = 1;
                this.data = new int[35];
                health = 600;
                this.data[32] = 0;
                this.data[33] = 1;
                this.data[34] = 0;
                this.data[30] = 0;
                this.data[31] = 0;
                snapToGround();
                setAnimIndex(0);
                flags = 33554432;
                if (data[0] == 1) {
                    flags |= 1;
                }
                finalBoss = this;
                return;
            default:
                break;
        }
    }

    public Actor(int kind, int spriteId, int x, int y, int[] data) {
        // Positions are kept with 8 fractional bits; a tile coordinate of 10 is stored as 2560.
        posX = x << 8;
        posY = y << 8;
        mode = GameCanvas.displayMode == 0 ? 1 : 2;
        this.kind = kind;
        animation = lookupSprite(spriteId);
        bounds = new int[4];
        // applyData runs before registerEntity, so the actor is registered fully set up.
        applyData(data);
        GameCanvas.registerEntity(this);
        // Default bounds are only computed when every corner is still zero after applyData, so the
        // types that fill or replace bounds keep their own box.
        if (animation != null && bounds[0] == 0 && bounds[1] == 0 && bounds[2] == 0 && bounds[3] == 0) {
            computeDefaultBounds();
        }
    }

    // Converts the bounds from sprite units to world coordinates around the actor's position
    private void scaleBoundingBox() {
        if (bounds != null) {
            // Maps a sprite offset to world units by scaling 16/22 and adding the position; 44
            // gives 704 / 22 = 32. Integer division truncates toward zero, so small negative
            // offsets shrink toward the position.
            bounds[0] = (bounds[0] << 4) / 22 + posX;
            bounds[1] = (bounds[1] << 4) / 22 + posY;
            bounds[2] = (bounds[2] << 4) / 22 + posX;
            bounds[3] = (bounds[3] << 4) / 22 + posY;
        }
    }

    /**
     * This constructor skips applyData and registerEntity: the actor is not registered and bounds stays
     * null, which scaleBoundingBox tolerates.
     */
    public Actor(int spriteId, int x, int y, int mode) {
        posX = x << 8;
        posY = y << 8;
        this.mode = mode;
        kind = 5;
        animation = lookupSprite(spriteId);
        currentAnimIndex = 0;
        frameIndex = 0;
        frameTimer = 0;
        flags = 32;
    }

    public final void place(int kind, int posX, int startY, boolean facingLeft, int option) {
        health = 100;
        if (GameCanvas.categoryType != 0 && GameCanvas.categoryType != 2 || GameCanvas.categoryIndex == 12) {
            data[23] = 0;
        } else {
            data[23] = 100;
        }
        data[33] = 0;
        frozen = false;
        GameCanvas.bossBarDirty = 0;
        state = 1;
        subState = 0;
        flags &= ~0x20000;
        // Clears 0x20000000, the bit that makes updateAnimation hold the current frame, so the
        // placed actor animates again.
        flags &= 0xdfffffff;
        flags &= ~FLAG_INVISIBLE;
        if (this.kind != 100 && this.kind != 123) {
            if (facingLeft) {
                flags |= 1;
            } else {
                flags &= ~1;
            }
            setAnimIndex(0);
        } else {
            setState(0);
            setDirection(option);
            // + binds tighter than &, so the slots wrap modulo 16. For option 0, next is 1 and
            // previous is 15. For option 15, next is 0 and previous is 14.
            bandLow = option + 1 & 0xf;
            bandHigh = option + 15 & 0xf;
            trackDirection = option;
            anchored = false;
            data[36] = 0;
            maxGear = 6;
            setSpeed(0);
            layOutProbeRects();
        }
        parent = null;
        this.posX = posX;
        posY = startY - 1792;
        if (kind == 18954) {
            GameCanvas.cameraReset = false;
            if (GameCanvas.checkpointData[0] == 0) {
                data[4] = 0;
                data[7] = 0;
                data[8] = 0;
                data[9] = 0;
                data[10] = 0;
                data[21] = 0;
                data[22] = 0;
                data[13] = 0;
                data[14] = 0;
                // bonusPending is set before the option bits are read, because bit 2 only grants
                // data[13] when bonusPending is off.
                bonusPending = GameCanvas.categoryIndex == 2;
                data[6] = option;
                // When several bits are set, the last matching one decides data[5]. Option 3 gives
                // 2, and option 7 gives 4 with data[13] and data[14] also set.
                if ((option & 1) != 0) {
                    data[5] = 1;
                }
                if ((option & 2) != 0) {
                    if (!bonusPending) {
                        data[13] = 30;
                    }
                    data[5] = 2;
                }
                if ((option & 4) != 0) {
                    data[14] = 4;
                    data[5] = 4;
                }
                GameCanvas.lateSpawnCount = 0;
                GameCanvas.collectedCount = 0;
                // Settings are left untouched in demo mode.
                if (!GameCanvas.hasTutorial) {
                    GameCanvas.tilesetSprite.setPalette(0);
                }
                GameCanvas.lightsOn = true;
                healthDrainTimer = 0;
                GameCanvas.triggerCount = 0;
            } else {
                // restore the player from the saved state
                data[5] = GameCanvas.checkpointData[1];
                data[6] = GameCanvas.checkpointData[2];
                data[13] = GameCanvas.checkpointData[3];
                data[14] = GameCanvas.checkpointData[4];
                data[15] = GameCanvas.checkpointData[5];
                GameCanvas.lateSpawnCount = GameCanvas.checkpointData[9];
                GameCanvas.collectedCount = GameCanvas.checkpointData[10];
                if (!GameCanvas.hasTutorial) {
                    GameCanvas.tilesetSprite.setPalette(GameCanvas.checkpointData[11]);
                }
                // Same handicap rule as the level switch in case 1083: 50 only in game mode 1 at
                // level 1.
                if (GameCanvas.categoryType == 1 && GameCanvas.tilesetSprite.palette == 1) {
                    healthDrainTimer = 50;
                } else {
                    healthDrainTimer = 0;
                }
                GameCanvas.triggerCount = GameCanvas.checkpointData[12];
                bonusPending = GameCanvas.checkpointData[13] == 1;
                GameCanvas.lightsOn = GameCanvas.checkpointData[14] == 1;
            }
            refreshStats();
        } else if (kind == 100 || kind == 123) {
            // With a saved state present, boss progress and the player position are restored. The
            // per-attempt counters and actor links are reset afterwards.
            if (GameCanvas.checkpointData[0] != 0) {
                targetX = GameCanvas.checkpointData[1];
                targetY = GameCanvas.checkpointData[2];
                slideTargetX = GameCanvas.checkpointData[3];
                slideTargetY = GameCanvas.checkpointData[4];
                blinkTimer = GameCanvas.checkpointData[5];
                hitCooldown = GameCanvas.checkpointData[6];
                respawnX = GameCanvas.checkpointData[7];
                respawnY = GameCanvas.checkpointData[8];
                lockedY = GameCanvas.checkpointData[9];
                dirOverride = GameCanvas.checkpointData[10];
                player.posX = GameCanvas.checkpointData[11];
                player.posY = GameCanvas.checkpointData[12];
                hitCooldown = 0;
                shootTarget = null;
                if (bossActor != null) {
                    dirty = false;
                    blinkTimer = 0;
                    paused = false;
                    controllerActor = null;
                }
            } else if (this.kind == 123) {
                // speed is set only on a fresh start. A restored boss keeps its current
                // speed. Type 123 uses 2800 and the others use speedTable[0][0], which is
                // 2500.
                speed = 2800;
            } else {
                speed = speedTable[0][0];
            }
            lastColliderId = -100;
            hitCooldown = 0;
            sparkleActive = false;
            GameCanvas.lateSpawnCount = 0;
            GameCanvas.collectedCount = 0;
        }
        // The animation is chosen again here because data[5] is only known after the restore or
        // fresh-start branch. The earlier setAnimIndex(0) ran before it was set.
        if (this.kind != 100 && this.kind != 123) {
            if (data[5] == 2) {
                setAnimIndex(157);
            } else {
                setAnimIndex(0);
            }
        }
        // data[1..3] start at the placed position. update() later refreshes data[1] and data[2]
        // only in some states.
        data[1] = this.posX;
        data[2] = posY;
        data[3] = posY;
        GameCanvas.pendingEvent = -1;
        System.gc();
    }

    // The weapon, ammo and meter slots were just set, so the whole status panel is redrawn
    private void refreshStats() {
        GameCanvas.redrawFlags |= 0xFFFF0000;
    }

    private void initFromParams(int[] params) {
        // All counters start at -1. updateAnimation returns early while frameTimer is negative, so
        // nothing animates until an animation is set.
        frameIndex = -1;
        currentAnimIndex = -1;
        frameTimer = -1;
        timer = -1;
        // data gets exactly 7 slots here, so params needs at least 7 entries, and later code on
        // such an actor must stay below index 7.
        data = new int[7];
        data[5] = 1;
        data[4] = params[0];
        state = params[1];
        data[2] = params[2];
        data[3] = params[3];
        data[1] = params[4];
        groupId = params[5];
        data[6] = params[6];
    }

    // picks the decimal digit of the value that belongs to the current difficulty
    private static int digitForDifficulty(int value) {
        if (GameCanvas.difficulty == 0) {
            return value % 10;
        }
        if (GameCanvas.difficulty == 1) {
            return value / 10 % 10;
        }
        return value / 100 % 10;
    }

    /**
     * Value 5 becomes 5, 50 or 500 for difficulty 0, 1 or higher.
     */
    private static int scaleForDifficulty(int value) {
        if (GameCanvas.difficulty == 0) {
            return value;
        }
        if (GameCanvas.difficulty == 1) {
            return value * 10;
        }
        return value * 100;
    }

    private static Sprite lookupSprite(int index) {
        // Negative indices mean no animation.
        if (index < 0) {
            return null;
        }
        return GameCanvas.sprites[index];
    }

    /**
     * The facing bit (flags & 1) swaps which key group counts as forward and which as back. The
     * back helpers use the mirrored test.
     */
    private boolean backKeyPressed() {
        if ((flags & 1) == 0) {
            if ((GameCanvas.justPressedKeys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.justPressedKeys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean forwardKeyPressed() {
        if ((flags & 1) != 0) {
            if ((GameCanvas.justPressedKeys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.justPressedKeys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean backKeyHeld() {
        if ((flags & 1) == 0) {
            if ((GameCanvas.heldKeys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.heldKeys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean forwardKeyHeld() {
        if ((flags & 1) != 0) {
            if ((GameCanvas.heldKeys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.heldKeys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    // a solid tile at (x, y) with empty tiles (6) above it and beside it
    private static boolean isLedge(int x, int nextX, int y, int upperY) {
        if (isWallKind(tileAt(x, y)) && tileAt(x, upperY) == 6 && tileAt(nextX, y) == 6 && tileAt(nextX, upperY) == 6) {
            return true;
        }
        return false;
    }

    /**
     * Also needs the three tiles below nextX, rows y+1 to y+3, to be non-solid.
     */
    private static boolean isLedgeWithDrop(int x, int nextX, int y, int upperY) {
        if (isLedge(x, nextX, y, upperY) && !isWallKind(tileAt(nextX, y + 1)) && !isWallKind(tileAt(nextX, y + 2)) && !isWallKind(tileAt(nextX, y + 3))) {
            return true;
        }
        return false;
    }

    public final void updateAnimation() {
        if (animation == null) {
            return;
        }
        if (frameTimer < 0) {
            return;
        }
        if ((flags & 0x20000000) != 0) {
            return;
        }
        int duration;
        // A frame duration of 0 holds the current frame indefinitely.
        if ((duration = animation.frameDuration(currentAnimIndex, frameIndex)) == 0) {
            return;
        }
        // frameTimer is incremented before the compare. With duration 3, the frame advances on the
        // third call after a reset to 0.
        frameTimer++;
        if (duration > frameTimer) {
            return;
        }
        frameTimer = 0;
        frameIndex++;
        if (frameIndex >= animation.getFrameCount(currentAnimIndex)) {
            // Wrapping back to frame 0 also drops any offsets the animation applied.
            frameIndex = 0;
            originX = 0;
            originY = 0;
        }
        // With 0x2000000 set, each frame change is passed on through move(). The player (18954) sets
        // this bit in both branches of its state-0 block in update().
        if ((flags & 0x2000000) != 0) {
            move();
        }
    }

    public final void update() {
        if ((flags & 0x80000) != 0) {
            return;
        }
        timer--;
        // The 0x18000 bits are cleared at the start of every tick, so they last one tick unless
        // set again below, as for kinds 18954 and 19211 in state 0.
        flags &= ~0x18000;
        if (kind == 18954) {
            // parent is cleared after the trigger, so it fires once even though frame 4 may last
            // several ticks.
            if (parent != null && parent.kind == 1044 && currentAnimIndex == 37 && frameIndex == 4) {
                parent.handleEvent(1);
                parent = null;
            }
            // Holding stays only in states 0, 2 and 3, and any other state drops it.
            if (data[9] == 1 && state != 0 && state != 2 && state != 3) {
                setHolding(false);
            }
            if (GameCanvas.cameraReset) {
                if (posX < 4096 - GameCanvas.cameraDragX) {
                    posX = 4096 - GameCanvas.cameraDragX;
                }
                // Precedence makes this (((screenWidth << 4) / 22) - 16) << 8. For screenWidth 220: 3520
                // / 22 = 160, minus 16 gives 144, shifted gives 36864, minus cameraDragX. The lower
                // bound is 4096 - cameraDragX.
                if (posX > ((GameCanvas.screenWidth << 4) / 22 - 16 << 8) - GameCanvas.cameraDragX) {
                    posX = ((GameCanvas.screenWidth << 4) / 22 - 16 << 8) - GameCanvas.cameraDragX;
                }
                if (posY < 4096 - GameCanvas.cameraDragY) {
                    posY = 4096 - GameCanvas.cameraDragY;
                }
                if (posY > ((GameCanvas.screenHeight << 4) / 22 - 16 << 8) - GameCanvas.cameraDragY) {
                    posY = ((GameCanvas.screenHeight << 4) / 22 - 16 << 8) - GameCanvas.cameraDragY;
                }
            }
        }
        // Types with the 0x4000 bit set (18954, 19211, 19224 among those in the switch) take this
        // animation-driven branch while state is 0. Their switch cases below therefore run only in
        // other states.
        if ((kind & 0x4000) != 0 && state == 0) {
            // frameTimer is 0 only on the tick a frame begins, so each sound plays once per frame
            // rather than for its whole duration.
            if (frameTimer == 0 && kind == 18954) {
                if (currentAnimIndex == 50 && frameIndex == 8 || currentAnimIndex == 60 && frameIndex == 4 || currentAnimIndex == 144 && frameIndex == 4 || currentAnimIndex == 152 && frameIndex == 2
                        || currentAnimIndex == 154 && frameIndex == 2) {
                    GameCanvas.setAudioTrack(15);
                }
                if (currentAnimIndex == 54 && frameIndex == 3 || currentAnimIndex == 57 && frameIndex == 3 || currentAnimIndex == 122 && frameIndex == 3 || currentAnimIndex == 127 && frameIndex == 3
                        || currentAnimIndex == 128 && frameIndex == 4 || currentAnimIndex == 93 && frameIndex == 4) {
                    GameCanvas.setAudioTrack(16);
                }
                if (currentAnimIndex == 59 && frameIndex == 8 || currentAnimIndex == 61 && frameIndex == 6 || currentAnimIndex == 127 && frameIndex == 11 || currentAnimIndex == 167 && frameIndex == 4) {
                    GameCanvas.setAudioTrack(17);
                }
            }
            if (kind == 18954) {
                if (currentAnimIndex != 43 && currentAnimIndex != 45 && currentAnimIndex != 116 && currentAnimIndex != 117 && currentAnimIndex != 118 && currentAnimIndex != 111 && currentAnimIndex != 112 && currentAnimIndex != 113
                        && currentAnimIndex != 26 && currentAnimIndex != 143 && currentAnimIndex != 27) {
                    flags |= 0xc2018000;
                } else {
                    flags |= 0x2000000;
                }
            }
            if (kind == 19224) {
                GameCanvas.bossBarDirty = 65535;
            }
            if (kind == 18954 && currentAnimIndex == 166) {
                if ((GameCanvas.justPressedKeys & 0x4020) != 0) {
                    // Each press adds 8 while the timer loses 1 per tick, and 20 ends the hold.
                    // From 0 with a press on each of three ticks the timer goes 7, 14, then 21.
                    timer += 8;
                }
                if (timer >= 20) {
                    data[29] = 1;
                    startAction(167, 1);
                }
            }
            // A successful chain check ends the tick here, with both combo flags cleared.
            if (kind == 18954 && (currentAnimIndex == 152 || currentAnimIndex == 153 || currentAnimIndex == 154) && checkWallAhead(false, true, false)) {
                comboActive = false;
                attackPending = false;
                return;
            }
            if (kind == 18954 && currentAnimIndex == 173 && frameIndex >= 3) {
                // Hits the thrown target once, passing flags with the facing bit flipped, then
                // clears it so later frames do not hit again.
                if (chargeTarget != null) {
                    chargeTarget.hit(10, flags ^ 1, 7);
                }
                chargeTarget = null;
            }
            if (kind == 19211) {
                flags |= 0x2008000;
            }
            if (comboActive && kind == 18954) {
                if ((GameCanvas.justPressedKeys & 0x4020) != 0) {
                    attackPending = true;
                }
                // The combo is abandoned if either existing partner has left its combo.
                if (rearTarget != null && !rearTarget.comboActive || frontTarget != null && !frontTarget.comboActive) {
                    state = 1;
                    subState = 0;
                    comboActive = false;
                    attackPending = false;
                    return;
                }
            }
            if (isFinished()) {
                if (comboActive) {
                    int chainLocked = 0;
                    // Animation 154 ends the chain: no queued press can advance past it.
                    if (kind == 18954 && currentAnimIndex == 154) {
                        chainLocked = 1;
                    }
                    if (chainLocked == 0) {
                        if (attackPending) {
                            if (kind == 18954) {
                                // A queued press moves on to the next animation id in sequence and
                                // keeps subState.
                                startAction(currentAnimIndex + 1, subState);
                            }
                            attackPending = false;
                        } else {
                            comboActive = false;
                            if (kind == 18954) {
                                // Only subState 10 survives the end of a combo. Anything else
                                // returns to state 1.
                                if (subState == 10) {
                                    state = subState;
                                } else {
                                    state = 1;
                                }
                                subState = 0;
                            }
                        }
                    } else {
                        comboActive = false;
                        if (subState == 10) {
                            state = subState;
                        } else {
                            state = 1;
                        }
                        subState = 0;
                    }
                } else {
                    if (kind == 19224) {
                        timer = 0;
                    }
                    state = subState;
                    subState = 0;
                }
            }
        } else {
            switch (kind) {
                case 7:
                    updateMotion();
                    break;
                case 8:
                    checkRemoval();
                    break;
                case 9:
                    updateState();
                    break;
                case 14:
                    updateGrabber();
                    break;
                case 17:
                    updateDrift();
                    break;
                case 23:
                    if (state == 0) {
                        if (timer == 0) {
                            // Rolls at 2048 per tick, half a tile. The sign follows the player's
                            // facing bit.
                            if ((player.flags & 1) != 0) {
                                data[0] = -2048;
                            } else {
                                data[0] = 2048;
                            }
                            state = 3;
                            setAnimIndex(14);
                            break;
                        }
                        if (currentAnimIndex == 9) {
                            if (overlaps(getBounds(), player.getBounds())) {
                                setAnimIndex(22);
                            }
                            break;
                        }
                        if (currentAnimIndex == 22 && !overlaps(getBounds(), player.getBounds())) {
                            setAnimIndex(9);
                        }
                        break;
                    }
                    // A charge in state 1 detonates through hit once its timer is at or below 0.
                    if (state == 1 && timer <= 0) {
                        hit(999, 0, 5);
                        break;
                    }
                    // This actor may be the camera target, so that reference is cleared when it is
                    // removed.
                    if (state == 2 && isFinished()) {
                        GameCanvas.removeEntity(this);
                        if (this == GameCanvas.cameraTarget) {
                            GameCanvas.cameraTarget = null;
                        }
                        break;
                    }
                    if (state == 3) {
                        // rolling sideways
                        mode = 2;
                        posX += data[0];
                        // Adding 2048 before the shift rounds to the nearest tile: posX 6144 gives
                        // tile 2.
                        int tileX = posX + 2048 >> 12;
                        int tileY = posY >> 12;
                        int step = 1;
                        if (data[0] < 0) {
                            step = -1;
                        }
                        // Falls only when neither the tile under it nor the one to its left is
                        // ground. It resumes rolling only when both are ground.
                        if (!isSolidKind(tileAt(tileX, tileY + 1)) && !isSolidKind(tileAt(tileX - 1, tileY + 1))) {
                            state = 4;
                            setAnimIndex(15);
                            break;
                        }
                        // Stops when its own tile or the tile ahead in the roll direction is
                        // solid.
                        if (!isWallKind(tileAt(tileX, tileY)) && !isWallKind(tileAt(tileX + step, tileY))) {
                            break;
                        }
                        state = 5;
                        setAnimIndex(16);
                        break;
                    }
                    if (state == 4) {
                        // falling
                        posY += 2048;
                        int tileX = posX + 2048 >> 12;
                        int tileY = posY >> 12;
                        if (isSolidKind(tileAt(tileX, tileY + 1)) && isSolidKind(tileAt(tileX - 1, tileY + 1))) {
                            state = 3;
                            setAnimIndex(14);
                        }
                        break;
                    }
                    if (state == 5 && isFinished()) {
                        mode = 1;
                        state = 0;
                        setAnimIndex(15);
                    }
                    break;
                case 25:
                    updatePlatform();
                    break;
                case 28:
                    updateGrenade();
                    break;
                case 56:
                    updatePatrol();
                    break;
                case 100:
                    updatePlayerVehicle();
                    break;
                case 101:
                    updateByState();
                    break;
                case 102:
                    advanceWhenLanded();
                    break;
                case 103:
                    checkPlayerContact();
                    break;
                case 104:
                    updateMovingPattern();
                    break;
                case 105:
                    followLeader();
                    break;
                case 106:
                    moveAndCollide();
                    break;
                case 107:
                    updateFollowState();
                    break;
                case 108:
                    collectIfTouched();
                    break;
                case 109:
                    startSlide();
                    break;
                case 110:
                    updateChaseState();
                    break;
                case 111:
                    updateHeldPlatform();
                    break;
                case 112:
                    updateType112();
                    break;
                case 113:
                    applyPickup();
                    break;
                case 114:
                    saveLastPosition();
                    break;
                case 115:
                    if (isFinished()) {
                        if (arg == 1) {
                            setAnimIndex(27);
                            break;
                        }
                        GameCanvas.removeEntity(this);
                    }
                    break;
                case 116:
                    updateRailMove();
                    break;
                case 117:
                    if (isFinished() && currentAnimIndex == 1) {
                        setAnimIndex(2);
                    }
                    break;
                case 118:
                    collectCoin();
                    break;
                case 119:
                    checkChaserHit();
                    break;
                case 120:
                    bumpOtherSprites();
                    break;
                case 121:
                    bumpPlayer();
                    break;
                case 122:
                    updateChaser();
                    break;
                case 123:
                    updateSpawn();
                    break;
                case 124:
                    attachToPlayer();
                    break;
                case 125:
                    updateDropper();
                    break;
                case 126:
                    updateFollow();
                    break;
                case 127:
                    updateHoming();
                    break;
                case 128:
                    redirectPlayer();
                    break;
                case 129:
                    updateRising();
                    break;
                case 130:
                    copyLeaderPosition();
                    break;
                case 132:
                    // chaser takes priority over focus when both are set.
                    if (chaser != null) {
                        posX = chaser.posX;
                        posY = chaser.posY;
                        break;
                    }
                    if (focus != null) {
                        posX = focus.posX;
                        posY = focus.posY;
                    }
                    break;
                case 133:
                    updateAiDriver();
                    break;
                case 1025:
                    updateNearbyTrigger();
                    break;
                case 1026:
                    updateAction();
                    break;
                case 1040:
                    updateItemBox();
                    break;
                case 1042:
                    updateFlyer();
                    break;
                case 1044:
                    updateType1044();
                    break;
                case 1045:
                    updateFighter();
                    break;
                case 1046:
                    updateBomber();
                    break;
                case 1050:
                    updateAreaEffects();
                    break;
                case 1053:
                    updateWalker();
                    break;
                case 1076:
                    updateType1076();
                    break;
                case 1079:
                    updateFlyerIdle();
                    break;
                case 1081:
                    playPath();
                    break;
                case 1082:
                    if (currentAnimIndex == data[0]) {
                        if (overlaps(bounds, player.getBounds())) {
                            setAnimIndex(data[1]);
                        }
                        break;
                    }
                    if (currentAnimIndex == data[1] && isFinished()) {
                        setAnimIndex(data[2]);
                    }
                    break;
                case 1083:
                    if (overlaps(bounds, player.getBounds())) {
                        int changed = 0;
                        int previousLevel = 0;
                        if (!GameCanvas.hasTutorial) {
                            previousLevel = GameCanvas.tilesetSprite.palette;
                        }
                        if (GameCanvas.categoryIndex == 6) {
                            // Level 1 is never reached by stepping. Going down to 1 or below lands
                            // on 0, and going up to 1 lands on 2. Above 3 it is capped and further
                            // raising is disabled.
                            if (data[0] == 0) {
                                GameCanvas.tilesetSprite.palette--;
                                if (GameCanvas.tilesetSprite.palette <= 1) {
                                    GameCanvas.tilesetSprite.palette = 0;
                                }
                                GameCanvas.lightsOn = true;
                            } else {
                                GameCanvas.tilesetSprite.palette++;
                                if (GameCanvas.tilesetSprite.palette == 1) {
                                    GameCanvas.tilesetSprite.palette = 2;
                                } else if (GameCanvas.tilesetSprite.palette > 3) {
                                    GameCanvas.lightsOn = false;
                                    GameCanvas.tilesetSprite.palette = 3;
                                }
                            }
                        } else if (!GameCanvas.hasTutorial) {
                            GameCanvas.tilesetSprite.palette = data[0];
                        }
                        // In demo mode, changed stays 0, so none of the follow-up below runs.
                        if (!GameCanvas.hasTutorial) {
                            changed = previousLevel != GameCanvas.tilesetSprite.palette ? 1 : 0;
                        }
                        if (changed != 0) {
                            if (!GameCanvas.hasTutorial) {
                                GameCanvas.tilesetSprite.setPalette(GameCanvas.tilesetSprite.palette);
                            }
                            GameCanvas.lastTileY = -1;
                            GameCanvas.lastTileX = -1;
                            GameCanvas.setDirtyRect(-1, -1, -1, -1);
                            if (GameCanvas.categoryType == 1) {
                                if (GameCanvas.tilesetSprite.palette == 1) {
                                    healthDrainTimer = 50;
                                } else {
                                    healthDrainTimer = 0;
                                }
                                player.data[31] = 0;
                            }
                        }
                    }
                    break;
                case 17420:
                    spawnMinion();
                    break;
                case 17421:
                    spawnDecoy();
                    break;
                case 18954:
                    updateLogic();
                    // These per-tick slots are cleared after updateLogic, so each starts at 0
                    // next tick unless set again.
                    data[7] = 0;
                    // Before data[9] is cleared, its value is copied to data[17], so the next tick
                    // can still read last tick's data[9].
                    data[17] = data[9];
                    data[9] = 0;
                    data[8] = 0;
                    data[26] = 0;
                    data[27] = 0;
                    data[10] = 0;
                    break;
                case 19211:
                    settleOnGround();
                    updateEntity();
                    data[9] = 0;
                    data[10] = 0;
                    break;
                case 19224:
                    updateBoss();
                    break;
                default:
                    break;
            }
        }
        // The recorded position follows the actor except in states 0, 3 and 4. Type 19211 is also
        // tracked in state 3.
        if ((kind == 18954 || kind == 19211) && state != 4 && state != 0 && state != 3) {
            data[1] = posX;
            data[2] = posY;
        }
        if (kind == 19211 && state == 3) {
            data[1] = posX;
            data[2] = posY;
        }
    }

    // data[9] is the riding flag that a type 25 platform sets on the player each tick
    private void setHolding(boolean holding) {
        data[9] = holding ? 1 : 0;
    }

    private void hit(int damage, int direction, int hitType) {
        int[] effectParams = {0, 0, 1};
        switch (kind) {
            case 14:
                cancelAttack();
                return;
            case 23:
                if (state == 2) {
                    return;
                }
                // Charges caught by a type 7 actor whose source is type 19211 ignore the hit. This
                // reads attacker.parent without a null check.
                if (attacker != null && attacker.kind == 7 && attacker.parent.kind == 19211) {
                    return;
                }
                // A kill counts only when the hit came from something the player sourced, and not
                // from a type 28.
                if (attacker != null && attacker.parent == player && attacker.kind != 28) {
                    GameCanvas.collectedCount++;
                }
                GameCanvas.setAudioTrack(14);
                state = 2;
                flags |= 0x40000000;
                // widen the bounds to the blast radius
                bounds[0] -= 8192;
                bounds[1] -= 8192;
                bounds[2] += 8192;
                bounds[3] += 8192;
                for (int index = 0; index < GameCanvas.actorCount; index++) {
                    Actor other;
                    if ((other = GameCanvas.actors[index]).hasViewFlag(1) && (other.kind == 19211 || other.kind == 1046) && overlaps(bounds, other.getBounds())) {
                        other.attacker = null;
                        other.hit(100, posX < other.posX ? 0 : 1, 5);
                    } else if (other.kind == 23 && other != this && other.state == 0 && overlaps(bounds, other.getBounds())) {
                        // A neighbouring idle charge is set to go off from state 1 after its timer
                        // of 5 runs down. It is not detonated in this loop, so chains do not
                        // recurse.
                        other.state = 1;
                        other.timer = 5;
                        other.flags |= 0x40000000;
                    } else if (other.kind == 1045 && other.health > 0 && overlaps(bounds, other.getBounds())) {
                        other.hit(100, posX < other.posX ? 0 : 1, 5);
                    }
                }
                // Resets the box to one tile around the centre before the player check. Keep this
                // order: the neighbour loop must see the wide box.
                bounds[0] = posX - 4096;
                bounds[2] = posX + 4096;
                bounds[1] = posY - 4096;
                bounds[3] = posY + 4096;
                if (overlaps(bounds, player.getBounds())) {
                    player.hit(70, posX < player.posX ? 0 : 1, 5);
                }
                animation = GameCanvas.sprites[2];
                GameCanvas.shakeScreen(16, 16);
                if (currentAnimIndex == 8) {
                    setAnimIndex(10);
                } else {
                    setAnimIndex(11);
                }
                flags |= 0x80000000;
                // Actors with attribute 4 keep the camera on the blast and return before the final
                // break.
                if (hasViewFlag(4)) {
                    GameCanvas.cameraTarget = this;
                    return;
                }
                break;
            case 56:
                cancelShot();
                return;
            case 1042:
            case 1053:
            case 1079:
            case 1081:
                handleEvent(0);
                break;
            case 1045:
                // In game modes 0 and 1 this type takes no damage and only spawns the hit effect.
                if (GameCanvas.categoryType != 0 && GameCanvas.categoryType != 1) {
                    health -= damage;
                    if (health <= 0) {
                        // Health is clamped at 0 before switching to state 3.
                        health = 0;
                        state = 3;
                        GameCanvas.setAudioTrack(22);
                    } else {
                        GameCanvas.setAudioTrack(21);
                        if (attacker != null) {
                            new Actor(8, 2, posX >> 8, (attacker.posY >> 8) + (GameCanvas.nextRandom() & 1), effectParams);
                        }
                        state = 6;
                    }
                    flags |= 0x40000000;
                    return;
                }
                new Actor(8, 2, posX >> 8, (attacker.posY >> 8) + (GameCanvas.nextRandom() & 1), effectParams);
                return;
            case 1046:
                if (attacker != null) {
                    new Actor(8, 2, posX >> 8, (attacker.posY >> 8) + (GameCanvas.nextRandom() & 1), effectParams);
                }
                // Every hit advances this type by exactly one state.
                state++;
                return;
            case 18954:
                takeDamage(damage, direction, hitType);
                return;
            case 19211:
                applyHit(damage, direction, hitType);
                return;
            case 19224:
                applyDamage(damage);
                return;
            default:
                break;
        }
    }

    public final void handleEvent(int event) {
        switch (this.kind) {
            case 25:
                // data[6] == 1 arms this mover. data[0] and data[1] are its two end heights. Event
                // 2 at data[0] starts it moving with +2048, and event 1 at data[1] with -2048.
                if (this.data[6] == 1) {
                    if (this.posY == this.data[0] && event == 2) {
                        GameCanvas.setAudioTrack(13);
                        this.data[2] = 2048;
                        this.flags |= 0x40000000;
                        // With data[5] == 0 the mover is one-shot and is disarmed after its first
                        // start.
                        if (this.data[5] == 0) {
                            this.data[6] = 0;
                            return;
                        }
                        break;
                    }
                    if (this.posY == this.data[1] && event == 1) {
                        GameCanvas.setAudioTrack(13);
                        this.data[2] = -2048;
                        this.flags |= 0x40000000;
                        if (this.data[5] == 0) {
                            this.data[6] = 0;
                            return;
                        }
                        break;
                    }
                    // Event -1 starts it from whichever end it is not at data[0]. Only this path
                    // fires the linked commands, and only for values of 100 or more; a cutscene
                    // fires when data[7] >= 0.
                    if (event == -1) {
                        GameCanvas.setAudioTrack(13);
                        if (this.posY == this.data[0]) {
                            this.data[2] = 2048;
                        } else {
                            this.data[2] = -2048;
                        }
                        this.flags |= 0x40000000;
                        if (this.data[3] >= 100) {
                            GameCanvas.runCommand(this.data[3], 0);
                        }
                        if (this.data[4] >= 100) {
                            GameCanvas.runCommand(this.data[4], 0);
                        }
                        if (this.data[7] >= 0) {
                            GameCanvas.startCutscene(this.data[7], 1);
                        }
                        if (this.data[5] == 0) {
                            this.data[6] = 0;
                            return;
                        }
                    }
                }
                break;
            case 1044:
                // Event 100 resets this actor without running any command.
                if (event == 100) {
                    setAnimIndex(9);
                    this.state = 0;
                    this.data[5] = -2;
                    return;
                }
                if (event > 0) {
                    // The tens digit of data[4] picks the scenario (1 → 26, 2 → 27, 3 → 28), and
                    // the units digit minus one becomes the choice. For example, data[4] = 23
                    // starts scenario 27 with choice 2.
                    if (this.data[4] / 10 == 2) {
                        GameCanvas.levelIndex = this.data[4] % 10;
                        GameCanvas.levelIndex--;
                        GameCanvas.launcherGroupId = this.groupId;
                        GameCanvas.rewardCommand = this.data[6];
                        GameCanvas.rewardValue = this.data[7];
                        GameCanvas.startScenario(27);
                        return;
                    }
                    if (this.data[4] / 10 == 1) {
                        GameCanvas.levelIndex = this.data[4] % 10;
                        GameCanvas.levelIndex--;
                        GameCanvas.launcherGroupId = this.groupId;
                        GameCanvas.rewardCommand = this.data[6];
                        GameCanvas.rewardValue = this.data[7];
                        GameCanvas.startScenario(26);
                        return;
                    }
                    if (this.data[4] / 10 == 3) {
                        GameCanvas.levelIndex = this.data[4] % 10;
                        GameCanvas.levelIndex--;
                        GameCanvas.launcherGroupId = this.groupId;
                        GameCanvas.rewardCommand = this.data[6];
                        GameCanvas.rewardValue = this.data[7];
                        GameCanvas.startScenario(28);
                        return;
                    }
                    if (this.data[0] == 0) {
                        this.data[5] = -2;
                        setAnimIndex(9);
                        this.state = 0;
                        // data[2] values from 0 to 99 are passed as arguments to command 251.
                        // Values outside that range are run as a command of their own.
                        if (this.data[2] < 100 && this.data[2] >= 0) {
                            GameCanvas.runCommand(251, this.data[2]);
                            return;
                        }
                        GameCanvas.runCommand(this.data[2], 0);
                        break;
                    }
                    if (this.data[0] == 3) {
                        this.data[5] = -2;
                        setAnimIndex(14);
                        this.state = 0;
                        return;
                    }
                    this.state = 2;
                    if (this.data[2] < 100 && this.data[2] >= 0) {
                        GameCanvas.runCommand(251, this.data[2]);
                    } else {
                        GameCanvas.runCommand(this.data[2], 0);
                    }
                    GameCanvas.runCommand(this.data[1], this.data[0]);
                    return;
                }
                // A non-positive event sets the same end state as a positive one but runs no
                // commands.
                this.data[5] = -2;
                if (this.data[0] == 0) {
                    setAnimIndex(9);
                    this.state = 0;
                    return;
                }
                if (this.data[0] == 3) {
                    setAnimIndex(14);
                    this.state = 0;
                    return;
                }
                this.state = 2;
                return;
            case 1045:
                // This only advances from state 0 to 3 or from 4 to 5. Any other state ignores the
                // event.
                if (this.state == 0) {
                    GameCanvas.setAudioTrack(12);
                    setAnimIndex(4);
                    this.state = 3;
                    this.flags |= 0x40000000;
                    return;
                }
                if (this.state == 4) {
                    setAnimIndex(6);
                    this.state = 5;
                    this.flags |= 0x40000000;
                    return;
                }
                break;
            case 1084:
                setAnimIndex(this.data[0]);
                break;
            case 17420:
                if (event == 0) {
                    this.health = 0;
                    return;
                }
                if (event == 2) {
                    startAction(1, 3);
                    return;
                }
                // When data[11] is nonzero, each hit restarts the timer from data[11] and costs
                // one health.
                if (hasViewFlag(4) && this.health > 0) {
                    GameCanvas.runCommand(248, 10);
                }
                if (this.data[11] == 0) {
                    if (this.parent != null && this.parent.state != 2 || this.state != 1 || this.health <= 0) {
                        break;
                    }
                    startAction(1, 3);
                    return;
                }
                this.state = 1;
                this.timer = this.data[11];
                this.health--;
                return;
            case 17421:
                if (event == 0) {
                    this.health = 0;
                    return;
                }
                // Health is refilled from data[9] on every non-zero event.
                this.health = this.data[9];
                if (this.parent != null && this.parent.state != 2 || this.state != 1) {
                    break;
                }
                this.state = 3;
                return;
            default:
                break;
        }
    }

    public final void drawUnscaled(Graphics graphics) {
        if (this.animation == null) {
            return;
        }
        // Shift binds looser than +, so the camera-relative sum is shifted as a whole. No 22/16
        // scaling is applied here.
        int x = 0 + (this.posX + camera.posX >> 8);
        int y = 0 + (this.posY + camera.posY >> 8);
        // Draw priority is frameTimer, then currentAnimIndex, then frameIndex. The frameTimer branch still
        // draws currentAnimIndex/frameIndex; frameTimer only selects this path.
        if (this.frameTimer >= 0) {
            this.animation.drawFrame(graphics, this.currentAnimIndex, this.frameIndex, x, y, this.flags, 0, 0);
            return;
        }
        if (this.currentAnimIndex >= 0) {
            this.animation.drawTile(graphics, this.currentAnimIndex, x, y, this.flags);
            return;
        }
        if (this.frameIndex >= 0) {
            this.animation.drawFrame(graphics, this.frameIndex, x, y, this.flags, 0, 0);
        }
    }

    // Fixed-point world coordinates (8 fraction bits), scaled by 22/16 for the screen.
    private void drawScaled(Graphics graphics) {
        if (this.animation == null) {
            return;
        }
        // Coordinates carry 8 fraction bits. The sum is scaled by 22/16 before the fraction is
        // dropped. For example, posX + camera.posX = 25600 gives 25600 * 22 >> 4 = 35200, then >>
        // 8 = 137, where drawUnscaled would give 100.
        int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
        int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
        if (this.frameTimer >= 0) {
            this.animation.drawFrame(graphics, this.currentAnimIndex, this.frameIndex, x, y, this.flags, 0, 0);
            return;
        }
        if (this.currentAnimIndex >= 0) {
            this.animation.drawTile(graphics, this.currentAnimIndex, x, y, this.flags);
            return;
        }
        if (this.frameIndex >= 0) {
            this.animation.drawFrame(graphics, this.frameIndex, x, y, this.flags, 0, 0);
        }
    }

    private void drawShadow(Graphics graphics) {
        if ((this.flags & FLAG_INVISIBLE) != 0) {
            return;
        }
        int x = this.posX;
        int y = this.posY;
        int shadowY;
        // The shadow lands on the first ground edge found below the actor. The kinds and data
        // flags tested here pin it a fixed 2304 units (9 world pixels) under posY instead; that
        // drop is under the 3584 threshold, so they always use the small shadow frame.
        findGround: {
            if (this.kind != 18954 && this.kind != 19211 || this.data[9] != 1) {
                if (this.kind != 18954 || this.data[17] != 1) {
                    if (this.kind == 18954 && (this.currentAnimIndex == 24 || this.currentAnimIndex == 27 || this.currentAnimIndex == 26 || this.currentAnimIndex == 177 || this.currentAnimIndex == 179 || this.currentAnimIndex == 178 || this.currentAnimIndex == 61)) {
                        if (this.kind != 18954 || (this.currentAnimIndex != 27 || this.frameIndex != 0) && (this.currentAnimIndex != 26 || this.frameIndex != 6)) {
                            // Pushes the probe one full tile (4096) toward +x, or toward -x when
                            // flag bit 1 is set, for the listed 18954 poses. Two frames are
                            // exempt: animation 27 frame 0 and animation 26 frame 6.
                            if ((this.flags & 1) == 0) {
                                x += 4096;
                            } else {
                                x -= 4096;
                            }
                        }
                        // Frames 1 to 5 of animations 26 and 27 probe from four tiles (16384)
                        // below posY.
                        if (this.kind == 18954 && (this.currentAnimIndex == 27 || this.currentAnimIndex == 26) && this.frameIndex > 0 && this.frameIndex < 6) {
                            y = this.posY + 16384;
                        }
                    }
                    // Walk down the tile column until a ground edge is found.
                    int tileX = x + 2048 >> 12;
                    int tile;
                    // Scanning starts one tile row below the actor and stops at the first row
                    // where tileAt returns -1, which ends the map. Running off the map that way
                    // draws no shadow at all.
                    for (int tileY = (y >> 12) + 1; (tile = tileAt(tileX, tileY)) != -1; tileY++) {
                        int leftTile;
                        // A missing left neighbour also means no shadow, because the edge test
                        // needs both columns.
                        if ((leftTile = tileAt(tileX - 1, tileY)) == -1) {
                            return;
                        }
                        int upperTile = tileAt(tileX, tileY - 1);
                        int upperLeftTile = tileAt(tileX - 1, tileY - 1);
                        // A row counts as ground when both this column and the one to its left are
                        // solid. It also counts when only one of them is solid and the tile above
                        // that solid one is open, which catches ledge edges.
                        if (isSolidKind(tile) && isSolidKind(leftTile) || isSolidKind(tile) && !isSolidKind(leftTile) && !isSolidKind(upperTile)
                                || !isSolidKind(tile) && isSolidKind(leftTile) && !isSolidKind(upperLeftTile)) {
                            // The ground Y is the top of the found tile row plus 1792 (7 world
                            // pixels). That is the same offset draw adds to posY for kinds 18954,
                            // 19211 and 19224, so shadow and sprite share one baseline.
                            shadowY = (tileY << 12) + 1792;
                            break findGround;
                        }
                    }
                    return;
                }
                shadowY = this.posY + 512 + 1792;
            } else {
                shadowY = this.posY + 512 + 1792;
            }
        }
        // A drop of 3584 or more (14 world pixels) below posY selects the second shadow module.
        int shadowFrame = shadowY - this.posY >= 3584 ? 1 : 0;
        int screenX = 0 + ((x + camera.posX) * 22 >> 4 >> 8);
        int screenY = 0 + ((shadowY + camera.posY) * 22 >> 4 >> 8);
        // These 18954 animations use shadow modules 2 and 3 in place of 0 and 1.
        if (this.kind == 18954 && (this.currentAnimIndex == 8 || this.currentAnimIndex == 11 || this.currentAnimIndex == 12 || this.currentAnimIndex == 13 || this.currentAnimIndex == 159 || this.currentAnimIndex == 14 || this.currentAnimIndex == 161)) {
            GameCanvas.sprites[4].drawFrame(graphics, shadowFrame + 2, screenX, screenY - 2, 0, 0, 0);
            return;
        }
        GameCanvas.sprites[4].drawFrame(graphics, shadowFrame, screenX, screenY - 2, 0, 0, 0);
    }

    public final void draw(Graphics graphics) {
        if ((this.flags & FLAG_INVISIBLE) != 0) {
            return;
        }
        switch (this.kind) {
            case 5:
                // The palette is set for this draw only and reset to -1 afterwards so other users
                // of the sprite are unaffected.
                this.animation.palette = this.subState - 1;
                drawScaled(graphics);
                this.animation.palette = -1;
                return;
            case 7:
                if (this.timer > 0) {
                    return;
                }
                break;
            case 14:
                if (this.state != 0 && this.state != 7) {
                    // Shifted down one tile for the draw only and restored right after.
                    this.posY += 4096;
                    drawScaled(graphics);
                    this.posY -= 4096;
                    return;
                }
                break;
            case 17:
                {
                    // Below data[0], while data[2] and data[3] are both positive, the particle
                    // jumps back to data[0] plus 0 to 1023 units (under 4 world pixels).
                    if (this.posY > this.data[0] && this.data[2] > 0 && this.data[3] > 0) {
                        this.posY = this.data[0] + (GameCanvas.nextRandom() & 0x3ff);
                    }
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    graphics.setColor(15790080);
                    // The sign of data[3] picks a flat or a rising 2-pixel stroke. Flag bit 1
                    // mirrors it.
                    if (this.data[3] < 0) {
                        if ((this.flags & 1) == 0) {
                            graphics.drawLine(x, y, x + 1, y);
                            return;
                        }
                        graphics.drawLine(x, y, x - 1, y);
                        return;
                    }
                    if ((this.flags & 1) == 0) {
                        graphics.drawLine(x, y, x + 1, y - 1);
                        return;
                    }
                    graphics.drawLine(x, y, x - 1, y - 1);
                    return;
                }
            case 28:
                if (this.data[9] == 1 && this.data[5] != 11) {
                    return;
                }
                break;
            case 101:
            case 122:
                if (this.state == 0) {
                    this.animation.setPalette(this.data[3]);
                }
                break;
            case 104:
                if (this.state == 1 && this.subState == 1) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    graphics.setColor(16711680);
                    // The line length is the screen height times 16/22. For example, a height of
                    // 320 gives a 232-pixel line.
                    graphics.drawLine(x, y, x, y + (GameCanvas.screenHeight << 4) / 22);
                }
                break;
            case 106:
                if (this.state == 0) {
                    int lineX = 0;
                    int lineY = 0;
                    int dx;
                    int dy;
                    if (this.data != null) {
                        dx = this.posX - this.data[0];
                        dy = this.posY - this.data[1];
                    } else {
                        dx = this.posX - focus.posX;
                        dy = this.posY - focus.posY;
                    }
                    // The trace runs from a third of the way back toward data[0..1] (or focus when
                    // data is null) up to the actor. Setting state to 1 means it is drawn on one
                    // frame only.
                    int startX = 0 + ((this.posX - dx / 3 + camera.posX) * 22 >> 4 >> 8);
                    int startY = 0 + ((this.posY - dy / 3 + camera.posY) * 22 >> 4 >> 8);
                    int endX = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int endY = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    graphics.setColor(16777215);
                    graphics.drawLine(startX, startY, endX, endY);
                    this.state = 1;
                }
                break;
            case 133:
                this.animation.setPalette(this.data[3]);
                break;
            case 1025:
            case 1026:
                return;
            case 1030:
                drawScaled(graphics);
                this.animation.palette = -1;
                return;
            case 1040:
            case 1045:
            case 1046:
            case 17420:
                if (GameCanvas.categoryIndex == 6 && !GameCanvas.lightsOn && !GameCanvas.isLit(this.posX + GameCanvas.cameraDragX >> 8, this.posY + GameCanvas.cameraDragY >> 8)) {
                    return;
                }
                break;
            case 1042:
            case 1053:
                {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    if (GameCanvas.categoryIndex != 6 || GameCanvas.lightsOn || GameCanvas.isLit(this.posX + GameCanvas.cameraDragX >> 8, this.posY + GameCanvas.cameraDragY >> 8)) {
                        drawScaled(graphics);
                    }
                    drawBeam(graphics, x, y);
                    return;
                }
            case 1044:
                if (this.data[5] >= 0) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    Sprite sprite = lookupSprite(12);
                    sprite.drawFrame(graphics, 10, this.data[5], x, y, 0, 0, 0);
                }
                break;
            case 1050:
                if (GameCanvas.categoryIndex == 6 && !GameCanvas.lightsOn && !GameCanvas.isLit(this.posX + GameCanvas.cameraDragX >> 8, this.posY + GameCanvas.cameraDragY >> 8)) {
                    return;
                }
                // Drawn only when rendering into backBufferGraphics.
                if (graphics != GameCanvas.backBufferGraphics) {
                    return;
                }
                break;
            case 1076:
                drawScaled(graphics);
                if (this.data[0] == 0 && this.timer > 0) {
                    int x = 0 + ((player.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((player.posY + camera.posY) * 22 >> 4 >> 8);
                    // Cycles 0 to 9. The byte cast never alters values in that range.
                    this.data[1] = (byte) ((this.data[1] + 1) % 10);
                    Sprite sprite = lookupSprite(3);
                    sprite.drawFrame(graphics, 26, this.data[1] % 2, x, y, 0, 0, 0);
                    sprite.drawFrame(graphics, 28, this.data[1], x, y, 0, 0, 0);
                }
                return;
            case 1079:
                drawChain(graphics);
                return;
            case 18954:
                if (this.currentAnimIndex != 40) {
                    drawShadow(graphics);
                }
                // posY is raised by 1792 only for this draw and lowered again at the end. An early
                // return between the two would leave the actor shifted for good.
                this.posY += 1792;
                this.animation = GameCanvas.sprites[0];
                drawScaled(graphics);
                // Toggles 0/1 on each draw. It picks the frame of animation 26 over the bar below.
                this.data[33] = 1 - this.data[33];
                if ((this.currentAnimIndex == 9 || this.currentAnimIndex == 16 || this.currentAnimIndex == 92) && this.frameIndex < 2) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    this.animation.drawFrame(graphics, 164, this.frameIndex, x, y, 0, 0, 0);
                }
                if (this.currentAnimIndex == 166) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    Sprite sprite = lookupSprite(3);
                    sprite.drawFrame(graphics, 25, this.timer % 2, x, y, 0, 0, 0);
                }
                if ((this.currentAnimIndex == 155 || this.currentAnimIndex == 156) && this.frameIndex < 2) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    this.animation.drawFrame(graphics, 165, this.frameIndex, x, y, 0, 0, 0);
                }
                // This overlay only shows while frontTarget is in state 7, substate 5, frames 0 to 4.
                // The actor must also be within 12288 units (three tiles) horizontally, and
                // frontTarget must be able to see it.
                if ((this.state == 1 || this.state == 5 || this.state == 6) && frontTarget != null && frontTarget.state == 7 && frontTarget.subState == 5 && frontTarget.frameIndex <= 4 && !frontBlocked
                        && GameCanvas.abs(this.posX - frontTarget.posX) <= 12288 && frontTarget.isFacing(this)) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    Sprite sprite = lookupSprite(3);
                    sprite.drawFrame(graphics, 25, this.timer % 2, x, y, 0, 0, 0);
                }
                if (this.currentAnimIndex == 179) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    graphics.setColor(0);
                    graphics.fillRect(x - 4, y - 44 - 12, 5, 25);
                    graphics.setColor(16711680);
                    // The timer maps onto a 25-pixel bar. At timer 20 the red fill starts at y -
                    // 56 and is (40 * 24 / 40) + 1 = 25 tall, which fills the box. At timer -20 it
                    // starts at y - 32 and is 1 tall.
                    graphics.fillRect(x - 4, y - 44 - this.timer * 24 / 40, 5, (this.timer + 20) * 24 / 40 + 1);
                    graphics.setColor(16777215);
                    graphics.drawRect(x - 4 - 1, y - 44 - 12 - 1, 5, 25);
                    Sprite sprite = lookupSprite(3);
                    sprite.drawFrame(graphics, 26, this.data[33], x, y, 0, 0, 0);
                }
                this.posY -= 1792;
                return;
            case 19211:
                // In state 2 the actor blinks and is drawn only when abs(timer) % 4 is 0 or 1.
                // When playerDead is 1 it always draws.
                if (this.state != 2 || GameCanvas.abs(this.timer) % 4 < 2 || GameCanvas.playerDead == 1) {
                    drawShadow(graphics);
                    this.posY += 1792;
                    if (this.data[12] == 2) {
                        // The palette is chosen from data[12] or from a 17421 parent. Difficulty 1
                        // shifts the choice by 5.
                        this.animation.palette = 0 + (GameCanvas.difficulty == 1 ? 5 : 0);
                    } else if (this.data[12] == 5) {
                        this.animation.palette = 3 + (GameCanvas.difficulty == 1 ? 5 : 0);
                    } else if (this.data[12] == 3) {
                        this.animation.palette = 2 + (GameCanvas.difficulty == 1 ? 5 : 0);
                    } else if (this.parent != null && this.parent.kind == 17421) {
                        this.animation.palette = 1 + (GameCanvas.difficulty == 1 ? 5 : 0);
                    } else {
                        this.animation.palette = -1 + (GameCanvas.difficulty == 1 ? 5 : 0);
                    }
                    drawScaled(graphics);
                    // data[34] plays animation 141 once, advancing one frame per draw. It stops at
                    // -1 when it runs past the last frame.
                    if (this.data[34] >= 0) {
                        int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                        int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                        this.animation.drawFrame(graphics, 141, this.data[34], x, y, this.flags, 0, 0);
                        this.data[34]++;
                        if (this.data[34] >= this.animation.getFrameCount(141)) {
                            this.data[34] = -1;
                        }
                    }
                    this.posY -= 1792;
                }
                return;
            case 19224:
                drawShadow(graphics);
                this.posY += 1792;
                // A positive data[31] counts up to 5 and then resets to 0. Starting from 1,
                // variant 1 is therefore shown for four draws.
                if (this.data[31] > 0) {
                    this.data[31]++;
                    if (this.data[31] == 5) {
                        this.data[31] = 0;
                    }
                    this.animation.setPalette(1);
                } else {
                    this.animation.setPalette(0);
                }
                drawScaled(graphics);
                this.posY -= 1792;
                return;
            default:
                break;
        }
        drawScaled(graphics);
        switch (this.kind) {
            case 8:
                {
                    // This is a box 1024 units (4 world pixels) to either side and 4 pixels up
                    // from posY. The overlay it triggers goes to screenGraphics, not to the
                    // graphics passed in.
                    int[] effectBox = new int[4];
                    effectBox[0] = this.posX - 1024;
                    effectBox[2] = this.posX + 1024;
                    effectBox[1] = this.posY - 1024;
                    effectBox[3] = this.posY;
                    if (overlaps(effectBox, player.getBounds()) && player.health > 0 && player.frameIndex < 2) {
                        int x = -2 + ((player.posX + camera.posX) * 22 >> 4 >> 8);
                        int y = 0 + ((player.posY + camera.posY) * 22 >> 4 >> 8);
                        player.animation.drawFrame(GameCanvas.screenGraphics, 164, player.frameIndex, x, y, 0, 0, 0);
                        return;
                    }
                    break;
                }
            case 100:
                {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    Sprite sprite = lookupSprite(14);
                    int anim = this.dir;
                    if (this.data[35] >= 0) {
                        anim = this.data[35];
                    }
                    if (this.state == 4) {
                        anim = 32;
                    }
                    sprite.drawFrame(graphics, anim, this.data[36], x, y, 0, 0, 0);
                    // Frames of the drawn animation cycle 0 to 3, one per draw.
                    this.data[36] = (this.data[36] + 1) % 4;
                    if (GameCanvas.categoryIndex == 8) {
                        Sprite overlay = lookupSprite(25);
                        overlay.drawFrame(graphics, this.dir, x, y, 0, 0, 0);
                    }
                    if (this.health <= 0) {
                        Sprite deathSprite = lookupSprite(18);
                        deathSprite.drawFrame(graphics, this.dir, this.data[36], x, y, 0, 0, 0);
                        // This is repeated on every draw while health stays at or below zero.
                        player.setState(6);
                    }
                    if (sparkleActive) {
                        drawSparkles();
                    }
                    // Red screen border blinks while the hurt counter runs down.
                    if (hitCooldown > 0 && --hitCooldown % 4 < 2) {
                        graphics.setColor(16711680);
                        graphics.drawRect(0, 0, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2);
                        graphics.drawRect(1, 1, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4);
                        graphics.drawRect(2, 2, GameCanvas.screenWidth - 6, GameCanvas.screenHeight - 6);
                        hitCooldown--;
                    }
                }
                // falls through to draw the overlay
            case 101:
                drawOverlay();
                return;
            case 123:
                drawOverlay();
                if (dropperActor.state == 1 && dropperActor.subState == 0 && GameCanvas.arenaTimer % 3 < 2) {
                    Sprite sprite = lookupSprite(24);
                    sprite.drawFrame(graphics, 28, 0, dropperActor.posX + camera.posX >> 8, 0, 0, 0, 0);
                }
                if (hitCooldown > 0 && --hitCooldown % 4 < 2) {
                    graphics.setColor(16711680);
                    graphics.drawRect(0, 0, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2);
                    graphics.drawRect(1, 1, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4);
                    graphics.drawRect(2, 2, GameCanvas.screenWidth - 6, GameCanvas.screenHeight - 6);
                    hitCooldown--;
                }
                break;
            case 1045:
                // The marker is only drawn on difficulty 2.
                if (GameCanvas.difficulty != 2) {
                    return;
                }
                if (this.data[0] >= 0) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    Sprite sprite = lookupSprite(12);
                    sprite.drawFrame(graphics, 10, this.data[0], x - 8, y - 32, 0, 0, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Called after the vehicle kinds 100, 101 and 123 are drawn. It draws nothing: the vehicle
    // HUD is drawn by the canvas.
    private void drawOverlay() {
    }

    private void drawBeam(Graphics graphics, int x, int y) {
        if (this.kind != 1042 && this.kind != 1053) {
            // data[6] holds the beam length in world pixels and is scaled by 22/16 to screen
            // pixels.
            int length = this.data[6] * 22 >> 4;
            if (this.timer < 0) {
                graphics.setColor(1437785);
                graphics.drawLine(x, y - 1, x + length, y - 1);
                graphics.drawLine(x, y + 1, x + length, y + 1);
                graphics.setColor(15597462);
                graphics.drawLine(x, y, x + length, y);
                return;
            }
            graphics.setColor(16711680);
            graphics.drawLine(x, y - 1, x + length, y - 1);
            graphics.drawLine(x, y + 1, x + length, y + 1);
            graphics.drawLine(x, y, x + length, y);
        } else {
            int length = this.data[6] * 22 >> 4;
            // These two kinds draw nothing outside state 2. Kind 1042 draws upward from y by
            // length. Kind 1053 draws a fixed 22-pixel diagonal.
            if (this.state == 2) {
                graphics.setColor(16777215);
                if (this.kind == 1042) {
                    graphics.drawLine(x, y - length, x, y);
                } else {
                    graphics.drawLine(x, y, x + 22, y + 22);
                }
                // The edge colour alternates on even and odd timer values.
                if (this.timer % 2 == 0) {
                    graphics.setColor(7547434);
                } else {
                    graphics.setColor(16580865);
                }
                if (this.kind == 1042) {
                    graphics.drawLine(x - 1, y - length, x - 1, y);
                    graphics.drawLine(x + 1, y - length, x + 1, y);
                    return;
                }
                graphics.drawLine(x, y - 1, x + 22, y + 22 - 1);
                graphics.drawLine(x, y + 1, x + 22, y + 22 + 1);
                return;
            }
        }
    }

	private static int tileAt(int x, int y)
	{
		return GameCanvas.getTileProperty(x, y);
	}

	private static boolean isSolidKind(int i)
	{
		if (i == 8)
			return true;
		if (i == 4)
			return true;
		return false;
	}

	private static boolean isWallKind(int i)
	{
		if (i == 8)
			return true;
		if (i == -1)
			return true;
		return false;
	}

	public static final boolean isKindSix(int i)
	{
		if (i == 6)
			return true;
		return false;
	}

	private static boolean isLadderKind(int i)
	{
		if (i == 4)
			return true;
		return false;
	}

	private void updateState()
	{
		switch (state)
		{
			case 0:
				if (isFinished())
				{
					// With subState 1 the actor is removed as soon as the animation finishes;
					// otherwise it moves to state 1 and is removed on the next update.
					if (subState == 1)
					{
						state = 3;
						GameCanvas.removeEntity(this);
						return;
					}
					state = 1;
				}
				break;
			case 1:
				GameCanvas.removeEntity(this);
				return;
			case 2:
				state = 0;
				break;
		}
	}

	private void updateInView()
	{
		if (player.health <= 0)
		{
			subState = 0;
			return;
		}
		if (kind == 1025 && (data[2] == 231 || data[2] == 252 || data[2] == 253 || data[2] == 230))
		{
			// These 1025 triggers only watch the camera. They turn on once posY is at or below
			// -camera.posY and within 16384 of it, and nothing here turns them off while the player
			// lives.
			if (-GameCanvas.camera.posY <= posY && GameCanvas.abs(-GameCanvas.camera.posY
					- posY) < 16384)
				subState = 1;
			return;
		}
		int[] box = player.getBounds();
		int areaRight = data[0];
		int areaBottom = data[1];
		if (subState != 0)
		{
			// Once on, the trigger stays on until the player box leaves the area grown by 0x1000
			// on every side.
			if (box[0] > areaRight + 0x1000 || box[2] < posX - 0x1000 || box[1] > areaBottom
					+ 0x1000 || box[3] < posY - 0x1000)
				subState = 0;
		}
		else if (box[0] <= areaRight && box[2] >= posX && box[1] <= areaBottom
				&& box[3] >= posY)
		{
			// Shifts bind looser than division, so screenHeight 320 gives (5120 / 22) << 8 = 232
			// << 8 = 59392.
			if (kind == 1025 && data[2] == 255 && focus != null && Math
					.abs(focus.posY - player.posY) < (GameCanvas.screenHeight << 4)
					/ 22 << 8
					&& focus.posX < player.posX)
			{
				player.setState(6);
				return;
			}
			subState = 1;
		}
	}

	private void updateNearbyTrigger()
	{
		int prevSub = subState;
		updateInView();
		if (prevSub == 0 && subState == 1)
		{
			// health works as a skip counter. With a blocker within 24576 of the player, the next
			// 30 entries are ignored, and each one resets subState so the trigger can fire again.
			if (data[2] == 255 && (rearTarget != null && GameCanvas.abs(rearTarget.posX
					- player.posX) < 24576 || frontTarget != null && GameCanvas.abs(frontTarget.posX
					- player.posX) < 24576))
				health = 30;
			if (health > 0)
			{
				health--;
				subState = 0;
				return;
			}
			if (data[2] == 255 && player.currentAnimIndex == 101)
			{
				subState = prevSub;
				return;
			}
			if (data[2] != 0)
			{
				if (data[2] == 254 || data[2] == 231 || data[2] == 252 || data[2] == 230)
				{
					GameCanvas.cameraTargetX = posX;
					GameCanvas.cameraTargetY = posY;
				}
				GameCanvas.runCommand(data[2], data[3]);
			}
			// A nonzero data[4] makes the trigger fire only once.
			if (data[4] != 0)
				GameCanvas.removeEntity(this);
		}
	}

	private void updateAction()
	{
		if (frozen)
			return;
		if (player.kind != 20510 && player.state == 4)
			return;
		int prevSub = subState;
		updateInView();
		if (prevSub == 0 && subState == 1)
		{
			boolean flag = false;
			switch (data[5])
			{
				case 0:case 1:
					flag = (player.flags & 1) != 0;
					break;
				case 2:case 3:
					flag = true;
					break;
				case 4:case 5:
					flag = false;
					break;
			}
			// Removal comes before startScene; with data[5] at 0 the actor stays and can fire
			// again.
			if (data[5] != 0)
				GameCanvas.removeEntity(this);
			GameCanvas.startScene(data[2], data[3], flag, data[4]);
		}
	}

	private void applyBonus()
	{
		if (subState == 4)
		{
			player.health = 100;
			GameCanvas.redrawFlags |= 0xffff0000;
		}
		else if (subState == 0)
		{
			// bonusPending is consumed: it sets bit 0 of player.data[6] once and is cleared.
			if (bonusPending)
				player.data[6] |= 1;
			bonusPending = false;
			player.data[6] |= 2;
			player.data[13] += 30;
			// These bonuses only ever raise player.data[5].
			if (player.data[5] <= 2)
				player.data[5] = 2;
			if (player.data[5] == 2)
				GameCanvas.redrawFlags |= 0xffff0000;
		}
		else if (subState == 1)
		{
			if (bonusPending)
				player.data[6] |= 1;
			bonusPending = false;
			player.data[6] |= 4;
			player.data[14] += 4;
			if (player.data[5] <= 4)
				player.data[5] = 4;
			if (player.data[5] == 4)
				GameCanvas.redrawFlags |= 0xffff0000;
		}
		else if (subState == 2 && (player.data[6] & 2) != 0)
		{
			player.data[13] += 30;
			if (player.data[5] == 2)
				GameCanvas.redrawFlags |= 0xffff0000;
		}
		else if (subState == 3 && (player.data[6] & 4) != 0)
		{
			player.data[14] += 4;
			if (player.data[5] == 4)
				GameCanvas.redrawFlags |= 0xffff0000;
		}
		// The effect argument is 3 + subState, so 3 to 7 for subStates 0 to 4.
		int[] args = { 3 + subState, 0, 1000 };
		new Actor(9, 10, posX >> 8, posY >> 8, args);
		GameCanvas.runCommand(data[0], data[1]);
	}

	private void updateItemBox()
	{
		if (state == 0)
		{
			if (subState != 5)
			{
				if (overlaps(player.getBounds(), bounds))
					setAnimIndex(10);
				else
					setAnimIndex(0);
				return;
			}
			if (overlaps(player.getBounds(), bounds))
			{
				applyBonus();
				GameCanvas.removeEntity(this);
			}
		}
		else if (state == 1)
		{
			if (frameIndex == 4 && frameTimer == 0)
			{
				applyBonus();
				return;
			}
			if (isFinished())
			{
				setAnimIndex(9);
				animation.fillBounds(bounds, currentAnimIndex, frameIndex, posX, posY, flags,
						0, 0);
				state = 4;
			}
		}
	}

	private boolean canTarget(Actor other)
	{
		// Actors without bit 0x100, other than 18954, qualify whatever their health; 18954 and
		// 0x100 actors qualify only while health > 0.
		if ((other.kind & 0x100) == 0 && other.kind != 18954 || other.kind == 18954 && other.health > 0 || (other.kind & 0x100) != 0 && other.health > 0)
		{
			if (parent != null)
			{
				// With a parent, only actors strictly past it qualify: to its right when flags bit
				// 0 is clear, to its left when set.
				if ((flags & 1) == 0)
				{
					if (other.posX <= parent.posX)
						return false;
				}
				else if (other.posX >= parent.posX)
					return false;
			}
			int[] box = other.getBounds();
			if (other.kind == 18954 || other.kind == 19211)
			{
				box[0] = other.posX - 2048;
				box[2] = other.posX + 2048;
			}
			if (other.kind == 23 && (other.currentAnimIndex == 14 || other.currentAnimIndex == 15 || other.currentAnimIndex == 16))
			{
				box[1] -= 10240;
				box[0] -= 4096;
				box[2] -= 4096;
			}
			if (other.kind == 14)
			{
				box[1] -= 10240;
				box[0] -= 4096;
				box[2] -= 4096;
			}
			if (overlaps(bounds, box))
				return true;
		}
		return false;
	}

	private void seekTarget(int tx, int ty)
	{
		Actor hit = null;
		int shotType = data[4];
		// The box sits 0x300 either side of the current point. Except in modes 2 and 4 it is
		// stretched to cover the whole step from (tx, ty), so an actor passed during the step
		// still overlaps.
		bounds[0] = posX - 0x300;
		bounds[2] = posX + 0x300;
		bounds[1] = posY;
		bounds[3] = posY;
		if (shotType != 2 && shotType != 4)
		{
			if (posX > tx)
				bounds[0] -= posX - tx;
			else
				bounds[2] += tx - posX;
			if (posY > ty)
				bounds[1] -= posY - ty;
			else
				bounds[3] += ty - posY;
		}
		if (player.kind == 18954)
		{
			for (int idx = 0; idx < GameCanvas.actorCount; idx++)
			{
				Actor other = GameCanvas.actors[idx];
				// Of all matching actors, the one whose posX is closest to tx wins.
				if ((GameCanvas.difficulty <= 0 || parent == null || parent.kind != 19211 || other.kind != 19211) && (other.kind == 18954 || other.kind == 19211 || other.kind == 19224 || other.kind == 14 || other.kind == 56 || other.kind == 23 && (other.kind != 23 || parent == null || parent.kind != 19211) || other.kind == 1045 && other.state == 0 || other.kind == 1046 && other.state == 0) && (other.kind != 19211 || other.state != 2 && other.state != 12 && (other.state != 8 || other.isFinished()) && other.state != 13 && (other.state != 3 || other.currentAnimIndex == 68 || other.currentAnimIndex == 70)) && (other.kind != 23 || other.state != 2 && other.state != 1) && (other.kind == 1045 || other.kind == 1046 || other.hasViewFlag(4)) && (other.kind != 1045 && other.kind != 1046 || other.hasViewFlag(1)) && other != parent && ((other.flags & 0x40000000) != 0 || other.hasViewFlag(1)) && canTarget(other) && (hit == null || GameCanvas.abs(tx - hit.posX) > GameCanvas.abs(tx - other.posX)))
					hit = other;
			}
		}
		if (hit != null)
		{
			// attacker points at this actor only for the hit call.
			hit.attacker = this;
			if (shotType == 1)
				hit.hit(5, flags & 1, 5);
			else if (shotType == 2 && parent.kind == 19211)
				hit.hit(5, flags & 1, 5);
			else if (shotType == 0)
				hit.hit(5, flags & 1, 7);
			else if (shotType == 4)
				hit.hit(10, flags & 1, 4);
			else if (shotType == 10)
				hit.hit(10, flags & 1, 4);
			else if (shotType == 7 || shotType == 8)
				hit.hit(5, flags & 1, 11);
			else if (shotType == 2 && parent.kind == 18954)
				hit.hit(1, flags & 1, 5);
			hit.attacker = null;
			if (hit.kind == 18954)
			{
				state = 1;
				timer = -1;
			}
			else
				GameCanvas.removeEntity(this);
			return;
		}
		if (player.kind == 18954)
		{
			// Walk the tiles along the travelled path looking for a wall tile
			int endTile = posX >> 12;
			int tileY = ty - 1792 >> 12;
			int cur = tx >> 12;
			// endTile moves one tile past the current one in the direction of travel, so the loop
			// also tests the tile reached this step.
			if (tx > posX)
				endTile--;
			else
				endTile++;
			while (cur != endTile)
			{
				if (isWallKind(tileAt(cur, tileY)))
				{
					int[] spawn = { 0, 0, 1 };
					// Pixel units, like the posY >> 8 passed below: 4096 / 256 gives 16 pixels per
					// tile, so (cur + 1) << 4 is the right edge of tile cur and (cur << 4) + 8 its
					// centre.
					if ((flags & 1) != 0)
						posX = cur + 1 << 4;
					else
						posX = (cur << 4) + 8;
					Actor made = new Actor(8, 2, posX, posY >> 8, spawn);
					if ((flags & 1) != 0)
						made.flags |= 1;
					else
						made.flags &= ~1;
					GameCanvas.removeEntity(this);
					return;
				}
				if (tx > posX)
					cur--;
				else
					cur++;
			}
		}
	}

	private void updateMotion()
	{
		if (player.kind == 18954 && state == 1)
		{
			GameCanvas.removeEntity(this);
			return;
		}
		if (data[4] == 0)
			if (frozen)
				setAnimIndex(5);
			else
				setAnimIndex(0);
		int oldX = posX;
		int oldY = posY;
		// data[5..6] keep the position before this step; data[0..1] are the velocity and
		// data[2..3] the acceleration.
		data[5] = posX;
		data[6] = posY;
		if (!hasViewFlag(1))
		{
			GameCanvas.removeEntity(this);
			return;
		}
		if (frozen && timer <= 0)
		{
			// When frozen with no timer left, step and acceleration drop to a third, truncated: a
			// velocity of 10 moves 3.
			posX += data[0] / 3;
			posY += data[1] / 3;
			data[0] += data[2] / 3;
			data[1] += data[3] / 3;
		}
		else
		{
			posX += data[0];
			posY += data[1];
			data[0] += data[2];
			data[1] += data[3];
		}
		seekTarget(oldX, oldY);
	}

	// Reflects the velocity depending on the neighbouring tiles stored in data[10..18]
	private boolean bounceOff(int cellA, int cellB, int cellC)
	{
		// Cells index the row-major 3x3 grid in data[10..18], 4 being the centre. Only the second
		// branch can return false, when the vertical velocity ends up zero or positive; the
		// callers here ignore the result.
		if (data[10 + cellB] == data[10 + cellC] && data[10 + cellA] != 8)
		{
			// Division comes before multiplication, so a component below 100 becomes 0; 250 gives
			// 250 / 100 * 50 = 100, negated to -100.
			data[0] = -(data[0] / 100) * 50;
			data[1] = -(data[1] / 100) * 33;
		}
		else if (data[10 + cellB] != 8 && data[10 + cellC] == 8)
		{
			data[0] = data[0] / 100 * 50;
			data[1] = -(data[1] / 100) * 33;
			if (data[1] >= 0)
				return false;
		}
		else if (data[10 + cellB] == 8 && data[10 + cellC] != 8)
		{
			data[0] = -(data[0] / 100) * 50;
			data[1] = data[1] / 100 * 33;
		}
		else
		{
			data[0] = 0;
			data[1] = 0;
		}
		return true;
	}

	private boolean hitArea(int[] box, int hitDamage, int hitType)
	{
		boolean hit = false;
		int[] spawnData = { 2, 0, 1 };
		// For other kinds, data[9] latches, so only the first call spawns the effect and applies
		// the hit; later calls return false.
		if (kind != 1042 && kind != 1053 && kind != 1079 && kind != 1081)
		{
			new Actor(8, 2, posX >> 8, posY >> 8, spawnData);
			GameCanvas.shakeScreen(8, 8);
			if (data[9] == 1)
				return false;
			data[9] = 1;
		}
		int[] area;
		if (box == null)
		{
			// The default area reaches 0x3000, three tiles, from the centre on each side.
			area = new int[4];
			area[0] = posX - 0x3000;
			area[1] = posY - 0x3000;
			area[2] = posX + 0x3000;
			area[3] = posY + 0x3000;
		}
		else
			area = box;
		for (int idx = 0; idx < GameCanvas.actorRefCount; idx++)
		{
			Actor target = GameCanvas.actorRefs[idx];
			if (overlaps(area, target.getBounds()) && (parent != target || target.kind != 19224))
			{
				target.attacker = this;
				// The direction is 0 when the target is right of this actor and 1 otherwise.
				target.hit(hitDamage, posX < target.posX ? 0 : 1, hitType);
				target.attacker = null;
				hit = true;
			}
		}
		for (int idx = 0; idx < GameCanvas.actorCount; idx++)
		{
			Actor target = GameCanvas.actors[idx];
			if (target.kind == 14 && overlaps(area, target.getBounds()))
			{
				target.attacker = this;
				target.hit(hitDamage, posX < target.posX ? 0 : 1, hitType);
				target.attacker = null;
				hit = true;
			}
			else if (target.kind == 23 && overlaps(area, target.getBounds()))
			{
				target.hit(hitDamage, 0, hitType);
				hit = true;
			}
			else if (target.kind == 1046 && overlaps(area, target.getBounds()) && target.state == 0)
			{
				target.hit(hitDamage, 0, hitType);
				hit = true;
			}
			else if (target.kind == 1045 && overlaps(area, target.getBounds()) && target.state == 0 && GameCanvas.categoryType != 0 && GameCanvas.categoryType != 1)
			{
				target.attacker = this;
				target.hit(hitDamage, 0, hitType);
				hit = true;
				target.attacker = null;
			}
		}
		if (!frozen && (!GameCanvas.cinematicMode || GameCanvas.allowSpecial))
		{
			// The player is tested against the default area shrunk to 0x2000 on each side; a
			// passed box is left as it is.
			if (box == null)
			{
				area[0] += 0x1000;
				area[1] += 0x1000;
				area[2] -= 0x1000;
				area[3] -= 0x1000;
			}
			if (overlaps(area, player.getBounds()))
			{
				if (parent == player)
					hitDamage /= 5;
				player.hit(hitDamage, posX < player.posX ? 0 : 1, hitType);
				hit = true;
			}
			if ((kind == 1042 || kind == 1053) && hit)
			{
				spawnData[0] = 1;
				new Actor(8, 2, posX >> 8, posY >> 8, spawnData);
			}
			return hit;
		}
		return hit;
	}

	private void hitAround(int overlapDamage)
	{
		int[] box = getBounds();
		for (int idx = 0; idx < GameCanvas.actorRefCount; idx++)
		{
			Actor target = GameCanvas.actorRefs[idx];
			if (overlaps(box, target.getBounds()))
			{
				target.attacker = this;
				target.hit(overlapDamage, posX < target.posX ? 0 : 1, 6);
				target.attacker = null;
			}
		}
		for (int idx = 0; idx < GameCanvas.actorCount; idx++)
		{
			Actor target = GameCanvas.actors[idx];
			if (target.kind == 14 && overlaps(box, target.getBounds()))
			{
				target.attacker = this;
				target.hit(overlapDamage, posX < target.posX ? 0 : 1, 6);
				target.attacker = null;
			}
			else if (target.kind == 23 && overlaps(box, target.getBounds()))
				target.hit(overlapDamage, 0, 6);
		}
		if (!frozen && (!GameCanvas.cinematicMode || GameCanvas.allowSpecial))
			if (overlaps(box, player.getBounds()))
				player.hit(overlapDamage, posX < player.posX ? 0 : 1, 6);
	}

	private void updateGrenade()
	{
		int oldX = posX;
		int oldY = posY;
		// seekTarget accepts this bit in place of hasViewFlag(1) when choosing targets.
		flags |= 0x40000000;
		// Speed test on velocities shifted down by 6 so the squares stay small. An x velocity of
		// 320 gives 5 * 5 = 25, which is at most 32, so the actor counts as stopped and data[8]
		// starts counting.
		if (data[9] != 0 || (data[1] >> 6) * (data[1] >> 6) + (data[0] >> 6) * (data[0] >> 6) <= 32)
		{
			data[8]++;
			if (data[5] == 11)
			{
				if (currentAnimIndex == 11)
				{
					setAnimIndex(12);
					GameCanvas.setAudioTrack(20);
					data[8] = 0;
					return;
				}
				hitAround(7);
				if (data[8] >= animation.getFrameCount(currentAnimIndex))
				{
					GameCanvas.removeEntity(this);
					if (GameCanvas.cameraTarget == this)
						GameCanvas.cameraTarget = null;
				}
			}
			else
			{
				// After stopping, ticks 0 to 11 animate, tick 12 explodes once if data[9] is still
				// 0, and tick 16 removes the actor.
				if (data[8] < 12)
				{
					setAnimIndex(6);
					return;
				}
				if (data[8] == 12 && data[9] == 0)
				{
					GameCanvas.setAudioTrack(26);
					hitArea(null, 35, 6);
					return;
				}
				if (data[8] == 16)
				{
					GameCanvas.removeEntity(this);
					if (GameCanvas.cameraTarget == this)
						GameCanvas.cameraTarget = null;
				}
			}
			return;
		}
		posX += data[0];
		posY += data[1];
		// Sample the 3x3 tiles around the new position into data[10..18]
		int tileX = posX >> 0xc;
		int tileY = posY >> 0xc;
		for (int dy = -1; dy <= 1; dy++)
		{
			for (int dx = -1; dx <= 1; dx++)
			{
				int tile;
				// Cells off the map (-1) count as 8.
				if ((tile = tileAt(tileX + dx, tileY + dy)) == -1)
					tile = 8;
				// A kind-4 cell counts as 8 when both horizontal neighbours of the centre cell are
				// 8; the test uses the centre row whatever dx and dy are.
				if (tile == 4 && tileAt(tileX + 1, tileY) == 8 && tileAt(
						tileX - 1, tileY) == 8)
					tile = 8;
				// (-1, -1) goes to data[10], the centre to data[14] and (1, 1) to data[18].
				data[10 + (1 + dy) * 3 + (1 + dx)] = tile;
			}
		}
		// data[14] is the centre cell, the one the new position lies in.
		if (data[14] == 8)
		{
			if (parent == player)
			{
				if (data[11] == 8)
				{
					GameCanvas.setAudioTrack(20);
					hitArea(null, 35, 6);
					GameCanvas.removeEntity(this);
				}
				else
					data[9] = 1;
			}
			else if (data[0] > 0)
			{
				if (data[1] > 0)
				{
					bounceOff(0, 1, 3);
				}
				else if (data[1] < 0)
				{
					bounceOff(6, 7, 3);
				}
				else
				{
					data[0] = -(data[0] / 100) * 50;
					data[1] = -(data[1] / 100) * 33;
				}
			}
			else if (data[0] < 0)
			{
				if (data[1] > 0)
				{
					bounceOff(2, 1, 5);
				}
				else if (data[1] < 0)
				{
					bounceOff(8, 7, 5);
				}
				else
				{
					data[0] = -(data[0] / 100) * 50;
					data[1] = data[1] / 100 * 33;
				}
			}
			else
			{
				data[0] = data[0] / 100 * 50;
				data[1] = -(data[1] / 100) * 33;
			}
		}
		else
		{
			int[] box = getBounds();
			int[] otherBox;
			for (int idx = 0; idx < GameCanvas.actorCount; idx++)
			{
				Actor other = GameCanvas.actors[idx];
				otherBox = other.getBounds();
				if (other.kind == 1050)
				{
					otherBox[0] += 0x1000;
					otherBox[2] -= 0x1000;
					if (overlaps(box, otherBox))
					{
						if (parent == player)
						{
							GameCanvas.setAudioTrack(20);
							hitArea(null, 35, 6);
							GameCanvas.removeEntity(this);
						}
						else
						{
							// crossingY holds the y at which the straight path from the old position
							// reaches otherBox[0]; the shifts 2 + 2 - 4 cancel, so it is oldY - dy
							// * (oldX - otherBox[0]) / dx.
							int crossingY;
							if (oldX - posX >> 4 != 0)
								crossingY = oldY - (oldY - posY >> 2) * (oldX - otherBox[0]
										>> 2) / (oldX - posX >> 4);
							else
								crossingY = oldY;
							// A crossing below otherBox[1] puts the actor on top of the box with a
							// vertical bounce; otherwise it is pushed out sideways with a
							// horizontal bounce.
							if (crossingY < otherBox[1])
							{
								posY -= box[3] - otherBox[1];
								data[0] = data[0] / 100 * 50;
								data[1] = -(data[1] / 100) * 33;
							}
							else
							{
								if (oldX < posX)
									posX += otherBox[0] - box[2];
								else
									posX += otherBox[2] - box[0];
								data[0] = -(data[0] / 100) * 50;
								data[1] = data[1] / 100 * 33;
							}
						}
					}
					// Undoes the 0x1000 horizontal shrink, so otherBox ends with the values
					// getBounds returned.
					otherBox[0] -= 0x1000;
					otherBox[2] += 0x1000;
				}
				else if (other.kind == 1045 || other.kind == 1046)
				{
					if (overlaps(box, otherBox) && other.state == 0)
					{
						if (parent == player)
						{
							GameCanvas.setAudioTrack(20);
							hitArea(null, 35, 6);
							GameCanvas.removeEntity(this);
						}
						else if (oldX < other.posX)
						{
							posX -= otherBox[0] - posX;
							data[0] = -(data[0] / 100) * 50;
							data[1] = data[1] / 100 * 33;
						}
						else
						{
							posX -= otherBox[2] - posX;
							data[0] = -(data[0] / 100) * 50;
							data[1] = data[1] / 100 * 33;
						}
					}
				}
				else if (parent == player)
				{
					if (other.kind == 14 && overlaps(box, other.getBounds()))
					{
						GameCanvas.setAudioTrack(20);
						hitArea(null, 35, 6);
						GameCanvas.removeEntity(this);
					}
					else if (other.kind == 19211)
					{
						int[] enemyBox;
						(enemyBox = other.getBounds())[0] = other.posX - 0x1000;
						enemyBox[2] = other.posX + 0x1000;
						if ((other.flags & 0x00020000) != 0)
							enemyBox[1] = enemyBox[3] - 8192;
						if (overlaps(box, enemyBox))
						{
							GameCanvas.setAudioTrack(20);
							hitArea(null, 35, 6);
							GameCanvas.removeEntity(this);
						}
					}
				}
			}
		}
		// Acceleration is added every step, then the vertical velocity is clamped to plus or minus
		// 4096.
		data[1] += data[3];
		if (data[1] > 4096)
			data[1] = 4096;
		if (data[1] < -4096)
			data[1] = -4096;
		data[7]++;
	}

    /** Handles removal, player hits and attachment to the player. */
    private void checkRemoval() {
        // Remove if data[1] == 0 and entity's anim cycle is done
        if (data[1] == 0 && isFinished()) {
            // Clears the player's link before removal so the player does not keep pointing at a
            // removed entity.
            if (player.parent == this) player.parent = null;
            GameCanvas.removeEntity(this);
            return;
        }

        if (currentAnimIndex == 18 || currentAnimIndex == 20) {
            if (hasViewFlag(4) && currentAnimIndex == 20 && frameIndex == 8) {
                GameCanvas.shakeScreen(8, 8);
            }
            if (currentAnimIndex == 20) {
                if (overlaps(getBounds(), player.getBounds())) {
                    player.hit(5, posX < player.posX ? 0 : 1, 6);
                }
            } else {
                // The hit area extends 1024 units to each side and 2048 above posY.
                int[] hitbox = new int[4];
                hitbox[0] = posX - 1024;
                hitbox[2] = posX + 1024;
                hitbox[1] = posY - 2048;
                hitbox[3] = posY;
                if (overlaps(hitbox, player.getBounds())) {
                    player.hit(5, posX < player.posX ? 0 : 1, 13);
                }
            }
        }

        // Only data arrays longer than two carry the mode in data[2]. Shorter ones skip this
        // block.
        if (data.length > 2) {
            if (data[2] == 2) posY += 2048;
            if (data[2] == 0) {
                posY -= GameCanvas.cursorIndex2;
                // While attached, the entity copies the player's position, overriding the offset
                // applied just above.
                if (this == player.parent) {
                    posY = player.posY;
                    posX = player.posX;
                    if (player.state == 2) {
                        player.parent = null;
                        GameCanvas.removeEntity(this);
                        return;
                    } else if (player.state == 4) {
                        setAnimIndex(5 + GameCanvas.nextRandom() % 3);
                    } else if (player.currentAnimIndex == 2 || player.currentAnimIndex == 10) {
                        setAnimIndex(3);
                        if ((player.flags & 1) == 0) flags &= ~1;
                        else flags |= 1;
                    } else {
                        setAnimIndex(3);
                        flags &= ~1;
                    }
                }
            }
        }

        // Anything without flag 1 is removed at the end of its tick unless it is one of the two
        // hit animations.
        if (!hasViewFlag(1) && currentAnimIndex != 18 && currentAnimIndex != 20) {
            GameCanvas.removeEntity(this);
        }
    }

    /** Drift flying/falling effect. */
    private void updateDrift() {
        // Once below the line in data[0] while moving down, data[3] picks the rebound speed. The
        // line itself moves halfway toward posY, so data[0] = 1000 and posY = 1200 gives 1100.
        if (posY > data[0] && data[2] > 0) {
            // With no rebounds left the actor stops moving. Counting from 0, it is removed on the
            // 50th tick, when data[3] reaches -50.
            if (data[3] <= 0) {
                data[3]--;
                if (data[3] == -50) {
                    GameCanvas.removeEntity(this);
                }
                return;
            }
            if (data[3] == 3) {
                data[2] = -256;
            } else if (data[3] == 2) {
                data[2] = -512;
            } else {
                data[2] = -1024;
            }

            data[3]--;
            data[0] = (posY + data[0]) >> 1;
        }

        if ((flags & 1) == 0) {
            posX -= data[1];
        } else {
            posX += data[1];
        }
        posY += data[2];
        // Gravity adds 512 to the vertical speed after each move.
        data[2] += 512;
    }

    /** Trigger-linked entity logic. */
    private void updateType1076() {
        if (data[0] == 0) {
            // Arms only while the player's data[26] is clear. The player then records this
            // groupId, so one trigger at a time is linked.
            if (GameCanvas.abs(player.posY - posY) < 5120
                && GameCanvas.abs(posX - player.posX) < 8192
                && player.data[26] == 0) {

                player.data[26] = 1;
                player.data[27] = groupId;
                timer = 2;
            }
        } else if (timer == 0) {
            mode = 1;
            return;
        } else if (timer < -10) {
            data[0] = 0;
            mode = 3;
        }
    }

    /** Trigger linked entities. */
    private boolean triggerLinked() {
        // Only the first button whose groupId matches data[27] is set. Later matches are left
        // alone.
        if (data[26] == 0) return false;
        for (int i = 0; i < GameCanvas.buttonCount; i++) {
            Actor other;
            if ((other = GameCanvas.buttons[i]).groupId == data[27]) {
                other.data[0] = 1;
                break;
            }
        }
        flags &= ~0x10000;
        startAction(143, 4);
        return true;
    }

    private void updateLogic() {
        // data[21] survives only in states 7, 8, 11 and 15. State 15 counts it up while firing.
        if (state != 11 && state != 7 && state != 8 && state != 15) {
            data[21] = 0;
        }
        if (attackCooldown > 0) attackCooldown--;
        if (cycleB > 0) cycleB--;

        findNearestActors(true);
        if (frozen && currentAnimIndex != 101) {
            resetSpeedPenalty();
        }

        // While healthDrainTimer runs it drains 4 health each time it reaches zero, then rearms at 50. Every
        // tenth tick in between only requests a redraw. Health below zero leaves through
        // startDeath before the state switch; exactly zero is handled by the fall check further
        // down.
        if (healthDrainTimer > 0) {
            healthDrainTimer--;
            if (healthDrainTimer == 0) {
                healthDrainTimer = 50;
                health -= 4;
                GameCanvas.redrawFlags |= 0x20000;
                if (health < 0 && state != 2) {
                    startDeath(1, -1);
                    return;
                }
            } else if (healthDrainTimer % 10 == 0) {
                GameCanvas.healthRedrawPending = true;
                GameCanvas.redrawFlags |= 0x20000;
            }
        }

        // The reset completes only when neither blocker's parent is kind 17420 or 17421, the
        // animation timer has run out and categoryIndex is not 12.
        if (GameCanvas.cameraReset && (frontTarget == null || frontTarget.parent == null
                                       || frontTarget.parent.kind != 17421 && frontTarget.parent.kind != 17420)
            && (rearTarget == null || rearTarget.parent == null
                || rearTarget.parent.kind != 17421 && rearTarget.parent.kind != 17420)
            && GameCanvas.arenaTimer <= 0 && GameCanvas.categoryIndex != 12) {
            GameCanvas.cameraReset = false;
            GameCanvas.letterboxPhase = 3;
        }

        // These bits are set again every tick. The clear of 0x18000 below must come after this,
        // and the 0x10000 set for animation 119 after that, or those states would keep the wrong
        // bits.
        flags |= 0xc2008000;
        if (state == 4 || state == 11 || state == 12 || data[9] == 1
            || data[22] == 1) {
            flags &= ~0x18000;
        }
        if (currentAnimIndex == 119) flags |= 0x10000;

        if (currentAnimIndex == 9 || currentAnimIndex == 16) {
            // When animation 16 is held by either key set's 0x900 bits, the crouch bit is kept and
            // the animation drops back to 9. Otherwise bit 1 of either key set fires the combo
            // kill.
            if ((GameCanvas.heldKeys & 0x900) == 0 && (GameCanvas.justPressedKeys & 0x900) == 0 || currentAnimIndex != 16) {
                if ((GameCanvas.heldKeys & 1) != 0 || (GameCanvas.justPressedKeys & 1) != 0) {
                    triggerComboKill();
                }
            } else {
                flags |= 0x20000;
                setAnimIndex(9);
            }


            // Nothing below runs until the current animation finishes.
            if (!isFinished()) return;

            if (state == 10 && updateWalking(true)) return;
        }

        // Death starts when health is at or below zero, or the tile row is at least three past the
        // map height. With mapHeight 20, row 23 triggers it. Health is forced to 0 before the fall
        // begins.
        if (state != 2 && state != 4 && currentAnimIndex != 133
            && currentAnimIndex != 89 && currentAnimIndex != 90 && currentAnimIndex != 119
            && (health <= 0
                || (posY >> 12) - 3 >= GameCanvas.mapHeight)) {
            health = 0;
            startFall(133, 2, false);
        }

        switch (state) {
            case 1:

                updateStanding();
                break;
            case 2:

                updateDead();
                break;
            case 3:

                updateMove();
                break;
            case 4:

                updateFall();
                break;
            case 5:

                updateIdle();
                break;
            case 6:

                updateWalk();
                break;
            case 7:

                updateBrake();
                break;
            case 8:

                updateCrouch();
                break;
            case 9:

                updateByPhase();
                break;
            case 10:

                updateLedgeHang();
                break;
            case 11:

                updateClimbing();
                break;
            case 12:

                startClimbing();
                break;
            case 15:

                updateSpawnState();
        }
    }

    private boolean cycleWeapon() {
        if (bonusPending) return false;
        boolean found = false;

        int slot = data[5];
        while(!found) {
            // Slots step 1, 2, 4, then wrap to 1, so 4 becomes 8 and resets to 1. The loop exits
            // only once a slot is accepted, so data[6] must hold at least one slot that passes the
            // tests below.
            if ((slot <<= 1) > 4) {
                slot = 1;
            }
            // Slot 1 needs only its bit in data[6]. Slot 2 also needs data[13] > 0, and slot 4
            // needs data[14] > 0.
            if ((data[6] & slot) != 0 && (slot != 2 || data[13] > 0)
                && (slot != 4 || data[14] > 0)) {
                GameCanvas.redrawFlags |= 0xffff0000;
                data[5] = slot;
                found = true;
            }
        }
        return found;
    }

    private boolean tryGrab() {

        // No grab while either blocker is within three tiles.
        if ((rearTarget != null && GameCanvas.abs(posX - rearTarget.posX) <= 12288)
            || (frontTarget != null && GameCanvas.abs(posX - frontTarget.posX) <= 12288)) {
            return false;
        }

        for (int i = 0; i < GameCanvas.bomberCount; i++) {
            Actor other;
            // A grab target has flag 4, is in state 0, is under one tile away vertically, and lies
            // within three tiles on the side selected by flags bit 0.
            if ((other = GameCanvas.bombers[i]).hasViewFlag(4) && GameCanvas.abs(posY - other.posY) < 4096
                && other.state == 0
                && ((flags & 1) == 0 && posX < other.posX && other.posX < posX + 12288
                    || (flags & 1) != 0
                    && posX > other.posX && other.posX > posX - 12288)) {

                startFall(125, state, false);
                other.attacker = null;
                // Passes this actor's flags with bit 0 flipped.
                other.hit(9, flags ^ 1, 7);
                return true;
            }
        }
        return false;
    }

    private boolean tryCharge() {
        if (GameCanvas.categoryType != 2) return false;
        if ((rearTarget == null || GameCanvas.abs(posX - rearTarget.posX) > 12288)
            && (frontTarget == null
                || GameCanvas.abs(posX - frontTarget.posX) > 12288)) {
            for (int i = 0; i < GameCanvas.fighterCount; i++) {
                Actor other;
                if ((other = GameCanvas.fighters[i]).hasViewFlag(4) && GameCanvas.abs(posY
                                                                - other.posY) < 4096
                    && other.state == 0
                    && ((flags & 1) == 0 && posX < other.posX && other.posX < posX + 12288
                        || (flags & 1) != 0
                        && posX > other.posX && other.posX > posX - 12288)) {
                    startAction(173, state);
                    other.attacker = null;
                    chargeTarget = other;
                    return true;
                }
            }
        }
        return false;
    }



    private boolean tryAttack() {
        // Order decides priority: grab, charge, ranged target, the frontTarget cases, rearTarget, then
        // overlaps. The first success ends the attempt.
        if (tryGrab()) return true;

        if (tryCharge()) return true;

        Actor nearest = null;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor other;
            // A kind-14 target must be above this actor by less than 16384 (four tiles). It may be
            // up to four tiles away on x when isFacing holds, otherwise under one tile. The
            // closest on x wins.
            if ((other = GameCanvas.actors[i]).kind == 14 && other.state != 3 && other.state != 8
                && other.state != 9 && (posY > other.posY && other.posY > posY - 16384)
                && (isFacing(other)
                    && GameCanvas.abs(posX - other.posX) < 16384
                    || !isFacing(other) && GameCanvas.abs(posX - other.posX)
                    < 4096) && (nearest == null || GameCanvas.abs(other.posX - posX) < GameCanvas.abs(nearest.posX - posX))) {

                nearest = other;
            }
        }

        if (nearest != null) {
            // Positions shifted right by 12 give tile columns, so 4096 units are one tile and the
            // 12288 ranges used here span three tiles.
            int xMin = nearest.posX >> 12;
            int xMax = posX >> 12;
            if (xMax < xMin) {
                int swap = xMin;
                xMin = xMax;
                xMax = swap;
            }

            // stays true while no tile or actor lies between this actor and the target
            boolean pathClear = true;
            // Scans every tile column from xMin to xMax inclusive, on the target's tile row. A
            // column whose tile passes isWallKind ends the search.
            for (int x = xMin; x <= xMax; x++) {
                if (isWallKind(tileAt(x, nearest.posY >> 12))) {
                    pathClear = false;
                    break;
                }
            }

            for (int i = 0; i < GameCanvas.bomberCount && pathClear; i++) {
                Actor other;
                // Subtraction binds tighter than the shift, so each factor is a distance shifted
                // right by 4. The product is negative only when the other actor sits strictly
                // between this actor and the target on x. Shifting first keeps the product
                // smaller. Gaps under 16 units shift to zero and never count as blocking.
                if (((other = GameCanvas.bombers[i]).posX - posX >> 4)
                    * (other.posX - nearest.posX >> 4)
                    < 0 && GameCanvas.abs(other.posY - posY) < 4096) {
                    pathClear = false;
                }
            }

            for (int i = 0; i < GameCanvas.fighterCount && pathClear; i++) {
                Actor other;
                if (((other = GameCanvas.fighters[i]).posX - posX >> 4)
                    * (other.posX - nearest.posX >> 4)
                    < 0 && GameCanvas.abs(other.posY - posY) < 4096) {
                    pathClear = false;
                }
            }

            if (pathClear) {
                nearest.state = 6;
                if (posX < nearest.posX) {
                    nearest.flags &= ~1;
                    flags &= ~1;
                } else {
                    nearest.flags |= 1;
                    flags |= 1;
                }
                nearest.data[5] = 512;
                nearest.data[4] = 4096;
                nearest.timer = 2;
                startAction(122, state);
                return true;
            }
        }

        if (frontTarget != null && frontTarget.state != 13 && GameCanvas.abs(posX - frontTarget.posX) <= 12288
            && frontTarget.data[12] != 1 && data[10] == 1 && (frontTarget.flags & 131072) == 0
            && frontTarget.isFacing(this)
        ) {
            if (isClearAt(posX + ((flags & 1) == 0 ? 12288 : -12288), frontTarget.posY)) {
                frontTarget.posX = posX + ((flags & 1) == 0 ? 12288 : -12288);
            }

            startAction(59, state);
            frontTarget.startFall(55, 2, false);
            return true;
        }

        if (frontTarget != null && !frontBlocked && GameCanvas.abs(posX - frontTarget.posX) <= 12288
            && frontTarget.state != 13 && frontTarget.state != 0) {
            if (frontTarget.isFacing(this)) {
                flags &= ~131072;
                if (frontTarget.state == 7 && frontTarget.subState == 5) {
                    if (frontTarget.frameIndex <= 4) {
                        startAction(93, state);
                        frontTarget.startFall(81, 2, false);
                        return true;
                    }
                } else {
                    if (!rearBlocked && isClearAt(frontTarget.posX - ((flags & 1) == 0 ? 12288 : -12288), posY)) {
                        posX = frontTarget.posX - ((flags & 1) == 0 ? 12288 : -12288);
                    } else if (isClearAt(posX + ((flags & 1) == 0 ? 12288 : -12288), frontTarget.posY)) {
                        frontTarget.posX = posX + ((flags & 1) == 0 ? 12288 : -12288);
                    }

                    comboActive = true;
                    attackPending = false;
                    frontTarget.comboActive = true;
                    frontTarget.attackPending = false;

                    startAction(152, state);
                    frontTarget.data[32] = 1;
                    frontTarget.startFall(138, 1, true);
                }
            } else {
                flags &= ~131072;
                if (!rearBlocked && isClearAt(frontTarget.posX - ((flags & 1) == 0 ? 8704 : -8704), posY)) {
                    posX = frontTarget.posX - ((flags & 1) == 0 ? 8704 : -8704);
                } else {
                    frontTarget.posX = posX + ((flags & 1) == 0 ? 8704 : -8704);
                }

                if (frontTarget.state == 12) {
                    startAction(127, state);

                    if (frontTarget.isFacing(this)) {
                        frontTarget.flags ^= 1;
                    }

                    frontTarget.startFall(124, 2, true);
                } else {
                    startAction(54, state);

                    if (frontTarget.isFacing(this)) {
                        frontTarget.flags ^= 1;
                    }

                    frontTarget.startFall(54, 2, true);
                }
            }
            return true;
        }

        if (rearTarget != null && !rearBlocked && GameCanvas.abs(posX - rearTarget.posX) <= 12288
            && rearTarget.state != 0 && rearTarget.isFacing(this)) {
            if (!frontBlocked && isClearAt(rearTarget.posX + ((flags & 1) == 0 ? 12800 : -12800), posY)) {
                posX = rearTarget.posX + ((flags & 1) == 0 ? 12800 : -12800);
            } else if (isClearAt(posX - ((flags & 1) == 0 ? 12800 : -12800), rearTarget.posY)) {
                rearTarget.posX = posX - ((flags & 1) == 0 ? 12800 : -12800);
            }

            flags &= ~131072;
            flags ^= 1;
            startAction(60, 1);
            rearTarget.startFall(52, 2, true);
            return true;
        }

        if (frontTarget == null || frontTarget.state == 2 || !frontTarget.hasViewFlag(4)) {
            int[] myBounds = getBounds();

            for (int i = 0; i < GameCanvas.switchCount; i++) {
                Actor other;
                if ((other = GameCanvas.switches[i]).state == 1 && overlaps(myBounds, other.bounds)) {
                    parent = other;
                    startAction(37, 1);
                    return true;
                }
            }

            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Actor other;
                if ((other = GameCanvas.actors[i]).kind == 1040 && other.state == 0
                    && overlaps(myBounds, other.bounds) && other.subState != 5) {
                    startAction(110, 1);
                    GameCanvas.setAudioTrack(19);
                    other.setAnimIndex(2);
                    other.state = 1;
                    return true;
                }
                if (other.kind == 23 && other.currentAnimIndex == 22
                    && overlaps(myBounds, other.bounds)) {
                    startAction(110, 1);
                    GameCanvas.setAudioTrack(16);
                    if (other.timer < 0) {
                        other.timer = 6;
                    }
                    return true;
                }
            }
        }

        return false;
    }

    private void startAttack() {
        if (tryAttack()) {
            // These animations come from grabs, ranged targets and object interactions. They do
            // not count toward the hit counters or the combo.
            if (currentAnimIndex != 122 && currentAnimIndex != 37 && currentAnimIndex != 110 && currentAnimIndex != 125) {
                GameCanvas.bonusCount++;
                GameCanvas.correctCount++;
                GameCanvas.attemptCount++;
                increaseCombo();
            }
        } else {
            boolean crouched = (flags & 131072) != 0;
            if (currentAnimIndex == 146) {
                // Animation 146 clears the crouch bit for this action. data[34] remembers to
                // restore it when the action finishes.
                data[34] = 1;
                crouched = false;
                flags &= ~131072;
            } else {
                data[34] = 0;
            }

            if (state == 15) {
                data[21]++;
            } else {
                data[21] = 0;
            }

            int anim;
            if (data[5] == 4) {
                if (crouched) {
                    anim = 5;
                } else {
                    anim = 0;
                }
            } else if (bonusPending) {
                if (crouched) {
                    anim = 155;
                } else {
                    anim = 156;
                }
            } else if (data[5] == 2) {
                if (crouched) {
                    anim = 161;
                } else {
                    anim = 159;
                }
            } else if (crouched) {
                anim = 11;
            } else {
                anim = 15;
            }

            setAnimIndex(anim);
            // Each slot gets its own hold time in state 15. A slot with nothing to spend returns
            // straight to standing.
            if (data[5] == 1) {
                timer = 4;
                state = 15;
            } else if (data[5] == 2 && (data[13] > 0 || bonusPending)) {
                timer = 2;
                state = 15;
            } else if (data[5] == 4 && data[14] > 0) {
                timer = 20;
                state = 15;
            } else {
                state = 1;
            }

            // Arms exactly one shot for the coming firing frame.
            data[24] = 1;
            data[30] = 0;
            GameCanvas.shotFlash = false;
        }

    }

    private void updateSpawnState() {
        boolean crouched = (flags & 131072) != 0;
        if (data[30] == 1) {
            data[30] = 0;
            GameCanvas.shotFlash = false;
        }

        if (data[24] == 1) {
            int anim;
            if (data[5] == 4) {
                for (int i = 0; i < GameCanvas.fighterCount; i++) {
                    Actor other;
                    // Any fighter in range that is not in state 4 and for which
                    // player.isFacing holds cancels the heavy shot and drops back to standing.
                    if ((other = GameCanvas.fighters[i]).state != 4 && player.isFacing(other)
                        && GameCanvas.abs(posX - other.posX) < 8192
                        && GameCanvas.abs(posY - other.posY) < 4096) {
                        state = 1;
                        setAnimIndex(0);
                        return;
                    }
                }

                if (crouched) {
                    anim = 151;
                } else {
                    anim = 94;
                }
            } else if (data[5] == 2) {
                if (bonusPending) {
                    if (crouched) {
                        anim = 155;
                    } else {
                        anim = 156;
                    }
                } else if (crouched && canStand(true)) {
                    anim = 161;
                } else if (crouched) {
                    anim = 161;
                } else {
                    anim = 159;
                }
            } else if (crouched && canStand(true)) {
                anim = 12;
            } else if (crouched) {
                anim = 8;
            } else {
                anim = 14;
            }

            setAnimIndex(anim);
            // Each slot fires on one frame of its animation with frameTimer 0. data[24] is cleared
            // after firing, so one cycle gives one shot.
            if (frameIndex == 6 && frameTimer == 0 && data[5] == 4) {
                if (crouched && !canStand(true)) {
                    return;
                }

                GameCanvas.shakeScreen(8, 8);
                GameCanvas.setAudioTrack(27);
                int[] shotData = {(flags & 1) != 0 ? -2048 : 2048, -1536, 0, 512, 11, 11};
                int spawnX = (posX >> 8) + ((flags & 1) != 0 ? -32 : 32);
                // Spawn coordinates are in posY >> 8 units. Standing gives posY >> 8 minus 30,
                // crouched minus 20.
                int spawnY = (posY >> 8) + 7;
                if (crouched) {
                    spawnY -= 27;
                } else {
                    spawnY -= 37;
                }
                Actor projectile = new Actor(28, 9, spawnX, spawnY, shotData);
                data[24] = 0;
                GameCanvas.registerEntity(projectile);
                projectile.parent = this;
                projectile.flags |= flags & 1;
                data[14]--;
                // When slot 4 is empty it falls back to slot 2 if that is enabled and loaded,
                // otherwise to slot 1.
                if (data[14] <= 0) {
                    if ((data[6] & 2) != 0 && data[13] > 0) {
                        data[5] = 2;
                    } else {
                        data[5] = 1;
                    }
                }

                GameCanvas.redrawFlags |= 0xffff0000;
            } else if (frameIndex == 0 && frameTimer == 0 && data[5] == 1) {
                GameCanvas.setAudioTrack(10);
                int spawnY = posY >> 8;
                if (crouched) {
                    spawnY -= 21;
                } else {
                    spawnY -= 31;
                }

                int spawnX = (posX >> 8) + ((flags & 1) != 0 ? -20 : 20);
                Actor shell = new Actor(17, -1, spawnX, spawnY, new int[]{
                        posY + 1792});
                shell.flags |= flags & 1;
                spawnX = findSolidTileX((posX >> 8)
                                        + ((flags & 1) != 0 ? 12 : -12),
                                        spawnY);
                int[] shotData = {(flags & 1) != 0 ? -9216 : 9216, 0, 0, 0, 0, 0, 0};
                shotData[4] = 0;
                Actor shot = new Actor(7, 9, spawnX, spawnY, shotData);
                data[24] = 0;
                if (!bonusPending) {
                    GameCanvas.attemptCount++;
                }

                shot.flags |= flags & 1;
                shot.parent = this;
                shot.activate();
                if (!GameCanvas.lightsOn) {
                    data[30] = 1;
                    GameCanvas.shotFlash = true;
                }
            } else if (frameIndex == 1 && frameTimer == 0 && data[5] == 2) {
                // During a bonus this slot spends nothing and spawns nothing, but still sets the
                // frame skip below.
                if (!bonusPending) {
                    GameCanvas.setAudioTrack(11);
                    data[13]--;
                    if (data[13] == 0) {
                        data[5] = 1;
                    }

                    GameCanvas.redrawFlags |= 0xffff0000;
                    int[] smokeData;
                    (smokeData = new int[3])[0] = 80;
                    smokeData[1] = flags & 1;
                    smokeData[2] = 1000;
                    if (crouched) {
                        smokeData[0] = 81;
                    }

                    new Actor(9, 0, posX >> 8, (posY >> 8) + 7, smokeData);
                    int spawnY = posY >> 8;
                    if (crouched) {
                        spawnY -= 21;
                    } else {
                        spawnY -= 31;
                    }

                    int shotX = findSolidTileX((posX >> 8)
                                               + ((flags & 1) != 0 ? 8 : -8),
                                               spawnY);
                    int[] shotData = {(flags & 1) != 0 ? -8192 : 8192, 0, 0, 0, 0, 0, 0};
                    shotData[4] = 1;
                    Actor shot = new Actor(7, 9, shotX, spawnY, shotData);
                    if (!bonusPending) {
                        GameCanvas.attemptCount++;
                    }

                    data[24] = 0;
                    shot.flags |= flags & 1;
                    shot.parent = this;
                    shot.activate();
                }

                if (!GameCanvas.lightsOn) {
                    data[30] = 1;
                    GameCanvas.shotFlash = true;
                }
            }
        }

        // On the last frame an exhausted slot falls back to slot 1 before returning to standing.
        if (isFinished()) {
            if (data[5] == 4 && data[14] <= 0) {
                data[5] = 1;
                GameCanvas.redrawFlags |= 0xffff0000;
            } else if (data[5] == 2 && data[13] <= 0 && !bonusPending) {
                data[5] = 1;
                GameCanvas.redrawFlags |= 0xffff0000;
            }

            state = 1;
            if (data[34] == 1) {
                flags |= 131072;
                data[34] = 0;
            }
        }

    }

    /**
     * Hook run on a type-7 shot just after it is made: it runs the shot's first tick at once, as
     * the kind-7 pass of the frame loop would, so a target at point blank is hit before it moves.
     */
    private void activate() {
        update();
    }

    private void updateStanding() {
        if (!updateWalking(true)) {
            // Forced crouch when there is no room to stand.
            if ((flags & 131072) == 0 && !canStand(true)) {
                flags |= 131072;
            }

            if ((flags & 131072) != 0) {
                if (data[10] == 1) {
                    setAnimIndex(146);
                } else if (currentAnimIndex != 149) {
                    if (data[5] == 2) {
                        setAnimIndex(160);
                    } else {
                        setAnimIndex(5);
                    }
                }

                handleControls();
            } else {
                if (data[5] == 2) {
                    setAnimIndex(157);
                } else {
                    if (healthDrainTimer > 0) {
                        // data[31] rises only while healthDrainTimer runs and is reset only after animation
                        // 174 ends, so it accumulates across separate runs.
                        data[31]++;
                    }

                    if (data[31] >= 60) {
                        setAnimIndex(174);
                    }

                    if (currentAnimIndex == 174) {
                        if (isFinished()) {
                            setAnimIndex(0);
                            data[31] = 0;
                        }
                    } else {
                        setAnimIndex(0);
                    }
                }

                handleControls();
            }
        }
    }

/**
 * Reads held keys and starts at most one action, returning true when it handled the tick.
 * crouchedAtEntry is captured at entry, so flag changes below do not switch branches within the same
 * call. The first matching input wins, in the order fire, combo key, weapon key, dash forward,
 * dash back, jump, then the walk or run inputs.
 */
private boolean handleControls() {
        int crouchedAtEntry = ((this.flags & 0x20000) != 0) ? 1 : 0;
        boolean fireHeld = ((GameCanvas.heldKeys & 0x4020) != 0);
        boolean comboKeyHeld = ((GameCanvas.heldKeys & 0x1) != 0);
        boolean weaponKeyPressed = ((GameCanvas.justPressedKeys & 0x40000) != 0);
        boolean upPressed = ((GameCanvas.justPressedKeys & 0x404) != 0);
        boolean downPressed = ((GameCanvas.justPressedKeys & 0x900) != 0);
        boolean downHeld = ((GameCanvas.heldKeys & 0x900) != 0);
        boolean forwardHeld = forwardKeyHeld();
        boolean backPressed = backKeyPressed();
        boolean blockedForward = isBlocked(GameCanvas.justPressedKeys, this.flags);
        boolean blockedBack = isBlocked(GameCanvas.justPressedKeys, this.flags ^ 0x1);
        boolean edgeForward = blocksSide(GameCanvas.justPressedKeys, this.flags);
        boolean edgeBack = blocksSide(GameCanvas.justPressedKeys, this.flags ^ 0x1);
        // In category 12, with finalBoss's data[30] at 1, dash, steer, crouch and jump inputs
        // are ignored.
        if (GameCanvas.categoryIndex == 12 && finalBoss != null && finalBoss.data[30] == 1) {
            edgeBack = edgeForward = blockedBack = blockedForward = forwardHeld = backPressed = false;
            if ((this.flags & 0x20000) == 0) {
upPressed = false;
}
        }
        if (fireHeld) {
            // While timer is positive, a held fire key still consumes the call: no other
            // input is examined and false is returned.
            if (this.timer <= 0) {
                startAttack();
                return true;
            }
        }
        else if (comboKeyHeld) {
            if (triggerComboKill()) {
return true;
}
        }
        else {
            if (weaponKeyPressed) {
                if (cycleWeapon()) {
return true;
}
            }
            else if (edgeForward) {
                this.flags |= 0x20000;
                if (tryWallBump()) {
return true;
}
                if (updateWalking(isFinished())) {
return true;
}
                this.state = 8;
                return true;
            }
            else if (edgeBack) {
                this.flags ^= 0x1;
                this.flags |= 0x20000;
                if (tryWallBump()) {
return true;
}
                if (updateWalking(isFinished())) {
return true;
}
                this.state = 8;
                return true;
            }
            else if (backPressed) {
                // The swap needs a blocker behind this actor within 12288 (3 tiles). The blocker
                // goes 10240 (2.5 tiles) opposite the facing, which is +10240 when facing bit 0x1
                // is set.
                if (rearTarget != null && GameCanvas.abs(this.posX - rearTarget.posX) <= 12288 && rearTarget.state != 0 && rearTarget.isFacing(this) && !rearBlocked) {
                    int opponentStepX = (((this.flags & 0x1) != 0) ? 10240 : -10240);
                    rearTarget.posX = this.posX + opponentStepX;
                    // 0xFFFDFFFF clears bit 0x20000, the bit crouchedAtEntry was read from.
                    this.flags &= 0xFFFDFFFF;
                    startAction(57, 1);
                    rearTarget.startFall(53, 2, false);
                    GameCanvas.bonusCount++;
                    GameCanvas.correctCount++;
                    GameCanvas.attemptCount++;
                    increaseCombo();
                    return true;
                }
                // A plain jump turns around first and passes the current state as the action's
                // second argument.
                this.flags ^= 0x1;
                if (crouchedAtEntry != 0) {
                    startAction(5, this.state);
                }
                else if (this.data[5] == 2) {
                    startAction(158, this.state);
                }
                else {
                    startAction(3, this.state);
                }
                return true;
            }
            else if (crouchedAtEntry == 0) {
                if (blockedForward) {
                    if (startRiddenPlatform(1)) {
                        return true;
                    }
                    if (triggerLinked()) {
                        return true;
                    }
                    updateSteer();
                    return true;
                }
                else if (blockedBack) {
                    this.flags ^= 0x1;
                    updateSteer();
                    return true;
                }
                else if (downPressed) {
                    if (startRiddenPlatform(2)) {
                        return true;
                    }
                    if (checkWallAhead(false, false, true)) {
                        return true;
                    }
                    this.flags |= 0x20000;
                    this.state = 1;
                    if (this.data[5] == 2) {
                        setAnimIndex(160);
                    }
                    else {
                        setAnimIndex(5);
                    }
                    return true;
                }
                else if (forwardHeld) {
                    this.state = 5;
                    if (this.data[5] == 2) {
                        this.data[11] = 163;
                    }
                    else {
                        this.data[11] = 23;
                    }
                    this.subState = 0;
                    return true;
                }
            }
            else {
                if (upPressed) {
                    if (canStand(true)) {
                        this.flags &= 0xFFFDFFFF;
                        if (this.data[5] == 2) {
                            setAnimIndex(157);
                        }
                        else {
                            setAnimIndex(0);
                        }
                        this.state = 1;
                        return true;
                    }
                }
                else {
                    if (blockedForward) {
                        if (canStand(true)) {
                            this.flags &= 0xFFFDFFFF;
                            updateSteer();
                            return true;
                        }
                    }
                    else if (blockedBack) {
                        if (canStand(true)) {
                            this.flags &= 0xFFFDFFFF;
                            this.flags ^= 0x1;
                            updateSteer();
                            return true;
                        }
                    }
                    else if (downPressed) {
                        if (startRiddenPlatform(2)) {
                            return true;
                        }
                        if (checkWallAhead(false, true, true)) {
                            return true;
                        }
                        if (this.state == 15) {
                            this.flags |= 0x20000;
                            this.state = 1;
                            if (this.data[5] == 2) {
                                setAnimIndex(160);
                            }
                            else {
                                setAnimIndex(5);
                            }
                            return true;
                        }
                        // With data[10] == 1, a running attack outside state 15 consumes the input
                        // without changing state.
                        if (this.data[10] != 1) {
                            this.state = 1;
                            setAnimIndex(149);
                        }
                        return true;
                    }
                    else if (forwardHeld) {
                        this.state = 7;
                        return true;
                    }
                }
                // Animation 149 lasts only while the down bits in heldKeys stay set; once they
                // clear, the run animation resumes.
                if (this.currentAnimIndex == 149 && !downHeld) {
                    this.state = 1;
                    if (this.data[5] == 2) {
                        setAnimIndex(160);
                    }
                    else {
                        setAnimIndex(5);
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    // Positions are fixed-point with 12 fractional bits; shifting by 12 gives tile coordinates.
    private boolean checkWallAhead(boolean allowSideSteps, boolean allowTurn, boolean allowRecovery) {
        // Adding 2048 rounds to the nearest tile. The actor covers columns tileX - 1 and tileX, so
        // the tile ahead is tileX + 1 with facing bit 0x1 clear and tileX - 2 with it set.
        int tileX = this.posX + 2048 >> 12;
        int tileY = this.posY >> 12;
        int tileOffset = ((this.flags & 0x1) == 0x0) ? 1 : -2;
        int forwardTile = tileX + tileOffset;
        // After a forward ledge, facing flips only when currentAnimIndex is 27.
        if (allowTurn && checkLedge(tileX, tileX - 1, forwardTile, tileY)) {
            if (this.currentAnimIndex == 27) {
                this.flags ^= 0x1;
            }
            return true;
        }
        // The rear side is tried only when turning is allowed and side steps are not; here facing
        // flips unless currentAnimIndex is 27.
        tileOffset = ((this.flags & 0x1) == 0x0) ? -2 : 1;
        forwardTile = tileX + tileOffset;
        if (allowTurn && !allowSideSteps && checkLedge(tileX, tileX - 1, forwardTile, tileY)) {
            if (this.currentAnimIndex != 27) {
                this.flags ^= 0x1;
            }
            return true;
        }
        // Recovery needs cameraReset clear or categoryIndex 12. It centres posX on whichever
        // footprint column has a kind-four tile below it.
        if (!GameCanvas.cameraReset || GameCanvas.categoryIndex == 12) {
            if (!allowRecovery) {
                return false;
            }
            if (isLadderKind(tileAt(tileX, tileY + 1))) {
                this.posX = (tileX << 12) + 2048;
                startAction(43, 12);
                return true;
            }
            if (isLadderKind(tileAt(tileX - 1, tileY + 1))) {
                this.posX = (tileX << 12) - 2048;
                startAction(43, 12);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Requires solid ground under hazardTile, and blockingTile not solid at the feet or one row
     * below. The first solid row 2, 3 or 4 below the feet in blockingTile picks action 116, 117 or
     * 118. Column bounds are checked only after the tileAt calls above.
     */
    private boolean checkLedge(int sensorTile, int hazardTile, int blockingTile, int tileY) {
        if (!isSolidKind(tileAt(hazardTile, tileY + 1))) {
            return false;
        }
        if (isSolidKind(tileAt(blockingTile, tileY))) {
            return false;
        }
        if (isSolidKind(tileAt(blockingTile, tileY + 1))) {
            return false;
        }
        if (hazardTile < 0 || hazardTile >= GameCanvas.mapWidth) {
            return false;
        }
        if (blockingTile < 0 || blockingTile >= GameCanvas.mapWidth) {
            return false;
        }
        // The snap makes the two-column footprint cover blockingTile. For blockingTile 10, a clear
        // facing bit gives posX 40960 (tileX 10, columns 9 and 10), and a set bit gives 45056
        // (tileX 11, columns 10 and 11).
        if (isSolidKind(tileAt(blockingTile, tileY + 2))) {
            // Only the shortest drop resets the animation index before starting its action.
            setAnimIndex(0);
            if ((this.flags & 0x1) == 0x0) {
                this.posX = blockingTile << 12;
            }
            else {
                this.posX = (blockingTile << 12) + 4096;
            }
            this.flags &= 0xFFFDFFFF;
            startAction(116, 1);
            return true;
        }
        if (isSolidKind(tileAt(blockingTile, tileY + 3))) {
            if ((this.flags & 0x1) == 0x0) {
                this.posX = blockingTile << 12;
            }
            else {
                this.posX = (blockingTile << 12) + 4096;
            }
            this.flags &= 0xFFFDFFFF;
            startAction(117, 1);
            return true;
        }
        if (isSolidKind(tileAt(blockingTile, tileY + 4))) {
            if ((this.flags & 0x1) == 0x0) {
                this.posX = blockingTile << 12;
            }
            else {
                this.posX = (blockingTile << 12) + 4096;
            }
            this.flags &= 0xFFFDFFFF;
            startAction(118, 1);
            return true;
        }
        // With no floor within four rows, the actor is placed on sensorTile and starts action 27
        // only when data[7] is 0.
        if (this.data[7] == 0) {
            this.posX = sensorTile << 12;
            startAction(27, 10);
            this.flags &= 0xFFFDFFFF;
            return true;
        }
        return false;
    }
    
    private void startClimbUp(int climbRows) {
        startAction(110 + climbRows, 1);
    }
    
    /**
     * Starts animation 110 + hangClimbRows with argument 10. For hangClimbRows 5, data[32] gets a random 0 or 1,
     * and bit 0x20000 is cleared either way.
     */
    private void startClimbToHang(int hangClimbRows) {
        startAction(110 + hangClimbRows, 10);
        if (hangClimbRows == 5) {
            if (GameCanvas.nextRandom() % 2 == 0) {
                this.data[32] = 1;
            }
            else {
                this.data[32] = 0;
            }
        }
        this.flags &= 0xFFFDFFFF;
    }
    
    /**
     * Returns 0 when nothing blocks the forward step and solid ground or data[7] == 1 supports it.
     * Returns 1 while a drop is prepared or taken, and 6 when a wall-kind tile in rows 0 to 2
     * ahead stops the actor. updateWalk treats any non-zero value as handled.
     */
    private int checkDropDown() {
        int tileX = this.posX + 2048 >> 12;
        int newTileX = tileX + (((this.flags & 0x1) == 0x0) ? 1 : -2);
        int tileY = this.posY >> 12;
        int wallRowMask = 0;
        for (int j = 0; j < 3; ++j) {
            if (isWallKind(tileAt(newTileX, tileY - j))) {
                wallRowMask |= 1 << j;
            }
        }
        if (wallRowMask == 0) {
            if (isSolidKind(tileAt(newTileX, tileY + 1)) || this.data[7] == 1) {
                this.data[12] = 0;
                return 0;
            }
            // data[12] counts ticks at the edge. The first tick only plays animation 42 in state
            // 5; the next snaps to the tile and clears the count. The count also resets whenever
            // the ground ahead holds.
            if (this.data[12] < 1) {
                this.setAnimIndex(42);
                this.data[11] = 42;
                this.state = 5;
                ++this.data[12];
            }
            else {
                this.data[12] = 0;
                this.posX = tileX << 12;
                if (!checkWallAhead(false, true, true)) {
                    this.flags &= 0xFDFFFFFF;
                }
            }
            return 1;
        }
        else {
            this.posX = tileX << 12;
            // Action 42 starts only when posY equals data[3]; otherwise the actor returns to state
            // 1 with flag 0x02000000 cleared.
            if (this.posY != this.data[3]) {
                this.state = 1;
                this.flags &= 0xFDFFFFFF;
            }
            else {
                startAction(42, 1);
            }
            return 6;
        }
    }
    
    private void updateIdle() {
        if ((GameCanvas.justPressedKeys & 0x4020) != 0x0) {
            startAttack();
            return;
        }
        setAnimIndex(this.data[11]);
        // checkDropDown runs only for crouch animations 23 and 163; any other animation goes
        // straight to the walking checks.
        if (this.currentAnimIndex != 23 && this.currentAnimIndex != 163 || checkDropDown() == 0) {
            if (updateWalking(isFinished())) {
                return;
            }
            // Entering state 6 runs updateWalk in the same tick.
            if (this.currentAnimIndex != 42 && forwardKeyHeld()) {
                this.state = 6;
                this.subState = 0;
                this.updateWalk();
                return;
            }
            if (isFinished()) {
                this.state = 1;
            }
        }
    }
    
    private void updateWalk() {
        if ((GameCanvas.justPressedKeys & 0x4020) != 0x0) {
            startAttack();
            return;
        }
        if (isBlocked(GameCanvas.justPressedKeys, this.flags)) {
            updateSteer();
            return;
        }
        setAnimIndex(2);
        if (checkDropDown() != 0) {
            return;
        }
        if (updateWalking(isFinished())) {
            return;
        }
        if (!forwardKeyHeld()) {
            if (this.data[5] == 2) {
                setAnimIndex(157);
            }
            else {
                setAnimIndex(0);
            }
            this.state = 1;
        }
    }
    
    private boolean tryWallBump() {
        final int tileX = this.posX + 2048 >> 12;
        final int forwardTile = tileX + (((this.flags & 0x1) == 0x0) ? 1 : -2);
        final int tileY = this.posY >> 12;
        // Side steps are allowed here, so only the forward ledge is tried and no kind-four
        // recovery runs.
        if (checkWallAhead(true, true, false)) {
            return true;
        }
        // A wall-kind tile ahead, at the feet or one row up, starts action 5. posX snaps to the
        // tile unless the actor's own tile is wall-kind.
        if (isWallKind(tileAt(forwardTile, tileY)) || isWallKind(tileAt(forwardTile, tileY - 1))) {
            if (!isWallKind(tileAt(tileX, tileY))) {
                this.posX = tileX << 12;
            }
            startAction(5, 1);
            return true;
        }
        return false;
    }
    
    private void updateBrake() {
        if (this.data[5] == 2) {
            this.setAnimIndex(162);
        }
        else {
            this.setAnimIndex(21);
        }
        if (tryWallBump()) {
            return;
        }
        if (updateWalking(isFinished())) {
            return;
        }
        // data[21] counts consecutive ticks with crouch held. The fourth such tick switches to
        // state 8, and releasing crouch resets the count.
        if (forwardKeyHeld()) {
            ++this.data[21];
            if (this.data[21] >= 4) {
                this.state = 8;
            }
        }
        else {
            this.data[21] = 0;
            if (isFinished()) {
                this.state = 1;
            }
        }
    }
    
    private void updateCrouch() {
        setAnimIndex(20);
        if (tryWallBump()) {
            return;
        }
        if (updateWalking(isFinished())) {
            return;
        }
        if (isFinished()) {
            this.state = 1;
        }
    }
    
    private void updateFall() {
        this.flags &= 0xDFFFFFFF;
        if (this.currentAnimIndex != 22) {
            setAnimIndex(29);
        }
        final int fallSpeed = this.data[4];
        // Fall speed grows by 1024 per tick and is capped at 3072, so from 0 the drops are 512,
        // 1536, 2560, then 3584 every tick. A drop never reaches a full tile (4096), so a floor
        // row cannot be skipped.
        this.posY += 512 + fallSpeed;
        final int newFallSpeed = fallSpeed + 1024;
        this.data[4] = ((newFallSpeed > 3072) ? 3072 : newFallSpeed);
        int tileX = this.posX + 2048 >> 12;
        final int tileY = this.posY >> 12;
        // Reaching three rows past the bottom of the map zeroes health and sets state 2.
        if (tileY - 3 >= GameCanvas.mapHeight) {
            this.health = 0;
            setAnimIndex(22);
            this.state = 2;
            return;
        }
        final int groundTileA = tileAt(tileX - 1, tileY);
        final int groundTileB = tileAt(tileX, tileY);
        final boolean isSolidKindA = isSolidKind(groundTileA);
        final boolean isSolidKindB = isSolidKind(groundTileB);
        if (isSolidKindA && isSolidKindB) {
            snapToGround();
            handleFall();
            return;
        }
        if (!GameCanvas.cameraReset) {
            // A kind-four column (the feet row or the row above, plus rows 2 and 3 up) catches the
            // actor into state 11, centred on that column. This sets flag 0x20000000, which every
            // fall tick clears on entry.
            if ((isLadderKind(tileAt(tileX, tileY)) || isLadderKind(tileAt(tileX, tileY - 1))) && isLadderKind(tileAt(tileX, tileY - 2)) && isLadderKind(tileAt(tileX, tileY - 3))) {
                this.posX = (tileX << 12) + 2048;
                setAnimIndex(44);
                this.state = 11;
                this.flags |= 0x20000000;
                return;
            }
            if ((isLadderKind(tileAt(tileX - 1, tileY)) || isLadderKind(tileAt(tileX - 1, tileY - 1))) && isLadderKind(tileAt(tileX - 1, tileY - 2)) && isLadderKind(tileAt(tileX - 1, tileY - 3))) {
                this.posX = (tileX << 12) - 2048;
                setAnimIndex(44);
                this.state = 11;
                this.flags |= 0x20000000;
                return;
            }
        }
        // An actor with no health stops falling on solid ground under just one column.
        if (this.health <= 0 && (isSolidKindA || isSolidKindB)) {
            this.state = 2;
        }
        else {
            final boolean wallUnderA = isWallKind(groundTileA);
            final boolean wallUnderB = isWallKind(groundTileB);
            // A wall-kind tile under one column pushes the actor one tile toward the other. If
            // both columns are wall-kind, the shifts cancel and posX only snaps to tileX.
            if (wallUnderA) {
                ++tileX;
                this.posX = tileX << 12;
            }
            if (wallUnderB) {
                --tileX;
                this.posX = tileX << 12;
            }
            // No slide is attempted after a fall of more than 24576 (6 tiles) below data[3].
            if (this.posY - this.data[3] > 24576) {
                return;
            }
            // 999 means no slide target. Nearer columns are tested first, mirrored by the facing
            // bit, and a hit puts posY 3840 into the row below tileY.
            int slideDir = 999;
            if ((this.flags & 0x1) != 0x0) {
                if (isLedgeWithDrop(tileX - 1, tileX - 0, tileY - 2, tileY - 3)) {
                    slideDir = 1;
                }
                else if (isLedgeWithDrop(tileX - 2, tileX - 1, tileY - 2, tileY - 3)) {
                    slideDir = 0;
                }
                else if (isLedgeWithDrop(tileX - 3, tileX - 2, tileY - 2, tileY - 3)) {
                    slideDir = -1;
                }
            }
            else if (isLedgeWithDrop(tileX + 0, tileX - 1, tileY - 2, tileY - 3)) {
                slideDir = -1;
            }
            else if (isLedgeWithDrop(tileX + 1, tileX + 0, tileY - 2, tileY - 3)) {
                slideDir = 0;
            }
            else if (isLedgeWithDrop(tileX + 2, tileX + 1, tileY - 2, tileY - 3)) {
                slideDir = 1;
            }
            if (slideDir != 999) {
                this.posX = tileX + slideDir << 12;
                this.posY = (tileY + 1 << 12) + 3840;
                this.flags &= 0xFFFDFFFF;
                this.state = 10;
                if (GameCanvas.nextRandom() % 2 == 0) {
                    this.data[32] = 1;
                }
                else {
                    this.data[32] = 0;
                }
                setAnimIndex(24);
            }
        }
    }
    
    private void updateMove() {
        this.flags |= 0x40000000;
        this.flags |= 0x8000;
        this.flags &= 0xDFFFFFFF;
        this.moveSafely(this.currentAnimIndex);
        int tileX = this.posX + 2048 >> 12;
        int tileY = this.posY >> 12;
        // Animation 119 skips gravity. Otherwise, unless data[9] is set, the actor advances while
        // both columns below are wall-kind or kind-four, and falls otherwise.
        if (this.data[9] == 0 && this.currentAnimIndex != 119) {
            if ((isWallKind(tileAt(tileX, tileY + 1)) || isLadderKind(tileAt(tileX, tileY + 1))) && (isWallKind(tileAt(tileX - 1, tileY + 1)) || isLadderKind(tileAt(tileX - 1, tileY + 1)))) {
                snapToGround();
            }
            else {
                final int fallSpeed = this.data[4];
                this.posY += 512 + fallSpeed;
                final int newFallSpeed = fallSpeed + 1024;
                this.data[4] = ((newFallSpeed > 3072) ? 3072 : newFallSpeed);
                tileY = this.posY >> 12;
                if (tileY - 3 >= GameCanvas.mapHeight) {
                    this.health = 0;
                    GameCanvas.redrawFlags |= 0xFFFF0000;
                    setAnimIndex(22);
                    this.state = 2;
                    return;
                }
                final int groundTileA = tileAt(tileX - 1, tileY);
                final int groundTileB = tileAt(tileX, tileY);
                final boolean isSolidKindA = isSolidKind(groundTileA);
                final boolean isSolidKindB = isSolidKind(groundTileB);
                if (isSolidKindA && isSolidKindB) {
                    snapToGround();
                    // This counts whole tiles fallen since data[3]; landing after more than 9 is
                    // fatal and sets the upper 16 bits of redrawFlags. For example, data[3] 8192
                    // and posY 49152 give 40960 >> 12 = 10.
                    final int fallBand = this.posY - this.data[3] >> 12;
                    if (tileY - 3 < GameCanvas.mapHeight && fallBand <= 9) {
                        this.state = this.subState;
                    }
                    else {
                        this.health = 0;
                        GameCanvas.redrawFlags |= 0xFFFF0000;
                        setAnimIndex(22);
                        this.state = 2;
                    }
                    return;
                }
                if (this.health <= 0 && (isSolidKindA || isSolidKindB)) {
                    this.state = 2;
                    return;
                }
                // Unlike updateFall, the push-out here keys on solid tiles.
                if (isSolidKindA) {
                    ++tileX;
                    this.posX = tileX << 12;
                }
                if (isSolidKindB) {
                    --tileX;
                    this.posX = tileX << 12;
                }
                // A fall of more than 6 tiles hands over to state 4.
                if (this.posY - this.data[3] > 24576) {
                    this.state = 4;
                    return;
                }
            }
        }
        else if (this.currentAnimIndex == 119 && (!isWallKind(tileAt(tileX, tileY + 1)) && !isLadderKind(tileAt(tileX, tileY + 1)) || (!isWallKind(tileAt(tileX - 1, tileY + 1)) && !isLadderKind(tileAt(tileX - 1, tileY + 1))))) {
            this.state = 4;
            this.data[4] = 1024;
            return;
        }
        if (isFinished()) {
            // At the end of the move the actor returns to subState. The exception is an
            // unsupported actor with data[9] and data[17] zero and an animation other than 119,
            // which goes to state 4.
            if (this.data[9] == 0 && this.data[17] == 0 && this.currentAnimIndex != 119 && (!isWallKind(tileAt(tileX, tileY + 1)) && !isLadderKind(tileAt(tileX, tileY + 1)) || (!isWallKind(tileAt(tileX - 1, tileY + 1)) && !isLadderKind(tileAt(tileX - 1, tileY + 1))))) {
                this.state = 4;
                return;
            }
            this.state = this.subState;
        }
    }
    
    /**
     * Acts only while frozen, then clears it. targetY becomes 3 only when cameraReset is clear
     * or categoryIndex is 12; scanlineValue is always set to -4.
     */
    public static void resetSpeedPenalty() {
        if (Actor.frozen) {
            if (!GameCanvas.cameraReset || GameCanvas.categoryIndex == 12) {
                GameCanvas.letterboxPhase = 3;
            }
            GameCanvas.scanlineValue = -4;
            Actor.frozen = false;
        }
    }
    
    /**
     * First check of updateSteer: true when the tick was taken by a step aside. Nothing takes the tick
     * here, so steering goes on.
     */
    private boolean tryStepAside() {
        return false;
    }
    
    private void updateSteer() {
        if (tryStepAside()) {
            return;
        }
        // The first flagged layer actor found ahead of this one, within 12800 of a point one tile
        // below posY and 6144 (1.5 tiles) across, makes this actor snap 1.5 tiles from it and
        // start action 40. The snap is toward lower x when facing bit 0x1 is clear.
        if (this.data[10] == 1) {
            for (int i = 0; i < GameCanvas.layerCount; ++i) {
                final Actor layerActor = GameCanvas.layers[i];
                if (layerActor.hasViewFlag(1) && this.isFacing(layerActor) && GameCanvas.abs(layerActor.posY - (this.posY + 4096)) < 12800 && GameCanvas.abs(layerActor.posX - this.posX) <= 6144) {
                    if ((this.flags & 0x1) == 0x0) {
                        this.posX = layerActor.posX - 6144;
                    }
                    else {
                        this.posX = layerActor.posX + 6144;
                    }
                    startAction(40, 1);
                    return;
                }
            }
        }
        int tileX = this.posX + 2048 >> 12;
        final int forwardTile = tileX + (((this.flags & 0x1) == 0x0) ? 1 : -2);
        final int diagFrontTile = tileX + (((this.flags & 0x1) == 0x0) ? 0 : -1);
        final int diagRearTile = tileX + (((this.flags & 0x1) == 0x0) ? -1 : 0);
        final int farForwardTile = tileX + (((this.flags & 0x1) == 0x0) ? 2 : -3);
        final int farThirdTile = tileX + (((this.flags & 0x1) == 0x0) ? 3 : -4);
        final int tileY = this.posY >> 12;
        this.data[22] = 0;
        // While GameCanvas.cameraReset is set, the kind-four checks are skipped and steering goes
        // straight to the step scan.
        if (GameCanvas.cameraReset) {}
        else if (isLadderKind(tileAt(tileX, tileY)) || isLadderKind(tileAt(tileX, tileY - 1))) {
            this.posX = (tileX << 12) + 2048;
            startAction(47, 12);
            return;
        }
        else if (isLadderKind(tileAt(tileX - 1, tileY)) || isLadderKind(tileAt(tileX - 1, tileY - 1))) {
            this.posX = (tileX << 12) - 2048;
            startAction(47, 12);
            return;
        }
        // Bit j of each mask is set when the tile j rows above the feet is a wall.
        int forwardMask = 0;
        int diagFrontMask = 0;
        int diagRearMask = 0;
        int farForwardMask = 0;
        int farThirdMask = 0;
        // Only rows 0 to 5 are sampled, so bit 6 is never set and the 0x70 tests below look at
        // rows 4 and 5 only.
        for (int j = 0; j < 6; ++j) {
            if (isWallKind(tileAt(forwardTile, tileY - j))) {
                forwardMask |= 1 << j;
            }
            if (isWallKind(tileAt(diagFrontTile, tileY - j))) {
                diagFrontMask |= 1 << j;
            }
            if (isWallKind(tileAt(diagRearTile, tileY - j))) {
                diagRearMask |= 1 << j;
            }
            if (isWallKind(tileAt(farForwardTile, tileY - j))) {
                farForwardMask |= 1 << j;
            }
            if (isWallKind(tileAt(farThirdTile, tileY - j))) {
                farThirdMask |= 1 << j;
            }
        }
        // The tallest step is tested first. ledgeRow is the row (1 to 5) of a lone wall-kind tile
        // at the bottom of a three-row window, with no wall-kind tile in the same rows of the
        // diagonal front column. Reordering the tests would let shorter steps shadow taller ones.
        int ledgeRow = 0;
        if ((forwardMask & 0x70) == 0x10 && (diagFrontMask & 0x70) == 0x0) {
            ledgeRow = 5;
        }
        else if ((diagFrontMask & 0x70) == 0x10 && (diagRearMask & 0x70) == 0x0) {
            ledgeRow = -5;
        }
        else if ((forwardMask & 0x38) == 0x8 && (diagFrontMask & 0x38) == 0x0) {
            ledgeRow = 4;
        }
        else if ((diagFrontMask & 0x38) == 0x8 && (diagRearMask & 0x38) == 0x0) {
            ledgeRow = -4;
        }
        else if ((forwardMask & 0x1C) == 0x4 && (diagFrontMask & 0x1C) == 0x0) {
            ledgeRow = 3;
        }
        else if ((farForwardMask & 0x1C) == 0x4 && (forwardMask & 0x1C) == 0x0 && (diagFrontMask & 0x1C) == 0x0) {
            ledgeRow = 3;
            if ((this.flags & 0x1) == 0x0) {
                ++tileX;
            }
            else {
                --tileX;
            }
        }
        else if ((farThirdMask & 0x1C) == 0x4 && (forwardMask & 0x1C) == 0x0 && (diagFrontMask & 0x1C) == 0x0 && (farForwardMask & 0x1C) == 0x0) {
            ledgeRow = 3;
            if ((this.flags & 0x1) == 0x0) {
                tileX += 2;
            }
            else {
                tileX -= 2;
            }
        }
        else if ((forwardMask & 0xE) == 0x2 && (diagFrontMask & 0xE) == 0x0) {
            ledgeRow = 2;
        }
        else if ((farForwardMask & 0xE) == 0x2 && (forwardMask & 0xE) == 0x0 && (diagFrontMask & 0xE) == 0x0) {
            ledgeRow = 2;
            if ((this.flags & 0x1) == 0x0) {
                ++tileX;
            }
            else {
                --tileX;
            }
        }
        else if ((farThirdMask & 0xE) == 0x2 && (forwardMask & 0xE) == 0x0 && (diagFrontMask & 0xE) == 0x0 && (farForwardMask & 0xE) == 0x0) {
            ledgeRow = 2;
            if ((this.flags & 0x1) == 0x0) {
                tileX += 2;
            }
            else {
                tileX -= 2;
            }
        }
        else {
            if ((forwardMask & 0x7) == 0x1 && (diagFrontMask & 0x7) == 0x0) {
                ledgeRow = 1;
            }
            else {
                // With no wall-kind tile in rows 0 to 2 of the forward and diagonal front columns,
                // control passes to state 9 and runs in the same tick. subState records whether
                // the actor came from state 6.
                if ((forwardMask & 0x7) == 0x0 && (diagFrontMask & 0x7) == 0x0) {
                    if (this.state == 6) {
                        this.state = 9;
                        this.subState = 0;
                    }
                    else {
                        this.state = 9;
                        this.subState = 1;
                    }
                    this.updateByPhase();
                    return;
                }
                // Rows 0 to 2 hold wall-kind tiles, but in no pattern matched above.
                startAction(42, 1);
                return;
            }
        }
        // A negative ledgeRow means the match was in the diagonal front column, so the target
        // moves one tile back before the sign is dropped.
        if (ledgeRow < 0) {
            if ((this.flags & 0x1) == 0x0) {
                --tileX;
            }
            else {
                ++tileX;
            }
            ledgeRow = -ledgeRow;
        }
        // posY lands 3840 into row tileY, 256 short of the next row; tileY 7 gives 28672 + 3840 =
        // 32512. Rows 1 to 3 start animations 111 to 113 through startClimbUp, and 4 and 5
        // start 114 and 115 through startClimbToHang.
        this.posX = tileX << 12;
        this.posY = (tileY << 12) + 3840;
        if (ledgeRow < 4) {
            this.startClimbUp(ledgeRow);
        }
        else {
            this.startClimbToHang(ledgeRow);
        }
    }

    /*
     * Move the actor along the ground with the given animation, stepping
     * up or down tiles and starting a fall or a landing where needed.
     */
    private void updateGroundMotion(int anim) {
        setAnimIndex(anim);
        // Positions are fixed point with 4096 units per tile; adding half a tile (2048) before the
        // shift rounds to the nearest column, e.g. posX 10240 (2.5 tiles) gives column 3.
        int tileX = posX + 2048 >> 12;
        int aheadX;
        // The cell checked ahead is tileX+1 with bit 0 clear and tileX-2 with bit 0 set.
        if ((flags & 0x1) == 0) {
            aheadX = 1;
        } else {
            aheadX = -2;
        }
        aheadX += tileX;
        int tileY = posY >> 12;

        if (!GameCanvas.cameraReset || GameCanvas.categoryIndex == 12) {
            // These four checks snap posX half a tile to one side of the boundary tileX << 12 and
            // enter state 11 with animation 44, as startClimbing does; the last two also move the
            // actor down to the next row boundary.
            if (data[22] == 0 || subState == 4) {
                if ((isLadderKind(tileAt(tileX, tileY)) || isLadderKind(tileAt(tileX, tileY - 1)))
                        && isLadderKind(tileAt(tileX, tileY - 3))) {
                    posX = ((tileX << 12) + 2048);
                    setAnimIndex(44);
                    state = 11;
                    flags |= 0x20000000;
                    return;
                }

                if ((isLadderKind(tileAt(tileX - 1, tileY)) || isLadderKind(tileAt(tileX - 1, tileY - 1)))
                        && isLadderKind(tileAt(tileX - 1, tileY - 3))) {
                    posX = ((tileX << 12) - 2048);
                    setAnimIndex(44);
                    state = 11;
                    flags |= 0x20000000;
                    return;
                }

                if ((isLadderKind(tileAt(tileX, tileY + 1)) || isLadderKind(tileAt(tileX, tileY)))
                        && isLadderKind(tileAt(tileX, tileY - 2))) {
                    posX = ((tileX << 12) + 2048);
                    posY = ((tileY + 1) << 12);
                    setAnimIndex(44);
                    state = 11;
                    flags |= 0x20000000;
                    return;
                }

                if ((isLadderKind(tileAt(tileX - 1, tileY + 1)) || isLadderKind(tileAt(tileX - 1, tileY)))
                        && isLadderKind(tileAt(tileX - 1, tileY - 2))) {
                    posX = ((tileX << 12) - 2048);
                    posY = ((tileY + 1) << 12);
                    setAnimIndex(44);
                    state = 11;
                    flags |= 0x20000000;
                    return;
                }
            }
        }
        
        
        // 999 lies outside the possible steps -2..2, so it can only mean that no step was found.
        int stepX = 999;    //999 means no step was found.
        int stepY = 2;

        // Candidates are tried from two columns ahead down to zero; only animations 17 and 18 also
        // try one row higher and then the slope checks.
        if ((flags & 0x1) == 0) {    //Which direction are we moving in?
            if (isLedgeWithDrop(tileX, tileX + 1, tileY - 2, tileY - 3)) {
                stepX = 2;
            } else if (isLedgeWithDrop(tileX - 1, tileX, tileY - 2, tileY - 3)) {
                stepX = 1;
            } else if (isLedgeWithDrop(tileX - 2, tileX - 1, tileY - 2, tileY - 3)) {
                stepX = 0;
            } else if (anim == 18 || anim == 17) {
                if (isLedgeWithDrop(tileX, tileX + 1, tileY - 3, tileY - 4)) {
                    stepX = 2;
                    stepY = 1;
                } else if (isLedgeWithDrop(tileX - 1, tileX, tileY - 3, tileY - 4)) {
                    stepX = 1;
                    stepY = 1;
                } else if (isLedgeWithDrop(tileX - 2, tileX - 1, tileY - 3, tileY - 4)) {
                    stepX = 0;
                    stepY = 1;
                } else if (isLedge(tileX, tileX + 1, tileY - 1, tileY - 2)) {
                    stepX = 2;
                    stepY = 0;
                } else if (isLedge(tileX - 1, tileX, tileY - 1, tileY - 2)) {
                    stepX = 1;
                    stepY = 0;
                } else if (isLedge(tileX - 2, tileX - 1, tileY - 1, tileY - 2)) {
                    stepX = 0;
                    stepY = 0;
                }
            }
        } else if (isLedgeWithDrop(tileX - 1, tileX - 2, tileY - 2, tileY - 3)) {
            stepX = -2;
        } else if (isLedgeWithDrop(tileX, tileX - 1, tileY - 2, tileY - 3)) {
            stepX = -1;
        } else if (isLedgeWithDrop(tileX + 1, tileX, tileY - 2, tileY - 3)) {
            stepX = 0;
        } else if (anim == 18 || anim == 17) {
            if (isLedgeWithDrop(tileX - 1, tileX - 2, tileY - 3, tileY - 4)) {
                stepX = -2;
                stepY = 1;
            } else if (isLedgeWithDrop(tileX, tileX - 1, tileY - 3, tileY - 4)) {
                stepX = -1;
                stepY = 1;
            } else if (isLedgeWithDrop(tileX + 1, tileX, tileY - 3, tileY - 4)) {
                stepX = 0;
                stepY = 1;
            } else if (isLedge(tileX - 1, tileX - 2, tileY - 1, tileY - 2)) {
                stepX = -2;
                stepY = 0;
            } else if (isLedge(tileX, tileX - 1, tileY - 1, tileY - 2)) {
                stepX = -1;
                stepY = 0;
            } else if (isLedge(tileX + 1, tileX, tileY - 1, tileY - 2)) {
                stepX = 0;
                stepY = 0;
            }
        }

        //Place the actor on the step that was found.
        if (stepX != 999) {
            // Precedence makes this (tileX + stepX) << 12; the Y line likewise puts the actor 256
            // units (1/16 tile) above the row boundary.
            posX = tileX + stepX << 12;
            posY = (tileY + stepY << 12) - 256;
            flags &= 0xfffdffff;
            // A stepY of 1 or 2 enters state 10 with data[32] set at random to 0 or 1; stepY 0
            // keeps the current state.
            if (stepY != 0) {
                state = 10;
                if (GameCanvas.nextRandom() % 2 == 0) {
                    data[32] = 1;
                } else {
                    data[32] = 0;
                }
                setAnimIndex(24);
                data[22] = 0;
            }
            return;
        }

        boolean wallAhead = isWallKind(tileAt(aheadX, tileY));
        boolean wallAheadUp = isWallKind(tileAt(aheadX, tileY - 1));
        if (!wallAhead && !wallAheadUp) {
            boolean wallHere = isWallKind(tileAt(tileX, tileY));
            boolean wallBehind = isWallKind(tileAt(tileX - 1, tileY));
            if (!wallHere && !wallBehind) {
                if (anim == 19) {
                    //Check if actor walked over an edge or the floor ended.
                    if (frameIndex == 1) {
                        int edgeX;
                        if ((flags & 0x1) == 0) {
                            edgeX = posX + 3840 >> 12;
                        } else {
                            edgeX = posX + 256 >> 12;
                        }
                        int edgeY = posY >> 12;
                        boolean solidFront = isSolidKind(tileAt(edgeX, edgeY + 1));
                        boolean solidBack = isSolidKind(tileAt(edgeX - 1, edgeY + 1));
                        if ((!solidFront || !solidBack) && data[7] == 0) {
                            data[4] = 0;
                            state = 4;
                            // Clears bits 0x02000000 and 0x00020000.
                            flags &= 0xfdfdffff;
                            data[22] = 0;
                            return;
                        }
                    }

                    if (isFinished()) {
                        state = 1;
                        data[22] = 0;
                        return;
                    }

                } else if (anim == 109) {
                    //Check if actor walked off an edge or the floor ended.
                    if (frameIndex == 1) {
                        int edgeX;
                        if ((flags & 0x1) == 0) {
                            // This check reaches further: 1.25 tiles (5120) ahead with bit 0
                            // clear, a quarter tile (1024) back with bit 0 set.
                            edgeX = posX + 5120 >> 12;
                        } else {
                            edgeX = posX - 1024 >> 12;
                        }
                        int edgeY = posY >> 12;
                        boolean groundFront = isLadderKind(tileAt(edgeX, edgeY));
                        boolean groundBack = isLadderKind(tileAt(edgeX - 1, edgeY));
                        if (!groundFront && !groundBack) {
                            data[4] = 0;
                            state = 4;
                            flags &= 0xfdfdffff;
                            data[22] = 0;
                            return;
                        }
                    }

                    if (isFinished()) {
                        data[4] = 0;
                        state = 4;
                        flags &= 0xfdfdffff;
                        data[22] = 0;
                        return;
                    }

                } else if (isFinished()) {
                    // Finishing animation 108 (subState 2) leads to subState 4 and animation 109;
                    // finishing 18 or 17 leads to subState 3 and animation 19.
                    if (subState == 2) {
                        subState = 4;
                        return;
                    }
                    subState = 3;
                }
                return;
            }

            // Neither cell ahead is a wall but here or behind is one: snap to the column and start
            // action 30.
            posX = (tileX << 12);
            posY = (tileY << 12) - 256;
            startAction(30, 1);
            data[22] = 0;
            return;
        }

        // A wall cell ahead ends the walk in state 4.
        posX = (tileX << 12);
        data[22] = 0;
        state = 4;
        flags &= 0xfdfdffff;
    }

    //Check the newly pressed key bits against the facing bit.
    private static boolean isBlocked(int pressedKeys, int facing) {
        // Blocked when the keys have any 0x404 bit, bit 0x8 while facing bit 0 is clear, or bit 0x2
        // while it is set.
        if ((pressedKeys & 0x404) == 0) {
            if ((pressedKeys & 0x8) == 0 || (facing & 0x1) != 0) {
                if ((pressedKeys & 0x2) == 0 || (facing & 0x1) == 0) {
                    return false;
                }
            }
        }

        return true;
    }

    private static boolean blocksSide(int pressedKeys, int facing) {
        // True only for bit 0x200 with facing bit 0 clear, or bit 0x80 with it set.
        return ((pressedKeys & 0x200) == 0 || (facing & 0x1) != 0) && ((pressedKeys & 0x80) == 0 || (facing & 0x1) == 0) ? false : true;
    }

    private void snapToStepUp() {
        int tileX = posX + 2048 >> 12;
        int tileY = posY >> 12;

        // Lift only when the row two above is a wall and the row directly above is not, in this
        // column or the one to its left; skipped on animation 17 frames 3 and 4 and animation 18
        // frame 2.
        if ((isWallKind(tileAt(tileX, tileY - 2)) && !isWallKind(tileAt(tileX, tileY - 1))
                || isWallKind(tileAt(tileX - 1, tileY - 2)) && !isWallKind(tileAt(tileX - 1, tileY - 1)))
                && (currentAnimIndex != 17 || frameIndex != 4 && frameIndex != 3)
                && (currentAnimIndex != 18 || frameIndex != 2)) {
            // (tileY + 1) << 12 is the bottom edge of the current row; e.g. posY 20000 (row 4)
            // becomes 20224.
            posY = (tileY + 1 << 12) - 256;
        }

    }

    //Handle actor movement in different directions and actions.
    private void updateByPhase() {
        // subStates 0, 1 and 2 also run snapToStepUp; 3 and 4 do not.
        switch (subState) {
            case 0:
                snapToStepUp();
                updateGroundMotion(18);
                break;
            case 1:
                snapToStepUp();
                updateGroundMotion(17);
                break;
            case 2:
                snapToStepUp();
                updateGroundMotion(108);
                break;
            case 3:
                updateGroundMotion(19);
                break;
            case 4:
                updateGroundMotion(109);
        }

    }

    /*
     * Enter climbing state 11 with animation 44.
     */
    private void startClimbing() {
        setAnimIndex(44);
        flags |= 0x20000000;
        state = 11;
    }

    //Handle input while climbing: up, down, or stepping off to either side.
    private void updateClimbing() {
        boolean climbUp = (GameCanvas.heldKeys & 0x404) != 0 && currentAnimIndex != 144;

        boolean climbDown = true;
        // Down also counts as held while animation 144 plays or data[28] is 1.
        if ((GameCanvas.heldKeys & 0x900) == 0 && currentAnimIndex != 144 && data[28] != 1) {
            climbDown = false;
        }

        boolean moveLeft = (GameCanvas.justPressedKeys & 0x1012) != 0;
        boolean moveRight = (GameCanvas.justPressedKeys & 0x2048) != 0;
        // data[21] counts consecutive frames with down held; from the fourth such frame the faster
        // descent with animation 46 is used.
        if (!climbDown) {
            data[21] = 0;
        } else {
            ++data[21];
        }

        if (currentAnimIndex != 144) {
            if (data[21] >= 4) {
                setAnimIndex(46);
            } else {
                setAnimIndex(44);
            }

            flags |= 0x20000000;
        }

        if (climbUp) {
            // Nothing to climb three rows up: with a solid tile at either side two rows up start
            // action 45, otherwise just stop.
            if (!isLadderKind(tileAt(posX >> 12, (posY >> 12) - 3))
                    && !isSolidKind(tileAt(posX >> 12, (posY >> 12) - 3))) {
                if (isSolidKind(tileAt(((posX >> 12) - 1), ((posY >> 12) - 2)))
                        || isSolidKind(tileAt(((posX >> 12) + 1), ((posY >> 12) - 2)))) {
                    startAction(45, 1);
                    flags &= 0xdfffffff;
                }
                return;
            }

            // Frames are stepped by hand; animation.frameCounts[currentAnimIndex] serves as the
            // frame count, so the index wraps within 0 to count-1.
            ++frameIndex;
            if (frameIndex >= animation.frameCounts[currentAnimIndex]) {
                frameIndex = 0;
            }

            if (isLadderKind(tileAt(posX >> 12, (posY >> 12) - 3))) {
                // Climbing up moves half a tile (2048) per call while the tile three rows up is
                // kind four.
                posY -= 2048;
            }
        } else if (climbDown) {
            if (!isLadderKind(tileAt(posX >> 12, (posY >> 12) + 1))) {
                if (currentAnimIndex != 144) {
                    if (isSolidKind(tileAt(posX >> 12, (posY >> 12) + 1))) {
                        flags &= 0xdfffffff;
                        // Floor to the tile, then place the actor 256 units above its bottom edge
                        // (3840 = 15/16 tile).
                        posY = (posY & -4096) + 3840;
                        if (data[28] == 1) {
                            setAnimIndex(144);
                        } else {
                            flags &= -131073;
                            state = 1;
                        }

                        data[28] = 0;
                        return;
                    }

                    flags &= 0xdfffffff;
                    state = 4;
                    flags &= 0xfdfdffff;
                    data[4] = 0;
                    // Nothing climbable or solid below: drop into state 4 from the next row
                    // boundary.
                    posY = (posY & -4096) + 4096;
                    return;
                }

                if (isFinished()) {
                    state = 1;
                    if (data[5] == 2) {
                        setAnimIndex(157);
                        return;
                    }
                    setAnimIndex(0);
                    return;
                }
            }

            stompOverlappingActor(false);
            if (currentAnimIndex != 144) {
                // After four frames of down the descent is a full tile (4096) per call on frame 0;
                // before that it is half a tile with frames run backward.
                if (data[21] >= 4) {
                    frameIndex = 0;
                    if (isLadderKind(tileAt(posX >> 12, (posY >> 12) + 1))) {
                        posY += 4096;
                    }
                } else {
                    --frameIndex;
                    if (frameIndex < 0) {
                        frameIndex = animation.frameCounts[currentAnimIndex] - 1;
                    }

                    if (isLadderKind(tileAt(posX >> 12, (posY >> 12) + 1))) {
                        posY += 2048;
                    }
                }
            }
        } else if (moveLeft) {
            int headX = posX + 2048 >> 12;
            int footY = posY >> 12;
            // Stepping off needs the column two tiles over to have no wall in any of the three
            // rows, and no tile of value 8 in the adjacent column; data[3] keeps posY at the
            // moment of leaving.
            if (!isWallKind(tileAt(headX - 2, footY - 3))
                    && !isWallKind(tileAt(headX - 2, footY - 2))
                    && !isWallKind(tileAt(headX - 2, footY - 1))
                    && tileAt(headX - 1, footY - 3) != 8
                    && tileAt(headX - 1, footY - 2) != 8
                    && tileAt(headX - 1, footY - 1) != 8) {
                flags |= 0x1;
                state = 9;
                data[22] = 1;
                subState = 2;
                flags &= 0xdfffffff;
                data[3] = posY;
            }
        } else if (moveRight) {
            int headX = posX + 2048 >> 12;
            int footY = posY >> 12;
            if (!isWallKind(tileAt(headX + 2, footY - 3))
                    && !isWallKind(tileAt(headX + 2, footY - 2))
                    && !isWallKind(tileAt(headX + 2, footY - 1))
                    && tileAt(headX + 1, footY - 3) != 8
                    && tileAt(headX + 1, footY - 2) != 8
                    && tileAt(headX + 1, footY - 1) != 8) {
                flags &= -2;
                state = 9;
                data[22] = 1;
                subState = 2;
                flags &= 0xdfffffff;
                data[3] = posY;
            }
        }

    }

    /*
     * Update the dead player (state 2).
     */
    private void updateDead() {
        if ((updateWalking(false))) {
            return;
        }

        flags &= 0xdfffffff;
        if (currentAnimIndex != 133) {
            setAnimIndex(22);
        }

    }

    //Handle kicking an actor that might be on the ground.
    private boolean tryKickShell(boolean checkFooting) {
        // Probe a point 2 tiles ahead and 4 tiles up; every exit below must undo both shifts, or
        // the actor stays displaced.
        if ((flags & 0x1) == 0) {
            posX += 8192;
        } else {
            posX -= 8192;
        }

        posY -= 16384;
        if (checkFooting && !canStand(true)) {
            flags |= 0x20000;
        }

        for (int index = 0; index < GameCanvas.actorRefCount; index++) {
            Actor other;
            // A match is an actor of kind 19211, not in state 0, 2 or 3, within 2 tiles on X and 1
            // tile on Y of the probe point.
            if ((other = GameCanvas.actorRefs[index]).kind != 19211
                    || other.state == 0 || other.state == 2 || other.state == 3
                    || GameCanvas.abs(posX - other.posX) >= 8192
                    || GameCanvas.abs(posY - other.posY) >= 4096) {
                continue;
            }

            if ((flags & 0x1) == 0) {
                posX -= 8192;
            } else {
                posX += 8192;
            }

            posY += 16384;
            // The position is restored by now, so the shell lands 13312 units (3.25 tiles) in
            // front of the actor.
            other.posX = posX + ((flags & 0x1) == 0 ? 13312 : -13312);
            if (other.isFacing(this)) {
                other.flags ^= 0x1;
            }

            startAction(61, 10);
            other.startFall(56, 4, true);
            increaseCombo();
            return true;
        }

        if ((flags & 0x1) == 0) {
            posX -= 8192;
        } else {
            posX += 8192;
        }

        posY += 16384;
        return false;
    }

    /*
     * Kick a shell if used near one or do the jump attack action.
     */
    private void handleJumpAttack() {
        if (!tryKickShell(true)) {
            startAction(26, 1);
        }

    }

    /*
     * Run the stages kept in data[32] and react to input meanwhile.
     */
    private void updateLedgeHang() {
        // (posX + 2048) & -4096 rounds posX to the nearest tile boundary.
        posX = posX + 2048 & -4096;
        // Stages in data[32]: 1 plays 177 then goes to 2; 2 waits for input; 3 plays 178 then
        // returns to 0.
        if (data[32] == 1) {
            setAnimIndex(177);
            if (isFinished()) {
                setAnimIndex(179);
                data[32] = 2;
                timer = 0;
            }
        } else if (data[32] == 2) {
            setAnimIndex(179);
            if ((GameCanvas.justPressedKeys & 0x404) != 0) {
                // Eight per frame with the key held, so the third such frame (24) passes the
                // threshold of 20.
                timer += 8;
            }

            if (timer >= 20) {
                setAnimIndex(178);
                data[32] = 3;
                timer = 0;
            } else if (timer < -20) {
                state = 1;
                data[32] = 0;
            }
        } else if (data[32] == 3) {
            setAnimIndex(178);
            if (isFinished()) {
                setAnimIndex(24);
                data[32] = 0;
            }
        } else {
            setAnimIndex(24);
            if ((GameCanvas.justPressedKeys & 0x404) != 0 || forwardKeyPressed()) {
                handleJumpAttack();
                return;
            }

            if ((GameCanvas.justPressedKeys & 0x4020) != 0) {
                tryKickShell(false);
                return;
            }
        }

        if ((GameCanvas.justPressedKeys & 0x900) != 0 || backKeyPressed()) {
            state = 1;
        }

    }

    private void takeDamage(int damage, int sourceFacing, int hitType) {
        // This bit is cleared on every call, even when the hit is then ignored.
        flags &= 0xdfffffff;
        if (health <= 0) {
            return;
        }

        if (state == 2) {
            return;
        }

        if (currentAnimIndex == 101) {
            return;
        }

        if (frozen) {
            return;
        }

        if (GameCanvas.cinematicMode && !GameCanvas.allowSpecial) {
            return;
        }

        // Health drops before the death check, so it can go below zero; zero or negative damage
        // changes health without the redraw or the sound.
        health -= damage;
        if (damage > 0) {
            // Sets all upper 16 bits of redrawFlags.
            GameCanvas.redrawFlags |= -65536;
            data[10] = 0;
        }

        if (damage > 0) {
            GameCanvas.setAudioTrack(18);
        }

        if (health <= 0) {
            startDeath(sourceFacing, hitType);
            return;
        }

        if (isActionable()) {
            // Hit type 13 takes health but causes no turn, knockback or animation change.
            if (hitType != 13) {
                // Turn toward the source: a source with bit 0 clear sets this actor's bit 0, and
                // the reverse.
                if ((sourceFacing & 0x1) == 0) {
                    flags |= 0x1;
                } else {
                    flags &= -2;
                }

                flags |= 0x8000;
                if (hitType == 3) {
                    startFall(97, 1, true);
                } else if (hitType == 1) {
                    startFall(175, 1, true);
                } else if (hitType == 5) {
                    startFall(92, 1, true);
                } else if (hitType == 6) {
                    startFall(97, 1, true);
                } else if (hitType == 4) {
                    // Hit type 4 first runs snapToGround(); a drop of 3 tiles (12288) or more is
                    // undone, and if data[9] and data[17] are both 0 the actor falls in state 4
                    // instead of playing the hit animation.
                    int startY = posY;
                    snapToGround();
                    if (posY - startY >= 12288) {
                        posY = startY;
                        if (data[9] == 0 && data[17] == 0) {
                            state = 4;
                            data[4] = 2048;
                            return;
                        }
                    }

                    startFall(16, 1, true);
                } else if (hitType == 8) {
                    startFall(88, 1, true);
                } else if ((flags & 0x20000) == 0) {
                    setAnimIndex(16);
                } else {
                    setAnimIndex(9);
                }
            }
        } else if (state == 11) {
            flags |= 0x10000;
            startFall(119, 11, true);
        }

    }

    private boolean isActionable() {
        // Only actors outside states 11 and 4 and outside the listed animations get a hit
        // reaction.
        return state != 11 && currentAnimIndex != 101 && currentAnimIndex != 40 && currentAnimIndex != 50 && currentAnimIndex != 43 && currentAnimIndex != 44 && currentAnimIndex != 45 && currentAnimIndex != 54 && currentAnimIndex != 57 && currentAnimIndex != 59 && currentAnimIndex != 60 && currentAnimIndex != 92 && currentAnimIndex != 89 && currentAnimIndex != 90 && state != 4;
    }

    /*
     * Find the nearest targetable actors on each side of the player
     * and whether each side is locked.
     */
    private static void findNearestActors(boolean closeRange) {
        rearTarget = null;
        frontTarget = null;

        Actor other;
        int index;
        for (index = 0; index < GameCanvas.actorRefCount; index++) {
            other = GameCanvas.actorRefs[index];
            // A target needs bit 0x40000000 or hasViewFlag(1), health above 0 unless in state 13, and
            // must lie within 1 tile on Y at close range or 3 tiles otherwise.
            if (other.kind != 19224
                    && (other.flags & FLAG_INVISIBLE) == 0
                    && other.state != 3
                    && other.state != 8
                    && other.state != 2
                    && other.currentAnimIndex != 55
                    && ((other.flags & 1073741824) != 0 || other.hasViewFlag(1))
                    && (other.state == 13 || other.health > 0)
                    && (!closeRange || GameCanvas.abs(player.posY - other.posY) <= 4096)
                    && (closeRange || GameCanvas.abs(player.posY - other.posY) <= 12288))
            {
                // An actor at exactly the player's X goes to the frontTarget side.
                if (player.posX > other.posX) {
                    if (rearTarget == null || rearTarget.posX < other.posX) {
                        rearTarget = other;
                    }
                } else if (frontTarget == null || frontTarget.posX > other.posX) {
                    frontTarget = other;
                }
            }
        }

        // Any actor here not in state 4 drops a target it stands between, if the player is within
        // 1.25 tiles (5120) of it on Y.
        for (index = 0; index < GameCanvas.fighterCount; index++) {
            other = GameCanvas.fighters[index];
            // The product is negative only when other lies strictly between the player and the
            // target on X. Shifting each difference by 8 first keeps it inside int range: two
            // unshifted gaps of 12 tiles (49152) would already multiply to about 2.4 billion and
            // overflow. Gaps under 256 units become 0 or -1, so an actor almost level with either
            // end may not count.
            if (rearTarget != null && other.state != 4 && (other.posX - player.posX >> 8) * (other.posX - rearTarget.posX >> 8) < 0
                    && player.posY > other.posY - 5120 && player.posY < other.posY + 5120) {
                rearTarget = null;
            }

            if (frontTarget != null && other.state != 4 && (other.posX - player.posX >> 8) * (other.posX - frontTarget.posX >> 8) < 0
                    && player.posY > other.posY - 5120 && player.posY < other.posY + 5120) {
                frontTarget = null;
            }
        }


        //Drop a target if one of these actors stands between it and the player.
        for (index = 0; index < GameCanvas.bomberCount; index++) {
            other = GameCanvas.bombers[index];
            if (rearTarget != null && other.state == 0
                    && (other.posX - player.posX >> 8) * (other.posX - rearTarget.posX >> 8) < 0
                    && player.posY > other.posY - 5120 && player.posY < other.posY + 5120) {
                rearTarget = null;
            }

            if (frontTarget != null && other.state == 0
                    && (other.posX - player.posX >> 8) * (other.posX - frontTarget.posX >> 8) < 0
                    && player.posY > other.posY - 5120 && player.posY < other.posY + 5120) {
                frontTarget = null;
            }
        }

        // index is reused here as the player's column.
        index = player.posX >> 12;
        int playerTileY = player.posY >> 12;
        int tileX;
        // At close range any wall tile two rows above the player's row, between target and player,
        // drops the target.
        if (closeRange && rearTarget != null) {
            for (tileX = rearTarget.posX >> 12; tileX < index; ++tileX) {
                if (isWallKind(tileAt(tileX, playerTileY - 2))) {
                    rearTarget = null;
                    break;
                }
            }
        }

        if (closeRange && frontTarget != null) {
            tileX = frontTarget.posX >> 12;

            for (int column = index; column < tileX; ++column) {
                if (isWallKind(tileAt(column, playerTileY - 2))) {
                    frontTarget = null;
                    break;
                }
            }
        }

        //Swap the two targets when the player is flipped.
        if ((player.flags & 0x1) != 0) {
            // Before the swap rearTarget is the nearest target at lower X and frontTarget the nearest at
            // equal or higher X; with bit 0 set the roles flip, so rearTarget always lies opposite
            // the direction tryKickShell treats as ahead.
            Actor swap = rearTarget;
            rearTarget = frontTarget;
            frontTarget = swap;
        }

        rearBlocked = false;
        frontBlocked = false;

        // A hasViewFlag(1) layer between the player and a target, within 12800 units (3.125 tiles) on
        // Y, locks that side; with no target, such a layer within 3 tiles on X locks it instead.
        for (index = 0; index < GameCanvas.layerCount; ++index) {
            if ((other = GameCanvas.layers[index]).hasViewFlag(1)) {
                if (rearTarget != null) {
                    if ((other.posX - player.posX >> 8) * (other.posX - rearTarget.posX >> 8) < 0
                            && GameCanvas.abs(other.posY - player.posY) < 12800) {
                        rearBlocked = true;
                    }
                }

                if (rearTarget == null && !player.isFacing(other) && GameCanvas.abs(other.posX - player.posX) < 12288
                        && GameCanvas.abs(other.posY - player.posY) < 12800) {
                    rearBlocked = true;
                }

                if (frontTarget != null) {
                    if ((other.posX - player.posX >> 8) * (other.posX - frontTarget.posX >> 8) < 0
                            && GameCanvas.abs(other.posY - player.posY) < 12800) {
                        frontBlocked = true;
                    }
                }

                if (frontTarget == null && player.isFacing(other) && GameCanvas.abs(other.posX - player.posX) < 12288
                        && GameCanvas.abs(other.posY - player.posY) < 12800) {
                    frontBlocked = true;
                }
            }
        }

        // At long range only targets with hasViewFlag(4) are kept.
        if (!closeRange && rearTarget != null && !rearTarget.hasViewFlag(4)) {
            rearTarget = null;
        }

        if (!closeRange && frontTarget != null && !frontTarget.hasViewFlag(4)) {
            frontTarget = null;
        }

    }

    //Add to the combo meter when the player kicks a shell.
    private static void increaseCombo() {
        GameCanvas.redrawFlags |= 2097152;
        // Each kick adds 20, so five kicks fill the meter.
        player.data[23] += 20;
        if (player.data[23] > 100) {
            player.data[23] = 100;
        }

    }

    /*
     * Use a full combo meter to knock out the nearest
     * targets on both sides.
     */
    private boolean triggerComboKill()
    {
        if (data[23] >= 100) {
            boolean counted = false;
            // 36864 units is 9 tiles. correctCount goes up at most once per trigger even when both
            // targets are hit, while attemptCount always goes up.
            if (frontTarget != null && GameCanvas.abs(frontTarget.posX - posX) < 36864) {
                frontTarget.turnToFace(this);
                frontTarget.startFall(91, 2, false);
                ++GameCanvas.correctCount;
                counted = true;
            }
    
            if (rearTarget != null && GameCanvas.abs(rearTarget.posX - posX) < 36864) {
                rearTarget.turnToFace(this);
                rearTarget.startFall(91, 2, false);
                if (!counted) {
                    ++GameCanvas.correctCount;
                }
            }
    
            ++GameCanvas.attemptCount;
            startFall(101, 1, false);
            GameCanvas.redrawFlags |= 2097152;
            // increaseCombo caps the meter at 100, so a full meter drops back to 0 here.
            data[23] -= 100;
            GameCanvas.scanlineValue = 1;
            if (GameCanvas.letterboxPhase == 0) {
                GameCanvas.letterboxPhase = 1;
            }
            // From here on takeDamage returns early on every hit, until resetSpeedPenalty clears
            // the flag once animation 101 is over.
            frozen = true;
            return true;
        } else {
            return false;
        }
    }

    private boolean startRiddenPlatform(int endMask) {
        if (GameCanvas.inputLocked)
            return false;

        if (data[9] == 1) {
            // Only the first switch with the matching group is tested, because the method returns
            // on it either way. Bit 2 of endMask accepts that switch resting at data[0], bit 1 at
            // data[1], and both need its data[6] to be 1.
            for (int j = 0, count = GameCanvas.platformCount, id = 0; j < count; j++)
                if ((id = (GameCanvas.platforms[j]).groupId) == data[8]) {
                    if (((endMask & 2) == 0 || GameCanvas.platforms[j].data[6] != 1
                            || GameCanvas.platforms[j].posY != GameCanvas.platforms[j].data[0])
                            && ((endMask & 1) == 0 || GameCanvas.platforms[j].data[6] != 1
                                    || GameCanvas.platforms[j].posY != GameCanvas.platforms[j].data[1]))
                        return false;
                    else {
                        GameCanvas.runCommand(id, -1);
                        return true;
                    }
                }

        }
        return false;
    }

    private int findSolidTileX(int x, int y) {
        int tileX;
        if ((flags & 0x1) == 0) {
            // x and y are in world units here (>>4 gives the tile). Facing right (bit 0 clear), it
            // scans right to the first non-wall tile and returns one past its left edge. Facing
            // left, it starts 3 units further right, scans left and returns column 15 of the tile
            // found.
            for (tileX = x >> 4; isWallKind(tileAt(tileX, y >> 4)); tileX++)
                ;

            return (tileX << 4) + 1;
        }
        for (tileX = (x += 3) >> 4; isWallKind(tileAt(tileX, y >> 4)); tileX--)
            ;
        return (tileX << 4) + 15;
    }

    private void startDeath(int facingFlags, int attackType) {
        if (state == 3 || state == 4)
            return;

        if ((facingFlags & 0x1) == 0)
            flags |= 0x1;
        else
            flags &= -2;
        if (state == 11) {
            flags |= 0x10000;
            startFall(119, 2, true);
            return;
        }
        if (attackType == 5 || attackType == 4) {
            startFall(89, 2, true);
            return;
        }
        if (attackType == 6) {
            startFall(90, 2, true);
            return;
        }
        startFall(133, 2, false);
    }

    private void spawnMinion() {
        Actor spawned;
        if (state == 3) {
            if (health <= 0 || parent != null && parent.state != 2)
                return;

            raiseArenaTimer();
            if (parent != null && parent.state == 2) {
                parent.release(true);
            }
            startAction(2, 1);
            timer = data[10] % 1000;
            if ((data[4] & 0x1) != 0)
                spawned = parent = new Actor(19211, 1, data[1], posY >> 8, data);
            else
                spawned = parent = new Actor(19211, 1, data[0], posY >> 8, data);
            spawned.parent = this;
            spawned.timer = 6;
            // data[12] is seeded from data[11] once, at the first spawn. In state 1 it then counts
            // down one per tick, and at 1 it sets health to 0, which ends spawning.
            if (data[12] == 0 && data[11] > 0)
                data[12] = data[11];
            health--;
            return;
        }
        if (state == 1) {
            setAnimIndex(0);
            if (health <= 0)
                return;
            if (timer < 0 && health < data[9] && (parent == null || parent.state == 2)) {
                raiseArenaTimer();
                startAction(1, 3);
            }
            if (data[12] > 1) {
                data[12]--;
                return;
            }
            if (data[12] == 1)
                health = 0;
        }
    }

    private void spawnDecoy() {
        Actor spawned;
        if (state == 3) {
            // Only one spawned actor lives at a time. A new one is made only when there is none or
            // the last is in state 2, and that one is released first. Each spawn spends one
            // health.
            if (health <= 0 || parent != null && parent.state != 2)
                return;

            raiseArenaTimer();
            if (parent != null && parent.state == 2) {
                parent.release(true);
            }
            state = 1;
            timer = data[10] % 1000;
            // When the last spawn is built and data[9] is 3, data[5] is 2 only while the
            // constructor runs, then restored. For the right edge, the screen width is divided by
            // 22 and multiplied by 16 to get world units: a 176-pixel screen is 128 units, so the
            // spawn lands 97 to 112 units past the camera.
            int savedType = data[5];
            if (health == 1 && data[9] == 3)
                data[5] = 2;
            // spawn just inside the left or right edge of the screen
            if ((data[4] & 1) == 0)
                spawned = parent = new Actor(19211, 1, (GameCanvas.cameraTargetX >> 8)
                                + 16 + (GameCanvas.nextRandom() & 0xf), posY >> 8,
                        data);
            else
                spawned = parent = new Actor(19211, 1, (GameCanvas.cameraTargetX >> 8)
                                + ((GameCanvas.screenWidth << 4) / 22) - 16
                                - (GameCanvas.nextRandom() & 0xf), posY >> 8,
                        data);
            data[5] = savedType;
            spawned.parent = this;
            spawned.state = 8;
            spawned.posY = posY;
            spawned.classifyContact();
            spawned.setAnimIndex(64);
            spawned.data[13] = 25600;
            spawned.data[17] = 0;
            if (spawned.data[12] == 2)
                spawned.data[16] = 6 + data[6];
            else
                spawned.data[16] = 12 + data[6];
            health--;
            return;
        }
        if (state == 1 && health > 0 && timer < 0 && health < data[9]
                && (parent == null || parent.state == 2)) {
            raiseArenaTimer();
            state = 3;
        }
    }

    private void raiseArenaTimer() {
        // A level of 0..5 is raised by 6 at most once, since the result, 6..11, fails the range
        // test next time.
        if (hasViewFlag(4) && GameCanvas.arenaTimer >= 0 && GameCanvas.arenaTimer < 6)
            GameCanvas.arenaTimer += 6;
    }

    private void updateGrabber() {
        if (GameCanvas.categoryType == 1) {
            if (state == 3)
                GameCanvas.removeEntity(this);
            return;

        }

        if (state == 0) {
            int tileX = posX >> 12;
            int tileY;
            // Scans down from its own tile to the first wall tile or the map bottom. The player
            // must stand in the row just above that tile and must not be in any of the listed
            // animations.
            for (tileY = posY >> 12; tileY < GameCanvas.mapHeight && !isWallKind(tileAt(tileX, tileY)); tileY++)
                ;
            if (player.posY >> 12 != tileY - 1 || player.currentAnimIndex == 45
                    || player.currentAnimIndex == 43 || player.currentAnimIndex == 47
                    || player.currentAnimIndex == 26 || player.currentAnimIndex == 27
                    || player.currentAnimIndex == 29 || player.currentAnimIndex == 19
                    || player.currentAnimIndex == 17 || player.currentAnimIndex == 18)
                return;
            // posY is moved to the player's height only for the checkPath test and is always
            // restored.
            int savedY = posY;
            posY = player.posY;
            if (checkPath(23040, true, false, false)) {
                // data[0] keeps the player's x at grab time, and state 1 compares against it.
                data[0] = player.posX;
                turnToFace(player);
                state = 7;
                setAnimIndex(128);
            }
            posY = savedY;
        } else if (state == 7) {
            if (isSolidKind(tileAt(
                    posX >> 12, (posY >> 12) + 1))) {
                state = 1;
                setAnimIndex(127);
            }
        } else if (state == 1) {
            setAnimIndex(127);
            if (GameCanvas.abs(posX - data[0]) < 4096
                    || GameCanvas.abs(posX - player.posX) < 8192)
                state = 2;
            else if (isWallKind(tileAt(
                    posX >> 12, posY >> 12)))
                state = 3;
            else if (!isSolidKind(tileAt(
                    posX >> 12, (posY >> 12) + 1)))
                state = 2;
        } else if (state == 2) {
            setAnimIndex(142);
            if (isFinished()) {
                if (isTargetInRange())
                    state = 8;
                else
                    state = 3;
            }
        } else if (state == 8) {
            setAnimIndex(143);
            if (isFinished()) {
                if (isTargetInRange()) {
                    state = 9;
                    if ((player.flags & 0x1) != 0)
                        flags |= 0x1;
                    else
                        flags &= -2;
                    // Facing is copied from the player and x is snapped to it. player.data[29] is
                    // cleared so state 9 can wait for it to become 1.
                    posX = player.posX;
                    player.timer = -1;
                    player.startAction(166, 1);
                    player.data[29] = 0;
                } else {
                    setAnimIndex(130);
                    state = 3;
                }
            }
        } else if (state == 9) {
            if (player.data[29] == 1) {
                setAnimIndex(146);
                if (isFinished()) {
                    GameCanvas.removeEntity(this);
                    GameCanvas.collectedCount++;
                }
            } else {
                setAnimIndex(145);
                if (isFinished()) {
                    setAnimIndex(130);
                    // After a failed grab the actor moves half a tile (2048) toward the side flag
                    // bit 0 selects, then detonates.
                    if ((flags & 0x1) != 0)
                        posX -= 2048;
                    else
                        posX += 2048;
                    state = 3;
                }
            }
        } else if (state == 3) {
            setAnimIndex(130);
            detonate();
        } else if (state == 6) {
            setAnimIndex(136);
            if (timer >= 0)
                return;
            // data[4] is the slide speed and drops by data[5] each tick. Once it is negative the
            // slide stops and the player interaction repeats.
            if ((flags & 0x1) == 0)
                posX += data[4];
            else
                posX -= data[4];
            data[4] -= data[5];
            if (data[4] < 0) {
                turnToFace(player);
                state = 1;
            } else if (isWallKind(tileAt(posX >> 12, posY >> 12))) {
                state = 3;
                // Moving right snaps to the wall tile's left edge and moving left to its right
                // edge, so the actor ends on the boundary of the non-wall tile it left.
                if ((flags & 0x1) == 0)
                    posX = posX >> 12 << 12;
                else
                    posX = (posX >> 12) + 1 << 12;
            } else {

                // Overlap with any of these kinds in the listed states ends the slide. detonate
                // hits the same kinds, plus kind 14.
                for (int i = 0; i < GameCanvas.actorCount; i++) {
                    Actor other = GameCanvas.actors[i];
                    if (other.kind == 19211 && other.hasViewFlag(4)
                            && overlaps(getBounds(), other.getBounds())) {
                        state = 3;
                        break;
                    }
                    if (other.kind == 1046 && other.hasViewFlag(4)
                            && overlaps(getBounds(), other.getBounds())
                            && other.state == 0) {
                        state = 3;
                        break;
                    }
                    if (other.kind == 23 && other.hasViewFlag(4)
                            && overlaps(getBounds(),
                            other.getBounds())) {
                        state = 3;
                        break;
                    }
                    if ((((other.kind == 1053) || (other.kind == 1042)
                            || other.kind == 1079) && other.state >= 2)
                            && other.hasViewFlag(4)
                            && overlaps(getBounds(),
                            other.getBounds())) {
                        state = 3;
                        break;
                    }
                    if ((other.kind == 1081) && other.state == 2 && other.hasViewFlag(4)
                            && overlaps(getBounds(),
                            other.getBounds())) {
                        state = 3;
                        break;
                    }
                }
            }
        }
    }

    private void detonate() {
        // The blast runs only on the first tick of frame 1, so it fires once per detonation
        // however often this is called.
        if (frameIndex == 1 && frameTimer == 0) {
            GameCanvas.setAudioTrack(14);
            int[] area = new int[4];
            area[0] = posX - 8192;
            area[1] = posY - 8192;
            area[2] = posX + 8192;
            area[3] = posY + 8192;

            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Actor other = GameCanvas.actors[i];
                if ((other.kind == 19211
                        || (other.kind == 1046 && other.state == 0)
                        || (other.kind == 23)
                        || (((other.kind == 1053) || (other.kind == 1042)
                        || other.kind == 1079) && other.state >= 2)
                        || (other.kind == 1081 && other.state == 2)
                        || (other.kind == 14 && other.state != 3))
                        && other.hasViewFlag(4) && overlaps(area, other.getBounds())) {
                    other.attacker = null;
                    // The second argument is 0 when the blast is left of the target and 1
                    // otherwise.
                    other.hit(0, posX < other.posX ? 0 : 1, 8);
                }
            }

            // The player is hit within two tiles horizontally, from three tiles above its y to one
            // tile below.
            if (GameCanvas.abs(posX - player.posX) < 8192
                    && posY > player.posY - 12288
                    && posY < player.posY + 4096)
                player.hit(20,
                        (posX < player.posX ? 0 : 1), 8);
            int[] effectData = { 5, 0, 1 };
            new Actor(8, 2, posX >> 8,
                    posY >> 8, effectData);
        }
        if (isFinished()) {
            GameCanvas.removeEntity(this);
            if (kind == 14)
                GameCanvas.collectedCount++;
        }
    }

    private void cancelAttack() {
        // The state 3 check makes the credit happen once per actor. An attacker of kind 28 adds
        // combo but no hit count.
        if (attacker != null && attacker.parent == player && state != 3) {
            increaseCombo();
            if (attacker.kind != 28)
                GameCanvas.correctCount++;
        }
        state = 3;
    }

    private void cancelShot() {
        // Only the three patrol animations qualify. Switching to 135 leads to detonate, so later
        // calls give no second credit.
        if (attacker != null && attacker.parent == player
                && (currentAnimIndex == 132 || currentAnimIndex == 133 || currentAnimIndex == 131)) {
            setAnimIndex(135);
            increaseCombo();
            if (attacker.kind != 28)
                GameCanvas.correctCount++;
        }
    }

    private void updatePatrol() {
        // Touching the player in any patrol animation starts detonation through 134 and then 135.
        if ((currentAnimIndex == 132 || currentAnimIndex == 133 || currentAnimIndex == 131)
                && overlaps(getBounds(), player.getBounds()))
            setAnimIndex(134);
        switch (currentAnimIndex) {
            case 131:
                if (timer < 0) {
                    if (data[2] == 0)
                        setAnimIndex(132);
                    else
                        setAnimIndex(133);
                }
                break;
            case 132:
                // data[0] and data[1] are the top and bottom limits in world units. data[2] picks
                // the next leg (0 for 132, 1 for 133), and each end pauses 10 ticks in 131.
                if (data[0] >= posY >> 8) {
                    data[2] = 1;
                    setAnimIndex(131);
                    timer = 10;
                }
                break;
            case 133:
                if (data[1] <= posY >> 8) {
                    data[2] = 0;
                    setAnimIndex(131);
                    timer = 10;
                }
                break;
            case 134:
                if (isFinished())
                    setAnimIndex(135);
                break;
            case 135:
                detonate();
        }
    }

    private boolean isTargetInRange() {
        // Only player states 1, 5, 6 and 15 count, and both axes must be under two tiles.
        if (player.state != 1 && player.state != 5 && player.state != 6
                && player.state != 15)
            return false;
        if (Math.abs(player.posX - posX) < 8192
                && Math.abs(player.posY - posY) < 8192)
            return true;
        return false;
    }

    private void setStateAnim(int stateAnimBase) {
        setAnimIndex(0 + state + stateAnimBase);
    }

    // picks the phase (0..3) of a repeating cycle driven by the global frame counter
    private void pickStateAnim(int phaseAnimBase) {
        // The cycle is data[3] ticks of phase 0, 16 of phase 1, data[2] of phase 2 and 16 of phase
        // 3. With data[3]=20 and data[2]=30 the length is 82, and offsets 0-19, 20-35, 36-65 and
        // 66-81 give phases 0 to 3. Callers only get here when both are non-negative, so the
        // divisor is at least 32. data[1] shifts where in the cycle this actor starts.
        if ((GameCanvas.tickCount + data[1]) % (data[3]
                + 16 + data[2]
                + 16) < data[3])
            state = 0;
        else if ((GameCanvas.tickCount
                + data[1]) % (data[3]
                + 16 + data[2]
                + 16) < data[3]
                + 16)
            state = 1;
        else if ((GameCanvas.tickCount
                + data[1]) % (data[3]
                + 16 + data[2]
                + 16) < data[3] + 16
                + data[2])
            state = 2;
        else
            state = 3;
        setAnimIndex(0 + state + phaseAnimBase);
    }

    private void updateFlyer() {
        int[] area = new int[4];
        // The box reaches one world unit each side of posX and data[6] units above posY. While
        // data[5] is 0 the actor stays inert until hit.
        area[0] = posX - 256;
        area[2] = posX + 256;
        area[1] = posY - (data[6] << 8);
        area[3] = posY;
        if (data[5] == 0) {
            setAnimIndex(0);
            if (hitTypeInBox(area, 70)) {
                GameCanvas.removeEntity(this);
            }
            return;
        }
        if (timer < 0) {
            if (data[3] >= 0 && data[2] >= 0)
                pickStateAnim(0);
            else
                setStateAnim(0);
        }
        if (hitTypeInBox(area, 70)
                || (state == 2 && hitArea(area, 70, 6))) {
            GameCanvas.removeEntity(this);
        }
    }

    private void updateFlyerIdle() {
        if (timer < 0) {
            if (data[3] >= 0 && data[2] >= 0)
                pickStateAnim(8);
            else
                setStateAnim(8);
        }
        if (state == 2)
            hitArea(bounds, 70, 1);
    }

    private void drawChain(Graphics graphics) {
        // Coordinates have 8 fraction bits and 16 units per tile. Multiplying by 22 and shifting
        // by 4 gives 22 screen pixels per tile, so a sum of 4096 draws at 22.
        int currentX = 0
                + ((posX + camera.posX) * 22
                >> 4 >> 8);
        int currentY = 0
                + ((posY + camera.posY) * 22
                >> 4 >> 8);
        int startX = currentX;
        // The end cap moves 66 pixels (three tiles at 22) per present segment, so three positive
        // entries in data[7..11] place it 198 pixels along.
        for (int k = 0; k < 5; k++)
            if (data[7 + k] > 0)
                currentX += 66;

        animation.drawFrame(graphics,
                currentAnimIndex + 8, frameIndex, currentX,
                currentY, flags, 0,
                0);

        // each present segment is drawn 66 pixels further along
        int drawX = startX;
        for (int l = 0; l < 5; l++)
            if (data[7 + l] > 0) {
                // Segment value v selects animation currentAnimIndex + (v-1)*4. A value of 0 or less
                // draws nothing and leaves no gap.
                int segmentAnim = currentAnimIndex
                        + (data[7 + l] - 1) * 4;
                animation.drawFrame(graphics, segmentAnim, frameIndex, drawX, currentY, flags, 0, 0);
                drawX += 66;
            }
        // The cap frame is drawn again at the start position, giving a cap at both ends of the
        // chain.
        animation.drawFrame(graphics,
                currentAnimIndex + 8, frameIndex, startX, currentY,
                flags, 0, 0);
    }

    private void playPath() {
        hitArea(bounds, 70, 1);
    }

    private void updateWalker() {
        int[] bound = new int[4];
        bound[0] = posX - 256;
        bound[1] = posY - 256;
        bound[2] = posX + 768;
        bound[3] = posY;
        if (data[5] == 0) {
            setAnimIndex(4);
            if (hitTypeInBox(bound, 70))
                GameCanvas.removeEntity(this);
            return;
        }
        if (timer < 0) {
            if (data[3] >= 0 && data[2] >= 0)
                pickStateAnim(4);
            else
                setStateAnim(4);
        }
        if (hitTypeInBox(bound, 70)
                || state == 2 && hitArea(bound, 70, 6))
            GameCanvas.removeEntity(this);
    }

    /**
     * Every overlapping kind-23 object is hit and gets its own effect. The result tells whether at
     * least one was hit.
     */
    private boolean hitTypeInBox(int[] area, int damage) {
        boolean anyHit = false;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor other = GameCanvas.actors[i];
            if (other.kind == 23 && overlaps(area, other.getBounds())) {
                other.hit(damage, 0, 6);
                int[] effectData = { 1, 0, 1 };
                new Actor(8, 2, posX >> 8,
                        posY >> 8, effectData);
                anyHit = true;
            }
        }

        return anyHit;
    }

    private void updateFighter() {
        // Outside state 4, this actor pushes the player, flagged enemies and flagged kind 14/23
        // objects out to two tiles.
        if (state != 4) {
            pushEntity(player, 8192);

            for (int i = 0; i < GameCanvas.actorRefCount; i++)
                if ((GameCanvas.actorRefs[i]).hasViewFlag(1)) {
                    pushEntity(GameCanvas.actorRefs[i], 8192);
                }

            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Actor other = GameCanvas.actors[i];
                if ((other.kind == 14 || other.kind == 23)
                        && other.hasViewFlag(1))
                    pushEntity(other, 8192);
            }

        }
        if (state == 0) {
            if (GameCanvas.categoryType == 0 || GameCanvas.categoryType == 1)
                setAnimIndex(3);
            else {
                if (health < 30)
                    setAnimIndex(12);
                else
                    setAnimIndex(3);
                if (player.parent != this && GameCanvas.abs(posX - player.posX) < 20480
                        && GameCanvas.abs(posY - player.posY) < 20480
                        && data[0] == -1 || data[0] >= 0)
                    data[0]++;
                if (data[0] > 8)
                    data[0] = 8;
            }
        } else if (state == 4)
            setAnimIndex(5);
        else if (state == 3) {
            setAnimIndex(4);
            if (isFinished()) {
                // In stage types 0 and 1 the actor stays as state 4 with flag bit 30 (0x40000000)
                // cleared instead of being removed.
                if (GameCanvas.categoryType != 0 && GameCanvas.categoryType != 1) {
                    GameCanvas.removeEntity(this);
                } else {
                    state = 4;
                    flags &= -1073741825;
                }
            }
        } else if (state == 5) {
            setAnimIndex(6);
            if (isFinished()) {
                state = 0;
                flags &= -1073741825;
            }
        } else if (state == 6) {
            setAnimIndex(11);
            if (isFinished())
                state = 0;
        }
    }

    private void updateBomber() {
        if (state == 0) {
            pushEntity(player, 6144);
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Actor other = GameCanvas.actors[i];
                // Kind 19211 in state 3 is not pushed.
                if ((other.kind == 14 || other.kind == 19211)
                        && (other.kind != 19211 || other.state != 3)
                        && other.hasViewFlag(1))
                    pushEntity(other, 6144);
            }
            setAnimIndex(11);
        } else {
            setAnimIndex(12);
            if (isFinished())
                GameCanvas.removeEntity(this);
        }
    }

    private void updatePlatform() {
        if (player.posX > posX - 12288
                && player.posX <= posX + 12288
                && player.posY <= posY
                && player.posY > posY - 5120 && player.state != 0)
            player.data[7] = 1;
        // The riding area runs from 1.75 tiles left to 1.25 right and up to 1.25 above. A player
        // in state 10 also counts up to three tiles below.
        if (player.posX > posX - 7168
                && player.posX <= posX + 5120
                && player.posY > posY - 5120
                && ((player.posY <= posY && player.state != 0) || (player.posY <= posY + 12288 && player.state == 10))) {
            player.data[9] = 1;
            player.data[8] = groupId;
        }
        for (int i = 0; i < GameCanvas.actorRefCount; i++) {
            Actor other = GameCanvas.actorRefs[i];
            // Enemies standing on the platform are marked and skip the crush test.
            if (other.posX > posX - 7680
                    && other.posX <= posX + 7680
                    && other.posY > posY - 5120
                    && other.posY <= posY && other.state != 0) {
                other.data[9] = 1;
                continue;
            }
            // While moving down (data[2] > 0), an enemy overlapping the strip one to two tiles
            // above posY is hit with 999.
            if (data[2] > 0
                    && overlapsBox(posX - 2048,
                    posX + 2048, posY - 8192, posY - 4096, other.posX - 2048,
                    other.posX + 2048,
                    other.posY - 12288,
                    other.posY)
                    && other.health > 0 && other.state != 2
                    && other.state != 3 && other.timer <= 0)
                other.hit(999,
                        other.posX < posX ? 0
                                : 1,
                        0);
        }

        // one bit per solid tile in the column above, used to pick the frame
        int tileX = (posX >> 12) - 2;
        // The column is two tiles left of the actor. Bit k is set when the point k+1 half tiles
        // above posY is solid, and masks not listed keep the current animation.
        int solidMask = 0;
        for (int k = 0; k < 5; k++) {
            if (isSolidKind(tileAt(tileX, (posY
                    - 2048 - k * 2048) >> 12)))
                solidMask |= 1 << k;
        }

        switch (solidMask) {
            case 0:
                setAnimIndex(0);
                break;
            case 1:
                setAnimIndex(0);
                break;
            case 3:
                setAnimIndex(0);
                break;
            case 16:
                setAnimIndex(1);
                break;
            case 24:
                setAnimIndex(2);
                break;
            case 28:
                setAnimIndex(3);
                break;
            case 30:
                setAnimIndex(4);
                break;
            case 31:
                setAnimIndex(5);
        }
        posY += data[2];
        // Travel is clamped to data[0]..data[1]. Reaching either end stops the platform and clears
        // flag bit 30.
        if (posY < data[0]) {
            posY = data[0];
            data[2] = 0;
            flags &= -1073741825;
        } else if (posY > data[1]) {
            posY = data[1];
            data[2] = 0;
            flags &= -1073741825;
        }
        if (player.data[9] == 1 && player.data[8] == groupId) {
            if (player.state == 4) {
                // 4352 is one tile plus one world unit, and the rider is kept that far above the
                // platform.
                player.posY = posY - 4352;
                player.handleFall();
            } else if (player.state == 10)
                player.state = 1;
            // While moving, the rider's animation is forced (flag 0x20000 and data[5]==2 choose
            // which) and its x is locked to the platform.
            if (data[2] != 0) {
                if ((player.flags & 0x20000) == 0) {
                    if (player.data[5] == 2)
                        player.startAction(157, 1);
                    else
                        player.startAction(0, 1);
                } else if (player.data[5] == 2)
                    player.startAction(160, 1);
                else
                    player.startAction(5, 1);
                player.posX = posX;
                player.posY = posY - 4352;
                return;
            }
            // When stopped, a falling player (state 3) is only pulled onto the platform once it is
            // below that height.
            if (player.state != 0 && (player.state != 3 || player.posY > posY - 4352)) {
                player.posY = posY - 4352;
                return;
            }
            if (player.currentAnimIndex == 0 || player.currentAnimIndex == 5
                    || player.currentAnimIndex == 157 || player.currentAnimIndex == 160)
                player.state = 1;
        }
    }

    private void applyProximity(Actor other) {
        if (other == null)
            return;
        pushEntity(other, 6144);
        // 12800 is 3.125 tiles and 6144 is 1.5 tiles. A player in animation 40 has data[10]
        // cleared, and this takes precedence over the animation 10 rule.
        if (other.isFacing(this)
                && GameCanvas.abs(posY - (other.posY + 4096)) < 12800
                && GameCanvas.abs(posX - other.posX) <= 6144)
            if (other == player && other.currentAnimIndex == 40) {
                other.data[10] = 0;
            } else if (currentAnimIndex == 10)
                other.data[10] = 1;
    }

    private void updateAreaEffects() {
        applyProximity(player);

        for (int i = 0; i < GameCanvas.actorRefCount; i++)
            if ((GameCanvas.actorRefs[i]).hasViewFlag(1))
                applyProximity(GameCanvas.actorRefs[i]);

        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor other = GameCanvas.actors[i];

            if (other.kind == 7) {
                // A kind-7 object whose point lies within one tile each side and 2.5 tiles above
                // (3 in animation 11) is removed.
                int reachAbove = 10240;
                if (currentAnimIndex == 11)
                    reachAbove = 12288;
                if (overlapsRect(other.posX, other.posY, posX - 4096, posX + 4096, posY - reachAbove, posY)) {
                    GameCanvas.removeEntity(other);
                    continue;
                }
            }
            if ((other.kind == 14 || other.kind == 23)
                    && other.hasViewFlag(1))
                pushEntity(other, 6144);
        }

    }

    /*
     * Positions are fixed point. posX >> 12 is a tile column, so a tile is 4096 and half a tile 2048,
     * while posX >> 8 is the unit used for lines of sight, lights and screen limits. Flag bit 0 sets
     * facing, bit 25 (33554432) gates pushing, and bit 30 (1073741824) is set while falling or in
     * states 2, 3 and 4.
     */

    private void updateType1044()
    {
        // Because && binds tighter than ||, the proximity test only starts the counter from -1.
        // Once data[5] is 0 or more it climbs on every call, whatever the state or distance, and
        // is capped at 8 below. 20480 is five tiles.
        if (this.state == 1 && player.parent != this && GameCanvas.abs(this.posX - player.posX) < 20480
                && GameCanvas.abs(this.posY - player.posY) < 20480 && this.data[5] == -1 || this.data[5] >= 0)
        {
            this.data[5]++;
        }
        if (this.data[5] > 8)
        {
            this.data[5] = 8;
        }
        if (this.state == 1)
        {
            if (this.data[0] == 0)
            {
                this.setAnimIndex(7);
            }
            else if (this.data[0] == 3)
            {
                this.setAnimIndex(13);
            }
            else
            {
                // For other data[0] values the animation follows the group data[1]: 6 when its
                // actor sits at its own data[0] height, 7 otherwise. The last matching actor wins.
                for (int i = 0; i < GameCanvas.actorCount; i++)
                {
                    Actor actor = GameCanvas.actors[i];
                    if (actor.groupId == this.data[1])
                    {
                        if (actor.posY == actor.data[0])
                        {
                            this.setAnimIndex(6);
                        }
                        else
                        {
                            this.setAnimIndex(7);
                        }
                    }
                }
            }
        }
        else if (this.state == 2)
        {
            if (this.data[0] == 0)
            {
                this.setAnimIndex(8);
            }
            else if (this.data[0] == 3)
            {
                // The count never goes below zero. A value of 2 falls straight to 0 in one call,
                // since 2 becomes 1 and the <= 1 test turns that into 0. At 0 nothing changes, so
                // the meter and marker are not refreshed.
                int previousCount = GameCanvas.tilesetSprite.palette;
                GameCanvas.tilesetSprite.palette--;
                if (GameCanvas.tilesetSprite.palette <= 1)
                {
                    GameCanvas.tilesetSprite.palette = 0;
                }
                if (previousCount != GameCanvas.tilesetSprite.palette)
                {
                    GameCanvas.tilesetSprite.setPalette(GameCanvas.tilesetSprite.palette);
                    GameCanvas.lastTileY = -1;
                    GameCanvas.lastTileX = -1;
                    GameCanvas.setDirtyRect(-1, -1, -1, -1);
                }
                this.setAnimIndex(14);
            }
            else
            {
                for (int i = 0; i < GameCanvas.actorCount; i++)
                {
                    Actor actor = GameCanvas.actors[i];
                    if (actor.groupId == this.data[1] && actor.kind == 25)
                    {
                        if (actor.data[2] > 0)
                        {
                            this.setAnimIndex(9);
                        }
                        else if (actor.data[2] < 0)
                        {
                            this.setAnimIndex(8);
                        }
                    }
                }
                // The counter resets, so it must start again from the proximity test.
                this.data[5] = -1;
            }
        }
        else if (this.state == 0 && this.isFinished())
        {
            this.state = 2;
            // In category 9, the third trigger switches scene and skips the commands below.
            if (GameCanvas.categoryIndex == 9)
            {
                GameCanvas.triggerCount++;
                if (GameCanvas.triggerCount == 3)
                {
                    GameCanvas.startCutscene(-1, 0);
                    return;
                }
            }
            // A data[2] over 100 is run as a command. Values 0 to 99 are passed to command 251,
            // but only when data[4] > 0. Exactly 100 runs nothing.
            if (this.data[2] > 100)
            {
                GameCanvas.runCommand(this.data[2], 0);
            }
            else if (this.data[2] < 100 && this.data[2] >= 0 && this.data[4] > 0)
            {
                GameCanvas.runCommand(251, this.data[2]);
            }
            if (this.data[0] == 0)
            {
                GameCanvas.runCommand(this.data[1], 1);
            }
            else if (this.data[0] == 3)
            {
                GameCanvas.tilesetSprite.setPalette(GameCanvas.tilesetSprite.palette);
                GameCanvas.lastTileY = -1;
                GameCanvas.lastTileX = -1;
                GameCanvas.setDirtyRect(-1, -1, -1, -1);
                GameCanvas.lightsOn = true;
            }
            else
            {
                GameCanvas.runCommand(this.data[1], this.data[0]);
            }
        }
        // The pending event fires once the timer has run out with eventState below -1; clearing
        // data[8] stops it firing again.
        if (this.timer <= 0 && GameCanvas.eventState < -1 && this.data[8] == 1)
        {
            GameCanvas.fireEvent();
            this.data[8] = 0;
        }
    }

    private boolean followTerrain()
    {
        // While frozen, or when data[9] is 1, the actor never moves here and always reads as
        // standing.
        if (frozen)
        {
            return false;
        }
        if (this.data[9] == 1)
        {
            return false;
        }
        // Adding half a tile (2048) before >> 12 picks the tile boundary nearest the actor's x.
        // The tiles on either side of that boundary, one row down, are the ground under its feet.
        int tileX = this.posX + 2048 >> 12;
        int tileY = this.posY >> 12;
        boolean solidRight = isSolidKind(tileAt(tileX, tileY + 1));
        boolean solidLeft = isSolidKind(tileAt(tileX - 1, tileY + 1));
        if (solidRight && !solidLeft)
        {
            this.posX -= 4096;
            int step = this.data[4];
            // The drop per call is the stored step plus 512, and the stored step grows by 1024 to
            // at most 3072. Starting from 0, the drops are 512, 1536 and 2560, then 3584 on every
            // call after.
            this.posY += step + 512;
            if ((step += 1024) > 3072)
            {
                step = 3072;
            }
            this.data[4] = step;
            // Bit 30 is set on each falling path; the grounded branch does not touch it.
            this.flags = this.flags | 1073741824;
            return true;
        }
        else if (!solidRight && solidLeft)
        {
            this.posX += 4096;
            int step = this.data[4];
            this.posY += step + 512;
            if ((step += 1024) > 3072)
            {
                step = 3072;
            }
            this.data[4] = step;
            this.flags = this.flags | 1073741824;
            return true;
        }
        else if (!solidRight && !solidLeft)
        {
            // With no ground on either side, the actor drops a whole extra tile on top of the
            // normal step.
            this.posY = this.posY + 4096;
            int step = this.data[4];
            this.posY = this.posY + step + 512;
            if ((step += 1024) > 3072)
            {
                step = 3072;
            }
            this.data[4] = step;
            this.flags = this.flags | 1073741824;
            return true;
        }
        else
        {
            // On the ground, the feet snap to 3840 into the tile, 256 short of the next row. The
            // false return tells callers the actor has landed.
            this.posY = (tileY << 12) + 3840;
            return false;
        }
    }

    /**
     * This breaks the two-way parent link: a player riding this actor loses its ride, and whatever
     * this actor rides stops pointing back. The actor is taken off the list and collectedCount
     * raised only when removeFromList is true.
     */
    private void release(boolean removeFromList)
    {
        if (removeFromList)
        {
            GameCanvas.removeEntity(this);
            GameCanvas.collectedCount++;
        }

        if (player.parent == this)
        {
            player.parent = null;
        }

        if (this.parent != null)
        {
            this.parent.parent = null;
        }
    }

    private void updateEntity()
    {
        // This sets flag bits 15, 16 and 25 on every call. The code below clears this actor's bit
        // 25 (33554432), but only until its next update.
        this.flags = this.flags | 33652736;
        int loopIndex;
        if (GameCanvas.categoryIndex == 6)
        {
            if (this.hasViewFlag(4) && this.state != 2)
            {
                if (this.data[33] == -1)
                {
                    // The position is scaled by 22/16 into light space. For a sum of 100 << 8 the
                    // result is (100 - 52) * 22 >> 4 = 66. data[33] holds the light slot, or -1
                    // when there is none.
                    this.data[33] = GameCanvas.addLight(((this.posX + GameCanvas.cameraDragX >> 8) - 52) * 22 >> 4,
                            ((this.posY + GameCanvas.cameraDragY >> 8) - 55 + 7) * 22 >> 4, 0);
                }
                else
                {
                    // While bit 0 is set, the x offset is 62 instead of 52.
                    GameCanvas.lightX[this.data[33]] = ((this.posX + GameCanvas.cameraDragX >> 8)
                            - ((this.flags & 1) != 0 ? 62 : 52)) * 22 >> 4;
                    GameCanvas.lightY = ((this.posY + GameCanvas.cameraDragY >> 8) - 55 + 7) * 22
                            >> 4;
                }
            }
            else if (this.data[33] != -1)
            {
                // A dying actor leaves its light fixed in place; losing flag 4 for any other
                // reason removes the light. Either way the slot is dropped.
                if (this.state == 2)
                {
                    GameCanvas.setLightFixed(this.data[33]);
                }
                else
                {
                    GameCanvas.removeLight(this.data[33]);
                }

                this.data[33] = -1;
            }
        }

        // In this mode the actor only snaps to the ground and picks a dying or idle animation;
        // everything below is skipped.
        if (GameCanvas.playerDead == 1)
        {
            int tileX = this.posX + 2048 >> 12;
            int tileY = this.posY >> 12;

            int left;
            int right;
            // Step down until either tile under the actor is an isWallKind tile, stopping at the
            // second-last row.
            do
            {
                left = tileAt(tileX - 1, tileY);
                right = tileAt(tileX, tileY);
                if (isWallKind(left) || isWallKind(right))
                {
                    break;
                }

                ++tileY;
            }
            while (tileY < GameCanvas.mapHeight - 1);

            // Then step back up until neither tile is an isWallKind tile, stopping at row 0.
            do
            {
                left = tileAt(tileX - 1, tileY);
                right = tileAt(tileX, tileY);
                if (!isWallKind(left) && !isWallKind(right))
                {
                    break;
                }

                --tileY;
            }
            while (tileY > 0);

            this.posY = (tileY << 12) + 3840;
            if (this.state == 2 || this.state == 3 || this.state == 4 || this.state == 13)
            {
                this.setAnimIndex(22);
                return;
            }

            this.setAnimIndex(0);
            return;
        }

        if (this.parent != null
                && (this.parent.kind == 17421 || this.parent.kind == 17420)
                && this.state != 2
                && GameCanvas.arenaTimer >= 0
                && GameCanvas.arenaTimer < 6
                && this.hasViewFlag(4))
        {
            // Adding 6 lifts arenaTimer out of the 0 to 5 window this test needs, so it fires only
            // once per pass through that window.
            GameCanvas.arenaTimer += 6;
        }

        if (this.currentAnimIndex == 0 || this.currentAnimIndex == 15)
        {
            this.snapToGround();
        }

        // The actor is removed once its row is three full rows past the bottom edge of the map.
        if ((this.posY >> 12) - 3 >= GameCanvas.mapHeight)
        {
            this.release(true);
            return;
        }

        // Animations 16, 147 and 122 hold off all behaviour below until they finish.
        if (this.currentAnimIndex != 16 && this.currentAnimIndex != 147 && this.currentAnimIndex != 122 || this.isFinished())
        {
            int pushMode = this.classifyTarget();
            boolean partnerWithinEngageDistance = false;
            if (pushMode != 0)
            {
                this.getBounds();
                // Engaging needs the player within 2.5 tiles vertically (10240) and within 2 tiles
                // horizontally (8192).
                if (GameCanvas.abs(player.posY - this.posY) < 10240
                        && GameCanvas.abs(this.posX - player.posX) < 8192)
                {
                    partnerWithinEngageDistance = true;
                }

                if (partnerWithinEngageDistance)
                {
                    // Mode 1 needs the player's bit 25; without it, this actor is pushed instead,
                    // as in mode 2.
                    if (pushMode == 1 && (player.flags & 33554432) == 0)
                    {
                        pushMode = 2;
                    }

                    int priorX;
                    int forwardOffset;
                    int playerTileX;
                    int playerTileY;
                    int dropHeight;
                    if (pushMode == 1)
                    {
                        priorX = player.posX;
                        forwardOffset = 8192;
                        if (player.posX < this.posX)
                        {
                            forwardOffset = -8192;
                        }

                        player.posX = this.posX + forwardOffset;
                        // The move is undone when the player passes one tile in from the left
                        // screen edge, unless the player is in state 2 or 3.
                        if (GameCanvas.cameraReset && player.posX < 4096 - GameCanvas.cameraDragX
                                && player.state != 3
                                && player.state != 2)
                        {
                            player.posX = priorX;
                            player.setAnimIndex(0);
                            player.hit(0, 0, 5);
                        }

                        // The right limit turns the screen width back into world units by the
                        // inverse of 22/16, less 16. For a screenWidth of 176 that is 176 * 16 /
                        // 22 - 16 = 112, then << 8.
                        if (GameCanvas.cameraReset
                                && player.posX
                                > -GameCanvas.cameraDragX
                                + ((GameCanvas.screenWidth << 4) / 22 - 16 << 8)
                                && player.state != 3
                                && player.state != 2)
                        {
                            player.posX = priorX;
                            player.setAnimIndex(0);
                            player.hit(0, 1, 5);
                        }

                        playerTileX = player.posX + 2048 >> 12;
                        playerTileY = player.posY >> 12;
                        if (player.data[17] == 0)
                        {
                            if (!isSolidKind(tileAt(playerTileX - 1, playerTileY + 1))
                                    || !isSolidKind(tileAt(playerTileX, playerTileY + 1)))
                            {
                                // The fall height is counted in tiles from player.data[3]. More
                                // than 9 tiles kills the player at once; otherwise a fall starts.
                                // This check uses the moved x, before canStand may put it back.
                                dropHeight = player.posY - player.data[3] >> 12;
                                if (dropHeight > 9)
                                {
                                    player.health = 0;
                                    // OR with -65536 sets the upper 16 bits of redrawFlags.
                                    GameCanvas.redrawFlags = GameCanvas.redrawFlags | -65536;
                                    player.setAnimIndex(22);
                                    player.state = 2;
                                }
                                else
                                {
                                    player.startAction(29, 1);
                                }
                            }
                        }

                        if (!player.canStand(true))
                        {
                            player.posX = priorX;
                        }
                    }
                    else if (pushMode == 2)
                    {
                        priorX = this.posX;
                        forwardOffset = 8192;
                        if (player.posX > this.posX)
                        {
                            forwardOffset = -8192;
                        }

                        this.posX = player.posX + forwardOffset;
                        if (!this.canStand(true))
                        {
                            this.posX = priorX;
                        }

                        boolean solidRight = isSolidKind(tileAt(this.posX + 2048 >> 12, (this.posY >> 12) + 1));
                        boolean solidLeft = isSolidKind(tileAt((this.posX + 2048 >> 12) - 1, (this.posY >> 12) + 1));
                        // Both tiles under the new spot must be solid, or the move is undone and
                        // the player's bit 25 cleared. If canStand has already undone the move,
                        // this tests the old spot.
                        if (!solidRight || !solidLeft)
                        {
                            this.posX = priorX;
                            player.flags &= -33554433;
                        }
                    }
                    else
                    {
                        if (pushMode == 3)
                        {
                            player.flags &= -33554433;
                            this.flags &= -33554433;
                        }
                    }
                }
            }

            if (this.state == 5 || this.state == 6 || this.state == 7)
            {
                for (loopIndex = 0; loopIndex < GameCanvas.actorCount; ++loopIndex)
                {
                    // This matches kind-14 actors not in state 3 that are ahead of this one, within
                    // 3 tiles across and less than 3 tiles above its feet.
                    if (GameCanvas.actors[loopIndex].kind == 14
                            && GameCanvas.actors[loopIndex].state != 3
                            && this.isFacing(GameCanvas.actors[loopIndex])
                            && GameCanvas.abs(this.posX - GameCanvas.actors[loopIndex].posX) < 12288
                            && this.posY > GameCanvas.actors[loopIndex].posY
                            && GameCanvas.actors[loopIndex].posY > this.posY - 12288)
                    {
                        // Only the first match is handled. Both actors end up with the same bit 0,
                        // and the return skips the state switch on this call.
                        GameCanvas.actors[loopIndex].state = 6;
                        if (this.posX < GameCanvas.actors[loopIndex].posX)
                        {
                            GameCanvas.actors[loopIndex].flags &= -2;
                            this.flags &= -2;
                        }
                        else
                        {
                            GameCanvas.actors[loopIndex].flags |= 1;
                            this.flags |= 1;
                        }

                        GameCanvas.actors[loopIndex].data[5] = 512;
                        GameCanvas.actors[loopIndex].data[4] = 4096;
                        GameCanvas.actors[loopIndex].timer = 2;
                        this.setAnimIndex(122);
                        return;
                    }
                }
            }

            // data[28], which stompOverlappingActor sets for kind 18954 in state 11, turns death into state
            // 13.
            if (this.state == 2 && this.data[28] > 0)
            {
                this.state = 13;
            }

            switch (this.state)
            {
                case 2:
                    this.flags |= 1073741824;
                    this.followTerrain();
                    // data[29] == 0 marks the first call of the death sequence. Paths that enter
                    // state 2 reset it to 0 so this block runs again.
                    if (this.data[29] == 0)
                    {
                        this.mode = 1;
                        this.snapToGround();
                        if (player.parent == this)
                        {
                            player.parent = null;
                        }

                        this.setAnimIndex(22);
                        this.runPendingCommand();
                        this.data[29] = 1;
                        // The countdown is decremented on this same call, so the actor is released
                        // on its 15th call in state 2.
                        this.data[14] = 15;
                    }

                    --this.data[14];
                    if (this.data[14] <= 0)
                    {
                        this.release(true);
                        if (this.data[30] != 0)
                        {
                            int[] args = new int[] { scaleForDifficulty(this.data[30]), 0, 0 };
                            new Actor(1040, 10, this.posX >> 8, (this.posY >> 8) + 7, args);
                            return;
                        }
                    }
                    break;
                case 3:
                    this.flags |= 1073741824;
                    this.setAnimIndex(this.currentAnimIndex);
                    if (this.currentAnimIndex == 91 && player.currentAnimIndex != 101)
                    {
                        this.snapToGround();
                        if (this.subState == 2)
                        {
                            this.state = 2;
                            this.data[29] = 0;
                            this.health = 0;
                            return;
                        }
                        else
                        {
                            this.setAnimIndex(0);
                            this.state = 5;
                            this.subState = 4;
                            return;
                        }
                    }
                    else
                    {
                        boolean falling;
                        falling = this.followTerrain();
                        if (this.data[18] == 1)
                        {
                            this.stompOverlappingActor(true);
                        }

                        for (loopIndex = 0; loopIndex < GameCanvas.bomberCount; ++loopIndex)
                        {
                            if (GameCanvas.bombers[loopIndex].hasViewFlag(1)
                                    && overlapsBox(this.posX - 2048,
                                    this.posX + 2048,
                                    this.posY - 8192,
                                    this.posY,
                                    GameCanvas.bombers[loopIndex].posX - 2048,
                                    GameCanvas.bombers[loopIndex].posX + 2048,
                                    GameCanvas.bombers[loopIndex].posY - 8192,
                                    GameCanvas.bombers[loopIndex].posY))
                            {
                                // Each flag-1 bomber that overlaps this actor's box, one tile
                                // wide and two tall, is sent action 5 with this actor's flags, bit
                                // 0 flipped.
                                GameCanvas.bombers[loopIndex].hit(5, this.flags ^ 1, 7);
                            }
                        }

                        // The key press counts only on a call where data[32] was 0 on entry. Since
                        // data[32] is cleared straight after, a non-zero value suppresses a single
                        // call. 16416 masks bits 5 and 14 of heldKeys.
                        if (this.comboActive && this.data[32] == 0 && (GameCanvas.heldKeys & 16416) != 0)
                        {
                            this.attackPending = true;
                        }

                        this.data[32] = 0;
                        if (this.isFinished())
                        {
                            if (falling)
                            {
                                this.setAnimIndex(29);
                                this.state = 4;
                                this.comboActive = false;
                                return;
                            }

                            if (this.comboActive)
                            {
                                boolean skipFollowUp = false;
                                // Kind 19211 ends its chain at animation 140 and goes to state 2
                                // instead of a follow-up.
                                if (this.kind == 19211 && this.currentAnimIndex == 140)
                                {
                                    skipFollowUp = true;
                                }

                                if (!skipFollowUp)
                                {
                                    if (this.attackPending)
                                    {
                                        // A chained attack plays the next animation index, so each
                                        // step of a chain must sit at currentAnimIndex + 1 of the one
                                        // before it.
                                        this.startFall(this.currentAnimIndex + 1, 1, true);
                                        this.attackPending = false;
                                        return;
                                    }
                                    else
                                    {
                                        this.comboActive = false;
                                        this.state = 7;
                                        this.subState = 5;
                                        return;
                                    }
                                }
                                else
                                {
                                    this.comboActive = false;
                                    this.state = 2;
                                    this.subState = 0;
                                    return;
                                }
                            }
                            else
                            {
                                // Without a queued attack, the actor returns to the state saved in
                                // subState. If that state is 2, the death sequence is rearmed.
                                this.state = this.subState;
                                if (this.state == 2)
                                {
                                    this.data[29] = 0;
                                    this.health = 0;
                                    return;
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    this.flags |= 1073741824;
                    // While in the air, 87 is kept once started from 56, 22 is kept, and anything
                    // else shows 29.
                    if (this.currentAnimIndex == 56 || this.currentAnimIndex == 87)
                    {
                        this.setAnimIndex(87);
                    }
                    else
                    {
                        if (this.currentAnimIndex == 22)
                        {
                            this.setAnimIndex(22);
                        }
                        else
                        {
                            this.setAnimIndex(29);
                        }
                    }

                    // On landing, 88 follows 56 or 87 and 22 follows anything else. data[29] is
                    // cleared so a later state 2 starts the death sequence fresh.
                    if (!this.followTerrain())
                    {
                        this.mode = 1;
                        this.snapToGround();
                        if (this.timer <= 0 && this.data[9] == 0)
                        {
                            this.stompOverlappingActor(true);
                        }

                        if (this.currentAnimIndex != 56 && this.currentAnimIndex != 87)
                        {
                            this.startAction(22, 2);
                        }
                        else
                        {
                            this.startAction(88, 2);
                        }

                        this.data[29] = 0;
                        return;
                    }
                    break;
                case 5:
                    this.updateEnemyPatrol();
                    return;
                case 6:
                    this.updateHoldPosition();
                    return;
                case 7:
                    this.updateBattle();
                    return;
                case 8:
                    if (this.isFinished())
                    {
                        this.setAnimIndex(0);
                        this.state = 5;
                        this.subState = 4;
                        return;
                    }
                    break;
                case 12:
                    this.setAnimIndex(110);
                    --this.data[14];
                    if (this.data[14] <= 0)
                    {
                        this.state = 7;
                        this.subState = 0;
                        this.data[14] = 1;
                        return;
                    }
                    break;
                case 13:
                    this.runPendingCommand();
                    // State 13 unlinks riders but leaves the actor in the list.
                    this.release(false);
                    this.setAnimIndex(22);
                    break;
            }

        }
    }

    /**
     * This finds the first other actor that is not kind 19224, has health above 0, is not in state
     * 2 or 3, has timer <= 0, and whose 3-tile-tall box overlaps this actor's 2-tile-tall box.
     * Unless anyHeight is set, its feet must also be at least one tile below this actor's. That
     * actor is sent action 999 and snapped to this actor's x; only one actor is handled per call.
     */
    private void stompOverlappingActor(boolean anyHeight)
    {
        for (int i = 0; i < GameCanvas.actorRefCount; ++i)
        {
            Actor actor = GameCanvas.actorRefs[i];
            if (actor != this
                    && actor.kind != 19224
                    && overlapsBox(this.posX - 2048,
                    this.posX + 2048,
                    this.posY - 8192,
                    this.posY,
                    actor.posX - 2048,
                    actor.posX + 2048,
                    actor.posY - 12288,
                    actor.posY)
                    && actor.health > 0
                    && actor.state != 2
                    && actor.state != 3
                    && actor.timer <= 0)
            {
                if (anyHeight || actor.posY >= this.posY + 4096)
                {
                    actor.hit(999, actor.posX < this.posX ? 0 : 1, 0);
                    // This actor turns to face against the other's bit 0, except for kind 19211 in
                    // state 3.
                    if (this.kind != 19211 || this.state != 3)
                    {
                        if ((actor.flags & 1) != 0)
                        {
                            this.flags &= -2;
                        }
                        else
                        {
                            this.flags |= 1;
                        }
                    }

                    if (this.kind == 18954 && this.state == 11)
                    {
                        this.data[28] = 1;
                    }

                    actor.posX = this.posX;
                    if (this.kind == 19211)
                    {
                        // Clearing data[18] stops case 3 of updateEntity from calling this on
                        // every update.
                        this.data[18] = 0;
                    }

                    return;
                }
            }
        }
    }

    /**
     * The actor is rejected when it is farther than range across, more than 5 tiles apart
     * vertically, more than 1 tile apart vertically under requireSamePlatform, or when the
     * vertical gap exceeds the horizontal one. The last rule keeps it within 45 degrees of level.
     * Without anyFacing, bit 0 clear accepts only actors at or above this actor's x, and bit 0 set
     * only those at or below it.
     */
    private boolean isInside(Actor actor, int range, boolean anyFacing, boolean requireSamePlatform)
    {
        if (GameCanvas.abs(this.posX - actor.posX) > range)
        {
            return false;
        }
        else if (GameCanvas.abs(this.posY - actor.posY) > 20480)
        {
            return false;
        }
        else if (requireSamePlatform && GameCanvas.abs(this.posY - actor.posY) > 4096)
        {
            return false;
        }
        else if (GameCanvas.abs(this.posY - actor.posY) > GameCanvas.abs(this.posX - actor.posX))
        {
            return false;
        }
        else
        {
            if (!anyFacing)
            {
                if ((this.flags & 1) == 0)
                {
                    if (actor.posX < this.posX)
                    {
                        return false;
                    }
                }
                else if (actor.posX > this.posX)
                {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * data[24] is cleared first only when facing is checked; canSeePlayer sets it to 1 when it
     * sees past cover.
     */
    private boolean checkPath(int range, boolean anyFacing, boolean allowCover, boolean requireSamePlatform)
    {
        if (!anyFacing)
        {
            this.data[24] = 0;
        }

        return this.isInside(GameCanvas.player, range, anyFacing, requireSamePlatform) && this.canSeePlayer(allowCover);
    }

    // 沿直线逐步采样地块,途中遇到阻挡地块即视线不通
    private static boolean isClearLine(int fromX, int fromY, int toX, int toY)
    {
        int dx = toX - fromX;
        int dy = toY - fromY;
        // This takes two samples per tile along the longer axis, in posX >> 8 units. For dx = 64
        // and dy = 16, nSteps = max(4, 1) << 1 = 8, with xi = 2048 and yi = 512 in the << 8 scale.
        // The start point is never tested; sampling begins one step out.
        int nSteps = Math.max(Math.abs(dx >> 4), Math.abs(dy >> 4)) << 1;
        // When both gaps are under 16, nSteps is 0, so it is raised to 1 and only the end point is
        // tested.
        if (nSteps < 1)
        {
            nSteps = 1;
        }

        int xi = (dx << 8) / nSteps;
        int yi = (dy << 8) / nSteps;
        int x = fromX << 8;
        int y = fromY << 8;

        for (int i = 0; i < nSteps; ++i)
        {
            x += xi;
            y += yi;
            // x and y are posX >> 8 shifted back up by 8, so >> 12 gives the same tile column as
            // posX >> 12 on an actor.
            int tile = tileAt(x >> 12, y >> 12);
            if (isWallKind(tile))
            {
                return false;
            }
        }

        return true;
    }

    private boolean canSeePlayer(boolean allowCover)
    {
        // Both ends of the line are raised 48 units above posY >> 8.
        if (!isClearLine(this.posX >> 8, (this.posY >> 8) - 48, player.posX >> 8, (player.posY >> 8) - 48))
        {
            return false;
        }
        else
        {
            // Cover matters only while the player has flag bit 17. With allowCover it does not
            // block the view; it sets data[24] instead, which checkPath clears beforehand only
            // when facing is checked.
            if ((player.flags & 131072) != 0)
            {
                for (int i = 0; i < GameCanvas.layerCount; ++i)
                {
                    Actor cover = GameCanvas.layers[i];
                    if (cover.hasViewFlag(1)
                            && ((cover.posX - this.posX >> 8) * (cover.posX - player.posX >> 8)) < 0
                            && GameCanvas.abs(cover.posY - this.posY) < 12800
                    )
                    {
                        if (!allowCover)
                        {
                            return false;
                        }

                        this.data[24] = 1;
                    }
                }
            }

            // Blockers in state 0 standing between the two always block, whatever allowCover says.
            for (int i = 0; i < GameCanvas.fighterCount; ++i)
            {
                Actor blocker = GameCanvas.fighters[i];
                if (blocker.state == 0
                        && ((blocker.posX - this.posX >> 8) * (blocker.posX - player.posX >> 8)) < 0
                        && GameCanvas.abs(blocker.posY - this.posY) < 12800
                )
                {
                    return false;
                }
            }

            return true;
        }
    }

    private boolean tryEngage()
    {
        // Besides sight, the actor must be at least data[26] inside either screen edge, measured
        // from -camera.posX.
        if (this.checkPath(this.data[13], false, false, false)
                && this.posX >= -GameCanvas.camera.posX + this.data[26]
                && this.posX <= -GameCanvas.camera.posX + ((GameCanvas.screenWidth << 4) / 22 << 8) - this.data[26])
        {
            // While riding a kind-17420 parent with its timer running, the delay is 20 and
            // data[34] is left as it is.
            if (this.parent != null && this.parent.kind == 17420 && this.timer > 0)
            {
                this.state = 6;
                this.data[14] = 20;
                return true;
            }
            else
            {
                this.state = 6;
                // data[12] picks the delay before acting: 2 gives 1, 3 gives 0, and any other
                // value gives 3.
                if (this.data[12] == 2)
                {
                    this.data[14] = 1;
                }
                else if (this.data[12] == 3)
                {
                    this.data[14] = 0;
                }
                else
                {
                    this.data[14] = 3;
                }

                this.data[34] = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * The actor patrols between data[5] (lower x) and data[6] (higher x), waiting data[7] calls at
     * the lower end and data[8] at the higher end. A negative wait never ends. subState 0 waits
     * with bit 0 clear, 1 waits with bit 0 set, 2 walks toward data[6], 3 walks toward data[5],
     * and 4 chooses from the facing.
     */
    private void updateEnemyPatrol()
    {
        // Bits 30 and 31 are cleared (mask 0x3FFFFFFF) unless groupId is -2.
        if (this.groupId != -2)
        {
            this.flags = this.flags & 1073741823;
        }

        this.data[13] = this.data[20];
        if (!this.tryEngage())
        {
            switch (this.subState)
            {
                case 0:
                    this.setAnimIndex(0);
                    this.flags &= -2;
                    // With a negative wait, the actor stays idle without ever turning.
                    if (this.data[14] < 0)
                    {
                        return;
                    }

                    --this.data[14];
                    if (this.data[14] > 0)
                    {
                        return;
                    }

                    this.flags |= 1;
                    this.subState = 3;
                    this.setAnimIndex(3);
                    return;

                case 1:
                    this.setAnimIndex(0);
                    this.flags |= 1;
                    if (this.data[14] < 0)
                    {
                        return;
                    }

                    --this.data[14];
                    if (this.data[14] > 0)
                    {
                        return;
                    }

                    this.flags &= -2;
                    this.subState = 2;
                    this.setAnimIndex(3);
                    return;

                case 2:
                    // Walking waits for the turn animation to finish.
                    if (this.currentAnimIndex == 3 && !this.isFinished())
                    {
                        return;
                    }

                    if (this.posX >= this.data[6])
                    {
                        this.subState = 0;
                        this.data[14] = this.data[8];
                        return;
                    }

                    this.flags &= -2;
                    this.setAnimIndex(2);
                    return;

                case 3:
                    if (this.currentAnimIndex == 3 && !this.isFinished())
                    {
                        return;
                    }

                    if (this.posX <= this.data[5])
                    {
                        this.subState = 1;
                        this.data[14] = this.data[7];
                        return;
                    }

                    this.flags |= 1;
                    this.setAnimIndex(2);
                    return;

                case 4:
                    this.setAnimIndex(0);
                    // Off its data[15] height, the span collapses to the current x with endless
                    // waits. posX then equals both ends, so the actor ends up idle for good.
                    if (this.data[15] != this.posY)
                    {
                        this.data[5] = this.posX;
                        this.data[6] = this.posX;
                        this.data[7] = -1;
                        this.data[8] = -1;
                    }

                    if ((this.flags & 1) == 0)
                    {
                        if (this.posX < this.data[6])
                        {
                            this.subState = 2;
                            return;
                        }

                        this.subState = 0;
                        this.data[14] = this.data[8];
                        return;
                    }
                    else if (this.posX > this.data[5])
                    {
                        this.subState = 3;
                        return;
                    }
                    else
                    {
                        this.subState = 1;
                        this.data[14] = this.data[7];
                        return;
                    }
            }
        }
    }

    /**
     * This keeps other's x out of this actor's span, radius either side shrunk by 256 at each end,
     * wherever their vertical bounds overlap. Only other's bounds are refreshed here, so
     * this.bounds must already be current. It returns true only when other was moved.
     */
    private boolean pushEntity(Actor other, int radius)
    {
        if (other == null)
        {
            return false;
        }
        else
        {
            other.getBounds();
            if (this.kind == 1050 && other.kind == 18954 && (other.currentAnimIndex == 40 || other.currentAnimIndex == 101))
            {
                return false;
            }
            else if (overlapsBox(this.posX + 256 - radius,
                    -256 + this.posX + radius,
                    this.bounds[1],
                    this.bounds[3],
                    other.posX,
                    other.posX,
                    other.bounds[1],
                    other.bounds[3]))
            {
                // Kind 1046 turns back instead of pushing kind 18954 in state 9 or 4 (or while
                // frozen). It does the same with kind 19211 in state 7, subState 3, when
                // data[12] is 1.
                if (this.kind == 1046 && other.kind == 18954
                        && (frozen || other.state == 9 || other.state == 4))
                {
                    this.hit(999, this.flags ^ 1, 0);
                    return false;
                }
                else if (this.kind == 1046 && other.kind == 19211
                        && other.data[12] == 1
                        && other.state == 7
                        && other.subState == 3)
                {
                    this.hit(999, this.flags ^ 1, 0);
                    return false;
                }
                else
                {
                    // At equal x, other goes to the higher side only if its bit 0 is set;
                    // otherwise it goes to the lower side.
                    if (other.posX >= this.posX && (other.posX != this.posX || (other.flags & 1) != 0))
                    {
                        other.posX = this.posX + radius;
                    }
                    else
                    {
                        other.posX = this.posX - radius;
                    }

                    if (other.kind == 19211)
                    {
                        other.flags &= -33554433;
                    }
                    else if (other.kind == 18954)
                    {
                        // player.data[3] is the height that the fall check in updateEntity
                        // measures drops from. It is put back after updateWalking so that a
                        // sideways shove cannot move it, even when other is not the player.
                        int savedFallStartY = player.data[3];
                        boolean collided = !other.updateWalking(false);
                        player.data[3] = savedFallStartY;
                        // A blocked kind-18954 actor in state 9 drops back to state 1; otherwise
                        // it loses bit 25, except in the listed animations.
                        if (collided)
                        {
                            if (other.state == 9)
                            {
                                other.snapToGround();
                                other.state = 1;
                                if (other.data[5] == 2)
                                {
                                    other.setAnimIndex(157);
                                }
                                else
                                {
                                    other.setAnimIndex(0);
                                }
                            }
                            else if (other.currentAnimIndex != 43 && other.currentAnimIndex != 45
                                    && other.currentAnimIndex != 116 && other.currentAnimIndex != 117
                                    && other.currentAnimIndex != 118 && other.currentAnimIndex != 111
                                    && other.currentAnimIndex != 112 && other.currentAnimIndex != 113
                                    && other.currentAnimIndex != 26 && other.currentAnimIndex != 27)
                            {
                                other.flags &= -33554433;
                            }
                        }
                    }
                    else if (other.kind == 23 && other.state == 3)
                    {
                        other.state = 5;
                        other.setAnimIndex(16);
                    }

                    return true;
                }
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * An actor that cannot stand returns to the spot saved in data[1] and data[2]. If either half
     * of that spot has no ground below, it starts falling in state 4. This is skipped when data[9]
     * is 1 or the state is 4 or 8.
     */
    private void settleOnGround()
    {
        if (this.data[9] == 1)
        {
            return;
        }
        else if (this.state == 8)
        {
            return;
        }
        else if (this.state == 4)
        {
            return;
        }
        else
        {
            if (!this.canStand(true))
            {
                this.posX = this.data[1];
                this.posY = this.data[2];
                this.flags = this.flags | 1073741824;
                int tileX = this.posX + 2048 >> 12;
                int tileY = this.posY >> 12;
                if (!isSolidKind(tileAt(tileX, tileY + 1)) || !isSolidKind(tileAt(tileX - 1, tileY + 1)))
                {
                    this.state = 4;
                    this.setAnimIndex(29);
                }
            }

        }
    }

  private void updateHoldPosition() {
    this.data[13] = this.data[20];
    // The countdown in data[14] pauses while animation 16 or 9 is still playing.
    if (this.currentAnimIndex != 16 && this.currentAnimIndex != 9 || this.isFinished()) {
      this.setAnimIndex(0);
      this.turnToFace(player);
      this.data[14]--;
      if (this.data[14] <= 0) {
        // Give up holding when the path is blocked or the actor left the visible area
        if (!this.checkPath(this.data[13], false, true, false)
            || this.posX < -GameCanvas.camera.posX + this.data[26]
            || this.posX > -GameCanvas.camera.posX + ((GameCanvas.screenWidth << 4) / 22 << 8) - this.data[26]) {
          this.state = 5;
          this.subState = 4;
          return;
        }
        this.state = 7;
        this.subState = 0;
        // With data[14] at 1, updateBattle's subState 0 decrements it to 0 on the next tick and
        // picks an action straight away.
        this.data[14] = 1;
      }
    }
  }

  private void setSubStateFacingPlayer(int newSubState) {
    if (!this.isFacing(player)) {
      this.flags ^= 1;
    }

    this.subState = newSubState;
  }

  private void updateBattle() {
    // Nothing runs while animation 16, 9 or 122 is still playing.
    if (this.currentAnimIndex != 16 && this.currentAnimIndex != 9 && this.currentAnimIndex != 122 || this.isFinished()) {
      this.data[13] = this.data[20] << 1;
      boolean crouching = (this.flags & 131072) != 0;

      // data[21] holds a pending command, run once and cleared; zero or less means none.
      if (this.data[21] > 0) {
        GameCanvas.runCommand(this.data[21] + 100, 1);
        this.data[21] = 0;
      }

      if (this.subState == 0) {
        --this.data[14];
        if (crouching) {
          this.setAnimIndex(5);
        } else {
          this.setAnimIndex(0);
        }

        // Retreat when outside the visible area
        if (this.posX < -GameCanvas.camera.posX + this.data[26]
            || this.posX > -GameCanvas.camera.posX + ((GameCanvas.screenWidth << 4) / 22 << 8)
                               - this.data[26]) {
          // This branch does not return: with data[14] at 24 the path check below still runs and
          // can overwrite it with 2.
          this.state     = 6;
          this.data[14]  = 24;
          this.flags    &= -131073;
        }

        // While data[14] stays positive the actor waits; at zero or below it runs the next entry
        // of sequence data[16], data[17] being the step index that wraps by modulo.
        if (this.data[14] > 0) {
          if (!this.checkPath(this.data[13], false, true, false)) {
            this.state    = 6;
            this.data[14] = 2;
            this.flags   &= -131073;
            return;
          }
        } else {
          int step   = this.data[17];
          int action = actionSequenceTable[this.data[16]][step];
          if (action == 2) {
            if (GameCanvas.categoryType == 0) {
              this.data[14] = 5;
            } else {
              this.data[14] = 10;
            }

            this.flags |= 131072;
            ++step;
            step %= actionSequenceTable[this.data[16]].length;
          } else if (action == 0) {
            if (GameCanvas.categoryType == 0) {
              this.data[14] = 5;
            } else {
              this.data[14] = 10;
            }

            this.flags &= -131073;
            ++step;
            step %= actionSequenceTable[this.data[16]].length;
          } else if (action == 1) {
            // attackCooldown is static and shared by every Actor; while it is positive the step is not
            // advanced, so action 1 is retried after the wait.
            if (attackCooldown <= 0) {
              if (this.data[12] == 3) {
                this.setSubStateFacingPlayer(8);
                this.data[25] = 3;
              } else {
                this.setSubStateFacingPlayer(2);
              }

              ++step;
              step %= actionSequenceTable[this.data[16]].length;
            } else if (GameCanvas.categoryType == 0) {
              this.data[14] = 5;
            } else {
              this.data[14] = 10;
            }
          } else if (action == 3) {
            // Charge only when the floor between this actor and the player is solid
            boolean clear   = true;
            int startTile   = this.posX >> 12;
            int targetTile  = player.posX >> 12;
            int row         = player.posY >> 12;
            int direction   = startTile > targetTile ? -1 : 1;
            // When both positions are on the same tile the loop never runs and the charge counts
            // as clear. Shifting by 12 gives tile indices, 4096 units per tile; the row checked is
            // the one below the player.
            for (int tile = startTile; tile != targetTile; tile += direction) {
              if (!isSolidKind(tileAt(tile, row + 1))) {
                clear = false;
                break;
              }
            }

            // data[24] at 1 forbids the charge whatever the floor.
            if (this.data[24] == 1) {
              clear = false;
            }

            if (clear) {
              this.subState = 7;
              cycleB   = 15;
            } else {
              if (GameCanvas.categoryType == 0) {
                this.data[14] = 5;
              } else {
                this.data[14] = 10;
              }

              this.flags &= -131073;
            }

            ++step;
            step %= actionSequenceTable[this.data[16]].length;
          }

          this.data[17] = step;
        }
      }

      switch (this.subState) {
        case 2:
          if (this.data[12] == 2) {
            this.setAnimIndex(94);
          } else if ((this.flags & 131072) != 0) {
            this.setAnimIndex(8);
          } else {
            this.setAnimIndex(14);
          }

          // Shots spawn only on the tick where the frame matches and frameTimer is 0. data[12] picks
          // the shot: 2 a kind 28 actor, 0 and 5 a kind 7 shot with params[4] of 2 or 10.
          if (this.frameIndex == 3 && this.frameTimer == 0 && this.data[12] == 2) {
            GameCanvas.setAudioTrack(28);
            // posX >> 8 gives pixels; the pixel offsets mirror with facing bit 0, set meaning
            // negative x.
            int[] params = {(this.flags & 1) != 0 ? -1536 : 1536, -1536, 0, 512, 3};
            int spawnX   = (this.posX >> 8) + ((this.flags & 1) != 0 ? -32 : 32);
            int spawnY   = (this.posY >> 8) - 48 + 7;
            Actor shot   = new Actor(28, 9, spawnX, spawnY, params);
            GameCanvas.registerEntity(shot);
            shot.parent  = this;
            shot.flags  |= this.flags & 1;
          } else if (this.frameIndex == 4 && this.frameTimer == 0 && this.data[12] == 0) {
            GameCanvas.setAudioTrack(30);
            int spawnY = (this.posY >> 8) + 7;
            if ((this.flags & 131072) != 0) {
              spawnY -= 24;
            } else {
              spawnY -= 38;
            }

            int spawnX   = (this.posX >> 8) + ((this.flags & 1) != 0 ? -15 : 15);
            int[] params = {(this.flags & 1) != 0 ? -2304 : 2304, 0, 0, 0, 0, 0, 0};
            params[4]    = 2;
            Actor shot   = new Actor(7, 9, spawnX, spawnY, params);
            shot.flags  |= this.flags & 1;
            shot.parent  = this;
            shot.activate();
          } else if (this.frameIndex == 4 && this.frameTimer == 0 && this.data[12] == 5) {
            GameCanvas.setAudioTrack(30);
            int spawnY = (this.posY >> 8) + 7;
            spawnY -= 44;
            int spawnX   = (this.posX >> 8) + ((this.flags & 1) != 0 ? -15 : 15);
            int[] params = {(this.flags & 1) != 0 ? -2304 : 2304, 0, 0, 0, 0, 0, 0};
            params[4]    = 10;
            Actor shot   = new Actor(7, 9, spawnX, spawnY, params);
            shot.flags  |= this.flags & 1;
            shot.parent  = this;
            shot.activate();
          }

          if (this.isFinished()) {
            // data[14] of -1 makes the next subState 0 tick go below zero at once and choose the
            // next action, while attackCooldown holds back action 1 for every actor.
            this.data[14] = -1;
            if (GameCanvas.categoryType == 0) {
              attackCooldown = 5;
            } else {
              attackCooldown = 10;
            }

            this.subState = 0;
          }
          break;
        case 5:
          this.setAnimIndex(80);
          // 12288 units is three tiles, 48 pixels.
          if (this.frameIndex == 7 && this.isFacing(player) && GameCanvas.abs(player.posX - this.posX) < 12288) {
            // The player is pushed past this actor only by rearTarget while frontBlocked is false or by
            // frontTarget while rearBlocked is false, and only onto a clear spot; otherwise this actor
            // moves to the player's far side if that is clear. The hit lands either way.
            if (this == rearTarget && !frontBlocked
                    && isClearAt(this.posX + ((this.flags & 1) == 0 ? 12288 : -12288), player.posY)
                || this == frontTarget && !rearBlocked
                    && isClearAt(this.posX + ((this.flags & 1) == 0 ? 12288 : -12288), player.posY)) {
              if (player.isActionable()) {
                player.posX = this.posX + ((this.flags & 1) == 0 ? 12288 : -12288);
              }
            } else if (isClearAt(player.posX - ((this.flags & 1) == 0 ? 12288 : -12288), this.posY)) {
              this.posX = player.posX - ((this.flags & 1) == 0 ? 12288 : -12288);
            }

            player.hit(15, this.flags & 1, 3);
          }

          if (this.isFinished() || !this.isFacing(player)) {
            this.data[14] = -1;
            this.subState = 0;
          }
          break;
        case 7:
          this.setAnimIndex(84);
          if (this.isFinished()) {
            // After the charge with data[24] at 0: grab if the player is within three tiles
            // ahead, else turn and fire a three-shot burst. Otherwise crouch and pick the next
            // action at once.
            if (this.data[24] == 0) {
              if (this.isFacing(player) && GameCanvas.abs(player.posX - this.posX) < 12288) {
                this.subState = 5;
              } else {
                if (!this.isFacing(player)) {
                  this.turnToFace(player);
                }

                this.setSubStateFacingPlayer(8);
                this.data[25] = 3;
              }
            } else {
              this.subState = 0;
              this.flags   |= 131072;
              this.data[14] = -1;
            }
          }
          break;
        case 8:
          if ((this.flags & 131072) != 0) {
            this.setAnimIndex(90);
          } else {
            this.setAnimIndex(89);
          }

          if (this.frameIndex == 1 && this.frameTimer == 0) {
            GameCanvas.setAudioTrack(29);
            int spawnY = (this.posY >> 8) + 7;
            if ((this.flags & 131072) != 0) {
              spawnY -= 24;
            } else {
              spawnY -= 38;
            }

            int spawnX        = (this.posX >> 8) + ((this.flags & 1) != 0 ? -20 : 20);
            int[] flashParams = {this.posY + 1792};
            Actor flash       = new Actor(17, -1, spawnX, spawnY, flashParams);
            flash.flags      |= this.flags & 1;
            int shotX         = (this.posX >> 8) + ((this.flags & 1) != 0 ? -15 : 15);
            int[] params      = {(this.flags & 1) != 0 ? -2816 : 2816, 0, 0, 0, 0, 0, 0};
            params[4]         = 4;
            Actor shot        = new Actor(7, 9, shotX, spawnY, params);
            shot.flags       |= this.flags & 1;
            shot.parent       = this;
            shot.activate();
            // data[25] counts the burst down, one shot per pass through frame 1; at zero control
            // returns to action selection.
            --this.data[25];
          }

          if (this.data[25] == 0) {
            this.subState = 0;
            this.data[14] = -1;
          }
          break;
        default:
          break;
      }
    }
  }

  private void applyHit(int damage, int attackerFlags, int hitType) {
    // Ignored with no health left, in state 2, 8 or 13, and in state 3 unless animation 68 or 70
    // is playing.
    if (this.health > 0 && this.state != 2) {
      if (this.state != 8 && this.state != 13 && (this.state != 3 || this.currentAnimIndex == 68 || this.currentAnimIndex == 70)) {
        this.health -= damage;
        if (this.health <= 0) {
          GameCanvas.setAudioTrack(23);
        } else if (hitType != 6) {
          GameCanvas.setAudioTrack(25);
        }

        // correctCount and the combo only count when the attacker's parent is the player; kind 28
        // attackers never add to correctCount.
        if (this.attacker != null && this.attacker.parent == player) {
          if (this.attacker.kind != 28) {
            ++GameCanvas.correctCount;
          }

          if (this.health <= 0) {
            increaseCombo();
          }
        }

        // Turn to face the attacker
        if (this.attacker == null && hitType != 8) {
          // Bit 0 is set to the opposite of the attacker's bit 0; hitType 8 and actors with an
          // attacker keep their facing.
          if ((attackerFlags & 1) == 0) {
            this.flags |= 1;
          } else {
            this.flags &= -2;
          }
        }

        if (this.health <= 0) {
          if (hitType == 5) {
            this.startFall(59, 2, false);
          } else if (hitType == 6) {
            this.startFall(50, 2, false);
          } else if (hitType == 7) {
            this.startFall(59, 2, false);
          } else if (hitType == 4) {
            this.startFall(59, 2, false);
          } else if (hitType == 9) {
            this.startAction(1, 2);
          } else if (hitType == 8) {
            this.data[14] = 51;
            this.state    = 12;
            this.setAnimIndex(0);
          } else if (hitType == 0) {
            this.startFall(137, 2, false);
          } else if (hitType == 1) {
            this.startFall(148, 2, false);
          } else {
            this.state = 2;
          }

          // Bit 30 is set on every fatal hit, whichever branch ran above.
          this.flags |= 1073741824;
          if (this.parent != null
              && (this.parent.kind == 17420 || this.parent.kind == 17421)) {
            this.parent.parent = null;
          }
        } else {
          if (hitType == 8) {
            this.data[14] = 51;
            this.state    = 12;
            this.setAnimIndex(0);
            return;
          }

          // State 0 takes the damage without flinching. State 7 keeps its state and restarts at
          // subState 0, others go to state 6.
          if (this.state != 0) {
            if ((this.flags & 131072) == 0) {
              if (this.attacker != null && this.attacker.kind == 7 && GameCanvas.abs(this.attacker.posY - this.posY) < 4096) {
                this.setAnimIndex(147);
              } else {
                this.setAnimIndex(16);
              }
            } else {
              this.setAnimIndex(9);
            }

            if (this.state != 7) {
              this.state    = 6;
              this.data[14] = 1;
            } else {
              this.subState = 0;
              this.data[14] = 1;
            }
          }
        }
      }
    }
  }

  /**
   * Returns 0 to 3: 0 when the player is in state 2, 11 or 12 or shows a listed animation, or this
   * actor is in state 2, 4 or 13; 3 only for a charging actor (state 7, subState 7) while the
   * player shows animation 20.
   */
  private int classifyTarget() {
    if (player.state == 2) {
      return 0;
    } else {
      int playerAnim = player.currentAnimIndex;
      if (playerAnim != 57 && playerAnim != 50 && playerAnim != 54 && playerAnim != 59 && playerAnim != 60
          && player.state != 12 && player.state != 11 && playerAnim != 43
          && playerAnim != 45 && playerAnim != 47 && playerAnim != 119 && playerAnim != 44
          && playerAnim != 29 && playerAnim != 30) {
        if (this.state != 2 && this.state != 13 && this.state != 4) {
          if (playerAnim == 101) {
            return 1;
          } else if (!frozen && !GameCanvas.cameraReset
                     || player.posX >= -camera.posX + 8192
                         && player.posX <= -camera.posX + ((GameCanvas.screenWidth << 4) / 22 << 8)
                                               - 8192 || this.state == 8
                         && !this.isFinished()) {
            if (this.state == 3 && this.health <= 0) {
              return 0;
            } else if (this.state == 8 && !this.isFinished()) {
              return 0;
            } else if (this.state == 7 && this.subState == 7) {
              return player.currentAnimIndex == 20 ? 3 : 2;
            } else {
              return playerAnim != 111 && playerAnim != 112 && playerAnim != 113 && playerAnim != 114
                         && playerAnim != 115 && playerAnim != 26 && playerAnim != 40 && playerAnim != 116
                         && playerAnim != 117 && playerAnim != 118 && playerAnim != 27
                         ? 1
                         : 2;
            }
          } else {
            return 2;
          }
        } else {
          return 0;
        }
      } else {
        return 0;
      }
    }
  }

  private void runPendingCommand() {
    if (this.data[22] > 0) {
      GameCanvas.runCommand(this.data[22] + 100, 1);
      this.data[22] = 0;
    }
  }

  private void updateBoss() {
    // Outside the camera bounds the boss neither acts nor sets dirtyFlags.
    if (!containsPoint(this.posX, this.posY, camera.bounds)) {
      return;
    }

    GameCanvas.bossBarDirty = 65535;
    switch (this.state) {
      case 1:
        this.flags |= 65536;
        if (this.timer == -1) {
          this.snapToGround();
        }

        this.setAnimIndex(0);
        if (overlaps(player.getBounds(), this.getBounds())) {
          this.state = 14;
        } else if (this.timer < -20) {
          this.timer = 0;
          boolean jump        = GameCanvas.nextRandom() % 2 == 0;
          boolean throwAttack = GameCanvas.nextRandom() % 3 == 0;
          int attackState     = throwAttack ? 6 : 5;
          // When weakened, jump towards the player's level
          if (this.health < 600) {
            if (player.posY == this.posY) {
              jump = false;
            } else {
              // With data[32] at 0 it jumps only when the player's posY is larger, with 1 only
              // when smaller. data[32] flips after each jump and chooses action 18 or 42.
              jump = player.posY < this.posY != (this.data[32] == 0);
            }
          }

          if (jump) {
            this.flags &= -65537;
            this.startAction(this.data[32] == 0 ? 18 : 42, attackState);
            this.data[32] = 1 - this.data[32];
          } else {
            this.state = attackState;
          }
        }
        break;
      case 2:
        this.setAnimIndex(29);
        if (this.timer == -16) {
          GameCanvas.startCutscene(-1, 0);
        }

        if (this.isFinished()) {
          GameCanvas.removeEntity(this);
        }
        break;
      case 5:
        if (this.health < 600 && (player.flags & 131072) != 0) {
          this.flags |= 131072;
        }

        if ((this.flags & 131072) != 0) {
          this.setAnimIndex(6);
        } else {
          this.setAnimIndex(11);
        }

        // Fires on every third timer value, with the x offset doubled to 30 pixels.
        if (this.timer % 3 == 0) {
          int spawnY = (this.posY >> 8) + 7;
          if ((this.flags & 131072) != 0) {
            spawnY -= 28;
          } else {
            spawnY -= 42;
          }

          int offsetX  = (this.flags & 1) != 0 ? -15 : 15;
          int baseX    = this.posX >> 8;
          int[] params = new int[] {(this.flags & 1) != 0 ? -2304 : 2304, 0, 0, 0, 0, 0, 0};
          params[4]    = 8;
          Actor shot   = new Actor(7, 9, baseX + offsetX * 2, spawnY, params);
          shot.flags  |= this.flags & 1;
          shot.parent  = this;
          shot.activate();
        }

        if (this.isFinished()) {
          this.advanceAttackCycle();
        }
        break;
      case 6:
        this.setAnimIndex(31);
        if (this.frameIndex == 0) {
          int[] params = new int[] {(this.flags & 1) != 0 ? -1536 : 1536, -1536, 0, 512, 3};
          int spawnX   = (this.posX >> 8) + ((this.flags & 1) != 0 ? -32 : 32);
          int spawnY   = (this.posY >> 8) - 48 + 7;
          Actor shot   = new Actor(28, 9, spawnX, spawnY, params);
          GameCanvas.registerEntity(shot);
          shot.parent  = this;
          shot.flags  |= this.flags & 1;
        }

        if (this.isFinished()) {
          this.advanceAttackCycle();
        }
        break;
      case 9:
        this.setAnimIndex(2);
        if (this.timer < -14) {
          this.state = 10;
        }
        break;
      case 10:
        this.setAnimIndex(3);
        if (this.isFinished()) {
          this.data[33] = 1 - this.data[33];
          if (this.data[33] == 0) {
            this.flags &= -2;
          } else {
            this.flags |= 1;
          }

          this.state = 1;
        }
        break;
      case 11:
        this.flags &= -131073;
        this.setAnimIndex(38);
        if (this.timer < -30) {
          this.timer = 0;
          this.state = 13;
        }
        break;
      case 12:
        this.setAnimIndex(37);
        if (this.isFinished()) {
          // Second phase: reset boss and player to their starting spots
          this.health                = 20;
          // data[28] is the shield that applyDamage wears down; data[30] at 1 marks the second
          // phase.
          this.data[28]              = 20;
          this.data[30]              = 1;
          this.state                 = 11;
          this.timer                 = 0;
          this.posX                  = 98816;
          this.posY                  = 61952;
          this.flags                |= 1;
          this.snapToGround();
          player.posX               = 70144;
          player.posY               = 61952;
          player.flags             &= -2;
          player.setAnimIndex(0);
          player.state              = 1;
          player.snapToGround();
        }
        break;
      case 13:
        if ((player.flags & 131072) != 0) {
          this.flags |= 131072;
        } else {
          this.flags &= -131073;
        }

        if ((this.flags & 131072) != 0) {
          this.setAnimIndex(45);
        } else {
          this.setAnimIndex(40);
        }

        if (this.frameIndex == 5) {
          int spawnY = (this.posY >> 8) + 7;
          if ((this.flags & 131072) != 0) {
            spawnY -= 28;
          } else {
            spawnY -= 42;
          }

          int spawnX   = (this.posX >> 8) + ((this.flags & 1) != 0 ? -15 : 15);
          int[] params = new int[] {(this.flags & 1) != 0 ? -2304 : 2304, 0, 0, 0, 0, 0, 0};
          params[4]    = 8;
          Actor shot   = new Actor(7, 9, spawnX, spawnY, params);
          shot.flags  |= this.flags & 1;
          shot.parent  = this;
          shot.activate();
        }

        if (this.isFinished()) {
          this.timer = 0;
          this.state = 11;
        }
        break;
      case 14:
        this.setAnimIndex(28);
        if (this.frameIndex == 4) {
          player.hit(6, this.flags & 1, 5);
        }

        if (this.isFinished()) {
          this.startAction(1, 1);
        }
        break;
      case 15:
        this.setAnimIndex(43);
        if (this.isFinished()) {
          if (player.state != 2) {
            player.startDeath(1, 1);
          }

          GameCanvas.playerDead = 1;
        }
        break;
      default:
        break;
    }
  }

  private void advanceAttackCycle() {
    this.timer   = 0;
    this.flags  &= -131073;
    // data[34] counts attacks; every third one changes level: from data[32] 0 by jump action 18
    // ending in state 9, from 1 straight to state 9, which flips facing through data[33].
    this.data[34]++;
    if (this.data[34] == 3) {
      this.data[34] = 0;
      if (this.data[32] == 0) {
        this.flags  &= -65537;
        this.data[32] = 1;
        this.startAction(18, 9);
      } else {
        this.state = 9;
      }
    } else {
      this.state = 1;
    }
  }

  private void applyDamage(int amount) {
    if (containsPoint(this.posX, this.posY, camera.bounds)) {
      this.health -= amount;
      if (this.health <= 0) {
        // The first fatal hit, while data[30] is 0, goes to state 12 once; only after the second
        // phase sets data[30] does a fatal hit reach state 2.
        if (this.data[30] != 0) {
          this.state = 2;
          this.timer = 0;
        } else if (this.state != 12) {
          this.timer            = 0;
          GameCanvas.letterboxPhase = 4;
          this.state            = 12;
        }
      } else if (this.data[30] == 0) {
        // The attacker is dereferenced without a null check, so every non-fatal hit here needs a
        // attacker set.
        if (this.attacker.kind != 28) {
          ++GameCanvas.correctCount;
        }

        this.data[31] = 1;
      } else if (this.state == 13) {
        if ((this.flags & 131072) != 0) {
          this.startAction(46, 11);
        } else {
          this.startAction(41, 11);
        }

        this.timer = 0;
        if (this.attacker.kind != 28) {
          ++GameCanvas.correctCount;
        }
      } else {
        // Damage outside the vulnerable state only wears down the shield
        this.health   += amount;
        this.data[28] -= amount;
        if (this.data[28] <= 0) {
          this.state = 15;
        } else {
          this.startAction(39, 11);
        }
      }
    }
  }

  public final void accelerate(int direction) {
    // The gear is read before currentGear is set, so the first forward call from rest uses column
    // 0. speedTableRow must be 0 or 1 and currentGear 0 to 6 to stay inside the tables, and speedPercent
    // must not be zero.
    int gear = this.currentGear;
    if (this.currentGear == 0 && direction > 0) {
      this.currentGear = direction;
    }

    // Example: row 0, gear 0, speedPercent 100 gives a step of 180 toward a cap of 2500.
    int step  = accelTable[this.speedTableRow][gear] * 100 / GameCanvas.speedPercent;
    int brake = accelTable[this.speedTableRow][2] * 100 / GameCanvas.speedPercent;
    if (direction > 0) {
      this.speed += step;
      if (this.speed >= speedTable[this.speedTableRow][gear]) {
        // Reaching the cap shifts up a gear while currentGear is below maxGear, leaving speed
        // above the old cap for the next call; only at the top allowed gear is speed clamped to
        // the cap.
        if (this.currentGear < this.maxGear) {
          this.currentGear++;
          return;
        }

        this.speed = speedTable[this.speedTableRow][gear];
      }
    } else if (direction < 0) {
      if (this.currentGear == 0) {
        return;
      }

      // Braking removes twice the column 2 step per call, 360 for row 0 at speedPercent 100. Falling
      // to the previous gear's cap clamps speed there and drops a gear; at gear 0 nothing here
      // sets a floor.
      this.speed -= 2 * brake;
      if (gear >= 1 && this.speed <= speedTable[this.speedTableRow][gear - 1]) {
        this.speed = speedTable[this.speedTableRow][gear - 1];
        this.currentGear--;
      }
    }
  }

  public final void applySteering(int direction) {
    if (direction == 0) {
      this.turnRate = 0;
      return;
    }

    // Scale the speed temporarily; it is restored at the end
    int savedSpeed = this.speed;
    // Negative speed is scaled by 1.7, speed below the column 2 cap by 1.5, below the column 3 cap
    // by 1.25, anything higher is left alone; integer division truncates toward zero. Example: row
    // 0, speed 2000 becomes 3000.
    if (this.speed < 0) {
      this.speed *= 17;
      this.speed /= 10;
    } else if (this.speed < speedTable[this.speedTableRow][2]) {
      this.speed *= 3;
      this.speed /= 2;
    } else if (this.speed < speedTable[this.speedTableRow][3]) {
      this.speed *= 5;
      this.speed /= 4;
    }

    if (direction > 0) {
      // turnRate grows only while its magnitude is under two thirds of the boosted speed, so
      // repeated calls stop adding. Example: boosted speed 3000 at speedPercent 100 adds 3000 once,
      // passing the 2000 limit.
      if (Math.abs(this.turnRate) < Math.abs(this.speed * 2 / 3)) {
        this.turnRate += this.speed * 100 / GameCanvas.speedPercent;
      }
    } else if (Math.abs(this.turnRate) < Math.abs(this.speed * 2 / 3)) {
      this.turnRate -= this.speed * 100 / GameCanvas.speedPercent;
    }

    this.speed = savedSpeed;
  }

  private static final int FLAG_MOVEMENT_MORE = 0x1000;
  private static final int FLAG_ANCHORED = 0x200000;
  private static final int FLAG_INVISIBLE = 0x800000;

  private static final int TYPE_PLAYER_CAR = 100;
  private static final int TYPE_CHASE_PLAYER = 123;

  private void updatePhysics() {
    int targetVelX = 0;
    int targetVelY = 0;
    if (speed != 0) {
      targetVelX = speed * GameCanvas.cosine(256 - 16 * dir) / GameCanvas.speedPercent;
      targetVelY = speed * GameCanvas.sine(256 - 16 * dir) / GameCanvas.speedPercent;
      int pushX = targetVelX;
      int pushY = targetVelY;
      if ((flags & FLAG_MOVEMENT_MORE) != 0) {
        pushX >>= 2;
        pushY >>= 2;
      }

      // The product test runs first, so the division never sees velX of zero. The division is
      // positive only when push and velocity share a sign and push is at least as large, so an
      // actor already faster than its target is not pushed further. Each step adds push*100/1024,
      // about a tenth of it.
      if (pushX != 0 && velX != pushX
          && (pushX * velX <= 0 || pushX / velX > 0)) {
        velX += pushX * 100 >> 10;
      }

      if (pushY != 0 && velY != pushY
          && (pushY * velY <= 0 || pushY / velY > 0)) {
        velY += pushY * 100 >> 10;
      }
    }

    int turnStep = turnRate * 100 / GameCanvas.speedPercent;
    if (velX == 0 && velY == 0) {
      flags &= ~FLAG_MOVEMENT_MORE;
    } else {
      // This must run before velocity changes, because checkInteractions records prevX/prevY ahead
      // of moving and the skid trails below draw from that pre-move point to the new position.
      checkInteractions();
      if (turnRate != 0) {
        int oldDir = dir;
        headingAngle += turnStep;
        if (headingAngle < 0) {
          headingAngle += 65536;
        } else if (headingAngle >= 65536) {
          headingAngle -= 65536;
        }

        // headingAngle is a heading in 8 fractional bits, kept in 0..65535 here; its top byte is an
        // angle of 0..255, mapped to one of 16 sectors as newDir is below. For example, 0x4000 gives
        // 64 and (256-64+256+7)/16 & 15 = 12.
        dir = (byte) ((256 - (headingAngle >> 8) + 256 + 7) / 16 & 15);
        if (dir != oldDir) {
          updateFrame();
        }

        // turnStep shares turnRate's sign, so subtracting it shrinks the turn. With turnStep 320
        // that is 20 per tick, or 40 when FLAG_MOVEMENT_MORE is clear; once within ±32 it stops
        // outright.
        if (Math.abs(turnRate) > 32) {
          if ((flags & FLAG_MOVEMENT_MORE) != 0) {
            turnRate -= turnStep / 16;
          } else {
            turnRate -= 2 * turnStep / 16;
          }
        } else {
          turnRate = 0;
        }
      }

      int diffX = velX - targetVelX;
      int diffY = velY - targetVelY;
      int absX = Math.abs(diffX);
      int absY = Math.abs(diffY);
      if (diffX == 0 && diffY == 0) {
        turnRate = 0;
        flags &= ~FLAG_MOVEMENT_MORE;
      } else {
        // sideways component of the current velocity
        int slide = (((velY >> 8) * GameCanvas.cosine(256 - dir * 16)
              - (velX >> 8) * GameCanvas.sine(256 - dir * 16))
            >> 8) * GameCanvas.speedPercent;
        // A default of 10 fails both ratio tests below, so no skid is drawn without sideways
        // motion. It also keeps the division from running on zero.
        int ratio = 10;
        if (slide != 0) {
          ratio = Math.abs(speed) / Math.abs(slide);
        }

        // skid trails while sliding sideways
        if ((Math.abs(slide) > speedTable[speedTableRow][2] / 2 && ratio < 4
              || ratio <= 1) && Math.abs(slide) < speedTable[speedTableRow][3]) {
          int baseCos = GameCanvas.cosine(baseHeading >> 8);
          int baseSin = GameCanvas.sine(baseHeading >> 8);
          int curCos = GameCanvas.cosine(headingAngle >> 8);
          int curSin = GameCanvas.sine(headingAngle >> 8);
          int leftStartX = (bodyLength * baseCos - bodyWidth * baseSin) / 3 >> 8;
          int leftStartY = (bodyWidth * baseCos + bodyLength * baseSin) / 3 >> 8;
          int leftEndX = (bodyLength * curCos - bodyWidth * curSin) / 3 >> 8;
          int leftEndY = (bodyWidth * curCos + bodyLength * curSin) / 3 >> 8;
          int rightStartX = (bodyLength * baseCos + bodyWidth * baseSin) / 3 >> 8;
          int rightStartY = (-bodyWidth * baseCos + bodyLength * baseSin) / 3 >> 8;
          int rightEndX = (bodyLength * curCos + bodyWidth * curSin) / 3 >> 8;
          int rightEndY = (-bodyWidth * curCos + bodyLength * curSin) / 3 >> 8;
          int shade;
          // Grey level rises with the square of the slide against speedTable[speedTableRow][3]. For
          // row 0 with slide 1750: 1750*153/3500 = 76, then 1750*76/3500 = 38, giving 0x262626. It
          // stays below 153 because |slide| is under that limit.
          int color = (shade = Math.abs(slide) * (Math.abs(slide) * 153 / speedTable[speedTableRow][3])
                / speedTable[speedTableRow][3]) | shade << 8 | shade << 16;
          // The turn direction picks which trail lines are drawn; a ratio of 0 draws all of them.
          if (turnRate == 0 || ratio == 0) {
            GameCanvas.drawWrappedLines(prevX + leftStartX, prevY + leftStartY, posX + leftEndX,
                posY + leftEndY, 2, color);
            GameCanvas.drawWrappedLines(prevX + rightStartX, prevY + rightStartY, posX + rightEndX,
                posY + rightEndY, 2, color);
          }

          if (turnRate <= 0 || ratio == 0) {
            GameCanvas.drawWrappedLines(prevX - rightStartX, prevY - rightStartY, posX - rightEndX,
                posY - rightEndY, 3, color);
          }

          if (turnRate >= 0 || ratio == 0) {
            GameCanvas.drawWrappedLines(prevX - leftStartX, prevY - leftStartY, posX - leftEndX,
                posY - leftEndY, 3, color);
          }
        }

        int friction = accelTable[speedTableRow][2] * 4;
        if ((flags & FLAG_MOVEMENT_MORE) != 0) {
          friction = friction * 2 / 3;
        }

        // Neither dividend nor divisor can be zero here, because this branch is reached only when
        // diffX or diffY is nonzero. The correction is split across the axes in proportion to each
        // axis's share of |diffX|+|diffY|.
        int brakeX = diffX * friction * 100 / (GameCanvas.speedPercent * (absY + absX));
        int brakeY = diffY * friction * 100 / (GameCanvas.speedPercent * (absY + absX));
        // Within 1024 of the target, a component snaps to it instead of braking past it.
        if (absX < 1024) {
          velX = targetVelX;
        } else {
          velX -= 2 * brakeX;
        }

        if (absY < 1024) {
          velY = targetVelY;
        } else {
          velY -= 2 * brakeY;
        }

        // Reversing against a large brake marks the actor, which quarters its push and cuts
        // friction to two thirds on later ticks.
        if (speed < 0 && (Math.abs(brakeX) + Math.abs(brakeY)) * 3 / 2 > friction) {
          flags |= FLAG_MOVEMENT_MORE;
        } else {
          flags &= ~FLAG_MOVEMENT_MORE;
        }
      }
    }

    int newDir = (256 - (headingAngle >> 8) + 7) >> 4 & 0xf;
    if (dir != newDir && health > 0) {
      dir = (byte) newDir;
      updateFrame();
    }

    // A dir less than 8 sectors past an edge of the bandLow..bandHigh range is snapped back to
    // that edge. The ±16 shift lets the comparison handle a band whose ends sit on either side of
    // the 15-to-0 wrap.
    if (kind == TYPE_PLAYER_CAR || kind == TYPE_CHASE_PLAYER || kind == 133) {
      int low = bandLow;
      int high = bandHigh;
      if (low < high) {
        if (dir > low && dir >= high) {
          low += 16;
        }

        if (dir <= low && dir < high) {
          high -= 16;
        }
      }

      if (dir > low && dir < low + 8) {
        setDirection(bandLow);
      } else if (dir < high && dir > high - 8) {
        setDirection(bandHigh);
      }

      if (kind != TYPE_CHASE_PLAYER && kind != 133 && health <= 30
          && GameCanvas.animTicks % 2 == 0) {
        Actor smoke = new Actor(115, 18, posX >> 8, posY >> 8, null);
        smoke.setAnimIndex(24);
      }

      // These kinds never drop below the lowest speed of row 0.
      if (speed < speedTable[0][0]) {
        speed = speedTable[0][0];
      }
    }

  }

  private void checkInteractions() {
    prevX = posX;
    prevY = posY;

    // A fully stationary actor still runs moveAndCheck, but it skips collisions and loses
    // FLAG_ANCHORED.
    if (speed == 0 && velX == 0 && velY == 0 && turnRate == 0) {
      moveAndCheck(true);
      flags &= ~FLAG_ANCHORED;
      return;
    }

    switch (kind) {
    case TYPE_PLAYER_CAR:
    case 101:
    case 122:
    case 123:
    case 133:
      applyVelocity();
      layOutProbeRects();
      boolean hit = moveAndCheck(true);

      for (int index = 0; index < GameCanvas.actorCount; index++) {
        Actor other;
        if ((other = GameCanvas.actors[index]).hasViewFlag(1)) {
          if (collidesWith(other, true)) {
            if (kind == TYPE_PLAYER_CAR && other.kind == 101) {
              applyPenalty(4);
              lastColliderId = other.scriptId;
              sparkleActive = true;
            }

            if (kind == TYPE_PLAYER_CAR && other.kind == 133) {
              lastColliderId = other.scriptId;
              sparkleActive = true;
            }

            // Recording the source's scriptId in lastColliderId makes the same source penalise only
            // once.
            if (kind == TYPE_PLAYER_CAR && other.kind == 115
                && other.currentAnimIndex == 27 && state != 4
                && lastColliderId != other.scriptId) {
              applyPenalty(0);
              lastColliderId = other.scriptId;
              sparkleActive = true;
            }

            // This fires only while collisionCountdown is zero and sets it to 38; updateSpawn also
            // waits for zero before spawning.
            if (kind == TYPE_CHASE_PLAYER && other.kind == 122 && collisionCountdown == 0) {
              collisionCountdown = 38;
              other.setState(4);
              setSpeed(2500);
              other.setSpeed(3200);
            }

            if (kind == TYPE_CHASE_PLAYER && other.kind == 126
                && other.currentAnimIndex == 1 && other.frameIndex == 1) {
              applyPenalty(0);
              setSpeed(2500);
            }

            if ((kind == 133 || kind == 122
                  || kind == 126 && currentAnimIndex == 1) && other.kind == 101) {
              other.setState(1);
            }

            hit = true;
          }

          if (kind == 101 && arg == 1 && other.kind == 117
              && overlaps(getBounds(), other.getBounds())) {
            other.setAnimIndex(1);
          }

          if (hit && kind == 101 && arg == 1 && (flags & 0x80000) == 0) {
            GameCanvas.removeEntity(this);
            Actor debris = new Actor(115, 18, posX >> 8, posY >> 8, null);
            debris.setAnimIndex(27);
          }
        }
      }
      break;
    default:
      break;
    }
  }

  private static void drawSparkles() {
    // World positions carry 8 fractional bits and are scaled by 22/16 onto the screen, the inverse
    // of (screen << 4) / 22 used elsewhere.
    int x0 = (sparkleX + GameCanvas.cameraDragX >> 8) * 22 >> 4;
    int y0 = (sparkleY + GameCanvas.cameraDragY >> 8) * 22 >> 4;
    GameCanvas.screenGraphics.setColor(16770048);

    for (int i = 0; i < 5; i++) {
      GameCanvas.screenGraphics.fillRect(x0 + sparkleOffsets[0][i] * sparkleScale,
          y0 + sparkleOffsets[1][i] * sparkleScale, 2, 2);
    }

    // The sparkle spreads over two frames at scale 1 and 2; after that sparkleActive ends and the scale
    // resets.
    sparkleScale++;
    if (sparkleScale == 3) {
      sparkleActive = false;
      sparkleScale = 1;
    }

  }

  private void applyVelocity() {
    int velX = this.velX;
    int velY = this.velY;
    if (!anchored) {
      if (dir == 1 || dir == 15 || dir == 7 || dir == 9) {
        velY = velY * 2 / 1;
      }

      if (dir == 3 || dir == 5 || dir == 11 || dir == 13) {
        velX = velX * 2 / 1;
      }
    } else {
      // While anchored, the component along a near-axial heading is cut to two thirds.
      if (dir == 1 || dir == 0 || dir == 15 || dir >= 7 && dir <= 9) {
        velY = velY * 2 / 3;
      }

      if (dir >= 3 && dir <= 5 || dir >= 11 && dir <= 13) {
        velX = velX * 2 / 3;
      }
    }

    // Each tick moves by velocity*100/256.
    posX += velX * 100 >> 8;
    posY += velY * 100 >> 8;
  }

  public final void setDirection(int dir) {
    this.dir = (byte) dir;
    // This is the inverse of the sector mapping: dir 4 gives 192<<8 = 49152, and updatePhysics maps
    // that back to 4. dir 0 gives 65536, which only wraps once a turn adds to it.
    headingAngle = 256 - this.dir * 16 << 8;
    turnRate = 0;
    updateVelocity();
    updateFrame();
  }

  public final void setSpeed(int speed) {
    this.speed = speed;
    updateVelocity();
    if (kind == TYPE_PLAYER_CAR || kind == TYPE_CHASE_PLAYER || kind == 133) {
      updateSpeedIndex();
    }

  }

  private void updateVelocity() {
    // speed is divided by GameCanvas.speedPercent before scaling, so the integer truncation happens first, and
    // any speed below speedPercent yields zero velocity.
    velX = directionVectors[dir * 2] * (speed / GameCanvas.speedPercent);
    velY = directionVectors[dir * 2 + 1] * (speed / GameCanvas.speedPercent);
  }

  /**
   * This finds the bracket i with table[i] <= speed < table[i+1]. For row 0, speed 3600 lies
   * between 3500 and 3900 and gives 3. Speeds at or above the last entry give 6.
   */
  private void updateSpeedIndex() {
    if (speed >= speedTable[speedTableRow][6]) {
      currentGear = 6;
    } else if (speed < speedTable[speedTableRow][0]) {
      currentGear = 0;
    } else {
      for (int i = 0; i < 6; i++) {
        if (speed >= speedTable[speedTableRow][i]
            && speed < speedTable[speedTableRow][i + 1]) {
          currentGear = i;
          break;
        }
      }
    }

  }

  private void updateFrame() {
    int animNum = dir;
    // These kinds keep 16 directional frames per arg value.
    if (kind == 101 || kind == 122 || kind == 133) {
      animNum += arg * 16;
    }

    setAnimIndex(animNum);
    updateBounds();
  }

  private void updateBounds() {
    int[] b = getBounds();
    // The width and height of the current bounds are cached after every frame change.
    boundsWidth = b[2] - b[0];
    boundsHeight = b[3] - b[1];
  }

  public final void setState(int newState) {
    state = newState;
    subState = 0;
    if (kind == TYPE_PLAYER_CAR || kind == TYPE_CHASE_PLAYER) {
      if (state == 0) {
        GameCanvas.frameTimeScale = 1;
        mode = 2;
        flags &= 0xdfffffff;
        if (kind != TYPE_CHASE_PLAYER) {
          animation = lookupSprite(15);
        } else {
          animation = lookupSprite(23);
        }

        updateVelocity();
        updateFrame();
      } else if (state != 5) {
        if (state == 2) {
          animation = lookupSprite(15);
          posX = respawnX;
          posY = respawnY;
          timer = 10;
          setDirection(trackDirection);
        } else if (state == 4) {
          GameCanvas.frameTimeScale = 2;
          mode = 3;
          setDirection(trackDirection);
          setSpeed(speedTable[speedTableRow][6] * 2 / 3);
          setAnimIndex(16);
        }
      }

      animation.setPalette(0);
      flags &= ~FLAG_INVISIBLE;
    } else if (kind == 101 || kind == 122) {
      if (state == 1) {
        mode = 2;
        animation = lookupSprite(18);
        setAnimIndex(28);
      } else if (state == 2) {
        setSpeed(0);
        animation = lookupSprite(18);
        setAnimIndex(27);
      } else if (state == 3) {
        setSpeed(0);
        animation = lookupSprite(18);
        setAnimIndex(16 + dir / 2);
      } else if (state == 4) {
        timer = 10;
        health -= 17;
        if (health <= 0) {
          // The stored value is replaced by the current time minus itself.
          GameCanvas.totalTime = System.currentTimeMillis() - GameCanvas.totalTime;
        }
      }
    } else if (kind == 104) {
      if (state == 0) {
        timer = 30;
      } else if (state == 1) {
        timer = 10;
      } else if (state == 2) {
        flags |= 1;
      } else if (state == 3) {
        new Actor(107, 20, posX >> 8, posY >> 8, null);
        paused = false;
        controllerActor.state = 0;
        dirty = true;
        // This places the actor 20 world units beyond the right screen edge, inside the camera's
        // view space.
        posX = -GameCanvas.cameraDragX + ((GameCanvas.screenWidth << 4) / 22 + 20 << 8);
        posY = -GameCanvas.cameraDragY + ((GameCanvas.screenHeight << 4) / 22 << 8);
        flags &= ~FLAG_INVISIBLE;
      } else if (state == 4) {
        paused = false;
        int[] args = new int[] {
          0, 6
        };
        new Actor(105, 20, posX >> 8, posY >> 8, args);
        // The actor crosses a tenth of the screen width per tick, heading toward the player.
        velX = (posX > player.posX ? -1 : 1) * (((GameCanvas.screenWidth << 4) / 22 << 8) / 10);
        velY = (GameCanvas.camera.posY + posY) / 10;
      }
    } else if (kind == 107) {
      if (state == 1) {
        flags &= ~FLAG_INVISIBLE;
        posX = bossActor.posX;
        posY = bossActor.posY;
        timer = 5;
        setAnimIndex(5);
      } else if (state == 2) {
        setAnimIndex(6);
      } else if (state == 3) {
        flags |= FLAG_INVISIBLE;
        timer = 4;
      }
    } else if (kind == 125) {
      if (state == 0) {
        flags |= FLAG_INVISIBLE;
        leftPart.setState(0);
        rightPart.setState(0);
      } else if (state == 1) {
        posX = player.posX;
        timer = 20;
      } else if (state == 2) {
        leftPart.setState(1);
      } else if (state == 3) {
        rightPart.setState(1);
      } else if (state == 4) {
        flags &= ~FLAG_INVISIBLE;
        posX = player.posX;
        posY = -GameCanvas.camera.posY - ((GameCanvas.screenHeight << 4) / 22 << 7);
        velY = 0;
        new Actor(127, 26, posX >> 8, posY >> 8, null).homingTarget =
          leftPart;
        new Actor(127, 26, posX >> 8, posY >> 8, null).homingTarget =
          rightPart;
      }
    } else if (kind == 129) {
      if (state == 0) {
        flags |= FLAG_INVISIBLE;
      } else if (state == 1) {
        flags &= ~FLAG_INVISIBLE;
        posX = -GameCanvas.camera.posX + ((GameCanvas.screenWidth << 4) / 22 << 7);
        posY = -GameCanvas.camera.posY;
        timer = 10;
      }
    }

  }

  private void updateSpawn() {
    // State 6 is ignored by updatePlayerVehicle, so a dead player stops updating its movement there.
    if (health <= 0) {
      player.setState(6);
    } else {
      // Clearing the reference above 2800 lets a new instance spawn once speed falls back.
      if (speed > 2800) {
        activeInstance = null;
      }

      if (activeInstance == null && speed <= 2800 && collisionCountdown == 0) {
        int[] params = new int[] {
          0, 29
        };
        activeInstance = new Actor(124, 24, posX >> 8, posY >> 8, params);
      }

      updatePlayerVehicle();
    }
  }

  private static void applyPenalty(int type) {
    if (hitCooldown <= 0) {
      hitCooldown = 10;

      if (type == 1) {
        player.health -= 10;
      } else if (type == 0) {
        player.health -= 10;
      } else if (type == 3) {
        player.health -= 5;
      } else if (type == 4) {
        player.health -= 2;
      } else if (type == 2) {
        player.health -= 20;
      }
    }
  }

  private void updatePlayerVehicle() {
    if (state == 6) {
      return;
    }

    if (state == 0) {
      updatePhysics();
    } else if (state == 4) {
      applyVelocity();
      // Once wrecked the boss is dropped, so later jumps leave no more debris behind.
      if (GameCanvas.categoryIndex == 4 && bossActor != null && posY - bossActor.posY < bodyLength) {
        Actor debris = new Actor(115, 18, bossActor.posX >> 8, bossActor.posY >> 8,
            null);
        debris.setAnimIndex(27);
        GameCanvas.removeEntity(bossActor);
        bossActor = null;
      }

      if (isFinished()) {
        setState(0);
      }
    } else if (state == 5) {
      int stepX = 0;
      int stepY = 0;
      // Headings 0/8 push vertically by 512 against velY; headings 4/12 push horizontally against
      // velX.
      if (dirOverride != 0 && dirOverride != 8) {
        if (dirOverride != 4 && dirOverride != 12) {
          stepX = directionVectors[dir * 2] * (speed / GameCanvas.speedPercent);
          stepY = directionVectors[dir * 2 + 1] * (speed / GameCanvas.speedPercent);
        } else {
          stepX = 512 * (velX > 0 ? -1 : 1);
          stepY = directionVectors[dir * 2 + 1] * (speed / GameCanvas.speedPercent);
        }
      } else {
        stepX = directionVectors[dir * 2] * (speed / GameCanvas.speedPercent);
        stepY = 512 * (velY > 0 ? -1 : 1);
      }

      posX += stepX * 100 >> 8;
      posY += stepY * 100 >> 8;
      // dir turns one sector per tick the shorter way round, so dir 14 toward 2 goes 15, 0, 1, 2;
      // state 0 resumes on arrival.
      if (dirOverride != dir) {
        if (dirOverride > dir) {
          if (dirOverride - dir <= 8) {
            dir = dir + 1 & 15;
          } else {
            dir = dir + 15 & 15;
          }
        } else if (dir - dirOverride <= 8) {
          dir = dir + 15 & 15;
        } else {
          dir = dir + 1 & 15;
        }

        headingAngle = 256 - dir * 16 << 8;
        updateFrame();
      } else {
        setState(0);
      }
    } else if (state == 2) {
      // The actor blinks on even timer values until the timer goes negative.
      if (timer < 0) {
        setState(0);
      } else if (timer % 2 == 0) {
        flags |= FLAG_INVISIBLE;
      } else {
        flags &= ~FLAG_INVISIBLE;
      }
    }

  }

  /**
   * Cases 0 and 6 fall through into default, so physics runs after steering in every state.
   */
  private void updateAiDriver() {
    switch (state) {
    case 0:
    case 6:
      if (anchored) {
        if (trackDirection > dir) {
          if (trackDirection - dir <= 8) {
            applySteering(-1);
          } else {
            applySteering(1);
          }
        } else if (trackDirection < dir) {
          if (dir - trackDirection <= 8) {
            applySteering(1);
          } else {
            applySteering(-1);
          }
        } else {
          applySteering(0);
        }
      } else {
        if (subState == 1) {
          // The dead zone is half the actor's bodyWidth in pixels, given 8 fractional bits. Inside
          // it the actor is snapped onto the target line and the manoeuvre ends.
          if (posX >> 8 < targetX - (bodyWidth >> 9)) {
            applySteering((trackDirection == 4) ? 1 : -1);
          }
          else if (posX >> 8 > targetX + (bodyWidth >> 9)) {
            applySteering((trackDirection == 4) ? -1 : 1);
          }
          else {
            setDirection(trackDirection);
            posX = targetX << 8;
            subState = 0;
          }

        } else if (subState == 2) {
          if (posY >> 8 < targetY - (bodyWidth >> 9)) {
            if (dir != bandLow && dir != bandHigh) {
              applySteering((trackDirection == 0) ? 1 : -1);
            }
          } else if (posY >> 8 > targetY + (bodyWidth >> 9)) {
            if (dir != bandLow && dir != bandHigh) {
              applySteering((trackDirection == 0) ? -1 : 1);
            }
          } else {
            setDirection(trackDirection);
            posY = targetY << 8;
            subState = 0;
          }
        }

        // keep pace with the player relative to the visible screen
        int pacedSpeed = 0;
        if (player.trackDirection == 0) {
          if (posX > -GameCanvas.camera.posX + ((GameCanvas.screenWidth << 4) / 22 << 8)) {
            pacedSpeed = player.speed * 4 / 5;
          } else if (posX < -GameCanvas.camera.posX) {
            pacedSpeed = player.speed * 5 / 4;
          }
        } else if (player.trackDirection == 8) {
          if (posX < -GameCanvas.camera.posX) {
            pacedSpeed = player.speed * 4 / 5;
          } else if (posX > -GameCanvas.camera.posX + ((GameCanvas.screenWidth << 4) / 22 << 8)) {
            pacedSpeed = player.speed * 5 / 4;
          }
        } else if (player.trackDirection == 4) {
          if (posY > -GameCanvas.camera.posY + ((GameCanvas.screenHeight << 4) / 22 << 8)) {
            pacedSpeed = player.speed * 5 / 4;
          } else if (posY < -GameCanvas.camera.posY) {
            pacedSpeed = player.speed * 4 / 5;
          }
        } else if (player.trackDirection == 12) {
          if (posY < -GameCanvas.camera.posY) {
            pacedSpeed = player.speed * 5 / 4;
          } else if (posY > -GameCanvas.camera.posY + ((GameCanvas.screenHeight << 4) / 22 << 8)) {
            pacedSpeed = player.speed * 4 / 5;
          }
        }

        if (pacedSpeed != 0) {
          speed = pacedSpeed;
        } else {
          accelerate(1);
        }
      }
    default:
      updatePhysics();
    }
  }

  public static void damageBoss() {
    dirty = true;
    blinkTimer = 10;
    bossActor.health -= 30;
  }

  private void checkChaserHit() {
    if (overlaps(getBounds(), chaser.getBounds())) {
      chaser.setDirection((data[2] == 0) ? 3 : 5);
      swerveTimer = 7;
      GameCanvas.removeEntity(this);
    }
  }

  private void copyLeaderPosition() {
    posX = player.posX;
    posY = player.posY;
  }

  private void updateFollow() {
    if (isFinished()) {
      if (currentAnimIndex == 0) {
        setAnimIndex(1);
      } else if (currentAnimIndex == 1) {
        GameCanvas.removeEntity(this);
      }
    } else {
      // The actor closes 1/19 of the gap each tick; speed adds a vertical drift.
      posX += (data[0] - data[2]) / 19;
      posY += (data[1] - data[3]) / 19 - speed;
      updateBounds();
    }
  }

    /**
     * Positions are fixed point with 8 fraction bits: posX >> 8 is the pixel column.
     */
    private void updateChaser() {
        // The start time is taken on the first call only; later calls leave the clock running.
        if (!initialized) {
            GameCanvas.startTime = System.currentTimeMillis();
            GameCanvas.pausedMillis = 0L;
        }
        initialized = true;
        // Spawns a low-health effect on every other animation tick.
        if (health <= 20 && GameCanvas.animTicks % 2 == 0) {
            new Actor(115, 18, posX >> 8, posY >> 8, null).setAnimIndex(24);
        }
        if (health <= 0) {
            GameCanvas.runCommand(251, 0);
        } else {
            // Both tests need timer % 50 == 0, so this spawns at most once per 50 timer values.
            boolean nearPlayer = (player.posY - posY - bodyLength) <= 0 && (timer % 50) == 0;
            boolean timerTick = (timer % 50) == 0;
            if (nearPlayer || timerTick) {
                new Actor(126, 30, posX >> 8, posY >> 8, null);
            }
            // Decrements only while positive and acts once, on the step that reaches zero.
            if (swerveTimer > 0 && --swerveTimer == 0) {
                setDirection(4);
            }

            // This restore runs before the check below re-arms boostTimer. The raised speed
            // therefore holds while that condition stays true and drops back 20 calls after it
            // ends.
            if (boostTimer > 0 && --boostTimer == 0) {
                setSpeed(2800);
            }

            if ((player.posY - posY - bodyLength / 4) <= 0) {
                setSpeed(3200);
                boostTimer = 20;
            }

            if (state == 0) {
                updatePhysics();
            } else if (state == 4) {
                // State 4 blinks between frames 0 and 1 until timer goes negative.
                if (timer < 0) {
                    setState(0);
                }
                else animation.setPalette(timer % 2);
                updatePhysics();
            }

            // Health 70 or more spawns nothing. Lower health shortens the period: 500, then 300,
            // then 200. Health is above 0 here, so the last band is 1 to 10.
            if (health < 70 && health > 40) {
                if (timer % 500 == 0) {
                    dropperActor.setState(1);
                }
            } else if (health <= 40 && health > 10) {
                if (timer % 300 == 0) {
                    dropperActor.setState(1);
                }
            } else if (health <= 10) {
                if (timer % 200 == 0) {
                    dropperActor.setState(1);
                }
            }
        }
    }

    private void updateByState() {
        switch(state) {
        case 0:
            updatePhysics();
            break;
        case 1:
            applyVelocity();
            if (isFinished()) {
                setState(2);
            }
            break;
        case 2:
            if (isFinished())
                GameCanvas.removeEntity(this);
            break;
        case 3:
            // Only the flag is set; the actor stays in the list.
            if(isFinished())
                flags |= 0x20000000;
        default:
            break;
        }
    }

    private void checkPlayerContact() {
        // data[3] and data[4] are width and height in pixels, shifted into fixed point to match
        // posX and posY.
        if (overlapsRect(player.posX, player.posY, posX, posX + (data[3] << 8), posY, posY + (data[4] << 8))) {
            player.bandLow = data[1];
            player.bandHigh = data[2];
            // Masking keeps the slot in 0 to 15, so data[2] of 15 wraps to 0.
            player.trackDirection = (data[2] + 1) & 15;
            switch (arg) {
            case 0:
            case 4:
                player.anchored = true;
                {
                    // Removes the held platform only when its groupId matches this zone's data[5].
                    // The next updateHeldPlatform call can then claim the slot.
                    if (heldPlatform != null && heldPlatform.groupId == data[5]) {
                        GameCanvas.removeEntity(heldPlatform);
                        heldPlatform = null;
                    }
                }
                break;
            default:
                player.anchored = false;
                break;
            }
        }
        if (focus != null && overlapsRect(focus.posX, focus.posY, posX, posX + (data[3] << 8), posY, posY + (data[4] << 8))) {
            focus.bandLow = data[1];
            focus.bandHigh = data[2];
            focus.trackDirection = data[6];
            switch (arg) {
            case 0:
            case 4:
                focus.anchored = true;
                break;
            default:
                focus.anchored = false;
                focus.subState = arg;
                if (arg == 1) {
                    targetX = data[7];
                }
                else if (arg == 2) {
                    targetY = data[7];
                }
                break;
            }
        }
        // Arg 4 also stops every other flag-1 actor in listM that overlaps this zone.
        if (arg == 4) {
            for(int idx = 0; idx < GameCanvas.countM; idx++){
                if (GameCanvas.listM[idx] != this && GameCanvas.listM[idx].hasViewFlag(1) && overlaps(getBounds(), GameCanvas.listM[idx].getBounds())) {
                    GameCanvas.listM[idx].setSpeed(0);
                }
            }
        }
    }

    private void updateMovingPattern() {
        // Player velocity is scaled by 100/256: a velX of 512 gives 200.
        int walkSpeedX = GameCanvas.player.velX * 100 >> 8;
        int walkSpeedY = GameCanvas.player.velY * 100 >> 8;
        if (isFinished())
            setAnimIndex(0);
        if (state == 0) {
            flags |= 0x40000000;
            if (GameCanvas.categoryIndex == 4) {
                setState(5);
                return;
            } else {
                // While timer is above 15, velX falls; after that it rises by the same step. This
                // makes a swoop relative to the camera.
                if (timer > 0) {
                    if (timer > 15) {
                        velX -= 1536;
                        velY += 768;
                    } else {
                        velX += 1536;
                        velY += 768;
                    }
                    // (screenWidth << 4) / 22 is one screen unit in pixels; << 8 makes it fixed
                    // point and << 7 half of it. A 176-pixel width gives 128 px, 32768, and 16384.
                    posX = -GameCanvas.camera.posX + ((GameCanvas.screenWidth << 4) / 22 << 7) + velX;
                    posY = -GameCanvas.camera.posY + velY;
                    if (GameCanvas.animTicks % 2 == 0) {
                        if (GameCanvas.player.posX - posX < ((((GameCanvas.screenWidth << 4) / 22) * 6) / 7) << 8) {
                            if (GameCanvas.player.posY - posY < (((GameCanvas.screenHeight << 4) / 22) / 2) << 8) {
                                if (GameCanvas.player.posY - posY > (((GameCanvas.screenHeight << 4) / 22) / 3) << 8) {
                                    // For a non-negative random value, offsetX is -10 to 9 and
                                    // offsetY is -2 to 1.
                                    int offsetX = -10 + GameCanvas.nextRandom() % 20;
                                    int offsetY = -2 + GameCanvas.nextRandom() % 4;
                                    int spawnX = (player.posX >> 8) + offsetX;
                                    int spawnY = (player.posY >> 8) - ((player.bodyLength >> 9) + offsetY);
                                    // The first idle arg-1 cannon within one screen unit on both
                                    // axes replaces the player-based target.
                                    for (int idx = 0; idx < GameCanvas.countL; idx++) {
                                        if (Math.abs(GameCanvas.cannonUnits[idx].posX - posX) < ((GameCanvas.screenWidth << 4) / 22) << 8 && Math.abs(GameCanvas.cannonUnits[idx].posY - posY) < ((GameCanvas.screenHeight << 4) / 22) << 8 && GameCanvas.cannonUnits[idx].arg == 1 && GameCanvas.cannonUnits[idx].state == 0) {
                                            spawnX = GameCanvas.cannonUnits[idx].posX >> 8;
                                            spawnY = GameCanvas.cannonUnits[idx].posY >> 8;
                                            break;
                                        }
                                    }
                                    setAnimIndex(1);
                                    new Actor(106, 21, spawnX, spawnY, null);
                                }
                            }
                        }
                    }
                } else {
                    posY += walkSpeedY * 3 / 4;
                    if (posY < -GameCanvas.camera.posY + (((GameCanvas.screenHeight << 4) / 22) / 3 << 8)) {
                        setState(1);
                    }
                }
            }
        } else if (state == 1) {
            posY = -GameCanvas.camera.posY + (((GameCanvas.screenHeight << 4) / 22) / 3 << 8);
            // The subState guard keeps velY from being zeroed again on every later call.
            if (player.trackDirection == 0 && subState != 3) {
                subState = 3;
                velY = 0;
            }
            if (subState == 0) {
                // timer is reset to 10 before the division below, so the divisor is never zero.
                if (timer <= 0) {
                    subState = 1;
                    timer = 10;
                }
                // Divides the remaining gap by the ticks left, so the actor reaches the player's x
                // as timer runs out.
                velX = (player.posX - posX) / timer;
                posX += velX;
            } else if (subState == 1) {
                if (timer <= 0) {
                    subState = 2;
                    timer = 10;
                }
            } else if (subState == 2) {
                if (timer <= 0) {
                    subState = 0;
                    timer = 10;
                } else {
                    setAnimIndex(1);
                    // Each drop lands lower as timer falls: a tenth of a screen unit per elapsed
                    // tick.
                    new Actor(106, 21, (posX >> 8) - 10 + GameCanvas.nextRandom() % 20, (posY >> 8) + ((((GameCanvas.screenHeight << 4) / 22) / 10) * (10 - timer)), null);
                }
            } else if (subState == 3) {
                // Gravity of 256 per call (1 px/tick) builds until the player is two-thirds of a
                // unit ahead.
                velY += 256;
                posX += walkSpeedX * 2 / 3;
                posY += velY;
                if (GameCanvas.player.posX - posX > ((((GameCanvas.screenWidth << 4) / 22) * 2) / 3) << 8) {
                    setState(2);
                }
            }
        } else if (state == 2) {
            switch (subState) {
            case 0:
                flags |= FLAG_INVISIBLE;
                posX = player.posX;
                posY = player.posY;
                break;
            case 1:
                flags &= ~FLAG_INVISIBLE;
                posX = -GameCanvas.camera.posX + (((GameCanvas.screenWidth << 4) / 22)<<8);
                // lockedY is the row recorded by updateRailMove on its first call.
                posY = lockedY - ((((GameCanvas.screenHeight << 4) / 22) / 5) << 8);
                timer = 7;
                // One unit split over 7 ticks. With 128 px that is 32768 / 7 = 4681, so the sweep
                // starts 1 below a full unit and ends at the camera edge when timer is 0.
                velX = ((((GameCanvas.screenWidth << 4) / 22)<<8)) / 7;
                subState = 2;
                break;
            case 2:
                posX = -GameCanvas.camera.posX + velX * timer;
                setAnimIndex(1);
                new Actor(106, 21, posX >> 8, lockedY >> 8, null);
                if (timer <= 0) {
                    subState = 0;
                }
                break;
            default:
                break;
            }
        } else if (state == 3) {
            // Blinks while countdown counts down from its current value, then rests on frame 0.
            if (--blinkTimer >= 0) {
                animation.setPalette(blinkTimer % 2);
            } else {
                animation.setPalette(0);
            }
            if (subState == 0) {
                // slideTargetX and slideTargetY come from startSlide, which must run first.
                targetX = slideTargetX;
                targetY = slideTargetY;
                timer = 10;
                subState = 1;
                velX = (targetX - posX) / timer;
                velY = (GameCanvas.camera.posY - (((GameCanvas.screenHeight << 4) / 22)<<5) + posY) / timer;
            } else if (subState == 1) {
                // When the approach ends, the follower is unpaused and dirty is cleared. The
                // controller is then started at state 3.
                if (timer <= 0) {
                    subState = 2;
                    paused = true;
                    dirty = false;
                    controllerActor.state = 3;
                    controllerActor.timer = 0;
                }
                posX += velX;
                posY += walkSpeedY - velY;
                if (!dirty) {
                    int spawnX = (posX >> 8) + 2 * (velX > 0 ? -1 : 1);
                    int spawnY = player.posY >> 8;
                    setAnimIndex(1);
                    new Actor(106, 21, spawnX, spawnY, null);
                }
            } else if (subState == 2) {
                posX = targetX;
                posY = -GameCanvas.camera.posY + (((GameCanvas.screenHeight << 4) / 22)<<5);
                // Stops at targetY instead of passing it, and only then releases paused.
                if (posY < targetY) {
                    posY = targetY;
                    paused = false;
                }
                // Once the player is above, the cycle restarts. A boss with no health left is sent
                // to state 4.
                if (player.posY < posY) {
                    subState = 0;
                    if (bossActor.health <= 0) {
                        bossActor.setState(4);
                    }
                }
            }
        } else if (state == 4) {
            posX += velX;
            posY += walkSpeedY - velY;
        } else if (state == 5) {
            posX = player.posX;
        }
        if (health <= 0) {
            if (GameCanvas.animTicks % 2 == 0) {
                new Actor(115, 18, posX >> 8, posY >> 8, null).setAnimIndex(24);
            }
        }
    }

    private void moveAndCollide() {
        // Slots 0 and 8 scroll horizontally with the player. Vertical scrolling follows only when
        // the player is kind 123.
        if (player.trackDirection == 0 || player.trackDirection == 8) {
            int walkSpeedX = GameCanvas.player.velX * 100 >> 8;
            posX += walkSpeedX;
        }
        if (player.kind == 123) {
            int walkSpeedY = GameCanvas.player.velY * 100 >> 8;
            posY += walkSpeedY;
        }
        if (containsPoint(posX, posY, GameCanvas.player.getBounds()) && player.state == 0) {
            applyPenalty(1);
        }
        Actor other;
        for (int idx = 0; idx < GameCanvas.countL; idx++) {
            if ((other = GameCanvas.cannonUnits[idx]).hasViewFlag(1))
                if (containsPoint(posX, posY, other.getBounds()))
                    if (other.state == 0)
                        other.setState(1);
        }
        if (isFinished())
            GameCanvas.removeEntity(this);
    }

    private void updateFollowState() {
        // While not paused, the flag is set and movement is skipped.
        if (!paused) {
            flags |= FLAG_INVISIBLE;
            return;
        }
        flags &= ~FLAG_INVISIBLE;
        int walkSpeedY = GameCanvas.player.velY * 100 >> 8;
        switch (state) {
        case 1:
            if (timer <= 0) {
                setState(2);
            } else {
                // Reached only with timer above 0, so the division is defined. A gap of 1000 with
                // timer 4 moves 250.
                velX = (GameCanvas.player.posX - posX) / timer;
                velY = walkSpeedY + (GameCanvas.player.posY - posY) / timer;
                posX += velX;
                posY += velY;
            }
            break;
        case 2:
            posY += walkSpeedY;
            if (isFinished()) {
                bossActor.setAnimIndex(4);
                new Actor(106, 21, posX >> 8, posY >> 8, null).setAnimIndex(1);
                setState(3);
            }
            break;
        case 3:
            if (timer <= 0) {
                setState(1);
            }
            break;
        default:
            break;
        }
    }

    private void updateChaseState() {
        if (state == 0) {
            // The static is set each call in state 0 and cleared once the actor passes the player.
            shootTarget = this;
            if (overlaps(getBounds(), player.getBounds())
                    && player.state != 4
                    ) {
                // Kind 123 players take no penalty but still trigger the hit animation.
                if(player.kind != 123)
                    applyPenalty(4);
                setAnimIndex(data[1] + 1);
                state = 1;
                return;
            }
            if (posY > player.posY) {
                shootTarget = null;
                dirty = false;
                // Category 11 leaves activeInstance in place; attachToPlayer removes it there once
                // its animation finishes.
                if (activeInstance != null && GameCanvas.categoryIndex != 11) {
                    GameCanvas.removeEntity(activeInstance);
                    activeInstance = null;
                }
                state = 2;
            }
        }
        else if (state == 1 && isFinished()) {
            if (activeInstance != null && GameCanvas.categoryIndex != 11) {
                GameCanvas.removeEntity(activeInstance);
                activeInstance = null;
            }
            setAnimIndex(data[1] + 2);
            state = 2;
        }
    }
    private void updateRailMove() {
        posX = -GameCanvas.cameraDragX + ((((GameCanvas.screenWidth << 4) / 22)<<8));
        if (state == 0) {
            flags &= ~FLAG_INVISIBLE;
            // The first call records the row that updateMovingPattern state 2 sweeps along.
            lockedY = posY;
            state = 1;
        } else if (state == 1) {
            if (timer <= 0) {
                // Sets subState 1 on bossActor, which starts the sweep in updateMovingPattern
                // state 2. This actor then removes itself.
                bossActor.subState = 1;
                GameCanvas.removeEntity(this);
            }
        }
    }

    private void startSlide() {
        // One-shot: stores the slide target in statics, converted from pixels to fixed point, and
        // removes itself in the same call.
        if (arg == 0) {
            bossActor.setState(3);
        }
        slideTargetX = data[0] << 8;
        slideTargetY = data[1] << 8;
        GameCanvas.removeEntity(this);
    }

    private void updateHeldPlatform() {
        // The first caller claims the slot. Others do nothing until checkPlayerContact clears it.
        if (heldPlatform == null) {
            heldPlatform = this;
        }
        if (heldPlatform == this) {
            flags &= ~FLAG_INVISIBLE;
            if (player.trackDirection == 0 || player.trackDirection == 8) {
                posY = player.posY;
                // Slot 0 pins to one unit right of the camera edge and slot 8 to the edge. Slot 12
                // pins to one unit below the top edge, and any other slot to the top edge.
                posX = -GameCanvas.camera.posX + (player.trackDirection == 0 ? ((GameCanvas.screenWidth << 4) / 22<<8) : 0);
            } else {
                posX = player.posX;
                posY = -GameCanvas.camera.posY + (player.trackDirection == 12 ? ((GameCanvas.screenHeight << 4) / 22<<8) : 0);
            }
        }
    }

    private void updateType112() {
        if (player.trackDirection == 0 || player.trackDirection == 8) {
            posX = -GameCanvas.cameraDragX + (player.trackDirection == 0 ? ((GameCanvas.screenWidth << 4) / 22<<8) : 0);
        } else {
            posY = -GameCanvas.cameraDragY + (player.trackDirection == 12 ? ((GameCanvas.screenHeight << 4) / 22<<8) : 0);
        }
        Actor other;
        for (int idx = 0; idx < GameCanvas.actorCount; idx++) {
            // Removed once any flag-4 actor with groupId equal to data[0] exists. The loop does
            // not stop at the first match.
            if ((other = GameCanvas.actors[idx]).groupId == data[0] && other.hasViewFlag(4)) {
                    GameCanvas.removeEntity(this);
            }
        }
    }

    private void applyPickup() {
        player.maxGear = data[0];
        // Only lowers currentGear; a higher maxGear leaves currentGear and speed as they were.
        if (player.currentGear > player.maxGear) {
            player.currentGear = player.maxGear;
            // data[0] must be 0 to 6 to index a speedTable row.
            player.speed = speedTable[player.speedTableRow][player.maxGear];
        }
        GameCanvas.removeEntity(this);
    }

    private void saveLastPosition() {
        respawnX = posX;
        respawnY = posY;
        GameCanvas.removeEntity(this);
    }

    private void advanceWhenLanded() {
        if (state == 1 && isFinished()) {
            state = 2;
            setAnimIndex(data[1] + 2);
        }
    }

    private void followLeader() {
        if (shotEffect == this) {
            posX = player.posX;
            posY = player.posY;
        }
        if (isFinished()) {
            GameCanvas.removeEntity(this);
        }
    }

    private void collectIfTouched() {
        if (overlaps(getBounds(), player.getBounds())) {
            // State selects the axis: state 0 passes posX, any other state passes posY.
            GameCanvas.setCameraTarget(state, state == 0 ? posX : posY);
            GameCanvas.removeEntity(this);
        }
    }

    private void collectCoin() {
        if (overlaps(getBounds(), player.getBounds())) {
            player.setState(4);
            GameCanvas.collectedCount++;
            GameCanvas.removeEntity(this);
        }
    }

    private void bumpPlayer() {
        if (overlaps(getBounds(), player.getBounds()) && player.state != 4) {
            applyPenalty(0);
            GameCanvas.removeEntity(this);
        }
    }

    private void bumpOtherSprites() {
        applyVelocity();
        Actor other;
        for (int idx = 0; idx < GameCanvas.actorCount; idx++) {
            // Pushes only actors with flag 4 and bit 0x00400000. Kind 100 actors in state 4 are
            // skipped.
            if ((other = GameCanvas.actors[idx]).hasViewFlag(4) && (other.flags & 0x00400000) != 0 && (other.kind != 100 || other.state != 4)) {
                int otherHalfW = (other.bounds[2] - other.bounds[0]) / 2;
                int otherHalfH = (other.bounds[3] - other.bounds[1]) / 2;
                int halfW = (bounds[2] - bounds[0]) / 2;
                int halfH = (bounds[3] - bounds[1]) / 2;
                if (overlaps(getBounds(), other.getBounds())) {
                    boolean handled = false;
                    if (other.kind == 100) {
                        // For kind 100, data[0] of 1 or 2 deflects sideways by 1280 (5 px).
                        // data[0] of 1 pushes toward negative and 2 toward positive.
                        if (data[0] == 1) {
                            if ((dir == 0 && other.posX <= bounds[0]) || (dir == 8 && other.posX >= bounds[2])) {
                                other.posY -= 1280;
                                handled = true;
                            } else if ((dir == 4 && other.posY >= bounds[3]) || (dir == 12 && other.posY <= bounds[1])) {
                                other.posX -= 1280;
                                handled = true;
                            }
                        } else if (data[0] == 2) {
                            if ((dir == 0 && other.posX <= bounds[0]) || (dir == 8 && other.posX >= bounds[2])) {
                                other.posY += 1280;
                                handled = true;
                            } else if ((dir == 4 && other.posY >= bounds[3]) || (dir == 12 && other.posY <= bounds[1])) {
                                other.posX += 1280;
                                handled = true;
                            }
                        }
                    }
                    if (!handled) {
                        if (dir == 0) {
                            if (other.posY > posY) {
                                if (other.posX < bounds[0] || other.posX > bounds[2]) {
                                    other.posY += 1280;
                                } else {
                                    // Places the edges flush: center distance equals the two
                                    // half-sizes.
                                    other.posY = posY + otherHalfH + halfH;
                                }
                            } else {
                                if (other.posX < bounds[0] || other.posX > bounds[2]) {
                                    other.posY -= 1280;
                                } else {
                                    other.posY = posY - otherHalfH - halfH;
                                }
                            }
                            // Only the actor touching this edge takes this actor's speed; the
                            // opposite side is just separated.
                            if (other.posX <= bounds[0]) {
                                other.posX = posX - otherHalfW - halfW;
                                other.setSpeed(speed);
                            } else if (other.posX >= bounds[2]) {
                                other.posX = posX + otherHalfW + halfW;
                            }
                        } else if (dir == 8) {
                            if (other.posY < posY) {
                                if (other.posX < bounds[0] || other.posX > bounds[2]) {
                                    other.posY -= 1280;
                                } else {
                                    other.posY = posY - otherHalfH - halfH;
                                }
                            } else {
                                if (other.posX < bounds[0] || other.posX > bounds[2]) {
                                    other.posY += 1280;
                                } else {
                                    other.posY = posY + otherHalfH + halfH;
                                }
                            }
                            if (other.posX >= bounds[2]) {
                                other.posX = posX + otherHalfW + halfW;
                                other.setSpeed(speed);
                            } else if (other.posX <= bounds[0]) {
                                other.posX = posX - otherHalfW - halfW;
                            }
                        } else if (dir == 4) {
                            if (other.posX > posX) {
                                if (other.posY < bounds[1] || other.posY > bounds[3]) {
                                    other.posX += 1280;
                                } else {
                                    other.posX = posX + otherHalfW + halfW;
                                }
                            } else {
                                if (other.posY < bounds[1] || other.posY > bounds[3]) {
                                    other.posX -= 1280;
                                } else {
                                    other.posX = posX - otherHalfW - halfW;
                                }
                            }
                            if (other.posY >= bounds[3]) {
                                other.posY = posY + otherHalfH + halfH;
                                other.setSpeed(speed);
                            } else if (other.posY <= bounds[1]) {
                                other.posY = posY - otherHalfH - halfH;
                            }
                        } else if (dir == 12) {
                            if (other.posX < posX) {
                                if (other.posY < bounds[1] || other.posY > bounds[3]) {
                                    other.posX -= 1280;
                                } else {
                                    other.posX = posX - otherHalfW - halfW;
                                }
                            } else {
                                if (other.posY < bounds[1] || other.posY > bounds[3]) {
                                    other.posX += 1280;
                                } else {
                                    other.posX = posX + otherHalfW + halfW;
                                }
                            }
                            if (other.posY <= bounds[1]) {
                                other.posY = posY - otherHalfH - halfH;
                                other.setSpeed(speed);
                            } else if (other.posY >= bounds[3]) {
                                other.posY = posY + otherHalfH + halfH;
                            }
                        }
                    }
                    if (dir != other.dir && other.kind == 100) {
                        // dirOverride is set before setState(5); redirectPlayer keeps the same
                        // order.
                        dirOverride = dir;
                        other.setState(5);
                    }
                    if (other.kind == 100) {
                        applyPenalty(3);
                        other.lastColliderId = scriptId;
                        sparkleActive = true;
                    }
                }
            }
        }
        for (int idx = 0; idx < GameCanvas.countM; idx++) {
            if (GameCanvas.listM[idx] != this && GameCanvas.listM[idx].hasViewFlag(1) && overlaps(getBounds(), GameCanvas.listM[idx].getBounds())) {
                GameCanvas.listM[idx].setSpeed(0);
            }
        }
    }

    private void redirectPlayer() {
        if (overlaps(getBounds(), player.getBounds())) {
            dirOverride = data[2];
            player.setState(5);
        }
    }

    private void attachToPlayer() {
        flags &= ~FLAG_INVISIBLE;
        activeInstance = this;
        if (player.trackDirection == 0 || player.trackDirection == 8) {
            posY = player.posY;
            // 2560 * 4 is 10240, which is 40 px ahead of the player along the slot's axis. Slots
            // other than 0, 4, 8 and 12 leave the position as it is.
            posX = player.posX + (player.trackDirection == 0 ? 1 : -1) * 2560 * 4;
        } else if (player.trackDirection == 4 || player.trackDirection == 12) {
            posX = player.posX;
            posY = player.posY + (player.trackDirection == 12 ? 1 : -1) * 2560 * 4;
        }
        if (isFinished() && GameCanvas.categoryIndex == 11) {
            GameCanvas.removeEntity(this);
        }
    }

    private void updateDropper() {
        if (state == 0) {
            return;
        }
        if (state == 1) {
            if (subState == 0) {
                if (timer <= 0) {
                    flags &= ~FLAG_INVISIBLE;
                    posY = -GameCanvas.camera.posY - ((((GameCanvas.screenHeight << 4) / 22)<<7));
                    velY = 0;
                    subState = 1;
                }
            } else {
                posY = -GameCanvas.camera.posY - ((((GameCanvas.screenHeight << 4) / 22)<<7)) + velY;
                // spawnArgs is a shared static array, overwritten before each spawn that receives it.
                spawnArgs[0] = posX;
                spawnArgs[1] = posY;
                new Actor(106, 21, (posX >> 8) - 5 + GameCanvas.nextRandom() % 10, (posY >> 8) + (((GameCanvas.screenHeight << 4) / 22) * 2 / 5), spawnArgs);
                // Falls faster each call by 7680 (30 px). It stops once below the player unless
                // flag 1 is set.
                velY += 7680;
                if (posY > player.posY && !hasViewFlag(1)) {
                    setState(0);
                }
            }
        } else if (state == 2) {
            // States 2 and 3 wait for leftPart and then rightPart to reach state 2 before the
            // final drop.
            if (leftPart.state == 2) {
                setState(3);
            }
        } else if (state == 3) {
            if (rightPart.state == 2) {
                setState(4);
            }
        } else if (state == 4) {
            posY = -GameCanvas.camera.posY - ((((GameCanvas.screenHeight << 4) / 22)<<7)) + velY;
            velY += 7680;
            if (posY > player.posY && !hasViewFlag(1)) {
                setState(0);
            }
        }
    }

    private void updateRising() {
        int walkSpeedY = GameCanvas.player.velY * 100 >> 8;
        switch (state) {
        case 1:
            if (timer <= 0) {
                setState(2);
            } else {
                velX = (GameCanvas.player.posX - posX) / timer;
                velY = walkSpeedY + (GameCanvas.player.posY - posY) / timer;
                posX += velX;
                posY += velY;
            }
            break;
        case 2:
            posY += walkSpeedY;
            break;
        default:
            break;
        }
    }

    private void updateHoming() {
        switch (state) {
        case 0:
            if (isFinished()) {
                flags |= 0x20000000;
            }
            if (timer <= 0) {
                homingTarget.setState(0);
                // The spawned kind 105 gets spawnArgs {0, 2}, placed at homingTarget's x and the player's
                // y.
                spawnArgs[0] = 0;
                spawnArgs[1] = 2;
                Actor other;
                if (overlaps((other = new Actor(105, 30, homingTarget.posX >> 8, player.posY >> 8, spawnArgs)).getBounds(), player.getBounds())) {
                    applyPenalty(2);
                }
                for (int idx = 0; idx < GameCanvas.countL; idx++) {
                    if (GameCanvas.cannonUnits[idx].hasViewFlag(1) && overlaps(other.getBounds(), GameCanvas.cannonUnits[idx].getBounds())) {
                        GameCanvas.cannonUnits[idx].setState(1);
                    }
                }
                // Moving to state 1 at once makes the strike fire a single time.
                state = 1;
                setAnimIndex(5);
            } else {
                // timer is above 0 here, so each call closes 1/timer of the remaining gap.
                posX += (homingTarget.posX - posX) / timer;
                posY += (homingTarget.posY - posY) / timer;
            }
            break;
        default:
            break;
        }
    }

    // Snapshots headingAngle, clears the wall-contact flags and lays out three probe rects along the facing direction
    public final void layOutProbeRects() {
        baseHeading = headingAngle;
        halfWidth = halfHeight = bodyWidth / 2;
        // Clears 0x200 and 0x400, the X and Y wall-contact bits that checkTiles sets, so last
        // tick's walls don't block this tick.
        flags &= 0xfffff9ff;
        cornerCount = 3;

        int runPerPx = kind == 123 ? 10 : 3;
        int cosAngle = bodyLength * GameCanvas.cosine(256 - (dir * 16)) / runPerPx >> 8;
        int sinAngle = bodyLength * GameCanvas.sine(256 - (dir * 16)) / 3 >> 8;
        switch (dir % 8) {
            case 2:
            case 6:
                sinAngle = sinAngle * 90 / 100;
                // 256 is one whole pixel in 8.8 fixed-point; some facings get a rect one pixel
                // smaller on that axis.
                halfHeight -= 256;
                halfWidth -= 256;
                break;
            case 1:
            case 7:
                sinAngle = sinAngle * 95 / 100;
                halfHeight -= 256;
                break;
            case 3:
            case 5:
                sinAngle = sinAngle * 85 / 100;
                halfWidth -= 256;
                break;
            case 4:
                sinAngle = sinAngle * 80 / 100;
                break;
        }

        probeWidth = halfWidth * 2;
        probeHeight = halfHeight * 2;
        int probeOffsetY = kind == 123 ? bodyLength / 2 : 0;

        cornerX[0] = posX - halfWidth;
        cornerY[0] = posY + probeOffsetY - halfHeight;

        // Rects 1 and 2 sit the same distance ahead of and behind rect 0; a negative currentGear
        // swaps which one is ahead.
        cornerX[1] = (currentGear >= 0 ? posX + cosAngle : posX - cosAngle) - halfWidth;
        cornerY[1] = (currentGear >= 0 ? posY + sinAngle : posY - sinAngle) + probeOffsetY - halfHeight;

        cornerX[2] = (currentGear >= 0 ? posX - cosAngle : posX + cosAngle) - halfWidth;
        cornerY[2] = (currentGear >= 0 ? posY - sinAngle : posY + sinAngle) + probeOffsetY - halfHeight;
    }


    /**
     * Probes tiles, and for the player or focus actor either backs off a hit or records the clear
     * position.
     */
    private boolean moveAndCheck(boolean writeFlags) {
        boolean tileHit = checkTiles(writeFlags);

        if (this == GameCanvas.player || this == focus) {
            if (tileHit) {  // hit
                // An anchored player snaps back to the last position without a tile hit.
                if (this == GameCanvas.player && this.anchored) {
                    posX = lastClearX;
                    posY = lastClearY;
                } else {
                    if (trackDirection == 8 || trackDirection == 0)
                        posY -= (posY - lastClearY > 0 ? 1 : -1) * (1 << 8 << 4);
                    else
                        if (trackDirection == 4 || trackDirection == 12)
                            posX -= (posX - lastClearX > 0 ? 1 : -1) * (1 << 8 << 4);
                    setDirection(trackDirection);

                    if (this == GameCanvas.player) GameCanvas.cooldownTicks = 5;
                }

                if (this == GameCanvas.player && kind != 123) {
                    applyPenalty(4);
                    sparkleActive = true;
                }
            } else { lastClearX = posX; lastClearY = posY; }
        }

        if (tileHit && this.kind == 101) setSpeed(0);

        return tileHit;
    }

    /**
     * Tests the probe rects against solid tiles, then pushes out, turns and rescales speed on the
     * first rect that hits. Returns whether any tile was hit.
     */
    private boolean checkTiles(boolean writeFlags) {
        int cornerCastResult = 0;  // Set once a probe point lands on a solid tile
        int headingDelta = 0;      // Turn accumulated from the probe points that hit
        // Only rects 0 and 1 are probed, because the bound is cornerCount - 1. The first rect with
        // a hit resolves and returns, so later rects are not checked.
        for (int corner = 0; corner < cornerCount - 1; corner++) {
            for (int i = 0; i < 4; i++) wallOverlaps[i] = 0;

            int dX = cornerX[corner] - cornerX[0];
            int dY = cornerY[corner] - cornerY[0];

            for (int step = 0; step < 4; step++) {
                // step 0..3 are the rect's four corners: step % 2 picks the right edge and step /
                // 2 picks the bottom edge.
                int pX = cornerX[corner] + ((step % 2) * (probeWidth));
                int pY = cornerY[corner] + ((step / 2) * (probeHeight));
                if (tileTypeAt(pX >> 8, pY >> 8) != 8) continue;
                flags |= 0x800;
                // Without writeFlags the first hit returns at once: 0x800 is set but position,
                // velocity and heading are untouched.
                if (!writeFlags) return true;
                // Adds one tile (4096 = 16 px) before taking the in-tile pixel, so the Java
                // remainder stays non-negative for coordinates down to one tile below zero. The
                // in-tile offset is unchanged because 4096 is a whole tile.
                int pXpx = pX >= 0 ? pX : (pX + 4096);
                int pYpx = pY >= 0 ? pY : (pY + 4096);

                // Distance from the hit point out of its 16-pixel tile. Left and top points push
                // forward, right and bottom points push back. A point 5 px into its tile gives
                // 16-5-1 = 10 on the left edge and -5-1 = -6 on the right edge.
                int hitDx = (16 * (1 - (step % 2))) - (pXpx >> 8) % 16 - 1;
                int hitDy = (16 * (1 - (step / 2))) - (pYpx >> 8) % 16 - 1;

                // A second hit on the same row or column clears the stored push instead of adding
                // to it, so a flat wall under two probe points gives no push across that wall.
                if (wallOverlaps[2 + (step % 2)] != 0)
                    wallOverlaps[2 + (step % 2)] = 0x0;
                else wallOverlaps[2 + (step % 2)] = hitDy;

                if (wallOverlaps[step / 2] != 0)
                    wallOverlaps[step / 2] = 0x0;
                else wallOverlaps[step / 2] = hitDx;
                cornerCastResult = 1;
                if (kind == 100) {
                    sparkleX = cornerX[corner] + probeWidth / 2;
                    sparkleY = cornerY[corner] + probeHeight / 2;
                }

                int sign = speed >= 0 ? 1 : -1;
                headingDelta += (step / 2) == 0 ? (dX * sign) / 2 : -(dX * sign) / 2;
                headingDelta += (step % 2) == 0 ? -(dY * sign) / 2 : (dY * sign) / 2;
            }
            if (cornerCastResult != 0) {

                //  Resolve Collision  //
                int overlapDx = Math.abs(wallOverlaps[0]) > Math.abs(wallOverlaps[1])
                        ? wallOverlaps[0] : wallOverlaps[1];
                int overlapDy = Math.abs(wallOverlaps[2]) > Math.abs(wallOverlaps[3])
                        ? wallOverlaps[2] : wallOverlaps[3];

                int ax = Math.abs(overlapDx);
                int ay = Math.abs(overlapDy);

                //  Contact move  //

                if (overlapDx != 0 || overlapDy != 0) {
                    if (overlapDx != 0) flags |= 0x200;
                    if (overlapDy != 0) {
                        if (kind != 123) {
                            flags |= 0x400;
                        } else {
                            // For kind 123 a Y overlap moves it overlapDy + 20 px. The X nudge of
                            // 10 is in fixed-point units, which is under a pixel.
                            posY += (overlapDy + 20) << 8;
                            posX += (overlapDx) != 0 ? 10 : 0;
                        }
                    }
                    // Push out along X unless only Y overlaps or the X overlap is the larger one
                    if (overlapDx != 0 && ax <= ay || overlapDy == 0) {
                        posX += (overlapDx << 8);
                        // The other axis moves by the same distance, with the sign of its own
                        // overlap.
                        posY += (ax << 8) * (overlapDy > 0 ? 1 : overlapDy == 0 ? 0 : -1);
                        velX = 0;
                    } else {
                        posY += (overlapDy << 8);
                        posX += (ay << 8) * (overlapDx > 0 ? 1 : overlapDx == 0 ? 0 : -1);
                        velY = 0;
                    }
                }

                // Starts again from the heading saved in layOutProbeRects, so repeated calls in one tick
                // never stack turns.
                headingAngle = baseHeading;

                if (headingDelta != 0) {
                    // The kick has the size of speed and the sign of the summed turn. It is
                    // applied in full, then only a fifth of it is kept.
                    turnRate = speed * (headingDelta >= 0 ? 1 : -1);

                    headingAngle += turnRate;

                    wrapHeading();

                    turnRate /= 5;
                }

                if (cornerCount == 3 && kind != 122) {
                    int dirCos = GameCanvas.cosine(256 - (dir * 16));
                    int dirSin = GameCanvas.sine(256 - (dir * 16));
                    speed = (((velY * dirSin + velX * dirCos) >> 8) * GameCanvas.speedPercent) >> 8;
                }

                if (kind == 100) {
                    if (currentGear > 0) {
                        // Walks currentGear down to the first column whose threshold is at or below
                        // speed, stopping at 0. currentGear must be at most 6. Row 0 with speed
                        // 3200 and currentGear 5 goes 4400, 3900, 3500 and stops at 2 (3100).
                        while (currentGear > 0) {
                            if (speedTable[speedTableRow][currentGear] <= speed) break;
                            currentGear--;
                        }
                    } else if (currentGear < 0) currentGear = 0;
                }

                flags |= 0x800;
                return true;
            }
        }

        flags &= 0xfffff7ff;
        return false;

    }

    // Wraps headingAngle back into 0..65535, as updatePhysics does after a turn
    private void wrapHeading() {
        if (headingAngle < 0) {
            headingAngle += 65536;
        } else if (headingAngle >= 65536) {
            headingAngle -= 65536;
        }
    }

    private static int tileTypeAt(int x, int y) {
        // Pixel to tile is integer division by 16, which truncates toward zero, so pixels -15..-1
        // share tile 0.
        return GameCanvas.getTileProperty(x / 16, y / 16);
    }

    /**
     * Overlap test of this actor's probe rects against another actor. With markFlags it also
     * shares velocity and pushes them apart.
     */
    private boolean collidesWith(Actor other, boolean markFlags) {
        if (other == null) return false;
        if (other.kind == 100 && other.state == 4) return false;
        if (other.kind == 101 && other.state == 1) return false;
        // A three-rect actor that is fully at rest never reports contact.
        if (cornerCount == 3 && (speed == 0 && velX == 0 && velY == 0 && turnRate == 0))
            return false;

        boolean overlapFound = false;

        if (other == this) return overlapFound;

        // Quick distance check on the mean of each actor's extent, capped by bodyLength, before any
        // rect test.
        int distLimitX = (Math.min(bodyLength, boundsWidth) + Math.min(other.bodyLength, other.boundsWidth)) / 2;
        int distLimitY = (Math.min(bodyLength, boundsHeight) + Math.min(other.bodyLength, other.boundsHeight)) / 2;

        if (Math.abs(posX - other.posX) <= distLimitX && Math.abs(posY - other.posY) <= distLimitY) {
            int rectCount;
            int targetHeight;
            int targetWidth;

            // An other actor with 0x00400000 set is tested as three rects laid out along its
            // facing, as in layOutProbeRects. Otherwise a single rect is used.
            if ((other.flags & 0x00400000) != 0) {
                rectCount = 3;

                int otherCosAngle = other.bodyLength * GameCanvas.cosine(256 - (other.dir * 16)) / 3 >> 8;
                int otherSinAngle = other.bodyLength * GameCanvas.sine(256 - (other.dir * 16)) / 3 >> 8;
                int otherHalfHeight = other.bodyWidth / 2;
                int otherHalfWidth = otherHalfHeight;

                switch (other.dir % 8) {
                    case 2:
                    case 6:
                        otherHalfHeight--;
                        otherHalfWidth--;
                        break;
                    case 1:
                    case 7:
                        otherHalfHeight--;
                        break;
                    case 3:
                    case 5:
                        otherHalfWidth--;
                    default:
                }

                targetHeight = otherHalfHeight * 2;
                targetWidth = otherHalfWidth * 2;
                int otherRectOffsetY = other.kind == 123 ? player.bodyLength / 2 : 0;

                otherCornerX[0] = other.posX - otherHalfWidth;
                otherCornerY[0] = other.posY - otherHalfHeight + otherRectOffsetY;

                otherCornerX[1] = (other.posX + otherCosAngle) - otherHalfWidth;
                otherCornerY[1] = (other.posY + otherSinAngle) - otherHalfHeight + otherRectOffsetY;

                otherCornerX[2] = (other.posX - otherCosAngle) - otherHalfWidth;
                otherCornerY[2] = (other.posY - otherSinAngle) - otherHalfHeight + otherRectOffsetY;
            } else {
                int[] otherBounds = other.getBounds();

                otherCornerY[0] = otherBounds[1];
                targetHeight = otherBounds[3] - otherBounds[1];

                otherCornerX[0] = otherBounds[0];
                targetWidth = otherBounds[2] - otherBounds[0];
                rectCount = 1;
            }

            // Both loops run from last to first. The first overlap ends both loops by setting i =
            // o = -1.
            for (int i = cornerCount - 1; i >= 0; --i) {
                int hitBoxALeft = cornerX[i];
                int hitBoxATop = cornerY[i];
                int hitBoxARight = hitBoxALeft + probeWidth;
                int hitBoxABottom = hitBoxATop + probeHeight;

                for (int o = rectCount - 1; o >= 0; --o) {
                    if (otherCornerX[o] <= hitBoxARight && otherCornerX[o] + targetWidth >= hitBoxALeft &&
                            otherCornerY[o] <= hitBoxABottom && otherCornerY[o] + targetHeight >= hitBoxATop) {

                        // overlapFound becomes true only for a three-rect actor, yet with markFlags
                        // false any overlap returns true.
                        if (cornerCount == 3) {
                            overlapFound = true;
                            if (kind == 100) {
                                sparkleX = cornerX[i] + probeWidth / 2;
                                sparkleY = cornerY[i] + probeHeight / 2;
                            }
                        }

                        if (!markFlags) return true;

                        // The faster actor is the one marked as hit.
                        if (speed >= other.speed) flags |= 0x800;
                        else other.flags |= 0x800;

                        if (rectCount == 3 && kind != 122) {
                            if (other.kind == 122 && (collisionCountdown != 0)) return overlapFound;

                            int offsetX = cornerX[i] - otherCornerX[0];
                            int offsetY = otherCornerY[0] - cornerY[i];

                            // The offset is quartered when the other rect lies against the
                            // direction of motion on that axis.
                            if ((otherCornerX[o] - cornerX[i]) * velX < 0) offsetX /= 4;
                            if ((otherCornerY[o] - cornerY[i]) * velY < 0) offsetY /= 4;
                            int averageLength = (bodyLength + other.bodyLength) / 2;
                            int velAbsSum = Math.abs(velX) + Math.abs(velY);
                            int impactTurnRate = (velY * offsetX + velX * offsetY);

                            impactTurnRate = (impactTurnRate / averageLength);
                            if ((other.flags & 0x200) == 0 && (flags & 0x200) == 0)
                                other.turnRate = impactTurnRate;
                            int otherVelAbsSum = Math.abs(other.velX) + Math.abs(other.velY) + 1;

                            // Weights are velocity magnitudes shifted down 16 bits and floored at
                            // 1, so the ratios below never divide by zero. Weights 2 and 1 give
                            // weight_B_divA 50 and weight_A_divB 200.
                            int weight_A = (velAbsSum + 1) >> 8 >> 8;
                            int weight_B = otherVelAbsSum >> 8 >> 8;

                            if (weight_A == 0) weight_A = 1;
                            if (weight_B == 0) weight_B = 1;

                            int weight_B_divA = (weight_B * 100 / weight_A);
                            int weight_A_divB = (weight_A * 100 / weight_B);

                            if ((other.flags & 0x200) != 0 || (flags & 0x200) != 0) {
                                velX = 0;
                                other.velX = 0;
                            } else {
                                if ((otherCornerX[0] - cornerX[0]) * velX > 0) {
                                    int absTurnRate = Math.abs(impactTurnRate);
                                    int sharedVelX = ((other.velX * weight_B_divA + this.velX * weight_A_divB) / (weight_B_divA + weight_A_divB));
                                    // Blends own velocity with the weighted mean by
                                    // |impactTurnRate| over velAbsSum + 1. The +1 keeps the divisor
                                    // non-zero.
                                    sharedVelX = (velX * absTurnRate + sharedVelX * (velAbsSum + 1 - absTurnRate)) / (velAbsSum + 1);

                                    other.velX = sharedVelX;
                                    velX = sharedVelX;
                                }
                            }

                            if ((other.flags & 0x400) != 0 || (flags & 0x400) != 0) {
                                velY = 0;
                                other.velY = 0;
                            } else {
                                if ((otherCornerY[0] - cornerY[0]) * velY > 0) {
                                    int absTurnRate = Math.abs(impactTurnRate);
                                    int sharedVelY = ((other.velY * weight_B_divA + this.velY * weight_A_divB) / (weight_B_divA + weight_A_divB));
                                    sharedVelY = (velY * absTurnRate + sharedVelY * ((velAbsSum + 1) - absTurnRate)) / (velAbsSum + 1);
                                    other.velY = sharedVelY;
                                    velY = sharedVelY;
                                }
                            }

                            // Each speed is re-derived from its velocity projected on its own
                            // facing.
                            other.speed = (((other.velY * GameCanvas.sine(256 - (other.dir * 16))
                                    + other.velX * GameCanvas.cosine(256 - (other.dir * 16))) >> 8) >> 8) * GameCanvas.speedPercent;
                            speed = (((velY * GameCanvas.sine(256 - (dir * 16))
                                    + velX * GameCanvas.cosine(256 - (dir * 16))) >> 8) >> 8) * GameCanvas.speedPercent;

                            if (kind == 100) {
                                if (currentGear > 0) {
                                    while (currentGear > 0) {
                                        if (speedTable[speedTableRow][currentGear] <= speed) break;
                                        currentGear--;
                                    }
                                } else if (currentGear < 0) currentGear = 0;
                            }

                            // Penetration depth on each axis. The push goes along the smaller
                            // depth, with the other axis given the same size.
                            int depthX = otherCornerX[o] >= hitBoxALeft ? -(otherCornerX[o] - hitBoxARight) : -(otherCornerX[o] + targetWidth - hitBoxALeft);
                            int depthY = otherCornerY[o] >= hitBoxATop ? -(otherCornerY[o] - hitBoxABottom) : -(otherCornerY[o] + targetHeight - hitBoxATop);

                            int depthXAbs = Math.abs(depthX);
                            int depthYAbs = Math.abs(depthY);
                            if (depthXAbs <= depthYAbs) pushApart(other, depthX, depthXAbs * (depthY >= 0 ? 1 : -1), weight_B_divA, weight_A_divB);
                            else pushApart(other, depthYAbs * (depthX >= 0 ? 1 : -1), depthY, weight_B_divA, weight_A_divB);

                            return true;
                        } else if ((cornerCount == 3) && (other.flags & 0x00400000) == 0) {
                            if (other.kind == 102 && other.state == 0) {
                                // Setting state to 1 makes kind 102 respond only once.
                                other.state = 1;
                                other.setAnimIndex(other.data[1] + 1);
                            }
                        }

                        // stop both loops
                        i = o = -1;
                    }
                }
            }
        }
        return overlapFound;
    }

    /**
     * Separates two actors by (dx, dy). A side already against a wall (0x200 for X, 0x400 for Y)
     * does not move on that axis.
     */
    private void pushApart(Actor other, int dx, int dy, int weight_B_divA, int weight_A_divB) {
        // The other actor is blocked, so this one takes the whole push, only on the axes where the
        // other is blocked.
        if ((other.flags & 0x600) != 0) {
            if ((other.flags & 0x200) != 0) {
                posX -= dx;
                flags |= 0x200;
            }
            if ((other.flags & 0x400) == 0) return;
            posY -= dy;
            flags |= 0x400;

        } else {
            if ((flags & 0x600) == 0) {
                // Split in the ratio of the weights: with 50 and 200 the other moves 1/5 of dx and
                // this one moves 4/5.
                other.posX += (dx * weight_B_divA / (weight_B_divA + weight_A_divB));
                other.posY += (dy * weight_B_divA / (weight_B_divA + weight_A_divB));
                posX -= (dx * weight_A_divB / (weight_B_divA + weight_A_divB));
                posY -= (dy * weight_A_divB / (weight_B_divA + weight_A_divB));
            } else { // we are against a wall, so only the other actor moves
                // The other actor moves only on axes where this one is blocked.
                if ((flags & 0x200) != 0) other.posX += dx;
                if ((flags & 0x400) == 0) return;
                other.posY += dy;
            }
        }
    }
}
