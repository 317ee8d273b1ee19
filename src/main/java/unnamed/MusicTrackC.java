package unnamed;

/** Game 7: its round is GameState's; section 7 holds its data, which begins with its grade limits. */
public final class MusicTrackC {
   public static short head;
   public static short total;
   public static short entryCount;
   public static short start;
   public static short entryIdx;
   public static short endIdx;

   public static void init(int unused) {
   }

   public static void play(int level) {
      GameState.startRound(7, level);
   }
}
