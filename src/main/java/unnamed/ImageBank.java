/*
 * Loads images by number and caches each one until setData or unloadImage drops it. loadImage
 * picks its source in order: the /N.png resource when no bytes were given, the given PNG bytes as
 * they are, or those bytes with every pixel's colour replaced by the palette colour while its
 * alpha is kept.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/** Images by number: /N.png, or PNG bytes handed in by setData, recoloured by a palette. */
public final class ImageBank {
   /**
    * Indexed by image number, so ids run from 0 to 27.
    */
   private static Image[] images = new Image[28];
   private static byte[][] pngs = new byte[28][];
   private static byte[][] palettes = new byte[28][];

   public static void init(int unused) {
   }

   public static void setData(int id, byte[] png) {
      setData(id, png, null);
   }

   /** palette is one colour, R G B: every visible pixel of the image takes it. */
   public static void setData(int id, byte[] png, byte[] palette) {
      pngs[id] = png;
      palettes[id] = palette;
      // Drops the cached image so that the next loadImage builds it from the new data.
      images[id] = null;
   }

   public static Image loadImage(int id) {
      if (images[id] == null) {
         try {
            if (pngs[id] == null) {
               images[id] = Image.createImage("/" + id + ".png");
            } else if (palettes[id] == null) {
               images[id] = Image.createImage(pngs[id], 0, pngs[id].length);
            } else {
               Image src = Image.createImage(pngs[id], 0, pngs[id].length);
               int w = src.getWidth();
               int h = src.getHeight();
               int[] argb = new int[w * h];
               src.getRGB(argb, 0, w, 0, 0, w, h);
               byte[] p = palettes[id];
               int rgb = (p[0] & 255) << 16 | (p[1] & 255) << 8 | p[2] & 255;
               for(int i = 0; i < argb.length; ++i) {
                  // Alpha stays and the colour goes: 0x80123456 with palette 255,0,0 becomes
                  // 0x80FF0000.
                  argb[i] = argb[i] & 0xFF000000 | rgb;
               }

               images[id] = Image.createRGBImage(argb, w, h, true);
            }
         } catch (Exception e) {
            // On failure a blank 1x1 image is cached, so later calls return it without retrying.
            images[id] = Image.createImage(1, 1);
         }
      }

      return images[id];
   }

   public static void unloadImage(int id) {
      images[id] = null;
   }
}
