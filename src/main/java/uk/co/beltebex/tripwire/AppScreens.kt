@file:Suppress("unused", "UnusedReceiverParameter")

package uk.co.beltebex.tripwire

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import uk.co.beltebex.tripwire.ui.device.DeviceScreen
import uk.co.beltebex.tripwire.ui.log.EventLogScreen
import uk.co.beltebex.tripwire.ui.map.MapScreen
import uk.co.beltebex.tripwire.ui.settings.SettingsScreen
import uk.co.beltebex.tripwire.ui.theme.TripwireTheme

/** The app's composable content: its root, themed for the activity, and the screen of each tab. */
internal object AppScreens {
    val root: @Composable () -> Unit =
        @Composable {
            TripwireRoot()
        }

    /**
     * Wraps [root] in TripwireTheme, so everything it draws picks up the app's theme.
     */
    val themedRoot: @Composable () -> Unit =
        @Composable {
            TripwireTheme {
                root()
            }
        }

    /**
     * Each tab ignores its back-stack entry, because none of the four routes takes arguments.
     */
    val map: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        @Composable { _: NavBackStackEntry ->
            MapScreen()
        }

    val device: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        @Composable { _: NavBackStackEntry ->
            DeviceScreen()
        }

    val log: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        @Composable { _: NavBackStackEntry ->
            EventLogScreen()
        }

    val settings: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        @Composable { _: NavBackStackEntry ->
            SettingsScreen()
        }
}
