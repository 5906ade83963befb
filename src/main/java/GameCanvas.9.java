import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static int nextScreenState;
	public static int screenState;
	public static int screenTimer;
	public static int screenOption;
	public static String[] labels;
	public static int frameCounter2 = 0;
	public static int frameCounter;
	public static boolean enabledFlag = false;
	public static boolean activeFlag = false;
	public static Sprite bannerSprite;
	public static Sprite buttonSprite;
	public static Sprite iconSprite;
	public static Sprite[] sprites;
	public static Actor camera;
	public static Actor player;
	public static Actor targetActor;
	public static int areaX;
	public static int areaY;
	public static int areaWidth;
	public static int areaHeight;
	public static int phaseCounter = 0;
	public static int phaseStep = 1;
	public static int countdown = 0;
	public static int actionFlag = -1;
	public static byte[][] compressedLevels;
	public static Graphics screenGraphics;
	public static int[] buttonDown = new int[8];
	public static int categoryIndex;
	public static int categoryType;
	public static int collectedCount;
	public static int enemyCount;
	public static int itemCount2;
	public static int attemptCount;
	public static int correctCount;
	public static int hudOffset;
	public static int deathCount;
	public static int[] screenFlags = {4103, 7, 4135, 4103, 4103, 7, 1, 2, 4100, 4103, 4103, 4143, 4103, 4, 24, 56, 56, 56, 56,
			56, 24, 56, 16, 56, 56, 8, 32, 32, 32, 4, 32};
	public static boolean clearScreenPending = false;
	public static int dialogLine;
	public static Sprite backgroundSheet;
	public static int[] slotValues;
	public static int[] slotTargets;
	public static int[] slotStates;
	public static int cursorX;
	public static int cursorXTarget;
	public static int maskIndex;
	public static int direction;
	public static int animTimer;
	public static int animIndex;
	public static int animIndexNext;
	public static int cursorY;
	public static int cursorMax;
	public static int redrawFlags;
	public static int highlightIndex;
	public static int highlightTimer;
	public static int levelSubPhase;
	public static int introState;
	public static int bannerX;
	public static int bannerIndex;
	public static long startTime;
	public static long elapsedMillis;
	public static long elapsedMillis2;
	public static int deathCount2;
	public static Actor[] activeActors;
	public static int activeActorCount;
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
	public static boolean actorsDirty;
	public static byte[] levelData2;
	public static byte[][] animationFrames;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapSize;
	public static short[] spriteIndexTable;
	public static byte[] tileData;
	public static Image[] images;
	public static int levelId;
	public static boolean hasTutorial;
	public static int lastCategoryIndex;
	public static int spawnX;
	public static int spawnY;
	public static boolean followCamera;
	public static int cameraSpeed;
	public static boolean loadingScript;
	public static int scriptIndex;
	public static int liveCount;
	public static int[] liveIds;
	public static int removedLimit;
	public static int[] savedIds;
	public static int scriptPos;
	public static byte[] scriptData;
	public static byte[] scriptData2;
	public static boolean cinematicMode;
	public static int pendingText;
	public static int selectY;
	public static int selectZ;
	public static boolean cameraReset;
	public static boolean cameraXOverride;
	public static boolean cameraYOverride;
	public static int hoverSlot;
	public static int anchorSlot;
	public static int cameraLimitY;
	public static int cameraLimitX;
	private static int clipLeft;
	public static int cameraDragX;
	public static int cameraDragY;
	public static int bufferX;
	public static int bufferY;
	public static int counterA;
	public static int cameraMode;
	public static Actor[] cannonUnits;
	public static int countL;
	public static Actor[] listM;
	public static int countM;

	public static void registerEntity(Actor actor) {
		if (loadingScript) {
			// During script loading, each registered actor gets the next sequential script id. An
			// actor whose id appears in savedIds[0..removedLimit) is not registered at all.
			actor.direction2 = scriptIndex++;
			for (int index = 0; index < removedLimit; index++) {
				if (actor.direction2 == savedIds[index]) {
					return;
				}
			}
		} else {
			actor.direction2 = -1;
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
		if (actor.direction2 != -1 && liveCount < liveIds.length) {
			liveIds[liveCount++] = actor.direction2;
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
			Actor.collisionCount = 0;
			startTime = System.currentTimeMillis();
			elapsedMillis = 0;
			Actor.initialized = false;
			startTime = System.currentTimeMillis();
			elapsedMillis2 = startTime;
			deathCount2 = 0;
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
			Actor.focusSprite.animation.setMode(0);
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
		spriteIndexTable = null;
		tileData = null;
		images = null;
		scriptData2 = null;
		scriptData = null;
		unloadGroup(3);
		levelId = -1;
		// Camera state is reset only when the category changes, so it carries over when the same
		// category reloads.
		if (lastCategoryIndex != categoryIndex) {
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
		Actor.ghostSprite = null;
		Actor.bossSprite = null;
		Actor.activeInstance = null;
		Actor.currentEntity = null;
		Actor.coinSprite = null;
		Actor.keySprite = null;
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
		phaseCounter = 0;
		bannerIndex = -1;
		phaseStep = 1;
		levelSubPhase = 0;
		introState = 0;
		redrawFlags = -1;
		anchorSlot = -1;
		hoverSlot = -1;
		cameraLimitX = -1;
		cameraLimitY = -1;
		cinematicMode = false;
		pendingText = -1;
		selectY = -1;
		selectZ = -1;
		bannerX = -1;
		cameraReset = false;
		cameraXOverride = false;
		cameraYOverride = false;
		counterA = 0;
		clipLeft = -1;
		targetActor = null;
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
				buttonSprite.setRule(0, 16, 25, -1);
				initAudioThread();
			} else if (frameCounter2 == 4) {
				sprites = new Sprite[31];
				loadResource("/s2", false);
			} else if (frameCounter2 >= 5 && frameCounter2 <= 35 && (screenFlags[frameCounter2 - 5] & (1 << categoryType)) != 0) {
				sprites[frameCounter2 - 5] = new Sprite();
				sprites[frameCounter2 - 5].load(loadEntry(frameCounter2 - 5), 0);
				applyEntry(frameCounter2 - 5);
			} else if (frameCounter2 == 36) {
				if (sprites[1] != null) {
					int j;
					if (categoryType == 0) {
						Sprite sprite = sprites[1];
						for (j = 0; j < sprite.frameCount[94]; j++) sprite.cellData[(sprite.cellStart[94] + j) * 5 + 1] = 1;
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
						sprites[i].setRule(0, 0, -1, -1);
					} else if (i == 15 && categoryIndex == 8) {
						sprites[i].setRule(2, 0, -1, -1);
						sprites[i].setRule(0, 0, -1, 2);
						sprites[i].setRule(1, 10, -1, 2);
					} else if (i == 16 && categoryIndex == 8) {
						sprites[i].setRule(5, 0, -1, -1);
						int j;
						for (j = 6; j < 8; j++) {
							sprites[i].setRule(j, 0, 8, 5);
							sprites[i].setRule(j, 9, -1, -1);
						}
						for (j = 8; j < 10; j++) {
							sprites[i].setRule(j, 0, 8, 5);
						}
						for (j = 0; j < 5; j++) {
							sprites[i].setRule(j, 0, -1, j + 5);
						}
					} else if (i == 17 && categoryIndex == 8) {
						sprites[i].setRule(1, 0, -1, -1);
						sprites[i].setRule(0, 0, -1, 1);
					} else if (i == 23 && categoryIndex == 8) {
						sprites[i].setRule(2, 0, -1, -1);
						sprites[i].setRule(0, 0, -1, 2);
					} else if (i == 25 && categoryIndex == 8) {
						int j;
						for (j = 1; j < sprites[i].rules[0].length; j++) {
							// The rule's low byte moves into the top byte and the low 24 bits
							// become 0xffffaf. For example, 0x12345678 becomes 0x78ffffaf. Element
							// 0 is left unchanged.
							sprites[i].rules[0][j] = (sprites[i].rules[0][j] << 8 & ~0xffffff) | 0xffffaf;
						}
					} else if (i == 20 && categoryIndex == 8) {
						// kept as loaded
					} else if (i == 11 && (categoryType == 3 || categoryType == 4 || categoryType == 5)) {
						// kept as loaded
					} else if (i == 19) {
						if (categoryIndex != 11) sprites[i].setRule(0, 0, 6, -1);
					} else if (i != 5 && i != 9 && i != 10 && i != 12 && i != 29 && i != 25 && i != 17 && i != 24 && i != 19) {
						sprites[i].setRule(0, 0, -1, -1);
						if (i == 15) {
							sprites[i].setRule(1, 10, -1, 0);
						}
						if (i == 20) {
							sprites[i].setRule(1, 4, -1, 0);
						}
						if (i == 23 || i == 28) {
							if (i != 23 || categoryIndex == 11) {
								sprites[i].setRule(1, 0, -1, -1);
							}
						}
						if (i == 16) {
							int j;
							for (j = 1; j < 3; j++) {
								sprites[i].setRule(j, 0, 8, 0);
								sprites[i].setRule(j, 9, -1, -1);
							}
							for (j = 3; j < 5; j++) {
								sprites[i].setRule(j, 0, 8, 0);
							}
						}
						sprites[i].setMode(0);
						// Slots 15, 16 and 20 skip compile and are only set to mode 0.
						if (i != 15 && i != 20 && i != 16) sprites[i].compile();
					}
					System.gc();
				}
			} else if (frameCounter2 == 68) {
				// Lists are sized here to the fixed bounds that clearLists walks. cannonUnits and
				// listM exist only for category types 3, 4 and 5, so they may stay null.
				levelData2 = animationFrames[categoryType - 0];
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
					iconSprite.setMode(1);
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
				dialogLine = 0;
				wrapText(3, 0, 214, 54);
			}
		}
	}

	private static void loadLevel(int levelIndex) {
		levelId = levelIndex;
		System.gc();
		loadResource("/l0b", false);
		scriptData = loadEntry(0 + levelIndex);
		scriptData2 = loadEntry(13 + levelIndex);
		// Each block in "/l0b" holds 13 entries per kind, so levelIndex must be between 0 and 12.
		// Script, secondary script and the two string entries sit at offsets 0, 13, 26 and 39.
		loadStrings(3, loadEntry(26 + levelIndex), loadEntry(39 + levelIndex));
		closeResource();
		loadResource("/l0a", false);
		byte[] levelBytes = loadEntry(0 + levelIndex);
		tileData = loadEntry(13 + levelIndex);
		closeResource();
		// Header layout: width at byte 0, height at byte 2, a table count at byte 4, then count
		// shorts from byte 5. With count 3, the shorts are at 5, 7 and 9.
		mapWidth = readShort(levelBytes, 0);
		mapHeight = readShort(levelBytes, 2);
		mapSize = mapWidth * mapHeight;
		// The output is sized exactly mapSize. Input that expands to less leaves trailing zeros.
		tileData = decompressRle(tileData, mapSize);
		int count;
		spriteIndexTable = new short[count = levelBytes[4] & 0xFF];
		int offset = 5;
		for (int index = 0; index < count; index++) {
			spriteIndexTable[index] = readShort(levelBytes, offset);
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
				iconSprite.setMode(1);
			}
			if (categoryType == 3 && categoryIndex == 8) {
				iconSprite.setMode(1);
			}
			createTileImages();
		}
		closeResource();
	}

	private static void createTileImages() {
		images = new Image[spriteIndexTable.length];
		for (int index = 0; index < spriteIndexTable.length; index++) {
			// Negative table entries leave a null image.
			if (spriteIndexTable[index] >= 0) {
				images[index] = iconSprite.getImage(spriteIndexTable[index]);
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
		byte[] scriptBytes = scriptData;
		scriptPos = 0;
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
				scriptPos = 1;
				// Only the first player record sets the spawn point and the follow flag. Later
				// player records reuse the stored spawn.
				if (spawnX == -1 && spawnY == -1) {
					spawnX = posX << 8;
					spawnY = posY << 8;
					followCamera = args[0] != 0;
				}
				registerEntity(player);
				// Types 41 and 64 pass args[0] as the last init argument, and type 0 passes
				// args[1]. Each one snaps the camera to the drag position.
				if (type == 41) {
					player.init(100, spawnX, spawnY, followCamera, args[0]);
					updateCamera(false);
					camera.posX = cameraDragX;
					camera.posY = cameraDragY;
				} else if (type == 64) {
					player.init(123, spawnX, spawnY, followCamera, args[0]);
					updateCamera(false);
					camera.posX = cameraDragX;
					camera.posY = cameraDragY;
				} else {
					player.init(18954, spawnX, spawnY, followCamera, args[1]);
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
}
