/**
 * A checked exception, created bare or with a message passed to Exception.
 */
public class GameException extends Exception {
    public GameException() {
    }

    public GameException(String str) {
        super(str);
    }
}
