public final class Actor {
  private static final int FLAG_MOVEMENT_MORE = 0x1000;
  private static final int FLAG_ANCHORED = 0x200000;
  private static final int FLAG_INVISIBLE = 0x800000;

  private static final int TYPE_FINISH = 100;
  private static final int TYPE_FAN_BASE = 123;

  public int posX;
  public int posY;
  public int originX;
  public int mode;
  public int kind;
  public int flags;
  public int frame;
  public int direction2;
  public int state;
  public int subState;
  public int timer;
  public int health;
  public int cooldown;
  public boolean anchored;
  public int arg;
  public int bandLow;
  public int bandHigh;
  public int currentSlot;
  public int animIndex;
  public int speed;
  public int velX;
  public int velY;
  public int bounceTimer;
  public int dir;
  public int kickTimer;
  public int climbTimer;
  public int growTimer;
  public int height;
  public int layer;
  public int baseHeight;
  public Actor nearby;
  public Sprite animation;
  public int animIndex2;
  public int frameIndex;
  public int[] bounds;
  public int[] data;

  public static int[] origin = {0, 0};
  public static Actor activeInstance;
  public static Actor bossActor;
  public static Actor keySprite;
  public static Actor rightPart;
  public static Actor trackedActor;
  public static Actor chaser;
  public static Actor controllerActor;
  public static Actor player;
  public static boolean paused;
  public static boolean dirty;
  public static int targetX;
  public static int targetY;
  public static int gravityStep;
  public static int hitCooldown;
  public static int lastSpawnId = -1;
  public static int frameTick = -1;
  public static int dirOverride;
  public static boolean blocked;
  public static boolean dirty2;
  public static int collisionCount = 0;
  public static boolean carrying;
  public static int gravityScale = 1;
  public static int cameraOffsetX;
  public static int cameraOffsetY;

  public static int[][] directionOffsets = new int[][] { {
    0, -4, 4, -2, 2
  },
  {
    -4, -2, -2, 4, 4
  } };
  public static int flashTimer = 0;

  private static int prevX = 0;
  private static int prevY = 0;
  private static int baseHeading = 0;

  public static final short[][] speedTable = new short[][] {
    new short[] {
      2500, 2800, 3100, 3500, 3900, 4400, 4400
    },
    new short[] {
      -2200, 0, 1000, 1500, 2200, 3300, 3800
    }
  };

  public static final short[][] accelTable = new short[][] {
    new short[] {
      180, 180, 180, 175, 115, 85, 40
    },
    new short[] {
      -196, 0, 213, 201, 120, 90, 42
    }
  };

  public static final int[] directionVectors = new int[] {
    256, 0, 236, -98, 181, -181, 98, -236, 0,
    -256, -98, -236, -181, -181, -236, -98, -256, 0,
    -236, 98, -181, 181, -98, 236, 0, 256,
    98, 236, 181, 181, 236, 98
  };

  private void updatePhysics() {
    int targetVelX = 0;
    int targetVelY = 0;
    int spareX = 0;
    int spareY = 0;
    if (speed != 0) {
      targetVelX = speed * Game.angleToDirection(256 - 16 * dir) / Game.timeScale;
      targetVelY = speed * Game.angleToDirectionIndex(256 - 16 * dir) / Game.timeScale;
      int pushX = targetVelX;
      int pushY = targetVelY;
      if ((flags & FLAG_MOVEMENT_MORE) != 0) {
        pushX >>= 2;
        pushY >>= 2;
      }

      // The product test runs first, so the division never sees velX of zero. The division is
      // positive only when push and velocity share a sign and push is at least as large, so an
      // actor already faster than its target is not pushed further. Each step adds push*100/1024,
      // about a tenth of it.
      if (pushX != 0 && velX != pushX
          && (pushX * velX <= 0 || pushX / velX > 0)) {
        velX += pushX * 100 >> 10;
      }

      if (pushY != 0 && velY != pushY
          && (pushY * velY <= 0 || pushY / velY > 0)) {
        velY += pushY * 100 >> 10;
      }
    }

    int turnStep = kickTimer * 100 / Game.timeScale;
    if (velX == 0 && velY == 0) {
      flags &= ~FLAG_MOVEMENT_MORE;
    } else {
      // This must run before velocity changes, because checkInteractions records prevX/prevY ahead
      // of moving and the skid trails below draw from that pre-move point to the new position.
      checkInteractions();
      if (kickTimer != 0) {
        int oldDir = dir;
        bounceTimer += turnStep;
        if (bounceTimer < 0) {
          bounceTimer += 65536;
        } else if (bounceTimer >= 65536) {
          bounceTimer -= 65536;
        }

        // bounceTimer is a heading in 8 fractional bits, kept in 0..65535 here; its top byte is an
        // angle of 0..255, mapped to one of 16 sectors. For example, 0x4000 gives 64 and
        // (256-64+248)/16 & 15 = 11.
        dir = (byte) ((256 - (bounceTimer >> 8) + 256 - 8) / 16 & 15);
        if (dir != oldDir) {
          updateFrame();
        }

        // turnStep shares kickTimer's sign, so subtracting it shrinks the turn. With turnStep 320
        // that is 20 per tick, or 40 when FLAG_MOVEMENT_MORE is clear; once within ±32 it stops
        // outright.
        if (Math.abs(kickTimer) > 32) {
          if ((flags & FLAG_MOVEMENT_MORE) != 0) {
            kickTimer -= turnStep / 16;
          } else {
            kickTimer -= 2 * turnStep / 16;
          }
        } else {
          kickTimer = 0;
        }
      }

      int diffX = velX - targetVelX;
      int diffY = velY - targetVelY;
      int absX = Math.abs(diffX);
      int absY = Math.abs(diffY);
      if (diffX == 0 && diffY == 0) {
        kickTimer = 0;
        flags &= ~FLAG_MOVEMENT_MORE;
      } else {
        // sideways component of the current velocity
        int slide = (((velY >> 8) * Game.angleToDirection(256 - dir * 16)
              - (velX >> 8) * Game.angleToDirectionIndex(256 - dir * 16))
            >> 8) * Game.timeScale;
        // A default of 10 fails both ratio tests below, so no skid is drawn without sideways
        // motion. It also keeps the division from running on zero.
        int ratio = 10;
        if (slide != 0) {
          ratio = Math.abs(speed) / Math.abs(slide);
        }

        // skid trails while sliding sideways
        if ((Math.abs(slide) > speedTable[animIndex][2] / 2 && ratio < 4
              || ratio <= 1) && Math.abs(slide) < speedTable[animIndex][3]) {
          int baseCos = Game.angleToDirection(baseHeading >> 8);
          int baseSin = Game.angleToDirectionIndex(baseHeading >> 8);
          int curCos = Game.angleToDirection(bounceTimer >> 8);
          int curSin = Game.angleToDirectionIndex(bounceTimer >> 8);
          int leftStartX = (growTimer * baseCos - height * baseSin) / 3 >> 8;
          int leftStartY = (height * baseCos + growTimer * baseSin) / 3 >> 8;
          int leftEndX = (growTimer * curCos - height * curSin) / 3 >> 8;
          int leftEndY = (height * curCos + growTimer * curSin) / 3 >> 8;
          int rightStartX = (growTimer * baseCos + height * baseSin) / 3 >> 8;
          int rightStartY = (-height * baseCos + growTimer * baseSin) / 3 >> 8;
          int rightEndX = (growTimer * curCos + height * curSin) / 3 >> 8;
          int rightEndY = (-height * curCos + growTimer * curSin) / 3 >> 8;
          int shade;
          // Grey level rises with the square of the slide against speedTable[animIndex][3]. For
          // row 0 with slide 1750: 1750*153/3500 = 76, then 1750*76/3500 = 38, giving 0x262626. It
          // stays below 153 because |slide| is under that limit.
          int color = (shade = Math.abs(slide) * (Math.abs(slide) * 153 / speedTable[animIndex][3])
                / speedTable[animIndex][3]) | shade << 8 | shade << 16;
          // The turn direction picks which trail lines are drawn; a ratio of 0 draws all of them.
          if (kickTimer == 0 || ratio == 0) {
            Game.drawWrappedLines(prevX + leftStartX, prevY + leftStartY, posX + leftEndX,
                posY + leftEndY, 2, color);
            Game.drawWrappedLines(prevX + rightStartX, prevY + rightStartY, posX + rightEndX,
                posY + rightEndY, 2, color);
          }

          if (kickTimer <= 0 || ratio == 0) {
            Game.drawWrappedLines(prevX - rightStartX, prevY - rightStartY, posX - rightEndX,
                posY - rightEndY, 3, color);
          }

          if (kickTimer >= 0 || ratio == 0) {
            Game.drawWrappedLines(prevX - leftStartX, prevY - leftStartY, posX - leftEndX,
                posY - leftEndY, 3, color);
          }
        }

        int friction = accelTable[animIndex][2] * 4;
        if ((flags & FLAG_MOVEMENT_MORE) != 0) {
          friction = friction * 2 / 3;
        }

        // Neither dividend nor divisor can be zero here, because this branch is reached only when
        // diffX or diffY is nonzero. The correction is split across the axes in proportion to each
        // axis's share of |diffX|+|diffY|.
        int brakeX = diffX * friction * 100 / (Game.timeScale * (absY + absX));
        int brakeY = diffY * friction * 100 / (Game.timeScale * (absY + absX));
        // Within 1024 of the target, a component snaps to it instead of braking past it.
        if (absX < 1024) {
          velX = targetVelX;
        } else {
          velX -= 2 * brakeX;
        }

        if (absY < 1024) {
          velY = targetVelY;
        } else {
          velY -= 2 * brakeY;
        }

        // Reversing against a large brake marks the actor, which quarters its push and cuts
        // friction to two thirds on later ticks.
        if (speed < 0 && (Math.abs(brakeX) + Math.abs(brakeY)) * 3 / 2 > friction) {
          flags |= FLAG_MOVEMENT_MORE;
        } else {
          flags &= ~FLAG_MOVEMENT_MORE;
        }
      }
    }

    int heading;
    int newDir = (heading = 256 - (bounceTimer >> 8) + 7) >> 4 & 0xf;
    if (dir != newDir && health > 0) {
      dir = (byte) newDir;
      updateFrame();
    }

    // A dir less than 8 sectors past an edge of the bandLow..bandHigh range is snapped back to
    // that edge. The ±16 shift lets the comparison handle a band whose ends sit on either side of
    // the 15-to-0 wrap.
    if (kind == TYPE_FINISH || kind == TYPE_FAN_BASE || kind == 133) {
      int low = bandLow;
      int high = bandHigh;
      if (low < high) {
        if (dir > low && dir >= high) {
          low += 16;
        }

        if (dir <= low && dir < high) {
          high -= 16;
        }
      }

      if (dir > low && dir < low + 8) {
        setDirection(bandLow);
      } else if (dir < high && dir > high - 8) {
        setDirection(bandHigh);
      }

      if (kind != TYPE_FAN_BASE && kind != 133 && health <= 30
          && Game.animTicks % 2 == 0) {
        Actor smoke = new Actor(115, 18, posX >> 8, posY >> 8, null);
        smoke.setAnimIndex(24);
      }

      // These kinds never drop below the lowest speed of row 0.
      if (speed < speedTable[0][0]) {
        speed = speedTable[0][0];
      }
    }

  }

  private void checkInteractions() {
    prevX = posX;
    prevY = posY;

    int spare = 0;
    // A fully stationary actor still runs moveAndCheck, but it skips collisions and loses
    // FLAG_ANCHORED.
    if (speed == 0 && velX == 0 && velY == 0 && kickTimer == 0) {
      moveAndCheck(true);
      flags &= ~FLAG_ANCHORED;
      return;
    }

    switch (kind) {
    case TYPE_FINISH:
    case 101:
    case 122:
    case 123:
    case 133:
      applyVelocity();
      clearState();
      boolean hit = moveAndCheck(true);

      for (int index = 0; index < Game.entityCount; index++) {
        Actor other;
        if ((other = Game.entities[index]).hasFlag(1)) {
          if (collidesWith(other, true)) {
            if (kind == TYPE_FINISH && other.kind == 101) {
              applyPenalty(4);
              cooldown = other.direction2;
              carrying = true;
            }

            if (kind == TYPE_FINISH && other.kind == 133) {
              cooldown = other.direction2;
              carrying = true;
            }

            // Recording the source's direction2 in cooldown makes the same source penalise only
            // once.
            if (kind == TYPE_FINISH && other.kind == 115
                && other.animIndex2 == 27 && state != 4
                && cooldown != other.direction2) {
              applyPenalty(0);
              cooldown = other.direction2;
              carrying = true;
            }

            // This fires only while collisionCount is zero and sets it to 38; updateSpawn also
            // waits for zero before spawning.
            if (kind == TYPE_FAN_BASE && other.kind == 122 && collisionCount == 0) {
              collisionCount = 38;
              other.setState(4);
              setSpeed(2500);
              other.setSpeed(3200);
            }

            if (kind == TYPE_FAN_BASE && other.kind == 126
                && other.animIndex2 == 1 && other.frameIndex == 1) {
              applyPenalty(0);
              setSpeed(2500);
            }

            if ((kind == 133 || kind == 122
                  || kind == 126 && animIndex2 == 1) && other.kind == 101) {
              other.setState(1);
            }

            hit = true;
          }

          if (kind == 101 && arg == 1 && other.kind == 117
              && overlaps(getBounds(), other.getBounds())) {
            other.setAnimIndex(1);
          }

          if (hit && kind == 101 && arg == 1) {
            Game.removeEntity(this);
            Actor debris = new Actor(115, 18, posX >> 8, posY >> 8, null);
            debris.setAnimIndex(27);
          }
        }
      }
      break;
    default:
      break;
    }
  }

  private static void drawSparkles() {
    // World positions carry 8 fractional bits and are scaled by 22/16 onto the screen, the inverse
    // of (screen << 4) / 22 used elsewhere.
    int x0 = (cameraOffsetX + Game.cameraDragX >> 8) * 22 >> 4;
    int y0 = (cameraOffsetY + Game.cameraDragY >> 8) * 22 >> 4;
    Game.screenGraphics.setColor(16770048);

    for (int i = 0; i < 5; i++) {
      Game.screenGraphics.fillRect(x0 + directionOffsets[0][i] * gravityScale,
          y0 + directionOffsets[1][i] * gravityScale, 2, 2);
    }

    // The sparkle spreads over two frames at scale 1 and 2; after that carrying ends and the scale
    // resets.
    gravityScale++;
    if (gravityScale == 3) {
      carrying = false;
      gravityScale = 1;
    }

  }

  private void applyVelocity() {
    int velX = this.velX;
    int velY = this.velY;
    if (!anchored) {
      if (dir == 1 || dir == 15 || dir == 7 && dir == 9) {
        velY = velY * 2 / 1;
      }

      if (dir == 3 || dir == 5 || dir == 11 && dir == 13) {
        velX = velX * 2 / 1;
      }
    } else {
      // While anchored, the component along a near-axial heading is cut to two thirds.
      if (dir == 1 || dir == 0 || dir == 15 || dir >= 7 && dir <= 9) {
        velY = velY * 2 / 3;
      }

      if (dir >= 3 && dir <= 5 || dir >= 11 && dir <= 13) {
        velX = velX * 2 / 3;
      }
    }

    // Each tick moves by velocity*100/256.
    posX += velX * 100 >> 8;
    posY += velY * 100 >> 8;
  }

  public final void setDirection(int dir) {
    this.dir = (byte) dir;
    // This is the inverse of the sector mapping: dir 4 gives 192<<8 = 49152, and line 247 maps
    // that back to 4. dir 0 gives 65536, which only wraps once a turn adds to it.
    bounceTimer = 256 - this.dir * 16 << 8;
    kickTimer = 0;
    updateVelocity();
    updateFrame();
  }

  public final void setSpeed(int speed) {
    this.speed = speed;
    updateVelocity();
    if (kind == TYPE_FINISH || kind == TYPE_FAN_BASE || kind == 133) {
      updateSpeedIndex();
    }

  }

  private void updateVelocity() {
    // speed is divided by timeScale before scaling, so the integer truncation happens first, and
    // any speed below timeScale yields zero velocity.
    velX = directionVectors[dir * 2] * (speed / Game.timeScale);
    velY = directionVectors[dir * 2 + 1] * (speed / Game.timeScale);
  }

  /**
   * This finds the bracket i with table[i] <= speed < table[i+1]. For row 0, speed 3600 lies
   * between 3500 and 3900 and gives 3. Speeds at or above the last entry give 6.
   */
  private void updateSpeedIndex() {
    if (speed >= speedTable[animIndex][6]) {
      climbTimer = 6;
    } else if (speed < speedTable[animIndex][0]) {
      climbTimer = 0;
    } else {
      for (int i = 0; i < 5; i++) {
        if (speed >= speedTable[animIndex][i]
            && speed < speedTable[animIndex][i + 1]) {
          climbTimer = i;
          break;
        }
      }
    }

  }

  private void updateFrame() {
    int animNum = 0;
    animNum = dir;
    // These kinds keep 16 directional frames per arg value.
    if (kind == 101 || kind == 122 || kind == 133) {
      animNum += arg * 16;
    }

    setAnimIndex(animNum);
    updateBounds();
  }

  private void updateBounds() {
    int[] b = getBounds();
    // The width and height of the current bounds are cached after every frame change.
    layer = b[2] - b[0];
    baseHeight = b[3] - b[1];
  }

  public final void setState(int newState) {
    state = newState;
    subState = 0;
    if (kind == TYPE_FINISH || kind == TYPE_FAN_BASE) {
      if (state == 0) {
        Game.difficulty3 = 1;
        mode = 2;
        flags &= 0xdfffffff;
        if (kind != TYPE_FAN_BASE) {
          animation = createAnimation(15);
        } else {
          animation = createAnimation(23);
        }

        updateVelocity();
        updateFrame();
      } else if (state != 5) {
        if (state == 2) {
          animation = createAnimation(15);
          posX = lastSpawnId;
          posY = frameTick;
          timer = 10;
          setDirection(currentSlot);
        } else if (state == 4) {
          Game.difficulty3 = 2;
          mode = 3;
          setDirection(currentSlot);
          setSpeed(speedTable[animIndex][6] * 2 / 3);
          setAnimIndex(16);
        }
      }

      animation.setPlayMode(0);
      flags &= ~FLAG_INVISIBLE;
    } else if (kind == 101 || kind == 122) {
      if (state == 1) {
        mode = 2;
        animation = createAnimation(18);
        setAnimIndex(28);
      } else if (state == 2) {
        setSpeed(0);
        animation = createAnimation(18);
        setAnimIndex(27);
      } else if (state == 3) {
        setSpeed(0);
        animation = createAnimation(18);
        setAnimIndex(16 + dir / 2);
      } else if (state == 4) {
        timer = 10;
        health -= 17;
        if (health <= 0) {
          // The stored value is replaced by the current time minus itself.
          Game.elapsedMillis2 = System.currentTimeMillis() - Game.elapsedMillis2;
        }
      }
    } else if (kind == 104) {
      if (state == 0) {
        timer = 30;
      } else if (state == 1) {
        timer = 10;
      } else if (state == 2) {
        flags |= 1;
      } else if (state == 3) {
        new Actor(107, 20, posX >> 8, posY >> 8, null);
        paused = false;
        controllerActor.state = 0;
        dirty = true;
        // This places the actor 20 world units beyond the right screen edge, inside the camera's
        // view space.
        posX = -Game.cameraDragX + ((Game.screenWidth << 4) / 22 + 20 << 8);
        posY = -Game.cameraDragY + ((Game.screenHeight << 4) / 22 << 8);
        flags &= ~FLAG_INVISIBLE;
      } else if (state == 4) {
        paused = false;
        int[] args = new int[] {
          0, 6
        };
        new Actor(105, 20, posX >> 8, posY >> 8, args);
        // The actor crosses a tenth of the screen width per tick, heading toward the player.
        velX = (posX > player.posX ? -1 : 1) * (((Game.screenWidth << 4) / 22 << 8) / 10);
        velY = (Game.camera.y + posY) / 10;
      }
    } else if (kind == 107) {
      if (state == 1) {
        flags &= ~FLAG_INVISIBLE;
        posX = bossActor.posX;
        posY = bossActor.posY;
        timer = 5;
        setAnimIndex(5);
      } else if (state == 2) {
        setAnimIndex(6);
      } else if (state == 3) {
        flags |= FLAG_INVISIBLE;
        timer = 4;
      }
    } else if (kind == 125) {
      if (state == 0) {
        flags |= FLAG_INVISIBLE;
        keySprite.setState(0);
        rightPart.setState(0);
      } else if (state == 1) {
        posX = player.posX;
        timer = 20;
      } else if (state == 2) {
        keySprite.setState(1);
      } else if (state == 3) {
        rightPart.setState(1);
      } else if (state == 4) {
        flags &= ~FLAG_INVISIBLE;
        posX = player.posX;
        posY = -Game.camera.y - ((Game.screenHeight << 4) / 22 << 7);
        velY = 0;
        Actor leftLink;
        (leftLink = new Actor(127, 26, posX >> 8, posY >> 8, null)).nearby =
          keySprite;
        Actor rightLink;
        (rightLink = new Actor(127, 26, posX >> 8, posY >> 8, null)).nearby =
          rightPart;
      }
    } else if (kind == 129) {
      if (state == 0) {
        flags |= FLAG_INVISIBLE;
      } else if (state == 1) {
        flags &= ~FLAG_INVISIBLE;
        posX = -Game.camera.x + ((Game.screenWidth << 4) / 22 << 7);
        posY = -Game.camera.y;
        timer = 10;
      }
    }

  }

  private void updateSpawn() {
    // State 6 is ignored by updateByState2, so a dead player stops updating its movement there.
    if (health <= 0) {
      player.setState(6);
    } else {
      // Clearing the reference above 2800 lets a new instance spawn once speed falls back.
      if (speed > 2800) {
        activeInstance = null;
      }

      if (activeInstance == null && speed <= 2800 && collisionCount == 0) {
        int[] params = new int[] {
          0, 29
        };
        activeInstance = new Actor(124, 24, posX >> 8, posY >> 8, params);
      }

      updateByState2();
    }
  }

  private static void applyPenalty(int type) {
    if (hitCooldown <= 0) {
      hitCooldown = 10;

      if (type == 1) {
        player.health -= 10;
      } else if (type == 0) {
        player.health -= 10;
      } else if (type == 3) {
        player.health -= 5;
      } else if (type == 4) {
        player.health -= 2;
      } else if (type == 2) {
        player.health -= 20;
      }
    }
  }

  private void updateByState2() {
    if (state == 6) {
      return;
    }

    if (state == 0) {
      updatePhysics();
    } else if (state == 4) {
      applyVelocity();
      if (Game.categoryIndex == 4 && posY - bossActor.posY < growTimer) {
        Actor debris = new Actor(115, 18, bossActor.posX >> 8, bossActor.posY >> 8,
            null);
        debris.setAnimIndex(27);
        Game.removeEntity(bossActor);
      }

      if (isFinished()) {
        setState(0);
      }
    } else if (state == 5) {
      int stepX = 0;
      int stepY = 0;
      // Headings 0/8 push vertically by 512 against velY; headings 4/12 push horizontally against
      // velX.
      if (dirOverride != 0 && dirOverride != 8) {
        if (dirOverride != 4 && dirOverride != 12) {
          stepX = directionVectors[dir * 2] * (speed / Game.timeScale);
          stepY = directionVectors[dir * 2 + 1] * (speed / Game.timeScale);
        } else {
          stepX = 512 * (velX > 0 ? -1 : 1);
          stepY = directionVectors[dir * 2 + 1] * (speed / Game.timeScale);
        }
      } else {
        stepX = directionVectors[dir * 2] * (speed / Game.timeScale);
        stepY = 512 * (velY > 0 ? -1 : 1);
      }

      posX += stepX * 100 >> 8;
      posY += stepY * 100 >> 8;
      // dir turns one sector per tick the shorter way round, so dir 14 toward 2 goes 15, 0, 1, 2;
      // state 0 resumes on arrival.
      if (dirOverride != dir) {
        if (dirOverride > dir) {
          if (dirOverride - dir <= 8) {
            dir = dir + 1 & 15;
          } else {
            dir = dir + 15 & 15;
          }
        } else if (dir - dirOverride <= 8) {
          dir = dir + 15 & 15;
        } else {
          dir = dir + 1 & 15;
        }

        bounceTimer = 256 - dir * 16 << 8;
        updateFrame();
      } else {
        setState(0);
      }
    } else if (state == 2) {
      // The actor blinks on even timer values until the timer goes negative.
      if (timer < 0) {
        setState(0);
      } else if (timer % 2 == 0) {
        flags |= FLAG_INVISIBLE;
      } else {
        flags &= ~FLAG_INVISIBLE;
      }
    }

  }

  /**
   * Cases 0 and 6 fall through into default, so physics runs after steering in every state.
   */
  private void updateAi2() {
    switch (state) {
    case 0:
    case 6:
      if (anchored) {
        if (currentSlot > dir) {
          if (currentSlot - dir <= 8) {
            accelerate(-1);
          } else {
            accelerate(1);
          }
        } else if (currentSlot < dir) {
          if (dir - currentSlot <= 8) {
            accelerate(1);
          } else {
            accelerate(-1);
          }
        } else {
          accelerate(0);
        }
      } else {
        if (subState == 1) {
          // The dead zone is half the actor's height in pixels, given 8 fractional bits. Inside it
          // the actor is snapped onto the target line and the manoeuvre ends.
          if (posX >> 8 < targetX - (height >> 9)) {
            accelerate((currentSlot == 4) ? 1 : -1);
          }
          else if (posX >> 8 > targetX + (height >> 9)) {
            accelerate((currentSlot == 4) ? -1 : 1);
          }
          else {
            setDirection(currentSlot);
            posX = targetX << 8;
            subState = 0;
          }

        } else if (subState == 2) {
          if (posY >> 8 < targetY - (height >> 9)) {
            if (dir != bandLow && dir != bandHigh) {
              accelerate((currentSlot == 0) ? 1 : -1);
            }
          } else if (posY >> 8 > targetY + (height >> 9)) {
            if (dir != bandLow && dir != bandHigh) {
              accelerate((currentSlot == 0) ? -1 : 1);
            }
          } else {
            setDirection(currentSlot);
            posY = targetY << 8;
            subState = 0;
          }
        }

        // keep pace with the player relative to the visible screen
        int pacedSpeed = 0;
        if (player.currentSlot == 0) {
          if (posX > -Game.camera.x + ((Game.screenWidth << 4) / 22 << 8)) {
            pacedSpeed = player.speed * 4 / 5;
          } else if (posX < -Game.camera.x) {
            pacedSpeed = player.speed * 5 / 4;
          }
        } else if (player.currentSlot == 8) {
          if (posX < -Game.camera.x) {
            pacedSpeed = player.speed * 4 / 5;
          } else if (posX > -Game.camera.x + ((Game.screenWidth << 4) / 22 << 8)) {
            pacedSpeed = player.speed * 5 / 4;
          }
        } else if (player.currentSlot == 4) {
          if (posY > -Game.camera.y + ((Game.screenHeight << 4) / 22 << 8)) {
            pacedSpeed = player.speed * 5 / 4;
          } else if (posY < -Game.camera.y) {
            pacedSpeed = player.speed * 4 / 5;
          }
        } else if (player.currentSlot == 12) {
          if (posY < -Game.camera.y) {
            pacedSpeed = player.speed * 5 / 4;
          } else if (posY > -Game.camera.y + ((Game.screenHeight << 4) / 22 << 8)) {
            pacedSpeed = player.speed * 4 / 5;
          }
        }

        if (pacedSpeed != 0) {
          speed = pacedSpeed;
        } else {
          steer(1);
        }
      }
    default:
      updatePhysics();
    }
  }

  public static void triggerReset() {
    dirty = true;
    gravityStep = 10;
    bossActor.health -= 30;
  }

  private void checkChaserHit() {
    if (overlaps(getBounds(), chaser.getBounds())) {
      chaser.setDirection((data[2] == 0) ? 3 : 5);
      flashTimer = 7;
      Game.removeEntity(this);
    }
  }

  private void copyLeaderPosition() {
    posX = player.posX;
    posY = player.posY;
  }

  private void updateFollow() {
    if (isFinished()) {
      if (animIndex2 == 0) {
        setAnimIndex(1);
      } else if (animIndex2 == 1) {
        Game.removeEntity(this);
      }
    } else {
      // The actor closes 1/19 of the gap each tick; speed adds a vertical drift.
      posX += (data[0] - data[2]) / 19;
      posY += (data[1] - data[3]) / 19 - speed;
      updateBounds();
    }
  }
}
