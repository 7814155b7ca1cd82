/*
 * ORs in full alpha, so any alpha bits already in the value become FF.
 */
package eldano.sinde.baselibrary.utility;

public class ColorUtil {
    /**
     * An 0xRRGGBB value as an opaque colour int, e.g. 0x00FF00 gives 0xFF00FF00.
     */
    public static int withFullAlpha(int rgb) {
        return 0xFF000000 | rgb;
    }
}
