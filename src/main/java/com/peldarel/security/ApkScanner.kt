/*
 * Builds a read-only inventory of installed packages and tags each one with risk signals. scan()
 * lists packages with their permissions and drops its own package (and, if asked, stock system
 * apps). It reads device-wide state once: accessibility services, notification listeners, active
 * admins and launcher packages. It then hashes each APK, reusing a SharedPreferences cache, and
 * builds one AppScan per package. The sha256 values it produces can be posted through lookup() to
 * the signature service at API, and suspicionScore() weighs an AppScan's signals against
 * SUSPICIOUS_AT.
 */
package com.peldarel.security

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * ApkScanner — read-only static inventory of installed packages.
 *
 * Reads metadata only (never executes/loads another app's code), matches
 * SHA-256 signatures against a remote signature service, and surfaces
 * behavioural signals (dangerous permissions, sideloaded + accessibility
 * combos) that are typical of spyware/trojans.
 */
object ApkScanner {

    /** The signature service's base URL; a setting, so that a run can point it elsewhere. */
    var API = "https://scanner-api.example"

    /**
     * sha256 is null when the APK could not be read. size is the APK file length, which is 0 when
     * sourceDir is missing. signals holds each tag at most once.
     */
    data class AppScan(
        val packageName: String,
        val appName: String,
        val versionName: String,
        val isSystem: Boolean,
        val size: Long,
        val installer: String,
        val sha256: String?,
        val targetSdk: Int,
        val hasLauncher: Boolean,
        val accessibilityOn: Boolean,
        val deviceAdmin: Boolean,
        val notificationListener: Boolean,
        val signals: List<String>
    )

    /**
     * Being in this set is not enough on its own: isFromStore excludes both package-installer
     * entries, so apps installed through them count as sideloaded.
     */
    private val STORES = setOf(
        "com.android.vending",
        "com.google.android.packageinstaller",
        "com.amazon.venezia",
        "com.sec.android.app.samsungapps",
        "com.huawei.appmarket",
        "com.xiaomi.market",
        "com.oppo.market",
        "com.heytap.market",
        "com.vivo.appstore",
        "com.android.packageinstaller"
    )

    /**
     * Several permissions share a tag, such as "sms" and "calls". scan collects the tags into a
     * set, so requesting READ_SMS and RECEIVE_SMS yields a single "sms". Permissions not listed
     * here add no tag.
     */
    private val PERM_SIGNALS = mapOf(
        "android.permission.READ_SMS" to "sms",
        "android.permission.RECEIVE_SMS" to "sms",
        "android.permission.SEND_SMS" to "sms_send",
        "android.permission.SYSTEM_ALERT_WINDOW" to "overlay",
        "android.permission.REQUEST_INSTALL_PACKAGES" to "installs_apps",
        "android.permission.READ_CALL_LOG" to "calls",
        "android.permission.PROCESS_OUTGOING_CALLS" to "calls",
        "android.permission.BIND_DEVICE_ADMIN" to "device_admin_req",
        "android.permission.QUERY_ALL_PACKAGES" to "lists_apps",
        "android.permission.READ_CONTACTS" to "contacts",
        "android.permission.RECORD_AUDIO" to "microphone",
        "android.permission.ACCESS_BACKGROUND_LOCATION" to "bg_location",
        "android.permission.MANAGE_EXTERNAL_STORAGE" to "all_files"
    )

    // --------------------------------------------------------- hashing

    fun sha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The stream is read in 1 MiB chunks, so a large APK is never held in memory whole.
        val buf = ByteArray(1 shl 20)
        input.use { ins ->
            while (true) {
                val n = ins.read(buf)
                // read returns -1 at end of stream, which ends the loop; use closes the stream
                // even if a read throws.
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits (byte -1 gives "ff"), so the result is always
        // 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Any failure, such as a package that has since been removed, gives "". isFromStore treats ""
     * as not a store, so a non-system app with an unknown installer is tagged sideloaded.
     */
    private fun installerOf(pm: PackageManager, pkg: String): String = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(pkg).installingPackageName ?: ""
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(pkg) ?: ""
        }
    } catch (_: Exception) {
        ""
    }

    /**
     * The secure setting holds colon-separated component names of the form "package/class". A
     * missing setting gives an empty list, and scan matches entries by the "package/" prefix.
     */
    private fun enabledList(ctx: Context, key: String): List<String> = try {
        Settings.Secure.getString(ctx.contentResolver, key)
            ?.split(':')
            ?.filter { it.isNotBlank() }
            ?: emptyList()
    } catch (_: Exception) {
        emptyList()
    }

    /** True for known app stores; plain package installers don't count. */
    fun isFromStore(installer: String) =
        installer in STORES && installer != "com.android.packageinstaller" &&
            installer != "com.google.android.packageinstaller"

    // --------------------------------------------------------- scan

    fun scan(ctx: Context, includeSystem: Boolean, progress: (Int, Int, String) -> Unit): List<AppScan> {
        val pm = ctx.packageManager
        val packages: List<PackageInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // GET_PERMISSIONS is required so that requestedPermissions is filled in for the signal
            // mapping below.
            pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
        else @Suppress("DEPRECATION")
            pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)

        val ownPkg = ctx.packageName
        val targets = packages.filter { pi ->
            val ai = pi.applicationInfo ?: return@filter false
            if (pi.packageName == ownPkg) return@filter false
            val sys = ai.flags and ApplicationInfo.FLAG_SYSTEM != 0
            val updatedSys = ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
            // System apps are skipped only when includeSystem is false and they have not been
            // updated. A preinstalled app that received an update carries both flags, so it is
            // kept.
            if (!includeSystem && sys && !updatedSys) return@filter false
            true
        }

        // These lookups happen once, before the loop, so each package check below is just a list
        // or set search.
        val enabledServices = enabledList(ctx, "enabled_accessibility_services")
        val enabledListeners = enabledList(ctx, "enabled_notification_listeners")
        val admins: List<String> = try {
            val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.activeAdmins?.map { it.packageName } ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
        // If this query fails, the set is empty and every non-system app will be tagged
        // hidden_icon.
        val launchers: Set<String> = try {
            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
            pm.queryIntentActivities(intent, 0).map { it.activityInfo.packageName }.toSet()
        } catch (_: Exception) {
            emptySet()
        }

        // Each cache entry is keyed by package name and stores "lastUpdateTime:size|hash". All
        // writes go through one editor and are saved together at the end of the loop.
        val prefs = ctx.getSharedPreferences("og_hash_cache", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val out = ArrayList<AppScan>()

        targets.forEachIndexed { i, pi ->
            val ai = pi.applicationInfo!!
            val name = try { pm.getApplicationLabel(ai).toString() } catch (_: Exception) { pi.packageName }
            progress(i, targets.size, name)

            // A null sourceDir gives File(""), whose length is 0, so both the fingerprint and size
            // use 0.
            val src = File(ai.sourceDir ?: "")
            // Hash cache keyed by package update time + apk size so re-scans skip hashing.
            val hash: String? = try {
                val fingerprint = "${pi.lastUpdateTime}:${src.length()}"
                val cached = prefs.getString(pi.packageName, null)
                // For example, a cached "12345:2048|abc…" is reused only while the update time is
                // still 12345 and the file size is still 2048. Any change to either forces a
                // rehash.
                if (cached != null && cached.startsWith("$fingerprint|")) cached.substringAfter("|")
                else {
                    try {
                        val h = sha256(FileInputStream(src))
                        editor.putString(pi.packageName, "$fingerprint|$h")
                        h
                    } catch (_: Exception) {
                        // An unreadable APK gives a null hash and writes no cache entry, so it is
                        // retried on the next scan.
                        null
                    }
                }
            } catch (_: Exception) {
                null
            }

            val isSystem = ai.flags and ApplicationInfo.FLAG_SYSTEM != 0
            val installer = installerOf(pm, pi.packageName)
            val accOn = enabledServices.any { it.startsWith("${pi.packageName}/") }
            val listenerOn = enabledListeners.any { it.startsWith("${pi.packageName}/") }
            val isAdmin = admins.contains(pi.packageName)
            val hasIcon = launchers.contains(pi.packageName)

            val signals = mutableSetOf<String>()
            pi.requestedPermissions?.forEach { p -> PERM_SIGNALS[p]?.let(signals::add) }
            // System apps are never tagged sideloaded, whatever their installer.
            if (!isSystem && !isFromStore(installer)) signals.add("sideloaded")
            if (accOn) signals.add("accessibility_on")
            if (listenerOn) signals.add("notifications_on")
            if (isAdmin) signals.add("device_admin_on")
            if (!isSystem && !hasIcon) signals.add("hidden_icon")
            // The range 1..22 covers targets older than API 23, where permissions are granted at
            // install time rather than at runtime. A value of 0 is excluded.
            if (!isSystem && ai.targetSdkVersion in 1..22) signals.add("old_target")

            out.add(
                AppScan(
                    packageName = pi.packageName,
                    appName = name,
                    versionName = pi.versionName ?: "",
                    isSystem = isSystem,
                    size = src.length(),
                    installer = installer,
                    sha256 = hash,
                    targetSdk = ai.targetSdkVersion,
                    hasLauncher = hasIcon,
                    accessibilityOn = accOn,
                    deviceAdmin = isAdmin,
                    notificationListener = listenerOn,
                    signals = signals.toList()
                )
            )
        }
        // apply saves all new cache entries asynchronously. The final progress call reports
        // completion with an empty name.
        editor.apply()
        progress(targets.size, targets.size, "")
        return out
    }

    // --------------------------------------------------------- intel

    /** Bulk-check hashes against the signature service in chunks; returns the
     *  reported matches keyed by hash. */
    fun lookup(hashes: List<String>): Map<String, JSONObject> {
        val result = HashMap<String, JSONObject>()
        // An empty list makes no requests and returns an empty map. Each chunk of up to 700 hashes
        // uses its own POST connection, with a body of the form {"hashes":[…]}.
        hashes.chunked(700).forEach { chunk ->
            val conn = URL("$API/api/scanner/check-batch").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 20_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use {
                it.write(JSONObject().put("hashes", JSONArray(chunk)).toString().toByteArray())
            }
            val code = conn.responseCode
            // A non-200 reply on any chunk throws, so the caller gets either every chunk's matches
            // or an exception.
            if (code != 200) { conn.disconnect(); throw Exception("Signature lookup failed (HTTP $code)") }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            // A reply without a "matches" object adds nothing. Each key is a matched hash, and its
            // value must be a JSON object or getJSONObject throws.
            val matches = JSONObject(body).optJSONObject("matches") ?: JSONObject()
            matches.keys().forEach { h -> result[h] = matches.getJSONObject(h) }
        }
        return result
    }

    /** Behavioural suspicion score; 0 unless the app is a sideloaded non-system app. */
    fun suspicionScore(a: AppScan): Int {
        val s = a.signals.toSet()
        if (a.isSystem || !s.contains("sideloaded")) return 0
        // Accessibility access sets the base at 5 instead of 2. For example, a sideloaded app with
        // accessibility, a hidden icon and SMS scores 5+2+2 = 9. The highest possible score is 19.
        var score = if (s.contains("accessibility_on")) 5 else 2
        if (s.contains("device_admin_on")) score += 3
        if (s.contains("notifications_on")) score += 2
        if (s.contains("sms") || s.contains("sms_send")) score += 2
        if (s.contains("hidden_icon")) score += 2
        if (s.contains("overlay")) score += 1
        if (s.contains("installs_apps")) score += 1
        if (s.contains("old_target")) score += 2
        if (s.contains("calls")) score += 1
        return score
    }

    /**
     * Without accessibility, a sideloaded app starts at 2 and needs 5 more points to reach this
     * value, for example device admin plus a hidden icon (2+3+2 = 7).
     */
    const val SUSPICIOUS_AT = 7
}
