import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static String appVersion;
    public static int spareState;
    public static int screenState;
    public static int previousState;
    public static int menuReturnState;
    public static String[] labels;
    public static int frameCounter = 0;
    public static int spareCounter;
    public static boolean paused = false;
    public static boolean busy = false;
    public static AnimSprite splashSprite;
    public static AnimSprite logoSprite;
    public static AnimSprite smallFont;
    public static AnimSprite menuFont;
    public static AnimSprite iconSprite;
    public static AnimSprite[] sprites;
    public static AnimSprite softKeySprite;
    public static AnimSprite cursorSprite;
    public static AnimSprite arrowSprite;
    public static int spareValue1;
    public static int spareValue2;
    public static int spareValue3;
    public static int spareValue4;
    // Key sequence that unlocks everything when entered in a menu
    private static int[] cheatKeySequence = {262144, 524288, 2, 8, 128, 512, 524288};
    private static int cheatProgress = 0;
    public static int gameMode = 0;
    public static int settingValue1 = 1;
    public static int settingValue2 = 0;
    public static int settingValue3 = 0;
    public static int settingValue4 = 0;
    public static int lastAction = -1;
    public static int entryCount;
    public static int nextEntry;
    public static int[] entryOffsets;
    public static byte[][] entryData;
    public static InputStream packStream;
    public static boolean soundEnabled = true;
    public static boolean showNewBadge = true;
    public static int currentTrack = -1;
    public static SoundPlayer soundPlayer;
    public static int menuAnimTick;
    public static Graphics screenGraphics;
    public static int loadProgress = -1;
    /**
     * These three stacks hold 8 nesting levels, and stackTop is -1 when empty. Every pushMenu must
     * be matched by a popMenu.
     */
    public static int[] stateStack = new int[8];
    public static int[] menuStack = new int[8];
    public static int[] selectionStack = new int[8];
    public static int stackTop = -1;
    public static int currentMenu;
    public static int selectedIndex;
    public static int previousIndex;
    public static int[] menuItems;
    public static int visibleItemCount;
    public static int selectableItemCount;
    public static Image cachedImage = null;
    public static int pageIndex = 1;
    public static int introPhase;
    public static Image introImage;
    public static int spareValue5;
    public static int unlockedLevels;
    public static int progressCount;
    public static int pageOffset;
    public static int currentLevel;
    public static int currentLevelType;
    public static int selectedLevel;
    public static int selectedLevelType;
    public static int restartCount;
    /**
     * This holds one type per level, indexed by level number. Its 13 entries match the level menus
     * and updateLockedLevels.
     */
    public static int[] levelTypes = {2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2};
    public static int spareValue6;
    public static int pausedTick;
    public static long pauseTime;
    public static byte[][] extraData;
    public static int recordIndex;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static int keysPressed;
    public static int[] colorTable;

    private static void freeEntry(int i1) {
        // This uses the same index range as getEntry. It frees only cached entries, and does
        // nothing when the pack is streamed.
        if (i1 >= 0 && i1 < entryCount - 1 && entryData != null) {
            entryData[i1] = null;
            System.gc();
            return;
        }
    }

    // Returns an entry of the open pack, read from the stream when it is not cached
    public static byte[] getEntry(int i1) {
        // Entry i spans entryOffsets[i] up to entryOffsets[i + 1], so valid indices run from 0 to
        // entryCount - 2. With offsets {0, 10, 25}, entry 1 is 15 bytes long.
        byte[] bs1 = null;
        if (i1 >= 0 && i1 < entryCount - 1) {
            int i2;
            if ((i2 = entryOffsets[i1 + 1] - entryOffsets[i1]) == 0) {
                return null;
            }
            if (entryData == null) {
                try {
                    // In streaming mode the pack is read forward only. An entry before nextEntry
                    // is already behind the stream position, so it yields null rather than a
                    // rewind.
                    if (i1 < nextEntry) {
                        return null;
                    }
                    // This is the gap from the current stream position to the wanted entry. With
                    // nextEntry at offset 40 and entry i at offset 100, the loop skips 60 bytes.
                    int i3 = entryOffsets[i1] - entryOffsets[nextEntry];
                    // skip may return fewer bytes than asked, so it is retried until the whole gap
                    // has been passed.
                    for (long l1 = 0L; l1 < i3; l1 += packStream.skip(i3 - l1)) {}
                    bs1 = new byte[i2];
                    packStream.read(bs1);
                    // Recording the next position lets the following call compute its skip
                    // distance relative to this read.
                    nextEntry = i1 + 1;
                } catch (Exception e1) {}
                System.gc();
                return bs1;
            }
            bs1 = entryData[i1];
            return bs1;
        }
        return null;
    }

    private static void initSound() {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer();
            soundPlayer.setup(soundPlayer, 24);
            Thread thread;
            (thread = new Thread(soundPlayer)).setPriority(10);
            thread.start();
        }
    }

    private static void startSound() {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer();
            soundPlayer.setup(soundPlayer, 24);
            Thread thread;
            (thread = new Thread(soundPlayer)).setPriority(10);
            thread.start();
        }
    }

    private static boolean isSoundBlocked() {
        // This is false only when a player exists and no track has been requested yet.
        if (soundPlayer != null && currentTrack == -1) {
            return false;
        }
        return true;
    }

    public static void playSound(int v1) {
        // When sound is enabled, soundPlayer must already exist. currentTrack remembers the last
        // requested track.
        if (soundEnabled && v1 >= 0) {
            currentTrack = v1;
            soundPlayer.play(v1);
            return;
        }
    }

    private static void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    private static void stopMusic() {
        stopSound();
    }

    private static void loadStartup() {
        GameData.cachedData = null;
        AnimSprite.loadFlags[0] = 0;
        System.gc();
        // The back buffer is larger than the 240 x 304 area that is drawn and cleared.
        backBuffer = Image.createImage(264, 308);
        backBufferGraphics = backBuffer.getGraphics();
        openPack("/d1", true);
        AnimSprite.sharedData = getEntry(0);
        splashSprite = new AnimSprite();
        splashSprite.load(getEntry(1), 0);
        smallFont = new AnimSprite();
        smallFont.load(getEntry(2), 0);
        smallFont.init();
        logoSprite = new AnimSprite();
        logoSprite.load(getEntry(5), 0);
        loadStrings(0, getEntry(3), getEntry(4));
        prepareResources();
    }

    private void init() {
        setFullScreenMode(true);
        loadStartup();
        screenState = 1;
        System.currentTimeMillis();
        refreshScreen();
        waitFrames(30, 100);
        splashSprite = null;
        System.gc();
        screenState = 2;
        introPhase = 0;
        System.currentTimeMillis();
        refreshScreen();
        waitFrames(30, 100);
        introPhase++;
        System.currentTimeMillis();
        refreshScreen();
        waitFrames(20, 100);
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
        setMenu(7, i1);
        setInputMode(2);
    }

    private void loadMainData() {
        syncSettings(false);
        appVersion = ((MIDlet) GloftDIEH.instance).getAppProperty("MIDlet-Version");
        loadProgress = 0;
        openPack("/d2", true);
        advanceProgress();
        byte[] bs1 = getEntry(1);
        // Entry 1 holds 256 four-byte values, so it must be at least 1024 bytes; colour 5 is read
        // at byte 20.
        for (int i1 = 0; i1 < 256; i1++) {
            colorTable[i1] = readInt(bs1, i1 << 2);
        }
        for (int i1 = 0; i1 < 7; i1++) {
            extraData[i1] = getEntry(7 + i1);
        }
        advanceProgress();
        loadStrings(1, getEntry(3), getEntry(4));
        // The raw entries are released once loadStrings has been given them.
        freeEntry(3);
        freeEntry(4);
        advanceProgress();
        loadStrings(2, getEntry(5), getEntry(6));
        freeEntry(5);
        freeEntry(6);
        labels = new String[5];
        // These labels hold zero to three dots, followed by one text label.
        labels[0] = "";
        labels[1] = ".";
        labels[2] = "..";
        labels[3] = "...";
        labels[4] = getText(2, 122);
        advanceProgress();
        menuFont = new AnimSprite();
        menuFont.load(getEntry(2), 0);
        menuFont.init();
        prepareResources();
        advanceProgress();
        advanceProgress();
        System.currentTimeMillis();
        System.gc();
        waitFrames(4, 100);
    }

    private void advanceProgress() {
        if (loadProgress >= 0) {
            loadProgress++;
            refreshScreen();
        }
    }

    private static void drawLoadingScreen(boolean z1, int i1) {
        if (z1) {
            backBufferGraphics.setClip(0, 0, 240, 304);
            backBufferGraphics.setColor(5797564);
            backBufferGraphics.fillRect(0, 0, 240, 304);
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
        } else {
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
        }
        smallFont.setPalette(0);
        drawLoadingText(i1);
    }

    private static void paintLoading() {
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
        smallFont.setPalette(0);
        drawLoadingText(loadProgress);
    }

    private static void openAbout() {
        currentLevel = selectedLevel;
        currentLevelType = selectedLevelType;
        screenState = 15;
        prepareScreen(42, -1, 67, 67);
        drawScene(backBufferGraphics);
        cachedImage = null;
        frameCounter = 0;
    }

    private static void drawSplash() {
        if (splashSprite == null) {
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 304);
        splashSprite.drawFrame(screenGraphics, 0, 120, 152, 0, 0, 0);
    }

    private static void paintPressAnyKey() {
        frameCounter--;
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        softKeySprite.drawFrame(screenGraphics, 1, 120, 292, 0, 0, 0);
        if (keysPressed != 0) {
            screenState = 6;
            updateLockedLevels();
            setMenu(0, 1);
            frameCounter = 0;
            lastAction = -1;
            setInputMode(2);
        }
        // Blinking prompt
        if (frameCounter % 6 != 0) {
            smallFont.setPalette(0);
            smallFont.drawText(screenGraphics, getText(2, 244), 120, 228, 240, 3);
        }
    }

    private static void paintLogo() {
        if (introPhase == 0) {
            // setColor(int) keeps the low 24 bits, so -1 draws white. -16777216 draws black.
            screenGraphics.setColor(-1);
            screenGraphics.fillRect(0, 0, 240, 304);
            logoSprite.drawFrame(screenGraphics, 0, 120, 152, 0, 0, 0);
            smallFont.setPalette(0);
            smallFont.drawText(screenGraphics, getText(0, 1), 120, 294, 240, 33);
            return;
        }
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 240, 304);
        smallFont.setPalette(0);
        smallFont.drawText(screenGraphics, getText(0, 0), 120, 152, 240, 3);
    }

    private static void updateIntro() {
        frameCounter++;
        // The skip key jumps straight to phase 2 at frame 45, which ends the intro within this
        // same call.
        if ((keysPressed & 0x10000) != 0) {
            frameCounter = 45;
            introPhase = 2;
        }
        if (introPhase == 0) {
            if (frameCounter == 1) {
                try {
                    introImage = Image.createImage("/e_1.png");
                    backBufferGraphics.setClip(0, 0, 240, 304);
                    backBufferGraphics.setColor(-16777216);
                    backBufferGraphics.fillRect(0, 0, 240, 304);
                    backBufferGraphics.drawImage(introImage, 120, 60, 17);
                    smallFont.drawText(backBufferGraphics, getText(0, 4), 120, 243, 240, 3);
                } catch (Exception e1) {}
            } else if (frameCounter == 45) {
                introPhase = 1;
                frameCounter = 0;
            }
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
        } else {
            // Only phase 1 redraws the buffer, so phase 2 keeps showing the phase 1 picture for
            // its 45 frames.
            if (frameCounter == 1 && introPhase == 1) {
                try {
                    introImage = Image.createImage("/e_2.png");
                    backBufferGraphics.setClip(0, 0, 240, 304);
                    backBufferGraphics.setColor(-16777216);
                    backBufferGraphics.fillRect(0, 0, 240, 304);
                    backBufferGraphics.drawImage(introImage, 120, 60, 17);
                    smallFont.drawText(backBufferGraphics, getText(0, 4 + introPhase), 120, 243, 240, 3);
                } catch (Exception e1) {}
            } else if (frameCounter == 45) {
                if (introPhase == 1) {
                    introPhase++;
                    frameCounter = 0;
                } else {
                    // Unwinding the whole stack means the intro never returns to a menu under it.
                    while (stackTop >= 0) {
                        popMenu();
                    }
                    screenState = 41;
                }
            }
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
        }
        smallFont.setPalette(0);
        smallFont.drawText(screenGraphics, getText(0, 7), 0, 304, 36);
    }

    private static void pushMenu() {
        stackTop++;
        stateStack[stackTop] = screenState;
        menuStack[stackTop] = currentMenu;
        selectionStack[stackTop] = selectedIndex;
        selectedIndex = 1;
        previousIndex = -1;
        frameCounter = 0;
        if (screenState == 6 || screenState == 17) {
            updateLockedLevels();
        }
    }

    private static void popMenu() {
        // setMenu re-checks the restored selection, so an item that became disabled or hidden
        // meanwhile is skipped.
        screenState = stateStack[stackTop];
        setMenu(menuStack[stackTop], selectionStack[stackTop]);
        stackTop--;
        frameCounter = 0;
        if (screenState == 6) {
            updateLockedLevels();
        }
        // Returning into state 16 in mode 0 restarts the music for the current level type. Types 3
        // and 4 use track 4 and type 5 uses track 5.
        if (screenState == 16 && gameMode == 0) {
            int i1 = -1;
            switch (currentLevelType) {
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
                playSound(i1);
            }
        }
    }

    private static void openMenu(int i1) {
        pushMenu();
        setMenu(i1, 1);
        lastAction = -1;
    }

    // Menu rows hold an item id in the low 16 bits; 0x10000 marks a disabled item, 0x20000 a hidden one
    private static void setMenu(int z1, int i1) {
        currentMenu = z1;
        selectedIndex = i1;
        previousIndex = -1;
        menuItems = menuDefinitions[z1];
        visibleItemCount = 0;
        selectableItemCount = 0;
        for (int i2 = 1; i2 <= menuItems.length - 3; i2++) {
            if ((menuItems[i2] & 0x20000) == 0) {
                visibleItemCount++;
                if ((menuItems[i2] & 0x10000) == 0) {
                    selectableItemCount++;
                }
            }
        }
        // The skip loop runs only when a selectable item exists. Otherwise it would never find an
        // item clear of 0x30000 and would not end.
        if (selectableItemCount > 0) {
            // A start index that is disabled or hidden moves forward to the next usable item,
            // wrapping back to 1.
            while ((menuItems[selectedIndex] & 0x30000) != 0) {
                selectedIndex++;
                if (selectedIndex > menuItems.length - 3) {
                    selectedIndex = 1;
                }
            }
        }
    }

    private static String getMenuLabel(int i1) {
        if (i1 == 11) {
            // Label 11 shows text 11 or 12 depending on the sound setting. Labels 17 and 20 shift
            // by the current page.
            return getText(1, soundEnabled ? i1 : i1 + 1);
        }
        if (i1 == 20) {
            return getText(1, i1 + pageOffset);
        }
        if (i1 == 17) {
            return getText(1, i1 + pageOffset);
        }
        if (i1 == 2) {
            return getText(1, unlockedLevels < 2 ? 2 : 3);
        }
        return getText(1, i1);
    }

    private static void drawGradientLine(Graphics graphics, int i1) {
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
        if ((menuItems[0] & 0xffff) != 67) {
            String s1 = getMenuLabel(menuItems[0] & 0xffff);
            if (screenState == 17) {
                i2 += 5;
                menuFont.setPalette(0);
                menuFont.drawText(graphics, s1, 120, i2 - 10, 17);
            } else {
                menuFont.setPalette(0);
                menuFont.drawText(graphics, s1, 120, i2 - 10, 17);
            }
        }
        menuAnimTick++;
        int i3 = 1;
        // i3 counts only rows actually drawn, so hidden items leave no gap. Row i3 sits at i2 + i3
        // * 18.
        for (int i4 = 1; i4 <= menuItems.length - 3; i4++) {
            if (i4 == selectedIndex && cursorSprite != null) {
                // The cursor slides in 32 px per tick: x is -120 at tick 0 and 72 at tick 6. From
                // tick 7 it rests at 120.
                if (menuAnimTick < 7) {
                    cursorSprite.drawFrame(graphics, 29, menuAnimTick * 32 - 120, i2 + 4 + (i3 - 1) * 18, 0, 0, 0);
                } else {
                    cursorSprite.drawFrame(graphics, 29, 120, i2 + 4 + (i3 - 1) * 18, 0, 0, 0);
                }
                menuFont.setPalette(2);
                String s1 = getMenuLabel(menuItems[selectedIndex] & 0xffff);
                menuFont.drawText(graphics, s1, 120, i2 + i3 * 18, 33);
                // (frameCounter & 7) < 4 shows the badge on four frames out of every eight.
                if ((menuItems[selectedIndex] & 0xffff) == 8 && showNewBadge && (frameCounter & 7) < 4) {
                    arrowSprite.drawFrame(graphics, 0, 240 - arrowSprite.metrics[2], i2 + i3 * 18 - 4, 0, 0, 0);
                }
                i3++;
            } else if (i4 == previousIndex && cursorSprite != null) {
                if (menuAnimTick < 7) {
                    // The cursor of the item just left slides out the opposite way over the same
                    // seven ticks.
                    cursorSprite.drawFrame(graphics, 29, 120 - menuAnimTick * 32, i2 + 4 + (i3 - 1) * 18, 0, 0, 0);
                }
                if (screenState == 17) {
                    menuFont.setPalette(0);
                } else {
                    menuFont.setPalette(1);
                }
                String s1 = getMenuLabel(menuItems[previousIndex] & 0xffff);
                menuFont.drawText(graphics, s1, 120, i2 + i3 * 18, 33);
                i3++;
                // Once the slide is over, the old item is drawn as an ordinary row again.
                if (menuAnimTick >= 7) {
                    previousIndex = -1;
                }
            } else {
                int i5;
                if (((i5 = menuItems[i4]) & 0x20000) == 0) {
                    if ((i5 & 0xffff) == 8) {
                        menuFont.setPalette(3);
                    } else if ((i5 & 0x10000) != 0) {
                        if (screenState == 17) {
                            menuFont.setPalette(0);
                        } else {
                            menuFont.setPalette(1);
                        }
                    } else if (screenState == 17) {
                        menuFont.setPalette(0);
                    } else {
                        menuFont.setPalette(1);
                    }
                    String s1 = getMenuLabel(i5 & 0xffff);
                    menuFont.drawText(graphics, s1, 120, i2 + i3 * 18, 33);
                    if ((i5 & 0xffff) == 8 && showNewBadge && (frameCounter & 7) < 4) {
                        arrowSprite.drawFrame(graphics, 0, 240 - arrowSprite.metrics[2], i2 + i3 * 18 - 4, 0, 0, 0);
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
            if ((keysPressed & 0x404) != 0) {
                previousIndex = selectedIndex;
                menuAnimTick = 0;
                do {
                    selectedIndex--;
                    if (selectedIndex <= 0) {
                        selectedIndex = menuItems.length - 3;
                    }
                } while ((menuItems[selectedIndex] & 0x30000) != 0);
            } else if ((keysPressed & 0x900) != 0) {
                previousIndex = selectedIndex;
                menuAnimTick = 0;
                do {
                    selectedIndex++;
                    if (selectedIndex > menuItems.length - 3) {
                        selectedIndex = 1;
                    }
                } while ((menuItems[selectedIndex] & 0x30000) != 0);
            }
        }
        if ((keysPressed & 0x8000) != 0) {
            if (menuItems[menuItems.length - 2] != 67) {
                selectMenuItem(menuItems[menuItems.length - 2]);
            }
        } else if ((keysPressed & 0x10000) != 0) {
            if (menuItems[menuItems.length - 1] != 67) {
                selectMenuItem(menuItems[menuItems.length - 1]);
            }
        } else if ((keysPressed & 0x4020) != 0 && selectableItemCount > 0) {
            selectMenuItem(menuItems[selectedIndex]);
        }
        // A frame with any other key resets the sequence. Frames with no key keep the progress
        // made so far.
        if ((keysPressed & cheatKeySequence[cheatProgress]) != 0) {
            cheatProgress++;
            // After the last key everything is unlocked and the sequence starts over.
            if (cheatProgress == cheatKeySequence.length) {
                unlockAll();
                cheatProgress = 0;
                return;
            }
        } else if (keysPressed != 0) {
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
                pushMenu();
                selectedLevel = currentLevel;
                // The highest page is (progressCount - 1) / 13. For example, 27 gives page 2, and
                // 0 still gives page 0 because Java division truncates.
                while (pageOffset > (progressCount - 1) / 13) {
                    pageOffset--;
                }
                // The preselected level is lowered until it is one the player has unlocked.
                while (selectedLevel >= unlockedLevels) {
                    pageOffset = 0;
                    selectedLevel--;
                }
                selectedLevelType = levelTypes[selectedLevel];
                screenState = 33;
                frameCounter = 0;
                return;
            case 2:
                pushMenu();
                if (unlockedLevels < 2) {
                    recordIndex = -1;
                    screenState = 33;
                    frameCounter = 0;
                } else {
                    screenState = 12;
                    // Levels 0..6 are listed in menu 9 and levels 7..12 in menu 10, one row each
                    // starting at row 1. Level 9 is therefore menu 10, row 3.
                    setMenu(currentLevel < 7 ? 9 : 10, (currentLevel < 7 ? currentLevel : currentLevel - 7) + 1);
                }
                selectedLevel = currentLevel;
                selectedLevelType = currentLevelType;
                return;
            case 4:
                openMenu(1);
                return;
            case 5:
                openMenu(2);
                return;
            case 6:
                pushMenu();
                screenState = 7;
                return;
            case 7:
                pushMenu();
                screenState = 9;
                pageIndex = 1;
                introPhase = 0;
                return;
            case 8:
                pushMenu();
                stopSound();
                releaseResources(true);
                cachedImage = null;
                Notice.show(getText(2, 122));
                if (showNewBadge) {
                    showNewBadge = false;
                    syncSettings(true);
                }
                screenState = 34;
                return;
            case 9:
                pushMenu();
                openRecords();
                return;
            case 10:
                openMenu(6);
                selectedIndex = 2;
                previousIndex = -1;
                return;
            case 11:
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopSound();
                    return;
                }
                frameCounter = 0;
                return;
            case 20:
                // This cycles the page through 0..2, skipping pages beyond the last filled one.
                // Page 0 always qualifies, so the loop ends.
                do {
                    pageOffset++;
                    pageOffset %= 3;
                } while (pageOffset > (progressCount - 1) / 13);
                frameCounter = 0;
                return;
            case 25:
                openMenu(11);
                return;
            case 26:
                pushMenu();
                applyOption(26);
                stopMusic();
                startSound();
                return;
            case 27:
                pushMenu();
                applyOption(27);
                stopMusic();
                startSound();
                return;
            case 28:
                pushMenu();
                applyOption(28);
                stopMusic();
                startSound();
                return;
            case 30:
                setInputMode(2);
                lastAction = -1;
                pausedTick = -1;
                // This replaces the stored value with its difference from the current time.
                pauseTime = System.currentTimeMillis() - pauseTime;
                popMenu();
                return;
            case 31:
                openMenu(5);
                selectedIndex = 2;
                previousIndex = -1;
                return;
            case 32:
                stopSound();
                if (screenState == 16) {
                    pushMenu();
                    // The game state is kept so the menu shown as state 17 can return to it.
                    menuReturnState = screenState;
                    screenState = 17;
                    setMenu(4, 2);
                    lastAction = -1;
                    return;
                }
                openMenu(4);
                selectedIndex = 2;
                previousIndex = -1;
                return;
            case 34:
                screenState = 0;
                return;
            case 35:
            case 38:
            case 45:
                if (screenState == 17) {
                    System.out.println("case MI_BACK ");
                    setInputMode(2);
                    lastAction = -1;
                    pausedTick = -1;
                    pauseTime = System.currentTimeMillis() - pauseTime;
                }
                popMenu();
                return;
            case 37:
                stopGame();
                releaseResources(true);
                while (stackTop >= 0) {
                    popMenu();
                }
                setInputMode(2);
                showMessage(getText(2, 124), 0L, screenState);
                return;
            case 40:
                setInputMode(2);
                // Two pops leave both the pause menu and the menu beneath it before the level
                // restarts.
                popMenu();
                popMenu();
                startLevel(255);
                restartCount++;
                return;
            case 41:
                popMenu();
                return;
            case 43:
            case 44:
                // soundEnabled is set first, so playSound(0) is silent when the player chose no
                // sound.
                soundEnabled = i2 == 43;
                playSound(0);
                screenState = 42;
                break;
            case 46:
                if (selectableItemCount > 0) {
                    selectMenuItem(menuItems[selectedIndex]);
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
            menuDefinitions[0][1] |= 0x20000;
        } else {
            menuDefinitions[0][1] &= ~0x20000;
        }
        for (int i1 = 0; i1 < 13; i1++) {
            if (i1 < unlockedLevels) {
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
        previousState = screenState;
        // Progress at 5 or 6 is kept. Any other value restarts the loading count, and
        // previousState records where to return.
        if (loadProgress != 6 && loadProgress != 5) {
            loadProgress = 0;
        }
        screenState = 36;
        // True means the state was switched to loading this frame.
        return true;
    }
}
