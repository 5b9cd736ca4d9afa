/*
 * Turns SDK calls into commands for one of two models: a virtual-device ModelHandler or a
 * MidentityModel. Model callbacks come back through the begin/end methods. A public request checks
 * the current CommandState, validates its arguments against ParameterProperty rules, moves to the
 * next state and dispatches a Task. Early failures send an End object and a Report through
 * dispatch and wipe any SecureChars given. The state field is shared by callers, model callbacks
 * and a Timer thread; most callbacks are ignored once it is SHUTTING_DOWN. initialize must come
 * first, then activate or login; shutdown, stopModels and reset bring the object back to
 * UNINITIALIZED.
 */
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
    /**
     * Receives callbacks from this class, and in a few places directly, bypassing dispatch
     * (unknown user on login or re-activation, alerts, transaction and PIN begins).
     */
    AstSdkListener listener ;
    /**
     * Stays null until setCallback is called; notifyCallback drops update events while it is null.
     */
    private UpdateController dataCallback = null;
    private PropertyCommands propertyHandler;
    private PinCommands pinHandler;
    /**
     * Shared state machine. It starts UNINITIALIZED, initialize moves it to WAIT_FOR_LOGIN, each
     * request and callback moves it on, and reset returns it to UNINITIALIZED.
     */
    CommandState state = CommandState.UNINITIALIZED;
    /**
     * initialize creates either this or midentityModel according to the device type;
     * doBeginDeviceLogin later stops this one and replaces it with a MidentityModel.
     */
    private ModelHandler virtualModel;
    private MidentityModel midentityModel;
    /**
     * Makes a repeated initialize fail once before it is allowed to restart. Example: state
     * WAIT_FOR_LOGIN and flag false gives INVALID_STATE and sets the flag; the next call sees the
     * flag, stops the models and initializes again.
     */
    private boolean sdkAlreadyInitialized = false;
    /**
     * Carries ExitReason values from finishRequest (DO_UPDATE) and exit (DO_EXIT) to shutdown,
     * which waits on it.
     */
    private LinkedBlockingQueue<ExitReason> messageQueue = new LinkedBlockingQueue<>();
    /**
     * Only shutdown synchronizes on this lock; stopModels uses the object's own monitor instead.
     */
    private final Object stateLock = new Object();
    private Timer timer;
    /**
     * Set by the block timer when it fires before a transaction or PIN request has begun. The next
     * beginTransactionDisplay or beginPinRequired then answers with TIMEOUT.
     */
    private boolean timeoutPending = false;


    /**
     * Only wires the listener and the property and PIN helpers to this object; no model exists and
     * the state stays UNINITIALIZED until initialize.
     */
    public SdkApi(AstSdkListener listener, AstDeviceType deviceType) {
        super(CommModule.SDK_API, new SdkContext(deviceType));
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(290).newLine();
        this.listener = listener;
        this.propertyHandler = new PropertyCommands(this);
        this.pinHandler = new PinCommands(this);
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(291).newLine();

    }


    /**
     * Returns INVALID_STATE, INVALID_PARAMETER or INTERNAL_ERROR after dispatching a matching
     * Report, and OK once the start command has been handed to the new model.
     */
    public final AstStatus initialize(SdkContext sdkCtx) {
        NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(292).appendText(session.getDeviceType().toString()).newLine();

        // Any state but UNINITIALIZED means a session is already running.
        if (this.state != CommandState.UNINITIALIZED) {
            if (!this.sdkAlreadyInitialized) {
                this.sdkAlreadyInitialized = true;
                NativeLogger.LOG.appendWithThread(logTag).appendText(SdkApiErrorCode.SDK_ALREADY_INITIALIZED.toString()).newLine();
                dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.SDK_ALREADY_INITIALIZED.code));
                return AstStatus.INVALID_STATE;
            }
            // On the second repeated call the running models are stopped, which also resets the
            // state to UNINITIALIZED.
            stopModels();
        }
        // Cleared before the null check, so a rejected null context does not leave the flag set.
        sdkAlreadyInitialized = false;
        if (sdkCtx == null) {
            dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.PARAM_SDK_CONFIGURATION_NULL.code));
            return AstStatus.INVALID_PARAMETER;
        }
        // The given context's settings go into the session this object already owns, and the
        // session gets a fresh lock for this run.
        this.session.copySettingsFrom(sdkCtx);
        this.session.setLock(new ReentrantLock());
        // Set before the model is created so activate, login and reActivate pass their state
        // checks as soon as this returns.
        this.state = CommandState.WAIT_FOR_LOGIN;
        try {
            if (session.getDeviceType() == AstDeviceType.MIDENTITY) {
                midentityModel = new MidentityModel(this.session, this);
                // MIDENTITY starts with an empty login; every credential is null and the retry
                // counter is 0.
                dispatchToMidentity(new MidentityLoginCommand(null, null, null, null, null, 0, null));
            } else {
                virtualModel = new ModelHandler(this.session, this);
                dispatchToVirtual(new StartCommand());
            }
        } catch (CommException e) {
            dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.ERROR_DURING_INITIALIZATION.code));
            return AstStatus.INTERNAL_ERROR;
        }
        NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(293).appendText(AstStatus.OK.toString()).newLine();
        return AstStatus.OK;
    }


    /**
     * Callers turn the ERROR_MODEL_NOT_EXIST exception into an INTERNAL_ERROR End plus a Report.
     */
    private void dispatchToVirtual(Task task) throws CommException {
        if (virtualModel != null)
            this.virtualModel.dispatch(task);
        else
            throw new CommException(ComponentId.SDK_API_MODEL, SdkApiErrorCode.ERROR_MODEL_NOT_EXIST.code);
    }

    /**
     * Every early return wipes both secrets; on success they are handed to ActivationCommand and
     * are not wiped here.
     */
    public final void activate(SecureChars pin, String userId, SecureChars activationCode) {
        NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(294).appendText(session.getDeviceType().toString()).newLine();
        try {
            requireState(CommandState.WAIT_FOR_LOGIN);
        } catch (CommException e) {
            dispatch(new ActivationEnd(AstStatus.INVALID_STATE));
            dispatch(new Report(e.code, e.detail));
            SecureChars.wipe(activationCode);
            SecureChars.wipe(pin);
            return;
        }
        // The validators are given this object; on a failed check this method sends no End
        // callback of its own, it only wipes and returns.
        if (!ParameterProperty.Activation_Pin_Parameter_Properties.validateSecureString(pin, this)){
            SecureChars.wipe(activationCode);
            SecureChars.wipe(pin);
            return;
        }
        if (!ParameterProperty.Activation_UserId_Parameter_Properties.validateString(userId, this)) {
            SecureChars.wipe(activationCode);
            SecureChars.wipe(pin);
            return;
        }
        if (!ParameterProperty.Activation_ActivationCode_Parameter_Properties.validateSecureString(activationCode, this)){
            SecureChars.wipe(activationCode);
            SecureChars.wipe(pin);
            return;
        }
        // Only the virtual device checks local users; an id already in UserDataStore ends with
        // USER_ID_ALREADY_EXISTS.
        if (session.getDeviceType() == AstDeviceType.VIRTUALDEVICE && UserDataStore.getInstance().listUsers().contains(userId)) {
            notifyActivationEnd(AstStatus.USER_ID_ALREADY_EXISTS);
            SecureChars.wipe(activationCode);
            SecureChars.wipe(pin);
            return;
        }
        // The state stays WAIT_FOR_LOGIN, so login can follow activation without another
        // transition.
        this.state = CommandState.WAIT_FOR_LOGIN;
        try {
            if (session.getDeviceType() == AstDeviceType.VIRTUALDEVICE) {
                dispatchToVirtual(new ActivationCommand(pin, userId, activationCode));
            } else {
                dispatchToMidentity(new ActivationCommand(pin, userId, activationCode));
            }
        } catch (CommException e) {
            dispatch(new ActivationEnd(AstStatus.INTERNAL_ERROR));
            dispatch(new Report(e.code, e.detail));
            SecureChars.wipe(activationCode);
            SecureChars.wipe(pin);
            return;
        }
    }

    /**
     * Requires WAIT_FOR_LOGIN and moves to WAIT_FOR_LOGIN_END before dispatching, so a second
     * login during a running one fails its state check.
     */
    public final void login(SecureChars pin, String userId) {
        try {
            requireState(CommandState.WAIT_FOR_LOGIN);
        } catch (CommException e) {
            // A failed login reports no keys or certificate and zero counters.
            dispatch(new LoginEnd(AstStatus.INVALID_STATE, null, null, 0, 0));
            dispatch(new Report(e.code, e.detail));
            SecureChars.wipe(pin);
            return;
        }
        if (!ParameterProperty.Login_Pin_Parameter_Properties.validateSecureString(pin, this)) {
            SecureChars.wipe(pin);
            return;
        }
        if (!ParameterProperty.Login_UserId_Parameter_Properties.validateString(userId, this)) {
            SecureChars.wipe(pin);
            return;
        }
        // An unknown user is reported straight to the listener, not through dispatch, and
        // the state stays WAIT_FOR_LOGIN.
        if (session.getDeviceType() == AstDeviceType.VIRTUALDEVICE && !UserDataStore.getInstance().listUsers().contains(userId)) {
            listener.onLoginEnd(AstDeviceType.VIRTUALDEVICE, AstStatus.INVALID_USER_ID, null, null, 0, 0);
            SecureChars.wipe(pin);
            return;
        }
        // Set before dispatch so the model's reply finds the login in progress.
        this.state = CommandState.WAIT_FOR_LOGIN_END;
        try {
            if (session.getDeviceType() == AstDeviceType.MIDENTITY) {
                dispatchToMidentity(new LoginCommand(pin, userId));
            } else {
                dispatchToVirtual(new LoginCommand(pin, userId));
            }
        } catch (CommException e) {
            dispatch(new LoginEnd(AstStatus.INTERNAL_ERROR, null, null, 0, 0));
            dispatch(new Report(e.code, e.detail));
            SecureChars.wipe(pin);
            return;
        }
    }

    /**
     * Checks run in the order PIN, activation code, user id; the first failing rule ends the call.
     */
    public final void reActivate(SecureChars pin, String userId, SecureChars activationCode) {
        try {
            requireState(CommandState.WAIT_FOR_LOGIN);
        } catch (CommException e) {
            dispatch(new ReActivationEnd( AstStatus.INVALID_STATE));
            dispatch(new Report(e.code, e.detail));
            SecureChars.wipe(pin);
            SecureChars.wipe(activationCode);
            return;
        }
        if (!ParameterProperty.ReActivation_Pin_Parameter_Properties.validateSecureString(pin, this)){
            SecureChars.wipe(pin);
            SecureChars.wipe(activationCode);
            return;
        }
        // SdkController passes the PIN first and the activation code last; each meets its own rule.
        if (!ParameterProperty.ReActivation_ActivationCode_Parameter_Properties.validateSecureString(activationCode, this)){
            SecureChars.wipe(pin);
            SecureChars.wipe(activationCode);
            return;
        }
        if (!ParameterProperty.ReActivation_UserId_Parameter_Properties.validateString(userId, this)){
            SecureChars.wipe(pin);
            SecureChars.wipe(activationCode);
            return;
        }
        if (session.getDeviceType() == AstDeviceType.VIRTUALDEVICE && !UserDataStore.getInstance().listUsers().contains(userId)) {
            listener.onReActivationEnd(AstStatus.INVALID_USER_ID);
            SecureChars.wipe(pin);
            SecureChars.wipe(activationCode);
            return;
        }
        // Like activate, the state stays WAIT_FOR_LOGIN.
        this.state = CommandState.WAIT_FOR_LOGIN;
        try {
            dispatchToVirtual(new ReActivationCommand(pin, userId, activationCode));
        } catch (CommException e) {
            dispatch(new ReActivationEnd( AstStatus.INTERNAL_ERROR));
            dispatch(new Report(e.code, e.detail));
            SecureChars.wipe(pin);
            SecureChars.wipe(activationCode);
            return;
        }
    }

    /**
     * Only allowed in PIN_CHANGE_BEGIN; a null confirmation ends with INVALID_PARAMETER and a
     * PARAM_SDK_CONFIRMATION_TYPE_IS_NULL report.
     */
    public final void changePin(AstConfirmation confirmation, SecureChars oldPin, SecureChars newPin) {
        try {
            requireState(CommandState.PIN_CHANGE_BEGIN);
        } catch (CommException e) {
            dispatch(new PinChangeEnd( AstStatus.INVALID_STATE, 0));
            dispatch(new Report(e.code, e.detail));
            SecureChars.wipe(oldPin);
            SecureChars.wipe(newPin);
            return;
        }
        if (confirmation == null) {
            dispatch(new PinChangeEnd( AstStatus.INVALID_PARAMETER, 0));
            dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.PARAM_SDK_CONFIRMATION_TYPE_IS_NULL.code));
            SecureChars.wipe(oldPin);
            SecureChars.wipe(newPin);
            return;
        }
        // Only an OK confirmation validates the PINs; any other confirmation is passed on with the
        // PINs unchecked.
        if (confirmation == AstConfirmation.OK) {
            if (!ParameterProperty.ChangePin_Pin_Parameter_Properties.validateSecureString(oldPin, this)) {
                SecureChars.wipe(oldPin);
                SecureChars.wipe(newPin);
                return;
            }
            if (!ParameterProperty.ChangePin_NewPin_Parameter_Properties.validateSecureString(newPin, this)) {
                SecureChars.wipe(oldPin);
                SecureChars.wipe(newPin);
                return;
            }
        }

        // DO_PIN_CHANGE is set before dispatch; endPinChange later returns the state to
        // WAIT_FOR_REQUEST.
        this.state = CommandState.DO_PIN_CHANGE;
        // An empty SecureChars fills the PUK slot of the command.
        SecureChars emptyPuk = new SecureChars(new char[0]);
        try {
            dispatchToMidentity(new PinChangeCommand(confirmation, oldPin, emptyPuk, newPin));
        } catch (CommException e) {
            dispatch(new PinChangeEnd( AstStatus.INTERNAL_ERROR, 0));
            dispatch(new Report(e.code, e.detail));
            SecureChars.wipe(oldPin);
            SecureChars.wipe(newPin);
            return;
        }
    }

    /**
     * Moves from WAIT_FOR_REQUEST to CHANGE_PIN_REQUEST; if the model then calls finishRequest in
     * that state, the request is reported back as INVALID_STATE.
     */
    public final void requestPinChange() {

        try {
            requireState(CommandState.WAIT_FOR_REQUEST);

        } catch (CommException e) {
            dispatch(new PinChangeBegin( AstStatus.INVALID_STATE));
            dispatch(new Report(e.code, e.detail));
            return;
        }
        this.state = CommandState.CHANGE_PIN_REQUEST;
        try {
            dispatchToMidentity(new ChangePinRequestCommand(session.getDeviceType()));
        } catch (CommException e) {
            dispatch(new PinChangeBegin( AstStatus.INTERNAL_ERROR));
            dispatch(new Report(e.code, e.detail));
            return;
        }
    }

    /**
     * Only allowed in TRANSACTION_BEGIN. The block timer and beginTransactionDisplay also call
     * this with TIMEOUT and the text "TIMEOUT".
     */
    public final void confirmTransaction(AstConfirmation confirmation, String transactionData) {
        try {
            requireState(CommandState.TRANSACTION_BEGIN);
        } catch (CommException e) {
            dispatch(new TransactionEnd( AstStatus.INVALID_STATE));
            dispatch(new Report(e.code, e.detail));
            return;
        }
        if (confirmation == null) {
            dispatch(new TransactionEnd( AstStatus.INVALID_PARAMETER));
            dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.PARAM_SDK_CONFIRMATION_TYPE_IS_NULL.code));
            return;
        }
        // The display data rule is chosen by device type; a type that is neither value skips
        // validation.
        if (session.getDeviceType() == AstDeviceType.MIDENTITY) {
            if (!ParameterProperty.HardwareTransaction_DisplayData_Parameter_Properties.validateString(transactionData, this))
                return;
        } else if (session.getDeviceType() == AstDeviceType.VIRTUALDEVICE) {

            if (!ParameterProperty.SoftwareTransaction_DisplayData_Parameter_Properties.validateString(transactionData, this))
                return;
        }
        this.state = CommandState.DO_TRANSACTION;
        try {
            // Both device types send to the MIDENTITY model, which after doBeginDeviceLogin is the
            // only model left.
            dispatchToMidentity(new TransactionCommand(confirmation, transactionData));
        } catch (CommException e) {
            dispatch(new TransactionEnd( AstStatus.INTERNAL_ERROR));
            dispatch(new Report(e.code, e.detail));
            return;
        }
    }

    /**
     * Only allowed in WAIT_FOR_DO_PIN_REQUIRED. The timer path passes TIMEOUT with the characters
     * "Timeout", which are not validated because only OK is checked.
     */
    public final void confirmPin(AstConfirmation confirmation, SecureChars pin) {
        try {
            requireState(CommandState.WAIT_FOR_DO_PIN_REQUIRED);
        } catch (CommException e) {
            dispatch(new PinRequiredEnd( AstStatus.INVALID_STATE, 0));
            dispatch(new Report(e.code, e.detail));
            SecureChars.wipe(pin);
            return;
        }
        if (confirmation == null) {
            dispatch(new PinRequiredEnd( AstStatus.INVALID_PARAMETER, 0));
            dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.PARAM_SDK_CONFIRMATION_TYPE_IS_NULL.code));
            SecureChars.wipe(pin);
            return;
        }
        if (confirmation == AstConfirmation.OK && !ParameterProperty.PinRequired_Pin_Parameter_Properties.validateSecureString(pin, this)) {
            SecureChars.wipe(pin);
            return;
        }
        // DO_PIN_REQUIRED is set before dispatch, so a second confirmPin call fails its state
        // check.
        this.state = CommandState.DO_PIN_REQUIRED;
        try {
            dispatchToMidentity(new PinRequiredCommand(confirmation, pin));
        } catch (CommException e) {
            dispatch(new PinRequiredEnd( AstStatus.INTERNAL_ERROR, 0));
            dispatch(new Report(e.code, e.detail));
            SecureChars.wipe(pin);
            return;
        }
    }

    /**
     * This and the other begin/end relays below do nothing while shutting down; otherwise they log
     * and forward to PinCommands or PropertyCommands.
     */
    public final void beginTransportPin(AstCheckPinReason reason) {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(328).appendText(reason.toString()).appendPlaceholder(329).newLine();
        this.pinHandler.notifyTransportPinBegin(reason);
    }


    public final void endTransportPin(AstStatus status) {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(326).appendText(status.toString()).appendPlaceholder(327).newLine();
        this.pinHandler.notifyTransportPinEnd(status);
    }

    /**
     * No state check is made here; PinCommands.doPinUnblock receives the values unchanged.
     */
    public final void unblockPin(SecureChars puk, SecureChars newPin) {
        this.pinHandler.doPinUnblock(puk, newPin);
    }

    public final void beginPinUnblock() {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(322).newLine();
        this.pinHandler.notifyPinUnblockBegin();

    }

    public final void endPinUnblock(AstStatus status, int retryCounter) {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(323).appendText(status.toString()).appendPlaceholder(324).appendInt(retryCounter).appendPlaceholder(325).newLine();
        this.pinHandler.notifyPinUnblockEnd(status, retryCounter);
    }

    /**
     * The arguments are handed on in swapped order: newPin comes first, then transportPin.
     */
    public final void changeTransportPin(SecureChars transportPin, SecureChars newPin) {
        this.pinHandler.doTransportPin(newPin, transportPin);
    }

    /**
     * The four property requests are handed to PropertyCommands without any state check in this
     * class.
     */
    public final void sendSetPropertyRequest() {
        this.propertyHandler.sendSetPropertyRequest();
    }

    public final void setProperty( String propertyName, byte[] propertyValue, AstPropertyType type, AstPropertyOwner owner, int ttl, int flags) {
        this.propertyHandler.setProperty(propertyName, propertyValue, type, owner, ttl, flags);
    }

    public final void sendGetPropertyRequest() {
        this.propertyHandler.sendGetPropertyRequest();
    }

    public final void getProperty(String propertyName, AstPropertyOwner owner) {
        this.propertyHandler.getProperty(propertyName, owner);
    }

    /**
     * These property callbacks are dropped during shutdown and otherwise passed on together with
     * their status.
     */
    public final void beginSetProperty(AstStatus status) {

        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(330).appendEnum(status).appendPlaceholder(331).newLine();
        this.propertyHandler.notifySetPropertyBegin(status);
    }

    public final void beginGetProperty(AstStatus status) {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(332).appendEnum(status).appendPlaceholder(333).newLine();
        this.propertyHandler.notifyGetPropertyBegin(status);
    }

    public final void endSetProperty(AstStatus status, int subSystem, int errorCode) {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(334).appendEnum(status).appendPlaceholder(335).newLine();
        this.propertyHandler.notifySetPropertyEnd(status, subSystem, errorCode);
    }

    public final void endGetProperty(AstStatus status, byte[] value, AstPropertyType propertyType, int flags) {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(336).appendEnum(status).appendPlaceholder(337).newLine();
        this.propertyHandler.notifyGetPropertyEnd(status, value, propertyType, flags);
    }

    /**
     * Ignored before initialize and during shutdown, so only the first alert of a session reaches
     * the listener; after it every guarded callback is dropped.
     */
    public final void alert(int subSystem, int errorCode) {
        NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(315).appendText(this.state.toString()).newLine();
        if (this.state == CommandState.UNINITIALIZED || this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        this.state = CommandState.SHUTTING_DOWN;
        this.listener.onAlert(session.getDeviceType(), subSystem, errorCode);
    }


    /**
     * The listener hears of the transaction before any deferred timeout is answered.
     */
    public final void beginTransactionDisplay(String displayData, AstConfirmationType type) {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        this.state = CommandState.TRANSACTION_BEGIN;
        this.listener.onTransactionBegin(session.getDeviceType(), displayData, type);
        // The state is set to TRANSACTION_BEGIN before this check, so the deferred TIMEOUT passes
        // the state check in confirmTransaction. The flag is cleared only after use.
        if (timeoutPending) {
            confirmTransaction(AstConfirmation.TIMEOUT, "TIMEOUT");
            timeoutPending = false;
        }
    }


    /**
     * Enters TRANSACTION_BLOCK, replaces any earlier timer and arms a one-shot task. Example:
     * blocktime 30 schedules it 30 * 1000 = 30000 ms later.
     */
    public final void beginTransactionBlock(int blocktime) {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        this.state = CommandState.TRANSACTION_BLOCK;
        listener.onTransactionBlockBegin(session.getDeviceType(), blocktime);
        // Inside the anonymous TimerTask, this would mean the task itself, so the API is captured
        // under a separate name.
        SdkApi api = this;
        cancelTimer();
        timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                try {
                    NativeLogger.LOG.appendWithThread(api.logTag).appendPlaceholder(287).newLine();
                    // Runs on the Timer's own thread. The state at expiry decides whether to
                    // answer a waiting transaction, answer a waiting PIN request, or defer the
                    // timeout.
                    if (api.state == CommandState.TRANSACTION_BEGIN) {
                        api.confirmTransaction(AstConfirmation.TIMEOUT, "TIMEOUT");
                    } else if (api.state == CommandState.WAIT_FOR_DO_PIN_REQUIRED) {
                        api.confirmPin(AstConfirmation.TIMEOUT, new SecureChars("Timeout".toCharArray()));
                    } else {
                        // answered with a timeout once the matching request begins
                        api.timeoutPending = true;
                    }
                } catch (Exception e) {
                    // Exceptions from the confirm calls are only logged, so they do not escape the
                    // timer thread.
                    NativeLogger.LOG.appendWithThread(api.logTag).appendPlaceholder(288).newLine();
                }
            }
        };

        timer.schedule(tt, blocktime * 1000);
    }

    /**
     * Does nothing when no timer exists. Otherwise it cancels the timer, drops it and any deferred
     * timeout, and logs a failure instead of throwing.
     */
    private void cancelTimer() {
        if (timer != null) {
            try {
                timer.cancel();
                timer.purge();
                timer = null;
                // in any case remove pending timeout
                timeoutPending = false;
            } catch (Exception e) {
                NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(289).newLine();
            }
        }
    }


    /**
     * Returns to WAIT_FOR_REQUEST and cancels the block timer, so a timeout set by
     * beginTransactionBlock no longer fires or stays pending.
     */
    public final void endTransactionBlock() {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        this.state = CommandState.WAIT_FOR_REQUEST;
        listener.onTransactionBlockEnd(session.getDeviceType());
        cancelTimer();
    }

    /**
     * Mirrors beginTransactionDisplay: the state is set, the listener is told, and then a deferred
     * timeout is answered through confirmPin.
     */
    public final void beginPinRequired(AstDeviceType deviceType, AstPinReason code) {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        this.state = CommandState.WAIT_FOR_DO_PIN_REQUIRED;
        // Uses the device type passed in by the caller, not the session's.
        this.listener.onPinRequiredBegin(deviceType, code);
        if (timeoutPending) {
            confirmPin(AstConfirmation.TIMEOUT, new SecureChars("Timeout".toCharArray()));
            timeoutPending = false;
        }
    }

    /**
     * Returns to WAIT_FOR_REQUEST, reporting a pending pin change or property request as unexpected.
     */
    public final void finishRequest() {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        if (this.state == CommandState.CHANGE_PIN_REQUEST) {
            listener.onPinChangeBegin(session.getDeviceType(), AstStatus.INVALID_STATE);
            listener.onReport(session.getDeviceType(), SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_INTERNAL.code);
        } else if (this.state == CommandState.SET_GET_PROPERTY_REQUEST) {
            this.propertyHandler.reportUnexpectedCommand();
        } else if (this.state == CommandState.UPDATE) {
            this.messageQueue.add(ExitReason.DO_UPDATE);
        } else {
            NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(308).appendText(this.state.toString()).newLine();
        }
        this.state = CommandState.WAIT_FOR_REQUEST;
    }

    /**
     * INVALID_PARAMETER, INVALID_STATE and INTERNAL_ERROR keep the current state; for example
     * PIN_CHANGE_BEGIN after a null confirmation, so changePin can be tried again. Any other
     * status returns to WAIT_FOR_REQUEST.
     */
    public final void endPinChange(AstStatus status, int retryCounter) {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        if (status != AstStatus.INVALID_PARAMETER && status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR) {
            this.state = CommandState.WAIT_FOR_REQUEST;
        }
        NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(316).appendText(status.toString()).appendPlaceholder(317).appendInt(retryCounter).appendPlaceholder(318).newLine();
        this.listener.onPinChangeEnd(session.getDeviceType(), status, retryCounter);
    }

    /**
     * Only queues DO_EXIT; a shutdown waiting on the queue accepts it as the model's answer.
     */
    public final void exit() {
        NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(319).newLine();
        this.messageQueue.add(ExitReason.DO_EXIT);
    }

    /**
     * Returns true when the SDK ends up stopped and UNINITIALIZED, and false only when an update
     * was asked for and DO_UPDATE came back. The caller's thread is blocked for up to 10 seconds
     * while holding stateLock.
     */
    public final boolean shutdown(CommKey command) {
        synchronized (this.stateLock) {

            NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(295).appendText(session.getDeviceType().toString()).appendPlaceholder(296).newLine();
            // Nothing was started, so there is nothing to stop.
            if (this.state == CommandState.UNINITIALIZED) {
                NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(297).appendText(session.getDeviceType().toString()).appendPlaceholder(298).appendText(this.state.toString()).newLine();
                return true;
            }
            if (session.getDeviceType() == AstDeviceType.MIDENTITY)
                ReceiverRegistry.INSTANCE.unregisterAll();
            NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(299).newLine();
            try {
                // An update request moves to UPDATE, so finishRequest can answer it; any other
                // reason moves to SHUTTING_DOWN, which mutes the callbacks.
                if (command.reason == ExitReason.DO_UPDATE) {
                    this.state = CommandState.UPDATE;
                } else {
                    this.state = CommandState.SHUTTING_DOWN;

                }
                // The virtual model, if one still exists, gets the shutdown command; otherwise it
                // goes to the MIDENTITY model.
                if (virtualModel != null) {
                    dispatchToVirtual(new ShutdownCommand(command));
                } else {
                    dispatchToMidentity(new ShutdownCommand(command));
                }
                NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(300).newLine();
                // wait for model
                ExitReason cmd = messageQueue.poll(10, TimeUnit.SECONDS);
                NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(301).newLine();
                // A null result means 10 seconds passed without an answer. That case, any other
                // answer and any caught exception all fall through to stopModels.
                if (cmd == null) {
                    NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(302).newLine();
                } else if (command.reason == ExitReason.DO_UPDATE && cmd == ExitReason.DO_UPDATE) {
                    NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(303).appendText(session.getDeviceType().toString()).appendPlaceholder(304).newLine();
                    return false;
                }
            } catch (CommException e) {
                NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(305).appendThrowable(e).newLine();
            } catch (InterruptedException e) {
                NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(306).appendThrowable(e).newLine();
            }
            stopModels();
            NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(307).appendText(session.getDeviceType().toString()).newLine();
            return true;
        }
    }

    /**
     * SHUTTING_DOWN is set first so callbacks arriving while the models stop are dropped; reset
     * then ends in UNINITIALIZED.
     */
    private synchronized void stopModels() {
        this.state = CommandState.SHUTTING_DOWN;
        NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(309).newLine();
        if (virtualModel != null) {
            NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(310).newLine();
            virtualModel.stop();
            virtualModel = null;
        }
        if (midentityModel != null) {
            NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(311).newLine();
            midentityModel.stop();
            midentityModel = null;
        }
        reset();
    }

    /**
     * Drops both model references without calling stop on them, cancels the timer, clears queued
     * exit reasons and returns to UNINITIALIZED.
     */
    private void reset() {
        virtualModel = null;
        midentityModel = null;
        cancelTimer();
        this.messageQueue.clear();
        this.state = CommandState.UNINITIALIZED;
    }


    /**
     * Goes straight to reset, so no shutdown command is sent and nothing waits for an answer.
     */
    public final void close() {

        reset();
        NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(320).newLine();
    }

    /**
     * Throws for a MIDENTITY session. For a virtual session it hands the device credentials, PIN,
     * retry counter and update info to a new MidentityModel; afterwards dispatchToVirtual throws
     * ERROR_MODEL_NOT_EXIST.
     */
    public final void doBeginDeviceLogin(int retryCounter,
                                         byte[] deviceKey,
                                         byte[] encryptedPrivateKey,
                                         X509Certificate certificate, byte[] risks,
                                         SecureChars pin, UpdateInfo update) throws CommException {
        NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(321).newLine();
        // On the failure path the PIN is wiped here. On success it goes to the login command
        // together with the other credentials. A MIDENTITY instance has no virtual model to stop.
        if (session.getDeviceType() == AstDeviceType.MIDENTITY) {
            SecureChars.wipe(pin);
            throw new CommException(ComponentId.SDK_API_MODEL, SdkApiErrorCode.ERROR_DURING_DO_BEGIN_DEVICE_LOGIN.code);
        }
        // The virtual model is stopped and dropped before the MIDENTITY model takes over.
        this.virtualModel.stop();
        this.virtualModel = null;
        midentityModel = new MidentityModel(this.session, this);
        dispatchToMidentity(new MidentityLoginCommand(certificate, deviceKey, encryptedPrivateKey, pin, risks, retryCounter, update));
    }

    /**
     * Package-private, unlike dispatchToVirtual; it throws ERROR_MODEL_NOT_EXIST when no MIDENTITY
     * model exists.
     */
    final void dispatchToMidentity(Task task) throws CommException {
        if (midentityModel != null)
            midentityModel.dispatch(task);
        else
            throw new CommException(ComponentId.SDK_API_MODEL, SdkApiErrorCode.ERROR_MODEL_NOT_EXIST.code);
    }

    /**
     * The first error of a session moves to SHUTTING_DOWN and raises an alert with the exception's
     * code and detail; later errors are ignored.
     */
    @Override
    public final void onError(CommException e) {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        this.state = CommandState.SHUTTING_DOWN;
        this.listener.onAlert(session.getDeviceType(), e.code, e.detail);
    }

    @Override
    public final void handle(CommException e, CallbackTask caller) {
        onError(e);
    }

    /**
     * Cancels the block timer and any deferred timeout before telling the listener, so no TIMEOUT
     * is sent during a hardware transaction.
     */
    public final void onHardwareTransaction() {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        cancelTimer();
        listener.onInfoHardwareTransactionBegin();
    }

    /**
     * Supply the CallbackTask base with this component's id and the code used for unchecked
     * exceptions.
     */
    @Override
    protected final ComponentId getErrorSource() {
        return ComponentId.SDK_API_MODEL;
    }

    @Override
    protected final int getUncheckedErrorCode() {
        return SdkApiErrorCode.UNCHECKED_EXCEPTION.code;
    }


    public final void setCallback(UpdateController callback) {
        this.dataCallback = callback;
    }

    /**
     * Events are dropped during shutdown or when no callback has been set; otherwise they are
     * passed on with the session's device type.
     */
    public final void notifyCallback(UpdateInfo event) {
        if (this.state == CommandState.SHUTTING_DOWN || this.dataCallback == null) {
            return;
        }
        this.dataCallback.setUpdateInfo(session.getDeviceType(), event);
    }

    /**
     * Goes to the listener directly rather than through dispatch, and is silent during shutdown.
     */
    public final void notifyActivationEnd(AstStatus status) {
        if (this.state == CommandState.SHUTTING_DOWN) {
            return;
        }
        listener.onActivationEnd(session.getDeviceType(), status);
    }

    /**
     * Every request method treats the CommException thrown here as INVALID_STATE and reports it
     * with the exception's code and detail.
     */
    protected final void requireState(CommandState... states) throws CommException {
        this.state.requireState(states);
    }
}
