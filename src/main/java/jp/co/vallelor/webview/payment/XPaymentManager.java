/*
 * Bridges payment requests from a web page to Google Play Billing and to a game server whose calls
 * subclasses supply. The page's calls come in through executeMethodWithString and start either a
 * product query or a purchase; each opens a BillingClient connection, moves through asynchronous
 * callbacks and ends by closing the connection and posting one JSON result to the WebView. Every
 * callback sorts its response into a FlowState through overridable responseCheck methods, and all
 * steps of one call share a single retry budget, a running flag that rejects overlapping calls,
 * the stored launch parameter and the last requested SKU. A purchase runs: game-server start,
 * billing flow, purchase update, send to server, consume, game-server end; an already-owned item
 * goes through the purchase history instead, and a user cancel goes to the server's cancel call.
 */
package jp.co.vallelor.webview.payment;

import android.app.Activity;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.vallelor.webview.XRunWebViewJavaScript;
import jp.co.vallelor.webview.json.JsonMessageParamOnEndPurchase;
import jp.co.vallelor.webview.json.JsonMessageParamOnProductDetailsResponse;
import jp.co.vallelor.webview.payment.listener.XCancelTransactionToGameServerListener;
import jp.co.vallelor.webview.payment.listener.XEndTransactionToGameServerListener;
import jp.co.vallelor.webview.payment.listener.XSendPurchaseToGameServerListener;
import jp.co.vallelor.webview.payment.listener.XServiceConnectionRunnable;
import jp.co.vallelor.webview.payment.listener.XStartTransactionToGameServerListener;
import jp.co.vallelor.webview.router.IXUrlRouterController;

import org.json.JSONObject;

/**
 * 【Web側より呼ばれるオブジェクト】
 * 決済を行うアビリティオブジェクト
 */
public abstract class XPaymentManager implements IXUrlRouterController {
    /* コントローラ名 */
    protected static final String ROUTER_CONTROLLER_NAME = "Payment";

    /* Activityインスタンス */
    protected final Activity mActivity;
    /* WebViewインスタンス */
    protected final WebView mWebView;
    /* アプリ起動パラメータ */
    protected String mUrlSchemeParameter;

    /* 決済処理の実行中状態 */
    protected boolean mIsRunning = false;

    /* 最大実行回数 */
    protected final int mMaxRetryCount;
    /* 実行再チャレンジカウント */
    protected int mRetryCounter;

    /* 直前にリクエストした商品ID(購入のリトライ時に使用) */
    protected String mLastPurchaseSkuId;
    /* 直前にリクエストした商品種別(購入のリトライ時に使用) */
    protected String mLastPurchaseSkuType;

    /**
     * Lock taken by the three counter methods only; mIsRunning and the other fields are read and
     * written without it.
     */
    protected Object mRetryCountLock = new Object();

    /**
     * The names are compile-time constants built by concatenation, so they can serve as switch
     * case labels; for example PAYMENT_START_PURCHASE is "Payment_startPurchase".
     */
    protected class METHOD_CALL_NAME{
        protected static final String PREFIX = ROUTER_CONTROLLER_NAME + "_";

        protected static final String PAYMENT_REQUEST_PRODUCT_LIST  = PREFIX + "requestProductList";
        protected static final String PAYMENT_START_PURCHASE        = PREFIX + "startPurchase";
    }

    /**
     * maxRetryCount fixes the retry budget for each later flow; the counter itself stays 0 until
     * requestProductList or startPurchase calls resetRetryCounter.
     */
    public XPaymentManager(Activity activity, WebView webView, int maxRetryCount){
        mActivity = activity;
        mWebView = webView;
        mMaxRetryCount = maxRetryCount;
    }

    /*********************************
     * Retry counter methods
     *********************************/

    /**
     * 再チャレンジ回数初期化
     */
    protected void resetRetryCounter(){
        synchronized (mRetryCountLock){
            // The counter is shared by every step of one payment flow, not kept per step. With
            // maxRetryCount 3, the connection, game-server and consume steps together get 3
            // retries. It starts at 0, so nothing is retryable before the first call that starts a
            // flow. A maxRetryCount of 0 or less never allows a retry.
            mRetryCounter = mMaxRetryCount;
        }
    }

    /**
     * 再チャレンジ回数カウントダウン
     */
    protected void retryCountdown(){
        synchronized (mRetryCountLock){
            // Floors the counter at 0, so countdowns after the budget is spent leave it at 0 and
            // isRetryable keeps returning false.
            if(mRetryCounter > 0) {
                --mRetryCounter;
            }
        }
    }

    /**
     * 再チャレンジ可能な状態か否か
     * @return 可否
     */
    protected final boolean isRetryable(){
        // Every callback checks this before acting on Retry; once it is false, a Retry result is
        // handled as Notification and the flow reports to the page.
        synchronized (mRetryCountLock){
            return mRetryCounter > 0;
        }
    }

    /*********************************
     * Retry counter methods (end)
     *********************************/

    /*********************************
     * isRunning methods
     *********************************/

    /**
     * 決済処理実行中か否か
     * @return ステータス
     */
    protected boolean isRunning(){
        return mIsRunning;
    }

    /**
     * 決済処理のステータスを変更する
     * @param value 変更値
     */
    protected void setIsRunning(boolean value){
        // Set to true only in startConnection and to false in endConnection and the disconnect
        // callback; requestProductList and startPurchase read it to reject a call while another
        // flow holds a connection.
        mIsRunning = value;
    }

    /**
     * 決済処理のステータスを Running(true)にする
     */
    protected void enableRunning(){
        setIsRunning(true);
    }

    /**
     * 決済処理のステータスを NotRunning(false)にする
     */
    protected void disableRunning(){
        setIsRunning(false);
    }

    /*********************************
     * isRunning methods (end)
     *********************************/

    /*********************************
     * IXUrlRouterController methods
     *********************************/

    @Override
    public boolean executeMethodWithString(String method, String args, String urlSchemeParameter){
        // The bare method name from the page gets the controller prefix so it can match the
        // constants; "startPurchase" becomes "Payment_startPurchase". An unknown name matches no
        // case and leaves the result Failed.
        String methodName = ROUTER_CONTROLLER_NAME + "_" + method;
        MethodCallResult result = MethodCallResult.Failed;
        switch (methodName){
            case METHOD_CALL_NAME.PAYMENT_REQUEST_PRODUCT_LIST:
                result = requestProductList(args, urlSchemeParameter);
                break;
            case METHOD_CALL_NAME.PAYMENT_START_PURCHASE:
                result = startPurchase(args, urlSchemeParameter);
                break;
        }
        // A duplicate call also returns true, since its error message has already been posted to
        // the page; only unparsable arguments and unknown method names return false.
        return result != MethodCallResult.Failed;
    }

    @Override
    public String getControllerName(){
        return ROUTER_CONTROLLER_NAME;
    }

    /*********************************
     * IXUrlRouterController methods (end)
     *********************************/

    /**
     * Listener IBillingClient 開始
     */
    protected void startConnection(XServiceConnectionRunnable executeResponse){
        // Any earlier client is closed and dropped before a new one is built; this also clears the
        // running flag, which is set again just before connecting.
        endConnection();
        final PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener(){
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases){
                // For USER_CANCELED the check has already started cancelPurchase and returns
                // Interruption, which matches none of the branches below, so this callback does
                // nothing more.
                FlowState flowState = responseCheckOnPurchasesUpdated(responseCode, purchases);
                if(flowState == FlowState.Retry && !isRetryable()){
                    flowState = FlowState.Notification;
                }
                // Retry does not relaunch the billing flow here: it reports the same way as
                // Notification and uses no retry from the budget.
                if(flowState == FlowState.Continuation){
                    FlowContinuation(purchases);
                } else if(flowState == FlowState.Retry) {
                    FlowNotification(responseCode);
                } else if(flowState == FlowState.Notification){
                    FlowNotification(responseCode);
                }
            }

            private void FlowContinuation(List<Purchase> purchases){
                // Only the purchase whose SKU equals the last requested one goes on to the game
                // server, and only the first match; if none match, this callback sends nothing and
                // posts no result.
                for (Purchase purchase : purchases) {
                    if(purchase.getSku().equals(mLastPurchaseSkuId)){
                        sendPurchase(purchase);
                        return;
                    }
                }
            }

            private void FlowNotification(int responseCode){
                onStartPurchaseWithPurchasesUpdated(responseCode);
            }
        };
        // The purchases listener is fixed when the client is built, so the outcome of every
        // launchBillingFlow on this client arrives in onPurchasesUpdated above.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(purchasesListener).build();

        final BillingClientStateListener billingListener = new BillingClientStateListener(){
            @Override
            public void onBillingSetupFinished(int responseCode){
                // The default check gives Continuation only for OK and Notification otherwise;
                // Retry appears only when a subclass override returns it.
                FlowState flowState = responseCheckOnBillingSetupFinished(responseCode);
                if(flowState == FlowState.Retry && !isRetryable()){
                    flowState = FlowState.Notification;
                }
                if(flowState == FlowState.Continuation) {
                    if (executeResponse != null) {
                        executeResponse.run();
                    }
                } else if(flowState == FlowState.Retry) {
                    retryCountdown();
                    // Retries on whatever client the field then holds, with this same listener,
                    // after spending one retry from the shared budget.
                    mBillingClient.startConnection(this);
                } else if(flowState == FlowState.Notification) {
                    // Setup failure goes to the runnable, so each flow posts its failure in its
                    // own message type (product details or end of purchase).
                    executeResponse.notification(responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected(){
                // After this, isReady returns false, new calls are no longer rejected as duplicates
                // and the next call through startServiceConnectionIfNeeded builds a new client.
                mBillingClient = null;
                // The running flag is cleared together with the client, so a new page call is
                // accepted after a disconnect even though no result was posted for the old flow.
                disableRunning();
            }
        };
        // Marked running before the asynchronous setup begins, so a second page call that arrives
        // while setup is pending is answered as a duplicate.
        enableRunning();
        mBillingClient.startConnection(billingListener);
    }

    /**
     * IBillingClient 終了
     */
    public final void endConnection(){
        // With no client this returns at once, so each result path and startConnection can call it
        // without checking first.
        if(mBillingClient == null){
            return;
        }
        mBillingClient.endConnection();
        // Dropping the field makes isReady false, so the next call through
        // startServiceConnectionIfNeeded builds and connects a new client.
        mBillingClient = null;
        disableRunning();
    }

    /**
     * IBillingClient 準備完了しているかどうか
     * @return 準備完了状態
     */
    protected final boolean isReady(){
        // The field is null before the first connection and after endConnection or a disconnect.
        if(mBillingClient == null){
            return false;
        }
        return mBillingClient.isReady();
    }

    /**
     * GoogleBilling 決済IB BillingClient インスタンス
     */
    protected BillingClient mBillingClient;

    /**
     * 【Flow】商品をリクエストする
     * funcName = requestProductList
     * args = skuA,skuB,skuN
     * @param args リクエストする商品ID (カンマ区切り)
     */
    protected MethodCallResult requestProductList(final String args, String urlSchemeParameter){
        // Arguments are parsed before the running check, so malformed input returns Failed without
        // posting anything to the page.
        final List<String> skuList = parseArgumentRequestProductList(args);
        if(skuList == null) {
            return MethodCallResult.Failed;
        }
        // A duplicate call posts its error and returns without touching the running flow's state
        // or connection.
        if(isRunning()){
            onRequestProductListWithDuplicateExecuteFailure(urlSchemeParameter);
            return MethodCallResult.DuplicateExecuteFailure;
        }
        // Reset and stored before the connection starts, since a setup that fails at once reports
        // to the page inside startConnection. A duplicate call leaves both untouched.
        resetRetryCounter();
        mUrlSchemeParameter = urlSchemeParameter;
        startServiceConnectionIfNeeded(new XServiceConnectionRunnable() {
            @Override
            public void run() {
                // The SKUs are always queried as in-app products; the page cannot choose the type
                // for this call.
                final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                final SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        FlowState flowState = responseCheckOnSkuDetailsResponse(responseCode, skuDetailsList);
                        if(flowState == FlowState.Retry && !isRetryable()){
                            flowState = FlowState.Notification;
                        }
                        if(flowState == FlowState.Continuation) {
                            onRequestProductList(responseCode, skuDetailsList);
                        } else if(flowState == FlowState.Retry){
                            retryCountdown();
                            // A retry builds fresh params from the same builder, so it asks for
                            // the same SKU list, and passes this listener again.
                            mBillingClient.querySkuDetailsAsync(params.build(), this);
                        } else if(flowState == FlowState.Notification){
                            // On failure the page gets the converted code with a null product
                            // list.
                            onRequestProductList(responseCode, null);
                        }
                    }
                };

                // Runs only once the client is ready, either at once or after a setup that
                // reported OK.
                mBillingClient.querySkuDetailsAsync(params.build(), skuDetailsListener);
            }

            @Override
            public void notification(int responseCode) {
                // Reached when billing setup fails; the product result goes out with the raw setup
                // code and no list.
                onRequestProductList(responseCode, null);
            }
        });
        // Success only means the flow has started; the product result reaches the page later
        // through onRequestProductList.
        return MethodCallResult.Success;
    }

    /**
     * 商品リクエストの引数をパースする
     * @param args リクエストする商品ID
     * @return パース結果
     */
    protected List<String> parseArgumentRequestProductList(String args){
        // Null or empty input yields null, which requestProductList turns into Failed.
        if(args == null || args.isEmpty()){
            return null;
        }
        try {
            // No trimming is done and trailing empty entries are dropped by split: "a,b" gives [a,
            // b], "a, b" gives [a, " b"], "a,," gives [a], and ",a" gives ["", a].
            return Arrays.asList(args.split(","));
        } catch (Exception e){
            return null;
        }
    }

    /**
     * 【Flow】商品リクエスト後の処理
     * @param responseCode 結果ステータスコード
     * @param skuDetailsList 商品データリスト
     */
    final protected void onRequestProductList(int responseCode, List<SkuDetails> skuDetailsList){
        // The connection is ended and the running flag cleared before the result is posted, so the
        // page can start its next call when it gets this message.
        endConnection();
        // The page gets the converted code as its status and the raw billing code inside the
        // description object.
        int retCode = XPaymentConstant.BillingResponseToEZPaymentResponse(responseCode);
        JSONObject desc = new JSONObject();
        try{
            // JSONObject.put declares JSONException, so the call is wrapped; if it failed, the
            // description would be sent empty.
            desc.put("responseCode", responseCode);
        } catch (Exception e){ }
        JsonMessageParamOnProductDetailsResponse param =
                new JsonMessageParamOnProductDetailsResponse(retCode, desc, skuDetailsList, mUrlSchemeParameter);
        XRunWebViewJavaScript.runWebViewJavaScript(mActivity, mWebView, param);
    }

    /**
     * 重複実行例外ケースで商品リクエストの処理を抜けた場合
     * @param urlSchemeParameter アプリ起動パラメータ
     */
    protected void onRequestProductListWithDuplicateExecuteFailure(String urlSchemeParameter){
        // 16: 重複実行エラー
        JsonMessageParamOnProductDetailsResponse param =
                new JsonMessageParamOnProductDetailsResponse(
                        16,
                        null, null, urlSchemeParameter);
        // Uses the caller's launch parameter, not mUrlSchemeParameter, which still belongs to the
        // flow that is running.
        XRunWebViewJavaScript.runWebViewJavaScript(mActivity, mWebView, param);
    }

    /**
     * 商品を購入する
     * funcName = startPurchase
     * args = skuId, skuType
     * @param args 商品ID
     */
    protected MethodCallResult startPurchase(String args, String urlSchemeParameter){
        // A null result, from null or short input, returns Failed with no message to the page.
        Map<String, String> arguments = parseArgumentStartPurchase(args);
        if(arguments == null){
            return MethodCallResult.Failed;
        }
        if(isRunning()){
            onStartPurchaseWithDuplicateExecuteFailure(urlSchemeParameter);
            return MethodCallResult.DuplicateExecuteFailure;
        }
        final String skuId = arguments.get("skuId");
        final String skuType = arguments.get("skuType");
        // Kept for the later steps: the purchase update and the history lookup pick out the
        // purchase by this SKU, and recovery queries by this type.
        mLastPurchaseSkuId = skuId;
        mLastPurchaseSkuType = skuType;
        resetRetryCounter();
        mUrlSchemeParameter = urlSchemeParameter;
        startServiceConnectionIfNeeded(new XServiceConnectionRunnable() {
            @Override
            public void run() {
                XStartTransactionToGameServerListener startListener = new XStartTransactionToGameServerListener() {
                    @Override
                    public void onStartTransactionToGameServer(FlowState flowState, String jsonResultParameter) {
                        // Retry with an empty budget ends the purchase with the fixed code 15 and
                        // the server's result text.
                        if(flowState == FlowState.Retry && !isRetryable()){
                            flowState = FlowState.Notification;
                        }
                        if(flowState == FlowState.Continuation) {
                            FlowContinuation();
                        } else if(flowState == FlowState.Retry){
                            retryCountdown();
                            // A retry asks the subclass again with this same listener, after
                            // spending one retry.
                            startTransactionToGameServer(this);
                        } else if(flowState == FlowState.Notification) {
                            // The code 15 is passed to the page unchanged, without conversion,
                            // together with the server's result.
                            onStartPurchaseWithGameServer(15, jsonResultParameter);
                        }
                    }

                    private void FlowContinuation(){
                        // The billing flow uses the type and ID parsed from the page's arguments,
                        // for example "sku1,inapp" gives SKU "sku1" of type "inapp".
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setType(skuType).setSku(skuId).build();
                        int ret = mBillingClient.launchBillingFlow(mActivity, flowParams);
                        // For ITEM_ALREADY_OWNED this starts recovery through the purchase
                        // history; for any other launch code it only classifies the code, and the
                        // purchase itself is reported later to onPurchasesUpdated.
                        responseCheckLaunchBillingFlow(ret);
                    }
                };
                startTransactionToGameServer(startListener);
            }

            @Override
            public void notification(int responseCode) {
                // Billing setup failure ends the purchase with the converted setup code.
                onStartPurchaseWithBillingSetupFinished(responseCode);
            }
        });
        return MethodCallResult.Success;
    }

    /**
     * 商品購入の引数をパースする
     * @param args 商品ID
     * @return パース結果
     */
    protected Map<String, String> parseArgumentStartPurchase(String args){
        try{
            Map<String, String> data = new HashMap<>();
            // Null input leaves split null, so split[0] throws and the catch returns null; the
            // same happens with split[1] for "sku1" or "sku1," (split drops the trailing empty
            // entry).
            String split[] = args != null ? args.split(",") : null;
            data.put("skuId", split[0]);
            // Entries past the second are ignored and no trimming is done: "sku1, inapp" gives
            // type " inapp".
            data.put("skuType", split[1]);
            return data;
        } catch (Exception e){
            return null;
        }
    }

    /**
     * 【Flow】商品購入後の処理
     * @param responseCode 結果ステータスコード
     * @param description ステータスコード追加情報
     * @param jsonResultParameter 商品データ配列のJSON形式
     */
    protected void callOnStartPurchase(int responseCode, JSONObject description, String jsonResultParameter){
        // Every purchase outcome ends here: the connection is closed, the running flag cleared and
        // the stored SKU forgotten before the message is posted with the launch parameter of this
        // flow.
        endConnection();
        mLastPurchaseSkuId = null;
        mLastPurchaseSkuType = null;
        JsonMessageParamOnEndPurchase param = new JsonMessageParamOnEndPurchase(responseCode, description, jsonResultParameter, mUrlSchemeParameter);
        XRunWebViewJavaScript.runWebViewJavaScript(mActivity, mWebView, param);
    }

    /**
     * 商品購入: 重複実行例外ケースで処理を抜けた場合
     * @param urlSchemeParameter アプリ起動パラメータ
     */
    protected void onStartPurchaseWithDuplicateExecuteFailure(String urlSchemeParameter){
        // 16: 重複実行エラー
        JsonMessageParamOnEndPurchase param =
                new JsonMessageParamOnEndPurchase(
                        16,
                        null, null, urlSchemeParameter);
        XRunWebViewJavaScript.runWebViewJavaScript(mActivity, mWebView, param);
    }

    /**
     * Each of these wrappers converts the billing code for the page's status and puts the raw code
     * in the description; this one serves billing setup failures in the purchase, consume and
     * recovery paths.
     */
    final protected void onStartPurchaseWithBillingSetupFinished(int responseCode){
        int retCode = XPaymentConstant.BillingResponseToEZPaymentResponse(responseCode);
        JSONObject desc = new JSONObject();
        try{
            desc.put("responseCode", responseCode);
        } catch (Exception e){ }
        callOnStartPurchase(retCode, desc, null);
    }

    /**
     * Used by the purchases listener when a purchase update is not OK.
     */
    final protected void onStartPurchaseWithPurchasesUpdated(int responseCode){
        int retCode = XPaymentConstant.BillingResponseToEZPaymentResponse(responseCode);
        JSONObject desc = new JSONObject();
        try{
            desc.put("responseCode", responseCode);
        } catch (Exception e){ }
        callOnStartPurchase(retCode, desc, null);
    }

    /**
     * Used when consuming the purchase fails and no retry is left.
     */
    final protected void onStartPurchaseWithConsumeResponse(int responseCode){
        int retCode = XPaymentConstant.BillingResponseToEZPaymentResponse(responseCode);
        JSONObject desc = new JSONObject();
        try{
            desc.put("responseCode", responseCode);
        } catch (Exception e){ }
        callOnStartPurchase(retCode, desc, null);
    }

    /**
     * Used when the purchase history query during recovery fails.
     */
    final protected void onStartPurchaseWithPurchaseHistoryResponse(int responseCode){
        int retCode = XPaymentConstant.BillingResponseToEZPaymentResponse(responseCode);
        JSONObject desc = new JSONObject();
        try{
            desc.put("responseCode", responseCode);
        } catch (Exception e){ }
        callOnStartPurchase(retCode, desc, null);
    }

    /**
     * Game-server outcomes pass their code unchanged with no description, along with the result
     * text the subclass supplied.
     */
    final protected void onStartPurchaseWithGameServer(int responseCode, String jsonResultParameter){
        callOnStartPurchase(responseCode, null, jsonResultParameter);
    }

    /**
     * 消費
     * @param purchaseToken トークン
     */
    protected void consumeAsync(final String purchaseToken){
        // Normally the client from the purchase is still ready and the consume runs at once; after
        // a disconnect a new connection is opened first.
        startServiceConnectionIfNeeded(new XServiceConnectionRunnable() {
            @Override
            public void run() {
                final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String purchaseToken) {
                        FlowState flowState = responseCheckOnConsumeResponse(responseCode, purchaseToken);
                        if(flowState == FlowState.Retry && !isRetryable()){
                            flowState = FlowState.Notification;
                        }
                        if(flowState == FlowState.Continuation) {
                            FlowContinuation();
                        } else if(flowState == FlowState.Retry) {
                            retryCountdown();
                            // A retry consumes the token the callback reported, with this same
                            // listener.
                            mBillingClient.consumeAsync(purchaseToken, this);
                        } else if(flowState == FlowState.Notification) {
                            onStartPurchaseWithConsumeResponse(responseCode);
                        }
                    }

                    private void FlowContinuation(){
                        final XEndTransactionToGameServerListener endListener = new XEndTransactionToGameServerListener() {
                            @Override
                            public void onEndTransactionToGameServer(FlowState flowState, String jsonResultParameter) {
                                if(flowState == FlowState.Retry && !isRetryable()){
                                    flowState = FlowState.Notification;
                                }
                                if(flowState == FlowState.Continuation) {
                                    // Only this path ends a purchase with code 0, after the
                                    // purchase was sent, consumed and the server transaction
                                    // ended.
                                    onStartPurchaseWithGameServer(0, jsonResultParameter);
                                } else if(flowState == FlowState.Retry) {
                                    retryCountdown();
                                    endTransactionToGameServer(this);
                                } else if(flowState == FlowState.Notification) {
                                    // When the end step fails, the purchase has already been
                                    // consumed, yet the page receives code 15.
                                    onStartPurchaseWithGameServer(15, jsonResultParameter);
                                }
                            }
                        };
                        // The server transaction is ended only after the consume returned OK.
                        endTransactionToGameServer(endListener);
                    }
                };
                mBillingClient.consumeAsync(purchaseToken, consumeListener);
            }

            @Override
            public void notification(int responseCode) {
                onStartPurchaseWithBillingSetupFinished(responseCode);
            }
        });
    }

    /**
     * IB : 前回の処理中断後再実行しようとした場合、商品データを取得するために実行
     * @param lastSkuId 前回購入処理でリクエストした商品ID
     * @param lastSkuType 前回購入処理でリクエストした商品種別
     */
    protected void resumeConsumeAsync(String lastSkuId, String lastSkuType){
        // The listener is built before connecting so the retry branch can pass itself again to the
        // history query.
        final PurchaseHistoryResponseListener listener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                FlowState flowState = responseCheckOnPurchaseHistoryResponse(responseCode, purchasesList);
                if(flowState == FlowState.Retry && !isRetryable()){
                    flowState = FlowState.Notification;
                }
                if(flowState == FlowState.Continuation) {
                    FlowContinuation(purchasesList);
                } else if(flowState == FlowState.Retry) {
                    retryCountdown();
                    // A retry repeats the history query for the same SKU type.
                    mBillingClient.queryPurchaseHistoryAsync(lastSkuType, this);
                } else if(flowState == FlowState.Notification) {
                    onStartPurchaseWithPurchaseHistoryResponse(responseCode);
                }
            }

            private void FlowContinuation(List<Purchase> purchasesList){
                for (Purchase purchase : purchasesList) {
                    // Matches against the mLastPurchaseSkuId field, which callers pass in as
                    // lastSkuId; the first matching purchase goes on through sendPurchase to
                    // consume and end the transaction.
                    if (purchase.getSku().equals(mLastPurchaseSkuId)) {
                        sendPurchase(purchase);
                        return;
                    }
                }
            }
        };
        startServiceConnectionIfNeeded(new XServiceConnectionRunnable() {
            @Override
            public void run() {
                // Queries the purchase history for the stored SKU type once the client is ready.
                mBillingClient.queryPurchaseHistoryAsync(lastSkuType, listener);
            }

            @Override
            public void notification(int responseCode) {
                onStartPurchaseWithBillingSetupFinished(responseCode);
            }
        });
    }

    /**
     * 商品が購入されたのでゲームサーバに通知する
     * @param purchase 商品データ
     */
    protected void sendPurchase(final Purchase purchase){
        // The listener carries the purchase, so a retry resends the same one and a success knows
        // which token to consume.
        final XSendPurchaseToGameServerListener listener = new XSendPurchaseToGameServerListener() {
            @Override
            public void onSendPurchaseToGameServer(FlowState flowState, String jsonResultParameter) {
                if(flowState == FlowState.Retry && !isRetryable()){
                    flowState = FlowState.Notification;
                }
                if(flowState == FlowState.Continuation) {
                    // The purchase is consumed only after the game server has accepted it.
                    consumeAsync(purchase.getPurchaseToken());
                } else if(flowState == FlowState.Retry) {
                    retryCountdown();
                    sendPurchaseToGameServer(this, purchase);
                } else if(flowState == FlowState.Notification) {
                    onStartPurchaseWithGameServer(15, jsonResultParameter);
                }
            }
        };
        sendPurchaseToGameServer(listener, purchase);
    }

    /**
     * 商品購入をキャンセルしたのでゲームサーバに通知する
     */
    protected void cancelPurchase(){
        // Started from responseCheckOnPurchasesUpdated when the user cancels the billing flow.
        final XCancelTransactionToGameServerListener cancelListener = new XCancelTransactionToGameServerListener() {
            @Override
            public void onCancelTransactionToGameServer(FlowState flowState, String jsonResultParameter) {
                if(flowState == FlowState.Retry && !isRetryable()){
                    flowState = FlowState.Notification;
                }
                if(flowState == FlowState.Continuation) {
                    // A cancel the server accepts ends the purchase with code 1.
                    onStartPurchaseWithGameServer(1, jsonResultParameter);
                } else if(flowState == FlowState.Retry) {
                    retryCountdown();
                    cancelTransactionToGameServer(this);
                } else if(flowState == FlowState.Notification){
                    onStartPurchaseWithGameServer(15, jsonResultParameter);
                }
            }
        };
        cancelTransactionToGameServer(cancelListener);
    }

    /**
     * サービスに接続されていない場合、接続を開始する
     * @param runnable 実行メソッドデリゲート
     */
    protected void startServiceConnectionIfNeeded(XServiceConnectionRunnable runnable){
        // When the client is ready, the runnable runs at once without changing the running flag or
        // the retry budget, so later steps of one flow reuse its connection.
        if(isReady()){
            if(runnable != null){
                runnable.run();
            }
        } else {
            // Otherwise a new client is connected, and the runnable's run or notification is
            // called when setup finishes.
            startConnection(runnable);
        }
    }

    /**
     * 各レスポンスの実行を抽象化
     */
    protected enum MethodCallResult{
        /**
         * Only Failed makes executeMethodWithString return false.
         */
        Success,
        DuplicateExecuteFailure,
        Failed
    }

    /**
     * IBから返却された各レスポンスログの解析を行い、結果ステータスコード別で処理内容をコントロールするフラグを設定する
     */
    public enum FlowState{
        /**
         * The default check yields only Continuation or Notification; Retry comes only from
         * subclass overrides or from game-server listeners, and no handler has a branch for
         * Interruption, so that step stops where it is.
         */
        Continuation, // 成功とみなして続行（次の処理へ進む）
        Retry,        // 再チャレンジ
        Notification, // 失敗とみなして通知（処理完了）
        Interruption  // リクエストの中断
    }

    /**
     * 決済情報登録開始ログのレスポンス解析処理
     * @param responseCode 結果ステータスコード
     * @param purchases 商品データリスト
     * @return 処理内容フラグ
     */
    protected FlowState responseCheckOnPurchasesUpdated(int responseCode, List<Purchase> purchases){
        // A cancel starts the server's cancel call and stops this callback; every other code goes
        // through the default check.
        if(responseCode == BillingClient.BillingResponse.USER_CANCELED){
            cancelPurchase();
            return FlowState.Interruption;
        }
        return defaultResponseCheck(responseCode);
    }

    /**
     * サービス接続ログのレスポンス解析処理
     * @param responseCode 結果ステータスコード
     * @return 処理内容フラグ
     */
    protected FlowState responseCheckOnBillingSetupFinished(int responseCode){
        // Like the other response checks below, this delegates to the default check; subclasses
        // can override these to return Retry for chosen codes.
        return defaultResponseCheck(responseCode);
    }

    /**
     * 商品リクエストログのレスポンス解析処理
     * @param responseCode 結果ステータスコード
     * @param skuDetailsList 商品データリスト
     * @return 処理内容フラグ
     */
    protected FlowState responseCheckOnSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList){
        return defaultResponseCheck(responseCode);
    }

    /**
     * 消費ログのレスポンス解析処理
     * @param responseCode 結果ステータスコード
     * @param purchaseToken 購入情報
     * @return 処理内容フラグ
     */
    protected FlowState responseCheckOnConsumeResponse(int responseCode, String purchaseToken){
        return defaultResponseCheck(responseCode);
    }

    /**
     * 履歴確認ログのレスポンス解析処理
     * @param responseCode 結果ステータスコード
     * @param purchasesList 商品データリスト
     * @return 処理内容フラグ
     */
    protected FlowState responseCheckOnPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList){
        return defaultResponseCheck(responseCode);
    }

    /**
     * 購入画面起動時レスポンスの解析(BillingClient.launchBillingFlowのレスポンス解析)
     * @param responseCode 結果ステータスコード
     * @return 処理内容フラグ
     */
    protected FlowState responseCheckLaunchBillingFlow(int responseCode){
        // ITEM_ALREADY_OWNED starts recovery of the last requested SKU through the purchase
        // history instead of failing the purchase.
        if(responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
            // リクエストを中断し、正常に処理されなかったトランザクションをリカバリーする
            resumeConsumeAsync(mLastPurchaseSkuId, mLastPurchaseSkuType);
            return FlowState.Interruption;
        }
        return defaultResponseCheck(responseCode);
    }

    /**
     * レスポンスのデフォルト処理
     * @param responseCode 結果ステータスコード
     * @return 処理内容フラグ
     */
    final protected FlowState defaultResponseCheck(int responseCode){
        // Every code other than OK becomes Notification, so without overrides the billing steps
        // never retry.
        FlowState state = FlowState.Notification;
        if(responseCode == BillingClient.BillingResponse.OK){
            state = FlowState.Continuation;
        }
        return state;
    }

    /**
     * 外部 トランザクション開始依頼
     * @param listener 実行後コールバック
     */
    protected abstract void startTransactionToGameServer(XStartTransactionToGameServerListener listener);

    /**
     * 外部 トランザクション終了依頼
     * @param listener 実行後コールバック
     */
    protected abstract void endTransactionToGameServer(XEndTransactionToGameServerListener listener);

    /**
     * 外部 購入情報が反映されたので付与依頼を行う
     * @param listener 実行後コールバック
     * @param purchase 購入情報
     */
    protected abstract void sendPurchaseToGameServer(XSendPurchaseToGameServerListener listener, Purchase purchase);

    /**
     * 外部 購入キャンセルを通知する
     * @param listener 実行後コールバック
     */
    protected abstract void cancelTransactionToGameServer(XCancelTransactionToGameServerListener listener);
}
