/*
 * Plain white screen that shows one line of text centred horizontally. showText closes the
 * MIDlet's message box, stores the text, makes this canvas current and repaints at once. Key
 * presses are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class MessageCanvas extends Canvas {

    public String text = "";
    public Main midlet = null;

    public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        g.drawString(text, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public MessageCanvas(Main m) {
        if (m != null) {
            midlet = m;
        }
    }

    public void showText(String text) {
        midlet.closeMessageBox();
        this.text = text;
        repaint();
        Main.display.setCurrent(this);
        serviceRepaints();
    }

    protected void keyPressed(int key) {
    }
}
