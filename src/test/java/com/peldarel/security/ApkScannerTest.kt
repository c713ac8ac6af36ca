/*
 * Checks ApkScanner under Robolectric on packages that TestDevice installs: how signals add up to
 * a suspicion score, which installers count as stores, which packages a scan covers, when a stored
 * hash is reused, and how lookup asks the local SignatureService, including long lists, error
 * answers and empty input. The lookup tests run inside withSignatureService, which points
 * ApkScanner.API at a freshly started service.
 */
package com.peldarel.security

import android.content.pm.ApplicationInfo
import com.peldarel.security.TestDevice.app
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApkScannerTest {
    private val eicarHash = "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f"

    /**
     * Indexes the scan by package name and ignores the progress callback.
     */
    private fun scan(includeSystem: Boolean = false) =
        ApkScanner.scan(app, includeSystem) { _, _, _ -> }.associateBy { it.packageName }

    /**
     * Builds an AppScan whose other fields stay fixed, so the scoring cases differ only in their
     * signals and in the system flag.
     */
    private fun app(signals: List<String>, isSystem: Boolean = false) = ApkScanner.AppScan(
        "p", "P", "1", isSystem, 0, "", null, 34, true, false, false, false, signals)

    @Test
    fun suspicionScoreCountsOnlySideloadedUserApps() {
        // Without sideloaded the score stays 0, even with accessibility and device admin on.
        assertEquals(0, ApkScanner.suspicionScore(app(listOf("accessibility_on", "device_admin_on"))))
        // A system app scores 0 even with sideloaded and accessibility_on among its signals.
        assertEquals(0, ApkScanner.suspicionScore(app(listOf("sideloaded", "accessibility_on"), isSystem = true)))
        assertEquals(8, ApkScanner.suspicionScore(app(listOf("sideloaded", "accessibility_on", "device_admin_on"))))
        assertEquals(6, ApkScanner.suspicionScore(app(listOf("sideloaded", "sms", "sms_send", "hidden_icon"))))
        // The expected 9 is written as one term per signal, in the order the signals are listed.
        assertEquals(2 + 2 + 1 + 1 + 2 + 1, ApkScanner.suspicionScore(
            app(listOf("sideloaded", "notifications_on", "overlay", "installs_apps", "old_target", "calls"))))
    }

    @Test
    fun onlyAppStoresCountAsStores() {
        assertTrue(ApkScanner.isFromStore("com.android.vending"))
        // Neither package installer counts as a store, and neither does an empty installer name.
        assertFalse(ApkScanner.isFromStore("com.android.packageinstaller"))
        assertFalse(ApkScanner.isFromStore("com.google.android.packageinstaller"))
        assertFalse(ApkScanner.isFromStore(""))
    }

    @Test
    fun scanLeavesOutSystemAppsUnlessUpdatedOrAsked() {
        TestDevice.install("com.example.user", "user")
        TestDevice.install("com.example.system", "system", flags = ApplicationInfo.FLAG_SYSTEM)
        TestDevice.install("com.example.updated", "updated",
            flags = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)

        // By default the plain system app is left out while the updated one stays in, and the test
        // app's own package is left out too.
        val userOnly = scan()
        assertTrue("com.example.user" in userOnly && "com.example.updated" in userOnly)
        assertFalse("com.example.system" in userOnly)
        assertFalse(app.packageName in userOnly)
        assertTrue("com.example.system" in scan(includeSystem = true))
    }

    @Test
    fun rescanReusesTheCachedHashUntilTheFingerprintChanges() {
        val apk = TestDevice.install("com.example.cached", "first")
        val first = scan().getValue("com.example.cached").sha256

        // Changing the APK's bytes without a new lastUpdateTime leaves the hash as it was, which
        // shows that the stored hash is reused.
        apk.writeText("other")
        assertEquals(first, scan().getValue("com.example.cached").sha256)

        // Reinstalling with lastUpdateTime 2000 instead of the default 1000, and with new content,
        // makes the scan hash the file afresh.
        TestDevice.install("com.example.cached", "again", updated = 2_000L)
        assertNotEquals(first, scan().getValue("com.example.cached").sha256)
    }

    @Test
    fun lookupReturnsTheListedHashesOnly() = TestDevice.withSignatureService {
        // The second hash is not listed, so only the first may appear among the keys.
        val matches = ApkScanner.lookup(listOf(eicarHash, "00".repeat(32)))
        assertEquals(setOf(eicarHash), matches.keys)
        assertEquals("EICAR-Test-File", matches.getValue(eicarHash).getString("name"))
    }

    @Test
    fun lookupSendsLongListsInSeveralRequests() {
        // The 1500 hashes exceed the service's 700 per request, and the service answers a larger
        // request with 413, so lookup must split them, e.g. into 700, 700 and 100; hashes[1] then
        // falls in the first part and hashes[1400] in the last.
        val hashes = List(1500) { "%064x".format(it) }
        val listed = File.createTempFile("signatures", ".txt").apply { writeText("${hashes[1]} A\n${hashes[1400]} B\n") }
        TestDevice.withSignatureService(listed.toPath()) {
            assertEquals(setOf(hashes[1], hashes[1400]), ApkScanner.lookup(hashes).keys)
        }
    }

    @Test(expected = Exception::class)
    fun lookupThrowsOnAnErrorAnswer() = TestDevice.withSignatureService {
        // With an extra path segment on the base URL, the test expects lookup to throw rather than
        // return an empty map.
        ApkScanner.API += "/missing"
        ApkScanner.lookup(listOf(eicarHash))
    }

    @Test
    fun lookupOfNoHashesSendsNothing() {
        // No service is started for this test, so the empty map must come back for an empty list
        // without lookup needing one.
        ApkScanner.API = "http://127.0.0.1:1"
        assertEquals(emptyMap<String, Any>(), ApkScanner.lookup(emptyList()))
    }
}
