package com.mivefen.flashreplay.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

/**
 * Keeps the JSON members a reader does not know, so writing the object back does not drop fields
 * added by a newer version.
 */
public final class UnknownJsonFields {
    private UnknownJsonFields() {
    }

    /**
     * Returns a deep copy of every member of source whose name is not in knownKeys, in source
     * order. A null source gives an empty object.
     */
    public static JsonObject copyUnknown(JsonObject source, Set<String> knownKeys) {
        JsonObject unknown = new JsonObject();
        if (source == null) {
            return unknown;
        }
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            if (!knownKeys.contains(entry.getKey())) {
                unknown.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return unknown;
    }
}
