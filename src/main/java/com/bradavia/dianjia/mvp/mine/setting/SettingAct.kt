/*
 * Shows a settings screen that loads saved feature switches and a mini-program pay type from
 * PreferenceStore into the views, then writes each later change back under the same key. When
 * nothing is stored yet, most keys fall back to an AppEnvironment check, so a fresh install shows
 * states that depend on the environment. A grid of theme colours lets the user pick a theme.
 * Confirming the choice stores an index, finishes every activity in the stack and reopens
 * WelcomeAct. initData reads the views directly, so it needs the layout from getLayoutId to be
 * inflated first.
 */
package com.bradavia.dianjia.mvp.mine.setting

import android.os.Bundle
import android.widget.CompoundButton
import android.widget.RadioGroup

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.about_login.welcome.WelcomeAct
import com.bradavia.dianjia.mvp.basemvp.BaseActivity

import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.config.AppEnvironment
import app.util.ActivityStackManager
import app.util.PreferenceStore
import app.widget.RecyclerViewHelper

import kotlinx.android.synthetic.main.act_mine_setting.*

class SettingAct : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.act_mine_setting

    // Each control gets its saved state before its listener is attached. This order matters:
    // setting isChecked after attaching would fire the listener and write the value straight back
    // to the store.
    override fun initData(bundle: Bundle?) {
        tv_topTitle.text = "设置"
        setupBackButton()
        setupThemeList()

        // Unlike the toggles below, "showLog" defaults to false whatever the environment is.
        var showLog = PreferenceStore.getInstance().getBooleanOrDefault("showLog", false)
        st_showLog.isChecked = showLog
        st_showLog.setOnCheckedChangeListener(ShowLogListener)

        // 是否显示供应商
        val showSupplier = PreferenceStore.getInstance().getBooleanOrDefault("showSupplier", AppEnvironment.isFeatureEnabled())
        st_showSupplier.isChecked = showSupplier
        st_showSupplier.setOnCheckedChangeListener(ShowSupplierListener)

        //是否开启新购物车
        var useNewCart = PreferenceStore.getInstance().getBooleanOrDefault("useNewCart", AppEnvironment.isProductionEnv())
        st_useNewCart.isChecked = useNewCart
        st_useNewCart.setOnCheckedChangeListener(UseNewCartListener)

        //是否开启本月单据
        val thisMonthSheet = PreferenceStore.getInstance().getBooleanOrDefault("thisMonthSheet", AppEnvironment.isOfficialEnv())
        st_thisMonthSheet.isChecked = thisMonthSheet
        st_thisMonthSheet.setOnCheckedChangeListener(ThisMonthSheetListener)

        //是否开启配送
        val useDelivery = PreferenceStore.getInstance().getBooleanOrDefault("useDelivery", AppEnvironment.isTestEnv())
        st_useDelivery.isChecked = useDelivery
        st_useDelivery.setOnCheckedChangeListener(UseDeliveryListener)

        //扫码付款
        val scanPay = PreferenceStore.getInstance().getBooleanOrDefault("scanPay", AppEnvironment.isPartnerEnv())
        st_scanPay.isChecked = scanPay
        st_scanPay.setOnCheckedChangeListener(ScanPayListener)

        //开启充值
        val recharge = PreferenceStore.getInstance().getBooleanOrDefault("scanPay", AppEnvironment.isPayableEnv())
        st_recharge.isChecked = recharge
        st_recharge.setOnCheckedChangeListener(RechargeListener)

        //是否开启价签功能
        val priceTag = PreferenceStore.getInstance().getBooleanOrDefault("priceTag", AppEnvironment.isLocalEnv())
        st_priceTag.isChecked = priceTag
        st_priceTag.setOnCheckedChangeListener(PriceTagListener)

        //小程序支付类型
        val miniPayType = PreferenceStore.getInstance().getInt("miniPayType", AppEnvironment.envSwitch)
        when (miniPayType) {
            0 -> {
                rb_release.isChecked = true
            }
            1 -> {
                rb_test.isChecked = true
            }
            2 -> {
                rb_preview.isChecked = true
            }
        }
        // The listener is attached only after the saved choice is restored, for the same reason as
        // the switches.
        rg_miniPayType.setOnCheckedChangeListener(MiniPayTypeListener)
    }

    // The list order ties colours, labels and the stored theme index together: item i takes its
    // colour from list[i] and its label from the when on layoutPosition. Reordering or extending
    // the list means updating both.
    fun setupThemeList() {
        var mutableListOf = mutableListOf(
            R.color.gray_6, R.color.theme0, R.color.theme1, R.color.theme2, R.color.theme3,
            R.color.theme4,R.color.theme5,R.color.theme6)
        // With four columns, the eight colours fill exactly two rows.
        RecyclerViewHelper.setGridBase(activity, rcv_theme, 4)
        RecyclerViewHelper.setItemDecoration(rcv_theme,20, 20,0, 0)
        var baseQuickAdapter = object :
            BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_mine_theme,mutableListOf ) {
            override fun convert(holder: BaseViewHolder, item: Int) {
                convertItem(holder, item)
            }
            fun convertItem(holder: BaseViewHolder, item: Int) {
                // Each item is a colour resource id, which ContextCompat resolves to a colour int.
                holder.setBackgroundColor(R.id.tv_theme, ContextCompat.getColor(activity,item))
                // Labels are chosen by position, not by colour. A ninth list entry would match no
                // branch and keep whatever text the item layout or recycled holder already had.
                when(holder.layoutPosition){
                    0->{
                        holder.setText(R.id.tv_theme,"深灰")
                    }
                    1->{
                        holder.setText(R.id.tv_theme,"猩红")
                    }
                    2->{
                        holder.setText(R.id.tv_theme,"亮蓝")
                    }
                    3->{
                        holder.setText(R.id.tv_theme,"紫红")
                    }
                    4->{
                        holder.setText(R.id.tv_theme,"红橙")
                    }
                    5->{
                        holder.setText(R.id.tv_theme,"金黄")
                    }
                    6->{
                        holder.setText(R.id.tv_theme,"桔橙")
                    }
                    7->{
                        holder.setText(R.id.tv_theme,"油绿")
                    }
                }

            }
        }
        // Tapping a colour only opens a confirmation dialog. Nothing is saved unless the callback
        // reports index 1.
        baseQuickAdapter.setOnItemClickListener { baseAdapter, clickView, position ->
            ConfirmDialog(activity, object : IndexCallback {
                override fun onIndexChosen(index: Int) {
                    if (index == 1) {
                        // The saved value is the adapter position minus one. For example, the
                        // first item (gray_6, position 0) stores -1, and position 3 (theme2)
                        // stores 2.
                        PreferenceStore.getInstance().putInt("theme", position - 1)
                        // Every activity is finished and WelcomeAct is started fresh, so the
                        // screens are created again and can read the new theme value.
                        ActivityStackManager.getInstance().finishAllActivities()
                        openActivity(WelcomeAct::class.java)
                    }
                }
            }).showWithLeft("修改主题色要重启程序才能生效", "取消", "立即重启",1,true);

        }

        rcv_theme.adapter = baseQuickAdapter
    }

    // The back icon finishes only this screen, unlike the theme restart above.
    fun setupBackButton() {
        iv_back.setOnClickListener {
            finish()
        }
    }

    // The listeners are Kotlin objects, so each is a single shared instance with no reference to
    // the activity. Each one simply stores isChecked under its own key, the same key initData
    // reads at startup.
    object ShowLogListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            var preferenceStore = PreferenceStore.getInstance()
            preferenceStore.putBoolean("showLog", isChecked)
        }
    }

    object ShowSupplierListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            PreferenceStore.getInstance().putBoolean("showSupplier", isChecked)
        }
    }

    object UseNewCartListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            PreferenceStore.getInstance().putBoolean("useNewCart", isChecked)
        }
    }

    object ThisMonthSheetListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            PreferenceStore.getInstance().putBoolean("thisMonthSheet", isChecked)
        }
    }

    object UseDeliveryListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            PreferenceStore.getInstance().putBoolean("useDelivery", isChecked)
        }
    }

    object ScanPayListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            PreferenceStore.getInstance().putBoolean("scanPay", isChecked)
        }
    }

    object RechargeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            PreferenceStore.getInstance().putBoolean("scanPay", isChecked)
        }
    }

    object PriceTagListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            PreferenceStore.getInstance().putBoolean("priceTag", isChecked)
        }
    }

    // Turns the checked radio button id back into the stored int, the reverse of the when in
    // initData (rb_release to 0, rb_test to 1, rb_preview to 2). Any other id writes nothing.
    object MiniPayTypeListener :RadioGroup.OnCheckedChangeListener{
        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            when(checkedId){
                R.id.rb_release->{
                    PreferenceStore.getInstance().putInt("miniPayType", 0)
                }
                R.id.rb_test->{
                    PreferenceStore.getInstance().putInt("miniPayType", 1)
                }
                R.id.rb_preview->{
                    PreferenceStore.getInstance().putInt("miniPayType", 2)
                }
            }

        }

    }
}
