// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// PlanActions: subscription plans, subscribing from the wallet (with referral commission) and
// referral-code checks.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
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
        b.route(USER, "auth_get", "subscription_plans", (r, c) -> plans());
        b.route(USER, "auth_do", "subscribe_to_plan", this::subscribe);
        // The verb is "do", but the app sends the token: it is used only to refuse one's own code.
        b.route(USER, "do", "apply_referral_code", (r, c) -> applyReferralCode(r));
    }

    /** data = [{id, title, description, amount, validity_days, card_bg, image}] */
    private JsonObject plans() {
        JsonArray list = new JsonArray();
        for (JsonObject p : state.plans) {
            JsonObject item = new JsonObject();
            for (String k : PLAN_KEYS) item.add(k, p.get(k).deepCopy());
            list.add(item);
        }
        return Reply.ok("Subscription plans", list);
    }

    /**
     * plan_id, optional referral_code (the user app sends none today) -> debits the plan amount
     * from the wallet and makes the caller the plan's holder (subscription_id, subscription).
     * The referrer (the code's owner, else whoever referred the caller at signup) is credited the
     * plan's referral_commission once, and that referral is marked "paid". data {}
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
        if (referrer != null) {
            State.Referral ref = state.referral(referrer, a);
            if (!ref.status.equals("paid")) {
                BigDecimal commission = State.amount(plan, "referral_commission");
                state.credit(referrer, commission, "Referral Commission", "");
                ref.status = "paid";
                ref.commission = State.money(commission);
            }
        }
        return Reply.ok("Subscribed to " + plan.get("title").getAsString() + " plan", new JsonObject());
    }

    /** referral_code -> success when it is another account's code, else "Invalid referral code". */
    private JsonObject applyReferralCode(Request r) {
        String code = r.field("referral_code");
        State.Account owner = code.isEmpty() ? null : state.byReferralCode(code);
        if (owner == null || owner == state.byToken(r.token)) return Reply.fail("Invalid referral code");
        return Reply.ok("Referral code applied", new JsonObject());
    }
}
