/*
 * Contract for lending out pooled instances, where acquire may yield null, and for taking them
 * back with a Boolean result.
 */
package app.pool

/** A pool of reusable instances. */
interface Pool<T : Any> {
    fun acquire(): T?

    fun release(instance: T): Boolean
}
