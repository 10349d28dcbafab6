// Stands in for AndroidX SimpleArrayMap (renamed).
package o;

import java.util.HashMap;

public class k_2 extends HashMap<Object, Object> {
    public k_2(int capacity) {
        super(capacity);
    }
}
