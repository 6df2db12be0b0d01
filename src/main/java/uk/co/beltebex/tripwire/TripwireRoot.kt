package uk.co.beltebex.tripwire

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

/**
 * A bottom-bar entry. [route] must match a destination registered in the NavHost below, or
 * navigating to it throws.
 */
private class Tab(val route: String, val label: String, val icon: ImageVector)

private val TABS = listOf(
    Tab("map", "Map", Icons.Rounded.Map),
    Tab("device", "Device", Icons.Rounded.Router),
    Tab("log", "Log", Icons.AutoMirrored.Rounded.List),
    Tab("settings", "Settings", Icons.Rounded.Settings),
)

/** The app's frame: the four tabs in a bottom bar over their screens. */
@Composable
fun TripwireRoot() {
    val nav = rememberNavController()
    /**
     * Read as state so the bar recomposes and moves its highlight whenever the destination
     * changes, back presses included.
     */
    val backStack by nav.currentBackStackEntryAsState()
    Scaffold(
        bottomBar = {
            NavigationBar {
                for (tab in TABS) {
                    NavigationBarItem(
                        selected = backStack?.destination?.route == tab.route,
                        onClick = {
                            nav.navigate(tab.route) {
                                // Pops to the start tab and saves what was popped. The stack never
                                // holds more than one tab over the start, and each tab keeps its
                                // screen state.
                                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                // Tapping the tab already shown doesn't stack a second copy of it.
                                launchSingleTop = true
                                // Brings back the state saved when this tab was last popped.
                                restoreState = true
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = "map",
            modifier = Modifier.padding(padding).consumeWindowInsets(padding),
        ) {
            // These routes must match those in TABS, and "map" must stay among them as the start
            // destination.
            composable("map", content = AppScreens.map)
            composable("device", content = AppScreens.device)
            composable("log", content = AppScreens.log)
            composable("settings", content = AppScreens.settings)
        }
    }
}
