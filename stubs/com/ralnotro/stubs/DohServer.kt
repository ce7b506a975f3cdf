package com.ralnotro.stubs

import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/**
 * Stand-in for the DNS-over-HTTPS resolver, which can't be had here: an HTTP server on loopback only
 * (MockWebServer) that decodes each RFC 8484 query (GET ?dns=base64url) with dnsjava and answers it as a
 * resolver would for names that live on this machine: an A record 127.0.0.1, and no AAAA records.
 */
class DohServer : AutoCloseable {

    private val server = MockWebServer()

    /** The questions asked, as "A name." or "AAAA name.". */
    val asked = CopyOnWriteArrayList<String>()

    fun start(): DohServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val encoded = request.requestUrl?.queryParameter("dns")
                    ?: return MockResponse().setResponseCode(400)
                val query = Message(Base64.getUrlDecoder().decode(encoded))
                val question = query.question
                asked += "${Type.string(question.type)} ${question.name}"

                val answer = Message(query.header.id)
                answer.header.setFlag(Flags.QR.toInt())
                answer.header.setFlag(Flags.RD.toInt())
                answer.header.setFlag(Flags.RA.toInt())
                answer.addRecord(question, Section.QUESTION)
                if (question.type == Type.A) {
                    answer.addRecord(ARecord(question.name, DClass.IN, 60, InetAddress.getByName("127.0.0.1")), Section.ANSWER)
                }
                return MockResponse()
                    .setHeader("Content-Type", "application/dns-message")
                    .setBody(Buffer().write(answer.toWire()))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    val url get() = "http://127.0.0.1:${server.port}/dns-query"

    override fun close() = server.shutdown()
}
