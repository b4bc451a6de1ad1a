import javax.microedition.lcdui.Graphics;

/** Draws the soft key labels in place of the label font. */
public interface LabelPainter {
    int getHeight();

    int stringWidth(String s);

    void drawLabel(Graphics g, String s, int x, int y, int anchor);
}
