package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Arrays;

/**
 * Hands received bytes to a ModelHandler. The array is kept by reference, not copied.
 */
public final class SendBytesAction extends TaskBase {

	private byte[] data;

	public SendBytesAction (byte[] data) {
		this.data = data;
	}

	public final void execute () throws CommException {
		((ModelHandler) this.listener).setRisks ( this.data );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof SendBytesAction) ) return false;
		else return Arrays.equals ( this.data, ((SendBytesAction) obj).data );
	}

	@Override
	public final int hashCode () {
		int result = 17 * 31 + Arrays.hashCode ( this.data );
		return result;
	}
}
