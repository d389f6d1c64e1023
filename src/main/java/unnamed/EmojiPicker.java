/*
 * Full-screen grid picker for emoticons: each page shows h rows of w cells, each cell a frame of
 * sprite image 229, and the arrow keys move a one-based cursor over codes 1 to max. Pressing fire
 * appends '+' and the selected two-character key to the MIDlet's message text, the form
 * ScrollCanvas later resolves with lookupCode. The constructor sizes the grid in 17-pixel cells
 * from Main.imageWidth and imageHeight. No sprites appear unless ImageCache already holds image
 * 229.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class EmojiPicker extends Canvas {

    public static GameClient ctx;
    public int page = 1;
    public int cursor = 1;
    public int w = 1;
    public int h = 1;
    public int max = 33;
    public static Main midlet;
    /**
     * Maps a two-character key to its number using four-character entries (two key characters,
     * then two digits) and returns -1 when the key is absent. Example: a key matching the third
     * entry is found at index 8, and characters 10-11 are parsed.
     */
    public final static int lookupCode(String key) {
        String map=":)01:[02:=03:A04:b05:O06:%07:F08:L09:&10:?11:+12:H13:X14:Q15:*16:G17:D18:<19:@20:_21:!22:P23:B24:(25:>26:827:|28:C29:S30:K31:V32:E33";
        
        int l=map.indexOf(key);
        // keys sit at the start of each four-character entry
        while(l!=-1 && l%4!=0){
            // A match that starts mid-entry, such as a code digit followed by the next key's first
            // character, is skipped by searching again one character later.
            l=map.indexOf(key,l+1);
        }
        if(l!=-1){
                     
          return Integer.parseInt(map.substring(l+2,l+4));
            
        }else{ return -1; }
       
        
    }

    public void paint(Graphics g) {

        drawGrid(g);

    }

    public void drawGrid(Graphics g) {

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        g.drawString("插入表情", 1, 0, Graphics.TOP | Graphics.LEFT);
        int x = 0;
        int y = 0;

        // page is the first visible row, so ps and pe are the first and last visible codes.
        // Example: page 2 with w=10, h=11 gives 11 to 120, clipped to max 33.
        int ps = (page - 1) * w + 1;
        int pe = (page + h - 1) * w;

        if (pe > max) {
            pe = max;
        }
        String codes=":)01:[02:=03:A04:b05:O06:%07:F08:L09:&10:?11:+12:H13:X14:Q15:*16:G17:D18:<19:@20:_21:!22:P23:B24:(25:>26:827:|28:C29:S30:K31:V32:E33";
        
        for (int i = ps; i <= pe; i++) {

            // Code i's two digits sit at offset (i-1)*4+2 of the table. Cells advance 17 pixels
            // and wrap after w columns.
            ImageCache.drawSprite(g, 229, Integer.parseInt(codes.substring((i-1)*4+2,(i-1)*4+4)), 5 + x * 17, 15 + y * 17, Graphics.TOP | Graphics.LEFT);
            if (cursor == i) {
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawRect(4 + x * 17, 14 + y * 17, 17, 17);
                g.setStrokeStyle(Graphics.SOLID);
            }
            
            
            x++;

            if (x > w - 1) {
                x = 0;
                y++;
            }
            
            

        }

    }

    protected void keyPressed(int k) {
        String codes=":)01:[02:=03:A04:b05:O06:%07:F08:L09:&10:?11:+12:H13:X14:Q15:*16:G17:D18:<19:@20:_21:!22:P23:B24:(25:>26:827:|28:C29:S30:K31:V32:E33";
        int a = getGameAction(k);

        switch (a) {

            // Moves up one row unless the cursor is already in the first row, then scrolls back a
            // row if the cursor rose above the first visible code.
            case Canvas.UP:
                cursor -= w;
                if (cursor <= 0) {
                    cursor += w;
                }

                if ((page - 1) * w + 1 > cursor) {
                    page--;
                }

                break;
            case Canvas.DOWN:
                // Moves down only when that code exists, then scrolls one row if the cursor passed
                // the last visible code.
                if (cursor + w <= max) {
                    cursor += w;
                }
                if (cursor > max) {
                    cursor = max;
                }
                if ((page + h - 1) * w < cursor) {
                    page++;
                }
                break;
            case Canvas.RIGHT:
                // cursor % w == 0 marks the last column, so moving right stops there and at max.
                if (cursor % w != 0 && cursor < max) {
                    cursor++;
                }
                break;
            case Canvas.LEFT:
                // cursor % w == 1 marks the first column.
                if (cursor % w != 1) {
                    cursor--;

                }
                break;
                
            case Canvas.FIRE:
                
                // The key occupies the two characters at (cursor-1)*4; cursor 3, for example,
                // takes characters 8 and 9.
                String text="+"+codes.substring((cursor-1)*4,(cursor-1)*4+2);
                  midlet.appendMessageText(text);
                break;
        }


        repaint();


    }

    public EmojiPicker(GameClient c, Main m) {
        // ctx and midlet are static, so each new picker replaces the references every instance
        // uses.
        ctx = c;
        w = Main.imageWidth / 17;
        h = Main.imageHeight / 17;
        
        midlet=m;
    }
}
