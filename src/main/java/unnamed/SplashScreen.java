/*
 * Declares only a static init(int) hook whose body is empty.
 */
package unnamed;

public final class SplashScreen {
   public static void init(int unused) {
   }
}
