/*
 * Drives the lights calendar through an Emu by feeding key bits, waiting on the top-level state
 * and reading or overwriting static fields of LightsScreen and GameState by name. One test plays a
 * campaign from the difficulty choice through a light, an abandoned round, the last light, the
 * hints and the rank, then checks that the campaign fields reset. A second stops the game and
 * calls selectDay and handleInput by hand to record the day cursor. A third calls computeRank and
 * the private firstWeekday directly as plain arithmetic.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.Test;

public class LightsTest {
   /**
    * Each constant is a single bit, the form in which Emu.keys takes a key press.
    */
   static final int RIGHT = 2048, DOWN = 4096, LEFT = 8192, FIRE = 16384, BACK = 65536;

   static void waitScreen(Emu e, int s) throws Exception {
      // Both conditions must hold in the same check, so a screenState left over while the game is
      // in some other top-level state does not end the wait.
      e.waitFor("lights screen " + s, () -> e.state() == 15 && e.i("GameState", "screenState") == s);
   }

   @Test
   public void aCampaignRunsFromTheFirstLightThroughTheHintsToTheRank() throws Exception {
      Emu e = new Emu(Locale.UK).toMenu();
      e.keys(FIRE, FIRE);
      waitScreen(e, 0);
      // DOWN before the three FIREs picks the second difficulty, which the next assertion reads
      // back as 1.
      e.keys(DOWN, FIRE, FIRE, FIRE);
      waitScreen(e, 3);
      assertEquals(1, e.i("LightsScreen", "difficulty"));
      // RIGHT moves onto a light that has not been reached yet, and FIRE there must leave the
      // chooser on screen 3.
      e.keys(RIGHT);
      waitScreen(e, 3);
      e.keys(FIRE);
      assertEquals("only the current light starts", 3, e.i("GameState", "screenState"));
      e.keys(LEFT);
      waitScreen(e, 3);
      e.keys(FIRE);
      waitScreen(e, 1);
      e.keys(FIRE);
      e.playRound();
      waitScreen(e, 3);
      assertEquals(1, e.i("LightsScreen", "currentLevel"));
      assertEquals("ten digits at medium", 10, e.i("GameState", "digitCount"));
      assertEquals(5, e.i("LightsScreen", "score"));

      e.keys(FIRE);
      waitScreen(e, 1);
      // FIRE starts the round and BACK leaves it before any digit is keyed, so currentLevel must
      // still be 1 afterwards.
      e.keys(FIRE, BACK);
      waitScreen(e, 3);
      assertEquals("a left round leaves the light as it was", 1, e.i("LightsScreen", "currentLevel"));

      e.keys(BACK);
      e.waitFor("the menu", () -> e.state() == 6);
      // Forcing currentLevel to 15 makes the next round the last light, so the chooser moves on to
      // screen 7 instead of returning to screen 3.
      e.set("LightsScreen", "currentLevel", 15);
      e.keys(FIRE);
      waitScreen(e, 3);
      e.keys(FIRE);
      waitScreen(e, 1);
      e.keys(FIRE);
      e.playRound();
      waitScreen(e, 7);
      e.keys(FIRE, FIRE);
      assertEquals(0, e.i("LightsScreen", "hintIndex"));
      e.playRound();
      // The hint round counts as started once hintIndex has reached 1 and the top-level state has
      // left 15.
      e.waitFor("the next hint", () -> e.i("LightsScreen", "hintIndex") == 1 && e.state() != 15);
      assertEquals(20, e.i("GameState", "digitCount"));
      // With hintIndex forced to 7, the next round is the last hint and leads to screen 8.
      e.set("LightsScreen", "hintIndex", 7);
      e.playRound();
      waitScreen(e, 8);
      assertTrue("hint 0's grade is kept", (Integer) e.call("ItemScreen", "readStat", 0, 186) <= 4);
      e.keys(BACK, FIRE);
      waitScreen(e, 9);
      assertEquals(LightsScreen_rank(e), e.i("LightsScreen", "bestRank"));
      e.keys(FIRE, FIRE);
      e.waitFor("the menu", () -> e.state() == 6);
      // After the rank screen is closed, both hintIndex and currentLevel read -1, which marks the
      // campaign as over.
      assertEquals(-1, e.i("LightsScreen", "hintIndex"));
      assertEquals(-1, e.i("LightsScreen", "currentLevel"));
      e.stop();
   }

   static int LightsScreen_rank(Emu e) throws Exception {
      return (Integer) e.call("LightsScreen", "computeRank");
   }

   @Test
   public void theCursorWalksAWeekAtATimeThenDayByDay() throws Exception {
      Emu e = new Emu(Locale.UK).toMenu();
      e.keys(FIRE, FIRE);
      waitScreen(e, 0);
      e.keys(FIRE, FIRE, FIRE);
      waitScreen(e, 3);
      e.stop();
      // The fields are set and handleInput is called by hand after e.stop(); shownMonth 1 with
      // selectDay(0) must put the cursor on day 30.
      e.set("LightsScreen", "shownMonth", 1);
      e.call("LightsScreen", "selectDay", 0);
      assertEquals("an earlier month starts at its end", 30, ((Number) e.get("LightsScreen", "cursorDay")).intValue());
      // Setting frameTicks to 60 makes each handleInput call move the cursor, and the loop stops
      // once screenState is no longer 4.
      e.set("GameMain", "frameTicks", 60);
      StringBuilder walk = new StringBuilder();
      while (e.i("GameState", "screenState") == 4) {
         e.call("LightsScreen", "handleInput");
         walk.append(' ').append(e.get("LightsScreen", "cursorDay"));
      }
      // The walk goes from day 30 in steps of seven (23, 16, 9, 2), then one day at a time to 1,
      // where it stays until the screen changes.
      assertEquals(" 23 16 9 2 1 1", walk.toString());
   }

   @Test
   public void rankAndCalendarArithmetic() throws Exception {
      // Worked values: score 99 at 100 percent gives rank 20, at 401 percent rank 1, and at 0
      // percent still rank 20; score 10 at 1 percent gives 37.
      LightsScreen.score = 99;
      LightsScreen.scorePercent = 100;
      assertEquals(20, LightsScreen.computeRank());
      LightsScreen.scorePercent = 401;
      assertEquals(1, LightsScreen.computeRank());
      LightsScreen.scorePercent = 0;
      assertEquals("nothing played yet", 20, LightsScreen.computeRank());
      LightsScreen.score = 10;
      LightsScreen.scorePercent = 1;
      assertEquals(37, LightsScreen.computeRank());
      // firstWeekday is private, so it is reached through reflection; months 0, 1, 2 and 11 give
      // weekdays 3, 6, 6 and 1.
      Method dates = LightsScreen.class.getDeclaredMethod("firstWeekday", int.class);
      dates.setAccessible(true);
      assertEquals(3, dates.invoke(null, 0));
      assertEquals(6, dates.invoke(null, 1));
      assertEquals(6, dates.invoke(null, 2));
      assertEquals("December", 1, dates.invoke(null, 11));
   }
}
