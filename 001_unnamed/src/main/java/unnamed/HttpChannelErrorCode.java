package unnamed;

/**
 * This enumeration represents error codes.
 */
public enum HttpChannelErrorCode
{
    /**
     * code is the numeric value reported for each constant.
     */
    NATIVE_NULL_PARAMETER(4),
    /**
     * The codes are not consecutive, so code lookups must compare code values, not ordinals.
     */
    INVALID_URL_FORMAT(1000),
    TRUSTED_CERTS_PEM_READ_ERROR(1001);

    /**
     * Public and not final, so the code can be changed at runtime.
     */
    public int code;

    /**
     * Creates enum value with error code.
     * 
     * @param code
     *            error code
     */
    private HttpChannelErrorCode(int code)
    {
        this.code = code;
    }

}
