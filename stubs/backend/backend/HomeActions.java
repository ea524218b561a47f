// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// HomeActions: the customer home: slides, the caller's bookings (with OTP and the vendor's bill),
// paying the bill from the wallet, notifications, the FCM token and support queries.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;

final class HomeActions {

    private static final String USER = "user_app.php";

    private final State state;

    HomeActions(State state) {
        this.state = state;
    }

    void register(Backend b) {
        b.route(USER, "auth_get", "app_slides", (r, c) -> slides(state, "customer"));
        b.route(USER, "auth_get", "my_bookings", (r, c) -> myBookings(c));
        b.route(USER, "auth_do", "additional_amount_paid", this::payAdditional);
        b.route(USER, "auth_get", "app_notifications", (r, c) -> notifications(c));
        b.route(USER, "auth_update", "fcm_token", this::fcmToken);
        b.route(USER, "auth_add", "support_query", this::supportQuery);
    }

    /** data = the seeded slides for this audience ("customer" | "vendor"): [{id, image (relative), title}] */
    static JsonObject slides(State state, String audience) {
        JsonArray list = new JsonArray();
        for (JsonObject s : state.slides) {
            if (!State.optString(s, "audience").equalsIgnoreCase(audience)) continue;
            JsonObject item = new JsonObject();
            for (String k : List.of("id", "image", "title")) item.addProperty(k, State.optString(s, k));
            list.add(item);
        }
        return Reply.ok(list.isEmpty() ? "No slides" : "Slides", list);
    }

    /**
     * data = the caller's bookings, newest first, as model/BookingModel.kt: [{id, service_id,
     * title (service), vendor_id, vendor_name, user_id, booked_date, booked_time, slot_id, qty,
     * amount, coupon_code, coupon_amount, created_at, status ("Requested" | "Booked" | "Ongoing" |
     * "Closed"), remarks, otp, additional_services {services [{name, price, qty, amount}],
     * amount_sub_total, amount_gst, amount_total} (zeros and [] until the vendor bills),
     * additional_amount, additional_amount_status ("NA" | "Unpaid" | "Paid")}].
     */
    private JsonObject myBookings(State.Account a) {
        JsonArray list = new JsonArray();
        List<State.Booking> all = state.bookings;
        for (int i = all.size() - 1; i >= 0; i--) {
            State.Booking b = all.get(i);
            if (b.account != a) continue;
            JsonObject service = state.service(b.serviceId);
            State.Account vendor = state.vendor(b.vendorId);
            JsonObject o = new JsonObject();
            o.addProperty("id", b.id);
            o.addProperty("service_id", b.serviceId);
            o.addProperty("title", service == null ? "" : service.get("title").getAsString());
            o.addProperty("vendor_id", b.vendorId);
            o.addProperty("vendor_name", vendor == null ? "" : vendor.get("name"));
            o.addProperty("user_id", a.id);
            o.addProperty("booked_date", b.slot.date);
            o.addProperty("booked_time", b.slot.startAt);
            o.addProperty("slot_id", b.slot.id);
            o.addProperty("qty", String.valueOf(b.qty));
            o.addProperty("amount", State.money(b.amount));
            o.addProperty("coupon_code", b.couponCode);
            o.addProperty("coupon_amount", State.money(b.couponAmount));
            o.addProperty("created_at", b.createdAt);
            o.addProperty("status", b.status);
            o.addProperty("remarks", b.remarks);
            o.addProperty("otp", b.otp);
            o.add("additional_services", b.additionalServices != null ? b.additionalServices.deepCopy() : noBill());
            o.addProperty("additional_amount", State.money(b.additionalAmount));
            o.addProperty("additional_amount_status", b.additionalStatus);
            list.add(o);
        }
        return Reply.ok(list.isEmpty() ? "No bookings yet" : "My bookings", list);
    }

    private static JsonObject noBill() {
        JsonObject o = new JsonObject();
        o.add("services", new JsonArray());
        o.addProperty("amount_sub_total", "0.00");
        o.addProperty("amount_gst", "0.00");
        o.addProperty("amount_total", "0.00");
        return o;
    }

    /**
     * booking_id (the caller's closed booking with an unpaid bill) -> debits additional_amount from
     * the wallet ("Additional Amount"; refused when short), credits it to the vendor ("Additional
     * Amount") and marks the bill "Paid"; both are notified.
     * data = {booking_id, additional_amount, additional_amount_status, wallet_balance}
     */
    private JsonObject payAdditional(Request r, State.Account a) {
        State.Booking b = state.booking(r.field("booking_id"));
        if (b == null || b.account != a) return Reply.fail("Booking not found");
        if (b.additionalStatus.equals("Paid")) return Reply.fail("The additional amount is already paid");
        if (!b.additionalStatus.equals("Unpaid") || b.additionalAmount.signum() <= 0) {
            return Reply.fail("There is no additional amount to pay for this booking");
        }
        if (state.balance(a).compareTo(b.additionalAmount) < 0) return Reply.fail("Insufficient wallet balance");

        State.Account vendor = state.vendor(b.vendorId);
        state.debit(a, b.additionalAmount, "Additional Amount");
        if (vendor != null) state.credit(vendor, b.additionalAmount, "Additional Amount", "");
        b.additionalStatus = "Paid";
        String amount = State.money(b.additionalAmount);
        state.notify(a, "bill_paid", "amount", amount, "vendor", vendor == null ? "" : vendor.get("name"),
                "booking_id", b.id);
        state.notify(vendor, "bill_received", "amount", amount, "customer", a.get("name"), "booking_id", b.id);

        JsonObject data = new JsonObject();
        data.addProperty("booking_id", b.id);
        data.addProperty("additional_amount", amount);
        data.addProperty("additional_amount_status", b.additionalStatus);
        data.addProperty("wallet_balance", State.money(state.balance(a)));
        return Reply.ok("Rs " + amount + " paid", data);
    }

    /**
     * data = the caller's notifications (customer or vendor token), newest first:
     * [{id, title, description, created_at}]. Events (top-ups, bookings and their progress,
     * bills, coupon purchases and redemptions, subscriptions, withdrawals, offer requests,
     * support queries) add them.
     */
    private JsonObject notifications(State.Account a) {
        JsonArray list = new JsonArray();
        List<State.Notification> mine = state.notificationsOf(a);
        for (int i = mine.size() - 1; i >= 0; i--) {
            State.Notification n = mine.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("title", n.title);
            o.addProperty("description", n.description);
            o.addProperty("created_at", n.createdAt);
            list.add(o);
        }
        return Reply.ok(list.isEmpty() ? "No notifications yet" : "Notifications", list);
    }

    /** fcm_token (required) -> kept on the caller's account (never shown). data {} */
    private JsonObject fcmToken(Request r, State.Account a) {
        String token = r.field("fcm_token");
        if (token.isEmpty()) return Reply.fail("Enter fcm_token");
        a.fcmToken = token;
        return Reply.ok("Token saved", new JsonObject());
    }

    /**
     * name, phone, email (each defaults to the caller's own when blank), message (required) ->
     * records a support query and notifies the caller. data = {id}
     */
    private JsonObject supportQuery(Request r, State.Account a) {
        String message = r.field("message");
        if (message.isEmpty()) return Reply.fail("Enter your message");
        JsonObject q = new JsonObject();
        String id = state.nextSupportId();
        q.addProperty("id", id);
        q.addProperty("from", a.kind);
        q.addProperty("account_id", a.id);
        for (String k : List.of("name", "phone", "email")) {
            String v = r.field(k);
            q.addProperty(k, v.isEmpty() ? a.get(k) : v);
        }
        q.addProperty("message", message);
        q.addProperty("created_at", State.now());
        state.supportQueries.add(q);
        state.notify(a, "support_query", "id", id);
        return Reply.ok("Thank you. We will get back to you soon.", Reply.data("id", id));
    }
}
