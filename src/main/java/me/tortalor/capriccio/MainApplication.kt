/*
 * Sets up the app's storage folders and settings when the process starts, then, when initialize is
 * called, checks permissions and brings up the caches, the audio player and the library. onCreate
 * must run first: it fixes libraryFolder and cacheFolder and loads settings, which initialize
 * later copies into a PlaybackController before handing it to AudioPlayer and restoring the saved
 * queue and position. Listeners attached in initialize write player changes back to
 * SettingsManager and to JSON files in libraryFolder, while settingChangeListener pushes later
 * setting edits into the player and storage managers. State changes and incoming links reach
 * registered StateCallbacks through a main-thread handler, and Uris that arrive before
 * initialization are held until it finishes.
 */
package me.tortalor.capriccio

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.documentfile.provider.DocumentFile
import app.errors.I18nManager
import app.errors.JsonStore
import app.errors.ValueConverter
import customeffect.CustomEffectManager
import file.AssetFileSource
import file.FileUtil
import file.FileUtil.NameSortMode
import file.MediaStoreFile
import file.StorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import library.LibraryManager
import me.tortalor.capricciolib.audio.AudioEffect
import me.tortalor.capricciolib.audio.AudioPlayer
import me.tortalor.capricciolib.audio.AudioPlaylist
import me.tortalor.capricciolib.audio.AudioPlaylistItem
import me.tortalor.capricciolib.audio.AudioSyncUtil.AudioDriver
import me.tortalor.capricciolib.audio.AudioSyncUtil.EffectSource
import me.tortalor.capricciolib.audio.AudioSyncUtil.GainLevel
import me.tortalor.capricciolib.audio.AudioSyncUtil.PlaybackState
import me.tortalor.capricciolib.audio.AudioSyncUtil.PrioritizeMode
import me.tortalor.capricciolib.audio.AudioSyncUtil.RepeatMode
import me.tortalor.capricciolib.audio.AudioSyncUtil.ShuffleMode
import me.tortalor.capricciolib.audio.PlaybackController
import settings.SettingsManager
import tagcache.TagCacheManager
import api.ApiManager
import favorite.FavoriteManager
import playlist.PlaylistRepository
import cache.FileCacheManager
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import kotlin.math.max

/**
 * Reads most of its settings from the "basic" group of SettingsManager, and turns numbers,
 * booleans and labels through ValueConverter and the fromLabel/fromCode lookups. A value that does
 * not convert, or a label that matches no mode, leaves the current setting untouched.
 */
class MainApplication: Application() {
    companion object {
        private const val TAG = "MainApplication"

        /**
         * Set from the instance initializer, so it points at the running Application once the
         * platform has built it, and stays null before that.
         */
        @SuppressLint("StaticFieldLeak")
        internal var instance: MainApplication? = null
        /**
         * Both folders stay empty strings until onCreate fills them. Every JSON path and the
         * network cache path are built from them, so nothing that uses them may run before
         * onCreate.
         */
        var libraryFolder = ""
        var cacheFolder = ""

        /**
         * Null until an instance exists. After that it is the application context of that
         * instance.
         */
        val context: Context?
            get() = instance?.applicationContext

        fun getInstance(): MainApplication? {
            if (instance == null) {
                synchronized(MainApplication::class.java) {
                    if (instance == null) {
                        instance = MainApplication()
                    }
                }
            }
            return instance
        }
    }

    /**
     * Bound to the main looper, so postState and postLink run their callbacks on the main thread,
     * in the order they were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by initCaches so that its setup runs only once, whether it is reached through initialize
     * or called directly.
     */
    private var cacheInitialized: Boolean = false
    /**
     * Becomes true only at the end of a full initialize run. The guard pairs with initializing:
     * initializing marks a run in progress, and initialized marks one that has completed.
     */
    private var initialized: Boolean = false
    private var initializing: Boolean = false
    /**
     * Guards only the initializing flag. The rest of initialize runs outside the lock.
     */
    private val initLock = Any()
    /**
     * Filled in onCreate. initialize refuses to go on while any entry is not granted.
     */
    val permissions: ArrayList<String> = arrayListOf()
    /**
     * stateSaved is set by saveAllState and is never set back to false in this class, so after
     * that call only forced saves write. saving blocks unforced saves while saveAllState runs.
     * Both are read together in saveNowPlayingList and savePlaybackPosition.
     */
    private var stateSaved: Boolean = false
    private var saving: Boolean = false
    private val saveLock = Any()
    /**
     * Incoming Uris wait here until the app is initialized. The open Uri is cleared once it has
     * been handled. The link Uri is cleared only through clearPendingLinkUri.
     */
    private var pendingOpenUri: Uri? = null
    private var pendingLinkUri: Uri? = null

    /**
     * onState receives "permissions" when initialize stops for missing permissions, and "finished"
     * when the app is ready. onLink receives the target taken from a link Uri.
     */
    interface StateCallback {
        fun onState(state: String)
        fun onLink(link: String)
    }

    private val callbacks = mutableListOf<StateCallback>()

    init {
        instance = this
    }

    val isStateSaved: Boolean
        get() = stateSaved

    val isInitialized: Boolean
        get() = initialized

    fun removeCallback(callback: StateCallback) {
        callbacks.remove(callback)
    }

    /**
     * Runs at most one save at a time, and only after initialization. Both saves are forced,
     * because saving is already true and would otherwise make them return without writing.
     * Releasing the player can fire the listeners below. Their unforced saves are skipped while
     * saving is set and after stateSaved turns true, so they cannot overwrite the files just
     * written.
     */
    fun saveAllState() {
        synchronized(saveLock) {
            if (!initialized) {
                return
            }
            if (saving) {
                return
            }
            saving = true
        }
        saveNowPlayingList(true)
        savePlaybackPosition(true)
        AudioPlayer.release()

        stateSaved = true

        synchronized(saveLock) {
            saving = false
        }
    }

    /**
     * Each playback state change rewrites the saved position. The write is skipped while saving or
     * after state has been saved.
     */
    private val playbackListener = object : AudioPlayer.PlayerListener {
        override fun onPlaybackState(playbackState: PlaybackState) {
            savePlaybackPosition()
        }
    }

    /**
     * Keeps the "basic" settings in step with the controller, storing repeat and shuffle modes by
     * their code. initialize reads these keys back when it builds the next controller.
     */
    private val settingsListener = object : PlaybackController.PlaybackListener {
        override fun onRepeatTypeChanged(repeatType: RepeatMode) {
            SettingsManager.setValue("basic", "audioRepeatType", repeatType.code)
        }

        override fun onShuffleTypeChanged(shuffleType: ShuffleMode) {
            SettingsManager.setValue("basic", "audioShuffleType", shuffleType.code)
        }

        override fun onPitchChanged(pitch: Double) {
            SettingsManager.setValue("basic", "audioPitch", pitch)
        }

        override fun onSpeedChanged(speed: Double) {
            SettingsManager.setValue("basic", "audioSpeed", speed)
        }
    }

    /**
     * A change to the queue rewrites the whole saved list, while a move to another index rewrites
     * only the position file.
     */
    private val queueListener = object: AudioPlaylist.PlaylistListener {
        override fun onPlaylistChanged(reason: AudioPlaylist.ChangeType) {
            saveNowPlayingList()
        }

        override fun onIndexChanged(index: Int, size: Int, reason: AudioPlaylist.UpdateReason) {
            savePlaybackPosition()
        }
    }

    /**
     * Stores the effect source label and the effect id only on notifications where effectEnabled
     * is false. Other notifications leave the stored values as they are. initialize reads these
     * two keys back and applies them through setEffectSource.
     */
    private class EffectSourceSaver: AudioEffect.EffectListener {
        override fun onEffectChanged(effectSource: EffectSource, effectId: Int, effectEnabled: Boolean) {
            if (!effectEnabled) {
                SettingsManager.setValue("basic", "effectSource", effectSource.label)
                SettingsManager.setValue("basic", "effectId", effectId)
            }
        }
    }

    private val effectSourceListener = EffectSourceSaver()

    /**
     * Three "basic" settings steer this method, with defaults of true, true and "bottom" when a
     * value is missing or does not convert. If the list is not kept, it is cleared before the new
     * item is added. With "top" the item goes in at index 0; with any other value it is appended.
     * The returned index is played only when it is zero or more. The pending Uri is cleared at the
     * end even when it could not be read as a document, so a failed open is not retried.
     */
    fun openPendingUri() {
        val openUri = pendingOpenUri ?: return
        Log.e(TAG, openUri.toString())
        val openExternalPlayImmediately = ValueConverter.toBoolean(SettingsManager.getValue("basic", "openExternalPlayImmediately")) ?: true
        val openExternalKeepNowPlayingList = ValueConverter.toBoolean(SettingsManager.getValue("basic", "openExternalKeepNowPlayingList")) ?: true
        val openExternalAddingPosition = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "openExternalAddingPosition")) ?: "bottom"
        if (!openExternalKeepNowPlayingList) {
            AudioPlayer.playlist.clear()
        }
        val document = DocumentFile.fromSingleUri(applicationContext, openUri)
        if (document != null) {
            val map = MediaStoreFile.fromDocument(document)
            if (map != null) {
                val addedIndex = if(openExternalAddingPosition == "top") {
                    AudioPlayer.playlist.addItem(AudioPlaylistItem.fromFileInfo(map), 0)
                } else {
                    AudioPlayer.playlist.addItem(AudioPlaylistItem.fromFileInfo(map))
                }
                if(openExternalPlayImmediately) {
                    if (addedIndex >= 0) {
                        AudioPlayer.playIndex(addedIndex, false)
                        AudioPlayer.play(false)
                    }
                }
            }
        }
        pendingOpenUri = null
    }

    // Web links carry the target after "/link/", app links after the leading "/"
    fun handleLinkUri() {
        val linkUri = pendingLinkUri ?: return
        Log.e(TAG, linkUri.toString())
        when (linkUri.scheme?.lowercase()) {
            "http", "https" -> {
                if (linkUri.host?.lowercase() == "app-site.example") {
                    if (linkUri.path?.lowercase()?.startsWith("/link/") == true) {
                        // Six characters cover "/link/", so "/link/song1" posts "song1".
                        val link = linkUri.path?.substring(6) ?: return
                        postLink(link)
                    } else if (linkUri.path?.lowercase()?.startsWith("link/") == true) {
                        val link = linkUri.path?.substring(5) ?: return
                        postLink(link)
                    }
                }
            }

            "cplink" -> {
                // Only one leading slash is removed: "/abc" posts "abc", and a path without a
                // slash is posted as it is.
                if (linkUri.host?.lowercase() == "app-link.example") {
                    if (linkUri.path?.lowercase()?.startsWith("/") == true) {
                        val link = linkUri.path?.substring(1) ?: return
                        postLink(link)
                    } else {
                        val link = linkUri.path ?: return
                        postLink(link)
                    }
                }
            }
        }
    }

    /**
     * Needs cacheFolder to be set, which onCreate does. A failure to create the network cache
     * directory is ignored, and its path is still handed to FileCacheManager. The flag is set only
     * after every step has returned, so an exception partway through lets a later call start over.
     */
    fun initCaches() {
        if (cacheInitialized) return
        PlaylistRepository.init()
        FavoriteManager.init()
        val networkCachePath = FileUtil.joinPath(cacheFolder, "networkcache")
        val cacheDirectory = File(networkCachePath)
        try {
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdirs()
            }
        } catch (_: Exception) {}
        FileCacheManager.setCacheDirectory(cacheDirectory.absolutePath)
        TagCacheManager.initialize()
        CustomEffectManager.init()
        LibraryManager.openDatabase()
        cacheInitialized = true
    }

    /**
     * Only changes to the "basic" group are handled. Each key present in the change is converted
     * and pushed to its target, and keys missing from the map leave their targets as they are. An
     * exception from any step ends the handling of the remaining keys for that change, without
     * reaching SettingsManager.
     */
    private val settingChangeListener = object : SettingsManager.SettingsListener {
        override fun onSettingsChanged(name: String, settings: Map<String, Any?>) {
            try {
                if (name == "basic") {
                    if (settings.containsKey("effectDefaultVolume")) {
                        val value = ValueConverter.toDouble(settings["effectDefaultVolume"])
                        if (value != null) {
                            // Stored as a percentage and applied as a fraction: 80 becomes 0.8.
                            // The balance below is scaled the same way, so 50 becomes 0.5.
                            AudioPlayer.settings.defaultVolume = value / 100
                        }
                    }
                    if (settings.containsKey("effectClippingPrevention")) {
                        val value = ValueConverter.toStringOrNull(settings["effectClippingPrevention"])
                        if (value != null) {
                            val mode = GainLevel.fromLabel(value)
                            if(mode != null) {
                                AudioPlayer.settings.clippingPreventionLevel = mode
                            }
                        }
                    }
                    if (settings.containsKey("effectApplyReplayGain")) {
                        val value = ValueConverter.toStringOrNull(settings["effectApplyReplayGain"])
                        if (value != null) {
                            val mode = PrioritizeMode.fromLabel(value)
                            if (mode != null) {
                                AudioPlayer.settings.replayGainMode = mode
                            }
                        }
                    }
                    if (settings.containsKey("audioOutputLeftRightBalance")) {
                        val value = ValueConverter.toDouble(settings["audioOutputLeftRightBalance"])
                        if (value != null) {
                            AudioPlayer.settings.balance = value / 100
                        }
                    }
                    if (settings.containsKey("audioOutputMethod")) {
                        val value = ValueConverter.toStringOrNull(settings["audioOutputMethod"])
                        if (value != null) {
                            val mode = AudioDriver.fromLabel(value)
                            if (mode != null) {
                                AudioPlayer.settings.outputMethod = mode
                            }
                        }
                    }
                    if (settings.containsKey("audioBufferLength")) {
                        val value = ValueConverter.toInt(settings["audioBufferLength"])
                        if (value != null) {
                            AudioPlayer.settings.bufferSize = value
                        }
                    }
                    if (settings.containsKey("enableFadingDuringPlayPause")) {
                        val value = ValueConverter.toBoolean(settings["enableFadingDuringPlayPause"])
                        if (value != null) {
                            AudioPlayer.settings.fadeEnabled = value
                        }
                    }
                    if (settings.containsKey("fadingDuringPlayPauseDuration")) {
                        val value = ValueConverter.toInt(settings["fadingDuringPlayPauseDuration"])
                        if (value != null) {
                            AudioPlayer.settings.fadeMs = value
                        }
                    }
                    if (settings.containsKey("enableCrossfade")) {
                        val value = ValueConverter.toBoolean(settings["enableCrossfade"])
                        if (value != null) {
                            AudioPlayer.settings.crossfadeEnabled = value
                        }
                    }
                    if (settings.containsKey("crossfadeDuration")) {
                        val value = ValueConverter.toInt(settings["crossfadeDuration"])
                        if (value != null) {
                            AudioPlayer.settings.crossfadeMs = value
                        }
                    }
                    if (settings.containsKey("enableBS2B")) {
                        val value = ValueConverter.toBoolean(settings["enableBS2B"])
                        if (value != null) {
                            AudioPlayer.settings.bs2bEnabled = value
                        }
                    }
                    if (settings.containsKey("bs2bCrossfeedProfile")) {
                        val value = ValueConverter.toStringOrNull(settings["bs2bCrossfeedProfile"])
                        if (value != null) {
                            AudioPlayer.settings.bs2bProfile = value
                        }
                    }
                    if (settings.containsKey("autoSkipCurrentSongOnError")) {
                        val value = ValueConverter.toBoolean(settings["autoSkipCurrentSongOnError"])
                        if (value != null) {
                            AudioPlayer.settings.autoSkipOnError = value
                        }
                    }
                    if (settings.containsKey("showAlbumArtInNotificationBar")) {
                        val value = ValueConverter.toBoolean(settings["showAlbumArtInNotificationBar"])
                        if (value != null) {
                            AudioPlayer.settings.showAlbumArtInNotification = value
                        }
                    }
                    if(settings.containsKey("explorerFoldersSortingMethod")) {
                        val value = ValueConverter.toStringOrNull(settings["explorerFoldersSortingMethod"])
                        if (value != null) {
                            val mode = NameSortMode.fromValue(value)
                            if (mode != null) {
                                StorageManager.setSortingType(mode)
                            }
                        }
                    }
                    if(settings.containsKey("tagEncoding")) {
                        val value = ValueConverter.toStringOrNull(settings["tagEncoding"])
                        if (value != null) {
                            StorageManager.setTagEncoding(value)
                        }
                    }
                    if(settings.containsKey("networkFileCacheMaxPeriod")) {
                        val value = ValueConverter.toLong(settings["networkFileCacheMaxPeriod"])
                        if (value != null) {
                            // The stored number is multiplied by 3600, so 24 becomes 86400. The
                            // size below is multiplied by 1048576, so 100 becomes 104857600.
                            FileCacheManager.setMaxPeriod(value * 60 * 60)
                        }
                    }
                    if(settings.containsKey("networkFileCacheMaxSize")) {
                        val value = ValueConverter.toLong(settings["networkFileCacheMaxSize"])
                        if (value != null) {
                            FileCacheManager.setMaxSize(value * 1024 * 1024)
                        }
                    }
                    if(settings.containsKey("enableFileTagCache")) {
                        val value = ValueConverter.toBoolean(settings["enableFileTagCache"])
                        if (value != null) {
                            TagCacheManager.setEnabled(value)
                        }
                    }
                    // Changing either remember flag triggers an unforced save off the main thread.
                    // The save deletes the matching file when the flag is now false, or writes the
                    // current state when it is true.
                    if(settings.containsKey("rememberNowPlayingList")) {
                        GlobalScope.launch(Dispatchers.IO) {
                            saveNowPlayingList()
                        }
                    }
                    if(settings.containsKey("rememberPlaybackPosition")) {
                        GlobalScope.launch(Dispatchers.IO) {
                            savePlaybackPosition()
                        }
                    }
                    if (settings.containsKey("retrieveLibraryItemsFromFileSystem")) {
                        val value = ValueConverter.toBoolean(settings["retrieveLibraryItemsFromFileSystem"])
                        if (value != null) {
                            LibraryManager.applySettings(false, value)
                        }
                    }
                    // A change to the display language key reloads the language that I18nManager
                    // currently reports.
                    if (settings.containsKey(I18nManager.getDisplayLanguageKey())) {
                        I18nManager.loadLanguage(I18nManager.getLanguage())
                    }
                }
            } catch (_: Exception) {}
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun initialize(force: Boolean): Boolean {
        synchronized(initLock) {
            if (initializing) return initialized
            initializing = true
        }
        // When already initialized, the method only announces "finished" again and posts the
        // pending link.
        if(initialized) {
            postState("finished")
            handleLinkUri()
            synchronized(initLock) {
                initializing = false
            }
            return true
        }
        // If any listed permission is not granted, the UI is told through "permissions", and
        // nothing else is set up.
        val needs = permissions.filter { ContextCompat.checkSelfPermission(applicationContext, it) != PackageManager.PERMISSION_GRANTED }
        if(needs.isNotEmpty()){
            postState("permissions")
            synchronized(initLock) {
                initializing = false
            }
            return false
        }
        // Same settings-to-manager mapping as settingChangeListener, here applied once from the
        // stored values, with the same scaling.
        initCaches()
        ApiManager.init()
        StorageManager.initialize()
        val explorerSortingMethod = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "explorerFoldersSortingMethod"))
        if(explorerSortingMethod != null) {
            val mode = NameSortMode.fromValue(explorerSortingMethod)
            if (mode != null) {
                StorageManager.setSortingType(mode)
            }
        }
        val tagEncoding = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "tagEncoding"))
        if (tagEncoding != null) {
            StorageManager.setTagEncoding(tagEncoding)
        }
        val networkFileCacheMaxPeriod = ValueConverter.toLong(SettingsManager.getValue("basic", "networkFileCacheMaxPeriod"))
        if(networkFileCacheMaxPeriod != null) {
            FileCacheManager.setMaxPeriod(networkFileCacheMaxPeriod * 60 * 60)
        }
        val networkFileCacheMaxSize = ValueConverter.toLong(SettingsManager.getValue("basic", "networkFileCacheMaxSize"))
        if(networkFileCacheMaxSize != null) {
            FileCacheManager.setMaxSize(networkFileCacheMaxSize * 1024 * 1024)
        }
        val enableFileTagCache = ValueConverter.toBoolean(SettingsManager.getValue("basic", "enableFileTagCache"))
        if(enableFileTagCache != null) {
            TagCacheManager.setEnabled(enableFileTagCache)
        }
        // The MIDI sound font is copied out of the assets once
        val midiFontPath = "$libraryFolder/midisf.sf2"
        val midiFontFile = File(midiFontPath)
        if (!midiFontFile.exists()) {
            // The copy is made under another name first, so one cut short never takes the path.
            val partFile = File("$midiFontPath.part")
            // Needs libraryFolder from onCreate. A failed copy throws out of initialize before
            // initializing is cleared.
            assets.open("flutter_assets/assets/midisf.sf2").use { inputFile ->
                FileOutputStream(partFile).use { outputFile ->
                    inputFile.copyTo(outputFile)
                }
            }
            partFile.renameTo(midiFontFile)
        }
        // The controller is filled from stored settings before AudioPlayer receives it.
        // settingsListener is attached only after every field is assigned, so loading the values
        // does not pass through its write-back methods.
        val pcSetting = PlaybackController()
        pcSetting.setSilent(true)
        // The sound font path is handed to the controller through title.
        pcSetting.title = midiFontPath
        val audioRepeatType = ValueConverter.toInt(SettingsManager.getValue("basic", "audioRepeatType"))
        if(audioRepeatType != null) {
            val repeatMode = RepeatMode.fromCode(audioRepeatType)
            if(repeatMode != null) {
                pcSetting.repeatType = repeatMode
            }
        }
        val audioShuffleType = ValueConverter.toInt(SettingsManager.getValue("basic", "audioShuffleType"))
        if(audioShuffleType != null) {
            val shuffleMode = ShuffleMode.fromCode(audioShuffleType)
            if(shuffleMode != null) {
                pcSetting.shuffleType = shuffleMode
            }
        }
        val audioSpeed = ValueConverter.toDouble(SettingsManager.getValue("basic", "audioSpeed"))
        if(audioSpeed != null) {
            pcSetting.speed = audioSpeed
        }
        val audioPitch = ValueConverter.toDouble(SettingsManager.getValue("basic", "audioPitch"))
        if(audioPitch != null) {
            // The value stored under "audioPitch" is read back here. `onPitchChanged` writes it
            // under the same key.
            pcSetting.pitch = audioPitch
        }
        // Holds at most one mode, taken from randomPlaybackMethod. When that value is missing or
        // matches no code, Reorder is used, so the list passed on is never empty.
        val shuffleTypes = mutableListOf<ShuffleMode>()
        val randomPlaybackMethod = ValueConverter.toInt(SettingsManager.getValue("basic", "randomPlaybackMethod"))
        if(randomPlaybackMethod != null) {
            val shuffleMode = ShuffleMode.fromCode(randomPlaybackMethod)
            if(shuffleMode != null) {
                shuffleTypes.add(shuffleMode)
            }
        }
        if (shuffleTypes.isEmpty()) {
            shuffleTypes.add(ShuffleMode.Reorder)
        }
        pcSetting.setAvailableShuffleTypes(shuffleTypes)
        val effectDefaultVolume = ValueConverter.toDouble(SettingsManager.getValue("basic", "effectDefaultVolume"))
        if(effectDefaultVolume != null) {
            pcSetting.defaultVolume = effectDefaultVolume / 100
        }
        val effectClippingPrevention = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "effectClippingPrevention"))
        if(effectClippingPrevention != null) {
            val mode = GainLevel.fromLabel(effectClippingPrevention)
            if(mode != null) {
                pcSetting.clippingPreventionLevel = mode
            }
        }
        val effectApplyReplayGain = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "effectApplyReplayGain"))
        if(effectApplyReplayGain != null) {
            val mode = PrioritizeMode.fromLabel(effectApplyReplayGain)
            if(mode != null) {
                pcSetting.replayGainMode = mode
            }
        }
        val audioOutputLeftRightBalance = ValueConverter.toDouble(SettingsManager.getValue("basic", "audioOutputLeftRightBalance"))
        if(audioOutputLeftRightBalance != null) {
            pcSetting.balance = audioOutputLeftRightBalance / 100
        }
        val audioOutputMethod = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "audioOutputMethod"))
        if(audioOutputMethod != null) {
            val mode = AudioDriver.fromLabel(audioOutputMethod)
            if(mode != null) {
                pcSetting.outputMethod = mode
            }
        }
        val audioBufferLength = ValueConverter.toInt(SettingsManager.getValue("basic", "audioBufferLength"))
        if(audioBufferLength != null) {
            pcSetting.bufferSize = audioBufferLength
        }
        val enableFadingDuringPlayPause = ValueConverter.toBoolean(SettingsManager.getValue("basic", "enableFadingDuringPlayPause"))
        if(enableFadingDuringPlayPause != null) {
            pcSetting.fadeEnabled = enableFadingDuringPlayPause
        }
        val fadingDuringPlayPauseDuration = ValueConverter.toInt(SettingsManager.getValue("basic", "fadingDuringPlayPauseDuration"))
        if(fadingDuringPlayPauseDuration != null) {
            pcSetting.fadeMs = fadingDuringPlayPauseDuration
        }
        val enableCrossfade = ValueConverter.toBoolean(SettingsManager.getValue("basic", "enableCrossfade"))
        if(enableCrossfade != null) {
            pcSetting.crossfadeEnabled = enableCrossfade
        }
        val crossfadeDuration = ValueConverter.toInt(SettingsManager.getValue("basic", "crossfadeDuration"))
        if(crossfadeDuration != null) {
            pcSetting.crossfadeMs = crossfadeDuration
        }
        val enableBS2B = ValueConverter.toBoolean(SettingsManager.getValue("basic", "enableBS2B"))
        if(enableBS2B != null) {
            pcSetting.bs2bEnabled = enableBS2B
        }
        val bs2bCrossfeedProfile = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "bs2bCrossfeedProfile"))
        if(bs2bCrossfeedProfile != null) {
            pcSetting.bs2bProfile = bs2bCrossfeedProfile
        }
        val autoSkipCurrentSongOnError = ValueConverter.toBoolean(SettingsManager.getValue("basic", "autoSkipCurrentSongOnError"))
        if(autoSkipCurrentSongOnError != null) {
            pcSetting.autoSkipOnError = autoSkipCurrentSongOnError
        }
        val showAlbumArtInNotificationBar = ValueConverter.toBoolean(SettingsManager.getValue("basic", "showAlbumArtInNotificationBar"))
        if(showAlbumArtInNotificationBar != null) {
            pcSetting.showAlbumArtInNotification = showAlbumArtInNotificationBar
        }
        pcSetting.addCallback(settingsListener)
        pcSetting.setSilent(false)
        AudioPlayer.initialize(pcSetting)
        AudioPlayer.connectMediaSession(applicationContext)
        me.tortalor.capricciolib.audio.AudioService.start(applicationContext)
        // The saved queue is restored only when rememberNowPlayingList is true and the file reads
        // as a list. A missing position file gives an empty map, so playback starts at index 0
        // with no position. Any read or cast failure skips the restore silently and leaves the
        // queue as it is.
        try {
            val rememberNowPlayingList = ValueConverter.toBoolean(SettingsManager.getValue("basic", "rememberNowPlayingList"))
            if(rememberNowPlayingList == true) {
                val nowPlayingList = JsonStore.readFileJson("$libraryFolder/nowplayinglist_v4.json") as List<Map<String, Any>>?
                if (nowPlayingList != null) {
                    AudioPlayer.playlist.clear()
                    AudioPlayer.playlist.addItemMaps(nowPlayingList)
                    val rememberPlaybackPosition = ValueConverter.toBoolean(SettingsManager.getValue("basic", "rememberPlaybackPosition"))
                    if (rememberPlaybackPosition == true) {
                        val playbackPosition = JsonStore.readFileJson("$libraryFolder/playbackposition.json") as Map<String, Any?>? ?: hashMapOf()
                        val index = ValueConverter.toInt(playbackPosition["index"])
                        AudioPlayer.playIndex(index ?: 0, true, ValueConverter.toDouble(playbackPosition["position"]))
                    } else {
                        AudioPlayer.playIndex(0, true)
                    }
                }
            }
        } catch (_: Exception) {}
        // queueListener is attached after the restore, so clearing and refilling the queue above
        // does not rewrite the saved files through it.
        AudioPlayer.playlist.addListener(queueListener)
        // On the first run an empty queue gets the bundled sample song
        val runCount = ValueConverter.toInt(SettingsManager.getValue("basic", "runCount"))
        // A missing runCount counts as 0, so the sample is added on the first run, and only when
        // the restore left the queue empty.
        if((runCount ?: 0) < 1) {
            if(AudioPlayer.playlist.getSize() == 0) {
                try {
                    val sampleSongMap = AssetFileSource.createFileInfo("flutter_assets/assets/sounds/Samples/Fly_High.opus", false)
                    val sampleSong = AudioPlaylistItem.fromFileInfo(sampleSongMap)
                    AudioPlayer.playlist.addItemMaps(listOf(sampleSong.toMap()))
                    AudioPlayer.playIndex(0, true)
                } catch (_: Exception) {}
            }
        }
        // The saved effect is applied before effectSourceListener is attached, so restoring it
        // does not pass through that listener.
        val effectSource = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "effectSource"))
        if(effectSource != null) {
            val mode = EffectSource.fromLabel(effectSource)
            if(mode != null) {
                val effectId = ValueConverter.toInt(SettingsManager.getValue("basic", "effectId"))
                if(effectId != null) {
                    AudioPlayer.effects.setEffectSource(mode, effectId, false)
                }
            }
        }
        AudioPlayer.effects.addListener(effectSourceListener)
        AudioPlayer.addListener(TAG,playbackListener)
        val retrieveLibraryItemsFromFileSystem = ValueConverter.toBoolean(SettingsManager.getValue("basic", "retrieveLibraryItemsFromFileSystem"))
        if (retrieveLibraryItemsFromFileSystem != null) {
            LibraryManager.applySettings(true, retrieveLibraryItemsFromFileSystem)
        }
        LibraryManager.rescan()
        // runCount goes up by one on every full initialization: missing becomes 1, 3 becomes 4.
        SettingsManager.setValue("basic", "runCount", (ValueConverter.toInt(SettingsManager.getValue("basic", "runCount")) ?: 0) + 1)
        // initialized is set before the pending Uris are handled, so a Uri that arrives from now
        // on is handled at once by onOpenUri or onLinkUri.
        initialized = true
        postState("finished")
        openPendingUri()
        handleLinkUri()
        synchronized(initLock) {
            initializing = false
        }
        return true
    }

    /**
     * Must run after libraryFolder is set, since the settings file is read from it.
     */
    fun loadSettings() {
        val settingsPath = "$libraryFolder/settings_v4.json"
        SettingsManager.loadDefaults("basic", settingsPath, applicationContext, "flutter_assets/assets/default_settings.json")
        val config = ConfigurationCompat.getLocales(resources.configuration)
        val locale = config.get(0)
        // Written only when absent: devices whose first locale is Korean get "euc-kr", and all
        // others get "utf-8".
        SettingsManager.setValueIfAbsent("basic", "tagEncoding", if (locale?.language == Locale.KOREAN.language) "euc-kr" else "utf-8")
        // A new random id is created only when none is stored, so the id stays the same across
        // runs.
        if (!SettingsManager.hasKey("basic", "uuid")) {
            val uuid = UUID.randomUUID().toString()
            SettingsManager.setValueIfAbsent("basic", "uuid", uuid)
        }
        // Migrates the old lyrics toggle setting to the tap gesture setting
        if(SettingsManager.hasKey("basic", "togglePlayerLyricsPanelOnTap") &&
            !SettingsManager.hasKey("basic", "gestureTap")) {
            // True maps to "toggleLyrics" and false to an empty value, and the old key is then set
            // to null. If the old value does not convert to a boolean, both keys are left as they
            // are.
            val togglePlayerLyricsPanelOnTap = ValueConverter.toBoolean(SettingsManager.getValue("basic", "togglePlayerLyricsPanelOnTap"))
            if (togglePlayerLyricsPanelOnTap != null) {
                SettingsManager.setValueIfAbsent("basic", "gestureTap", if (togglePlayerLyricsPanelOnTap) "toggleLyrics" else "")
                SettingsManager.setValue("basic", "togglePlayerLyricsPanelOnTap", null)
            }
        }
        I18nManager.loadLanguage(I18nManager.getLanguage())
    }

    fun clearPendingLinkUri() {
        pendingLinkUri = null
    }

    /**
     * Storage permissions depend on the SDK level: level 33 and above asks for the three media
     * read permissions, and lower levels ask for external storage read and write. Phone state is
     * asked for on every level.
     */
    override fun onCreate() {
        super.onCreate()
        permissions.add(Manifest.permission.READ_PHONE_STATE)
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO)
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        val libraryDirectory = File(applicationContext.filesDir.toString() + "/Capriccio/")
        // Failures to create either folder are ignored, and the path is still recorded.
        try {
            if (!libraryDirectory.exists()) {
                libraryDirectory.mkdirs()
            }
        } catch (_: Exception) {}
        libraryFolder = libraryDirectory.absolutePath
        val cacheDirectory = File(applicationContext.cacheDir.toString() + "/Capriccio/")
        try {
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdirs()
            }
        } catch (_: Exception) {}
        cacheFolder = cacheDirectory.absolutePath
        // Encryption is switched on before loadSettings reads the file. settingChangeListener is
        // attached only after loading, so defaults and migrations written there are not dispatched
        // to it.
        SettingsManager.setEncrypted(true)
        loadSettings()
        SettingsManager.addListener(settingChangeListener)
    }

    fun postState(state: String) {
        mainHandler.post { notifyState(state) }
    }

    private fun notifyState(state: String) {
        for (callback in callbacks) {
            callback.onState(state)
        }
    }

    fun postLink(link: String) {
        mainHandler.post { notifyLink(link) }
    }

    private fun notifyLink(link: String) {
        for (callback in callbacks) {
            callback.onLink(link)
        }
    }

    /**
     * Before initialization the Uri only waits, and initialize opens it after setup. A newer Uri
     * replaces one that is still waiting.
     */
    fun onOpenUri(uri: Uri) {
        this.pendingOpenUri = uri
        if (initialized) {
            openPendingUri()
        }
    }

    fun onLinkUri(uri: Uri) {
        this.pendingLinkUri = uri
        if (initialized) {
            handleLinkUri()
        }
    }

    fun addCallback(callback: StateCallback) {
        callbacks.add(callback)
    }

    /**
     * An unforced call writes only when no saveAllState has run or is running. If
     * rememberNowPlayingList is false, the saved file is deleted instead. If the setting is
     * missing or does not convert, nothing is written or deleted. A null item list from the
     * playlist also skips the write.
     */
    fun saveNowPlayingList(force: Boolean = false) {
        if ((!saving && !stateSaved) || force) {
            val rememberNowPlayingList = ValueConverter.toBoolean(SettingsManager.getValue("basic", "rememberNowPlayingList"))
            if (rememberNowPlayingList != null) {
                if (!rememberNowPlayingList) {
                    val file = File("$libraryFolder/nowplayinglist_v4.json")
                    if(file.exists()) {
                        file.delete()
                    }
                    return
                }
                val mapList = AudioPlayer.playlist.getItemMaps() ?: return
                JsonStore.writeJsonFile(mapList, "$libraryFolder/nowplayinglist_v4.json")
            }
        }
    }

    /**
     * Follows the same rules as saveNowPlayingList, using the rememberPlaybackPosition flag and
     * the position file.
     */
    fun savePlaybackPosition(force: Boolean = false) {
        if ((!saving && !stateSaved) || force) {
            val rememberPlaybackPosition = ValueConverter.toBoolean(SettingsManager.getValue("basic", "rememberPlaybackPosition"))
            if (rememberPlaybackPosition != null) {
                if (!rememberPlaybackPosition) {
                    val file = File("$libraryFolder/playbackposition.json")
                    if(file.exists()) {
                        file.delete()
                    }
                    return
                }
                val map: Map<String, Any> = mapOf(
                    "index" to AudioPlayer.playlist.currentIndex,
                    "position" to max(AudioPlayer.getPosition(), 0.0)
                )
                JsonStore.writeJsonFile(map, "$libraryFolder/playbackposition.json")
            }
        }
    }
}
