// Stand-in for JSR 184 (M3G), which no registry serves: keeps the values set on it; draws nothing.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    private Loader() {
    }

    /** No model files ship, so every name yields one empty World. */
    public static Object3D[] load(String name) throws IOException {
        return new Object3D[]{new World()};
    }
}
