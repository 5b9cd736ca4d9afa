/*
 * Sets up a WebView whose TLS trust rests on certificates loaded from ConfigStorage, and reports
 * its load failures. loadKeyStore parses PEM certificates into a BouncyCastle key store;
 * SecureDownloader also calls it. The constructor builds a TLS SSLContext around a shared
 * SslTrustManager, pushes its socket factory into android.net.http.HttpsConnection where that
 * class exists, and configures the WebView with caching and file access switched off. The same key
 * store, trust manager and allowed URL patterns go to a SecureWebViewClient. loadUrl starts
 * navigation, while reportError and notifyUrlBlocked turn failures into log lines or listener
 * callbacks.
 */
package unnamed;

import android.app.Activity;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.CacheManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.AstWebViewListener;
import com.selrira.midapp.ast.api.enums.AstDeviceType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import lombok.SneakyThrows;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMReader;

import com.selrira.midapp.ast.sdk.comm.CommException;

/**
 * Secure controller class that wraps an WebView and it's WebViewClient.
 * Starting point for a secure Web-Browser based on Android WebViews.
 * 
 */
public final class WebViewController {

	private final String logTag = CommonUtils.classNameOf(this);
			
	/**
	 * WebView instance.
	 */
	WebView webView = null;

	/**
	 * Custom WebViewClient, that has pre checks on all requests.
	 */
	private SecureWebViewClient webViewClient;

	/**
	 * KeyStore with trusted CA certificates.
	 */
	private KeyStore keyStore;

	/**
	 * Instance of the trust manager in this controller, that controls the trust
	 * chain.
	 */
	private SslTrustManager trustManager;

	/**
	 * Receives blocked URLs and alerts. It is set only in the constructor, and notifyUrlBlocked
	 * and reportError (with alertListener true) call it without a null check.
	 */
	private AstSdkListener listener;

	/**
	 * Loads a keystore with trusted CA certificates as root of trust.
	 * 
	 * @return the initialized key store
	 */
	@SneakyThrows
	static KeyStore loadKeyStore() {
		KeyStore store;
		ByteArrayInputStream is = null;

		try {
			// The configured trusted certificates come back as raw bytes and are parsed below as a
			// sequence of PEM blocks.
			byte[] caCerts = ConfigStorage.INSTANCE.readTrustedCerts();
			is = new ByteArrayInputStream(caCerts);

			// load(null) creates an empty store; without it setCertificateEntry would throw
			// KeyStoreException because the store is uninitialized.
			store = KeyStore.getInstance("BKS", new BouncyCastleProvider());
			store.load(null);

			InputStreamReader streamReader = new InputStreamReader(is);
			PEMReader certReader = new PEMReader(
					streamReader);

			X509Certificate certificate = null;
			// readObject returns null at end of input, which ends the loop. Every PEM object is
			// cast to X509Certificate, so the input must hold only certificates. The alias is the
			// subject DN, so a later certificate with the same subject replaces an earlier one.
			while ((certificate = (X509Certificate) certReader.readObject()) != null) {
				store.setCertificateEntry(certificate.getSubjectX500Principal()
						.getName(), certificate);
			}

			certReader.close();

			return store;
		} catch (IOException e) {
			// Each checked failure becomes a CommException with the WEBVIEW_MODEL component and
			// its own WebViewErrorCode. @SneakyThrows lets the checked CommException escape
			// without a throws clause.
			throw new CommException(e, ComponentId.WEBVIEW_MODEL,
					WebViewErrorCode.ERROR_KEY_STORE_READ_TRUSTED_CERTS.code);
		} catch (KeyStoreException e) {
			throw new CommException(e, ComponentId.WEBVIEW_MODEL,
					WebViewErrorCode.ERRPR_KEY_STORE_CREATION_FAILED.code);
		} catch (NoSuchAlgorithmException e) {
			throw new CommException(e, ComponentId.WEBVIEW_MODEL,
					WebViewErrorCode.ERROR_KEY_STORE_NO_SUCH_ALGORITHM.code);
		} catch (CertificateException e) {

			throw new CommException(e, ComponentId.WEBVIEW_MODEL,
					WebViewErrorCode.ERROR_KEY_STORE_CERTIFICATE_EXCEPTION.code);
		}
	}

	/**
	 * Creates an instance of WebViewController.
	 * 
	 * @param activity
	 *            The current activity that hosts the WebView.
	 * @param allowedUrls
	 *            The URL patterns that should be allowed to load (white-list of
	 *            same origin policy).
	 */
	@SuppressWarnings("rawtypes")
	public WebViewController(Activity activity, Set<String> allowedUrls,
			AstSdkListener listener, AstWebViewListener webViewListener)
			throws UnrecoverableKeyException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, ClassNotFoundException, IllegalAccessException {

		this.listener = listener;

		// The same key store serves as key material here (with a null password) and is handed to
		// SecureWebViewClient below.
		this.keyStore = loadKeyStore();
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
		keyManagerFactory.init(this.keyStore, null);

		// One SslTrustManager instance is placed in the SSL context and also passed to the web
		// view client, so both see the same trust decisions and state.
		this.trustManager = new SslTrustManager();
		TrustManager[] trustManagers = { this.trustManager };
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers,
				new SecureRandom());

		// Replace the socket factory of the internal HTTPS connection class, where available
		try {
		// The class is looked up by name. If it is absent, ClassNotFoundException is swallowed and
		// the WebView keeps its default sockets.
		Class httpsConnectionClass = Class
				.forName("android.net.http.HttpsConnection");
		Field fields[] = httpsConnectionClass.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			if (field.getName().equals("mSslSocketFactory")) {
				field.setAccessible(true);
				// Passing null as the target only works for a static field; the factory then
				// applies to every connection of that class, not just this WebView.
				field.set(null, sslContext.getSocketFactory());
			}

		}
		} catch (ClassNotFoundException cnfe) {
		}

		// add support for data URLs
		allowedUrls.add("data:.*");

		// The data:.* pattern was added to the caller's own set just above, so the caller sees it
		// afterwards, and an unmodifiable set would throw UnsupportedOperationException there.
		this.webView = new WebView(activity);
		this.webViewClient = new SecureWebViewClient(this, allowedUrls,
				this.keyStore, this.trustManager);
		this.webViewClient.setListener(webViewListener);

		// defaults for webview
		this.webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		this.webView
				.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		WebSettings settings = this.webView.getSettings();
		// App cache and HTTP cache are off, file URLs and saved passwords are refused, and
		// multiple windows are disabled; DOM storage and automatic images stay enabled.
		settings.setAppCacheEnabled(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAllowFileAccess(false);
		settings.setSavePassword(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setDomStorageEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setSupportMultipleWindows(false);

		// disable the CacheManager cache via reflection, where available
		try {
			// Reflective call on a static CacheManager method. A missing method is ignored
			// silently and any other failure is only logged, so construction continues in both
			// cases.
			Method cacheManagerCacheDisabled = CacheManager.class
					.getDeclaredMethod("setCacheDisabled",
							new Class[] { boolean.class });

			cacheManagerCacheDisabled.setAccessible(true);
			cacheManagerCacheDisabled.invoke(null, true);
		} catch (NoSuchMethodException nsme) {
		} catch (Throwable e) {
			NativeLogger.LOG.appendWithThread(this.logTag).appendThrowable(e).newLine();
		}

		// The client is attached last, after all settings and reflection steps have run.
		this.webView.setWebViewClient(this.webViewClient);
	}

	/**
	 * Loads the URL in the WebView
	 * 
	 * @param url
	 *            Location of the resource to be loaded, or null to reload
	 * @return Error code, 0 means no error
	 */
	public final int loadUrl(final String url) {
		// Returns 0 on success or LOAD_URL_EXCEPTION.code if the WebView throws. A null url
		// reloads the current page instead of loading a new one.
		int errorCode = 0;
		try {

			NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(396).appendText(url).newLine();
			
			if (url != null) {
				this.webView.loadUrl(url);
			} else {
				this.webView.reload();
			}

			// The focus result is only logged; a false value does not change the returned code.
			boolean requestFocusResult = this.webView.requestFocusFromTouch();

			NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(397)
				.appendBoolean(requestFocusResult).newLine();

		} catch (final Exception e) {

			NativeLogger.LOG.appendWithThread(this.logTag).appendText(WebViewErrorCode.LOAD_URL_EXCEPTION.toString())
					.appendThrowable(e).newLine();

			errorCode = WebViewErrorCode.LOAD_URL_EXCEPTION.code;
		}

		return errorCode;
	}

	/**
	 * Returns WebView
	 * 
	 * @return Contained WebView instance
	 */
	public final WebView getWebView() {
		return this.webView;
	}

	/**
	 * Drops this controller's key store reference and clears the WebView cache, including disk
	 * files. The WebView and client stay usable afterwards.
	 */
	public final void release() {
		// release knowledge about keystore
		this.keyStore = null;

		// clear cache of webview
		if (this.webView != null) {
			this.webView.clearCache(true);
		}
	}

	
	public final void setErrorPage(String errorPage) {
		// Delegates to the client, so it must not be called before the constructor has finished.
		this.webViewClient.setErrorPage(errorPage);
	}

	public final void notifyUrlBlocked(String url) {
		this.listener.onUrlBlocked(url);
	}
	
	
	/**
	 * Maps an SSL or WebView error to an error code and either logs it or
	 * reports it to the listener.
	 */
	public final void reportError(SslError error, String description, int errorCode, boolean alertListener) {
		// Every branch of both switches below assigns alertCode and msg, so these starting values
		// never reach the output.
		int alertCode = WebViewErrorCode.SSL_ERROR.code;
		String msg = "";
		
		NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(398).newLine();
		
		if (error != null) {
			int primaryError = error.getPrimaryError();
			
			NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(399)
				.appendInt(primaryError).appendPlaceholder(400)
				.appendText(error.toString()).newLine();
			
			// The SslError path ignores errorCode. For SSL_NOTYETVALID the flag is checked again,
			// and if it is not set the error is reported as an untrusted authority instead.
			switch (primaryError) {
			
			case SslError.SSL_NOTYETVALID:
				if (error.hasError(SslError.SSL_NOTYETVALID)) {
					alertCode = WebViewErrorCode.ERROR_WEB_VIEW_SSL_NOT_YET_VALID.code;
					msg = "The certificate is not yet valid";
				} else {
					alertCode = WebViewErrorCode.ERROR_WEB_VIEW_SSL_UNTRUSTED.code;
					msg = "The certificate authority is not trusted";				
				}
				break;

			case SslError.SSL_EXPIRED:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_SSL_EXPIRED.code;
				msg = "The certificate has expired";
				break;

			case SslError.SSL_UNTRUSTED:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_SSL_UNTRUSTED.code;
				msg = "The certificate authority is not trusted";
				break;
				
			case SslError.SSL_IDMISMATCH:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_SSL_ID_MISMATCH.code;
				msg = "SSL Hostname mismatch";				
				break;

			default:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_SSL_UNKOWN.code;
				msg = "Unknown SSL error";
				break;
			}
			
		} else {

			// Without an SslError the WebViewClient error constant decides. The default branch
			// also accepts ERROR_WEB_VIEW_SDK_UNTRUSTED.code itself, so callers can pass that SDK
			// value directly; any other unknown number maps to ERROR_WEB_VIEW_OTHER_ERROR.
			switch (errorCode) {
			
			// Android WebView SSL errors
			case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_SSL_HANDSHAKE_FAILED.code;
				msg = "Failed to perform SSL handshake";
				break;
				
			case WebViewClient.ERROR_AUTHENTICATION:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_SSL_AUTHENTICATION_ERROR.code;
				msg = "User authentication failed on server";
				break;
				
			// Android WebView errors
			case WebViewClient.ERROR_BAD_URL:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_BAD_URL.code;
				msg = "Malformed URL";	
				break;
				
			case WebViewClient.ERROR_CONNECT:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_CONNECT_ERROR.code;
				msg = "Failed to connect to the server";	
				break;
				
			case WebViewClient.ERROR_FILE:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_FILE_ERROR.code;
				msg = "Generic file error";
				break;
				
			case WebViewClient.ERROR_FILE_NOT_FOUND:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_FILE_NOT_FOUND_ERROR.code;
				msg = "File not found";
				break;
				
			case WebViewClient.ERROR_HOST_LOOKUP:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_HOST_LOOKUP_FAILED.code;
				msg = "Server or proxy hostname lookup failed";
				break;
				
			case WebViewClient.ERROR_IO:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_IO_ERROR.code;
				msg = "Failed to read or write to the server";
				break;
				
			case WebViewClient.ERROR_PROXY_AUTHENTICATION:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_PROXY_AUTHENTICATION_FAILED.code;
				msg = "User authentication failed on proxy";
				break;
				
			case WebViewClient.ERROR_REDIRECT_LOOP:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_REDIRECT_LOOP.code;
				msg = "Too many redirects";
				break;
				
			case WebViewClient.ERROR_TIMEOUT:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_TIMEOUT_ERROR.code;
				msg = "Connection timed out";
				break;
				
			case WebViewClient.ERROR_TOO_MANY_REQUESTS:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_TOO_MANY_REQUESTS.code;
				msg = "Too many requests during this load";
				break;			
			
			case WebViewClient.ERROR_UNKNOWN:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_UNKOWN_ERROR.code;
				msg = "Generic error";
				break;
				
			case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_UNSUPPORTED_AUTH_SCHEME.code;
				msg = "Unsupported authentication scheme (not basic or digest)";
				break;
				
			case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
				alertCode = WebViewErrorCode.ERROR_WEB_VIEW_UNSUPPORTED_SCHEME.code;
				msg = "Unsupported URI scheme";
				break;
				
			default:
				if (errorCode == WebViewErrorCode.ERROR_WEB_VIEW_SDK_UNTRUSTED.code) {
					alertCode = WebViewErrorCode.ERROR_WEB_VIEW_SDK_UNTRUSTED.code;
					msg = "HTTPS error";
				
				} else {
					alertCode = WebViewErrorCode.ERROR_WEB_VIEW_OTHER_ERROR.code;
					msg = "Unknown HTTP error";
				}
				break;
			}
		}
		
		// For example, ERROR_FILE_NOT_FOUND with description "x" gives the message "File not found
		// - x"; with a null description the message stays "File not found".
		if (description != null) {
			msg = msg + " - " + description;
		}

		// With alertListener false, the message and code are only logged. Otherwise the listener
		// gets the VIRTUALDEVICE type, the component code and alertCode, and msg is not passed on.
		if (!alertListener) {
			NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(401).appendText(msg)
				.appendPlaceholder(402).appendInt(alertCode)
				.appendPlaceholder(403).newLine();

		} else {
			this.listener.onAlert(AstDeviceType.VIRTUALDEVICE,
				ComponentId.WEBVIEW_MODEL.getCode(), alertCode);
		}
	}
}
