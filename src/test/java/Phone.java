/**
 * Starts the game once per test run in a headless MicroEmulator, with the README's JAD (the trial
 * gate in force), and drives it as the phone does: key events through Display and ticks of 50 ms
 * through DCDay. Tests hold the game's lock while they drive it, so the game loop waits.
 */
final class Phone {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static DCDay game;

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
}
