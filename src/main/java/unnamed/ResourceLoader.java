package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** The language list of /base.bin, the current language's texts and the bitmap fonts. */
public final class ResourceLoader {
   public static String[] languageNames;
   public static String[] languageCodes;
   /** Texts by id: section 0 first, then section 1. */
   static String[] texts = new String[0];

   public static void init(int unused) {
   }

   /** base.bin: a count, then each language's code and name, each a length byte and UTF-8. */
   public static void loadBlock(byte[] data) {
      int n = data[0];
      languageNames = new String[n];
      languageCodes = new String[n];
      int pos = 1;
      for(int i = 0; i < n; ++i) {
         languageCodes[i] = utf8(data, pos + 1, data[pos]);
         pos += 1 + data[pos];
         languageNames[i] = utf8(data, pos + 1, data[pos]);
         pos += 1 + data[pos];
      }
   }

   /** The saved language if valid, else the one of microedition.locale, else -1 - 0: ask. */
   public static int findLanguage(int saved, MIDlet midlet) {
      if (saved >= 0 && saved < languageCodes.length) {
         return saved;
      }

      String locale = System.getProperty("microedition.locale");
      for(int i = 0; locale != null && i < languageCodes.length; ++i) {
         if (locale.toLowerCase().startsWith(languageCodes[i])) {
            return i;
         }
      }

      return -1;
   }

   /** A new language: its two sections follow. */
   public static void selectLanguage(byte language) {
      texts = new String[0];
   }

   /** offsets: big-endian shorts, one a text and one for the end; bytes: the UTF-8 texts. */
   public static void loadSection(int section, byte[] offsets, byte[] bytes) {
      int n = offsets.length / 2 - 1;
      String[] all = new String[texts.length + n];
      System.arraycopy(texts, 0, all, 0, texts.length);
      for(int i = 0; i < n; ++i) {
         int from = (offsets[2 * i] & 255) << 8 | offsets[2 * i + 1] & 255;
         int to = (offsets[2 * i + 2] & 255) << 8 | offsets[2 * i + 3] & 255;
         all[texts.length + i] = utf8(bytes, from, to - from);
      }

      texts = all;
   }

   /** A bitmap font: the glyph strip and its metrics (line height, then widths of chars 32-255). */
   public static Object[] loadFont(Image glyphs, byte[] metrics) {
      int[] x = new int[225];
      for(int c = 0; c < 224; ++c) {
         x[c + 1] = x[c] + (metrics[c + 1] & 255);
      }

      return new Object[]{glyphs, metrics, x};
   }

   private static String utf8(byte[] b, int off, int len) {
      try {
         return new String(b, off, len, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }
}
