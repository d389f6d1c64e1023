/*
 * Abstract full-screen canvas that game screens extend. It supplies two static helpers that draw a
 * shadowed label box and a shadowed rounded frame. It also declares the lifecycle, request and
 * loop hooks a screen must implement. ScreenManager creates a screen by class name, calls bind to
 * hand it the GameClient and Main before use, and calls cleanup when switching away.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

abstract public class BaseCanvas extends FullCanvas implements CommandListener {

    /**
     * Draws text centred on x with its bottom edge at y, inside a white box with a black outline.
     * Width is summed character by character. Example: text 40 px wide, font height 12, x=100,
     * y=50 gives a 50x18 shadow at (75,35) and a box at (73,33).
     */
    public static void drawLabel(Graphics g, String text, int x, int y) {

        Font f = g.getFont();
        int w = 0;

        for (int i = 0; i < text.length(); i++) {
            w += f.charWidth(text.charAt(i));
        }

        int h = f.getHeight();

        int hw = w / 2;


        // The shadow is painted first and the box 2 pixels up and left over it, so grey shows only
        // on the right and bottom.
        g.setColor(150, 150, 150);
        g.fillRect(x - hw - 5, y - h - 3, w + 10, h + 6);
        g.setColor(255, 255, 255);
        g.fillRect(x - hw - 7, y - h - 5, w + 10, h + 6);
        g.setColor(0, 0, 0);
        g.drawRect(x - hw - 7, y - h - 5, w + 10, h + 6);
        g.setColor(0, 0, 0);
        g.drawString(text, x, y, Graphics.HCENTER | Graphics.BOTTOM);

    }

    /**
     * Draws a white rounded frame at (13,13) over a grey shadow offset by 2 pixels. It leaves
     * 15-pixel side margins and 37 pixels of height, so w=176, h=208 gives a 146x171 frame.
     */
    public static void drawRoundFrame(Graphics g, int w, int h) {

        g.setColor(150, 150, 150);
        g.fillRoundRect(15, 15, w - 15 * 2, h - 37, 9, 9);
        g.setColor(255, 255, 255);
        g.fillRoundRect(13, 13, w - 15 * 2, h - 37, 9, 9);
        g.setColor(0, 0, 0);
        g.drawRoundRect(13, 13, w - 15 * 2, h - 37, 9, 9);

    }
    
    abstract public void setScreenId(int targetId);

    abstract public void handleResponse(int errorCode, QueryString rq);

    abstract public void bind(GameClient newApi, Main midlet);

    abstract public void setScreenMode(String mode);

    abstract public void showScoreSheet();

    abstract public void invalidate();

    abstract public void onPause();

    abstract public void onResume();

    abstract public boolean isBetweenRounds();

    abstract public void onStart();

    abstract public void startRound();

    abstract public void cleanup();

    abstract public void onEnter();

    abstract public void sendRequest(String req, boolean shwndlg);

    abstract public void startLoop();

    abstract public void stopLoop();

    abstract public boolean isStopped();

    abstract public void commandAction(Command c, Displayable d);
}
