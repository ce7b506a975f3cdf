package com.ralnotro.stubs

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Stand-in for the station's live MP3 stream, which can't be had here: an HTTP server on loopback only
 * (MockWebServer) that answers each request with MPEG-1 Layer III frames, 128 kbit/s at 44.1 kHz, as the
 * station's stream would. While [offline] is set it answers 503, as a station that is down.
 */
class LiveStreamServer : AutoCloseable {

    private val server = MockWebServer()

    @Volatile
    var offline = false

    /** Paths that were asked for, in order. */
    val requests = CopyOnWriteArrayList<String>()

    fun start(): LiveStreamServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request.path.orEmpty()
                if (offline) return MockResponse().setResponseCode(503)
                val body = Buffer()
                // Each frame is 417 bytes: a header then silence; a minute of them stands for the live stream.
                repeat(FRAMES) { body.write(FRAME_HEADER).write(ByteArray(FRAME_SIZE - FRAME_HEADER.size)) }
                return MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(body)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** The stream's URL under [host], which must resolve to this machine. */
    fun url(host: String) = "http://$host:${server.port}/live.mp3"

    override fun close() = server.shutdown()

    private companion object {
        val FRAME_HEADER = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64)
        const val FRAME_SIZE = 417
        const val FRAMES = 2300
    }
}
