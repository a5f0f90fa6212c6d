/*
 * Runs under WorkManager to write one custom event, taken from the worker's input data, into the
 * event storage that AnalyticsCore holds.
 */
package com.sydenor.attribution.attributionsdk.analytics.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sydenor.attribution.attributionsdk.AnalyticsCore
import com.sydenor.attribution.attributionsdk.util.ASLog
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

class CustomEventWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = coroutineScope {
        try {
            // A missing customData entry makes this cast throw, as does invalid JSON on the next
            // line, and the catch turns either case into a failed run.
            val customDataJsonString = inputData.getString("customData") as String
            val customData = JSONObject(customDataJsonString)
            val eventName = inputData.getString("eventName")
            // Missing timestamps default to 0, and tsReceivedNano also becomes part of the stored
            // file's name.
            val tsReceived = inputData.getLong("tsReceived", 0)
            val tsReceivedNano = inputData.getLong("tsReceivedNano", 0)
            if(eventName != null) {
                AnalyticsCore.getEventStorage()
                    ?.writeEvent(eventName, tsReceived, tsReceivedNano, customData)
            } else {
                Result.retry()
            }
            Result.success()
        } catch (e: Exception) {
            ASLog.error("Error while evaluating custom events...")
            return@coroutineScope Result.failure()
        }
    }
}
