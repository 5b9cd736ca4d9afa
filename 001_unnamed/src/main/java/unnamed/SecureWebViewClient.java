/*
 * Runs a WebView's navigation through a URL allow list and certificate checks, reports problems to
 * a WebViewController, and forwards most callbacks to an optional AstWebViewListener. Navigations
 * and resource loads are matched against regular expressions; blocked ones are reported, and a
 * blocked resource also replaces the page with an error page. onPageStarted stores the page URL
 * here and in the SslTrustManager, onReceivedSslError and onPageFinished verify certificates
 * against it, and onPageFinished clears it again, so a page start must come before those checks.
 * SSL errors are cancelled or allowed according to CertUtils.isFatalSslError, and HTTP auth uses
 * credentials stored in the controller's web view.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrira.midapp.ast.api.AstWebViewListener;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

final class SecureWebViewClient extends WebViewClient {
	private final String logTag = CommonUtils.classNameOf(this);
	
	/**
	 * Receives blocked URLs and errors, and its webView supplies the stored HTTP auth credentials.
	 */
	private WebViewController controller;
	
	/**
	 * Set of regular expressions defining URLs, which may be loaded into the web view<br>
	 * All other URLs will not be loaded
	 */
	private final Set<String> allowedUrls;
	
	/**
	 * Only passed on to CertUtils.isFatalSslError, which looks it up just for logging.
	 */
	private KeyStore keyStore;
	
	/**
	 * Checks the finished page's certificate in onPageFinished and holds the current page URL that
	 * check verifies against.
	 */
	private SslTrustManager trustManager;
	/**
	 * URL of the page being loaded: set in onPageStarted, null after onPageFinished, and passed to
	 * isFatalSslError as the URL whose host is verified.
	 */
	private String currentUrl;
	
	/**
	 * Custom HTML for the error page; while it is null, showErrorPage builds a page from the error
	 * description and code.
	 */
	private String errorPage = null;
	private AstWebViewListener listener;
	
	SecureWebViewClient(WebViewController controller, Set<String> allowedUrls, KeyStore keyStore, SslTrustManager trustManager) {
		super();
		
		this.controller = controller;
		// Each client keeps its own copy of the set, with the error image URL added.
		this.allowedUrls = new HashSet<String>(allowedUrls);
		this.allowedUrls.add("file:///android_asset/webkit/android-weberror.png");
		this.keyStore = keyStore;
		this.trustManager = trustManager;
	}
	
	/**
	 * The listener is optional: each forwarding callback checks it for null and calls it after
	 * this client's own handling.
	 */
	final void setListener(AstWebViewListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(412).appendText(url).newLine();
		if (isUrlAllowed(url)) {
			if (view != null) {
				view.loadUrl(url);
			}
			
		} else {
			controller.notifyUrlBlocked(url);
		}
		
		// @see android.webkit.WebViewClient
		// Returns:
		//	True if the host application wants to leave the current WebView and handle the url itself, otherwise return false.
		return true;
	}
	
	/**
	 * Every SSL error is reported to the controller with its fatal flag, whether the load is
	 * cancelled or allowed to proceed, so the controller sees both outcomes. A null error is
	 * logged, then makes isFatalSslError fail, so it counts as fatal.
	 */
	public final void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError error) {
		if (error != null) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(413).appendInt(error.getPrimaryError()).appendPlaceholder(414).appendText(error.toString()).newLine();
		} else {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(415).newLine();
		}
		
		// isFatalSslError returns true when the error must block the page and false when the
		// certificate is accepted anyway.
		boolean fatalError = CertUtils.isFatalSslError(error, keyStore, currentUrl);
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(416).appendBoolean(fatalError).newLine();
		
		if (fatalError) {
			sslHandler.cancel();
			controller.reportError(error, null, 0, fatalError);
		} else {
			sslHandler.proceed();
			controller.reportError(error, null, 0, fatalError);
		}
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(417).appendBoolean(fatalError).newLine();
	}
	
	/**
	 * Replaces the page with HTML loaded without a base URL. For the description "Resource blocked
	 * x" and code 0, the built heading reads "Resource blocked x (0)", and a null description
	 * appears as the text null. A custom errorPage ignores both the code and the description.
	 */
	private void showErrorPage(WebView view, int errorCode, String description) {
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(421).newLine();
		
		if (errorPage == null) {
			final StringBuilder sb = new StringBuilder();
			sb.append("<html><body style=\"background-color: FBFCFD\"><div align=\"center\"><br /><br /><p><h2>");
			// the description may contain a page-controlled URL, so it is escaped
			sb.append(description == null ? null : TextUtils.htmlEncode(description));
			sb.append(" (");
			sb.append(errorCode);
			sb.append(")");
			sb.append("</h2></p></div></body></html>");
			
			view.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
			
		} else {
			view.loadDataWithBaseURL(null, errorPage, "text/html", "utf-8", null);
		}
	}
	
	@Override
	public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		super.doUpdateVisitedHistory(view, url, isReload);
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(422).newLine();
	}
	
	@Override
	public final void onFormResubmission(WebView view, Message dontResend, Message resend) {
		super.onFormResubmission(view, dontResend, resend);
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(423).newLine();
		
		if (listener != null)
			listener.onFormResubmission(view, dontResend, resend);
	}
	
	@Override
	public final void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(424).appendText(url).newLine();
		// Checked for each resource, not just for each page: a blocked image or script is
		// reported, and it also swaps the whole page for the error page with code 0. The listener
		// is still told about the resource afterwards.
		if (!isUrlAllowed(url)) {
			controller.notifyUrlBlocked(url);
			showErrorPage(view, 0, "Resource blocked " + url);
		}
		
		if (listener != null)
			listener.onLoadResource(view, url);
	}
	
	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(425).appendText(url).newLine();
		
		// The certificate is read from the WebView by reflection; when it can't be read, no trust
		// check runs and no error is reported.
		X509Certificate x509Cert = CertUtils.getPageCertificate(view);
		if (x509Cert != null) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(426).appendText(x509Cert.getIssuerDN().getName()).newLine();
			
			if (trustManager != null) {
				try {
					// The certificate is verified against the URL handed over in onPageStarted. A
					// rejection is reported to the controller as a fatal error with the
					// TRUSTMANAGER_EXCEPTION code, and the page stays loaded.
					trustManager.checkServerTrusted(new X509Certificate[]{x509Cert}, "OWN");
				} catch (Exception e) {
					NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(427).appendText(e.getMessage()).newLine();
					
					controller.reportError(null, e.getMessage(), WebViewErrorCode.TRUSTMANAGER_EXCEPTION.getCode(), true);
				}
			}
		}
		
		// The URL is cleared after each page so a later check does not verify against a stale
		// URL; this needs a non-null trustManager.
		currentUrl = null;
		trustManager.setUrl(null);
		
		if (listener != null)
			listener.onPageFinished(view, url);
	}
	
	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The URL is kept for SSL error checks and handed to the trust manager as the URL to
		// verify against.
		this.currentUrl = url;
		
		trustManager.setUrl(url);
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(428).appendText(url).newLine();
		
		if (listener != null)
			listener.onPageStarted(view, url, favicon);
	}
	
	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		try {
			super.onReceivedError(view, errorCode, description, failingUrl);
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(429).appendInt(errorCode).appendPlaceholder(430).appendText(description).appendPlaceholder(431).appendText(failingUrl).newLine();
			
			// Any load error replaces the page with the error page. An exception while doing so is
			// only logged, and the listener is notified either way.
			showErrorPage(view, errorCode, description);
			
		} catch (Exception e) {
			NativeLogger.LOG.appendWithThread(logTag).appendThrowable(e).newLine();
		}
		
		if (listener != null)
			listener.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	@Override
	public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(432).appendText(host).appendPlaceholder(433).appendText(realm).appendPlaceholder(434).newLine();
		
		// use the credentials stored in the controller's web view
		String[] userNamePassword = controller.webView.getHttpAuthUsernamePassword(host, realm);
		
		// Unless both a stored user name and a stored password exist, the request is cancelled
		// rather than answered.
		if (userNamePassword == null || userNamePassword[0] == null || userNamePassword[1] == null) {
			handler.cancel();
			return;
		}
		
		handler.proceed(userNamePassword[0], userNamePassword[1]);
	}
	
	@Override
	public final void onScaleChanged(WebView view, float oldScale, float newScale) {
		super.onScaleChanged(view, oldScale, newScale);
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(435).newLine();
		
		if (listener != null)
			listener.onScaleChanged(view, oldScale, newScale);
	}
	
	@Override
	public final void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		super.onTooManyRedirects(view, cancelMsg, continueMsg);
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(436).newLine();
	}
	
	@Override
	public final void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		super.onUnhandledKeyEvent(view, event);
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(437).newLine();
		
		if (listener != null)
			listener.onUnhandledKeyEvent(view, event);
	}
	
	@Override
	public final boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(438).newLine();
		// Key events keep the default handling and are only logged here.
		return super.shouldOverrideKeyEvent(view, event);
	}
	
	private boolean isUrlAllowed(String url) {
		try {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(439).appendText(url).newLine();
			
			for (String allowedUrl : allowedUrls) {
				if (url.matches(allowedUrl)) {
					NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(440).appendText(url).newLine();
					return true;
				}
			}
			
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(441).appendText(url).newLine();
			return false;
			
		} catch (Exception e) { // e.g. null url or invalid pattern
			NativeLogger.LOG.appendWithThread(logTag).appendThrowable(e).newLine();
			return false;
		}
	}
	
    /**
     * Takes effect on the next showErrorPage call, and null brings back the built page.
     */
    final void setErrorPage(String errorPage) {
    	this.errorPage = errorPage;
    }
}
