/*
 * Callback receiving the payment flow state and a message when a transaction starts.
 */
package jp.co.vallelor.webview.payment.listener;

import jp.co.vallelor.webview.payment.XPaymentManager;

public interface XStartTransactionToGameServerListener {
    /*ゲームサーバーに決済の開始を通知するイベント*/
    void onStartTransactionToGameServer(
            XPaymentManager.FlowState flowState,
            String message
    );
}
