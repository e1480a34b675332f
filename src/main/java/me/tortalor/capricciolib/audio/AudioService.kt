/*
 * Runs the player's background side: a bound service that, once initialized, mirrors the player
 * engine into a media notification, a media session and audio focus. initialize() registers the
 * receivers, the settings observer, the notification channel and builder, the session and a player
 * listener. Player events then reach updateNotificationData, which runs showNotification, which
 * calls updatePlaybackState to rebuild the buttons, switch foreground mode and publish the session
 * state. Focus changes go through focusListener to onAudioFocusChanged, and pausedByFocusLoss
 * remembers that a pause came from a transient loss. initialize guards itself with initialized,
 * and tearDown resets that flag so a later initialize registers everything again.
 */
package me.tortalor.capricciolib.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.media.MediaMetadata
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle

import java.nio.ByteBuffer

import me.tortalor.capriccio.MainActivity
import me.tortalor.capricciolib.audio.AudioPlayer as PlayerEngine
import me.tortalor.capricciolib.audio.AudioPlayer.NotificationData as TrackInfo
import me.tortalor.capricciolib.audio.AudioSyncUtil.PlaybackState as PlayerState
import me.tortalor.capricciopro.R

class AudioService : Service() {
    /**
     * Set near the end of initialize and cleared in tearDown; while false, updateNotificationData
     * drops every request.
     */
    private var initialized: Boolean = false
    /**
     * Created in onCreate; while it is still null, an async updateNotificationData posts nothing.
     */
    private var handler: Handler? = null
    private var audioManager: AudioManager? = null
    private var mediaSession: MediaSessionCompat? = null
    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var contentIntent: PendingIntent? = null
    private var notification: Notification? = null
    private var playbackState: PlaybackStateCompat.Builder? = null
    /**
     * Holds an AudioFocusRequest only on API 26 and above, and only after a request was granted;
     * abandonAudioFocus casts it back and clears it.
     */
    private var focusRequest: Any? = null
    /**
     * True after a transient loss paused playback. While set, requestAudioFocus and
     * abandonAudioFocus return early and a later gain resumes play; it is cleared by that resume
     * or by clearFocusPause.
     */
    private var pausedByFocusLoss: Boolean = false
    /**
     * Every bind gets the same binder, through which the companion's connection calls initialize.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }
    override fun onCreate() {
        super.onCreate()
        // A no-argument Handler binds to the looper of the calling thread, which for onCreate is
        // the main thread, so async notification updates run there.
        handler = Handler()
    }

    /**
     * The engine state is read once before acting. Example: a transient loss while Playing sets
     * the flag and pauses; a later gain sees Paused plus the flag, calls play(false) and clears
     * it. After a manual pause the flag stays false, so a gain does not resume.
     */
    private fun onAudioFocusChanged(focusChange: Int) {
        val state: PlayerState = PlayerEngine.playbackState
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (state === PlayerState.Playing) {
                    PlayerEngine.restoreVolume()
                } else if (state === PlayerState.Paused && pausedByFocusLoss) {
                    PlayerEngine.play(false)
                    pausedByFocusLoss = false
                }
            }
            // A permanent loss leaves pausedByFocusLoss untouched, so a later gain does not
            // restart playback on its own.
            AudioManager.AUDIOFOCUS_LOSS -> {
                abandonAudioFocus()
                PlayerEngine.pause(true)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (state === PlayerState.Playing) {
                pausedByFocusLoss = true
                PlayerEngine.pause(true)
            }
            // Ducking happens only while playing; the GAIN branch undoes it with restoreVolume
            // when still playing.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (state === PlayerState.Playing) PlayerEngine.duckVolume()
        }
    }

    /**
     * Returns quietly until initialize has made the builder. Text and large icon must be set
     * before updatePlaybackState, because that call builds and posts the notification. Any
     * exception is logged and swallowed, so a bad track never escapes to the caller.
     */
    private fun showNotification(data: TrackInfo) {
        try {
            val builder: NotificationCompat.Builder = notificationBuilder ?: return
            builder.setContentTitle(data.showingTitle)
            builder.setContentText(data.showingSubtitle)
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            builder.setWhen(0)
            // updatePlaybackState overrides this, making the notification ongoing only while
            // playing.
            builder.setOngoing(false)
            var art: Bitmap? = null
            try {
                val buffer: ByteBuffer? = data.albumArt
                if (buffer != null) {
                    // array() decodes the whole backing array, ignoring the buffer's position and
                    // limit; a buffer without an accessible array throws, and the catch below
                    // absorbs it.
                    val bytes: ByteArray = buffer.array()

                    art = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (art != null) {
                        // extractThumbnail scales, then center-crops: a 1200x800 image becomes
                        // 600x400, then the middle 400x400.
                        art =
                            ThumbnailUtils.extractThumbnail(art, 400, 400)
                    }
                }
            } catch (ex: java.lang.Exception) {
                // a failed thumbnail keeps the full decoded bitmap
                ex.printStackTrace()
            }
            // The builder is reused across calls, so the explicit null in the else branch clears
            // an icon left over from an earlier track.
            if (PlayerEngine.settings.showAlbumArtInNotification) {
                builder.setLargeIcon(art)
            } else {
                builder.setLargeIcon(null as Bitmap?)
            }
            // Builds, posts and switches foreground mode using the text and icon just set.
            updatePlaybackState(data.state, data.playbackPosition, data.playbackSpeed)
            // Empty strings are left out rather than stored; the length in seconds becomes
            // milliseconds, e.g. 245.5 gives 245500, and a zero or negative length adds no
            // duration.
            if (mediaSession != null) {
                val meta: MediaMetadataCompat.Builder = MediaMetadataCompat.Builder()
                if (data.showingTitle != "") meta.putString(MediaMetadata.METADATA_KEY_TITLE, data.showingTitle)
                if (data.artist != "") meta.putString(MediaMetadata.METADATA_KEY_ARTIST, data.artist)
                if (data.albumTitle != "") meta.putString(MediaMetadata.METADATA_KEY_ALBUM, data.albumTitle)
                if (data.playbackLength > 0) {
                    val duration: Long = (data.playbackLength * 1000).toLong()
                    meta.putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                }
                // The same setting that gates the notification icon gates the session artwork.
                if (art != null && PlayerEngine.settings.showAlbumArtInNotification) meta.putBitmap(
                    MediaMetadata.METADATA_KEY_ART,
                    art
                )
                mediaSession?.setMetadata(meta.build())
            }

            // send metadata changed broadcast
            val metadata_changed_intent: Intent = Intent("com.android.music.metachanged")
            // Extras are added only for non-empty values, so receivers see missing keys instead of
            // empty strings; the broadcast itself goes out on every call.
            if (data.showingTitle != "") metadata_changed_intent.putExtra("track", data.showingTitle)
            if (data.artist != "") metadata_changed_intent.putExtra("artist", data.artist)
            if (data.albumTitle != "") metadata_changed_intent.putExtra("album", data.albumTitle)
            sendBroadcast(metadata_changed_intent)
        } catch(ex: Exception) {
            Log.e("AudioService", "showNotification: exception")
            ex.printStackTrace()
        }
    }
    /**
     * FLAG_IMMUTABLE exists from API 23; API 31 and above reject PendingIntents that state neither
     * mutability flag.
     */
    private fun getPendingIntentFlags(): Int {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
    }
    fun initialize() {
        if (initialized) return
        applicationContext.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true, settingsObserver)
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val intent: Intent = Intent(this, MainActivity::class.java)
        // These flags bring an existing activity to the front instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

        contentIntent = PendingIntent.getActivity(this, 0, intent, getPendingIntentFlags())

        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelId)
        builder.setSmallIcon(R.drawable.statusbar_icon_logo)
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        builder.setContentIntent(contentIntent)
        notificationBuilder = builder

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from API 26; creating one with an id that already exists does not change
        // its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel: NotificationChannel =
                NotificationChannel(channelId, "Notification Player", NotificationManager.IMPORTANCE_LOW)
            channel.enableLights(false)
            channel.enableVibration(false)
            channel.setSound(null, null)
            channel.setShowBadge(false)
            notificationManager?.createNotificationChannel(channel)
        }

        // Paired with unregisterReceiver in tearDown; registering the same receivers twice is
        // prevented by the initialized guard.
        registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))

        // updatePlaybackState passes this session's token to the MediaStyle, so the session must
        // exist before the first notification is built.
        mediaSession = MediaSessionCompat(applicationContext, "AudioService")

        mediaSession?.setCallback(MediaSessionCallback(), null)
        mediaSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mediaSession?.isActive = true

        val filter: IntentFilter = IntentFilter()
        // Each action embeds NOTIFICATION_ID and must match, character for character, the Intents
        // built in updatePlaybackState, or button taps never arrive.
        filter.addAction("me.tortalor.capriccio.audio.AudioService.n${NOTIFICATION_ID}.notificationPrevButtonAction")
        filter.addAction("me.tortalor.capriccio.audio.AudioService.n${NOTIFICATION_ID}.notificationNextButtonAction")
        filter.addAction("me.tortalor.capriccio.audio.AudioService.n${NOTIFICATION_ID}.notificationPlayPauseButtonAction")
        registerReceiver(buttonReceiver, filter)

        // Kept and reused: the actions are fixed here, and each updatePlaybackState only changes
        // state, position and speed.
        playbackState = PlaybackStateCompat.Builder()
        playbackState?.setActions(
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_REWIND or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_FAST_FORWARD or
            PlaybackStateCompat.ACTION_SEEK_TO or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
        // Published right away as a Stopped track, so a notification is posted without going to
        // the foreground.
        val song: TrackInfo = TrackInfo(
            "Capriccio", "Ultimate Music Station", "", "", "",
            null, PlayerState.Stopped, 0.0, 0.0, 1.0
        )
        // Must be set before the call below, which would otherwise return without doing anything.
        initialized = true
        updateNotificationData(false, song)
        // The key matches removeListener in tearDown.
        PlayerEngine.addListener("AudioService", playerListener)
        // Covers playback that was already running before the service connected, since no state
        // change would trigger the listener.
        if (PlayerEngine.playbackState === PlayerState.Playing) requestAudioFocus()
    }

    /**
     * Drops the remembered transient pause, so the next gain will not resume playback and focus
     * can be requested and abandoned again.
     */
    fun clearFocusPause() {
        pausedByFocusLoss = false
    }
    /**
     * Undoes initialize. The session is marked stopped before release, session errors are ignored,
     * and stopForeground(true) also removes the notification.
     */
    fun tearDown() {
        PlayerEngine.removeListener("AudioService")
        applicationContext.contentResolver.unregisterContentObserver(settingsObserver)
        unregisterReceiver(noisyReceiver)
        unregisterReceiver(buttonReceiver)
        try {
            val playback: PlaybackStateCompat.Builder = PlaybackStateCompat.Builder()
            playback.setActions(PlaybackStateCompat.ACTION_STOP)
            playback.setState(PlaybackStateCompat.STATE_STOPPED, 0, 0F)
            mediaSession?.setPlaybackState(playback.build())
            mediaSession?.isActive = false
            mediaSession?.release()
        } catch (ex: Exception) {

        }
        stopForeground(true)
        initialized = false
    }

    /**
     * Returns the music stream level as a 0 to 1 fraction, e.g. 7 of 15 gives about 0.467, or null
     * without a manager or on any error.
     */
    fun getVolumeFraction(): Double? {
        val manager = audioManager ?: return null
        try {
            val max_volume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
            return volume.toDouble() / max_volume
        } catch (ex: Throwable) {
            return null
        }
    }

    /**
     * Skipped while pausedByFocusLoss is set: the Paused event that follows a transient pause
     * would otherwise drop focus, and the gain that resumes playback would never arrive.
     */
    fun abandonAudioFocus() {
        if (pausedByFocusLoss) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only a granted request is stored, so nothing stored means there is nothing to
            // abandon.
            if (focusRequest == null) return
            audioManager?.abandonAudioFocusRequest(focusRequest as AudioFocusRequest)
            focusRequest = null
        } else {
            // Before API 26, focus is abandoned by listener identity, so it must be the same
            // focusListener passed to requestAudioFocus.
            audioManager?.abandonAudioFocus(focusListener)
        }
    }
    /**
     * True only on an immediate grant. A remembered transient pause returns false without asking,
     * and a missing manager or a refusal is logged, with a null state printed as null.
     */
    fun requestAudioFocus(): Boolean {
        var focusState: Int?
        if (pausedByFocusLoss) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes: AudioAttributes = AudioAttributes.Builder().setContentType(
                AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            // A fresh request is built each time; the stored one is replaced only if this one is
            // granted.
            val focusRequest_: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(focusListener)
                .build()
            focusState = audioManager?.requestAudioFocus(focusRequest_)
            if (focusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                focusRequest = focusRequest_
                return true
            }
        } else {
            focusState = audioManager?.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            if (focusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return true
        }
        Log.e("AudioService", String.format("requestAudioFocus: error - %d", focusState))
        return false
    }

    fun decreaseVolume(): Double? {
        val manager = audioManager ?: return null
        try {
            val max_volume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // The step grows with the stream's range, using integer division: max 15 gives 1, max
            // 25 gives 2, max 150 gives 7; the result is clamped at 0 and read back as a fraction.
            var new_volume = volume - (1 + max_volume / 25)
            if (new_volume < 0)
                new_volume = 0
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, new_volume, 0)
            return getVolumeFraction()
        } catch (ex: Throwable) {
            return null
        }
    }
    fun increaseVolume(): Double? {
        val manager = audioManager ?: return null
        try {
            val max_volume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Same step as decreaseVolume, clamped at the stream maximum.
            var new_volume = volume + (1 + max_volume / 25)
            if (new_volume > max_volume)
                new_volume = max_volume
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, new_volume, 0)
            return getVolumeFraction()
        } catch (ex: Throwable) {
            return null
        }
    }

    /**
     * The data is captured in the Runnable; async posts it to the main-looper handler, otherwise
     * it runs on the caller's thread.
     */
    fun updateNotificationData(async: Boolean, data: TrackInfo) {
        if (!initialized)
            return
        val runnable: Runnable = Runnable { showNotification(data) }
        if (async) {
            handler?.post(runnable)
        } else
            runnable.run()
    }

    fun updatePlaybackState(state: PlayerState, position: Double, speed: Double) {
        try {
            val builder: NotificationCompat.Builder = notificationBuilder ?: return
            // All three use request code 0 and differ only by action, which keeps
            // FLAG_UPDATE_CURRENT from merging them into one PendingIntent.
            val playPauseIntent: PendingIntent =
                PendingIntent.getBroadcast(this, 0, Intent("me.tortalor.capriccio.audio.AudioService.n$NOTIFICATION_ID.notificationPlayPauseButtonAction"),
                    getPendingIntentFlags())
            val prevIntent: PendingIntent =
                PendingIntent.getBroadcast(this, 0, Intent("me.tortalor.capriccio.audio.AudioService.n$NOTIFICATION_ID.notificationPrevButtonAction"),
                    getPendingIntentFlags())
            val nextIntent: PendingIntent =
                PendingIntent.getBroadcast(this, 0, Intent("me.tortalor.capriccio.audio.AudioService.n$NOTIFICATION_ID.notificationNextButtonAction"),
                    getPendingIntentFlags())
            // The reused builder keeps earlier actions, so without clearing them the buttons would
            // pile up with every update.
            builder.mActions.clear()
            builder.addAction(
                NotificationCompat.Action(
                    R.drawable.noti_button_prev,
                    "Previous",
                    prevIntent
                )
            )
            if (state === PlayerState.Playing) {
                builder.addAction(
                    NotificationCompat.Action(
                        R.drawable.noti_button_pause,
                        "Pause",
                        playPauseIntent
                    )
                )
            } else {
                builder.addAction(
                    NotificationCompat.Action(
                        R.drawable.noti_button_play,
                        "Play",
                        playPauseIntent
                    )
                )
            }
            builder.addAction(NotificationCompat.Action(R.drawable.noti_button_next, "Next", nextIntent))
            val mediaStyle: MediaStyle = MediaStyle()
            // Indices follow insertion order: previous, play or pause, next.
            mediaStyle.setShowActionsInCompactView(0, 1, 2)
            mediaStyle.setMediaSession(mediaSession?.sessionToken)
            builder.setStyle(mediaStyle)
            builder.setOngoing(state === PlayerState.Playing)
            notification = builder.build()
            // Foreground only while playing; stopForeground(false) keeps the notification, and
            // notify below posts the new build in both cases.
            if (state == PlayerState.Playing) {
                startForeground(NOTIFICATION_ID, notification)
            } else
                stopForeground(false)
            notificationManager?.notify(NOTIFICATION_ID, notification)
            // Session state is published only once initialize has created both the state builder
            // and the session.
            if (playbackState == null) return
            if (mediaSession == null) return
            // Seconds become milliseconds, e.g. 12.345 gives 12345; any state other than Playing
            // or Stopped is reported as paused.
            val position_ms: Long = (1000 * position).toLong()
            var playback_state_const: Int
            playback_state_const = if (state === PlayerState.Playing)
                PlaybackStateCompat.STATE_PLAYING
            else if (state === PlayerState.Stopped)
                PlaybackStateCompat.STATE_STOPPED
            else
                PlaybackStateCompat.STATE_PAUSED
            playbackState?.setState(
                playback_state_const,
                position_ms,
                speed.toFloat()
            )
            mediaSession?.setPlaybackState(playbackState?.build())
            mediaSession?.isActive = true
        } catch(ex: Exception) {
            Log.e("AudioService", "updatePlaybackState: exception")
            ex.printStackTrace()
        }
    }

    companion object {
        const val NONE: Int = 0

        /**
         * Binds the service, creating it if needed; once bound it is initialized. Called where
         * the player starts (MainApplication.initialize). Binding alone keeps it alive, and
         * updatePlaybackState moves it to the foreground while playing.
         */
        fun start(context: Context) {
            context.bindService(Intent(context, AudioService::class.java), connection, Context.BIND_AUTO_CREATE)
        }

        /**
         * One shared connection serves every start call; initialize runs on each connect, and its
         * initialized guard makes repeats do nothing. A binder of another type is ignored.
         */
        private val connection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                (service as? ServiceBinder)?.getService()?.initialize()
            }

            // A disconnect leaves the service's state as it is.
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
    }

    /**
     * The player's state and track changes, delivered on the main thread, refresh the
     * notification and the session. Playing takes audio focus; pausing or stopping gives it back.
     */
    private val playerListener: PlayerEngine.PlayerListener = object : PlayerEngine.PlayerListener {
        override fun onPlaybackState(playbackState: PlayerState) {
            // Focus is handled before the notification refresh; a null from getNotificationData
            // skips the refresh.
            if (playbackState === PlayerState.Playing) requestAudioFocus() else abandonAudioFocus()
            PlayerEngine.getNotificationData(true)?.let { updateNotificationData(false, it) }
        }

        override fun onMetadataChanged() {
            PlayerEngine.getNotificationData(true)?.let { updateNotificationData(false, it) }
        }
    }
    private val binder: ServiceBinder = ServiceBinder(this)

    /**
     * Used both as the notification and foreground id and inside the button action strings.
     */
    private val NOTIFICATION_ID: Int = 44992930
    private val channelId: String = "capriccio_notification_player"

    /**
     * Registered in initialize on Settings.System with descendants included, and unregistered in
     * tearDown.
     */
    private val settingsObserver: VolumeObserver = VolumeObserver(Handler())
    /**
     * Registered for ACTION_AUDIO_BECOMING_NOISY in initialize.
     */
    private val noisyReceiver: NoisyReceiver = NoisyReceiver(this)
    /**
     * One instance serves every request, so the identity-based abandon before API 26 matches the
     * listener that was registered.
     */
    private val focusListener: OnAudioFocusChangeListener =
        OnAudioFocusChangeListener { focusChange -> onAudioFocusChanged(focusChange) }
    /**
     * Receives the three notification button actions registered in initialize.
     */
    private var buttonReceiver: BroadcastReceiver = ButtonReceiver()
}
