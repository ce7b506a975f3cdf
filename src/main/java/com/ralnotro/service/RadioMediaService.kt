/*
 * Plays the radio stream from a media session service: onCreate builds an ExoPlayer whose HTTP
 * traffic goes through an OkHttp client with a selective DNS resolver, wraps it in a MediaSession,
 * and queues the configured stream for immediate playback. Matching stream hosts resolve over
 * DNS-over-HTTPS with a system-DNS fallback, and all other hosts use the system resolver.
 * onTaskRemoved stops the service when nothing is set to play, and onDestroy cancels the scope and
 * releases the player and session.
 */
package com.ralnotro.service

import android.content.Intent
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.ralnotro.config.RadioConfig
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

class RadioMediaService : MediaSessionService() {

    private var mediaSession: MediaSession? = null
    private var player: ExoPlayer? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; cancelling it in onDestroy
     * also drops an auto-play launch that has not run yet.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()

        // Build Audio Attributes suited for streaming radio
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        // 1. Build OkHttp client for media with DNS-over-HTTPS (Cloudflare 1.1.1.1) for the stream host
        val bootstrapClient = OkHttpClient.Builder().build()
        // The bootstrap addresses let the resolver reach the DoH server's own host without a DNS
        // query; getByName on literal addresses only parses them.
        val dohDns = DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url(RadioConfig.DOH_URL.toHttpUrl())
            .bootstrapDnsHosts(
                InetAddress.getByName("1.1.1.1"),
                InetAddress.getByName("1.0.0.1"),
                InetAddress.getByName("8.8.8.8")
            )
            .build()

        // 2. Build selective custom Dns for OkHttpClient
        val selectiveDns = object : Dns {
            // Called by OkHttp for each host it connects to; the test is a case-insensitive
            // substring match, so stream.wavecast.example from the default URL takes the DoH path,
            // while a host containing neither word goes straight to Dns.SYSTEM.
            override fun lookup(hostname: String): List<InetAddress> {
                // If it's the stream host and DoH is enabled, use DoH to lookup
                if (RadioConfig.ENABLE_DOH_FALLBACK &&
                    (hostname.contains("wavecast", ignoreCase = true) ||
                     hostname.contains("ralnotro", ignoreCase = true))) {
                    try {
                        android.util.Log.i("RadioMediaService", "Performing DoH lookup for $hostname via Cloudflare (1.1.1.1)")
                        val ips = dohDns.lookup(hostname)
                        ips.forEach { ip ->
                            android.util.Log.i("RadioMediaService", "  DoH Resolved $hostname -> IP: ${ip.hostAddress}")
                        }
                        return ips
                    } catch (e: Exception) {
                        // Any exception from the DoH lookup, including one for a name with no
                        // records, leads to a single retry through the system resolver, and a
                        // failure there propagates to OkHttp.
                        android.util.Log.e("RadioMediaService", "DoH lookup failed for $hostname, falling back to System DNS: ${e.message}", e)
                        return Dns.SYSTEM.lookup(hostname)
                    }
                }
                return Dns.SYSTEM.lookup(hostname)
            }
        }

        // Redirects are followed across http and https, and any new host they lead to is again
        // resolved through selectiveDns.
        val mediaOkHttpClient = OkHttpClient.Builder()
            .dns(selectiveDns)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()

        // Setup OkHttpDataSource.Factory with our diagnostic-enabled OkHttpClient
        val dataSourceFactory = OkHttpDataSource.Factory(mediaOkHttpClient)
            .setUserAgent(Util.getUserAgent(this, "RalnoTro"))

        // Use DefaultMediaSourceFactory with our diagnostic-enabled data source factory
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)

        // Initialize ExoPlayer configured for continuous streaming playback
        player = ExoPlayer.Builder(this, mediaSourceFactory)
            .setAudioAttributes(audioAttributes, true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build().apply {
                repeatMode = Player.REPEAT_MODE_OFF
                addListener(object : Player.Listener {
                    // Only logs: nothing retries, so after an error the player stays stopped until
                    // a controller prepares it again.
                    override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                        android.util.Log.e("RadioMediaService", "ExoPlayer Playback Error: errorCodeName=" + error.errorCodeName + ", message=" + error.message, error)
                        error.cause?.let { cause ->
                            android.util.Log.e("RadioMediaService", "ExoPlayer Playback Error Cause: ${cause.javaClass.name} - ${cause.message}", cause)
                        }
                    }
                })
            }

        // Configure high-quality metadata for notifications and external controllers
        val metadata = MediaMetadata.Builder()
            .setTitle(RadioConfig.STATION_NAME)
            .setArtist(RadioConfig.STATION_TAGLINE)
            .setDisplayTitle(RadioConfig.STATION_NAME)
            .setSubtitle(RadioConfig.STATION_TAGLINE)
            .build()

        // Configure MediaSession
        player?.let { exoPlayer ->
            mediaSession = MediaSession.Builder(this, exoPlayer)
                .build()
        }

        // Auto-play immediately when the foreground service starts
        player?.let { p ->
            serviceScope.launch {
                // ExoPlayer must be called on the thread it was built on, here the main thread
                // running onCreate, so the coroutine launched on IO switches back to Main before
                // touching it.
                withContext(Dispatchers.Main) {
                    val mediaItem = MediaItem.Builder()
                        .setUri(RadioConfig.DEFAULT_STREAM_URL)
                        .setMimeType(MimeTypes.AUDIO_MPEG)
                        .setMediaMetadata(metadata)
                        .build()

                    p.setMediaItem(mediaItem)
                    p.prepare()
                    p.playWhenReady = true
                }
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        // Every controller gets the same session; after onDestroy this is null, which rejects the
        // connection.
        return mediaSession
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // If the player is paused or empty, stop the service so the notification disappears.
        // If it's actively playing, keep playing in the background.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            // Example: the user pauses and then swipes the app away, playWhenReady is false, so
            // the service stops and onDestroy releases everything.
            stopSelf()
        }
    }

    override fun onDestroy() {
        serviceScope.cancel()
        // The session's player is the same ExoPlayer held in player, so it is released once here,
        // before the session, and both references are then cleared.
        mediaSession?.run {
            player.release()
            release()
            mediaSession = null
        }
        player = null
        super.onDestroy()
    }
}
