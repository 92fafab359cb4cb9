/*
 * Loads branch notices, shows them and reports read states back to the server for a NoticeView.
 * loadNotices fetches the notices sent to the admin's branch, keeps those with state "1" or "3",
 * sorts them newest first, shows them and then calls confirmReceivedNotices. That call posts state
 * "3" for the notices still at "1". markAllRead posts state "2" for every loaded notice, and a
 * successful state-2 update empties the shared notices list and shows it. All these calls work on
 * the one notices list, so markAllRead covers only what the last load kept.
 */
package app.notice.inbox

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.Notice
import d.f.a.a.c.s
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.mvp.base.BasePresenter
import app.util.StringUtil
import org.json.JSONArray

class NoticePresenter(private val activity: RxAppCompatActivity) : BasePresenter<NoticeView>() {
    private val notices = mutableListOf<Notice>()//公告通知列表

    /**
     * 清空全部公告
     */
    fun markAllRead() {
        // A view must be attached here. The ids are joined with commas between them, so notices 7,
        // 8 and 9 give "7,8,9".
        view!!.showLoading()
        val strId = StringBuffer()
        notices.forEachIndexed { i, notice ->
            strId.append(notice.noticeNo)
            if (i < notices.size - 1) {
                strId.append(",")
            }
        }
        // An empty list gives a blank string, so no request is sent and loading is hidden here
        // instead.
        if (!StringUtil.isBlank(strId.toString())) {
            updateNoticeState("2", strId.toString())
        } else {
            view!!.hideLoading()
        }
    }

    fun loadNotices() {
        //获取公告列表
        notices.clear()
        val params = ApiUrls.commonParams
        params["sendType"] = "1"
        params["receiveNo"] = AppState.getAdmin().branchNo
        NetManager.request(activity, ApiUrls.findNoticeUrl, params, object : BaseObserver() {

            override fun onFailure(code: Int, errorMeg: String) {
                s.b(errorMeg)
                view!!.showNotices(getNotices())
            }

            override fun onServerError(data: BaseBean) {
                s.c(data.msg)
                view!!.showNotices(getNotices())
            }

            override fun onSuccess(data: BaseBean) {
                try {
                    val gson = NetManager.getGson()
                    val jsonArray = JSONArray(gson.toJson(data.data))
                    for (i in 0 until jsonArray.length()) {
                        // Each element is parsed in its own try, so one bad entry is skipped
                        // without losing the rest.
                        try {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val notice = gson.fromJson(jsonObject.toString(), Notice::class.java)
                            if (notice.state == "1" || notice.state == "3") {
                                getNotices().add(notice)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (getNotices().size > 1) {
                    //消息按时间排序，时间越晚优先级越高
                    getNotices().sortWith(NoticeTimeComparator())
                }
                view!!.showNotices(getNotices())
                // This runs after the list is shown and uses the filtered list, so confirmation
                // covers only displayed notices in state "1".
                confirmReceivedNotices()
            }
        })
    }

    fun getNotices(): MutableList<Notice> {
        return notices
    }

    /**
     * 确认客户收到消息
     */
    fun confirmReceivedNotices() {
        val strId = StringBuffer()
        notices.forEach {
            if ("1" == it.state) {
                // Every id gets a trailing comma, as in "7,9,", and the last character is cut
                // below to give "7,9".
                strId.append("${it.noticeNo},")
            }
        }
        if (!StringUtil.isBlank(strId.toString())) {
            updateNoticeState("3", strId.substring(0, strId.toString().length - 1))
        }
    }

    /**
     * 更新公告状态
     */
    fun updateNoticeState(state: String, noticeNo: String) {
        val params = ApiUrls.commonParams
        params["receiveNo"] = AppState.getAdmin().branchNo
        params["state"] = state
        params["noticeNo"] = noticeNo
        NetManager.request(activity, ApiUrls.updateNoticeStateUrl, params, object : BaseObserver() {

            override fun onFailure(code: Int, errorMeg: String) {
                view!!.hideLoading()
                s.c(errorMeg)
            }

            override fun onServerError(data: BaseBean) {
                view!!.hideLoading()
                s.c(data.msg)

            }

            override fun onSuccess(data: BaseBean) {
                view!!.hideLoading()
                // Only the mark-all-read state clears the list; a state-3 confirmation leaves the
                // displayed notices as they are.
                if ("2" == state) {
                    getNotices().clear()
                    view!!.showNotices(getNotices())
                }
            }
        })
    }

}
