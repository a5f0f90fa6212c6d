/*
 * Checks the session exchange. The request carries the device fields, the versionName and the SDK
 * version, and the reply's values go into prefs, with the folder size converted to bytes. A failed
 * request stores nothing but still starts the timer, and values that are missing or have the wrong
 * type are skipped.
 */
package com.sydenor.attribution.attributionsdk

import com.sydenor.attribution.attributionsdk.SdkHost.prefs
import com.sydenor.attribution.attributionsdk.config.RemoteConfigWriter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Test
    fun sessionSendsTheDeviceAndStoresTheReply() {
        // These reply values come back in the prefs checked below, so each assertion traces one
        // config key.
        val backend = SdkHost.backend("data_sender_interval" to 30, "custom_event_batch_size" to 7,
            "analytics_folder_size" to 2, "as_aorp" to true)
        // The versionName should come back as device_info's app_version.
        SdkHost.restart(versionName = "2.3")
        SdkHost.initializeUntilTimerStarts("TEST")

        val payload = backend.bodies("/sdk/session/TEST").single()
        assertFalse(payload.getBoolean("is_ios"))
        val device = payload.getJSONObject("device_info")
        // Only the presence of these keys is checked, since their values depend on the Robolectric
        // device.
        for (key in listOf("hardware_version", "height", "width", "unique_id", "make", "model", "os", "bundle")) {
            assertTrue(key, device.has(key))
        }
        assertEquals("2.3", device.getString("app_version"))
        assertEquals("1.0.15", device.getString("sdk_version"))
        // The unique_id sent in the session must equal the id the SDK stored in prefs.
        assertEquals(device.getString("unique_id"), prefs.getString("APPSM-ATT-TOOL-ID", null))
        assertEquals(30L, prefs.getLong("AS_DATA_SEND_INTERVAL", 0))
        assertEquals(7, prefs.getInt("AS_EVENT_BATCH_SIZE", 0))
        // analytics_folder_size is given in megabytes and stored in bytes: 2 × 1024 × 1024 =
        // 2097152.
        assertEquals(2L * 1024 * 1024, prefs.getLong("AS_ANALYTICS_FOLDER_SIZE", 0))
        assertEquals("http://${backend.address}/data", prefs.getString("AS_DATA_ENDPOINT", null))
        // as_aorp true in the reply should be stored as AS_IS_USER_ACTIVE true.
        assertTrue(prefs.getBoolean("AS_IS_USER_ACTIVE", false))
        backend.stop()
    }

    @Test
    fun failedSessionStillStartsTheTimer() {
        // The backend is started and stopped at once, so the server property points at a closed
        // port and the session request fails.
        SdkHost.backend().stop()
        SdkHost.restart()
        SdkHost.initializeUntilTimerStarts("TEST")
        assertFalse(prefs.contains("AS_DATA_ENDPOINT"))
    }

    @Test
    fun missingOrMistypedConfigValuesAreSkipped() {
        SdkHost.restart()
        // applyConfig is called directly, with no network. The string interval and string as_aorp
        // must be skipped, and the absent batch size must leave its key unset.
        RemoteConfigWriter.applyConfig(
            JSONObject().put("data_sender_interval", "soon").put("as_aorp", "maybe")
                .put("analytics_folder_size", 1.5).put("data_endpoint", "http://127.0.0.1:1/data")
        )
        assertFalse(prefs.contains("AS_DATA_SEND_INTERVAL"))
        assertFalse(prefs.contains("AS_EVENT_BATCH_SIZE"))
        assertFalse(prefs.contains("AS_IS_USER_ACTIVE"))
        // A fractional size is accepted: 1.5 × 1048576 = 1572864 bytes.
        assertEquals(1572864L, prefs.getLong("AS_ANALYTICS_FOLDER_SIZE", 0))
        assertEquals("http://127.0.0.1:1/data", prefs.getString("AS_DATA_ENDPOINT", null))
    }
}
