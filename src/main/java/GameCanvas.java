import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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
    public static int bonusScore2;
    public static int screenState;
    public static int frameCounter;
    public static int dataOffset;
    public static String[] labels;
    public static int frameCounter2 = 0;
    public static int cursorIndex2;

    public static boolean paused = false;
    public static boolean busy = false;
    public static volatile boolean running = false;

    public static BitmapFont smallFont;
    public static BitmapFont largeFont;
    public static BitmapFont buttonSprite;
    public static BitmapFont titleFont;
    public static BitmapFont menuFont;
    public static BitmapFont[] fonts;
    public static BitmapFont hudFont;
    public static BitmapFont scoreFont;
    public static BitmapFont dialogFont;
    public static Sprite playerSprite;
    public static Sprite enemySprite;
    public static Sprite effectSprite;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    private static int[] flagMasks = {
            0x00040000, 0x00080000, 0x02, 0x08, 0x80, 0x200, 0x00080000
    };
    private static int comboIndex = 0;
    public static boolean settingsChanged = false;
    public static int difficulty2 = 0;
    public static int difficulty3 = 1;
    public static int menuDepth = 0;
    public static int menuOffset = 0;
    public static boolean leftLocked = false;
    public static int exitCode = 0;
    public static int activeIndex = -1;
    public static int[][] menuItems = {{67, 1, 2, 8, 4, 9, 10, 67, 46}, {4, 5, 7, 6, 25, 45, 46}, {5, 11, 20, 45, 46},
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
    public static int activeTrack = -1;
    public static MidiPlayer audioWorker;
    public static int animTicks;
    public static Graphics screenGraphics;
    public static int loadProgress = -1;
    public static int[] buttonDown = new int[8];
    public static int[] levelHistory = new int[8];
    public static int[] cursorHistory = new int[8];
    public static int pendingIndex = -1;
    public static int currentLevel;
    public static int cursorIndex;
    public static int highlightIndex;
    public static int[] menuCommand;
    public static int itemCount;
    public static int enabledCount;
    public static boolean needsMusicStart = true;
    public static Image background = null;
    public static int introPhase = 1;
    public static int currentPage;
    public static Image overlayImage;
    public static int[] rowHeights;
    public static int rowOffset;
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
    public static int creditsIndex;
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
    public static int gridOffset;
    public static int bonusPoints;
    public static int[] categoryTable = {
            2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2
    };
    public static int[] screenFlags = {
            0x1007, 0x0007, 0x1027, 0x1007, 0x1007, 0x0007, 0x0001, 0x0002,
            0x1004, 0x1007, 0x1007, 0x102F, 0x1007, 0x0004, 0x0018, 0x0038,
            0x0038, 0x0038, 0x0038, 0x0038, 0x0018, 0x0038, 0x0010, 0x0038,
            0x0038, 0x0008, 0x0020, 0x0020, 0x0020, 0x0004, 0x0020
    };
    public static int[] tileFlags = {0, 4918017, 0, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266250, 263935, 262655,
            262911, 262915, 267519, 267774, 6412, 14337, 269054, 267788, 5890, 267013, 276229, 269573, 266757, 275469,
            276741, 2050, 276995, 277503, 277507, 277763, 4921373, 0, 0, 0, 0, 0, 0, 0, 0, 25615, 25872, 26129, 26368,
            26644, 27135, 27157, 27412, 27903, 28159, 28177, 28440, 28696, 29183, 29439, 29458, 29720, 29974, 30463,
            30719, 30743, 31231, 31260, 31511, 31768, 32026, 32286, 32538, 33023, 33050, 33307, 33563, 33809, 34064};
    public static boolean textVisible = false;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static String messageText;
    public static String[] messageLines;
    public static boolean messageShown;
    private static String pendingText;
    private static long startTime;
    private static long elapsedTime;
    public static BitmapFont textFont;
    public static BitmapFont numberFont;
    public static int mapX;
    public static int mapY;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean mapLoaded;
    public static boolean mapScrolling;
    public static int tileCount;
    public static byte[] tileData;
    public static byte[] tileAttributes;
    public static short[] tileMap;
    public static BitmapFont iconFont;
    public static byte[] layerData;
    public static Sprite[] layerSprites;
    public static Sprite backgroundSprite;
    public static Sprite cursorSprite;
    public static Sprite iconSprite;
    public static Sprite arrowSprite;
    public static Sprite frameSprite;
    public static Sprite panelSprite;
    public static Sprite itemSprite;
    public static Sprite bonusSprite;
    public static Sprite explosionSprite;
    public static boolean spritesLoaded;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int boardColumns;
    public static int boardRows;
    public static int[][] boardCells;
    public static int[] columnHeights;
    public static int[] rowCounts;
    public static int[] cellStates;
    public static int[] panelLayout;
    public static int[][][] linePatterns;
    public static int[] targetBox;
    public static int[] markerPositions;
    public static int[] markerTargets;
    public static int[] directions;
    public static int[] spotPositions;
    public static int markerIndex;
    public static int markerCount;
    public static int markerTimer;
    public static int markerStep;
    public static int markerFrame;
    public static boolean markerActive;
    public static boolean markerHit;
    public static boolean markerMissed;
    public static boolean targetLocked;
    public static boolean comboActive;
    public static boolean bonusActive;
    public static boolean timeUp;
    public static int comboCount;
    public static int comboTimer;
    public static int bonusTimer;
    public static int bonusValue;
    public static int roundTime;
    public static int roundTimer;
    public static int roundIndex;
    public static int[][] pathPoints;
    public static int[][] pathTargets;
    public static int[][][] pathSegments;
    public static int[][][] pathOffsets;
    public static int pathIndex;
    public static int pathStep;
    public static int pathLength;
    public static int pathCount;
    public static int[][] objectPositions;
    public static int[][] objectSpeeds;
    public static int[][] objectStates;
    public static int objectIndex;
    public static int objectCount;
    public static int objectTimer;
    public static int minSpeed;
    public static int maxSpeed;
    public static boolean autoAdvance;
    public static boolean holdActive;
    public static int selectedObject;
    public static int[] popupOrigin;
    public static int cursorNode;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int lastNode;
    public static int nextNode;
    public static int moveSteps;
    public static boolean moving;
    public static long lastTick;
    public static long pauseStart;
    public static long totalTime;
    public static int activeCount;
    public static Sprite[] actors;
    public static int actorCount;
    public static Sprite[] effects;
    public static int effectCount;
    public static Sprite[] particles;
    public static int particleCount;
    public static Sprite[] bullets;
    public static int bulletCount;
    public static Sprite[] pickups;
    public static int pickupCount;
    public static Sprite[] obstacles;
    public static int obstacleCount;
    public static Sprite[] decorations;
    public static int decorationCount;
    public static Sprite[] popups;
    public static int popupCount;
    public static Sprite[] icons;
    public static int iconCount;
    public static Sprite[] markers;
    public static int markerSpriteCount;
    public static Sprite[] overlays;
    public static int overlayCount;
    public static boolean listsDirty;
    public static byte[] levelData;
    public static byte[][] levelChunks;
    public static int levelWidth;
    public static int levelHeight;
    public static int levelIndex;
    public static short[] levelTiles;
    public static byte[] levelFlags;
    public static Image[] images;
    public static int imageIndex;
    public static boolean imagesLoaded;
    public static int[][] imageRects;
    public static int cameraX;
    public static int cameraTarget;
    public static int cameraY;
    public static int followIndex;
    public static int lockIndex;
    public static boolean cameraLocked;
    public static int shakeTimer;
    public static int[] shakeOffsets;
    public static boolean replayActive;
    public static int replayIndex;
    public static int replayLength;
    public static int[] replayKeys;
    public static int replayPosition;
    public static int[] replayTimes;
    public static int replayCount;
    public static byte[] saveData;
    public static byte[] saveBuffer;
    public static boolean saveLoaded;
    public static boolean savePending;
    public static int totalScore;
    public static int bestScore;
    public static int levelScore;
    public static int timeBonus;
    public static int lifeBonus;
    public static int comboBonus;
    public static int gamesPlayed;
    public static int gamesWon;
    public static int livesLeft;
    public static int levelTime;
    public static int bestTime;
    public static int rank;
    public static Sprite[] hudSprites;
    public static int[] hudValues;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    private static boolean hudHidden;
    public static boolean vibrationEnabled;
    public static boolean hintsEnabled;
    public static boolean tutorialDone;
    public static int messageId;
    public static int messageDelay;
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeColor;
    public static int fadeTarget;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimitY;
    public static int scrollLimitX;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static boolean popupVisible;
    public static int tickCount;
    public static int idleTicks;
    public static int heldKeys;
    public static int heldKeys2;
    public static int heldKeysAlt;
    public static int keyHeld;
    public static int releasedKeys;
    public static int inputLockTicks;
    public static byte[][] soundData;
    public static short[][] soundLengths;
    public static int[] palette;
    public static int paletteIndex;
    public static int[] soundIds;
    public static int soundCount;
    public static byte[] soundFlags;
    public static Image[] iconImages;
    public static boolean musicEnabled;
    public static boolean musicPlaying;
    public static int volume;
    public static boolean muted;
    public static Sprite[] floatTexts;
    public static int floatTextCount;
    public static Sprite[] trailSprites;
    public static int trailCount;
    public static int trailIndex;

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
        layerSprites = new Sprite[4];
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
        cursorNode = -1;
        cursorX = 0;
        cursorY = 0;
        targetX = 0;
        targetY = 0;
        lastNode = -1;
        nextNode = -1;
        moving = false;
        lastTick = 0L;
        pauseStart = 0L;
        totalTime = 0L;
        activeCount = 0;
        levelChunks = new byte[7][];
        imageIndex = -1;
        imagesLoaded = false;
        cameraTarget = -1;
        followIndex = -1;
        lockIndex = -1;
        cameraLocked = false;
        shakeTimer = 0;
        shakeOffsets = new int[20];
        // Parallel buffers with room for 500 entries; replayTimes[i] pairs with replayKeys[i].
        replayKeys = new int[500];
        replayTimes = new int[500];
        replayCount = 0;
        saveData = null;
        hudHidden = false;
        fadeLevel = 0;
        fadeStep = 0;
        fadeColor = 0;
        fadeTarget = 0;
        popupWidth = 0;
        popupHeight = 0;
        popupVisible = true;
        tickCount = 0;
        idleTicks = 0;
        soundData = new byte[5][];
        soundLengths = new short[5][];
        palette = new int[256];
        soundIds = new int[4];
        soundFlags = new byte[4];
        iconImages = new Image[4];
        musicEnabled = true;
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
        activeIndex = -1;
        cursorNode = -1;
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
            // A pending PromoScreen.dirty request ends the main loop after this frame; it is
            // handed to platformRequest on exit.
            if (PromoScreen.dirty != null) {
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
        if (PromoScreen.dirty != null) {
            try {
                ((MIDlet)GloftDIEH.instance).platformRequest(PromoScreen.dirty);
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
                buttonSprite.drawText(screenGraphics, readString(2, 248), 120, 101, 240, 3);
                // Blink: the prompt is drawn on 4 of every 8 frames.
                if ((frameCounter2++ & 7) < 4)
                    buttonSprite.drawText(screenGraphics, readString(2, 244), 120, 202, 240, 3);
                // Keys are ignored for the first 10 frames, so a press carried over from the
                // previous screen does not skip this one.
                if (frameCounter2 > 10 && heldKeys2 != 0) {
                    screenState = 6;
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
                        dataStream.read(compressedLevels[i]);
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
}
