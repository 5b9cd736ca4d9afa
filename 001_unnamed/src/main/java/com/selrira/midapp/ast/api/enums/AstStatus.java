package com.selrira.midapp.ast.api.enums;

/**
 * Error code for the authentication process and the form interaction. Avoid to
 * send stack traces to mobile. Use only status codes.
 * 
 * 
 */
public enum AstStatus {
	/**
	 * Carries no explicit key, so ordinals define any numeric form of these values. Inserting or
	 * reordering constants changes the ordinal of every later value, and so breaks any stored or
	 * transmitted code derived from it. Add new statuses only at the end, after TEMPORARY_LOCKED,
	 * and never remove one from the middle. The same applies to the deprecated-looking entries
	 * marked as not needed, which still occupy ordinal positions.
	 */
	OK,
	
	/**
	 * After an update request from the user the update has been downloaded to
	 * the mobile.
	 * 
	 * The update process on mobile now expects that the authentication process
	 * on the server has been stopped and the client is closed.
	 * 
	 * To resume the authentication process the user has to restart the client on
	 * the mobile (or authentication should be retried automatically by the
	 * client).
	 */
	UPDATE_AVAILABLE,

	/**
	 * User needs to activate his certificates first. See activateCertificate.
	 * (M77, no user interaction needed)
	 */
	ACTIVATE_CERTIFICATE,

	/** user has confirmed application on hardware device */
	APP_REGISTERED,

	/**
	 * User canceled authentication (M70, no user interaction needed, only
	 * reported in a result of getFormDefinition function)
	 */
	USER_CANCEL,

	/**
	 * User did not confirm operation (no user interaction needed)
	 */
	USER_CONFIRMATION_TIMEOUT,

	/**
	 * User has entered PIN incorrectly (M110, retry necessary)
	 */
	INVALID_PIN,

	/**
	 * New PIN has invalid format (M121, retry necessary)
	 */
	INVALID_NEW_PIN_FORMAT,

	/**
	 * User has entered Activation code incorrectly (M77, retry necessary)
	 */
	INVALID_ACTIVATION_CODE,

	/**
	 * The version of API used by the mobile client is too old or too new to be
	 * supported (M64, no user interaction needed, retry necessary)
	 */
	UNKNOWN_VERSION,

	/**
	 * Server configuration has no such client (M64, no user interaction needed)
	 */
	UNKNOWN_CLIENT_TYPE,

	/**
	 * Authentication can not be done without mobile update. (M64, user
	 * cancelled the update or update was requested by the client and retry
	 * necessary)
	 */
	UPDATE_NECESSARY,

	/**
	 * Wrong user name/password (M461, retry necessary)
	 */
	WRONG_CREDENTIALS,

	/**
	 * Certificates has been removed from server (M461, retry necessary)
	 */
	UNKNOWN_CERTIFICATE,

	/** another error occurred (e.g. missing SC, M461, retry necessary) */
	INTERNAL_ERROR,

	/**
	 * Activation code has expired (M77, no retry. Delete application and
	 * request a new cert)
	 */
	ACTIVATION_CODE_EXPIRED,

	/**
	 * Signature or authentication certificate locked (M147, retry not allowed)
	 */
	LOCKED_CERTIFICATE,

	/**
	 * Signature or authentication certificate locked (M111, retry not allowed)
	 */
	LOCKED_USER,

	/**
	 * not needed at the moment
	 */
	INVALID_PUK,

	/**
	 * not needed at the moment
	 */
	PROPERTY_NOT_EXISTS, // User property, which is queried by promotion

	/**
	 * not needed at the moment
	 */
	INVALID_KEY_LENGTH, // ASTbounce de-/encryption is configured, buy session
						// key is wrong size

	/**
	 * not needed at the moment
	 */
	NOT_UNIQUE, // subject D is not unique as required by subject D policy

	/**
	 * not needed at the moment
	 */
	TEXT_TOO_LONG, // text length is too long

	/**
	 * not needed at the moment
	 */
	INVALID_STATE, // function called in wrong sequence

	/**
	 * not needed at the moment
	 */
	INVALID_DEVICE, // Wrong mobile device action (M90, no retry)

	/**
	 * not needed at the moment
	 */
	INVALID_PARAMETER, // passed argument is not accepted (M91)

	/**
	 * not needed at the moment
	 */
	INVALID_USER_ID, // user id given as promotion attribute is not available

	/**
	 * not needed at the moment
	 */
	USER_ID_ALREADY_EXISTS, // other promotion already assigned to same user

	/**
	 * not needed at the moment
	 */
	DEVICE_NOT_FOUND, // LR requested device action not found

	/** Tried to activate without registered APP */
	REGISTER_APP,

	/** User id for 3rd party service mismatch */
	MISMATCHED_USER,

	/**
	 * Response, when property not found.
	 */
	NEGATIVE,

	/**
	 * When an attempt to write in readonly property.
	 */
	READ_ONLY,
	
	/**
	 * User has been temporary locked.
	 */
	TEMPORARY_LOCKED;
}
