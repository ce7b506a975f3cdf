/*
 * Holds one immutable snapshot of what the radio screen shows; every change produces a copy with
 * new field values.
 */
package com.ralnotro.ui

data class RadioUiState(
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val isConnected: Boolean = false,
    val stationTitle: String = "Sample Station",
    val stationTagline: String = "24/7 Live Punjabi Music, News & Culture",
    val volume: Float = 1.0f,
    val isMuted: Boolean = false,
    val errorMessage: String? = null
)
