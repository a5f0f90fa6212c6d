/*
 * Stores custom events as JSON files in a CustomEventAnalytics collection directory and handles
 * write switching and cleanup. Each instance registers its store in two companion lists shared by
 * all instances: allStorages, which the sender walks for uploads, and cleanupStorages, which
 * deletion and enabling act on.
 */
package com.sydenor.attribution.attributionsdk.events

import com.sydenor.attribution.attributionsdk.AnalyticsCore
import com.sydenor.attribution.attributionsdk.util.ASLog
import com.sydenor.attribution.attributionsdk.util.FileUtils
import org.json.JSONObject
import java.io.File

internal class EventStorage {
    companion object {
        private var allStorages = mutableListOf<AnalyticsBase>()
        private var cleanupStorages = mutableListOf<AnalyticsBase>()

        internal fun getStorages(): MutableList<AnalyticsBase> {
            return allStorages
        }
    }

    private var fileStore: CustomEventAnalytics = CustomEventAnalytics()

    /**
     * Building a second EventStorage adds a second store to both lists, and nothing here removes
     * entries.
     */
    init {
        allStorages.add(fileStore)
        cleanupStorages.add(fileStore)
    }

    /**
     * Returns without writing or raising an error when writes are disabled, when the store has no
     * collection directory, or when AnalyticsCore has no instance to supply the session start
     * time.
     */
    fun writeEvent(eventName: String, tsReceived: Long, tsReceivedNano: Long, customData: JSONObject) {
        if (!fileStore.isEnabled) {
            ASLog.debug("Write is disabled!")
            return
        }

        val colDir = fileStore.getCollectionDirectory()?.path ?: return
        val tsSession = AnalyticsCore.getInstance()?.startTime ?: return

        val envelope = JSONObject().apply {
            put("eventName", eventName)
            put("ts_received", tsReceived)
            put("ts_session", tsSession)
            put("data", customData)
        }

        // For example, colDir /data/a, eventName purchase and tsReceivedNano 123 give
        // /data/a/COL_purchase_123.txt.
        val path = "${colDir}/COL_${eventName}_${tsReceivedNano}.txt"
        fileStore.write(envelope, File(path))
    }

    fun deleteSentFiles() {
        cleanupStorages.forEach { storage ->
            storage.getCollectionDirectory()?.let { dir ->
                FileUtils.findFiles(dir, "COL", "txt")
                    .forEach { FileUtils.deleteFile(it) }
                // Aggregated files are only cleaned when a collection directory exists
                storage.getAggregationDirectory()?.let { aggDir ->
                    FileUtils.findFiles(aggDir, "AGG", "txt")
                        .forEach { FileUtils.deleteFile(it) }
                }
            }
        }
    }

    fun setWriteEnabled(enabled: Boolean) {
        // Sets the flag on every registered store, not only on this instance's store.
        cleanupStorages.forEach { it.isEnabled = enabled }
    }

    fun refreshEnabledState() {
        // StorageSpaceCheck() calls its invoke operator, so writes turn off once the analytics
        // folder reaches its size limit.
        setWriteEnabled(StorageSpaceCheck())
    }
}
