/*
 * Declares the custom-event analytics kind by giving AnalyticsBase its name, its collection and
 * aggregation subdirectories and highest priority, then logs whether both directories resolved.
 */
package com.sydenor.attribution.attributionsdk.events

import com.sydenor.attribution.attributionsdk.util.ASLog

class CustomEventAnalytics : AnalyticsBase(
    "CustomEventAnalytics",
    "custom_events/collection",
    "custom_events/aggregation",
    Priority.highest
) {
    init {
        if (getAggregationDirectory() != null && getCollectionDirectory() != null) {
            ASLog.debug("CustomEventAnalytics initialized successfully!")
        } else {
            ASLog.error("Problem in initializing CustomEventAnalytics!")
        }
    }
}
