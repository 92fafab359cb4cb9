/*
 * Shows suppliers that can be narrowed by supplier class and reloaded with pull-to-refresh.
 * initViews builds the list and asks the presenter for the classes. showSupplierClasses then fills
 * the tab layout. After that, a tab selection or a refresh sends selectedCls to filterSuppliers.
 * Results come back through showSuppliers, which builds an empty view when the list is empty.
 * Tapping a row opens SupplierAct with that supplier.
 */
package com.bradavia.dianjia.mvp.main.supplier

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiUrls
import app.mvp.base.BasePresenterFragment
import app.supplier.select.SupplierCallback
import app.supplier.select.SupplierPresenter
import app.util.CollectionUtils
import app.util.NumberUtils
import app.util.StringUtil
import app.widget.RecyclerViewHelper
import com.angcyo.tablayout.DslTabLayout
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Supplier
import com.bradavia.dianjia.bean.SupplierCls
import com.bradavia.dianjia.mvp.goods.supplier.SupplierAct
import d.e.a.a.a.b

class SupplierFragment :BasePresenterFragment<SupplierCallback, SupplierPresenter>(), SupplierCallback{

    /**
     * Class code sent with each filter request; it stays "all" until a tab selection replaces it
     * with a class's supcustCls.
     */
    var selectedCls:String = "all"
    /**
     * Assigned in initRecyclerView; showSuppliers dereferences it with !!, so initViews must run
     * before any results arrive.
     */
    var adapter:b<Supplier,BaseViewHolder>? = null

    override fun initViews(bundle: Bundle?, view: View) {
        requireView().findViewById<TextView>(R.id.tv_topTitle).text = "入驻商"
        requireView().findViewById<ImageView>(R.id.iv_back).visibility =  View.GONE

        initRecyclerView()

        // Only the classes are requested here; supplier lists are requested from the refresh
        // handler below and from tab selection.
        mPresenter.loadSupplierClasses()

        //加载数据
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).E{
            // A refresh reuses the last selected class, so the reloaded list keeps the same
            // filter.
            mPresenter.filterSuppliers(selectedCls)
        }
    }

    override fun getLayoutId()= R.layout.fragment_supplier

    fun initRecyclerView(){
        RecyclerViewHelper.setBaseVertical(rxActivity, requireView().findViewById(R.id.rcv_supplier))
        RecyclerViewHelper.setItemDecoration(requireView().findViewById(R.id.rcv_supplier), 5, 5, 0, 0)
        adapter = object:b<Supplier, BaseViewHolder>(R.layout.item_supplier, ArrayList()){
            // Runs once per bound row. It fills the picture, name and formatted minimum delivery
            // amount, toggles the optional sections and sets the row's click handler.
            override fun K(holder: BaseViewHolder,item:Supplier) {
                holder.getView<ImageView>(R.id.riv_pic).let { iv_pic->
                    val imgUri = ApiUrls.instance.supplierPicUrl +item.picUrl
                    Glide.with(rxActivity).load(imgUri).placeholder(R.mipmap.mine_branch).error(R.mipmap.mine_branch).into(iv_pic)
                }
                holder.setText(R.id.tv_supplierName,item.supcustName)
                holder.setText(R.id.tv_startMoney,NumberUtils.formatDouble(item.minDeliveryMomey))
                //供应商简介
                if (StringUtil.isBlank(item.customDescription)){
                    // Each optional section (description, attach info, range) is hidden or shown
                    // on every bind, so a recycled row never shows a previous supplier's section.
                    holder.setGone(R.id.ll_memo,true)
                }else{
                    holder.setGone(R.id.ll_memo,false)
                    holder.setText(R.id.tv_memo,item.customDescription)
                }
                //附加信息
                if (StringUtil.isBlank(item.attachInfo)){
                    holder.setGone(R.id.ll_attachInfo,true)
                }else{
                    holder.setGone(R.id.ll_attachInfo,false)
                    holder.setText(R.id.tv_attachInfo,item.attachInfo)
                }
                //配送范围
                if (StringUtil.isBlank(item.itemClsName)){
                    holder.setGone(R.id.ll_range,true)
                }else{
                    holder.setGone(R.id.ll_range,false)
                    holder.setText(R.id.tv_range,item.itemClsName)
                }

                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener(object:View.OnClickListener{
                    override fun onClick(v: View?) {
                        val bundle = Bundle().apply {
                            // The whole Supplier is passed as a Serializable under the key
                            // "supplier" for SupplierAct to read.
                            this.putSerializable("supplier",item)
                        }
                        openActivity(SupplierAct::class.java,bundle)
                    }

                })
            }
        }

        //设置加载view
        adapter!!.t0(createLoadingView())

        requireView().findViewById<RecyclerView>(R.id.rcv_supplier).adapter = adapter

    }

    fun createEmptyView(msg:String = "没有数据..."): View{
        // Inflated against the RecyclerView to get matching layout params but not attached
        // (false), so the caller decides where it appears.
        return (layoutInflater.inflate(R.layout.layout_empty,requireView().findViewById<RecyclerView>(R.id.rcv_supplier), false)).apply {
            this.findViewById<TextView>(R.id.tv_notData).text = msg
            this.setOnClickListener(EmptyClickListener)
        }
    }

    fun createLoadingView(msg:String = "正在加载..."):View{
        return layoutInflater.inflate(R.layout.layout_loading,requireView().findViewById<RecyclerView>(R.id.rcv_supplier), false).apply {
            this.findViewById<TextView>(R.id.tv_loading).text = msg
            this.setOnClickListener(LoadingClickListener)
        }
    }

    object LoadingClickListener:View.OnClickListener{
        override fun onClick(v: View?) {
        }
    }

    object EmptyClickListener:View.OnClickListener{
        override fun onClick(v: View?) {
        }
    }

    override fun showSuppliers(supplierList: MutableList<Supplier>) {
        //完成刷新
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).a()
        // An empty result clears the rows and builds a fresh empty view each time.
        if (CollectionUtils.isEmptyList(supplierList)){
            adapter!!.v0(ArrayList())
            adapter!!.t0(createEmptyView())
        }else{
            adapter!!.v0(supplierList)
        }
    }

    override fun showSupplierClasses(supplierClsList:List<SupplierCls>) {

        requireView().findViewById<DslTabLayout>(R.id.tab_layout).run{
            this.visibility = View.VISIBLE
        }

        // One centred TextView per class is appended in list order, so a tab's index matches its
        // position in supplierClsList.
        for (item in supplierClsList){
            val tv = TextView(rxActivity).apply {
                this.text = item.supcustName
                this.gravity = Gravity.CENTER
                this.setPadding(20,0,20,0)
            }
            requireView().findViewById<DslTabLayout>(R.id.tab_layout).addView(tv)
        }

        //监听选择tab
        requireView().findViewById<DslTabLayout>(R.id.tab_layout).g{
            h { _, selectIndexList, fromClick, fromInject ->
                if (fromInject && !fromClick){
                    selectedCls = supplierClsList[selectIndexList.first()].supcustCls
                    mPresenter.filterSuppliers(selectedCls)
                }
            }
        }
    }

    override fun createPresenter(): SupplierPresenter {
        // The fragment passes itself, as its SupplierCallback, to the presenter.
        return SupplierPresenter(this)
    }
}
