/**
 * Extends GameException with a no-argument constructor and a message constructor, both passing
 * straight to super.
 */
public class TextItem extends GameException {
    public TextItem() { super(); }
    public TextItem(String msg) {
        super(msg);
    }
}
