import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenState;
    public static Sprite bannerSprite;
    public static Sprite driverSprite;
    public static Sprite captionSprite;
    public static Actor camera;
    public static int drawPosY;
    public static Graphics screenGraphics;
    public static int difficulty;
    public static int digitRenderOffset;
    public static int correctCount;
    public static int bonusPoints;
    public static int logoScrollSpeed;
    public static Sprite backgroundAnimation;
    public static int animTimer2;
    public static int flashTimer;
    public static int fallDirection;
    public static int levelIndex;
    public static boolean levelOver;
    public static boolean firstRun2;
    public static int flashCount;
    public static Actor effectSprite;
    public static Actor ballSprite2;
    public static Actor currentSprite;
    public static int levelPauseOffset;
    public static int animTimer3;
    public static int animIndex;
    public static int cursorX;
    public static int cursorXTarget;
    public static int hitTimestamp;
    public static boolean dragging;
    public static boolean levelComplete;
    public static boolean ballLost;
    public static boolean moved;
    public static boolean canMove;
    public static boolean clipSet;
    public static boolean gameActive;
    public static int cursorMax;
    public static int effectTimer;
    public static int effectIndex;
    public static int lastCameraY;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int pauseState;
    public static int[][] ballData;
    public static int[][] nodeTable;
    public static int[][][] cellState;
    public static int[][][] animTable;
    public static int flowCount;
    public static int dialogState;
    public static int dialogOffset;
    public static int lastDirection;
    public static Image backgroundImage;
    public static int keysPressed;
    public static int keysHeld;

    // Tells whether the flood fill may step from one cell to a neighbouring one
    private static boolean isFlowable(int fromX, int fromY, int toX, int toY) {
        int srcCellX = cellState[fromX][fromY][0];
        int srcCellY = cellState[fromX][fromY][1];
        int dstCellX = cellState[toX][toY][0];
        int dstCellY = cellState[toX][toY][1];
        int found = -1;
        int maxX = srcCellX > dstCellX ? srcCellX : dstCellX;
        int maxY = srcCellY > dstCellY ? srcCellY : dstCellY;
        // A cell whose stored corner is (0,0) counts as absent, and claimed cells (flag 1) are
        // closed.
        if (cellState[toX][toY][0] == 0 && cellState[toX][toY][1] == 0 || cellState[toX][toY][2] == 1) {
            return false;
        }
        // Any cell already stored in either fill counts as visited, which also keeps the second
        // fill out of the first. Unused slots are zero, so the cell at index (0,0) always reads as
        // visited.
        for (int k = 0; k < animTable.length; k++) {
            for (int m = 0; m < animTable[k].length; m++) {
                if (animTable[k][m][0] == toX && animTable[k][m][1] == toY) {
                    return false;
                }
            }
        }
        // Path nodes are one cell edge (22 pixels) apart. An edge between two cells is cut when
        // two consecutive nodes of the current path lie on the shared border, one at each corner.
        // Example: a vertical step from the cell at (44,66) to the one at (44,88) is blocked by
        // nodes (44,88) and (66,88) in a row. Only nodes from lastCameraY on are checked.
        if (srcCellX == dstCellX) {
            for (int n = lastCameraY; n < effectIndex; n++) {
                if ((nodeTable[n][0] == srcCellX || nodeTable[n][0] - 22 == srcCellX) && nodeTable[n][1] == maxY) {
                    if (found == -1) {
                        found = n;
                    } else if (n == found + 1) {
                        return false;
                    }
                }
            }
        } else {
            for (int n = lastCameraY; n < effectIndex; n++) {
                if ((nodeTable[n][1] == srcCellY || nodeTable[n][1] - 22 == srcCellY) && nodeTable[n][0] == maxX) {
                    if (found == -1) {
                        found = n;
                    } else if (n == found + 1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A recursive four-way fill over grid indices. Each accepted cell is appended to
     * animTable[region] at flowCount before recursing. The first index stays below cursorMax and
     * the second below effectTimer. Recursion depth can reach the number of cells filled.
     */
    private static void floodFill(int x, int y, int region) {
        if (x > 0 && isFlowable(x, y, x - 1, y)) {
            animTable[region][flowCount][0] = x - 1;
            animTable[region][flowCount][1] = y;
            flowCount++;
            floodFill(x - 1, y, region);
        }
        if (x < cursorMax - 1 && isFlowable(x, y, x + 1, y)) {
            animTable[region][flowCount][0] = x + 1;
            animTable[region][flowCount][1] = y;
            flowCount++;
            floodFill(x + 1, y, region);
        }
        if (y > 0 && isFlowable(x, y, x, y - 1)) {
            animTable[region][flowCount][0] = x;
            animTable[region][flowCount][1] = y - 1;
            flowCount++;
            floodFill(x, y - 1, region);
        }
        if (y < effectTimer - 1 && isFlowable(x, y, x, y + 1)) {
            animTable[region][flowCount][0] = x;
            animTable[region][flowCount][1] = y + 1;
            flowCount++;
            floodFill(x, y + 1, region);
        }
    }

    // Fills both sides of the finished path and claims the smaller one
    private static void claimRegion() {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int len0 = -1;
        int len1 = -1;

        // The first segment of the finished path picks two seed cells, one on each side of it. For
        // a vertical segment these are the cells right and left of its upper end; for a horizontal
        // one, the cells below and above its left end. Example: segment (44,66)-(44,88) seeds the
        // cells with corners (44,66) and (22,66).
        if (nodeTable[lastCameraY][0] == nodeTable[lastCameraY + 1][0]) {
            if (nodeTable[lastCameraY][1] < nodeTable[lastCameraY + 1][1]) {
                x1 = nodeTable[lastCameraY][0];
                y1 = nodeTable[lastCameraY][1];
                x2 = nodeTable[lastCameraY][0] - 22;
                y2 = nodeTable[lastCameraY][1];
            } else {
                x1 = nodeTable[lastCameraY + 1][0];
                y1 = nodeTable[lastCameraY + 1][1];
                x2 = nodeTable[lastCameraY + 1][0] - 22;
                y2 = nodeTable[lastCameraY + 1][1];
            }
        } else if (nodeTable[lastCameraY][1] == nodeTable[lastCameraY + 1][1]) {
            if (nodeTable[lastCameraY][0] < nodeTable[lastCameraY + 1][0]) {
                x1 = nodeTable[lastCameraY][0];
                y1 = nodeTable[lastCameraY][1];
                x2 = nodeTable[lastCameraY][0];
                y2 = nodeTable[lastCameraY][1] - 22;
            } else {
                x1 = nodeTable[lastCameraY + 1][0];
                y1 = nodeTable[lastCameraY + 1][1];
                x2 = nodeTable[lastCameraY + 1][0];
                y2 = nodeTable[lastCameraY + 1][1] - 22;
            }
        }

        flowCount = 0;

        for (int r = 0; r < cellState.length; r++) {
            for (int col = 0; col < cellState[r].length; col++) {
                if (cellState[r][col][0] != 0 && cellState[r][col][1] != 0) {
                    if (cellState[r][col][0] == x1 && cellState[r][col][1] == y1) {
                        animTable[0][0][0] = r;
                        animTable[0][0][1] = col;
                    } else if (cellState[r][col][0] == x2 && cellState[r][col][1] == y2) {
                        animTable[1][0][0] = r;
                        animTable[1][0][1] = col;
                    }
                }
            }
        }

        // Slot 0 of each region already holds its seed, so the fill writes from slot 1. flowCount
        // then ends as the region's cell count including the seed.
        flowCount++;

        for (int r = 0; r < animTable.length; r++) {
            floodFill(animTable[r][0][0], animTable[r][0][1], r);
            if (len0 == -1) {
                len0 = flowCount;
            } else {
                len1 = flowCount;
            }
            // This resets only to 1, because the second region's seed stays in slot 0.
            flowCount = 1;
        }

        // The smaller side is claimed, and on a tie the second region is claimed. pauseState
        // totals all claimed cells.
        if (len0 < len1) {
            pauseState += len0;
        } else {
            pauseState += len1;
        }

        for (int r = 0; r < (len0 < len1 ? len0 : len1); r++) {
            if (len0 < len1) {
                cellState[animTable[0][r][0]][animTable[0][r][1]][2] = 1;
            } else {
                cellState[animTable[1][r][0]][animTable[1][r][1]][2] = 1;
            }
        }

        // Balls inside a claimed cell's 22-pixel square are removed, with an effect shown at their
        // position.
        for (int r = 0; r < ballData.length; r++) {
            int ballX = ballData[r][0];
            int ballY = ballData[r][1];
            int target;

            if ((target = ballData[r][8]) != -1) {
                if (len0 < len1) {
                    for (int k = 0; k < len0; k++) {
                        if (Actor.overlapsRect(ballX,
                                ballY,
                                cellState[animTable[0][k][0]][animTable[0][k][1]][0],
                                cellState[animTable[0][k][0]][animTable[0][k][1]][0] + 22,
                                cellState[animTable[0][k][0]][animTable[0][k][1]][1],
                                cellState[animTable[0][k][0]][animTable[0][k][1]][1] + 22)) {
                            ballData[r][8] = -1;
                            placeMover(ballSprite2, 1, ballData[r][0], ballData[r][1]);
                        }
                    }
                } else {
                    for (int k = 0; k < len1; k++) {
                        if (Actor.overlapsRect(ballX,
                                ballY,
                                cellState[animTable[1][k][0]][animTable[1][k][1]][0],
                                cellState[animTable[1][k][0]][animTable[1][k][1]][0] + 22,
                                cellState[animTable[1][k][0]][animTable[1][k][1]][1],
                                cellState[animTable[1][k][0]][animTable[1][k][1]][1] + 22)) {
                            ballData[r][8] = -1;
                            placeMover(ballSprite2, 1, ballData[r][0], ballData[r][1]);
                        }
                    }
                }
            }
        }

        // This must be cleared because isFlowable treats every stored entry as visited, so
        // leftovers would block the next claim.
        for (int r = 0; r < animTable.length; r++) {
            for (int col = 0; col < animTable[r].length; col++) {
                animTable[r][col][0] = 0;
                animTable[r][col][1] = 0;
            }
        }
    }

    /**
     * Builds the path one node per step from the player point (animTimer3, animIndex). The four
     * probes sit one pixel off that point, one in each cell meeting there.
     */
    private static void updateDrawnPath() {
        int turn = 0;
        int addNode = 0;
        boolean upLeft = isBlockedAt(animTimer3 - 1, animIndex - 1);
        boolean upRight = isBlockedAt(animTimer3 - 1, animIndex + 1);
        boolean downLeft = isBlockedAt(animTimer3 + 1, animIndex - 1);
        boolean downRight = isBlockedAt(animTimer3 + 1, animIndex + 1);

        // A path starts only right after a step (lastDirection set), when both probes behind the
        // direction of travel are clear. It does not start while a path is in progress or a lost
        // life is pending. Clearing lastDirection lets one step start at most one path.
        if ((lastDirection == 4 && !downLeft && !downRight || lastDirection == 6 && !upLeft && !upRight || lastDirection == 2 &&
                !upRight &&
                !downRight ||
                lastDirection == 8 && !upLeft && !downLeft) && !dragging && !ballLost) {
            turn = 1;
            dragging = true;
            lastDirection = -1;
        }

        if (dragging && (upLeft || upRight || downLeft || downRight)) {
            addNode = 1;
        }

        if (dragging) {
            if (turn != 0) {
                // lastCameraY marks the first node of the current path. That start node is the
                // position before the step.
                lastCameraY = effectIndex;
                nodeTable[effectIndex][0] = cursorX;
                nodeTable[effectIndex][1] = cursorXTarget;
                effectIndex++;
            }

            if (dragging && addNode == 0) {
                nodeTable[effectIndex][0] = animTimer3;
                nodeTable[effectIndex][1] = animIndex;
                effectIndex++;
            }

            // Reaching blocked ground ends the path. Its last node is flagged 1 so no line is
            // drawn from it to the next path, the region is claimed, and the next path starts
            // after it.
            if (addNode != 0) {
                nodeTable[effectIndex][0] = animTimer3;
                nodeTable[effectIndex][1] = animIndex;
                nodeTable[effectIndex][2] = 1;
                effectIndex++;
                claimRegion();
                dragging = false;
                clipSet = true;
                lastCameraY = effectIndex;
            }

            moved = false;
        }
    }

    /**
     * ballData rows hold: 0 and 1 position, 2 frame, 3 signed speed, and 4 to 7 limits (mode 2
     * reuses 4 as a heading of 2, 4, 6 or 8). Index 8 is the mode, with -1 meaning removed;
     * removed balls are neither moved nor drawn.
     */
    private static void updateBalls() {
        int hit = 0;

        for (int i = 0; i < ballData.length; i++) {
            int x = ballData[i][0];
            int y = ballData[i][1];
            int frame = ballData[i][2];
            int speed = ballData[i][3];
            int limit1 = ballData[i][4];
            int limit2 = ballData[i][5];
            int limit3 = ballData[i][6];
            int limit4 = ballData[i][7];
            int mode;

            if ((mode = ballData[i][8]) != -1) {
                // Balls only move once play has started.
                if ((levelIndex != 0 || dialogState != 0) && levelOver) {
                    if (mode == 1) {
                        // Mode 1 moves along each axis whose two limits differ, by the same speed
                        // on both. A ball with both ranges set therefore moves diagonally.
                        if (limit1 != limit2 && ((x += speed) < limit1 || x > limit2)) {
                            hit = 1;
                        }
                        if (limit3 != limit4 && ((y += speed) < limit3 || y > limit4)) {
                            hit = 1;
                        }
                        if (isBlockedAt(x, y)) {
                            hit = 1;
                        }
                        // Coming within 10 pixels of the player on both axes costs a life;
                        // hitTimestamp starts the delay before the reset.
                        if (!ballLost && dialogOffset >= 0 && x > animTimer3 - 10 && x < animTimer3 + 10 &&
                                y > animIndex - 10 &&
                                y < animIndex + 10) {
                            ballLost = true;
                            placeMover(effectSprite, 0, animTimer3, animIndex + 0);
                            hitTimestamp = animTimer2;
                        }
                        // Touching a segment of the unfinished path also costs a life. The ball
                        // counts only when it lies exactly on a segment's line, between its ends.
                        if (dragging && !ballLost && dialogOffset >= 0) {
                            for (int n = lastCameraY; n < effectIndex; n++) {
                                if (nodeTable[n][0] == nodeTable[n + 1][0]) {
                                    if (x == nodeTable[n][0] && y >= (nodeTable[n][1] < nodeTable[n + 1][1] ? nodeTable[n][1] : nodeTable[n + 1][1]) &&
                                            y <= (nodeTable[n][1] > nodeTable[n + 1][1] ? nodeTable[n][1] : nodeTable[n + 1][1])) {
                                        ballLost = true;
                                        placeMover(effectSprite, 0, animTimer3, animIndex + 0);
                                        hitTimestamp = animTimer2;
                                        dragging = false;
                                    }
                                } else if (nodeTable[n][1] == nodeTable[n + 1][1] && y == nodeTable[n][1] && x >= (nodeTable[n][0] < nodeTable[n + 1][0] ? nodeTable[n][0] : nodeTable[n + 1][0]) &&
                                        x <= (nodeTable[n][0] > nodeTable[n + 1][0] ? nodeTable[n][0] : nodeTable[n + 1][0])) {
                                    ballLost = true;
                                    placeMover(effectSprite, 0, animTimer3, animIndex + 0);
                                    hitTimestamp = animTimer2;
                                    dragging = false;
                                }
                            }
                        }
                        // A bounce flips the speed and undoes this step on the moving axes,
                        // leaving the ball where it was.
                        if (hit != 0) {
                            hit = 0;
                            int reversed = 0 - speed;
                            ballData[i][3] = reversed;
                            if (limit1 != limit2) {
                                x += reversed;
                            }
                            if (limit3 != limit4) {
                                y += reversed;
                            }
                        }
                        ballData[i][0] = x;
                        ballData[i][1] = y;
                    } else if (mode == 2) {
                        boolean upLeft = isBlockedAt(x - 1, y - 1);
                        boolean upRight = isBlockedAt(x - 1, y + 1);
                        boolean downLeft = isBlockedAt(x + 1, y - 1);
                        boolean downRight = isBlockedAt(x + 1, y + 1);

                        // A ball with blocked cells on all four diagonals is enclosed and removed.
                        if (upLeft && upRight && downLeft && downRight) {
                            ballData[i][8] = -1;
                            continue;
                        }

                        // Mode 2 follows the edge of blocked ground. It keeps its heading while
                        // exactly one of the two probes on that side is blocked, and otherwise
                        // turns. A turn from 2 or 8 to 4 or 6 runs on into the second block, so
                        // the ball may step twice in one update.
                        if (limit1 == 2) {
                            if (upLeft && !downLeft || !upLeft && downLeft) {
                                y -= speed;
                            } else if (upLeft && !upRight || !upLeft && upRight) {
                                limit1 = 4;
                                x -= speed;
                            } else if (downLeft && !downRight || !downLeft && downRight) {
                                limit1 = 6;
                                x += speed;
                            }
                        } else if (limit1 == 8) {
                            if (upRight && !downRight || !upRight && downRight) {
                                y += speed;
                            } else if (upLeft && !upRight || !upLeft && upRight) {
                                limit1 = 4;
                                x -= speed;
                            } else if (downLeft && !downRight || !downLeft && downRight) {
                                limit1 = 6;
                                x += speed;
                            }
                        }
                        if (limit1 == 4) {
                            if (upLeft && !upRight || !upLeft && upRight) {
                                x -= speed;
                            } else if (upLeft && !downLeft || !upLeft && downLeft) {
                                limit1 = 2;
                                y -= speed;
                            } else if (upRight && !downRight || !upRight && downRight) {
                                limit1 = 8;
                                y += speed;
                            }
                        } else if (limit1 == 6) {
                            if (downLeft && !downRight || !downLeft && downRight) {
                                x += speed;
                            } else if (upLeft && !downLeft || !upLeft && downLeft) {
                                limit1 = 2;
                                y -= speed;
                            } else if (upRight && !downRight || !upRight && downRight) {
                                limit1 = 8;
                                y += speed;
                            }
                        }
                        ballData[i][0] = x;
                        ballData[i][1] = y;
                        ballData[i][4] = limit1;
                        if (!ballLost && dialogOffset >= 0 && x > animTimer3 - 10 && x < animTimer3 + 10 &&
                                y > animIndex - 10 &&
                                y < animIndex + 10) {
                            ballLost = true;
                            placeMover(effectSprite, 0, animTimer3, animIndex + 0);
                            hitTimestamp = animTimer2;
                        }
                    }
                }
                // The ball alternates between frame variants 0 and 1 every two ticks of
                // animTimer2.
                if (animTimer2 % 4 < 2) {
                    backgroundAnimation.drawFrame(screenGraphics, frame, 0, x, y + 0, 0, 0, 0);
                } else {
                    backgroundAnimation.drawFrame(screenGraphics, frame, 1, x, y + 0, 0, 0, 0);
                }
            }
        }
    }

    private static void updateGameScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 304);
        // animTimer2 counts down once per frame of play until an end sequence starts (flashTimer 0
        // or more), and wraps to 800 when it drops below 1. While flashTimer is positive, it
        // counts down the end sequence.
        if (levelOver) {
            if (flashTimer < 0) {
                animTimer2--;
            }
            if (flashTimer > 0) {
                flashTimer--;
            }
            if (animTimer2 < 1) {
                animTimer2 = 800;
            }
        }
        // flashTimer -1 means no end sequence is running, so only the first of a win or a loss
        // starts one.
        if (levelComplete && flashTimer == -1) {
            flashTimer = 32;
            fallDirection = -1;
            stopAudio();
            setAudioTrack(9);
        }
        if (dialogOffset < 0 && flashTimer == -1) {
            flashTimer = 22;
            dragging = false;
            fallDirection = 1;
            stopAudio();
            setAudioTrack(8);
        }
        // cameraOffsetY is the number of cells to claim and pauseState the number claimed; the
        // guard avoids a division by zero. Coming within 10 cells of the total counts as complete,
        // and the count snaps to the total so the percentage reads 100. Example: 90 of 180 gives
        // 50.
        if (cameraOffsetY > 0) {
            if (cameraOffsetY - pauseState < 10) {
                levelComplete = true;
                pauseState = cameraOffsetY;
            }
            cameraOffsetX = 100 * pauseState / cameraOffsetY;
        }
        if (ballLost) {
            dragging = false;
            // animTimer2 counts down, so this waits until more than 20 ticks have passed since the
            // hit. dialogOffset starts at 2, so the third loss makes it negative.
            if (dialogOffset >= 0 && hitTimestamp - animTimer2 > 20) {
                dialogOffset--;
                ballLost = false;
                // Put the player back at the start of the unfinished path and drop that path
                if (nodeTable[lastCameraY][0] != 0 && nodeTable[lastCameraY][1] != 0) {
                    animTimer3 = nodeTable[lastCameraY][0];
                    animIndex = nodeTable[lastCameraY][1];
                    for (int n = lastCameraY; n < effectIndex; n++) {
                        nodeTable[n][0] = 0;
                        nodeTable[n][1] = 0;
                    }
                }
                effectIndex = lastCameraY;
                clipSet = true;
            }
        }
        if (clipSet) {
            redrawBackground();
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        // 65280 is 0x00FF00, which is green.
        screenGraphics.setColor(65280);
        // The loop stops at the first all-zero node. While a lost life is pending it also stops at
        // the start of the unfinished path. Segments that start at a closing node are skipped, so
        // separate paths are not joined.
        for (int n = 0; n < effectIndex - 1 && (!ballLost || n != lastCameraY) && (nodeTable[n][0] != 0 || nodeTable[n][1] != 0); n++) {
            if (nodeTable[n][2] != 1) {
                screenGraphics.drawLine(nodeTable[n][0], nodeTable[n][1] + 0, nodeTable[n + 1][0], nodeTable[n + 1][1] + 0);
            }
        }
        if (dialogOffset >= 0 && moved && levelOver) {
            updateDrawnPath();
        }
        if (dialogOffset >= 0 && !ballLost) {
            backgroundAnimation.drawFrameAt(screenGraphics, 0, animTimer3, animIndex + 0, 0, 0, 0);
        }
        if (!levelComplete) {
            updateBalls();
        }
        if (effectSprite.sprite == null) {
            effectSprite.sprite = backgroundAnimation;
            ballSprite2.sprite = backgroundAnimation;
        }
        if (!effectSprite.isDone() && effectSprite.posX != 0 && effectSprite.posY != 0) {
            effectSprite.draw(screenGraphics);
            effectSprite.advance();
        }
        if (!ballSprite2.isDone() && ballSprite2.posX != 0 && ballSprite2.posY != 0) {
            ballSprite2.draw(screenGraphics);
            ballSprite2.advance();
        }
        if (flashTimer == -1 && levelOver) {
            drawFooterText(screenGraphics, 50, 67);
            if ((keysPressed & 0x8000) != 0) {
                showPauseMenu();
                return;
            }
            if (!ballLost) {
                // canMove is set every third tick and cleared by a step, so the player moves one
                // 22-pixel cell at most every three ticks. It is checked once for all four keys,
                // so several held directions can all apply in the same frame.
                if (animTimer2 % 3 == 0) {
                    canMove = true;
                }
                if (canMove) {
                    // left
                    if ((keysHeld & 0x1010) != 0) {
                        cursorX = animTimer3;
                        cursorXTarget = animIndex;
                        if (!isBlockedAt(animTimer3 - 1, animIndex) || !isBlockedAt(animTimer3 - 1, animIndex - 1)) {
                            animTimer3 -= 22;
                            moved = true;
                            lastDirection = 4;
                            canMove = false;
                        }
                    }
                    // right
                    if ((keysHeld & 0x2040) != 0) {
                        cursorX = animTimer3;
                        cursorXTarget = animIndex;
                        if (!isBlockedAt(animTimer3 + 1, animIndex) || !isBlockedAt(animTimer3 + 1, animIndex - 1)) {
                            animTimer3 += 22;
                            moved = true;
                            lastDirection = 6;
                            canMove = false;
                        }
                    }
                    // up
                    if ((keysHeld & 0x404) != 0) {
                        cursorX = animTimer3;
                        cursorXTarget = animIndex;
                        if (!isBlockedAt(animTimer3, animIndex - 1) || !isBlockedAt(animTimer3 - 1, animIndex - 1)) {
                            animIndex -= 22;
                            moved = true;
                            lastDirection = 2;
                            canMove = false;
                        }
                    }
                    // down
                    if ((keysHeld & 0x900) != 0) {
                        cursorX = animTimer3;
                        cursorXTarget = animIndex;
                        if (!isBlockedAt(animTimer3, animIndex + 1) || !isBlockedAt(animTimer3 - 1, animIndex + 1)) {
                            animIndex += 22;
                            moved = true;
                            lastDirection = 8;
                            canMove = false;
                        }
                    }
                    // A path may not cross itself: undo a step onto one of its own nodes
                    if (moved && dragging) {
                        for (int n = lastCameraY; n < effectIndex; n++) {
                            if (nodeTable[n][0] == animTimer3 && nodeTable[n][1] == animIndex) {
                                animTimer3 = cursorX;
                                animIndex = cursorXTarget;
                                moved = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (!levelOver) {
            updateIntro();
        }
        if (checkLevelEnd()) {
            return;
        }
    }

    /**
     * Resets all per-level state. The array sizes set the limits: 6 balls, 250 path nodes for the
     * whole level, a 15x15 grid, and 100 cells per fill region.
     */
    private static void initGame() {
        // levelIndex is clamped to the range 1 to 4.
        if (levelIndex == 0) {
            levelIndex = 1;
        }
        if (levelIndex > 4) {
            levelIndex = 4;
        }
        currentSprite = camera;
        effectSprite = new Actor();
        Actor.camera = new Actor();
        Actor.camera.posX = 0;
        Actor.camera.posY = 0;
        ballSprite2 = new Actor();
        ballData = new int[6][9];
        nodeTable = new int[250][3];
        cellState = new int[15][15][3];
        animTable = new int[2][100][2];
        flowCount = 0;
        lastCameraY = 0;
        levelComplete = false;
        ballLost = false;
        // Play continues while this is 0 or more.
        dialogOffset = 2;
        effectIndex = 0;
        dialogState = 0;
        dragging = false;
        gameActive = true;
        cameraOffsetX = 0;
        levelOver = false;
        firstRun2 = true;
        flashCount = 0;
        lastDirection = -1;
        cameraOffsetY = 0;
        pauseState = 0;
        clipSet = true;
        fallDirection = -1;
        // -1 means no end sequence is running.
        flashTimer = -1;
        // This is the start value of the countdown. Example: difficulty 0 gives 1200 ticks, and
        // difficulty 1 gives 1000.
        animTimer2 = 6000 / (5 + difficulty);
    }
}
