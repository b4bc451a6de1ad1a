import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            assertTrue(Phone.until(13));
            Phone.press(Phone.FIRE);
            for (int i = 0; i < 20 && GameData.currentState != 0; i++) {
                Phone.until(0);
                Phone.press(Phone.FIRE);
            }
            assertTrue(GameData.currentState == 0);
        }
    }
}
