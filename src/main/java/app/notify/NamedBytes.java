/*
 * Pairs a name with a byte array, which is stored by reference and not copied.
 */
package app.notify;

public final class NamedBytes {
    public final String name;
    public final byte[] data;

    public NamedBytes(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
