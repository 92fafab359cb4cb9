package app.util

import android.content.Context
import android.provider.Settings
import com.bradavia.dianjia.MyApplication

object VersionUtils {
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** The Android id of this device; used at login when there is no push client id. */
    fun getDeviceId(): String =
        Settings.Secure.getString(MyApplication.instance.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
