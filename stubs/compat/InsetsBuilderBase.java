// Stands in for AndroidX WindowInsetsCompat.BuilderImpl.
package compat;

public class InsetsBuilderBase extends InsetsBuilder {
    public InsetsBuilderBase(WindowInsetsSnapshot insets) {
        super(insets);
    }
}
