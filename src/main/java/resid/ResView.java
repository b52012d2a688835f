/*
 * Holds twenty-seven view ids in static, non-final int fields that code reads by name. The values
 * rise with the number in each name from view1 to view26.
 */
package resid;

/**
 * View ID definition
 *
 */
public abstract class ResView {
	/**
	 * view27 comes first in the file yet holds the largest value of all; declaration order has no
	 * effect on lookups by name.
	 */
	static public int view27 = 2131362027;
	static public int view1 = 2131361832;
	static public int view2 = 2131361833;
	static public int view3 = 2131361834;
	static public int view4 = 2131361837;
	static public int view5 = 2131361838;
	static public int view6 = 2131361840;
	static public int view7 = 2131361875;
	static public int view8 = 2131361903;
	static public int view9 = 2131361904;
	static public int view10 = 2131361906;
	static public int view11 = 2131361913;
	static public int view12 = 2131361925;
	static public int view13 = 2131361979;
	static public int view14 = 2131361980;
	static public int view15 = 2131361981;
	static public int view16 = 2131361982;
	static public int view17 = 2131361983;
	static public int view18 = 2131361984;
	static public int view19 = 2131361985;
	static public int view20 = 2131361986;
	static public int view21 = 2131361988;
	static public int view22 = 2131361993;
	static public int view23 = 2131361995;
	static public int view24 = 2131362002;
	static public int view25 = 2131362003;
	static public int view26 = 2131362023;

}
