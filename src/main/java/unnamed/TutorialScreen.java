/*
 * Declares only a static init(int) hook whose body is empty.
 */
package unnamed;

public final class TutorialScreen {
   public static void init(int unused) {
   }
}
