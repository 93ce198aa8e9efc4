/* Stand-in for the spin wheel library's item (see LuckyWheelView). */
package spin.library.model;

/** One wheel item. */
public class LuckyItem {
    /** Its text. */
    public String topText;
    /** Its colour. */
    public int color;
}
