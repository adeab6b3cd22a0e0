/*
 * Stand-in for the Play Store (Play Billing client, 1.x API): these machines have no store.
 * The store is this class: a catalog that whoever runs the app sets up with addProduct, and the
 * purchases the user owns until they are consumed. Answers come later on the main thread, and
 * only while the connection is open. As shipped the store is unpaid, so every billing flow ends
 * USER_CANCELED; only a test sets paid, or lets the service die.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the real SDK, it has a trackedEvents list.
 */
public class BillingClient {
    public interface BillingResponse {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** Set by tests alone: the user pays. */
    public static boolean paid = false;
    /** Set by tests alone: the store's service dies, so the next answer is a disconnect. */
    public static boolean serviceDies = false;

    private static final Map<String, JSONObject> sCatalog = new LinkedHashMap<>();
    private static final List<Purchase> sOwned = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private BillingClientStateListener mStateListener;
    private boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static void addProduct(String productId, String type, String title, String price,
                                  long priceAmountMicros, String priceCurrencyCode) throws JSONException {
        sCatalog.put(productId, new JSONObject().put("productId", productId).put("type", type)
                .put("title", title).put("price", price).put("price_amount_micros", priceAmountMicros)
                .put("price_currency_code", priceCurrencyCode));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mReady = true;
        mStateListener = listener;
        answer(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (isOfType(sku, params.getSkuType())) {
                details.add(new SkuDetails(sCatalog.get(sku).toString()));
            }
        }
        answer(() -> listener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSku();
        if (!isOfType(sku, params.getSkuType())) {
            answer(() -> mListener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null));
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        for (Purchase purchase : sOwned) {
            if (purchase.getSku().equals(sku)) {
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
        }
        if (!paid) {
            answer(() -> mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
            return BillingResponse.OK;
        }
        final Purchase purchase = newPurchase(sku);
        sOwned.add(purchase);
        answer(() -> mListener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase)));
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final boolean owned = sOwned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
        answer(() -> listener.onConsumeResponse(owned ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED, purchaseToken));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<Purchase> history = new ArrayList<>();
        for (Purchase purchase : sOwned) {
            if (isOfType(purchase.getSku(), skuType)) {
                history.add(purchase);
            }
        }
        answer(() -> listener.onPurchaseHistoryResponse(BillingResponse.OK, history));
    }

    private static boolean isOfType(String sku, String skuType) {
        JSONObject product = sCatalog.get(sku);
        return product != null && product.optString("type").equals(skuType);
    }

    /** A new purchase, signed with the SHA-256 of its JSON. */
    private static Purchase newPurchase(String sku) {
        try {
            String json = new JSONObject().put("productId", sku).put("orderId", "GPA." + UUID.randomUUID())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis()).toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(digest));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(final Runnable answer) {
        mHandler.post(() -> {
            if (mReady && serviceDies) {
                mReady = false;
                mStateListener.onBillingServiceDisconnected();
            } else if (mReady) {
                answer.run();
            }
        });
    }
}
