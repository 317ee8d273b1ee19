/*
 * Plays versus rows through an Emu, following GameState.state while the top-level state is 16. row
 * plays both players' rounds, with one of them slowed by two wrong keys. The test reads the win
 * counters from the short table at 0x33 and 0x3B onward. The tie test sets both times in the table
 * and calls CreditsScreen.enterState(7) directly to score a row.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class VersusTest {
   static final int DOWN = 4096, FIRE = 16384, BACK = 65536;

   static void waitState(Emu e, int s) throws Exception {
      // Both conditions are checked together, so a versus sub-state seen outside state 16 does not
      // end the wait.
      e.waitFor("versus state " + s, () -> e.state() == 16 && e.i("GameState", "state") == s);
   }

   /** Player one's round, then player two's; the slower one first keys a wrong digit. */
   static byte[][] row(Emu e, boolean oneSlower) throws Exception {
      byte[][] seen = new byte[2][];
      for (int p = 0; p < 2; p++) {
         e.keys(FIRE);
         e.waitFor("a round", () -> e.state() != 16);
         byte[] d = (byte[]) e.get("GameState", "digits");
         // Only the first five digits are copied, so the two players' digits can be compared.
         seen[p] = Arrays.copyOf(d, 5);
         if (oneSlower == (p == 0)) {
            // The same wrong digit is pressed twice, adding two seconds, so the chosen player must
            // finish with the higher time.
            e.keys(1 << (d[0] + 1) % 10, 1 << (d[0] + 1) % 10);
         }
         e.playRound();
         // State 5 follows player one's round and state 7 follows player two's.
         waitState(e, p == 0 ? 5 : 7);
      }
      return seen;
   }

   @Test
   public void twoPlayersPlayEachRowAndTheFasterOneTakesIt() throws Exception {
      Emu e = new Emu(Locale.UK).toMenu();
      e.keys(DOWN, DOWN, DOWN, FIRE);
      waitState(e, 0);
      e.keys(FIRE);
      waitState(e, 1);
      // The level player one took is skipped, so player two's cursor starts on cell 1 and stays
      // there after DOWN DOWN.
      assertEquals("player one's level is not offered", 1, e.call("ProgressScreen", "selectedCell"));
      e.keys(DOWN, DOWN);
      assertEquals(1, e.call("ProgressScreen", "selectedCell"));
      e.keys(FIRE);
      waitState(e, 2);
      e.keys(FIRE);
      waitState(e, 3);
      byte[][] first = row(e, false);
      assertArrayEquals("both players get the same digits", first[0], first[1]);
      assertEquals("player two plays medium", 10, e.i("GameState", "digitCount"));
      short[] t = e.table();
      // Player two was slowed, so player one's counter at 0x33 is 1 and player two's at 0x3B is 0.
      assertEquals(1, t[0x33]);
      assertEquals(0, t[0x3B]);
      e.keys(FIRE);
      waitState(e, 8);
      e.keys(BACK);
      assertEquals(9, e.i("GameState", "state"));
      e.keys(BACK, FIRE);
      waitState(e, 2);
      e.keys(DOWN, FIRE);
      waitState(e, 3);
      row(e, true);
      // The second row's counters sit one short later; here player one was slowed, so 0x3C is 1.
      assertEquals(1, t[0x3B + 1]);
      assertEquals(0, t[0x33 + 1]);
      e.keys(FIRE, FIRE);
      waitState(e, 2);
      e.keys(FIRE, FIRE);
      e.waitFor("a round", () -> e.state() != 16);
      e.keys(BACK);
      waitState(e, 2);
      // After two played rows and one abandoned round, the four counters still add up to 2.
      assertEquals("a left round counts for no one", 2, t[0x33] + t[0x34] + t[0x3B] + t[0x3C]);
      e.stop();
   }

   @Test
   public void aTieCountsForNeitherPlayer() throws Exception {
      Emu e = new Emu(Locale.UK).toMenu();
      e.keys(DOWN, DOWN, DOWN, FIRE, FIRE, FIRE);
      waitState(e, 2);
      e.stop();
      short[] t = e.table();
      // With equal times of 12, entering state 7 adds nothing to either counter; lowering t[0x32]
      // to 11 scores the row for 0x3B.
      t[0x31] = t[0x32] = 12;
      e.call("CreditsScreen", "enterState", 7);
      assertEquals(0, t[0x33] + t[0x3B]);
      t[0x32] = 11;
      e.call("CreditsScreen", "enterState", 7);
      assertEquals("the lower time takes the row", 1, t[0x3B]);
   }
}
