/*
 * MIDlet entry point: the first startApp builds the GameCanvas and later starts only refresh its
 * screen, while pause and destroy call GameCanvas's static hooks.
 */
import javax.microedition.midlet.MIDlet;

public final class GloftDIEH extends MIDlet {
    public static GloftDIEH instance;
    private GameCanvas canvas;

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            canvas.refreshScreen();
        }
    }

    protected void pauseApp() {
        GameCanvas.markPaused();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();
        notifyDestroyed();
    }
}
