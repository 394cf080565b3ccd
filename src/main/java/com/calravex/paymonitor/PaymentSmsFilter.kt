package com.calravex.paymonitor

import android.content.Context
import java.util.Locale

/** Which provider an SMS sender is, and the rule that decides whether an SMS is collected. */
object PaymentSmsFilter {
    private val senders = mapOf("BKASH" to "bKash", "NAGAD" to "Nagad", "ROCKET" to "Rocket", "DBBL" to "Rocket", "16216" to "Rocket", "UPAY" to "Upay")
    private val otp = Regex("\\botp\\b|verification code|one[- ]time")

    fun provider(sender: String?): String? = senders[sender?.trim()?.uppercase(Locale.ROOT)]

    /** A provider's sender, that provider enabled on the Providers tab, and a received payment that is not an OTP. */
    fun accepts(context: Context, sender: String?, body: String): Boolean {
        val provider = provider(sender) ?: return false
        val text = body.lowercase(Locale.ROOT)
        return context.getSharedPreferences("monitor_settings", Context.MODE_PRIVATE).getBoolean(provider, true) && "received" in text && !otp.containsMatchIn(text)
    }
}
