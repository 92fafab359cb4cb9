/*
 * Lets the user pick an area while registering and returns it to the caller. initData asks the
 * presenter to load areas, and the presenter reports back through showAreas. showAreas builds a
 * tree from the flat node list and shows it in the list view. Clicking a node puts it into the
 * result intent under "area", which works because Node is Serializable, sets result code
 * secondValue and closes the screen.
 */
package com.bradavia.dianjia.mvp.about_login.select_area

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import app.login.area.AreaPresenter
import app.login.area.NodeTreeAdapter
import app.login.area.NodeTreeBuilder
import app.login.area.SelectAreaView

/**
 * 注册时，选择区域
 */
class SelectAreaActivity : BaseMvpActivity<SelectAreaView, AreaPresenter>(),
  SelectAreaView {

  lateinit var adapter: NodeTreeAdapter

  override fun initData(bundle: Bundle?) {
    (getView(R.id.tv_topTitle) as TextView).text = "区域选择"
    setListeners()

    presenter.loadAreas()
  }

  override fun createPresenter(): AreaPresenter = AreaPresenter(this)

  override fun getLayoutId(): Int = R.layout.act_login_register_area

  private var viewCache: HashMap<Int, View?>? = null
  fun getView(i: Int): View? {
    if (viewCache == null) viewCache = HashMap()
    var view = viewCache!![i]
    if (view == null) {
      view = findViewById(i)
      viewCache!![i] = view
    }
    return view
  }

  fun setListeners() {
    getView(R.id.iv_back)!!.setOnClickListener { finish() }
  }

  override fun hideLoading() {
    super<BaseMvpActivity>.hideLoading()
  }

  override fun showLoading(text: String) {
    super<BaseMvpActivity>.showLoading(text)
  }


  /**
   * A new adapter replaces the old one on every call. adapter is lateinit and is set only here, so
   * reading it before the first call throws.
   */
  override fun showAreas(areaList: MutableList<Node<*>>) {
    adapter = NodeTreeAdapter(activity, NodeTreeBuilder.buildTree(areaList),
      object : NodeTreeAdapter.OnNodeClickListener {
        override fun onNodeClick(node: Node<*>) {
          val intent = Intent()
          intent.putExtra("area", node)
          setResult(secondValue, intent)
          finish()
        }
      })

    (getView(R.id.lv_area) as ListView).adapter = adapter
  }
}
