public final class Actor {
    public int posX;
    public int posY;
    public int offsetX;
    public int offsetY;
    public int kind;
    public int flags;
    public int frameDelay;
    public int frame;
    public int layer;
    public int state;
    public int subState;
    public int timer;
    public int health;
    public static int[] scrollOffset = {0, 0};
    public static Actor player;
    public static Actor leader;
    public static Actor lastHit;
    public static Actor target;
    public static boolean paused;
    public static int activeCount = 0;
    public int targetX;
    public int targetY;
    public int speedX;
    public int speedY;
    public int boundsWidth;
    public int boundsHeight;
    public int spriteId;
    public int baseAnim;
    public int animIndex;
    public Actor linked;
    public int animIndex2;
    public int[] data;
    public Actor next;
    public static Actor focusSprite;
    public static Actor blocker;
    public static boolean blocked;
    public static boolean frozen = false;
    public static int stepCounter;
    public static int idleCounter;
    public static int comboCount = 0;
    public static int[][] shakeOffsets = {{0, -4, 4, -2, 2}, {-4, -2, -2, 4, 4}};

/**
 * Reads held keys and starts at most one action, returning true when it handled the tick.
 * runControl is captured at entry, so flag changes below do not switch branches within the same
 * call. The first matching input wins, in the order forward, up attack, down attack, dash forward,
 * dash back, jump, then the walk or run inputs.
 */
private boolean handleControls() {
        int runControl = ((this.flags & 0x20000) != 0) ? 1 : 0;
        boolean forwardPressed = ((GameCanvas.heldKeys & 0x4020) != 0);
        boolean upAttackPressed = ((GameCanvas.heldKeys & 0x1) != 0);
        boolean downAttackPressed = ((GameCanvas.heldKeys2 & 0x40000) != 0);
        boolean backPressed = ((GameCanvas.heldKeys2 & 0x404) != 0);
        boolean attackCurrent = ((GameCanvas.heldKeys2 & 0x900) != 0);
        boolean attackPrevious = ((GameCanvas.heldKeys & 0x900) != 0);
        boolean crouchPressed = isCrouchHeld();
        boolean jumpPressed = isJumpHeld();
        boolean blockedForward = isBlocked(GameCanvas.heldKeys2, this.flags);
        boolean blockedBack = isBlocked(GameCanvas.heldKeys2, this.flags ^ 0x1);
        boolean edgeForward = isDashInput(GameCanvas.heldKeys2, this.flags);
        boolean edgeBack = isDashInput(GameCanvas.heldKeys2, this.flags ^ 0x1);
        // In category 12, with focusSprite's data[30] at 1, dash, steer, crouch and jump inputs
        // are ignored.
        if (GameCanvas.categoryIndex == 12 && focusSprite != null && focusSprite.data[30] == 1) {
            edgeBack = edgeForward = blockedBack = blockedForward = crouchPressed = jumpPressed = false;
            if ((this.flags & 0x20000) == 0) {
backPressed = false;
}
        }
        if (forwardPressed) {
            // While timer is positive, a held forward input still consumes the call: no other
            // input is examined and false is returned.
            if (this.timer <= 0) {
                resetCombat();
                return true;
            }
        }
        else if (upAttackPressed) {
            if (triggerComboKill()) {
return true;
}
        }
        else {
            if (downAttackPressed) {
                if (hasArrived()) {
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
            else if (jumpPressed) {
                // The swap needs a blocker behind this actor within 12288 (3 tiles). The blocker
                // goes 10240 (2.5 tiles) opposite the facing, which is +10240 when facing bit 0x1
                // is set.
                if (blocker != null && GameCanvas.abs(this.posX - blocker.posX) <= 12288 && blocker.state != 0 && blocker.isBehind(this) && !blocked) {
                    int opponentStepX = (((this.flags & 0x1) != 0) ? 10240 : -10240);
                    blocker.posX = this.posX + opponentStepX;
                    // 0xFFFDFFFF clears bit 0x20000, the bit runControl was read from.
                    this.flags &= 0xFFFDFFFF;
                    startAction(57, 1);
                    blocker.startFall(53, 2, false);
                    GameCanvas.hudOffset++;
                    GameCanvas.correctCount++;
                    GameCanvas.attemptCount++;
                    increaseCombo();
                    return true;
                }
                // A plain jump turns around first and passes the current state as the action's
                // second argument.
                this.flags ^= 0x1;
                if (runControl != 0) {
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
            else if (runControl == 0) {
                if (blockedForward) {
                    if (joinGroup(1)) {
                        return true;
                    }
                    if (tryAction()) {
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
                else if (attackCurrent) {
                    if (joinGroup(2)) {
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
                else if (crouchPressed) {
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
                if (backPressed) {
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
                    else if (attackCurrent) {
                        if (joinGroup(2)) {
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
                    else if (crouchPressed) {
                        this.state = 7;
                        return true;
                    }
                }
                // Animation 149 lasts only while the attack bits in heldKeys stay set; once they
                // clear, the run animation resumes.
                if (this.animIndex2 == 149 && !attackPrevious) {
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
        // After a forward ledge, facing flips only when animIndex2 is 27.
        if (allowTurn && checkLedge(tileX, tileX - 1, forwardTile, tileY)) {
            if (this.animIndex2 == 27) {
                this.flags ^= 0x1;
            }
            return true;
        }
        // The rear side is tried only when turning is allowed and side steps are not; here facing
        // flips unless animIndex2 is 27.
        tileOffset = ((this.flags & 0x1) == 0x0) ? -2 : 1;
        forwardTile = tileX + tileOffset;
        if (allowTurn && !allowSideSteps && checkLedge(tileX, tileX - 1, forwardTile, tileY)) {
            if (this.animIndex2 != 27) {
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
            if (isKindFour(tileAt(tileX, tileY + 1))) {
                this.posX = (tileX << 12) + 2048;
                startAction(43, 12);
                return true;
            }
            if (isKindFour(tileAt(tileX - 1, tileY + 1))) {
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
    
    private void animateWalk(int distance) {
        final int animation = 110 + distance;
        startAction(animation, 1);
    }
    
    /**
     * Starts animation 110 + index with argument 10. For index 5, data[32] gets a random 0 or 1,
     * and bit 0x20000 is cleared either way.
     */
    private void animateTurn(int index) {
        final int animation = 110 + index;
        startAction(animation, 10);
        if (index == 5) {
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
     * Returns 1 while a drop is prepared or taken, and 6 when an open-kind tile in rows 0 to 2
     * ahead stops the actor. updateWalk treats any non-zero value as handled.
     */
    private int checkDropDown() {
        int tileX = this.posX + 2048 >> 12;
        int newTileX = tileX + (((this.flags & 0x1) == 0x0) ? 1 : -2);
        int tileY = this.posY >> 12;
        int lockMask = 0;
        for (int j = 0; j < 3; ++j) {
            if (isOpenKind(tileAt(newTileX, tileY - j))) {
                lockMask |= 1 << j;
            }
        }
        if (lockMask == 0) {
            final int tileId = tileAt(newTileX, tileY + 1);
            final boolean isSolidKind = isSolidKind(tileId);
            if (isSolidKind || this.data[7] == 1) {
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
                final int[] data = this.data;
                final int n = 12;
                ++data[n];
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
        if ((GameCanvas.heldKeys2 & 0x4020) != 0x0) {
            resetCombat();
            return;
        }
        setAnimIndex(this.data[11]);
        // checkDropDown runs only for crouch animations 23 and 163; any other animation goes
        // straight to the walking checks.
        if (this.animIndex2 != 23 && this.animIndex2 != 163 || checkDropDown() == 0) {
            if (updateWalking(isFinished())) {
                return;
            }
            // Entering state 6 runs updateWalk in the same tick.
            if (this.animIndex2 != 42 && isCrouchHeld()) {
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
        if ((GameCanvas.heldKeys2 & 0x4020) != 0x0) {
            resetCombat();
            return;
        }
        if (isBlocked(GameCanvas.heldKeys2, this.flags)) {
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
        if (!isCrouchHeld()) {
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
        // An open-kind tile ahead, at the feet or one row up, starts action 5. posX snaps to the
        // tile unless the actor's own tile is open-kind.
        if (isOpenKind(tileAt(forwardTile, tileY)) || isOpenKind(tileAt(forwardTile, tileY - 1))) {
            if (!isOpenKind(tileAt(tileX, tileY))) {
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
        if (isCrouchHeld()) {
            final int[] data = this.data;
            final int n = 21;
            ++data[n];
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
        if (this.animIndex2 != 22) {
            setAnimIndex(29);
        }
        final int fallSpeed = this.data[4];
        // Fall speed grows by 1024 per tick and is capped at 3072, so from 0 the drops are 512,
        // 1536, 2560, then 3584 every tick. A drop never reaches a full tile (4096), so a floor
        // row cannot be skipped.
        this.posY += 512 + fallSpeed;
        final int gravity = fallSpeed + 1024;
        this.data[4] = ((gravity > 3072) ? 3072 : gravity);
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
            advance();
            handleFall();
            return;
        }
        if (!GameCanvas.cameraReset) {
            // A kind-four column (the feet row or the row above, plus rows 2 and 3 up) catches the
            // actor into state 11, centred on that column. This sets flag 0x20000000, which every
            // fall tick clears on entry.
            if ((isKindFour(tileAt(tileX, tileY)) || isKindFour(tileAt(tileX, tileY - 1))) && isKindFour(tileAt(tileX, tileY - 2)) && isKindFour(tileAt(tileX, tileY - 3))) {
                this.posX = (tileX << 12) + 2048;
                setAnimIndex(44);
                this.state = 11;
                this.flags |= 0x20000000;
                return;
            }
            if ((isKindFour(tileAt(tileX - 1, tileY)) || isKindFour(tileAt(tileX - 1, tileY - 1))) && isKindFour(tileAt(tileX - 1, tileY - 2)) && isKindFour(tileAt(tileX - 1, tileY - 3))) {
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
            final boolean isOpenKindA = isOpenKind(groundTileA);
            final boolean isOpenKindB = isOpenKind(groundTileB);
            // An open-kind tile under one column pushes the actor one tile toward the other. If
            // both columns are open-kind, the shifts cancel and posX only snaps to tileX.
            if (isOpenKindA) {
                ++tileX;
                this.posX = tileX << 12;
            }
            if (isOpenKindB) {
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
                if (inRange(tileX - 1, tileX - 0, tileY - 2, tileY - 3)) {
                    slideDir = 1;
                }
                else if (inRange(tileX - 2, tileX - 1, tileY - 2, tileY - 3)) {
                    slideDir = 0;
                }
                else if (inRange(tileX - 3, tileX - 2, tileY - 2, tileY - 3)) {
                    slideDir = -1;
                }
            }
            else if (inRange(tileX + 0, tileX - 1, tileY - 2, tileY - 3)) {
                slideDir = -1;
            }
            else if (inRange(tileX + 1, tileX + 0, tileY - 2, tileY - 3)) {
                slideDir = 0;
            }
            else if (inRange(tileX + 2, tileX + 1, tileY - 2, tileY - 3)) {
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
        this.moveSafely(this.animIndex2);
        int tileX = this.posX + 2048 >> 12;
        int tileY = this.posY >> 12;
        // Animation 119 skips gravity. Otherwise, unless data[9] is set, the actor advances while
        // both columns below are open-kind or kind-four, and falls otherwise.
        if (this.data[9] == 0 && this.animIndex2 != 119) {
            if ((isOpenKind(tileAt(tileX, tileY + 1)) || isKindFour(tileAt(tileX, tileY + 1))) && (isOpenKind(tileAt(tileX - 1, tileY + 1)) || isKindFour(tileAt(tileX - 1, tileY + 1)))) {
                advance();
            }
            else {
                final int fallSpeed = this.data[4];
                this.posY += 512 + fallSpeed;
                final int gravity = fallSpeed + 1024;
                this.data[4] = ((gravity > 3072) ? 3072 : gravity);
                tileY = this.posY >> 12;
                if (tileY - 3 >= GameCanvas.mapHeight) {
                    this.health = 0;
                    GameCanvas.eventFlags |= 0xFFFF0000;
                    setAnimIndex(22);
                    this.state = 2;
                    return;
                }
                final int groundTileA = tileAt(tileX - 1, tileY);
                final int groundTileB = tileAt(tileX, tileY);
                final boolean isSolidKindA = isSolidKind(groundTileA);
                final boolean isSolidKindB = isSolidKind(groundTileB);
                if (isSolidKindA && isSolidKindB) {
                    advance();
                    // This counts whole tiles fallen since data[3]; landing after more than 9 is
                    // fatal and sets the upper 16 bits of eventFlags. For example, data[3] 8192
                    // and posY 49152 give 40960 >> 12 = 10.
                    final int fallBand = this.posY - this.data[3] >> 12;
                    if (tileY - 3 < GameCanvas.mapHeight && fallBand <= 9) {
                        this.state = this.subState;
                    }
                    else {
                        this.health = 0;
                        GameCanvas.eventFlags |= 0xFFFF0000;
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
        else if (this.animIndex2 == 119 && (!isOpenKind(tileAt(tileX, tileY + 1)) && !isKindFour(tileAt(tileX, tileY + 1)) || (!isOpenKind(tileAt(tileX - 1, tileY + 1)) && !isKindFour(tileAt(tileX - 1, tileY + 1))))) {
            this.state = 4;
            this.data[4] = 1024;
            return;
        }
        if (isFinished()) {
            // At the end of the move the actor returns to subState. The exception is an
            // unsupported actor with data[9] and data[17] zero and an animation other than 119,
            // which goes to state 4.
            if (this.data[9] == 0 && this.data[17] == 0 && this.animIndex2 != 119 && (!isOpenKind(tileAt(tileX, tileY + 1)) && !isKindFour(tileAt(tileX, tileY + 1)) || (!isOpenKind(tileAt(tileX - 1, tileY + 1)) && !isKindFour(tileAt(tileX - 1, tileY + 1))))) {
                this.state = 4;
                return;
            }
            this.state = this.subState;
        }
    }
    
    /**
     * Acts only while frozen, then clears it. introState becomes 3 only when cameraReset is clear
     * or categoryIndex is 12; counterA is always set to -4.
     */
    public static void resetSpeedPenalty() {
        if (Actor.frozen) {
            if (!GameCanvas.cameraReset || GameCanvas.categoryIndex == 12) {
                GameCanvas.introState = 3;
            }
            GameCanvas.counterA = -4;
            Actor.frozen = false;
        }
    }
    
    private void updateSteer() {
        if (tryStepAside()) {
            return;
        }
        // The first flagged layer actor found behind this one, within 12800 of a point one tile
        // below posY and 6144 (1.5 tiles) across, makes this actor snap 1.5 tiles from it and
        // start action 40. The snap is toward lower x when facing bit 0x1 is clear.
        if (this.data[10] == 1) {
            for (int i = 0; i < GameCanvas.countE; ++i) {
                final Actor lc = GameCanvas.layers[i];
                if (lc.hasFlag(1) && this.isBehind(lc) && GameCanvas.abs(lc.posY - (this.posY + 4096)) < 12800 && GameCanvas.abs(lc.posX - this.posX) <= 6144) {
                    if ((this.flags & 0x1) == 0x0) {
                        this.posX = lc.posX - 6144;
                    }
                    else {
                        this.posX = lc.posX + 6144;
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
        else if (isKindFour(tileAt(tileX, tileY)) || isKindFour(tileAt(tileX, tileY - 1))) {
            this.posX = (tileX << 12) + 2048;
            startAction(47, 12);
            return;
        }
        else if (isKindFour(tileAt(tileX - 1, tileY)) || isKindFour(tileAt(tileX - 1, tileY - 1))) {
            this.posX = (tileX << 12) - 2048;
            startAction(47, 12);
            return;
        }
        // Bit j of each mask is set when the tile j rows above the feet is open.
        int forwardMask = 0;
        int diagFrontMask = 0;
        int diagRearMask = 0;
        int farForwardMask = 0;
        int farThirdMask = 0;
        // Only rows 0 to 5 are sampled, so bit 6 is never set and the 0x70 tests below look at
        // rows 4 and 5 only.
        for (int j = 0; j < 6; ++j) {
            if (isOpenKind(tileAt(forwardTile, tileY - j))) {
                forwardMask |= 1 << j;
            }
            if (isOpenKind(tileAt(diagFrontTile, tileY - j))) {
                diagFrontMask |= 1 << j;
            }
            if (isOpenKind(tileAt(diagRearTile, tileY - j))) {
                diagRearMask |= 1 << j;
            }
            if (isOpenKind(tileAt(farForwardTile, tileY - j))) {
                farForwardMask |= 1 << j;
            }
            if (isOpenKind(tileAt(farThirdTile, tileY - j))) {
                farThirdMask |= 1 << j;
            }
        }
        // The tallest step is tested first. Direction is the row (1 to 5) of a lone open-kind tile
        // at the bottom of a three-row window, with no open-kind tile in the same rows of the
        // diagonal front column. Reordering the tests would let shorter steps shadow taller ones.
        int direction = 0;
        if ((forwardMask & 0x70) == 0x10 && (diagFrontMask & 0x70) == 0x0) {
            direction = 5;
        }
        else if ((diagFrontMask & 0x70) == 0x10 && (diagRearMask & 0x70) == 0x0) {
            direction = -5;
        }
        else if ((forwardMask & 0x38) == 0x8 && (diagFrontMask & 0x38) == 0x0) {
            direction = 4;
        }
        else if ((diagFrontMask & 0x38) == 0x8 && (diagRearMask & 0x38) == 0x0) {
            direction = -4;
        }
        else if ((forwardMask & 0x1C) == 0x4 && (diagFrontMask & 0x1C) == 0x0) {
            direction = 3;
        }
        else if ((farForwardMask & 0x1C) == 0x4 && (forwardMask & 0x1C) == 0x0 && (diagFrontMask & 0x1C) == 0x0) {
            direction = 3;
            if ((this.flags & 0x1) == 0x0) {
                ++tileX;
            }
            else {
                --tileX;
            }
        }
        else if ((farThirdMask & 0x1C) == 0x4 && (forwardMask & 0x1C) == 0x0 && (diagFrontMask & 0x1C) == 0x0 && (farForwardMask & 0x1C) == 0x0) {
            direction = 3;
            if ((this.flags & 0x1) == 0x0) {
                tileX += 2;
            }
            else {
                tileX -= 2;
            }
        }
        else if ((forwardMask & 0xE) == 0x2 && (diagFrontMask & 0xE) == 0x0) {
            direction = 2;
        }
        else if ((farForwardMask & 0xE) == 0x2 && (forwardMask & 0xE) == 0x0 && (diagFrontMask & 0xE) == 0x0) {
            direction = 2;
            if ((this.flags & 0x1) == 0x0) {
                ++tileX;
            }
            else {
                --tileX;
            }
        }
        else if ((farThirdMask & 0xE) == 0x2 && (forwardMask & 0xE) == 0x0 && (diagFrontMask & 0xE) == 0x0 && (farForwardMask & 0xE) == 0x0) {
            direction = 2;
            if ((this.flags & 0x1) == 0x0) {
                tileX += 2;
            }
            else {
                tileX -= 2;
            }
        }
        else {
            if ((forwardMask & 0x7) == 0x1 && (diagFrontMask & 0x7) == 0x0) {
                direction = 1;
            }
            else {
                // With no open-kind tile in rows 0 to 2 of the forward and diagonal front columns,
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
                // Rows 0 to 2 hold open-kind tiles, but in no pattern matched above.
                startAction(42, 1);
                return;
            }
        }
        // A negative direction means the match was in the diagonal front column, so the target
        // moves one tile back before the sign is dropped.
        if (direction < 0) {
            if ((this.flags & 0x1) == 0x0) {
                --tileX;
            }
            else {
                ++tileX;
            }
            direction = -direction;
        }
        // posY lands 3840 into row tileY, 256 short of the next row; tileY 7 gives 28672 + 3840 =
        // 32512. Directions 1 to 3 start animations 111 to 113 through animateWalk, and 4 and 5
        // start 114 and 115 through animateTurn.
        this.posX = tileX << 12;
        this.posY = (tileY << 12) + 3840;
        if (direction < 4) {
            this.animateWalk(direction);
        }
        else {
            this.animateTurn(direction);
        }
    }
}
