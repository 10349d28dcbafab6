// Stands in for AndroidX FontsContractCompat.FontInfo: one font a provider returned.
package app.font;

public class FontInfo {
    public int resultCode;
}
