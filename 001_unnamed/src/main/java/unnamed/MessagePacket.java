/*
 * A task that carries one raw message. When run, it hands the bytes to its listener's
 * handleMessage, and on cleanup it calls the listener's onDisconnect, so the listener must be a
 * MessageHandler. Two packets are equal when their byte contents match.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.ExecutableTask;

import java.util.Arrays;

public final class MessagePacket extends ExecutableTask {

    private byte[] bytes;

    public MessagePacket(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof MessagePacket))
            return false;
        return Arrays.equals(bytes, ((MessagePacket) o).bytes);
    }


    @Override
    public final int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public final String toString() {
        // Shows the decoded MessageType, or null when parsing fails or the command code is
        // unknown.
        MessageType type = null;
        try {
            type = MessageType.fromCode(MessageCodec.parse(bytes).getCommandCode());
        } catch (MessageCodec.ProtocolException e) {
            // unparseable data is shown without a type
        }
        return getClass().getSimpleName() + "(" + type + ")";
    }

    @Override
    protected final void doWork() throws CommException {
        ((MessageHandler)listener).handleMessage(bytes);
    }

    @Override
    protected final void cleanup() {
        ((MessageHandler)listener).onDisconnect();
    }

}
