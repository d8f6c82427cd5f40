// Stand-in for authlib's PropertyMap: a multimap of profile properties by name, with its Gson adapter.
package com.mojang.authlib.properties;

import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

public class PropertyMap extends ForwardingMultimap<String, Property> {
    private final Multimap<String, Property> properties = LinkedHashMultimap.create();

    public PropertyMap() {
    }

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties.putAll(properties);
    }

    @Override
    protected Multimap<String, Property> delegate() {
        return properties;
    }

    /** Writes a list of {name, value[, signature]} objects; reads that list or the legacy name -> [values] object. */
    public static class Serializer implements JsonSerializer<PropertyMap>, JsonDeserializer<PropertyMap> {
        @Override
        public PropertyMap deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            PropertyMap result = new PropertyMap();
            if (json instanceof JsonObject object) {
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    if (entry.getValue() instanceof JsonArray values) {
                        for (JsonElement value : values) {
                            result.put(entry.getKey(), new Property(entry.getKey(), value.getAsString()));
                        }
                    }
                }
            } else if (json instanceof JsonArray array) {
                for (JsonElement element : array) {
                    if (element instanceof JsonObject object) {
                        String name = object.getAsJsonPrimitive("name").getAsString();
                        String value = object.getAsJsonPrimitive("value").getAsString();
                        String signature = object.has("signature") ? object.getAsJsonPrimitive("signature").getAsString() : null;
                        result.put(name, new Property(name, value, signature));
                    }
                }
            }
            return result;
        }

        @Override
        public JsonElement serialize(PropertyMap src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray result = new JsonArray();
            for (Property property : src.values()) {
                JsonObject object = new JsonObject();
                object.addProperty("name", property.name());
                object.addProperty("value", property.value());
                if (property.hasSignature()) {
                    object.addProperty("signature", property.signature());
                }
                result.add(object);
            }
            return result;
        }
    }
}
