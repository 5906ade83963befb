import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static int returnState;
    public static int menuId;
    public static int frameCounter = 0;
    public static int tickCount;
    public static boolean initialized = false;
    public static volatile boolean running = false;
    public static BitmapFont buttonSprite;
    public static BitmapFont captionSprite;
    public static BitmapFont[] sprites;
    public static BitmapFont cursorSprite;
    public static Entity camera;
    public static Entity player;
    public static int offsetX;
    public static int offsetY;
    public static int mapWidth;
    public static int setupMenu = -1;
    public static int[] valueTable;
    public static int cursorAnimTick;
    public static Graphics screenGraphics;
    public static int lowMemMode = -1;
    public static int[] levelStack = new int[8];
    public static int stackDepth = -1;
    public static int menuCursor;
    public static int menuCursor2;
    public static int[] menuLayout;
    public static int menuItemCount;
    public static Image background = null;
    public static int currentPage;
    public static int itemLimit;
    public static int columnLimit;
    public static int difficulty;
    public static int categoryIndex;
    public static int categoryType;
    public static int highlightLevel;
    public static int selectedType;
    public static int collectedCount;
    public static int enemyCount;
    public static int itemCount2;
    public static int attemptCount;
    public static int correctCount;
    public static int timerStart;
    public static int deathCount;
    public static int[] highScores = new int[14];
    public static int totalScore;
    public static int[] categoryTable = {2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2};
    public static int dialogPhase;
    public static int lastCutsceneDialogIndex;
    public static int dialogIndex;
    public static int dialogScrollCursor;
    public static String dialogText;
    public static String[] dialogPages;
    public static boolean blinkOn;
    private static String pendingMessage;
    private static long messageDuration;
    private static long messageStartTime;
    public static int bonusCounter;
    public static int bonusTarget;
    public static int comboCount;
    public static int comboTimer;
    public static int[] scoreTable;
    public static int[] timeTable;
    public static int eventTimer;
    public static int eventState;
    public static int redrawFlags;
    public static long timeMs;
    public static int hitCount;
    public static int spawnState;
    private static boolean showHint;
    public static Image backBuffer2;
    public static Graphics bufferGraphics;
    public static int anchorSlot;
    public static int hoverSlot;
    public static int heldKeys;
    public static int pressedKeys;

    private static void drawPanel() {
        ++frameCounter;
        // Only menu 16 prerenders into the back buffer, with menuCursor -1 so no item is
        // highlighted; the real cursor is restored straight after.
        if (frameCounter == 1 && menuId == 16) {
            System.gc();
            bufferGraphics.setClip(0, 0, 240, 304);
            bufferGraphics.setColor(5797564);
            bufferGraphics.fillRect(0, 0, 240, 304);
            int savedCursor = menuCursor;
            menuCursor = -1;
            drawMenu(bufferGraphics, 147);
            menuCursor = savedCursor;
            setupMenu = 0;
        }

        // Menus 23 to 25 redraw the whole menu on black every frame instead of copying the back
        // buffer.
        if (menuId != 23 && menuId != 24 && menuId != 25) {
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.drawImage(backBuffer2, 0, 0, 0);
            // The last two entries of menuLayout are the footer arguments, not menu items.
            drawFooterText(screenGraphics, menuLayout[menuLayout.length - 2], menuLayout[menuLayout.length - 1]);
            // The caption centres the list on y 147, e.g. 4 items with cursor 1 give 147 - 36 + 18
            // = 129, plus 5 when the first entry is not 67.
            int captionY = 147 - 18 * menuItemCount / 2 + 18 * menuCursor;
            if ((menuLayout[0] & '\uffff') != 67) {
                captionY += 5;
            }

            ++cursorAnimTick;
            captionSprite.setStyle(3);
            captionSprite.drawString(screenGraphics, commonMenuLabel(menuLayout[menuCursor] & '\uffff'), 120, captionY, 33);
        } else {
            screenGraphics.setClip(0, 0, 240, 304);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 304);
            drawFooterText(screenGraphics, menuLayout[menuLayout.length - 2], menuLayout[menuLayout.length - 1]);
            int captionY = 147 - 18 * menuItemCount / 2 + 18 * menuCursor;
            if ((menuLayout[0] & '\uffff') != 67) {
                captionY += 5;
            }

            int savedCursor = menuCursor;
            menuCursor2 = -1;
            menuCursor = -1;
            drawMenu(screenGraphics, 147);
            menuCursor = savedCursor;
            captionSprite.setStyle(3);
            captionSprite.drawString(screenGraphics, commonMenuLabel(menuLayout[menuCursor] & '\uffff'), 120, captionY, 33);
        }

        handleMenuInput();
        // Entering state 16 clears the slot selection and requests a full redraw.
        if (gameState == 16) {
            hoverSlot = -1;
            anchorSlot = -1;
            redrawFlags = -1;
            setupMenu = -1;
        }

    }

    private static void updateDialog() {
        ++frameCounter;
        screenGraphics.setClip(0, 0, 240, 304);
        if (frameCounter == 1 || setupMenu != 0) {
            if (frameCounter == 1) {
                bufferGraphics.setColor(8098760);
                bufferGraphics.fillRect(8, 81, 222, 138);
                ++dialogPhase;
                dialogText = dialogPages[dialogPhase];
                dialogIndex = 0;
                dialogScrollCursor = 0;

                // Every word of the page adds three frames to its reveal time
                int pos = dialogIndex;
                while (pos < dialogText.length()) {
                    while (pos < dialogText.length() && (dialogText.charAt(pos) == ' ' || dialogText.charAt(pos) == '.' || dialogText.charAt(pos) == ',')) {
                        ++pos;
                    }

                    while (pos < dialogText.length() && dialogText.charAt(pos) != ' ' && dialogText.charAt(pos) != '.' && dialogText.charAt(pos) != ',') {
                        ++pos;
                    }

                    // A trailing run of separators counts as one more word: "Hi." costs 6 frames,
                    // not 3.
                    dialogScrollCursor += 3;
                }
            }
        }

        setupMenu = 0;

        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        drawDialogText();
        // A confirm while letters are still appearing shows the whole page at once and waits for
        // the next frame.
        if ((pressedKeys & 16416) != 0) {
            if (frameCounter < dialogScrollCursor) {
                frameCounter = dialogScrollCursor;
                dialogIndex = dialogText.length();
                return;
            }

            // Going past dialogScrollCursor + 30 ends the page this frame: a later page loads, or
            // on the last page the confirm check below ends the dialog.
            frameCounter = dialogScrollCursor + 30 + 1;
        } else if ((pressedKeys & 65536) != 0) {
            // Mask 81952 includes this key, so one press jumps to the last page index and ends the
            // dialog on the same frame, skipping the pages between.
            frameCounter = dialogScrollCursor + 30 + 1;
            dialogPhase = lastCutsceneDialogIndex;
        } else if ((pressedKeys & '耀') != 0) {
            dialogText = null;
            endCutscene();
            releaseResources(true);

            // Every stacked state is popped before the message is queued for gameState.
            while (stackDepth >= 0) {
                popState();
            }

            resetInput(2);
            // Duration 0 keeps the message for a single frame, since the elapsed-time check in
            // updateFade fails at once.
            showTimedMessage(readString(2, 124), 0L, gameState);
            setupMenu = -1;
            return;
        }

        // A finished page stays 30 more frames and then advances by itself; only the last page
        // waits for a key.
        if (frameCounter > dialogScrollCursor + 30) {
            if (dialogPhase < lastCutsceneDialogIndex) {
                // Zero makes the next call count as frame 1 and load the following page.
                frameCounter = 0;
                return;
            }

            if ((pressedKeys & 81952) != 0) {
                dialogText = null;
                applyResetFlags(4);
                return;
            }
        } else {
            // Each frame either skips one run of separators or reveals up to four letters, so
            // "Hello world" shows as Hell, o, the space, worl, d.
            int pos = dialogIndex;

            while (pos < dialogText.length() && (dialogText.charAt(pos) == ' ' || dialogText.charAt(pos) == '.' || dialogText.charAt(pos) == ',')) {
                ++pos;
            }

            // Reveal at most four letters of a word per frame
            if (pos == dialogIndex) {
                while (pos < dialogText.length() && pos < dialogIndex + 4 && dialogText.charAt(pos) != ' ' && dialogText.charAt(pos) != '.' && dialogText.charAt(pos) != ',') {
                    ++pos;
                }
            }

            dialogIndex = pos;
        }

    }

    private static void drawDialogText() {
        screenGraphics.setClip(0, 0, 240, 304);
        buttonSprite.setStyle(0);
        if (gameState == 29) {
            // The reveal window limits drawing to characters before dialogIndex; resetting it to
            // -1 lets later text draw in full.
            BitmapFont.revealStart = 0;
            BitmapFont.revealEnd = dialogIndex;
            buttonSprite.drawWrapped(screenGraphics, dialogText, 18, 116, 214, 20);
            BitmapFont.revealStart = -1;
            BitmapFont.revealEnd = -1;
            buttonSprite.setStyle(0);
            if (dialogPhase < lastCutsceneDialogIndex) {
                buttonSprite.drawString(screenGraphics, readString(2, 245), 120, 303, 33);
            } else if (frameCounter >= dialogText.length() >> 1) {
                buttonSprite.drawString(screenGraphics, readString(2, 246), 120, 303, 33);
            }

            drawFooterText(screenGraphics, 50, 49);
        } else {
            buttonSprite.drawWrapped(screenGraphics, dialogText, 18, 116, 214, 20);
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
        int linesPerPage = pageHeight / (buttonSprite.lineSpacing + (buttonSprite.fontInfo[0] & 255));

        for (int pos = 0; pos < length; ++pos) {
            // Spaces, hyphens and the last character each close a word to be measured.
            if (text.charAt(pos) == ' ' || text.charAt(pos) == '-' || pos == length - 1) {
                BitmapFont.measureStart = lastBreak;
                if (pos == length - 1) {
                    BitmapFont.measureEnd = pos + 1;
                } else {
                    BitmapFont.measureEnd = pos;
                }

                // pageStarts[pageCount] is always still 0 here, since each start is written just
                // before pageCount moves past it; the whole text is measured and measureStart and
                // measureEnd index into it.
                buttonSprite.measure(text.substring(pageStarts[pageCount]));
                lineWidth += BitmapFont.measuredWidth;
                if (lineWidth > maxWidth) {
                    ++linesOnPage;
                    lineWidth = BitmapFont.measuredWidth;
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
                BitmapFont.measureStart = lastBreak;
                BitmapFont.measureEnd = pos + 1;
                buttonSprite.measure(text.substring(pageStarts[pageCount]));
                int nextWidth = lineWidth + BitmapFont.measuredWidth;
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
        dialogPages = new String[pageCount - 1];

        for (int page = 1; page < pageCount; ++page) {
            int start = pageStarts[page - 1];
            int end = pageStarts[page];

            while (text.charAt(start) == '#' || text.charAt(start) == ' ') {
                ++start;
            }

            while (text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' ') {
                --end;
            }

            dialogPages[page - 1] = text.substring(start, end);
        }

        BitmapFont.measureStart = -1;
        BitmapFont.measureEnd = -1;
        // dialogPhase -1 lets the first updateDialog frame step to page 0, and frameCounter 0
        // makes that frame count as frame 1.
        lastCutsceneDialogIndex = dialogPages.length - 1;
        dialogPhase = -1;
        frameCounter = 0;
    }

    private static void drawLabelValue(Graphics graphics, int y, String label, int value) {
        buttonSprite.drawString(graphics, label, 22, y, 20);
        buttonSprite.drawString(graphics, value + "", 218, y, 24);
    }

    private static void updateResults() {
        ++frameCounter;

        // Category 0 maps to level 12 and every other category to the one before it, e.g. 3
        // becomes 2.
        int levelIndex = (categoryIndex + 13 - 1) % 13;
        int levelKind = categoryTable[levelIndex];
        if (frameCounter == 1) {
            if (handleMissingFont()) {
                return;
            }

            prepareBackground(67, -1, 67, 48);
            captionSprite.setStyle(2);
            if (categoryIndex == 0) {
                captionSprite.drawString(bufferGraphics, readString(2, 15), 26, 62, 20);
            } else {
                captionSprite.drawString(bufferGraphics, readString(2, 3 + categoryIndex - 1), 26, 62, 20);
            }

            if (levelKind == 3 || levelKind == 4 || levelKind == 5) {
                buttonSprite.setStyle(0);
                drawLabelValue(bufferGraphics, 89, readString(2, 70), 1000 * (1 + levelIndex));
                if (levelKind == 5) {
                    // The cast applies to timeMs before dividing, so 125000 ms gives 125 s and a
                    // bonus of 8750.
                    drawLabelValue(bufferGraphics, 103, readString(2, 89) + "", 10000 - (int) timeMs / 1000 * 10);
                } else {
                    // enemyCount + itemCount2 must be nonzero; 6 of 8 collected shows 75% worth
                    // 7500.
                    drawLabelValue(bufferGraphics, 103, readString(2, 86) + "" + 100 * collectedCount / (enemyCount + itemCount2) + "%", 10000 * collectedCount / (enemyCount + itemCount2));
                }

                if (levelKind == 5) {
                    drawLabelValue(bufferGraphics, 145, readString(2, 90) + "", 10000 - hitCount * 200);
                }

                drawLabelValue(bufferGraphics, 117, readString(2, 88) + "" + timerStart, timerStart * 300);
                // Each death costs 2000 points.
                drawLabelValue(bufferGraphics, 131, readString(2, 75) + "" + deathCount, -2000 * deathCount);
                buttonSprite.drawString(bufferGraphics, readString(2, 36 + difficulty), 22, 173, 20);
                buttonSprite.drawString(bufferGraphics, readString(2, 39 + difficulty), 218, 173, 24);
            } else {
                buttonSprite.setStyle(0);
                drawLabelValue(bufferGraphics, 89, readString(2, 70), 1000 * (1 + levelIndex));
                drawLabelValue(bufferGraphics, 103, readString(2, 78) + "" + 100 * collectedCount / (enemyCount + itemCount2) + "%", 10000 * collectedCount / (enemyCount + itemCount2));
                if (attemptCount > 0) {
                    // 3 correct out of 4 shows 75% worth 15000; with no attempts it counts as a
                    // full 100% and 20000.
                    drawLabelValue(bufferGraphics, 117, readString(2, 79) + "" + 100 * correctCount / attemptCount + "%", 20000 * correctCount / attemptCount);
                } else {
                    drawLabelValue(bufferGraphics, 117, readString(2, 79) + "" + "100%", 20000);
                }

                drawLabelValue(bufferGraphics, 131, readString(2, 80) + "" + timerStart, timerStart * 300);
                drawLabelValue(bufferGraphics, 145, readString(2, 75) + "" + deathCount, -2000 * deathCount);
                buttonSprite.drawString(bufferGraphics, readString(2, 36 + difficulty), 22, 173, 20);
                buttonSprite.drawString(bufferGraphics, readString(2, 39 + difficulty), 218, 173, 24);
            }

            drawLabelValue(bufferGraphics, 201, readString(2, 76), totalScore);
            bufferGraphics.setColor(15003129);
            bufferGraphics.drawLine(22, 199, 218, 199);
            bufferGraphics.drawLine(22, 212, 218, 212);
            setupMenu = -1;
        }

        // Level objects are dropped on frame 2, after frame 1 has drawn everything this screen
        // uses into the back buffer.
        if (frameCounter == 2) {
            sprites = null;
            player = null;
            Entity.player = null;
            Entity.camera = null;
            camera = null;
            System.gc();
        }

        setupMenu = 0;
        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        // The prompt shows for 8 of every 16 frames, and only when blinkOn is set.
        if (frameCounter % 16 < 8) {
            captionSprite.setStyle(0);
            if (blinkOn) {
                captionSprite.drawString(screenGraphics, readString(2, 77), 120, 229, 17);
            }
        }

        if ((pressedKeys & 81952) != 0) {
            if (categoryIndex == 0) {
                gameState = 40;
                frameCounter = 0;
            } else {
                // A finished level other than category 0 returns to the list with that level
                // highlighted.
                highlightLevel = categoryIndex;
                selectedType = categoryType;
                popState();
                gameState = 33;
                frameCounter = 0;
            }
        }

    }

    private static void updateInfo() {
        ++frameCounter;
        if (frameCounter == 1 && handleMissingFont()) {
            return;
        }

        screenGraphics.setClip(0, 0, 240, 304);
        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        if ((heldKeys & 81952) != 0) {
            resetInput(2);
            gameState = 19;
            frameCounter = 0;
        }

    }

    private static void updateHintScreen() {
        ++frameCounter;
        if (frameCounter == 1) {
            bufferGraphics.setClip(0, 0, 240, 304);
            bufferGraphics.drawImage(background, 120, 152, 3);
            captionSprite.setStyle(0);
            captionSprite.drawWrapped(bufferGraphics, readString(2, 123), 120, 76, 240, 17);
            int hintIndex;
            if (showHint) {
                hintIndex = 62;
                if (columnLimit == 26) {
                    hintIndex = 61;
                }

                captionSprite.drawWrapped(bufferGraphics, readString(2, hintIndex), 120, 228, 240, 17);
            }
        }

        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        buttonSprite.setStyle(0);
        buttonSprite.drawString(screenGraphics, readString(0, 7), 0, 304, 36);
        if ((pressedKeys & 65536) != 0) {
            gameState = 39;
            frameCounter = 0;
            currentPage = 0;
        }

    }

    private static void updateStats() {
        ++frameCounter;
        if ((pressedKeys & '耀') != 0) {
            popState();
            setupMenu = -1;
            bufferGraphics.setClip(0, 0, 240, 304);
            bufferGraphics.drawImage(background, 120, 152, 3);
        } else {
            if (frameCounter == 1) {
                bufferGraphics.setClip(0, 0, 240, 304);
                bufferGraphics.setColor(5797564);
                bufferGraphics.fillRect(0, 0, 240, 304);
                captionSprite.setStyle(0);
                captionSprite.drawWrapped(bufferGraphics, readString(2, 65), 120, 18, 240, 3);
                drawFooterText(bufferGraphics, 45, 67);
                // Slot 13 holds the sum of the first itemLimit rows; later rows show a placeholder
                // and add nothing.
                highScores[13] = 0;
                buttonSprite.setStyle(0);
                buttonSprite.drawString(bufferGraphics, readString(2, 33), 15, 45, 20);
                buttonSprite.drawString(bufferGraphics, readString(2, 34), 220, 45, 24);

                for (int row = 0; row < 13; ++row) {
                    if (row < itemLimit) {
                        highScores[13] += highScores[row];
                        buttonSprite.setStyle(0);
                        buttonSprite.drawString(bufferGraphics, readString(2, 3 + row), 15, 63 + row * 15, 20);
                        buttonSprite.drawString(bufferGraphics, highScores[row] + "", 220, 63 + row * 15, 24);
                    } else {
                        buttonSprite.setStyle(0);
                        buttonSprite.drawString(bufferGraphics, readString(2, 3 + row), 15, 63 + row * 15, 20);
                        buttonSprite.drawString(bufferGraphics, readString(2, 85), 220, 63 + row * 15, 24);
                    }
                }

                buttonSprite.setStyle(0);
                buttonSprite.drawString(bufferGraphics, readString(2, 94), 15, 262, 20);
                buttonSprite.drawString(bufferGraphics, highScores[13] + "", 220, 262, 24);
                bufferGraphics.setColor(15003129);
                bufferGraphics.drawLine(14, 57, 226, 57);
                bufferGraphics.drawLine(14, 257, 226, 257);
            }

            screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        }

    }

    private static boolean handleMissingFont() {
        if (cursorSprite == null) {
            returnState = gameState;
            // Modes 5 and 6 are kept; any other mode is set to 0.
            if (lowMemMode != 6 && lowMemMode != 5) {
                lowMemMode = 0;
            }

            // Callers return when this is true, so nothing else is drawn that frame.
            gameState = 37;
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
        frameCounter = 0;
        if (duration < 0L) {
            gameState = 21;
            setupMenu = -1;
        } else {
            gameState = 20;
            setupMenu = 1;
        }

    }

    private static void updateFade() {
        // Bit 2 requests one loading-screen draw and is cleared; bit 1 draws it on every frame it
        // stays set.
        if ((setupMenu & 2) != 0) {
            setupMenu &= -3;
            showLoadingScreen(true, frameCounter);
        }

        if (messageStartTime < 0L) {
            screenGraphics.setColor(11154227);

            // The hatching is drawn only on the first frame; starting at x -304 makes the
            // 45-degree lines cover the whole 240 by 304 screen.
            for (int lineX = -304; lineX < 240; lineX += 2) {
                screenGraphics.drawLine(lineX, 0, lineX + 304, 304);
            }
        }

        if ((setupMenu & 1) != 0) {
            showLoadingScreen(true, frameCounter);
        }

        long currentTime = System.currentTimeMillis();
        if (messageStartTime < 0L) {
            messageStartTime = currentTime;
        }

        // A timed message ends when its duration runs out, or on a key once 1000 ms have passed:
        // with 3000 ms a press at 500 ms is ignored, one at 1200 ms ends it.
        if ((pressedKeys == 0 || currentTime - messageStartTime < 1000L) && currentTime - messageStartTime < messageDuration) {
            return;
        }

        gameState = returnState;
        setupMenu = -1;
    }

    private static void updateMessage() {
        ++frameCounter;
        if (frameCounter == 1) {
            bufferGraphics.setClip(0, 0, 240, 304);
            prepareBackground(67, -1, 67, 48);
            // The line spacing is tightened only for this message and must be restored right after
            // drawing.
            captionSprite.spacing[1]--;
            captionSprite.setStyle(0);
            captionSprite.drawWrapped(bufferGraphics, pendingMessage, 120, 152, 222, 3);
            captionSprite.spacing[1]++;
            screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        }

        if (setupMenu != 0) {
            screenGraphics.drawImage(backBuffer2, 0, 0, 20);
            setupMenu = 0;
        }

        if ((pressedKeys & 81952) != 0) {
            gameState = returnState;
            setupMenu = -1;
            frameCounter = 0;
        }

    }

    public static void respawnToState(int nextState) {
        // stackDepth must be at least 0; with state 11 on top the player and level objects are
        // left as they are.
        if (levelStack[stackDepth] != 11) {
            // Positions keep 8 fraction bits, so x 4736 is tile position 18.
            respawnPlayer(player.x >> 8, player.y >> 8, (player.flags & 1) != 0, spawnState);
            resetLevelObjects();
            System.gc();
        }

        resetTransition();
        gameState = nextState;
        frameCounter = 0;
    }

    // Opening animation of a stage: closing curtain, a growing dot and line, then the title card
    private static void updateStageIntro() {
        ++frameCounter;
        // Frames below 13 always draw; later frames redraw the card only on a full redraw request
        // (setupMenu -1), except state 26, which redraws every frame.
        if (setupMenu == -1 || frameCounter < 13 || gameState == 26) {
            // Every branch below sets setupMenu to 0, so resources load once, normally on frame 1,
            // and never when state 11 is on top of the stack.
            if (setupMenu == -1 && frameCounter < 4 && levelStack[stackDepth] != 11) {
                loadStageResources();
                initStageObjects();
            }

            screenGraphics.setColor(3889576);
            screenGraphics.setClip(0, 0, 240, 304);
            if (frameCounter < 4) {
                // On frame 3 the bands are 150 tall and 118 wide, leaving a 4x4 hole at (118, 150)
                // where the dot appears next.
                int bandHeight = 150 * frameCounter / 3;
                int bandWidth = 118 * frameCounter / 3;
                screenGraphics.fillRect(0, 0, 240, bandHeight);
                screenGraphics.fillRect(0, 304 - bandHeight, 240, bandHeight);
                screenGraphics.fillRect(0, bandHeight, bandWidth, 304 - 2 * bandHeight);
                screenGraphics.fillRect(240 - bandWidth, bandHeight, bandWidth, 304 - 2 * bandHeight);
                setupMenu = 0;
            } else if (frameCounter < 7) {
                screenGraphics.fillRect(0, 0, 240, 304);
                screenGraphics.setColor(16777215);
                // The dot shifts between x 119 and 121 as frameCounter cycles mod 3.
                screenGraphics.fillRect(119 + frameCounter % 3, 150, 4, 4);
                setupMenu = 0;
            } else if (frameCounter < 11) {
                // On frame 10 the middle line spans the full 240 width (half 120) and the outer
                // lines half of it (half 60).
                int outerHalf = (frameCounter - 6) * 120 / 4;
                int innerHalf = (frameCounter - 6) * 60 / 4;
                screenGraphics.fillRect(0, 0, 240, 304);
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(120 - innerHalf, 151, 120 + innerHalf, 151);
                screenGraphics.drawLine(120 - outerHalf, 152, 120 + outerHalf, 152);
                screenGraphics.drawLine(120 - innerHalf, 153, 120 + innerHalf, 153);
                setupMenu = 0;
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
                captionSprite.setStyle(0);
                captionSprite.drawWrapped(screenGraphics, readString(1, 25), 120, 35, 240, 3);
                buttonSprite.setStyle(0);
                // 26 + gameState - 26 is just gameState, so states 26-28 pick title strings 26-28
                // and descriptions 106, 108 and 110.
                buttonSprite.drawWrapped(screenGraphics, readString(1, 26 + gameState - 26), 120, 103, 240, 3);
                buttonSprite.drawWrapped(screenGraphics, readString(2, 106 + (gameState - 26) * 2), 120, 160, 200, 3);
                buttonSprite.setStyle(0);
                buttonSprite.drawWrapped(screenGraphics, readString(2, 124), 120, 280, 200, 3);
                setupMenu = 0;
            }
        }

        if (frameCounter == 1) {
            if (gameState == 26) {
                setupFirstMode();
            }

            if (gameState == 27) {
                setupSecondMode();
            }

            if (gameState == 28) {
                setupThirdMode();
                return;
            }
        } else {
            // One stage part per frame, parts 0 to 3, with no drawing on those frames.
            if (frameCounter >= 13 && frameCounter <= 16) {
                loadStagePart(frameCounter - 13);
                return;
            }

            if (frameCounter >= 56) {
                screenGraphics.setColor(3889576);
                screenGraphics.fillRect(0, 265, 240, 30);
                drawFooterText(screenGraphics, 67, 48);
                if ((pressedKeys & 81952) != 0) {
                    // Confirm moves 26 to 23, 27 to 24 and 28 to 25; the prompt only appears from
                    // frame 56.
                    gameState -= 3;
                }
            }
        }
    }

}
