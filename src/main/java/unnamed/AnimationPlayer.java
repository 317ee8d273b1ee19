/*
 * Holds one public static flag, loaded, and no other members.
 */
package unnamed;

public final class AnimationPlayer {
   public static boolean loaded;
}
