/*
 * Fetches the Play install referrer, reports it as a STORE_INSTALL_REFERRER event and records in
 * shared preferences whether it was obtained. retrieveReferrer starts attempt 0; every service
 * disconnect starts a new attempt with a freshly built client, which replaces the shared
 * referrerClient field, and attempt 10 stores false and stops. The setup callback ends the
 * connection for every handled outcome. The same object also holds a network check and a recursive
 * directory-size sum.
 */
package com.sydenor.attribution.attributionsdk.util

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.sydenor.attribution.attributionsdk.AnalyticsCore
import com.sydenor.attribution.attributionsdk.event.EventType
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicLong

object InstallReferrerHelper {

    /**
     * Set only by fetchReferrer; calling getReferrerClient before the first attempt throws, as for
     * any unset lateinit property.
     */
    private lateinit var referrerClient: InstallReferrerClient
    fun getReferrerClient() : InstallReferrerClient {
        return referrerClient
    }

    fun retrieveReferrer(){
        fetchReferrer(0)
    }

    fun retryReferrer(retryCount : Int){
        fetchReferrer(retryCount)
    }

    private fun fetchReferrer(retryCount : Int){
        try{
            ASLog.debug("Attempt no: $retryCount to retrieve referrer!")
            // With no captured context the attempt ends silently, storing nothing.
            val ctx = AttributionContentProvider.getAppContext() ?: return
            val sp = ctx.getSharedPreferences("com.appsamurai.attribution", Context.MODE_PRIVATE)

            // Attempts 0 to 9 connect; reaching 10 after ten disconnects marks the referrer as
            // unavailable instead of connecting again.
            if(retryCount == 10) {

                sp.edit().apply{
                    putBoolean("AS_INSTALL_REFERRER", false)
                    apply()
                }

                return
            }

            referrerClient = InstallReferrerClient.newBuilder(ctx).build()

            // The result arrives asynchronously in this listener, which captures this attempt's
            // retryCount, so a disconnect retries with the next number.
            referrerClient.startConnection(object: InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    try {
                        when (responseCode) {

                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                ASLog.debug("Install referrer service successfully connected!")

                                val installReferrer = getReferrerClient().installReferrer
                                // The event payload has three keys: the referrer string and the
                                // click and install-begin timestamps in seconds.
                                val referrerDetails = JSONObject()
                                referrerDetails.put("install_referrer", installReferrer.installReferrer)
                                referrerDetails.put("ts_referrer_click", installReferrer.referrerClickTimestampSeconds)
                                referrerDetails.put("ts_referrer_install_begin", installReferrer.installBeginTimestampSeconds)

                                AnalyticsCore.trackEvent(EventType.STORE_INSTALL_REFERRER.name, referrerDetails)

                                // True is stored only after trackEvent returns without throwing; a
                                // throw falls to the catch and stores false.
                                sp.edit().apply{
                                    putBoolean("AS_INSTALL_REFERRER", true)
                                    apply()
                                }
                            }

                            // Each failure code stores false; a code with no branch here leaves
                            // the stored flag as it was.
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                                ASLog.debug("Install referrer service is not supported!")
                                sp.edit().apply{
                                    putBoolean("AS_INSTALL_REFERRER", false)
                                    apply()
                                }
                            }

                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                                ASLog.debug("Install referrer service is unavailable!")
                                sp.edit().apply{
                                    putBoolean("AS_INSTALL_REFERRER", false)
                                    apply()
                                }
                            }

                            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                                ASLog.debug("Install referrer service has a developer error!")
                                sp.edit().apply{
                                    putBoolean("AS_INSTALL_REFERRER", false)
                                    apply()
                                }
                            }

                            InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                                ASLog.debug("Install referrer service disconnected")
                                sp.edit().apply{
                                    putBoolean("AS_INSTALL_REFERRER", false)
                                    apply()
                                }
                            }
                        }

                    } catch (e: Exception) {
                        // Any error while reading details or tracking also stores false.
                        ASLog.error("Exception occurred while retrieving the referrer details!")
                            sp.edit().apply{
                                putBoolean("AS_INSTALL_REFERRER", false)
                                apply()
                            }
                    } finally {

                        // Ending the connection runs after every response code, and its own
                        // failure is ignored.
                        try{
                            getReferrerClient().endConnection()

                        } catch (e: Exception) {
                            // closing the connection is best effort
                        }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    // Retries with count+1 through the public entry point, up to the limit checked
                    // above.
                    retryReferrer(retryCount+1)
                }
            })

        } catch (e: Exception){
            // Errors thrown before the listener is registered are only logged; no flag is stored.
            ASLog.error("Exception occurred while retrieving the referrer details!")
        }

    }

    //Checks for network availability
    fun isNetworkAvailable(context: Context): Boolean {
        // Only the connectivity check differs by API level.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // From API 23 the check is only that an active network exists; older versions also require
        // it to be connected or connecting.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.activeNetwork != null
        } else {
            @Suppress("DEPRECATION")
            val activeNetwork = connectivityManager.activeNetworkInfo
            activeNetwork != null && activeNetwork.isConnectedOrConnecting
        }
    }

    /**
     * Returns the total byte size of all regular files under directory, recursively; for a.txt of
     * 100 bytes and sub/b.txt of 50 bytes it returns 150.
     */
    fun getDirectorySize(directory: File): Long {
            //if API >= 26, go for available functions on nio
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val totalSize = AtomicLong(0L)
                val path = Paths.get(directory.path)

                try {
                    // SimpleFileVisitor rethrows a failure to read an entry, which ends the walk
                    // here; the bytes counted so far are still returned.
                    Files.walkFileTree(path, FileSizeVisitor(totalSize))
                } catch (e: Exception) {
                     ASLog.warn("Warning while iterating files while checking size...")
                }
                return totalSize.get()
            }
            else{
                //if API < 26, go for available functions on java.io
                var size : Long = 0
                // listFiles gives null for a non-directory or on I/O error, adding nothing at that
                // level; a failing entry is skipped and the rest still count.
                directory.listFiles()?.forEach { file ->
                    try {
                        size += if (file.isFile) {
                            file.length()
                        } else {
                            getDirectorySize(file) // recursive call for subdirectories
                        }
                    } catch (e: Exception) {
                        ASLog.warn("Warning with adding size of the file...")
                    }
                }
                return size
            }
        }
}
