/*
 * Receives pass-through push messages, parses each payload as JSON into a Notice, and posts it as
 * a system notification that opens NoticeAct, then briefly wakes the screen. onReceiveMessageData
 * feeds showNotification. On Android O and later, showNotification first registers the "notice"
 * channel and opens its settings screen if the user has disabled it. It then builds the
 * notification, posts it under a counter-based id and calls wakeUpScreen last. The other SDK
 * callbacks are left empty.
 */
package com.bradavia.dianjia.service

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import app.api.NetManager
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Notice
import com.bradavia.dianjia.mvp.mine.notice.NoticeAct
import common.util.ToastUtil

/**
 * 继承 GTIntentService 接收个推的透传消息, 并将其显示为通知<br>
 * onReceiveMessageData 处理透传消息<br>
 */

class MyIntentService : GTIntentService() {
    /**
     * Incremented after each notify, so notifications from this service instance get distinct ids
     * and don't replace each other; three messages get ids 0, 1 and 2.
     */
    internal var notificationId = 0
    fun showNotification(context: Context, message: Notice) {
        //创建一个NotificationManager
        lateinit var mNotifyMgr: NotificationManager
        mNotifyMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        //Intent用于设置跳转的Activity
        val mIntent = Intent(this, NoticeAct::class.java)
        mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        //PendingIntent设置pendingIntent
        val mPendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Channels exist only from API 26; registering the same id again for each message keeps
        // the existing channel and its user-set importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel("notice", "消息", NotificationManager.IMPORTANCE_DEFAULT)
            //注册channel
            mNotifyMgr.createNotificationChannel(notificationChannel)

            // If the user set this channel to no importance, the notification would not show, so
            // the channel settings screen is opened in a new task with a toast asking to enable
            // it. The notification is still posted afterwards.
            if(mNotifyMgr.getNotificationChannel(notificationChannel.id).importance == NotificationManager.IMPORTANCE_NONE){
                //说明app的推送通知被关闭
                var intent = Intent()
                intent.action = "android.settings.CHANNEL_NOTIFICATION_SETTINGS"
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName())
                intent.putExtra("android.provider.extra.CHANNEL_ID", notificationChannel.id)
                startActivity(intent)
                ToastUtil.show("请手动将通知打开")
            }
        }

        //创建builder，通过notification.build()就可以创建notification
        val mBuilder = NotificationCompat.Builder(context, "notice")
        mBuilder.setContentTitle(resources.getString(R.string.app_name));//设置通知中心的标题
        mBuilder.setContentText(message.title);//设置通知中心中的内容
        /*
         * 将Intent与Notification关联起来，这样用户点击通知消息后，才能够跳转到Intent所对应的界面中，这一步是非常重要的，
         * mPendingIntent在上面已经讲过
         */
        mBuilder.setContentIntent(mPendingIntent)
        mBuilder.setWhen(System.currentTimeMillis())

        // Priority affects display only before API 26; on newer versions the channel importance
        // applies instead.
        mBuilder.priority = Notification.PRIORITY_MAX
        //设置可以清除
        mBuilder.setAutoCancel(true);
        //设置小图标
        mBuilder.setSmallIcon(R.mipmap.logo);
        //设置大图标
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.logo));

        mBuilder.color = Color.WHITE

        val notification = mBuilder.build()
        // Post-increment: this notification uses the current id, then the counter advances for the
        // next one.
        mNotifyMgr.notify(notificationId++, notification)

        wakeUpScreen(context)
    }


    /**
     * Disables the keyguard, then acquires and at once releases a wake lock that turns the screen
     * on. ON_AFTER_RELEASE keeps the screen lit a little longer after the release, and the
     * keyguard is re-enabled at the end.
     */
    @SuppressLint("InvalidWakeLockTag")
    /**
     * 解除键盘锁并唤醒屏幕
     */
    fun wakeUpScreen(context: Context) {
        //获取键盘锁管理器对象
        var keyguardManager: KeyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        //创建一个键盘锁
        val myKeyguardLock = keyguardManager.newKeyguardLock("unLock");


        myKeyguardLock.disableKeyguard()//解锁

        //获取PowerManager.WakeLock对象,最后的参数是LogCat里用的Tag
        var m_wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE, "bright");
        //点亮屏幕
        m_wakeLock.acquire();
        //任务结束后释放
        m_wakeLock.release();
        //恢复键盘锁
        myKeyguardLock.reenableKeyguard()
    }

    override fun onReceiveClientId(context: Context?, clientid: String?) {

    }

    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
        try {
            // The payload bytes are decoded with the platform default charset. A null message or
            // context, or JSON that Gson cannot map to Notice, throws and is caught below, so that
            // message is dropped without a notification.
            val data : String= String(msg!!.payload)
            val mNotice: Notice = NetManager.getGson().fromJson(data,Notice::class.java)
            showNotification(context!!, mNotice)
        } catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun onReceiveServicePid(context: Context?, pid: Int) {

    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {

    }

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {

    }

    override fun onNotificationMessageArrived(context: Context?, gtNotificationMessage: GTNotificationMessage?) {

    }

    override fun onNotificationMessageClicked(context: Context?, gtNotificationMessage: GTNotificationMessage?) {

    }
}
