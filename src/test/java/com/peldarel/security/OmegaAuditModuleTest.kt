/*
 * Checks OmegaAuditModule as JavaScript would reach it: the module comes from TestDevice.module,
 * promise methods go through TestDevice.call, and emitted events collect in the events list.
 * Covers its name and constants, the permission audit, hashing of installed apps with progress
 * events, hashing by URI, and the intents for uninstalling and opening app info.
 */
package com.peldarel.security

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.peldarel.security.TestDevice.app
import com.peldarel.security.TestDevice.call
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OmegaAuditModuleTest {
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val module = TestDevice.module(events)

    /**
     * Formats the digest as lowercase hex; %02x formats a Byte unsigned, so -1 comes out as ff.
     */
    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Suppress("UNCHECKED_CAST")
    private fun apps(result: Map<String, Any?>) =
        (result["apps"] as List<Map<String, Any?>>).associateBy { it["packageName"] }

    @Test
    fun packageGivesTheModuleWithItsConstants() {
        assertEquals("OmegaAudit", module.getName())
        assertEquals(mapOf("distribution" to "web", "apiBase" to "https://api.auditservice.example"), module.getConstants())
    }

    @Test
    fun appAuditListsRiskyPermissionsAndScores() {
        // Three requested permissions, of which CAMERA and READ_SMS come back as risky with a note
        // and INTERNET does not.
        TestDevice.install("com.example.spy", "spy", listOf(
            "android.permission.CAMERA", "android.permission.READ_SMS", "android.permission.INTERNET"))
        // A package whose name is a prefix of the service's package is not that service.
        TestDevice.install("com.example.sp", "plain")
        // The setting written reads com.example.spy/com.example.spy.Service, which begins with
        // com.example.sp, so a match on the prefix alone would mark the wrong app.
        TestDevice.enableAccessibilityService("com.example.spy")

        val apps = apps(call { module.getAppAudit(it) }.map)

        val spy = apps.getValue("com.example.spy")
        assertEquals(3, spy["requestedCount"])
        assertEquals(listOf(
            mapOf("permission" to "CAMERA", "note" to "Camera — can take photos/video"),
            mapOf("permission" to "READ_SMS", "note" to "SMS — can read messages incl. OTPs"),
        ), spy["risky"])
        assertEquals(true, spy["isAccessibilityService"])
        assertEquals(7, spy["score"])
        assertEquals(0, apps.getValue("com.example.sp")["score"])
        // The test app's own package is not audited.
        assertNull(apps[app.packageName])
    }

    @Test
    fun hashInstalledAppsHashesApksAndReportsProgress() {
        TestDevice.install("com.example.store", "store apk", installer = "com.android.vending")
        // Sideloaded, with SEND_SMS, accessibility on and no launcher entry, giving the four
        // signals asserted below.
        TestDevice.install("com.example.side", "side apk", listOf("android.permission.SEND_SMS"), launcher = false)
        TestDevice.enableAccessibilityService("com.example.side")

        val result = call { module.hashInstalledApps(false, it) }.map
        val apps = apps(result)

        val store = apps.getValue("com.example.store")
        assertEquals(sha256("store apk"), store["sha256"])
        // size comes as a Double, 9.0 for the 9 bytes of "store apk".
        assertEquals(9.0, store["size"])
        assertEquals("com.android.vending", store["installer"])
        assertEquals(true, store["fromStore"])
        assertEquals(0, store["suspicion"])
        val side = apps.getValue("com.example.side")
        assertEquals(false, side["fromStore"])
        assertEquals(setOf("sms_send", "sideloaded", "accessibility_on", "hidden_icon"), (side["signals"] as List<*>).toSet())
        // 9 reaches the threshold of 7 that the result reports as suspiciousAt.
        assertEquals(5 + 2 + 2, side["suspicion"])
        assertEquals(7, result["suspiciousAt"])
        val total = apps.size
        // The last progress event has done equal to total and an empty label.
        assertEquals("OmegaScanProgress" to mapOf("done" to total, "total" to total, "label" to ""), events.last())
        // There is one event more than there are apps.
        assertEquals(total + 1, events.size)
    }

    @Test
    fun hashUriHashesAFileAndRejectsOneThatCannotBeOpened() {
        val file = File(app.cacheDir, "download.bin").apply { writeText("some file") }

        val hashed = call { module.hashUri(Uri.fromFile(file).toString(), it) }.map
        assertEquals(sha256("some file"), hashed["sha256"])
        // 9.0 is the byte count of "some file".
        assertEquals(9.0, hashed["size"])

        val missing = call { module.hashUri(Uri.fromFile(File(app.cacheDir, "missing")).toString(), it) }
        // Call.reject stores "code: message", so the code is the text before the first colon.
        assertEquals("HASH_FAILED", missing.error?.substringBefore(':'))
    }

    @Test
    fun uninstallAndAppInfoStartTheSystemScreens() {
        module.uninstall("com.example.spy")
        val uninstall = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.example.spy", uninstall.dataString)
        // Only NEW_TASK is checked; Android requires it when an activity is started from a context
        // that is not an activity, such as the Application wrapped here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, uninstall.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        module.openAppInfo("com.example.spy")
        val info = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
        assertEquals("package:com.example.spy", info.dataString)
    }
}
