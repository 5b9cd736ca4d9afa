package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Arrays;

/**
 * Hands received bytes to a ModelHandler. The array is kept by reference, not copied.
 */
public final class SendBytesAction extends TaskBase {

	private byte[] risks;

	public SendBytesAction (byte[] risks) {
		this.risks = risks;
	}

	public final void execute () throws CommException {
		((ModelHandler) this.listener).setRisks ( this.risks );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof SendBytesAction) ) return false;
		else return Arrays.equals ( this.risks, ((SendBytesAction) obj).risks );
	}

	@Override
	public final int hashCode () {
		return 17 * 31 + Arrays.hashCode ( this.risks );
	}
}
