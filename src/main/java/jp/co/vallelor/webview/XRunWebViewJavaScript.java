/*
 * Delivers native JSON messages to the page by calling window.onNativeData with the message text
 * as its argument. runWebViewJavaScript first checks that the function exists and calls it only
 * when the page answers true; otherwise it reports through ErrorCallBack. runRawJavaScript calls
 * the function directly. Both post their work through runOnUiThread, because WebView calls must
 * run on the UI thread.
 */
package jp.co.vallelor.webview;

import android.app.Activity;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import jp.co.vallelor.webview.json.XJsonMessageParam;

public class XRunWebViewJavaScript {
    /**
     * JavaScript function name for json response.
     */
    public static final String jsFunctionName = "window.onNativeData";

    /**
     * returns json message receiver check script.
     */
    public static String messageReceiverCheckScript() {
        // evaluateJavascript returns the result JSON-encoded, so a boolean arrives as the bare
        // text true or false.
        return String.format("typeof %s === 'function'", jsFunctionName);
    }


    public static String assembleMessageReceiverScript(final String dataString) {
        // dataString is inserted as JavaScript source, so it must be a valid expression; for
        // example, {"a":1} gives window.onNativeData({"a":1}).
        return String.format("%s(%s)", jsFunctionName, dataString);
    }

    public static void runWebViewJavaScript(final Activity activity, final WebView wv, final XJsonMessageParam param) {
        runWebViewJavaScript(activity, wv, param, null, null);
    }

    public static void runWebViewJavaScript(final Activity activity, final WebView wv, final XJsonMessageParam param, final ValueCallback<String> callBack, final ErrorCallBack errorCallBack) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wv.evaluateJavascript(messageReceiverCheckScript(), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Any other result, including "false", or "null" after a script error,
                        // takes the error path, and the value callback is never called.
                        if (value.equals("true")) {
                            // runRawJavaScript posts again to the UI thread, so the receiver call
                            // runs on a later turn.
                            runRawJavaScript(activity, wv, param.toString(), callBack);
                        } else {
                            if (errorCallBack != null) {
                                errorCallBack.onReceivedError(String.format("Undefined %s or JavaScript Error", jsFunctionName));
                            }
                        }
                    }
                });
            }
        });
    }

    public static void runRawJavaScript(final Activity activity, final WebView wv, final String dataString, final ValueCallback<String> callBack) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wv.evaluateJavascript(assembleMessageReceiverScript(dataString), callBack);
            }
        });
    }
}
