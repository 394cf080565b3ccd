package com.calravex.paymonitor

import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The paired merchant server's API, at the api_base_url in SecureStore. */
class ApiClient(context: Context) {
    class Pairing(val deviceId: String, val deviceSecret: String)
    /** The server answered 401: it does not know this device (or pairing code). */
    class UnknownDevice : IOException("401")

    private val secure = SecureStore(context)

    fun pair(code: String) = post("/api/devices/pair", JSONObject().put("code", code)).run { Pairing(getString("deviceId"), getString("deviceSecret")) }

    /** Sends one queued SMS; gives the server's status, "accepted" or "duplicate". */
    fun send(sms: PendingSms): String = post("/api/sms", JSONObject().put("id", sms.id).put("sender", sms.sender).put("body", sms.body).put("receivedAt", sms.receivedAt),
        mapOf("X-Device-Id" to secure.get("device_id"), "Authorization" to "Bearer ${secure.get("device_secret")}")).getString("status")

    private fun post(path: String, json: JSONObject, headers: Map<String, String?> = emptyMap()): JSONObject {
        val http = URL(secure.get("api_base_url") + path).openConnection() as HttpURLConnection
        try {
            http.requestMethod = "POST"; http.doOutput = true; http.connectTimeout = 15000; http.readTimeout = 15000
            http.setRequestProperty("Content-Type", "application/json"); headers.forEach { (name, value) -> http.setRequestProperty(name, value) }
            http.outputStream.use { it.write(json.toString().toByteArray()) }
            when (http.responseCode) {
                200 -> return JSONObject(http.inputStream.bufferedReader().use { it.readText() })
                401 -> throw UnknownDevice()
                else -> throw IOException("HTTP ${http.responseCode}")
            }
        } finally { http.disconnect() }
    }
}
