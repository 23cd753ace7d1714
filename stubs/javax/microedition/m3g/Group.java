// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

public class Group extends Node {
    private Node[] children = new Node[0];

    public int getChildCount() {
        return children.length;
    }

    public Node getChild(int index) {
        return children[index];
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.length; i++) {
            found = children[i].find(userID);
        }
        return found;
    }
}
