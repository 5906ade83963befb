import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The three mini-games (lane tap 26 -> 23, mirror beam 27 -> 24, region claim 28 -> 25), each
 * from Extras > Mini-games to its win and its lose banner and back to that menu, and one started
 * from its object in a level and back to the level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {
    /** The key of each lane of the lane tap game: '1', up, '3', left, right, '7', down, '9'. */
    static final int[] LANE_KEYS = {49, Emulator.UP, 51, Emulator.LEFT, Emulator.RIGHT, 55, Emulator.DOWN, 57};

    @BeforeClass
    public static void up() throws Exception {
        Emulator.boot();
        assertTrue(Emulator.await(6, 40000));
        // The sound question, the intro pictures (skipped) and "press any key".
        for (int key : new int[] {Emulator.FIRE, Emulator.LEFT_SOFT, Emulator.FIRE}) {
            final int from = Emulator.state();
            assertTrue(until(() -> {
                Emulator.press(key);
                return Emulator.state() != from;
            }, 15000));
        }
        assertTrue(Emulator.await(6, 5000));
        assertEquals(0, menu());
    }

    static int menu() throws Exception {
        return Emulator.get("currentMenuId");
    }

    /** Moves the menu cursor to the item with this id and selects it. */
    static void choose(int id) throws Exception {
        for (int i = 0; i < 10; i++) {
            int[] row = (int[]) Emulator.obj("menuCommand");
            if ((row[Emulator.get("cursorIndex")] & 0xffff) == id) {
                Emulator.press(Emulator.FIRE);
                return;
            }
            Emulator.press(Emulator.DOWN);
        }
        throw new AssertionError("no menu item " + id);
    }

    static int actor(Object a, String name) throws Exception {
        return Emulator.type("Actor").getField(name).getInt(a);
    }

    static void setActor(Object a, String name, int value) throws Exception {
        Emulator.type("Actor").getField(name).setInt(a, value);
    }

    /**
     * Reads stageStarted; play waits for it once the countdown is over.
     */
    static boolean levelOver() throws Exception {
        return Emulator.field("GameCanvas", "stageStarted").getBoolean(null);
    }

    static boolean flag(String name) throws Exception {
        return Emulator.field("GameCanvas", name).getBoolean(null);
    }

    /** Waits for the condition (polled every 10 ms); false after ms. */
    interface Cond {
        /**
         * Unlike BooleanSupplier, holds may throw the checked reflection exceptions.
         */
        boolean holds() throws Exception;
    }

    static boolean until(Cond c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** From the main menu or the mini-game menu, starts mini-game n (0..2) until play runs. */
    static void start(int n) throws Exception {
        // From the main menu: Extras (4), then Mini-games (25), which is menu 11.
        if (menu() != 11) {
            assertEquals(0, menu());
            choose(4);
            choose(25);
        }
        assertEquals(11, menu());
        // Labels 26..28 open title cards 26..28 for games 0..2.
        choose(26 + n);
        play(n);
    }

    /** From title card 26 + n: its confirm, the game's intro and countdown, until play runs. */
    static void play(int n) throws Exception {
        assertEquals(26 + n, Emulator.state());
        // Waits past frame 56 of the title card before the confirm.
        assertTrue(until(() -> Emulator.get("screenFrames") > 56, 10000));
        Emulator.press(Emulator.FIRE);
        // States 23..25 are the games' own screens; the second FIRE leaves the intro.
        assertTrue(Emulator.await(23 + n, 2000));
        Emulator.press(Emulator.FIRE);
        assertTrue(until(MiniGameTest::levelOver, 6000));
    }

    /** Waits for the end banner; win: stageResult -1 and track 9, lose: 1 and track 8. */
    static void banner(boolean win) throws Exception {
        // flashTimer stays -1 during play and the banner starts it; 60 s leaves room for a loss
        // that only comes by time.
        assertTrue(until(() -> Emulator.get("flashTimer") >= 0, 60000));
        assertEquals(win ? -1 : 1, Emulator.get("stageResult"));
        if (flag("soundEnabled")) {
            assertEquals(win ? 9 : 8, Emulator.get("currentTrack"));
        }
        // The banner shows for the last 12 ticks of flashTimer.
        assertTrue(until(() -> Emulator.get("flashTimer") < 12, 5000));
    }

    /** After the banner: a win returns by itself, a loss on the right soft key, to menu 11. */
    static void back(boolean win) throws Exception {
        if (!win) {
            // A loss needs flashTimer at 0 before right soft leaves.
            assertTrue(until(() -> Emulator.get("flashTimer") == 0, 5000));
            Emulator.press(Emulator.RIGHT_SOFT);
        }
        assertTrue(Emulator.await(6, 5000));
        assertEquals(11, menu());
    }

    static void hold(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Region claim: holds a direction key until the player has taken exactly one 22 px step. */
    static void step(int key) throws Exception {
        // In this game animIndex and hudMode hold the player's x and y (start 22, 44).
        final int x = Emulator.get("animIndex"), y = Emulator.get("hudMode");
        hold(key);
        // A change in either coordinate counts as the step; the key is let go at once so only one
        // 22 px step is taken.
        boolean moved = until(() -> Emulator.get("animIndex") != x || Emulator.get("hudMode") != y, 3000);
        release(key);
        assertTrue(moved);
        Emulator.frames(1);
    }

    @Test
    public void laneTapWin() throws Exception {
        start(0);
        // Tap every lane that has a mover until the bar is empty.
        final int[][] slots = (int[][]) Emulator.obj("slotLanes");
        // flashTimer -1 means still playing; each round taps the lane of the first slot with a
        // mover.
        while (Emulator.get("flashTimer") == -1) {
            for (int[] slot : slots) {
                if (slot[0] >= 0) {
                    Emulator.press(LANE_KEYS[slot[0]]);
                    break;
                }
            }
            Thread.sleep(10);
        }
        banner(true);
        assertEquals(0, Emulator.get("clearCount"));
        back(true);
    }

    @Test
    public void laneTapLose() throws Exception {
        start(0);
        // Movers that reach the centre fill the bar.
        banner(false);
        // The bar is full at 16.
        assertEquals(16, Emulator.get("clearCount"));
        back(false);
    }

    @Test
    public void mirrorWin() throws Exception {
        start(1);
        assertEquals(0, Emulator.get("levelIndex"));
        assertEquals(1, Emulator.get("shotsLeft"));
        // Level 0: one turn of the selected node sends the beam into the target.
        Emulator.press(Emulator.FIRE);
        banner(true);
        assertEquals(0, Emulator.get("shotsLeft"));
        back(true);
    }

    @Test
    public void mirrorLose() throws Exception {
        start(1);
        // The time limit is 100 s: cut it to 2 s.
        Emulator.set("stageTimer", 24);
        banner(false);
        assertEquals(1, Emulator.get("shotsLeft"));
        back(false);
    }

    /** A diagonal segment shifted by 2 on both axes runs through the node (12, 12). */
    @Test
    public void pathMeetsANodeOnItsShiftedLine() throws Exception {
        // Uses GameCanvas from the test's own class loader, so these statics are not the running
        // game's.
        GameCanvas.nodes = new int[][] {{12, 12}};
        GameCanvas.pathPoints = new int[1][2];
        java.lang.reflect.Method find = GameCanvas.class.getDeclaredMethod("findCollision",
                int.class, int.class, int.class, int.class, int[][].class, int.class, int.class);
        find.setAccessible(true);
        // Segment (0, 20)-(20, 0) lies on x + y = 20; shifted by 2 on both axes it is x + y = 24,
        // through (12, 12). Node 0 is hit, and pathPoints[0] gets (10, 10), the matching point on
        // the segment itself.
        assertEquals(0, find.invoke(null, 0, 20, 20, 0, GameCanvas.nodes, -1, 0));
        assertEquals(10, GameCanvas.pathPoints[0][0]);
        assertEquals(10, GameCanvas.pathPoints[0][1]);
    }

    @Test
    public void regionWin() throws Exception {
        start(2);
        assertEquals(1, Emulator.get("levelIndex"));
        // Level 1 starts at the top-left corner (22, 44) of 6 x 3 open cells; a path down the
        // middle takes one half, leaving 9 cells: a win.
        assertEquals(22, Emulator.get("animIndex"));
        assertEquals(44, Emulator.get("hudMode"));
        // Three 22 px steps each way: x 22 to 88, y 44 to 110.
        for (int i = 0; i < 3; i++) {
            step(Emulator.RIGHT);
        }
        for (int i = 0; i < 3; i++) {
            step(Emulator.DOWN);
        }
        banner(true);
        assertEquals(18, Emulator.get("cellsToClaim"));
        assertEquals(18, Emulator.get("cellsClaimed"));
        back(true);
    }

    @Test
    public void regionLose() throws Exception {
        start(2);
        // A path down x = 110 stopped on y = 88, where the ball runs: each hit costs a life and
        // puts the player back at the path's start.
        for (int i = 0; i < 4; i++) {
            // Four steps right: x 22 + 4 * 22 = 110; the two steps down below reach y 44 + 44 =
            // 88.
            step(Emulator.RIGHT);
        }
        // Three lives: livesLeft goes 1, 0, -1, the last hit ending the game.
        for (int life = 2; life >= 0; life--) {
            step(Emulator.DOWN);
            step(Emulator.DOWN);
            assertTrue(until(() -> flag("lifeLost"), 10000));
            if (life == 2) {
                // As if the hit came 5 ticks before the countdown wraps from 1 to 800.
                Emulator.set("typeIndex", 5);
                Emulator.set("stageTimer", 5);
            }
            // Waits for the hit to be over, or for the game to be lost.
            assertTrue(until(() -> !flag("lifeLost") || Emulator.get("livesLeft") < 0, 5000));
            assertEquals(life - 1, Emulator.get("livesLeft"));
            if (life > 0) {
                assertEquals(110, Emulator.get("animIndex"));
                assertEquals(44, Emulator.get("hudMode"));
            }
        }
        banner(false);
        back(false);
    }

    /**
     * Level 0 from New game: the player fires at the level's mini-game object (kind 1044), which
     * saves the checkpoint and starts its mini-game; a lost game retried keeps that checkpoint; a
     * won game restores the level at the checkpoint, fires the object's reward commands and
     * returns to play (16).
     */
    @Test
    public void startedFromLevel() throws Exception {
        // Right soft until the main menu, from wherever the last test left.
        while (menu() != 0) {
            Emulator.press(Emulator.RIGHT_SOFT);
        }
        choose(2);
        assertTrue(Emulator.await(33, 3000));
        // The briefing, then the level's intro text.
        assertTrue(until(() -> {
            Emulator.press(Emulator.FIRE);
            return Emulator.state() == 16;
        }, 30000));
        Object target = null;
        Object[] objects = (Object[]) Emulator.obj("switches");
        for (int i = 0; i < Emulator.get("switchCount"); i++) {
            // data[4] / 10 in 1..3 marks a mini-game object; the last such object found is taken.
            int game = ((int[]) Emulator.type("Actor").getField("data").get(objects[i]))[4] / 10;
            if (game >= 1 && game <= 3) {
                target = objects[i];
            }
        }
        // Skipped, not failed, when the level has no such object.
        assumeTrue("level 0 has no mini-game object (kind 1044, data[4] 11..34)", target != null);
        // Skip the walk: the player stands on the object.
        Object player = Emulator.obj("player");
        setActor(player, "posX", actor(target, "posX"));
        setActor(player, "posY", actor(target, "posY"));
        Emulator.frames(2);
        final int x = actor(player, "posX"), y = actor(player, "posY");
        Emulator.press(Emulator.FIRE);
        assertTrue(until(() -> Emulator.state() >= 26 && Emulator.state() <= 28, 5000));
        int n = Emulator.state() - 26;
        // The level's actors are cleared while the mini-game runs and come back after the win.
        assertEquals(0, Emulator.get("actorCount"));
        int saved = Emulator.get("snapshotCount");
        play(n);
        // Force a loss (time out, no lives left) and retry: the checkpoint stays as saved.
        if (n < 2) {
            // The first two games lose on time, region claim on lives.
            Emulator.set("stageTimer", 1);
        } else {
            Emulator.set("livesLeft", -1);
        }
        banner(false);
        assertTrue(until(() -> Emulator.get("flashTimer") == 0, 5000));
        // Left soft retries, back to the title card.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.await(26 + n, 2000));
        assertEquals(saved, Emulator.get("snapshotCount"));
        play(n);
        // Force the win: an empty bar, no targets left, all cells claimed.
        if (n == 0) {
            Emulator.set("clearCount", 0);
        } else if (n == 1) {
            Emulator.set("shotsLeft", 0);
        } else {
            Emulator.set("cellsClaimed", Emulator.get("cellsToClaim"));
        }
        banner(true);
        assertTrue(Emulator.await(16, 5000));
        assertTrue(Emulator.get("actorCount") > 0);
        // The player is placed at the checkpoint, 7 units up, and lands.
        final Object back = Emulator.obj("player");
        // Compared in whole pixels: the fraction may differ.
        assertEquals(x >> 8, actor(back, "posX") >> 8);
        assertTrue(until(() -> actor(back, "posY") >> 8 == y >> 8, 2000));
        // The reward command 100 reaches the object's group (commands 100..199): it is used up.
        objects = (Object[]) Emulator.obj("switches");
        for (int i = 0; i < Emulator.get("switchCount"); i++) {
            int group = actor(objects[i], "groupId");
            if (group == actor(target, "groupId") && group >= 100 && group <= 199) {
                assertTrue(actor(objects[i], "state") != 1);
            }
        }
    }
}
