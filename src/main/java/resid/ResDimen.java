/*
 * Holds twelve dimension ids in static, non-final int fields; the values rise with the number in
 * each name, from dimen1 to dimen12.
 */
package resid;

public abstract class ResDimen {
	static public int dimen1 = 2131755010;
	static public int dimen2 = 2131755017;
	static public int dimen3 = 2131755018;
	static public int dimen4 = 2131755019;
	static public int dimen5 = 2131755020;
	static public int dimen6 = 2131755021;
	static public int dimen7 = 2131755022;
	static public int dimen8 = 2131755023;
	static public int dimen9 = 2131755024;
	static public int dimen10 = 2131755025;
	static public int dimen11 = 2131755026;
	static public int dimen12 = 2131755030;

}
