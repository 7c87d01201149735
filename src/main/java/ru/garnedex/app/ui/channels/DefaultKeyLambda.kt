/*
 * Returns null for any argument, which is never read.
 */
package ru.garnedex.app.ui.channels

private object DefaultKeyLambda : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
