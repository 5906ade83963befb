public final class Actor {
    public int posX, posY, originX, direction, mode, kind, flags, groupId,
         frame, state, subState, timer, health;

    public static int[] origin = {0, 0};
    public static Actor activeInstance;
    public static Actor currentEntity;
    public static Actor keySprite;
    public static Actor chaser;
    public static Actor ghostSprite;
    public static Actor controllerActor;
    public static int gravityStep;
    public static int hitCooldown;
    public static int lastSpawnId = -1;
    public static int frameTick = -1;
    public static int lockedY = 0;
    public static int dirOverride;

    // ── Lifecycle ─────────────────────────────────────────────────────────────
    public boolean dead;

    // ── Physics & AI ──────────────────────────────────────────────────────────
    public int arg, damageTimer;
    public int bandLow, bandHigh;
    public int currentSlot, animIndex;
    public int speed, bounceTimer;

    public int dir, kickTimer, climbTimer, height, layer, baseHeight;
    public static final short[][] speedTable = {{2500, 2800, 3100, 3500, 3900, 4400, 4400},
        {-2200, 0, 1000, 1500, 2200, 3300, 3800}};
    public int animIndex2, frameIndex, altFrame;
    public int[] bounds;
    public int[] data;
    public Actor parent, follower;
    public static boolean bonusPending;
    public static Actor player;
    public static Actor blocker;
    public static Actor blocker2;
    public static Actor landedSprite;
    public static boolean blocked;
    public static boolean dirty2;

    public static boolean frozen = false;

    // ── Cycle state ───────────────────────────────────────────────────────────
    public static int cycleA, cycleB, cycleC;

    public boolean attackQueued, attackPending;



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

        if (animIndex2 == 18 || animIndex2 == 20) {
            if (hasFlag(4) && animIndex2 == 20 && frameIndex == 8) {
                GameCanvas.setCamera(8, 8);
            }
            if (animIndex2 == 20) {
                if (overlaps(getBounds(), player.getBounds())) {
                    player.startTimedAction(5, posX < player.posX ? 0 : 1, 6);
                }
            } else {
                // The hit area extends 1024 units to each side and 2048 above posY.
                int[] hitbox = new int[4];
                hitbox[0] = posX - 1024;
                hitbox[2] = posX + 1024;
                hitbox[1] = posY - 2048;
                hitbox[3] = posY;
                if (overlaps(hitbox, player.getBounds())) {
                    player.startTimedAction(5, posX < player.posX ? 0 : 1, 13);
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
                        GameCanvas.removeEntity(this);
                        return;
                    } else if (player.state == 4) {
                        setAnimIndex(5 + GameCanvas.nextRandom() % 3);
                    } else if (player.animIndex2 == 2 || player.animIndex2 == 10) {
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
        if (!hasFlag(1) && animIndex2 != 18 && animIndex2 != 20) {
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
    private void updateTrigger() {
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
        // Only the first listH entry whose groupId matches data[27] is set. Later matches are left
        // alone.
        if (data[26] == 0) return false;
        for (int i = 0; i < GameCanvas.countH; i++) {
            Actor other;
            if ((other = GameCanvas.listH[i]).groupId == data[27]) {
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
        if (cycleA > 0) cycleA--;
        if (cycleB > 0) cycleB--;

        findNearestActors(true);
        if (frozen && animIndex2 != 101) {
            releaseAll();
        }

        // While cycleC runs it drains 4 health each time it reaches zero, then rearms at 50. Every
        // tenth tick in between only requests a redraw. Health below zero leaves through
        // updateFacing before the state switch; exactly zero is handled by the fall check further
        // down.
        if (cycleC > 0) {
            cycleC--;
            if (cycleC == 0) {
                cycleC = 50;
                health -= 4;
                GameCanvas.redrawFlags |= 0x20000;
                if (health < 0 && state != 2) {
                    updateFacing(1, -1);
                    return;
                }
            } else if (cycleC % 10 == 0) {
                GameCanvas.pendingRedraw = true;
                GameCanvas.redrawFlags |= 0x20000;
            }
        }

        // The reset completes only when neither blocker's parent is kind 17420 or 17421, the
        // animation timer has run out and categoryIndex is not 12.
        if (GameCanvas.cameraReset && (blocker2 == null || blocker2.parent == null
                                       || blocker2.parent.kind != 17421 && blocker2.parent.kind != 17420)
            && (blocker == null || blocker.parent == null
                || blocker.parent.kind != 17421 && blocker.parent.kind != 17420)
            && GameCanvas.animTimer <= 0 && GameCanvas.categoryIndex != 12) {
            GameCanvas.cameraReset = false;
            GameCanvas.introState = 3;
        }

        // These bits are set again every tick. The clear of 0x18000 below must come after this,
        // and the 0x10000 set for animation 119 after that, or those states would keep the wrong
        // bits.
        flags |= 0xc2008000;
        if (state == 4 || state == 11 || state == 12 || data[9] == 1
            || data[22] == 1) {
            flags &= ~0x18000;
        }
        if (animIndex2 == 119) flags |= 0x10000;

        if (animIndex2 == 9 || animIndex2 == 16) {
            // When animation 16 is held by either key set's 0x900 bits, the crouch bit is kept and
            // the animation drops back to 9. Otherwise bit 1 of either key set fires the combo
            // kill.
            if ((GameCanvas.heldKeys & 0x900) == 0 && (GameCanvas.heldKeys2 & 0x900) == 0 || animIndex2 != 16) {
                if ((GameCanvas.heldKeys & 1) != 0 || (GameCanvas.heldKeys2 & 1) != 0) {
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
        if (state != 2 && state != 4 && animIndex2 != 133
            && animIndex2 != 89 && animIndex2 != 90 && animIndex2 != 119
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

                updateRunning();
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

                handleSurroundings();
                break;
            case 10:

                updateWarpState();
                break;
            case 11:

                updateByPhase();
                break;
            case 12:

                startFalling();
                break;
            case 15:

                updateSpawnState();
        }
    }

    private boolean cycleMode() {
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
        if ((blocker != null && GameCanvas.abs(posX - blocker.posX) <= 12288)
            || (blocker2 != null && GameCanvas.abs(posX - blocker2.posX) <= 12288)) {
            return false;
        }

        for (int i = 0; i < GameCanvas.countJ; i++) {
            Actor other;
            // A grab target has flag 4, is in state 0, is under one tile away vertically, and lies
            // within three tiles on the side selected by flags bit 0.
            if ((other = GameCanvas.listJ[i]).hasFlag(4) && GameCanvas.abs(posY - other.posY) < 4096
                && other.state == 0
                && ((flags & 1) == 0 && posX < other.posX && other.posX < posX + 12288
                    || (flags & 1) != 0
                    && posX > other.posX && other.posX > posX - 12288)) {

                startFall(125, state, false);
                other.follower = null;
                // Passes this actor's flags with bit 0 flipped.
                other.startTimedAction(9, flags ^ 1, 7);
                return true;
            }
        }
        return false;
    }

    private boolean tryCharge() {
        if (GameCanvas.categoryType != 2) return false;
        if ((blocker == null || GameCanvas.abs(posX - blocker.posX) > 12288)
            && (blocker2 == null
                || GameCanvas.abs(posX - blocker2.posX) > 12288)) {
            for (int i = 0; i < GameCanvas.countI; i++) {
                Actor other;
                if ((other = GameCanvas.listI[i]).hasFlag(4) && GameCanvas.abs(posY
                                                                - other.posY) < 4096
                    && other.state == 0
                    && ((flags & 1) == 0 && posX < other.posX && other.posX < posX + 12288
                        || (flags & 1) != 0
                        && posX > other.posX && other.posX > posX - 12288)) {
                    startAction(173, state);
                    other.follower = null;
                    landedSprite = other;
                    return true;
                }
            }
        }
        return false;
    }



    private boolean tryAttack() {
        // Order decides priority: grab, charge, ranged target, the blocker2 cases, blocker, then
        // overlaps. The first success ends the attempt.
        if (tryGrab()) return true;

        if (tryCharge()) return true;

        Actor nearest = null;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor other;
            // A kind-14 target must be above this actor by less than 16384 (four tiles). It may be
            // up to four tiles away on x when isBehind holds, otherwise under one tile. The
            // closest on x wins.
            if ((other = GameCanvas.actors[i]).kind == 14 && other.state != 3 && other.state != 8
                && other.state != 9 && (posY > other.posY && other.posY > posY - 16384)
                && (isBehind(other)
                    && GameCanvas.abs(posX - other.posX) < 16384
                    || !isBehind(other) && GameCanvas.abs(posX - other.posX)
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
            // column whose tile passes isOpenKind ends the search.
            for (int x = xMin; x <= xMax; x++) {
                if (isOpenKind(tileAt(x, nearest.posY >> 12))) {
                    pathClear = false;
                    break;
                }
            }

            for (int i = 0; i < GameCanvas.countJ && pathClear; i++) {
                Actor other;
                // Subtraction binds tighter than the shift, so each factor is a distance shifted
                // right by 4. The product is negative only when the other actor sits strictly
                // between this actor and the target on x. Shifting first keeps the product
                // smaller. Gaps under 16 units shift to zero and never count as blocking.
                if (((other = GameCanvas.listJ[i]).posX - posX >> 4)
                    * (other.posX - nearest.posX >> 4)
                    < 0 && GameCanvas.abs(other.posY - posY) < 4096) {
                    pathClear = false;
                }
            }

            for (int i = 0; i < GameCanvas.countI && pathClear; i++) {
                Actor other;
                if (((other = GameCanvas.listI[i]).posX - posX >> 4)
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

        if (blocker2 != null && blocker2.state != 13 && GameCanvas.abs(posX - blocker2.posX) <= 12288
            && blocker2.data[12] != 1 && data[10] == 1 && (blocker2.flags & 131072) == 0
            && blocker2.isBehind(this)
        ) {
            if (isClearAt(posX + ((flags & 1) == 0 ? 12288 : -12288), blocker2.posY)) {
                blocker2.posX = posX + ((flags & 1) == 0 ? 12288 : -12288);
            }

            startAction(59, state);
            blocker2.startFall(55, 2, false);
            return true;
        }

        if (blocker2 != null && !dirty2 && GameCanvas.abs(posX - blocker2.posX) <= 12288
            && blocker2.state != 13 && blocker2.state != 0) {
            if (blocker2.isBehind(this)) {
                flags &= ~131072;
                if (blocker2.state == 7 && blocker2.subState == 5) {
                    if (blocker2.frameIndex <= 4) {
                        startAction(93, state);
                        blocker2.startFall(81, 2, false);
                        return true;
                    }
                } else {
                    if (!blocked && isClearAt(blocker2.posX - ((flags & 1) == 0 ? 12288 : -12288), posY)) {
                        posX = blocker2.posX - ((flags & 1) == 0 ? 12288 : -12288);
                    } else if (isClearAt(posX + ((flags & 1) == 0 ? 12288 : -12288), blocker2.posY)) {
                        blocker2.posX = posX + ((flags & 1) == 0 ? 12288 : -12288);
                    }

                    attackQueued = true;
                    attackPending = false;
                    blocker2.attackQueued = true;
                    blocker2.attackPending = false;

                    startAction(152, state);
                    blocker2.data[32] = 1;
                    blocker2.startFall(138, 1, true);
                }
            } else {
                flags &= ~131072;
                if (!blocked && isClearAt(blocker2.posX - ((flags & 1) == 0 ? 8704 : -8704), posY)) {
                    posX = blocker2.posX - ((flags & 1) == 0 ? 8704 : -8704);
                } else {
                    blocker2.posX = posX + ((flags & 1) == 0 ? 8704 : -8704);
                }

                if (blocker2.state == 12) {
                    startAction(127, state);

                    if (blocker2.isBehind(this)) {
                        blocker2.flags ^= 1;
                    }

                    blocker2.startFall(124, 2, true);
                } else {
                    startAction(54, state);

                    if (blocker2.isBehind(this)) {
                        blocker2.flags ^= 1;
                    }

                    blocker2.startFall(54, 2, true);
                }
            }
            return true;
        }

        if (blocker != null && !blocked && GameCanvas.abs(posX - blocker.posX) <= 12288
            && blocker.state != 0 && blocker.isBehind(this)) {
            if (!dirty2 && isClearAt(blocker.posX + ((flags & 1) == 0 ? 12800 : -12800), posY)) {
                posX = blocker.posX + ((flags & 1) == 0 ? 12800 : -12800);
            } else if (isClearAt(posX - ((flags & 1) == 0 ? 12800 : -12800), blocker.posY)) {
                blocker.posX = posX - ((flags & 1) == 0 ? 12800 : -12800);
            }

            flags &= ~131072;
            flags ^= 1;
            startAction(60, 1);
            blocker.startFall(52, 2, true);
            return true;
        }

        if (blocker2 == null || blocker2.state == 2 || !blocker2.hasFlag(4)) {
            int[] myBounds = getBounds();

            for (int i = 0; i < GameCanvas.countF; i++) {
                Actor other;
                if ((other = GameCanvas.listF[i]).state == 1 && overlaps(myBounds, other.bounds)) {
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
                if (other.kind == 23 && other.animIndex2 == 22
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

    private void updateFacing2() {
        if (tryAttack()) {
            // These animations come from grabs, ranged targets and object interactions. They do
            // not count toward the hit counters or the combo.
            if (animIndex2 != 122 && animIndex2 != 37 && animIndex2 != 110 && animIndex2 != 125) {
                GameCanvas.hudOffset++;
                GameCanvas.correctCount++;
                GameCanvas.attemptCount++;
                increaseCombo();
            }
        } else {
            boolean crouched = (flags & 131072) != 0;
            if (animIndex2 == 146) {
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
            GameCanvas.skipFrame = false;
        }

    }

    private void updateSpawnState() {
        boolean crouched = (flags & 131072) != 0;
        if (data[30] == 1) {
            data[30] = 0;
            GameCanvas.skipFrame = false;
        }

        if (data[24] == 1) {
            int anim;
            if (data[5] == 4) {
                for (int i = 0; i < GameCanvas.countI; i++) {
                    Actor other;
                    // Any listI actor in range that is not in state 4 and for which
                    // player.isBehind holds cancels the heavy shot and drops back to standing.
                    if ((other = GameCanvas.listI[i]).state != 4 && player.isBehind(other)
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
            // Each slot fires on one frame of its animation with altFrame 0. data[24] is cleared
            // after firing, so one cycle gives one shot.
            if (frameIndex == 6 && altFrame == 0 && data[5] == 4) {
                if (crouched && !canStand(true)) {
                    return;
                }

                GameCanvas.setCamera(8, 8);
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
            } else if (frameIndex == 0 && altFrame == 0 && data[5] == 1) {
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
                if (!GameCanvas.bannerShown) {
                    data[30] = 1;
                    GameCanvas.skipFrame = true;
                }
            } else if (frameIndex == 1 && altFrame == 0 && data[5] == 2) {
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

                if (!GameCanvas.bannerShown) {
                    data[30] = 1;
                    GameCanvas.skipFrame = true;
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

    private void updateStanding() {
        if (!updateWalking(true)) {
            // Forced crouch when there is no room to stand.
            if ((flags & 131072) == 0 && !canStand(true)) {
                flags |= 131072;
            }

            if ((flags & 131072) != 0) {
                if (data[10] == 1) {
                    setAnimIndex(146);
                } else if (animIndex2 != 149) {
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
                    if (cycleC > 0) {
                        // data[31] rises only while cycleC runs and is reset only after animation
                        // 174 ends, so it accumulates across separate runs.
                        data[31]++;
                    }

                    if (data[31] >= 60) {
                        setAnimIndex(174);
                    }

                    if (animIndex2 == 174) {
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

}
