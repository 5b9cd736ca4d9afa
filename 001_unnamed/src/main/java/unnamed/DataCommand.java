package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Arrays;

/**
 * Passing <code>data</code> to the <code>NativeSsmsConnection</code> for sending.
 *
 */
public final class DataCommand extends TaskBase {

    private byte[] data;

    /**
     * Constructor for creating a new <code>DataCommand</code>.
     *
     * @param data the byte array containing the data
     */
    public DataCommand(final byte[] data) {

        this.data = data;
    }

    /**
     * {@inheritDoc}
     */
    public final void execute() throws CommException, InterruptedException {

        ((NativeSsmsConnection)listener).send(data);
    }


    /**
     * Compares this object with the specified object for equality.
     *
     * @param o the object to compare this <code>DataCommand</code> against
     * @return true, if the given object is equal to this object, false otherwise
     */
    public final boolean equals(Object o) {

        //check for equality of class and data
        if ( !(o instanceof DataCommand) ) {

            return false;
        } else {

            DataCommand other = (DataCommand)o;

            // Compared by content; two null arrays are equal.
            if (!Arrays.equals(data, other.data)) {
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

        hash = hash * 31 + Arrays.hashCode(data);

        return hash;
    }

    /**
     * (non-Javadoc)
     *
     * @return <code>DataCommand</code> in string representation as class name with the message type
     */
    public final String toString() {

        // Only for logging: data that cannot be parsed shows as "(null)" rather than throwing.
        MessageType type = null;
        try {
            type = MessageType.fromCode(MessageCodec.parse(data).getCommandCode());
        } catch (MessageCodec.ProtocolException e) {
            // not a parsable message, the type stays null
        }

        return this.getClass().getSimpleName() +"("+ type +")";
    }
}
