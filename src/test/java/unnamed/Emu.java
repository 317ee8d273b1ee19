package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator the way a phone does (its MIDlet class loader, which also
 * answers the game's resource reads) and reaches into the running game by reflection.
 */
final class Emu {
   private final ClassLoader loader;
   final MIDlet midlet;

   /** A start with records kept in memory; jad: extra JAD lines such as "MoreGames_Impl: wap". */
   Emu(Locale locale, String... jad) throws Exception {
      this(false, locale, jad);
   }

   /** With keep, the records are files, so that a second start finds them (see forget). */
   Emu(boolean keep, Locale locale, String... jad) throws Exception {
      Locale.setDefault(locale);
      File file = File.createTempFile("game", ".jad");
      file.deleteOnExit();
      try (FileWriter w = new FileWriter(file)) {
         w.write("MIDlet-1: Game,,com.ea.hpc.HPMGMidlet\nMIDlet-Version: 1.0.0\n");
         for (String line : jad) {
            w.write(line + "\n");
         }
      }

      List<String> args = new ArrayList<>(Arrays.asList("--resizableDevice", "352", "416"));
      if (keep) {
         args.addAll(Arrays.asList("--rms", "file"));
      }
      args.addAll(Arrays.asList("--appclasspath", "target/classes", "--propertiesjad", file.getPath(),
            "com.ea.hpc.HPMGMidlet"));
      MIDlet before = MIDletBridge.getCurrentMIDlet();
      Headless.main(args.toArray(new String[0]));
      waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before && get("GameMain", "menu") != null);
      midlet = MIDletBridge.getCurrentMIDlet();
      loader = midlet.getClass().getClassLoader();
   }

   /** Deletes the record files, which MicroEmulator keeps under a suite with no name here. */
   static void forget() {
      File dir = new File(Config.getConfigPath(), "suite-null");
      File[] files = dir.listFiles();
      for (File f : files == null ? new File[0] : files) {
         f.delete();
      }
      dir.delete();
   }

   Class<?> cls(String name) throws Exception {
      return Class.forName("unnamed." + name, true, loader == null ? MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() : loader);
   }

   Object get(String cls, String field) throws Exception {
      Field f = cls(cls).getDeclaredField(field);
      f.setAccessible(true);
      return f.get(null);
   }

   int i(String cls, String field) throws Exception {
      return ((Number) get(cls, field)).intValue();
   }

   void set(String cls, String field, Object v) throws Exception {
      Field f = cls(cls).getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, v);
   }

   Object call(String cls, String method, Object... args) throws Exception {
      for (Method m : cls(cls).getDeclaredMethods()) {
         if (m.getName().equals(method) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            return m.invoke(null, args);
         }
      }
      throw new NoSuchMethodException(method);
   }

   /** The state on top of GameMain's stack. */
   int state() throws Exception {
      byte[] s = (byte[]) get("GameMain", "stateStack");
      return s == null ? -1 : s[i("GameMain", "stackTop")];
   }

   short[] table() throws Exception {
      return (short[]) get("GameState", "table");
   }

   /** Text id as the game shows it now. */
   String text(int id) throws Exception {
      return ((String[]) get("ResourceLoader", "texts"))[id];
   }

   /** The text the game built last (Canvas text 32767). */
   String built() throws Exception {
      return get("Canvas", "built").toString();
   }

   /** Presses key bits and waits until the game has used them (half a second at most). */
   void keys(int... bits) throws Exception {
      for (int b : bits) {
         set("KeyInput", "keyState", b);
         long end = System.currentTimeMillis() + 500;
         while (i("KeyInput", "keyState") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
         }
         set("KeyInput", "keyState", 0);
         Thread.sleep(60);
      }
   }

   /** Holds a key through the loading, splash and logo waits until the game is in state s. */
   void skipTo(int s) throws Exception {
      waitFor("state " + s, () -> {
         set("KeyInput", "keyState", 1);
         return state() == s;
      });
      set("KeyInput", "keyState", 0);
   }

   /** Up to the main menu, with the sound left off. */
   Emu toMenu() throws Exception {
      skipTo(5);
      keys(65536);
      waitFor("the menu", () -> state() == 6);
      return this;
   }

   /** Keys in the digits of the round that is running. */
   void playRound() throws Exception {
      waitFor("a round", () -> state() >= 7 && state() <= 14);
      byte[] d = (byte[]) get("GameState", "digits");
      int n = i("GameState", "digitCount");
      for (int k = 0; k < n; k++) {
         keys(1 << d[k]);
      }
   }

   interface Check {
      boolean ok() throws Exception;
   }

   void waitFor(String what, Check c) throws Exception {
      long end = System.currentTimeMillis() + 15000;
      while (!ok(c)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(10);
      }
   }

   private static boolean ok(Check c) {
      try {
         return c.ok();
      } catch (Exception e) {
         return false;
      }
   }

   boolean running() throws Exception {
      Object menu = get("GameMain", "menu");
      return menu.getClass().getField("running").getBoolean(menu);
   }

   /** Ends the frame loop, so that a test can run the game's ticks itself. */
   void stop() throws Exception {
      Object menu = get("GameMain", "menu");
      menu.getClass().getField("running").setBoolean(menu, false);
      Thread.sleep(100);
   }
}
