/**
 * Holds a 32-entry table of letters and digits, which the static initializer fills and then
 * reorders when the class loads. The initializer also builds two 10 by 10 digit tables, each made
 * of one row shifted repeatedly.
 */
public class ScrambleTable {
    private static long shuffleSeed;
    private static long shuffleStep;
    private static char[] symbolTable;

    static {
        int[] powers = new int[]{10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
        // Each row is the row above it rotated left by one place, and scramble below is built the
        // same way.
        int[][] maskRegs = new int[][]{
                {5, 2, 4, 1, 7, 0, 3, 9, 6, 8},
                {2, 4, 1, 7, 0, 3, 9, 6, 8, 5},
                {4, 1, 7, 0, 3, 9, 6, 8, 5, 2},
                {1, 7, 0, 3, 9, 6, 8, 5, 2, 4},
                {7, 0, 3, 9, 6, 8, 5, 2, 4, 1},
                {0, 3, 9, 6, 8, 5, 2, 4, 1, 7},
                {3, 9, 6, 8, 5, 2, 4, 1, 7, 0},
                {9, 6, 8, 5, 2, 4, 1, 7, 0, 3},
                {6, 8, 5, 2, 4, 1, 7, 0, 3, 9},
                {8, 5, 2, 4, 1, 7, 0, 3, 9, 6}
        };

        int[][] scramble = new int[][]{

                {7, 4, 5, 2, 3, 6, 1, 8, 9, 0},

                {4, 5, 2, 3, 6, 1, 8, 9, 0, 7},

                {5, 2, 3, 6, 1, 8, 9, 0, 7, 4},

                {2, 3, 6, 1, 8, 9, 0, 7, 4, 5},

                {3, 6, 1, 8, 9, 0, 7, 4, 5, 2},

                {6, 1, 8, 9, 0, 7, 4, 5, 2, 3},

                {1, 8, 9, 0, 7, 4, 5, 2, 3, 6},

                {8, 9, 0, 7, 4, 5, 2, 3, 6, 1},

                {9, 0, 7, 4, 5, 2, 3, 6, 1, 8},

                {0, 7, 4, 5, 2, 3, 6, 1, 8, 9}
        };


        shuffleSeed = 1010002406L;
        shuffleStep = 501L;
        symbolTable = new char[]{'4', 'H', 'J', 'K', '9', 'R', 'S', '8', 'X', 'U', '6', 'E', '7', 'D', 'G', 'W', '2', 'N', 'A', '3', 'Z', 'B', 'C', 'L', 'F', 'P', 'V', '5', 'Y', 'T', 'Q', 'M'};

        // shuffles the symbol table in place with a fixed, repeatable sequence of swaps
        for (int i = 0; i < symbolTable.length; ++i) {
            // The seed drops by i * 501 at each step, 248496 in total, so it stays positive and
            // the remainder always lands in 0 to 31. At i = 0 the result is 1010002406 % 32 = 6,
            // so the first swap exchanges entries 0 and 6.
            shuffleSeed -= (long) i * shuffleStep;
            int j = (int) (shuffleSeed % (long) symbolTable.length);
            char c = symbolTable[j];
            symbolTable[j] = symbolTable[i];
            symbolTable[i] = c;
            new String(symbolTable);
        }
    }

}
