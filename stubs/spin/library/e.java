/* Stand-in for the spin wheel library's item holder (see LuckyWheelView). */
package spin.library;

public class e {
    /** One wheel item. */
    public static class a {
        /** Its text. */
        public String a;
        /** Its colour. */
        public int b;
    }
}
