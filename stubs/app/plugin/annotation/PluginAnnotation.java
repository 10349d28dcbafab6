// Stand-in for the bridge library's plugin annotation: the name the page calls it by.
package app.plugin.annotation;

import annotation.PermissionAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginAnnotation {
    String name();

    PermissionAnnotation[] permissions() default {};

    /** Request codes the plugin handles itself in the activity's result methods. */
    int[] requestCodes() default {};
}
