// Stands in for AndroidX FontsContractCompat.FontFamilyResult (renamed): a is the status, b the fonts.
package a1;

public final class c_2 {
    public final int a;
    public final Object b;

    public c_2(int status, Object fonts) {
        this.a = status;
        this.b = fonts;
    }
}
