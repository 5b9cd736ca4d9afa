/*
 * When executed, tells the listening MidentityModel that the server accepted the client bid.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class ClientBidReply
  extends TaskBase
{
  public final void execute()
    throws CommException
  {
    ((MidentityModel) this.listener).acknowledgeDirection();
  }
  
  @Override
  public final boolean equals(Object obj)
  {
    if (!(obj instanceof ClientBidReply)) {
      return false;
    }
    return true;
  }
  
  @Override
  public final int hashCode()
  {
    return 31;
  }
}
