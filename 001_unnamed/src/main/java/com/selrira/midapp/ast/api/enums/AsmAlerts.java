/*
 * Gives each alert condition a fixed integer key, read through getKey; keys run from 1 to 11 in
 * declaration order, and no lookup from key back to constant exists.
 */
package com.selrira.midapp.ast.api.enums;

public enum AsmAlerts {
	GENERAL_UNCAUGHT_EXCEPTION(1),
	PARSE_ERROR_UNSUPPORTED_COMMAND(2),
	PARSE_ERROR_UNSUPPORTED_STATUS(3),
	PARSE_ERROR_MISSING_ENCRYPTION(4),
	PARSE_ERROR_MISSING_MAC(5),
	PARSE_ERROR_INVALID_PROTOCOL_VERSION(6),
	PARSE_ERROR_WRONG_DESTINATION(7),
	PARSE_ERROR_DECRYPT_DATA(8),
	PARSE_ERROR_DUPLICATE_MESSAGE(9),
	ENCODE_ERROR_MESSAGE_PACKING(10),
	ERROR_SSMS_MODEL_NOT_EXIST(11);
	
	private int key;
	private AsmAlerts(int key){
		this.key = key;
	}
	
	public final int getKey(){ return key; }
}
