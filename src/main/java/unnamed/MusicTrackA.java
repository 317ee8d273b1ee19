package unnamed;

/** Game 0: its round is GameState's; section 0 holds its data, which begins with its grade limits. */
public final class MusicTrackA {
   public static short count;
   public static short first;
   public static short offsetB;
   public static short offsetC;
   public static short position;
   public static short shift;
   public static short startOffset;
   public static short totalLen;

   public static void init(int unused) {
   }

   public static void play(int level) {
      GameState.startRound(0, level);
   }
}
