/*
 * Extends XWebViewClient in two ways. Mailto links open a mail app instead of loading in the
 * WebView. When a page finishes loading and its URL begins with a configured prefix, an optional
 * login script runs in it. The script and the prefix are set together, and nothing runs until both
 * are non-null; other navigation goes to the base client's handling.
 */
package jp.co.vallelor.nekodora;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import jp.co.vallelor.webview.XWebViewClient;
import jp.co.vallelor.webview.router.XUrlRouter;

public class ZeroWebViewClient extends XWebViewClient {
    private String loginScript = null;
    private String loginEvalOn = null;

    public ZeroWebViewClient(Activity activity, XUrlRouter router) {
        super(activity, router);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        request.isForMainFrame();
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // The base handling runs first, then the login script.
        super.onPageFinished(webView, url);
        // The prefix test is a plain startsWith, so it also matches any longer URL that extends
        // the prefix, including one with a query string.
        if (loginScript != null && loginEvalOn != null && url.startsWith(loginEvalOn)) {
            webView.evaluateJavascript(loginScript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    // The result is the JSON-encoded value of the script's last expression; it is
                    // only logged.
                    Log.d(ZeroWebViewClient.class.getSimpleName(), String.format("evaljs returns %s", result));
                }
            });
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            mActivity.startActivity(intent);
            // ACTION_SENDTO passes the mailto URI to a mail app, and returning true stops the
            // WebView from loading it.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Passing null for either argument turns the login script off.
     */
    public void setLoginScript(String script, String evalOn) {
        this.loginScript = script;
        this.loginEvalOn = evalOn;
    }
}
