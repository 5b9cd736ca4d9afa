package com.selrira.midapp.ast.api;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * An AST Web View listener for simple and direct interaction with an AST integrated web site.<br/>
 * <p>
 *     To use an AST Web View, call {@link AstSdk#openWebView(android.app.Activity, String)}.<br/>
 * </p>
 * <p>
 *     This is the simple listener interface only. Use the {@link android.webkit.WebViewClient}<br/>
 *     and the {@link android.webkit.WebChromeClient} for a more deep integration.<br/>
 * </p>
 */
public interface AstWebViewListener
{
    /**
     * Called for a key event that the AST Web View did not handle itself.
     */
    void onUnhandledKeyEvent(WebView view, KeyEvent event);

    /**
     * Called when the page zoom changes. Both the old and the new scale factor are passed.
     */
    void onScaleChanged(WebView view, float oldScale, float newScale);

    /**
     * Called when loading a page fails, with the error code, its description and the URL that
     * failed.
     */
    void onReceivedError(WebView webView, int errorCode, String description, String failingUrl);

    /**
     * Called when the page asks to send form data again. Exactly one of the two messages,
     * dontResend or resend, is the answer.
     */
    void onFormResubmission(WebView webView, Message dontResend, Message resend);

    /**
     * Called for each resource the page loads.
     */
    void onLoadResource(WebView view, String url);

    /**
     * Called when a page starts loading. The favicon bitmap may not be available yet.
     */
    void onPageStarted(WebView view, String url, Bitmap faviconBitmap);

    /**
     * Called when a page has finished loading.
     */
    void onPageFinished(WebView view, String url);
}
