package unnamed;

/**
 * current state of SDK regarding pairing and communication
 */
public enum ConnectionState {

    /**
     * status not yet defined
     */
    UNINITIALIZED(),
    /**
     * the SDK is waiting for a connection
     */
    UNCONNECTED(),
    /**
     * the SDK is in pairing mode
     */
    PAIRING(),
    /**
     * the SDK is trying to establish a connection with a paired device
     */
    CONNECTING(),
    /**
     * the SDK is connected successfully, a communication channel is open
     */
    CONNECTED(),
    /**
     * the SDK is closing and will not be usable anymore
     */
    FINAL_STATE()

}
