/*
 * Ignores its single argument and returns null for every input.
 */
package ru.garnedex.app.ui.channels

private object DefaultContentTypeLambda : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
