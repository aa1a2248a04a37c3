/*
 * Plain JVM tests of FeedSession. reconcile sets the product ids and keeps entries, extend(index)
 * appends new passes when the given index is near the end and trims old entries, and entries is
 * the current page list. Each entry carries a unique id and a productId.
 */
package ai.evvivio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedSessionTest {
    private val abc = listOf("a", "b", "c")

    @Test
    fun passesHoldEveryProductOnceAndNeverRepeatAcrossPasses() {
        val session = FeedSession()
        session.reconcile(abc)
        var all = session.entries
        // Each extend at the last index adds 12 entries (four passes of three), so 12 initial
        // entries plus 12 extends gives 156 distinct ids.
        repeat(12) { session.extend(session.entries.size - 1); all = (all + session.entries).distinctBy { it.id } }
        val ids = all.map { it.productId }
        assertEquals(156, ids.size)
        // Every run of three is one pass holding each product once, and no product repeats across
        // a pass boundary.
        ids.chunked(3).forEach { assertEquals(abc.toSet(), it.toSet()) }
        assertTrue(ids.zipWithNext().none { it.first == it.second })
    }

    @Test
    fun extendAppendsNearTheEndAndDropsTheHead() {
        val session = FeedSession()
        session.reconcile(abc)
        // Index 5 of 12 does not extend, and index 6 does, adding 12 entries. Each call returns 0
        // while nothing is dropped.
        assertEquals(0 to 12, session.extend(5) to session.entries.size)
        assertEquals(0 to 24, session.extend(6) to session.entries.size)
        assertEquals(listOf(0, 0, 0), listOf(23, 35, 47).map { session.extend(it) })
        val active = session.entries[59]
        // At 72 entries, extending from 59 drops 39 from the head, leaving 33. The active entry
        // moves from 59 to 20, and the return value is the shift.
        assertEquals(39, session.extend(59))
        assertEquals(33 to active, session.entries.size to session.entries[20])
    }

    @Test
    fun reconcileKeepsEntriesOfRemainingProductsAndFindsTheActiveOne() {
        val session = FeedSession()
        session.reconcile(abc)
        val before = session.entries
        val active = before.drop(4).first { it.productId != "c" }
        // The duplicate "a" and the missing "c" leave the surviving entries in their old order.
        // The returned index is where the active entry now sits.
        val index = session.reconcile(listOf("b", "a", "a"), active.id)
        assertEquals(before.filter { it.productId != "c" }, session.entries)
        assertEquals(session.entries.indexOf(active), index)
        // When the active entry's product is gone, the index falls back to 0.
        assertEquals(0, session.reconcile(listOf("a"), session.entries.first { it.productId == "b" }.id))
        assertTrue(session.entries.all { it.productId == "a" })
    }
}
