/*
 * Exposes to JavaScript a native module that audits installed apps and hashes files. getAppAudit
 * reads each package's requested permissions and matches them against a fixed table of notes. It
 * adds weight for enabled accessibility services to produce a per-app score. hashInstalledApps and
 * hashUri run on their own threads, hand hashing to ApkScanner, and report progress to JS through
 * emitProgress. The daily scan flag lives in the og_auto_scan preferences file: setAutoScan writes
 * it before passing it to DailyScanWorker, and getAutoScan reads it back.
 */
package com.peldarel.security

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Native static-audit module.
 *
 * Permission-based app audit, SHA-256 hashing of installed APKs and of any
 * file given by URI, uninstall/app-info launchers and the automatic daily
 * scan setting.
 */
class OmegaAuditModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript reaches this module under this name, for example through
     * NativeModules.OmegaAudit, so renaming it breaks every JS caller.
     */
    override fun getName(): String = "OmegaAudit"

    /** Distribution channel and API base URL exposed to JS. */
    override fun getConstants(): MutableMap<String, Any> = hashMapOf(
        "distribution" to "web",
        "apiBase" to "https://api.auditservice.example",
    )

    /**
     * Keys are full permission names that must match a requested permission exactly, and each
     * value is the note sent to JS. Every match adds one to an app's score, so a permission
     * missing from this table counts for nothing.
     */
    private val dangerousPermissions = mapOf(
        "android.permission.SEND_SMS" to "SMS — can send messages (premium fraud risk)",
        "android.permission.READ_SMS" to "SMS — can read messages incl. OTPs",
        "android.permission.RECEIVE_SMS" to "SMS — receives messages incl. OTPs",
        "android.permission.RECEIVE_MMS" to "SMS — receives MMS",
        "android.permission.RECEIVE_WAP_PUSH" to "SMS — receives WAP push",
        "com.android.browser.permission.READ_HISTORY_BOOKMARKS" to "Browser history access",
        "com.android.alarm.permission.SET_ALARM" to "Can set alarms",
        "android.permission.READ_CONTACTS" to "Contacts — can read your address book",
        "android.permission.WRITE_CONTACTS" to "Contacts — can modify your address book",
        "android.permission.GET_ACCOUNTS" to "Accounts — can read account list",
        "android.permission.RECORD_AUDIO" to "Microphone — can record audio",
        "android.permission.CAMERA" to "Camera — can take photos/video",
        "android.permission.ACCESS_FINE_LOCATION" to "Location — precise GPS tracking",
        "android.permission.ACCESS_COARSE_LOCATION" to "Location — approximate tracking",
        "android.permission.ACCESS_BACKGROUND_LOCATION" to "Location — tracking in background",
        "android.permission.READ_MEDIA_IMAGES" to "Storage — can read your photos",
        "android.permission.READ_MEDIA_VIDEO" to "Storage — can read your videos",
        "android.permission.READ_MEDIA_AUDIO" to "Storage — can read your audio",
        "android.permission.READ_EXTERNAL_STORAGE" to "Storage — can read shared files",
        "android.permission.WRITE_EXTERNAL_STORAGE" to "Storage — can modify shared files",
        "android.permission.MANAGE_EXTERNAL_STORAGE" to "Storage — full file access (very high risk)",
        "android.permission.READ_PHONE_STATE" to "Phone — can read device/IMSI state",
        "android.permission.READ_PHONE_NUMBERS" to "Phone — can read your phone number",
        "android.permission.CALL_PHONE" to "Phone — can place calls without asking",
        "android.permission.ANSWER_PHONE_CALLS" to "Phone — can answer calls",
        "android.permission.PROCESS_OUTGOING_CALLS" to "Phone — can intercept outgoing calls",
        "android.permission.USE_SIP" to "Phone — can make SIP/VoIP calls",
        "android.permission.ADD_VOICEMAIL" to "Phone — can add voicemails",
        "android.permission.BODY_SENSORS" to "Health — can read body sensors",
        "android.permission.READ_CALENDAR" to "Calendar — can read events",
        "android.permission.WRITE_CALENDAR" to "Calendar — can modify events",
        "android.permission.BIND_ACCESSIBILITY_SERVICE" to "Accessibility — can read screen content (very high risk)",
        "android.permission.SYSTEM_ALERT_WINDOW" to "Overlay — can draw over other apps (phishing risk)",
        "android.permission.PACKAGE_USAGE_STATS" to "Usage — can see app usage statistics",
        "android.permission.INSTALL_PACKAGES" to "Can silently install packages (very high risk)",
        "android.permission.REQUEST_INSTALL_PACKAGES" to "Can request APK installs (side-loading)",
        "android.permission.RECEIVE_BOOT_COMPLETED" to "Starts automatically at boot",
    )

    // ================= Permission-based app audit =================

    @ReactMethod
    fun getAppAudit(promise: Promise) {
        // Any exception outside the per-call guards below rejects the promise with AUDIT_FAILED
        // instead of crashing the bridge call.
        try {
            val pm = reactContext.packageManager
            // GET_PERMISSIONS only.
            val packages = try {
                // On API 33 and later the PackageInfoFlags overload is used; if it throws, the
                // deprecated int overload is tried, and if that also fails the audit continues
                // with an empty list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
                else @Suppress("DEPRECATION") pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            } catch (e: Exception) {
                try { @Suppress("DEPRECATION") pm.getInstalledPackages(PackageManager.GET_PERMISSIONS) } catch (e2: Exception) { emptyList() }
            }
            val selfPkg = reactContext.packageName
            // Read once before the loop, so every package is checked against the same snapshot of
            // enabled services.
            val a11y = enabledAccessibilityServices(reactContext)

            val arr = Arguments.createArray()
            for (pkg in packages) {
                // Packages without application info are skipped entirely, so they never appear in
                // the result.
                val info = pkg.applicationInfo ?: continue
                // If the label cannot be loaded, the package name is shown in its place.
                val appName = try { pm.getApplicationLabel(info).toString() } catch (e: Exception) { pkg.packageName }
                val isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                val perms: Array<String> = pkg.requestedPermissions ?: arrayOf()

                val risky = Arguments.createArray()
                for (perm in perms) {
                    val note = dangerousPermissions[perm] ?: continue
                    val m = Arguments.createMap()
                    // Only the last dotted segment goes to JS, so "android.permission.CAMERA"
                    // becomes "CAMERA".
                    m.putString("permission", perm.substringAfterLast('.'))
                    m.putString("note", note)
                    risky.pushMap(m)
                }
                // Enabled entries are component names of the form package/service, so a package
                // counts as an accessibility service when an entry starts with its name and "/".
                val isA11y = a11y.any { it.startsWith("${pkg.packageName}/") }
                // For example, an app requesting CAMERA, READ_SMS and one unlisted permission
                // while running an enabled accessibility service gets 2 + 5 = 7.
                var score = risky.size()
                if (isA11y) score += 5
                // This module's own package is left out of the results, even though its score has
                // already been computed.
                if (pkg.packageName == selfPkg) continue

                val m = Arguments.createMap()
                m.putString("packageName", pkg.packageName)
                m.putString("appName", appName)
                m.putBoolean("isSystem", isSystem)
                // This is the count of all requested permissions, not only the risky ones, so it
                // can exceed score.
                m.putInt("requestedCount", perms.size)
                m.putInt("score", score)
                m.putBoolean("isAccessibilityService", isA11y)
                m.putArray("risky", risky)
                arr.pushMap(m)
            }

            val out = Arguments.createMap()
            // The timestamp is in seconds since the epoch, not milliseconds, stored as an Int.
            out.putInt("scannedAt", (System.currentTimeMillis() / 1000).toInt())
            out.putArray("apps", arr)
            promise.resolve(out)
        } catch (e: Exception) {
            promise.reject("AUDIT_FAILED", e.message ?: "Audit failed", e)
        }
    }

    /**
     * Sends an OmegaScanProgress event with done, total and label. Failures are swallowed so that
     * a missing JS context cannot abort a scan that is in progress.
     */
    private fun emitProgress(done: Int, total: Int, label: String) {
        try {
            val m = Arguments.createMap()
            m.putInt("done", done); m.putInt("total", total); m.putString("label", label)
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("OmegaScanProgress", m)
        } catch (e: Exception) { /* ignore emit failures */ }
    }

    // ================= File hashing (installed apps / any URI) =================

    /** Hash each installed app's APK along with its metadata: version, installer, size, from-store. */
    @ReactMethod
    fun hashInstalledApps(includeSystem: Boolean, promise: Promise) {
        // The scan runs on a new thread so the bridge call returns at once; the promise settles
        // from that thread when the scan ends.
        Thread {
            try {
                // Each progress callback from ApkScanner is forwarded unchanged to JS as an event.
                val scans = ApkScanner.scan(reactContext, includeSystem) { done, total, label ->
                    emitProgress(done, total, label)
                }

                val arr = Arguments.createArray()
                for (s in scans) {
                    val m = Arguments.createMap()
                    m.putString("packageName", s.packageName)
                    m.putString("appName", s.appName)
                    m.putString("versionName", s.versionName)
                    m.putBoolean("isSystem", s.isSystem)
                    // WritableMap has no long setter, so the byte size is sent as a double.
                    m.putDouble("size", s.size.toDouble())
                    m.putString("installer", s.installer)
                    // A missing hash is sent as an explicit null, so JS sees the key with a null
                    // value rather than no key.
                    if (s.sha256 != null) m.putString("sha256", s.sha256) else m.putNull("sha256")
                    m.putBoolean("fromStore", ApkScanner.isFromStore(s.installer))
                    m.putInt("suspicion", ApkScanner.suspicionScore(s))
                    val sig = Arguments.createArray()
                    for (x in s.signals) sig.pushString(x)
                    m.putArray("signals", sig)
                    arr.pushMap(m)
                }
                val out = Arguments.createMap()
                out.putArray("apps", arr)
                // The threshold is passed along so JS can compare each app's suspicion value
                // against the same cutoff ApkScanner uses.
                out.putInt("suspiciousAt", ApkScanner.SUSPICIOUS_AT)
                promise.resolve(out)
            } catch (e: Exception) {
                promise.reject("SCAN_FAILED", e.message ?: "Scan failed", e)
            }
        }.start()
    }

    // ================= Automatic daily scan setting =================

    @ReactMethod
    fun setAutoScan(on: Boolean, promise: Promise) {
        try {
            // The flag is saved before scheduling, so getAutoScan reports the requested state even
            // if DailyScanWorker.schedule then throws. apply() writes to disk asynchronously.
            reactContext.getSharedPreferences("og_auto_scan", Context.MODE_PRIVATE)
                .edit().putBoolean("on", on).apply()
            DailyScanWorker.schedule(reactContext, on)
            promise.resolve(on)
        } catch (e: Exception) {
            promise.reject("AUTO_SCAN", e.message ?: "Could not schedule", e)
        }
    }

    @ReactMethod
    fun getAutoScan(promise: Promise) {
        // Defaults apply when nothing is stored: on is false and last is null.
        val p = reactContext.getSharedPreferences("og_auto_scan", Context.MODE_PRIVATE)
        val m = Arguments.createMap()
        m.putBoolean("on", p.getBoolean("on", false))
        m.putString("last", p.getString("last", null))
        promise.resolve(m)
    }

    /** Hash one file given by a URI, with its size when it can be read (-1 otherwise). */
    @ReactMethod
    fun hashUri(uriString: String, promise: Promise) {
        Thread {
            try {
                val uri = Uri.parse(uriString)
                // Stays -1 when no descriptor can be opened or the provider reports no length.
                var size = -1L
                try {
                    // The descriptor is opened only to read its length and is closed by use right
                    // away; hashing goes through a separate stream.
                    reactContext.contentResolver.openAssetFileDescriptor(uri, "r")
                        ?.use { it.length }?.let { size = it }
                } catch (e: Exception) { /* unknown size */ }
                // A null stream from the resolver is turned into an exception, so the promise
                // rejects with HASH_FAILED.
                val stream = reactContext.contentResolver.openInputStream(uri)
                    ?: throw Exception("Cannot open file")
                val sha = ApkScanner.sha256(stream)
                val out = Arguments.createMap()
                out.putString("sha256", sha)
                out.putDouble("size", size.toDouble())
                promise.resolve(out)
            } catch (e: Exception) {
                promise.reject("HASH_FAILED", e.message ?: "Could not read file", e)
            }
        }.start()
    }

    /** Launch the system uninstall dialog for a package. */
    @ReactMethod
    fun uninstall(packageName: String) {
        // The package: URI selects which app the uninstall dialog targets. NEW_TASK is needed
        // because the start comes from the application context, not an Activity.
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactContext.startActivity(intent)
    }

    /** Open the system app-info page (use this to review permissions, or to deny access). */
    @ReactMethod
    fun openAppInfo(packageName: String) {
        // Opens the settings details page for the named package, using the same package: URI form
        // and NEW_TASK flag as uninstall.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactContext.startActivity(intent)
    }

    /**
     * The secure setting holds enabled services as one colon-separated string of package/service
     * names, or null when none are enabled. Blank pieces are dropped, so "a/b:" yields one entry.
     * Any read failure yields an empty list, so no app is flagged.
     */
    private fun enabledAccessibilityServices(ctx: Context): List<String> {
        return try {
            val enabled = Settings.Secure.getString(
                ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return emptyList()
            enabled.split(':').filter { it.isNotBlank() }
        } catch (e: Exception) { emptyList() }
    }

    // RN event emitter plumbing
    @ReactMethod fun addListener(eventName: String) {}
    /**
     * addListener and removeListeners are empty because JS NativeEventEmitter expects them to
     * exist; nothing counts subscribers, so events are emitted whether or not anyone is listening.
     */
    @ReactMethod fun removeListeners(count: Int) {}
}
