public final class Actor {
    public int posX;
    public int posY;
    public int animOffsetX;
    public int animOffsetY;
    public int layer;
    public int type;
    public int flags;
    public int variant;
    public int auxCounter;
    public int state;
    public int nextState;
    public int timer;
    public int health;
    public int initialOffset;
    public static int[] tempPoint = {0, 0};
    public static Actor selectedActor;
    public static Actor bossActor;
    public static Actor linkedActor;
    public static Actor spawnedActor;
    public static Actor anchorActor;
    public static Actor followTarget;
    public static Actor pendingActor;
    public static Actor carriedActor;
    public static boolean bossAttacking;
    public static boolean bossStunned;
    public static int bossPhase;
    public static int bossStep;
    public static int bossCounter;
    public static int bossDelay;
    public static int bossTicks;
    public static int bossHits;
    public static int bossTargetX = -1;
    public static int bossTargetY = -1;
    public static int bossScore = 0;
    public static int bossMode;
    public boolean engaged;
    public int chainMode;
    public int phaseCount;
    public int nextSlot;
    public int prevSlot;
    public int currentSlot;
    public int threshold;
    public int storedValue;
    public int storedCount;
    public static final short[][] thresholdTable = {{2500, 2800, 3100, 3500, 3900, 4400, 4400},
            {-2200, 0, 1000, 1500, 2200, 3300, 3800}};
    public static final short[][] rateTable = {{180, 180, 180, 175, 115, 85, 40}, {-196, 0, 213, 201, 120, 90, 42}};
    public Animation anim;
    public int animId;
    public int frame;
    public int frameTick;
    public int[] bounds;
    public int[] data;
    public Actor source;
    public Actor hitBy;
    public static boolean altMode;
    public static Actor player;
    public static Actor leftPartner;
    public static Actor rightPartner;
    public static Actor throwTarget;
    public static boolean bonusActive;
    public static boolean bonusShown;
    public static boolean specialReady = false;
    public static int globalCounter;
    public static int globalTimer;
    public static int handicap;
    public boolean comboActive;
    public boolean comboQueued;
    public static int hitStreak = 0;
    public static boolean bossDefeated;
    public static int stepScale = 1;
    public static int shakeX;
    public static int shakeY;
    public static int spawnCursor = 0;
    public static int spawnTimer = 0;
    private static int lastTileX = 0;
    private static int lastTileY = 0;
    private static int lastTileValue = 0;
    private static int tileCacheCount = 0;
    public int targetX;
    public int targetY;

    public final void place(int kind, int posX, int startY, boolean facingLeft, int option) {
        health = 100;
        if (Game.gameMode != 0 && Game.gameMode != 2 || Game.levelIndex == 12) {
            data[23] = 0;
        } else {
            data[23] = 100;
        }
        data[33] = 0;
        specialReady = false;
        Game.screenFlash = 0;
        state = 1;
        nextState = 0;
        flags &= ~0x20000;
        // Clears 0x20000000, the bit that makes updateAnimation hold the current frame, so the
        // placed actor animates again.
        flags &= 0xdfffffff;
        flags &= ~0x800000;
        if (type != 100 && type != 123) {
            if (facingLeft) {
                flags |= 1;
            } else {
                flags &= ~1;
            }
            setAnimation(0);
        } else {
            setMode(0);
            setSlot(option);
            // + binds tighter than &, so the slots wrap modulo 16. For option 0, next is 1 and
            // previous is 15. For option 15, next is 0 and previous is 14.
            nextSlot = option + 1 & 0xf;
            prevSlot = option + 15 & 0xf;
            currentSlot = option;
            engaged = false;
            data[36] = 0;
            phaseCount = 6;
            setPhase(0);
            initBoss();
        }
        source = null;
        this.posX = posX;
        posY = startY - 1792;
        if (kind == 18954) {
            Game.clampToMap = false;
            if (Game.savedState[0] == 0) {
                data[4] = 0;
                data[7] = 0;
                data[8] = 0;
                data[9] = 0;
                data[10] = 0;
                data[21] = 0;
                data[22] = 0;
                data[13] = 0;
                data[14] = 0;
                // altMode is set before the option bits are read, because bit 2 only grants
                // data[13] when altMode is off.
                altMode = Game.levelIndex == 2;
                data[6] = option;
                // When several bits are set, the last matching one decides data[5]. Option 3 gives
                // 2, and option 7 gives 4 with data[13] and data[14] also set.
                if ((option & 1) != 0) {
                    data[5] = 1;
                }
                if ((option & 2) != 0) {
                    if (!altMode) {
                        data[13] = 30;
                    }
                    data[5] = 2;
                }
                if ((option & 4) != 0) {
                    data[14] = 4;
                    data[5] = 4;
                }
                Game.levelTimer = 0;
                Game.levelScore = 0;
                // Settings are left untouched in demo mode.
                if (!Game.demoMode) {
                    Game.settings.setLevel(0);
                }
                Game.canRaiseLevel = true;
                handicap = 0;
                Game.stageProgress = 0;
            } else {
                // restore the player from the saved state
                data[5] = Game.savedState[1];
                data[6] = Game.savedState[2];
                data[13] = Game.savedState[3];
                data[14] = Game.savedState[4];
                data[15] = Game.savedState[5];
                Game.levelTimer = Game.savedState[9];
                Game.levelScore = Game.savedState[10];
                if (!Game.demoMode) {
                    Game.settings.setLevel(Game.savedState[11]);
                }
                // Same handicap rule as the level switch in case 1083: 50 only in game mode 1 at
                // level 1.
                if (Game.gameMode == 1 && Game.settings.level == 1) {
                    handicap = 50;
                } else {
                    handicap = 0;
                }
                Game.stageProgress = Game.savedState[12];
                altMode = Game.savedState[13] == 1;
                Game.canRaiseLevel = Game.savedState[14] == 1;
            }
            refreshStats();
        } else if (kind == 100 || kind == 123) {
            // With a saved state present, boss progress and the player position are restored. The
            // per-attempt counters and actor links are reset afterwards.
            if (Game.savedState[0] != 0) {
                bossPhase = Game.savedState[1];
                bossStep = Game.savedState[2];
                bossCounter = Game.savedState[3];
                bossDelay = Game.savedState[4];
                bossTicks = Game.savedState[5];
                bossHits = Game.savedState[6];
                bossTargetX = Game.savedState[7];
                bossTargetY = Game.savedState[8];
                bossScore = Game.savedState[9];
                bossMode = Game.savedState[10];
                player.posX = Game.savedState[11];
                player.posY = Game.savedState[12];
                bossHits = 0;
                pendingActor = null;
                if (bossActor != null) {
                    bossStunned = false;
                    bossTicks = 0;
                    bossAttacking = false;
                    carriedActor = null;
                }
            } else if (type == 123) {
                // Threshold is set only on a fresh start. A restored boss keeps its current
                // threshold. Type 123 uses 2800 and the others use thresholdTable[0][0], which is
                // 2500.
                threshold = 2800;
            } else {
                threshold = thresholdTable[0][0];
            }
            initialOffset = -100;
            bossHits = 0;
            bossDefeated = false;
            Game.levelTimer = 0;
            Game.levelScore = 0;
        }
        // The animation is chosen again here because data[5] is only known after the restore or
        // fresh-start branch. The call at 106 ran before it was set.
        if (type != 100 && type != 123) {
            if (data[5] == 2) {
                setAnimation(157);
            } else {
                setAnimation(0);
            }
        }
        // data[1..3] start at the placed position. update() later refreshes data[1] and data[2]
        // only in some states.
        data[1] = this.posX;
        data[2] = posY;
        data[3] = posY;
        Game.pendingEvent = -1;
        System.gc();
    }

    private void initFromParams(int[] params) {
        // All counters start at -1. updateAnimation returns early while frameTick is negative, so
        // nothing animates until an animation is set.
        frame = -1;
        animId = -1;
        frameTick = -1;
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
        variant = params[5];
        data[6] = params[6];
    }

    // picks the decimal digit of the value that belongs to the current difficulty
    private static int digitForDifficulty(int value) {
        if (Game.difficulty == 0) {
            return value % 10;
        }
        if (Game.difficulty == 1) {
            return value / 10 % 10;
        }
        return value / 100 % 10;
    }

    /**
     * Value 5 becomes 5, 50 or 500 for difficulty 0, 1 or higher.
     */
    private static int scaleForDifficulty(int value) {
        if (Game.difficulty == 0) {
            return value;
        }
        if (Game.difficulty == 1) {
            return value * 10;
        }
        return value * 100;
    }

    private static Animation animationAt(int index) {
        // Negative indices mean no animation.
        if (index < 0) {
            return null;
        }
        return Game.animations[index];
    }

    /**
     * The facing bit (flags & 1) swaps which key group counts as forward and which as back. The
     * back helpers use the mirrored test.
     */
    private boolean forwardPressed() {
        if ((flags & 1) == 0) {
            if ((Game.keysPressed & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((Game.keysPressed & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean backPressed() {
        if ((flags & 1) != 0) {
            if ((Game.keysPressed & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((Game.keysPressed & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean forwardHeld() {
        if ((flags & 1) == 0) {
            if ((Game.keysHeld & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((Game.keysHeld & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean backHeld() {
        if ((flags & 1) != 0) {
            if ((Game.keysHeld & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((Game.keysHeld & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    // a solid tile at (x, y) with empty tiles (6) above it and beside it
    private static boolean isLedge(int x, int nextX, int y, int upperY) {
        if (isSolid(tileAt(x, y)) && tileAt(x, upperY) == 6 && tileAt(nextX, y) == 6 && tileAt(nextX, upperY) == 6) {
            return true;
        }
        return false;
    }

    /**
     * Also needs the three tiles below nextX, rows y+1 to y+3, to be non-solid.
     */
    private static boolean isLedgeWithDrop(int x, int nextX, int y, int upperY) {
        if (isLedge(x, nextX, y, upperY) && !isSolid(tileAt(nextX, y + 1)) && !isSolid(tileAt(nextX, y + 2)) && !isSolid(tileAt(nextX, y + 3))) {
            return true;
        }
        return false;
    }

    public final void updateAnimation() {
        if (anim == null) {
            return;
        }
        if (frameTick < 0) {
            return;
        }
        if ((flags & 0x20000000) != 0) {
            return;
        }
        int duration;
        // A frame duration of 0 holds the current frame indefinitely.
        if ((duration = anim.frameDuration(animId, frame)) == 0) {
            return;
        }
        // frameTick is incremented before the compare. With duration 3, the frame advances on the
        // third call after a reset to 0.
        frameTick++;
        if (duration > frameTick) {
            return;
        }
        frameTick = 0;
        frame++;
        if (frame >= anim.frameCount(animId)) {
            // Wrapping back to frame 0 also drops any offsets the animation applied.
            frame = 0;
            animOffsetX = 0;
            animOffsetY = 0;
        }
        // With 0x2000000 set, each frame change is passed on through syncFrame. Player type sets
        // this bit in both branches at 411.
        if ((flags & 0x2000000) != 0) {
            syncFrame();
        }
    }

    public final void update() {
        if ((flags & 0x80000) != 0) {
            return;
        }
        timer--;
        // The 0x18000 bits are cleared at the start of every tick, so they last one tick unless
        // set again below, as at 413 and 442.
        flags &= ~0x18000;
        if (type == 18954) {
            // source is cleared after the trigger, so it fires once even though frame 4 may last
            // several ticks.
            if (source != null && source.type == 1044 && animId == 37 && frame == 4) {
                source.trigger(1);
                source = null;
            }
            // Holding stays only in states 0, 2 and 3, and any other state drops it.
            if (data[9] == 1 && state != 0 && state != 2 && state != 3) {
                setHolding(false);
            }
            if (Game.clampToMap) {
                if (posX < 4096 - Game.mapOffsetX) {
                    posX = 4096 - Game.mapOffsetX;
                }
                // Precedence makes this (((mapWidth << 4) / 22) - 16) << 8. For mapWidth 220: 3520
                // / 22 = 160, minus 16 gives 144, shifted gives 36864, minus mapOffsetX. The lower
                // bound is 4096 - mapOffsetX.
                if (posX > ((Game.mapWidth << 4) / 22 - 16 << 8) - Game.mapOffsetX) {
                    posX = ((Game.mapWidth << 4) / 22 - 16 << 8) - Game.mapOffsetX;
                }
                if (posY < 4096 - Game.mapOffsetY) {
                    posY = 4096 - Game.mapOffsetY;
                }
                if (posY > ((Game.mapHeight << 4) / 22 - 16 << 8) - Game.mapOffsetY) {
                    posY = ((Game.mapHeight << 4) / 22 - 16 << 8) - Game.mapOffsetY;
                }
            }
        }
        // Types with the 0x4000 bit set (18954, 19211, 19224 among those in the switch) take this
        // animation-driven branch while state is 0. Their switch cases below therefore run only in
        // other states.
        if ((type & 0x4000) != 0 && state == 0) {
            // frameTick is 0 only on the tick a frame begins, so each sound plays once per frame
            // rather than for its whole duration.
            if (frameTick == 0 && type == 18954) {
                if (animId == 50 && frame == 8 || animId == 60 && frame == 4 || animId == 144 && frame == 4 || animId == 152 && frame == 2
                        || animId == 154 && frame == 2) {
                    Game.playSound(15);
                }
                if (animId == 54 && frame == 3 || animId == 57 && frame == 3 || animId == 122 && frame == 3 || animId == 127 && frame == 3
                        || animId == 128 && frame == 4 || animId == 93 && frame == 4) {
                    Game.playSound(16);
                }
                if (animId == 59 && frame == 8 || animId == 61 && frame == 6 || animId == 127 && frame == 11 || animId == 167 && frame == 4) {
                    Game.playSound(17);
                }
            }
            if (type == 18954) {
                if (animId != 43 && animId != 45 && animId != 116 && animId != 117 && animId != 118 && animId != 111 && animId != 112 && animId != 113
                        && animId != 26 && animId != 143 && animId != 27) {
                    flags |= 0xc2018000;
                } else {
                    flags |= 0x2000000;
                }
            }
            if (type == 19224) {
                Game.screenFlash = 65535;
            }
            if (type == 18954 && animId == 166) {
                if ((Game.keysPressed & 0x4020) != 0) {
                    // Each press adds 8 while the timer loses 1 per tick, and 20 ends the hold.
                    // From 0 with a press on each of three ticks the timer goes 7, 14, then 21.
                    timer += 8;
                }
                if (timer >= 20) {
                    data[29] = 1;
                    setAnimationThen(167, 1);
                }
            }
            // A successful chain check ends the tick here, with both combo flags cleared.
            if (type == 18954 && (animId == 152 || animId == 153 || animId == 154) && checkChain(false, true, false)) {
                comboActive = false;
                comboQueued = false;
                return;
            }
            if (type == 18954 && animId == 173 && frame >= 3) {
                // Hits the thrown target once, passing flags with the facing bit flipped, then
                // clears it so later frames do not hit again.
                if (throwTarget != null) {
                    throwTarget.hit(10, flags ^ 1, 7);
                }
                throwTarget = null;
            }
            if (type == 19211) {
                flags |= 0x2008000;
            }
            if (comboActive && type == 18954) {
                if ((Game.keysPressed & 0x4020) != 0) {
                    comboQueued = true;
                }
                // The combo is abandoned if either existing partner has left its combo.
                if (leftPartner != null && !leftPartner.comboActive || rightPartner != null && !rightPartner.comboActive) {
                    state = 1;
                    nextState = 0;
                    comboActive = false;
                    comboQueued = false;
                    return;
                }
            }
            if (isAnimationDone()) {
                if (comboActive) {
                    int chainLocked = 0;
                    // Animation 154 ends the chain: no queued press can advance past it.
                    if (type == 18954 && animId == 154) {
                        chainLocked = 1;
                    }
                    if (chainLocked == 0) {
                        if (comboQueued) {
                            if (type == 18954) {
                                // A queued press moves on to the next animation id in sequence and
                                // keeps nextState.
                                setAnimationThen(animId + 1, nextState);
                            }
                            comboQueued = false;
                        } else {
                            comboActive = false;
                            if (type == 18954) {
                                // Only nextState 10 survives the end of a combo. Anything else
                                // returns to state 1.
                                if (nextState == 10) {
                                    state = nextState;
                                } else {
                                    state = 1;
                                }
                                nextState = 0;
                            }
                        }
                    } else {
                        comboActive = false;
                        if (nextState == 10) {
                            state = nextState;
                        } else {
                            state = 1;
                        }
                        nextState = 0;
                    }
                } else {
                    if (type == 19224) {
                        timer = 0;
                    }
                    state = nextState;
                    nextState = 0;
                }
            }
        } else {
            switch (type) {
                case 7:
                    updateType7();
                    break;
                case 8:
                    updateType8();
                    break;
                case 9:
                    updateType9();
                    break;
                case 14:
                    updateType14();
                    break;
                case 17:
                    updateType17();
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
                            setAnimation(14);
                            break;
                        }
                        if (animId == 9) {
                            if (overlaps(getBounds(), player.getBounds())) {
                                setAnimation(22);
                            }
                            break;
                        }
                        if (animId == 22 && !overlaps(getBounds(), player.getBounds())) {
                            setAnimation(9);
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
                    if (state == 2 && isAnimationDone()) {
                        Game.removeActor(this);
                        if (this == Game.cameraTarget) {
                            Game.cameraTarget = null;
                        }
                        break;
                    }
                    if (state == 3) {
                        // rolling sideways
                        layer = 2;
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
                        if (!isGround(tileAt(tileX, tileY + 1)) && !isGround(tileAt(tileX - 1, tileY + 1))) {
                            state = 4;
                            setAnimation(15);
                            break;
                        }
                        // Stops when its own tile or the tile ahead in the roll direction is
                        // solid.
                        if (!isSolid(tileAt(tileX, tileY)) && !isSolid(tileAt(tileX + step, tileY))) {
                            break;
                        }
                        state = 5;
                        setAnimation(16);
                        break;
                    }
                    if (state == 4) {
                        // falling
                        posY += 2048;
                        int tileX = posX + 2048 >> 12;
                        int tileY = posY >> 12;
                        if (isGround(tileAt(tileX, tileY + 1)) && isGround(tileAt(tileX - 1, tileY + 1))) {
                            state = 3;
                            setAnimation(14);
                        }
                        break;
                    }
                    if (state == 5 && isAnimationDone()) {
                        layer = 1;
                        state = 0;
                        setAnimation(15);
                    }
                    break;
                case 25:
                    updateType25();
                    break;
                case 28:
                    updateType28();
                    break;
                case 56:
                    updateType56();
                    break;
                case 100:
                    updateType100();
                    break;
                case 101:
                    updateType101();
                    break;
                case 102:
                    updateType102();
                    break;
                case 103:
                    updateType103();
                    break;
                case 104:
                    updateType104();
                    break;
                case 105:
                    updateType105();
                    break;
                case 106:
                    updateType106();
                    break;
                case 107:
                    updateType107();
                    break;
                case 108:
                    updateType108();
                    break;
                case 109:
                    updateType109();
                    break;
                case 110:
                    updateType110();
                    break;
                case 111:
                    updateType111();
                    break;
                case 112:
                    updateType112();
                    break;
                case 113:
                    updateType113();
                    break;
                case 114:
                    updateType114();
                    break;
                case 115:
                    if (isAnimationDone()) {
                        if (chainMode == 1) {
                            setAnimation(27);
                            break;
                        }
                        Game.removeActor(this);
                    }
                    break;
                case 116:
                    updateType116();
                    break;
                case 117:
                    if (isAnimationDone() && animId == 1) {
                        setAnimation(2);
                    }
                    break;
                case 118:
                    updateType118();
                    break;
                case 119:
                    updateType119();
                    break;
                case 120:
                    updateType120();
                    break;
                case 121:
                    updateType121();
                    break;
                case 122:
                    updateType122();
                    break;
                case 123:
                    updateType123();
                    break;
                case 124:
                    updateType124();
                    break;
                case 125:
                    updateType125();
                    break;
                case 126:
                    updateType126();
                    break;
                case 127:
                    updateType127();
                    break;
                case 128:
                    updateType128();
                    break;
                case 129:
                    updateType129();
                    break;
                case 130:
                    updateType130();
                    break;
                case 132:
                    // followTarget takes priority over anchorActor when both are set.
                    if (followTarget != null) {
                        posX = followTarget.posX;
                        posY = followTarget.posY;
                        break;
                    }
                    if (anchorActor != null) {
                        posX = anchorActor.posX;
                        posY = anchorActor.posY;
                    }
                    break;
                case 133:
                    updateType133();
                    break;
                case 1025:
                    updateType1025();
                    break;
                case 1026:
                    updateType1026();
                    break;
                case 1040:
                    updateType1040();
                    break;
                case 1042:
                    updateType1042();
                    break;
                case 1044:
                    updateType1044();
                    break;
                case 1045:
                    updateType1045();
                    break;
                case 1046:
                    updateType1046();
                    break;
                case 1050:
                    updateType1050();
                    break;
                case 1053:
                    updateType1053();
                    break;
                case 1076:
                    updateType1076();
                    break;
                case 1079:
                    updateType1079();
                    break;
                case 1081:
                    updateType1081();
                    break;
                case 1082:
                    if (animId == data[0]) {
                        if (overlaps(bounds, player.getBounds())) {
                            setAnimation(data[1]);
                        }
                        break;
                    }
                    if (animId == data[1] && isAnimationDone()) {
                        setAnimation(data[2]);
                    }
                    break;
                case 1083:
                    if (overlaps(bounds, player.getBounds())) {
                        int changed = 0;
                        int previousLevel = 0;
                        if (!Game.demoMode) {
                            previousLevel = Game.settings.level;
                        }
                        if (Game.levelIndex == 6) {
                            // Level 1 is never reached by stepping. Going down to 1 or below lands
                            // on 0, and going up to 1 lands on 2. Above 3 it is capped and further
                            // raising is disabled.
                            if (data[0] == 0) {
                                Game.settings.level--;
                                if (Game.settings.level <= 1) {
                                    Game.settings.level = 0;
                                }
                                Game.canRaiseLevel = true;
                            } else {
                                Game.settings.level++;
                                if (Game.settings.level == 1) {
                                    Game.settings.level = 2;
                                } else if (Game.settings.level > 3) {
                                    Game.canRaiseLevel = false;
                                    Game.settings.level = 3;
                                }
                            }
                        } else if (!Game.demoMode) {
                            Game.settings.level = data[0];
                        }
                        // In demo mode, changed stays 0, so none of the follow-up below runs.
                        if (!Game.demoMode) {
                            changed = previousLevel != Game.settings.level ? 1 : 0;
                        }
                        if (changed != 0) {
                            if (!Game.demoMode) {
                                Game.settings.setLevel(Game.settings.level);
                            }
                            Game.selectedColumn = -1;
                            Game.selectedRow = -1;
                            Game.setHighlight(-1, -1, -1, -1);
                            if (Game.gameMode == 1) {
                                if (Game.settings.level == 1) {
                                    handicap = 50;
                                } else {
                                    handicap = 0;
                                }
                                player.data[31] = 0;
                            }
                        }
                    }
                    break;
                case 17420:
                    updateType17420();
                    break;
                case 17421:
                    updateType17421();
                    break;
                case 18954:
                    updatePlayer();
                    // These per-tick slots are cleared after updatePlayer, so each starts at 0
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
                    updateRivalMovement();
                    updateRivalAction();
                    data[9] = 0;
                    data[10] = 0;
                    break;
                case 19224:
                    updateType19224();
                    break;
                default:
                    break;
            }
        }
        // The recorded position follows the actor except in states 0, 3 and 4. Type 19211 is also
        // tracked in state 3.
        if ((type == 18954 || type == 19211) && state != 4 && state != 0 && state != 3) {
            data[1] = posX;
            data[2] = posY;
        }
        if (type == 19211 && state == 3) {
            data[1] = posX;
            data[2] = posY;
        }
    }

    private void hit(int damage, int direction, int force) {
        int[] effectParams = {0, 0, 1};
        switch (type) {
            case 14:
                hitType14();
                return;
            case 23:
                if (state == 2) {
                    return;
                }
                // Charges caught by a type 7 actor whose source is type 19211 ignore the hit. This
                // reads hitBy.source without a null check.
                if (hitBy != null && hitBy.type == 7 && hitBy.source.type == 19211) {
                    return;
                }
                // A kill counts only when the hit came from something the player sourced, and not
                // from a type 28.
                if (hitBy != null && hitBy.source == player && hitBy.type != 28) {
                    Game.kills++;
                }
                Game.playSound(14);
                state = 2;
                flags |= 0x40000000;
                // widen the bounds to the blast radius
                bounds[0] -= 8192;
                bounds[1] -= 8192;
                bounds[2] += 8192;
                bounds[3] += 8192;
                for (int index = 0; index < Game.actorCount; index++) {
                    Actor other;
                    if ((other = Game.actors[index]).hasAttribute(1) && (other.type == 19211 || other.type == 1046) && overlaps(bounds, other.getBounds())) {
                        other.hitBy = null;
                        other.hit(100, posX < other.posX ? 0 : 1, 5);
                    } else if (other.type == 23 && other != this && other.state == 0 && overlaps(bounds, other.getBounds())) {
                        // A neighbouring idle charge is set to go off from state 1 after its timer
                        // of 5 runs down. It is not detonated in this loop, so chains do not
                        // recurse.
                        other.state = 1;
                        other.timer = 5;
                        other.flags |= 0x40000000;
                    } else if (other.type == 1045 && other.health > 0 && overlaps(bounds, other.getBounds())) {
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
                anim = Game.animations[2];
                Game.shakeScreen(16, 16);
                if (animId == 8) {
                    setAnimation(10);
                } else {
                    setAnimation(11);
                }
                flags |= 0x80000000;
                // Actors with attribute 4 keep the camera on the blast and return before the final
                // break.
                if (hasAttribute(4)) {
                    Game.cameraTarget = this;
                    return;
                }
                break;
            case 56:
                hitType56();
                return;
            case 1042:
            case 1053:
            case 1079:
            case 1081:
                trigger(0);
                break;
            case 1045:
                // In game modes 0 and 1 this type takes no damage and only spawns the hit effect.
                if (Game.gameMode != 0 && Game.gameMode != 1) {
                    health -= damage;
                    if (health <= 0) {
                        // Health is clamped at 0 before switching to state 3.
                        health = 0;
                        state = 3;
                        Game.playSound(22);
                    } else {
                        Game.playSound(21);
                        if (hitBy != null) {
                            new Actor(8, 2, posX >> 8, (hitBy.posY >> 8) + (Game.nextRandom() & 1), effectParams);
                        }
                        state = 6;
                    }
                    flags |= 0x40000000;
                    return;
                }
                new Actor(8, 2, posX >> 8, (hitBy.posY >> 8) + (Game.nextRandom() & 1), effectParams);
                return;
            case 1046:
                if (hitBy != null) {
                    new Actor(8, 2, posX >> 8, (hitBy.posY >> 8) + (Game.nextRandom() & 1), effectParams);
                }
                // Every hit advances this type by exactly one state.
                state++;
                return;
            case 18954:
                hitPlayer(damage, direction, force);
                return;
            case 19211:
                hitRival(damage, direction, force);
                return;
            case 19224:
                hitType19224(damage);
                return;
            default:
                break;
        }
    }
}
