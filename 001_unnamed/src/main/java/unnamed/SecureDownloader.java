package unnamed;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import lombok.SneakyThrows;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.ContextHolder;

/**
 * Class that implements secured file downloading from a URL.
 * 
 */
public final class SecureDownloader {

	private final String logTag = CommonUtils.classNameOf(this);
	
	/**
	 * SSL context
	 */
	private SSLContext sslContext;

	/**
	 * Trust manager
	 */
	private SslTrustManager trustManager;

	/**
	 * Set of permitted URL patterns
	 */
	private Set<String> allowedUrls;

	/**
	 * Current model id: used to identify model involved in possible errors
	 */
	private final ComponentId model = ComponentId.WEBVIEW_MODEL;

	/**
	 * Creates a new instance of SecureDownloader
	 * 
	 * A list of permitted URL patterns must be specified. Only URLs matching
	 * one of them are downloaded.
	 * 
	 * @param allowedUrls
	 *            List of permitted URL patterns
	 * @throws CommException
	 */
	public SecureDownloader(List<String> allowedUrls) throws CommException {
		// Every checked setup failure is logged and rethrown as a CommException carrying the
		// webview model and a distinct downloader error code.
		try {

			// Create a set of permitted URL patterns basing on a list
			this.allowedUrls = new HashSet<String>(allowedUrls);

			// Add "data:.*" to the set, to allow usage of data URLs
			this.allowedUrls.add("data:.*");

			// Obtain an initialized key store
			KeyStore trustedKeyStore = WebViewController.loadKeyStore();

			// Obtain a key manager factory
			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance("X509");

			// Initialize the key manager factory with the trusted key store
			keyManagerFactory.init(trustedKeyStore, null);

			// Only use this trust manager
			this.trustManager = new SslTrustManager();
			// The SSL context is built with this single trust manager, so server certificates are
			// judged only by it. The same instance is kept in a field so openStream can pass it
			// the target URL before connecting.
			TrustManager[] trustManagers = { this.trustManager };

			// Now we can set the SSL context
			this.sslContext = SSLContext.getInstance("TLS");
			this.sslContext.init(keyManagerFactory.getKeyManagers(),
					trustManagers, new SecureRandom());

		} catch (NoSuchAlgorithmException nsaEx) {
			NativeLogger.LOG.appendWithThread(this.logTag).appendEnum(WebViewErrorCode.DOWNLOADER_NO_SUCH_ALGORITHM_EXCEPTION)
			.appendPlaceholder(384).appendThrowable(nsaEx).newLine();
			
			// The original exception is only logged; the thrown CommException carries just the
			// model and code.
			throw new CommException(this.model,
					WebViewErrorCode.DOWNLOADER_NO_SUCH_ALGORITHM_EXCEPTION.code);
		} catch (KeyStoreException e) {
			NativeLogger.LOG.appendWithThread(this.logTag).appendEnum(WebViewErrorCode.DOWNLOADER_KEY_STORE_EXCEPTION)
			.appendPlaceholder(385).appendThrowable(e).newLine();
			throw new CommException(this.model,
					WebViewErrorCode.DOWNLOADER_KEY_STORE_EXCEPTION.code);
		} catch (KeyManagementException e) {
			NativeLogger.LOG.appendWithThread(this.logTag).appendEnum(WebViewErrorCode.DOWNLOADER_KEY_MANAGEMENT_EXCEPTION)
			.appendPlaceholder(386).appendThrowable(e).newLine();
			throw new CommException(this.model,
					WebViewErrorCode.DOWNLOADER_KEY_MANAGEMENT_EXCEPTION.code);
		} catch (UnrecoverableKeyException e) {
			NativeLogger.LOG.appendWithThread(this.logTag).appendEnum(WebViewErrorCode.DOWNLOADER_UNRECOVERABLE_KEY_EXCEPTION)
			.appendPlaceholder(387).appendThrowable(e).newLine();
			throw new CommException(this.model,
					WebViewErrorCode.DOWNLOADER_UNRECOVERABLE_KEY_EXCEPTION.code);
		}
	}

	/**
	 * Checks if the url can be downloaded. If the url does not match one of
	 * the permitted patterns, this function returns false.
	 * 
	 * @param url
	 *            the url that has to be checked
	 * @return <code>true</code> if the download is permitted: the url matches
	 *         one of the permitted patterns, <code>false</code> otherwise
	 */
	private boolean isUrlAllowed(URL url) {
		boolean result = false;
		try {
			
			// Patterns are matched with String.matches against the whole external form, so a
			// pattern must cover the entire URL, scheme included. For example "data:.*" matches
			// every data URL, while "host" alone matches nothing longer.
			String urlAsString = url.toExternalForm();
			
			NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(388)
				.appendText(urlAsString).newLine();
			
			Iterator<String> iter = this.allowedUrls.iterator();
			while (iter.hasNext()) {
				String pattern = iter.next();
				
			    // The first matching pattern wins; set order is not defined, but any match gives
			    // the same result.
			    if (urlAsString.matches(pattern)){
	    			NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(389)
						.appendText(urlAsString).newLine();
			    		return true;
			    	}
			}
			
			NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(390)
				.appendText(urlAsString).newLine();
	    		result = false;

		} catch (Exception e) {
			// Any failure while checking counts as not allowed, since result is still false.
			NativeLogger.LOG.appendWithThread(this.logTag).appendThrowable(e).newLine();
		}
		
		return result;
	}

	/**
	 * Opens a secure stream from the specified URL
	 * 
	 * @param url The URL of the resource
	 * @return an InputStream that can be used to read data from the resource
	 */
	@SneakyThrows
	public final InputStream openStream(URL url) {
		
		NativeLogger.LOG.appendWithThread(this.logTag).appendPlaceholder(391)
			.appendText(url.toExternalForm()).appendPlaceholder(392).newLine();
		
		// Blocked URLs are never opened; the caller gets DOWNLOADER_URL_BLOCKED instead.
		if (!isUrlAllowed(url)) {
			NativeLogger.LOG.appendWithThread(this.logTag).appendEnum(WebViewErrorCode.DOWNLOADER_URL_BLOCKED).newLine();
			
			throw new CommException(this.model, WebViewErrorCode.DOWNLOADER_URL_BLOCKED.code);
		}

		URLConnection connection;
		try {
			connection = url.openConnection();
		} catch (IOException e) {
			NativeLogger.LOG.appendWithThread(this.logTag)
				.appendEnum(WebViewErrorCode.DOWNLOADER_OPEN_CONNECTION_EXCEPTION)
				.appendPlaceholder(393).appendThrowable(e).newLine();

			throw new CommException(this.model,
					WebViewErrorCode.DOWNLOADER_OPEN_CONNECTION_EXCEPTION.code);
		}

		// Only https connections get the custom socket factory; plain http and data URLs connect
		// without it.
		if (url.getProtocol().equals("https")) {
			((HttpsURLConnection) connection)
					.setSSLSocketFactory(this.sslContext.getSocketFactory());
			// The trust manager keeps a single URL field, so concurrent downloads on one instance
			// would overwrite each other's URL.
			this.trustManager.setUrl(url.toExternalForm());

		}

		InputStream inputStream;

		CookieSyncManager cookieSyncManager = CookieSyncManager
				.createInstance(ContextHolder.INSTANCE.getContext());
		CookieManager cookieManager = CookieManager.getInstance();

		// Syncs the WebView cookie store first so this request sends the same cookies the WebView
		// would.
		cookieSyncManager.sync();
		String cookie = cookieManager.getCookie(connection.getURL()
				.toExternalForm());
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}

		try {
			// Reading the stream performs the request; response headers below are available only
			// after this call.
			inputStream = connection.getInputStream();
		} catch (IOException e) {
			NativeLogger.LOG.appendWithThread(this.logTag)
				.appendEnum(WebViewErrorCode.DOWNLOADER_GET_INPUT_STREAM_EXCEPTION)
				.appendPlaceholder(394).appendThrowable(e).newLine();

			throw new CommException(this.model,
					WebViewErrorCode.DOWNLOADER_GET_INPUT_STREAM_EXCEPTION.code);
		}

		// A followed redirect must end on a permitted URL as well; otherwise neither its content
		// nor its cookies are taken.
		if (!isUrlAllowed(connection.getURL())) {
			inputStream.close();
			throw new CommException(this.model, WebViewErrorCode.DOWNLOADER_URL_BLOCKED.code);
		}

		CookieSyncManager cookieSyncManager2 = CookieSyncManager
				.createInstance(ContextHolder.INSTANCE.getContext());
		CookieManager cookieManager2 = CookieManager.getInstance();

		Map<String, List<String>> headerFields = connection.getHeaderFields();
		if (headerFields != null) {
			Set<Map.Entry<String, List<String>>> headerFieldsSet = headerFields
					.entrySet();
			Iterator<Map.Entry<String, List<String>>> headerFieldsIter = headerFieldsSet
					.iterator();

			while (headerFieldsIter.hasNext()) {
				Map.Entry<String, List<String>> headerFieldsEntry = headerFieldsIter
						.next();
				String headerName = null;
				if (headerFieldsEntry != null) {
					headerName = headerFieldsEntry.getKey();
				}

				// Header names are compared ignoring case; a null key (the status line) is
				// skipped.
				if (headerName != null && headerName.equalsIgnoreCase("Set-Cookie")) {
					List<String> headerValues = headerFieldsEntry.getValue();

					for (String headerValue : headerValues) {
						cookieManager2.setCookie(connection.getURL()
								.toExternalForm(), headerValue);
					}
					
					// Persists the stored cookies once for each Set-Cookie header entry, so the
					// WebView sees cookies set by this download.
					cookieSyncManager2.sync();
				}
				
				
			}
		}

		return inputStream;
	}
}
