import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The on-foot levels (types 0-2, player kind 18954), played through the game's own paths: the
 * main menu, the level load (15), the intro text (29), play (16), pause (17), death and retry,
 * the results (19), the next briefing (33) and the ending (40, 39). Level layout: tools/makepacks.py
 * foot_level: start x 48, an item at 80, checkpoints respawning at 120 and 478, a pit at 160-191,
 * a machine gun box at 216, a flame trap at 240-288, enemies from 400 on, the exit at 640; level
 * 7: a grenade box at 140; level 12: enemies at 170 and 210, the boss at 420. Levels 0, 5, 9, 12
 * play a text cutscene at 96.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FootLevelTest {
    /**
     * Category type per level 0..12, indexed by level id; enter writes TYPES[level] as
     * categoryType.
     */
    static final int[] TYPES = {2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2};

    /**
     * One boot and one walk to the main menu for the whole class. Tests run by name, and b, c, e
     * and f carry on from the play state an earlier test left.
     */
    @BeforeClass
    public static void up() throws Exception {
        Emulator.boot();
        startToMenu();
    }

    /** From the first screens to the main menu: sound question (fire), intro pictures, title. */
    static void startToMenu() throws Exception {
        // Each wait asserts its screen came: 6 with the sound question, 42 the intro pictures, 41
        // "press any key", then 6 the main menu.
        assertTrue(Emulator.await(6, 40000));
        Emulator.frames(3);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.await(42, 5000));
        Emulator.frames(3);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.await(41, 15000));
        // Twelve frames, about 1 s, before the key: a key pressed too early in state 41 is not
        // taken.
        Emulator.frames(12);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.await(6, 5000));
    }

    // ---- reading the game ----

    static Object actorField(Object a, String f) throws Exception {
        Field fl = Emulator.type("Actor").getDeclaredField(f);
        fl.setAccessible(true);
        return fl.get(a);
    }

    static int ai(Object a, String f) throws Exception {
        return (Integer) actorField(a, f);
    }

    static void setAi(Object a, String f, int v) throws Exception {
        Field fl = Emulator.type("Actor").getDeclaredField(f);
        fl.setAccessible(true);
        fl.setInt(a, v);
    }

    static Object player() throws Exception {
        return Emulator.obj("player");
    }

    static int px() throws Exception {
        // Positions are fixed point with 8 fraction bits: posX 12288 >> 8 is x 48.
        return ai(player(), "posX") >> 8;
    }

    static int py() throws Exception {
        return ai(player(), "posY") >> 8;
    }

    static int pdata(int i) throws Exception {
        return ((int[]) actorField(player(), "data"))[i];
    }

    static Object[] actors() throws Exception {
        Object[] all = (Object[]) Emulator.obj("actors");
        // Only the first actorCount slots are live.
        Object[] live = new Object[Emulator.get("actorCount")];
        System.arraycopy(all, 0, live, 0, live.length);
        // Read while the game thread may be compacting the list, whose slots it nulls as it goes.
        return Arrays.stream(live).filter(a -> a != null).toArray();
    }

    /** The first live actor of this kind at or right of x (-1: any), or null. */
    static Object find(int kind, int x) throws Exception {
        for (Object a : actors()) {
            // Actors with flag 0x80000 set are skipped, here and in count.
            if (ai(a, "kind") == kind && (ai(a, "flags") & 0x80000) == 0 && (x < 0 || ai(a, "posX") >> 8 >= x)) {
                return a;
            }
        }
        return null;
    }

    static int count(int kind) throws Exception {
        int n = 0;
        for (Object a : actors()) {
            if (ai(a, "kind") == kind && (ai(a, "flags") & 0x80000) == 0) {
                n++;
            }
        }
        return n;
    }

    /** The tile sprite's palette: level 6 dims its tiles from 0 (lit) to 3 (dark). */
    static int tilePalette() throws Exception {
        return Emulator.type("Sprite").getField("palette").getInt(Emulator.obj("tilesetSprite"));
    }

    static boolean cinematic() throws Exception {
        return Emulator.field("GameCanvas", "cinematicMode").getBoolean(null);
    }

    static int menuItem(int row) throws Exception {
        // The low 16 bits are the label id; the high bits carry flags such as 0x20000.
        return ((int[]) Emulator.obj("menuCommand"))[row] & 0xffff;
    }

    static boolean mainMenu() throws Exception {
        return Emulator.state() == 6 && Emulator.get("currentMenuId") == 0;   // menu 0
    }

    // ---- keys ----

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A one-frame tap: the game sees the key go down and come up. */
    static void tap(int key) throws Exception {
        display().keyPressed(key);
        Emulator.frames(1);
        display().keyReleased(key);
        Emulator.frames(1);
    }

    /** Moves the menu cursor down to the item with this label id and selects it. */
    static void select(int id) throws Exception {
        // At most 10 DOWN presses; if the label is never reached the assert fails instead of
        // selecting another item.
        for (int i = 0; i < 10 && menuItem(Emulator.get("cursorIndex")) != id; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(id, menuItem(Emulator.get("cursorIndex")));
        Emulator.press(Emulator.FIRE);
    }

    // ---- getting around ----

    /**
     * Back to the main menu from a level, its pause menu, its intro, a briefing or the ending. Out
     * of a level the main menu stands for a frame before it loads its sprites (state 36, one step a
     * frame, about 7 s), so it counts once they are back.
     */
    static void toMenu() throws Exception {
        // At most 40 rounds, each one key or a 5-frame wait.
        for (int i = 0; i < 40 && !(mainMenu() && Emulator.obj("cursorSprite") != null); i++) {
            switch (Emulator.state()) {
                case 16:
                case 29:
                case 33:
                    Emulator.press(Emulator.RIGHT_SOFT);
                    break;
                case 17:
                    // The pause menu is left by 37 when its first row is 36, otherwise by 32.
                    select(menuItem(0) == 36 ? 37 : 32);
                    break;
                case 19:
                case 39:
                    Emulator.press(Emulator.FIRE);
                    break;
                case 40:
                    Emulator.press(Emulator.LEFT_SOFT);
                    break;
                default:
                    Emulator.frames(5);
            }
        }
        Emulator.frames(3);
        assertTrue(mainMenu());
    }

    /**
     * Main menu, all levels unlocked, current level = level: Continue (or Select level) and the
     * briefing lead to enterLevel and the load (state 15) as in the game. Returns at the intro text.
     */
    static void enter(int level) throws Exception {
        toMenu();
        // Writes the game's statics directly instead of unlocking by play: all 13 levels open.
        Emulator.set("categoryIndex", level);
        Emulator.set("categoryType", TYPES[level]);
        Emulator.set("unlockedLevels", 13);
        // Bit 0x20000 on row 1 hides Continue (label 1); then label 2 is selected instead.
        select((((int[]) Emulator.obj("menuCommand"))[1] & 0x20000) == 0 ? 1 : 2);
        // At most three FIRE presses through the briefing, stopping once the load (15) or the
        // intro (29) is reached.
        for (int i = 0; i < 3 && Emulator.state() != 15 && Emulator.state() != 29; i++) {
            Emulator.frames(3);
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(Emulator.await(29, 20000));
        // Confirms the load took the level set above.
        assertEquals(level, Emulator.get("levelId"));
    }

    /** Waits until the game has stayed in state s for a second (it may pass through others). */
    static void settle(int s) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        int n = 0;
        // Twelve frames in a row in s, about 1 s at 90 ms; any other state resets the count. Fails
        // after 20 s.
        while (n < 12) {
            assertTrue("not settled in " + s + " but " + Emulator.state(), System.currentTimeMillis() < end);
            n = Emulator.state() == s ? n + 1 : 0;
            Emulator.frames(1);
        }
    }

    /** Pages through the intro text into play (state 16). */
    static void play(int level) throws Exception {
        enter(level);
        for (int i = 0; i < 10 && Emulator.state() == 29; i++) {
            Emulator.frames(4);
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(Emulator.await(16, 3000));
        Emulator.frames(5);
    }

    /**
     * Walks right to x the way a player does: holds right, jumps the pit from its edge (turn
     * to it, up), waits for the flame trap to cool down before crossing it, and fights (fire)
     * whatever stops the walk.
     */
    static void walkTo(int x) throws Exception {
        // Two-minute limit. Each round asserts the player is still in play and alive, so a failure
        // names the x where it happened.
        long end = System.currentTimeMillis() + 120000;
        int last = px(), still = 0;
        boolean held = false;
        try {
            while (px() < x) {
                assertTrue("stuck at x " + px(), System.currentTimeMillis() < end);
                assertEquals("left the level at x " + px(), 16, Emulator.state());
                assertEquals("died at x " + px(), 0, Emulator.get("playerDead"));
                Object trap = find(1079, px());
                // Waits during a cutscene, or while a flame trap lies 9 to 39 px ahead and will
                // not stay off long enough to cross.
                boolean wait = cinematic() || trap != null && (ai(trap, "posX") >> 8) - px() < 40
                        && (ai(trap, "posX") >> 8) - px() > 8 && !trapStaysOff(trap);
                if (wait || ai(player(), "state") == 10) {
                    if (held) {
                        display().keyReleased(Emulator.RIGHT);
                        held = false;
                    }
                    if (ai(player(), "state") == 10) {   // at the pit's edge, facing back
                        // Down and right to face the pit, then up jumps it; 12 frames for the jump
                        // to land.
                        tap(Emulator.DOWN);
                        tap(Emulator.RIGHT);
                        Emulator.frames(5);
                        tap(Emulator.UP);
                        Emulator.frames(12);
                    } else {
                        Emulator.frames(1);
                    }
                    continue;
                }
                if (!held) {
                    display().keyPressed(Emulator.RIGHT);
                    held = true;
                }
                Emulator.frames(2);
                // No progress over three 2-frame rounds means something blocks the walk: let go
                // and fight.
                if (px() == last && ++still > 2) {
                    display().keyReleased(Emulator.RIGHT);
                    held = false;
                    for (int i = 0; i < 3; i++) {            // a combo: press again while it plays
                        tap(Emulator.FIRE);
                    }
                    Emulator.frames(3);
                    still = 0;
                }
                last = px();
            }
        } finally {
            // Released even when an assert fails, so no later test starts with right held.
            if (held) {
                display().keyReleased(Emulator.RIGHT);
            }
        }
        Emulator.frames(2);
    }

    /** The flame trap is cooling down, or off for 20 more frames (Actor.pickStateAnim's cycle). */
    static boolean trapStaysOff(Object trap) throws Exception {
        int[] d = (int[]) actorField(trap, "data");
        // A trap cycle of d[3] + 16 + d[2] + 16 ticks, offset by d[1]; e.g. d[3] 60, d[2] 40: 132
        // ticks, counted as staying off while the phase is under 40.
        int phase = (Emulator.get("tickCount") + d[1]) % (d[3] + 16 + d[2] + 16);
        return ai(trap, "state") == 3 || phase < d[3] - 20;
    }

    // ---- the jobs ----

    @Test
    public void a_levelLoadsAndShowsItsIntroText() throws Exception {
        enter(9);
        Emulator.frames(20);
        String intro = (String) Emulator.obj("messageText");
        // Level id 9 is shown to the player as "Level 10".
        assertTrue(intro, intro.startsWith("Level 10"));
        for (int i = 0; i < 10 && Emulator.state() == 29; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.frames(4);
        }
        assertTrue(Emulator.await(16, 3000));
        assertEquals(18954, ai(player(), "kind"));
        assertEquals(48, px());
    }

    @Test
    public void b_playMoveJumpFightCollect() throws Exception {
        if (Emulator.state() != 16) {
            play(9);
        }
        // Items of kind 1040 left; walking over one takes it.
        int pickups = count(1040);
        walkTo(70);                                         // past the item taken on touch
        assertEquals(pickups - 1, count(1040));
        display().keyPressed(Emulator.RIGHT);               // into the level's cutscene
        for (int i = 0; i < 30 && !cinematic(); i++) {
            Emulator.frames(1);
        }
        display().keyReleased(Emulator.RIGHT);
        assertTrue(cinematic());
        boolean text = false;
        while (cinematic()) {
            text |= Emulator.get("pendingText") == 1;       // its text, table 3 entry 1
            Emulator.frames(1);
        }
        assertTrue(text);
        walkTo(196);                                        // over the pit
        // y 159 after crossing: the player landed beyond the pit.
        assertEquals(159, py());
        walkTo(210);
        Emulator.press(Emulator.FIRE);                      // open the machine gun box
        Emulator.frames(10);
        // The box sets player data[13] to 30 and data[5] to 2; the grenade box in i_ sets data[14]
        // and data[5] to 4.
        assertEquals(30, pdata(13));
        assertEquals(2, pdata(5));
        Object enemy = find(19211, 0);
        int enemies = count(19211);
        walkTo(ai(enemy, "posX") >> 8);                     // fights its way through
        // Either an enemy is gone, or this one's health is spent while it is still listed.
        assertTrue(count(19211) < enemies || ai(enemy, "health") <= 0);
    }

    @Test
    public void c_pauseAndResume() throws Exception {
        if (Emulator.state() != 16) {
            play(9);
        }
        int x = px();
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(17, Emulator.state());
        // Pause preselects label 30, which select(30) below takes to resume.
        assertEquals(30, menuItem(Emulator.get("cursorIndex")));
        Emulator.frames(10);
        // Ten frames without movement: play stands still while paused.
        assertEquals(x, px());
        select(30);
        assertEquals(16, Emulator.state());
        walkTo(x + 10);
    }

    @Test
    public void d_dieAndRetryFromTheCheckpoint() throws Exception {
        // Enters level 5 anew rather than going on from the last test.
        play(5);
        walkTo(200);                                        // past checkpoint 1 and the pit
        Object trap = find(1079, 0);
        while (ai(trap, "state") != 1) {                    // walk in as the flames come on
            Emulator.frames(1);
        }
        display().keyPressed(Emulator.RIGHT);
        // At most 100 frames for the flames to kill.
        for (int i = 0; i < 100 && Emulator.get("playerDead") == 0; i++) {
            Emulator.frames(1);
        }
        display().keyReleased(Emulator.RIGHT);
        assertEquals(1, Emulator.get("playerDead"));       // "you died": retry or quit
        assertTrue(ai(player(), "health") <= 0);
        Emulator.press(Emulator.LEFT_SOFT);
        // Left soft picks retry; five frames later play runs again.
        Emulator.frames(5);
        assertEquals(16, Emulator.state());
        assertEquals(0, Emulator.get("playerDead"));
        assertEquals(1, Emulator.get("deathCount"));
        assertEquals(100, ai(player(), "health"));
        // Back at the first checkpoint (120) with full health.
        assertEquals(120, px());
        walkTo(130);
    }

    @Test
    public void e_restartFromThePauseMenu() throws Exception {
        if (Emulator.state() != 16) {
            play(5);
        }
        if (px() < 90) {
            walkTo(90);                                     // takes the item at 80
        }
        // The item at 80 is taken, so the first item found lies farther right.
        assertTrue(ai(find(1040, 0), "posX") >> 8 > 80);
        int deaths = Emulator.get("deathCount");
        Emulator.press(Emulator.RIGHT_SOFT);
        select(31);
        assertEquals(39, menuItem(0));                      // "restart the level?"
        select(40);
        Emulator.frames(5);
        assertEquals(16, Emulator.state());
        assertEquals(48, px());
        assertEquals(80, ai(find(1040, 0), "posX") >> 8);  // the level as it started
        assertEquals(deaths + 1, Emulator.get("deathCount")); // a restart costs a death
    }

    @Test
    public void f_finishToResultsAndTheNextBriefing() throws Exception {
        if (Emulator.state() != 16) {
            play(5);
        }
        int level = Emulator.get("levelId");
        walkTo(610);
        display().keyPressed(Emulator.RIGHT);               // into the exit
        // State 38 once the exit is reached; settle then waits for 19 through any screens between.
        assertTrue(Emulator.await(38, 5000));
        display().keyReleased(Emulator.RIGHT);
        settle(19);
        // Finishing level n selects n + 1, opens at least n + 2 levels and records a score for n.
        assertEquals(level + 1, Emulator.get("categoryIndex"));
        assertTrue(Emulator.get("unlockedLevels") >= level + 2);
        assertTrue(((int[]) Emulator.obj("highScores"))[level] > 0);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.await(33, 3000));
        assertEquals(level + 1, Emulator.get("highlightLevel"));
    }

    @Test
    public void g_level12ToTheEnding() throws Exception {
        play(12);
        // finalBoss is a public static of Actor.
        Object boss = Emulator.type("Actor").getField("finalBoss").get(null);
        assertEquals(19224, ai(boss, "kind"));
        walkTo(380);                                        // the boss in sight
        // The fight is long (two phases, 600 + 20 health): start at its last hit.
        ((int[]) actorField(boss, "data"))[30] = 1;
        setAi(boss, "health", 1);
        // At most 20 shots; stops once play ends or the boss reaches state 2.
        for (int i = 0; i < 20 && Emulator.state() == 16 && ai(boss, "state") != 2; i++) {
            Emulator.press(Emulator.FIRE);                  // shoot
            Emulator.frames(2);
        }
        settle(19);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.await(40, 3000));
        Emulator.press(Emulator.LEFT_SOFT);
        settle(39);                                         // "press any key" (the menu sprites come back first)
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.await(6, 3000));
        assertTrue(mainMenu());
    }

    @Test
    public void h_darkLevelAndItsLightSwitches() throws Exception {
        play(6);
        assertTrue(Emulator.field("GameCanvas", "lightsOn").getBoolean(null));
        walkTo(60);                                         // the lights go out (its cutscene)
        // Up to 60 frames for the cutscene to end and the lights to go.
        for (int i = 0; i < 60 && (cinematic() || Emulator.field("GameCanvas", "lightsOn").getBoolean(null)); i++) {
            Emulator.frames(1);
        }
        assertFalse(Emulator.field("GameCanvas", "lightsOn").getBoolean(null));
        assertEquals(3, tilePalette());
        walkTo(140);                                        // a switch turns them on
        assertTrue(Emulator.field("GameCanvas", "lightsOn").getBoolean(null));
        assertEquals(0, tilePalette());
    }

    @Test
    public void i_grenadeBoxThenFireThrowsAGrenadeThatHurtsAnEnemy() throws Exception {
        play(7);
        walkTo(134);
        Emulator.press(Emulator.FIRE);                      // open the grenade box at 140
        Emulator.frames(10);
        assertEquals(4, pdata(14));
        assertEquals(4, pdata(5));
        walkTo(296);                                        // the first enemy about 100 ahead
        Object enemy = find(19211, 0);
        int health = ai(enemy, "health");
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 30 && ai(enemy, "health") == health; i++) {
            Emulator.frames(1);
        }
        // data[14] goes from 4 to 3: one grenade thrown.
        assertEquals("thrown", 3, pdata(14));
        assertTrue("the grenade hurts it", ai(enemy, "health") < health);
    }

    @Test
    public void j_anEnemyAtCloseRangeHitsBack() throws Exception {
        play(7);
        walkTo(344);
        Object enemy = find(19211, 0);
        display().keyPressed(Emulator.RIGHT);
        // Closes in to within 20 px of the enemy, for at most 100 frames.
        for (int i = 0; i < 100 && (ai(enemy, "posX") >> 8) - px() > 20; i++) {
            Emulator.frames(1);
        }
        display().keyReleased(Emulator.RIGHT);
        int health = ai(player(), "health");
        tap(Emulator.FIRE);                                 // one blow, no combo after it
        // At most 20 frames for the grab (subState 5), then 20 more for it to end.
        for (int i = 0; i < 20 && ai(enemy, "subState") != 5; i++) {
            Emulator.frames(1);
        }
        assertEquals("it grabs", 5, ai(enemy, "subState"));
        for (int i = 0; i < 20 && ai(enemy, "subState") == 5; i++) {
            Emulator.frames(1);
        }
        assertTrue("and hits (15)", ai(player(), "health") <= health - 15);
    }
}
