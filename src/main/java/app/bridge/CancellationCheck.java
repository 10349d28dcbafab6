/*
 * Polled by copyVerified; throwing an IOException aborts the copy.
 */
package app.bridge;

import java.io.IOException;

public interface CancellationCheck {
    void checkCancelled() throws IOException;
}
