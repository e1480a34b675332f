package me.tortalor.capricciolib.audio

import android.os.Binder

/**
 * What AudioService.onBind hands to a binding client, so the client can reach the service
 * itself (to call initialize() and the focus and volume functions).
 */
class ServiceBinder(private val service: AudioService) : Binder() {
    fun getService(): AudioService {
        return service
    }
}
