/*
 * Drives the home screen's startup network work through NetManager and reports results to an
 * attached NoticeView. Each public method sends one request built from ApiUrls.commonParams plus
 * its own fields and handles the reply in a BaseObserver, mostly ignoring failures. Some calls
 * chain: a popup reply with no entries, a parse error or a failed request falls back to
 * loadNotices, and fetchDbBranch follows up with uploadUpdatedGoods on every outcome. Local
 * LitePal tables are read and pruned around these calls: pending updated goods feed the cart
 * request, old scan records are uploaded and then deleted, and goods names are replaced at most
 * once every twelve hours.
 */
package app.home.notice

import android.os.Handler
import androidx.core.content.ContextCompat
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.R
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.bean.GoodsName
import com.bradavia.dianjia.bean.Notice
import com.bradavia.dianjia.bean.PopupHome
import com.bradavia.dianjia.bean.ScanGoods
import com.bradavia.dianjia.bean.UpdataGoods
import com.bradavia.dianjia.dialog.HomePopup
import com.bradavia.dianjia.goods_utils.GoodsUtil
import app.api.ApiUrls
import app.api.BaseObserver
import app.api.NetManager
import app.config.AppState
import app.goods.list.PromotionCache
import app.mvp.base.BasePresenter
import app.util.AppUpdater
import app.util.CollectionUtils
import app.util.DateUtils
import app.util.PreferenceStore
import app.util.StringUtil
import app.util.VersionUtils
import d.f.a.a.d.g_2
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal
import java.util.ArrayList

/**
 * Holds the activity that every request, the popup, the updater and the colour lookups use; the
 * view comes from BasePresenter and is null-checked before each callback.
 */
class NoticePresenter(var activity: RxAppCompatActivity) : BasePresenter<NoticeView>() {

    /**
     * Reused across loads: loadNotices clears and refills it, and showNotices receives this same
     * list object, so the view sees it emptied when the next load starts.
     */
    val notices: MutableList<Notice> = ArrayList()

    /** 加载公告 */
    fun loadNotices() {
        // Cleared before the request, so if the reply is empty or the request fails the list stays
        // empty and the view is not told.
        notices.clear()
        val api = ApiUrls
        val map = api.commonParams.apply {
            put("receiveNo", AppState.admin.branchNo)
            put("sendType", "1")
        }
        NetManager.postRequest(activity, api.findIndexNoticeUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                val array = JSONArray(NetManager.gson.toJson(baseBean.data))
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    val notice = NetManager.gson.fromJson(item.toString(), Notice::class.java)
                    // The literals are on the left, so a null state or noticeType fails the match
                    // instead of throwing.
                    if ("1" == notice.state && "4" == notice.noticeType) {
                        notices.add(notice)
                    }
                }
                if (!CollectionUtils.isEmptyList(notices)) {
                    // Sorted ascending by noticeTime, so the oldest notice comes first.
                    notices.sortBy { it.noticeTime }
                    view?.showNotices(notices)
                }
            }

            override fun onFailure(code: Int, errorMeg: String) {}
            override fun onServerError(baseBean: BaseBean) {}
        })
    }

    /** 加载所有促销活动 */
    fun fetchDbBranch() {
        val api = ApiUrls
        val map = api.commonParams.apply {
            put("dbranchNo", AppState.admin.dbBranchNo)
        }
        NetManager.postRequest(activity, api.allPromotionUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                // Runs on success, failure and server error alike, so a promotion error never
                // skips the goods upload; on success the upload is started before the promotion
                // cache is loaded.
                uploadUpdatedGoods()
                PromotionCache.load(JSONObject(NetManager.gson.toJson(baseBean.data)))
            }

            override fun onFailure(code: Int, errorMeg: String) {
                uploadUpdatedGoods()
            }

            override fun onServerError(baseBean: BaseBean) {
                uploadUpdatedGoods()
            }
        })
    }

    /** 同步商品名称（每12小时一次） */
    fun syncGoodsNames() {
        val lastTime = PreferenceStore.instance.getLong2("getItemNameTime")
        val now = System.currentTimeMillis()
        // Allows one sync per 43,200,000 ms (12 h): with the last sync at 08:00, a call at 19:59
        // returns here and a call at 20:00 goes on.
        if (now - lastTime < 12 * 60 * 60 * 1000) return

        // The local names are removed before the request is sent, so if it fails or returns
        // nothing the table stays empty until a later call succeeds.
        LitePal.deleteAll(GoodsName::class.java)

        val api = ApiUrls
        val map = api.commonParams.apply { put("branchNo", AppState.admin.dbBranchNo) }
        NetManager.postRequest(activity, api.itemNameAllUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                val array = JSONArray(NetManager.gson.toJson(baseBean.data))
                val names = ArrayList<GoodsName>()
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    val info = NetManager.gson.fromJson(item.toString(), GoodsName::class.java)
                    names.add(info)
                }
                if (!CollectionUtils.isEmptyList(names)) {
                    LitePal.saveAll(names)
                    // The timestamp is written only when at least one name was saved, so an empty
                    // reply leaves the throttle open and the next call tries again.
                    PreferenceStore.instance.putLong2("getItemNameTime", System.currentTimeMillis())
                }
            }

            override fun onFailure(code: Int, errorMeg: String) {}
            override fun onServerError(baseBean: BaseBean) {}
        })
    }

    /** 加载弹窗 */
    fun loadPopups() {
        val api = ApiUrls
        NetManager.postRequest(activity, api.popupUrl, api.commonParams, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val list = ArrayList<PopupHome>()
                    val mainObj = JSONObject(NetManager.gson.toJson(baseBean.data))
                    // Both popupType and popupData must be present; a missing key throws and the
                    // catch below falls back to notices.
                    val popupType = mainObj.getString("popupType")
                    val dataArray = mainObj.getJSONArray("popupData")
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        val popup = NetManager.gson.fromJson(item.toString(), PopupHome::class.java)
                        // The type sits once on the outer object and is copied onto every entry
                        // before the list goes to HomePopup.
                        popup.popupType = popupType
                        list.add(popup)
                    }
                    // Popups and notices are alternatives: a non-empty list shows the popup and
                    // skips notices, otherwise notices are loaded instead.
                    if (!CollectionUtils.isEmptyList(list)) {
                        HomePopup(activity, list).showPopup()
                    } else {
                        loadNotices()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    loadNotices()
                }
            }

            override fun onFailure(code: Int, errorMeg: String) { loadNotices() }
            override fun onServerError(baseBean: BaseBean) { loadNotices() }
        })
    }

    /** 上传已更新的商品 */
    fun uploadUpdatedGoods(skipIfEmpty: Boolean = false) {
        // Reads every pending UpdataGoods row; nothing here deletes them.
        val list = LitePal.findAll(UpdataGoods::class.java)
        val goodsList = list.toList()
        // With skipIfEmpty false, an empty table still sends the request, just without an items
        // field, so the cart data is reloaded either way.
        if (skipIfEmpty && CollectionUtils.isEmptyList(goodsList)) return

        val api = ApiUrls
        val map = api.commonParams
        if (!CollectionUtils.isEmptyList(goodsList)) {
            val array = JSONArray().apply {
                for (goods in goodsList) {
                    // JSONObject.put throws JSONException on a non-finite number; catching per
                    // item leaves out only that item and keeps building the rest.
                    try {
                        JSONObject().apply {
                            put("itemNo", goods.itemNo)
                            put("realQty", goods.realQty)
                            put("sourceNo", goods.sourceNo)
                            put("origPrice", goods.origPrice)
                            put("validPrice", goods.validPrice)
                            put("sourceType", goods.sourceType)
                            put("createDate", goods.createDate)
                            put("currentPromotionNo", goods.currentPromotionNo)
                            put("specType", goods.specType)
                            // The branch comes from the signed-in admin, not from the stored row.
                            put("branchNo", AppState.admin.branchNo)
                            put("parentItemNo", goods.parentItemNo)
                        }.also { put(it) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // The items go as one JSON string field rather than as nested parameters.
            map.put("items", array.toString())
        }

        NetManager.postRequest(activity, api.shoppingCartInfoUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                // The reply is handed to GoodsUtil first, so onItemsUpdated runs after the goods
                // are loaded.
                GoodsUtil.loadGoods(baseBean.data)
                view?.onItemsUpdated()
            }

            override fun onFailure(code: Int, errorMeg: String) {}
            override fun onServerError(baseBean: BaseBean) {}
        })
    }

    /** 检查App版本 */
    fun checkAppVersion() {
        val api = ApiUrls
        NetManager.request(activity, api.versionUrl, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val obj = JSONObject(NetManager.gson.toJson(baseBean.data))
                    val version = obj.getString("shanghuVersion")
                    val versionInfo = obj.getString("shanghuVersionInfo")
                    val downloadUrl = obj.getString("shanghuDownload")
                    // A blank version or download link means no update is offered.
                    if (StringUtil.isBlank(version) || StringUtil.isBlank(downloadUrl)) return
                    // Plain string inequality, not an ordering: any differing version name, older
                    // or newer, opens the update popup.
                    if (VersionUtils.getVersionName(activity) != version) {
                        // Auto-update is on only when the common setting is exactly "1".
                        val autoUpdate = "1" == AppState.commonSetting.autoUpdate
                        AppUpdater(activity).showUpdatePopup(downloadUrl, versionInfo, autoUpdate, version)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(code: Int, errorMeg: String) {}
            override fun onServerError(baseBean: BaseBean) {}
        })
    }

    /** 上传扫码商品数据 */
    fun uploadScanGoods() {
        // Six days back from today: if today is the 10th, the cutoff is the 4th and rows dated
        // before the 4th are picked.
        val cutoffDate = DateUtils.addDays(DateUtils.getCurrentDate(), -6)
        val list = LitePal.where("date < ? and itemId = ?", cutoffDate, "").find(ScanGoods::class.java)
        if (CollectionUtils.isEmptyList(list)) return

        val api = ApiUrls
        val map = api.commonParams
        val array = JSONArray()
        for (goods in list) {
            array.put(JSONObject().apply {
                put("itemName", goods.itemName)
                put("itemSubno", goods.itemSubno)
                put("operDate", goods.date)
                // Price and quantity are sent as strings.
                put("salePrice", goods.salePrice.toString())
                put("realQty", goods.realQty.toString())
            })
        }
        map.put("data", array.toString())
        NetManager.postRequest(activity, api.saveBranchScanCodeUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                // Deletion uses the same cutoff and happens only on success, so after a failed
                // upload the rows stay for the next call.
                LitePal.deleteAll(ScanGoods::class.java, "date < ?", cutoffDate)
            }

            override fun onFailure(code: Int, errorMeg: String) {}
            override fun onServerError(baseBean: BaseBean) {}
        })
    }

    /** 加载选中商品ID */
    fun loadItemNos() {
        val api = ApiUrls
        NetManager.postRequest(activity, api.searchCollectByBranchUrl, api.commonParams, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                val array = JSONArray(NetManager.gson.toJson(baseBean.data))
                for (i in 0 until array.length()) {
                    // Each itemNo is appended to the shared AppState.selectedIds without clearing
                    // what it already holds.
                    AppState.selectedIds.add(array.getJSONObject(i).getString("itemNo"))
                }
            }

            override fun onFailure(code: Int, errorMeg: String) {}
            override fun onServerError(baseBean: BaseBean) {}
        })
    }

    /** 显示签到成功提示 */
    fun showSuccessToast() {
        val api = ApiUrls
        NetManager.postRequest(activity, api.signInUrl, api.commonParams, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {
                // AppState.pageIndex is passed as a colour resource id; getColor throws
                // Resources.NotFoundException if it names no colour.
                val bgColor = ContextCompat.getColor(activity, AppState.pageIndex)
                val textColor = ContextCompat.getColor(activity, R.color.white)
                val sng = g_2.c().a(bgColor).b(textColor)
                sng.c(18f)
                g_2.b(activity).a(baseBean.msg)
                // Handler() binds to the looper of the thread running onSuccess, and g_2.a() is
                // posted to run 4000 ms later.
                Handler().postDelayed({ g_2.a() }, 4000)
            }

            override fun onFailure(code: Int, errorMeg: String) {}
            override fun onServerError(baseBean: BaseBean) {}
        })
    }

    /** 标记消息已读 */
    fun markNoticeRead(noticeNo: String) {
        // Fire-and-forget: every callback is empty, so the result is never checked and the local
        // notices list is not changed.
        val api = ApiUrls
        val map = api.commonParams.apply {
            put("receiveNo", AppState.admin.branchNo)
            put("state", "3")
            put("noticeNo", noticeNo)
        }
        NetManager.postRequest(activity, api.updateNoticeStateUrl, map, object : BaseObserver() {
            override fun onSuccess(baseBean: BaseBean) {}
            override fun onFailure(code: Int, errorMeg: String) {}
            override fun onServerError(baseBean: BaseBean) {}
        })
    }
}
