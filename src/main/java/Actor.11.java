public final class Actor {
  public int posX;
  public int posY;
  public int originX;
  public int kind;
  public int flags;
  public int frame;
  public int state;
  public int subState;
  public int timer;
  public int health;
  public int cooldown;
  public static int[] origin = new int[] { 0, 0 };
  public static Actor currentEntity;
  public static boolean paused;
  public static int targetX;
  public boolean anchored;
  public int damageTimer;
  public int animIndex;
  public int speed;
  public int kickTimer;
  public int climbTimer;
  public int layer;
  public int baseHeight;
  public static final short[][] speedTable
      = new short[][] {{2500, 2800, 3100, 3500, 3900, 4400, 4400},
                       {-2200, 0, 1000, 1500, 2200, 3300, 3800}};
  public static final short[][] angleTable
      = new short[][] {{180, 180, 180, 175, 115, 85, 40},
                       {-196, 0, 213, 201, 120, 90, 42}};
  public static final int[] directionVectors
      = new int[] {256,  0,    236,  -98,  181,  -181, 98,   -236, 0,   -256,
                   -98,  -236, -181, -181, -236, -98,  -256, 0,    -236, 98,
                   -181, 181,  -98,  236,  0,    256,  98,   236,  181, 181,
                   236,  98};
  public int animIndex2;
  public int frameIndex;
  public int altFrame;
  public int[] bounds;
  public int[] data;
  public Actor parent;
  public Actor follower;
  public static Actor camera;
  public static Actor player;
  public static Actor blocker;
  public static Actor blocker2;
  public static boolean blocked;
  public static boolean dirty2;
  public static boolean frozen = false;
  public static int coolDown;
  public static int attackTimer;
  public static int hitCount;
  private static int lastSeedA = 0;
  private static int lastSeedB = 0;
  private static int lastSeedC = 0;
  private static int lastSeedD = 0;

  private void updateHoldPosition() {
    this.data[13] = this.data[20];
    // The countdown in data[14] pauses while animation 16 or 9 is still playing.
    if (this.animIndex2 != 16 && this.animIndex2 != 9 || this.isFinished()) {
      this.setAnimIndex(0);
      this.interact(player);
      this.data[14]--;
      if (this.data[14] <= 0) {
        // Give up holding when the path is blocked or the actor left the visible area
        if (!this.checkPath(this.data[13], false, true, false)
            || this.posX < -GameCanvas.camera.scrollX + this.data[26]
            || this.posX > -GameCanvas.camera.scrollX + ((GameCanvas.screenWidth << 4) / 22 << 8) - this.data[26]) {
          this.state = 5;
          this.subState = 4;
          return;
        }
        this.state = 7;
        this.subState = 0;
        // With data[14] at 1, updateBattle's subState 0 decrements it to 0 on the next tick and
        // picks an action straight away.
        this.data[14] = 1;
      }
    }
  }

  private void setSubStateFlipped(int state) {
    if (!this.isBehind(player)) {
      this.flags ^= 1;
    }

    this.subState = state;
  }

  private void updateBattle() {
    // Nothing runs while animation 16, 9 or 122 is still playing.
    if (this.animIndex2 != 16 && this.animIndex2 != 9 && this.animIndex2 != 122 || this.isFinished()) {
      this.data[13] = this.data[20] << 1;
      boolean crouching = (this.flags & 131072) != 0;

      // data[21] holds a pending command, run once and cleared; zero or less means none.
      if (this.data[21] > 0) {
        GameCanvas.runCommand(this.data[21] + 100, 1);
        this.data[21] = 0;
      }

      if (this.subState == 0) {
        --this.data[14];
        if (crouching) {
          this.setAnimIndex(5);
        } else {
          this.setAnimIndex(0);
        }

        // Retreat when outside the visible area
        if (this.posX < -GameCanvas.camera.scrollX + this.data[26]
            || this.posX > -GameCanvas.camera.scrollX + ((GameCanvas.screenWidth << 4) / 22 << 8)
                               - this.data[26]) {
          // This branch does not return: with data[14] at 24 the path check below still runs and
          // can overwrite it with 2.
          this.state     = 6;
          this.data[14]  = 24;
          this.flags    &= -131073;
        }

        // While data[14] stays positive the actor waits; at zero or below it runs the next entry
        // of sequence data[16], data[17] being the step index that wraps by modulo.
        if (this.data[14] > 0) {
          if (!this.checkPath(this.data[13], false, true, false)) {
            this.state    = 6;
            this.data[14] = 2;
            this.flags   &= -131073;
            return;
          }
        } else {
          int step   = this.data[17];
          int action = actionSequenceTable[this.data[16]][step];
          if (action == 2) {
            if (GameCanvas.categoryType == 0) {
              this.data[14] = 5;
            } else {
              this.data[14] = 10;
            }

            this.flags |= 131072;
            ++step;
            step %= actionSequenceTable[this.data[16]].length;
          } else if (action == 0) {
            if (GameCanvas.categoryType == 0) {
              this.data[14] = 5;
            } else {
              this.data[14] = 10;
            }

            this.flags &= -131073;
            ++step;
            step %= actionSequenceTable[this.data[16]].length;
          } else if (action == 1) {
            // coolDown is static and shared by every Actor; while it is positive the step is not
            // advanced, so action 1 is retried after the wait.
            if (coolDown <= 0) {
              if (this.data[12] == 3) {
                this.setSubStateFlipped(8);
                this.data[25] = 3;
              } else {
                this.setSubStateFlipped(2);
              }

              ++step;
              step %= actionSequenceTable[this.data[16]].length;
            } else if (GameCanvas.categoryType == 0) {
              this.data[14] = 5;
            } else {
              this.data[14] = 10;
            }
          } else if (action == 3) {
            // Charge only when the floor between this actor and the player is solid
            boolean clear   = true;
            int startTile   = this.posX >> 12;
            int targetTile  = player.posX >> 12;
            int row         = player.posY >> 12;
            int direction   = startTile > targetTile ? -1 : 1;
            // When both positions are on the same tile the loop never runs and the charge counts
            // as clear. Shifting by 12 gives tile indices, 4096 units per tile; the row checked is
            // the one below the player.
            for (int tile = startTile; tile != targetTile; tile += direction) {
              if (!isSolidKind(tileAt(tile, row + 1))) {
                clear = false;
                break;
              }
            }

            // data[24] at 1 forbids the charge whatever the floor.
            if (this.data[24] == 1) {
              clear = false;
            }

            if (clear) {
              this.subState = 7;
              attackTimer   = 15;
            } else {
              if (GameCanvas.categoryType == 0) {
                this.data[14] = 5;
              } else {
                this.data[14] = 10;
              }

              this.flags &= -131073;
            }

            ++step;
            step %= actionSequenceTable[this.data[16]].length;
          }

          this.data[17] = step;
        }
      }

      switch (this.subState) {
        case 2 -> {
          if (this.data[12] == 2) {
            this.setAnimIndex(94);
          } else if ((this.flags & 131072) != 0) {
            this.setAnimIndex(8);
          } else {
            this.setAnimIndex(14);
          }

          // Shots spawn only on the tick where the frame matches and altFrame is 0. data[12] picks
          // the shot: 2 a kind 28 actor, 0 and 5 a kind 7 shot with params[4] of 2 or 10.
          if (this.frameIndex == 3 && this.altFrame == 0 && this.data[12] == 2) {
            GameCanvas.setAudioTrack(28);
            // posX >> 8 gives pixels; the pixel offsets mirror with facing bit 0, set meaning
            // negative x.
            int[] params = {(this.flags & 1) != 0 ? -1536 : 1536, -1536, 0, 512, 3};
            int spawnX   = (this.posX >> 8) + ((this.flags & 1) != 0 ? -32 : 32);
            int spawnY   = (this.posY >> 8) - 48 + 7;
            Actor shot   = new Actor(28, 9, spawnX, spawnY, params);
            GameCanvas.registerEntity(shot);
            shot.parent  = this;
            shot.flags  |= this.flags & 1;
          } else if (this.frameIndex == 4 && this.altFrame == 0 && this.data[12] == 0) {
            GameCanvas.setAudioTrack(30);
            int spawnY = (this.posY >> 8) + 7;
            if ((this.flags & 131072) != 0) {
              spawnY -= 24;
            } else {
              spawnY -= 38;
            }

            int spawnX   = (this.posX >> 8) + ((this.flags & 1) != 0 ? -15 : 15);
            int[] params = {(this.flags & 1) != 0 ? -2304 : 2304, 0, 0, 0, 0, 0, 0};
            params[4]    = 2;
            Actor shot   = new Actor(7, 9, spawnX, spawnY, params);
            shot.flags  |= this.flags & 1;
            shot.parent  = this;
            shot.spawn();
          } else if (this.frameIndex == 4 && this.altFrame == 0 && this.data[12] == 5) {
            GameCanvas.setAudioTrack(30);
            int spawnY = (this.posY >> 8) + 7;
            spawnY -= 44;
            int spawnX   = (this.posX >> 8) + ((this.flags & 1) != 0 ? -15 : 15);
            int[] params = {(this.flags & 1) != 0 ? -2304 : 2304, 0, 0, 0, 0, 0, 0};
            params[4]    = 10;
            Actor shot   = new Actor(7, 9, spawnX, spawnY, params);
            shot.flags  |= this.flags & 1;
            shot.parent  = this;
            shot.spawn();
          }

          if (this.isFinished()) {
            // data[14] of -1 makes the next subState 0 tick go below zero at once and choose the
            // next action, while coolDown holds back action 1 for every actor.
            this.data[14] = -1;
            if (GameCanvas.categoryType == 0) {
              coolDown = 5;
            } else {
              coolDown = 10;
            }

            this.subState = 0;
          }
        }
        case 5 -> {
          this.setAnimIndex(80);
          // 12288 units is three tiles, 48 pixels.
          if (this.frameIndex == 7 && this.isBehind(player) && GameCanvas.abs(player.posX - this.posX) < 12288) {
            // The player is pushed past this actor only by blocker while dirty2 is false or by
            // blocker2 while blocked is false, and only onto a clear spot; otherwise this actor
            // moves to the player's far side if that is clear. The hit lands either way.
            if (this == blocker && !dirty2
                    && isClearAt(this.posX + ((this.flags & 1) == 0 ? 12288 : -12288), player.posY)
                || this == blocker2 && !blocked
                    && isClearAt(this.posX + ((this.flags & 1) == 0 ? 12288 : -12288), player.posY)) {
              if (player.isActionable()) {
                player.posX = this.posX + ((this.flags & 1) == 0 ? 12288 : -12288);
              }
            } else if (isClearAt(player.posX - ((this.flags & 1) == 0 ? 12288 : -12288), this.posY)) {
              this.posX = player.posX - ((this.flags & 1) == 0 ? 12288 : -12288);
            }

            player.receiveHit(15, this.flags & 1, 3);
          }

          if (this.isFinished() || !this.isBehind(player)) {
            this.data[14] = -1;
            this.subState = 0;
          }
        }
        case 7 -> {
          this.setAnimIndex(84);
          if (this.isFinished()) {
            // After the charge with data[24] at 0: grab if the player is within three tiles
            // behind, else turn and fire a three-shot burst. Otherwise crouch and pick the next
            // action at once.
            if (this.data[24] == 0) {
              if (this.isBehind(player) && GameCanvas.abs(player.posX - this.posX) < 12288) {
                this.subState = 5;
              } else {
                if (!this.isBehind(player)) {
                  this.interact(player);
                }

                this.setSubStateFlipped(8);
                this.data[25] = 3;
              }
            } else {
              this.subState = 0;
              this.flags   |= 131072;
              this.data[14] = -1;
            }
          }
        }
        case 8 -> {
          if ((this.flags & 131072) != 0) {
            this.setAnimIndex(90);
          } else {
            this.setAnimIndex(89);
          }

          if (this.frameIndex == 1 && this.altFrame == 0) {
            GameCanvas.setAudioTrack(29);
            int spawnY = (this.posY >> 8) + 7;
            if ((this.flags & 131072) != 0) {
              spawnY -= 24;
            } else {
              spawnY -= 38;
            }

            int spawnX        = (this.posX >> 8) + ((this.flags & 1) != 0 ? -20 : 20);
            int[] flashParams = {this.posY + 1792};
            Actor flash       = new Actor(17, -1, spawnX, spawnY, flashParams);
            flash.flags      |= this.flags & 1;
            int shotX         = (this.posX >> 8) + ((this.flags & 1) != 0 ? -15 : 15);
            int[] params      = {(this.flags & 1) != 0 ? -2816 : 2816, 0, 0, 0, 0, 0, 0};
            params[4]         = 4;
            Actor shot        = new Actor(7, 9, shotX, spawnY, params);
            shot.flags       |= this.flags & 1;
            shot.parent       = this;
            shot.spawn();
            // data[25] counts the burst down, one shot per pass through frame 1; at zero control
            // returns to action selection.
            --this.data[25];
          }

          if (this.data[25] == 0) {
            this.subState = 0;
            this.data[14] = -1;
          }
        }
        default -> {
        }
      }
    }
  }

  private void applyHit(int damage, int attackerFlags, int hitType) {
    // Ignored with no health left, in state 2, 8 or 13, and in state 3 unless animation 68 or 70
    // is playing.
    if (this.health > 0 && this.state != 2) {
      if (this.state != 8 && this.state != 13 && (this.state != 3 || this.animIndex2 == 68 || this.animIndex2 == 70)) {
        this.health -= damage;
        if (this.health <= 0) {
          GameCanvas.setAudioTrack(23);
        } else if (hitType != 6) {
          GameCanvas.setAudioTrack(25);
        }

        // correctCount and the combo only count when the follower's parent is the player; kind 28
        // followers never add to correctCount.
        if (this.follower != null && this.follower.parent == player) {
          if (this.follower.kind != 28) {
            ++GameCanvas.correctCount;
          }

          if (this.health <= 0) {
            increaseCombo();
          }
        }

        // Turn to face the attacker
        if (this.follower == null && hitType != 8) {
          // Bit 0 is set to the opposite of the attacker's bit 0; hitType 8 and actors with a
          // follower keep their facing.
          if ((attackerFlags & 1) == 0) {
            this.flags |= 1;
          } else {
            this.flags &= -2;
          }
        }

        if (this.health <= 0) {
          if (hitType == 5) {
            this.startFall(59, 2, false);
          } else if (hitType == 6) {
            this.startFall(50, 2, false);
          } else if (hitType == 7) {
            this.startFall(59, 2, false);
          } else if (hitType == 4) {
            this.startFall(59, 2, false);
          } else if (hitType == 9) {
            this.startAction(1, 2);
          } else if (hitType == 8) {
            this.data[14] = 51;
            this.state    = 12;
            this.setAnimIndex(0);
          } else if (hitType == 0) {
            this.startFall(137, 2, false);
          } else if (hitType == 1) {
            this.startFall(148, 2, false);
          } else {
            this.state = 2;
          }

          // Bit 30 is set on every fatal hit, whichever branch ran above.
          this.flags |= 1073741824;
          if (this.parent != null
              && (this.parent.kind == 17420 || this.parent.kind == 17421)) {
            this.parent.parent = null;
          }
        } else {
          if (hitType == 8) {
            this.data[14] = 51;
            this.state    = 12;
            this.setAnimIndex(0);
            return;
          }

          // State 0 takes the damage without flinching. State 7 keeps its state and restarts at
          // subState 0, others go to state 6.
          if (this.state != 0) {
            if ((this.flags & 131072) == 0) {
              if (this.follower != null && this.follower.kind == 7 && GameCanvas.abs(this.follower.posY - this.posY) < 4096) {
                this.setAnimIndex(147);
              } else {
                this.setAnimIndex(16);
              }
            } else {
              this.setAnimIndex(9);
            }

            if (this.state != 7) {
              this.state    = 6;
              this.data[14] = 1;
            } else {
              this.subState = 0;
              this.data[14] = 1;
            }
          }
        }
      }
    }
  }

  /**
   * Returns 0 to 3: 0 when the player is in state 2, 11 or 12 or shows a listed animation, or this
   * actor is in state 2, 4 or 13; 3 only for a charging actor (state 7, subState 7) while the
   * player shows animation 20.
   */
  private int classifyTarget() {
    if (player.state == 2) {
      return 0;
    } else {
      int playerAnim = player.animIndex2;
      if (playerAnim != 57 && playerAnim != 50 && playerAnim != 54 && playerAnim != 59 && playerAnim != 60
          && player.state != 12 && player.state != 11 && playerAnim != 43
          && playerAnim != 45 && playerAnim != 47 && playerAnim != 119 && playerAnim != 44
          && playerAnim != 29 && playerAnim != 30) {
        if (this.state != 2 && this.state != 13 && this.state != 4) {
          if (playerAnim == 101) {
            return 1;
          } else if (!frozen && !GameCanvas.cameraReset
                     || player.posX >= -camera.posX + 8192
                         && player.posX <= -camera.posX + ((GameCanvas.screenWidth << 4) / 22 << 8)
                                               - 8192 || this.state == 8
                         && !this.isFinished()) {
            if (this.state == 3 && this.health <= 0) {
              return 0;
            } else if (this.state == 8 && !this.isFinished()) {
              return 0;
            } else if (this.state == 7 && this.subState == 7) {
              return player.animIndex2 == 20 ? 3 : 2;
            } else {
              return playerAnim != 111 && playerAnim != 112 && playerAnim != 113 && playerAnim != 114
                         && playerAnim != 115 && playerAnim != 26 && playerAnim != 40 && playerAnim != 116
                         && playerAnim != 117 && playerAnim != 118 && playerAnim != 27
                         ? 1
                         : 2;
            }
          } else {
            return 2;
          }
        } else {
          return 0;
        }
      } else {
        return 0;
      }
    }
  }

  private void playPendingSound() {
    if (this.data[22] > 0) {
      GameCanvas.runCommand(this.data[22] + 100, 1);
      this.data[22] = 0;
    }
  }

  private void updateBoss() {
    // Outside the camera bounds the boss neither acts nor sets dirtyFlags.
    if (!containsPoint(this.posX, this.posY, camera.bounds)) {
      return;
    }

    GameCanvas.dirtyFlags = 65535;
    switch (this.state) {
      case 1 -> {
        this.flags |= 65536;
        if (this.timer == -1) {
          this.advance();
        }

        this.setAnimIndex(0);
        if (overlaps(player.getBounds(), this.getBounds())) {
          this.state = 14;
        } else if (this.timer < -20) {
          this.timer = 0;
          boolean jump        = GameCanvas.nextRandom() % 2 == 0;
          boolean throwAttack = GameCanvas.nextRandom() % 3 == 0;
          int attackState     = throwAttack ? 6 : 5;
          // When weakened, jump towards the player's level
          if (this.health < 600) {
            if (player.posY == this.posY) {
              jump = false;
            } else {
              // With data[32] at 0 it jumps only when the player's posY is larger, with 1 only
              // when smaller. data[32] flips after each jump and chooses action 18 or 42.
              jump = player.posY < this.posY != (this.data[32] == 0);
            }
          }

          if (jump) {
            this.flags &= -65537;
            this.startAction(this.data[32] == 0 ? 18 : 42, attackState);
            this.data[32] = 1 - this.data[32];
          } else {
            this.state = attackState;
          }
        }
      }
      case 2 -> {
        this.setAnimIndex(29);
        if (this.timer == -16) {
          GameCanvas.startCutscene(-1, 0);
        }

        if (this.isFinished()) {
          GameCanvas.removeEntity(this);
        }
      }
      case 5 -> {
        if (this.health < 600 && (player.flags & 131072) != 0) {
          this.flags |= 131072;
        }

        if ((this.flags & 131072) != 0) {
          this.setAnimIndex(6);
        } else {
          this.setAnimIndex(11);
        }

        // Fires on every third timer value, with the x offset doubled to 30 pixels.
        if (this.timer % 3 == 0) {
          int spawnY = (this.posY >> 8) + 7;
          if ((this.flags & 131072) != 0) {
            spawnY -= 28;
          } else {
            spawnY -= 42;
          }

          int offsetX  = (this.flags & 1) != 0 ? -15 : 15;
          int baseX    = this.posX >> 8;
          int[] params = new int[] {(this.flags & 1) != 0 ? -2304 : 2304, 0, 0, 0, 0, 0, 0};
          params[4]    = 8;
          Actor shot   = new Actor(7, 9, baseX + offsetX * 2, spawnY, params);
          shot.flags  |= this.flags & 1;
          shot.parent  = this;
          shot.spawn();
        }

        if (this.isFinished()) {
          this.advanceAttackCycle();
        }
      }
      case 6 -> {
        this.setAnimIndex(31);
        if (this.frameIndex == 0) {
          int[] params = new int[] {(this.flags & 1) != 0 ? -1536 : 1536, -1536, 0, 512, 3};
          int spawnX   = (this.posX >> 8) + ((this.flags & 1) != 0 ? -32 : 32);
          int spawnY   = (this.posY >> 8) - 48 + 7;
          Actor shot   = new Actor(28, 9, spawnX, spawnY, params);
          GameCanvas.registerEntity(shot);
          shot.parent  = this;
          shot.flags  |= this.flags & 1;
        }

        if (this.isFinished()) {
          this.advanceAttackCycle();
        }
      }
      case 9 -> {
        this.setAnimIndex(2);
        if (this.timer < -14) {
          this.state = 10;
        }
      }
      case 10 -> {
        this.setAnimIndex(3);
        if (this.isFinished()) {
          this.data[33] = 1 - this.data[33];
          if (this.data[33] == 0) {
            this.flags &= -2;
          } else {
            this.flags |= 1;
          }

          this.state = 1;
        }
      }
      case 11 -> {
        this.flags &= -131073;
        this.setAnimIndex(38);
        if (this.timer < -30) {
          this.timer = 0;
          this.state = 13;
        }
      }
      case 12 -> {
        this.setAnimIndex(37);
        if (this.isFinished()) {
          // Second phase: reset boss and player to their starting spots
          this.health                = 20;
          // data[28] is the shield that applyDamage wears down; data[30] at 1 marks the second
          // phase.
          this.data[28]              = 20;
          this.data[30]              = 1;
          this.state                 = 11;
          this.timer                 = 0;
          this.posX                  = 98816;
          this.posY                  = 61952;
          this.flags                |= 1;
          this.advance();
          player.posX               = 70144;
          player.posY               = 61952;
          player.flags             &= -2;
          player.setAnimIndex(0);
          player.state              = 1;
          player.advance();
        }
      }
      case 13 -> {
        if ((player.flags & 131072) != 0) {
          this.flags |= 131072;
        } else {
          this.flags &= -131073;
        }

        if ((this.flags & 131072) != 0) {
          this.setAnimIndex(45);
        } else {
          this.setAnimIndex(40);
        }

        if (this.frameIndex == 5) {
          int spawnY = (this.posY >> 8) + 7;
          if ((this.flags & 131072) != 0) {
            spawnY -= 28;
          } else {
            spawnY -= 42;
          }

          int spawnX   = (this.posX >> 8) + ((this.flags & 1) != 0 ? -15 : 15);
          int[] params = new int[] {(this.flags & 1) != 0 ? -2304 : 2304, 0, 0, 0, 0, 0, 0};
          params[4]    = 8;
          Actor shot   = new Actor(7, 9, spawnX, spawnY, params);
          shot.flags  |= this.flags & 1;
          shot.parent  = this;
          shot.spawn();
        }

        if (this.isFinished()) {
          this.timer = 0;
          this.state = 11;
        }
      }
      case 14 -> {
        this.setAnimIndex(28);
        if (this.frameIndex == 4) {
          player.receiveHit(6, this.flags & 1, 5);
        }

        if (this.isFinished()) {
          this.startAction(1, 1);
        }
      }
      case 15 -> {
        this.setAnimIndex(43);
        if (this.isFinished()) {
          if (player.state != 2) {
            player.updateFacing(1, 1);
          }

          GameCanvas.difficulty2 = 1;
        }
      }
      default -> {
      }
    }
  }

  private void advanceAttackCycle() {
    this.timer   = 0;
    this.flags  &= -131073;
    // data[34] counts attacks; every third one changes level: from data[32] 0 by jump action 18
    // ending in state 9, from 1 straight to state 9, which flips facing through data[33].
    this.data[34]++;
    if (this.data[34] == 3) {
      this.data[34] = 0;
      if (this.data[32] == 0) {
        this.flags  &= -65537;
        this.data[32] = 1;
        this.startAction(18, 9);
      } else {
        this.state = 9;
      }
    } else {
      this.state = 1;
    }
  }

  private void applyDamage(int amount) {
    if (containsPoint(this.posX, this.posY, camera.bounds)) {
      this.health -= amount;
      if (this.health <= 0) {
        // The first fatal hit, while data[30] is 0, goes to state 12 once; only after the second
        // phase sets data[30] does a fatal hit reach state 2.
        if (this.data[30] != 0) {
          this.state = 2;
          this.timer = 0;
        } else if (this.state != 12) {
          this.timer            = 0;
          GameCanvas.introState = 4;
          this.state            = 12;
        }
      } else if (this.data[30] == 0) {
        // follower is dereferenced without a null check, so every non-fatal hit here needs a
        // follower set.
        if (this.follower.kind != 28) {
          ++GameCanvas.correctCount;
        }

        this.data[31] = 1;
      } else if (this.state == 13) {
        if ((this.flags & 131072) != 0) {
          this.startAction(46, 11);
        } else {
          this.startAction(41, 11);
        }

        this.timer = 0;
        if (this.follower.kind != 28) {
          ++GameCanvas.correctCount;
        }
      } else {
        // Damage outside the vulnerable state only wears down the shield
        this.health   += amount;
        this.data[28] -= amount;
        if (this.data[28] <= 0) {
          this.state = 15;
        } else {
          this.startAction(39, 11);
        }
      }
    }
  }

  public final void accelerate(int direction) {
    // The gear is read before climbTimer is set, so the first forward call from rest uses column
    // 0. animIndex must be 0 or 1 and climbTimer 0 to 6 to stay inside the tables, and speedScale
    // must not be zero.
    int gear = this.climbTimer;
    if (this.climbTimer == 0 && direction > 0) {
      this.climbTimer = direction;
    }

    // Example: row 0, gear 0, speedScale 100 gives a step of 180 toward a cap of 2500.
    int step  = angleTable[this.animIndex][gear] * 100 / GameCanvas.speedScale;
    int brake = angleTable[this.animIndex][2] * 100 / GameCanvas.speedScale;
    if (direction > 0) {
      this.speed += step;
      if (this.speed >= speedTable[this.animIndex][gear]) {
        // Reaching the cap shifts up a gear while climbTimer is below damageTimer, leaving speed
        // above the old cap for the next call; only at the top allowed gear is speed clamped to
        // the cap.
        if (this.climbTimer < this.damageTimer) {
          this.climbTimer++;
          return;
        }

        this.speed = speedTable[this.animIndex][gear];
      }
    } else if (direction < 0) {
      if (this.climbTimer == 0) {
        return;
      }

      // Braking removes twice the column 2 step per call, 360 for row 0 at speedScale 100. Falling
      // to the previous gear's cap clamps speed there and drops a gear; at gear 0 nothing here
      // sets a floor.
      this.speed -= 2 * brake;
      if (gear >= 1 && this.speed <= speedTable[this.animIndex][gear - 1]) {
        this.speed = speedTable[this.animIndex][gear - 1];
        this.climbTimer--;
      }
    }
  }

  public final void applyBoost(int direction) {
    if (direction == 0) {
      this.kickTimer = 0;
      return;
    }

    // Scale the speed temporarily; it is restored at the end
    int savedSpeed = this.speed;
    // Negative speed is scaled by 1.7, speed below the column 2 cap by 1.5, below the column 3 cap
    // by 1.25, anything higher is left alone; integer division truncates toward zero. Example: row
    // 0, speed 2000 becomes 3000.
    if (this.speed < 0) {
      this.speed *= 17;
      this.speed /= 10;
    } else if (this.speed < speedTable[this.animIndex][2]) {
      this.speed *= 3;
      this.speed /= 2;
    } else if (this.speed < speedTable[this.animIndex][3]) {
      this.speed *= 5;
      this.speed /= 4;
    }

    if (direction > 0) {
      // kickTimer grows only while its magnitude is under two thirds of the boosted speed, so
      // repeated calls stop adding. Example: boosted speed 3000 at speedScale 100 adds 3000 once,
      // passing the 2000 limit.
      if (Math.abs(this.kickTimer) < Math.abs(this.speed * 2 / 3)) {
        this.kickTimer += this.speed * 100 / GameCanvas.speedScale;
      }
    } else if (Math.abs(this.kickTimer) < Math.abs(this.speed * 2 / 3)) {
      this.kickTimer -= this.speed * 100 / GameCanvas.speedScale;
    }

    this.speed = savedSpeed;
  }
}
