import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 176;
    /**
     * 208 - 23 = 185.
     */
    public static int screenHeight = 208 - 23;
    /**
     * The cast keeps only the low 32 bits of the clock.
     */
    public static int randomSeed = (int)System.currentTimeMillis();
    public static String appVersion;
    public static int scrollX;
    public static int screenState;
    public static int frameCounter;
    public static int dataOffset;
    public static volatile String[] labels;
    public static int frameCounter2 = 0;
    public static int cursorIndex2;

    public static boolean paused = false;
    public static boolean busy = false;
    public static volatile boolean running = false;

    public static Sprite splashSprite;
    public static Sprite logoSprite;
    public static Sprite buttonSprite;
    public static Sprite captionSprite;
    public static Sprite iconSprite;
    public static Sprite[] sprites;
    public static Sprite softKeySprite;
    public static Sprite cursorSprite;
    public static Sprite arrowSprite;
    public static Actor camera;
    public static Actor player;
    public static Actor enemyUnit;
    public static int viewX;
    public static int coins;
    public static int levelCount;
    public static int mapLevel;
    // Key sequence that unlocks everything when entered in a menu
    private static int[] cheatKeySequence = {
            0x00040000, 0x00080000, 0x02, 0x08, 0x80, 0x200, 0x00080000
    };
    private static int cheatProgress = 0;
    public static boolean dirty = false;
    public static int difficulty2 = 0;
    public static int difficulty3 = 1;
    public static int countdown = 0;
    public static int tickCount = 0;
    public static boolean leftLocked = false;
    public static int exitCode = 0;
    public static int actionFlag = -1;
    public static int[][] menuDefinitions = {{67, 1, 2, 8, 4, 9, 10, 67, 46}, {4, 5, 7, 6, 25, 45, 46}, {5, 11, 20, 45, 46},
            {67, 30, 11, 7, 31, 32, 10, 45, 46}, {36, 37, 38, 45, 46}, {39, 40, 41, 45, 46}, {33, 34, 35, 45, 46},
            {42, 43, 44, 67, 46}, {67, 30, 11, 32, 10, 45, 46}, {67, 53, 54, 55, 56, 57, 58, 59, 45, 46},
            {67, 60, 61, 62, 63, 64, 65, 45, 46}, {25, 26, 27, 28, 45, 46}, {67, 23, 24, 67, 46}};
    public static int entryTotal;
    public static int streamPosition;
    public static int[] entryOffsets;
    public static byte[][] compressedLevels;
    public static InputStream dataStream;

    public static boolean soundEnabled = true;
    public static boolean firstRun = true;
    public static int currentTrack = -1;
    public static MidiPlayer soundPlayer;
    public static int animTicks;
    public static Graphics screenGraphics;
    public static int loadProgress = -1;
    /**
     * These three stacks hold 8 nesting levels, and activeIndex is -1 when empty. Every pushState
     * must be matched by a popState.
     */
    public static int[] stateStack = new int[8];
    public static int[] levelHistory = new int[8];
    public static int[] selectionStack = new int[8];
    public static int activeIndex = -1;
    public static int currentLevel;
    public static int cursorIndex;
    public static int highlightIndex;
    public static int[] menuCommand;
    public static int visibleItemCount;
    public static int selectableItemCount;
    public static boolean needsMusicStart = true;
    public static Image background = null;
    public static int introPhase = 1;
    public static int currentPage;
    public static Image introImage;
    public static int[] rowOffsets;
    public static int scrollSpeed;
    public static int listHeight;
    public static int scrollPixels;
    public static int lastRow;
    public static int rowCursor;
    public static int itemLimit;
    public static int columnLimit;
    public static int difficulty;
    public static int categoryIndex;
    public static int categoryType;
    public static int highlightLevel;
    public static int selectedLevelType;
    public static int collectedCount;
    public static int enemyCount;
    public static int itemCount2;
    public static int attemptCount;
    public static int correctCount;
    public static int hudOffset;
    public static int deathCount;
    /**
     * Parallel arrays: highScoreTags[i] belongs to highScores[i], 14 slots each.
     */
    public static int[] highScores = new int[14];
    public static byte[] highScoreTags = new byte[14];
    public static int totalScore;
    public static int playerSlot;
    /**
     * This holds one type per level, indexed by level number. Its 13 entries match the level menus
     * and updateLockedLevels.
     */
    public static int[] categoryTable = {
            2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2
    };
    public static int[] screenFlags = {
            0x1007, 0x0007, 0x1027, 0x1007, 0x1007, 0x0007, 0x0001, 0x0002,
            0x1004, 0x1007, 0x1007, 0x102F, 0x1007, 0x0004, 0x0018, 0x0038,
            0x0038, 0x0038, 0x0038, 0x0038, 0x0018, 0x0038, 0x0010, 0x0038,
            0x0038, 0x0008, 0x0020, 0x0020, 0x0020, 0x0004, 0x0020
    };
    public static int[] spawnTable = {0, 4918017, 0, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266250, 263935, 262655,
            262911, 262915, 267519, 267774, 6412, 14337, 269054, 267788, 5890, 267013, 276229, 269573, 266757, 275469,
            276741, 2050, 276995, 277503, 277507, 277763, 4921373, 0, 0, 0, 0, 0, 0, 0, 0, 25615, 25872, 26129, 26368,
            26644, 27135, 27157, 27412, 27903, 28159, 28177, 28440, 28696, 29183, 29439, 29458, 29720, 29974, 30463,
            30719, 30743, 31231, 31260, 31511, 31768, 32026, 32286, 32538, 33023, 33050, 33307, 33563, 33809, 34064};
    public static boolean clearScreenPending = false;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static String messageText;
    public static String[] messageLines;
    public static boolean blinkOn;
    private static String pendingMessage;
    private static long messageDuration;
    private static long messageStartTime;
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
    public static Actor cursorSprite2;
    public static Actor pointerSprite;
    public static Actor effectSprite;
    public static Actor ballSprite2;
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
    public static int[] panelLayout;
    public static int[][][] linePatterns;
    public static int[] targetBox;
    public static int[] markerPositions;
    public static int[] markerTargets;
    public static int[] directions;
    public static int[] spotPositions;
    public static int startTileX;
    public static int startTileY;
    public static int markerTimer;
    public static int markerStep;
    public static int markerFrame;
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
    public static int[][] nodes;
    public static int[][] shots;
    public static int[][] pathPoints;
    public static int objectIndex;
    public static int actorLimit;
    public static int loadStage;
    public static int minSpeed;
    public static int maxSpeed;
    public static boolean autoAdvance;
    public static boolean hitFlag;
    public static int selectedObject;
    public static int[] popupOrigin;
    public static int redrawFlags;
    public static int cursorX;
    public static int cursorY;
    public static int levelSubPhase;
    public static int targetY;
    public static int bannerX;
    public static int nextNode;
    public static int timeMs;
    public static boolean moving;
    public static long startTime;
    public static long elapsedMillis;
    public static long totalTime;
    public static int activeCount;
    public static Actor[] activeActors;
    public static int bugs2;
    public static Actor[] archerUnits;
    public static int countB;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] actorRefs;
    public static int countD;
    public static Actor[] layers;
    public static int countE;
    public static Actor[] listF;
    public static int countF;
    public static Actor[] bossUnits;
    public static int countG;
    public static Actor[] listH;
    public static int countH;
    public static Actor[] listI;
    public static int countI;
    public static Actor[] listJ;
    public static int countJ;
    public static Actor[] effectUnits;
    public static int overlayCount;
    public static boolean actorsDirty;
    public static byte[] levelData2;
    public static byte[][] levelChunks;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static short[] tileFrames;
    public static byte[] mapData;
    public static Image[] images;
    public static int levelId;
    public static boolean hasTutorial;
    public static int[][] snapshotActors;
    public static int snapshotCount;
    public static int bonusIndex;
    public static int snapshotPos;
    public static int followIndex;
    public static int lockIndex;
    public static boolean followCamera;
    public static int cameraSpeed;
    public static int[] cameraParams;
    public static boolean loadingScript;
    public static int scriptIndex;
    public static int liveCount;
    public static int[] liveIds;
    public static int removedLimit;
    public static int[] savedIds;
    public static int replayCount;
    public static byte[] saveData;
    public static byte[] scriptData2;
    public static boolean cinematicMode;
    public static boolean allowSpecial;
    public static int cinematicStep;
    public static int scriptRepeat;
    public static int scriptCursor;
    public static int scriptEnd;
    public static int scriptPtr;
    public static int scriptOpCount;
    public static int scriptWait;
    public static int cinematicCameraX;
    public static int cinematicCameraY;
    public static int panStartX;
    public static int panStartY;
    public static int panSteps;
    public static Actor[] cutsceneActors;
    public static int[] cutsceneVars;
    public static int pauseTicks;
    public static int pendingText;
    public static int selectY;
    public static int selectZ;
    private static boolean hudHidden;
    public static boolean cameraReset;
    public static boolean cameraXOverride;
    public static boolean cameraYOverride;
    public static int cameraTargetX2;
    public static int cameraTargetY2;
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeColor;
    public static int fadeTarget;
    public static Image backBuffer2;
    public static Graphics backBufferGraphics;
    public static int hoverSlot;
    public static int anchorSlot;
    public static int cameraLimitYMax;
    public static int cameraLimitXMax;
    private static int clipLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;
    private static int clipStartX;
    private static int clipStartY;
    private static int clipWidth;
    private static int clipHeight;
    public static int cameraDragX;
    public static int cameraDragY;
    public static int bufferX;
    public static int bufferY;
    public static boolean popupVisible;
    public static int scanlineValue;
    public static int cameraMode;
    public static int heldKeys;
    public static int heldKeys2;
    public static int heldKeysAlt;
    public static int keyHeld;
    public static int releasedKeys;
    public static int inputLockTicks;
    public static byte[][] stringBytes;
    public static short[][] soundLengths;
    public static int[] palette;
    public static int lightCount;
    public static int[] soundIds;
    public static int lightY;
    public static byte[] soundFlags;
    public static Image[] iconImages;
    public static boolean bannerShown;
    public static boolean musicPlaying;
    public static int volume;
    public static boolean muted;
    public static Actor[] cannonUnits;
    public static int countL;
    public static Actor[] listM;
    public static int countM;
    public static int cooldownTicks;
    // Fields used by the pieces that have no slot in the list above.
    public static int flashFrames;
    public static int countdownDisplay = 0;
    public static int arenaTimer;
    public static int tilesetFadeMode = 0;
    public static boolean inputLocked;
    public static int pendingEvent;
    public static int displayMode;
    public static int eventState;

    static {
        itemLimit = 1;
        columnLimit = 1;
        categoryIndex = 0;
        // categoryType is derived once here (categoryTable[0] = 2) and does not follow later
        // changes to categoryIndex.
        categoryType = categoryTable[categoryIndex];
        textX = 0;
        textY = 0;
        textWidth = 0;
        textHeight = 0;
        messageText = null;
        messageLines = null;
        actorPool = new Actor[4];
        // Three groups of four values.
        panelLayout = new int[]{8, 3, 70, 12, 10, 3, 70, 12, 12, 3, 70, 12};
        linePatterns = new int[][][]{{{1, 1, 6, 6}, {3, 4, 3, 4}, {3, 3, 1, 6}}, {{0, 2, 0, 2}, {5, 5, 7, 7}, {0, 7, 0, 7}},
                {{0, 2, 5, 7}}};
        targetBox = new int[]{98, 143, 138, 179};
        // Sixteen values, read as eight (x, y) pairs; markerTargets and spotPositions have the
        // same shape.
        markerPositions = new int[]{98, 143, 120, 135, 138, 144, 92, 162, 147, 162, 99, 181, 120, 186, 138, 179};
        markerTargets = new int[]{33, 76, 120, 59, 206, 76, 19, 162, 220, 162, 33, 246, 120, 263, 206, 245};
        // Eight (dx, dy) pairs covering all eight neighbouring directions, each component in
        // -1..1.
        directions = new int[]{1, 1, 0, 1, -1, 1, 1, 0, -1, 0, 1, -1, 0, -1, -1, -1};
        spotPositions = new int[]{92, 96, 145, 96, 182, 139, 50, 135, 190, 187, 45, 188, 92, 230, 174, 225};
        objectIndex = 0;
        minSpeed = 1;
        maxSpeed = 2;
        autoAdvance = true;
        selectedObject = -1;
        popupOrigin = new int[]{130, 70};
        redrawFlags = -1;
        cursorX = 0;
        cursorY = 0;
        levelSubPhase = 0;
        targetY = 0;
        bannerX = -1;
        nextNode = -1;
        moving = false;
        startTime = 0L;
        elapsedMillis = 0L;
        totalTime = 0L;
        activeCount = 0;
        levelChunks = new byte[7][];
        levelId = -1;
        hasTutorial = false;
        bonusIndex = -1;
        followIndex = -1;
        lockIndex = -1;
        followCamera = false;
        cameraSpeed = 0;
        cameraParams = new int[20];
        // Parallel buffers with room for 500 entries; savedIds[i] pairs with liveIds[i].
        liveIds = new int[500];
        savedIds = new int[500];
        replayCount = 0;
        saveData = null;
        hudHidden = false;
        fadeLevel = 0;
        fadeStep = 0;
        fadeColor = 0;
        fadeTarget = 0;
        bufferX = 0;
        bufferY = 0;
        popupVisible = true;
        scanlineValue = 0;
        cameraMode = 0;
        stringBytes = new byte[5][];
        soundLengths = new short[5][];
        palette = new int[256];
        soundIds = new int[4];
        soundFlags = new byte[4];
        iconImages = new Image[4];
        bannerShown = true;
        musicPlaying = false;
        volume = 100;
        muted = false;
    }

    public GameCanvas() {
        // Audio is started before the canvas becomes current and before the game thread starts
        // running frames.
        startAudioThread();
        Display.getDisplay(GloftDIEH.instance).setCurrent(this);
        (new Thread(this)).start();
    }

    public final void refreshScreen() {
        // paused is set by markDirty; while it is set, the canvas is shown again before
        // repainting.
        if (paused) {
            paused = false;
            Display.getDisplay(GloftDIEH.instance).setCurrent(this);
        }
        repaint();
    }

    public static void markDirty() {
        paused = true;
    }

    public static void shutdown() {
        stopAudio();
        Display.getDisplay(GloftDIEH.instance).setCurrent(null);
    }

    public final void hideNotify() {
        // While busy, paint draws nothing and both frame loops spin without counting frames, until
        // showNotify clears it.
        busy = true;
        stopAudio();
        actionFlag = -1;
        redrawFlags = -1;
        resetInput(1);
        switch (screenState) {
            case 6:
            case 17:
                if (currentLevel == 6 || currentLevel == 4 || currentLevel == 5 || currentLevel == 7 || (menuCommand[1] & 0x30000) != 0) {
                    cursorIndex = 2;
                } else if (currentLevel == 3) {
                    cursorIndex = 1;
                }
                highlightIndex = -1;
                break;
            case 16:
                if (difficulty2 != 0) {
                    return;
                }
                // The in-game state is saved on the stack and the pause menu is opened, unless
                // difficulty2 is set.
                pushState();
                dataOffset = screenState;
                screenState = 17;
                enterMenu(3, 1);
                return;
            case 23:
            case 24:
            case 25:
                enterNextPhase();
                return;
            default:
                break;
        }
    }

    public final void showNotify() {
        busy = false;
    }

    private void runTimed(int frames, int delayMs) {
        long t0 = System.currentTimeMillis();
        long i = -1L;
        // Since i starts at -1, this refreshes frames + 1 times; frames = 2 gives three refreshes.
        // Frames skipped while busy are not counted.
        while (i < frames) {
            Thread.yield();
            if (busy) {
                continue;
            }
            refresh();
            i++;
            long delta;
            do {
                Thread.yield();
            } while ((delta = System.currentTimeMillis() - t0) < delayMs && delta >= 0L);
            t0 = System.currentTimeMillis();
        }
    }

    public final void run() {
        if (!leftLocked) {
            PromoScreen.init();
            leftLocked = true;
        }
        Thread.yield();
        startGame();
        long idleTime = 0L;
        animTicks = 0;
        while (screenState != 0) {
            Thread.yield();
            if (busy) {
                continue;
            }
            long t1 = System.currentTimeMillis();
            refresh();
            // A pending PromoScreen.pendingUrl request ends the main loop after this frame; it is
            // handed to platformRequest on exit.
            if (PromoScreen.pendingUrl != null) {
                screenState = 0;
            }
            // Wait out the rest of the frame unless a frame was requested early
            if (exitCode == 0) {
                while (exitCode == 0) {
                    long t2 = System.currentTimeMillis() - t1;
                    Thread.yield();
                    // Frame budget is difficulty3 * 1000 / 12 ms, which is 83 ms (about 12 frames
                    // a second) at difficulty3 = 1. A negative t2 means the clock went backwards,
                    // and the wait ends at once instead of stalling.
                    if (t2 < 0L || t2 >= difficulty3 * 1000 / 12) {
                        break;
                    }
                }
            }
            exitCode = 0;
        }
        // Once screenState reaches 0, the record store is written before any platform request and
        // before the MIDlet is destroyed.
        accessRecordStore(true);
        if (PromoScreen.pendingUrl != null) {
            try {
                ((MIDlet)GloftDIEH.instance).platformRequest(PromoScreen.pendingUrl);
            } catch (Exception ignored) {}
        }
        GloftDIEH.instance.destroyApp(true);
    }

    private void refresh() {
        if (inputLockTicks > 0) {
            // inputLockTicks counts down once per refreshed frame and stops at 0.
            inputLockTicks--;
        }
        repaint();
        // serviceRepaints blocks until paint has run, so each loop iteration draws exactly one
        // finished frame.
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Guard against reentry: a paint that arrives while another is still running returns at
        // once. Every exit path below must clear running, or painting stops for good.
        if (running)
            return;
        running = true;
        // Edge detection on the key bitmask: heldKeys2 gets the bits that went down since the last
        // frame and heldKeysAlt the bits that went up. For example, a previous mask of 0x05 and a
        // current one of 0x06 give pressed 0x02 and released 0x01. This runs before the busy
        // check, so edges are consumed even on frames that draw nothing.
        heldKeys2 = ~heldKeys & keyHeld;
        heldKeysAlt = heldKeys & ~keyHeld;
        heldKeys = keyHeld;

        if (busy) {
            running = false;
            return;
        }
        screenGraphics = g;
        screenGraphics.setClip(0, 0, 240, 304);
        System.currentTimeMillis();
        switch (screenState) {
            case 1: drawTitle(); break;
            case 2: drawSplash(); break;
            case 4: drawLoadProgress(); break;
            case 6: drawTitleFrame(); break;
            case 7: updateStats(); break;
            case 9: updatePageView(); break;
            case 10: updateScrollList(); break;
            case 12: updateLevelSelect(); break;
            case 15: updateLoading(); break;
            case 16: updateGameLoop(); break;
            case 17: renderFrame(); break;
            case 19: updateResults(); break;
            case 20: updateFade(); break;
            case 21: updateMessage(); break;
            case 23: updateGame(); break;
            case 24: updateGamePhase(); break;
            case 25: updateFrame2(); break;
            case 26:
            case 27:
            case 28: updateWipe(); break;
            case 29: updateDialog(); break;
            case 32: updateInfo(); break;
            case 33: updateHelpScreen(); break;
            case 34:
                if (PromoScreen.state >= 0) {
                    PromoScreen.paint(g);
                }
                int keyAction = 0;
                // Only the first matching bit, in this order, is passed on, so simultaneous
                // presses send a single action.
                if ((heldKeys2 & 0x400) != 0) {
                    keyAction = 21;
                } else if ((heldKeys2 & 0x800) != 0) {
                    keyAction = 32;
                } else if ((heldKeys2 & 0x1000) != 0) {
                    keyAction = 23;
                } else if ((heldKeys2 & 0x2000) != 0) {
                    keyAction = 24;
                } else if ((heldKeys2 & 0x8000) != 0) {
                    keyAction = 26;
                } else if ((heldKeys2 & 0x14000) != 0) {
                    keyAction = 25;
                } else if ((heldKeys2 & 0x80000) != 0) {
                    keyAction = 11;
                } else if ((heldKeys2 & 0x1) != 0) {
                    keyAction = 1;
                } else if ((heldKeys2 & 0x2) != 0) {
                    keyAction = 2;
                } else if ((heldKeys2 & 0x4) != 0) {
                    keyAction = 3;
                } else if ((heldKeys2 & 0x8) != 0) {
                    keyAction = 4;
                } else if ((heldKeys2 & 0x10) != 0) {
                    keyAction = 5;
                } else if ((heldKeys2 & 0x20) != 0) {
                    keyAction = 6;
                } else if ((heldKeys2 & 0x40) != 0) {
                    keyAction = 7;
                } else if ((heldKeys2 & 0x80) != 0) {
                    keyAction = 8;
                } else if ((heldKeys2 & 0x100) != 0) {
                    keyAction = 9;
                } else if ((heldKeys2 & 0x200) != 0) {
                    keyAction = 10;
                }
                // When the promo screen reports that it is done, the screen saved by pushState is
                // restored.
                if (PromoScreen.handleKey(keyAction))
                    popState();
                break;
            case 36:
                updateMenu();
                needsMusicStart = true;
                break;
            case 37: runIntroStep(); break;
            case 38: finishLevel(); break;
            case 39: updateSplash(); break;
            case 40: updateCredits(); break;
            case 41:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 304);
                buttonSprite.drawString(screenGraphics, readString(2, 248), 120, 101, 240, 3);
                // Blink: the prompt is drawn on 4 of every 8 frames.
                if ((frameCounter2++ & 7) < 4)
                    buttonSprite.drawString(screenGraphics, readString(2, 244), 120, 202, 240, 3);
                // Keys are ignored for the first 10 frames, so a press carried over from the
                // previous screen does not skip this one.
                if (frameCounter2 > 10 && heldKeys2 != 0) {
                    screenState = 6;
                    frameCounter2 = 0;
                    // Main menu 0, as updateSplash does; otherwise the sound menu (7) left from
                    // start-up would show again.
                    updateLockedLevels();
                    enterMenu(0, 1);
                    if (PromoScreen.enabled) {
                        pushState();
                        stopAudio();
                        releaseResources(true);
                        background = null;
                        PromoScreen.open(readString(2, 122));
                        if (firstRun) {
                            // The record store is written only the first time this path is taken.
                            firstRun = false;
                            accessRecordStore(true);
                        }
                        screenState = 34;
                    }
                }
                break;
            case 42: updateIntroScene(); break;
            case 30:
            case 31:
            case 35:
            default:
                break;
        }
        // Keys released during this frame are cleared from keyHeld only now, so a press and
        // release that both land within one frame still show up as a press on that frame.
        if (releasedKeys != 0)
            keyHeld &= ~releasedKeys;
        releasedKeys = 0;
        screenGraphics = null;

        running = false;
    }

    public static int nextRandom() {
        // Linear congruential step; int overflow wraps mod 2^32 by language rules. The top 16 bits
        // are returned unsigned, so results are always in 0..65535.
        randomSeed = 1664525 * randomSeed + 1013904223;
        return randomSeed >>> 16;
    }

    /**
     * -val for 0 gives 0. Integer.MIN_VALUE negates to itself, so it comes back negative.
     */
    public static int abs(int val) {
        if (val > 0)
            return val;
        return -val;
    }

    /**
     * Sine lookup; a full turn is 256 steps.
     */
    private static int sin(int p1) {
        // Reads palette, so palette must hold the 256-entry sine table before sin or cos is
        // called.
        return palette[(p1 & 255)];
    }

    /**
     * Cosine lookup through the sine table, shifted by a quarter turn.
     */
    private static int cos(int p1) {
        // The & 255 wraps negative indices as well; p1 = 0 reads index 64, and p1 = 100 reads (64
        // - 100) & 255 = 220.
        return palette[((64-p1)&255)];
    }

    public static boolean loadResource(String p, boolean p2) {
        // Any previous table and stream are dropped first, so only one resource is open at a time.
        closeResource();
        try {
            dataStream = "".getClass().getResourceAsStream(p);
            // The header is a 16-bit little-endian entry count followed by one 32-bit
            // little-endian offset per entry. For example, bytes 03 00 give entryTotal = 3.
            entryTotal = (dataStream.read() & 255);
            entryTotal += ((dataStream.read() & 255) << 8);
            entryOffsets = new int[entryTotal];
            for (int i = 0; i < entryTotal; i++) {
                entryOffsets[i] =  (dataStream.read() & 255);
                entryOffsets[i] += ((dataStream.read() & 255) << 8);
                entryOffsets[i] += ((dataStream.read() & 255) << 16);
                entryOffsets[i] += ((dataStream.read() & 255) << 24);
            }
            if (p2) {
                compressedLevels = new byte[entryTotal][];
                // Each entry's size is the next offset minus its own, so the last offset serves
                // only as an end mark and its entry is never read. Entries with a size of zero or
                // less stay null.
                for (int i = 0; i < entryTotal-1; i++) {
                    int s = entryOffsets[1 + i] - entryOffsets[i];
                    if (s > 0) {
                        compressedLevels[i] = new byte[s];
                        new DataInputStream(dataStream).readFully(compressedLevels[i]);
                    }
                }
                dataStream.close();
                dataStream = null;
                System.gc();
            } else {
                // Without preloading, the stream stays open, positioned just past the offset
                // table, and streamPosition counts from there.
                streamPosition = 0;
            }
        } catch (Exception ex) {
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * @see GameCanvas#loadResource
     */
    public static void closeResource() {
        if (dataStream != null) {
            try {
                dataStream.close();
                dataStream = null;
            } catch (Exception u) {}
        }
        // Leaves no table behind: after this, entryTotal is 0 and both arrays are null.
        entryOffsets = null;
        compressedLevels = null;
        entryTotal = 0;
        System.gc();
    }

    private static void freeEntry(int i1) {
        // This uses the same index range as loadEntry. It frees only cached entries, and does
        // nothing when the pack is streamed.
        if (i1 >= 0 && i1 < entryTotal - 1 && compressedLevels != null) {
            compressedLevels[i1] = null;
            System.gc();
            return;
        }
    }

    // Returns an entry of the open pack, read from the stream when it is not cached
    public static byte[] loadEntry(int i1) {
        // Entry i spans entryOffsets[i] up to entryOffsets[i + 1], so valid indices run from 0 to
        // entryTotal - 2. With offsets {0, 10, 25}, entry 1 is 15 bytes long.
        byte[] bs1 = null;
        if (i1 >= 0 && i1 < entryTotal - 1) {
            int i2;
            if ((i2 = entryOffsets[i1 + 1] - entryOffsets[i1]) == 0) {
                return null;
            }
            if (compressedLevels == null) {
                try {
                    // In streaming mode the pack is read forward only. An entry before streamPosition
                    // is already behind the stream position, so it yields null rather than a
                    // rewind.
                    if (i1 < streamPosition) {
                        return null;
                    }
                    // This is the gap from the current stream position to the wanted entry. With
                    // streamPosition at offset 40 and entry i at offset 100, the loop skips 60 bytes.
                    int i3 = entryOffsets[i1] - entryOffsets[streamPosition];
                    // skip may return fewer bytes than asked, so it is retried until the whole gap
                    // has been passed.
                    for (long l1 = 0L; l1 < i3; l1 += dataStream.skip(i3 - l1)) {}
                    bs1 = new byte[i2];
                    new DataInputStream(dataStream).readFully(bs1);
                    // Recording the next position lets the following call compute its skip
                    // distance relative to this read.
                    streamPosition = i1 + 1;
                } catch (Exception e1) {}
                System.gc();
                return bs1;
            }
            bs1 = compressedLevels[i1];
            return bs1;
        }
        return null;
    }

    private static void startAudioThread() {
        if (soundPlayer == null) {
            soundPlayer = new MidiPlayer();
            soundPlayer.init(soundPlayer, 24);
            Thread thread;
            (thread = new Thread(soundPlayer)).setPriority(10);
            thread.start();
        }
    }

    private static boolean isAudioIdle() {
        // This is false only when a player exists and no track has been requested yet.
        if (soundPlayer != null && currentTrack == -1) {
            return false;
        }
        return true;
    }

    public static void setAudioTrack(int v1) {
        // When sound is enabled, soundPlayer must already exist. currentTrack remembers the last
        // requested track.
        if (soundEnabled && v1 >= 0) {
            currentTrack = v1;
            soundPlayer.requestTrack(v1);
            return;
        }
    }

    private static void stopAudio() {
        if (soundPlayer != null) {
            soundPlayer.requestStop();
        }
    }

    private static void stopAudioThread() {
        stopAudio();
    }

    private static void loadStartup() {
        Sprite.charMap = null;
        Sprite.loadFlags[0] = 0;
        System.gc();
        // The back buffer is larger than the 240 x 304 area that is drawn and cleared.
        backBuffer2 = Image.createImage(264, 308);
        backBufferGraphics = backBuffer2.getGraphics();
        loadResource("/d1", true);
        Sprite.charMap = loadEntry(0);
        splashSprite = new Sprite();
        splashSprite.load(loadEntry(1), 0);
        buttonSprite = new Sprite();
        buttonSprite.load(loadEntry(2), 0);
        buttonSprite.init();
        logoSprite = new Sprite();
        logoSprite.load(loadEntry(5), 0);
        loadStrings(0, loadEntry(3), loadEntry(4));
        closeResource();
    }

    private void startGame() {
        setFullScreenMode(true);
        loadStartup();
        screenState = 1;
        System.currentTimeMillis();
        refreshScreen();
        runTimed(30, 100);
        splashSprite = null;
        System.gc();
        screenState = 2;
        currentPage = 0;
        System.currentTimeMillis();
        refreshScreen();
        runTimed(30, 100);
        currentPage++;
        System.currentTimeMillis();
        refreshScreen();
        runTimed(20, 100);
        logoSprite = null;
        System.gc();
        System.currentTimeMillis();
        screenState = 4;
        loadMainData();
        screenState = 6;
        // The current setting is preselected in the sound menu. Sound stays off until the player's
        // choice sets it again.
        int i1 = soundEnabled ? 1 : 2;
        soundEnabled = false;
        enterMenu(7, i1);
        resetInput(2);
    }

    private void loadMainData() {
        accessRecordStore(false);
        appVersion = ((MIDlet) GloftDIEH.instance).getAppProperty("MIDlet-Version");
        loadProgress = 0;
        loadResource("/d2", true);
        advanceProgress();
        byte[] bs1 = loadEntry(1);
        // Entry 1 holds 256 four-byte values, so it must be at least 1024 bytes; colour 5 is read
        // at byte 20.
        for (int i1 = 0; i1 < 256; i1++) {
            palette[i1] = readInt(bs1, i1 << 2);
        }
        for (int i1 = 0; i1 < 7; i1++) {
            levelChunks[i1] = loadEntry(7 + i1);
        }
        advanceProgress();
        loadStrings(1, loadEntry(3), loadEntry(4));
        // The raw entries are released once loadStrings has been given them.
        freeEntry(3);
        freeEntry(4);
        advanceProgress();
        loadStrings(2, loadEntry(5), loadEntry(6));
        freeEntry(5);
        freeEntry(6);
        // Filled before paint sees them: labels is set only once all five entries are.
        String[] dots = new String[5];
        // These labels hold zero to three dots, followed by one text label.
        dots[0] = "";
        dots[1] = ".";
        dots[2] = "..";
        dots[3] = "...";
        dots[4] = readString(2, 122);
        labels = dots;
        advanceProgress();
        captionSprite = new Sprite();
        captionSprite.load(loadEntry(2), 0);
        captionSprite.init();
        closeResource();
        advanceProgress();
        advanceProgress();
        System.currentTimeMillis();
        System.gc();
        runTimed(4, 100);
    }

    private void advanceProgress() {
        if (loadProgress >= 0) {
            loadProgress++;
            refreshScreen();
        }
    }

    private static void showLoadingScreen(boolean z1, int i1) {
        if (z1) {
            backBufferGraphics.setClip(0, 0, 240, 304);
            backBufferGraphics.setColor(5797564);
            backBufferGraphics.fillRect(0, 0, 240, 304);
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        } else {
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        }
        buttonSprite.setPalette(0);
        drawTabLabels(i1);
    }

    private static void drawLoadProgress() {
        drawProgressBar();
    }

    private static void drawProgressBar() {
        screenGraphics.setClip(0, 0, 240, 304);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 304);
        // The bar half-width is scaled so that progress 72 fills all 240 px. At progress 36 the
        // half-width is 60, giving a bar from x 60 to 180.
        int i1 = 120 * loadProgress / 72;
        screenGraphics.setColor(15003129);
        screenGraphics.fillRect(120 - i1, 245, i1 << 1, 6);
        screenGraphics.setColor(5995903);
        screenGraphics.drawRect(120 - i1, 245, i1 << 1, 6);
        buttonSprite.setPalette(0);
        drawTabLabels(loadProgress);
    }

    private static void enterLevel() {
        categoryIndex = highlightLevel;
        categoryType = selectedLevelType;
        screenState = 15;
        drawDialogPanel(42, -1, 67, 67);
        drawSelectedItem(backBufferGraphics);
        background = null;
        frameCounter2 = 0;
    }

    private static void drawTitle() {
        if (splashSprite == null) {
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 304);
        splashSprite.drawFrame(screenGraphics, 0, 120, 152, 0, 0, 0);
    }

    private static void updateSplash() {
        // After the ending the level has released the menu sprites drawn here.
        if (ensureMenuSprites()) {
            return;
        }
        frameCounter2--;
        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        softKeySprite.drawFrame(screenGraphics, 1, 120, 292, 0, 0, 0);
        if (heldKeys2 != 0) {
            screenState = 6;
            updateLockedLevels();
            enterMenu(0, 1);
            frameCounter2 = 0;
            actionFlag = -1;
            resetInput(2);
        }
        // Blinking prompt
        if (frameCounter2 % 6 != 0) {
            buttonSprite.setPalette(0);
            buttonSprite.drawString(screenGraphics, readString(2, 244), 120, 228, 240, 3);
        }
    }

    private static void drawSplash() {
        if (currentPage == 0) {
            // setColor(int) keeps the low 24 bits, so -1 draws white. -16777216 draws black.
            screenGraphics.setColor(-1);
            screenGraphics.fillRect(0, 0, 240, 304);
            logoSprite.drawFrame(screenGraphics, 0, 120, 152, 0, 0, 0);
            buttonSprite.setPalette(0);
            buttonSprite.drawString(screenGraphics, readString(0, 1), 120, 294, 240, 33);
            return;
        }
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 240, 304);
        buttonSprite.setPalette(0);
        buttonSprite.drawString(screenGraphics, readString(0, 0), 120, 152, 240, 3);
    }

    private static void updateIntroScene() {
        frameCounter2++;
        // The skip key jumps straight to phase 2 at frame 45, which ends the intro within this
        // same call.
        if ((heldKeys2 & 0x10000) != 0) {
            frameCounter2 = 45;
            currentPage = 2;
        }
        if (currentPage == 0) {
            if (frameCounter2 == 1) {
                try {
                    introImage = Image.createImage("/e_1.png");
                    backBufferGraphics.setClip(0, 0, 240, 304);
                    backBufferGraphics.setColor(-16777216);
                    backBufferGraphics.fillRect(0, 0, 240, 304);
                    backBufferGraphics.drawImage(introImage, 120, 60, 17);
                    buttonSprite.drawString(backBufferGraphics, readString(0, 4), 120, 243, 240, 3);
                } catch (Exception e1) {}
            } else if (frameCounter2 == 45) {
                currentPage = 1;
                frameCounter2 = 0;
            }
            screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        } else {
            // Only phase 1 redraws the buffer, so phase 2 keeps showing the phase 1 picture for
            // its 45 frames.
            if (frameCounter2 == 1 && currentPage == 1) {
                try {
                    introImage = Image.createImage("/e_2.png");
                    backBufferGraphics.setClip(0, 0, 240, 304);
                    backBufferGraphics.setColor(-16777216);
                    backBufferGraphics.fillRect(0, 0, 240, 304);
                    backBufferGraphics.drawImage(introImage, 120, 60, 17);
                    buttonSprite.drawString(backBufferGraphics, readString(0, 4 + currentPage), 120, 243, 240, 3);
                } catch (Exception e1) {}
            } else if (frameCounter2 == 45) {
                if (currentPage == 1) {
                    currentPage++;
                    frameCounter2 = 0;
                } else {
                    // Unwinding the whole stack means the intro never returns to a menu under it.
                    while (activeIndex >= 0) {
                        popState();
                    }
                    screenState = 41;
                    frameCounter2 = 0;
                }
            }
            screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        }
        buttonSprite.setPalette(0);
        buttonSprite.drawString(screenGraphics, readString(0, 7), 0, 304, 36);
    }

    private static void pushState() {
        activeIndex++;
        stateStack[activeIndex] = screenState;
        levelHistory[activeIndex] = currentLevel;
        selectionStack[activeIndex] = cursorIndex;
        cursorIndex = 1;
        highlightIndex = -1;
        frameCounter2 = 0;
        if (screenState == 6 || screenState == 17) {
            updateLockedLevels();
        }
    }

    private static void popState() {
        // enterMenu re-checks the restored selection, so an item that became disabled or hidden
        // meanwhile is skipped.
        screenState = stateStack[activeIndex];
        enterMenu(levelHistory[activeIndex], selectionStack[activeIndex]);
        activeIndex--;
        frameCounter2 = 0;
        if (screenState == 6) {
            updateLockedLevels();
        }
        // Returning into state 16 in mode 0 restarts the music for the current level type. Types 3
        // and 4 use track 4 and type 5 uses track 5.
        if (screenState == 16 && difficulty2 == 0) {
            int i1 = -1;
            switch (categoryType) {
                case 3:
                case 4:
                    i1 = 4;
                    break;
                case 5:
                    i1 = 5;
                    break;
                default:
                    break;
            }
            if (i1 >= 0) {
                setAudioTrack(i1);
            }
        }
    }

    private static void openMenu(int i1) {
        pushState();
        enterMenu(i1, 1);
        actionFlag = -1;
    }

    // Menu rows hold an item id in the low 16 bits; 0x10000 marks a disabled item, 0x20000 a hidden one
    private static void enterMenu(int z1, int i1) {
        currentLevel = z1;
        cursorIndex = i1;
        highlightIndex = -1;
        menuCommand = menuDefinitions[z1];
        visibleItemCount = 0;
        selectableItemCount = 0;
        for (int i2 = 1; i2 <= menuCommand.length - 3; i2++) {
            if ((menuCommand[i2] & 0x20000) == 0) {
                visibleItemCount++;
                if ((menuCommand[i2] & 0x10000) == 0) {
                    selectableItemCount++;
                }
            }
        }
        // The skip loop runs only when a selectable item exists. Otherwise it would never find an
        // item clear of 0x30000 and would not end.
        if (selectableItemCount > 0) {
            // A start index that is disabled or hidden moves forward to the next usable item,
            // wrapping back to 1.
            while ((menuCommand[cursorIndex] & 0x30000) != 0) {
                cursorIndex++;
                if (cursorIndex > menuCommand.length - 3) {
                    cursorIndex = 1;
                }
            }
        }
    }

    private static String getMenuLabel(int i1) {
        if (i1 == 11) {
            // Label 11 shows text 11 or 12 depending on the sound setting. Labels 17 and 20 shift
            // by the current page.
            return readString(1, soundEnabled ? i1 : i1 + 1);
        }
        if (i1 == 20) {
            return readString(1, i1 + difficulty);
        }
        if (i1 == 17) {
            return readString(1, i1 + difficulty);
        }
        if (i1 == 2) {
            return readString(1, itemLimit < 2 ? 2 : 3);
        }
        return readString(1, i1);
    }

    private static void drawGradient(Graphics graphics, int i1) {
        for (int i2 = 0; i2 < 16; i2++) {
            // There are 16 passes on the same row: gray rises 15, 31 … 255 while the span narrows.
            // At pass 8 the span is x 60..179 in gray 143. Later passes overdraw the centre, so
            // the line is brightest in the middle.
            int i3 = 15 + (i2 << 4);
            graphics.setColor(i3, i3, i3);
            int i4 = 120 - (i2 * 120 >> 4);
            graphics.drawLine(120 - i4, i1, 120 + i4 - 1, i1);
        }
    }

    private static void drawMenu(Graphics graphics, int i1) {
        graphics.setClip(0, 0, 240, 304);
        // In state 17 the list is centred on i1: five visible items at i1 = 150 start at y 105.
        // Other states draw downward from i1.
        int i2 = i1 - visibleItemCount * 18 / 2;
        if (screenState != 17) {
            i2 = i1;
        }
        if ((menuCommand[0] & 0xffff) != 67) {
            String s1 = getMenuLabel(menuCommand[0] & 0xffff);
            if (screenState == 17) {
                i2 += 5;
                captionSprite.setPalette(0);
                captionSprite.drawString(graphics, s1, 120, i2 - 10, 17);
            } else {
                captionSprite.setPalette(0);
                captionSprite.drawString(graphics, s1, 120, i2 - 10, 17);
            }
        }
        animTicks++;
        int i3 = 1;
        // i3 counts only rows actually drawn, so hidden items leave no gap. Row i3 sits at i2 + i3
        // * 18.
        for (int i4 = 1; i4 <= menuCommand.length - 3; i4++) {
            if (i4 == cursorIndex && cursorSprite != null) {
                // The cursor slides in 32 px per tick: x is -120 at tick 0 and 72 at tick 6. From
                // tick 7 it rests at 120.
                if (animTicks < 7) {
                    cursorSprite.drawFrame(graphics, 29, animTicks * 32 - 120, i2 + 4 + (i3 - 1) * 18, 0, 0, 0);
                } else {
                    cursorSprite.drawFrame(graphics, 29, 120, i2 + 4 + (i3 - 1) * 18, 0, 0, 0);
                }
                captionSprite.setPalette(2);
                String s1 = getMenuLabel(menuCommand[cursorIndex] & 0xffff);
                captionSprite.drawString(graphics, s1, 120, i2 + i3 * 18, 33);
                // (frameCounter2 & 7) < 4 shows the badge on four frames out of every eight.
                if ((menuCommand[cursorIndex] & 0xffff) == 8 && firstRun && (frameCounter2 & 7) < 4) {
                    arrowSprite.drawFrame(graphics, 0, 240 - arrowSprite.moduleWidths[2], i2 + i3 * 18 - 4, 0, 0, 0);
                }
                i3++;
            } else if (i4 == highlightIndex && cursorSprite != null) {
                if (animTicks < 7) {
                    // The cursor of the item just left slides out the opposite way over the same
                    // seven ticks.
                    cursorSprite.drawFrame(graphics, 29, 120 - animTicks * 32, i2 + 4 + (i3 - 1) * 18, 0, 0, 0);
                }
                if (screenState == 17) {
                    captionSprite.setPalette(0);
                } else {
                    captionSprite.setPalette(1);
                }
                String s1 = getMenuLabel(menuCommand[highlightIndex] & 0xffff);
                captionSprite.drawString(graphics, s1, 120, i2 + i3 * 18, 33);
                i3++;
                // Once the slide is over, the old item is drawn as an ordinary row again.
                if (animTicks >= 7) {
                    highlightIndex = -1;
                }
            } else {
                int i5;
                if (((i5 = menuCommand[i4]) & 0x20000) == 0) {
                    if ((i5 & 0xffff) == 8) {
                        captionSprite.setPalette(3);
                    } else if ((i5 & 0x10000) != 0) {
                        if (screenState == 17) {
                            captionSprite.setPalette(0);
                        } else {
                            captionSprite.setPalette(1);
                        }
                    } else if (screenState == 17) {
                        captionSprite.setPalette(0);
                    } else {
                        captionSprite.setPalette(1);
                    }
                    String s1 = getMenuLabel(i5 & 0xffff);
                    captionSprite.drawString(graphics, s1, 120, i2 + i3 * 18, 33);
                    if ((i5 & 0xffff) == 8 && firstRun && (frameCounter2 & 7) < 4) {
                        arrowSprite.drawFrame(graphics, 0, 240 - arrowSprite.moduleWidths[2], i2 + i3 * 18 - 4, 0, 0, 0);
                    }
                    i3++;
                }
            }
        }
    }

    private static void handleMenuInput() {
        if (selectableItemCount > 0) {
            // Up and down wrap around the list and skip disabled or hidden rows. The
            // selectableItemCount guard keeps these loops from spinning on a list with none.
            if ((heldKeys2 & 0x404) != 0) {
                highlightIndex = cursorIndex;
                animTicks = 0;
                do {
                    cursorIndex--;
                    if (cursorIndex <= 0) {
                        cursorIndex = menuCommand.length - 3;
                    }
                } while ((menuCommand[cursorIndex] & 0x30000) != 0);
            } else if ((heldKeys2 & 0x900) != 0) {
                highlightIndex = cursorIndex;
                animTicks = 0;
                do {
                    cursorIndex++;
                    if (cursorIndex > menuCommand.length - 3) {
                        cursorIndex = 1;
                    }
                } while ((menuCommand[cursorIndex] & 0x30000) != 0);
            }
        }
        if ((heldKeys2 & 0x8000) != 0) {
            if (menuCommand[menuCommand.length - 2] != 67) {
                selectMenuItem(menuCommand[menuCommand.length - 2]);
            }
        } else if ((heldKeys2 & 0x10000) != 0) {
            if (menuCommand[menuCommand.length - 1] != 67) {
                selectMenuItem(menuCommand[menuCommand.length - 1]);
            }
        } else if ((heldKeys2 & 0x4020) != 0 && selectableItemCount > 0) {
            selectMenuItem(menuCommand[cursorIndex]);
        }
        // A frame with any other key resets the sequence. Frames with no key keep the progress
        // made so far.
        if ((heldKeys2 & cheatKeySequence[cheatProgress]) != 0) {
            cheatProgress++;
            // After the last key everything is unlocked and the sequence starts over.
            if (cheatProgress == cheatKeySequence.length) {
                toggleHardMode();
                cheatProgress = 0;
                return;
            }
        } else if (heldKeys2 != 0) {
            cheatProgress = 0;
        }
    }

    private static void selectMenuItem(int i1) {
        if ((i1 & 0x10000) != 0) {
            return;
        }
        int i2;
        switch (i2 = i1 & 0xffff) {
            case 0:
            case 50:
                openMenu(0);
                return;
            case 1:
                pushState();
                highlightLevel = categoryIndex;
                // The highest page is (columnLimit - 1) / 13. For example, 27 gives page 2, and
                // 0 still gives page 0 because Java division truncates.
                while (difficulty > (columnLimit - 1) / 13) {
                    difficulty--;
                }
                // The preselected level is lowered until it is one the player has unlocked.
                while (highlightLevel >= itemLimit) {
                    difficulty = 0;
                    highlightLevel--;
                }
                selectedLevelType = categoryTable[highlightLevel];
                screenState = 33;
                frameCounter2 = 0;
                return;
            case 2:
                pushState();
                if (itemLimit < 2) {
                    bonusIndex = -1;
                    screenState = 33;
                    frameCounter2 = 0;
                } else {
                    screenState = 12;
                    // Levels 0..6 are listed in menu 9 and levels 7..12 in menu 10, one row each
                    // starting at row 1. Level 9 is therefore menu 10, row 3.
                    enterMenu(categoryIndex < 7 ? 9 : 10, (categoryIndex < 7 ? categoryIndex : categoryIndex - 7) + 1);
                }
                highlightLevel = categoryIndex;
                selectedLevelType = categoryType;
                return;
            case 4:
                openMenu(1);
                return;
            case 5:
                openMenu(2);
                return;
            case 6:
                pushState();
                screenState = 7;
                return;
            case 7:
                pushState();
                screenState = 9;
                introPhase = 1;
                currentPage = 0;
                return;
            case 8:
                pushState();
                stopAudio();
                releaseResources(true);
                background = null;
                PromoScreen.open(readString(2, 122));
                if (firstRun) {
                    firstRun = false;
                    accessRecordStore(true);
                }
                screenState = 34;
                return;
            case 9:
                pushState();
                initScrollList();
                return;
            case 10:
                openMenu(6);
                cursorIndex = 2;
                highlightIndex = -1;
                return;
            case 11:
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopAudio();
                    return;
                }
                frameCounter2 = 0;
                return;
            case 20:
                // This cycles the page through 0..2, skipping pages beyond the last filled one.
                // Page 0 always qualifies, so the loop ends.
                do {
                    difficulty++;
                    difficulty %= 3;
                } while (difficulty > (columnLimit - 1) / 13);
                frameCounter2 = 0;
                return;
            case 25:
                openMenu(11);
                return;
            case 26:
                pushState();
                startScenario(26);
                stopAudioThread();
                startAudioThread();
                return;
            case 27:
                pushState();
                startScenario(27);
                stopAudioThread();
                startAudioThread();
                return;
            case 28:
                pushState();
                startScenario(28);
                stopAudioThread();
                startAudioThread();
                return;
            case 30:
                resetInput(2);
                actionFlag = -1;
                redrawFlags = -1;
                // This replaces the stored value with its difference from the current time.
                elapsedMillis = System.currentTimeMillis() - elapsedMillis;
                popState();
                return;
            case 31:
                openMenu(5);
                cursorIndex = 2;
                highlightIndex = -1;
                return;
            case 32:
                stopAudio();
                if (screenState == 16) {
                    pushState();
                    // The game state is kept so the menu shown as state 17 can return to it.
                    dataOffset = screenState;
                    screenState = 17;
                    enterMenu(4, 2);
                    actionFlag = -1;
                    return;
                }
                openMenu(4);
                cursorIndex = 2;
                highlightIndex = -1;
                return;
            case 34:
                screenState = 0;
                return;
            case 35:
            case 38:
            case 45:
                if (screenState == 17) {
                    System.out.println("case MI_BACK ");
                    resetInput(2);
                    actionFlag = -1;
                    redrawFlags = -1;
                    elapsedMillis = System.currentTimeMillis() - elapsedMillis;
                }
                popState();
                return;
            case 37:
                endCutscene();
                releaseResources(true);
                while (activeIndex >= 0) {
                    popState();
                }
                resetInput(2);
                showTimedMessage(readString(2, 124), 0L, screenState);
                return;
            case 40:
                resetInput(2);
                // Two pops leave both the pause menu and the menu beneath it before the level
                // restarts.
                popState();
                popState();
                applyResetFlags(255);
                deathCount++;
                return;
            case 41:
                popState();
                return;
            case 43:
            case 44:
                // soundEnabled is set first, so setAudioTrack(0) is silent when the player chose no
                // sound.
                soundEnabled = i2 == 43;
                setAudioTrack(0);
                screenState = 42;
                frameCounter2 = 0;
                currentPage = 0;
                break;
            case 46:
                if (selectableItemCount > 0) {
                    selectMenuItem(menuCommand[cursorIndex]);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Hides the menu entries of levels that are not unlocked yet
    private static void updateLockedLevels() {
        // The menu 0 entry at row 1 is shown only once at least two levels are unlocked.
        if (itemLimit <= 1) {
            menuDefinitions[0][1] |= 0x20000;
        } else {
            menuDefinitions[0][1] &= ~0x20000;
        }
        for (int i1 = 0; i1 < 13; i1++) {
            if (i1 < itemLimit) {
                if (i1 < 7) {
                    menuDefinitions[9][i1 + 1] &= ~0x20000;
                } else {
                    menuDefinitions[10][i1 - 7 + 1] &= ~0x20000;
                }
            } else if (i1 < 7) {
                menuDefinitions[9][i1 + 1] |= 0x20000;
            } else {
                menuDefinitions[10][i1 - 7 + 1] |= 0x20000;
            }
        }
    }

    // Switches to the loading state when a menu sprite is missing
    private static boolean ensureMenuSprites() {
        if (softKeySprite != null && cursorSprite != null && arrowSprite != null) {
            return false;
        }
        frameCounter = screenState;
        // Progress at 5 or 6 is kept. Any other value restarts the loading count, and
        // frameCounter records where to return.
        if (loadProgress != 6 && loadProgress != 5) {
            loadProgress = 0;
        }
        screenState = 36;
        // True means the state was switched to loading this frame.
        return true;
    }

  private final static void updateMenu()
  {
    drawLoadProgress();
    
    switch (loadProgress) {
      case 7:
        if (iconSprite != null) {
          iconSprite = null;
        }
        if (sprites != null) {
          // Assumes sprites holds at least 31 entries.
          for (int i = 0; i < 31; i++) {
            if (sprites[i] != null) {
              sprites[i] = null;
            }
          }
          System.gc();
        }
        sprites = null;
        break;
      case 16:
        loadResource("/s5",true);
        break;
        
      case 26:
        softKeySprite = new Sprite();
        softKeySprite.load(loadEntry(0),0);
        break;
        
      case 31:
        arrowSprite = new Sprite();
        arrowSprite.load(loadEntry(2),0);
        break;
        
      case 36:
        cursorSprite = new Sprite();
        cursorSprite.load(loadEntry(1),0);
        loadBackgroundImage();
        break;

      case 41:
        closeResource();
        startAudioThread();
        break;
        
      case 46:
        backBufferGraphics.setClip(0,0,240,304);
        backBufferGraphics.drawImage(background,120,152,3);
        break;
        
      case 51:
        System.gc();
        break;

      case 52:
        softKeySprite.buildImages(0,0,-1,-1);
        softKeySprite.release();
        System.gc();
        break;

      case 56:
        cursorSprite.buildImages(0,0,-1,-1);
        cursorSprite.release();
        System.gc();
        break;

      case 58:
        captionSprite.buildImages(0,0,-1,-1);
        break;
        
      case 66:
        buttonSprite.buildImages(0,0,-1,-1);
        break;
 
      case 76:
        // The last step hands control to the screen saved in frameCounter and restarts its frame
        // count.
        screenState = frameCounter;
	frameCounter2 = 0;
        break;
    }
    
  
    // One step per call. Step numbers without a case only advance the counter, which spreads the
    // loading over frames.
    loadProgress++;
  }

  private final static void runIntroStep()
  {
    screenGraphics.setClip(0,0,240,304);

    if (actionFlag != 0) paintLoadingScreen();

    buttonSprite.setPalette(0);
    drawTabLabels(loadProgress);
    
    // progress bar
    int progress = loadProgress*120/12;
    screenGraphics.setColor(0xE4EDF9);
    screenGraphics.fillRect(120-progress,245,2*progress,6);
    
    // A pending redraw consumes this call. The background is repainted and loadProgress does not
    // advance, so the step runs on the next call.
    if (actionFlag != 0) {
      actionFlag = 0;
      return;
    }

    switch (loadProgress) {
      
      case 7:
	releaseResources(false);
	break;

      case 8:
        loadResource("/s5",true);
        break;
        
      case 9:
        cursorSprite = new Sprite();
        cursorSprite.load(loadEntry(1),0);
        loadBackgroundImage();
        closeResource();
        break;
        
      case 10:
        cursorSprite.buildImages(0,0,-1,-1);
        cursorSprite.release();
        System.gc();
        break;

      case 11:
        captionSprite.buildImages(0,0,-1,-1); 
        break;

      case 12:
        buttonSprite.buildImages(0,0,-1,-1);
        break;
 
      case 20:
        screenState = frameCounter;
	frameCounter2 = 0;
        break;
    }

    loadProgress++;
  }

  private final static void drawTitleFrame()
  {
    frameCounter2++;

    if (ensureMenuSprites())
      return;

    if ((!isAudioIdle()) && needsMusicStart) {
      setAudioTrack(0);
      needsMusicStart = false;
    }
    
    // draw background and footer
    backBufferGraphics.setClip(0,0,240,304);
    screenGraphics.setClip(0,0,240,304);
    // Static parts are drawn into the back buffer only on the first frame of this screen and are
    // copied to the screen every frame.
    if (frameCounter2==1) {
      backBufferGraphics.drawImage(background,120,152,3);
      if (currentLevel == 7) 
        softKeySprite.drawFrame(backBufferGraphics,0,120,101,0,0,0);
      else
        softKeySprite.drawFrame(backBufferGraphics,0,120,5,0,0,0);
    }
    
    if (currentLevel == 7) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0,0,240,304); // just clear screen
    } else {
      screenGraphics.drawImage(backBuffer2,0,0,Graphics.TOP | Graphics.LEFT);
      softKeySprite.drawFrame(screenGraphics,1,120,292,0,0,0);
    }
    // The last two entries of currentMenu are the string indexes for the right and left footer
    // labels.
    drawFooterText(screenGraphics,menuCommand[menuCommand.length-2], menuCommand[menuCommand.length-1]);
    drawMenu(screenGraphics,160);
    
    handleMenuInput();
  }

  private final static void toggleHardMode()
  {
    if (dirty) {
      // Switches between 1 level (1 of 1) and 13 levels (limit 40). The category is reset and the
      // result is written to the record store.
      dirty = false;
      itemLimit = 1;
      columnLimit = 1;
      firstRun = true;
    } else { 
      dirty = true;
      itemLimit = 13;
      columnLimit = 40;
    }
    categoryIndex = 0;
    categoryType = categoryTable[categoryIndex];
    difficulty = 0;
    updateLockedLevels();
    accessRecordStore(true);
    System.gc();
  }

  private final static void updateLevelSelect()
  {
    if (!isAudioIdle() && needsMusicStart) {
      setAudioTrack(0);
      needsMusicStart = false;
    }

    frameCounter2++;
    if (frameCounter2==1) {
      backBufferGraphics.drawImage(background,120,152,3);
      captionSprite.setPalette(0);
      captionSprite.drawString(backBufferGraphics,readString(2,0),120,18,240,Graphics.VCENTER|Graphics.HCENTER);
      if (highlightLevel<0) highlightLevel=0;
      // Clamps to the valid range. If levelCount were 0, this would leave selectedIndex at -1.
      if (highlightLevel>itemLimit-1) highlightLevel=itemLimit-1;
      if (ensureMenuSprites())
        return;
    }
    
    if (frameCounter2==1 || actionFlag != 0) {
      actionFlag = 0;
    }

    if ((heldKeys2 & 0x14020) != 0 && itemLimit > highlightLevel) {
      pushState();
      bonusIndex = -1;
      drawSelectedItem(backBufferGraphics);
      enterLevel();
      return;
    }
        
    if ((heldKeys2 & 0x8000)!= 0) {
      while (activeIndex>=0) popState();
      showTimedMessage(readString(2,124),0L,screenState);
      resetInput(2);
      actionFlag = -1;
      return;
    }

    
    if ((heldKeys2 & 0x404)!= 0) {
      boolean turn2 = false;
      // Levels are shown 7 per page. Moving up from index 0 or 7 crosses a page, so the page is
      // rebuilt. This is tested before the index changes.
      if (itemLimit>7 && (highlightLevel==7 || highlightLevel==0)) 
        turn2 = true;
      // Adding levelCount-1 and taking the modulus steps back one with wraparound and never goes
      // negative, e.g. 0 with 13 levels becomes 12. This requires levelCount > 0, and
      // categoryTable limits it to at most 13.
      highlightLevel += itemLimit-1;
      highlightLevel %= itemLimit;
      selectedLevelType = categoryTable[highlightLevel];
      
      highlightIndex = cursorIndex;
      animTicks = 0;
      
      // cursorIndex is the 1-based row within the current page, e.g. index 9 gives row 3.
      if (highlightLevel<7) 
        cursorIndex = highlightLevel;
      else 
        cursorIndex = highlightLevel-7;
      cursorIndex++;
      
      // switched to the other page
      if (turn2) {
        highlightIndex = -1;
        enterMenu(19-currentLevel,cursorIndex);
      }
      actionFlag = 0xFFFFFF;
    } else if ((heldKeys2 & 0x900)!= 0) {
      boolean turn;
      turn = false;
      // Moving down from index 6 or from the last level crosses to the other page.
      if (itemLimit > 7 && (highlightLevel==6 || highlightLevel==itemLimit-1))
	turn = true;
      highlightLevel ++;
      highlightLevel %= itemLimit;
      selectedLevelType = categoryTable[highlightLevel];
      
      highlightIndex = cursorIndex;
      animTicks = 0;
      if (highlightLevel<7) 
        cursorIndex = highlightLevel;
      else 
        cursorIndex = highlightLevel-7;
	
      cursorIndex++;
      if (turn) {
	highlightIndex = -1;
	enterMenu(19-currentLevel,cursorIndex);
      }	
      actionFlag = 0xFFFFFF;
    }
    
    screenGraphics.drawImage(backBuffer2,0,0,Graphics.TOP | Graphics.LEFT);

    if (itemLimit > 7) {
      buttonSprite.setPalette(0);
      if (highlightLevel < 7)
	buttonSprite.drawString(screenGraphics,"1/2",120,302,Graphics.BOTTOM | Graphics.HCENTER);
      else
	buttonSprite.drawString(screenGraphics,"2/2",120,302,Graphics.BOTTOM | Graphics.HCENTER);
    }
    
    drawMenu(screenGraphics,70);
    drawFooterText(screenGraphics,45,46);
  }


  private final static void updateHelpScreen()
  {
    frameCounter2++;

    if (frameCounter2==1) {
      if (highlightLevel<0) highlightLevel=0;
      if (highlightLevel>itemLimit-1) highlightLevel=itemLimit-1;
      
      drawDialogPanel(1,-1,50,48);
    }
    
    if (frameCounter2==1 || actionFlag != 0) {
      actionFlag = 0;                        
    }

    drawBackdrop();
    
    if ((heldKeys2 & 0x14020)!= 0) {
      pushState();
      bonusIndex = -1;
      enterLevel();
      return;
    }
    
    if ((heldKeys2 & 0x8000)!= 0) {
      while (activeIndex>=0) popState();
      showTimedMessage(readString(2,124),0L,screenState);
      resetInput(2);
      actionFlag = -1;
      return;
    }
  }

  private final static void drawFooterText(Graphics g, int index, int index2)
  {
    buttonSprite.setPalette(0);
    buttonSprite.drawString(g,readString(1,index2),2,303,Graphics.BOTTOM | Graphics.LEFT);
    // Index 67 leaves the right footer label empty.
    if (index != 67)
      buttonSprite.drawString(g,readString(1,index),238,303,Graphics.BOTTOM | Graphics.RIGHT);
  }

  private final static void drawLabel(int x, int y, int index)
  {
    backBufferGraphics.setClip(0,0,240,304);
    buttonSprite.setPalette(0);
    buttonSprite.drawString(backBufferGraphics,readString(2,index),x+42,y-10,Graphics.TOP | Graphics.HCENTER);
  }

  private final static void drawDialogPanel(int labelIndex, int labelIndex2,
                                             int buttonIndex1, int buttonIndex2)
  {
    backBufferGraphics.setClip(0,0,240,304);
    // clear screen and draw panel
    backBufferGraphics.drawImage(background,120,152,3);
    backBufferGraphics.setColor(0x7B93C8);
    backBufferGraphics.fillRect(7,80,224,140);
    backBufferGraphics.setColor(0xFFFFFF);
    backBufferGraphics.drawRect(7,80,224,140);

    if (screenState == 7)
      drawLabel(8,40,labelIndex2);
    else if (screenState == 12 || screenState == 33 || screenState == 15)
      drawLabel(8,35,labelIndex2);
    else if (screenState == 19)
      drawLabel(8,35,labelIndex2);
    else if (screenState == 29)
      drawLabel(8,70,labelIndex2);
    else
      drawLabel(8,35,labelIndex2);
         
    cursorSprite.drawFrame(backBufferGraphics,30,120,55,0,0,0);
    captionSprite.setPalette(0);
    captionSprite.drawString(backBufferGraphics,readString(2,labelIndex),120,18,240,Graphics.VCENTER|Graphics.HCENTER);
    drawFooterText(backBufferGraphics,buttonIndex1,buttonIndex2);
  }
  
  private final static void drawBackdrop()
  {
    screenGraphics.setClip(0,0,240,304);
    screenGraphics.drawImage(backBuffer2,0,0,Graphics.TOP | Graphics.LEFT);
    drawSelectedItem(screenGraphics);
  }

  private final static void drawSelectedItem(Graphics g)
  {
    g.setClip(0,0,240,304);
    buttonSprite.setPalette(0);
    
    // Item text strings start at index 16 and are offset by selectedIndex.
    buttonSprite.drawString(g,readString(2,16+highlightLevel),120,138,224,Graphics.VCENTER|Graphics.HCENTER);
    if (highlightLevel<itemLimit) {
       
      captionSprite.setPalette(2);
      captionSprite.drawString(backBufferGraphics,readString(2,3+categoryIndex),120,62,Graphics.TOP | Graphics.HCENTER);
      
      buttonSprite.drawString(g,getMenuLabel(17),120,105,Graphics.TOP | Graphics.HCENTER);
      
    } else {
      buttonSprite.setPalette(2);
      captionSprite.drawString(backBufferGraphics,readString(2,3+categoryIndex),26,62,Graphics.TOP|Graphics.LEFT);
      {
        captionSprite.setPalette(0);
        captionSprite.drawString(g,readString(2,3+highlightLevel),120,96,Graphics.VCENTER|Graphics.HCENTER);
        
      }
    }
  }

  private final static void drawTabLabels(int bonus)
  {
    if (labels != null) {
        buttonSprite.drawString(screenGraphics,labels[4],120,243,Graphics.BOTTOM | Graphics.HCENTER);
        // labels[4] is fixed and labels[0..3] cycle with the step number, so labels needs at least
        // 5 entries.
        buttonSprite.drawString(screenGraphics,labels[bonus%4],120+(Sprite.measuredWidth>>1),243,Graphics.BOTTOM | Graphics.LEFT);
    }
  }

  
  // load menu background image
  private final static void loadBackgroundImage()
  {
    // Loaded once and kept across screens. If decoding fails the exception is dropped, background
    // stays null, and the next call tries again.
    if (background!=null) {
      return;
    }
    byte[] data = loadEntry(3);
    try {
      background = Image.createImage(data,0,data.length);
    } catch (Exception ex) {  }
    System.gc();
  }

  private final static void updatePageView()
  {
    frameCounter2++;

    if ((heldKeys2 & 0x8000)!= 0) { 
      popState();
      actionFlag = -1;
      return;
    }

    if ((heldKeys2 & 0x10000)!= 0) { 
      currentPage++;
      // Pages run 0..introPhase. Forward adds 1 with wraparound.
      currentPage %= introPhase+1;
      // Setting frameCounter2 to 1 makes the block below redraw the new page into the back buffer.
      frameCounter2 = 1;
    } else if ((heldKeys2 & 0x2040)!= 0) { 
      currentPage++;
      currentPage %= introPhase+1;
      frameCounter2 = 1;
    } else if ((heldKeys2 & 0x1010)!= 0) { 
      // Adding introPhase modulo introPhase+1 steps back one page, e.g. with introPhase 1, page 0
      // goes to 1.
      currentPage += introPhase;
      currentPage %= introPhase+1;
      frameCounter2 = 1;
    }
    
    if (frameCounter2==1) {
      backBufferGraphics.setClip(0,0,240,304);
      backBufferGraphics.setColor(0x000000);
      backBufferGraphics.fillRect(0,0,240,304);
      
      buttonSprite.setPalette(0);
      buttonSprite.drawString(backBufferGraphics,readString(2,126+currentPage),120,152,240,Graphics.VCENTER|Graphics.HCENTER);
      
      // page number
      backBufferGraphics.setColor(0);
      backBufferGraphics.fillRect(100,294,41,10);
      
      buttonSprite.setPalette(0);
      buttonSprite.drawString(backBufferGraphics,(currentPage+1)+" / "+(introPhase+1),
		       120,302,Graphics.BOTTOM | Graphics.HCENTER);
      drawFooterText(backBufferGraphics,45,67);

      buttonSprite.setPalette(0);
      if (currentPage != introPhase)
	buttonSprite.drawString(backBufferGraphics,"a",2,303,Graphics.BOTTOM | Graphics.LEFT);
      else
	buttonSprite.drawString(backBufferGraphics,"b",2,303,Graphics.BOTTOM | Graphics.LEFT);
    }
    screenGraphics.drawImage(backBuffer2,0,0,20);
  }

  private final static void initScrollList()
  {
    // set up initial text
    rowOffsets = new int[115];
    int offset = 0;
    for (int i=0; i<115; i++) {
      rowOffsets[i] = -1;
      String str = readString(2,129+i);
      // An empty line leaves a 12-pixel gap, '*' leaves 48 and '-' leaves 4. None of them is
      // drawn, so their rowOffsets entry stays -1.
      if (str.length() == 0) offset += 12;
      else if (str.charAt(0) == '*') offset += 48;
      else if (str.charAt(0) == '-') offset += 4;
      else {
        rowOffsets[i] = offset;
        offset += 12;
      }
    }
    // set up scrolling list

    listHeight = offset + 100;
    // For example, an offset total of 1234 gives 1334, which becomes 1328.
    listHeight &= ~0xF; // round down to a multiple of 16

    scrollPixels = 0;
    lastRow = -1;
    rowCursor = 0;
    scrollSpeed = 2<<8;
    frameCounter2 = 0;
    actionFlag = -1;
    screenState = 10;
    
    // Clears 24 pixels wider and 4 taller than the screen.
    backBufferGraphics.setClip(0,0,240+24,304+4);
    backBufferGraphics.setColor(0x000000);
    backBufferGraphics.fillRect(0,0,240+24,304+4);
  }

  private final static void updateScrollList()
  {
    frameCounter2++;

    if ((heldKeys2 & 0x8000)!= 0) { 
      rowOffsets = null; 
      popState();
      backBufferGraphics.setClip(0,0,240,304);
      backBufferGraphics.setColor(0x000000);
      backBufferGraphics.fillRect(0,0,240,304);
      return;
    }
    
    if (actionFlag != 0) {
      actionFlag = 0;

      screenGraphics.setClip(0,0,240,304);
      screenGraphics.setColor(0x000000);
      screenGraphics.fillRect(0,0,240,304);
      
      drawGradient(screenGraphics,11);
      drawGradient(screenGraphics,292);
      
      drawFooterText(screenGraphics,45,67);
    }

    int speed;
    if ((heldKeys & 0x900) != 0)
      speed = 8<<8;
    else if ((heldKeys & 0x404) != 0)
      speed = 0;
    else speed = scrollSpeed;

    // smooth scrolling
    scrollSpeed = (3*scrollSpeed + speed)/4;

    // scrollSpeed is fixed point with 8 fraction bits, so 2<<8 is 2 pixels per frame. At most 8<<8
    // is reached, so the list moves at most one 8-pixel row per frame and no row of the ring
    // buffer is skipped.
    scrollPixels += scrollSpeed >> 8; 
    if (scrollPixels >= listHeight) {
      // Wraps to the top. Clearing lastRow forces row 0 to be redrawn even if the previous row
      // number was also 0.
      lastRow = -1;
      scrollPixels = 0;
    }
    int row = scrollPixels / 8;
      // current row
    int sub = scrollPixels % 8; 
      // offset to next row
    
    // update one row of pixels
    if (row != lastRow) {
      lastRow = row;
      rowCursor++;
      // rowCursor cycles 1..35,0. The freshly exposed row is written into slot rowCursor-1, which
      // wraps to the last slot (280) when rowCursor is 0.
      if (rowCursor == 36) rowCursor = 0;
      int y = (rowCursor-1)*8;
      if (y < 0) y += 36*8;
      backBufferGraphics.setClip(0,y,240,8);
      backBufferGraphics.setColor(0x000000);
      backBufferGraphics.fillRect(0,y,240,8);
    
      int r0 = row*8;
      int r3 = 0;
      for (int r=0; r<115; r++) {
        int p;
        if ((p=rowOffsets[r])>=0 && p+12>=r0) {
          // Offsets only increase, so the first line starting below this 8-pixel row ends the
          // search. Lines up to 12 pixels above it are still drawn because they overlap it.
          if (p > r0+8) break;
          String str = (r==1) ? readString(2,129+r)+appVersion :
            readString(2,129+r);
          buttonSprite.setPalette(0);
	  buttonSprite.drawString(backBufferGraphics,str,120,y+p-r0,Graphics.TOP | Graphics.HCENTER);
        }
      }
    }
    
    int rowCursorPixel = rowCursor * 8;
    // copy the ring buffer onto the screen in two parts
    int a = (36*8-rowCursorPixel);
    int b = (a-sub);
    if (b > 0) {
      // 280 (312-32) is the visible text band starting at y=12, and it must not exceed the
      // 288-pixel ring.
      if (b > 312-32) b=312-32;
      screenGraphics.setClip(0,12,240,b);
      screenGraphics.drawImage(backBuffer2,0,12-sub-rowCursorPixel,
				 Graphics.TOP | Graphics.LEFT);
    }

    if (b < 312-32) {
      screenGraphics.setClip(0,12+b,240,312-32-b);
      screenGraphics.drawImage(backBuffer2,0,12+b,
				 Graphics.TOP | Graphics.LEFT);
    }

    screenGraphics.setClip(0,0,240,304);
  }
  
  private final static void releaseResources(boolean releaseAll)
  {
    softKeySprite = null;
    cursorSprite = null;
    arrowSprite = null;
    buttonSprite.reset(-1,0,-1);
    captionSprite.reset(-1,0,-1);
    captionSprite.reset(3,0,-1);
    captionSprite.reset(2,0,-1);
    releaseLevel();
    if (releaseAll) {
      sprites = null;
      stopAudio();
      stopAudioThread();
    } else {
      // A partial release keeps sprites[0], player and camera. Only a full release also stops
      // audio and its thread.
      for (int i=1; i<31; i++)
        sprites[i] = null;
    }
    
    System.gc();
    
    clearLevel();

    clearMap();

    activeActors = null;
    archerUnits = null;
    actors = null;
    layers = null;
    listF = null;
    listI = null;
    listJ = null;
    bossUnits = null;
    actorRefs = null;
    cannonUnits = null;
    listM = null;
    effectUnits = null;

    // Static references on Actor are cleared too, otherwise they would keep the released level
    // objects reachable after System.gc().
    Actor.finalBoss = null;
    Actor.rearTarget = null;
    Actor.frontTarget = null;

    enemyUnit = null;
    if (releaseAll) {
      player = null;
      Actor.player = null;
      Actor.camera = null;
      camera = null;
    }
    
    System.gc();
  }

  // Frees the map data that clearLevel leaves: the tileset sprite (iconSprite) and the light
  // masks of the dark level 6.
  private final static void clearMap()
  {
    iconSprite = null;
    unloadLightmaps();
  }

  private final static void updateGameLoop()
  {
    // Difficulties 3, 4 and 5 get a taller play area (283 instead of 259).
    if (categoryType==3 || categoryType == 4 || categoryType == 5) {
      screenWidth = 240;
      screenHeight = 283;
    } else { 
      screenWidth = 240;
      screenHeight = 259;
    }

    if (difficulty2 == 0 && (heldKeys2 & 0x8000)!=0) {
      pushState();
      // The interrupted screen is saved in exitCode so the menu can return to it.
      dataOffset = screenState;
      if (isAudioIdle())
        stopAudio();
        
      screenState = 17;
      enterMenu(3,1);
      actionFlag = -1;
      // Stores the current time minus the previous value of elapsedMillis.
      elapsedMillis = System.currentTimeMillis()-elapsedMillis;
      return;
    }
      
    updateFrame();
    // updateFrame may switch screens, and the rest only applies while screenState stays 16.
    if (screenState != 16) return;
    updateCamera(true);
    drawWorld();

    // Draw screen - if not in cinematic mode, draw map + sprites
    if (cinematicMode && !allowSpecial) paintBars();
    else drawOverlay();
    updateActors();
    if (clearScreenPending) {  
      clearScreenPending = false;
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0,0,240,304);
      redrawFlags = -1;
    }

    // Kinds 100 and 123 end the run at state 6. Other kinds end it at state 2 once finished. This
    // does not apply in category 12 while the focus sprite is in state 2.
    if ((((player.kind == 100 || 
          player.kind == 123) &&
         difficulty2 == 0 && player.state == 0x06) ||
        (player.kind != 100 && 
         player.kind != 123 &&
         difficulty2 == 0 && 
        player.state == 0x02 && player.isFinished())) &&
        ! (categoryIndex == 12 && Actor.finalBoss!= null && 
           Actor.finalBoss.state == 2)) {
      // difficulty2 latches at 1, so track 6 starts only once and the pause key check above is
      // skipped from then on.
      difficulty2 = 1;
      stopAudio();
      setAudioTrack(6);
    }

    if (difficulty2 == 1) {
      screenGraphics.setClip(0,0,240,304);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0,242,240,62);
      screenGraphics.setColor(0x777777);
      screenGraphics.drawLine(0,243,240,243);
      screenGraphics.setColor(0xFFFFFF);
      screenGraphics.drawLine(0,244,240,244);

      captionSprite.setPalette(0);
      captionSprite.drawString(screenGraphics,readString(2,125),120,274,240,Graphics.VCENTER|Graphics.HCENTER);

      drawFooterText(screenGraphics,32,51);
      if ((heldKeys2 & 0x8000)!=0) {
	selectMenuItem(32);
	return;
      }

      // Any key in 0x10000 retries the level: it counts a death, rebuilds lists and script, and
      // forces a full redraw.
      if ((heldKeys2 & 0x10000)!=0) {
	deathCount++;
        clearLists();
	loadScript();
	applyResetFlags(0x4);
	redrawFlags = -1;
      }
      return;
    }
  }

    private static void renderFrame() {
        ++frameCounter2;
        // Only menu 16 prerenders into the back buffer, with menuCursor -1 so no item is
        // highlighted; the real cursor is restored straight after.
        if (frameCounter2 == 1 && dataOffset == 16) {
            System.gc();
            backBufferGraphics.setClip(0, 0, 240, 304);
            backBufferGraphics.setColor(5797564);
            backBufferGraphics.fillRect(0, 0, 240, 304);
            int savedCursor = cursorIndex;
            cursorIndex = -1;
            drawMenu(backBufferGraphics, 147);
            cursorIndex = savedCursor;
            actionFlag = 0;
        }

        // Menus 23 to 25 redraw the whole menu on black every frame instead of copying the back
        // buffer.
        if (dataOffset != 23 && dataOffset != 24 && dataOffset != 25) {
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.drawImage(backBuffer2, 0, 0, 0);
            // The last two entries of menuLayout are the footer arguments, not menu items.
            drawFooterText(screenGraphics, menuCommand[menuCommand.length - 2], menuCommand[menuCommand.length - 1]);
            // The caption centres the list on y 147, e.g. 4 items with cursor 1 give 147 - 36 + 18
            // = 129, plus 5 when the first entry is not 67.
            int captionY = 147 - 18 * visibleItemCount / 2 + 18 * cursorIndex;
            if ((menuCommand[0] & '\uffff') != 67) {
                captionY += 5;
            }

            ++animTicks;
            captionSprite.setPalette(3);
            captionSprite.drawString(screenGraphics, getMenuLabel(menuCommand[cursorIndex] & '\uffff'), 120, captionY, 33);
        } else {
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 304);
            drawFooterText(screenGraphics, menuCommand[menuCommand.length - 2], menuCommand[menuCommand.length - 1]);
            int captionY = 147 - 18 * visibleItemCount / 2 + 18 * cursorIndex;
            if ((menuCommand[0] & '\uffff') != 67) {
                captionY += 5;
            }

            int savedCursor = cursorIndex;
            highlightIndex = -1;
            cursorIndex = -1;
            drawMenu(screenGraphics, 147);
            cursorIndex = savedCursor;
            captionSprite.setPalette(3);
            captionSprite.drawString(screenGraphics, getMenuLabel(menuCommand[cursorIndex] & '\uffff'), 120, captionY, 33);
        }

        handleMenuInput();
        // Entering state 16 clears the slot selection and requests a full redraw.
        if (screenState == 16) {
            hoverSlot = -1;
            anchorSlot = -1;
            redrawFlags = -1;
            actionFlag = -1;
        }

    }

    private static void updateDialog() {
        ++frameCounter2;
        screenGraphics.setClip(0, 0, 240, 304);
        if (frameCounter2 == 1 || actionFlag != 0) {
            if (frameCounter2 == 1) {
                backBufferGraphics.setColor(8098760);
                backBufferGraphics.fillRect(8, 81, 222, 138);
                ++textX;
                messageText = messageLines[textX];
                textWidth = 0;
                textHeight = 0;

                // Every word of the page adds three frames to its reveal time
                int pos = textWidth;
                while (pos < messageText.length()) {
                    while (pos < messageText.length() && (messageText.charAt(pos) == ' ' || messageText.charAt(pos) == '.' || messageText.charAt(pos) == ',')) {
                        ++pos;
                    }

                    while (pos < messageText.length() && messageText.charAt(pos) != ' ' && messageText.charAt(pos) != '.' && messageText.charAt(pos) != ',') {
                        ++pos;
                    }

                    // A trailing run of separators counts as one more word: "Hi." costs 6 frames,
                    // not 3.
                    textHeight += 3;
                }
            }
        }

        actionFlag = 0;

        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        drawDialogText();
        // A confirm while letters are still appearing shows the whole page at once and waits for
        // the next frame.
        if ((heldKeys2 & 16416) != 0) {
            if (frameCounter2 < textHeight) {
                frameCounter2 = textHeight;
                textWidth = messageText.length();
                return;
            }

            // Going past dialogScrollCursor + 30 ends the page this frame: a later page loads, or
            // on the last page the confirm check below ends the dialog.
            frameCounter2 = textHeight + 30 + 1;
        } else if ((heldKeys2 & 65536) != 0) {
            // Mask 81952 includes this key, so one press jumps to the last page index and ends the
            // dialog on the same frame, skipping the pages between.
            frameCounter2 = textHeight + 30 + 1;
            textX = textY;
        } else if ((heldKeys2 & '耀') != 0) {
            messageText = null;
            endCutscene();
            releaseResources(true);

            // Every stacked state is popped before the message is queued for gameState.
            while (activeIndex >= 0) {
                popState();
            }

            resetInput(2);
            // Duration 0 keeps the message for a single frame, since the elapsed-time check in
            // updateFade fails at once.
            showTimedMessage(readString(2, 124), 0L, screenState);
            actionFlag = -1;
            return;
        }

        // A finished page stays 30 more frames and then advances by itself; only the last page
        // waits for a key.
        if (frameCounter2 > textHeight + 30) {
            if (textX < textY) {
                // Zero makes the next call count as frame 1 and load the following page.
                frameCounter2 = 0;
                return;
            }

            if ((heldKeys2 & 81952) != 0) {
                messageText = null;
                applyResetFlags(4);
                return;
            }
        } else {
            // Each frame either skips one run of separators or reveals up to four letters, so
            // "Hello world" shows as Hell, o, the space, worl, d.
            int pos = textWidth;

            while (pos < messageText.length() && (messageText.charAt(pos) == ' ' || messageText.charAt(pos) == '.' || messageText.charAt(pos) == ',')) {
                ++pos;
            }

            // Reveal at most four letters of a word per frame
            if (pos == textWidth) {
                while (pos < messageText.length() && pos < textWidth + 4 && messageText.charAt(pos) != ' ' && messageText.charAt(pos) != '.' && messageText.charAt(pos) != ',') {
                    ++pos;
                }
            }

            textWidth = pos;
        }

    }

    private static void drawDialogText() {
        screenGraphics.setClip(0, 0, 240, 304);
        buttonSprite.setPalette(0);
        if (screenState == 29) {
            // The reveal window limits drawing to characters before dialogIndex; resetting it to
            // -1 lets later text draw in full.
            Sprite.revealStart = 0;
            Sprite.revealEnd = textWidth;
            buttonSprite.drawString(screenGraphics, messageText, 18, 116, 214, 20);
            Sprite.revealStart = -1;
            Sprite.revealEnd = -1;
            buttonSprite.setPalette(0);
            if (textX < textY) {
                buttonSprite.drawString(screenGraphics, readString(2, 245), 120, 303, 33);
            } else if (frameCounter2 >= messageText.length() >> 1) {
                buttonSprite.drawString(screenGraphics, readString(2, 246), 120, 303, 33);
            }

            drawFooterText(screenGraphics, 50, 49);
        } else {
            buttonSprite.drawString(screenGraphics, messageText, 18, 116, 214, 20);
        }

    }

    // Splits a text resource into dialog pages that fit the given width and height
    private static void wrapText(int table, int index, int maxWidth, int pageHeight) {
        String text = readString(table, index);
        int linesOnPage = 0;
        int pageCount = 1;
        // One slot holds the final end position, so the text may split into at most 19 pages.
        int[] pageStarts = new int[20];
        int length = text.length();
        int lastBreak = 0;
        int lineWidth = 0;
        // Lines per page is the height over the line pitch, e.g. 120 / (4 + 16) = 6.
        int linesPerPage = pageHeight / (buttonSprite.lineSpacing + (buttonSprite.moduleHeights[0] & 255));

        for (int pos = 0; pos < length; ++pos) {
            // Spaces, hyphens and the last character each close a word to be measured.
            if (text.charAt(pos) == ' ' || text.charAt(pos) == '-' || pos == length - 1) {
                Sprite.measureStart = lastBreak;
                if (pos == length - 1) {
                    Sprite.measureEnd = pos + 1;
                } else {
                    Sprite.measureEnd = pos;
                }

                // pageStarts[pageCount] is always still 0 here, since each start is written just
                // before pageCount moves past it; the whole text is measured and measureStart and
                // measureEnd index into it.
                buttonSprite.measure(text.substring(pageStarts[pageCount]));
                lineWidth += Sprite.measuredWidth;
                if (lineWidth > maxWidth) {
                    ++linesOnPage;
                    lineWidth = Sprite.measuredWidth;
                    if (linesOnPage >= linesPerPage) {
                        // The page starts at the previous break, so the word that overflowed opens
                        // the new page.
                        pageStarts[pageCount] = lastBreak;
                        ++pageCount;
                        linesOnPage = 0;
                    }
                }

                lastBreak = pos;
            }

            if (text.charAt(pos) == '\n') {
                Sprite.measureStart = lastBreak;
                Sprite.measureEnd = pos + 1;
                buttonSprite.measure(text.substring(pageStarts[pageCount]));
                int nextWidth = lineWidth + Sprite.measuredWidth;
                // A newline after an overflowing word first counts the wrapped line, then its own
                // line below.
                if (nextWidth > maxWidth) {
                    ++linesOnPage;
                    if (linesOnPage >= linesPerPage) {
                        pageStarts[pageCount] = lastBreak;
                        ++pageCount;
                        linesOnPage = 0;
                    }
                }

                ++linesOnPage;
                if (linesOnPage >= linesPerPage) {
                    pageStarts[pageCount] = lastBreak;
                    ++pageCount;
                    linesOnPage = 0;
                }

                lastBreak = pos;
                lineWidth = 0;
            }

            // '#' forces a new page
            if (text.charAt(pos) == '#') {
                pageStarts[pageCount++] = pos;
                lastBreak = pos;
                lineWidth = 0;
                linesOnPage = 0;
            }
        }

        pageStarts[pageCount++] = length;
        // pageStarts[0] stays 0, so page p spans pageStarts[p-1] to pageStarts[p].
        messageLines = new String[pageCount - 1];

        for (int page = 1; page < pageCount; ++page) {
            int start = pageStarts[page - 1];
            int end = pageStarts[page];

            while (text.charAt(start) == '#' || text.charAt(start) == ' ') {
                ++start;
            }

            while (text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' ') {
                --end;
            }

            messageLines[page - 1] = text.substring(start, end);
        }

        Sprite.measureStart = -1;
        Sprite.measureEnd = -1;
        // dialogPhase -1 lets the first updateDialog frame step to page 0, and frameCounter 0
        // makes that frame count as frame 1.
        textY = messageLines.length - 1;
        textX = -1;
        frameCounter2 = 0;
    }

    private static void drawLabelValue(Graphics graphics, int y, String label, int value) {
        buttonSprite.drawString(graphics, label, 22, y, 20);
        buttonSprite.drawString(graphics, value + "", 218, y, 24);
    }

    private static void updateResults() {
        ++frameCounter2;

        // Category 0 maps to level 12 and every other category to the one before it, e.g. 3
        // becomes 2.
        int levelIndex = (categoryIndex + 13 - 1) % 13;
        int levelKind = categoryTable[levelIndex];
        if (frameCounter2 == 1) {
            if (handleMissingFont()) {
                return;
            }

            drawDialogPanel(67, -1, 67, 48);
            captionSprite.setPalette(2);
            if (categoryIndex == 0) {
                captionSprite.drawString(backBufferGraphics, readString(2, 15), 26, 62, 20);
            } else {
                captionSprite.drawString(backBufferGraphics, readString(2, 3 + categoryIndex - 1), 26, 62, 20);
            }

            if (levelKind == 3 || levelKind == 4 || levelKind == 5) {
                buttonSprite.setPalette(0);
                drawLabelValue(backBufferGraphics, 89, readString(2, 70), 1000 * (1 + levelIndex));
                if (levelKind == 5) {
                    // The cast applies to timeMs before dividing, so 125000 ms gives 125 s and a
                    // bonus of 8750.
                    drawLabelValue(backBufferGraphics, 103, readString(2, 89) + "", 10000 - (int) totalTime / 1000 * 10);
                } else {
                    // enemyCount + itemCount2 must be nonzero; 6 of 8 collected shows 75% worth
                    // 7500.
                    drawLabelValue(backBufferGraphics, 103, readString(2, 86) + "" + 100 * collectedCount / (enemyCount + itemCount2) + "%", 10000 * collectedCount / (enemyCount + itemCount2));
                }

                if (levelKind == 5) {
                    drawLabelValue(backBufferGraphics, 145, readString(2, 90) + "", 10000 - activeCount * 200);
                }

                drawLabelValue(backBufferGraphics, 117, readString(2, 88) + "" + hudOffset, hudOffset * 300);
                // Each death costs 2000 points.
                drawLabelValue(backBufferGraphics, 131, readString(2, 75) + "" + deathCount, -2000 * deathCount);
                buttonSprite.drawString(backBufferGraphics, readString(2, 36 + difficulty), 22, 173, 20);
                buttonSprite.drawString(backBufferGraphics, readString(2, 39 + difficulty), 218, 173, 24);
            } else {
                buttonSprite.setPalette(0);
                drawLabelValue(backBufferGraphics, 89, readString(2, 70), 1000 * (1 + levelIndex));
                drawLabelValue(backBufferGraphics, 103, readString(2, 78) + "" + 100 * collectedCount / (enemyCount + itemCount2) + "%", 10000 * collectedCount / (enemyCount + itemCount2));
                if (attemptCount > 0) {
                    // 3 correct out of 4 shows 75% worth 15000; with no attempts it counts as a
                    // full 100% and 20000.
                    drawLabelValue(backBufferGraphics, 117, readString(2, 79) + "" + 100 * correctCount / attemptCount + "%", 20000 * correctCount / attemptCount);
                } else {
                    drawLabelValue(backBufferGraphics, 117, readString(2, 79) + "" + "100%", 20000);
                }

                drawLabelValue(backBufferGraphics, 131, readString(2, 80) + "" + hudOffset, hudOffset * 300);
                drawLabelValue(backBufferGraphics, 145, readString(2, 75) + "" + deathCount, -2000 * deathCount);
                buttonSprite.drawString(backBufferGraphics, readString(2, 36 + difficulty), 22, 173, 20);
                buttonSprite.drawString(backBufferGraphics, readString(2, 39 + difficulty), 218, 173, 24);
            }

            drawLabelValue(backBufferGraphics, 201, readString(2, 76), totalScore);
            backBufferGraphics.setColor(15003129);
            backBufferGraphics.drawLine(22, 199, 218, 199);
            backBufferGraphics.drawLine(22, 212, 218, 212);
            actionFlag = -1;
        }

        // Level objects are dropped on frame 2, after frame 1 has drawn everything this screen
        // uses into the back buffer.
        if (frameCounter2 == 2) {
            sprites = null;
            player = null;
            Actor.player = null;
            Actor.camera = null;
            camera = null;
            System.gc();
        }

        actionFlag = 0;
        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        // The prompt shows for 8 of every 16 frames, and only when blinkOn is set.
        if (frameCounter2 % 16 < 8) {
            captionSprite.setPalette(0);
            if (blinkOn) {
                captionSprite.drawString(screenGraphics, readString(2, 77), 120, 229, 17);
            }
        }

        if ((heldKeys2 & 81952) != 0) {
            if (categoryIndex == 0) {
                screenState = 40;
                frameCounter2 = 0;
            } else {
                // A finished level other than category 0 returns to the list with that level
                // highlighted.
                highlightLevel = categoryIndex;
                selectedLevelType = categoryType;
                popState();
                screenState = 33;
                frameCounter2 = 0;
            }
        }

    }

    private static void updateInfo() {
        ++frameCounter2;
        if (frameCounter2 == 1 && handleMissingFont()) {
            return;
        }

        screenGraphics.setClip(0, 0, 240, 304);
        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        if ((heldKeys & 81952) != 0) {
            resetInput(2);
            screenState = 19;
            frameCounter2 = 0;
        }

    }

    private static void updateCredits() {
        ++frameCounter2;
        if (frameCounter2 == 1) {
            backBufferGraphics.setClip(0, 0, 240, 304);
            backBufferGraphics.drawImage(background, 120, 152, 3);
            captionSprite.setPalette(0);
            captionSprite.drawString(backBufferGraphics, readString(2, 123), 120, 76, 240, 17);
            int hintIndex;
            if (hudHidden) {
                hintIndex = 62;
                if (columnLimit == 26) {
                    hintIndex = 61;
                }

                captionSprite.drawString(backBufferGraphics, readString(2, hintIndex), 120, 228, 240, 17);
            }
        }

        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        buttonSprite.setPalette(0);
        buttonSprite.drawString(screenGraphics, readString(0, 7), 0, 304, 36);
        if ((heldKeys2 & 65536) != 0) {
            screenState = 39;
            frameCounter2 = 0;
            currentPage = 0;
        }

    }

    private static void updateStats() {
        ++frameCounter2;
        if ((heldKeys2 & '耀') != 0) {
            popState();
            actionFlag = -1;
            backBufferGraphics.setClip(0, 0, 240, 304);
            backBufferGraphics.drawImage(background, 120, 152, 3);
        } else {
            if (frameCounter2 == 1) {
                backBufferGraphics.setClip(0, 0, 240, 304);
                backBufferGraphics.setColor(5797564);
                backBufferGraphics.fillRect(0, 0, 240, 304);
                captionSprite.setPalette(0);
                captionSprite.drawString(backBufferGraphics, readString(2, 65), 120, 18, 240, 3);
                drawFooterText(backBufferGraphics, 45, 67);
                // Slot 13 holds the sum of the first itemLimit rows; later rows show a placeholder
                // and add nothing.
                highScores[13] = 0;
                buttonSprite.setPalette(0);
                buttonSprite.drawString(backBufferGraphics, readString(2, 33), 15, 45, 20);
                buttonSprite.drawString(backBufferGraphics, readString(2, 34), 220, 45, 24);

                for (int row = 0; row < 13; ++row) {
                    if (row < itemLimit) {
                        highScores[13] += highScores[row];
                        buttonSprite.setPalette(0);
                        buttonSprite.drawString(backBufferGraphics, readString(2, 3 + row), 15, 63 + row * 15, 20);
                        buttonSprite.drawString(backBufferGraphics, highScores[row] + "", 220, 63 + row * 15, 24);
                    } else {
                        buttonSprite.setPalette(0);
                        buttonSprite.drawString(backBufferGraphics, readString(2, 3 + row), 15, 63 + row * 15, 20);
                        buttonSprite.drawString(backBufferGraphics, readString(2, 85), 220, 63 + row * 15, 24);
                    }
                }

                buttonSprite.setPalette(0);
                buttonSprite.drawString(backBufferGraphics, readString(2, 94), 15, 262, 20);
                buttonSprite.drawString(backBufferGraphics, highScores[13] + "", 220, 262, 24);
                backBufferGraphics.setColor(15003129);
                backBufferGraphics.drawLine(14, 57, 226, 57);
                backBufferGraphics.drawLine(14, 257, 226, 257);
            }

            screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        }

    }

    private static boolean handleMissingFont() {
        if (cursorSprite == null) {
            frameCounter = screenState;
            // Modes 5 and 6 are kept; any other mode is set to 0.
            if (loadProgress != 6 && loadProgress != 5) {
                loadProgress = 0;
            }

            // Callers return when this is true, so nothing else is drawn that frame.
            screenState = 37;
            return true;
        } else {
            return false;
        }
    }

    // A negative duration shows the message until a key is pressed
    private static void showTimedMessage(String message, long duration, int nextState) {
        pendingMessage = message;
        messageDuration = duration;
        messageStartTime = -1L;
        frameCounter = nextState;
        frameCounter2 = 0;
        if (duration < 0L) {
            screenState = 21;
            actionFlag = -1;
        } else {
            screenState = 20;
            actionFlag = 1;
        }

    }

    private static void updateFade() {
        // Bit 2 requests one loading-screen draw and is cleared; bit 1 draws it on every frame it
        // stays set.
        if ((actionFlag & 2) != 0) {
            actionFlag &= -3;
            showLoadingScreen(true, frameCounter2);
        }

        if (messageStartTime < 0L) {
            screenGraphics.setColor(11154227);

            // The hatching is drawn only on the first frame; starting at x -304 makes the
            // 45-degree lines cover the whole 240 by 304 screen.
            for (int lineX = -304; lineX < 240; lineX += 2) {
                screenGraphics.drawLine(lineX, 0, lineX + 304, 304);
            }
        }

        if ((actionFlag & 1) != 0) {
            showLoadingScreen(true, frameCounter2);
        }

        long currentTime = System.currentTimeMillis();
        if (messageStartTime < 0L) {
            messageStartTime = currentTime;
        }

        // A timed message ends when its duration runs out, or on a key once 1000 ms have passed:
        // with 3000 ms a press at 500 ms is ignored, one at 1200 ms ends it.
        if ((heldKeys2 == 0 || currentTime - messageStartTime < 1000L) && currentTime - messageStartTime < messageDuration) {
            return;
        }

        screenState = frameCounter;
        actionFlag = -1;
    }

    private static void updateMessage() {
        ++frameCounter2;
        if (frameCounter2 == 1) {
            backBufferGraphics.setClip(0, 0, 240, 304);
            drawDialogPanel(67, -1, 67, 48);
            // The line spacing is tightened only for this message and must be restored right after
            // drawing.
            captionSprite.spacing[1]--;
            captionSprite.setPalette(0);
            captionSprite.drawString(backBufferGraphics, pendingMessage, 120, 152, 222, 3);
            captionSprite.spacing[1]++;
            screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        }

        if (actionFlag != 0) {
            screenGraphics.drawImage(backBuffer2, 0, 0, 20);
            actionFlag = 0;
        }

        if ((heldKeys2 & 81952) != 0) {
            screenState = frameCounter;
            actionFlag = -1;
            frameCounter2 = 0;
        }

    }

    public static void startScenario(int nextState) {
        // stackDepth must be at least 0; with state 11 on top the player and level objects are
        // left as they are. The checkpoint is saved only when leaving the level (state 16): a
        // retry from the end banner must keep the one saved then, as the lists are empty now.
        if (screenState == 16 && levelHistory[activeIndex] != 11) {
            // Positions keep 8 fraction bits, so x 4736 is tile position 18.
            startScene(player.posX >> 8, player.posY >> 8, (player.flags & 1) != 0, cameraSpeed);
            clearLists();
            System.gc();
        }

        resetTransition();
        screenState = nextState;
        frameCounter2 = 0;
    }

    // A full redraw request, so the title card draws and loads its resources on its first frame.
    private static void resetTransition() {
        actionFlag = -1;
    }

    // A stage started from a level: the level track is stopped, as the bonus-stage menu does before
    // it starts a stage.
    private static void loadStageResources() {
        stopAudio();
    }

    // Nothing more to make here: startScenario has already saved the checkpoint and emptied the
    // level lists, and initLevel, initLevel2 or initGame create the stage objects on frame 1.
    private static void initStageObjects() {
    }

    // Opening animation of a stage: closing curtain, a growing dot and line, then the title card
    private static void updateWipe() {
        ++frameCounter2;
        // Frames below 13 always draw; later frames redraw the card only on a full redraw request
        // (setupMenu -1), except state 26, which redraws every frame.
        if (actionFlag == -1 || frameCounter2 < 13 || screenState == 26) {
            // Every branch below sets setupMenu to 0, so resources load once, normally on frame 1,
            // and never when state 11 is on top of the stack.
            if (actionFlag == -1 && frameCounter2 < 4 && levelHistory[activeIndex] != 11) {
                loadStageResources();
                initStageObjects();
            }

            screenGraphics.setColor(3889576);
            screenGraphics.setClip(0, 0, 240, 304);
            if (frameCounter2 < 4) {
                // On frame 3 the bands are 150 tall and 118 wide, leaving a 4x4 hole at (118, 150)
                // where the dot appears next.
                int bandHeight = 150 * frameCounter2 / 3;
                int bandWidth = 118 * frameCounter2 / 3;
                screenGraphics.fillRect(0, 0, 240, bandHeight);
                screenGraphics.fillRect(0, 304 - bandHeight, 240, bandHeight);
                screenGraphics.fillRect(0, bandHeight, bandWidth, 304 - 2 * bandHeight);
                screenGraphics.fillRect(240 - bandWidth, bandHeight, bandWidth, 304 - 2 * bandHeight);
                actionFlag = 0;
            } else if (frameCounter2 < 7) {
                screenGraphics.fillRect(0, 0, 240, 304);
                screenGraphics.setColor(16777215);
                // The dot shifts between x 119 and 121 as frameCounter cycles mod 3.
                screenGraphics.fillRect(119 + frameCounter2 % 3, 150, 4, 4);
                actionFlag = 0;
            } else if (frameCounter2 < 11) {
                // On frame 10 the middle line spans the full 240 width (half 120) and the outer
                // lines half of it (half 60).
                int outerHalf = (frameCounter2 - 6) * 120 / 4;
                int innerHalf = (frameCounter2 - 6) * 60 / 4;
                screenGraphics.fillRect(0, 0, 240, 304);
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(120 - innerHalf, 151, 120 + innerHalf, 151);
                screenGraphics.drawLine(120 - outerHalf, 152, 120 + outerHalf, 152);
                screenGraphics.drawLine(120 - innerHalf, 153, 120 + innerHalf, 153);
                actionFlag = 0;
            } else {
                screenGraphics.setColor(3889576);
                screenGraphics.fillRect(0, 0, 240, 304);
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(0, 52, 240, 52);
                screenGraphics.setColor(6191287);
                screenGraphics.fillRect(7, 109, 226, 120);
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(7, 109, 226, 120);
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(1, 95, 238, 16);
                screenGraphics.setColor(5614318);
                screenGraphics.drawRect(2, 96, 236, 14);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(3, 97, 235, 13);
                captionSprite.setPalette(0);
                captionSprite.drawString(screenGraphics, readString(1, 25), 120, 35, 240, 3);
                buttonSprite.setPalette(0);
                // 26 + gameState - 26 is just gameState, so states 26-28 pick title strings 26-28
                // and descriptions 106, 108 and 110.
                buttonSprite.drawString(screenGraphics, readString(1, 26 + screenState - 26), 120, 103, 240, 3);
                buttonSprite.drawString(screenGraphics, readString(2, 106 + (screenState - 26) * 2), 120, 160, 200, 3);
                buttonSprite.setPalette(0);
                buttonSprite.drawString(screenGraphics, readString(2, 124), 120, 280, 200, 3);
                actionFlag = 0;
            }
        }

        if (frameCounter2 == 1) {
            if (screenState == 26) {
                initLevel();
            }

            if (screenState == 27) {
                initLevel2();
            }

            if (screenState == 28) {
                initGame();
                return;
            }
        } else {
            // One stage part per frame, parts 0 to 3, with no drawing on those frames.
            if (frameCounter2 >= 13 && frameCounter2 <= 16) {
                loadStage(frameCounter2 - 13);
                return;
            }

            if (frameCounter2 >= 56) {
                screenGraphics.setColor(3889576);
                screenGraphics.fillRect(0, 265, 240, 30);
                drawFooterText(screenGraphics, 67, 48);
                if ((heldKeys2 & 81952) != 0) {
                    // Confirm moves 26 to 23, 27 to 24 and 28 to 25; the prompt only appears from
                    // frame 56.
                    screenState -= 3;
                }
            }
        }
    }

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
                loadLevelData();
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
                backgroundSheet.buildImages(0, 0, -1, -1);
            }

            closeResource();
        }

        if (phase == 1) {
            digitSheet.buildImages(0, 0, -1, -1);
            digitSheet.buildImages(1, 0, -1, -1);
            digitSheet.release();
            System.gc();
        }

        if (phase == 3) {
            tileSheet.buildImages(0, 0, -1, -1);
            tileSheet.release();
            System.gc();
        }
    }

    /**
     * Called right after a sprite is built from an entry of the preloaded pack. The pack has no
     * banks; the only effect is memory: entry i of the open pack is dropped (as freeEntry).
     */
    private static void setBank(int i) {
        freeEntry(i);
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

        anchorSlot = -1;
        hoverSlot = -1;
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
        actor.drawUnscaled(screenGraphics);
        actor.updateAnimation();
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
                captionSprite.setPalette(0);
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
        // panelLayout and the non-level-2 path of linePatterns are indexed per level. Higher
        // indices are capped at 2.
        if (levelIndex > 2) {
            levelIndex = 2;
        }
        currentSprite = camera;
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

        clearCount = panelLayout[levelIndex * 4 + 0];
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
                        actorPool[i].drawUnscaled(screenGraphics);
                        actorPool[i].updateAnimation();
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
                enemyA.drawUnscaled(screenGraphics);
                enemyA.updateAnimation();
            }

            if (!enemyB.isFinished()) {
                enemyB.drawUnscaled(screenGraphics);
                enemyB.updateAnimation();
            }

            if (!ballSprite.isFinished()) {
                ballSprite.drawUnscaled(screenGraphics);
                ballSprite.updateAnimation();
            }

            if (!bulletSprite.isFinished()) {
                bulletSprite.drawUnscaled(screenGraphics);
                bulletSprite.updateAnimation();
            }

            // animIndex holds the animTimer2 value at which the current wave began. A new wave
            // starts every panelLayout[+2] frames.
            if (animIndex == 0
                    || animIndex - animTimer2 == panelLayout[levelIndex * 4 + 2]) {
                animIndex = animTimer2;
            }

            // Within a wave, spawns happen when the elapsed frames equal one to four times the
            // interval. With an interval of 20 that is 20, 40, 60 and 80 frames after the wave
            // start.
            if (animIndex - animTimer2 == panelLayout[levelIndex * 4 + 3]
                    || animIndex - animTimer2 == panelLayout[levelIndex * 4 + 3] * 2
                    || animIndex - animTimer2 == panelLayout[levelIndex * 4 + 3] * 3
                    || animIndex - animTimer2 == panelLayout[levelIndex * 4 + 3] * 4) {
                int seq;
                if (levelIndex != 2) {
                    if (lastEffect == 0) {
                        bestTime = nextRandom() % 3;
                    }
                    seq = linePatterns[levelIndex][bestTime][lastEffect];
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

                    seq = linePatterns[typeIndex][bestTime][lastEffect];
                }

                // Takes the first free slot (lane -1). If every slot is busy, no actor is placed,
                // but the lane count below still rises.
                for (pick = 0; pick < actorPool.length; ++pick) {
                    if (rowCosts[pick][0] == -1) {
                        rowCosts[pick][0] = seq;
                        actorPool[pick].posX = markerTargets[seq * 2] << 8;
                        actorPool[pick].posY = markerTargets[seq * 2 + 1] << 8;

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
                        actorPool[i].posX += panelLayout[levelIndex * 4 + 1]
                                * directions[row * 2] << 8;
                        actorPool[i].posY += panelLayout[levelIndex * 4 + 1]
                                * directions[row * 2 + 1] << 8;
                        hitBox[0] = (actorPool[i].posX >> 8) - 5;
                        hitBox[1] = (actorPool[i].posY >> 8) - 5;
                        hitBox[2] = (actorPool[i].posX >> 8) + 5;
                        hitBox[3] = (actorPool[i].posY >> 8) + 5;
                        // An actor reaching the target area is removed, its lane count drops, and
                        // clearCount climbs toward 16.
                        if (Actor.containsPoint(actorPool[i].posX >> 8,
                                actorPool[i].posY >> 8, targetBox)) {
                            placeMover(enemyA, 18, markerPositions[row * 2],
                                    markerPositions[row * 2 + 1]);
                            rowCosts[i][0] = -1;
                            rowCosts[i][1] = -1;
                            actorPool[i].posX = actorPool[i].posY = 0;
                            placeMover(enemyB, 21 + row, 120, 152);
                            placeMover(bulletSprite, 30, spotPositions[row * 2],
                                    spotPositions[row * 2 + 1]);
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
                            markerPositions[pick * 2] - 7 * directions[pick * 2],
                            markerPositions[pick * 2 + 1] - 7
                                    * directions[pick * 2 + 1]);
                    placeMover(bulletSprite, 29, spotPositions[pick * 2],
                            spotPositions[pick * 2 + 1]);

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
                    placeMover(bulletSprite, 30, spotPositions[pick * 2],
                            spotPositions[pick * 2 + 1]);
                }
            }
        }

        if (!levelOver) {
            updateIntro();
        }

        if (updateBanner()) {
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
                // Start position snapped to the 22 px grid. 50 becomes 44. The player point
                // (animIndex, hudMode) starts there.
                startTileX = (x / 22) * 22;
                startTileY = (y / 22) * 22;
                animIndex = startTileX;
                hudMode = startTileY;
            }
        }
        // -1 in column 8 marks the unused rows after the last record.
        for (; count < ballData.length; count++) {
            ballData[count][8] = -1;
        }
        System.gc();

    }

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
     * Builds the path one node per step from the player point (animIndex, hudMode). The four
     * probes sit one pixel off that point, one in each cell meeting there.
     */
    private static void updateDrawnPath() {
        int turn = 0;
        int addNode = 0;
        boolean upLeft = isBlockedAt(animIndex - 1, hudMode - 1);
        boolean upRight = isBlockedAt(animIndex - 1, hudMode + 1);
        boolean downLeft = isBlockedAt(animIndex + 1, hudMode - 1);
        boolean downRight = isBlockedAt(animIndex + 1, hudMode + 1);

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
                nodeTable[effectIndex][0] = bonusScore;
                nodeTable[effectIndex][1] = bestScore;
                effectIndex++;
            }

            if (dragging && addNode == 0) {
                nodeTable[effectIndex][0] = animIndex;
                nodeTable[effectIndex][1] = hudMode;
                effectIndex++;
            }

            // Reaching blocked ground ends the path. Its last node is flagged 1 so no line is
            // drawn from it to the next path, the region is claimed, and the next path starts
            // after it.
            if (addNode != 0) {
                nodeTable[effectIndex][0] = animIndex;
                nodeTable[effectIndex][1] = hudMode;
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
                        // typeIndex starts the delay before the reset.
                        if (!ballLost && dialogOffset >= 0 && x > animIndex - 10 && x < animIndex + 10 &&
                                y > hudMode - 10 &&
                                y < hudMode + 10) {
                            ballLost = true;
                            placeMover(effectSprite, 0, animIndex, hudMode + 0);
                            typeIndex = animTimer2;
                        }
                        // Touching a segment of the unfinished path also costs a life. The ball
                        // counts only when it lies exactly on a segment's line, between its ends.
                        if (dragging && !ballLost && dialogOffset >= 0) {
                            for (int n = lastCameraY; n < effectIndex; n++) {
                                if (nodeTable[n][0] == nodeTable[n + 1][0]) {
                                    if (x == nodeTable[n][0] && y >= (nodeTable[n][1] < nodeTable[n + 1][1] ? nodeTable[n][1] : nodeTable[n + 1][1]) &&
                                            y <= (nodeTable[n][1] > nodeTable[n + 1][1] ? nodeTable[n][1] : nodeTable[n + 1][1])) {
                                        ballLost = true;
                                        placeMover(effectSprite, 0, animIndex, hudMode + 0);
                                        typeIndex = animTimer2;
                                        dragging = false;
                                    }
                                } else if (nodeTable[n][1] == nodeTable[n + 1][1] && y == nodeTable[n][1] && x >= (nodeTable[n][0] < nodeTable[n + 1][0] ? nodeTable[n][0] : nodeTable[n + 1][0]) &&
                                        x <= (nodeTable[n][0] > nodeTable[n + 1][0] ? nodeTable[n][0] : nodeTable[n + 1][0])) {
                                    ballLost = true;
                                    placeMover(effectSprite, 0, animIndex, hudMode + 0);
                                    typeIndex = animTimer2;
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
                        if (!ballLost && dialogOffset >= 0 && x > animIndex - 10 && x < animIndex + 10 &&
                                y > hudMode - 10 &&
                                y < hudMode + 10) {
                            ballLost = true;
                            placeMover(effectSprite, 0, animIndex, hudMode + 0);
                            typeIndex = animTimer2;
                        }
                    }
                }
                // The ball alternates between frame variants 0 and 1 every two ticks of
                // animTimer2.
                if (animTimer2 % 4 < 2) {
                    tileSheet.drawFrame(screenGraphics, frame, 0, x, y + 0, 0, 0, 0);
                } else {
                    tileSheet.drawFrame(screenGraphics, frame, 1, x, y + 0, 0, 0, 0);
                }
            }
        }
    }

    private static void updateFrame2() {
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
            // animTimer2 counts down and wraps from 1 to 800, so this waits until more than 20 ticks
            // have passed since the hit. dialogOffset starts at 2, so the third loss makes it
            // negative.
            if (dialogOffset >= 0 && (typeIndex - animTimer2 + 800) % 800 > 20) {
                dialogOffset--;
                ballLost = false;
                // Put the player back at the start of the unfinished path and drop that path
                if (nodeTable[lastCameraY][0] != 0 && nodeTable[lastCameraY][1] != 0) {
                    animIndex = nodeTable[lastCameraY][0];
                    hudMode = nodeTable[lastCameraY][1];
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
            drawScore();
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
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
            tileSheet.drawFrame(screenGraphics, 0, animIndex, hudMode + 0, 0, 0, 0);
        }
        if (!levelComplete) {
            updateBalls();
        }
        if (effectSprite.animation == null) {
            effectSprite.animation = tileSheet;
            ballSprite2.animation = tileSheet;
        }
        if (!effectSprite.isFinished() && effectSprite.posX != 0 && effectSprite.posY != 0) {
            effectSprite.drawUnscaled(screenGraphics);
            effectSprite.updateAnimation();
        }
        if (!ballSprite2.isFinished() && ballSprite2.posX != 0 && ballSprite2.posY != 0) {
            ballSprite2.drawUnscaled(screenGraphics);
            ballSprite2.updateAnimation();
        }
        if (flashTimer == -1 && levelOver) {
            drawFooterText(screenGraphics, 50, 67);
            if ((heldKeys2 & 0x8000) != 0) {
                enterNextPhase();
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
                    if ((heldKeys & 0x1010) != 0) {
                        bonusScore = animIndex;
                        bestScore = hudMode;
                        if (!isBlockedAt(animIndex - 1, hudMode) || !isBlockedAt(animIndex - 1, hudMode - 1)) {
                            animIndex -= 22;
                            moved = true;
                            lastDirection = 4;
                            canMove = false;
                        }
                    }
                    // right
                    if ((heldKeys & 0x2040) != 0) {
                        bonusScore = animIndex;
                        bestScore = hudMode;
                        if (!isBlockedAt(animIndex + 1, hudMode) || !isBlockedAt(animIndex + 1, hudMode - 1)) {
                            animIndex += 22;
                            moved = true;
                            lastDirection = 6;
                            canMove = false;
                        }
                    }
                    // up
                    if ((heldKeys & 0x404) != 0) {
                        bonusScore = animIndex;
                        bestScore = hudMode;
                        if (!isBlockedAt(animIndex, hudMode - 1) || !isBlockedAt(animIndex - 1, hudMode - 1)) {
                            hudMode -= 22;
                            moved = true;
                            lastDirection = 2;
                            canMove = false;
                        }
                    }
                    // down
                    if ((heldKeys & 0x900) != 0) {
                        bonusScore = animIndex;
                        bestScore = hudMode;
                        if (!isBlockedAt(animIndex, hudMode + 1) || !isBlockedAt(animIndex - 1, hudMode + 1)) {
                            hudMode += 22;
                            moved = true;
                            lastDirection = 8;
                            canMove = false;
                        }
                    }
                    // A path may not cross itself: undo a step onto one of its own nodes
                    if (moved && dragging) {
                        for (int n = lastCameraY; n < effectIndex; n++) {
                            if (nodeTable[n][0] == animIndex && nodeTable[n][1] == hudMode) {
                                animIndex = bonusScore;
                                hudMode = bestScore;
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
        if (updateBanner()) {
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
        // objectIndex counts unhit shots: raised here per shot record, lowered when a shot is hit.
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
                objectIndex++;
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
        autoAdvance = false;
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

            // minSpeed stays at most pathPoints.length - 2 (28 here), so updateGamePhase's read of
            // entry j + 1 stays in range.
            if (minSpeed < pathPoints.length - 2) {
                minSpeed++;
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
                            // Type 10 marks a shot already hit, so each shot lowers objectIndex only
                            // once.
                            if (targets == shots && shots[i][2] != 10) {
                                // Shot hit: convert to effect
                                --objectIndex;
                                shots[i][2] = 10;
                                // A shot hit does not return, so one segment may hit several shots
                                // and the path carries on.
                                placeMover(pointerSprite, 8, shots[i][0], shots[i][1]);
                                hitFlag = true;
                                selectedObject = i;
                            }
                        } else if (((y1 + off - targets[i][1]) * (targets[i][0] - (x2 + off))) == ((targets[i][1] - (y2 + off)) * (x1 + off - targets[i][0]))) {
                            // Target lies on the line through the segment
                            if (targets == nodes) {
                                // Extend path to node's position
                                pathPoints[segIdx][0] = nodes[i][0] - off;
                                pathPoints[segIdx][1] = nodes[i][1] - off;
                                return i;
                            }
                            if (targets == shots && shots[i][2] != 10) {
                                // Shot hit: convert to effect
                                --objectIndex;
                                shots[i][2] = 10;
                                placeMover(pointerSprite, 8, shots[i][0], shots[i][1]);
                                hitFlag = true;
                                selectedObject = i;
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
        // (240, 10). Endpoints may fall outside the 240 x 304 screen; updateGamePhase clips the lines.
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
                autoAdvance = true;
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
            if (hitFlag && i == selectedObject && shots[i][2] == 10) {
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

    private static void updateGamePhase() {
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
        if (animTimer2 == 0 && objectIndex > 0 && flashTimer == -1) {
            flashTimer = 12;
            fallDirection = 1;
            stopAudio();
            setAudioTrack(8);
        }
        // All shots hit starts a 32-tick banner; updateBanner draws it only below 12, so it
        // appears after 20 ticks.
        if (objectIndex == 0 && flashTimer == -1) {
            flashTimer = 32;
            fallDirection = -1;
            stopAudio();
            setAudioTrack(9);
        }
        actorLimit = popupOrigin[0];
        loadStage = popupOrigin[1];
        if (cursorSprite2.animation == null) {
            cursorSprite2.animation = tileSheet;
            pointerSprite.animation = tileSheet;
        }
        // buildPath clears autoAdvance, so the path is rebuilt only after a rotation or while a
        // shot moves.
        if (autoAdvance && levelOver) {
            // minSpeed counts drawn segments: it restarts at 1 and buildPath adds one per node
            // reached.
            minSpeed = 1;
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
        for (int j = 0; j < minSpeed; ++j) {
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
        int drawX = nodes[maxSpeed][0] - 25;
        int drawY = nodes[maxSpeed][1] - 25;
        if (nodes[maxSpeed][0] < 120) {
            drawX += 50;
        }
        if (nodes[maxSpeed][1] < 152) {
            drawY += 50;
        }
        tileSheet.drawFrame(screenGraphics, 22, drawX, drawY, 0, 0, 0);
        if (!cursorSprite2.isFinished()) {
            cursorSprite2.drawUnscaled(screenGraphics);
            cursorSprite2.updateAnimation();
        } else {
            placeMover(cursorSprite2, 9, nodes[maxSpeed][0], nodes[maxSpeed][1]);
        }
        if (!pointerSprite.isFinished()) {
            pointerSprite.drawUnscaled(screenGraphics);
            pointerSprite.updateAnimation();
        } else {
            hitFlag = false;
            selectedObject = -1;
        }
        updateShots();
        drawTimer(1200, 12, false);
        if (flashTimer == -1 && levelOver) {
            drawFooterText(screenGraphics, 50, 67);

            // Rotate the selected node or move the selection to a neighbour
            if ((heldKeys2 & 0x4020) != 0) {
                nodes[maxSpeed][2]++;
                autoAdvance = true;
            }
            // Keep the direction in 0..7 after a rotation.
            if (nodes[maxSpeed][2] < 0) {
                nodes[maxSpeed][2] += 8;
            } else if (nodes[maxSpeed][2] > 7) {
                nodes[maxSpeed][2] -= 8;
            }
            if ((heldKeys2 & 0x404) != 0) {
                // Columns 3 to 6 hold neighbour indices; each must be a valid row of nodes.
                maxSpeed = nodes[maxSpeed][3];
                placeMover(cursorSprite2, 9, nodes[maxSpeed][0], nodes[maxSpeed][1]);
            }
            if ((heldKeys2 & 0x900) != 0) {
                maxSpeed = nodes[maxSpeed][4];
                placeMover(cursorSprite2, 9, nodes[maxSpeed][0], nodes[maxSpeed][1]);
            }
            if ((heldKeys2 & 0x1010) != 0) {
                maxSpeed = nodes[maxSpeed][5];
                placeMover(cursorSprite2, 9, nodes[maxSpeed][0], nodes[maxSpeed][1]);
            }
            if ((heldKeys2 & 0x2040) != 0) {
                maxSpeed = nodes[maxSpeed][6];
                placeMover(cursorSprite2, 9, nodes[maxSpeed][0], nodes[maxSpeed][1]);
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
        if (levelIndex == 0) maxSpeed = 2;
        if (levelIndex == 1) maxSpeed = 1;
        if (levelIndex == 2) maxSpeed = 2;
        selectedObject = -1;
        nodes[maxSpeed][2] = 1;
        objectIndex = 0;
        levelOver = false;
        firstRun2 = true;
        flashCount = 0;
        autoAdvance = true;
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
                startScenario(screenState + 3);
            } else {
                if (fallDirection == 1) {
                    drawFooterText(screenGraphics, 41, 40);
                }
                if ((heldKeys2 & 0x10000) != 0) {
                    releaseLevel();
                    startScenario(screenState + 3);
                    return false;
                }
                if ((heldKeys2 & 0x8000) != 0 || fallDirection == -1) {
                    finishLevel(fallDirection == -1);
                    // True tells updateGamePhase that finishLevel has run and drawing must stop.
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
        redrawFlags = -1;
    }

    private static void drawOverlay() {
        screenGraphics.setClip(0, 0, 240, 304);
        cursorY++;

        // Intro bars: phase 1 grows to 4 and holds in phase 2 with text; phase 4 grows to
        // screenHeight / 8 (23 for 185) and then shrinks in phase 3 to 0, ending in phase 0.
        if (targetY != 0) {
            int mode = 0;

            if (targetY == 1) {
                levelSubPhase++;

                if (levelSubPhase >= 4) {
                    targetY = 2;
                }
            }

            if (targetY == 3) {
                levelSubPhase--;

                if (levelSubPhase <= 0) {
                    targetY = 0;
                }

                // Setting the upper 16 bits makes the status panel redraw every frame while the
                // bars move.
                redrawFlags |= 0xffff0000;
            }

            if (targetY == 4) {
                levelSubPhase++;

                if (levelSubPhase > screenHeight / 8) {
                    targetY = 3;
                }

                redrawFlags |= 0xffff0000;
            }

            if (levelSubPhase > 0) {
                // Example: levelSubPhase 4 gives a 64-pixel top bar and a 24-pixel bottom bar.
                int offset = (levelSubPhase * 16);
                int textY = 0;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0 + screenHeight - (offset - 16) / 2, screenWidth,
                        (offset - 16) / 2);

                if (offset > 0) {
                    screenGraphics.fillRect(0, 0, screenWidth, offset);
                }

                if (targetY == 2) {
                    // Counts down to -1, so a textFrame of N shows the text for N frames.
                    if (nextNode >= 0) {
                        nextNode--;
                    }

                    if (bannerX != -1 && nextNode >= 0) {
                        buttonSprite.setPalette(0);
                        buttonSprite.drawString(screenGraphics, readString(1, 66), 50, offset / 2,
                                screenWidth - 40, 6);
                        sprites[11].drawTile(screenGraphics, 31, 5, 1, 20);
                    }
                }
            }
        }

        if (player.kind == 18954) {
            Sprite sStatus = sprites[11];
            timeMs--;
            // Requests the power bar on these frames so a full bar can flash.
            if (cursorY % 20 == 0 || cursorY % 21 == 0) {
                redrawFlags |= 0x00200000;
            }

            // status panel background and item display
            if ((redrawFlags & 0x00010000) != 0) {
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 259, 240, 45);
                screenGraphics.setColor(0x121313);

                for (int i = 259; i < 304; i += 8) {
                    screenGraphics.drawLine(0, i, 240, i);
                }

                for (int i = 2; i < 240; i += 8) {
                    screenGraphics.drawLine(i, 259, i, 304);
                }

                buttonSprite.setPalette(0);

                if (player.data[5] == 1) {
                    sStatus.drawFrame(screenGraphics, 1, 188, 303, 0, 0, 0);
                } else if (player.data[5] == 2) {
                    if (Actor.bonusPending) {
                        sStatus.drawFrame(screenGraphics, 17, 188, 303, 0, 0, 0);
                    } else {
                        sStatus.drawFrame(screenGraphics, 0, 188, 303, 0, 0, 0);
                    }

                    buttonSprite.drawString(screenGraphics, "" + (player.data[13]), 210, 297, 36);
                } else if (player.data[5] == 4) {
                    sStatus.drawFrame(screenGraphics, 2, 188, 303, 0, 0, 0);
                    buttonSprite.drawString(screenGraphics, "" + (player.data[14]), 210, 299, 36);
                }

                sStatus.drawFrame(screenGraphics, 3, 237, 304, 0, 0, 0);
                buttonSprite.setPalette(0);

                buttonSprite.drawString(screenGraphics, readString(2, 29), 12, 270, 36);
            }

            // health bar
            if ((redrawFlags & 0x00020000) != 0) {
                int number;

                // Health 0..100 maps to 0..96 and then to 0..132 pixels, plus one; any positive
                // health shows at least a sliver.
                if ((number = player.health * 96 / 100) == 0
                        && player.health > 0) {
                    number = 1;
                }

                sStatus.drawFrame(screenGraphics, 8, 30, 274, 0, 0, 0);
                screenGraphics.setClip(30, 274, (number * 22 >> 4) + 1, 15);
                sStatus.drawFrame(screenGraphics, 9, 30, 274, 0, 0, 0);
                screenGraphics.setClip(0, 0, 240, 304);
            }

            // power bar, flashing when full
            if ((redrawFlags & 0x00200000) != 0) {
                int number;

                if ((number = player.data[23] * 96 / 100) == 0
                        && player.data[23] > 0) {
                    number = 1;
                }

                if (cursorY % 20 == 0 && player.data[23] == 100) {
                    sStatus.drawFrame(screenGraphics, 10, 30, 289, 0, 0, 0);
                    sStatus.drawFrame(screenGraphics, 12, 30, 289, 0, 0, 0);
                } else {
                    sStatus.drawFrame(screenGraphics, 10, 30, 289, 0, 0, 0);
                    screenGraphics.setClip(30, 289, number * 22 >> 4, 12);
                    sStatus.drawFrame(screenGraphics, 11, 30, 289, 0, 0, 0);
                    screenGraphics.setClip(0, 0, 240, 304);
                }
            }

            // boss bars on the last stage
            if (categoryIndex == 12 && cursorX != 0 && targetY == 0) {
                boolean small = Actor.finalBoss.data[30] == 1;
                screenGraphics.setColor(0x000000);

                if (small == false) {
                    screenGraphics.fillRect(0, 0, 240, 11);
                } else {
                    screenGraphics.fillRect(0, 0, 240, 22);
                }

                buttonSprite.setPalette(0);
                buttonSprite.drawString(screenGraphics, readString(2, 30), 3, 0, 20);

                if (small) {
                    buttonSprite.drawString(screenGraphics, readString(2, 31), 3, 11, 20);
                }

                int number;

                // The focus actor's maximum health is 20 when small and 600 otherwise; full health
                // gives 135, which becomes 185 pixels.
                if ((number = Actor.finalBoss.health * 135 / (small ? 20 : 600)) == 0
                        && Actor.finalBoss.health > 0) {
                    number = 1;
                }

                sStatus.drawFrame(screenGraphics, 16, 48, 3, 0, 0, 0);
                screenGraphics.setClip(48, 3, number * 22 >> 4, 5);
                sStatus.drawFrame(screenGraphics, 15, 48, 3, 0, 0, 0);

                if (small) {
                    // The second bar holds data[28] out of 20, so a full bar is 85, or 116 pixels.
                    if ((number = Actor.finalBoss.data[28] * 85 / 20) == 0
                            && Actor.finalBoss.data[28] > 0) {
                        number = 1;
                    }

                    screenGraphics.setClip(0, 0, 240, 304);
                    sStatus.drawFrame(screenGraphics, 14, 41, 14, 0, 0, 0);
                    screenGraphics.setClip(41, 14, number * 22 >> 4, 5);
                    sStatus.drawFrame(screenGraphics, 13, 41, 14, 0, 0, 0);
                }

                screenGraphics.setClip(0, 0, 240, 304);
                // Boss bars redraw only when bossBarDirty is set again.
                cursorX = 0;
            }

            // Only this HUD clears the mask; flagEventUpdate then requests one more health bar
            // redraw next frame.
            redrawFlags = 0;

            if (moving) {
                redrawFlags |= 0x00020000;
                moving = false;
            }
        } else if (player.kind == 100) {
            Sprite sHud = sprites[19];
            sHud.drawFrame(screenGraphics, 0, animTicks % 22, 64, 304, 0, 0, 0);
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(22, 293, 148, 11);
            // Example: health 50 reveals 74 of the 148 pixels.
            screenGraphics.setClip(22, 293, 148 * player.health / 100, 11);
            sHud.drawFrame(screenGraphics, 1, animTicks % 7, 13, 304, 0, 0, 0);
            screenGraphics.setClip(0, 0, 240, 304);
            sHud.drawFrame(screenGraphics, 0, 0, 304, 0, 0, 0);
            buttonSprite.setPalette(0);
            buttonSprite.drawString(screenGraphics, Integer.toString(player.health), 209, 307, 17);
            sHud.drawFrame(screenGraphics, 33, 240, 304, 0, 0, 0);
        } else if (player.kind == 123) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(22, 293, 148, 11);
            Sprite sHud = sprites[19];

            sHud.drawFrame(screenGraphics, 20, 0, 304, 0, 0, 0);
            if (player.health > 0) {
                // Health 100 selects frame 21; any health from 1 to 19 selects frame 26.
                sHud.drawFrame(screenGraphics, 26 - (player.health) / 20, 0, 304, 0, 0, 0);
            }

            // speed indicator
            int id = player.speed == 3200 ? 0
                    : player.speed == 2800 ? 2 : 3;
            sHud.drawFrame(screenGraphics, 26 + id, 18, 304, 0, 0, 0);
            buttonSprite.setPalette(0);
            buttonSprite.drawString(screenGraphics, Integer.toString(player.health), 85, 309, 17);

            // The chase boss is the kind-122 chaser; initialized is set once it runs and its
            // first update starts the clock the countdown below reads.
            if (Actor.chaser != null && Actor.initialized) {
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 0, 240, 11);
                buttonSprite.setPalette(0);
                buttonSprite.drawString(screenGraphics, readString(2, 30), 3, 0, 20);
                int number = Actor.chaser.health * 135 / 100;
                sHud.drawFrame(screenGraphics, 32, 48, 3, 0, 0, 0);
                screenGraphics.setClip(48, 3, number * 22 >> 4, 5);
                sHud.drawFrame(screenGraphics, 31, 48, 3, 0, 0, 0);
                screenGraphics.setClip(0, 0, 240, 304);
            }

            sHud.drawFrame(screenGraphics, 33, 240, 304, 0, 0, 0);
        }

        // countdown during the boss fight; the player dies when it runs out
        if (player.kind == 123 && Actor.timerMode == 0 && Actor.initialized) {
            int time;
            // Fifteen seconds from timerStart, not counting elapsedTime. At 14.5 s the display
            // shows 1; at 15.0 s the result is 0 and the player is set to state 6.
            if ((time = 15 - (int) (System.currentTimeMillis() - startTime - elapsedMillis) / 1000) > 0) {
                buttonSprite.setPalette(0);
                buttonSprite.drawString(screenGraphics, "" + time, 123, 16, 17);
                return;
            }
            player.setState(6);
        }
    }

    private static void drawTile(Graphics graphics, int index, int x, int y) {
        if (index >= 0 && index <= mapSize) {
            int tile;
            // in these modes the high bit of a map cell marks a flipped tile
            if (categoryType != 3 && categoryType != 0 && categoryType != 1 && categoryType != 5) {
                // In the other modes the full byte is the tile index and 255 means no tile.
                tile = mapData[index] & 0xff;
            } else {
                tile = mapData[index] & 0x7f;
            }

            if (tile >= 0 && tile != 255) {
                int flip = 0;
                if ((categoryType == 3 || categoryType == 0 || categoryType == 1 || categoryType == 5)
                        && (mapData[index] & 0x80) != 0) {
                    flip = 1;
                }

                // Tiles mapped to -1 have no frame and are left blank.
                if (tileFrames[tile] != -1) {
                    iconSprite.drawTile(graphics, tileFrames[tile], x, y, flip);
                }
            }
        }
    }

    private static void updateClipRect() {
        int top = 0;
        int width = screenWidth;
        int height = screenHeight;

        // Cinematic step 0 letterboxes the view from y 72; a 185-pixel height would pass 232, so
        // it is cut to 160.
        if (cinematicMode && cinematicStep == 0) {
            top = 72;
            if (72 + height > 232) {
                height = 160;
            }
        }

        if (levelSubPhase > 0) {
            if (clipStartY < 0 + levelSubPhase * 8) {
                clipStartY = 0 + levelSubPhase * 8;
            }

            if (clipStartY + clipHeight > 0 + screenHeight - levelSubPhase * 8) {
                clipHeight = 0 + screenHeight - levelSubPhase * 8 - clipStartY;
            }
        }

        clipStartX = 0;
        clipStartY = top;
        clipWidth = width;
        clipHeight = height;
    }

    private static void drawWorld() {
        Actor a;
        // Camera positions are negative world offsets in 8-bit fixed point; a world pixel is 16/22
        // of a screen pixel, so the 176-pixel screen spans 128 world pixels. Example: mapWidth 20
        // gives -((320 - 128) << 8) = -49152.
        int minX = -(mapWidth * 16 - (screenWidth << 4) / 22 << 8);
        int minY = -(mapHeight * 16 - (screenHeight << 4) / 22 << 8);

        if (cinematicMode) {
            camera.posX = cinematicCameraX;
            camera.posY = cinematicCameraY;
        } else {
            if (cameraDragX > 0) {
                cameraDragX = 0;
            }

            if (cameraDragX < minX) {
                cameraDragX = minX;
            }

            if (cameraDragY > 0) {
                cameraDragY = 0;
            }

            if (cameraDragY < minY) {
                cameraDragY = minY;
            }

            if (player.kind != 100 && player.kind != 123) {
                // Eases a quarter of the way toward the drag target each frame; the two vehicle
                // modes (100, 123) move halfway while the player is alive.
                camera.posX = (3 * camera.posX + cameraDragX) >> 2;
                camera.posY = (3 * camera.posY + cameraDragY) >> 2;
            } else if (player.anchored) {
                camera.posX = (3 * camera.posX + cameraDragX) >> 2;
                camera.posY = (3 * camera.posY + cameraDragY) >> 2;
            } else {
                camera.posX = (camera.posX + cameraDragX) >> 1;
                camera.posY = (camera.posY + cameraDragY) >> 1;
            }

            // Shake is added after easing, so it carries into the next frame's blend. For even
            // values the sign alternates while shrinking: 8 gives +1024, 6 gives -768, 4 gives
            // +512, 2 gives -256.
            if (bufferX > 0) {
                camera.posX += ((bufferX % 4) == 0) ? (bufferX << 7) : -(bufferX << 7);

                bufferX -= 2;
            }

            if (bufferY > 0) {
                camera.posY += ((bufferY % 4) == 0) ? (bufferY << 7) : -(bufferY << 7);

                bufferY -= 2;
            }
        }

        // snap the camera to whole screen pixels
        camera.posX = camera.posX * 22 >> 4;
        camera.posX &= ~0xff;
        camera.posX = (camera.posX << 4) / 22;
        camera.posY = camera.posY * 22 >> 4;
        camera.posY &= ~0xff;
        camera.posY = (camera.posY << 4) / 22;

        // The lower limits are snapped the same way, so clamping below cannot leave a position
        // between screen pixels.
        int minLimitX = (((minX * 22 >> 4) & ~0xff) << 4) / 22;
        int minLimitY = (((minY * 22 >> 4) & ~0xff) << 4) / 22;

        if (camera.posX > 0) {
            camera.posX = 0;
        }

        if (camera.posX < minLimitX) {
            camera.posX = minLimitX;
        }

        if (camera.posY > 0) {
            camera.posY = 0;
        }

        if (camera.posY < minLimitY) {
            camera.posY = minLimitY;
        }

        updateClipRect();

        camera.bounds[0] = -camera.posX;
        camera.bounds[1] = -camera.posY;
        camera.bounds[2] = -camera.posX + ((screenWidth << 4) / 22 << 8);
        camera.bounds[3] = -camera.posY + ((screenHeight << 4) / 22 << 8);

        // A window around the player: one screen width to each side and half a screen height above
        // and below.
        camera.data[0] = player.posX - ((screenWidth << 4) / 22 << 8);
        camera.data[1] = player.posY - ((screenHeight << 4) / 22 << 7);
        camera.data[2] = player.posX + ((screenWidth << 4) / 22 << 8);
        camera.data[3] = player.posY + ((screenHeight << 4) / 22 << 7);

        // Background and effect actors are reclassified only while the camera pixel position
        // differs from cameraLimitXMax/YMax; the main actors are reclassified every frame.
        popupVisible = (camera.posX >> 8) != -cameraLimitXMax
                || (camera.posY >> 8) != -cameraLimitYMax;

        // In cinematic mode with map modes 3, 4 and 5 the regular actor lists are neither updated
        // nor drawn; paintActors draws the scene instead.
        if (!cinematicMode || categoryType != 3 && categoryType != 4 && categoryType != 5) {
            if (popupVisible) {
                for (int i = 0; i < bugs2; i++) {
                    a = activeActors[i];
                    a.classifyContact();
                }
            }

            if (popupVisible) {
                for (int i = 0; i < 96; i++) {
                    if ((a = archerUnits[i]) != null) {
                        a.classifyContact();
                    }
                }
            }

            for (int i = 0; i < actorCount; i++) {
                a = actors[i];
                a.classifyContact();
            }
        }

        scrollBackground(-(camera.posX >> 8), -(camera.posY >> 8) - (scrollX >> 8));
        drawBackground();

        screenGraphics.setClip(clipStartX, clipStartY, clipWidth, clipHeight);

        if (categoryIndex == 6) {
            drawLightOverlay(screenGraphics);
        }

        // white flash
        if (flashFrames > 0) {
            // Returning here skips the actors, the cinematic paint, the countdown digits and the
            // scanlines for this frame.
            flashFrames--;
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(clipStartX, clipStartY, clipWidth, clipHeight);

            return;
        }

        if (!cinematicMode || categoryType != 3 && categoryType != 4 && categoryType != 5) {
            for (int i = 0; i < bugs2; i++) {
                a = activeActors[i];

                if (a.hasFlag(4)) {
                    a.draw(screenGraphics);
                }
            }

            for (int i = 0; i < 96; i++) {
                if ((a = archerUnits[i]) != null
                        && ((a.flags & 0x80000000) != 0 || a.hasFlag(4))
                        && (!cinematicMode || allowSpecial)) {
                    a.draw(screenGraphics);
                }
            }

            // Draws in three passes so priority 1 lies under 2 and 2 under 3. While frozen, the
            // listed characters are left out here and drawScanlines draws them on top.
            for (int i = 1; i <= 3; i++) {
                for (int j = 0; j < actorCount; j++) {
                    a = actors[j];

                    if (a.mode == i && ((a.flags & 0x80000000) != 0 || a.hasFlag(4))
                            && (!Actor.frozen
                            || a.kind != 18954 && a.kind != 19211
                            && a.kind != 7 && a.kind != 8 && a.kind != 19224)) {
                        a.draw(screenGraphics);
                    }
                }
            }
        }

        if (cinematicMode) {
            paintActors();
        }

        if (countdownDisplay > 0) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, screenWidth, 20);
            captionSprite.setPalette(0);
            captionSprite.drawString(screenGraphics, (countdownDisplay / 10) + "", screenWidth / 2, 10, 3);

            if (countdownDisplay % 2 == 0) {
                screenGraphics.setColor(0xff0000);
                screenGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                screenGraphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
            }
        }

        if (scanlineValue != 0) {
            drawScanlines();
        }
    }

    private static void drawScanlines() {
        // Offsetting by the camera makes the lines scroll with the world.
        int y = (camera.posY >> 8) % 8;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);

        if (abs(scanlineValue) == 1) {
            for (; y < screenHeight + 0; y += 8) {
                screenGraphics.setColor(0x8d302f);
                screenGraphics.drawLine(0, y, 0 + screenWidth, y);
            }
        } else if (abs(scanlineValue) == 2) {
            for (; y < screenHeight + 0; y += 4) {
                screenGraphics.setColor(0x751d5b);
                screenGraphics.drawLine(0, y, 0 + screenWidth, y);
            }
        } else if (abs(scanlineValue) == 3) {
            for (; y < screenHeight + 0; y += 2) {
                screenGraphics.setColor(0x751d5b);
                screenGraphics.drawLine(0, y, 0 + screenWidth, y);
            }
        } else if (abs(scanlineValue) == 4) {
            for (; y < screenHeight + 0; y += 2) {
                screenGraphics.setColor(0x902c44);
                screenGraphics.drawLine(0, y, 0 + screenWidth, y);
            }
        } else if (scanlineValue > 4) {
            for (; y < screenHeight + 0; y += 2) {
                screenGraphics.setColor(0xd14f03);
                screenGraphics.drawLine(0, y, 0 + screenWidth, y);
            }
        }

        // while frozen, the characters are drawn over the scanlines
        if (Actor.frozen) {
            // Only priorities 1 and 2 are redrawn over the scanlines.
            for (int i = 1; i <= 2; i++) {
                for (int j = 0; j < actorCount; j++) {
                    Actor a = actors[j];

                    if (a.mode == i && ((a.flags & 0x80000000) != 0 || a.hasFlag(4))
                            && (a.kind == 18954
                            || a.kind == 19211
                            || a.kind == 19224
                            || a.kind == 1042
                            || a.kind == 7
                            || a.kind == 8)) {
                        a.draw(screenGraphics);
                    }
                }
            }
        }

        // A negative value fades on its own: -4 draws every 2 pixels, then -3, then -2 every 4,
        // then -1 every 8, and reaching 0 forces a full HUD redraw. Positive values keep rising
        // and stay on the last style.
        scanlineValue++;

        if (scanlineValue == 0) {
            redrawFlags = -1;
        }
    }

    /**
     * Persists settings and progress in the first record of record store "DIEH"; write=false loads
     * them back. Any exception is swallowed, so a failed load leaves the current field values
     * untouched.
     */
    private static void accessRecordStore(boolean write) {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("DIEH", true);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if (write) {
                // Layout: byte 0 sound, bytes 1-2 zero, byte 3 help, bytes 4-7 an int written as
                // 0, bytes 8-11 levelID/stageID/gameMode/rank, 12-63 thirteen high score ints,
                // 64-76 thirteen character bytes; the rest stays zero. The read branch skips to
                // the same offsets, so both sides must change together.
                byte[] data = new byte[168];
                data[0] = (byte) (GameCanvas.soundEnabled ? 1 : 0);
                data[3] = (byte) (GameCanvas.firstRun ? 1 : 0);
                int offset = writeInt(data, 4, 0);
                // Values are cast to byte here and read back with & 0xFF, so only 0..255 survive
                // the round trip.
                data[offset++] = (byte) GameCanvas.itemLimit;
                data[offset++] = (byte) GameCanvas.categoryIndex;
                data[offset++] = (byte) GameCanvas.columnLimit;
                data[offset++] = (byte) GameCanvas.difficulty;

                // Only the first 13 of the 14 highScores and characterData entries are stored.
                for (int i = 0; i < 13; i++) {
                    offset = writeInt(data, offset, highScores[i]);
                }

                for (int i = 0; i < 13; i++) {
                    data[offset++] = highScoreTags[i];
                }

                // The first record is overwritten in place, so the store never holds more than one
                // record from this method.
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } else {
                if (re.hasNextElement()) {
                    int offset = 0;
                    byte[] data = rs.getRecord(re.nextRecordId());
                    GameCanvas.soundEnabled = data[offset++] != 0;
                    offset += 2;
                    GameCanvas.firstRun = data[offset++] != 0;
                    offset += 4;
                    GameCanvas.itemLimit = (data[offset++] & 0xFF);
                    GameCanvas.categoryIndex = (data[offset++] & 0xFF);
                    GameCanvas.columnLimit = (data[offset++] & 0xFF);
                    GameCanvas.difficulty = (data[offset++] & 0xFF);
                    // stageModes has 13 entries, so a stored stageID outside 0..12 throws here and
                    // the rest of the load is skipped.
                    GameCanvas.categoryType = categoryTable[GameCanvas.categoryIndex];

                    for (int i = 0; i < 13; i++) {
                        highScores[i] = readInt(data, offset);
                        offset += 4;
                    }

                    for (int i = 0; i < 13; i++) {
                        highScoreTags[i] = data[offset++];
                    }
                }
            }

            re.destroy();
        } catch (Exception ignored) {
        }

        // Closed in its own try so the store is released even when reading or writing failed.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        System.gc();
    }

	public static void registerEntity(Actor actor) {
		if (loadingScript) {
			// During script loading, each registered actor gets the next sequential script id. An
			// actor whose id appears in savedIds[0..removedLimit) is not registered at all.
			actor.scriptId = scriptIndex++;
			for (int index = 0; index < removedLimit; index++) {
				if (actor.scriptId == savedIds[index]) {
					return;
				}
			}
		} else {
			actor.scriptId = -1;
		}
		if (actor.mode == -1) {
			// Actors beyond 48 in mode -1 are dropped without notice.
			if (bugs2 < 48) {
				activeActors[bugs2] = actor;
				bugs2++;
				return;
			}
		} else {
			if (actor.mode == 0) {
				// Mode 0 actors go into a 96-slot ring. Once countB passes 96, the oldest slots
				// are overwritten, and countB keeps counting past the array size.
				archerUnits[countB % 96] = actor;
				countB++;
				return;
			}
			// Actors beyond 500 are not listed anywhere, including the kind-specific lists.
			if (actorCount < 500) {
				actors[actorCount] = actor;
				actorCount++;
				if ((actor.kind & 0x100) != 0) {
					actorRefs[countD] = actor;
					countD++;
				}
				// The kind-specific lists and counters are filled only while a script is loading.
				if (loadingScript) {
					if (actor.kind == 1044) {
						listF[countF] = actor;
						countF++;
					}
					if (actor.kind == 1045) {
						listI[countI] = actor;
						countI++;
					}
					if (actor.kind == 1046) {
						listJ[countJ] = actor;
						countJ++;
					}
					if (actor.kind == 25) {
						bossUnits[countG] = actor;
						countG++;
					}
					if (actor.kind == 1076) {
						listH[countH] = actor;
						countH++;
					}
					if (actor.kind == 1050) {
						layers[countE] = actor;
						countE++;
					}
					if (actor.kind == 101) {
						cannonUnits[countL] = actor;
						countL++;
					}
					if (actor.kind == 120) {
						listM[countM] = actor;
						countM++;
					}
					if (actor.kind == 110) {
						attemptCount++;
					}
					if (actor.kind == 118) {
						enemyCount++;
					}
				}
			}
		}
	}

	public static void removeEntity(Actor actor) {
		if (actor == null) {
			return;
		}
		// Script-created actors record their id in liveIds while there is room. Actors with id -1,
		// created outside script loading, are not recorded.
		if (actor.scriptId != -1 && liveCount < liveIds.length) {
			liveIds[liveCount++] = actor.scriptId;
		}
		// The actor is only flagged and the dirty mark is set. It stays in every list here.
		actor.flags |= 0x80000;
		actorsDirty = true;
	}

	private static void applyResetFlags(int flags) {
		bufferX = 0;
		bufferY = 0;
		bannerX = -1;
		if ((flags & 1) != 0) {
			resetCameraState();
			clearLists();
		}
		if ((flags & 2) != 0) {
			itemCount2 = 0;
			collectedCount = 0;
			correctCount = 0;
			attemptCount = 0;
			hudOffset = 0;
			cameraMode = 0;
			// A flag value of 255 zeroes the other counters but keeps deathCount.
			if (flags != 255) {
				deathCount = 0;
			}
			loadScript();
		}
		if ((flags & 4) != 0 || (flags & 8) != 0) {
			resetInput(2);
			anchorSlot = -1;
			hoverSlot = -1;
			clearScreenPending = true;
			screenState = 16;
			stopAudio();
			Actor.collisionCountdown = 0;
			startTime = System.currentTimeMillis();
			elapsedMillis = 0;
			Actor.initialized = false;
			startTime = System.currentTimeMillis();
			totalTime = startTime;
			activeCount = 0;
		}
		if ((flags & 4) != 0) {
			int track = 1;
			// Audio track by categoryType: 0 uses 2, 1 uses 3, 3 and 4 use 4, 5 uses 5, and any
			// other type uses 1.
			switch (categoryType) {
				case 0: 
					track = 2;
					break;
				case 3: 
				case 4: 
					track = 4;
					break;
				case 1: 
					track = 3;
					break;
				case 5: 
					track = 5;
					break;
			}
			setAudioTrack(track);
		}
		countdown = 0;
		if (categoryIndex == 6) {
			resetLights();
		}
		// This comes after the bit-2 reset, so these counts of 1 override the zeroing just done.
		if (categoryIndex == 12) {
			Actor.finalBoss.animation.setPalette(0);
			collectedCount = 1;
			correctCount = 1;
			attemptCount = 1;
		}
	}

	private static void clearLevel() {
		if (camera != null) {
			camera.posX = 0;
			camera.posY = 0;
		}
		cameraDragX = 0;
		cameraDragY = 0;
		tileFrames = null;
		mapData = null;
		images = null;
		scriptData2 = null;
		saveData = null;
		unloadStrings(3);
		levelId = -1;
		// Camera state is reset only when the category changes, so it carries over when the same
		// category reloads.
		if (bonusIndex != categoryIndex) {
			resetCameraState();
		}
		System.gc();
		clearLists();
	}

	private static void clearLists() {
		// The loop bounds match the sizes allocated in updateLoading. A list that was never
		// allocated is skipped, but its count is still zeroed.
		if (activeActors != null) {
			for (int index = 0; index < 48; index++) activeActors[index] = null;
		}
		bugs2 = 0;
		if (archerUnits != null) {
			for (int index = 0; index < 96; index++) archerUnits[index] = null;
		}
		countB = 0;
		if (actors != null) {
			for (int index = 0; index < 500; index++) actors[index] = null;
		}
		actorCount = 0;
		if (layers != null) {
			for (int index = 0; index < 8; index++) layers[index] = null;
		}
		countE = 0;
		if (cannonUnits != null) {
			for (int index = 0; index < 200; index++) cannonUnits[index] = null;
		}
		countL = 0;
		if (listM != null) {
			for (int index = 0; index < 200; index++) listM[index] = null;
		}
		countM = 0;
		if (bossUnits != null) {
			for (int index = 0; index < 8; index++) bossUnits[index] = null;
		}
		countG = 0;
		if (listH != null) {
			for (int index = 0; index < 10; index++) listH[index] = null;
		}
		countH = 0;
		Actor.bossActor = null;
		Actor.controllerActor = null;
		Actor.shootTarget = null;
		Actor.heldPlatform = null;
		Actor.activeInstance = null;
		Actor.shotEffect = null;
		Actor.dropperActor = null;
		Actor.leftPart = null;
		Actor.rightPart = null;
		Actor.chaser = null;
		Actor.focus = null;
		if (actorRefs != null) {
			for (int index = 0; index < 192; index++) actorRefs[index] = null;
		}
		countD = 0;
		if (listF != null) {
			for (int index = 0; index < 16; index++) listF[index] = null;
		}
		countF = 0;
		if (listI != null) {
			for (int index = 0; index < 8; index++) listI[index] = null;
		}
		countI = 0;
		if (listJ != null) {
			for (int index = 0; index < 16; index++) listJ[index] = null;
		}
		countJ = 0;
		if (effectUnits != null) {
			for (int index = 0; index < 20; index++) effectUnits[index] = null;
		}
		resetCounters();
	}

	private static void resetCounters() {
		difficulty2 = 0;
		nextNode = -1;
		difficulty3 = 1;
		levelSubPhase = 0;
		targetY = 0;
		redrawFlags = -1;
		anchorSlot = -1;
		hoverSlot = -1;
		cameraLimitXMax = -1;
		cameraLimitYMax = -1;
		cinematicMode = false;
		pendingText = -1;
		selectY = -1;
		selectZ = -1;
		bannerX = -1;
		cameraReset = false;
		cameraXOverride = false;
		cameraYOverride = false;
		scanlineValue = 0;
		clipLeft = -1;
		enemyUnit = null;
		System.gc();
	}

	private static void updateLoading() {
		if (frameCounter2 == 1) {
			stopAudio();
		}
		showLoadingScreen(false, frameCounter2);
		// The bar grows out from x = 120 across 72 steps. At frameCounter2 36, barWidth is 60 and
		// the rect spans x 60 to 180. At 72 it spans 0 to 240.
		int barWidth = 120 * frameCounter2 / 72;
		screenGraphics.setColor(15003129);
		screenGraphics.fillRect(120 - barWidth, 245, barWidth << 1, 6);
		screenGraphics.setColor(5995903);
		screenGraphics.drawRect(120 - barWidth, 245, barWidth << 1, 6);
		// Loading advances one step per frame. A nonzero actionFlag uses up a frame without
		// advancing, so the screen and bar are redrawn before the next step runs.
		if (actionFlag != 0) {
			actionFlag = 0;
		} else {
			frameCounter2++;
			if (frameCounter2 == 2) {
				releaseResources(true);
			} else if (frameCounter2 == 3) {
				buttonSprite.buildImages(0, 16, 25, -1);
				startAudioThread();
			} else if (frameCounter2 == 4) {
				sprites = new Sprite[31];
				loadResource("/s2", false);
			} else if (frameCounter2 >= 5 && frameCounter2 <= 35 && (screenFlags[frameCounter2 - 5] & (1 << categoryType)) != 0) {
				sprites[frameCounter2 - 5] = new Sprite();
				sprites[frameCounter2 - 5].load(loadEntry(frameCounter2 - 5), 0);
				freeEntry(frameCounter2 - 5);
			} else if (frameCounter2 == 36) {
				if (sprites[1] != null) {
					int j;
					if (categoryType == 0) {
						Sprite sprite = sprites[1];
						for (j = 0; j < sprite.frameCounts[94]; j++) sprite.aframeData[(sprite.sequenceStart[94] + j) * 5 + 1] = 1;
					}
					for (j = 0; j < 9; j++) {
						sprites[1].loadPart(j, loadEntry(31 + j));
					}
				}
				// This closes the "/s2" resource opened at step 4. Steps 5 to 36 read from that
				// open file, so they must stay between the open and this close.
				closeResource();
			} else if (frameCounter2 >= 37 && frameCounter2 <= 67) {
				int i = frameCounter2 - 37;
				if (sprites[i] != null) {
					if (i == 0 && categoryType != 3 && categoryType != 4 && categoryType != 5) {
						sprites[i].buildImages(0, 0, -1, -1);
					} else if (i == 15 && categoryIndex == 8) {
						sprites[i].buildImages(2, 0, -1, -1);
						sprites[i].buildImages(0, 0, -1, 2);
						sprites[i].buildImages(1, 10, -1, 2);
					} else if (i == 16 && categoryIndex == 8) {
						sprites[i].buildImages(5, 0, -1, -1);
						int j;
						for (j = 6; j < 8; j++) {
							sprites[i].buildImages(j, 0, 8, 5);
							sprites[i].buildImages(j, 9, -1, -1);
						}
						for (j = 8; j < 10; j++) {
							sprites[i].buildImages(j, 0, 8, 5);
						}
						for (j = 0; j < 5; j++) {
							sprites[i].buildImages(j, 0, -1, j + 5);
						}
					} else if (i == 17 && categoryIndex == 8) {
						sprites[i].buildImages(1, 0, -1, -1);
						sprites[i].buildImages(0, 0, -1, 1);
					} else if (i == 23 && categoryIndex == 8) {
						sprites[i].buildImages(2, 0, -1, -1);
						sprites[i].buildImages(0, 0, -1, 2);
					} else if (i == 25 && categoryIndex == 8) {
						int j;
						for (j = 1; j < sprites[i].palettes[0].length; j++) {
							// The rule's low byte moves into the top byte and the low 24 bits
							// become 0xffffaf. For example, 0x12345678 becomes 0x78ffffaf. Element
							// 0 is left unchanged.
							sprites[i].palettes[0][j] = (sprites[i].palettes[0][j] << 8 & ~0xffffff) | 0xffffaf;
						}
					} else if (i == 20 && categoryIndex == 8) {
						// kept as loaded
					} else if (i == 11 && (categoryType == 3 || categoryType == 4 || categoryType == 5)) {
						// kept as loaded
					} else if (i == 19) {
						if (categoryIndex != 11) sprites[i].buildImages(0, 0, 6, -1);
					} else if (i != 5 && i != 9 && i != 10 && i != 12 && i != 29 && i != 25 && i != 17 && i != 24 && i != 19) {
						sprites[i].buildImages(0, 0, -1, -1);
						if (i == 15) {
							sprites[i].buildImages(1, 10, -1, 0);
						}
						if (i == 20) {
							sprites[i].buildImages(1, 4, -1, 0);
						}
						if (i == 23 || i == 28) {
							if (i != 23 || categoryIndex == 11) {
								sprites[i].buildImages(1, 0, -1, -1);
							}
						}
						if (i == 16) {
							int j;
							for (j = 1; j < 3; j++) {
								sprites[i].buildImages(j, 0, 8, 0);
								sprites[i].buildImages(j, 9, -1, -1);
							}
							for (j = 3; j < 5; j++) {
								sprites[i].buildImages(j, 0, 8, 0);
							}
						}
						sprites[i].setPalette(0);
						// Slots 15, 16 and 20 skip compile and are only set to mode 0.
						if (i != 15 && i != 20 && i != 16) sprites[i].release();
					}
					System.gc();
				}
			} else if (frameCounter2 == 68) {
				// Lists are sized here to the fixed bounds that clearLists walks. cannonUnits and
				// listM exist only for category types 3, 4 and 5, so they may stay null.
				levelData2 = levelChunks[categoryType - 0];
				activeActors = new Actor[48];
				archerUnits = new Actor[96];
				actors = new Actor[500];
				bossUnits = new Actor[8];
				listH = new Actor[10];
				layers = new Actor[8];
				if (categoryType == 3 || categoryType == 4 || categoryType == 5) {
					cannonUnits = new Actor[200];
					listM = new Actor[200];
				}
				actorRefs = new Actor[192];
				listF = new Actor[16];
				listI = new Actor[8];
				listJ = new Actor[16];
				camera = new Actor();
				Actor.camera = camera;
				if (categoryType == 0) {
					player = new Actor(18954, 0, 0, 0, null);
				} else if (categoryType == 3 || categoryType == 4) {
					player = new Actor(100, 15, 0, 0, null);
				} else if (categoryType == 5) {
					player = new Actor(123, 23, 0, 0, null);
				} else if (categoryType == 1) {
					player = new Actor(18954, 0, 0, 0, null);
				} else if (categoryType == 2) {
					player = new Actor(18954, 0, 0, 0, null);
				}
				Actor.player = player;
				System.gc();
			} else if (frameCounter2 == 69) {
				loadLevel(categoryIndex);
			} else if (frameCounter2 == 70) {
				loadTutorial();
				// This runs only without a tutorial, because createTileImages sets iconSprite to
				// null when hasTutorial is true.
				if (!hasTutorial && categoryType == 3 && categoryIndex == 8) {
					iconSprite.setPalette(1);
				}
			} else if (frameCounter2 == 71) {
				// Flags 3 runs clearLists and then loadScript. This needs the lists allocated at
				// step 68 and scriptData loaded at step 69, so it must come after both.
				applyResetFlags(3);
				accessRecordStore(true);
				resetInput(2);
				System.gc();
			} else if (frameCounter2 == 72) {
				screenState = 29;
				textX = 0;
				wrapText(3, 0, 214, 54);
			}
		}
	}

	private static void loadLevel(int levelIndex) {
		levelId = levelIndex;
		System.gc();
		loadResource("/l0b", false);
		saveData = loadEntry(0 + levelIndex);
		scriptData2 = loadEntry(13 + levelIndex);
		// Each block in "/l0b" holds 13 entries per kind, so levelIndex must be between 0 and 12.
		// Script, secondary script and the two string entries sit at offsets 0, 13, 26 and 39.
		loadStrings(3, loadEntry(26 + levelIndex), loadEntry(39 + levelIndex));
		closeResource();
		loadResource("/l0a", false);
		byte[] levelBytes = loadEntry(0 + levelIndex);
		mapData = loadEntry(13 + levelIndex);
		closeResource();
		// Header layout: width at byte 0, height at byte 2, a table count at byte 4, then count
		// shorts from byte 5. With count 3, the shorts are at 5, 7 and 9.
		mapWidth = readShort(levelBytes, 0);
		mapHeight = readShort(levelBytes, 2);
		mapSize = mapWidth * mapHeight;
		// The output is sized exactly mapSize. Input that expands to less leaves trailing zeros.
		mapData = decompressRle(mapData, mapSize);
		int count;
		tileFrames = new short[count = levelBytes[4] & 0xFF];
		int offset = 5;
		for (int index = 0; index < count; index++) {
			tileFrames[index] = readShort(levelBytes, offset);
			offset += 2;
		}
		System.gc();
		camera.posX = 0;
		camera.posY = 0;
		if (categoryIndex == 6) {
			loadLightmaps();
		} else {
			unloadLightmaps();
		}
	}

	// Run-length decoding: a header with the high bit set is followed by that many literal bytes,
	// otherwise the next byte is repeated header times.
	private static byte[] decompressRle(byte[] input, int size) {
		byte[] output = new byte[size];
		int inLength = input.length;
		int readPos = 0;
		int writePos = 0;
		int value = 0;
		while (readPos < inLength) {
			int header = input[readPos++] & 0xFF;
			if ((header & 0x80) != 0) {
				// For example, 0x83 a b c copies a, b and c, while 0x05 0x07 writes five bytes of
				// 7. A header of 0 still uses up one value byte.
				for (int count = header & 0x7F; count > 0; count--) output[writePos++] = input[readPos++];
			} else {
				int count = header & 0x7F;
				value = input[readPos++];
				for (; count > 0; count--) output[writePos++] = (byte) value;
			}
		}
		return output;
	}

	private static void loadTutorial() {
		loadResource("/t" + categoryType, false);
		iconSprite = new Sprite();
		iconSprite.load(loadEntry(0), 0);
		if (hasTutorial) {
			if (categoryIndex == 2 || categoryIndex == 5) {
				iconSprite.setPalette(1);
			}
			if (categoryType == 3 && categoryIndex == 8) {
				iconSprite.setPalette(1);
			}
			createTileImages();
		}
		closeResource();
	}

	private static void createTileImages() {
		images = new Image[tileFrames.length];
		for (int index = 0; index < tileFrames.length; index++) {
			// Negative table entries leave a null image.
			if (tileFrames[index] >= 0) {
				images[index] = iconSprite.getImage(tileFrames[index]);
			}
		}
		iconSprite = null;
		System.gc();
	}

	// Each script record is a count byte followed by that many little-endian 16-bit values:
	// type, x, y and up to 14 arguments.
	private static void loadScript() {
		enemyCount = 0;
		scriptIndex = 0;
		loadingScript = true;
		int byteIndex = 0;
		int[] params = new int[17];
		int[] args = new int[14];
		byte[] scriptBytes = saveData;
		replayCount = 0;
		while (byteIndex < scriptBytes.length) {
			for (int paramIndex = 0; paramIndex < 17; paramIndex++) params[paramIndex] = 0;
			int paramCount = scriptBytes[byteIndex++] & 0xFF;
			for (int paramIndex = 0; paramIndex < paramCount; paramIndex++) {
				// Values are read as signed 16-bit. Values a record omits stay 0 because params is
				// cleared for each record.
				params[paramIndex] = (short) ((scriptBytes[byteIndex++] & 0xFF) + ((scriptBytes[byteIndex++] & 0xFF) << 8));
			}
			int type = params[0];
			int posX = params[1];
			int posY = params[2];
			for (int argIndex = 0; argIndex < 14; argIndex++) args[argIndex] = params[argIndex + 3];
			int kind = -1;
			int aiMode = -1;
			if (type == 0 || type == 41 || type == 64) {
				replayCount = 1;
				// Only the first player record sets the spawn point and the follow flag. Later
				// player records reuse the stored spawn.
				if (followIndex == -1 && lockIndex == -1) {
					followIndex = posX << 8;
					lockIndex = posY << 8;
					followCamera = args[0] != 0;
				}
				registerEntity(player);
				// Types 41 and 64 pass args[0] as the last init argument, and type 0 passes
				// args[1]. Each one snaps the camera to the drag position.
				if (type == 41) {
					player.place(100, followIndex, lockIndex, followCamera, args[0]);
					updateCamera(false);
					camera.posX = cameraDragX;
					camera.posY = cameraDragY;
				} else if (type == 64) {
					player.place(123, followIndex, lockIndex, followCamera, args[0]);
					updateCamera(false);
					camera.posX = cameraDragX;
					camera.posY = cameraDragY;
				} else {
					player.place(18954, followIndex, lockIndex, followCamera, args[1]);
					updateCamera(false);
					camera.posX = cameraDragX;
					camera.posY = cameraDragY;
				}
				anchorSlot = -1;
				hoverSlot = -1;
			} else {
				// A spawnTable entry packs kind in bits 8 to 23 and aiMode in the low byte. For
				// example, 0x041402 gives kind 1044 and mode 2. Mode 255 means -1, and mode 254
				// means the player class.
				kind = spawnTable[type] >> 8 & 0xFFFF;
				aiMode = spawnTable[type] & 0xFF;
				if (aiMode == 255) {
					aiMode = -1;
				} else if (aiMode == 254) {
					aiMode = getPlayerClass();
				}
			}
			// Only non-player records reach this with kind >= 0. Player records reuse the existing
			// player.
			if (kind >= 0) {
				new Actor(kind, aiMode, posX, posY, args);
			}
		}
		// The flag is cleared before restoreSnapshot, so actors registered from there on get id
		// -1.
		loadingScript = false;
		restoreSnapshot();
		if (cameraSpeed != 0) runCommand(cameraSpeed, 1);
		System.gc();
	}

	public static int getPlayerClass() {
		int playerClass = 0;
		// Category type 0 gives 6, type 1 gives 7, and every other type gives 8.
		if (categoryType == 0) { playerClass = 6; }
		else if (categoryType == 1) { playerClass = 7; }
		else { playerClass = 8; }
		return playerClass;
	}

    /**
     * Clears every scene-save value. cameraParams[0] going back to 0 marks that no scene is
     * stored; startScene sets it to 1.
     */
    private static void resetCameraState() {
        followIndex = -1;
        lockIndex = -1;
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
                if (snapshotActors[snap][0] == actors[i].scriptId) {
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
        followIndex = x << 8;
        lockIndex = y << 8;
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
                cameraParams[11] = iconSprite.palette;
            }
            cameraParams[12] = cameraMode;
            cameraParams[13] = Actor.bonusPending ? 1 : 0;
            cameraParams[14] = bannerShown ? 1 : 0;
        } else {
            cameraParams[0] = 1;
            cameraParams[1] = Actor.targetX;
            cameraParams[2] = Actor.targetY;
            cameraParams[3] = Actor.slideTargetX;
            cameraParams[4] = Actor.slideTargetY;
            cameraParams[5] = Actor.blinkTimer;
            cameraParams[6] = Actor.hitCooldown;
            cameraParams[7] = Actor.respawnX;
            cameraParams[8] = Actor.respawnY;
            cameraParams[9] = Actor.lockedY;
            cameraParams[10] = Actor.dirOverride;
            cameraParams[11] = player.posX;
            cameraParams[12] = player.posY;
        }
        saveSnapshot();
    }

    /**
     * A negative index starts no script. scriptRepeat becomes -1, which stepCutscene treats as a
     * cue to show the loading screen and reset the game. cinematicStep is reset to 19 only if no
     * cutscene is already running.
     */
    public static void startCutscene(int index, int mode) {
        if (!cinematicMode) {
            cinematicMode = true;
            cinematicStep = 19;
        }
        if (index < 0) {
            scriptRepeat = -1;
            player.flags |= 536870912;
            // Masking with ~255 drops the fractional 8 bits of the fixed-point position.
            cinematicCameraX = camera.posX & ~255;
            cinematicCameraY = camera.posY & ~255;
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
        cinematicCameraX = camera.posX & ~255;
        cinematicCameraY = camera.posY & ~255;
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
            cinematicStep = 9;
            stepCutscene();
            panStartX = camera.posX;
            panStartY = camera.posY;
            cinematicCameraX = panStartX;
            cinematicCameraY = panStartY;
            panSteps = 0;
            cinematicStep = 8;
        }
        // Level 0, segment 1 runs two steps before the first frame is drawn.
        if (index == 1 && levelId == 0) {
            cinematicStep = 9;
            stepCutscene();
            cinematicStep = 8;
            stepCutscene();
        }
    }

    /**
     * Undoes the flag changes made by the cutscene. Bit 31 is set again, bit 29 (set at start) is
     * cleared, and bit 23 (set in stepCutscene) is cleared. The same bit 23 is cleared on each
     * actorRefs entry.
     */
    private static void endCutscene() {
        if (!cinematicMode) {
            return;
        }
        if (tilesetFadeMode == 1) {
            if (!hasTutorial) {
                iconSprite.palette = 0;
            }
            bannerShown = true;
        } else if (tilesetFadeMode == 2) {
            bannerShown = false;
            if (!hasTutorial) {
                iconSprite.palette = 3;
            }
        }
        tilesetFadeMode = 0;
        if (!hasTutorial) {
            iconSprite.setPalette(iconSprite.palette);
        }
        anchorSlot = -1;
        hoverSlot = -1;
        setDirtyRect(-1, -1, -1, -1);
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
     * Runs one cutscene step. Script opcodes execute only once cinematicStep is 9 or less, which
     * means paintBars has finished sliding the bars in.
     */
    private static void stepCutscene() {
        int oldFrame = iconSprite.palette;
        // tilesetFadeMode 1 counts the icon frame down to 0, going straight from 1 to 0. Command 2
        // counts it up to 3, skipping frame 1: 0→2→3.
        if (tilesetFadeMode == 1) {
            iconSprite.palette--;
            if (iconSprite.palette <= 1) {
                iconSprite.palette = 0;
                tilesetFadeMode = 0;
            }
            bannerShown = true;
        } else if (tilesetFadeMode == 2) {
            iconSprite.palette++;
            if (iconSprite.palette == 1) {
                iconSprite.palette = 2;
            } else if (iconSprite.palette > 3) {
                bannerShown = false;
                iconSprite.palette = 3;
                tilesetFadeMode = 0;
            }
        }
        if (oldFrame != iconSprite.palette) {
            iconSprite.setPalette(iconSprite.palette);
            anchorSlot = -1;
            hoverSlot = -1;
            setDirtyRect(-1, -1, -1, -1);
        }
        // Player bit 31 is cleared and bit 23 set here; endCutscene reverses both.
        if (cinematicStep == 9 && !allowSpecial
                && categoryType != 3 && categoryType != 4 && categoryType != 5) {
            player.flags &= Integer.MAX_VALUE;
            player.flags |= 8388608;
        }
        if (scriptRepeat == -1) {
            if (cinematicStep <= 9) {
                paintLoadingScreen();
                drawTabLabels(0);
                resetGame();
            }
            return;
        }
        if (cinematicStep > 9) {
            return;
        }
        if (cinematicStep == 0 && pauseTicks > 0) {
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
            cameraDragX = cinematicCameraX;
            cameraDragY = cinematicCameraY;
            camera.posX = cinematicCameraX;
            camera.posY = cinematicCameraY;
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
            cinematicCameraX = ((panSteps - 1) * cinematicCameraX + panStartX) / panSteps;
            cinematicCameraY = ((panSteps - 1) * cinematicCameraY + panStartY) / panSteps;
            panSteps--;
        }
        for (int slot = 0; slot < 24; slot++) {
            Actor actor;
            if ((actor = cutsceneActors[slot]) != null
                    && (actor.flags & 536870912) == 0) {
                if ((actor.flags & 134217728) != 0 && actor.isFinished()) {
                    actor.move();
                    actor.originX = 0;
                    actor.originY = 0;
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
                        cinematicCameraX = panStartX;
                        cinematicCameraY = panStartY;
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
                    // An operand of 255 means -1. When both are -1, frameTimer is set to 0 instead.
                    if ((animFrame = scriptData2[scriptPtr++] & 255) == 255) {
                        animFrame = -1;
                    }
                    int frame;
                    if ((frame = scriptData2[scriptPtr++] & 255) == 255) {
                        frame = -1;
                    }
                    if (animFrame >= 0 || frame >= 0) {
                        cutsceneActors[slot].currentAnimIndex = animFrame;
                        cutsceneActors[slot].frameIndex = frame;
                        cutsceneActors[slot].frameTimer = -1;
                    } else {
                        cutsceneActors[slot].frameTimer = 0;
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
        // cinematicStep falls by 2 per paint. From 19 to 9 both bars grow together, e.g.
        // 152*(20-17)/11 = 41. Below 9 they shrink, but never under 72.
        if (cinematicStep > 0) {
            cinematicStep -= 2;
            if (cinematicStep < 0) {
                cinematicStep = 0;
            }
            int size = 152 * (cinematicStep >= 9 ? 20 - cinematicStep : cinematicStep + 2) / 11;
            if (cinematicStep >= 9) {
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
                captionSprite.setPalette(0);
                captionSprite.drawString(screenGraphics, readString(2, 68), 120, -3 + topSize, 40);
            }
            if (pendingText != -1) {
                screenGraphics.setColor(4883629);
                int y = selectZ == 0 ? 44 : 6;
                buttonSprite.setPalette(0);
                buttonSprite.drawString(screenGraphics, readString(3, pendingText), y, 34, 196, 6);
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
                captionSprite.setPalette(0);
                captionSprite.drawString(screenGraphics, readString(2, 69), 96, 305 - bottomSize, 20);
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
        captionSprite.setPalette(0);
        captionSprite.drawString(screenGraphics, readString(2, 67), 120, 152, 3);
        buttonSprite.setPalette(0);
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
                tilesetFadeMode = value;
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
                    // With value -1 the scene starts only while nothing is frozen or blocking.
                    // Any other value starts it every time.
                    if (value != -1 || (
                            !Actor.frozen
                            && !cameraReset
                            && (Actor.rearTarget == null || !Actor.rearTarget.hasFlag(4))
                            && (Actor.frontTarget == null || !Actor.frontTarget.hasFlag(4)))) {
                        releaseFreeze();
                        startCutscene(value, 0);
                    }
                } else {
                    if (command == 235) {
                        cinematicStep = 19;
                        return;
                    }

                    if (command == 255) {
                        if (!Actor.frozen
                                && !cameraReset
                                && (Actor.rearTarget == null || !Actor.rearTarget.hasFlag(4))
                                && (Actor.frontTarget == null || !Actor.frontTarget.hasFlag(4))) {
                            startCutscene(-1, 0);
                        }
                    } else {
                        if (command == 254) {
                            cameraReset = value >= 1;
                            return;
                        }

                        if (command == 247) {
                            releaseFreeze();
                            beginCameraPan();
                            bannerX = 66;
                            nextNode = 30;
                            arenaTimer = 80;
                            // value is used as a command code and runs with value 1.
                            runCommand(value, 1);
                            return;
                        }

                        if (command == 248) {
                            releaseFreeze();
                            // A value of 1 or more locks the camera again with that arenaTimer.
                            // Otherwise cameraReset is cleared.
                            if (value >= 1) {
                                beginCameraPan();
                                arenaTimer = value;
                                return;
                            }
                            cameraReset = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by a kind-1044 trigger (Actor) when data[8] is 1 and eventState is below -1. Neither
     * is ever set, so the call is never reached and there is nothing to do.
     */
    public static void fireEvent() {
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

    // Computes the score of the finished level, stores high scores and unlocks, then moves on to the next level.
    private static void finishLevel() {
        // Level 12's accuracy term always divides by 1 + missCount. For every other non-type-5
        // level, shotCount + missCount must be nonzero by now, or the division below throws.
        if (categoryIndex == 12) {
            enemyCount = 1;
        }
        // Health counts only on deathless type 3, 4 and 5 levels. Otherwise remainingHealth keeps
        // whatever value it already had.
        if ((categoryType == 3 || categoryType == 4 || categoryType == 5) && deathCount == 0) {
            hudOffset = player.health;
        }
        if (categoryType == 5) {
            // The cast binds to elapsedTime before the division, so the time costs 10 points per
            // whole second. Example: levelIndex 11, 120 s, no continues, health 5, no deaths gives
            // 12000 + 10000 - 1200 + 10000 + 1500 = 32300.
            totalScore = 1000 * (1 + categoryIndex) + 10000 - (int) totalTime / 1000 * 10 + 10000 - activeCount * 200 + 300 * hudOffset - 2000 * deathCount;
        } else {
            totalScore = 1000 * (1 + categoryIndex) + 10000 * collectedCount / (enemyCount + itemCount2) + 300 * hudOffset - 2000 * deathCount;
        }
        // Types 3 and 4 get no item bonus. Other types get up to 20000 in proportion to items
        // collected, and a level with no items gives the full 20000 unless it is type 5.
        if (categoryType != 3 && categoryType != 4) {
            if (attemptCount > 0) {
                totalScore += 20000 * correctCount / attemptCount;
            } else if (categoryType != 5) {
                totalScore += 20000;
            }
        } else {
            totalScore += 0;
        }
        if (totalScore < 0) {
            totalScore = 0;
        }
        // Clamping to zero happens before this scaling. Difficulty 0 keeps the score, 1 multiplies
        // it by 1.5 and 2 doubles it, so 32300 becomes 48450 on difficulty 1.
        totalScore = totalScore * (difficulty + 2) / 2;
        if (totalScore > highScores[categoryIndex]) {
            highScores[categoryIndex] = totalScore;
            highScoreTags[categoryIndex] = (byte) playerSlot;
            blinkOn = true;
        } else {
            blinkOn = false;
        }
        // The next level becomes playable, but the value never goes past 13.
        if (itemLimit <= categoryIndex + 1) {
            itemLimit = categoryIndex + 2;
        }
        if (itemLimit > 13) {
            itemLimit = 13;
        }
        if (categoryIndex == 12) {
            categoryIndex = 0;
            hudHidden = false;
            if (difficulty == 0 && columnLimit < 26) {
                columnLimit = 26;
                hudHidden = true;
            } else if (difficulty == 1 && columnLimit < 39) {
                columnLimit = 39;
                hudHidden = true;
            }
        } else {
            categoryIndex++;
        }
        // levelType must be updated from the new index before loadLevel runs. Level 12 wraps back
        // to 0, so levelTypes needs an entry for every index from 0 to 12.
        categoryType = categoryTable[categoryIndex];
        accessRecordStore(true);
        screenState = 19;
        frameCounter2 = 0;
    }

    private static void releaseFreeze() {
        if (Actor.frozen) {
            Actor.resetSpeedPenalty();
            player.move();
            if (player.data[5] == 2) {
                player.setAnimIndex(157);
            } else {
                player.setAnimIndex(0);
            }
            player.state = 1;
        }
    }

    private static void beginCameraPan() {
        if (player.currentAnimIndex != 43 && player.currentAnimIndex != 45 && player.currentAnimIndex != 47 && player.currentAnimIndex != 44) {
            player.move();
            player.state = 1;
            if ((player.flags & 0x20000) == 0) {
                if (player.data[5] == 2) {
                    player.setAnimIndex(157);
                } else {
                    player.setAnimIndex(0);
                }
            } else if (player.data[5] == 2) {
                player.setAnimIndex(160);
            } else {
                player.setAnimIndex(5);
            }
        } else {
            player.state = 4;
            player.setAnimIndex(29);
            player.data[4] = 0;
        }
        // This clears bit 29 of the player flags.
        player.flags &= 0xDFFFFFFF;

        if (targetY == 0 || targetY == 3) {
            targetY = 1;
        }

        // Dropping the target and recomputing the camera lets the pan start from where following
        // the player would put it.
        if (enemyUnit != null) {
            enemyUnit = null;
            updateCamera(false);
            camera.posX = cameraDragX;
            camera.posY = cameraDragY;
        }
        cameraTargetX2 = -camera.posX;
        // This puts the player 2/3 of the way down the screen, 89 of 134 units with the default
        // height. x stays where it is.
        cameraTargetY2 = player.posY - (2 * ((screenHeight << 4) / 22) / 3 << 8);
        camera.posY = -cameraTargetY2;
        cameraReset = true;
    }

    // axis 0 fixes the camera's x target, axis 1 its y target.
    public static void setCameraTarget(int axis, int value) {
        if (axis == 0) {
            cameraTargetX2 = value;
            cameraXOverride = true;
            cameraYOverride = false;
            return;
        }
        if (axis == 1) {
            cameraTargetY2 = value;
            cameraYOverride = true;
            cameraXOverride = false;
        }
    }

    private static void updateActors() {
        actorsDirty = false;
        if (!Actor.frozen) {
            tickCount++;
        }
        if (cinematicMode) {
            stepCutscene();
        }
        if (countdown > 0 && !cinematicMode && player.health > 0) {
            countdown--;
        }
        // This fires even on a frame where the countdown did not tick. Setting the timer to -1
        // stops it from firing again, and the early return skips every actor update this frame.
        if (countdown == 1) {
            player.health = 0;
            runCommand(251, 3);
            countdown = -1;
            return;
        }
        if (cinematicMode && (categoryType == 3 || categoryType == 4 || categoryType == 5)) {
            return;
        }
        if (player.kind == 100 || player.kind == 123) {
            if (Actor.collisionCountdown != 0 && player.kind == 123) {
                if (Actor.collisionCountdown == 36) {
                    Actor.chaser.setDirection(4);
                }
                if (--Actor.collisionCountdown == 0) {
                    player.setSpeed(2800);
                    Actor.chaser.setSpeed(2800);
                    if (Actor.chaser.health <= 50) {
                        Actor.dropperActor.setState(2);
                    }
                    // Restarting the clock here keeps the intro out of the elapsed time that
                    // finishLevel scores.
                    startTime = System.currentTimeMillis();
                    elapsedMillis = 0L;
                }
            }
            // The marker exists only while the player's timer sits at exactly 3200.
            if (player.kind == 123 && player.speed == 3200 && Actor.speedEffect == null) {
                Actor.speedEffect = new Actor(130, 27, player.posX >> 8, player.posY >> 8, null);
            } else if (player.kind == 123 && player.speed != 3200 && Actor.speedEffect != null) {
                removeEntity(Actor.speedEffect);
                Actor.speedEffect = null;
            }
            updatePlayer();
            player.layOutProbeRects();
        }

        // Kinds 7 and 28 run in their own earlier pass, so they have updated before any other
        // actor runs in the same frame.
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if (((actor = actors[i]).kind == 7 || actor.kind == 28) && (actor.flags & 0x80000) == 0
                    && ((actor.flags & 0x40000000) != 0 || actor.hasFlag(1))) {
                actor.update();
            }
        }

        // While frozen, only some kinds keep running every frame; the rest run every third frame.
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            // Flag 0x80000 marks an actor for removal. While frozen, the listed kinds keep
            // running, and kind 19211 keeps running only in states 0, 2 and 3.
            if ((actor = actors[i]).kind != 7 && actor.kind != 28 && (actor.flags & 0x80000) == 0 && (!Actor.frozen || abs(scanlineValue) % 3 == 0
                    || actor.kind == 18954 || actor.kind == 8 || actor.kind == 23 || actor.kind == 1050 || actor.kind == 1046 || actor.kind == 1045
                    || actor.kind == 25 || actor.kind == 19211 && (actor.state == 3 || actor.state == 2 || actor.state == 0))
                    && (!cinematicMode || allowSpecial || actor.kind != 18954)) {
                if ((actor.flags & 0x40000000) == 0 && !actor.hasFlag(1)) {
                    // An inactive 19211 actor gives up its light once, and -1 in data[33] means it
                    // holds none.
                    if (actor.kind == 19211 && !actor.hasFlag(4) && actor.data[33] != -1) {
                        removeLight(actor.data[33]);
                        actor.data[33] = -1;
                    }
                } else {
                    actor.update();
                }
            }
        }

        // Compact both lists, dropping actors marked as removed.
        if (actorsDirty) {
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
            for (int i = 0; i < countD; i++) {
                if ((actorRefs[i].flags & 0x80000) != 0) {
                    actorRefs[i] = null;
                } else {
                    if (keptSecondary != i) {
                        actorRefs[keptSecondary] = actorRefs[i];
                        actorRefs[i] = null;
                    }
                    keptSecondary++;
                }
            }
            countD = keptSecondary;
        }
    }

    private static void updateCamera(boolean smooth) {
        if (cameraReset) {
            // 1024 is 4 world units, so the scripted camera eases 4 units per call on each axis,
            // then snaps once within that distance.
            if (abs(cameraDragX + cameraTargetX2) > 1024) {
                if (cameraDragX < -cameraTargetX2) {
                    cameraDragX += 1024;
                } else {
                    cameraDragX -= 1024;
                }
            } else {
                cameraDragX = -cameraTargetX2;
            }
            if (abs(cameraDragY + cameraTargetY2) > 1024) {
                if (cameraDragY < -cameraTargetY2) {
                    cameraDragY += 1024;
                    return;
                }
                cameraDragY -= 1024;
                return;
            }
            cameraDragY = -cameraTargetY2;
            return;
        }
        if (cinematicMode) {
            return;
        }
        if (player.kind != 100 && player.kind != 123) {
            if (!cameraReset && enemyUnit != null && bannerX < 0) {
                // Both branches below put the target at the centre of the screen: half of the
                // 128-unit width is 64 << 8.
                if (abs(enemyUnit.posX - (-cameraDragX + ((screenWidth << 4) / 22 << 7))) > 0) {
                    if (enemyUnit.posX < -cameraDragX + ((screenWidth << 4) / 22 << 7)) {
                        cameraDragX = -(enemyUnit.posX - ((screenWidth << 4) / 22 << 7));
                    } else {
                        cameraDragX = -(enemyUnit.posX + ((screenWidth << 4) / 22 << 7) - ((screenWidth << 4) / 22 << 8));
                    }
                }
                if (abs(enemyUnit.posY - (-cameraDragY + ((screenHeight << 4) / 22 << 7))) > 0) {
                    cameraDragY = -(enemyUnit.posY - ((screenHeight << 4) / 22 << 7));
                    return;
                }
            } else {
                Actor target = player;
                // When smooth is set, the clamp below limits each axis to one tile (16 units,
                // 4096) of movement per call.
                int minX = cameraDragX - 4096;
                int maxX = cameraDragX + 4096;
                int minY = cameraDragY - 4096;
                int maxY = cameraDragY + 4096;
                if (target.speedTableRow != 3 && target.currentAnimIndex != 3 && target.speedTableRow != 158 && target.currentAnimIndex != 158) {
                    if (player.currentAnimIndex == 101) {
                        // With the default width, both facing directions place the player 64 units
                        // from the left edge.
                        cameraDragX = -target.posX + ((target.flags & 1) == 0 ? 16384 : (screenWidth << 4) / 22 - 64 << 8);
                    } else if (Actor.rearTarget != null && Actor.frontTarget != null) {
                        // two blockers present: centre on the player
                        cameraDragX = -target.posX + ((screenWidth << 4) / 22 / 2 << 8);
                    } else if (Actor.rearTarget != null && Math.abs(Actor.rearTarget.posX - target.posX) < ((screenWidth << 4) / 22 * 4 << 8) / 5) {
                        // A single blocker within 4/5 of a screen width centres the view on the
                        // midpoint between it and the player.
                        cameraDragX = -((target.posX + Actor.rearTarget.posX) / 2 - ((screenWidth << 4) / 22 / 2 << 8));
                    } else if (Actor.frontTarget != null && Math.abs(Actor.frontTarget.posX - target.posX) < ((screenWidth << 4) / 22 * 4 << 8) / 5) {
                        cameraDragX = -((target.posX + Actor.frontTarget.posX) / 2 - ((screenWidth << 4) / 22 / 2 << 8));
                    } else if (target.state != 6 && target.state != 11) {
                        // State 1 inside the middle two thirds of the screen leaves x unchanged,
                        // giving a dead zone. Otherwise the view leads the facing side, putting
                        // the player at 42 or 85 of 128 units.
                        if (target.state != 1 || cameraDragX + target.posX <= (screenWidth << 4) / 22 / 6 << 8
                                || cameraDragX + target.posX >= (screenWidth << 4) / 22 * 5 / 6 << 8
                                || cameraDragY + target.posY <= (screenHeight << 4) / 22 / 6 << 8
                                || cameraDragY + target.posY >= (screenHeight << 4) / 22 * 5 / 6 << 8) {
                            // look ahead in the facing direction
                            cameraDragX = -target.posX
                                    + ((target.flags & 1) == 0 ? (screenWidth << 4) / 22 / 3 << 8 : 2 * ((screenWidth << 4) / 22) / 3 << 8);
                        }
                    } else {
                        cameraDragX = -target.posX + ((screenWidth << 4) / 22 / 2 << 8);
                    }
                }
                // y always keeps the player 2/3 of the way down before any look offset is added.
                cameraDragY = -target.posY + (2 * ((screenHeight << 4) / 22) / 3 << 8);
                if (!cameraReset && player.health <= 0) {
                    cameraDragX = -target.posX + ((screenWidth << 4) / 22 / 2 << 8);
                }
                if (target.speedTableRow == 3 || target.currentAnimIndex == 3) {
                    fadeLevel = 0;
                    fadeStep = 0;
                }
                // The look offsets ramp in over six steps. Left, right and down reach 12288 (3
                // tiles) and up reaches 4096 (1 tile), so lookLeft 3 shifts the view by 6144.
                cameraDragX += fadeLevel < 6 ? 12288 * fadeLevel / 6 : 12288;
                cameraDragX -= fadeStep < 6 ? 12288 * fadeStep / 6 : 12288;
                cameraDragY += fadeColor < 6 ? 4096 * fadeColor / 6 : 4096;
                cameraDragY -= fadeTarget < 6 ? 12288 * fadeTarget / 6 : 12288;
                if (smooth) {
                    if (cameraDragX > maxX) {
                        cameraDragX = maxX;
                    } else if (cameraDragX < minX) {
                        cameraDragX = minX;
                    }
                    if (cameraDragY > maxY) {
                        cameraDragY = maxY;
                        return;
                    }
                    if (cameraDragY < minY) {
                        cameraDragY = minY;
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
        if (!cameraXOverride) {
            // Directions 15, 0 and 1 place the player 1/7 across the screen. Directions 7 to 9
            // place it 6/7 across, and any other direction centres it.
            if (player.dir != 15 && player.dir != 1 && player.dir != 0) {
                if (player.dir >= 7 && player.dir <= 9) {
                    desiredX = -player.posX + ((screenWidth << 4) / 22 * 6 / 7 << 8);
                } else {
                    desiredX = -player.posX + ((screenWidth << 4) / 22 / 2 << 8);
                }
            } else {
                desiredX = -player.posX + ((screenWidth << 4) / 22 / 7 << 8);
            }
        } else {
            desiredX = -cameraTargetX2;
        }
        if (abs(cameraDragX - desiredX) > abs(speedX) + 1024 && smooth && Actor.collisionCountdown < 32) {
            if (cameraDragX < desiredX) {
                cameraDragX += abs(speedX) + 1024;
            } else {
                cameraDragX -= abs(speedX) + 1024;
            }
        } else {
            int shakeOffset = 0;
            // screen shake during the start of the countdown
            if (Actor.collisionCountdown > 32) {
                // Once the countdown passes 32, x snaps with an offset of 3840 (15 world units)
                // that alternates sign each tick, and smooth is cleared, so y snaps too. At
                // exactly 32 x snaps with no offset, because the catch-up branch needs a countdown
                // below 32.
                shakeOffset = Actor.collisionCountdown % 2 >= 1 ? 3840 : -3840;
                smooth = false;
            }
            cameraDragX = desiredX + shakeOffset;
        }
        int desiredY;
        if (!cameraYOverride) {
            if (player.dir >= 3 && player.dir <= 5) {
                desiredY = -player.posY + ((screenHeight << 4) / 22 * 6 / 7 << 8);
            } else if (categoryIndex == 8 && player.dir >= 11 && player.dir <= 13) {
                desiredY = -player.posY + ((screenHeight << 4) / 22 / 7 << 8);
            } else {
                desiredY = -player.posY + ((screenHeight << 4) / 22 / 2 << 8);
            }
        } else {
            desiredY = -cameraTargetY2;
        }
        if (abs(cameraDragY - desiredY) > abs(speedY) + 1024 && smooth) {
            if (cameraDragY < desiredY) {
                cameraDragY += abs(speedY) + 1024;
                return;
            }
            cameraDragY -= abs(speedY) + 1024;
            return;
        }
        cameraDragY = desiredY;
    }

    private static void updateFrame() {
        for (int i = 0; i < 96; i++) {
            Actor actor;
            if ((actor = archerUnits[i]) != null && actor.hasFlag(1)) {
                actor.updateAnimation();
            }
        }
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            // While frozen, kind 19211 is skipped when it is finished in state 0, and kind 1042
            // ticks only when unfinished and on every third frame.
            if ((((actor = actors[i]).flags & 0x40000000) != 0 || actor.hasFlag(1) || cinematicMode) && (!Actor.frozen || (actor.kind != 19211
                    || (!actor.isFinished() || actors[i].state != 0) && (abs(scanlineValue) % 3 == 0 || actor.state == 3 || actor.state == 2 || actor.state == 0))
                    && (actor.kind != 1042 || !actor.isFinished() && abs(scanlineValue) % 3 == 0))) {
                actor.updateAnimation();
            }
        }
    }

    // Returns the property of the tile at (tx, ty), 0 for unmapped tiles and -1 outside the map.
    public static int getTileProperty(int tx, int ty) {
        if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
            // Level types 0, 1, 3 and 5 ignore the top bit of a tile byte and check the index
            // against tileLookup. Other types index tileLookup with the full unsigned byte.
            if (categoryType != 3 && categoryType != 0 && categoryType != 1 && categoryType != 5 || (mapData[tx + ty * mapWidth] & 0x7f) < tileFrames.length) {
                int unused = 0;
                short index;
                if (categoryType != 3 && categoryType != 0 && categoryType != 1 && categoryType != 5) {
                    index = tileFrames[mapData[tx + ty * mapWidth] & 0xff];
                } else {
                    index = tileFrames[mapData[tx + ty * mapWidth] & 0x7f];
                }
                if (index < 0) {
                    return 0;
                }
                return levelData2[index];
            }
            return 0;
        }
        return -1;
    }

    public static void setDirtyRect(int left, int top, int right, int bottom) {
        clipLeft = left;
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
        int prevTileX = cameraLimitXMax >> 4;
        int prevTileY = cameraLimitYMax >> 4;
        if (clipLeft != -1) {
            // The dirty rectangle is clipped to the visible tile window. One that misses the
            // window entirely is dropped.
            if (Actor.overlapsBox(clipLeft, dirtyRight, dirtyTop, dirtyBottom, tileX, tileX + 12, tileY, tileY + 14)) {
                if (clipLeft < tileX) {
                    clipLeft = tileX;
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
                drawTiles(clipLeft, dirtyTop, dirtyRight, dirtyBottom);
            } else {
                clipLeft = -1;
            }
        }
        if (clipLeft == -1 && tileX == anchorSlot && tileY == hoverSlot) {
            cameraLimitXMax = newScrollX;
            cameraLimitYMax = newScrollY;
            return;
        }
        // The first call, or a jump of a whole buffer width or height, redraws the entire window.
        if (anchorSlot == -1 && hoverSlot == -1 || abs(tileX - prevTileX) >= 12 || abs(tileY - prevTileY) >= 14) {
            drawTiles(tileX, tileY, tileX + 12, tileY + 14);
        } else {
            int baseX = newScrollX >= cameraLimitXMax ? prevTileX : tileX;
            int baseY = newScrollY >= cameraLimitYMax ? prevTileY : tileY;
            int otherX = tileX + prevTileX - baseX;
            int otherY = tileY + prevTileY - baseY;
            int columnLeft;
            int columnRight = (columnLeft = cameraLimitXMax < newScrollX ? baseX + 12 : baseX) - baseX + otherX;
            // When the tile column did not change but the scroll did, the edge column toward the
            // movement is redrawn, so the strip is never empty.
            if (columnLeft == columnRight) {
                if (newScrollX > cameraLimitXMax) {
                    columnLeft--;
                } else if (newScrollX < cameraLimitXMax) {
                    columnRight++;
                }
            }
            int columnTop;
            int columnBottom = columnTop = cameraLimitYMax <= newScrollY ? otherY : baseY;
            drawTiles(columnLeft, columnTop, columnRight, columnBottom + 14);
            int rowLeft = otherX;
            int rowRight = baseX + 12;
            int rowTop = cameraLimitYMax < newScrollY ? baseY + 14 : baseY;
            int rowBottom = cameraLimitYMax < newScrollY ? otherY + 14 : otherY;
            if (rowTop == rowBottom) {
                if (newScrollY > cameraLimitYMax) {
                    rowTop--;
                } else if (newScrollY < cameraLimitYMax) {
                    rowBottom++;
                }
            }
            drawTiles(rowLeft, rowTop, rowRight, rowBottom);
        }
        anchorSlot = tileX;
        hoverSlot = tileY;
        cameraLimitXMax = newScrollX;
        cameraLimitYMax = newScrollY;
        if (countE > 0 || overlayCount > 0) {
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
            backBufferGraphics.setClip(0, 0, 264, 308);
            for (int tx = left; tx < right; tx++) {
                for (int ty = top; ty < bottom; ty++) {
                    int index = tx + ty * mapWidth;
                    int px = tx * 22 % 264;
                    int py = ty * 22 % 308;
                    drawTile(backBufferGraphics, index, px, py);
                }
            }
            for (int i = 0; i < countE; i++) {
                layers[i].checkHit(left, top, right, bottom);
            }
            return;
        }
    }

    private static void drawLayersRegion(int clipX, int clipY, int clipWidth, int clipHeight, int offsetX, int offsetY) {
        if (clipWidth > 0 && clipHeight > 0) {
            backBufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            int savedX = camera.posX;
            int savedY = camera.posY;
            // The buffer pixel offset becomes fixed-point world units, pixels * 16 / 22 << 8. The
            // caller's camera is restored afterwards.
            camera.posX = -(anchorSlot << 12) + ((offsetX - 0 << 4) / 22 << 8);
            camera.posY = -(hoverSlot << 12) + ((offsetY - 0 << 4) / 22 << 8);
            for (int i = 0; i < countE; i++) {
                if (layers[i].hasFlag(8)) {
                    layers[i].draw(backBufferGraphics);
                }
            }
            camera.posX = savedX;
            camera.posY = savedY;
            return;
        }
    }

    // Draws the wrapping 264x308 background buffer in four parts.
    private static void drawBackground() {
        // Fixed-point world units become buffer pixels. A camera.x of -4096 (one tile) gives wrapX
        // 22, and the result stays within 0..263 only while camera.x is not positive.
        int wrapX = -(camera.posX * 22 >> 4 >> 8) % 264;
        int wrapY = -((camera.posY + scrollX) * 22 >> 4 >> 8) % 308;
        int firstWidth = 264 - wrapX;
        int secondWidth = 264 - firstWidth;
        int firstHeight = 308 - wrapY;
        int secondHeight = 308 - firstHeight;
        drawClipped(0, 0, firstWidth, firstHeight, 0 - wrapX, 0 - wrapY);
        drawClipped(0 + firstWidth, 0, secondWidth, firstHeight, 0 + firstWidth, 0 - wrapY);
        drawClipped(0, 0 + firstHeight, firstWidth, secondHeight, 0 - wrapX, 0 + firstHeight);
        drawClipped(0 + firstWidth, 0 + firstHeight, secondWidth, secondHeight, 0 + firstWidth, 0 + firstHeight);
    }

	public static void markVisibleFlag() {
		GameCanvas.menuDefinitions[(0x0) + 0][(0x0) + 3] |= VISIBLE_FLAG;
	}

	private static void drawClipped(int diffX, int diffY, int w, int h, int posX, int posY) {
		// Intersects the target rectangle with the stored clip. Example: clipStartX 0, diffX -10, w 50
		// gives diffX 0, w 40. An empty result draws nothing.
		if (diffX < GameCanvas.clipStartX) {

			w = w - GameCanvas.clipStartX + diffX;

			diffX = GameCanvas.clipStartX;
		}
		if (diffY < GameCanvas.clipStartY) {

			h = h - GameCanvas.clipStartY + diffY;

			diffY = GameCanvas.clipStartY;
		}
		if (diffX + w > GameCanvas.clipStartX + GameCanvas.clipWidth) {

			w = GameCanvas.clipStartX + GameCanvas.clipWidth - diffX;
		}

		if (diffY + h > GameCanvas.clipStartY + GameCanvas.clipHeight) {

			h = GameCanvas.clipStartY + GameCanvas.clipHeight - diffY;
		}

		if (w <= 0 || h <= 0) {
			return;
		}

		GameCanvas.screenGraphics.setClip(diffX, diffY, w, h);
		// 0x14 anchors the image at TOP|LEFT.
		GameCanvas.screenGraphics.drawImage(GameCanvas.backBuffer2, posX, posY, 0x14);
	}

	public static void shakeScreen(int x, int y) {
		GameCanvas.bufferX = x;
		GameCanvas.bufferY = y;
	}

	private static void resetInput(int lockTicks) {
		// While inputLockTicks is above zero, presses and repeats are ignored.
		GameCanvas.inputLockTicks = lockTicks;
		GameCanvas.heldKeys = GameCanvas.heldKeys2 = GameCanvas.keyHeld = 0;
	}

	public final void keyPressed(int keyCode) {
		if (GameCanvas.inputLockTicks > 0) {
			return;
		}

		GameCanvas.keyHeld = keyToMask(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		if (GameCanvas.inputLockTicks > 0) {
			return;
		}

		GameCanvas.keyHeld = keyToMask(keyCode);
	}

	public final void keyReleased(int keyCode) {
		int key = keyToMask(keyCode);

		// A release clears keyHeld only for a key already present in heldKeys; otherwise it is
		// recorded in releasedKeys. Releases are taken even while input is locked.
		if ((GameCanvas.heldKeys & key) != (0x0)) {
			GameCanvas.keyHeld &= ~key;
		} else {
			GameCanvas.releasedKeys |= key;
		}
	}

	// Maps a (possibly negative) key code to its bit in the key masks.
	private static int keyToMask(int j) {
		// Negative codes fold onto the same bits as positive ones. Digit keys take bits 0..9,
		// other codes take bits 10..21, and unknown codes give 0.
		if (j < 0) {
			j = -j;
		}

		switch (j) {
		case 0x1:
			return 1 << 10;

		case 0x2:
			return 1 << 11;

		case 0x3:
			return 1 << 12;

		case 0x4:
			return 1 << 13;

		case 0x5:
			return 1 << 14;

		case 0x6:
			return 1 << 16;

		case 0x7:
			return 1 << 15;

		case 0xa:
			return 1 << 20;

		case 0xb:
			return 1 << 21;

		case 0x17:
			return 1 << 17;

		case 0x23: // '#'
			return 1 << 19;

		case 0x2a: // '*'
			return 1 << 18;

		case 0x30: // '0'
			return 1 << 0;

		case 0x31: // '1'
			return 1 << 1;

		case 0x32: // '2'
			return 1 << 2;

		case 0x33: // '3'
			return 1 << 3;

		case 0x34: // '4'
			return 1 << 4;

		case 0x35: // '5'
			return 1 << 5;

		case 0x36: // '6'
			return 1 << 6;

		case 0x37: // '7'
			return 1 << 7;

		case 0x38: // '8'
			return 1 << 8;

		case 0x39: // '9'
			return 1 << 9;

		default:

			return (0x0);
		}
	}

	private static void loadStrings(int i, byte[] data, byte[] offsetData) {
		GameCanvas.stringBytes[i] = data;

		short entries = GameCanvas.readShort(offsetData, 0);

		GameCanvas.soundLengths[i] = new short[(int) entries];

		for (int k = 0; k < entries; k++) {
			// k + 1 << 1 is (k + 1) * 2, because + binds tighter than <<; the count occupies bytes
			// 0..1 and the ends follow.
			GameCanvas.soundLengths[i][k] = GameCanvas.readShort(offsetData, k + 1 << 1);
		}
	}

	private static void unloadStrings(int i) {
		GameCanvas.soundLengths[i] = (short[]) (null);
		GameCanvas.stringBytes[i] = (byte[]) (null);

		// Dropping both references before gc lets the chunk's memory be reclaimed.
		System.gc();
	}

	private static String readString(int chunkIndex, int stringIndex) {
		if (chunkIndex < 0 || chunkIndex >= 5
				|| GameCanvas.stringBytes[chunkIndex] == null) {
			return "";
		}
		if (stringIndex < 0 || stringIndex >= GameCanvas.soundLengths[chunkIndex].length) {
			return "";
		}

		int offset = (stringIndex == 0) ? (0x0)
				: (GameCanvas.soundLengths[chunkIndex][stringIndex - 1] & 0xFFFF);
		// Each string is followed by one separator byte that is not returned. Example: ends {4, 9}
		// give string 0 as bytes 0..2 and string 1 as bytes 4..7. Ends are read unsigned because
		// readShort sign-extends.
		int len = (GameCanvas.soundLengths[chunkIndex][stringIndex] & 0xFFFF) - offset - 1;

		if (len == 0) {
			return "";
		}

		String s = "";

		try {
			// An unsupported encoding leaves the result as "" rather than failing.
			s = new String(GameCanvas.stringBytes[chunkIndex], (int) offset, (int) len, "ISO-8859-1");
		} catch (Exception ex) {
		}

		return s;
	}

	/**
	 * Stores value little-endian and returns the offset just past the four bytes written.
	 */
	private static int writeInt(byte[] array, int offset, int value) {
		array[offset++] = (byte) (value & 0xFF);
		array[offset++] = (byte) (value >>> 8 & 0xFF);
		array[offset++] = (byte) (value >>> 16 & 0xFF);
		array[offset++] = (byte) (value >>> 24 & 0xFF);

		return offset;
	}

	public static short readShort(byte[] array, int offset) {
		// Little-endian; the result is sign-extended, so callers mask with 0xFFFF for values above
		// 32767.
		return (short) ((array[offset++] & 0xFF) | (array[offset] & 0xFF) << 8);
	}

	public static int readInt(byte[] array, int offset) {
		return (array[offset++] & 0xFF) | (array[offset++] & 0xFF) << 8
				| (array[offset++] & 0xFF) << 16 | (array[offset] & 0xFF) << 24;
	}

	private static void loadLightmaps() {
		for (int i = 0; i < 3; i++) {
			try {
				GameCanvas.iconImages[i] = Image.createImage("/Lightmask_0" + (i + 1) + ".png");
			} catch (Exception e) {
			}
		}
	}

	private static void unloadLightmaps() {
		for (int i = 0; i < 3; i++) {
			GameCanvas.iconImages[i] = (Image) (null);
		}

		System.gc();
	}

	private static void resetLights() {
		for (int i = 0; i < 4; i++) {
			GameCanvas.soundIds[i] = (0x0);
			GameCanvas.soundFlags[i] = (byte) (-1);
		}

		GameCanvas.lightY = -1;
		GameCanvas.lightCount = 0x0;
	}

	public static int addLight(int x, int y, int state) {

		if (GameCanvas.lightCount > 4) {
			return -1;
		}

		GameCanvas.lightY = y;

		// Slots with state -1 are free; returns the slot index, or -1 when all four are taken.
		for (int i = 0; i < 4; i++) {
			if (GameCanvas.soundFlags[i] == -1) {
				GameCanvas.soundIds[i] = x;
				GameCanvas.soundFlags[i] = (byte) state;

				GameCanvas.lightCount++;
				return i;
			}
		}
		return -1;
	}

	public static void setLightFixed(int i) {
		// State 1 starts the fade: the overlay moves it to 2 next frame and removes the light
		// after that.
		GameCanvas.soundFlags[i] = 0x1;
	}

	public static boolean isLit(int x, int y) {
		for (int i = 0; i < 4; i++) {
			// 126 + 12 - 24 = 114, the mask size; the centre is soundIds + 57, and state 1 halves
			// the radius to 57, state 2 quarters it to 28.
			int radius = 126 + 12 - 24;

			if (GameCanvas.soundFlags[i] == 0x1) {
				radius /= 0x2;
			}
			if (GameCanvas.soundFlags[i] == 0x2) {
				radius /= 0x4;
			}

			if (GameCanvas.soundFlags[i] >= 0x0) {
				if (distanceApprox(x - (GameCanvas.soundIds[i] + 57), y - (GameCanvas.lightY + 57)) < radius) {
					return true;
				}
			}
		}

		return false;
	}

	// Approximates the length of (xDist, yDist) without a square root.
	private static int distanceApprox(int xDist, int yDist) {
		int aXDist = (xDist >= 0) ? xDist : (-xDist);
		int aYDist = (yDist >= 0) ? yDist : (-yDist);
		int min = (aXDist > aYDist) ? aYDist : aXDist;

		// Subtracts min * (1/2 + 1/4 - 1/8) = 5/8 of the smaller axis. Example: (30, 40) gives 70
		// - 15 - 7 + 3 = 51, against a true length of 50.
		return aXDist
				+ aYDist
				- (min >> 1)
				- (min >> 1 >> 1)
				+ (min >> 1 >> 1 >> 1);
	}

	public static void removeLight(int i) {
		if (GameCanvas.lightCount == 0x0) {
			return;
		}

		GameCanvas.lightCount--;
		GameCanvas.soundIds[i] = (0x0);
		GameCanvas.soundFlags[i] = (byte) (-1);

		if (GameCanvas.lightCount == 0x0) {
			GameCanvas.lightY = -1;
		}
	}

	private static void drawLightOverlay(Graphics g) {
		// Fading is advanced before the skip checks, so a light in state 1 steps to 2 and is then
		// removed even on frames that draw nothing.
		for (int i = 0; i < 4; i++) {
			if (GameCanvas.soundFlags[i] > 0) {
				GameCanvas.soundFlags[i]++;

				if (GameCanvas.soundFlags[i] > 2) {
					removeLight(i);
				}
			}
		}

		if (GameCanvas.bannerShown || GameCanvas.musicPlaying) {
			// Only one frame is skipped per request, since the flag is cleared here.
			GameCanvas.musicPlaying = false;
			return;
		}
		g.setColor(0x0);

		if (GameCanvas.lightCount == 0x0) {
			g.fillRect(0x0, 0x0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			return;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setClip(0x0, 0x0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Everything above and below the single 114-pixel band at lightY is blacked out first; all
		// lights share this one lightY.
		g.fillRect(0x0, 0x0, GameCanvas.screenWidth, GameCanvas.lightY);
		g.fillRect(0x0, GameCanvas.lightY + 126 + 12 - 24, GameCanvas.screenWidth,
				GameCanvas.screenHeight - (126 + 12 - 24) - GameCanvas.lightY);

		if (GameCanvas.lightCount == 0x1) {
			int j = 0;

			for (int i = 0; i < 4; i++) {
				if (GameCanvas.soundFlags[i] != -1) {
					j = i;
				}
			}

			g.fillRect(0x0, GameCanvas.lightY, GameCanvas.soundIds[j], 126 + 12 - 24);

			g.fillRect(GameCanvas.soundIds[j] + 126 + 12 - 24, GameCanvas.lightY,
					GameCanvas.screenWidth - GameCanvas.soundIds[j]
							- (126 + 12 - 24), 126 + 12 - 24);

			// The mask image is chosen by soundFlags, so states 0..2 select Lightmask_01..03.
			g.drawImage(GameCanvas.iconImages[GameCanvas.soundFlags[j]],
					GameCanvas.soundIds[j] + 0x0, GameCanvas.lightY + 0x0, 0x10 | 0x4);
		} else {
			int l = -1;
			int i1 = -1;

			for (int i = 0; i < 4; i++) {
				if (GameCanvas.soundFlags[i] != -1) {
					if (l == -1) {
						l = i;
					} else if (i1 == -1) {
						i1 = i;
					}
				}
			}
			// Only the first two occupied slots are drawn here; j1/k1 are their left and right x,
			// and i2 is the slot of the leftmost one.
			int j1 = (GameCanvas.soundIds[l] < GameCanvas.soundIds[i1]) ? GameCanvas.soundIds[l]
					: GameCanvas.soundIds[i1];
			int k1 = (GameCanvas.soundIds[l] < GameCanvas.soundIds[i1]) ? GameCanvas.soundIds[i1]
					: GameCanvas.soundIds[l];

			int i2 = (GameCanvas.soundIds[l] < GameCanvas.soundIds[i1]) ? l : i1;

			if (k1 - j1 < 126 + 12 - 24) {
				g.fillRect(0x0, GameCanvas.lightY, j1, 126 + 12 - 24);

				g.fillRect(
						k1 + 126 + 12 - 24, GameCanvas.lightY, GameCanvas.screenWidth
								- k1 - (126 + 12 - 24), 126 + 12 - 24);

				int j2 = (126 + 12 - 24) - (k1 - j1);
				// Clamps the clip height so the band does not run past the bottom of the screen.
				int r1 = (GameCanvas.lightY + 126 + 12 - 24 > GameCanvas.screenHeight) ? (GameCanvas.screenHeight - GameCanvas.lightY)
						: (126 + 12 - 24);

				// When the two masks overlap by j2 pixels, each is clipped to stop at the middle
				// of the overlap. Example: lights at x=20 and x=80 give a gap of 60 and j2=54, so
				// the left clip spans 20..107 and the right clip starts at 80+27=107; they meet
				// without double-drawing.
				g.setClip(j1, GameCanvas.lightY, (126 + 12 - 24) - j2
						/ 2, r1);

				g.drawImage(GameCanvas.iconImages[GameCanvas.soundFlags[i2]],
						GameCanvas.soundIds[i2] + 0x0, GameCanvas.lightY + 0x0, 0x10 | 0x4);

				g.setClip(k1 + j2
						/ 2, GameCanvas.lightY, (126 + 12 - 24) - j2
								/ 2, r1);

				// i1 + l - i2 picks whichever of the two slots i2 is not.
				g.drawImage(
						GameCanvas.iconImages[GameCanvas.soundFlags[i1 + l - i2]],
						GameCanvas.soundIds[i1 + l - i2] + 0x0, GameCanvas.lightY + 0x0, 0x10 | 0x4);
			} else {
				g.fillRect(0x0, GameCanvas.lightY, j1, 126 + 12 - 24);

				g.fillRect(j1 + 126 + 12 - 24, GameCanvas.lightY, k1 - j1
						- (126 + 12 - 24), 126 + 12 - 24);

				g.fillRect(k1 + 126 + 12 - 24, GameCanvas.lightY,
						GameCanvas.screenWidth - k1 - (126 + 12 - 24), 126 + 12
								- 24);

				g.drawImage(GameCanvas.iconImages[GameCanvas.soundFlags[l]],
						GameCanvas.soundIds[l] + 0x0, GameCanvas.lightY + 0x0, 0x10 | 0x4);

				g.drawImage(GameCanvas.iconImages[GameCanvas.soundFlags[i1]],
						GameCanvas.soundIds[i1] + 0x0, GameCanvas.lightY + 0x0, 0x10 | 0x4);
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);

		GameCanvas.redrawFlags |= 0x10000 | 0x20000 | 0x200000;
	}

	private static void updatePlayer() {
		if (GameCanvas.difficulty2 != 0) {
			return;
		}

		// Positions carry 8 fractional bits and tiles are 16 pixels. Example: mapWidth 20 gives a
		// limit of 20*16<<8 = 81920.
		if (GameCanvas.player.posX < 0
				|| GameCanvas.player.posX > GameCanvas.mapWidth * 0x10 << 0x8
				|| GameCanvas.player.posY < 0
				|| GameCanvas.player.posY > GameCanvas.mapHeight * 0x10 << 0x8) {
			GameCanvas.player.setState(0x6);
		}

		// 0x4020 matches key code 5 (bit 14) or the '5' key (bit 5); the other masks pair a code
		// with a digit the same way.
		if ((GameCanvas.heldKeys & 0x4020) != (0x0)) {
			if (Actor.shootTarget != null && GameCanvas.player.kind != 0x7b) {
				Actor.spawnArgs[0] = GameCanvas.player.posX;
				Actor.spawnArgs[1] = GameCanvas.player.posY;

				new Actor(0x6a, 0x15, Actor.shootTarget.posX >> 0x8,
						Actor.shootTarget.posY >> 0x8, Actor.spawnArgs);
				spawnEffect((GameCanvas.player.posX > Actor.shootTarget.posX) ? 0x0
						: 0x1);

				Actor.shootTarget.state = 0x1;
				Actor.shootTarget
						.setAnimIndex(Actor.shootTarget.data[(0x0) + Actor.shootTarget.state] + 1);
				Actor.shootTarget = (Actor) null;

				if (Actor.activeInstance != null
						&& GameCanvas.categoryIndex != 0xb) {
					removeEntity(Actor.activeInstance);
					Actor.activeInstance = (Actor) null;
				}
				GameCanvas.correctCount++;

				if (Actor.bossActor != null && Actor.bossActor.state == 0x3) {
					Actor.damageBoss();
				}
			}
		}

		// The cooldown counts down on every call, including calls that return below.
		GameCanvas.cooldownTicks--;

		if (GameCanvas.player.state == 0x4
				|| GameCanvas.cooldownTicks > (0x0)) {
			return;
		}

		int dir0 = GameCanvas.player.bandLow;
		int dir1 = GameCanvas.player.bandHigh;

		// When the band does not wrap, shifting one end by 16 lets the comparisons work across the
		// 15-to-0 wrap of dir.
		if (dir0 < dir1) {
			if (GameCanvas.player.dir > dir0
					&& GameCanvas.player.dir >= dir1) {
				dir0 += 0x10;
			}
			if (GameCanvas.player.dir <= dir0
					&& GameCanvas.player.dir < dir1) {
				dir1 -= 0x10;
			}
		}

		// Cleared every tick; only the turn branches below set it again.
		GameCanvas.player.data[35] = -1;

		if (GameCanvas.muted) {
			if ((GameCanvas.heldKeys & 0x404) != (0x0)) {
				GameCanvas.player.accelerate(0x1);
			} else if ((GameCanvas.heldKeys & 0x900) != (0x0)) {
				GameCanvas.player.accelerate(-1);
			} else if ((GameCanvas.heldKeys & 0x2040) != (0x0)
					&& (GameCanvas.heldKeys & 0x1010) == (0x0)) {
				if (dir0 < dir1) {
					if (GameCanvas.player.dir <= GameCanvas.player.bandLow) {
						dir1 = -1;
					}
				}

				if (GameCanvas.player.dir <= dir1) {
					if (!GameCanvas.player.anchored) {
						GameCanvas.player.turnRate = 0x1;
					} else {
						GameCanvas.player.turnRate = 0;
					}
				} else if ((GameCanvas.heldKeys2 & 0x2040) != (0x0)
						&& GameCanvas.player.speed > 0
						&& Math.abs(GameCanvas.player.velX)
								+ Math.abs(GameCanvas.player.velY) >= 512) {
					// Adding 15 and masking with 0xf turns dir one step back around the 16-step
					// circle.
					GameCanvas.player.dir += 15;
					GameCanvas.player.dir &= 0xf;
					// Parsed as (256 - dir*16) << 8. Example: dir 4 gives 192 << 8 = 49152.
					GameCanvas.player.headingAngle = 256 - GameCanvas.player.dir * 16 << 8;

					if (GameCanvas.player.anchored) {
						GameCanvas.player.turnRate = 0x1;
					} else {
						GameCanvas.player.data[35] = GameCanvas.player.dir
								+ 1 & 0xf;
						GameCanvas.player.turnRate = 0;
					}
				} else {
					GameCanvas.player.applySteering(0x1);
				}
			} else if ((GameCanvas.heldKeys & 0x1010) != (0x0)
					&& (GameCanvas.heldKeys & 0x2040) == (0x0)) {
				if (dir0 < dir1) {
					if (GameCanvas.player.dir >= GameCanvas.player.bandHigh) {
						dir0 = 0x10;
					}
				}

				if (GameCanvas.player.dir >= dir0) {
					if (!GameCanvas.player.anchored) {
						GameCanvas.player.turnRate = 0x1;
					} else {
						GameCanvas.player.turnRate = 0;
					}
				} else if ((GameCanvas.heldKeys2 & 0x1010) != (0x0)
						&& GameCanvas.player.speed > 0
						&& Math.abs(GameCanvas.player.velX)
								+ Math.abs(GameCanvas.player.velY) >= 512) {
					GameCanvas.player.dir += 1;
					GameCanvas.player.dir &= 0xf;
					GameCanvas.player.headingAngle = 256 - GameCanvas.player.dir * 16 << 8;

					if (GameCanvas.player.anchored) {
						GameCanvas.player.turnRate = 0x1;
					} else {
						GameCanvas.player.data[35] = GameCanvas.player.dir
								+ 15 & 0xf;
						GameCanvas.player.turnRate = 0;
					}
				} else {
					GameCanvas.player.applySteering(-1);
				}
			} else if ((GameCanvas.heldKeysAlt & 0x1010) == (0x0)
					&& (GameCanvas.heldKeysAlt & 0x2040) == (0x0)
					|| GameCanvas.player.anchored) {
				GameCanvas.player.accelerate(0x1);
			} else {
				GameCanvas.player
						.setDirection(GameCanvas.player.trackDirection);
			}
		} else {
			int diff = -1;

			if ((GameCanvas.heldKeys & 0x2040) != (0x0)) {
				diff = 0x0;
			} else if ((GameCanvas.heldKeys & 0x404) != (0x0)) {
				diff = 0x4;
			} else if ((GameCanvas.heldKeys & 0x1010) != (0x0)) {
				diff = 0x8;
			} else if ((GameCanvas.heldKeys & 0x900) != (0x0)) {
				diff = 0xc;
			} else if ((GameCanvas.heldKeys & 0x2) != (0x0)) {
				diff = 0x6;
			} else if ((GameCanvas.heldKeys & 0x8) != (0x0)) {
				diff = 0x2;
			} else if ((GameCanvas.heldKeys & 0x80) != (0x0)) {
				diff = 0xa;
			} else if ((GameCanvas.heldKeys & 0x200) != (0x0)) {
				diff = 0xe;
			} else if (GameCanvas.heldKeysAlt != (0x0)
					&& !GameCanvas.player.anchored
					&& GameCanvas.player.dir != GameCanvas.player.trackDirection) {
				GameCanvas.player
						.setDirection(GameCanvas.player.trackDirection);
			} else if (GameCanvas.player.kind != 0x7b) {
				GameCanvas.player.accelerate(1);
			}

			if (diff >= 0) {
				int delta = diff - GameCanvas.player.dir;

				// A target 7 to 9 steps away is roughly opposite the current heading, so the
				// player only steers and stops accelerating.
				if (Math.abs(delta) >= 7
						&& Math.abs(delta) <= 9) {
					GameCanvas.player.accelerate(-1);
					GameCanvas.player.applySteering(0);
					return;
				}
				if (Math.abs(delta) == 0) {
					if (GameCanvas.player.kind != 0x7b) {
						GameCanvas.player.accelerate(1);
					} else if (Actor.collisionCountdown == 0
							&& GameCanvas.player.speed != 0xc80) {
						GameCanvas.player.setSpeed(0xc80);
						GameCanvas.activeCount++;
					}
				}

				int steer = 0;

				if (Math.abs(delta) == 0) {
					GameCanvas.player.applySteering(0);

					return;
				}
				// Above 8 steps the turn keeps the sign of delta; otherwise the sign is flipped.
				if (Math.abs(delta) > 8) {
					if (delta >= 0) {
						steer = 1;
					} else {
						steer = -1;
					}
				} else {
					if (delta >= 0) {
						steer = 1;
					} else {
						steer = -1;
					}
					steer = -steer;
				}

				if ((steer > 0 && GameCanvas.player.dir > dir1)
						|| (steer < 0 && GameCanvas.player.dir < dir0)) {
					GameCanvas.player.applySteering(steer);

					return;
				}
				GameCanvas.player.applySteering(0);

				return;
			}
			GameCanvas.player.applySteering(0);

			return;
		}
	}

	public static int angleToDirection(int angle) {
		return sin(angle);
	}

	public static int angleToDirectionIndex(int angle) {
		return cos(angle);
	}

	public static void drawWrappedLines(int from_x, int from_y, int to_x, int to_y, int size,
			int color) {

		// World coordinates with 8 fractional bits are scaled by 22/16 into pixels. Example: 1024
		// world pixels become 1408.
		int worldX = -GameCanvas.camera.posX * 22 >> 0x4 >> 0x8;
		int worldY = -GameCanvas.camera.posY * 22 >> 0x4 >> 0x8;

		int x1 = from_x * 22 >> 0x4
				>> 0x8;
		int y1 = from_y * 22 >> 0x4
				>> 0x8;

		x1 -= worldX;
		y1 -= worldY;
		worldX %= 264;
		worldY %= 308;

		x1 += worldX;
		y1 += worldY;
		int x2 = x1
				+ ((to_x - from_x) * 22 >> 0x4 >> 0x8);
		int y2 = y1
				+ ((to_y - from_y) * 22 >> 0x4 >> 0x8);

		GameCanvas.backBufferGraphics.setColor(color);
		// The back buffer wraps as a 264x308 torus, so a line that crosses the right or bottom
		// edge is drawn again shifted by -264 and/or -308.
		GameCanvas.backBufferGraphics.setClip(worldX, worldY, 264 - worldX, 308 - worldY);

		for (int i = 0; i < size; i++) {
			// Thickness comes from repeating the line shifted right by i and down by i/2.
			GameCanvas.backBufferGraphics.drawLine(x1 + i, y1 + i / 0x2, x2 + i, y2 + i / 0x2);
		}

		if (x1 > 264 - worldX || x2 > 264 - worldX) {
			GameCanvas.backBufferGraphics.setClip(0, worldY, worldX, 308 - worldY);

			for (int i = 0; i < size; i++) {
				GameCanvas.backBufferGraphics.drawLine(x1 + i - 264, y1
						+ i / 0x2, x2 + i - 264, y2 + i / 0x2);
			}

			if (y1 > 308 - worldY
					|| y2 > 308 - worldY) {
				GameCanvas.backBufferGraphics.setClip(0, 0, worldX, worldY);

				for (int i = 0; i < size; i++) {
					GameCanvas.backBufferGraphics.drawLine(x1 + i - 264, y1
							+ i / 0x2 - 308, x2
							+ i
							- 264, y2 + i / 0x2 - 308);
				}
			}
		}

		if (y1 > 308 - worldY
				|| y2 > 308 - worldY) {
			GameCanvas.backBufferGraphics.setClip(worldX, 0, 264 - worldX, worldY);

			for (int i = 0; i < size; i++) {
				GameCanvas.backBufferGraphics.drawLine(x1 + i, y1 + i / 0x2 - 308, x2 + i, y2 + i / 0x2 - 308);
			}
		}

		GameCanvas.backBufferGraphics.setClip(0, 0, 264, 308);
	}

	private static void spawnEffect(int dir) {
		// Actor.origin is shared scratch passed to the constructor, so it must be filled right
		// before each new Actor.
		Actor.spawnArgs[0] = dir;
		Actor.spawnArgs[1] = 0x2;
		Actor.shotEffect = new Actor(0x69, 0x15, GameCanvas.player.posX >> 0x8,
				GameCanvas.player.posY >> 0x8, Actor.spawnArgs);

		Actor.shotEffect.mode = 0x3;
	}

	public static final int VISIBLE_FLAG = 1 << 17;
}
