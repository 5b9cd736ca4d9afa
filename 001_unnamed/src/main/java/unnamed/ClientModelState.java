/*
 * Models the states of a client session as an enum whose constants each carry the protocol error
 * code to report when a command arrives while the session is in that state. requireState checks
 * the current state against a list of allowed states and throws a CommException built from the
 * current state's own code. Static arrays group the constants into give-direction, transaction,
 * exit, setup and operation sets, each tested by a linear identity scan. The sets overlap in
 * places, and SESSION_DISCONNECTED and CLIENT_IDLE belong to none of them.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;

public enum ClientModelState {
    /**
     * Declaration order fixes each constant's ordinal and the order in which values() and
     * copyValues return the constants.
     */
    SESSION_DISCONNECTED(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SESSION_DISCONNECTED),
    EXCHANGE_CAPABILITIES(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_EXCHANGE_CAPABILITIES),
    SESSION_CONNECTING(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SESSION_CONNECTING),
    AWAITING_LOGIN_OTP(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_AWAITING_LOGIN_OTP),
    SESSION_CONNECTED(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SESSION_CONNECTED),
    CLIENT_IDLE(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_CLIENT_IDLE),
    BEGIN_PIN_CHANGE(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_BEGIN_PIN_CHANGE),
    CHANGING_PIN(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_CHANGING_PIN),
    AWAITING_CONFIRMED_TRANSACTION(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_CONFIRMED_TRANSACTION),
    AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_TRANSACTION_ACKNOWLEDGE),
    REQUESTING_PIN(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_REQUESTING_PIN),
    VERIFYING_PIN(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_VERIFYING_PIN),
    REQUESTING_TRANSACTION_DIALOG(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_REQUESTING_TRANSACTION_DIALOG),
    DISCONNECT_SSMS(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISCONNECT_SSMS),
    DISCONNECT_SSMS_REGISTRATION(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISCONNECT_SSMS_REGISTRATION),
    DISCONNECT_SSMS_ACTIVATION(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISCONNECT_SSMS_ACTIVATION),
    DISCONNECT_DEVICE(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISCONNECT_DEVICE),
    DISCONNECT_DEVICE_REGISTRATION(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISCONNECT_DEVICE_REGISTRATION),
    DISCONNECT_DEVICE_ACTIVATION(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISCONNECT_DEVICE_ACTIVATION),
    ALERT_SSMS(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_NOTIFYING_ALERT),
    FINAL_STATE(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_FINAL_STATE),

    HARDWARE_GET_DEVICE_INFORMATION(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_GET_DEVICE_INFORMATION),
    HARDWARE_AWAIT_DO_LOGIN(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_AWAIT_DO_LOGIN),
    HARDWARE_DEVICE_RESET(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_DEVICE_RESET),
    HARDWARE_EXCHANGE_PROPERTIES(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_EXCHANGE_PROPERTIES),
    HARDWARE_CHECK_PIN(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_CHECK_PIN),
    HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA),
    HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA_ASM(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA_ASM),
    HARDWARE_BEGIN_ACTIVATION(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_BEGIN_ACTIVATION),
    HARDWARE_ACTIVATION_PENDING(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_ACTIVATION_PENDING),
    HARDWARE_ACTIVATION_FAILED(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_ACTIVATION_FAILED),
    HARDWARE_TRANSPORT_BEGIN(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_TRANSPORT_BEGIN),
    HARDWARE_TRANSPORT_PERFORM(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_TRANSPORT_PERFORM),
    HARDWARE_UNBLOCK_BEGIN(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_UNBLOCK_BEGIN),
    HARDWARE_UNBLOCK_PERFORM(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_UNBLOCK_PERFORM),
    HARDWARE_UNBLOCK_PERFORM_IN_LOGIN(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_UNBLOCK_PERFORM_IN_LOGIN),
    HARDWARE_AWAIT_DETECT_OR_CONNECT(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_AWAIT_DETECT_OR_CONNECT),
    HARDWARE_DETECTING(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_DETECTING),
    HARDWARE_AWAIT_CONNECT(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_AWAIT_CONNECT),
    HARDWARE_CONNECTING(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_CONNECTING),
    HARDWARE_GET_CERTIFICATE(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_GET_CERTIFICATE),

    POLL_TRANSACTION(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_POLL_TRANSACTION),
    POLL_DISPLAY_MESSAGE(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_POLL_DISPLAY_MESSAGE),
    BEGIN_SET_GET_PROPERTY(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_BEGIN_SET_GET_PROPERTY),
    SET_GET_PROPERTY(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SET_GET_PROPERTY),

    GIVE_DIRECTION_ALERT(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_GIVE_DIRECTION_ALERT),
    GIVE_DIRECTION_DISCONNECT(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_GIVE_DIRECTION_DISCONNECT),
    GIVE_DIRECTION_CHANGE_PIN(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_GIVE_DIRECTION_CHANGE_PIN),
    GIVE_DIRECTION_GET_PROPERTY(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_GIVE_DIRECTION_GET_PROPERTY),
    GIVE_DIRECTION_SET_PROPERTY(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_GIVE_DIRECTION_SET_PROPERTY),

    SHUTTING_DOWN(ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SHUTTING_DOWN);

    /**
     * Assigned once by the constructor; requireState reads its code field to build the thrown
     * exception.
     */
    private ProtocolErrorCode errorCode;

    /**
     * Returns every constant in declaration order, in an array the caller can change without
     * affecting later calls to values().
     */
    public static ClientModelState[] copyValues() {
        return values().clone();
    }

    /**
     * Enum constructors run only for the constants listed above, so each state gets exactly one
     * error code.
     */
    private ClientModelState(ProtocolErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    // Throws unless this state is one of the given states.
    final void requireState(final ClientModelState... states) throws CommException {
        // Identity comparison is enough because each enum constant is a single instance.
        for (final ClientModelState state : states) {
            if (this == state) {
                return;
            }

        }
        // Reached when no argument matched, including when the call passes no states at all; the
        // code belongs to the current state, not to any expected one. For example,
        // CLIENT_IDLE.requireState(SESSION_CONNECTED) throws with
        // ERROR_UNEXPECTED_COMMAND_STATE_CLIENT_IDLE's code under the CLIENT_MODEL component.
        throw new CommException(ComponentId.CLIENT_MODEL, this.errorCode.code);
    }

    /**
     * GIVE_DIRECTION_ALERT and GIVE_DIRECTION_DISCONNECT are also in exitStates, so isExitState is
     * true for them as well; the change-PIN and property variants belong to no other set.
     */
    public static ClientModelState[] giveDirectionStates = new ClientModelState[]{
            GIVE_DIRECTION_ALERT,
            GIVE_DIRECTION_CHANGE_PIN,
            GIVE_DIRECTION_DISCONNECT,
            GIVE_DIRECTION_GET_PROPERTY,
            GIVE_DIRECTION_SET_PROPERTY
    };

    /**
     * Each of these six states also appears in operationStates, so isTransactionState returning
     * true implies isInOperation returns true.
     */
    private static ClientModelState[] transactionStates = new ClientModelState[]{
            REQUESTING_TRANSACTION_DIALOG,
            AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG,
            VERIFYING_PIN,
            REQUESTING_PIN,
            POLL_TRANSACTION,
            AWAITING_CONFIRMED_TRANSACTION
    };

    /**
     * Scans transactionStates in order and returns on the first identity match;
     * POLL_DISPLAY_MESSAGE and the PIN-change states return false here even though they count as
     * operation states.
     */
    final public boolean isTransactionState() {
        for (final ClientModelState state : transactionStates) {
            if (this == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans giveDirectionStates, so the result follows whatever that array holds at the time of
     * the call.
     */
    final public boolean isGiveDirectionState() {
        for (final ClientModelState state : giveDirectionStates) {
            if (this == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the plain DISCONNECT_DEVICE and DISCONNECT_SSMS states are listed; their _REGISTRATION
     * and _ACTIVATION variants sit in setupStates instead.
     */
    private static ClientModelState[] exitStates = new ClientModelState[]{
            SHUTTING_DOWN,
            FINAL_STATE,
            DISCONNECT_DEVICE,
            ALERT_SSMS,
            DISCONNECT_SSMS,
            GIVE_DIRECTION_ALERT,
            GIVE_DIRECTION_DISCONNECT
    };

    /**
     * True for seven states, five of which (SHUTTING_DOWN, FINAL_STATE, DISCONNECT_DEVICE,
     * ALERT_SSMS, DISCONNECT_SSMS) also make isInOperation true.
     */
    final public boolean isExitState() {
        for (final ClientModelState state : exitStates) {
            if (this == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * States of the setup before the session is idle: connecting, login, and the hardware
     * activation, PIN and certificate flows.
     */
    private static ClientModelState[] setupStates = new ClientModelState[]{
            EXCHANGE_CAPABILITIES,
            SESSION_CONNECTING,
            AWAITING_LOGIN_OTP,
            SESSION_CONNECTED,
            DISCONNECT_SSMS_REGISTRATION,
            DISCONNECT_SSMS_ACTIVATION,
            DISCONNECT_DEVICE_REGISTRATION,
            DISCONNECT_DEVICE_ACTIVATION,
            HARDWARE_GET_DEVICE_INFORMATION,
            HARDWARE_AWAIT_DO_LOGIN,
            HARDWARE_DEVICE_RESET,
            HARDWARE_EXCHANGE_PROPERTIES,
            HARDWARE_CHECK_PIN,
            HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA,
            HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA_ASM,
            HARDWARE_BEGIN_ACTIVATION,
            HARDWARE_ACTIVATION_PENDING,
            HARDWARE_ACTIVATION_FAILED,
            HARDWARE_TRANSPORT_BEGIN,
            HARDWARE_TRANSPORT_PERFORM,
            HARDWARE_UNBLOCK_BEGIN,
            HARDWARE_UNBLOCK_PERFORM,
            HARDWARE_UNBLOCK_PERFORM_IN_LOGIN,
            HARDWARE_AWAIT_DETECT_OR_CONNECT,
            HARDWARE_DETECTING,
            HARDWARE_AWAIT_CONNECT,
            HARDWARE_CONNECTING,
            HARDWARE_GET_CERTIFICATE
    };

    /**
     * The setup and operation sets share no constant, so isInSetup and isInOperation are never
     * both true; for SESSION_DISCONNECTED and CLIENT_IDLE both are false.
     */
    final public boolean isInSetup() {
        for (final ClientModelState state : setupStates) {
            if (this == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * States in which a flow with the server is running (PIN change, transaction, message,
     * property, alert or disconnect), so a GIVE_DIRECTION is not answered with CLIENT_IDLE.
     */
    private static ClientModelState[] operationStates = new ClientModelState[]{
            BEGIN_PIN_CHANGE,
            CHANGING_PIN,
            REQUESTING_TRANSACTION_DIALOG,
            AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG,
            VERIFYING_PIN,
            REQUESTING_PIN,
            POLL_TRANSACTION,
            AWAITING_CONFIRMED_TRANSACTION,
            POLL_DISPLAY_MESSAGE,
            BEGIN_SET_GET_PROPERTY,
            SET_GET_PROPERTY,
            ALERT_SSMS,
            DISCONNECT_SSMS,
            DISCONNECT_DEVICE,
            SHUTTING_DOWN,
            FINAL_STATE
    };

    /**
     * Besides the running flows, the array includes SHUTTING_DOWN and FINAL_STATE, so a session
     * that is ending still counts as in operation; the GIVE_DIRECTION states are not included.
     */
    final public boolean isInOperation() {
        for (final ClientModelState state : operationStates) {
            if (this == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Equivalent to a single identity comparison; this state counts as an operation state but not
     * as a transaction state.
     */
    final public boolean isPollDisplayMessage() {
        if (this == POLL_DISPLAY_MESSAGE) {
            return true;
        }
        return false;
    }

}
