/*
 * Converts Play Billing response codes into the non-negative result codes sent to the page with
 * payment results.
 */
package jp.co.vallelor.webview.payment;

import com.android.billingclient.api.BillingClient.BillingResponse;

/**
 * 決済結果としてページに渡すコード
 */
public class XPaymentConstant {

    /**
     * Billing codes 0 to 8 keep their numbers, the negative ones become 9 to 11 and any other
     * code becomes ERROR (6).
     * @param responseCode BillingClient の結果ステータスコード
     * @return ページに渡す結果コード
     */
    public static int BillingResponseToEZPaymentResponse(int responseCode) {
        // Traced: SERVICE_DISCONNECTED (-1) returns 9 and SERVICE_TIMEOUT (-3) returns 11, so no
        // page code is negative and none of 9 to 11 collides with a passed-through code.
        switch (responseCode) {
            case BillingResponse.OK:
            case BillingResponse.USER_CANCELED:
            case BillingResponse.SERVICE_UNAVAILABLE:
            case BillingResponse.BILLING_UNAVAILABLE:
            case BillingResponse.ITEM_UNAVAILABLE:
            case BillingResponse.DEVELOPER_ERROR:
            case BillingResponse.ERROR:
            case BillingResponse.ITEM_ALREADY_OWNED:
            case BillingResponse.ITEM_NOT_OWNED:
                return responseCode;
            case BillingResponse.SERVICE_DISCONNECTED:
                return 9;
            case BillingResponse.FEATURE_NOT_SUPPORTED:
                return 10;
            case BillingResponse.SERVICE_TIMEOUT:
                return 11;
            // An unknown code such as 99 gives 6, which the page can't tell apart from a real
            // ERROR.
            default:
                return BillingResponse.ERROR;
        }
    }
}
