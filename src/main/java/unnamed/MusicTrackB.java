package unnamed;

import java.io.IOException;

/** Game 6: its round is GameState's; section 6 holds its data, which begins with its grade limits. */
public final class MusicTrackB {
   public static void init(int unused) {
   }

   public static void load() throws IOException {
      GameState.loadGame();
   }

   public static void play(int level) {
      GameState.startRound(6, level);
   }

   public static void draw() {
      GameState.step();
      GameState.flush();
   }
}
