/*
 * Copies selected keys of a remote JSON config into the private preferences file also used by the
 * install referrer code. Each key is read and written on its own, so a missing or mistyped key
 * skips only that setting. Nothing is written until an app context has been captured.
 */
package com.sydenor.attribution.attributionsdk.config

import android.content.Context
import com.sydenor.attribution.attributionsdk.util.AttributionContentProvider
import org.json.JSONException
import org.json.JSONObject

/** Writes a JSONObject config into SharedPreferences */
object RemoteConfigWriter {

    fun applyConfig(config: JSONObject) {
        val ctx = AttributionContentProvider.getAppContext() ?: return
        val prefs = ctx.getSharedPreferences("com.appsamurai.attribution", Context.MODE_PRIVATE)
        val ed = prefs.edit()

        try {
            // getDouble then toLong truncates, so 30.9 is stored as 30.
            val intervalSeconds = config.getDouble("data_sender_interval").toLong()
            ed.putLong("AS_DATA_SEND_INTERVAL", intervalSeconds).apply()
        } catch (e: JSONException) { }

        try {
            val batchSize = config.getInt("custom_event_batch_size")
            ed.putInt("AS_EVENT_BATCH_SIZE", batchSize).apply()
        } catch (e: JSONException) { }

        val maxFolderSizeMB = try {
            config.getDouble("analytics_folder_size")
        } catch (e: JSONException) {
            null
        }
        maxFolderSizeMB?.let { mb ->
            val bytes = (mb * 1024 * 1024).toLong()
            try {
                ed.putLong("AS_ANALYTICS_FOLDER_SIZE", bytes).apply()
            } catch (e: JSONException) { }
        }

        try {
            val endpoint = config.getString("data_endpoint")
            ed.putString("AS_DATA_ENDPOINT", endpoint).apply()
        } catch (e: JSONException) { }

        try {
            // An absent as_aorp counts as true; a present non-boolean value throws and writes
            // nothing.
            val isUserActive = if (config.has("as_aorp")) config.getBoolean("as_aorp") else true
            ed.putBoolean("AS_IS_USER_ACTIVE", isUserActive).apply()
        } catch (e: JSONException) { }
    }
}
