import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SmsTest {
    /**
     * GameData reads setting 6 when it is made, so each way is a new GameData made as DCDay makes
     * it, beside the shared game, with setting 6 absent (the README's JAD) and then present.
     */
    @Test
    public void withSetting6TheSmsScreenSendsTheMessageAndWithoutItIsNotOffered() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            Phone.toMainMenu();
            try {
                assertFalse(Phone.offers(6, 7, new GameData(game)));
                Display.configStrings[6 - 1] = "5550100";
                GameData start = new GameData(game);
                assertTrue(Phone.offers(6, 7, start));
                Display.resetSoftKeys(); // as DCDay does on every switch
                start.changeState(0, 26, null);
                assertEquals(-1, start.handleCommand(26, 50));
                assertEquals(SmsScreen.SEND, Display.getSoftKeyCode(1));
                assertEquals(SmsScreen.BACK, Display.getSoftKeyCode(3));
                // The message is drawn in white, a third of the way down the screen.
                Image shot = Image.createImage(Display.instance.getWidth(), Display.instance.getHeight());
                start.paintScreen(26, shot.getGraphics());
                int[] band = new int[shot.getWidth() * 10];
                shot.getRGB(band, 0, shot.getWidth(), 0, shot.getHeight() / 3, shot.getWidth(), 10);
                boolean drawn = false;
                for (int i = 0; i < band.length; i++) {
                    drawn |= (band[i] & 0xffffff) == 0xffffff;
                }
                assertTrue(drawn);

                start.handleKey(26, Display.getSoftKeyCode(1), 3);
                assertEquals(-3, start.handleCommand(26, 50));
                String sms = "URL: sms:5550100?body=" + Display.getString(77);
                for (int i = 0; i < 100 && !Phone.requests.toString().contains(sms); i++) {
                    Thread.sleep(20);
                }
                assertTrue(Phone.requests.toString(), Phone.requests.toString().contains(sms));
            } finally {
                Display.configStrings[6 - 1] = null;
                GameData.currentState = 0;
            }
            // The main menu sets its own soft keys again.
            Phone.press(Phone.DOWN);
            Phone.press(Phone.UP);
        }
    }
}
