// Stand-in for com.amazon.device.iap.model.Receipt (Amazon In-App Purchasing).
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Amazon's receipt, this has no sku getter or purchase date.
 */
public final class Receipt {

    private final String receiptId;
    private final String sku;

    /** For the stand-in's own use. */
    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("receiptId", receiptId).put("sku", sku);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
