/*
 * Connects the UI to the playback service through a MediaController and publishes playback,
 * metadata, volume and error state as one StateFlow of RadioUiState. connectService must run
 * first: it builds the controller asynchronously, starts the stream if nothing is playing, and
 * attaches a Player.Listener whose callbacks keep the state in step with the player. Until that
 * finishes, mediaController stays null, so togglePlayPause does nothing and setVolume only changes
 * the state. onCleared releases the controller or its pending build. The two open methods only
 * launch view intents and share no state.
 */
package com.ralnotro.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.ralnotro.config.RadioConfig
import com.ralnotro.service.RadioMediaService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RadioViewModel : ViewModel() {

    /**
     * Only this class writes the state, always through update, so each change copies the latest
     * snapshot.
     */
    private val _uiState = MutableStateFlow(RadioUiState())
    val uiState: StateFlow<RadioUiState> = _uiState.asStateFlow()

    /**
     * Null until the connection future completes successfully, and again after onCleared; every
     * use is null-guarded.
     */
    private var mediaController: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Last volume above zero, restored by toggleMute; it never holds zero or less.
     */
    private var lastVolume: Float = 1.0f

    fun connectService(context: Context) {
        // Once a build has started, repeat calls return here, including after a failed connection,
        // since the future is kept.
        if (controllerFuture != null) return

        // The session token names RadioMediaService, and only the application context is passed so
        // the longer-lived ViewModel keeps no Activity.
        val sessionToken = SessionToken(
            context.applicationContext,
            ComponentName(context.applicationContext, RadioMediaService::class.java)
        )
        controllerFuture = MediaController.Builder(context.applicationContext, sessionToken).buildAsync()
        // directExecutor runs this callback on whichever thread completes the future, with no
        // switch to another thread.
        controllerFuture?.addListener({
            try {
                // The future is done here, so get returns at once or throws the build failure,
                // which the catch below handles.
                mediaController = controllerFuture?.get()
                setupPlayerListener(mediaController)

                // Automatically start playback of the 24/7 radio stream
                mediaController?.let { controller ->
                    if (!controller.isPlaying) {
                        // If items are empty, re-set it
                        if (controller.mediaItemCount == 0 || controller.playbackState == Player.STATE_IDLE) {
                           val item = MediaItem.fromUri(RadioConfig.DEFAULT_STREAM_URL)
                           controller.setMediaItem(item)
                           controller.prepare()
                        }
                        controller.play()
                    }
                }

                // Snapshots the controller right after play; later changes arrive only through the
                // listener set up above.
                _uiState.update {
                    it.copy(
                        isPlaying = mediaController?.isPlaying == true,
                        isBuffering = mediaController?.playbackState == Player.STATE_BUFFERING,
                        isConnected = true,
                        // A session that already plays sends no metadata change, so its title and
                        // artist are read here.
                        stationTitle = mediaController?.mediaMetadata?.title?.toString() ?: it.stationTitle,
                        stationTagline = mediaController?.mediaMetadata?.artist?.toString() ?: it.stationTagline
                    )
                }
            } catch (e: Exception) {
                // On failure isConnected stays false, so the state carries only this error
                // message.
                Log.e("RadioViewModel", "Failed to connect to MediaController", e)
                _uiState.update {
                    it.copy(errorMessage = "Failed to initialize media player")
                }
            }
        }, MoreExecutors.directExecutor())
    }

    private fun setupPlayerListener(controller: MediaController?) {
        controller?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _uiState.update { it.copy(isPlaying = isPlaying) }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only the idle state sets the offline message; any other state clears
                // errorMessage, including one set by onPlayerError.
                _uiState.update {
                    it.copy(
                        isBuffering = playbackState == Player.STATE_BUFFERING,
                        errorMessage = if (playbackState == Player.STATE_IDLE) "Stream offline or network error" else null
                    )
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("RadioViewModel", "Player error: ${error.message}", error)
                _uiState.update {
                    it.copy(
                        isPlaying = false,
                        isBuffering = false,
                        errorMessage = "Error connecting to live radio stream"
                    )
                }
            }

            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                // A missing title or artist falls back to the RadioUiState default texts, not to
                // the previously shown values.
                val title = mediaMetadata.title?.toString() ?: "Sample Station"
                val tagline = mediaMetadata.artist?.toString() ?: "24/7 Live Punjabi Music, News & Culture"
                _uiState.update {
                    it.copy(
                        stationTitle = title,
                        stationTagline = tagline
                    )
                }
            }
        })
    }

    fun togglePlayPause() {
        // Does nothing before the controller has connected.
        val controller = mediaController ?: return
        if (controller.isPlaying) {
            controller.pause()
        } else {
            // Re-prepare stream if it was stopped entirely
            if (controller.mediaItemCount == 0 || controller.playbackState == Player.STATE_IDLE) {
                val item = MediaItem.fromUri(RadioConfig.DEFAULT_STREAM_URL)
                controller.setMediaItem(item)
                controller.prepare()
            }
            controller.play()
        }
    }

    fun setVolume(volume: Float) {
        // The value is passed on without range checks; before connection only the state changes.
        mediaController?.volume = volume
        // Example: setVolume(0.4f) then setVolume(0f) leaves lastVolume at 0.4 and sets isMuted to
        // true.
        lastVolume = if (volume > 0.0f) volume else lastVolume
        _uiState.update { it.copy(volume = volume, isMuted = volume == 0.0f) }
    }

    fun toggleMute() {
        val state = _uiState.value
        // Decides from the published volume, not the controller's; unmuting restores lastVolume,
        // falling back to 1.0 if it is not positive.
        if (state.volume > 0.0f) {
            setVolume(0.0f)
        } else {
            setVolume(if (lastVolume > 0.0f) lastVolume else 1.0f)
        }
    }

    fun openYouTube(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(RadioConfig.YOUTUBE_URL))
        // Needed to start an activity from a context that may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // Any launch failure, such as no app able to handle the link, is only logged.
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("RadioViewModel", "Cannot open YouTube URL", e)
        }
    }

    fun openWebsite(context: Context) {
        // Same launch and error handling as openYouTube, for the website link.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(RadioConfig.WEBSITE_URL))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("RadioViewModel", "Cannot open Website URL", e)
        }
    }

    override fun onCleared() {
        // releaseFuture releases the connected controller, or cancels the build if it is still
        // pending.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        mediaController = null
        super.onCleared()
    }
}
