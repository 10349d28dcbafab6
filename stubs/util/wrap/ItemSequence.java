// Stands in for Kotlin's Sequence (renamed).
package util.wrap;

import java.util.Iterator;

public interface ItemSequence {
    Iterator iterator();
}
