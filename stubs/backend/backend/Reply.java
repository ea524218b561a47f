// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// Reply: builds the JSON envelope {"status", "message", "data"} that every action answers with.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Reply {
    private Reply() {}

    static JsonObject ok(String message, JsonElement data) {
        return envelope("success", message, data);
    }

    /** A logical failure: still HTTP 200; the app toasts the message. */
    static JsonObject fail(String message) {
        return envelope("error", message, new JsonObject());
    }

    /** Missing or unknown token on an auth_* action; the app logs out. */
    static JsonObject authRequired() {
        return envelope("auth_required", "Please login again", new JsonObject());
    }

    /** A data object with one string value, e.g. {"auth_token": "..."}. */
    static JsonObject data(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    static JsonObject envelope(String status, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.add("data", data == null ? new JsonObject() : data);
        return o;
    }
}
