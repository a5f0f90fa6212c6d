/*
 * Public entry point that hands initialization, log level and event tracking to AnalyticsCore's
 * companion functions.
 */
package com.sydenor.attribution.attributionsdk

import com.sydenor.attribution.attributionsdk.util.ASLog
import org.json.JSONObject

class AttributionSDK {

    companion object Instance {

        fun initialize(applicationId: String) {
            AnalyticsCore.initialize(applicationId)
        }

        fun setLogLevel(logLevel: ASLog.Level) {
            AnalyticsCore.setLogLevel(logLevel)
        }

        fun track(eventName: String) {
            AnalyticsCore.trackEvent(eventName, JSONObject())
        }

        /**
         * A call with only a name goes to the one-argument overload above; both send an empty JSON
         * object in that case.
         */
        fun track(eventName: String, data: JSONObject = JSONObject()) {
            AnalyticsCore.trackEvent(eventName, data)
        }

    }

}
