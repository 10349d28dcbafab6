// Stand-in for the bridge library's permission alias: one alias for a set of Android permissions.
package annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionAnnotation {
    String alias();

    String[] strings();
}
