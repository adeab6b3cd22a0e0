/*
 * A WebView with JavaScript and DOM storage turned on and default caching. It installs an
 * XWebViewClient built with its own XUrlRouter, plus an XWebChromeClient. It also acts as a router
 * controller named "WebView", whose only handled method, back, makes the view go back. The client
 * setters are overridden to remember whichever client was set last.
 */
package jp.co.vallelor.webview;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.vallelor.webview.json.JsonMessageParamOnBackKeyPressed;
import jp.co.vallelor.webview.router.IXUrlRouterController;
import jp.co.vallelor.webview.router.XUrlRouter;

public class XWebView extends WebView implements IXUrlRouterController {

    private static final String ROUTER_CONTROLLER_NAME = "WebView";
    private XUrlRouter mRouter = new XUrlRouter();
    protected WebViewClient mWebViewClient;
    protected WebChromeClient mWebChromeClient;

    public XWebView(final Context context) {
        super(context);
        // The context must be an Activity; any other Context throws ClassCastException here.
        Activity activity = (Activity) context;

        // The client is built with mRouter, so the client's URL routing goes through this view's
        // router.
        mWebViewClient = new XWebViewClient(activity, mRouter);
        mWebChromeClient = new XWebChromeClient(activity);

        // Calling the overrides here also fills the client fields.
        setWebViewClient(mWebViewClient);
        setWebChromeClient(mWebChromeClient);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true); //JavaScript有効化
        settings.setCacheMode(WebSettings.LOAD_DEFAULT); //キャッシュを利用
        settings.setDomStorageEnabled(true);
    }


    /**
     * Names carry the controller prefix so that case labels match the name built in
     * executeMethodWithString; for example, "back" becomes "WebView_back".
     */
    private final class METHOD_CALL_NAME {
        private static final String PREFIX = ROUTER_CONTROLLER_NAME + "_";

        private static final String WEBVIEW_BACK = PREFIX + "back";
    }

    @Override
    public boolean executeMethodWithString(String method, String stringParams, final String urlSchemeParameter) {
        String name = ROUTER_CONTROLLER_NAME + "_" + method;
        switch (name) {
            case METHOD_CALL_NAME.WEBVIEW_BACK:
                goBack();
                break;
            default:
                break;
        }
        // Returns true for any method, including unknown ones, which do nothing.
        return true;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        // Stored so that getWebViewClient returns whichever client was set last, including a
        // subclass set after construction.
        this.mWebViewClient = client;
    }

    public WebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        this.mWebChromeClient = client;
    }

    public WebChromeClient getWebChromeClient() {
        return mWebChromeClient;
    }

    public XUrlRouter getRouter() {
        return mRouter;
    }

    public void sendBackPressedMessage(final Activity activity) {
        // Uses the checked path with no callbacks, so the message is dropped silently if the page
        // has no receiver.
        XRunWebViewJavaScript.runWebViewJavaScript(activity, this, new JsonMessageParamOnBackKeyPressed());
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getControllerName() {
        return ROUTER_CONTROLLER_NAME;
    }
}
