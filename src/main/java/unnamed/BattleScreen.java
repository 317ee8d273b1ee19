package unnamed;

import java.io.IOException;

/** Game 1: its round is GameState's; section 1 holds its data, which begins with its grade limits. */
public final class BattleScreen {
   public static void init(int unused) {
   }

   public static void load() throws IOException {
      GameState.loadGame();
   }

   public static void start(int level) {
      GameState.startRound(1, level);
   }

   public static void draw() {
      GameState.step();
      GameState.flush();
   }
}
