import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

abstract class GameBase extends Canvas implements Runnable {
    private static final int FRAME_MS = 60;
    private static final String[] contentTypes = {
        "audio/x-wav", "audio/midi"
    };
    static MIDlet midlet;
    static Graphics graphics;
    static int frameTime;
    static boolean forceRedraw;
    /**
     * Angles are in 256ths of a turn (0 = right, 64 = up, 128 = left).
     */
    static int quarterTurn = 64;
    static int halfTurn = 128;
    private static Display display;
    private static Image buffer;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean running;
    private static boolean paused;
    private static boolean hidden;
    private static boolean redrawAsked;
    private static byte[][] pack;
    private static byte[][] texts;
    private static String encoding = "UTF-8";
    private static Random rng = new Random();

    GameBase(Object midlet, Object display) {
        GameBase.midlet = (MIDlet) midlet;
        GameBase.display = (Display) display;
    }

    abstract void update() throws Exception;

    final void initialize() {
        setFullScreenMode(true);
        display.setCurrent(this);
        running = true;
        new Thread(this).start();
    }

    final void resume() {
        paused = false;
    }

    static void pause() {
        paused = true;
    }

    static void shutdown() {
        running = false;
    }

    static void exit() {
        shutdown();
        midlet.notifyDestroyed();
    }

    static void onHide() {
        hidden = true;
    }

    final void onShow() {
        hidden = false;
        redrawAsked = true;
    }

    public void run() {
        long frameStart = 0;
        while (running) {
            // No frames while paused or hidden; the first frame after that counts as one plain
            // frame, so the time away is not played at once.
            if (paused || hidden) {
                frameStart = 0;
                sleep(FRAME_MS);
                continue;
            }
            long now = System.currentTimeMillis();
            // frameTime is the real time in ms since the last frame started. The first frame after
            // start, a pause or hiding counts as FRAME_MS.
            frameTime = frameStart == 0 ? FRAME_MS : (int) (now - frameStart);
            frameStart = now;
            // forceRedraw asks every state for a full repaint this frame: after showNotify, and
            // when the canvas gets a new size (also the first frame).
            forceRedraw = redrawAsked;
            redrawAsked = false;
            // This also runs on the first frame, when buffer is null. graphics is replaced, so a
            // Graphics kept from before a resize still draws into the old image.
            if (buffer == null || screenWidth != getWidth() || screenHeight != getHeight()) {
                screenWidth = getWidth();
                screenHeight = getHeight();
                buffer = Image.createImage(screenWidth, screenHeight);
                graphics = buffer.getGraphics();
                forceRedraw = true;
            }
            // An exception from update is printed and the loop keeps running.
            try {
                update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared before painting, so only update sees it set.
            forceRedraw = false;
            repaint();
            // serviceRepaints waits for the pending paint, so the next update does not draw into
            // buffer while it is being copied.
            serviceRepaints();
            // Sleeps the rest of the 60 ms: an update taking 20 ms sleeps 40, one over 60 ms
            // sleeps 1.
            sleep(FRAME_MS - (int) (System.currentTimeMillis() - now));
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms > 0 ? ms : 1);
        } catch (InterruptedException e) {
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    static int getScreenWidth() {
        return screenWidth;
    }

    static int getScreenHeight() {
        return screenHeight;
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    /**
     * GameBase translates no keys: Canvas hands the raw key codes to GameScreen's keyPressed and
     * keyReleased, where keyToMask gives each digit key its own bit and the direction masks
     * already take 2/4/6/8/5 beside the arrows. These calls (false: no game-action mapping for
     * the digit) so leave nothing to do.
     */
    static void mapKey(boolean gameAction, int keyCode, int key) {
    }

    /**
     * A pack "/N" is a row of entries, each an int32 little-endian length and that many bytes;
     * entry i is the i-th. The string table is made of the entries first..first+count-1: text in
     * the set encoding, one string per '\n'-ended line, id = line number counted on across the
     * entries. A missing pack has no entries: loadSprite then gives an empty Animation, loadBytes
     * null and getText "".
     */
    private static byte[][] readPack(String name) {
        InputStream in = GameBase.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        DataInputStream input = new DataInputStream(in);
        Vector entries = new Vector();
        try {
            int b0;
            while ((b0 = input.read()) >= 0) {
                // The length is four bytes, low byte first. An entry cut short makes readFully
                // throw EOFException, and the whole pack then reads as missing.
                byte[] data = new byte[b0 | input.read() << 8 | input.read() << 16 | input.read() << 24];
                input.readFully(data);
                entries.addElement(data);
            }
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[][] result = new byte[entries.size()][];
        entries.copyInto(result);
        return result;
    }

    static void openResource(String name) {
        pack = readPack(name);
    }

    static void openResource(String name, int firstEntry, int count) {
        byte[][] entries = readPack(name);
        Vector lines = new Vector();
        // The range is cut at the pack's end; without the pack the table is empty.
        for (int i = firstEntry; entries != null && i < firstEntry + count && i < entries.length; i++) {
            byte[] data = entries[i];
            int start = 0;
            // The pass at j == data.length closes a last line that has no '\n'.
            for (int j = 0; j <= data.length; j++) {
                if (j == data.length || data[j] == '\n') {
                    // Keeps empty lines between two '\n' but not the empty piece after a final
                    // '\n'. "a\nb\n" gives "a","b"; "a\n\nb" gives "a","","b". An empty entry
                    // gives no line.
                    if (j > start || j < data.length) {
                        byte[] line = new byte[j - start];
                        System.arraycopy(data, start, line, 0, j - start);
                        lines.addElement(line);
                    }
                    start = j + 1;
                }
            }
        }
        texts = new byte[lines.size()][];
        lines.copyInto(texts);
    }

    /**
     * Only the entry pack is dropped; the string table stays.
     */
    static void closeResource() {
        pack = null;
    }

    static byte[] loadBytes(int entry) {
        if (pack == null || entry >= pack.length) {
            return null;
        }
        return pack[entry];
    }

    static Animation loadSprite(int entry, int variant, boolean b1, boolean b2) {
        byte[] data = loadBytes(entry);
        if (data == null) {
            return new Animation();
        }
        return new Animation(data);
    }

    static Animation loadSpriteInto(Animation old, int entry, int variant, boolean b1, boolean b2) {
        return loadSprite(entry, variant, b1, b2);
    }

    static int readShort(byte[] data, int offset) {
        // Signed little-endian: the high byte is not masked, so bytes 0xFE, 0xFF give -2.
        return (short) ((data[offset] & 255) | data[offset + 1] << 8);
    }

    static void setEncoding(String name) {
        encoding = name;
    }

    static String getText(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return "";
        }
        try {
            // Decoded on every call; an encoding the platform lacks falls back to its default.
            return new String(texts[id], encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(texts[id]);
        }
    }

    /**
     * sin and cos take 256ths of a turn and give the value times 256.
     */
    static int sin(int a) {
        // Truncated toward zero: sin(64) = 256, sin(32) = 181, sin(192) = -256.
        return (int) (Math.sin(a * Math.PI / 128) * 256);
    }

    static int cos(int a) {
        return (int) (Math.cos(a * Math.PI / 128) * 256);
    }

    /**
     * Direction of (dx, dy) in 256ths of a turn, 0..255, dy counted upwards (0 = right, 64 = up).
     * CLDC has no atan2: the first octant uses atan(z) ~ z * pi/4 + 0.273 * z * (1 - z), which is
     * 32 * z + 11.12 * z * (1 - z) in these units.
     */
    static int angle(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int a;
        if (ay <= ax) {
            float z = (float) ay / ax;
            // Example: dx 2, dy 1 gives z 0.5 and 19 (exact 18.9).
            a = (int) (z * (32 + 11.12f * (1 - z)) + 0.5f);
        } else {
            float z = (float) ax / ay;
            a = 64 - (int) (z * (32 + 11.12f * (1 - z)) + 0.5f);
        }
        // The value is then mirrored per quadrant: dx -1, dy 0 gives 128; dx 1, dy -1 gives 224.
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        // The mask turns 256 into 0, e.g. for dx 1000, dy -1, where the octant value rounds to 0.
        return a & 255;
    }

    /**
     * An angle in 256ths of a turn as degrees (PlayerUnit tests slopes against 40 and 50).
     */
    static int toDegrees(int a) {
        // Truncates: 32 gives 45, 64 gives 90, 255 gives 358.
        return a * 360 / 256;
    }

    static int random() {
        return rng.nextInt();
    }

    static int abs(int value) {
        return Math.abs(value);
    }

    static String getContentType(int format) {
        // Format 0 is WAV and 1 is MIDI; any other index throws ArrayIndexOutOfBoundsException.
        return contentTypes[format];
    }

    /**
     * A closed Player leaves its memory to the collector; ask for it now.
     */
    static void onPlayerReleased() {
        System.gc();
    }
}
