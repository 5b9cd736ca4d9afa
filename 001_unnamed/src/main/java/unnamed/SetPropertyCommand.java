package unnamed;

import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Arrays;

/**
 * <code>SetPropertyCommand</Code> passes a property to be set
 * to the session handler.
 *
 */
public final class SetPropertyCommand extends TaskBase {

    private int flags;
    private int ttl;
    private AstPropertyOwner owner;
    private AstPropertyType type;
    private byte[] value;
    private String name;


    /**
     * Constructor for creating a new <code>SetPropertyCommand</code> instance.
     *
     * @param name property name
     * @param value property value
     * @param type property type
     * @param owner property owner
     * @param ttl time to live
     * @param flags property flags
     */
    public SetPropertyCommand(String name, byte[] value, AstPropertyType type, AstPropertyOwner owner, int ttl, int flags) {

        this.name = name;
        this.value = value;
        this.type = type;
        this.owner = owner;
        this.ttl = ttl;
        this.flags = flags;
    }

    /**
     * {@inheritDoc}
     *
     * @throws CommException if the method call is not executed properly
     */
    public final void execute() throws CommException {

        ((MidentityModel)listener).setProperty(name, value, type, owner, ttl, flags);
    }

    /**
     * (non-Javadoc)
     * <p>
     *
     * Compares the given object with the current <code>SetPropertyCommand</code>
     * instance by comparing the properties of both instances.
     * <p>
     *
     * - flags
     * <p>
     * - ttl, owner, type, value, name
     *
     * @param o the object to compare with {@code this}
     * @return true if both instances are equal, false otherwise
     */
    public final boolean equals(Object o) {

        if ( !(o instanceof SetPropertyCommand) ) {
            return false;
        } else {

            SetPropertyCommand other = (SetPropertyCommand)o;

            // Owner and type are compared by identity, value by content; name must be non-null.
            if (this.flags!=(other.flags) || this.ttl!=(other.ttl) ||
                    this.owner != other.owner ||
                    this.type != other.type ||
                    !Arrays.equals(this.value, other.value) ||
                    !this.name.equals(other.name)) {
                return false;
            }
        }
        return true;
    }

    /**
     *
     * (non-Javadoc)
     * <p>
     *
     * Returns a hash code BY summing up the hash codes of all elements of this
     * <code>SetPropertyCommand</code> instance and multiplying the result by 17.
     * <p>
     *
     * - flags
     * <p>
     * - ttl, owner, type, value, name
     *
     * @return hash code of the SetPropertyCommand instance
     */
    public final int hashCode() {
        // Seeded with 17, each field multiplied in by 17; owner, type and name must be non-null,
        // and value may be null because Arrays.hashCode gives 0 for it.
        int hash = 17;

        hash = hash * 17 + flags;
        hash = hash * 17 + ttl;
        hash = hash * 17 + owner.hashCode();
        hash = hash * 17 + type.hashCode();
        hash = hash * 17 + Arrays.hashCode(value);
        hash = hash * 17 + name.hashCode();

        return hash;
    }
}
