package start

import android.content.Intent
import app.errors.JobManager
import me.tortalor.capriccio.MainApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.SettingsManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val session = StartSession(print = false, settleMs = 200)

    @After
    fun tearDown() {
        runCatching { session.controller.pause().stop().destroy() }
    }

    private fun printed(line: String) = assertTrue("missing $line in ${session.out}", line in session.out)

    @Test
    fun processStartMakesFoldersAndLoadsSettings() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertTrue(File(MainApplication.libraryFolder).isDirectory)
        assertTrue(File(MainApplication.cacheFolder).isDirectory)
        assertEquals("utf-8", SettingsManager.getValue("basic", "tagEncoding"))
        val uuid = SettingsManager.getValue("basic", "uuid")
        assertNotNull(uuid)
        SettingsManager.setValue("basic", "togglePlayerLyricsPanelOnTap", true)
        SettingsManager.setValue("basic", "gestureTap", null)
        app.loadSettings()
        assertEquals("toggleLyrics", SettingsManager.getValue("basic", "gestureTap"))
        assertFalse(SettingsManager.hasKey("basic", "togglePlayerLyricsPanelOnTap"))
        assertEquals(uuid, SettingsManager.getValue("basic", "uuid"))
    }

    @Test
    fun acquireEssentialPermissionsAnswersOnceTheUserGrants() {
        session.start(grant = false)
        session.run("call activity acquireEssentialPermissions {}")
        assertTrue(session.out.none { it.startsWith("{\"call\"") })
        session.run("grant")
        printed("""{"call":"activity.acquireEssentialPermissions","reply":true}""")
    }

    @Test
    fun initializeFinalWaitsForPermissionsThenFinishesAndHandsOverTheLink() {
        session.start(grant = false)
        session.run("intent OpenSharedLinkActivity android.intent.action.VIEW https://app-site.example/link/Abc123")
        session.run("call activity initializeFinal {}")
        printed("""{"event":"activity/initialization","data":{"type":"stateChanged","state":"permissions"}}""")
        printed("""{"call":"activity.initializeFinal","reply":false}""")
        session.grantAll()
        session.out.clear()
        session.run("call activity initializeFinal {}")
        printed("""{"event":"activity/initialization","data":{"type":"stateChanged","state":"finished"}}""")
        printed("""{"event":"activity/sharedLink","data":{"type":"received","link":"Abc123"}}""")
        printed("""{"call":"activity.initializeFinal","reply":true}""")
        assertEquals(1, SettingsManager.getValue("basic", "runCount"))
        session.out.clear()
        session.run("call activity initializeFinal {}")
        printed("""{"call":"activity.initializeFinal","reply":true}""")
        session.run("intent OpenSharedLinkActivity android.intent.action.VIEW cplink://app-link.example/effect/42")
        printed("""{"event":"activity/sharedLink","data":{"type":"received","link":"effect/42"}}""")
    }

    @Test
    fun keepScreenOnTogglesTheWindowFlag() {
        session.start()
        session.run("call activity toggleKeepScreenOn {}")
        session.run("call activity isKeepingScreenOn {}")
        printed("""{"call":"activity.toggleKeepScreenOn","reply":true}""")
        printed("""{"call":"activity.isKeepingScreenOn","reply":true}""")
        session.run("call activity backToHome {}")
        val home = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun jobEventsReachDart() {
        session.start()
        val id = JobManager.nextId()
        JobManager.reportProgress(id, 0.5, mapOf("name" to "a"))
        JobManager.finishJob(id, mapOf("numItems" to 2))
        session.settle()
        printed("""{"event":"activity/job","data":{"type":"started","jobId":$id}}""")
        printed("""{"event":"activity/job","data":{"type":"progressChanged","jobId":$id,"progress":0.5,"info":{"name":"a"}}}""")
        printed("""{"event":"activity/job","data":{"type":"finished","jobId":$id,"info":{"numItems":2}}}""")
    }
}
