// Stands in for the Callable that AndroidX RequestExecutor's reply runnable runs.
package app.font;

import java.util.concurrent.Callable;

public interface RequestTask extends Callable {
}
