/*
 * Drives one launch of the MIDlet through the main-menu jobs in a fixed order, from the logo
 * screens and the sound prompt to the exit dialog. It checks the game's statics, its record bytes
 * and its screen pixels along the way. A single Game and the launch time are held in statics that
 * every test shares. NAME_ASCENDING sorting makes the sNN prefixes the run order, so each test
 * starts where the one before left off: s02 answers the prompt that s01 waits for, and s11 ends
 * the MIDlet, so it has to stay last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * The menu's jobs, in this order on one start of the MIDlet, as a user would go from the launch
 * (with sound on) to the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * One game per class: launch starts it once, and every test drives this same instance in name
     * order.
     */
    private static Game g;
    /**
     * Wall-clock time taken just before the start; s01 uses it to check how long the logos stay
     * up.
     */
    private static long started;

    @BeforeClass
    public static void launch() throws Exception {
        started = System.currentTimeMillis();
        g = Game.start();
    }

    /** Past the title, each job starts from the main menu, whatever the one before left. */
    @Before
    public void backToTheMenu() throws Exception {
        // States up to 5 are the launch sequence (logos, prompt, title), which s01 to s03 walk
        // through themselves, so only later states are sent back, and 6 is already the menu. The
        // dialog flag is cleared first so that a dialog left open by the test before does not
        // cover the menu.
        if (g.state() > 5 && g.state() != 6) {
            g.set("GameScreen.dialogOpen", false);
            g.goTo(6);
        }
    }

    @Test
    public void s01_launchShowsTheLogosThenTheSoundPrompt() throws Exception {
        // State 2 is the logo screen; a few frames let it draw before its pixels are read.
        g.waitState(2, 3000);
        g.frames(5);
        assertEquals("logo screen: white around the centred logo", 0xFFFFFFFF, g.pixels()[0]);
        // The record is made at launch, so its 275-byte length is checked before any menu job
        // saves to it.
        assertEquals("settings record made on the first start", 275, g.record().length);
        g.waitState(3, 20000);
        // s01 waits up to 20 s for state 3 and then requires that more than 9 s have passed since
        // launch began, so a logo sequence that is cut short fails here.
        assertTrue("the logos stay more than 9 s", System.currentTimeMillis() - started > 9000);
        g.frames(8);
        assertTrue("a dialog is open", g.b("GameScreen.dialogOpen"));
        // Message 51 is the sound prompt; RulesTest reads its text from the loader.
        assertEquals(51, g.i("GameScreen.messageId"));
    }

    @Test
    public void s02_soundYesStartsTheTitleMusic() throws Exception {
        // The choice is 1 for Yes and 0 for No. DOWN moves to No and UP moves back, so the answer
        // given below is Yes, after both moves have been checked.
        assertEquals("Yes is the default", 1, g.i("GameScreen.choice"));
        g.key(Game.DOWN);
        assertEquals(0, g.i("GameScreen.choice"));
        g.key(Game.UP);
        g.answer();
        g.waitState(5, 2000);
        assertTrue(g.b("GameScreen.soundEnabled"));
        // With sound on, music 0, the title music, is asked for and set to loop.
        assertEquals("title music", 0, g.i("GameScreen.currentMusic"));
        assertTrue("looping", g.b("GameScreen.currentMusicLoops"));
    }

    @Test
    public void s03_titleThenMainMenu() throws Exception {
        g.frames(3);
        assertEquals(5, g.state());
        g.key(Game.FIRE);
        g.waitState(6, 2000);
        g.frames(8);
        // With no progress and no bonus bits the menu has five rows. s09 and RulesTest show that
        // 92 and 154 join them once there is progress and bonus bit 0.
        assertArrayEquals("a first start: no Continue, no Time attack, no item 70", new int[] {69, 73, 74, 76, 78}, g.menu());
        assertEquals(0, g.i("GameScreen.cursor"));
        g.key(Game.UP);
        // With five rows, UP from row 0 lands on row 4, and DOWN from there wraps back to 0.
        assertEquals("UP wraps to the last row", 4, g.i("GameScreen.cursor"));
        g.key(Game.DOWN);
        assertEquals(0, g.i("GameScreen.cursor"));
    }

    @Test
    public void s04_optionsToggleSoundAndVibrationAndSave() throws Exception {
        // Item 73 opens options (state 7). The first row is sound and the second vibration, and
        // RIGHT or LEFT flips the row under the cursor.
        g.choose(73);
        g.waitState(7, 2000);
        g.frames(6);
        g.key(Game.RIGHT);
        assertFalse("sound off", g.b("GameScreen.soundEnabled"));
        g.key(Game.DOWN);
        g.key(Game.LEFT);
        assertTrue("vibration on", g.b("GameScreen.vibrationEnabled"));
        // Record byte 3 holds vibration and is written as soon as the flag changes.
        assertEquals("saved at once", 1, g.record()[3]);
        g.key(Game.DOWN);
        // Without progress there is no erase row, so DOWN from the second row wraps to 0; s07
        // reaches a third row once there is progress.
        assertEquals("no progress: two rows, the cursor wraps", 0, g.i("GameScreen.menuCursor"));
        g.key(Game.BACK);
        g.waitState(6, 2000);
        g.frames(4);
        // Record byte 2 holds sound; it is read only after BACK, because that flag is saved when
        // options is left.
        assertEquals("saved on leaving", 0, g.record()[2]);
    }

    @Test
    public void s05_helpHasFourPages() throws Exception {
        // Item 74 opens help (state 15). RIGHT, FIRE, RIGHT go from page 0 to page 3, so FIRE
        // turns a page just as RIGHT does. One more RIGHT wraps to 0 and LEFT wraps back to 3,
        // which makes four pages in all.
        g.choose(74);
        g.waitState(15, 2000);
        g.keys(Game.RIGHT, Game.FIRE, Game.RIGHT);
        assertEquals(3, g.i("GameScreen.helpPage"));
        g.key(Game.RIGHT);
        assertEquals(0, g.i("GameScreen.helpPage"));
        g.key(Game.LEFT);
        assertEquals(3, g.i("GameScreen.helpPage"));
        g.key(Game.BACK);
        g.waitState(6, 2000);
    }

    /**
     * Measures how far the credits move over the given frames, using loadProgress as the scroll
     * offset. A key of 0 measures the scroll on its own. Otherwise the key is held across the
     * counted frames, with one extra frame on each side so that the press and the release take
     * effect outside the span.
     */
    private static int scrolled(int key, int frames) throws InterruptedException {
        if (key != 0) {
            g.press(key);
            g.frames(1);
        }
        int y = g.i("GameScreen.loadProgress");
        g.frames(frames);
        // Old minus new, so text that rises gives a positive result: 300 before and 280 after
        // gives 20.
        int dy = y - g.i("GameScreen.loadProgress");
        if (key != 0) {
            g.release(key);
            g.frames(1);
        }
        return dy;
    }

    @Test
    public void s06_aboutScrollsTheCreditsWithTheVersion() throws Exception {
        g.frames(4);
        g.choose(76);
        g.waitState(14, 2000);
        // The about text must contain the version 1.0.0; the failure message prints the whole
        // text.
        assertTrue((String) g.get("GameScreen.labelText"), ((String) g.get("GameScreen.labelText")).contains("1.0.0"));
        // Traced from the expected result: "%s0" takes argument 0, giving "v1". The final "%s" has
        // no index digit after it, so it stays as written.
        assertEquals("a '%' near the end is text", "v1 at 5%s", g.call("GameScreen.formatMessage", "v%s0 at 5%s", new String[] {"1"}));
        int free = scrolled(0, 10);
        assertTrue("scrolls up by itself: " + free, free > 0);
        // Holding DOWN must beat 1.5 times the free scroll (free * 3 / 2 in integer math). UP must
        // reverse the scroll, which gives a negative distance.
        assertTrue("DOWN scrolls faster", scrolled(Game.DOWN, 10) > free * 3 / 2);
        assertTrue("UP scrolls back", scrolled(Game.UP, 10) < 0);
        g.key(Game.BACK);
        g.waitState(6, 2000);
    }

    @Test
    public void s07_eraseProgress() throws Exception {
        // Progress is written straight into the statics; with furthestLevel 3 the menu gains
        // Continue (92) as its first row.
        g.set("GameScreen.furthestLevel", 3);
        g.set("GameScreen.currentLevel", 3);
        g.goTo(6);
        assertEquals("Continue with progress", 92, g.menu()[0]);
        g.choose(73);
        g.waitState(7, 2000);
        g.frames(6);
        // Two DOWNs reach the third row, erase, which exists only when there is progress; FIRE
        // then asks question 88.
        g.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        g.frames(8);
        assertEquals(88, g.i("GameScreen.messageId"));
        // UP moves from the default to Yes before answering. Notice 89 follows and is closed with
        // a second answer.
        g.key(Game.UP);
        g.answer();
        assertTrue("notice 89", g.b("GameScreen.dialogOpen"));
        assertEquals(g.call("GameScreen.getString", 89), g.get("GameScreen.currentText"));
        g.answer();
        g.key(Game.BACK);
        g.waitState(6, 2000);
        g.frames(4);
        assertEquals("Continue gone", 69, g.menu()[0]);
        // Record byte 6 holds furthestLevel and byte 5 holds currentLevel. Erasing saves 0 and -1,
        // the value for no level chosen.
        assertEquals("progress saved as none", 0, g.record()[6]);
        assertEquals(-1, g.record()[5]);
    }

    @Test
    public void s08_menuMusicComesBack10FramesAfterAnInterruption() throws Exception {
        // Sound was turned off in s04, so options is opened again to turn it back on, since music
        // plays only with sound on.
        g.choose(73);
        g.waitState(7, 2000);
        g.frames(6);
        g.key(Game.RIGHT); // sound on again
        g.key(Game.BACK);
        g.waitState(6, 2000);
        g.frames(4);
        // Showing a Form in place of the canvas hides the canvas; the frame count, read 300 ms
        // apart, must not move while it is hidden.
        Display d = Display.getDisplay(g.midlet);
        javax.microedition.lcdui.Displayable canvas = g.display.getCurrent();
        d.setCurrent(new Form("call"));
        try {
            Thread.sleep(300);
            int frame = g.i("GameScreen.frameCount");
            Thread.sleep(300);
            assertEquals("no frames while hidden", frame, g.i("GameScreen.frameCount"));
            // This machine has no audio line, so no Player ever starts and hideNotify finds no
            // music playing: the test stands in the title music as the one playing when hidden.
            g.set("GameScreen.lastMusic", 0);
            g.set("GameScreen.currentMusic", -1);
        } finally {
            // The canvas is put back in finally, so a failed assertion does not leave later tests
            // without the game screen.
            d.setCurrent(canvas);
        }
        // The music must not restart within 8 frames of the canvas showing again, but must have
        // restarted by frame 12, with lastMusic cleared to -1.
        g.frames(8);
        assertEquals("not yet", -1, g.i("GameScreen.currentMusic"));
        g.frames(4);
        assertEquals("music started again", 0, g.i("GameScreen.currentMusic"));
        assertEquals(-1, g.i("GameScreen.lastMusic"));
    }

    /**
     * Scans the first 24 rows of the 240-pixel-wide screen for pure red, ignoring alpha; code 99
     * draws its readout in red in that band.
     */
    private static boolean redInTopBar() {
        int[] px = g.pixels();
        for (int i = 0; i < 240 * 24; i++) {
            if ((px[i] & 0xFFFFFF) == 0xFF0000) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void s09_developerCodes() throws Exception {
        // A code is typed as #, two digits, #, and each code toggles, so typing 99 twice shows the
        // red readout and then hides it.
        g.keys(Game.POUND, '9', '9', Game.POUND);
        g.frames(2);
        assertTrue("99: fps shown in red", redInTopBar());
        g.keys(Game.POUND, '9', '9', Game.POUND);
        g.frames(2);
        assertFalse(redInTopBar());
        g.keys(Game.POUND, '0', '9', Game.POUND);
        g.frames(2);
        // Code 09 sets furthestLevel to 10 and all seven bonus bits (127). With progress and bonus
        // bit 0, the rebuilt menu has Continue (92) first and time attack (154) third.
        assertEquals("09: all levels", 10, g.i("GameScreen.furthestLevel"));
        assertEquals("09: all bonus bits", 127, g.i("GameScreen.unlockMask"));
        g.keys(Game.POUND, '0', '9', Game.POUND);
        g.goTo(6);
        assertArrayEquals(new int[] {92, 69, 154, 73, 74, 76, 78}, g.menu());
    }

    @Test
    public void s10_vendorScreenInTheFullVersion() throws Exception {
        // In the full version the menu gains a row whose id depends on the language: 70 for
        // language 0 and 72 for language 1 (RulesTest shows 71 for language 2). Both rows open
        // state 20.
        g.call("Screen.setFullVersion", true);
        g.goTo(6);
        g.choose(70);
        g.waitState(20, 2000);
        g.frames(3);
        int[] px = g.pixels();
        // A pixel 20 px in from the top left must be opaque black on that screen.
        assertEquals("the module's screen", 0xFF000000, px[240 * 20 + 20]);
        g.key(Game.BACK);
        g.waitState(6, 2000);
        g.set("GameScreen.languageId", 1); // the same entry under its text for language 1
        g.goTo(6);
        g.choose(72);
        g.waitState(20, 2000);
        g.key(Game.BACK);
        g.waitState(6, 2000);
        // Language and version are set back so that s11 sees the plain menu; row 3 then holds
        // another item.
        g.set("GameScreen.languageId", 0);
        g.call("Screen.setFullVersion", false);
        g.goTo(6);
        assertNotEquals(70, g.menu()[3]);
    }

    @Test
    public void s11_exitAsksThenEnds() throws Exception {
        // Item 78 asks question 64. Answering at once takes the default, No, so the game stays on
        // the menu and the MIDlet keeps running.
        g.choose(78);
        g.frames(8);
        assertEquals(64, g.i("GameScreen.messageId"));
        g.answer(); // No is the default
        g.frames(4);
        assertEquals(6, g.state());
        assertTrue(MIDletBridge.getCurrentMIDlet() == g.midlet);
        g.choose(78);
        g.frames(8);
        // UP selects Yes. The loop then polls up to 100 times, 20 ms apart (about 2 s), until the
        // bridge reports a different current MIDlet.
        g.key(Game.UP);
        g.key(Game.FIRE);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == g.midlet; i++) {
            Thread.sleep(20);
        }
        assertTrue("the MIDlet ended", MIDletBridge.getCurrentMIDlet() != g.midlet);
    }
}
