// A level object such as the player or an enemy, with tile-based movement,
// climbing, damage handling and combo attacks.
public final class Actor {

    public static int[] origin = {0, 0};

    public static Actor activeInstance;
    //The actor's X and Y position.
    public int posX, posY;
    public int direction;
    //Holds the actor's kind.
    public int kind;
    //Holds various flags.
    public int flags;
    public int frame;
    //The actor's state.
    public int state;
    //The actor's sub state.
    public int subState;
    //Actor's timer.
    public int timer;
    //The actor's health.
    public int health;
    public int type;

    public boolean anchored;
    public int velY;
    public int bounceTimer;
    public int dir;
    public int kickTimer;
    public int climbTimer;
    public int growTimer;
    public int height;
    public int layer;

    public static final short[][] speedTable = {
            { 2500, 2800, 3100, 3500, 3900, 4400, 4400 },
            { -2200,    0, 1000, 1500, 2200, 3300, 3800}        
    };
       
    //The actor's sprite
    public Sprite animation;
    public int animIndex2;
    public int frameIndex;

    public int[] bounds;
    
    public int[] data;
    public Actor parent;
    public Actor follower;
    
    public static Actor player;
    public static Actor blocker;
    public static Actor blocker2;
    public static boolean leftLocked;
    public static boolean rightLocked;
    //While set, takeDamage ignores hits.
    public static boolean debugMode = false;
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

        if (!Game.cameraReset || Game.categoryIndex == 12) {
            // These four checks snap posX half a tile to one side of the boundary tileX << 12 and
            // enter state 11 with animation 44, as startFalling does; the last two also move the
            // actor down to the next row boundary.
            if (data[22] == 0 || subState == 4) {
                if ((isKindFour(mapTile(tileX, tileY)) || isKindFour(mapTile(tileX, tileY - 1)))
                        && isKindFour(mapTile(tileX, tileY - 3))) {
                    posX = ((tileX << 12) + 2048);
                    setAnimIndex(44);
                    state = 11;
                    flags |= 0x20000000;
                    return;
                }

                if ((isKindFour(mapTile(tileX - 1, tileY)) || isKindFour(mapTile(tileX - 1, tileY - 1)))
                        && isKindFour(mapTile(tileX - 1, tileY - 3))) {
                    posX = ((tileX << 12) - 2048);
                    setAnimIndex(44);
                    state = 11;
                    flags |= 0x20000000;
                    return;
                }

                if ((isKindFour(mapTile(tileX, tileY + 1)) || isKindFour(mapTile(tileX, tileY)))
                        && isKindFour(mapTile(tileX, tileY - 2))) {
                    posX = ((tileX << 12) + 2048);
                    posY = ((tileY + 1) << 12);
                    setAnimIndex(44);
                    state = 11;
                    flags |= 0x20000000;
                    return;
                }

                if ((isKindFour(mapTile(tileX - 1, tileY + 1)) || isKindFour(mapTile(tileX - 1, tileY)))
                        && isKindFour(mapTile(tileX - 1, tileY - 2))) {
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
        if ((flags & 0x1) != 0) {    //Which direction are we moving in?
            if (hasOpening(tileX, tileX + 1, tileY - 2, tileY - 3)) {
                stepX = 2;
            } else if (hasOpening(tileX - 1, tileX, tileY - 2, tileY - 3)) {
                stepX = 1;
            } else if (hasOpening(tileX - 2, tileX - 1, tileY - 2, tileY - 3)) {
                stepX = 0;
            } else if (anim == 18 || anim == 17) {
                if (hasOpening(tileX, tileX + 1, tileY - 3, tileY - 4)) {
                    stepX = 2;
                    stepY = 1;
                } else if (hasOpening(tileX - 1, tileX, tileY - 3, tileY - 4)) {
                    stepX = 1;
                    stepY = 1;
                } else if (hasOpening(tileX - 2, tileX - 1, tileY - 3, tileY - 4)) {
                    stepX = 0;
                    stepY = 1;
                } else if (isSlopeCollision(tileX, tileX + 1, tileY - 1, tileY - 2)) {
                    stepX = 2;
                    stepY = 0;
                } else if (isSlopeCollision(tileX - 1, tileX, tileY - 1, tileY - 2)) {
                    stepX = 1;
                    stepY = 0;
                } else if (isSlopeCollision(tileX - 2, tileX - 1, tileY - 1, tileY - 2)) {
                    stepX = 0;
                    stepY = 0;
                }
            }
        } else if (hasOpening(tileX - 1, tileX - 2, tileY - 2, tileY - 3)) {
            stepX = -2;
        } else if (hasOpening(tileX, tileX - 1, tileY - 2, tileY - 3)) {
            stepX = -1;
        } else if (hasOpening(tileX + 1, tileX, tileY - 2, tileY - 3)) {
            stepX = 0;
        } else if (anim == 18 || anim == 17) {
            if (hasOpening(tileX - 1, tileX - 2, tileY - 3, tileY - 4)) {
                stepX = -2;
                stepY = 1;
            } else if (hasOpening(tileX, tileX - 1, tileY - 3, tileY - 4)) {
                stepX = -1;
                stepY = 1;
            } else if (hasOpening(tileX + 1, tileX, tileY - 3, tileY - 4)) {
                stepX = 0;
                stepY = 1;
            } else if (isSlopeCollision(tileX - 1, tileX - 2, tileY - 1, tileY - 2)) {
                stepX = -2;
                stepY = 0;
            } else if (isSlopeCollision(tileX, tileX - 1, tileY - 1, tileY - 2)) {
                stepX = -1;
                stepY = 0;
            } else if (isSlopeCollision(tileX + 1, tileX, tileY - 1, tileY - 2)) {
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
                if (Game.nextRandom() % 2 == 0) {
                    data[32] = 1;
                } else {
                    data[32] = 0;
                }
                setAnimIndex(24);
                data[22] = 0;
            }
            return;
        }

        boolean openAhead = isOpenKind(mapTile(aheadX, tileY));
        boolean openAheadUp = isOpenKind(mapTile(aheadX, tileY - 1));
        if (!openAhead && !openAheadUp) {
            boolean openHere = isOpenKind(mapTile(tileX, tileY));
            boolean openBehind = isOpenKind(mapTile(tileX - 1, tileY));
            if (!openHere && !openBehind) {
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
                        boolean solidFront = isSolidKind(mapTile(edgeX, edgeY + 1));
                        boolean solidBack = isSolidKind(mapTile(edgeX - 1, edgeY + 1));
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
                        boolean groundFront = isKindFour(mapTile(edgeX, edgeY));
                        boolean groundBack = isKindFour(mapTile(edgeX - 1, edgeY));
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

            // Both cells ahead are closed but here or behind is open: snap to the column and start
            // action 30.
            posX = (tileX << 12);
            posY = (tileY << 12) - 256;
            startAction(30, 1);
            data[22] = 0;
            return;
        }

        // An open cell ahead ends the walk in state 4.
        posX = (tileX << 12);
        data[22] = 0;
        state = 4;
        flags &= 0xfdfdffff;
    }

    //Check if a tile should block actors.
    private static boolean isBlocked(int tile, int facing) {
        // Blocked when the tile has any 0x404 bit, bit 0x8 while facing bit 0 is clear, or bit 0x2
        // while it is set.
        if ((tile & 0x404) == 0) {
            if ((tile & 0x8) == 0 || (facing & 0x1) != 0) {
                if ((tile & 0x2) == 0 || (facing & 0x1) == 0) {
                    return false;
                }
            }
        }

        return true;
    }

    private static boolean blocksSide(int tile, int facing) {
        // True only for bit 0x200 with facing bit 0 clear, or bit 0x80 with it set.
        return ((tile & 0x200) == 0 || (facing & 0x1) != 0) && ((tile & 0x80) == 0 || (facing & 0x1) == 0) ? false : true;
    }

    private void snapToStepUp() {
        int tileX = posX + 2048 >> 12;
        int tileY = posY >> 12;

        // Lift only when the row two above is open and the row directly above is not, in this
        // column or the one to its left; skipped on animation 17 frames 3 and 4 and animation 18
        // frame 2.
        if ((isOpenKind(mapTile(tileX, tileY - 2)) && !isOpenKind(mapTile(tileX, tileY - 1))
                || isOpenKind(mapTile(tileX - 1, tileY - 2)) && !isOpenKind(mapTile(tileX - 1, tileY - 1)))
                && (animIndex2 != 17 || frameIndex != 4 && frameIndex != 3)
                && (animIndex2 != 18 || frameIndex != 2)) {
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
     * Reset actor state and take falling animation.
     */
    private void startFalling() {
        setAnimIndex(44);
        flags |= 0x20000000;
        state = 11;
    }

    //Handle input while climbing: up, down, or stepping off to either side.
    private void handleSurroundings() {
        boolean climbUp = (Game.heldKeys & 0x404) != 0 && animIndex2 != 144;

        boolean climbDown = true;
        // Down also counts as held while animation 144 plays or data[28] is 1.
        if ((Game.heldKeys & 0x900) == 0 && animIndex2 != 144 && data[28] != 1) {
            climbDown = false;
        }

        boolean moveLeft = (Game.heldKeys2 & 0x1012) != 0;
        boolean moveRight = (Game.heldKeys2 & 0x2048) != 0;
        // data[21] counts consecutive frames with down held; from the fourth such frame the faster
        // descent with animation 46 is used.
        if (!climbDown) {
            data[21] = 0;
        } else {
            ++data[21];
        }

        if (animIndex2 != 144) {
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
            if (!isKindFour(mapTile(posX >> 12, (posY >> 12) - 3))
                    && !isSolidKind(mapTile(posX >> 12, (posY >> 12) - 3))) {
                if (isSolidKind(mapTile(((posX >> 12) - 1), ((posY >> 12) - 2)))
                        || isSolidKind(mapTile(((posX >> 12) + 1), ((posY >> 12) - 2)))) {
                    startAction(45, 1);
                    flags &= 0xdfffffff;
                }
                return;
            }

            // Frames are stepped by hand; animation.type[animIndex2] serves as the frame count, so
            // the index wraps within 0 to count-1.
            ++frameIndex;
            if (frameIndex >= animation.type[animIndex2]) {
                frameIndex = 0;
            }

            if (isKindFour(mapTile(posX >> 12, (posY >> 12) - 3))) {
                // Climbing up moves half a tile (2048) per call while the tile three rows up is
                // kind four.
                posY -= 2048;
            }
        } else if (climbDown) {
            if (!isKindFour(mapTile(posX >> 12, (posY >> 12) + 1))) {
                if (animIndex2 != 144) {
                    if (isSolidKind(mapTile(posX >> 12, (posY >> 12) + 1))) {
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

            setTurning(false);
            if (animIndex2 != 144) {
                // After four frames of down the descent is a full tile (4096) per call on frame 0;
                // before that it is half a tile with frames run backward.
                if (data[21] >= 4) {
                    frameIndex = 0;
                    if (isKindFour(mapTile(posX >> 12, (posY >> 12) + 1))) {
                        posY += 4096;
                    }
                } else {
                    --frameIndex;
                    if (frameIndex < 0) {
                        frameIndex = animation.type[animIndex2] - 1;
                    }

                    if (isKindFour(mapTile(posX >> 12, (posY >> 12) + 1))) {
                        posY += 2048;
                    }
                }
            }
        } else if (moveLeft) {
            int headX = posX + 2048 >> 12;
            int footY = posY >> 12;
            // Stepping off needs the column two tiles over to be not open in all three rows, and
            // no tile of value 8 in the adjacent column; data[3] keeps posY at the moment of
            // leaving.
            if (!isOpenKind(mapTile(headX - 2, footY - 3))
                    && !isOpenKind(mapTile(headX - 2, footY - 2))
                    && !isOpenKind(mapTile(headX - 2, footY - 1))
                    && mapTile(headX - 1, footY - 3) != 8
                    && mapTile(headX - 1, footY - 2) != 8
                    && mapTile(headX - 1, footY - 1) != 8) {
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
            if (!isOpenKind(mapTile(headX + 2, footY - 3))
                    && !isOpenKind(mapTile(headX + 2, footY - 2))
                    && !isOpenKind(mapTile(headX + 2, footY - 1))
                    && mapTile(headX + 1, footY - 3) != 8
                    && mapTile(headX + 1, footY - 2) != 8
                    && mapTile(headX + 1, footY - 1) != 8) {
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
     * Update the actor's running action.
     */
    private void updateRunning() {
        if ((updateWalking(false))) {
            return;
        }

        flags &= 0xdfffffff;
        if (animIndex2 != 133) {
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

        for (int index = 0; index < Game.countD; index++) {
            Actor other;
            // A match is an actor of kind 19211, not in state 0, 2 or 3, within 2 tiles on X and 1
            // tile on Y of the probe point.
            if ((other = Game.actorRefs[index]).kind != 19211
                    || other.state == 0 || other.state == 2 || other.state == 3
                    || Game.abs(posX - other.posX) >= 8192
                    || Game.abs(posY - other.posY) >= 4096) {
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
            if (other.isBehind(this)) {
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
    private void updateWarpState() {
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
            if ((Game.heldKeys2 & 0x404) != 0) {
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
            if ((Game.heldKeys2 & 0x404) != 0 || isOffscreen()) {
                handleJumpAttack();
                return;
            }

            if ((Game.heldKeys2 & 0x4020) != 0) {
                tryKickShell(false);
                return;
            }
        }

        if ((Game.heldKeys2 & 0x900) != 0 || isTargetNear()) {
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

        if (animIndex2 == 101) {
            return;
        }

        if (debugMode) {
            return;
        }

        if (Game.cinematicMode && !Game.allowSpecial) {
            return;
        }

        // Health drops before the death check, so it can go below zero; zero or negative damage
        // changes health without the redraw or the sound.
        health -= damage;
        if (damage > 0) {
            // Sets all upper 16 bits of redrawFlags.
            Game.redrawFlags |= -65536;
            data[10] = 0;
        }

        if (damage > 0) {
            Game.setAudioTrack(18);
        }

        if (health <= 0) {
            updateFacing(sourceFacing, hitType);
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
                    // Hit type 4 first runs advance(); a drop of 3 tiles (12288) or more is
                    // undone, and if data[9] and data[17] are both 0 the actor falls in state 4
                    // instead of playing the hit animation.
                    int startY = posY;
                    advance();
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
        return state != 11 && animIndex2 != 101 && animIndex2 != 40 && animIndex2 != 50 && animIndex2 != 43 && animIndex2 != 44 && animIndex2 != 45 && animIndex2 != 54 && animIndex2 != 57 && animIndex2 != 59 && animIndex2 != 60 && animIndex2 != 92 && animIndex2 != 89 && animIndex2 != 90 && state != 4;
    }

    /*
     * Find the nearest targetable actors on each side of the player
     * and whether each side is locked.
     */
    private static void findNearestActors(boolean closeRange) {
        blocker = null;
        blocker2 = null;

        Actor other;
        int index;
        for (index = 0; index < Game.countD; index++) {
            other = Game.actorRefs[index];
            // A target needs bit 0x40000000 or hasFlag(1), health above 0 unless in state 13, and
            // must lie within 1 tile on Y at close range or 3 tiles otherwise.
            if (other.kind != 19224
                    && (other.flags & 0x800000) == 0
                    && other.state != 3
                    && other.state != 8
                    && other.state != 2
                    && other.animIndex2 != 55
                    && ((other.flags & 1073741824) != 0 || other.hasFlag(1))
                    && (other.state == 13 || other.health > 0)
                    && (!closeRange || Game.abs(player.posY - other.posY) <= 4096)
                    && (closeRange || Game.abs(player.posY - other.posY) <= 12288))
            {
                // An actor at exactly the player's X goes to the blocker2 side.
                if (player.posX > other.posX) {
                    if (blocker == null || blocker.posX < other.posX) {
                        blocker = other;
                    }
                } else if (blocker2 == null || blocker2.posX > other.posX) {
                    blocker2 = other;
                }
            }
        }

        // Any actor here not in state 4 drops a target it stands between, if the player is within
        // 1.25 tiles (5120) of it on Y.
        for (index = 0; index < Game.countI; index++) {
            other = Game.listI[index];
            // The product is negative only when other lies strictly between the player and the
            // target on X. Shifting each difference by 8 first keeps it inside int range: two
            // unshifted gaps of 12 tiles (49152) would already multiply to about 2.4 billion and
            // overflow. Gaps under 256 units become 0 or -1, so an actor almost level with either
            // end may not count.
            if (blocker != null && other.state != 4 && (other.posX - player.posX >> 8) * (other.posX - blocker.posX >> 8) < 0
                    && player.posY > other.posY - 5120 && player.posY < other.posY + 5120) {
                blocker = null;
            }

            if (blocker2 != null && other.state != 4 && (other.posX - player.posX >> 8) * (other.posX - blocker2.posX >> 8) < 0
                    && player.posY > other.posY - 5120 && player.posY < other.posY + 5120) {
                blocker2 = null;
            }
        }


        //Drop a target if one of these actors stands between it and the player.
        for (index = 0; index < Game.countJ; index++) {
            other = Game.listJ[index];
            if (blocker != null && other.state == 0
                    && (other.posX - player.posX >> 8) * (other.posX - blocker.posX >> 8) < 0
                    && player.posY > other.posY - 5120 && player.posY < other.posY + 5120) {
                blocker = null;
            }

            if (blocker2 != null && other.state == 0
                    && (other.posX - player.posX >> 8) * (other.posX - blocker2.posX >> 8) < 0
                    && player.posY > other.posY - 5120 && player.posY < other.posY + 5120) {
                blocker2 = null;
            }
        }

        // index is reused here as the player's column.
        index = player.posX >> 12;
        int playerTileY = player.posY >> 12;
        int tileX;
        // At close range any open tile two rows above the player's row, between target and player,
        // drops the target.
        if (closeRange && blocker != null) {
            for (tileX = blocker.posX >> 12; tileX < index; ++tileX) {
                if (isOpenKind(mapTile(tileX, playerTileY - 2))) {
                    blocker = null;
                    break;
                }
            }
        }

        if (closeRange && blocker2 != null) {
            tileX = blocker2.posX >> 12;

            for (int column = index; column < tileX; ++column) {
                if (isOpenKind(mapTile(column, playerTileY - 2))) {
                    blocker2 = null;
                    break;
                }
            }
        }

        //Swap the two targets when the player is flipped.
        if ((player.flags & 0x1) != 0) {
            // Before the swap blocker is the nearest target at lower X and blocker2 the nearest at
            // equal or higher X; with bit 0 set the roles flip, so blocker always lies opposite
            // the direction tryKickShell treats as ahead.
            Actor swap = blocker;
            blocker = blocker2;
            blocker2 = swap;
        }

        leftLocked = false;
        rightLocked = false;

        // A hasFlag(1) layer between the player and a target, within 12800 units (3.125 tiles) on
        // Y, locks that side; with no target, such a layer within 3 tiles on X locks it instead.
        for (index = 0; index < Game.countE; ++index) {
            if ((other = Game.layers[index]).hasFlag(1)) {
                if (blocker != null) {
                    if ((other.posX - player.posX >> 8) * (other.posX - blocker.posX >> 8) < 0
                            && Game.abs(other.posY - player.posY) < 12800) {
                        leftLocked = true;
                    }
                }

                if (blocker == null && !player.isBehind(other) && Game.abs(other.posX - player.posX) < 12288
                        && Game.abs(other.posY - player.posY) < 12800) {
                    leftLocked = true;
                }

                if (blocker2 != null) {
                    if ((other.posX - player.posX >> 8) * (other.posX - blocker2.posX >> 8) < 0
                            && Game.abs(other.posY - player.posY) < 12800) {
                        rightLocked = true;
                    }
                }

                if (blocker2 == null && player.isBehind(other) && Game.abs(other.posX - player.posX) < 12288
                        && Game.abs(other.posY - player.posY) < 12800) {
                    rightLocked = true;
                }
            }
        }

        // At long range only targets with hasFlag(4) are kept.
        if (!closeRange && blocker != null && !blocker.hasFlag(4)) {
            blocker = null;
        }

        if (!closeRange && blocker2 != null && !blocker2.hasFlag(4)) {
            blocker2 = null;
        }

    }

    //Add to the combo meter when the player kicks a shell.
    private static void increaseCombo() {
        Game.redrawFlags |= 2097152;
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
            if (blocker2 != null && Game.abs(blocker2.posX - posX) < 36864) {
                blocker2.interact(this);
                blocker2.startFall(91, 2, false);
                ++Game.correctCount;
                counted = true;
            }
    
            if (blocker != null && Game.abs(blocker.posX - posX) < 36864) {
                blocker.interact(this);
                blocker.startFall(91, 2, false);
                if (!counted) {
                    ++Game.correctCount;
                }
            }
    
            ++Game.attemptCount;
            startFall(101, 1, false);
            Game.redrawFlags |= 2097152;
            // increaseCombo caps the meter at 100, so a full meter drops back to 0 here.
            data[23] -= 100;
            Game.counterA = 1;
            if (Game.introState == 0) {
                Game.introState = 1;
            }
            // From here on takeDamage returns early on every hit; nothing in this class clears the
            // flag again.
            debugMode = true;
            return true;
        } else {
            return false;
        }
    }    
}
