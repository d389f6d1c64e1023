/*
 * Paints a string in black on a cleared white screen, one font height per line, breaking it at
 * each newline and before any character that would pass the right margin. setText swaps the string
 * and asks for a repaint, so paint always works from the latest text.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Confirm screen of Main.showAlertWithTimer: the question, with its countdown, wrapped to the
 * screen width; the answers are the commands Main adds.
 */
public class LoadingCanvas extends Canvas {

    private String text = "";

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        Font f = g.getFont();
        int y = 2;
        int start = 0;
        // A line ends at "\n" or before the character that would pass the right edge.
        while (start < text.length()) {
            int end = start;
            int w = 0;
            // The end == start test lets a character wider than the line go on a line of its own,
            // so every pass moves start forward and the outer loop ends; on a 100-pixel screen a
            // line holds up to 96 pixels of characters.
            while (end < text.length() && text.charAt(end) != '\n'
                    && (end == start || w + f.charWidth(text.charAt(end)) <= getWidth() - 4)) {
                w += f.charWidth(text.charAt(end));
                end++;
            }
            g.drawString(text.substring(start, end), 2, y, Graphics.TOP | Graphics.LEFT);
            y += f.getHeight();
            // Skipping the newline makes the next line start after it, so "a\n\nb" paints "a", an
            // empty line, then "b".
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
        }
    }
}
