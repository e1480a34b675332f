package me.tortalor.capricciolib.audio

import androidx.media2.session.MediaLibraryService
import androidx.media2.session.MediaSession
import app.media.session.AudioMediaLibrarySessionCallback
import java.util.concurrent.Executors

/**
 * The media2 library service that controllers connect to (AudioPlayer.connectMediaSession,
 * Android Auto, headsets). Its one session drives AudioSessionPlayer and answers browse and
 * play requests through AudioMediaLibrarySessionCallback, whose work runs on a background
 * thread because it queries the library database and lists folders.
 */
class AudioMediaLibraryService : MediaLibraryService() {
    private var session: MediaLibrarySession? = null

    override fun onCreate() {
        super.onCreate()
        AudioSessionPlayer.initialize()
        session = MediaLibrarySession.Builder(
            this,
            AudioSessionPlayer,
            Executors.newSingleThreadExecutor(),
            AudioMediaLibrarySessionCallback()
        ).setId(TAG).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        return session
    }

    override fun onDestroy() {
        session?.close()
        session = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AudioMediaLibraryService"
    }
}
