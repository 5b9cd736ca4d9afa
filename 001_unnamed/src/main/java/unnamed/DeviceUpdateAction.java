package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Starts activation. ModelHandler gets the device, label and peer, while MidentityModel gets only
 * the label and peer.
 */
public final class DeviceUpdateAction extends TaskBase {

	private SecureChars device;
	private String label;
	private SecureChars peer;

	public DeviceUpdateAction (SecureChars device, String label, SecureChars peer) {
		this.device = device;
		this.label = label;
		this.peer = peer;
	}

	public final void execute () throws CommException {
		if ( this.listener instanceof ModelHandler ) ((ModelHandler) this.listener).startActivation ( this.device, this.label, this.peer );
		else if ( this.listener instanceof MidentityModel ) ((MidentityModel) this.listener).activate ( this.label, this.peer );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof DeviceUpdateAction) ) return false;
		DeviceUpdateAction object = (DeviceUpdateAction) obj;
		// A null device, label or peer makes equals throw, although hashCode tolerates nulls.
		if ( this.device.equals ( object.device ) && this.label.equals ( object.label ) && this.peer.equals ( object.peer ) ) return true;
		else return false;
	}

	@Override
	public final int hashCode () {
		int result = 17;
		result = result * 31 + (device == null ? 0 : device.hashCode ());
		result = result * 31 + (label == null ? 0 : label.hashCode ());
		result = result * 31 + (peer == null ? 0 : peer.hashCode ());
		return result;
	}

	@Override
	public final String toString () {
		StringBuffer sb = new StringBuffer ( super.toString () );
		// Only the label is printed, and the device and peer values are left out of the text.
		sb.append ( "(" ).append ( this.label ).append ( ")" );
		return sb.toString ();
	}
}
