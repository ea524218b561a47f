// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// WalletActions: the dashboard summary (balance, coupon counts, referrals), the ledger and top-ups.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

final class WalletActions {

    private static final String USER = "user_app.php";
    private static final String VEN = "vendor_app.php";

    private final State state;

    WalletActions(State state) {
        this.state = state;
    }

    void register(Backend b) {
        b.route(USER, "auth_get", "summary_dashboard", (r, c) -> summary(c));
        b.route(USER, "auth_get", "wallet_txns", (r, c) -> txns(c));
        b.route(USER, "auth_do", "wallet_topup", this::topup);
        b.route(VEN, "auth_do", "wallet_topup", this::topup);
    }

    /**
     * data = {wallet_balance, coupons {total, used, pending}, referrals {total, paid, unpaid}}.
     * coupons.pending is total - used: the coupons the account can still use.
     * Referral items are {name, referral_status, referral_commission}; "unpaid" holds every
     * referral not yet paid (status "NA" or "unpaid").
     */
    private JsonObject summary(State.Account a) {
        JsonObject data = new JsonObject();
        data.addProperty("wallet_balance", State.money(state.balance(a)));

        // used: coupons this account redeemed; total: those plus the ones it can still use.
        int used = state.redemptionsBy(a).size();
        int total = used + state.couponsAvailableTo(a).size();
        JsonObject coupons = new JsonObject();
        coupons.addProperty("total", String.valueOf(total));
        coupons.addProperty("used", String.valueOf(used));
        coupons.addProperty("pending", String.valueOf(total - used));
        data.add("coupons", coupons);
        data.add("referrals", referrals(state, a));
        return Reply.ok("Dashboard", data);
    }

    /**
     * The referrals the account made: {total, paid, unpaid}, arrays of {name, referral_status,
     * referral_commission}; "unpaid" holds every referral not yet paid (status "NA" or "unpaid").
     */
    static JsonObject referrals(State state, State.Account a) {
        JsonArray all = new JsonArray(), paid = new JsonArray(), unpaid = new JsonArray();
        List<State.Referral> made = state.referralsBy(a);
        for (State.Referral ref : made) {
            JsonObject item = new JsonObject();
            item.addProperty("name", ref.referred.get("name"));
            item.addProperty("referral_status", ref.status);
            item.addProperty("referral_commission", ref.commission);
            all.add(item);
            (ref.status.equals("paid") ? paid : unpaid).add(item.deepCopy());
        }
        JsonObject referrals = new JsonObject();
        referrals.add("total", all);
        referrals.add("paid", paid);
        referrals.add("unpaid", unpaid);
        return referrals;
    }

    /** data = the caller's ledger, newest first: [{id, amount, type, description, created_at, txn_id}] */
    static JsonObject txns(State.Account a) {
        JsonArray list = new JsonArray();
        for (int i = a.ledger.size() - 1; i >= 0; i--) {
            State.Txn t = a.ledger.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("id", t.id);
            item.addProperty("amount", State.money(t.amount));
            item.addProperty("type", t.type);
            item.addProperty("description", t.description);
            item.addProperty("created_at", t.createdAt);
            item.addProperty("txn_id", t.txnId);
            list.add(item);
        }
        return Reply.ok(list.isEmpty() ? "No transactions yet" : "Wallet transactions", list);
    }

    /**
     * amount (e.g. "2000.0"; > 0, at most MAX_TOPUP), txn_id (may be absent) -> credits the caller
     * (a customer on user_app.php, a vendor on vendor_app.php) and notifies it. data {}
     */
    private JsonObject topup(Request r, State.Account a) {
        if (!a.kind.equals(r.script.equals(USER) ? State.CUSTOMER : State.VENDOR)) return Reply.authRequired();
        BigDecimal amount = positiveAmount(r.field("amount"));
        if (amount == null) return Reply.fail("Enter a valid amount");
        state.credit(a, amount, "Wallet Topup", r.field("txn_id"));
        state.notify(a, "wallet_topup", "amount", State.money(amount), "balance", State.money(state.balance(a)));
        return Reply.ok("Rs " + State.money(amount) + " added to your wallet", new JsonObject());
    }

    /** Above this a top-up is taken for a typo (or garbage such as "1E+999") and refused. */
    private static final BigDecimal MAX_TOPUP = new BigDecimal("10000000");

    /** The amount rounded to paise when it is > 0 and at most MAX_TOPUP, else null. */
    static BigDecimal positiveAmount(String s) {
        try {
            BigDecimal v = new BigDecimal(s);
            if (v.compareTo(MAX_TOPUP) > 0) return null;
            v = v.setScale(2, RoundingMode.HALF_UP);
            return v.signum() > 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
