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
 * Shared State objects go to several destinations. A value written on one screen is therefore seen
 * by every other screen that holds the same instance.
 */
internal class RootContent(
    private val nav: NavHostController,
    private val vm: EfirViewModel,
    private val statusDelegate: State<ModuleStatus>,
    private val activeNetDelegate: State<CryptoNetwork?>,
    private val groupsDelegate: State<List<EfirGroup>>,
    private val lastTextsDelegate: State<Map<String, String>>,
    private val unreadDelegate: State<Map<String, Int>>,
    private val ctx: Context,
    private val qrScanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val networksDelegate: State<List<CryptoNetwork>>,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val mapFocusDelegate: MutableState<Pair<Double, Double>?>,
    private val peerMenuDelegate: MutableState<Int?>,
    private val shareUriDelegate: MutableState<Triple<String, String, String>?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Route names here must match the nav.navigate strings exactly. "scan" (device picker) and
        // "scanner" are two separate routes.
        NavHost(
            navController = nav,
            startDestination = "channels",
            modifier = Modifier.fillMaxSize(),
        ) {
            // Destinations are rebuilt on each composition, so they must not keep fields between
            // frames.
            composable("channels") { entry ->
                ChannelsDestination(
                    vm,
                    nav,
                    statusDelegate,
                    activeNetDelegate,
                    groupsDelegate,
                    lastTextsDelegate,
                    unreadDelegate
                )(this, entry)
            }

            // mapFocusDelegate and peerMenuDelegate are MutableState. This screen can write them,
            // and the map screen receives the same focus instance.
            composable("chat") { entry ->
                ChatRouteContent(
                    vm,
                    nav,
                    snackbar,
                    groupsDelegate,
                    statusDelegate,
                    mapFocusDelegate,
                    peerMenuDelegate
                ).Content(this, entry)
            }

            composable("scan") { entry ->
                ScanRouteContent(nav, vm, ctx).Content(this, entry)
            }

            composable("dm") { entry ->
                DmRouteContent(vm, nav).Content(this, entry)
            }

            composable("map") { entry ->
                MapRouteContent(vm, nav, statusDelegate, mapFocusDelegate).Content(this, entry)
            }

            composable("scanner") { entry ->
                ScannerDestination(vm, nav, statusDelegate)(this, entry)
            }

            // Groups and networks share one QR launcher.
            composable("groups") { entry ->
                GroupsDestination(nav, vm, qrScanner, groupsDelegate)(this, entry)
            }

            composable("networks") { entry ->
                NetworkDestination(
                    nav,
                    vm,
                    qrScanner,
                    networksDelegate,
                    activeNetDelegate,
                    shareUriDelegate
                )(this, entry)
            }

            // Only chat and settings get the snackbar host; only settings gets the outer scope.
            composable("settings") { entry ->
                SettingsDestination(vm, nav, scope, statusDelegate, snackbar)(this, entry)
            }
        }
    }
}
