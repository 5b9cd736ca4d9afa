package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Objects;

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
		if ( Objects.equals ( this.device, object.device ) && Objects.equals ( this.label, object.label ) && Objects.equals ( this.peer, object.peer ) ) return true;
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
