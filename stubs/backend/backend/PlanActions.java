// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// PlanActions: subscription plans, subscribing from the wallet (with referral commission), paying
// the AMC (annual maintenance charge) and referral-code checks.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

final class PlanActions {

    private static final String USER = "user_app.php";

    /** The plan keys the app reads (SubscriptionAdapter: card_bg, UpgradeAdapter: image). */
    private static final List<String> PLAN_KEYS =
            List.of("id", "title", "description", "amount", "validity_days", "card_bg", "image");

    private final State state;

    PlanActions(State state) {
        this.state = state;
    }

    void register(Backend b) {
        b.route(USER, "auth_get", "subscription_plans", (r, c) -> plans(state.plans));
        b.route(USER, "auth_do", "subscribe_to_plan", this::subscribe);
        b.route(USER, "auth_do", "renew_amc", this::renewAmc);
        // The verb is "do", but the app sends the token: it is used only to refuse one's own code.
        b.route(USER, "do", "apply_referral_code", (r, c) -> applyReferralCode(r));
    }

    /**
     * data = [{id, title, description, amount, validity_days, card_bg, image, amc, amc_required}]
     * of these plans (the customer's or the vendor's); amc_required "Yes": the AMC is due as soon
     * as one subscribes.
     */
    static JsonObject plans(List<JsonObject> plans) {
        JsonArray list = new JsonArray();
        for (JsonObject p : plans) {
            JsonObject item = new JsonObject();
            for (String k : PLAN_KEYS) item.add(k, p.get(k).deepCopy());
            item.addProperty("amc", p.get("amc").getAsString());
            item.addProperty("amc_required", State.optString(p, "amc_required").equalsIgnoreCase("Yes") ? "Yes" : "No");
            list.add(item);
        }
        return Reply.ok("Subscription plans", list);
    }

    /**
     * plan_id, optional referral_code (the user app sends none today) -> debits the plan amount
     * from the wallet and makes the caller the plan's holder (subscription_id, subscription).
     * The referrer (the code's owner, else whoever referred the caller at signup) is credited the
     * plan's referral_commission once, and that referral is marked "paid". The caller is notified.
     * data {}
     */
    private JsonObject subscribe(Request r, State.Account a) {
        JsonObject plan = state.plan(r.field("plan_id"));
        if (plan == null) return Reply.fail("Select a valid plan");
        State.Account referrer;
        String code = r.field("referral_code");
        if (code.isEmpty()) {
            referrer = state.signupReferrer(a);
        } else {
            referrer = state.byReferralCode(code);
            if (referrer == null || referrer == a) return Reply.fail("Invalid referral code");
        }
        BigDecimal price = State.amount(plan, "amount");
        if (state.balance(a).compareTo(price) < 0) return Reply.fail("Insufficient wallet balance");

        state.debit(a, price, "Subscription");
        state.subscribe(a, plan);
        state.notify(a, "subscribed", "plan", plan.get("title").getAsString(),
                "expiry_date", a.subscription.get("expiry_date").getAsString());
        payReferral(state, referrer, a, plan);
        return Reply.ok("Subscribed to " + plan.get("title").getAsString() + " plan", new JsonObject());
    }

    /**
     * Credits the referrer (none: null) of the subscriber the plan's referral_commission
     * ("Referral Commission") once, and marks that referral "paid".
     */
    static void payReferral(State state, State.Account referrer, State.Account a, JsonObject plan) {
        if (referrer == null) return;
        State.Referral ref = state.referral(referrer, a);
        if (!ref.status.equals("paid")) {
            BigDecimal commission = State.amount(plan, "referral_commission");
            state.credit(referrer, commission, "Referral Commission", "");
            ref.status = "paid";
            ref.commission = State.money(commission);
        }
    }

    /**
     * Optional referral_code (checked as apply_referral_code does) -> debits the subscription's amc
     * from the wallet ("AMC"; refused when short), sets amc_required "No" and amc_date today. With a
     * code, its owner is credited the plan's amc_referral_commission ("Referral Commission").
     * Refused without a subscription or when no AMC is due. data = {amc_date, wallet_balance}
     */
    private JsonObject renewAmc(Request r, State.Account a) {
        if (a.subscription == null) return Reply.fail("Subscribe to a plan first");
        if (!a.subscription.get("amc_required").getAsString().equalsIgnoreCase("Yes")) {
            return Reply.fail("No AMC is due for your plan");
        }
        State.Account referrer = null;
        String code = r.field("referral_code");
        if (!code.isEmpty()) {
            referrer = state.byReferralCode(code);
            if (referrer == null || referrer == a) return Reply.fail("Invalid referral code");
        }
        BigDecimal amc = new BigDecimal(a.subscription.get("amc").getAsString());
        if (state.balance(a).compareTo(amc) < 0) return Reply.fail("Insufficient wallet balance");

        if (amc.signum() > 0) state.debit(a, amc, "AMC");
        a.subscription.addProperty("amc_required", "No");
        a.subscription.addProperty("amc_date", LocalDate.now().toString());
        JsonObject plan = state.plan(a.subscription.get("plan_id").getAsString());
        if (referrer != null && plan != null) {
            String value = State.optString(plan, "amc_referral_commission");
            BigDecimal commission = value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
            if (commission.signum() > 0) state.credit(referrer, commission, "Referral Commission", "");
            State.Referral ref = state.referral(referrer, a);
            if (!ref.status.equals("paid")) {
                ref.status = "paid";
                ref.commission = State.money(commission);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("amc_date", a.subscription.get("amc_date").getAsString());
        data.addProperty("wallet_balance", State.money(state.balance(a)));
        return Reply.ok("AMC paid", data);
    }

    /** referral_code -> success when it is another account's code, else "Invalid referral code". */
    private JsonObject applyReferralCode(Request r) {
        String code = r.field("referral_code");
        State.Account owner = code.isEmpty() ? null : state.byReferralCode(code);
        if (owner == null || owner == state.byToken(r.token)) return Reply.fail("Invalid referral code");
        return Reply.ok("Referral code applied", new JsonObject());
    }
}
