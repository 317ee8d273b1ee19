package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheets. frames[s] is sheet s's table from /mfa.bin: the frame count, six shorts a frame
 * (image x, y, width, height, draw offset x, y), the animation count, the start of each animation's
 * list, and the lists (length, then frame numbers). The sheet's image is ImageBank's image s.
 */
public final class Drawer {
   public static boolean loaded;
   public static short[][] frames;

   public static void drawSprite(int sheet, int frame, int x, int y) {
      short[] t = frames[sheet];
      int f = 1 + frame * 6;
      if (frame < 0 || frame >= t[0] || t[f + 2] <= 0 || t[f + 3] <= 0) {
         return;
      }

      Image img = ImageBank.loadImage(sheet);
      Buffers.graphics.drawRegion(img, t[f], t[f + 1], t[f + 2], t[f + 3], 0, x + t[f + 4], y + t[f + 5], Graphics.TOP | Graphics.LEFT);
   }

   /** b gets the box (x0, y0, x1, y1) that the frame covers when drawn at x, y. */
   public static void measureSprite(int sheet, int frame, int x, int y, short[] b) {
      short[] t = frames[sheet];
      int f = 1 + frame * 6;
      if (frame < 0 || frame >= t[0]) {
         b[0] = b[2] = (short)x;
         b[1] = b[3] = (short)y;
         return;
      }

      b[0] = (short)(x + t[f + 4]);
      b[1] = (short)(y + t[f + 5]);
      b[2] = (short)(b[0] + t[f + 2]);
      b[3] = (short)(b[1] + t[f + 3]);
   }

   /** Frame number i of an animation; with anim -32768, i is the frame number itself. */
   public static short spriteFrame(int sheet, int anim, int i) {
      if (anim == -32768) {
         return (short)i;
      }

      short[] t = frames[sheet];
      int list = t[2 + t[0] * 6 + anim];
      return t[list + 1 + i % t[list]];
   }

   /** The length of an animation. */
   public static int animationLength(int sheet, int anim) {
      short[] t = frames[sheet];
      return t[t[2 + t[0] * 6 + anim]];
   }
}
