import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static String versionText;
    public static int subState;
    public static int screenState;
    public static String[] labels;
    public static int frameCount;
    public static boolean soundOn = false;
    public static Sprite backgroundAnimation;
    public static Sprite iconSprite;
    public static Sprite buttonSprite;
    public static Sprite captionSprite;
    public static Sprite bannerSprite;
    public static Actor mainActor;
    public static Actor player;
    public static int pendingItem;
    public static int coins;
    public static int levelCount;
    public static int mapLevel;
    public static boolean dirty = false;
    public static int menuIndex = 0;
    public static int[] colorTable;
    public static byte[][] compressedLevels;
    public static Graphics screenGraphics;
    public static int stackTop = -1;
    public static int[] stateStack = new int[8];
    public static int[] levelHistory = new int[8];
    public static int activeIndex = -1;
    public static int difficulty;
    public static int menuCursor;
    public static int menuTop;
    public static int menuCount;
    public static int menuScroll;
    public static int menuTimer;
    public static boolean clearScreenPending = false;
    public static int hudOffset;
    public static int hudValue;
    public static Sprite tileSheet;
    public static Sprite digitSheet;
    public static int animTimer2;
    public static int flashTimer;
    public static int fallDirection;
    public static int levelIndex;
    public static boolean levelOver;
    public static boolean firstRun2;
    public static int flashCount;
    public static byte[] levelData;
    public static byte[] mapCommands;
    public static short[] pathData;
    public static Sprite backgroundSheet;
    public static byte[] soundData;
    public static Actor[] actorPool;
    public static Actor enemyA;
    public static Actor enemyB;
    public static Actor ballSprite;
    public static Actor bulletSprite;
    public static Actor currentSprite;
    public static boolean selectedAvailable;
    public static int clearCount;
    public static int animIndex;
    public static int hudMode;
    public static int bonusScore;
    public static int bestScore;
    public static int typeIndex;
    public static int bestTime;
    public static int lastEffect;
    public static int[][] rowCosts;
    public static int[] hitBox;
    public static int[] colOffsets;
    public static int[] gridSizes;
    public static int[] waveTiming;
    public static int[][][] waveSequences;
    public static int[] animFrames;
    public static int[] currentPlayer;
    public static int[] spawnPos;
    public static int[] moveStep;
    public static int[] markerPos;
    public static int startTileX;
    public static int startTileY;
    public static boolean levelComplete;
    public static boolean clipSet;
    public static boolean gameActive;
    public static int cursorMax;
    public static int effectTimer;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int[][] ballData;
    public static int[][][] cellState;
    public static int dialogOffset;
    public static int[] cameraParams;
    public static Graphics backBufferGraphics;
    public static int gridOffset;
    public static int dialogLine;
    public static int heldKeys2;

    /**
     * Phase 0 loads the digits, tiles and level data for screenState 26-28. Phase 1 releases the
     * digit sheet, and phase 3 releases the tile sheet.
     */
    private static void loadStage(int phase) {

        if (phase == 0) {

            loadResource("/m1", true);

            digitSheet = new Sprite();
            digitSheet.load(loadEntry(0), 0);
            setBank(1);
            closeResource();
            // screenState 26, 27 and 28 open "/m2", "/m3" and "/m4".
            loadResource("/m" + (2 + screenState - 26), true);
            tileSheet = new Sprite();
            if (screenState == 26) {
                tileSheet.load(loadEntry(0), 0);
            }
            if (screenState == 27) {
                tileSheet.load(loadEntry(0), 0);
                setBank(0);
                mapCommands = loadEntry(1 + levelIndex);
                initMapObjects();
            }

            if (screenState == 28) {
                tileSheet.load(loadEntry(0), 0);
                setBank(0);
                // Entries sit five apart: headers from 1, level data from 6, commands from 11. A
                // levelIndex of 0-4 keeps them distinct.
                byte[] header = loadEntry(1 + levelIndex);
                levelData = loadEntry(6 + levelIndex);
                mapCommands = loadEntry(11 + levelIndex);
                backgroundSheet = new Sprite();
                backgroundSheet.load(loadEntry(16), 0);
                soundData = loadEntry(17);
                cursorMax = readShort(header, 0);
                effectTimer = readShort(header, 2);
                try {
                    // Header layout: a short at 0 and a short at 2, a count byte at 4, then that
                    // many shorts from offset 5. A count of 3 reads offsets 5, 7 and 9, so 11
                    // bytes are needed. A short header ends the loop early and leaves the rest of
                    // pathData at 0.
                    int len = header[4] & 255;
                    pathData = new short[len];
                    int offset = 5;
                    for (int k = 0; k < len; k++) {
                        pathData[k] = readShort(header, offset);
                        offset += 2;
                    }
                    System.gc();
                } catch (Exception ex) {
                }
                // Must run after mapCommands is loaded.
                decodeMapCommands();
                backgroundSheet.setRegion(0, 0, -1, -1);
            }

            closeResource();
        }

        if (phase == 1) {
            digitSheet.setRegion(0, 0, -1, -1);
            digitSheet.setRegion(1, 0, -1, -1);
            digitSheet.dispose();
            System.gc();
        }

        if (phase == 3) {
            tileSheet.setRegion(0, 0, -1, -1);
            tileSheet.dispose();
            System.gc();
        }
    }

    private static void finishLevel(boolean grantRewards) {
        releaseLevel();
        // Entry 11 skips the reload and rewards and returns through popState to screen 6.
        if (levelHistory[activeIndex] != 11) {
            loadScript();
            applyResetFlags(8);
            player.health = cameraParams[7];
            player.data[23] = cameraParams[8];
            if (grantRewards && coins != 0) {
                runCommand(coins, 100);
            }

            if (grantRewards && mapLevel > 0) {
                runCommand(levelCount, mapLevel);
                // Reset to -1 so that a later call fails the mapLevel > 0 test and does not grant
                // the same reward again.
                levelCount = -1;
                mapLevel = -1;
            }
        }

        dialogLine = -1;
        gridOffset = -1;
        clearScreenPending = true;
        if (levelHistory[activeIndex] == 11) {
            screenState = 6;

            popState();
        } else {
            screenState = 16;
        }

        coins = 0;
        buttonSprite.reset();
    }

    /**
     * x and y are in pixels. The actor is drawn and stepped once right away.
     */
    private static void placeMover(Actor actor, int frame, int x, int y) {
        actor.setAnimIndex(frame);
        // positions are 8.8 fixed point
        actor.posX = x << 8;
        actor.posY = y << 8;
        actor.drawSprite(screenGraphics);
        actor.step();
    }

    private static void updateIntro() {
        if (firstRun2) {
            drawFooterText(screenGraphics, 67, 48);
            drawHeader(107 + (screenState - 23) * 2);
        } else {
            if (flashCount > 40) {
                levelOver = true;
                return;
            }

            ++flashCount;
            // The caption advances every 10 frames. Frames 1-9 show string 112, and frames 30-39
            // show string 115. Frame 40 draws nothing. On the next call levelOver becomes true,
            // which enables the play section of updateGame.
            if (flashCount < 40) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 135, 240, 34);
                drawGradient(screenGraphics, 135);
                drawGradient(screenGraphics, 169);
                captionSprite.setFrame(0);
                captionSprite.drawString(screenGraphics,
                        readString(2, (flashCount / 10) + 112), 120, 152,
                        240, 3);
            }
        }

        // Any of these keys ends the first intro screen.
        if ((heldKeys2 & 0x14020) != 0) {
            firstRun2 = false;
        }
    }

    private static void initLevel() {
        // waveTiming and the non-level-2 path of waveSequences are indexed per level. Higher
        // indices are capped at 2.
        if (levelIndex > 2) {
            levelIndex = 2;
        }
        currentSprite = mainActor;
        actorPool[0] = new Actor();
        Actor.camera = new Actor();
        Actor.camera.posX = 0;
        Actor.camera.posY = 0;

        actorPool[1] = new Actor();
        actorPool[2] = new Actor();
        actorPool[3] = new Actor();
        enemyA = new Actor();
        enemyB = new Actor();
        ballSprite = new Actor();
        bulletSprite = new Actor();
        rowCosts = new int[4][2];
        hitBox = new int[4];
        colOffsets = new int[8];
        gridSizes = new int[8];
        // rowCosts[slot][0] is the slot's lane, or -1 when the slot is free. rowCosts[slot][1] is
        // 1 when a later actor shares that lane. It has 4 rows, so actorPool must not be longer.
        for (int row = 0; row < rowCosts.length; row++) {
            rowCosts[row][0] = -1;
            rowCosts[row][1] = -1;
        }

        clearCount = waveTiming[levelIndex * 4 + 0];
        animIndex = 0;
        lastEffect = 0;
        levelOver = false;
        firstRun2 = true;
        flashCount = 0;
        bestScore = -1;
        bonusScore = 0;
        hudMode = 0;
        fallDirection = -1;
        flashTimer = -1;
        // Frames before time runs out. Difficulty 0 gives 600, difficulty 1 gives 500, and
        // difficulty 5 gives 300.
        animTimer2 = 3000 / (5 + difficulty);
    }

    private static void updateGame() {

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 304);

        tileSheet.drawFrame(screenGraphics, 0, 120, 152, 0, 0, 0);
        if (levelOver) {
            if (flashTimer < 0) {
                --animTimer2;
            }

            if (flashTimer > 0) {
                --flashTimer;
            }

            // flashTimer == -1 means no ending has started. Each branch starts one only from that
            // state, so the track is set once. Once flashTimer is set, animTimer2 freezes and the
            // play section below is skipped.
            if (animTimer2 == 0 && clearCount > 0) {
                if (flashTimer == -1) {
                    flashTimer = 22;
                    fallDirection = 1;
                    stopAudio();
                    setAudioTrack(8);
                }
            }

            // clearCount 0 plays track 9 with fallDirection -1. clearCount 16, or time running out
            // with clearCount above 0, plays track 8 with fallDirection 1.
            if (clearCount == 0 && flashTimer == -1) {
                flashTimer = 32;
                fallDirection = -1;
                stopAudio();
                setAudioTrack(9);
            }

            if (clearCount == 16 && flashTimer == -1) {
                flashTimer = 22;
                fallDirection = 1;
                stopAudio();
                setAudioTrack(8);
            }
        }

        drawTimer(600, 8, true);
        for (int slot = 0; slot < 8; ++slot) {
            if (gridSizes[slot] != 0) {
                // The highlight from a key press clears exactly 8 frames later. This relies on
                // animTimer2 dropping by one per frame. If the timer freezes, the highlight stays.
                if (hudMode - animTimer2 == 8) {
                    gridSizes[slot] = 0;
                }
            }

            tileSheet.drawFrame(screenGraphics, 1 + gridSizes[slot] + (slot * 2),
                    120, 152, 0, 0, 0);
        }

        // The bar is 16 cells of 15 px (240 px). The first 16 - clearCount cells use frame 39, and
        // the remaining cells use frame 40.
        int barX = 0;
        if (clearCount != 16) {
            for (int i = 0; i < 16 - clearCount; ++i) {
                tileSheet.drawFrame(screenGraphics, 39, barX, 48, 0, 0, 0);
                barX += 15;
            }
        }

        for (int i = 0; i < clearCount; ++i) {
            tileSheet.drawFrame(screenGraphics, 40, barX, 48, 0, 0, 0);
            barX += 15;
        }

        // Animations are attached on the first frame because initLevel creates the actors without
        // one.
        if (actorPool[0].animation == null) {
            for (int i = 0; i < actorPool.length; ++i) {
                actorPool[i].animation = tileSheet;
            }

            enemyA.animation = tileSheet;
            enemyB.animation = tileSheet;
            ballSprite.animation = tileSheet;
            bulletSprite.animation = tileSheet;
        }

        if (flashTimer == -1 && levelOver) {
            int pick;
            for (int i = 0; i < actorPool.length; ++i) {
                if (actorPool[i].posX != 0 || actorPool[i].posY != 0) {
                    if (!actorPool[i].isFinished()) {
                        actorPool[i].drawSprite(screenGraphics);
                        actorPool[i].step();
                    } else {
                        // A finished actor restarts frame 17 at its own position while its lane
                        // still counts actors. The >>8 then <<8 in placeMover drops the fractional
                        // part.
                        for (pick = 0; pick < 8; ++pick) {
                            if (colOffsets[pick] != 0 && rowCosts[i][0] == pick) {
                                placeMover(actorPool[i], 17,
                                        actorPool[i].posX >> 8,
                                        actorPool[i].posY >> 8);
                            }
                        }
                    }
                }
            }

            if (!enemyA.isFinished()) {
                enemyA.drawSprite(screenGraphics);
                enemyA.step();
            }

            if (!enemyB.isFinished()) {
                enemyB.drawSprite(screenGraphics);
                enemyB.step();
            }

            if (!ballSprite.isFinished()) {
                ballSprite.drawSprite(screenGraphics);
                ballSprite.step();
            }

            if (!bulletSprite.isFinished()) {
                bulletSprite.drawSprite(screenGraphics);
                bulletSprite.step();
            }

            // animIndex holds the animTimer2 value at which the current wave began. A new wave
            // starts every waveTiming[+2] frames.
            if (animIndex == 0
                    || animIndex - animTimer2 == waveTiming[levelIndex * 4 + 2]) {
                animIndex = animTimer2;
            }

            // Within a wave, spawns happen when the elapsed frames equal one to four times the
            // interval. With an interval of 20 that is 20, 40, 60 and 80 frames after the wave
            // start.
            if (animIndex - animTimer2 == waveTiming[levelIndex * 4 + 3]
                    || animIndex - animTimer2 == waveTiming[levelIndex * 4 + 3] * 2
                    || animIndex - animTimer2 == waveTiming[levelIndex * 4 + 3] * 3
                    || animIndex - animTimer2 == waveTiming[levelIndex * 4 + 3] * 4) {
                int seq;
                if (levelIndex != 2) {
                    if (lastEffect == 0) {
                        bestTime = nextRandom() % 3;
                    }
                    seq = waveSequences[levelIndex][bestTime][lastEffect];
                } else {
                    // On level 2 the sequence table is chosen too. Rolls 0-1 give table 0, rolls
                    // 2-5 give table 1, and rolls 6-9 give table 2, which always uses its row 0.
                    if (lastEffect == 0) {
                        int randomRoll = nextRandom() % 3;
                        bestTime = randomRoll % 3;
                        typeIndex = nextRandom() % 10;
                        if (typeIndex < 2) {
                            typeIndex = 0;
                        } else if (typeIndex < 6) {
                            typeIndex = 1;
                        } else {
                            typeIndex = 2;
                            bestTime = 0;
                        }
                    }

                    seq = waveSequences[typeIndex][bestTime][lastEffect];
                }

                // Takes the first free slot (lane -1). If every slot is busy, no actor is placed,
                // but the lane count below still rises.
                for (pick = 0; pick < actorPool.length; ++pick) {
                    if (rowCosts[pick][0] == -1) {
                        rowCosts[pick][0] = seq;
                        actorPool[pick].posX = spawnPos[seq * 2] << 8;
                        actorPool[pick].posY = spawnPos[seq * 2 + 1] << 8;

                        // Flags only the first other slot already in this lane. With three actors
                        // in one lane, at most one of them carries the flag.
                        for (int slot = 0; slot < actorPool.length; ++slot) {
                            if (slot != pick && rowCosts[slot][0] == seq) {
                                rowCosts[slot][1] = 1;
                                break;
                            }
                        }
                        break;
                    }
                }

                // lastEffect walks 0..3 through the chosen sequence. A new random row is drawn
                // only when it wraps to 0.
                ++colOffsets[seq];
                ++lastEffect;
                if (lastEffect == 4) {
                    lastEffect = 0;
                }

                bestScore = seq;
                bonusScore = animTimer2;
            }

            int row;
            for (int i = 0; i < actorPool.length; ++i) {
                if (rowCosts[i][0] != -1) {
                    if (flashTimer == -1) {
                        row = rowCosts[i][0];
                        // Shift binds looser than multiplication, so the whole product moves in
                        // whole pixels. With speed 2 and step -1 the change is -512, which is -2
                        // px per frame.
                        actorPool[i].posX += waveTiming[levelIndex * 4 + 1]
                                * moveStep[row * 2] << 8;
                        actorPool[i].posY += waveTiming[levelIndex * 4 + 1]
                                * moveStep[row * 2 + 1] << 8;
                        hitBox[0] = (actorPool[i].posX >> 8) - 5;
                        hitBox[1] = (actorPool[i].posY >> 8) - 5;
                        hitBox[2] = (actorPool[i].posX >> 8) + 5;
                        hitBox[3] = (actorPool[i].posY >> 8) + 5;
                        // An actor reaching the target area is removed, its lane count drops, and
                        // clearCount climbs toward 16.
                        if (Actor.containsPoint(actorPool[i].posX >> 8,
                                actorPool[i].posY >> 8, animFrames)) {
                            placeMover(enemyA, 18, currentPlayer[row * 2],
                                    currentPlayer[row * 2 + 1]);
                            rowCosts[i][0] = -1;
                            rowCosts[i][1] = -1;
                            actorPool[i].posX = actorPool[i].posY = 0;
                            placeMover(enemyB, 21 + row, 120, 152);
                            placeMover(bulletSprite, 30, markerPos[row * 2],
                                    markerPos[row * 2 + 1]);
                            --colOffsets[row];
                            if (clearCount < 16) {
                                ++clearCount;
                            }
                        }
                    }
                }
            }

            // On level 0 the lane of the last spawn blinks for 10 frames. It is visible 4 frames
            // out of every 6.
            if (levelIndex == 0) {
                if (bestScore != -1) {
                    if (bonusScore - animTimer2 > 10) {
                        bestScore = -1;
                    } else {
                        if (colOffsets[bestScore] != 0 && animTimer2 % 6 < 4) {
                            tileSheet.drawFrame(screenGraphics, 45 + bestScore,
                                    120, 152, 0, 0, 0);
                        }
                    }
                }
            }

            drawFooterText(screenGraphics, 50, 67);
            pick = -1;

            // Returns before the intro and pause handling for this frame.
            if ((heldKeys2 & 0x8000) != 0) {
                enterNextPhase();
                return;
            }

            // each key mask selects one of the eight lanes
            if ((heldKeys2 & 2) != 0) {
                pick = 0;
                if (colOffsets[0] != 0) {
                    selectedAvailable = true;
                } else {
                    selectedAvailable = false;
                }
            }

            if ((heldKeys2 & 0x404) != 0) {
                pick = 1;
                if (colOffsets[1] != 0) {
                    selectedAvailable = true;
                } else {
                    selectedAvailable = false;
                }
            }

            if ((heldKeys2 & 8) != 0) {
                pick = 2;
                if (colOffsets[2] != 0) {
                    selectedAvailable = true;
                } else {
                    selectedAvailable = false;
                }
            }

            if ((heldKeys2 & 0x1010) != 0) {
                pick = 3;
                if (colOffsets[3] != 0) {
                    selectedAvailable = true;
                } else {
                    selectedAvailable = false;
                }
            }

            if ((heldKeys2 & 0x2040) != 0) {
                pick = 4;
                if (colOffsets[4] != 0) {
                    selectedAvailable = true;
                } else {
                    selectedAvailable = false;
                }
            }

            if ((heldKeys2 & 0x80) != 0) {
                pick = 5;
                if (colOffsets[5] != 0) {
                    selectedAvailable = true;
                } else {
                    selectedAvailable = false;
                }
            }

            if ((heldKeys2 & 0x900) != 0) {
                pick = 6;
                if (colOffsets[6] != 0) {
                    selectedAvailable = true;
                } else {
                    selectedAvailable = false;
                }
            }

            if ((heldKeys2 & 0x200) != 0) {
                pick = 7;
                if (colOffsets[7] != 0) {
                    selectedAvailable = true;
                } else {
                    selectedAvailable = false;
                }
            }

            // Pressing a lane with no actor only shows frame 30 at its marker. Nothing is removed
            // and clearCount is unchanged.
            if (pick != -1) {
                if (selectedAvailable) {
                    placeMover(ballSprite, 20,
                            currentPlayer[pick * 2] - 7 * moveStep[pick * 2],
                            currentPlayer[pick * 2 + 1] - 7
                                    * moveStep[pick * 2 + 1]);
                    placeMover(bulletSprite, 29, markerPos[pick * 2],
                            markerPos[pick * 2 + 1]);

                    // Removes one actor from the pressed lane. A slot flagged 1 has a later spawn
                    // behind it in the same lane. If the first slot found is unflagged, a later
                    // slot flagged 1 is removed instead, so the older of two actors goes first
                    // whatever their slot order.
                    for (int slot = 0; slot < actorPool.length; ++slot) {
                        if (rowCosts[slot][0] == pick) {
                            if (rowCosts[slot][1] == -1) {
                                for (int k2 = slot + 1; k2 < actorPool.length; ++k2) {
                                    if (rowCosts[k2][0] == pick
                                            && rowCosts[k2][1] == 1) {
                                        rowCosts[k2][1] = -1;
                                        slot = k2;
                                        break;
                                    }
                                }
                            }

                            actorPool[slot].posX = 0;
                            actorPool[slot].posY = 0;
                            rowCosts[slot][0] = -1;
                            rowCosts[slot][1] = -1;
                            break;
                        }
                    }

                    --colOffsets[pick];
                    gridSizes[pick] = 1;
                    hudMode = animTimer2;
                    if (clearCount > 0) {
                        --clearCount;
                    }

                    if (bestScore == pick) {
                        bestScore = -1;
                    }
                } else {
                    placeMover(bulletSprite, 30, markerPos[pick * 2],
                            markerPos[pick * 2 + 1]);
                }
            }
        }

        if (!levelOver) {
            updateIntro();
        }

        if (checkPause()) {
            return;
        }
    }

    private static void drawScore() {
        clipSet = false;
        backBufferGraphics.setClip(0, 0, 240, 304);
        backBufferGraphics.setColor(0);
        backBufferGraphics.fillRect(0, 0, 240, 304);
        drawTiles();
        drawGradient(backBufferGraphics, 41);
        drawGradient(backBufferGraphics, 43);
        // Up to three digits, right-aligned at x 210, with leading zeros suppressed. 47 draws at
        // 200 and 210. Values of 1000 or more show only the last three digits.
        if ((cameraOffsetX / 100) % 10 != 0) {
            digitSheet.drawFrame(backBufferGraphics, (cameraOffsetX / 100) % 10,
                    190, 30, 0, 0, 0);
            digitSheet.drawFrame(backBufferGraphics, (cameraOffsetX / 10) % 10,
                    200, 30, 0, 0, 0);
        } else if ((cameraOffsetX / 10) % 10 != 0) {
            digitSheet.drawFrame(backBufferGraphics, (cameraOffsetX / 10) % 10,
                    200, 30, 0, 0, 0);
        }
        digitSheet.drawFrame(backBufferGraphics, cameraOffsetX % 10, 210, 30, 0,
                0, 0);
        digitSheet.drawFrame(backBufferGraphics, 13, 220, 30, 0, 0, 0);
        // A negative dialogOffset hides the icon.
        if (dialogOffset >= 0) {
            tileSheet.drawFrame(backBufferGraphics, 22 + dialogOffset, 40, 30,
                    0, 0, 0);
        }
        drawRevealedTiles();
    }

    private static void drawRevealedTiles() {
        for (int i = 0; i < cellState.length; ++i) {
            for (int j = 0; j < cellState[i].length; ++j) {
                // Zero in either coordinate means no recorded cell. Cells at column 0 or row 0
                // have px or py 0, so they are skipped.
                if (cellState[i][j][0] != 0 && cellState[i][j][1] != 0) {
                    int x = cellState[i][j][0];
                    int y = cellState[i][j][1];
                    // Once levelComplete is set, every recorded cell is switched to frame 10 for
                    // good.
                    if (levelComplete) {
                        cellState[i][j][2] = 1;
                    }
                    if (cellState[i][j][2] == 0) {
                        tileSheet.drawFrame(backBufferGraphics, 9, x, y
                                + 0, 0, 0, 0);
                    } else {
                        tileSheet.drawFrame(backBufferGraphics, 10, x, y
                                + 0, 0, 0, 0);
                    }
                }
            }
        }
    }

    private static void drawTiles() {
        // draw the tile map
        int count = 0;
        for (int col = 0; col < cursorMax; ++col) {
            for (int row = 0; row < effectTimer; ++row) {

                int index = col + row * cursorMax;
                // Positions wrap after 12 columns and 14 rows. Column 13 gives 286 % 264 = 22.
                int px = col * 22 % 264;
                int py = row * 22 % 308;
                if (index < 0 || index > cursorMax * effectTimer) {
                    return;
                }
                int tile = levelData[index] & 0xff;

                // Tile 255 leaves the cell undrawn.
                if (tile >= 0 && tile != 255) {

                    backgroundSheet.drawTile(backBufferGraphics, pathData[tile], px, py + 0, 20);

                }
                // While gameActive is set, cells with tile 0 are recorded by [col][row] and
                // counted in cameraOffsetY. The flag is cleared at the end, so this happens only
                // on one pass.
                if (gameActive) {
                    if (tile == 0) {
                        cellState[col][row][0] = px;
                        cellState[col][row][1] = py;
                        cellState[col][row][2] = 0;
                        cameraOffsetY += 1;
                    }
                }
            }

        }
        gameActive = false;
    }

    private static int tileWalkableAt(int x, int y) {

        if (x >= 0 && x < cursorMax && y >= 0 && y < effectTimer) {
            int case1;
            int case2;
            // Out of the map returns -1. A negative pathData entry returns 0. Otherwise the value
            // comes from soundData.
            if ((case2 = pathData[levelData[x + y * cursorMax] & 0xff]) < 0) {
                case1 = 0;
            } else {
                case1 = soundData[case2];
            }
            return case1;
        } else {
            return -1;
        }
    }

    private static boolean isBlockedAt(int x, int y) {
        // Division truncates toward zero, so x = -10 maps to column 0. Only x or y of -22 or less
        // counts as negative.
        int col = x / 22;
        int row = y / 22;
        if (col < 0 || row < 0) {
            return false;
        } else {
            // Cells block only while levelOver is true.
            if (levelOver) {
                if (Actor.isKindSix(tileWalkableAt(col, row))) {
                    return true;
                }

                if (cellState[col][row][2] == 1) {
                    return true;
                }
            }

            return false;
        }
    }

    private static void decodeMapCommands() {
        int count = 0;
        int pos = 0;
        int[] vals = new int[10];
        int[] args = new int[7];
        byte[] cmds;

        for (cmds = mapCommands; pos < cmds.length;) {
            for (int i = 0; i < 10; i++) {
                vals[i] = 0;
            }

            // Each record is a count byte followed by that many little-endian signed 16-bit
            // values. vals holds at most 10 of them.
            int argCount = cmds[pos++] & 255;
            for (int k = 0; k < argCount; k++) {
                int lo = (cmds[pos++] & 255);
                int hi = (cmds[pos++] & 255);
                // Bytes 0x2C 0x01 give 300. Bytes 0xFF 0xFF give -1 through the short cast.
                vals[k] = (short) (lo + (hi << 8));
            }

            // vals[0] is read but never used. vals[1] and vals[2] are the position, and vals[3..9]
            // are the arguments.
            int x = vals[1];
            int y = vals[2];
            for (int k = 0; k < 7; k++) {
                args[k] = vals[k + 3];
            }

            if (args[0] == 2) {
                ballData[count][0] = x;
                ballData[count][1] = y;
                ballData[count][2] = args[0];
                ballData[count][3] = args[1];
                ballData[count][4] = args[2];
                ballData[count][5] = args[3];
                ballData[count][6] = args[4];
                ballData[count][7] = args[5];
                ballData[count][8] = args[6];
                // Type 2 snaps to the 22 px grid. A positive args[1] gives direction 4. Zero or
                // negative gives 6 and stores the magnitude, so 0 yields direction 6 with 0.
                if (args[6] == 2) {
                    ballData[count][0] = (x / 22) * 22;
                    ballData[count][1] = (y / 22) * 22;
                    if (args[1] > 0) {
                        ballData[count][4] = 4;
                    } else {
                        ballData[count][4] = 6;
                        ballData[count][3] = -args[1];
                    }

                }
                count++;
            } else if (args[0] == 0) {
                // Start position snapped to the 22 px grid. 50 becomes 44.
                startTileX = (x / 22) * 22;
                startTileY = (y / 22) * 22;
            }
        }
        // -1 in column 8 marks the unused rows after the last record.
        for (; count < ballData.length; count++) {
            ballData[count][8] = -1;
        }
        System.gc();

    }

}
