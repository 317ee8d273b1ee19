package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A small particle system. data begins with four values a kind (colour high and low part, speed
 * in px/s, gravity in px/s²) read from init.bin; the particles follow from offset, eight slots each
 * (x and y in 1/8 px, speed x and y, ms left, kind). Emitters give off one particle every so many ms.
 */
public final class Effects {
   public static boolean loaded;
   public static short[] data;
   public static int offset;
   public static int kindCount;
   public static int bitCount;
   private static int[][] emitters = new int[8][];

   /** The number of kinds. */
   public static void decodeTable() throws IOException {
      kindCount = Buffers.readUnsigned();
   }

   /** Four values a kind, each bitCount bits. */
   public static void decodeData() throws IOException {
      for(int i = 0; i < kindCount * 4; ++i) {
         int v = 0;
         for(int b = 0; b < bitCount; b += 8) {
            v = v << 8 | Buffers.stream.read();
         }

         data[offset++] = (short)v;
      }
   }

   /**
    * An emitter of kind at x, y (give or take spread/8 px) that gives off one particle every
    * `every` ms for ms (negative: until stopEffect). cue, if not 0, sounds once.
    */
   public static int playEffect(int kind, int ms, int cue, int x, int y, int every, int spread) {
      for(int i = 0; i < emitters.length; ++i) {
         if (emitters[i] == null) {
            emitters[i] = new int[]{kind, ms, x, y, every, spread, 0};
            if (cue != 0) {
               Audio.playCue(cue);
            }

            return i;
         }
      }

      return -1;
   }

   public static void stopEffect(int h) {
      if (h >= 0) {
         emitters[h] = null;
      }
   }

   /** n particles of kind at once at x, y, each living ms. */
   public static void spawnEffect(int kind, int cue, int x, int y, int n, int ms) {
      if (cue != 0) {
         Audio.playCue(cue);
      }

      while(n-- > 0) {
         spawn(kind, x, y, 0, ms);
      }
   }

   private static void spawn(int kind, int x, int y, int spread, int ms) {
      for(int p = offset; p + 8 <= data.length; p += 8) {
         if (data[p + 6] <= 0) {
            int speed = data[kind * 4 + 2];
            data[p] = (short)(x * 8 + rand(spread));
            data[p + 1] = (short)(y * 8 + rand(spread));
            data[p + 2] = (short)rand(speed);
            data[p + 3] = (short)rand(speed);
            data[p + 6] = (short)ms;
            data[p + 7] = (short)kind;
            return;
         }
      }
   }

   private static int rand(int range) {
      return range == 0 ? 0 : Buffers.random2.nextInt() % range;
   }

   static void update(int ms) {
      if (data == null) {
         return;
      }

      for(int i = 0; i < emitters.length; ++i) {
         int[] e = emitters[i];
         if (e != null) {
            for(e[6] += ms; e[6] >= e[4]; e[6] -= e[4]) {
               spawn(e[0], e[2], e[3], e[5], 2000);
            }

            if (e[1] >= 0 && (e[1] -= ms) <= 0) {
               emitters[i] = null;
            }
         }
      }

      for(int p = offset; p + 8 <= data.length; p += 8) {
         if (data[p + 6] > 0) {
            data[p] = (short)(data[p] + data[p + 2] * 8 * ms / 1000);
            data[p + 1] = (short)(data[p + 1] + data[p + 3] * 8 * ms / 1000);
            data[p + 3] = (short)(data[p + 3] + data[data[p + 7] * 4 + 3] * ms / 1000);
            data[p + 6] = (short)(data[p + 6] - ms);
         }
      }
   }

   static void draw() {
      Graphics g = Buffers.graphics;
      for(int p = offset; data != null && p + 8 <= data.length; p += 8) {
         if (data[p + 6] > 0) {
            int k = data[p + 7] * 4;
            g.setColor((data[k] & 255) << 16 | data[k + 1] & 0xFFFF);
            g.fillRect(data[p] >> 3, data[p + 1] >> 3, 3, 3);
         }
      }
   }
}
