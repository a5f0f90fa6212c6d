/*
 * Test host helpers used in a fixed order. restart, or start when nothing ran before, sets the
 * package version and network state, hands the provider its context and brings up WorkManager. The
 * test then calls the SDK, waits with idleUntil or idleFor, and reads results through prefs,
 * folder, work, storedEvents and the backend's bodies. Tests create the backend before initialize,
 * so the server property is already set by then.
 */
package com.sydenor.attribution.attributionsdk

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.HandlerThread
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.sydenor.attribution.attributionsdk.events.EventStorage
import com.sydenor.attribution.attributionsdk.events.FileUploader
import com.sydenor.attribution.attributionsdk.util.AttributionContentProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendStandIn
import java.io.File
import java.time.Duration

/**
 * The host's part of an app that adds the SDK, as its merged manifest would do it: the content
 * provider, WorkManager, and the versionName of the app's own manifest. restart also clears the
 * SDK's singletons and stops its timers, as a new process would, so tests in one JVM stay apart.
 */
object SdkHost {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The SDK's shared preference file, read and edited directly by the tests.
     */
    val prefs get() = app.getSharedPreferences("com.appsamurai.attribution", Context.MODE_PRIVATE)

    /**
     * The SDK's folder under filesDir. Its files survive restart, which is how the tests model
     * later app runs.
     */
    val folder get() = File(app.filesDir, "appsamurai")

    fun start(versionName: String = "1.0", online: Boolean = true) {
        // The SDK reads this versionName through the package manager, so changing it here
        // simulates an app update.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName =
            versionName
        // Sets whether the default network reports as active. Tests pass false to simulate an
        // offline device.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(online)
        // Creating the provider runs its onCreate, which hands the SDK the application context.
        Robolectric.setupContentProvider(AttributionContentProvider::class.java)
        // Robolectric keeps static fields between tests, so restart clears WorkManagerImpl's
        // instance and delegate first. Without that, WorkManager would reuse the last test's
        // instance.
        WorkManager.initialize(app, Configuration.Builder().build())
    }

    fun restart(versionName: String = "1.0", online: Boolean = true) {
        // The fields are nulled by their declared names through reflection, so the next initialize
        // builds new singletons. Renaming a field makes getDeclaredField throw.
        clear(AnalyticsCore::class.java, "instance")
        clear(AnalyticsCore::class.java, "eventStorage")
        clear(FileUploader::class.java, "queue")
        clear(WorkManagerImpl::class.java, "sDefaultInstance")
        WorkManagerImpl.setDelegate(null)
        EventStorage.getStorages().clear()
        // Quitting and joining the timer threads stops an earlier test's timer from firing into
        // this one.
        senderThreads().forEach { it.quit(); it.join() }
        start(versionName, online)
    }

    /**
     * set(null, null) writes null to a static field, since a static field has no owning instance.
     */
    private fun clear(owner: Class<*>, field: String) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    /**
     * Runs the main looper, where Volley and WorkManager deliver, and moves Android's clock on as
     * time passes, as a device's does, until done or 30 s pass.
     */
    fun idleUntil(done: () -> Boolean) {
        // The 30-second limit is real wall-clock time, separate from the looper's simulated clock.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            // idleFor moves the paused main looper's clock 20 ms forward and runs what is due. The
            // sleep gives Volley and WorkManager background threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Idles for the given time, for what must not happen. */
    fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // For example, idleFor(500) keeps the looper running for half a second of real time, and
        // idleUntil's 30-second limit still applies.
        idleUntil { System.currentTimeMillis() > end }
    }

    /** The work WorkManager holds for a worker class, each tagged with the class's name. */
    fun work(worker: Class<*>) = WorkManager.getInstance(app).getWorkInfosByTag(worker.name).get()

    /** Started session timers: each AnalyticsSender runs on a thread of its own. */
    private fun senderThreads() = Thread.getAllStackTraces().keys
        .filter { it.name == "AnalyticsSenderThread" }.filterIsInstance<HandlerThread>()

    fun senders() = senderThreads().size

    fun initializeUntilTimerStarts(appId: String) {
        val before = senders()
        AttributionSDK.initialize(appId)
        // The timer counts as started once a new timer thread appears.
        idleUntil { senders() > before }
    }

    /** Starts the backend stand-in, answering the given config, and points "TEST" at it. */
    fun backend(vararg config: Pair<String, Any>) =
        (if (config.isEmpty()) BackendStandIn() else BackendStandIn(mapOf(*config)))
            .also { System.setProperty("attribution.test.server", it.address) }

    /**
     * Flattens the content arrays of every /data/ body, in arrival order, into one list of events.
     */
    fun uploadedEvents(backend: BackendStandIn): List<JSONObject> =
        backend.bodies("/data/").flatMap { body ->
            body.getJSONArray("content").let { content -> (0 until content.length()).map { content.getJSONObject(it) } }
        }

    /** Events stored under the SDK's folder, collected or aggregated. */
    fun storedEvents(): List<JSONObject> = folder.walk().filter { it.isFile }
        .flatMap { it.readLines() }.filter { it.startsWith("{") }.map { JSONObject(it) }.toList()

    fun storedEvents(name: String) = storedEvents().filter { it.getString("eventName") == name }
}
