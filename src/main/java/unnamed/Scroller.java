package unnamed;

/** The highlight bar's slide from where it is to a new place. */
public final class Scroller {
   private static int bar;
   private static int fromX;
   private static int fromY;
   private static int toX;
   private static int toY;
   private static int time;
   private static int total;

   public static void init(int unused) {
   }

   /**
    * Slides bar h to x, y in ms. With h 0 the bar is the one being built at top, and it is put
    * at once at the last two arguments (the menu's offset comes first).
    */
   public static void setScroll(int h, int x, int y, int ms) {
      if (h == 0) {
         bar = GameState.top;
         toX = fromX = y;
         toY = fromY = ms;
         time = total = 0;
         return;
      }

      bar = h;
      fromX = GameState.table[h + 20];
      fromY = GameState.table[h + 21];
      toX = x;
      toY = y;
      time = 0;
      total = ms;
   }

   /** Moves the bar one frame on and writes its place into its record. */
   public static void scrollStep() {
      time = Math.min(total, time + GameMain.frameTicks);
      int x = total == 0 ? toX : fromX + (toX - fromX) * time / total;
      int y = total == 0 ? toY : fromY + (toY - fromY) * time / total;
      GameState.table[bar + 20] = (short)x;
      GameState.table[bar + 21] = (short)y;
   }
}
