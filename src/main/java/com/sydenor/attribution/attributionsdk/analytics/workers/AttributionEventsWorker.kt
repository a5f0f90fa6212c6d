package com.sydenor.attribution.attributionsdk.analytics.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sydenor.attribution.attributionsdk.AnalyticsCore
import com.sydenor.attribution.attributionsdk.util.ASLog
import com.sydenor.attribution.attributionsdk.util.AttributionContentProvider
import kotlinx.coroutines.coroutineScope

class AttributionEventsWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    /**
     * coroutineScope lets the catch block return from the scope, so any exception from tracking
     * ends this run as failed, which WorkManager does not retry. Without the app context yet, the
     * run is retried.
     */
    override suspend fun doWork(): Result  = coroutineScope {
        try {
            // The content provider's app context is used for tracking, not the worker's own
            // context.
            AttributionContentProvider.getAppContext()?.let { context ->
                AnalyticsCore.getInstance()?.trackInstallAndUpdate(context)
                ASLog.debug("Attribution events evaluated!")
            } ?: return@coroutineScope Result.retry()
            Result.success()
        } catch (e: Exception) {
            ASLog.error("Error while evaluating attribution events...")
            return@coroutineScope Result.failure()
        }
    }
}
