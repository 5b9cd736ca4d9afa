package com.selrira.midapp.ast.api.enums;

/**
 * Types of context: hardware device models, virtual device, SSMS or system
 * 
 * 
 */
public enum AstContextType {
	/**
	 * Carries no numeric key; the ordinal changes if constants are reordered.
	 */
	MIDENTITY_MINI, MIDENTITY_AIR, MIDENTITY_AIR_PLUS, VIRTUAL_DEVICE, SSMS, SYSTEM
}
