/*
 * Decides where a navigation goes. URLs on an external-browser list open outside the app through
 * ACTION_VIEW. URLs that XUrlRouter.execute accepts are consumed. All other URLs load in the
 * WebView.
 */
package jp.co.vallelor.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;

import jp.co.vallelor.webview.router.XUrlRouter;

public class XWebViewClient extends WebViewClient {
    protected final Activity mActivity;
    protected final XUrlRouter mRouter;
    /**
     * Entries are host plus path, with no scheme or query; null means no URL goes to an external
     * browser.
     */
    protected String[] mUrls;

    public XWebViewClient(final Activity activity, final XUrlRouter router) {
        mActivity = activity;
        this.mRouter = router;
        this.mUrls = null;
    }

    public void setExternalBrowserUrlList(String[] urls) {
        this.mUrls = urls;
    }

    public void setExternalBrowserUrlList(List<String> urls) {
        // toArray fills this sized array, and the array overload then stores it.
        this.mUrls = new String[urls.size()];
        this.setExternalBrowserUrlList(urls.toArray(this.mUrls));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        Uri uri = Uri.parse(urlString);
        // Host a.b with path /help gives "a.b/help" whatever the scheme or query.
        String url = uri.getHost() + uri.getPath();
        if (mUrls != null && Arrays.asList(mUrls).contains(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            view.getContext().startActivity(intent);
            return true;
        }
        // The router is asked only after the external list, so a listed URL never reaches it;
        // returning false lets the WebView load the URL itself.
        if (mRouter.execute(urlString)) {
            return true;
        }
        return false;
    }
}
