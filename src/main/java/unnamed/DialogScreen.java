package unnamed;

/**
 * Text items. A text control (14 slots): +5 font, +6..+9 x, y, width, height, +10 line height,
 * +11 anchor, +12 text, +13 delay in ms before it shows. An icon (10): +5 style, +6 number,
 * +7 font. A single character (7): +5 the character, +6 font.
 */
public final class DialogScreen extends GameState {
   public static void init(int unused) {
   }

   public static short addControl(int x, int y, int w, int h, int font, int lineHeight, int anchor, int text) {
      int c = newItem(CONTROL, x, y, x + w, y + h);
      table[c + 5] = (short)font;
      table[c + 10] = (short)lineHeight;
      table[c + 11] = (short)anchor;
      table[c + 13] = 0;
      return updateControl(c, text, x, y, w, h);
   }

   public static short addIcon(int x, int y, int style) {
      int c = newItem(ICON, x - 7, y - 7, x + 7, y + 7);
      table[c + 5] = (short)style;
      table[c + 6] = -32768;
      return (short)c;
   }

   public static short addText(int x, int y, int c, int font) {
      int h = newItem(CHAR, x, y, x, y);
      table[h + 5] = (short)c;
      table[h + 6] = (short)font;
      return (short)h;
   }

   /** The text of a control, or of a menu row. */
   public static short setCaption(int h, int text) {
      table[h + ((table[h + 4] & 31) == ROW ? 5 : 12)] = (short)text;
      return (short)h;
   }

   public static void setIcon(int h, int number, int font) {
      table[h + 6] = (short)number;
      table[h + 7] = (short)font;
   }

   public static void setDelay(int h, int ms) {
      table[h + 13] = (short)ms;
   }

   public static short updateControl(int h, int text, int x, int y, int w, int hgt) {
      setBox(table, h, x, y, w, hgt);
      table[h + 6] = (short)x;
      table[h + 7] = (short)y;
      table[h + 8] = (short)w;
      table[h + 9] = (short)hgt;
      table[h + 12] = (short)text;
      return (short)h;
   }
}
