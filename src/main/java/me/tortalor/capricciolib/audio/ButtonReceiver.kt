package me.tortalor.capricciolib.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The notification's previous, play/pause and next buttons. The actions are the ones
 * AudioService registers and puts in the buttons' PendingIntents.
 */
class ButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action ?: return
        when {
            action.endsWith(".notificationPrevButtonAction") -> AudioPlayer.playPrevious(false)
            action.endsWith(".notificationNextButtonAction") -> AudioPlayer.playNext(false)
            action.endsWith(".notificationPlayPauseButtonAction") -> AudioPlayer.togglePlayPause(false)
        }
    }
}
