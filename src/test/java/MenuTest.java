/*
 * Drives the emulated game through its start-up screens and every main-menu entry in a single
 * boot, relying on the name-ascending test order because each test starts where the previous one
 * left off. Later tests depend on earlier ones: the sound answered "no" in b is switched back on
 * in s, and the levels unlocked in i change the main menu for j and k. z then checks what reached
 * the record store. Game state is read and written through Emulator's reflection helpers on the
 * canvas statics screenState, currentMenuId, menuCommand and cursorIndex.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start-up screens and every main-menu entry, in one boot; each test ends at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /** Menu ids (the canvas keeps the current menu number in currentMenuId). */
    static int menu() throws Exception {
        return Emulator.get("currentMenuId");
    }

    /**
     * Reads the id of the item under the cursor from the current menu's command row.
     */
    static int item() throws Exception {
        // Only the low 16 bits hold the item id, so the higher flag bits are masked off before
        // comparing.
        return ((int[]) Emulator.obj("menuCommand"))[Emulator.get("cursorIndex")] & 0xffff;
    }

    static boolean flag(String name) throws Exception {
        return Emulator.field("GameCanvas", name).getBoolean(null);
    }

    /** Moves the cursor down to the item with this id and selects it. */
    static void choose(int id) throws Exception {
        // The loop stops after 8 DOWN presses, so an id the menu lacks fails the assertion below
        // instead of looping forever.
        for (int i = 0; i < 8 && item() != id; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(id, item());
        Emulator.press(Emulator.FIRE);
    }

    static void back() throws Exception {
        Emulator.press(Emulator.RIGHT_SOFT);
    }

    static void atMainMenu() throws Exception {
        assertTrue(Emulator.await(6, 20000));
        assertEquals(0, menu());
    }

    /**
     * Samples one pixel of the canvas back buffer to tell which screen was last drawn.
     */
    static int backBufferPixel(int x, int y) throws Exception {
        int[] px = new int[1];
        ((Image) Emulator.obj("backBuffer")).getRGB(px, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off before comparing with a plain RGB
        // value.
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void a_startUpShowsLogosLoadingThenSoundQuestion() throws Exception {
        // Boots the emulator here rather than in a @BeforeClass, so the earliest screens are still
        // there to be watched.
        Emulator.boot();
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        // Polls every 5 ms for up to 30 s until the sound question (state 6, menu 7) is up after
        // the loading state 36. A state is recorded only when it differs from the last recorded
        // one, and state 0 is skipped.
        while (!(Emulator.state() == 6 && menu() == 7 && seen.contains(36)) && System.currentTimeMillis() < end) {
            int s = Emulator.state();
            if (s != 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != s)) {
                seen.add(s);
            }
            Thread.sleep(5);
        }
        // Appends the state the loop ended in, which is 6 on success, so the list reads 1, 2, 4,
        // 36, 6.
        seen.add(Emulator.state());
        assertEquals(Arrays.asList(1, 2, 4, 36, 6), seen);
        assertEquals(7, menu());
        assertEquals(43, item()); // "yes" preselected: sound is on until a record says otherwise
    }

    @Test
    public void b_soundAnswerIntroAndPressAnyKeyReachMainMenu() throws Exception {
        choose(44);
        assertTrue(Emulator.await(42, 2000));
        assertFalse(flag("soundEnabled"));
        Emulator.frames(3);
        assertNotNull(Emulator.obj("introImage")); // the first picture is drawn
        Emulator.press(Emulator.LEFT_SOFT); // skip
        assertTrue(Emulator.await(41, 2000));
        // This FIRE comes before screenFrames passes 10, so the screen must stay at 41.
        Emulator.press(Emulator.FIRE); // too early: a key carried over is not taken
        assertEquals(41, Emulator.state());
        while (Emulator.get("screenFrames") <= 10) {
            Thread.sleep(10);
        }
        Emulator.press(Emulator.FIRE);
        atMainMenu();
        // With only one level open the cursor starts on item 2, which c selects as New game.
        assertEquals(2, item()); // Continue is hidden while one level is open
        assertEquals(0x203050, backBufferPixel(120, 100)); // the menu background, not the picture
    }

    @Test
    public void c_newGameOpensBriefing() throws Exception {
        choose(2);
        assertEquals(33, Emulator.state());
        assertEquals(0, Emulator.get("highlightLevel"));
        back();
        atMainMenu();
    }

    @Test
    public void d_helpHasTwoPages() throws Exception {
        choose(4);
        // Item 4 opens the Extras menu (menu 1), where 7 is Help, 6 Records and 25 Mini-games.
        choose(7);
        assertEquals(9, Emulator.state());
        assertEquals(0, Emulator.get("currentPage"));
        // The help pages wrap around: from page 1, RIGHT goes back to 0 and LEFT goes to 1 again.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.get("currentPage"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.get("currentPage"));
        Emulator.press(Emulator.LEFT);
        assertEquals(1, Emulator.get("currentPage"));
        back();
        assertEquals(1, menu());
        back();
        atMainMenu();
    }

    @Test
    public void e_recordsOpensAndReturns() throws Exception {
        choose(4);
        choose(6);
        assertEquals(7, Emulator.state());
        back();
        assertEquals(6, Emulator.state());
        assertEquals(1, menu());
        back();
        atMainMenu();
    }

    @Test
    public void f_miniGamesMenuOpens() throws Exception {
        choose(4);
        choose(25);
        assertEquals(11, menu());
        back();
        back();
        atMainMenu();
    }

    @Test
    public void g_aboutScrollsCredits() throws Exception {
        choose(9);
        assertEquals(10, Emulator.state());
        int from = Emulator.get("scrollPixels");
        Emulator.frames(10);
        assertTrue(Emulator.get("scrollPixels") > from);
        back();
        atMainMenu();
    }

    @Test
    public void h_moreGamesOpensAndRightSoftKeyLeaves() throws Exception {
        choose(8);
        assertEquals(34, Emulator.state());
        assertEquals("Loading", Emulator.field("PromoScreen", "title").get(null));
        assertFalse(flag("showNewBadge")); // the "new" badge is gone
        Emulator.press(Emulator.FIRE); // no MIDlet-Info-URL: nothing to take
        assertEquals(34, Emulator.state());
        assertNull(Emulator.field("PromoScreen", "pendingUrl").get(null));
        back();
        // Leaving this screen passes through state 36 while the menu pictures load, before the
        // main menu returns.
        assertTrue(Emulator.await(36, 2000)); // menu pictures are loaded again
        atMainMenu();
    }

    @Test
    public void i_cheatUnlocksAllLevels() throws Exception {
        // MIDP numeric and star/pound key codes equal their character codes, so these char
        // literals act as the device keys.
        for (int key : new int[] {'*', '#', '1', '3', '7', '9', '#'}) {
            Emulator.press(key);
        }
        assertEquals(13, Emulator.get("unlockedLevels"));
        // A zero in bit 0x20000 of the main menu's second row means Continue is no longer hidden.
        assertEquals(0, ((int[][]) Emulator.obj("menuDefinitions"))[0][1] & 0x20000); // Continue shows
        atMainMenu();
    }

    @Test
    public void j_continueOpensBriefing() throws Exception {
        choose(1);
        assertEquals(33, Emulator.state());
        back();
        atMainMenu();
    }

    @Test
    public void k_selectLevelTurnsPagesAndReturns() throws Exception {
        // Once Continue is shown, item 2 is Select level rather than New game.
        choose(2);
        assertEquals(12, Emulator.state());
        assertEquals(9, menu());
        // Seven DOWN presses move the highlight from level 0 to 7 and onto menu 10, the second
        // page of the level list.
        for (int i = 0; i < 7; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(10, menu());
        assertEquals(7, Emulator.get("highlightLevel"));
        back();
        atMainMenu();
    }

    @Test
    public void s_settingsToggleSoundAndCycleDifficulty() throws Exception {
        choose(4);
        choose(5);
        assertEquals(2, menu());
        choose(11);
        assertTrue(flag("soundEnabled"));
        choose(20);
        assertEquals(1, Emulator.get("difficulty"));
        // Two more presses wrap difficulty from 1 back to 0, so with columnLimit at 40 the cycle
        // has three values.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.get("difficulty")); // all three with every level open
        Emulator.set("columnLimit", 26); // the game beaten once: the first two
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.get("difficulty"));
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.get("difficulty"));
        // Restores columnLimit so the state saved at exit does not carry the lowered value.
        Emulator.set("columnLimit", 40);
        back();
        back();
        atMainMenu();
    }

    @Test
    public void z_exitAsksNoThenYesEndsTheMidlet() throws Exception {
        choose(10);
        assertEquals(6, menu());
        assertEquals(35, item()); // "no" preselected
        Emulator.press(Emulator.FIRE);
        atMainMenu();
        choose(10);
        choose(34);
        assertTrue(Emulator.await(0, 2000));
        long end = System.currentTimeMillis() + 5000;
        // After the MIDlet ends, the emulator's launcher becomes the current MIDlet, so the class
        // name changes.
        while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftDIEH")
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftDIEH"));
        // Opening with false does not create the store, so this fails if the game saved nothing.
        RecordStore rs = RecordStore.openRecordStore("DIEH", false);
        byte[] data = rs.getRecord(1);
        assertEquals(1, data[0]); // sound switched on in the settings, saved on the way out
        // Byte 8 must be 13, the unlockedLevels value the cheat test left in place.
        assertEquals(13, data[8]);
    }
}
