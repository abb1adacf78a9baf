import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * GloftSOUN started as MicroEmulator starts it, headless and in this JVM. The suite's classes
 * come from the emulator's own class loader, so their statics are reached by reflection:
 * "GameScreen.currentState" names a static field, "Actor.player.stats" a field of what a static
 * field holds.
 */
final class Game {
    /**
     * Raw key codes handed to display.keyPressed and keyReleased; POUND is the character code of
     * '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, BACK = -7, POUND = 35;

    final MIDlet midlet;
    final ClassLoader loader;
    final DisplayAccess display;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Game start() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/classes",
            "GloftSOUN", "--propertiesjad", System.getProperty("runner.jad", "target/runner.jad")});
        // Polls up to 1000 times at 10 ms until GloftSOUN is current and has a displayable on
        // screen.
        for (int i = 0; i < 1000; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("GloftSOUN")
                    && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
                    && MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() != null) {
                return new Game(m);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("GloftSOUN did not start");
    }

    /** Starts the game and waits for the sound prompt (state 3) after the splash. */
    static Game startToPrompt() throws Exception {
        Game g = start();
        g.waitState(3, 20000);
        g.frames(8);
        return g;
    }

    Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The value at a path "Class.field[.field...]". */
    Object get(String path) {
        try {
            String[] p = path.split("\\.");
            // p[0] is a class and p[1] a static field of it; each later name is a field of the
            // value so far. A null along the path throws NullPointerException, not AssertionError.
            Object o = field(type(p[0]), p[1]).get(null);
            for (int i = 2; i < p.length; i++) {
                o = field(o.getClass(), p[i]).get(o);
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(path, e);
        }
    }

    int i(String path) {
        return ((Number) get(path)).intValue();
    }

    /** A field of an object of the suite. */
    static Object of(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
    }

    static int i(Object o, String name) {
        return ((Number) of(o, name)).intValue();
    }

    boolean b(String path) {
        // A null or non-Boolean value throws instead of failing an assertion.
        return (Boolean) get(path);
    }

    void set(String path, Object value) {
        try {
            int dot = path.lastIndexOf('.');
            String owner = path.substring(0, dot);
            // An owner without a dot is a class, so the field is static. "Actor.player.posX" sets
            // posX on the object Actor.player holds.
            Object o = owner.indexOf('.') < 0 ? null : get(owner);
            Class<?> c = o == null ? type(owner) : o.getClass();
            field(c, path.substring(dot + 1)).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(path, e);
        }
    }

    /** Calls "Class.method" (static) with these arguments; the method is picked by name and count. */
    Object call(String name, Object... args) {
        int dot = name.indexOf('.');
        return invoke(type(name.substring(0, dot)), null, name.substring(dot + 1), args);
    }

    /** Calls an instance method of the game's canvas (GameScreen). */
    Object screen(String method, Object... args) {
        return on(display.getCurrent(), method, args);
    }

    static Object on(Object target, String method, Object... args) {
        return invoke(target.getClass(), target, method, args);
    }

    /**
     * Through a method handle: Method.invoke would, after some calls, define an accessor class
     * in the emulator's class loader, which cannot load it.
     */
    private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Only name and parameter count are matched, in the class first, then its
                // superclasses. getDeclaredMethods has no fixed order, so overloads with the same
                // count may resolve either way.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        MethodHandle h = MethodHandles.lookup().unreflect(m);
                        if (target != null) {
                            h = h.bindTo(target);
                        }
                        // invokeWithArguments unboxes, so an Integer argument fits an int
                        // parameter.
                        return h.invokeWithArguments(args);
                    } catch (Throwable e) {
                        throw new AssertionError(name + " threw " + e, e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    int state() {
        return i("GameScreen.currentState");
    }

    /** Stops the game loop after the frame in hand (GameBase.pause), for direct calls. */
    void pause() throws InterruptedException {
        call("GameBase.pause");
        // 250 ms covers the 60 ms frame in hand.
        Thread.sleep(250);
    }

    void resume() {
        screen("resume");
    }

    /** Waits until the game's own loop has run n more frames. */
    void frames(int n) throws InterruptedException {
        int last = i("GameScreen.frameCount");
        // The deadline allows 300 ms per frame plus 3 s.
        long end = System.currentTimeMillis() + 300L * n + 3000;
        for (int seen = 0; seen < n;) {
            assertTrue("the game loop stopped in state " + state(), System.currentTimeMillis() < end);
            Thread.sleep(5);
            int fc = i("GameScreen.frameCount");
            if (fc != last) {
                // A frameCount that goes down is counted as one frame.
                seen += fc > last ? fc - last : 1;
                last = fc;
            }
        }
    }

    /** Waits (at most ms of play) until the game has entered the state. */
    void waitState(int wanted, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Also waits while the game is paused. Past the deadline, assertEquals fails with the
        // state last seen.
        while (state() != wanted || b("GameScreen.paused")) {
            if (System.currentTimeMillis() > end) {
                assertEquals("state after " + ms + " ms", wanted, state());
            }
            Thread.sleep(10);
        }
    }

    void press(int code) {
        display.keyPressed(code);
    }

    void release(int code) {
        display.keyReleased(code);
    }

    /** A key pressed for two frames, then released, and two frames more. */
    void key(int code) throws InterruptedException {
        // The key is held for two frames so the game's loop sees it down before the release.
        press(code);
        frames(2);
        release(code);
        frames(2);
    }

    void keys(int... codes) throws InterruptedException {
        for (int c : codes) {
            key(c);
        }
    }

    /** Answers an open dialog: SEL, then the frames it takes to close. */
    void answer() throws InterruptedException {
        key(FIRE);
        frames(10);
    }

    /** Goes straight to a state as the code's own setMode does, for the set-up of a test. */
    void goTo(int wanted) throws InterruptedException {
        call("GameScreen.setMode", wanted);
        waitState(wanted, 5000);
        frames(8);
    }

    /** The menu's text ids as shown (the low 28 bits of each entry). */
    int[] menu() {
        int n = i("GameScreen.menuCount");
        int[] items = new int[n];
        int[] flags = (int[]) get("GameScreen.itemFlags");
        for (int i = 0; i < n; i++) {
            // The top four bits carry flags, not the text id.
            items[i] = flags[i] & 0x0FFFFFFF;
        }
        return items;
    }

    /** Moves the menu cursor to the item with this text id and selects it. */
    void choose(int id) throws InterruptedException {
        // At most 12 steps down; an item not reached fails the assert below.
        for (int n = 0; n < 12 && menu()[i("GameScreen.cursor")] != id; n++) {
            key(DOWN);
        }
        assertEquals("menu item under the cursor", id, menu()[i("GameScreen.cursor")]);
        key(FIRE);
    }

    /** From a level's story (state 22): OK, the loading screen, OK at its end, then play. */
    void play() throws InterruptedException {
        key(FIRE);
        waitState(4, 3000);
        // Up to 500 polls of 20 ms, about 10 s.
        for (int i = 0; i < 500 && !b("GameScreen.loadComplete"); i++) {
            Thread.sleep(20);
        }
        assertTrue("level loaded", b("GameScreen.loadComplete"));
        key(FIRE);
        waitState(13, 3000);
        frames(5);
    }

    /** The first object of the level of this kind. */
    Object actor(int kind) {
        Object[] a = (Object[]) get("GameScreen.levelActors");
        for (int n = i("GameScreen.levelActorCount"), k = 0; k < n; k++) {
            if (i(a[k], "kind") == kind) {
                return a[k];
            }
        }
        throw new AssertionError("no object of kind 0x" + Integer.toHexString(kind) + " in level " + i("GameScreen.loadedLevel"));
    }

    /** Puts a level object where the player stands (the test's way of walking there). */
    void moveToPlayer(Object actor) {
        try {
            field(actor.getClass(), "posX").set(actor, i("Actor.player.posX"));
            field(actor.getClass(), "posY").set(actor, i("Actor.player.posY"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int[] stats() {
        return (int[]) get("Actor.player.stats");
    }

    /** Record 1 of the record store "sn". */
    byte[] record() throws Exception {
        // With false the store is not created, so a missing "sn" throws.
        RecordStore rs = RecordStore.openRecordStore("sn", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The screen as the canvas paints it, 0xAARRGGBB, 240 x 320. */
    int[] pixels() {
        Image img = Image.createImage(240, 320);
        // display.paint runs the canvas's paint into this image.
        display.paint(img.getGraphics());
        int[] px = new int[240 * 320];
        // Row-major with a scan length of 240: pixel (x, y) is px[y * 240 + x].
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }
}
