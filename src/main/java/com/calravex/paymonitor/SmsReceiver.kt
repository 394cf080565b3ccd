package com.calravex.paymonitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.util.UUID

/** Queues each new incoming SMS that PaymentSmsFilter accepts; the inbox is never read. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val store = PendingSmsStore(context)
        // The parts of one sender's multipart message arrive together and are joined in order.
        val added = Telephony.Sms.Intents.getMessagesFromIntent(intent).groupBy { it.originatingAddress }.count { (sender, parts) ->
            val body = parts.joinToString("") { it.messageBody ?: "" }; val at = parts[0].timestampMillis
            PaymentSmsFilter.accepts(context, sender, body).also {
                if (it) store.add(PendingSms(UUID.randomUUID().toString(), sender!!, body, PendingSmsStore.time(at), "pending"))
            }
        }
        if (added > 0) SyncWorker.enqueue(context)
    }
}
