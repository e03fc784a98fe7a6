package com.fendedex.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A product of the server's productMap.
 */
final class ProductInfo {

    private static final Logger log = LoggerFactory.getLogger(ProductInfo.class);

    @SerializedName("product_id")
    String productId;

    @SerializedName("price")
    String price;

    @SerializedName("title")
    String title;

    static ProductInfo fromJson(JsonObject json) {
        final Gson gson = new Gson();
        final ProductInfo info = new ProductInfo();
        // Only fields with @SerializedName are filled, each from the JSON key it names. Gson
        // converts the element to the field's declared type.
        for (Field field : ProductInfo.class.getDeclaredFields()) {
            SerializedName serializedName = field.getAnnotation(SerializedName.class);
            if (serializedName != null) {
                JsonElement element = json.get(serializedName.value());
                try {
                    field.set(info, gson.fromJson(element, field.getType()));
                } catch (Exception e) {
                    // A field that fails to convert is logged and keeps its default. The remaining
                    // fields are still filled.
                    log.error("set value error...{} {}", element, serializedName.value());
                }
            }
        }
        return info;
    }
}
