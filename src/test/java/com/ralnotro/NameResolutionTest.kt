/*
 * Checks how the media service resolves stream hosts. Localhost never goes to DoH, and station
 * hosts are asked of the DoH server. When that server is gone, the service falls back to system
 * DNS and logs it. It also runs the TLS diagnostic and checks its per-host log lines. The host
 * rule refuses binding, so each check creates its own service with Robolectric.
 */
package com.ralnotro

import com.ralnotro.config.RadioConfig
import com.ralnotro.service.RadioMediaService
import com.ralnotro.stubs.AndroidHost
import com.ralnotro.util.TlsDiagnosticTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Names resolve through src/test/resources/hosts: the station's hosts and localhost lead to this machine, no other name resolves. */
@RunWith(RobolectricTestRunner::class)
class NameResolutionTest {

    @get:Rule
    val host = AndroidHost(serviceBindable = false)

    /** Starts the service on [streamHost] and lets it play until the stream stand-in is asked. */
    private fun playFrom(streamHost: String) {
        // The URL is set and the request count taken before the service is created, so only a
        // request made by this new service counts.
        RadioConfig.DEFAULT_STREAM_URL = host.stream.url(streamHost)
        val asked = host.stream.requests.size
        val service = Robolectric.buildService(RadioMediaService::class.java).create()
        // runUntil gives up after its default 10 seconds and returns false, which fails the
        // assertion rather than hanging the test.
        assertTrue(host.runUntil { host.stream.requests.size > asked })
        service.destroy()
    }

    @Test
    fun stationHostsResolveThroughDohAndFallBackToSystemDns() {
        playFrom("localhost")
        // Run first, while the DoH server has been asked nothing, so an empty list shows localhost
        // never went to it.
        assertEquals(emptyList<String>(), host.doh.asked)

        playFrom("stream.ralnotro.example")
        assertTrue("A stream.ralnotro.example." in host.doh.asked)

        // With the DoH server shut down, the stream must still be reached, so the request that
        // playFrom waits for proves the fallback.
        host.doh.close()
        playFrom("stream.wavecast.example")
        assertTrue(ShadowLog.getLogsForTag("RadioMediaService").any {
            it.msg.startsWith("DoH lookup failed for stream.wavecast.example, falling back to System DNS")
        })
    }

    @Test
    fun tlsDiagnosticLogsEachHostsAddressesAndFirstHop() {
        TlsDiagnosticTest.runTest()
        val logs = { ShadowLog.getLogsForTag("TlsDiagnosticTest").map { it.msg } }
        // The diagnostic logs in the background; three separator lines mark that every host is
        // done. The first host resolves, the second does not, and either TLS outcome passes for
        // the first.
        assertTrue(host.runUntil { logs().count { it.startsWith("=====") } == 3 })

        val log = logs()
        assertTrue("System DNS lookup for stream.first-station.example returned 1 addresses:" in log)
        assertTrue("  -> IP: 127.0.0.1 (AWS / Alternate)" in log)
        assertTrue(log.any { it.matches(Regex("(SUCCESS|FAILED) - Host: stream.first-station.example \\|.*")) })
        assertTrue(log.any { it.startsWith("System DNS lookup failed for stream.second-station.example") })
        assertTrue(log.any { it.startsWith("FAILED - Host: stream.second-station.example | Exception: java.net.UnknownHostException") })
    }
}
