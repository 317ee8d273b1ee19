/*
 * Plays single rounds through an Emu and checks timing, grading and the per-game statistics, which
 * are read back through ItemScreen.statValue and readStat at fixed offsets. One test leaves a
 * round early to show that nothing is recorded. Another calls GameState.grade directly with a
 * hand-made limits table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class RoundTest {
   static final int DOWN = 4096, FIRE = 16384, BACK = 65536;

   int stat(Emu e, int game, int offset) throws Exception {
      // statValue and readStat both take a game and a byte offset; the tests use both at different
      // offsets.
      return (Integer) e.call("ItemScreen", "statValue", game, offset);
   }

   int readStat(Emu e, int game, int offset) throws Exception {
      return (Integer) e.call("ItemScreen", "readStat", game, offset);
   }

   @Test
   public void aPracticeRoundIsTimedGradedRecordedAndOpensTheNextLevel() throws Exception {
      Emu e = new Emu(Locale.UK).toMenu();
      // This key path opens Practice for game 1, where menu[127] is a bit set of offered levels: 1
      // means only the first.
      e.keys(DOWN, FIRE, DOWN, FIRE);
      short[] menu = e.table();
      assertEquals("one level open", 1, menu[127]);
      e.keys(FIRE);
      e.waitFor("game 1's round", () -> e.state() == 14);
      assertEquals(5, e.i("GameState", "digitCount"));
      byte[] d = (byte[]) e.get("GameState", "digits");
      // (d[0] + 1) % 10 is never the digit shown first, so exactly one wrong key is pressed before
      // the round is played, adding one second.
      e.keys(1 << (d[0] + 1) % 10);
      e.playRound();
      e.waitFor("the menu", () -> e.state() == 6);
      int ms = e.i("GameState", "roundTime");
      assertTrue("the wrong key cost a second: " + ms, ms >= 1000 && ms < 2700);
      assertEquals(1, e.i("GameState", "lastGame"));
      assertEquals("grade 0 counted", 1, stat(e, 1, 0));
      // Offsets 20 and 58 both hold the round time in tenths, 36 the year minus 2000, 184 the play
      // count, and 187 the best grade plus one.
      assertEquals(ms / 100, stat(e, 1, 20));
      assertEquals(ms / 100, stat(e, 1, 40 + 18));
      assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, readStat(e, 1, 36));
      assertEquals(1, stat(e, 1, 184));
      assertEquals("best grade + 1", 1, readStat(e, 1, 187));
      assertEquals(2, readStat(e, 1, 192));
      // After the round, menu[127] is 3, meaning bits for levels 1 and 2.
      assertEquals("menu 3 offers two levels", 3, menu[127]);
      assertEquals(1, e.i("ItemScreen", "roundsFinished"));
      e.stop();
   }

   @Test
   public void backLeavesARoundWithNothingRecorded() throws Exception {
      Emu e = new Emu(Locale.UK).toMenu();
      e.keys(DOWN, DOWN, FIRE, FIRE);
      e.waitFor("game 0's round", () -> e.state() == 7);
      // DOWN DOWN FIRE FIRE reaches quick play, whose gameMode is 4.
      assertEquals("quick play", 4, e.i("GameState", "gameMode"));
      e.keys(BACK);
      e.waitFor("the menu", () -> e.state() == 6);
      assertEquals(0, stat(e, 0, 184));
      assertEquals(0, e.i("ItemScreen", "roundsFinished"));
      assertEquals(1, e.i("ItemScreen", "roundsLeft"));
      e.stop();
   }

   @Test
   public void theGradeComesFromTheLevelsLimitsScaledToTheDigits() throws Exception {
      // curBytes holds big-endian limits 10, 20, ..., 60 for level 0 and 11, 21, ..., 61 for level
      // 1, six shorts (12 bytes) per level.
      GameState.curBytes = new byte[] {0, 10, 0, 20, 0, 30, 0, 40, 0, 50, 0, 60, 0, 11, 0, 21, 0, 31, 0, 41, 0, 51, 0, 61};
      assertEquals(0, GameState.grade(10, 0, 5));
      assertEquals(1, GameState.grade(11, 0, 5));
      assertEquals("level 1's limits", 0, GameState.grade(11, 1, 5));
      // A time of 40 over 10 digits is compared as if it were 20 over 5 digits; only the limit 10
      // lies below 20, so the grade is 1.
      assertEquals("twice the digits, twice the time", 1, GameState.grade(40, 0, 10));
      assertEquals(5, GameState.grade(61, 0, 5));
      // The values fit a grade that counts the limits the time exceeds, capped at 5: 61 and 999
      // both give 5.
      assertEquals("past the last limit", 5, GameState.grade(999, 0, 5));
   }
}
