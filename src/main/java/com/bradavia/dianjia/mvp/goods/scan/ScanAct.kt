/*
 * Runs a barcode scan screen that decodes from a live camera view, from a picture picked after
 * storage permission is granted, or from MyScanner events, and every path that yields a code goes
 * through onResult2. initData builds the RemoteView, wires its light and result callbacks, calls
 * its onCreate and places it inside fl_rim. After that, the activity lifecycle overrides forward
 * each stage to it. MyScanner is registered in onStart and unregistered in onStop, so it only
 * reports while the screen is started. Views are looked up through findViewCached, which keeps
 * them in viewCache by id.
 */
package com.bradavia.dianjia.mvp.goods.scan

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack
import com.huawei.hms.hmsscankit.OnResultCallback
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.makeramen.roundedimageview.RoundedImageView
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import com.bradavia.dianjia.utils.tools.MyScanner
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.RequestCallback
import d.f.a.a.c.s
import app.ViewIds
import app.util.StringUtil
import java.io.IOException
import java.util.HashMap

/**
 * Scan screen. A camera decode or a MyScanner callback ends in onResult2, which returns the
 * barcode under "scanResult" with result code largeValue.
 */
class ScanAct : BaseActivity(), MyScanner.ScanListener {
    /**
     * Created in initData; until then the safe calls in onStart and onStop do nothing.
     */
    var scanner: MyScanner? = null
    /**
     * Null until initData builds it, so each lifecycle forward and light action uses a safe call.
     */
    @JvmField
    var remoteView: RemoteView? = null
    /**
     * Filled lazily by findViewCached; a lookup that finds nothing is stored as null and so is
     * searched again on the next call.
     */
    var viewCache: HashMap<Int,View>? = null

    /**
     * Steps run in this order: listeners, scanner, a RemoteView built for every scan format, its
     * callbacks, onCreate with the saved state, then insertion into fl_rim at full size.
     */
    override fun initData(savedInstanceState: Bundle?) {


        (findViewCached(ViewIds.tv_topTitle) as TextView).text = "扫码"
        (findViewCached(ViewIds.iv_topRight) as ImageView).setImageResource(R.mipmap.scan_photo)
        (findViewCached(ViewIds.iv_topRight) as ImageView).visibility = View.VISIBLE
        (findViewCached(ViewIds.ll_topRight) as LinearLayout).visibility = View.VISIBLE

        setListeners()
        scanner = MyScanner(this)

        //2定义一个RemoteView
        remoteView = RemoteView.Builder()
            .setContext(this)
            .setFormat(HmsScan.ALL_SCAN_TYPE)
            .build()


        // The light button is only ever shown here, when the view reports it visible; nothing in
        // this code hides it again.
        remoteView?.let {
            it.setOnLightVisibleCallback(object : OnLightVisibleCallBack {
                override fun onVisibleChanged(visible: Boolean){
                    if (visible){
                        (findViewCached(ViewIds.iv_light) as RoundedImageView).visibility = View.VISIBLE
                    }
                }
            })


        }


        //3设置回调获取返回值
        remoteView?.let {
            // Only the first decoded code is used; a null or empty batch is ignored and the camera
            // keeps scanning.
            it.setOnResultCallback(OnResultCallback {
                //判断扫码结果是否为空，并获取第一个码流
                if (it != null && it.isNotEmpty() && it[0] != null) {
                    onResult2(it[0].originalValue)
                }
            })
        }


        //4，页面生命周期管理
        remoteView?.onCreate(savedInstanceState)


        //5,在onCreate中添加RemoteView
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        (findViewCached(ViewIds.fl_rim) as FrameLayout).addView(remoteView, params)



    }

    fun getRemoteView(): RemoteView? {
        return remoteView
    }

    private fun setListeners() {
        (findViewCached(ViewIds.iv_back) as ImageView).setOnClickListener {
            finish()
        }

        (findViewCached(ViewIds.iv_light) as RoundedImageView).setOnClickListener {
            // The icon follows the status read before switchLight: light on before the tap shows
            // the off icon, otherwise the on icon. With no RemoteView the else branch runs and
            // still sets the on icon.
            if (remoteView != null && remoteView!!.getLightStatus()){
                getRemoteView()?.switchLight()
                (findViewCached(ViewIds.iv_light) as RoundedImageView?)?.setImageResource(R.mipmap.scan_light_off)
            }
            else{


                getRemoteView()?.switchLight()
                (findViewCached(ViewIds.iv_light) as RoundedImageView?)?.setImageResource(R.mipmap.scan_light_on)
            }
        }

        (findViewCached(ViewIds.ll_topRight) as LinearLayout).setOnClickListener {
            // Storage permission is requested before the gallery picker opens. Its request code
            // smallValue must match the check in onActivityResult.
            val permissionBuilder = PermissionX.init(getActivity())
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // A refusal shows StorageRationale's explanation; a refusal that can no longer be
            // asked in the app leads to StorageDenied's settings dialog.
            permissionBuilder.onExplainRequestReason(StorageRationale)
            permissionBuilder.onForwardToSettings(StorageDenied)
            permissionBuilder.request(object : RequestCallback {
                override fun onResult(allGranted: Boolean, grantResults: List<String>, requestList: List<String>){
                    // The gallery scan starts only when both permissions are granted; any denial
                    // shows a message and leaves the camera view running.
                    if (allGranted) {
                        // 打开扫码界面
                        ScanUtil.startScan(
                            this@ScanAct,
                            smallValue,
                            HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.ALL_SCAN_TYPE).create()
                        )
                    }
                    else {
                        s.c("您拒绝了权限")
                    }
                }
            })

        }
    }


    /**
     * The path depends only on requestCode and what the intent carries.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // This covers only the scan started with smallValue: its screen hands back the code in
        // SCAN_RESULT, a picked picture comes as data.
        if (requestCode == smallValue) intent?.getParcelableExtra<HmsScan>("SCAN_RESULT")?.let { onResult2(it.originalValue); return }
        if (requestCode == smallValue && intent?.data != null) {
            //获取图库数据

            try {

                // The picked image is loaded as a whole bitmap and decoded in photo mode; only the
                // first code is used, and a null or empty result shows a failure message.
                val result = ScanUtil.decodeWithBitmap(
                    getActivity(),
                    MediaStore.Images.Media.getBitmap(contentResolver, intent?.data),
                    HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create()
                )
                if (result != null && result.isNotEmpty()) {
                    onResult2(result[0].originalValue)
                } else {
                    s.c("识别失败")
                }

            } catch (E: IOException) {
                // A failed image load is only logged, and the screen stays open.
                E.printStackTrace()
            }

        }
    }



    /**
     * Each lifecycle override calls super first and then forwards the same stage to the
     * RemoteView.
     */
    override fun onDestroy() {
        super.onDestroy()
        remoteView?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        remoteView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        remoteView?.onResume()
    }

    override fun onStart() {
        super.onStart()
        remoteView?.onStart()

        scanner?.register()
    }


    override fun onStop() {
        super.onStop()
        remoteView?.onStop()

        scanner?.unregister()
    }

    /**
     * Runs on every focus change, gained or lost, and each time starts a new scan-line animation.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        val location = IntArray(2)
        (findViewCached(ViewIds.fl_rim) as View).getLocationInWindow(location)

        // These are fl_rim's edges within its parent, used as pixel offsets from the scan line's
        // own position.
        val left = (findViewCached(ViewIds.fl_rim) as View).left
        val right = (findViewCached(ViewIds.fl_rim) as View).right

        val top = (findViewCached(ViewIds.fl_rim) as View).top
        val bottom = (findViewCached(ViewIds.fl_rim) as View).bottom
        // 扫描线在取景框内循环下移
        val transAnim = TranslateAnimation(
            left.toFloat(), left.toFloat(),
            top.toFloat(), bottom.toDouble().times(0.8).toFloat()
        )
        // Example: top 100 and bottom 900 move the line from 100 to 720 pixels down (900 × 0.8)
        // over 3000 ms, then it restarts from the top, forever.
        transAnim.setDuration(3000)
        transAnim.setRepeatCount(Animation.INFINITE)

        (findViewCached(ViewIds.iv_scanLine) as ImageView).startAnimation(transAnim)
    }


    /**
     * A blank code is dropped and the screen stays open, so scanning continues.
     */
    override fun onResult2(barcode: String) {
        if (StringUtil.isBlank(barcode)) {
            return
        }
        // The code travels in a Bundle under scanResult, and the activity closes right after
        // setting the result.
        val intent = Intent()
        val bundle = Bundle()
        bundle.putString("scanResult", barcode)
        intent.putExtras(bundle)
        // The caller must treat largeValue as the success code.
        this@ScanAct.setResult(
            largeValue,
            intent
        )
        this@ScanAct.finish()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_goods_scan
    }


    /**
     * Creates the cache on first use; a hit returns the stored View, a miss calls findViewById and
     * stores whatever it returns.
     */
    fun findViewCached(id: Int): View? {
        if (viewCache == null){viewCache = hashMapOf()}
        val res = viewCache!![id]
        if (res == null){
            val resFind = findViewById<View>(id)
            viewCache!![id] = resFind
            return resFind
        }
        else{
            return res
        }
    }


}
