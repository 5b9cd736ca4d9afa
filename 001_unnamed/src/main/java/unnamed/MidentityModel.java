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
import com.selrira.midapp.ast.sdk.comm.StateListener;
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

public class MidentityModel
  extends SecureChannel
{
  // MAC key for the device channel
  private static final byte[] macKey = new byte[32];
  private byte[] clientRisks;
  private BidRequester dispatcher;
  private boolean directionDeferred;
  private boolean directionRequested;
  private boolean disconnectPending = false;
  private AstConfirmationType confirmationType;
  private ConnectionState deviceConnection = ConnectionState.DISCONNECTED;
  private boolean interactive = true;
  private Timer alertTimer;
  private CommKey pendingEvent;
  private SecureChars pin;
  private Timer pollTimer;
  private AstStatus transactionStatus;
  private String propertyName;
  private byte[] propertyValue;
  private int retryCounter;
  private ConnectionState sessionConnection = ConnectionState.DISCONNECTED;
  private MessageHandler transport2;
  private int timeoutSeconds;
  private UpdateStatus updateInfo;
  private int timeoutValue = 3;
  private CommandState2 state = CommandState2.SESSION_DISCONNECTED;
  private ConnectionState hardwareConnection = ConnectionState.DISCONNECTED;
  private final InterfaceNative nativeInterface = new InterfaceNative();
  
  public MidentityModel(DeviceSession paramDeviceSession, StateListener paramStateListener)
    throws CommException
  {
    super(paramDeviceSession, CommModule.CLIENT, null, paramStateListener);
    this.state = CommandState2.SESSION_DISCONNECTED;
    if (paramDeviceSession.getDeviceType() == AstDeviceType.VIRTUALDEVICE)
    {
      this.transport = new NativeSsmsConnection(paramDeviceSession, this, ComponentType.CLIENT_SW);
      return;
    }
    if (paramDeviceSession.getDeviceType() == AstDeviceType.MIDENTITY) {
      this.transport = new NativeSsmsConnection(paramDeviceSession, this, ComponentType.CLIENT_HW);
    }
  }
  
  @Override
  public final void process(Message2 paramMessage)
    throws CommException
  {
    MessageType localCommandId = MessageType.fromCode(paramMessage.getCommandCode());
    // In combined mode, device traffic (re)starts the device disconnect timer
    if ((this.session.getMode() == DeviceSession.ComponentScope.BOTH) && (localCommandId != MessageType.DISCONNECT) && (paramMessage.getSource() == Origin.DEVICE) && (this.session.getDeviceType() == AstDeviceType.MIDENTITY)) {
      if (this.hardwareConnection == ConnectionState.CONNECTED) {
        startDisconnectTimer();
      } else if (localCommandId == MessageType.GET_LOGIN_OTP) {
        this.hardwareConnection = ConnectionState.CONNECTED;
        NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(133).appendText(String.valueOf(this.hardwareConnection)).newLine();
        startDisconnectTimer();
      }
    }
    switch (localCommandId)
    {
    case DEVICE_RESET: 
      expectState(CommandState2.HARDWARE_DEVICE_RESET);
      if (paramMessage.getCommandStatus() == ResultCode.OK)
      {
        this.cipher.reset();
        this.state = CommandState2.HARDWARE_EXCHANGE_PROPERTIES;
        paramMessage = newMessage(MessageType.EXCHANGE_PROPERTIES, authMode());
        paramMessage.setMessageType(MessageDirection.REQUEST);
        paramMessage.setSource(Origin.CLIENT);
        paramMessage.setDestination(Origin.DEVICE);
        paramMessage.addParam(ParameterId.CAPABILITIES, ResponseValidator.buildAstDevicePayload());
        sendMessage(this.transport2, paramMessage);
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_COMMAND_NOT_YET_IMPLEMENTED.code);
      }
      break;
    case PROXY_DEVICE: 
      expectState(CommandState2.SET_GET_PROPERTY);
      byte[] arrayOfByte1;
      if (paramMessage.getCommandStatus() == ResultCode.OK) {
        try
        {
          Iterator localIterator4 = paramMessage.getParams().iterator();
          arrayOfByte1 = TlvUtil.findBytes(ParameterId.EMBEDDED_RESPONSE, localIterator4);
        }
        catch (MessageCodec.ProtocolException localProtocolException4)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_PROXY_DEVICE.code);
        }
      } else {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_PROXY_DEVICE.code);
      }
      handleMessage(arrayOfByte1);
      break;
    case ACTIVATIONCODE_DIALOG: 
      expectState(CommandState2.SESSION_CONNECTING, CommandState2.HARDWARE_ACTIVATION_PENDING);
      ResultCode localResultCode = paramMessage.getCommandStatus();
      if (localResultCode == ResultCode.OK)
      {
        int i2;
        try
        {
          Iterator localIterator2 = paramMessage.getParams().iterator();
          i2 = TlvUtil.findInt(ParameterId.ACTIVATION_DIALOG_REASON, localIterator2);
        }
        catch (MessageCodec.ProtocolException localProtocolException2)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_PIN_DIALOG.code);
        }
        if ((i2 == StatusCode2.OK.getCode()) && (this.state == CommandState2.SESSION_CONNECTING))
        {
          setDeviceName(null);
          notifyLoginEnd(AstStatus.ACTIVATE_CERTIFICATE, new byte[6], "");
          notifyActivationBegin();
          this.state = CommandState2.HARDWARE_BEGIN_ACTIVATION;
        }
        else if ((i2 == StatusCode2.REGISTER_APP.getCode()) && (this.state == CommandState2.SESSION_CONNECTING))
        {
          setDeviceName(null);
          notifyLoginEnd(AstStatus.REGISTER_APP, new byte[6], "");
          notifyActivationBegin();
          this.state = CommandState2.HARDWARE_BEGIN_ACTIVATION;
        }
        else if ((i2 == StatusCode2.PREVIOUS_CREDENTIALS_WRONG.getCode()) && (this.state == CommandState2.HARDWARE_ACTIVATION_PENDING))
        {
          notifyActivationStatus(AstStatus.WRONG_CREDENTIALS);
          notifyActivationBegin();
          this.state = CommandState2.HARDWARE_ACTIVATION_FAILED;
        }
        else if ((i2 == StatusCode2.MISMATCHED_USER.getCode()) && (this.state == CommandState2.HARDWARE_ACTIVATION_PENDING))
        {
          notifyActivationStatus(AstStatus.MISMATCHED_USER);
          notifyActivationBegin();
          this.state = CommandState2.HARDWARE_ACTIVATION_FAILED;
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
    case LOAD_CERTIFICATE_CHAIN_LINK: 
      expectState(CommandState2.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA, CommandState2.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA_ASM);
      int i1;
      int i3;
      if (paramMessage.getCommandStatus() == ResultCode.OK) {
        if (this.state == CommandState2.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA)
        {
          this.state = CommandState2.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA_ASM;
          sendCertificateChainLink(this.session.getConfig().getCertificateSsmsCaAsm());
        }
        else
        {
          this.state = CommandState2.HARDWARE_GET_CERTIFICATE;
          paramMessage = newMessage(MessageType.GET_CERTIFICATE, authMode());
          paramMessage.setMessageType(MessageDirection.REQUEST);
          paramMessage.setSource(Origin.CLIENT);
          paramMessage.setDestination(Origin.DEVICE);
          sendMessage(this.transport2, paramMessage);
        }
      }
      else
      {
        try
        {
          Iterator localIterator5 = paramMessage.getParams().iterator();
          i1 = TlvUtil.findInt(ParameterId.ALERT_ERROR_CODE, localIterator5);
          i3 = TlvUtil.findInt(ParameterId.ALERT_SUB_SYSTEM, localIterator5);
        }
        catch (MessageCodec.ProtocolException localProtocolException5)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_LOAD_CERTIFICATE_CHAIN_LINK.code);
        }
        throw new CommException(i3, i1);
      }
      break;
    case GET_CERTIFICATE: 
      expectState(CommandState2.HARDWARE_GET_CERTIFICATE);
      ResultCode localResultCode2 = paramMessage.getCommandStatus();
      if ((localResultCode2 != ResultCode.OK) && (localResultCode2 != ResultCode.NO_CERTIFICATE_FOUND)) {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_GET_CERTIFICATE.code);
      }
      byte[] arrayOfByte3 = null;
      if (localResultCode2 == ResultCode.OK) {
        try
        {
          Iterator localIterator7 = paramMessage.getParams().iterator();
          arrayOfByte3 = TlvUtil.findBytes(ParameterId.CERTIFICATE, localIterator7);
        }
        catch (MessageCodec.ProtocolException localProtocolException7)
        {
          NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(157).appendThrowable(localProtocolException7).newLine();
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_GET_CERTIFICATE.code);
        }
      }
      this.state = CommandState2.HARDWARE_AWAIT_DO_LOGIN;
      notifyListener(new LoginBegin());
      if (localResultCode2 == ResultCode.OK) {
        notifyListener(new CertificateAction(arrayOfByte3));
      } else {
        NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(158).newLine();
      }
      break;
    case ALERT: 
      handleAlert(paramMessage);
      break;
    case RESET: 
      handleAlert(paramMessage);
      break;
    case POLL: 
      expectState(CommandState2.POLL_TRANSACTION, CommandState2.POLL_DISPLAY_MESSAGE, CommandState2.DISCONNECT_SSMS, CommandState2.SHUTTING_DOWN);
      if (this.state != CommandState2.DISCONNECT_SSMS)
      {
        try
        {
          Thread.sleep(1000L);
        }
        catch (InterruptedException localInterruptedException)
        {
          NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(137).newLine();
        }
        sendPoll();
      }
      break;
    case EXCHANGE_PROPERTIES: 
      expectState(CommandState2.HARDWARE_EXCHANGE_PROPERTIES);
      if (paramMessage.getCommandStatus() == ResultCode.OK)
      {
        byte[] arrayOfByte2;
        try
        {
          Iterator localIterator3 = paramMessage.getParams().iterator();
          TlvUtil.findInt(ParameterId.DEVICE_TYPE, localIterator3);
          arrayOfByte2 = TlvUtil.findBytes(ParameterId.CAPABILITIES, localIterator3);
        }
        catch (MessageCodec.ProtocolException localProtocolException3)
        {
          NativeLogger.LOG.appendWithThread(this.logTag).appendText(ProtocolErrorCode.ERROR_TLV_PARSER_EXCHANGE_PROPERTIES.toString()).appendThrowable(localProtocolException3).newLine();
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_EXCHANGE_PROPERTIES.code);
        }
        if (ResponseValidator.isAstDeviceValid(arrayOfByte2))
        {
          setDeviceConnectionState(AstConnectionState.CONNECTED);
          this.state = CommandState2.HARDWARE_GET_DEVICE_INFORMATION;
          ArrayList localArrayList = new ArrayList();
          if (this.session.isEnabled()) {
            localArrayList.add(AstInformationKey.LOCAL_KS_DEVICE_NAME);
          }
          localArrayList.add(AstInformationKey.DEVICE_SERIAL_NUMBER);
          localArrayList.add(AstInformationKey.DEVICE_HARDWARE_VERSION);
          sendToDevice(new InformationKeysCommand(localArrayList));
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
    case EXCHANGE_CAPABILITIES: 
      expectState(CommandState2.EXCHANGE_CAPABILITIES);
      byte[] arrayOfByte4;
      if (paramMessage.getCommandStatus() == ResultCode.OK) {
        try
        {
          Iterator localIterator8 = paramMessage.getParams().iterator();
          arrayOfByte4 = TlvUtil.findBytes(ParameterId.CAPABILITIES, localIterator8);
        }
        catch (MessageCodec.ProtocolException localProtocolException8)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_EXCHANGE_CAPABILITIES.code);
        }
      } else {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_EXCHANGE_CAPABILITIES.code);
      }
      if (ResponseValidator.isAstValid(arrayOfByte4))
      {
        if ((this.session.getDeviceType() == AstDeviceType.MIDENTITY) && (this.sessionConnection != ConnectionState.CONNECTED)) {
          setServerConnectionState(AstConnectionState.CONNECTED);
        }
        this.state = CommandState2.SESSION_CONNECTING;
        paramMessage = newMessage(MessageType.START_DEVICE_HELLO, authMode());
        paramMessage.setMessageType(MessageDirection.REQUEST);
        paramMessage.setSource(Origin.CLIENT);
        paramMessage.setDestination(Origin.DEVICE);
        paramMessage.addParam(ParameterId.TIMEOUT_VALUE, Integer.valueOf(this.timeoutValue));
        paramMessage.addParam(ParameterId.LOCALE, this.session.getName());
        paramMessage.addParam(ParameterId.SHORT_OTP, Boolean.valueOf(false));
        paramMessage.addParam(ParameterId.CLIENT_TYPE, Integer.valueOf(this.session.getState().getCode()));
        paramMessage.addParam(ParameterId.CLIENT_VERSION, this.session.getKey());
        paramMessage.addParam(ParameterId.CLIENT_CHECKSUM, this.nativeInterface.nb_8());
        paramMessage.addParam(ParameterId.PIN, SecureChars.charsOf(this.pin));
        paramMessage.addParam(ParameterId.CLIENT_OS_VERSION, this.session.getVersion());
        paramMessage.addParam(ParameterId.CLIENT_DEVICE, this.session.getPath());
        paramMessage.addParam(ParameterId.CLIENT_RISKS, this.clientRisks);
        paramMessage.addParam(ParameterId.APP_NAME, this.session.getHost());
        sendMessage(this.transport2, paramMessage);
        SecureChars.wipe(this.pin);
      }
      else
      {
        NativeLogger.LOG.appendWithThread(this.logTag).appendText(ProtocolErrorCode.ERROR_EXCHANGE_CAPABILITIES_INCONSISTENT_CAPABILITIES.toString() + CommonUtils.toHex(arrayOfByte4)).newLine();
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_EXCHANGE_CAPABILITIES_INCONSISTENT_CAPABILITIES.code);
      }
      break;
    case START_DEVICE_HELLO: 
      expectState(CommandState2.SESSION_CONNECTING, CommandState2.HARDWARE_ACTIVATION_PENDING);
      localResultCode = paramMessage.getCommandStatus();
      switch (localResultCode)
      {
      case OK: 
        expectState(CommandState2.SESSION_CONNECTING);
        requestLoginOtp();
        this.state = CommandState2.AWAITING_LOGIN_OTP;
        break;
      case APP_REGISTERED: 
        this.state = CommandState2.DISCONNECT_DEVICE_REGISTRATION;
        sendDeviceDisconnect();
        break;
      case ACTIVATION_SUCCESSFUL: 
        this.state = CommandState2.DISCONNECT_DEVICE_ACTIVATION;
        sendDeviceDisconnect();
        break;
      case INVALID_PIN: 
        try
        {
          Iterator localIterator6 = paramMessage.getParams().iterator();
          this.retryCounter = TlvUtil.findInt(ParameterId.RETRY_COUNTER, localIterator6);
        }
        catch (MessageCodec.ProtocolException localProtocolException6)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_START_DEVICE_HELLO.code);
        }
        notifyLoginEnd(AstStatus.INVALID_PIN, new byte[6], "");
        this.state = CommandState2.HARDWARE_AWAIT_DO_LOGIN;
        break;
      case ACTIVATION_CODE_EXPIRED: 
        notifyActivationStatus(AstStatus.ACTIVATION_CODE_EXPIRED);
        notifyActivationBegin();
        this.state = CommandState2.HARDWARE_ACTIVATION_FAILED;
        break;
      case UPDATE_NECESSARY: 
        try
        {
          Iterator localIterator16 = paramMessage.getParams().iterator();
          String str1 = TlvUtil.findString(ParameterId.DOWNLOAD_URL, localIterator16);
          int i6 = TlvUtil.findInt(ParameterId.UPDATE_TYPE, localIterator16);
          String str3 = TlvUtil.findString(ParameterId.INFO_URL, localIterator16);
          this.updateInfo = new UpdateStatus(AstStatus.UPDATE_NECESSARY, str1, str3, UpdateUtils.toUpdateType(i6));
        }
        catch (MessageCodec.ProtocolException localProtocolException9)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_START_DEVICE_HELLO.code);
        }
        notifyLoginEnd(AstStatus.UPDATE_NECESSARY, new byte[6], "");
        notifyUpdate();
        this.state = CommandState2.DISCONNECT_DEVICE;
        sendDeviceDisconnect();
        break;
      case UPDATE_AVAILABLE: 
        expectState(CommandState2.SESSION_CONNECTING);
        try
        {
          Iterator localIterator17 = paramMessage.getParams().iterator();
          String str2 = TlvUtil.findString(ParameterId.DOWNLOAD_URL, localIterator17);
          int i7 = TlvUtil.findInt(ParameterId.UPDATE_TYPE, localIterator17);
          int i8 = TlvUtil.findInt(ParameterId.EXPIRED_IN_SECONDS, localIterator17);
          String str4 = TlvUtil.findString(ParameterId.INFO_URL, localIterator17);
          this.updateInfo = new UpdateStatus(AstStatus.UPDATE_AVAILABLE, str2, str4, UpdateUtils.toUpdateType(i7), Integer.valueOf(i8));
        }
        catch (MessageCodec.ProtocolException localProtocolException10)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_START_DEVICE_HELLO.code);
        }
        requestLoginOtp();
        this.state = CommandState2.AWAITING_LOGIN_OTP;
        break;
      default: 
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_START_DEVICE_HELLO.code);
      }
      break;
    case GET_LOGIN_OTP: 
      expectState(CommandState2.AWAITING_LOGIN_OTP);
      if (paramMessage.getCommandStatus() == ResultCode.OK)
      {
        String str9;
        byte[] arrayOfByte6;
        try
        {
          Iterator localIterator14 = paramMessage.getParams().iterator();
          str9 = TlvUtil.findString(ParameterId.USER_ID, localIterator14);
          this.timeoutSeconds = TlvUtil.findInt(ParameterId.TIMEOUT_VALUE, localIterator14);
          arrayOfByte6 = TlvUtil.findBytes(ParameterId.LOGIN_OTP, localIterator14);
        }
        catch (MessageCodec.ProtocolException localProtocolException18)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_GET_LOGIN_OTP.code);
        }
        if (this.updateInfo == null)
        {
          notifyLoginEnd(AstStatus.OK, arrayOfByte6, str9);
        }
        else
        {
          notifyLoginEnd(AstStatus.UPDATE_AVAILABLE, arrayOfByte6, str9);
          notifyUpdate();
        }
        sendClientIdle();
        this.state = CommandState2.CLIENT_IDLE;
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_GET_LOGIN_OTP.code);
      }
      break;
    case DISPLAY_MESSAGE_ACKNOWLEDGEMENT: 
      expectState(CommandState2.POLL_DISPLAY_MESSAGE);
      this.state = CommandState2.CLIENT_IDLE;
      notifyListener(new HardwareDisplayEnd());
      paramMessage = newMessage(MessageType.DISPLAY_MESSAGE_ACKNOWLEDGEMENT, authMode());
      paramMessage.setMessageType(MessageDirection.RESPONSE);
      paramMessage.setSource(Origin.CLIENT);
      paramMessage.setDestination(Origin.DEVICE);
      sendMessage(this.transport2, paramMessage);
      break;
    case DISCONNECT: 
      if (paramMessage.getSource() == Origin.SSMS)
      {
        if (paramMessage.getMessageType() == MessageDirection.REQUEST)
        {
          setServerConnectionState(AstConnectionState.DISCONNECTED);
        }
        else
        {
          switch (this.state)
          {
          case DISCONNECT_SSMS_REGISTRATION: 
            this.state = CommandState2.HARDWARE_AWAIT_DO_LOGIN;
            this.cipher.reinitialize();
            notifyListener(new StatusAction(AstStatus.APP_REGISTERED));
            notifyListener(new LoginBegin());
            break;
          case DISCONNECT_SSMS_ACTIVATION: 
            this.state = CommandState2.HARDWARE_AWAIT_DO_LOGIN;
            this.cipher.reinitialize();
            notifyListener(new StatusAction(AstStatus.OK));
            notifyListener(new LoginBegin());
            break;
          default: 
            setServerConnectionState(AstConnectionState.DISCONNECTED);
            if (this.deviceConnection == ConnectionState.CONNECTED)
            {
              this.state = CommandState2.DISCONNECT_DEVICE;
              sendDeviceDisconnect();
            }
            else
            {
              this.state = CommandState2.FINAL_STATE;
              notifyFinalState();
            }
            break;
          }
        }
      }
      else if (paramMessage.getSource() == Origin.DEVICE)
      {
        if (!this.disconnectPending) {
          expectState(CommandState2.DISCONNECT_DEVICE, CommandState2.DISCONNECT_DEVICE_ACTIVATION, CommandState2.DISCONNECT_DEVICE_REGISTRATION);
        }
        if (paramMessage.getMessageType() == MessageDirection.RESPONSE)
        {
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
            this.state = CommandState2.DISCONNECT_SSMS_REGISTRATION;
            sendServerDisconnect();
            break;
          case DISCONNECT_DEVICE_ACTIVATION: 
            this.cipher.reset();
            this.state = CommandState2.DISCONNECT_SSMS_ACTIVATION;
            sendServerDisconnect();
            break;
          default: 
            setDeviceConnectionState(AstConnectionState.DISCONNECTED);
            this.state = CommandState2.FINAL_STATE;
            notifyFinalState();
            break;
          }
        }
        else
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_MODE_DISCONNECT.getCode());
        }
      }
      break;
    case CHANGE_PIN: 
      expectState(CommandState2.CHANGING_PIN, CommandState2.HARDWARE_UNBLOCK_PERFORM, CommandState2.HARDWARE_UNBLOCK_PERFORM_IN_LOGIN);
      localResultCode = paramMessage.getCommandStatus();
      int i9;
      if ((localResultCode == ResultCode.OK) || (localResultCode == ResultCode.INVALID_PIN) || (localResultCode == ResultCode.INVALID_NEW_PIN_FORMAT)) {
        try
        {
          Iterator localIterator9 = paramMessage.getParams().iterator();
          i9 = TlvUtil.findInt(ParameterId.RETRY_COUNTER, localIterator9);
        }
        catch (MessageCodec.ProtocolException localProtocolException11)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_CHANGE_PIN.code);
        }
      } else {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_CHANGE_PIN.code);
      }
      if (this.state == CommandState2.CHANGING_PIN)
      {
        this.state = CommandState2.CLIENT_IDLE;
        notifyChangePinResult(localResultCode, i9);
        sendClientIdle();
        return;
      }
      AstStatus localAstStatus1;
      switch (localResultCode)
      {
      case OK: 
        localAstStatus1 = AstStatus.OK;
        break;
      case INVALID_PIN: 
        localAstStatus1 = AstStatus.INVALID_PUK;
        break;
      case INVALID_NEW_PIN_FORMAT: 
        localAstStatus1 = AstStatus.INVALID_NEW_PIN_FORMAT;
        break;
      default: 
        localAstStatus1 = AstStatus.INTERNAL_ERROR;
      }
      if (this.state == CommandState2.HARDWARE_UNBLOCK_PERFORM_IN_LOGIN)
      {
        this.state = CommandState2.HARDWARE_AWAIT_DO_LOGIN;
      }
      else if (localAstStatus1 == AstStatus.OK)
      {
        this.state = CommandState2.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA;
        sendCertificateChainLink(this.session.getConfig().getCertificateSsmsCa());
      }
      else
      {
        this.state = CommandState2.HARDWARE_UNBLOCK_BEGIN;
      }
      notifyListener(new StatusCode(localAstStatus1, i9));
      break;
    case TRANSACTION_ACKNOWLEDGEMENT: 
      expectStates(CommandState2.giveDirectionStates, CommandState2.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG, CommandState2.CLIENT_IDLE, CommandState2.AWAITING_CONFIRMED_TRANSACTION);
      if (paramMessage.getCommandStatus() == ResultCode.OK)
      {
        if (this.state.isGiveDirectionState())
        {
          notifyFinish();
          this.state = CommandState2.CLIENT_IDLE;
        }
        paramMessage = newMessage(MessageType.TRANSACTION_ACKNOWLEDGEMENT);
        paramMessage.setMessageType(MessageDirection.RESPONSE);
        paramMessage.setSource(Origin.CLIENT);
        paramMessage.setDestination(Origin.SSMS);
        dispatchMessage(paramMessage);
        if (this.state == CommandState2.AWAITING_CONFIRMED_TRANSACTION)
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
        if ((this.state == CommandState2.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG) || (this.state == CommandState2.AWAITING_CONFIRMED_TRANSACTION)) {
          notifyListener(new Proceed());
        }
        this.state = CommandState2.CLIENT_IDLE;
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_TRANSACTION_ACKNOWLEDGEMENT.code);
      }
      break;
    case DISPLAY_MESSAGE_DIALOG: 
      expectStates(CommandState2.giveDirectionStates, CommandState2.CLIENT_IDLE);
      if (this.state.isGiveDirectionState()) {
        notifyFinish();
      }
      String str5;
      Severity localSeverity1;
      try
      {
        Iterator localIterator10 = paramMessage.getParams().iterator();
        str5 = TlvUtil.findString(ParameterId.DISPLAY_MESSAGE, localIterator10);
        int i10 = TlvUtil.findInt(ParameterId.MESSAGE_TYPE, localIterator10);
        localSeverity1 = Severity.fromCode(i10);
      }
      catch (MessageCodec.ProtocolException localProtocolException12)
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_DISPLAY_MESSAGE_DIALOG.code);
      }
      AstMessageType localAstMessageType2;
      if (localSeverity1 == Severity.DISPLAYED_ON_HARDWARE) {
        localAstMessageType2 = AstMessageType.DISPLAYED_ON_HARDWARE;
      } else if (localSeverity1 == Severity.ERROR) {
        localAstMessageType2 = AstMessageType.ERROR;
      } else if (localSeverity1 == Severity.INFORMATION) {
        localAstMessageType2 = AstMessageType.INFO;
      } else if (localSeverity1 == Severity.WARNING) {
        localAstMessageType2 = AstMessageType.WARNING;
      } else {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_DISPLAY_MESSAGE_DIALOG_UNKNOWN_TYPE.code);
      }
      if (localSeverity1 == Severity.DISPLAYED_ON_HARDWARE)
      {
        this.state = CommandState2.POLL_DISPLAY_MESSAGE;
        notifyListener(new HardwareDisplayBegin());
        sendPoll();
      }
      else
      {
        this.state = CommandState2.CLIENT_IDLE;
        notifyListener(new DisplayMessage(str5, localAstMessageType2));
        paramMessage = newMessage(MessageType.DISPLAY_MESSAGE_DIALOG, authMode());
        paramMessage.setMessageType(MessageDirection.RESPONSE);
        paramMessage.setSource(Origin.CLIENT);
        paramMessage.setDestination(Origin.DEVICE);
        sendMessage(this.transport2, paramMessage);
      }
      break;
    case DISPLAY_TRANSACTION_DIALOG: 
      expectStates(CommandState2.giveDirectionStates, CommandState2.CLIENT_IDLE, CommandState2.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG, CommandState2.VERIFYING_PIN);
      if (paramMessage.getCommandStatus() == ResultCode.OK)
      {
        if (this.state.isGiveDirectionState())
        {
          notifyFinish();
          this.state = CommandState2.CLIENT_IDLE;
        }
        if (this.state == CommandState2.VERIFYING_PIN) {
          notifyPinStatus(AstStatus.OK, 0);
        }
        String str6;
        int i11;
        int i12;
        try
        {
          Iterator localIterator11 = paramMessage.getParams().iterator();
          str6 = TlvUtil.findString(ParameterId.DISPLAY_MESSAGE, localIterator11);
          i11 = TlvUtil.findInt(ParameterId.TIMEOUT_VALUE, localIterator11);
          i12 = TlvUtil.findInt(ParameterId.CONFIRMATION_TYPE, localIterator11);
        }
        catch (MessageCodec.ProtocolException localProtocolException13)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_DISPLAY_TRANSACTION_DIALOG.code);
        }
        if (i12 == ConfirmationMode.FULL_CONFIRMATION.getCode()) {
          this.confirmationType = AstConfirmationType.CONFIRMATION_REQUIRED;
        } else if (i12 == ConfirmationMode.NO_CONFIRMATION.getCode()) {
          this.confirmationType = AstConfirmationType.NO_CONFIRMATION;
        } else if (i12 == ConfirmationMode.HARDWARE_CONFIRMATION.getCode()) {
          this.confirmationType = AstConfirmationType.HARDWARE_CONFIRMATION;
        } else {
          this.confirmationType = AstConfirmationType.SPLIT_CONFIRMATION;
        }
        if ((this.state != CommandState2.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG) && (this.state != CommandState2.VERIFYING_PIN)) {
          notifyProgress(i11);
        }
        if (this.confirmationType == AstConfirmationType.HARDWARE_CONFIRMATION)
        {
          notifyListener(new Refresh());
          sendPoll();
          this.state = CommandState2.POLL_TRANSACTION;
        }
        else
        {
          notifyListener(new Confirmation(str6, this.confirmationType));
          this.state = CommandState2.REQUESTING_TRANSACTION_DIALOG;
        }
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_DISPLAY_TRANSACTION_DIALOG.code);
      }
      break;
    case PIN_DIALOG: 
      expectStates(CommandState2.giveDirectionStates, CommandState2.CLIENT_IDLE, CommandState2.VERIFYING_PIN);
      if (paramMessage.getCommandStatus() == ResultCode.OK)
      {
        if (this.state.isGiveDirectionState())
        {
          notifyFinish();
          this.state = CommandState2.CLIENT_IDLE;
        }
        int i13;
        int i14;
        try
        {
          Iterator localIterator12 = paramMessage.getParams().iterator();
          this.retryCounter = TlvUtil.findInt(ParameterId.RETRY_COUNTER, localIterator12);
          i13 = TlvUtil.findInt(ParameterId.TIMEOUT_VALUE, localIterator12);
          i14 = TlvUtil.findInt(ParameterId.PIN_DIALOG_REASON, localIterator12);
        }
        catch (MessageCodec.ProtocolException localProtocolException14)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_PIN_DIALOG.code);
        }
        if (this.state == CommandState2.CLIENT_IDLE) {
          switch (i14)
          {
          case 1: 
            notifyProgress(i13);
            notifyListener(new DevicePinReason(this.session.getDeviceType(), AstPinReason.TRANSACTION));
            break;
          case 2: 
            notifyPinStatus(AstStatus.INVALID_PIN, this.retryCounter);
            break;
          }
        } else if (this.state == CommandState2.VERIFYING_PIN) {
          notifyPinStatus(AstStatus.INVALID_PIN, this.retryCounter);
        }
        this.state = CommandState2.REQUESTING_PIN;
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_PIN_DIALOG.code);
      }
      break;
    case GIVE_DIRECTION: 
      if (paramMessage.getCommandStatus() == ResultCode.OK)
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
      expectState(CommandState2.SET_GET_PROPERTY);
      if ((paramMessage.getCommandStatus() == ResultCode.OK) || (paramMessage.getCommandStatus() == ResultCode.TEXT_TOO_LONG) || (paramMessage.getCommandStatus() == ResultCode.INVALID_KEY_LENGTH) || (paramMessage.getCommandStatus() == ResultCode.PROPERTY_NOT_EXISTS))
      {
        AstStatus localAstStatus3 = null;
        if (paramMessage.getCommandStatus() == ResultCode.OK) {
          localAstStatus3 = AstStatus.OK;
        } else if (paramMessage.getCommandStatus() == ResultCode.TEXT_TOO_LONG) {
          localAstStatus3 = AstStatus.TEXT_TOO_LONG;
        } else if (paramMessage.getCommandStatus() == ResultCode.INVALID_KEY_LENGTH) {
          localAstStatus3 = AstStatus.INVALID_KEY_LENGTH;
        } else if (paramMessage.getCommandStatus() == ResultCode.PROPERTY_NOT_EXISTS) {
          localAstStatus3 = AstStatus.PROPERTY_NOT_EXISTS;
        }
        if (localAstStatus3 != AstStatus.OK)
        {
          notifyListener(new PropertyEvent(localAstStatus3, null, null, 0));
          this.state = CommandState2.CLIENT_IDLE;
          sendClientIdle();
        }
        else
        {
          byte[] arrayOfByte5;
          int i15;
          int i16;
          try
          {
            Iterator localIterator13 = paramMessage.getParams().iterator();
            arrayOfByte5 = TlvUtil.findBytes(ParameterId.PROPERTY_VALUE, localIterator13);
            i15 = TlvUtil.findInt(ParameterId.PROPERTY_TYPE, localIterator13);
            i16 = TlvUtil.findInt(ParameterId.PROPERTY_FLAGS, localIterator13);
          }
          catch (MessageCodec.ProtocolException localProtocolException15)
          {
            NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(155).appendThrowable(localProtocolException15).newLine();
            throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_PROXY_DEVICE.code);
          }
          ValueType localValueType1 = ValueType.fromCode(i15);
          if (localValueType1 != null)
          {
            AstPropertyType localAstPropertyType1 = null;
            if (localValueType1 == ValueType.BOOLEAN) {
              localAstPropertyType1 = AstPropertyType.BOOLEAN;
            } else if (localValueType1 == ValueType.DATE) {
              localAstPropertyType1 = AstPropertyType.DATE;
            } else if (localValueType1 == ValueType.INTEGER) {
              localAstPropertyType1 = AstPropertyType.INTEGER;
            } else if (localValueType1 == ValueType.OCTETSTRING) {
              localAstPropertyType1 = AstPropertyType.OCTETSTRING;
            } else if (localValueType1 == ValueType.UTF8STRING) {
              localAstPropertyType1 = AstPropertyType.UTF8STRING;
            }
            if ((this.propertyName != null) && (this.propertyName.equals("KS.DeviceName")))
            {
              String str7;
              if ((arrayOfByte5.length < 3) || (arrayOfByte5.length > 64)) {
                throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_DEVICE_NAME_LENGTH.getCode());
              }
              try
              {
                str7 = new String(arrayOfByte5, "UTF-8");
              }
              catch (UnsupportedEncodingException localUnsupportedEncodingException)
              {
                throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNSUPPORTED_ENCODING_FOR_DEVICE_NAME.getCode());
              }
              setDeviceName(str7);
            }
            notifyListener(new PropertyEvent(localAstStatus3, arrayOfByte5, localAstPropertyType1, i16));
            this.state = CommandState2.CLIENT_IDLE;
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
      expectState(CommandState2.SET_GET_PROPERTY);
      if ((paramMessage.getCommandStatus() == ResultCode.OK) || (paramMessage.getCommandStatus() == ResultCode.TEXT_TOO_LONG) || (paramMessage.getCommandStatus() == ResultCode.INVALID_KEY_LENGTH) || (paramMessage.getCommandStatus() == ResultCode.NOT_UNIQUE) || (paramMessage.getCommandStatus() == ResultCode.NEGATIVE_STATUS) || (paramMessage.getCommandStatus() == ResultCode.PROPERTY_READ_ONLY))
      {
        AstStatus localAstStatus3 = null;
        if (paramMessage.getCommandStatus() == ResultCode.OK) {
          localAstStatus3 = AstStatus.OK;
        } else if (paramMessage.getCommandStatus() == ResultCode.TEXT_TOO_LONG) {
          localAstStatus3 = AstStatus.TEXT_TOO_LONG;
        } else if (paramMessage.getCommandStatus() == ResultCode.INVALID_KEY_LENGTH) {
          localAstStatus3 = AstStatus.INVALID_KEY_LENGTH;
        } else if (paramMessage.getCommandStatus() == ResultCode.NOT_UNIQUE) {
          localAstStatus3 = AstStatus.NOT_UNIQUE;
        } else if (paramMessage.getCommandStatus() == ResultCode.PROPERTY_READ_ONLY) {
          localAstStatus3 = AstStatus.READ_ONLY;
        } else if (paramMessage.getCommandStatus() == ResultCode.NEGATIVE_STATUS) {
          localAstStatus3 = AstStatus.NEGATIVE;
        }
        int i16 = -1;
        int i17 = -1;
        if (paramMessage.getCommandStatus() == ResultCode.NEGATIVE_STATUS) {
          try
          {
            Iterator localIterator18 = paramMessage.getParams().iterator();
            i17 = TlvUtil.findInt(ParameterId.ALERT_ERROR_CODE, localIterator18);
            i16 = TlvUtil.findInt(ParameterId.ALERT_SUB_SYSTEM, localIterator18);
          }
          catch (MessageCodec.ProtocolException localProtocolException16)
          {
            NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(156).appendThrowable(localProtocolException16).toString();
            throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_SET_PROPERTY.code);
          }
        }
        if ((this.propertyName != null) && (this.propertyName.equals("KS.DeviceName")) && (localAstStatus3 == AstStatus.OK))
        {
          if ((this.propertyValue.length < 3) || (this.propertyValue.length > 64)) {
            throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_DEVICE_NAME_LENGTH.getCode());
          }
          String str8;
          try
          {
            str8 = new String(this.propertyValue, "UTF-8");
          }
          catch (UnsupportedEncodingException localUnsupportedEncodingException2)
          {
            throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNSUPPORTED_ENCODING_FOR_DEVICE_NAME.getCode());
          }
          setDeviceName(str8);
        }
        notifyListener(new RetryStatus(localAstStatus3, i16, i17));
        sendClientIdle();
        this.state = CommandState2.CLIENT_IDLE;
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_SET_PROPERTY.code);
      }
      break;
    case CHECK_PIN: 
      expectState(CommandState2.HARDWARE_CHECK_PIN);
      if (paramMessage.getCommandStatus() == ResultCode.OK)
      {
        int i18;
        try
        {
          Iterator localIterator15 = paramMessage.getParams().iterator();
          i18 = TlvUtil.findInt(ParameterId.PIN_STATE, localIterator15);
          TlvUtil.findInt(ParameterId.PIN_MIN_LENGTH, localIterator15);
          TlvUtil.findInt(ParameterId.PIN_MAX_LENGTH, localIterator15);
          TlvUtil.findInt(ParameterId.PUK_MIN_LENGTH, localIterator15);
          TlvUtil.findInt(ParameterId.PUK_MAX_LENGTH, localIterator15);
        }
        catch (MessageCodec.ProtocolException localProtocolException17)
        {
          throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_CHECK_PIN.code);
        }
        SmartCardStatus localSmartCardStatus = SmartCardStatus.fromCode(i18);
        switch (localSmartCardStatus)
        {
        case SC_OK: 
          this.state = CommandState2.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA;
          sendCertificateChainLink(this.session.getConfig().getCertificateSsmsCa());
          break;
        case SC_NEED_PIN: 
          this.state = CommandState2.HARDWARE_TRANSPORT_BEGIN;
          notifyCheckPin(AstCheckPinReason.SC_NEED_PIN);
          break;
        case SC_NEED_PUK_PIN: 
          this.state = CommandState2.HARDWARE_TRANSPORT_BEGIN;
          notifyCheckPin(AstCheckPinReason.SC_NEED_PUK_PIN);
          break;
        case SC_BLOCKED: 
          this.state = CommandState2.HARDWARE_UNBLOCK_BEGIN;
          notifyListener(new Wakeup());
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
    case HANDLE_TRANSPORT_PIN: 
      expectState(CommandState2.HARDWARE_TRANSPORT_PERFORM);
      this.state = CommandState2.HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA;
      notifyListener(new ErrorStatus(AstStatus.OK));
      sendCertificateChainLink(this.session.getConfig().getCertificateSsmsCa());
      break;
    default: 
      NativeLogger.LOG.appendWithThread(this.logTag).appendText(ProtocolErrorCode.ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.toString()).appendPlaceholder(134).appendText(localCommandId.toString()).newLine();
      throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.code);
    }
  }
  
  @Override
  protected final void checkHeader(Header paramHeader)
    throws CommException
  {
    if ((this.session.getDeviceType() == AstDeviceType.VIRTUALDEVICE) || (paramHeader.getSource() != Origin.DEVICE))
    {
      super.checkHeader(paramHeader);
    }
    else if ((paramHeader.getCommandCode() != MessageType.DEVICE_RESET.getCode()) && (paramHeader.getCommandCode() != MessageType.ALERT.getCode()))
    {
      if (paramHeader.getAuthMode() != AuthMode.MAC)
      {
        NativeLogger.LOG.appendWithThread(this.logTag).appendText(AsmAlerts.PARSE_ERROR_MISSING_MAC.toString()).appendPlaceholder(135).appendText(paramHeader.toString()).newLine();
        throw new CommException(ComponentId.CLIENT_MODEL, AsmAlerts.PARSE_ERROR_MISSING_MAC.getKey());
      }
    }
    else {
      super.checkHeader(paramHeader);
    }
  }
  
  private void handleAlert(Message2 paramMessage)
    throws CommException
  {
    int i1;
    int i2;
    try
    {
      Iterator localIterator = paramMessage.getParams().iterator();
      TlvUtil.findString(ParameterId.DISPLAY_MESSAGE, localIterator);
      i1 = TlvUtil.findInt(ParameterId.ALERT_ERROR_CODE, localIterator);
      i2 = TlvUtil.findInt(ParameterId.ALERT_SUB_SYSTEM, localIterator);
    }
    catch (MessageCodec.ProtocolException localProtocolException)
    {
      throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_TLV_PARSER_ALERT.code);
    }
    this.state = CommandState2.SHUTTING_DOWN;
    notifyError(new CommException(i2, i1));
    if (paramMessage.getSource() == Origin.DEVICE) {
      setDeviceConnectionState(AstConnectionState.DISCONNECTED);
    } else {
      setServerConnectionState(AstConnectionState.DISCONNECTED);
    }
  }
  
  public final void start(X509Certificate paramX509Certificate, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, SecureChars paramSecureString, byte[] paramArrayOfByte3, int paramInt, UpdateStatus paramEvent)
    throws CommException
  {
    expectState(CommandState2.SESSION_DISCONNECTED);
    this.updateInfo = paramEvent;
    this.disconnectPending = false;
    dispatchTask(new UrlCommand(this.session.getConfig().getUrl()));
    if (this.session.getDeviceType() == AstDeviceType.VIRTUALDEVICE)
    {
      this.transport2 = new VirtualDeviceProtocol(this.session, this.transport, this);
      PublicKey localPublicKey = CertificateUtils.toPublicKey(this.session.getConfig().getServerPublicKey());
      sendToDevice(new CertificateCommand2(paramX509Certificate, paramArrayOfByte1, paramArrayOfByte2, localPublicKey));
      this.deviceConnection = ConnectionState.CONNECTED;
      this.sessionConnection = ConnectionState.CONNECTED;
      this.state = CommandState2.EXCHANGE_CAPABILITIES;
      sendExchangeCapabilities();
    }
    else if (this.session.getDeviceType() == AstDeviceType.MIDENTITY)
    {
      this.transport2 = new BluetoothDeviceConnection(this.session, this.transport, this);
      try
      {
        this.cipher.reset();
        this.cipher.setKey(macKey);
      }
      catch (InvalidKeyException localInvalidKeyException)
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_MAC_SETUP_KEY.code);
      }
      catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_MAC_SETUP_KEY.code);
      }
      catch (NoSuchProviderException localNoSuchProviderException)
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_MAC_SETUP_KEY.code);
      }
      sendToDevice(new CertificateCommand2(null, paramArrayOfByte1, paramArrayOfByte2, null));
      this.state = CommandState2.HARDWARE_AWAIT_DETECT_OR_CONNECT;
    }
    else
    {
      throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_DEVICE_TYPE.code);
    }
    this.pin = paramSecureString;
    this.clientRisks = paramArrayOfByte3;
    this.retryCounter = paramInt;
    this.dispatcher = new BidRequester(this.session, this);
  }
  
  private void sendExchangeCapabilities()
    throws CommException
  {
    Message2 localMessage2 = newMessage(MessageType.EXCHANGE_CAPABILITIES);
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.SSMS);
    localMessage2.addParam(ParameterId.CAPABILITIES, ResponseValidator.buildAstPayload());
    dispatchMessage(localMessage2);
  }
  
  private void requestLoginOtp()
  {
    Message2 localMessage2 = newMessage(MessageType.GET_LOGIN_OTP, authMode());
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.DEVICE);
    sendMessage(this.transport2, localMessage2);
  }
  
  private void notifyLoginEnd(AstStatus paramAstStatus, byte[] paramArrayOfByte, String paramString)
  {
    notifyListener(new LoginEnd(paramAstStatus, CommonUtils.toHex(paramArrayOfByte), paramString, this.retryCounter, 0));
  }
  
  private void notifyProgress(int paramInt)
  {
    notifyListener(new ProgressUpdate(paramInt));
  }
  
  public final void confirmPin(AstConfirmation paramAstConfirmation, SecureChars paramSecureString)
    throws CommException
  {
    expectState(CommandState2.REQUESTING_PIN);
    
    NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(136).appendText(String.valueOf(paramAstConfirmation)).newLine();
    
    Message2 localMessage2 = newMessage(MessageType.PIN_DIALOG, authMode());
    localMessage2.setMessageType(MessageDirection.RESPONSE);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.DEVICE);
    switch (paramAstConfirmation)
    {
    case OK: 
      localMessage2.setCommandStatus(ResultCode.OK);
      localMessage2.addParam(ParameterId.PIN, SecureChars.charsOf(paramSecureString));
      break;
    case CANCEL: 
      localMessage2.setCommandStatus(ResultCode.USER_CANCEL);
      break;
    case TIMEOUT: 
      localMessage2.setCommandStatus(ResultCode.USER_CONFIRMATION_TIMEOUT);
      break;
    }
    sendMessage(this.transport2, localMessage2);
    SecureChars.wipe(paramSecureString);
    switch (paramAstConfirmation)
    {
    case OK: 
      this.state = CommandState2.VERIFYING_PIN;
      break;
    case CANCEL: 
      notifyPinStatus(AstStatus.USER_CANCEL, this.retryCounter);
      this.state = CommandState2.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG;
      break;
    case TIMEOUT: 
      notifyPinStatus(AstStatus.USER_CONFIRMATION_TIMEOUT, this.retryCounter);
      this.state = CommandState2.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG;
    }
  }
  
  public final void onPinVerificationResult(AstStatus paramAstStatus, int paramInt)
    throws CommException
  {
    expectState(CommandState2.VERIFYING_PIN);
    this.retryCounter = paramInt;
    notifyPinStatus(paramAstStatus, paramInt);
    this.state = CommandState2.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG;
  }
  
  private void notifyPinStatus(AstStatus paramAstStatus, int paramInt)
  {
    notifyListener(new PinRequiredEnd(paramAstStatus, paramInt));
  }
  
  public final void createCipher()
    throws CommException
  {
    expectState(CommandState2.POLL_TRANSACTION);
    this.state = CommandState2.AWAITING_CONFIRMED_TRANSACTION;
  }
  
  private void sendPoll()
  {
    Message2 localMessage2 = newMessage(MessageType.POLL, authMode());
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.DEVICE);
    localMessage2.setCommandStatus(ResultCode.OK);
    sendMessage(this.transport2, localMessage2);
  }
  
  public final void confirmTransaction(AstConfirmation paramAstConfirmation, String paramString)
    throws CommException
  {
    expectState(CommandState2.REQUESTING_TRANSACTION_DIALOG);
    
    NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(138).appendText(paramAstConfirmation.toString()).newLine();
    
    Message2 localMessage2 = newMessage(MessageType.DISPLAY_TRANSACTION_DIALOG, authMode());
    localMessage2.setMessageType(MessageDirection.RESPONSE);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.DEVICE);
    switch (paramAstConfirmation)
    {
    case OK: 
      localMessage2.setCommandStatus(ResultCode.OK);
      localMessage2.addParam(ParameterId.DISPLAY_MESSAGE, paramString);
      break;
    case TIMEOUT: 
      localMessage2.setCommandStatus(ResultCode.USER_CONFIRMATION_TIMEOUT);
      break;
    default: 
      localMessage2.setCommandStatus(ResultCode.USER_CANCEL);
    }
    sendMessage(this.transport2, localMessage2);
    switch (paramAstConfirmation)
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
    this.state = CommandState2.AWAITING_CONFIRMED_TRANSACTION;
  }
  
  private void notifyFinish()
  {
    notifyListener(new FinishAction());
  }
  
  public final void requestChangePin()
  {
    if (this.state != CommandState2.CLIENT_IDLE) {
      notifyFinish();
    } else {
      setState(CommandState2.GIVE_DIRECTION_CHANGE_PIN);
    }
  }
  
  private void sendServerDisconnect()
    throws CommException
  {
    Message2 localMessage2 = newMessage(MessageType.DISCONNECT);
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.SSMS);
    dispatchMessage(localMessage2);
  }
  
  private void sendDeviceDisconnect()
  {
    Message2 localMessage2 = newMessage(MessageType.DISCONNECT, authMode());
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.DEVICE);
    sendMessage(this.transport2, localMessage2);
  }
  
  public final void changePin(AstConfirmation paramAstConfirmation, SecureChars paramSecureString1, SecureChars paramSecureString2, SecureChars paramSecureString3)
    throws CommException
  {
    expectState(CommandState2.BEGIN_PIN_CHANGE);
    if (paramAstConfirmation == AstConfirmation.OK)
    {
      sendChangePin(paramSecureString1, paramSecureString2, paramSecureString3);
      this.state = CommandState2.CHANGING_PIN;
    }
    else
    {
      notifyChangePinResult(ResultCode.USER_CANCEL, 0);
      sendClientIdle();
      this.state = CommandState2.CLIENT_IDLE;
    }
    SecureChars.wipe(paramSecureString1);
    SecureChars.wipe(paramSecureString2);
    SecureChars.wipe(paramSecureString3);
  }
  
  private void sendChangePin(SecureChars paramSecureString1, SecureChars paramSecureString2, SecureChars paramSecureString3)
  {
    Message2 localMessage2 = newMessage(MessageType.CHANGE_PIN, authMode());
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.DEVICE);
    localMessage2.setCommandStatus(ResultCode.OK);
    localMessage2.addParam(ParameterId.NEW_PIN, SecureChars.charsOf(paramSecureString3));
    localMessage2.addParam(ParameterId.PUK, SecureChars.charsOf(paramSecureString2));
    localMessage2.addParam(ParameterId.PIN, SecureChars.charsOf(paramSecureString1));
    sendMessage(this.transport2, localMessage2);
  }
  
  private void notifyChangePinResult(ResultCode paramResultCode, int paramInt)
    throws CommException
  {
    AstStatus localAstStatus;
    switch (paramResultCode)
    {
    case OK: 
      localAstStatus = AstStatus.OK;
      break;
    case INVALID_PIN: 
      localAstStatus = AstStatus.INVALID_PIN;
      break;
    case INVALID_NEW_PIN_FORMAT: 
      localAstStatus = AstStatus.INVALID_NEW_PIN_FORMAT;
      break;
    case USER_CANCEL: 
      localAstStatus = AstStatus.USER_CANCEL;
      break;
    default: 
      throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_CHANGE_PIN.code);
    }
    notifyListener(new StatusWithCode(localAstStatus, paramInt));
  }
  
  private void sendClientIdle()
    throws CommException
  {
    Message2 localMessage2 = newMessage(MessageType.CLIENT_IDLE);
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.SSMS);
    dispatchMessage(localMessage2);
  }
  
  private void expectState(CommandState2... paramVarArgs)
    throws CommException
  {
    this.state.requireState(paramVarArgs);
  }
  
  private void expectStates(CommandState2[] paramArrayOfCommandState2, CommandState2... paramVarArgs)
    throws CommException
  {
    CommandState2[] arrayOfCommandState2 = new CommandState2[paramArrayOfCommandState2.length + paramVarArgs.length];
    System.arraycopy(paramArrayOfCommandState2, 0, arrayOfCommandState2, 0, paramArrayOfCommandState2.length);
    System.arraycopy(paramVarArgs, 0, arrayOfCommandState2, paramArrayOfCommandState2.length, paramVarArgs.length);
    this.state.requireState(arrayOfCommandState2);
  }
  
  @Override
  protected final void dispatchTask(Task paramTask)
    throws CommException
  {
    super.dispatchTask(paramTask);
    if (this.sessionConnection == ConnectionState.CONNECTED) {
      startPollTimer();
    }
  }
  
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
      catch (Exception localException)
      {
        NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(140).newLine();
      }
    }
  }
  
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
            MidentityModel.this.dispatcher.dispatch(new ServerPollCommand());
          }
          catch (Exception localException)
          {
            NativeLogger.LOG.appendWithThread(MidentityModel.this.logTag).appendPlaceholder(142).newLine();
          }
        }
      };
      NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(143).appendInt(this.timeoutSeconds).newLine();
      this.pollTimer.schedule(pollTask, this.timeoutSeconds * 1000, this.timeoutSeconds * 1000);
    }
  }
  
  private synchronized void setState(CommandState2 paramCommandState2)
  {
    if (this.state.isGiveDirectionState())
    {
      if ((paramCommandState2 == CommandState2.GIVE_DIRECTION_ALERT) || (paramCommandState2 == CommandState2.GIVE_DIRECTION_DISCONNECT)) {
        this.state = paramCommandState2;
      }
      return;
    }
    this.directionRequested = false;
    this.directionDeferred = false;
    this.state = paramCommandState2;
    this.dispatcher.dispatch(new ServerPollCommand());
  }
  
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
  
  private void performDirection()
    throws CommException
  {
    expectState(CommandState2.giveDirectionStates);
    this.directionRequested = false;
    this.directionDeferred = false;
    switch (this.state)
    {
    case GIVE_DIRECTION_CHANGE_PIN: 
      this.state = CommandState2.BEGIN_PIN_CHANGE;
      notifyListener(new PinChangeBegin(AstStatus.OK));
      break;
    case GIVE_DIRECTION_ALERT: 
      this.state = CommandState2.ALERT_SSMS;
      sendAlert(new CommException(this.pendingEvent.secondaryIndex, this.pendingEvent.primaryIndex));
      break;
    case GIVE_DIRECTION_DISCONNECT: 
      this.state = CommandState2.DISCONNECT_SSMS;
      sendServerDisconnect();
      break;
    case GIVE_DIRECTION_GET_PROPERTY: 
      this.state = CommandState2.BEGIN_SET_GET_PROPERTY;
      notifyListener(new DeviceStatus(AstStatus.OK));
      break;
    case GIVE_DIRECTION_SET_PROPERTY: 
      this.state = CommandState2.BEGIN_SET_GET_PROPERTY;
      notifyListener(new Terminate(AstStatus.OK));
    }
  }
  
  private void notifyError(CommException paramCommException)
  {
    notifyListener(new ProgressAction(paramCommException.code, paramCommException.detail));
  }
  
  private void sendAlert(CommException paramCommException)
  {
    Message2 localMessage2 = new Message2(MessageCodec.ProtocolVersion.Version_2, MessageType.ALERT);
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.SSMS);
    localMessage2.addParam(ParameterId.DISPLAY_MESSAGE, null);
    localMessage2.addParam(ParameterId.ALERT_ERROR_CODE, Integer.valueOf(paramCommException.detail));
    localMessage2.addParam(ParameterId.ALERT_SUB_SYSTEM, Integer.valueOf(paramCommException.code));
    try
    {
      dispatchMessage(localMessage2);
    }
    catch (CommException localCommException)
    {
      NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(144).newLine();
    }
  }
  
  @Override
  public final void onError(CommException paramCommException)
  {
    if ((this.state != CommandState2.DISCONNECT_DEVICE) && (this.state != CommandState2.DISCONNECT_SSMS) && (this.state != CommandState2.SHUTTING_DOWN) && (this.state != CommandState2.FINAL_STATE)) {
      notifyError(paramCommException);
    } else {
      NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(145).appendInt(paramCommException.code).appendPlaceholder(146).appendInt(paramCommException.detail).appendPlaceholder(147).appendText(this.state.toString()).newLine();
    }
  }
  
  public final void stop()
  {
    if (this.transport != null) {
      this.transport.stop();
    }
    if (this.transport2 != null)
    {
      this.transport2.stop();
      if (this.deviceConnection == ConnectionState.CONNECTED) {
        setDeviceConnectionState(AstConnectionState.DISCONNECTED);
      }
    }
    if (this.dispatcher != null) {
      this.dispatcher.stop();
    }
    SecureChars.wipe(this.pin);
    this.clientRisks = null;
    this.transport = null;
    this.dispatcher = null;
    this.transport2 = null;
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
    this.state = CommandState2.SESSION_DISCONNECTED;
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
  
  private void sendToDevice(Task paramTask)
  {
    this.transport2.dispatch(paramTask);
  }
  
  public final void handleServerCommand(CommKey paramCommKey)
    throws CommException
  {
    NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(148).appendText(paramCommKey.toString()).appendPlaceholder(149).appendText(this.sessionConnection.toString()).appendPlaceholder(150).appendText(this.deviceConnection.toString()).appendPlaceholder(151).appendText(this.state.toString()).appendPlaceholder(152).appendBoolean(this.interactive).appendPlaceholder(153).newLine();
    if ((paramCommKey.handle == Command.DO_UPDATE) && ((this.state.isInSetup()) || (this.state.isTransactionState())))
    {
      notifyFinish();
      return;
    }
    if (this.sessionConnection == ConnectionState.CONNECTED)
    {
      this.pendingEvent = paramCommKey;
      if ((this.interactive) && (paramCommKey.handle == Command.ALERT))
      {
        this.state = CommandState2.ALERT_SSMS;
        sendAlert(new CommException(paramCommKey.secondaryIndex, paramCommKey.primaryIndex));
      }
      else if ((this.interactive) && ((paramCommKey.handle == Command.DO_EXIT) || (paramCommKey.handle == Command.DO_UPDATE)))
      {
        this.state = CommandState2.DISCONNECT_SSMS;
        sendServerDisconnect();
      }
      else if ((!this.interactive) && (paramCommKey.handle == Command.ALERT))
      {
        setState(CommandState2.GIVE_DIRECTION_ALERT);
      }
      else if ((!this.interactive) && ((paramCommKey.handle == Command.DO_EXIT) || (paramCommKey.handle == Command.DO_UPDATE)))
      {
        setState(CommandState2.GIVE_DIRECTION_DISCONNECT);
      }
      else
      {
        throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNHANDLED_EXIT_REASON.code);
      }
    }
    else if (this.deviceConnection == ConnectionState.CONNECTED)
    {
      this.state = CommandState2.DISCONNECT_DEVICE;
      sendDeviceDisconnect();
    }
    else
    {
      this.state = CommandState2.FINAL_STATE;
      notifyFinalState();
    }
  }
  
  private void notifyFinalState()
  {
    notifyListener(new CancelCommand());
  }
  
  public final void setServerConnectionState(AstConnectionState paramAstConnectionState)
  {
    if (paramAstConnectionState == AstConnectionState.CONNECTED) {
      this.sessionConnection = ConnectionState.CONNECTED;
    } else if (paramAstConnectionState == AstConnectionState.RECONNECTED)
    {
      startPollTimer();
      this.sessionConnection = ConnectionState.CONNECTED;
    }
    else
    {
      cancelPollTimer();
      this.sessionConnection = ConnectionState.DISCONNECTED;
    }
    notifyListener(new ServerConnection(paramAstConnectionState));
  }
  
  public final void setDeviceConnectionState(AstConnectionState paramAstConnectionState)
  {
    if (paramAstConnectionState == AstConnectionState.CONNECTED) {
      this.deviceConnection = ConnectionState.CONNECTED;
    } else {
      this.deviceConnection = ConnectionState.DISCONNECTED;
    }
    notifyListener(new DeviceConnectionAction(paramAstConnectionState));
  }
  
  @Override
  public final void handle(CommException paramCommException, CallbackTask paramCallbackTask)
  {
    boolean idleLinkLoss;
    if ((paramCallbackTask.destModule == CommModule.DEVICE) && (this.deviceConnection == ConnectionState.CONNECTED) && (this.state == CommandState2.CLIENT_IDLE) && ((paramCommException.detail == ErrorCode4.ERROR_BT_IO_ERROR_DURING_READ.code) || (paramCommException.detail == ErrorCode4.ERROR_BT_ACKNOWLEDGE_MISMATCH.code) || (paramCommException.detail == ErrorCode4.DEVICE_ERROR_CONNECTION_LOST.code))) {
      idleLinkLoss = true;
    } else {
      idleLinkLoss = false;
    }
    if (!idleLinkLoss) {
      onError(paramCommException);
    } else {
      NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(154).appendText(String.valueOf(paramCallbackTask.destModule)).newLine();
    }
    if ((paramCallbackTask.destModule == CommModule.NATIVE_SSMS) && (this.sessionConnection == ConnectionState.CONNECTED)) {
      setServerConnectionState(AstConnectionState.DISCONNECTED);
    } else if ((paramCallbackTask.destModule == CommModule.DEVICE) && (this.deviceConnection == ConnectionState.CONNECTED)) {
      setDeviceConnectionState(AstConnectionState.DISCONNECTED);
    }
  }
  
  public final void startMidIdentity(SecureChars paramSecureString)
    throws CommException
  {
    expectState(CommandState2.HARDWARE_AWAIT_DO_LOGIN);
    if (this.session.getDeviceType() == AstDeviceType.MIDENTITY)
    {
      this.pin = paramSecureString;
      this.state = CommandState2.EXCHANGE_CAPABILITIES;
      sendExchangeCapabilities();
    }
    else
    {
      throw new CommException(ComponentId.CLIENT_MODEL, ProtocolErrorCode.ERROR_UNEXPECTED_DEVICE_TYPE.code);
    }
  }
  
  public final void transportPin(SecureChars paramSecureString1, SecureChars paramSecureString2)
    throws CommException
  {
    expectState(CommandState2.HARDWARE_TRANSPORT_BEGIN);
    this.state = CommandState2.HARDWARE_TRANSPORT_PERFORM;
    Message2 localMessage2 = newMessage(MessageType.HANDLE_TRANSPORT_PIN, authMode());
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.DEVICE);
    localMessage2.addParam(ParameterId.PUK, SecureChars.charsOf(paramSecureString2));
    localMessage2.addParam(ParameterId.PIN, SecureChars.charsOf(paramSecureString1));
    sendMessage(this.transport2, localMessage2);
    SecureChars.wipe(paramSecureString1);
    SecureChars.wipe(paramSecureString2);
  }
  
  private void notifyCheckPin(AstCheckPinReason paramAstCheckPinReason)
  {
    notifyListener(new CheckPin(paramAstCheckPinReason));
  }
  
  public final void unblockPin(SecureChars paramSecureString1, SecureChars paramSecureString2)
    throws CommException
  {
    expectState(CommandState2.HARDWARE_UNBLOCK_BEGIN, CommandState2.HARDWARE_AWAIT_DO_LOGIN);
    if (this.state == CommandState2.HARDWARE_UNBLOCK_BEGIN) {
      this.state = CommandState2.HARDWARE_UNBLOCK_PERFORM;
    } else {
      this.state = CommandState2.HARDWARE_UNBLOCK_PERFORM_IN_LOGIN;
    }
    sendChangePin(null, paramSecureString1, paramSecureString2);
    SecureChars.wipe(paramSecureString1);
    SecureChars.wipe(paramSecureString2);
  }
  
  private void sendCertificateChainLink(String paramString)
  {
    Message2 localMessage2 = newMessage(MessageType.LOAD_CERTIFICATE_CHAIN_LINK, authMode());
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.DEVICE);
    localMessage2.addParam(ParameterId.CARDHOLDER_CERTIFICATE, Base64.decode(paramString, Base64.DEFAULT));
    sendMessage(this.transport2, localMessage2);
  }
  
  private void notifyUpdate()
  {
    notifyListener(new ErrorDispatch(this.updateInfo));
    this.updateInfo = null;
  }
  
  private void notifyActivationStatus(AstStatus paramAstStatus)
  {
    notifyListener(new StatusAction(paramAstStatus));
  }
  
  private void notifyActivationBegin()
  {
    notifyListener(new ActivationBeginAction());
  }
  
  public final void activate(String paramString, SecureChars paramSecureString)
    throws CommException
  {
    expectState(CommandState2.HARDWARE_BEGIN_ACTIVATION, CommandState2.HARDWARE_ACTIVATION_FAILED);
    this.state = CommandState2.HARDWARE_ACTIVATION_PENDING;
    Message2 localMessage2 = newMessage(MessageType.ACTIVATIONCODE_DIALOG, authMode());
    localMessage2.setCommandStatus(ResultCode.OK);
    localMessage2.setMessageType(MessageDirection.RESPONSE);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.DEVICE);
    localMessage2.addParam(ParameterId.USER_ID, paramString);
    localMessage2.addParam(ParameterId.ACTIVATION_CODE, SecureChars.charsOf(paramSecureString));
    sendMessage(this.transport2, localMessage2);
    SecureChars.wipe(paramSecureString);
  }
  
  public final void requestGetProperty()
  {
    if (this.state != CommandState2.CLIENT_IDLE) {
      notifyFinish();
    } else {
      setState(CommandState2.GIVE_DIRECTION_GET_PROPERTY);
    }
  }
  
  public final void requestSetProperty()
  {
    if (this.state != CommandState2.CLIENT_IDLE) {
      notifyFinish();
    } else {
      setState(CommandState2.GIVE_DIRECTION_SET_PROPERTY);
    }
  }
  
  public final void getProperty(String paramString, AstPropertyOwner paramAstPropertyOwner)
    throws CommException
  {
    expectState(CommandState2.BEGIN_SET_GET_PROPERTY);
    this.propertyName = paramString;
    OwnerType localOwnerType = null;
    if (paramAstPropertyOwner == AstPropertyOwner.OWNER_DEVICE) {
      localOwnerType = OwnerType.OWNER_DEVICE;
    } else if (paramAstPropertyOwner == AstPropertyOwner.OWNER_GROUP) {
      localOwnerType = OwnerType.OWNER_GROUP;
    } else if (paramAstPropertyOwner == AstPropertyOwner.OWNER_USER) {
      localOwnerType = OwnerType.OWNER_USER;
    }
    Message2 localMessage2 = newMessage(MessageType.GET_PROPERTY);
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.SSMS);
    localMessage2.addParam(ParameterId.PROPERTY_OWNER, Integer.valueOf(localOwnerType.getCode()));
    localMessage2.addParam(ParameterId.PROPERTY_KEY, paramString);
    dispatchMessage(localMessage2);
    this.state = CommandState2.SET_GET_PROPERTY;
  }
  
  public final void setProperty(String paramString, byte[] paramArrayOfByte, AstPropertyType paramAstPropertyType, AstPropertyOwner paramAstPropertyOwner, int paramInt1, int paramInt2)
    throws CommException
  {
    expectState(CommandState2.BEGIN_SET_GET_PROPERTY);
    this.propertyName = paramString;
    this.propertyValue = paramArrayOfByte;
    OwnerType localOwnerType = null;
    if (paramAstPropertyOwner == AstPropertyOwner.OWNER_DEVICE) {
      localOwnerType = OwnerType.OWNER_DEVICE;
    } else if (paramAstPropertyOwner == AstPropertyOwner.OWNER_GROUP) {
      localOwnerType = OwnerType.OWNER_GROUP;
    } else if (paramAstPropertyOwner == AstPropertyOwner.OWNER_USER) {
      localOwnerType = OwnerType.OWNER_USER;
    }
    ValueType localValueType = null;
    if (paramAstPropertyType == AstPropertyType.BOOLEAN) {
      localValueType = ValueType.BOOLEAN;
    } else if (paramAstPropertyType == AstPropertyType.DATE) {
      localValueType = ValueType.DATE;
    } else if (paramAstPropertyType == AstPropertyType.INTEGER) {
      localValueType = ValueType.INTEGER;
    } else if (paramAstPropertyType == AstPropertyType.OCTETSTRING) {
      localValueType = ValueType.OCTETSTRING;
    } else if (paramAstPropertyType == AstPropertyType.UTF8STRING) {
      localValueType = ValueType.UTF8STRING;
    }
    Message2 localMessage2 = newMessage(MessageType.SET_PROPERTY);
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.SSMS);
    localMessage2.addParam(ParameterId.PROPERTY_TIME_TO_LIVE, Integer.valueOf(paramInt1));
    localMessage2.addParam(ParameterId.PROPERTY_OWNER, Integer.valueOf(localOwnerType.getCode()));
    localMessage2.addParam(ParameterId.PROPERTY_KEY, paramString);
    if (paramArrayOfByte != null) {
      localMessage2.addParam(ParameterId.PROPERTY_VALUE, paramArrayOfByte);
    }
    localMessage2.addParam(ParameterId.PROPERTY_TYPE, Integer.valueOf(localValueType.getCode()));
    localMessage2.addParam(ParameterId.PROPERTY_FLAGS, Integer.valueOf(paramInt2));
    dispatchMessage(localMessage2);
    this.state = CommandState2.SET_GET_PROPERTY;
  }
  
  private void sendProxyCommand(byte[] paramArrayOfByte)
  {
    Message2 localMessage2 = newMessage(MessageType.PROXY_DEVICE, authMode());
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.DEVICE);
    localMessage2.addParam(ParameterId.EMBEDDED_COMMAND, paramArrayOfByte);
    sendMessage(this.transport2, localMessage2);
  }
  
  private void setDeviceName(String paramString)
  {
    sendToDevice(new TextCommand(paramString));
  }
  
  public final void onDeviceInformation(HashMap<AstInformationKey, byte[]> paramHashMap)
    throws CommException
  {
    expectState(CommandState2.HARDWARE_GET_DEVICE_INFORMATION);
    Iterator<AstInformationKey> localIterator = paramHashMap.keySet().iterator();
    while (localIterator.hasNext())
    {
      AstInformationKey localAstInformationKey = localIterator.next();
      notifyListener(new InformationAvailable(AstContextType.MIDENTITY_AIR_PLUS, localAstInformationKey, paramHashMap.get(localAstInformationKey)));
    }
    this.state = CommandState2.HARDWARE_CHECK_PIN;
    Message2 localMessage2 = newMessage(MessageType.CHECK_PIN, authMode());
    localMessage2.setMessageType(MessageDirection.REQUEST);
    localMessage2.setSource(Origin.CLIENT);
    localMessage2.setDestination(Origin.DEVICE);
    sendMessage(this.transport2, localMessage2);
  }
  
  public final void detectDevices()
    throws CommException
  {
    expectState(CommandState2.HARDWARE_AWAIT_DETECT_OR_CONNECT, CommandState2.HARDWARE_AWAIT_CONNECT);
    this.state = CommandState2.HARDWARE_DETECTING;
    sendToDevice(new SimpleCommand());
  }
  
  public final void onDetected(List<String> paramList)
    throws CommException
  {
    expectState(CommandState2.HARDWARE_DETECTING);
    this.state = CommandState2.HARDWARE_AWAIT_CONNECT;
    notifyListener(new DetectHwDevicesEndAction(AstStatus.OK, paramList));
  }
  
  public final void connectDevice(String paramString)
    throws CommException
  {
    expectState(CommandState2.HARDWARE_AWAIT_CONNECT, CommandState2.HARDWARE_AWAIT_DETECT_OR_CONNECT);
    this.state = CommandState2.HARDWARE_CONNECTING;
    sendToDevice(new StringCommand(paramString));
  }
  
  public final void onConnected(AstStatus paramAstStatus)
    throws CommException
  {
    expectState(CommandState2.HARDWARE_CONNECTING);
    notifyListener(new ConnectHwEndAction(paramAstStatus));
    if (paramAstStatus == AstStatus.OK)
    {
      this.state = CommandState2.HARDWARE_DEVICE_RESET;
      Message2 localMessage2 = newMessage(MessageType.DEVICE_RESET);
      localMessage2.setMessageType(MessageDirection.REQUEST);
      localMessage2.setSource(Origin.CLIENT);
      localMessage2.setDestination(Origin.DEVICE);
      sendMessage(this.transport2, localMessage2);
    }
    else
    {
      this.state = CommandState2.HARDWARE_AWAIT_CONNECT;
    }
  }
  
  public final void setInteractive(boolean paramBoolean)
  {
    this.interactive = paramBoolean;
  }
  
  private AuthMode authMode()
  {
    if (this.session.getDeviceType() == AstDeviceType.VIRTUALDEVICE) {
      return AuthMode.NO;
    }
    return AuthMode.MAC;
  }
  
  public final void disconnect()
  {
    setServerConnectionState(AstConnectionState.DISCONNECTED);
    if (this.deviceConnection == ConnectionState.CONNECTED)
    {
      this.state = CommandState2.DISCONNECT_DEVICE;
      sendDeviceDisconnect();
    }
    else
    {
      this.state = CommandState2.FINAL_STATE;
      notifyFinalState();
    }
  }
  
  // Disconnects the device after 120 seconds without further device traffic
  private void startDisconnectTimer()
  {
    cancelDisconnectTimer();
    NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(159).appendInt(120).newLine();
    this.alertTimer = new Timer();
    TimerTask disconnectTask = new TimerTask()
    {
      @Override
      public final void run()
      {
        try
        {
          NativeLogger.LOG.appendWithThread(MidentityModel.this.logTag).appendPlaceholder(160).newLine();
          MidentityModel.this.disconnectPending = true;
          MidentityModel.this.sendDeviceDisconnect();
        }
        catch (Exception localCommException)
        {
          localCommException.printStackTrace();
        }
      }
    };
    this.alertTimer.schedule(disconnectTask, 120000L);
  }
  
  private void cancelDisconnectTimer()
  {
    NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(161).newLine();
    if (this.alertTimer != null) {
      try
      {
        this.alertTimer.cancel();
        this.alertTimer.purge();
        this.alertTimer = null;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }
  
  public enum ConnectionState
  {
    CONNECTED,  DISCONNECTED;
  }
}
