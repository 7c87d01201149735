/*
 * Computes the key for position p1 by applying key to items[p1].
 */
package ru.garnedex.app.ui.channels

private class ItemKeyLambda2(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
