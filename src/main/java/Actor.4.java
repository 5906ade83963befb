import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int kind;
    public int flags;
    public int id;
    public int variant;
    public int state;
    public int subState;
    public int timer;
    public int health;
    public static int[] offsets = {0, 0};
    public static Actor bossActor;
    public static Actor focus;
    public static Actor coinSprite;
    public static Actor leader;
    public static boolean paused;
    public static boolean hidden;
    public static int hurtEnemy;
    public static int selectedIndex = -1;
    public int dir;
    public int originX;
    public int originY;
    public static final short[][] offsetTable = {{180, 180, 180, 175, 115, 85, 40}, {-196, 0, 213, 201, 120, 90, 42}};
    public Sprite animation;
    public int animIndex;
    public int frameIndex;
    public int altFrame;
    public int[] data;
    public Actor parent;
    public static Actor camera;
    public static Actor player;
    public static Actor blocker;
    public static boolean twozoo;
    public static boolean carrying;

    public final void handleEvent(int event) {
        switch (this.kind) {
            case 25:
                // data[6] == 1 arms this mover. data[0] and data[1] are its two end heights. Event
                // 2 at data[0] starts it moving with +2048, and event 1 at data[1] with -2048.
                if (this.data[6] == 1) {
                    if (this.posY == this.data[0] && event == 2) {
                        GameCanvas.setAudioTrack(13);
                        this.data[2] = 2048;
                        this.flags |= 0x40000000;
                        // With data[5] == 0 the mover is one-shot and is disarmed after its first
                        // start.
                        if (this.data[5] == 0) {
                            this.data[6] = 0;
                            return;
                        }
                        break;
                    }
                    if (this.posY == this.data[1] && event == 1) {
                        GameCanvas.setAudioTrack(13);
                        this.data[2] = -2048;
                        this.flags |= 0x40000000;
                        if (this.data[5] == 0) {
                            this.data[6] = 0;
                            return;
                        }
                        break;
                    }
                    // Event -1 starts it from whichever end it is not at data[0]. Only this path
                    // fires the linked commands, and only for values of 100 or more; a cutscene
                    // fires when data[7] >= 0.
                    if (event == -1) {
                        GameCanvas.setAudioTrack(13);
                        if (this.posY == this.data[0]) {
                            this.data[2] = 2048;
                        } else {
                            this.data[2] = -2048;
                        }
                        this.flags |= 0x40000000;
                        if (this.data[3] >= 100) {
                            GameCanvas.runCommand(this.data[3], 0);
                        }
                        if (this.data[4] >= 100) {
                            GameCanvas.runCommand(this.data[4], 0);
                        }
                        if (this.data[7] >= 0) {
                            GameCanvas.startCutscene(this.data[7], 1);
                        }
                        if (this.data[5] == 0) {
                            this.data[6] = 0;
                            return;
                        }
                    }
                }
                break;
            case 1044:
                // Event 100 resets this actor without running any command.
                if (event == 100) {
                    setAnimIndex(9);
                    this.state = 0;
                    this.data[5] = -2;
                    return;
                }
                if (event > 0) {
                    // The tens digit of data[4] picks the scenario (1 → 26, 2 → 27, 3 → 28), and
                    // the units digit minus one becomes the choice. For example, data[4] = 23
                    // starts scenario 27 with choice 2.
                    if (this.data[4] / 10 == 2) {
                        GameCanvas.scenarioChoice = this.data[4] % 10;
                        GameCanvas.scenarioChoice--;
                        GameCanvas.scenarioActorId = this.id;
                        GameCanvas.scenarioDestX = this.data[6];
                        GameCanvas.scenarioDestY = this.data[7];
                        GameCanvas.startScenario(27);
                        return;
                    }
                    if (this.data[4] / 10 == 1) {
                        GameCanvas.scenarioChoice = this.data[4] % 10;
                        GameCanvas.scenarioChoice--;
                        GameCanvas.scenarioActorId = this.id;
                        GameCanvas.scenarioDestX = this.data[6];
                        GameCanvas.scenarioDestY = this.data[7];
                        GameCanvas.startScenario(26);
                        return;
                    }
                    if (this.data[4] / 10 == 3) {
                        GameCanvas.scenarioChoice = this.data[4] % 10;
                        GameCanvas.scenarioChoice--;
                        GameCanvas.scenarioActorId = this.id;
                        GameCanvas.scenarioDestX = this.data[6];
                        GameCanvas.scenarioDestY = this.data[7];
                        GameCanvas.startScenario(28);
                        return;
                    }
                    if (this.data[0] == 0) {
                        this.data[5] = -2;
                        setAnimIndex(9);
                        this.state = 0;
                        // data[2] values from 0 to 99 are passed as arguments to command 251.
                        // Values outside that range are run as a command of their own.
                        if (this.data[2] < 100 && this.data[2] >= 0) {
                            GameCanvas.runCommand(251, this.data[2]);
                            return;
                        }
                        break;
                    }
                    if (this.data[0] == 3) {
                        this.data[5] = -2;
                        setAnimIndex(14);
                        this.state = 0;
                        return;
                    }
                    this.state = 2;
                    if (this.data[2] < 100 && this.data[2] >= 0) {
                        GameCanvas.runCommand(251, this.data[2]);
                    } else {
                        GameCanvas.runCommand(this.data[2], 0);
                    }
                    GameCanvas.runCommand(this.data[1], this.data[0]);
                    return;
                }
                // A non-positive event sets the same end state as a positive one but runs no
                // commands.
                this.data[5] = -2;
                if (this.data[0] == 0) {
                    setAnimIndex(9);
                    this.state = 0;
                    return;
                }
                if (this.data[0] == 3) {
                    setAnimIndex(14);
                    this.state = 0;
                    return;
                }
                this.state = 2;
                return;
            case 1045:
                // This only advances from state 0 to 3 or from 4 to 5. Any other state ignores the
                // event.
                if (this.state == 0) {
                    GameCanvas.setAudioTrack(12);
                    setAnimIndex(4);
                    this.state = 3;
                    this.flags |= 0x40000000;
                    return;
                }
                if (this.state == 4) {
                    setAnimIndex(6);
                    this.state = 5;
                    this.flags |= 0x40000000;
                    return;
                }
                break;
            case 1084:
                setAnimIndex(this.data[0]);
                break;
            case 17420:
                if (event == 0) {
                    this.health = 0;
                    return;
                }
                if (event == 2) {
                    activateGroup(1, 3);
                    return;
                }
                // When data[11] is nonzero, each hit restarts the timer from data[11] and costs
                // one health.
                if (checkFlag(4) && this.health > 0) {
                    GameCanvas.runCommand(248, 10);
                }
                if (this.data[11] == 0) {
                    if (this.parent != null && this.parent.state != 2 || this.state != 1 || this.health <= 0) {
                        break;
                    }
                    activateGroup(1, 3);
                    return;
                }
                this.state = 1;
                this.timer = this.data[11];
                this.health--;
                return;
            case 17421:
                if (event == 0) {
                    this.health = 0;
                    return;
                }
                // Health is refilled from data[9] on every non-zero event.
                this.health = this.data[9];
                if (this.parent != null && this.parent.state != 2 || this.state != 1) {
                    break;
                }
                this.state = 3;
                return;
            default:
                break;
        }
    }

    public final void drawUnscaled(Graphics graphics) {
        if (this.animation == null) {
            return;
        }
        // Shift binds looser than +, so the camera-relative sum is shifted as a whole. No 22/16
        // scaling is applied here.
        int x = 0 + (this.posX + camera.posX >> 8);
        int y = 0 + (this.posY + camera.posY >> 8);
        // Draw priority is altFrame, then animIndex, then frameIndex. The altFrame branch still
        // draws animIndex/frameIndex; altFrame only selects this path.
        if (this.altFrame >= 0) {
            this.animation.drawFrame(graphics, this.animIndex, this.frameIndex, x, y, this.flags, 0, 0);
            return;
        }
        if (this.animIndex >= 0) {
            this.animation.drawAnimation(graphics, this.animIndex, x, y, this.flags);
            return;
        }
        if (this.frameIndex >= 0) {
            this.animation.drawModule(graphics, this.frameIndex, x, y, this.flags, 0, 0);
        }
    }

    // Fixed-point world coordinates (8 fraction bits), scaled by 22/16 for the screen.
    private void drawScaled(Graphics graphics) {
        if (this.animation == null) {
            return;
        }
        // Coordinates carry 8 fraction bits. The sum is scaled by 22/16 before the fraction is
        // dropped. For example, posX + camera.posX = 25600 gives 25600 * 22 >> 4 = 35200, then >>
        // 8 = 137, where drawUnscaled would give 100.
        int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
        int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
        if (this.altFrame >= 0) {
            this.animation.drawFrame(graphics, this.animIndex, this.frameIndex, x, y, this.flags, 0, 0);
            return;
        }
        if (this.animIndex >= 0) {
            this.animation.drawAnimation(graphics, this.animIndex, x, y, this.flags);
            return;
        }
        if (this.frameIndex >= 0) {
            this.animation.drawModule(graphics, this.frameIndex, x, y, this.flags, 0, 0);
        }
    }

    private void drawShadow(Graphics graphics) {
        if ((this.flags & 0x800000) != 0) {
            return;
        }
        int x = this.posX;
        int y = this.posY;
        int shadowY;
        // The shadow lands on the first ground edge found below the actor. The kinds and data
        // flags tested here pin it a fixed 2304 units (9 world pixels) under posY instead; that
        // drop is under the 3584 threshold, so they always use the small shadow frame.
        findGround: {
            if (this.kind != 18954 && this.kind != 19211 || this.data[9] != 1) {
                if (this.kind != 18954 || this.data[17] != 1) {
                    if (this.kind == 18954 && (this.animIndex == 24 || this.animIndex == 27 || this.animIndex == 26 || this.animIndex == 177 || this.animIndex == 179 || this.animIndex == 178 || this.animIndex == 61)) {
                        if (this.kind != 18954 || (this.animIndex != 27 || this.frameIndex != 0) && (this.animIndex != 26 || this.frameIndex != 6)) {
                            // Pushes the probe one full tile (4096) toward +x, or toward -x when
                            // flag bit 1 is set, for the listed 18954 poses. Two frames are
                            // exempt: animation 27 frame 0 and animation 26 frame 6.
                            if ((this.flags & 1) == 0) {
                                x += 4096;
                            } else {
                                x -= 4096;
                            }
                        }
                        // Frames 1 to 5 of animations 26 and 27 probe from four tiles (16384)
                        // below posY.
                        if (this.kind == 18954 && (this.animIndex == 27 || this.animIndex == 26) && this.frameIndex > 0 && this.frameIndex < 6) {
                            y = this.posY + 16384;
                        }
                    }
                    // Walk down the tile column until a ground edge is found.
                    int tileX = x + 2048 >> 12;
                    int tile;
                    // Scanning starts one tile row below the actor and stops at the first row
                    // where getTile returns -1, which ends the map. Running off the map that way
                    // draws no shadow at all.
                    for (int tileY = (y >> 12) + 1; (tile = getTile(tileX, tileY)) != -1; tileY++) {
                        int leftTile;
                        // A missing left neighbour also means no shadow, because the edge test
                        // needs both columns.
                        if ((leftTile = getTile(tileX - 1, tileY)) == -1) {
                            return;
                        }
                        int upperTile = getTile(tileX, tileY - 1);
                        int upperLeftTile = getTile(tileX - 1, tileY - 1);
                        // A row counts as ground when both this column and the one to its left are
                        // solid. It also counts when only one of them is solid and the tile above
                        // that solid one is open, which catches ledge edges.
                        if (isSolidTile(tile) && isSolidTile(leftTile) || isSolidTile(tile) && !isSolidTile(leftTile) && !isSolidTile(upperTile)
                                || !isSolidTile(tile) && isSolidTile(leftTile) && !isSolidTile(upperLeftTile)) {
                            // The ground Y is the top of the found tile row plus 1792 (7 world
                            // pixels). That is the same offset draw adds to posY for kinds 18954,
                            // 19211 and 19224, so shadow and sprite share one baseline.
                            shadowY = (tileY << 12) + 1792;
                            break findGround;
                        }
                    }
                    return;
                }
                shadowY = this.posY + 512 + 1792;
            } else {
                shadowY = this.posY + 512 + 1792;
            }
        }
        // A drop of 3584 or more (14 world pixels) below posY selects the second shadow module.
        int shadowFrame = shadowY - this.posY >= 3584 ? 1 : 0;
        int screenX = 0 + ((x + camera.posX) * 22 >> 4 >> 8);
        int screenY = 0 + ((shadowY + camera.posY) * 22 >> 4 >> 8);
        // These 18954 animations use shadow modules 2 and 3 in place of 0 and 1.
        if (this.kind == 18954 && (this.animIndex == 8 || this.animIndex == 11 || this.animIndex == 12 || this.animIndex == 13 || this.animIndex == 159 || this.animIndex == 14 || this.animIndex == 161)) {
            GameCanvas.sprites[4].drawModule(graphics, shadowFrame + 2, screenX, screenY - 2, 0, 0, 0);
            return;
        }
        GameCanvas.sprites[4].drawModule(graphics, shadowFrame, screenX, screenY - 2, 0, 0, 0);
    }

    public final void draw(Graphics graphics) {
        if ((this.flags & 0x800000) != 0) {
            return;
        }
        switch (this.kind) {
            case 5:
                // The palette is set for this draw only and reset to -1 afterwards so other users
                // of the sprite are unaffected.
                this.animation.palette = this.subState - 1;
                drawScaled(graphics);
                this.animation.palette = -1;
                return;
            case 7:
                if (this.timer > 0) {
                    return;
                }
                break;
            case 14:
                if (this.state != 0 && this.state != 7) {
                    // Shifted down one tile for the draw only and restored right after.
                    this.posY += 4096;
                    drawScaled(graphics);
                    this.posY -= 4096;
                    return;
                }
                break;
            case 17:
                {
                    // Below data[0], while data[2] and data[3] are both positive, the particle
                    // jumps back to data[0] plus 0 to 1023 units (under 4 world pixels).
                    if (this.posY > this.data[0] && this.data[2] > 0 && this.data[3] > 0) {
                        this.posY = this.data[0] + (GameCanvas.random() & 0x3ff);
                    }
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    graphics.setColor(15790080);
                    // The sign of data[3] picks a flat or a rising 2-pixel stroke. Flag bit 1
                    // mirrors it.
                    if (this.data[3] < 0) {
                        if ((this.flags & 1) == 0) {
                            graphics.drawLine(x, y, x + 1, y);
                            return;
                        }
                        graphics.drawLine(x, y, x - 1, y);
                        return;
                    }
                    if ((this.flags & 1) == 0) {
                        graphics.drawLine(x, y, x + 1, y - 1);
                        return;
                    }
                    graphics.drawLine(x, y, x - 1, y - 1);
                    return;
                }
            case 28:
                if (this.data[9] == 1 && this.data[5] != 11) {
                    return;
                }
                break;
            case 101:
            case 122:
                if (this.state == 0) {
                    this.animation.setVariant(this.data[3]);
                }
                break;
            case 104:
                if (this.state == 1 && this.subState == 1) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    graphics.setColor(16711680);
                    // The line length is the screen height times 16/22. For example, a height of
                    // 320 gives a 232-pixel line.
                    graphics.drawLine(x, y, x, y + (GameCanvas.screenHeight << 4) / 22);
                }
                break;
            case 106:
                if (this.state == 0) {
                    int lineX = 0;
                    int lineY = 0;
                    int dx;
                    int dy;
                    if (this.data != null) {
                        dx = this.posX - this.data[0];
                        dy = this.posY - this.data[1];
                    } else {
                        dx = this.posX - focus.posX;
                        dy = this.posY - focus.posY;
                    }
                    // The trace runs from a third of the way back toward data[0..1] (or focus when
                    // data is null) up to the actor. Setting state to 1 means it is drawn on one
                    // frame only.
                    int startX = 0 + ((this.posX - dx / 3 + camera.posX) * 22 >> 4 >> 8);
                    int startY = 0 + ((this.posY - dy / 3 + camera.posY) * 22 >> 4 >> 8);
                    int endX = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int endY = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    graphics.setColor(16777215);
                    graphics.drawLine(startX, startY, endX, endY);
                    this.state = 1;
                }
                break;
            case 133:
                this.animation.setVariant(this.data[3]);
                break;
            case 1025:
            case 1026:
                return;
            case 1030:
                drawScaled(graphics);
                this.animation.palette = -1;
                return;
            case 1040:
            case 1045:
            case 1046:
            case 17420:
                if (GameCanvas.gameCategory == 6 && !GameCanvas.banner && !GameCanvas.isInView(this.posX + GameCanvas.viewOffsetX >> 8, this.posY + GameCanvas.viewOffsetY >> 8)) {
                    return;
                }
                break;
            case 1042:
            case 1053:
                {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    if (GameCanvas.gameCategory != 6 || GameCanvas.banner || GameCanvas.isInView(this.posX + GameCanvas.viewOffsetX >> 8, this.posY + GameCanvas.viewOffsetY >> 8)) {
                        drawScaled(graphics);
                    }
                    drawBeam(graphics, x, y);
                    return;
                }
            case 1044:
                if (this.data[5] >= 0) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    Sprite sprite = createAnimation(12);
                    sprite.drawFrame(graphics, 10, this.data[5], x, y, 0, 0, 0);
                }
                break;
            case 1050:
                if (GameCanvas.gameCategory == 6 && !GameCanvas.banner && !GameCanvas.isInView(this.posX + GameCanvas.viewOffsetX >> 8, this.posY + GameCanvas.viewOffsetY >> 8)) {
                    return;
                }
                // Drawn only when rendering into gameRenderer.
                if (graphics != GameCanvas.gameRenderer) {
                    return;
                }
                break;
            case 1076:
                drawScaled(graphics);
                if (this.data[0] == 0 && this.timer > 0) {
                    int x = 0 + ((player.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((player.posY + camera.posY) * 22 >> 4 >> 8);
                    // Cycles 0 to 9. The byte cast never alters values in that range.
                    this.data[1] = (byte) ((this.data[1] + 1) % 10);
                    Sprite sprite = createAnimation(3);
                    sprite.drawFrame(graphics, 26, this.data[1] % 2, x, y, 0, 0, 0);
                    sprite.drawFrame(graphics, 28, this.data[1], x, y, 0, 0, 0);
                }
                return;
            case 1079:
                drawLinked(graphics);
                return;
            case 18954:
                if (this.animIndex != 40) {
                    drawShadow(graphics);
                }
                // posY is raised by 1792 only for this draw and lowered again at the end. An early
                // return between the two would leave the actor shifted for good.
                this.posY += 1792;
                this.animation = GameCanvas.sprites[0];
                drawScaled(graphics);
                // Toggles 0/1 on each draw. It picks the frame of animation 26 over the bar below.
                this.data[33] = 1 - this.data[33];
                if ((this.animIndex == 9 || this.animIndex == 16 || this.animIndex == 92) && this.frameIndex < 2) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    this.animation.drawFrame(graphics, 164, this.frameIndex, x, y, 0, 0, 0);
                }
                if (this.animIndex == 166) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    Sprite sprite = createAnimation(3);
                    sprite.drawFrame(graphics, 25, this.timer % 2, x, y, 0, 0, 0);
                }
                if ((this.animIndex == 155 || this.animIndex == 156) && this.frameIndex < 2) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    this.animation.drawFrame(graphics, 165, this.frameIndex, x, y, 0, 0, 0);
                }
                // This overlay only shows while blocker is in state 7, substate 5, frames 0 to 4.
                // The actor must also be within 12288 units (three tiles) horizontally, and
                // blocker must be able to see it.
                if ((this.state == 1 || this.state == 5 || this.state == 6) && blocker != null && blocker.state == 7 && blocker.subState == 5 && blocker.frameIndex <= 4 && !twozoo
                        && GameCanvas.abs(this.posX - blocker.posX) <= 12288 && blocker.canSee(this)) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    Sprite sprite = createAnimation(3);
                    sprite.drawFrame(graphics, 25, this.timer % 2, x, y, 0, 0, 0);
                }
                if (this.animIndex == 179) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    graphics.setColor(0);
                    graphics.fillRect(x - 4, y - 44 - 12, 5, 25);
                    graphics.setColor(16711680);
                    // The timer maps onto a 25-pixel bar. At timer 20 the red fill starts at y -
                    // 56 and is (40 * 24 / 40) + 1 = 25 tall, which fills the box. At timer -20 it
                    // starts at y - 32 and is 1 tall.
                    graphics.fillRect(x - 4, y - 44 - this.timer * 24 / 40, 5, (this.timer + 20) * 24 / 40 + 1);
                    graphics.setColor(16777215);
                    graphics.drawRect(x - 4 - 1, y - 44 - 12 - 1, 5, 25);
                    Sprite sprite = createAnimation(3);
                    sprite.drawFrame(graphics, 26, this.data[33], x, y, 0, 0, 0);
                }
                this.posY -= 1792;
                return;
            case 19211:
                // In state 2 the actor blinks and is drawn only when abs(timer) % 4 is 0 or 1.
                // When fin is 1 it always draws.
                if (this.state != 2 || GameCanvas.abs(this.timer) % 4 < 2 || GameCanvas.fin == 1) {
                    drawShadow(graphics);
                    this.posY += 1792;
                    if (this.data[12] == 2) {
                        // The palette is chosen from data[12] or from a 17421 parent. Difficulty 1
                        // shifts the choice by 5.
                        this.animation.palette = 0 + (GameCanvas.difficulty == 1 ? 5 : 0);
                    } else if (this.data[12] == 5) {
                        this.animation.palette = 3 + (GameCanvas.difficulty == 1 ? 5 : 0);
                    } else if (this.data[12] == 3) {
                        this.animation.palette = 2 + (GameCanvas.difficulty == 1 ? 5 : 0);
                    } else if (this.parent != null && this.parent.kind == 17421) {
                        this.animation.palette = 1 + (GameCanvas.difficulty == 1 ? 5 : 0);
                    } else {
                        this.animation.palette = -1 + (GameCanvas.difficulty == 1 ? 5 : 0);
                    }
                    drawScaled(graphics);
                    // data[34] plays animation 141 once, advancing one frame per draw. It stops at
                    // -1 when it runs past the last frame.
                    if (this.data[34] >= 0) {
                        int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                        int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                        this.animation.drawFrame(graphics, 141, this.data[34], x, y, this.flags, 0, 0);
                        this.data[34]++;
                        if (this.data[34] >= this.animation.getFrameCount(141)) {
                            this.data[34] = -1;
                        }
                    }
                    this.posY -= 1792;
                }
                return;
            case 19224:
                drawShadow(graphics);
                this.posY += 1792;
                // A positive data[31] counts up to 5 and then resets to 0. Starting from 1,
                // variant 1 is therefore shown for four draws.
                if (this.data[31] > 0) {
                    this.data[31]++;
                    if (this.data[31] == 5) {
                        this.data[31] = 0;
                    }
                    this.animation.setVariant(1);
                } else {
                    this.animation.setVariant(0);
                }
                drawScaled(graphics);
                this.posY -= 1792;
                return;
            default:
                break;
        }
        drawScaled(graphics);
        switch (this.kind) {
            case 8:
                {
                    // This is a box 1024 units (4 world pixels) to either side and 4 pixels up
                    // from posY. The overlay it triggers goes to screenGraphics, not to the
                    // graphics passed in.
                    int[] bounds = new int[4];
                    bounds[0] = this.posX - 1024;
                    bounds[2] = this.posX + 1024;
                    bounds[1] = this.posY - 1024;
                    bounds[3] = this.posY;
                    if (intersects(bounds, player.getBounds()) && player.health > 0 && player.frameIndex < 2) {
                        int x = -2 + ((player.posX + camera.posX) * 22 >> 4 >> 8);
                        int y = 0 + ((player.posY + camera.posY) * 22 >> 4 >> 8);
                        player.animation.drawFrame(GameCanvas.screenGraphics, 164, player.frameIndex, x, y, 0, 0, 0);
                        return;
                    }
                    break;
                }
            case 100:
                {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    Sprite sprite = createAnimation(14);
                    int anim = this.dir;
                    if (this.data[35] >= 0) {
                        anim = this.data[35];
                    }
                    if (this.state == 4) {
                        anim = 32;
                    }
                    sprite.drawFrame(graphics, anim, this.data[36], x, y, 0, 0, 0);
                    // Frames of the drawn animation cycle 0 to 3, one per draw.
                    this.data[36] = (this.data[36] + 1) % 4;
                    if (GameCanvas.gameCategory == 8) {
                        Sprite overlay = createAnimation(25);
                        overlay.drawModule(graphics, this.dir, x, y, 0, 0, 0);
                    }
                    if (this.health <= 0) {
                        Sprite deathSprite = createAnimation(18);
                        deathSprite.drawFrame(graphics, this.dir, this.data[36], x, y, 0, 0, 0);
                        // This is repeated on every draw while health stays at or below zero.
                        player.setState(6);
                    }
                    if (carrying) {
                        drawCarriedItem();
                    }
                    // Red screen border blinks while the hurt counter runs down.
                    if (hurtEnemy > 0 && --hurtEnemy % 4 < 2) {
                        graphics.setColor(16711680);
                        graphics.drawRect(0, 0, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2);
                        graphics.drawRect(1, 1, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4);
                        graphics.drawRect(2, 2, GameCanvas.screenWidth - 6, GameCanvas.screenHeight - 6);
                        hurtEnemy--;
                    }
                }
                // falls through to draw the overlay
            case 101:
                drawOverlay();
                return;
            case 123:
                drawOverlay();
                if (coinSprite.state == 1 && coinSprite.subState == 0 && GameCanvas.animTimer % 3 < 2) {
                    Sprite sprite = createAnimation(24);
                    sprite.drawFrame(graphics, 28, 0, coinSprite.posX + camera.posX >> 8, 0, 0, 0, 0);
                }
                if (hurtEnemy > 0 && --hurtEnemy % 4 < 2) {
                    graphics.setColor(16711680);
                    graphics.drawRect(0, 0, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2);
                    graphics.drawRect(1, 1, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4);
                    graphics.drawRect(2, 2, GameCanvas.screenWidth - 6, GameCanvas.screenHeight - 6);
                    hurtEnemy--;
                }
                break;
            case 1045:
                // The marker is only drawn on difficulty 2.
                if (GameCanvas.difficulty != 2) {
                    return;
                }
                if (this.data[0] >= 0) {
                    int x = 0 + ((this.posX + camera.posX) * 22 >> 4 >> 8);
                    int y = 0 + ((this.posY + camera.posY) * 22 >> 4 >> 8);
                    Sprite sprite = createAnimation(12);
                    sprite.drawFrame(graphics, 10, this.data[0], x - 8, y - 32, 0, 0, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void drawBeam(Graphics graphics, int x, int y) {
        if (this.kind != 1042 && this.kind != 1053) {
            // data[6] holds the beam length in world pixels and is scaled by 22/16 to screen
            // pixels.
            int length = this.data[6] * 22 >> 4;
            if (this.timer < 0) {
                graphics.setColor(1437785);
                graphics.drawLine(x, y - 1, x + length, y - 1);
                graphics.drawLine(x, y + 1, x + length, y + 1);
                graphics.setColor(15597462);
                graphics.drawLine(x, y, x + length, y);
                return;
            }
            graphics.setColor(16711680);
            graphics.drawLine(x, y - 1, x + length, y - 1);
            graphics.drawLine(x, y + 1, x + length, y + 1);
            graphics.drawLine(x, y, x + length, y);
        } else {
            int length = this.data[6] * 22 >> 4;
            // These two kinds draw nothing outside state 2. Kind 1042 draws upward from y by
            // length. Kind 1053 draws a fixed 22-pixel diagonal.
            if (this.state == 2) {
                graphics.setColor(16777215);
                if (this.kind == 1042) {
                    graphics.drawLine(x, y - length, x, y);
                } else {
                    graphics.drawLine(x, y, x + 22, y + 22);
                }
                // The edge colour alternates on even and odd timer values.
                if (this.timer % 2 == 0) {
                    graphics.setColor(7547434);
                } else {
                    graphics.setColor(16580865);
                }
                if (this.kind == 1042) {
                    graphics.drawLine(x - 1, y - length, x - 1, y);
                    graphics.drawLine(x + 1, y - length, x + 1, y);
                    return;
                }
                graphics.drawLine(x, y - 1, x + 22, y + 22 - 1);
                graphics.drawLine(x, y + 1, x + 22, y + 22 + 1);
                return;
            }
        }
    }
}
