package unnamed;

/**
 * Codes are stored as byte and returned as byte; all current values are 0 to 4, so none turn
 * negative.
 */
public enum Origin {
	CLIENT((byte) 0x00), DEVICE((byte) 0x01), APP_SDK((byte) 0x02), SSMS(
			(byte) 0x03), BID_REQUESTER((byte) 0x04);

	private byte code;

	/**
	 * Returns all this Origin's possible values.
	 * 
	 * @return an array with Origins. Never null.
	 */
	public static Origin[] getAll() {
		// Returns a copy of values(); the array is never null.
		return values().clone();
	}

	private Origin(byte originByte) {
		code = originByte;
	}

	public final byte getCode() {
		return code;
	}

}
