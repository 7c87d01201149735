/*
 * Maps an index to contentType(items[index]); p1 must be a valid index into items.
 */
package ru.garnedex.app.ui.channels

private class ItemContentTypeLambda(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return contentType(items[p1])
    }
}
