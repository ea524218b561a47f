// Test/dev stand-in for the app's PHP back end (user_app.php, vendor_app.php); not the real back end.
// LotteryActions: lucky-draw slots, paid entries from the wallet, and recent winners.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;

final class LotteryActions {

    private static final String USER = "user_app.php";

    /** Passed on as seeded; actual_entries is computed. */
    private static final List<String> SEEDED_KEYS =
            List.of("slot_code", "title", "image", "card_bg", "entry_fee", "target_entries", "prizes", "rules");

    private final State state;

    LotteryActions(State state) {
        this.state = state;
    }

    void register(Backend b) {
        b.route(USER, "auth_get", "lotteries", (r, c) -> lotteries());
        b.route(USER, "auth_do", "register_lottery_slot", this::registerSlot);
        b.route(USER, "auth_get", "recent_lottery_winners", (r, c) -> winners());
    }

    /**
     * data = [{slot_code, title, image, card_bg, entry_fee, target_entries (int),
     * actual_entries (int, counting the entries registered so far), prizes [string], rules}]
     */
    private JsonObject lotteries() {
        JsonArray list = new JsonArray();
        for (JsonObject l : state.lotteries) {
            JsonObject item = new JsonObject();
            for (String k : SEEDED_KEYS) item.add(k, l.get(k).deepCopy());
            item.addProperty("actual_entries", state.actualEntries(l));
            list.add(item);
        }
        return Reply.ok("Lucky draws", list);
    }

    /** slot_code -> debits entry_fee from the wallet and adds the caller's entry. data {} */
    private JsonObject registerSlot(Request r, State.Account a) {
        JsonObject lottery = state.lottery(r.field("slot_code"));
        if (lottery == null) return Reply.fail("Select a valid lucky draw");
        if (state.actualEntries(lottery) >= lottery.get("target_entries").getAsInt()) {
            return Reply.fail("This lucky draw is full");
        }
        BigDecimal fee = State.amount(lottery, "entry_fee");
        if (state.balance(a).compareTo(fee) < 0) return Reply.fail("Insufficient wallet balance");

        state.debit(a, fee, "Lucky Draw");
        state.lotteryEntries.add(new State.LotteryEntry(a, lottery.get("slot_code").getAsString()));
        return Reply.ok("Registered for " + lottery.get("title").getAsString(), new JsonObject());
    }

    /** data = [{name, rank, prize, title}] */
    private JsonObject winners() {
        JsonArray list = new JsonArray();
        for (JsonObject w : state.winners) list.add(w.deepCopy());
        return Reply.ok(list.isEmpty() ? "No winners yet" : "Recent winners", list);
    }
}
