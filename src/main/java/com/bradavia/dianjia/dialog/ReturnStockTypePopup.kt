/*
 * Shows a centered dialog for ReturnListAct with two radio groups, one for the return stock type
 * and one for the return sheet type. Confirming passes both codes to activity.openSheetPage and
 * then calls u(). Confirming is refused until both groups have a choice. When ApiUrls.clientNo is
 * 16, the first two options are relabeled and the other two are hidden, so only stock codes "0"
 * and "1" can be chosen.
 */
package com.bradavia.dianjia.dialog

import android.annotation.SuppressLint
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.mine.return_list.ReturnListAct
import common.util.ToastUtil
import app.api.ApiUrls
import app.util.StringUtil

class ReturnStockTypePopup(val activity: ReturnListAct) {

    fun showPopup() {
        XPopup.Builder(activity)
            .asCustom(MyCenterPopupView())
            .L()
    }


    inner class MyCenterPopupView : CenterPopupView(activity) {

        override fun getImplLayoutId(): Int {
            return R.layout.pupup_return_stock_type
        }

        override fun getPopupWidth(): Int {
            return (XPopupUtils.s(context) * 0.8f).toInt()
        }

        @SuppressLint("SetTextI18n")
        override fun G() {

            //判断是否进行特殊处理
            if(ApiUrls.clientNo==16){

                // Relabeling keeps the view ids, so these options still yield "0" and "1".
                findViewById<RadioButton>(R.id.rb_normal).text="统配"
                findViewById<RadioButton>(R.id.rb_coldStorage).text="中转"
                findViewById<RadioButton>(R.id.rb_freezing).visibility = View.GONE
                findViewById<RadioButton>(R.id.rb_fresh).visibility = View.GONE
            }



            // These locals are captured by the listener lambdas below and hold the current choice
            // for this dialog. They start empty, so the confirm check fails until the user picks.
            var stockType=""
            var sheetType=""
            findViewById<RadioGroup>(R.id.rg_stocType).setOnCheckedChangeListener{_,id->
                when(id){
                    R.id.rb_normal ->{
                        stockType="0"
                    }
                    R.id.rb_coldStorage ->{
                        stockType="1"

                    }
                    R.id.rb_freezing ->{
                        stockType="2"

                    }
                    R.id.rb_fresh ->{
                        stockType="3"

                    }
                    else ->{

                    }
                }
            }

            findViewById<RadioGroup>(R.id.rg_sheetType).setOnCheckedChangeListener{_,id->
                when(id){
                    // rb_bySheet maps to "0" and rb_byGoods to "1", and any other id leaves
                    // sheetType unchanged.
                    R.id.rb_bySheet ->{
                        sheetType="0"
                    }
                    R.id.rb_byGoods ->{
                        sheetType="1"
                    }

                    else ->{

                    }
                }
            }

            findViewById<TextView>(R.id.tv_sure).setOnClickListener {
                // The stock type is checked first, so with both missing only the stock-type
                // message appears.
                if(StringUtil.isBlank(stockType)){
                    ToastUtil.show("请选择退货库存类型")
                    return@setOnClickListener
                }
                if(StringUtil.isBlank(sheetType)){
                    ToastUtil.show("请选择退货单类型")
                    return@setOnClickListener
                }

                activity.openSheetPage(stockType,sheetType)
                u()
            }


        }
    }

}
