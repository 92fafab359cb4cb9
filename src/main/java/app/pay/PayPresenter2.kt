/*
 * Starts online order payments through the CCB, WeChat and Alipay channels, and recharges through
 * WeChat and Alipay. Each public method adds channel fields to ApiUrls.commonParams, posts them
 * with NetManager, and in onSuccess reads the reply data as a JSONObject. The CCB path hands an
 * HTML text to the view. The WeChat paths build a PayReq and send it through the WeChat API. The
 * Alipay paths run PayTask on a new thread and post its result to the shared handler, which shows
 * a dialog; request failures, server errors and parse errors are shown through ToastUtil.
 */
package app.pay

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.mvp.base.BasePresenter
import app.popup.ConfirmDialog
import app.util.NumberUtils
import app.util.PayResult
import app.util.StringUtil
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Recharge
import common.util.ToastUtil
import org.json.JSONObject

// 支付
class PayPresenter2(
        var activity: RxAppCompatActivity) : BasePresenter<PayCallback>() {

    // 支付宝消息
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the presenter, so
        // dialogs for Alipay results appear on that thread, not on the worker thread that sent the
        // message.
        override fun handleMessage(msg: Message) {
            // Only what == 1 is handled, the value both Alipay runnables set; any other message is
            // ignored.
            when (msg.what) {
                1 -> {
                    val map: HashMap<String, String> = msg.obj as HashMap<String,String>
                    val payResult = PayResult(map)
                    val resultInfo = payResult.resultInfo
                    // The status is compared as a string, so it must match exactly; any other
                    // value, including null, falls through to the failure dialog.
                    val resultStatus = payResult.resultStatus

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ConfirmDialog(activity).showSimple("支付成功","确定")
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果确认中
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ConfirmDialog(activity).showSimple("支付结果确认中","确定")
                        } else {
                            // 其他值判断为支付失败
                            ConfirmDialog(activity).showSimple("支付失败","确定")
                        }
                    }

                }
            }
        }
    }

    /**
     * 建行支付
     */
    fun payCcb(amount: Double, sheetNo: String) {
        // The sheet number goes into both out_trade_no and body, and total is Double.toString, so
        // 12.5 is sent as "12.5" and 100.0 as "100.0".
        val apiUrls = ApiUrls.instance
        val params = apiUrls.commonParams
        params["out_trade_no"] = sheetNo  // 支付流水号
        params["body"] = sheetNo
        params["payWay"] = "ccb"          // "ccb" 代表建行支付
        params["total"] = amount.toString()   // 支付的总金额
        // All three order methods post to onlinePayParametersUrl and differ only in payWay and in
        // how onSuccess reads the reply.
        NetManager.post(activity, apiUrls.onlinePayParametersUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean)  {
                val jsonObject: JSONObject
                try {
                    // The data is written back to JSON with Gson and reparsed with org.json, so a
                    // missing key makes getString throw JSONException, which the catch turns into
                    // the error toast.
                    jsonObject = JSONObject(NetManager.gsonInstance().toJson(baseBean.data))
                    val sHtmlText = jsonObject.getString("sHtmlText")
                    if (StringUtil.instance.isBlank(sHtmlText)) {
                        ToastUtil.showMessage("建行支付出错")
                    } else {
                        // A non-blank HTML text is passed to the view together with the value 1;
                        // what happens to it then is up to the view.
                        view!!.onPayResult(sHtmlText, 1)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showMessage("建行支付出错")
                }

            }

            override fun onFailure(code: Int, errorMeg: String) {
                ToastUtil.showToast(errorMeg)
            }

            // A server-side error shows the msg carried in the BaseBean.
            override fun onServerError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
            }
        })
    }

    /**
     * 微信支付
     */
    fun payWechat(amount: Double, sheetNo: String) {
        val apiUrls = ApiUrls.instance
        val params = apiUrls.commonParams
        params["out_trade_no"] = sheetNo
        params["body"] = sheetNo
        params["payWay"] = "wx"
        params["total"] = amount.toString()
        NetManager.post(activity, apiUrls.onlinePayParametersUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean)  {
                val jsonObject: JSONObject
                try {
                    jsonObject = JSONObject(NetManager.gsonInstance().toJson(baseBean.data))
                    val appid = jsonObject.getString("appid")
                    val  noncestr = jsonObject.getString("noncestr")
                    val _package = jsonObject.getString("package")
                    val partnerid = jsonObject.getString("partnerid")
                    val prepayid = jsonObject.getString("prepayid")
                    val sign = jsonObject.getString("sign")
                    val timestamp = jsonObject.getString("timestamp")
                    // The view gets the appid before the install check, so it receives it even
                    // when no request is sent.
                    view!!.onPayMessage(appid)

                    // The WeChat API is created and registered with the appid from the reply
                    // rather than a local constant, and registration comes before sendReq.
                    val api = WXAPIFactory.createWXAPI(activity, appid, false)
                    // 将该app注册到微信
                    api.registerApp(appid)

                    if (!api.isWXAppInstalled) {
                        // 提醒用户没有安装微信
                        ToastUtil.showToast("没有安装微信")
                        // This return only leaves onSuccess; the view is not told that the payment
                        // did not start.
                        return
                    }
                    // Every PayReq field is copied unchanged from the reply, where the server also
                    // supplies the sign, so changing any value on the client would no longer match
                    // that signature.
                    val request = PayReq()
                    request.appId = appid
                    request.partnerId = partnerid
                    request.prepayId = prepayid
                    request.packageValue = _package
                    request.nonceStr = noncestr
                    request.timeStamp = timestamp
                    request.sign = sign
                    // sendReq only hands the request to WeChat; the payment outcome is not
                    // delivered back to this callback.
                    api.sendReq(request)
                } catch (e: Exception) {
                    // In the WeChat paths a parse failure is logged and the user sees an error
                    // message.
                    e.printStackTrace()
                    ToastUtil.showToast("支付解析错误")
                }

            }

            override fun onFailure(code: Int, errorMeg: String) {
                ToastUtil.showToast(errorMeg)
            }

            override fun onServerError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
            }
        })

    }

    /**
     * 支付宝支付
     */
    fun payAlipay(amount: Double, sheetNo: String) {
        val apiUrls = ApiUrls.instance
        val params = apiUrls.commonParams
        params["out_trade_no"] = sheetNo    // 支付流水号
        params["body"] = sheetNo
        params["payWay"] = "zfb"      // 支付宝支付
        params["total"] = amount.toString()  // 支付的金额
        NetManager.post(activity, apiUrls.onlinePayParametersUrl, params, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean)  {

                val jsonObject: JSONObject
                try {
                    // 支付宝支付
                    jsonObject = JSONObject(NetManager.gsonInstance().toJson(baseBean.data))
                    // The order string is nested in sParaTemp.orderInfoV2; if the object or the
                    // key is missing, the call throws and the parse error toast is shown.
                    val sParaTemp = jsonObject.getJSONObject("sParaTemp")
                    val payInfo = sParaTemp.getString("orderInfoV2")
                    val payRunnable = Runnable {
                        // PayTask.payV2 blocks until the Alipay flow ends, which is why it runs on
                        // its own thread; true lets the SDK show its loading indicator.
                        val alipay = PayTask(activity)
                        // 调用支付接口，获取支付结果
                        val result = alipay.payV2(payInfo, true)
                        val msg = Message()
                        msg.what = 1
                        msg.obj = result
                        // The result map returns to the UI side as what = 1 through the handler,
                        // and the thread ends after sending it.
                        handler.sendMessage(msg)
                    }
                    // 异步调用
                    val payThread = Thread(payRunnable)
                    // A new thread is started for each payment and nothing waits on it, so this
                    // callback returns before the user has paid.
                    payThread.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showToast("支付解析错误")
                }

            }
            override fun onFailure(code: Int, errorMeg: String) {
                ToastUtil.showToast(errorMeg)
            }

            override fun onServerError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
            }
        })
    }

    /**
     * 充值微信支付
     */
    fun rechargeWechat(recharge: Recharge) {
        // Recharges use the key pay_way instead of payWay and post to rechargePayParametersUrl,
        // sending a fixed body text, the recharge id, the formatted amount and the branch numbers
        // from AppState.
        val apiUrls = ApiUrls.instance
        val param = apiUrls.commonParams
        param["pay_way"] = "wx"           // 微信支付
        param["body"] = "充值"        // 支付的说明内容
        param["recharge_id"] = recharge.id
        param["pay_amt"] = NumberUtils.instance.formatDouble(recharge.payAmt)         // 充值的钱数
        // Of the two recharge methods only this one sends code, set to the WeChat app id from the
        // common settings.
        param["code"] = AppState.commonSetting.wxAppId
        param["dc_branch_no"] = AppState.admin.dbBranchNo
        param["branch_no"] = AppState.admin.branchNo

        NetManager.post(activity, apiUrls.rechargePayParametersUrl, param, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean)  {
                val jsonObject: JSONObject
                try {
                    jsonObject = JSONObject(NetManager.gsonInstance().toJson(baseBean.data))
                    val appid = jsonObject.getString("appid")   // 移动应用AppId
                    val noncestr = jsonObject.getString("noncestr") // 随机字符串
                    val _package = jsonObject.getString("package")
                    // 商家号
                    val partnerid = jsonObject.getString("partnerid")
                    // 支付Id
                    val prepayid = jsonObject.getString("prepayid")
                    // 签名
                    val sign = jsonObject.getString("sign")
                    val timestamp = jsonObject.getString("timestamp")
                    // From here the flow matches payWechat: the view gets the appid, then the
                    // install check, then the PayReq.
                    view!!.onPayMessage(appid)

                    val api = WXAPIFactory.createWXAPI(activity, appid, false)
                    // 将该app注册到微信
                    api.registerApp(appid)

                    if (!api.isWXAppInstalled) {
                        // 提醒用户没有安装微信
                        ToastUtil.showToast("没有安装微信")
                        return
                    }
                    val request = PayReq()
                    request.appId = appid
                    request.partnerId = partnerid
                    request.prepayId = prepayid
                    request.packageValue = _package
                    request.nonceStr = noncestr
                    request.timeStamp = timestamp
                    request.sign = sign
                    api.sendReq(request)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showToast("支付解析错误")
                }

            }

            // In the recharge paths, request failures and server errors both go through
            // showMessage.
            override fun onFailure(code: Int, errorMsg: String) {
                ToastUtil.showMessage(errorMsg)
            }

            override fun onServerError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
            }
        })
    }

    /**
     * 充值支付宝支付
     */
    fun rechargeAlipay(recharge: Recharge) {
        val apiUrls = ApiUrls.instance
        val param = apiUrls.commonParams
        // pay_way is zfb here and no code key is sent; otherwise the parameters match
        // rechargeWechat.
        param["pay_way"] = "zfb"  // 支付宝支付
        param["body"] = "充值"    // 支付的说明内容
        param["recharge_id"] = recharge.id
        param["pay_amt"] = NumberUtils.instance.formatDouble(recharge.payAmt) // 充值的钱数
        param["dc_branch_no"] = AppState.admin.dbBranchNo
        param["branch_no"] = AppState.admin.branchNo
        NetManager.post(activity, apiUrls.rechargePayParametersUrl, param, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                val jsonObject: JSONObject
                try {
                    // 支付宝支付
                    jsonObject = JSONObject(NetManager.gsonInstance().toJson(baseBean.data))
                    val sParaTemp = jsonObject.getJSONObject("sParaTemp")
                    val payInfo = sParaTemp.getString("orderInfoV2")
                    // The result goes through the same handler as payAlipay, so recharges and
                    // orders show the same three dialogs.
                    val payRunnable = Runnable {
                        val alipay = PayTask(activity)
                        // 调用支付接口，获取支付结果
                        val result = alipay.payV2(payInfo, true)
                        val msg = Message()
                        msg.what = 1
                        msg.obj = result
                        handler.sendMessage(msg)
                    }
                    // 异步调用
                    val payThread = Thread(payRunnable)
                    // As in payAlipay, onSuccess returns as soon as the thread starts, and the
                    // outcome arrives later through the handler.
                    payThread.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showToast("支付解析错误")
                }

            }

            override fun onFailure(code: Int, errorMsg: String) {
                ToastUtil.showMessage(errorMsg)
            }

            override fun onServerError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
            }
        })

    }
}
