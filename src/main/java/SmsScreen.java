import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The SMS screen of state 26. It shows the message over the backdrop, with a soft key that sends
 * it and one that goes back. Sending hands the message to the phone as a platform request with an
 * sms: address, to the number that setting 6 gives where it gives one.
 */
public final class SmsScreen {
    /** Soft key commands: send with the OK command, back with the back command. */
    static final int SEND = 1, BACK = 5;
    private static String message;
    private static boolean done;

    static void setMessage(String text) {
        message = text;
        done = false;
    }

    /** Keeps the two soft keys shown; returns nonzero once the screen is done. */
    static int update(int interval) {
        if (done) {
            done = false;
            return 1;
        }
        Display.setSoftKey(SEND, 1);
        Display.setSoftKey(BACK, 2);
        return 0;
    }

    /** Draws the message word-wrapped and centred on the screen. */
    static void paint(Graphics g) {
        Font f = Font.getDefaultFont();
        int w = Display.instance.getWidth() - 16;
        g.setFont(f);
        g.setColor(0xffffff);
        int y = Display.instance.getHeight() / 3;
        String rest = message;
        while (rest.length() > 0) {
            int end = rest.length();
            while (f.stringWidth(rest.substring(0, end)) > w && rest.lastIndexOf(' ', end - 1) > 0) {
                end = rest.lastIndexOf(' ', end - 1);
            }
            g.drawString(rest.substring(0, end), Display.instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += f.getHeight();
            rest = rest.substring(end).trim();
        }
    }

    /** Takes soft key commands (type 3): send, or back without sending. */
    static void handleKey(int keyCode, int type) {
        if (type != 3) {
            return;
        }
        if (keyCode == SEND) {
            String number = Display.configStrings[6 - 1];
            if (number.length() == 0 || "+0123456789".indexOf(number.charAt(0)) < 0) {
                number = "";
            }
            BaseScreen.openLink("sms:" + number + "?body=" + message);
            done = true;
        } else if (keyCode == BACK) {
            done = true;
        }
    }
}
