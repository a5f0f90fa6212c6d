/*
 * Base class for one analytic type's event files. Each getter looks up its directory under the
 * core's analytics directory on every call and creates the directory if it is missing. write
 * stores an event as one line of JSON. Without a core instance, both getters return null.
 */
package com.sydenor.attribution.attributionsdk.events

import com.sydenor.attribution.attributionsdk.AnalyticsCore
import org.json.JSONObject
import java.io.File

/**
 * One analytic type's file store: its collection and aggregation directories, relative to the
 * analytics directory, whether events may be written to it, and the analytic type that uploads
 * send.
 */
abstract class AnalyticsBase(
    private val analyticsType: String,
    private val collectionPath: String,
    private val aggregationPath: String,
    priority: Priority
) {
    enum class Priority {
        highest
    }

    /**
     * Starts true, and this class never reads it. OptOutTest expects every registered storage to
     * have it false after an opt-out.
     */
    var isEnabled = true

    fun getAnalyticsType(): String = analyticsType

    fun getCollectionDirectory(): File? = directory(collectionPath)

    fun getAggregationDirectory(): File? = directory(aggregationPath)

    /**
     * Made when missing. Null without a core instance or when the directory cannot be made.
     */
    private fun directory(path: String): File? {
        val analyticsDirectory = AnalyticsCore.getInstance()?.analyticsDirectory ?: return null
        // An existing directory short-circuits the mkdirs call. mkdirs also makes any missing
        // parents. If it fails, for example because a plain file already has that name, the result
        // is null.
        return File(analyticsDirectory, path).takeIf { it.isDirectory || it.mkdirs() }
    }

    /**
     * Stores the JSON as a single line, which is how aggregation copies it and upload reads it.
     */
    fun write(json: JSONObject, file: File) {
        // writeText replaces any earlier content of the file. JSONObject.toString with no indent
        // escapes newlines inside strings, so the file stays one line.
        file.writeText(json.toString())
    }
}
