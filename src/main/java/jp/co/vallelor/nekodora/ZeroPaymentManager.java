/*
 * Plugs this app's game-server steps into the XPaymentManager purchase flow and gives the base
 * class a retry limit of three. The start, end and cancel steps report Continuation at once and
 * make no network call. Only the purchase step posts the store receipt and signature to the API,
 * and it picks Continuation, Notification or Retry from the reply. A successful reply is kept in
 * mPurchaseResponse, which the later end step passes on to its listener. The response-check
 * overrides log the code and return the base class's verdict unchanged.
 */
package jp.co.vallelor.nekodora;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Arrays;
import java.util.List;

import jp.co.vallelor.webview.payment.XPaymentManager;
import jp.co.vallelor.webview.payment.listener.XCancelTransactionToGameServerListener;
import jp.co.vallelor.webview.payment.listener.XEndTransactionToGameServerListener;
import jp.co.vallelor.webview.payment.listener.XSendPurchaseToGameServerListener;
import jp.co.vallelor.webview.payment.listener.XStartTransactionToGameServerListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZeroPaymentManager extends XPaymentManager {
    private final static String TAG = ZeroPaymentManager.class.getSimpleName();

    /**
     * Handed to the XPaymentManager constructor as its retry limit; how retries are counted is
     * decided there.
     */
    private static final int maxRetryCount = 3;

    /**
     * The game server's reply to the purchase, handed to the page when the transaction ends.
     */
    private String mPurchaseResponse = null;

    public ZeroPaymentManager(Activity activity, WebView wv) {
        super(activity, wv, maxRetryCount);
    }

    @Override
    protected void startTransactionToGameServer(final XStartTransactionToGameServerListener listener) {
        Log.d(TAG, "startTransactionToGameServer");
        // There is no server-side start step, so no data is sent and the flow is told to go on.
        listener.onStartTransactionToGameServer(FlowState.Continuation, null);
    }

    @Override
    protected void sendPurchaseToGameServer(final XSendPurchaseToGameServerListener listener, final Purchase purchase) {
        Log.d(TAG, "sendPurchaseToGameServer");
        String url = Http.withUuid(mActivity.getString(R.string.api_endpoint) + "/app_purchase/android");
        // The body pairs the store's original purchase JSON with its signature under the keys
        // receipt and signature.
        JSONObject json = Json.newJson("receipt", purchase.getOriginalJson(), "signature", purchase.getSignature());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "api returns: " + response);
                // opt returns null only for a missing key, so a key holding JSON null still counts
                // as present; either key makes the reply a Notification carrying the raw reply
                // text, and then nothing is tracked or stored.
                if (response.opt("_errors") == null && response.opt("_maintenance") == null) {
                    // Revenue is reported before the reply is stored and the flow continues, so
                    // tracking happens only for accepted purchases.
                    adjustTrack(response, purchase);
                    mPurchaseResponse = response.toString();
                    listener.onSendPurchaseToGameServer(FlowState.Continuation, mPurchaseResponse);
                } else {
                    listener.onSendPurchaseToGameServer(FlowState.Notification, response.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "api hung: " + error);
                // Any Volley failure, such as a timeout or an error status, becomes
                // {"_errors":[msg_payment_error text]}, which has the same shape as a server
                // error, and the flow is asked to retry.
                String errorJson = Json.newJson("_errors", new JSONArray(Arrays.asList(mActivity.getString(R.string.msg_payment_error)))).toString();
                listener.onSendPurchaseToGameServer(FlowState.Retry, errorJson);
            }
        });
        Log.d(TAG, "api calling: " + url);
        // The request runs asynchronously, so this method returns before either listener above is
        // called.
        Http.requestQueue(mActivity).add(jsonObjectRequest);
    }

    protected void adjustTrack(JSONObject json, Purchase purchase) {
        // optDouble yields NaN for a missing field and also for a value that is not numeric; for
        // example, {"currency":480} gives 480.0, but {"currency":"abc"} gives NaN.
        double revenue = json.optDouble("currency");
        // optDouble yields NaN when the value is missing
        if (Double.isNaN(revenue) || purchase == null) {
            return;
        }
        String tokenId = "ADJUST_EVENT_TOKEN";
        AdjustEvent adjustEvent = new AdjustEvent(tokenId);
        adjustEvent.setRevenue(revenue, "JPY");
        adjustEvent.setOrderId(purchase.getOrderId());
        // A reply of {"currency":480} sends one event with revenue 480.0 JPY and the purchase's
        // order id.
        Adjust.trackEvent(adjustEvent);
    }

    @Override
    protected void endTransactionToGameServer(final XEndTransactionToGameServerListener listener) {
        Log.d(TAG, "endTransactionToGameServer");
        // Passes on the reply saved by the last successful send, or null if no send has succeeded
        // yet.
        listener.onEndTransactionToGameServer(FlowState.Continuation, mPurchaseResponse);
    }

    @Override
    protected void cancelTransactionToGameServer(final XCancelTransactionToGameServerListener listener) {
        Log.d(TAG, "cancelTransactionToGameServer");
        // Cancelling needs no server call and always continues the flow.
        listener.onCancelTransactionToGameServer(FlowState.Continuation, null);
    }

    @Override
    protected FlowState responseCheckLaunchBillingFlow(int responseCode) {
        Log.d(TAG, "responseCheckLaunchBillingFlow: " + responseCode);
        // Each responseCheck override below adds only a log line and returns whatever the base
        // class decides.
        return super.responseCheckLaunchBillingFlow(responseCode);
    }

    @Override
    protected FlowState responseCheckOnPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Log.d(TAG, "responseCheckOnPurchasesUpdated: " + responseCode);
        return super.responseCheckOnPurchasesUpdated(responseCode, purchases);
    }

    @Override
    protected FlowState responseCheckOnBillingSetupFinished(int responseCode) {
        Log.d(TAG, "responseCheckOnBillingSetupFinished: " + responseCode);
        return super.responseCheckOnBillingSetupFinished(responseCode);
    }

    @Override
    protected FlowState responseCheckOnSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        Log.d(TAG, "responseCheckOnSkuDetailsResponse: " + responseCode);
        return super.responseCheckOnSkuDetailsResponse(responseCode, skuDetailsList);
    }

    @Override
    protected FlowState responseCheckOnConsumeResponse(int responseCode, String purchaseToken) {
        Log.d(TAG, "responseCheckOnConsumeResponse: " + responseCode);
        return super.responseCheckOnConsumeResponse(responseCode, purchaseToken);
    }

    @Override
    protected FlowState responseCheckOnPurchaseHistoryResponse(int responseCode, List<Purchase> history) {
        Log.d(TAG, "responseCheckOnPurchaseHistoryResponse");
        return super.responseCheckOnPurchaseHistoryResponse(responseCode, history);
    }

}
