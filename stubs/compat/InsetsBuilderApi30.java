// Stands in for AndroidX WindowInsetsCompat's API 30 builder.
package compat;

public class InsetsBuilderApi30 extends InsetsBuilderApi29 {
    public InsetsBuilderApi30(WindowInsetsSnapshot insets) {
        super(insets);
    }
}
