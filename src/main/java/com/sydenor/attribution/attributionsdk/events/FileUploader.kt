/*
 * Turns stored event files into uploads for each storage: processCollectionFiles folds "COL"
 * collection files into "AGG" aggregates, verifyPendingFiles reconciles aggregates with the files
 * they list, and sendFile posts one aggregate's events as JSON. An aggregate holds a
 * comma-separated header of source names, one line per source file and a closing END line. Its
 * name carries the app id, the header's byte length and a nanosecond time. Sources are deleted
 * once their aggregate is complete, and an aggregate only after a successful upload.
 */
package com.sydenor.attribution.attributionsdk.events

import android.content.Context
import android.net.Uri
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.sydenor.attribution.attributionsdk.AnalyticsCore
import com.sydenor.attribution.attributionsdk.util.AdvertisingIdHelper
import com.sydenor.attribution.attributionsdk.util.ASLog
import com.sydenor.attribution.attributionsdk.util.AttributionContentProvider
import com.sydenor.attribution.attributionsdk.util.FileUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.HashMap

internal object FileUploader {
    /**
     * Shared by every upload: a failed request is only logged, so the file stays on disk for a
     * later send.
     */
    private object SendErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            ASLog.error("Error occurred while sending data to server...")
        }
    }

    /**
     * Stays null until a sendFile call gets past its early returns; that call builds the queue and
     * later calls reuse it.
     */
    private var queue: RequestQueue? = null

    fun verifyPendingFiles() {
        EventStorage.getStorages().forEach {
            if (it.getCollectionDirectory() == null || it.getAggregationDirectory() == null)
                return@forEach

            verifyAggregated(it.getCollectionDirectory()!!, it.getAggregationDirectory()!!)
        }

        AnalyticsCore.getEventStorage()?.refreshEnabledState()
    }

    /**
     * Each storage is aggregated on its own: an exception is logged and the loop moves on to the
     * next storage.
     */
    fun processCollectionFiles() {
        ASLog.debug("Processing collection files...")
        EventStorage.getStorages().forEach {
            try {
                if (it.getAggregationDirectory() == null || it.getCollectionDirectory() == null)
                    return@forEach
                aggregateCollectionFiles(it.getCollectionDirectory()!!, it.getAggregationDirectory()!!)
                AnalyticsCore.getEventStorage()?.refreshEnabledState()
            } catch (ex: Exception) {
                ASLog.error("Error while processing collection files...")
            }
        }
    }

    /**
     * Returns without sending when the app id, context or endpoint is missing, or the tool id is
     * absent or NONE. Otherwise the upload runs asynchronously and the file is deleted only in the
     * success callback.
     */
    @Throws(JSONException::class)
    fun sendFile(file: File, analyticsType: String) {
        fun String?.nullIfEmpty(): String? {
            return if (this == "") {
                null
            } else {
                this
            }
        }

        ASLog.debug("SENDING FILE: ${file.name}...")

        val appId = AnalyticsCore.getInstance()?.appId ?: return
        val appContext: Context = AttributionContentProvider.getAppContext() ?: return
        val advertisingId =
            AdvertisingIdHelper.fetchAdvertisingId(appContext).nullIfEmpty()
        val endpoint =
            AttributionContentProvider.getAppContext()
                ?.getSharedPreferences("com.appsamurai.attribution", Context.MODE_PRIVATE)
                ?.getString("AS_DATA_ENDPOINT", "").nullIfEmpty() ?: return
        // A slash is added only when missing: endpoint api/v1 and app id my app give
        // api/v1/my%20app.
        val url =
            (if (endpoint.endsWith("/")) endpoint else "$endpoint/") + Uri.encode(appId)
        // One queue, with its dispatcher threads, serves every upload of the process.
        val requestQueue = queue ?: Volley.newRequestQueue(appContext).also { queue = it }

        // A stored NONE counts as no tool id, so nothing is sent for this file.
        val toolId =
            appContext.getSharedPreferences("com.appsamurai.attribution", Context.MODE_PRIVATE)
                .getString("APPSM-ATT-TOOL-ID", "NONE")
                ?.takeIf { it != "NONE" }

        toolId?.let {
            // The file is read and parsed on the calling thread before the request is queued; a
            // malformed line throws JSONException out of sendFile.
            val json = readEventsAsJson(file)
            val body = JSONObject()
            body.put("tag", file.name)
            // With org.json, putting null removes the key, so an empty advertising id leaves
            // advertising_id out of the body.
            body.put("advertising_id", advertisingId)
            body.put("unique_id", it)
            body.put("content", json)
            body.put("analytic_type", analyticsType)
            body.put("is_ios", false)
            val request = object : JsonObjectRequest(
                Method.POST,
                url,
                body,
                Response.Listener { _: JSONObject? ->
                    try {
                        // Both Error and Exception are caught, so a failed delete or refresh only
                        // logs inside the Volley callback.
                        FileUtils.deleteFile(file)
                        AnalyticsCore.getEventStorage()?.refreshEnabledState()
                    } catch (ex: Error) {
                        ASLog.error("Error occurred while deleting or checking file size after sending data...")
                    } catch (ex: Exception) {
                        ASLog.error("Exception occurred while deleting or checking file size after sending data...")
                    }
                },
                SendErrorListener
            ) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Content-Type"] = "application/json"
                    headers["Accept"] = "application/json"
                    return headers
                }
            }
            // Each attempt waits up to 10000 ms, with Volley's default retry count and backoff
            // multiplier.
            request.retryPolicy = DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            requestQueue.add(request)
        }
    }

    /**
     * Each AGG file whose line count matches its header has its sources removed and is kept; any
     * other is deleted.
     */
    private fun verifyAggregated(basePath: File, aggregatedPath: File) {
        val aggregatedFiles = FileUtils.findFiles(aggregatedPath, "AGG", "txt")
        ASLog.debug("Verification in progress, found ${aggregatedFiles.size} files!")
        aggregatedFiles.forEach {
            try {
                // Names look like AGG_appId_headerBytes_nanoTime.txt, so index 2 is the header's
                // byte length; an unreadable prefix deletes the aggregate, and a bad number falls
                // to the catch.
                val splits = it.name.split("_")
                val header =
                    FileUtils.readTextPrefix(Integer.parseInt(splits[2]), it) ?: run {
                        if (it.exists()) {
                            it.delete()
                        }
                        return@forEach
                    }
                val names = header.split(",")
                // Example: header a,b lists 2 names, and a complete aggregate has the header, 2
                // content lines and END, 4 lines in all.
                var lineCount = 0
                it.forEachLine { lineCount += 1 }
                // Header line, one line per collected file, then the END marker
                if (names.size + 2 == lineCount) {
                    // The aggregate already holds these files' contents, so the sources go and the
                    // aggregate stays for upload.
                    names.forEach { name ->
                        val file = File("$basePath/$name")
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                } else {
                    // A mismatched aggregate is dropped; the sources it listed that still exist
                    // are aggregated again later.
                    if (it.exists()) {
                        it.delete()
                    }
                }
            } catch (ex: Exception) {
                ASLog.error("Error occurred while verifying aggregated file...")
                FileUtils.deleteFile(it)
            }
        }
    }

    /**
     * Splits the COL file names into batches of at most AS_EVENT_BATCH_SIZE (1000 when unset or
     * when there is no context) and writes one aggregate per batch.
     */
    @Throws(IOException::class)
    private fun aggregateCollectionFiles(basePath: File, aggregatedPath: File) {
        val appId = AnalyticsCore.getInstance()?.appId ?: return
        val batchFiles = FileUtils.findFileNames(basePath, "COL", "txt")
        val batchSize =
            AttributionContentProvider.getAppContext()
                ?.getSharedPreferences("com.appsamurai.attribution", Context.MODE_PRIVATE)
                ?.getInt("AS_EVENT_BATCH_SIZE", 1000)
                ?: 1000

        // Example: 2500 files with batch size 1000 give ranges 0-1000, 1000-2000 and 2000-2500,
        // after which leftSize is 0; an empty directory skips the loop.
        var leftSize = batchFiles.size
        var lowerBound = 0
        var upperBound = if (leftSize < batchSize) leftSize else batchSize
        while (leftSize > 0) {
            val header =
                batchFiles.slice(lowerBound until upperBound).joinToString(",")
            // The header's byte length in the name lets verifyAggregated read back exactly the
            // header.
            val aggregatedFile =
                File("${aggregatedPath.path}/AGG_${appId}_${header.toByteArray().size}_${System.nanoTime()}.txt")
            val writer = BufferedWriter(
                OutputStreamWriter(FileOutputStream(aggregatedFile), Charsets.UTF_8),
                DEFAULT_BUFFER_SIZE
            )
            try {
                writer.append("$header\n")
                batchFiles.slice(lowerBound until upperBound).forEach {
                    // Each source file's text is followed by a newline, which gives the one line
                    // per file that verifyAggregated counts.
                    writer.append("${File("${basePath.path}/$it").readText()}\n")
                }
                writer.append("END")
            } catch (ex: Exception) {
                ASLog.error("Error while writing to file...")
                // The incomplete aggregate is dropped and its originals are kept for the next run.
                FileUtils.deleteFile(aggregatedFile)
                // The rethrow ends the remaining batches of this storage and reaches the catch in
                // processCollectionFiles.
                throw ex
            } finally {
                writer.close()
            }
            // Originals are removed once the complete aggregate is closed, so each file goes into
            // only one aggregate.
            batchFiles.slice(lowerBound until upperBound).forEach {
                val file = File("${basePath.path}/$it")
                if (file.exists()) {
                    file.delete()
                }
            }

            leftSize -= batchFiles.slice(lowerBound until upperBound).size
            lowerBound = upperBound
            upperBound =
                if (leftSize < batchSize) leftSize + lowerBound else batchSize + lowerBound
        }
    }

    /**
     * Skips the header line and turns each later line into a JSONObject until the END line or the
     * end of the file; the reader is closed even when parsing throws.
     */
    private fun readEventsAsJson(file: File): JSONArray {
        val array = JSONArray()
        val reader =
            BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
        try {
            reader.readLine()
            var line = reader.readLine()
            while (line != null) {
                // Stops at the END marker line
                if (line !in "END") {
                    val obj = JSONObject(line.replace("\n", ""))
                    array.put(obj)
                } else {
                    break
                }
                line = reader.readLine()
            }
        } finally {
            reader.close()
        }
        return array
    }
}
