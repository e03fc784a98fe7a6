/*
 * Parses a product JSON string into its id, price and description, and keeps the raw text for
 * toString. Malformed JSON makes the constructor throw JSONException.
 */
package com.fendedex.model;

import org.json.JSONException;
import org.json.JSONObject;

final class SkuDetails {

    private String json;
    String productId;
    String price;
    String description;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        o.optString("type");
        price = o.optString("price");
        o.optString("title");
        description = o.optString("description");
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
