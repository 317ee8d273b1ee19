/*
 * Provides only an init hook whose argument and body are empty.
 */
package unnamed;

public final class BootScreen {
   public static void init(int unused) {
   }
}
