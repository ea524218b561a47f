// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// State: the in-memory data (accounts, tokens, OTPs, referrals, wallet ledgers, uploads, plans,
// lotteries and other seeded content), seeded from seed.json.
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

    final List<String> vendorTypes = new ArrayList<>();
    // Seeded content, kept as the seed's JSON objects (see seed.json for their keys).
    final List<JsonObject> plans = new ArrayList<>();
    final List<JsonObject> lotteries = new ArrayList<>();
    final List<JsonObject> winners = new ArrayList<>();
    final List<JsonObject> brands = new ArrayList<>();
    final List<LotteryEntry> lotteryEntries = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();   // files from auth_update=profile, by name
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
        addObjects(seed.getAsJsonArray("lotteries"), s.lotteries);
        addObjects(seed.getAsJsonArray("lottery_winners"), s.winners);
        addObjects(seed.getAsJsonArray("brands"), s.brands);
        return s;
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
        s.addProperty("amc_required", "No");
        s.addProperty("amc_description", plan.get("amc_description").getAsString());
        s.addProperty("amc_image", plan.get("amc_image").getAsString());
        a.subscription = s;
        a.fields.put("subscription_id", id);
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
