// Stand-in for AndroidX's WindowInsetsControllerCompat implementation base (renamed): the light
// status-bar and navigation-bar appearance of a window. R8 merged into it AndroidX webkit's
// BoundaryInterfaceReflectionUtil, whose static a casts a provider object to a boundary interface.
package j2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public abstract class b_2 {
    /** castToSuppLibClass: the provider's object seen through the boundary interface type. */
    public static Object a(Class<?> type, Object handler) {
        return handler == null ? null
                : Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (InvocationHandler) handler);
    }

    /** Light status bars (dark icons) on or off. */
    public abstract void l(boolean light);

    /** Light navigation bars (dark icons) on or off. */
    public abstract void k(boolean light);
}
