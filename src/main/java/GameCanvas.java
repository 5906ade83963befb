import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
    public static int backgroundOffsetY;
    public static int screenState;
    public static int returnState;
    public static int pausedState;
    public static volatile String[] labels;
    public static int screenFrames = 0;
    public static int cursorIndex2;

    public static boolean paused = false;
    public static boolean canvasHidden = false;
    public static volatile boolean paintInProgress = false;

    public static Sprite splashSprite;
    public static Sprite logoSprite;
    public static Sprite smallFont;
    public static Sprite largeFont;
    public static Sprite tilesetSprite;
    public static Sprite[] sprites;
    public static Sprite softKeySprite;
    public static Sprite cursorSprite;
    public static Sprite arrowSprite;
    public static Actor camera;
    public static Actor player;
    public static Actor cameraTarget;
    public static int viewX;
    public static int launcherGroupId;
    public static int rewardCommand;
    public static int rewardValue;
    // Key sequence that unlocks everything when entered in a menu
    private static int[] cheatKeySequence = {
            0x00040000, 0x00080000, 0x02, 0x08, 0x80, 0x200, 0x00080000
    };
    private static int cheatProgress = 0;
    public static boolean allLevelsUnlocked = false;
    public static int playerDead = 0;
    public static int frameTimeScale = 1;
    public static int countdown = 0;
    public static int tickCount = 0;
    public static boolean promoInitialized = false;
    public static int skipFrameWait = 0;
    public static int repaintFlags = -1;
    public static int[][] menuDefinitions = {{67, 1, 2, 8, 4, 9, 10, 67, 46}, {4, 5, 7, 6, 25, 45, 46}, {5, 11, 20, 45, 46},
            {67, 30, 11, 7, 31, 32, 10, 45, 46}, {36, 37, 38, 45, 46}, {39, 40, 41, 45, 46}, {33, 34, 35, 45, 46},
            {42, 43, 44, 67, 46}, {67, 30, 11, 32, 10, 45, 46}, {67, 53, 54, 55, 56, 57, 58, 59, 45, 46},
            {67, 60, 61, 62, 63, 64, 65, 45, 46}, {25, 26, 27, 28, 45, 46}, {67, 23, 24, 67, 46}};
    public static int entryTotal;
    public static int streamPosition;
    public static int[] entryOffsets;
    public static byte[][] cachedEntries;
    public static InputStream dataStream;

    public static boolean soundEnabled = true;
    public static boolean showNewBadge = true;
    public static int currentTrack = -1;
    public static MidiPlayer soundPlayer;
    public static int animTicks;
    public static Graphics screenGraphics;
    public static int loadProgress = -1;
    /**
     * These three stacks hold 8 nesting levels, and stackTop is -1 when empty. Every pushState
     * must be matched by a popState.
     */
    public static int[] stateStack = new int[8];
    public static int[] menuStack = new int[8];
    public static int[] selectionStack = new int[8];
    public static int stackTop = -1;
    public static int currentMenuId;
    public static int cursorIndex;
    public static int previousCursor;
    public static int[] menuCommand;
    public static int visibleItemCount;
    public static int selectableItemCount;
    public static boolean needsMusicStart = true;
    public static Image background = null;
    public static int lastHelpPage = 1;
    public static int currentPage;
    public static Image introImage;
    public static int[] rowOffsets;
    public static int scrollSpeed;
    public static int listHeight;
    public static int scrollPixels;
    public static int lastRow;
    public static int rowCursor;
    public static int unlockedLevels;
    public static int columnLimit;
    public static int difficulty;
    public static int categoryIndex;
    public static int categoryType;
    public static int highlightLevel;
    public static int selectedLevelType;
    public static int collectedCount;
    public static int enemyCount;
    public static int lateSpawnCount;
    public static int attemptCount;
    public static int correctCount;
    public static int bonusCount;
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
    public static int[] spriteTypeMasks = {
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
    public static int dialogPage;
    public static int lastDialogPage;
    public static int revealedLength;
    public static int revealFrames;
    public static String messageText;
    public static String[] messageLines;
    public static boolean newHighScore;
    private static String pendingMessage;
    private static long messageDuration;
    private static long messageStartTime;
    public static Sprite tileSheet;
    public static Sprite digitSheet;
    public static int stageTimer;
    public static int flashTimer;
    public static int stageResult;
    public static int levelIndex;
    public static boolean stageStarted;
    public static boolean stageIntroPending;
    public static int stageIntroFrames;
    public static byte[] levelData;
    public static byte[] mapCommands;
    public static short[] stageTileFrames;
    public static Sprite backgroundSheet;
    public static byte[] stageTileProperties;
    public static Actor[] actorPool;
    public static Actor enemyA;
    public static Actor enemyB;
    public static Actor ballSprite;
    public static Actor bulletSprite;
    public static Actor nodeCursorSprite;
    public static Actor shotHitSprite;
    public static Actor effectSprite;
    public static Actor caughtBallSprite;
    public static Actor savedCamera;
    public static boolean laneOccupied;
    public static int clearCount;
    public static int animIndex;
    public static int hudMode;
    public static int bonusScore;
    public static int bestScore;
    public static int typeIndex;
    public static int waveRow;
    public static int waveStep;
    public static int[][] slotLanes;
    public static int[] hitBox;
    public static int[] laneCounts;
    public static int[] laneHighlights;
    public static int[] stageParams;
    public static int[][][] waveSequences;
    public static int[] targetBox;
    public static int[] markerPositions;
    public static int[] spawnPoints;
    public static int[] directions;
    public static int[] spotPositions;
    public static int startTileX;
    public static int startTileY;
    public static int markerTimer;
    public static int markerStep;
    public static int markerFrame;
    public static boolean dragging;
    public static boolean levelComplete;
    public static boolean lifeLost;
    public static boolean moved;
    public static boolean canMove;
    public static boolean boardDirty;
    public static boolean recordEmptyCells;
    public static int gridColumns;
    public static int gridRows;
    public static int nodeCount;
    public static int pathStartNode;
    public static int claimedPercent;
    public static int cellsToClaim;
    public static int cellsClaimed;
    public static int[][] ballData;
    public static int[][] nodeTable;
    public static int[][][] cellState;
    public static int[][][] fillBuffers;
    public static int fillCount;
    public static int dialogState;
    public static int livesLeft;
    public static int lastDirection;
    public static int[][] nodes;
    public static int[][] shots;
    public static int[][] pathPoints;
    public static int shotsLeft;
    public static int pathStartX;
    public static int pathStartY;
    public static int segmentCount;
    public static int selectedNode;
    public static boolean pathDirty;
    public static boolean hitFlag;
    public static int hitShotIndex;
    public static int[] pathOrigin;
    public static int redrawFlags;
    public static int bossBarDirty;
    public static int hudFrame;
    public static int letterboxSize;
    public static int letterboxPhase;
    public static int bannerTextId;
    public static int bannerFrames;
    public static int timeMs;
    public static boolean healthRedrawPending;
    public static long startTime;
    public static long pausedMillis;
    public static long totalTime;
    public static int boostCount;
    public static Actor[] activeActors;
    public static int activeActorCount;
    public static Actor[] decorations;
    public static int decorationCount;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] actorRefs;
    public static int actorRefCount;
    public static Actor[] layers;
    public static int layerCount;
    public static Actor[] switches;
    public static int switchCount;
    public static Actor[] platforms;
    public static int platformCount;
    public static Actor[] buttons;
    public static int buttonCount;
    public static Actor[] fighters;
    public static int fighterCount;
    public static Actor[] bombers;
    public static int bomberCount;
    public static Actor[] effectUnits;
    public static int overlayCount;
    public static boolean actorsDirty;
    public static byte[] tileProperties;
    public static byte[][] tilePropertyTables;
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
    public static int snapshotLevel;
    public static int snapshotTick;
    public static int checkpointX;
    public static int checkpointY;
    public static boolean checkpointFacingLeft;
    public static int checkpointCommand;
    public static int[] checkpointData;
    public static boolean loadingScript;
    public static int scriptIndex;
    public static int removedCount;
    public static int[] removedIds;
    public static int savedRemovedCount;
    public static int[] savedRemovedIds;
    public static int replayCount;
    public static byte[] levelScript;
    public static byte[] cutsceneScripts;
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
    public static int textIconIndex;
    public static int textIconSide;
    private static boolean hudHidden;
    public static boolean cameraReset;
    public static boolean cameraXOverride;
    public static boolean cameraYOverride;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int lookLeft;
    public static int lookRight;
    public static int lookUp;
    public static int lookDown;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static int lastTileY;
    public static int lastTileX;
    public static int lastScrollY;
    public static int lastScrollX;
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;
    private static int clipStartX;
    private static int clipStartY;
    private static int clipWidth;
    private static int clipHeight;
    public static int cameraDragX;
    public static int cameraDragY;
    public static int shakeX;
    public static int shakeY;
    public static boolean cameraMoved;
    public static int scanlineValue;
    public static int triggerCount;
    public static int heldKeys;
    public static int justPressedKeys;
    public static int justReleasedKeys;
    public static int keyHeld;
    public static int releasedKeys;
    public static int inputLockTicks;
    public static byte[][] stringBytes;
    public static short[][] stringEnds;
    public static int[] cosineTable;
    public static int lightCount;
    public static int[] lightX;
    public static int lightY;
    public static byte[] lightStates;
    public static Image[] lightMasks;
    public static boolean lightsOn;
    public static boolean shotFlash;
    public static int speedPercent;
    public static boolean relativeSteering;
    public static Actor[] cannonUnits;
    public static int countL;
    public static Actor[] listM;
    public static int countM;
    public static int cooldownTicks;
    public static int flashFrames;
    public static int countdownDisplay = 0;
    public static int arenaTimer;
    public static int tilesetFadeMode = 0;
    public static boolean inputLocked;
    public static int pendingEvent;
    public static int displayMode;
    public static int eventState;

    static {
        unlockedLevels = 1;
        columnLimit = 1;
        categoryIndex = 0;
        // categoryType is derived once here (categoryTable[0] = 2) and does not follow later
        // changes to categoryIndex.
        categoryType = categoryTable[categoryIndex];
        dialogPage = 0;
        lastDialogPage = 0;
        revealedLength = 0;
        revealFrames = 0;
        messageText = null;
        messageLines = null;
        actorPool = new Actor[4];
        // Three groups of four values.
        stageParams = new int[]{8, 3, 70, 12, 10, 3, 70, 12, 12, 3, 70, 12};
        waveSequences = new int[][][]{{{1, 1, 6, 6}, {3, 4, 3, 4}, {3, 3, 1, 6}}, {{0, 2, 0, 2}, {5, 5, 7, 7}, {0, 7, 0, 7}},
                {{0, 2, 5, 7}}};
        targetBox = new int[]{98, 143, 138, 179};
        // Sixteen values, read as eight (x, y) pairs; spawnPoints and spotPositions have the
        // same shape.
        markerPositions = new int[]{98, 143, 120, 135, 138, 144, 92, 162, 147, 162, 99, 181, 120, 186, 138, 179};
        spawnPoints = new int[]{33, 76, 120, 59, 206, 76, 19, 162, 220, 162, 33, 246, 120, 263, 206, 245};
        // Eight (dx, dy) pairs covering all eight neighbouring directions, each component in
        // -1..1.
        directions = new int[]{1, 1, 0, 1, -1, 1, 1, 0, -1, 0, 1, -1, 0, -1, -1, -1};
        spotPositions = new int[]{92, 96, 145, 96, 182, 139, 50, 135, 190, 187, 45, 188, 92, 230, 174, 225};
        shotsLeft = 0;
        segmentCount = 1;
        selectedNode = 2;
        pathDirty = true;
        hitShotIndex = -1;
        pathOrigin = new int[]{130, 70};
        redrawFlags = -1;
        bossBarDirty = 0;
        hudFrame = 0;
        letterboxSize = 0;
        letterboxPhase = 0;
        bannerTextId = -1;
        bannerFrames = -1;
        healthRedrawPending = false;
        startTime = 0L;
        pausedMillis = 0L;
        totalTime = 0L;
        boostCount = 0;
        tilePropertyTables = new byte[7][];
        levelId = -1;
        hasTutorial = false;
        snapshotLevel = -1;
        checkpointX = -1;
        checkpointY = -1;
        checkpointFacingLeft = false;
        checkpointCommand = 0;
        checkpointData = new int[20];
        // Parallel buffers with room for 500 entries; savedRemovedIds[i] pairs with removedIds[i].
        removedIds = new int[500];
        savedRemovedIds = new int[500];
        replayCount = 0;
        levelScript = null;
        hudHidden = false;
        lookLeft = 0;
        lookRight = 0;
        lookUp = 0;
        lookDown = 0;
        shakeX = 0;
        shakeY = 0;
        cameraMoved = true;
        scanlineValue = 0;
        triggerCount = 0;
        stringBytes = new byte[5][];
        stringEnds = new short[5][];
        cosineTable = new int[256];
        lightX = new int[4];
        lightStates = new byte[4];
        lightMasks = new Image[4];
        lightsOn = true;
        shotFlash = false;
        speedPercent = 100;
        relativeSteering = false;
    }

    public GameCanvas() {
        // Audio is started before the canvas becomes current and before the game thread starts
        // running frames.
        startAudioThread();
        Display.getDisplay(GloftDIEH.instance).setCurrent(this);
        (new Thread(this)).start();
    }

    public final void refreshScreen() {
        // paused is set by markPaused; while it is set, the canvas is shown again before
        // repainting.
        if (paused) {
            paused = false;
            Display.getDisplay(GloftDIEH.instance).setCurrent(this);
        }
        repaint();
    }

    public static void markPaused() {
        paused = true;
    }

    public static void shutdown() {
        stopAudio();
        Display.getDisplay(GloftDIEH.instance).setCurrent(null);
    }

    public final void hideNotify() {
        // While canvasHidden, paint draws nothing and both frame loops spin without counting frames, until
        // showNotify clears it.
        canvasHidden = true;
        stopAudio();
        repaintFlags = -1;
        redrawFlags = -1;
        resetInput(1);
        switch (screenState) {
            case 6:
            case 17:
                if (currentMenuId == 6 || currentMenuId == 4 || currentMenuId == 5 || currentMenuId == 7 || (menuCommand[1] & 0x30000) != 0) {
                    cursorIndex = 2;
                } else if (currentMenuId == 3) {
                    cursorIndex = 1;
                }
                previousCursor = -1;
                break;
            case 16:
                if (playerDead != 0) {
                    return;
                }
                // The in-game state is saved on the stack and the pause menu is opened, unless
                // playerDead is set.
                pushState();
                pausedState = screenState;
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
        canvasHidden = false;
    }

    private void runTimed(int frames, int delayMs) {
        long frameStartTime = System.currentTimeMillis();
        long i = -1L;
        // Since i starts at -1, this refreshes frames + 1 times; frames = 2 gives three refreshes.
        // Frames skipped while canvasHidden are not counted.
        while (i < frames) {
            Thread.yield();
            if (canvasHidden) {
                continue;
            }
            refresh();
            i++;
            long delta;
            do {
                Thread.yield();
            } while ((delta = System.currentTimeMillis() - frameStartTime) < delayMs && delta >= 0L);
            frameStartTime = System.currentTimeMillis();
        }
    }

    public final void run() {
        if (!promoInitialized) {
            PromoScreen.init();
            promoInitialized = true;
        }
        Thread.yield();
        startGame();
        animTicks = 0;
        while (screenState != 0) {
            Thread.yield();
            if (canvasHidden) {
                continue;
            }
            long frameStartTime = System.currentTimeMillis();
            refresh();
            // A pending PromoScreen.pendingUrl request ends the main loop after this frame; it is
            // handed to platformRequest on exit.
            if (PromoScreen.pendingUrl != null) {
                screenState = 0;
            }
            // Wait out the rest of the frame unless a frame was requested early
            if (skipFrameWait == 0) {
                while (skipFrameWait == 0) {
                    long frameElapsed = System.currentTimeMillis() - frameStartTime;
                    Thread.yield();
                    // Frame budget is frameTimeScale * 1000 / 12 ms, which is 83 ms (about 12 frames
                    // a second) at frameTimeScale = 1. A negative frameElapsed means the clock went backwards,
                    // and the wait ends at once instead of stalling.
                    if (frameElapsed < 0L || frameElapsed >= frameTimeScale * 1000 / 12) {
                        break;
                    }
                }
            }
            skipFrameWait = 0;
        }
        // Once screenState reaches 0, the record store is written before any platform request and
        // before the MIDlet is destroyed.
        accessRecordStore(true);
        if (PromoScreen.pendingUrl != null) {
            try {
                GloftDIEH.instance.platformRequest(PromoScreen.pendingUrl);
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
        // once. Every exit path below must clear paintInProgress, or painting stops for good.
        if (paintInProgress)
            return;
        paintInProgress = true;
        // Edge detection on the key bitmask: justPressedKeys gets the bits that went down since the last
        // frame and justReleasedKeys the bits that went up. For example, a previous mask of 0x05 and a
        // current one of 0x06 give pressed 0x02 and released 0x01. This runs before the canvasHidden
        // check, so edges are consumed even on frames that draw nothing.
        justPressedKeys = ~heldKeys & keyHeld;
        justReleasedKeys = heldKeys & ~keyHeld;
        heldKeys = keyHeld;

        if (canvasHidden) {
            paintInProgress = false;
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
            case 17: updatePauseMenu(); break;
            case 19: updateResults(); break;
            case 20: updateFade(); break;
            case 21: updateMessage(); break;
            case 23: updateGame(); break;
            case 24: updateMirrorStage(); break;
            case 25: updateClaimStage(); break;
            case 26:
            case 27:
            case 28: updateWipe(); break;
            case 29: updateDialog(); break;
            case 32: updateInfo(); break;
            case 33: updateLevelConfirm(); break;
            case 34:
                if (PromoScreen.state >= 0) {
                    PromoScreen.paint(g);
                }
                int keyAction = 0;
                // Only the first matching bit, in this order, is passed on, so simultaneous
                // presses send a single action.
                if ((justPressedKeys & 0x400) != 0) {
                    keyAction = 21;
                } else if ((justPressedKeys & 0x800) != 0) {
                    keyAction = 32;
                } else if ((justPressedKeys & 0x1000) != 0) {
                    keyAction = 23;
                } else if ((justPressedKeys & 0x2000) != 0) {
                    keyAction = 24;
                } else if ((justPressedKeys & 0x8000) != 0) {
                    keyAction = 26;
                } else if ((justPressedKeys & 0x14000) != 0) {
                    keyAction = 25;
                } else if ((justPressedKeys & 0x80000) != 0) {
                    keyAction = 11;
                } else if ((justPressedKeys & 0x1) != 0) {
                    keyAction = 1;
                } else if ((justPressedKeys & 0x2) != 0) {
                    keyAction = 2;
                } else if ((justPressedKeys & 0x4) != 0) {
                    keyAction = 3;
                } else if ((justPressedKeys & 0x8) != 0) {
                    keyAction = 4;
                } else if ((justPressedKeys & 0x10) != 0) {
                    keyAction = 5;
                } else if ((justPressedKeys & 0x20) != 0) {
                    keyAction = 6;
                } else if ((justPressedKeys & 0x40) != 0) {
                    keyAction = 7;
                } else if ((justPressedKeys & 0x80) != 0) {
                    keyAction = 8;
                } else if ((justPressedKeys & 0x100) != 0) {
                    keyAction = 9;
                } else if ((justPressedKeys & 0x200) != 0) {
                    keyAction = 10;
                }
                // When the promo screen reports that it is done, the screen saved by pushState is
                // restored.
                if (PromoScreen.handleKey(keyAction))
                    popState();
                break;
            case 36:
                updateMenuSpriteLoading();
                needsMusicStart = true;
                break;
            case 37: updateCursorSpriteLoading(); break;
            case 38: finishLevel(); break;
            case 39: updateSplash(); break;
            case 40: updateCredits(); break;
            case 41:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 304);
                smallFont.drawString(screenGraphics, readString(2, 248), 120, 101, 240, Graphics.VCENTER | Graphics.HCENTER);
                // Blink: the prompt is drawn on 4 of every 8 frames.
                if ((screenFrames++ & 7) < 4)
                    smallFont.drawString(screenGraphics, readString(2, 244), 120, 202, 240, Graphics.VCENTER | Graphics.HCENTER);
                // Keys are ignored for the first 10 frames, so a press carried over from the
                // previous screen does not skip this one.
                if (screenFrames > 10 && justPressedKeys != 0) {
                    screenState = 6;
                    screenFrames = 0;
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
                        if (showNewBadge) {
                            // The record store is written only the first time this path is taken.
                            showNewBadge = false;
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

        paintInProgress = false;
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
     * Cosine lookup; a full turn is 256 steps.
     */
    private static int cos(int angleStep) {
        // cosineTable must hold the 256-entry table (entry 1 of /d2) before sin or cos is called.
        return cosineTable[(angleStep & 255)];
    }

    /**
     * Sine lookup through the cosine table, shifted by a quarter turn.
     */
    private static int sin(int angleStep) {
        // The & 255 wraps negative indices as well; angleStep = 0 reads index 64, and angleStep = 100 reads (64
        // - 100) & 255 = 220.
        return cosineTable[((64-angleStep)&255)];
    }

    public static boolean loadResource(String resourceName, boolean preload) {
        // Any previous table and stream are dropped first, so only one resource is open at a time.
        closeResource();
        try {
            dataStream = "".getClass().getResourceAsStream(resourceName);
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
            if (preload) {
                cachedEntries = new byte[entryTotal][];
                // Each entry's size is the next offset minus its own, so the last offset serves
                // only as an end mark and its entry is never read. Entries with a size of zero or
                // less stay null.
                for (int i = 0; i < entryTotal-1; i++) {
                    int entrySize = entryOffsets[1 + i] - entryOffsets[i];
                    if (entrySize > 0) {
                        cachedEntries[i] = new byte[entrySize];
                        new DataInputStream(dataStream).readFully(cachedEntries[i]);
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
        cachedEntries = null;
        entryTotal = 0;
        System.gc();
    }

    private static void freeEntry(int entryIndex) {
        // This uses the same index range as loadEntry. It frees only cached entries, and does
        // nothing when the pack is streamed.
        if (entryIndex >= 0 && entryIndex < entryTotal - 1 && cachedEntries != null) {
            cachedEntries[entryIndex] = null;
            System.gc();
            return;
        }
    }

    // Returns an entry of the open pack, read from the stream when it is not cached
    public static byte[] loadEntry(int entryIndex) {
        // Entry i spans entryOffsets[i] up to entryOffsets[i + 1], so valid indices run from 0 to
        // entryTotal - 2. With offsets {0, 10, 25}, entry 1 is 15 bytes long.
        byte[] entryData = null;
        if (entryIndex >= 0 && entryIndex < entryTotal - 1) {
            int entrySize;
            if ((entrySize = entryOffsets[entryIndex + 1] - entryOffsets[entryIndex]) == 0) {
                return null;
            }
            if (cachedEntries == null) {
                try {
                    // In streaming mode the pack is read forward only. An entry before streamPosition
                    // is already behind the stream position, so it yields null rather than a
                    // rewind.
                    if (entryIndex < streamPosition) {
                        return null;
                    }
                    // This is the gap from the current stream position to the wanted entry. With
                    // streamPosition at offset 40 and entry i at offset 100, the loop skips 60 bytes.
                    int skipBytes = entryOffsets[entryIndex] - entryOffsets[streamPosition];
                    // skip may return fewer bytes than asked, so it is retried until the whole gap
                    // has been passed.
                    for (long bytesSkipped = 0L; bytesSkipped < skipBytes; bytesSkipped += dataStream.skip(skipBytes - bytesSkipped)) {}
                    entryData = new byte[entrySize];
                    new DataInputStream(dataStream).readFully(entryData);
                    // Recording the next position lets the following call compute its skip
                    // distance relative to this read.
                    streamPosition = entryIndex + 1;
                } catch (Exception e1) {}
                System.gc();
                return entryData;
            }
            return cachedEntries[entryIndex];
        }
        return null;
    }

    private static void startAudioThread() {
        if (soundPlayer == null) {
            soundPlayer = new MidiPlayer();
            soundPlayer.init(soundPlayer, 24);
            Thread thread;
            (thread = new Thread(soundPlayer)).setPriority(Thread.MAX_PRIORITY);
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

    public static void setAudioTrack(int trackId) {
        // When sound is enabled, soundPlayer must already exist. currentTrack remembers the last
        // requested track.
        if (soundEnabled && trackId >= 0) {
            currentTrack = trackId;
            soundPlayer.requestTrack(trackId);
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
        backBuffer = Image.createImage(264, 308);
        backBufferGraphics = backBuffer.getGraphics();
        loadResource("/d1", true);
        Sprite.charMap = loadEntry(0);
        splashSprite = new Sprite();
        splashSprite.load(loadEntry(1), 0);
        smallFont = new Sprite();
        smallFont.load(loadEntry(2), 0);
        smallFont.init();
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
        int soundChoice = soundEnabled ? 1 : 2;
        soundEnabled = false;
        enterMenu(7, soundChoice);
        resetInput(2);
    }

    private void loadMainData() {
        accessRecordStore(false);
        appVersion = GloftDIEH.instance.getAppProperty("MIDlet-Version");
        loadProgress = 0;
        loadResource("/d2", true);
        advanceProgress();
        byte[] cosineData = loadEntry(1);
        // Entry 1 holds 256 four-byte values, so it must be at least 1024 bytes; value 5 is read
        // at byte 20.
        for (int cosineIndex = 0; cosineIndex < 256; cosineIndex++) {
            cosineTable[cosineIndex] = readInt(cosineData, cosineIndex << 2);
        }
        for (int chunkSlot = 0; chunkSlot < 7; chunkSlot++) {
            tilePropertyTables[chunkSlot] = loadEntry(7 + chunkSlot);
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
        largeFont = new Sprite();
        largeFont.load(loadEntry(2), 0);
        largeFont.init();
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

    private static void showLoadingScreen(boolean clearBuffer, int progressStep) {
        if (clearBuffer) {
            backBufferGraphics.setClip(0, 0, 240, 304);
            backBufferGraphics.setColor(5797564);
            backBufferGraphics.fillRect(0, 0, 240, 304);
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        smallFont.setPalette(0);
        drawLoadingLabel(progressStep);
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
        int barHalfWidth = 120 * loadProgress / 72;
        screenGraphics.setColor(15003129);
        screenGraphics.fillRect(120 - barHalfWidth, 245, barHalfWidth << 1, 6);
        screenGraphics.setColor(5995903);
        screenGraphics.drawRect(120 - barHalfWidth, 245, barHalfWidth << 1, 6);
        smallFont.setPalette(0);
        drawLoadingLabel(loadProgress);
    }

    private static void enterLevel() {
        categoryIndex = highlightLevel;
        categoryType = selectedLevelType;
        screenState = 15;
        drawDialogPanel(42, -1, 67, 67);
        drawSelectedItem(backBufferGraphics);
        background = null;
        screenFrames = 0;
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
        screenFrames--;
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        softKeySprite.drawFrame(screenGraphics, 1, 120, 292, 0, 0, 0);
        if (justPressedKeys != 0) {
            screenState = 6;
            updateLockedLevels();
            enterMenu(0, 1);
            screenFrames = 0;
            repaintFlags = -1;
            resetInput(2);
        }
        // Blinking prompt
        if (screenFrames % 6 != 0) {
            smallFont.setPalette(0);
            smallFont.drawString(screenGraphics, readString(2, 244), 120, 228, 240, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private static void drawSplash() {
        if (currentPage == 0) {
            // setColor(int) keeps the low 24 bits, so -1 draws white. -16777216 draws black.
            screenGraphics.setColor(-1);
            screenGraphics.fillRect(0, 0, 240, 304);
            logoSprite.drawFrame(screenGraphics, 0, 120, 152, 0, 0, 0);
            smallFont.setPalette(0);
            smallFont.drawString(screenGraphics, readString(0, 1), 120, 294, 240, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 240, 304);
        smallFont.setPalette(0);
        smallFont.drawString(screenGraphics, readString(0, 0), 120, 152, 240, Graphics.VCENTER | Graphics.HCENTER);
    }

    private static void updateIntroScene() {
        screenFrames++;
        // The skip key jumps straight to phase 2 at frame 45, which ends the intro within this
        // same call.
        if ((justPressedKeys & 0x10000) != 0) {
            screenFrames = 45;
            currentPage = 2;
        }
        if (currentPage == 0) {
            if (screenFrames == 1) {
                try {
                    introImage = Image.createImage("/e_1.png");
                    backBufferGraphics.setClip(0, 0, 240, 304);
                    backBufferGraphics.setColor(-16777216);
                    backBufferGraphics.fillRect(0, 0, 240, 304);
                    backBufferGraphics.drawImage(introImage, 120, 60, Graphics.TOP | Graphics.HCENTER);
                    smallFont.drawString(backBufferGraphics, readString(0, 4), 120, 243, 240, Graphics.VCENTER | Graphics.HCENTER);
                } catch (Exception e1) {}
            } else if (screenFrames == 45) {
                currentPage = 1;
                screenFrames = 0;
            }
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // Only phase 1 redraws the buffer, so phase 2 keeps showing the phase 1 picture for
            // its 45 frames.
            if (screenFrames == 1 && currentPage == 1) {
                try {
                    introImage = Image.createImage("/e_2.png");
                    backBufferGraphics.setClip(0, 0, 240, 304);
                    backBufferGraphics.setColor(-16777216);
                    backBufferGraphics.fillRect(0, 0, 240, 304);
                    backBufferGraphics.drawImage(introImage, 120, 60, Graphics.TOP | Graphics.HCENTER);
                    smallFont.drawString(backBufferGraphics, readString(0, 4 + currentPage), 120, 243, 240, Graphics.VCENTER | Graphics.HCENTER);
                } catch (Exception e1) {}
            } else if (screenFrames == 45) {
                if (currentPage == 1) {
                    currentPage++;
                    screenFrames = 0;
                } else {
                    // Unwinding the whole stack means the intro never returns to a menu under it.
                    while (stackTop >= 0) {
                        popState();
                    }
                    screenState = 41;
                    screenFrames = 0;
                }
            }
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        smallFont.setPalette(0);
        smallFont.drawString(screenGraphics, readString(0, 7), 0, 304, Graphics.BOTTOM | Graphics.LEFT);
    }

    private static void pushState() {
        stackTop++;
        stateStack[stackTop] = screenState;
        menuStack[stackTop] = currentMenuId;
        selectionStack[stackTop] = cursorIndex;
        cursorIndex = 1;
        previousCursor = -1;
        screenFrames = 0;
        if (screenState == 6 || screenState == 17) {
            updateLockedLevels();
        }
    }

    private static void popState() {
        // enterMenu re-checks the restored selection, so an item that became disabled or hidden
        // meanwhile is skipped.
        screenState = stateStack[stackTop];
        enterMenu(menuStack[stackTop], selectionStack[stackTop]);
        stackTop--;
        screenFrames = 0;
        if (screenState == 6) {
            updateLockedLevels();
        }
        // Returning into state 16 in mode 0 restarts the music for the current level type. Types 3
        // and 4 use track 4 and type 5 uses track 5.
        if (screenState == 16 && playerDead == 0) {
            int trackId = -1;
            switch (categoryType) {
                case 3:
                case 4:
                    trackId = 4;
                    break;
                case 5:
                    trackId = 5;
                    break;
                default:
                    break;
            }
            if (trackId >= 0) {
                setAudioTrack(trackId);
            }
        }
    }

    private static void openMenu(int menuId) {
        pushState();
        enterMenu(menuId, 1);
        repaintFlags = -1;
    }

    // Menu rows hold an item id in the low 16 bits; 0x10000 marks a disabled item, 0x20000 a hidden one
    private static void enterMenu(int menuId, int startRow) {
        currentMenuId = menuId;
        cursorIndex = startRow;
        previousCursor = -1;
        menuCommand = menuDefinitions[menuId];
        visibleItemCount = 0;
        selectableItemCount = 0;
        for (int itemRow = 1; itemRow <= menuCommand.length - 3; itemRow++) {
            if ((menuCommand[itemRow] & HIDDEN_FLAG) == 0) {
                visibleItemCount++;
                if ((menuCommand[itemRow] & 0x10000) == 0) {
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

    private static String getMenuLabel(int labelId) {
        if (labelId == 11) {
            // Label 11 shows text 11 or 12 depending on the sound setting. Labels 17 and 20 shift
            // by the current page.
            return readString(1, soundEnabled ? labelId : labelId + 1);
        }
        if (labelId == 20) {
            return readString(1, labelId + difficulty);
        }
        if (labelId == 17) {
            return readString(1, labelId + difficulty);
        }
        if (labelId == 2) {
            return readString(1, unlockedLevels < 2 ? 2 : 3);
        }
        return readString(1, labelId);
    }

    private static void drawGradient(Graphics graphics, int gradientY) {
        for (int gradientPass = 0; gradientPass < 16; gradientPass++) {
            // There are 16 passes on the same row: gray rises 15, 31 … 255 while the span narrows.
            // At pass 8 the span is x 60..179 in gray 143. Later passes overdraw the centre, so
            // the line is brightest in the middle.
            int grayLevel = 15 + (gradientPass << 4);
            graphics.setColor(grayLevel, grayLevel, grayLevel);
            int halfSpan = 120 - (gradientPass * 120 >> 4);
            graphics.drawLine(120 - halfSpan, gradientY, 120 + halfSpan - 1, gradientY);
        }
    }

    private static void drawMenu(Graphics graphics, int listY) {
        graphics.setClip(0, 0, 240, 304);
        // In state 17 the list is centred on listY: five visible items at listY = 150 start at y 105.
        // Other states draw downward from listY.
        int topY = listY - visibleItemCount * 18 / 2;
        if (screenState != 17) {
            topY = listY;
        }
        if ((menuCommand[0] & 0xffff) != 67) {
            String itemLabel = getMenuLabel(menuCommand[0] & 0xffff);
            if (screenState == 17) {
                topY += 5;
                largeFont.setPalette(0);
                largeFont.drawString(graphics, itemLabel, 120, topY - 10, Graphics.TOP | Graphics.HCENTER);
            } else {
                largeFont.setPalette(0);
                largeFont.drawString(graphics, itemLabel, 120, topY - 10, Graphics.TOP | Graphics.HCENTER);
            }
        }
        animTicks++;
        int drawnRow = 1;
        // drawnRow counts only rows actually drawn, so hidden items leave no gap. Row drawnRow sits at topY + drawnRow
        // * 18.
        for (int itemRow = 1; itemRow <= menuCommand.length - 3; itemRow++) {
            if (itemRow == cursorIndex && cursorSprite != null) {
                // The cursor slides in 32 px per tick: x is -120 at tick 0 and 72 at tick 6. From
                // tick 7 it rests at 120.
                if (animTicks < 7) {
                    cursorSprite.drawFrame(graphics, 29, animTicks * 32 - 120, topY + 4 + (drawnRow - 1) * 18, 0, 0, 0);
                } else {
                    cursorSprite.drawFrame(graphics, 29, 120, topY + 4 + (drawnRow - 1) * 18, 0, 0, 0);
                }
                largeFont.setPalette(2);
                String itemLabel = getMenuLabel(menuCommand[cursorIndex] & 0xffff);
                largeFont.drawString(graphics, itemLabel, 120, topY + drawnRow * 18, Graphics.BOTTOM | Graphics.HCENTER);
                // (screenFrames & 7) < 4 shows the badge on four frames out of every eight.
                if ((menuCommand[cursorIndex] & 0xffff) == 8 && showNewBadge && (screenFrames & 7) < 4) {
                    arrowSprite.drawFrame(graphics, 0, 240 - arrowSprite.moduleWidths[2], topY + drawnRow * 18 - 4, 0, 0, 0);
                }
                drawnRow++;
            } else if (itemRow == previousCursor && cursorSprite != null) {
                if (animTicks < 7) {
                    // The cursor of the item just left slides out the opposite way over the same
                    // seven ticks.
                    cursorSprite.drawFrame(graphics, 29, 120 - animTicks * 32, topY + 4 + (drawnRow - 1) * 18, 0, 0, 0);
                }
                if (screenState == 17) {
                    largeFont.setPalette(0);
                } else {
                    largeFont.setPalette(1);
                }
                String itemLabel = getMenuLabel(menuCommand[previousCursor] & 0xffff);
                largeFont.drawString(graphics, itemLabel, 120, topY + drawnRow * 18, Graphics.BOTTOM | Graphics.HCENTER);
                drawnRow++;
                // Once the slide is over, the old item is drawn as an ordinary row again.
                if (animTicks >= 7) {
                    previousCursor = -1;
                }
            } else {
                int rowItem;
                if (((rowItem = menuCommand[itemRow]) & HIDDEN_FLAG) == 0) {
                    if ((rowItem & 0xffff) == 8) {
                        largeFont.setPalette(3);
                    } else if ((rowItem & 0x10000) != 0) {
                        if (screenState == 17) {
                            largeFont.setPalette(0);
                        } else {
                            largeFont.setPalette(1);
                        }
                    } else if (screenState == 17) {
                        largeFont.setPalette(0);
                    } else {
                        largeFont.setPalette(1);
                    }
                    String itemLabel = getMenuLabel(rowItem & 0xffff);
                    largeFont.drawString(graphics, itemLabel, 120, topY + drawnRow * 18, Graphics.BOTTOM | Graphics.HCENTER);
                    if ((rowItem & 0xffff) == 8 && showNewBadge && (screenFrames & 7) < 4) {
                        arrowSprite.drawFrame(graphics, 0, 240 - arrowSprite.moduleWidths[2], topY + drawnRow * 18 - 4, 0, 0, 0);
                    }
                    drawnRow++;
                }
            }
        }
    }

    private static void handleMenuInput() {
        if (selectableItemCount > 0) {
            // Up and down wrap around the list and skip disabled or hidden rows. The
            // selectableItemCount guard keeps these loops from spinning on a list with none.
            if ((justPressedKeys & 0x404) != 0) {
                previousCursor = cursorIndex;
                animTicks = 0;
                do {
                    cursorIndex--;
                    if (cursorIndex <= 0) {
                        cursorIndex = menuCommand.length - 3;
                    }
                } while ((menuCommand[cursorIndex] & 0x30000) != 0);
            } else if ((justPressedKeys & 0x900) != 0) {
                previousCursor = cursorIndex;
                animTicks = 0;
                do {
                    cursorIndex++;
                    if (cursorIndex > menuCommand.length - 3) {
                        cursorIndex = 1;
                    }
                } while ((menuCommand[cursorIndex] & 0x30000) != 0);
            }
        }
        if ((justPressedKeys & 0x8000) != 0) {
            if (menuCommand[menuCommand.length - 2] != 67) {
                selectMenuItem(menuCommand[menuCommand.length - 2]);
            }
        } else if ((justPressedKeys & 0x10000) != 0) {
            if (menuCommand[menuCommand.length - 1] != 67) {
                selectMenuItem(menuCommand[menuCommand.length - 1]);
            }
        } else if ((justPressedKeys & 0x4020) != 0 && selectableItemCount > 0) {
            selectMenuItem(menuCommand[cursorIndex]);
        }
        // A frame with any other key resets the sequence. Frames with no key keep the progress
        // made so far.
        if ((justPressedKeys & cheatKeySequence[cheatProgress]) != 0) {
            cheatProgress++;
            // After the last key everything is unlocked and the sequence starts over.
            if (cheatProgress == cheatKeySequence.length) {
                toggleUnlockAll();
                cheatProgress = 0;
                return;
            }
        } else if (justPressedKeys != 0) {
            cheatProgress = 0;
        }
    }

    private static void selectMenuItem(int selectedItem) {
        if ((selectedItem & 0x10000) != 0) {
            return;
        }
        int itemId;
        switch (itemId = selectedItem & 0xffff) {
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
                while (highlightLevel >= unlockedLevels) {
                    difficulty = 0;
                    highlightLevel--;
                }
                selectedLevelType = categoryTable[highlightLevel];
                screenState = 33;
                screenFrames = 0;
                return;
            case 2:
                pushState();
                if (unlockedLevels < 2) {
                    snapshotLevel = -1;
                    screenState = 33;
                    screenFrames = 0;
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
                lastHelpPage = 1;
                currentPage = 0;
                return;
            case 8:
                pushState();
                stopAudio();
                releaseResources(true);
                background = null;
                PromoScreen.open(readString(2, 122));
                if (showNewBadge) {
                    showNewBadge = false;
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
                previousCursor = -1;
                return;
            case 11:
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopAudio();
                    return;
                }
                screenFrames = 0;
                return;
            case 20:
                // This cycles the page through 0..2, skipping pages beyond the last filled one.
                // Page 0 always qualifies, so the loop ends.
                do {
                    difficulty++;
                    difficulty %= 3;
                } while (difficulty > (columnLimit - 1) / 13);
                screenFrames = 0;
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
                repaintFlags = -1;
                redrawFlags = -1;
                // This replaces the stored value with its difference from the current time.
                pausedMillis = System.currentTimeMillis() - pausedMillis;
                popState();
                return;
            case 31:
                openMenu(5);
                cursorIndex = 2;
                previousCursor = -1;
                return;
            case 32:
                stopAudio();
                if (screenState == 16) {
                    pushState();
                    // The game state is kept so the menu shown as state 17 can return to it.
                    pausedState = screenState;
                    screenState = 17;
                    enterMenu(4, 2);
                    repaintFlags = -1;
                    return;
                }
                openMenu(4);
                cursorIndex = 2;
                previousCursor = -1;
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
                    repaintFlags = -1;
                    redrawFlags = -1;
                    pausedMillis = System.currentTimeMillis() - pausedMillis;
                }
                popState();
                return;
            case 37:
                endCutscene();
                releaseResources(true);
                while (stackTop >= 0) {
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
                soundEnabled = itemId == 43;
                setAudioTrack(0);
                screenState = 42;
                screenFrames = 0;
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
        if (unlockedLevels <= 1) {
            menuDefinitions[0][1] |= HIDDEN_FLAG;
        } else {
            menuDefinitions[0][1] &= ~HIDDEN_FLAG;
        }
        for (int levelNumber = 0; levelNumber < 13; levelNumber++) {
            if (levelNumber < unlockedLevels) {
                if (levelNumber < 7) {
                    menuDefinitions[9][levelNumber + 1] &= ~HIDDEN_FLAG;
                } else {
                    menuDefinitions[10][levelNumber - 7 + 1] &= ~HIDDEN_FLAG;
                }
            } else if (levelNumber < 7) {
                menuDefinitions[9][levelNumber + 1] |= HIDDEN_FLAG;
            } else {
                menuDefinitions[10][levelNumber - 7 + 1] |= HIDDEN_FLAG;
            }
        }
    }

    // Switches to the loading state when a menu sprite is missing
    private static boolean ensureMenuSprites() {
        if (softKeySprite != null && cursorSprite != null && arrowSprite != null) {
            return false;
        }
        returnState = screenState;
        // Progress at 5 or 6 is kept. Any other value restarts the loading count, and
        // returnState records where to return.
        if (loadProgress != 6 && loadProgress != 5) {
            loadProgress = 0;
        }
        screenState = 36;
        // True means the state was switched to loading this frame.
        return true;
    }

  private final static void updateMenuSpriteLoading()
  {
    drawLoadProgress();
    
    switch (loadProgress) {
      case 7:
        if (tilesetSprite != null) {
          tilesetSprite = null;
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
        backBufferGraphics.drawImage(background,120,152,Graphics.VCENTER | Graphics.HCENTER);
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
        largeFont.buildImages(0,0,-1,-1);
        break;
        
      case 66:
        smallFont.buildImages(0,0,-1,-1);
        break;
 
      case 76:
        // The last step hands control to the screen saved in returnState and restarts its frame
        // count.
        screenState = returnState;
	screenFrames = 0;
        break;
    }
    
  
    // One step per call. Step numbers without a case only advance the counter, which spreads the
    // loading over frames.
    loadProgress++;
  }

  private final static void updateCursorSpriteLoading()
  {
    screenGraphics.setClip(0,0,240,304);

    if (repaintFlags != 0) paintLoadingScreen();

    smallFont.setPalette(0);
    drawLoadingLabel(loadProgress);
    
    // progress bar
    int progress = loadProgress*120/12;
    screenGraphics.setColor(0xE4EDF9);
    screenGraphics.fillRect(120-progress,245,2*progress,6);
    
    // A pending redraw consumes this call. The background is repainted and loadProgress does not
    // advance, so the step runs on the next call.
    if (repaintFlags != 0) {
      repaintFlags = 0;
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
        largeFont.buildImages(0,0,-1,-1); 
        break;

      case 12:
        smallFont.buildImages(0,0,-1,-1);
        break;
 
      case 20:
        screenState = returnState;
	screenFrames = 0;
        break;
    }

    loadProgress++;
  }

  private final static void drawTitleFrame()
  {
    screenFrames++;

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
    if (screenFrames==1) {
      backBufferGraphics.drawImage(background,120,152,Graphics.VCENTER | Graphics.HCENTER);
      if (currentMenuId == 7) 
        softKeySprite.drawFrame(backBufferGraphics,0,120,101,0,0,0);
      else
        softKeySprite.drawFrame(backBufferGraphics,0,120,5,0,0,0);
    }
    
    if (currentMenuId == 7) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0,0,240,304); // just clear screen
    } else {
      screenGraphics.drawImage(backBuffer,0,0,Graphics.TOP | Graphics.LEFT);
      softKeySprite.drawFrame(screenGraphics,1,120,292,0,0,0);
    }
    // The last two entries of menuCommand are the string indexes for the right and left footer
    // labels.
    drawFooterText(screenGraphics,menuCommand[menuCommand.length-2], menuCommand[menuCommand.length-1]);
    drawMenu(screenGraphics,160);
    
    handleMenuInput();
  }

  private final static void toggleUnlockAll()
  {
    if (allLevelsUnlocked) {
      // Switches between 1 level (1 of 1) and 13 levels (limit 40). The category is reset and the
      // result is written to the record store.
      allLevelsUnlocked = false;
      unlockedLevels = 1;
      columnLimit = 1;
      showNewBadge = true;
    } else { 
      allLevelsUnlocked = true;
      unlockedLevels = 13;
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

    screenFrames++;
    if (screenFrames==1) {
      backBufferGraphics.drawImage(background,120,152,Graphics.VCENTER | Graphics.HCENTER);
      largeFont.setPalette(0);
      largeFont.drawString(backBufferGraphics,readString(2,0),120,18,240,Graphics.VCENTER|Graphics.HCENTER);
      if (highlightLevel<0) highlightLevel=0;
      // Clamps to the valid range. If unlockedLevels were 0, this would leave highlightLevel at -1.
      if (highlightLevel>unlockedLevels-1) highlightLevel=unlockedLevels-1;
      if (ensureMenuSprites())
        return;
    }
    
    if (screenFrames==1 || repaintFlags != 0) {
      repaintFlags = 0;
    }

    if ((justPressedKeys & 0x14020) != 0 && unlockedLevels > highlightLevel) {
      pushState();
      snapshotLevel = -1;
      drawSelectedItem(backBufferGraphics);
      enterLevel();
      return;
    }
        
    if ((justPressedKeys & 0x8000)!= 0) {
      while (stackTop>=0) popState();
      showTimedMessage(readString(2,124),0L,screenState);
      resetInput(2);
      repaintFlags = -1;
      return;
    }

    
    if ((justPressedKeys & 0x404)!= 0) {
      boolean pageTurn = false;
      // Levels are shown 7 per page. Moving up from index 0 or 7 crosses a page, so the page is
      // rebuilt. This is tested before the index changes.
      if (unlockedLevels>7 && (highlightLevel==7 || highlightLevel==0)) 
        pageTurn = true;
      // Adding unlockedLevels-1 and taking the modulus steps back one with wraparound and never goes
      // negative, e.g. 0 with 13 levels becomes 12. This requires unlockedLevels > 0, and
      // categoryTable limits it to at most 13.
      highlightLevel += unlockedLevels-1;
      highlightLevel %= unlockedLevels;
      selectedLevelType = categoryTable[highlightLevel];
      
      previousCursor = cursorIndex;
      animTicks = 0;
      
      // cursorIndex is the 1-based row within the current page, e.g. index 9 gives row 3.
      if (highlightLevel<7) 
        cursorIndex = highlightLevel;
      else 
        cursorIndex = highlightLevel-7;
      cursorIndex++;
      
      // switched to the other page
      if (pageTurn) {
        previousCursor = -1;
        enterMenu(19-currentMenuId,cursorIndex);
      }
      repaintFlags = 0xFFFFFF;
    } else if ((justPressedKeys & 0x900)!= 0) {
      boolean pageTurn;
      pageTurn = false;
      // Moving down from index 6 or from the last level crosses to the other page.
      if (unlockedLevels > 7 && (highlightLevel==6 || highlightLevel==unlockedLevels-1))
	pageTurn = true;
      highlightLevel ++;
      highlightLevel %= unlockedLevels;
      selectedLevelType = categoryTable[highlightLevel];
      
      previousCursor = cursorIndex;
      animTicks = 0;
      if (highlightLevel<7) 
        cursorIndex = highlightLevel;
      else 
        cursorIndex = highlightLevel-7;
	
      cursorIndex++;
      if (pageTurn) {
	previousCursor = -1;
	enterMenu(19-currentMenuId,cursorIndex);
      }	
      repaintFlags = 0xFFFFFF;
    }
    
    screenGraphics.drawImage(backBuffer,0,0,Graphics.TOP | Graphics.LEFT);

    if (unlockedLevels > 7) {
      smallFont.setPalette(0);
      if (highlightLevel < 7)
	smallFont.drawString(screenGraphics,"1/2",120,302,Graphics.BOTTOM | Graphics.HCENTER);
      else
	smallFont.drawString(screenGraphics,"2/2",120,302,Graphics.BOTTOM | Graphics.HCENTER);
    }
    
    drawMenu(screenGraphics,70);
    drawFooterText(screenGraphics,45,46);
  }


  private final static void updateLevelConfirm()
  {
    screenFrames++;

    if (screenFrames==1) {
      if (highlightLevel<0) highlightLevel=0;
      if (highlightLevel>unlockedLevels-1) highlightLevel=unlockedLevels-1;
      
      drawDialogPanel(1,-1,50,48);
    }
    
    if (screenFrames==1 || repaintFlags != 0) {
      repaintFlags = 0;                        
    }

    drawBackdrop();
    
    if ((justPressedKeys & 0x14020)!= 0) {
      pushState();
      snapshotLevel = -1;
      enterLevel();
      return;
    }
    
    if ((justPressedKeys & 0x8000)!= 0) {
      while (stackTop>=0) popState();
      showTimedMessage(readString(2,124),0L,screenState);
      resetInput(2);
      repaintFlags = -1;
      return;
    }
  }

  private final static void drawFooterText(Graphics g, int rightLabel, int leftLabel)
  {
    smallFont.setPalette(0);
    smallFont.drawString(g,readString(1,leftLabel),2,303,Graphics.BOTTOM | Graphics.LEFT);
    // Index 67 leaves the right footer label empty.
    if (rightLabel != 67)
      smallFont.drawString(g,readString(1,rightLabel),238,303,Graphics.BOTTOM | Graphics.RIGHT);
  }

  private final static void drawLabel(int x, int y, int index)
  {
    backBufferGraphics.setClip(0,0,240,304);
    smallFont.setPalette(0);
    smallFont.drawString(backBufferGraphics,readString(2,index),x+42,y-10,Graphics.TOP | Graphics.HCENTER);
  }

  private final static void drawDialogPanel(int labelIndex, int labelIndex2,
                                             int rightLabel, int leftLabel)
  {
    backBufferGraphics.setClip(0,0,240,304);
    // clear screen and draw panel
    backBufferGraphics.drawImage(background,120,152,Graphics.VCENTER | Graphics.HCENTER);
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
    largeFont.setPalette(0);
    largeFont.drawString(backBufferGraphics,readString(2,labelIndex),120,18,240,Graphics.VCENTER|Graphics.HCENTER);
    drawFooterText(backBufferGraphics,rightLabel,leftLabel);
  }
  
  private final static void drawBackdrop()
  {
    screenGraphics.setClip(0,0,240,304);
    screenGraphics.drawImage(backBuffer,0,0,Graphics.TOP | Graphics.LEFT);
    drawSelectedItem(screenGraphics);
  }

  private final static void drawSelectedItem(Graphics g)
  {
    g.setClip(0,0,240,304);
    smallFont.setPalette(0);
    
    // Item text strings start at index 16 and are offset by highlightLevel.
    smallFont.drawString(g,readString(2,16+highlightLevel),120,138,224,Graphics.VCENTER|Graphics.HCENTER);
    if (highlightLevel<unlockedLevels) {
       
      largeFont.setPalette(2);
      largeFont.drawString(backBufferGraphics,readString(2,3+categoryIndex),120,62,Graphics.TOP | Graphics.HCENTER);
      
      smallFont.drawString(g,getMenuLabel(17),120,105,Graphics.TOP | Graphics.HCENTER);
      
    } else {
      smallFont.setPalette(2);
      largeFont.drawString(backBufferGraphics,readString(2,3+categoryIndex),26,62,Graphics.TOP|Graphics.LEFT);
      {
        largeFont.setPalette(0);
        largeFont.drawString(g,readString(2,3+highlightLevel),120,96,Graphics.VCENTER|Graphics.HCENTER);
        
      }
    }
  }

  private final static void drawLoadingLabel(int progressStep)
  {
    if (labels != null) {
        smallFont.drawString(screenGraphics,labels[4],120,243,Graphics.BOTTOM | Graphics.HCENTER);
        // labels[4] is fixed and labels[0..3] cycle with the step number, so labels needs at least
        // 5 entries.
        smallFont.drawString(screenGraphics,labels[progressStep%4],120+(Sprite.measuredWidth>>1),243,Graphics.BOTTOM | Graphics.LEFT);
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
    screenFrames++;

    if ((justPressedKeys & 0x8000)!= 0) { 
      popState();
      repaintFlags = -1;
      return;
    }

    if ((justPressedKeys & 0x10000)!= 0) { 
      currentPage++;
      // Pages run 0..lastHelpPage. Forward adds 1 with wraparound.
      currentPage %= lastHelpPage+1;
      // Setting screenFrames to 1 makes the block below redraw the new page into the back buffer.
      screenFrames = 1;
    } else if ((justPressedKeys & 0x2040)!= 0) { 
      currentPage++;
      currentPage %= lastHelpPage+1;
      screenFrames = 1;
    } else if ((justPressedKeys & 0x1010)!= 0) { 
      // Adding lastHelpPage modulo lastHelpPage+1 steps back one page, e.g. with lastHelpPage 1, page 0
      // goes to 1.
      currentPage += lastHelpPage;
      currentPage %= lastHelpPage+1;
      screenFrames = 1;
    }
    
    if (screenFrames==1) {
      backBufferGraphics.setClip(0,0,240,304);
      backBufferGraphics.setColor(0x000000);
      backBufferGraphics.fillRect(0,0,240,304);
      
      smallFont.setPalette(0);
      smallFont.drawString(backBufferGraphics,readString(2,126+currentPage),120,152,240,Graphics.VCENTER|Graphics.HCENTER);
      
      // page number
      backBufferGraphics.setColor(0);
      backBufferGraphics.fillRect(100,294,41,10);
      
      smallFont.setPalette(0);
      smallFont.drawString(backBufferGraphics,(currentPage+1)+" / "+(lastHelpPage+1),
		       120,302,Graphics.BOTTOM | Graphics.HCENTER);
      drawFooterText(backBufferGraphics,45,67);

      smallFont.setPalette(0);
      if (currentPage != lastHelpPage)
	smallFont.drawString(backBufferGraphics,"a",2,303,Graphics.BOTTOM | Graphics.LEFT);
      else
	smallFont.drawString(backBufferGraphics,"b",2,303,Graphics.BOTTOM | Graphics.LEFT);
    }
    screenGraphics.drawImage(backBuffer,0,0,Graphics.TOP | Graphics.LEFT);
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
    screenFrames = 0;
    repaintFlags = -1;
    screenState = 10;
    
    // Clears 24 pixels wider and 4 taller than the screen.
    backBufferGraphics.setClip(0,0,240+24,304+4);
    backBufferGraphics.setColor(0x000000);
    backBufferGraphics.fillRect(0,0,240+24,304+4);
  }

  private final static void updateScrollList()
  {
    screenFrames++;

    if ((justPressedKeys & 0x8000)!= 0) { 
      rowOffsets = null; 
      popState();
      backBufferGraphics.setClip(0,0,240,304);
      backBufferGraphics.setColor(0x000000);
      backBufferGraphics.fillRect(0,0,240,304);
      return;
    }
    
    if (repaintFlags != 0) {
      repaintFlags = 0;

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
    
      int rowTopPixel = row*8;
      for (int r=0; r<115; r++) {
        int lineOffset;
        if ((lineOffset=rowOffsets[r])>=0 && lineOffset+12>=rowTopPixel) {
          // Offsets only increase, so the first line starting below this 8-pixel row ends the
          // search. Lines up to 12 pixels above it are still drawn because they overlap it.
          if (lineOffset > rowTopPixel+8) break;
          String str = (r==1) ? readString(2,129+r)+appVersion :
            readString(2,129+r);
          smallFont.setPalette(0);
	  smallFont.drawString(backBufferGraphics,str,120,y+lineOffset-rowTopPixel,Graphics.TOP | Graphics.HCENTER);
        }
      }
    }
    
    int rowCursorPixel = rowCursor * 8;
    // copy the ring buffer onto the screen in two parts
    int firstPartHeight = (36*8-rowCursorPixel-sub);
    if (firstPartHeight > 0) {
      // 280 (312-32) is the visible text band starting at y=12, and it must not exceed the
      // 288-pixel ring.
      if (firstPartHeight > 312-32) firstPartHeight=312-32;
      screenGraphics.setClip(0,12,240,firstPartHeight);
      screenGraphics.drawImage(backBuffer,0,12-sub-rowCursorPixel,
				 Graphics.TOP | Graphics.LEFT);
    }

    if (firstPartHeight < 312-32) {
      screenGraphics.setClip(0,12+firstPartHeight,240,312-32-firstPartHeight);
      screenGraphics.drawImage(backBuffer,0,12+firstPartHeight,
				 Graphics.TOP | Graphics.LEFT);
    }

    screenGraphics.setClip(0,0,240,304);
  }
  
  private final static void releaseResources(boolean releaseAll)
  {
    softKeySprite = null;
    cursorSprite = null;
    arrowSprite = null;
    smallFont.reset(-1,0,-1);
    largeFont.reset(-1,0,-1);
    largeFont.reset(3,0,-1);
    largeFont.reset(2,0,-1);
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
    decorations = null;
    actors = null;
    layers = null;
    switches = null;
    fighters = null;
    bombers = null;
    platforms = null;
    actorRefs = null;
    cannonUnits = null;
    listM = null;
    effectUnits = null;

    // Static references on Actor are cleared too, otherwise they would keep the released level
    // objects reachable after System.gc().
    Actor.finalBoss = null;
    Actor.rearTarget = null;
    Actor.frontTarget = null;

    cameraTarget = null;
    if (releaseAll) {
      player = null;
      Actor.player = null;
      Actor.camera = null;
      camera = null;
    }
    
    System.gc();
  }

  // Frees the map data that clearLevel leaves: the tileset sprite (tilesetSprite) and the light
  // masks of the dark level 6.
  private final static void clearMap()
  {
    tilesetSprite = null;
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

    if (playerDead == 0 && (justPressedKeys & 0x8000)!=0) {
      pushState();
      // The interrupted screen is saved in pausedState so the menu can return to it.
      pausedState = screenState;
      if (isAudioIdle())
        stopAudio();
        
      screenState = 17;
      enterMenu(3,1);
      repaintFlags = -1;
      // Stores the current time minus the previous value of pausedMillis.
      pausedMillis = System.currentTimeMillis()-pausedMillis;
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
    // does not apply in category 12 while the final boss is in state 2.
    if ((((player.kind == 100 || 
          player.kind == 123) &&
         playerDead == 0 && player.state == 0x06) ||
        (player.kind != 100 && 
         player.kind != 123 &&
         playerDead == 0 && 
        player.state == 0x02 && player.isFinished())) &&
        ! (categoryIndex == 12 && Actor.finalBoss!= null && 
           Actor.finalBoss.state == 2)) {
      // playerDead latches at 1, so track 6 starts only once and the pause key check above is
      // skipped from then on.
      playerDead = 1;
      stopAudio();
      setAudioTrack(6);
    }

    if (playerDead == 1) {
      screenGraphics.setClip(0,0,240,304);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0,242,240,62);
      screenGraphics.setColor(0x777777);
      screenGraphics.drawLine(0,243,240,243);
      screenGraphics.setColor(0xFFFFFF);
      screenGraphics.drawLine(0,244,240,244);

      largeFont.setPalette(0);
      largeFont.drawString(screenGraphics,readString(2,125),120,274,240,Graphics.VCENTER|Graphics.HCENTER);

      drawFooterText(screenGraphics,32,51);
      if ((justPressedKeys & 0x8000)!=0) {
	selectMenuItem(32);
	return;
      }

      // Any key in 0x10000 retries the level: it counts a death, rebuilds lists and script, and
      // forces a full redraw.
      if ((justPressedKeys & 0x10000)!=0) {
	deathCount++;
        clearLists();
	loadScript();
	applyResetFlags(0x4);
	redrawFlags = -1;
      }
      return;
    }
  }

    private static void updatePauseMenu() {
        ++screenFrames;
        // Only pausedState 16 prerenders into the back buffer, with cursorIndex -1 so no item is
        // highlighted; the real cursor is restored straight after.
        if (screenFrames == 1 && pausedState == 16) {
            System.gc();
            backBufferGraphics.setClip(0, 0, 240, 304);
            backBufferGraphics.setColor(5797564);
            backBufferGraphics.fillRect(0, 0, 240, 304);
            int savedCursor = cursorIndex;
            cursorIndex = -1;
            drawMenu(backBufferGraphics, 147);
            cursorIndex = savedCursor;
            repaintFlags = 0;
        }

        // pausedState values 23 to 25 redraw the whole menu on black every frame instead of
        // copying the back buffer.
        if (pausedState != 23 && pausedState != 24 && pausedState != 25) {
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            // The last two entries of menuCommand are the footer arguments, not menu items.
            drawFooterText(screenGraphics, menuCommand[menuCommand.length - 2], menuCommand[menuCommand.length - 1]);
            // The caption centres the list on y 147, e.g. 4 items with cursor 1 give 147 - 36 + 18
            // = 129, plus 5 when the first entry is not 67.
            int captionY = 147 - 18 * visibleItemCount / 2 + 18 * cursorIndex;
            if ((menuCommand[0] & 0xffff) != 67) {
                captionY += 5;
            }

            ++animTicks;
            largeFont.setPalette(3);
            largeFont.drawString(screenGraphics, getMenuLabel(menuCommand[cursorIndex] & 0xffff), 120, captionY, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 304);
            drawFooterText(screenGraphics, menuCommand[menuCommand.length - 2], menuCommand[menuCommand.length - 1]);
            int captionY = 147 - 18 * visibleItemCount / 2 + 18 * cursorIndex;
            if ((menuCommand[0] & 0xffff) != 67) {
                captionY += 5;
            }

            int savedCursor = cursorIndex;
            previousCursor = -1;
            cursorIndex = -1;
            drawMenu(screenGraphics, 147);
            cursorIndex = savedCursor;
            largeFont.setPalette(3);
            largeFont.drawString(screenGraphics, getMenuLabel(menuCommand[cursorIndex] & 0xffff), 120, captionY, Graphics.BOTTOM | Graphics.HCENTER);
        }

        handleMenuInput();
        // Entering state 16 resets lastTileX/Y, forcing a full background redraw, and requests a
        // full redraw.
        if (screenState == 16) {
            lastTileY = -1;
            lastTileX = -1;
            redrawFlags = -1;
            repaintFlags = -1;
        }

    }

    private static void updateDialog() {
        ++screenFrames;
        screenGraphics.setClip(0, 0, 240, 304);
        if (screenFrames == 1 || repaintFlags != 0) {
            if (screenFrames == 1) {
                backBufferGraphics.setColor(8098760);
                backBufferGraphics.fillRect(8, 81, 222, 138);
                ++dialogPage;
                messageText = messageLines[dialogPage];
                revealedLength = 0;
                revealFrames = 0;

                // Every word of the page adds three frames to its reveal time
                int pos = revealedLength;
                while (pos < messageText.length()) {
                    while (pos < messageText.length() && (messageText.charAt(pos) == ' ' || messageText.charAt(pos) == '.' || messageText.charAt(pos) == ',')) {
                        ++pos;
                    }

                    while (pos < messageText.length() && messageText.charAt(pos) != ' ' && messageText.charAt(pos) != '.' && messageText.charAt(pos) != ',') {
                        ++pos;
                    }

                    // A trailing run of separators counts as one more word: "Hi." costs 6 frames,
                    // not 3.
                    revealFrames += 3;
                }
            }
        }

        repaintFlags = 0;

        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawDialogText();
        // A confirm while letters are still appearing shows the whole page at once and waits for
        // the next frame.
        if ((justPressedKeys & 16416) != 0) {
            if (screenFrames < revealFrames) {
                screenFrames = revealFrames;
                revealedLength = messageText.length();
                return;
            }

            // Going past revealFrames + 30 ends the page this frame: a later page loads, or
            // on the last page the confirm check below ends the dialog.
            screenFrames = revealFrames + 30 + 1;
        } else if ((justPressedKeys & 65536) != 0) {
            // Mask 81952 includes this key, so one press jumps to the last page index and ends the
            // dialog on the same frame, skipping the pages between.
            screenFrames = revealFrames + 30 + 1;
            dialogPage = lastDialogPage;
        } else if ((justPressedKeys & 0x8000) != 0) {
            messageText = null;
            endCutscene();
            releaseResources(true);

            // Every stacked state is popped before the message is queued for screenState.
            while (stackTop >= 0) {
                popState();
            }

            resetInput(2);
            // Duration 0 keeps the message for a single frame, since the elapsed-time check in
            // updateFade fails at once.
            showTimedMessage(readString(2, 124), 0L, screenState);
            repaintFlags = -1;
            return;
        }

        // A finished page stays 30 more frames and then advances by itself; only the last page
        // waits for a key.
        if (screenFrames > revealFrames + 30) {
            if (dialogPage < lastDialogPage) {
                // Zero makes the next call count as frame 1 and load the following page.
                screenFrames = 0;
                return;
            }

            if ((justPressedKeys & 81952) != 0) {
                messageText = null;
                applyResetFlags(4);
                return;
            }
        } else {
            // Each frame either skips one run of separators or reveals up to four letters, so
            // "Hello world" shows as Hell, o, the space, worl, d.
            int pos = revealedLength;

            while (pos < messageText.length() && (messageText.charAt(pos) == ' ' || messageText.charAt(pos) == '.' || messageText.charAt(pos) == ',')) {
                ++pos;
            }

            // Reveal at most four letters of a word per frame
            if (pos == revealedLength) {
                while (pos < messageText.length() && pos < revealedLength + 4 && messageText.charAt(pos) != ' ' && messageText.charAt(pos) != '.' && messageText.charAt(pos) != ',') {
                    ++pos;
                }
            }

            revealedLength = pos;
        }

    }

    private static void drawDialogText() {
        screenGraphics.setClip(0, 0, 240, 304);
        smallFont.setPalette(0);
        if (screenState == 29) {
            // The reveal window limits drawing to characters before revealedLength; resetting it to
            // -1 lets later text draw in full.
            Sprite.revealStart = 0;
            Sprite.revealEnd = revealedLength;
            smallFont.drawString(screenGraphics, messageText, 18, 116, 214, Graphics.TOP | Graphics.LEFT);
            Sprite.revealStart = -1;
            Sprite.revealEnd = -1;
            smallFont.setPalette(0);
            if (dialogPage < lastDialogPage) {
                smallFont.drawString(screenGraphics, readString(2, 245), 120, 303, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (screenFrames >= messageText.length() >> 1) {
                smallFont.drawString(screenGraphics, readString(2, 246), 120, 303, Graphics.BOTTOM | Graphics.HCENTER);
            }

            drawFooterText(screenGraphics, 50, 49);
        } else {
            smallFont.drawString(screenGraphics, messageText, 18, 116, 214, Graphics.TOP | Graphics.LEFT);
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
        int linesPerPage = pageHeight / (smallFont.lineSpacing + (smallFont.moduleHeights[0] & 255));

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
                smallFont.measure(text.substring(pageStarts[pageCount]));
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
                smallFont.measure(text.substring(pageStarts[pageCount]));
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
        // dialogPage -1 lets the first updateDialog frame step to page 0, and screenFrames 0
        // makes that frame count as frame 1.
        lastDialogPage = messageLines.length - 1;
        dialogPage = -1;
        screenFrames = 0;
    }

    private static void drawLabelValue(Graphics graphics, int y, String label, int value) {
        smallFont.drawString(graphics, label, 22, y, Graphics.TOP | Graphics.LEFT);
        smallFont.drawString(graphics, value + "", 218, y, Graphics.TOP | Graphics.RIGHT);
    }

    private static void updateResults() {
        ++screenFrames;

        // Category 0 maps to level 12 and every other category to the one before it, e.g. 3
        // becomes 2.
        int levelIndex = (categoryIndex + 13 - 1) % 13;
        int levelKind = categoryTable[levelIndex];
        if (screenFrames == 1) {
            if (ensureCursorSprite()) {
                return;
            }

            drawDialogPanel(67, -1, 67, 48);
            largeFont.setPalette(2);
            if (categoryIndex == 0) {
                largeFont.drawString(backBufferGraphics, readString(2, 15), 26, 62, Graphics.TOP | Graphics.LEFT);
            } else {
                largeFont.drawString(backBufferGraphics, readString(2, 3 + categoryIndex - 1), 26, 62, Graphics.TOP | Graphics.LEFT);
            }

            if (levelKind == 3 || levelKind == 4 || levelKind == 5) {
                smallFont.setPalette(0);
                drawLabelValue(backBufferGraphics, 89, readString(2, 70), 1000 * (1 + levelIndex));
                if (levelKind == 5) {
                    // The cast applies to timeMs before dividing, so 125000 ms gives 125 s and a
                    // bonus of 8750.
                    drawLabelValue(backBufferGraphics, 103, readString(2, 89) + "", 10000 - (int) totalTime / 1000 * 10);
                } else {
                    // enemyCount + lateSpawnCount must be nonzero; 6 of 8 collected shows 75% worth
                    // 7500.
                    drawLabelValue(backBufferGraphics, 103, readString(2, 86) + "" + 100 * collectedCount / (enemyCount + lateSpawnCount) + "%", 10000 * collectedCount / (enemyCount + lateSpawnCount));
                }

                if (levelKind == 5) {
                    drawLabelValue(backBufferGraphics, 145, readString(2, 90) + "", 10000 - boostCount * 200);
                }

                drawLabelValue(backBufferGraphics, 117, readString(2, 88) + "" + bonusCount, bonusCount * 300);
                // Each death costs 2000 points.
                drawLabelValue(backBufferGraphics, 131, readString(2, 75) + "" + deathCount, -2000 * deathCount);
                smallFont.drawString(backBufferGraphics, readString(2, 36 + difficulty), 22, 173, Graphics.TOP | Graphics.LEFT);
                smallFont.drawString(backBufferGraphics, readString(2, 39 + difficulty), 218, 173, Graphics.TOP | Graphics.RIGHT);
            } else {
                smallFont.setPalette(0);
                drawLabelValue(backBufferGraphics, 89, readString(2, 70), 1000 * (1 + levelIndex));
                drawLabelValue(backBufferGraphics, 103, readString(2, 78) + "" + 100 * collectedCount / (enemyCount + lateSpawnCount) + "%", 10000 * collectedCount / (enemyCount + lateSpawnCount));
                if (attemptCount > 0) {
                    // 3 correct out of 4 shows 75% worth 15000; with no attempts it counts as a
                    // full 100% and 20000.
                    drawLabelValue(backBufferGraphics, 117, readString(2, 79) + "" + 100 * correctCount / attemptCount + "%", 20000 * correctCount / attemptCount);
                } else {
                    drawLabelValue(backBufferGraphics, 117, readString(2, 79) + "" + "100%", 20000);
                }

                drawLabelValue(backBufferGraphics, 131, readString(2, 80) + "" + bonusCount, bonusCount * 300);
                drawLabelValue(backBufferGraphics, 145, readString(2, 75) + "" + deathCount, -2000 * deathCount);
                smallFont.drawString(backBufferGraphics, readString(2, 36 + difficulty), 22, 173, Graphics.TOP | Graphics.LEFT);
                smallFont.drawString(backBufferGraphics, readString(2, 39 + difficulty), 218, 173, Graphics.TOP | Graphics.RIGHT);
            }

            drawLabelValue(backBufferGraphics, 201, readString(2, 76), totalScore);
            backBufferGraphics.setColor(15003129);
            backBufferGraphics.drawLine(22, 199, 218, 199);
            backBufferGraphics.drawLine(22, 212, 218, 212);
            repaintFlags = -1;
        }

        // Level objects are dropped on frame 2, after frame 1 has drawn everything this screen
        // uses into the back buffer.
        if (screenFrames == 2) {
            sprites = null;
            player = null;
            Actor.player = null;
            Actor.camera = null;
            camera = null;
            System.gc();
        }

        repaintFlags = 0;
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The prompt shows for 8 of every 16 frames, and only when newHighScore is set.
        if (screenFrames % 16 < 8) {
            largeFont.setPalette(0);
            if (newHighScore) {
                largeFont.drawString(screenGraphics, readString(2, 77), 120, 229, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if ((justPressedKeys & 81952) != 0) {
            if (categoryIndex == 0) {
                screenState = 40;
                screenFrames = 0;
            } else {
                // A finished level other than category 0 returns to the list with that level
                // highlighted.
                highlightLevel = categoryIndex;
                selectedLevelType = categoryType;
                popState();
                screenState = 33;
                screenFrames = 0;
            }
        }

    }

    private static void updateInfo() {
        ++screenFrames;
        if (screenFrames == 1 && ensureCursorSprite()) {
            return;
        }

        screenGraphics.setClip(0, 0, 240, 304);
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if ((heldKeys & 81952) != 0) {
            resetInput(2);
            screenState = 19;
            screenFrames = 0;
        }

    }

    private static void updateCredits() {
        ++screenFrames;
        if (screenFrames == 1) {
            backBufferGraphics.setClip(0, 0, 240, 304);
            backBufferGraphics.drawImage(background, 120, 152, Graphics.VCENTER | Graphics.HCENTER);
            largeFont.setPalette(0);
            largeFont.drawString(backBufferGraphics, readString(2, 123), 120, 76, 240, Graphics.TOP | Graphics.HCENTER);
            int hintIndex;
            if (hudHidden) {
                hintIndex = 62;
                if (columnLimit == 26) {
                    hintIndex = 61;
                }

                largeFont.drawString(backBufferGraphics, readString(2, hintIndex), 120, 228, 240, Graphics.TOP | Graphics.HCENTER);
            }
        }

        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        smallFont.setPalette(0);
        smallFont.drawString(screenGraphics, readString(0, 7), 0, 304, Graphics.BOTTOM | Graphics.LEFT);
        if ((justPressedKeys & 65536) != 0) {
            screenState = 39;
            screenFrames = 0;
            currentPage = 0;
        }

    }

    private static void updateStats() {
        ++screenFrames;
        if ((justPressedKeys & 0x8000) != 0) {
            popState();
            repaintFlags = -1;
            backBufferGraphics.setClip(0, 0, 240, 304);
            backBufferGraphics.drawImage(background, 120, 152, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            if (screenFrames == 1) {
                backBufferGraphics.setClip(0, 0, 240, 304);
                backBufferGraphics.setColor(5797564);
                backBufferGraphics.fillRect(0, 0, 240, 304);
                largeFont.setPalette(0);
                largeFont.drawString(backBufferGraphics, readString(2, 65), 120, 18, 240, Graphics.VCENTER | Graphics.HCENTER);
                drawFooterText(backBufferGraphics, 45, 67);
                // Slot 13 holds the sum of the first unlockedLevels rows; later rows show a placeholder
                // and add nothing.
                highScores[13] = 0;
                smallFont.setPalette(0);
                smallFont.drawString(backBufferGraphics, readString(2, 33), 15, 45, Graphics.TOP | Graphics.LEFT);
                smallFont.drawString(backBufferGraphics, readString(2, 34), 220, 45, Graphics.TOP | Graphics.RIGHT);

                for (int row = 0; row < 13; ++row) {
                    if (row < unlockedLevels) {
                        highScores[13] += highScores[row];
                        smallFont.setPalette(0);
                        smallFont.drawString(backBufferGraphics, readString(2, 3 + row), 15, 63 + row * 15, Graphics.TOP | Graphics.LEFT);
                        smallFont.drawString(backBufferGraphics, highScores[row] + "", 220, 63 + row * 15, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        smallFont.setPalette(0);
                        smallFont.drawString(backBufferGraphics, readString(2, 3 + row), 15, 63 + row * 15, Graphics.TOP | Graphics.LEFT);
                        smallFont.drawString(backBufferGraphics, readString(2, 85), 220, 63 + row * 15, Graphics.TOP | Graphics.RIGHT);
                    }
                }

                smallFont.setPalette(0);
                smallFont.drawString(backBufferGraphics, readString(2, 94), 15, 262, Graphics.TOP | Graphics.LEFT);
                smallFont.drawString(backBufferGraphics, highScores[13] + "", 220, 262, Graphics.TOP | Graphics.RIGHT);
                backBufferGraphics.setColor(15003129);
                backBufferGraphics.drawLine(14, 57, 226, 57);
                backBufferGraphics.drawLine(14, 257, 226, 257);
            }

            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    private static boolean ensureCursorSprite() {
        if (cursorSprite == null) {
            returnState = screenState;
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
        returnState = nextState;
        screenFrames = 0;
        if (duration < 0L) {
            screenState = 21;
            repaintFlags = -1;
        } else {
            screenState = 20;
            repaintFlags = 1;
        }

    }

    private static void updateFade() {
        // Bit 2 requests one loading-screen draw and is cleared; bit 1 draws it on every frame it
        // stays set.
        if ((repaintFlags & 2) != 0) {
            repaintFlags &= -3;
            showLoadingScreen(true, screenFrames);
        }

        if (messageStartTime < 0L) {
            screenGraphics.setColor(11154227);

            // The hatching is drawn only on the first frame; starting at x -304 makes the
            // 45-degree lines cover the whole 240 by 304 screen.
            for (int lineX = -304; lineX < 240; lineX += 2) {
                screenGraphics.drawLine(lineX, 0, lineX + 304, 304);
            }
        }

        if ((repaintFlags & 1) != 0) {
            showLoadingScreen(true, screenFrames);
        }

        long currentTime = System.currentTimeMillis();
        if (messageStartTime < 0L) {
            messageStartTime = currentTime;
        }

        // A timed message ends when its duration runs out, or on a key once 1000 ms have passed:
        // with 3000 ms a press at 500 ms is ignored, one at 1200 ms ends it.
        if ((justPressedKeys == 0 || currentTime - messageStartTime < 1000L) && currentTime - messageStartTime < messageDuration) {
            return;
        }

        screenState = returnState;
        repaintFlags = -1;
    }

    private static void updateMessage() {
        ++screenFrames;
        if (screenFrames == 1) {
            backBufferGraphics.setClip(0, 0, 240, 304);
            drawDialogPanel(67, -1, 67, 48);
            // The line spacing is tightened only for this message and must be restored right after
            // drawing.
            largeFont.spacing[1]--;
            largeFont.setPalette(0);
            largeFont.drawString(backBufferGraphics, pendingMessage, 120, 152, 222, Graphics.VCENTER | Graphics.HCENTER);
            largeFont.spacing[1]++;
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (repaintFlags != 0) {
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            repaintFlags = 0;
        }

        if ((justPressedKeys & 81952) != 0) {
            screenState = returnState;
            repaintFlags = -1;
            screenFrames = 0;
        }

    }

    public static void startScenario(int nextState) {
        // stackTop must be at least 0; with menu 11 on top the player and level objects are
        // left as they are. The checkpoint is saved only when leaving the level (state 16): a
        // retry from the end banner must keep the one saved then, as the lists are empty now.
        if (screenState == 16 && menuStack[stackTop] != 11) {
            // Positions keep 8 fraction bits, so x 4736 is tile position 18.
            startScene(player.posX >> 8, player.posY >> 8, (player.flags & 1) != 0, checkpointCommand);
            clearLists();
            System.gc();
        }

        resetTransition();
        screenState = nextState;
        screenFrames = 0;
    }

    // A full redraw request, so the title card draws and loads its resources on its first frame.
    private static void resetTransition() {
        repaintFlags = -1;
    }

    // A stage started from a level: the level track is stopped, as the bonus-stage menu does before
    // it starts a stage.
    private static void stopLevelTrack() {
        stopAudio();
    }

    // Nothing more to make here: startScenario has already saved the checkpoint and emptied the
    // level lists, and initLevel, initMirrorStage or initClaimStage create the stage objects on frame 1.
    private static void initStageObjects() {
    }

    // Opening animation of a stage: closing curtain, a growing dot and line, then the title card
    private static void updateWipe() {
        ++screenFrames;
        // Frames below 13 always draw; later frames redraw the card only on a full redraw request
        // (repaintFlags -1), except state 26, which redraws every frame.
        if (repaintFlags == -1 || screenFrames < 13 || screenState == 26) {
            // Every branch below sets repaintFlags to 0, so resources load once, normally on frame 1,
            // and never when menu 11 is on top of the stack.
            if (repaintFlags == -1 && screenFrames < 4 && menuStack[stackTop] != 11) {
                stopLevelTrack();
                initStageObjects();
            }

            screenGraphics.setColor(3889576);
            screenGraphics.setClip(0, 0, 240, 304);
            if (screenFrames < 4) {
                // On frame 3 the bands are 150 tall and 118 wide, leaving a 4x4 hole at (118, 150)
                // where the dot appears next.
                int bandHeight = 150 * screenFrames / 3;
                int bandWidth = 118 * screenFrames / 3;
                screenGraphics.fillRect(0, 0, 240, bandHeight);
                screenGraphics.fillRect(0, 304 - bandHeight, 240, bandHeight);
                screenGraphics.fillRect(0, bandHeight, bandWidth, 304 - 2 * bandHeight);
                screenGraphics.fillRect(240 - bandWidth, bandHeight, bandWidth, 304 - 2 * bandHeight);
                repaintFlags = 0;
            } else if (screenFrames < 7) {
                screenGraphics.fillRect(0, 0, 240, 304);
                screenGraphics.setColor(16777215);
                // The dot shifts between x 119 and 121 as screenFrames cycles mod 3.
                screenGraphics.fillRect(119 + screenFrames % 3, 150, 4, 4);
                repaintFlags = 0;
            } else if (screenFrames < 11) {
                // On frame 10 the middle line spans the full 240 width (half 120) and the outer
                // lines half of it (half 60).
                int outerHalf = (screenFrames - 6) * 120 / 4;
                int innerHalf = (screenFrames - 6) * 60 / 4;
                screenGraphics.fillRect(0, 0, 240, 304);
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(120 - innerHalf, 151, 120 + innerHalf, 151);
                screenGraphics.drawLine(120 - outerHalf, 152, 120 + outerHalf, 152);
                screenGraphics.drawLine(120 - innerHalf, 153, 120 + innerHalf, 153);
                repaintFlags = 0;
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
                largeFont.setPalette(0);
                largeFont.drawString(screenGraphics, readString(1, 25), 120, 35, 240, Graphics.VCENTER | Graphics.HCENTER);
                smallFont.setPalette(0);
                // 26 + screenState - 26 is just screenState, so states 26-28 pick title strings 26-28
                // and descriptions 106, 108 and 110.
                smallFont.drawString(screenGraphics, readString(1, 26 + screenState - 26), 120, 103, 240, Graphics.VCENTER | Graphics.HCENTER);
                smallFont.drawString(screenGraphics, readString(2, 106 + (screenState - 26) * 2), 120, 160, 200, Graphics.VCENTER | Graphics.HCENTER);
                smallFont.setPalette(0);
                smallFont.drawString(screenGraphics, readString(2, 124), 120, 280, 200, Graphics.VCENTER | Graphics.HCENTER);
                repaintFlags = 0;
            }
        }

        if (screenFrames == 1) {
            if (screenState == 26) {
                initLevel();
            }

            if (screenState == 27) {
                initMirrorStage();
            }

            if (screenState == 28) {
                initClaimStage();
                return;
            }
        } else {
            // One stage part per frame, parts 0 to 3, with no drawing on those frames.
            if (screenFrames >= 13 && screenFrames <= 16) {
                loadStage(screenFrames - 13);
                return;
            }

            if (screenFrames >= 56) {
                screenGraphics.setColor(3889576);
                screenGraphics.fillRect(0, 265, 240, 30);
                drawFooterText(screenGraphics, 67, 48);
                if ((justPressedKeys & 81952) != 0) {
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
            releaseEntry(1);
            closeResource();
            // screenState 26, 27 and 28 open "/m2", "/m3" and "/m4".
            loadResource("/m" + (2 + screenState - 26), true);
            tileSheet = new Sprite();
            if (screenState == 26) {
                tileSheet.load(loadEntry(0), 0);
            }
            if (screenState == 27) {
                tileSheet.load(loadEntry(0), 0);
                releaseEntry(0);
                mapCommands = loadEntry(1 + levelIndex);
                loadLevelData();
            }

            if (screenState == 28) {
                tileSheet.load(loadEntry(0), 0);
                releaseEntry(0);
                // Entries sit five apart: headers from 1, level data from 6, commands from 11. A
                // levelIndex of 0-4 keeps them distinct.
                byte[] header = loadEntry(1 + levelIndex);
                levelData = loadEntry(6 + levelIndex);
                mapCommands = loadEntry(11 + levelIndex);
                backgroundSheet = new Sprite();
                backgroundSheet.load(loadEntry(16), 0);
                stageTileProperties = loadEntry(17);
                gridColumns = readShort(header, 0);
                gridRows = readShort(header, 2);
                try {
                    // Header layout: a short at 0 and a short at 2, a count byte at 4, then that
                    // many shorts from offset 5. A count of 3 reads offsets 5, 7 and 9, so 11
                    // bytes are needed. A short header ends the loop early and leaves the rest of
                    // stageTileFrames at 0.
                    int len = header[4] & 255;
                    stageTileFrames = new short[len];
                    int offset = 5;
                    for (int k = 0; k < len; k++) {
                        stageTileFrames[k] = readShort(header, offset);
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
    private static void releaseEntry(int i) {
        freeEntry(i);
    }

    private static void finishLevel(boolean grantRewards) {
        releaseLevel();
        // Entry 11 skips the reload and rewards and returns through popState to screen 6.
        if (menuStack[stackTop] != 11) {
            loadScript();
            applyResetFlags(8);
            player.health = checkpointData[7];
            player.data[23] = checkpointData[8];
            if (grantRewards && launcherGroupId != 0) {
                runCommand(launcherGroupId, 100);
            }

            if (grantRewards && rewardValue > 0) {
                runCommand(rewardCommand, rewardValue);
                // Reset to -1 so that a later call fails the rewardValue > 0 test and does not grant
                // the same reward again.
                rewardCommand = -1;
                rewardValue = -1;
            }
        }

        lastTileX = -1;
        lastTileY = -1;
        clearScreenPending = true;
        if (menuStack[stackTop] == 11) {
            screenState = 6;

            popState();
        } else {
            screenState = 16;
        }

        launcherGroupId = 0;
        smallFont.reset();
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
        if (stageIntroPending) {
            drawFooterText(screenGraphics, 67, 48);
            drawHeader(107 + (screenState - 23) * 2);
        } else {
            if (stageIntroFrames > 40) {
                stageStarted = true;
                return;
            }

            ++stageIntroFrames;
            // The caption advances every 10 frames. Frames 1-9 show string 112, and frames 30-39
            // show string 115. Frame 40 draws nothing. On the next call stageStarted becomes true,
            // which enables the play section of updateGame.
            if (stageIntroFrames < 40) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 135, 240, 34);
                drawGradient(screenGraphics, 135);
                drawGradient(screenGraphics, 169);
                largeFont.setPalette(0);
                largeFont.drawString(screenGraphics,
                        readString(2, (stageIntroFrames / 10) + 112), 120, 152,
                        240, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        // Any of these keys ends the first intro screen.
        if ((justPressedKeys & 0x14020) != 0) {
            stageIntroPending = false;
        }
    }

    private static void initLevel() {
        // stageParams and the non-level-2 path of waveSequences are indexed per level. Higher
        // indices are capped at 2.
        if (levelIndex > 2) {
            levelIndex = 2;
        }
        savedCamera = camera;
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
        slotLanes = new int[4][2];
        hitBox = new int[4];
        laneCounts = new int[8];
        laneHighlights = new int[8];
        // slotLanes[slot][0] is the slot's lane, or -1 when the slot is free. slotLanes[slot][1] is
        // 1 when a later actor shares that lane. It has 4 rows, so actorPool must not be longer.
        for (int row = 0; row < slotLanes.length; row++) {
            slotLanes[row][0] = -1;
            slotLanes[row][1] = -1;
        }

        clearCount = stageParams[levelIndex * 4 + 0];
        animIndex = 0;
        waveStep = 0;
        stageStarted = false;
        stageIntroPending = true;
        stageIntroFrames = 0;
        bestScore = -1;
        bonusScore = 0;
        hudMode = 0;
        stageResult = -1;
        flashTimer = -1;
        // Frames before time runs out. Difficulty 0 gives 600, difficulty 1 gives 500, and
        // difficulty 5 gives 300.
        stageTimer = 3000 / (5 + difficulty);
    }

    private static void updateGame() {

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 304);

        tileSheet.drawFrame(screenGraphics, 0, 120, 152, 0, 0, 0);
        if (stageStarted) {
            if (flashTimer < 0) {
                --stageTimer;
            }

            if (flashTimer > 0) {
                --flashTimer;
            }

            // flashTimer == -1 means no ending has started. Each branch starts one only from that
            // state, so the track is set once. Once flashTimer is set, stageTimer freezes and the
            // play section below is skipped.
            if (stageTimer == 0 && clearCount > 0) {
                if (flashTimer == -1) {
                    flashTimer = 22;
                    stageResult = 1;
                    stopAudio();
                    setAudioTrack(8);
                }
            }

            // clearCount 0 plays track 9 with stageResult -1. clearCount 16, or time running out
            // with clearCount above 0, plays track 8 with stageResult 1.
            if (clearCount == 0 && flashTimer == -1) {
                flashTimer = 32;
                stageResult = -1;
                stopAudio();
                setAudioTrack(9);
            }

            if (clearCount == 16 && flashTimer == -1) {
                flashTimer = 22;
                stageResult = 1;
                stopAudio();
                setAudioTrack(8);
            }
        }

        drawTimer(600, 8, true);
        for (int slot = 0; slot < 8; ++slot) {
            if (laneHighlights[slot] != 0) {
                // The highlight from a key press clears exactly 8 frames later. This relies on
                // stageTimer dropping by one per frame. If the timer freezes, the highlight stays.
                if (hudMode - stageTimer == 8) {
                    laneHighlights[slot] = 0;
                }
            }

            tileSheet.drawFrame(screenGraphics, 1 + laneHighlights[slot] + (slot * 2),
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

        if (flashTimer == -1 && stageStarted) {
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
                            if (laneCounts[pick] != 0 && slotLanes[i][0] == pick) {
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

            // animIndex holds the stageTimer value at which the current wave began. A new wave
            // starts every stageParams[+2] frames.
            if (animIndex == 0
                    || animIndex - stageTimer == stageParams[levelIndex * 4 + 2]) {
                animIndex = stageTimer;
            }

            // Within a wave, spawns happen when the elapsed frames equal one to four times the
            // interval. With an interval of 20 that is 20, 40, 60 and 80 frames after the wave
            // start.
            if (animIndex - stageTimer == stageParams[levelIndex * 4 + 3]
                    || animIndex - stageTimer == stageParams[levelIndex * 4 + 3] * 2
                    || animIndex - stageTimer == stageParams[levelIndex * 4 + 3] * 3
                    || animIndex - stageTimer == stageParams[levelIndex * 4 + 3] * 4) {
                int seq;
                if (levelIndex != 2) {
                    if (waveStep == 0) {
                        waveRow = nextRandom() % 3;
                    }
                    seq = waveSequences[levelIndex][waveRow][waveStep];
                } else {
                    // On level 2 the sequence table is chosen too. Rolls 0-1 give table 0, rolls
                    // 2-5 give table 1, and rolls 6-9 give table 2, which always uses its row 0.
                    if (waveStep == 0) {
                        waveRow = nextRandom() % 3;
                        typeIndex = nextRandom() % 10;
                        if (typeIndex < 2) {
                            typeIndex = 0;
                        } else if (typeIndex < 6) {
                            typeIndex = 1;
                        } else {
                            typeIndex = 2;
                            waveRow = 0;
                        }
                    }

                    seq = waveSequences[typeIndex][waveRow][waveStep];
                }

                // Takes the first free slot (lane -1). If every slot is busy, no actor is placed,
                // but the lane count below still rises.
                for (pick = 0; pick < actorPool.length; ++pick) {
                    if (slotLanes[pick][0] == -1) {
                        slotLanes[pick][0] = seq;
                        actorPool[pick].posX = spawnPoints[seq * 2] << 8;
                        actorPool[pick].posY = spawnPoints[seq * 2 + 1] << 8;

                        // Flags only the first other slot already in this lane. With three actors
                        // in one lane, at most one of them carries the flag.
                        for (int slot = 0; slot < actorPool.length; ++slot) {
                            if (slot != pick && slotLanes[slot][0] == seq) {
                                slotLanes[slot][1] = 1;
                                break;
                            }
                        }
                        break;
                    }
                }

                // waveStep walks 0..3 through the chosen sequence. A new random row is drawn
                // only when it wraps to 0.
                ++laneCounts[seq];
                ++waveStep;
                if (waveStep == 4) {
                    waveStep = 0;
                }

                bestScore = seq;
                bonusScore = stageTimer;
            }

            int row;
            for (int i = 0; i < actorPool.length; ++i) {
                if (slotLanes[i][0] != -1) {
                    if (flashTimer == -1) {
                        row = slotLanes[i][0];
                        // Shift binds looser than multiplication, so the whole product moves in
                        // whole pixels. With speed 2 and step -1 the change is -512, which is -2
                        // px per frame.
                        actorPool[i].posX += stageParams[levelIndex * 4 + 1]
                                * directions[row * 2] << 8;
                        actorPool[i].posY += stageParams[levelIndex * 4 + 1]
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
                            slotLanes[i][0] = -1;
                            slotLanes[i][1] = -1;
                            actorPool[i].posX = actorPool[i].posY = 0;
                            placeMover(enemyB, 21 + row, 120, 152);
                            placeMover(bulletSprite, 30, spotPositions[row * 2],
                                    spotPositions[row * 2 + 1]);
                            --laneCounts[row];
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
                    if (bonusScore - stageTimer > 10) {
                        bestScore = -1;
                    } else {
                        if (laneCounts[bestScore] != 0 && stageTimer % 6 < 4) {
                            tileSheet.drawFrame(screenGraphics, 45 + bestScore,
                                    120, 152, 0, 0, 0);
                        }
                    }
                }
            }

            drawFooterText(screenGraphics, 50, 67);
            pick = -1;

            // Returns before the intro and pause handling for this frame.
            if ((justPressedKeys & 0x8000) != 0) {
                enterNextPhase();
                return;
            }

            // each key mask selects one of the eight lanes
            if ((justPressedKeys & 2) != 0) {
                pick = 0;
                if (laneCounts[0] != 0) {
                    laneOccupied = true;
                } else {
                    laneOccupied = false;
                }
            }

            if ((justPressedKeys & 0x404) != 0) {
                pick = 1;
                if (laneCounts[1] != 0) {
                    laneOccupied = true;
                } else {
                    laneOccupied = false;
                }
            }

            if ((justPressedKeys & 8) != 0) {
                pick = 2;
                if (laneCounts[2] != 0) {
                    laneOccupied = true;
                } else {
                    laneOccupied = false;
                }
            }

            if ((justPressedKeys & 0x1010) != 0) {
                pick = 3;
                if (laneCounts[3] != 0) {
                    laneOccupied = true;
                } else {
                    laneOccupied = false;
                }
            }

            if ((justPressedKeys & 0x2040) != 0) {
                pick = 4;
                if (laneCounts[4] != 0) {
                    laneOccupied = true;
                } else {
                    laneOccupied = false;
                }
            }

            if ((justPressedKeys & 0x80) != 0) {
                pick = 5;
                if (laneCounts[5] != 0) {
                    laneOccupied = true;
                } else {
                    laneOccupied = false;
                }
            }

            if ((justPressedKeys & 0x900) != 0) {
                pick = 6;
                if (laneCounts[6] != 0) {
                    laneOccupied = true;
                } else {
                    laneOccupied = false;
                }
            }

            if ((justPressedKeys & 0x200) != 0) {
                pick = 7;
                if (laneCounts[7] != 0) {
                    laneOccupied = true;
                } else {
                    laneOccupied = false;
                }
            }

            // Pressing a lane with no actor only shows frame 30 at its marker. Nothing is removed
            // and clearCount is unchanged.
            if (pick != -1) {
                if (laneOccupied) {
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
                        if (slotLanes[slot][0] == pick) {
                            if (slotLanes[slot][1] == -1) {
                                for (int laterSlot = slot + 1; laterSlot < actorPool.length; ++laterSlot) {
                                    if (slotLanes[laterSlot][0] == pick
                                            && slotLanes[laterSlot][1] == 1) {
                                        slotLanes[laterSlot][1] = -1;
                                        slot = laterSlot;
                                        break;
                                    }
                                }
                            }

                            actorPool[slot].posX = 0;
                            actorPool[slot].posY = 0;
                            slotLanes[slot][0] = -1;
                            slotLanes[slot][1] = -1;
                            break;
                        }
                    }

                    --laneCounts[pick];
                    laneHighlights[pick] = 1;
                    hudMode = stageTimer;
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

        if (!stageStarted) {
            updateIntro();
        }

        if (updateBanner()) {
            return;
        }
    }

    private static void drawScore() {
        boardDirty = false;
        backBufferGraphics.setClip(0, 0, 240, 304);
        backBufferGraphics.setColor(0);
        backBufferGraphics.fillRect(0, 0, 240, 304);
        drawTiles();
        drawGradient(backBufferGraphics, 41);
        drawGradient(backBufferGraphics, 43);
        // Up to three digits, right-aligned at x 210, with leading zeros suppressed. 47 draws at
        // 200 and 210. Values of 1000 or more show only the last three digits.
        if ((claimedPercent / 100) % 10 != 0) {
            digitSheet.drawFrame(backBufferGraphics, (claimedPercent / 100) % 10,
                    190, 30, 0, 0, 0);
            digitSheet.drawFrame(backBufferGraphics, (claimedPercent / 10) % 10,
                    200, 30, 0, 0, 0);
        } else if ((claimedPercent / 10) % 10 != 0) {
            digitSheet.drawFrame(backBufferGraphics, (claimedPercent / 10) % 10,
                    200, 30, 0, 0, 0);
        }
        digitSheet.drawFrame(backBufferGraphics, claimedPercent % 10, 210, 30, 0,
                0, 0);
        digitSheet.drawFrame(backBufferGraphics, 13, 220, 30, 0, 0, 0);
        // A negative livesLeft hides the icon.
        if (livesLeft >= 0) {
            tileSheet.drawFrame(backBufferGraphics, 22 + livesLeft, 40, 30,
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
        for (int col = 0; col < gridColumns; ++col) {
            for (int row = 0; row < gridRows; ++row) {

                int index = col + row * gridColumns;
                // Positions wrap after 12 columns and 14 rows. Column 13 gives 286 % 264 = 22.
                int px = col * 22 % 264;
                int py = row * 22 % 308;
                if (index < 0 || index > gridColumns * gridRows) {
                    return;
                }
                int tile = levelData[index] & 0xff;

                // Tile 255 leaves the cell undrawn.
                if (tile >= 0 && tile != 255) {

                    backgroundSheet.drawTile(backBufferGraphics, stageTileFrames[tile], px, py + 0, 20);

                }
                // While recordEmptyCells is set, cells with tile 0 are recorded by [col][row] and
                // counted in cellsToClaim. The flag is cleared at the end, so this happens only
                // on one pass.
                if (recordEmptyCells) {
                    if (tile == 0) {
                        cellState[col][row][0] = px;
                        cellState[col][row][1] = py;
                        cellState[col][row][2] = 0;
                        cellsToClaim += 1;
                    }
                }
            }

        }
        recordEmptyCells = false;
    }

    private static int tileWalkableAt(int x, int y) {

        if (x >= 0 && x < gridColumns && y >= 0 && y < gridRows) {
            int tileProperty;
            int tileFrame;
            // Out of the map returns -1. A negative stageTileFrames entry returns 0. Otherwise the value
            // comes from stageTileProperties.
            if ((tileFrame = stageTileFrames[levelData[x + y * gridColumns] & 0xff]) < 0) {
                tileProperty = 0;
            } else {
                tileProperty = stageTileProperties[tileFrame];
            }
            return tileProperty;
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
            // Cells block only while stageStarted is true.
            if (stageStarted) {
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
        for (int k = 0; k < fillBuffers.length; k++) {
            for (int m = 0; m < fillBuffers[k].length; m++) {
                if (fillBuffers[k][m][0] == toX && fillBuffers[k][m][1] == toY) {
                    return false;
                }
            }
        }
        // Path nodes are one cell edge (22 pixels) apart. An edge between two cells is cut when
        // two consecutive nodes of the current path lie on the shared border, one at each corner.
        // Example: a vertical step from the cell at (44,66) to the one at (44,88) is blocked by
        // nodes (44,88) and (66,88) in a row. Only nodes from pathStartNode on are checked.
        if (srcCellX == dstCellX) {
            for (int n = pathStartNode; n < nodeCount; n++) {
                if ((nodeTable[n][0] == srcCellX || nodeTable[n][0] - 22 == srcCellX) && nodeTable[n][1] == maxY) {
                    if (found == -1) {
                        found = n;
                    } else if (n == found + 1) {
                        return false;
                    }
                }
            }
        } else {
            for (int n = pathStartNode; n < nodeCount; n++) {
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
     * fillBuffers[region] at fillCount before recursing. The first index stays below gridColumns and
     * the second below gridRows. Recursion depth can reach the number of cells filled.
     */
    private static void floodFill(int x, int y, int region) {
        if (x > 0 && isFlowable(x, y, x - 1, y)) {
            fillBuffers[region][fillCount][0] = x - 1;
            fillBuffers[region][fillCount][1] = y;
            fillCount++;
            floodFill(x - 1, y, region);
        }
        if (x < gridColumns - 1 && isFlowable(x, y, x + 1, y)) {
            fillBuffers[region][fillCount][0] = x + 1;
            fillBuffers[region][fillCount][1] = y;
            fillCount++;
            floodFill(x + 1, y, region);
        }
        if (y > 0 && isFlowable(x, y, x, y - 1)) {
            fillBuffers[region][fillCount][0] = x;
            fillBuffers[region][fillCount][1] = y - 1;
            fillCount++;
            floodFill(x, y - 1, region);
        }
        if (y < gridRows - 1 && isFlowable(x, y, x, y + 1)) {
            fillBuffers[region][fillCount][0] = x;
            fillBuffers[region][fillCount][1] = y + 1;
            fillCount++;
            floodFill(x, y + 1, region);
        }
    }

    // Fills both sides of the finished path and claims the smaller one
    private static void claimRegion() {
        int firstSeedX = 0;
        int firstSeedY = 0;
        int secondSeedX = 0;
        int secondSeedY = 0;
        int firstRegionSize = -1;
        int secondRegionSize = -1;

        // The first segment of the finished path picks two seed cells, one on each side of it. For
        // a vertical segment these are the cells right and left of its upper end; for a horizontal
        // one, the cells below and above its left end. Example: segment (44,66)-(44,88) seeds the
        // cells with corners (44,66) and (22,66).
        if (nodeTable[pathStartNode][0] == nodeTable[pathStartNode + 1][0]) {
            if (nodeTable[pathStartNode][1] < nodeTable[pathStartNode + 1][1]) {
                firstSeedX = nodeTable[pathStartNode][0];
                firstSeedY = nodeTable[pathStartNode][1];
                secondSeedX = nodeTable[pathStartNode][0] - 22;
                secondSeedY = nodeTable[pathStartNode][1];
            } else {
                firstSeedX = nodeTable[pathStartNode + 1][0];
                firstSeedY = nodeTable[pathStartNode + 1][1];
                secondSeedX = nodeTable[pathStartNode + 1][0] - 22;
                secondSeedY = nodeTable[pathStartNode + 1][1];
            }
        } else if (nodeTable[pathStartNode][1] == nodeTable[pathStartNode + 1][1]) {
            if (nodeTable[pathStartNode][0] < nodeTable[pathStartNode + 1][0]) {
                firstSeedX = nodeTable[pathStartNode][0];
                firstSeedY = nodeTable[pathStartNode][1];
                secondSeedX = nodeTable[pathStartNode][0];
                secondSeedY = nodeTable[pathStartNode][1] - 22;
            } else {
                firstSeedX = nodeTable[pathStartNode + 1][0];
                firstSeedY = nodeTable[pathStartNode + 1][1];
                secondSeedX = nodeTable[pathStartNode + 1][0];
                secondSeedY = nodeTable[pathStartNode + 1][1] - 22;
            }
        }

        fillCount = 0;

        for (int r = 0; r < cellState.length; r++) {
            for (int col = 0; col < cellState[r].length; col++) {
                if (cellState[r][col][0] != 0 && cellState[r][col][1] != 0) {
                    if (cellState[r][col][0] == firstSeedX && cellState[r][col][1] == firstSeedY) {
                        fillBuffers[0][0][0] = r;
                        fillBuffers[0][0][1] = col;
                    } else if (cellState[r][col][0] == secondSeedX && cellState[r][col][1] == secondSeedY) {
                        fillBuffers[1][0][0] = r;
                        fillBuffers[1][0][1] = col;
                    }
                }
            }
        }

        // Slot 0 of each region already holds its seed, so the fill writes from slot 1. fillCount
        // then ends as the region's cell count including the seed.
        fillCount++;

        for (int r = 0; r < fillBuffers.length; r++) {
            floodFill(fillBuffers[r][0][0], fillBuffers[r][0][1], r);
            if (firstRegionSize == -1) {
                firstRegionSize = fillCount;
            } else {
                secondRegionSize = fillCount;
            }
            // This resets only to 1, because the second region's seed stays in slot 0.
            fillCount = 1;
        }

        // The smaller side is claimed, and on a tie the second region is claimed. cellsClaimed
        // totals all claimed cells.
        if (firstRegionSize < secondRegionSize) {
            cellsClaimed += firstRegionSize;
        } else {
            cellsClaimed += secondRegionSize;
        }

        for (int r = 0; r < (firstRegionSize < secondRegionSize ? firstRegionSize : secondRegionSize); r++) {
            if (firstRegionSize < secondRegionSize) {
                cellState[fillBuffers[0][r][0]][fillBuffers[0][r][1]][2] = 1;
            } else {
                cellState[fillBuffers[1][r][0]][fillBuffers[1][r][1]][2] = 1;
            }
        }

        // Balls inside a claimed cell's 22-pixel square are removed, with an effect shown at their
        // position.
        for (int r = 0; r < ballData.length; r++) {
            int ballX = ballData[r][0];
            int ballY = ballData[r][1];

            if (ballData[r][8] != -1) {
                if (firstRegionSize < secondRegionSize) {
                    for (int k = 0; k < firstRegionSize; k++) {
                        if (Actor.overlapsRect(ballX,
                                ballY,
                                cellState[fillBuffers[0][k][0]][fillBuffers[0][k][1]][0],
                                cellState[fillBuffers[0][k][0]][fillBuffers[0][k][1]][0] + 22,
                                cellState[fillBuffers[0][k][0]][fillBuffers[0][k][1]][1],
                                cellState[fillBuffers[0][k][0]][fillBuffers[0][k][1]][1] + 22)) {
                            ballData[r][8] = -1;
                            placeMover(caughtBallSprite, 1, ballData[r][0], ballData[r][1]);
                        }
                    }
                } else {
                    for (int k = 0; k < secondRegionSize; k++) {
                        if (Actor.overlapsRect(ballX,
                                ballY,
                                cellState[fillBuffers[1][k][0]][fillBuffers[1][k][1]][0],
                                cellState[fillBuffers[1][k][0]][fillBuffers[1][k][1]][0] + 22,
                                cellState[fillBuffers[1][k][0]][fillBuffers[1][k][1]][1],
                                cellState[fillBuffers[1][k][0]][fillBuffers[1][k][1]][1] + 22)) {
                            ballData[r][8] = -1;
                            placeMover(caughtBallSprite, 1, ballData[r][0], ballData[r][1]);
                        }
                    }
                }
            }
        }

        // This must be cleared because isFlowable treats every stored entry as visited, so
        // leftovers would block the next claim.
        for (int r = 0; r < fillBuffers.length; r++) {
            for (int col = 0; col < fillBuffers[r].length; col++) {
                fillBuffers[r][col][0] = 0;
                fillBuffers[r][col][1] = 0;
            }
        }
    }

    /**
     * Builds the path one node per step from the player point (animIndex, hudMode). The four
     * probes sit one pixel off that point, one in each cell meeting there.
     */
    private static void updateDrawnPath() {
        int startsPath = 0;
        int endsPath = 0;
        boolean upLeft = isBlockedAt(animIndex - 1, hudMode - 1);
        boolean lowerLeft = isBlockedAt(animIndex - 1, hudMode + 1);
        boolean upperRight = isBlockedAt(animIndex + 1, hudMode - 1);
        boolean downRight = isBlockedAt(animIndex + 1, hudMode + 1);

        // A path starts only right after a step (lastDirection set), when both probes behind the
        // direction of travel are clear. It does not start while a path is in progress or a lost
        // life is pending. Clearing lastDirection lets one step start at most one path.
        if ((lastDirection == 4 && !upperRight && !downRight || lastDirection == 6 && !upLeft && !lowerLeft || lastDirection == 2 &&
                !lowerLeft &&
                !downRight ||
                lastDirection == 8 && !upLeft && !upperRight) && !dragging && !lifeLost) {
            startsPath = 1;
            dragging = true;
            lastDirection = -1;
        }

        if (dragging && (upLeft || lowerLeft || upperRight || downRight)) {
            endsPath = 1;
        }

        if (dragging) {
            if (startsPath != 0) {
                // pathStartNode marks the first node of the current path. That start node is the
                // position before the step.
                pathStartNode = nodeCount;
                nodeTable[nodeCount][0] = bonusScore;
                nodeTable[nodeCount][1] = bestScore;
                nodeCount++;
            }

            if (dragging && endsPath == 0) {
                nodeTable[nodeCount][0] = animIndex;
                nodeTable[nodeCount][1] = hudMode;
                nodeCount++;
            }

            // Reaching blocked ground ends the path. Its last node is flagged 1 so no line is
            // drawn from it to the next path, the region is claimed, and the next path starts
            // after it.
            if (endsPath != 0) {
                nodeTable[nodeCount][0] = animIndex;
                nodeTable[nodeCount][1] = hudMode;
                nodeTable[nodeCount][2] = 1;
                nodeCount++;
                claimRegion();
                dragging = false;
                boardDirty = true;
                pathStartNode = nodeCount;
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
            int rightLimit = ballData[i][5];
            int topLimit = ballData[i][6];
            int bottomLimit = ballData[i][7];
            int mode;

            if ((mode = ballData[i][8]) != -1) {
                // Balls only move once play has started.
                if ((levelIndex != 0 || dialogState != 0) && stageStarted) {
                    if (mode == 1) {
                        // Mode 1 moves along each axis whose two limits differ, by the same speed
                        // on both. A ball with both ranges set therefore moves diagonally.
                        if (limit1 != rightLimit && ((x += speed) < limit1 || x > rightLimit)) {
                            hit = 1;
                        }
                        if (topLimit != bottomLimit && ((y += speed) < topLimit || y > bottomLimit)) {
                            hit = 1;
                        }
                        if (isBlockedAt(x, y)) {
                            hit = 1;
                        }
                        // Coming within 10 pixels of the player on both axes costs a life;
                        // typeIndex starts the delay before the reset.
                        if (!lifeLost && livesLeft >= 0 && x > animIndex - 10 && x < animIndex + 10 &&
                                y > hudMode - 10 &&
                                y < hudMode + 10) {
                            lifeLost = true;
                            placeMover(effectSprite, 0, animIndex, hudMode + 0);
                            typeIndex = stageTimer;
                        }
                        // Touching a segment of the unfinished path also costs a life. The ball
                        // counts only when it lies exactly on a segment's line, between its ends.
                        if (dragging && !lifeLost && livesLeft >= 0) {
                            for (int n = pathStartNode; n < nodeCount; n++) {
                                if (nodeTable[n][0] == nodeTable[n + 1][0]) {
                                    if (x == nodeTable[n][0] && y >= (nodeTable[n][1] < nodeTable[n + 1][1] ? nodeTable[n][1] : nodeTable[n + 1][1]) &&
                                            y <= (nodeTable[n][1] > nodeTable[n + 1][1] ? nodeTable[n][1] : nodeTable[n + 1][1])) {
                                        lifeLost = true;
                                        placeMover(effectSprite, 0, animIndex, hudMode + 0);
                                        typeIndex = stageTimer;
                                        dragging = false;
                                    }
                                } else if (nodeTable[n][1] == nodeTable[n + 1][1] && y == nodeTable[n][1] && x >= (nodeTable[n][0] < nodeTable[n + 1][0] ? nodeTable[n][0] : nodeTable[n + 1][0]) &&
                                        x <= (nodeTable[n][0] > nodeTable[n + 1][0] ? nodeTable[n][0] : nodeTable[n + 1][0])) {
                                    lifeLost = true;
                                    placeMover(effectSprite, 0, animIndex, hudMode + 0);
                                    typeIndex = stageTimer;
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
                            if (limit1 != rightLimit) {
                                x += reversed;
                            }
                            if (topLimit != bottomLimit) {
                                y += reversed;
                            }
                        }
                        ballData[i][0] = x;
                        ballData[i][1] = y;
                    } else if (mode == 2) {
                        boolean blockedUpLeft = isBlockedAt(x - 1, y - 1);
                        boolean blockedDownLeft = isBlockedAt(x - 1, y + 1);
                        boolean blockedUpRight = isBlockedAt(x + 1, y - 1);
                        boolean blockedDownRight = isBlockedAt(x + 1, y + 1);

                        // A ball with blocked cells on all four diagonals is enclosed and removed.
                        if (blockedUpLeft && blockedDownLeft && blockedUpRight && blockedDownRight) {
                            ballData[i][8] = -1;
                            continue;
                        }

                        // Mode 2 follows the edge of blocked ground. It keeps its heading while
                        // exactly one of the two probes on that side is blocked, and otherwise
                        // turns. A turn from 2 or 8 to 4 or 6 runs on into the second block, so
                        // the ball may step twice in one update.
                        if (limit1 == 2) {
                            if (blockedUpLeft && !blockedUpRight || !blockedUpLeft && blockedUpRight) {
                                y -= speed;
                            } else if (blockedUpLeft && !blockedDownLeft || !blockedUpLeft && blockedDownLeft) {
                                limit1 = 4;
                                x -= speed;
                            } else if (blockedUpRight && !blockedDownRight || !blockedUpRight && blockedDownRight) {
                                limit1 = 6;
                                x += speed;
                            }
                        } else if (limit1 == 8) {
                            if (blockedDownLeft && !blockedDownRight || !blockedDownLeft && blockedDownRight) {
                                y += speed;
                            } else if (blockedUpLeft && !blockedDownLeft || !blockedUpLeft && blockedDownLeft) {
                                limit1 = 4;
                                x -= speed;
                            } else if (blockedUpRight && !blockedDownRight || !blockedUpRight && blockedDownRight) {
                                limit1 = 6;
                                x += speed;
                            }
                        }
                        if (limit1 == 4) {
                            if (blockedUpLeft && !blockedDownLeft || !blockedUpLeft && blockedDownLeft) {
                                x -= speed;
                            } else if (blockedUpLeft && !blockedUpRight || !blockedUpLeft && blockedUpRight) {
                                limit1 = 2;
                                y -= speed;
                            } else if (blockedDownLeft && !blockedDownRight || !blockedDownLeft && blockedDownRight) {
                                limit1 = 8;
                                y += speed;
                            }
                        } else if (limit1 == 6) {
                            if (blockedUpRight && !blockedDownRight || !blockedUpRight && blockedDownRight) {
                                x += speed;
                            } else if (blockedUpLeft && !blockedUpRight || !blockedUpLeft && blockedUpRight) {
                                limit1 = 2;
                                y -= speed;
                            } else if (blockedDownLeft && !blockedDownRight || !blockedDownLeft && blockedDownRight) {
                                limit1 = 8;
                                y += speed;
                            }
                        }
                        ballData[i][0] = x;
                        ballData[i][1] = y;
                        ballData[i][4] = limit1;
                        if (!lifeLost && livesLeft >= 0 && x > animIndex - 10 && x < animIndex + 10 &&
                                y > hudMode - 10 &&
                                y < hudMode + 10) {
                            lifeLost = true;
                            placeMover(effectSprite, 0, animIndex, hudMode + 0);
                            typeIndex = stageTimer;
                        }
                    }
                }
                // The ball alternates between frame variants 0 and 1 every two ticks of
                // stageTimer.
                if (stageTimer % 4 < 2) {
                    tileSheet.drawFrame(screenGraphics, frame, 0, x, y + 0, 0, 0, 0);
                } else {
                    tileSheet.drawFrame(screenGraphics, frame, 1, x, y + 0, 0, 0, 0);
                }
            }
        }
    }

    private static void updateClaimStage() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 304);
        // stageTimer counts down once per frame of play until an end sequence starts (flashTimer 0
        // or more), and wraps to 800 when it drops below 1. While flashTimer is positive, it
        // counts down the end sequence.
        if (stageStarted) {
            if (flashTimer < 0) {
                stageTimer--;
            }
            if (flashTimer > 0) {
                flashTimer--;
            }
            if (stageTimer < 1) {
                stageTimer = 800;
            }
        }
        // flashTimer -1 means no end sequence is running, so only the first of a win or a loss
        // starts one.
        if (levelComplete && flashTimer == -1) {
            flashTimer = 32;
            stageResult = -1;
            stopAudio();
            setAudioTrack(9);
        }
        if (livesLeft < 0 && flashTimer == -1) {
            flashTimer = 22;
            dragging = false;
            stageResult = 1;
            stopAudio();
            setAudioTrack(8);
        }
        // cellsToClaim is the number of cells to claim and cellsClaimed the number claimed; the
        // guard avoids a division by zero. Coming within 10 cells of the total counts as complete,
        // and the count snaps to the total so the percentage reads 100. Example: 90 of 180 gives
        // 50.
        if (cellsToClaim > 0) {
            if (cellsToClaim - cellsClaimed < 10) {
                levelComplete = true;
                cellsClaimed = cellsToClaim;
            }
            claimedPercent = 100 * cellsClaimed / cellsToClaim;
        }
        if (lifeLost) {
            dragging = false;
            // stageTimer counts down and wraps from 1 to 800, so this waits until more than 20 ticks
            // have passed since the hit. livesLeft starts at 2, so the third loss makes it
            // negative.
            if (livesLeft >= 0 && (typeIndex - stageTimer + 800) % 800 > 20) {
                livesLeft--;
                lifeLost = false;
                // Put the player back at the start of the unfinished path and drop that path
                if (nodeTable[pathStartNode][0] != 0 && nodeTable[pathStartNode][1] != 0) {
                    animIndex = nodeTable[pathStartNode][0];
                    hudMode = nodeTable[pathStartNode][1];
                    for (int n = pathStartNode; n < nodeCount; n++) {
                        nodeTable[n][0] = 0;
                        nodeTable[n][1] = 0;
                    }
                }
                nodeCount = pathStartNode;
                boardDirty = true;
            }
        }
        if (boardDirty) {
            drawScore();
        }
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // 65280 is 0x00FF00, which is green.
        screenGraphics.setColor(65280);
        // The loop stops at the first all-zero node. While a lost life is pending it also stops at
        // the start of the unfinished path. Segments that start at a closing node are skipped, so
        // separate paths are not joined.
        for (int n = 0; n < nodeCount - 1 && (!lifeLost || n != pathStartNode) && (nodeTable[n][0] != 0 || nodeTable[n][1] != 0); n++) {
            if (nodeTable[n][2] != 1) {
                screenGraphics.drawLine(nodeTable[n][0], nodeTable[n][1] + 0, nodeTable[n + 1][0], nodeTable[n + 1][1] + 0);
            }
        }
        if (livesLeft >= 0 && moved && stageStarted) {
            updateDrawnPath();
        }
        if (livesLeft >= 0 && !lifeLost) {
            tileSheet.drawFrame(screenGraphics, 0, animIndex, hudMode + 0, 0, 0, 0);
        }
        if (!levelComplete) {
            updateBalls();
        }
        if (effectSprite.animation == null) {
            effectSprite.animation = tileSheet;
            caughtBallSprite.animation = tileSheet;
        }
        if (!effectSprite.isFinished() && effectSprite.posX != 0 && effectSprite.posY != 0) {
            effectSprite.drawUnscaled(screenGraphics);
            effectSprite.updateAnimation();
        }
        if (!caughtBallSprite.isFinished() && caughtBallSprite.posX != 0 && caughtBallSprite.posY != 0) {
            caughtBallSprite.drawUnscaled(screenGraphics);
            caughtBallSprite.updateAnimation();
        }
        if (flashTimer == -1 && stageStarted) {
            drawFooterText(screenGraphics, 50, 67);
            if ((justPressedKeys & 0x8000) != 0) {
                enterNextPhase();
                return;
            }
            if (!lifeLost) {
                // canMove is set every third tick and cleared by a step, so the player moves one
                // 22-pixel cell at most every three ticks. It is checked once for all four keys,
                // so several held directions can all apply in the same frame.
                if (stageTimer % 3 == 0) {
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
                        for (int n = pathStartNode; n < nodeCount; n++) {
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
        if (!stageStarted) {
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
    private static void initClaimStage() {
        // levelIndex is clamped to the range 1 to 4.
        if (levelIndex == 0) {
            levelIndex = 1;
        }
        if (levelIndex > 4) {
            levelIndex = 4;
        }
        savedCamera = camera;
        effectSprite = new Actor();
        Actor.camera = new Actor();
        Actor.camera.posX = 0;
        Actor.camera.posY = 0;
        caughtBallSprite = new Actor();
        ballData = new int[6][9];
        nodeTable = new int[250][3];
        cellState = new int[15][15][3];
        fillBuffers = new int[2][100][2];
        fillCount = 0;
        pathStartNode = 0;
        levelComplete = false;
        lifeLost = false;
        // Play continues while this is 0 or more.
        livesLeft = 2;
        nodeCount = 0;
        dialogState = 0;
        dragging = false;
        recordEmptyCells = true;
        claimedPercent = 0;
        stageStarted = false;
        stageIntroPending = true;
        stageIntroFrames = 0;
        lastDirection = -1;
        cellsToClaim = 0;
        cellsClaimed = 0;
        boardDirty = true;
        stageResult = -1;
        // -1 means no end sequence is running.
        flashTimer = -1;
        // This is the start value of the countdown. Example: difficulty 0 gives 1200 ticks, and
        // difficulty 1 gives 1000.
        stageTimer = 6000 / (5 + difficulty);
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
        // shotsLeft counts unhit shots: raised here per shot record, lowered when a shot is hit.
        int shotIdx = 0;
        int off = 0;
        int[] fields = new int[10];  // decoded values of one record
        int[] nodeF = new int[7];

        while (off < mapCommands.length) {
            // Parse one entry
            for (int i = 0; i < 10; i++) {
                // Clear so a short record leaves its missing values zero instead of the previous
                // record's.
                fields[i] = 0;
            }
            // A record holds at most 10 values. Node indices must fit the 5 rows of nodes, and at
            // most 6 shot records fit shots.
            int cnt = mapCommands[off++] & 0xFF;
            for (int i = 0; i < cnt; i++) {
                // The cast sign-extends: bytes 0x10, 0x01 give 272 and 0xFF, 0xFF give -1, which
                // lets movement modes be negative. Left-to-right evaluation reads the low byte
                // first.
                fields[i] = (short) ((mapCommands[off++] & 0xFF) + ((mapCommands[off++] & 0xFF) << 8));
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
                shotsLeft++;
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
        int nodeIdx = -1;
        int pointIndex = 0;
        pathDirty = false;
        pathPoints[0][0] = pathX;
        pathPoints[0][1] = pathY;
        pointIndex++;

        boolean nodeFound;
        do {
            // Place segment endpoint in the given direction
            placePathEnd(pathX, pathY, newFacing, pointIndex);

            // Check for line intersections with nodes and shots
            int found;
            // nodeIdx is passed as skipIdx so the node the segment starts from is not found again
            // at its own start point.
            if ((found = findCollision(pathX, pathY,
                    pathPoints[pointIndex][0], pathPoints[pointIndex][1],
                    nodes, nodeIdx, pointIndex)) != -1) {
                nodeFound = true;  // found a node on this segment
                nodeIdx = found;
            } else {
                nodeFound = false;
            }
            // Shots are tested after nodes because a node hit trims pathPoints[pointIndex] to that
            // node, so only shots before the node count as hit.
            findCollision(pathX, pathY,
                pathPoints[pointIndex][0], pathPoints[pointIndex][1],
                shots, 0, pointIndex);

            if (!nodeFound) break;  // no node found — path ends at this segment

            // Continue path from the node's exit direction
            if ((newFacing = nodes[nodeIdx][2] - facing) < 0) {
                newFacing += 8;
            }
            // Path ends on a 180-degree reversal
            if (newFacing + 4 == facing || newFacing - 4 == facing) {
                return;
            }

            // segmentCount stays at most pathPoints.length - 2 (28 here), so updateMirrorStage's read of
            // entry j + 1 stays in range.
            if (segmentCount < pathPoints.length - 2) {
                segmentCount++;
            }

            facing = newFacing;
            pathX = pathPoints[pointIndex][0];
            pathY = pathPoints[pointIndex][1];
            pointIndex++;
            // pointIndex indexes the next endpoint and must stay below pathPoints.length.
            if (pointIndex > pathPoints.length - 1) {
                return;  // path too long — abort
            }
        } while (nodeFound);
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
                            // Type 10 marks a shot already hit, so each shot lowers shotsLeft only
                            // once.
                            if (targets == shots && shots[i][2] != 10) {
                                // Shot hit: convert to effect
                                --shotsLeft;
                                shots[i][2] = 10;
                                // A shot hit does not return, so one segment may hit several shots
                                // and the path carries on.
                                placeMover(shotHitSprite, 8, shots[i][0], shots[i][1]);
                                hitFlag = true;
                                hitShotIndex = i;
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
                                --shotsLeft;
                                shots[i][2] = 10;
                                placeMover(shotHitSprite, 8, shots[i][0], shots[i][1]);
                                hitFlag = true;
                                hitShotIndex = i;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    // Endpoint on the screen edge reached from (x, y) in direction dir
    private static void placePathEnd(int x, int y, int dir, int pointIndex) {
        // Directions run in 45-degree steps: 0 left, 2 up, 4 right, 6 down. Diagonal ends keep y -
        // x or y + x constant, so from (100, 150) direction 1 ends at (0, 50) and direction 3 at
        // (240, 10). Endpoints may fall outside the 240 x 304 screen; updateMirrorStage clips the lines.
        switch (dir) {
            case 0:  // Left edge
                pathPoints[pointIndex][0] = 0;
                pathPoints[pointIndex][1] = y;
                break;
            case 1: {  // Left edge, up-left diagonal
                int offset = y - x;
                pathPoints[pointIndex][0] = 0;
                pathPoints[pointIndex][1] = pathPoints[pointIndex][0] + offset;
                break;
            }
            case 2:  // Top edge
                pathPoints[pointIndex][0] = x;
                pathPoints[pointIndex][1] = 0;
                break;
            case 3: {  // Right edge, up-right diagonal
                int offset = y + x;
                pathPoints[pointIndex][0] = 240;
                pathPoints[pointIndex][1] = -pathPoints[pointIndex][0] + offset;
                break;
            }
            case 4:  // Right edge
                pathPoints[pointIndex][0] = 240;
                pathPoints[pointIndex][1] = y;
                break;
            case 5: {  // Right edge, down-right diagonal
                int offset = y - x;
                pathPoints[pointIndex][0] = 240;
                pathPoints[pointIndex][1] = pathPoints[pointIndex][0] + offset;
                break;
            }
            case 6:  // Bottom edge
                pathPoints[pointIndex][0] = x;
                pathPoints[pointIndex][1] = 304;
                break;
            case 7: {  // Left edge, down-left diagonal
                int offset = y + x;
                pathPoints[pointIndex][0] = 0;
                pathPoints[pointIndex][1] = -pathPoints[pointIndex][0] + offset;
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
                pathDirty = true;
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
            if (hitFlag && i == hitShotIndex && shots[i][2] == 10) {
                shotHitSprite.posX = shots[i][0] << 8;
                shotHitSprite.posY = shots[i][1] << 8;
            } else if (shots[i][2] != 10) {
                // Frame 8 shows for 3 of every 10 ticks, frame 9 for the rest.
                if (stageTimer % 10 < 3) {
                    tileSheet.drawFrame(screenGraphics, 8, shots[i][0], shots[i][1], 0, 0, 0);
                } else {
                    tileSheet.drawFrame(screenGraphics, 9, shots[i][0], shots[i][1], 0, 0, 0);
                }
            }
        }
    }

    private static void updateMirrorStage() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 304);
        if (stageStarted) {
            // The timer counts down only while no banner is pending (flashTimer -1); after that
            // the banner countdown runs instead.
            if (flashTimer < 0) {
                --stageTimer;
            }
            if (flashTimer > 0) {
                --flashTimer;
            }
        }
        // Time out with shots left starts the 12-tick failure banner; the flashTimer == -1 guard
        // makes each outcome fire once.
        if (stageTimer == 0 && shotsLeft > 0 && flashTimer == -1) {
            flashTimer = 12;
            stageResult = 1;
            stopAudio();
            setAudioTrack(8);
        }
        // All shots hit starts a 32-tick banner; updateBanner draws it only below 12, so it
        // appears after 20 ticks.
        if (shotsLeft == 0 && flashTimer == -1) {
            flashTimer = 32;
            stageResult = -1;
            stopAudio();
            setAudioTrack(9);
        }
        pathStartX = pathOrigin[0];
        pathStartY = pathOrigin[1];
        if (nodeCursorSprite.animation == null) {
            nodeCursorSprite.animation = tileSheet;
            shotHitSprite.animation = tileSheet;
        }
        // buildPath clears pathDirty, so the path is rebuilt only after a rotation or while a
        // shot moves.
        if (pathDirty && stageStarted) {
            // segmentCount counts drawn segments: it restarts at 1 and buildPath adds one per node
            // reached.
            segmentCount = 1;
            buildPath(pathStartX, pathStartY, 6);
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
        for (int j = 0; j < segmentCount; ++j) {
            if (stageTimer % 8 < 2) {
                screenGraphics.setColor(16715264);
            } else if (stageTimer % 8 < 4) {
                screenGraphics.setColor(16731648);
            } else if (stageTimer % 8 < 6) {
                screenGraphics.setColor(16749056);
            } else {
                screenGraphics.setColor(16731648);
            }
            screenGraphics.drawLine(pathPoints[j][0] + 0, pathPoints[j][1] + 0, pathPoints[j + 1][0] + 0, pathPoints[j + 1][1] + 0);
        }
        screenGraphics.setClip(0, 0, 240, 304);
        // The marker sits 25 pixels off the node on the side facing the screen centre (120, 152),
        // so it stays on screen.
        int drawX = nodes[selectedNode][0] - 25;
        int drawY = nodes[selectedNode][1] - 25;
        if (nodes[selectedNode][0] < 120) {
            drawX += 50;
        }
        if (nodes[selectedNode][1] < 152) {
            drawY += 50;
        }
        tileSheet.drawFrame(screenGraphics, 22, drawX, drawY, 0, 0, 0);
        if (!nodeCursorSprite.isFinished()) {
            nodeCursorSprite.drawUnscaled(screenGraphics);
            nodeCursorSprite.updateAnimation();
        } else {
            placeMover(nodeCursorSprite, 9, nodes[selectedNode][0], nodes[selectedNode][1]);
        }
        if (!shotHitSprite.isFinished()) {
            shotHitSprite.drawUnscaled(screenGraphics);
            shotHitSprite.updateAnimation();
        } else {
            hitFlag = false;
            hitShotIndex = -1;
        }
        updateShots();
        drawTimer(1200, 12, false);
        if (flashTimer == -1 && stageStarted) {
            drawFooterText(screenGraphics, 50, 67);

            // Rotate the selected node or move the selection to a neighbour
            if ((justPressedKeys & 0x4020) != 0) {
                nodes[selectedNode][2]++;
                pathDirty = true;
            }
            // Keep the direction in 0..7 after a rotation.
            if (nodes[selectedNode][2] < 0) {
                nodes[selectedNode][2] += 8;
            } else if (nodes[selectedNode][2] > 7) {
                nodes[selectedNode][2] -= 8;
            }
            if ((justPressedKeys & 0x404) != 0) {
                // Columns 3 to 6 hold neighbour indices; each must be a valid row of nodes.
                selectedNode = nodes[selectedNode][3];
                placeMover(nodeCursorSprite, 9, nodes[selectedNode][0], nodes[selectedNode][1]);
            }
            if ((justPressedKeys & 0x900) != 0) {
                selectedNode = nodes[selectedNode][4];
                placeMover(nodeCursorSprite, 9, nodes[selectedNode][0], nodes[selectedNode][1]);
            }
            if ((justPressedKeys & 0x1010) != 0) {
                selectedNode = nodes[selectedNode][5];
                placeMover(nodeCursorSprite, 9, nodes[selectedNode][0], nodes[selectedNode][1]);
            }
            if ((justPressedKeys & 0x2040) != 0) {
                selectedNode = nodes[selectedNode][6];
                placeMover(nodeCursorSprite, 9, nodes[selectedNode][0], nodes[selectedNode][1]);
            }
            if ((justPressedKeys & 0x8000) != 0) {
                // Return at once so the banner and intro are not drawn after leaving this screen.
                enterNextPhase();
                return;
            }
        }
        if (!stageStarted) {
            updateIntro();
        }
        if (updateBanner()) {
            return;
        }
    }

    private static void initMirrorStage() {
        // Only three levels have a start node; higher indices play as level 2.
        if (levelIndex > 2) {
            levelIndex = 2;
        }
        // The current camera is kept so releaseLevel can restore it after the fresh Actor.camera
        // made here is dropped.
        savedCamera = camera;
        nodeCursorSprite = new Actor();
        Actor.camera = new Actor();
        Actor.camera.posX = 0;
        Actor.camera.posY = 0;
        shotHitSprite = new Actor();
        nodes = new int[5][7];
        shots = new int[6][6];
        pathPoints = new int[30][2];
        if (levelIndex == 0) selectedNode = 2;
        if (levelIndex == 1) selectedNode = 1;
        if (levelIndex == 2) selectedNode = 2;
        hitShotIndex = -1;
        nodes[selectedNode][2] = 1;
        shotsLeft = 0;
        stageStarted = false;
        stageIntroPending = true;
        stageIntroFrames = 0;
        pathDirty = true;
        stageResult = -1;
        flashTimer = -1;
        // Time shrinks with difficulty: 0 gives 1200 ticks, the full bar for drawTimer's limit of
        // 1200; 1 gives 1000.
        stageTimer = 6000 / (5 + difficulty);
    }

    private static void drawTimer(int limit, int scale, boolean compact) {
        int barY = 34;
        int iconY = 40;
        if (compact) {
            barY = 32;
            iconY = 38;
        }
        // stageTimer counts ticks, scale ticks per second. The digits show tens of minutes,
        // minutes, tens of seconds and seconds, so with scale 12, 1000 ticks reads 01:23. The
        // second palette applies below ten seconds, and a negative limit makes that display blink
        // off on even ticks.
        if (stageTimer / (600 * scale) == 0 && stageTimer / (60 * scale) % 10 == 0 && stageTimer % (60 * scale) / (10 * scale) == 0) {
            if ((stageTimer & 1) == 0 && limit < 0) {
                return;
            }
            digitSheet.setPalette(1);
        } else {
            digitSheet.setPalette(0);
        }
        digitSheet.drawFrame(screenGraphics, stageTimer / (600 * scale), 100, barY, 0, 0, 0);
        digitSheet.drawFrame(screenGraphics, stageTimer / (60 * scale) % 10, 110, barY, 0, 0, 0);
        // The colon shows during the first half of each second.
        if (stageTimer % scale < scale >> 1) {
            digitSheet.drawFrame(screenGraphics, 10, 120, barY, 0, 0, 0);
        }
        digitSheet.drawFrame(screenGraphics, stageTimer % (60 * scale) / (10 * scale), 130, barY, 0, 0, 0);
        digitSheet.drawFrame(screenGraphics, stageTimer % (10 * scale) / scale, 140, barY, 0, 0, 0);
        for (int i = 0; i < 8; ++i) {
            // Eight icons fill in proportion to limit, which must be at least 8 or limit / 8 is
            // zero. With limit 1200, 1000 ticks fills 6 icons.
            if (i < stageTimer / (limit / 8)) {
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
            if (stageResult == -1) {
                if ((flashTimer & 3) < 2) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 135, 240, 34);
                    screenGraphics.setColor(7238);
                    screenGraphics.drawLine(0, 135, 240, 135);
                    screenGraphics.drawLine(0, 168, 240, 168);
                    largeFont.setPalette(0);
                } else {
                    screenGraphics.setColor(1638144);
                    screenGraphics.fillRect(0, 135, 240, 34);
                    screenGraphics.setColor(42240);
                    screenGraphics.drawLine(0, 135, 240, 135);
                    screenGraphics.drawLine(0, 168, 240, 168);
                    largeFont.setPalette(0);
                }
                largeFont.drawString(screenGraphics, readString(2, 119), 120, 152, 240, Graphics.VCENTER | Graphics.HCENTER);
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
                largeFont.setPalette(0);
                largeFont.drawString(screenGraphics, readString(2, 120), 120, 152, 240, Graphics.VCENTER | Graphics.HCENTER);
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
                if (stageResult == 1) {
                    drawFooterText(screenGraphics, 41, 40);
                }
                if ((justPressedKeys & 0x10000) != 0) {
                    releaseLevel();
                    startScenario(screenState + 3);
                    return false;
                }
                if ((justPressedKeys & 0x8000) != 0 || stageResult == -1) {
                    finishLevel(stageResult == -1);
                    // True tells updateMirrorStage that finishLevel has run and drawing must stop.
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
        smallFont.setPalette(0);
        smallFont.drawString(screenGraphics, readString(2, textKey), 120, 32, 240, Graphics.VCENTER | Graphics.HCENTER);
    }

    private static void releaseLevel() {
        // Every level reference is dropped before System.gc so the memory can be reclaimed before
        // the next level loads.
        tileSheet = null;
        digitSheet = null;
        levelData = null;
        mapCommands = null;
        stageTileFrames = null;
        backgroundSheet = null;
        stageTileProperties = null;
        // Restores the camera saved by initMirrorStage and clears the saved copy, so a second call
        // leaves the camera alone.
        if (savedCamera != null) {
            camera = savedCamera;
            Actor.camera = savedCamera;
            savedCamera = null;
        }
        for (int i = 0; i < actorPool.length; ++i) {
            actorPool[i] = null;
        }
        enemyA = null;
        enemyB = null;
        ballSprite = null;
        bulletSprite = null;
        slotLanes = null;
        hitBox = null;
        laneCounts = null;
        laneHighlights = null;
        nodeCursorSprite = null;
        shotHitSprite = null;
        nodes = null;
        shots = null;
        pathPoints = null;
        effectSprite = null;
        caughtBallSprite = null;
        ballData = null;
        nodeTable = null;
        cellState = null;
        fillBuffers = null;
        System.gc();
    }

    // Switch to screen state 17, remembering the current one.
    private static void enterNextPhase() {
        // pushState runs before screenState is overwritten; pausedState also keeps the previous
        // state.
        pushState();
        pausedState = screenState;
        screenState = 17;
        enterMenu(8, 1);
        repaintFlags = -1;
    }

    public static void clearPendingState() {
        redrawFlags = -1;
    }

    private static void drawOverlay() {
        screenGraphics.setClip(0, 0, 240, 304);
        hudFrame++;

        // Intro bars: phase 1 grows to 4 and holds in phase 2 with text; phase 4 grows to
        // screenHeight / 8 (23 for 185) and then shrinks in phase 3 to 0, ending in phase 0.
        if (letterboxPhase != 0) {

            if (letterboxPhase == 1) {
                letterboxSize++;

                if (letterboxSize >= 4) {
                    letterboxPhase = 2;
                }
            }

            if (letterboxPhase == 3) {
                letterboxSize--;

                if (letterboxSize <= 0) {
                    letterboxPhase = 0;
                }

                // Setting the upper 16 bits makes the status panel redraw every frame while the
                // bars move.
                redrawFlags |= 0xffff0000;
            }

            if (letterboxPhase == 4) {
                letterboxSize++;

                if (letterboxSize > screenHeight / 8) {
                    letterboxPhase = 3;
                }

                redrawFlags |= 0xffff0000;
            }

            if (letterboxSize > 0) {
                // Example: letterboxSize 4 gives a 64-pixel top bar and a 24-pixel bottom bar.
                int offset = (letterboxSize * 16);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0 + screenHeight - (offset - 16) / 2, screenWidth,
                        (offset - 16) / 2);

                if (offset > 0) {
                    screenGraphics.fillRect(0, 0, screenWidth, offset);
                }

                if (letterboxPhase == 2) {
                    // Counts down to -1, so a bannerFrames of N shows the text for N frames.
                    if (bannerFrames >= 0) {
                        bannerFrames--;
                    }

                    if (bannerTextId != -1 && bannerFrames >= 0) {
                        smallFont.setPalette(0);
                        smallFont.drawString(screenGraphics, readString(1, 66), 50, offset / 2,
                                screenWidth - 40, Graphics.VCENTER | Graphics.LEFT);
                        sprites[11].drawTile(screenGraphics, 31, 5, 1, 20);
                    }
                }
            }
        }

        if (player.kind == 18954) {
            Sprite sStatus = sprites[11];
            timeMs--;
            // Requests the power bar on these frames so a full bar can flash.
            if (hudFrame % 20 == 0 || hudFrame % 21 == 0) {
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

                smallFont.setPalette(0);

                if (player.data[5] == 1) {
                    sStatus.drawFrame(screenGraphics, 1, 188, 303, 0, 0, 0);
                } else if (player.data[5] == 2) {
                    if (Actor.bonusPending) {
                        sStatus.drawFrame(screenGraphics, 17, 188, 303, 0, 0, 0);
                    } else {
                        sStatus.drawFrame(screenGraphics, 0, 188, 303, 0, 0, 0);
                    }

                    smallFont.drawString(screenGraphics, "" + (player.data[13]), 210, 297, Graphics.BOTTOM | Graphics.LEFT);
                } else if (player.data[5] == 4) {
                    sStatus.drawFrame(screenGraphics, 2, 188, 303, 0, 0, 0);
                    smallFont.drawString(screenGraphics, "" + (player.data[14]), 210, 299, Graphics.BOTTOM | Graphics.LEFT);
                }

                sStatus.drawFrame(screenGraphics, 3, 237, 304, 0, 0, 0);
                smallFont.setPalette(0);

                smallFont.drawString(screenGraphics, readString(2, 29), 12, 270, Graphics.BOTTOM | Graphics.LEFT);
            }

            // health bar
            if ((redrawFlags & 0x00020000) != 0) {
                int barFill;

                // Health 0..100 maps to 0..96 and then to 0..132 pixels, plus one; any positive
                // health shows at least a sliver.
                if ((barFill = player.health * 96 / 100) == 0
                        && player.health > 0) {
                    barFill = 1;
                }

                sStatus.drawFrame(screenGraphics, 8, 30, 274, 0, 0, 0);
                screenGraphics.setClip(30, 274, (barFill * 22 >> 4) + 1, 15);
                sStatus.drawFrame(screenGraphics, 9, 30, 274, 0, 0, 0);
                screenGraphics.setClip(0, 0, 240, 304);
            }

            // power bar, flashing when full
            if ((redrawFlags & 0x00200000) != 0) {
                int barFill;

                if ((barFill = player.data[23] * 96 / 100) == 0
                        && player.data[23] > 0) {
                    barFill = 1;
                }

                if (hudFrame % 20 == 0 && player.data[23] == 100) {
                    sStatus.drawFrame(screenGraphics, 10, 30, 289, 0, 0, 0);
                    sStatus.drawFrame(screenGraphics, 12, 30, 289, 0, 0, 0);
                } else {
                    sStatus.drawFrame(screenGraphics, 10, 30, 289, 0, 0, 0);
                    screenGraphics.setClip(30, 289, barFill * 22 >> 4, 12);
                    sStatus.drawFrame(screenGraphics, 11, 30, 289, 0, 0, 0);
                    screenGraphics.setClip(0, 0, 240, 304);
                }
            }

            // boss bars on the last stage
            if (categoryIndex == 12 && bossBarDirty != 0 && letterboxPhase == 0) {
                boolean small = Actor.finalBoss.data[30] == 1;
                screenGraphics.setColor(0x000000);

                if (small == false) {
                    screenGraphics.fillRect(0, 0, 240, 11);
                } else {
                    screenGraphics.fillRect(0, 0, 240, 22);
                }

                smallFont.setPalette(0);
                smallFont.drawString(screenGraphics, readString(2, 30), 3, 0, Graphics.TOP | Graphics.LEFT);

                if (small) {
                    smallFont.drawString(screenGraphics, readString(2, 31), 3, 11, Graphics.TOP | Graphics.LEFT);
                }

                int barFill;

                // The final boss's maximum health is 20 when small and 600 otherwise; full health
                // gives 135, which becomes 185 pixels.
                if ((barFill = Actor.finalBoss.health * 135 / (small ? 20 : 600)) == 0
                        && Actor.finalBoss.health > 0) {
                    barFill = 1;
                }

                sStatus.drawFrame(screenGraphics, 16, 48, 3, 0, 0, 0);
                screenGraphics.setClip(48, 3, barFill * 22 >> 4, 5);
                sStatus.drawFrame(screenGraphics, 15, 48, 3, 0, 0, 0);

                if (small) {
                    // The second bar holds data[28] out of 20, so a full bar is 85, or 116 pixels.
                    if ((barFill = Actor.finalBoss.data[28] * 85 / 20) == 0
                            && Actor.finalBoss.data[28] > 0) {
                        barFill = 1;
                    }

                    screenGraphics.setClip(0, 0, 240, 304);
                    sStatus.drawFrame(screenGraphics, 14, 41, 14, 0, 0, 0);
                    screenGraphics.setClip(41, 14, barFill * 22 >> 4, 5);
                    sStatus.drawFrame(screenGraphics, 13, 41, 14, 0, 0, 0);
                }

                screenGraphics.setClip(0, 0, 240, 304);
                // Boss bars redraw only when bossBarDirty is set again.
                bossBarDirty = 0;
            }

            // Only this HUD clears the mask; healthRedrawPending then requests one more health bar
            // redraw next frame.
            redrawFlags = 0;

            if (healthRedrawPending) {
                redrawFlags |= 0x00020000;
                healthRedrawPending = false;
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
            smallFont.setPalette(0);
            smallFont.drawString(screenGraphics, Integer.toString(player.health), 209, 307, Graphics.TOP | Graphics.HCENTER);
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
            int speedIndex = player.speed == 3200 ? 0
                    : player.speed == 2800 ? 2 : 3;
            sHud.drawFrame(screenGraphics, 26 + speedIndex, 18, 304, 0, 0, 0);
            smallFont.setPalette(0);
            smallFont.drawString(screenGraphics, Integer.toString(player.health), 85, 309, Graphics.TOP | Graphics.HCENTER);

            // The chase boss is the kind-122 chaser; initialized is set once it runs and its
            // first update starts the clock the countdown below reads.
            if (Actor.chaser != null && Actor.initialized) {
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 0, 240, 11);
                smallFont.setPalette(0);
                smallFont.drawString(screenGraphics, readString(2, 30), 3, 0, Graphics.TOP | Graphics.LEFT);
                int barFill = Actor.chaser.health * 135 / 100;
                sHud.drawFrame(screenGraphics, 32, 48, 3, 0, 0, 0);
                screenGraphics.setClip(48, 3, barFill * 22 >> 4, 5);
                sHud.drawFrame(screenGraphics, 31, 48, 3, 0, 0, 0);
                screenGraphics.setClip(0, 0, 240, 304);
            }

            sHud.drawFrame(screenGraphics, 33, 240, 304, 0, 0, 0);
        }

        // countdown during the boss fight; the player dies when it runs out
        if (player.kind == 123 && Actor.timerMode == 0 && Actor.initialized) {
            int time;
            // Fifteen seconds from startTime, not counting pausedMillis. At 14.5 s the display
            // shows 1; at 15.0 s the result is 0 and the player is set to state 6.
            if ((time = 15 - (int) (System.currentTimeMillis() - startTime - pausedMillis) / 1000) > 0) {
                smallFont.setPalette(0);
                smallFont.drawString(screenGraphics, "" + time, 123, 16, Graphics.TOP | Graphics.HCENTER);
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
                    tilesetSprite.drawTile(graphics, tileFrames[tile], x, y, flip);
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

        if (letterboxSize > 0) {
            if (clipStartY < 0 + letterboxSize * 8) {
                clipStartY = 0 + letterboxSize * 8;
            }

            if (clipStartY + clipHeight > 0 + screenHeight - letterboxSize * 8) {
                clipHeight = 0 + screenHeight - letterboxSize * 8 - clipStartY;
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
            if (shakeX > 0) {
                camera.posX += ((shakeX % 4) == 0) ? (shakeX << 7) : -(shakeX << 7);

                shakeX -= 2;
            }

            if (shakeY > 0) {
                camera.posY += ((shakeY % 4) == 0) ? (shakeY << 7) : -(shakeY << 7);

                shakeY -= 2;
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
        // differs from -lastScrollX/-lastScrollY; the main actors are reclassified every frame.
        cameraMoved = (camera.posX >> 8) != -lastScrollX
                || (camera.posY >> 8) != -lastScrollY;

        // In cinematic mode with map modes 3, 4 and 5 the regular actor lists are neither updated
        // nor drawn; paintActors draws the scene instead.
        if (!cinematicMode || categoryType != 3 && categoryType != 4 && categoryType != 5) {
            if (cameraMoved) {
                for (int i = 0; i < activeActorCount; i++) {
                    a = activeActors[i];
                    a.classifyContact();
                }
            }

            if (cameraMoved) {
                for (int i = 0; i < 96; i++) {
                    if ((a = decorations[i]) != null) {
                        a.classifyContact();
                    }
                }
            }

            for (int i = 0; i < actorCount; i++) {
                a = actors[i];
                a.classifyContact();
            }
        }

        scrollBackground(-(camera.posX >> 8), -(camera.posY >> 8) - (backgroundOffsetY >> 8));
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
            for (int i = 0; i < activeActorCount; i++) {
                a = activeActors[i];

                if (a.hasViewFlag(4)) {
                    a.draw(screenGraphics);
                }
            }

            for (int i = 0; i < 96; i++) {
                if ((a = decorations[i]) != null
                        && ((a.flags & 0x80000000) != 0 || a.hasViewFlag(4))
                        && (!cinematicMode || allowSpecial)) {
                    a.draw(screenGraphics);
                }
            }

            // Draws in three passes so priority 1 lies under 2 and 2 under 3. While frozen, the
            // listed characters are left out here and drawScanlines draws them on top.
            for (int i = 1; i <= 3; i++) {
                for (int j = 0; j < actorCount; j++) {
                    a = actors[j];

                    if (a.mode == i && ((a.flags & 0x80000000) != 0 || a.hasViewFlag(4))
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
            largeFont.setPalette(0);
            largeFont.drawString(screenGraphics, (countdownDisplay / 10) + "", screenWidth / 2, 10, Graphics.VCENTER | Graphics.HCENTER);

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

                    if (a.mode == i && ((a.flags & 0x80000000) != 0 || a.hasViewFlag(4))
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
                data[3] = (byte) (GameCanvas.showNewBadge ? 1 : 0);
                int offset = writeInt(data, 4, 0);
                // Values are cast to byte here and read back with & 0xFF, so only 0..255 survive
                // the round trip.
                data[offset++] = (byte) GameCanvas.unlockedLevels;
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
                    GameCanvas.showNewBadge = data[offset++] != 0;
                    offset += 4;
                    GameCanvas.unlockedLevels = (data[offset++] & 0xFF);
                    GameCanvas.categoryIndex = (data[offset++] & 0xFF);
                    GameCanvas.columnLimit = (data[offset++] & 0xFF);
                    GameCanvas.difficulty = (data[offset++] & 0xFF);
                    // categoryTable has 13 entries, so a stored categoryIndex outside 0..12 throws here and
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
			// actor whose id appears in savedRemovedIds[0..savedRemovedCount) is not registered at all.
			actor.scriptId = scriptIndex++;
			for (int index = 0; index < savedRemovedCount; index++) {
				if (actor.scriptId == savedRemovedIds[index]) {
					return;
				}
			}
		} else {
			actor.scriptId = -1;
		}
		if (actor.mode == -1) {
			// Actors beyond 48 in mode -1 are dropped without notice.
			if (activeActorCount < 48) {
				activeActors[activeActorCount] = actor;
				activeActorCount++;
				return;
			}
		} else {
			if (actor.mode == 0) {
				// Mode 0 actors go into a 96-slot ring. Once decorationCount passes 96, the oldest slots
				// are overwritten, and decorationCount keeps counting past the array size.
				decorations[decorationCount % 96] = actor;
				decorationCount++;
				return;
			}
			// Actors beyond 500 are not listed anywhere, including the kind-specific lists.
			if (actorCount < 500) {
				actors[actorCount] = actor;
				actorCount++;
				if ((actor.kind & 0x100) != 0) {
					actorRefs[actorRefCount] = actor;
					actorRefCount++;
				}
				// The kind-specific lists and counters are filled only while a script is loading.
				if (loadingScript) {
					if (actor.kind == 1044) {
						switches[switchCount] = actor;
						switchCount++;
					}
					if (actor.kind == 1045) {
						fighters[fighterCount] = actor;
						fighterCount++;
					}
					if (actor.kind == 1046) {
						bombers[bomberCount] = actor;
						bomberCount++;
					}
					if (actor.kind == 25) {
						platforms[platformCount] = actor;
						platformCount++;
					}
					if (actor.kind == 1076) {
						buttons[buttonCount] = actor;
						buttonCount++;
					}
					if (actor.kind == 1050) {
						layers[layerCount] = actor;
						layerCount++;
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
		// Script-created actors record their id in removedIds while there is room. Actors with id -1,
		// created outside script loading, are not recorded.
		if (actor.scriptId != -1 && removedCount < removedIds.length) {
			removedIds[removedCount++] = actor.scriptId;
		}
		// The actor is only flagged and the dirty mark is set. It stays in every list here.
		actor.flags |= 0x80000;
		actorsDirty = true;
	}

	private static void applyResetFlags(int flags) {
		shakeX = 0;
		shakeY = 0;
		bannerTextId = -1;
		if ((flags & 1) != 0) {
			resetCameraState();
			clearLists();
		}
		if ((flags & 2) != 0) {
			lateSpawnCount = 0;
			collectedCount = 0;
			correctCount = 0;
			attemptCount = 0;
			bonusCount = 0;
			triggerCount = 0;
			// A flag value of 255 zeroes the other counters but keeps deathCount.
			if (flags != 255) {
				deathCount = 0;
			}
			loadScript();
		}
		if ((flags & 4) != 0 || (flags & 8) != 0) {
			resetInput(2);
			lastTileX = -1;
			lastTileY = -1;
			clearScreenPending = true;
			screenState = 16;
			stopAudio();
			Actor.collisionCountdown = 0;
			startTime = System.currentTimeMillis();
			pausedMillis = 0;
			Actor.initialized = false;
			startTime = System.currentTimeMillis();
			totalTime = startTime;
			boostCount = 0;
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
		cutsceneScripts = null;
		levelScript = null;
		unloadStrings(3);
		levelId = -1;
		// Camera state is reset only when the category changes, so it carries over when the same
		// category reloads.
		if (snapshotLevel != categoryIndex) {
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
		activeActorCount = 0;
		if (decorations != null) {
			for (int index = 0; index < 96; index++) decorations[index] = null;
		}
		decorationCount = 0;
		if (actors != null) {
			for (int index = 0; index < 500; index++) actors[index] = null;
		}
		actorCount = 0;
		if (layers != null) {
			for (int index = 0; index < 8; index++) layers[index] = null;
		}
		layerCount = 0;
		if (cannonUnits != null) {
			for (int index = 0; index < 200; index++) cannonUnits[index] = null;
		}
		countL = 0;
		if (listM != null) {
			for (int index = 0; index < 200; index++) listM[index] = null;
		}
		countM = 0;
		if (platforms != null) {
			for (int index = 0; index < 8; index++) platforms[index] = null;
		}
		platformCount = 0;
		if (buttons != null) {
			for (int index = 0; index < 10; index++) buttons[index] = null;
		}
		buttonCount = 0;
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
		actorRefCount = 0;
		if (switches != null) {
			for (int index = 0; index < 16; index++) switches[index] = null;
		}
		switchCount = 0;
		if (fighters != null) {
			for (int index = 0; index < 8; index++) fighters[index] = null;
		}
		fighterCount = 0;
		if (bombers != null) {
			for (int index = 0; index < 16; index++) bombers[index] = null;
		}
		bomberCount = 0;
		if (effectUnits != null) {
			for (int index = 0; index < 20; index++) effectUnits[index] = null;
		}
		resetCounters();
	}

	private static void resetCounters() {
		playerDead = 0;
		bannerFrames = -1;
		frameTimeScale = 1;
		letterboxSize = 0;
		letterboxPhase = 0;
		redrawFlags = -1;
		lastTileX = -1;
		lastTileY = -1;
		lastScrollX = -1;
		lastScrollY = -1;
		cinematicMode = false;
		pendingText = -1;
		textIconIndex = -1;
		textIconSide = -1;
		bannerTextId = -1;
		cameraReset = false;
		cameraXOverride = false;
		cameraYOverride = false;
		scanlineValue = 0;
		dirtyLeft = -1;
		cameraTarget = null;
		System.gc();
	}

	private static void updateLoading() {
		if (screenFrames == 1) {
			stopAudio();
		}
		showLoadingScreen(false, screenFrames);
		// The bar grows out from x = 120 across 72 steps. At screenFrames 36, barWidth is 60 and
		// the rect spans x 60 to 180. At 72 it spans 0 to 240.
		int barWidth = 120 * screenFrames / 72;
		screenGraphics.setColor(15003129);
		screenGraphics.fillRect(120 - barWidth, 245, barWidth << 1, 6);
		screenGraphics.setColor(5995903);
		screenGraphics.drawRect(120 - barWidth, 245, barWidth << 1, 6);
		// Loading advances one step per frame. A nonzero repaintFlags uses up a frame without
		// advancing, so the screen and bar are redrawn before the next step runs.
		if (repaintFlags != 0) {
			repaintFlags = 0;
		} else {
			screenFrames++;
			if (screenFrames == 2) {
				releaseResources(true);
			} else if (screenFrames == 3) {
				smallFont.buildImages(0, 16, 25, -1);
				startAudioThread();
			} else if (screenFrames == 4) {
				sprites = new Sprite[31];
				loadResource("/s2", false);
			} else if (screenFrames >= 5 && screenFrames <= 35 && (spriteTypeMasks[screenFrames - 5] & (1 << categoryType)) != 0) {
				sprites[screenFrames - 5] = new Sprite();
				sprites[screenFrames - 5].load(loadEntry(screenFrames - 5), 0);
				freeEntry(screenFrames - 5);
			} else if (screenFrames == 36) {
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
			} else if (screenFrames >= 37 && screenFrames <= 67) {
				int i = screenFrames - 37;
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
			} else if (screenFrames == 68) {
				// Lists are sized here to the fixed bounds that clearLists walks. cannonUnits and
				// listM exist only for category types 3, 4 and 5, so they may stay null.
				tileProperties = tilePropertyTables[categoryType - 0];
				activeActors = new Actor[48];
				decorations = new Actor[96];
				actors = new Actor[500];
				platforms = new Actor[8];
				buttons = new Actor[10];
				layers = new Actor[8];
				if (categoryType == 3 || categoryType == 4 || categoryType == 5) {
					cannonUnits = new Actor[200];
					listM = new Actor[200];
				}
				actorRefs = new Actor[192];
				switches = new Actor[16];
				fighters = new Actor[8];
				bombers = new Actor[16];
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
			} else if (screenFrames == 69) {
				loadLevel(categoryIndex);
			} else if (screenFrames == 70) {
				loadTutorial();
				// This runs only without a tutorial, because createTileImages sets tilesetSprite to
				// null when hasTutorial is true.
				if (!hasTutorial && categoryType == 3 && categoryIndex == 8) {
					tilesetSprite.setPalette(1);
				}
			} else if (screenFrames == 71) {
				// Flags 3 runs clearLists and then loadScript. This needs the lists allocated at
				// step 68 and levelScript loaded at step 69, so it must come after both.
				applyResetFlags(3);
				accessRecordStore(true);
				resetInput(2);
				System.gc();
			} else if (screenFrames == 72) {
				screenState = 29;
				dialogPage = 0;
				wrapText(3, 0, 214, 54);
			}
		}
	}

	private static void loadLevel(int levelIndex) {
		levelId = levelIndex;
		System.gc();
		loadResource("/l0b", false);
		levelScript = loadEntry(0 + levelIndex);
		cutsceneScripts = loadEntry(13 + levelIndex);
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
		int readPos = 0;
		int writePos = 0;
		int value = 0;
		while (readPos < input.length) {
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
		tilesetSprite = new Sprite();
		tilesetSprite.load(loadEntry(0), 0);
		if (hasTutorial) {
			if (categoryIndex == 2 || categoryIndex == 5) {
				tilesetSprite.setPalette(1);
			}
			if (categoryType == 3 && categoryIndex == 8) {
				tilesetSprite.setPalette(1);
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
				images[index] = tilesetSprite.getImage(tileFrames[index]);
			}
		}
		tilesetSprite = null;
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
		byte[] scriptBytes = levelScript;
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
				// Only the first player record sets the spawn point and the facing flag. Later
				// player records reuse the stored spawn.
				if (checkpointX == -1 && checkpointY == -1) {
					checkpointX = posX << 8;
					checkpointY = posY << 8;
					checkpointFacingLeft = args[0] != 0;
				}
				registerEntity(player);
				// Types 41 and 64 pass args[0] as the last init argument, and type 0 passes
				// args[1]. Each one snaps the camera to the drag position.
				if (type == 41) {
					player.place(100, checkpointX, checkpointY, checkpointFacingLeft, args[0]);
					updateCamera(false);
					camera.posX = cameraDragX;
					camera.posY = cameraDragY;
				} else if (type == 64) {
					player.place(123, checkpointX, checkpointY, checkpointFacingLeft, args[0]);
					updateCamera(false);
					camera.posX = cameraDragX;
					camera.posY = cameraDragY;
				} else {
					player.place(18954, checkpointX, checkpointY, checkpointFacingLeft, args[1]);
					updateCamera(false);
					camera.posX = cameraDragX;
					camera.posY = cameraDragY;
				}
				lastTileX = -1;
				lastTileY = -1;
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
		if (checkpointCommand != 0) runCommand(checkpointCommand, 1);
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
     * Clears every scene-save value. checkpointData[0] going back to 0 marks that no scene is
     * stored; startScene sets it to 1.
     */
    private static void resetCameraState() {
        checkpointX = -1;
        checkpointY = -1;
        checkpointFacingLeft = false;
        checkpointCommand = 0;
        snapshotActors = null;
        removedCount = 0;
        snapshotCount = 0;
        savedRemovedCount = 0;
        checkpointData[0] = 0;
    }

    /**
     * Captures actor state so restoreSnapshot can roll back to it. Kind 19211 actors are kept only
     * in states 2, 3 or 13, and kinds 18954, 1042 and 1053 are never kept. There are 500 slots, so
     * more qualifying actors than that would overrun the array.
     */
    private static void saveSnapshot() {
        snapshotLevel = categoryIndex;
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
        // The first removedCount entries of removedIds are copied so the list can be rolled back, and
        // savedRemovedCount remembers how many there were.
        for (int i = 0; i < removedCount; i++) {
            savedRemovedIds[i] = removedIds[i];
        }
        savedRemovedCount = removedCount;
        snapshotTick = animTicks;
    }

    /**
     * Does nothing unless categoryIndex still equals the value it had at saveSnapshot. Actors with
     * no snapshot entry keep their current state.
     */
    private static void restoreSnapshot() {
        if (snapshotLevel != categoryIndex) {
            return;
        }
        for (int j = 0; j < savedRemovedCount; j++) {
            removedIds[j] = savedRemovedIds[j];
        }
        removedCount = savedRemovedCount;
        for (int i = 0; i < actorCount; i++) {
            for (int snap = 0; snap < snapshotCount; snap++) {
                // Entries are matched by element 0, so saveState must put the actor id first.
                if (snapshotActors[snap][0] == actors[i].scriptId) {
                    actors[i].restoreState(snapshotActors[snap]);
                }
            }
        }
        animTicks = snapshotTick;
    }

    /**
     * x and y are converted to 8.8 fixed point by the shift. checkpointData has two layouts. Player
     * kinds 100 and 123 store Actor statics and the position. Other kinds store player data and
     * leave index 6 alone, and they fill index 11 only without a tutorial.
     */
    public static void startScene(int x, int y, boolean facingLeft, int command) {
        checkpointX = x << 8;
        checkpointY = y << 8;
        checkpointFacingLeft = facingLeft;
        checkpointCommand = command;
        if (player.kind != 100 && player.kind != 123) {
            checkpointData[0] = 1;
            checkpointData[1] = player.data[5];
            checkpointData[2] = player.data[6];
            checkpointData[3] = player.data[13];
            checkpointData[4] = player.data[14];
            checkpointData[5] = player.data[15];
            checkpointData[7] = player.health;
            checkpointData[8] = player.data[23];
            checkpointData[9] = lateSpawnCount;
            checkpointData[10] = collectedCount;
            if (!hasTutorial) {
                checkpointData[11] = tilesetSprite.palette;
            }
            checkpointData[12] = triggerCount;
            checkpointData[13] = Actor.bonusPending ? 1 : 0;
            checkpointData[14] = lightsOn ? 1 : 0;
        } else {
            checkpointData[0] = 1;
            checkpointData[1] = Actor.targetX;
            checkpointData[2] = Actor.targetY;
            checkpointData[3] = Actor.slideTargetX;
            checkpointData[4] = Actor.slideTargetY;
            checkpointData[5] = Actor.blinkTimer;
            checkpointData[6] = Actor.hitCooldown;
            checkpointData[7] = Actor.respawnX;
            checkpointData[8] = Actor.respawnY;
            checkpointData[9] = Actor.lockedY;
            checkpointData[10] = Actor.dirOverride;
            checkpointData[11] = player.posX;
            checkpointData[12] = player.posY;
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
        scriptEnd = readShort(cutsceneScripts, scriptCursor);
        // Skip one segment at a time until segment number index.
        while (scriptRepeat < index) {
            scriptRepeat++;
            scriptCursor += 2 + scriptEnd;
            scriptEnd = readShort(cutsceneScripts, scriptCursor);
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
                tilesetSprite.palette = 0;
            }
            lightsOn = true;
        } else if (tilesetFadeMode == 2) {
            lightsOn = false;
            if (!hasTutorial) {
                tilesetSprite.palette = 3;
            }
        }
        tilesetFadeMode = 0;
        if (!hasTutorial) {
            tilesetSprite.setPalette(tilesetSprite.palette);
        }
        lastTileX = -1;
        lastTileY = -1;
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
            for (int i = 0; i < actorRefCount; i++) {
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
        int oldPalette = tilesetSprite.palette;
        // tilesetFadeMode 1 counts the tileset palette down to 0, going straight from 1 to 0.
        // Command 2 counts it up to 3, skipping palette 1: 0→2→3.
        if (tilesetFadeMode == 1) {
            tilesetSprite.palette--;
            if (tilesetSprite.palette <= 1) {
                tilesetSprite.palette = 0;
                tilesetFadeMode = 0;
            }
            lightsOn = true;
        } else if (tilesetFadeMode == 2) {
            tilesetSprite.palette++;
            if (tilesetSprite.palette == 1) {
                tilesetSprite.palette = 2;
            } else if (tilesetSprite.palette > 3) {
                lightsOn = false;
                tilesetSprite.palette = 3;
                tilesetFadeMode = 0;
            }
        }
        if (oldPalette != tilesetSprite.palette) {
            tilesetSprite.setPalette(tilesetSprite.palette);
            lastTileX = -1;
            lastTileY = -1;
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
                drawLoadingLabel(0);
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
                repaintFlags |= 1;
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
        if ((justPressedKeys & 65536) != 0 && !allowSpecial) {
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
        // Run cutscene script opcodes until one waits or the script ends.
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
            byte op = cutsceneScripts[scriptPtr++];
            scriptOpCount++;
            switch (op) {
                case 11:
                    short x = readShort(cutsceneScripts, scriptPtr);
                    scriptPtr += 2;
                    short y = readShort(cutsceneScripts, scriptPtr);
                    scriptPtr += 2;
                    int speed = cutsceneScripts[scriptPtr++] & 255;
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
                    int slot = cutsceneScripts[scriptPtr++] & 255;
                    // This operand byte is skipped.
                    scriptPtr++;
                    int kind = cutsceneScripts[scriptPtr++] & 255;
                    x = readShort(cutsceneScripts, scriptPtr);
                    scriptPtr += 2;
                    y = readShort(cutsceneScripts, scriptPtr);
                    scriptPtr += 2;
                    int flag = cutsceneScripts[scriptPtr++] & 255;
                    cutsceneActors[slot] = new Actor(kind, x, y, flag);
                    // Kind 0 actors get flag bit 26.
                    if (kind == 0) {
                        cutsceneActors[slot].flags |= 67108864;
                    }
                    break;

                case 22:
                    slot = cutsceneScripts[scriptPtr++] & 255;
                    cutsceneActors[slot] = null;
                    break;

                case 23:
                    slot = cutsceneScripts[scriptPtr++] & 255;
                    int mask = readInt(cutsceneScripts, scriptPtr);
                    scriptPtr += 4;
                    cutsceneActors[slot].flags |= mask;
                    break;

                case 24:
                    slot = cutsceneScripts[scriptPtr++] & 255;
                    mask = readInt(cutsceneScripts, scriptPtr);
                    scriptPtr += 4;
                    cutsceneActors[slot].flags &= ~mask;
                    break;

                case 25:
                    slot = cutsceneScripts[scriptPtr++] & 255;
                    int animFrame;
                    // An operand of 255 means -1. When both are -1, frameTimer is set to 0 instead.
                    if ((animFrame = cutsceneScripts[scriptPtr++] & 255) == 255) {
                        animFrame = -1;
                    }
                    int frame;
                    if ((frame = cutsceneScripts[scriptPtr++] & 255) == 255) {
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
                    slot = cutsceneScripts[scriptPtr++] & 255;
                    int anim = cutsceneScripts[scriptPtr++] & 255;
                    cutsceneActors[slot].setAnimIndex(anim);
                    break;

                case 27:
                    slot = cutsceneScripts[scriptPtr++] & 255;
                    anim = cutsceneScripts[scriptPtr++] & 255;
                    int var = cutsceneScripts[scriptPtr++] & 255;
                    cutsceneActors[slot].setAnimIndex(anim + cutsceneVars[var]);
                    break;

                case 29:
                    slot = cutsceneScripts[scriptPtr++] & 255;
                    cutsceneActors[slot].move();
                    break;

                case 30:
                    slot = cutsceneScripts[scriptPtr++] & 255;
                    x = readShort(cutsceneScripts, scriptPtr);
                    scriptPtr += 2;
                    y = readShort(cutsceneScripts, scriptPtr);
                    scriptPtr += 2;
                    cutsceneActors[slot].posX = x << 8;
                    cutsceneActors[slot].posY = y << 8;
                    break;

                case 33:
                    slot = cutsceneScripts[scriptPtr++] & 255;
                    int state = cutsceneScripts[scriptPtr++] & 255;
                    cutsceneActors[slot].subState = state;
                    break;

                case 42:
                    // The wait is used up one step at a time by the check at the top of the loop.
                    scriptWait = cutsceneScripts[scriptPtr++] & 255;
                    break;

                case 41:
                    slot = cutsceneScripts[scriptPtr++] & 255;
                    // The instruction pointer and op count are rewound, so the same wait-for-actor
                    // opcode is retried on the next step.
                    if (!cutsceneActors[slot].isFinished()) {
                        scriptPtr = savedPtr;
                        scriptOpCount--;
                        return;
                    }
                    break;

                case 46:
                    slot = cutsceneScripts[scriptPtr++] & 255;
                    int value = cutsceneScripts[scriptPtr++] & 255;
                    cutsceneVars[slot] = value;
                    break;

                case 43:
                    // Java evaluates arguments left to right, so the first byte is the command and
                    // the second the value.
                    runCommand(cutsceneScripts[scriptPtr++] & 255, cutsceneScripts[scriptPtr++] & 255);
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
            // Bit 1 of repaintFlags redraws the top bar and bit 2 the bottom bar. Each bit is
            // cleared once it is drawn.
            repaintFlags |= 3;
        }
        if (pendingText != -1) {
            int iconX = textIconSide == 0 ? 0 : 199;
            int iconFrame = textIconIndex + 4;
            sprites[11].drawFrame(screenGraphics, iconFrame, iconX, 6, 0, 0, 0);
        }
        if ((repaintFlags & 1) != 0) {
            repaintFlags &= -2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 0 + topSize);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, -1 + topSize, 240, -1 + topSize);
            screenGraphics.setColor(8098760);
            screenGraphics.fillRect(0, -3 + topSize, 240, 2);
            if (scriptRepeat < 0) {
                largeFont.setPalette(0);
                largeFont.drawString(screenGraphics, readString(2, 68), 120, -3 + topSize, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (pendingText != -1) {
                screenGraphics.setColor(4883629);
                int textLeft = textIconSide == 0 ? 44 : 6;
                smallFont.setPalette(0);
                smallFont.drawString(screenGraphics, readString(3, pendingText), textLeft, 34, 196, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        if ((repaintFlags & 2) != 0) {
            repaintFlags &= -3;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 304 - bottomSize, 240, bottomSize + 0);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 304 - bottomSize, 240, 304 - bottomSize);
            screenGraphics.setColor(8098760);
            screenGraphics.fillRect(0, 305 - bottomSize, 240, 2);
            if (scriptRepeat < 0) {
                largeFont.setPalette(0);
                largeFont.drawString(screenGraphics, readString(2, 69), 96, 305 - bottomSize, Graphics.TOP | Graphics.LEFT);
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
        largeFont.setPalette(0);
        largeFont.drawString(screenGraphics, readString(2, 67), 120, 152, Graphics.VCENTER | Graphics.HCENTER);
        smallFont.setPalette(0);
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
            repaintFlags |= 1;
            return;
        }

        if (command == 4) {
            textIconIndex = value;
            repaintFlags |= 1;
            return;
        }

        if (command == 5) {
            textIconSide = value;
            repaintFlags |= 1;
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
                    cameraTargetX = mapWidth * 22 - screenWidth - 106 << 8;
                    cameraTargetY = mapHeight * 22 - screenHeight << 8;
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
                            && (Actor.rearTarget == null || !Actor.rearTarget.hasViewFlag(4))
                            && (Actor.frontTarget == null || !Actor.frontTarget.hasViewFlag(4)))) {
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
                                && (Actor.rearTarget == null || !Actor.rearTarget.hasViewFlag(4))
                                && (Actor.frontTarget == null || !Actor.frontTarget.hasViewFlag(4))) {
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
                            bannerTextId = 66;
                            bannerFrames = 30;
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
        screenFrames = 0;
    }

    // Computes the score of the finished level, stores high scores and unlocks, then moves on to the next level.
    private static void finishLevel() {
        // Level 12's accuracy term always divides by 1 + lateSpawnCount. For every other non-type-5
        // level, enemyCount + lateSpawnCount must be nonzero by now, or the division below throws.
        if (categoryIndex == 12) {
            enemyCount = 1;
        }
        // Health counts only on deathless type 3, 4 and 5 levels. Otherwise bonusCount keeps
        // whatever value it already had.
        if ((categoryType == 3 || categoryType == 4 || categoryType == 5) && deathCount == 0) {
            bonusCount = player.health;
        }
        if (categoryType == 5) {
            // The cast binds to totalTime before the division, so the time costs 10 points per
            // whole second. Example: levelIndex 11, 120 s, no continues, health 5, no deaths gives
            // 12000 + 10000 - 1200 + 10000 + 1500 = 32300.
            totalScore = 1000 * (1 + categoryIndex) + 10000 - (int) totalTime / 1000 * 10 + 10000 - boostCount * 200 + 300 * bonusCount - 2000 * deathCount;
        } else {
            totalScore = 1000 * (1 + categoryIndex) + 10000 * collectedCount / (enemyCount + lateSpawnCount) + 300 * bonusCount - 2000 * deathCount;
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
            newHighScore = true;
        } else {
            newHighScore = false;
        }
        // The next level becomes playable, but the value never goes past 13.
        if (unlockedLevels <= categoryIndex + 1) {
            unlockedLevels = categoryIndex + 2;
        }
        if (unlockedLevels > 13) {
            unlockedLevels = 13;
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
        // categoryType must be updated from the new index before loadLevel runs. Level 12 wraps
        // back to 0, so categoryTable needs an entry for every index from 0 to 12.
        categoryType = categoryTable[categoryIndex];
        accessRecordStore(true);
        screenState = 19;
        screenFrames = 0;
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

        if (letterboxPhase == 0 || letterboxPhase == 3) {
            letterboxPhase = 1;
        }

        // Dropping the target and recomputing the camera lets the pan start from where following
        // the player would put it.
        if (cameraTarget != null) {
            cameraTarget = null;
            updateCamera(false);
            camera.posX = cameraDragX;
            camera.posY = cameraDragY;
        }
        cameraTargetX = -camera.posX;
        // This puts the player 2/3 of the way down the screen, 89 of 134 units with the default
        // height. x stays where it is.
        cameraTargetY = player.posY - (2 * ((screenHeight << 4) / 22) / 3 << 8);
        camera.posY = -cameraTargetY;
        cameraReset = true;
    }

    // axis 0 fixes the camera's x target, axis 1 its y target.
    public static void setCameraTarget(int axis, int value) {
        if (axis == 0) {
            cameraTargetX = value;
            cameraXOverride = true;
            cameraYOverride = false;
            return;
        }
        if (axis == 1) {
            cameraTargetY = value;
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
                    pausedMillis = 0L;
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
                    && ((actor.flags & 0x40000000) != 0 || actor.hasViewFlag(1))) {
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
                if ((actor.flags & 0x40000000) == 0 && !actor.hasViewFlag(1)) {
                    // An inactive 19211 actor gives up its light once, and -1 in data[33] means it
                    // holds none.
                    if (actor.kind == 19211 && !actor.hasViewFlag(4) && actor.data[33] != -1) {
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
            for (int i = 0; i < actorRefCount; i++) {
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
            actorRefCount = keptSecondary;
        }
    }

    private static void updateCamera(boolean smooth) {
        if (cameraReset) {
            // 1024 is 4 world units, so the scripted camera eases 4 units per call on each axis,
            // then snaps once within that distance.
            if (abs(cameraDragX + cameraTargetX) > 1024) {
                if (cameraDragX < -cameraTargetX) {
                    cameraDragX += 1024;
                } else {
                    cameraDragX -= 1024;
                }
            } else {
                cameraDragX = -cameraTargetX;
            }
            if (abs(cameraDragY + cameraTargetY) > 1024) {
                if (cameraDragY < -cameraTargetY) {
                    cameraDragY += 1024;
                    return;
                }
                cameraDragY -= 1024;
                return;
            }
            cameraDragY = -cameraTargetY;
            return;
        }
        if (cinematicMode) {
            return;
        }
        if (player.kind != 100 && player.kind != 123) {
            if (!cameraReset && cameraTarget != null && bannerTextId < 0) {
                // Both branches below put the target at the centre of the screen: half of the
                // 128-unit width is 64 << 8.
                if (abs(cameraTarget.posX - (-cameraDragX + ((screenWidth << 4) / 22 << 7))) > 0) {
                    if (cameraTarget.posX < -cameraDragX + ((screenWidth << 4) / 22 << 7)) {
                        cameraDragX = -(cameraTarget.posX - ((screenWidth << 4) / 22 << 7));
                    } else {
                        cameraDragX = -(cameraTarget.posX + ((screenWidth << 4) / 22 << 7) - ((screenWidth << 4) / 22 << 8));
                    }
                }
                if (abs(cameraTarget.posY - (-cameraDragY + ((screenHeight << 4) / 22 << 7))) > 0) {
                    cameraDragY = -(cameraTarget.posY - ((screenHeight << 4) / 22 << 7));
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
                    lookLeft = 0;
                    lookRight = 0;
                }
                // The look offsets ramp in over six steps. Left, right and down reach 12288 (3
                // tiles) and up reaches 4096 (1 tile), so lookLeft 3 shifts the view by 6144.
                cameraDragX += lookLeft < 6 ? 12288 * lookLeft / 6 : 12288;
                cameraDragX -= lookRight < 6 ? 12288 * lookRight / 6 : 12288;
                cameraDragY += lookUp < 6 ? 4096 * lookUp / 6 : 4096;
                cameraDragY -= lookDown < 6 ? 12288 * lookDown / 6 : 12288;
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
            desiredX = -cameraTargetX;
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
            desiredY = -cameraTargetY;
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
            if ((actor = decorations[i]) != null && actor.hasViewFlag(1)) {
                actor.updateAnimation();
            }
        }
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            // While frozen, kind 19211 is skipped when it is finished in state 0, and kind 1042
            // ticks only when unfinished and on every third frame.
            if ((((actor = actors[i]).flags & 0x40000000) != 0 || actor.hasViewFlag(1) || cinematicMode) && (!Actor.frozen || (actor.kind != 19211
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
            // against tileFrames. Other types index tileFrames with the full unsigned byte.
            if (categoryType != 3 && categoryType != 0 && categoryType != 1 && categoryType != 5 || (mapData[tx + ty * mapWidth] & 0x7f) < tileFrames.length) {
                short index;
                if (categoryType != 3 && categoryType != 0 && categoryType != 1 && categoryType != 5) {
                    index = tileFrames[mapData[tx + ty * mapWidth] & 0xff];
                } else {
                    index = tileFrames[mapData[tx + ty * mapWidth] & 0x7f];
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
            if (Actor.overlapsBox(dirtyLeft, dirtyRight, dirtyTop, dirtyBottom, tileX, tileX + 12, tileY, tileY + 14)) {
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
            backBufferGraphics.setClip(0, 0, 264, 308);
            for (int tx = left; tx < right; tx++) {
                for (int ty = top; ty < bottom; ty++) {
                    int index = tx + ty * mapWidth;
                    int px = tx * 22 % 264;
                    int py = ty * 22 % 308;
                    drawTile(backBufferGraphics, index, px, py);
                }
            }
            for (int i = 0; i < layerCount; i++) {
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
            camera.posX = -(lastTileX << 12) + ((offsetX - 0 << 4) / 22 << 8);
            camera.posY = -(lastTileY << 12) + ((offsetY - 0 << 4) / 22 << 8);
            for (int i = 0; i < layerCount; i++) {
                if (layers[i].hasViewFlag(8)) {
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
        int wrapY = -((camera.posY + backgroundOffsetY) * 22 >> 4 >> 8) % 308;
        int firstWidth = 264 - wrapX;
        int secondWidth = 264 - firstWidth;
        int firstHeight = 308 - wrapY;
        int secondHeight = 308 - firstHeight;
        drawClipped(0, 0, firstWidth, firstHeight, 0 - wrapX, 0 - wrapY);
        drawClipped(0 + firstWidth, 0, secondWidth, firstHeight, 0 + firstWidth, 0 - wrapY);
        drawClipped(0, 0 + firstHeight, firstWidth, secondHeight, 0 - wrapX, 0 + firstHeight);
        drawClipped(0 + firstWidth, 0 + firstHeight, secondWidth, secondHeight, 0 + firstWidth, 0 + firstHeight);
    }

	public static void hidePromoItem() {
		GameCanvas.menuDefinitions[0][3] |= HIDDEN_FLAG;
	}

	private static void drawClipped(int rectX, int rectY, int w, int h, int posX, int posY) {
		// Intersects the target rectangle with the stored clip. Example: clipStartX 0, rectX -10, w 50
		// gives rectX 0, w 40. An empty result draws nothing.
		if (rectX < GameCanvas.clipStartX) {

			w = w - GameCanvas.clipStartX + rectX;

			rectX = GameCanvas.clipStartX;
		}
		if (rectY < GameCanvas.clipStartY) {

			h = h - GameCanvas.clipStartY + rectY;

			rectY = GameCanvas.clipStartY;
		}
		if (rectX + w > GameCanvas.clipStartX + GameCanvas.clipWidth) {

			w = GameCanvas.clipStartX + GameCanvas.clipWidth - rectX;
		}

		if (rectY + h > GameCanvas.clipStartY + GameCanvas.clipHeight) {

			h = GameCanvas.clipStartY + GameCanvas.clipHeight - rectY;
		}

		if (w <= 0 || h <= 0) {
			return;
		}

		GameCanvas.screenGraphics.setClip(rectX, rectY, w, h);
		GameCanvas.screenGraphics.drawImage(GameCanvas.backBuffer, posX, posY, Graphics.TOP | Graphics.LEFT);
	}

	public static void shakeScreen(int x, int y) {
		GameCanvas.shakeX = x;
		GameCanvas.shakeY = y;
	}

	private static void resetInput(int lockTicks) {
		// While inputLockTicks is above zero, presses and repeats are ignored.
		GameCanvas.inputLockTicks = lockTicks;
		GameCanvas.heldKeys = GameCanvas.justPressedKeys = GameCanvas.keyHeld = 0;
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
	private static int keyToMask(int rawCode) {
		// Negative codes fold onto the same bits as positive ones. Digit keys take bits 0..9,
		// other codes take bits 10..21, and unknown codes give 0.
		if (rawCode < 0) {
			rawCode = -rawCode;
		}

		switch (rawCode) {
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

		case Canvas.KEY_POUND:
			return 1 << 19;

		case Canvas.KEY_STAR:
			return 1 << 18;

		case Canvas.KEY_NUM0:
			return 1 << 0;

		case Canvas.KEY_NUM1:
			return 1 << 1;

		case Canvas.KEY_NUM2:
			return 1 << 2;

		case Canvas.KEY_NUM3:
			return 1 << 3;

		case Canvas.KEY_NUM4:
			return 1 << 4;

		case Canvas.KEY_NUM5:
			return 1 << 5;

		case Canvas.KEY_NUM6:
			return 1 << 6;

		case Canvas.KEY_NUM7:
			return 1 << 7;

		case Canvas.KEY_NUM8:
			return 1 << 8;

		case Canvas.KEY_NUM9:
			return 1 << 9;

		default:

			return (0x0);
		}
	}

	private static void loadStrings(int chunk, byte[] data, byte[] offsetData) {
		GameCanvas.stringBytes[chunk] = data;

		short entries = GameCanvas.readShort(offsetData, 0);

		GameCanvas.stringEnds[chunk] = new short[entries];

		for (int k = 0; k < entries; k++) {
			// k + 1 << 1 is (k + 1) * 2, because + binds tighter than <<; the count occupies bytes
			// 0..1 and the ends follow.
			GameCanvas.stringEnds[chunk][k] = GameCanvas.readShort(offsetData, k + 1 << 1);
		}
	}

	private static void unloadStrings(int chunk) {
		GameCanvas.stringEnds[chunk] = null;
		GameCanvas.stringBytes[chunk] = null;

		// Dropping both references before gc lets the chunk's memory be reclaimed.
		System.gc();
	}

	private static String readString(int chunkIndex, int stringIndex) {
		if (chunkIndex < 0 || chunkIndex >= 5
				|| GameCanvas.stringBytes[chunkIndex] == null) {
			return "";
		}
		if (stringIndex < 0 || stringIndex >= GameCanvas.stringEnds[chunkIndex].length) {
			return "";
		}

		int offset = (stringIndex == 0) ? (0x0)
				: (GameCanvas.stringEnds[chunkIndex][stringIndex - 1] & 0xFFFF);
		// Each string is followed by one separator byte that is not returned. Example: ends {4, 9}
		// give string 0 as bytes 0..2 and string 1 as bytes 4..7. Ends are read unsigned because
		// readShort sign-extends.
		int len = (GameCanvas.stringEnds[chunkIndex][stringIndex] & 0xFFFF) - offset - 1;

		if (len == 0) {
			return "";
		}

		String s = "";

		try {
			// An unsupported encoding leaves the result as "" rather than failing.
			s = new String(GameCanvas.stringBytes[chunkIndex], offset, len, "ISO-8859-1");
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
				GameCanvas.lightMasks[i] = Image.createImage("/Lightmask_0" + (i + 1) + ".png");
			} catch (Exception e) {
			}
		}
	}

	private static void unloadLightmaps() {
		for (int i = 0; i < 3; i++) {
			GameCanvas.lightMasks[i] = null;
		}

		System.gc();
	}

	private static void resetLights() {
		for (int i = 0; i < 4; i++) {
			GameCanvas.lightX[i] = (0x0);
			GameCanvas.lightStates[i] = (byte) (-1);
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
			if (GameCanvas.lightStates[i] == -1) {
				GameCanvas.lightX[i] = x;
				GameCanvas.lightStates[i] = (byte) state;

				GameCanvas.lightCount++;
				return i;
			}
		}
		return -1;
	}

	public static void setLightFixed(int i) {
		// State 1 starts the fade: the overlay moves it to 2 next frame and removes the light
		// after that.
		GameCanvas.lightStates[i] = 0x1;
	}

	public static boolean isLit(int x, int y) {
		for (int i = 0; i < 4; i++) {
			// 126 + 12 - 24 = 114, the mask size; the centre is lightX + 57, and state 1 halves
			// the radius to 57, state 2 quarters it to 28.
			int radius = 126 + 12 - 24;

			if (GameCanvas.lightStates[i] == 0x1) {
				radius /= 0x2;
			}
			if (GameCanvas.lightStates[i] == 0x2) {
				radius /= 0x4;
			}

			if (GameCanvas.lightStates[i] >= 0x0) {
				if (distanceApprox(x - (GameCanvas.lightX[i] + 57), y - (GameCanvas.lightY + 57)) < radius) {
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
		GameCanvas.lightX[i] = (0x0);
		GameCanvas.lightStates[i] = (byte) (-1);

		if (GameCanvas.lightCount == 0x0) {
			GameCanvas.lightY = -1;
		}
	}

	private static void drawLightOverlay(Graphics g) {
		// Fading is advanced before the skip checks, so a light in state 1 steps to 2 and is then
		// removed even on frames that draw nothing.
		for (int i = 0; i < 4; i++) {
			if (GameCanvas.lightStates[i] > 0) {
				GameCanvas.lightStates[i]++;

				if (GameCanvas.lightStates[i] > 2) {
					removeLight(i);
				}
			}
		}

		if (GameCanvas.lightsOn || GameCanvas.shotFlash) {
			// Only one frame is skipped per request, since the flag is cleared here.
			GameCanvas.shotFlash = false;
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
			int onlySlot = 0;

			for (int i = 0; i < 4; i++) {
				if (GameCanvas.lightStates[i] != -1) {
					onlySlot = i;
				}
			}

			g.fillRect(0x0, GameCanvas.lightY, GameCanvas.lightX[onlySlot], 126 + 12 - 24);

			g.fillRect(GameCanvas.lightX[onlySlot] + 126 + 12 - 24, GameCanvas.lightY,
					GameCanvas.screenWidth - GameCanvas.lightX[onlySlot]
							- (126 + 12 - 24), 126 + 12 - 24);

			// The mask image is chosen by lightStates, so states 0..2 select Lightmask_01..03.
			g.drawImage(GameCanvas.lightMasks[GameCanvas.lightStates[onlySlot]],
					GameCanvas.lightX[onlySlot] + 0x0, GameCanvas.lightY + 0x0, Graphics.TOP | Graphics.LEFT);
		} else {
			int firstSlot = -1;
			int secondSlot = -1;

			for (int i = 0; i < 4; i++) {
				if (GameCanvas.lightStates[i] != -1) {
					if (firstSlot == -1) {
						firstSlot = i;
					} else if (secondSlot == -1) {
						secondSlot = i;
					}
				}
			}
			// Only the first two occupied slots are drawn here; leftX/rightX are their left and right x,
			// and leftSlot is the slot of the leftmost one.
			int leftX = (GameCanvas.lightX[firstSlot] < GameCanvas.lightX[secondSlot]) ? GameCanvas.lightX[firstSlot]
					: GameCanvas.lightX[secondSlot];
			int rightX = (GameCanvas.lightX[firstSlot] < GameCanvas.lightX[secondSlot]) ? GameCanvas.lightX[secondSlot]
					: GameCanvas.lightX[firstSlot];

			int leftSlot = (GameCanvas.lightX[firstSlot] < GameCanvas.lightX[secondSlot]) ? firstSlot : secondSlot;

			if (rightX - leftX < 126 + 12 - 24) {
				g.fillRect(0x0, GameCanvas.lightY, leftX, 126 + 12 - 24);

				g.fillRect(
						rightX + 126 + 12 - 24, GameCanvas.lightY, GameCanvas.screenWidth
								- rightX - (126 + 12 - 24), 126 + 12 - 24);

				int overlapWidth = (126 + 12 - 24) - (rightX - leftX);
				// Clamps the clip height so the band does not run past the bottom of the screen.
				int visibleHeight = (GameCanvas.lightY + 126 + 12 - 24 > GameCanvas.screenHeight) ? (GameCanvas.screenHeight - GameCanvas.lightY)
						: (126 + 12 - 24);

				// When the two masks overlap by overlapWidth pixels, each is clipped to stop at the middle
				// of the overlap. Example: lights at x=20 and x=80 give a gap of 60 and overlapWidth=54, so
				// the left clip spans 20..107 and the right clip starts at 80+27=107; they meet
				// without double-drawing.
				g.setClip(leftX, GameCanvas.lightY, (126 + 12 - 24) - overlapWidth
						/ 2, visibleHeight);

				g.drawImage(GameCanvas.lightMasks[GameCanvas.lightStates[leftSlot]],
						GameCanvas.lightX[leftSlot] + 0x0, GameCanvas.lightY + 0x0, Graphics.TOP | Graphics.LEFT);

				g.setClip(rightX + overlapWidth
						/ 2, GameCanvas.lightY, (126 + 12 - 24) - overlapWidth
								/ 2, visibleHeight);

				// secondSlot + firstSlot - leftSlot picks whichever of the two slots leftSlot is not.
				g.drawImage(
						GameCanvas.lightMasks[GameCanvas.lightStates[secondSlot + firstSlot - leftSlot]],
						GameCanvas.lightX[secondSlot + firstSlot - leftSlot] + 0x0, GameCanvas.lightY + 0x0, Graphics.TOP | Graphics.LEFT);
			} else {
				g.fillRect(0x0, GameCanvas.lightY, leftX, 126 + 12 - 24);

				g.fillRect(leftX + 126 + 12 - 24, GameCanvas.lightY, rightX - leftX
						- (126 + 12 - 24), 126 + 12 - 24);

				g.fillRect(rightX + 126 + 12 - 24, GameCanvas.lightY,
						GameCanvas.screenWidth - rightX - (126 + 12 - 24), 126 + 12
								- 24);

				g.drawImage(GameCanvas.lightMasks[GameCanvas.lightStates[firstSlot]],
						GameCanvas.lightX[firstSlot] + 0x0, GameCanvas.lightY + 0x0, Graphics.TOP | Graphics.LEFT);

				g.drawImage(GameCanvas.lightMasks[GameCanvas.lightStates[secondSlot]],
						GameCanvas.lightX[secondSlot] + 0x0, GameCanvas.lightY + 0x0, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);

		GameCanvas.redrawFlags |= 0x10000 | 0x20000 | 0x200000;
	}

	private static void updatePlayer() {
		if (GameCanvas.playerDead != 0) {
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
				Actor.shootTarget = null;

				if (Actor.activeInstance != null
						&& GameCanvas.categoryIndex != 0xb) {
					removeEntity(Actor.activeInstance);
					Actor.activeInstance = null;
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

		int lowDir = GameCanvas.player.bandLow;
		int highDir = GameCanvas.player.bandHigh;

		// When the band does not wrap, shifting one end by 16 lets the comparisons work across the
		// 15-to-0 wrap of dir.
		if (lowDir < highDir) {
			if (GameCanvas.player.dir > lowDir
					&& GameCanvas.player.dir >= highDir) {
				lowDir += 0x10;
			}
			if (GameCanvas.player.dir <= lowDir
					&& GameCanvas.player.dir < highDir) {
				highDir -= 0x10;
			}
		}

		// Cleared every tick; only the turn branches below set it again.
		GameCanvas.player.data[35] = -1;

		if (GameCanvas.relativeSteering) {
			if ((GameCanvas.heldKeys & 0x404) != (0x0)) {
				GameCanvas.player.accelerate(0x1);
			} else if ((GameCanvas.heldKeys & 0x900) != (0x0)) {
				GameCanvas.player.accelerate(-1);
			} else if ((GameCanvas.heldKeys & 0x2040) != (0x0)
					&& (GameCanvas.heldKeys & 0x1010) == (0x0)) {
				if (lowDir < highDir) {
					if (GameCanvas.player.dir <= GameCanvas.player.bandLow) {
						highDir = -1;
					}
				}

				if (GameCanvas.player.dir <= highDir) {
					if (!GameCanvas.player.anchored) {
						GameCanvas.player.turnRate = 0x1;
					} else {
						GameCanvas.player.turnRate = 0;
					}
				} else if ((GameCanvas.justPressedKeys & 0x2040) != (0x0)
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
				if (lowDir < highDir) {
					if (GameCanvas.player.dir >= GameCanvas.player.bandHigh) {
						lowDir = 0x10;
					}
				}

				if (GameCanvas.player.dir >= lowDir) {
					if (!GameCanvas.player.anchored) {
						GameCanvas.player.turnRate = 0x1;
					} else {
						GameCanvas.player.turnRate = 0;
					}
				} else if ((GameCanvas.justPressedKeys & 0x1010) != (0x0)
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
			} else if ((GameCanvas.justReleasedKeys & 0x1010) == (0x0)
					&& (GameCanvas.justReleasedKeys & 0x2040) == (0x0)
					|| GameCanvas.player.anchored) {
				GameCanvas.player.accelerate(0x1);
			} else {
				GameCanvas.player
						.setDirection(GameCanvas.player.trackDirection);
			}
		} else {
			int wantedDir = -1;

			if ((GameCanvas.heldKeys & 0x2040) != (0x0)) {
				wantedDir = 0x0;
			} else if ((GameCanvas.heldKeys & 0x404) != (0x0)) {
				wantedDir = 0x4;
			} else if ((GameCanvas.heldKeys & 0x1010) != (0x0)) {
				wantedDir = 0x8;
			} else if ((GameCanvas.heldKeys & 0x900) != (0x0)) {
				wantedDir = 0xc;
			} else if ((GameCanvas.heldKeys & 0x2) != (0x0)) {
				wantedDir = 0x6;
			} else if ((GameCanvas.heldKeys & 0x8) != (0x0)) {
				wantedDir = 0x2;
			} else if ((GameCanvas.heldKeys & 0x80) != (0x0)) {
				wantedDir = 0xa;
			} else if ((GameCanvas.heldKeys & 0x200) != (0x0)) {
				wantedDir = 0xe;
			} else if (GameCanvas.justReleasedKeys != (0x0)
					&& !GameCanvas.player.anchored
					&& GameCanvas.player.dir != GameCanvas.player.trackDirection) {
				GameCanvas.player
						.setDirection(GameCanvas.player.trackDirection);
			} else if (GameCanvas.player.kind != 0x7b) {
				GameCanvas.player.accelerate(1);
			}

			if (wantedDir >= 0) {
				int delta = wantedDir - GameCanvas.player.dir;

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
						GameCanvas.boostCount++;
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

				if ((steer > 0 && GameCanvas.player.dir > highDir)
						|| (steer < 0 && GameCanvas.player.dir < lowDir)) {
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

	public static int cosine(int angle) {
		return cos(angle);
	}

	public static int sine(int angle) {
		return sin(angle);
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
		// Actor.spawnArgs is shared scratch passed to the constructor, so it must be filled right
		// before each new Actor.
		Actor.spawnArgs[0] = dir;
		Actor.spawnArgs[1] = 0x2;
		Actor.shotEffect = new Actor(0x69, 0x15, GameCanvas.player.posX >> 0x8,
				GameCanvas.player.posY >> 0x8, Actor.spawnArgs);

		Actor.shotEffect.mode = 0x3;
	}

	public static final int HIDDEN_FLAG = 1 << 17;
}
