package common.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.bradavia.dianjia.MyApplication

/** Short toasts from any thread; every kind shows the message the same way. */
object ToastUtil {
    private val handler = Handler(Looper.getMainLooper())

    fun show(msg: String) {
        handler.post { Toast.makeText(MyApplication.instance, msg, Toast.LENGTH_SHORT).show() }
    }

    fun showMessage(msg: String) = show(msg)
    fun showToast(msg: String) = show(msg)
    fun showError(msg: String) = show(msg)
    fun showInfo(msg: String) = show(msg)
    fun showSuccess(msg: String) = show(msg)
    fun showWarning(msg: String) = show(msg)
}
