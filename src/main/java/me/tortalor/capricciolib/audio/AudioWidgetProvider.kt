/*
 * Drives a home-screen playback widget: it builds RemoteViews from AudioPlayer's notification
 * data, picks a layout by the widget's minimum height, optionally applies per-widget colors kept
 * in SharedPreferences, and wires click PendingIntents. Taps on the previous, next and play/pause
 * buttons come back as broadcasts to this same provider, and onReceive forwards them to
 * AudioPlayer. Updates are pushed from elsewhere through updateWidgets and refreshWidgets, and the
 * system callbacks onUpdate and onAppWidgetOptionsChanged call the same applyToWidgets path. Every
 * companion helper needs MainApplication.context and does nothing when it is null.
 */
package me.tortalor.capricciolib.audio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ThumbnailUtils
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView

import me.tortalor.capriccio.MainActivity
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciopro.R

class AudioWidgetProvider : AppWidgetProvider() {
    companion object WidgetUpdater {
        /**
         * Settings for one widget instance; backgroundColor is only ever compared with "white", so
         * any other string renders the dark scheme, and backgroundOpacity is a percentage later
         * scaled to an alpha of 0 to 255.
         */
        data class AudioWidgetConfig(var backgroundColor: String = "black", var backgroundOpacity: Int = 100)
        /**
         * Keys are prefixed with the widget id, so widget 7 reads "id_7_backgroundColor" and
         * "id_7_backgroundOpacity"; a widget that was never saved gets the defaults, black at 100.
         * It returns null only when the application context is unavailable.
         */
        fun loadConfig(appWidgetId: Int): AudioWidgetConfig? {
            fun getConfig(context: Context): SharedPreferences? {
                return context.getSharedPreferences("widgetConfig", Context.MODE_PRIVATE)
            }

            val context = MainApplication.context ?: return null
            val config = getConfig(context) ?: return null
            val c = AudioWidgetConfig()
            /**
             * getString is given a null default so that the elvis keeps the data class default
             * when the key is absent.
             */
            c.backgroundColor = config.getString("id_${appWidgetId}_backgroundColor", null) ?: c.backgroundColor
            c.backgroundOpacity = config.getInt("id_${appWidgetId}_backgroundOpacity", c.backgroundOpacity)
            return c
        }
        /**
         * Writes under the same per-id key names that loadConfig reads, so the two must change
         * together.
         */
        fun saveConfig(appWidgetId: Int, config: AudioWidgetConfig) {
            fun getConfig(context: Context): SharedPreferences? {
                return context.getSharedPreferences("widgetConfig", Context.MODE_PRIVATE)
            }

            val context = MainApplication.context ?: return
            // Inside this scope function the receiver is the Editor, so the inner apply() is
            // Editor.apply, which persists the edits asynchronously.
            getConfig(context)?.edit()?.apply {
                putString("id_${appWidgetId}_backgroundColor", config.backgroundColor)
                putInt("id_${appWidgetId}_backgroundOpacity", config.backgroundOpacity)
                apply()
            }
        }
        /**
         * With no ids given, it targets every instance of this provider known to the manager. Each
         * call builds fresh RemoteViews from the layout, and updateAppWidget replaces the widget's
         * views, so with applyConfig false the layout's own colors are shown rather than the saved
         * ones.
         */
        fun updateWidgets(data: AudioPlayer.NotificationData, appWidgetIds: IntArray? = null, applyConfig: Boolean = false) {
            val context = MainApplication.context ?: return
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // If no ids can be obtained, the empty array makes applyToWidgets loop zero times.
                applyToWidgets(appWidgetManager, appWidgetIds ?: appWidgetManager.getAppWidgetIds(ComponentName(context, AudioWidgetProvider::class.java)) ?: IntArray(0), data, applyConfig)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        /**
         * Unlike updateWidgets, it fetches the playback data itself and applies saved colors by
         * default. It returns before fetching data when there is no widget to update, and also
         * when the data is null.
         */
        fun refreshWidgets(appWidgetIds: IntArray? = null, applyConfig: Boolean = true) {
            val context = MainApplication.context ?: return
            try {
                val widgetIds = appWidgetIds ?: AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, AudioWidgetProvider::class.java)) ?: return
                if (widgetIds.isEmpty()) return

                val data = AudioPlayer.getNotificationData(true) ?: return

                updateWidgets(data, widgetIds, applyConfig)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        /**
         * Each widget has its own try block, so a failure while building one widget's views does
         * not stop the widgets after it.
         */
        internal fun applyToWidgets(appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, data: AudioPlayer.NotificationData, applyConfig: Boolean = false) {
            val context = MainApplication.context ?: return
            for (appWidgetId in appWidgetIds) {
                try {
                    val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                    // The layout is chosen by minimum height in dp: above 240 uses the 3h layout,
                    // above 120 the 2h layout, otherwise the base one. For example, 180 gives 2h
                    // and exactly 240 still gives 2h. A missing option reads as 0 and gives the
                    // base layout.
                    val layoutId = when {
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) > 240 -> R.layout.playback_control_appwidget_3h
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) > 120 -> R.layout.playback_control_appwidget_2h
                        else -> R.layout.playback_control_appwidget
                    }
                    val views = RemoteViews(context.packageName, layoutId)

                    // Colors are set before the content, and loadConfig returns null only when
                    // there is no context, in which case the layout colors stay.
                    if (applyConfig) {
                        loadConfig(appWidgetId)?.let { config ->
                            applyConfigToViews(views, config)
                        }
                    }

                    val intent = Intent(context, MainActivity::class.java)
                    // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front
                    // instead of stacking a new one; NEW_TASK is needed because the launch starts
                    // outside any activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // Request code 0 with the same intent yields one PendingIntent shared by all
                    // widgets, and FLAG_UPDATE_CURRENT refreshes it each time.
                    val openAppPendingIntent = PendingIntent.getActivity(context, 0, intent, getPendingIntentFlags())

                    views.setTextViewText(R.id.playbackControlWidgetTitle, data.showingTitle)
                    views.setTextViewText(R.id.playbackControlWidgetSubtitle, data.showingSubtitle)
                    // Falls back to the full-size decoded bitmap if creating the thumbnail fails
                    var albumArtBitmap: Bitmap? = null
                    val albumArt = data.albumArt
                    if (albumArt != null) {
                        try {
                            // decodeByteArray returns null for bytes it cannot decode, which
                            // leaves the default drawable chosen below.
                            val bs = albumArt.array()
                            albumArtBitmap = BitmapFactory.decodeByteArray(bs, 0, bs.size)
                            if (albumArtBitmap != null) {
                                // Center-crops and scales to 400 by 400, which bounds the size of
                                // the bitmap carried inside the RemoteViews.
                                albumArtBitmap = ThumbnailUtils.extractThumbnail(albumArtBitmap, 400, 400)
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    if (albumArtBitmap != null) {
                        views.setImageViewBitmap(R.id.playbackControlWidgetAlbumArt, albumArtBitmap)
                    } else {
                        views.setImageViewResource(R.id.playbackControlWidgetAlbumArt, R.drawable.albumart_default_rectangle)
                    }
                    // Only the Playing state shows the pause icon; every other state shows play.
                    if (data.state == AudioSyncUtil.PlaybackState.Playing) {
                        views.setImageViewResource(R.id.playbackControlWidgetPlayPauseButton, R.drawable.ic_playback_pause)
                    } else {
                        views.setImageViewResource(R.id.playbackControlWidgetPlayPauseButton, R.drawable.ic_playback_play)
                    }

                    views.setOnClickPendingIntent(R.id.playbackControlWidgetAlbumArt, openAppPendingIntent)
                    views.setOnClickPendingIntent(R.id.playbackControlWidgetTitle, openAppPendingIntent)
                    views.setOnClickPendingIntent(R.id.playbackControlWidgetSubtitle, openAppPendingIntent)

                    // All three broadcasts use request code 0, but they stay distinct
                    // PendingIntents because their actions differ and intent equality compares the
                    // action.
                    val playPauseIntent = Intent(context, AudioWidgetProvider::class.java)
                    playPauseIntent.action = getPlayPauseAction()
                    val playPausePendingIntent = PendingIntent.getBroadcast(context, 0, playPauseIntent, getPendingIntentFlags())
                    val prevIntent = Intent(context, AudioWidgetProvider::class.java)
                    prevIntent.action = getPrevAction()
                    val prevPendingIntent = PendingIntent.getBroadcast(context, 0, prevIntent, getPendingIntentFlags())
                    val nextIntent = Intent(context, AudioWidgetProvider::class.java)
                    nextIntent.action = getNextAction()
                    val nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, getPendingIntentFlags())
                    views.setOnClickPendingIntent(R.id.playbackControlWidgetPlayPauseButton, playPausePendingIntent)
                    views.setOnClickPendingIntent(R.id.playbackControlWidgetPrevButton, prevPendingIntent)
                    views.setOnClickPendingIntent(R.id.playbackControlWidgetNextButton, nextPendingIntent)

                    // Replaces the widget's whole view set with these RemoteViews.
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        /**
         * Alpha is opacity times 255 divided by 100 in integer math: 100 gives 255, 50 gives
         * 12750/100 = 127, and 0 gives 0. "white" gives a near-white background (250) with black
         * text and icons, and any other value gives near-black (16) with white. setInt calls the
         * named view method on the remote side.
         */
        fun applyConfigToViews(views: RemoteViews, config: AudioWidgetConfig) {
            try {
                val colorBg = if (config.backgroundColor == "white") {
                    Color.argb(((config.backgroundOpacity * 255) / 100).toInt(), 250, 250, 250)
                } else {
                    Color.argb(((config.backgroundOpacity * 255) / 100).toInt(), 16, 16, 16)
                }
                val colorText = if (config.backgroundColor == "white") {
                    Color.rgb(0, 0, 0)
                } else {
                    Color.rgb(255, 255, 255)
                }
                views.setInt(R.id.playbackControlWidgetContainer, "setBackgroundColor", colorBg)
                views.setTextColor(R.id.playbackControlWidgetTitle, colorText)
                views.setTextColor(R.id.playbackControlWidgetSubtitle, colorText)
                views.setInt(R.id.playbackControlWidgetPrevButton, "setColorFilter", colorText)
                views.setInt(R.id.playbackControlWidgetPlayPauseButton, "setColorFilter", colorText)
                views.setInt(R.id.playbackControlWidgetNextButton, "setColorFilter", colorText)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        /**
         * Computes the same colors as applyConfigToViews but sets them directly on an inflated
         * View tree, so the two formulas must be kept in step. Ids that are not found are skipped
         * by the safe calls.
         */
        fun applyConfigToView(view: View, config: AudioWidgetConfig) {
            try {
                val colorBg = if (config.backgroundColor == "white") {
                    Color.argb(((config.backgroundOpacity * 255) / 100).toInt(), 250, 250, 250)
                } else {
                    Color.argb(((config.backgroundOpacity * 255) / 100).toInt(), 16, 16, 16)
                }
                val colorText = if (config.backgroundColor == "white") {
                    Color.rgb(0, 0, 0)
                } else {
                    Color.rgb(255, 255, 255)
                }
                view.findViewById<View>(R.id.playbackControlWidgetContainer)?.setBackgroundColor(colorBg)
                view.findViewById<TextView>(R.id.playbackControlWidgetTitle)?.setTextColor(colorText)
                view.findViewById<TextView>(R.id.playbackControlWidgetSubtitle)?.setTextColor(colorText)
                view.findViewById<ImageView>(R.id.playbackControlWidgetPrevButton)?.setColorFilter(colorText)
                view.findViewById<ImageView>(R.id.playbackControlWidgetPlayPauseButton)?.setColorFilter(colorText)
                view.findViewById<ImageView>(R.id.playbackControlWidgetNextButton)?.setColorFilter(colorText)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        fun getPendingIntentFlags(): Int {
            // FLAG_IMMUTABLE states the mutability that Android 12 and later require for every
            // PendingIntent.
            return PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        }
        private val logTag = "AudioWidgetProvider"
        /**
         * These strings are set on the button intents and matched in onReceive, so one constant
         * governs both sides.
         */
        private val prevAction = "me.tortalor.capriccio.audio.AudioService.n44992930.widgetPrevButtonAction"
        private val nextAction = "me.tortalor.capriccio.audio.AudioService.n44992930.widgetNextButtonAction"
        private val playPauseAction = "me.tortalor.capriccio.audio.AudioService.n44992930.widgetPlayPauseButtonAction"
        fun getPrevAction(): String { return prevAction }
        fun getNextAction(): String { return nextAction }
        fun getPlayPauseAction(): String { return playPauseAction }
    }

    /* AppWidgetProvider *************************************************************************/

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        // Saved colors are applied here. If the notification data is null, nothing is updated and
        // the widget keeps whatever it last showed.
        if (appWidgetManager == null) return
        if (appWidgetIds == null) return
        try {
            val data = AudioPlayer.getNotificationData(true) ?: return
            applyToWidgets(appWidgetManager, appWidgetIds, data, true)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * A resize changes the minimum height, so the widget is rebuilt, which may switch it to a
     * different layout.
     */
    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        if (appWidgetManager == null) return
        try {
            val data = AudioPlayer.getNotificationData(true) ?: return
            applyToWidgets(appWidgetManager, intArrayOf(appWidgetId), data, true)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e(logTag, "onReceive")
        // The base class still dispatches the standard widget broadcasts to onUpdate and
        // onAppWidgetOptionsChanged. The custom button actions match none of them and fall through
        // to the when below.
        super.onReceive(context, intent)
        if (intent == null) return
        try {
            when (intent.action) {
                prevAction -> {
                    // The process may have been started just for this broadcast, so initialization
                    // is attempted first. The playback call runs only if the application then
                    // reports itself initialized, and any exception is swallowed.
                    if (MainApplication.instance?.isInitialized != true) {
                        MainApplication.instance?.initialize(false)
                    }
                    if (MainApplication.instance?.isInitialized == true) {
                        AudioPlayer.playPrevious(false)
                    }
                }
                nextAction -> {
                    if (MainApplication.instance?.isInitialized != true) {
                        MainApplication.instance?.initialize(false)
                    }
                    if (MainApplication.instance?.isInitialized == true) {
                        AudioPlayer.playNext(false)
                    }
                }
                playPauseAction -> {
                    if (MainApplication.instance?.isInitialized != true) {
                        MainApplication.instance?.initialize(false)
                    }
                    if (MainApplication.instance?.isInitialized == true) {
                        AudioPlayer.togglePlayPause(false)
                    }
                }
            }
        } catch (ignore: Exception) { }
    }
}
