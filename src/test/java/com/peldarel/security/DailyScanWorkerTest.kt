/*
 * Drives DailyScanWorker through the module's setAutoScan and getAutoScan: the job they schedule
 * and cancel, and what the job stores after TestDevice runs it against the local SignatureService.
 */
package com.peldarel.security

import android.app.job.JobScheduler
import com.peldarel.security.TestDevice.app
import com.peldarel.security.TestDevice.call
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyScanWorkerTest {
    private val module = TestDevice.module()
    private val scheduler = app.getSystemService(JobScheduler::class.java)!!

    @Test
    fun autoScanSchedulesOneDailyJobAndCancelsIt() {
        assertEquals(true, call { module.setAutoScan(true, it) }.value)
        // A second enable must replace the job, so exactly one stays pending.
        call { module.setAutoScan(true, it) }
        val job = scheduler.allPendingJobs.single()
        assertTrue(job.isPeriodic && job.isPersisted)
        assertEquals(TimeUnit.DAYS.toMillis(1), job.intervalMillis)
        assertEquals(true, call { module.getAutoScan(it) }.map["on"])

        call { module.setAutoScan(false, it) }
        assertEquals(0, scheduler.allPendingJobs.size)
        assertEquals(false, call { module.getAutoScan(it) }.map["on"])
    }

    @Test
    fun dailyScanFlagsMatchedAndSuspiciousApps() {
        // spy is sideloaded with accessibility and device admin on, the signals that
        // ApkScannerTest scores 8; eicar comes from the store but its hash is listed; notes is
        // from the store and unlisted, so it must not be flagged.
        TestDevice.install("com.example.spy", "spy")
        TestDevice.enableAccessibilityService("com.example.spy")
        TestDevice.makeDeviceAdmin("com.example.spy")
        TestDevice.install("com.example.eicar", TestDevice.EICAR, installer = "com.android.vending")
        TestDevice.install("com.example.notes", "notes", installer = "com.android.vending")
        TestDevice.withSignatureService {
            call { module.setAutoScan(true, it) }
            TestDevice.runScheduledJob()
        }

        val last = JSONObject(call { module.getAutoScan(it) }.map["last"] as String)
        val flagged = last.getJSONArray("flagged")
        assertEquals(setOf("com.example.spy", "com.example.eicar"), List(flagged.length(), flagged::getString).toSet())
        // Three apps, because the test app's own package is not counted.
        assertEquals(3, last.getInt("apps"))
        // at holds seconds since the epoch.
        assertTrue(last.getLong("at") > 0)
    }
}
