package com.samsung.util;

/**
 * Stand-in for the phone maker's vibration API, which no registry serves: hands on to the MIDP
 * display's vibrator of the running MIDlet (strength is not adjustable there).
 */
public class Vibration {
    public static void start(int duration, int strength) {
        vibrate(duration);
    }

    public static void stop() {
        vibrate(0);
    }

    private static void vibrate(int duration) {
        javax.microedition.midlet.MIDlet m = org.microemu.MIDletBridge.getCurrentMIDlet();
        if (m != null) javax.microedition.lcdui.Display.getDisplay(m).vibrate(duration);
    }
}
