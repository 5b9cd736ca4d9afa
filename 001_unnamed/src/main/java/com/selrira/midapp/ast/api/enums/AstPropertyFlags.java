package com.selrira.midapp.ast.api.enums;

import unnamed.PropertyFlag;

/**
 * Holds int bit values mirrored from PropertyFlag, so callers can combine flags with bitwise OR.
 */
public final class AstPropertyFlags {
    /**
     * NONE is 0, so it sets no bit and OR-ing it into a flag set changes nothing.
     */
    public static final int NONE = 0;
    /**
     * A property value of this type is encrypted with the key of the calling user
     * and will be automatically decrypted when accessed by this user. If an user
     * other than the property owner tries to access the AstProperty.value() field
     * the value will be an empty array.
     */
    public static final int VALUE_ENCRYPTED = PropertyFlag.VALUE_ENCRYPTED.getValue();

    /**
     * This Flag indicates property is not visible to Mobile.
     */
    public static final int CONFIDENTIAL = PropertyFlag.CONFIDENTIAL.getValue();

    /**
     * No Javadoc describes this flag; its value comes straight from PropertyFlag.
     */
    public static final int UNIQUE_TO_USER = PropertyFlag.UNIQUE_TO_USER.getValue();

}
