/*
 * Part of the stand-in for the shop's backend server (see StandInServer): reading the members of
 * the JSON the app sends, whatever their form.
 */
package de.rentero.mobile.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Json {

    private Json() {
    }

    /**
     * @return the member as text, "" for none or null
     */
    static String string(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    /**
     * @return the member as object, empty for none
     */
    static JsonObject object(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * @return the member as array, created in the object for none
     */
    static JsonArray array(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonArray()) {
            element = new JsonArray();
            object.add(name, element);
        }
        return element.getAsJsonArray();
    }

    /**
     * @return a field error as the app shows it at the field with this id
     */
    static JsonObject error(String field, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("field", field);
        error.addProperty("message", message);
        return error;
    }

    /**
     * @return the handler, which answers a {@link Refused} with its status and message
     */
    static StandInServer.Handler refusable(StandInServer.Handler handler) {
        return call -> {
            try {
                return handler.handle(call);
            } catch (Refused e) {
                return StandInServer.Reply.error(e.status, e.getMessage());
            }
        };
    }

    /**
     * The answer of a request that the server refuses, with the status and message.
     */
    static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
