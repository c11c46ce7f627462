/*
 * Holds five public static int arrays of fixed constants, grouped as core, text, picker, round and
 * shadow, with 9, 7, 15, 5 and 6 entries. Each array is sorted ascending. Only the references are
 * final, so writing into an element changes it for every reader.
 */
package ru.caldevel.transport;

public final class StyleableAttrs {

    public static final int[] coreAttrs = new int[] {
        16842948, 16842964, 2130772088, 2130772090, 2130772092, 2130772093,
        2130772094, 2130772095, 2130772096
    };
    public static final int[] textAttrs = new int[] {
        16842964, 2130772088, 2130772089, 2130772090, 2130772091, 2130772097,
        2130772098
    };
    public static final int[] pickerAttrs = new int[] {
        16842901, 16842904, 16842964, 2130772089, 2130772099, 2130772100,
        2130772101, 2130772102, 2130772103, 2130772104, 2130772105,
        2130772106, 2130772107, 2130772108, 2130772109
    };
    public static final int[] roundAttrs = new int[] {
        16842964, 2130772089, 2130772110, 2130772111, 2130772112
        };
    public static final int[] shadowAttrs = new int[] {
        2130772082, 2130772083, 2130772084, 2130772085, 2130772086, 2130772087
        };

}
