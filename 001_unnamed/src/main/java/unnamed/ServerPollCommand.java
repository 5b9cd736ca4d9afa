package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that drives BidRequester.createCipher, either sending a new bid or requeueing itself.
 */
public final class ServerPollCommand
  extends TaskBase
{
  public final void execute()
    throws CommException
  {
    ((BidRequester) this.listener).createCipher();
  }
  
  @Override
  public final boolean equals(Object paramObject)
  {
    // All instances are equal, so polls count as duplicates of one another.
    if (!(paramObject instanceof ServerPollCommand)) {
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
