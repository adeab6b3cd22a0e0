/* Stand-in for the Play Store (Play Billing client, 1.x API): these machines have no store. */
package com.android.billingclient.api;

/**
 * Unlike the real class, no getters.
 */
public class SkuDetails {
    private final String mOriginalJson;

    public SkuDetails(String jsonSkuDetails) {
        mOriginalJson = jsonSkuDetails;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mOriginalJson;
    }
}
