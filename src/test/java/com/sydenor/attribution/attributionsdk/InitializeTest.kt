/*
 * Checks that initialize builds the core and event storage once, clears stale endpoint and
 * user-active prefs, enqueues one events worker and sends one session. A second call with another
 * id changes nothing. Offline, no request is made but the timer still starts.
 */
package com.sydenor.attribution.attributionsdk

import com.sydenor.attribution.attributionsdk.SdkHost.idleUntil
import com.sydenor.attribution.attributionsdk.SdkHost.idleFor
import com.sydenor.attribution.attributionsdk.SdkHost.prefs
import com.sydenor.attribution.attributionsdk.analytics.workers.AttributionEventsWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own backend, which is
     * stopped after the test.
     */
    private val backend = SdkHost.backend()

    @After
    fun stopBackend() = backend.stop()

    private fun eventsWorkers() = SdkHost.work(AttributionEventsWorker::class.java)

    @Test
    fun initializeBuildsTheSdkOnceAndSendsTheSession() {
        SdkHost.restart()
        // The stale values are planted so the test can see that initialize removes them.
        prefs.edit().putString("AS_DATA_ENDPOINT", "old").putBoolean("AS_IS_USER_ACTIVE", false).commit()

        AttributionSDK.initialize("TEST")
        val core = AnalyticsCore.getInstance()
        val storage = AnalyticsCore.getEventStorage()
        assertNotNull(storage)
        assertTrue(SdkHost.folder.isDirectory)
        assertEquals("TEST", core!!.appId)
        assertFalse(prefs.contains("AS_IS_USER_ACTIVE"))
        assertFalse(prefs.contains("AS_DATA_ENDPOINT"))
        assertEquals(1, eventsWorkers().size)
        // The session request is sent asynchronously, so the test polls until the backend records
        // it.
        idleUntil { backend.bodies("/sdk/session/TEST").isNotEmpty() }

        // A second initialize with a different id must be a no-op: same singletons, same single
        // worker, and no second session.
        AttributionSDK.initialize("OTHER")
        assertSame(core, AnalyticsCore.getInstance())
        assertSame(storage, AnalyticsCore.getEventStorage())
        assertEquals(1, eventsWorkers().size)
        // Half a second of idling gives any unwanted second session time to arrive before the
        // count is checked.
        idleFor(500)
        assertEquals(1, backend.bodies("/sdk/session/").size)
    }

    @Test
    fun offlineSendsNoSessionAndStartsTheTimer() {
        SdkHost.restart(online = false)
        SdkHost.initializeUntilTimerStarts("TEST")
        assertTrue(backend.bodies("/").isEmpty())
    }
}
