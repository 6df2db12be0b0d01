/*
 * Checks that NodeApi turns each HTTP error from a running StubNode into a NodeError that carries
 * the status code and a message in plain words. The test first connects over BleClient to get an
 * access-point session token, then builds NodeApi on NodeApi.AP_BASE with that token. Each
 * assertion makes one failing call through failure and compares the code and message as a pair.
 * Every test gets a freshly started node, which the @After method stops.
 */
package uk.co.beltebex.tripwire.data.link

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.tripwire.TripwireApp
import uk.co.beltebex.tripwire.domain.Zone
import uk.co.beltebex.tripwire.domain.ZoneSet
import uk.co.beltebex.tripwire.stubs.StubNode

@RunWith(AndroidJUnit4::class)
class NodeApiTest {
    private val app = ApplicationProvider.getApplicationContext<TripwireApp>()
    private val node = StubNode(app).apply { start() }

    @After
    fun stop() = node.stop()

    /**
     * Runs the suspending call to the end and casts whatever it threw to NodeApi.NodeError. If the
     * call succeeds, the null result makes the cast throw, and so does any other exception type,
     * so the test fails instead of passing.
     */
    private fun failure(call: suspend () -> Unit): Pair<Int, String> {
        val error = runBlocking { runCatching { call() }.exceptionOrNull() } as NodeApi.NodeError
        return error.code to error.message!!
    }

    @Test
    fun httpErrorsAreExplainedInPlainWords() {
        val ble = BleClient(app)
        // connect must come before requestApCredentials, and the token it returns authorises every
        // AP call below.
        val token = runBlocking { ble.connect(node.address); ble.requestApCredentials().token }
        val api = NodeApi(NodeApi.AP_BASE, token)
        // A radius of 10 is below the 25..20000 range quoted in the expected 422 message.
        val tiny = Zone(id = "z-0001", name = "Tiny", lat = 53.0, lon = -2.0, radiusM = 10)

        assertEquals(
            422 to "The node rejected the zone set: zone z-0001: radius_m 10 outside 25..20000",
            failure { api.putZones(ZoneSet(deviceId = node.deviceId, zones = listOf(tiny))) },
        )
        assertEquals(
            409 to "This zone set was authored for a different node.",
            failure { api.putZones(ZoneSet(deviceId = "node-0002")) },
        )
        assertEquals(
            401 to "The node rejected this session. Disconnect and reconnect for a new one.",
            failure { NodeApi(NodeApi.AP_BASE, "stale").getStatus() },
        )
        // The file is one byte longer than node.maxImageBytes, so the upload is refused with 413.
        val image = File.createTempFile("image", ".bin").apply { writeBytes(ByteArray(node.maxImageBytes + 1)) }
        assertEquals(413 to "Firmware image too large for this node.", failure { api.postOta(image) { _, _ -> } })
        // Adding /v2 to the base gives a path the node doesn't serve, and a 404 is reported in the
        // generic "Node returned HTTP" form followed by the reason.
        assertEquals(404 to "Node returned HTTP 404: not found", failure { NodeApi("${NodeApi.AP_BASE}/v2", token).getStatus() })
    }
}
