/*
 * Checks menu navigation, dialogs and options by reading the short table that the game exposes
 * through Emu.table. frame follows the pointer in t[64] to the current menu frame, and shown tests
 * a hide bit of the object whose index is held in a given slot. Tests run with or without the
 * MoreGames_Impl property to change the root menu's entries, and they call hideNotify by
 * reflection to pause the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class MenuTest {
   /**
    * LEFT_SOFT and BACK are separate bits; the quit dialog is confirmed with LEFT_SOFT, not FIRE.
    */
   static final int UP = 1024, DOWN = 4096, FIRE = 16384, LEFT_SOFT = 32768, BACK = 65536;

   /** The current menu frame: menu, parent entry, selected entry, first visible entry, scroll y. */
   static short[] frame(Emu e) throws Exception {
      short[] t = e.table();
      // t[64] holds the index of the current frame, whose five shorts are copied out in order.
      return new short[] {t[t[64]], t[t[64] + 1], t[t[64] + 2], t[t[64] + 3], t[t[64] + 4]};
   }

   static boolean shown(Emu e, int slot) throws Exception {
      short[] t = e.table();
      // Bit 8192 of the fifth short of the object at t[slot] is clear while that object is
      // displayed.
      return (t[t[slot] + 4] & 8192) == 0;
   }

   @Test
   public void upAndDownSkipDisabledEntriesWrapAndScrollPastEightRows() throws Exception {
      // With MoreGames_Impl set to static, the root has nine entries, so the first view of eight
      // rows shows the lower scroll marker in slot 54 but not the upper one in slot 53.
      Emu e = new Emu(Locale.UK, "MoreGames_Impl: static").toMenu();
      assertFalse("nothing above the first row", shown(e, 53));
      assertTrue("a ninth entry below", shown(e, 54));
      e.keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
      assertEquals(8, frame(e)[2]);
      assertEquals("scrolled by one", 1, frame(e)[3]);
      assertTrue(shown(e, 53));
      assertFalse(shown(e, 54));
      e.keys(DOWN);
      assertEquals("wraps to the first entry", 0, frame(e)[2]);
      assertEquals(0, frame(e)[3]);
      // FIRE opens the Play submenu, where Continue is disabled without a campaign, so selection
      // starts on entry 1 and UP cannot move above it.
      e.keys(FIRE);
      assertEquals("Play: Continue is off without a campaign", 1, frame(e)[2]);
      e.keys(UP);
      assertEquals(1, frame(e)[2]);
      e.keys(BACK);
      assertEquals(0, frame(e)[0]);
      e.stop();

      // Without the property, UP from entry 0 wraps to entry 7, which shows that the root has only
      // eight entries.
      Emu plain = new Emu(Locale.UK).toMenu();
      plain.keys(UP);
      assertEquals("More games is not offered", 7, frame(plain)[2]);
      plain.stop();
   }

   @Test
   public void backOnTheRootAsksAndYesEndsTheGameThroughTheExitImage() throws Exception {
      Emu e = new Emu(Locale.UK).toMenu();
      // The first BACK shows the quit dialog in slot 47 and the second closes it without leaving
      // state 6; BACK then LEFT_SOFT confirms the dialog and leads to the exit image in state 17.
      e.keys(BACK);
      assertTrue(shown(e, 47));
      e.keys(BACK);
      assertFalse(shown(e, 47));
      assertEquals(6, e.state());
      e.keys(BACK, LEFT_SOFT);
      e.waitFor("the exit image", () -> e.state() == 17);
      e.keys(FIRE);
      e.waitFor("the end", () -> !e.running());
   }

   @Test
   public void aboutHelpAndMoreGamesOpenTheirPages() throws Exception {
      Emu e = new Emu(Locale.UK, "MoreGames_Impl: static").toMenu();
      // UP twice wraps to About, whose built page text carries the version string.
      e.keys(UP, UP, FIRE);
      assertEquals(4, e.i("GameScreen", "menuState"));
      assertTrue(e.built(), e.built().contains("Version 1.0.0"));
      e.keys(BACK, UP, FIRE, DOWN, DOWN, FIRE);
      assertEquals(3, e.i("GameScreen", "menuState"));
      short[] t = e.table();
      // Help topic pages store the title text id at offset 5 and the body id at offset 6 of the
      // object at t[46].
      assertEquals("the topic's title and body", 26, t[t[46] + 5]);
      assertEquals(37, t[t[46] + 6]);
      e.keys(BACK, BACK, DOWN, DOWN, FIRE);
      assertEquals(6, e.i("GameScreen", "menuState"));
      assertEquals(10, t[t[46] + 5]);
      assertEquals(48, t[t[46] + 6]);
      e.stop();

      // With the WAP variant, More games opens menuState 7 with the confirm dialog in slot 49, and
      // LEFT_SOFT closes the game.
      Emu wap = new Emu(Locale.UK, "MoreGames_Impl: WAP", "MoreGames_WAP_URI: http://localhost/").toMenu();
      wap.keys(UP, FIRE);
      assertEquals(7, wap.i("GameScreen", "menuState"));
      assertTrue(shown(wap, 49));
      wap.keys(LEFT_SOFT);
      wap.waitFor("the game to close", () -> !wap.running());
   }

   @Test
   public void optionsSwapSoundAndVibrationAndChangeTheLanguage() throws Exception {
      Emu e = new Emu(Locale.UK).toMenu();
      Object hero = e.get("GameMain", "hero");
      // Options is the sixth root entry and opens menu 6, where the sound entry that is on offer
      // is the one not in effect.
      e.keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
      assertEquals(6, frame(e)[0]);
      assertEquals("Sound: off is the entry on offer", 1, frame(e)[2]);
      e.keys(FIRE);
      assertTrue(hero.getClass().getField("soundOn").getBoolean(hero));
      assertEquals("now Sound: on", 0, frame(e)[2]);
      // The low five bits of t[133] enable Options entries 0 to 4, so 0b11001 enables entries 0, 3
      // and 4, as the message names them.
      assertEquals("Sound: on, Vibration: off, Language", 0b11001, e.table()[133] & 0b11111);
      e.keys(DOWN, FIRE);
      assertTrue(hero.getClass().getField("vibrationOn").getBoolean(hero));
      assertEquals(2, frame(e)[2]);
      // FIRE on Language sets menuState 10, which returns to 0 once the German texts are loaded.
      e.keys(DOWN, FIRE, DOWN, FIRE);
      assertEquals(10, e.i("GameScreen", "menuState"));
      e.waitFor("the texts in German", () -> e.i("GameScreen", "menuState") == 0);
      assertEquals(1, e.i("GameMain", "selectedIndex"));
      assertEquals("Lichter und acht Spiele auf Zeit", e.text(0));
      e.stop();
   }

   @Test
   public void hidingTheGamePausesItAndTheLeftSoftKeyGoesBack() throws Exception {
      Emu e = new Emu(Locale.UK).toMenu();
      e.keys(DOWN, DOWN, DOWN, DOWN, FIRE);
      Object menu = e.get("GameMain", "menu");
      // hideNotify is not public, so it is called through reflection; it pauses the game into
      // state 18, where DOWN is ignored.
      java.lang.reflect.Method hide = menu.getClass().getDeclaredMethod("hideNotify");
      hide.setAccessible(true);
      hide.invoke(menu);
      assertEquals(18, e.state());
      e.keys(DOWN);
      assertEquals(18, e.state());
      e.keys(LEFT_SOFT);
      assertEquals(6, e.state());
      // LEFT_SOFT leaves the pause and returns to menu 5, the one that was open before the pause.
      assertEquals("the menu it was in", 5, frame(e)[0]);
      e.stop();
   }
}
