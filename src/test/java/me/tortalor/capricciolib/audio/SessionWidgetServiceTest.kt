package me.tortalor.capricciolib.audio

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.widget.TextView
import androidx.media2.common.SessionPlayer
import androidx.media2.session.MediaBrowser
import androidx.media2.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import me.tortalor.capricciolib.audio.AudioSyncUtil.PlaybackState
import me.tortalor.capricciopro.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.StartSession
import java.util.concurrent.TimeUnit

/**
 * The player's Android entry points after a first start (the sample song queued): the media2
 * library service as a controller uses it, the home-screen widget and the notification service.
 */
@RunWith(RobolectricTestRunner::class)
class SessionWidgetServiceTest {
    private val session = StartSession(print = false, settleMs = 200)

    @Before
    fun setUp() {
        session.start()
        session.run("call activity initializeFinal {}")
    }

    @After
    fun tearDown() {
        runCatching { session.controller.pause().stop().destroy() }
    }

    private fun <T> await(future: ListenableFuture<T>): T {
        session.settle()
        return future.get(5, TimeUnit.SECONDS)
    }

    private fun browser(): MediaBrowser {
        val app = session.application
        Robolectric.buildService(AudioMediaLibraryService::class.java).create()
        return MediaBrowser.Builder(app)
            .setSessionToken(SessionToken(app, ComponentName(app, AudioMediaLibraryService::class.java)))
            .build()
    }

    @Test
    fun browsingStartsAtTheRootAndItsLibraryNode() {
        val browser = browser()
        assertEquals("/", await(browser.getLibraryRoot(null)).mediaItem.mediaId)
        assertEquals(listOf("/library", "/storages"),
            await(browser.getChildren("/", 0, 100, null)).mediaItems.map { it.mediaId })
        assertEquals(listOf("/libraryAlbums", "/libraryArtists", "/libraryGenres", "/librarySongs", "/userPlaylists", "/urlStreamingList"),
            await(browser.getChildren("/library", 0, 100, null)).mediaItems.map { it.mediaId })
    }

    @Test
    fun controllerPauseAndPlayDoWhatTheirNamesSay() {
        val controller = browser()
        await(controller.pause())
        assertEquals(SessionPlayer.PLAYER_STATE_PAUSED, controller.playerState)
        await(controller.play())
        assertEquals(SessionPlayer.PLAYER_STATE_PLAYING, controller.playerState)
    }

    @Test
    fun widgetDrawsTheTrackAndItsPlayPauseButtonToggles() {
        val app = session.application
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(AudioWidgetProvider::class.java, R.layout.playback_control_appwidget)
        val title = widgets.getViewFor(id).findViewById<TextView>(R.id.playbackControlWidgetTitle)
        assertEquals(AudioPlayer.getNotificationData(true)!!.showingTitle, title!!.text.toString())

        AudioPlayer.pause(true)
        AudioWidgetProvider().onReceive(app, Intent(app, AudioWidgetProvider::class.java)
            .setAction(AudioWidgetProvider.getPlayPauseAction()))
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)
    }

    @Test
    fun notificationShowsTheTrackAndFocusLossAndUnpluggingPause() {
        val app = session.application
        Robolectric.buildService(AudioService::class.java).create().get().initialize()
        AudioPlayer.pause(true)
        AudioPlayer.play(true)
        session.settle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(44992930)
        assertEquals(AudioPlayer.getNotificationData(true)!!.showingTitle,
            notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(PlaybackState.Paused, AudioPlayer.playbackState)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)

        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        session.settle()
        assertEquals(PlaybackState.Paused, AudioPlayer.playbackState)
    }
}
