/*
 * Checks crash reporting end to end, and crashIdentity on its own. A local HttpServer receives
 * PostHog's gzip batches at /batch and queues them; after setup and updateIdentity, a plain
 * capture and an exception capture are made, and the first event received must be the exception,
 * carrying tenant, device, app name and version.
 */
package no.evvilin.crashreporting

import com.posthog.PostHog
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import no.evvilin.pos.token
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashReportingTest {
    /**
     * Fresh random UUIDs pass crashIdentity's UUID check.
     */
    private val tenant = UUID.randomUUID().toString()
    private val device = UUID.randomUUID().toString()
    private val registration = UUID.randomUUID().toString()

    @Test
    fun onlyExceptionsAreSentWithIdentityAndApp() {
        val batches = LinkedBlockingQueue<JSONObject>()
        // Port 0 lets the system choose a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/batch") { exchange ->
            batches.add(JSONObject(GZIPInputStream(exchange.requestBody).reader().readText()))
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            val host = "http://localhost:${server.address.port}"
            CrashReporting.setup(RuntimeEnvironment.getApplication(), "token", host, "android-pos", "4")
            CrashReporting.updateIdentity(token("sb_tenant" to tenant, "sub" to device))
            PostHog.capture("screen_opened")
            PostHog.captureException(IllegalStateException("crash"))
            // poll gives null after 20 s with nothing sent, and !! then fails the test.
            val event = batches.poll(20, TimeUnit.SECONDS)!!.getJSONArray("batch").getJSONObject(0)
            assertEquals("\$exception", event.getString("event"))
            val properties = event.getJSONObject("properties")
            assertEquals(listOf(tenant, device, "android-pos", "4"),
                listOf("tenant_id", "device_id", "app_name", "app_version").map(properties::getString))
        } finally {
            PostHog.close()
            server.stop(0)
        }
    }

    @Test
    fun crashIdentityNeedsUuidTenantAndDevice() {
        val identity = mapOf("tenant_id" to tenant, "device_id" to device, "device_registration_id" to registration)
        assertEquals(identity, crashIdentity(token("sb_tenant" to tenant, "sub" to device, "sb_device_registration_id" to registration)))
        // One non-UUID claim empties the whole map.
        assertTrue(crashIdentity(token("sb_tenant" to "shop", "sub" to device)).isEmpty())
        // Only two dot-separated parts, so there is no payload to read.
        assertTrue(crashIdentity("e30.e30").isEmpty())
    }
}
