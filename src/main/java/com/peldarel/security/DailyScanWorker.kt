package com.peldarel.security

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The automatic daily scan: a periodic job that scans the installed apps, checks their hashes
 * against the signature service and stores the outcome under "last" in "og_auto_scan".
 */
class DailyScanWorker : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            runScan(this)
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_ID = 0x0d5c

        /** On schedules one daily job, kept over a reboot, in place of any earlier one; off cancels it. */
        fun schedule(context: Context, on: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java)!!
            if (!on) {
                scheduler.cancel(JOB_ID)
                return
            }
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, DailyScanWorker::class.java))
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .setPersisted(true)
                .build()
            scheduler.schedule(job)
        }

        private fun runScan(context: Context) {
            val scans = ApkScanner.scan(context, false) { _, _, _ -> }
            // A failed lookup leaves no matches; the behavioural scores still count.
            val matches = try {
                ApkScanner.lookup(scans.mapNotNull { it.sha256 })
            } catch (e: Exception) {
                emptyMap()
            }
            val flagged = scans.filter {
                it.sha256 in matches || ApkScanner.suspicionScore(it) >= ApkScanner.SUSPICIOUS_AT
            }
            val last = JSONObject()
                .put("at", System.currentTimeMillis() / 1000)
                .put("apps", scans.size)
                .put("flagged", JSONArray(flagged.map { it.packageName }))
            context.getSharedPreferences("og_auto_scan", Context.MODE_PRIVATE)
                .edit().putString("last", last.toString()).apply()
        }
    }
}
