/*
 * Opens the Razorpay checkout once in onCreate, with the amount converted to paise, and sends the
 * outcome back through one result path. Both success and failure finish with RESULT_OK, so the
 * caller must read "result" to tell them apart.
 */
package com.calvivan.bvcindia.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calvivan.bvcindia.R
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import org.json.JSONObject

/**
 * The app's checkout screen: hands the "amount" (rupees) to the Razorpay checkout and returns
 * what it answers: "result" ("payment_successful" when paid), "payment_response", and "status",
 * the payment id.
 */
class RazorpayActivity : AppCompatActivity(), PaymentResultListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing amount is 0.0.
        val amount = intent.getDoubleExtra("amount", 0.0)
        // INR is counted in paise: 199.99 becomes 19998.999..., and rounding gives 19999 rather
        // than the 19998 that truncation would give.
        val options = JSONObject()
            .put("name", getString(R.string.app_name))
            .put("description", "Add money to wallet")
            .put("currency", "INR")
            .put("amount", Math.round(amount * 100))
        // An exception while opening is reported as an invalid-options error and ends the screen
        // like a failed payment.
        try {
            Checkout().open(this, options)
        } catch (e: Exception) {
            onPaymentError(Checkout.INVALID_OPTIONS, e.message)
        }
    }

    override fun onPaymentSuccess(paymentId: String?) {
        finishWith("payment_successful", paymentId ?: "", paymentId)
    }

    override fun onPaymentError(code: Int, response: String?) {
        // On failure "status" is null.
        finishWith("Payment failed", response ?: "", null)
    }

    private fun finishWith(result: String, response: String, paymentId: String?) {
        setResult(RESULT_OK, Intent().putExtra("result", result).putExtra("payment_response", response).putExtra("status", paymentId))
        finish()
    }
}
