/*
 * Decides whether the analytics folder still has room by comparing its size with a limit stored in
 * shared preferences.
 */
package com.sydenor.attribution.attributionsdk.events

import android.content.Context
import com.sydenor.attribution.attributionsdk.AnalyticsCore
import com.sydenor.attribution.attributionsdk.util.ASLog
import com.sydenor.attribution.attributionsdk.util.AttributionContentProvider
import com.sydenor.attribution.attributionsdk.util.InstallReferrerHelper

object StorageSpaceCheck {
    operator fun invoke(): Boolean {
        // With no AnalyticsCore instance or no analytics directory the answer is false, which
        // refreshEnabledState turns into disabled writes.
        val analyticsRoot = AnalyticsCore.getInstance()?.analyticsDirectory ?: return false
        val dirSize = InstallReferrerHelper.getDirectorySize(analyticsRoot)
        // The configured limit is read from preferences each time it is needed
        fun limit(): Long = AttributionContentProvider.getAppContext()
            ?.getSharedPreferences("com.appsamurai.attribution", Context.MODE_PRIVATE)
            ?.getLong("AS_ANALYTICS_FOLDER_SIZE", 50L * 1024 * 1024)
            ?: 50L * 1024 * 1024

        // The comparison is strict: with the default limit of 50 * 1024 * 1024 = 52,428,800 bytes,
        // a folder of exactly 52,428,800 bytes already counts as full.
        return if (dirSize < limit()) {
            true
        } else {
            ASLog.warn(
                "There is no space to save files, " +
                        "analytics folder size: $dirSize and limit is: ${limit()}"
            )
            false
        }
    }
}
