/*
 * Checks the MIDlet with Registrator.CheckMidletsSecutiry, where an empty result string means it
 * passed. On a pass it creates a Registrator and starts RegThread while fewer than 4 demo units
 * have passed or the app is unregistered; otherwise it clears the display and destroys the MIDlet.
 */
import Reg.Registrator;

import RegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RegStarter {

    private static Registrator registrator = null;
    /**
     * One comma-separated entry giving name, icon path and MIDlet class name.
     */
    private static String midletInfo = "SonicUnleashed, /icon.png, GloftSOUN";

    public static void start(MIDlet midlet) {
        final MIDlet midlet1 = midlet;
        final String[] midletInfo1 = {midletInfo};
        boolean check = false;
        String errors;
        if ((errors = Registrator.CheckMidletsSecutiry(midlet1, midletInfo1)).compareTo("") == 0) {
            registrator = new Registrator(midlet1);
            check = true;
        }
        if (check){
            RegThread regThread = new RegThread(midlet, registrator);
            if (registrator.getDemoModeElapsed() < 4 || !registrator.isRegistered())
                regThread.start();
        } else {
            try {
                Display.getDisplay(midlet).setCurrent(null);
                midlet.notifyDestroyed();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
