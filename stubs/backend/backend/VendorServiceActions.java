// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// VendorServiceActions: the vendor's services and their slots (the ones customers book), booking
// requests and their acceptance, redeeming customers' coupon codes, and offer requests.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import static backend.VendorActions.vendorOnly;

final class VendorServiceActions {

    private static final String VEN = "vendor_app.php";

    /** The longest date range one auth_add=service_slots call may fill. */
    private static final int MAX_DAYS = 366;

    private final State state;

    VendorServiceActions(State state) {
        this.state = state;
    }

    void register(Backend b) {
        b.route(VEN, "auth_get", "services", vendorOnly(this::services));
        b.route(VEN, "auth_get", "service_slots", vendorOnly(this::slots));
        b.route(VEN, "auth_add", "service_slots", vendorOnly(this::addSlots));
        b.route(VEN, "auth_add", "service_slot", vendorOnly(this::addSlot));
        b.route(VEN, "auth_delete", "service_slot", vendorOnly(this::deleteSlot));
        b.route(VEN, "auth_get", "services_requests", vendorOnly((r, c) -> requests(c)));
        b.route(VEN, "auth_do", "service_booking_confirm", vendorOnly(this::confirm));
        b.route(VEN, "auth_do", "redeem_coupon", vendorOnly(this::redeem));
        b.route(VEN, "auth_get", "redeemed_coupons", vendorOnly((r, c) -> redeemed(c)));
        b.route(VEN, "auth_get", "offer_requests", vendorOnly((r, c) -> offers(c)));
        b.route(VEN, "auth_add", "offer_requests", vendorOnly(this::addOffer));
    }

    // ---- services and slots ---------------------------------------------------------------

    /**
     * No field -> data = the vendor's services: [{id, title, category_id (main category),
     * category, vendor_category_id, sub_category_id, amount}].
     * category_id (a main category from categories) -> data = the vendor's service rows under it,
     * one per sub-category, created on first use (title = the sub-category's, amount its seeded
     * price, bookable, in the vendor's listing for that category, itself created when missing);
     * same item shape. Their ids are what service_slots takes, and what customers book.
     */
    private JsonObject services(Request r, State.Account v) {
        if (!r.has("category_id")) {
            JsonArray list = new JsonArray();
            for (JsonObject s : state.services) {
                if (s.get("vendor_id").getAsString().equals(v.id)) list.add(serviceItem(s));
            }
            return Reply.ok(list.isEmpty() ? "No services yet" : "Services", list);
        }
        JsonObject category = state.mainCategory(r.field("category_id"));
        if (category == null) return Reply.fail("Category not found");
        String categoryId = category.get("id").getAsString();
        JsonArray list = new JsonArray();
        for (JsonObject sub : state.subCategories) {
            if (!sub.get("category_id").getAsString().equals(categoryId)) continue;
            list.add(serviceItem(serviceFor(v, category, sub)));
        }
        return Reply.ok(list.isEmpty() ? "Sub Category Empty" : "Sub categories", list);
    }

    /** The vendor's service row for this sub-category, created (with its listing) when missing. */
    private JsonObject serviceFor(State.Account v, JsonObject category, JsonObject sub) {
        String subId = sub.get("id").getAsString();
        for (JsonObject s : state.services) {
            if (s.get("vendor_id").getAsString().equals(v.id) && s.get("sub_category_id").getAsString().equals(subId)) {
                return s;
            }
        }
        String categoryId = category.get("id").getAsString();
        State.VendorCategory listing = null;
        for (State.VendorCategory c : state.vendorCategoriesOf(v.id)) if (c.categoryId.equals(categoryId)) listing = c;
        if (listing == null) {
            listing = state.addVendorCategory(v.id, categoryId, category.get("title").getAsString(), "");
        }
        String amount = State.optString(sub, "amount");
        JsonObject s = new JsonObject();
        s.addProperty("id", "");
        s.addProperty("vendor_id", v.id);
        s.addProperty("vendor_category_id", listing.id);
        s.addProperty("sub_category_id", subId);
        s.addProperty("title", sub.get("title").getAsString());
        s.addProperty("amount", amount.isEmpty() ? "0" : amount);
        s.addProperty("actual_amount", amount.isEmpty() ? "0" : amount);
        s.addProperty("short_notes", "");
        s.addProperty("ac", "0");
        s.addProperty("map_link", "");
        s.addProperty("booking", "Yes");
        s.addProperty("booking_enabled", "Yes");
        s.addProperty("description", "");
        s.add("amenities", new JsonArray());
        s.add("slides", new JsonArray());
        s.add("rules_regulations", new JsonArray());
        return state.addService(s);
    }

    private JsonObject serviceItem(JsonObject s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.get("id").getAsString());
        o.addProperty("title", s.get("title").getAsString());
        State.VendorCategory listing = state.vendorCategory(s.get("vendor_category_id").getAsString());
        JsonObject category = listing == null ? null : state.mainCategory(listing.categoryId);
        o.addProperty("category_id", category == null ? "" : category.get("id").getAsString());
        o.addProperty("category", category == null ? "" : category.get("title").getAsString());
        o.addProperty("vendor_category_id", s.get("vendor_category_id").getAsString());
        o.addProperty("sub_category_id", s.get("sub_category_id").getAsString());
        o.addProperty("amount", s.get("amount").getAsString());
        return o;
    }

    /** The vendor's service named by service_id, or null. */
    private JsonObject ownService(Request r, State.Account v) {
        JsonObject s = state.service(r.field("service_id"));
        return s == null || !s.get("vendor_id").getAsString().equals(v.id) ? null : s;
    }

    /**
     * service_id (the vendor's), service_date (yyyy-MM-dd; yyyy-M-d accepted) -> data = that day's
     * slots: [vendor_service_slots item (id, service_id, date, title, start_at, end_at, qty_total,
     * qty_available, qty_booked, ...) + {category (the service's main category), phone (the
     * vendor's)}].
     */
    private JsonObject slots(Request r, State.Account v) {
        JsonObject service = ownService(r, v);
        if (service == null) return Reply.fail("Service not found");
        String date = date(r.field("service_date"));
        if (date == null) return Reply.fail("Select a valid date");
        String category = serviceItem(service).get("category").getAsString();
        JsonArray list = new JsonArray();
        for (State.Slot s : state.slotsOf(service.get("id").getAsString(), date)) {
            JsonObject item = CatalogueActions.slotItem(s);
            item.addProperty("category", category);
            item.addProperty("phone", v.get("phone"));
            list.add(item);
        }
        return Reply.ok(list.isEmpty() ? "No slots on this date" : "Slots", list);
    }

    /**
     * service_id (the vendor's), slots (JSON text [{title, start_time, end_time, qty}]; times H:m,
     * unpadded accepted; qty a whole number >= 1; a blank title becomes the start time),
     * start_date, end_date (yyyy-M-d accepted; start not in the past, end not before start, at
     * most MAX_DAYS days), save_slots ("true"/"false"; accepted, no effect) -> adds each slot on
     * each date of the range, skipping one that already exists (same date, start and end). These
     * are the slots customers see (vendor_service_slots) and book.
     * data = {service_id, start_date, end_date, created, skipped}
     */
    private JsonObject addSlots(Request r, State.Account v) {
        JsonObject service = ownService(r, v);
        if (service == null) return Reply.fail("Select a valid service");
        String start = date(r.field("start_date")), end = date(r.field("end_date"));
        if (start == null) return Reply.fail("Select From Date");
        if (end == null) return Reply.fail("Select To Date");
        LocalDate from = LocalDate.parse(start), to = LocalDate.parse(end);
        if (from.isBefore(LocalDate.now())) return Reply.fail("From Date is in the past");
        if (to.isBefore(from)) return Reply.fail("To Date is before From Date");
        if (ChronoUnit.DAYS.between(from, to) >= MAX_DAYS) return Reply.fail("Select at most " + MAX_DAYS + " days");

        JsonArray rows;
        try {
            JsonElement e = JsonParser.parseString(r.field("slots"));
            if (!e.isJsonArray()) return Reply.fail("Add at least one time slot");
            rows = e.getAsJsonArray();
        } catch (RuntimeException e) {
            return Reply.fail("Add at least one time slot");
        }
        if (rows.isEmpty()) return Reply.fail("Add at least one time slot");
        List<String[]> specs = new ArrayList<>();   // {title, start, end, qty}
        for (JsonElement e : rows) {
            if (!e.isJsonObject()) return Reply.fail("Invalid time slot");
            JsonObject row = e.getAsJsonObject();
            String[] spec = spec(State.optString(row, "title"), State.optString(row, "start_time"),
                    State.optString(row, "end_time"), State.optString(row, "qty"));
            if (spec.length == 1) return Reply.fail(spec[0]);
            specs.add(spec);
        }

        int created = 0, skipped = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            for (String[] spec : specs) {
                if (exists(service, d.toString(), spec[1], spec[2])) {
                    skipped++;
                } else {
                    state.addSlot(service, d.toString(), spec[0], spec[1], spec[2], Integer.parseInt(spec[3]));
                    created++;
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("service_id", service.get("id").getAsString());
        data.addProperty("start_date", start);
        data.addProperty("end_date", end);
        data.addProperty("created", String.valueOf(created));
        data.addProperty("skipped", String.valueOf(skipped));
        return Reply.ok(created + " slots added" + (skipped > 0 ? ", " + skipped + " already existed" : ""), data);
    }

    /**
     * service_id (the vendor's), start_at, end_at (H:m), title (blank = the start time), qty_total
     * -> adds one slot today (the call carries no date); refused when it already exists.
     * data = the slot (vendor_service_slots item)
     */
    private JsonObject addSlot(Request r, State.Account v) {
        JsonObject service = ownService(r, v);
        if (service == null) return Reply.fail("Select a valid service");
        String[] spec = spec(r.field("title"), r.field("start_at"), r.field("end_at"), r.field("qty_total"));
        if (spec.length == 1) return Reply.fail(spec[0]);
        String today = LocalDate.now().toString();
        if (exists(service, today, spec[1], spec[2])) return Reply.fail("This slot already exists");
        State.Slot slot = state.addSlot(service, today, spec[0], spec[1], spec[2], Integer.parseInt(spec[3]));
        return Reply.ok("Slot added", CatalogueActions.slotItem(slot));
    }

    /** {title, start, end, qty} checked and normalised, or {message} when invalid. */
    private static String[] spec(String title, String start, String end, String qty) {
        String s = time(start), e = time(end);
        if (s == null) return new String[] {"Select From Time"};
        if (e == null) return new String[] {"Select To Time"};
        int n;
        try {
            n = Integer.parseInt(qty.trim());
        } catch (NumberFormatException ex) {
            return new String[] {"Enter Slot Quantity"};
        }
        if (n < 1) return new String[] {"Enter Slot Quantity"};
        return new String[] {title.trim().isEmpty() ? s : title.trim(), s, e, String.valueOf(n)};
    }

    private boolean exists(JsonObject service, String date, String start, String end) {
        for (State.Slot s : state.slotsOf(service.get("id").getAsString(), date)) {
            if (s.startAt.equals(start) && s.endAt.equals(end)) return true;
        }
        return false;
    }

    /**
     * slot_id (the vendor's) -> deletes the slot; refused while it has bookings. data {}
     */
    private JsonObject deleteSlot(Request r, State.Account v) {
        State.Slot slot = state.slot(r.field("slot_id"));
        if (slot == null || !slot.vendorId.equals(v.id)) return Reply.fail("Slot not found");
        for (State.Booking b : state.bookings) {
            if (b.slot == slot) return Reply.fail("This slot has bookings and cannot be deleted");
        }
        state.slots.remove(slot);
        return Reply.ok("Slot deleted", new JsonObject());
    }

    /** yyyy-MM-dd from yyyy-M-d (or padded), or null when it is not a date. */
    private static String date(String s) {
        String d = AccountActions.normaliseDate(s.trim());
        try {
            return LocalDate.parse(d).toString();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** "HH:MM" from "H:m" (or padded), or null when it is not a time of day. */
    private static String time(String s) {
        String[] p = s.trim().split(":");
        if (p.length != 2 || !p[0].matches("\\d{1,2}") || !p[1].matches("\\d{1,2}")) return null;
        int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
        return h > 23 || m > 59 ? null : String.format("%02d:%02d", h, m);
    }

    // ---- booking requests -----------------------------------------------------------------

    /**
     * data = the customers' bookings of this vendor's services still "Requested", oldest first:
     * [VendorActions booking item: {id, user, name, phone, service, start_at, date, time, qty,
     * amount, status, created_at, ...}] (no otp).
     */
    private JsonObject requests(State.Account v) {
        JsonArray list = new JsonArray();
        for (State.Booking b : state.bookings) {
            if (b.vendorId.equals(v.id) && b.status.equals("Requested")) list.add(VendorActions.bookingItem(state, b));
        }
        return Reply.ok(list.isEmpty() ? "No requests" : "Service requests", list);
    }

    /**
     * request_id (a "Requested" booking of this vendor) -> status "Booked" (it leaves
     * services_requests and shows in bookings); the customer is notified. data = {booking_id, status}
     */
    private JsonObject confirm(Request r, State.Account v) {
        State.Booking b = state.booking(r.field("request_id"));
        if (b == null || !b.vendorId.equals(v.id)) return Reply.fail("Request not found");
        if (!b.status.equals("Requested")) return Reply.fail("This request is already " + b.status);
        b.status = "Booked";
        JsonObject service = state.service(b.serviceId);
        state.notify(b.account, "booking_confirmed", "vendor", v.get("name"),
                "service", service == null ? "" : service.get("title").getAsString(), "date", b.slot.date,
                "time", b.slot.title, "booking_id", b.id, "otp", b.otp);
        JsonObject data = new JsonObject();
        data.addProperty("booking_id", b.id);
        data.addProperty("status", b.status);
        return Reply.ok("Your Request has been accepted.", data);
    }

    // ---- coupons --------------------------------------------------------------------------

    /**
     * coupon_code -> marks a customer's own coupon of this vendor used (a claimed offer's or a
     * bought add-on's code, which names one customer; an open code does not and is refused):
     * current, not yet used at a booking or redeemed. The customer is notified; it leaves the
     * customer's available lists and shows in both redeemed_coupons.
     * data = {code, title, amount, customer_name}
     */
    private JsonObject redeem(Request r, State.Account v) {
        String code = r.field("coupon_code");
        if (code.isEmpty()) return Reply.fail("Enter coupon code");
        State.Coupon c = state.couponByCode(code);
        if (c == null) return Reply.fail("Invalid coupon code");
        if (!c.vendorId.equals(v.id)) return Reply.fail("This coupon is not valid at your business");
        if (c.owner == null) return Reply.fail("Ask the customer for the code of their own coupon");
        LocalDate today = LocalDate.now();
        if (today.isBefore(c.startsOn)) return Reply.fail("This coupon is not active yet");
        if (today.isAfter(c.endsOn)) return Reply.fail("This coupon has expired");
        State.Redemption rd = state.redemption(c.owner, c);
        if (rd != null && (rd.booking != null || rd.redeemedBy != null)) return Reply.fail("This coupon is already used");
        if (rd == null) {
            rd = new State.Redemption(c, c.owner);
            state.redemptions.add(rd);
        }
        rd.serviceId = rd.serviceId == null ? "" : rd.serviceId;
        rd.slotId = rd.slotId == null ? "" : rd.slotId;
        rd.discount = c.amount;
        rd.redeemedBy = v;
        state.notify(c.owner, "coupon_redeemed", "vendor", v.get("name"), "code", c.code, "title", c.title);
        JsonObject data = new JsonObject();
        data.addProperty("code", c.code);
        data.addProperty("title", c.title);
        data.addProperty("amount", State.money(c.amount));
        data.addProperty("customer_name", c.owner.get("name"));
        return Reply.ok("Coupon " + c.code + " redeemed: Rs " + State.money(c.amount) + " off for "
                + c.owner.get("name"), data);
    }

    /**
     * data = this vendor's coupons used by customers, newest first: redeemed here, or used at a
     * booking: [coupon item + {redeemed_at, discount, customer_name, customer_phone, booking_id
     * ("" when redeemed at the counter), status "Used"}].
     */
    private JsonObject redeemed(State.Account v) {
        JsonArray list = new JsonArray();
        List<State.Redemption> all = state.redemptions;
        for (int i = all.size() - 1; i >= 0; i--) {
            State.Redemption rd = all.get(i);
            if (!rd.coupon.vendorId.equals(v.id) || (rd.booking == null && rd.redeemedBy != v)) continue;
            JsonObject o = CouponActions.item(state, rd.coupon);
            o.addProperty("redeemed_at", rd.redeemedAt);
            o.addProperty("discount", State.money(rd.discount == null ? rd.coupon.amount : rd.discount));
            o.addProperty("customer_name", rd.account.get("name"));
            o.addProperty("customer_phone", rd.account.get("phone"));
            o.addProperty("booking_id", rd.booking == null ? "" : rd.booking.id);
            o.addProperty("status", "Used");
            list.add(o);
        }
        return Reply.ok(list.isEmpty() ? "No redeemed coupons" : "Redeemed coupons", list);
    }

    // ---- offer requests -------------------------------------------------------------------

    /**
     * data = this vendor's offers, newest first: [{id, title, description, image (relative),
     * status ("Pending" | "approved" | "Unapproved"), is_general, created_at}].
     */
    private JsonObject offers(State.Account v) {
        JsonArray list = new JsonArray();
        for (int i = state.offers.size() - 1; i >= 0; i--) {
            JsonObject o = state.offers.get(i);
            if (!o.get("vendor_id").getAsString().equals(v.id)) continue;
            JsonObject item = new JsonObject();
            for (String k : List.of("id", "title", "description", "image", "status", "is_general", "created_at")) {
                item.addProperty(k, State.optString(o, k));
            }
            list.add(item);
        }
        return Reply.ok(list.isEmpty() ? "No offers yet" : "Offers", list);
    }

    /**
     * multipart title, description, file part image (all required) -> an offer request with
     * status "Pending" at the vendor's first listing; customers see it only once approved.
     * data = {id, status, image}
     */
    private JsonObject addOffer(Request r, State.Account v) {
        String title = r.field("title"), description = r.field("description");
        Request.FilePart image = r.file("image");
        if (title.isEmpty()) return Reply.fail("Enter Title");
        if (description.isEmpty()) return Reply.fail("Enter Description");
        if (image == null || image.bytes.length == 0) return Reply.fail("Upload offer image");
        int max = 0;
        for (JsonObject o : state.offers) max = Math.max(max, o.get("id").getAsInt());
        List<State.VendorCategory> listings = state.vendorCategoriesOf(v.id);
        JsonObject offer = new JsonObject();
        offer.addProperty("id", String.valueOf(max + 1));
        offer.addProperty("vendor_id", v.id);
        offer.addProperty("category_id", listings.isEmpty() ? "" : listings.get(0).id);
        offer.addProperty("title", title);
        offer.addProperty("description", description);
        offer.addProperty("image", state.storeUpload(image.filename, image.bytes));
        offer.addProperty("is_general", "No");
        offer.addProperty("status", "Pending");
        offer.addProperty("created_at", State.now());
        state.offers.add(offer);
        state.notify(v, "offer_requested", "title", title);
        JsonObject data = new JsonObject();
        data.addProperty("id", offer.get("id").getAsString());
        data.addProperty("status", "Pending");
        data.addProperty("image", offer.get("image").getAsString());
        return Reply.ok("Offer submitted for approval", data);
    }
}
