// Stand-in for Getui push's message service (com.igexin.sdk): the app's subclass, declared in
// the manifest, is started by PushManager.deliver with a pushed payload and receives it in
// onReceiveMessageData.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

abstract class GTIntentService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getByteArrayExtra(PushManager.EXTRA_PAYLOAD)?.let { onReceiveMessageData(this, GTTransmitMessage(it)) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    abstract fun onReceiveClientId(context: Context?, clientid: String?)

    abstract fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?)

    abstract fun onReceiveServicePid(context: Context?, pid: Int)

    abstract fun onReceiveOnlineState(context: Context?, online: Boolean)

    abstract fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?)

    abstract fun onNotificationMessageArrived(context: Context?, gtNotificationMessage: GTNotificationMessage?)

    abstract fun onNotificationMessageClicked(context: Context?, gtNotificationMessage: GTNotificationMessage?)
}
