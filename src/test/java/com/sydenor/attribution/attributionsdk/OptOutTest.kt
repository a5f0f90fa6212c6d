/*
 * Checks that an as_aorp of false from the session reply deletes leftover collection and
 * aggregation files and disables every storage. Over three seconds, the session is then the only
 * request and no timer thread starts.
 */
package com.sydenor.attribution.attributionsdk

import com.sydenor.attribution.attributionsdk.SdkHost.idleFor
import com.sydenor.attribution.attributionsdk.SdkHost.idleUntil
import com.sydenor.attribution.attributionsdk.SdkHost.senders
import com.sydenor.attribution.attributionsdk.events.EventStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OptOutTest {

    @Test
    fun optOutDisablesWritingDeletesFilesAndSendsNothing() {
        // With an interval of 1 s, an upload would come within the three-second wait if opt-out
        // did not stop it.
        val backend = SdkHost.backend("data_sender_interval" to 1, "as_aorp" to false)
        SdkHost.restart()
        // Left by an earlier run.
        val files = listOf("collection/COL_old_1.txt", "aggregation/AGG_TEST_15_1.txt")
            .map { File(SdkHost.folder, "custom_events/$it") }
        // Each file gets a header, a JSON line and END, the same layout as an aggregate.
        files.forEach { it.parentFile!!.mkdirs(); it.writeText("COL_old_1.txt\n{}\nEND") }
        // The number of timer threads before initialize, so a newly started timer would show up as
        // an increase.
        val before = senders()

        AttributionSDK.initialize("TEST")
        idleUntil { files.none { it.exists() } }
        assertTrue(EventStorage.getStorages().none { it.isEnabled })
        idleFor(3000)
        // One body in total: the session request, with no /data upload.
        assertEquals(1, backend.bodies("/").size)
        assertEquals(before, senders())
        backend.stop()
    }
}
