/*
 * Starts the attribution SDK as one shared core per process and sends app events to background
 * workers. initialize claims the initialization flag and creates the core and its event storage
 * under a subdirectory of the app files directory. It clears two stored preference keys and
 * enqueues the attribution events worker. A coroutine then either posts a device session request
 * or goes straight to the session timer. The session response goes to the remote config writer,
 * and every outcome then starts the timer, which builds the periodic sender from a stored
 * interval.
 */
package com.sydenor.attribution.attributionsdk

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.sydenor.attribution.attributionsdk.analytics.workers.AttributionEventsWorker
import com.sydenor.attribution.attributionsdk.analytics.workers.CustomEventWorker
import com.sydenor.attribution.attributionsdk.config.RemoteConfigWriter
import com.sydenor.attribution.attributionsdk.event.EventType
import com.sydenor.attribution.attributionsdk.events.AnalyticsSender
import com.sydenor.attribution.attributionsdk.events.EventStorage
import com.sydenor.attribution.attributionsdk.util.AdvertisingIdHelper
import com.sydenor.attribution.attributionsdk.util.ASLog
import com.sydenor.attribution.attributionsdk.util.AttributionContentProvider
import com.sydenor.attribution.attributionsdk.util.InstallReferrerHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Holds the application id and the directory created for analytics files; initialize creates it
 * and getInstance returns it.
 */
class AnalyticsCore(val appId: String, val analyticsDirectory: File) {

    companion object {

        /**
         * Set by a successful initialize and never cleared in this class, so every later
         * initialize call returns early.
         */
        private var instance: AnalyticsCore? = null

        /**
         * True only while an initialize call is running; each exit path of initialize that claimed
         * the flag sets it back to false.
         */
        private var initializing = false

        /**
         * Created with the instance, and read by startSessionTimer through getEventStorage to stop
         * writes for inactive users.
         */
        private var eventStorage: EventStorage? = null

        fun setLogLevel(logLevel: ASLog.Level) {
            // Before initialize the safe call skips the assignment, so the level is not kept for a
            // later instance.
            instance?.logLevel = logLevel
        }

        fun getInstance(): AnalyticsCore? = instance

        internal fun getEventStorage(): EventStorage? = eventStorage

        // Returns true when the SDK is already initialized or initializing; otherwise marks it as initializing.
        @Synchronized
        fun tryBeginInitialization(): Boolean {
            // The check and the set happen under one lock, so two concurrent callers cannot both
            // get false and both initialize.
            if (instance != null || initializing)
                return true
            initializing = true
            return false
        }

        /**
         * Returns at once when already initialized or in progress; otherwise builds the core,
         * enqueues the events worker and starts the session work on a coroutine. Any exception is
         * logged and clears the flag so a later call can retry.
         */
        fun initialize(applicationId: String) {

            try {
                ASLog.debug("SDK initialization received...")
                if (tryBeginInitialization()) {
                    ASLog.debug("SDK already initialized or initializing...")
                    return
                }

                // With no app context or files directory, nothing is created and the call just
                // returns, so a later call can try again.
                AttributionContentProvider.getAppContext()?.let { context ->
                    context.filesDir?.let { filesDir ->
                        val analyticsSubdirectory =
                            File("$filesDir/appsamurai")

                        // An existing directory is reused; if it cannot be created, the flag is
                        // reset and nothing is built, so a later call can retry.
                        if (!analyticsSubdirectory.exists() && !analyticsSubdirectory.mkdirs()) {
                            ASLog.debug("Cannot initialize ASAttribution SDK")
                            initializing = false
                            return@initialize
                        }

                        // Assigned before the coroutine below starts, because that coroutine
                        // reaches the core only through getInstance.
                        instance = AnalyticsCore(
                            applicationId,
                            analyticsSubdirectory
                        )

                        eventStorage = EventStorage()

                        instance?.let {
                            AttributionContentProvider.getAppContext()?.let { context ->
                                val sharedPreferences =
                                    context.getSharedPreferences(
                                        "com.appsamurai.attribution",
                                        Context.MODE_PRIVATE
                                    )
                                val editor = sharedPreferences.edit()
                                // Clearing these on each start means startSessionTimer reads
                                // AS_IS_USER_ACTIVE as its default true until the key is written
                                // again.
                                editor.remove("AS_DATA_ENDPOINT")
                                editor.remove("AS_IS_USER_ACTIVE")
                                editor.apply()
                            }
                        }

                        val requestBuilder = OneTimeWorkRequest.Builder(
                            AttributionEventsWorker::class.java
                        )

                        val workManager = WorkManager.getInstance(context)
                        // One events worker, with no input data, is enqueued per successful
                        // initialization.
                        workManager.enqueue(requestBuilder.build())

                        // Runs off the caller's thread, and initializing is reset below without
                        // waiting for it; errors inside are only logged.
                        GlobalScope.launch {
                            try {
                                if (InstallReferrerHelper.isNetworkAvailable(context)) {
                                    getInstance()?.sendSessionRequest()
                                } else {
                                    // With no network, the session request is skipped for this
                                    // start and the timer runs on whatever settings are stored.
                                    getInstance()?.startSessionTimer()
                                }
                            } catch (e: Exception) {
                                ASLog.error("Error while fetching config")
                            }
                        }

                        initializing = false

                        return@initialize
                    }
                }
                // Reached only when the app context or its files directory is null.
                initializing = false
            } catch (e: Exception) {
                ASLog.error("Error occurred while initializing the SDK")
                initializing = false
            }
        }


        /**
         * Works with or without initialize, since only the app context is needed; with no context
         * the event is dropped. Timestamps are taken at call time, not when the worker runs. The
         * custom data travels as a JSON string in the worker's input.
         */
        fun trackEvent(eventName: String, data: JSONObject) {

            AttributionContentProvider.getAppContext()?.let { context ->

                val builder = Data.Builder()

                builder.putString("eventName", eventName)
                builder.putLong("tsReceived", System.currentTimeMillis())
                builder.putLong("tsReceivedNano", System.nanoTime())
                builder.putString("customData", data.toString())

                val requestBuilder = OneTimeWorkRequest.Builder(
                    CustomEventWorker::class.java
                )
                requestBuilder.setInputData(builder.build())

                val workManager = WorkManager.getInstance(context)
                workManager.enqueue(requestBuilder.build())
            }
        }
    }

    /**
     * Wall-clock time at construction; it can be read from outside but only set here.
     */
    var startTime: Long = System.currentTimeMillis()
        private set
    var logLevel: ASLog.Level = ASLog.Level.DEBUG

    /**
     * Builds a device description and posts it to the session endpoint for appId. Success and
     * failure both end in startSessionTimer. Nothing is sent when there is no app context.
     */
    fun sendSessionRequest() {

        // Sent as sdk_version in the payload.
        val ver = "1.0.15"

        // The "TEST" application id targets a local development server, whose host and port the
        // system property attribution.test.server replaces
        val url: String =
            if (appId == "TEST") "http://${System.getProperty("attribution.test.server", "192.168.100.160:9099")}/sdk/session" else "https://api.attribution-sdk.example/sdk/session"

        AttributionContentProvider.getAppContext()?.let { context ->

            val advertisingId =
                AdvertisingIdHelper.fetchAdvertisingId(context).takeUnless { it == "" }

            val queue = Volley.newRequestQueue(context)
            // appId is encoded as a single path segment, so an id like "a/b" becomes "a%2Fb" and
            // adds no extra path level.
            val clientUrl = "$url/${Uri.encode(appId)}"

            val devicePayload = JSONObject()

            val deviceInfo = JSONObject()

            deviceInfo.put("hardware_version", Build.BOARD)

            val displayMetricsHeight = DisplayMetrics()
            val windowManagerHeight =
                context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            // -1 is sent as the height when no window manager is available; width below works the
            // same way.
            var deviceHeight = -1
            if (windowManagerHeight != null) {
                windowManagerHeight.defaultDisplay.getMetrics(displayMetricsHeight)
                deviceHeight = displayMetricsHeight.heightPixels
            }

            deviceInfo.put("height", deviceHeight)
            // An empty advertising id became null above, and put with a null value leaves
            // advertising_id out of the payload.
            deviceInfo.put("advertising_id", advertisingId)

            val androidSecureId =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

            // Unique id is the Base64 of the prefixed Android id
            val seedString = "appsm-$androidSecureId"
            var seedStringInBytes = ByteArray(0)
            try {
                seedStringInBytes = seedString.toByteArray(Charset.forName("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
            }
            // NO_WRAP keeps the encoding on one line with no trailing newline. This way the stored
            // id and the sent id are the same string.
            val uniqueId = Base64.encodeToString(seedStringInBytes, Base64.NO_WRAP)

            val toolIdSharedPref = context.getSharedPreferences(
                "com.appsamurai.attribution",
                Context.MODE_PRIVATE
            )

            val editor = toolIdSharedPref.edit()

            // Written on every session request, replacing any earlier value under this key.
            editor.putString(
                "APPSM-ATT-TOOL-ID",
                uniqueId
            )

            editor.apply()

            deviceInfo.put("unique_id", uniqueId)
            deviceInfo.put("make", Build.BRAND)
            deviceInfo.put("model", Build.MODEL)
            val os = JSONObject()
            os.put("name", "ANDROID")
            os.put("version", Build.VERSION.RELEASE)
            deviceInfo.put("os", os)
            val displayMetricsWidth = DisplayMetrics()
            val windowManagerWidth =
                context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            var deviceWidth = -1
            if (windowManagerWidth != null) {
                windowManagerWidth.defaultDisplay.getMetrics(displayMetricsWidth)
                deviceWidth = displayMetricsWidth.widthPixels
            }

            deviceInfo.put("width", deviceWidth)

            // Sent as app_version when the package lookup fails.
            var versionName = "0.0.0"

            try {
                versionName =
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        0
                    ).versionName
            } catch (e: PackageManager.NameNotFoundException) {
            }

            deviceInfo.put("app_version", versionName)
            deviceInfo.put("bundle", context.packageName)
            deviceInfo.put("sdk_version", ver)

            devicePayload.put("device_info", deviceInfo)


            devicePayload.put("is_ios", false);


            val postRequest = object : JsonObjectRequest(
                Request.Method.POST, clientUrl,
                devicePayload,
                Response.Listener<JSONObject> { response: JSONObject ->
                    try {
                        // Any Error or Exception from applying the config is only logged. finally
                        // still starts the timer, so sending goes on whatever the config outcome.
                        RemoteConfigWriter.applyConfig(response)
                    } catch (e: Error) {
                        ASLog.error("Error occurred while sending data to server...")
                    } catch (e: Exception) {
                        ASLog.error("Exception occurred while sending data to server...")
                    } finally {
                        startSessionTimer()

                    }
                },
                Response.ErrorListener { error: VolleyError ->
                    ASLog.error("Error occurred while sending data to server error is: " + error.message + "...")
                    // After a network or server error the timer starts with the interval and
                    // active flag already stored.
                    startSessionTimer()
                }
            ) {

                // Sends and accepts JSON, matching the JSONObject body and the JSON response
                // listener.
                override fun getHeaders(): Map<String, String> {
                    val headers: MutableMap<String, String> = HashMap()
                    headers["Content-Type"] = "application/json"
                    headers["Accept"] = "application/json"
                    return headers
                }
            }
            // Each attempt has a 10-second timeout, with Volley's default retry count and backoff
            // multiplier.
            postRequest.retryPolicy = DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            // Each call builds a new request queue for this single request.
            queue.add(postRequest)
        }
    }

    /**
     * Returns at once; on a coroutine it checks the stored active flag, waits 2 seconds, then
     * creates an AnalyticsSender with the stored interval. Exceptions are logged, not rethrown.
     */
    fun startSessionTimer() {
        GlobalScope.launch {
            try {
                // An inactive user disables event writing and cleans up sent files
                AttributionContentProvider.getAppContext()?.let { context ->
                    val isActive =
                        context.getSharedPreferences(
                            "com.appsamurai.attribution",
                            Context.MODE_PRIVATE
                        ).getBoolean(
                            "AS_IS_USER_ACTIVE",
                            true
                        )
                    // The flag defaults to true, so a missing key counts as active and sending
                    // goes ahead.
                    if (!isActive) {
                        getEventStorage()?.setWriteEnabled(false)
                        getEventStorage()?.deleteSentFiles()
                        return@launch
                    }
                }

                delay(2000)

                val intervalMillis = AttributionContentProvider.getAppContext()?.let {
                    val intervalSeconds = it.getSharedPreferences(
                        "com.appsamurai.attribution",
                        Context.MODE_PRIVATE
                    ).getLong(
                        "AS_DATA_SEND_INTERVAL",
                        60
                    )

                    // The interval is stored in seconds: the default 60 gives 60000 ms and a
                    // stored 30 gives 30000; with no app context 60000 ms is used.
                    intervalSeconds * 1000
                } ?: 60000L
                // The sender receives the interval in milliseconds.
                AnalyticsSender(intervalMillis)
            } catch (e: Exception) {
                ASLog.error("Error while initializing the manager...")
            }
        }
    }

    /**
     * Uses stored keys to send events once per install and once per version change, and always
     * sends a session-initialize event. retrieveReferrer is called whenever AS_INSTALL_REFERRER is
     * not yet stored.
     */
    fun trackInstallAndUpdate(context: Context) {
        var versionName = "0.0.0"
        try {
            versionName =
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }

        val sharedPrefs = context.getSharedPreferences("com.appsamurai.attribution", Context.MODE_PRIVATE)

        if(!sharedPrefs.contains(
                "AS_INSTALL_REFERRER"
            )) {
            InstallReferrerHelper.retrieveReferrer()
        }

        // The first run only records the version. Later, a change such as stored 1.2 and current
        // 1.3 sends AS_APP_UPDATE with updated_version 1.3 and stores 1.3, so each change is
        // reported once.
        if(sharedPrefs.contains(
                "AS_LATEST_APP_VERSION"
            )) {
            val latestVersion = sharedPrefs.getString("AS_LATEST_APP_VERSION", null);
            if(latestVersion != null && latestVersion != versionName) {
                val dataDict = JSONObject()
                dataDict.put("updated_version", versionName)
                trackEvent(
                    EventType.AS_APP_UPDATE.name,
                    dataDict
                )
                val editor = sharedPrefs.edit()
                editor.putString(
                    "AS_LATEST_APP_VERSION",
                    versionName
                )
                editor.apply()
            }
        } else {
            val editor = sharedPrefs.edit()
            editor.putString(
                "AS_LATEST_APP_VERSION",
                versionName
            )
            editor.apply()
        }

        // AS_APP_INSTALL_DATE is written right after the event, so the install event is sent only
        // on the run that finds the key missing.
        if (!sharedPrefs.contains(
                "AS_APP_INSTALL_DATE"
            )
        ) {
            val installDate = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            val dataDict = JSONObject()
            dataDict.put("ts_install", installDate)
            dataDict.put("app_version", versionName)
            trackEvent(
                EventType.AS_FIRST_OPEN_INSTALL.name,
                dataDict
            )
            val editor = sharedPrefs.edit()
            editor.putLong(
                "AS_APP_INSTALL_DATE",
                installDate
            )
            editor.apply()
        }

        // Sent on every call, after any update or install event.
        trackEvent(
            EventType.AS_SESSION_INITIALIZE.name,
            JSONObject()
        )
    }
}
