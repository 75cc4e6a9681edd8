/*
 * Holds package-private static int values that other code in the package reads by name. None of
 * them is final, so none is a compile-time constant: each read fetches the field's current value,
 * and any class in the package may reassign it at runtime. Most start at zero. ScreenConstants has
 * fields with some of the same names and equal starting values, but those are separate variables,
 * so a change to one is not seen through the other.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

class LayoutConstants {

    /**
     * The fields are set in declaration order when the class is initialized; none depends on
     * another, so that order does not change any value.
     */
    static int layoutConst01 = -150;
    static int layoutConst02 = 0;
    static int layoutConst03 = 0;
    static int layoutConst04 = 0;
    static int layoutConst05 = 0;
    static int layoutConst06 = 0;
    static int layoutConst07 = 0;
    static int layoutConst08 = 0;
    static int layoutConst09 = 0;
    static int layoutConst10 = 0;
    static int layoutConst11 = 10;
    static int layoutConst12 = 0;
    static int layoutConst13 = 0;
    /**
     * This field and layoutConst130 are the only ones written in hex; both are plain ints like the
     * rest.
     */
    static int layoutConst14 = 0x1A1;
    static int layoutConst15 = 0;
    static int layoutConst16 = 20;
    static int layoutConst17 = 120;
    static int layoutConst18 = -21;
    static int layoutConst19 = 0;
    static int layoutConst20 = -130;
    static int layoutConst21 = 17;
    static int layoutConst22 = 0;
    static int layoutConst23 = -10;
    static int layoutConst24 = 0;
    static int layoutConst25 = 0;
    static int layoutConst26 = 0;
    static int layoutConst27 = -30;
    static int layoutConst28 = 0;
    static int layoutConst29 = 0;
    static int layoutConst30 = 0;
    static int layoutConst31 = 0;
    static int layoutConst32 = -6;
    static int layoutConst33 = -4;
    static int layoutConst34 = 12;
    static int layoutConst35 = 7;
    static int layoutConst36 = 0;
    static int layoutConst37 = 0;
    static int layoutConst38 = 0;
    static int layoutConst39 = 6;
    static int layoutConst40 = 9;
    static int layoutConst41 = 0;
    static int layoutConst42 = 0;
    static int layoutConst43 = -140;
    static int layoutConst44 = 0;
    static int layoutConst45 = 0;
    static int layoutConst46 = 7;
    static int layoutConst47 = 100;
    static int layoutConst48 = 0;
    static int layoutConst49 = 0;
    static int layoutConst50 = 13;
    static int layoutConst51 = -12;
    static int layoutConst52 = -20;
    static int layoutConst53 = -10;
    static int layoutConst54 = -20;
    /**
     * From here through layoutConst72, and again from layoutConst95 through layoutConst129, every
     * field starts at zero. These are only starting values, because non-final fields may be
     * reassigned later.
     */
    static int layoutConst55 = 0;
    static int layoutConst56 = 0;
    static int layoutConst57 = 0;
    static int layoutConst58 = 0;
    static int layoutConst59 = 0;
    static int layoutConst60 = 0;
    static int layoutConst61 = 0;
    static int layoutConst62 = 0;
    static int layoutConst63 = 0;
    static int layoutConst64 = 0;
    static int layoutConst65 = 0;
    static int layoutConst66 = 0;
    static int layoutConst67 = 0;
    static int layoutConst68 = 0;
    static int layoutConst69 = 0;
    static int layoutConst70 = 0;
    static int layoutConst71 = 0;
    static int layoutConst72 = 0;
    static int layoutConst73 = -40;
    static int layoutConst74 = 0;
    static int layoutConst75 = 40;
    static int layoutConst76 = 0;
    static int layoutConst77 = 12;
    static int layoutConst78 = 0;
    static int layoutConst79 = 0;
    static int layoutConst80 = 0;
    static int layoutConst81 = 0;
    static int layoutConst82 = 0;
    static int layoutConst83 = 0;
    static int layoutConst84 = -12;
    static int layoutConst85 = 0;
    static int layoutConst86 = 0;
    static int layoutConst87 = 0;
    static int layoutConst88 = 0;
    static int layoutConst89 = 0;
    static int layoutConst90 = 0;
    static int layoutConst91 = 0;
    static int layoutConst92 = 0;
    static int layoutConst93 = 0;
    /**
     * layoutConst94 is the only nonzero field here that has no same-named field in
     * ScreenConstants.
     */
    static int layoutConst94 = -25;
    static int layoutConst95 = 0;
    static int layoutConst96 = 0;
    static int layoutConst97 = 0;
    static int layoutConst98 = 0;
    static int layoutConst99 = 0;
    static int layoutConst100 = 0;
    static int layoutConst101 = 0;
    static int layoutConst102 = 0;
    static int layoutConst103 = 0;
    static int layoutConst104 = 0;
    static int layoutConst105 = 0;
    static int layoutConst106 = 0;
    static int layoutConst107 = 0;
    static int layoutConst108 = 0;
    static int layoutConst109 = 0;
    static int layoutConst110 = 0;
    static int layoutConst111 = 0;
    static int layoutConst112 = 0;
    static int layoutConst113 = 0;
    static int layoutConst114 = 0;
    static int layoutConst115 = 0;
    static int layoutConst116 = 0;
    static int layoutConst117 = 0;
    static int layoutConst118 = 0;
    static int layoutConst119 = 0;
    static int layoutConst120 = 0;
    static int layoutConst121 = 0;
    static int layoutConst122 = 0;
    static int layoutConst123 = 0;
    static int layoutConst124 = 0;
    static int layoutConst125 = 0;
    static int layoutConst126 = 0;
    static int layoutConst127 = 0;
    static int layoutConst128 = 0;
    static int layoutConst129 = 0;
    /**
     * ScreenConstants gives its own layoutConst130 the same starting value, but the two fields are
     * updated independently.
     */
    static int layoutConst130 = 0x26;
}
