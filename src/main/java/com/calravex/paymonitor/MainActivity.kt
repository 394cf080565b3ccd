/*
 * Builds a code-only, single-activity interface for a phone that queues incoming payment SMS and
 * syncs them to a paired server. render() throws away and rebuilds the whole view tree on every
 * state change. It picks activity(), providers() or config() from tab, and each of these adds
 * cards to the shared content column. Pairing runs on a one-thread executor, writes the endpoint
 * and device credentials to SecureStore, then returns to the main thread to re-render. While the
 * activity is resumed, a handler-posted runnable polls the stores and re-renders only when their
 * combined state changes.
 */
package com.calravex.paymonitor

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.net.URI
import java.util.concurrent.Executors

class MainActivity : Activity() {
    /**
     * Reassigned on every render(); card() and the tab builders add to whichever column is
     * current, so they may only run after render() has set it.
     */
    private lateinit var content: LinearLayout
    /**
     * True from the moment a validated pairing request is queued until its callback runs; while
     * set, the input fields are disabled and the button shows "Connecting…" without acting, which
     * blocks a second concurrent pair() call.
     */
    private var pairing = false
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * tab and filter hold the selected names as plain strings matched literally in render() and
     * activity(); an unknown tab value falls through to activity().
     */
    private var tab = "Activity"
    private var filter = "All"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Release builds mark the window secure so screenshots and screen capture cannot record
        // the shown SMS text; debug builds leave capture allowed.
        if (!BuildConfig.DEBUG) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        render()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here shows a permission granted in system settings on return; the postDelayed
        // is balanced by removeCallbacks in onPause, so one polling chain runs per resume.
        render()
        handler.postDelayed(refresh, 5000)
    }

    override fun onPause() {
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    /**
     * shutdown() still runs an already queued pairing task. Its UI callback then relies on the
     * isFinishing checks before render() and the permission dialog.
     */
    override fun onDestroy() { executor.shutdown(); super.onDestroy() }

    /**
     * Converts dp to pixels, truncating: 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun shape(color: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(20).toFloat()
    }

    private fun label(value: String, size: Float = 15f, color: Int = ink, bold: Boolean = false) = TextView(this).apply {
        text = value; textSize = size; setTextColor(color); if (bold) setTypeface(null, Typeface.BOLD); setPadding(0, dp(5), 0, dp(5))
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Creating a card also appends it to content, so the order of card() calls is the order on
     * screen.
     */
    private fun card(color: Int = Color.WHITE) = column().also {
        it.background = shape(color); it.setPadding(dp(20), dp(16), dp(20), dp(16))
        content.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) })
    }

    private fun button(title: String, action: () -> Unit) = Button(this).apply {
        // The selected style comes only from a leading "•" in the title; callers mark the current
        // tab or filter by prefixing "• ".
        text = title; isAllCaps = false; textSize = 14f; val selected = title.startsWith("•"); setTextColor(if (selected) Color.WHITE else teal)
        background = RippleDrawable(ColorStateList.valueOf(Color.rgb(170, 221, 205)), shape(if (selected) teal else Color.rgb(224, 241, 233)), null)
        // Removing the animator drops the default press elevation, so the flat rounded background
        // is the only visual state.
        stateListAnimator = null
        minHeight = dp(48); setPadding(dp(8), dp(8), dp(8), dp(8)); setOnClickListener { action() }
    }

    private fun render() {
        // Guards late calls, such as pairing callbacks that arrive after the activity has started
        // finishing.
        if (isFinishing || isDestroyed) return
        val root = column().apply { setBackgroundColor(canvas); fitsSystemWindows = true }
        root.addView(column().apply {
            setPadding(dp(22), dp(16), dp(22), dp(8))
            addView(label("N /  NextGen Pay", 24f, teal, true))
            addView(label("MERCHANT COMPANION  /  SMS SYNC", 10f, muted, true))
        })
        content = column().apply { setPadding(dp(18), dp(8), dp(18), dp(16)) }
        // Zero height with weight 1 makes the scroll area take all the space left between the
        // header and the bottom tab bar.
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // Must run after content is assigned and before the tab bar is added, so the bar stays at
        // the bottom.
        when (tab) { "Providers" -> providers(); "Config" -> config(); else -> activity() }
        root.addView(LinearLayout(this).apply {
            setPadding(dp(8), dp(4), dp(8), dp(8)); setBackgroundColor(Color.WHITE)
            listOf("Activity", "Providers", "Config").forEach { name ->
                addView(button((if (name == tab) "• " else "") + name) {
                    tab = name; render()
                }, LinearLayout.LayoutParams(0, dp(56), 1f))
            }
        })
        // Replacing the hierarchy drops any unsaved text typed into fields, because every render
        // creates new views.
        setContentView(root)
    }

    private fun activity() {
        // One snapshot of the queue feeds both counters and the list, so they agree within one
        // render.
        val secure = SecureStore(this); val all = PendingSmsStore(this).all()
        // Pending counts "pending" and "retry", synced counts "accepted" and "duplicate"; statuses
        // [pending, retry, accepted, failed] give 2 pending and 1 synced, and the failed entry
        // appears only under All.
        val pending = all.count { it.status in listOf("pending", "retry") }; val synced = all.count { it.status in listOf("accepted", "duplicate") }
        card(ink).apply {
            addView(label("আপনার payment inbox", 23f, Color.WHITE, true))
            addView(label(if (secure.get("device_id") == null) "Setup required • আগে device pair করুন" else "Device paired • Ready to receive", 13f, Color.rgb(154, 225, 201)))
            addView(label("$pending pending    /    $synced synced", 21f, Color.WHITE, true))
            addView(label("এই ফোনে সংরক্ষিত history; bank balance নয়।", 11f, Color.LTGRAY))
            addView(button("↻  Sync now") {
                // Without a device_id the button jumps to Config instead of queuing a sync.
                if (secure.get("device_id") == null) { tab = "Config"; render() } else { SyncWorker.enqueue(this@MainActivity); toast("Sync queued • internet এলে পাঠানো হবে") }
            })
        }
        content.addView(label("Last sync: ${secure.get("last_sync") ?: "এখনো হয়নি"}", 11f, muted))
        secure.get("sync_error")?.let { content.addView(label(it, 12f, Color.rgb(171, 72, 34))) }
        if (checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            content.addView(button("SMS permission দিন →") { disclosePermission() })
        }
        content.addView(LinearLayout(this).apply {
            listOf("All", "Pending", "Retry", "Synced").forEach { item ->
                addView(button((if (filter == item) "• " else "") + item) { filter = item; render() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }
        })
        // Reversing puts the last stored entry first; "All" and any unmatched filter keep every
        // entry.
        val visible = all.reversed().filter {
            when (filter) { "Pending" -> it.status == "pending"; "Retry" -> it.status == "retry"; "Synced" -> it.status in listOf("accepted", "duplicate"); else -> true }
        }
        if (visible.isEmpty()) card().apply {
            addView(label("সব পরিষ্কার ✦", 22f, teal, true))
            addView(label("এই তালিকায় এখন কোনো SMS নেই। Pair ও permission দেওয়ার পর supported incoming payment SMS এখানে আসবে।", 14f, muted))
        }
        // The 100-card cap applies after filtering, so each filter shows up to 100 of its own
        // matches.
        visible.take(100).forEach { message ->
            card().apply {
                // When the sender is not mapped to a provider, the raw sender string is shown
                // instead.
                val provider = PaymentSmsFilter.provider(message.sender) ?: message.sender
                addView(label("$provider   /   ${message.status.uppercase()}", 13f, teal, true))
                addView(label(message.receivedAt, 11f, muted)); addView(label(message.body, 15f))
                addView(button("Copy SMS") {
                    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Payment SMS", message.body))
                    toast("Copied • SMS-এ ব্যক্তিগত তথ্য থাকতে পারে")
                })
            }
        }
        content.addView(label("Synced = server-এ পৌঁছেছে; invoice paid হওয়ার নিশ্চয়তা নয়। সর্বশেষ ১০০টি entry দেখানো হচ্ছে।", 12f, muted))
    }

    private fun providers() {
        content.addView(label("আপনার payment channels", 25f, ink, true))
        content.addView(label("শুধু enabled provider-এর নতুন received-payment SMS সংগ্রহ হবে। আগের queued SMS sync চলবে।", 14f, muted))
        // Keys are the display names and default to true, so a provider counts as enabled until
        // its switch is turned off; each toggle is saved at once.
        val prefs = getSharedPreferences("monitor_settings", Context.MODE_PRIVATE)
        // Only the first value of each pair is stored; the second is just the sender text shown
        // under the switch.
        listOf("bKash" to "BKASH", "Nagad" to "NAGAD", "Rocket" to "ROCKET · DBBL · 16216", "Upay" to "UPAY").forEach { (key, sender) ->
            card().apply {
                addView(Switch(this@MainActivity).apply {
                    text = key; textSize = 20f; setTextColor(ink); minHeight = dp(48); isChecked = prefs.getBoolean(key, true)
                    setOnCheckedChangeListener { _, enabled -> prefs.edit().putBoolean(key, enabled).apply() }
                })
                addView(label("Allowed sender: $sender", 12f, muted))
            }
        }
        card(ink).apply { addView(label("Private by design", 20f, Color.WHITE, true)); addView(label("OTP, personal chat ও promotional SMS sync করা হয় না। Sender name একা authenticity প্রমাণ করে না; server-side matching প্রয়োজন।", 14f, Color.LTGRAY)) }
    }

    private fun config() {
        content.addView(label("Connect & control", 25f, ink, true))
        // Paired state means only that a device_id is stored.
        val secure = SecureStore(this); val paired = secure.get("device_id") != null
        card().apply {
            addView(label("01 / Device connection", 18f, teal, true))
            addView(label(if (paired) "Paired • secret securely stored" else "Dashboard → Devices থেকে pairing code নিন।", 13f, muted))
            // Prefilled with the stored base URL, or the emulator default; once paired both fields
            // stay disabled, so the endpoint cannot change without revoking first.
            val endpoint = EditText(this@MainActivity).apply { hint = "https://your-domain.com"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI; setText(secure.get("api_base_url") ?: "http://10.0.2.2:3000"); isSingleLine = true; isEnabled = !paired && !pairing }
            val code = EditText(this@MainActivity).apply { hint = "16-character pairing code"; isSingleLine = true; isEnabled = !paired && !pairing; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
            addView(endpoint); addView(code)
            if (!paired) addView(button(if (pairing) "Connecting…" else "Pair securely →") { if (!pairing) pair(endpoint.text.toString().trim().trimEnd('/'), code.text.toString().trim()) })
            if (paired) addView(label("Endpoint পরিবর্তনের আগে dashboard থেকে device revoke করুন। Pending SMS অন্য merchant-এর কাছে যাওয়া ঠেকাতে এখানে re-pair বন্ধ রাখা হয়েছে।", 12f, muted))
        }
        card().apply {
            addView(label("02 / Phone permissions", 18f, teal, true))
            addView(label("Receive SMS: ${if (checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) "Allowed" else "Not allowed"}"))
            addView(button("Allow payment SMS") { disclosePermission() })
            addView(button("Open app settings") { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) })
            addView(button("Battery settings") { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) })
            addView(label("Battery saver বা force-stop sync দেরি করাতে পারে। পুরোনো inbox পড়ার permission এই version নেয় না।", 12f, muted))
        }
        card().apply {
            addView(label("03 / Data & privacy", 18f, teal, true))
            addView(label("Payment SMS, sender ও received time আপনার configured server-এ যায়। Queue ও device secret Android Keystore দিয়ে encrypted।", 13f, muted))
            addView(button("Clear local completed history") {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Local history মুছবেন?")
                    .setMessage("শুধু এই ফোনের completed history মুছবে। Pending SMS ও server-এর payment record থাকবে। এই local history ফেরানো যাবে না।")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Clear") { _, _ -> PendingSmsStore(this@MainActivity).clearHistory(); render() }
                    .show()
            })
        }
    }

    /**
     * The explanation dialog comes first; the system permission request is made only from its
     * positive button.
     */
    private fun disclosePermission() { AlertDialog.Builder(this)
        .setTitle("Payment SMS access")
        .setMessage("NextGen Pay background-এ enabled bKash/Nagad/Rocket/Upay received-payment SMS detect করে। SMS text, sender ও সময় configured merchant server-এ পাঠানো হবে। অন্য SMS বা পুরোনো inbox upload করা হবে না। সম্মতি দিলে Android permission চাইবে।")
        .setNegativeButton("এখন নয়", null)
        .setPositiveButton("সম্মতি দিচ্ছি") { _, _ -> requestPermissions(arrayOf(android.Manifest.permission.RECEIVE_SMS), 701) }
        .show() }

    private fun pair(endpoint: String, code: String) {
        // A string that URI cannot parse becomes null and fails the host check below.
        val parsed = runCatching { URI(endpoint) }.getOrNull()
        // Only a bare origin is accepted: HTTPS, or plain HTTP to the emulator host in debug builds.
        val safe = parsed?.host != null && parsed.userInfo == null && parsed.query == null && parsed.fragment == null && (parsed.path.isNullOrEmpty() || parsed.path == "/") && (parsed.scheme == "https" || (BuildConfig.DEBUG && parsed.scheme == "http" && parsed.host == "10.0.2.2"))
        // The code must be exactly 16 hex digits: "0123456789abcdef" passes, and any 'g' fails;
        // toast returns Unit, so this return just exits.
        if (!safe || !Regex("^[A-Fa-f0-9]{16}$").matches(code)) return toast("Valid HTTPS origin ও 16-character code দিন")
        // Set on the main thread before queuing, so a render before the task runs already disables
        // the inputs.
        pairing = true
        executor.execute {
            val secure = SecureStore(this)
            val previous = secure.get("api_base_url")
            runCatching {
                // The new endpoint is in SecureStore while ApiClient.pair runs, and it is kept
                // only if pairing succeeds.
                secure.put("api_base_url", endpoint); ApiClient(this).pair(code)
            }.onSuccess { result ->
                secure.put("device_id", result.deviceId); secure.put("device_secret", result.deviceSecret); runOnUiThread {
                    // Order matters: clear pairing and switch tab before rendering, show the
                    // disclosure only if the activity is still alive, then queue the first sync.
                    pairing = false; tab = "Activity"; render(); if (!isFinishing && !isDestroyed) disclosePermission(); SyncWorker.enqueue(this)
                }
            }.onFailure {
                // Restore the endpoint that was configured before this attempt.
                if (previous == null) secure.remove("api_base_url") else secure.put("api_base_url", previous)
                // The failure render re-enables the inputs, but the typed code is gone because the
                // fields are rebuilt.
                runOnUiThread { pairing = false; render(); toast("Pairing হয়নি। Code এবং server পরীক্ষা করুন।") }
            }
        }
    }
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    // Re-renders the activity tab every 5 seconds, but only when the queue or sync state changed.
    private val refresh = object : Runnable {
        override fun run() {
            // Other tabs are not polled, but the chain still reschedules so polling resumes when
            // the user returns to Activity.
            if (tab == "Activity") {
                val secure = SecureStore(this@MainActivity)
                // The signature joins the queue's hash with last_sync and sync_error; a missing
                // value becomes the text "null" in the string.
                val signature = PendingSmsStore(this@MainActivity).all().hashCode().toString() + secure.get("last_sync") + secure.get("sync_error")
                if (signature != activityFingerprint) { activityFingerprint = signature; render() }
            }
            // Reschedules itself every time; only onPause's removeCallbacks stops the chain.
            handler.postDelayed(this, 5000)
        }
    }
    /**
     * Starts empty, so the first poll on the Activity tab after the runnable is created always
     * differs and triggers a render.
     */
    private var activityFingerprint = ""

    /**
     * Property initializers run when the activity is constructed, before onCreate, so these colors
     * are ready for the first render even though they are declared last.
     */
    private val ink = Color.rgb(20, 43, 48)
    private val teal = Color.rgb(0, 120, 107)
    private val muted = Color.rgb(99, 119, 122)
    private val canvas = Color.rgb(242, 247, 245)
}
