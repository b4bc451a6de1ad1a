import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Startup gate that counts launches in the "pc" record, builds three message screens on demand and
 * turns their soft-key choices into result codes for the caller; state indexes the screen shown
 * and finished ends the application.
 */
public final class LaunchGate implements Runnable {
    private String linkUrl;
    private boolean enabled;
    private boolean linkEnabled;
    boolean pendingExit;
    int state = 0;
    int timeoutMillis;
    private int launchCount;
    private int maxLaunches;
    private boolean finished;
    private MenuList[] screens;
    private MenuList currentScreen;
    int reserved;

    public LaunchGate() {
        // The gate is enabled only when the tenth config string exists; the value "nolink" keeps
        // the gate but drops the link item and link soft keys.
        this.linkUrl = Display.configStrings[10 - 1];
        this.enabled = linkUrl != null;
        this.linkEnabled = !"nolink".equals(linkUrl);

        String timeoutStr;
        if ((timeoutStr = Display.configStrings[11 - 1]) != null) {
            // Seconds are stored as milliseconds; a non-numeric value makes parseInt throw out of
            // the constructor.
            this.timeoutMillis = Integer.parseInt(timeoutStr) * 1000;
        }

        String maxStr;
        // Assigning inside the condition means a max of zero skips launch counting, leaving
        // launchCount at zero.
        if ((maxStr = Display.configStrings[12 - 1]) != null && (this.maxLaunches = Integer.parseInt(maxStr)) != 0) {
            byte[] countBuf;
            if ((countBuf = Display.readRecord("pc")) != null) {
                this.launchCount = countBuf[0];
            } else {
                countBuf = new byte[1];
            }

            // The count is raised and saved before the limit check, so this launch counts: with
            // max 3 and a stored 3 the count becomes 4 and state becomes 1.
            ++this.launchCount;
            countBuf[0] = (byte) this.launchCount;
            Display.saveRecord("pc", countBuf, 1);

            if (this.launchCount > this.maxLaunches) {
                this.state = 1;
            }
        }

    }

    /**
     * Returns true only for the two handled commands; command 2 returns to the intro or limit
     * screen and command 4 jumps to the final screen.
     */
    public final boolean handleCommand(int cmd) {
        if (!this.enabled) {
            return false;
        } else if (cmd == 2) {
            Display.readOnlyStore = true;
            this.state = this.launchCount > this.maxLaunches ? 1 : 0;
            return true;
        } else if (cmd == 4) {
            this.pendingExit = false;
            this.state = 2;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 2 when disabled, 4 when the user picked soft key 1 or 5 and the gate reset itself,
     * and 0 otherwise.
     */
    public final int update(int tick) {
        if (!this.enabled) {
            return 2;
        } else if (this.finished) {
            return 0;
        } else {
            int result = 0;
            if (this.screens == null) {
                // Build one screen per state: intro, launch limit notice, final notice
                String message = Display.getString(52);
                String statusText;
                if (this.maxLaunches > 0) {
                    // The remaining count includes this launch: max 5 and count 2 show 4.
                    message = message + "\\n"
                            + Display.substituteArgs(Display.getString(95),
                            new String[]{String.valueOf(this.maxLaunches - this.launchCount + 1)});
                    if (this.launchCount > this.maxLaunches) {
                        statusText = Display.getString(54);
                    } else {
                        statusText = Display.getString(53);
                    }
                } else {
                    statusText = Display.getString(53);
                }

                String limitText;
                String finalText;
                if (this.linkEnabled) {
                    // Item 24 is registered only with the link on, matching the link soft key set
                    // on screens 1 and 2.
                    Display.registerItem(24, 96, null, 0);
                    limitText = statusText + "\\n" + Display.getString(97);
                    finalText = Display.getString(98);
                } else {
                    finalText = Display.getString(99);
                    limitText = statusText + "\\n" + finalText;
                }

                // Array indices match state values 0, 1 and 2.
                this.screens = new MenuList[3];
                String title = Display.getString(100);

                this.screens[0] = BaseScreen.midlet.createWidget();
                this.screens[0].initItems(1, 2, 0);
                this.screens[0].setTitle(title, (Image) null, 1);
                this.screens[0].setItem(1, 1, message, (Image[]) null, 0);
                this.screens[0].setSoftKey(1, 0);
                this.screens[0].relayout(Display.instance.getWidth(), Display.instance.getHeight());

                this.screens[1] = BaseScreen.midlet.createWidget();
                this.screens[1].initItems(1, 2, 0);
                this.screens[1].setTitle(title, (Image) null, 1);
                this.screens[1].setItem(1, 1, limitText, (Image[]) null, 0);
                if (this.linkEnabled) {
                    this.screens[1].setSoftKey(24, 0);
                }
                this.screens[1].setSoftKey(6, 1);
                this.screens[1].relayout(Display.instance.getWidth(), Display.instance.getHeight());

                this.screens[2] = BaseScreen.midlet.createWidget();
                this.screens[2].initItems(1, 2, 0);
                this.screens[2].setTitle(title, (Image) null, 1);
                this.screens[2].setItem(1, 1, finalText, (Image[]) null, 0);
                if (this.linkEnabled) {
                    this.screens[2].setSoftKey(24, 0);
                }
                if (this.launchCount > this.maxLaunches) {
                    this.screens[2].setSoftKey(6, 1);
                } else {
                    this.screens[2].setSoftKey(5, 1);
                }
                this.screens[2].relayout(Display.instance.getWidth(), Display.instance.getHeight());
            }

            MenuList screen;
            // After state changes, the first tick only switches to and resets the new screen; its
            // events are read from the next tick on.
            if ((screen = this.currentScreen) != null && this.currentScreen == this.screens[this.state]) {
                int[] event;
                if ((event = screen.update(tick)) != null) {
                    // event[1] carries the soft-key id given to setSoftKey; ids 1 and 5 request
                    // exit, 24 opens the link, 6 finishes.
                    if (event[1] == 1) {
                        this.pendingExit = true;
                        result = 4;
                    } else if (event[1] == 24) {
                        BaseScreen.openLink(this.linkUrl);
                        this.finished = true;
                    } else if (event[1] == 5) {
                        this.pendingExit = true;
                        result = 4;
                    } else if (event[1] == 6) {
                        this.finished = true;
                    }

                }
            } else {
                this.currentScreen = this.screens[this.state];
                this.currentScreen.reset();
            }

            // Clearing screens and state forces a full rebuild from the intro screen on the next
            // update.
            if (result != 0) {
                this.state = 0;
                Display.resetSoftKeys();
                this.currentScreen = null;
                this.screens = null;
            }

            // Exceptions from destroyApp are ignored; finished already makes update, paint and
            // pointer handling inert.
            if (this.finished) {
                try {
                    BaseScreen.midlet.destroyApp(false);
                } catch (Exception e) {
                }
            }

            return result;
        }
     }

    public final void paint(Graphics g) {
        if (this.enabled && !this.finished) {
            if (this.currentScreen != null) {
                this.currentScreen.paint(g, 0, 0);
            }

        }
    }

    public final void handlePointer(int x, int y) {
        if (this.enabled && !this.finished) {
            if (this.currentScreen != null) {
                // Pointer coordinates go to the current screen's handleKey.
                this.currentScreen.handleKey(x, y);
            }

        }
    }

    /**
     * Nothing runs when this is started as a Runnable.
     */
    public final void run() {
    }

    public final String getTitle() {
        // Returns null when the gate is disabled.
        return !this.enabled ? null : Display.getString(64);
    }
}
