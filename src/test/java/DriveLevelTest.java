import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The driving levels 3, 4, 8 (player kind 100) and the chase level 11 (player kind 123). The
 * first level is entered from the main menu (Continue, then its briefing); later ones straight
 * from where the previous test left off, as the briefing enters a level (state 15).
 */
public class DriveLevelTest {
    /**
     * Boots once per class: every test shares the running game, and play() starts from wherever
     * the previous test left it.
     */
    @BeforeClass
    public static void up() throws Exception {
        Emulator.boot();
        // Start-up: the sound question (menu 7) and the title screen (41) take FIRE. A saved game
        // with every level unlocked shows Continue (row 1) in the main menu.
        long end = System.currentTimeMillis() + 60000;
        // Runs until the main menu (state 6, menu 0) shows or 60 s pass.
        while (!(Emulator.state() == 6 && Emulator.get("currentMenuId") == 0) && System.currentTimeMillis() < end) {
            if (Emulator.state() == 6 && Emulator.get("currentMenuId") == 7 || Emulator.state() == 41) {
                // Unlocking every level before each FIRE makes the main menu offer Continue in row
                // 1.
                Emulator.set("unlockedLevels", 13);
                Emulator.frames(12);
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(20);
        }
        Emulator.frames(8);
        assertTrue(Emulator.await(6, 10000));
        assertEquals(0, Emulator.get("currentMenuId"));
    }

    /**
     * Reads a static Actor field by name; null while it is unset.
     */
    static Object actor(String staticName) throws Exception {
        Field f = Emulator.type("Actor").getDeclaredField(staticName);
        f.setAccessible(true);
        return f.get(null);
    }

    static int field(Object actor, String name) throws Exception {
        Field f = Emulator.type("Actor").getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(actor);
    }

    static int player(String name) throws Exception {
        return field(Emulator.obj("player"), name);
    }

    /**
     * A raw press or release, so a key stays held across frames until it is released.
     */
    static void key(int code, boolean down) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (down) {
            d.keyPressed(code);
        } else {
            d.keyReleased(code);
        }
    }

    /** Waits until the game takes keys again (screen changes lock them for two frames). */
    static void keysFree() throws Exception {
        // No timeout: this waits until the lock runs down.
        while (Emulator.get("inputLockTicks") > 0) {
            Thread.sleep(10);
        }
    }

    static void press(int code) throws Exception {
        keysFree();
        Emulator.press(code);
    }

    /** Moves the menu cursor to row r and selects it. */
    static void choose(int row) throws Exception {
        // At most 12 steps; the assert then catches a cursor that never reached the row.
        for (int i = 0; i < 12 && Emulator.get("cursorIndex") != row; i++) {
            press(Emulator.get("cursorIndex") < row ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals(row, Emulator.get("cursorIndex"));
        press(Emulator.FIRE);
    }

    /** Waits until state s has run a few frames (results reload their font first, state 37). */
    static boolean settle(int s, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Needs more than 2 frames in state s, not just entry into it.
        while (!(Emulator.state() == s && Emulator.get("screenFrames") > 2)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Level L loaded (15), its intro text (29) read; returns in play (16). */
    static void play(int level) throws Exception {
        // From the main menu the level is reached through Continue and its briefing; otherwise
        // state 15 is set directly with the level's category type, as the briefing does.
        if (Emulator.state() == 6 && Emulator.get("currentMenuId") == 0) {
            Emulator.set("categoryIndex", level);
            choose(1);
            assertTrue("briefing", Emulator.await(33, 2000));
            assertEquals(level, Emulator.get("highlightLevel"));
            Emulator.frames(2);
            press(Emulator.FIRE);
        } else {
            Emulator.set("categoryIndex", level);
            Emulator.set("categoryType", ((int[]) Emulator.obj("categoryTable"))[level]);
            Emulator.set("screenFrames", 0);
            Emulator.set("screenState", 15);
        }
        assertTrue("intro text", Emulator.await(29, 15000));
        assertEquals(level, Emulator.get("categoryIndex"));
        // Up to 10 FIRE presses page through the intro text.
        for (int i = 0; i < 10 && Emulator.state() == 29; i++) {
            press(Emulator.FIRE);
        }
        assertEquals(16, Emulator.state());
        keysFree();
        Emulator.frames(1);
    }

    /** Waits until the player is in the given state; false after ms. */
    static boolean awaitPlayer(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (player("state") != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Runs the chase clock out: the 15 s count starts with the chase; it is moved on by 14.5 s. */
    static void runClockOut() throws Exception {
        Field init = Emulator.type("Actor").getDeclaredField("initialized");
        init.setAccessible(true);
        long end = System.currentTimeMillis() + 3000;
        // The clock is moved only after the chase has initialized; waits up to 3 s.
        while (!init.getBoolean(null) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("the chase clock runs", init.getBoolean(null));
        Field start = Emulator.field("GameCanvas", "startTime");
        // Moving the start back 14.5 s leaves 0.5 s of the 15 s count.
        start.setLong(null, start.getLong(null) - 14500);
    }

    @Test
    public void drivingLevelLoadsAndDrives() throws Exception {
        play(3);
        assertEquals(100, player("kind"));
        int x0 = player("posX");
        int y0 = player("posY");
        key(Emulator.RIGHT, true);
        Emulator.frames(2);
        assertEquals("steers right", 3, player("dir"));
        key(Emulator.RIGHT, false);
        Emulator.frames(1);
        assertTrue(player("posX") > x0);
        // 20 << 8 is 20 px in the 1/256 px units of positions.
        assertTrue("drives up the road", player("posY") < y0 - (20 << 8));
        int speed = player("speed");
        key(Emulator.DOWN, true);
        Emulator.frames(2);
        key(Emulator.DOWN, false);
        assertTrue("brakes", player("speed") < speed);
    }

    @Test
    public void shootingATargetCounts() throws Exception {
        play(8);
        assertEquals("three targets", 3, Emulator.get("attemptCount"));
        long end = System.currentTimeMillis() + 5000;
        while (actor("shootTarget") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Object target = actor("shootTarget");
        assertNotNull("a target ahead", target);
        int shots = Emulator.get("correctCount");
        press(Emulator.FIRE);
        assertEquals(shots + 1, Emulator.get("correctCount"));
        assertTrue("the target is hit", field(target, "state") != 0);
    }

    @Test
    public void finishingShowsResultsThenNextBriefing() throws Exception {
        play(4);
        assertTrue("the end of the road finishes the level", Emulator.await(19, 20000));
        // Finishing level 4 moves categoryIndex on to 5 and stores the score at highScores[4].
        assertEquals(5, Emulator.get("categoryIndex"));
        assertTrue(Emulator.get("totalScore") > 0);
        assertEquals(Emulator.get("totalScore"), ((int[]) Emulator.obj("highScores"))[4]);
        assertTrue(settle(19, 10000));
        press(Emulator.FIRE);
        assertTrue("next level's briefing", Emulator.await(33, 3000));
        assertEquals(5, Emulator.get("highlightLevel"));
    }

    @Test
    public void chaseClockRunningOutKillsThePlayer() throws Exception {
        play(11);
        assertEquals(123, player("kind"));
        assertNotNull("the chased boss", actor("chaser"));
        runClockOut();
        assertEquals(0, player("state"));
        assertTrue("dies when the clock runs out", awaitPlayer(6, 2000));
        Emulator.frames(2);
        assertEquals(1, Emulator.get("playerDead"));
    }

    /**
     * Holds up (boost) and steers onto the boss's lane, as a player does, until the level ends; the
     * car drifts on after a steer, so it steers only while not already drifting that way.
     */
    @Test
    public void rammingTheBossSixTimesWinsTheChase() throws Exception {
        play(11);
        Object boss = actor("chaser");
        int held = 0;
        long end = System.currentTimeMillis() + 150000;
        while (Emulator.state() == 16 && field(boss, "health") > 0 && System.currentTimeMillis() < end) {
            // The subtraction binds before the shift, giving the gap in whole px.
            int dx = field(boss, "posX") - player("posX") >> 8;
            int vx = player("velX");
            // Steers toward the boss only while not already drifting that way, with a 4 px dead
            // zone; otherwise holds UP to boost.
            int want = dx > 4 && vx <= 0 ? Emulator.RIGHT : dx < -4 && vx >= 0 ? Emulator.LEFT : Emulator.UP;
            // Keys change only on a new choice, and the old key is released first, so one key is
            // held at a time.
            if (want != held) {
                if (held != 0) {
                    key(held, false);
                }
                key(want, true);
                held = want;
            }
            Thread.sleep(20);
        }
        key(held, false);
        assertTrue("six rams", field(boss, "health") <= 0);
        assertTrue("results", Emulator.await(19, 20000));
        assertEquals(12, Emulator.get("categoryIndex"));
        assertEquals(Emulator.get("totalScore"), ((int[]) Emulator.obj("highScores"))[11]);
    }

    /** Drives on at the boss's pace (no keys held) while the boss's thrown object flies in and lands. */
    @Test
    public void aThrownObjectFliesAtThePlayerAndHitsOnce() throws Exception {
        play(11);
        long end = System.currentTimeMillis() + 10000;
        Object made = FootLevelTest.find(126, -1);
        while (made == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            made = FootLevelTest.find(126, -1);
        }
        assertNotNull("the boss throws", made);
        int y0 = field(made, "posY");
        int gap = player("posY") - y0;
        int health = player("health");
        Emulator.frames(4);
        assertTrue("leaves where it is made", field(made, "posY") != y0);
        assertTrue("flies toward the player", player("posY") - field(made, "posY") < gap - (16 << 8));
        for (int i = 0; i < 30 && player("health") == health; i++) {
            Emulator.frames(1);
        }
        assertEquals("lands on the car", health - 10, player("health"));
        Emulator.frames(3);
        assertFalse("gone after the hit", Arrays.asList(FootLevelTest.actors()).contains(made));
        assertEquals(health - 10, player("health"));
    }

    /**
     * Once the first thrown object has landed, the dropper sweeps down the screen over the car held
     * in its lane (no keys held), as the boss starts it under 70 health, and its fire hits once.
     */
    @Test
    public void theDroppersSweepHitsTheCarOnce() throws Exception {
        play(11);
        long end = System.currentTimeMillis() + 10000;
        // Health starts at 100; waits for the first thrown object's 10-point hit.
        while (player("health") == 100 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals("the first thrown object lands", 90, player("health"));
        Object dropper = actor("dropperActor");
        // Starts the sweep directly by setting the dropper's state to 1.
        Emulator.type("Actor").getMethod("setState", int.class).invoke(dropper, 1);
        for (int i = 0; i < 40 && field(dropper, "state") == 1; i++) {
            Emulator.frames(1);
        }
        assertEquals("the sweep is over", 0, field(dropper, "state"));
        assertEquals("its fire hits the car once", 80, player("health"));
    }

    @Test
    public void retryAfterDeath() throws Exception {
        play(11);
        runClockOut();
        assertTrue(awaitPlayer(6, 2000));
        Emulator.frames(2);
        // The left soft key retries: the death is counted, and player and boss are back at full
        // health.
        press(Emulator.LEFT_SOFT);
        assertEquals(0, Emulator.get("playerDead"));
        assertEquals(1, Emulator.get("deathCount"));
        assertEquals(0, player("state"));
        assertEquals(100, player("health"));
        assertEquals(100, field(actor("chaser"), "health"));
        Emulator.frames(12);
        assertEquals("the clock starts again", 0, player("state"));
    }

    @Test
    public void pauseAndResume() throws Exception {
        play(3);
        // The right soft key pauses (state 17).
        press(Emulator.RIGHT_SOFT);
        assertEquals(17, Emulator.state());
        int y = player("posY");
        Emulator.frames(4);
        assertEquals("still while paused", y, player("posY"));
        press(Emulator.FIRE);
        assertEquals(16, Emulator.state());
        Emulator.frames(4);
        assertTrue("drives on", player("posY") < y);
    }

    @Test
    public void restartFromThePauseMenu() throws Exception {
        play(3);
        int y0 = player("posY");
        Emulator.frames(8);
        assertTrue(player("posY") < y0 - (40 << 8));
        press(Emulator.RIGHT_SOFT);
        // Pause menu row 4 asks whether to restart (menu 5); row 1 confirms, and the restart
        // counts as a death.
        choose(4);
        assertEquals("restart: are you sure", 5, Emulator.get("currentMenuId"));
        choose(1);
        assertEquals(16, Emulator.state());
        assertEquals(1, Emulator.get("deathCount"));
        assertTrue("back at the start", player("posY") > y0 - (20 << 8));
    }
}
