import javax.microedition.lcdui.Graphics;

/**
 * Positions are fixed point, 256 per world unit and 16 units per tile, so >>8 gives world units
 * and >>12 a tile index. Flag bit 0 set means facing or moving left.
 */
public final class Actor {

    public int posX;
    public int posY;
    public int originX;
    public int direction;
    public int kind;
    public int flags;
    public int groupId;
    public int frame;
    public int direction2;
    public int state;
    public int timer;
    public int health;
    public static int[] origin = { 0, 0 };
    public static Actor activeActor;
    public static boolean paused;
    public boolean anchored;
    public int layer;
    public int baseHeight;
    public static final short[][] rangeTable = { { 2500, 2800, 3100, 3500, 3900, 4400, 4400 },
            { -2200, 0, 1000, 1500, 2200, 3300, 3800 } };
    // 16 direction vectors as (x, y) pairs, scaled by 256
    public static final int[] directionVectors = { 256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181,
            -181, -236, -98, -256, 0, -236, 98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98 };
    public Animation animation;
    public int animIndex2;
    public int prevAnimIndex;
    public int frameIndex;
    public int frameTick;
    public int[] bounds;
    public int[] data;
    public Actor parent;
    public Actor follower;
    public static Actor focusActor;
    public static Actor camera;
    public static Actor player;
    public static int stageWidth;
    public static int stageHeight;
    public static int spawnIndex;
    public static int spawnMode = 0;
    public static int spawnStep = 1;
    public static int scrollX;
    public static int scrollY;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public int targetX;
    public int targetY;

    private boolean joinGroup(int i) {
        if (Game.inputLocked)
            return false;

        if (data[9] == 1) {
            // Only the first switch with the matching group is tested, because the method returns
            // on it either way. Bit 2 of i accepts that switch resting at data[0], bit 1 at
            // data[1], and both need its data[6] to be 1.
            for (int j = 0, count = Game.switchCount, id = 0; j < count; j++)
                if ((id = (Game.switches[j]).groupId) == data[8]) {
                    if (((i & 2) == 0 || Game.switches[j].data[6] != 1
                            || Game.switches[j].posY != Game.switches[j].data[0])
                            && ((i & 1) == 0 || Game.switches[j].data[6] != 1
                                    || Game.switches[j].posY != Game.switches[j].data[1]))
                        return false;
                    else {
                        Game.setSwitchState(id, -1);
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
            // scans right to the first non-open tile and returns one past its left edge. Facing
            // left, it starts 3 units further right, scans left and returns column 15 of the tile
            // found.
            for (tileX = x >> 4; isOpenKind(tileAt(tileX, y >> 4)); tileX++)
                ;

            return (tileX << 4) + 1;
        }
        for (tileX = (x += 3) >> 4; isOpenKind(tileAt(tileX, y >> 4)); tileX--)
            ;
        return (tileX << 4) + 15;
    }

    private void updateFacing(int facingFlags, int attackType) {
        if (state == 3 || state == 4)
            return;

        if ((facingFlags & 0x1) == 0)
            flags |= 0x1;
        else
            flags &= -2;
        if (state == 11) {
            flags |= 0x10000;
            playAnimation(119, 2, true);
            return;
        }
        if (attackType == 5 || attackType == 4) {
            playAnimation(89, 2, true);
            return;
        }
        if (attackType == 6) {
            playAnimation(90, 2, true);
            return;
        }
        playAnimation(133, 2, false);
    }

    private void spawnMinion() {
        Actor spawned;
        if (state == 3) {
            if (health <= 0 || parent != null && parent.state != 2)
                return;

            shiftAnimTimer();
            if (parent != null && parent.state == 2) {
                parent.release(true);
            }
            setAnimState(2, 1);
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
                shiftAnimTimer();
                setAnimState(1, 3);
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

            shiftAnimTimer();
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
                spawned = parent = new Actor(19211, 1, (Game.cameraX >> 8)
                                + 16 + (Game.nextRandom() & 0xf), posY >> 8,
                        data);
            else
                spawned = parent = new Actor(19211, 1, (Game.cameraX >> 8)
                                + ((Game.screenWidth << 4) / 22) - 16
                                - (Game.nextRandom() & 0xf), posY >> 8,
                        data);
            data[5] = savedType;
            spawned.parent = this;
            spawned.state = 8;
            spawned.posY = posY;
            spawned.updateAi();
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
            shiftAnimTimer();
            state = 3;
        }
    }

    private void shiftAnimTimer() {
        // A level of 0..5 is raised by 6 at most once, since the result, 6..11, fails the range
        // test next time.
        if (hasFlag(4) && Game.alertLevel >= 0 && Game.alertLevel < 6)
            Game.alertLevel += 6;
    }

    private void updateGrabber() {
        if (Game.gameMode == 1) {
            if (state == 3)
                Game.removeActor(this);
            return;

        }

        if (state == 0) {
            int tileX = posX >> 12;
            int tileY;
            // Scans down from its own tile to the first open tile or the map bottom. The player
            // must stand in the row just above that tile and must not be in any of the listed
            // animations.
            for (tileY = posY >> 12; tileY < Game.mapRows && !isOpenKind(tileAt(tileX, tileY)); tileY++)
                ;
            if (player.posY >> 12 != tileY - 1 || player.animIndex2 == 45
                    || player.animIndex2 == 43 || player.animIndex2 == 47
                    || player.animIndex2 == 26 || player.animIndex2 == 27
                    || player.animIndex2 == 29 || player.animIndex2 == 19
                    || player.animIndex2 == 17 || player.animIndex2 == 18)
                return;
            // posY is moved to the player's height only for the probeFloor test and is always
            // restored.
            int savedY = posY;
            posY = player.posY;
            if (probeFloor(23040, true, false, false)) {
                // data[0] keeps the player's x at grab time, and state 1 compares against it.
                data[0] = player.posX;
                interact(player);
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
            if (Game.abs(posX - data[0]) < 4096
                    || Game.abs(posX - player.posX) < 8192)
                state = 2;
            else if (isOpenKind(tileAt(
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
                    player.setAnimState(166, 1);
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
                    Game.removeActor(this);
                    Game.killCount++;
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
                interact(player);
                state = 1;
            } else if (isOpenKind(tileAt(posX >> 12, posY >> 12))) {
                state = 3;
                // Moving right snaps to the open tile's left edge and moving left to its right
                // edge, so the actor ends on the boundary of the solid tile it left.
                if ((flags & 0x1) == 0)
                    posX = posX >> 12 << 12;
                else
                    posX = (posX >> 12) + 1 << 12;
            } else {
                int[] area = new int[4];
                area[0] = posX - 4096;
                area[1] = posY - 4096;
                area[2] = posX + 4096;
                area[3] = posY + 4096;

                // Overlap with any of these kinds in the listed states ends the slide. detonate
                // hits the same kinds, plus kind 14.
                for (int i = 0; i < Game.objectCount; i++) {
                    Actor other = Game.objects[i];
                    if (other.kind == 19211 && other.hasFlag(4)
                            && overlaps(getBounds(), other.getBounds())) {
                        state = 3;
                        break;
                    }
                    if (other.kind == 1046 && other.hasFlag(4)
                            && overlaps(getBounds(), other.getBounds())
                            && other.state == 0) {
                        state = 3;
                        break;
                    }
                    if (other.kind == 23 && other.hasFlag(4)
                            && overlaps(getBounds(),
                            other.getBounds())) {
                        state = 3;
                        break;
                    }
                    if ((((other.kind == 1053) || (other.kind == 1042)
                            || other.kind == 1079) && other.state >= 2)
                            && other.hasFlag(4)
                            && overlaps(getBounds(),
                            other.getBounds())) {
                        state = 3;
                        break;
                    }
                    if ((other.kind == 1081) && other.state == 2 && other.hasFlag(4)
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
        if (frameIndex == 1 && frameTick == 0) {
            Game.playSound(14);
            int[] area = new int[4];
            area[0] = posX - 8192;
            area[1] = posY - 8192;
            area[2] = posX + 8192;
            area[3] = posY + 8192;

            for (int i = 0; i < Game.objectCount; i++) {
                Actor other = Game.objects[i];
                if ((other.kind == 19211
                        || (other.kind == 1046 && other.state == 0)
                        || (other.kind == 23)
                        || (((other.kind == 1053) || (other.kind == 1042)
                        || other.kind == 1079) && other.state >= 2)
                        || (other.kind == 1081 && other.state == 2)
                        || (other.kind == 14 && other.state != 3))
                        && other.hasFlag(4) && overlaps(area, other.getBounds())) {
                    other.follower = null;
                    // The second argument is 0 when the blast is left of the target and 1
                    // otherwise.
                    other.triggerEvent(0, posX < other.posX ? 0 : 1, 8);
                }
            }

            // The player is hit within two tiles horizontally, from three tiles above its y to one
            // tile below.
            if (Game.abs(posX - player.posX) < 8192
                    && posY > player.posY - 12288
                    && posY < player.posY + 4096)
                player.triggerEvent(20,
                        (posX < player.posX ? 0 : 1), 8);
            int[] effectData = { 5, 0, 1 };
            new Actor(8, 2, posX >> 8,
                    posY >> 8, effectData);
        }
        if (isFinished()) {
            Game.removeActor(this);
            if (kind == 14)
                Game.killCount++;
        }
    }

    private void cancelAttack() {
        // The state 3 check makes the credit happen once per actor. A follower of kind 28 adds
        // combo but no hit count.
        if (follower != null && follower.parent == player && state != 3) {
            increaseCombo();
            if (follower.kind != 28)
                Game.hitCount++;
        }
        state = 3;
    }

    private void cancelShot() {
        // Only the three patrol animations qualify. Switching to 135 leads to detonate, so later
        // calls give no second credit.
        if (follower != null && follower.parent == player
                && (animIndex2 == 132 || animIndex2 == 133 || animIndex2 == 131)) {
            setAnimIndex(135);
            increaseCombo();
            if (follower.kind != 28)
                Game.hitCount++;
        }
    }

    private void updatePatrol() {
        // Touching the player in any patrol animation starts detonation through 134 and then 135.
        if ((animIndex2 == 132 || animIndex2 == 133 || animIndex2 == 131)
                && overlaps(getBounds(), player.getBounds()))
            setAnimIndex(134);
        switch (animIndex2) {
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

    private void setStateAnim(int i) {
        setAnimIndex(0 + state + i);
    }

    // picks the phase (0..3) of a repeating cycle driven by the global frame counter
    private void pickStateAnim(int i) {
        // The cycle is data[3] ticks of phase 0, 16 of phase 1, data[2] of phase 2 and 16 of phase
        // 3. With data[3]=20 and data[2]=30 the length is 82, and offsets 0-19, 20-35, 36-65 and
        // 66-81 give phases 0 to 3. Callers only get here when both are non-negative, so the
        // divisor is at least 32. data[1] shifts where in the cycle this actor starts.
        if ((Game.frameCounter + data[1]) % (data[3]
                + 16 + data[2]
                + 16) < data[3])
            state = 0;
        else if ((Game.frameCounter
                + data[1]) % (data[3]
                + 16 + data[2]
                + 16) < data[3]
                + 16)
            state = 1;
        else if ((Game.frameCounter
                + data[1]) % (data[3]
                + 16 + data[2]
                + 16) < data[3] + 16
                + data[2])
            state = 2;
        else
            state = 3;
        setAnimIndex(0 + state + i);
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
                Game.removeActor(this);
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
            Game.removeActor(this);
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

    private void drawSprite2(Graphics graphics) {
        // Coordinates have 8 fraction bits and 16 units per tile. Multiplying by 22 and shifting
        // by 4 gives 22 screen pixels per tile, so a sum of 4096 draws at 22.
        int currentX = 0
                + ((posX + camera.posX) * 22
                >> 4 >> 8);
        int currentY = 0
                + ((posY + camera.posY) * 22
                >> 4 >> 8);
        int startX = currentX;
        int startY = currentY;
        // The end cap moves 66 pixels (three tiles at 22) per present segment, so three positive
        // entries in data[7..11] place it 198 pixels along.
        for (int k = 0; k < 5; k++)
            if (data[7 + k] > 0)
                currentX += 66;

        animation.drawFrame(graphics,
                animIndex2 + 8, frameIndex, currentX,
                currentY, flags, 0,
                0);

        // each present segment is drawn 66 pixels further along
        int drawX = startX;
        int drawY = startY;
        for (int l = 0; l < 5; l++)
            if (data[7 + l] > 0) {
                // Segment value v selects animation animIndex2 + (v-1)*4. A value of 0 or less
                // draws nothing and leaves no gap.
                int animIndex = animIndex2
                        + (data[7 + l] - 1) * 4;
                animation.drawFrame(graphics, animIndex, frameIndex, drawX, drawY, flags, 0, 0);
                drawX += 66;
            }
        // The cap frame is drawn again at the start position, giving a cap at both ends of the
        // chain.
        animation.drawFrame(graphics,
                animIndex2 + 8, frameIndex, startX, startY,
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
                Game.removeActor(this);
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
            Game.removeActor(this);
    }

    /**
     * Every overlapping kind-23 object is hit and gets its own effect. The result tells whether at
     * least one was hit.
     */
    private boolean hitTypeInBox(int[] area, int damage) {
        boolean flag = false;
        for (int i = 0; i < Game.objectCount; i++) {
            Actor other = Game.objects[i];
            if (other.kind == 23 && overlaps(area, other.getBounds())) {
                other.triggerEvent(damage, 0, 6);
                int[] effectData = { 1, 0, 1 };
                new Actor(8, 2, posX >> 8,
                        posY >> 8, effectData);
                flag = true;
            }
        }

        return flag;
    }

    private void updateFighter() {
        // Outside state 4, this actor pushes the player, flagged enemies and flagged kind 14/23
        // objects out to two tiles.
        if (state != 4) {
            pushEntity(player, 8192);

            for (int i = 0; i < Game.enemyCount; i++)
                if ((Game.enemies[i]).hasFlag(1)) {
                    pushEntity(Game.enemies[i], 8192);
                }

            for (int i = 0; i < Game.objectCount; i++) {
                Actor other = Game.objects[i];
                if ((other.kind == 14 || other.kind == 23)
                        && other.hasFlag(1))
                    pushEntity(other, 8192);
            }

        }
        if (state == 0) {
            if (Game.stageType == 0 || Game.stageType == 1)
                setAnimIndex(3);
            else {
                if (health < 30)
                    setAnimIndex(12);
                else
                    setAnimIndex(3);
                if (player.parent != this && Game.abs(posX - player.posX) < 20480
                        && Game.abs(posY - player.posY) < 20480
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
                if (Game.stageType != 0 && Game.stageType != 1) {
                    Game.removeActor(this);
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
            for (int i = 0; i < Game.objectCount; i++) {
                Actor other = Game.objects[i];
                // Kind 19211 in state 3 is not pushed.
                if ((other.kind == 14 || other.kind == 19211)
                        && (other.kind != 19211 || other.state != 3)
                        && other.hasFlag(1))
                    pushEntity(other, 6144);
            }
            setAnimIndex(11);
        } else {
            setAnimIndex(12);
            if (isFinished())
                Game.removeActor(this);
        }
    }

    private void updateSpecial() {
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
        for (int i = 0; i < Game.enemyCount; i++) {
            Actor other = Game.enemies[i];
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
                other.triggerEvent(999,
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
                        player.setAnimState(157, 1);
                    else
                        player.setAnimState(0, 1);
                } else if (player.data[5] == 2)
                    player.setAnimState(160, 1);
                else
                    player.setAnimState(5, 1);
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
            if (player.animIndex2 == 0 || player.animIndex2 == 5
                    || player.animIndex2 == 157 || player.animIndex2 == 160)
                player.state = 1;
        }
    }

    private void applyProximity(Actor other) {
        if (other == null)
            return;
        pushEntity(other, 6144);
        // 12800 is 3.125 tiles and 6144 is 1.5 tiles. A player in animation 40 has data[10]
        // cleared, and this takes precedence over the animation 10 rule.
        if (other.isBehind(this)
                && Game.abs(posY - (other.posY + 4096)) < 12800
                && Game.abs(posX - other.posX) <= 6144)
            if (other == player && other.animIndex2 == 40) {
                other.data[10] = 0;
            } else if (animIndex2 == 10)
                other.data[10] = 1;
    }

    private void updateAreaEffects() {
        applyProximity(player);

        for (int i = 0; i < Game.enemyCount; i++)
            if ((Game.enemies[i]).hasFlag(1))
                applyProximity(Game.enemies[i]);

        for (int i = 0; i < Game.objectCount; i++) {
            Actor other = Game.objects[i];

            if (other.kind == 7) {
                // A kind-7 object whose point lies within one tile each side and 2.5 tiles above
                // (3 in animation 11) is removed.
                int k = 10240;
                if (animIndex2 == 11)
                    k = 12288;
                if (overlapsRect(other.posX, other.posY, posX - 4096, posX + 4096, posY - k, posY)) {
                    Game.removeActor(other);
                    continue;
                }
            }
            if ((other.kind == 14 || other.kind == 23)
                    && other.hasFlag(1))
                pushEntity(other, 6144);
        }

    }
}
