/**
 * Positions are fixed point. posX >> 12 is a tile column, so a tile is 4096 and half a tile 2048,
 * while posX >> 8 is the unit used for lines of sight, lights and screen limits. Flag bit 0 sets
 * facing, bit 25 (33554432) gates pushing, and bit 30 (1073741824) is set while falling or in
 * states 2, 3 and 4.
 */
public final class Actor
{
    public int posX;
    public int posY;
    public int originX;
    public int direction;
    public int mode;
    public int kind;
    public int flags;
    public int groupId;
    public int index;
    public int state;
    public int subState;
    public int timer;
    public int health;
    public static int[] origin = new int[2];
    public static Actor activeInstance;
    public static Actor currentEntity;
    public static boolean paused;
    public int layer;
    /**
     * The 32 values form 16 (x, y) pairs, each close to 256 long; for example 236² + 98² ≈ 256².
     */
    public static final int[] directionVectors = new int[]
    { 256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181, -181, -236, -98, -256, 0, -236, 98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98 };
    public int animIndex;
    public int[] bounds;
    public int[] data;
    public Actor parent;
    public static Actor camera;
    public static Actor player;
    public static boolean debugMode = false;
    public boolean attackQueued;
    public boolean attackPending;
    private static int cornerCount = 0;
    private static int halfWidth = 0;
    private static int halfHeight = 0;
    private static int stepX = 0;
    private static int stepY = 0;
    private static int prevX = 0;
    private static int prevY = 0;

    private void updateTrigger()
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
                int previousCount = GameCanvas.meter.count;
                GameCanvas.meter.count--;
                if (GameCanvas.meter.count <= 1)
                {
                    GameCanvas.meter.count = 0;
                }
                if (previousCount != GameCanvas.meter.count)
                {
                    GameCanvas.meter.update(GameCanvas.meter.count);
                    GameCanvas.markerY = -1;
                    GameCanvas.markerX = -1;
                    GameCanvas.setMarker(-1, -1, -1, -1);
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
                    GameCanvas.goToScene(-1, 0);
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
                GameCanvas.meter.update(GameCanvas.meter.count);
                GameCanvas.markerY = -1;
                GameCanvas.markerX = -1;
                GameCanvas.setMarker(-1, -1, -1, -1);
                GameCanvas.meterChanged = true;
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
        // In debugMode, or when data[9] is 1, the actor never moves here and always reads as
        // standing.
        if (debugMode)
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
            int position = (tileY << 12) + 3840;
            this.posY = position;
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
        int state;
        if (GameCanvas.categoryIndex == 6)
        {
            if (this.hasFlag(4) && this.state != 2)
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
        if (GameCanvas.difficulty2 == 1)
        {
            int tileX = this.posX + 2048 >> 12;
            int tileY = this.posY >> 12;

            int left;
            int right;
            // Step down until either tile under the actor is an isOpenKind tile, stopping at the
            // second-last row.
            do
            {
                left = tileAt(tileX - 1, tileY);
                right = tileAt(tileX, tileY);
                if (isOpenKind(left) || isOpenKind(right))
                {
                    break;
                }

                ++tileY;
            }
            while (tileY < GameCanvas.mapHeight - 1);

            // Then step back up until neither tile is an isOpenKind tile, stopping at row 0.
            do
            {
                left = tileAt(tileX - 1, tileY);
                right = tileAt(tileX, tileY);
                if (!isOpenKind(left) && !isOpenKind(right))
                {
                    break;
                }

                --tileY;
            }
            while (tileY > 0);

            int position = (tileY << 12) + 3840;
            this.posY = position;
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
                && GameCanvas.animTimer >= 0
                && GameCanvas.animTimer < 6
                && this.hasFlag(4))
        {
            // Adding 6 lifts animTimer out of the 0 to 5 window this test needs, so it fires only
            // once per pass through that window.
            GameCanvas.animTimer += 6;
        }

        if (this.animIndex == 0 || this.animIndex == 15)
        {
            this.advance();
        }

        // The actor is removed once its row is three full rows past the bottom edge of the map.
        if ((this.posY >> 12) - 3 >= GameCanvas.mapHeight)
        {
            this.release(true);
            return;
        }

        // Animations 16, 147 and 122 hold off all behaviour below until they finish.
        if (this.animIndex != 16 && this.animIndex != 147 && this.animIndex != 122 || this.isFinished())
        {
            int pushMode = this.computePushMode();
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
                            player.startTimedAction(0, 0, 5);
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
                            player.startTimedAction(0, 1, 5);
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
                // The local named state is only a loop index and scratch value here; it is not
                // this.state.
                for (state = 0; state < GameCanvas.actorCount; ++state)
                {
                    // This matches kind-14 actors not in state 3 that are behind this one, within
                    // 3 tiles across and less than 3 tiles above its feet.
                    if (GameCanvas.actors[state].kind == 14
                            && GameCanvas.actors[state].state != 3
                            && this.isBehind(GameCanvas.actors[state])
                            && GameCanvas.abs(this.posX - GameCanvas.actors[state].posX) < 12288
                            && this.posY > GameCanvas.actors[state].posY
                            && GameCanvas.actors[state].posY > this.posY - 12288)
                    {
                        // Only the first match is handled. Both actors end up with the same bit 0,
                        // and the return skips the state switch on this call.
                        GameCanvas.actors[state].state = 6;
                        if (this.posX < GameCanvas.actors[state].posX)
                        {
                            GameCanvas.actors[state].flags &= -2;
                            this.flags &= -2;
                        }
                        else
                        {
                            GameCanvas.actors[state].flags |= 1;
                            this.flags |= 1;
                        }

                        GameCanvas.actors[state].data[5] = 512;
                        GameCanvas.actors[state].data[4] = 4096;
                        GameCanvas.actors[state].timer = 2;
                        this.setAnimIndex(122);
                        return;
                    }
                }
            }

            // data[28], which setTurning sets for kind 18954 in state 11, turns death into state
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
                        this.advance();
                        if (player.parent == this)
                        {
                            player.parent = null;
                        }

                        this.setAnimIndex(22);
                        this.startDeath();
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
                            state = lookupRange(this.data[30]);
                            int[] args = new int[] { state, 0, 0 };
                            new Actor(1040, 10, this.posX >> 8, (this.posY >> 8) + 7, args);
                            return;
                        }
                    }
                    break;
                case 3:
                    this.flags |= 1073741824;
                    this.setAnimIndex(this.animIndex);
                    if (this.animIndex == 91 && player.animIndex != 101)
                    {
                        this.advance();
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
                            this.setTurning(true);
                        }

                        for (state = 0; state < GameCanvas.countJ; ++state)
                        {
                            if (GameCanvas.listJ[state].hasFlag(1)
                                    && overlaps(this.posX - 2048,
                                    this.posX + 2048,
                                    this.posY - 8192,
                                    this.posY,
                                    GameCanvas.listJ[state].posX - 2048,
                                    GameCanvas.listJ[state].posX + 2048,
                                    GameCanvas.listJ[state].posY - 8192,
                                    GameCanvas.listJ[state].posY))
                            {
                                // Each flag-1 listJ actor that overlaps this actor's box, one tile
                                // wide and two tall, is sent action 5 with this actor's flags, bit
                                // 0 flipped.
                                GameCanvas.listJ[state].startTimedAction(5, this.flags ^ 1, 7);
                            }
                        }

                        // The key press counts only on a call where data[32] was 0 on entry. Since
                        // data[32] is cleared straight after, a non-zero value suppresses a single
                        // call. 16416 masks bits 5 and 14 of heldKeys.
                        if (this.attackQueued && this.data[32] == 0 && (GameCanvas.heldKeys & 16416) != 0)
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
                                this.attackQueued = false;
                                return;
                            }

                            if (this.attackQueued)
                            {
                                boolean skipFollowUp = false;
                                // Kind 19211 ends its chain at animation 140 and goes to state 2
                                // instead of a follow-up.
                                if (this.kind == 19211 && this.animIndex == 140)
                                {
                                    skipFollowUp = true;
                                }

                                if (!skipFollowUp)
                                {
                                    if (this.attackPending)
                                    {
                                        // A chained attack plays the next animation index, so each
                                        // step of a chain must sit at animIndex + 1 of the one
                                        // before it.
                                        this.startFall(this.animIndex + 1, 1, true);
                                        this.attackPending = false;
                                        return;
                                    }
                                    else
                                    {
                                        this.attackQueued = false;
                                        this.state = 7;
                                        this.subState = 5;
                                        return;
                                    }
                                }
                                else
                                {
                                    this.attackQueued = false;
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
                    if (this.animIndex == 56 || this.animIndex == 87)
                    {
                        this.setAnimIndex(87);
                    }
                    else
                    {
                        if (this.animIndex == 22)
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
                        this.advance();
                        if (this.timer <= 0 && this.data[9] == 0)
                        {
                            this.setTurning(true);
                        }

                        if (this.animIndex != 56 && this.animIndex != 87)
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
                    this.updatePatrol2();
                    return;
                case 6:
                    this.updateLaunched();
                    return;
                case 7:
                    this.updateStunned();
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
                    this.startDeath();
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
    private void setTurning(boolean anyHeight)
    {
        for (int i = 0; i < GameCanvas.countD; ++i)
        {
            Actor actor = GameCanvas.actorRefs[i];
            if (actor != this
                    && actor.kind != 19224
                    && overlaps(this.posX - 2048,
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
                    actor.startTimedAction(999, actor.posX < this.posX ? 0 : 1, 0);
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

        boolean inside = this.isInside(GameCanvas.player, range, anyFacing, requireSamePlatform);
        return inside && this.canSeePlayer(allowCover);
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
            if (isOpenKind(tile))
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
                for (int i = 0; i < GameCanvas.countE; ++i)
                {
                    Actor cover = GameCanvas.layers[i];
                    if (cover.hasFlag(1)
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
            for (int i = 0; i < GameCanvas.countI; ++i)
            {
                Actor blocker = GameCanvas.listI[i];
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
    private void updatePatrol2()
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
                    if (this.animIndex == 3 && !this.isFinished())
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
                    if (this.animIndex == 3 && !this.isFinished())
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
            if (this.kind == 1050 && other.kind == 18954 && (other.animIndex == 40 || other.animIndex == 101))
            {
                return false;
            }
            else if (overlaps(this.posX + 256 - radius,
                    -256 + this.posX + radius,
                    this.bounds[1],
                    this.bounds[3],
                    other.posX,
                    other.posX,
                    other.bounds[1],
                    other.bounds[3]))
            {
                // Kind 1046 turns back instead of pushing kind 18954 in state 9 or 4 (or in
                // debugMode). It does the same with kind 19211 in state 7, subState 3, when
                // data[12] is 1.
                if (this.kind == 1046 && other.kind == 18954
                        && (debugMode || other.state == 9 || other.state == 4))
                {
                    this.startTimedAction(999, this.flags ^ 1, 0);
                    return false;
                }
                else if (this.kind == 1046 && other.kind == 19211
                        && other.data[12] == 1
                        && other.state == 7
                        && other.subState == 3)
                {
                    this.startTimedAction(999, this.flags ^ 1, 0);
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
                        int savedState = player.data[3];
                        boolean collided = !other.updateWalking(false);
                        player.data[3] = savedState;
                        // A blocked kind-18954 actor in state 9 drops back to state 1; otherwise
                        // it loses bit 25, except in the listed animations.
                        if (collided)
                        {
                            if (other.state == 9)
                            {
                                other.advance();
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
                            else if (other.animIndex != 43 && other.animIndex != 45
                                    && other.animIndex != 116 && other.animIndex != 117
                                    && other.animIndex != 118 && other.animIndex != 111
                                    && other.animIndex != 112 && other.animIndex != 113
                                    && other.animIndex != 26 && other.animIndex != 27)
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
}
