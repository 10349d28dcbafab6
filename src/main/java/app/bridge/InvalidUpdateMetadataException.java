/*
 * The one checked error used for every rejected manifest or download.
 */
package app.bridge;

public final class InvalidUpdateMetadataException extends Exception {
    public InvalidUpdateMetadataException() { super("Invalid update metadata."); }
}
