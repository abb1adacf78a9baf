/*
 * Plays one launch with sound off through level 0, level 1 and the start of level 2, one job per
 * test in NAME_ASCENDING order. Each test relies on where the one before left the game and the
 * player. An object a job needs is looked up by its kind and moved onto the player, so no test has
 * to walk the level. Player stats are read by index: 13 is rings, 14 is lives, and 17 stays
 * nonzero while the player still blinks after a hit. Positions are fixed point with 8 fraction
 * bits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of play, with sound off, on one start of the MIDlet: a new game played
 * through level 0 and level 1, then level 2 with LEFT held from its start. Where a job needs the
 * player at an object, the test puts the object where the player stands.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    /**
     * Kinds used to look objects up by their kind field; RING is also matched against each
     * object's kind when the flung rings are counted.
     */
    private static final int RING = 0x10007, CHECKPOINT = 48, ENEMY = 0x10001, GOAL = 0x1000B;
    private static Game g;

    @BeforeClass
    public static void launch() throws Exception {
        // Starts the MIDlet up to the sound prompt, which s01 answers.
        g = Game.startToPrompt();
    }

    @Test
    public void s01_soundNoKeepsSilence() throws Exception {
        // DOWN moves to No (choice 0), so no music is asked for and currentMusic stays at -1.
        g.key(Game.DOWN);
        assertEquals(0, g.i("GameScreen.choice"));
        g.answer();
        g.waitState(5, 2000);
        assertFalse(g.b("GameScreen.soundEnabled"));
        assertEquals("no music asked for", -1, g.i("GameScreen.currentMusic"));
    }

    @Test
    public void s02_newGameIntroStoryLoadingPlay() throws Exception {
        g.key(Game.FIRE);
        g.waitState(6, 2000);
        g.frames(4);
        // Item 69 starts a new game: the intro runs as a task in state 25, and LSK leaves it for
        // state 22, which shows the level-0 story.
        g.choose(69);
        g.waitState(25, 2000);
        assertTrue("the intro task runs", g.b("GameScreen.taskRunning"));
        g.frames(3);
        g.key(Game.LSK);
        g.waitState(22, 2000);
        assertEquals(0, g.i("GameScreen.currentLevel"));
        String story = (String) g.call("GameScreen.getString", 173);
        // Whitespace is removed on both sides, so only the characters and their order are compared
        // with string 173.
        assertEquals(story.replaceAll("\\s", ""), ((String) g.get("GameScreen.labelText")).replaceAll("\\s", ""));
        g.play();
        assertEquals(0, g.i("GameScreen.loadedLevel"));
        assertNotNull(g.get("Actor.player"));
        // After loading, the player exists and has three lives.
        assertEquals(3, g.stats()[14]);
    }

    @Test
    public void s03_runJumpCameraAndClock() throws Exception {
        // Fixed point with 8 fraction bits, so 20 << 8 is 20 pixels.
        int x = g.i("Actor.player.posX");
        g.press(Game.RIGHT);
        g.frames(4);
        // UP is held for a single frame to jump while RIGHT keeps the run going.
        g.press(Game.UP);
        g.frames(1);
        g.release(Game.UP);
        int y = g.i("Actor.player.posY");
        int top = y;
        int cam = 0;
        for (int i = 0; i < 6; i++) {
            g.frames(1);
            cam = Math.max(cam, g.i("GameScreen.cameraX"));
            // Only heights before x 190 count, so climbing the hill is not taken for the jump; a
            // smaller y is higher up.
            if (g.i("Actor.player.posX") < 190 << 8) { // the flat ground before the hill
                top = Math.min(top, g.i("Actor.player.posY"));
            }
        }
        g.release(Game.RIGHT);
        // LEFT brakes. The loop runs while x still grows, for at most 40 frames, and keeps the
        // furthest camera x it sees.
        g.press(Game.LEFT); // brake
        for (int i = 0, last = 0; i < 40 && g.i("Actor.player.posX") > last; i++) {
            last = g.i("Actor.player.posX");
            g.frames(1);
            cam = Math.max(cam, g.i("GameScreen.cameraX"));
        }
        g.release(Game.LEFT);
        assertTrue("runs right", g.i("Actor.player.posX") > x + (20 << 8));
        assertTrue("the camera follows", cam > 0);
        // The game is paused so that the time and its HUD text are read from the same frame.
        g.pause();
        long time = (Long) g.get("GameScreen.playTime");
        String clock = (String) g.get("GameScreen.timeText");
        g.resume();
        assertTrue(time > 500);
        assertEquals("the HUD clock", g.call("GameScreen.formatTime", time), clock);
        // y - top is how far the jump rose, and it must be more than 10 px.
        assertTrue("UP jumps: rose " + ((y - top) >> 8) + " px", y - top > 10 << 8);
    }

    @Test
    public void s04_ringsHitsDeathCheckpointGameOver() throws Exception {
        // Waits, up to 60 steps of 3 frames, until x stays the same across a step and stats[17] is
        // 0. This keeps leftover motion or blinking from spoiling the pickups below.
        for (int i = 0, x = -1; i < 60 && (x != g.i("Actor.player.posX") || g.stats()[17] > 0); i++) {
            x = g.i("Actor.player.posX"); // until the player stands still, and blinks no more
            g.frames(3);
        }
        int rings = g.stats()[13];
        Object ring = g.actor(RING);
        g.moveToPlayer(ring);
        g.frames(3);
        assertEquals("a ring taken", rings + 1, g.stats()[13]);
        // Flag 0x40000 in flagsB marks the taken ring as gone.
        assertTrue("and gone", (Game.i(ring, "flagsB") & 0x40000) != 0);
        Object checkpoint = g.actor(CHECKPOINT);
        g.moveToPlayer(checkpoint);
        g.frames(3);
        assertEquals("checkpoint taken", 1, Game.i(checkpoint, "state"));
        // Taking the checkpoint sets its state to 1 and stores a saved state, which the respawn
        // below returns to.
        assertNotNull(g.get("GameScreen.savedState"));
        int savedX = Game.i(checkpoint, "posX");
        // The ring count is set to 30 so that the number flung off on the hit is known.
        g.stats()[13] = 30; // two rings of pieces: 18 and 12
        g.moveToPlayer(g.actor(ENEMY));
        g.frames(3);
        assertEquals("a hit scatters the rings", 0, g.stats()[13]);
        // Flung rings are RING objects with flag 0x10 in flagsC. Each must differ in position or
        // velocity, so the set of their four values has to reach 30 members.
        int flung = 0;
        java.util.Set<String> paths = new java.util.HashSet<>();
        Object[] a = (Object[]) g.get("GameScreen.levelActors");
        for (int k = 0; k < g.i("GameScreen.levelActorCount"); k++) {
            if (Game.i(a[k], "kind") == RING && (Game.i(a[k], "flagsC") & 0x10) != 0) {
                flung++;
                paths.add(Game.i(a[k], "posX") + "," + Game.i(a[k], "posY") + "," + Game.i(a[k], "velX") + "," + Game.i(a[k], "velY"));
            }
        }
        assertEquals("30 rings fly off", 30, flung);
        assertEquals("each on its own path", flung, paths.size());
        // Waits out the blinking, up to 80 frames, so that the next enemy touch counts as a hit.
        for (int i = 0; i < 80 && g.stats()[17] > 0; i++) {
            g.frames(1);
        }
        g.frames(5);
        g.moveToPlayer(g.actor(ENEMY));
        // With no rings the hit costs a life; the loop waits up to 150 frames for lives to drop
        // below 3.
        for (int i = 0; i < 150 && g.stats()[14] == 3; i++) {
            g.frames(1);
        }
        assertEquals("a hit without rings costs a life", 2, g.stats()[14]);
        // The respawn x is compared in whole pixels and must be within 20 of the checkpoint's x.
        assertEquals("back at the checkpoint", savedX >> 8, g.i("Actor.player.posX") >> 8, 20);
        g.frames(5);
        // Zero lives and no blinking make the next hit end the game (state 19), with a retry
        // dialog.
        g.stats()[14] = 0;
        g.stats()[17] = 0;
        g.moveToPlayer(g.actor(ENEMY));
        g.waitState(19, 10000);
        g.frames(8);
        assertTrue("retry dialog", g.b("GameScreen.dialogOpen"));
        g.answer(); // Yes: play the level again
        g.waitState(13, 2000);
        g.frames(3);
        // Retrying the level restores three lives.
        assertEquals(3, g.stats()[14]);
    }

    @Test
    public void s05_pauseMenuAndResume() throws Exception {
        g.frames(10);
        // LSK opens the pause menu (state 11), whose six rows start with resume.
        g.key(Game.LSK);
        g.waitState(11, 2000);
        g.frames(8);
        assertArrayEquals(new int[] {93, 94, 73, 74, 68, 78}, g.menu());
        long time = (Long) g.get("GameScreen.playTime");
        int x = g.i("Actor.player.posX");
        g.frames(5);
        // Over 5 paused frames, the play time and the player's x stay unchanged.
        assertEquals("the clock stops", time, (long) (Long) g.get("GameScreen.playTime"));
        assertEquals(x, g.i("Actor.player.posX"));
        g.key(Game.FIRE); // resume, the first row
        g.waitState(13, 2000);
        g.frames(3);
        assertTrue("the clock goes on", (Long) g.get("GameScreen.playTime") > time);
    }

    @Test
    public void s06_hidingPausesPlay() throws Exception {
        // Hiding the canvas for 300 ms during play must leave the game in the pause menu (state
        // 11) once the canvas shows again; BACK then returns to play (state 13).
        Display d = Display.getDisplay(g.midlet);
        Displayable canvas = g.display.getCurrent();
        d.setCurrent(new Form("call"));
        try {
            Thread.sleep(300);
        } finally {
            d.setCurrent(canvas);
        }
        g.waitState(11, 3000);
        g.frames(8);
        g.key(Game.BACK);
        g.waitState(13, 2000);
    }

    /**
     * Low byte of a value; task operands are written low byte first.
     */
    private static int lo(int v) {
        return v & 255;
    }

    @Test
    public void s07_scriptedSceneDialogueCameraSkip() throws Exception {
        g.frames(5);
        int x = g.i("Actor.player.posX") >> 8;
        int y = g.i("Actor.player.posY") >> 8;
        int camX = g.i("GameScreen.cameraX");
        int camY = g.i("GameScreen.cameraY");
        // Coordinates go in as whole pixels, low byte first. The camera moves 150 px right over 20
        // frames, and the closing Wait(250) keeps the task running until LSK skips it.
        int[] task = {43, 19, 1, 43, 2, 1,                      // skippable (icon 44), script camera
            21, 1, 0, 0, lo(x), x >> 8, lo(y), y >> 8, 0,       // Sprite[1].New(sprite 0) at the player
            43, 24, 173, 43, 26, 1,                             // speaker 1 says text 173, wait for it
            11, lo(camX + 150), (camX + 150) >> 8, lo(camY), camY >> 8, 20, // camera 150 px right
            42, 250};
        // A one-task bank: a zero byte, then the task length as two little-endian bytes (the high
        // byte is 0 because the task is under 256 bytes), then the opcodes.
        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        bank.write(0);
        bank.write(task.length);
        bank.write(0);
        for (int b : task) {
            bank.write(b);
        }
        g.pause(); // a trigger of the level starts a task between two frames
        g.set("GameScreen.taskCode", bank.toByteArray());
        // Tasks are numbered from 0, so 0 is the only task in this bank.
        g.call("GameScreen.startTask", 0);
        g.resume();
        g.frames(3);
        assertTrue("dialogue box", g.b("GameScreen.popupVisible"));
        // Icon 44 on the left soft key marks the task as skippable.
        assertEquals("skip icon", 44, g.i("GameScreen.leftSoftLabel"));
        assertNotNull("sprite made by the script", ((Object[]) g.get("GameScreen.taskSprites"))[1]);
        String page = ((String[]) g.get("GameScreen.popupTexts"))[0];
        assertTrue(page, page.contains((String) g.call("GameScreen.getString", 221)));
        // FIRE pages through the dialogue, up to 6 presses, until the box closes.
        for (int i = 0; i < 6 && g.b("GameScreen.popupVisible"); i++) {
            g.key(Game.FIRE);
        }
        assertFalse("OK pages through to the end", g.b("GameScreen.popupVisible"));
        int cam = g.i("GameScreen.cameraX");
        g.frames(8);
        assertTrue("the camera moves", g.i("GameScreen.cameraX") > cam);
        assertTrue(g.b("GameScreen.taskRunning"));
        // LSK is pressed and released with frames in between so that the skip is seen; the task
        // stops and play (state 13) goes on.
        g.press(Game.LSK);
        g.frames(2);
        g.release(Game.LSK);
        g.frames(2);
        assertFalse("LSK skips the rest", g.b("GameScreen.taskRunning"));
        assertEquals(13, g.state());
    }

    @Test
    public void s08_finishLevelResultsSaved() throws Exception {
        g.frames(5);
        // Touching the goal ends level 0 and enters the results state (18).
        g.moveToPlayer(g.actor(GOAL));
        g.waitState(18, 3000);
        g.frames(8);
        int rank = g.i("GameScreen.rank");
        // The total is the sum of the time, item and bonus scores. The rank, 1 to 4, becomes level
        // 0's best and is saved as an int from record byte 8; its low byte is compared.
        assertEquals(g.i("GameScreen.timeScore") + g.i("GameScreen.itemScore") + g.i("GameScreen.bonusScore"),
            g.i("GameScreen.totalScore"));
        assertTrue(rank >= 1 && rank <= 4);
        assertEquals(rank, ((int[]) g.get("GameScreen.bestRanks"))[0]);
        assertEquals("best rank saved", rank, g.record()[8]);
        g.key(Game.FIRE);
        g.waitState(22, 2000);
        assertEquals("next level", 1, g.i("GameScreen.currentLevel"));
    }

    @Test
    public void s09_bonusUnlockAfterLevel1() throws Exception {
        g.play();
        assertEquals(1, g.i("GameScreen.loadedLevel"));
        g.moveToPlayer(g.actor(GOAL));
        g.waitState(18, 3000);
        g.frames(8);
        g.key(Game.FIRE);
        // Level 1 is followed by the bonus screen (state 23). Its first FIRE sets bonus bit 0, and
        // two more FIREs reach the story of level 2.
        g.waitState(23, 2000);
        g.frames(4);
        assertEquals(0, g.i("GameScreen.unlockMask") & 1);
        g.key(Game.FIRE);
        assertEquals("bonus bit 0", 1, g.i("GameScreen.unlockMask") & 1);
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        g.waitState(22, 2000);
        assertEquals(2, g.i("GameScreen.currentLevel"));
    }

    @Test
    public void s10_heldLeftStopsAtTheLeftWall() throws Exception {
        // LEFT is held from the start of level 2 for 40 frames; x must never drop below 0, and no
        // life may be lost.
        g.play();
        g.press(Game.LEFT);
        for (int i = 0; i < 40; i++) {
            g.frames(1);
            assertTrue("x " + (g.i("Actor.player.posX") >> 8), g.i("Actor.player.posX") >= 0);
        }
        g.release(Game.LEFT);
        assertEquals("every life", 3, g.stats()[14]);
        // bounds[0] is the box's left offset from posX; their sum, in whole pixels, must be 20.
        assertEquals("the box's left side at the wall", 20, (g.i("Actor.player.posX") + ((int[]) g.get("Actor.player.bounds"))[0]) >> 8);
    }
}
