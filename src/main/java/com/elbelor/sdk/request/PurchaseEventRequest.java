/*
 * Reports a purchase to "/purchase", with its required fields set by the constructor and optional
 * ids, category and label chained on.
 */
package com.elbelor.sdk.request;

public class PurchaseEventRequest extends Request {
    public PurchaseEventRequest(String action, double price, String currency, String itemName, String transactionId) {
        super("/purchase");
        params.put("action", action);
        // String.valueOf on a double always writes a decimal part: 1.99 becomes "1.99" and 5
        // becomes "5.0".
        params.put("price", String.valueOf(price));
        params.put("currency", currency);
        params.put("item_name", itemName);
        params.put("transaction_id", transactionId);
    }

    public PurchaseEventRequest campaignId(String campaignId) {
        params.put("campaign_id", campaignId);
        return this;
    }

    public PurchaseEventRequest contentId(String contentId) {
        params.put("content_id", contentId);
        return this;
    }

    public PurchaseEventRequest category(String category) {
        params.put("category", category);
        return this;
    }

    public PurchaseEventRequest label(String label) {
        params.put("label", label);
        return this;
    }
}
