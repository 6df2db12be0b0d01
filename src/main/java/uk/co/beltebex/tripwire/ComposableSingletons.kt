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

/** Hosts @Composable lambdas matching the Compose Compiler output naming (`lambda-N`). */
internal object ComposableSingletons {
    object MainActivityKt {
        val lambda1: @Composable () -> Unit =
            @Composable {
                TripwireRoot()
            }

        val lambda2: @Composable () -> Unit =
            @Composable {
                TripwireTheme {
                    lambda1()
                }
            }

        val lambda3: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
            @Composable { _: NavBackStackEntry ->
                MapScreen()
            }

        val lambda4: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
            @Composable { _: NavBackStackEntry ->
                DeviceScreen()
            }

        val lambda5: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
            @Composable { _: NavBackStackEntry ->
                EventLogScreen()
            }

        val lambda6: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
            @Composable { _: NavBackStackEntry ->
                SettingsScreen()
            }

    }
}
