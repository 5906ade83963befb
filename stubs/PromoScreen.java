/*
 * Stand-in for the maker's "more games" offer screen (an ad service, not rebuilt).
 * It shows the title it was opened with; the right soft key leaves; fire takes the offer,
 * which is the suite's own MIDlet-Info-URL where the manifest has one, and nothing otherwise.
 */
import javax.microedition.lcdui.Graphics;

public final class PromoScreen {
    public static boolean enabled;
    public static int state = -1;
    public static String pendingUrl;
    private static String title;

    public static void init() {
        state = -1;
    }

    public static void open(String t) {
        title = t;
        state = 0;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth() + g.getClipX(), g.getClipHeight() + g.getClipY());
        g.setColor(0xFFFFFF);
        if (title != null) {
            g.drawString(title, GameCanvas.screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static boolean handleKey(int action) {
        if (action == 25) {
            pendingUrl = GloftDIEH.instance.getAppProperty("MIDlet-Info-URL");
        }
        if (action == 26 || pendingUrl != null) {
            state = -1;
            return true;
        }
        return false;
    }
}
