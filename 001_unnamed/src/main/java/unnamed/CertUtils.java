/*
 * Decides whether a WebView SSL error should block a page, and checks certificates through a
 * native call. isFatalSslError narrows the error to the not-yet-valid and untrusted cases. It
 * pulls the X.509 certificate out of the SslCertificate by reflection through getX509Certificate,
 * then hands it to verifyCertificate with the trusted certificates read from ConfigStorage.
 * getPageCertificate reads the certificate of the page shown in a WebView in the same way.
 * verifyCertificate turns the URL's host into a zero-terminated ISO-8859-1 byte array and accepts
 * the certificate only when the native call returns 1.
 */
package unnamed;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.util.Xml;
import android.webkit.WebView;

import com.selrira.midapp.ast.sdk.comm.InterfaceNative;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class CertUtils {
	private static final String TAG = CommonUtils.simpleNameOf(CertUtils.class);
	
	/**
	 * Returns false only when the certificate is accepted by native verification; every other
	 * path returns true.
	 */
	static boolean isFatalSslError(SslError sslError, KeyStore keyStore, String url) {
		try {
			int primaryError = sslError.getPrimaryError();
			NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(442).appendInt(primaryError).newLine();
			
			// For -1 or SSL_NOTYETVALID, the error is fatal as soon as the SSL_NOTYETVALID flag is
			// set, and goes on to the certificate check only otherwise. SSL_UNTRUSTED always goes
			// on to the check, and every other primary error is fatal at once.
			switch (primaryError) {
				case -1:
				case SslError.SSL_NOTYETVALID:
					if (sslError.hasError(SslError.SSL_NOTYETVALID)) {
						NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(443).newLine();
						return true;
					}
					
					NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(444).newLine();
					break;
					
				case SslError.SSL_UNTRUSTED:
					break;
					
				default:
					return true;
			}
			
			// A readable X.509 certificate decides the result on its own: the error is fatal
			// exactly when verifyCertificate rejects it for this URL. If reading the trusted
			// certificates throws, control goes to the catch below, which also ends in a fatal
			// result.
			X509Certificate x509Cert = CertUtils.getX509Certificate(sslError.getCertificate());
			if (x509Cert != null) {
				NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(445).newLine();
				return !CertUtils.verifyCertificate(url, x509Cert, ConfigStorage.INSTANCE.readTrustedCerts());
			}
			
			NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(446).newLine();
			
			// Reached only when no X.509 certificate could be extracted, and every path from here
			// on ends in true.
			switch (android.os.Build.VERSION.SDK_INT) {
				case android.os.Build.VERSION_CODES.HONEYCOMB:
				case android.os.Build.VERSION_CODES.HONEYCOMB_MR1:
				case android.os.Build.VERSION_CODES.HONEYCOMB_MR2:
					// on Android 3.x the error is always treated as fatal
					NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(447).newLine();
					return true;
			}
			
			if (keyStore != null) {
				SslCertificate sslCertificate = sslError.getCertificate();
				
				SslCertificate.DName issuedByDName = sslCertificate.getIssuedBy(); // who has digitally signed the certificate
				SslCertificate.DName issuedToDName = sslCertificate.getIssuedTo(); // who owns the certificate
				
				NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(448).appendBoolean(keyStore.isCertificateEntry(issuedToDName.getDName())).newLine();
				NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(449).appendBoolean(keyStore.isCertificateEntry(issuedByDName.getDName())).newLine();
				
				// Key store entries named like the owner and the signer are only logged: names
				// alone don't prove a certificate whose X.509 data can't be read, so the error
				// stays fatal.
			}
			
			NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(450).newLine();
			
		} catch (Exception e) {
			// Any exception ends up here, such as a null sslError or a failed read of the trusted
			// certificates, and the method falls through to the fatal result.
			NativeLogger.LOG.appendWithThread(TAG).appendThrowable(e).newLine();
		}
		
		// any other case, including failures, is treated as an error
		return true;
	}
	
	/**
	 * Reads the WebView's private mCertificate field by reflection and converts it to X.509. Any
	 * failure is logged and yields null, including a runtime WebView class that doesn't itself
	 * declare that field, since getDeclaredField searches only that class.
	 */
	static X509Certificate getPageCertificate(WebView webView) {
		try {
			Class<?> webViewClass = webView.getClass();
			Field certificateField = webViewClass.getDeclaredField("mCertificate");
			certificateField.setAccessible(true);
			
			SslCertificate sslCertificate = (SslCertificate) certificateField.get(webView);
			NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(451).appendText(sslCertificate.toString()).newLine();
			
			if (sslCertificate == null)
				return null;
			
			return CertUtils.getX509Certificate(sslCertificate);
			
		} catch (Exception e) {
			NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(452).newLine();
		}
		
		return null;
	}
	
	/**
	 * Reads the private mX509Certificate field of the given SslCertificate by reflection. The
	 * result stays null when the field is missing, can't be accessed, holds another type, or is
	 * null itself; in the last case logging the issuer throws and is caught. Callers treat null as
	 * a certificate that can't be read.
	 */
	private static X509Certificate getX509Certificate(SslCertificate sslCertificate) {
		X509Certificate x509Cert = null;
		
		try {
			Class<?> sslCertClass = sslCertificate.getClass();
			Field x509CertificateField = sslCertClass.getDeclaredField("mX509Certificate");
			
			x509CertificateField.setAccessible(true);
			x509Cert = (X509Certificate) x509CertificateField.get(sslCertificate);
			
			NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(453).appendText(x509Cert.getIssuerDN().getName()).newLine();
			
		} catch (Exception e) {
			NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(454).appendText(e.toString()).newLine();
		}
		
		return x509Cert;
	}
	
	/**
	 * Returns true only when the native call returns 1. A malformed URL, an unsupported encoding
	 * or a certificate that can't be encoded returns false before the native call is made. A null
	 * certificate is passed on as a null byte array, and trustedCerts is passed as given.
	 */
	public static boolean verifyCertificate(String url, X509Certificate x509Cert, byte[] trustedCerts) {
		InterfaceNative nativeInterface = new InterfaceNative();
		
		byte[] host = null;
		try {
			host = new URL(url).getHost().getBytes(Xml.Encoding.ISO_8859_1.toString());
			
			final byte[] tmpHost = host;
			host = new byte[tmpHost.length + 1];
			System.arraycopy(tmpHost, 0, host, 0, tmpHost.length);
			
			host[host.length - 1] = 0;
			
		} catch (MalformedURLException e) {
			NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(455).appendThrowable(e).newLine();
			return false;
			
		} catch (UnsupportedEncodingException e) {
			NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(456).appendThrowable(e).newLine();
			return false;
		}
		
		byte[] encodedCert = null;
		try {
			if (x509Cert != null)
				encodedCert = x509Cert.getEncoded();
			
		} catch (CertificateEncodingException e) {
			NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(457).appendThrowable(e).newLine();
			return false;
		}
		
		int certOk = nativeInterface.nb_9(host, encodedCert, trustedCerts);
		
		// The raw native result is logged before it is reduced to a boolean, so values other than
		// 0 and 1 stay visible in the log.
		NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(458).appendInt(certOk).newLine();
		return certOk == 1;
	}
}
