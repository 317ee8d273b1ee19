package unnamed;

/**
 * Dialogs, soft-key bars and text pages. Keys are frames of sheet 12. A bar (6 slots) keeps its
 * left key in the high byte of +5 and its right key in the low byte, and in +0 the soft key held
 * (1 left, 2 right); a dialog (9): +5 text,
 * +6 font, +7 left key, +8 right key; a page (11): +5 title, +6 body, +7 scroll, +8 its limit.
 */
public final class LoadScreen extends GameState {
   public static void init(int unused) {
   }

   public static short createDialog(int text, int font, int leftKey, int rightKey) {
      int h = newItem(DIALOG, 24, 0, 328, 416);
      table[h + 5] = (short)text;
      table[h + 6] = (short)font;
      table[h + 7] = (short)leftKey;
      table[h + 8] = (short)rightKey;
      return (short)h;
   }

   public static short createSoftKeys(int leftKey, int rightKey) {
      int h = newItem(KEYS, 0, 0, 352, 416);
      table[h + 5] = (short)(leftKey << 8 | rightKey);
      return (short)h;
   }

   public static void setRightKey(int h, int frame) {
      table[h + 5] = (short)(table[h + 5] & 0xFF00 | frame);
   }

   public static void setLeftKey(int h, int frame) {
      table[h + 5] = (short)(frame << 8 | table[h + 5] & 255);
   }

   /** Keeps the soft key that is held drawn pressed. */
   public static void updateSoftKeys(int h) {
      table[h] = (short)(KeyInput.keyState >> 15 & 3);
   }

   public static void showPage(int title, int body, int leftKey, int rightKey) {
      int h = newItem(PAGE, 0, 0, 352, 416);
      table[h + 5] = (short)title;
      table[h + 6] = (short)body;
      table[h + 7] = 0;
      table[h + 8] = 0;
      createSoftKeys(leftKey, rightKey);
   }
}
