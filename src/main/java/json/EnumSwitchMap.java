package json;

/**
 * Maps {@link ItemKind} ordinals to the case indices of a switch.
 */
public abstract class EnumSwitchMap {
    public static final int[] itemKindCases;

    static {
        // Ordinal 0 maps to case 7, ordinals 1 to 6 map to themselves, and 7 and 8 shift up by
        // one. Any other ordinal stays 0.
        int[] cases = new int[ItemKind.values().length];
        cases[1] = 1;
        cases[2] = 2;
        cases[3] = 3;
        cases[4] = 4;
        cases[5] = 5;
        cases[6] = 6;
        cases[0] = 7;
        cases[7] = 8;
        cases[8] = 9;
        itemKindCases = cases;
    }
}
