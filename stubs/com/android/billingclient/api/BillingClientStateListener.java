/* Stand-in for the Play Store (Play Billing client, 1.x API): these machines have no store. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
    void onBillingServiceDisconnected();
}
