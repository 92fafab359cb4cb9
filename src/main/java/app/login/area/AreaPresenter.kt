/*
 * Fetches branch areas from the server and hands them to SelectAreaView as a flat list of Node
 * objects, with a loading indicator shown meanwhile. On a server error or a failure the view still
 * receives the list, followed by a toast.
 */
package app.login.area

import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import common.util.ToastUtil
import app.mvp.base.BasePresenter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.BranchArea
import com.bradavia.dianjia.mvp.about_login.select_area.Node
import org.json.JSONArray

class AreaPresenter(private val activity: RxAppCompatActivity) : BasePresenter<SelectAreaView>() {

    /**
     * Not cleared here, so each successful loadAreas appends to what earlier calls added.
     */
    private val nodes = ArrayList<Node<*>>()

    fun loadAreas() {

        view!!.showLoading("正在查询")

        val map = HashMap<String, String>()
        map["platform"] = "1"

        NetManager.postRequest(activity, ApiUrls.searchBranchAreaUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {

                view!!.hideLoading()

                // Round-trips data through Gson to a JSONArray, then parses each element's text as
                // a BranchArea, which is added as a Node.
                val jsonArray = JSONArray(NetManager.gson.toJson(baseBean.data))
                val length = jsonArray.length()

                for (i in 0 until length) {
                    val jsonObject = jsonArray.get(i)
                    val area = NetManager.gson.fromJson(jsonObject.toString(), BranchArea::class.java)
                    nodes.add(area)
                }

                view!!.showAreas(nodes)
            }

            override fun onServerError(baseBean: BaseBean) {
                view!!.hideLoading()
                view!!.showAreas(nodes)
                ToastUtil.showMessage(baseBean.msg)
            }

            override fun onFailure(code: Int, errorMeg: String) {
                view!!.hideLoading()
                view!!.showAreas(nodes)
                ToastUtil.showError(errorMeg)
            }
        })
    }
}
