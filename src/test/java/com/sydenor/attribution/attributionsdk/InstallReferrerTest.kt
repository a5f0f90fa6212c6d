/*
 * Checks the install-referrer flow. A registered store service yields one STORE_INSTALL_REFERRER
 * event with its referrer and second timestamps, and the pref is set to true. With no store, the
 * pref becomes false and no event is written. When every connection ends in a disconnect, the
 * helper retries and gives up on the tenth attempt.
 */
package com.sydenor.attribution.attributionsdk

import com.sydenor.attribution.attributionsdk.SdkHost.app
import com.sydenor.attribution.attributionsdk.SdkHost.idleUntil
import com.sydenor.attribution.attributionsdk.SdkHost.prefs
import com.sydenor.attribution.attributionsdk.SdkHost.storedEvents
import com.sydenor.attribution.attributionsdk.analytics.workers.CustomEventWorker
import com.sydenor.attribution.attributionsdk.util.InstallReferrerHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.InstallReferrerServiceStandIn

@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {

    @Test
    fun referrerFromTheStoreIsSentOnceAndStoredTrue() {
        SdkHost.restart(online = false)
        // The two numbers are seconds values. The event is expected to carry them unchanged, as
        // the assertions below show.
        InstallReferrerServiceStandIn("utm_source=ads", 1700000000, 1700000100).register(app)

        AttributionSDK.initialize("APP")
        // The event and the pref are written separately, so the test waits for both.
        idleUntil { storedEvents("STORE_INSTALL_REFERRER").isNotEmpty() && prefs.contains("AS_INSTALL_REFERRER") }
        val referrer = storedEvents("STORE_INSTALL_REFERRER").single().getJSONObject("data")
        assertEquals("utm_source=ads", referrer.getString("install_referrer"))
        assertEquals(1700000000L, referrer.getLong("ts_referrer_click"))
        assertEquals(1700000100L, referrer.getLong("ts_referrer_install_begin"))
        assertTrue(prefs.getBoolean("AS_INSTALL_REFERRER", false))

        // Prefs survive restart, so with the pref already stored, the second run must not fetch or
        // send the referrer again.
        SdkHost.restart(online = false)
        AttributionSDK.initialize("APP")
        // A second session event shows the second run got as far as writing events, so checking
        // for a missing referrer event is meaningful.
        idleUntil { storedEvents("AS_SESSION_INITIALIZE").size == 2 }
        assertEquals(1, storedEvents("STORE_INSTALL_REFERRER").size)
    }

    @Test
    fun withoutAStoreFalseIsStored() {
        // No store service is registered here, so binding fails and false is stored without any
        // event.
        SdkHost.restart(online = false)
        AttributionSDK.initialize("APP")
        idleUntil { prefs.contains("AS_INSTALL_REFERRER") }
        assertFalse(prefs.getBoolean("AS_INSTALL_REFERRER", true))
        assertTrue(storedEvents("STORE_INSTALL_REFERRER").isEmpty())
    }

    @Test
    fun eachDisconnectRetriesUntilTheTenthAttemptStoresFalse() {
        SdkHost.restart(online = false)
        InstallReferrerServiceStandIn("utm_source=ads", 1, 2).register(app)
        // Every connection now ends in a disconnect once the SDK closes it.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(true)

        // The helper is called directly, without initialize, so only referrer retries produce work
        // and unbinds.
        InstallReferrerHelper.retrieveReferrer()
        val tracked = { SdkHost.work(CustomEventWorker::class.java) }
        // The test waits for the false pref and for every tracked CustomEventWorker to finish, so
        // both counts below are final.
        idleUntil { !prefs.getBoolean("AS_INSTALL_REFERRER", true) && tracked().all { it.state.isFinished } }
        // Ten attempts, each leaving one CustomEventWorker and one unbind, as the two counts show.
        assertEquals(10, tracked().size)
        assertEquals(10, shadowOf(app).unboundServiceConnections.size)
    }
}
