/*
 * Forwards app lifecycle events to the page of one WebView, which is held in a static field.
 * sendMessage does nothing until setWebView has been called. The event is sent without first
 * checking that the page defines its receiver function.
 */
package jp.co.vallelor.webview;

import android.app.Activity;
import android.webkit.WebView;

import jp.co.vallelor.webview.json.JsonMessageParamOnApplicationLifeCycle;
import jp.co.vallelor.webview.json.XJsonMessageParam;

public class XApplicationLifeCycle {
    private static WebView sWebView = null;

    public enum LifeCycleEvent {
        UNKNOWN(-1),
        CREATE(1),
        DESTROY(2),
        START(3),
        STOP(4),
        SUSPENDED(5),
        RESUMED(6),
        ;
        public final int code;

        LifeCycleEvent(int code) {
            this.code = code;
        }
    }

    public static void setWebView(WebView webView) {
        sWebView = webView;
    }

    public static void sendMessage(Activity activity, LifeCycleEvent lifeCycleEvent) {
        if (sWebView == null) return;
        XJsonMessageParam jsonMessageParam = new JsonMessageParamOnApplicationLifeCycle(lifeCycleEvent);
        // This takes the raw path, so the typeof check is skipped and no callback sees the result.
        XRunWebViewJavaScript.runRawJavaScript(activity, sWebView, jsonMessageParam.toString(), null);
    }
}
