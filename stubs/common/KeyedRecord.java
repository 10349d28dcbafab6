// Stands in for an absent library type read by util.functional.FieldExtractor; nothing calls it.
package common;

public class KeyedRecord {
    public int key;
}
