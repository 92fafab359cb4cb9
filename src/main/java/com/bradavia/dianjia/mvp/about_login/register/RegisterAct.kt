/*
 * Drives a shop-registration form that gathers shop, address, owner, area, hours and optional
 * photos, checks them, and sends one parameter map to the presenter. initData reads the phone from
 * the launching bundle, starts a location lookup that fills the address fields, and asks the
 * presenter for the photo requirement and a contact number. These answers come back through
 * showRegisterPhone and showShopName. Photo capture runs in order: a click sets picType and
 * photoPath, onActivityResult resolves the image path and calls uploadImage, and onUploadSuccess
 * files the returned name under picType. Area selection also returns through onActivityResult and
 * sets branchCode. submitRegister reads these fields and stops at the first failed check.
 */
package com.bradavia.dianjia.mvp.about_login.register

import android.annotation.SuppressLint
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.amap.api.location.AMapLocation
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bumptech.glide.Glide
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.BranchArea
import com.bradavia.dianjia.bean.LatLng
import com.bradavia.dianjia.dialog.CallPhonePopup
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.dialog.SelectPhotoPopup
import com.bradavia.dianjia.mvp.about_login.agreement.AgreementAct
import com.bradavia.dianjia.mvp.about_login.login.LoginAct
import com.bradavia.dianjia.mvp.about_login.select_area.SelectAreaActivity
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.utils.tools.LocationUtil
import app.config.AppState
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.profile.ProfilePresenter
import app.profile.ProfileView
import app.util.CoordinateUtils
import app.util.DateUtils
import app.util.FileManager
import app.util.StringUtil
import d.f.a.a.c.s
import java.util.Date

/**
 * The activity is its own ProfileView, so the presenter built in createPresenter reports results
 * back through the overridden show and on methods below.
 */
class RegisterAct : BaseMvpActivity<ProfileView, ProfilePresenter>(), ProfileView {
    /**
     * Filled from the "tel" entry of the launching bundle, sent as "phone", and returned to the
     * login screen as "username" after success.
     */
    var phone = ""
    /**
     * Server file names set by onUploadSuccess; they stay empty until an upload finishes and are
     * required only when branchType is "1".
     */
    private var doorPicName = ""
    private var licensePicName = ""
    /**
     * branchClsno of the area picked in SelectAreaActivity, sent as "branchClsno"; empty until an
     * area comes back.
     */
    private var branchCode = ""
    /**
     * Flag from showRegisterPhone; "1" makes the door and license photos mandatory.
     */
    private var branchType = ""

    /**
     * Converted coordinate from the latest location callback; submitRegister refuses to submit
     * while it is null.
     */
    var location: LatLng? = null
    /**
     * 9 marks the door photo and 8 the license; set on click and read again when the upload result
     * arrives, so the most recent click decides where a result is stored.
     */
    var picType = 0
    /**
     * File name relative to the picture directory; the camera branch of onActivityResult joins it
     * with FileManager.getPictureDir(). The timestamp keeps each shot's name distinct.
     */
    var photoPath = ""
    /**
     * Compares times as integers with colons removed. With start "09:30" (930), a picked end of
     * "08:15" (815) is rejected and the end view keeps its old text. An equal time passes.
     */
    private class EndTimeListener(private val startView: TextView, private val endView: TextView) : OnTimeSelectListener {
        override fun onTimeSelect(date: Date?, v: View?) {
            val endTime = DateUtils.formatMillis(date!!.time, DateUtils.shortTimePattern)
            if (Integer.parseInt(endTime.replace(":","")) < Integer.parseInt(startView.text.toString().replace(":",""))){
                s.h("结束时间不能小于开始时间")
                return
            }
            endView.text = endTime
        }
    }
    /**
     * Mirror of EndTimeListener that rejects a start later than the current end. Its constructor
     * takes the end view first, and showStartTimePicker passes arguments in that order.
     */
    private class StartTimeListener(private val endView: TextView, private val startView: TextView) : OnTimeSelectListener {
        override fun onTimeSelect(date: Date?, v: View?) {
            val startTime = DateUtils.formatMillis(date!!.time, DateUtils.shortTimePattern)
            if (Integer.parseInt(startTime.replace(":","")) > Integer.parseInt(endView.text.toString().replace(":",""))){
                s.h("开始时间不能大于结束时间")
                return
            }
            startView.text = startTime
        }
    }
    override fun getLayoutId(): Int {
        return R.layout.act_login_register
    }

    override fun onSubmitSuccess() {
        // Sends the analytics event "register" before the dialog, so it is logged even if the user
        // never taps the button.
        MobclickAgent.onEvent(this, "register")
        // The dialog callback opens login with the phone prefilled and closes this screen, so the
        // user cannot go back to the submitted form.
        ConfirmDialog(activity, IndexCallback {
            val bundle = Bundle()
            bundle.putString("username", phone)
            openActivity(LoginAct::class.java, bundle)
            finish()
        }).showSimple("提交成功，请耐心等待审核\n审核通过后会以短信的方式通知您", "返回登录")
    }

    override fun showShopName(dcBranchTel: String) {

        // A blank number hides both the row and its divider. Otherwise the number is shown, and
        // tapping it offers to call it.
        if (StringUtil.isBlank(dcBranchTel)) {
            findViewById<View>(R.id.v_customerPhone).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_customerPhone).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_customerPhone).text = dcBranchTel
        }
    }

    override fun createPresenter(): ProfilePresenter {
        return ProfilePresenter(this)
    }

    @SuppressLint("SetTextI18n")
    override fun initData(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text = "注册"
        bindListeners()

        // The phone is read only from the "bundle" extra. Without it, phone stays empty and
        // submitRegister stops at the phone check.
        val bundle = intent.getBundleExtra("bundle")
        if (bundle != null) {
            phone = bundle.getString("tel", "")
        }


        // Each time the callback fires it overwrites the stored coordinate and both address
        // fields, including any text typed earlier through the input popups.
        LocationUtil.instance.apply {
            configure(activity)
            startLocation(object : LocationUtil.LocationCallback {
                override fun onLocationReceived(aMapLocation: AMapLocation) {
                    this@RegisterAct.location = CoordinateUtils.convertCoordinate(LatLng(aMapLocation.latitude, aMapLocation.longitude))
                    findViewById<TextView>(R.id.tv_location).text = aMapLocation.province + aMapLocation.city + aMapLocation.district
                    findViewById<TextView>(R.id.tv_detailAdress).text = aMapLocation.street + aMapLocation.streetNum
                }

            })
        }


        // The answers arrive asynchronously through showRegisterPhone and showShopName.
        presenter.loadRegisterPhoneSetting()
        presenter.loadShopName()
    }

    override fun showRegisterPhone(flag: String) {
        branchType = flag
        // Any flag other than "1" hides both photo sections. submitRegister tests the same
        // branchType, so the photo checks are skipped too.
        if ("1" != flag) {
            findViewById<LinearLayout>(R.id.ll_branchPic).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_businessLicense).visibility = View.GONE
        }
    }

    override fun onUploadSuccess(fileName: String, path: String) {
        // Results are matched only against 9 and 8; any other picType value is ignored.
        if (picType == 9) {
            doorPicName = fileName
            Glide.with(activity).load(path).into(findViewById<ImageView>(R.id.iv_branchPic))
        } else if (picType == 8) {
            licensePicName = fileName
            Glide.with(activity).load(path).into(findViewById<ImageView>(R.id.iv_licensePic))
        }
    }

    fun bindListeners() {
        // 返回
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
        // 店铺所属地区
        findViewById<TextView>(R.id.tv_branchArea).setOnClickListener { openActivityForResult(SelectAreaActivity::class.java, firstValue) }
        // 店铺门头照
        findViewById<ImageView>(R.id.iv_branchPic).setOnClickListener {
            picType = 9
            photoPath = "/" + System.currentTimeMillis() + ".jpg"
            // Gallery and camera results are handled in onActivityResult under AppState.pickCode
            // and AppState.cameraCode.
            SelectPhotoPopup(activity).showPhotoPicker(photoPath)
        }
        // 营业执照
        findViewById<ImageView>(R.id.iv_licensePic).setOnClickListener {
            picType = 8
            photoPath = "/" + System.currentTimeMillis() + ".jpg"
            SelectPhotoPopup(activity).showPhotoPicker(photoPath)
        }
        // 营业开始时间
        findViewById<TextView>(R.id.tv_busiStartTime).setOnClickListener {
            val busiStartTime =  findViewById<TextView>(R.id.tv_busiStartTime)
            val busiEndTime =  findViewById<TextView>(R.id.tv_busiEndTime)
            // State 0 picks the business-hours titles, and any other value picks the delivery
            // titles.
            showStartTimePicker( busiStartTime, busiEndTime,0) }
        // 营业结束时间
        findViewById<TextView>(R.id.tv_busiEndTime).setOnClickListener {
            val busiEndTime =  findViewById<TextView>(R.id.tv_busiEndTime)
            val busiStartTime = findViewById<TextView>(R.id.tv_busiStartTime)
            showEndTimePicker( busiEndTime,busiStartTime,0) }
        // 送货开始时间
        findViewById<TextView>(R.id.tv_deliveryStartTime).setOnClickListener {
            val deliveryStartTime =  findViewById<TextView>(R.id.tv_deliveryStartTime)
            val deliveryEndTime =  findViewById<TextView>(R.id.tv_deliveryEndTime)
            showStartTimePicker( deliveryStartTime,deliveryEndTime,1) }
        // 送货结束时间
        findViewById<TextView>(R.id.tv_deliveryEndTime).setOnClickListener {
            val deliveryEndTime =  findViewById<TextView>(R.id.tv_deliveryEndTime)
            val deliveryStartTime =  findViewById<TextView>(R.id.tv_deliveryStartTime)
            showEndTimePicker( deliveryEndTime,deliveryStartTime,1) }

        // 省市区
        findViewById<TextView>(R.id.tv_location).setOnClickListener {
            // The popup is prefilled with the current text, so the user edits the located value
            // instead of retyping it.
            InputPopup(activity, object : InputPopup.InputCallback {
                override fun onInput(content: String, tag: Int) {
                    val tv_location = findViewById<TextView>(R.id.tv_location)
                    tv_location.text = content
                }

            }).showWithLines("请输入省市区", 0, findViewById<TextView>(R.id.tv_location).text.toString(), 2)
        }

        // 详细地址
        findViewById<TextView>(R.id.tv_detailAdress).setOnClickListener {
            InputPopup(activity, object : InputPopup.InputCallback {
                override fun onInput(content: String, tag: Int) {
                    findViewById<TextView>(R.id.tv_detailAdress).text = content
                }

            }).showWithLines("请输入详细地址", 0, findViewById<TextView>(R.id.tv_detailAdress).text.toString(), 3)
        }

        // 联系方式
        findViewById<TextView>(R.id.tv_customerPhone).setOnClickListener { CallPhonePopup(activity).showCallDialog(findViewById<TextView>(R.id.tv_customerPhone).text.toString()) }

        // 注册
        findViewById<Button>(R.id.bt_register).setOnClickListener {
            // Submission runs only with the agreement box checked; otherwise only the reminder
            // call is made.
            if (findViewById<CheckBox>(R.id.cb_readAgree).isChecked) {
                submitRegister()
            } else {
                s.h("请仔细阅读并同意《用户协议》和《隐私协议》")
            }
        }

        // 用户协议
        findViewById<TextView>(R.id.tv_userAgreement).setOnClickListener {
            val bundle = Bundle()
            // jumpType "0" and "1" tell AgreementAct which agreement to show (user or privacy).
            bundle.putString("jumpType", "0")
            openActivity(AgreementAct::class.java, bundle)
        }

        // 隐私协议
        findViewById<TextView>(R.id.tv_privacyAgreement).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("jumpType", "1")
            openActivity(AgreementAct::class.java, bundle)
        }
    }


    /**
     * 提交注册信息
     */
    fun submitRegister() {
        // 手机号
        if (!StringUtil.isPhoneNumber(phone)) {
            // Checks run in form order, and each failure makes one message call and returns, so
            // only the first problem is reported.
            s.h("手机号码不正确")
            return
        }

        // 店铺名称
        val branchName = findViewById<EditText>(R.id.et_branchName).text.toString().trim { it <= ' ' }
        if (StringUtil.isBlank(branchName)) {
            s.h("店铺名称不能为空")
            return
        }

        // 省市区
        val location = findViewById<TextView>(R.id.tv_location).text.toString().trim { it <= ' ' }
        if (StringUtil.isBlank(location)) {
            s.h("省市区不能为空")
            return
        }

        // 详细地址
        val address = findViewById<TextView>(R.id.tv_detailAdress).text.toString().trim { it <= ' ' }
        if (StringUtil.isBlank(address)) {
            s.h("详细地址不能为空")
            return
        }

        // 店铺所属地区
        val selectedAreaName = findViewById<TextView>(R.id.tv_branchArea).text.toString().trim { it <= ' ' }
        if (StringUtil.isBlank(selectedAreaName)) {
            s.h("店铺区域不能为空")
            return
        }

        // 店主姓名
        val name = findViewById<EditText>(R.id.et_name).text.toString().trim { it <= ' ' }
        if (StringUtil.isBlank(name)) {
            s.h("店主姓名不能为空")
            return
        }

        // Photo checks apply only when branchType is "1", matching the sections hidden in
        // showRegisterPhone.
        if ("1" == branchType && StringUtil.isBlank(doorPicName)) {
            s.h("请上传门头照")
            return
        }
        if ("1" == branchType && StringUtil.isBlank(licensePicName)) {
            s.h("请上传营业执照")
            return
        }

        // A fresh map is built on each attempt, so nothing from a failed attempt carries over.
        val param: MutableMap<String, String> = HashMap()
        param["version"] = "9.1.210802"
        param["mobilePlatform"] = "Android"
        param["platform"] = "1"
        param["property"] = "9"
        param["phone"] = phone
        param["branchName"] = branchName
        param["bossName"] = name
        param["branchClsno"] = branchCode
        param["address"] = location + ""
        param["location"] = address
        // Hours are sent as the displayed text. Their order was enforced only when picked through
        // the listeners.
        param["busiStartTime"] = findViewById<TextView>(R.id.tv_busiStartTime).text.toString()
        param["busiEndTime"] = findViewById<TextView>(R.id.tv_busiEndTime).text.toString()
        param["deliveryStartTime"] = findViewById<TextView>(R.id.tv_deliveryStartTime).text.toString()
        param["deliveryEndTime"] = findViewById<TextView>(R.id.tv_deliveryEndTime).text.toString()
        param["invitaonCode"] = findViewById<EditText>(R.id.et_invitaonCode).text.toString().trim { it <= ' ' }
        param["licensePic"] = licensePicName
        param["doorPic"] = doorPicName
        // The location check comes after every field check, so a missing location is reported only
        // when the rest of the form is complete.
        val latLng = this.location
        if (latLng == null) {
            s.h("暂未获取到定位，请检查定位权限后重试")
            return
        }
        param["x"] = latLng.latitude.toString()
        param["y"] = latLng.longitude.toString()

        // A successful result comes back through onSubmitSuccess.
        presenter.submitProfile(param)
    }


    /**
     * 时间选择器
     */
    fun showEndTimePicker(tvEnd: TextView, tvStart:TextView, state: Int) {
        var title = "营业结束时间"
        if (state != 0) {
            title = "送货结束时间"
        }

        val pvCustomTime = TimePickerBuilder(activity, EndTimeListener(tvStart,tvEnd)).also {
            // In the picker library's year, month, day, hour, minute, second order, only hour and
            // minute are shown.
            it.setType(booleanArrayOf(false, false, false, true, true, false))
            it.setTitleText(title)
        }.build()
        pvCustomTime.show()
    }

    /**
     * 时间选择器
     */
    fun showStartTimePicker( tvStart: TextView,tvEnd: TextView,state:Int) {
        var title = "营业开始时间"
        if (state != 0) {
            title = "送货开始时间"
        }

        // The end view is passed first to match StartTimeListener's constructor.
        val pvCustomTime = TimePickerBuilder(activity, StartTimeListener(tvEnd,tvStart)).also {
            it.setType(booleanArrayOf(false, false, false, true, true, false))
            it.setTitleText(title)
        }.build()
        pvCustomTime.show()
    }



    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == firstValue) {
            if (data == null) {
                return
            }
            // Stores the area code for submission and shows its name. The non-blank text is what
            // submitRegister checks.
            val area = data.getSerializableExtra("area") as BranchArea
            branchCode = area.branchClsno
            findViewById<TextView>(R.id.tv_branchArea).text = area.branchClsname
        } else if (requestCode == AppState.pickCode) {
            if (data == null) {
                return
            }
            // Resolves the returned content URI to a file path through the MediaStore DATA column.
            // A null cursor ends the handler without uploading.
            val cursor: Cursor? = activity.contentResolver.query(data.data!!, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
            if (cursor == null) {
                return
            }
            cursor.moveToFirst()
            val path: String = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
            cursor.close()

            presenter.uploadImage(path, picType)
        } else if (requestCode == AppState.cameraCode && resultCode == RESULT_OK) {
            val path = FileManager.buildPath(FileManager.getPictureDir(), photoPath)
            presenter.uploadImage(path, picType)
        }
    }

    override fun onBackPressed() {
        // Only callback index 1 leaves for login and finishes. super.onBackPressed is never
        // called, so the system back key alone never closes this screen.
        ConfirmDialog(activity, IndexCallback { i ->
            if (i == 1) {
                openActivity(LoginAct::class.java)
                finish()
            }
        })
                .showWithLeft("确定退出注册？", "取消", "确定", 1)
    }

    override fun showLoading(msg: String) {
        // Delegates straight to BaseMvpActivity's implementation, so the presenter uses the base
        // activity's loading UI.
        super<BaseMvpActivity>.showLoading(msg)
    }

    /**
     * Paired with showLoading and likewise handled by BaseMvpActivity.
     */
    override fun hideLoading() {
        super<BaseMvpActivity>.hideLoading()
    }

}
