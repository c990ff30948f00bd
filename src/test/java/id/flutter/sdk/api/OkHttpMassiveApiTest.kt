/*
 * Checks OkHttpMassiveApi against a MockWebServer. The first test queues three replies, makes one
 * call of each kind, then reads the recorded requests in that order to check path, query,
 * x-api-key header and JSON body. The second test expects an HTTP error status or a body that
 * doesn't fit the reply model to come back as a failed Result, not a thrown exception.
 */
package id.flutter.sdk.api

import id.flutter.sdk.model.TelemetryInputModel
import id.flutter.sdk.model.TelemetryPingInputModel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OkHttpMassiveApiTest {
    private val server = MockWebServer()
    /**
     * Built on first use; the base URL ends in /v1/, so each call's relative path is appended to
     * it, for example /v1/sdk/config?uid=u1.
     */
    private val api by lazy { OkHttpMassiveApi(server.url("/v1/").toString(), "key") }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun callsSendTheKeyAndQueryAndReadTheReply() {
        server.enqueue(MockResponse().setBody("{\"uid\":\"u1\"}"))
        server.enqueue(MockResponse().setBody("{\"traffic\":42}"))
        // An empty 200 reply is enough, since only isSuccess is checked for sendTelemetry.
        server.enqueue(MockResponse())

        assertEquals("u1", api.fetchConfig("u1", mapOf("source" to "app")).getOrThrow().uid)
        assertEquals(42L, api.sendPing("app", TelemetryPingInputModel("u1")).getOrThrow().traffic)
        assertTrue(api.sendTelemetry("app", TelemetryInputModel("u1", "Stopped")).isSuccess)

        // takeRequest returns requests in arrival order, so these checks must follow the order of
        // the calls above.
        val config = server.takeRequest()
        assertEquals("/v1/sdk/config?uid=u1", config.path)
        assertEquals("key", config.getHeader("x-api-key"))
        assertEquals("{\"source\":\"app\"}", config.body.readUtf8())
        val ping = server.takeRequest()
        assertEquals("/v1/telemetry/ping?source=app", ping.path)
        assertEquals("{\"uid\":\"u1\"}", ping.body.readUtf8())
        assertEquals("/v1/telemetry?source=app", server.takeRequest().path)
    }

    @Test
    fun httpErrorsAndMalformedBodiesAreFailures() {
        // Each call consumes one reply in order: 401, then truncated JSON, fail the two
        // fetchConfig calls; a string where traffic needs a number fails sendPing; 500 fails
        // sendTelemetry.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("{\"uid\":"))
        server.enqueue(MockResponse().setBody("{\"traffic\":\"many\"}"))
        server.enqueue(MockResponse().setResponseCode(500))

        assertTrue(api.fetchConfig("u1", emptyMap()).isFailure)
        assertTrue(api.fetchConfig("u1", emptyMap()).isFailure)
        assertTrue(api.sendPing("app", TelemetryPingInputModel("u1")).isFailure)
        assertTrue(api.sendTelemetry("app", TelemetryInputModel("u1", "Stopped")).isFailure)
    }
}
