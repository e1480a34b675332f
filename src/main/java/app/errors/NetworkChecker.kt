/*
 * Reports whether the active network is cellular, using the application context held by
 * MainApplication.
 */
package app.errors

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import me.tortalor.capriccio.MainApplication

object NetworkChecker {
    fun isOnCellular(): Boolean {
        try {
            val context = MainApplication.context ?: return false
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps: NetworkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            // Wi-Fi and Ethernet are checked first, so a network that also reports cellular
            // transport counts as not cellular. A missing context, missing capabilities or any
            // exception all yield false.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return false
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return false
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return true
        } catch (_: Exception) { }
        return false
    }
}
