/*
 * An item sequence over a u_2 owner and a CollectionWrapper; each iterator() call builds a new
 * WrapperIterator that reads from this wrapper.
 */
package util.wrap;

import androidx.activity.u_2;

import java.util.Iterator;

public final class IterableWrapper implements ItemSequence {
    public final u_2 owner;
    public final CollectionWrapper source;

    public IterableWrapper(u_2 owner, CollectionWrapper source) {
        this.owner = owner;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return new WrapperIterator(this);
    }
}
