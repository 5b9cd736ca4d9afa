package com.selrira.midapp.ast.api;

import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstMessageType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;

import java.util.List;

/**
 * Receive the listener events from the AST SDK.
 */
public interface AstSdkListener
{
    /**
     * Activation has begun.<br/>
     * The application is in pending status.
     *
     * @param targetDevice the device required for the activation
     */
    void onActivationBegin(AstDeviceType targetDevice);

    /**
     * Activation has ended.<br/>
     * If the activation fails, the application status is undone.
     *
     * @param targetDevice the device involved
     * @param status       the activation status
     */
    void onActivationEnd(AstDeviceType targetDevice, AstStatus status);

    /**
     * Login has begun.<br/>
     * The application is in the pending status.<br/>
     * There are two possible ways to answer: {@link AstSdk#doLogin(AstDeviceType, char[], String)} and
     * {@link AstSdk#doPinChangeRequest(AstDeviceType)} (...).
     *
     * @param targetDevice the device required for the login
     * @param userId       the list with all user names that are available
     */
    void onLoginBegin(AstDeviceType targetDevice, List<String> userId);

    /**
     * Login has ended.<br/>
     * If OK is delivered returned by the status code, the authentication protocol has finished successfully
     * and everything has been processed before.<br/>
     * That status code indicates successful login, not more and not less!<br/>
     * If the status code indicates failed, the local PIN input was wrong.<br/>
     * The application handles login attempts itself and indicates the thrown by a error code.
     * Also all previous values are deleted, therefore a new call from this method is possible.<br/>
     * A new call from this method runs the entire processing from beginning, therefore does not occur
     * (inevitably) a new local PIN input.
     * <ul>
     * <li>BOOTSTRAP_ERROR_SUCCESS (APP021_000) - Login successful</li>
     * <li>BOOTSTRAP_ERROR_APP_STATE_ERROR (APP021_002) - Wrong state</li>
     * <li>BOOTSTRAP_ERROR_CANCELED_BY_USER (APP021_102) - Canceled vis 'doPinRequired' method</li>
     * <li>BOOTSTRAP_ERROR_ENTER_PIN_CANCELED_BY_USER (APP021_103) - Canceled via the fingerprint scanner</li>
     * <li>BOOTSTRAP_ERROR_USER_IS_BLOCKED (APP021_104) - User is blocked</li>
     * <li>BOOTSTRAP_ERROR_WRONG_PIN (APP021_105) - Wrong Local PIN</li>
     * <li>BOOTSTRAP_ERROR_REGISTER_FINGERPRINT_FAILED (APP021_107) - Failed to register fingerprint</li>
     * <li>BOOTSTRAP_ERROR_FINGERPRINT_SCANNER_ERROR (APP021_108) - Fingerprint scanner error'</li>
     * <li>BOOTSTRAP_ERROR_TRANSPORTPIN_CANCELED (APP021_109) - Canceled in transport PIN</li>
     * <li>BOOTSTRAP_ERROR_POLICY_CHECK_FAILED (APP021_110) - Check against policy failed</li>
     * <li>BOOTSTRAP_ERROR_CHANGE_LOCAL_PIN_FAILED(APP021_151) - Error while changing PIN in transport PIN phase</li>
     * <li>BOOTSTRAP_ERROR_PIN_UNBLOCK_FAILED(APP021_153) - Error while unblocking the local PIN</li>
     * <li>BOOTSTRAP_ERROR_PIN_UNBLOCK_CANCELED(APP021_154) - PIN unblock is canceled by the user</li>
     * </ul>
     * The number of retries (only for error "wrong local PIN") indicates the number of remaining tries
     * before the CryptoStick is blocked.
     * All other error codes represent dedicated internal errors that also indicate the reason. For them the
     * of the retries is always zero.
     *
     * @param status      the login status
     * @param userId the user name
     * @param sessionId   the session ID
     * @param errorCode   indicates the internal error reason
     * @param nRetries    indicates the number of remaining tries before the CryptoStick is blocked
     */
    void onLoginEnd(AstDeviceType targetDevice, AstStatus status, String userId, String sessionId, int errorCode,
                    int nRetries);

    /**
     * Re-Activation has ended.<br/>
     * Use this method to confirm a success change LocalPin. <br/>
     * A positive status code indicates success but not progress for the internal physical LocalPin change.
     */
    void onReActivationEnd(AstStatus status);

    /**
     * A LocalPIN change has started.
     * The application is in pending status again until login is confirmed.
     */
    void onPinChangeBegin(AstDeviceType targetDevice, AstStatus status);

    /**
     * A LocalPIN change has ended.
     *
     * @param status      the process status (see above)
     * @param errCode the device internal error code (if such information required)
     */
    void onPinChangeEnd(AstDeviceType targetDevice, AstStatus status, int errCode);


    /**
     * The server connection status has changed.
     *
     * @param state the connection status
     */
    void onServerConnection(AstDeviceType targetDevice, AstConnectionState state);

    /**
     * The device connection status has changed.
     *
     * @param astDeviceType   the device
     * @param astConnectionState the connection status
     */
    void onDeviceConnection(AstDeviceType astDeviceType, AstConnectionState astConnectionState);

    /**
     * A block with transaction data has started.<br/>
     * The size is indicated using the number of slices.
     *
     * @param nSlices indicates the expected number of transaction slices
     */
    void onTransactionBlockBegin(AstDeviceType astDeviceType, int nSlices);

    /**
     * The block with transaction data has ended.
     */
    void onTransactionBlockEnd(AstDeviceType astDeviceType);

    /**
     * A transaction has started.
     *
     * @param key   the transaction data
     * @param value the confirmation type
     */
    void onTransactionBegin(AstDeviceType targetDevice, String key, AstConfirmationType value);

    /**
     * A transaction has ended.
     *
     * @param status the transaction status (see above)
     */
    void onTransactionEnd(AstDeviceType targetDevice, AstStatus status);

    /**
     * Indicates that this application has to display a user message.
     *
     * @param targetDevice the connected CryptoStick
     * @param lines        the message
     * @param messageType  the message type
     */
    void onDisplayMessage(AstDeviceType targetDevice, String lines, AstMessageType messageType);

    /**
     * Due to the information hardware the currently connent AST HW device is the answer for the info input.
     */
    void onInfoHardwareDisplayMessageBegin();

    /**
     * The currently connent AST HW device is finished, use the desktop device.
     */
    void onInfoHardwareDisplayMessageEnd();

    /**
     * Due to the information hardware the currently connent AST HW device is the answer for the transaction.
     */
    void onInfoHardwareTransactionBegin();

    /**
     * The currently connent AST HW device is finished, use the desktop device.
     */
    void onInfoHardwareTransactionEnd();

    /**
     * Transaction confirmation has begun.<br/>
     * ONLY in reason RETRY_LOCAL_PIN or SHOW_INCORRECT_LOCAL_PIN information about the remaining number of tries
     * a LocalPIN blocked are returned!
     *
     * @param targetDevice   the device required
     * @param reason         indicates the reason
     */
    void onPinRequiredBegin(AstDeviceType targetDevice, AstPinReason reason);

    /**
     * Transaction has ended.<br/>
     * CANCELED is normally returned IF the verification was canceled by the user that means
     * CryptoStick remain intact.<br/>
     * BLOCKED is (normally) returned if the CryptoStick is blocked that means CryptoStick
     * are unusable in this moment!<br/>
     * RESET is (normally) returned if the CryptoStick is blocked temporarily but unblocked
     * in that time that means this number of remaining tries was reset.<br/>
     *
     * @param status   the given result
     * @param nRetries the number of remaining tries
     */
    void onPinRequiredEnd(AstDeviceType targetDevice, AstStatus status, int nRetries);

    /**
     * A hardware device would like to deliver an alert.<br/>
     * <tt>ALERT_ICON_STOP</tt>: plays two long alerts<br/>
     * <tt>ALERT_ICON_WARNING</tt>: plays one long alert<br/>
     * <tt>ALERT_ICON_INFORMATION</tt>: plays three short alerts
     *
     * @param targetDevice  the device used
     * @param alertText the alert text
     * @param alertLevel the alert level (warning, information)
     */
    void onAlert(AstDeviceType targetDevice, int alertText, int alertLevel);

    /**
     * Returns an application configuration parameter.<br/>
     * Use this to preset the predefined values from the configuration file. <br/>
     * The retuned returned object depends on the key.<br/>
     * The result might be null if the parameter is unknown or not defined in the configuration.<br/>
     * If the parameter is not supported by your application, it should return null as well.
     * Return null to indicate "no".
     *
     * @param key the key to requested the data
     * @return the data information
     */
    Object getAppConfigParameter(AstConfigParameter key);

    /**
     * Called when certificate data for the given device is available. The bytes are passed as
     * given, and no comment here says whether they may be null or empty.
     */
    void onCertificateDataAvailable(AstDeviceType astDeviceType, byte[] data);

    /**
     * This callback is called if an AST Web View is called for a URL that is not allowed.<br/>
     * Allowed URL prefixes are part of the application configuration.
     *
     * @param url The URL of th AST Web View that cancelled the requested navigation operation.
     */
    void onUrlBlocked(String url);

    /**
     * In transport PIN phase the SDK asks for a local PIN change.
     *
     * @param reason indicates the reason
     */
    void onTransportPinBegin(AstCheckPinReason reason);

    /**
     * In transport PIN phase the SDK asks for a local PIN change.
     *
     * @param status status of the transport PIN phase
     */
    void onTransportPinEnd(AstStatus status);

    /**
     * Signals the beginning of the AST PinUnblock operation.<br/>
     * Application gets in pending status. Parallel operations are not allowed.<br/>
     * The status is reset with a successful unblock (#onPinUnblockEnd(...) returns status code {@link AstStatus#OK}).
     * A PIN unblock can happen during activation, change pin or login.
     */
    void onPinUnblockBegin();

    /**
     * Indicates the end of an AST PinUnblock operation.
     *
     * @param status status of the PIN unblock operation
     */
    void onPinUnblockEnd(AstStatus status, int errCode);

    /**
     * setProperty has began.<br/>
     * Answer with {@link AstSdk#doSetProperty(AstDeviceType, String, byte[], AstPropertyType, AstPropertyOwner, int, int)}.<br/>
     *
     * @param targetDevice the device required for the activation
     * @param status the given result
     */
    void onSetPropertyBegin(AstDeviceType targetDevice, AstStatus status);

    /**
     * setProperty has ended.<br/>
     * Retry calling
     * {@link AstSdk#doSetProperty(AstDeviceType, String, byte[], AstPropertyType, AstPropertyOwner, int, int)}
     * with the correct settings.
     *
     * @param targetDevice the used device
     * @param status the given result
     * @param errCode the device internal error code (if such information required)
     * @param requestCode the given request code
     */
    void onSetPropertyEnd(AstDeviceType targetDevice, AstStatus status, int errCode, int requestCode);

    /**
     * getProperty has began.<br/>
     * Answer with {@link AstSdk#doGetProperty(AstDeviceType, String, AstPropertyOwner)}.<br/>
     *
     * @param targetDevice the device required for the activation
     * @param status the given result
     */
    void onGetPropertyBegin(AstDeviceType targetDevice, AstStatus status);

    /**
     * getProperty has ended.<br/>
     * Retry calling
     * {@link AstSdk#doGetProperty(AstDeviceType, String, AstPropertyOwner)}
     * with the correct settings.
     *
     * @param targetDevice the used device
     * @param status the given result
     * @param value the property value
     * @param propType the property type
     * @param errCode the device internal error code (if such information required)
     * @param requestCode the given request code
     */
    void onGetPropertyEnd(AstDeviceType targetDevice, AstStatus status, byte[] value, AstPropertyType propType, int errCode, int requestCode);

    /**
     * Indicates that the AST Core is updated.<br/>
     * DON'T use this method just to update the user interface - this would prevent showing enduser information!<br/>
     * Use this only to track the progress of the operations or determine device connected status or information.
     *
     * @param aSmartCardContext    the context information<br/>
     *                             Depends on this one the other parameter have a different meaning.
     * @param contextInformation   the context information key<br/>
     * @param contextInformationId the context information value (if requested or available)
     */
    void onInformationAvailable(AstContextType aSmartCardContext, AstInformationKey contextInformation, Object contextInformationId);

    /**
     * For devices a report is available.<br/>
     * This happens whenever the local PIN is changed or when new fingerprints are registered.
     *
     * @param targetDevice the device used
     * @param valueCount   the value count
     */
    void onReport(AstDeviceType targetDevice, int valueCount);

    /**
     * Deactivation has finished<br/>
     * There are two possibilities: if the 'Activated' users is to be kept, a confirmation comes,<br/>
     * the status code indicates <tt>OK</tt>. As 'Activated' user list is empty, the deactivation was successful.<br/>
     * Otherwise a failure is an indication of an internal error.
     *
     * @param appCoreStatus the status code
     * @param userId the list with the user IDs
     */
    void onDeactivateEnd(AstStatus appCoreStatus, List<String> userId);

    /**
     * Detection devices has finished<br/>
     *
     * @param status  the status code of the detection
     * @param deviceList the list with the device IDs
     */
    void onDetectHwDevicesEnd(AstStatus status, List<String> deviceList);

    /**
     * Connection to a specific device has finished<br/>
     *
     * @param status the status code of the detection
     */
    void onConnectHwDeviceEnd(AstStatus status);

    /**
     * Disconnection from the connected device has finished<br/>
     *
     * @param status the status code of the detection
     */
    void onDisconnectHwDeviceEnd(AstStatus status);

    /**
     * Indicates that the applet can be removed<br/>
     *
     * @param nTimeout the timeout
     */
    void appExit(int nTimeout);
}
