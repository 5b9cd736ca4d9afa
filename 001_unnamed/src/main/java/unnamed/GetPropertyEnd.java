package unnamed;

import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Arrays;

/**
 * The class GetPropertyEnd reports the end of a get-property request with the value read.
 */
public final class GetPropertyEnd extends TaskBase
{
    /**
     * Property value
     */
    private byte[] data;

    /**
     * Property flags
     */
    private int flags;

    /**
     * Property type
     */
    private AstPropertyType propertyType;

    /**
     * Property status
     */
    private AstStatus status;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listenerobject.
     * 
     * @param status
     *            status for the property
     * @param data
     *            property value
     * @param propertyType
     *            property type
     * @param flags
     *            property flags
     */
    public GetPropertyEnd(AstStatus status, byte[] data, AstPropertyType propertyType, int flags)
    {
        // status must be non-null because equals and hashCode dereference it, and propertyType
        // must be non-null for hashCode.
        this.status = status;
        // The array is stored as given, so changes the caller makes before execute are sent as
        // well.
        this.data = data;
        this.propertyType = propertyType;
        this.flags = flags;
    }

    /**
     * On execution this calls {@link SdkApi#endGetProperty(AstStatus, byte[], AstPropertyType, int)} of the listener
     * which reports onGetPropertyEnd.
     */
    public final void execute()
    {
        // No shutdown check here; any such check is left to endGetProperty.
        ((SdkApi) this.listener).endGetProperty(this.status, this.data, this.propertyType, this.flags);
    }

    /**
     * Two end tasks with the same status, type, flags and byte content are equal even when they
     * hold distinct arrays.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof GetPropertyEnd))
        {
            return false;
        }
        final GetPropertyEnd other = (GetPropertyEnd) obj;
        // propertyType is compared by identity, which works for enums; data is compared by
        // content, not by reference.
        if (this.flags == other.flags && this.propertyType == other.propertyType && Arrays.equals(this.data, other.data)
                && this.status.equals(other.status))
            return true;
        return false;
    }

    @Override
    public final int hashCode()
    {
        int hash = 17;
        // With flags 1 this gives 31*17+1 = 528 before propertyType is mixed in.
        hash = 31 * hash + this.flags;
        // The extra factor of 31 only changes how fields are mixed into the hash; it stays
        // consistent with equals.
        hash = 31 * 31 * hash + this.propertyType.hashCode();
        // Arrays.hashCode gives 0 for a null array, which fits Arrays.equals treating two null
        // arrays as equal.
        hash = 31 * hash + Arrays.hashCode(this.data);
        hash = 31 * hash + this.status.hashCode();
        return hash;
    }

    @Override
    public final String toString()
    {
        // The property bytes are left out so the value never shows up in logs.
        return this.getClass().getSimpleName() + "(" + this.status + ")";
    }

}
