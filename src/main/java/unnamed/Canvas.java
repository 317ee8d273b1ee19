/*
 * Turns text ids into strings, wraps them at a pixel width and draws them glyph by glyph in the
 * font chosen by setFont. setFont must come first because it caches lineHeight. A font's
 * fontImages entry holds an image, a metrics byte array (line height first, then widths from the
 * space on) and an int array of glyph x positions; all glyphs sit in one row. A single
 * StringBuffer carries built text across calls until clearText.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text in bitmap fonts. Fonts 0-2 are fontImages; fonts 3-8 are recoloured copies of them. Texts
 * are given by id: a negative id is language name -1-id, 32767 the text built with clearText and
 * the append methods, -32768 no text. '|' breaks a line; anchors are 1 centre, 4 left, 8 right.
 */
public final class Canvas {
   public static Object[][] fontImages = new Object[3][];
   public static int lineHeight;
   /**
    * ImageBank image of each font; only fonts 3 and up read it, because lower fonts use their own
    * entry's image.
    */
   private static final byte[] FONT_IMAGE = {24, 26, 25, 23, 21, 20, 18, 22, 27};
   /**
    * Which fontImages entry gives each font its metrics and glyph positions; font 6, for example,
    * measures exactly like font 2.
    */
   private static final byte[] FONT_BASE = {0, 1, 2, 2, 0, 0, 2, 1, 1};
   private static int font;
   private static StringBuffer built = new StringBuffer();

   public static void init(int unused) {
   }

   public static void setFont(int n) {
      font = n;
      lineHeight = metrics()[0];
   }

   private static byte[] metrics() {
      return (byte[])fontImages[FONT_BASE[font]][1];
   }

   private static String text(int id) {
      if (id == 32767) {
         return built.toString();
      } else if (id < 0) {
         // Names run from id -1 (index 0) downward; ids past the list, -32768 among them, give an
         // empty string.
         return id > -1 - ResourceLoader.languageNames.length ? ResourceLoader.languageNames[-1 - id] : "";
      }

      return id < ResourceLoader.texts.length ? ResourceLoader.texts[id] : "";
   }

   public static void clearText() {
      built.setLength(0);
   }

   public static void appendChar(char c) {
      built.append(c);
   }

   public static void appendText(int id) {
      built.append(text(id));
   }

   public static void appendText(String s) {
      built.append(s);
   }

   public static void appendNumber(int n) {
      built.append(n);
   }

   public static char charFor(int id) {
      String s = text(id);
      return s.length() > 0 ? s.charAt(0) : ' ';
   }

   public static int charWidth(char c) {
      // Byte 0 holds the line height, so the space reads byte 1. Characters outside 32-255 have no
      // width and are never drawn.
      return c < 32 || c > 255 ? 0 : metrics()[c - 31] & 255;
   }

   private static int stringWidth(String s) {
      int w = 0;
      for(int i = 0; i < s.length(); ++i) {
         w += charWidth(s.charAt(i));
      }

      return w;
   }

   /** The widest of the text's lines. */
   public static int measureWidth(int id) {
      // A width of 32767 means only '|' splits the text.
      Vector lines = wrap(text(id), 32767);
      int w = 0;
      for(int i = 0; i < lines.size(); ++i) {
         w = Math.max(w, stringWidth((String)lines.elementAt(i)));
      }

      return w;
   }

   public static void drawChar(char c, int x, int y) {
      if (c < 32 || c > 255) {
         return;
      }

      Object[] f = fontImages[FONT_BASE[font]];
      Image img = font < 3 ? (Image)f[0] : ImageBank.loadImage(FONT_IMAGE[font]);
      int w = charWidth(c);
      if (w > 0) {
         Buffers.graphics.drawRegion(img, ((int[])f[2])[c - 32], 0, w, lineHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   private static void drawString(String s, int x, int y, int anchor) {
      int w = stringWidth(s);
      if ((anchor & 8) != 0) {
         // With anchor 8, x is the end of the text. With neither 8 nor 4, x is the centre, so a 40
         // px string at x 176 starts at 156.
         x -= w;
      } else if ((anchor & 4) == 0) {
         x -= w >> 1;
      }

      for(int i = 0; i < s.length(); ++i) {
         char c = s.charAt(i);
         drawChar(c, x, y);
         x += charWidth(c);
      }
   }

   public static void drawText(int id, int x, int y, int anchor) {
      drawString(text(id), x, y, anchor);
   }

   public static void drawNumber(int n, int x, int y, int anchor) {
      drawString(String.valueOf(n), x, y, anchor);
   }

   /** Draws the text id at the left of x, a mark on the graph's scale. */
   public static void drawMarker(int id, int x, int y) {
      drawString(text(id), x, y, 8);
   }

   /** Wraps the text at width w and draws it line by line from y, lh apart. */
   public static void drawTextBox(int id, int x, int y, int w, int anchor, int lh) {
      Vector lines = wrap(text(id), w);
      // The x handed on matches the anchor, so each wrapped line sits left, right or centred
      // inside the box.
      int lx = (anchor & 4) != 0 ? x : (anchor & 8) != 0 ? x + w : x + (w >> 1);
      for(int i = 0; i < lines.size(); ++i) {
         drawString((String)lines.elementAt(i), lx, y, anchor);
         y += lh;
      }
   }

   /** The height drawTextBox takes; lh -32768 is the font's line height. */
   public static int measureText(int id, int w, int lh) {
      return wrap(text(id), w).size() * (lh == -32768 ? lineHeight : lh);
   }

   private static Vector wrap(String s, int w) {
      Vector lines = new Vector();
      int start = 0;
      int lastSpace = -1;
      int width = 0;
      for(int i = 0; i <= s.length(); ++i) {
         // The loop runs one step past the end and sees a virtual '|', so the last line is always
         // added; an empty text still gives one empty line.
         char c = i < s.length() ? s.charAt(i) : '|';
         if (c == '|') {
            lines.addElement(s.substring(start, i));
            start = i + 1;
            lastSpace = -1;
            width = 0;
            continue;
         }

         width += charWidth(c);
         if (c == ' ') {
            lastSpace = i;
         } else if (width > w && lastSpace > start) {
            lines.addElement(s.substring(start, lastSpace));
            start = lastSpace + 1;
            lastSpace = -1;
            // The space is dropped, and the width restarts from the carried word up to and
            // including this character.
            width = stringWidth(s.substring(start, i + 1));
         }
      }

      return lines;
   }
}
