public final class Actor
{

    public int posX;
    public int posY;
    public int originX;
    public int kind;
    public int flags;
    public int frame;
    public int direction2;
    public int state;
    public int subState;
    public int timer;
    public int health;
    public int cooldown;
    public static int[] origin = {0, 0};
    public static Actor activeInstance;
    public static Actor bossSprite;
    public static Actor bossActor;
    public static Actor coinSprite;
    public static Actor currentEntity;
    public static Actor keySprite;
    public static Actor rightPart;
    public static Actor focus;
    public static Actor chaseActor;
    public static Actor controllerActor;
    public static boolean paused;
    public static boolean dirty;
    public static int targetX;
    public static int targetY;
    public static int pendingX;
    public static int bottomBound;
    public static int countdown;
    public static int lastSpawnId = -1;
    public static int frameTick = -1;
    public static int lockedY = 0;
    public static int dirOverride;
    public int arg;
    public int currentSlot;
    public int speed;
    public int velX;
    public int velY;
    public int dir;
    public int growTimer;
    public int layer;
    public Actor nearby;
    /**
     * Row is chosen by player.animIndex (0 or 1) and column by player.damageTimer (0 to 6), as
     * applyPickup reads it. Any other index throws.
     */
    public static final short[][] speedTable = {{2500, 2800, 3100, 3500, 3900, 4400, 4400},
            {-2200, 0, 1000, 1500, 2200, 3300, 3800}};
    public static final short[][] rateTable = {{180, 180, 180, 175, 115, 85, 40}, {-196, 0, 213, 201, 120, 90, 42}};
    // x/y pairs of 16 directions, scaled by 256
    public static final int[] directionVectors = {256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181, -181, -236, -98,
            -256, 0, -236, 98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98};
    public Sprite animation;
    public int[] bounds;
    public int[] data;
    public static Actor player;
    public static boolean holdFlag;
    public static boolean skipFlag;
    public static boolean carrying;
    public static int flashTimer = 0;
    public static int bounceCount = 0;
    public static boolean initialized = false;

    /**
     * Positions are fixed point with 8 fraction bits: posX >> 8 is the pixel column.
     */
    private void updateCommon() {
        // The start time is taken on the first call only; later calls leave the clock running.
        if (!initialized) {
            GameCanvas.startTime = System.currentTimeMillis();
            GameCanvas.elapsedMillis = 0L;
        }
        initialized = true;
        // Spawns a low-health effect on every other animation tick.
        if (health <= 20 && GameCanvas.animTicks % 2 == 0) {
            Actor effect;
            (effect = new Actor(115, 18, posX >> 8, posY >> 8, null)).setAnimIndex(24);
        }
        if (health <= 0) {
            GameCanvas.runCommand(251, 0);
        } else {
            // Both tests need timer % 50 == 0, so this spawns at most once per 50 timer values.
            boolean nearPlayer = (player.posY - posY - growTimer) <= 0 && (timer % 50) == 0;
            boolean timerTick = (timer % 50) == 0;
            if (nearPlayer || timerTick) {
                new Actor(126, 30, posX >> 8, posY >> 8, null);
            }
            // Decrements only while positive and acts once, on the step that reaches zero.
            if (flashTimer > 0 && --flashTimer == 0) {
                setDirection(4);
            }

            // This restore runs before the check below re-arms bounceCount. The raised speed
            // therefore holds while that condition stays true and drops back 20 calls after it
            // ends.
            if (bounceCount > 0 && --bounceCount == 0) {
                setSpeed(2800);
            }

            if ((player.posY - posY - growTimer / 4) <= 0) {
                setSpeed(3200);
                bounceCount = 20;
            }

            if (state == 0) {
                updatePhysics();
            } else if (state == 4) {
                // State 4 blinks between frames 0 and 1 until timer goes negative.
                if (timer < 0) {
                    setState(0);
                }
                else animation.setFrame(timer % 2);
                updatePhysics();
            }

            // Health 70 or more spawns nothing. Lower health shortens the period: 500, then 300,
            // then 200. Health is above 0 here, so the last band is 1 to 10.
            if (health < 70 && health > 40) {
                if (timer % 500 == 0) {
                    coinSprite.setState(1);
                }
            } else if (health <= 40 && health > 10) {
                if (timer % 300 == 0) {
                    coinSprite.setState(1);
                }
            } else if (health <= 10) {
                if (timer % 200 == 0) {
                    coinSprite.setState(1);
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
            player.currentSlot = (data[2] + 1) & 15;
            switch (arg) {
            case 0:
            case 4:
                player.anchored = true;
                {
                    // Removes the held platform only when its groupId matches this zone's data[5].
                    // The next updateHeldPlatform call can then claim the slot.
                    if (bossSprite != null && bossSprite.groupId == data[5]) {
                        GameCanvas.removeEntity(bossSprite);
                        bossSprite = null;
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
            focus.currentSlot = data[6];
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
                if (GameCanvas.listM[idx] != this && GameCanvas.listM[idx].hasFlag(1) && overlaps(getBounds(), GameCanvas.listM[idx].getBounds())) {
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
                    posX = -GameCanvas.camera.x + ((GameCanvas.screenWidth << 4) / 22 << 7) + velX;
                    posY = -GameCanvas.camera.y + velY;
                    if (GameCanvas.animTicks % 2 == 0) {
                        if (GameCanvas.player.posX - posX < ((((GameCanvas.screenWidth << 4) / 22) * 6) / 7) << 8) {
                            if (GameCanvas.player.posY - posY < (((GameCanvas.screenHeight << 4) / 22) / 2) << 8) {
                                if (GameCanvas.player.posY - posY > (((GameCanvas.screenHeight << 4) / 22) / 3) << 8) {
                                    // For a non-negative random value, offsetX is -10 to 9 and
                                    // offsetY is -2 to 1.
                                    int offsetX = -10 + GameCanvas.nextRandom() % 20;
                                    int offsetY = -2 + GameCanvas.nextRandom() % 4;
                                    int spawnX = (player.posX >> 8) + offsetX;
                                    int spawnY = (player.posY >> 8) - ((player.growTimer >> 9) + offsetY);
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
                    if (posY < -GameCanvas.camera.y + (((GameCanvas.screenHeight << 4) / 22) / 3 << 8)) {
                        setState(1);
                    }
                }
            }
        } else if (state == 1) {
            posY = -GameCanvas.camera.y + (((GameCanvas.screenHeight << 4) / 22) / 3 << 8);
            // The subState guard keeps velY from being zeroed again on every later call.
            if (player.currentSlot == 0 && subState != 3) {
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
                flags |= 0x00800000;
                posX = player.posX;
                posY = player.posY;
                break;
            case 1:
                flags &= ~0x00800000;
                posX = -GameCanvas.camera.x + (((GameCanvas.screenWidth << 4) / 22)<<8);
                // lockedY is the row recorded by updateRailMove on its first call.
                posY = lockedY - ((((GameCanvas.screenHeight << 4) / 22) / 5) << 8);
                timer = 7;
                // One unit split over 7 ticks. With 128 px that is 32768 / 7 = 4681, so the sweep
                // starts 1 below a full unit and ends at the camera edge when timer is 0.
                velX = ((((GameCanvas.screenWidth << 4) / 22)<<8)) / 7;
                subState = 2;
                break;
            case 2:
                posX = -GameCanvas.camera.x + velX * timer;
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
            if (--countdown >= 0) {
                animation.setFrame(countdown % 2);
            } else {
                animation.setFrame(0);
            }
            if (subState == 0) {
                // pendingX and bottomBound come from startSlide, which must run first.
                targetX = pendingX;
                targetY = bottomBound;
                timer = 10;
                subState = 1;
                velX = (targetX - posX) / timer;
                velY = (GameCanvas.camera.y - (((GameCanvas.screenHeight << 4) / 22)<<5) + posY) / timer;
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
                posY = -GameCanvas.camera.y + (((GameCanvas.screenHeight << 4) / 22)<<5);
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
                Actor effect;
                (effect = new Actor(115, 18, posX >> 8, posY >> 8, null)).setAnimIndex(24);
            }
        }
    }

    private void moveAndCollide() {
        // Slots 0 and 8 scroll horizontally with the player. Vertical scrolling follows only when
        // the player is kind 123.
        if (player.currentSlot == 0 || player.currentSlot == 8) {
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
            if ((other = GameCanvas.cannonUnits[idx]).hasFlag(1))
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
            flags |= 0x00800000;
            return;
        }
        flags &= ~0x00800000;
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
                Actor effect;
                (effect = new Actor(106, 21, posX >> 8, posY >> 8, null)).setAnimIndex(1);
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
            chaseActor = this;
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
                chaseActor = null;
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
            flags &= ~0x00800000;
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
        pendingX = data[0] << 8;
        bottomBound = data[1] << 8;
        GameCanvas.removeEntity(this);
    }

    private void updateHeldPlatform() {
        // The first caller claims the slot. Others do nothing until checkPlayerContact clears it.
        if (bossSprite == null) {
            bossSprite = this;
        }
        if (bossSprite == this) {
            flags &= ~0x00800000;
            if (player.currentSlot == 0 || player.currentSlot == 8) {
                posY = player.posY;
                // Slot 0 pins to one unit right of the camera edge and slot 8 to the edge. Slot 12
                // pins to one unit below the top edge, and any other slot to the top edge.
                posX = -GameCanvas.camera.x + (player.currentSlot == 0 ? ((GameCanvas.screenWidth << 4) / 22<<8) : 0);
            } else {
                posX = player.posX;
                posY = -GameCanvas.camera.y + (player.currentSlot == 12 ? ((GameCanvas.screenHeight << 4) / 22<<8) : 0);
            }
        }
    }

    private void updateTrigger() {
        if (player.currentSlot == 0 || player.currentSlot == 8) {
            posX = -GameCanvas.cameraDragX + (player.currentSlot == 0 ? ((GameCanvas.screenWidth << 4) / 22<<8) : 0);
        } else {
            posY = -GameCanvas.cameraDragY + (player.currentSlot == 12 ? ((GameCanvas.screenHeight << 4) / 22<<8) : 0);
        }
        Actor other;
        for (int idx = 0; idx < GameCanvas.actorCount; idx++) {
            // Removed once any flag-4 actor with groupId equal to data[0] exists. The loop does
            // not stop at the first match.
            if ((other = GameCanvas.actors[idx]).groupId == data[0] && other.hasFlag(4)) {
                    GameCanvas.removeEntity(this);
            }
        }
    }

    private void applyPickup() {
        player.damageTimer = data[0];
        // Only lowers climbTimer; a higher damageTimer leaves climbTimer and speed as they were.
        if (player.climbTimer > player.damageTimer) {
            player.climbTimer = player.damageTimer;
            // data[0] must be 0 to 6 to index a speedTable row.
            player.speed = speedTable[player.animIndex][player.damageTimer];
        }
        GameCanvas.removeEntity(this);
    }

    private void saveLastPosition() {
        lastSpawnId = posX;
        frameTick = posY;
        GameCanvas.removeEntity(this);
    }

    private void advanceWhenLanded() {
        if (state == 1 && isFinished()) {
            state = 2;
            setAnimIndex(data[1] + 2);
        }
    }

    private void followLeader() {
        if (currentEntity == this) {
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
            if ((other = GameCanvas.actors[idx]).hasFlag(4) && (other.flags & 0x00400000) != 0 && (other.kind != 100 || other.state != 4)) {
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
                        // dirOverride is set before setState(5); triggerPowerup keeps the same
                        // order.
                        dirOverride = dir;
                        other.setState(5);
                    }
                    if (other.kind == 100) {
                        applyPenalty(3);
                        other.cooldown = direction2;
                        carrying = true;
                    }
                }
            }
        }
        for (int idx = 0; idx < GameCanvas.countM; idx++) {
            if (GameCanvas.listM[idx] != this && GameCanvas.listM[idx].hasFlag(1) && overlaps(getBounds(), GameCanvas.listM[idx].getBounds())) {
                GameCanvas.listM[idx].setSpeed(0);
            }
        }
    }

    private void triggerPowerup() {
        if (overlaps(getBounds(), player.getBounds())) {
            dirOverride = data[2];
            player.setState(5);
        }
    }

    private void attachToPlayer() {
        flags &= ~0x00800000;
        activeInstance = this;
        if (player.currentSlot == 0 || player.currentSlot == 8) {
            posY = player.posY;
            // 2560 * 4 is 10240, which is 40 px ahead of the player along the slot's axis. Slots
            // other than 0, 4, 8 and 12 leave the position as it is.
            posX = player.posX + (player.currentSlot == 0 ? 1 : -1) * 2560 * 4;
        } else if (player.currentSlot == 4 || player.currentSlot == 12) {
            posX = player.posX;
            posY = player.posY + (player.currentSlot == 12 ? 1 : -1) * 2560 * 4;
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
                    flags &= ~0x00800000;
                    posY = -GameCanvas.camera.y - ((((GameCanvas.screenHeight << 4) / 22)<<7));
                    velY = 0;
                    subState = 1;
                }
            } else {
                posY = -GameCanvas.camera.y - ((((GameCanvas.screenHeight << 4) / 22)<<7)) + velY;
                // origin is a shared static array, overwritten before each spawn that receives it.
                origin[0] = posX;
                origin[1] = posY;
                new Actor(106, 21, (posX >> 8) - 5 + GameCanvas.nextRandom() % 10, (posY >> 8) + (((GameCanvas.screenHeight << 4) / 22) * 2 / 5), origin);
                // Falls faster each call by 7680 (30 px). It stops once below the player unless
                // flag 1 is set.
                velY += 7680;
                if (posY > player.posY && !hasFlag(1)) {
                    setState(0);
                }
            }
        } else if (state == 2) {
            // States 2 and 3 wait for keySprite and then rightPart to reach state 2 before the
            // final drop.
            if (keySprite.state == 2) {
                setState(3);
            }
        } else if (state == 3) {
            if (rightPart.state == 2) {
                setState(4);
            }
        } else if (state == 4) {
            posY = -GameCanvas.camera.y - ((((GameCanvas.screenHeight << 4) / 22)<<7)) + velY;
            velY += 7680;
            if (posY > player.posY && !hasFlag(1)) {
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
                nearby.setState(0);
                // The spawned kind 105 gets origin {0, 2}, placed at nearby's x and the player's
                // y.
                origin[0] = 0;
                origin[1] = 2;
                Actor other;
                if (overlaps((other = new Actor(105, 30, nearby.posX >> 8, player.posY >> 8, origin)).getBounds(), player.getBounds())) {
                    applyPenalty(2);
                }
                for (int idx = 0; idx < GameCanvas.countL; idx++) {
                    if (GameCanvas.cannonUnits[idx].hasFlag(1) && overlaps(other.getBounds(), GameCanvas.cannonUnits[idx].getBounds())) {
                        GameCanvas.cannonUnits[idx].setState(1);
                    }
                }
                // Moving to state 1 at once makes the strike fire a single time.
                state = 1;
                setAnimIndex(5);
            } else {
                // timer is above 0 here, so each call closes 1/timer of the remaining gap.
                posX += (nearby.posX - posX) / timer;
                posY += (nearby.posY - posY) / timer;
            }
            break;
        default:
            break;
        }
    }

}
