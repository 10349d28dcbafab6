// Stands in for AndroidX WindowInsetsCompat's API 34 builder.
package compat;

public class InsetsBuilderApi34 extends InsetsBuilderApi31 {
    public InsetsBuilderApi34(WindowInsetsSnapshot insets) {
        super(insets);
    }
}
