/*
 * Shows a bottom popup for one scanned ScanGoods item, where the quantity can be changed with plus
 * and minus buttons and a digit keypad and then written to or deleted from the LitePal database
 * before the ScanOrderAct is asked to refresh. showGoodsPopup builds and shows the popup, and G()
 * fills the name, price and code views and wires every button. All buttons share one local qty
 * string, which is parsed only on confirm or close. When the "priceTag" preference is on, the
 * keypad is hidden and order records are fetched over the network instead: the list first shows a
 * loading view, which is then replaced by the records or by an empty or error view.
 */
package com.bradavia.dianjia.dialog

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.OrderRecord
import com.bradavia.dianjia.bean.ScanGoods
import com.bradavia.dianjia.mvp.goods.scan_order.ScanOrderAct

import app.ViewIds
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppEnvironment
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.PreferenceStore
import app.util.StringUtil
import app.widget.RecyclerViewHelper

import d.e.a.a.a.b

import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal

class ScanGoodsPopup(val activity: ScanOrderAct) {

    /**
     * The shown popup is returned so the caller can keep a handle on it.
     */
    fun showGoodsPopup(scanGoods: ScanGoods): BasePopupView {
        return XPopup.Builder(activity)
            .m(false)
            .l(false)
            .n(false)
            .asCustom(MyBottomPopupView(scanGoods)).show()
    }

    /**
     * An inner class, so it uses the enclosing activity for its context, inflater and refreshList
     * calls; scanGoods is the caller's own object, so the realQty written on confirm is visible to
     * the caller too.
     */
    inner class MyBottomPopupView(var scanGoods: ScanGoods) : BottomPopupView(activity) {
        override fun getImplLayoutId(): Int {
            return R.layout.popup_scan_goods
        }

        /**
         * Stays null unless the priceTag branch runs setupRecordList; the network callbacks
         * dereference it with !!, so setupRecordList has to run before the request is sent.
         */
        var adapter: b<OrderRecord, BaseViewHolder>? = null

        override fun G() {
            findViewById<TextView>(ViewIds.tv_itemName).text = scanGoods.itemName
            findViewById<TextView>(ViewIds.tv_salePrice).text = scanGoods.salePrice.toString()
            findViewById<TextView>(ViewIds.tv_itemSubNo).text = scanGoods.itemSubno
            // With the price tag setting on, the order records replace the keypad
            if (PreferenceStore.getInstance().getBooleanOrDefault("priceTag", AppEnvironment.isLocalEnv())) {
                findViewById<LinearLayout>(ViewIds.ll_orderRecord).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.rl_keyboard).visibility = View.GONE
                setupRecordList()
                // This comes after setupRecordList so that the adapter and its loading view exist
                // before any callback can arrive.
                getPlatformStorageDetailList()
            }
            // qty holds the typed quantity as text and is captured by every listener below; a
            // stored quantity of zero or less starts it empty, and a fractional one is truncated,
            // so 3.7 shows as "3".
            var qty = if (scanGoods.realQty <= 0) {
                ""
            } else {
                scanGoods.realQty.toInt().toString()
            }
            findViewById<TextView>(ViewIds.tv_realQty).text = qty
            findViewById<ImageView>(ViewIds.iv_minus).setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View) {
                    // The minus button only acts while the parsed value is above zero, so it never
                    // pushes the quantity below zero.
                    val value = NumberUtils.parseIntOrZero(qty)
                    if(value>0){
                        qty=(value-1).toString()
                        findViewById<TextView>(ViewIds.tv_realQty).text=qty
                    }
                }
            })
            findViewById<ImageView>(ViewIds.iv_plus).setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View) {
                    val value = NumberUtils.parseIntOrZero(qty)
                    // Plus replaces qty with the parsed value plus one rather than appending a
                    // character to it.
                    qty=(value+1).toString()
                    findViewById<TextView>(ViewIds.tv_realQty).text=qty
                }
            })
            findViewById<TextView>(ViewIds.tv_0).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    // Each digit key appends its character to the text, so pressing 1 and then 2
                    // on an empty field gives "12"; a leading "0" stays in the text until the
                    // value is parsed.
                    qty=qty+"0"
                    findViewById<TextView>(ViewIds.tv_realQty).text=qty
                }
            })
            findViewById<TextView>(ViewIds.tv_1).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    qty=qty+"1"
                    findViewById<TextView>(ViewIds.tv_realQty).text=qty
                }
            })
            findViewById<TextView>(ViewIds.tv_2).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    qty=qty+"2"
                    findViewById<TextView>(ViewIds.tv_realQty).text=qty
                }
            })
            findViewById<TextView>(ViewIds.tv_3).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    qty=qty+"3"
                    findViewById<TextView>(ViewIds.tv_realQty).text=qty
                }
            })
            findViewById<TextView>(ViewIds.tv_4).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    qty=qty+"4"
                    findViewById<TextView>(ViewIds.tv_realQty).text=qty
                }
            })
            findViewById<TextView>(ViewIds.tv_5).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    qty=qty+"5"
                    findViewById<TextView>(ViewIds.tv_realQty).text=qty
                }
            })
            findViewById<TextView>(ViewIds.tv_6).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    qty=qty+"6"
                    findViewById<TextView>(ViewIds.tv_realQty).text=qty
                }
            })
            findViewById<TextView>(ViewIds.tv_7).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    qty=qty+"7"
                    findViewById<TextView>(ViewIds.tv_realQty).text=qty
                }
            })
            findViewById<TextView>(ViewIds.tv_8).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    qty=qty+"8"
                    findViewById<TextView>(ViewIds.tv_realQty).text=qty
                }
            })
            findViewById<TextView>(ViewIds.tv_9).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    qty=qty+"9"
                    findViewById<TextView>(ViewIds.tv_realQty).text=qty
                }
            })
            findViewById<TextView>(ViewIds.tv_clean).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                   qty=""
                    findViewById<TextView>(ViewIds.tv_realQty).text=qty
                }
            })
            findViewById<TextView>(ViewIds.tv_delete).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    // Removes the last character only when qty is not blank, so "12" becomes "1",
                    // then "1" becomes "".
                    if(!StringUtil.isBlank(qty)){
                        qty=qty.substring(0,qty.length-1)
                        findViewById<TextView>(ViewIds.tv_realQty).text=qty
                    }
                }
            })
            // A positive quantity is stored, otherwise the scanned entry is removed
            findViewById<TextView>(ViewIds.tv_sure).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    // The typed text is converted only here, at confirm time; an empty field
                    // therefore counts as no positive quantity and takes the delete branch.
                    scanGoods.realQty=NumberUtils.parseScaledDouble(qty)
                    if(scanGoods.realQty>0){
                        scanGoods.save()
                    }else{
                        // The delete matches rows on itemSubno and date, and only those whose
                        // itemId equals the empty string passed as the third argument.
                        LitePal.deleteAll(ScanGoods::class.java,"itemSubno = ? and date = ? and itemId = ?",scanGoods.itemSubno, scanGoods.date, "")
                    }
                    // The list refresh runs after the write or the delete, so it reads the updated
                    // rows; u() is called last.
                    activity.refreshList()
                    u()
                }
            })
            findViewById<ImageView>(ViewIds.iv_close).setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View) {
                    // The close icon runs the same save-or-delete steps as the confirm button, so
                    // closing the popup also keeps the typed quantity.
                    scanGoods.realQty=NumberUtils.parseScaledDouble(qty)
                    if(scanGoods.realQty>0){
                        scanGoods.save()
                    }else{
                        LitePal.deleteAll(ScanGoods::class.java,"itemSubno = ? and date = ? and itemId = ?",scanGoods.itemSubno, scanGoods.date, "")
                    }
                    activity.refreshList()
                    u()
                }
            })
        }

        /**
         * Inflated against rcv_record without attaching, so the RecyclerView supplies the layout
         * params; the default text is replaced by the failure or server message in the error
         * callbacks.
         */
        private fun createEmptyView(desc: String = "没有找到记录..."): View {
            val emptyView = activity.layoutInflater.inflate(R.layout.layout_empty, findViewById(ViewIds.rcv_record), false)
            val tv_notData = emptyView.findViewById<TextView>(R.id.tv_notData)
            tv_notData.text = desc
            return emptyView
        }

        /**
         * Built the same way as the empty view; setupRecordList shows it until the request
         * finishes.
         */
        private fun createLoadingView(desc: String = "正在加载..."): View {
            val emptyView = activity.layoutInflater.inflate(R.layout.layout_loading, findViewById(ViewIds.rcv_record), false)
            val tv_loading = emptyView.findViewById<TextView>(R.id.tv_loading)
            tv_loading.text = desc
            return emptyView
        }

        private fun setupRecordList() {
            RecyclerViewHelper.setBaseVertical(activity, findViewById(ViewIds.rcv_record))
            // A new adapter with an empty list is created on each call and attached before the
            // loading view is handed to t0.
            adapter = OrderRecordAdapter(R.layout.item_goods_order_record, ArrayList<OrderRecord>())
            findViewById<RecyclerView>(ViewIds.rcv_record).adapter = adapter
            adapter!!.t0(createLoadingView())
        }

        private fun getPlatformStorageDetailList() {
            val parameters = HashMap<String, String>()
            // itemSubno is sent inside a JSON string under the data key, so an itemSubno of 123
            // gives data = {"productCode":"123"}.
            parameters["data"] = JSONObject().put("productCode", "${scanGoods.itemSubno}").toString()
            NetManager.request(activity, ApiUrls.getPlatformStorageDetailListUrl(), parameters, object : BaseObserver() {
                // Both the failure path and the server-error path show the empty view carrying the
                // returned message.
                override fun onFailure(errorCode: Int, errorMeg: String) {
                    adapter!!.t0(createEmptyView(errorMeg))
                }

                override fun onServerError(baseBean: BaseBean) {
                    adapter!!.t0(createEmptyView(baseBean.msg))
                }

                override fun onSuccess(baseBean: BaseBean) {
                    val list = ArrayList<OrderRecord>()
                    try {
                        // The result is serialised back to JSON with Gson, read as a JSONArray,
                        // and each element is decoded to an OrderRecord; a parse error ends the
                        // loop but keeps the records decoded so far.
                        val jsonArray = JSONArray(NetManager.getGson().toJson(baseBean.result))
                        for (i in 0 until jsonArray.length()) {
                            val orderRecord = NetManager.getGson().fromJson(jsonArray.getJSONObject(i).toString(), OrderRecord::class.java)
                            list.add(orderRecord)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // An empty list, including one left empty because the first element failed to
                    // parse, shows the default empty view; otherwise the records are passed to v0.
                    if (CollectionUtils.isEmpty(list)) {
                        adapter!!.t0(createEmptyView())
                    } else {
                        adapter!!.v0(list)
                    }
                }
            })
        }
    }
}
