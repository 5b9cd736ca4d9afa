/*
 * Error codes with fixed numbers that the connection code puts into CommException; getCode returns
 * the number, so ERROR_WRONG_DESTINATION gives 3002.
 */
package unnamed;

public enum NativeErrorCode {

	ERROR_SIGNATURE_VERIFICATION_FAILED ( 1006 ),
	ERROR_UNSUPPORTED_STRING_ENCODING ( 1007 ),
	ERROR_NEGATIVE_RETRY_CONNECT_SETTINGS ( 2010 ),
	READ_SDK_CONFIG_FAILED ( 3001 ),
	ERROR_WRONG_DESTINATION ( 3002 ),
	ERROR_MESSAGE_PARSING_EXCEPTION ( 3003 ),
	ERROR_UNCHECKED_EXCEPTION ( 9001 );

	private int code;

	private NativeErrorCode (int code) {
		this.code = code;
	}

	public final int getCode () {
		return this.code;
	}
}
