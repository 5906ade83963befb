import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
        implements Runnable {

    public static int screenWidth = 176;
    public static int screenHeight = 185;
    public static int screenState;
    public static int frameCounter2 = 0;

    public static Sprite font;
    public static Sprite buttonSprite;
    public static Sprite captionSprite;
    public static Sprite iconSprite;
    public static Sprite[] sprites;

    public static Actor camera;
    public static Actor player;
    public static int lives;
    public static int mapLevel;
    public static int levelId;
    public static int[] entryOffsets;
    public static byte[][] compressedLevels;
    public static int[] buttonDown = new int[8];

    public static InputStream dataStream;

    /**
     * Clears every scene-save value. cameraParams[0] going back to 0 marks that no scene is
     * stored; startScene sets it to 1.
     */
    private static void resetCameraState() {
        cameraTargetX3 = -1;
        cameraTargetY3 = -1;
        followCamera = false;
        cameraSpeed = 0;
        snapshotActors = (int[][]) null;
        liveCount = 0;
        snapshotCount = 0;
        removedLimit = 0;
        cameraParams[0] = 0;
    }

    /**
     * Captures actor state so restoreSnapshot can roll back to it. Kind 19211 actors are kept only
     * in states 2, 3 or 13, and kinds 18954, 1042 and 1053 are never kept. There are 500 slots, so
     * more qualifying actors than that would overrun the array.
     */
    private static void saveSnapshot() {
        bonusIndex = categoryIndex;
        snapshotCount = 0;
        snapshotActors = new int[500][];
        System.gc();
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].kind == 19211
                    && (actors[i].state == 3 || actors[i].state == 2 || actors[i].state == 13))
                    || actors[i].kind != 19211) {
                if (actors[i].kind != 18954
                        && actors[i].kind != 1042
                        && actors[i].kind != 1053) {
                    snapshotActors[snapshotCount] = actors[i].saveState();
                    snapshotCount++;
                }
            }
        }
        // The first liveCount entries of liveIds are copied so the list can be rolled back, and
        // removedLimit remembers how many there were.
        for (int i = 0; i < liveCount; i++) {
            savedIds[i] = liveIds[i];
        }
        removedLimit = liveCount;
        snapshotPos = animTicks;
    }

    /**
     * Does nothing unless categoryIndex still equals the value it had at saveSnapshot. Actors with
     * no snapshot entry keep their current state.
     */
    private static void restoreSnapshot() {
        if (bonusIndex != categoryIndex) {
            return;
        }
        for (int j = 0; j < removedLimit; j++) {
            liveIds[j] = savedIds[j];
        }
        liveCount = removedLimit;
        for (int i = 0; i < actorCount; i++) {
            for (int snap = 0; snap < snapshotCount; snap++) {
                // Entries are matched by element 0, so saveState must put the actor id first.
                if (snapshotActors[snap][0] == actors[i].id) {
                    actors[i].restoreState(snapshotActors[snap]);
                }
            }
        }
        animTicks = snapshotPos;
    }

    /**
     * x and y are converted to 8.8 fixed point by the shift. cameraParams has two layouts. Player
     * kinds 100 and 123 store Actor statics and the position. Other kinds store player data and
     * leave index 6 alone, and they fill index 11 only without a tutorial.
     */
    public static void startScene(int x, int y, boolean follow, int speed) {
        cameraTargetX3 = x << 8;
        cameraTargetY3 = y << 8;
        followCamera = follow;
        cameraSpeed = speed;
        if (player.kind != 100 && player.kind != 123) {
            cameraParams[0] = 1;
            cameraParams[1] = player.data[5];
            cameraParams[2] = player.data[6];
            cameraParams[3] = player.data[13];
            cameraParams[4] = player.data[14];
            cameraParams[5] = player.data[15];
            cameraParams[7] = player.health;
            cameraParams[8] = player.data[23];
            cameraParams[9] = itemCount2;
            cameraParams[10] = collectedCount;
            if (!hasTutorial) {
                cameraParams[11] = iconSprite.currentFrame;
            }
            cameraParams[12] = cameraMode;
            cameraParams[13] = Actor.bonusPending ? 1 : 0;
            cameraParams[14] = bannerShown ? 1 : 0;
        } else {
            cameraParams[0] = 1;
            cameraParams[1] = Actor.targetX;
            cameraParams[2] = Actor.targetY;
            cameraParams[3] = Actor.pendingX;
            cameraParams[4] = Actor.bottomBound;
            cameraParams[5] = Actor.gravityStep;
            cameraParams[6] = Actor.hitCooldown;
            cameraParams[7] = Actor.lastSpawnId;
            cameraParams[8] = Actor.frameTick;
            cameraParams[9] = Actor.lockedY;
            cameraParams[10] = Actor.dirOverride;
            cameraParams[11] = player.posX;
            cameraParams[12] = player.posY;
        }
        saveSnapshot();
    }

    /**
     * A negative index starts no script. scriptRepeat becomes -1, which stepCutscene treats as a
     * cue to show the loading screen and reset the game. bannerTimer is reset to 19 only if no
     * cutscene is already running.
     */
    public static void startCutscene(int index, int mode) {
        if (!cinematicMode) {
            cinematicMode = true;
            bannerTimer = 19;
        }
        if (index < 0) {
            scriptRepeat = -1;
            player.flags |= 536870912;
            // Masking with ~255 drops the fractional 8 bits of the fixed-point position.
            cameraTargetX = camera.posX & ~255;
            cameraTargetY = camera.posY & ~255;
            panStartX = 0;
            panStartY = 0;
            panSteps = 0;
            return;
        }
        scriptRepeat = 0;
        scriptCursor = 1;
        // From offset 1, each segment is a 2-byte length followed by that many bytes. With lengths
        // 10 then 6, segment 1 starts its length at 1+2+10 = 13 and its body at 15, so scriptEnd
        // becomes 21.
        scriptEnd = readShort(scriptData2, scriptCursor);
        // 逐段跳过，找到第 index 段脚本
        while (scriptRepeat < index) {
            scriptRepeat++;
            scriptCursor += 2 + scriptEnd;
            scriptEnd = readShort(scriptData2, scriptCursor);
        }
        scriptCursor += 2;
        // From here on, scriptEnd is an absolute offset rather than a length.
        scriptEnd += scriptCursor;
        scriptPtr = scriptCursor;
        scriptOpCount = 0;
        scriptWait = 0;
        player.flags |= 536870912;
        cameraTargetX = camera.posX & ~255;
        cameraTargetY = camera.posY & ~255;
        panStartX = 0;
        panStartY = 0;
        panSteps = 0;
        cutsceneActors = new Actor[24];
        cutsceneVars = new int[32];
        redrawFlags = -1;
        if (mode == 1) {
            allowSpecial = true;
        } else {
            allowSpecial = false;
        }
        // In mode 1 the first script step runs at once. The camera target is then pinned to the
        // camera's current position, and any pan that step started is cancelled.
        if (allowSpecial) {
            bannerTimer = 9;
            stepCutscene();
            panStartX = camera.posX;
            panStartY = camera.posY;
            cameraTargetX = panStartX;
            cameraTargetY = panStartY;
            panSteps = 0;
            bannerTimer = 8;
        }
        // Level 0, segment 1 runs two steps before the first frame is drawn.
        if (index == 1 && levelId == 0) {
            bannerTimer = 9;
            stepCutscene();
            bannerTimer = 8;
            stepCutscene();
        }
    }
    public static int animTicks;
    public static int animTimer;

    public static Graphics screenGraphics;
    public static int menuCommand = 0;
    public static int actionFlag = -1;
    public static int categoryIndex;
    public static int categoryType;
    public static int collectedCount;
    public static int itemCount2;
    public static int effectIndex;
    public static int lastCameraY;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int pauseState;
    public static int flowCount;
    public static int dialogState;
    public static int dialogOffset;
    public static int lastDirection;
    public static int actorLimit;
    public static int loadStage;
    public static int redrawFlags;
    public static int bannerX;
    public static int actionTimer;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] actorRefs;
    public static int countdown = 0;
    public static int countD;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean hasTutorial;
    public static int[][] snapshotActors;
    public static int snapshotCount;
    public static int bonusIndex;
    public static int snapshotPos;
    public static int cameraTargetX3;
    public static int cameraTargetY3;
    public static boolean followCamera;
    public static int cameraSpeed;
    public static int[] cameraParams;
    public static int liveCount;
    public static int[] liveIds;
    public static int removedLimit;
    public static int[] savedIds;
    public static byte[] scriptData2;
    public static boolean cinematicMode;
    public static boolean allowSpecial;
    public static int bannerTimer;
    public static int scriptRepeat;
    public static int scriptCursor;
    public static int scriptEnd;
    public static int scriptPtr;
    public static int scriptOpCount;
    public static int scriptWait;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int panStartX;
    public static int panStartY;
    public static int panSteps;
    public static Actor[] cutsceneActors;
    public static int[] cutsceneVars;
    public static int pauseTicks;
    public static int pendingText;
    public static int selectY;
    public static int selectZ;
    public static boolean cameraReset;
    public static int cameraTargetX2;
    public static int cameraTargetY2;
    public static int hoverSlot;
    public static int anchorSlot;
    public static int cameraDragX;
    public static int cameraDragY;
    public static int cameraMode;
    public static int heldKeys2;
    public static boolean bannerShown;

    /**
     * Undoes the flag changes made by the cutscene. Bit 31 is set again, bit 29 (set at start) is
     * cleared, and bit 23 (set in stepCutscene) is cleared. The same bit 23 is cleared on each
     * actorRefs entry.
     */
    private static void endCutscene() {
        if (!cinematicMode) {
            return;
        }
        if (menuCommand == 1) {
            if (!hasTutorial) {
                iconSprite.currentFrame = 0;
            }
            bannerShown = true;
        } else if (menuCommand == 2) {
            bannerShown = false;
            if (!hasTutorial) {
                iconSprite.currentFrame = 3;
            }
        }
        menuCommand = 0;
        if (!hasTutorial) {
            iconSprite.setFrame(iconSprite.currentFrame);
        }
        anchorSlot = -1;
        hoverSlot = -1;
        setClipRegion(-1, -1, -1, -1);
        cinematicMode = false;
        allowSpecial = false;
        pendingText = -1;
        player.flags |= Integer.MIN_VALUE;
        player.flags &= 0xdfffffff;
        player.flags &= -8388609;
        if (player.kind != 100 && player.kind != 123) {
            player.state = 1;
            if (player.data[5] == 2) {
                player.setAnimIndex(157);
            } else {
                player.setAnimIndex(0);
            }
            for (int i = 0; i < countD; i++) {
                actorRefs[i].flags &= -8388609;
            }
        }
        if (cutsceneActors != null && cutsceneActors[0] != null) {
            if ((cutsceneActors[0].flags & 1) != 0) {
                player.flags |= 1;
            } else {
                player.flags &= -2;
            }
            player.posX = cutsceneActors[0].posX;
            // 1792 is 7 in 8.8 fixed point. The player is put where cutscene slot 0 stands, 7
            // units higher.
            player.posY = cutsceneActors[0].posY - 1792;
        }
        cutsceneActors = null;
        cutsceneVars = null;
        resetInput(2);
    }

    /**
     * Runs one cutscene step. Script opcodes execute only once bannerTimer is 9 or less, which
     * means paintBars has finished sliding the bars in.
     */
    private static void stepCutscene() {
        int oldFrame = iconSprite.currentFrame;
        // menuCommand 1 counts the icon frame down to 0, going straight from 1 to 0. Command 2
        // counts it up to 3, skipping frame 1: 0→2→3.
        if (menuCommand == 1) {
            iconSprite.currentFrame--;
            if (iconSprite.currentFrame <= 1) {
                iconSprite.currentFrame = 0;
                menuCommand = 0;
            }
            bannerShown = true;
        } else if (menuCommand == 2) {
            iconSprite.currentFrame++;
            if (iconSprite.currentFrame == 1) {
                iconSprite.currentFrame = 2;
            } else if (iconSprite.currentFrame > 3) {
                bannerShown = false;
                iconSprite.currentFrame = 3;
                menuCommand = 0;
            }
        }
        if (oldFrame != iconSprite.currentFrame) {
            iconSprite.setFrame(iconSprite.currentFrame);
            anchorSlot = -1;
            hoverSlot = -1;
            setClipRegion(-1, -1, -1, -1);
        }
        // Player bit 31 is cleared and bit 23 set here; endCutscene reverses both.
        if (bannerTimer == 9 && !allowSpecial
                && categoryType != 3 && categoryType != 4 && categoryType != 5) {
            player.flags &= Integer.MAX_VALUE;
            player.flags |= 8388608;
        }
        if (scriptRepeat == -1) {
            if (bannerTimer <= 9) {
                paintLoadingScreen();
                drawTabLabels(0);
                resetGame();
            }
            return;
        }
        if (bannerTimer > 9) {
            return;
        }
        if (bannerTimer == 0 && pauseTicks > 0) {
            pauseTicks--;
            if (pauseTicks == 0) {
                pendingText = -1;
                actionFlag |= 1;
            }
        }
        // endCutscene runs only once the script is consumed and no wait remains. The camera then
        // jumps to its target.
        if (scriptPtr == scriptEnd && scriptWait == 0) {
            endCutscene();
            cameraDragX = cameraTargetX;
            cameraDragY = cameraTargetY;
            camera.posX = cameraTargetX;
            camera.posY = cameraTargetY;
            return;
        }
        // The skip key runs every remaining step in this frame. pendingText is cleared so text
        // prompts do not hold it up.
        if ((heldKeys2 & 65536) != 0 && !allowSpecial) {
            pendingText = -1;
            resetInput(2);
            while (scriptPtr != scriptEnd || scriptWait != 0) {
                stepCutscene();
            }
            return;
        }
        // Each step moves the target 1/panSteps of the remaining distance, so it lands exactly on
        // panStart. From 0 toward 1000 in 4 steps: 250, 500, 750, 1000.
        if (panSteps > 0) {
            cameraTargetX = ((panSteps - 1) * cameraTargetX + panStartX) / panSteps;
            cameraTargetY = ((panSteps - 1) * cameraTargetY + panStartY) / panSteps;
            panSteps--;
        }
        for (int slot = 0; slot < 24; slot++) {
            Actor actor;
            if ((actor = cutsceneActors[slot]) != null
                    && (actor.flags & 536870912) == 0) {
                if ((actor.flags & 134217728) != 0 && actor.isFinished()) {
                    actor.move();
                    actor.originX = 0;
                    actor.direction = 0;
                }
                actor.updateAnimation();
            }
        }
        // 执行过场脚本指令，直到需要等待或脚本结束
        while (true) {
            if (scriptWait > 0) {
                scriptWait--;
                break;
            }
            if (scriptPtr >= scriptEnd) {
                break;
            }
            int savedPtr = scriptPtr;
            // Each opcode must consume exactly its operand bytes. An opcode not listed here
            // consumes none, so its operands would be read as opcodes.
            byte op = scriptData2[scriptPtr++];
            scriptOpCount++;
            switch (op) {
                case 11:
                    short x = readShort(scriptData2, scriptPtr);
                    scriptPtr += 2;
                    short y = readShort(scriptData2, scriptPtr);
                    scriptPtr += 2;
                    int speed = scriptData2[scriptPtr++] & 255;
                    // Script coordinates are negated for the camera, e.g. x = 10 gives -2560. A
                    // speed of 0 jumps immediately.
                    panStartX = -(x << 8);
                    panStartY = -(y << 8);
                    if (speed == 0) {
                        cameraTargetX = panStartX;
                        cameraTargetY = panStartY;
                    }
                    panSteps = speed;
                    break;

                case 21:
                    int slot = scriptData2[scriptPtr++] & 255;
                    // This operand byte is skipped.
                    scriptPtr++;
                    int kind = scriptData2[scriptPtr++] & 255;
                    x = readShort(scriptData2, scriptPtr);
                    scriptPtr += 2;
                    y = readShort(scriptData2, scriptPtr);
                    scriptPtr += 2;
                    int flag = scriptData2[scriptPtr++] & 255;
                    cutsceneActors[slot] = new Actor(kind, x, y, flag);
                    // Kind 0 actors get flag bit 26.
                    if (kind == 0) {
                        cutsceneActors[slot].flags |= 67108864;
                    }
                    break;

                case 22:
                    slot = scriptData2[scriptPtr++] & 255;
                    cutsceneActors[slot] = null;
                    break;

                case 23:
                    slot = scriptData2[scriptPtr++] & 255;
                    int mask = readInt(scriptData2, scriptPtr);
                    scriptPtr += 4;
                    cutsceneActors[slot].flags |= mask;
                    break;

                case 24:
                    slot = scriptData2[scriptPtr++] & 255;
                    mask = readInt(scriptData2, scriptPtr);
                    scriptPtr += 4;
                    cutsceneActors[slot].flags &= ~mask;
                    break;

                case 25:
                    slot = scriptData2[scriptPtr++] & 255;
                    int animFrame;
                    // An operand of 255 means -1. When both are -1, altFrame is set to 0 instead.
                    if ((animFrame = scriptData2[scriptPtr++] & 255) == 255) {
                        animFrame = -1;
                    }
                    int frame;
                    if ((frame = scriptData2[scriptPtr++] & 255) == 255) {
                        frame = -1;
                    }
                    if (animFrame >= 0 || frame >= 0) {
                        cutsceneActors[slot].animIndex2 = animFrame;
                        cutsceneActors[slot].frameIndex = frame;
                        cutsceneActors[slot].altFrame = -1;
                    } else {
                        cutsceneActors[slot].altFrame = 0;
                    }
                    break;

                case 26:
                    slot = scriptData2[scriptPtr++] & 255;
                    int anim = scriptData2[scriptPtr++] & 255;
                    cutsceneActors[slot].setAnimIndex(anim);
                    break;

                case 27:
                    slot = scriptData2[scriptPtr++] & 255;
                    anim = scriptData2[scriptPtr++] & 255;
                    int var = scriptData2[scriptPtr++] & 255;
                    cutsceneActors[slot].setAnimIndex(anim + cutsceneVars[var]);
                    break;

                case 29:
                    slot = scriptData2[scriptPtr++] & 255;
                    cutsceneActors[slot].move();
                    break;

                case 30:
                    slot = scriptData2[scriptPtr++] & 255;
                    x = readShort(scriptData2, scriptPtr);
                    scriptPtr += 2;
                    y = readShort(scriptData2, scriptPtr);
                    scriptPtr += 2;
                    cutsceneActors[slot].posX = x << 8;
                    cutsceneActors[slot].posY = y << 8;
                    break;

                case 33:
                    slot = scriptData2[scriptPtr++] & 255;
                    int state = scriptData2[scriptPtr++] & 255;
                    cutsceneActors[slot].subState = state;
                    break;

                case 42:
                    int count;
                    // The wait is used up one step at a time by the check at the top of the loop.
                    scriptWait = count = scriptData2[scriptPtr++] & 255;
                    break;

                case 41:
                    slot = scriptData2[scriptPtr++] & 255;
                    // The instruction pointer and op count are rewound, so the same wait-for-actor
                    // opcode is retried on the next step.
                    if (!cutsceneActors[slot].isFinished()) {
                        scriptPtr = savedPtr;
                        scriptOpCount--;
                        return;
                    }
                    break;

                case 46:
                    slot = scriptData2[scriptPtr++] & 255;
                    int value = scriptData2[scriptPtr++] & 255;
                    cutsceneVars[slot] = value;
                    break;

                case 43:
                    // Java evaluates arguments left to right, so the first byte is the command and
                    // the second the value.
                    runCommand(scriptData2[scriptPtr++] & 255, scriptData2[scriptPtr++] & 255);
                    break;
            }
            // Reaching the end stops execution even if a wait is pending.
            if (scriptPtr == scriptEnd) {
                break;
            }
        }
    }

    private static void paintActors() {
        if (cutsceneActors == null) {
            return;
        }
        // Slots are drawn from 23 down to 0, so slot 0 ends up on top.
        for (int i = 23; i >= 0; i--) {
            if (cutsceneActors[i] != null) {
                cutsceneActors[i].draw(screenGraphics);
            }
        }
    }

    private static void paintBars() {
        screenGraphics.setClip(0, 0, 240, 304);
        int topSize = 72;
        int bottomSize = 72;
        // bannerTimer falls by 2 per paint. From 19 to 9 both bars grow together, e.g.
        // 152*(20-17)/11 = 41. Below 9 they shrink, but never under 72.
        if (bannerTimer > 0) {
            bannerTimer -= 2;
            if (bannerTimer < 0) {
                bannerTimer = 0;
            }
            int size = 152 * (bannerTimer >= 9 ? 20 - bannerTimer : bannerTimer + 2) / 11;
            if (bannerTimer >= 9) {
                topSize = size;
                bottomSize = size;
            } else {
                if (size > 72) {
                    topSize = size;
                }
                if (size > 72) {
                    bottomSize = size;
                }
            }
            // Bit 1 of actionFlag redraws the top bar and bit 2 the bottom bar. Each bit is
            // cleared once it is drawn.
            actionFlag |= 3;
        }
        if (pendingText != -1) {
            int y = selectZ == 0 ? 0 : 199;
            int x = selectY + 4;
            sprites[11].drawFrame(screenGraphics, x, y, 6, 0, 0, 0);
        }
        if ((actionFlag & 1) != 0) {
            actionFlag &= -2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 0 + topSize);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, -1 + topSize, 240, -1 + topSize);
            screenGraphics.setColor(8098760);
            screenGraphics.fillRect(0, -3 + topSize, 240, 2);
            if (scriptRepeat < 0) {
                captionSprite.setFrame(0);
                captionSprite.drawText(screenGraphics, readString(2, 68), 120, -3 + topSize, 40);
            }
            if (pendingText != -1) {
                screenGraphics.setColor(4883629);
                int y = selectZ == 0 ? 44 : 6;
                buttonSprite.setFrame(0);
                buttonSprite.drawWrappedText(screenGraphics, readString(3, pendingText), y, 34, 196, 6);
            }
        }
        if ((actionFlag & 2) != 0) {
            actionFlag &= -3;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 304 - bottomSize, 240, bottomSize + 0);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 304 - bottomSize, 240, 304 - bottomSize);
            screenGraphics.setColor(8098760);
            screenGraphics.fillRect(0, 305 - bottomSize, 240, 2);
            if (scriptRepeat < 0) {
                captionSprite.setFrame(0);
                captionSprite.drawText(screenGraphics, readString(2, 69), 96, 305 - bottomSize, 20);
            }
        }
        if (cutsceneActors != null) {
            drawFooterText(screenGraphics, 50, 49);
        }
    }

    private static void paintLoadingScreen() {
        screenGraphics.setClip(0, 0, 240, 304);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 304);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(0, 141, 240, 141);
        screenGraphics.drawLine(0, 162, 240, 162);
        screenGraphics.setColor(8098760);
        screenGraphics.fillRect(0, 142, 240, 20);
        captionSprite.setFrame(0);
        captionSprite.drawText(screenGraphics, readString(2, 67), 120, 152, 3);
        buttonSprite.setFrame(0);
    }

    /**
     * Commands 100–199 send value to every actor whose groupId equals the command. The named codes
     * are checked only outside that range.
     */
    public static void runCommand(int command, int value) {

        if (command == 2) {
            pauseTicks = value;
            return;
        }

        if (command == 3) {
            pendingText = value;
            actionFlag |= 1;
            return;
        }

        if (command == 4) {
            selectY = value;
            actionFlag |= 1;
            return;
        }

        if (command == 5) {
            selectZ = value;
            actionFlag |= 1;
            return;
        }
        if (command >= 100 && command <= 199) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].groupId == command) {
                    actors[i].handleEvent(value);
                }
            }
        } else {
            if (command == 232) {
                menuCommand = value;
                return;
            }

            if (command == 233) {
                for (int i = 0; i < actorCount; i++) {
                    if (actors[i].groupId == value) {
                        actors[i].data[5] = 0;
                        actors[i].state = 0;
                    }
                }
            } else {
                if (command == 234) {
                    cameraReset = true;
                    // The subtraction is done before the shift. With mapWidth 20: 440-176-106 =
                    // 158, and 158<<8 = 40448.
                    cameraTargetX2 = mapWidth * 22 - screenWidth - 106 << 8;
                    cameraTargetY2 = mapHeight * 22 - screenHeight << 8;
                    return;
                }

                if (command == 245) {
                    // A value of 2 gives a countdown of 30.
                    countdown = (value + 1) * 10;
                    return;
                }

                if (command == 250) {
                    setAudioTrack(value);
                    return;
                }

                if (command == 251) {
                    // With value -1 the scene restarts only while nothing is frozen or blocking.
                    // Any other value restarts it every time.
                    if (value != -1 || (
                            !Actor.frozen
                            && !cameraReset
                            && (Actor.blocker == null || !Actor.blocker.hasFlag(4))
                            && (Actor.blocker2 == null || !Actor.blocker2.hasFlag(4)))) {
                        restartLevel();
                        startCutscene(value, 0);
                    }
                } else {
                    if (command == 235) {
                        bannerTimer = 19;
                        return;
                    }

                    if (command == 255) {
                        if (!Actor.frozen
                                && !cameraReset
                                && (Actor.blocker == null || !Actor.blocker.hasFlag(4))
                                && (Actor.blocker2 == null || !Actor.blocker2.hasFlag(4))) {
                            startCutscene(-1, 0);
                        }
                    } else {
                        if (command == 254) {
                            cameraReset = value >= 1;
                            return;
                        }

                        if (command == 247) {
                            restartLevel();
                            enterLevel();
                            bannerX = 66;
                            actionTimer = 30;
                            animTimer = 80;
                            // value is used as a command code and runs with value 1.
                            runCommand(value, 1);
                            return;
                        }

                        if (command == 248) {
                            restartLevel();
                            // A value of 1 or more re-enters the level with that animTimer.
                            // Otherwise cameraReset is cleared.
                            if (value >= 1) {
                                enterLevel();
                                animTimer = value;
                                return;
                            }
                            cameraReset = false;
                        }
                    }
                }
            }
        }
    }

    private static void resetGame() {
        if (cinematicMode) {
            endCutscene();
        }
        stopAudio();
        setAudioTrack(7);
        screenState = 38;
        frameCounter2 = 0;
    }
}
