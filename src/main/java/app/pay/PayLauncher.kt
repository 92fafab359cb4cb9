package app.pay

import android.content.Intent
import android.net.Uri
import app.config.AppEnvironment
import app.config.AppState
import app.mvp.base.BasePresenter
import app.util.LogUtils
import app.util.PreferenceStore
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.bean.Recharge
import d.f.a.a.c.s
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Holds the activity that serves both as the context for the WeChat API and as the starter of the
 * Alipay intent.
 */
class PayLauncher(var activity: RxAppCompatActivity) : BasePresenter<Any>(){

    fun launchWxMiniPay(payAmt : Double, orderNo : String, type: String){
        var mSetting = AppState.commonSetting
        val wxAppID =mSetting.getWxAppId() // 填移动应用（App）的AppId，非小程序的AppID
        val msgApi = WXAPIFactory.createWXAPI(activity, wxAppID)
        // 将该app注册到微信
        msgApi.registerApp(wxAppID)

        val req = WXLaunchMiniProgram.Req()
        req.userName = mSetting.getWxMiniOrginId() // 填小程序原始id
        var payParams=""
        // Parameters are joined as plain text onto the configured page path, and payAmt uses
        // Double's string form, so an amount of 10.0 appears as payAmt=10.0.
        payParams = mSetting.getWxMiniPayUrl() +
                "?platform=1" + "&username="+ AppState.admin.username+"&orderNo="+orderNo+"&payAmt="+payAmt+"&type="+type +
                "&dc_branch_no=" + AppState.admin.dbBranchNo
        req.path = payParams  //拉起小程序页面的可带参路径
        LogUtils.instance.info("小程序支付参数：",payParams)


        // The mini program version to open comes from the stored miniPayType preference, falling
        // back to AppEnvironment.envSwitch when none is stored.
        req.miniprogramType = PreferenceStore.instance.getInt("miniPayType",AppEnvironment.envSwitch)   // 可选打开 开发版，体验版和正式版
        // 发送请求
        if (!msgApi.isWXAppInstalled) {
            s.b("没有安装微信")
        } else {
            // The request is sent only when WeChat is installed; otherwise no mini program is
            // launched.
            msgApi.sendReq(req)
        }
    }

    fun launchWxRechargePay(recharge: Recharge){
        var mSetting = AppState.commonSetting
        val wxAppID =mSetting.getWxAppId() // 填移动应用（App）的AppId，非小程序的AppID
        val msgApi = WXAPIFactory.createWXAPI(activity, wxAppID)
        // 将该app注册到微信
        msgApi.registerApp(wxAppID)

        val req = WXLaunchMiniProgram.Req()
        req.userName = mSetting.getWxMiniOrginId() // 填小程序原始id
        var payParams=""
        // Unlike the order path, the recharge path sends pay_amt and branch_no in snake case and
        // identifies the recharge by its id.
        payParams = mSetting.getWxMiniPayUrl() +
                "?platform=1&payType=CZ" + "&username="+ AppState.admin.username+"&pay_amt="+recharge.payAmt+
                "&branch_no="+ AppState.admin.branchNo+
                "&dc_branch_no=" + AppState.admin.dbBranchNo +"&recharge_id=" + recharge.id
        req.path = payParams  //拉起小程序页面的可带参路径
        LogUtils.instance.info("小程序支付参数：",payParams)


        req.miniprogramType = PreferenceStore.instance.getInt("miniPayType",AppEnvironment.envSwitch)   // 可选打开 开发版，体验版和正式版
        // 发送请求
        if (!msgApi.isWXAppInstalled) {
            s.b("没有安装微信")
        } else {
            msgApi.sendReq(req)
        }
    }

    /**
     * 支付宝小程序支付
     */
    fun launchAlipayMiniPay(payAmt : Double, orderNo : String, type: String){
        val data = AppState.commonSetting
        var mZfbPayUrl= data.getZfbMiniPayUrl()
        var zfbAppId = data.getZfbMiniAppid()
        val toPayMsg = "platform=1&username="+ AppState.admin.username+"&orderNo="+orderNo+"&payAmt="+payAmt+"&type="+type+
                "&dc_branch_no=" + AppState.admin.dbBranchNo
        try {
            // The whole parameter string is URL-encoded once so that its & and = stay inside the
            // single query value instead of splitting the alipays URL; for example
            // username=a&orderNo=1 becomes username%3Da%26orderNo%3D1.
            val url = "alipays://platformapi/startapp?&page="+mZfbPayUrl+"&appId="+zfbAppId+"&query="+
            URLEncoder.encode(toPayMsg,"UTF-8")
            LogUtils.instance.info("支付宝小程序支付路径：",url)
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(intent)

        } catch ( e :UnsupportedEncodingException )   {
            // Only the encoding step can raise this exception, and it is thrown before
            // startActivity, so the failure is printed and nothing is launched.
            e.printStackTrace();
        }

    }

    fun launchAlipayRechargePay(recharge: Recharge){
        val data = AppState.commonSetting
        var mZfbPayUrl= data.getZfbMiniPayUrl()
        var zfbAppId = data.getZfbMiniAppid()
        // Carries the same recharge fields as the WeChat recharge path, here sent inside the
        // encoded Alipay query.
        val toPayMsg = "platform=1&payType=CZ&username="+ AppState.admin.username+"&pay_amt="+recharge.payAmt+
                "&branch_no="+ AppState.admin.branchNo+
                "&dc_branch_no=" + AppState.admin.dbBranchNo +"&recharge_id=" + recharge.id
        try {
            val url = "alipays://platformapi/startapp?&page="+mZfbPayUrl+"&appId="+zfbAppId+"&query="+
                    URLEncoder.encode(toPayMsg,"UTF-8")
            LogUtils.instance.info("支付宝小程序支付路径：",url)
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(intent)

        } catch ( e :UnsupportedEncodingException )   {
            e.printStackTrace();
        }
    }
}
