/*
 * Builds the app's single Compose screen and wires its side effects. On first composition it asks
 * for the permissions still missing, starts location when fine location is granted, and hands any
 * launch-intent URI to the view model as an invite. While connected with a nonzero node id it
 * re-announces identity periodically. Screen content goes to RootContent, and the state holders
 * for the invite dialog and the peer-action dialog are shared with it. Lifecycle resume and pause
 * events update the model's visibility flag.
 */
package ru.garnedex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garnedex.app.ui.EfirViewModel
import ru.garnedex.app.ui.dm.PeerActionsDialog
import ru.garnedex.app.ui.groups.InviteDialog
import ru.garnedex.app.ui.theme.GarnedexTheme

@Composable
fun Root(intent: Intent?) {
    val context = LocalContext.current
    val model: EfirViewModel = viewModel()
    val nav = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Holds the title, QR content and text for InviteDialog; null keeps the dialog closed.
    val invite = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val mapPeerFix = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Peer id whose action dialog is open; null hides it.
    val action = remember { mutableStateOf<Int?>(null) }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        // Location starts only with its own permission, whatever else the user refused.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) model.startLocation()
    }
    // Keyed on Unit, so this runs once while Root stays composed, not on each recomposition.
    LaunchedEffect(Unit) {
        val perms = buildList {
            // On API 30 only location is requested; from API 33 all four permissions are
            // requested.
            if (Build.VERSION.SDK_INT >= 31) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        // When nothing is missing, the launcher callback never fires, so location has to be
        // started here.
        if (perms.isNotEmpty()) permLauncher.launch(perms.toTypedArray()) else model.startLocation()
        // handleInvite returns a message to show, or null when there is nothing to report.
        intent?.data?.let { model.handleInvite(it)?.let { e -> snackbar.showSnackbar(e) } }
    }

    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let {
            // Malformed scanner text is caught here. A thrown exception and a null result both
            // show the "not an invite" fallback.
            val r = runCatching { model.handleInvite(Uri.parse(it)) }.getOrNull()
            // Showing a snackbar suspends, and the result callback is not a coroutine, so it runs
            // in the composition scope.
            scope.launch { showScanMessage(snackbar, r) }
        }
    }

    val status = model.status.collectAsState()
    // A change to either key cancels the running loop and starts a new one. It announces at once
    // and then every 300000 ms (five minutes). The loop stops when the connection drops or nodeId
    // becomes 0.
    LaunchedEffect(status.value.connected, status.value.nodeId) {
        if (status.value.connected && status.value.nodeId != 0) while (true) {
            model.announceIdentity()
            delay(300_000L)
        }
    }
    val groups = model.groups.collectAsState()
    val lastTexts = model.lastTexts.collectAsState()
    val unread = model.unread.collectAsState()
    val networks = model.networks.collectAsState()
    val activeNet = model.activeNetwork.collectAsState()

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { p ->
        RootContent(nav, model, status, activeNet, groups, lastTexts, unread, context, scanLauncher, networks,
            scope, snackbar, mapPeerFix, action, invite)(p)
    }

    invite.value?.let { (title, qr, text) ->
        InviteDialog(title, qr, text) { invite.value = null }
    }
    // These flows are collected only while the dialog is shown.
    action.value?.let { peer ->
        val names by model.nodeNames.collectAsState()
        val blocked by model.blocked.collectAsState()
        val fingerprint by model.fingerprint.collectAsState()
        // Reloads the fingerprint whenever a different peer is selected.
        LaunchedEffect(peer) { model.loadFingerprint(peer) }
        // An unnamed peer falls back to its id as eight uppercase hex digits, so 255 becomes
        // "000000FF".
        PeerActionsDialog(peer, names[peer] ?: "%08X".format(peer), peer in blocked, fingerprint,
            onCheck = {
                model.loadFingerprint(peer)
                scope.launch { showNotPairedSnackbar(snackbar) }
            },
            onDm = { action.value = null; model.openDm(peer) },
            onBlock = { BlockPeerAction(model, peer, scope, action, snackbar)() },
            onUnblock = { action.value = null; model.unblock(peer) },
            onDismiss = { action.value = null })
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new lifecycle owner gets its own observer.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> model.setAppVisible(true)
                Lifecycle.Event.ON_PAUSE -> model.setAppVisible(false)
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        // The observer and lifecycle go into the returned disposable, which runs when the effect
        // leaves composition or its key changes.
        ObserverDisposable(lifecycle, observer)
    }
}

/** Opens the camera scanner for an invite QR code. */
fun scanQr(launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
    // The scan result goes to the callback of the launcher passed in.
    launcher.launch(
        ScanOptions()
            .setPrompt("Наведите на QR-код приглашения")
            .setBeepEnabled(false)
    )
}

/** Точка входа: весь интерфейс — Compose-дерево [Root]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Root receives the intent that started the activity; its data is read only in the first
        // LaunchedEffect.
        setContent { GarnedexTheme { Root(intent) } }
    }
}
