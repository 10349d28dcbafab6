// Stands in for AndroidX WindowInsetsCompat's API 29 builder.
package compat;

public class InsetsBuilderApi29 extends InsetsBuilderBase {
    public InsetsBuilderApi29(WindowInsetsSnapshot insets) {
        super(insets);
    }
}
