/*
 * Runs a nag sequence of three MenuList screens. The constructor reads config entries 10 to 12
 * (link, timeout in seconds, launch limit), counts this launch in the "pc" record store and picks
 * the starting screen. update builds the screens on its first call, switches to
 * screens[screenIndex] and polls commands on later calls; handleCommand moves screenIndex from
 * outside. drawNag and forwardKey pass through to the current screen until the sequence is
 * finished, and the update that finishes it destroys the MIDlet.
 */
import javax.microedition.lcdui.Graphics;

public final class NagScreen implements Runnable {
    /**
     * Set by commands 1 and 5 and cleared by handleCommand(4).
     */
    boolean    exitRequested;
    int        timeoutMs, pendingTicks;
    /**
     * enabled needs config entry 10; hasLink is false only when that entry is exactly "nolink".
     */
    private boolean   enabled, finished, hasLink;
    private int       launchCount, launchLimit;
    private String    link;
    private MenuList[]  screens;
    private MenuList    currentScreen;
    /**
     * Indexes screens: 0 normally, 1 once launches exceed the limit, 2 after handleCommand(4).
     */
    int screenIndex = 0;
    
    public NagScreen() {
        String s;
        
        // Config entries are numbered from 1, so entry 10 sits at index 9.
        link = Display.configStrings[10 - 1];
        enabled = (link != null);
        hasLink = !"nolink".equals(link);
        s = Display.configStrings[11 - 1];
        if (s != null) {
            // A non-numeric value throws NumberFormatException out of the constructor.
            timeoutMs = Integer.parseInt(s) * 1000;
        }

        s = Display.configStrings[12 - 1];
        if (s != null) {
            launchLimit = Integer.parseInt(s);
            // A limit of 0 skips launch counting.
            if (launchLimit != 0) {
                // count this launch in the "pc" record
                byte[] record = Display.readRecord("pc");
                if (record != null) {
                    launchCount = record[0];
                } else {
                    record = new byte[1];
                }
                ++launchCount;
                // The count is kept in one signed byte, so a count of 128 reads back as -128.
                record[0] = (byte) launchCount;
                // force 1 writes the record even while readOnlyStore is set.
                Display.saveRecord("pc", record, 1);

                // With limit 3, the fourth launch gives count 4, which exceeds 3 and selects
                // screen 1.
                if (launchCount > launchLimit) {
                    screenIndex = 1;
                }
            }
        }
    }

    public final String getTitle() {
        if (!enabled) return null;
        return Display.getString(62);
    }

    public final void run() {
        // nothing to do here
    }
    
    public final boolean handleCommand(int cmd) {
        if (!enabled) return false;
        if (cmd == 2) {
            // saveRecord calls without force 1 are skipped from now on.
            Display.readOnlyStore = true;
            screenIndex = (launchCount > launchLimit) ? 1 : 0;
            return true;
        }
        if (cmd == 4) {
            exitRequested = false;
            screenIndex = 2;
            return true;
        }
        return false;
    }

    public final void drawNag(Graphics g) {
        if (!enabled || finished) return;
        if (currentScreen != null) {
            currentScreen.paint(g, 0, 0);
        }
    }

    public final void forwardKey(int key, int type) {
        if (!enabled || finished) return;
        if (currentScreen != null) {
            currentScreen.handleKey(key, type);
        }
    }

    /** MIDlet-driven update method. */
    public final int update(int elapsed) {
        // Returns 2 when disabled, 4 after command 1 or 5, else 0.
        if (!enabled) return 2;
        if (finished) return 0;
        int result = 0;
        if (screens == null) {
            NagScreen li = this;
            String regTypeText = Display.getString(50);
            String regReplText, s, s1, s2, s3;

            if (li.launchLimit > 0) {
                // Launches left: with limit 5 and count 3 this passes "3" (5 - 3 + 1), which fills
                // %U.
                s  = Display.substituteArgs(Display.getString(95),
                        new String[]   {   "" + ((li.launchLimit - li.launchCount) + 1)   });
                // "\\n" appends a backslash and an n, not a newline character.
                regTypeText += "\\n" + s;
                if (li.launchCount > li.launchLimit) {
                    s1 = Display.getString(52);
                } else {
                    s1 = Display.getString(51);
                }
            } else {
                s1 = Display.getString(51);
            }
            if (li.hasLink) {
                // Registers command 24, the link command, with label string 96 and priority 0.
                Display.registerItem(24, 96, null, 0);
                s2 = s1 + "\\n" + Display.getString(97);
                s3 = Display.getString(98);
            } else {
                s3 = Display.getString(99);
                s2 = s1 + "\\n" + s3;
            }

            li.screens = new MenuList[3];

            regReplText = Display.getString(100);

            li.screens[0] = BaseScreen.midlet.createWidget();
            li.screens[0].initItems(1, 2, 0);
            li.screens[0].setTitle(regReplText, null, 1);
            li.screens[0].setItem(1, 1, regTypeText, null, 0);
            li.screens[0].setSoftKey(1, 0);
            li.screens[0].relayout(Display.instance.getWidth(), Display.instance.getHeight());

            li.screens[1] = BaseScreen.midlet.createWidget();
            li.screens[1].initItems(1, 2, 0);
            li.screens[1].setTitle(regReplText, null, 1);
            li.screens[1].setItem(1, 1, s2, null, 0);
            if (li.hasLink) {
                li.screens[1].setSoftKey(24, 0);
            }
            li.screens[1].setSoftKey(6, 1);
            li.screens[1].relayout(Display.instance.getWidth(), Display.instance.getHeight());
            
            li.screens[2] = BaseScreen.midlet.createWidget();
            li.screens[2].initItems(1, 2, 0);
            li.screens[2].setTitle(regReplText, null, 1);
            li.screens[2].setItem(1, 1, s3, null, 0);
            if (li.hasLink) {
                li.screens[2].setSoftKey(24, 0);
            }
            if (li.launchCount > li.launchLimit) {
                li.screens[2].setSoftKey(6, 1);
            } else {
                li.screens[2].setSoftKey(5, 1);
            }
            li.screens[2].relayout(Display.instance.getWidth(), Display.instance.getHeight());
        }
        
        // A changed screenIndex resets the new screen and skips polling on this call.
        if ((currentScreen == null) || (currentScreen != screens[screenIndex])) {
            currentScreen = screens[screenIndex];
            currentScreen.reset();
        } else {
            // commands are polled only once the screen was shown on an earlier update
            int[] cmd = currentScreen.update(elapsed);
            if (cmd != null) {
                // cmd[1] carries the chosen command id.
                if (cmd[1] == 1) {
                    exitRequested = true;
                    result = 4;
                } else if (cmd[1] == 24) {
                    // open the link, then quit
                    BaseScreen.openLink(link);
                    finished = true;
                } else if (cmd[1] == 5) {
                    exitRequested = true;
                    result = 4;
                } else if (cmd[1] == 6) {
                    // quit
                    finished = true;
                }
            }
        }
        
        // Dropping screens makes the next update rebuild them from screen 0.
        if (result != 0) {
            screenIndex = 0;
            Display.resetSoftKeys();
            currentScreen = null;
            screens = null;
        }
        // Later calls return 0 early, so only this update calls destroyApp.
        if (finished) {
            try {
                BaseScreen.midlet.destroyApp(false);
            } catch (Exception e) {}
        }
        return result;
    }
}
