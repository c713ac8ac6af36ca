/*
 * Lays out three apps, then calls OmegaAudit in turn for its constants, the permission audit,
 * hashing of installed apps with its progress events and hashing a file by URI. It then enables
 * the daily scan, runs the job once and reads the stored result, and finally starts the uninstall
 * and app-info screens.
 */
package com.peldarel.security

import android.net.Uri
import com.peldarel.security.TestDevice.app
import com.peldarel.security.TestDevice.call
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native's part: lays out a small device, gets OmegaAudit through its package and
 * calls each method as JavaScript would, printing what comes back. Run: mvn -q test -Dtest=OmegaAuditExample
 */
@RunWith(RobolectricTestRunner::class)
class OmegaAuditExample {
    @Test
    fun run() {
        TestDevice.install("com.example.notes", "notes apk", listOf("android.permission.CAMERA"), "com.android.vending")
        // Sideloaded, with SMS and overlay permissions, no launcher entry, accessibility and
        // device admin, so it carries the most signals of the three.
        TestDevice.install("com.example.flashlight", "flashlight apk", listOf(
            "android.permission.READ_SMS", "android.permission.SEND_SMS", "android.permission.SYSTEM_ALERT_WINDOW"),
            launcher = false)
        // Its APK content is the test file whose hash the default signatures list, so the daily
        // job flags it.
        TestDevice.install("com.example.eicar", TestDevice.EICAR, installer = "com.android.vending")
        TestDevice.enableAccessibilityService("com.example.flashlight")
        TestDevice.makeDeviceAdmin("com.example.flashlight")
        val events = mutableListOf<Pair<String, Map<String, Any?>>>()
        val module = TestDevice.module(events)
        val file = File(app.cacheDir, "download.pdf").apply { writeText("%PDF-1.4 example") }

        println("getConstants: ${module.getConstants()}")
        println("getAppAudit: ${call { module.getAppAudit(it) }.value}")
        println("hashInstalledApps(false): ${call { module.hashInstalledApps(false, it) }.value}")
        events.forEach { println("  event $it") }
        val hashed = call { module.hashUri(Uri.fromFile(file).toString(), it) }
        println("hashUri: ${hashed.value ?: hashed.error}")
        println("setAutoScan(true): ${call { module.setAutoScan(true, it) }.value}")
        println("getAutoScan: ${call { module.getAutoScan(it) }.value}")

        // The daily job looks up hashes, so it runs inside withSignatureService.
        TestDevice.withSignatureService { TestDevice.runScheduledJob() }
        println("getAutoScan after the daily job: ${call { module.getAutoScan(it) }.value}")

        module.uninstall("com.example.flashlight")
        // nextStartedActivity takes the intent the module just started, so each print shows the
        // intent from that call.
        shadowOf(app).nextStartedActivity.let { println("uninstall started: ${it.action} ${it.dataString}") }
        module.openAppInfo("com.example.notes")
        shadowOf(app).nextStartedActivity.let { println("openAppInfo started: ${it.action} ${it.dataString}") }
    }
}
