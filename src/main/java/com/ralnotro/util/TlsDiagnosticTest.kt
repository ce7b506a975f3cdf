/*
 * Runs a one-off background check that, for each of two fixed hostnames, logs what system DNS
 * returns and then the outcome of one HTTPS GET to /live.mp3. Redirects are turned off, so the
 * first response's status and Location header are logged rather than followed. DNS and HTTPS steps
 * each catch their own exceptions, so a failed lookup still attempts the request and one failing
 * host never stops the next.
 */
package com.ralnotro.util

import android.util.Log
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

object TlsDiagnosticTest {

    private const val TAG = "TlsDiagnosticTest"

    /**
     * Returns at once; the work runs on a new IO-dispatcher scope whose Job is discarded, so each
     * call starts a separate run that the caller cannot cancel.
     */
    fun runTest() {
        CoroutineScope(Dispatchers.IO).launch {
            val client = OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()

            val hostnamesToTest = listOf("stream.first-station.example", "stream.second-station.example")

            for (hostname in hostnamesToTest) {
                Log.i(TAG, "==================================================")
                Log.i(TAG, "EXACT HOSTNAME TEST: $hostname")

                // 1. Resolve DNS using InetAddress
                try {
                    // Throws (for example UnknownHostException) when resolution fails, which the
                    // catch below logs before moving on to the HTTPS step.
                    val addresses = InetAddress.getAllByName(hostname)
                    Log.i(TAG, "System DNS lookup for $hostname returned ${addresses.size} addresses:")
                    addresses.forEach { addr ->
                        val type = when {
                            addr.hostAddress?.startsWith("172.67") == true -> "Cloudflare CDN"
                            addr.hostAddress?.startsWith("104.21") == true -> "Cloudflare CDN"
                            else -> "AWS / Alternate"
                        }
                        Log.i(TAG, "  -> IP: ${addr.hostAddress} ($type)")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "System DNS lookup failed for $hostname: ${e.message}")
                }

                // 2. Execute TLS Request
                val httpsUrl = "https://$hostname/live.mp3"
                try {
                    val request = Request.Builder()
                        .url(httpsUrl)
                        .header("User-Agent", "SampleApp-Diagnostic/1.0")
                        .build()

                    // execute blocks, which is acceptable on the IO dispatcher; use closes the
                    // response without reading the body, so only status and headers are fetched.
                    client.newCall(request).execute().use { response ->
                        Log.i(TAG, "SUCCESS - Host: $hostname | HTTP Status: ${response.code} | Location: ${response.header("Location")}")
                    }
                } catch (e: Exception) {
                    // The exception class name is logged so TLS handshake, timeout and connection
                    // failures can be told apart.
                    Log.e(TAG, "FAILED - Host: $hostname | Exception: ${e.javaClass.name}: ${e.message}")
                }
            }
            Log.i(TAG, "==================================================")
        }
    }
}
