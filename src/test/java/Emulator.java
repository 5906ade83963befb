import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Brings MicroEmulator's headless device up in this JVM, as its Headless launcher does, starts
 * the MIDlet in the emulator's own class loader and reads the game's static state by name.
 */
final class Emulator {
    /**
     * Key codes as the game receives them, kept negative and apart from character keys such as '1'
     * (49).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Class<?> canvas;

    /**
     * Boots once per JVM: later calls return at once, so every test class shares one device and
     * one MIDlet. After 30 s with no MIDlet it returns with canvas still null.
     */
    static synchronized void boot() throws Exception {
        if (canvas != null) {
            return;
        }
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "GloftDIEH"});
            }
        };
        // Daemon, so the emulator's thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                // Loaded through the MIDlet's own loader; the GameCanvas on the test class path is
                // a separate class with separate statics.
                canvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
            }
        }
    }

    /**
     * Once the MIDlet has ended (the emulator shows its launcher), starts it again as a new program:
     * the emulator loads it in a fresh class loader, so its statics start anew, and keeps its
     * record stores.
     */
    static synchronized void restart() throws Exception {
        Object old = canvas.getClassLoader();
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the MIDlet of the old loader to be replaced, then starts anew
        // either way.
        while (MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == old && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        canvas = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
    }

    static Class<?> type(String name) throws Exception {
        return canvas.getClassLoader().loadClass(name);
    }

    static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int get(String name) throws Exception {
        return field("GameCanvas", name).getInt(null);
    }

    static Object obj(String name) throws Exception {
        return field("GameCanvas", name).get(null);
    }

    static void set(String name, int value) throws Exception {
        field("GameCanvas", name).setInt(null, value);
    }

    static int state() throws Exception {
        return get("screenState");
    }

    /** Waits until the screen state is s; returns false after ms. */
    static boolean await(int s, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != s) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * Wall time, not a frame count: a frame is taken as 90 ms, so frames(12) sleeps 1080 ms.
     */
    static void frames(int n) throws InterruptedException {
        Thread.sleep(90L * n);
    }

    /** Presses and releases a key the way the device does, holding it for two frames. */
    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        frames(2);
        display.keyReleased(key);
        frames(1);
    }
}
