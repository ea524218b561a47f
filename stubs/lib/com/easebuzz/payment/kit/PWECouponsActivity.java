// Stand-in for the Easebuzz payment kit's checkout screen, whose AAR no registry serves here: it
// takes the same extras (txnid, amount, ...) and answers with the same result extras the app reads,
// "result" and "payment_response". It never pays by itself: back, or cancel(), finishes with
// "user_cancelled"; only pay(), which no app code calls (a test does), finishes with
// "payment_successful". Only what the app uses.
package com.easebuzz.payment.kit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class PWECouponsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText("Payment of " + extra("amount") + " is not available here.");
        root.addView(message);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> cancel());
        root.addView(cancel);
        setContentView(root);
    }

    /** Finishes as a successful payment of the amount asked for. */
    public void pay() {
        finishWith(RESULT_OK, "payment_successful", "success");
    }

    /** Finishes as a payment the user cancelled. */
    public void cancel() {
        finishWith(RESULT_CANCELED, "user_cancelled", "userCancelled");
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void finishWith(int resultCode, String result, String status) {
        // The kit's real payment_response carries many more gateway fields; this one holds only
        // txnid, amount, productinfo and status.
        String response = "{\"txnid\":" + JSONObject.quote(extra("txnid"))
                + ",\"amount\":" + JSONObject.quote(extra("amount"))
                + ",\"productinfo\":" + JSONObject.quote(extra("productinfo"))
                + ",\"status\":" + JSONObject.quote(status) + "}";
        Intent data = new Intent();
        data.putExtra("result", result);
        data.putExtra("payment_response", response);
        setResult(resultCode, data);
        finish();
    }

    /** An extra as text, whatever type the caller put it as ("amount" is a Double or a String). */
    private String extra(String key) {
        Bundle extras = getIntent().getExtras();
        Object value = extras == null ? null : extras.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
