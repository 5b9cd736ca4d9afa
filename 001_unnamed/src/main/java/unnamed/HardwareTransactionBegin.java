/*
 * Stateless task that tells an SdkApi listener a hardware transaction begins.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class HardwareTransactionBegin extends TaskBase
{

    public HardwareTransactionBegin()
    {
    }

    public final void execute()
    {
        ((SdkApi) this.listener).onHardwareTransaction();
    }
}
