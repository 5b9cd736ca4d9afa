package com.selrira.midapp.ast.api;

import android.app.Activity;
import android.webkit.WebView;

import com.selrira.midapp.ast.api.astchannel.AstChannel;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;

import java.io.InputStream;
import java.net.URL;

/**
 * The AST SDK provides basic AST user features.
 * <p>
 * Use {@link #init(String, byte[], String)} method to initiate this SDK before any other API operation.<br/>
 * Check the returned status code. Fix problems if it occurs.
 * </p>
 * <p>
 * To receive feedback from the AST Core, register your implementation of the {@link AstSdkListener} interface.
 * Without this mechanism you would not get any response.
 * </p>
 * <p><b>Note:</b> All asynchronous processes are executed in the same (internal) thread<br/>
 * (usually separated from the main activity UI thread).
 * </p>
 * <p>
 * Avoid executing AST SDK operations (i.e. synchronously calls) in the main thread to prevent blocking the UI!
 * </p>
 */
public interface AstSdk
{
    /**
     * Initiate the AST SDK.
     *
     * @param configurationBasePath           the path to the AST configuration file. Use connected assets path. May not be null.
     * @param encryptedApplicationCertificate the public key to validate server requests.
     *                                        These data were generated and received using our AST Web Portal. May not be null.
     * @param exportPassword                  the password to decrypt the exported data. May not be null.
     * @return a status code
     */
    AstStatus init(String configurationBasePath, byte[] encryptedApplicationCertificate, String exportPassword);

    /**
     * Declare the AST application available for all users on this device.<br/>
     * See {@link #doActivation(AstDeviceType, char[], String, char[])} instead.
     */
    @Deprecated
    void doActivation(AstDeviceType targetDevice, String activationCode, String userId, String registrationPassword);

    /**
     * Declare the AST application available for all users on this device.
     *
     * @param targetDevice         the device to be associated.
     * @param activationCode       the received activation code. May not be null.
     * @param userId               an unique identifier related with a person. May not be null.
     * @param registrationPassword the PIN to used as login. May not be null.
     */
    void doActivation(AstDeviceType targetDevice, char[] activationCode, String userId, char[] registrationPassword);

    /**
     * Perform a login operation using the predefined device.<br/>
     * Use this method to verify the credentials and setup the AST application for the current user.<br/>
     * See {@link #doLogin(AstDeviceType, char[], String)} instead.
     *
     * @param targetDevice the device to be associated.
     * @param login        the PIN value.
     * @param password     the user name. May not be null.
     */
    @Deprecated
    void doLogin(AstDeviceType targetDevice, String login, String password);

    /**
     * Perform a login operation using the predefined device.<br/>
     * Use this method to verify the credentials and setup the AST application for the current user.
     *
     * @param targetDevice the device to be associated.
     * @param pin          the PIN value.
     * @param userId       the user name. May not be null.
     */
    void doLogin(AstDeviceType targetDevice, char[] pin, String userId);

    /**
     * Use this method to overwrite the local PIN.<br/>
     * When calling this method, no other operation must be in progress.
     * See {@link #doReactivation(char[], String, char[])} instead.
     */
    @Deprecated
    void doReactivation(String activationCode, String userId, String newPin);


    /**
     * Use this method to overwrite the local PIN.<br/>
     * When calling this method, no other operation must be in progress.
     *
     * @param activationCode the received reactivation code
     * @param userId         the user ID
     * @param newPin         the new PIN
     */
    void doReactivation(char[] activationCode, String userId, char[] newPin);

    /**
     * Grant for an AST transaction. Use this method to generate a signature.<br/>
     * See {@link #doPinRequired(AstDeviceType, AstConfirmation, char[])} instead.
     */
    @Deprecated
    void doPinRequired(AstDeviceType targetDevice, AstConfirmation astConfirmation, String pin);

    /**
     * Grant for an AST transaction. Use this method to generate a signature.
     *
     * @param targetDevice   the device to be associated
     * @param astConfirmation specify which astConfirmation take with the local PIN:<br/>
     *                         enter it on the local keypad, fingerprint scan<br/>
     *                         or cancel an existing verification.
     * @param pin            the PIN value
     */
    void doPinRequired(AstDeviceType targetDevice, AstConfirmation astConfirmation, char[] pin);

    /**
     * Request to change the LocalPIN.<br/>
     * Without any errors this method must be called two times!
     * <ul>
     *   <li>first call:<br/>
     *       The user enters typically his old LocalPIN, that call returns <tt>OK</tt> IF this LocalPIN was correct.
     *       Therefore this action is asynchronous!</li>
     *   <li>second call:<br/>
     *       The user enters typically a new LocalPIN, that call returns <tt>OK</tt> IF this LocalPIN is allowed
     *       (for example not requested previously). Therefore this action is asynchronous!</li>
     * </ul>
     * Before the change itself a synchronously returns can occur:
     * <ul>
     * <li><tt>APPCORE_STATUS_INVALID_ACTION</tt> indicates that a LocalPIN change is not possible
     * because the application is ACTIVATED or (!) contains a lock.</li>
     * </ul>
     * During the change itself an asynchronous returns can occur (see {@link AstSdkListener#onPinChangeEnd(AstDeviceType, AstStatus, int)}):
     * <ul>
     * <li><tt>APPCORE_STATUS_CANCELED</tt> indicates that the verification was cancelled by the user.</li>
     * <li><tt>APPCORE_STATUS_BLOCKED</tt> indicates that the CryptoStick is blocked and there is no
     * change interaction because requesting a new LocalPIN was unsuccessful or
     * last unsuccessful view does not allow further an input.</li>
     * <li><tt>APPCORE_STATUS_NO_CRYPTOSTICK</tt> indicates that the CryptoStick was removed and the change process
     * is interrupted.</li>
     * </ul>
     * Beyond the change itself some synchronously returns can occur:
     * <ul>
     * <li><tt>APPCORE_STATUS_PARAM_ERR</tt> indicates that this method was called while change interaction is
     * in progress.</li>
     * </ul>
     */
    void doPinChangeRequest(AstDeviceType targetDevice);

    /**
     * Use this method to overwrite the local PIN.<br/>
     * When calling this method, no other operation must be in progress.
     * See {@link #doPinChange(AstDeviceType, AstConfirmation, char[], char[])} instead.
     */
    @Deprecated
    void doPinChange(AstDeviceType targetDevice, AstConfirmation astConfirmation, String oldPin, String newPin);

    /**
     * Use this method to overwrite the local PIN.<br/>
     * When calling this method, no other operation must be in progress.
     *
     * @param targetDevice   the target device
     * @param astConfirmation specify which action has been taken:<br/>
     *                       enter local PIN on the keypad, fingerprint scan<br/>
     *                       or to cancel an existing verification.
     * @param oldPin         the old PIN
     * @param newPin         the new PIN
     */
    void doPinChange(AstDeviceType targetDevice, AstConfirmation astConfirmation, char[] oldPin, char[] newPin);

    /**
     * Process a transaction. Use this method to receive a signature from the AST Server.
     *
     * @param targetDevice        the device to be associated
     * @param confirmationDevice  specify which confirmation device will show the displayed signature.
     * @param displayData         data shown on the UI to the user. May not be null.
     */
    void doTransaction(AstDeviceType targetDevice, AstConfirmation confirmationDevice, String displayData);

    /**
     * Opens a web view with a security header and handles service calls.<br/>
     * <p>
     *     If your application permits cookies, call <code>android.webkit.CookieManager.getInstance().setAcceptCookie(true)</code><br/>
     *     just after the <code>android.webkit.CookieManager</code> class has been loaded to ensure that
     *     the provider can save each necessary cookie in the same minimalistic way.
     * </p>
     * <p>
     *     If your application permits 3rd party cookies, call <code>android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(astWebview, true)</code><br/>
     *     just after the astWebview has been loaded to ensure that
     *     the provider can save each necessary cookie in the same minimalistic way.
     * </p>
     * <p>
     *     This feature is available starting from the android API level 21 only.
     * </p>
     * <p>
     *     To prevent screenshots from within your application set the flag <code>SECURE</code> in the main activity.
     * </p>
     * <p>
     *     Use {@link AstWebViewListener} to get some more runtime state or error information.
     * </p>
     * @param parent the main activity which could work as a host
     * @param url    the URL that should be loaded
     * @return the AST WebView instance
     */
    WebView openWebView(Activity parent, String url);

    /**
     * The same as {@link #openWebView(Activity, String)} but it allows that the application
     * react on some state changes.
     */
    WebView openWebView(Activity parent, String url, AstWebViewListener listener);

    /**
     * Close all web views that are currently active.
     */
    void closeWebViews();

    /**
     * Close one web views that is currently active.
     */
    void closeWebView(Activity astWebview);

    /**
     * Opens a download stream for the given URL.
     *
     * @param url the URL to download from
     * @return the download stream
     */
    InputStream getHardenedDownload(URL url);

    /**
     * Enables or disables cookie sharing from/to the application's WebViews to/from the AST WebViews.
     *
     * @param enable <tt>True</tt> if the application cookies are allowed to be shared to the AST WebViews.
     */
    void enableCookieSharing(boolean enable);

    /**
     * Close the AST Applet.<br/>
     * Call this method carefully! Try to close your application instead of only this applet!
     */
    void exit(int status);

    /**
     * Reset the AST application.<br/>
     * All parameters will be deleted. Users have to complete the activation process again.<br/>
     * Note: This is the deprecated one. Use the new {@link #doDeactivate(String)} method instead.
     */
    @Deprecated
    void deactivate();

    /**
     * Reset the AST application but keep some preferences.<br/>
     *
     * <ul>
     * <li>If the list of user ID(s) is null, all parameters will be deleted. Users have to complete the activation process again.</li>
     * <li>If the list of user ID(s) is empty, all user specific parameters will be deleted. The application will keep some application
     * specific parameters.</li>
     * <li>If the list isn't null, some user specific data will be deleted. That depends of the given List.</li>
     * </ul>
     *
     * @param listOfUserIds Required user ID list or or null or empty list
     */
    void doDeactivate(String listOfUserIds);

    /**
     * Returns the complete application configuration data.<br/>
     *
     * @return the application configuration data.
     */
    byte[] getAppConfigParameterData();

    /**
     * Use this method to unblock the LocalPIN.<br/>
     * When calling this method, no other operation must be in progress.
     * See {@link #doPinUnblock(char[], char[])} instead.
     */
    @Deprecated
    void doPinUnblock(String puk, String newLocalPin);

    /**
     * Use this method to unblock the LocalPIN.<br/>
     * When calling this method, no other operation must be in progress.
     *
     * @param puk          the PUK associated with the CryptoStick
     * @param newLocalPin  the new LocalPIN
     */
    void doPinUnblock(char[] puk, char[] newLocalPin);

    /**
     * Use this method to set the local PIN during the transport PIN phase.<br/>
     * When calling this method, no other operation must be in progress.
     * See {@link #doTransportPin(char[], char[])} instead.
     */
    @Deprecated
    void doTransportPin(String transportPin, String newLocalPin);

    /**
     * Use this method to set the local PIN during the transport PIN phase.<br/>
     * When calling this method, no other operation must be in progress.
     *
     * @param transportPin the transport PIN associated with the CryptoStick
     * @param newLocalPin  the new LocalPIN
     */
    void doTransportPin(char[] transportPin, char[] newLocalPin);

    /**
     * Request to set a property.<br/>
     * First, select a {@link AstDeviceType}.
     */
    void doSetPropertyRequest(AstDeviceType target);

    /**
     * Set a key of type key/value pair.<br/>
     * You have to initialize a request with the {@link #doSetPropertyRequest(AstDeviceType)} method.
     *
     * @param type         the device type
     * @param key          the key to look for the data
     * @param value        the value to set
     * @param propertyType the property type
     * @param owner        the property owner
     * @param lifetime     the property lifetime
     * @param requestCode  the request code
     */
    void doSetProperty(AstDeviceType type, String key, byte[] value, AstPropertyType propertyType,
                                      AstPropertyOwner owner, int lifetime, int requestCode);

    /**
     * Request to get a property.<br/>
     * First, select a {@link AstDeviceType}.
     */
    void doGetPropertyRequest(AstDeviceType type);

    /**
     * Get a key of type key/value pair.
     *
     * @param type  the device type
     * @param key   the key to look for the data
     * @param owner the property owner
     */
    void doGetProperty(AstDeviceType type, String key, AstPropertyOwner owner);


    /**
     * The methods should be used to check an application's update.<br/>
     * For that purpose you have to implement the {@link AstUpdateListener} interface and register it here.<br/>
     * With {@link AstUpdate#doStartUpdate(AstDeviceType)} you start an application's update check.<br/>
     * With {@link AstUpdate#doOpenInfoUrl(AstDeviceType)} you can open the info URL without an update check.
     *
     * @param AstUpdateListener a callback method that responses all asynchronous methods
     * @return returns an interface to start an application's update
     */
    AstUpdate registerUpdate(AstUpdateListener AstUpdateListener);

    /**
     * Returns the currently loaded AST Channel implementation.<br/>
     * @return The AST Channel used to transfer data over the network.<br/>
     *         {@code null} if Core wasn't initialized.
     */

    AstChannel getAstChannel();

    /**
     * Detect HW devices connected with the AST SDK
     */
    void doDetectHwDevices();

    /**
     * Connect a specific HW device
     *
     * @param deviceId the deviceId
     */
    void doConnectHwDevice(String deviceId);

    /**
     * Disconnect currently connected HW device.
     */
    void doDisconnectHwDevice();

}
