// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// VendorActions: the vendor home: profile update (with bank details and uploads), the
// dashboard summary, the day's bookings with start (OTP) and completion (bill), the wallet ledger
// and withdrawals, slides and the vendor plans.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VendorActions {

    private static final String VEN = "vendor_app.php";

    /** The text parts auth_update=profile stores, and the VendorUser field each one is stored under. */
    private static final Map<String, String> TEXT_FIELDS = new LinkedHashMap<>();
    static {
        for (String f : List.of("name", "email", "phone", "lat", "lan", "address", "auth_sign", "contact_person",
                "alter_phone", "gst", "gst_exept", "weblink", "bank_name", "bank_account_name",
                "bank_account_number", "bank_ifsc")) {
            TEXT_FIELDS.put(f, f);
        }
        TEXT_FIELDS.put("merchant_name", "brand_name");
        TEXT_FIELDS.put("account_type", "bank_account_type");
    }
    /** The file parts it accepts; each sets the VendorUser field of the same name to the stored file. */
    private static final List<String> FILE_FIELDS =
            List.of("photo", "pan_copy", "aadhaar_copy", "bank_passbook_copy", "id_proof1", "id_proof2");

    private final State state;

    VendorActions(State state) {
        this.state = state;
    }

    void register(Backend b) {
        b.route(VEN, "auth_update", "profile", vendorOnly(this::update));
        b.route(VEN, "auth_get", "summary_dashboard", vendorOnly((r, c) -> summary(c)));
        b.route(VEN, "auth_get", "bookings", vendorOnly(this::bookings));
        b.route(VEN, "auth_do", "start_service", vendorOnly(this::startService));
        b.route(VEN, "auth_do", "complete_service", vendorOnly(this::completeService));
        b.route(VEN, "auth_get", "txns", vendorOnly((r, c) -> WalletActions.txns(c)));
        b.route(VEN, "auth_do", "withdraw", vendorOnly(this::withdraw));
        b.route(VEN, "auth_get", "app_slides", vendorOnly((r, c) -> HomeActions.slides(state, "vendor")));
        b.route(VEN, "auth_get", "subscription_plans", vendorOnly((r, c) -> PlanActions.plans(state.vendorPlans)));
        b.route(VEN, "auth_do", "subscribe_to_plan", vendorOnly(this::subscribe));
    }

    /** vendor_app.php answers auth_required to a token that is not a vendor's. */
    static Backend.Action vendorOnly(Backend.Action action) {
        return (r, c) -> c.kind.equals(State.VENDOR) ? action.run(r, c) : Reply.authRequired();
    }

    /**
     * Form (name, email, phone) or multipart (lat, lan, merchant_name, address, auth_sign,
     * contact_person, alter_phone, gst, gst_exept, weblink, bank_name, bank_account_name,
     * account_type, bank_account_number, bank_ifsc, password, name, email, phone, and file parts
     * photo, pan_copy, aadhaar_copy, bank_passbook_copy, id_proof1, id_proof2). Stored under the
     * VendorUser names: merchant_name as brand_name, account_type as bank_account_type. A part
     * sent empty clears its field (name, email and phone cannot be emptied); a part not sent is
     * kept; an empty password keeps the old one. bank_account_number must be 6-20 digits.
     * email and phone must not be another vendor's. data {}
     */
    private JsonObject update(Request r, State.Account a) {
        JsonObject refused = ProfileActions.refuseIdentity(state, r, a);
        if (refused != null) return refused;
        String account = r.field("bank_account_number").replace(" ", "");
        if (!account.isEmpty() && !account.matches("\\d{6,20}")) return Reply.fail("Enter a valid bank account number");
        boolean anything = r.has("password") || TEXT_FIELDS.keySet().stream().anyMatch(r::has)
                || FILE_FIELDS.stream().anyMatch(f -> r.file(f) != null);
        if (!anything) return Reply.fail("Nothing to update");

        for (Map.Entry<String, String> f : TEXT_FIELDS.entrySet()) {
            if (!r.has(f.getKey())) continue;
            String v = f.getKey().equals("bank_account_number") ? account
                    : f.getKey().equals("bank_ifsc") ? r.field(f.getKey()).toUpperCase() : r.field(f.getKey());
            if (v.isEmpty()) a.fields.remove(f.getValue());
            else a.fields.put(f.getValue(), v);
        }
        if (!r.raw("password").trim().isEmpty()) a.password = r.raw("password");
        ProfileActions.storeFiles(state, r, a, FILE_FIELDS);
        return Reply.ok("Profile updated successfully", new JsonObject());
    }

    /**
     * data = {wallet_balance, coupons {total, used, pending}, referrals {total, paid, unpaid}}.
     * coupons: used = this vendor's coupons used at a booking or redeemed at the counter;
     * pending = coupons of this vendor issued to a customer (claimed or bought) and still usable;
     * total = used + pending. referrals as in the customer summary.
     */
    private JsonObject summary(State.Account v) {
        JsonObject data = new JsonObject();
        data.addProperty("wallet_balance", State.money(state.balance(v)));
        int used = 0, pending = 0;
        for (State.Redemption rd : state.redemptions) {
            if (rd.coupon.vendorId.equals(v.id) && (rd.booking != null || rd.redeemedBy != null)) used++;
        }
        for (State.Coupon c : state.coupons) {
            if (c.vendorId.equals(v.id) && c.owner != null && c.current() && state.redemption(c.owner, c) == null) pending++;
        }
        JsonObject coupons = new JsonObject();
        coupons.addProperty("total", String.valueOf(used + pending));
        coupons.addProperty("used", String.valueOf(used));
        coupons.addProperty("pending", String.valueOf(pending));
        data.add("coupons", coupons);
        data.add("referrals", WalletActions.referrals(state, v));
        return Reply.ok("Dashboard", data);
    }

    /** A booking as the vendor sees it (never its otp). */
    static JsonObject bookingItem(State state, State.Booking b) {
        JsonObject service = state.service(b.serviceId);
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("user_id", b.account.id);
        o.addProperty("name", b.account.get("name"));
        o.addProperty("user", b.account.get("name"));
        o.addProperty("phone", b.account.get("phone"));
        o.addProperty("service_id", b.serviceId);
        o.addProperty("service", service == null ? "" : service.get("title").getAsString());
        o.addProperty("slot_id", b.slot.id);
        o.addProperty("date", b.slot.date);
        o.addProperty("time", b.slot.title);
        o.addProperty("start_at", b.slot.date + " " + b.slot.startAt);
        o.addProperty("qty", String.valueOf(b.qty));
        o.addProperty("amount", State.money(b.amount));
        o.addProperty("coupon_code", b.couponCode);
        o.addProperty("status", b.status);
        o.addProperty("remarks", b.remarks);
        o.addProperty("additional_amount", State.money(b.additionalAmount));
        o.addProperty("additional_amount_status", b.additionalStatus);
        o.addProperty("created_at", b.createdAt);
        return o;
    }

    /**
     * booked_date (yyyy-MM-dd; unpadded accepted; "" = every day) -> data = the customers'
     * bookings of this vendor's services on that date that it has accepted (status "Booked",
     * "Ongoing" or "Closed"; requests are in services_requests), by time: [{id, user_id, name,
     * user, phone, service_id, service, slot_id, date, time, start_at ("date HH:MM"), qty, amount,
     * coupon_code, status, remarks, additional_amount, additional_amount_status, created_at}].
     * The otp is never shown.
     */
    private JsonObject bookings(Request r, State.Account v) {
        String date = AccountActions.normaliseDate(r.field("booked_date"));
        if (!date.isEmpty() && !date.matches("\\d{4}-\\d{2}-\\d{2}")) return Reply.fail("Select a valid date");
        List<State.Booking> mine = new java.util.ArrayList<>();
        for (State.Booking b : state.bookings) {
            if (!b.vendorId.equals(v.id) || b.status.equals("Requested")) continue;
            if (!date.isEmpty() && !b.slot.date.equals(date)) continue;
            mine.add(b);
        }
        mine.sort((x, y) -> (x.slot.date + x.slot.startAt).compareTo(y.slot.date + y.slot.startAt));
        JsonArray list = new JsonArray();
        for (State.Booking b : mine) list.add(bookingItem(state, b));
        return Reply.ok(list.isEmpty() ? "No bookings" : "Bookings", list);
    }

    /** This vendor's booking named by booking_id, or null. */
    private State.Booking ownBooking(Request r, State.Account v) {
        State.Booking b = state.booking(r.field("booking_id"));
        return b == null || !b.vendorId.equals(v.id) ? null : b;
    }

    /**
     * booking_id, otp (the customer's booking OTP) -> a "Booked" booking becomes "Ongoing"; a wrong
     * OTP is refused. The customer is notified. data = {booking_id, status}
     */
    private JsonObject startService(Request r, State.Account v) {
        State.Booking b = ownBooking(r, v);
        if (b == null) return Reply.fail("Booking not found");
        switch (b.status) {
            case "Requested": return Reply.fail("Accept the booking request first");
            case "Ongoing": return Reply.fail("This service has already started");
            case "Closed": return Reply.fail("This booking is closed");
            default: break;
        }
        String otp = r.field("otp");
        if (otp.isEmpty()) return Reply.fail("Enter the OTP");
        if (!otp.equals(b.otp)) return Reply.fail("Invalid OTP");
        b.status = "Ongoing";
        state.notify(b.account, "service_started", "vendor", v.get("name"), "service", serviceTitle(b),
                "booking_id", b.id);
        return Reply.ok("Service started", statusData(b));
    }

    /**
     * booking_id, additional_services (JSON text of {services [{name, price, qty, amount}],
     * amount_sub_total, amount_gst, amount_total}; optional: absent or "" = no bill; missing totals
     * are computed, GST 18%), additional_amount (optional; default amount_total, else 0),
     * remarks -> an "Ongoing" booking becomes "Closed" with the bill stored (the customer's
     * my_bookings shows it; additional_amount_status "Unpaid" when above 0, else "NA"). The
     * booking's amount is credited to the vendor ("Booking Payment"). The customer is notified.
     * data = {booking_id, status, additional_amount, additional_amount_status}
     */
    private JsonObject completeService(Request r, State.Account v) {
        State.Booking b = ownBooking(r, v);
        if (b == null) return Reply.fail("Booking not found");
        switch (b.status) {
            case "Requested": return Reply.fail("Accept the booking request first");
            case "Booked": return Reply.fail("Start the service first");
            case "Closed": return Reply.fail("This booking is already closed");
            default: break;
        }
        JsonObject bill = null;
        String text = r.field("additional_services");
        if (!text.isEmpty() && !text.equalsIgnoreCase("null")) {
            bill = bill(text);
            if (bill == null) return Reply.fail("Invalid additional services");
        }
        BigDecimal extra;
        String sent = r.field("additional_amount");
        if (sent.isEmpty() || sent.equalsIgnoreCase("null")) {
            extra = bill == null ? BigDecimal.ZERO : new BigDecimal(bill.get("amount_total").getAsString());
        } else {
            extra = decimal(sent);
            if (extra == null || extra.signum() < 0) return Reply.fail("Enter a valid additional amount");
        }
        extra = extra.setScale(2, RoundingMode.HALF_UP);

        b.status = "Closed";
        b.additionalServices = bill;
        b.additionalAmount = extra;
        b.additionalStatus = extra.signum() > 0 ? "Unpaid" : "NA";
        b.remarks = r.field("remarks");
        if (b.amount.signum() > 0) {
            state.credit(v, b.amount, "Booking Payment", "");
            state.notify(v, "booking_payment", "amount", State.money(b.amount), "booking_id", b.id,
                    "service", serviceTitle(b));
        }
        state.notify(b.account, "service_completed", "vendor", v.get("name"), "service", serviceTitle(b),
                "booking_id", b.id, "additional_amount", State.money(extra));
        JsonObject data = statusData(b);
        data.addProperty("additional_amount", State.money(extra));
        data.addProperty("additional_amount_status", b.additionalStatus);
        return Reply.ok("Service completed", data);
    }

    /**
     * The bill as sent, with its totals filled in when missing or blank: amount_sub_total = the sum
     * of services' amount (else price * qty), amount_gst = 18% of it, amount_total = both. null
     * when the text is not such an object.
     */
    private static JsonObject bill(String text) {
        JsonObject bill;
        try {
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) return null;
            bill = e.getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        JsonElement services = bill.get("services");
        if (services == null || services.isJsonNull()) {
            services = new JsonArray();
            bill.add("services", services);
        }
        if (!services.isJsonArray()) return null;
        BigDecimal sub = BigDecimal.ZERO;
        for (JsonElement e : services.getAsJsonArray()) {
            if (!e.isJsonObject()) return null;
            JsonObject s = e.getAsJsonObject();
            BigDecimal amount = decimal(State.optString(s, "amount"));
            if (amount == null) {
                BigDecimal price = decimal(State.optString(s, "price")), qty = decimal(State.optString(s, "qty"));
                amount = price == null || qty == null ? null : price.multiply(qty);
            }
            if (amount == null || amount.signum() < 0) return null;
            sub = sub.add(amount);
        }
        BigDecimal subTotal = total(bill, "amount_sub_total", sub);
        if (subTotal == null) return null;
        BigDecimal gst = total(bill, "amount_gst", subTotal.multiply(new BigDecimal("0.18")));
        if (gst == null) return null;
        return total(bill, "amount_total", subTotal.add(gst)) == null ? null : bill;
    }

    /** The bill's value of key (set to the computed one, as money, when missing or blank), or null if invalid. */
    private static BigDecimal total(JsonObject bill, String key, BigDecimal computed) {
        String v = State.optString(bill, key);
        if (v.isEmpty()) {
            bill.addProperty(key, State.money(computed));
            return computed;
        }
        BigDecimal d = decimal(v);
        return d == null || d.signum() < 0 ? null : d;
    }

    private static BigDecimal decimal(String s) {
        try {
            return s.isEmpty() ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String serviceTitle(State.Booking b) {
        JsonObject s = state.service(b.serviceId);
        return s == null ? "" : s.get("title").getAsString();
    }

    private static JsonObject statusData(State.Booking b) {
        JsonObject data = new JsonObject();
        data.addProperty("booking_id", b.id);
        data.addProperty("status", b.status);
        return data;
    }

    /**
     * amount (> 0) -> needs a bank_account_number on the profile and the balance; debits the
     * wallet ("Withdrawal") and notifies the vendor. data = {amount, wallet_balance}
     */
    private JsonObject withdraw(Request r, State.Account v) {
        BigDecimal amount = WalletActions.positiveAmount(r.field("amount"));
        if (amount == null) return Reply.fail("Enter a valid amount");
        String account = v.get("bank_account_number");
        if (account.isEmpty()) return Reply.fail("Add your bank account in your profile to withdraw");
        if (state.balance(v).compareTo(amount) < 0) return Reply.fail("Insufficient wallet balance");
        state.debit(v, amount, "Withdrawal");
        state.notify(v, "withdrawal", "amount", State.money(amount),
                "account", account.substring(Math.max(0, account.length() - 4)));
        JsonObject data = new JsonObject();
        data.addProperty("amount", State.money(amount));
        data.addProperty("wallet_balance", State.money(state.balance(v)));
        return Reply.ok("Withdrawal of Rs " + State.money(amount) + " requested", data);
    }

    /**
     * plan_id (a vendor plan), referral_code (optional; "" = none) -> the vendor app pays at the
     * gateway first, so nothing is debited: makes the vendor the plan's holder (subscription_id,
     * subscription in the profile). The referrer (the code's owner, else whoever referred the
     * vendor at signup) is credited the plan's referral_commission once ("Referral Commission")
     * and that referral is marked "paid". data {}
     */
    private JsonObject subscribe(Request r, State.Account v) {
        JsonObject plan = state.vendorPlan(r.field("plan_id"));
        if (plan == null) return Reply.fail("Select a valid plan");
        State.Account referrer;
        String code = r.field("referral_code");
        if (code.isEmpty() || code.equalsIgnoreCase("null")) {
            referrer = state.signupReferrer(v);
        } else {
            referrer = state.byReferralCode(code);
            if (referrer == null || referrer == v) return Reply.fail("Invalid referral code");
        }
        state.subscribe(v, plan);
        PlanActions.payReferral(state, referrer, v, plan);
        state.notify(v, "subscribed", "plan", plan.get("title").getAsString(),
                "expiry_date", v.subscription.get("expiry_date").getAsString());
        return Reply.ok("Subscribed to " + plan.get("title").getAsString() + " plan", new JsonObject());
    }
}
