// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// AddonCouponActions: add-on coupons for plan holders (BVC's and vendors'), bought from the wallet,
// and the caller's bought coupons.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

final class AddonCouponActions {

    private static final String USER = "user_app.php";

    private final State state;

    AddonCouponActions(State state) {
        this.state = state;
    }

    void register(Backend b) {
        b.route(USER, "auth_get", "bvc_coupon_list", (r, c) -> forSale(r, c, "bvc"));
        b.route(USER, "auth_get", "vendor_coupon_list", (r, c) -> forSale(r, c, "addon"));
        b.route(USER, "auth_get", "buynow_additional_coupon", this::buy);
        b.route(USER, "auth_get", "user_coupon", this::bought);
    }

    /**
     * subscription_id (the caller's plan_id; "" or "null" = the caller's own plan) -> data = the
     * current add-on coupons of this kind ("bvc": bvc_coupon_list, "addon": vendor_coupon_list)
     * for that plan (or for any plan) that the caller has not bought yet:
     * [coupon item (CouponActions.item) + {additional_amount (the price)}].
     */
    private JsonObject forSale(Request r, State.Account a, String kind) {
        String planId = planId(r, a);
        JsonArray list = new JsonArray();
        for (State.Coupon c : state.coupons) {
            if (!c.kind.equals(kind) || !c.current() || state.purchasedCopy(a, c) != null) continue;
            if (!c.planId.isEmpty() && !c.planId.equals(planId)) continue;
            list.add(saleItem(c));
        }
        return Reply.ok(list.isEmpty() ? "No coupons available" : "Additional coupons", list);
    }

    /**
     * coupon_id (an add-on coupon's id), subscription_id (accepted; the caller's own plan is what
     * counts), user_id (when sent, the caller's id) -> debits additional_amount from the wallet
     * ("Additional Coupon"; refused when short) and issues the caller its own copy of the coupon
     * with a fresh code (kind "purchase"), valid until the add-on coupon ends. The caller may then
     * use the copy's code, or the add-on coupon's code (which then names its copy), at booking.
     * Only plan holders buy; each add-on coupon can be bought once; one limited to a plan needs
     * that plan.
     * data = {coupon_id, code, source_code, title, amount, additional_amount, vendor_id,
     * category_id, ends_on, wallet_balance}
     */
    private JsonObject buy(Request r, State.Account a) {
        State.Coupon c = couponById(r.field("coupon_id"));
        if (c == null || !c.forSale()) return Reply.fail("Coupon not found");
        String userId = r.field("user_id");
        if (!userId.isEmpty() && !userId.equalsIgnoreCase("null") && !userId.equals(a.id)) {
            return Reply.fail("Invalid user");
        }
        if (!c.current()) return Reply.fail("This coupon is not available now");
        if (a.subscription == null) return Reply.fail("Subscribe to a plan first");
        if (!c.planId.isEmpty() && !c.planId.equals(ownPlanId(a))) {
            JsonObject plan = state.plan(c.planId);
            return Reply.fail("This coupon is only for members of the "
                    + (plan == null ? "another" : plan.get("title").getAsString()) + " plan");
        }
        if (state.purchasedCopy(a, c) != null) return Reply.fail("You have already bought this coupon");
        BigDecimal price = c.additionalAmount;
        if (state.balance(a).compareTo(price) < 0) return Reply.fail("Insufficient wallet balance");

        if (price.signum() > 0) state.debit(a, price, "Additional Coupon");
        State.Coupon copy = state.addCoupon(state.newCouponCode("BUY"), c.title, c.description, c.image, c.vendorId,
                c.categoryId, c.serviceId, "", c.amount, LocalDate.now(), c.endsOn, a, "purchase");
        copy.source = c;
        copy.additionalAmount = price;
        state.notify(a, "coupon_bought", "title", c.title, "price", State.money(price), "code", copy.code);

        JsonObject data = new JsonObject();
        data.addProperty("coupon_id", copy.id);
        data.addProperty("code", copy.code);
        data.addProperty("source_code", c.code);
        data.addProperty("title", copy.title);
        data.addProperty("amount", State.money(copy.amount));
        data.addProperty("additional_amount", State.money(price));
        data.addProperty("vendor_id", copy.vendorId);
        data.addProperty("category_id", copy.categoryId);
        data.addProperty("ends_on", copy.endsOn.toString());
        data.addProperty("wallet_balance", State.money(state.balance(a)));
        return Reply.ok("Coupon " + copy.code + " purchased", data);
    }

    /**
     * subscription_id (optional; "" or "null" = any) -> data = the add-on coupons the caller
     * bought, newest first: [coupon item of its copy + {additional_amount (price paid),
     * source_code, purchased_at, status ("Available" | "Used" | "Expired")}]. With a plan id, only
     * those bought from coupons for that plan or for any plan.
     */
    private JsonObject bought(Request r, State.Account a) {
        String planId = filter(r.field("subscription_id"));
        JsonArray list = new JsonArray();
        List<State.Coupon> all = state.coupons;
        for (int i = all.size() - 1; i >= 0; i--) {
            State.Coupon c = all.get(i);
            if (c.owner != a || !c.kind.equals("purchase")) continue;
            if (!planId.isEmpty() && !c.source.planId.isEmpty() && !c.source.planId.equals(planId)) continue;
            JsonObject o = CouponActions.item(state, c);
            o.addProperty("additional_amount", State.money(c.additionalAmount));
            o.addProperty("source_code", c.source.code);
            o.addProperty("purchased_at", c.createdAt);
            String status = state.redemption(a, c) != null ? "Used" : c.current() ? "Available" : "Expired";
            o.addProperty("status", status);
            list.add(o);
        }
        return Reply.ok(list.isEmpty() ? "No coupons bought yet" : "Your coupons", list);
    }

    private JsonObject saleItem(State.Coupon c) {
        JsonObject o = CouponActions.item(state, c);
        o.addProperty("additional_amount", State.money(c.additionalAmount));
        return o;
    }

    private State.Coupon couponById(String id) {
        for (State.Coupon c : state.coupons) if (c.id.equals(id)) return c;
        return null;
    }

    /** The plan id sent as subscription_id, else the caller's own ("" when it has none). */
    private String planId(Request r, State.Account a) {
        String sent = filter(r.field("subscription_id"));
        return sent.isEmpty() ? ownPlanId(a) : sent;
    }

    private static String ownPlanId(State.Account a) {
        return a.subscription == null ? "" : a.subscription.get("plan_id").getAsString();
    }

    /** "" for a blank value or the literal "null" the app sends for a missing one. */
    private static String filter(String v) {
        return v.equalsIgnoreCase("null") ? "" : v;
    }
}
