/*
 * Protocol states with no codes. Declaration order fixes ordinal() and compareTo, so inserting a
 * constant shifts every later one.
 */
package unnamed;

public enum ProtocolState {
    UNINITIALIZED, AWAIT_ACTIVATION, AWAIT_LOGIN, SEND_LOGIN_REQUIRED,
    
    EXCHANGE_IN_REACTIVATION, EXCHANGE_IN_ACTIVATION, EXCHANGE_IN_LOGIN,
    RISKS_IN_LOGIN, RISKS_IN_ACTIVATION, 
    
    AWAIT_APP_BINDING,
    
    AWAIT_APP_STARTUP, AWAIT_APP_REACTIVATION, AWAIT_DISCONNECT, AWAIT_ALERT,
    
    FINAL_STATE;
}
