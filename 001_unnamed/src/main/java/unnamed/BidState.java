/*
 * The bid exchange's phases: awaiting a reply, ready to send, or stopped.
 */
package unnamed;

public enum BidState
{
  WAITING_ON_SERVER_RESPONSE,  READY_FOR_GIVE_DIRECTION,  FINAL_STATE;
  
  private BidState() {}
}
