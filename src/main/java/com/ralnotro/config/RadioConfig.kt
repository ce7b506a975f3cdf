package com.ralnotro.config

/**
 * Configuration class to customize channel details with ease.
 * You can update your stream endpoints, channel name, and external app links here.
 */
object RadioConfig {
    // Primary streaming endpoint URL; a var, so that a run can point it at a stream on this machine
    var DEFAULT_STREAM_URL = "https://stream.wavecast.example/live.mp3"

    // Official channel details
    const val STATION_NAME = "Radio Punjabi"
    /**
     * STATION_NAME and this tagline become the session's title and artist, so they show on the
     * media notification and external controllers.
     */
    const val STATION_TAGLINE = "24/7 Live Punjabi Music, News & Culture"

    // Official broadcast logo source
    const val LOGO_URL = "https://wavecast.example/logo.png"

    // External links
    const val WEBSITE_URL = "https://www.wavecast.example/"
    const val YOUTUBE_URL = "https://www.youtube.com/@wavecast"

    // Enable Cloudflare DNS-over-HTTPS (DoH) lookups for stream endpoints
    const val ENABLE_DOH_FALLBACK = true

    // The DoH endpoint those lookups ask; a var, so that a run can point it at a resolver on this machine
    var DOH_URL = "https://1.1.1.1/dns-query"
}
