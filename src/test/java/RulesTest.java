/*
 * Checks the rules behind the jobs by calling GameScreen, Actor, PlayerUnit and GameBase members
 * directly on one launch whose loop is paused. The areas covered are scoring and ranks, the time
 * attack table, the settings record, the main menu rows, keys, developer codes, level scripts and
 * paths, player actions, the task bytecode, the HUD and the resource loader. JUnit gives these
 * tests no fixed order and all of them share one game, so each test sets the statics it reads and
 * puts back those that would change the others. Helpers build inputs by stepping one state
 * (results, mainMenu) or by encoding bytes (script, bank).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called straight on the running suite's classes. The game is
 * started once (splash done, record store made), then its loop is paused so that the calls here
 * are the only ones touching GameScreen's statics.
 */
public class RulesTest {
    private static Game g;

    @BeforeClass
    public static void startPaused() throws Exception {
        g = Game.startToPrompt();
        // With the loop paused, runState and update run only when a test calls them. Sound is
        // turned off so that stepping states starts no music.
        g.pause();
        g.set("GameScreen.soundEnabled", false);
    }

    // ---- results (state 18) -------------------------------------------------------------

    /** Enters the results state with these figures; gives {time, item, ring bonus, total, rank}. */
    private static int[] results(int level, long time, int rings, int coins, int deaths) throws Exception {
        // The results state reads the player's stats, so a bare PlayerUnit is made through its
        // no-argument constructor when there is none. Its stats are replaced by a fresh 31-int
        // array holding only the ring count at index 13.
        if (g.get("Actor.player") == null) {
            Constructor<?> c = g.type("PlayerUnit").getDeclaredConstructor();
            c.setAccessible(true);
            g.set("Actor.player", c.newInstance());
        }
        g.set("Actor.player.stats", new int[31]);
        ((int[]) g.get("Actor.player.stats"))[13] = rings;
        g.set("GameScreen.currentLevel", level);
        g.set("GameScreen.playTime", time);
        g.set("GameScreen.coinCount", coins);
        g.set("GameScreen.deathCount", deaths);
        // Setting state 18 and running one runState step computes the scores from the figures set
        // above.
        g.set("GameScreen.currentState", 18);
        g.screen("runState", 0);
        return new int[] {g.i("GameScreen.timeScore"), g.i("GameScreen.itemScore"), g.i("GameScreen.bonusScore"),
            g.i("GameScreen.totalScore"), g.i("GameScreen.rank")};
    }

    @Test
    public void timeScoreIsFullWithinTheLevelsTargetThen100ASecondOverDownTo2000() throws Exception {
        // From these cases, level 0's target is 70 s and each whole second over costs 100. 75999
        // ms is 5 whole seconds over, so 10000 - 500 = 9500, while 70999 is less than one second
        // over and costs nothing. Level 3's target is 250 s, so 251000 costs 100. A million ms
        // would fall far lower, and the score is held at 2000.
        assertEquals(10000, results(0, 70000, 0, 0, 0)[0]);
        assertEquals("a part second over costs nothing", 10000, results(0, 70999, 0, 0, 0)[0]);
        assertEquals(9500, results(0, 75999, 0, 0, 0)[0]);
        assertEquals("level 3's own target (250 s)", 9900, results(3, 251000, 0, 0, 0)[0]);
        assertEquals(2000, results(0, 1000000, 0, 0, 0)[0]);
    }

    @Test
    public void itemScoreIs300ACoinAnd200ACountCappedAt10000AndFullOnSpecialLevels() throws Exception {
        // 10 coins and 5 deaths give 3000 + 1000 = 4000. 40 coins would give 12000, which is
        // capped at 10000. Levels 5 and 10 get the full 10000 with nothing collected.
        assertEquals(10 * 300 + 5 * 200, results(0, 0, 0, 10, 5)[1]);
        assertEquals(10000, results(0, 0, 0, 40, 0)[1]);
        assertEquals("level 5 (type bit 0x200)", 10000, results(5, 0, 0, 0, 0)[1]);
        assertEquals("level 10 (type bit 0x200)", 10000, results(10, 0, 0, 0, 0)[1]);
    }

    @Test
    public void ringBonusBands() throws Exception {
        // Rings and bonus at the edges of each band: 121 gives 5000, 101 to 120 give 4500, 91 to
        // 100 give 4000, 81 to 90 give 3500, 80 gives 3000, 21 gives 500, and 11 or 0 give
        // nothing.
        int[][] bands = {{121, 5000}, {120, 4500}, {101, 4500}, {100, 4000}, {91, 4000}, {90, 3500}, {81, 3500},
            {80, 3000}, {21, 500}, {11, 0}, {0, 0}};
        for (int[] b : bands) {
            assertEquals(b[0] + " rings", b[1], results(0, 0, b[0], 0, 0)[2]);
        }
    }

    @Test
    public void rankThresholdsAndOnlyABetterRankIsKeptAndSaved() throws Exception {
        // totals: time score (10000, or 2000 when far over) + item score; no rings, no bonus
        int[][] cases = {{0, 20, 5, 17000, 4}, {0, 23, 0, 16900, 3}, {1000000, 20, 10, 10000, 3},
            {1000000, 23, 5, 9900, 2}, {1000000, 10, 0, 5000, 2}, {1000000, 3, 10, 4900, 1}};
        for (int[] c : cases) {
            int[] r = results(1, c[0], 0, c[1], c[2]);
            assertEquals("total", c[3], r[3]);
            assertEquals("rank of " + c[3], c[4], r[4]);
        }
        int[] best = (int[]) g.get("GameScreen.bestRanks");
        // bestRanks[2] is cleared so that the first result for level 2 counts as better. The best
        // rank is saved as an int at 8 + 4 * level, and its low byte is checked.
        best[2] = 0;
        results(2, 0, 0, 0, 0); // 10000: rank 3
        assertEquals(3, best[2]);
        assertEquals("saved as the level's int", 3, g.record()[8 + 4 * 2]);
        results(2, 1000000, 0, 0, 0); // 2000: rank 1
        assertEquals("a worse rank keeps the best", 3, best[2]);
        assertEquals(3, g.record()[8 + 4 * 2]);
    }

    // ---- time attack table ------------------------------------------------------------

    @Test
    public void insertHighScoreKeepsTheFiveLowestTimesInOrder() {
        // levelStats holds five times per level, with level n starting at 5 * n and zeros as empty
        // slots. Marks in level 1's last slot and level 3's first slot show that only level 2's
        // slots, 10 to 14, change.
        int[] stats = (int[]) g.get("GameScreen.levelStats");
        java.util.Arrays.fill(stats, 0);
        stats[5 * 1 + 4] = 111;
        stats[5 * 3] = 333;
        g.set("GameScreen.timeAttackLevel", 2);
        // The result is the slot the time goes into. 50000 in an empty table takes slot 0, 30000
        // goes before it at 0, and 40000 goes between them at 1. A second 50000 goes after the one
        // it ties, at 3.
        assertEquals(0, g.call("GameScreen.insertHighScore", 50000L));
        assertEquals(0, g.call("GameScreen.insertHighScore", 30000L));
        assertEquals(1, g.call("GameScreen.insertHighScore", 40000L));
        assertEquals(3, g.call("GameScreen.insertHighScore", 60000L));
        assertEquals("a tie goes after the time it ties", 3, g.call("GameScreen.insertHighScore", 50000L));
        assertArrayEquals(new int[] {30000, 40000, 50000, 50000, 60000}, java.util.Arrays.copyOfRange(stats, 10, 15));
        // Once five times are held, a slower time gets -1 and a faster one pushes the slowest out.
        assertEquals("slower than all five", -1, g.call("GameScreen.insertHighScore", 70000L));
        assertEquals(0, g.call("GameScreen.insertHighScore", 20000L));
        assertArrayEquals("the slowest drops off", new int[] {20000, 30000, 40000, 50000, 50000},
            java.util.Arrays.copyOfRange(stats, 10, 15));
        assertEquals("no time", -1, g.call("GameScreen.insertHighScore", 0L));
        assertEquals("other levels untouched", 111, stats[9]);
        assertEquals(333, stats[15]);
    }

    // ---- record store ------------------------------------------------------------------

    @Test
    public void settingsRoundTripThroughTheRecordStoreAndResetState() throws Exception {
        // Every saved field is set away from its reset value, then saved, cleared, loaded back and
        // compared.
        String[] flags = {"newImageHidden", "secretFound", "soundEnabled", "vibrationEnabled", "progressFlag"};
        for (String f : flags) {
            g.set("GameScreen." + f, true);
        }
        g.set("GameScreen.currentLevel", 7);
        g.set("GameScreen.furthestLevel", 9);
        g.set("GameScreen.unlockMask", 0x55);
        g.set("GameScreen.timeAttackLevel", 4);
        int[] ranks = (int[]) g.get("GameScreen.bestRanks");
        int[] stats = (int[]) g.get("GameScreen.levelStats");
        for (int i = 0; i < ranks.length; i++) {
            ranks[i] = i % 5;
        }
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 70000 + 1000 * i;
        }
        stats[54] = 599000;
        g.call("GameScreen.saveSettings");
        byte[] r = g.record();
        assertEquals(275, r.length);
        // Layout: byte 5 is currentLevel, 6 is furthestLevel, 7 is unlockMask, 11 rank ints start
        // at 8 (bestRanks[1] at 12), 55 stat ints start at 52, and byte 272 is timeAttackLevel. 8
        // + 44 = 52 and 52 + 220 = 272, inside the 275 bytes.
        assertEquals(7, r[5]);
        assertEquals(9, r[6]);
        assertEquals(0x55, r[7]);
        assertEquals("bestRanks[1] little-endian at 12", 1, r[12]);
        assertEquals("levelStats[0] = 70000 = 0x11170 at 52", 0x70, r[52] & 255);
        assertEquals(0x11, r[53]);
        assertEquals(0x01, r[54]);
        assertEquals(4, r[272]);

        for (String f : flags) {
            g.set("GameScreen." + f, false);
        }
        g.set("GameScreen.currentLevel", 0);
        g.set("GameScreen.furthestLevel", 0);
        g.set("GameScreen.unlockMask", 0);
        g.set("GameScreen.timeAttackLevel", 0);
        // Fresh arrays are put in so the load has to fill them, rather than leaving the values set
        // above in place.
        g.set("GameScreen.bestRanks", new int[11]);
        g.set("GameScreen.levelStats", new int[55]);
        g.call("GameScreen.loadSettings");
        for (String f : flags) {
            assertTrue(f, g.b("GameScreen." + f));
        }
        assertEquals(7, g.i("GameScreen.currentLevel"));
        assertEquals(9, g.i("GameScreen.furthestLevel"));
        assertEquals(0x55, g.i("GameScreen.unlockMask"));
        assertEquals(4, g.i("GameScreen.timeAttackLevel"));
        assertArrayEquals(ranks, (int[]) g.get("GameScreen.bestRanks"));
        assertArrayEquals(stats, (int[]) g.get("GameScreen.levelStats"));

        // Reset, then save and load: currentLevel and timeAttackLevel come back as -1 even though
        // they were set to 3 just before. Progress and the tables come back empty, while sound and
        // vibration stay on.
        g.call("GameScreen.resetState");
        g.call("GameScreen.saveSettings");
        g.set("GameScreen.currentLevel", 3);
        g.set("GameScreen.timeAttackLevel", 3);
        g.call("GameScreen.loadSettings");
        assertEquals("no level chosen", -1, g.i("GameScreen.currentLevel"));
        assertEquals("no time-attack level chosen", -1, g.i("GameScreen.timeAttackLevel"));
        assertEquals(0, g.i("GameScreen.furthestLevel"));
        assertEquals(0, g.i("GameScreen.unlockMask"));
        assertFalse(g.b("GameScreen.progressFlag"));
        assertArrayEquals(new int[11], (int[]) g.get("GameScreen.bestRanks"));
        assertArrayEquals(new int[55], (int[]) g.get("GameScreen.levelStats"));
        assertTrue("the settings stay", g.b("GameScreen.soundEnabled") && g.b("GameScreen.vibrationEnabled"));
        // Sound is turned off again for the other tests.
        g.set("GameScreen.soundEnabled", false);
    }

    // ---- main menu -------------------------------------------------------------------------

    private static int[] mainMenu(boolean full, int language, int progress, int unlock, int savedRow) {
        g.call("Screen.setFullVersion", full);
        g.set("GameScreen.languageId", language);
        g.set("GameScreen.furthestLevel", progress);
        g.set("GameScreen.unlockMask", unlock);
        ((int[]) g.get("GameScreen.savedCursors"))[0] = savedRow;
        g.set("GameScreen.currentState", 6);
        g.screen("runState", 0);
        g.call("Screen.setFullVersion", false);
        return g.menu();
    }

    @Test
    public void mainMenuItemsByProgressBonusBitVersionAndLanguage() {
        // Progress adds Continue (92) first, and bonus bit 0 adds time attack (154) after New
        // game. The full version adds a row after New game whose id follows the language: 70 for
        // language 0, 72 for language 1 and 71 for language 2.
        assertArrayEquals(new int[] {69, 73, 74, 76, 78}, mainMenu(false, 0, 0, 0, 0));
        assertArrayEquals(new int[] {92, 69, 154, 73, 74, 76, 78}, mainMenu(false, 0, 2, 1, 0));
        assertArrayEquals("only bonus bit 0 opens time attack", new int[] {92, 69, 73, 74, 76, 78},
            mainMenu(false, 0, 2, 0x7E, 0));
        assertArrayEquals(new int[] {69, 70, 73, 74, 76, 78}, mainMenu(true, 0, 0, 0, 0));
        assertArrayEquals(new int[] {69, 71, 73, 74, 76, 78}, mainMenu(true, 2, 0, 0, 0));
        assertArrayEquals(new int[] {69, 72, 73, 74, 76, 78}, mainMenu(true, 1, 0, 0, 0));
        // Saved row 6 is past the last of five rows and is brought back to 4; a valid saved row, 3
        // of seven, is kept.
        mainMenu(false, 0, 0, 0, 6);
        assertEquals("a saved row past the end comes back to the last row", 4, g.i("GameScreen.cursor"));
        mainMenu(false, 0, 2, 1, 3);
        assertEquals(3, g.i("GameScreen.cursor"));
    }

    // ---- keys ---------------------------------------------------------------------------------

    private static boolean[] frame() {
        // Runs one update and returns whether mask 1028 was pressed in this frame and whether it
        // is held. 1028 is 1024 | 4, the masks of key codes -1 and 50.
        g.screen("update");
        return new boolean[] {(Boolean) g.call("GameScreen.hasKey", 1028, false), (Boolean) g.call("GameScreen.hasKey", 1028, true)};
    }

    @Test
    public void keyMasksAndPressedHeldBits() {
        // Codes 48 to 57, 35 and 42 are the characters '0' to '9', '#' and '*'. Only some digits
        // are checked here, and 99 maps to 0.
        int[][] masks = {{-1, 1024}, {50, 4}, {-2, 2048}, {56, 256}, {-3, 4096}, {-4, 8192}, {-5, 16384}, {53, 32},
            {-6, 32768}, {-7, 65536}, {35, 524288}, {42, 262144}, {48, 1}, {57, 512}, {99, 0}};
        for (int[] m : masks) {
            assertEquals("key " + m[0], m[1], g.call("GameScreen.keyToMask", m[0]));
        }
        g.set("GameScreen.currentState", 24); // a state that does nothing with keys
        g.set("GameScreen.dialogOpen", false);
        // Clearing every key (-1) first keeps keys left by earlier tests out of the pressed and
        // held bits.
        g.call("GameScreen.clearKeys", -1);
        for (int code : new int[] {Game.UP, 50}) {
            g.screen("keyPressed", code);
            assertArrayEquals("first frame of " + code + ": pressed and held", new boolean[] {true, true}, frame());
            assertArrayEquals("then held only", new boolean[] {false, true}, frame());
            g.screen("keyReleased", code);
            assertArrayEquals("released", new boolean[] {false, false}, frame());
        }
        g.screen("keyPressed", Game.UP);
        g.screen("keyReleased", Game.UP);
        // A press and a release between two updates still show as pressed and held for exactly one
        // frame.
        assertArrayEquals("a tap inside one frame is still seen once", new boolean[] {true, true}, frame());
        assertArrayEquals(new boolean[] {false, false}, frame());
        g.screen("keyPressed", Game.RIGHT);
        frame();
        g.screen("keyPressed", Game.UP);
        g.screen("keyReleased", Game.UP);
        frame();
        frame();
        // After UP is tapped, the held check on 8256 stays true while RIGHT is still down.
        assertTrue("a tap of another key keeps a held key", (Boolean) g.call("GameScreen.hasKey", 8256, true));
        g.screen("keyReleased", Game.RIGHT);
        frame();
        g.screen("keyPressed", Game.LSK);
        g.screen("update");
        // 49184 is 32768 | 16384 | 32 and 16416 is 16384 | 32, so LSK must map to 32768, the only
        // bit the two do not share.
        assertTrue("LSK is SEL", (Boolean) g.call("GameScreen.hasKey", 49184, false));
        assertFalse("LSK is not OK", (Boolean) g.call("GameScreen.hasKey", 16416, false));
        g.screen("keyReleased", Game.LSK);
        g.screen("keyPressed", Game.FIRE);
        g.screen("update");
        assertTrue("FIRE is SEL and OK", (Boolean) g.call("GameScreen.hasKey", 49184, false)
            && (Boolean) g.call("GameScreen.hasKey", 16416, false));
        g.screen("keyReleased", Game.FIRE);
        g.screen("update");
    }

    /**
     * Feeds the codes as key releases; each # is followed by one call to the overlay, which acts
     * on the entry.
     */
    private static void type(int... codes) {
        for (int c : codes) {
            if (c == Game.POUND) {
                g.screen("keyReleased", c);
                g.call("GameScreen.drawDebugOverlay"); // once a frame, at the end of runState
            } else {
                g.screen("keyReleased", c);
            }
        }
    }

    @Test
    public void developerCodesArePoundTwoDigitsPoundAndToggle() {
        g.set("GameScreen.cheatMask", 0);
        // Code 03 toggles bit 4 of cheatMask and 99 toggles bit 2. 12 is not a code and a
        // three-digit entry is ignored, so both leave the mask as it was.
        type(Game.POUND, '0', '3', Game.POUND);
        assertEquals("03: bit 4", 1 << 4, g.i("GameScreen.cheatMask"));
        type(Game.POUND, '9', '9', Game.POUND);
        assertEquals("99: bit 2 as well", 1 << 4 | 1 << 2, g.i("GameScreen.cheatMask"));
        type(Game.POUND, '0', '3', Game.POUND);
        assertEquals("03 again turns it off", 1 << 2, g.i("GameScreen.cheatMask"));
        type(Game.POUND, '1', '2', Game.POUND);
        type(Game.POUND, '0', '0', '1', Game.POUND);
        assertEquals("unknown codes and three digits", 1 << 2, g.i("GameScreen.cheatMask"));
        g.set("GameScreen.cheatMask", 0);
    }

    // ---- level script -------------------------------------------------------------------

    private static byte[] script(int[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] r : records) {
            out.write(r.length);
            for (int v : r) {
                out.write(v & 255);
                out.write(v >> 8 & 255);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void loadScriptMakesOneObjectARecordAndStopsAtABadRecord() {
        // Fields are read as type, order, x, y and then extras. Type 0 is the player, 6 a ring and
        // 105 a region, and x and y are whole pixels that become fixed point.
        g.set("GameScreen.loadedLevel", 0);
        g.call("GameScreen.loadScript", (Object) script(
            new int[] {0, 5, 40, 60, 0, 1},          // player, facing flag set
            new int[] {6, 2, 100, 80, 0},            // ring
            new int[] {24, 9, 0, 0, 0},              // places nothing
            new int[] {4, 8, 0, 0, 0, 0, 7},         // an unlisted type-4 kind: places nothing
            new int[] {6, 3, 120, 80, 0},            // ring
            new int[] {105, 0, 29, 51, 0, 100, 40},  // region
            new int[] {6, 4, 1},                     // bad: fewer than five shorts
            new int[] {6, 7, 140, 80, 0}));
        // Loading stops at the record with only three shorts, so the ring with order 7 after it is
        // never made.
        assertEquals("player and two rings; nothing after the bad record", 3, g.i("GameScreen.levelActorCount"));
        Object[] actors = (Object[]) g.get("GameScreen.levelActors");
        assertSame(g.get("Actor.player"), actors[0]);
        assertEquals(40 << 8, g.i("Actor.player.posX"));
        assertEquals(60 << 8, g.i("Actor.player.posY"));
        assertEquals(5, g.i("Actor.player.order"));
        // Each row is slot, order, x and index. The second ring's index is 2, not 4, because the
        // two records that place nothing are not counted.
        int[][] rings = {{1, 2, 100, 1}, {2, 3, 120, 2}};
        for (int[] r : rings) {
            assertEquals(0x10007, Game.i(actors[r[0]], "kind"));
            assertEquals(r[1], Game.i(actors[r[0]], "order"));
            assertEquals(r[2] << 8, Game.i(actors[r[0]], "posX"));
            assertEquals("index counts made objects only", r[3], Game.i(actors[r[0]], "index"));
        }
        // The region {105, 0, 29, 51, 0, 100, 40} becomes 20, 60, 120, 100: 29 and 51 round to the
        // nearest multiple of 20, and the far corner adds 100 and 40 to that origin.
        assertEquals(1, g.i("GameScreen.regionCount"));
        assertArrayEquals("snapped to 20 px", new int[] {20 << 8, 60 << 8, 120 << 8, 100 << 8},
            ((int[][]) g.get("GameScreen.regions"))[0]);
    }

    @Test
    public void buildSegmentsMakesPathsFromTheirHeadsLinks() {
        // Type 100 is a path head and 101 a node; each record has its id as order and its next id
        // last, and a head whose next is -1 makes no path. Here the head leads to node 2, then 3,
        // then 4, and the path is built in link order whatever order the records come in.
        g.set("Actor.regionCount", 0);
        g.call("GameScreen.loadScript", (Object) script(
            new int[] {100, 9, 0, 0, 0, -1},         // a head with no next node: no path
            new int[] {100, 1, 0, 0, 7, 2},          // head, its own point unused
            new int[] {101, 3, 200, 50, 0x200, 4},
            new int[] {101, 2, 100, 50, 0x100, 3},
            new int[] {101, 4, 300, 100, 0, -1}));
        g.call("GameScreen.buildSegments");
        assertEquals(1, g.i("Actor.regionCount"));
        // The node list is dropped once the paths are built.
        assertNull(g.get("GameScreen.pathNodes"));
        int[] p = ((int[][]) g.get("Actor.regionBounds"))[0];
        int d0 = (Integer) g.call("Actor.directionOf", 100 - 200, 0) << 8;
        int d1 = (Integer) g.call("Actor.directionOf", 200 - 300, 50 - 100) << 8;
        // The region row holds the head's last two fields (7 and 2), the nodes' bounding box
        // widened by 15360 (60 px) on each side, the points in link order, one direction per slot
        // shifted left 8, and each slot's flags taken from its starting node.
        assertArrayEquals(new int[] {7, 2, (100 << 8) - 15360, (50 << 8) - 15360, (300 << 8) + 15360, (100 << 8) + 15360,
            100 << 8, 50 << 8, 200 << 8, 50 << 8, 300 << 8, 100 << 8, d0, d1, 0x100, 0x200}, p);
    }

    @Test
    public void onASteepSlotARollTakesItsOwnStepFrom44() throws Exception {
        // One slot from (100, 100) to (130, 0), 30 across and 100 up. The player is placed on slot
        // 0 of region 0, resolveAction turns run 4 and roll 6 into slope variants, and mapAction
        // maps each one back.
        g.set("Actor.regionCount", 0);
        g.call("GameScreen.loadScript", (Object) script(
            new int[] {100, 1, 0, 0, 0, 2},
            new int[] {101, 2, 100, 100, 0, 3},
            new int[] {101, 3, 130, 0, 0, -1}));     // one slot, far steeper than 45 degrees
        g.call("GameScreen.buildSegments");
        java.lang.reflect.Constructor<?> make = g.type("PlayerUnit").getDeclaredConstructor();
        make.setAccessible(true);
        Object p = make.newInstance();
        g.set("Actor.player", p);
        java.lang.reflect.Field f = g.type("Actor").getDeclaredField("regionIndex");
        f.setAccessible(true);
        f.setInt(p, 0);
        f = g.type("Actor").getDeclaredField("slotIndex");
        f.setAccessible(true);
        f.setInt(p, 0);
        int run = (Integer) Game.on(p, "resolveAction", 4);
        int roll = (Integer) Game.on(p, "resolveAction", 6);
        assertEquals("a run takes a slope step of 35..42", 4, g.call("PlayerUnit.mapAction", run));
        assertTrue(run != 4);
        // A run step lies in 35 to 42 and a roll step in 44 to 51, so equal offsets mean both took
        // the step from the same slope; for example, run 38 pairs with roll 47.
        assertEquals("a roll takes the same step of 44..51", run - 35, roll - 44);
        assertEquals(6, g.call("PlayerUnit.mapAction", roll));
        g.set("Actor.player", null);
    }

    @Test
    public void aJumpFromWaterInTheRunningFormKeepsItsOwnRise() throws Exception {
        // Flag 2048 on the head makes a water path. The player stands on it in state 1 with
        // actionMask 5 and pressed bit 8, and one handleControls call must put it in state 16 with
        // velY -7680, which is -30 px in 8-bit fixed point.
        g.set("Actor.regionCount", 0);
        g.call("GameScreen.loadScript", (Object) script(
            new int[] {100, 1, 0, 0, 2048, 2},      // a water path
            new int[] {101, 2, 0, 100, 0, 3},
            new int[] {101, 3, 200, 100, 0, -1}));
        g.call("GameScreen.buildSegments");
        Constructor<?> make = g.type("PlayerUnit").getDeclaredConstructor();
        make.setAccessible(true);
        Object p = make.newInstance();
        g.set("Actor.player", p);
        g.set("Actor.player.animation", g.call("GameBase.loadSprite", 0, 1, false, false));
        g.set("Actor.player.regionIndex", 0);
        g.set("Actor.player.slotIndex", 0);
        g.set("Actor.player.state", 1);
        g.set("Actor.player.stats", new int[31]);
        g.set("PlayerUnit.actionMask", 5);
        g.set("GameScreen.pressedKeys", 8);
        Game.on(p, "handleControls");
        // Pressed keys are cleared at once so the value does not carry into other tests.
        g.set("GameScreen.pressedKeys", 0);
        assertEquals(16, g.i("Actor.player.state"));
        assertEquals(-7680, g.i("Actor.player.velY"));
        g.set("Actor.player", null);
    }

    // ---- task scripts ---------------------------------------------------------------------

    private static byte[] bank(int[]... tasks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (int[] t : tasks) {
            out.write(t.length);
            out.write(t.length >> 8);
            for (int b : t) {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void taskScriptOpcodes() {
        // Flag operands are four bytes, low byte first, so 0, 0, 0x20, 0 is 0x200000. The sprite
        // must keep 0x10 and lose 0x200000, which the mask 0x200010 checks.
        g.set("GameScreen.taskCode", bank(new int[] {42, 9},
            new int[] {11, 40, 0, 80, 0, 4,                    // Camera.MoveTo(40, 80) over 4 frames
                21, 2, 0, 1, 10, 0, 20, 0, 7,                   // Sprite[2].New(sprite 1, 10, 20, type 7)
                30, 2, 50, 0, 60, 0,                            // Sprite[2].SetPos(50, 60)
                23, 2, 0x10, 0, 0, 0,                           // AddFlags(0x10)
                24, 2, 0, 0, 0x20, 0,                           // RemoveFlags(0x200000)
                46, 1, 3, 27, 2, 2, 1,                          // SetAnimBase(1, 3), SetAnimEx(2, 2, base 1)
                43, 4, 1,                                       // Event(4, 1): letterbox 70
                42, 3,                                          // Wait(3)
                22, 2, 0xEE, 43, 2, 1},                         // Delete, an unknown opcode, Event(2, 1)
            new int[] {11, 8, 0, 8, 0, 0}));
        g.set("GameScreen.cameraX", 0);
        g.set("GameScreen.cameraY", 0);
        assertTrue((Boolean) g.call("GameScreen.startTask", 1));
        g.call("GameScreen.runTaskBytecode");
        Object sprite = ((Object[]) g.get("GameScreen.taskSprites"))[2];
        assertNotNull("Sprite.New", sprite);
        assertEquals(50 << 8, Game.i(sprite, "posX"));
        assertEquals(60 << 8, Game.i(sprite, "posY"));
        assertEquals(7, Game.i(sprite, "kind"));
        assertEquals(0x10, Game.i(sprite, "flagsB") & 0x200010);
        assertEquals("anim 2 + base 3", 5, Game.i(sprite, "frame"));
        assertEquals(1, g.i("GameScreen.letterboxMode"));
        assertEquals(70, g.i("GameScreen.letterboxTarget"));
        // MoveTo(40, 80) over 4 frames takes no step in its own frame. After that x moves 2560 (10
        // px) per frame, giving 2560, 5120, 7680, and y is 3/4 of the way there, at 60 px.
        assertEquals("no camera step in the frame of MoveTo", 0, g.i("GameScreen.camX"));
        int[] camX = {2560, 5120, 7680};
        for (int i = 0; i < 3; i++) {
            g.call("GameScreen.runTaskBytecode");
            assertEquals("camera step " + i, camX[i], g.i("GameScreen.camX"));
            // Wait(3) keeps the sprite for two more steps. The third step resumes the script,
            // deletes sprite 2, passes over 0xEE as a single byte and runs Event(2, 1), which sets
            // cameraMode to 1.
            assertEquals("Wait(3) parks the script", i < 2, ((Object[]) g.get("GameScreen.taskSprites"))[2] != null);
        }
        assertEquals((80 << 8) * 3 / 4, g.i("GameScreen.camY"));
        assertEquals("the unknown opcode took one byte", 1, g.i("GameScreen.cameraMode"));
        assertTrue(g.b("GameScreen.taskRunning"));
        // Reaching the end of the task's bytes stops it and returns cameraMode to 0.
        g.call("GameScreen.runTaskBytecode");
        assertFalse("the end stops the task", g.b("GameScreen.taskRunning"));
        assertEquals(0, g.i("GameScreen.cameraMode"));
        // Task 2 moves the camera to (8, 8) over 0 frames, which places it at once.
        g.call("GameScreen.startTask", 2);
        g.call("GameScreen.runTaskBytecode");
        assertEquals("0 frames snaps", 8 << 8, g.i("GameScreen.camX"));
        g.call("GameScreen.runTaskBytecode");
        // Letterbox and HUD are put back for the other tests.
        g.set("GameScreen.letterboxMode", 0);
        g.set("GameScreen.hudHidden", false);
    }

    // ---- HUD ---------------------------------------------------------------------------------

    @Test
    public void formatTimeShowsMinutesSecondsAndHundredths() {
        // Milliseconds become minutes, two-digit seconds and two-digit hundredths, cut off rather
        // than rounded, so 125999 shows as 2 : 05 . 99.
        String[][] cases = {{"65050", "1 : 05 . 05"}, {"65430", "1 : 05 . 43"}, {"0", "0 : 00 . 00"},
            {"125999", "2 : 05 . 99"}, {"599000", "9 : 59 . 00"}};
        for (String[] c : cases) {
            assertEquals(c[1], g.call("GameScreen.formatTime", Long.parseLong(c[0])));
        }
        // 0 counts as no time and shows dashes.
        assertEquals("--  :  --  .  --", g.call("GameScreen.formatTimeOrPlaceholder", 0L));
    }

    @Test
    public void hudSlotsKeepTheNewestThreeEntries() {
        // Three {id, value} slots. Adding to a full list drops the oldest and appends the new
        // entry. A call with -1 only packs the used slots to the front, and the next entry then
        // fills the first free slot.
        g.set("GameScreen.hudSlots", new int[][] {{5, 1000}, {6, 2000}, {7, 3000}});
        g.call("GameScreen.updateHudSlots", 8, 4000);
        int[][] s = (int[][]) g.get("GameScreen.hudSlots");
        assertArrayEquals(new int[][] {{6, 2000}, {7, 3000}, {8, 4000}}, s);
        // After the shift the rows must be distinct arrays, so a later write to one slot does not
        // show up in another.
        assertTrue("each slot its own row", s[0] != s[1] && s[1] != s[2] && s[0] != s[2]);
        g.set("GameScreen.hudSlots", new int[][] {{-1, 0}, {6, 2000}, {-1, 0}});
        g.call("GameScreen.updateHudSlots", -1, 0);
        assertArrayEquals("compacted", new int[][] {{6, 2000}, {-1, 0}, {-1, 0}}, (int[][]) g.get("GameScreen.hudSlots"));
        g.call("GameScreen.updateHudSlots", 9, 500);
        assertArrayEquals(new int[][] {{6, 2000}, {9, 500}, {-1, 0}}, (int[][]) g.get("GameScreen.hudSlots"));
        // The slots are left empty for other tests.
        g.set("GameScreen.hudSlots", new int[][] {{-1, 0}, {-1, 0}, {-1, 0}});
    }

    // ---- loader --------------------------------------------------------------------------

    @Test
    public void loaderAnswersAMissingPackOrEntryWithNothing() {
        // Opening /99, a pack that does not load, makes loadBytes give null and loadSprite an
        // empty Animation instead of failing.
        g.call("GameBase.openResource", "/99");
        assertNull(g.call("GameBase.loadBytes", 0));
        Object empty = g.call("GameBase.loadSprite", 0, 1, false, false);
        assertEquals("an empty Animation", 0, Game.on(empty, "getFrameCount", 0));
        // Pack /5 has entries 0 to 3, so index 4 is past the end and gives null.
        g.call("GameBase.openResource", "/5");
        assertNotNull(g.call("GameBase.loadBytes", 3));
        assertNull("pack /5 has four entries", g.call("GameBase.loadBytes", 4));
        g.call("GameBase.closeResource");
        assertNull("closed", g.call("GameBase.loadBytes", 0));
        // The three-argument open loads text. With a pack that does not load, every text is the
        // empty string, and ids out of range, 100000 and -1, also give the empty string.
        g.call("GameBase.openResource", "/99", 0, 1);
        assertEquals("", g.call("GameBase.getText", 51));
        g.call("GameBase.openResource", "/1", 0, 1);
        // Text 51 is the sound prompt that s01 of MenuJobsTest waits for.
        assertEquals("Turn the sound on?", g.call("GameBase.getText", 51));
        assertEquals("", g.call("GameBase.getText", 100000));
        assertEquals("", g.call("GameBase.getText", -1));
    }
}
