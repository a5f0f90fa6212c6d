/*
 * Checks the upload path end to end. Collection files are sliced into aggregates of the batch
 * size, posted with their tag and ids, and deleted after success. They are kept while the server
 * is down and sent to a new endpoint once prefs point there. The file tests call
 * processCollectionFiles and verifyPendingFiles directly after an offline start.
 */
package com.sydenor.attribution.attributionsdk

import com.android.volley.NetworkDispatcher
import com.sydenor.attribution.attributionsdk.SdkHost.idleFor
import com.sydenor.attribution.attributionsdk.SdkHost.idleUntil
import com.sydenor.attribution.attributionsdk.SdkHost.prefs
import com.sydenor.attribution.attributionsdk.events.FileUploader
import com.sydenor.attribution.attributionsdk.util.InstallReferrerHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    /**
     * Getters, so each use resolves against the current folder.
     */
    private val collection get() = File(SdkHost.folder, "custom_events/collection")
    private val aggregation get() = File(SdkHost.folder, "custom_events/aggregation")

    private fun uploadedNames(backend: BackendStandIn) =
        SdkHost.uploadedEvents(backend).map { it.getString("eventName") }

    /**
     * Initializes offline, waits for the timer's first pass (the next is a minute away) and the
     * install and session events, and clears what was stored.
     */
    private fun startOffline() {
        SdkHost.restart(online = false)
        SdkHost.initializeUntilTimerStarts("APP")
        // The two events are the install and session events that an offline start stores.
        idleUntil { SdkHost.storedEvents().size == 2 }
        // Removes those events' files so each test starts with an empty folder.
        AnalyticsCore.getEventStorage()!!.deleteSentFiles()
    }

    /**
     * The third argument ends up in the file name, so write("blocked", 2) makes COL_blocked_2.txt.
     */
    private fun write(name: String, nano: Long) =
        AnalyticsCore.getEventStorage()!!.writeEvent(name, 0, nano, JSONObject())

    /**
     * Counts Volley network threads, to check that request queues are not created for each upload.
     */
    private fun volleyDispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

    @Test
    fun collectedEventsAreUploadedInBatchesEveryIntervalAndDeleted() {
        // A 1-second interval and batches of 2, so three tracked events plus the SDK's own events
        // need more than one upload.
        val backend = SdkHost.backend("data_sender_interval" to 1, "custom_event_batch_size" to 2)
        SdkHost.restart()
        val dispatchers = volleyDispatchers()
        AttributionSDK.initialize("TEST")
        listOf("a", "b", "c").forEach { AttributionSDK.track(it) }

        idleUntil { uploadedNames(backend).containsAll(listOf("a", "b", "c", "AS_SESSION_INITIALIZE")) }
        for (body in backend.bodies("/data/TEST")) {
            assertTrue(body.getJSONArray("content").length() <= 2)
            // The tag is the aggregate's name, which starts with AGG_ and the app id.
            assertTrue(body.getString("tag").startsWith("AGG_TEST_"))
            assertEquals(prefs.getString("APPSM-ATT-TOOL-ID", null), body.getString("unique_id"))
            assertEquals("CustomEventAnalytics", body.getString("analytic_type"))
            assertFalse(body.getBoolean("is_ios"))
        }
        AttributionSDK.track("later")
        // An empty aggregation directory after "later" is uploaded shows that sent aggregates are
        // deleted.
        idleUntil { "later" in uploadedNames(backend) && aggregation.list().isNullOrEmpty() }

        backend.stop()
        AttributionSDK.track("kept")
        // With the server down, the next pass still aggregates "kept".
        idleUntil { aggregation.list().orEmpty().isNotEmpty() }
        // 1.5 s covers at least one more 1-second pass, so a failed upload must leave the
        // aggregate in place.
        idleFor(1500)
        assertTrue(aggregation.list()!!.isNotEmpty())
        val next = BackendStandIn()
        // The endpoint is read from prefs, so changing the pref moves later uploads to the new
        // server.
        prefs.edit().putString("AS_DATA_ENDPOINT", "http://${next.address}/data").commit()
        idleUntil { "kept" in uploadedNames(next) }
        next.stop()
        // Four dispatchers for the session request's queue and four for the one all uploads share.
        assertTrue(volleyDispatchers() - dispatchers <= 8)
    }

    @Test
    fun collectionFilesAreAggregatedInSlicesOfTheBatchSize() {
        startOffline()
        // Five files with a batch size of 2 give aggregates of 2, 2 and 1 events.
        prefs.edit().putInt("AS_EVENT_BATCH_SIZE", 2).commit()
        (1L..5L).forEach { write("e$it", it) }

        FileUploader.processCollectionFiles()
        // Collection files are removed once they are aggregated.
        assertTrue(collection.list()!!.isEmpty())
        val batches = aggregation.listFiles()!!.map { it.readLines() }
        assertEquals(listOf(1, 2, 2), batches.map { it.first().split(",").size }.sorted())
        // Each aggregate is one header line of comma-separated names, one JSON line per event, and
        // END. A 2-event batch therefore has 4 lines.
        assertTrue(batches.all { it.last() == "END" && it.size == it.first().split(",").size + 2 })
        // All five names appear once across the headers, so no file is lost or duplicated.
        assertEquals(5, batches.flatMap { it.first().split(",") }.toSet().size)
    }

    @Test
    fun verificationKeepsCompleteAggregatesAndDropsIncompleteOnes() {
        startOffline()
        write("a", 1)
        write("b", 2)
        FileUploader.processCollectionFiles()
        val complete = aggregation.listFiles()!!.single()
        // An interrupted run left the originals of the complete aggregate, and an incomplete one.
        write("a", 1)
        write("b", 2)
        write("c", 3)
        write("d", 4)
        val header = "COL_c_3.txt,COL_d_4.txt"
        // The middle number is the header's length, here 11 + 1 + 11 = 23. The file holds one
        // event and no END.
        val incomplete = File(aggregation, "AGG_APP_${header.length}_9.txt")
        incomplete.writeText("$header\n${File(collection, "COL_c_3.txt").readText()}\n")

        // Expected outcome: the complete aggregate stays and its originals a and b are removed.
        // The incomplete aggregate is deleted, and c and d stay for the next pass.
        FileUploader.verifyPendingFiles()
        assertTrue(complete.exists())
        assertFalse(incomplete.exists())
        assertEquals(listOf("COL_c_3.txt", "COL_d_4.txt"), collection.list()!!.sorted())
    }

    @Test
    fun writingStopsAtTheFolderSizeLimitAndResumesBelowIt() {
        startOffline()
        write("first", 1)
        // The folder size with one event file, used as the limit below.
        val size = InstallReferrerHelper.getDirectorySize(SdkHost.folder)

        // With the limit equal to the current size, a new write must be refused.
        prefs.edit().putLong("AS_ANALYTICS_FOLDER_SIZE", size).commit()
        FileUploader.verifyPendingFiles()
        write("blocked", 2)
        assertFalse(File(collection, "COL_blocked_2.txt").exists())

        // One byte of headroom is enough for writing to resume. verifyPendingFiles re-checks the
        // size against the limit.
        prefs.edit().putLong("AS_ANALYTICS_FOLDER_SIZE", size + 1).commit()
        FileUploader.verifyPendingFiles()
        write("allowed", 3)
        assertTrue(File(collection, "COL_allowed_3.txt").exists())
    }
}
