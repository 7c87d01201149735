/*
 * Holds three reusable composable lambdas for the chat screen: a back icon, a send icon and an 8
 * dp spacer. As vals of an object, each lambda is created once, so callers reuse the same instance
 * on every recomposition.
 */
package ru.garnedex.app.ui.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garnedex.app.ui.theme.Efir

object ComposableSingletonsChatScreen {

    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.ArrowBack, "Назад", tint = Efir.fg)
    }

    /**
     * Its receiver is LazyItemScope, so it fits where a lazy list item's content is expected.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * Without a tint argument, Icon falls back to the current content colour, unlike backIcon.
     */
    internal val sendIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Send, "Отправить")
    }
}
