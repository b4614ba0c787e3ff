/*
 * Checks that MpptBufferStore returns readings ordered by timestamp rather than by save order,
 * honours a row limit, and deletes every row up to a given id.
 */
package se.calbevan.buoy

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MpptBufferStoreTest {
    private fun reading(v: Float) = MpptManager.MpptData(v, 1.5f, 40, "Bulk", 3, 0, 0.12f, 0.3f, "")

    @Test
    fun keepsReadingsOldestFirstAndDeletesUpToAnId() {
        val store = MpptBufferStore(RuntimeEnvironment.getApplication())
        // Saved out of order (2000, 1000, 3000), so the loaded order shows sorting by timestamp.
        store.save(reading(13.2f), timestampMs = 2000)
        store.save(reading(12.8f), timestampMs = 1000)
        store.save(reading(13.6f), timestampMs = 3000)
        assertEquals(3, store.count())

        val batch = store.loadBatch()
        assertEquals(listOf(12.8f, 13.2f, 13.6f), batch.map { it.batteryVoltage })
        assertEquals(listOf(1000L, 2000L, 3000L), batch.map { it.timestampMs })
        assertEquals("Bulk", batch[0].chargeState)
        assertEquals(2, store.loadBatch(maxRows = 2).size)

        // Deleting up to the larger id of the two oldest rows removes both, leaving only the 3000
        // ms reading.
        store.deleteUpTo(batch.take(2).maxOf { it.id })
        assertEquals(1, store.count())
        assertEquals(13.6f, store.loadBatch().single().batteryVoltage)
    }
}
