/*
 * Stand-in for Screen, an outside module that GameScreen calls: it answers the phone's
 * language and a purchase check (hasFullVersion), and runs a screen of its own in game
 * state 20 (playSound on entry, then open, paint and setPaused). The module is not part
 * of this project and cannot be had. This stand-in shows a plain screen with the text it
 * was given, plays nothing, and answers as an unpaid copy: hasFullVersion() is false
 * unless a test's own call to setFullVersion changes it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Screen {

    private static boolean fullVersion = false;
    private static String text = "";
    private static int width;
    private static int height;

    private Screen() {
    }

    /** Called once at start with the game's MIDlet and canvas; keeps the screen size. */
    static void enter(MIDlet midlet, Canvas canvas, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
    }

    /**
     * The language from the phone's microedition.locale (its first two letters): "fr" -> 1,
     * "de" -> 2, any other or none -> 0. This mapping is the stand-in's own.
     */
    static int getLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            return 0;
        }
        if (locale.toLowerCase().startsWith("fr")) {
            return 1;
        }
        if (locale.toLowerCase().startsWith("de")) {
            return 2;
        }
        return 0;
    }

    /** False, as an unpaid copy answers, unless a test has called setFullVersion(true). */
    static boolean hasFullVersion() {
        return fullVersion;
    }

    /** For tests only: no game code calls this. */
    static void setFullVersion(boolean full) {
        fullVersion = full;
    }

    /**
     * One tick of the screen with the key GameScreen passes (0 none, 21 UP, 32 DOWN,
     * 23 LEFT, 24 RIGHT, 25 SELECT, 26 BACK). True when the user leaves it, with BACK.
     */
    static boolean open(int key) {
        return key == 26;
    }

    /** A plain screen: black, with the text given to playSound in the middle. */
    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** Called on entering the screen with the text to show; the stand-in plays no sound. */
    static void playSound(String message, int sound) {
        text = message;
    }

    /** The stand-in plays nothing, so there is nothing to pause or resume. */
    static void setPaused(boolean paused) {
    }
}
