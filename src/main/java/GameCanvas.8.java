import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 176;
    public static int screenHeight = 185;
    public static int scrollX;
    public static int currentState;
    public static int statePhase;
    public static Sprite sFont;
    public static Sprite sBigFont;
    public static Sprite sTiles;
    public static Sprite[] sprites;
    public static Actor actorCamera;
    public static Actor actorPlayer;
    public static int cameraEffectFrames;
    public static int cinematicDelay = 0;
    public static int[] spriteIndex;
    public static InputStream resourceStream;
    public static boolean soundEnabled = true;
    public static boolean helpShown = true;
    public static int animTicks;
    public static Graphics offGraphics;
    public static int levelID;
    public static int gameMode;
    public static int rank;
    public static int stageID;
    public static int modeID;
    public static int[] highScores = new int[14];
    public static byte[] characterData = new byte[14];
    // map mode of each stage
    public static int[] stageModes = {2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2};
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int effectTimer;
    public static int noticeTimer;
    public static int needToDrawMask;
    public static int bossBarDirty;
    public static int frame;
    public static int levelSubPhase;
    public static int levelIntroPhase;
    public static int textLine;
    public static int textFrame;
    public static int timeMs;
    public static boolean flagEventUpdate;
    public static long timerStart;
    public static long elapsedTime;
    public static Actor[] backBugs;
    public static int bugs2;
    public static Actor[] effectBugs;
    public static Actor[] bugs;
    public static int bugs1;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static short[] tileFrames;
    public static byte[] mapData;
    public static boolean cinematicMode;
    public static boolean cinematicShowEffects;
    public static int cinematicStep;
    public static int cinematicCameraX;
    public static int cinematicCameraY;
    public static int cameraLimitYMax;
    public static int cameraLimitXMax;
    private static int clipStartX;
    private static int clipStartY;
    private static int clipWidth;
    private static int clipHeight;
    public static int cameraDrag;
    public static int cameraDrag2;
    public static int shakeIndex;
    public static int shakeIndex2;
    public static boolean updateTiles;
    public static int scanlineValue;

    private static void drawOverlay() {
        offGraphics.setClip(0, 0, 240, 304);
        frame++;

        // Intro bars: phase 1 grows to 4 and holds in phase 2 with text; phase 4 grows to
        // screenHeight / 8 (23 for 185) and then shrinks in phase 3 to 0, ending in phase 0.
        if (levelIntroPhase != 0) {
            int mode = 0;

            if (levelIntroPhase == 1) {
                levelSubPhase++;

                if (levelSubPhase >= 4) {
                    levelIntroPhase = 2;
                }
            }

            if (levelIntroPhase == 3) {
                levelSubPhase--;

                if (levelSubPhase <= 0) {
                    levelIntroPhase = 0;
                }

                // Setting the upper 16 bits makes the status panel redraw every frame while the
                // bars move.
                needToDrawMask |= 0xffff0000;
            }

            if (levelIntroPhase == 4) {
                levelSubPhase++;

                if (levelSubPhase > screenHeight / 8) {
                    levelIntroPhase = 3;
                }

                needToDrawMask |= 0xffff0000;
            }

            if (levelSubPhase > 0) {
                // Example: levelSubPhase 4 gives a 64-pixel top bar and a 24-pixel bottom bar.
                int offset = (levelSubPhase * 16);
                int textY = 0;
                offGraphics.setColor(0);
                offGraphics.fillRect(0, 0 + screenHeight - (offset - 16) / 2, screenWidth,
                        (offset - 16) / 2);

                if (offset > 0) {
                    offGraphics.fillRect(0, 0, screenWidth, offset);
                }

                if (levelIntroPhase == 2) {
                    // Counts down to -1, so a textFrame of N shows the text for N frames.
                    if (textFrame >= 0) {
                        textFrame--;
                    }

                    if (textLine != -1 && textFrame >= 0) {
                        sFont.setFont(0);
                        sFont.drawTextBox(offGraphics, readString(1, 66), 50, offset / 2,
                                screenWidth - 40, 6);
                        sprites[11].paintFrame(offGraphics, 31, 5, 1, 20);
                    }
                }
            }
        }

        if (actorPlayer.functionID == 18954) {
            Sprite sStatus = sprites[11];
            timeMs--;
            // Requests the power bar on these frames so a full bar can flash.
            if (frame % 20 == 0 || frame % 21 == 0) {
                needToDrawMask |= 0x00200000;
            }

            // status panel background and item display
            if ((needToDrawMask & 0x00010000) != 0) {
                offGraphics.setColor(0x000000);
                offGraphics.fillRect(0, 259, 240, 45);
                offGraphics.setColor(0x121313);

                for (int i = 259; i < 304; i += 8) {
                    offGraphics.drawLine(0, i, 240, i);
                }

                for (int i = 2; i < 240; i += 8) {
                    offGraphics.drawLine(i, 259, i, 304);
                }

                sFont.setFont(0);

                if (actorPlayer.data[5] == 1) {
                    sStatus.drawFrame(offGraphics, 1, 188, 303, 0, 0, 0);
                } else if (actorPlayer.data[5] == 2) {
                    if (Actor.jumpInvincible) {
                        sStatus.drawFrame(offGraphics, 17, 188, 303, 0, 0, 0);
                    } else {
                        sStatus.drawFrame(offGraphics, 0, 188, 303, 0, 0, 0);
                    }

                    sFont.drawText(offGraphics, "" + (actorPlayer.data[13]), 210, 297, 36);
                } else if (actorPlayer.data[5] == 4) {
                    sStatus.drawFrame(offGraphics, 2, 188, 303, 0, 0, 0);
                    sFont.drawText(offGraphics, "" + (actorPlayer.data[14]), 210, 299, 36);
                }

                sStatus.drawFrame(offGraphics, 3, 237, 304, 0, 0, 0);
                sFont.setFont(0);

                sFont.drawText(offGraphics, readString(2, 29), 12, 270, 36);
            }

            // health bar
            if ((needToDrawMask & 0x00020000) != 0) {
                int number;

                // Health 0..100 maps to 0..96 and then to 0..132 pixels, plus one; any positive
                // health shows at least a sliver.
                if ((number = actorPlayer.health * 96 / 100) == 0
                        && actorPlayer.health > 0) {
                    number = 1;
                }

                sStatus.drawFrame(offGraphics, 8, 30, 274, 0, 0, 0);
                offGraphics.setClip(30, 274, (number * 22 >> 4) + 1, 15);
                sStatus.drawFrame(offGraphics, 9, 30, 274, 0, 0, 0);
                offGraphics.setClip(0, 0, 240, 304);
            }

            // power bar, flashing when full
            if ((needToDrawMask & 0x00200000) != 0) {
                int number;

                if ((number = actorPlayer.data[23] * 96 / 100) == 0
                        && actorPlayer.data[23] > 0) {
                    number = 1;
                }

                if (frame % 20 == 0 && actorPlayer.data[23] == 100) {
                    sStatus.drawFrame(offGraphics, 10, 30, 289, 0, 0, 0);
                    sStatus.drawFrame(offGraphics, 12, 30, 289, 0, 0, 0);
                } else {
                    sStatus.drawFrame(offGraphics, 10, 30, 289, 0, 0, 0);
                    offGraphics.setClip(30, 289, number * 22 >> 4, 12);
                    sStatus.drawFrame(offGraphics, 11, 30, 289, 0, 0, 0);
                    offGraphics.setClip(0, 0, 240, 304);
                }
            }

            // boss bars on the last stage
            if (stageID == 12 && bossBarDirty != 0 && levelIntroPhase == 0) {
                boolean small = Actor.focus.data[30] == 1;
                offGraphics.setColor(0x000000);

                if (small == false) {
                    offGraphics.fillRect(0, 0, 240, 11);
                } else {
                    offGraphics.fillRect(0, 0, 240, 22);
                }

                sFont.setFont(0);
                sFont.drawText(offGraphics, readString(2, 30), 3, 0, 20);

                if (small) {
                    sFont.drawText(offGraphics, readString(2, 31), 3, 11, 20);
                }

                int number;

                // The focus actor's maximum health is 20 when small and 600 otherwise; full health
                // gives 135, which becomes 185 pixels.
                if ((number = Actor.focus.health * 135 / (small ? 20 : 600)) == 0
                        && Actor.focus.health > 0) {
                    number = 1;
                }

                sStatus.drawFrame(offGraphics, 16, 48, 3, 0, 0, 0);
                offGraphics.setClip(48, 3, number * 22 >> 4, 5);
                sStatus.drawFrame(offGraphics, 15, 48, 3, 0, 0, 0);

                if (small) {
                    // The second bar holds data[28] out of 20, so a full bar is 85, or 116 pixels.
                    if ((number = Actor.focus.data[28] * 85 / 20) == 0
                            && Actor.focus.data[28] > 0) {
                        number = 1;
                    }

                    offGraphics.setClip(0, 0, 240, 304);
                    sStatus.drawFrame(offGraphics, 14, 41, 14, 0, 0, 0);
                    offGraphics.setClip(41, 14, number * 22 >> 4, 5);
                    sStatus.drawFrame(offGraphics, 13, 41, 14, 0, 0, 0);
                }

                offGraphics.setClip(0, 0, 240, 304);
                // Boss bars redraw only when bossBarDirty is set again.
                bossBarDirty = 0;
            }

            // Only this HUD clears the mask; flagEventUpdate then requests one more health bar
            // redraw next frame.
            needToDrawMask = 0;

            if (flagEventUpdate) {
                needToDrawMask |= 0x00020000;
                flagEventUpdate = false;
            }
        } else if (actorPlayer.functionID == 100) {
            Sprite sHud = sprites[19];
            sHud.drawFrameScrolled(offGraphics, 0, animTicks % 22, 64, 304, 0, 0, 0);
            offGraphics.setColor(0x000000);
            offGraphics.fillRect(22, 293, 148, 11);
            // Example: health 50 reveals 74 of the 148 pixels.
            offGraphics.setClip(22, 293, 148 * actorPlayer.health / 100, 11);
            sHud.drawFrameScrolled(offGraphics, 1, animTicks % 7, 13, 304, 0, 0, 0);
            offGraphics.setClip(0, 0, 240, 304);
            sHud.drawFrame(offGraphics, 0, 0, 304, 0, 0, 0);
            sFont.setFont(0);
            sFont.drawText(offGraphics, Integer.toString(actorPlayer.health), 209, 307, 17);
            sHud.drawFrame(offGraphics, 33, 240, 304, 0, 0, 0);
        } else if (actorPlayer.functionID == 123) {
            offGraphics.setColor(0x000000);
            offGraphics.fillRect(22, 293, 148, 11);
            Sprite sHud = sprites[19];

            sHud.drawFrame(offGraphics, 20, 0, 304, 0, 0, 0);
            if (actorPlayer.health > 0) {
                // Health 100 selects frame 21; any health from 1 to 19 selects frame 26.
                sHud.drawFrame(offGraphics, 26 - (actorPlayer.health) / 20, 0, 304, 0, 0, 0);
            }

            // speed indicator
            int id = actorPlayer.horizontalSpeed == 3200 ? 0
                    : actorPlayer.horizontalSpeed == 2800 ? 2 : 3;
            sHud.drawFrame(offGraphics, 26 + id, 18, 304, 0, 0, 0);
            sFont.setFont(0);
            sFont.drawText(offGraphics, Integer.toString(actorPlayer.health), 85, 309, 17);

            if (Actor.bossActor != null && Actor.bossActive) {
                offGraphics.setColor(0x000000);
                offGraphics.fillRect(0, 0, 240, 11);
                sFont.setFont(0);
                sFont.drawText(offGraphics, readString(2, 30), 3, 0, 20);
                int number = Actor.bossActor.health * 135 / 100;
                sHud.drawFrame(offGraphics, 32, 48, 3, 0, 0, 0);
                offGraphics.setClip(48, 3, number * 22 >> 4, 5);
                sHud.drawFrame(offGraphics, 31, 48, 3, 0, 0, 0);
                offGraphics.setClip(0, 0, 240, 304);
            }

            sHud.drawFrame(offGraphics, 33, 240, 304, 0, 0, 0);
        }

        // countdown during the boss fight; the player dies when it runs out
        if (actorPlayer.functionID == 123 && Actor.timerMode == 0 && Actor.bossActive) {
            int time;
            // Fifteen seconds from timerStart, not counting elapsedTime. At 14.5 s the display
            // shows 1; at 15.0 s the result is 0 and the player is set to state 6.
            if ((time = 15 - (int) (System.currentTimeMillis() - timerStart - elapsedTime) / 1000) > 0) {
                sFont.setFont(0);
                sFont.drawText(offGraphics, "" + time, 123, 16, 17);
                return;
            }
            actorPlayer.setState(6);
        }
    }

    private static void drawTile(Graphics graphics, int index, int x, int y) {
        if (index >= 0 && index <= mapSize) {
            int tile;
            // in these modes the high bit of a map cell marks a flipped tile
            if (modeID != 3 && modeID != 0 && modeID != 1 && modeID != 5) {
                // In the other modes the full byte is the tile index and 255 means no tile.
                tile = mapData[index] & 0xff;
            } else {
                tile = mapData[index] & 0x7f;
            }

            if (tile >= 0 && tile != 255) {
                int flip = 0;
                if ((modeID == 3 || modeID == 0 || modeID == 1 || modeID == 5)
                        && (mapData[index] & 0x80) != 0) {
                    flip = 1;
                }

                // Tiles mapped to -1 have no frame and are left blank.
                if (tileFrames[tile] != -1) {
                    sTiles.paintFrame(graphics, tileFrames[tile], x, y, flip);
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

    private static void updateCamera() {
        Actor a;
        // Camera positions are negative world offsets in 8-bit fixed point; a world pixel is 16/22
        // of a screen pixel, so the 176-pixel screen spans 128 world pixels. Example: mapWidth 20
        // gives -((320 - 128) << 8) = -49152.
        int minX = -(mapWidth * 16 - (screenWidth << 4) / 22 << 8);
        int minY = -(mapHeight * 16 - (screenHeight << 4) / 22 << 8);

        if (cinematicMode) {
            actorCamera.posX = cinematicCameraX;
            actorCamera.posY = cinematicCameraY;
        } else {
            if (cameraDrag > 0) {
                cameraDrag = 0;
            }

            if (cameraDrag < minX) {
                cameraDrag = minX;
            }

            if (cameraDrag2 > 0) {
                cameraDrag2 = 0;
            }

            if (cameraDrag2 < minY) {
                cameraDrag2 = minY;
            }

            if (actorPlayer.functionID != 100 && actorPlayer.functionID != 123) {
                // Eases a quarter of the way toward the drag target each frame; the two vehicle
                // modes (100, 123) move halfway while the player is alive.
                actorCamera.posX = (3 * actorCamera.posX + cameraDrag) >> 2;
                actorCamera.posY = (3 * actorCamera.posY + cameraDrag2) >> 2;
            } else if (actorPlayer.dead) {
                actorCamera.posX = (3 * actorCamera.posX + cameraDrag) >> 2;
                actorCamera.posY = (3 * actorCamera.posY + cameraDrag2) >> 2;
            } else {
                actorCamera.posX = (actorCamera.posX + cameraDrag) >> 1;
                actorCamera.posY = (actorCamera.posY + cameraDrag2) >> 1;
            }

            // Shake is added after easing, so it carries into the next frame's blend. For even
            // values the sign alternates while shrinking: 8 gives +1024, 6 gives -768, 4 gives
            // +512, 2 gives -256.
            if (shakeIndex > 0) {
                actorCamera.posX += ((shakeIndex % 4) == 0) ? (shakeIndex << 7) : -(shakeIndex << 7);

                shakeIndex -= 2;
            }

            if (shakeIndex2 > 0) {
                actorCamera.posY += ((shakeIndex2 % 4) == 0) ? (shakeIndex2 << 7) : -(shakeIndex2 << 7);

                shakeIndex2 -= 2;
            }
        }

        // snap the camera to whole screen pixels
        actorCamera.posX = actorCamera.posX * 22 >> 4;
        actorCamera.posX &= ~0xff;
        actorCamera.posX = (actorCamera.posX << 4) / 22;
        actorCamera.posY = actorCamera.posY * 22 >> 4;
        actorCamera.posY &= ~0xff;
        actorCamera.posY = (actorCamera.posY << 4) / 22;

        // The lower limits are snapped the same way, so clamping below cannot leave a position
        // between screen pixels.
        int minLimitX = (((minX * 22 >> 4) & ~0xff) << 4) / 22;
        int minLimitY = (((minY * 22 >> 4) & ~0xff) << 4) / 22;

        if (actorCamera.posX > 0) {
            actorCamera.posX = 0;
        }

        if (actorCamera.posX < minLimitX) {
            actorCamera.posX = minLimitX;
        }

        if (actorCamera.posY > 0) {
            actorCamera.posY = 0;
        }

        if (actorCamera.posY < minLimitY) {
            actorCamera.posY = minLimitY;
        }

        updateClipRect();

        actorCamera.bounds[0] = -actorCamera.posX;
        actorCamera.bounds[1] = -actorCamera.posY;
        actorCamera.bounds[2] = -actorCamera.posX + ((screenWidth << 4) / 22 << 8);
        actorCamera.bounds[3] = -actorCamera.posY + ((screenHeight << 4) / 22 << 8);

        // A window around the player: one screen width to each side and half a screen height above
        // and below.
        actorCamera.data[0] = actorPlayer.posX - ((screenWidth << 4) / 22 << 8);
        actorCamera.data[1] = actorPlayer.posY - ((screenHeight << 4) / 22 << 7);
        actorCamera.data[2] = actorPlayer.posX + ((screenWidth << 4) / 22 << 8);
        actorCamera.data[3] = actorPlayer.posY + ((screenHeight << 4) / 22 << 7);

        // Background and effect actors are reclassified only while the camera pixel position
        // differs from cameraLimitXMax/YMax; the main actors are reclassified every frame.
        updateTiles = (actorCamera.posX >> 8) != -cameraLimitXMax
                || (actorCamera.posY >> 8) != -cameraLimitYMax;

        // In cinematic mode with map modes 3, 4 and 5 the regular actor lists are neither updated
        // nor drawn; paintActors draws the scene instead.
        if (!cinematicMode || modeID != 3 && modeID != 4 && modeID != 5) {
            if (updateTiles) {
                for (int i = 0; i < bugs2; i++) {
                    a = backBugs[i];
                    a.classifyContact();
                }
            }

            if (updateTiles) {
                for (int i = 0; i < 96; i++) {
                    if ((a = effectBugs[i]) != null) {
                        a.classifyContact();
                    }
                }
            }

            for (int i = 0; i < bugs1; i++) {
                a = bugs[i];
                a.classifyContact();
            }
        }

        redrawMap(-(actorCamera.posX >> 8), -(actorCamera.posY >> 8) - (scrollX >> 8));
        redrawScreen();

        offGraphics.setClip(clipStartX, clipStartY, clipWidth, clipHeight);

        if (stageID == 6) {
            drawLightningEffects(offGraphics);
        }

        // white flash
        if (cameraEffectFrames > 0) {
            // Returning here skips the actors, the cinematic paint, the countdown digits and the
            // scanlines for this frame.
            cameraEffectFrames--;
            offGraphics.setColor(0xffffff);
            offGraphics.fillRect(clipStartX, clipStartY, clipWidth, clipHeight);

            return;
        }

        if (!cinematicMode || modeID != 3 && modeID != 4 && modeID != 5) {
            for (int i = 0; i < bugs2; i++) {
                a = backBugs[i];

                if (a.testFlag(4)) {
                    a.draw(offGraphics);
                }
            }

            for (int i = 0; i < 96; i++) {
                if ((a = effectBugs[i]) != null
                        && ((a.flags & 0x80000000) != 0 || a.testFlag(4))
                        && (!cinematicMode || cinematicShowEffects)) {
                    a.draw(offGraphics);
                }
            }

            // Draws in three passes so priority 1 lies under 2 and 2 under 3. While frozen, the
            // listed characters are left out here and drawScanlines draws them on top.
            for (int i = 1; i <= 3; i++) {
                for (int j = 0; j < bugs1; j++) {
                    a = bugs[j];

                    if (a.priority == i && ((a.flags & 0x80000000) != 0 || a.testFlag(4))
                            && (!Actor.freezeFlag
                            || a.functionID != 18954 && a.functionID != 19211
                            && a.functionID != 7 && a.functionID != 8 && a.functionID != 19224)) {
                        a.draw(offGraphics);
                    }
                }
            }
        }

        if (cinematicMode) {
            paintActors();
        }

        if (cinematicDelay > 0) {
            offGraphics.setColor(0x000000);
            offGraphics.fillRect(0, 0, screenWidth, 20);
            sBigFont.setFont(0);
            sBigFont.drawText(offGraphics, (cinematicDelay / 10) + "", screenWidth / 2, 10, 3);

            if (cinematicDelay % 2 == 0) {
                offGraphics.setColor(0xff0000);
                offGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                offGraphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
            }
        }

        if (scanlineValue != 0) {
            drawScanlines();
        }
    }

    private static void drawScanlines() {
        // Offsetting by the camera makes the lines scroll with the world.
        int y = (actorCamera.posY >> 8) % 8;
        offGraphics.setClip(0, 0, screenWidth, screenHeight);

        if (abs(scanlineValue) == 1) {
            for (; y < screenHeight + 0; y += 8) {
                offGraphics.setColor(0x8d302f);
                offGraphics.drawLine(0, y, 0 + screenWidth, y);
            }
        } else if (abs(scanlineValue) == 2) {
            for (; y < screenHeight + 0; y += 4) {
                offGraphics.setColor(0x751d5b);
                offGraphics.drawLine(0, y, 0 + screenWidth, y);
            }
        } else if (abs(scanlineValue) == 3) {
            for (; y < screenHeight + 0; y += 2) {
                offGraphics.setColor(0x751d5b);
                offGraphics.drawLine(0, y, 0 + screenWidth, y);
            }
        } else if (abs(scanlineValue) == 4) {
            for (; y < screenHeight + 0; y += 2) {
                offGraphics.setColor(0x902c44);
                offGraphics.drawLine(0, y, 0 + screenWidth, y);
            }
        } else if (scanlineValue > 4) {
            for (; y < screenHeight + 0; y += 2) {
                offGraphics.setColor(0xd14f03);
                offGraphics.drawLine(0, y, 0 + screenWidth, y);
            }
        }

        // while frozen, the characters are drawn over the scanlines
        if (Actor.freezeFlag) {
            // Only priorities 1 and 2 are redrawn over the scanlines.
            for (int i = 1; i <= 2; i++) {
                for (int j = 0; j < bugs1; j++) {
                    Actor a = bugs[j];

                    if (a.priority == i && ((a.flags & 0x80000000) != 0 || a.testFlag(4))
                            && (a.functionID == 18954
                            || a.functionID == 19211
                            || a.functionID == 19224
                            || a.functionID == 1042
                            || a.functionID == 7
                            || a.functionID == 8)) {
                        a.draw(offGraphics);
                    }
                }
            }
        }

        // A negative value fades on its own: -4 draws every 2 pixels, then -3, then -2 every 4,
        // then -1 every 8, and reaching 0 forces a full HUD redraw. Positive values keep rising
        // and stay on the last style.
        scanlineValue++;

        if (scanlineValue == 0) {
            needToDrawMask = -1;
        }
    }

    /**
     * Persists settings and progress in the first record of record store "DIEH"; write=false loads
     * them back. Any exception is swallowed, so a failed load leaves the current field values
     * untouched.
     */
    private static void loadRMS(boolean write) {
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
                data[3] = (byte) (GameCanvas.helpShown ? 1 : 0);
                int offset = writeInt(data, 4, 0);
                // Values are cast to byte here and read back with & 0xFF, so only 0..255 survive
                // the round trip.
                data[offset++] = (byte) GameCanvas.levelID;
                data[offset++] = (byte) GameCanvas.stageID;
                data[offset++] = (byte) GameCanvas.gameMode;
                data[offset++] = (byte) GameCanvas.rank;

                // Only the first 13 of the 14 highScores and characterData entries are stored.
                for (int i = 0; i < 13; i++) {
                    offset = writeInt(data, offset, highScores[i]);
                }

                for (int i = 0; i < 13; i++) {
                    data[offset++] = characterData[i];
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
                    GameCanvas.helpShown = data[offset++] != 0;
                    offset += 4;
                    GameCanvas.levelID = (data[offset++] & 0xFF);
                    GameCanvas.stageID = (data[offset++] & 0xFF);
                    GameCanvas.gameMode = (data[offset++] & 0xFF);
                    GameCanvas.rank = (data[offset++] & 0xFF);
                    // stageModes has 13 entries, so a stored stageID outside 0..12 throws here and
                    // the rest of the load is skipped.
                    GameCanvas.modeID = stageModes[GameCanvas.stageID];

                    for (int i = 0; i < 13; i++) {
                        highScores[i] = readInt(data, offset);
                        offset += 4;
                    }

                    for (int i = 0; i < 13; i++) {
                        characterData[i] = data[offset++];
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
}
