import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
  public static int screenWidth = 176;
  public static int screenHeight = 185;
  public static String appVersion;
  public static int dataOffset;
  public static int screenState;
  public static int frameCounter;
  public static int exitCode;
  public static String[] labels;
  public static int frameCounter2 = 0; // count of frames in current screen
  public static int animIndex;
  public static boolean paused = false;
  public static boolean busy = false;
  public static Sprite bannerSprite;
  public static Sprite buttonSprite;
  public static Sprite captionSprite;
  public static Sprite iconSprite;
  public static Sprite[] sprites;
  public static Sprite frameSprite;
  public static Sprite cursorSprite;
  public static Sprite arrowSprite;
  public static Actor camera;
  public static Actor player;
  public static Actor enemyUnit;
  public static int mapLevel;
  public static int itemLimit;
  public static int coins;
  private static int[] flagMasks =
    {0x40000,0x80000,0x0002,0x0008,0x0080,0x0200,0x80000};
  public static boolean dirty = false;
  public static int difficulty2 = 0;
  public static int scoreValue = 0;
  public static int scoreBonus = 0;
  public static int actionFlag = -1;
  public static int[] entryOffsets;
  public static boolean firstRun = true;
  public static int animTicks;
  public static Graphics screenGraphics;
  public static int loadProgress = -1; // load screen step
  public static int activeIndex = -1;
  public static int currentLevel;
  public static int cursorIndex;
  public static int highlightIndex;
  public static int[] currentMenu;
  public static int itemCount;
  public static int enabledCount;
  public static boolean needsMusicStart = true; // to play intro music
  public static Image background = null;
  public static int introPhase = 1;
  public static int currentPage;
  public static int[] rowOffsets; // y offset of each scrolled text line, -1 if not drawn
  public static int listHeight;
  public static int scrollPixels;
  public static int lastRow;
  public static int rowCursor;
  public static int scrollSpeed;
  public static int levelCount;
  public static int levelLimit;
  public static int categoryType;
  public static int categoryIndex;
  public static int difficulty;
  public static int selectedIndex;
  public static int categoryValue;
  public static int deathCount;
  public static int[] categoryTable =
    {2,2,2,3,4,0,0,0,3,1,1,5,2};
  public static boolean clearScreenPending = false;
  public static int animTimer;
  public static int hudMode;
  public static int effectTimer;
  public static int[] animFrames;
  public static int effectIndex;
  public static int dialogState;
  public static int dialogOffset;
  public static int frameLimit;
  public static int cursorNode;
  public static int redrawMode;
  public static int actorId;
  public static int effectFrame;
  public static int redrawFlags;
  public static long elapsedMillis;
  public static Actor[] activeActors;
  public static Actor[] archerUnits;
  public static Actor[] actors;
  public static Actor[] bossUnits;
  public static Actor[] listF;
  public static Actor[] actorRefs;
  public static Actor[] layers;
  public static Actor[] cannonUnits;
  public static Actor[] listM;
  public static Actor[] effectUnits;
  public static int bonusIndex;
  public static boolean cinematicMode;
  public static boolean allowSpecial;
  public static Image backBuffer2;
  public static Graphics backBufferGraphics;
  public static int heldKeys;
  public static int heldKeys2;
  public static Actor[] listI;
  public static Actor[] listJ;
  
  private final static void nextLoadStep()
  {
    renderLoadProgress();
    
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
        frameSprite = new Sprite();
        frameSprite.load(loadEntry(0),0);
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
        initAudioThread();
        break;
        
      case 46:
        backBufferGraphics.setClip(0,0,240,304);
        backBufferGraphics.drawImage(background,120,152,3);
        break;
        
      case 51:
        System.gc();
        break;

      case 52:
        frameSprite.setWindow(0,0,-1,-1);
        frameSprite.release();
        System.gc();
        break;

      case 56:
        cursorSprite.setWindow(0,0,-1,-1);
        cursorSprite.release();
        System.gc();
        break;

      case 58:
        captionSprite.setWindow(0,0,-1,-1);
        break;
        
      case 66:
        buttonSprite.setWindow(0,0,-1,-1);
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

    buttonSprite.setMode(0);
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
        cursorSprite.setWindow(0,0,-1,-1);
        cursorSprite.release();
        System.gc();
        break;

      case 11:
        captionSprite.setWindow(0,0,-1,-1); 
        break;

      case 12:
        buttonSprite.setWindow(0,0,-1,-1);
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

    if (assetsReady())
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
        frameSprite.paint(backBufferGraphics,0,120,101,0,0,0);
      else
        frameSprite.paint(backBufferGraphics,0,120,5,0,0,0);
    }
    
    if (currentLevel == 7) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0,0,240,304); // just clear screen
    } else {
      screenGraphics.drawImage(backBuffer2,0,0,Graphics.TOP | Graphics.LEFT);
      frameSprite.paint(screenGraphics,1,120,292,0,0,0);
    }
    // The last two entries of currentMenu are the string indexes for the right and left footer
    // labels.
    drawFooterText(screenGraphics,currentMenu[currentMenu.length-2], currentMenu[currentMenu.length-1]);
    drawMenu(screenGraphics,160);
    
    handleMenuInput();
  }

  private final static void toggleHardMode()
  {
    if (dirty) {
      // Switches between 1 level (1 of 1) and 13 levels (limit 40). The category is reset and the
      // result is written to the record store.
      dirty = false;
      levelCount = 1;
      levelLimit = 1;
      firstRun = true;
    } else { 
      dirty = true;
      levelCount = 13;
      levelLimit = 40;
    }
    categoryIndex = 0;
    difficulty = categoryTable[categoryIndex];
    categoryType = 0;
    updateLevelLocks();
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
      captionSprite.setMode(0);
      captionSprite.drawString(backBufferGraphics,readString(2,0),120,18,240,Graphics.VCENTER|Graphics.HCENTER);
      if (selectedIndex<0) selectedIndex=0;
      // Clamps to the valid range. If levelCount were 0, this would leave selectedIndex at -1.
      if (selectedIndex>levelCount-1) selectedIndex=levelCount-1;
      if (assetsReady())
        return;
    }
    
    if (frameCounter2==1 || actionFlag != 0) {
      actionFlag = 0;
    }

    if ((heldKeys2 & 0x14020) != 0 && levelCount > selectedIndex) {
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
      if (levelCount>7 && (selectedIndex==7 || selectedIndex==0)) 
        turn2 = true;
      // Adding levelCount-1 and taking the modulus steps back one with wraparound and never goes
      // negative, e.g. 0 with 13 levels becomes 12. This requires levelCount > 0, and
      // categoryTable limits it to at most 13.
      selectedIndex += levelCount-1;
      selectedIndex %= levelCount;
      categoryValue = categoryTable[selectedIndex];
      
      highlightIndex = cursorIndex;
      animTicks = 0;
      
      // cursorIndex is the 1-based row within the current page, e.g. index 9 gives row 3.
      if (selectedIndex<7) 
        cursorIndex = selectedIndex;
      else 
        cursorIndex = selectedIndex-7;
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
      if (levelCount > 7 && (selectedIndex==6 || selectedIndex==levelCount-1))
	turn = true;
      selectedIndex ++;
      selectedIndex %= levelCount;
      categoryValue = categoryTable[selectedIndex];
      
      highlightIndex = cursorIndex;
      animTicks = 0;
      if (selectedIndex<7) 
        cursorIndex = selectedIndex;
      else 
        cursorIndex = selectedIndex-7;
	
      cursorIndex++;
      if (turn) {
	highlightIndex = -1;
	enterMenu(19-currentLevel,cursorIndex);
      }	
      actionFlag = 0xFFFFFF;
    }
    
    screenGraphics.drawImage(backBuffer2,0,0,Graphics.TOP | Graphics.LEFT);

    if (levelCount > 7) {
      buttonSprite.setMode(0);
      if (selectedIndex < 7)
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
      if (selectedIndex<0) selectedIndex=0;
      if (selectedIndex>levelCount-1) selectedIndex=levelCount-1;
      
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
    buttonSprite.setMode(0);
    buttonSprite.drawString(g,readString(1,index2),2,303,Graphics.BOTTOM | Graphics.LEFT);
    // Index 67 leaves the right footer label empty.
    if (index != 67)
      buttonSprite.drawString(g,readString(1,index),238,303,Graphics.BOTTOM | Graphics.RIGHT);
  }

  private final static void drawLabel(int x, int y, int index)
  {
    backBufferGraphics.setClip(0,0,240,304);
    buttonSprite.setMode(0);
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
         
    cursorSprite.paint(backBufferGraphics,30,120,55,0,0,0);
    captionSprite.setMode(0);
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
    buttonSprite.setMode(0);
    
    // Item text strings start at index 16 and are offset by selectedIndex.
    buttonSprite.drawString(g,readString(2,16+selectedIndex),120,138,224,Graphics.VCENTER|Graphics.HCENTER);
    if (selectedIndex<levelCount) {
       
      captionSprite.setMode(2);
      captionSprite.drawString(backBufferGraphics,readString(2,3+categoryIndex),120,62,Graphics.TOP | Graphics.HCENTER);
      
      buttonSprite.drawString(g,menuLabel(17),120,105,Graphics.TOP | Graphics.HCENTER);
      
    } else {
      buttonSprite.setMode(2);
      captionSprite.drawString(backBufferGraphics,readString(2,3+categoryIndex),26,62,Graphics.TOP|Graphics.LEFT);
      {
        captionSprite.setMode(0);
        captionSprite.drawString(g,readString(2,3+selectedIndex),120,96,Graphics.VCENTER|Graphics.HCENTER);
        
      }
    }
  }

  private final static void drawTabLabels(int bonus)
  {
    if (labels != null) {
        buttonSprite.drawString(screenGraphics,labels[4],120,243,Graphics.BOTTOM | Graphics.HCENTER);
        // labels[4] is fixed and labels[0..3] cycle with the step number, so labels needs at least
        // 5 entries.
        buttonSprite.drawString(screenGraphics,labels[bonus%4],120+(Sprite.labelWidth>>1),243,Graphics.BOTTOM | Graphics.LEFT);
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
      
      buttonSprite.setMode(0);
      buttonSprite.drawString(backBufferGraphics,readString(2,126+currentPage),120,152,240,Graphics.VCENTER|Graphics.HCENTER);
      
      // page number
      backBufferGraphics.setColor(0);
      backBufferGraphics.fillRect(100,294,41,10);
      
      buttonSprite.setMode(0);
      buttonSprite.drawString(backBufferGraphics,(currentPage+1)+" / "+(introPhase+1),
		       120,302,Graphics.BOTTOM | Graphics.HCENTER);
      drawFooterText(backBufferGraphics,45,67);

      buttonSprite.setMode(0);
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
          buttonSprite.setMode(0);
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
    frameSprite = null;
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
    Actor.focusSprite = null;
    Actor.blocker = null;
    Actor.blocker2 = null;

    enemyUnit = null;
    if (releaseAll) {
      player = null;
      Actor.player = null;
      Actor.camera = null;
      camera = null;
    }
    
    System.gc();
  }

  private final static void updateGameLoop()
  {
    // Difficulties 3, 4 and 5 get a taller play area (283 instead of 259).
    if (difficulty==3 || difficulty == 4 || difficulty == 5) {
      screenWidth = 240;
      screenHeight = 283;
    } else { 
      screenWidth = 240;
      screenHeight = 259;
    }

    if (difficulty2 == 0 && (heldKeys2 & 0x8000)!=0) {
      pushState();
      // The interrupted screen is saved in exitCode so the menu can return to it.
      exitCode = screenState;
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
    resetCameraState();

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
        ! (categoryIndex == 12 && Actor.focusSprite!= null && 
           Actor.focusSprite.state == 2)) {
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

      captionSprite.setMode(0);
      captionSprite.drawString(screenGraphics,readString(2,125),120,274,240,Graphics.VCENTER|Graphics.HCENTER);

      drawFooterText(screenGraphics,32,51);
      if ((heldKeys2 & 0x8000)!=0) {
	handleCommand(32);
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
}
