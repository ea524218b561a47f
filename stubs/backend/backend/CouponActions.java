// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// CouponActions: offers (lists and claims) and the customer's coupon lists (available, own, redeemed).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

final class CouponActions {

    private static final String USER = "user_app.php";

    private final State state;

    CouponActions(State state) {
        this.state = state;
    }

    void register(Backend b) {
        b.route(USER, "auth_get", "vendor_offers", (r, c) -> offers(c, false));
        b.route(USER, "auth_get", "general_offers", (r, c) -> offers(c, true));
        b.route(USER, "auth_do", "claim_offer", this::claim);
        b.route(USER, "auth_get", "available_coupons", this::available);
        b.route(USER, "auth_get", "bvc_available_coupons", this::own);
        b.route(USER, "auth_get", "bvc_available_coupons1", this::own);
        b.route(USER, "auth_get", "redeemed_coupons", (r, c) -> redeemed(c));
    }

    /**
     * A coupon as the lists show it: {id, code, title, description, image, vendor_id, name (vendor
     * name), category_id (vendor_category id), category_name, service_id ("" = any), plan_id,
     * amount (the discount), starts_on, ends_on, kind ("vendor" | "offer")}.
     */
    static JsonObject item(State state, State.Coupon c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("code", c.code);
        o.addProperty("title", c.title);
        o.addProperty("description", c.description);
        o.addProperty("image", c.image);
        o.addProperty("vendor_id", c.vendorId);
        State.Account v = state.vendor(c.vendorId);
        o.addProperty("name", v == null ? "" : v.get("name"));
        o.addProperty("category_id", c.categoryId);
        State.VendorCategory vc = state.vendorCategory(c.categoryId);
        o.addProperty("category_name", vc == null ? "" : vc.title);
        o.addProperty("service_id", c.serviceId);
        o.addProperty("plan_id", c.planId);
        o.addProperty("amount", State.money(c.amount));
        o.addProperty("starts_on", c.startsOn.toString());
        o.addProperty("ends_on", c.endsOn.toString());
        o.addProperty("kind", c.kind);
        return o;
    }

    /**
     * An offer as the lists show it: {id, vendor_id, name (vendor name), category_id, title,
     * description (HTML), image, is_general, claimed ("Yes" once the caller claimed it)}.
     */
    static JsonObject offerItem(State state, JsonObject offer, State.Account caller) {
        JsonObject o = new JsonObject();
        String id = offer.get("id").getAsString();
        o.addProperty("id", id);
        o.addProperty("vendor_id", offer.get("vendor_id").getAsString());
        State.Account v = state.vendor(offer.get("vendor_id").getAsString());
        o.addProperty("name", v == null ? "" : v.get("name"));
        o.addProperty("category_id", State.optString(offer, "category_id"));
        for (String k : List.of("title", "description", "image")) o.addProperty(k, State.optString(offer, k));
        o.addProperty("is_general", State.optString(offer, "is_general").equalsIgnoreCase("Yes") ? "Yes" : "No");
        o.addProperty("claimed", state.offerClaim(caller, id) != null ? "Yes" : "No");
        return o;
    }

    /** data = the approved offers of all vendors (generalOnly: only those with is_general "Yes"). */
    private JsonObject offers(State.Account caller, boolean generalOnly) {
        JsonArray list = new JsonArray();
        for (JsonObject o : state.approvedOffers()) {
            if (generalOnly && !State.optString(o, "is_general").equalsIgnoreCase("Yes")) continue;
            list.add(offerItem(state, o, caller));
        }
        return Reply.ok(list.isEmpty() ? "No offers yet" : "Offers", list);
    }

    /**
     * offer_id -> records the caller's claim (once per offer). An offer with a coupon_amount issues
     * the caller a coupon of that value at the offer's vendor_category, valid coupon_valid_days
     * days; it then shows in available_coupons of vendor_details and in bvc_available_coupons.
     * data = {offer_id, coupon (coupon item; only when one was issued)}
     */
    private JsonObject claim(Request r, State.Account a) {
        JsonObject offer = state.offer(r.field("offer_id"));
        if (offer == null || !State.optString(offer, "status").equalsIgnoreCase("approved")) {
            return Reply.fail("Offer not found");
        }
        String offerId = offer.get("id").getAsString();
        if (state.offerClaim(a, offerId) != null) return Reply.fail("You have already claimed this offer");

        State.Coupon coupon = null;
        String value = State.optString(offer, "coupon_amount");
        if (!value.isEmpty() && new BigDecimal(value).signum() > 0) {
            LocalDate today = LocalDate.now();
            String days = State.optString(offer, "coupon_valid_days");
            coupon = state.addCoupon(state.newCouponCode("CLM"), offer.get("title").getAsString(),
                    "Claimed offer: " + offer.get("title").getAsString(), offer.get("image").getAsString(),
                    offer.get("vendor_id").getAsString(), State.optString(offer, "category_id"), "", "",
                    new BigDecimal(value), today, today.plusDays(days.isEmpty() ? 30 : Long.parseLong(days)), a, "offer");
        }
        state.offerClaims.add(new State.OfferClaim(a, offerId, coupon));

        JsonObject data = new JsonObject();
        data.addProperty("offer_id", offerId);
        if (coupon != null) data.add("coupon", item(state, coupon));
        return Reply.ok(coupon == null ? "Offer claimed"
                : "Offer claimed. Coupon " + coupon.code + " added to your coupons", data);
    }

    /**
     * vendor_type (optional; "" or "null" = all) -> data = the open coupons (not issued to one
     * account) the caller can still use [coupon item]. vendor_type matches the coupon's
     * vendor_category title (what the app sends) or its vendor's type, ignoring case.
     */
    private JsonObject available(Request r, State.Account a) {
        String type = filter(r.field("vendor_type"));
        JsonArray list = new JsonArray();
        for (State.Coupon c : state.couponsAvailableTo(a)) {
            if (c.owner != null) continue;
            if (!type.isEmpty()) {
                State.VendorCategory vc = state.vendorCategory(c.categoryId);
                State.Account v = state.vendor(c.vendorId);
                boolean hit = (vc != null && vc.title.equalsIgnoreCase(type))
                        || (v != null && v.get("type").equalsIgnoreCase(type));
                if (!hit) continue;
            }
            list.add(item(state, c));
        }
        return Reply.ok(list.isEmpty() ? "No coupons available" : "Available coupons", list);
    }

    /**
     * vendor_id, vendor_category_id (each optional; "" or "null" = any) -> data = the coupons issued
     * to the caller (claimed offers) that it can still use [coupon item]. bvc_available_coupons
     * and bvc_available_coupons1 (the "all" variant, sent with "null"s) answer alike.
     */
    private JsonObject own(Request r, State.Account a) {
        String vendorId = filter(r.field("vendor_id"));
        String categoryId = filter(r.field("vendor_category_id"));
        JsonArray list = new JsonArray();
        for (State.Coupon c : state.couponsAvailableTo(a)) {
            if (c.owner != a) continue;
            if (!vendorId.isEmpty() && !c.vendorId.equals(vendorId)) continue;
            if (!categoryId.isEmpty() && !c.categoryId.equals(categoryId)) continue;
            list.add(item(state, c));
        }
        return Reply.ok(list.isEmpty() ? "No coupons available" : "Your coupons", list);
    }

    /**
     * data = the caller's used coupons, newest first: [coupon item + {redeemed_at, discount
     * (applied), service_id (the service it was used on), slot_id, qty, booking_id ("" while the
     * booking is still to come), status ("Used": on a booking or redeemed by the vendor at the
     * counter | "Redeemed": waiting for its booking)}].
     */
    private JsonObject redeemed(State.Account a) {
        JsonArray list = new JsonArray();
        List<State.Redemption> used = state.redemptionsBy(a);
        for (int i = used.size() - 1; i >= 0; i--) {
            State.Redemption rd = used.get(i);
            JsonObject o = item(state, rd.coupon);
            o.addProperty("redeemed_at", rd.redeemedAt);
            o.addProperty("discount", State.money(rd.discount));
            o.addProperty("service_id", rd.serviceId);
            o.addProperty("slot_id", rd.slotId);
            o.addProperty("qty", String.valueOf(rd.qty));
            o.addProperty("booking_id", rd.booking == null ? "" : rd.booking.id);
            o.addProperty("status", rd.booking == null && rd.redeemedBy == null ? "Redeemed" : "Used");
            list.add(o);
        }
        return Reply.ok(list.isEmpty() ? "No redeemed coupons" : "Redeemed coupons", list);
    }

    /** A list filter as sent: "" when blank or the literal "null" the app sends for a missing extra. */
    private static String filter(String v) {
        return v.equalsIgnoreCase("null") ? "" : v;
    }
}
