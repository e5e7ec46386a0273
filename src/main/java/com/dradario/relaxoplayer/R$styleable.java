/*
 * Holds public static int arrays of constant identifiers, one array per named set, with no logic
 * attached.
 */
package com.dradario.relaxoplayer;

public final class R$styleable {
    public static final int[] attrSetFirst = new int[] {
        2130968937
    };
    /**
     * Thirty-four values in ascending order; the eighth equals the single entry of attrSetSecond.
     */
    public static final int[] attrSetLarge = new int[] {
        2130968615, 2130968616, 2130968632, 2130968646, 2130968665, 2130968666, 2130968701, 2130968856, 2130968895, 2130969093, 2130969094, 2130969159, 2130969423, 2130969424, 2130969425, 2130969467, 2130969468, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969517, 2130969522, 2130969523, 2130969524, 2130969525, 2130969527, 2130969590, 2130969702, 2130969733, 2130969755, 2130969760, 2130969761
    };
    public static final int[] attrSetSecond = new int[] {
        2130968856
    };
    public static final int[] attrSetFive = new int[] {
        2130969077, 2130969447, 2130969449, 2130969450, 2130969451
    };
    /**
     * Nine consecutive values.
     */
    public static final int[] attrSetNine = new int[] {
        2130969788, 2130969789, 2130969790, 2130969791, 2130969792, 2130969793, 2130969794, 2130969795, 2130969796
    };
}
