/*
 * Fixed-capacity stack of reusable instances: release pushes onto the slot at count and acquire
 * pops the most recent one, so reuse is last-in-first-out and every slot from count upward holds
 * null.
 */
package app.pool

public class ObjectPool<T : Any>(maxSize: Int) : Pool<T> {
    private val items: Array<Any?>
    private var count = 0

    init {
        require(maxSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls(maxSize)
    }

    // interface Pool
    /**
     * 释放对象，如果当前对象已存在，则抛出异常
     *
     * 使用 [isInPool] 判断是否已经在池中
     * @param instance T
     * @return Boolean [instance] 是否被放回池中
     */
    override fun release(instance: T): Boolean {
        // Compares by identity over occupied slots only; a duplicate release throws
        // IllegalStateException rather than returning false.
        check(!isInPool(instance)) { "Already in the pool!" }
        items.takeIf { count < it.size }?.let {
            it[count] = instance
            ++count
            return true
        }
        return false
    }

    /**
     * 获取对应实例
     * @return T? 从池中或者为null
     */
    override fun acquire(): T? {
        if (count > 0) {
            --count
            // Clearing the vacated slot keeps the pool from holding a reference to a handed-out
            // instance.
            return items[count].also { items[count] = null } as T
        }
        return null
    }

    fun isInPool(instance: T?): Boolean {
        items.forEachIndexed { index, item ->
            if (index >= count) return@forEachIndexed
            if (item === instance) {
                return true
            }
        }
        return false
    }
}
