/*
 * Maps index p1 to key(items[p1]); p1 must be within items' bounds.
 */
package ru.garnedex.app.ui.channels

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
