package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Arrays;

/**
 * Passing received <code>data</code> with its expectReply and trusted flags to the <code>NativeSsmsConnection</code>.
 *
 */
public final class FlaggedDataCommand extends TaskBase {

    private boolean expectReply;
    private boolean trusted;
    private byte[] data;

    /**
     * Constructor for creating a new <code>FlaggedDataCommand</code>.
     *
     * @param data the byte array to receive
     * @param expectReply the transmitted expectReply value
     * @param trusted the transmitted trusted value
     */
    public FlaggedDataCommand(final byte[] data, boolean expectReply, boolean trusted) {

        this.data = data;
        this.expectReply = expectReply;
        this.trusted = trusted;
    }

    /**
     * {@inheritDoc}
     */
    public final void execute() throws CommException, InterruptedException {

        ((NativeSsmsConnection)listener).send(data, expectReply, trusted);
    }


    /**
     * Compares this object with the specified object for equality.
     *
     * @param o the object to compare this <code>FlaggedDataCommand</code> against
     * @return true, if the given object is equal to this object, false otherwise
     */
    public final boolean equals(Object o) {

        //check for equality of class and data
        if ( !(o instanceof FlaggedDataCommand) ) {

            return false;
        } else {

            FlaggedDataCommand other = (FlaggedDataCommand)o;

            // Data is compared by content, and both flags must match.
            if (!Arrays.equals(data, other.data) || expectReply != other.expectReply || trusted != other.trusted) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a hash code value for this object.
     *
     * @return the object's hash code value
     */
    public final int hashCode() {

        int hash = 17;

        // A true flag adds 0 and a false flag adds 1; any mapping works as long as equal flags
        // hash the same.
        hash = hash * 31 + (expectReply ? 0 : 1);
        hash = hash * 31 + (trusted ? 0 : 1);
        hash = hash * 31 + Arrays.hashCode(data);

        return hash;
    }

    /**
     * (non-Javadoc)
     *
     * @return <code>FlaggedDataCommand</code> in string representation as class name with the message type
     */
    public final String toString() {

        // Data that cannot be parsed shows the type as null.
        MessageType type = null;
        try {
            type = MessageType.fromCode(MessageCodec.parse(data).getCommandCode());
        } catch (MessageCodec.ProtocolException e) {
            // not a parsable message, the type stays null
        }

        return this.getClass().getSimpleName() +"("+ type +")";
    }
}
