/*
 * Checks that events fetched from the node appear on the Log tab under their zone's name, along
 * with the result of the zone's relay action. It pushes one zone with an on-enter action on relay
 * 3, moves the stub node in and out of the zone, fetches the history, and then opens the tab.
 */
package uk.co.beltebex.tripwire.ui.log

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.tripwire.AppHarness
import uk.co.beltebex.tripwire.data.sync.TransferState
import uk.co.beltebex.tripwire.domain.ZoneAction

@RunWith(AndroidJUnit4::class)
class EventLogScreenTest : AppHarness() {
    @Test
    fun cachedEventsAreLabelledWithTheirZonesName() {
        val device = connectNode()
        saveZone("Gate", actions = listOf(ZoneAction(ZoneAction.ON_ENTER, ZoneAction.TYPE_RELAY, channel = 3)))
        device.push()
        assertEquals(TransferState.Done("Synced 1 zones (revision 1)"), device.finished("the push"))
        node.moveTo(53.48, -2.24)
        // Moving in and then out gives two crossings, one enter and one exit, so the fetch reads
        // two events.
        node.moveTo(53.0, -2.0)
        device.fetchHistory()
        assertEquals(TransferState.Done("Fetched 2 events"), device.finished("the history"))

        openTab("Log")
        until("the events listed") { shows("Gate · enter") && shows("Gate · exit") }
        assertEquals(true, shows("relay 3: ok"))
    }
}
