package unnamed;

/**
 * Gives {@link MessageCodec} the crypto of the endpoint that encodes or decodes a message.
 */
public interface CryptoHolder {

    /**
     * The guard for the endpoint that handles the current message; MessageCodec takes its crypto
     * only from here.
     */
    CryptoGuard getCrypto();
}
