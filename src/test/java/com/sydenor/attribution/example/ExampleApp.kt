package com.sydenor.attribution.example

import com.sydenor.attribution.attributionsdk.AttributionSDK
import com.sydenor.attribution.attributionsdk.SdkHost
import com.sydenor.attribution.attributionsdk.util.ASLog
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.InstallReferrerServiceStandIn

/**
 * A short app that adds the SDK, with Robolectric as its host: mvn -B test -Dtest=ExampleApp.
 * The host's part starts the stand-ins and does what the app's merged manifest would; the app's
 * part is the three calls an app makes. It prints what the backend stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        // A 5-second interval, with batches large enough to hold every event at once.
        val backend = SdkHost.backend("data_sender_interval" to 5, "custom_event_batch_size" to 100)
        // start rather than restart: in this run nothing has been set up before, so there is
        // nothing to clear.
        SdkHost.start(versionName = "1.0")
        InstallReferrerServiceStandIn("utm_source=example", 1765000000, 1765000060).register(SdkHost.app)

        AttributionSDK.initialize("TEST")
        // Only warnings and errors from the SDK are logged after this.
        AttributionSDK.setLogLevel(ASLog.Level.WARNING)
        AttributionSDK.track("app_open")
        AttributionSDK.track("purchase", JSONObject().put("item", "coffee").put("price", 3.5))

        // The two tracked events plus the install, session and referrer events the SDK adds by
        // itself.
        val expected = listOf(
            "app_open", "purchase", "AS_FIRST_OPEN_INSTALL", "AS_SESSION_INITIALIZE", "STORE_INSTALL_REFERRER"
        )
        SdkHost.idleUntil { SdkHost.uploadedEvents(backend).map { it.getString("eventName") }.containsAll(expected) }

        // toString(2) prints the payload indented by two spaces.
        println("Session payload: ${backend.bodies("/sdk/session/TEST").single().toString(2)}")
        SdkHost.uploadedEvents(backend).forEach { println("Uploaded event: $it") }
        backend.stop()
    }
}
