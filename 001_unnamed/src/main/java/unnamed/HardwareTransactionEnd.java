/*
 * Forwards a hardware transaction end to the SdkApi application listener, doing nothing once
 * shutdown has begun.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class HardwareTransactionEnd extends TaskBase
{

    public HardwareTransactionEnd()
    {
    }

    public final void execute()
    {
        final SdkApi api = (SdkApi) this.listener;
        if (api.state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        // The command state is left unchanged here.
        api.listener.onInfoHardwareTransactionEnd();
    }
}
