/*
 * Lays out a device under Robolectric and plays JavaScript's part of the bridge. install writes an
 * APK file into the cache directory and registers its package, installer and launcher entry with
 * the shadow package manager, while the settings helpers mark an app as an accessibility service
 * or a device admin. module wires emitted events into a list, and call blocks until a Promise
 * settles. runScheduledJob needs exactly one pending job, so setAutoScan(true) must come first,
 * and it must run inside withSignatureService if the job's lookup is to reach a service.
 */
package com.peldarel.security

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scannerapi.SignatureService

/** The device that the tests and the example lay out under Robolectric, and JavaScript's side of the bridge. */
object TestDevice {
    /**
     * A getter, so each read gives the application of the test that is running now.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The antivirus test file, whose hash the stand-in's default signatures list. */
    const val EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"

    /** Installs an app whose APK file holds [apk]; no installer means sideloaded. Returns the APK file. */
    fun install(
        pkg: String,
        apk: String,
        permissions: List<String> = emptyList(),
        installer: String? = null,
        launcher: Boolean = true,
        flags: Int = 0,
        updated: Long = 1_000L,
    ): File {
        // Each package name gets one file, so installing the same package again overwrites its
        // content.
        val file = File(app.cacheDir, "$pkg.apk").apply { writeText(apk) }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            lastUpdateTime = updated
            requestedPermissions = permissions.toTypedArray()
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                name = pkg.substringAfterLast('.')
                // Points the package at the file written above, so the hashes the tests expect are
                // of that content.
                sourceDir = file.path
                targetSdkVersion = 34
                this.flags = flags
            }
        })
        // Both the initiating and the installing package are set to the installer; with none
        // given, neither is set.
        if (installer != null) pm.setInstallSourceInfo(pkg, installer, installer)
        // Without this entry the app has no launcher icon, which the module tests see as
        // hidden_icon.
        if (launcher) {
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            pm.addResolveInfoForIntent(main, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
            })
        }
        return file
    }

    fun enableAccessibilityService(pkg: String) {
        // Writes the whole setting, so only the last app passed has its service enabled.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "$pkg/$pkg.Service")
    }

    fun makeDeviceAdmin(pkg: String) {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(pkg, "$pkg.Admin"))
    }

    /** The module as the React Native host gets it through OmegaAuditPackage; [events] gets what it emits. */
    fun module(events: MutableList<Pair<String, Map<String, Any?>>> = mutableListOf()): OmegaAuditModule {
        val context = ReactApplicationContext(app)
        context.jsEventReceiver = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
            synchronized(events) { events.add(name to (data as WritableMap).toHashMap()) }
        }
        // single() throws unless the package gives exactly one module.
        return OmegaAuditPackage().createNativeModules(context).single() as OmegaAuditModule
    }

    /** Runs [block] with ApkScanner.API pointed at a signature service stand-in on this machine. */
    fun withSignatureService(signatures: Path = SignatureService.DEFAULT_SIGNATURES, block: () -> Unit) {
        val service = SignatureService.start(0, signatures)
        try {
            ApkScanner.API = service.baseUrl()
            block()
        } finally {
            // Stops the service even when block throws; ApkScanner.API still names it afterwards.
            service.stop()
        }
    }

    /** Calls a @ReactMethod as JavaScript would and waits until its promise settles. */
    fun call(method: (Promise) -> Unit): Call = Call().also(method).await()

    class Call : Promise {
        // One count, so whichever of resolve or reject comes first releases await.
        private val settled = CountDownLatch(1)
        var value: Any? = null
            private set
        var error: String? = null
            private set

        override fun resolve(value: Any?) {
            // A WritableMap becomes a plain map, and any other value is kept as given.
            this.value = (value as? WritableMap)?.toHashMap() ?: value
            settled.countDown()
        }

        override fun reject(code: String, message: String?, throwable: Throwable?) {
            error = "$code: $message"
            settled.countDown()
        }

        // Waits up to 60 seconds; after that, check throws with this message.
        fun await(): Call = apply { check(settled.await(60, TimeUnit.SECONDS)) { "promise never settled" } }

        @Suppress("UNCHECKED_CAST")
        val map: Map<String, Any?> get() = value as Map<String, Any?>
    }

    /** Runs the scheduled job once through its entry, as the JobScheduler would, and waits until it finishes. */
    fun runScheduledJob() {
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(job.service.className) as Class<out JobService>
        val service = Robolectric.buildService(type).create().get()
        val params = JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0,
            false, false, false, null, null, null)
        // onStartJob returns at once and does the work on its own thread, so the loop below polls
        // every 20 ms for jobFinished.
        service.onStartJob(params)
        val deadline = System.currentTimeMillis() + 60_000
        while (!shadowOf(service).isJobFinished) {
            check(System.currentTimeMillis() < deadline) { "job never finished" }
            Thread.sleep(20)
        }
    }
}
