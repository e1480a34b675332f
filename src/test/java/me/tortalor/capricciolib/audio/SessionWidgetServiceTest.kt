/*
 * Checks the player's Android-facing parts: browsing through the media2 library service, transport
 * commands from a media2 controller, the home-screen widget, AudioService's notification, media
 * buttons, audio focus, the noisy-audio broadcast, and the service being torn down and set up
 * again. Each test after start queues two WAV files, built here, through the file channel's play
 * job. Each WAV carries an id3 chunk, so title, artist and art come from tags. The at and shows
 * helpers poll until the player or the notification reaches the expected state.
 */
package me.tortalor.capricciolib.audio

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import androidx.media2.common.SessionPlayer
import androidx.media2.session.MediaBrowser
import androidx.media2.session.MediaController
import androidx.media2.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.un4seen.bass.BASS
import com.un4seen.bass.BassProbe
import me.tortalor.capricciolib.audio.AudioSyncUtil.PlaybackState
import me.tortalor.capricciopro.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.StartSession
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * The player's Android entry points after a first start: the media2 library service as a
 * controller uses it, the home-screen widget and the notification service, driven on a queue of
 * two tagged files played through the file channel.
 */
@RunWith(RobolectricTestRunner::class)
class SessionWidgetServiceTest {
    private val session = StartSession(print = false, settleMs = 200)
    /**
     * A getter, so each use reads the application Robolectric currently provides.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * start must run before queueTwo; the widget test calls it only after the widget button has
     * already started the app.
     */
    private fun start() {
        session.start()
        session.run("call activity initializeFinal {}")
    }

    @After
    fun tearDown() {
        runCatching {
            // Playback is stopped before the controller is torn down, and runCatching keeps any
            // error here from hiding the test's result.
            AudioPlayer.stop(true)
            session.controller.pause().stop().destroy()
        }
    }

    private fun <T> await(future: ListenableFuture<T>): T {
        session.settle()
        return future.get(5, TimeUnit.SECONDS)
    }

    private fun browser(callback: MediaBrowser.BrowserCallback? = null): MediaBrowser {
        // The service is created before the browser connects to it, as in SessionBrowseTest.
        Robolectric.buildService(AudioMediaLibraryService::class.java).create()
        val builder = MediaBrowser.Builder(app)
            .setSessionToken(SessionToken(app, ComponentName(app, AudioMediaLibraryService::class.java)))
        // The executor runs each callback on the thread that delivers it, so the test's lists are
        // filled straight away.
        if (callback != null) builder.setControllerCallback({ it.run() }, callback)
        return builder.build()
    }

    /** A 10 s 8 kHz mono WAV of silence with an "id3 " chunk: title, artist and, given [art], a PNG picture. */
    private fun wav(name: String, title: String, artist: String, art: Boolean = false): String {
        // An ID3v2.3 frame: a 4-byte id, a 4-byte big-endian body size (ByteBuffer's default
        // order), two flag bytes, then the body.
        fun frame(id: String, body: ByteArray) = id.toByteArray() + ByteBuffer.allocate(4).putInt(body.size).array() + byteArrayOf(0, 0) + body
        var frames = frame("TIT2", byteArrayOf(3) + title.toByteArray()) + frame("TPE1", byteArrayOf(3) + artist.toByteArray())
        if (art) {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            // Each pixel's colour is computed from its coordinates, so neighbouring pixels differ.
            for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, (x * 7919 + y * 104729) * 2654435761L.toInt())
            val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
            // The APIC body is an encoding byte, then the null-terminated MIME type, picture type
            // 3 (front cover in ID3), an empty null-terminated description and the PNG bytes.
            frames += frame("APIC", byteArrayOf(0) + "image/png".toByteArray() + byteArrayOf(0, 3, 0) + png)
        }
        val size = frames.size
        // The tag size is written as four 7-bit bytes; for example, 300 frame bytes give 0, 0, 2,
        // 44.
        val id3 = "ID3".toByteArray() + byteArrayOf(3, 0, 0, (size shr 21 and 0x7f).toByte(), (size shr 14 and 0x7f).toByte(),
            (size shr 7 and 0x7f).toByte(), (size and 0x7f).toByte()) + frames
        // RIFF chunks must start at even offsets, so one zero byte is added when the tag's length
        // is odd. The chunk header at 346 still records the unpadded size.
        val id3Chunk = id3 + ByteArray(id3.size and 1)
        // 8000 samples/s × 10 s × 2 bytes per 16-bit sample gives 160000 bytes of silence.
        val data = 8000 * 10 * 2
        val header = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file length minus 8: "WAVE" (4 bytes), the fmt chunk (24), the id3
        // header (8) plus the padded tag, and the data header (8) plus the data. The fmt chunk is
        // PCM, one channel, 8000 Hz, 16000 bytes/s, block align 2, 16 bits.
        header.put("RIFF".toByteArray()).putInt(28 + 8 + id3Chunk.size + 8 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        val chunk = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("id3 ".toByteArray()).putInt(id3.size).array()
        val dataHeader = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("data".toByteArray()).putInt(data).array()
        val file = File(app.filesDir, name).also { it.writeBytes(header.array() + chunk + id3Chunk + dataHeader + ByteArray(data)) }
        // Returns the JSON entry for one local file, in the form the file channel's directory-item
        // job takes.
        return """{"source":"local","path":"${file.absolutePath}","name":"$name","isDirectory":false}"""
    }

    /** Queues Alpha (with art) and Bravo through the file channel's play job; Alpha is loaded, paused. */
    private fun queueTwo() {
        // isAppend false replaces the whole queue with Alpha and Bravo.
        session.run("""call file startPlayOrAppendDirectoryItemsJob {"list":[${wav("a.wav", "Alpha", "Ann", art = true)},${wav("b.wav", "Bravo", "Bob")}],"isAppend":false}""")
        assertTrue(at(0, "Alpha"))
    }

    private fun at(index: Int, title: String) = session.waitFor(3000) {
        // Waits up to 3 s for the given index, a loaded duration and the expected title in the
        // notification data, all at once.
        AudioPlayer.playlist.currentIndex == index && AudioPlayer.getDuration() > 0 && AudioPlayer.getNotificationData(true)?.title == title
    }

    private fun MediaItem?.title() = this?.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)

    @Test
    fun browsingStartsAtTheRootAndItsLibraryNode() {
        start()
        val browser = browser()
        assertEquals("/", await(browser.getLibraryRoot(null)).mediaItem.mediaId)
        assertEquals(listOf("/library", "/storages"),
            await(browser.getChildren("/", 0, 100, null)).mediaItems.map { it.mediaId })
        assertEquals(listOf("/libraryAlbums", "/libraryArtists", "/libraryGenres", "/librarySongs", "/userPlaylists", "/urlStreamingList"),
            await(browser.getChildren("/library", 0, 100, null)).mediaItems.map { it.mediaId })
    }

    @Test
    fun controllerTransportCommandsAndWhatItReadsBack() {
        start()
        queueTwo()
        val states = mutableListOf<Int>()
        val items = mutableListOf<String?>()
        val controller = browser(object : MediaBrowser.BrowserCallback() {
            override fun onPlayerStateChanged(controller: MediaController, state: Int) { states.add(state) }
            override fun onCurrentMediaItemChanged(controller: MediaController, item: MediaItem?) { items.add(item.title()) }
        })
        // media2 result codes below zero are errors, so any code of zero or above passes.
        assertTrue(await(controller.prepare()).resultCode >= 0)
        assertEquals(SessionPlayer.PLAYER_STATE_PAUSED, controller.playerState)
        // A duration of 10000 ms matches the 10 s WAV.
        assertEquals(listOf(0, "Alpha", 10000L), listOf(controller.currentMediaItemIndex, controller.currentMediaItem.title(), controller.duration))

        await(controller.play())
        assertEquals(SessionPlayer.PLAYER_STATE_PLAYING, controller.playerState)
        await(controller.seekTo(5000))
        // The range allows for the time the track plays on after the seek.
        assertTrue(controller.currentPosition in 5000L..7000L)
        await(controller.setPlaybackSpeed(1.5f))
        assertEquals(1.5f, controller.playbackSpeed)
        await(controller.pause())
        assertEquals(SessionPlayer.PLAYER_STATE_PAUSED, controller.playerState)
        // The callback must have seen playing at some point and must have seen paused last.
        assertTrue(session.waitFor(1000) { SessionPlayer.PLAYER_STATE_PLAYING in states && states.last() == SessionPlayer.PLAYER_STATE_PAUSED })

        // Past 5 s "previous" restarts the track; before, it goes to the previous one.
        await(controller.skipToPreviousPlaylistItem())
        // After seeking to 5 s, previous stays on Alpha and restarts it from the beginning.
        assertTrue(session.waitFor(3000) { controller.currentMediaItemIndex == 0 && controller.currentPosition < 1000 })
        await(controller.skipToNextPlaylistItem())
        assertTrue(session.waitFor(3000) { controller.currentMediaItemIndex == 1 && controller.currentMediaItem.title() == "Bravo" })
        // Just after Bravo starts, previous goes back to Alpha rather than restarting Bravo.
        await(controller.skipToPreviousPlaylistItem())
        assertTrue(session.waitFor(3000) { controller.currentMediaItemIndex == 0 && controller.currentMediaItem.title() == "Alpha" })
        await(controller.skipToPlaylistItem(1))
        // Jumping to an item starts it from the beginning.
        assertTrue(session.waitFor(3000) { controller.currentMediaItemIndex == 1 && controller.currentPosition < 1000 })
        assertTrue(session.waitFor(1000) { items.lastOrNull() == "Bravo" && "Alpha" in items })
    }

    @Test
    fun widgetDrawsTrackAndStateFollowsThemWithItsSavedColoursAndItsButtonsPlayFromACold() {
        // Placed while the app is not running; its play/pause button starts the app and plays.
        session.grantAll()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // With this set, getViewFor shows the views the widget's latest update drew, rather than
        // older ones.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val id = widgets.createWidget(AudioWidgetProvider::class.java, R.layout.playback_control_appwidget)
        // For white at 50, coloured() below expects a container background of argb(127, 250, 250,
        // 250) and black title text.
        AudioWidgetProvider.saveConfig(id, AudioWidgetProvider.WidgetUpdater.AudioWidgetConfig("white", 50))
        fun button(action: String) {
            AudioWidgetProvider().onReceive(app, Intent(app, AudioWidgetProvider::class.java).setAction(action))
            session.settle()
        }
        // Pressed before start(), so this button has to start the app and begin playback by
        // itself.
        button(AudioWidgetProvider.getPlayPauseAction())
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)
        fun view() = widgets.getViewFor(id)
        fun text(viewId: Int) = view().findViewById<TextView>(viewId)!!.text.toString()
        fun image(viewId: Int) = shadowOf(view().findViewById<ImageView>(viewId)!!.drawable).createdFromResId
        fun coloured() = (view().findViewById<LinearLayout>(R.id.playbackControlWidgetContainer)!!.background as ColorDrawable).color ==
            Color.argb(127, 250, 250, 250) && view().findViewById<TextView>(R.id.playbackControlWidgetTitle)!!.currentTextColor == Color.BLACK
        assertTrue(session.waitFor(3000) { text(R.id.playbackControlWidgetTitle) == "Fly High" })
        assertEquals(R.drawable.ic_playback_pause, image(R.id.playbackControlWidgetPlayPauseButton))
        assertTrue(coloured())

        start()
        AudioPlayer.pause(true)
        queueTwo()
        // Redraws the widget for the queue that was just replaced.
        AudioWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
        assertEquals("Alpha", text(R.id.playbackControlWidgetTitle))
        assertTrue(text(R.id.playbackControlWidgetSubtitle).startsWith("Ann"))
        // Alpha's 64-pixel art is shown at a width of 400 pixels.
        assertEquals(400, ((view().findViewById<ImageView>(R.id.playbackControlWidgetAlbumArt)!!.drawable) as BitmapDrawable).bitmap.width)
        // The button shows play because the player was paused before the queue was loaded.
        assertEquals(R.drawable.ic_playback_play, image(R.id.playbackControlWidgetPlayPauseButton))
        assertTrue(coloured())

        // Resized past 240 dp of height: the three-row layout, drawn again.
        val options = Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300) }
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options)
        // Handed to onReceive with the new options, as the system broadcasts them after a resize.
        AudioWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
        assertEquals(LinearLayout.VERTICAL, (view() as LinearLayout).orientation)
        assertEquals("Alpha", text(R.id.playbackControlWidgetTitle))

        button(AudioWidgetProvider.getNextAction())
        assertTrue(at(1, "Bravo"))
        assertTrue(session.waitFor(3000) { text(R.id.playbackControlWidgetTitle) == "Bravo" })
        // Bravo has no APIC frame, so the default album-art drawable is shown.
        assertEquals(R.drawable.albumart_default_rectangle, image(R.id.playbackControlWidgetAlbumArt))
        button(AudioWidgetProvider.getPrevAction())
        assertTrue(at(0, "Alpha"))
        // Pressing play here resumes the loaded queue rather than starting anything new.
        button(AudioWidgetProvider.getPlayPauseAction())
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)
        assertTrue(session.waitFor(3000) { text(R.id.playbackControlWidgetTitle) == "Alpha" && image(R.id.playbackControlWidgetPlayPauseButton) == R.drawable.ic_playback_pause })
        assertTrue(coloured())
    }

    /** The AudioService the program started and bound, as a client binding it gets it. */
    private fun audioService(): AudioService {
        // Filled in by the connection callback, which runs during the settle below; the !! throws
        // if no connection arrives.
        var service: AudioService? = null
        app.bindService(Intent(app, AudioService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { service = (binder as ServiceBinder).getService() }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        session.settle()
        return service!!
    }

    /** As the system does with a media button key: the key goes to the app's active media session. */
    private fun mediaButton(service: AudioService, keyCode: Int) {
        // Reads the service's private media session by reflection.
        val compat = AudioService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service) as MediaSessionCompat
        // Calls the framework session's hidden dispatchMediaButton with a system caller's info, so
        // the key follows the path a system key press takes.
        MediaSession::class.java.getDeclaredMethod("dispatchMediaButton", RemoteUserInfo::class.java, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(compat.mediaSession, RemoteUserInfo("com.android.systemui", 1, 1000),
                Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)))
        // Moves the main looper's clock on by one second, so work the key handling posted with a
        // delay gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        session.settle()
    }

    @Test
    fun notificationShowsTrackAndStateItsButtonsAndMediaButtonsPlayAndFocusAndUnpluggingAct() {
        start()
        queueTwo()
        val service = audioService()
        AudioPlayer.play(true)
        session.settle()
        // Reads the notification the service posts under this fixed id.
        fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(44992930)
        fun shows(title: String, action: String) = session.waitFor(3000) {
            // Actions 0, 1 and 2 are previous, play/pause and next, as the sends below use them;
            // the middle action's title is Play or Pause.
            notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString() == title && notification().actions[1].title.toString() == action
        }
        assertTrue(shows("Alpha", "Pause"))
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Ann"))

        // The notification's buttons.
        notification().actions[1].actionIntent.send()
        session.settle()
        assertEquals(PlaybackState.Paused, AudioPlayer.playbackState)
        assertTrue(shows("Alpha", "Play"))
        // Pausing fades out, so the stream stays active for a short while after the state changes
        // to Paused.
        assertTrue(session.waitFor(2000) { !AudioPlayer.isStreamActive() })
        notification().actions[2].actionIntent.send()
        assertTrue(at(1, "Bravo"))
        // Next while paused loads Bravo but leaves playback paused.
        assertTrue(shows("Bravo", "Play"))
        notification().actions[0].actionIntent.send()
        assertTrue(at(0, "Alpha"))

        // Media buttons (a headset, a car).
        mediaButton(service, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)
        mediaButton(service, KeyEvent.KEYCODE_MEDIA_NEXT)
        assertTrue(at(1, "Bravo"))
        mediaButton(service, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertTrue(at(0, "Alpha"))
        AudioPlayer.play(true)
        session.settle()
        mediaButton(service, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(PlaybackState.Paused, AudioPlayer.playbackState)
        // Once the pause has faded out, playing again.
        assertTrue(session.waitFor(2000) { !AudioPlayer.isStreamActive() })
        AudioPlayer.play(true)
        session.settle()

        // Audio focus: a loss that allows ducking lowers the volume, a transient loss pauses; its return undoes either.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        val mixer = BassProbe.mixer()
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // While ducked, the mixer's volume must settle within 0.01 of 0.25.
        assertTrue(session.waitFor(2000) { Math.abs(BassProbe.attr(mixer, BASS.BASS_ATTRIB_VOL) - 0.25f) < 0.01f })
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(session.waitFor(2000) { Math.abs(BassProbe.attr(mixer, BASS.BASS_ATTRIB_VOL) - 1f) < 0.01f })
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // A transient loss pauses at once, with no wait, unlike ducking.
        assertEquals(PlaybackState.Paused, AudioPlayer.playbackState)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // Getting focus back resumes playback.
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)

        // Headphones unplugged.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        session.settle()
        assertEquals(PlaybackState.Paused, AudioPlayer.playbackState)
    }

    @Test
    fun aServiceTornDownAndInitializedAgainShowsTheDefaultNotificationWithNoReceiverLeft() {
        start()
        val service = audioService()
        // Counts ButtonReceiver registrations on the application.
        fun buttonReceivers() = shadowOf(app).registeredReceivers.count { it.broadcastReceiver is ButtonReceiver }
        assertEquals(1, buttonReceivers())
        service.tearDown()
        // tearDown unregisters the receiver.
        assertEquals(0, buttonReceivers())
        // initialize registers the receiver again and posts the default notification under the
        // same id.
        service.initialize()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(44992930)
        // With nothing queued, the notification shows its default title.
        assertEquals("Capriccio", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Exactly one receiver after the new initialize, not one from each setup.
        assertEquals(1, buttonReceivers())
    }
}
