import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite and bitmap font: modules (indexed-colour pictures), frames (modules placed around an
 * origin), animations (timed frames with offsets) and palettes. A font is a sprite whose glyphs
 * are its modules.
 *
 * Binary layout read by load(data, off). Little-endian; u8/s8 = 1 byte, u16/s16 = 2 bytes,
 * u32 = 4 bytes, s = signed. Reading past the end gives 0, so a null or short entry loads as an
 * empty sprite (and the optional font block may be left out).
 *
 *   u16 moduleCount
 *     per module: u16 w, u16 h, u8 fmt, pixels
 *       fmt 0: w*h u8 colour indices (< colourCount), row by row from the top-left
 *       fmt 1: one u8 colour index filling the whole w*h box
 *   u16 frameCount
 *     per frame:  u8 n, then n parts of 7 bytes: u16 module, s16 x, s16 y, u8 flags
 *       (x, y = top-left of the module relative to the frame origin; parts draw in list order)
 *   u16 animCount
 *     per anim:   u8 n, then n aframes of 5 bytes: u8 frame, u8 time, s8 dx, s8 dy, u8 flags
 *       (kept as they are in aframeData; time 0 = hold; dx, dy move the frame from the origin)
 *   u8 paletteCount, u16 colourCount
 *     paletteCount * colourCount u32 colours 0xAARRGGBB (alpha honoured; 0x00000000 = clear)
 *   font block (optional): s8 lineSpacing, u8 spacing[0], s8 spacing[1]
 *
 * Flags everywhere: bit 0 flips X, bit 1 flips Y, other bits are ignored. A part's flags, an
 * aframe's flags and the caller's flags combine by XOR. A flip mirrors around the origin: a box
 * [l, r) becomes [-r, -l). Boxes (fillBounds) are {left, top, right, bottom} with right/bottom
 * exclusive, in 1/256 px (offsets << 8, as the actors' fixed-point positions) added to the x, y
 * passed in. hx, hy are ignored (callers pass 0).
 *
 * Palette: `palette` selects one; -1 or a number the sprite lacks means palette 0. Module images
 * are built per palette on first use while the pixels exist (release() drops them).
 *
 * Text: char code c -> glyph module charMap[c] & 255 (bound by init(); without a map the
 * char code itself). A code past the map or a glyph number >= moduleCount has no glyph: it draws
 * nothing and advances spacing[0] (the space width). A glyph advances its module width
 * (moduleWidths[g]) + spacing[1]; '\n' advances 0. Line pitch = moduleHeights[0] (height of module 0)
 * + lineSpacing. Widths add up: width(a + b) = width(a) + width(b). Glyphs hang from the line
 * top. drawString/6 wraps at width: a line that would grow past it breaks at its last space
 * (the space is dropped) or after its last '-'; a longer word stays whole. Both drawString
 * variants break at '\n', place the block by the vertical anchor and each line by the
 * horizontal one, draw only chars with index in [revealStart, revealEnd) (-1 = open end) and
 * set measuredWidth to the widest line. measure(s) ignores the reveal window and uses
 * s[measureStart, measureEnd) (-1 = open end); drawString ignores measureStart/End.
 */
public class Sprite {
    public static int measuredWidth, measureStart = -1, measureEnd = -1, revealStart = -1, revealEnd = -1;
    public static byte[] charMap;
    public static int[] loadFlags = new int[1];

    public int palette;
    public int[][] palettes;
    public short[] frameCounts, sequenceStart;
    public byte[] aframeData;
    public int lineSpacing;
    // spacing = {space width, glyph gap}
    public int[] moduleHeights, spacing, moduleWidths;

    private int[] frameStart;   // first part of frame f; frameStart[f + 1] ends it
    private int[] parts;        // 4 ints per part: module, x, y, flags
    private byte[][] pixels;
    private Image[][] cache;    // [palette][module]
    private byte[] map;

    private byte[] data;
    private int pos;

    /**
     * Past the end every read yields 0, so a null or short entry loads as zero counts instead of
     * throwing.
     */
    private int u8() {
        return pos < data.length ? data[pos++] & 255 : 0;
    }

    private int u16() {
        // Low byte first: bytes 0x34, 0x12 give 0x1234.
        return u8() | u8() << 8;
    }

    public void load(byte[] d, int off) {
        data = d == null ? new byte[0] : d;
        pos = off;
        int n = u16();
        moduleWidths = new int[n];
        moduleHeights = new int[n];
        pixels = new byte[n][];
        for (int m = 0; m < n; m++) {
            moduleWidths[m] = u16();
            moduleHeights[m] = u16();
            // Format 1 keeps a single byte; image() spots it because the array is shorter than
            // w*h, and repeats that index over the whole box.
            byte[] p = pixels[m] = new byte[u8() == 1 ? 1 : moduleWidths[m] * moduleHeights[m]];
            for (int i = 0; i < p.length; i++) p[i] = (byte) u8();
        }
        n = u16();
        frameStart = new int[n + 1];
        // Two passes over the frames: the first reads only each part count, to size parts, and
        // skips the 7-byte parts; pos then rewinds to start.
        int start = pos;
        for (int f = 0; f < n; f++) {
            int c = u8();
            // Running sum, so frame f owns parts [frameStart[f], frameStart[f + 1]); counts 2 and
            // 3 give {0, 2, 5}.
            frameStart[f + 1] = frameStart[f] + c;
            pos += c * 7;
        }
        parts = new int[frameStart[n] * 4];
        pos = start;
        for (int f = 0, k = 0; f < n; f++) {
            u8();
            for (; k < frameStart[f + 1] * 4; k += 4) {
                parts[k] = u16();
                // The short cast sign-extends the s16 offsets: 0xFFFE becomes -2.
                parts[k + 1] = (short) u16();
                parts[k + 2] = (short) u16();
                parts[k + 3] = u8();
            }
        }
        n = u16();
        frameCounts = new short[n];
        sequenceStart = new short[n];
        start = pos;
        int k = 0;
        for (int a = 0; a < n; a++) {
            frameCounts[a] = (short) u8();
            // Index of the anim's first aframe; aframe af of anim a sits at byte (sequenceStart[a]
            // + af) * 5.
            sequenceStart[a] = (short) k;
            k += frameCounts[a];
            pos += frameCounts[a] * 5;
        }
        aframeData = new byte[k * 5];
        pos = start;
        for (int a = 0, i = 0; a < n; a++) {
            u8();
            for (int j = frameCounts[a] * 5; j > 0; j--) aframeData[i++] = (byte) u8();
        }
        n = u8();
        int colours = u16();
        palettes = new int[n][colours];
        // Each u32 colour is read as two u16 halves, low half first.
        for (int p = 0; p < n; p++)
            for (int c = 0; c < colours; c++) palettes[p][c] = u16() | u16() << 16;
        // One cache row per palette, one slot per module.
        cache = new Image[n][moduleWidths.length];
        // These casts sign-extend lineSpacing and the glyph gap; the space width stays unsigned.
        lineSpacing = (byte) u8();
        spacing = new int[] {u8(), (byte) u8()};
        data = null;
    }

    public void loadPart(int part, byte[] d) {
    }

    public void init() {
        map = charMap;
    }

    private int pal() {
        return palette < 0 || palette >= palettes.length ? 0 : palette;
    }

    private Image image(int pal, int m) {
        // Covers a sprite with no palettes, where pal() still returns 0.
        if (pal >= palettes.length) return null;
        Image im = cache[pal][m];
        int w = moduleWidths[m], h = moduleHeights[m], n = w * h;
        // Images are built only while pixels are held and only for modules with a non-zero area;
        // after release() only images already cached can draw.
        if (im == null && pixels != null && n > 0) {
            byte[] p = pixels[m];
            int[] argb = new int[n];
            for (int i = 0; i < n; i++) argb[i] = palettes[pal][p[p.length < n ? 0 : i] & 255];
            // processAlpha is true, so each colour keeps its alpha and 0x00000000 draws nothing.
            im = cache[pal][m] = Image.createRGBImage(argb, w, h, true);
        }
        return im;
    }

    // Builds the images of modules m1..m2 (-1 = last) for palette pal, or shares copyPal's.
    public void buildImages(int pal, int m1, int m2, int copyPal) {
        if (m2 < 0 || m2 >= moduleWidths.length) m2 = moduleWidths.length - 1;
        // With copyPal >= 0 the slot holds the same Image as copyPal's row; reset() of one row
        // nulls only that row's slots.
        for (int m = m1; m <= m2; m++) cache[pal][m] = image(copyPal >= 0 ? copyPal : pal, m);
    }

    public void release() {
        pixels = null;
    }

    // Frees the images of modules m1..m2 (-1 = last) of palette pal (-1 = all palettes).
    public void reset(int pal, int m1, int m2) {
        if (m2 < 0 || m2 >= moduleWidths.length) m2 = moduleWidths.length - 1;
        for (int p = 0; p < cache.length; p++)
            if (pal < 0 || p == pal)
                for (int m = m1; m <= m2; m++) cache[p][m] = null;
    }

    public void reset() {
    }

    public void setPalette(int p) {
        palette = p;
    }

    public Image getImage(int m) {
        return image(pal(), m);
    }

    public void drawTile(Graphics g, int m, int x, int y, int fl) {
        Image im = image(pal(), m);
        // flip X = TRANS_MIRROR (2), flip Y = TRANS_MIRROR_ROT180 (1), both = TRANS_ROT180 (3)
        if (im != null) g.drawRegion(im, 0, 0, moduleWidths[m], moduleHeights[m], (fl & 1) << 1 | (fl & 2) >> 1, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(Graphics g, int f, int x, int y, int fl, int hx, int hy) {
        for (int k = frameStart[f]; k < frameStart[f + 1]; k++) {
            int m = parts[k * 4], px = parts[k * 4 + 1], py = parts[k * 4 + 2];
            // Mirror around the origin: a part at px = 3, 10 wide, spans [3, 13) and moves to
            // [-13, -3).
            if ((fl & 1) != 0) px = -px - moduleWidths[m];
            if ((fl & 2) != 0) py = -py - moduleHeights[m];
            drawTile(g, m, x + px, y + py, fl ^ parts[k * 4 + 3]);
        }
    }

    public void drawFrame(Graphics g, int a, int af, int x, int y, int fl, int hx, int hy) {
        int r = (sequenceStart[a] + af) * 5;
        // The aframe offset is mirrored by the caller's flags before the aframe's own flags join
        // by XOR.
        drawFrame(g, aframeData[r] & 255, x + ((fl & 1) != 0 ? -aframeData[r + 2] : aframeData[r + 2]),
                y + ((fl & 2) != 0 ? -aframeData[r + 3] : aframeData[r + 3]), fl ^ aframeData[r + 4], hx, hy);
    }

    public int getFrameCount(int a) {
        return frameCounts[a];
    }

    public int frameDuration(int a, int af) {
        return aframeData[(sequenceStart[a] + af) * 5 + 1] & 255;
    }

    public void fillBounds(int[] rc, int a, int af, int x, int y, int fl, int hx, int hy) {
        int r = (sequenceStart[a] + af) * 5;
        // Offsets are scaled by 256 into the 1/256 px units of x and y.
        fillBounds(rc, aframeData[r] & 255, x + ((fl & 1) != 0 ? -aframeData[r + 2] : aframeData[r + 2]) * 256,
                y + ((fl & 2) != 0 ? -aframeData[r + 3] : aframeData[r + 3]) * 256, fl ^ aframeData[r + 4], hx, hy);
    }

    public void fillBounds(int[] rc, int f, int x, int y, int fl, int hx, int hy) {
        int l = 0, t = 0, rt = 0, b = 0;
        for (int k = frameStart[f]; k < frameStart[f + 1]; k++) {
            int m = parts[k * 4], px = parts[k * 4 + 1], py = parts[k * 4 + 2];
            // The first part seeds the box; a frame with no parts gives {x, y, x, y}.
            if (k == frameStart[f] || px < l) l = px;
            if (k == frameStart[f] || py < t) t = py;
            if (k == frameStart[f] || px + moduleWidths[m] > rt) rt = px + moduleWidths[m];
            if (k == frameStart[f] || py + moduleHeights[m] > b) b = py + moduleHeights[m];
        }
        // A flip turns [l, r) into [-r, -l): l = -5, r = 10 becomes [-10, 5).
        rc[0] = x + ((fl & 1) != 0 ? -rt : l) * 256;
        rc[1] = y + ((fl & 2) != 0 ? -b : t) * 256;
        rc[2] = x + ((fl & 1) != 0 ? -l : rt) * 256;
        rc[3] = y + ((fl & 2) != 0 ? -t : b) * 256;
    }

    public void fillBounds(int[] rc, int m, int x, int y) {
        rc[0] = x;
        rc[1] = y;
        rc[2] = x + moduleWidths[m] * 256;
        rc[3] = y + moduleHeights[m] * 256;
    }

    // Glyph module of c, or -1 when c has none.
    private int glyph(char c) {
        int gl = map == null ? c : c < map.length ? map[c] & 255 : 255;
        return gl < moduleWidths.length ? gl : -1;
    }

    private int advance(char c) {
        int gl = glyph(c);
        // '\n' is tested first, so it advances 0 even if the map gives it a glyph.
        return c == '\n' ? 0 : gl < 0 ? spacing[0] : moduleWidths[gl] + spacing[1];
    }

    private int width(String s, int a, int b) {
        int w = 0;
        while (a < b) w += advance(s.charAt(a++));
        return w;
    }

    public void measure(String s) {
        measuredWidth = width(s, measureStart < 0 ? 0 : measureStart, measureEnd < 0 ? s.length() : measureEnd);
    }

    // Splits s into lines: '\n' always breaks; with width > 0 a line that grows past width
    // breaks at its last space (dropped) or after its last '-'; a word wider than width stays
    // whole. Writes start/end of line i to out[2i], out[2i+1] if out != null; returns the count.
    private int split(String s, int width, int[] out) {
        int n = 0, start = 0, len = s.length();
        while (true) {
            // w is the width so far, cut the end of this line if it wraps, next the start of the
            // following line.
            int i = start, w = 0, cut = -1, next = -1;
            for (; i < len; i++) {
                char c = s.charAt(i);
                if (c == '\n') break;
                if (c == ' ') {
                    // A break at a space ends the line before it and starts the next one after it,
                    // so the space is dropped.
                    cut = i;
                    next = i + 1;
                }
                w += advance(c);
                // Breaks only once a cut lies past the line start, so a first word wider than
                // width has no cut and stays whole.
                if (width > 0 && w > width && cut > start) break;
                // Set after the width test, so the hyphen stays at the end of the line it closes.
                if (c == '-') cut = next = i + 1;
            }
            // wrapped means the scan stopped on width, not on '\n' or the end of s.
            boolean wrapped = i < len && s.charAt(i) != '\n';
            if (out != null) {
                out[n * 2] = start;
                out[n * 2 + 1] = wrapped ? cut : i;
            }
            n++;
            // A line that did not wrap continues after its '\n'; at the end of s, next exceeds
            // len.
            if (!wrapped) next = i + 1;
            // An empty string yields one empty line and a trailing '\n' a final empty line; a wrap
            // with nothing after it adds no line.
            if (next > len || wrapped && next == len) return n;
            start = next;
        }
    }

    // Draws s as a block of lines (wrapped to width if width > 0). The vertical anchor places
    // the block, the horizontal one each line. Only chars inside [revealStart, revealEnd) draw
    // (-1 = open end); measuredWidth = widest line.
    private void block(Graphics g, String s, int x, int y, int width, int anchor) {
        // split runs twice: once to count the lines and size ln, then to fill it.
        int[] ln = new int[split(s, width, null) * 2];
        int n = split(s, width, ln), pitch = moduleHeights[0] + lineSpacing;
        int lo = revealStart < 0 ? 0 : revealStart, hi = revealEnd < 0 ? s.length() : revealEnd;
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= n * pitch - lineSpacing;
        else if ((anchor & Graphics.VCENTER) != 0) y -= (n * pitch - lineSpacing) >> 1;
        measuredWidth = 0;
        for (int i = 0; i < n; i++, y += pitch) {
            int a = ln[i * 2], b = ln[i * 2 + 1], w = width(s, a, b), lx = x;
            if (w > measuredWidth) measuredWidth = w;
            if ((anchor & Graphics.RIGHT) != 0) lx -= w;
            else if ((anchor & Graphics.HCENTER) != 0) lx -= w >> 1;
            for (; a < b; a++) {
                char c = s.charAt(a);
                // Hidden chars still advance, so widening the reveal window never shifts text
                // already shown.
                if (glyph(c) >= 0 && a >= lo && a < hi) drawTile(g, glyph(c), lx, y, 0);
                lx += advance(c);
            }
        }
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        block(g, s, x, y, 0, anchor);
    }

    public void drawString(Graphics g, String s, int x, int y, int w, int anchor) {
        block(g, s, x, y, w, anchor);
    }
}
