// Stand-in for Getui push's core service (com.igexin.sdk): the real one keeps a connection to
// its maker's push servers. Here it holds none; messages come through PushManager.deliver.
package com.igexin.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class PushService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
