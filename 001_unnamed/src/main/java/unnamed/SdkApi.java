package unnamed;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CallbackTask;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.CommKey;
import com.selrira.midapp.ast.sdk.comm.CommModule;
import com.selrira.midapp.ast.sdk.comm.ReceiverRegistry;
import com.selrira.midapp.ast.sdk.comm.SdkContext;
import com.selrira.midapp.ast.sdk.comm.Task;

import java.security.cert.X509Certificate;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class SdkApi extends CallbackTask {
    AstSdkListener listener ;
    private EventCallback dataCallback = null;
    private PropertyCommands propertyHandler;
    private PinCommands pinHandler;
    ApiState state = ApiState.UNINITIALIZED;
    private ModelHandler virtualModel;
    private MidentityModel midentityModel;
    private boolean sdkAlreadyInitialized = false;
    private LinkedBlockingQueue<Command> messageQueue = new LinkedBlockingQueue<>();
    private final Object stateLock = new Object();
    private Timer timer;
    private boolean timeoutPending = false;


    public SdkApi(AstSdkListener listener, AstDeviceType deviceType) {
        super(CommModule.SDK_API, new SdkContext(deviceType));
        SdkLogger.LOG.appendWithThread("API").appendMessage(290).newLine();
        this.listener = listener;
        this.propertyHandler = new PropertyCommands(this);
        this.pinHandler = new PinCommands(this);
        // This is a fresh queue, so clearing it changes nothing. reset clears it the same way.
        messageQueue.clear();
        SdkLogger.LOG.appendWithThread("API").appendMessage(291).newLine();

    }


    public final AstStatus initialize(SdkContext sdkCtx) {
        SdkLogger.LOG.appendWithThread(TAG).appendMessage(292).appendText(context.getDeviceType().toString()).newLine();

        // The first repeated initialize only reports SDK_ALREADY_INITIALIZED and sets the flag. A
        // second repeated call shuts the running instance down and starts over.
        if (this.state != ApiState.UNINITIALIZED) {
            if (!this.sdkAlreadyInitialized) {
                this.sdkAlreadyInitialized = true;
                SdkLogger.LOG.appendWithThread(TAG).appendText(ErrorCode.SDK_ALREADY_INITIALIZED.toString()).newLine();
                notifyCallback(new ErrorEvent(DeviceLink.SDK_API_MODEL.getCode(), ErrorCode.SDK_ALREADY_INITIALIZED.code));
                return AstStatus.INVALID_STATE;
            }
            shutDown();
        }
        // The flag is cleared only on the path that really initializes, so the warn-then-restart
        // cycle begins again next time.
        sdkAlreadyInitialized = false;
        if (sdkCtx == null) {
            notifyCallback(new ErrorEvent(DeviceLink.SDK_API_MODEL.getCode(), ErrorCode.PARAM_SDK_CONFIGURATION_NULL.code));
            return AstStatus.INVALID_PARAMETER;
        }
        this.context.setObserver(sdkCtx);
        this.context.setLock(new ReentrantLock());
        // The state is set before the start command is dispatched, so replies that arrive during
        // dispatch already find WAIT_FOR_LOGIN.
        this.state = ApiState.WAIT_FOR_LOGIN;
        try {
            if (context.getDeviceType() == AstDeviceType.MIDENTITY) {
                midentityModel = new MidentityModel(this.context, this);
                // MIDENTITY starts with an empty login; every credential is null and the slot
                // number is 0.
                dispatchToMidentity(new MidentityLoginCommand(null, null, null, null, null, 0, null));
            } else {
                virtualModel = new ModelHandler(this.context, this);
                dispatchToVirtual(new StartCommand());
            }
        } catch (CommException e) {
            notifyCallback(new ErrorEvent(DeviceLink.SDK_API_MODEL.getCode(), ErrorCode.ERROR_DURING_INITIALIZATION.code));
            return AstStatus.INTERNAL_ERROR;
        }
        SdkLogger.LOG.appendWithThread(TAG).appendMessage(293).appendText(AstStatus.OK.toString()).newLine();
        return AstStatus.OK;
    }


    /**
     * Dispatching without a virtual model fails with ERROR_MODEL_NOT_EXIST, and callers report
     * that as INTERNAL_ERROR.
     */
    private void dispatchToVirtual(Task task) throws CommException {
        if (virtualModel != null)
            this.virtualModel.dispatch(task);
        else
            throw new CommException(DeviceLink.SDK_API_MODEL, ErrorCode.ERROR_MODEL_NOT_EXIST.code);
    }

    public final void activate(SecureString pin, String userId, SecureString activationCode) {
        SdkLogger.LOG.appendWithThread(TAG).appendMessage(294).appendText(context.getDeviceType().toString()).newLine();
        try {
            requireState(ApiState.WAIT_FOR_LOGIN);
        } catch (CommException e) {
            notifyCallback(new StatusReply(AstStatus.INVALID_STATE));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            // Every early exit wipes the secret arguments. Only a successful dispatch keeps them
            // alive, and then they belong to the command.
            SecureString.wipe(activationCode);
            SecureString.wipe(pin);
            return;
        }
        if (!ParameterChecks.Activation_Pin_Parameter_Properties.validateSecureString(pin, this)){
            SecureString.wipe(activationCode);
            SecureString.wipe(pin);
            return;
        };
        if (!ParameterChecks.Activation_UserId_Parameter_Properties.validateString(userId, this)) {
            SecureString.wipe(activationCode);
            SecureString.wipe(pin);
            return;
        }
        if (!ParameterChecks.Activation_ActivationCode_Parameter_Properties.validateSecureString(activationCode, this)){
            SecureString.wipe(activationCode);
            SecureString.wipe(pin);
            return;
        };
        // The duplicate-user check is made only for the virtual device, because its users are
        // listed in UserDataStore.
        if (context.getDeviceType() == AstDeviceType.VIRTUALDEVICE && UserDataStore.getInstance().listUsers().contains(userId)) {
            notifyActivationEnd(AstStatus.USER_ID_ALREADY_EXISTS);
            SecureString.wipe(activationCode);
            SecureString.wipe(pin);
            return;
        }
        this.state = ApiState.WAIT_FOR_LOGIN;
        try {
            if (context.getDeviceType() == AstDeviceType.VIRTUALDEVICE) {
                dispatchToVirtual(new ActivationCommand(pin, userId, activationCode));
            } else {
                dispatchToMidentity(new ActivationCommand(pin, userId, activationCode));
            }
        } catch (CommException e) {
            notifyCallback(new StatusReply(AstStatus.INTERNAL_ERROR));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            SecureString.wipe(activationCode);
            SecureString.wipe(pin);
            return;
        }
    }

    public final void login(SecureString pin, String userId) {
        try {
            requireState(ApiState.WAIT_FOR_LOGIN);
        } catch (CommException e) {
            notifyCallback(new LoginReply(AstStatus.INVALID_STATE, null, null, 0, 0));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            SecureString.wipe(pin);
            return;
        }
        if (!ParameterChecks.Login_Pin_Parameter_Properties.validateSecureString(pin, this)) {
            SecureString.wipe(pin);
            return;
        }
        if (!ParameterChecks.Login_UserId_Parameter_Properties.validateString(userId, this)) {
            SecureString.wipe(pin);
            return;
        }
        // An unknown user is reported straight to the listener, not through notifyCallback, and
        // the state stays WAIT_FOR_LOGIN.
        if (context.getDeviceType() == AstDeviceType.VIRTUALDEVICE && !UserDataStore.getInstance().listUsers().contains(userId)) {
            listener.onLoginEnd(AstDeviceType.VIRTUALDEVICE, AstStatus.INVALID_USER_ID, null, null, 0, 0);
            SecureString.wipe(pin);
            return;
        }
        // The state moves to WAIT_FOR_LOGIN_END before dispatch, so a second login while this one
        // runs fails the state check.
        this.state = ApiState.WAIT_FOR_LOGIN_END;
        try {
            if (context.getDeviceType() == AstDeviceType.MIDENTITY) {
                dispatchToMidentity(new LoginCommand(pin, userId));
            } else {
                dispatchToVirtual(new LoginCommand(pin, userId));
            }
        } catch (CommException e) {
            notifyCallback(new LoginReply(AstStatus.INTERNAL_ERROR, null, null, 0, 0));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            SecureString.wipe(pin);
            return;
        }
    }

    public final void reActivate(SecureString reActCode, String userId, SecureString newPin) {
        try {
            requireState(ApiState.WAIT_FOR_LOGIN);
        } catch (CommException e) {
            notifyCallback(new ReActivationReply( AstStatus.INVALID_STATE));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            SecureString.wipe(reActCode);
            SecureString.wipe(newPin);
            return;
        }
        if (!ParameterChecks.ReActivation_Pin_Parameter_Properties.validateSecureString(reActCode, this)){
            SecureString.wipe(reActCode);
            SecureString.wipe(newPin);
            return;
        }
        // reActCode is checked against the PIN rule and newPin against the activation-code rule.
        if (!ParameterChecks.ReActivation_ActivationCode_Parameter_Properties.validateSecureString(newPin, this)){
            SecureString.wipe(reActCode);
            SecureString.wipe(newPin);
            return;
        }
        if (!ParameterChecks.ReActivation_UserId_Parameter_Properties.validateString(userId, this)){
            SecureString.wipe(reActCode);
            SecureString.wipe(newPin);
            return;
        }
        if (context.getDeviceType() == AstDeviceType.VIRTUALDEVICE && !UserDataStore.getInstance().listUsers().contains(userId)) {
            listener.onReActivationEnd(AstStatus.INVALID_USER_ID);
            SecureString.wipe(reActCode);
            SecureString.wipe(newPin);
            return;
        }
        this.state = ApiState.WAIT_FOR_LOGIN;
        try {
            // The command is always sent to the virtual model, whatever the device type.
            dispatchToVirtual(new ReActivationCommand(reActCode, userId, newPin));
        } catch (CommException e) {
            notifyCallback(new ReActivationReply( AstStatus.INTERNAL_ERROR));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            SecureString.wipe(reActCode);
            SecureString.wipe(newPin);
            return;
        }
    }

    public final void changePin(AstConfirmation confirmation, SecureString oldPin, SecureString newPin) {
        try {
            requireState(ApiState.PIN_CHANGE_BEGIN);
        } catch (CommException e) {
            notifyCallback(new PinChangeReply( AstStatus.INVALID_STATE, 0));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            SecureString.wipe(oldPin);
            SecureString.wipe(newPin);
            return;
        }
        if (confirmation == null) {
            notifyCallback(new PinChangeReply( AstStatus.INVALID_PARAMETER, 0));
            notifyCallback(new ErrorEvent(DeviceLink.SDK_API_MODEL.getCode(), ErrorCode.PARAM_SDK_CONFIRMATION_TYPE_IS_NULL.code));
            SecureString.wipe(oldPin);
            SecureString.wipe(newPin);
            return;
        }
        // PINs are validated only for an OK confirmation. Cancel or timeout answers pass through
        // even with empty or null PINs.
        if (confirmation == AstConfirmation.OK) {
            if (!ParameterChecks.ChangePin_Pin_Parameter_Properties.validateSecureString(oldPin, this)) {
                SecureString.wipe(oldPin);
                SecureString.wipe(newPin);
                return;
            }
            if (!ParameterChecks.ChangePin_NewPin_Parameter_Properties.validateSecureString(newPin, this)) {
                SecureString.wipe(oldPin);
                SecureString.wipe(newPin);
                return;
            }
        }

        this.state = ApiState.DO_PIN_CHANGE;
        // An empty SecureString fills the second old-PIN slot of the command.
        SecureString old2 = new SecureString(new char[0]);
        try {
            dispatchToMidentity(new PinChangeCommand(confirmation, oldPin, old2, newPin));
        } catch (CommException e) {
            notifyCallback(new PinChangeReply( AstStatus.INTERNAL_ERROR, 0));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            SecureString.wipe(oldPin);
            SecureString.wipe(newPin);
            return;
        }
    }

    public final void requestPinChange() {

        try {
            requireState(ApiState.WAIT_FOR_REQUEST);

        } catch (CommException e) {
            notifyCallback(new ChangePinRequestReply( AstStatus.INVALID_STATE));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            return;
        }
        this.state = ApiState.CHANGE_PIN_REQUEST;
        try {
            dispatchToMidentity(new ChangePinRequestCommand(context.getDeviceType()));
        } catch (CommException e) {
            notifyCallback(new ChangePinRequestReply( AstStatus.INTERNAL_ERROR));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            return;
        }
    }

    public final void startTransaction(AstConfirmation confirmation, String transactionData) {
        try {
            requireState(ApiState.TRANSACTION_BEGIN);
        } catch (CommException e) {
            notifyCallback(new TransactionReply( AstStatus.INVALID_STATE));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            return;
        }
        if (confirmation == null) {
            notifyCallback(new TransactionReply( AstStatus.INVALID_PARAMETER));
            notifyCallback(new ErrorEvent(DeviceLink.SDK_API_MODEL.getCode(), ErrorCode.PARAM_SDK_CONFIRMATION_TYPE_IS_NULL.code));
            return;
        }
        // Display data is checked against the rule for the device type in use. Any other device
        // type skips the check.
        if (context.getDeviceType() == AstDeviceType.MIDENTITY) {
            if (!ParameterChecks.HardwareTransaction_DisplayData_Parameter_Properties.validateString(transactionData, this))
                return;
        } else if (context.getDeviceType() == AstDeviceType.VIRTUALDEVICE) {

            if (!ParameterChecks.SoftwareTransaction_DisplayData_Parameter_Properties.validateString(transactionData, this))
                return;
        }
        this.state = ApiState.DO_TRANSACTION;
        try {
            dispatchToMidentity(new TransactionCommand(confirmation, transactionData));
        } catch (CommException e) {
            notifyCallback(new TransactionReply( AstStatus.INTERNAL_ERROR));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            return;
        }
    }

    public final void confirmPin(AstConfirmation confirmation, SecureString pin) {
        try {
            requireState(ApiState.WAIT_FOR_DO_PIN_REQUIRED);
        } catch (CommException e) {
            notifyCallback(new PinRequiredReply( AstStatus.INVALID_STATE, 0));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            SecureString.wipe(pin);
            return;
        }
        if (confirmation == null) {
            notifyCallback(new PinRequiredReply( AstStatus.INVALID_PARAMETER, 0));
            notifyCallback(new ErrorEvent(DeviceLink.SDK_API_MODEL.getCode(), ErrorCode.PARAM_SDK_CONFIRMATION_TYPE_IS_NULL.code));
            SecureString.wipe(pin);
            return;
        }
        // As with changePin, the PIN is validated only when the user confirmed. The timer's
        // TIMEOUT answer carries a placeholder PIN.
        if (confirmation == AstConfirmation.OK && !ParameterChecks.PinRequired_Pin_Parameter_Properties.validateSecureString(pin, this)) {
            SecureString.wipe(pin);
            return;
        }
        this.state = ApiState.DO_PIN_REQUIRED;
        try {
            dispatchToMidentity(new PinRequiredCommand(confirmation, pin));
        } catch (CommException e) {
            notifyCallback(new PinRequiredReply( AstStatus.INTERNAL_ERROR, 0));
            notifyCallback(new ErrorEvent(e.code, e.detail));
            SecureString.wipe(pin);
            return;
        }
    }

    public final void checkPin(AstCheckPinReason reason) {
        // The notifications from the PIN and property handlers are ignored once shutdown has
        // begun.
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        SdkLogger.LOG.appendWithThread("API").appendMessage(328).appendText(reason.toString()).appendMessage(329).newLine();
        this.pinHandler.notifyTransportPinBegin(reason);
    }


    public final void sendActivationStatus(AstStatus status) {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        SdkLogger.LOG.appendWithThread("API").appendMessage(326).appendText(status.toString()).appendMessage(327).newLine();
        this.pinHandler.notifyTransportPinEnd(status);
    }

    /**
     * Unlike the notify methods, this is passed on without a state check.
     */
    public final void setPinAndNewPin(SecureString pin, SecureString newPin) {
        this.pinHandler.doPinUnblock(pin, newPin);
    }

    public final void confirmPinChange() {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        SdkLogger.LOG.appendWithThread("API").appendMessage(322).newLine();
        this.pinHandler.notifyPinUnblockBegin();

    }

    public final void sendPinChangeStatus(AstStatus status, int retryCounter) {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        SdkLogger.LOG.appendWithThread("API").appendMessage(323).appendText(status.toString()).appendMessage(324).appendNonFormattedValue(retryCounter).appendMessage(325).newLine();
        this.pinHandler.notifyPinUnblockEnd(status, retryCounter);
    }

    /**
     * The arguments are handed on in swapped order: confirmPin comes first, then newPin.
     */
    public final void sendPinChange(SecureString newPin, SecureString confirmPin) {
        this.pinHandler.doTransportPin(confirmPin, newPin);
    }

    public final void readProperties() {
        this.propertyHandler.sendSetPropertyRequest();
    }

    public final void setProperty( String propertyName, byte[] propertyValue, AstPropertyType type, AstPropertyOwner owner, int streamPos, int nrOfParts) {
        this.propertyHandler.setProperty(propertyName, propertyValue, type, owner, streamPos, nrOfParts);
    }

    public final void clearProperties() {
        this.propertyHandler.sendGetPropertyRequest();
    }

    public final void deleteProperty(String propertyName, AstPropertyOwner owner) {
        this.propertyHandler.getProperty(propertyName, owner);
    }

    public final void sendPropertyStatus(AstStatus status) {

        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        SdkLogger.LOG.appendWithThread("API").appendMessage(330).appendEnum(status).appendMessage(331).newLine();
        this.propertyHandler.notifySetPropertyBegin(status);
    }

    public final void sendPropertyError(AstStatus status) {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        SdkLogger.LOG.appendWithThread("API").appendMessage(332).appendEnum(status).appendMessage(333).newLine();
        this.propertyHandler.notifyGetPropertyBegin(status);
    }

    public final void sendPropertyResult(AstStatus status, int progress, int total) {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        SdkLogger.LOG.appendWithThread("API").appendMessage(334).appendEnum(status).appendMessage(335).newLine();
        this.propertyHandler.notifySetPropertyEnd(status, progress, total);
    }

    public final void sendPropertyValue(AstStatus status, byte[] value, AstPropertyType propertyType, int progress) {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        SdkLogger.LOG.appendWithThread("API").appendMessage(336).appendEnum(status).appendMessage(337).newLine();
        this.propertyHandler.notifyGetPropertyEnd(status, value, propertyType, progress);
    }

    public final void alert(int messageType, int errorCode) {
        SdkLogger.LOG.appendWithThread(TAG).appendMessage(315).appendText(this.state.toString()).newLine();
        // Only the first alert reaches the listener. Later ones, and alerts before initialization,
        // are ignored because the state has already changed.
        if (this.state == ApiState.UNINITIALIZED || this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        this.state = ApiState.SHUTTING_DOWN;
        this.listener.onAlert(context.getDeviceType(), messageType, errorCode);
    }


    public final void beginTransactionDisplay(String displayData, AstConfirmationType type) {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        this.state = ApiState.TRANSACTION_BEGIN;
        this.listener.onTransactionBegin(context.getDeviceType(), displayData, type);
        // The state is set to TRANSACTION_BEGIN before this check, so the deferred TIMEOUT passes
        // the state check in startTransaction. The flag is cleared only after use.
        if (timeoutPending) {
            startTransaction(AstConfirmation.TIMEOUT, "TIMEOUT");
            timeoutPending = false;
        }
    }


    public final void beginTransactionBlock(int blocktime) {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        this.state = ApiState.TRANSACTION_BLOCK;
        listener.onTransactionBlockBegin(context.getDeviceType(), blocktime);
        // The timer task runs on the timer's own thread and reads and writes this instance's state
        // and timeoutPending through this reference, with no lock.
        SdkApi api = this;
        // Any earlier block timer is cancelled first, so only one timeout can be armed at a time.
        // Cancelling also clears a timeout that is still pending.
        cancelTimer();
        timer = new Timer();
        // If the block expires while a transaction or PIN prompt is already open, it is answered
        // with TIMEOUT at once. Otherwise timeoutPending is set, and the next
        // beginTransactionDisplay or beginPinRequired answers with TIMEOUT.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                try {
                    SdkLogger.LOG.appendWithThread(api.TAG).appendMessage(287).newLine();
                    if (api.state == ApiState.TRANSACTION_BEGIN) {
                        api.startTransaction(AstConfirmation.TIMEOUT, "TIMEOUT");
                    } else if (api.state == ApiState.WAIT_FOR_DO_PIN_REQUIRED) {
                        api.confirmPin(AstConfirmation.TIMEOUT, new SecureString("Timeout".toCharArray()));
                    } else {
                        // answered with a timeout once the matching request begins
                        api.timeoutPending = true;
                    }
                } catch (Exception e) {
                    SdkLogger.LOG.appendWithThread(api.TAG).appendMessage(288).newLine();
                }
            }
        };

        // blocktime is in seconds and the timer takes milliseconds, so a blocktime of 30 fires
        // after 30000 ms. A blocktime of zero or less fires at once, or makes schedule throw.
        timer.schedule(tt, blocktime * 1000);
    }

    private void cancelTimer() {
        if (timer != null) {
            try {
                timer.cancel();
                timer.purge();
                timer = null;
                // in any case remove pending timeout
                timeoutPending = false;
            } catch (Exception e) {
                SdkLogger.LOG.appendWithThread(TAG).appendMessage(289).newLine();
            }
        }
    }


    public final void endTransactionBlock() {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        this.state = ApiState.WAIT_FOR_REQUEST;
        listener.onTransactionBlockEnd(context.getDeviceType());
        cancelTimer();
    }

    public final void beginPinRequired(AstDeviceType deviceType, AstPinReason code) {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        this.state = ApiState.WAIT_FOR_DO_PIN_REQUIRED;
        this.listener.onPinRequiredBegin(deviceType, code);
        // The deferred TIMEOUT is sent after the state becomes WAIT_FOR_DO_PIN_REQUIRED, which is
        // the state confirmPin requires.
        if (timeoutPending) {
            confirmPin(AstConfirmation.TIMEOUT, new SecureString("Timeout".toCharArray()));
            timeoutPending = false;
        }
    }

    /**
     * Returns to WAIT_FOR_REQUEST, reporting a pending pin change or property request as unexpected.
     */
    public final void finishRequest() {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        // A pin change or property request still open at this point was never answered. The
        // listener or the property handler is told so before the state resets.
        if (this.state == ApiState.CHANGE_PIN_REQUEST) {
            listener.onPinChangeBegin(context.getDeviceType(), AstStatus.INVALID_STATE);
            listener.onReport(context.getDeviceType(), ErrorCode.UNEXPECTED_COMMAND_STATE_INTERNAL.code);
        } else if (this.state == ApiState.SET_GET_PROPERTY_REQUEST) {
            this.propertyHandler.reportUnexpectedCommand();
        } else if (this.state == ApiState.UPDATE) {
            // In the UPDATE state, finishing a request is the model's reply to
            // shutdown(DO_UPDATE). That reply is handed to the thread waiting in shutdown.
            this.messageQueue.add(Command.DO_UPDATE);
        } else {
            SdkLogger.LOG.appendWithThread(TAG).appendMessage(308).appendText(this.state.toString()).newLine();
        }
        this.state = ApiState.WAIT_FOR_REQUEST;
    }

    public final void endPinChange(AstStatus status, int i) {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        // Error statuses leave the state where it is. Only other statuses return to
        // WAIT_FOR_REQUEST.
        if (status != AstStatus.INVALID_PARAMETER && status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR) {
            this.state = ApiState.WAIT_FOR_REQUEST;
        }
        SdkLogger.LOG.appendWithThread(TAG).appendMessage(316).appendText(status.toString()).appendMessage(317).appendNonFormattedValue(i).appendMessage(318).newLine();
        this.listener.onPinChangeEnd(context.getDeviceType(), status, i);
    }

    public final void exit() {
        SdkLogger.LOG.appendWithThread(TAG).appendMessage(319).newLine();
        // DO_EXIT wakes a shutdown that is waiting on messageQueue before its 10-second limit.
        this.messageQueue.add(Command.DO_EXIT);
    }

    public final boolean shutdown(CommKey top) {
        synchronized (this.stateLock) {

            SdkLogger.LOG.appendWithThread(TAG).appendMessage(295).appendText(context.getDeviceType().toString()).appendMessage(296).newLine();
            if (this.state == ApiState.UNINITIALIZED) {
                SdkLogger.LOG.appendWithThread(TAG).appendMessage(297).appendText(context.getDeviceType().toString()).appendMessage(298).appendText(this.state.toString()).newLine();
                return true;
            }
            // Receivers are unregistered only for the MIDENTITY device type.
            if (context.getDeviceType() == AstDeviceType.MIDENTITY)
                ReceiverRegistry.INSTANCE.unregisterAll();
            SdkLogger.LOG.appendWithThread(TAG).appendMessage(299).newLine();
            try {
                // UPDATE, unlike SHUTTING_DOWN, still lets callbacks and notifications through
                // while the model works on the update.
                if (top.handle == Command.DO_UPDATE) {
                    this.state = ApiState.UPDATE;
                } else {
                    this.state = ApiState.SHUTTING_DOWN;

                }
                // The command goes to whichever model exists, checking the virtual model first.
                if (virtualModel != null) {
                    dispatchToVirtual(new ShutdownCommand(top));
                } else {
                    dispatchToMidentity(new ShutdownCommand(top));
                }
                SdkLogger.LOG.appendWithThread(TAG).appendMessage(300).newLine();
                // wait for model
                Command cmd = messageQueue.poll(10, TimeUnit.SECONDS);
                SdkLogger.LOG.appendWithThread(TAG).appendMessage(301).newLine();
                if (cmd == null) {
                    SdkLogger.LOG.appendWithThread(TAG).appendMessage(302).newLine();
                } else if (top.handle == Command.DO_UPDATE && cmd == Command.DO_UPDATE) {
                    SdkLogger.LOG.appendWithThread(TAG).appendMessage(303).appendText(context.getDeviceType().toString()).appendMessage(304).newLine();
                    return false;
                }
            } catch (CommException e) {
                SdkLogger.LOG.appendWithThread(TAG).appendMessage(305).appendThrowable(e).newLine();
            } catch (InterruptedException e) {
                SdkLogger.LOG.appendWithThread(TAG).appendMessage(306).appendThrowable(e).newLine();
            }
            shutDown();
            SdkLogger.LOG.appendWithThread(TAG).appendMessage(307).appendText(context.getDeviceType().toString()).newLine();
            return true;
        }
    }

    private synchronized void shutDown() {
        // SHUTTING_DOWN is set first so that notifyCallback, alerts and the notify methods stay
        // silent while the models stop. reset then moves the state to UNINITIALIZED.
        this.state = ApiState.SHUTTING_DOWN;
        SdkLogger.LOG.appendWithThread(TAG).appendMessage(309).newLine();
        if (virtualModel != null) {
            SdkLogger.LOG.appendWithThread(TAG).appendMessage(310).newLine();
            virtualModel.stop();
            virtualModel = null;
        }
        if (midentityModel != null) {
            SdkLogger.LOG.appendWithThread(TAG).appendMessage(311).newLine();
            midentityModel.stop();
            midentityModel = null;
        }
        reset();
    }

    /**
     * This leaves the instance ready for a new initialize. Queued commands that were not read are
     * dropped.
     */
    private void reset() {
        virtualModel = null;
        midentityModel = null;
        this.messageQueue.clear();
        this.state = ApiState.UNINITIALIZED;
    }


    /**
     * close only forgets the models and does not call stop on them.
     */
    public final void close() {

        reset();
        SdkLogger.LOG.appendWithThread(TAG).appendMessage(320).newLine();
    }

    public final void doBeginDeviceLogin(int vSlNr,
                                         byte[] oldCmac,
                                         byte[] activationData,
                                         X509Certificate takCert2, byte[] takPairingKey,
                                         SecureString pin, Event event) throws CommException {
        SdkLogger.LOG.appendWithThread(TAG).appendMessage(321).newLine();
        // The virtual model is always stopped and dropped before the device type is checked, so
        // after a MIDENTITY failure neither model is kept from this call.
        this.virtualModel.stop();
        this.virtualModel = null;
        // On the failure path the PIN is wiped here. On success it goes to the login command
        // together with the other credentials.
        if (context.getDeviceType() == AstDeviceType.MIDENTITY) {
            SecureString.wipe(pin);
            throw new CommException(DeviceLink.SDK_API_MODEL, ErrorCode.ERROR_DURING_DO_BEGIN_DEVICE_LOGIN.code);
        }
        // This replaces the virtual model with a MIDENTITY model, which is seeded from the virtual
        // device's pairing data.
        midentityModel = new MidentityModel(this.context, this);
        dispatchToMidentity(new MidentityLoginCommand(takCert2, oldCmac, activationData, pin, takPairingKey, vSlNr, event));
    }

    /**
     * The same rule applies to the MIDENTITY model. This method is package-visible so that
     * collaborators can send to it.
     */
    final void dispatchToMidentity(Task task) throws CommException {
        if (midentityModel != null)
            midentityModel.dispatchMessage(task);
        else
            throw new CommException(DeviceLink.SDK_API_MODEL, ErrorCode.ERROR_MODEL_NOT_EXIST.code);
    }

    @Override
    public final void onError(CommException e) {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        // The state changes before the listener is called, so errors raised during onAlert are
        // swallowed by the check above.
        this.state = ApiState.SHUTTING_DOWN;
        this.listener.onAlert(context.getDeviceType(), e.code, e.detail);
    }

    @Override
    public final void handle(CommException e, CallbackTask caller) {
        onError(e);
    }

    public final void onHardwareTransaction() {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        // A hardware transaction ends the block timeout, and with it any timeout still pending.
        cancelTimer();
        listener.onInfoHardwareTransactionBegin();
    }

    @Override
    protected final DeviceLink getModel() {
        return DeviceLink.SDK_API_MODEL;
    }

    @Override
    protected final int getExceptionCode() {
        return ErrorCode.UNCHECKED_EXCEPTION.code;
    }


    public final void setCallback(EventCallback callback) {
        this.dataCallback = callback;
    }

    public final void notifyCallback(Event event) {
        // During shutdown, and when no callback is set, events are silently dropped.
        if (this.state == ApiState.SHUTTING_DOWN || this.dataCallback == null) {
            return;
        }
        this.dataCallback.onEvent(context.getDeviceType(), event);
    }

    public final void notifyActivationEnd(AstStatus status) {
        if (this.state == ApiState.SHUTTING_DOWN) {
            return;
        }
        listener.onActivationEnd(context.getDeviceType(), status);
    }

    /**
     * This throws CommException when the current state is not one of the given states. Every
     * public request calls it before anything changes.
     */
    protected final void requireState(ApiState... productions) throws CommException {
        this.state.requireState(productions);
    }
}
