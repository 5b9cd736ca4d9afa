package com.selrira.midapp.ast.api.enums;

/**
 * Types of messages shown to the user
 */
public enum AstMessageType {
	/**
	 * to inform the user and no user interaction is needed
	 */
	INFO,

	/**
	 * to inform the user about something that might have happened
	 */
	WARNING,

	/**
	 * inform the user about an error
	 */
	ERROR,

	/**
	 * send a message to hardware device
	 */
	DISPLAYED_ON_HARDWARE
}
