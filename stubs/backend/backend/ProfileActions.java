// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// ProfileActions: the caller's profile (read and update, with photo and ID-proof uploads); the
// vendor app reads its profile here too.
package backend;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

final class ProfileActions {

    private static final String USER = "user_app.php";
    private static final String VEN = "vendor_app.php";

    /** The text fields auth_update=profile may set (every field of every updateProfile* method). */
    private static final List<String> TEXT_FIELDS = List.of(
            "name", "email", "phone", "dob", "occupation", "father_name", "mother_name",
            "spouse_name", "spouse_dob", "address", "office_address", "childrens", "wedding_date",
            "door_no", "building_name", "city", "state", "office_door_no", "office_building_name",
            "office_city", "office_state", "marital_status", "childrens_18yrs");
    private static final List<String> DATE_FIELDS = List.of("dob", "spouse_dob", "wedding_date");
    /** The file parts it accepts; each sets the field of the same name to the stored file. */
    private static final List<String> FILE_FIELDS = List.of("photo", "id_proof1", "id_proof2");

    private final State state;
    private final String imageBaseUrl;

    ProfileActions(State state, String imageBaseUrl) {
        this.state = state;
        this.imageBaseUrl = imageBaseUrl;
    }

    void register(Backend b) {
        b.route(USER, "auth_get", "profile", (r, c) -> profile(c));
        b.route(USER, "auth_update", "profile", this::update);
        b.route(VEN, "auth_get", "profile", VendorActions.vendorOnly((r, c) -> profile(c)));
    }

    /**
     * data = the caller (customer or vendor) as model/User.kt: its stored fields plus wallet_balance,
     * referral_count, subscription_id ("" when none) and subscription (only when subscribed).
     * photo is an absolute URL; id_proof1/id_proof2 are the stored file names.
     */
    private JsonObject profile(State.Account a) {
        JsonObject data = new JsonObject();
        for (Map.Entry<String, Object> f : a.fields.entrySet()) {
            data.addProperty(f.getKey(), f.getValue().toString());
        }
        if (!a.get("photo").isEmpty()) data.addProperty("photo", imageBaseUrl + a.get("photo"));
        data.addProperty("subscription_id", a.get("subscription_id"));
        if (a.subscription != null) data.add("subscription", a.subscription.deepCopy());
        data.addProperty("wallet_balance", State.money(state.balance(a)));
        data.addProperty("referral_count", String.valueOf(state.referralsBy(a).size()));
        return Reply.ok("Profile", data);
    }

    /**
     * Form or multipart. Stores each text field that was sent (dates normalised to YYYY-MM-DD) and
     * each file part (photo, id_proof1, id_proof2); fields not sent are kept, never wiped.
     * name, email and phone, when sent, must be non-empty, and email and phone not another account's.
     */
    private JsonObject update(Request r, State.Account a) {
        JsonObject refused = refuseIdentity(state, r, a);
        if (refused != null) return refused;
        if (TEXT_FIELDS.stream().noneMatch(r::has) && FILE_FIELDS.stream().allMatch(f -> r.file(f) == null)) {
            return Reply.fail("Nothing to update");
        }
        for (String f : TEXT_FIELDS) {
            if (!r.has(f)) continue;
            String v = r.field(f);
            a.fields.put(f, DATE_FIELDS.contains(f) ? AccountActions.normaliseDate(v) : v);
        }
        storeFiles(state, r, a, FILE_FIELDS);
        return Reply.ok("Profile updated successfully", new JsonObject());
    }

    /**
     * The refusal of a profile update whose name, email or phone is sent empty, or whose email or
     * phone is another account's of the same kind; null when they pass.
     */
    static JsonObject refuseIdentity(State state, Request r, State.Account a) {
        for (String f : List.of("name", "email", "phone")) {
            if (r.has(f) && r.field(f).isEmpty()) return Reply.fail("Enter " + f);
        }
        if (r.has("email")) {
            State.Account other = state.byEmail(a.kind, r.field("email"));
            if (other != null && other != a) return Reply.fail("Email already registered");
        }
        if (r.has("phone")) {
            State.Account other = state.byPhone(a.kind, r.field("phone"));
            if (other != null && other != a) return Reply.fail("Mobile number already registered");
        }
        return null;
    }

    /** Stores each of these file parts that was sent, setting the field of the same name to the file. */
    static void storeFiles(State state, Request r, State.Account a, List<String> files) {
        for (String f : files) {
            Request.FilePart part = r.file(f);
            if (part != null) a.fields.put(f, state.storeUpload(part.filename, part.bytes));
        }
    }
}
