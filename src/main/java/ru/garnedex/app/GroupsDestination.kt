/*
 * Puts the groups screen into navigation. Each call to invoke draws GroupsScreen from the current
 * group list and passes each user action on to the view model, the nav controller or the QR
 * launcher. Reading groupsState.value during composition makes the screen recompose whenever the
 * list changes.
 */
package ru.garnedex.app

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import ru.garnedex.app.data.EfirGroup
import ru.garnedex.app.ui.EfirViewModel
import ru.garnedex.app.ui.groups.GroupsScreen

/**
 * Holds no state of its own; data comes in only through groupsState.
 */
class GroupsDestination(
    private val nav: NavHostController,
    private val vm: EfirViewModel,
    private val qrScanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val groupsState: State<List<EfirGroup>>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back removes one entry from the back stack, and create and delete go straight to the
        // view model.
        GroupsScreen(
            groups = groupsState.value,
            onBack = { nav.popBackStack() },
            onCreate = { name, invite, sync -> vm.createGroup(name, invite, sync) },
            onDelete = { id -> vm.deleteGroup(id) },
            onScanInvite = { scanQr(qrScanner) },
        )
    }
}
