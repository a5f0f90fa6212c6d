/*
 * Simulates successive process starts over one persisted folder. The first run records install and
 * session events, a new versionName adds an update event, and a plain rerun adds only a session.
 * An events worker started before the provider has the context is expected to stay ENQUEUED for a
 * retry.
 */
package com.sydenor.attribution.attributionsdk

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sydenor.attribution.attributionsdk.SdkHost.idleUntil
import com.sydenor.attribution.attributionsdk.SdkHost.storedEvents
import com.sydenor.attribution.attributionsdk.analytics.workers.AttributionEventsWorker
import com.sydenor.attribution.attributionsdk.util.AttributionContentProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallAndUpdateTest {

    /** Starts the app as a new process would and waits for the events worker's events. */
    private fun startApp(versionName: String, eventsSoFar: Int) {
        SdkHost.restart(versionName, online = false)
        AttributionSDK.initialize("APP")
        idleUntil { storedEvents().size == eventsSoFar }
    }

    private fun count(name: String) = storedEvents(name).size

    @Test
    fun installOnceUpdateOnNewVersionSessionEveryRun() {
        // First run: one install event plus one session event, 2 in total.
        startApp("1.0", eventsSoFar = 2)
        val install = storedEvents("AS_FIRST_OPEN_INSTALL").single().getJSONObject("data")
        assertEquals("1.0", install.getString("app_version"))
        // ts_install must equal the package manager's firstInstallTime, not the time of the run.
        assertEquals(SdkHost.app.packageManager.getPackageInfo(SdkHost.app.packageName, 0).firstInstallTime,
            install.getLong("ts_install"))
        assertEquals(1, count("AS_SESSION_INITIALIZE"))

        // A new version adds an update event and a session event: 2 + 2 = 4.
        startApp("1.1", eventsSoFar = 4)
        val update = storedEvents("AS_APP_UPDATE").single().getJSONObject("data")
        assertEquals("1.1", update.getString("updated_version"))
        assertEquals(1, count("AS_FIRST_OPEN_INSTALL"))

        // Same version again, so only a session is added: 5 in total, 3 sessions, and still one
        // update.
        startApp("1.1", eventsSoFar = 5)
        assertEquals(3, count("AS_SESSION_INITIALIZE"))
        assertEquals(1, count("AS_APP_UPDATE"))
    }

    @Test
    fun eventsWorkerRetriesUntilTheProviderHasGivenTheAppContext() {
        SdkHost.restart(online = false)
        AttributionContentProvider.setAppContext(null)
        WorkManager.getInstance(SdkHost.app).enqueue(OneTimeWorkRequest.from(AttributionEventsWorker::class.java))
        val info = { SdkHost.work(AttributionEventsWorker::class.java).single() }
        // The test waits until at least one attempt has run and finished, so it does not read the
        // state mid-run.
        idleUntil { info().runAttemptCount > 0 && info().state != WorkInfo.State.RUNNING }
        // A worker that asks for a retry is put back to ENQUEUED, with a backoff, rather than
        // being marked finished.
        assertEquals(WorkInfo.State.ENQUEUED, info().state)
    }
}
