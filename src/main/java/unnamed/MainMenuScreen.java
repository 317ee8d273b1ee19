package unnamed;

import java.io.IOException;

/** Game 4: its round is GameState's; section 4 holds its data, which begins with its grade limits. */
public final class MainMenuScreen {
   public static void init(int unused) {
   }

   public static void load() throws IOException {
      GameState.loadGame();
   }

   public static void open(int level) {
      GameState.startRound(4, level);
   }

   public static void draw() {
      GameState.step();
      GameState.flush();
   }
}
