package app.config

import com.amap.api.location.AMapLocation
import com.bradavia.dianjia.bean.Admin
import com.bradavia.dianjia.bean.CommonSetting
import com.bradavia.dianjia.bean.Goods
import org.litepal.LitePal

/**
 * The state of the running app. The logged-in branch and the server settings are the rows that
 * login stores through LitePal; the cart and the goods caches live in memory.
 */
object AppState {
    val instance get() = this

    @get:JvmName("adminValue")
    val admin: Admin get() = getAdmin()

    @get:JvmName("commonSettingValue")
    val commonSetting: CommonSetting get() = getCommonSetting()

    fun getAdmin(): Admin = LitePal.findAll(Admin::class.java).firstOrNull() ?: Admin()

    fun getCommonSetting(): CommonSetting =
        LitePal.findAll(CommonSetting::class.java).firstOrNull() ?: CommonSetting()

    /** Cart lines by source number: dbBranchNo for own stock, supplierNo for a supplier. */
    val goodsGroups = mutableMapOf<String, MutableList<Goods>>()

    /** Cart lines with an expiry date, kept apart from goodsGroups. */
    val cartGoods = mutableListOf<Goods>()

    /** Item numbers of the collected (favourite) goods. */
    val selectedIds = mutableListOf<String>()

    /** Goods of the order that is paid again. */
    val recentGoods = mutableListOf<Goods>()

    /** Goods per second-level class (key supplierNo + clsNo) and the time each was loaded. */
    val cachedGroups = mutableMapOf<String, MutableList<Goods>>()
    val timestamps = mutableMapOf<String, Long>()

    /** The push client id, sent as device id at login. */
    var sessionToken = ""

    /** The colour resource of the current theme's baseTheme attribute. */
    var pageIndex = 0

    const val cameraCode = 1001
    const val pickCode = 1002

    /** The last location: latitude, longitude and the whole fix. */
    var reservedAmount = 0.0
    var reservedRate = 0.0
    var location: AMapLocation? = null

    object UserSession {
        val admin get() = AppState.admin
        val commonSetting get() = AppState.commonSetting
    }
}
