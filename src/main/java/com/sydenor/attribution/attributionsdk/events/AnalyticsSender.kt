/*
 * Uploads analytics files on a fixed interval. Construction checks pending uploads and sends once,
 * then a background HandlerThread repeats sendFiles every intervalMs. Each pass first runs
 * FileUploader's collection-file processing and, when the network is up, sends every
 * aggregation-directory file of each storage registered with EventStorage.
 */
package com.sydenor.attribution.attributionsdk.events

import android.os.Handler
import android.os.HandlerThread
import com.sydenor.attribution.attributionsdk.util.ASLog
import com.sydenor.attribution.attributionsdk.util.AttributionContentProvider
import com.sydenor.attribution.attributionsdk.util.FileUtils
import com.sydenor.attribution.attributionsdk.util.InstallReferrerHelper

internal class AnalyticsSender( val intervalMs: Long) {
    private var handler: Handler

    init {
        FileUploader.verifyPendingFiles()
        try {
            // The first send runs on the constructing thread, and a failure is only logged, so the
            // repeating schedule is still set up.
            sendFiles()
        } catch (e: Exception) {
            ASLog.debug("Exception occurred while processing or sending files!")
        }

        val ht = HandlerThread("AnalyticsSenderThread").apply { start() }
        handler = Handler(ht.looper)
        handler.postDelayed(object : Runnable {
            override fun run() {
                try {
                    sendFiles()
                } catch (e: Exception) {
                    ASLog.debug("Exception occurred while processing or sending files!")
                } finally {
                    // The next run is posted after sendFiles, whether or not it throws.
                    handler.postDelayed(this, intervalMs)
                }
            }
        }, intervalMs)
    }

    /**
     * Synchronized on this sender, so calls from other threads never overlap with the handler
     * thread's runs.
     */
    @Synchronized
    fun sendFiles() {
        FileUploader.processCollectionFiles()

        // Collection processing above runs even when offline; only the upload of aggregated files
        // needs an app context and an available network.
        AttributionContentProvider.getAppContext()
            ?.takeIf { InstallReferrerHelper.isNetworkAvailable(it) }
            ?.let {
                ASLog.debug("Processing aggregated files...")
                EventStorage.getStorages().forEach { storage ->
                    storage.getAggregationDirectory()?.let { aggDir ->
                        FileUtils.findFiles(aggDir, "", "").forEach { f ->
                            try {
                                // Each file has its own try, so one failed upload is logged and
                                // the remaining files are still sent.
                                FileUploader.sendFile(f, storage.getAnalyticsType())
                            } catch (e: Exception) {
                                ASLog.error("Error while sending aggregated file: ${f.path}...}")
                            }
                        }
                    }
                }
            }
    }
}
