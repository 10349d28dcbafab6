// Stands in for AndroidX Pools.SimplePool (renamed): a fixed-size pool of instances.
package common;

public class HttpResponse {
    private final Object[] pool;
    private int size;

    public HttpResponse(int maxPoolSize) {
        pool = new Object[maxPoolSize];
    }

    public Object acquire() {
        if (size == 0) {
            return null;
        }
        Object instance = pool[--size];
        pool[size] = null;
        return instance;
    }

    public boolean release(Object instance) {
        if (size == pool.length) {
            return false;
        }
        pool[size++] = instance;
        return true;
    }
}
