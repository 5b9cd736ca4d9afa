/*
 * Abstract base for a protocol endpoint that decodes, validates and encodes ProtocolMessage
 * objects over a NativeSsmsConnection. Incoming bytes enter through handleMessage, which decodes
 * them with this channel as the CryptoHolder and runs a fixed sequence of checks. Only then does
 * it pass the message to the subclass's process. Outgoing messages are stamped with the protocol
 * version and encoded, then either wrapped in a MessagePacket for a given receiver or sent to the
 * transport with reply flags chosen by message type. Errors become ErrorTask objects dispatched to
 * the sink.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AsmAlerts;
import com.selrira.midapp.ast.sdk.comm.CallbackTask;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.CommModule;
import com.selrira.midapp.ast.sdk.comm.DeviceSession;
import com.selrira.midapp.ast.sdk.comm.ErrorTask;
import com.selrira.midapp.ast.sdk.comm.TaskReceiver;
import com.selrira.midapp.ast.sdk.comm.Task;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

public abstract class SecureChannel extends CallbackTask implements CryptoHolder, MessageHandler {

    /**
     * Created in the constructor from getDestination()'s code; getCrypto rebuilds it if it is ever
     * null.
     */
    protected AesCryptoGuard cipher = null;
    /**
     * Stays null when the constructor gets no transport, and then every dispatchTask call throws
     * ERROR_SSMS_MODEL_NOT_EXIST.
     */
    protected NativeSsmsConnection transport = null;
    protected TaskReceiver sink = null;

    /**
     * The cipher is built before registering with the transport, so a cipher failure throws before
     * this channel is added as a listener. createCipher already calls the subclass's
     * getDestination at this point.
     */
    public SecureChannel(DeviceSession deviceSession, CommModule module, NativeSsmsConnection transport, TaskReceiver sink) throws CommException {
        super(module, deviceSession);
        this.cipher = createCipher();
        if (transport != null) {
            this.transport = transport;
            this.transport.addListener(this);
        }
        this.sink = sink;
    }

    protected void dispatchTask(Task task) throws CommException {
        if (transport == null)
            throw new CommException(getErrorSource(), AsmAlerts.ERROR_SSMS_MODEL_NOT_EXIST.getKey());
        transport.dispatch(task);
    }

    protected abstract void process(ProtocolMessage message) throws CommException;

    /**
     * Wraps an error raised by another task into an ErrorTask that keeps that task as caller;
     * onError does the same with this channel as caller.
     */
    @Override
    public void handle(CommException error, CallbackTask caller) {
        notifyListener(new ErrorTask(error, caller));
    }

    @Override
    public void onError(CommException error) {
        notifyListener(new ErrorTask(error, this));
    }

    /**
     * Empty and final, so cleanup of a MessagePacket delivered to a channel has no effect, and
     * subclasses cannot react to it.
     */
    @Override
    public final void onDisconnect() {
    }

    /**
     * The checks run in this order: decode (bad data or a repeated message), protocol version,
     * known command type, encryption flag matching the type's MAC protection, header auth mode via
     * checkHeader, known status, and destination. The first failure throws a CommException with
     * its own alert key, and process is never reached.
     */
    @Override
    public final void handleMessage(byte[] message) throws CommException {
        ProtocolMessage msg = null;
        try {
            msg = MessageCodec.decode(message, this);
        } catch (MessageCodec.ProtocolException e) {
            NativeLogger.LOG.appendWithThread(logTag).appendText(AsmAlerts.PARSE_ERROR_DECRYPT_DATA.toString()).appendThrowable(e).newLine();
            throw new CommException(e, getErrorSource(), AsmAlerts.PARSE_ERROR_DECRYPT_DATA.getKey());
        } catch (MessageCodec.DuplicateMessageException e) {
            NativeLogger.LOG.appendWithThread(logTag).appendText(AsmAlerts.PARSE_ERROR_DUPLICATE_MESSAGE.toString()).appendThrowable(e).newLine();
            throw new CommException(e, getErrorSource(), AsmAlerts.PARSE_ERROR_DUPLICATE_MESSAGE.getKey());
        }


        // Check protocol version
        if(msg.getVersion() != CommonUtils.protocolVersion)
            throw new CommException(getErrorSource(), AsmAlerts.PARSE_ERROR_INVALID_PROTOCOL_VERSION.getKey());

        // Check command type
        MessageType command = MessageType.fromCode(msg.getCommandCode());
        if (command == null) {
            throw new CommException(getErrorSource(), AsmAlerts.PARSE_ERROR_UNSUPPORTED_COMMAND.getKey());
        }

        // Check encryption flag
        if (command.isMacProtected() != msg.isEncrypted()) {
            throw new CommException(getErrorSource(), AsmAlerts.PARSE_ERROR_MISSING_ENCRYPTION.getKey());
        }

        // Check header
        checkHeader(msg.getHeader());

        // Check command status
        ResultCode status = ResultCode.fromCode((byte) msg.getCommandStatus().getCode());
        // The status code is cast to byte before lookup, so only its low eight bits reach
        // ResultCode.fromCode.
        if (status == null) {
            throw new CommException(getErrorSource(), AsmAlerts.PARSE_ERROR_UNSUPPORTED_STATUS.getKey());
        }

        // Check destination
        if(msg.getDestination() != getDestination())
            throw new CommException(getErrorSource(), AsmAlerts.PARSE_ERROR_WRONG_DESTINATION.getKey());


        process(msg);
    }

    @Override
    protected final int getUncheckedErrorCode() {
        return AsmAlerts.GENERAL_UNCAUGHT_EXCEPTION.getKey();
    }

    protected final void notifyListener(Task task) {
        sink.dispatch(task);
    }

    protected abstract Origin getDestination();

    /**
     * Overwrites the message's version with CommonUtils.protocolVersion before encoding. An
     * EncodingException is logged and wrapped in a CommException. The outer catch then passes that
     * exception, or any other Throwable, through sneakyThrow, so it escapes unchanged although no
     * checked exception is declared.
     */
    protected final byte[] encode(ProtocolMessage msg) {
        try {
            msg.setVersion(CommonUtils.protocolVersion);
            try {
                return MessageCodec.encode(msg, this);
            } catch (MessageCodec.EncodingException e) {
                NativeLogger.LOG.appendWithThread(logTag).appendThrowable(e).newLine();
                throw new CommException(e, this.getErrorSource(), AsmAlerts.ENCODE_ERROR_MESSAGE_PACKING.getKey());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected final void sendMessage(TaskReceiver receiver, ProtocolMessage msg) {
        byte[] data = encode(msg);
        receiver.dispatch(new MessagePacket(data));
    }

    /**
     * ALERT messages go out as a plain DataCommand. Every other type goes as a FlaggedDataCommand
     * with expectReply true and trusted false unless the switch changes them. APP_BINDING and
     * APP_STARTUP set trusted. CLIENT_IDLE, DISPLAY_MESSAGE and TRANSACTION_ACKNOWLEDGEMENT clear
     * expectReply. DISCONNECT clears it only for a response, so a DISCONNECT request still expects
     * a reply.
     */
    protected final void dispatchMessage(ProtocolMessage msg) throws CommException {

        byte[] data = encode(msg);

        MessageType type = MessageType.fromCode(msg.getCommandCode());
        boolean expectReply = true;
        boolean trusted = false;
        switch (type) {
            case APP_BINDING:
            case APP_STARTUP:
                trusted = true;
                break;
            case DISCONNECT:
                if (msg.getDirection() == MessageDirection.RESPONSE) expectReply = false;
                break;
            case ALERT:
                dispatchTask(new DataCommand(data));
                return;
            case CLIENT_IDLE:
            case DISPLAY_MESSAGE:
            case TRANSACTION_ACKNOWLEDGEMENT:
                expectReply = false;
                break;
        }

        dispatchTask(new FlaggedDataCommand(data, expectReply, trusted));
    }

    /**
     * Takes the protocol version plus the type's code, MAC-protection flag and auth mode; the
     * overload below replaces only the auth mode.
     */
    public static ProtocolMessage newMessage(MessageType type) {
        return new ProtocolMessage(CommonUtils.protocolVersion, type.getCode(), type.isMacProtected(), type.getAuthMode());
    }

    public static ProtocolMessage newMessage(MessageType type, AuthMode authMode) {
        return new ProtocolMessage(CommonUtils.protocolVersion, type.getCode(), type.isMacProtected(), authMode);
    }

    /**
     * Looks up the header's own command code and rejects it when the code is unknown or when the
     * auth mode differs from the one that type defines. A mismatch is logged together with the
     * header text.
     */
    protected void checkHeader(Header header) throws CommException {
        /* Check header */
        MessageType msgType = MessageType.fromCode(header.getCommandCode());
        if(msgType == null) {
            throw new CommException(getErrorSource(), AsmAlerts.PARSE_ERROR_UNSUPPORTED_COMMAND.getKey());
        }
        AuthMode expectedAuthMode = msgType.getAuthMode();
        if (expectedAuthMode != header.getAuthMode()) {
            NativeLogger.LOG.appendWithThread(logTag).appendText(AsmAlerts.PARSE_ERROR_MISSING_MAC.toString()).appendPlaceholder(132).appendText(header.toString()).newLine();
            throw new CommException(getErrorSource(), AsmAlerts.PARSE_ERROR_MISSING_MAC.getKey());
        }
    }

    /**
     * Maps each checked exception from the AesCryptoGuard constructor to its own CommException
     * code.
     */
    private AesCryptoGuard createCipher() throws CommException {
        try {
            return new AesCryptoGuard(getDestination().getCode(), CertificateUtils.cipherSpec);
        } catch (InvalidKeyException e) {
            throw new CommException(e, getErrorSource(), AppModelErrorCode.ERROR_CRYPTOGUARD_FAILED_INVALID_KEY.getCode());
        } catch (NoSuchAlgorithmException e) {
            throw new CommException(e, getErrorSource(), AppModelErrorCode.ERROR_CRYPTOGUARD_FAILED_NO_SUCH_ALGORITHM.getCode());
        } catch (NoSuchProviderException e) {
            throw new CommException(e, getErrorSource(), AppModelErrorCode.ERROR_CRYPTOGUARD_FAILED_NO_SUCH_PROVIDER.getCode());
        } catch (NoSuchPaddingException e) {
            throw new CommException(e, getErrorSource(), AppModelErrorCode.ERROR_CRYPTOGUARD_FAILED_NO_SUCH_PADDING.getCode());
        } catch (InvalidKeySpecException e) {
            throw new CommException(e, getErrorSource(), AppModelErrorCode.ERROR_CRYPTOGUARD_FAILED_INVALID_KEY_SPEC.getCode());
        }
    }

    /**
     * Rebuilds the cipher when it is null; if that fails, the error goes to onError and null is
     * returned.
     */
    public final CryptoGuard getCrypto() {
        if(cipher == null) {
            try {
                this.cipher = createCipher();
            } catch (CommException e) {
                onError(e);
            }
        }
        return cipher;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure removes the cast at run time, so the original Throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
