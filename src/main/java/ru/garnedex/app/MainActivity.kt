package ru.garnedex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garnedex.app.ui.EfirViewModel
import ru.garnedex.app.ui.dm.PeerActionsDialog
import ru.garnedex.app.ui.groups.GroupsScreen
import ru.garnedex.app.ui.groups.InviteDialog

@Composable
fun Root(intent: Intent?) {
    val context = LocalContext.current
    val model: EfirViewModel = viewModel()
    val nav = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Holds title, QR payload and text in the order InviteDialog takes them; null hides the
    // dialog.
    var invite by remember { mutableStateOf<Triple<String, String, String>?>(null) }
    var mapPeerFix by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Holds the peer id whose action dialog is open; null means no dialog.
    var action by remember { mutableStateOf<Int?>(null) }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        if (res.values.any { it }) model.startLocation()
    }
    // Runs once when Root enters composition. Only permissions not yet granted are requested; if
    // none are missing, location starts at once.
    LaunchedEffect(Unit) {
        val perms = buildList {
            if (Build.VERSION.SDK_INT >= 31) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (perms.isNotEmpty()) permLauncher.launch(perms.toTypedArray()) else model.startLocation()
        // An invite link in the launching intent is handled once; a snackbar appears only when
        // handleInvite returns a message.
        intent?.data?.let { model.handleInvite(it)?.let { e -> snackbar.showSnackbar(e) } }
    }

    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let {
            // Malformed scanner text is caught here. A thrown exception and a null result both
            // show the "QR не распознан" fallback.
            val r = runCatching { model.handleInvite(Uri.parse(it)) }.getOrNull()
            scope.launch { snackbar.showSnackbar(r ?: "QR не распознан") }
        }
    }

    // Opens the camera scanner for an invite QR code
    fun scanQr() {
        scanLauncher.launch(
            ScanOptions()
                .setPrompt("Наведите на QR-код приглашения")
                .setBeepEnabled(false)
        )
    }

    val status by model.status.collectAsState()
    LaunchedEffect(status.connected, status.nodeId) {
        // Repeats the identity announcement every 300 000 ms (5 minutes) while connected with a
        // nonzero node id. Keying the effect on both values cancels the loop when either changes
        // and restarts it with the new values.
        if (status.connected && status.nodeId != 0) while (true) {
            model.announceIdentity()
            delay(300_000L)
        }
    }
    val groups by model.groups.collectAsState()
    val lastTexts by model.lastTexts.collectAsState()
    val unread by model.unread.collectAsState()
    val networks by model.networks.collectAsState()
    val networkName by model.activeNetwork.collectAsState()

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { p ->
        NavHost(nav, startDestination = Route.NETS, modifier = Modifier.padding(p)) {
            composable(Route.NETS) {
                NetworksScreen(networks, networkName, status.connected,
                    onSelect = model::selectNetwork,
                    onConnect = { nav.navigate(Route.CONN) },
                    onChat = {
                        nav.navigate(Route.MAP)
                        scope.launch { snackbar.showSnackbar("🧭 Компас показывает направление на выбранного участника") }
                    },
                    onOpenLists = { nav.navigate(Route.GROUPS) },
                    onOpenRoute = { _, fix -> mapPeerFix = fix })
            }
            composable(Route.GROUPS) {
                GroupsScreen(groups, lastTexts, unread,
                    onJoin = { scanQr() },
                    onCreate = {
                        val gid = model.createGroup()
                        val g = groups.firstOrNull { it.gid == gid }
                        g?.let { invite = EfirViewModel.inviteQr(it) }
                    },
                    onOpen = { nav.navigate("chat/${it.gid}") },
                    onShowQr = { invite = EfirViewModel.inviteQr(it) })
            }
            composable(Route.CONN) {
                ConnectScreen(status, networks, connecting = status.connected, model,
                    onBack = { nav.popBackStack() })
            }
            composable(Route.MAP) {
                MapScreen(model, onBack = { nav.popBackStack() },
                    onPeerClick = { peerId, mapFix ->
                        mapPeerFix = mapFix
                        action = peerId
                    })
            }
            composable(Route.CHAT) { back ->
                val gid = back.arguments?.getString("gid")?.toLongOrNull(16) ?: 0L
                ChatScreen(model, gid, onBack = { nav.popBackStack() },
                    onScan = { payload -> scope.launch { snackbar.showSnackbar("IP:порт получателя: $payload") } })
            }
        }
    }

    invite?.let { (title, qr, text) ->
        InviteDialog(title, qr, text) { invite = null }
    }
    // The dialog stays open while action is non-null. Every callback but onCheck clears it.
    action?.let { peer ->
        val names by model.nodeNames.collectAsState()
        val blocked by model.blocked.collectAsState()
        val fingerprint by model.fingerprint.collectAsState()
        // Reloads the fingerprint whenever a different peer is selected.
        LaunchedEffect(peer) { model.loadFingerprint(peer) }
        // Without a known name, the peer id is shown as 8 uppercase hex digits, e.g. 255 ->
        // "000000FF".
        PeerActionsDialog(peer, names[peer] ?: "%08X".format(peer), peer in blocked, fingerprint,
            onCheck = {
                model.loadFingerprint(peer)
                scope.launch { snackbar.showSnackbar("Ключ устанавливается…") }
            },
            onDm = { action = null; model.openDm(peer) },
            onBlock = { action = null; model.block(peer); scope.launch { snackbar.showSnackbar("Пользователь заблокирован") } },
            onUnblock = { action = null; model.unblock(peer) },
            onDismiss = { action = null })
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is moved if the owner changes. It is removed on
    // dispose, so a gone screen no longer reports visibility.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> model.setAppVisible(true)
                Lifecycle.Event.ON_PAUSE -> model.setAppVisible(false)
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
}
