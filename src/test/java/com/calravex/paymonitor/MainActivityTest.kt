package com.calravex.paymonitor

import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.PayServer
import stubs.SoftKeyStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.Security
import java.time.Duration
import java.time.Instant
import java.util.HexFormat

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val secure get() = SecureStore(app)
    private val store get() = PendingSmsStore(app)
    private val scheduler get() = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    private val pdus = File("../shared/sms-pdus.txt").readLines().filter { !it.startsWith("#") }.associate { it.split(" | ").let { p -> p[0] to p[3] } }
    private lateinit var server: PayServer

    @Before fun start() {
        Security.removeProvider("AndroidKeyStore"); Security.addProvider(SoftKeyStore())
        server = PayServer(0); System.setProperty("http.proxyPort", "${server.http.address.port}")
    }
    @After fun stop() = server.http.stop(0)

    // The app as Android starts it: the manifest's launcher activity.
    @Suppress("UNCHECKED_CAST") private fun launch(): Activity = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.let {
        Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
    }
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun Activity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }
    private fun Activity.click(text: String) = apply { window.decorView.all().first { it is TextView && it.text.toString() == text }.performClick(); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun until(check: () -> Boolean) { val end = System.nanoTime() + 10_000_000_000; while (!check()) { assertTrue(System.nanoTime() < end); Thread.sleep(20); idle() } }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    private fun sms(vararg kinds: String) = kinds.forEach {
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(HexFormat.of().parseHex(pdus[it]))).putExtra("format", "3gpp")); idle()
    }
    private fun queue(vararg statuses: String) = statuses.forEach { store.add(PendingSms(it, "bKash", "body $it", "2026-12-17 12:34", it)) }
    private fun Activity.pair(endpoint: String = "http://10.0.2.2:3000", code: String = server.code) = apply {
        window.decorView.all().filterIsInstance<EditText>().let { it[0].setText(endpoint); it[1].setText(code) }; click("Pair securely →")
    }
    private fun paired() { launch().click("Config").pair(); until { secure.get("device_id") != null } }
    // The host's part: JobScheduler here only stores the job; the test runs the service that it names.
    @Suppress("UNCHECKED_CAST") private fun runSync() = scheduler.getPendingJob(1)!!.let { job ->
        val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
        service.onStartJob(JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, null))
        shadowOf(service).also { until { it.isJobFinished } }
    }

    @Test fun launchesOnActivityTabAndSwitchesTabs() {
        val activity = launch()
        assertEquals(R.style.AppTheme, activity.themeResId); assertNull(activity.actionBar)
        assertTrue(activity.texts().containsAll(listOf("• Activity", "Setup required • আগে device pair করুন", "সব পরিষ্কার ✦", "SMS permission দিন →")))
        assertTrue("আপনার payment channels" in activity.click("Providers").texts())
    }

    @Test fun countsFiltersAndCopy() {
        queue("pending", "retry", "accepted", "duplicate")
        val activity = launch()
        assertTrue("2 pending    /    2 synced" in activity.texts())
        assertEquals(listOf("body duplicate", "body accepted"), activity.click("Synced").texts().filter { it.startsWith("body") })
        assertEquals(listOf("body retry"), activity.click("Retry").click("Copy SMS").texts().filter { it.startsWith("body") })
        assertEquals("body retry", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
    }

    @Test fun autoRefreshShowsNewEntries() {
        val activity = launch(); queue("pending")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue("body pending" in activity.texts())
    }

    @Test fun clearHistoryKeepsPendingAndRetry() {
        queue("pending", "retry", "accepted", "duplicate")
        launch().click("Config").click("Clear local completed history"); confirm()
        assertEquals(listOf("pending", "retry"), store.all().map { it.status })
    }

    @Test fun permissionsDiscloseThenRequestAndOpenSettings() {
        val activity = launch().click("Config").click("Allow payment SMS")
        assertEquals("Payment SMS access", shadowOf(dialog()).title); confirm()
        shadowOf(activity).lastRequestedPermission.let { assertEquals(listOf(android.Manifest.permission.RECEIVE_SMS), it.requestedPermissions.toList()); assertEquals(701, it.requestCode) }
        assertEquals("package:com.calravex.paymonitor", shadowOf(activity.click("Open app settings")).nextStartedActivity.dataString)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity.click("Battery settings")).nextStartedActivity.action)
    }

    @Test fun secureStoreEncryptsValuesAndQueue() {
        secure.put("device_secret", "s3cret-value"); queue("pending")
        val file = app.getSharedPreferences("secure_store", 0).all.values.joinToString()
        assertTrue("s3cret" !in file && "body pending" !in file)
        assertEquals("s3cret-value", secure.get("device_secret"))
        secure.remove("device_secret"); assertNull(secure.get("device_secret"))
    }

    @Test fun receivedPaymentSmsIsQueuedAndSyncScheduled() {
        sms("bKash: a received payment")
        val entry = store.all().single()
        assertEquals(listOf("bKash", "pending", PendingSmsStore.time(Instant.parse("2026-12-17T06:34:56Z").toEpochMilli())), listOf(entry.sender, entry.status, entry.receivedAt))
        assertTrue(entry.body.startsWith("You have received Tk 500.00") && scheduler.getPendingJob(1)!!.requiredNetwork != null)
    }

    @Test fun otpPromotionAndPersonalChatAreNotCollected() {
        sms("bKash: an OTP", "bKash: a promotion", "a personal chat from a phone number")
        assertTrue(store.all().isEmpty()); assertNull(scheduler.getPendingJob(1))
    }

    @Test fun disabledProviderIsNotCollected() {
        val activity = launch().click("Providers").click("Nagad")
        sms("Nagad: a received payment", "Rocket: a received payment")
        assertEquals(listOf("16216"), store.all().map { it.sender })
        assertTrue("Rocket   /   PENDING" in activity.click("Activity").texts())
    }

    @Test fun syncNowOpensConfigThenPairingStoresDeviceAndQueuesSync() {
        val activity = launch().click("↻  Sync now")
        assertTrue("Connect & control" in activity.texts()); assertNull(scheduler.getPendingJob(1))
        activity.pair(); until { "Device paired • Ready to receive" in activity.texts() }
        assertTrue(secure.get("device_id") != null && scheduler.getPendingJob(1) != null)
        assertEquals("Payment SMS access", shadowOf(dialog()).title)
        // Left before pairing answers: no dialog on the finished screen.
        secure.remove("device_id"); scheduler.cancelAll(); ShadowAlertDialog.reset(); launch().click("Config").apply { finish() }.pair()
        until { scheduler.getPendingJob(1) != null }; assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun pairingRefusesInvalidInputAndRestoresEndpointOnRefusedCode() {
        listOf("http://10.0.2.2:3000" to "12345", "https://pay.example/path" to "0123456789abcdef", "http://pay.example" to "0123456789abcdef").forEach { (endpoint, code) ->
            launch().click("Config").pair(endpoint, code)
            assertEquals("Valid HTTPS origin ও 16-character code দিন", ShadowToast.getTextOfLatestToast()); assertNull(secure.get("api_base_url"))
        }
        secure.put("api_base_url", "https://old.example")
        launch().click("Config").pair(code = "0123456789abcdef")
        until { ShadowToast.getTextOfLatestToast() == "Pairing হয়নি। Code এবং server পরীক্ষা করুন।" }
        assertEquals("https://old.example", secure.get("api_base_url")); assertNull(secure.get("device_id"))
    }

    @Test fun syncMarksEntriesAcceptedThenDuplicate() {
        paired()
        sms("bKash: a received payment"); assertTrue(!runSync().isRescheduleNeeded)
        // The second reached the server once already, as when an answer is lost on the way back.
        sms("Upay: a received payment"); ApiClient(app).send(store.all().last()); assertTrue(!runSync().isRescheduleNeeded)
        assertEquals(listOf("accepted", "duplicate"), store.all().map { it.status })
        assertTrue(secure.get("last_sync") != null && secure.get("sync_error") == null)
    }

    @Test fun failedSyncRetriesAndShowsError() {
        paired(); server.http.stop(0); sms("bKash: a received payment", "Upay: a received payment")
        assertTrue(runSync().isRescheduleNeeded)
        assertEquals(listOf("retry", "retry"), store.all().map { it.status })
        assertTrue(launch().texts().any { it.startsWith("Sync হয়নি") })
    }

    @Test fun revokedDeviceIsUnpaired() {
        paired()
        (URL("http://127.0.0.1:${server.http.address.port}/api/devices/${secure.get("device_id")}").openConnection() as HttpURLConnection).apply { requestMethod = "DELETE"; assertEquals(200, responseCode) }
        sms("bKash: a received payment"); runSync()
        assertTrue(secure.get("device_id") == null && store.all().single().status == "pending")
        assertTrue("Pair securely →" in launch().click("Config").texts())
    }
}
