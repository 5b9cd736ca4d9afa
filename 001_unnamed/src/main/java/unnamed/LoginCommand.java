/*
 * Task carrying a PIN and a user id that starts a login on its listener; equals and hashCode both
 * treat either field as possibly null.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Starts a login. MidentityModel gets only the PIN, and the user id is dropped.
 */
public final class LoginCommand extends TaskBase {

	private final SecureChars pin;
	private final String userId;

	public LoginCommand (SecureChars pin, String userId) {
		this.pin = pin;
		this.userId = userId;
	}

	public final void execute () throws CommException {
		// A listener that is not a ModelHandler is cast to MidentityModel, so any other type
		// throws ClassCastException.
		if ( this.listener instanceof ModelHandler ) ((ModelHandler) this.listener).startLogin ( this.pin, this.userId );
		else ((MidentityModel) this.listener).startMidIdentity ( this.pin );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof LoginCommand) ) return false;
		else {
			boolean pinEqual = this.pin == null ? ((LoginCommand) obj).pin == null : this.pin.equals ( ((LoginCommand) obj).pin );
			boolean userIdEqual = this.userId == null ? ((LoginCommand) obj).userId == null : this.userId.equals ( ((LoginCommand) obj).userId );
			if ( pinEqual && userIdEqual ) return true;
			else return false;
		}
	}

	@Override
	public final int hashCode () {
		// A null field adds 0, so with both fields null the result is 17 * 31 * 31 = 16337.
		int result = 17;
		result = result * 31 + (this.pin == null ? 0 : this.pin.hashCode ());
		result = result * 31 + (this.userId == null ? 0 : this.userId.hashCode ());
		return result;
	}
}
