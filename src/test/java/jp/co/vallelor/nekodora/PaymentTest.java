package jp.co.vallelor.nekodora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;

import java.util.Map;

import gameserver.GameServer;
import jp.co.vallelor.webview.XWebView;
import jp.co.vallelor.webview.payment.XPaymentConstant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private ActivityController<MainActivity> controller;
    private XWebView webView;
    private ShadowWebView page;
    private GameServer server;

    @Before
    public void start() throws Exception {
        // Registers every SKU the tests buy at 120_000_000 micros in JPY, which later reads back
        // as revenue 120. gem.unknown is not registered, and buying it ends with ITEM_UNAVAILABLE
        // (4).
        for (String sku : new String[]{"gem100", "gem500", "gem.unpriced", "gem.down"}) {
            BillingClient.addProduct(sku, BillingClient.SkuType.INAPP, sku, "¥120", 120_000_000L, "JPY");
        }
        Adjust.trackedEvents.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = MainActivityTest.webViewOf(controller.get());
        page = shadowOf(webView);
    }

    @After
    public void stop() {
        BillingClient.paid = false;
        BillingClient.serviceDies = false;
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Stops any earlier server first, so a test can change prices midway with only one server
     * listening on the endpoint.
     */
    private void startServer(Map<String, Integer> prices) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new GameServer(controller.get().getString(R.string.api_endpoint), prices);
    }

    private boolean navigate(String url) {
        return page.getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Waits for the next message, answers the receiver check and returns the message's object. */
    private JSONObject pageGets(String method) throws Exception {
        // Polls for up to 1000 rounds of 10 ms, idling the main looper, until the receiver check
        // is the last script. Answering "true" then makes the message the last script, and its
        // JSON object runs from the first '{' to the last '}'. If the check never shows up, the
        // assertion on the script's start fails.
        for (int i = 0; i < 1000 && !MainActivityTest.CHECK.equals(page.getLastEvaluatedJavascript()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        String script = page.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.onNativeData(\"" + method + "\","));
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }

    private JSONObject purchase(String sku, int responseCode) throws Exception {
        // startPurchase needs both the SKU and the type; with the SKU alone the URL is not routed.
        assertTrue(navigate("zero://Payment/startPurchase?argument=" + sku + ",inapp"));
        JSONObject answer = pageGets("onEndPurchase");
        assertEquals(answer.toString(), responseCode, answer.getInt("responseCode"));
        return answer;
    }

    @Test
    public void productListComesBackWithItsDetails() throws Exception {
        assertFalse(navigate("zero://Payment/requestProductList?argument="));
        assertTrue(navigate("zero://Payment/requestProductList?argument=gem100,gem500"));
        assertTrue(navigate("zero://Payment/requestProductList?argument=gem100"));
        // Code 16 answers a request made while another is pending, and it reaches the page before
        // the pending one's answer.
        assertEquals(16, pageGets("onProductDetailsResponse").getInt("responseCode"));

        JSONObject answer = pageGets("onProductDetailsResponse");
        assertEquals(0, answer.getInt("responseCode"));
        // The answer echoes the asking URL's query, and productDetailList is a JSON array held in
        // a string, in the order asked.
        assertEquals("argument=gem100,gem500", answer.getString("urlSchemeParameter"));
        JSONArray details = new JSONArray(answer.getString("productDetailList"));
        assertEquals(2, details.length());
        assertEquals("gem100", details.getJSONObject(0).getString("productId"));
        assertEquals("gem500", details.getJSONObject(1).getString("productId"));
    }

    @Test
    public void lostServiceLeavesTheNextRequestFree() throws Exception {
        BillingClient.serviceDies = true;
        assertTrue(navigate("zero://Payment/requestProductList?argument=gem100"));
        // The request made while the service dies must not leave the controller busy: the next one
        // is answered 0, not 16.
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.serviceDies = false;
        assertTrue(navigate("zero://Payment/requestProductList?argument=gem500"));
        assertEquals(0, pageGets("onProductDetailsResponse").getInt("responseCode"));
    }

    @Test
    public void unpaidPurchaseEndsCancelled() throws Exception {
        assertFalse(navigate("zero://Payment/startPurchase?argument=gem100"));
        assertTrue(navigate("zero://Payment/startPurchase?argument=gem100,inapp"));
        assertTrue(navigate("zero://Payment/startPurchase?argument=gem500,inapp"));
        // The second purchase is refused with 16 while the first is pending; the first then ends
        // as USER_CANCELED (1) because nothing was paid.
        assertEquals(16, pageGets("onEndPurchase").getInt("responseCode"));
        assertEquals(1, pageGets("onEndPurchase").getInt("responseCode"));
    }

    @Test
    public void paidPurchaseIsSentTrackedAndConsumed() throws Exception {
        startServer(Map.of("gem100", 120));
        BillingClient.paid = true;
        // gameServerResponse is a JSON string, and the server echoes the uuid that ZeroPreferences
        // stored. The tracked revenue is 120_000_000 micros / 1_000_000 = 120 JPY, with the
        // reply's orderId.
        JSONObject reply = new JSONObject(purchase("gem100", 0).getString("gameServerResponse"));
        assertEquals(new ZeroPreferences(controller.get()).loadUuid(), reply.getString("uuid"));
        assertEquals("gem100", reply.getString("productId"));
        AdjustEvent event = Adjust.trackedEvents.get(0);
        assertEquals(120, event.revenue, 0);
        assertEquals("JPY", event.currency);
        assertEquals(reply.getString("orderId"), event.orderId);

        BillingClient.paid = false;
        // A second, unpaid purchase ends cancelled, so the first purchase left nothing owned to
        // send again.
        purchase("gem100", 1);
    }

    @Test
    public void refusedPurchaseStaysOwnedUntilRecovered() throws Exception {
        startServer(Map.of());
        BillingClient.paid = true;
        // With no price the server refuses: the page gets 15 and the server's error text, and no
        // revenue is tracked.
        JSONObject reply = new JSONObject(purchase("gem.unpriced", 15).getString("gameServerResponse"));
        assertEquals("no price for gem.unpriced", reply.getJSONArray("_errors").getString(0));
        assertTrue(Adjust.trackedEvents.isEmpty());

        startServer(Map.of("gem.unpriced", 600));
        BillingClient.paid = false;
        // This purchase is unpaid yet answered 0 with the new price, because the owned purchase
        // was kept and sent again. The next attempt ends 1 because the purchase is then used up.
        reply = new JSONObject(purchase("gem.unpriced", 0).getString("gameServerResponse"));
        assertEquals(600, reply.getInt("currency"));
        purchase("gem.unpriced", 1);
    }

    @Test
    public void unansweredPurchaseIsRetriedThenReported() throws Exception {
        BillingClient.paid = true;
        // No server is started, so the API call gets no answer. The page gets 15 with only
        // msg_payment_error, and the log shows 4 api calling entries for the one purchase.
        JSONObject answer = purchase("gem.down", 15);
        String error = controller.get().getString(R.string.msg_payment_error);
        assertEquals(new JSONArray().put(error).toString(),
                new JSONObject(answer.getString("gameServerResponse")).getJSONArray("_errors").toString());
        long calls = ShadowLog.getLogsForTag("ZeroPaymentManager").stream()
                .filter(log -> log.msg.startsWith("api calling")).count();
        assertEquals(4, calls);
    }

    @Test
    public void billingErrorsAreMappedForThePage() throws Exception {
        // gem.unknown was never registered, so billing answers ITEM_UNAVAILABLE (4).
        purchase("gem.unknown", 4);
        assertEquals(7, XPaymentConstant.BillingResponseToEZPaymentResponse(BillingClient.BillingResponse.ITEM_ALREADY_OWNED));
        assertEquals(9, XPaymentConstant.BillingResponseToEZPaymentResponse(BillingClient.BillingResponse.SERVICE_DISCONNECTED));
        assertEquals(6, XPaymentConstant.BillingResponseToEZPaymentResponse(99));
    }

    @Test
    public void destroyEndsTheBillingConnection() {
        assertTrue(navigate("zero://Payment/requestProductList?argument=gem100"));
        // The pending product request must not reach the page after destroy: DESTROY (2) stays the
        // last script once the looper is idle.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onNativeData('onApplicationLifeCycle', 2)", page.getLastEvaluatedJavascript());
    }
}
