/*
 * Runs the scan-to-order screen. It turns barcodes from the camera scan view and from gallery
 * images into product lookups. Camera and gallery codes both go through onResult2, which cleans up
 * the code, pauses continuous scanning and asks the presenter to search. The presenter answers
 * through showGroups, addScanGoods or refreshList, which show popups or resume scanning. Lifecycle
 * callbacks are forwarded to the RemoteView, and MyScanner is registered only between onStart and
 * onStop.
 */
package com.bradavia.dianjia.mvp.goods.scan_order

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack
import com.huawei.hms.hmsscankit.OnResultCallback
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.GoodsGroup
import com.bradavia.dianjia.bean.ScanGoods
import com.bradavia.dianjia.dialog.ScanGoodsPopup
import com.bradavia.dianjia.dialog.ScanOrderGroupPoupu
import com.bradavia.dianjia.goods_utils.GoodsUtil
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.goods.scan_goods.ScanGoodsAct
import com.bradavia.dianjia.utils.tools.MyScanner
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.callback.RequestCallback
import com.permissionx.guolindev.request.ExplainScope
import com.permissionx.guolindev.request.ForwardScope
import d.f.a.a.c.s
import app.scanorder.adapter.ScanOrderAdapterView
import app.scanorder.adapter.ScanOrderAdapter
import app.config.AppEnvironment
import app.util.CollectionUtils
import app.util.PreferenceStore
import app.util.StringUtil
import kotlinx.android.synthetic.main.act_goods_scan_order.*
import org.greenrobot.eventbus.EventBus

class ScanOrderAct : BaseMvpActivity<ScanOrderAdapterView, ScanOrderPresenter>(),
    ScanOrderAdapterView,
    MyScanner.ScanListener {

    /**
     * Created in initData, registered in onStart and unregistered in onStop, so it only listens
     * while the screen is visible.
     */
    private var scanner: MyScanner? = null  //扫码器
    /**
     * Nullable and always reached through ?., so lifecycle callbacks that run before initData
     * builds it do nothing instead of crashing.
     */
    var scanView: RemoteView? = null  //华为扫描控件

    override fun getLayoutId(): Int {
        return R.layout.act_goods_scan_order
    }

    override fun initData(savedInstanceState: Bundle?) {
        MobclickAgent.onEvent(activity, "scanOrder")

        tv_topTitle.text = "扫码订货"
        iv_topRight.setImageResource(R.mipmap.scan_photo)
        iv_topRight.visibility = View.VISIBLE

        ll_topRight.visibility = View.VISIBLE

        setListeners()

        //扫描器
        scanner = MyScanner(this)

        // 创建RemoteView实例。
        scanView = RemoteView.Builder().setContext(this).setFormat(HmsScan.ALL_SCAN_TYPE).build()


        //扫描
        scanView?.setOnLightVisibleCallback(object : OnLightVisibleCallBack {
            // The flash button is only ever made visible here and never hidden again, even when
            // visible turns false.
            override fun onVisibleChanged(visible: Boolean) {
                // 显示闪光灯按钮。
                if (visible) iv_light.visibility = View.VISIBLE

            }
        })
        scanView?.setOnResultCallback(object : OnResultCallback {
            override fun onResult(
                scans: Array<HmsScan>?
            ) {
                // Check the result.
                if (scans != null && scans.isNotEmpty() && scans[0] != null) {
                    // Only the first decoded code is used; any other codes in the same frame are
                    // dropped.
                    onResult2(scans[0].originalValue)
                }
            }
        })
        // Binding ScanViewand LifecycleObserver.
        scanView?.onCreate(savedInstanceState)

        // The scan view fills the whole fl_rim frame, which also sets the scan-line animation
        // range in onWindowFocusChanged.
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        fl_rim.addView(scanView, params)
    }


    override fun createPresenter(): ScanOrderPresenter {
        return ScanOrderPresenter(this)
    }

    fun setListeners() {
        //返回
        iv_back.setOnClickListener {
            finish()
        }
        //跳转到商品扫描列表页面
        tv_detail.setOnClickListener {
            openActivityDefault(ScanGoodsAct::class.java)
        }
        //扫码后去订单页面
        tv_toCart.setOnClickListener {
            // The screen closes first and then posts the plain string "to_cart" on the default
            // EventBus, so whatever subscribes to that string decides where the user goes next.
            finish()
            // 发送to_cart事件
            EventBus.getDefault().post("to_cart")
        }

        //灯光
        iv_light.setOnClickListener {
            // A local copy lets the null check smart-cast before reading the light status; if the
            // light is on it is switched off and the off icon is shown, otherwise it is switched
            // on.
            val scanViewLight = scanView
            if (scanViewLight != null && scanViewLight.getLightStatus()) {
                scanView?.switchLight()
                iv_light?.setImageResource(R.mipmap.scan_light_off)
            } else {
                scanView?.switchLight()
                iv_light?.setImageResource(R.mipmap.scan_light_on)
            }
        }

        //从相册选择图片
        ll_topRight.setOnClickListener {
            // Reading the gallery needs storage permission; the two rationale objects below supply
            // the explain dialog and the go-to-settings dialog when it is refused.
            val permissionRequest = PermissionX.init(activity).permissions("android.permission.READ_EXTERNAL_STORAGE")
            permissionRequest.onExplainRequestReason(StoragePermissionRationale)
            permissionRequest.onForwardToSettings(SettingsPermissionRationale)
            permissionRequest.request(object : RequestCallback {
                override fun onResult(
                    allGranted: Boolean,
                    granted: List<String>,
                    denied: List<String>
                ) {
                    if (allGranted) {
                        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        intent.setDataAndType(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*")
                        // firstValue is the request code that onActivityResult matches to
                        // recognise the picked image.
                        startActivityForResult(intent, firstValue)
                    } else {
                        s.c("您拒绝了权限")
                    }
                }
            })
        }
    }

    override fun showProgress(text: String) {
        showLoadingDefault(text)
    }

    override fun hideProgress() {
        hideLoadingDefault()
    }

    /**
     * Resumes the continuous scanning that onResult2 paused before starting a search.
     */
    override fun refreshList() {
        scanView?.resumeContinuouslyScan()
    }

    override fun showGroups(barcode: String, goodsGroupList: List<GoodsGroup>) {
        // With no matching groups a message is shown and scanning resumes; otherwise scanning
        // stays paused while the popup is open.
        if (CollectionUtils.isEmptyList(goodsGroupList)){
            s.c("未找到商品")
            refreshList()
        } else {
            //是否自营
            val isSelfPurchased = GoodsUtil.hasBarcode(barcode)

            // The popup adapter is filled from presenter.goodsGroups rather than the
            // goodsGroupList argument, and the self-purchased flag comes from
            // GoodsUtil.hasBarcode.
            ScanOrderGroupPoupu(this)
                .showGroupPopup(ScanOrderAdapter(this, presenter.goodsGroups, isSelfPurchased))
        }
    }

    override fun addScanGoods(scanGoods: ScanGoods) {
        ScanGoodsPopup(this).showGoodsPopup(scanGoods)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //相册返回的图片
        if (requestCode == firstValue) {
            // A cancelled pick delivers no intent, so nothing is decoded; resultCode itself is not
            // checked.
            if (data == null) {
                return
            }
            try {
                val uri = data.data
                val bitmap = MediaStore.Images.Media.getBitmap(
                    contentResolver,
                    uri
                )
                //构建HmsScanAnalyzerOptions
                val options = HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create()
                // Photo mode decodes a still bitmap rather than camera frames; as with the live
                // camera, only the first result goes on to onResult2.
                val result = ScanUtil.decodeWithBitmap(activity, bitmap, options)
                if (result != null && result.isNotEmpty()) {
                    onResult2(result[0].originalValue)
                } else {
                    s.c("识别失败")
                }
            } catch (e: Exception) {
                // Errors while loading or decoding the bitmap are only logged, so the user sees no
                // message in that case.
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scanView?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        scanView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        scanView?.onResume()
    }

    override fun onStart() {
        super.onStart()
        scanView?.onStart()

        scanner?.register()
    }

    override fun onStop() {
        super.onStop()
        scanView?.onStop()

        scanner?.unregister()
    }

    /**
     * Runs on every focus change, so the scan-line animation restarts each time the window regains
     * focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        /** View在屏幕中左上角的偏移位置  */
        val cursor = IntArray(2)
        fl_rim.getLocationInWindow(cursor)

        //设置扫描线移动的范围
        val translateAnim = TranslateAnimation(
            fl_rim.left.toFloat(),
            fl_rim.left.toFloat(),
            fl_rim.top.toFloat(),
            (fl_rim.bottom * 0.8).toFloat()
        )
        // For example, if fl_rim has top 100 and bottom 1100, the line slides from 100 to 880
        // (1100 × 0.8) over 3 seconds and repeats forever.
        translateAnim.duration = 3000
        translateAnim.repeatCount = Animation.INFINITE
        iv_scanLine.startAnimation(translateAnim)
    }


    //应用权限
    private object StoragePermissionRationale : ExplainReasonCallback {
        override fun onExplainReason(request: ExplainScope, permissions: List<String>) {
            request.showRequestReasonDialog(permissions, "使用照片需要存储权限", "确定", "取消")
        }
    }

    private object SettingsPermissionRationale : ForwardToSettingsCallback {
        override fun onForwardToSettings(request: ForwardScope, permissions: List<String>) {
            request.showForwardToSettingsDialog(permissions, "请在应用设置中开启存储权限", "确定", "取消")
        }
    }


    /**
     * Receives raw codes from the live scan and from gallery images, and turns them into a
     * digits-only barcode before searching.
     */
    override fun onResult2(barcode: String) {
        var barcode2 = barcode

        //空值
        if (StringUtil.isEmpty(barcode2)){
            return
        }

        //条码o格式
        if (PreferenceStore.getInstance().getBooleanOrDefault(
                "priceTag",
                AppEnvironment.isLocalEnv()) && barcode2.contains("o")) {
            // When the "priceTag" preference is on (it defaults to AppEnvironment.isLocalEnv()), a
            // code containing "o" must split into exactly four parts, and the third part is the
            // barcode. For example, "Ao B o6901234o9" written as "AoBo6901234o9" becomes
            // ["A","B","6901234","9"], giving "6901234", while "1o2o3" has three parts and is
            // rejected.
            val barcodes = barcode2.split("o")
            if (barcodes.size == 4){
                barcode2 = barcodes[2]
            } else {
                // This error message quotes the original scanned text, not the split parts;
                // scanning is not paused, so the camera keeps reading.
                s.c("${barcode} 商品条码解析错误，请重新扫码")
                return
            }
        }

        // Only all-digit codes are searched. Scanning is paused first so the same code isn't sent
        // again while the presenter works, and refreshList resumes it.
        if (StringUtil.isDigits(barcode2)) {
            //暂停扫码
            scanView?.pauseContinuouslyScan()
            presenter.searchItem(barcode2)
        } else {
            s.c("${barcode2} 商品条码解析错误，请重新扫码")
        }
    }
}
