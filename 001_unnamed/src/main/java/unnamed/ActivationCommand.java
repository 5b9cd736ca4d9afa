package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Objects;

/**
 * Starts activation. ModelHandler gets the PIN, user id and activation code, while MidentityModel
 * gets only the user id and activation code.
 */
public final class ActivationCommand extends TaskBase {

	private SecureChars pin;
	private String userId;
	private SecureChars activationCode;

	public ActivationCommand (SecureChars pin, String userId, SecureChars activationCode) {
		this.pin = pin;
		this.userId = userId;
		this.activationCode = activationCode;
	}

	public final void execute () throws CommException {
		// The PIN reaches only a ModelHandler listener. Any other listener type makes execute do
		// nothing.
		if ( this.listener instanceof ModelHandler ) ((ModelHandler) this.listener).startActivation ( this.pin, this.userId, this.activationCode );
		else if ( this.listener instanceof MidentityModel ) ((MidentityModel) this.listener).activate ( this.userId, this.activationCode );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof ActivationCommand) ) return false;
		ActivationCommand object = (ActivationCommand) obj;
		// pin and activationCode compare through SecureChars.equals, so whether a queued duplicate
		// is dropped depends on it.
		if ( Objects.equals ( this.pin, object.pin ) && Objects.equals ( this.userId, object.userId ) && Objects.equals ( this.activationCode, object.activationCode ) ) return true;
		else return false;
	}

	@Override
	public final int hashCode () {
		// The same three fields as equals, with null counting as 0, so equal commands share a
		// hash.
		int result = 17;
		result = result * 31 + (pin == null ? 0 : pin.hashCode ());
		result = result * 31 + (userId == null ? 0 : userId.hashCode ());
		result = result * 31 + (activationCode == null ? 0 : activationCode.hashCode ());
		return result;
	}

	@Override
	public final String toString () {
		StringBuffer sb = new StringBuffer ( super.toString () );
		// Only the userId is printed, and the pin and activationCode values are left out of the text.
		sb.append ( "(" ).append ( this.userId ).append ( ")" );
		return sb.toString ();
	}
}
