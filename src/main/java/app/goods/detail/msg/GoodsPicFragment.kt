/*
 * Shows the goods' image-and-text detail page in a web view. initViews takes the current goods
 * from the host activity and builds the page URL. If the goods' flag allows it, the URL is probed
 * on a background task, and onResponse loads it on the main thread. Otherwise the not-found layout
 * is shown. Views are found through findCachedViewById, whose cache is cleared when the view is
 * destroyed.
 */
package app.goods.detail.msg

import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import app.api.ApiUrls
import app.config.AppState
import app.mvp.base.BaseFragment
import app.util.LogUtils
import app.util.PreferenceStore
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.dianjia.utils.view.MyWebView
import java.net.HttpURLConnection
import java.net.URL

class GoodsPicFragment : BaseFragment() {

    private lateinit var goods: Goods
    private var viewCache: HashMap<Int, View?>? = null

    override fun getLayoutId(): Int = R.layout.fragment_goods_pic

    override fun initViews(savedInstanceState: Bundle?, view: View) {
        // Throws unless the host is a GoodsDetailAct whose currentGoods is already set.
        goods = (getActivity() as GoodsDetailAct).currentGoods!!
        (findCachedViewById(R.id.wv_pic) as MyWebView).apply {
            settings.apply {
                defaultTextEncodingName = "utf-8"
                cacheMode = WebSettings.LOAD_DEFAULT
            }
            setBackgroundColor(Color.argb(0, 0, 0, 0))
        }
        var url =
            "${ApiUrls.baseUrl}supplyapp/b2bGoodsDetails/index.html?platform=1" + "&token=" + PreferenceStore.getInstance().getString("token") + "&username=" + PreferenceStore.getInstance().getString(
                "username"
            )+ "&itemNo=${goods.itemNo}" + "&requestImgUrl=${AppState.getCommonSetting().picUrl}"
        if (goods.sourceType == "1"){
            url += "&supplierNo=${goods.sourceNo}"
        }
        // The token value is masked only in the log: token=abc&username=u is logged as
        // token=***&username=u.
        LogUtils.info("图文详情地址", url.replace(Regex("token=[^&]*"), "token=***"))

        // Any flag other than 1 skips the probe and shows the not-found layout directly.
        if (goods.goodsDetailFlag == "1"){
            loadDetailPage(url)
        }else{
            findCachedViewById(R.id.ll_noFind)!!.visibility = View.VISIBLE
            (findCachedViewById(R.id.wv_pic) as MyWebView).visibility = View.GONE
        }
    }

    private fun loadDetailPage(url: String) {
        object : AsyncTask<String, Void?, Int?>() {
            override fun doInBackground(vararg params: String?): Int {
                // Stays -1 when opening the connection or reading the status throws.
                var code = -1
                var conn: HttpURLConnection? = null
                try {
                    conn = URL(params[0]).openConnection() as HttpURLConnection
                    code = conn.responseCode
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    conn?.disconnect()
                }
                return code
            }

            override fun onPostExecute(result: Int?) {
                onResponse(result, url)
            }
        }.execute(url)
    }

    private fun onResponse(code: Int?, url: String) {
        // The fragment's view may be gone by the time the probe finishes.
        if (getView() == null) return
        // Only 200 loads the page, while 404, 500 or the -1 from a failed probe shows the
        // not-found layout.
        if (code == 200) {
            (findCachedViewById(R.id.wv_pic) as MyWebView).loadUrl(url)
        } else {
            findCachedViewById(R.id.ll_noFind)!!.visibility = View.VISIBLE
            (findCachedViewById(R.id.wv_pic) as MyWebView).visibility = View.GONE

        }
    }

    // Looks views up in the fragment's root view once and caches them by id
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            // With no view, nothing is cached, so a later call tries again.
            val root = getView() ?: return null
            view = root.findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Emptied so that views from a destroyed view hierarchy are not handed out after a new one is
     * inflated.
     */
    override fun releaseData() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseData()
    }
}
