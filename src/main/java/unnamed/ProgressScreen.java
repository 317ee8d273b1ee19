package unnamed;

/** The three-level chooser (8 slots: +5 the mask of enabled levels, +6 the selected one). */
public final class ProgressScreen extends GameState {
   private static int chooser;

   public static void init(int unused) {
   }

   public static void showChooser(int mask, int title) {
      drawHeader(title, 89, 90);
      chooser = newItem(CHOOSER, 0, 150, 352, 290);
      table[chooser + 5] = (short)mask;
      int first = 0;
      while((mask & 1 << first) == 0) {
         ++first;
      }

      table[chooser + 6] = (short)first;
   }

   public static int selectedCell() {
      return table[chooser + 6];
   }

   /** Clears the back buffer, writes the title there and adds the soft-key bar. */
   public static void drawHeader(int title, int leftKey, int rightKey) {
      graphics = backBuffer;
      clearScreen();
      Drawer.drawSprite(12, 58, 176, 208);
      if (title != -32768) {
         Canvas.setFont(2);
         Canvas.drawTextBox(title, 20, 30, 312, 1, Canvas.lineHeight);
      }

      graphics = null;
      LoadScreen.createSoftKeys(leftKey, rightKey);
   }
}
