package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Starts a login. MidentityModel gets only the device, and the message is dropped.
 */
public final class DeviceStatusAction extends TaskBase {

	private final SecureChars device;
	private final String message;

	public DeviceStatusAction (SecureChars device, String message) {
		this.device = device;
		this.message = message;
	}

	public final void execute () throws CommException {
		if ( this.listener instanceof ModelHandler ) ((ModelHandler) this.listener).startLogin ( this.device, this.message );
		else ((MidentityModel) this.listener).startMidIdentity ( this.device );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof DeviceStatusAction) ) return false;
		else {
			// Both fields may be null, and two nulls count as equal.
			boolean deviceEqual = this.device == null ? ((DeviceStatusAction) obj).device == null : this.device.equals ( ((DeviceStatusAction) obj).device );
			boolean msgEqual = this.message == null ? ((DeviceStatusAction) obj).message == null : this.message.equals ( ((DeviceStatusAction) obj).message );
			if ( deviceEqual && msgEqual ) return true;
			else return false;
		}
	}

	@Override
	public final int hashCode () {
		int result = 17;
		result = result * 31 + (this.device == null ? 0 : this.device.hashCode ());
		result = result * 31 + (this.message == null ? 0 : this.message.hashCode ());
		return result;
	}
}
