/*
 * Returns contentType applied to items[p1], so p1 must be within the list's bounds.
 */
package ru.garnedex.app.ui.channels

private class ItemContentTypeLambda2(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return contentType(items[p1])
    }
}
