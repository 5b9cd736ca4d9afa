/*
 * Runs the client side of a session that links an app's listener, a server side and either a
 * software (virtual) device or a hardware device, as a state machine held in `state`. Every
 * incoming protocol message goes through `process`, which first checks with `expectState` that the
 * current state allows it, then sends the next request and moves `state` on. Requests go to the
 * device through `sendMessage(this.device, …)` and to the server through `dispatchMessage`, and
 * listener events go out through `notifyListener`. Public methods called by the app also require a
 * particular state before they send anything. Two timers share this state: a server poll timer and
 * a device disconnect timer, and both run their tasks on their own `Timer` threads. A session runs
 * `start`, then for hardware the detect/connect, reset, properties, PIN-check, certificate and
 * login steps, and ends with `stop`, which puts the model back into `SESSION_DISCONNECTED`.
 */
package unnamed;

import android.util.Base64;

import com.selrira.midapp.ast.api.enums.AsmAlerts;
import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstMessageType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CallbackTask;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.CommKey;
import com.selrira.midapp.ast.sdk.comm.CommModule;
import com.selrira.midapp.ast.sdk.comm.DeviceSession;
import com.selrira.midapp.ast.sdk.comm.InterfaceNative;
import com.selrira.midapp.ast.sdk.comm.TaskReceiver;
import com.selrira.midapp.ast.sdk.comm.Task;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * `session`, `transport`, `cipher`, `logTag`, `newMessage`, `sendMessage`, `dispatchMessage`,
 * `handleMessage`, `notifyListener` and `release` are not declared here, so they come from
 * `SecureChannel`; this class adds the protocol state machine on top of them.
 */
public class MidentityModel
  extends SecureChannel
{
  // MAC key for the device channel
  private static final byte[] macKey = new byte[32];
  /**
   * Opaque bytes taken by `start` and sent unchanged as `CLIENT_RISKS` in the `START_DEVICE_HELLO`
   * request; `stop` sets them to null.
   */
  private byte[] clientRisks;
  private BidRequester bidRequester;
  /**
   * This flag and `directionRequested` work as a two-sided handshake: the server's
   * `GIVE_DIRECTION` sets `directionRequested` and `acknowledgeDirection` sets
   * `directionDeferred`. Whichever of the two arrives second calls `performDirection`, which
   * clears both flags.
   */
  private boolean directionDeferred;
  private boolean directionRequested;
  /**
   * Set only by the disconnect timer task. While it is true, a device `DISCONNECT` response skips
   * the state check and only marks the device disconnected, so the main state machine is left
   * where it was.
   */
  private boolean disconnectPending = false;
  /**
   * Taken from the `CONFIRMATION_TYPE` of the last transaction dialog.
   * `TRANSACTION_ACKNOWLEDGEMENT` reads it to choose between `HardwareTransactionEnd` and
   * `TransactionEnd`, then clears it.
   */
  private AstConfirmationType confirmationType;
  /**
   * Device link state as reported to the listener through `setDeviceConnectionState`. Disconnect
   * paths check it to decide whether a device `DISCONNECT` must be sent before the session reaches
   * `FINAL_STATE`.
   */
  private ConnectionState deviceConnection = ConnectionState.DISCONNECTED;
  private boolean interactive = true;
  private Timer disconnectTimer;
  /**
   * Exit command stored by `handleExit` while the server is connected; `performDirection` later
   * reads its `subSystem` and `errorCode` when the direction is `GIVE_DIRECTION_ALERT`.
   */
  private CommKey pendingEvent;
  /**
   * Set by `start` or by the hardware login call and read only when `START_DEVICE_HELLO` is built.
   * It is wiped right after that send and again in `stop`.
   */
  private SecureChars pin;
  private Timer pollTimer;
  /**
   * Result of the user's choice in `confirmTransaction` (OK, timeout or cancel). It is kept until
   * the server's `TRANSACTION_ACKNOWLEDGEMENT` and is then reported in `TransactionEnd` and
   * cleared.
   */
  private AstStatus transactionStatus;
  /**
   * Name of the property last requested. If it equals `"KS.DeviceName"`, a successful get or set
   * also pushes the name to the device through `setDeviceName`.
   */
  private String propertyName;
  /**
   * Value passed to the last `setProperty`. The `SET_PROPERTY` response does not carry the value,
   * so the device-name path decodes it from here.
   */
  private byte[] propertyValue;
  /**
   * Retry count last received from the device in `START_DEVICE_HELLO` or `PIN_DIALOG`, or passed
   * in by `start` or `onPinVerificationResult`. It is reported in every `LoginEnd` and in most
   * `PinRequiredEnd` events.
   */
  private int retryCounter;
  private ConnectionState sessionConnection = ConnectionState.DISCONNECTED;
  private MessageHandler device;
  /**
   * Seconds from the `TIMEOUT_VALUE` parameter of `GET_LOGIN_OTP`, used as both delay and period
   * of the poll timer. While it is 0, which is the initial value, `startPollTimer` schedules
   * nothing.
   */
  private int timeoutSeconds;
  /**
   * Update details from `start` or from an update status of `START_DEVICE_HELLO`. `notifyUpdate`
   * reports it and sets it back to null, so `GET_LOGIN_OTP` reports `UPDATE_AVAILABLE` only while
   * an update is still pending.
   */
  private UpdateInfo updateInfo;
  /**
   * Sent unchanged as the `TIMEOUT_VALUE` parameter of `START_DEVICE_HELLO`.
   */
  private int timeoutValue = 3;
  /**
   * Current protocol state. Nearly every handler and public method checks it through `expectState`
   * or `expectStates` before acting, and reassigns it once its request has been sent.
   */
  private ClientModelState state = ClientModelState.SESSION_DISCONNECTED;
  /**
   * Used only by the combined-mode disconnect timer logic at the top of `process`. It becomes
   * `CONNECTED` at the first device `GET_LOGIN_OTP` and goes back to `DISCONNECTED` only in
   * `stop`.
   */
  private ConnectionState hardwareConnection = ConnectionState.DISCONNECTED;
  /**
   * Supplies the value sent as `CLIENT_CHECKSUM` in `START_DEVICE_HELLO`, obtained through
   * `nb_8()`.
   */
  private final InterfaceNative nativeInterface = new InterfaceNative();
  
  /**
   * Passes `CommModule.CLIENT` and a null third argument to `SecureChannel`. The transport is then
   * chosen by device type: a virtual device gets a `NativeSsmsConnection` marked `CLIENT_SW`, and
   * a hardware device gets one marked `CLIENT_HW`. For any other type the constructor assigns no
   * transport of its own.
   */
  public MidentityModel(DeviceSession deviceSession, TaskReceiver sink)
    throws CommException
  {
    super(deviceSession, CommModule.CLIENT, null, sink);
    this.state = ClientModelState.SESSION_DISCONNECTED;
    if (deviceSession.getDeviceType() == AstDeviceType.VIRTUALDEVICE)
    {
      this.transport = new NativeSsmsConnection(deviceSession, this, ComponentType.CLIENT_SW);
      // Returns early so the virtual-device transport is not overwritten by the hardware check
      // below.
      return;
    }
    if (deviceSession.getDeviceType() == AstDeviceType.MIDENTITY) {
      this.transport = new NativeSsmsConnection(deviceSession, this, ComponentType.CLIENT_HW);
    }
  }
  
  /**
   * Entry point for every decoded message, from the device and from the server alike. Each case
   * first checks that the current state allows the command, then reads the TLV parameters it
   * needs, sends any follow-up and updates `state`. A parse failure or an unexpected command
   * status raises a `CommException` with a command-specific `ProtocolErrorCode`, and a command
   * with no case raises `ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND`.
   */
  @Override
  public final void process(ProtocolMessage message)
    throws CommException
  {
    // The command code decides the branch below; a code with no case here ends up in the `default`
    // branch and throws.
    MessageType commandType = MessageType.fromCode(message.getCommandCode());
    // In combined mode, device traffic (re)starts the device disconnect timer
    if ((this.session.getMode() == DeviceSession.ComponentScope.BOTH) && (commandType != MessageType.DISCONNECT) && (message.getSource() == Origin.DEVICE) && (this.session.getDeviceType() == AstDeviceType.MIDENTITY)) {
      // Once the hardware link counts as up, every further device message restarts the 120-second
      // window. Before that, only `GET_LOGIN_OTP` switches it on, so traffic during setup and the
      // handshake never arms the timer.
      if (this.hardwareConnection == ConnectionState.CONNECTED) {
        startDisconnectTimer();
      } else if (commandType == MessageType.GET_LOGIN_OTP) {
        this.hardwareConnection = ConnectionState.CONNECTED;
        NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(133).appendText(String.valueOf(this.hardwareConnection)).newLine();
        startDisconnectTimer();
      }
    }
    switch (commandType)
    {
    // The device acknowledges a reset. The cipher is reset before the properties exchange so MAC
    // state from earlier traffic is not carried into the new device session. Any status other than
    // OK aborts the setup.
    case DEVICE_RESET: 
      expectState(ClientModelState.HARDWARE_DEVICE_RESET);
      if (message.getCommandStatus() == ResultCode.OK)
      {
        this.cipher.reset();
        this.state = ClientModelState.HARDWARE_EXCHANGE_PROPERTIES;
        message = newMessage(MessageType.EXCHANGE_PROPERTIES, authMode());
        message.setDirection(MessageDirection.REQUEST);
        message.setSource(Origin.CLIENT);
        message.setDestination(Origin.DEVICE);
        // Sends this client's own device capability payload; the device answers with its
        // capabilities in `EXCHANGE_PROPERTIES`.
        message.addParam(ParameterId.CAPABILITIES, ResponseValidator.buildAstDevicePayload());
        sendMessage(this.device, message);
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_COMMAND_NOT_YET_IMPLEMENTED.code);
      }
      break;
    // Unwraps an embedded device response returned through the server and feeds it back into
    // `handleMessage` as its own message. A non-OK status or a missing `EMBEDDED_RESPONSE` throws.
    case PROXY_DEVICE: 
      expectState(ClientModelState.SET_GET_PROPERTY);
      byte[] embeddedResponse;
      if (message.getCommandStatus() == ResultCode.OK) {
        try
        {
          Iterator params = message.getParams().iterator();
          embeddedResponse = TlvUtil.findBytes(ParameterId.EMBEDDED_RESPONSE, params);
        }
        catch (MessageCodec.ProtocolException e)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_PROXY_DEVICE.code);
        }
      } else {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_PROXY_DEVICE.code);
      }
      handleMessage(embeddedResponse);
      break;
    // Valid (reason, state) pairs: OK or `REGISTER_APP` while `SESSION_CONNECTING` start a fresh
    // activation and move to `HARDWARE_BEGIN_ACTIVATION`. `PREVIOUS_CREDENTIALS_WRONG` or
    // `MISMATCHED_USER` while `HARDWARE_ACTIVATION_PENDING` report the failure and move to
    // `HARDWARE_ACTIVATION_FAILED`, from which `activate` may be called again. Any other pairing
    // throws.
    case ACTIVATIONCODE_DIALOG: 
      expectState(ClientModelState.SESSION_CONNECTING, ClientModelState.HARDWARE_ACTIVATION_PENDING);
      ResultCode resultCode = message.getCommandStatus();
      if (resultCode == ResultCode.OK)
      {
        int dialogReason;
        try
        {
          Iterator params = message.getParams().iterator();
          dialogReason = TlvUtil.findInt(ParameterId.ACTIVATION_DIALOG_REASON, params);
        }
        catch (MessageCodec.ProtocolException e)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_PIN_DIALOG.code);
        }
        if ((dialogReason == ActivationDialogReason.OK.getCode()) && (this.state == ClientModelState.SESSION_CONNECTING))
        {
          // Clears the device name on the device, then closes the login with
          // `ACTIVATE_CERTIFICATE` using a six-byte array and an empty user id, since no OTP
          // exists at this point.
          setDeviceName(null);
          notifyLoginEnd(AstStatus.ACTIVATE_CERTIFICATE, new byte[6], "");
          notifyActivationBegin();
          this.state = ClientModelState.HARDWARE_BEGIN_ACTIVATION;
        }
        else if ((dialogReason == ActivationDialogReason.REGISTER_APP.getCode()) && (this.state == ClientModelState.SESSION_CONNECTING))
        {
          setDeviceName(null);
          notifyLoginEnd(AstStatus.REGISTER_APP, new byte[6], "");
          notifyActivationBegin();
          this.state = ClientModelState.HARDWARE_BEGIN_ACTIVATION;
        }
        else if ((dialogReason == ActivationDialogReason.PREVIOUS_CREDENTIALS_WRONG.getCode()) && (this.state == ClientModelState.HARDWARE_ACTIVATION_PENDING))
        {
          notifyActivationStatus(AstStatus.WRONG_CREDENTIALS);
          notifyActivationBegin();
          this.state = ClientModelState.HARDWARE_ACTIVATION_FAILED;
        }
        else if ((dialogReason == ActivationDialogReason.MISMATCHED_USER.getCode()) && (this.state == ClientModelState.HARDWARE_ACTIVATION_PENDING))
        {
          notifyActivationStatus(AstStatus.MISMATCHED_USER);
          notifyActivationBegin();
          this.state = ClientModelState.HARDWARE_ACTIVATION_FAILED;
        }
        else
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_ACTIVATIONCODE_DIALOG_REASON.code);
        }
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_ACTIVATIONCODE_DIALOG.code);
      }
      break;
    // The certificate chain is loaded in two links. After the first CA link succeeds, the state
    // moves to `..._CA_ASM` and the second link from `getCertificateSsmsCaAsm` is sent. When that
    // second link succeeds, `GET_CERTIFICATE` is requested.
    case LOAD_CERTIFICATE_CHAIN_LINK: 
      expectState(ClientModelState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA, ClientModelState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA_ASM);
      int errorCode;
      int subSystem;
      if (message.getCommandStatus() == ResultCode.OK) {
        if (this.state == ClientModelState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA)
        {
          this.state = ClientModelState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA_ASM;
          sendCertificateChainLink(this.session.getConfig().getCertificateSsmsCaAsm());
        }
        else
        {
          this.state = ClientModelState.HARDWARE_GET_CERTIFICATE;
          message = newMessage(MessageType.GET_CERTIFICATE, authMode());
          message.setDirection(MessageDirection.REQUEST);
          message.setSource(Origin.CLIENT);
          message.setDestination(Origin.DEVICE);
          sendMessage(this.device, message);
        }
      }
      else
      {
        try
        {
          Iterator params = message.getParams().iterator();
          errorCode = TlvUtil.findInt(ParameterId.ALERT_ERROR_CODE, params);
          subSystem = TlvUtil.findInt(ParameterId.ALERT_SUB_SYSTEM, params);
        }
        catch (MessageCodec.ProtocolException e)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_LOAD_CERTIFICATE_CHAIN_LINK.code);
        }
        // Passes the device's own alert codes on, with `subSystem` as the exception's `code` and
        // `errorCode` as its `detail`; `notifyError` and `sendAlert` read them in that same
        // pairing.
        throw new CommException(subSystem, errorCode);
      }
      break;
    // Both OK and `NO_CERTIFICATE_FOUND` continue to `HARDWARE_AWAIT_DO_LOGIN`, and `LoginBegin`
    // is sent in both cases. `CertificateAction` follows only when a certificate was actually
    // returned.
    case GET_CERTIFICATE: 
      expectState(ClientModelState.HARDWARE_GET_CERTIFICATE);
      ResultCode certificateResult = message.getCommandStatus();
      if ((certificateResult != ResultCode.OK) && (certificateResult != ResultCode.NO_CERTIFICATE_FOUND)) {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_GET_CERTIFICATE.code);
      }
      byte[] certificate = null;
      if (certificateResult == ResultCode.OK) {
        try
        {
          Iterator params = message.getParams().iterator();
          certificate = TlvUtil.findBytes(ParameterId.CERTIFICATE, params);
        }
        catch (MessageCodec.ProtocolException e)
        {
          NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(157).appendThrowable(e).newLine();
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_GET_CERTIFICATE.code);
        }
      }
      this.state = ClientModelState.HARDWARE_AWAIT_DO_LOGIN;
      notifyListener(new LoginBegin());
      if (certificateResult == ResultCode.OK) {
        notifyListener(new CertificateAction(certificate));
      } else {
        NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(158).newLine();
      }
      break;
    // `ALERT` and `RESET` are handled the same way, with no state check, because an alert may
    // arrive in any state.
    case ALERT: 
      handleAlert(message);
      break;
    case RESET: 
      handleAlert(message);
      break;
    // Each poll reply triggers the next poll after a one-second sleep on the processing thread.
    // The loop ends only when a reply arrives in `DISCONNECT_SSMS`. An interrupt during the sleep
    // is logged and the poll is still sent.
    case POLL: 
      expectState(ClientModelState.POLL_TRANSACTION, ClientModelState.POLL_DISPLAY_MESSAGE, ClientModelState.DISCONNECT_SSMS, ClientModelState.SHUTTING_DOWN);
      if (this.state != ClientModelState.DISCONNECT_SSMS)
      {
        try
        {
          Thread.sleep(1000L);
        }
        catch (InterruptedException e)
        {
          NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(137).newLine();
        }
        sendPoll();
      }
      break;
    // The device's answer to the properties request. `DEVICE_TYPE` is parsed only to confirm the
    // message is well formed; its value is discarded.
    case EXCHANGE_PROPERTIES: 
      expectState(ClientModelState.HARDWARE_EXCHANGE_PROPERTIES);
      if (message.getCommandStatus() == ResultCode.OK)
      {
        byte[] deviceCapabilities;
        try
        {
          Iterator params = message.getParams().iterator();
          TlvUtil.findInt(ParameterId.DEVICE_TYPE, params);
          deviceCapabilities = TlvUtil.findBytes(ParameterId.CAPABILITIES, params);
        }
        catch (MessageCodec.ProtocolException e)
        {
          NativeLogger.LOG.appendWithThread(this.logTag).appendText(ProtocolErrorCode.ERROR_TLV_PARSER_EXCHANGE_PROPERTIES.toString()).appendThrowable(e).newLine();
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_EXCHANGE_PROPERTIES.code);
        }
        // Only capabilities accepted by `ResponseValidator` mark the device connected. The
        // information request always asks for serial number and hardware version, and for the
        // device name only when it is enabled on the session. The device replies through
        // `onDeviceInformation`.
        if (ResponseValidator.isAstDeviceValid(deviceCapabilities))
        {
          setDeviceConnectionState(AstConnectionState.CONNECTED);
          this.state = ClientModelState.HARDWARE_GET_DEVICE_INFORMATION;
          ArrayList informationKeys = new ArrayList();
          if (this.session.isDeviceNameEnabled()) {
            informationKeys.add(AstInformationKey.LOCAL_KS_DEVICE_NAME);
          }
          informationKeys.add(AstInformationKey.DEVICE_SERIAL_NUMBER);
          informationKeys.add(AstInformationKey.DEVICE_HARDWARE_VERSION);
          sendToDevice(new InformationKeysCommand(informationKeys));
        }
        else
        {
          NativeLogger.LOG.appendWithThread(this.logTag).appendText(ProtocolErrorCode.ERROR_EXCHANGE_PROPERTIES_INCONSISTENT_CAPABILITIES.toString()).newLine();
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_EXCHANGE_PROPERTIES_INCONSISTENT_CAPABILITIES.code);
        }
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_EXCHANGE_PROPERTIES.code);
      }
      break;
    // The server's answer to `sendExchangeCapabilities`, reached from `start` for a virtual device
    // and from the hardware login call otherwise. A virtual device is already marked connected by
    // `start`, so only the hardware path reports the server connection here, and only once.
    case EXCHANGE_CAPABILITIES: 
      expectState(ClientModelState.EXCHANGE_CAPABILITIES);
      byte[] capabilities;
      if (message.getCommandStatus() == ResultCode.OK) {
        try
        {
          Iterator params = message.getParams().iterator();
          capabilities = TlvUtil.findBytes(ParameterId.CAPABILITIES, params);
        }
        catch (MessageCodec.ProtocolException e)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_EXCHANGE_CAPABILITIES.code);
        }
      } else {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_EXCHANGE_CAPABILITIES.code);
      }
      if (ResponseValidator.isAstValid(capabilities))
      {
        if ((this.session.getDeviceType() == AstDeviceType.MIDENTITY) && (this.sessionConnection != ConnectionState.CONNECTED)) {
          setServerConnectionState(AstConnectionState.CONNECTED);
        }
        // The hello carries everything the device needs to authenticate the user: locale, client
        // and OS identity, checksum, the stored PIN and the client risks. `SHORT_OTP` is always
        // false.
        this.state = ClientModelState.SESSION_CONNECTING;
        message = newMessage(MessageType.START_DEVICE_HELLO, authMode());
        message.setDirection(MessageDirection.REQUEST);
        message.setSource(Origin.CLIENT);
        message.setDestination(Origin.DEVICE);
        message.addParam(ParameterId.TIMEOUT_VALUE, Integer.valueOf(this.timeoutValue));
        message.addParam(ParameterId.LOCALE, this.session.getLocale());
        message.addParam(ParameterId.SHORT_OTP, Boolean.valueOf(false));
        message.addParam(ParameterId.CLIENT_TYPE, Integer.valueOf(this.session.getPlatform().getCode()));
        message.addParam(ParameterId.CLIENT_VERSION, this.session.getAppVersion());
        message.addParam(ParameterId.CLIENT_CHECKSUM, this.nativeInterface.nb_8());
        message.addParam(ParameterId.PIN, SecureChars.charsOf(this.pin));
        message.addParam(ParameterId.CLIENT_OS_VERSION, this.session.getOsVersion());
        message.addParam(ParameterId.CLIENT_DEVICE, this.session.getDeviceName());
        message.addParam(ParameterId.CLIENT_RISKS, this.clientRisks);
        message.addParam(ParameterId.APP_NAME, this.session.getAppName());
        sendMessage(this.device, message);
        // The PIN is wiped as soon as the hello has been handed to `sendMessage`; later hellos
        // need a new PIN from the login call.
        SecureChars.wipe(this.pin);
      }
      else
      {
        NativeLogger.LOG.appendWithThread(this.logTag).appendText(ProtocolErrorCode.ERROR_EXCHANGE_CAPABILITIES_INCONSISTENT_CAPABILITIES.toString() + CommonUtils.toHex(capabilities)).newLine();
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_EXCHANGE_CAPABILITIES_INCONSISTENT_CAPABILITIES.code);
      }
      break;
    // `expectState` is checked twice: the outer check allows both connecting and
    // activation-pending, while the OK and `UPDATE_AVAILABLE` branches also require
    // `SESSION_CONNECTING`. So only the first hello after login can lead to an OTP request.
    case START_DEVICE_HELLO: 
      expectState(ClientModelState.SESSION_CONNECTING, ClientModelState.HARDWARE_ACTIVATION_PENDING);
      resultCode = message.getCommandStatus();
      switch (resultCode)
      {
      case OK: 
        expectState(ClientModelState.SESSION_CONNECTING);
        requestLoginOtp();
        this.state = ClientModelState.AWAITING_LOGIN_OTP;
        break;
      // Registration and activation end the session in two steps. The device is disconnected
      // first, and its response resets the cipher and disconnects the server. The server's
      // response then reinitialises the cipher and restarts login with `ActivationEnd` and
      // `LoginBegin`.
      case APP_REGISTERED: 
        this.state = ClientModelState.DISCONNECT_DEVICE_REGISTRATION;
        sendDeviceDisconnect();
        break;
      case ACTIVATION_SUCCESSFUL: 
        this.state = ClientModelState.DISCONNECT_DEVICE_ACTIVATION;
        sendDeviceDisconnect();
        break;
      // A wrong PIN stores the new retry counter, reports `INVALID_PIN` through `LoginEnd` and
      // returns to `HARDWARE_AWAIT_DO_LOGIN`, where login can be tried again with another PIN.
      case INVALID_PIN: 
        try
        {
          Iterator params = message.getParams().iterator();
          this.retryCounter = TlvUtil.findInt(ParameterId.RETRY_COUNTER, params);
        }
        catch (MessageCodec.ProtocolException e)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_START_DEVICE_HELLO.code);
        }
        notifyLoginEnd(AstStatus.INVALID_PIN, new byte[6], "");
        this.state = ClientModelState.HARDWARE_AWAIT_DO_LOGIN;
        break;
      case ACTIVATION_CODE_EXPIRED: 
        notifyActivationStatus(AstStatus.ACTIVATION_CODE_EXPIRED);
        notifyActivationBegin();
        this.state = ClientModelState.HARDWARE_ACTIVATION_FAILED;
        break;
      // A mandatory update is reported as a login end followed by `UpdateInformationAvailable`,
      // and then the device is disconnected. An optional update (next case) is only recorded and
      // login continues.
      case UPDATE_NECESSARY: 
        try
        {
          Iterator params = message.getParams().iterator();
          String downloadUrl = TlvUtil.findString(ParameterId.DOWNLOAD_URL, params);
          int updateType = TlvUtil.findInt(ParameterId.UPDATE_TYPE, params);
          String infoUrl = TlvUtil.findString(ParameterId.INFO_URL, params);
          this.updateInfo = new UpdateInfo(AstStatus.UPDATE_NECESSARY, downloadUrl, infoUrl, UpdateUtils.toUpdateType(updateType));
        }
        catch (MessageCodec.ProtocolException e)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_START_DEVICE_HELLO.code);
        }
        notifyLoginEnd(AstStatus.UPDATE_NECESSARY, new byte[6], "");
        notifyUpdate();
        this.state = ClientModelState.DISCONNECT_DEVICE;
        sendDeviceDisconnect();
        break;
      case UPDATE_AVAILABLE: 
        expectState(ClientModelState.SESSION_CONNECTING);
        try
        {
          Iterator params = message.getParams().iterator();
          String downloadUrl = TlvUtil.findString(ParameterId.DOWNLOAD_URL, params);
          int updateType = TlvUtil.findInt(ParameterId.UPDATE_TYPE, params);
          int expiresInSeconds = TlvUtil.findInt(ParameterId.EXPIRED_IN_SECONDS, params);
          String infoUrl = TlvUtil.findString(ParameterId.INFO_URL, params);
          this.updateInfo = new UpdateInfo(AstStatus.UPDATE_AVAILABLE, downloadUrl, infoUrl, UpdateUtils.toUpdateType(updateType), Integer.valueOf(expiresInSeconds));
        }
        catch (MessageCodec.ProtocolException e)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_START_DEVICE_HELLO.code);
        }
        requestLoginOtp();
        this.state = ClientModelState.AWAITING_LOGIN_OTP;
        break;
      default: 
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_START_DEVICE_HELLO.code);
      }
      break;
    // `TIMEOUT_VALUE` from this reply becomes the poll period. Login ends with the OTP and user
    // id, then the server is told the client is idle and the session settles into `CLIENT_IDLE`.
    case GET_LOGIN_OTP: 
      expectState(ClientModelState.AWAITING_LOGIN_OTP);
      if (message.getCommandStatus() == ResultCode.OK)
      {
        String userId;
        byte[] loginOtp;
        try
        {
          Iterator params = message.getParams().iterator();
          userId = TlvUtil.findString(ParameterId.USER_ID, params);
          this.timeoutSeconds = TlvUtil.findInt(ParameterId.TIMEOUT_VALUE, params);
          loginOtp = TlvUtil.findBytes(ParameterId.LOGIN_OTP, params);
        }
        catch (MessageCodec.ProtocolException e)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_GET_LOGIN_OTP.code);
        }
        if (this.updateInfo == null)
        {
          notifyLoginEnd(AstStatus.OK, loginOtp, userId);
        }
        else
        {
          notifyLoginEnd(AstStatus.UPDATE_AVAILABLE, loginOtp, userId);
          notifyUpdate();
        }
        sendClientIdle();
        this.state = ClientModelState.CLIENT_IDLE;
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_GET_LOGIN_OTP.code);
      }
      break;
    // The device has finished showing a message on its own display, which ends the poll loop
    // started in `DISPLAY_MESSAGE_DIALOG`. The model goes idle, tells the listener, and sends back
    // a response-direction acknowledgement.
    case DISPLAY_MESSAGE_ACKNOWLEDGEMENT: 
      expectState(ClientModelState.POLL_DISPLAY_MESSAGE);
      this.state = ClientModelState.CLIENT_IDLE;
      notifyListener(new HardwareDisplayEnd());
      message = newMessage(MessageType.DISPLAY_MESSAGE_ACKNOWLEDGEMENT, authMode());
      message.setDirection(MessageDirection.RESPONSE);
      message.setSource(Origin.CLIENT);
      message.setDestination(Origin.DEVICE);
      sendMessage(this.device, message);
      break;
    // A server `DISCONNECT` request means the server closed the session, and only the connection
    // state is changed. A server response continues a disconnect this client started; the
    // registration and activation variants return to login, and all others disconnect the device
    // or finish.
    case DISCONNECT: 
      if (message.getSource() == Origin.SSMS)
      {
        if (message.getDirection() == MessageDirection.REQUEST)
        {
          setServerConnectionState(AstConnectionState.DISCONNECTED);
        }
        else
        {
          switch (this.state)
          {
          case DISCONNECT_SSMS_REGISTRATION: 
            this.state = ClientModelState.HARDWARE_AWAIT_DO_LOGIN;
            this.cipher.reinitialize();
            notifyListener(new ActivationEnd(AstStatus.APP_REGISTERED));
            notifyListener(new LoginBegin());
            break;
          case DISCONNECT_SSMS_ACTIVATION: 
            this.state = ClientModelState.HARDWARE_AWAIT_DO_LOGIN;
            this.cipher.reinitialize();
            notifyListener(new ActivationEnd(AstStatus.OK));
            notifyListener(new LoginBegin());
            break;
          default: 
            setServerConnectionState(AstConnectionState.DISCONNECTED);
            if (this.deviceConnection == ConnectionState.CONNECTED)
            {
              this.state = ClientModelState.DISCONNECT_DEVICE;
              sendDeviceDisconnect();
            }
            else
            {
              this.state = ClientModelState.FINAL_STATE;
              notifyFinalState();
            }
            break;
          }
        }
      }
      else if (message.getSource() == Origin.DEVICE)
      {
        // The state check is skipped while a timer-driven disconnect is outstanding, because that
        // disconnect can be sent from any state.
        if (!this.disconnectPending) {
          expectState(ClientModelState.DISCONNECT_DEVICE, ClientModelState.DISCONNECT_DEVICE_ACTIVATION, ClientModelState.DISCONNECT_DEVICE_REGISTRATION);
        }
        if (message.getDirection() == MessageDirection.RESPONSE)
        {
          // A timer-driven disconnect only marks the device disconnected and returns without
          // touching `state`, so the session can go on with the server.
          if (this.disconnectPending)
          {
            this.disconnectPending = false;
            setDeviceConnectionState(AstConnectionState.DISCONNECTED);
            return;
          }
          switch (this.state)
          {
          case DISCONNECT_DEVICE_REGISTRATION: 
            this.cipher.reset();
            this.state = ClientModelState.DISCONNECT_SSMS_REGISTRATION;
            sendServerDisconnect();
            break;
          case DISCONNECT_DEVICE_ACTIVATION: 
            this.cipher.reset();
            this.state = ClientModelState.DISCONNECT_SSMS_ACTIVATION;
            sendServerDisconnect();
            break;
          default: 
            setDeviceConnectionState(AstConnectionState.DISCONNECTED);
            this.state = ClientModelState.FINAL_STATE;
            notifyFinalState();
            break;
          }
        }
        else
        {
          // The device is expected only to answer disconnects, not to start them.
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_MODE_DISCONNECT.getCode());
        }
      }
      break;
    // Shared by two flows: `changePin` (state `CHANGING_PIN`) and `unblockPin` (the two
    // `..._UNBLOCK_PERFORM...` states). Only OK, `INVALID_PIN` and `INVALID_NEW_PIN_FORMAT` carry
    // a `RETRY_COUNTER`; every other status throws before the flow is decided.
    case CHANGE_PIN: 
      expectState(ClientModelState.CHANGING_PIN, ClientModelState.HARDWARE_UNBLOCK_PERFORM, ClientModelState.HARDWARE_UNBLOCK_PERFORM_IN_LOGIN);
      resultCode = message.getCommandStatus();
      int retryCount;
      if ((resultCode == ResultCode.OK) || (resultCode == ResultCode.INVALID_PIN) || (resultCode == ResultCode.INVALID_NEW_PIN_FORMAT)) {
        try
        {
          Iterator params = message.getParams().iterator();
          retryCount = TlvUtil.findInt(ParameterId.RETRY_COUNTER, params);
        }
        catch (MessageCodec.ProtocolException e)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_CHANGE_PIN.code);
        }
      } else {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_CHANGE_PIN.code);
      }
      if (this.state == ClientModelState.CHANGING_PIN)
      {
        this.state = ClientModelState.CLIENT_IDLE;
        notifyChangePinResult(resultCode, retryCount);
        sendClientIdle();
        return;
      }
      // In the unblock flow the device checks the PUK, so its `INVALID_PIN` status is reported to
      // the listener as `INVALID_PUK`.
      AstStatus unblockStatus;
      switch (resultCode)
      {
      case OK: 
        unblockStatus = AstStatus.OK;
        break;
      case INVALID_PIN: 
        unblockStatus = AstStatus.INVALID_PUK;
        break;
      case INVALID_NEW_PIN_FORMAT: 
        unblockStatus = AstStatus.INVALID_NEW_PIN_FORMAT;
        break;
      default: 
        unblockStatus = AstStatus.INTERNAL_ERROR;
      }
      // An unblock started during login returns to `HARDWARE_AWAIT_DO_LOGIN` whatever the outcome.
      // An unblock during setup continues with the certificate chain on success and otherwise
      // waits for another `unblockPin` call.
      if (this.state == ClientModelState.HARDWARE_UNBLOCK_PERFORM_IN_LOGIN)
      {
        this.state = ClientModelState.HARDWARE_AWAIT_DO_LOGIN;
      }
      else if (unblockStatus == AstStatus.OK)
      {
        this.state = ClientModelState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA;
        sendCertificateChainLink(this.session.getConfig().getCertificateSsmsCa());
      }
      else
      {
        this.state = ClientModelState.HARDWARE_UNBLOCK_BEGIN;
      }
      notifyListener(new PinUnblockEnd(unblockStatus, retryCount));
      break;
    // The server acknowledges a transaction step, and the client answers without a device auth
    // mode because the reply goes to the server. If a transaction was waiting for confirmation,
    // its end event is sent first; in either transaction state `TransactionBlockEnd` then closes
    // the block opened by `notifyProgress`. Every OK path ends in `CLIENT_IDLE`.
    case TRANSACTION_ACKNOWLEDGEMENT: 
      expectStates(ClientModelState.giveDirectionStates, ClientModelState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG, ClientModelState.CLIENT_IDLE, ClientModelState.AWAITING_CONFIRMED_TRANSACTION);
      if (message.getCommandStatus() == ResultCode.OK)
      {
        if (this.state.isGiveDirectionState())
        {
          notifyFinish();
          this.state = ClientModelState.CLIENT_IDLE;
        }
        message = newMessage(MessageType.TRANSACTION_ACKNOWLEDGEMENT);
        message.setDirection(MessageDirection.RESPONSE);
        message.setSource(Origin.CLIENT);
        message.setDestination(Origin.SSMS);
        dispatchMessage(message);
        if (this.state == ClientModelState.AWAITING_CONFIRMED_TRANSACTION)
        {
          if (this.confirmationType == AstConfirmationType.HARDWARE_CONFIRMATION)
          {
            notifyListener(new HardwareTransactionEnd());
          }
          else
          {
            notifyListener(new TransactionEnd(this.transactionStatus));
          }
          this.confirmationType = null;
          this.transactionStatus = null;
        }
        if ((this.state == ClientModelState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG) || (this.state == ClientModelState.AWAITING_CONFIRMED_TRANSACTION)) {
          notifyListener(new TransactionBlockEnd());
        }
        this.state = ClientModelState.CLIENT_IDLE;
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_TRANSACTION_ACKNOWLEDGEMENT.code);
      }
      break;
    // Unlike the other dialog cases, the command status is not checked here. A pending direction
    // is ended with `FinishAction`, because the server has started something else.
    case DISPLAY_MESSAGE_DIALOG: 
      expectStates(ClientModelState.giveDirectionStates, ClientModelState.CLIENT_IDLE);
      if (this.state.isGiveDirectionState()) {
        notifyFinish();
      }
      String text;
      Severity severity;
      try
      {
        Iterator params = message.getParams().iterator();
        text = TlvUtil.findString(ParameterId.DISPLAY_MESSAGE, params);
        int severityCode = TlvUtil.findInt(ParameterId.MESSAGE_TYPE, params);
        severity = Severity.fromCode(severityCode);
      }
      catch (MessageCodec.ProtocolException e)
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_DISPLAY_MESSAGE_DIALOG.code);
      }
      AstMessageType messageType;
      if (severity == Severity.DISPLAYED_ON_HARDWARE) {
        messageType = AstMessageType.DISPLAYED_ON_HARDWARE;
      } else if (severity == Severity.ERROR) {
        messageType = AstMessageType.ERROR;
      } else if (severity == Severity.INFORMATION) {
        messageType = AstMessageType.INFO;
      } else if (severity == Severity.WARNING) {
        messageType = AstMessageType.WARNING;
      } else {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_DISPLAY_MESSAGE_DIALOG_UNKNOWN_TYPE.code);
      }
      // A message shown on the device's own display starts a poll loop that ends with
      // `DISPLAY_MESSAGE_ACKNOWLEDGEMENT`. Any other severity is shown by the listener and
      // acknowledged to the device at once.
      if (severity == Severity.DISPLAYED_ON_HARDWARE)
      {
        this.state = ClientModelState.POLL_DISPLAY_MESSAGE;
        notifyListener(new HardwareDisplayBegin());
        sendPoll();
      }
      else
      {
        this.state = ClientModelState.CLIENT_IDLE;
        notifyListener(new DisplayMessage(text, messageType));
        message = newMessage(MessageType.DISPLAY_MESSAGE_DIALOG, authMode());
        message.setDirection(MessageDirection.RESPONSE);
        message.setSource(Origin.CLIENT);
        message.setDestination(Origin.DEVICE);
        sendMessage(this.device, message);
      }
      break;
    // Allowed while idle or during direction, after a PIN was rejected or cancelled
    // (`AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG`), and after a PIN was sent (`VERIFYING_PIN`).
    // In the last case, the arrival of the transaction text means the PIN was accepted, so
    // `PinRequiredEnd` with OK and a retry count of 0 is sent first.
    case DISPLAY_TRANSACTION_DIALOG: 
      expectStates(ClientModelState.giveDirectionStates, ClientModelState.CLIENT_IDLE, ClientModelState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG, ClientModelState.VERIFYING_PIN);
      if (message.getCommandStatus() == ResultCode.OK)
      {
        if (this.state.isGiveDirectionState())
        {
          notifyFinish();
          this.state = ClientModelState.CLIENT_IDLE;
        }
        if (this.state == ClientModelState.VERIFYING_PIN) {
          notifyPinStatus(AstStatus.OK, 0);
        }
        String transactionText;
        int timeout;
        int confirmationMode;
        try
        {
          Iterator params = message.getParams().iterator();
          transactionText = TlvUtil.findString(ParameterId.DISPLAY_MESSAGE, params);
          timeout = TlvUtil.findInt(ParameterId.TIMEOUT_VALUE, params);
          confirmationMode = TlvUtil.findInt(ParameterId.CONFIRMATION_TYPE, params);
        }
        catch (MessageCodec.ProtocolException e)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_DISPLAY_TRANSACTION_DIALOG.code);
        }
        // Confirmation codes map one to one, except that any unrecognised code falls through to
        // `SPLIT_CONFIRMATION` instead of throwing.
        if (confirmationMode == ConfirmationMode.FULL_CONFIRMATION.getCode()) {
          this.confirmationType = AstConfirmationType.CONFIRMATION_REQUIRED;
        } else if (confirmationMode == ConfirmationMode.NO_CONFIRMATION.getCode()) {
          this.confirmationType = AstConfirmationType.NO_CONFIRMATION;
        } else if (confirmationMode == ConfirmationMode.HARDWARE_CONFIRMATION.getCode()) {
          this.confirmationType = AstConfirmationType.HARDWARE_CONFIRMATION;
        } else {
          this.confirmationType = AstConfirmationType.SPLIT_CONFIRMATION;
        }
        // A new `TransactionBlockBegin` is sent only when no transaction block is already open;
        // after a PIN step the block was opened by the earlier `PIN_DIALOG`.
        if ((this.state != ClientModelState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG) && (this.state != ClientModelState.VERIFYING_PIN)) {
          notifyProgress(timeout);
        }
        // Hardware confirmation happens on the device, so the model polls and waits for
        // `onTransactionPolled`. Otherwise the listener shows the text and the model waits for
        // `confirmTransaction`.
        if (this.confirmationType == AstConfirmationType.HARDWARE_CONFIRMATION)
        {
          notifyListener(new HardwareTransactionBegin());
          sendPoll();
          this.state = ClientModelState.POLL_TRANSACTION;
        }
        else
        {
          notifyListener(new TransactionBegin(transactionText, this.confirmationType));
          this.state = ClientModelState.REQUESTING_TRANSACTION_DIALOG;
        }
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_DISPLAY_TRANSACTION_DIALOG.code);
      }
      break;
    // The device asks for a PIN. While idle, reason 1 opens a transaction block and asks the
    // listener for a PIN, reason 2 reports a wrong PIN, and any other reason notifies nothing.
    // While `VERIFYING_PIN`, the request itself means the PIN just sent was wrong. Every OK path
    // ends in `REQUESTING_PIN` waiting for `confirmPin`.
    case PIN_DIALOG: 
      expectStates(ClientModelState.giveDirectionStates, ClientModelState.CLIENT_IDLE, ClientModelState.VERIFYING_PIN);
      if (message.getCommandStatus() == ResultCode.OK)
      {
        if (this.state.isGiveDirectionState())
        {
          notifyFinish();
          this.state = ClientModelState.CLIENT_IDLE;
        }
        int timeout;
        int pinDialogReason;
        try
        {
          Iterator params = message.getParams().iterator();
          this.retryCounter = TlvUtil.findInt(ParameterId.RETRY_COUNTER, params);
          timeout = TlvUtil.findInt(ParameterId.TIMEOUT_VALUE, params);
          pinDialogReason = TlvUtil.findInt(ParameterId.PIN_DIALOG_REASON, params);
        }
        catch (MessageCodec.ProtocolException e)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_PIN_DIALOG.code);
        }
        if (this.state == ClientModelState.CLIENT_IDLE) {
          switch (pinDialogReason)
          {
          case 1: 
            notifyProgress(timeout);
            notifyListener(new PinRequiredBegin(this.session.getDeviceType(), AstPinReason.TRANSACTION));
            break;
          case 2: 
            notifyPinStatus(AstStatus.INVALID_PIN, this.retryCounter);
            break;
          }
        } else if (this.state == ClientModelState.VERIFYING_PIN) {
          notifyPinStatus(AstStatus.INVALID_PIN, this.retryCounter);
        }
        this.state = ClientModelState.REQUESTING_PIN;
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_PIN_DIALOG.code);
      }
      break;
    // No state check, because the server can ask for direction at any time. During a direction
    // state, the direction runs at once if the app already acknowledged it, otherwise the request
    // is recorded for `acknowledgeDirection`. Outside any operation, the client only reports that
    // it is idle.
    case GIVE_DIRECTION: 
      if (message.getCommandStatus() == ResultCode.OK)
      {
        if (this.state.isGiveDirectionState())
        {
          if (this.directionDeferred) {
            performDirection();
          } else {
            this.directionRequested = true;
          }
        }
        else if (!this.state.isInOperation()) {
          sendClientIdle();
        }
      }
      else {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_GIVE_DIRECTION.code);
      }
      break;
    case GET_PROPERTY: 
      expectState(ClientModelState.SET_GET_PROPERTY);
      // These four statuses are answers the listener can handle. Any non-OK one ends the request
      // with `GetPropertyEnd` carrying null value and type, and returns to idle.
      if ((message.getCommandStatus() == ResultCode.OK) || (message.getCommandStatus() == ResultCode.TEXT_TOO_LONG) || (message.getCommandStatus() == ResultCode.INVALID_KEY_LENGTH) || (message.getCommandStatus() == ResultCode.PROPERTY_NOT_EXISTS))
      {
        AstStatus status = null;
        if (message.getCommandStatus() == ResultCode.OK) {
          status = AstStatus.OK;
        } else if (message.getCommandStatus() == ResultCode.TEXT_TOO_LONG) {
          status = AstStatus.TEXT_TOO_LONG;
        } else if (message.getCommandStatus() == ResultCode.INVALID_KEY_LENGTH) {
          status = AstStatus.INVALID_KEY_LENGTH;
        } else if (message.getCommandStatus() == ResultCode.PROPERTY_NOT_EXISTS) {
          status = AstStatus.PROPERTY_NOT_EXISTS;
        }
        if (status != AstStatus.OK)
        {
          notifyListener(new GetPropertyEnd(status, null, null, 0));
          this.state = ClientModelState.CLIENT_IDLE;
          sendClientIdle();
        }
        else
        {
          byte[] value;
          int typeCode;
          int requestCode;
          try
          {
            Iterator params = message.getParams().iterator();
            value = TlvUtil.findBytes(ParameterId.PROPERTY_VALUE, params);
            typeCode = TlvUtil.findInt(ParameterId.PROPERTY_TYPE, params);
            requestCode = TlvUtil.findInt(ParameterId.PROPERTY_FLAGS, params);
          }
          catch (MessageCodec.ProtocolException e)
          {
            NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(155).appendThrowable(e).newLine();
            throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_PROXY_DEVICE.code);
          }
          // An unknown type code throws. For the five known codes each `ValueType` maps to the
          // `AstPropertyType` of the same name, and `PROPERTY_FLAGS` is passed back as the
          // caller's request code.
          ValueType valueType = ValueType.fromCode(typeCode);
          if (valueType != null)
          {
            AstPropertyType propertyType = null;
            if (valueType == ValueType.BOOLEAN) {
              propertyType = AstPropertyType.BOOLEAN;
            } else if (valueType == ValueType.DATE) {
              propertyType = AstPropertyType.DATE;
            } else if (valueType == ValueType.INTEGER) {
              propertyType = AstPropertyType.INTEGER;
            } else if (valueType == ValueType.OCTETSTRING) {
              propertyType = AstPropertyType.OCTETSTRING;
            } else if (valueType == ValueType.UTF8STRING) {
              propertyType = AstPropertyType.UTF8STRING;
            }
            // A device name must be 3 to 64 bytes before it is decoded as UTF-8 and pushed to the
            // device. For example, a 2-byte value throws `ERROR_UNEXPECTED_DEVICE_NAME_LENGTH` and
            // the listener never gets `GetPropertyEnd`.
            if ((this.propertyName != null) && (this.propertyName.equals("KS.DeviceName")))
            {
              String deviceName;
              if ((value.length < 3) || (value.length > 64)) {
                throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_DEVICE_NAME_LENGTH.getCode());
              }
              try
              {
                deviceName = new String(value, "UTF-8");
              }
              catch (UnsupportedEncodingException e)
              {
                throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNSUPPORTED_ENCODING_FOR_DEVICE_NAME.getCode());
              }
              setDeviceName(deviceName);
            }
            notifyListener(new GetPropertyEnd(status, value, propertyType, requestCode));
            this.state = ClientModelState.CLIENT_IDLE;
            sendClientIdle();
          }
          else
          {
            throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_GET_PROPERTY_UNKNOWN_PROPERTY_TYPE.code);
          }
        }
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_GET_PROPERTY.code);
      }
      break;
    case SET_PROPERTY: 
      expectState(ClientModelState.SET_GET_PROPERTY);
      // Six statuses are treated as results. `NEGATIVE_STATUS` also carries the server's alert
      // codes, which are passed to `SetPropertyEnd`; for every other status both stay -1.
      if ((message.getCommandStatus() == ResultCode.OK) || (message.getCommandStatus() == ResultCode.TEXT_TOO_LONG) || (message.getCommandStatus() == ResultCode.INVALID_KEY_LENGTH) || (message.getCommandStatus() == ResultCode.NOT_UNIQUE) || (message.getCommandStatus() == ResultCode.NEGATIVE_STATUS) || (message.getCommandStatus() == ResultCode.PROPERTY_READ_ONLY))
      {
        AstStatus status = null;
        if (message.getCommandStatus() == ResultCode.OK) {
          status = AstStatus.OK;
        } else if (message.getCommandStatus() == ResultCode.TEXT_TOO_LONG) {
          status = AstStatus.TEXT_TOO_LONG;
        } else if (message.getCommandStatus() == ResultCode.INVALID_KEY_LENGTH) {
          status = AstStatus.INVALID_KEY_LENGTH;
        } else if (message.getCommandStatus() == ResultCode.NOT_UNIQUE) {
          status = AstStatus.NOT_UNIQUE;
        } else if (message.getCommandStatus() == ResultCode.PROPERTY_READ_ONLY) {
          status = AstStatus.READ_ONLY;
        } else if (message.getCommandStatus() == ResultCode.NEGATIVE_STATUS) {
          status = AstStatus.NEGATIVE;
        }
        int alertSubSystem = -1;
        int alertErrorCode = -1;
        if (message.getCommandStatus() == ResultCode.NEGATIVE_STATUS) {
          try
          {
            Iterator params = message.getParams().iterator();
            alertErrorCode = TlvUtil.findInt(ParameterId.ALERT_ERROR_CODE, params);
            alertSubSystem = TlvUtil.findInt(ParameterId.ALERT_SUB_SYSTEM, params);
          }
          catch (MessageCodec.ProtocolException e)
          {
            NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(156).appendThrowable(e).toString();
            throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_SET_PROPERTY.code);
          }
        }
        // The response has no value, so a successful device-name set decodes the value stored by
        // `setProperty` under the same 3-to-64-byte rule.
        if ((this.propertyName != null) && (this.propertyName.equals("KS.DeviceName")) && (status == AstStatus.OK))
        {
          if ((this.propertyValue.length < 3) || (this.propertyValue.length > 64)) {
            throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_DEVICE_NAME_LENGTH.getCode());
          }
          String deviceName;
          try
          {
            deviceName = new String(this.propertyValue, "UTF-8");
          }
          catch (UnsupportedEncodingException e)
          {
            throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNSUPPORTED_ENCODING_FOR_DEVICE_NAME.getCode());
          }
          setDeviceName(deviceName);
        }
        notifyListener(new SetPropertyEnd(status, alertSubSystem, alertErrorCode));
        sendClientIdle();
        this.state = ClientModelState.CLIENT_IDLE;
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_SET_PROPERTY.code);
      }
      break;
    // The PIN and PUK length limits are parsed only so that a malformed reply is rejected; only
    // `PIN_STATE` is used. The card state then chooses the path: ready goes on to the certificate
    // chain, PIN or PUK needed waits for `transportPin`, and blocked waits for `unblockPin`.
    case CHECK_PIN: 
      expectState(ClientModelState.HARDWARE_CHECK_PIN);
      if (message.getCommandStatus() == ResultCode.OK)
      {
        int pinState;
        try
        {
          Iterator params = message.getParams().iterator();
          pinState = TlvUtil.findInt(ParameterId.PIN_STATE, params);
          TlvUtil.findInt(ParameterId.PIN_MIN_LENGTH, params);
          TlvUtil.findInt(ParameterId.PIN_MAX_LENGTH, params);
          TlvUtil.findInt(ParameterId.PUK_MIN_LENGTH, params);
          TlvUtil.findInt(ParameterId.PUK_MAX_LENGTH, params);
        }
        catch (MessageCodec.ProtocolException e)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_CHECK_PIN.code);
        }
        SmartCardStatus cardStatus = SmartCardStatus.fromCode(pinState);
        switch (cardStatus)
        {
        case SC_OK: 
          this.state = ClientModelState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA;
          sendCertificateChainLink(this.session.getConfig().getCertificateSsmsCa());
          break;
        case SC_NEED_PIN: 
          this.state = ClientModelState.HARDWARE_TRANSPORT_BEGIN;
          notifyCheckPin(AstCheckPinReason.SC_NEED_PIN);
          break;
        case SC_NEED_PUK_PIN: 
          this.state = ClientModelState.HARDWARE_TRANSPORT_BEGIN;
          notifyCheckPin(AstCheckPinReason.SC_NEED_PUK_PIN);
          break;
        case SC_BLOCKED: 
          this.state = ClientModelState.HARDWARE_UNBLOCK_BEGIN;
          notifyListener(new PinUnblockBegin());
          break;
        default: 
          NativeLogger.LOG.appendWithThread(this.logTag).appendText(ProtocolErrorCode.ERROR_UNEXPECTED_SMARTCARD_STATE.toString()).newLine();
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_SMARTCARD_STATE.code);
        }
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_CHECK_PIN.code);
      }
      break;
    // The command status is not read here; any reply in `HARDWARE_TRANSPORT_PERFORM` is reported
    // as `TransportPinEnd` OK and setup continues with the first certificate link.
    case HANDLE_TRANSPORT_PIN: 
      expectState(ClientModelState.HARDWARE_TRANSPORT_PERFORM);
      this.state = ClientModelState.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA;
      notifyListener(new TransportPinEnd(AstStatus.OK));
      sendCertificateChainLink(this.session.getConfig().getCertificateSsmsCa());
      break;
    default: 
      NativeLogger.LOG.appendWithThread(this.logTag).appendText(ProtocolErrorCode.ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.toString()).appendPlaceholder(134).appendText(commandType.toString()).newLine();
      throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.code);
    }
  }
  
  /**
   * Device headers on a hardware session must carry `AuthMode.MAC`, except `DEVICE_RESET` and
   * `ALERT`, which, like all server and virtual-device headers, go through the base check. A
   * missing MAC is logged and raises `PARSE_ERROR_MISSING_MAC`.
   */
  @Override
  protected final void checkHeader(Header header)
    throws CommException
  {
    if ((this.session.getDeviceType() == AstDeviceType.VIRTUALDEVICE) || (header.getSource() != Origin.DEVICE))
    {
      super.checkHeader(header);
    }
    else if ((header.getCommandCode() != MessageType.DEVICE_RESET.getCode()) && (header.getCommandCode() != MessageType.ALERT.getCode()))
    {
      if (header.getAuthMode() != AuthMode.MAC)
      {
        NativeLogger.LOG.appendWithThread(this.logTag).appendText(AsmAlerts.PARSE_ERROR_MISSING_MAC.toString()).appendPlaceholder(135).appendText(header.toString()).newLine();
        throw new CommException(ComponentId.CLIENT_MODEL, AsmAlerts.PARSE_ERROR_MISSING_MAC.getKey());
      }
    }
    else {
      super.checkHeader(header);
    }
  }
  
  /**
   * The alert's display text is parsed and then discarded; only the codes reach the listener. The
   * model goes into `SHUTTING_DOWN`, where `onError` no longer reports further errors, and
   * whichever side sent the alert is marked disconnected.
   */
  private void handleAlert(ProtocolMessage message)
    throws CommException
  {
    int errorCode;
    int subSystem;
    try
    {
      Iterator params = message.getParams().iterator();
      TlvUtil.findString(ParameterId.DISPLAY_MESSAGE, params);
      errorCode = TlvUtil.findInt(ParameterId.ALERT_ERROR_CODE, params);
      subSystem = TlvUtil.findInt(ParameterId.ALERT_SUB_SYSTEM, params);
    }
    catch (MessageCodec.ProtocolException e)
    {
      throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_ALERT.code);
    }
    this.state = ClientModelState.SHUTTING_DOWN;
    notifyError(new CommException(subSystem, errorCode));
    if (message.getSource() == Origin.DEVICE) {
      setDeviceConnectionState(AstConnectionState.DISCONNECTED);
    } else {
      setServerConnectionState(AstConnectionState.DISCONNECTED);
    }
  }
  
  /**
   * Opens a session, which is allowed only from `SESSION_DISCONNECTED`: on a fresh model or after
   * `stop`. First the server URL is handed to the transport. A virtual device is set up with
   * certificate, keys and server public key, and since it needs no pairing the capability exchange
   * starts at once. A hardware device gets a MAC-keyed cipher and must then go through
   * detect/connect.
   */
  public final void start(X509Certificate certificate, byte[] deviceKey, byte[] deviceKeyIv, SecureChars pin, byte[] clientRisks, int retryCounter, UpdateInfo updateInfo)
    throws CommException
  {
    expectState(ClientModelState.SESSION_DISCONNECTED);
    this.updateInfo = updateInfo;
    this.disconnectPending = false;
    dispatchTask(new UrlCommand(this.session.getConfig().getUrl()));
    if (this.session.getDeviceType() == AstDeviceType.VIRTUALDEVICE)
    {
      this.device = new VirtualDeviceProtocol(this.session, this.transport, this);
      PublicKey serverPublicKey = CertificateUtils.toPublicKey(this.session.getConfig().getServerPublicKey());
      sendToDevice(new InitializeDeviceCommand(certificate, deviceKey, deviceKeyIv, serverPublicKey));
      this.deviceConnection = ConnectionState.CONNECTED;
      this.sessionConnection = ConnectionState.CONNECTED;
      this.state = ClientModelState.EXCHANGE_CAPABILITIES;
      sendExchangeCapabilities();
    }
    else if (this.session.getDeviceType() == AstDeviceType.MIDENTITY)
    {
      this.device = new BluetoothDeviceConnection(this.session, this.transport, this);
      try
      {
        this.cipher.reset();
        // The cipher is reset before the static key is set, so each hardware session starts its
        // MAC state from the same point. Any of the three key-setup failures becomes
        // `ERROR_MAC_SETUP_KEY`.
        this.cipher.setKey(macKey);
      }
      catch (InvalidKeyException e)
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_MAC_SETUP_KEY.code);
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_MAC_SETUP_KEY.code);
      }
      catch (NoSuchProviderException e)
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_MAC_SETUP_KEY.code);
      }
      sendToDevice(new InitializeDeviceCommand(null, deviceKey, deviceKeyIv, null));
      this.state = ClientModelState.HARDWARE_AWAIT_DETECT_OR_CONNECT;
    }
    else
    {
      throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_DEVICE_TYPE.code);
    }
    // The PIN, risks and retry counter are stored only after the device-specific setup; for a
    // hardware device the login call replaces the PIN later.
    this.pin = pin;
    this.clientRisks = clientRisks;
    this.retryCounter = retryCounter;
    // `setState` and the poll timer task send their `ServerPollCommand` through this requester, so
    // it must exist before any direction request or poll.
    this.bidRequester = new BidRequester(this.session, this);
  }
  
  /**
   * Sent to the server without a device auth mode; the capabilities come from `ResponseValidator`,
   * and the reply is checked in the `EXCHANGE_CAPABILITIES` case.
   */
  private void sendExchangeCapabilities()
    throws CommException
  {
    ProtocolMessage message = newMessage(MessageType.EXCHANGE_CAPABILITIES);
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.SSMS);
    message.addParam(ParameterId.CAPABILITIES, ResponseValidator.buildAstPayload());
    dispatchMessage(message);
  }
  
  private void requestLoginOtp()
  {
    ProtocolMessage message = newMessage(MessageType.GET_LOGIN_OTP, authMode());
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.DEVICE);
    sendMessage(this.device, message);
  }
  
  /**
   * The OTP bytes reach the listener as hex through `CommonUtils.toHex`, together with the current
   * `retryCounter`; the last `LoginEnd` argument is always 0 here.
   */
  private void notifyLoginEnd(AstStatus status, byte[] otp, String userId)
  {
    notifyListener(new LoginEnd(status, CommonUtils.toHex(otp), userId, this.retryCounter, 0));
  }
  
  /**
   * Opens a transaction block for `timeout`; `TRANSACTION_ACKNOWLEDGEMENT` closes it with
   * `TransactionBlockEnd`.
   */
  private void notifyProgress(int timeout)
  {
    notifyListener(new TransactionBlockBegin(timeout));
  }
  
  /**
   * Answers a `PIN_DIALOG`. Only OK carries the PIN; cancel and timeout send just a status. The
   * PIN is wiped after the send in every case. After OK the result arrives later, through
   * `PIN_DIALOG`, `DISPLAY_TRANSACTION_DIALOG` or `onPinVerificationResult`; cancel and timeout
   * are reported to the listener at once.
   */
  public final void confirmPin(AstConfirmation confirmation, SecureChars pin)
    throws CommException
  {
    expectState(ClientModelState.REQUESTING_PIN);
    
    NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(136).appendText(String.valueOf(confirmation)).newLine();
    
    ProtocolMessage message = newMessage(MessageType.PIN_DIALOG, authMode());
    message.setDirection(MessageDirection.RESPONSE);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.DEVICE);
    switch (confirmation)
    {
    case OK: 
      message.setCommandStatus(ResultCode.OK);
      message.addParam(ParameterId.PIN, SecureChars.charsOf(pin));
      break;
    case CANCEL: 
      message.setCommandStatus(ResultCode.USER_CANCEL);
      break;
    case TIMEOUT: 
      message.setCommandStatus(ResultCode.USER_CONFIRMATION_TIMEOUT);
      break;
    }
    sendMessage(this.device, message);
    SecureChars.wipe(pin);
    switch (confirmation)
    {
    case OK: 
      this.state = ClientModelState.VERIFYING_PIN;
      break;
    case CANCEL: 
      notifyPinStatus(AstStatus.USER_CANCEL, this.retryCounter);
      this.state = ClientModelState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG;
      break;
    case TIMEOUT: 
      notifyPinStatus(AstStatus.USER_CONFIRMATION_TIMEOUT, this.retryCounter);
      this.state = ClientModelState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG;
    }
  }
  
  /**
   * Reports a PIN result known outside the device messages and stores its retry counter. It moves
   * to the state in which the transaction acknowledgement or another dialog is expected.
   */
  public final void onPinVerificationResult(AstStatus status, int retryCounter)
    throws CommException
  {
    expectState(ClientModelState.VERIFYING_PIN);
    this.retryCounter = retryCounter;
    notifyPinStatus(status, retryCounter);
    this.state = ClientModelState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG;
  }
  
  private void notifyPinStatus(AstStatus status, int retryCounter)
  {
    notifyListener(new PinRequiredEnd(status, retryCounter));
  }
  
  /**
   * Called when a hardware-confirmed transaction has finished on the device. The state change
   * makes the next `TRANSACTION_ACKNOWLEDGEMENT` send `HardwareTransactionEnd`.
   */
  public final void onTransactionPolled()
    throws CommException
  {
    expectState(ClientModelState.POLL_TRANSACTION);
    this.state = ClientModelState.AWAITING_CONFIRMED_TRANSACTION;
  }
  
  /**
   * Each reply to this poll arrives in the `POLL` case, which sends the next one, so one call
   * starts a loop and not a single request.
   */
  private void sendPoll()
  {
    ProtocolMessage message = newMessage(MessageType.POLL, authMode());
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.DEVICE);
    message.setCommandStatus(ResultCode.OK);
    sendMessage(this.device, message);
  }
  
  /**
   * Answers the transaction dialog. Only OK returns the text. Any confirmation other than OK or
   * TIMEOUT is sent and stored as a user cancel, and the stored status is reported when the server
   * acknowledges.
   */
  public final void confirmTransaction(AstConfirmation confirmation, String text)
    throws CommException
  {
    expectState(ClientModelState.REQUESTING_TRANSACTION_DIALOG);
    
    NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(138).appendText(confirmation.toString()).newLine();
    
    ProtocolMessage message = newMessage(MessageType.DISPLAY_TRANSACTION_DIALOG, authMode());
    message.setDirection(MessageDirection.RESPONSE);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.DEVICE);
    switch (confirmation)
    {
    case OK: 
      message.setCommandStatus(ResultCode.OK);
      message.addParam(ParameterId.DISPLAY_MESSAGE, text);
      break;
    case TIMEOUT: 
      message.setCommandStatus(ResultCode.USER_CONFIRMATION_TIMEOUT);
      break;
    default: 
      message.setCommandStatus(ResultCode.USER_CANCEL);
    }
    sendMessage(this.device, message);
    switch (confirmation)
    {
    case OK: 
      this.transactionStatus = AstStatus.OK;
      break;
    case TIMEOUT: 
      this.transactionStatus = AstStatus.USER_CONFIRMATION_TIMEOUT;
      break;
    default: 
      this.transactionStatus = AstStatus.USER_CANCEL;
    }
    this.state = ClientModelState.AWAITING_CONFIRMED_TRANSACTION;
  }
  
  private void notifyFinish()
  {
    notifyListener(new FinishAction());
  }
  
  /**
   * A PIN change can start only from `CLIENT_IDLE`; in any other state the listener just receives
   * `FinishAction`. From idle it enters the direction handshake through `setState`.
   */
  public final void requestChangePin()
  {
    if (this.state != ClientModelState.CLIENT_IDLE) {
      notifyFinish();
    } else {
      setState(ClientModelState.GIVE_DIRECTION_CHANGE_PIN);
    }
  }
  
  /**
   * Sent to the server without a device auth mode; its reply lands in the server-response branch
   * of the `DISCONNECT` case.
   */
  private void sendServerDisconnect()
    throws CommException
  {
    ProtocolMessage message = newMessage(MessageType.DISCONNECT);
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.SSMS);
    dispatchMessage(message);
  }
  
  /**
   * Also called from the disconnect timer thread, so it can run at the same time as `process`.
   */
  private void sendDeviceDisconnect()
  {
    ProtocolMessage message = newMessage(MessageType.DISCONNECT, authMode());
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.DEVICE);
    sendMessage(this.device, message);
  }
  
  /**
   * Only valid after `performDirection` entered `BEGIN_PIN_CHANGE`. OK sends the change, and the
   * device reply is handled in `CHANGE_PIN`. Cancel reports `USER_CANCEL` with a retry count of 0
   * and returns to idle. All three secrets are wiped on both paths.
   */
  public final void changePin(AstConfirmation confirmation, SecureChars oldPin, SecureChars puk, SecureChars newPin)
    throws CommException
  {
    expectState(ClientModelState.BEGIN_PIN_CHANGE);
    if (confirmation == AstConfirmation.OK)
    {
      sendChangePin(oldPin, puk, newPin);
      this.state = ClientModelState.CHANGING_PIN;
    }
    else
    {
      notifyChangePinResult(ResultCode.USER_CANCEL, 0);
      sendClientIdle();
      this.state = ClientModelState.CLIENT_IDLE;
    }
    SecureChars.wipe(oldPin);
    SecureChars.wipe(puk);
    SecureChars.wipe(newPin);
  }
  
  /**
   * Also used by `unblockPin`, which passes a null old PIN; each value is added as its own
   * parameter, `NEW_PIN`, `PUK` and `PIN`.
   */
  private void sendChangePin(SecureChars oldPin, SecureChars puk, SecureChars newPin)
  {
    ProtocolMessage message = newMessage(MessageType.CHANGE_PIN, authMode());
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.DEVICE);
    message.setCommandStatus(ResultCode.OK);
    message.addParam(ParameterId.NEW_PIN, SecureChars.charsOf(newPin));
    message.addParam(ParameterId.PUK, SecureChars.charsOf(puk));
    message.addParam(ParameterId.PIN, SecureChars.charsOf(oldPin));
    sendMessage(this.device, message);
  }
  
  /**
   * Translates a device status into the listener status. A status outside OK, invalid PIN, invalid
   * new PIN format and user cancel throws the same error as an unexpected `CHANGE_PIN` status.
   */
  private void notifyChangePinResult(ResultCode resultCode, int retryCounter)
    throws CommException
  {
    AstStatus status;
    switch (resultCode)
    {
    case OK: 
      status = AstStatus.OK;
      break;
    case INVALID_PIN: 
      status = AstStatus.INVALID_PIN;
      break;
    case INVALID_NEW_PIN_FORMAT: 
      status = AstStatus.INVALID_NEW_PIN_FORMAT;
      break;
    case USER_CANCEL: 
      status = AstStatus.USER_CANCEL;
      break;
    default: 
      throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_CHANGE_PIN.code);
    }
    notifyListener(new PinChangeEnd(status, retryCounter));
  }
  
  /**
   * Tells the server the client has finished its current step and is free for further direction.
   */
  private void sendClientIdle()
    throws CommException
  {
    ProtocolMessage message = newMessage(MessageType.CLIENT_IDLE);
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.SSMS);
    dispatchMessage(message);
  }
  
  /**
   * Wraps `requireState`, which declares `CommException`; a state outside the list aborts the
   * caller before anything is sent.
   */
  private void expectState(ClientModelState... states)
    throws CommException
  {
    this.state.requireState(states);
  }
  
  /**
   * Joins a predefined group with extra states into one list. For example, a group of 5 direction
   * states plus 2 extra states gives an array of 7, and `group` comes first.
   */
  private void expectStates(ClientModelState[] group, ClientModelState... more)
    throws CommException
  {
    ClientModelState[] allowed = new ClientModelState[group.length + more.length];
    System.arraycopy(group, 0, allowed, 0, group.length);
    System.arraycopy(more, 0, allowed, group.length, more.length);
    this.state.requireState(allowed);
  }
  
  /**
   * Every task sent while the server is connected restarts the poll timer, so a poll fires only
   * after `timeoutSeconds` without dispatched tasks. With 30 seconds, a task at t=0 and another at
   * t=20 move the next poll to t=50.
   */
  @Override
  protected final void dispatchTask(Task task)
    throws CommException
  {
    super.dispatchTask(task);
    if (this.sessionConnection == ConnectionState.CONNECTED) {
      startPollTimer();
    }
  }
  
  /**
   * Failures while cancelling are logged and ignored. In that case `pollTimer` is not set to null,
   * so the next start cancels it again.
   */
  private void cancelPollTimer()
  {
    NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(139).newLine();
    if (this.pollTimer != null) {
      try
      {
        this.pollTimer.cancel();
        this.pollTimer.purge();
        this.pollTimer = null;
      }
      catch (Exception e)
      {
        NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(140).newLine();
      }
    }
  }
  
  /**
   * Does nothing until `GET_LOGIN_OTP` has set a positive timeout. Otherwise it replaces any
   * running timer with a new one whose first delay and period are both `timeoutSeconds * 1000` ms;
   * for example, 45 gives a poll every 45000 ms. The task runs on the timer thread and only logs
   * failures.
   */
  private void startPollTimer()
  {
    if (this.timeoutSeconds > 0)
    {
      if (this.pollTimer != null)
      {
        this.pollTimer.cancel();
        this.pollTimer.purge();
        this.pollTimer = null;
      }
      this.pollTimer = new Timer();
      
      TimerTask pollTask = new TimerTask()
      {
        @Override
        public final void run()
        {
          try
          {
            NativeLogger.LOG.appendWithThread(MidentityModel.this.logTag).appendPlaceholder(141).newLine();
            MidentityModel.this.bidRequester.dispatch(new ServerPollCommand());
          }
          catch (Exception e)
          {
            NativeLogger.LOG.appendWithThread(MidentityModel.this.logTag).appendPlaceholder(142).newLine();
          }
        }
      };
      NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(143).appendInt(this.timeoutSeconds).newLine();
      this.pollTimer.schedule(pollTask, this.timeoutSeconds * 1000, this.timeoutSeconds * 1000);
    }
  }
  
  /**
   * Synchronized because both app calls and `handleExit` can request a direction. While a
   * direction is pending, only alert and disconnect may replace it and other requests are dropped.
   * Otherwise the handshake flags are cleared and a `ServerPollCommand` is sent so the server can
   * answer with `GIVE_DIRECTION`.
   */
  private synchronized void setState(ClientModelState newState)
  {
    if (this.state.isGiveDirectionState())
    {
      if ((newState == ClientModelState.GIVE_DIRECTION_ALERT) || (newState == ClientModelState.GIVE_DIRECTION_DISCONNECT)) {
        this.state = newState;
      }
      return;
    }
    this.directionRequested = false;
    this.directionDeferred = false;
    this.state = newState;
    this.bidRequester.dispatch(new ServerPollCommand());
  }
  
  /**
   * The app's half of the direction handshake. If the server has already asked, the direction runs
   * now; if not, the acknowledgement is remembered. Outside a direction state both flags are
   * cleared.
   */
  public final void acknowledgeDirection()
    throws CommException
  {
    if (this.state.isGiveDirectionState())
    {
      if (this.directionRequested) {
        performDirection();
      } else {
        this.directionDeferred = true;
      }
    }
    else
    {
      this.directionRequested = false;
      this.directionDeferred = false;
    }
  }
  
  /**
   * Runs the pending direction. Both flags are cleared first so the handshake cannot run it twice.
   * Change-PIN and property directions hand control to the app through a begin event. Alert and
   * disconnect directions go straight to the server.
   */
  private void performDirection()
    throws CommException
  {
    expectState(ClientModelState.giveDirectionStates);
    this.directionRequested = false;
    this.directionDeferred = false;
    switch (this.state)
    {
    case GIVE_DIRECTION_CHANGE_PIN: 
      this.state = ClientModelState.BEGIN_PIN_CHANGE;
      notifyListener(new PinChangeBegin(AstStatus.OK));
      break;
    case GIVE_DIRECTION_ALERT: 
      this.state = ClientModelState.ALERT_SSMS;
      sendAlert(new CommException(this.pendingEvent.subSystem, this.pendingEvent.errorCode));
      break;
    case GIVE_DIRECTION_DISCONNECT: 
      this.state = ClientModelState.DISCONNECT_SSMS;
      sendServerDisconnect();
      break;
    case GIVE_DIRECTION_GET_PROPERTY: 
      this.state = ClientModelState.BEGIN_SET_GET_PROPERTY;
      notifyListener(new GetPropertyBegin(AstStatus.OK));
      break;
    case GIVE_DIRECTION_SET_PROPERTY: 
      this.state = ClientModelState.BEGIN_SET_GET_PROPERTY;
      notifyListener(new SetPropertyBegin(AstStatus.OK));
    }
  }
  
  /**
   * The listener gets the error's `code` and `detail` as separate values in `AlertAction`.
   */
  private void notifyError(CommException error)
  {
    notifyListener(new AlertAction(error.code, error.detail));
  }
  
  /**
   * Builds the message directly with protocol `Version_2` instead of using `newMessage`. `detail`
   * is sent as `ALERT_ERROR_CODE` and `code` as `ALERT_SUB_SYSTEM`, with a null display text. A
   * dispatch failure is only logged.
   */
  private void sendAlert(CommException error)
  {
    ProtocolMessage message = new ProtocolMessage(MessageCodec.ProtocolVersion.Version_2, MessageType.ALERT);
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.SSMS);
    message.addParam(ParameterId.DISPLAY_MESSAGE, null);
    message.addParam(ParameterId.ALERT_ERROR_CODE, Integer.valueOf(error.detail));
    message.addParam(ParameterId.ALERT_SUB_SYSTEM, Integer.valueOf(error.code));
    try
    {
      dispatchMessage(message);
    }
    catch (CommException e)
    {
      NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(144).newLine();
    }
  }
  
  /**
   * Errors that arrive while the session is already disconnecting, shutting down or finished are
   * logged with the state and not sent to the listener; in all other states the listener gets an
   * `AlertAction`.
   */
  @Override
  public final void onError(CommException error)
  {
    if ((this.state != ClientModelState.DISCONNECT_DEVICE) && (this.state != ClientModelState.DISCONNECT_SSMS) && (this.state != ClientModelState.SHUTTING_DOWN) && (this.state != ClientModelState.FINAL_STATE)) {
      notifyError(error);
    } else {
      NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(145).appendInt(error.code).appendPlaceholder(146).appendInt(error.detail).appendPlaceholder(147).appendText(this.state.toString()).newLine();
    }
  }
  
  /**
   * Tears down in order: transport, then device, which reports a device disconnect only if the
   * device was connected, then the bid requester. After that, secrets and per-session fields are
   * cleared and both timers cancelled. The state goes back to `SESSION_DISCONNECTED` so `start`
   * can be called again, and `release` runs last.
   */
  public final void stop()
  {
    if (this.transport != null) {
      this.transport.stop();
    }
    if (this.device != null)
    {
      this.device.stop();
      if (this.deviceConnection == ConnectionState.CONNECTED) {
        setDeviceConnectionState(AstConnectionState.DISCONNECTED);
      }
    }
    if (this.bidRequester != null) {
      this.bidRequester.stop();
    }
    SecureChars.wipe(this.pin);
    this.clientRisks = null;
    this.transport = null;
    this.bidRequester = null;
    this.device = null;
    this.directionDeferred = false;
    this.directionRequested = false;
    this.propertyName = null;
    this.propertyValue = null;
    this.updateInfo = null;
    this.disconnectPending = false;
    cancelPollTimer();
    cancelDisconnectTimer();
    this.sessionConnection = ConnectionState.DISCONNECTED;
    this.deviceConnection = ConnectionState.DISCONNECTED;
    this.hardwareConnection = ConnectionState.DISCONNECTED;
    this.state = ClientModelState.SESSION_DISCONNECTED;
    release();
  }
  
  @Override
  protected final ComponentId getErrorSource()
  {
    return ComponentId.CLIENT_MODEL;
  }
  
  @Override
  protected final Origin getDestination()
  {
    return Origin.CLIENT;
  }
  
  /**
   * Hands a local command such as initialise, discover, connect or set device name to the device
   * handler created in `start`.
   */
  private void sendToDevice(Task task)
  {
    this.device.dispatch(task);
  }
  
  /**
   * Handles an exit request from the app. An update request during setup or a transaction only
   * ends the current step. With the server connected, an interactive client alerts or disconnects
   * at once, while a non-interactive one goes through the direction handshake. Otherwise the
   * device is disconnected if connected, or the session finishes straight away. For example, an
   * `ALERT` exit when not interactive becomes `GIVE_DIRECTION_ALERT`.
   */
  public final void handleExit(CommKey command)
    throws CommException
  {
    NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(148).appendText(command.toString()).appendPlaceholder(149).appendText(this.sessionConnection.toString()).appendPlaceholder(150).appendText(this.deviceConnection.toString()).appendPlaceholder(151).appendText(this.state.toString()).appendPlaceholder(152).appendBoolean(this.interactive).appendPlaceholder(153).newLine();
    if ((command.reason == ExitReason.DO_UPDATE) && ((this.state.isInSetup()) || (this.state.isTransactionState())))
    {
      notifyFinish();
      return;
    }
    if (this.sessionConnection == ConnectionState.CONNECTED)
    {
      // Kept for `performDirection`, which reads its codes when the `GIVE_DIRECTION_ALERT` path
      // runs later.
      this.pendingEvent = command;
      if ((this.interactive) && (command.reason == ExitReason.ALERT))
      {
        this.state = ClientModelState.ALERT_SSMS;
        sendAlert(new CommException(command.subSystem, command.errorCode));
      }
      else if ((this.interactive) && ((command.reason == ExitReason.DO_EXIT) || (command.reason == ExitReason.DO_UPDATE)))
      {
        this.state = ClientModelState.DISCONNECT_SSMS;
        sendServerDisconnect();
      }
      else if ((!this.interactive) && (command.reason == ExitReason.ALERT))
      {
        setState(ClientModelState.GIVE_DIRECTION_ALERT);
      }
      else if ((!this.interactive) && ((command.reason == ExitReason.DO_EXIT) || (command.reason == ExitReason.DO_UPDATE)))
      {
        setState(ClientModelState.GIVE_DIRECTION_DISCONNECT);
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNHANDLED_EXIT_REASON.code);
      }
    }
    else if (this.deviceConnection == ConnectionState.CONNECTED)
    {
      this.state = ClientModelState.DISCONNECT_DEVICE;
      sendDeviceDisconnect();
    }
    else
    {
      this.state = ClientModelState.FINAL_STATE;
      notifyFinalState();
    }
  }
  
  private void notifyFinalState()
  {
    notifyListener(new ExitAction());
  }
  
  /**
   * `CONNECTED` only records the state, since the poll timer starts with the next dispatched task.
   * `RECONNECTED` restarts polling at once. Any other value stops polling and marks the server
   * disconnected. Every call also notifies the listener.
   */
  public final void setServerConnectionState(AstConnectionState connectionState)
  {
    if (connectionState == AstConnectionState.CONNECTED) {
      this.sessionConnection = ConnectionState.CONNECTED;
    } else if (connectionState == AstConnectionState.RECONNECTED)
    {
      startPollTimer();
      this.sessionConnection = ConnectionState.CONNECTED;
    }
    else
    {
      cancelPollTimer();
      this.sessionConnection = ConnectionState.DISCONNECTED;
    }
    notifyListener(new ServerConnection(connectionState));
  }
  
  /**
   * Any value other than `CONNECTED` counts as disconnected, and every call notifies the listener.
   */
  public final void setDeviceConnectionState(AstConnectionState connectionState)
  {
    if (connectionState == AstConnectionState.CONNECTED) {
      this.deviceConnection = ConnectionState.CONNECTED;
    } else {
      this.deviceConnection = ConnectionState.DISCONNECTED;
    }
    notifyListener(new DeviceConnectionAction(connectionState));
  }
  
  /**
   * Error callback from the lower modules. Losing the device link while idle with a connected
   * device, by read I/O error, acknowledge mismatch or lost connection, is only logged and not
   * reported as an error. The side that failed is still marked disconnected if it was connected.
   */
  @Override
  public final void handle(CommException error, CallbackTask caller)
  {
    boolean idleLinkLoss;
    if ((caller.module == CommModule.DEVICE) && (this.deviceConnection == ConnectionState.CONNECTED) && (this.state == ClientModelState.CLIENT_IDLE) && ((error.detail == DeviceErrorCode.ERROR_BT_IO_ERROR_DURING_READ.code) || (error.detail == DeviceErrorCode.ERROR_BT_ACKNOWLEDGE_MISMATCH.code) || (error.detail == DeviceErrorCode.DEVICE_ERROR_CONNECTION_LOST.code))) {
      idleLinkLoss = true;
    } else {
      idleLinkLoss = false;
    }
    if (!idleLinkLoss) {
      onError(error);
    } else {
      NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(154).appendText(String.valueOf(caller.module)).newLine();
    }
    if ((caller.module == CommModule.NATIVE_SSMS) && (this.sessionConnection == ConnectionState.CONNECTED)) {
      setServerConnectionState(AstConnectionState.DISCONNECTED);
    } else if ((caller.module == CommModule.DEVICE) && (this.deviceConnection == ConnectionState.CONNECTED)) {
      setDeviceConnectionState(AstConnectionState.DISCONNECTED);
    }
  }
  
  /**
   * The app's login step for a hardware device. The PIN is stored for `START_DEVICE_HELLO`, then
   * the server capability exchange starts. Any other device type throws
   * `ERROR_UNEXPECTED_DEVICE_TYPE` after the state check.
   */
  public final void startMidIdentity(SecureChars pin)
    throws CommException
  {
    expectState(ClientModelState.HARDWARE_AWAIT_DO_LOGIN);
    if (this.session.getDeviceType() == AstDeviceType.MIDENTITY)
    {
      this.pin = pin;
      this.state = ClientModelState.EXCHANGE_CAPABILITIES;
      sendExchangeCapabilities();
    }
    else
    {
      throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_DEVICE_TYPE.code);
    }
  }
  
  /**
   * Answers a card state that needs a PIN or PUK. The state changes before the send so the reply
   * matches `HANDLE_TRANSPORT_PIN`, and both secrets are wiped after sending.
   */
  public final void transportPin(SecureChars pin, SecureChars puk)
    throws CommException
  {
    expectState(ClientModelState.HARDWARE_TRANSPORT_BEGIN);
    this.state = ClientModelState.HARDWARE_TRANSPORT_PERFORM;
    ProtocolMessage message = newMessage(MessageType.HANDLE_TRANSPORT_PIN, authMode());
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.DEVICE);
    message.addParam(ParameterId.PUK, SecureChars.charsOf(puk));
    message.addParam(ParameterId.PIN, SecureChars.charsOf(pin));
    sendMessage(this.device, message);
    SecureChars.wipe(pin);
    SecureChars.wipe(puk);
  }
  
  private void notifyCheckPin(AstCheckPinReason reason)
  {
    notifyListener(new TransportPinBegin(reason));
  }
  
  /**
   * The entry state decides where the `CHANGE_PIN` reply leads. From `HARDWARE_UNBLOCK_BEGIN` (a
   * blocked card during setup) a success continues setup. From `HARDWARE_AWAIT_DO_LOGIN` every
   * result returns to login.
   */
  public final void unblockPin(SecureChars puk, SecureChars newPin)
    throws CommException
  {
    expectState(ClientModelState.HARDWARE_UNBLOCK_BEGIN, ClientModelState.HARDWARE_AWAIT_DO_LOGIN);
    if (this.state == ClientModelState.HARDWARE_UNBLOCK_BEGIN) {
      this.state = ClientModelState.HARDWARE_UNBLOCK_PERFORM;
    } else {
      this.state = ClientModelState.HARDWARE_UNBLOCK_PERFORM_IN_LOGIN;
    }
    sendChangePin(null, puk, newPin);
    SecureChars.wipe(puk);
    SecureChars.wipe(newPin);
  }
  
  /**
   * Configuration certificates are stored as Base64 text and decoded with `Base64.DEFAULT` before
   * being sent as `CARDHOLDER_CERTIFICATE`.
   */
  private void sendCertificateChainLink(String certificate)
  {
    ProtocolMessage message = newMessage(MessageType.LOAD_CERTIFICATE_CHAIN_LINK, authMode());
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.DEVICE);
    message.addParam(ParameterId.CARDHOLDER_CERTIFICATE, Base64.decode(certificate, Base64.DEFAULT));
    sendMessage(this.device, message);
  }
  
  /**
   * Clearing `updateInfo` after reporting it means the same update is not reported twice.
   */
  private void notifyUpdate()
  {
    notifyListener(new UpdateInformationAvailable(this.updateInfo));
    this.updateInfo = null;
  }
  
  private void notifyActivationStatus(AstStatus status)
  {
    notifyListener(new ActivationEnd(status));
  }
  
  private void notifyActivationBegin()
  {
    notifyListener(new ActivationBeginAction());
  }
  
  /**
   * Answers the device's `ACTIVATIONCODE_DIALOG` with the user id and activation code. It is
   * allowed for a first attempt and after a failed one, and the activation code is wiped once
   * sent.
   */
  public final void activate(String userId, SecureChars activationCode)
    throws CommException
  {
    expectState(ClientModelState.HARDWARE_BEGIN_ACTIVATION, ClientModelState.HARDWARE_ACTIVATION_FAILED);
    this.state = ClientModelState.HARDWARE_ACTIVATION_PENDING;
    ProtocolMessage message = newMessage(MessageType.ACTIVATIONCODE_DIALOG, authMode());
    message.setCommandStatus(ResultCode.OK);
    message.setDirection(MessageDirection.RESPONSE);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.DEVICE);
    message.addParam(ParameterId.USER_ID, userId);
    message.addParam(ParameterId.ACTIVATION_CODE, SecureChars.charsOf(activationCode));
    sendMessage(this.device, message);
    SecureChars.wipe(activationCode);
  }
  
  /**
   * Same gate as `requestChangePin`: only from `CLIENT_IDLE`, otherwise `FinishAction`.
   */
  public final void requestGetProperty()
  {
    if (this.state != ClientModelState.CLIENT_IDLE) {
      notifyFinish();
    } else {
      setState(ClientModelState.GIVE_DIRECTION_GET_PROPERTY);
    }
  }
  
  public final void requestSetProperty()
  {
    if (this.state != ClientModelState.CLIENT_IDLE) {
      notifyFinish();
    } else {
      setState(ClientModelState.GIVE_DIRECTION_SET_PROPERTY);
    }
  }
  
  /**
   * Allowed only after the get-property direction has run. The name is remembered for the
   * device-name check in the `GET_PROPERTY` reply, and the request goes to the server.
   */
  public final void getProperty(String name, AstPropertyOwner owner)
    throws CommException
  {
    expectState(ClientModelState.BEGIN_SET_GET_PROPERTY);
    this.propertyName = name;
    OwnerType ownerType = null;
    if (owner == AstPropertyOwner.OWNER_DEVICE) {
      ownerType = OwnerType.OWNER_DEVICE;
    } else if (owner == AstPropertyOwner.OWNER_GROUP) {
      ownerType = OwnerType.OWNER_GROUP;
    } else if (owner == AstPropertyOwner.OWNER_USER) {
      ownerType = OwnerType.OWNER_USER;
    }
    ProtocolMessage message = newMessage(MessageType.GET_PROPERTY);
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.SSMS);
    message.addParam(ParameterId.PROPERTY_OWNER, Integer.valueOf(ownerType.getCode()));
    message.addParam(ParameterId.PROPERTY_KEY, name);
    dispatchMessage(message);
    this.state = ClientModelState.SET_GET_PROPERTY;
  }
  
  /**
   * Like `getProperty`, but the value is also kept for the device-name check, because the reply
   * does not repeat it. A null value is left out of the message. `lifetime` is sent as
   * `PROPERTY_TIME_TO_LIVE`.
   */
  public final void setProperty(String name, byte[] value, AstPropertyType propertyType, AstPropertyOwner owner, int lifetime, int requestCode)
    throws CommException
  {
    expectState(ClientModelState.BEGIN_SET_GET_PROPERTY);
    this.propertyName = name;
    this.propertyValue = value;
    OwnerType ownerType = null;
    if (owner == AstPropertyOwner.OWNER_DEVICE) {
      ownerType = OwnerType.OWNER_DEVICE;
    } else if (owner == AstPropertyOwner.OWNER_GROUP) {
      ownerType = OwnerType.OWNER_GROUP;
    } else if (owner == AstPropertyOwner.OWNER_USER) {
      ownerType = OwnerType.OWNER_USER;
    }
    ValueType valueType = null;
    if (propertyType == AstPropertyType.BOOLEAN) {
      valueType = ValueType.BOOLEAN;
    } else if (propertyType == AstPropertyType.DATE) {
      valueType = ValueType.DATE;
    } else if (propertyType == AstPropertyType.INTEGER) {
      valueType = ValueType.INTEGER;
    } else if (propertyType == AstPropertyType.OCTETSTRING) {
      valueType = ValueType.OCTETSTRING;
    } else if (propertyType == AstPropertyType.UTF8STRING) {
      valueType = ValueType.UTF8STRING;
    }
    ProtocolMessage message = newMessage(MessageType.SET_PROPERTY);
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.SSMS);
    message.addParam(ParameterId.PROPERTY_TIME_TO_LIVE, Integer.valueOf(lifetime));
    message.addParam(ParameterId.PROPERTY_OWNER, Integer.valueOf(ownerType.getCode()));
    message.addParam(ParameterId.PROPERTY_KEY, name);
    if (value != null) {
      message.addParam(ParameterId.PROPERTY_VALUE, value);
    }
    message.addParam(ParameterId.PROPERTY_TYPE, Integer.valueOf(valueType.getCode()));
    message.addParam(ParameterId.PROPERTY_FLAGS, Integer.valueOf(requestCode));
    dispatchMessage(message);
    this.state = ClientModelState.SET_GET_PROPERTY;
  }
  
  /**
   * Wraps a raw device command for sending; the device's answer returns as `PROXY_DEVICE` and its
   * embedded response is fed back into `handleMessage`.
   */
  private void sendProxyCommand(byte[] embeddedCommand)
  {
    ProtocolMessage message = newMessage(MessageType.PROXY_DEVICE, authMode());
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.DEVICE);
    message.addParam(ParameterId.EMBEDDED_COMMAND, embeddedCommand);
    sendMessage(this.device, message);
  }
  
  private void setDeviceName(String deviceName)
  {
    sendToDevice(new DeviceNameCommand(deviceName));
  }
  
  /**
   * Each returned key is reported to the listener as its own `InformationAvailable` event. After
   * that, the card's PIN state is requested with `CHECK_PIN`.
   */
  public final void onDeviceInformation(HashMap<AstInformationKey, byte[]> information)
    throws CommException
  {
    expectState(ClientModelState.HARDWARE_GET_DEVICE_INFORMATION);
    Iterator<AstInformationKey> keys = information.keySet().iterator();
    while (keys.hasNext())
    {
      AstInformationKey key = keys.next();
      notifyListener(new InformationAvailable(AstContextType.MIDENTITY_AIR_PLUS, key, information.get(key)));
    }
    this.state = ClientModelState.HARDWARE_CHECK_PIN;
    ProtocolMessage message = newMessage(MessageType.CHECK_PIN, authMode());
    message.setDirection(MessageDirection.REQUEST);
    message.setSource(Origin.CLIENT);
    message.setDestination(Origin.DEVICE);
    sendMessage(this.device, message);
  }
  
  /**
   * Discovery is allowed right after `start` or after an earlier discovery or failed connect;
   * results come back through `onDetected`.
   */
  public final void detectDevices()
    throws CommException
  {
    expectState(ClientModelState.HARDWARE_AWAIT_DETECT_OR_CONNECT, ClientModelState.HARDWARE_AWAIT_CONNECT);
    this.state = ClientModelState.HARDWARE_DETECTING;
    sendToDevice(new DiscoverCommand());
  }
  
  public final void onDetected(List<String> deviceNames)
    throws CommException
  {
    expectState(ClientModelState.HARDWARE_DETECTING);
    this.state = ClientModelState.HARDWARE_AWAIT_CONNECT;
    notifyListener(new DetectHwDevicesEndAction(AstStatus.OK, deviceNames));
  }
  
  /**
   * Accepted from both await states, so an app that already knows the device name can skip
   * discovery.
   */
  public final void connectDevice(String deviceName)
    throws CommException
  {
    expectState(ClientModelState.HARDWARE_AWAIT_CONNECT, ClientModelState.HARDWARE_AWAIT_DETECT_OR_CONNECT);
    this.state = ClientModelState.HARDWARE_CONNECTING;
    sendToDevice(new ConnectToCommand(deviceName));
  }
  
  /**
   * A successful connect starts the hardware setup with `DEVICE_RESET`, sent without a device auth
   * mode. A failed connect goes back to `HARDWARE_AWAIT_CONNECT` so the app can retry.
   */
  public final void onConnected(AstStatus status)
    throws CommException
  {
    expectState(ClientModelState.HARDWARE_CONNECTING);
    notifyListener(new ConnectHwEndAction(status));
    if (status == AstStatus.OK)
    {
      this.state = ClientModelState.HARDWARE_DEVICE_RESET;
      ProtocolMessage message = newMessage(MessageType.DEVICE_RESET);
      message.setDirection(MessageDirection.REQUEST);
      message.setSource(Origin.CLIENT);
      message.setDestination(Origin.DEVICE);
      sendMessage(this.device, message);
    }
    else
    {
      this.state = ClientModelState.HARDWARE_AWAIT_CONNECT;
    }
  }
  
  /**
   * Chooses how `handleExit` acts while the server is connected: at once when true, through the
   * direction handshake when false.
   */
  public final void setInteractive(boolean interactive)
  {
    this.interactive = interactive;
  }
  
  /**
   * Virtual-device messages carry no MAC; all others are MAC-authenticated, which matches the MAC
   * requirement in `checkHeader`.
   */
  private AuthMode authMode()
  {
    if (this.session.getDeviceType() == AstDeviceType.VIRTUALDEVICE) {
      return AuthMode.NO;
    }
    return AuthMode.MAC;
  }
  
  /**
   * Marks the server disconnected without sending it anything. If the device is connected it is
   * disconnected next; otherwise the session finishes at once.
   */
  public final void disconnect()
  {
    setServerConnectionState(AstConnectionState.DISCONNECTED);
    if (this.deviceConnection == ConnectionState.CONNECTED)
    {
      this.state = ClientModelState.DISCONNECT_DEVICE;
      sendDeviceDisconnect();
    }
    else
    {
      this.state = ClientModelState.FINAL_STATE;
      notifyFinalState();
    }
  }
  
  // Disconnects the device after 120 seconds without further device traffic
  private void startDisconnectTimer()
  {
    // Cancels any pending task first, so each call restarts a single 120-second window; for
    // example, device traffic every 60 seconds never lets it fire.
    cancelDisconnectTimer();
    NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(159).appendInt(120).newLine();
    this.disconnectTimer = new Timer();
    TimerTask disconnectTask = new TimerTask()
    {
      @Override
      public final void run()
      {
        try
        {
          NativeLogger.LOG.appendWithThread(MidentityModel.this.logTag).appendPlaceholder(160).newLine();
          // The flag is set before the disconnect is sent so that the reply, whatever the current
          // state, is taken as a timer disconnect and only updates the device link.
          MidentityModel.this.disconnectPending = true;
          MidentityModel.this.sendDeviceDisconnect();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    };
    this.disconnectTimer.schedule(disconnectTask, 120000L);
  }
  
  /**
   * Failures while cancelling are printed and ignored, and the field then keeps its old timer.
   */
  private void cancelDisconnectTimer()
  {
    NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(161).newLine();
    if (this.disconnectTimer != null) {
      try
      {
        this.disconnectTimer.cancel();
        this.disconnectTimer.purge();
        this.disconnectTimer = null;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Internal link state; the listener is told `AstConnectionState` values, which also include
   * `RECONNECTED`.
   */
  public enum ConnectionState
  {
    CONNECTED,  DISCONNECTED;
  }
}
