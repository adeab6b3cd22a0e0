/*
 * Leaves all WebChromeClient behaviour as it is; subclasses reach the Activity through the
 * protected final field.
 */
package jp.co.vallelor.webview;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * The WebChromeClient that XWebView installs; it keeps the Activity it was made for.
 */
public class XWebChromeClient extends WebChromeClient {
    protected final Activity mActivity;

    public XWebChromeClient(final Activity activity) {
        mActivity = activity;
    }
}
