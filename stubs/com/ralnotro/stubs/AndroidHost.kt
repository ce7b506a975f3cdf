package com.ralnotro.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.ralnotro.config.RadioConfig
import com.ralnotro.service.RadioMediaService
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Stand-in for what a device, its system server and the network give the app, which Robolectric leaves
 * to its caller, as a rule to run before the activity starts: the stream and DoH stand-ins on loopback
 * with RadioConfig pointed at them, an audio/mpeg decoder (it outputs silence), and binding the real
 * [RadioMediaService] for a MediaController; with [serviceBindable] false, binding fails instead.
 */
class AndroidHost(private val serviceBindable: Boolean = true) : ExternalResource() {

    val stream = LiveStreamServer()
    val doh = DohServer()
    var service: ServiceController<RadioMediaService>? = null

    override fun before() {
        RadioConfig.DEFAULT_STREAM_URL = stream.start().url("stream.wavecast.example")
        RadioConfig.DOH_URL = doh.start().url
        addMp3Decoder()
        if (serviceBindable) {
            service = bindService()
        } else {
            shadowOf(ApplicationProvider.getApplicationContext<Application>())
                .declareActionUnbindable(MediaSessionService.SERVICE_INTERFACE)
        }
    }

    /** As the system does on the first bind: creates the service, then hands its binder to every bindService. */
    fun bindService(): ServiceController<RadioMediaService> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        return Robolectric.buildService(RadioMediaService::class.java).create().also {
            val binder = it.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RadioMediaService::class.java), binder)
        }
    }

    override fun after() {
        // A session left behind would keep its id, and the next test's session could not take it.
        service?.destroy()
        stream.close()
        doh.close()
    }

    /** Lets the main looper's clock run in 10 ms steps until [done] holds or [seconds] of real time pass. */
    fun runUntil(seconds: Long = 10, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!done()) {
            if (System.nanoTime() > end) return false
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(1)
        }
        return true
    }

    @androidx.annotation.OptIn(UnstableApi::class)
    private fun addMp3Decoder() {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(MP3_DECODER)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build()
        )
        ShadowMediaCodec.addDecoder(MP3_DECODER, ShadowMediaCodec.CodecConfig(4096, 4608) { input, output ->
            input.position(input.limit())
            while (output.hasRemaining()) output.put(0)
        })
        MediaCodecUtil.clearDecoderInfoCache()
    }

    private companion object {
        const val MP3_DECODER = "stand-in.audio.mpeg.decoder"
    }
}
