package unnamed;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class SslTrustManager implements X509TrustManager {
	private static final String TAG = CommonUtils.simpleNameOf(SslTrustManager.class);
	
	private String url;
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(406).appendText(authType).appendPlaceholder(407).newLine();
		throw new CertificateException("client authentication not supprted");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(408).appendText(url).newLine();
		
		if (chain == null || chain.length == 0)
			throw new IllegalArgumentException("null or zero-length certificate chain");
		
		byte[] certBytes;
		// A failure to read the customer certificate is reported as an IllegalArgumentException,
		// not a CertificateException.
		try {
			certBytes = ConfigStorage.INSTANCE.readTrustedCerts();
		} catch (IOException e) {
			throw new IllegalArgumentException("null or zero-length certificate chain");
		}
		// The URL is the one last passed to setUrl; when it is null or not a valid URL,
		// verification fails and the chain is rejected.
		if (!CertUtils.verifyCertificate(url, chain[0], certBytes)) {
			NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(409).appendText(chain[0].toString()).newLine();
			throw new CertificateException("not a trusted certificate");
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(410).newLine();
		return null;
	}
	
	/**
	 * Synchronized so the URL set on page start and cleared on page finish is seen across
	 * threads.
	 */
	protected synchronized final void setUrl(String url) {
		this.url = url;
	}
}
