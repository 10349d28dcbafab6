/*
 * Object pool holding at most 12 released instances. acquire and release are serialized on a
 * shared lock object, so threads can use one pool. acquire returns null when the pool is empty,
 * and release returns false when it is full.
 */
package util.sync;

import androidx.core.util.Pools;

public final class SynchronizedStack extends Pools.SimplePool<Object> {
    public final Object lock = new Object();

    public SynchronizedStack() {
        super(12);
    }

    @Override
    public final Object acquire() {
        Object instance;
        synchronized (this.lock) {
            instance = super.acquire();
        }
        return instance;
    }

    @Override
    public final boolean release(Object instance) {
        boolean released;
        synchronized (this.lock) {
            released = super.release(instance);
        }
        return released;
    }
}
