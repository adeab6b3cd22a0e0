/*
 * Callback receiving the payment flow state and a message when a transaction ends.
 */
package jp.co.vallelor.webview.payment.listener;

import jp.co.vallelor.webview.payment.XPaymentManager;

public interface XEndTransactionToGameServerListener {
    /*ゲームサーバーに決済の完了を通知するイベント*/
    void onEndTransactionToGameServer(
            XPaymentManager.FlowState flowState
            ,String message
    );
}
