import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base. Its first startApp sets up the shared Display state and runs the game loop:
 * queued events, advance, then a redraw through Display.paintSoftKeys, which calls drawOverlay.
 * Keys and later startApp and pauseApp calls, such as those from Display's show and hide
 * notifications, are queued and reach the game on the loop's next tick (pause and resume as events
 * 0 and 1), so the phone's event thread never waits for a tick that waits for its repaint.
 */
public abstract class BaseScreen extends MIDlet implements Runnable {
    /** The running MIDlet. */
    static BaseScreen midlet;
    /** Set after blocking work; the loop then restarts its clock so the wait is not a tick. */
    static boolean dirty;
    /** Ends the loop and the MIDlet. */
    boolean quitRequested;
    private Thread thread;
    /** Queued {key, type} pairs; type -1 carries a game event. */
    private final Vector events = new Vector();

    public abstract void advance(int delta);

    public abstract void render(Graphics g);

    /** Takes a key event: key code and type 0 press, 1 release, 2 repeat, 3 soft key command. */
    public abstract void keyEvent(int key, int type);

    public abstract void handleEvent(int type);

    public abstract MenuList createWidget();

    public void startApp() {
        if (thread != null) {
            handleKey(1, -1);
            return;
        }
        Display.game = midlet = this;
        Display.imageCache = new Hashtable();
        Display.stringCache = new Hashtable();
        Display.objectCache = new Hashtable();
        Display.clipCache = new Hashtable();
        // Settings 1 to 12 are the app properties Setting-1 to Setting-12; absent ones stay null.
        Display.configStrings = new String[12];
        for (int i = 0; i < 12; i++) {
            Display.configStrings[i] = getAppProperty("Setting-" + (i + 1));
        }
        String locale = System.getProperty("microedition.locale");
        Display.locales = new String[] { locale == null || locale.length() < 2 ? "en" : locale.substring(0, 2) };
        Display.labelFont = Font.getDefaultFont();
        Display.instance = new Display();
        Display.resetSoftKeys();
        Display.skipShowNotify = true;
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(Display.instance);
        thread = new Thread(this);
        thread.start();
    }

    public void pauseApp() {
        handleKey(0, -1);
    }

    /** Ends the MIDlet for good. */
    public void destroyApp(boolean unconditional) {
        quitRequested = true;
        if (thread != null) {
            thread = null;
            Display.stopBackground();
            notifyDestroyed();
        }
    }

    /** Runs a tick about every 50 ms until quit is requested. */
    public void run() {
        long last = System.currentTimeMillis();
        while (!quitRequested) {
            long now = System.currentTimeMillis();
            synchronized (this) {
                if (dirty) {
                    dirty = false;
                    last = now;
                }
                step((int) (now - last));
                last = now;
            }
            try {
                Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {}
        }
        destroyApp(true);
    }

    /** Restarts the loop's clock after a long step. */
    public void refresh() {
        dirty = true;
    }

    /** Asks the phone to open a link. */
    static void openLink(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {}
    }

    public void handleKey(int key, int type) {
        events.addElement(new int[] { key, type });
    }

    /** One tick: delivers the queued events, advances the game and redraws it. */
    void step(int delta) {
        while (!events.isEmpty()) {
            int[] e = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            if (e[1] < 0) {
                handleEvent(e[0]);
            } else {
                keyEvent(e[0], e[1]);
            }
        }
        advance(delta);
        if (!quitRequested) {
            Display.paintSoftKeys();
        }
    }

    public void drawOverlay(Graphics g) {
        render(g);
    }
}
