/*
 * Checks that track writes one collection file per event, named COL_<name>_<number>.txt, holding
 * the name, the session start, the receive time and the data object. Nothing is written before
 * initialize or while writing is disabled. Completion is judged by counting finished
 * CustomEventWorker runs.
 */
package com.sydenor.attribution.attributionsdk

import com.sydenor.attribution.attributionsdk.SdkHost.idleUntil
import com.sydenor.attribution.attributionsdk.SdkHost.storedEvents
import com.sydenor.attribution.attributionsdk.analytics.workers.CustomEventWorker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrackTest {

    /**
     * WorkManager keeps finished work, so this total keeps growing across calls within one test
     * and is compared with the count of all finished workers.
     */
    private var tracked = 0

    private fun trackAndWait(vararg names: String) {
        names.forEach { AttributionSDK.track(it, JSONObject().put("level", 3)) }
        tracked += names.size
        // Waits until every track call so far has a finished worker, so the absence of files
        // checked later is not just because work is still pending.
        idleUntil { SdkHost.work(CustomEventWorker::class.java).count { it.state.isFinished } == tracked }
    }

    /**
     * orEmpty covers a collection directory that does not exist yet.
     */
    private fun collected() = File(SdkHost.folder, "custom_events/collection").listFiles().orEmpty()

    @Test
    fun trackedEventsAreWrittenAsCollectionFiles() {
        SdkHost.restart(online = false)
        // The timer's first pass aggregates what was there; the next is a minute away.
        SdkHost.initializeUntilTimerStarts("APP")
        val start = AnalyticsCore.getInstance()!!.startTime

        AttributionSDK.track("plain")
        AttributionSDK.track("purchase", JSONObject().put("price", 9))
        // The key drops the trailing number: "COL_purchase_123.txt" becomes "COL_purchase".
        val byName = { collected().associateBy { it.name.substringBeforeLast('_') } }
        idleUntil { byName().keys.containsAll(listOf("COL_plain", "COL_purchase")) }

        val files = byName()
        // The number may be negative, so the pattern allows a leading minus.
        assertTrue(files.getValue("COL_plain").name.matches(Regex("COL_plain_-?\\d+\\.txt")))
        val purchase = JSONObject(files.getValue("COL_purchase").readText())
        assertEquals("purchase", purchase.getString("eventName"))
        // ts_session must equal the core's startTime, and ts_received cannot be earlier than it.
        assertEquals(start, purchase.getLong("ts_session"))
        assertTrue(purchase.getLong("ts_received") >= start)
        assertEquals(9, purchase.getJSONObject("data").getInt("price"))
        // track without data still stores an empty data object.
        assertEquals(0, JSONObject(files.getValue("COL_plain").readText()).getJSONObject("data").length())
    }

    @Test
    fun nothingIsWrittenBeforeInitializeOrWhileDisabled() {
        SdkHost.restart(online = false)
        // No core exists yet, so this event must not be written even after its worker finishes.
        trackAndWait("early")
        // Once the timer has started, only its pass a minute away would turn writing back on.
        SdkHost.initializeUntilTimerStarts("APP")
        // Writing is turned off through the storage, and the timer's next pass is too far away to
        // turn it back on during the test.
        AnalyticsCore.getEventStorage()!!.setWriteEnabled(false)
        trackAndWait("early", "disabled")
        assertTrue(storedEvents().none { it.getString("eventName") in listOf("early", "disabled") })
    }
}
