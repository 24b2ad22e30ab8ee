package EvdeMex;

/**
 * The results server ranks a constant only at certain sizes; this table is the one list of them,
 * also offered by the benchmark editor.
 */
public class SubmissionCategories {
    public static final String CONSTANT = "Pi";
    /**
     * SIZES and SIZE_NAMES are parallel: same length and order, so 2500000000L at index 2 is named
     * "2.5b".
     */
    public static final long[] SIZES = { 25000000L, 1000000000L, 2500000000L, 5000000000L, 10000000000L, 25000000000L };
    public static final String[] SIZE_NAMES = { "25m", "1b", "2.5b", "5b", "10b", "25b" };

    /**
     * Returns null for any constant or size that has no category.
     */
    public static String getCategory(String constant, long decimalDigits){
        // For example, ("Pi", 25000000) gives "Pi-25m" and ("Pi", 100000000) gives null.
        if (!CONSTANT.equals(constant))
            return null;
        for (int i = 0; i < SIZES.length; ++i){
            if (SIZES[i] == decimalDigits)
                return CONSTANT + "-" + SIZE_NAMES[i];
        }
        return null;
    }
}
