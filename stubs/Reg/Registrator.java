/*
 * Stand-in for Reg.Registrator, a class of an outside registration (licence) SDK that
 * RegStarter calls. The SDK is not part of this project and cannot be had; this stand-in
 * checks the suite entry it is given and never registers: like a licence server's
 * stand-in, it always refuses. No key, setting or date makes it registered.
 */
package Reg;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class Registrator {

    public Registrator(MIDlet midlet) {
    }

    /**
     * info[0] is the suite entry "name, icon, class". Returns "" when the running MIDlet is
     * of the named class and the icon resource is in the suite, else the reason.
     * The name is not compared: the suite may be listed under another name.
     */
    public static String CheckMidletsSecutiry(MIDlet midlet, String[] info) {
        String[] entry = info[0].split(",");
        if (entry.length != 3) {
            return "suite entry \"" + info[0] + "\" is not \"name, icon, class\"";
        }
        String icon = entry[1].trim();
        String className = entry[2].trim();
        if (!midlet.getClass().getName().equals(className)) {
            return "MIDlet is " + midlet.getClass().getName() + ", not " + className;
        }
        InputStream in = midlet.getClass().getResourceAsStream(icon);
        if (in == null) {
            return "icon " + icon + " is not in the suite";
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return "";
    }

    /** Always false: the stand-in never registers. */
    public boolean isRegistered() {
        return false;
    }

    /** The stand-in keeps no demo-mode record, so no demo time has elapsed. */
    public int getDemoModeElapsed() {
        return 0;
    }
}
