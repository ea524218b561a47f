// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// AccountActions: login, registration, phone OTP, password reset and vendor types, for both apps.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static backend.State.CUSTOMER;
import static backend.State.VENDOR;

final class AccountActions {

    private static final String USER = "user_app.php";
    private static final String VEN = "vendor_app.php";

    private final State state;

    AccountActions(State state) {
        this.state = state;
    }

    void register(Backend b) {
        b.route(USER, "do", "user_login", (r, c) -> login(CUSTOMER, r));
        b.route(USER, "do", "user_registration", (r, c) -> signup(CUSTOMER, r));
        b.route(USER, "do", "user_reset_password", (r, c) -> resetPassword(CUSTOMER, r));
        b.route(USER, "do", "send_phone_otp", (r, c) -> sendOtp(r));
        b.route(USER, "do", "verify_phone_otp", (r, c) -> verifyOtp(r));
        b.route(USER, "do", "resend_phone_otp", (r, c) -> resendOtp(r));
        b.route(VEN, "do", "user_login", (r, c) -> login(VENDOR, r));
        b.route(VEN, "do", "user_registration", (r, c) -> signup(VENDOR, r));
        b.route(VEN, "do", "user_reset_password", (r, c) -> resetPassword(VENDOR, r));
        b.route(VEN, "get", "vendor_types", (r, c) -> vendorTypes());
    }

    /** username (email or phone), password -> data.auth_token */
    private JsonObject login(String kind, Request r) {
        String username = r.field("username");
        String password = r.raw("password");
        if (username.isEmpty() || password.isEmpty()) return Reply.fail("Enter username and password");
        State.Account a = state.byLogin(kind, username);
        if (a == null || !a.password.equals(password)) return Reply.fail("Invalid username or password");
        return Reply.ok("Login successful", Reply.data("auth_token", state.issueToken(a)));
    }

    /**
     * name, email, phone, password, referral_code, plus dob (customer) or type (vendor)
     * -> data.auth_token. The new account is logged in.
     */
    private JsonObject signup(String kind, Request r) {
        String name = r.field("name");
        String email = r.field("email");
        String phone = r.field("phone");
        String password = r.raw("password");
        String code = r.field("referral_code");

        List<String> missing = new ArrayList<>();
        if (name.isEmpty()) missing.add("name");
        if (email.isEmpty()) missing.add("email");
        if (phone.isEmpty()) missing.add("phone");
        if (password.trim().isEmpty()) missing.add("password");
        if (!missing.isEmpty()) return Reply.fail("Required: " + String.join(", ", missing));

        String type = null;
        if (kind.equals(VENDOR)) {
            type = knownVendorType(r.field("type"));
            if (type == null) return Reply.fail("Select a valid vendor type");
        }
        if (state.byPhone(kind, phone) != null) return Reply.fail("Mobile number already registered");
        if (state.byEmail(kind, email) != null) return Reply.fail("Email already registered");
        State.Account referrer = null;
        if (!code.isEmpty()) {
            referrer = state.byReferralCode(code);
            if (referrer == null) return Reply.fail("Invalid referral code");
        }

        State.Account a = state.newAccount(kind);
        a.password = password;
        a.fields.put("name", name);
        a.fields.put("email", email);
        a.fields.put("phone", phone);
        if (kind.equals(CUSTOMER)) a.fields.put("dob", normaliseDate(r.field("dob")));
        else a.fields.put("type", type);
        if (referrer != null) state.referrals.add(new State.Referral(referrer, a));
        return Reply.ok("Registration successful", Reply.data("auth_token", state.issueToken(a)));
    }

    /** phone -> data.otp_key; the OTP is kept and printed, never texted. */
    private JsonObject sendOtp(Request r) {
        String phone = r.field("phone");
        if (phone.isEmpty()) return Reply.fail("Enter mobile number");
        State.Otp o = state.newOtp(phone);
        return Reply.ok("OTP sent to " + phone, Reply.data("otp_key", o.key));
    }

    /** otp, otp_key -> success when they match; marks the request verified. */
    private JsonObject verifyOtp(Request r) {
        State.Otp o = state.otpByKey(r.field("otp_key"));
        if (o == null || !o.code.equals(r.field("otp"))) return Reply.fail("Invalid OTP");
        o.verified = true;
        return Reply.ok("OTP verified", new JsonObject());
    }

    /** phone, otp_key -> sends the same OTP again; the key stays valid. data.otp_key */
    private JsonObject resendOtp(Request r) {
        State.Otp o = state.otpByKey(r.field("otp_key"));
        if (o == null) return Reply.fail("OTP request not found, please request a new OTP");
        String phone = r.field("phone");
        if (!phone.isEmpty() && !phone.equals(o.phone)) return Reply.fail("Mobile number does not match the OTP request");
        state.announce(o);
        return Reply.ok("OTP sent again to " + o.phone, Reply.data("otp_key", o.key));
    }

    /** username (the phone, whose OTP must have been verified), password. */
    private JsonObject resetPassword(String kind, Request r) {
        String phone = r.field("username");
        String password = r.raw("password");
        if (phone.isEmpty() || password.trim().isEmpty()) return Reply.fail("Enter mobile number and new password");
        State.Account a = state.byPhone(kind, phone);
        if (a == null) return Reply.fail("No account found with this mobile number");
        State.Otp o = state.verifiedOtp(phone);
        if (o == null) return Reply.fail("Verify the OTP sent to this mobile number first");
        o.used = true;
        a.password = password;
        return Reply.ok("Password changed successfully. Please login with your new password.", new JsonObject());
    }

    /** data = array of vendor-type strings */
    private JsonObject vendorTypes() {
        JsonArray types = new JsonArray();
        state.vendorTypes.forEach(types::add);
        return Reply.ok("Vendor types", types);
    }

    /** The seed's spelling of a vendor type (matched ignoring case), or null. */
    private String knownVendorType(String type) {
        for (String t : state.vendorTypes) if (t.equalsIgnoreCase(type)) return t;
        return null;
    }

    /** "2000-1-5" -> "2000-01-05"; anything else is kept as sent. */
    static String normaliseDate(String s) {
        String[] p = s.split("-");
        if (p.length != 3 || !s.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) return s;
        return String.format("%s-%02d-%02d", p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    }
}
