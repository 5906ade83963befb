import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * These values are screen pixels. World units are pixels * 16 / 22, so 176 x 185 is 128 x 134
     * units.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 185;
    public static int backgroundOffsetY;
    public static int gameState;
    public static int gameSubState;
    public static int stateTicks = 0;
    public static Actor camera;
    public static Actor player;
    public static Actor cameraTarget;
    public static boolean settingEnabled = false;
    public static int pickupCount = 0;
    public static int deathTimer = 0;
    public static int tickCount;
    public static int[] commandArgs = new int[8];
    public static int unlockedLevel;
    public static int unlockedExtras;
    public static int difficulty;
    public static int levelIndex;
    public static int levelType;
    public static int hitCount;
    public static int shotCount;
    public static int missCount;
    public static int itemTotal;
    public static int itemsCollected;
    public static int remainingHealth;
    public static int deathCount;
    public static int[] levelHighScores = new int[14];
    public static byte[] highScoreSlots = new byte[14];
    public static int levelScore;
    public static int playerSlot;
    public static int[] levelTypes = {2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2};
    public static boolean newHighScore;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuTimer;
    public static int dialogIndex;
    public static int dialogLine;
    public static int dialogTimer;
    public static int messageId;
    public static int messageTimer;
    public static int hudState;
    public static int cameraFollowMode;
    public static long startTime;
    public static long pausedTime;
    public static long elapsedTime;
    public static int continuesUsed;
    public static Actor[] effectSlots;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] secondaryActors;
    public static int secondaryActorCount;
    public static Actor[] backgroundLayers;
    public static int layerCount;
    public static int overlayCount;
    public static boolean actorsRemoved;
    public static byte[] tileProperties;
    public static int mapWidth;
    public static int mapHeight;
    public static short[] tileLookup;
    public static byte[] tileMap;
    public static boolean scriptRunning;
    public static boolean scriptUpdatesAll;
    private static boolean newUnlock;
    public static boolean cameraScripted;
    public static boolean cameraFixedX;
    public static boolean cameraFixedY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int lookLeft;
    public static int lookRight;
    public static int lookUp;
    public static int lookDown;
    public static Graphics backgroundGraphics;
    public static int lastTileY;
    public static int lastTileX;
    public static int lastScrollY;
    public static int lastScrollX;
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;
    public static int scrollX;
    public static int scrollY;
    public static int frameCounter;

    // Computes the score of the finished level, stores high scores and unlocks, then moves on to the next level.
    private static void finishLevel() {
        // Level 12's accuracy term always divides by 1 + missCount. For every other non-type-5
        // level, shotCount + missCount must be nonzero by now, or the division below throws.
        if (levelIndex == 12) {
            shotCount = 1;
        }
        // Health counts only on deathless type 3, 4 and 5 levels. Otherwise remainingHealth keeps
        // whatever value it already had.
        if ((levelType == 3 || levelType == 4 || levelType == 5) && deathCount == 0) {
            remainingHealth = player.health;
        }
        if (levelType == 5) {
            // The cast binds to elapsedTime before the division, so the time costs 10 points per
            // whole second. Example: levelIndex 11, 120 s, no continues, health 5, no deaths gives
            // 12000 + 10000 - 1200 + 10000 + 1500 = 32300.
            levelScore = 1000 * (1 + levelIndex) + 10000 - (int) elapsedTime / 1000 * 10 + 10000 - continuesUsed * 200 + 300 * remainingHealth - 2000 * deathCount;
        } else {
            levelScore = 1000 * (1 + levelIndex) + 10000 * hitCount / (shotCount + missCount) + 300 * remainingHealth - 2000 * deathCount;
        }
        // Types 3 and 4 get no item bonus. Other types get up to 20000 in proportion to items
        // collected, and a level with no items gives the full 20000 unless it is type 5.
        if (levelType != 3 && levelType != 4) {
            if (itemTotal > 0) {
                levelScore += 20000 * itemsCollected / itemTotal;
            } else if (levelType != 5) {
                levelScore += 20000;
            }
        } else {
            levelScore += 0;
        }
        if (levelScore < 0) {
            levelScore = 0;
        }
        // Clamping to zero happens before this scaling. Difficulty 0 keeps the score, 1 multiplies
        // it by 1.5 and 2 doubles it, so 32300 becomes 48450 on difficulty 1.
        levelScore = levelScore * (difficulty + 2) / 2;
        if (levelScore > levelHighScores[levelIndex]) {
            levelHighScores[levelIndex] = levelScore;
            highScoreSlots[levelIndex] = (byte) playerSlot;
            newHighScore = true;
        } else {
            newHighScore = false;
        }
        // The next level becomes playable, but the value never goes past 13.
        if (unlockedLevel <= levelIndex + 1) {
            unlockedLevel = levelIndex + 2;
        }
        if (unlockedLevel > 13) {
            unlockedLevel = 13;
        }
        if (levelIndex == 12) {
            levelIndex = 0;
            newUnlock = false;
            if (difficulty == 0 && unlockedExtras < 26) {
                unlockedExtras = 26;
                newUnlock = true;
            } else if (difficulty == 1 && unlockedExtras < 39) {
                unlockedExtras = 39;
                newUnlock = true;
            }
        } else {
            levelIndex++;
        }
        // levelType must be updated from the new index before loadLevel runs. Level 12 wraps back
        // to 0, so levelTypes needs an entry for every index from 0 to 12.
        levelType = levelTypes[levelIndex];
        loadLevel(true);
        gameState = 19;
        stateTicks = 0;
    }

    private static void releaseFreeze() {
        if (Actor.frozen) {
            Actor.unfreeze();
            player.advance();
            if (player.data[5] == 2) {
                player.setAnimation(157);
            } else {
                player.setAnimation(0);
            }
            player.state = 1;
        }
    }

    private static void beginCameraPan() {
        if (player.animIndex2 != 43 && player.animIndex2 != 45 && player.animIndex2 != 47 && player.animIndex2 != 44) {
            player.advance();
            player.state = 1;
            if ((player.flags & 0x20000) == 0) {
                if (player.data[5] == 2) {
                    player.setAnimation(157);
                } else {
                    player.setAnimation(0);
                }
            } else if (player.data[5] == 2) {
                player.setAnimation(160);
            } else {
                player.setAnimation(5);
            }
        } else {
            player.state = 4;
            player.setAnimation(29);
            player.data[4] = 0;
        }
        // This clears bit 29 of the player flags.
        player.flags &= 0xDFFFFFFF;

        if (hudState == 0 || hudState == 3) {
            hudState = 1;
        }

        // Dropping the target and recomputing the camera lets the pan start from where following
        // the player would put it.
        if (cameraTarget != null) {
            cameraTarget = null;
            updateCamera(false);
            camera.x = scrollX;
            camera.y = scrollY;
        }
        cameraTargetX = -camera.x;
        // This puts the player 2/3 of the way down the screen, 89 of 134 units with the default
        // height. x stays where it is.
        cameraTargetY = player.y - (2 * ((screenHeight << 4) / 22) / 3 << 8);
        camera.y = -cameraTargetY;
        cameraScripted = true;
    }

    // axis 0 fixes the camera's x target, axis 1 its y target.
    public static void setCameraTarget(int axis, int value) {
        if (axis == 0) {
            cameraTargetX = value;
            cameraFixedX = true;
            cameraFixedY = false;
            return;
        }
        if (axis == 1) {
            cameraTargetY = value;
            cameraFixedY = true;
            cameraFixedX = false;
        }
    }

    private static void updateActors() {
        actorsRemoved = false;
        if (!Actor.frozen) {
            tickCount++;
        }
        if (scriptRunning) {
            updateScript();
        }
        if (deathTimer > 0 && !scriptRunning && player.health > 0) {
            deathTimer--;
        }
        // This fires even on a frame where the countdown did not tick. Setting the timer to -1
        // stops it from firing again, and the early return skips every actor update this frame.
        if (deathTimer == 1) {
            player.health = 0;
            runCommand(251, 3);
            deathTimer = -1;
            return;
        }
        if (scriptRunning && (levelType == 3 || levelType == 4 || levelType == 5)) {
            return;
        }
        if (player.kind == 100 || player.kind == 123) {
            if (Actor.introCountdown != 0 && player.kind == 123) {
                if (Actor.introCountdown == 36) {
                    Actor.boss.triggerEffect(4);
                }
                if (--Actor.introCountdown == 0) {
                    player.setTimer(2800);
                    Actor.boss.setTimer(2800);
                    if (Actor.boss.health <= 50) {
                        Actor.eventTarget.signal(2);
                    }
                    // Restarting the clock here keeps the intro out of the elapsed time that
                    // finishLevel scores.
                    startTime = System.currentTimeMillis();
                    pausedTime = 0L;
                }
            }
            // The marker exists only while the player's timer sits at exactly 3200.
            if (player.kind == 123 && player.timer == 3200 && Actor.bossMarker == null) {
                Actor.bossMarker = new Actor(130, 27, player.x >> 8, player.y >> 8, null);
            } else if (player.kind == 123 && player.timer != 3200 && Actor.bossMarker != null) {
                removeActor(Actor.bossMarker);
                Actor.bossMarker = null;
            }
            updateSpecialMode();
            player.clearState();
        }

        // Kinds 7 and 28 run in their own earlier pass, so they have updated before any other
        // actor runs in the same frame.
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if (((actor = actors[i]).kind == 7 || actor.kind == 28) && (actor.flags & 0x80000) == 0
                    && ((actor.flags & 0x40000000) != 0 || actor.hasFlag(1))) {
                actor.runFrame();
            }
        }

        // While frozen, only some kinds keep running every frame; the rest run every third frame.
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            // Flag 0x80000 marks an actor for removal. While frozen, the listed kinds keep
            // running, and kind 19211 keeps running only in states 0, 2 and 3.
            if ((actor = actors[i]).kind != 7 && actor.kind != 28 && (actor.flags & 0x80000) == 0 && (!Actor.frozen || abs(frameCounter) % 3 == 0
                    || actor.kind == 18954 || actor.kind == 8 || actor.kind == 23 || actor.kind == 1050 || actor.kind == 1046 || actor.kind == 1045
                    || actor.kind == 25 || actor.kind == 19211 && (actor.state == 3 || actor.state == 2 || actor.state == 0))
                    && (!scriptRunning || scriptUpdatesAll || actor.kind != 18954)) {
                if ((actor.flags & 0x40000000) == 0 && !actor.hasFlag(1)) {
                    // An inactive 19211 actor gives up its light once, and -1 in data[33] means it
                    // holds none.
                    if (actor.kind == 19211 && !actor.hasFlag(4) && actor.data[33] != -1) {
                        removeLight(actor.data[33]);
                        actor.data[33] = -1;
                    }
                } else {
                    actor.runFrame();
                }
            }
        }

        // Compact both lists, dropping actors marked as removed.
        if (actorsRemoved) {
            // The compaction is in place and keeps order, and it nulls every slot past the new
            // count. Every slot below a count must be non-null.
            int kept = 0;
            for (int i = 0; i < actorCount; i++) {
                if ((actors[i].flags & 0x80000) != 0) {
                    actors[i] = null;
                } else {
                    if (kept != i) {
                        actors[kept] = actors[i];
                        actors[i] = null;
                    }
                    kept++;
                }
            }
            actorCount = kept;
            int keptSecondary = 0;
            for (int i = 0; i < secondaryActorCount; i++) {
                if ((secondaryActors[i].flags & 0x80000) != 0) {
                    secondaryActors[i] = null;
                } else {
                    if (keptSecondary != i) {
                        secondaryActors[keptSecondary] = secondaryActors[i];
                        secondaryActors[i] = null;
                    }
                    keptSecondary++;
                }
            }
            secondaryActorCount = keptSecondary;
        }
    }

    private static void updateCamera(boolean smooth) {
        if (cameraScripted) {
            // 1024 is 4 world units, so the scripted camera eases 4 units per call on each axis,
            // then snaps once within that distance.
            if (abs(scrollX + cameraTargetX) > 1024) {
                if (scrollX < -cameraTargetX) {
                    scrollX += 1024;
                } else {
                    scrollX -= 1024;
                }
            } else {
                scrollX = -cameraTargetX;
            }
            if (abs(scrollY + cameraTargetY) > 1024) {
                if (scrollY < -cameraTargetY) {
                    scrollY += 1024;
                    return;
                }
                scrollY -= 1024;
                return;
            }
            scrollY = -cameraTargetY;
            return;
        }
        if (scriptRunning) {
            return;
        }
        if (player.kind != 100 && player.kind != 123) {
            if (!cameraScripted && cameraTarget != null && cameraFollowMode < 0) {
                // Both branches below put the target at the centre of the screen: half of the
                // 128-unit width is 64 << 8.
                if (abs(cameraTarget.x - (-scrollX + ((screenWidth << 4) / 22 << 7))) > 0) {
                    if (cameraTarget.x < -scrollX + ((screenWidth << 4) / 22 << 7)) {
                        scrollX = -(cameraTarget.x - ((screenWidth << 4) / 22 << 7));
                    } else {
                        scrollX = -(cameraTarget.x + ((screenWidth << 4) / 22 << 7) - ((screenWidth << 4) / 22 << 8));
                    }
                }
                if (abs(cameraTarget.y - (-scrollY + ((screenHeight << 4) / 22 << 7))) > 0) {
                    scrollY = -(cameraTarget.y - ((screenHeight << 4) / 22 << 7));
                    return;
                }
            } else {
                Actor target = player;
                // When smooth is set, the clamp below limits each axis to one tile (16 units,
                // 4096) of movement per call.
                int minX = scrollX - 4096;
                int maxX = scrollX + 4096;
                int minY = scrollY - 4096;
                int maxY = scrollY + 4096;
                if (target.animIndex != 3 && target.animIndex2 != 3 && target.animIndex != 158 && target.animIndex2 != 158) {
                    if (player.animIndex2 == 101) {
                        // With the default width, both facing directions place the player 64 units
                        // from the left edge.
                        scrollX = -target.x + ((target.flags & 1) == 0 ? 16384 : (screenWidth << 4) / 22 - 64 << 8);
                    } else if (Actor.leftBlocker != null && Actor.rightBlocker != null) {
                        // two blockers present: centre on the player
                        scrollX = -target.x + ((screenWidth << 4) / 22 / 2 << 8);
                    } else if (Actor.leftBlocker != null && Math.abs(Actor.leftBlocker.x - target.x) < ((screenWidth << 4) / 22 * 4 << 8) / 5) {
                        // A single blocker within 4/5 of a screen width centres the view on the
                        // midpoint between it and the player.
                        scrollX = -((target.x + Actor.leftBlocker.x) / 2 - ((screenWidth << 4) / 22 / 2 << 8));
                    } else if (Actor.rightBlocker != null && Math.abs(Actor.rightBlocker.x - target.x) < ((screenWidth << 4) / 22 * 4 << 8) / 5) {
                        scrollX = -((target.x + Actor.rightBlocker.x) / 2 - ((screenWidth << 4) / 22 / 2 << 8));
                    } else if (target.state != 6 && target.state != 11) {
                        // State 1 inside the middle two thirds of the screen leaves x unchanged,
                        // giving a dead zone. Otherwise the view leads the facing side, putting
                        // the player at 42 or 85 of 128 units.
                        if (target.state != 1 || scrollX + target.x <= (screenWidth << 4) / 22 / 6 << 8
                                || scrollX + target.x >= (screenWidth << 4) / 22 * 5 / 6 << 8
                                || scrollY + target.y <= (screenHeight << 4) / 22 / 6 << 8
                                || scrollY + target.y >= (screenHeight << 4) / 22 * 5 / 6 << 8) {
                            // look ahead in the facing direction
                            scrollX = -target.x
                                    + ((target.flags & 1) == 0 ? (screenWidth << 4) / 22 / 3 << 8 : 2 * ((screenWidth << 4) / 22) / 3 << 8);
                        }
                    } else {
                        scrollX = -target.x + ((screenWidth << 4) / 22 / 2 << 8);
                    }
                }
                // y always keeps the player 2/3 of the way down before any look offset is added.
                scrollY = -target.y + (2 * ((screenHeight << 4) / 22) / 3 << 8);
                if (!cameraScripted && player.health <= 0) {
                    scrollX = -target.x + ((screenWidth << 4) / 22 / 2 << 8);
                }
                if (target.animIndex == 3 || target.animIndex2 == 3) {
                    lookLeft = 0;
                    lookRight = 0;
                }
                // The look offsets ramp in over six steps. Left, right and down reach 12288 (3
                // tiles) and up reaches 4096 (1 tile), so lookLeft 3 shifts the view by 6144.
                scrollX += lookLeft < 6 ? 12288 * lookLeft / 6 : 12288;
                scrollX -= lookRight < 6 ? 12288 * lookRight / 6 : 12288;
                scrollY += lookUp < 6 ? 4096 * lookUp / 6 : 4096;
                scrollY -= lookDown < 6 ? 12288 * lookDown / 6 : 12288;
                if (smooth) {
                    if (scrollX > maxX) {
                        scrollX = maxX;
                    } else if (scrollX < minX) {
                        scrollX = minX;
                    }
                    if (scrollY > maxY) {
                        scrollY = maxY;
                        return;
                    }
                    if (scrollY < minY) {
                        scrollY = minY;
                    }
                }
            }
            return;
        }

        // The velocity is scaled by 100/256, so a velX of 512 lets the camera move 200 + 1024 per
        // call.
        int speedX = player.velX * 100 >> 8;
        int speedY = player.velY * 100 >> 8;
        int padding = 0;
        int desiredX;
        if (!cameraFixedX) {
            // Directions 15, 0 and 1 place the player 1/7 across the screen. Directions 7 to 9
            // place it 6/7 across, and any other direction centres it.
            if (player.dir != 15 && player.dir != 1 && player.dir != 0) {
                if (player.dir >= 7 && player.dir <= 9) {
                    desiredX = -player.x + ((screenWidth << 4) / 22 * 6 / 7 << 8);
                } else {
                    desiredX = -player.x + ((screenWidth << 4) / 22 / 2 << 8);
                }
            } else {
                desiredX = -player.x + ((screenWidth << 4) / 22 / 7 << 8);
            }
        } else {
            desiredX = -cameraTargetX;
        }
        if (abs(scrollX - desiredX) > abs(speedX) + 1024 && smooth && Actor.introCountdown < 32) {
            if (scrollX < desiredX) {
                scrollX += abs(speedX) + 1024;
            } else {
                scrollX -= abs(speedX) + 1024;
            }
        } else {
            int shakeOffset = 0;
            // screen shake during the start of the countdown
            if (Actor.introCountdown > 32) {
                // Once the countdown passes 32, x snaps with an offset of 3840 (15 world units)
                // that alternates sign each tick, and smooth is cleared, so y snaps too. At
                // exactly 32 x snaps with no offset, because the catch-up branch needs a countdown
                // below 32.
                shakeOffset = Actor.introCountdown % 2 >= 1 ? 3840 : -3840;
                smooth = false;
            }
            scrollX = desiredX + shakeOffset;
        }
        int desiredY;
        if (!cameraFixedY) {
            if (player.dir >= 3 && player.dir <= 5) {
                desiredY = -player.y + ((screenHeight << 4) / 22 * 6 / 7 << 8);
            } else if (levelIndex == 8 && player.dir >= 11 && player.dir <= 13) {
                desiredY = -player.y + ((screenHeight << 4) / 22 / 7 << 8);
            } else {
                desiredY = -player.y + ((screenHeight << 4) / 22 / 2 << 8);
            }
        } else {
            desiredY = -cameraTargetY;
        }
        if (abs(scrollY - desiredY) > abs(speedY) + 1024 && smooth) {
            if (scrollY < desiredY) {
                scrollY += abs(speedY) + 1024;
                return;
            }
            scrollY -= abs(speedY) + 1024;
            return;
        }
        scrollY = desiredY;
    }

    private static void tickActors() {
        for (int i = 0; i < 96; i++) {
            Actor actor;
            if ((actor = effectSlots[i]) != null && actor.hasFlag(1)) {
                actor.tickActor();
            }
        }
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            // While frozen, kind 19211 is skipped when it is finished in state 0, and kind 1042
            // ticks only when unfinished and on every third frame.
            if ((((actor = actors[i]).flags & 0x40000000) != 0 || actor.hasFlag(1) || scriptRunning) && (!Actor.frozen || (actor.kind != 19211
                    || (!actor.isFinished() || actors[i].state != 0) && (abs(frameCounter) % 3 == 0 || actor.state == 3 || actor.state == 2 || actor.state == 0))
                    && (actor.kind != 1042 || !actor.isFinished() && abs(frameCounter) % 3 == 0))) {
                actor.tickActor();
            }
        }
    }

    // Returns the property of the tile at (tx, ty), 0 for unmapped tiles and -1 outside the map.
    public static int getTileProperty(int tx, int ty) {
        if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
            // Level types 0, 1, 3 and 5 ignore the top bit of a tile byte and check the index
            // against tileLookup. Other types index tileLookup with the full unsigned byte.
            if (levelType != 3 && levelType != 0 && levelType != 1 && levelType != 5 || (tileMap[tx + ty * mapWidth] & 0x7f) < tileLookup.length) {
                int unused = 0;
                short index;
                if (levelType != 3 && levelType != 0 && levelType != 1 && levelType != 5) {
                    index = tileLookup[tileMap[tx + ty * mapWidth] & 0xff];
                } else {
                    index = tileLookup[tileMap[tx + ty * mapWidth] & 0x7f];
                }
                if (index < 0) {
                    return 0;
                }
                return tileProperties[index];
            }
            return 0;
        }
        return -1;
    }

    public static void setDirtyRect(int left, int top, int right, int bottom) {
        dirtyLeft = left;
        dirtyTop = top;
        dirtyRight = right;
        dirtyBottom = bottom;
    }

    // Redraws only the tile rows and columns that scrolled into the 12x14 tile background buffer.
    private static void scrollBackground(int newScrollX, int newScrollY) {
        // The arguments are world units, where 16 units make one tile of 22 pixels, and the buffer
        // holds a 12x14 tile window.
        int tileX = newScrollX >> 4;
        int tileY = newScrollY >> 4;
        int prevTileX = lastScrollX >> 4;
        int prevTileY = lastScrollY >> 4;
        if (dirtyLeft != -1) {
            // The dirty rectangle is clipped to the visible tile window. One that misses the
            // window entirely is dropped.
            if (Actor.rectsOverlap(dirtyLeft, dirtyRight, dirtyTop, dirtyBottom, tileX, tileX + 12, tileY, tileY + 14)) {
                if (dirtyLeft < tileX) {
                    dirtyLeft = tileX;
                }
                if (dirtyTop < tileY) {
                    dirtyTop = tileY;
                }
                if (dirtyRight > tileX + 12) {
                    dirtyRight = tileX + 12;
                }
                if (dirtyBottom > tileY + 14) {
                    dirtyBottom = tileY + 14;
                }
                drawTiles(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
            } else {
                dirtyLeft = -1;
            }
        }
        if (dirtyLeft == -1 && tileX == lastTileX && tileY == lastTileY) {
            lastScrollX = newScrollX;
            lastScrollY = newScrollY;
            return;
        }
        // The first call, or a jump of a whole buffer width or height, redraws the entire window.
        if (lastTileX == -1 && lastTileY == -1 || abs(tileX - prevTileX) >= 12 || abs(tileY - prevTileY) >= 14) {
            drawTiles(tileX, tileY, tileX + 12, tileY + 14);
        } else {
            int baseX = newScrollX >= lastScrollX ? prevTileX : tileX;
            int baseY = newScrollY >= lastScrollY ? prevTileY : tileY;
            int otherX = tileX + prevTileX - baseX;
            int otherY = tileY + prevTileY - baseY;
            int columnLeft;
            int columnRight = (columnLeft = lastScrollX < newScrollX ? baseX + 12 : baseX) - baseX + otherX;
            // When the tile column did not change but the scroll did, the edge column toward the
            // movement is redrawn, so the strip is never empty.
            if (columnLeft == columnRight) {
                if (newScrollX > lastScrollX) {
                    columnLeft--;
                } else if (newScrollX < lastScrollX) {
                    columnRight++;
                }
            }
            int columnTop;
            int columnBottom = columnTop = lastScrollY <= newScrollY ? otherY : baseY;
            drawTiles(columnLeft, columnTop, columnRight, columnBottom + 14);
            int rowLeft = otherX;
            int rowRight = baseX + 12;
            int rowTop = lastScrollY < newScrollY ? baseY + 14 : baseY;
            int rowBottom = lastScrollY < newScrollY ? otherY + 14 : otherY;
            if (rowTop == rowBottom) {
                if (newScrollY > lastScrollY) {
                    rowTop--;
                } else if (newScrollY < lastScrollY) {
                    rowBottom++;
                }
            }
            drawTiles(rowLeft, rowTop, rowRight, rowBottom);
        }
        lastTileX = tileX;
        lastTileY = tileY;
        lastScrollX = newScrollX;
        lastScrollY = newScrollY;
        if (layerCount > 0 || overlayCount > 0) {
            // Each tile sits at (tx*22 % 264, ty*22 % 308) in the buffer, so the layers are
            // painted in four parts around the wrap point.
            int wrapX = tileX * 22 % 264;
            int wrapY = tileY * 22 % 308;
            drawLayersRegion(0, 0, wrapX, wrapY, wrapX - 264, wrapY - 308);
            drawLayersRegion(wrapX, 0, 264 - wrapX, wrapY, wrapX, wrapY - 308);
            drawLayersRegion(0, wrapY, wrapX, 308 - wrapY, wrapX - 264, wrapY);
            drawLayersRegion(wrapX, wrapY, 264 - wrapX, 308 - wrapY, wrapX, wrapY);
        }
    }

    private static void drawTiles(int left, int top, int right, int bottom) {
        // Only the right and bottom edges are clamped to the map, so left and top must already be
        // non-negative.
        if (right > mapWidth) {
            right = mapWidth;
        }
        if (bottom > mapHeight) {
            bottom = mapHeight;
        }
        if (left != right && top != bottom) {
            // The clip is reset because drawLayersRegion can leave a narrower clip on the same
            // Graphics.
            backgroundGraphics.setClip(0, 0, 264, 308);
            for (int tx = left; tx < right; tx++) {
                for (int ty = top; ty < bottom; ty++) {
                    int index = tx + ty * mapWidth;
                    int px = tx * 22 % 264;
                    int py = ty * 22 % 308;
                    drawTile(backgroundGraphics, index, px, py);
                }
            }
            for (int i = 0; i < layerCount; i++) {
                backgroundLayers[i].redrawTiles(left, top, right, bottom);
            }
            return;
        }
    }

    private static void drawLayersRegion(int clipX, int clipY, int clipWidth, int clipHeight, int offsetX, int offsetY) {
        if (clipWidth > 0 && clipHeight > 0) {
            backgroundGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            int savedX = camera.x;
            int savedY = camera.y;
            // The buffer pixel offset becomes fixed-point world units, pixels * 16 / 22 << 8. The
            // caller's camera is restored afterwards.
            camera.x = -(lastTileX << 12) + ((offsetX - 0 << 4) / 22 << 8);
            camera.y = -(lastTileY << 12) + ((offsetY - 0 << 4) / 22 << 8);
            for (int i = 0; i < layerCount; i++) {
                if (backgroundLayers[i].hasFlag(8)) {
                    backgroundLayers[i].paint(backgroundGraphics);
                }
            }
            camera.x = savedX;
            camera.y = savedY;
            return;
        }
    }

    // Draws the wrapping 264x308 background buffer in four parts.
    private static void drawBackground() {
        // Fixed-point world units become buffer pixels. A camera.x of -4096 (one tile) gives wrapX
        // 22, and the result stays within 0..263 only while camera.x is not positive.
        int wrapX = -(camera.x * 22 >> 4 >> 8) % 264;
        int wrapY = -((camera.y + backgroundOffsetY) * 22 >> 4 >> 8) % 308;
        int firstWidth = 264 - wrapX;
        int secondWidth = 264 - firstWidth;
        int firstHeight = 308 - wrapY;
        int secondHeight = 308 - firstHeight;
        drawBackgroundRegion(0, 0, firstWidth, firstHeight, 0 - wrapX, 0 - wrapY);
        drawBackgroundRegion(0 + firstWidth, 0, secondWidth, firstHeight, 0 + firstWidth, 0 - wrapY);
        drawBackgroundRegion(0, 0 + firstHeight, firstWidth, secondHeight, 0 - wrapX, 0 + firstHeight);
        drawBackgroundRegion(0 + firstWidth, 0 + firstHeight, secondWidth, secondHeight, 0 + firstWidth, 0 + firstHeight);
    }
}
