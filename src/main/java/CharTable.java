/**
 * Builds a ten by ten grid of characters in a local variable of its static initializer, which runs
 * once when the class is first loaded; the package-private constructor does nothing.
 */
public class CharTable {
    static {
        char[][] matrix = new char[][]{
                {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'K'},
                {'V', 's', 'e', 'Q', 'E', 'F', 'G', 'z', 'b', 'K'},
                {'g', 'B', 'P', 'D', 'p', 'F', 'G', 'H', 'l', 'K'},
                {'A', '8', 'C', 'P', 'l', 'c', 'G', 'p', 'I', 'z'},
                {'A', 'l', 'C', 'D', 'F', 'E', 'G', 'h', 'q', 'z'},
                {'A', 'a', 'C', 'G', 'E', 'F', 'D', 'g', 'q', 'K'},
                {'A', 'B', 'C', 'D', 'L', 'F', 'G', 'q', 'I', 'w'},
                {'Q', 's', 'o', 'D', 'e', 'F', 'G', 'C', 'q', 'K'},
                {'B', 'A', 'G', 'D', 'E', 'f', 'C', 'P', 'n', 'm'},
                {'k', 'K', 'C', 'D', 'Q', 'F', 'G', 'a', 'j', 'x'}
        };
    }

    CharTable() {
    }
}
