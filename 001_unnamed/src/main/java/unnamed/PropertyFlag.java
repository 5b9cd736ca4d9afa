/*
 * Each non-zero value is a distinct single bit, so flags combine with OR; for example,
 * VALUE_ENCRYPTED | READ_ONLY gives 0x22, and NONE is 0.
 */
package unnamed;

public enum PropertyFlag {
	NONE(0x0), VALUE_ENCRYPTED(0x02), CONFIDENTIAL(0x04), UNIQUE_TO_USER(
			0x08), READ_ONLY(0x20);

	private int value;

	private PropertyFlag(int i) {
		value = i;
	}

	public final int getValue() {
		return value;
	}

}
