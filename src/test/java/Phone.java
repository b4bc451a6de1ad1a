/**
 * Starts the game once per test run in a headless MicroEmulator, with the README's JAD (the trial
 * gate in force), and drives it as the phone does: key events through Display and ticks of 50 ms
 * through DCDay. Tests hold the game's lock while they drive it, so the game loop waits.
 */
final class Phone {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static DCDay game;
    /** What the phone was asked to open: MicroEmulator reports each platformRequest as a message. */
    static final java.util.Vector requests = new java.util.Vector();

    static {
        org.microemu.app.ui.Message.addListener((type, title, text, e) -> requests.addElement(text));
    }

    static synchronized DCDay start() throws Exception {
        if (game == null) {
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "src/main/jad/game.jad", "DCDay" });
            while (BaseScreen.midlet == null) {
                Thread.sleep(10);
            }
            game = (DCDay) BaseScreen.midlet;
        }
        return game;
    }

    /** Runs n ticks of the game loop: queued events, advance, redraw. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            game.step(50);
        }
    }

    /** Ticks until the game shows the state, at most 2000 ticks; false if it never does. */
    static boolean until(int state) {
        for (int i = 0; i < 2000 && GameData.currentState != state; i++) {
            tick(1);
        }
        return GameData.currentState == state;
    }

    /** Presses and releases a key, with a tick in between. */
    static void press(int key) {
        Display.instance.keyPressed(key);
        tick(1);
        Display.instance.keyReleased(key);
        tick(1);
    }

    /**
     * Takes the game through its start screens to the main menu and closes a pause overlay. State 0
     * is also the value before the game has loaded; entering the main menu sets lastAction to -1.
     * From a menu or a level left by another test it goes back, or quits through the pause menu.
     */
    static void toMainMenu() {
        for (int i = 0; i < 20 && !atMainMenu(); i++) {
            for (int t = 0; t < 300 && !atMainMenu(); t++) {
                tick(1);
            }
            int s = GameData.currentState;
            for (int k = 0; s == 16 && k < 4; k++) {
                press(DOWN);
            }
            if (!atMainMenu()) {
                press(s == 31 || s > 0 && s < 23 && s != 8 && s != 11 && s != 13 && s != 16 ? SOFT_RIGHT : FIRE);
            }
        }
        org.junit.Assert.assertTrue(atMainMenu());
    }

    /** A field of the game's, made readable and writable whatever its access. */
    static java.lang.reflect.Field field(Class c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static boolean atMainMenu() {
        return GameData.currentState == 0 && GameData.lastAction == -1 && !GameData.pauseMenuVisible;
    }

    /** Whether main menu item (of count) is offered by the GameData, added as DCDay.buildNode adds it. */
    static boolean offers(int item, int count, GameData data) {
        MenuList menu = new MenuList();
        menu.initItems(0, count, 0);
        data.addLabelWithImages(0, menu, item, 0, "", null, -1);
        menu.scrollToItem(0);
        return menu.getSelected() == item;
    }
}
