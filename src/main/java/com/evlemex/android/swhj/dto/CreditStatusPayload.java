/*
 * An int status and a payload with three int flags and two nested objects kept as org.json
 * JSONObject values. The fields are public and have no getters. The annotated fields go through
 * JSONObjectAdapter.
 */
package com.evlemex.android.swhj.dto;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

public class CreditStatusPayload {
    public int status;
    public Payload payload;

    public static class Payload {
        public int haveIdCard;
        public int serviceMobile;
        public int creditCard;
        @JsonAdapter(JSONObjectAdapter.class)
        public JSONObject sanfangjr;
        @JsonAdapter(JSONObjectAdapter.class)
        public JSONObject loop_descrpition;
    }

    // Gson can't fill org.json.JSONObject by reflection: build it from the JSON text
    static class JSONObjectAdapter implements JsonDeserializer<JSONObject> {
        @Override
        public JSONObject deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            try {
                // Turns the element back into JSON text and parses it with org.json. A JSON array
                // fails here, because JSONObject accepts only an object.
                return new JSONObject(json.toString());
            } catch (JSONException e) {
                // Wrapping the error makes the whole Gson parse fail, instead of leaving the field
                // half built.
                throw new JsonParseException(e);
            }
        }
    }
}
