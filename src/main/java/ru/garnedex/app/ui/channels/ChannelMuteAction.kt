/*
 * Wraps onToggleMute as a no-argument callback, passing this channel's number and 0.
 */
package ru.garnedex.app.ui.channels

import ru.garnedex.app.proto.ChannelDef

internal class ChannelMuteAction(
    private val onToggleMute: (Int, Int) -> Unit,
    private val channel: ChannelDef,
)
 : () -> Unit {
    override fun invoke() {
        onToggleMute(channel.n, 0)
    }

}
