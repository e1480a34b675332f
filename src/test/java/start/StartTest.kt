/*
 * Drives the whole app through StartSession as a phone and the Dart side would. Each test calls
 * lines such as `call`, `intent`, `setting` and `media`, then checks the printed JSON lines in
 * `session.out` or the managers' state. It covers startup settings, permission answers, link
 * hand-over, job events, opened files, saved queues and setting propagation.
 */
package start

import android.content.Intent
import app.errors.JobManager
import cache.FileCacheManager
import com.un4seen.bass.BASS
import file.StorageManager
import library.LibraryManager
import library.MediaStoreStandIn
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciolib.audio.AudioPlayer
import me.tortalor.capricciolib.audio.AudioSyncUtil.PlaybackState
import org.json.JSONObject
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
import tagcache.TagCacheManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Lines are only collected in `out`, not printed. The shorter settle keeps each line's wait to
     * 200 ms.
     */
    private val session = StartSession(print = false, settleMs = 200)

    @After
    fun tearDown() {
        // runCatching because some tests never call start, which leaves the lateinit controller
        // unset.
        runCatching { session.controller.pause().stop().destroy() }
    }

    /**
     * Matches a whole line exactly, so the fields must appear in the order the app puts them.
     */
    private fun printed(line: String) = assertTrue("missing $line in ${session.out}", line in session.out)

    /**
     * No session is started here; the application created by Robolectric has already made the
     * folders and loaded the settings.
     */
    @Test
    fun processStartMakesFoldersAndLoadsSettings() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertTrue(File(MainApplication.libraryFolder).isDirectory)
        assertTrue(File(MainApplication.cacheFolder).isDirectory)
        assertEquals("utf-8", SettingsManager.getValue("basic", "tagEncoding"))
        val uuid = SettingsManager.getValue("basic", "uuid")
        assertNotNull(uuid)
        // A true togglePlayerLyricsPanelOnTap with no gestureTap is expected to become gestureTap
        // "toggleLyrics" on reload, with the old key removed and the uuid kept.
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
        // The reply is held back until the permission request is answered.
        assertTrue(session.out.none { it.startsWith("{\"call\"") })
        session.run("deny")
        printed("""{"call":"activity.acquireEssentialPermissions","reply":false}""")
        session.out.clear()
        session.run("call activity acquireEssentialPermissions {}")
        assertTrue(session.out.none { it.startsWith("{\"call\"") })
        // `grant` grants every permission and then answers the last request, so the held call now
        // replies true.
        session.run("grant")
        printed("""{"call":"activity.acquireEssentialPermissions","reply":true}""")
    }

    @Test
    fun initializeFinalWaitsForPermissionsThenFinishesAndHandsOverTheLink() {
        session.start(grant = false)
        // The link arrives before initialization finishes; it is expected to wait and reach Dart
        // only once initializeFinal succeeds.
        session.run("intent OpenSharedLinkActivity android.intent.action.VIEW https://app-site.example/link/Abc123")
        session.run("call activity initializeFinal {}")
        printed("""{"event":"activity/initialization","data":{"type":"stateChanged","state":"permissions"}}""")
        printed("""{"call":"activity.initializeFinal","reply":false}""")
        // Only grants the permissions; nothing is answered, so the next initializeFinal has to
        // check them again.
        session.grantAll()
        session.out.clear()
        session.run("call activity initializeFinal {}")
        printed("""{"event":"activity/initialization","data":{"type":"stateChanged","state":"finished"}}""")
        // The https address /link/Abc123 is handed over as "Abc123". The cplink address below
        // keeps its path, "effect/42".
        printed("""{"event":"activity/sharedLink","data":{"type":"received","link":"Abc123"}}""")
        printed("""{"call":"activity.initializeFinal","reply":true}""")
        assertEquals(1, SettingsManager.getValue("basic", "runCount"))
        session.out.clear()
        // A repeated initializeFinal still replies true.
        session.run("call activity initializeFinal {}")
        printed("""{"call":"activity.initializeFinal","reply":true}""")
        session.run("intent OpenSharedLinkActivity android.intent.action.VIEW cplink://app-link.example/effect/42")
        printed("""{"event":"activity/sharedLink","data":{"type":"received","link":"effect/42"}}""")
        // With the listener cancelled, link 43 has nowhere to go. It is delivered only after
        // `listen` and another initializeFinal.
        session.activity.getMessenger()!!.cancel(StartSession.PREFIX + "activity/sharedLink", null)
        session.run("intent OpenSharedLinkActivity android.intent.action.VIEW cplink://app-link.example/effect/43")
        session.run("listen activity/sharedLink")
        session.run("call activity initializeFinal {}")
        printed("""{"event":"activity/sharedLink","data":{"type":"received","link":"effect/43"}}""")
    }

    @Test
    fun keepScreenOnTogglesTheWindowFlag() {
        session.start()
        session.run("call activity toggleKeepScreenOn {}")
        session.run("call activity isKeepingScreenOn {}")
        printed("""{"call":"activity.toggleKeepScreenOn","reply":true}""")
        printed("""{"call":"activity.isKeepingScreenOn","reply":true}""")
        session.run("call activity backToHome {}")
        // backToHome is expected to start an activity with the home category.
        val home = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun jobEventsReachDart() {
        session.start()
        // No separate start call is made; the "started" event is expected to come from the first
        // progress report.
        val id = JobManager.nextId()
        JobManager.reportProgress(id, 0.5, mapOf("name" to "a"))
        JobManager.finishJob(id, mapOf("numItems" to 2))
        // The events are sent from the test thread, so settle lets them reach the listener before
        // the checks.
        session.settle()
        printed("""{"event":"activity/job","data":{"type":"started","jobId":$id}}""")
        printed("""{"event":"activity/job","data":{"type":"progressChanged","jobId":$id,"progress":0.5,"info":{"name":"a"}}}""")
        printed("""{"event":"activity/job","data":{"type":"finished","jobId":$id,"info":{"numItems":2}}}""")
    }

    /**
     * Reads each queued item's fileInfo path, in queue order.
     */
    private fun queuedPaths() = AudioPlayer.playlist.getItemMaps().map { (it["fileInfo"] as Map<*, *>)["path"] }

    @Test
    fun openedFileIsQueuedAtTheTopOrBottomAndPlayedAsTheSettingsSay() {
        session.start()
        val root = File(RuntimeEnvironment.getApplication().filesDir, "media")
        val b = MediaStoreStandIn.writeSong(File(root, "b.flac"), "Bravo", "Ann", "Blue", "Jazz")
        val c = MediaStoreStandIn.writeSong(File(root, "c.flac"), "Charlie", "Bob", "Red", "Rock")
        val media = MediaStoreStandIn.install(root)
        session.run("call activity initializeFinal {}")
        // After initializeFinal the queue holds exactly one item; single() fails otherwise.
        val sample = queuedPaths().single()
        session.run("setting openExternalAddingPosition \"top\"")
        session.run("intent MainActivity android.intent.action.VIEW ${media.uriOf(b)}")
        // A longer wait lets playback start before the state is checked.
        session.settle(500)
        assertEquals(listOf(media.uriOf(b).toString(), sample), queuedPaths())
        assertEquals(0, AudioPlayer.playlist.currentIndex)
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)
        session.run("setting openExternalAddingPosition \"bottom\"")
        session.run("setting openExternalPlayImmediately false")
        session.run("intent MainActivity android.intent.action.VIEW ${media.uriOf(c)}")
        // With "bottom", c is appended after the sample. With play-immediately off, the current
        // index stays 0.
        assertEquals(listOf(media.uriOf(b).toString(), sample, media.uriOf(c).toString()), queuedPaths())
        assertEquals(0, AudioPlayer.playlist.currentIndex)
    }

    @Test
    fun exitSavesQueueAndPositionThatARestartRestoresAsTheRememberSettingsSay() {
        session.start()
        session.run("call activity initializeFinal {}")
        val sample = queuedPaths().single()
        // The controller seeks in milliseconds; the saved and restored positions are in seconds,
        // so 1500 becomes 1.5 within 0.1.
        session.run("media seekTo [1500]")
        session.run("call activity exitApp {}")
        printed("""{"call":"activity.exitApp","reply":null}""")
        // BASS_GetInfo fails once the player has been released.
        assertFalse("the player is released", BASS.BASS_GetInfo(BASS.BASS_INFO()))
        val folder = MainApplication.libraryFolder
        val position = JSONObject(File(folder, "playbackposition.json").readText())
        assertEquals(0, position.getInt("index"))
        assertEquals(1.5, position.getDouble("position"), 0.1)
        session.restart()
        session.run("call activity initializeFinal {}")
        assertEquals(listOf(sample), queuedPaths())
        assertEquals(1.5, AudioPlayer.getPosition(), 0.1)
        session.run("setting rememberPlaybackPosition false")
        session.run("setting rememberNowPlayingList false")
        // Turning the remember settings off deletes both saved files at once, so the next restart
        // finds an empty queue.
        assertFalse(File(folder, "playbackposition.json").exists())
        assertFalse(File(folder, "nowplayinglist_v4.json").exists())
        session.restart()
        session.run("call activity initializeFinal {}")
        assertEquals(0, AudioPlayer.playlist.getSize())
    }

    /**
     * Reads a private field by reflection, for state the managers do not expose.
     */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Test
    fun aChangedSettingReachesPlayerStorageCacheAndLibrary() {
        session.start()
        session.run("call activity initializeFinal {}")
        session.run("setting audioOutputLeftRightBalance -25")
        session.run("setting tagEncoding \"euc-kr\"")
        session.run("setting networkFileCacheMaxSize 512")
        session.run("setting enableFileTagCache false")
        session.run("setting retrieveLibraryItemsFromFileSystem false")
        // The setting is in hundredths: -25 becomes a balance of -0.25.
        assertEquals(-0.25, AudioPlayer.settings.balance, 1e-9)
        assertEquals("euc-kr", StorageManager.getTagEncoding().lowercase())
        // The size is given in megabytes: 512 becomes 512 × 1024 × 1024 = 536870912 bytes.
        assertEquals(512L * 1024 * 1024, field(FileCacheManager, "maxSize"))
        assertEquals(false, field(TagCacheManager, "enabled"))
        assertFalse(LibraryManager.retrieveLibraryItemsFromFileSystem)
    }
}
