// Stands in for Kotlin's sequence iterator (renamed); the function it would apply is absent, so it cannot iterate.
package util.wrap;

import java.util.Iterator;

public final class WrapperIterator implements Iterator {
    public WrapperIterator(IterableWrapper sequence) {
    }

    @Override
    public boolean hasNext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        throw new UnsupportedOperationException();
    }
}
