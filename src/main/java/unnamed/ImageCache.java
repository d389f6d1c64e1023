/*
 * Static image cache keyed by path, plus sprite-strip layouts keyed by the same strings as
 * {frameCount, frameWidth, frameHeight}, where -1 in the first slot marks an image with no frames.
 * loadImage tries a bundled PNG resource first and then a copy in the record store via
 * RecordStoreUtil.readImage. drawSprite and makeFrame cut single frames from a cached image using
 * its layout, so initSpriteRects must run before frames can be drawn.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCache extends Hashtable {

    public final static Hashtable imageCache = new Hashtable();
    public final static Hashtable spriteRects = new Hashtable();

    public static void initSpriteRects() {

        spriteRects.put("1", new int[]{11, 16, 25});
        spriteRects.put("10", new int[]{5, 35, 35});

        spriteRects.put("11", new int[]{6,16,16});
        spriteRects.put("229", new int[]{33, 15, 15});

        spriteRects.put("150",new int[]{-1});
        spriteRects.put("151", new int[]{-1});

        spriteRects.put("192", new int[]{2, 11, 12});
        spriteRects.put("210",new int[]{-1});

        spriteRects.put("819", new int[]{10, 5, 10});
        
        spriteRects.put("909", new int[]{8, 11, 11});
        spriteRects.put("919", new int[]{5, 33, 22});
        spriteRects.put("929", new int[]{6,11,11});
        
       
        
        spriteRects.put("900",new int[]{-1});
        spriteRects.put("902",new int[]{-1});
        spriteRects.put("903",new int[]{-1});
        

       

    }

    public static final void evictImage(String path) {

        imageCache.remove(path);
        System.gc();

    }

    /**
     * Returns true when the image was already cached or has just been loaded. Path "229", for
     * example, tries resource "/229.png" and then record store "i_229".
     */
    public static final boolean loadImage(String path) {

        if (imageCache.get(path) != null) {
            return true;
        }

        try {
            
            
            Image i = Image.createImage("/" + path + ".png");
            
            
            if (i != null) {
                imageCache.put(path, i);
                return true;
            }
            
        } catch (Exception ex) {
        }


        // Reached when the resource is missing or fails to decode.
        byte data[] = RecordStoreUtil.readImage(path);

        if (data != null) {

            try {

                Image i = Image.createImage(data, 0, data.length);

                if (i == null) {
                    return false;
                } else {
                    imageCache.put(path, i);
                    return true;
                }

            } catch (Exception ex) {
            } finally {
                data = null;
            }

        }

        return false;


    }

    /**
     * i is a one-based frame number, or -1 to draw the whole image. The clip is set to one frame
     * cell and the strip is shifted left by (i-1) frame widths; with frame width 15, frame 3 is
     * drawn at x-30.
     */
    public static final void drawSprite(Graphics g, int codeId, int i, int x, int y, int a) {

        Image image = (Image) imageCache.get("" + codeId);

        if (image == null) {
            return;
        }
        
        if (i == -1) {
            g.drawImage(image, x, y, a);
            image = null;
            return;
        }

        int r[] = (int[]) spriteRects.get("" + codeId);

        // When a frame is requested, an image with no layout or a -1 layout draws nothing.
        if (r==null || r[0]==-1) {
            image = null;
            return;
        }



        // With bottom-left anchoring, the frame cell extends upward from y.
        if ((a & Graphics.BOTTOM) != 0 && (a & Graphics.LEFT) != 0) {

            g.setClip(x, y - r[2], r[1], r[2]);

        } else {
            g.setClip(x, y, r[1], r[2]);
        }

        // A frame number above the frame count leaves the cell blank.
        if (r[0] >= i) {
            g.drawImage(image, x - r[1] * (i - 1), y, a);
        }

        // The clip is reset to a fixed 300x300 region at the origin, not to the caller's previous
        // clip.
        g.setClip(0, 0, 300, 300);
        image = null;
        r = null;

    }

    /**
     * Returns an immutable copy of one frame, or the whole cached image when f is -1. Returns null
     * when the image or its layout is missing.
     */
    public static final Image makeFrame(String path, int f) {


        if (f == -1) {

            Image img = (Image) imageCache.get(path);

            if (img != null) {
                return img;
            } else {
                return null;
            }

        }

        int r[] = (int[]) spriteRects.get(path);

        if (r == null) {
            return null;
        }

        Image i = Image.createImage(r[1], r[2]);
        Graphics g = i.getGraphics();
        Image asset = (Image) imageCache.get(path);

        if (asset != null) {

            // Shifts the strip left by (f-1) frame widths onto a frame-sized mutable image; f=2
            // with width 16 draws it at x=-16.
            g.drawImage(asset, r[1]*(1-f), 0, Graphics.TOP | Graphics.LEFT);

            asset = null;
            return Image.createImage(i);

        }

        asset = null;

        r = null;
        i = null;

        


        return null;

    }
}
