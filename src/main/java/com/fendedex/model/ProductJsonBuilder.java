package com.fendedex.model;

import com.google.gson.JsonObject;

/**
 * Builds a product entry with the keys of Play's SKU JSON.
 */
final class ProductJsonBuilder {

    String productId;
    String price;
    String title;

    /**
     * Keys here are productId and so on, not the product_id key that ProductInfo reads.
     */
    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("productId", productId);
        json.addProperty("price", price);
        json.addProperty("title", title);
        return json;
    }
}
