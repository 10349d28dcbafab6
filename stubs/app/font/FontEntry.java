// Stands in for AndroidX FontRequest: the query a font provider is asked for.
package app.font;

public final class FontEntry {
    public final String identifier;

    public FontEntry(String identifier) {
        this.identifier = identifier;
    }
}
