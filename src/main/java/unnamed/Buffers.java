package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The shared drawing target, the open data stream and its readers, and the helpers that fill
 * hand-built item records.
 */
public class Buffers {
   public static Graphics graphics;
   public static InputStream stream;
   public static short[] bounds;
   public static short[] buf1;
   public static short[] buf2;
   public static short[] block = new short[4];
   public static Random random;
   public static Random randomAlt;
   public static Random random2;
   private static short[] entrySizes = new short[16];
   private static int entryCount;
   private static int selectedEntry;

   public static short readShort() throws IOException {
      return (short)(stream.read() << 8 | stream.read() & 255);
   }

   /** Seven bits a byte, most significant group first; a set high bit means more follow. */
   public static int readUnsigned() throws IOException {
      int value = 0;
      int b;
      do {
         b = stream.read();
         value = value << 7 | b & 127;
      } while((b & 128) != 0);

      return value;
   }

   public static short decodeRun(byte[] dst, int pos, int n) throws IOException {
      for(int i = 0; i < n; ++i) {
         dst[pos++] = (byte)stream.read();
      }

      return (short)pos;
   }

   /** Skips the n-byte block that follows and keeps its size for selectEntry. */
   public static void storeEntry(int n) throws IOException {
      if (entryCount < entrySizes.length) {
         entrySizes[entryCount++] = (short)n;
      }

      while(n > 0) {
         stream.read();
         --n;
      }
   }

   public static void selectEntry(int i) {
      selectedEntry = i;
   }

   public static int currentEntry() {
      return selectedEntry < entryCount ? entrySizes[selectedEntry] : 0;
   }

   public static void setBox(short[] t, int rec, int x, int y, int w, int h) {
      t[rec] = (short)x;
      t[rec + 1] = (short)y;
      t[rec + 2] = (short)(x + w);
      t[rec + 3] = (short)(y + h);
   }

   /** A highlight bar's position and the sprite drawn at it. */
   public static void setLine(short[] t, int rec, int sheet, int frame, int x, int y) {
      t[rec + 20] = (short)x;
      t[rec + 21] = (short)y;
      t[rec + 22] = (short)sheet;
      t[rec + 23] = (short)frame;
   }

   /** Writes an animated sprite (sheet, animation, frame index) into the current table at pos. */
   public static void fillBlock(int sheet, int pos, int anim, int frame) {
      GameState.table[pos] = (short)sheet;
      GameState.table[pos + 1] = (short)anim;
      GameState.table[pos + 2] = (short)frame;
   }

   /** Takes a measured box as the record's box. */
   public static void commit(int rec, short[] box) {
      System.arraycopy(box, 0, GameState.table, rec, 4);
   }
}
