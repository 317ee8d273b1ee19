package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator the way a phone does (its MIDlet class loader, which also
 * answers the game's resource reads) and reaches into the running game by reflection.
 */
final class Emu {
   private final ClassLoader loader;
   final MIDlet midlet;

   /** props: extra JAD lines such as "MoreGames_Impl: wap". */
   Emu(String suite, String... props) throws Exception {
      File jad = File.createTempFile("game", ".jad");
      jad.deleteOnExit();
      try (FileWriter w = new FileWriter(jad)) {
         w.write("MIDlet-1: " + suite + ",,com.ea.hpc.HPMGMidlet\nMIDlet-Name: " + suite
               + "\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: test\nMicroEdition-Profile: MIDP-2.0\n"
               + "MicroEdition-Configuration: CLDC-1.1\n");
         for (String p : props) {
            w.write(p + "\n");
         }
      }

      MIDlet before = MIDletBridge.getCurrentMIDlet();
      Headless.main(new String[] {"--resizableDevice", "352", "416", "--appclasspath", "target/classes",
            "--propertiesjad", jad.getPath(), "com.ea.hpc.HPMGMidlet"});
      long end = System.currentTimeMillis() + 10000;
      while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the MIDlet did not start");
         }
         Thread.sleep(20);
      }
      midlet = MIDletBridge.getCurrentMIDlet();
      loader = midlet.getClass().getClassLoader();
   }

   Class<?> cls(String name) throws Exception {
      return Class.forName("unnamed." + name, true, loader);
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

   /** Holds key bits until the game has used them (or half a second has passed). */
   void keys(int bits) throws Exception {
      set("KeyInput", "keyState", bits);
      long end = System.currentTimeMillis() + 500;
      while (i("KeyInput", "keyState") != 0 && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
      set("KeyInput", "keyState", 0);
      Thread.sleep(80);
   }

   interface Check {
      boolean ok() throws Exception;
   }

   void waitFor(String what, Check c) throws Exception {
      long end = System.currentTimeMillis() + 15000;
      while (!c.ok()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20);
      }
   }

   void stop() throws Exception {
      Object menu = get("GameMain", "menu");
      menu.getClass().getField("running").setBoolean(menu, false);
   }
}
