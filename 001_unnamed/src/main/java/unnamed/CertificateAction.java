/*
 * Task that hands certificate bytes, with the session device type, to the SdkApi listener's
 * callback unless the api is shutting down; before that it sets the native log's user from the
 * certificate.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Arrays;

public final class CertificateAction extends TaskBase {

	private byte[] certificate;

	public CertificateAction (byte[] certificate) {
		this.certificate = certificate;
	}

	public final void execute () {
		SdkApi api = (SdkApi) this.listener;
		NativeLogger.LOG.appendWithThread ( "API" ).appendPlaceholder ( 312 ).appendText ( api.session.getDeviceType ().toString () ).appendPlaceholder ( 313 ).newLine ();
		if ( api.state != CommandState.SHUTTING_DOWN ) {
			try {
				// If reading the user name throws, the exception is only logged and the
				// certificate is still delivered.
				NativeLogger.LOG.setUser ( UserDataStore.getUserName ( certificate ) );
			} catch (Exception ex) {
				NativeLogger.LOG.appendWithThread ( "API" ).appendPlaceholder ( 314 ).appendThrowable ( ex ).newLine ();
			}
			api.listener.onCertificateDataAvailable ( api.session.getDeviceType (), certificate );
		}
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof CertificateAction) ) return false;
		CertificateAction object = (CertificateAction) obj;
		// Compares array contents rather than identity, matching hashCode, so two actions holding
		// equal bytes are equal.
		return Arrays.equals ( this.certificate, object.certificate );
	}

	@Override
	public final int hashCode () {
		int result = 17;
		return result * 31 + Arrays.hashCode ( this.certificate );
	}

	@Override
	public final String toString () {
		return super.toString ();
	}
}
