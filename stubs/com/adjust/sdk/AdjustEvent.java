/* Stand-in for the Adjust SDK, an ad-measurement service that these machines can't reach. */
package com.adjust.sdk;

/**
 * Takes any token; the real SDK validates it.
 */
public class AdjustEvent {
    public final String eventToken;
    public double revenue;
    public String currency;
    public String orderId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
