/*
 * Task that passes a hardware detection status and the list of device names to the SdkApi
 * listener's callback unless the api is shutting down; equality and hashing use both fields.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.List;

public final class DetectHwDevicesEndAction extends TaskBase {

	private final AstStatus status;
	private final List<String> devices;

	public DetectHwDevicesEndAction (AstStatus status, List<String> devices) {
		this.status = status;
		this.devices = devices;
	}

	public final void execute () {
		SdkApi api = (SdkApi) this.listener;
		if ( api.state != CommandState.SHUTTING_DOWN ) api.listener.onDetectHwDevicesEnd ( status, devices );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof DetectHwDevicesEndAction) ) return false;
		DetectHwDevicesEndAction object = (DetectHwDevicesEndAction) obj;
		if ( this.status.equals ( object.status ) && this.devices.equals ( object.devices ) ) return true;
		else return false;
	}

	@Override
	public final int hashCode () {
		int result = 17;
		result = result * 31 + this.status.hashCode ();
		return result * 31 + this.devices.hashCode ();
	}

	@Override
	public final String toString () {
		StringBuffer sb = new StringBuffer ( super.toString () );
		sb.append ( "(" ).append ( this.status ).append ( ", " );
		// Each name is wrapped in angle brackets with no separator, so status S with devices a and
		// b prints as the base text plus (S, <a><b>); a null list prints null.
		if ( this.devices != null ) for (String d : this.devices) sb.append ( "<" ).append ( d ).append ( ">" );
		else sb.append ( "null" );
		sb.append ( ")" );
		return sb.toString ();
	}
}
