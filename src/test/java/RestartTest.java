import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Progress and best scores are saved in record store "DIEH" and come back when the program is
 * started again: the MIDlet is ended through Exit and started anew (fresh statics) in the same
 * emulator, whose record store is kept.
 */
public class RestartTest {
    /** Answers the sound question, skips the intro pictures, takes the title until the main menu. */
    static void toMainMenu(int unlocked) throws Exception {
        // A 60 s limit keeps the loop from hanging; if the main menu is never reached, the asserts
        // below report the failure.
        long end = System.currentTimeMillis() + 60000;
        while (!(Emulator.state() == 6 && Emulator.get("currentMenuId") == 0) && System.currentTimeMillis() < end) {
            // On these screens the unlock count is written before each FIRE. It only matters once,
            // right after boot, so later calls pass 0 to leave the stored value alone.
            if (Emulator.state() == 6 && Emulator.get("currentMenuId") == 7 || Emulator.state() == 41) {
                if (unlocked > 0) {
                    Emulator.set("unlockedLevels", unlocked);
                }
                Emulator.frames(12);
                DriveLevelTest.press(Emulator.FIRE);
            } else if (Emulator.state() == 42) {
                DriveLevelTest.press(Emulator.LEFT_SOFT);
            }
            Thread.sleep(20);
        }
        assertTrue(Emulator.await(6, 10000));
        assertEquals(0, Emulator.get("currentMenuId"));
        DriveLevelTest.keysFree();
    }

    static boolean continueShown() throws Exception {
        // Continue counts as shown when flag 0x20000 of entry 1 in menu 0 is clear.
        return (((int[][]) Emulator.obj("menuDefinitions"))[0][1] & 0x20000) == 0;
    }

    @Test
    public void progressAndBestScoreComeBackAfterARestart() throws Exception {
        Emulator.boot();
        // Levels 0-3 taken as beaten, so Continue leads to level 4; finishing it unlocks level 5.
        toMainMenu(5);
        DriveLevelTest.play(4);
        assertTrue(Emulator.await(19, 20000));
        int score = Emulator.get("totalScore");
        assertTrue(score > 0);
        assertEquals(6, Emulator.get("unlockedLevels"));
        assertTrue(DriveLevelTest.settle(19, 10000));
        DriveLevelTest.press(Emulator.FIRE);
        assertTrue("next level's briefing", Emulator.await(33, 3000));
        DriveLevelTest.press(Emulator.RIGHT_SOFT);
        toMainMenu(0);
        DriveLevelTest.choose(6); // Exit
        DriveLevelTest.choose(1); // Yes
        assertTrue(Emulator.await(0, 2000));

        // Comparing Class objects proves the restart loaded fresh classes, so the values checked
        // below can only have come back from the record store.
        Class<?> before = Emulator.type("GameCanvas");
        Emulator.restart();
        assertNotSame("a new program", before, Emulator.type("GameCanvas"));
        toMainMenu(0);
        assertEquals("unlocked levels", 6, Emulator.get("unlockedLevels"));
        assertTrue(continueShown());
        assertEquals("current level", 5, Emulator.get("categoryIndex"));
        assertEquals("best score", score, ((int[]) Emulator.obj("highScores"))[4]);
        DriveLevelTest.choose(4); // Extras
        DriveLevelTest.choose(3); // Records
        assertTrue(DriveLevelTest.settle(7, 3000));
        // Only level 4 has a score, so the records total equals that one best score.
        assertEquals("records total", score, ((int[]) Emulator.obj("highScores"))[13]);
    }
}
