/*
 * Holds nineteen integer attribute ids as static fields that are not final, so any code can
 * reassign them. Every one of the nineteen values also appears in StyleableAttrs.styleable15, with
 * attr1 at position 4 and attr19 at position 111.
 */
package resid;

/**
 * Attr ID definition
 *
 */
public abstract class ResAttr {
	static public int attr1 = 2130968578;
	static public int attr2 = 2130968579;
	static public int attr3 = 2130968581;
	static public int attr4 = 2130968603;
	static public int attr5 = 2130968605;
	static public int attr6 = 2130968606;
	static public int attr7 = 2130968623;
	static public int attr8 = 2130968666;
	static public int attr9 = 2130968668;
	static public int attr10 = 2130968669;
	static public int attr11 = 2130968670;
	static public int attr12 = 2130968671;
	static public int attr13 = 2130968676;
	static public int attr14 = 2130968726;
	static public int attr15 = 2130968783;
	static public int attr16 = 2130968829;
	static public int attr17 = 2130968878;
	static public int attr18 = 2130968900;
	static public int attr19 = 2130968901;

}
