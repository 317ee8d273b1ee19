/*
 * Keeps sprite widgets in the shared table. Creating one stores its place and animation. Each
 * change of animation or place remeasures the current frame and writes the bounding box into slots
 * 0-3.
 */
package unnamed;

/**
 * Sprite widgets (12 slots): +5 animation (-32768 when none or ended), +6 sheet, +7 frame index,
 * +8 ms into the frame, +10 x, +11 y.
 */
public final class SaveScreen extends GameState {
   public static void init(int unused) {
   }

   public static short drawWidget(int sheet, int anim, int frame, boolean loop, int x, int y) {
      int h = newItem(WIDGET, x, y, x, y);
      table[h + 10] = (short)x;
      table[h + 11] = (short)y;
      setAnimation(h, sheet, anim, frame, loop);
      return (short)h;
   }

   public static short createWidget(int sheet, int anim, int frame, int x, int y) {
      return drawWidget(sheet, anim, frame, false, x, y);
   }

   public static void setAnimation(int h, int sheet, int anim, int frame, boolean loop) {
      // Bit 4096 of slot 4 marks a looping animation, and the other bits are kept.
      table[h + 4] = (short)(loop ? table[h + 4] | 4096 : table[h + 4] & ~4096);
      table[h + 5] = (short)anim;
      table[h + 6] = (short)sheet;
      table[h + 7] = (short)frame;
      // A new animation restarts the time spent in its frame.
      table[h + 8] = 0;
      moveWidget(h, table[h + 10], table[h + 11]);
   }

   public static void moveWidget(int h, int x, int y) {
      table[h + 10] = (short)x;
      table[h + 11] = (short)y;
      Drawer.measureSprite(table[h + 6], Drawer.spriteFrame(table[h + 6], table[h + 5], table[h + 7]), x, y, bounds);
      // Only slots 0-3 are overwritten, so slot 4's flags survive.
      System.arraycopy(bounds, 0, table, h, 4);
   }
}
