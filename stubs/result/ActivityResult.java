// Stand-in for AndroidX's ActivityResult: the result code and data of a started activity.
package result;

import android.content.Intent;

public final class ActivityResult {
    public final int b;
    public final Intent c;

    public ActivityResult(int resultCode, Intent data) {
        this.b = resultCode;
        this.c = data;
    }
}
