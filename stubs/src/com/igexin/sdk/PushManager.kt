// Stand-in for Getui push's PushManager (com.igexin.sdk): the real one registers the device with
// its maker's push servers, which nothing here may reach, so no client id is ever assigned
// (getClientid answers null). A pushed payload is handed in with deliver (by a test or the start
// command): it starts the app's GTIntentService subclass declared in the manifest, as a push
// arriving from the server would.
package com.igexin.sdk

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

class PushManager private constructor() {

    companion object {
        internal const val EXTRA_PAYLOAD = "com.igexin.sdk.payload"
        private val instance = PushManager()

        @JvmStatic
        fun getInstance(): PushManager = instance
    }

    private var initialized = false

    fun initialize(context: Context) {
        initialized = true
    }

    fun getClientid(context: Context): String? = null

    /** A pass-through message arrives: the app's message service receives the payload. */
    fun deliver(context: Context, payload: ByteArray) {
        if (!initialized) return
        val services = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SERVICES).services.orEmpty()
        val service = services.map { Class.forName(it.name) }.first { GTIntentService::class.java.isAssignableFrom(it) }
        context.startService(Intent(context, service).putExtra(EXTRA_PAYLOAD, payload))
    }
}
