// Stands in for AndroidX SimpleArrayMap (in a renamed package).
package o;

import java.util.HashMap;

public class SimpleArrayMap extends HashMap<Object, Object> {
    public SimpleArrayMap(int capacity) {
        super(capacity);
    }
}
