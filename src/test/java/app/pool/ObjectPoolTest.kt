/*
 * Checks ObjectPool through the Pool interface. With room for two, releases are accepted until the
 * pool is full, acquires return the latest release first and then null, and releasing one instance
 * twice must throw IllegalStateException.
 */
package app.pool

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ObjectPoolTest {
    @Test fun releaseAcquireIsLifoByIdentityUpToMaxSize() {
        val pool: Pool<ArrayList<Int>> = ObjectPool(2)
        val a = ArrayList<Int>()
        val b = ArrayList<Int>()
        assertTrue(pool.release(a))
        assertTrue(pool.release(b))
        assertFalse(pool.release(ArrayList()))
        // A fresh empty list equals the rejected one but is not reported as pooled, so membership
        // is by identity.
        assertFalse((pool as ObjectPool).isInPool(ArrayList()))
        assertSame(b, pool.acquire())
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
        // An acquired instance is no longer reported as in the pool.
        assertFalse(pool.isInPool(a))
    }

    @Test(expected = IllegalStateException::class)
    fun releasingTwiceThrows() {
        val pool = ObjectPool<Any>(2)
        val item = Any()
        pool.release(item)
        pool.release(item)
    }
}
