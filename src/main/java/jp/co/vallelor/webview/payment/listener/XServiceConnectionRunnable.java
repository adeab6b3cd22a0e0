/*
 * A runnable task that can also take an integer response code.
 */
package jp.co.vallelor.webview.payment.listener;

public interface XServiceConnectionRunnable extends Runnable {
    /*サービス接続の結果コードを受け取る*/
    void notification(
            int responseCode
    );
}
