/*
 * Declares only a static init(int) hook whose body is empty.
 */
package unnamed;

public final class ResultScreen {
   public static void init(int unused) {
   }
}
