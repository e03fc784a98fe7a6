/*
 * Builds a JsonModel from a JsonObject by reflection. Each JsonModel field that has
 * @SerializedName is looked up in the object by that name and converted with Gson to the field's
 * type. A missing key sets the field to null, and a value that cannot be converted is logged and
 * left unset, so the returned model may be only partly filled.
 */
package com.fendedex.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JsonModel {

    @SerializedName("prop_key")
    protected String propKey;

    @SerializedName("prop_value")
    protected String propValue;

    protected static JsonModel fromJson(JsonObject json) {
        final Gson gson = new Gson();
        final JsonModel model = new JsonModel();
        for (Field field : JsonModel.class.getDeclaredFields()) {
            SerializedName serializedName = field.getAnnotation(SerializedName.class);
            if (serializedName != null) {
                JsonElement element = json.get(serializedName.value());
                try {
                    field.set(model, gson.fromJson(element, field.getType()));
                } catch (Exception e) {
                    logger.error("set value error...{} {}", element, serializedName.value());
                }
            }
        }
        return model;
    }

    private final static Logger logger = LoggerFactory.getLogger(JsonModel.class);
}
