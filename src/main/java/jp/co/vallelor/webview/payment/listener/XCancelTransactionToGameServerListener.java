/*
 * Callback receiving the payment flow state and a message when a transaction is cancelled.
 */
package jp.co.vallelor.webview.payment.listener;

import jp.co.vallelor.webview.payment.XPaymentManager;

public interface XCancelTransactionToGameServerListener {
    /*ゲームサーバーに決済のキャンセルを通知するイベント*/
    void onCancelTransactionToGameServer(
            XPaymentManager.FlowState flowState
            ,String message
    );
}
