// Stands in for AndroidX FontsContractCompat.FontFamilyResult (in a renamed package): a is the status, b the fonts.
package a1;

public final class FontFamilyResult {
    public final int a;
    public final Object b;

    public FontFamilyResult(int status, Object fonts) {
        this.a = status;
        this.b = fonts;
    }
}
