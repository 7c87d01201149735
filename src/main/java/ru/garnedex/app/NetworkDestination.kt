/*
 * Puts the network screen into navigation. invoke reads the network list and the active network
 * from two State holders, so a change to either recomposes NetworkScreen. Each screen action
 * becomes a view-model call, a back-stack pop, a QR scan or a write to shared state. Sharing does
 * nothing by itself; it only publishes a value into shareUri for whatever observes that state.
 */
package ru.garnedex.app

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import ru.garnedex.app.data.CryptoNetwork
import ru.garnedex.app.ui.EfirViewModel
import ru.garnedex.app.ui.network.NetworkScreen

class NetworkDestination(
    private val nav: NavHostController,
    private val vm: EfirViewModel,
    private val qrScanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val networksState: State<List<CryptoNetwork>>,
    private val activeNetState: State<CryptoNetwork?>,
    private val shareUri: MutableState<Triple<String, String, String>?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // activeNetState may hold null. onShare stores a Triple of title, n.inviteUri() and
        // n.passphrase, in that order.
        NetworkScreen(
            networks = networksState.value,
            network = activeNetState.value,
            onBack = { nav.popBackStack() },
            onCreate = { n -> vm.createNetwork(n) },
            onActivate = { n -> vm.activateNetwork(n) },
            onDelete = { id -> vm.deleteNetwork(id) },
            onShare = { n -> shareUri.value = Triple("Пригласить в «${n.name}»", n.inviteUri(), n.passphrase) },
            onScanInvite = { scanQr(qrScanner) },
        )
    }
}
