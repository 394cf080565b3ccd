package com.calravex.paymonitor

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/** Sends the queue's "pending" and "retry" entries to the paired server, whenever a network is there. */
class SyncWorker : JobService() {
    override fun onStartJob(params: JobParameters): Boolean { Thread { jobFinished(params, !sync()) }.start(); return true }
    override fun onStopJob(params: JobParameters) = true

    /** false when an entry failed and the job is to run again later. */
    private fun sync(): Boolean {
        val secure = SecureStore(this); val store = PendingSmsStore(this); val api = ApiClient(this)
        if (secure.get("device_id") == null) return true
        var error: String? = null
        for (sms in store.all().filter { it.status in listOf("pending", "retry") }) {
            try { store.setStatus(sms.id, api.send(sms)) } catch (e: ApiClient.UnknownDevice) {
                // Revoked on the dashboard: unpair, so that Config can pair again.
                secure.remove("device_id"); secure.remove("device_secret"); secure.put("sync_error", "Device revoked • Config থেকে আবার pair করুন"); return true
            } catch (e: Exception) { store.setStatus(sms.id, "retry"); error = "Sync হয়নি • পরে আবার চেষ্টা হবে (${e.message})" }
        }
        if (error != null) { secure.put("sync_error", error); return false }
        secure.put("last_sync", PendingSmsStore.time()); secure.remove("sync_error"); return true
    }

    companion object {
        fun enqueue(context: Context) {
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(JobInfo.Builder(1, ComponentName(context, SyncWorker::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build())
        }
    }
}
