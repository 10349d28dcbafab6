// Stands in for AndroidX WindowInsetsCompat's API 31 builder.
package compat;

public class InsetsBuilderApi31 extends InsetsBuilderApi30 {
    public InsetsBuilderApi31(WindowInsetsSnapshot insets) {
        super(insets);
    }
}
