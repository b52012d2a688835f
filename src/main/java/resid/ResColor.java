/*
 * Holds one color id in a static int field that is not final.
 */
package resid;

public abstract class ResColor {
	static public int color1 = 2131820828;

}
