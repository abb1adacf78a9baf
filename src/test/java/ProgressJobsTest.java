/*
 * Runs Continue, the ending with its credits reward, and time attack in order on one launch. The
 * launch turns sound off and writes progress into the statics before re-entering the menu, so
 * Continue and time attack are offered. Each test leaves the game where the next one needs it, and
 * the last test ends back at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Continue, the ending (with the credits reward) and time attack on one start of the MIDlet, with the progress of a player who has reached
 * level 10 and earned every bonus (set in the game's statics as the record store would give it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressJobsTest {
    private static Game g;

    @BeforeClass
    public static void launch() throws Exception {
        g = Game.startToPrompt();
        // DOWN picks No at the sound prompt, so no music plays during the run.
        g.key(Game.DOWN);
        g.answer();
        g.waitState(5, 2000);
        g.key(Game.FIRE);
        g.waitState(6, 2000);
        // furthestLevel 10 and all seven bonus bits make Continue and time attack appear. The menu
        // is entered again after these are set, so its rows are built from them.
        g.set("GameScreen.furthestLevel", 10);
        g.set("GameScreen.currentLevel", 0);
        g.set("GameScreen.unlockMask", 0x7F);
        g.goTo(6);
    }

    @Test
    public void s01_continuePicksALevel() throws Exception {
        g.choose(69);
        g.frames(8);
        // A new game (69) started over existing progress asks question 88 first; No keeps the game
        // on the menu.
        assertEquals("a new game over progress asks first", 88, g.i("GameScreen.messageId"));
        g.answer(); // No
        assertEquals(6, g.state());
        g.key(Game.UP);
        g.choose(92);
        g.waitState(10, 2000);
        g.frames(6);
        // In the level picker (state 10), three RIGHTs reach the last tab and two DOWNs reach its
        // third level, level 10.
        g.keys(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.DOWN, Game.DOWN);
        assertTrue(g.b("GameScreen.canContinue"));
        g.key(Game.FIRE);
        g.waitState(22, 2000);
        assertEquals("the last tab's third level", 10, g.i("GameScreen.currentLevel"));
        g.play();
        assertEquals(10, g.i("GameScreen.loadedLevel"));
    }

    @Test
    public void s02_endingThenCredits() throws Exception {
        Object boss = g.get("Actor.boss");
        assertNotNull("level 10 has its boss", boss);
        g.pause(); // the boss takes its last hit between two frames
        ((int[]) g.get("Actor.boss.stats"))[1] = 1;
        // With the boss's stats[1] set to 1, the player's held action on the boss is expected to
        // end the level and enter results (state 18).
        Game.on(boss, "startHeldAction", g.get("Actor.player"), 0);
        g.resume();
        g.waitState(18, 3000);
        g.frames(8);
        g.key(Game.FIRE);
        // FIRE on the results screen leads to the ending (state 28); 30 frames later the text has
        // started to fade in.
        g.waitState(28, 5000);
        g.frames(30);
        assertTrue("the ending text fades in", g.i("GameScreen.introFade") > 0);
        g.call("Screen.setFullVersion", true); // the credits reward is offered in the full version only
        g.key(Game.LSK);
        g.waitState(14, 3000);
        // LSK in the ending moves to state 14 with the reward offered. The next LSK shows the
        // reward's text first, and one more reaches state 20, after which record byte 1 is set.
        assertTrue("the reward is offered", g.b("GameScreen.abortRequested"));
        g.frames(4);
        g.key(Game.LSK);
        assertTrue("its text first", (Boolean) Game.of(g.display.getCurrent(), "rewardShown"));
        g.key(Game.LSK);
        g.waitState(20, 2000);
        assertEquals("found and saved", 1, g.record()[1]);
        // The plain version is put back, and BACK returns to the menu for s03.
        g.call("Screen.setFullVersion", false);
        g.key(Game.BACK);
        g.waitState(6, 2000);
    }

    @Test
    public void s03_timeAttackRecordsSaved() throws Exception {
        g.frames(4);
        // Item 154 opens time attack (state 21); FIRE picks level 0 and play starts in state 26.
        g.choose(154);
        g.waitState(21, 2000);
        g.frames(6);
        g.key(Game.FIRE);
        g.waitState(26, 2000);
        assertEquals(0, g.i("GameScreen.timeAttackLevel"));
        g.play();
        assertEquals(0, g.i("GameScreen.loadedLevel"));
        g.frames(10);
        g.moveToPlayer(g.actor(0x1000B));
        // Reaching the goal ends the run in state 27, where chapter 0 on the current screen means
        // first place.
        g.waitState(27, 5000);
        g.frames(8);
        assertEquals("first place", 0, Game.i(g.display.getCurrent(), "currentChapter"));
        long time = (Long) g.get("GameScreen.totalTime");
        assertTrue(time > 0);
        assertEquals(time, ((int[]) g.get("GameScreen.levelStats"))[0]);
        byte[] r = g.record();
        // The run's time lands in levelStats[0] and is saved little-endian in record bytes 52 to
        // 55.
        assertEquals("saved", time, (r[52] & 255) | (r[53] & 255) << 8 | (r[54] & 255) << 16 | (r[55] & 255) << 24);
        // Item 220 asks question 95; UP then the answer choose Yes, which returns to the menu.
        g.choose(220);
        g.frames(8);
        assertEquals(95, g.i("GameScreen.messageId"));
        g.key(Game.UP);
        g.answer();
        g.waitState(6, 2000);
    }
}
