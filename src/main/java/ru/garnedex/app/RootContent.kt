/*
 * Hosts the app's navigation graph, in which one NavHost maps nine string routes to destination
 * objects. Each destination is built from the states and callbacks it needs and then rendered with
 * the route's animated scope and back-stack entry. State objects come from the caller and are
 * passed down as the same references, so several screens observe or write one instance. Screens
 * move between routes by calling navigate with these route strings, so renaming a route means
 * renaming it at every call site too.
 */
package ru.garnedex.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import ru.garnedex.app.ble.ModuleStatus
import ru.garnedex.app.data.CryptoNetwork
import ru.garnedex.app.data.EfirGroup
import ru.garnedex.app.ui.EfirViewModel

/**
 * Holds every dependency the graph hands out. The State parameters are read-only views, while
 * mapFocus, peerMenu and shareUri are MutableState and can be written by the screens that receive
 * them.
 */
internal class RootContent(
    private val nav: NavHostController,
    private val vm: EfirViewModel,
    private val status: State<ModuleStatus>,
    private val activeNet: State<CryptoNetwork?>,
    private val groups: State<List<EfirGroup>>,
    private val lastTexts: State<Map<String, String>>,
    private val unread: State<Map<String, Int>>,
    private val ctx: Context,
    private val qrScanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val networks: State<List<CryptoNetwork>>,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val mapFocus: MutableState<Pair<Double, Double>?>,
    private val peerMenu: MutableState<Int?>,
    private val shareUri: MutableState<Triple<String, String, String>?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // startDestination is the route shown first on an empty back stack, so it must name one of
        // the routes registered below.
        NavHost(
            navController = nav,
            startDestination = "channels",
            modifier = Modifier.fillMaxSize(),
        ) {
            // A route lambda builds a fresh destination object each time it recomposes, so
            // destinations keep only references and hold no screen state. Here this is the route's
            // AnimatedContentScope.
            composable("channels") { entry ->
                ChannelsDestination(
                    vm,
                    nav,
                    status,
                    activeNet,
                    groups,
                    lastTexts,
                    unread
                )(this, entry)
            }

            // mapFocus and peerMenu are MutableState. This screen can write them,
            // and the map screen receives the same focus instance.
            composable("chat") { entry ->
                ChatRouteContent(
                    vm,
                    nav,
                    snackbar,
                    groups,
                    status,
                    mapFocus,
                    peerMenu
                ).Content(this, entry)
            }

            composable("scan") { entry ->
                ScanRouteContent(nav, vm, ctx).Content(this, entry)
            }

            composable("dm") { entry ->
                DmRouteContent(vm, nav).Content(this, entry)
            }

            composable("map") { entry ->
                MapRouteContent(vm, nav, status, mapFocus).Content(this, entry)
            }

            composable("scanner") { entry ->
                ScannerDestination(vm, nav, status)(this, entry)
            }

            // The groups and networks routes receive the same qrScanner launcher, so both can
            // start the scan it was registered for.
            composable("groups") { entry ->
                GroupsDestination(nav, vm, qrScanner, groups)(this, entry)
            }

            // This is the only route given shareUri, along with both the full network list and the
            // active network.
            composable("networks") { entry ->
                NetworkDestination(
                    nav,
                    vm,
                    qrScanner,
                    networks,
                    activeNet,
                    shareUri
                )(this, entry)
            }

            // Settings receives the root scope, so the snackbar it launches after a failed
            // reconnect runs in that scope and not inside a click callback.
            composable("settings") { entry ->
                SettingsDestination(vm, nav, scope, status, snackbar)(this, entry)
            }
        }
    }
}
