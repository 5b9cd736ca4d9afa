/*
 * Runs the client side of three server flows, activation (binding), login (startup) and
 * reactivation, as one state machine driven by the field state. The public start methods store the
 * PIN, user id and activation code and load or create certificate data. setRisks, or
 * startReactivation directly, then sends a capabilities exchange. When process receives the
 * capabilities reply, it builds the request for whichever flow is pending, and it maps the
 * server's answer to an AstStatus for the listener and picks the next state. Calls must come in
 * order: start, then one start method, then setRisks for activation or login, then the server
 * replies. The secrets and certificate fields are shared between those calls and are wiped or
 * nulled by reset and after each reply.
 */
package unnamed;

import android.provider.Settings;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CallbackTask;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.CommKey;
import com.selrira.midapp.ast.sdk.comm.CommModule;
import com.selrira.midapp.ast.sdk.comm.ContextHolder;
import com.selrira.midapp.ast.sdk.comm.DeviceSession;
import com.selrira.midapp.ast.sdk.comm.TaskReceiver;

import java.io.IOException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import lombok.SneakyThrows;

/**
 * Uses session, sink, transport, logTag, newMessage, dispatchMessage, dispatchTask, notifyListener
 * and release from SecureChannel. Each public entry point and each message case checks state
 * before acting.
 */
public final class ModelHandler
        extends SecureChannel {

   /**
    * Current protocol step. Every start method and every reply case compares it and throws a
    * CommException with a state-specific code when it does not match. It starts as UNINITIALIZED
    * and goes back there through reset, after which start must run again.
    */
   private ProtocolState state;
   /**
    * Computed once in start and sent as HASH_UDID in every binding, startup and reactivation
    * request of the run.
    */
   private byte[] udidHash = null;
   /**
    * Raw certificate bytes. The binding reply sets this field, and loadCertificate then replaces
    * it with the copy read back from UserDataStore.
    */
   private byte[] deviceCertificate = null;
   /**
    * Parsed form of deviceCertificate. Its serial number and issuer name identify the device in
    * startup and reactivation requests, so loadCertificate must have run before those requests are
    * built.
    */
   private X509Certificate x509Certificate = null;
   /**
    * Read by loadCertificate and only handed on to the listener inside BeginDeviceLoginAction.
    */
   private byte[] encryptedPrivateKey = null;
   /**
    * Set by the start methods and kept until the matching request has gone out or its reply is
    * handled. It is sent only as a hash from hashPin, and SecureChars.wipe clears it.
    */
   private SecureChars pin = null;
   /**
    * Generated in startActivation and passed to UserDataStore.addUser when the binding reply is OK
    * or UPDATE_AVAILABLE, then set to null.
    */
   private KeyPair keyPair;
   /**
    * Random bytes created in start and sent as CLIENT_CHECKSUM. Each call to start replaces them,
    * and all requests of one run carry the same value.
    */
   private byte[] checksum;
   /**
    * Set by setRisks and sent as CLIENT_RISKS in startup and binding requests. It is also passed
    * to the listener on a successful login.
    */
   private byte[] risks = null;
   /**
    * Whether the server link counts as up. It becomes CONNECTED only after a capabilities reply
    * passes validation. It goes back to DISCONNECTED on DISCONNECT, ALERT, successful login or a
    * failed native connection task. handleExit uses it to decide between messaging the server and
    * exiting at once.
    */
   private ModelHandler.ConnectionState connectionState;
   private String userId = null;
   private SecureChars activationCode = null;
   /**
    * Certificate signing request built in startActivation and sent as the CERTIFICATE parameter of
    * the binding request.
    */
   private byte[] certificateRequest = null;

   /**
    * Opens no connection. start must be called first, because it creates the transport, the
    * checksum and the udid hash that every later request needs.
    */
   public ModelHandler(DeviceSession session, TaskReceiver listener) throws CommException {
      super(session, CommModule.APP_SDK, null, listener);
      this.state = ProtocolState.UNINITIALIZED;
   }

   /**
    * Prepares the run, then picks the first flow from the user store: activation when no user is
    * stored, login otherwise. startLogin and startReactivation accept only AWAIT_LOGIN, so an
    * empty store allows only startActivation.
    */
   public final void start() throws CommException {
      // A new 32-byte random value per start; every request of this run reuses it.
      SecureRandom random = new SecureRandom();
      this.checksum = new byte[32];
      random.nextBytes(this.checksum);
      this.udidHash = this.hashUdid();
      // Goes to the sink, not the listener. The server link is tracked separately by
      // connectionState on the next line.
      this.sink.dispatch(new DeviceConnectionAction(AstConnectionState.CONNECTED));
      // The link counts as down until an EXCHANGE_CAPABILITIES reply arrives and validates in
      // process.
      this.connectionState = ModelHandler.ConnectionState.DISCONNECTED;
      // The connection is given this handler, so server messages come back through process and
      // failed tasks through handle.
      this.transport = new NativeSsmsConnection(this.session, this, ComponentType.APP_SDK_SW);
      // Only the configured server URL is passed on here; no protocol request is sent until a flow
      // calls sendExchangeCapabilities.
      this.dispatchTask(new UrlCommand(this.session.getConfig().getUrl()));
      if (hasNoBindings()) {
         this.state = ProtocolState.AWAIT_ACTIVATION;
         this.notifyActivationRequired();
      } else {
         this.state = ProtocolState.AWAIT_LOGIN;
         this.notifyLoginBegin();
      }

   }

   /**
    * The name is sent as bytes from String.getBytes, which uses the platform default charset.
    */
   private void notifyDeviceName(String deviceName) {
      this.notifyListener(new InformationAvailable(AstContextType.VIRTUAL_DEVICE, AstInformationKey.LOCAL_KS_DEVICE_NAME, deviceName.getBytes()));
   }

   /**
    * Handles one server message. It decodes the message type from the command code, checks that
    * state expects it, maps the ResultCode to an AstStatus, reads TLV parameters with a fresh
    * iterator, notifies the listener and sets the next state. A type not handled here throws
    * ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.
    */
   @Override
   public final void process(ProtocolMessage message) throws CommException {
      // Declared outside the switch so every case can reuse them; each case builds a new iterator
      // from message.getParams().
      ProtocolMessage request;
      Iterator params;
      switch(MessageType.fromCode(message.getCommandCode())) {
      case APP_BINDING:
         // Only valid after the capabilities reply in EXCHANGE_IN_ACTIVATION has sent the binding
         // request and moved to AWAIT_APP_BINDING.
         if (this.state != ProtocolState.AWAIT_APP_BINDING) {
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_APP_BINDING.getCode());
         }

         AstStatus bindingStatus;
         // Each accepted server code maps one to one onto an AstStatus. Any other code throws, so
         // a new server status needs its own case here.
         switch(message.getCommandStatus()) {
         case OK:
            bindingStatus = AstStatus.OK;
            break;
         case INVALID_ACTIVATION_CODE:
            bindingStatus = AstStatus.INVALID_ACTIVATION_CODE;
            break;
         case ACTIVATION_CODE_EXPIRED:
            bindingStatus = AstStatus.ACTIVATION_CODE_EXPIRED;
            break;
         case APP_REGISTERED:
            bindingStatus = AstStatus.APP_REGISTERED;
            break;
         case UPDATE_AVAILABLE:
            bindingStatus = AstStatus.UPDATE_AVAILABLE;
            break;
         case UPDATE_NECESSARY:
            bindingStatus = AstStatus.UPDATE_NECESSARY;
            break;
         case UNKNOWN_CLIENT_TYPE:
            bindingStatus = AstStatus.UNKNOWN_CLIENT_TYPE;
            break;
         case UNKNOWN_VERSION:
            bindingStatus = AstStatus.UNKNOWN_VERSION;
            break;
         case WRONG_CREDENTIALS:
            bindingStatus = AstStatus.WRONG_CREDENTIALS;
            break;
         default:
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_BINDING.getCode());
         }

         // A successful binding reads the device key and certificate, both looked up through the
         // iterator created just below.
         if (bindingStatus == AstStatus.OK) {
            try {
               params = message.getParams().iterator();
               byte[] deviceKey = TlvUtil.findBytes(ParameterId.DEVICE_KEY, params);
               this.deviceCertificate = TlvUtil.findBytes(ParameterId.CERTIFICATE, params);
               // addUser stores the new user with the key pair from startActivation.
               // loadCertificate then reads the certificate back by userId, so addUser has to come
               // first.
               UserDataStore.getInstance().addUser(this.deviceCertificate, this.keyPair, deviceKey);
               this.loadCertificate(this.userId);
               // The key pair is only needed until addUser has stored it.
               this.keyPair = null;
            } catch (Exception ex) {
               // Any failure while parsing, storing or reloading is logged and rethrown with the
               // binding TLV parser code, keeping the original cause.
               NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_TLV_PARSER_APP_BINDING.toString()).appendThrowable(ex).newLine();
               throw new CommException(ex, ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_TLV_PARSER_APP_BINDING.code);
            }

            // After binding, login can start straight away. The state becomes AWAIT_LOGIN and the
            // listener receives the updated user list.
            this.notifyActivationEnd(AstStatus.OK);
            this.state = ProtocolState.AWAIT_LOGIN;
            this.notifyLoginBegin();
            break;
         }

         // UPDATE_AVAILABLE completes the binding just as OK does, and also reads the update
         // details before moving on to login.
         if (bindingStatus == AstStatus.UPDATE_AVAILABLE) {
            byte[] deviceKey = null;
            String infoUrl = null;
            String downloadUrl = null;

            int updateType;
            int expiresIn;
            try {
               params = message.getParams().iterator();
               deviceKey = TlvUtil.findBytes(ParameterId.DEVICE_KEY, params);
               this.deviceCertificate = TlvUtil.findBytes(ParameterId.CERTIFICATE, params);
               UserDataStore.getInstance().addUser(this.deviceCertificate, this.keyPair, deviceKey);
               this.loadCertificate(this.userId);
               this.keyPair = null;
               downloadUrl = TlvUtil.findString(ParameterId.DOWNLOAD_URL, params);
               updateType = TlvUtil.findInt(ParameterId.UPDATE_TYPE, params);
               // The expiry goes into the five-argument UpdateInfo. The UPDATE_NECESSARY paths use
               // the four-argument form, which has no expiry.
               expiresIn = TlvUtil.findInt(ParameterId.EXPIRED_IN_SECONDS, params);
               infoUrl = TlvUtil.findString(ParameterId.INFO_URL, params);
            } catch (Exception ex) {
               NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_TLV_PARSER_APP_BINDING.toString()).appendThrowable(ex).newLine();
               throw new CommException(ex, ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_TLV_PARSER_APP_BINDING.code);
            }

            this.notifyActivationEnd(AstStatus.UPDATE_AVAILABLE);
            UpdateInfo update = new UpdateInfo(AstStatus.UPDATE_AVAILABLE, downloadUrl, infoUrl, UpdateUtils.toUpdateType(updateType), expiresIn);
            this.notifyUpdate(update);
            this.state = ProtocolState.AWAIT_LOGIN;
            this.notifyLoginBegin();
         } else if (bindingStatus == AstStatus.UPDATE_NECESSARY) {
            String downloadUrl = null;
            String infoUrl = null;

            int updateType;
            try {
               params = message.getParams().iterator();
               downloadUrl = TlvUtil.findString(ParameterId.DOWNLOAD_URL, params);
               updateType = TlvUtil.findInt(ParameterId.UPDATE_TYPE, params);
               infoUrl = TlvUtil.findString(ParameterId.INFO_URL, params);
            } catch (Exception ex) {
               NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_TLV_PARSER_APP_BINDING.toString()).appendThrowable(ex).newLine();
               throw new CommException(ex, ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_TLV_PARSER_APP_BINDING.code);
            }

            this.notifyActivationEnd(AstStatus.UPDATE_NECESSARY);
            UpdateInfo update = new UpdateInfo(AstStatus.UPDATE_NECESSARY, downloadUrl, infoUrl, UpdateUtils.toUpdateType(updateType));
            this.notifyUpdate(update);
            this.state = ProtocolState.FINAL_STATE;
         } else if (bindingStatus != null) {
            this.notifyActivationEnd(bindingStatus);
            if (hasNoBindings()) {
               this.state = ProtocolState.AWAIT_ACTIVATION;
               this.notifyActivationRequired();
            } else {
               this.state = ProtocolState.AWAIT_LOGIN;
            }
         } else {
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_BINDING.getCode());
         }
         break;
      case APP_STARTUP:
         // The secrets are wiped before throwing on a state mismatch, because no later step of
         // this flow would clear them.
         if (this.state != ProtocolState.AWAIT_APP_STARTUP) {
            SecureChars.wipe(this.pin);
            SecureChars.wipe(this.activationCode);
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_APP_STARTUP.getCode());
         }

         AstStatus startupStatus;
         switch(message.getCommandStatus()) {
         case OK:
            startupStatus = AstStatus.OK;
            break;
         // The server's UNMAPPED_CERTIFICATE is reported to the listener as UNKNOWN_CERTIFICATE.
         case UNMAPPED_CERTIFICATE:
            startupStatus = AstStatus.UNKNOWN_CERTIFICATE;
            break;
         case UPDATE_AVAILABLE:
            startupStatus = AstStatus.UPDATE_AVAILABLE;
            break;
         case UPDATE_NECESSARY:
            startupStatus = AstStatus.UPDATE_NECESSARY;
            break;
         case UNKNOWN_VERSION:
            startupStatus = AstStatus.UNKNOWN_VERSION;
            break;
         case WRONG_CREDENTIALS:
            startupStatus = AstStatus.WRONG_CREDENTIALS;
            break;
         case TEMPORARY_LOCKED:
            startupStatus = AstStatus.TEMPORARY_LOCKED;
            break;
         default:
            // An unknown result code is logged by name, and the secrets are wiped before throwing.
            NativeLogger.LOG.appendWithThread(this.logTag).appendText(String.valueOf(AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_STARTUP)).appendPlaceholder(129).appendText(message.getCommandStatus().name()).newLine();
            SecureChars.wipe(this.pin);
            SecureChars.wipe(this.activationCode);
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_STARTUP.code);
         }

         // UNKNOWN_CERTIFICATE and UNKNOWN_VERSION skip parameter parsing and go to the last else
         // branch, which reports a login failure together with the userId.
         if (startupStatus != AstStatus.UNKNOWN_CERTIFICATE && startupStatus != AstStatus.UNKNOWN_VERSION) {
            // A successful login reads the device key and retry counter. Everything gathered in
            // this flow then goes to the listener in one BeginDeviceLoginAction.
            if (startupStatus == AstStatus.OK) {
               byte[] deviceKey = null;

               int retryCounter;
               try {
                  params = message.getParams().iterator();
                  deviceKey = TlvUtil.findBytes(ParameterId.DEVICE_KEY, params);
                  retryCounter = TlvUtil.findInt(ParameterId.RETRY_COUNTER, params);
               } catch (Exception ex) {
                  NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_TLV_PARSER_APP_STARTUP.toString()).appendThrowable(ex).newLine();
                  throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_TLV_PARSER_APP_STARTUP.getCode());
               }

               this.notifySuccess(AstStatus.OK, retryCounter, deviceKey, this.encryptedPrivateKey, this.x509Certificate, this.risks, this.pin, null);
               // The state returns to UNINITIALIZED, so any later start method throws until start
               // runs again.
               this.reset();
            } else if (startupStatus == AstStatus.WRONG_CREDENTIALS) {
               int retryCounter = 0;

               try {
                  params = message.getParams().iterator();
                  retryCounter = TlvUtil.findInt(ParameterId.RETRY_COUNTER, params);
               } catch (Exception ex) {
                  NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_TLV_PARSER_APP_STARTUP.toString()).appendThrowable(ex).newLine();
                  throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_TLV_PARSER_APP_STARTUP.getCode());
               }

               this.state = ProtocolState.AWAIT_LOGIN;
               this.notifyLoginFailure(startupStatus, null, retryCounter, 0);
            } else if (startupStatus == AstStatus.TEMPORARY_LOCKED) {
               int retryCounter = 0;
               int retryDelay = 0;

               try {
                  params = message.getParams().iterator();
                  retryCounter = TlvUtil.findInt(ParameterId.RETRY_COUNTER, params);
                  retryDelay = TlvUtil.findInt(ParameterId.RETRY_AGAIN_DELAY, params);
               } catch (Exception ex) {
                  NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_TLV_PARSER_APP_STARTUP.toString()).appendThrowable(ex).newLine();
                  throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_TLV_PARSER_APP_STARTUP.getCode());
               }

               this.state = ProtocolState.AWAIT_LOGIN;
               this.notifyLoginFailure(startupStatus, null, retryCounter, retryDelay);
            } else if (startupStatus == AstStatus.UPDATE_AVAILABLE) {
               byte[] deviceKey = null;
               String downloadUrl = null;
               String infoUrl = null;
               int updateType = 0;
               int expiresIn = 0;

               int retryCounter;
               try {
                  params = message.getParams().iterator();
                  deviceKey = TlvUtil.findBytes(ParameterId.DEVICE_KEY, params);
                  retryCounter = TlvUtil.findInt(ParameterId.RETRY_COUNTER, params);
                  downloadUrl = TlvUtil.findString(ParameterId.DOWNLOAD_URL, params);
                  updateType = TlvUtil.findInt(ParameterId.UPDATE_TYPE, params);
                  expiresIn = TlvUtil.findInt(ParameterId.EXPIRED_IN_SECONDS, params);
                  infoUrl = TlvUtil.findString(ParameterId.INFO_URL, params);
               } catch (Exception ex) {
                  NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_TLV_PARSER_APP_STARTUP.toString()).appendThrowable(ex).newLine();
                  throw new CommException(ex, ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_TLV_PARSER_APP_STARTUP.code);
               }

               UpdateInfo update = new UpdateInfo(AstStatus.UPDATE_AVAILABLE, downloadUrl, infoUrl, UpdateUtils.toUpdateType(updateType), expiresIn);
               this.notifySuccess(AstStatus.OK, retryCounter, deviceKey, this.encryptedPrivateKey, this.x509Certificate, this.risks, this.pin, update);
               this.reset();
            } else {
               if (startupStatus != AstStatus.UPDATE_NECESSARY) {
                  SecureChars.wipe(this.pin);
                  SecureChars.wipe(this.activationCode);
                  throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_STARTUP.code);
               }

               // A required update ends the session: the login fails, the update details are
               // reported, and FINAL_STATE blocks further flows.
               String downloadUrl = null;
               String infoUrl = null;

               int updateType;
               try {
                  params = message.getParams().iterator();
                  downloadUrl = TlvUtil.findString(ParameterId.DOWNLOAD_URL, params);
                  updateType = TlvUtil.findInt(ParameterId.UPDATE_TYPE, params);
                  infoUrl = TlvUtil.findString(ParameterId.INFO_URL, params);
               } catch (Exception ex) {
                  NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_TLV_PARSER_APP_STARTUP.toString()).appendThrowable(ex).newLine();
                  throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_TLV_PARSER_APP_STARTUP.getCode());
               }

               this.notifyLoginFailure(AstStatus.UPDATE_NECESSARY, null, 0, 0);
               this.notifyUpdate(new UpdateInfo(AstStatus.UPDATE_NECESSARY, downloadUrl, infoUrl, UpdateUtils.toUpdateType(updateType)));
               this.state = ProtocolState.FINAL_STATE;
            }
         } else {
            // The userId goes into this failure report, while the other failure branches pass
            // null.
            this.state = ProtocolState.AWAIT_LOGIN;
            this.notifyLoginFailure(startupStatus, this.userId, 0, 0);
         }

         // Reached by every startup branch that did not throw, so both secrets are wiped after any
         // handled reply.
         SecureChars.wipe(this.pin);
         SecureChars.wipe(this.activationCode);
         break;
      case APP_REACTIVATION:
         // Only valid after the capabilities reply in EXCHANGE_IN_REACTIVATION has sent the
         // reactivation request.
         if (this.state != ProtocolState.AWAIT_APP_REACTIVATION) {
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_APP_REACTIVATION.getCode());
         }

         AstStatus reactivationStatus;
         switch(message.getCommandStatus()) {
         case UPDATE_NECESSARY:
            reactivationStatus = AstStatus.UPDATE_NECESSARY;
            break;
         case WRONG_CREDENTIALS:
            reactivationStatus = AstStatus.WRONG_CREDENTIALS;
            break;
         case ACTIVATION_CODE_EXPIRED:
            reactivationStatus = AstStatus.ACTIVATION_CODE_EXPIRED;
            break;
         case UNKNOWN_VERSION:
            reactivationStatus = AstStatus.UNKNOWN_VERSION;
            break;
         case UNKNOWN_CLIENT_TYPE:
            reactivationStatus = AstStatus.UNKNOWN_CLIENT_TYPE;
            break;
         case UNMAPPED_CERTIFICATE:
            reactivationStatus = AstStatus.UNKNOWN_CERTIFICATE;
            break;
         case OK:
            reactivationStatus = AstStatus.OK;
            break;
         case UPDATE_AVAILABLE:
            reactivationStatus = AstStatus.UPDATE_AVAILABLE;
            break;
         default:
            // An unknown code is logged with its name before throwing. Unlike startup, no wipe
            // happens here, because the reactivation request path has already wiped the secrets.
            NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_REACTIVATION.name()).appendPlaceholder(128).appendText(message.getCommandStatus().name()).newLine();
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_APP_REACTIVATION.getCode());
         }

         // An available update ends the reactivation and is reported, and then login begins again.
         if (reactivationStatus == AstStatus.UPDATE_AVAILABLE) {
            String downloadUrl = null;
            String infoUrl = null;

            int updateType;
            int expiresIn;
            try {
               params = message.getParams().iterator();
               downloadUrl = TlvUtil.findString(ParameterId.DOWNLOAD_URL, params);
               updateType = TlvUtil.findInt(ParameterId.UPDATE_TYPE, params);
               expiresIn = TlvUtil.findInt(ParameterId.EXPIRED_IN_SECONDS, params);
               infoUrl = TlvUtil.findString(ParameterId.INFO_URL, params);
            } catch (Exception ex) {
               NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_TLV_PARSER_REACTIVATION.toString()).appendThrowable(ex).newLine();
               throw new CommException(ex, ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_TLV_PARSER_REACTIVATION.code);
            }

            this.notifyReActivationEnd(AstStatus.UPDATE_AVAILABLE);
            this.notifyUpdate(new UpdateInfo(AstStatus.UPDATE_AVAILABLE, downloadUrl, infoUrl, UpdateUtils.toUpdateType(updateType), expiresIn));
            this.state = ProtocolState.AWAIT_LOGIN;
            this.notifyLoginBegin();
            break;
         }

         // A required update ends the session in FINAL_STATE, as in binding and startup.
         if (reactivationStatus == AstStatus.UPDATE_NECESSARY) {
            String downloadUrl = null;
            String infoUrl = null;

            int updateType;
            try {
               params = message.getParams().iterator();
               downloadUrl = TlvUtil.findString(ParameterId.DOWNLOAD_URL, params);
               updateType = TlvUtil.findInt(ParameterId.UPDATE_TYPE, params);
               infoUrl = TlvUtil.findString(ParameterId.INFO_URL, params);
            } catch (Exception ex) {
               NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_TLV_PARSER_REACTIVATION.toString()).appendThrowable(ex).newLine();
               throw new CommException(ex, ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_TLV_PARSER_APP_BINDING.code);
            }

            this.notifyReActivationEnd(AstStatus.UPDATE_NECESSARY);
            this.notifyUpdate(new UpdateInfo(AstStatus.UPDATE_NECESSARY, downloadUrl, infoUrl, UpdateUtils.toUpdateType(updateType)));
            this.state = ProtocolState.FINAL_STATE;
            break;
         }

         // the server does not know the stored certificate any more
         if (reactivationStatus == AstStatus.UNKNOWN_CERTIFICATE) {
            UserDataStore.getInstance().removeUser(this.userId);
         }

         // Every other status, OK included, is reported, and the flow returns to AWAIT_LOGIN.
         // notifyLoginBegin reads the user list after any removeUser above has run.
         this.notifyReActivationEnd(reactivationStatus);
         this.state = ProtocolState.AWAIT_LOGIN;
         this.notifyLoginBegin();
         break;
      case EXCHANGE_CAPABILITIES:
         // Accepted in any of the three EXCHANGE states; setRisks sets two of them and
         // startReactivation the third.
         if (this.state != ProtocolState.EXCHANGE_IN_ACTIVATION && this.state != ProtocolState.EXCHANGE_IN_LOGIN && this.state != ProtocolState.EXCHANGE_IN_REACTIVATION) {
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_EXCHANGE_CAPABILITIES.getCode());
         }

         // Only an OK capabilities reply may continue. Any other status throws without sending the
         // follow-up request.
         if (message.getCommandStatus() != ResultCode.OK) {
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_EXCHANGE_CAPABILITIES.getCode());
         }

         byte[] capabilities = null;

         try {
            params = message.getParams().iterator();
            capabilities = TlvUtil.findBytes(ParameterId.CAPABILITIES, params);
         } catch (MessageCodec.ProtocolException ex) {
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_TLV_PARSER_EXCHANGE_CAPABILITIES.getCode());
         }

         // The returned capabilities must pass ResponseValidator.isAstValid. On failure they are
         // logged as hex and the exchange throws.
         if (!ResponseValidator.isAstValid(capabilities)) {
            NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_EXCHANGE_CAPABILITIES_INCONSISTENT_CAPABILITIES.toString()).appendText(CommonUtils.toHex(capabilities)).newLine();
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_EXCHANGE_CAPABILITIES_INCONSISTENT_CAPABILITIES.getCode());
         }

         // Only the first valid exchange while disconnected marks the link as up and notifies the
         // listener, so repeated exchanges report nothing new.
         if (this.connectionState == ModelHandler.ConnectionState.DISCONNECTED) {
            this.notifyConnectionState(AstConnectionState.CONNECTED);
            this.connectionState = ModelHandler.ConnectionState.CONNECTED;
         }

         // the capabilities exchange is followed by the request of the flow that started it
         if (this.state == ProtocolState.EXCHANGE_IN_LOGIN) {
            // In login the state changes before dispatch, while activation and reactivation change
            // it after their dispatch.
            this.state = ProtocolState.AWAIT_APP_STARTUP;
            request = this.newMessage(MessageType.APP_STARTUP);
            request.setDirection(MessageDirection.REQUEST);
            request.setSource(Origin.APP_SDK);
            request.setDestination(Origin.SSMS);
            // The device is identified by the certificate that startLogin loaded.
            // BigInteger.toByteArray gives the serial number as big-endian two's-complement bytes.
            request.addParam(ParameterId.CERT_SERIAL_NUMBER, this.x509Certificate.getSerialNumber().toByteArray());
            request.addParam(ParameterId.CERT_ISSUER, this.x509Certificate.getIssuerDN().getName());
            // Only the PIN hash is sent. The PIN itself stays in memory until the startup reply is
            // handled.
            request.addParam(ParameterId.HASH_PIN, hashPin(pin));
            request.addParam(ParameterId.HASH_UDID, this.udidHash);
            request.addParam(ParameterId.CLIENT_TYPE, this.session.getPlatform().getCode());
            request.addParam(ParameterId.CLIENT_VERSION, this.session.getAppVersion());
            request.addParam(ParameterId.CLIENT_CHECKSUM, this.checksum);
            request.addParam(ParameterId.CLIENT_OS_VERSION, this.session.getOsVersion());
            request.addParam(ParameterId.CLIENT_DEVICE, this.session.getDeviceName());
            request.addParam(ParameterId.CLIENT_RISKS, risks);
            request.addParam(ParameterId.APP_NAME, this.session.getAppName());
            this.dispatchMessage(request);
         } else if (this.state == ProtocolState.EXCHANGE_IN_ACTIVATION) {
            // The binding request carries the user id, the activation code as plain characters,
            // the PIN hash and the certificate request from startActivation, along with the client
            // details.
            request = this.newMessage(MessageType.APP_BINDING);
            request.setDirection(MessageDirection.REQUEST);
            request.setSource(Origin.APP_SDK);
            request.setDestination(Origin.SSMS);
            request.addParam(ParameterId.USER_ID, userId);
            request.addParam(ParameterId.ACTIVATION_CODE, SecureChars.charsOf(activationCode));
            request.addParam(ParameterId.HASH_PIN, hashPin(pin));
            request.addParam(ParameterId.CERTIFICATE, this.certificateRequest);
            request.addParam(ParameterId.HASH_UDID, this.udidHash);
            request.addParam(ParameterId.CLIENT_TYPE, this.session.getPlatform().getCode());
            request.addParam(ParameterId.CLIENT_VERSION, this.session.getAppVersion());
            request.addParam(ParameterId.CLIENT_CHECKSUM, this.checksum);
            request.addParam(ParameterId.CLIENT_OS_VERSION, this.session.getOsVersion());
            request.addParam(ParameterId.CLIENT_DEVICE, this.session.getDeviceName());
            request.addParam(ParameterId.CLIENT_RISKS, risks);
            request.addParam(ParameterId.APP_NAME, this.session.getAppName());
            this.dispatchMessage(request);
            this.state = ProtocolState.AWAIT_APP_BINDING;
            // Both secrets are wiped right after the binding request is dispatched; the binding
            // reply does not read them.
            SecureChars.wipe(this.pin);
            SecureChars.wipe(this.activationCode);
         } else if (this.state == ProtocolState.EXCHANGE_IN_REACTIVATION) {
            // The reactivation request identifies the device by certificate and adds the
            // activation code and PIN hash. Unlike login, it sends no OS version, device name or
            // risks.
            request = this.newMessage(MessageType.APP_REACTIVATION);
            request.setDirection(MessageDirection.REQUEST);
            request.setSource(Origin.APP_SDK);
            request.setDestination(Origin.SSMS);
            request.addParam(ParameterId.CERT_SERIAL_NUMBER, this.x509Certificate.getSerialNumber().toByteArray());
            request.addParam(ParameterId.CERT_ISSUER, this.x509Certificate.getIssuerDN().getName());
            request.addParam(ParameterId.ACTIVATION_CODE, SecureChars.charsOf(activationCode));
            request.addParam(ParameterId.HASH_PIN, hashPin(pin));
            request.addParam(ParameterId.HASH_UDID, this.udidHash);
            request.addParam(ParameterId.CLIENT_TYPE, this.session.getPlatform().getCode());
            request.addParam(ParameterId.CLIENT_VERSION, this.session.getAppVersion());
            request.addParam(ParameterId.CLIENT_CHECKSUM, this.checksum);
            request.addParam(ParameterId.APP_NAME, this.session.getAppName());
            this.dispatchMessage(request);
            this.state = ProtocolState.AWAIT_APP_REACTIVATION;
            SecureChars.wipe(this.pin);
            SecureChars.wipe(this.activationCode);
         } else {
            SecureChars.wipe(this.pin);
            SecureChars.wipe(this.activationCode);
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_EXCHANGE_CAPABILITIES.getCode());
         }
         break;
      case DISCONNECT:
         // Any DISCONNECT marks the link down. Only one with RESPONSE direction, the answer to the
         // request sent by handleExit, ends the session with ExitAction.
         this.notifyConnectionState(AstConnectionState.DISCONNECTED);
         this.connectionState = ModelHandler.ConnectionState.DISCONNECTED;
         if (message.getDirection() == MessageDirection.RESPONSE) {
            this.state = ProtocolState.FINAL_STATE;
            this.notifyListener(new ExitAction());
         }
         break;
      case ALERT:
         // An ALERT with RESPONSE direction is rejected. Otherwise its error code and subsystem
         // are read and reported.
         if (message.getDirection() == MessageDirection.RESPONSE) {
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_MESSAGE_MODE_ALERT.getCode());
         }

         int errorCode;
         int subSystem;
         try {
            params = message.getParams().iterator();
            // The display message is looked up, but its value is not used.
            TlvUtil.findString(ParameterId.DISPLAY_MESSAGE, params);
            errorCode = TlvUtil.findInt(ParameterId.ALERT_ERROR_CODE, params);
            subSystem = TlvUtil.findInt(ParameterId.ALERT_SUB_SYSTEM, params);
         } catch (MessageCodec.ProtocolException ex) {
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_TLV_PARSER_ALERT.getCode());
         }

         // The link is marked down before the error and the disconnect are reported to the
         // listener.
         this.connectionState = ModelHandler.ConnectionState.DISCONNECTED;
         this.notifyError(subSystem, errorCode);
         this.notifyConnectionState(AstConnectionState.DISCONNECTED);
         break;
      default:
         throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.getCode());
      }

   }

   /**
    * Loads the stored certificate and encrypted private key for userId and parses the certificate
    * as X.509. A parse failure and a read failure map to different error codes. The raw
    * certificate is then sent to the listener in a CertificateAction.
    */
   private void loadCertificate(String userId) throws CommException {
      try {
         this.deviceCertificate = UserDataStore.getInstance().readCertificate(userId);
         this.x509Certificate = CertificateUtils.parseCertificate(this.deviceCertificate);
         this.encryptedPrivateKey = UserDataStore.getInstance().readEncryptedPrivateKey(userId);
      } catch (CertificateException ex) {
         NativeLogger.LOG.appendPlaceholder(126).appendThrowable(ex).newLine();
         throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_CHECK_APP_BINDING_CERTIFICATE_PARSING.code);
      } catch (IOException ex) {
         NativeLogger.LOG.appendPlaceholder(127).appendThrowable(ex).newLine();
         throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_CHECK_APP_BINDING_CERTIFICATE_READING.code);
      }

      this.notifyListener(new CertificateAction(this.deviceCertificate));
   }

   /**
    * Starts a login; only allowed in AWAIT_LOGIN. The startup request is not sent here. The
    * sequence is startLogin, RISKS_IN_LOGIN, setRisks, EXCHANGE_IN_LOGIN, capabilities reply,
    * AWAIT_APP_STARTUP, then the startup reply.
    */
   public final void startLogin(SecureChars pin, String userId) throws CommException {
      if (this.state != ProtocolState.AWAIT_LOGIN) {
         throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_START_APP_STARTUP.getCode());
      } else {
         this.pin = pin;
         this.userId = userId;
         this.loadCertificate(userId);
         // The device name is only reported when the session enables it, and it is read for this
         // userId.
         if(this.session.isDeviceNameEnabled()) {
            this.notifyDeviceName(UserDataStore.getDeviceName(ComponentId.APP_SDK_MODEL, userId));
         }

         this.state = ProtocolState.RISKS_IN_LOGIN;
         this.requestRisks();
      }
   }

   /**
    * Starts a reactivation from AWAIT_LOGIN. Unlike login and activation there is no risks step:
    * it goes straight to EXCHANGE_IN_REACTIVATION and sends the capabilities exchange.
    */
   public final void startReactivation(SecureChars pin, String userId, SecureChars activationCode) throws CommException {
      if (this.state != ProtocolState.AWAIT_LOGIN) {
         throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_START_APP_REACTIVATION.getCode());
      } else {
         this.activationCode = activationCode;
         this.pin = pin;
         this.userId = userId;
         this.loadCertificate(userId);
         if(this.session.isDeviceNameEnabled()) {
            this.notifyDeviceName(UserDataStore.getDeviceName(ComponentId.APP_SDK_MODEL, userId));
         }

         this.state = ProtocolState.EXCHANGE_IN_REACTIVATION;
         this.sendExchangeCapabilities();
      }
   }

   /**
    * Ends the session. With a live link it tells the server first, by ALERT or DISCONNECT
    * depending on event.reason. Without a link it goes to FINAL_STATE and sends ExitAction at
    * once.
    */
   public final void handleExit(CommKey event) throws CommException {
      if(this.connectionState == ModelHandler.ConnectionState.CONNECTED) {
         ProtocolMessage request;
         if(event.reason == ExitReason.ALERT) {
            this.state = ProtocolState.AWAIT_ALERT;
            // Built directly with protocol version 2 instead of through newMessage.
            request = new ProtocolMessage(MessageCodec.ProtocolVersion.Version_2, MessageType.ALERT);
            request.setDirection(MessageDirection.REQUEST);
            request.setSource(Origin.APP_SDK);
            request.setDestination(Origin.SSMS);
            request.addParam(ParameterId.DISPLAY_MESSAGE, null);
            request.addParam(ParameterId.ALERT_ERROR_CODE, event.errorCode);
            request.addParam(ParameterId.ALERT_SUB_SYSTEM, event.subSystem);

            // A failed send is only logged, so the exit request does not throw. The state stays
            // AWAIT_ALERT, in which onError drops later errors.
            try {
               this.dispatchMessage(request);
            } catch (CommException ex) {
               NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(130).newLine();
            }
         } else {
            // Other reasons send DISCONNECT. The session ends when process receives the server's
            // DISCONNECT response.
            this.state = ProtocolState.AWAIT_DISCONNECT;
            request = this.newMessage(MessageType.DISCONNECT);
            request.setDirection(MessageDirection.REQUEST);
            request.setSource(Origin.APP_SDK);
            request.setDestination(Origin.SSMS);
            this.dispatchMessage(request);
         }
      } else {
         this.state = ProtocolState.FINAL_STATE;
         this.notifyListener(new ExitAction());
      }
   }

   private void notifyReActivationEnd(AstStatus status) {
      this.notifyListener(new ReActivationEnd(status));
   }

   /**
    * Marks the link as down without sending a ServerConnection notice, then hands all login
    * results to the listener in one action.
    */
   private void notifySuccess(AstStatus status, int retryCounter, byte[] deviceKey, byte[] encryptedPrivateKey, X509Certificate certificate, byte[] risks, SecureChars pin, UpdateInfo update) {
      this.connectionState = ModelHandler.ConnectionState.DISCONNECTED;
      this.notifyListener(new BeginDeviceLoginAction(status, retryCounter, deviceKey, encryptedPrivateKey, certificate, risks, pin, update));
   }

   /**
    * Sends the payload from ResponseValidator.buildAstPayload; process checks the reply with
    * ResponseValidator.isAstValid.
    */
   private void sendExchangeCapabilities() throws CommException {
      ProtocolMessage request = this.newMessage(MessageType.EXCHANGE_CAPABILITIES);
      request.setDirection(MessageDirection.REQUEST);
      request.setSource(Origin.APP_SDK);
      request.setDestination(Origin.SSMS);
      request.addParam(ParameterId.CAPABILITIES, ResponseValidator.buildAstPayload());
      this.dispatchMessage(request);
   }

   private void notifyActivationEnd(AstStatus status) {
      this.notifyListener(new ActivationEnd(status));
   }

   /**
    * The listener receives the stored users, read from UserDataStore at the time of the call.
    */
   private void notifyLoginBegin() {
      this.notifyListener(new LoginBegin(UserDataStore.getInstance().listUsers()));
   }

   private void notifyUpdate(UpdateInfo update) {
      this.notifyListener(new UpdateInformationAvailable(update));
   }

   private void notifyActivationRequired() {
      this.notifyListener(new ActivationBeginAction());
   }

   /**
    * Builds a LoginEnd whose second argument is always null; callers pass the status, an optional
    * userId, the retry counter and the delay.
    */
   private void notifyLoginFailure(AstStatus status, String userId, int retryCounter, int retryDelay) {
      this.notifyListener(new LoginEnd(status, null, userId, retryCounter, retryDelay));
   }

   /**
    * True when UserDataStore lists no users. start and the binding reply use it to choose between
    * activation and login.
    */
   private static boolean hasNoBindings() {
      return UserDataStore.getInstance().listUsers().size() == 0;
   }

   // hash of the Android ID, sent as device identifier
   @SneakyThrows
   private byte[] hashUdid() {
      // SneakyThrows lets the checked CommException leave this method without a throws clause. The
      // id bytes come from String.getBytes with the default charset.
      byte[] udid = Settings.Secure.getString(ContextHolder.INSTANCE.getContext().getContentResolver(), "android_id").getBytes();
      try {
         return CertificateUtils.hash(udid);
      } catch (Exception ex) {
         NativeLogger.LOG.appendWithThread(this.logTag).appendText("UDID hashing failed").appendThrowable(ex).newLine();
         throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_CRYPTO_UDID_HASHING_FAILED.getCode());
      }
   }

   /**
    * Any hashing failure becomes a CommException with the PIN hashing code; the cause is not
    * attached.
    */
   private static byte[] hashPin(SecureChars pin) throws CommException {
      try {
         return CertificateUtils.hashSecret(pin);
      } catch (Exception ex) {
         throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_CRYPTO_PIN_HASHING_FAILED.getCode());
      }
   }

   /**
    * Clears all data of one flow and returns to UNINITIALIZED. It leaves keyPair, checksum,
    * udidHash and connectionState unchanged.
    */
   private void reset() {
      this.encryptedPrivateKey = null;
      this.x509Certificate = null;
      this.deviceCertificate = null;
      this.certificateRequest = null;
      this.risks = null;
      this.userId = null;
      SecureChars.wipe(this.pin);
      SecureChars.wipe(this.activationCode);
      this.state = ProtocolState.UNINITIALIZED;
   }

   /**
    * Errors that arrive while waiting for disconnect or alert, after the end, or before start are
    * logged and dropped. All others reach the listener.
    */
   @Override
   public final void onError(CommException error) {
      if(this.state != ProtocolState.AWAIT_DISCONNECT && this.state != ProtocolState.AWAIT_ALERT && this.state != ProtocolState.FINAL_STATE && this.state != ProtocolState.UNINITIALIZED) {
         // error.code fills the subsystem argument and error.detail the error code argument of
         // notifyError.
         this.notifyError(error.code, error.detail);
      } else {
         NativeLogger.LOG.appendWithThread(this.logTag).appendText("Exception ignored because state ").appendText(this.state.name()).newLine();
      }

   }

   private void notifyError(int subSystem, int errorCode) {
      this.notifyListener(new Report(subSystem, errorCode));
   }

   @Override
   protected final ComponentId getErrorSource() {
      // Error source reported for failures raised through the SecureChannel base.
      return ComponentId.APP_SDK_MODEL;
   }

   @Override
   protected final Origin getDestination() {
      // Origin that SecureChannel uses as this handler's destination.
      return Origin.APP_SDK;
   }

   /**
    * Stops the transport only if start has created it, then resets the flow data and releases the
    * base channel.
    */
   public final void stop() {
      if(this.transport != null) {
         this.transport.stop();
      }

      this.reset();
      this.release();
   }

   /**
    * Starts an activation from AWAIT_LOGIN or AWAIT_ACTIVATION, so a further user can be bound
    * while others are already stored. It generates a key pair and a certificate request; a null
    * request throws before the state changes.
    */
   public final void startActivation(SecureChars pin, String userId, SecureChars activationCode) throws CommException {
      if (this.state != ProtocolState.AWAIT_LOGIN && this.state != ProtocolState.AWAIT_ACTIVATION) {
         throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_START_APP_BINDING.getCode());
      }
      else {
         this.pin = pin;
         this.userId = userId;
         this.activationCode = activationCode;
         this.keyPair = CertificateUtils.generateKeyPair();
         byte[] request = CertificateUtils.createCertificateRequest(this.keyPair, userId);
         if(request == null) {
            throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_APP_BINDING_CREATE_CERTIFICATE_FAILED.getCode());
         } else {
            this.certificateRequest = request;
            this.state = ProtocolState.RISKS_IN_ACTIVATION;
            // Like login, activation waits for setRisks before the capabilities exchange is sent.
            this.requestRisks();
         }
      }
   }

   /**
    * Asks for risk data as a task; the result is expected back through setRisks.
    */
   private void requestRisks() throws CommException {
      this.dispatchTask(new FetchDataAction());
   }

   /**
    * Accepts risk data only in RISKS_IN_ACTIVATION or RISKS_IN_LOGIN, and throws in any other
    * state after logging it. It sends the capabilities exchange, stores the risks and moves to the
    * matching EXCHANGE state, which process uses to choose the binding or the startup request.
    */
   public final void setRisks(byte[] risks) throws CommException {
      if (this.state != ProtocolState.RISKS_IN_ACTIVATION && this.state != ProtocolState.RISKS_IN_LOGIN) {
         NativeLogger.LOG.appendWithThread(this.logTag).appendText(AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SET_RISKS.name()).appendPlaceholder(131).appendText(this.state.name()).newLine();
         throw new CommException(ComponentId.APP_SDK_MODEL, AppModelErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SET_RISKS.code);
      } else {
         this.sendExchangeCapabilities();
         this.risks = risks;
         if(this.state == ProtocolState.RISKS_IN_ACTIVATION) {
            this.state = ProtocolState.EXCHANGE_IN_ACTIVATION;
         } else {
            this.state = ProtocolState.EXCHANGE_IN_LOGIN;
         }

      }
   }

   /**
    * Public, so callers outside process can also push a connection state to the listener.
    */
   public final void notifyConnectionState(AstConnectionState connectionState) {
      this.notifyListener(new ServerConnection(connectionState));
   }

   @Override
   public final void handle(CommException error, CallbackTask task) {
      this.onError(error);
      if(task.module == CommModule.NATIVE_SSMS && this.connectionState == ModelHandler.ConnectionState.CONNECTED) {
         this.notifyConnectionState(AstConnectionState.DISCONNECTED);
         this.connectionState = ModelHandler.ConnectionState.DISCONNECTED;
      }

   }

   /**
    * Ends the session at once, without messaging the server and whatever connectionState says.
    */
   public final void terminate() {
      this.state = ProtocolState.FINAL_STATE;
      this.notifyListener(new ExitAction());
   }

   /**
    * Local link state; only process, notifySuccess and handle switch it.
    */
   enum ConnectionState {
      DISCONNECTED,
      CONNECTED;
   }
}
