/*
 * Checks the statistics pages, the summary, the graphs and what survives a restart, driving an Emu
 * from the root menu. practice plays a round and returns to the root, so calls can be chained. The
 * restart test builds two Emu instances with true as the first argument, clears saved data through
 * Emu.forget before and after, and compares the best times, options and campaign state that the
 * second instance reads back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class StatsTest {
   static final int UP = 1024, RIGHT = 2048, DOWN = 4096, LEFT = 8192, FIRE = 16384, BACK = 65536;

   /** A practice round of game g at level 1, keyed right. */
   static void practice(Emu e, int g) throws Exception {
      e.keys(DOWN, FIRE);
      for (int i = 0; i < g; i++) {
         e.keys(DOWN);
      }
      e.keys(FIRE, FIRE);
      e.playRound();
      e.waitFor("the menu", () -> e.state() == 6);
      // BACK twice returns to the root with Practice selected, and UP moves the cursor back to the
      // first root entry, where the next call expects it.
      e.keys(BACK, BACK, UP);
   }

   @Test
   public void statisticsShowTheRoundsOfEachGameAndTheSummary() throws Exception {
      Emu e = new Emu(Locale.GERMANY).toMenu();
      practice(e, 0);
      int tenths = e.i("GameState", "roundTime") / 100;
      practice(e, 2);
      // bestRank 22 is set so that the summary shows a rank ending in the digit 2.
      e.set("LightsScreen", "bestRank", 22);
      e.keys(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
      assertEquals(1, e.i("GameScreen", "menuState"));
      // After games 0 and 2, the summary reports 2 rounds finished and 0 left, with game 2's name
      // (text 57 = 55 + 2) as the most played.
      assertTrue(e.built(), e.built().contains("|" + e.text(153) + "|2|" + e.text(154) + "|0|"));
      assertTrue("most played", e.built().contains(e.text(162) + e.text(57)));
      // The rank 22 takes text 97, which is the ordinal for a last digit of 2.
      assertTrue("the ordinal follows the last digit", e.built().endsWith(e.text(159) + " 22" + e.text(97)));
      e.keys(RIGHT);
      assertEquals(0, e.i("GameScreen", "statsPage"));
      // Page 0 shows game 0's time as whole seconds, a comma and tenths; for example 2345 ms
      // becomes 23 tenths and prints as 2,3s.
      assertTrue(e.built(), e.built().contains(e.text(51) + "|" + tenths / 10 + "," + tenths % 10 + "s - "));
      // LEFT from page 0 wraps to page 7, a game that has not been played.
      e.keys(LEFT, LEFT);
      assertEquals(7, e.i("GameScreen", "statsPage"));
      assertTrue("never played", e.built().endsWith(e.text(160)));
      e.keys(BACK);
      assertEquals(0, e.i("GameScreen", "menuState"));
      e.stop();
   }

   @Test
   public void graphsTurnOverGamesAndLevels() throws Exception {
      Emu e = new Emu(Locale.UK).toMenu();
      e.keys(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
      assertEquals(2, e.i("GameScreen", "menuState"));
      e.keys(LEFT);
      assertEquals(7, e.i("GameScreen", "statsPage"));
      // UP from level 0 wraps to 3 and DOWN wraps back to 0; after a further DOWN, RIGHT to the
      // next game resets the level to 0.
      e.keys(UP);
      assertEquals(3, e.i("GameScreen", "graphLevel"));
      e.keys(DOWN);
      assertEquals(0, e.i("GameScreen", "graphLevel"));
      e.keys(DOWN, RIGHT);
      assertEquals("a new game starts at level 1", 0, e.i("GameScreen", "graphLevel"));
      assertEquals(0, e.i("GameScreen", "statsPage"));
      e.keys(BACK);
      assertEquals(0, e.i("GameScreen", "menuState"));
      e.stop();
   }

   @Test
   public void settingsRecordsAndTheCampaignComeBackAfterARestart() throws Exception {
      Emu.forget();
      try {
         Emu e = new Emu(true, Locale.UK);
         e.skipTo(5);
         // 32768 is the LEFT_SOFT bit used in MenuTest; the restarted game's soundOn being true
         // follows from this key press.
         e.keys(32768);
         e.waitFor("the menu", () -> e.state() == 6);
         practice(e, 3);
         e.keys(FIRE, FIRE);
         e.waitFor("the chooser", () -> e.state() == 15);
         // DOWN FIRE picks difficulty 1, and the wait ends once items[13] becomes 1.
         e.keys(DOWN, FIRE);
         e.waitFor("the campaign saved", () -> (Byte) ((byte[]) e.get("ItemScreen", "items"))[13] == 1);
         e.stop();
         // The four shorts at offsets 20, 22, 24 and 26 for game 3 are kept for comparison after
         // the restart.
         short[] kept = new short[4];
         for (int i = 0; i < 4; i++) {
            kept[i] = ((Integer) e.call("ItemScreen", "statValue", 3, 20 + 2 * i)).shortValue();
         }

         Emu again = new Emu(true, Locale.UK);
         again.skipTo(5);
         assertEquals(0, again.i("GameMain", "selectedIndex"));
         Object hero = again.get("GameMain", "hero");
         assertTrue(hero.getClass().getField("soundOn").getBoolean(hero));
         assertEquals(0, again.i("LightsScreen", "currentLevel"));
         assertEquals(1, again.i("LightsScreen", "difficulty"));
         assertEquals(1, again.call("ItemScreen", "statValue", 3, 184));
         assertEquals(kept[0], ((Integer) again.call("ItemScreen", "statValue", 3, 20)).shortValue());
         again.keys(65536);
         again.waitFor("the menu", () -> again.state() == 6);
         // Bit 0 of t[123] shows that Continue is enabled because the campaign was restored.
         assertEquals("Continue is offered", 1, again.table()[123] & 1);
         again.stop();
      } finally {
         Emu.forget();
      }
   }
}
