/*
 * Defines validation rules for SDK API input parameters. Each constant pairs a byte limit, the
 * error codes for empty and too-long input, a Task to dispatch on failure, and a charset name.
 * Callers pick the constant for a parameter and call validateString or validateSecureString with
 * the SdkApi. On the first failed check, the method dispatches the constant's Task, then a Report
 * carrying an error code, and returns false. The charset decides the IA5 rule, where only "8859_1"
 * limits characters to 7-bit ASCII, and, for secure input, which encoding is measured against the
 * limit.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.Task;

import java.io.UnsupportedEncodingException;

/**
 * Constants are grouped by API operation. Each constant builds its own failure Task once, when the
 * enum is initialised, and reuses that same instance on every failure.
 */
public enum ParameterProperty {
    /*
     * Activation parameters
     */
    Activation_Pin_Parameter_Properties(
            32,
            SdkApiErrorCode.ACTIVATION_PARAMETER_PIN_IS_EMPTY,
            SdkApiErrorCode.ACTIVATION_PARAMETER_PIN_IS_TOO_LONG,
            new ActivationEnd(AstStatus.INVALID_PARAMETER),
            "UTF-8"),
    Activation_UserId_Parameter_Properties(
            64,
            SdkApiErrorCode.ACTIVATION_PARAMETER_USERID_IS_EMPTY,
            SdkApiErrorCode.ACTIVATION_PARAMETER_USERID_IS_TOO_LONG,
            new ActivationEnd(AstStatus.INVALID_PARAMETER),
            "UTF-8"),
    /**
     * Activation code uses "8859_1", so besides the 32-byte limit every character must be at most
     * 0x7F. The PIN and user ID above accept any character, provided the string fits their UTF-8
     * byte limit.
     */
    Activation_ActivationCode_Parameter_Properties(
            32,
            SdkApiErrorCode.ACTIVATION_PARAMETER_ACTIVATIONCODE_IS_EMPTY,
            SdkApiErrorCode.ACTIVATION_PARAMETER_ACTIVATIONCODE_IS_TOO_LONG,
            new ActivationEnd(AstStatus.INVALID_PARAMETER),
            "8859_1"),
    /*
     * Login parameters
     */
    Login_Pin_Parameter_Properties(
            32,
            SdkApiErrorCode.LOGIN_PARAMETER_PIN_IS_EMPTY,
            SdkApiErrorCode.LOGIN_PARAMETER_PIN_IS_TOO_LONG,
            new LoginEnd(AstStatus.INVALID_PARAMETER, null, null, 0, 0),
            "UTF-8"),
    Login_UserId_Parameter_Properties(
            64,
            SdkApiErrorCode.LOGIN_PARAMETER_USERID_IS_EMPTY,
            SdkApiErrorCode.LOGIN_PARAMETER_USERID_IS_TOO_LONG,
            new LoginEnd(AstStatus.INVALID_PARAMETER, null, null, 0, 0),
            "UTF-8"),
    /*
     * ChangePin parameters
     */
    ChangePin_Pin_Parameter_Properties(
            32,
            SdkApiErrorCode.CHANGEPIN_PARAMETER_CURRENT_PIN_EMPTY,
            SdkApiErrorCode.CHANGEPIN_PARAMETER_CURRENT_PIN_TOO_LONG,
            new PinChangeEnd(AstStatus.INVALID_PARAMETER, 0),
            "UTF-8"),
    ChangePin_NewPin_Parameter_Properties(
            32,
            SdkApiErrorCode.CHANGEPIN_PARAMETER_NEW_PIN_EMPTY,
            SdkApiErrorCode.CHANGEPIN_PARAMETER_NEW_PIN_TOO_LONG,
            new PinChangeEnd(AstStatus.INVALID_PARAMETER, 0),
            "UTF-8"),
    /*
     * ReActivation parameters
     */
    ReActivation_Pin_Parameter_Properties(
            32,
            SdkApiErrorCode.REACTIVATION_PARAMETER_PIN_IS_EMPTY,
            SdkApiErrorCode.REACTIVATION_PARAMETER_PIN_IS_TOO_LONG,
            new ReActivationEnd(AstStatus.INVALID_PARAMETER),
            "UTF-8"),
    ReActivation_ActivationCode_Parameter_Properties(
            32,
            SdkApiErrorCode.REACTIVATION_PARAMETER_ACTIVATIONCODE_IS_EMPTY,
            SdkApiErrorCode.REACTIVATION_PARAMETER_ACTIVATIONCODE_IS_TOO_LONG,
            new ReActivationEnd(AstStatus.INVALID_PARAMETER),
            "8859_1"),
    ReActivation_UserId_Parameter_Properties(
            64,
            SdkApiErrorCode.REACTIVATION_PARAMETER_USERID_IS_EMPTY,
            SdkApiErrorCode.REACTIVATION_PARAMETER_USERID_IS_TOO_LONG,
            new ReActivationEnd(AstStatus.INVALID_PARAMETER),
            "UTF-8"),
    /*
     * PinRequired parameters
     */
    PinRequired_Pin_Parameter_Properties(
            32,
            SdkApiErrorCode.PINREQUIRED_PARAMETER_PIN_IS_EMPTY,
            SdkApiErrorCode.PINREQUIRED_PARAMETER_PIN_IS_TOO_LONG,
            new PinRequiredEnd(AstStatus.INVALID_PARAMETER, 0),
            "UTF-8"),
    /*
     * Transaction parameters
     */
    HardwareTransaction_DisplayData_Parameter_Properties(
            256,
            SdkApiErrorCode.TRANSACTION_PARAMETER_DISPLAY_DATA_IS_EMPTY,
            SdkApiErrorCode.TRANSACTION_PARAMETER_DISPLAY_DATA_IS_TOO_LONG,
            new TransactionEnd(AstStatus.INVALID_PARAMETER),
            "UTF-8"),
    /**
     * With Integer.MAX_VALUE the too-long check can never fire, because no byte array is longer
     * than that. With UTF-8 the IA5 check also passes, so in practice only emptiness and encoding
     * support are checked.
     */
    SoftwareTransaction_DisplayData_Parameter_Properties(
            Integer.MAX_VALUE,
            SdkApiErrorCode.TRANSACTION_PARAMETER_DISPLAY_DATA_IS_EMPTY,
            SdkApiErrorCode.TRANSACTION_PARAMETER_DISPLAY_DATA_IS_TOO_LONG,
            new TransactionEnd(AstStatus.INVALID_PARAMETER),
            "UTF-8"),
    /*
     * GetProperty parameters
     */
    GetProperty_PropertyKey_Parameter_Properties(
            32,
            SdkApiErrorCode.GETPROPERTY_PARAMETER_PROPERTYKEY_IS_EMPTY,
            SdkApiErrorCode.GETPROPERTY_PARAMETER_PROPERTYKEY_IS_TOO_LONG,
            new GetPropertyEnd(AstStatus.INVALID_PARAMETER, null, null, 0),
            "8859_1"),
    /*
     * SetProperty parameters
     */
    SetProperty_PropertyKey_Parameter_Properties(
            32,
            SdkApiErrorCode.SETPROPERTY_PARAMETER_PROPERTYKEY_IS_EMPTY,
            SdkApiErrorCode.SETPROPERTY_PARAMETER_PROPERTYKEY_IS_TOO_LONG,
            new SetPropertyEnd(AstStatus.INVALID_PARAMETER, -1, -1),
            "8859_1"),
    SetProperty_DeviceName_Parameter_Properties(
            64,
            SdkApiErrorCode.SETPROPERTY_PARAMETER_DEVICENAME_IS_EMPTY,
            SdkApiErrorCode.SETPROPERTY_PARAMETER_DEVICENAME_IS_TOO_LONG,
            new SetPropertyEnd(AstStatus.INVALID_PARAMETER, -1, -1),
            "UTF-8"),
    /**
     * Property data allows 1024 bytes. In validateString, 400 three-byte UTF-8 characters measure
     * 1200 bytes and are rejected, even though length() is 400.
     */
    SetProperty_PropertyData_Parameter_Properties(
            1024,
            SdkApiErrorCode.SETPROPERTY_PARAMETER_PROPERTY_DATA_EMPTY,
            SdkApiErrorCode.SETPROPERTY_PARAMETER_PROPERTY_DATA_IS_TOO_LONG,
            new SetPropertyEnd(AstStatus.INVALID_PARAMETER, -1, -1),
            "UTF-8"),
    /*
     * DoTransportPin parameters
     */
    DoTransportPin_Pin(
            32,
            SdkApiErrorCode.TRANSPORTPIN_PARAMETER_PIN_IS_EMPTY,
            SdkApiErrorCode.TRANSPORTPIN_PARAMETER_PIN_IS_TOO_LONG,
            new TransportPinEnd(AstStatus.INVALID_PARAMETER),
            "8859_1"),
    DoTransportPin_Puk(
            32,
            SdkApiErrorCode.TRANSPORTPIN_PARAMETER_PUK_IS_EMPTY,
            SdkApiErrorCode.TRANSPORTPIN_PARAMETER_PUK_IS_TOO_LONG,
            new TransportPinEnd(AstStatus.INVALID_PARAMETER),
            "8859_1"),
    /*
     * DoPinUnblock parameters
     */
    DoPinUnblock_Pin(
            32,
            SdkApiErrorCode.PINUNBLOCK_PARAMETER_PIN_IS_EMPTY,
            SdkApiErrorCode.PINUNBLOCK_PARAMETER_PIN_IS_TOO_LONG,
            new PinUnblockEnd(AstStatus.INVALID_PARAMETER, -1),
            "8859_1"),
    /**
     * PUK and PIN share the same kind of failure Task with the same values, so the dispatched Task
     * alone does not tell which parameter failed; the Report code does.
     */
    DoPinUnblock_Puk(
            32,
            SdkApiErrorCode.PINUNBLOCK_PARAMETER_PUK_IS_EMPTY,
            SdkApiErrorCode.PINUNBLOCK_PARAMETER_PUK_IS_TOO_LONG,
            new PinUnblockEnd(AstStatus.INVALID_PARAMETER, -1),
            "8859_1");

    /**
     * Limit in bytes, not characters. It is compared with a strict greater-than, so exactly
     * maxLength bytes still passes.
     */
    private int maxLength;

    private SdkApiErrorCode emptyError;

    private SdkApiErrorCode tooLongError;

    /**
     * Dispatched before the Report on every failed check, including the encoding failure.
     */
    private Task errorStatus;

    /**
     * Passed to isIa5Encoded by both validators, but used for the byte count only in
     * validateSecureString.
     */
    private String charset;

    private ParameterProperty(int maxLength,
                             SdkApiErrorCode emptyError,
                             SdkApiErrorCode tooLongError,
                             Task errorStatus,
                             String charset) {
        this.maxLength = maxLength;
        this.emptyError = emptyError;
        this.tooLongError = tooLongError;
        this.errorStatus = errorStatus;
        this.charset = charset;
    }

    /**
     * Checks in order: empty, too long, then non-ASCII; the first failure reports and returns
     * false. Every failure dispatches errorStatus and then a Report.
     */
    public final boolean validateString(String str, SdkApi api) {
        try {
            // The null test comes first, so length() is never called on null.
            if (str == null || str.length() == 0) {
                api.dispatch(errorStatus);
                api.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), emptyError.code));
                return false;
            }
            // The byte count always uses UTF-8 here, whatever charset holds. For example, with a
            // 32-byte limit, "é" (two UTF-8 bytes) fits at most 16 times.
            if (str.getBytes("UTF-8").length > maxLength) {
                api.dispatch(errorStatus);
                api.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), tooLongError.code));
                return false;
            }
            // Runs only after the emptiness and length checks pass, so a too-long non-ASCII string
            // reports tooLongError rather than the IA5 code.
            if (!isIa5Encoded(str, charset)) {
                api.dispatch(errorStatus);
                api.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.STRING_IS_NOT_IA5_ENCODED.code));
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            // Reached if getBytes rejects the encoding name. It reports the plain-string encoding
            // code, which is distinct from the one used by validateSecureString.
            api.dispatch(errorStatus);
            api.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.UNSUPPORTED_STRING_ENCODING.code));
            return false;
        }
        return true;
    }

    /**
     * Runs the same three checks in the same order as validateString, but on a SecureChars, and
     * measures bytes with the constant's own charset instead of UTF-8.
     */
    public final boolean validateSecureString(SecureChars secureStr, SdkApi api) {
        try {
            // Calls getChars() up to twice; a null or zero-length array counts as empty.
            if (secureStr == null || secureStr.getChars() == null || secureStr.getChars().length == 0) {
                api.dispatch(errorStatus);
                api.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), emptyError.code));
                return false;
            }
            // Because the length uses charset, "UTF-8" and "8859_1" constants may measure the same
            // characters as different byte counts.
            if (secureStr.getBytes(charset).length > maxLength) {
                api.dispatch(errorStatus);
                api.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), tooLongError.code));
                return false;
            }
            if (!isIa5Encoded(secureStr, charset)) {
                api.dispatch(errorStatus);
                api.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.STRING_IS_NOT_IA5_ENCODED.code));
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            // Covers getBytes(charset) and the SecureChars overload of isIa5Encoded, which
            // declares this exception. It reports the secure-string encoding code.
            api.dispatch(errorStatus);
            api.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.UNSUPPORTED_SECURE_STRING_ENCODING.code));
            return false;
        }
        return true;
    }

    /*
     * Only the "8859_1" charset is restricted: every character must be 7-bit ASCII.
     */
    private static boolean isIa5Encoded(String str, String charset) {
        // Any other charset name, including "UTF-8", skips the loop and accepts every character.
        if (charset.equals("8859_1")) {
            for (int i = 0; i < str.length(); i++) {
                // Compares the UTF-16 char value, so 0x7F passes and 0x80 fails. A supplementary
                // character is stored as two surrogate chars, both above 0x7F, so it is rejected.
                if (str.charAt(i) > '\u007f') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Works on the char array from getChars(); only "8859_1" constants reject characters above
     * 0x7F.
     */
    private static boolean isIa5Encoded(SecureChars secureStr, String charset) throws UnsupportedEncodingException {
        if (charset.equals("8859_1")) {
            // Reads getChars() again, after validateSecureString has already read it for the
            // emptiness check.
            char[] chars = secureStr.getChars();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] > '\u007f') {
                    return false;
                }
            }
        }
        return true;
    }

}
