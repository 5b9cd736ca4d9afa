package unnamed;

/**
 * Each tag is the tag byte for that type, so the values must not be renumbered.
 */
public enum TlvDataType {

    BOOLEAN(0x01), INTEGER(0x02), OCTETSTRING(0x04), NULL(0x05), UTF8STRING(
            0x0C), IA5STRING(0x16);

    private int tag;

    /**
     * Returns all this TlvDataType's possible values.
     * 
     * @return an array with TlvDataTypes. Never null.
     */
    public static TlvDataType[] getAll() {
        // Returns a copy, so callers can change the array freely.
        return values().clone();
    }

    private TlvDataType(int tag) {
        this.tag = tag;
    }

    public final int getTag() {
        return tag;
    }

}
