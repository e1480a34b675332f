/*
 * Handles ACTION_VIEW intents by bringing the main activity to the front, passing the link URI to
 * the application, and always finishing itself.
 */
package me.tortalor.capriccio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class OpenSharedLinkActivity: Activity()  {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent?.action == Intent.ACTION_VIEW) {
            // A missing data URI becomes Uri.EMPTY and is still passed on.
            val uri: Uri = intent?.data ?: Uri.EMPTY

            val intent = Intent(
                applicationContext,
                MainActivity::class.java
            )
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent)
            (application as MainApplication?)?.onLinkUri(uri)
        }
        finish()
    }
}
