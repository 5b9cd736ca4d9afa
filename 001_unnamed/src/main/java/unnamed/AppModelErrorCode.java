package unnamed;

/**
 * Collection of error codes
 * (by component)
 * 
 */
public enum AppModelErrorCode {
	/**
	 * No error
	 */
	ERROR_NONE(0),
	
	/**
	 * Unsupported command code
	 */
	ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND(1001),
	
	/**
	 * Hashing of UDID failed
	 */
	ERROR_CRYPTO_UDID_HASHING_FAILED(1002),
	
	/**
	 * Hashing of PIN failed
	 */
	ERROR_CRYPTO_PIN_HASHING_FAILED(1003),
	
	/**
	 * Invalid key
	 */
	ERROR_CRYPTOGUARD_FAILED_INVALID_KEY(1008), 
	
	/**
	 * Algorithm is not supported
	 */
	ERROR_CRYPTOGUARD_FAILED_NO_SUCH_ALGORITHM(1009), 
	
	/**
	 * Provider is not supported
	 */
	ERROR_CRYPTOGUARD_FAILED_NO_SUCH_PROVIDER(1010), 
	
	/**
	 * Padding is not supported
	 */
	ERROR_CRYPTOGUARD_FAILED_NO_SUCH_PADDING(1011), 
	
	/**
	 * Key spec is not supported
	 */
	ERROR_CRYPTOGUARD_FAILED_INVALID_KEY_SPEC(1012), 
	
	/**
	 * Unexpected command in state start_app_binding detected
	 */
	ERROR_UNEXPECTED_COMMAND_STATE_START_APP_BINDING(2000),
	
	/**
	 * Unexpected command in state start_app_startup detected
	 */
	ERROR_UNEXPECTED_COMMAND_STATE_START_APP_STARTUP(2001),
	
	/**
	 * Unexpected command in state start_app_reactivation detected
	 */
	ERROR_UNEXPECTED_COMMAND_STATE_START_APP_REACTIVATION(2002),
	
	/**
	 * Unexpected command in state app_startup detected
	 */
	ERROR_UNEXPECTED_COMMAND_STATE_APP_STARTUP(2004),
	
	/**
	 * Unexpected command in state app_binding detected
	 */
	ERROR_UNEXPECTED_COMMAND_STATE_APP_BINDING(2005),
	
	/**
	 * Unexpected command in state app_reactivation detected
	 */
	ERROR_UNEXPECTED_COMMAND_STATE_APP_REACTIVATION(2006),
	
	/**
	 * Unexpected command in state exchange_capabilities detected
	 */
	ERROR_UNEXPECTED_COMMAND_STATE_EXCHANGE_CAPABILITIES(2007),
	
	/**
	 * Unexpected command in state set_risks detected
	 */
	ERROR_UNEXPECTED_COMMAND_STATE_SET_RISKS(2008),
	
	/**
	 * Unexpected command status in state exchange_capabilities detected
	 */
	ERROR_UNEXPECTED_COMMAND_STATUS_EXCHANGE_CAPABILITIES(2050),
	
	/**
	 * Unexpected command status in state app_reactivation detected
	 */
	ERROR_UNEXPECTED_COMMAND_STATUS_APP_REACTIVATION(2051),
	
	/**
	 * Unexpected command status in state app_binding detected
	 */
	ERROR_UNEXPECTED_COMMAND_STATUS_APP_BINDING(2052),
	
	/**
	 * Unexpected command status in state app_startup detected
	 */
	ERROR_UNEXPECTED_COMMAND_STATUS_APP_STARTUP(2053),
	
	/**
	 * Inconsistent capabilities detected
	 */
	ERROR_EXCHANGE_CAPABILITIES_INCONSISTENT_CAPABILITIES(3001),
	
	/**
	 * TLV parsing failed during app binding
	 */
	ERROR_TLV_PARSER_APP_BINDING(3002),
	
	/**
	 * TLV parsing failed during exchange capabilities
	 */
	ERROR_TLV_PARSER_EXCHANGE_CAPABILITIES(3003),
	
	/**
	 * TLV parsing failed during app startup
	 */
	ERROR_TLV_PARSER_APP_STARTUP(3004),

	/**
	 * TLV parsing failed for an alert
	 */
	ERROR_TLV_PARSER_ALERT(3005),

	/**
	 * TLV parsing failed during reactivation
	 */
	ERROR_TLV_PARSER_REACTIVATION(3006),
	
	/**
	 * Message mode alert received
	 */
	ERROR_MESSAGE_MODE_ALERT(3007),
	
	/**
	 * Certificate creation failed
	 */
	ERROR_APP_BINDING_CREATE_CERTIFICATE_FAILED(4007),
	
	/**
	 * App binding certificate could not be parsed
	 */
	ERROR_CHECK_APP_BINDING_CERTIFICATE_PARSING(4008),
	
	/**
	 * App binding certificate could not be read
	 */
	ERROR_CHECK_APP_BINDING_CERTIFICATE_READING(4009),
	
	/**
	 * Device name preference has the wrong type
	 */
	ERROR_DEVICE_NAME_WRONG_PREFERENCE_TYPE(5000),
	/**
	 * Codes are grouped by leading digit. 1xxx covers message and crypto errors, 2000–2008
	 * unexpected commands per state, and 2050–2053 unexpected command statuses. 3xxx covers
	 * parsing and capability errors, 4xxx certificates, and 5xxx preferences.
	 */
	;

	/**
	 * error code
	 */
	int code;

	/**
	 * creates a new error code
	 * @param code error code
	 */
	AppModelErrorCode(int code) {
		// Codes are not checked for uniqueness, so a new constant must pick an unused number
		// within its group. ERROR_NONE is 0, which is also how callers report success.
		this.code = code;
	}

	/**
	 * returns the error code
	 * @return error code
	 */
	public final int getCode() {
		// The numbers are not contiguous. 1004 to 1007, 2003, 2009 to 2049, 3000 and 4000 to 4006
		// are unused, so a lookup by number must not assume a dense range within a group. A new
		// constant can take any free number of its group, because nothing here checks for clashes.
		// The enum name is never part of the returned value.
		return this.code;
	}
}
