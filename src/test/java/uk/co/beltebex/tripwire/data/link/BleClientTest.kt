/*
 * Runs BleClient against StubNode on Robolectric's Bluetooth shadows; attempts counts the GATT
 * connections opened to the node's address, so each try adds one. The tests cover a connect that
 * retries once and then fails with its message, a connect rescued between its two tries, and an AP
 * credential request that waits for a slow descriptor acknowledgement.
 */
package uk.co.beltebex.tripwire.data.link

import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.tripwire.TripwireApp
import uk.co.beltebex.tripwire.stubs.StubNode

@RunWith(AndroidJUnit4::class)
class BleClientTest {
    private val app = ApplicationProvider.getApplicationContext<TripwireApp>()
    private val node = StubNode(app).apply { start() }
    private val ble = BleClient(app)
    private val attempts get() =
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(node.address)).bluetoothGatts.size

    @After
    fun stop() = node.stop()

    @Test
    fun connectRetriesOnceThenExplainsTheFailure() = runBlocking {
        node.advertising = false
        val error = runCatching { ble.connect(node.address) }.exceptionOrNull()
        assertEquals("disconnected (status 133)", error?.message)
        // With the node not advertising, both tries fail, so two GATT connections are opened.
        assertEquals(2, attempts)
        val reason = (ble.state.value as LinkState.Failed).reason
        assertTrue(reason, reason.startsWith("Couldn't connect (GATT 133). Usually means the node stopped advertising"))

        // the node comes back while the client pauses between its two attempts
        val connecting = async { ble.connect(node.address) }
        // The node returns 300 ms into the second connect; the count of 4 below shows that its
        // first try had failed by then and its retry succeeded.
        delay(300)
        node.advertising = true
        assertEquals(node.deviceId, connecting.await().deviceId)
        assertEquals(4, attempts)
        assertTrue(ble.state.value is LinkState.Connected)
    }

    @Test
    fun apWakeWaitsForTheSubscriptionToBeAcknowledged() = runBlocking {
        node.slowDescriptorAck = true // the wake write is refused as busy until the CCCD write's ACK
        ble.connect(node.address)
        // The request succeeds only if it waits out the stub's busy refusals, so the SSID matching
        // the stub's proves the wait.
        assertEquals(node.apSsid, ble.requestApCredentials().ssid)
    }
}
