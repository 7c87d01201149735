/*
 * Wraps onHideChannel as a no-argument callback that passes this channel's number when invoked.
 */
package ru.garnedex.app.ui.channels

import ru.garnedex.app.proto.ChannelDef

internal class HideChannelAction(
    private val onHideChannel: (Int) -> Unit,
    private val channel: ChannelDef,
)
 : () -> Unit {
    override fun invoke() {
        onHideChannel(channel.n)
    }

}
