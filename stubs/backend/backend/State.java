// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// State: the in-memory data (accounts, tokens, OTPs, referrals, wallet ledgers, uploads, plans,
// lotteries, the vendor catalogue with slots, coupons, offers and bookings, notifications, support
// queries, and other seeded content), seeded from seed.json.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All server data. Callers hold the lock (synchronized on this object) while they use it. */
final class State {

    static final String CUSTOMER = "customer";
    static final String VENDOR = "vendor";

    /** A customer or a vendor. Field names follow model/User.kt and model/VendorUser.kt. */
    static final class Account {
        final String kind;   // CUSTOMER or VENDOR
        final String id;
        String password;
        final Map<String, Object> fields = new LinkedHashMap<>();
        final List<Txn> ledger = new ArrayList<>();   // the wallet: its balance is the sum of this
        JsonObject subscription;                      // model/SubscriptionModel.kt fields; null when none
        String fcmToken = "";                         // auth_update=fcm_token; never shown

        Account(String kind, String id) {
            this.kind = kind;
            this.id = id;
            fields.put("id", id);
        }

        String get(String name) {
            Object v = fields.get(name);
            return v == null ? "" : v.toString();
        }
    }

    /** One send_phone_otp request. verified: verify_phone_otp matched; used: spent on a reset. */
    static final class Otp {
        final String key;
        final String phone;
        final String code;
        boolean verified;
        boolean used;

        Otp(String key, String phone, String code) {
            this.key = key;
            this.phone = phone;
            this.code = code;
        }
    }

    /**
     * Someone who signed up (or subscribed to a plan) with the referrer's referral_code. "NA" until
     * the referred account subscribes; then the commission is credited and the status is "paid".
     */
    static final class Referral {
        final Account referrer;
        final Account referred;
        String status = "NA";        // "NA" | "unpaid" | "paid"
        String commission = "0";

        Referral(Account referrer, Account referred) {
            this.referrer = referrer;
            this.referred = referred;
        }
    }

    /** One wallet ledger line; amount is positive, type says which way it went. */
    static final class Txn {
        final String id;
        final String type;          // CREDIT or DEBIT
        final BigDecimal amount;
        final String description;   // e.g. "Wallet Topup", "Subscription", "Lucky Draw"
        final String txnId;         // payment-gateway id of a top-up, else ""
        final String createdAt;     // "YYYY-MM-DD HH:MM:SS"

        Txn(String id, String type, BigDecimal amount, String description, String txnId) {
            this.id = id;
            this.type = type;
            this.amount = amount;
            this.description = description;
            this.txnId = txnId;
            this.createdAt = now();
        }
    }

    static final String CREDIT = "Credit";
    static final String DEBIT = "Debit";

    /** One paid place in a lottery slot. */
    static final class LotteryEntry {
        final Account account;
        final String slotCode;

        LotteryEntry(Account account, String slotCode) {
            this.account = account;
            this.slotCode = slotCode;
        }
    }

    /**
     * A vendor's listing in one main category ("vendor_category"): the tiles of vendor_details and
     * the vendor_category_id the user app sends. Ids are unique across vendors.
     */
    static final class VendorCategory {
        final String id;
        final String vendorId;
        final String categoryId;   // main category (categories[].id)
        final String title;
        final String image;        // relative to IMAGE_BASE_URL

        VendorCategory(String id, String vendorId, String categoryId, String title, String image) {
            this.id = id;
            this.vendorId = vendorId;
            this.categoryId = categoryId;
            this.title = title;
            this.image = image;
        }
    }

    /**
     * One bookable slot of a service on one date. vendor_service_slots (user) lists it by
     * service_id; qty_available is qty_total minus qty_booked.
     */
    static final class Slot {
        final String id;
        final String serviceId;
        final String vendorId;
        final String date;        // YYYY-MM-DD
        final String title;       // the time chip label, e.g. "Lunch 1:00 PM"
        final String startAt;     // HH:MM
        final String endAt;       // HH:MM
        final int qtyTotal;
        int qtyBooked;
        String status = "Active";
        String remarks = "";
        final String createdAt = now();

        Slot(String id, String serviceId, String vendorId, String date, String title, String startAt,
             String endAt, int qtyTotal) {
            this.id = id;
            this.serviceId = serviceId;
            this.vendorId = vendorId;
            this.date = date;
            this.title = title;
            this.startAt = startAt;
            this.endAt = endAt;
            this.qtyTotal = qtyTotal;
        }

        int qtyAvailable() {
            return Math.max(0, qtyTotal - qtyBooked);
        }
    }

    /**
     * A coupon: a flat discount (amount) at one vendor_category, optionally only for one service,
     * only for holders of one plan (planId), or only for one account (owner: issued by claim_offer
     * or bought with buynow_additional_coupon). Each account can use a coupon once.
     * Kinds: "vendor" (seeded, open), "offer" (issued by a claim), "bvc" and "addon" (add-on
     * coupons for sale: BVC's and a vendor's; never usable as such), "purchase" (the buyer's copy
     * of a bought add-on coupon; source names the one it was bought from).
     */
    static final class Coupon {
        final String id;
        final String code;
        final String title;
        final String description;
        final String image;
        final String vendorId;
        final String categoryId;   // the vendor_category id
        final String serviceId;    // "" = any service of the category
        final String planId;       // "" = any account
        final BigDecimal amount;
        final LocalDate startsOn;
        final LocalDate endsOn;
        final Account owner;       // null = open to everyone (subject to planId)
        final String kind;         // see above
        BigDecimal additionalAmount = BigDecimal.ZERO;   // the price of a "bvc" / "addon" coupon
        Coupon source;             // the add-on coupon a "purchase" copy was bought from
        final String createdAt = now();

        Coupon(String id, String code, String title, String description, String image, String vendorId,
               String categoryId, String serviceId, String planId, BigDecimal amount, LocalDate startsOn,
               LocalDate endsOn, Account owner, String kind) {
            this.id = id;
            this.code = code;
            this.title = title;
            this.description = description;
            this.image = image;
            this.vendorId = vendorId;
            this.categoryId = categoryId;
            this.serviceId = serviceId;
            this.planId = planId;
            this.amount = amount;
            this.startsOn = startsOn;
            this.endsOn = endsOn;
            this.owner = owner;
            this.kind = kind;
        }

        boolean current() {
            LocalDate today = LocalDate.now();
            return !today.isBefore(startsOn) && !today.isAfter(endsOn);
        }

        /** An add-on coupon for sale (bvc_coupon_list, vendor_coupon_list): bought, never used as such. */
        boolean forSale() {
            return kind.equals("bvc") || kind.equals("addon");
        }
    }

    /**
     * An account's use of a coupon (redeem_coupon, or service_booking with a code). booking is null
     * while the redemption waits for its service_booking (the app redeems first, then books).
     * redeemedBy is the vendor who marked the customer's code used at the counter (vendor
     * redeem_coupon); such a redemption is final without a booking.
     */
    static final class Redemption {
        final Coupon coupon;
        final Account account;
        String serviceId;
        String slotId;
        int qty;
        BigDecimal discount;
        Booking booking;
        Account redeemedBy;
        final String redeemedAt = now();

        Redemption(Coupon coupon, Account account) {
            this.coupon = coupon;
            this.account = account;
        }
    }

    /** A claimed offer (claim_offer), with the coupon it issued, if any. */
    static final class OfferClaim {
        final Account account;
        final String offerId;
        final Coupon coupon;
        final String createdAt = now();

        OfferClaim(Account account, String offerId, Coupon coupon) {
            this.account = account;
            this.offerId = offerId;
            this.coupon = coupon;
        }
    }

    /**
     * A booking made by service_booking (or user_redeem_coupon). status starts "Requested" (the
     * vendor then accepts it: "Booked", starts it with the otp: "Ongoing", and closes it with an
     * optional bill: "Closed"). otp is a 4-digit code the customer shows the vendor. The bill
     * (complete_service) is additionalServices / additionalAmount; additionalStatus is "NA" (no
     * bill), "Unpaid", then "Paid" (additional_amount_paid).
     */
    static final class Booking {
        final String id;
        final Account account;
        final String vendorId;
        final String serviceId;
        final Slot slot;
        final int qty;
        final BigDecimal amount;          // paid from the wallet: qty * price - coupon discount
        final String couponCode;          // "" when none
        final BigDecimal couponAmount;
        final String otp;
        String status = "Requested";
        String remarks = "";
        JsonObject additionalServices;   // as the vendor sent it; null = no bill
        BigDecimal additionalAmount = BigDecimal.ZERO;
        String additionalStatus = "NA";
        final String createdAt = now();

        Booking(String id, Account account, String vendorId, String serviceId, Slot slot, int qty,
                BigDecimal amount, String couponCode, BigDecimal couponAmount, String otp) {
            this.id = id;
            this.account = account;
            this.vendorId = vendorId;
            this.serviceId = serviceId;
            this.slot = slot;
            this.qty = qty;
            this.amount = amount;
            this.couponCode = couponCode;
            this.couponAmount = couponAmount;
            this.otp = otp;
        }
    }

    /** One line of an account's app_notifications, added when something happens to it. */
    static final class Notification {
        final String id;
        final Account account;
        final String title;
        final String description;
        final String createdAt = now();

        Notification(String id, Account account, String title, String description) {
            this.id = id;
            this.account = account;
            this.title = title;
            this.description = description;
        }
    }

    final List<String> vendorTypes = new ArrayList<>();
    // Seeded content, kept as the seed's JSON objects (see seed.json for their keys).
    final List<JsonObject> plans = new ArrayList<>();
    final List<JsonObject> vendorPlans = new ArrayList<>();   // the vendor app's plans (same keys)
    final List<JsonObject> slides = new ArrayList<>();        // {id, audience, image, title}
    final List<JsonObject> lotteries = new ArrayList<>();
    final List<JsonObject> winners = new ArrayList<>();
    final List<JsonObject> brands = new ArrayList<>();
    final List<LotteryEntry> lotteryEntries = new ArrayList<>();
    // The catalogue. Main categories {id, title}, sub-categories {id, category_id, title} and
    // services (the seed's keys: id, vendor_id, vendor_category_id, sub_category_id, title, amount,
    // actual_amount, short_notes, ac, map_link, booking, booking_enabled, description,
    // amenities[{icon, title}], slides[{image}], rules_regulations[string]) are kept as JSON;
    // service ids are unique across vendors, so a service_id alone names the vendor.
    final List<JsonObject> categories = new ArrayList<>();
    final List<JsonObject> subCategories = new ArrayList<>();
    final List<VendorCategory> vendorCategories = new ArrayList<>();
    final List<JsonObject> services = new ArrayList<>();
    final List<Slot> slots = new ArrayList<>();
    final List<Coupon> coupons = new ArrayList<>();
    final List<Redemption> redemptions = new ArrayList<>();
    // Approved offers as seeded: id, vendor_id, category_id (vendor_category), title, description,
    // image, is_general ("Yes"/"No"), status, and optionally coupon_amount / coupon_valid_days
    // (the coupon a claim issues).
    final List<JsonObject> offers = new ArrayList<>();
    final List<OfferClaim> offerClaims = new ArrayList<>();
    final List<Booking> bookings = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    // Notification texts by event (seed "notification_texts"): {title, description} with
    // {placeholders} filled in by notify.
    private final Map<String, JsonObject> notificationTexts = new HashMap<>();
    final List<JsonObject> supportQueries = new ArrayList<>();
    private int nextSlot = 1, nextCoupon = 1, nextBooking = 1, nextNotification = 1, nextSupport = 1;
    private final Map<String, byte[]> uploads = new HashMap<>();   // uploaded files (profiles, offers), by name
    private int nextTxn = 1, nextSubscription = 1, nextUpload = 1;
    private final Map<String, Map<String, Account>> accounts = Map.of(
            CUSTOMER, new LinkedHashMap<>(), VENDOR, new LinkedHashMap<>());
    private final Map<String, Integer> nextId = new HashMap<>(Map.of(CUSTOMER, 1, VENDOR, 1));
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Otp> otps = new LinkedHashMap<>();      // by otp_key
    private final Map<String, String> latestOtp = new HashMap<>();    // phone -> last code sent
    final List<Referral> referrals = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    static State fromSeed(InputStream in) {
        if (in == null) throw new IllegalStateException("seed.json not found on the classpath");
        JsonObject seed;
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
        State s = new State();
        for (JsonElement t : seed.getAsJsonArray("vendor_types")) s.vendorTypes.add(t.getAsString());
        addObjects(seed.getAsJsonArray("plans"), s.plans);
        addObjects(seed.getAsJsonArray("vendor_plans"), s.vendorPlans);
        addObjects(seed.getAsJsonArray("slides"), s.slides);
        for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("notification_texts").entrySet()) {
            s.notificationTexts.put(t.getKey(), t.getValue().getAsJsonObject());
        }
        addObjects(seed.getAsJsonArray("lotteries"), s.lotteries);
        addObjects(seed.getAsJsonArray("lottery_winners"), s.winners);
        addObjects(seed.getAsJsonArray("brands"), s.brands);
        s.seedCatalogue(seed);
        return s;
    }

    /**
     * Vendors (accounts that can log in to the vendor app), their categories, services, coupons
     * and offers; slots are generated for today and the next slot_pattern.days - 1 days, so the
     * data is current whatever day the server starts. Coupon dates are offsets from today.
     */
    private void seedCatalogue(JsonObject seed) {
        addObjects(seed.getAsJsonArray("categories"), categories);
        addObjects(seed.getAsJsonArray("sub_categories"), subCategories);
        for (JsonElement e : seed.getAsJsonArray("vendors")) {
            JsonObject v = e.getAsJsonObject();
            Account a = newAccount(VENDOR);
            if (!a.id.equals(v.get("id").getAsString())) {
                throw new IllegalStateException("seed.json: vendor ids must be 1, 2, 3, ... in order");
            }
            for (Map.Entry<String, JsonElement> f : v.entrySet()) {
                if (f.getKey().equals("id")) continue;
                if (f.getKey().equals("password")) a.password = f.getValue().getAsString();
                else if (!f.getValue().isJsonNull()) a.fields.put(f.getKey(), f.getValue().getAsString());
            }
        }
        for (JsonElement e : seed.getAsJsonArray("vendor_categories")) {
            JsonObject c = e.getAsJsonObject();
            vendorCategories.add(new VendorCategory(c.get("id").getAsString(), c.get("vendor_id").getAsString(),
                    c.get("category_id").getAsString(), c.get("title").getAsString(), c.get("image").getAsString()));
        }
        addObjects(seed.getAsJsonArray("services"), services);

        LocalDate today = LocalDate.now();
        JsonObject pattern = seed.getAsJsonObject("slot_pattern");
        int days = pattern.get("days").getAsInt();
        for (int d = 0; d < days; d++) {
            for (JsonElement e : pattern.getAsJsonArray("slots")) {
                JsonObject p = e.getAsJsonObject();
                JsonObject service = service(p.get("service_id").getAsString());
                addSlot(service, today.plusDays(d).toString(), p.get("title").getAsString(),
                        p.get("start_at").getAsString(), p.get("end_at").getAsString(), p.get("qty").getAsInt());
            }
        }

        for (JsonElement e : seed.getAsJsonArray("coupons")) {
            JsonObject c = e.getAsJsonObject();
            LocalDate starts = today.plusDays(c.get("starts_offset_days").getAsLong());
            String kind = optString(c, "kind");
            Coupon coupon = addCoupon(c.get("code").getAsString(), c.get("title").getAsString(),
                    c.get("description").getAsString(), c.get("image").getAsString(), c.get("vendor_id").getAsString(),
                    c.get("category_id").getAsString(), optString(c, "service_id"), optString(c, "plan_id"),
                    amount(c, "amount"), starts, starts.plusDays(c.get("valid_days").getAsLong()), null,
                    kind.isEmpty() ? "vendor" : kind);
            if (coupon.forSale()) coupon.additionalAmount = amount(c, "additional_amount");
        }
        addObjects(seed.getAsJsonArray("offers"), offers);
    }

    /** A seeded string value, or "" when the key is absent or null. */
    static String optString(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static void addObjects(JsonArray from, List<JsonObject> to) {
        for (JsonElement e : from) to.add(e.getAsJsonObject());
    }

    /** "YYYY-MM-DD HH:MM:SS", the app's timestamp format. */
    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    // ---- accounts -------------------------------------------------------------------------

    Account newAccount(String kind) {
        int n = nextId.merge(kind, 1, Integer::sum) - 1;
        Account a = new Account(kind, String.valueOf(n));
        a.fields.put("referral_code", newReferralCode());
        a.fields.put("created_at", now());
        accounts.get(kind).put(a.id, a);
        return a;
    }

    Account byPhone(String kind, String phone) {
        for (Account a : accounts.get(kind).values()) if (a.get("phone").equals(phone)) return a;
        return null;
    }

    Account byEmail(String kind, String email) {
        for (Account a : accounts.get(kind).values()) if (a.get("email").equalsIgnoreCase(email)) return a;
        return null;
    }

    /** The login name may be the email or the phone. */
    Account byLogin(String kind, String username) {
        Account a = byEmail(kind, username);
        return a != null ? a : byPhone(kind, username);
    }

    /** Referral codes are unique across customers and vendors. */
    Account byReferralCode(String code) {
        for (Map<String, Account> table : accounts.values())
            for (Account a : table.values()) if (a.get("referral_code").equalsIgnoreCase(code)) return a;
        return null;
    }

    private String newReferralCode() {
        String code;
        do code = "BVC" + randomString("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        while (byReferralCode(code) != null);
        return code;
    }

    /** The referrals this account made (people who signed up or paid with its code). */
    List<Referral> referralsBy(Account referrer) {
        List<Referral> out = new ArrayList<>();
        for (Referral r : referrals) if (r.referrer == referrer) out.add(r);
        return out;
    }

    /** The referral row of this pair, created (status "NA") if there is none yet. */
    Referral referral(Account referrer, Account referred) {
        for (Referral r : referrals) if (r.referrer == referrer && r.referred == referred) return r;
        Referral r = new Referral(referrer, referred);
        referrals.add(r);
        return r;
    }

    /** Whoever referred this account at signup, or null. */
    Account signupReferrer(Account referred) {
        for (Referral r : referrals) if (r.referred == referred) return r.referrer;
        return null;
    }

    // ---- wallet ledger --------------------------------------------------------------------

    Txn credit(Account a, BigDecimal amount, String description, String txnId) {
        Txn t = new Txn(String.valueOf(nextTxn++), CREDIT, amount, description, txnId == null ? "" : txnId);
        a.ledger.add(t);
        return t;
    }

    /** Callers check balance(a) first: a debit is never refused here. */
    Txn debit(Account a, BigDecimal amount, String description) {
        Txn t = new Txn(String.valueOf(nextTxn++), DEBIT, amount, description, "");
        a.ledger.add(t);
        return t;
    }

    BigDecimal balance(Account a) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Txn t : a.ledger) sum = t.type.equals(CREDIT) ? sum.add(t.amount) : sum.subtract(t.amount);
        return sum;
    }

    /** Money as the app shows it: "2000.00". */
    static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A seeded money value such as plan "amount" or lottery "entry_fee". */
    static BigDecimal amount(JsonObject o, String key) {
        return new BigDecimal(o.get(key).getAsString());
    }

    // ---- plans, subscriptions, lotteries --------------------------------------------------

    JsonObject plan(String id) {
        for (JsonObject p : plans) if (p.get("id").getAsString().equals(id)) return p;
        return null;
    }

    /** Makes a the holder of this plan from today (replacing any earlier subscription). */
    void subscribe(Account a, JsonObject plan) {
        String id = String.valueOf(nextSubscription++);
        LocalDate today = LocalDate.now();
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("plan_id", plan.get("id").getAsString());
        s.addProperty("title", plan.get("title").getAsString());
        s.addProperty("amount", plan.get("amount").getAsString());
        s.addProperty("validity_days", plan.get("validity_days").getAsString());
        s.addProperty("card_bg", plan.get("card_bg").getAsString());
        s.addProperty("card_number", randomString("0123456789", 16));
        s.addProperty("subscription_date", today.toString());
        s.addProperty("expiry_date", today.plusDays(plan.get("validity_days").getAsLong()).toString());
        s.addProperty("amc", plan.get("amc").getAsString());
        // A plan seeded with amc_required "Yes" wants its AMC paid (renew_amc) before use.
        s.addProperty("amc_required", optString(plan, "amc_required").equalsIgnoreCase("Yes") ? "Yes" : "No");
        s.addProperty("amc_date", "");
        s.addProperty("amc_description", plan.get("amc_description").getAsString());
        s.addProperty("amc_image", plan.get("amc_image").getAsString());
        a.subscription = s;
        a.fields.put("subscription_id", id);
    }

    /** A vendor-app plan (vendor_plans) by id, or null. */
    JsonObject vendorPlan(String id) {
        for (JsonObject p : vendorPlans) if (p.get("id").getAsString().equals(id)) return p;
        return null;
    }

    JsonObject lottery(String slotCode) {
        for (JsonObject l : lotteries) if (l.get("slot_code").getAsString().equals(slotCode)) return l;
        return null;
    }

    /** The seed's count (entries made before start) plus the entries registered since. */
    int actualEntries(JsonObject lottery) {
        String code = lottery.get("slot_code").getAsString();
        int n = lottery.get("actual_entries").getAsInt();
        for (LotteryEntry e : lotteryEntries) if (e.slotCode.equals(code)) n++;
        return n;
    }

    // ---- catalogue: vendors, categories, services, slots ----------------------------------

    /** A vendor account by id, or null. */
    Account vendor(String id) {
        return accounts.get(VENDOR).get(id);
    }

    List<Account> vendors() {
        return new ArrayList<>(accounts.get(VENDOR).values());
    }

    VendorCategory vendorCategory(String id) {
        for (VendorCategory c : vendorCategories) if (c.id.equals(id)) return c;
        return null;
    }

    List<VendorCategory> vendorCategoriesOf(String vendorId) {
        List<VendorCategory> out = new ArrayList<>();
        for (VendorCategory c : vendorCategories) if (c.vendorId.equals(vendorId)) out.add(c);
        return out;
    }

    JsonObject service(String id) {
        for (JsonObject s : services) if (s.get("id").getAsString().equals(id)) return s;
        return null;
    }

    List<JsonObject> servicesIn(String vendorCategoryId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : services) if (s.get("vendor_category_id").getAsString().equals(vendorCategoryId)) out.add(s);
        return out;
    }

    /**
     * Adds a vendor_category row (a vendor's listing in a main category) with a fresh id, unique
     * across vendors.
     */
    VendorCategory addVendorCategory(String vendorId, String categoryId, String title, String image) {
        int max = 0;
        for (VendorCategory c : vendorCategories) max = Math.max(max, Integer.parseInt(c.id));
        VendorCategory c = new VendorCategory(String.valueOf(max + 1), vendorId, categoryId, title, image);
        vendorCategories.add(c);
        return c;
    }

    /** Adds a service with a fresh id, unique across vendors; the caller fills every service key. */
    JsonObject addService(JsonObject service) {
        int max = 0;
        for (JsonObject s : services) max = Math.max(max, s.get("id").getAsInt());
        service.addProperty("id", String.valueOf(max + 1));
        services.add(service);
        return service;
    }

    JsonObject mainCategory(String id) {
        for (JsonObject c : categories) if (c.get("id").getAsString().equals(id)) return c;
        return null;
    }

    JsonObject subCategory(String id) {
        for (JsonObject c : subCategories) if (c.get("id").getAsString().equals(id)) return c;
        return null;
    }

    Slot addSlot(JsonObject service, String date, String title, String startAt, String endAt, int qty) {
        Slot slot = new Slot(String.valueOf(nextSlot++), service.get("id").getAsString(),
                service.get("vendor_id").getAsString(), date, title, startAt, endAt, qty);
        slots.add(slot);
        return slot;
    }

    Slot slot(String id) {
        for (Slot s : slots) if (s.id.equals(id)) return s;
        return null;
    }

    List<Slot> slotsOf(String serviceId, String date) {
        List<Slot> out = new ArrayList<>();
        for (Slot s : slots) if (s.serviceId.equals(serviceId) && s.date.equals(date)) out.add(s);
        return out;
    }

    // ---- coupons, offers, bookings --------------------------------------------------------

    Coupon addCoupon(String code, String title, String description, String image, String vendorId,
                     String categoryId, String serviceId, String planId, BigDecimal amount, LocalDate startsOn,
                     LocalDate endsOn, Account owner, String kind) {
        Coupon c = new Coupon(String.valueOf(nextCoupon++), code, title, description, image, vendorId, categoryId,
                serviceId, planId, amount, startsOn, endsOn, owner, kind);
        coupons.add(c);
        return c;
    }

    /**
     * The coupon this account means by a code: for the code of an add-on coupon it bought, its own
     * "purchase" copy (the app keeps showing the add-on's code after the purchase); otherwise the
     * coupon with that code, or null.
     */
    Coupon couponFor(Account a, String code) {
        Coupon c = couponByCode(code);
        if (c != null && c.forSale()) {
            Coupon copy = purchasedCopy(a, c);
            if (copy != null) return copy;
        }
        return c;
    }

    /** The account's "purchase" copy of an add-on coupon, or null when it has not bought it. */
    Coupon purchasedCopy(Account a, Coupon forSale) {
        for (Coupon c : coupons) if (c.owner == a && c.source == forSale) return c;
        return null;
    }

    /** The coupon with this code (ignoring case), or null. */
    Coupon couponByCode(String code) {
        for (Coupon c : coupons) if (c.code.equalsIgnoreCase(code)) return c;
        return null;
    }

    /** A fresh coupon code for an issued coupon, e.g. "CLM7KQ2XD". */
    String newCouponCode(String prefix) {
        String code;
        do code = prefix + randomString("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        while (couponByCode(code) != null);
        return code;
    }

    /**
     * Whether the account may use the coupon at all: its own or an open one, and its plan if any.
     * Add-on coupons for sale are open to nobody (the buyer uses its purchase copy).
     */
    boolean couponOpenTo(Coupon c, Account a) {
        if (c.forSale()) return false;
        if (c.owner != null) return c.owner == a;
        if (c.planId.isEmpty()) return true;
        return a.subscription != null && a.subscription.get("plan_id").getAsString().equals(c.planId);
    }

    /** This account's redemption of the coupon, or null. */
    Redemption redemption(Account a, Coupon c) {
        for (Redemption r : redemptions) if (r.account == a && r.coupon == c) return r;
        return null;
    }

    List<Redemption> redemptionsBy(Account a) {
        List<Redemption> out = new ArrayList<>();
        for (Redemption r : redemptions) if (r.account == a) out.add(r);
        return out;
    }

    /** The coupons the account can still use today: open to it, current, and not redeemed by it. */
    List<Coupon> couponsAvailableTo(Account a) {
        List<Coupon> out = new ArrayList<>();
        for (Coupon c : coupons) if (couponOpenTo(c, a) && c.current() && redemption(a, c) == null) out.add(c);
        return out;
    }

    JsonObject offer(String id) {
        for (JsonObject o : offers) if (o.get("id").getAsString().equals(id)) return o;
        return null;
    }

    /** Offers customers see: the approved ones. */
    List<JsonObject> approvedOffers() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : offers) if (optString(o, "status").equalsIgnoreCase("approved")) out.add(o);
        return out;
    }

    OfferClaim offerClaim(Account a, String offerId) {
        for (OfferClaim c : offerClaims) if (c.account == a && c.offerId.equals(offerId)) return c;
        return null;
    }

    /** Records a booking with a fresh 4-digit otp. Callers have checked qty and balance. */
    Booking addBooking(Account a, JsonObject service, Slot slot, int qty, BigDecimal amount, String couponCode,
                       BigDecimal couponAmount) {
        Booking b = new Booking(String.valueOf(nextBooking++), a, service.get("vendor_id").getAsString(),
                service.get("id").getAsString(), slot, qty, amount, couponCode, couponAmount,
                String.valueOf(1000 + random.nextInt(9000)));
        bookings.add(b);
        return b;
    }

    Booking booking(String id) {
        for (Booking b : bookings) if (b.id.equals(id)) return b;
        return null;
    }

    // ---- notifications, support queries ---------------------------------------------------

    /**
     * Adds a notification for the account from the seeded text of this event, with {name}
     * placeholders taken from values (name, value, name, value, ...). An event without seeded text
     * adds nothing.
     */
    void notify(Account a, String event, String... values) {
        JsonObject text = notificationTexts.get(event);
        if (a == null || text == null) return;
        String title = text.get("title").getAsString();
        String description = text.get("description").getAsString();
        for (int i = 0; i + 1 < values.length; i += 2) {
            title = title.replace("{" + values[i] + "}", values[i + 1]);
            description = description.replace("{" + values[i] + "}", values[i + 1]);
        }
        notifications.add(new Notification(String.valueOf(nextNotification++), a, title, description));
    }

    List<Notification> notificationsOf(Account a) {
        List<Notification> out = new ArrayList<>();
        for (Notification n : notifications) if (n.account == a) out.add(n);
        return out;
    }

    String nextSupportId() {
        return String.valueOf(nextSupport++);
    }

    // ---- uploads --------------------------------------------------------------------------

    /** Keeps an uploaded file under a fresh name, "{n}_{basename}", and returns that name. */
    String storeUpload(String basename, byte[] bytes) {
        String safe = basename.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isEmpty() || safe.startsWith(".")) safe = "file" + safe;
        String name = (nextUpload++) + "_" + safe;
        uploads.put(name, bytes);
        return name;
    }

    /** An uploaded file's bytes, or null. */
    byte[] upload(String name) {
        return uploads.get(name);
    }

    // ---- tokens ---------------------------------------------------------------------------

    String issueToken(Account a) {
        String token = randomString("0123456789abcdef", 40);
        tokens.put(token, a);
        return token;
    }

    /** The customer or vendor a token belongs to, or null. */
    Account byToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    // ---- OTPs -----------------------------------------------------------------------------

    Otp newOtp(String phone) {
        String key;
        do key = randomString("0123456789abcdef", 32); while (otps.containsKey(key));
        Otp o = new Otp(key, phone, String.valueOf(1000 + random.nextInt(9000)));
        otps.put(key, o);
        announce(o);
        return o;
    }

    Otp otpByKey(String key) {
        return otps.get(key);
    }

    /** "Sends" the OTP: records it as the phone's latest and prints it (no SMS is ever sent). */
    void announce(Otp o) {
        latestOtp.put(o.phone, o.code);
        System.out.println("[backend] OTP for " + o.phone + ": " + o.code + " (otp_key " + o.key + ")");
    }

    String latestOtp(String phone) {
        return latestOtp.get(phone);
    }

    /** A verified, not yet spent OTP request for this phone, or null. */
    Otp verifiedOtp(String phone) {
        for (Otp o : otps.values()) if (o.phone.equals(phone) && o.verified && !o.used) return o;
        return null;
    }

    private String randomString(String alphabet, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }
}
