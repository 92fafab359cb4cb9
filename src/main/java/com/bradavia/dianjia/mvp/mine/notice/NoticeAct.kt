/*
 * Shows the user's notices and lets them clear all of them. initData records an analytics event,
 * sets the title, shows the delete icon at the top right, wires the back and clear buttons, builds
 * the list and asks the presenter for notices. The presenter answers through showNotices and
 * drives showLoading and hideLoading. Each row's layout depends on noticeType: types 1, 2 and 4
 * show plain text. Type 3 reads its content as JSON to fill the sheet fields and shows a detail
 * row, and tapping that row opens SheetDetailAct.
 */
package com.bradavia.dianjia.mvp.mine.notice

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.umeng.analytics.MobclickAgent
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Notice
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import com.bradavia.dianjia.mvp.mine.sheet_detail.SheetDetailAct
import app.notice.inbox.NoticePresenter
import app.notice.inbox.NoticeView
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.util.CollectionUtils
import app.util.DateUtils
import app.widget.RecyclerViewHelper
import d.f.a.a.c.s
import app.ViewIds
import org.json.JSONObject

class NoticeAct : BaseMvpActivity<NoticeView, NoticePresenter>(), NoticeView {

    private var adapter : BaseQuickAdapter<Notice, BaseViewHolder>? = null

    override fun initData(savedInstanceState: Bundle?) {
        // Umeng analytics event with the id "notice", sent once each time the screen is set up.
        MobclickAgent.onEvent(activity, "notice")

        findViewById<TextView>(ViewIds.tv_topTitle).let {
            it.text = "消息中心"
        }

        findViewById<ImageView>(ViewIds.iv_topRight).let {
            it.setBackgroundResource(R.mipmap.delete)
            // The icon is shown here, but showNotices then shows or hides its container
            // ll_topRight depending on whether any notices exist.
            it.visibility = View.VISIBLE
        }

        initClickListeners()

        initRecyclerView()
        presenter.loadNotices()
    }


    private fun createEmptyView(text: String = "没有数据...") : View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, findViewById(ViewIds.rcv_notice), false)
        emptyView.findViewById<TextView>(R.id.tv_notData).let {
            it.text = text
        }
        emptyView.setOnClickListener(EmptyClickListener)
        return emptyView
    }

    private fun createLoadingView(text: String = "正在加载..."): View {
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, findViewById(ViewIds.rcv_notice), false)
        loadingView.findViewById<TextView>(R.id.tv_loading).let {
            it.text = text
        }
        loadingView.setOnClickListener(LoadingClickListener)
        return loadingView
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(ViewIds.rcv_notice).let {
            RecyclerViewHelper.setBaseVertical(activity, it)
        }

        // Rows are recycled, so each branch sets every visibility toggle explicitly. A noticeType
        // outside 1 to 4 changes no visibility, so that row keeps the states left by its previous
        // binding.
        adapter = object : BaseQuickAdapter<Notice, BaseViewHolder>(R.layout.item_mine_notice, ArrayList()) {
            override fun convert(baseViewHolder: BaseViewHolder, item: Notice) {
                baseViewHolder.setText(R.id.tv_date, DateUtils.instance.extractBeforeDot(item.noticeTime))
                baseViewHolder.setText(R.id.tv_title, item.title)
                //判断消息的类型
                if(item.noticeType =="1" || item.noticeType =="2" ||
                    item.noticeType =="4") {
                   baseViewHolder.setText(R.id.tv_content, item.content)
                    // With setGone, false shows the view and true hides it. Here only the plain
                    // content is shown, and all sheet-related parts are hidden.
                    baseViewHolder.setGone(R.id.tv_content, false)
                    baseViewHolder.setGone(R.id.ll_activity, true)
                    baseViewHolder.setGone(R.id.ll_sheet, true)
                    baseViewHolder.setGone(R.id.v_line, true)
                    baseViewHolder.setGone(R.id.ll_detail, true)

                } else if(item.noticeType =="3") {
                  // A parse failure or a missing key is logged and clears the sheet fields; the row
                  // still switches to the sheet layout below.
                  try {
                      // Removes every backslash from the content before it is parsed as a JSON
                      // object.
                      var contentTmp = item.content.replace("\\","")
                      var jb = JSONObject(contentTmp)
                      // getString throws when a key is absent, which sends the row into the catch
                      // block.
                      baseViewHolder.setText(R.id.tv_yhSheetNo, """${jb.getString("yhSheetNo")}""")
                      baseViewHolder.setText(R.id.tv_doSheetNo, """${jb.getString("sheetNo")}""")
                      baseViewHolder.setText(R.id.tv_sendTime, """${jb.getString("fhTime")}""")
                  }catch (e:Exception){
                      e.printStackTrace()
                      baseViewHolder.setText(R.id.tv_yhSheetNo, "")
                      baseViewHolder.setText(R.id.tv_doSheetNo, "")
                      baseViewHolder.setText(R.id.tv_sendTime, "")
                  }

                //ll_detail 明细
                  //  ll_sheet 订单
                    baseViewHolder.setGone(R.id.tv_content, true)
                    baseViewHolder.setGone(R.id.ll_activity, true)
                    baseViewHolder.setGone(R.id.ll_sheet, false)
                    baseViewHolder.setGone(R.id.v_line, false)
                    baseViewHolder.setGone(R.id.ll_detail, false)

                }
                // The listener is attached on every row, but ll_detail is visible only on type 3
                // rows. The content is parsed again at click time, and the yhSheetNo value is
                // passed to SheetDetailAct under the key "sheetNo".
                baseViewHolder.getView<LinearLayout>(R.id.ll_detail).setOnClickListener {
                   //跳转到订单详情
                    try {
                        var contentTmp = item.content.replace("\\","")
                        val jsonObject = JSONObject(contentTmp)
                        val yhSheetNo = jsonObject.getString("yhSheetNo")
                        var bundle =   Bundle().also { bundle ->
                            bundle.putString("sheetNo", yhSheetNo)
                        }
                        openActivity(SheetDetailAct::class.java, bundle)
                    }catch (e:Exception) {
                        e.printStackTrace()
                        // On a parse failure nothing is opened. The stack trace is printed and an
                        // error text is passed to s.b.
                        s.b("订单号解析错误")
                    }
                }
            }
        }

        // The loading view stays until showNotices replaces it.
        adapter!!.t0(createLoadingView())
        findViewById<RecyclerView>(ViewIds.rcv_notice).let {
            it.adapter = adapter
        }

    }

    override fun createPresenter(): NoticePresenter {
        return NoticePresenter(this)
    }

    override fun getLayoutId(): Int = R.layout.act_mine_notice



    private fun initClickListeners() {
        findViewById<ImageView>(ViewIds.iv_back).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(ViewIds.ll_topRight).setOnClickListener {
            // Only index 1, the confirm choice in the dialog asking whether to clear all messages,
            // triggers markAllRead. Any other index does nothing.
            ConfirmDialog(activity, object : IndexCallback {
                override fun onIndexChosen(index: Int) {
                    if(index == 1) presenter.markAllRead()
                }
            }).showWithLeft("是清空全部消息？", "取消", "确定", 1)

        }


    }

    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(p0: View?) {
        }
    }
    private object LoadingClickListener : View.OnClickListener {
        override fun onClick(p0: View?) {
        }
    }

    override fun hideLoading() {
        super.hideLoading()
    }

    override fun showNotices(noticeList: List<Notice>) {

        if(CollectionUtils.isEmptyList(noticeList)){
            // The rows are cleared through v0 before the empty view goes to t0, so notices from an
            // earlier load do not stay on screen.
            adapter!!.v0(ArrayList())
            adapter!!.t0(createEmptyView())
            // The clear button is hidden while there is nothing to clear, and shown again as soon
            // as a non-empty list arrives.
            findViewById<LinearLayout>(ViewIds.ll_topRight).visibility = View.GONE
        }else {
            adapter!!.v0(noticeList)
            findViewById<LinearLayout>(ViewIds.ll_topRight).visibility = View.VISIBLE
        }

    }

    override fun showLoading() {
        // Every loading state from the presenter uses this fixed wait text.
        super.showLoading("请稍后...")
    }



}
