/*
 * Checks the Sprite loader, bounding boxes, frame drawing and bitmap-font text by building sprite
 * bytes in memory with Data, loading them and comparing fillBounds results or the drawRegion calls
 * that Rec records. Boxes come back in units of 1/256 pixel, while drawn positions are whole
 * pixels. Sprite keeps its text windows and character map in statics, so font() sets charMap
 * before loading and clearStatics resets all of them after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class SpriteTest {
    /** Writes the layout documented in Sprite.java. */
    static class Data {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Data b(int... v) { for (int x : v) out.write(x); return this; }
        /**
         * Shorts go out little-endian; x >> 8 & 255 keeps negative offsets such as -6 as 16-bit
         * two's complement.
         */
        Data s(int... v) { for (int x : v) b(x & 255, x >> 8 & 255); return this; }
        Sprite load() { Sprite sp = new Sprite(); sp.load(out.toByteArray(), 0); return sp; }
    }

    /** Records every module drawn: {x, y, transform, width}. */
    static class Rec extends Graphics {
        final List<int[]> draws = new ArrayList<>();
        /**
         * Only drawRegion is overridden, so each module or glyph adds exactly one entry and every
         * other Graphics call is ignored.
         */
        @Override public void drawRegion(Image im, int sx, int sy, int w, int h, int tr, int x, int y, int anchor) {
            draws.add(new int[] {x, y, tr, w});
        }
    }

    @BeforeClass public static void device() {
        // The device is global to DeviceFactory, so an existing one is reused; the proxy answers
        // getDeviceDisplay and returns null for every other method.
        if (DeviceFactory.getDevice() != null) return;
        // Just enough device for Image.createRGBImage: a colour display with black on white skips its grey filter.
        J2SEDeviceDisplay dd = new J2SEDeviceDisplay(null);
        dd.setIsColor(true);
        dd.setBackgroundColor(new Color(0xFFFFFF));
        dd.setForegroundColor(new Color(0));
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(SpriteTest.class.getClassLoader(),
                new Class<?>[] {Device.class}, (p, m, a) -> m.getName().equals("getDeviceDisplay") ? dd : null));
    }

    @After public void clearStatics() {
        // These statics outlive a test; without the reset, a window set in one test would cut the
        // text in the next.
        Sprite.measureStart = Sprite.measureEnd = Sprite.revealStart = Sprite.revealEnd = -1;
        Sprite.charMap = null;
    }

    /** m0 4x6, m1 2x3; frame 0 = m0 at (-2,-6) + m1 at (3,1); anim 0 = frame 0, time 7, (10,-3). */
    static Sprite actor() {
        return new Data().s(2, 4, 6).b(1, 1).s(2, 3).b(1, 1)
                .s(1).b(2).s(0, -2, -6).b(0).s(1, 3, 1).b(0)
                .s(1).b(1, 0, 7, 10, -3, 0)
                .b(1).s(2).s(0, 0, -1, -1).load();
    }

    @Test public void frameBoxFlipsMirrorAroundOrigin() {
        Sprite sp = actor();
        int[] rc = new int[4];
        sp.fillBounds(rc, 0, 0, 0, 0, 0, 0);
        // Modules span x -2..5 and y -6..4, so at 256 per pixel the box is -512, -1536, 1280,
        // 1024.
        assertArrayEquals(new int[] {-512, -1536, 1280, 1024}, rc);
        sp.fillBounds(rc, 0, 0, 0, 1, 0, 0);
        // Flag 1 mirrors x about the origin: -2..5 becomes -5..2.
        assertArrayEquals(new int[] {-1280, -1536, 512, 1024}, rc);
        sp.fillBounds(rc, 0, 100, 50, 0x82000002, 0, 0);
        assertArrayEquals(new int[] {-412, -974, 1380, 1586}, rc);
        sp.fillBounds(rc, 1, 10, 20);
        // Module 1 alone: 2x3 px gives 512 by 768 added to the raw position (10, 20).
        assertArrayEquals(new int[] {10, 20, 522, 788}, rc);
    }

    @Test public void aframeBoxAddsMirroredOffset() {
        Sprite sp = actor();
        int[] rc = new int[4];
        sp.fillBounds(rc, 0, 0, 100, 50, 0, 0, 0);
        // The animation offset (10,-3) adds 2560 and -768: -512+2560+100 = 2148 and -1536-768+50 =
        // -2254.
        assertArrayEquals(new int[] {2148, -2254, 3940, 306}, rc);
        sp.fillBounds(rc, 0, 0, 100, 50, 3, 0, 0);
        // Flag 3 flips both axes, the offset included: x becomes -(1280+2560)+100 = -3740.
        assertArrayEquals(new int[] {-3740, -206, -1948, 2354}, rc);
        assertEquals(7, sp.frameDuration(0, 0));
    }

    @Test public void flippedFrameDrawsMirroredModules() {
        Rec g = new Rec();
        actor().drawFrame(g, 0, 50, 50, 1, 0, 0);
        // Mirrored m0 covers x -2..2, drawn at 50-2 = 48 with transform 2 (mirror); m1 moves from
        // 3..5 to -5..-3, so it lands at 45.
        assertArrayEquals(new int[] {48, 44, 2, 4}, g.draws.get(0));
        assertArrayEquals(new int[] {45, 51, 2, 2}, g.draws.get(1));
    }

    /** 'a' = 5 px glyph, 'b' = 3 px, 8 high; line spacing 2, space 4, gap 1: a=6, b=4, ' '=4. */
    static Sprite font() {
        byte[] map = new byte[256];
        java.util.Arrays.fill(map, (byte) -1);
        map['a'] = 0;
        map['b'] = 1;
        Sprite.charMap = map;
        Sprite f = new Data().s(2, 5, 8).b(1, 1).s(3, 8).b(1, 1).s(0).s(0).b(1).s(2).s(0, 0, -1, -1)
                .b(2, 4, 1).load();
        f.init();
        return f;
    }

    @Test public void measureCountsWindow() {
        Sprite f = font();
        f.measure("ab a");
        // Advances are a 6 + b 4 + space 4 + a 6 = 20.
        assertEquals(20, Sprite.measuredWidth);
        Sprite.measureStart = 1;
        Sprite.measureEnd = 3;
        f.measure("ab a");
        // measureEnd is exclusive: indexes 1 and 2 ("b ") give 4 + 4 = 8.
        assertEquals(8, Sprite.measuredWidth);
    }

    @Test public void wrapBreaksAtSpacesAndNewlines() {
        Sprite f = font();
        Rec g = new Rec();
        f.drawString(g, "aa bb aa\nb", 0, 0, 14, Graphics.TOP | Graphics.LEFT);
        // "aa bb" would need 24 > 14, so lines are "aa", "bb", "aa", "b"; the widest, 12, is
        // reported.
        assertEquals(12, Sprite.measuredWidth);
        // Lines step by glyph height 8 plus spacing 2, and spaces draw nothing, hence 7 draws.
        int[][] expect = {{0, 0}, {6, 0}, {0, 10}, {4, 10}, {0, 20}, {6, 20}, {0, 30}};
        assertEquals(expect.length, g.draws.size());
        for (int i = 0; i < expect.length; i++) {
            assertEquals(expect[i][0], g.draws.get(i)[0]);
            assertEquals(expect[i][1], g.draws.get(i)[1]);
        }
    }

    @Test public void blockAnchorsBottomRightPerLine() {
        Rec g = new Rec();
        font().drawString(g, "ab\nb", 100, 100, Graphics.BOTTOM | Graphics.RIGHT);
        assertEquals(10, Sprite.measuredWidth);
        // Block height is 2·10 − 2 = 18, so the top is 100-18 = 82; "ab" is 10 wide, so it starts
        // at 90.
        assertArrayEquals(new int[] {90, 82}, new int[] {g.draws.get(0)[0], g.draws.get(0)[1]});
        // Each line is right-aligned on its own width: "b" is 4 wide, so x = 96.
        assertArrayEquals(new int[] {96, 92}, new int[] {g.draws.get(2)[0], g.draws.get(2)[1]});
    }

    @Test public void revealWindowDrawsOnlyItsChars() {
        Sprite.revealStart = 0;
        Sprite.revealEnd = 4;
        Rec g = new Rec();
        font().drawString(g, "aa bb aa", 0, 0, 14, Graphics.TOP | Graphics.LEFT);
        // Indexes 0..3 ("aa b") count the space but draw only a, a, b; the b wraps to the second
        // line at y 10.
        assertEquals(3, g.draws.size());
        assertEquals(10, g.draws.get(2)[1]);
    }
}
