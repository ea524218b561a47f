// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// ContentActions: seeded content lists (our_brands).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class ContentActions {

    private static final String USER = "user_app.php";

    private final State state;

    ContentActions(State state) {
        this.state = state;
    }

    void register(Backend b) {
        // The verb is "get": no token needed (the app sends one anyway).
        b.route(USER, "get", "our_brands", (r, c) -> brands());
    }

    /** data = [{image (relative to IMAGE_BASE_URL), title (may be null)}] */
    private JsonObject brands() {
        JsonArray list = new JsonArray();
        for (JsonObject brand : state.brands) list.add(brand.deepCopy());
        return Reply.ok("Our brands", list);
    }
}
