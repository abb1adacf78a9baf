/*
 * Stand-in for RegForms.RegThread, the thread of an outside registration (licence) SDK
 * that shows its registration forms. The SDK is not part of this project and cannot be
 * had; this thread stands for those forms and shows none.
 */
package RegForms;

import javax.microedition.midlet.MIDlet;

import Reg.Registrator;

public class RegThread extends Thread {

    public RegThread(MIDlet midlet, Registrator registrator) {
    }

    /** Shows no form. */
    public void run() {
    }
}
