/**
 * Game configuration tables.
 */
public final class GameTables {

    /**
     * Four volume values; altVolumes matches this table except in its last entry, which is 85 here
     * and 95 there.
     */
    public static final int[] defaultVolumes = { 90, 90, 90, 85 };

    public static final int[] altVolumes     = { 90, 90, 90, 95 };

    /**
     * Eight values, twice the length of the four-entry volume, kinds and delays tables.
     */
    public static final int[] durations     = {
                     300000, 350000, 350000, 450000,
                     450000, 550000, 300000, 450000
                     };

    public static final byte[] kinds = { 1, 2, 4, 3 };

    public static final int[] delays = { 1500, 500, 250, 500 };

    /**
     * These seven values also open seven consecutive rows of mapTable, from { 5, 262209 } through
     * { 26, 262155 }.
     */
    public static final int[] stageIds = {5,21,22,23,24,25,26};

    /** Pairs of values per entry; -1 marks an absent resource id. */
    public static final int[][] mapTable = {
            { -2, 262172 },
            { -2, 262172 },
            { -2, 262175 },
            { -2, 262209 },
            { 2, 262175 },
            { -2, 262159 },
            { 89, 262209 },
            { 76, 262152 },
            { 75, -1 },
            { -2, -1 },
            { -2, -1 },
            { -2, -1 },
            { -2, 262174 },
            { -2, -1 },
            { -2, -1 },
            { 5, 262209 },
            { 21, 262170 },
            { 22, -1 },
            { 23, 262163 },
            { 24, 262161 },
            { 25, 262156 },
            { 26, 262155 },
            { 27, 327726 },
            { 28, 655371 },
            { 79, 327726 },
    };

}
