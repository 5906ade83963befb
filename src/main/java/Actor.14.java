public final class Actor {

    public int posX;     // X position (fixed-point, 8 fractional bits)
    public int posY;     // Y position (fixed-point, 8 fractional bits)
    public int originX;
    public int kind;     // Actor type ID
    public int flags;    // Collision and state flags
    public int state;

    public static Actor focus;
    public static int targetY;

    public boolean dead;
    public int currentSlot;

    public int animIndex;     // Row index into speedTable
    public int speed;         // Movement speed
    public int velX;          // Horizontal velocity component
    public int velY;          // Vertical velocity component
    public int bounceTimer;
    public int dir;           // Facing index
    public int kickTimer;
    public int climbTimer;    // Column index into speedTable
    public int growTimer;     // Size
    public int height;        // Probe rect size
    public int layer;         // Horizontal collision extent
    public int baseHeight;    // Vertical collision extent

    // Speed thresholds per climbTimer step, one row per animIndex
    public static final short[][] speedTable = {
            {2500, 2800, 3100, 3500, 3900, 4400, 4400},
            {-2200, 0, 1000, 1500, 2200, 3300, 3800}
    };

    public int[] bounds;
    public int[] data;

    public static Actor player;

    public static boolean blocked;
    public static boolean dirty2;

    public static int collisionCount = 0;

    public static boolean carrying;

    // Centre of the probe rect that last hit, recorded for kind 100
    public static int cameraOffsetX;
    public static int cameraOffsetY;

    public static int[][] directionOffsets = {{0, -4, 4, -2, 2}, {-4, -2, -2, 4, 4}};

    private static final int[] cornerX = new int[3];   // Probe rect left edges
    private static final int[] cornerY = new int[3];   // Probe rect top edges
    private static int cornerCount = 0;              // Number of probe rects in use
    private static int halfWidth = 0;            // Half-width of a probe rect (fixed-point)
    private static int halfHeight = 0;            // Half-height of a probe rect (fixed-point)
    private static int stepX = 0;            // Full width  of a probe rect (fixed-point)
    private static int stepY = 0;            // Full height of a probe rect (fixed-point)
    private static int baseHeading = 0;            // Saved bounceTimer before angle adjustment

    private static final int[] hitBoxA = new int[4];
    private static final int[] hitBoxB = new int[4];
    // Wall overlaps found by the probe points: [0..1] along X, [2..3] along Y
    public static final int[] contactFlags = new int[4];

    // Last position without a tile hit
    public int extraX;
    public int extraY;

    // Snapshots bounceTimer, clears the wall-contact flags and lays out three probe rects along the facing direction
    public final void clearState() {
        baseHeading = bounceTimer;
        halfWidth = halfHeight = height / 2;
        // Clears 0x200 and 0x400, the X and Y wall-contact bits that checkTiles sets, so last
        // tick's walls don't block this tick.
        flags &= 0xfffff9ff;
        cornerCount = 3;

        int runPerPx = kind == 123 ? 10 : 3;
        int cosAngle = growTimer * GameCanvas.angleToDirection(256 - (dir * 16)) / runPerPx >> 8;
        int sinAngle = growTimer * GameCanvas.angleToDirectionIndex(256 - (dir * 16)) / 3 >> 8;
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

        stepX = halfWidth * 2;
        stepY = halfHeight * 2;
        int spriteShakeDelta = kind == 123 ? growTimer / 2 : 0;

        cornerX[0] = posX - halfWidth;
        cornerY[0] = posY + spriteShakeDelta - halfHeight;

        // Rects 1 and 2 sit the same distance ahead of and behind rect 0; a negative climbTimer
        // swaps which one is ahead.
        cornerX[1] = (climbTimer >= 0 ? posX + cosAngle : posX - cosAngle) - halfWidth;
        cornerY[1] = (climbTimer >= 0 ? posY + sinAngle : posY - sinAngle) + spriteShakeDelta - halfHeight;

        cornerX[2] = (climbTimer >= 0 ? posX - cosAngle : posX + cosAngle) - halfWidth;
        cornerY[2] = (climbTimer >= 0 ? posY - sinAngle : posY + sinAngle) + spriteShakeDelta - halfHeight;
    }


    /**
     * Probes tiles, and for the player or focus actor either backs off a hit or records the clear
     * position.
     */
    private boolean moveAndCheck(boolean writeFlags) {
        boolean ret = checkTiles(writeFlags);

        if (this == GameCanvas.player || this == focus) {
            if (ret) {  // hit
                // A dead player snaps back to the last position without a tile hit.
                if (this == GameCanvas.player && this.dead) {
                    posX = extraX;
                    posY = extraY;
                } else {
                    if (currentSlot == 8 || currentSlot == 0)
                        posY -= (posY - extraY > 0 ? 1 : -1) * (1 << 8 << 4);
                    else
                        if (currentSlot == 4 || currentSlot == 12)
                            posX -= (posX - extraX > 0 ? 1 : -1) * (1 << 8 << 4);
                    setDirection(currentSlot);

                    if (this == GameCanvas.player) GameCanvas.cooldownTicks = 5;
                }

                if (this == GameCanvas.player && kind != 123) {
                    applyPenalty(4);
                    carrying = true;
                }
            } else { extraX = posX; extraY = posY; }
        }

        if (ret && this.kind == 101) setSpeed(0);

        return ret;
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
            for (int i = 0; i < 4; i++) contactFlags[i] = 0;

            int dX = cornerX[corner] - cornerX[0];
            int dY = cornerY[corner] - cornerY[0];

            for (int step = 0; step < 4; step++) {
                // step 0..3 are the rect's four corners: step % 2 picks the right edge and step /
                // 2 picks the bottom edge.
                int pX = cornerX[corner] + ((step % 2) * (stepX));
                int pY = cornerY[corner] + ((step / 2) * (stepY));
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
                if (contactFlags[2 + (step % 2)] != 0)
                    contactFlags[2 + (step % 2)] = 0x0;
                else contactFlags[2 + (step % 2)] = hitDy;

                if (contactFlags[step / 2] != 0)
                    contactFlags[step / 2] = 0x0;
                else contactFlags[step / 2] = hitDx;
                cornerCastResult = 1;
                if (kind == 100) {
                    cameraOffsetX = cornerX[corner] + stepX / 2;
                    cameraOffsetY = cornerY[corner] + stepY / 2;
                }

                int sign = speed >= 0 ? 1 : -1;
                headingDelta += (step / 2) == 0 ? (dX * sign) / 2 : -(dX * sign) / 2;
                headingDelta += (step % 2) == 0 ? -(dY * sign) / 2 : (dY * sign) / 2;
            }
            if (cornerCastResult != 0) {

                //  Resolve Collision  //
                int overlapDx = Math.abs(contactFlags[0]) > Math.abs(contactFlags[1])
                        ? contactFlags[0] : contactFlags[1];
                int overlapDy = Math.abs(contactFlags[2]) > Math.abs(contactFlags[3])
                        ? contactFlags[2] : contactFlags[3];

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

                // Starts again from the heading saved in clearState, so repeated calls in one tick
                // never stack turns.
                bounceTimer = baseHeading;

                if (headingDelta != 0) {
                    // The kick has the size of speed and the sign of the summed turn. It is
                    // applied in full, then only a fifth of it is kept.
                    kickTimer = speed * (headingDelta >= 0 ? 1 : -1);

                    bounceTimer += kickTimer;

                    applyBounceTimer();

                    kickTimer /= 5;
                }

                if (cornerCount == 3 && kind != 122) {
                    int dirCos = GameCanvas.angleToDirection(256 - (dir * 16));
                    int dirSin = GameCanvas.angleToDirectionIndex(256 - (dir * 16));
                    speed = (((velY * dirSin + velX * dirCos) >> 8) * GameCanvas.speedScale) >> 8;
                }

                if (kind == 100) {
                    if (climbTimer > 0) {
                        // Walks climbTimer down to the first column whose threshold is at or below
                        // speed, stopping at 0. climbTimer must be at most 6. Row 0 with speed
                        // 3200 and climbTimer 5 goes 4400, 3900, 3500 and stops at 2 (3100).
                        while (climbTimer > 0) {
                            if (speedTable[animIndex][climbTimer] <= speed) break;
                            climbTimer--;
                        }
                    } else if (climbTimer < 0) climbTimer = 0;
                }

                flags |= 0x800;
                return true;
            }
        }

        flags &= 0xfffff7ff;
        return false;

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
        if (cornerCount == 3 && (speed == 0 && velX == 0 && velY == 0 && kickTimer == 0))
            return false;

        boolean ret = false;

        if (other == this) return ret;

        // Quick distance check on the mean of each actor's extent, capped by growTimer, before any
        // rect test.
        int distLimitX = (Math.min(growTimer, layer) + Math.min(other.growTimer, other.layer)) / 2;
        int distLimitY = (Math.min(growTimer, baseHeight) + Math.min(other.growTimer, other.baseHeight)) / 2;

        if (Math.abs(posX - other.posX) <= distLimitX && Math.abs(posY - other.posY) <= distLimitY) {
            int rectCount;
            int targetHeight;
            int targetWidth;

            // An other actor with 0x00400000 set is tested as three rects laid out along its
            // facing, as in clearState. Otherwise a single rect is used.
            if ((other.flags & 0x00400000) != 0) {
                rectCount = 3;

                int oP = other.growTimer * GameCanvas.angleToDirection(256 - (other.dir * 16)) / 3 >> 8;
                int oS = other.growTimer * GameCanvas.angleToDirectionIndex(256 - (other.dir * 16)) / 3 >> 8;
                int oHP = other.height / 2;
                int oHS = oHP;

                switch (dir % 8) {
                    case 2:
                    case 6:
                        oHP--;
                        oHS--;
                        break;
                    case 1:
                    case 7:
                        oHP--;
                        break;
                    case 3:
                    case 5:
                        oHS--;
                    default:
                }

                targetHeight = oHP * 2;
                targetWidth = oHS * 2;
                int spriteShake = other.kind == 123 ? player.growTimer / 2 : 0;

                hitBoxA[0] = other.posX - oHS;
                hitBoxB[0] = other.posY - oHP + spriteShake;

                hitBoxA[1] = (other.posX + oP) - oHS;
                hitBoxB[1] = (other.posY + oS) - oHP + spriteShake;

                hitBoxA[2] = (other.posX - oP) - oHS;
                hitBoxB[2] = (other.posY - oS) - oHP + spriteShake;
            } else {
                int[] conditionalBounds = getBounds();

                hitBoxB[0] = conditionalBounds[1];
                targetHeight = conditionalBounds[3] - conditionalBounds[1];

                hitBoxA[0] = conditionalBounds[0];
                targetWidth = conditionalBounds[2] - conditionalBounds[0];
                rectCount = 1;
            }

            // Both loops run from last to first. The first overlap ends both loops by setting i =
            // o = -1.
            for (int i = cornerCount - 1; i >= 0; --i) {
                int hitBoxALeft = cornerX[i];
                int hitBoxATop = cornerY[i];
                int hitBoxARight = hitBoxALeft + stepX;
                int hitBoxABottom = hitBoxATop + stepY;

                for (int o = rectCount - 1; o >= 0; --o) {
                    if (hitBoxA[o] <= hitBoxARight && hitBoxA[o] + targetWidth >= hitBoxALeft &&
                            hitBoxB[o] <= hitBoxABottom && hitBoxB[o] + targetHeight >= hitBoxATop) {

                        // ret becomes true only for a three-rect actor, yet with markFlags false
                        // any overlap returns true.
                        if (cornerCount == 3) {
                            ret = true;
                            if (kind == 100) {
                                cameraOffsetX = cornerX[i] + stepX / 2;
                                cameraOffsetY = cornerY[i] + stepY / 2;
                            }
                        }

                        if (!markFlags) return true;

                        // The faster actor is the one marked as hit.
                        if (speed >= other.speed) flags |= 0x800;
                        else other.flags |= 0x800;

                        if (rectCount == 3 && kind != 122) {
                            if (other.kind == 122 && (collisionCount != 0)) return ret;

                            int offsetX = cornerX[i] - hitBoxA[0];
                            int offsetY = hitBoxB[0] - cornerY[i];

                            // The offset is quartered when the other rect lies against the
                            // direction of motion on that axis.
                            if ((hitBoxA[o] - cornerX[i]) * velX < 0) offsetX /= 4;
                            if ((hitBoxB[o] - cornerY[i]) * velY < 0) offsetY /= 4;
                            int vel = (growTimer + other.growTimer) / 2;
                            int velAbsSum = Math.abs(velX) + Math.abs(velY);
                            int velocity = (velY * offsetX + velX * offsetY);

                            velocity = (velocity / vel);
                            if ((other.flags & 0x200) == 0 && (flags & 0x200) == 0)
                                other.kickTimer = velocity;
                            int aOffset_B = Math.abs(other.velX) + Math.abs(other.velY) + 1;

                            // Weights are velocity magnitudes shifted down 16 bits and floored at
                            // 1, so the ratios below never divide by zero. Weights 2 and 1 give
                            // weight_B_divA 50 and weight_A_divB 200.
                            int weight_A = (velAbsSum + 1) >> 8 >> 8;
                            int weight_B = aOffset_B >> 8 >> 8;

                            if (weight_A == 0) weight_A = 1;
                            if (weight_B == 0) weight_B = 1;

                            int weight_B_divA = (weight_B * 100 / weight_A);
                            int weight_A_divB = (weight_A * 100 / weight_B);

                            if ((other.flags & 0x200) != 0 || (flags & 0x200) != 0) {
                                velX = 0;
                                other.velX = 0;
                            } else {
                                boolean subXA = (hitBoxA[0] - cornerX[0]) * velX > 0;
                                if (subXA) {
                                    int velAbsAbs = Math.abs(velocity);
                                    int m = ((other.velX * weight_B_divA + this.velX * weight_A_divB) / (weight_B_divA + weight_A_divB));
                                    // Blends own velocity with the weighted mean by |velocity|
                                    // over velAbsSum + 1. The +1 keeps the divisor non-zero.
                                    m = (velX * velAbsAbs + m * (velAbsSum + 1 - velAbsAbs)) / (velAbsSum + 1);

                                    other.velX = m;
                                    velX = m;
                                }
                            }

                            if ((other.flags & 0x400) != 0 || (flags & 0x400) != 0) {
                                velY = 0;
                                other.velY = 0;
                            } else {
                                boolean subXB = (hitBoxB[0] - cornerY[0]) * velY > 0;
                                if (subXB) {
                                    int velABS = Math.abs(velocity);
                                    int m = ((other.velY * weight_B_divA + this.velY * weight_A_divB) / (weight_B_divA + weight_A_divB));
                                    m = (velY * velABS + m * ((velAbsSum + 1) - velABS)) / (velAbsSum + 1);
                                    other.velY = m;
                                    velY = m;
                                }
                            }

                            // Each speed is re-derived from its velocity projected on its own
                            // facing.
                            other.speed = (((other.velY * GameCanvas.angleToDirectionIndex(256 - (other.dir * 16))
                                    + other.velX * GameCanvas.angleToDirection(256 - (other.dir * 16))) >> 8) >> 8) * GameCanvas.speedScale;
                            speed = (((velY * GameCanvas.angleToDirectionIndex(256 - (dir * 16))
                                    + velX * GameCanvas.angleToDirection(256 - (dir * 16))) >> 8) >> 8) * GameCanvas.speedScale;

                            if (kind == 100) {
                                if (climbTimer > 0) {
                                    while (climbTimer > 0) {
                                        if (speedTable[animIndex][climbTimer] <= speed) break;
                                        climbTimer--;
                                    }
                                } else if (climbTimer < 0) climbTimer = 0;
                            }

                            // Penetration depth on each axis. The push goes along the smaller
                            // depth, with the other axis given the same size.
                            int offsetA = hitBoxA[o] >= hitBoxALeft ? -(hitBoxA[o] - hitBoxARight) : -(hitBoxA[o] + targetWidth - hitBoxALeft);
                            int xang = hitBoxB[o] >= hitBoxATop ? -(hitBoxB[o] - hitBoxABottom) : -(hitBoxB[o] + targetHeight - hitBoxATop);

                            int offsetABS = Math.abs(offsetA);
                            int xangABS = Math.abs(xang);
                            if (offsetABS <= xangABS) pushApart(other, offsetA, offsetABS * (xang >= 0 ? 1 : -1), weight_B_divA, weight_A_divB);
                            else pushApart(other, xangABS * (offsetA >= 0 ? 1 : -1), xang, weight_B_divA, weight_A_divB);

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
        return ret;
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
