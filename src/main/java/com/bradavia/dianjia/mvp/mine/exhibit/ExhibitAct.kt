/*
 * Shows exhibits in a vertical list, each row holding a horizontal strip of pictures, with the
 * data supplied by the presenter. initData sets the title, wires the back button and tab bar,
 * builds the list adapter and then asks the presenter for pending exhibits, whose results come
 * back through onExhibitsLoaded. Switching tabs passes the presenter's pendingExhibits or
 * approvedExhibits through the same onExhibitsLoaded path. Tapping a row opens ExhibitUpdateAct
 * with the exhibit as a serializable extra, and tapping a picture opens a popup viewer over that
 * row's pictures.
 */
package com.bradavia.dianjia.mvp.mine.exhibit

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.api.ApiUrls
import app.exhibit.ExhibitPresenter
import app.exhibit.ExhibitView
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.StringUtil
import app.widget.GlideImageLoader
import app.widget.RecyclerViewHelper

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.ImageViewerPopupView
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Exhibit
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.mine.exhibit_update.ExhibitUpdateAct

import kotlinx.android.synthetic.main.act_mine_exhibit.*

/**
 * 陈列管理页面
 */
class ExhibitAct : BaseMvpActivity<ExhibitView, ExhibitPresenter>(), ExhibitView {

    // 陈列列表适配器
    var adapter: BaseQuickAdapter<Exhibit, BaseViewHolder>? = null

    // initExhibitList must run before loadPendingExhibits, because onExhibitsLoaded dereferences
    // adapter with !! and would throw if adapter were still null.
    override fun initData(bundle: Bundle?) {
        tv_topTitle.setText("陈列")
        initListeners()
        initExhibitList()
        // 加载陈列数据
        presenter.loadPendingExhibits()
    }

    /**
     * 创建列表空视图
     */
    fun createEmptyView(text: String = "没有数据..."): View {
        // Inflating with rcv_exhibit as parent but attachToRoot false gives the root layout params
        // suited to the RecyclerView without attaching it there.
        val view = layoutInflater.inflate(R.layout.layout_empty, rcv_exhibit, false)
        val findViewById = view.findViewById<TextView>(R.id.tv_notData)
        findViewById.text = text
        // Setting a listener, even an empty one, makes the view clickable, so taps on it are
        // consumed here and not passed to views beneath.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        })
        return view
    }

    /**
     * 创建列表加载视图
     */
    fun createLoadingView(text: String = "正在加载..."): View {
        val view = layoutInflater.inflate(R.layout.layout_loading, rcv_exhibit, false)
        val findViewById = view.findViewById<TextView>(R.id.tv_loading)
        findViewById.text = text
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        })
        return view
    }

    // A value of 0 selects the pending list and any other value the approved list, as the tab
    // handler below checks.
    var tabIndex = 0 // 选中的
    /**
     * 陈列列表
     */
    fun initExhibitList() {
        RecyclerViewHelper.setBaseVertical(activity, rcv_exhibit)
        RecyclerViewHelper.setItemDecoration(rcv_exhibit, 7, 7, 0, 0)
        adapter = object : BaseQuickAdapter<Exhibit, BaseViewHolder>(
            R.layout.item_mine_exhibit,
            ArrayList()
        ) {
            // Runs for each bound row, and recycled row views are bound again with another item,
            // so every view state is set on each call.
            override fun convert(holder: BaseViewHolder, b: Exhibit) {

                // Only an approveFlag equal to "0" shows 已拍照; any other value, including null,
                // shows 未拍照.
                holder.setText(R.id.tv_state, if (b.approveFlag == "0") "已拍照" else "未拍照")
                holder.setText(R.id.tv_exhibitName, b.exhibitName)
                holder.setText(R.id.tv_exhibitMoney, b.exhibitMoney.toString())
                holder.setText(R.id.tv_startDate, DateUtils.extractDatePart(b.startDate))
                holder.setText(R.id.tv_endDate, DateUtils.extractDatePart(b.endDate))

                // With no picture names, the picture strip is hidden and the no-data text is
                // shown; otherwise the reverse.
                if (StringUtil.isBlank(b.picUrls)) {
                    holder.setGone(R.id.rcv_displayPic, true)
                    holder.setGone(R.id.tv_nodata, false)
                } else {
                    holder.setGone(R.id.rcv_displayPic, false)
                    holder.setGone(R.id.tv_nodata, true)

                    val picList = ArrayList<String>()

                    // For example "a.jpg,,b.jpg" splits into "a.jpg", "" and "b.jpg"; the blank
                    // part is skipped, leaving two URLs, each prefixed with
                    // ApiUrls.exhibitTemplatePicUrl.
                    if (b.picUrls.contains(",")){
                        val split = b.picUrls.split(",")
                        for (s in split) {
                            if (StringUtil.isBlank(s)) continue
                            picList.add(ApiUrls.exhibitTemplatePicUrl + s)
                        }
                    } else {
                        picList.add(ApiUrls.exhibitTemplatePicUrl + b.picUrls)
                    }

                    // A new picture adapter is built on every bind, so a recycled row never keeps
                    // the pictures of its earlier item.
                    initPicList(holder.getView(R.id.rcv_displayPic), picList)
                }

                // The listener is set again on each bind so it captures the current item b and not
                // one from an earlier binding of this view.
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        val bundle = Bundle()
                        bundle.putSerializable("exhibit", b)
                        openActivity(ExhibitUpdateAct::class.java, bundle)
                    }
                })
            }
        }
        // Called with the loading view before any data arrives; onExhibitsLoaded later calls t0
        // with the empty view when the result is empty.
        adapter!!.t0(createLoadingView())
        rcv_exhibit.setAdapter(adapter)
    }

    /**
     * 初始化图片列表
     */
    fun initPicList(rcv: RecyclerView, picList: MutableList<String>) {
        RecyclerViewHelper.setHorizontalBase(activity, rcv)
        // picList serves both as the strip's data and as the viewer's image list, so a strip
        // position is also the matching viewer page.
        var picAdapter = object :
            BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_mine_exhibit_pic, picList) {

            override fun convert(c: BaseViewHolder, item: String) {

                val imageView = c.getView<ImageView>(R.id.riv_pic)

                Glide.with(activity).load(item)
                    .placeholder(R.mipmap.loading_pic)
                    .error(R.mipmap.erro)
                    .into(imageView)

                imageView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // c.layoutPosition is the index in picList where the viewer opens, so
                        // tapping the third picture starts on page 2.
                        val view = XPopup.Builder(activity)
                            .asImageViewer(
                                imageView,
                                c.layoutPosition,
                                picList,
                                object : OnSrcViewUpdateListener {
                                    override fun onSrcViewUpdate(popupView: ImageViewerPopupView, position: Int) {
                                        // The picture view of the row at the paged adapter position is
                                        // used when that row is laid out; otherwise the source is kept.
                                        val childAt = rcv.layoutManager?.findViewByPosition(position)
                                        val srcView = childAt?.findViewById<ImageView>(R.id.riv_pic)
                                        if (srcView != null) popupView.updateSrcView(srcView)
                                    }
                                },
                                GlideImageLoader(4)
                            )
                        view.W(false)
                        view.L()
                    }
                })
            }

        }
        rcv.setAdapter(picAdapter)
        picAdapter.s0(picList)
    }

    override fun createPresenter(): ExhibitPresenter {
        return ExhibitPresenter(this)
    }

    override fun onExhibitsLoaded(exhibitList: List<Exhibit>) {
        // Every load or tab switch replaces the whole list with exhibitList instead of appending
        // to it.
        adapter!!.v0(exhibitList)
        if (CollectionUtils.isEmptyList(exhibitList)) {
            adapter!!.t0(createEmptyView())
        }
    }

    fun initListeners() {
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        // The handler acts only on a user click on a tab that is not already selected, and takes
        // the first entry of selectIndexList as the new index.
        tab_layout.g {
            this.h { index, selectIndexList, reselect, fromClick ->
                if (fromClick && !reselect) {
                    // 这里处理Tab切换
                    tabIndex = selectIndexList.first()
                    if (tabIndex == 0) {
                        // The cached list goes through the same rendering path as a presenter
                        // result, so an empty tab also gets the empty view.
                        onExhibitsLoaded(presenter.pendingExhibits)
                    } else {
                        onExhibitsLoaded(presenter.approvedExhibits)
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_mine_exhibit
    }
}
