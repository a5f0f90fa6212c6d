/*
 * Reads the advertising ID through reflection, so the code compiles and runs without the ads
 * identifier library; if the class is absent or any call fails, an empty string is returned.
 */
package com.sydenor.attribution.attributionsdk.util

import android.content.Context

object AdvertisingIdHelper {
    fun fetchAdvertisingId(context: Context): String {
        return try {
            val aClientCls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")

            val getAdvertisingIdInfo = aClientCls.getMethod(
                "getAdvertisingIdInfo",
                Context::class.java
            )
            val info = getAdvertisingIdInfo.invoke(null, context)

            val infoCls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient\$Info")
            val isLimitAdTrackingEnabled = infoCls.getMethod("isLimitAdTrackingEnabled")
            val getId = infoCls.getMethod("getId")

            val isLimited = isLimitAdTrackingEnabled.invoke(info) as Boolean

            // When the user has limited ad tracking, the ID is withheld and an empty string is
            // returned.
            if (isLimited) "" else getId.invoke(info) as String
        } catch (e: Exception) {
            ""
        }
    }
}
