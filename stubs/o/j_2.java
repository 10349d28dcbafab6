// Stands in for AndroidX LruCache (renamed): a is get, b is put.
package o;

import android.util.LruCache;

public class j_2 extends LruCache<Object, Object> {
    public j_2(int maxSize) {
        super(maxSize);
    }

    public final Object a(Object key) {
        return get(key);
    }

    public final Object b(Object key, Object value) {
        return put(key, value);
    }
}
