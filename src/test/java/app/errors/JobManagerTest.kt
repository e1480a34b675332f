package app.errors

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobManagerTest {
    @Test
    fun jobEventsReachTheListenerInOrder() {
        val events = mutableListOf<String>()
        JobManager.addListener(object : JobManager.JobListener {
            override fun onJobCreated(id: Int) { events.add("created $id") }
            override fun onProgress(id: Int, ratio: Double?, info: Map<String, Any?>?) { events.add("progress $id $ratio $info") }
            override fun onFinished(id: Int, result: Map<String, Any?>?) { events.add("finished $id $result") }
        })
        val id = JobManager.nextId()
        JobManager.reportProgress(id, 0.5, mapOf("name" to null))
        JobManager.finishJob(id, mapOf("numItems" to 3))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("created $id", "progress $id 0.5 {name=null}", "finished $id {numItems=3}"), events)
    }
}
