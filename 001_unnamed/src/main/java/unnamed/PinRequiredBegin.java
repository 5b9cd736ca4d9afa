package unnamed;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class represents a factory to call {@link SdkApi#beginPinRequired(AstDeviceType, AstPinReason)} on the SdkApi
 * object
 * 
 * @see SdkApi
 */
public final class PinRequiredBegin extends TaskBase
{
    /**
     * Device type the reason refers to
     */
    private AstDeviceType deviceType;

    /**
     * Reason why the PIN is required
     */
    private AstPinReason pinReason;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param deviceType
     *            device type the reason refers to
     * @param pinReason
     *            reason why the PIN is required
     */
    public PinRequiredBegin(AstDeviceType deviceType, AstPinReason pinReason)
    {
        // Both values must be non-null because equals and hashCode dereference them.
        this.deviceType = deviceType;
        this.pinReason = pinReason;
    }

    /**
     * Informs calling application that a PIN is required to complete the transaction.
     * Methods calls SdkApi#beginPinRequired(AstDeviceType, AstPinReason) internally.
     */
    public final void execute()
    {
        ((SdkApi) this.listener).beginPinRequired(this.deviceType, this.pinReason);
    }

    /**
     * Tasks with the same device type and reason are equal, so distinct instances with equal
     * fields count as duplicates.
     */
    @Override
    public final boolean equals(Object obj)
    {
        // A null argument fails instanceof and returns false before either field is read.
        if (!(obj instanceof PinRequiredBegin))
        {
            return false;
        }
        // Both enum fields must match; equals on enums compares identity.
        if (this.deviceType.equals(((PinRequiredBegin) obj).deviceType)
                && this.pinReason.equals(((PinRequiredBegin) obj).pinReason))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public final int hashCode()
    {
        int hash = 17;
        // Field order is device type then reason, the same order equals checks them.
        hash = 31 * hash + this.deviceType.hashCode();
        // With device type hash d and reason hash r, the result is 31*(31*17+d)+r = 16337+31d+r.
        hash = 31 * hash + this.pinReason.hashCode();
        return hash;
    }

    @Override
    public final String toString()
    {
        // The field values are left out of toString.
        return this.getClass().getSimpleName();
    }

}
