/*
 * Checks that the manifest declares AttributionContentProvider under the SDK's authority, and that
 * creating the provider gives it the application context.
 */
package com.sydenor.attribution.attributionsdk

import com.sydenor.attribution.attributionsdk.util.AttributionContentProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContextCaptureTest {

    @Test
    fun providerDeclaredInManifestHandsOnTheAppContext() {
        val app = RuntimeEnvironment.getApplication()
        // This resolves only if the merged test manifest declares the provider with this exact
        // authority. Otherwise info is null and the !! fails.
        val info = app.packageManager.resolveContentProvider("com.sydenor.attribution.attributionsdk.provider", 0)
        assertEquals(AttributionContentProvider::class.java.name, info!!.name)

        // setupContentProvider creates the provider and runs onCreate, which is where it picks up
        // its context.
        Robolectric.setupContentProvider(AttributionContentProvider::class.java)
        // The test compares applicationContext because the provider may hold a different Context
        // wrapper for the same app.
        assertSame(app, AttributionContentProvider.getAppContext()!!.applicationContext)
    }
}
