package ru.garnedex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import ru.garnedex.app.ble.ModuleStatus

/**
 * Recompose callback that re-runs the settings section with the values captured
 * when it was last composed.
 */
class SettingsScreenLambda8(
    val status: ModuleStatus?,
    val title: String,
    val onSelect: (String) -> Unit,
    val onChange: (String) -> Unit,
    val content: @Composable () -> Unit,
    val titleRes: Int,
    val labelRes: Int,
    val iconRes: Int,
    val onEdit: (Int) -> Unit,
    val count: Int,
    val onDelete: (Int) -> Unit,
    val hidden: Set<Int>,
    val onRefresh: () -> Unit,
    val onRetry: () -> Unit,
    val onReset: () -> Unit,
    val onEnable: (Boolean) -> Unit,
    val enabled: Boolean,
    val onOpen: () -> Unit,
    val onClose: () -> Unit,
    val onAdd: () -> Unit,
    val onRemove: () -> Unit,
    val spacing: Int,
    val weight: Int,
    val size: Int
) : (Composer, Int) -> Unit {

    /**
     * Compose calls this to recompose the section, passing its own composer and change flags
     * alongside the values captured at the last composition.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional, so their order must match restartSettingsSection's parameter
        // list. Reordering fields breaks silently where neighbours share a type, such as the () ->
        // Unit callbacks.
        restartSettingsSection(
            status, title, onSelect, onChange, content, titleRes, labelRes, iconRes, onEdit, count,
            onDelete, hidden, onRefresh, onRetry, onReset, onEnable, enabled, onOpen, onClose, onAdd,
            onRemove, spacing, weight, size, composer, changed
        )
    }
}
