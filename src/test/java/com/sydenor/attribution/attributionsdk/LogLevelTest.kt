/*
 * Checks that setLogLevel filters ASLog output. At the level in effect after initialize, debug
 * passes. At ERROR only errors pass, and at OFF nothing passes. The output is captured with a
 * java.util.logging handler.
 */
package com.sydenor.attribution.attributionsdk

import com.sydenor.attribution.attributionsdk.util.ASLog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class LogLevelTest {

    @Test
    fun messagesBelowTheLevelAreNotLogged() {
        SdkHost.restart(online = false)
        AttributionSDK.initialize("APP")
        // ASLog holds its logger from here on, so the handler stays on it.
        val logged = mutableListOf<String>()
        // ASLog writes through the java.util.logging logger named after its class, so a handler
        // added here sees every record it publishes.
        Logger.getLogger(ASLog::class.java.name).addHandler(object : Handler() {
            override fun publish(record: LogRecord) {
                // The "probe" filter keeps out the SDK's own messages. substringAfter("- ") strips
                // the prefix that ASLog puts before the text.
                if (record.message.contains("probe")) logged.add(record.message.substringAfter("- "))
            }
            override fun flush() {}
            override fun close() {}
        })

        ASLog.debug("probe debug at DEBUG")
        // At ERROR, the debug and warn calls below must be dropped, and only the error passes.
        AttributionSDK.setLogLevel(ASLog.Level.ERROR)
        ASLog.debug("probe debug at ERROR")
        ASLog.warn("probe warn at ERROR")
        ASLog.error("probe error at ERROR")
        // At OFF, even an error call must produce nothing.
        AttributionSDK.setLogLevel(ASLog.Level.OFF)
        ASLog.error("probe error at OFF")

        assertEquals(listOf("probe debug at DEBUG", "probe error at ERROR"), logged)
    }
}
