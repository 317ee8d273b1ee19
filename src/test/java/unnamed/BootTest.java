/*
 * Boots the game in the emulator and follows its start states through loading, splash, logo and
 * sound prompt to the menu. It also checks that a locale with no matching language opens the
 * picker. The choice made there is saved, so a second start goes straight past the picker.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class BootTest {
   @Test
   public void loadingSplashLogoAndSoundPromptLeadToTheMenu() throws Exception {
      Emu e = new Emu(Locale.UK);
      e.waitFor("the loading bar to grow", () -> e.state() == 1 && e.i("GameMain", "loadStep") >= 8);
      e.waitFor("the splash", () -> e.state() == 2);
      assertTrue(e.i("GameMain", "loadStep") > 14);
      e.waitFor("the logo", () -> e.state() == 4);
      assertEquals("the locale picks English", 0, e.i("GameMain", "selectedIndex"));
      e.waitFor("the sound prompt", () -> e.state() == 5);
      assertEquals("Enable sound?", e.text(110));
      // The left soft key answers the sound prompt with yes.
      e.keys(32768);
      e.waitFor("the menu", () -> e.state() == 6);
      assertTrue((Boolean) e.get("GameMain", "hero").getClass().getField("soundOn").get(e.get("GameMain", "hero")));
      e.stop();
   }

   @Test
   public void thePickerAsksWhenNoLanguageMatchesAndASecondStartSkipsIt() throws Exception {
      Emu.forget();
      Emu e = new Emu(true, Locale.FRANCE);
      e.skipTo(3);
      assertArrayEquals(new String[] {"English", "Deutsch"}, (String[]) e.get("ResourceLoader", "languageNames"));
      // With two languages, pressing down from the last one leaves the choice at 1.
      e.keys(4096, 4096);
      assertEquals("down stops at the last language", 1, e.i("GameMain", "selectedIndex"));
      e.keys(1024, 1024, 4096);
      assertEquals(1, e.i("GameMain", "selectedIndex"));
      e.keys(16384);
      e.toMenu();
      assertEquals("Lichter und acht Spiele auf Zeit", e.text(0));
      e.stop();
      try {
         Emu again = new Emu(true, Locale.FRANCE);
         again.waitFor("the logo", () -> {
            // An AssertionError is not an Exception, so it escapes waitFor's check and fails the
            // test.
            assertTrue("no picker", again.state() != 3);
            return again.state() == 4;
         });
         assertEquals(1, again.i("GameMain", "selectedIndex"));
         again.stop();
      } finally {
         // Deletes the kept records so that later starts begin with none.
         Emu.forget();
      }
   }
}
