/*
 * Runs a client-bid exchange with the server over a transport built per device type. A
 * ServerPollCommand task calls poll, which either sends one CLIENT_BID request and marks the
 * exchange as waiting, or, while a request is outstanding, puts the next real task back at the
 * queue head together with a fresh poll. The reply arrives in process, which tears down the
 * transport and resets the state before turning the reply into a ClientBidReply task or an
 * exception. stop ends the cycle for good by setting FINAL_STATE.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.sdk.comm.CallbackTask;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.CommModule;
import com.selrira.midapp.ast.sdk.comm.DeviceSession;
import com.selrira.midapp.ast.sdk.comm.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class BidRequester
  extends SecureChannel
{
  /**
   * Builds a transport for each request, picking a software or hardware component from the
   * session's device type.
   */
  private UpdateUtils factory = new UpdateUtils();
  /**
   * Decides which branch poll takes: in WAITING_ON_SERVER_RESPONSE it only reshuffles the queue,
   * otherwise it sends a request.
   */
  private BidState state = BidState.READY_FOR_GIVE_DIRECTION;
  
  public BidRequester(DeviceSession session, CallbackTask sink)
    throws CommException
  {
    super(session, CommModule.BID_REQUESTER, null, sink);
  }
  
  @Override
  protected final Origin getDestination()
  {
    return Origin.BID_REQUESTER;
  }
  
  @Override
  protected final ComponentId getErrorSource()
  {
    return ComponentId.BID_REQUESTER;
  }
  
  @Override
  public final void process(ProtocolMessage message)
    throws CommException
  {
    MessageType type = MessageType.fromCode(message.getCommandCode());
    

    // Any reply ends the pending exchange, so the transport is stopped and cleared and the state
    // reset before dispatch. A null transport here throws, since this runs only after poll
    // set one.
    this.transport.stop();
    this.transport = null;
    this.state = BidState.READY_FOR_GIVE_DIRECTION;
    
    // Any type that is not CLIENT_BID or ALERT leaves the switch and ends in the
    // unsupported-command error below.
    switch (type)
    {
    case CLIENT_BID: 
      // Only an OK status counts as accepted. Any other status raises an error instead of
      // notifying the listener.
      if (message.getCommandStatus() == ResultCode.OK)
      {
        notifyListener(new ClientBidReply());
        
        return;
      }
      throw new CommException(ComponentId.BID_REQUESTER, ProtocolErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_CLIENT_BID.getCode());
    case ALERT: 
      try
      {
        Iterator params = message.getParams().iterator();
        
        // The display text is read and dropped. All three lookups walk the same iterator.
        TlvUtil.findString(ParameterId.DISPLAY_MESSAGE, params);
        Integer errorCode = TlvUtil.findInt(ParameterId.ALERT_ERROR_CODE, params);
        Integer subSystem = TlvUtil.findInt(ParameterId.ALERT_SUB_SYSTEM, params);
        
        // The thrown exception carries the server's own sub-system and error code, not
        // BID_REQUESTER's.
        throw new CommException(subSystem.intValue(), errorCode.intValue());
      }
      catch (MessageCodec.ProtocolException e)
      {
        NativeLogger.LOG.appendWithThread(logTag).appendText(ProtocolErrorCode.ERROR_TLV_PARSER_ALERT.toString()).newLine();
        throw new CommException(ComponentId.BID_REQUESTER, ProtocolErrorCode.ERROR_TLV_PARSER_ALERT.code);
      }
    }
    NativeLogger.LOG.appendWithThread(logTag).appendText(ProtocolErrorCode.ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.toString()).newLine();
    throw new CommException(ComponentId.BID_REQUESTER, ProtocolErrorCode.ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND.getCode());
  }
  
  public final void poll()
    throws CommException
  {
    if (this.state == BidState.WAITING_ON_SERVER_RESPONSE) {
      try
      {
        // Skip queued polls, then requeue the next task together with a fresh poll
        Task task;
        // Discards queued polls until it finds another task. With a queue of [poll, poll, X], both
        // polls are dropped and X is taken. takeTask may be interrupted while it waits.
        while ((task = takeTask()) instanceof ServerPollCommand) {}
        Collection tasks = new ArrayList();
        tasks.add(task);
        tasks.add(new ServerPollCommand().withListener(this));
        
        // Puts X back at the front, followed by one new poll, so the other work runs first and
        // polling continues after it.
        enqueueAllFirst(tasks);
        
        return;
      }
      catch (InterruptedException e)
      {
        NativeLogger.LOG.appendWithThread(logTag).appendText(ProtocolErrorCode.ERROR_KEEP_ALIVE_INTERRUPTED.toString()).newLine();
        throw new CommException(ComponentId.BID_REQUESTER, ProtocolErrorCode.ERROR_KEEP_ALIVE_INTERRUPTED.code);
      }
    }
    ProtocolMessage request;
    // Virtual devices get the software component and MIDENTITY devices the hardware one.
    if (this.session.getDeviceType() == AstDeviceType.VIRTUALDEVICE)
    {
      this.transport = this.factory.createConnection(this.session, this, ComponentType.BID_REQUESTER_SW);
    }
    else if (this.session.getDeviceType() == AstDeviceType.MIDENTITY)
    {
      this.transport = this.factory.createConnection(this.session, this, ComponentType.BID_REQUESTER_HW);
    }
    // The server URL is sent before this object registers for replies.
    this.transport.dispatch(new UrlCommand(this.session.getConfig().getUrl()));
    this.transport.addListener(this);
    
    request = newMessage(MessageType.CLIENT_BID);
    request.setDirection(MessageDirection.REQUEST);
    request.setSource(Origin.BID_REQUESTER);
    request.setDestination(Origin.SSMS);
    request.setCommandStatus(ResultCode.OK);
    
    dispatchMessage(request);
    
    // Set last, so the next poll takes the waiting branch until process resets the state.
    this.state = BidState.WAITING_ON_SERVER_RESPONSE;
  }
  
  public final void stop()
  {
    // Cancels pending tasks first, then releases any open transport, so no reply can reach process
    // after stop.
    cancelPending();
    if (this.transport != null)
    {
      this.transport.stop();
      this.transport = null;
    }
    this.state = BidState.FINAL_STATE;
  }
  
  public final void onConnectionStateChanged(AstConnectionState connectionState)
  {
    // Only loss and reconnection are passed on. Other states are ignored, and the sink is assumed
    // to be a MidentityModel.
    if ((connectionState == AstConnectionState.CONNECTION_LOST) || (connectionState == AstConnectionState.RECONNECTED)) {
      ((MidentityModel) this.sink).setServerConnectionState(connectionState);
    }
  }
}
