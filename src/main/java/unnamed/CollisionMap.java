package unnamed;

/** An overlay over the rounds, drawn while active; nothing turns it on yet. */
public final class CollisionMap {
   public static boolean active;

   public static void init(int unused) {
   }

   public static void load() {
      active = false;
   }

   public static void draw() {
      Buffers.graphics.setColor(0xFFFFFF);
      Buffers.graphics.drawRect(0, 0, 351, 415);
   }
}
