/*
 * Edits the server address and scheme kept in preferences. The address field starts from
 * "baseurl", falling back to ApiUrls.clientUrl2, and the switch starts from "httpType". Toggling
 * the switch saves at once, while a typed address is saved only by the confirm button. Tapping the
 * top-right area, whose icon is hidden, four times within one second opens a popup listing
 * ApiUrls.clients. Picking a client there saves its URL and client number and closes the screen.
 */
package com.bradavia.dianjia.mvp.about_login.set_base_url

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Client
import com.bradavia.dianjia.dialog.SelectPopup
import com.bradavia.dianjia.mvp.basemvp.BaseActivity
import app.api.ApiUrls
import app.config.AppEnvironment
import app.util.PreferenceStore
import app.util.StringUtil

class SetBaseurlAct : BaseActivity() {

  override fun initData(bundle: Bundle?) {
    (getView(R.id.tv_topTitle) as TextView).text = "设置服务器地址"
    (getView(R.id.iv_topRight) as ImageView).setImageResource(R.mipmap.setting)
    getView(R.id.iv_topRight)!!.visibility = View.INVISIBLE
    getView(R.id.ll_topRight)!!.visibility = View.VISIBLE

    (getView(R.id.et_baseUrl) as EditText).setText(
      PreferenceStore.instance.getStringOrDefault("baseurl", ApiUrls.clientUrl2))
    (getView(R.id.et_baseUrl) as EditText).setSelection((getView(R.id.et_baseUrl) as EditText).text.length)

    val httpType = PreferenceStore.instance.getStringOrDefault("httpType", AppEnvironment.httpPrefix)
    (getView(R.id.st_https) as Switch).isChecked = httpType == "https://"
    (getView(R.id.st_https) as Switch).setOnCheckedChangeListener(HttpTypeListener)

    initClientAdapter()
    setListeners()
  }

  /**
   * Stores the full prefix including "://", the same form initData compares against when setting
   * the switch.
   */
  private object HttpTypeListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
      PreferenceStore.instance.putString("httpType", if (isChecked) "https://" else "http://")
    }
  }

  /**
   * clickTimes holds the uptimes of the last clickCount taps, oldest first.
   */
  private val clickCount: Int = 4
  private var clickTimes = LongArray(clickCount) // 记录n次点击时间
  private val clickIntervalMs = 1000L  // n次点击的时间间隔(ms)

  /**
   * Shifts the window left and appends the current time. The popup opens when the oldest of the
   * four stored taps is within clickIntervalMs of now: taps at 0, 300, 600 and 900 ms open it, but
   * taps at 0, 500, 1000 and 1500 do not, since 0 is older than 1500 - 1000. Resetting the array
   * to zeros stops a fifth tap from reopening it.
   */
  private fun onTopRightClick() {
    // 循环队列保持最新的 N 次点击事件，前移要覆盖的值
    System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.size - 1)

    // 最新的时间在尾端
    clickTimes[clickTimes.size - 1] = SystemClock.uptimeMillis()

    // 用最早的开始计算，时间间隔在触发区间内，则触发作用
    if (clickTimes[0] >= (SystemClock.uptimeMillis() - clickIntervalMs)) {
      clickTimes = LongArray(clickCount)
      SelectPopup<Client>(activity).show2("请选择客户", clientAdapter!!, false)
    }
  }

  var clientAdapter: BaseQuickAdapter<Client, BaseViewHolder>? = null

  /**
   * Each row shows the client number and name plus the URL. Clicking a row fills the field and
   * also saves the URL and client number directly, so the confirm button is not needed.
   */
  private fun initClientAdapter() {
    clientAdapter = object :
      BaseQuickAdapter<Client, BaseViewHolder>(R.layout.item_login_client, ApiUrls.clients) {
      override fun convert(holder: BaseViewHolder, item: Client) {
        holder.setText(R.id.tv_name, "" + item.clientNo + "  " + item.clientName)
        holder.setText(R.id.tv_url, item.clientUrl)
        holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
          (this@SetBaseurlAct.getView(R.id.et_baseUrl) as EditText).setText(item.clientUrl)
          (this@SetBaseurlAct.getView(R.id.et_baseUrl) as EditText).setSelection(
            (this@SetBaseurlAct.getView(R.id.et_baseUrl) as EditText).text.length)

          PreferenceStore.instance.putString("baseurl", item.clientUrl)
          PreferenceStore.instance.putInt("clientNo", item.clientNo)
          finish()
        }
      }
    }
  }

  fun setListeners() {

    getView(R.id.iv_back)!!.setOnClickListener { finish() }
    // Strips any scheme from the typed address because the scheme is stored separately under
    // "httpType". A blank result leaves the stored address unchanged, but the screen still closes.
    getView(R.id.btn_sure)!!.setOnClickListener {
      val url = (getView(R.id.et_baseUrl) as EditText).text.toString().trim()
        .replace("http://", "")
        .replace("https://", "")
      if (!StringUtil.isBlank(url)) {
        PreferenceStore.instance.putString("baseurl", url)
      }
      finish()
    }
    getView(R.id.ll_topRight)!!.setOnClickListener { onTopRightClick() }
  }

  override fun getLayoutId(): Int = R.layout.act_login_set_baseurl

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
}
