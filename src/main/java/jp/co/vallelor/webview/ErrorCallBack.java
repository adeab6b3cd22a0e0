/*
 * Receives a text message when a message cannot reach the page, for example when
 * XRunWebViewJavaScript finds no receiver function.
 */
package jp.co.vallelor.webview;

public interface ErrorCallBack {
    void onReceivedError(String errorMessage);
}
