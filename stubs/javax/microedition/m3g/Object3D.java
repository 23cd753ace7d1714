// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    private int userID;

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getUserID() {
        return userID;
    }

    /** Returns this object if it has the given user ID, else null; Group also searches its children. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }
}
