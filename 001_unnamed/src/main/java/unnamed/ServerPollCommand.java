package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that drives BidRequester.poll, either sending a new bid or requeueing itself.
 */
public final class ServerPollCommand
  extends TaskBase
{
  public final void execute()
    throws CommException
  {
    ((BidRequester) this.listener).poll();
  }
  
  @Override
  public final boolean equals(Object obj)
  {
    // All instances are equal, so polls count as duplicates of one another.
    if (!(obj instanceof ServerPollCommand)) {
      return false;
    }
    return true;
  }
  
  @Override
  public final int hashCode()
  {
    return 17;
  }
}
