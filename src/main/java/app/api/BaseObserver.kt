/*
 * Routes each Retrofit result to one of three callbacks. A parsed response goes to onSuccess or
 * onServerError, depending on its succeed flag, unless NetManager has already handled it as an
 * expired login. Any thrown error is sorted by type into onFailure, with a numeric code and a
 * short Chinese message.
 */
package app.api

import android.text.TextUtils
import com.google.gson.JsonParseException
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.bradavia.dianjia.api.BaseBean
import app.util.LogUtils
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.text.ParseException
import org.json.JSONException

abstract class BaseObserver : Observer<BaseBean> {
    val parseErrorCode = 1
    val requestErrorCode = 2
    val connectErrorCode = 3
    val timeoutErrorCode = 4
    val unknownErrorCode = 5

    abstract fun onSuccess(json: BaseBean)
    abstract fun onFailure(errorCode: Int, errorMessage: String)
    abstract fun onServerError(json: BaseBean)

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(json: BaseBean) {
        // When the login has expired, NetManager shows the prompt itself, and neither onSuccess
        // nor onServerError runs.
        if (!NetManager.getInstance().checkLoginExpired(json)) {
            if (json.succeed()) {
                onSuccess(json)
            } else {
                onServerError(json)
            }
        }
    }

    override fun onError(e: Throwable) {
        if (!TextUtils.isEmpty(e.message)) {
            LogUtils.instance.error("Retrofit", e.message!!)
        }
        // Branches are tried in order. SocketTimeoutException is an InterruptedIOException, so it
        // lands in the timeout case, and anything unmatched gets code 5.
        when (e) {
            is HttpException -> onFailure(requestErrorCode,"请求失败")//HTTP错误
            is ConnectException, is UnknownHostException -> onFailure(connectErrorCode,"连接失败")//连接错误
            is InterruptedIOException -> onFailure(timeoutErrorCode,"连接超时")//连接超时
            is JsonParseException, is JSONException, is ParseException -> {//解析错误
                onFailure(parseErrorCode,"解析失败")
            }
            else -> onFailure(unknownErrorCode,"未知错误")
        }
    }

    override fun onComplete() {

    }
}
