// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// CatalogueActions: the customer's view of the vendor catalogue (vendor search, a vendor's page, a
// category's services, also by vendor for the BVC coupon screen, a service's slots) and the main
// categories.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

final class CatalogueActions {

    private static final String USER = "user_app.php";
    private static final String VEN = "vendor_app.php";

    /** The service keys the app reads (AssociateDetailActivity.loaddata), all passed on as seeded. */
    private static final List<String> SERVICE_KEYS = List.of(
            "id", "vendor_id", "vendor_category_id", "sub_category_id", "title", "amount", "actual_amount",
            "short_notes", "ac", "map_link", "booking", "booking_enabled", "description", "amenities", "slides",
            "rules_regulations");

    private final State state;

    CatalogueActions(State state) {
        this.state = state;
    }

    void register(Backend b) {
        b.route(USER, "auth_get", "vendors", (r, c) -> vendors(r));
        b.route(USER, "auth_get", "vendor_details", this::vendorDetails);
        b.route(USER, "auth_get", "vendor_details1", (r, c) -> vendorCategoryDetails(r));
        b.route(USER, "auth_get", "vendor_services", (r, c) -> services(r));
        b.route(USER, "auth_get", "user_vendor_services", (r, c) -> vendorServices(r));
        b.route(USER, "auth_get", "vendor_service_slots", (r, c) -> slots(r));
        b.route(VEN, "auth_get", "categories", (r, c) -> categories());
    }

    /**
     * search (text; may be absent), type (a vendor type from get=vendor_types; "" = any) ->
     * data = [{id, name, photo (relative), overview, type, address}]. The text matches the vendor's
     * name, type or overview, or one of its category titles, ignoring case.
     */
    private JsonObject vendors(Request r) {
        String search = r.field("search").toLowerCase();
        String type = r.field("type");
        JsonArray list = new JsonArray();
        for (State.Account v : state.vendors()) {
            if (!type.isEmpty() && !v.get("type").equalsIgnoreCase(type)) continue;
            if (!search.isEmpty() && !matches(v, search)) continue;
            JsonObject item = new JsonObject();
            for (String k : List.of("id", "name", "photo", "overview", "type", "address")) item.addProperty(k, v.get(k));
            list.add(item);
        }
        return Reply.ok(list.isEmpty() ? "No associates found" : "Associates", list);
    }

    private boolean matches(State.Account v, String search) {
        for (String k : List.of("name", "type", "overview")) if (v.get(k).toLowerCase().contains(search)) return true;
        for (State.VendorCategory c : state.vendorCategoriesOf(v.id)) {
            if (c.title.toLowerCase().contains(search)) return true;
        }
        return false;
    }

    /**
     * vendor_id -> data = {id, name, photo, overview, type, email, phone, address (null when
     * unknown), video ("" when none), slides [{image}], available_coupons [coupon item],
     * offers [offer item], categories [{id, title, image, vendor_id, category_id}]}.
     * available_coupons: this vendor's coupons the caller can still use (CouponActions.item).
     */
    private JsonObject vendorDetails(Request r, State.Account caller) {
        State.Account v = state.vendor(r.field("vendor_id"));
        if (v == null) return Reply.fail("Associate not found");
        JsonObject data = new JsonObject();
        for (String k : List.of("id", "name", "photo", "overview", "type", "email", "phone", "video")) {
            data.addProperty(k, v.get(k));
        }
        if (v.get("address").isEmpty()) data.add("address", JsonNull.INSTANCE);
        else data.addProperty("address", v.get("address"));

        // The vendor's page slides are the slides of its services, in catalogue order.
        JsonArray slides = new JsonArray();
        JsonArray categories = new JsonArray();
        for (State.VendorCategory c : state.vendorCategoriesOf(v.id)) {
            categories.add(category(c));
            for (JsonObject s : state.servicesIn(c.id)) s.getAsJsonArray("slides").forEach(e -> slides.add(e.deepCopy()));
        }
        data.add("slides", slides);

        JsonArray coupons = new JsonArray();
        for (State.Coupon c : state.couponsAvailableTo(caller)) {
            if (c.vendorId.equals(v.id)) coupons.add(CouponActions.item(state, c));
        }
        data.add("available_coupons", coupons);

        JsonArray offers = new JsonArray();
        for (JsonObject o : state.approvedOffers()) {
            if (o.get("vendor_id").getAsString().equals(v.id)) offers.add(CouponActions.offerItem(state, o, caller));
        }
        data.add("offers", offers);
        data.add("categories", categories);
        return Reply.ok("Associate details", data);
    }

    /**
     * vendor_id (may be "" or "null"), vendor_category_id -> data = {categories: {id, title, image,
     * vendor_id, category_id}} (one object, not an array), plus the vendor's id and name.
     */
    private JsonObject vendorCategoryDetails(Request r) {
        State.VendorCategory c = state.vendorCategory(r.field("vendor_category_id"));
        String vendorId = r.field("vendor_id");
        boolean anyVendor = vendorId.isEmpty() || vendorId.equalsIgnoreCase("null");
        if (c == null || (!anyVendor && !c.vendorId.equals(vendorId))) return Reply.fail("Category not found");
        JsonObject data = new JsonObject();
        data.addProperty("id", c.vendorId);
        data.addProperty("name", state.vendor(c.vendorId).get("name"));
        data.add("categories", category(c));
        return Reply.ok("Category details", data);
    }

    /**
     * vendor_category_id -> data = [{id, vendor_id, vendor_category_id, sub_category_id, title,
     * amount, actual_amount, short_notes, ac, map_link, booking, booking_enabled, description,
     * amenities [{icon, title}], slides [{image}], rules_regulations [string]}].
     */
    private JsonObject services(Request r) {
        State.VendorCategory c = state.vendorCategory(r.field("vendor_category_id"));
        if (c == null) return Reply.fail("Category not found");
        return servicesOf(c);
    }

    /**
     * vendor_id (may be "" or "null" = the category's vendor), category_id (a vendor_category id,
     * as the coupon items carry it) -> data = the category's services, as vendor_services.
     */
    private JsonObject vendorServices(Request r) {
        State.VendorCategory c = state.vendorCategory(r.field("category_id"));
        String vendorId = r.field("vendor_id");
        boolean anyVendor = vendorId.isEmpty() || vendorId.equalsIgnoreCase("null");
        if (c == null || (!anyVendor && !c.vendorId.equals(vendorId))) return Reply.fail("Category not found");
        return servicesOf(c);
    }

    private JsonObject servicesOf(State.VendorCategory c) {
        JsonArray list = new JsonArray();
        for (JsonObject s : state.servicesIn(c.id)) list.add(serviceItem(s));
        return Reply.ok(list.isEmpty() ? "Coming soon" : "Services", list);
    }

    /** A service with the keys the app reads, as stored. */
    static JsonObject serviceItem(JsonObject s) {
        JsonObject item = new JsonObject();
        for (String k : SERVICE_KEYS) item.add(k, s.get(k).deepCopy());
        return item;
    }

    /**
     * service_id, service_date (yyyy-MM-dd; unpadded accepted) -> data = the service's slots that
     * day: [{id, vendor_id, room_id (= service_id), service_id, date, title, time_slot, start_at,
     * end_at, qty_total, qty_available, qty_booked, status, remarks, created_datetime}]; the qty
     * values are integer strings.
     */
    private JsonObject slots(Request r) {
        JsonObject service = state.service(r.field("service_id"));
        if (service == null) return Reply.fail("Service not found");
        String date = AccountActions.normaliseDate(r.field("service_date"));
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) return Reply.fail("Select a valid date");
        JsonArray list = new JsonArray();
        for (State.Slot s : state.slotsOf(service.get("id").getAsString(), date)) list.add(slotItem(s));
        return Reply.ok(list.isEmpty() ? "No slots available on this date" : "Slots", list);
    }

    static JsonObject slotItem(State.Slot s) {
        JsonObject item = new JsonObject();
        item.addProperty("id", s.id);
        item.addProperty("vendor_id", s.vendorId);
        item.addProperty("room_id", s.serviceId);
        item.addProperty("service_id", s.serviceId);
        item.addProperty("date", s.date);
        item.addProperty("title", s.title);
        item.addProperty("time_slot", s.startAt + " - " + s.endAt);
        item.addProperty("start_at", s.startAt);
        item.addProperty("end_at", s.endAt);
        item.addProperty("qty_total", String.valueOf(s.qtyTotal));
        item.addProperty("qty_available", String.valueOf(s.qtyAvailable()));
        item.addProperty("qty_booked", String.valueOf(s.qtyBooked));
        item.addProperty("status", s.status);
        item.addProperty("remarks", s.remarks);
        item.addProperty("created_datetime", s.createdAt);
        return item;
    }

    /** data = the main categories [{id, title}] (vendor app, "Main Service Category"). */
    private JsonObject categories() {
        JsonArray list = new JsonArray();
        for (JsonObject c : state.categories) list.add(c.deepCopy());
        return Reply.ok("Categories", list);
    }

    private static JsonObject category(State.VendorCategory c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("title", c.title);
        o.addProperty("image", c.image);
        o.addProperty("vendor_id", c.vendorId);
        o.addProperty("category_id", c.categoryId);
        return o;
    }
}
