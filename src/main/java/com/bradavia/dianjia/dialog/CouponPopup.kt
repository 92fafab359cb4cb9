/*
 * Builds and immediately shows a centered popup where the user picks one coupon from a list and
 * can read each coupon's usage scope. showCouponPopup wraps the inner MyCenterPopupView in an
 * XPopup builder. Each row is bound from the Coupon's fields: amount, limit, end date, type label,
 * and a use button whose text and background follow isChecked. Picking a coupon mutates isChecked
 * on the objects in the list passed in, then calls u() and iSelectFinish.onTriggered(), so the
 * caller can find the choice in its own list. The underlined instructions text opens a
 * ConfirmDialog whose message is the coupon's own instructions or a scope list parsed from
 * filterDatas.
 */
package com.bradavia.dianjia.dialog

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.popup.ActionCallback
import app.popup.ConfirmDialog
import app.util.DateUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.animator.PopupAnimator
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Coupon
import d.e.a.a.a.b
import org.json.JSONArray

class CouponPopup(
    val activity: RxAppCompatActivity,
    val iSelectFinish: ActionCallback
) {

    /**
     * Sets the builder flags m and l to false and calls show() inside apply, so the caller gets
     * back a popup that is already showing.
     */
    fun showCouponPopup(couponList: List<Coupon>): BasePopupView =
        XPopup.Builder(activity)
            .m(false)
            .l(false)
            .asCustom(MyCenterPopupView(couponList))
            .apply {
                show()
            }

    /**
     * Declared inner so row handlers can reach the outer activity and iSelectFinish.
     */
    inner class MyCenterPopupView(
        var couponList: List<Coupon>
    ) : CenterPopupView(activity) {

        override fun getImplLayoutId(): Int = R.layout.popup_coupon_use

        override fun G() {
            val tv_title: TextView = findViewById(R.id.tv_title)
            val iv_close: ImageView = findViewById(R.id.iv_close)
            val rcv: RecyclerView = findViewById(R.id.rcv)
            tv_title.text = "选择优惠券"
            iv_close.setOnClickListener { u() }
            RecyclerViewHelper.run {
                setBaseVertical(activity, rcv)
                setItemDecoration(rcv, 10, 10, 0, 0)
                rcv.adapter = object : b<Coupon, BaseViewHolder>(
                    R.layout.popup_item_coupon, couponList
                ) {
                    // Binds one row. The amount is truncated by toInt rather than rounded, so a
                    // subAmt of 9.9 shows as "9".
                    override fun K(holder: BaseViewHolder, item: Coupon) {
                        //金额直接去除小数点
                        holder.setText(R.id.tv_subAmt, item.subAmt.toInt().toString())
                        holder.setText(R.id.tv_limitAmt, NumberUtils.instance.formatDouble(item.limitAmt))
                        holder.setText(R.id.tv_endDate, DateUtils.instance.extractDatePart(item.endDate))

                        //标签
                        if ("0" == item.bundling) {
                            // Only a bundling of exactly "0" hides tv_contain. Any other value,
                            // null included, shows it.
                            holder.setGone(R.id.tv_contain, true)
                        } else {
                            holder.setGone(R.id.tv_contain, false)
                        }

                        //使用说明
                        val tv_instructions = holder.getView<TextView>(R.id.tv_instructions)
                        //下划线
                        tv_instructions.paint.flags = Paint.UNDERLINE_TEXT_FLAG
                        // Assigning flags replaces every paint flag, including anti-aliasing, so
                        // anti-aliasing is switched back on here.
                        tv_instructions.paint.isAntiAlias = true

                        //优惠券类型  0商品  1类别  2品牌
                        if (StringUtil.instance.isBlank(item.filterType)) {
                            holder.setText(R.id.tv_type, "全场券")
                        } else {
                            // Only "0", "1" and "2" set a label. Any other non-blank filterType
                            // sets no text for tv_type here.
                            when (item.filterType) {
                                "0" -> {
                                    holder.setText(R.id.tv_type, "商品券")
                                }

                                "1" -> {
                                    holder.setText(R.id.tv_type, "类别券")
                                }

                                "2" -> {
                                    holder.setText(R.id.tv_type, "品牌券")
                                }
                            }
                        }

                        //是否选中  只能选中一张优惠券
                        if (item.isChecked) {
                            // The checked coupon gets the gray "current" style, and all others get
                            // the orange "use now" style. Binding does not enforce that only one
                            // is checked; the click handler below does.
                            holder.setText(R.id.tv_used, "当前使用")
                            holder.setBackgroundResource(R.id.tv_used, R.drawable.bg_gray_round_20)

                        } else {
                            holder.setText(R.id.tv_used, "立即使用")
                            holder.setBackgroundResource(R.id.tv_used, R.drawable.bg_orange_round_20)

                        }
                        holder.getView<TextView>(R.id.tv_used).setOnClickListener {
                            // Tapping the button of the coupon that is already checked does
                            // nothing.
                            if (!item.isChecked) {
                                // Every coupon in the shared list is cleared before the tapped one
                                // is set, which leaves exactly one coupon checked.
                                for (coupon in couponList) {
                                    coupon.isChecked = false
                                }
                                item.isChecked = true
                                this@MyCenterPopupView.u()
                                // The callback runs after u(), once the list already holds the new
                                // selection.
                                iSelectFinish.onTriggered()
                            }
                        }

                        //查看使用说明
                        tv_instructions.setOnClickListener {
                            // Non-blank instructions always win, except when filterType is an
                            // unrecognized non-blank value: then the message is empty even if
                            // instructions exist. For example, filterType "1" with blank
                            // instructions and two category names gives the category prefix
                            // followed by "A、B".
                            val content =
                                if (StringUtil.instance.isBlank(item.filterType)) {
                                    //如果未配置使用范围、则不限制，如有配备则提示具体信息
                                    if (StringUtil.instance.isBlank(item.instructions)) {
                                        "全场商品可用"
                                    } else {
                                        item.instructions
                                    }
                                } else {
                                    when (item.filterType) {
                                        "0" -> {
                                            if (StringUtil.instance.isBlank(item.instructions)) {
                                                "仅限以下商品可用:  " + formatFilterNames(item)
                                            } else {
                                                item.instructions
                                            }
                                        }

                                        "1" -> {
                                            if (StringUtil.instance.isBlank(item.instructions)) {
                                                "仅限以下类别商品可用:  " + formatFilterNames(item)
                                            } else {
                                                item.instructions
                                            }
                                        }

                                        "2" -> {
                                            if (StringUtil.instance.isBlank(item.instructions)) {
                                                "仅限以下品牌商品可用:  " + formatFilterNames(item)
                                            } else {
                                                item.instructions
                                            }
                                        }
                                        else -> {
                                            ""
                                        }
                                    }
                                }
                            // Shows the chosen text with the title "使用说明" and a single "我知道了"
                            // button.
                            ConfirmDialog(activity).apply {
                                showWithTitle(
                                    "使用说明", content,
                                    "我知道了"
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * Height is 70% of whatever q returns for the context, truncated. For example, 2000 gives
         * 1400.
         */
        override fun getMaxHeight(): Int = (d.n.b.j.e_2.q(context) * 0.7f).toInt()

        override fun getPopupHeight(): Int = (d.n.b.j.e_2.q(context) * 0.7f).toInt()

        /**
         * Width is 90% of whatever s returns for the context. For example, 1080 gives 972.
         */
        override fun getPopupWidth(): Int = (d.n.b.j.e_2.s(context) * 0.9f).toInt()

        override fun getMaxWidth(): Int = (d.n.b.j.e_2.s(context) * 0.9f).toInt()

        /**
         * Only delegates to the superclass and changes nothing.
         */
        override fun getPopupAnimator(): PopupAnimator? = super.getPopupAnimator()

        /**
         * 优惠券适用范围
         */
        fun formatFilterNames(bean: Coupon): String {
            val sb = StringBuffer("")
            try {
                // Expects filterDatas to be a JSON array of objects, each with a "filterName"
                // string.
                val jsonArray = JSONArray(bean.filterDatas)
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    sb.append(jsonObject.getString("filterName"))
                    // Joins the names with "、" and no trailing separator. For example,
                    // [{"filterName":"A"},{"filterName":"B"}] gives "A、B".
                    if (i != jsonArray.length() - 1) {
                        sb.append("、")
                    }
                }
            } catch (e: Exception) {
                // On any parse failure, such as invalid JSON or a missing filterName, the error is
                // printed and the names appended so far are still returned. That can be an empty
                // string, so the dialog shows the scope prefix alone.
                e.printStackTrace()
            }
            return sb.toString()
        }
    }

}
