/*
 * Stand-in for the app store's install-referrer service (package com.android.vending), a host
 * program that these machines lack: a Binder on the AIDL interface that the installreferrer
 * library binds to, answering the referrer details its caller gives, and the lines that register
 * it with Robolectric as the store's service.
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

class InstallReferrerServiceStandIn(
    private val referrer: String,
    private val clickSeconds: Long,
    private val installBeginSeconds: Long
) : IGetInstallReferrerService.Stub() {

    /**
     * The request bundle is ignored, and only these three keys are set. The store's own service
     * also returns further keys, such as server-side timestamps, so the library reads its defaults
     * for those.
     */
    override fun c(request: Bundle): Bundle = Bundle().apply {
        putString("install_referrer", referrer)
        putLong("referrer_click_timestamp_seconds", clickSeconds)
        putLong("install_begin_timestamp_seconds", installBeginSeconds)
    }

    /** Installs the store, at a version the library accepts, with this Binder as its service. */
    fun register(app: Application) {
        val service = ComponentName(
            "com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService"
        )
        val packageManager = shadowOf(app.packageManager)
        @Suppress("DEPRECATION")
        packageManager.installPackage(
            PackageInfo().apply { packageName = service.packageName; versionCode = 80837300 }
        )
        packageManager.addServiceIfNotPresent(service)
        packageManager.addIntentFilterForService(
            service,
            IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
        )
        shadowOf(app).setComponentNameAndServiceForBindService(service, this)
        // As on a device, unbinding brings no disconnect callback.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }
}
