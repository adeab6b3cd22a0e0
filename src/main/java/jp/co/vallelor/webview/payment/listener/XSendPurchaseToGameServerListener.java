/*
 * Callback receiving the payment flow state and a message when purchase information is sent.
 */
package jp.co.vallelor.webview.payment.listener;

import jp.co.vallelor.webview.payment.XPaymentManager;

public interface XSendPurchaseToGameServerListener {
    /*ゲームサーバーに決済情報を通知するイベント*/
    void onSendPurchaseToGameServer(
            XPaymentManager.FlowState flowState,
            String message
    );
}
