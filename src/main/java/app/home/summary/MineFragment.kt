/*
 * Drives the personal-center screen. On creation it fills the header from the logged-in admin's
 * stored profile, sets a month-to-date range and binds each row to its target screen. On every
 * resume it shows or hides feature rows from stored flags and asks the presenter to reload counts.
 * The presenter comes from createPresenter and answers through the StatsView methods at the
 * bottom, which only write to views. startDate and endDate are the shared state: the two date
 * pickers change them, each change reloads the amounts, and the three sheet rows pass them on to
 * the list screen.
 */
package app.home.summary

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import app.api.ApiUrls
import app.config.AppEnvironment
import app.config.AppState
import app.mvp.base.BasePresenterFragment
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.util.ActivityStackManager
import app.util.DateUtils
import app.util.NumberUtils
import app.util.PreferenceStore
import app.util.StringUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.callback.RequestCallback
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.dialog.CallPhonePopup
import com.bradavia.dianjia.dialog.InputPopup
import com.bradavia.dianjia.dialog.UserPopup
import com.bradavia.dianjia.mvp.about_login.check_phone.CheckPhoneAct
import com.bradavia.dianjia.mvp.about_login.login.LoginAct
import com.bradavia.dianjia.mvp.about_login.modify_pass.ModifyPassAct
import com.bradavia.dianjia.mvp.goods.scan_goods.ScanGoodsAct
import com.bradavia.dianjia.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.dianjia.mvp.home.page.OrderAct
import com.bradavia.dianjia.mvp.mine.about.AboutAppAct
import com.bradavia.dianjia.mvp.mine.balance.BalanceAct
import com.bradavia.dianjia.mvp.mine.batch.BatchAct
import com.bradavia.dianjia.mvp.mine.collect.CollectAct
import com.bradavia.dianjia.mvp.mine.coupon.CouponAct
import com.bradavia.dianjia.mvp.mine.exchange.ExchangeAct
import com.bradavia.dianjia.mvp.mine.exhibit.ExhibitAct
import com.bradavia.dianjia.mvp.mine.integral.IntergralAct
import com.bradavia.dianjia.mvp.mine.notice.NoticeAct
import com.bradavia.dianjia.mvp.mine.receipt.ReceiptAct
import com.bradavia.dianjia.mvp.mine.return_list.ReturnListAct
import com.bradavia.dianjia.mvp.mine.setting.SettingAct
import com.bradavia.dianjia.mvp.mine.sheet_list.SheetListAct
import d.f.a.a.c.s
import kotlinx.android.synthetic.main.fragment_mine.*
import java.text.SimpleDateFormat

class MineFragment : BasePresenterFragment<StatsView, StatsPresenter>(),StatsView {

    /**
     * Both hold dates as text in DateUtils' datePattern. They start empty and are filled in
     * initViews before any picker or sheet row can read them.
     */
    var startDate = ""
    var endDate = ""

    override fun createPresenter(): StatsPresenter {
        return StatsPresenter(this)
    }

    override fun onResume() {
        super.onResume()
        // The stored "scanPay" flag decides; the partner-environment check is only the default
        // used by getBooleanOrDefault.
        if (PreferenceStore.instance.getBooleanOrDefault("scanPay", AppEnvironment.isPartnerEnv())) {
            ll_scanPay.visibility = View.VISIBLE
        } else {
            ll_scanPay.visibility = View.GONE
        }

        if (PreferenceStore.instance.getBooleanOrDefault("thisMonthSheet", AppEnvironment.isOfficialEnv())) {
            ll_thisMonthSheet.visibility = View.VISIBLE
            // Amounts are reloaded on resume only while this row is shown, using whatever range
            // the pickers last set.
            presenter.loadAmounts(startDate, endDate)
        } else {
            ll_thisMonthSheet.visibility = View.GONE
        }
        // These loads run on every resume, so badges pick up changes made on screens opened from
        // here.
        presenter.loadCoupons()
        presenter.loadOrderCounts()
        presenter.loadReceiveCount()
        presenter.loadDcBranchCount()
    }

    @SuppressLint("SetTextI18n")
    override fun initViews(savedInstanceState: Bundle?, view: View) {
        tv_topTitle.text = "个人中心"
        // Listeners are bound before the dates are set, but no click can run until this method
        // returns, so handlers always see the filled dates.
        bindClickListeners()
        val picUrl = ApiUrls.instance.iconPicUrl + AppState.admin.picHeader
        // Memory and disk caching are both turned off, so the avatar is fetched again on each
        // load. The branch icon covers both the loading and the failure states.
        Glide.with(rxActivity).load(picUrl).placeholder(R.mipmap.mine_branch).error(R.mipmap.mine_branch).skipMemoryCache(true).diskCacheStrategy(
            DiskCacheStrategy.NONE).into(riv_pic)

        tv_branchName.text = AppState.admin.branchName
        tv_branchNo.text = AppState.admin.branchNo
        // Address and location are joined directly, with no separator.
        tv_address.text = AppState.admin.address + AppState.admin.location

        endDate = DateUtils.instance.currentDate
        // Keeps the first eight characters of today's date and appends "01". For a date shaped
        // like the "2019-01-01" literal used below, that is the year, the month and the separator,
        // so the range starts on the first day of the current month.
        startDate = endDate.substring(0, 8) + "01"
        tv_startDate.text = startDate
        tv_endDate.text = endDate

        tv_about.text = "关于" + resources.getString(R.string.app_name) + ">"

        // The invoice entry is only hidden here, never re-shown, and only the exact string "1"
        // keeps it.
        if (AppState.commonSetting.isInvoice != "1") {
            tv_invoice.visibility = View.GONE
        }

        // The same row label and click target change meaning by environment; see the rl_thd
        // handler below.
        tv_return.text = if (AppEnvironment.isRegionEnv) "售后退货" else "退货单"
        presenter.loadContact()
        presenter.loadAmounts(startDate, endDate)
    }

    private fun bindClickListeners() {
        // The title doubles as a hidden trigger; checkAdminTap counts these taps.
        tv_topTitle.setOnClickListener { checkAdminTap() }

        fl_notice.setOnClickListener { openActivity(NoticeAct::class.java) }

        riv_pic.setOnClickListener {
            UserPopup(this).show(riv_pic)
        }

        ll_scanPay.setOnClickListener {
            // Scan type 1 starts the scan kit and type 2 opens the order-scan screen; both wait
            // for camera permission.
            requestCameraAndScan(1)
        }

        ll_balance.setOnClickListener { openActivity(BalanceAct::class.java) }

        ll_collect.setOnClickListener { openActivity(CollectAct::class.java) }

        ll_batch.setOnClickListener { openActivity(BatchAct::class.java) }

        ll_scanOrder.setOnClickListener {
            requestCameraAndScan(2)
        }

        tv_callSalesman.setOnClickListener {
            // Dials whatever the salesman phone view currently shows, which stays empty unless
            // showContact received both a name and a phone.
            CallPhonePopup(rxActivity).showCallDialog(tv_salesmanTel.text.toString())
        }

        iv_orderActivity.setOnClickListener {
            openActivity(OrderAct::class.java)
            MobclickAgent.onEvent(rxActivity,"orderMeeting")
        }

        tv_startDate.setOnClickListener {
            // Three calendars are built from a fixed earliest date, the chosen start date and the
            // chosen end date, and are handed to the picker builder below.
            val startTime = DateUtils.instance.parseCalendar("2019-01-01",DateUtils.instance.datePattern)
            val selectedDate = DateUtils.instance.parseCalendar(startDate,DateUtils.instance.datePattern)
            val endTime = DateUtils.instance.parseCalendar(endDate,DateUtils.instance.datePattern)

            val timePickerBuilder = d.c.a.g.a(rxActivity, d.c.a.i.e_2 { date, _ ->
                val chooseDateFormat = SimpleDateFormat(DateUtils.instance.datePattern).format(date)
                // The picked date is formatted, parsed to millis and formatted again, so the
                // stored value is always in datePattern form.
                val chooseDateMillis = DateUtils.instance.parseMillis(chooseDateFormat,DateUtils.instance.datePattern)
                startDate = DateUtils.instance.formatMillis(chooseDateMillis,DateUtils.instance.datePattern)

                tv_startDate.text = startDate
                // Every new start date refreshes the amounts with the current end date.
                presenter.loadAmounts(startDate,endDate)
            })
            timePickerBuilder.f(selectedDate)
            timePickerBuilder.i(startTime,endTime)
            val pvTime = timePickerBuilder.a()
            pvTime.t()
        }

        tv_endDate.setOnClickListener {
            // For the end picker, the calendars are the chosen start date, the current end date
            // and today.
            val startTime = DateUtils.instance.parseCalendar(startDate,DateUtils.instance.datePattern)
            val selectedDate = DateUtils.instance.parseCalendar(endDate,DateUtils.instance.datePattern)
            val endTime = DateUtils.instance.toCalendar(System.currentTimeMillis(),DateUtils.instance.datePattern)

            val timePickerBuilder = d.c.a.g.a(rxActivity, d.c.a.i.e_2 { date, _ ->
                val chooseDateFormat = SimpleDateFormat(DateUtils.instance.datePattern).format(date)
                val chooseDateMillis = DateUtils.instance.parseMillis(chooseDateFormat,DateUtils.instance.datePattern)
                endDate = DateUtils.instance.formatMillis(chooseDateMillis,DateUtils.instance.datePattern)

                tv_endDate.text = endDate
                presenter.loadAmounts(startDate, endDate)
            })
            timePickerBuilder.f(selectedDate)
            timePickerBuilder.i(startTime,endTime)
            val pvTime = timePickerBuilder.a()
            pvTime.t()
        }

        ll_ztSheet.setOnClickListener {
            // Flags 6, 7 and 8 open the list with the selected date range. The status lists below
            // (0–4) are sent without dates.
            val bundle = Bundle()
            bundle.putInt("supplyFlag",6)
            bundle.putString("startDate", startDate)
            bundle.putString("endDate",endDate)
            openActivity(SheetListAct::class.java,bundle)
        }

        ll_dhSheet.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("supplyFlag",7)
            bundle.putString("startDate", startDate)
            bundle.putString("endDate",endDate)
            openActivity(SheetListAct::class.java,bundle)
        }

        ll_thSheet.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("supplyFlag",8)
            bundle.putString("startDate", startDate)
            bundle.putString("endDate",endDate)
            openActivity(SheetListAct::class.java,bundle)
        }

        tv_allSheet.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("supplyFlag",0)
            openActivity(SheetListAct::class.java,bundle)
        }

        rl_dfk.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("supplyFlag",1)
            openActivity(SheetListAct::class.java,bundle)
        }

        rl_dsh.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("supplyFlag",2)
            openActivity(SheetListAct::class.java,bundle)
        }

        rl_ywc.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("supplyFlag",3)
            openActivity(SheetListAct::class.java,bundle)
        }

        rl_yqx.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("supplyFlag",4)
            openActivity(SheetListAct::class.java,bundle)
        }

        rl_thd.setOnClickListener {
            // In the region environment, returns open their own list; otherwise they are sheet
            // list flag 5.
            if (AppEnvironment.isRegionEnv) {
                openActivity(ReturnListAct::class.java)
            } else {
                val bundle = Bundle()
                bundle.putInt("supplyFlag",5)
                openActivity(SheetListAct::class.java,bundle)
            }
        }

        tv_invoice.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type",0)
            // Type 0 with an empty selectId is what the receipt screen gets from this entry.
            bundle.putString("selectId","")
            openActivity(ReceiptAct::class.java,bundle)
        }

        rl_coupon.setOnClickListener { openActivity(CouponAct::class.java) }

        rl_exchange.setOnClickListener { openActivity(ExchangeAct::class.java) }

        ll_integral.setOnClickListener { openActivity(IntergralAct::class.java) }

        ll_procure.setOnClickListener { openActivity(ScanGoodsAct::class.java) }

        tv_about.setOnClickListener { openActivity(AboutAppAct::class.java) }

        ll_display.setOnClickListener { openActivity(ExhibitAct::class.java) }

        ll_modifyPass.setOnClickListener {
            val bundle = Bundle()
            // Both password screens receive the stored username as "tel"; allowed environments
            // first go through phone verification with jumpType "0".
            bundle.putString("tel",PreferenceStore.instance.getString("username"))
            if (AppEnvironment.isAllowedEnv()) {
                bundle.putString("jumpType","0")
                openActivity(CheckPhoneAct::class.java,bundle)
            } else {
                openActivity(ModifyPassAct::class.java,bundle)
            }
        }

        ll_feedback.setOnClickListener {
            val number = AppState.commonSetting.qqExtend

            // A blank QQ number stops here with a notice and no intent is sent.
            if (StringUtil.isBlank(number)) {
                s.h("暂未开通")
                return@setOnClickListener
            }

            try {
                val url = "mqqwpa://im/chat?chat_type=wpa&uin=$number&version=1"
                // If no installed app handles this URI scheme, startActivity throws and the catch
                // shows an install notice instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                ConfirmDialog(rxActivity).showSimple("您没有安装QQ，或QQ版本过低。","我知道了",true)
            }
        }

        ll_service.setOnClickListener {
            CallPhonePopup(rxActivity).showCallDialog(AppState.admin.customerTel)
        }

        ll_loginOut.setOnClickListener {
            ConfirmDialog(rxActivity,IndexCallback {
                if (it == 1) {
                    // The login flag is cleared first, then the activity stack is finished. The
                    // login screen is started last so the stack clearing does not close it.
                    PreferenceStore.instance.putBoolean2("loginState",false)
                    ActivityStackManager.instance.finishAllActivities()
                    openActivity(LoginAct::class.java)
                }
            }).showWithLeft("确定退出登录？","取消","确定",1,true)
        }
    }

    private val maxTapCount = 4
    private val tapIntervalMillis = 1000L

    /**
     * A sliding window of the last maxTapCount tap times, oldest first. A fresh array holds zeros.
     */
    private var tapTimestamps: LongArray = LongArray(maxTapCount)

    // Four taps on the title within one second open the admin password prompt.
    private fun checkAdminTap() {
        // Shifts all times one slot left, dropping the oldest, so the newest tap can go in the
        // last slot.
        System.arraycopy(tapTimestamps, 1, tapTimestamps, 0, tapTimestamps.size - 1)
        tapTimestamps[tapTimestamps.size - 1] = SystemClock.uptimeMillis()
        // The oldest of the four stored taps must fall within the last tapIntervalMillis. For
        // example, taps at 0, 300, 600 and 900 ms give 0 ≥ 900 − 1000, so the prompt opens; if the
        // first tap was at −200, it does not.
        if (tapTimestamps[0] >= SystemClock.uptimeMillis() - tapIntervalMillis) {
            // Clearing the window means a fifth quick tap starts a new count instead of reopening
            // the prompt.
            tapTimestamps = LongArray(maxTapCount)
            InputPopup(rxActivity, object : InputPopup.InputCallback {
                override fun onInput(text: String, index: Int) {
                    if (text == "<admin-password>") openActivity(SettingAct::class.java) else s.b("密码错误")
                }
            }).show("请输入管理员密码", 0)
        }
    }

    private fun requestCameraAndScan(scanType:Int) {
        // The explain and settings callbacks show prompts when camera permission is denied, once
        // before retrying and once when it must be enabled in settings.
        val request = PermissionX.init(rxActivity).permissions("android.permission.CAMERA")
        request.onExplainRequestReason(ExplainReasonCallback { scope, deniedList ->
            scope.showRequestReasonDialog(deniedList,"使用扫码时需要获取相机权限", "确定","取消")
        })
        request.onForwardToSettings(ForwardToSettingsCallback { scope, deniedList ->
            scope.showForwardToSettingsDialog(deniedList,"请在应用设置中开启相机权限", "确定","取消")
        })
        // Only a full grant continues. A scanType other than 1 or 2 does nothing even when
        // permission is granted.
        request.request(RequestCallback { allGranted, _, _ ->
            if (allGranted) {
                if (scanType == 1) {
                    val options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.ALL_SCAN_TYPE).create()
                    // The scan kit result returns through the fragment's requestCode, with every
                    // barcode format allowed.
                    ScanUtil.startScan(rxActivity, requestCode, options)
                } else if (scanType == 2) {
                    openActivity(ScanOrderAct::class.java)
                }
            } else {
                s.c("您拒绝了权限")
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    /**
     * The memo row is only made visible here, and only for a non-blank memo.
     */
    override fun showAmounts(dhAmount: Double, ztAmount: Double, thAmount: Double, memo: String) {
        tv_ztAmt.text = NumberUtils.formatDouble(ztAmount)
        tv_dhAmt.text = NumberUtils.formatDouble(dhAmount)
        tv_thAmt.text = NumberUtils.formatDouble(thAmount)
        if (!StringUtil.isBlank(memo)) {
            ll_memo.visibility = View.VISIBLE
            tv_memo.text = memo
        }
    }

    /**
     * Each badge is shown only for a positive count and hidden for zero or negative values.
     */
    override fun showCoupons(couponCount: Int, exchangeCount: Int) {
        if (couponCount > 0) {
            tv_couponCount.visibility = View.VISIBLE
            tv_couponCount.text = couponCount.toString()
        } else {
            tv_couponCount.visibility = View.GONE
        }

        if (exchangeCount > 0) {
            tv_exchangeCount.visibility = View.VISIBLE
            tv_exchangeCount.text = exchangeCount.toString()
        } else {
            tv_exchangeCount.visibility = View.GONE
        }
    }

    override fun showOrderCounts(pendingAuditCount: Int, pendingReceiveCount: Int, pendingDeliveryCount: Int, invalidCount: Int) {
        // Only the first two counts are shown, on the pending-payment and pending-receipt badges,
        // using the same rule: shown only when positive.
        if (pendingAuditCount > 0) {
            tv_dfkCount.visibility = View.VISIBLE
            tv_dfkCount.text = pendingAuditCount.toString()
        } else {
            tv_dfkCount.visibility = View.GONE
        }

        if (pendingReceiveCount > 0) {
            tv_dshCount.visibility = View.VISIBLE
            tv_dshCount.text = pendingReceiveCount.toString()
        } else {
            tv_dshCount.visibility = View.GONE
        }
    }

    override fun showReceiveCount(count: Int) {
        if (count > 0) {
            tv_noticeCount.visibility = View.VISIBLE
            // Counts above 99 are capped, so 150 displays as "99".
            tv_noticeCount.text = if (count > 99) "99" else count.toString()
        } else {
            tv_noticeCount.visibility = View.GONE
        }
    }

    override fun showDcBranchCount(count: Int) {
        // The order-meeting entry appears only when the branch count is at least 1.
        iv_orderActivity.visibility = if (count <= 0) View.GONE else View.VISIBLE
    }

    override fun showContact(name: String, phone: String) {
        // Both name and phone must be non-blank before the salesman row is shown. Otherwise it
        // keeps its layout visibility and the call button dials empty text.
        if (!StringUtil.isBlank(name) && !StringUtil.isBlank(phone)) {
            ll_salesman.visibility = View.VISIBLE
            tv_salesmanName.text = name
            tv_salesmanTel.text = phone
        }
    }
}
