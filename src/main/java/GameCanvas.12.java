import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static int screenWidth = 176;
	public static int screenHeight = 185;
	public static int gameState;
	public static int nextGameState;
	public static int stateTimer;
	public static SpriteSet primarySprites;
	public static SpriteSet secondarySprites;
	public static Actor camera;
	public static Actor playerInstance;
	public static Actor focusActor;
	public static int type;
	public static boolean dirty = false;
	public static int difficulty2 = 0;
	public static int difficulty3 = 1;
	public static int[] entryOffsets;
	public static byte[][] compressedLevels;
	public static InputStream resourceStream;
	public static MidiPlayer audioWorker;
	public static Graphics screenGraphics;
	public static Image backBuffer;
	public static int categoryIndex;
	public static int correctCount;
	public static int redrawFlags;
	public static int dirtyFlags;
	public static int frame;
	public static int levelSubPhase;
	public static int boostCount;
	public static int mapWidth;
	public static int mapHeight;
	public static Image backBuffer2;
	public static Graphics backBufferGraphics;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	public static int bufferX;
	public static int bufferY;
	public static int heldKeys;
	public static int heldKeys2;
	public static int heldKeysAlt;
	public static int keyHeld;
	public static int releasedKeys;
	public static int inputLockTicks;
	public static byte[][] stringBytes;
	public static short[][] stringEnds;
	public static int lightCount;
	public static int[] lightX;
	public static int lightY;
	public static byte[] lightState;
	public static Image[] lightmapImages;
	public static boolean bannerShown;
	public static boolean skipFrame;
	public static boolean autoAim;
	public static int cooldownTicks;

	public static void markVisibleFlag() {
		GameCanvas.objectFlags[(0x0) + 0][(0x0) + 3] |= VISIBLE_FLAG;
	}

	private static void drawClipped(int diffX, int diffY, int w, int h, int posX, int posY) {
		// Intersects the target rectangle with the stored clip. Example: clipX 0, diffX -10, w 50
		// gives diffX 0, w 40. An empty result draws nothing.
		if (diffX < GameCanvas.clipX) {

			w = w - GameCanvas.clipX + diffX;

			diffX = GameCanvas.clipX;
		}
		if (diffY < GameCanvas.clipY) {

			h = h - GameCanvas.clipY + diffY;

			diffY = GameCanvas.clipY;
		}
		if (diffX + w > GameCanvas.clipX + GameCanvas.clipWidth) {

			w = GameCanvas.clipX + GameCanvas.clipWidth - diffX;
		}

		if (diffY + h > GameCanvas.clipY + GameCanvas.clipHeight) {

			h = GameCanvas.clipY + GameCanvas.clipHeight - diffY;
		}

		if (w <= 0 || h <= 0) {
			return;
		}

		GameCanvas.screenGraphics.setClip(diffX, diffY, w, h);
		// 0x14 anchors the image at TOP|LEFT.
		GameCanvas.screenGraphics.drawImage(GameCanvas.backBuffer2, posX, posY, 0x14);
	}

	public static void setCamera(int x, int y) {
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

		GameCanvas.stringEnds[i] = new short[(int) entries];

		for (int k = 0; k < entries; k++) {
			// k + 1 << 1 is (k + 1) * 2, because + binds tighter than <<; the count occupies bytes
			// 0..1 and the ends follow.
			GameCanvas.stringEnds[i][k] = GameCanvas.readShort(offsetData, k + 1 << 1);
		}
	}

	private static void unloadStrings(int i) {
		GameCanvas.stringEnds[i] = (short[]) (null);
		GameCanvas.stringBytes[i] = (byte[]) (null);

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
				GameCanvas.lightmapImages[i] = Image.createImage("/Lightmask_0" + (i + 1) + ".png");
			} catch (Exception e) {
			}
		}
	}

	private static void unloadLightmaps() {
		for (int i = 0; i < 3; i++) {
			GameCanvas.lightmapImages[i] = (Image) (null);
		}

		System.gc();
	}

	private static void resetLights() {
		for (int i = 0; i < 4; i++) {
			GameCanvas.lightX[i] = (0x0);
			GameCanvas.lightState[i] = (byte) (-1);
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
			if (GameCanvas.lightState[i] == -1) {
				GameCanvas.lightX[i] = x;
				GameCanvas.lightState[i] = (byte) state;

				GameCanvas.lightCount++;
				return i;
			}
		}
		return -1;
	}

	public static void setLightFixed(int i) {
		// State 1 starts the fade: the overlay moves it to 2 next frame and removes the light
		// after that.
		GameCanvas.lightState[i] = 0x1;
	}

	public static boolean isLit(int x, int y) {
		for (int i = 0; i < 4; i++) {
			// 126 + 12 - 24 = 114, the mask size; the centre is lightX + 57, and state 1 halves
			// the radius to 57, state 2 quarters it to 28.
			int radius = 126 + 12 - 24;

			if (GameCanvas.lightState[i] == 0x1) {
				radius /= 0x2;
			}
			if (GameCanvas.lightState[i] == 0x2) {
				radius /= 0x4;
			}

			if (GameCanvas.lightState[i] >= 0x0) {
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
		GameCanvas.lightState[i] = (byte) (-1);

		if (GameCanvas.lightCount == 0x0) {
			GameCanvas.lightY = -1;
		}
	}

	private static void drawLightOverlay(Graphics g) {
		// Fading is advanced before the skip checks, so a light in state 1 steps to 2 and is then
		// removed even on frames that draw nothing.
		for (int i = 0; i < 4; i++) {
			if (GameCanvas.lightState[i] > 0) {
				GameCanvas.lightState[i]++;

				if (GameCanvas.lightState[i] > 2) {
					removeLight(i);
				}
			}
		}

		if (GameCanvas.bannerShown || GameCanvas.skipFrame) {
			// Only one frame is skipped per request, since the flag is cleared here.
			GameCanvas.skipFrame = false;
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
				if (GameCanvas.lightState[i] != -1) {
					j = i;
				}
			}

			g.fillRect(0x0, GameCanvas.lightY, GameCanvas.lightX[j], 126 + 12 - 24);

			g.fillRect(GameCanvas.lightX[j] + 126 + 12 - 24, GameCanvas.lightY,
					GameCanvas.screenWidth - GameCanvas.lightX[j]
							- (126 + 12 - 24), 126 + 12 - 24);

			// The mask image is chosen by lightState, so states 0..2 select Lightmask_01..03.
			g.drawImage(GameCanvas.lightmapImages[GameCanvas.lightState[j]],
					GameCanvas.lightX[j] + 0x0, GameCanvas.lightY + 0x0, 0x10 | 0x4);
		} else {
			int l = -1;
			int i1 = -1;

			for (int i = 0; i < 4; i++) {
				if (GameCanvas.lightState[i] != -1) {
					if (l == -1) {
						l = i;
					} else if (i1 == -1) {
						i1 = i;
					}
				}
			}
			// Only the first two occupied slots are drawn here; j1/k1 are their left and right x,
			// and i2 is the slot of the leftmost one.
			int j1 = (GameCanvas.lightX[l] < GameCanvas.lightX[i1]) ? GameCanvas.lightX[l]
					: GameCanvas.lightX[i1];
			int k1 = (GameCanvas.lightX[l] < GameCanvas.lightX[i1]) ? GameCanvas.lightX[i1]
					: GameCanvas.lightX[l];

			int i2 = (GameCanvas.lightX[l] < GameCanvas.lightX[i1]) ? l : i1;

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

				g.drawImage(GameCanvas.lightmapImages[GameCanvas.lightState[i2]],
						GameCanvas.lightX[i2] + 0x0, GameCanvas.lightY + 0x0, 0x10 | 0x4);

				g.setClip(k1 + j2
						/ 2, GameCanvas.lightY, (126 + 12 - 24) - j2
								/ 2, r1);

				// i1 + l - i2 picks whichever of the two slots i2 is not.
				g.drawImage(
						GameCanvas.lightmapImages[GameCanvas.lightState[i1 + l - i2]],
						GameCanvas.lightX[i1 + l - i2] + 0x0, GameCanvas.lightY + 0x0, 0x10 | 0x4);
			} else {
				g.fillRect(0x0, GameCanvas.lightY, j1, 126 + 12 - 24);

				g.fillRect(j1 + 126 + 12 - 24, GameCanvas.lightY, k1 - j1
						- (126 + 12 - 24), 126 + 12 - 24);

				g.fillRect(k1 + 126 + 12 - 24, GameCanvas.lightY,
						GameCanvas.screenWidth - k1 - (126 + 12 - 24), 126 + 12
								- 24);

				g.drawImage(GameCanvas.lightmapImages[GameCanvas.lightState[l]],
						GameCanvas.lightX[l] + 0x0, GameCanvas.lightY + 0x0, 0x10 | 0x4);

				g.drawImage(GameCanvas.lightmapImages[GameCanvas.lightState[i1]],
						GameCanvas.lightX[i1] + 0x0, GameCanvas.lightY + 0x0, 0x10 | 0x4);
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
		if (GameCanvas.playerInstance.posX < 0
				|| GameCanvas.playerInstance.posX > GameCanvas.mapWidth * 0x10 << 0x8
				|| GameCanvas.playerInstance.posY < 0
				|| GameCanvas.playerInstance.posY > GameCanvas.mapHeight * 0x10 << 0x8) {
			GameCanvas.playerInstance.setState(0x6);
		}

		// 0x4020 matches key code 5 (bit 14) or the '5' key (bit 5); the other masks pair a code
		// with a digit the same way.
		if ((GameCanvas.heldKeys & 0x4020) != (0x0)) {
			if (Actor.ghostSprite != null && GameCanvas.playerInstance.kind != 0x7b) {
				Actor.origin[0] = GameCanvas.playerInstance.posX;
				Actor.origin[1] = GameCanvas.playerInstance.posY;

				new Actor(0x6a, 0x15, Actor.ghostSprite.posX >> 0x8,
						Actor.ghostSprite.posY >> 0x8, Actor.origin);
				spawnEffect((GameCanvas.playerInstance.posX > Actor.ghostSprite.posX) ? 0x0
						: 0x1);

				Actor.ghostSprite.state = 0x1;
				Actor.ghostSprite
						.setAnimIndex(Actor.ghostSprite.data[(0x0) + Actor.ghostSprite.state] + 1);
				Actor.ghostSprite = (Actor) null;

				if (Actor.activeInstance != null
						&& GameCanvas.categoryIndex != 0xb) {
					removeEntity(Actor.activeInstance);
					Actor.activeInstance = (Actor) null;
				}
				GameCanvas.correctCount++;

				if (Actor.bossActor != null && Actor.bossActor.state == 0x3) {
					Actor.triggerReset();
				}
			}
		}

		// The cooldown counts down on every call, including calls that return below.
		GameCanvas.cooldownTicks--;

		if (GameCanvas.playerInstance.state == 0x4
				|| GameCanvas.cooldownTicks > (0x0)) {
			return;
		}

		int dir0 = GameCanvas.playerInstance.bandLow;
		int dir1 = GameCanvas.playerInstance.bandHigh;

		// When the band does not wrap, shifting one end by 16 lets the comparisons work across the
		// 15-to-0 wrap of dir.
		if (dir0 < dir1) {
			if (GameCanvas.playerInstance.dir > dir0
					&& GameCanvas.playerInstance.dir >= dir1) {
				dir0 += 0x10;
			}
			if (GameCanvas.playerInstance.dir <= dir0
					&& GameCanvas.playerInstance.dir < dir1) {
				dir1 -= 0x10;
			}
		}

		// Cleared every tick; only the turn branches below set it again.
		GameCanvas.playerInstance.data[35] = -1;

		if (GameCanvas.autoAim) {
			if ((GameCanvas.heldKeys & 0x404) != (0x0)) {
				GameCanvas.playerInstance.steer(0x1);
			} else if ((GameCanvas.heldKeys & 0x900) != (0x0)) {
				GameCanvas.playerInstance.steer(-1);
			} else if ((GameCanvas.heldKeys & 0x2040) != (0x0)
					&& (GameCanvas.heldKeys & 0x1010) == (0x0)) {
				if (dir0 < dir1) {
					if (GameCanvas.playerInstance.dir <= GameCanvas.playerInstance.bandLow) {
						dir1 = -1;
					}
				}

				if (GameCanvas.playerInstance.dir <= dir1) {
					if (!GameCanvas.playerInstance.anchored) {
						GameCanvas.playerInstance.kickTimer = 0x1;
					} else {
						GameCanvas.playerInstance.kickTimer = 0;
					}
				} else if ((GameCanvas.heldKeys2 & 0x2040) != (0x0)
						&& GameCanvas.playerInstance.speed > 0
						&& Math.abs(GameCanvas.playerInstance.velX)
								+ Math.abs(GameCanvas.playerInstance.velY) >= 512) {
					// Adding 15 and masking with 0xf turns dir one step back around the 16-step
					// circle.
					GameCanvas.playerInstance.dir += 15;
					GameCanvas.playerInstance.dir &= 0xf;
					// Parsed as (256 - dir*16) << 8. Example: dir 4 gives 192 << 8 = 49152.
					GameCanvas.playerInstance.bounceTimer = 256 - GameCanvas.playerInstance.dir * 16 << 8;

					if (GameCanvas.playerInstance.anchored) {
						GameCanvas.playerInstance.kickTimer = 0x1;
					} else {
						GameCanvas.playerInstance.data[35] = GameCanvas.playerInstance.dir
								+ 1 & 0xf;
						GameCanvas.playerInstance.kickTimer = 0;
					}
				} else {
					GameCanvas.playerInstance.accelerate(0x1);
				}
			} else if ((GameCanvas.heldKeys & 0x1010) != (0x0)
					&& (GameCanvas.heldKeys & 0x2040) == (0x0)) {
				if (dir0 < dir1) {
					if (GameCanvas.playerInstance.dir >= GameCanvas.playerInstance.bandHigh) {
						dir0 = 0x10;
					}
				}

				if (GameCanvas.playerInstance.dir >= dir0) {
					if (!GameCanvas.playerInstance.anchored) {
						GameCanvas.playerInstance.kickTimer = 0x1;
					} else {
						GameCanvas.playerInstance.kickTimer = 0;
					}
				} else if ((GameCanvas.heldKeys2 & 0x1010) != (0x0)
						&& GameCanvas.playerInstance.speed > 0
						&& Math.abs(GameCanvas.playerInstance.velX)
								+ Math.abs(GameCanvas.playerInstance.velY) >= 512) {
					GameCanvas.playerInstance.dir += 1;
					GameCanvas.playerInstance.dir &= 0xf;
					GameCanvas.playerInstance.bounceTimer = 256 - GameCanvas.playerInstance.dir * 16 << 8;

					if (GameCanvas.playerInstance.anchored) {
						GameCanvas.playerInstance.kickTimer = 0x1;
					} else {
						GameCanvas.playerInstance.data[35] = GameCanvas.playerInstance.dir
								+ 15 & 0xf;
						GameCanvas.playerInstance.kickTimer = 0;
					}
				} else {
					GameCanvas.playerInstance.accelerate(-1);
				}
			} else if ((GameCanvas.heldKeysAlt & 0x1010) == (0x0)
					&& (GameCanvas.heldKeysAlt & 0x2040) == (0x0)
					|| GameCanvas.playerInstance.anchored) {
				GameCanvas.playerInstance.steer(0x1);
			} else {
				GameCanvas.playerInstance
						.setDirection(GameCanvas.playerInstance.currentSlot);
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
					&& !GameCanvas.playerInstance.anchored
					&& GameCanvas.playerInstance.dir != GameCanvas.playerInstance.currentSlot) {
				GameCanvas.playerInstance
						.setDirection(GameCanvas.playerInstance.currentSlot);
			} else if (GameCanvas.playerInstance.kind != 0x7b) {
				GameCanvas.playerInstance.steer(1);
			}

			if (diff >= 0) {
				int delta = diff - GameCanvas.playerInstance.dir;

				// A target 7 to 9 steps away is roughly opposite the current heading, so the
				// player only steers and stops accelerating.
				if (Math.abs(delta) >= 7
						&& Math.abs(delta) <= 9) {
					GameCanvas.playerInstance.steer(-1);
					GameCanvas.playerInstance.accelerate(0);
					return;
				}
				if (Math.abs(delta) == 0) {
					if (GameCanvas.playerInstance.kind != 0x7b) {
						GameCanvas.playerInstance.steer(1);
					} else if (Actor.collisionCount == 0
							&& GameCanvas.playerInstance.speed != 0xc80) {
						GameCanvas.playerInstance.setSpeed(0xc80);
						GameCanvas.boostCount++;
					}
				}

				int steer = 0;

				if (Math.abs(delta) == 0) {
					GameCanvas.playerInstance.accelerate(0);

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

				if ((steer > 0 && GameCanvas.playerInstance.dir > dir1)
						|| (steer < 0 && GameCanvas.playerInstance.dir < dir0)) {
					GameCanvas.playerInstance.accelerate(steer);

					return;
				}
				GameCanvas.playerInstance.accelerate(0);

				return;
			}
			GameCanvas.playerInstance.accelerate(0);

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
		Actor.origin[0] = dir;
		Actor.origin[1] = 0x2;
		Actor.currentEntity = new Actor(0x69, 0x15, GameCanvas.playerInstance.posX >> 0x8,
				GameCanvas.playerInstance.posY >> 0x8, Actor.origin);

		Actor.currentEntity.mode = 0x3;
	}

	public static final int VISIBLE_FLAG = 1 << 17;
}
