// Stands in for AndroidX's Consumer that receives a font request's result.
package app.font;

import java.util.function.Consumer;

public interface LoginTask extends Consumer {
}
