import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        this.linkUrl = Platform.getSetting(10);
        this.enabled = linkUrl != null;
        this.linkEnabled = !"nolink".equals(linkUrl);

        String timeoutStr;
        if ((timeoutStr = Platform.getSetting(11)) != null) {
            this.timeoutMillis = Integer.parseInt(timeoutStr) * 1000;
        }

        String maxStr;
        if ((maxStr = Platform.getSetting(12)) != null && (this.maxLaunches = Integer.parseInt(maxStr)) != 0) {
            byte[] countBuf;
            if ((countBuf = Platform.loadBytes("pc")) != null) {
                this.launchCount = countBuf[0];
            } else {
                countBuf = new byte[1];
            }

            ++this.launchCount;
            countBuf[0] = (byte) this.launchCount;
            Platform.saveBytes("pc", countBuf, 1);

            if (this.launchCount > this.maxLaunches) {
                this.state = 1;
            }
        }

    }

    public final boolean handleCommand(int cmd) {
        if (!this.enabled) {
            return false;
        } else if (cmd == 2) {
            Platform.setInputLocked(false);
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

    public final int update(int tick) {
        if (!this.enabled) {
            return 2;
        } else if (this.finished) {
            return 0;
        } else {
            int result = 0;
            if (this.screens == null) {
                // Build one screen per state: intro, launch limit notice, final notice
                String message = Platform.getText(52);
                String statusText;
                if (this.maxLaunches > 0) {
                    message = message + "\\n"
                            + Platform.formatText(Platform.getText(95),
                            new String[]{String.valueOf(this.maxLaunches - this.launchCount + 1)});
                    if (this.launchCount > this.maxLaunches) {
                        statusText = Platform.getText(54);
                    } else {
                        statusText = Platform.getText(53);
                    }
                } else {
                    statusText = Platform.getText(53);
                }

                String limitText;
                String finalText;
                if (this.linkEnabled) {
                    Platform.defineCommand(24, 96, null, 0);
                    limitText = statusText + "\\n" + Platform.getText(97);
                    finalText = Platform.getText(98);
                } else {
                    finalText = Platform.getText(99);
                    limitText = statusText + "\\n" + finalText;
                }

                this.screens = new MenuList[3];
                String title = Platform.getText(100);

                this.screens[0] = AppHost.instance.createMenu();
                this.screens[0].setLayout(1, 2, 0);
                this.screens[0].setTitle(title, (Image) null, 1);
                this.screens[0].addText(1, 1, message, (Image[]) null, 0);
                this.screens[0].addCommand(1, 0);
                this.screens[0].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());

                this.screens[1] = AppHost.instance.createMenu();
                this.screens[1].setLayout(1, 2, 0);
                this.screens[1].setTitle(title, (Image) null, 1);
                this.screens[1].addText(1, 1, limitText, (Image[]) null, 0);
                if (this.linkEnabled) {
                    this.screens[1].addCommand(24, 0);
                }
                this.screens[1].addCommand(6, 1);
                this.screens[1].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());

                this.screens[2] = AppHost.instance.createMenu();
                this.screens[2].setLayout(1, 2, 0);
                this.screens[2].setTitle(title, (Image) null, 1);
                this.screens[2].addText(1, 1, finalText, (Image[]) null, 0);
                if (this.linkEnabled) {
                    this.screens[2].addCommand(24, 0);
                }
                if (this.launchCount > this.maxLaunches) {
                    this.screens[2].addCommand(6, 1);
                } else {
                    this.screens[2].addCommand(5, 1);
                }
                this.screens[2].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
            }

            MenuList screen;
            if ((screen = this.currentScreen) != null && this.currentScreen == this.screens[this.state]) {
                int[] event;
                if ((event = screen.update(tick)) != null) {
                    if (event[1] == 1) {
                        this.pendingExit = true;
                        result = 4;
                    } else if (event[1] == 24) {
                        AppHost.openLink(this.linkUrl);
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

            if (result != 0) {
                this.state = 0;
                Platform.closeMenus();
                this.currentScreen = null;
                this.screens = null;
            }

            if (this.finished) {
                try {
                    AppHost.instance.destroyApp(false);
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
                this.currentScreen.pointerPressed(x, y);
            }

        }
    }

    public final void run() {
    }

    public final String getTitle() {
        return !this.enabled ? null : Platform.getText(64);
    }
}
