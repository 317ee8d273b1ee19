package unnamed;

/**
 * Keys held, one bit each: digits 0-9 are bits 0-9, then up 1024, right 2048, down 4096, left 8192,
 * fire 16384, left soft key 32768 and right soft key 65536. A screen clears keyState once it has
 * used a key.
 */
public final class KeyInput {
   public static boolean loaded;
   public static int keyState;

   public static boolean isPressed(int mask) {
      return (keyState & mask) != 0;
   }

   /** The lowest digit held, or -1. */
   public static int getKey() {
      for(int i = 0; i < 10; ++i) {
         if ((keyState & 1 << i) != 0) {
            return i;
         }
      }

      return -1;
   }
}
