package me.tortalor.capricciolib.audio

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.util.Log

/**
 * Observes Settings.System, where the device volume is kept. It fires for any system setting,
 * so a change does not always mean the volume moved. Nothing in this version takes the volume
 * from it; it logs the change (the volume itself is read with AudioService.getVolumeFraction).
 */
class VolumeObserver(handler: Handler) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        onChange(selfChange, null)
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        Log.d("VolumeObserver", "setting changed: $uri")
    }
}
