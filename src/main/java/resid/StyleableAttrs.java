/*
 * Defines forty-two int arrays of attribute ids plus int constants naming positions inside them,
 * all static and not final. Each array lists its ids in strictly ascending order with no repeats,
 * and every position constant declared here lies within its array's length, so
 * styleableN[styleableNIndexK] stays in bounds. One id can sit in several arrays at different
 * positions, so a position constant only fits the array named in it.
 */
package resid;

/**
 * Styleable ID definition
 *
 * Each styleableN array lists attribute ids; styleableNIndexK is the position K inside that array.
 */
public abstract class StyleableAttrs {
	/**
	 * Twenty-nine ids. styleable1Index22 = 22 selects 2130968813, the same id that
	 * styleable39Index17 selects at position 17 of styleable39, so positions from one array cannot
	 * be reused on another. Constants exist only for positions 0 to 3, 7, 9, 10, 13, 15, 17, 20,
	 * 22 and 25 to 28.
	 */
	static public int[] styleable1 = {
		2130968629,
		2130968630,
		2130968631,
		2130968693,
		2130968694,
		2130968695,
		2130968696,
		2130968697,
		2130968698,
		2130968706,
		2130968711,
		2130968712,
		2130968731,
		2130968751,
		2130968752,
		2130968753,
		2130968754,
		2130968755,
		2130968762,
		2130968765,
		2130968792,
		2130968800,
		2130968813,
		2130968817,
		2130968818,
		2130968858,
		2130968861,
		2130968890,
		2130968899
	};
	/**
	 * styleable2 and styleable3 hold one id each, read at position 0 through styleable2Index0 and
	 * styleable3Index0.
	 */
	static public int[] styleable2 = {
		16842931
	};
	static public int[] styleable3 = {
		16843071
	};
	/**
	 * Empty, so it has no valid position, and no styleable4IndexK constant is declared.
	 */
	static public int[] styleable4 = {

	};
	/**
	 * Six ids whose first two, 2130968629 and 2130968630, also open styleable1. styleable5Index4 =
	 * 4 reads 2130968861; positions 0 and 2 to 5 have constants, and position 1 has none.
	 */
	static public int[] styleable5 = {
		2130968629,
		2130968630,
		2130968662,
		2130968751,
		2130968861,
		2130968899
	};
	static public int[] styleable6 = {
		2130968732,
		2130968763
	};
	static public int[] styleable7 = {
		16842994,
		2130968643,
		2130968644,
		2130968781,
		2130968782,
		2130968797,
		2130968839,
		2130968840
	};
	/**
	 * Holds the same six ids in the same order as styleable35; neither array has position
	 * constants.
	 */
	static public int[] styleable8 = {
		16843036,
		16843156,
		16843157,
		16843158,
		16843532,
		16843533
	};
	/**
	 * 16843161 sits here at position 1, at position 0 in styleable10, and as the sole id of
	 * styleable36.
	 */
	static public int[] styleable9 = {
		16842960,
		16843161
	};
	static public int[] styleable10 = {
		16843161,
		16843849,
		16843850,
		16843851
	};
	/**
	 * Four ids, with constants only for positions 1 to 3 and none for position 0.
	 */
	static public int[] styleable11 = {
		16843033,
		2130968852,
		2130968888,
		2130968889
	};
	static public int[] styleable12 = {
		16843074,
		2130968885,
		2130968886,
		2130968887
	};
	/**
	 * Seven ids, with styleable13Index0 to Index6 covering every position.
	 */
	static public int[] styleable13 = {
		16842804,
		16843117,
		16843118,
		16843119,
		16843120,
		16843666,
		16843667
	};
	/**
	 * Twenty-one ids. It holds 2130968738, 2130968747, 2130968868 and 2130968879 at positions 15,
	 * 16, 19 and 20, while styleable38 holds the same four at 12 to 15. Constants cover positions
	 * 1 to 14, 17 and 18.
	 */
	static public int[] styleable14 = {
		16842804,
		2130968624,
		2130968625,
		2130968626,
		2130968627,
		2130968628,
		2130968716,
		2130968717,
		2130968718,
		2130968719,
		2130968721,
		2130968722,
		2130968723,
		2130968724,
		2130968736,
		2130968738,
		2130968747,
		2130968768,
		2130968776,
		2130968868,
		2130968879
	};
	/**
	 * The largest array, with 125 ids. Its only position constant is styleable15Index115, which
	 * reads 2130968911. Position 4 holds 2130968578, the value of ResAttr.attr1, and each of the
	 * nineteen ResAttr values appears somewhere in this array.
	 */
	static public int[] styleable15 = {
		16842839,
		16842926,
		2130968576,
		2130968577,
		2130968578,
		2130968579,
		2130968580,
		2130968581,
		2130968582,
		2130968583,
		2130968584,
		2130968585,
		2130968586,
		2130968587,
		2130968588,
		2130968590,
		2130968591,
		2130968592,
		2130968593,
		2130968594,
		2130968595,
		2130968596,
		2130968597,
		2130968598,
		2130968599,
		2130968600,
		2130968601,
		2130968602,
		2130968603,
		2130968604,
		2130968605,
		2130968606,
		2130968610,
		2130968612,
		2130968613,
		2130968614,
		2130968615,
		2130968623,
		2130968635,
		2130968636,
		2130968637,
		2130968638,
		2130968639,
		2130968640,
		2130968646,
		2130968647,
		2130968657,
		2130968658,
		2130968666,
		2130968667,
		2130968668,
		2130968669,
		2130968670,
		2130968671,
		2130968672,
		2130968673,
		2130968674,
		2130968676,
		2130968704,
		2130968708,
		2130968709,
		2130968710,
		2130968713,
		2130968715,
		2130968726,
		2130968727,
		2130968728,
		2130968729,
		2130968730,
		2130968753,
		2130968761,
		2130968777,
		2130968778,
		2130968779,
		2130968780,
		2130968783,
		2130968784,
		2130968785,
		2130968786,
		2130968787,
		2130968788,
		2130968789,
		2130968790,
		2130968791,
		2130968808,
		2130968809,
		2130968810,
		2130968812,
		2130968814,
		2130968822,
		2130968823,
		2130968824,
		2130968825,
		2130968829,
		2130968832,
		2130968833,
		2130968834,
		2130968842,
		2130968843,
		2130968865,
		2130968869,
		2130968870,
		2130968871,
		2130968872,
		2130968873,
		2130968874,
		2130968875,
		2130968876,
		2130968877,
		2130968878,
		2130968900,
		2130968901,
		2130968902,
		2130968903,
		2130968909,
		2130968911,
		2130968912,
		2130968913,
		2130968914,
		2130968915,
		2130968916,
		2130968917,
		2130968918,
		2130968919,
		2130968920
	};
	static public int[] styleable16 = {
		2130968616
	};
	/**
	 * Five ids, the first shared with styleable23 at position 0; neither array has position
	 * constants.
	 */
	static public int[] styleable17 = {
		16843173,
		16843551,
		16844359,
		2130968617,
		2130968767
	};
	static public int[] styleable18 = {
		16843015,
		2130968641,
		2130968648,
		2130968649
	};
	static public int[] styleable19 = {
		2130968621,
		2130968622,
		2130968634,
		2130968665,
		2130968720,
		2130968749,
		2130968841,
		2130968881
	};
	static public int[] styleable20 = {
		2130968739,
		2130968740,
		2130968741,
		2130968742,
		2130968743,
		2130968744,
		2130968745
	};
	static public int[] styleable21 = {
		16844082,
		16844083,
		16844095,
		16844143,
		16844144,
		2130968737,
		2130968746,
		2130968747,
		2130968748,
		2130968908
	};
	static public int[] styleable22 = {
		16843165,
		16843166,
		16843169,
		16843170,
		16843171,
		16843172,
		16843265,
		16843275,
		16844048,
		16844049,
		16844050,
		16844051
	};
	static public int[] styleable23 = {
		16843173,
		16844052
	};
	/**
	 * Nine ids with a constant for every position; styleable24Index3 = 3 reads 16843047.
	 */
	static public int[] styleable24 = {
		16842927,
		16842948,
		16843046,
		16843047,
		16843048,
		2130968712,
		2130968714,
		2130968795,
		2130968837
	};
	static public int[] styleable25 = {
		16842931,
		16842996,
		16842997,
		16843137
	};
	static public int[] styleable26 = {
		16843436,
		16843437
	};
	/**
	 * Six ids, all with constants. Its first two, 16842766 and 16842960, sit at positions 1 and 2
	 * of styleable28, one place later than here.
	 */
	static public int[] styleable27 = {
		16842766,
		16842960,
		16843156,
		16843230,
		16843231,
		16843232
	};
	/**
	 * Twenty-three ids, with a constant for every position from styleable28Index0 to Index22.
	 */
	static public int[] styleable28 = {
		16842754,
		16842766,
		16842960,
		16843014,
		16843156,
		16843230,
		16843231,
		16843233,
		16843234,
		16843235,
		16843236,
		16843237,
		16843375,
		2130968589,
		2130968607,
		2130968608,
		2130968618,
		2130968692,
		2130968756,
		2130968757,
		2130968802,
		2130968836,
		2130968904
	};
	/**
	 * Nine ids, with constants only for positions 1, 5, 7 and 8; styleable29Index7 reads
	 * 2130968815.
	 */
	static public int[] styleable29 = {
		16842926,
		16843052,
		16843053,
		16843054,
		16843055,
		16843056,
		16843057,
		2130968815,
		2130968856
	};
	static public int[] styleable30 = {
		16843126,
		16843465,
		2130968803
	};
	static public int[] styleable31 = {
		2130968853
	};
	static public int[] styleable32 = {
		2130968804,
		2130968807
	};
	/**
	 * Seventeen ids, each with a constant from styleable33Index0 to Index16.
	 */
	static public int[] styleable33 = {
		16842970,
		16843039,
		16843296,
		16843364,
		2130968661,
		2130968691,
		2130968707,
		2130968750,
		2130968758,
		2130968769,
		2130968819,
		2130968820,
		2130968827,
		2130968828,
		2130968857,
		2130968862,
		2130968910
	};
	static public int[] styleable34 = {
		16842930,
		16843126,
		16843131,
		16843362,
		2130968813
	};
	/**
	 * Same ids as styleable8 but a separate array, so writing into one leaves the other unchanged.
	 */
	static public int[] styleable35 = {
		16843036,
		16843156,
		16843157,
		16843158,
		16843532,
		16843533
	};
	static public int[] styleable36 = {
		16843161
	};
	static public int[] styleable37 = {
		16843044,
		16843045,
		16843074,
		2130968838,
		2130968851,
		2130968863,
		2130968864,
		2130968866,
		2130968882,
		2130968883,
		2130968884,
		2130968905,
		2130968906,
		2130968907
	};
	/**
	 * Sixteen ids; constants cover positions 0 to 2 and 10 to 15, skipping 3 to 9.
	 */
	static public int[] styleable38 = {
		16842901,
		16842902,
		16842903,
		16842904,
		16842906,
		16842907,
		16843105,
		16843106,
		16843107,
		16843108,
		16843692,
		16844165,
		2130968738,
		2130968747,
		2130968868,
		2130968879
	};
	/**
	 * Thirty ids; constants cover position 0 and positions 2 through 29, every position except 1.
	 */
	static public int[] styleable39 = {
		16842927,
		16843072,
		2130968642,
		2130968663,
		2130968664,
		2130968693,
		2130968694,
		2130968695,
		2130968696,
		2130968697,
		2130968698,
		2130968792,
		2130968793,
		2130968794,
		2130968796,
		2130968798,
		2130968799,
		2130968813,
		2130968858,
		2130968859,
		2130968860,
		2130968890,
		2130968891,
		2130968892,
		2130968893,
		2130968894,
		2130968895,
		2130968896,
		2130968897,
		2130968898
	};
	static public int[] styleable40 = {
		16842752,
		16842970,
		2130968805,
		2130968806,
		2130968880
	};
	static public int[] styleable41 = {
		16842964,
		2130968632,
		2130968633
	};
	/**
	 * styleable41 and styleable42 hold three ids each, and both have constants for all three
	 * positions.
	 */
	static public int[] styleable42 = {
		16842960,
		16842994,
		16842995
	};
	/**
	 * Position constants are declared in mixed order, and each holds the K in its own name. Their
	 * order here has no effect, but reordering an array's ids would leave these positions pointing
	 * at different ids.
	 */
	static public int styleable5Index4 = 4;
	static public int styleable24Index3 = 3;
	static public int styleable39Index17 = 17;
	static public int styleable5Index5 = 5;
	static public int styleable24Index4 = 4;
	/**
	 * styleable32's two ids, 2130968804 and 2130968807, are read through Index0 and Index1.
	 */
	static public int styleable32Index0 = 0;
	static public int styleable39Index18 = 18;
	static public int styleable24Index5 = 5;
	static public int styleable32Index1 = 1;
	static public int styleable39Index19 = 19;
	static public int styleable24Index6 = 6;
	static public int styleable39Index20 = 20;
	static public int styleable24Index7 = 7;
	static public int styleable33Index0 = 0;
	static public int styleable39Index21 = 21;
	static public int styleable24Index8 = 8;
	static public int styleable33Index1 = 1;
	static public int styleable39Index22 = 22;
	static public int styleable33Index2 = 2;
	static public int styleable39Index23 = 23;
	/**
	 * styleable25 has four ids but constants only for positions 0 and 3, which read 16842931 and
	 * 16843137.
	 */
	static public int styleable25Index0 = 0;
	static public int styleable33Index3 = 3;
	static public int styleable39Index24 = 24;
	static public int styleable11Index1 = 1;
	static public int styleable25Index3 = 3;
	static public int styleable33Index4 = 4;
	static public int styleable39Index25 = 25;
	static public int styleable11Index2 = 2;
	static public int styleable33Index5 = 5;
	static public int styleable39Index26 = 26;
	static public int styleable11Index3 = 3;
	/**
	 * styleable26Index0 and styleable26Index1 read 16843436 and 16843437, its only two ids.
	 */
	static public int styleable26Index0 = 0;
	static public int styleable33Index6 = 6;
	static public int styleable39Index27 = 27;
	static public int styleable26Index1 = 1;
	static public int styleable33Index7 = 7;
	static public int styleable39Index28 = 28;
	static public int styleable33Index8 = 8;
	static public int styleable39Index29 = 29;
	static public int styleable13Index0 = 0;
	static public int styleable27Index0 = 0;
	static public int styleable33Index9 = 9;
	static public int styleable13Index1 = 1;
	static public int styleable27Index1 = 1;
	static public int styleable33Index10 = 10;
	static public int styleable13Index2 = 2;
	static public int styleable27Index2 = 2;
	static public int styleable33Index11 = 11;
	static public int styleable41Index0 = 0;
	static public int styleable13Index3 = 3;
	static public int styleable27Index3 = 3;
	static public int styleable33Index12 = 12;
	static public int styleable41Index1 = 1;
	static public int styleable13Index4 = 4;
	static public int styleable27Index4 = 4;
	static public int styleable33Index13 = 13;
	static public int styleable41Index2 = 2;
	static public int styleable13Index5 = 5;
	static public int styleable27Index5 = 5;
	static public int styleable33Index14 = 14;
	static public int styleable13Index6 = 6;
	static public int styleable33Index15 = 15;
	static public int styleable42Index0 = 0;
	static public int styleable28Index0 = 0;
	static public int styleable33Index16 = 16;
	static public int styleable42Index1 = 1;
	static public int styleable14Index1 = 1;
	static public int styleable28Index1 = 1;
	static public int styleable42Index2 = 2;
	static public int styleable14Index2 = 2;
	static public int styleable28Index2 = 2;
	static public int styleable14Index3 = 3;
	static public int styleable28Index3 = 3;
	static public int styleable14Index4 = 4;
	static public int styleable28Index4 = 4;
	static public int styleable14Index5 = 5;
	static public int styleable28Index5 = 5;
	static public int styleable14Index6 = 6;
	static public int styleable28Index6 = 6;
	static public int styleable38Index0 = 0;
	static public int styleable1Index0 = 0;
	static public int styleable14Index7 = 7;
	static public int styleable28Index7 = 7;
	static public int styleable38Index1 = 1;
	static public int styleable1Index1 = 1;
	static public int styleable14Index8 = 8;
	static public int styleable28Index8 = 8;
	static public int styleable38Index2 = 2;
	static public int styleable1Index2 = 2;
	static public int styleable14Index9 = 9;
	static public int styleable28Index9 = 9;
	static public int styleable38Index10 = 10;
	static public int styleable1Index3 = 3;
	static public int styleable14Index10 = 10;
	static public int styleable28Index10 = 10;
	static public int styleable38Index11 = 11;
	static public int styleable1Index7 = 7;
	static public int styleable14Index11 = 11;
	static public int styleable28Index11 = 11;
	static public int styleable38Index12 = 12;
	static public int styleable1Index9 = 9;
	static public int styleable14Index12 = 12;
	static public int styleable28Index12 = 12;
	static public int styleable38Index13 = 13;
	static public int styleable1Index10 = 10;
	static public int styleable14Index13 = 13;
	static public int styleable28Index13 = 13;
	static public int styleable38Index14 = 14;
	static public int styleable1Index13 = 13;
	static public int styleable14Index14 = 14;
	static public int styleable28Index14 = 14;
	static public int styleable38Index15 = 15;
	static public int styleable1Index15 = 15;
	static public int styleable14Index17 = 17;
	static public int styleable28Index15 = 15;
	static public int styleable1Index17 = 17;
	static public int styleable14Index18 = 18;
	static public int styleable28Index16 = 16;
	static public int styleable39Index0 = 0;
	static public int styleable1Index20 = 20;
	static public int styleable28Index17 = 17;
	static public int styleable39Index2 = 2;
	static public int styleable1Index22 = 22;
	/**
	 * The only constant for styleable15; 115 lies inside its 125 entries.
	 */
	static public int styleable15Index115 = 115;
	static public int styleable28Index18 = 18;
	static public int styleable39Index3 = 3;
	static public int styleable1Index25 = 25;
	static public int styleable28Index19 = 19;
	static public int styleable39Index4 = 4;
	static public int styleable1Index26 = 26;
	static public int styleable16Index0 = 0;
	static public int styleable28Index20 = 20;
	static public int styleable39Index5 = 5;
	static public int styleable1Index27 = 27;
	static public int styleable28Index21 = 21;
	static public int styleable39Index6 = 6;
	static public int styleable1Index28 = 28;
	static public int styleable28Index22 = 22;
	static public int styleable39Index7 = 7;
	static public int styleable39Index8 = 8;
	static public int styleable2Index0 = 0;
	static public int styleable29Index1 = 1;
	static public int styleable39Index9 = 9;
	static public int styleable29Index5 = 5;
	static public int styleable39Index10 = 10;
	static public int styleable3Index0 = 0;
	static public int styleable29Index7 = 7;
	static public int styleable39Index11 = 11;
	static public int styleable29Index8 = 8;
	static public int styleable39Index12 = 12;
	static public int styleable39Index13 = 13;
	static public int styleable5Index0 = 0;
	static public int styleable24Index0 = 0;
	/**
	 * styleable30 has three ids but constants only for positions 0 and 2, which read 16843126 and
	 * 2130968803.
	 */
	static public int styleable30Index0 = 0;
	static public int styleable39Index14 = 14;
	static public int styleable5Index2 = 2;
	static public int styleable24Index1 = 1;
	static public int styleable30Index2 = 2;
	static public int styleable39Index15 = 15;
	static public int styleable5Index3 = 3;
	static public int styleable24Index2 = 2;
	/**
	 * The final constant, styleable39Index16 = 16, reads 2130968799.
	 */
	static public int styleable39Index16 = 16;

}
