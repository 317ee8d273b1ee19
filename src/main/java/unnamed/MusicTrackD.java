package unnamed;

/** Game 2: its round is GameState's; section 2 holds its data, which begins with its grade limits. */
public final class MusicTrackD {
   public static short noteCount;
   public static short pos;
   public static short base;
   public static short altCount;
   public static short end;
   public static short startIdx;
   public static short endIdx;

   public static void init(int unused) {
   }

   public static void play(int level) {
      GameState.startRound(2, level);
   }
}
