/*
 * Shows a popup anchored to an avatar image that lists the locally stored login accounts for the
 * current client number, and lets the user switch to another account. show queries LitePal for
 * LoginUser rows whose clientno equals ApiUrls.clientNo, then builds the attached popup on the
 * fragment's rxActivity. Each row marks the account whose userName matches the stored "username"
 * preference. Tapping any other row clears the login state, finishes the activities held by
 * ActivityStackManager, and opens LoginAct with that account's name and password.
 */
package com.bradavia.dianjia.dialog

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.api.ApiUrls
import app.util.ActivityStackManager
import app.util.PreferenceStore
import app.widget.RecyclerViewHelper
import app.home.summary.MineFragment
import common.util.ToastUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.AttachPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.LoginUser
import com.bradavia.dianjia.mvp.about_login.login.LoginAct
import org.litepal.LitePal

class UserPopup(private val fragment: MineFragment){
    fun show(iv_pic: ImageView) {
        // The query runs on every show, so the list reflects the accounts saved at that moment. If
        // no rows match, the list is empty.
        val userList= LitePal.where("clientno = ?", ApiUrls.clientNo.toString()).find(LoginUser::class.java)
        fragment.rxActivity.apply {
            val dialog = XPopup.Builder(this)
                .k(iv_pic)
                .o(false)
                .asCustom(MyCenterPopupView(userList))
            dialog.show()
        }
    }

    /**
     * userList is the query result, handed straight to the adapter below.
     */
    inner class MyCenterPopupView(var userList: MutableList<LoginUser>) : AttachPopupView(fragment.rxActivity) {
        override fun G() {
            // The superclass G() runs before this popup looks up its own views.
            super.G()
            RecyclerViewHelper.setBaseVertical(fragment.rxActivity, findViewById<RecyclerView>(ViewIds.rcv_user))
            RecyclerViewHelper.setItemDecoration(findViewById<RecyclerView>(ViewIds.rcv_user),5, 5, 0, 0)
            findViewById<RecyclerView>(ViewIds.rcv_user).adapter=object : BaseQuickAdapter<LoginUser, BaseViewHolder>(R.layout.item_login_user, userList) {
                override fun convert(holder: BaseViewHolder, item: LoginUser) {
                    holder.setText(R.id.tv_userName,item.userName)
                    holder.setText(R.id.tv_branchName,item.branchName)
                    // Every row gets the same check image; only its visibility differs, and it is
                    // visible just for the current account.
                    holder.setImageResource(R.id.iv_delete,R.mipmap.check_on)
                    //判断是否当前用户
                    val curUsername= PreferenceStore.instance.getStringOrDefault("username", "")
                    if (curUsername==item.userName){
                        holder.setVisible(R.id.iv_delete, true)
                    }else{
                        holder.setVisible(R.id.iv_delete, false)
                    }

                    holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                        if (curUsername==item.userName){
                            ToastUtil.showInfo("当前已登录")
                        }else{
                            val bundle= Bundle()
                            bundle.putString("username",item.userName)
                            bundle.putString("pass",item.userPass)
                            // The login state is set to false and the activity stack is finished
                            // before LoginAct opens. The selected account's credentials are passed
                            // under the keys "username" and "pass".
                            PreferenceStore.instance.putBoolean2("loginState",false)
                            ActivityStackManager.instance.finishAllActivities()
                            fragment.openActivity(LoginAct::class.java,bundle)
                        }

                    }
                }
            }
        }
        /**
         * Max height is 60% of XPopupUtils.q and width is 85% of XPopupUtils.s; for example, 1080
         * gives 918.
         */
        override fun getMaxHeight(): Int {
            return (XPopupUtils.q(context) * 0.6F).toInt()
        }
        override fun getPopupWidth(): Int {
            return (XPopupUtils.s(context) * 0.85F).toInt()
        }
        override fun getImplLayoutId(): Int {
            return R.layout.popup_login_user
        }
    }
}
