public final class Actor {

    public int direction2;
    public int posX, posY;
    public int originX, direction;
    public int height;
    public int kind;
    public int flags;
    public int layer;
    public int frame;
    public int state, subState;
    public int timer;
    public int health;
    public int baseHeight;
    public boolean jumped;
    public int arg;
    public int damageTimer;
    public int bandLow;
    public int bandHigh;
    public int currentSlot;
    public int animIndex;
    public int speed;
    public int velX, velY;
    public int bounceTimer;
    public int dir;
    public int kickTimer;
    public int climbTimer;
    public int growTimer;
    public int hitCount;
    public int startX;
    public int startY;
    public Actor target;
    public Animation animation;
    public int animIndex2;
    public int prevAnimIndex;
    public int frameIndex;
    public int altFrame;
    public int[] bounds;
    public int[] data;
    public Actor parent;
    public Actor follower;
    public boolean damaged;
    public boolean frozen;
    public int extraX, extraY;

    public static int[] savedPoint = {0, 0};

    public static Actor ghostSprite, controllerActor;
    public static Actor blocker, blocker2, landedSprite, bossSprite, bossActor;
    public static Actor coinSprite, keySprite, hitSprite, focusSprite;
    public static Actor focus;
    public static Actor camera, player;
    public static Actor chaser, focusSprite2, rightPart, activeInstance;

    public static boolean paused;
    public static boolean blocked;
    public static boolean dirty;
    public static boolean carrying;
    public static boolean canvasLocked;
    public static boolean resetPending = false;
    public static boolean spawnPending;
    public static boolean inputLocked = false;

    public static int targetX, targetY;
    public static int pendingX, bottomBound;

    public static int gravityStep;
    public static int hitCooldown;

    public static int lastSpawnId = -1;
    public static int frameTick = -1;
    public static int lockedY = 0;
    public static int gridSlot;

    public static final short[][] speedTable = {
        {2500, 2800, 3100, 3500, 3900, 4400, 4400},
        {-2200, 0, 1000, 1500, 2200, 3300, 3800}
    };
    public static final short[][] angleTable = {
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

    public static int cycleA, cycleB, cycleC;
    public static int flashTimer = 0;
    public static int gravityScale = 1;
    public static int cameraOffsetX, cameraOffsetY;

    public static int[][] directionOffsets = {{0, -4, 4, -2, 2}, {-4, -2, -2, 4, 4}};

    public static int collisionCount = 0;
    public static int spawnCount = 0;

    private static final int[] workBufferX = new int[3];
    private static final int[] workBufferY = new int[3];
    private static int tickCounter = 0;
    private static int spawnTimer = 0;
    private static int effectTimer = 0;
    private static int shakeTimer = 0;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int comboCount = 0;
    private static int comboTimer = 0;
    private static final int[] rectBuffer = new int[4];
    private static final int[] otherRectBuffer = new int[4];
    public static final int[] sharedRect = new int[4];

    public final void setAnimIndex(int i) {
        int ai = animIndex2;
        // An out-of-range index, or an animation with no type table, is ignored without any
        // change.
        if (i < 0 || animation.type == null || i >= animation.type.length) return;
        if (i != ai) {
            // Track previous state (for animation transition detection)
            if (this == player) {
                prevAnimIndex = animIndex2;
            }
            animIndex2 = i;
            frameIndex = 0;
            altFrame = 0;
            // Zeroing the stored offsets means the next move() keeps the displacement already
            // applied instead of subtracting it.
            originX = 0;
            direction = 0;
        }
        // With flag 0x2000000 the frame offset is applied at once, even when the index did not
        // change.
        if ((flags & 0x2000000) != 0) {
            move();
        }
        return;
    }
    public final void move() {
        int xi = this.posX;
        int xj = posY;
        
        // The previous frame's offset is removed before the new one is added, so per-frame
        // displacement never accumulates. An entry value of 3 gives originX 768, or -768 when flag
        // bit 1 mirrors it.
        this.posX -= originX;
        posY -= direction;
        
        int base = (animation.sequenceStart[animIndex2] + frameIndex) * 5;
        originX = (animation.flags[base + 2] << 8);
        if ((flags & 1) != 0) originX = -originX;
        
        direction = (animation.flags[base + 3] << 8);
        if ((flags & 2) != 0) direction = -direction;
        
        this.posX += originX;
        posY += direction;
        
        // Undo the frame displacement on the flagged axes when it ends inside a wall
        if ((flags & 0x18000) != 0) {
            // Positions carry 12 fractional bits, 4096 per tile. Adding 2048 rounds x to the
            // nearest column: posX 10240 gives column 3, and the check covers that column and the
            // one to its left.
            int py = posY >> 12;
            if ((kind & 0x800) != 0) {
                int ty = this.posX + 2048 >> 12;
                if (isOpenKind(tileAt(ty, py))
                    || isOpenKind(tileAt(ty - 1, py))) {
                    if ((flags & 0x8000) != 0) this.posX = xi;
                    if ((flags & 0x10000) != 0) posY = xj;
                    return;
                }
            }
        }
        return;
    }
    public final boolean isFinished() {
        // True only on the last frame and, when that frame has sub-frames, on its last sub-frame.
        if (frameIndex != animation.frameCount(animIndex2) - 1) return false;
        int l;
        if ((l = animation.subFrameCount(animIndex2, frameIndex)) != 0)
            if (altFrame != l - 1) return false;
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
        if (animation != null && (hasFlag(1)
                  || (flags & 0x40000000) != 0)
                  || (flags & 0x400000) != 0)
            scaleBoundingBox();
        return bounds;
    }

    // Takes the sprite's box and converts it to world units around the position
    private void scaleBoundingBox() {
        if (altFrame >= 0) animation.getFrameBounds(bounds, animIndex2, frameIndex, 0, 0, flags, 0, 0);
        else if (animIndex2 >= 0) animation.getSequenceBounds(bounds, animIndex2, 0, 0);
        else if (frameIndex >= 0) animation.getSpriteBounds(bounds, frameIndex, 0, 0, flags, 0, 0);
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
    public static boolean overlapsBox(int x1a, int x1b, int x2a, int x2b, int y1a, int y1b, int y2a, int y2b) {
        // The first pair of arguments is compared against the fifth and sixth, and the second pair
        // against the seventh and eighth.
        if (x1a > y1b) return false;
        if (x1b < y1a) return false;
        if (x2a > y2b) return false;
        if (x2b < y2a) return false;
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
        // into frame without clearing other bits.
        if (overlapsBox(x1, x2, y1, y2, bounds[0] >> 12, bounds[2] >> 12, bounds[1] >> 12, bounds[3] >> 12)) frame = (frame | 0x08);
    }
    public final void classifyContact() {
        // getBounds runs before frame is cleared, so whether the box is rescaled from the sprite
        // depends on bit 1 of the previous classification, not this one.
        getBounds();
        frame = 0;
        // An overlap sets bits 1 and 4 (value 5). Containment of the position alone sets only bit
        // 1, so hasFlag(1) holds in both cases.
        if (overlaps(bounds, camera.bounds)) frame = (frame + 5);
        else if (containsPoint(posX, posY, ((camera.data))))
            frame = (frame + 1);
    }
    public final boolean hasFlag(int n) {
        if ((frame & n) != 0) return true;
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
    public final void advance() {
        int sy;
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
        sy = posY >> 12;
        txc = posX + 2048 >> 12;
        bottom = sy;
        for (;;) {
            int leftSolid = tileAt(txc - 1, bottom);
            int rightSolid = tileAt(txc, bottom);
            if (isOpenKind(leftSolid)
                    || isOpenKind(rightSolid)) {
                break;
            }
            // The downward scan stops at row mapHeight - 1 and the upward scan at row 0, so the
            // loops end even when no such tile is found.
            if (++bottom >= MainCanvas.mapHeight - 1) {
                break;
            }
        }
        top = bottom;
        for (;;) {
            int leftSolid = tileAt(txc - 1, top);
            int rightSolid = tileAt(txc, top);
            if (!(isOpenKind(leftSolid)
                    || isOpenKind(rightSolid))) {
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
    private boolean isBehind(Actor e) {
        if ((flags & 1) != 0) {
            if (e.posX < posX) {
                return true;
            }
        } else if (e.posX > posX) {
            return true;
        }
        return false;
    }
    private void isBehindOrFlip(Actor other) {
        if (!isBehind(other)) {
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
        if (tileY - 3 >= MainCanvas.mapHeight) {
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
        if (isOpenKind(tileAt(tileX, tileY + 1))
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
            // that spot is still open below. It then drops one full tile and starts falling.
            posX = tileX << 12;
            posY = (tileY << 12) + 3840;
            if ((flags & 1) == 0) { posX = posX + 2048; }
            else { posX = posX - 2048; }
            if (isOpenKind(tileAt(posX + 2048 >> 12, tileY + 1))) {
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
        int d;
        // Subtraction binds tighter than the shift, so d is whole tile rows fallen since data[3].
        // A drop of 3*4096+100 gives d = 3, which starts turning.
        if ((d = posY - data[3] >> 12) > 2) setTurning(true);
        // More than nine rows fallen, or no health left, is fatal. The high 16 redraw bits are set
        // and a fatal fall plays out.
        if (d > 9 || health == 0) {
            health = 0;
            MainCanvas.redrawFlags = MainCanvas.redrawFlags | 0xFFFF0000;
            startFall(133, 2, false);
            MainCanvas.setAudioTrack(18);
            return;
        }
        if (d > 1) startAction(30, 1);
        else if (!canStand(true)) {
            flags = flags | 0x20000;
            state = 1;
        } else {
            startAction(30, 1);
        }
        return;
    }
    private static boolean isClearAt(int px, int py) {
        int t = px + 2048 >> 12;
        int t2 = py >> 12;
        if (isOpenKind(tileAt(t, t2)) || isOpenKind(tileAt(t - 1, t2))) return false;
        return true;
    }

    // Can stand
    private boolean canStand(boolean checkHeight) {
        int t, t1;
        int y0, y1;
        // State 11 always counts as standing. Otherwise the actor's row must be free of those
        // tiles, and with checkHeight so must the row two tiles up.
        if (this.state == 11) return true;
        y0 = this.posX;
        y1 = posY;
        t = y0 + 2048 >> 12;
        t1 = y1 >> 12;
        if (isOpenKind(tileAt(t, t1)) || isOpenKind(tileAt(t - 1, t1))) return false;
        if (checkHeight && (isOpenKind(tileAt(t, t1 - 2)) || isOpenKind(tileAt(t - 1, t1 - 2)))) return false;
        return true;
    }
    private void moveSafely(int seq) {
        int xi = posX;
        int xj = posY;
        setAnimIndex(seq);
        // If the new frame offset leaves the actor where it cannot stand, the old position is
        // restored. The head-room check is skipped while flag 0x20000 is set.
        if (!canStand((flags & 0x20000) == 0)) {
            posX = xi;
            posY = xj;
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
        s[0] = direction2;
        s[1] = posX;
        s[2] = posY;
        s[3] = originX;
        s[4] = direction;
        s[5] = flags;
        s[6] = this.state;
        s[7] = subState;
        s[8] = health;
        s[9] = animIndex2;
        s[10] = this.frameIndex;
        s[11] = altFrame;
        s[12] = timer;
        s[13] = arg;
        s[14] = damageTimer;
        s[15] = bandLow;
        s[16] = bandHigh;
        s[17] = currentSlot;
        s[18] = animIndex;
        s[19] = speed;
        s[20] = velX;
        s[21] = velY;
        s[22] = bounceTimer;
        s[23] = dir;
        s[24] = kickTimer;
        s[25] = climbTimer;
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
        direction = s[4];
        flags = s[5];
        this.state = s[6];
        subState = s[7];
        // Kinds 100 and 123 always come back with health 100, whatever was saved.
        if (kind != 100 && kind != 123) health = s[8];
        else health = 100;
        animIndex2 = s[9];
        this.frameIndex = s[10];
        altFrame = s[11];
        timer = s[12];
        arg = s[13];
        damageTimer = s[14];
        bandLow = s[15];
        bandHigh = s[16];
        currentSlot = s[17];
        animIndex = s[18];
        speed = s[19];
        velX = s[20];
        velY = s[21];
        bounceTimer = s[22];
        dir = currentSlot;
        kickTimer = s[24];
        climbTimer = s[25];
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
    private int computeSpeed() { int base = 10; if (parent != null && parent.kind == 17421) base = 20; else if (data[12] == 5) base = 20; else if (data[12] == 2) base = 20; else if (data[12] == 3) base = 20; return base * (MainCanvas.difficulty + 2) / 2; }

    /**
     * data starts with four slots, but several methods read indexes up to 18, so data must be
     * replaced with a longer array before they run.
     */
    public Actor() {
        bounds = new int[4];
        data = new int[4];
    }
}
