import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int stateTicks;
    public static int screenState;
    public static int selectedIndex;
    public static int dataOffset;
    public static boolean pauseRequested = false;
    public static SpriteSheet menuFont;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet captionSprite;
    public static Actor camera;
    public static int lastKey;
    public static int actionFlag = -1;
    public static int[] savedValues;
    public static int scrollOffset;
    public static Graphics screenGraphics;
    public static int difficulty;
    public static int menuCount;
    public static SpriteSheet tileSheet;
    public static SpriteSheet digitSheet;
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
    public static SpriteSheet backgroundSheet;
    public static byte[] soundData;
    public static Actor[] actorPool;
    public static Actor enemyA;
    public static Actor enemyB;
    public static Actor ballSprite;
    public static Actor bulletSprite;
    public static Actor cursorSprite2;
    public static Actor pointerSprite;
    public static Actor effectSprite;
    public static Actor ballSprite2;
    public static Actor currentSprite;
    public static int panX;
    public static int panY;
    public static int mapColumns;
    public static int mapRows;
    public static int[][] rowCosts;
    public static int[] hitBox;
    public static int[] colOffsets;
    public static int[] gridSizes;
    public static int[][] ballData;
    public static int[][] nodeTable;
    public static int[][][] cellState;
    public static int[][][] animTable;
    public static int[][] nodes;
    public static int[][] shots;
    public static int[][] pathPoints;
    public static int gameMode;
    public static int actorLimit;
    public static int loadStage;
    public static int frameLimit;
    public static int cursorNode;
    public static boolean needsRedraw;
    public static boolean hitFlag;
    public static int hitIndex;
    public static int[] touchPos;
    public static int bannerX;
    public static int heldKeys2;

    // ============================================================
    // LEVEL LOADING & MANAGEMENT
    // ============================================================
    //
    // loadLevelData() — parse map data into the node and shot tables.
    // Each record is a count byte followed by that many little-endian
    // 16-bit values. The second and third values are x and y, the fourth
    // is the type: 8 marks a shot, any other value a node whose index
    // is the fifth value.
    //
    private static void loadLevelData() {
        // gameMode counts unhit shots: raised here per shot record, lowered when a shot is hit.
        int shotIdx = 0;
        int off = 0;
        int[] fields = new int[10];  // decoded values of one record
        int[] nodeF = new int[7];
        byte[] d = mapCommands;

        while (off < d.length) {
            // Parse one entry
            for (int i = 0; i < 10; i++) {
                // Clear so a short record leaves its missing values zero instead of the previous
                // record's.
                fields[i] = 0;
            }
            // A record holds at most 10 values. Node indices must fit the 5 rows of nodes, and at
            // most 6 shot records fit shots.
            int cnt = d[off++] & 0xFF;
            for (int i = 0; i < cnt; i++) {
                // The cast sign-extends: bytes 0x10, 0x01 give 272 and 0xFF, 0xFF give -1, which
                // lets movement modes be negative. Left-to-right evaluation reads the low byte
                // first.
                fields[i] = (short) ((d[off++] & 0xFF) + ((d[off++] & 0xFF) << 8));
            }

            int gx = fields[1];
            int gy = fields[2];
            for (int i = 0; i < 7; i++) {
                nodeF[i] = fields[i + 3];
            }

            int type = nodeF[0];
            if (type != 8) {
                // Node: position, direction and the indices of its neighbours
                nodes[nodeF[1]][0] = gx;
                nodes[nodeF[1]][1] = gy;
                nodes[nodeF[1]][2] = type;
                nodes[nodeF[1]][3] = nodeF[2];
                nodes[nodeF[1]][4] = nodeF[3];
                nodes[nodeF[1]][5] = nodeF[4];
                nodes[nodeF[1]][6] = nodeF[5];
            } else {
                // Shot: position, type and movement mode; a moving shot remembers its start
                shots[shotIdx][0] = gx;
                shots[shotIdx][1] = gy;
                shots[shotIdx][2] = type;
                shots[shotIdx][3] = nodeF[1];
                // A non-zero mode makes a moving shot; updateShots turns it around 16 pixels from
                // this start.
                if (nodeF[1] != 0) {
                    shots[shotIdx][4] = gx;
                    shots[shotIdx][5] = gy;
                }
                gameMode++;
                shotIdx++;
            }
        }

        System.gc();
    }

    // ============================================================
    // PATH COMPUTATION
    // ============================================================
    //
    // buildPath() — compute the track path starting at the given
    // coordinates, walking in direction facing.
    // Result stored in pathPoints[] array.
    //
    private static void buildPath(int pathX, int pathY, int facing) {
        int newFacing = facing;
        int pNodeIdx = 0;
        int nodeIdx = -1;
        int frame = 0;
        int birthTimer = 0;
        needsRedraw = false;
        pathPoints[0][0] = pathX;
        pathPoints[0][1] = pathY;
        frame++;

        boolean alive;
        do {
            // Place segment endpoint in the given direction
            placePathStart(pathX, pathY, newFacing, frame);

            // Check for line intersections with nodes and shots
            int found;
            // nodeIdx is passed as skipIdx so the node the segment starts from is not found again
            // at its own start point.
            if ((found = findCollision(pathX, pathY,
                    pathPoints[frame][0], pathPoints[frame][1],
                    nodes, nodeIdx, frame)) != -1) {
                alive = true;  // found a node on this segment
                nodeIdx = found;
            } else {
                alive = false;
            }
            // Shots are tested after nodes because a node hit trims pathPoints[frame] to that
            // node, so only shots before the node count as hit.
            findCollision(pathX, pathY,
                pathPoints[frame][0], pathPoints[frame][1],
                shots, 0, frame);

            if (!alive) break;  // no node found — path ends at this segment

            // Continue path from the node's exit direction
            if ((newFacing = nodes[nodeIdx][2] - facing) < 0) {
                newFacing += 8;
            }
            // Path ends on a 180-degree reversal
            if (newFacing + 4 == facing || newFacing - 4 == facing) {
                return;
            }

            // frameLimit stays at most pathPoints.length - 2 (28 here), so renderFrame's read of
            // entry j + 1 stays in range.
            if (frameLimit < pathPoints.length - 2) {
                frameLimit++;
            }

            facing = newFacing;
            pathX = pathPoints[frame][0];
            pathY = pathPoints[frame][1];
            frame++;
            // frame indexes the next endpoint and must stay below pathPoints.length.
            if (frame > pathPoints.length - 1) {
                return;  // path too long — abort
            }
        } while (alive);
    }

    // Line segment collision detection for path computation
    private static int findCollision(int x1, int y1, int x2, int y2,
                                      int[][] targets, int skipIdx, int segIdx) {
        // The segment is shifted by off on both axes together. Negative offsets are tried first,
        // and the first offset that hits a node returns.
        for (int off = -8; off < 9; ++off) {      // widen the hit test by up to 8 pixels
            for (int i = 0; i < targets.length; ++i) {
                // skipIdx applies only to the node table; every shot is always tested.
                if (targets != nodes || i != skipIdx) {
                    // Check if this target is within the segment's bounding box
                    if (targets[i][0] >= (x1 + off < x2 + off ? x1 + off : x2 + off)
                            && targets[i][0] <= (x1 + off > x2 + off ? x1 + off : x2 + off)
                            && targets[i][1] >= (y1 + off < y2 + off ? y1 + off : y2 + off)
                            && targets[i][1] <= (y1 + off > y2 + off ? y1 + off : y2 + off)) {

                        if ((x1 + off == x2 + off && targets[i][0] == x2 + off)
                                || (y1 + off == y2 + off && targets[i][1] == y2 + off)) {
                            // Hit on a vertical or horizontal segment
                            if (targets == nodes) {
                                // Extend path to node's position
                                pathPoints[segIdx][0] = nodes[i][0] - off;
                                pathPoints[segIdx][1] = nodes[i][1] - off;
                                return i;
                            }
                            // Type 10 marks a shot already hit, so each shot lowers gameMode only
                            // once.
                            if (targets == shots && shots[i][2] != 10) {
                                // Shot hit: convert to effect
                                --gameMode;
                                shots[i][2] = 10;
                                // A shot hit does not return, so one segment may hit several shots
                                // and the path carries on.
                                placeMover(pointerSprite, 8, shots[i][0], shots[i][1]);
                                hitFlag = true;
                                hitIndex = i;
                            }
                        } else if (((y1 + off - targets[i][1]) * (targets[i][0] - x2)) == ((targets[i][1] - (y2 + off)) * (x1 - targets[i][0]))) {
                            // Target lies on the line through the segment
                            if (targets == nodes) {
                                // Extend path to node's position
                                pathPoints[segIdx][0] = nodes[i][0] - off;
                                pathPoints[segIdx][1] = nodes[i][1] - off;
                                return i;
                            }
                            if (targets == shots && shots[i][2] != 10) {
                                // Shot hit: convert to effect
                                --gameMode;
                                shots[i][2] = 10;
                                placeMover(pointerSprite, 8, shots[i][0], shots[i][1]);
                                hitFlag = true;
                                hitIndex = i;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    // Endpoint on the screen edge reached from (x, y) in direction dir
    private static void placePathStart(int x, int y, int dir, int frame) {
        // Directions run in 45-degree steps: 0 left, 2 up, 4 right, 6 down. Diagonal ends keep y -
        // x or y + x constant, so from (100, 150) direction 1 ends at (0, 50) and direction 3 at
        // (240, 10). Endpoints may fall outside the 240 x 304 screen; renderFrame clips the lines.
        switch (dir) {
            case 0:  // Left edge
                pathPoints[frame][0] = 0;
                pathPoints[frame][1] = y;
                break;
            case 1: {  // Left edge, up-left diagonal
                int offset = y - x;
                pathPoints[frame][0] = 0;
                pathPoints[frame][1] = pathPoints[frame][0] + offset;
                break;
            }
            case 2:  // Top edge
                pathPoints[frame][0] = x;
                pathPoints[frame][1] = 0;
                break;
            case 3: {  // Right edge, up-right diagonal
                int offset = y + x;
                pathPoints[frame][0] = 240;
                pathPoints[frame][1] = -pathPoints[frame][0] + offset;
                break;
            }
            case 4:  // Right edge
                pathPoints[frame][0] = 240;
                pathPoints[frame][1] = y;
                break;
            case 5: {  // Right edge, down-right diagonal
                int offset = y - x;
                pathPoints[frame][0] = 240;
                pathPoints[frame][1] = pathPoints[frame][0] + offset;
                break;
            }
            case 6:  // Bottom edge
                pathPoints[frame][0] = x;
                pathPoints[frame][1] = 304;
                break;
            case 7: {  // Left edge, down-left diagonal
                int offset = y + x;
                pathPoints[frame][0] = 0;
                pathPoints[frame][1] = -pathPoints[frame][0] + offset;
                break;
            }
        }
    }

    private static void updateShots() {
        for (int i = 0; i < shots.length; ++i) {
            // Mode 0 is a fixed shot; -2 moves left, -1 right, 1 up, 2 down.
            if (shots[i][3] != 0) {
                // A moving shot may cross the path, so the path is rebuilt every frame while any
                // shot moves.
                needsRedraw = true;
                if (shots[i][3] == -2) {
                    --shots[i][0];
                } else if (shots[i][3] == -1) {
                    ++shots[i][0];
                } else if (shots[i][3] == 1) {
                    --shots[i][1];
                } else if (shots[i][3] == 2) {
                    ++shots[i][1];
                }
                // Turn back 16 pixels away from the start position
                if (shots[i][0] - shots[i][4] == -16) {
                    shots[i][3] = -1;
                }
                if (shots[i][0] - shots[i][4] == 16) {
                    shots[i][3] = -2;
                }
                if (shots[i][1] - shots[i][5] == -16) {
                    shots[i][3] = 2;
                }
                if (shots[i][1] - shots[i][5] == 16) {
                    shots[i][3] = 1;
                }
            }
            // The most recently hit shot keeps the effect sprite on its position; Actor positions
            // carry 8 fractional bits, hence the shift.
            if (hitFlag && i == hitIndex && shots[i][2] == 10) {
                pointerSprite.posX = shots[i][0] << 8;
                pointerSprite.posY = shots[i][1] << 8;
            } else if (shots[i][2] != 10) {
                // Frame 8 shows for 3 of every 10 ticks, frame 9 for the rest.
                if (animTimer2 % 10 < 3) {
                    tileSheet.drawFrame(screenGraphics, 8, shots[i][0], shots[i][1], 0, 0, 0);
                } else {
                    tileSheet.drawFrame(screenGraphics, 9, shots[i][0], shots[i][1], 0, 0, 0);
                }
            }
        }
    }

    private static void renderFrame() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 304);
        if (levelOver) {
            // The timer counts down only while no banner is pending (flashTimer -1); after that
            // the banner countdown runs instead.
            if (flashTimer < 0) {
                --animTimer2;
            }
            if (flashTimer > 0) {
                --flashTimer;
            }
        }
        // Time out with shots left starts the 12-tick failure banner; the flashTimer == -1 guard
        // makes each outcome fire once.
        if (animTimer2 == 0 && gameMode > 0 && flashTimer == -1) {
            flashTimer = 12;
            fallDirection = 1;
            stopAudio();
            setAudioTrack(8);
        }
        // All shots hit starts a 32-tick banner; updateBanner draws it only below 12, so it
        // appears after 20 ticks.
        if (gameMode == 0 && flashTimer == -1) {
            flashTimer = 32;
            fallDirection = -1;
            stopAudio();
            setAudioTrack(9);
        }
        actorLimit = touchPos[0];
        loadStage = touchPos[1];
        if (cursorSprite2.animation == null) {
            cursorSprite2.animation = tileSheet;
            pointerSprite.animation = tileSheet;
        }
        // buildPath clears needsRedraw, so the path is rebuilt only after a rotation or while a
        // shot moves.
        if (needsRedraw && levelOver) {
            // frameLimit counts drawn segments: it restarts at 1 and buildPath adds one per node
            // reached.
            frameLimit = 1;
            buildPath(actorLimit, loadStage, 6);
        }
        drawGradient(screenGraphics, 50);
        drawGradient(screenGraphics, 52);
        screenGraphics.setColor(8525);
        screenGraphics.fillRect(0, 54, 240, 220);
        screenGraphics.setColor(17558);
        for (int i = 0; i < 240; i += 22) {
            screenGraphics.drawLine(i, 54, i, 273);
        }
        for (int j = 54; j < 274; j += 22) {
            screenGraphics.drawLine(0, j, 240, j);
        }
        tileSheet.drawFrame(screenGraphics, 11, 120, 152, 0, 0, 0);
        for (int i = 0; i < nodes.length; ++i) {
            // A node with x or y of zero is treated as unset and not drawn.
            if (nodes[i][0] != 0 && nodes[i][1] != 0) {
                tileSheet.drawFrame(screenGraphics, nodes[i][2], nodes[i][0], nodes[i][1], 0, 0, 0);
            }
        }
        // Clip to the play area so off-screen path endpoints do not draw over the header.
        screenGraphics.setClip(0, 54, 240, 220);
        for (int j = 0; j < frameLimit; ++j) {
            if (animTimer2 % 8 < 2) {
                screenGraphics.setColor(16715264);
            } else if (animTimer2 % 8 < 4) {
                screenGraphics.setColor(16731648);
            } else if (animTimer2 % 8 < 6) {
                screenGraphics.setColor(16749056);
            } else {
                screenGraphics.setColor(16731648);
            }
            screenGraphics.drawLine(pathPoints[j][0] + 0, pathPoints[j][1] + 0, pathPoints[j + 1][0] + 0, pathPoints[j + 1][1] + 0);
        }
        screenGraphics.setClip(0, 0, 240, 304);
        // The marker sits 25 pixels off the node on the side facing the screen centre (120, 152),
        // so it stays on screen.
        int drawX = nodes[cursorNode][0] - 25;
        int drawY = nodes[cursorNode][1] - 25;
        if (nodes[cursorNode][0] < 120) {
            drawX += 50;
        }
        if (nodes[cursorNode][1] < 152) {
            drawY += 50;
        }
        tileSheet.drawFrame(screenGraphics, 22, drawX, drawY, 0, 0, 0);
        if (!cursorSprite2.isFinished()) {
            cursorSprite2.drawSprite(screenGraphics);
            cursorSprite2.advance();
        } else {
            placeMover(cursorSprite2, 9, nodes[cursorNode][0], nodes[cursorNode][1]);
        }
        if (!pointerSprite.isFinished()) {
            pointerSprite.drawSprite(screenGraphics);
            pointerSprite.advance();
        } else {
            hitFlag = false;
            hitIndex = -1;
        }
        updateShots();
        drawTimer(1200, 12, false);
        if (flashTimer == -1 && levelOver) {
            drawFooterText(screenGraphics, 50, 67);

            // Rotate the selected node or move the selection to a neighbour
            if ((heldKeys2 & 0x4020) != 0) {
                nodes[cursorNode][2]++;
                needsRedraw = true;
            }
            // Keep the direction in 0..7 after a rotation.
            if (nodes[cursorNode][2] < 0) {
                nodes[cursorNode][2] += 8;
            } else if (nodes[cursorNode][2] > 7) {
                nodes[cursorNode][2] -= 8;
            }
            if ((heldKeys2 & 0x404) != 0) {
                // Columns 3 to 6 hold neighbour indices; each must be a valid row of nodes.
                cursorNode = nodes[cursorNode][3];
                placeMover(cursorSprite2, 9, nodes[cursorNode][0], nodes[cursorNode][1]);
            }
            if ((heldKeys2 & 0x900) != 0) {
                cursorNode = nodes[cursorNode][4];
                placeMover(cursorSprite2, 9, nodes[cursorNode][0], nodes[cursorNode][1]);
            }
            if ((heldKeys2 & 0x1010) != 0) {
                cursorNode = nodes[cursorNode][5];
                placeMover(cursorSprite2, 9, nodes[cursorNode][0], nodes[cursorNode][1]);
            }
            if ((heldKeys2 & 0x2040) != 0) {
                cursorNode = nodes[cursorNode][6];
                placeMover(cursorSprite2, 9, nodes[cursorNode][0], nodes[cursorNode][1]);
            }
            if ((heldKeys2 & 0x8000) != 0) {
                // Return at once so the banner and intro are not drawn after leaving this screen.
                enterNextPhase();
                return;
            }
        }
        if (!levelOver) {
            updateIntro();
        }
        if (updateBanner()) {
            return;
        }
    }

    private static void initLevel2() {
        // Only three levels have a start node; higher indices play as level 2.
        if (levelIndex > 2) {
            levelIndex = 2;
        }
        // The current camera is kept so releaseLevel can restore it after the fresh Actor.camera
        // made here is dropped.
        currentSprite = camera;
        cursorSprite2 = new Actor();
        Actor.camera = new Actor();
        Actor.camera.posX = 0;
        Actor.camera.posY = 0;
        pointerSprite = new Actor();
        nodes = new int[5][7];
        shots = new int[6][6];
        pathPoints = new int[30][2];
        if (levelIndex == 0) cursorNode = 2;
        if (levelIndex == 1) cursorNode = 1;
        if (levelIndex == 2) cursorNode = 2;
        hitIndex = -1;
        nodes[cursorNode][2] = 1;
        gameMode = 0;
        levelOver = false;
        firstRun2 = true;
        flashCount = 0;
        needsRedraw = true;
        fallDirection = -1;
        flashTimer = -1;
        // Time shrinks with difficulty: 0 gives 1200 ticks, the full bar for drawTimer's limit of
        // 1200; 1 gives 1000.
        animTimer2 = 6000 / (5 + difficulty);
    }

    private static void drawTimer(int limit, int scale, boolean compact) {
        int barY = 34;
        int iconY = 40;
        if (compact) {
            barY = 32;
            iconY = 38;
        }
        // animTimer2 counts ticks, scale ticks per second. The digits show tens of minutes,
        // minutes, tens of seconds and seconds, so with scale 12, 1000 ticks reads 01:23. The
        // second palette applies below ten seconds, and a negative limit makes that display blink
        // off on even ticks.
        if (animTimer2 / (600 * scale) == 0 && animTimer2 / (60 * scale) % 10 == 0 && animTimer2 % (60 * scale) / (10 * scale) == 0) {
            if ((animTimer2 & 1) == 0 && limit < 0) {
                return;
            }
            digitSheet.setPalette(1);
        } else {
            digitSheet.setPalette(0);
        }
        digitSheet.drawFrame(screenGraphics, animTimer2 / (600 * scale), 100, barY, 0, 0, 0);
        digitSheet.drawFrame(screenGraphics, animTimer2 / (60 * scale) % 10, 110, barY, 0, 0, 0);
        // The colon shows during the first half of each second.
        if (animTimer2 % scale < scale >> 1) {
            digitSheet.drawFrame(screenGraphics, 10, 120, barY, 0, 0, 0);
        }
        digitSheet.drawFrame(screenGraphics, animTimer2 % (60 * scale) / (10 * scale), 130, barY, 0, 0, 0);
        digitSheet.drawFrame(screenGraphics, animTimer2 % (10 * scale) / scale, 140, barY, 0, 0, 0);
        for (int i = 0; i < 8; ++i) {
            // Eight icons fill in proportion to limit, which must be at least 8 or limit / 8 is
            // zero. With limit 1200, 1000 ticks fills 6 icons.
            if (i < animTimer2 / (limit / 8)) {
                digitSheet.drawFrame(screenGraphics, 11, 95 + i * 7, iconY, 0, 0, 0);
            } else {
                digitSheet.drawFrame(screenGraphics, 12, 95 + i * 7, iconY, 0, 0, 0);
            }
        }
    }

    private static boolean updateBanner() {
        // Drawn only while flashTimer is 0..11; (flashTimer & 3) < 2 alternates the colours every
        // 2 ticks.
        if (flashTimer < 12 && flashTimer >= 0) {
            screenGraphics.setClip(0, 0, 240, 304);
            if (fallDirection == -1) {
                if ((flashTimer & 3) < 2) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 135, 240, 34);
                    screenGraphics.setColor(7238);
                    screenGraphics.drawLine(0, 135, 240, 135);
                    screenGraphics.drawLine(0, 168, 240, 168);
                    captionSprite.setPalette(0);
                } else {
                    screenGraphics.setColor(1638144);
                    screenGraphics.fillRect(0, 135, 240, 34);
                    screenGraphics.setColor(42240);
                    screenGraphics.drawLine(0, 135, 240, 135);
                    screenGraphics.drawLine(0, 168, 240, 168);
                    captionSprite.setPalette(0);
                }
                captionSprite.drawString(screenGraphics, readString(2, 119), 120, 152, 240, 3);
            } else {
                if ((flashTimer & 3) < 2) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 135, 240, 34);
                    screenGraphics.setColor(7238);
                    screenGraphics.drawLine(0, 135, 240, 135);
                    screenGraphics.drawLine(0, 168, 240, 168);
                } else {
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(0, 135, 240, 34);
                    screenGraphics.setColor(10813440);
                    screenGraphics.drawLine(0, 135, 240, 135);
                    screenGraphics.drawLine(0, 168, 240, 168);
                }
                captionSprite.setPalette(0);
                captionSprite.drawString(screenGraphics, readString(2, 120), 120, 152, 240, 3);
            }
        }
        // Once the countdown reaches 0 this runs every frame, waiting for a key unless the level
        // was won or it is screen 25's first level.
        if (flashTimer == 0) {
            if (screenState == 25 && levelIndex == 0) {
                ++levelIndex;
                releaseLevel();
                setState(screenState + 3);
            } else {
                if (fallDirection == 1) {
                    drawFooterText(screenGraphics, 41, 40);
                }
                if ((heldKeys2 & 0x10000) != 0) {
                    releaseLevel();
                    setState(screenState + 3);
                    return false;
                }
                if ((heldKeys2 & 0x8000) != 0 || fallDirection == -1) {
                    finishLevel(fallDirection == -1);
                    // True tells renderFrame that finishLevel has run and drawing must stop.
                    return true;
                }
            }
        }
        return false;
    }

    private static void drawHeader(int textKey) {
        // -1 means no header is drawn.
        if (textKey == -1) return;
        screenGraphics.setColor(3750201);
        screenGraphics.fillRect(0, 0, 240, 65);
        screenGraphics.setColor(10592673);
        screenGraphics.drawRect(0, 0, 240, 65);
        buttonSprite.setPalette(0);
        buttonSprite.drawString(screenGraphics, readString(2, textKey), 120, 32, 240, 3);
    }

    private static void releaseLevel() {
        // Every level reference is dropped before System.gc so the memory can be reclaimed before
        // the next level loads.
        tileSheet = null;
        digitSheet = null;
        levelData = null;
        mapCommands = null;
        pathData = null;
        backgroundSheet = null;
        soundData = null;
        // Restores the camera saved by initLevel2 and clears the saved copy, so a second call
        // leaves the camera alone.
        if (currentSprite != null) {
            camera = currentSprite;
            Actor.camera = currentSprite;
            currentSprite = null;
        }
        for (int i = 0; i < actorPool.length; ++i) {
            actorPool[i] = null;
        }
        enemyA = null;
        enemyB = null;
        ballSprite = null;
        bulletSprite = null;
        rowCosts = null;
        hitBox = null;
        colOffsets = null;
        gridSizes = null;
        cursorSprite2 = null;
        pointerSprite = null;
        nodes = null;
        shots = null;
        pathPoints = null;
        effectSprite = null;
        ballSprite2 = null;
        ballData = null;
        nodeTable = null;
        cellState = null;
        animTable = null;
        System.gc();
    }

    // Switch to screen state 17, remembering the current one.
    private static void enterNextPhase() {
        // pushState runs before screenState is overwritten; dataOffset also keeps the previous
        // state.
        pushState();
        dataOffset = screenState;
        screenState = 17;
        enterMenu(8, 1);
        actionFlag = -1;
    }

    public static void clearPendingState() {
        bannerX = -1;
    }
}
