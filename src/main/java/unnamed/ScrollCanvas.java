/*
 * Shows a message one character at a time in a bordered box under the sender's sprite and name,
 * with '+' and a two-character key drawn as a 17-pixel emoticon. startText resets state and starts
 * a worker whose loop raises visibleChars every scrollDelay ms, blinks a page marker while
 * waiting, and requests repaints. paint clears and redraws the box only when lineStart is 0;
 * otherwise it draws just the newly revealed characters. State lives in static fields shared by
 * the worker, key handlers and paint. Holding fire or down cuts the delay from 200 to 30 ms.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class ScrollCanvas extends Canvas implements Runnable {

    public static boolean repaintNeeded = false;
    public static String text = "";
    public static boolean finished = false;
    /**
     * Number of characters of the current page already drawn, counted from pageOffset.
     */
    public static int lineStart = 0;
    /**
     * Index in text where the current page starts.
     */
    public static int pageOffset = 0;
    public static boolean waitingForKey = false;
    /**
     * Index where the next page begins, recorded when a page fills.
     */
    public static int pageBreak = 0;
    /**
     * Pen position, kept between paint calls so drawing resumes where it stopped.
     */
    public static int drawX = 0;
    public static int drawY = 0;
    public static int frame = -1;
    /**
     * Toggles between -1 and 2 and is passed to drawSprite as the image code, so the marker
     * appears only in its 2 state and only if image "2" is cached.
     */
    public static int frame2 = -1;
    /**
     * Number of characters revealed on the current page, counted from pageOffset.
     */
    public static int visibleChars = 0;
    public static int scrollDelay = 200;
    public static long lastTickTime = 0;
    public static long lastBlinkTime = 0;
    public static Main midlet;
    public static Thread worker;

    public void paint(Graphics g) {

        if (finished) {
            return;
        }

        if (!waitingForKey) {

            // A fresh page clears the screen, draws the header and moves the pen below it.
            if (lineStart == 0) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(255, 255, 255);
                g.fillRect(1, 1, (getWidth() - 2), (getHeight() - 2));
                g.setColor(0, 0, 0);

                ImageCache.drawSprite(g, 10, frame + 1, 1, 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(GameClient.messageSender, 40, 5, Graphics.TOP | Graphics.LEFT);
                drawX = 1 + 3;
                drawY = 40;

            }

            Font f = g.getFont();

            int i = lineStart + pageOffset;

            // Stops at the bottom limit or at the revealed count. With imageHeight 208, for
            // example, a line may start no lower than y=185.
            while (drawY <= Main.imageHeight - 17 - 6 && i < pageOffset + visibleChars) {

                char ch = text.charAt(i);

               

                // Emoticon: '+' followed by a two-character code
                if (ch == '+' && i < text.length() - 2) {

                    int code = EmojiPicker.lookupCode(text.substring(i + 1, i + 3));
                    if (code != -1) {

                        ImageCache.drawSprite(g, 229, code, drawX, drawY - (17 - f.getHeight()), Graphics.TOP | Graphics.LEFT);
                        drawX += 17;
                        // Wraps to a new 17-pixel line when the pen nears the right edge.
                        if (drawX >= Main.imageWidth - 17) {
                            drawX = 1 + 3;
                            drawY += 17;
                        }
                        // Skips the two key characters. Drawing then waits until visibleChars
                        // catches up past them.
                        i += 3;
                        continue;
                    }
                }

                // Normal text character
                g.drawString(ch + "", drawX, drawY, Graphics.TOP | Graphics.LEFT);
                drawX += f.charWidth(ch);

                if (drawX >= Main.imageWidth - 17) {
                    drawX = 1 + 3;
                    drawY += 17;
                }

                i++;
            }

            // Stores progress so the next paint call continues from i.
            lineStart = i - pageOffset;
            if (i < text.length()) {
                // A page counts as full only once the pen has passed the bottom limit; paging then
                // waits for down.
                if (drawY > Main.imageHeight - 17 - 6) {
                    pageBreak = i;
                    waitingForKey = true;
                }
            } else {
                // Setting finished ends both the worker loop and further painting.
                finished = true;
            }

            return;

        }

        // While waiting for a key, only the bottom strip with the blinking marker is redrawn, so
        // the page text stays on screen.
        g.setColor(128, 128, 128);
        g.fillRect(0, Main.imageHeight - 6, Main.imageWidth, Main.imageHeight);
        g.setColor(0, 0, 0);
        ImageCache.drawSprite(g, frame2, 1, Main.imageWidth / 2 - 8, Main.imageHeight - 6, Graphics.TOP | Graphics.LEFT);

        return;

    }

    public ScrollCanvas(Main m) {
        visibleChars = 0;
        midlet = m;
    }

    /**
     * Assigns the static text field, so all instances share it. GameClient.enabled must be true,
     * or the new worker exits at once.
     */
    public void startText(String text) {
        this.text = text;
        pageOffset = 0;
        visibleChars = 0;
        lineStart = 0;
        waitingForKey = false;
        finished = false;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Starts the next page at pageBreak. Resetting lineStart to 0 makes paint clear the screen.
     */
    public void continuePage() {
        pageOffset = pageBreak;
        visibleChars = 0;
        lineStart = 0;
        waitingForKey = false;
        repaintNeeded = true;
    }

    protected void keyPressed(int key) {

        int a = getGameAction(key);

        switch (a) {

            case Canvas.DOWN:

                // Down speeds up the reveal; at a full page it turns the page and restores the
                // normal delay.
                if (!finished) {
                    scrollDelay = 30;
                    if (waitingForKey) {
                        continuePage();
                        scrollDelay = 200;
                    }
                }
                break;

            case Canvas.FIRE:

                if (!finished) {
                    scrollDelay = 30;
                }
                break;
        }

        repaint();
        this.serviceRepaints();
    }

    protected void keyReleased(int key) {


        int a = getGameAction(key);

        switch (a) {

            case Canvas.FIRE:
            case Canvas.DOWN:
                // Releasing either key restores the normal 200 ms delay.
                scrollDelay = 200;

                break;

        }
    }

    public void run() {

        // Runs until the client is disabled or the text is finished, yielding between checks
        // instead of sleeping.
        while (GameClient.enabled && !finished) {

            // Initialize timers on first iteration
            if (lastTickTime == 0) {
                lastTickTime = System.currentTimeMillis();
                lastBlinkTime = lastTickTime;
                repaintNeeded = true;
            }

            // Typewriter effect - advance one character per interval
            if (System.currentTimeMillis() - lastTickTime > scrollDelay && !waitingForKey) {
                visibleChars++;
                lastTickTime = System.currentTimeMillis();
                repaintNeeded = true;
            }

            // Blink the page indicator
            if (System.currentTimeMillis() - lastBlinkTime > 500 && waitingForKey) {
                frame2 = (frame2 == 2) ? -1 : 2;
                lastBlinkTime = System.currentTimeMillis();
                repaintNeeded = true;
            }

            // Only repaint when something actually changed
            if (repaintNeeded) {
                this.repaintNeeded = false;
                this.repaint();
                this.serviceRepaints();
            } else {
                Thread.yield();
            }
        }
    }
}
