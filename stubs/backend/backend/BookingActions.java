// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// BookingActions: checking and redeeming a coupon for a service, and booking a slot paid from the
// wallet (service_booking; user_apply_coupon and user_redeem_coupon for the BVC coupon screen).
package backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

final class BookingActions {

    private static final String USER = "user_app.php";

    /** A refused request: its message goes back as a failure. */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message, null, false, false);
        }
    }

    private final State state;

    BookingActions(State state) {
        this.state = state;
    }

    void register(Backend b) {
        b.route(USER, "auth_do", "apply_coupon", (r, c) -> guarded(() -> applyCoupon(r, c)));
        b.route(USER, "auth_do", "redeem_coupon", (r, c) -> guarded(() -> redeemCoupon(r, c)));
        b.route(USER, "auth_do", "service_booking", (r, c) -> guarded(() -> book(r, c)));
        b.route(USER, "auth_do", "user_apply_coupon", (r, c) -> guarded(() -> userApplyCoupon(r, c)));
        b.route(USER, "auth_do", "user_redeem_coupon", (r, c) -> guarded(() -> userRedeemCoupon(r, c)));
    }

    private interface Body {
        JsonObject run();
    }

    private static JsonObject guarded(Body body) {
        try {
            return body.run();
        } catch (Refused e) {
            return Reply.fail(e.getMessage());
        }
    }

    /**
     * vendor_category_id, code, service_id -> only checks that the caller may use the coupon on
     * this service now (nothing is consumed). data = {discount_value, code, coupon_id, title}
     */
    private JsonObject applyCoupon(Request r, State.Account a) {
        JsonObject service = service(r.field("service_id"));
        return applied(usableCoupon(a, r.field("code"), r.field("vendor_category_id"), service), new JsonObject());
    }

    /** The answer to a coupon check: data (as given) plus {discount_value, code, coupon_id, title}. */
    private static JsonObject applied(State.Coupon c, JsonObject data) {
        data.addProperty("discount_value", State.money(c.amount));
        data.addProperty("code", c.code);
        data.addProperty("coupon_id", c.id);
        data.addProperty("title", c.title);
        return Reply.ok("Coupon applied: Rs " + State.money(c.amount) + " off", data);
    }

    /**
     * vendor_category_id, code, service_id, slot_id, qty -> marks the coupon used by the caller
     * (it leaves the available lists and shows in redeemed_coupons); the service_booking that
     * follows takes its discount (coupon_amount) and links it to the booking. Redeeming again
     * before that booking is made is allowed (e.g. after a refused booking).
     * data = {coupon_id, code, discount_value}
     */
    private JsonObject redeemCoupon(Request r, State.Account a) {
        JsonObject service = service(r.field("service_id"));
        State.Coupon c = usableCoupon(a, r.field("code"), r.field("vendor_category_id"), service);
        State.Slot slot = slot(service, r.field("slot_id"));
        int qty = qty(slot, r.field("qty"));

        State.Redemption rd = state.redemption(a, c);
        if (rd == null) {
            rd = new State.Redemption(c, a);
            state.redemptions.add(rd);
        }
        rd.serviceId = service.get("id").getAsString();
        rd.slotId = slot.id;
        rd.qty = qty;
        rd.discount = c.amount;
        JsonObject data = new JsonObject();
        data.addProperty("coupon_id", c.id);
        data.addProperty("code", c.code);
        data.addProperty("discount_value", State.money(c.amount));
        return Reply.ok("Coupon redeemed", data);
    }

    /**
     * service_id, slot_id, qty, coupon_amount (e.g. "0.0" or "50.0"), optional code -> books qty of
     * the slot: amount = qty * service amount - discount, paid from the caller's wallet (a "Booking"
     * debit; refused when the balance is short), slot qty_available down by qty (refused above it).
     * The discount comes from the coupon code if sent (consumed here), else, when coupon_amount > 0,
     * from the caller's coupon redeemed for this service by redeem_coupon (at most coupon_amount).
     * The booking starts "Requested" with a 4-digit otp; the customer and the vendor each get a
     * notification.
     * data = {booking_id, otp, status, service_id, slot_id, date, time, qty, amount, coupon_code,
     * coupon_amount, wallet_balance}
     */
    private JsonObject book(Request r, State.Account a) {
        JsonObject service = bookableService(r.field("service_id"));
        State.Slot slot = slot(service, r.field("slot_id"));
        int qty = qty(slot, r.field("qty"));

        State.Coupon coupon = null;
        State.Redemption rd = null;
        BigDecimal discount = BigDecimal.ZERO;
        String code = r.field("code");
        if (!code.isEmpty()) {
            coupon = usableCoupon(a, code, "", service);
            rd = state.redemption(a, coupon);
            discount = coupon.amount;
        } else {
            BigDecimal asked = couponAmount(r.field("coupon_amount"));
            if (asked.signum() > 0) {
                rd = pendingRedemption(a, service.get("id").getAsString(), slot.id);
                if (rd == null) throw new Refused("Apply and redeem a coupon before booking with a discount");
                coupon = rd.coupon;
                discount = asked.min(rd.discount);
            }
        }
        return bookSlot(a, service, slot, qty, coupon, rd, discount);
    }

    /**
     * service_id, code -> checks (like apply_coupon, without a vendor_category_id) that the caller
     * may use the coupon on this service; the code of a bought add-on coupon names the caller's
     * copy. Nothing is consumed. data = {amount (the discount), discount_value, code, coupon_id,
     * title}
     */
    private JsonObject userApplyCoupon(Request r, State.Account a) {
        JsonObject service = service(r.field("service_id"));
        State.Coupon c = usableCoupon(a, r.field("code"), "", service);
        JsonObject data = new JsonObject();
        data.addProperty("amount", State.money(c.amount));
        return applied(c, data);
    }

    /**
     * service_id, code, slot_id, qty -> the booking call of the BVC coupon screen: consumes the
     * coupon (as user_apply_coupon checks it) and books the slot as service_booking does, paying
     * qty * amount - the coupon's value from the wallet (refused when short).
     * data = as service_booking
     */
    private JsonObject userRedeemCoupon(Request r, State.Account a) {
        JsonObject service = bookableService(r.field("service_id"));
        State.Coupon coupon = usableCoupon(a, r.field("code"), "", service);
        State.Slot slot = slot(service, r.field("slot_id"));
        int qty = qty(slot, r.field("qty"));
        return bookSlot(a, service, slot, qty, coupon, state.redemption(a, coupon), coupon.amount);
    }

    /**
     * Books qty of the slot with the coupon's discount (coupon null: none), paid from the wallet,
     * and links the coupon's redemption (rd, or a new one) to the booking.
     */
    private JsonObject bookSlot(State.Account a, JsonObject service, State.Slot slot, int qty, State.Coupon coupon,
                                State.Redemption rd, BigDecimal discount) {
        BigDecimal gross = State.amount(service, "amount").multiply(BigDecimal.valueOf(qty));
        discount = discount.min(gross);
        BigDecimal total = gross.subtract(discount);
        if (state.balance(a).compareTo(total) < 0) throw new Refused("Insufficient wallet balance");

        slot.qtyBooked += qty;
        if (total.signum() > 0) state.debit(a, total, "Booking");
        State.Booking booking = state.addBooking(a, service, slot, qty, total,
                coupon == null ? "" : coupon.code, discount);
        if (coupon != null) {
            if (rd == null) {
                rd = new State.Redemption(coupon, a);
                state.redemptions.add(rd);
            }
            rd.serviceId = booking.serviceId;
            rd.slotId = slot.id;
            rd.qty = qty;
            rd.discount = discount;
            rd.booking = booking;
        }
        String title = service.get("title").getAsString();
        State.Account vendor = state.vendor(booking.vendorId);
        state.notify(a, "booking_requested", "service", title, "vendor", vendor == null ? "" : vendor.get("name"),
                "date", slot.date, "time", slot.title, "booking_id", booking.id, "otp", booking.otp,
                "amount", State.money(total));
        state.notify(vendor, "booking_request", "service", title, "customer", a.get("name"), "date", slot.date,
                "time", slot.title, "booking_id", booking.id, "qty", String.valueOf(qty));

        JsonObject data = new JsonObject();
        data.addProperty("booking_id", booking.id);
        data.addProperty("otp", booking.otp);
        data.addProperty("status", booking.status);
        data.addProperty("service_id", booking.serviceId);
        data.addProperty("slot_id", slot.id);
        data.addProperty("date", slot.date);
        data.addProperty("time", slot.title);
        data.addProperty("qty", String.valueOf(qty));
        data.addProperty("amount", State.money(total));
        data.addProperty("coupon_code", booking.couponCode);
        data.addProperty("coupon_amount", State.money(discount));
        data.addProperty("wallet_balance", State.money(state.balance(a)));
        return Reply.ok("Your booking & payment are confirmed", data);
    }

    private JsonObject service(String id) {
        JsonObject service = state.service(id);
        if (service == null) throw new Refused("Select a valid service");
        return service;
    }

    /** The service, which must take bookings (booking and booking_enabled "Yes"). */
    private JsonObject bookableService(String id) {
        JsonObject service = service(id);
        if (!service.get("booking_enabled").getAsString().equalsIgnoreCase("Yes")
                || !service.get("booking").getAsString().equalsIgnoreCase("Yes")) {
            throw new Refused("Booking is not available for this service");
        }
        return service;
    }

    /** The slot, which must be the service's, active, and not on a past date. */
    private State.Slot slot(JsonObject service, String id) {
        State.Slot slot = state.slot(id);
        if (slot == null || !slot.serviceId.equals(service.get("id").getAsString())) {
            throw new Refused("Select a valid time slot");
        }
        if (!slot.status.equalsIgnoreCase("Active") || LocalDate.parse(slot.date).isBefore(LocalDate.now())) {
            throw new Refused("This time slot is no longer available");
        }
        return slot;
    }

    /** qty as a whole number from 1 to the slot's qty_available. */
    private static int qty(State.Slot slot, String s) {
        int qty;
        try {
            qty = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Refused("Select quantity");
        }
        if (qty < 1) throw new Refused("Select quantity");
        if (slot.qtyAvailable() == 0) throw new Refused("This time slot is full");
        if (qty > slot.qtyAvailable()) throw new Refused("Only " + slot.qtyAvailable() + " available for this time slot");
        return qty;
    }

    /** coupon_amount as sent (a Double: "0.0", "50.0", "1.0E7"); absent = 0. */
    private static BigDecimal couponAmount(String s) {
        if (s.isEmpty()) return BigDecimal.ZERO;
        try {
            BigDecimal v = new BigDecimal(s);
            if (v.signum() < 0) throw new Refused("Invalid coupon amount");
            return v;
        } catch (NumberFormatException e) {
            throw new Refused("Invalid coupon amount");
        }
    }

    /**
     * The coupon named by code, if the caller may use it now on this service: open to the caller
     * (an open coupon, one issued to it, or one for its plan), current, not already used on a
     * booking (or redeemed by a vendor), and for the service's vendor_category (and the service,
     * if the coupon names one). vendorCategoryId, when sent, must be the service's. The code of an
     * add-on coupon the caller bought names its purchase copy; one it did not buy is refused.
     */
    private State.Coupon usableCoupon(State.Account a, String code, String vendorCategoryId, JsonObject service) {
        if (code.isEmpty()) throw new Refused("Enter a coupon code");
        State.Coupon c = state.couponFor(a, code);
        if (c == null || (c.owner != null && c.owner != a)) throw new Refused("Invalid coupon code");
        if (c.forSale()) throw new Refused("Buy this coupon first (Additional Coupons)");
        if (!state.couponOpenTo(c, a)) throw new Refused("This coupon is only for members of another plan");
        LocalDate today = LocalDate.now();
        if (today.isBefore(c.startsOn)) throw new Refused("This coupon is not active yet");
        if (today.isAfter(c.endsOn)) throw new Refused("This coupon has expired");
        State.Redemption rd = state.redemption(a, c);
        if (rd != null && (rd.booking != null || rd.redeemedBy != null)) {
            throw new Refused("You have already used this coupon");
        }

        String serviceCategory = service.get("vendor_category_id").getAsString();
        if (!vendorCategoryId.isEmpty() && !vendorCategoryId.equalsIgnoreCase("null")
                && !vendorCategoryId.equals(serviceCategory)) {
            throw new Refused("Select a valid service");
        }
        if (!c.categoryId.equals(serviceCategory)) throw new Refused("This coupon is not valid for this category");
        if (!c.serviceId.isEmpty() && !c.serviceId.equals(service.get("id").getAsString())) {
            throw new Refused("This coupon is not valid for this service");
        }
        return c;
    }

    /** The caller's newest redemption still waiting for its booking on this service (this slot first). */
    private State.Redemption pendingRedemption(State.Account a, String serviceId, String slotId) {
        List<State.Redemption> mine = state.redemptionsBy(a);
        State.Redemption any = null;
        for (int i = mine.size() - 1; i >= 0; i--) {
            State.Redemption rd = mine.get(i);
            if (rd.booking != null || rd.redeemedBy != null || !serviceId.equals(rd.serviceId)) continue;
            if (slotId.equals(rd.slotId)) return rd;
            if (any == null) any = rd;
        }
        return any;
    }
}
