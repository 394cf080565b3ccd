package com.calravex.paymonitor

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A queued SMS; id is what the server recognises a duplicate by. receivedAt is a display string. */
data class PendingSms(val id: String, val sender: String, val body: String, val receivedAt: String, val status: String)

/** The SMS queue, oldest first, kept as one JSON value in SecureStore so that it is encrypted too. */
class PendingSmsStore(context: Context) {
    private val secure = SecureStore(context)

    fun all(): List<PendingSms> = synchronized(lock) {
        val items = JSONArray(secure.get("queue") ?: "[]")
        (0 until items.length()).map { items.getJSONObject(it).run { PendingSms(getString("id"), getString("sender"), getString("body"), getString("receivedAt"), getString("status")) } }
    }

    fun add(sms: PendingSms) = update { it + sms }
    fun setStatus(id: String, status: String) = update { queue -> queue.map { if (it.id == id) it.copy(status = status) else it } }
    fun clearHistory() = update { queue -> queue.filter { it.status !in listOf("accepted", "duplicate") } }

    // The SMS receiver and the sync job write from different threads: each read-modify-write holds the lock.
    private fun update(change: (List<PendingSms>) -> List<PendingSms>) = synchronized(lock) {
        secure.put("queue", JSONArray(change(all()).map { JSONObject(mapOf("id" to it.id, "sender" to it.sender, "body" to it.body, "receivedAt" to it.receivedAt, "status" to it.status)) }).toString())
    }

    companion object {
        private val lock = Any()
        fun time(millis: Long = System.currentTimeMillis()): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(millis))
    }
}
