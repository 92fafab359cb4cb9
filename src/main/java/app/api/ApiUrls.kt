/*
 * Builds server endpoint addresses and image folder addresses from scratch on every read. Endpoint
 * addresses join AppEnvironment.httpPrefix, a server root and a fixed route. The root is the
 * stored "baseurl" preference, or else the address of the clients entry chosen by the stored
 * "clientNo". Image folder addresses start from AppState.commonSetting.picUrl instead of that
 * root. Because the getters keep no values, a change to those preferences or settings appears at
 * the next read. getCommonParams supplies the shared fields that requests carry.
 */
package app.api

import com.bradavia.dianjia.bean.Client
import app.config.AppEnvironment
import app.config.AppState
import app.util.PreferenceStore

object ApiUrls {
    /**
     * On the JVM this getter would compile to getInstance() and clash with the function below, so
     * it gets another JVM name; both return this object itself.
     */
    @get:JvmName("instanceRef")
    val instance get() = this
    fun getInstance() = this
    /**
     * 获取在线支付参数
     */
    val onlinePayParametersUrl: String
        get() = baseUrl + "apppay/getOnlinePayParameters.do"

    /**
     * 获取充值支付参数
     */
    val rechargePayParametersUrl: String
        get() = baseUrl + "apppay/getRechargePayParameters.do"

    /**
     * Looks up clients by list position, not by the id each Client holds, so a stored clientNo
     * outside 0 to 45 throws IndexOutOfBoundsException instead of falling back.
     */
    val clientUrl2: String
        get() {
            return clients[clientNo].clientUrl
        }

    /**
     * clientUrl2 is evaluated as the default argument before the preference lookup, so the client
     * index has to be in range even when "baseurl" is stored. Example: with no "baseurl" stored
     * and clientNo left at 42, the result is httpPrefix, then entry 42's address, then "/". Every
     * endpoint getter then appends a bare route to that, and Retrofit also requires a base URL
     * that ends in "/".
     */
    internal val baseUrl: String
        get() = AppEnvironment.httpPrefix + PreferenceStore.getStringOrDefault("baseurl", clientUrl2) + "/"

    /**
     * 首页公告弹窗资源url
     */
    val homePopupPicUrl: String
        get() = AppState.commonSetting.picUrl + "/upload/images/homePopup/"

    // wximage 图片资源url
    val wximagePicUrl: String
        get() = AppState.commonSetting.picUrl + "/upload/images/wximage/"

    /**
     * 广告资源的url
     */
    val adPicUrl: String
        get() = "${AppState.commonSetting.picUrl}/upload/images/sysLogo/adPic.jpg"

    /**
     * 供应商图标资源url
     */
    val supplierPicUrl: String
        get() = AppState.commonSetting.picUrl + "/upload/images/supplier/"

    /** 获取商品pic的路径  */
    val bdItemPicUrl: String
        get() = AppState.commonSetting.picUrl + "/upload/images/bdItemInfo/"

    /** 获取供应商商品pic的路径  */
    val bdSupplierItemPicUrl: String
        get() = AppState.commonSetting.picUrl + "/upload/images/bdSupplierItem/"

    /**
     * 展列图资源的url
     */
    val appExhibitPicUrl: String
        get() = AppState.commonSetting.picUrl + "/upload/images/appExhibit/"

    /**
     * 展列模板图资源的url
     */
    val exhibitTemplatePicUrl: String
        get() = AppState.commonSetting.picUrl + "/upload/images/wximage/appExhibitTemplate/"
    /**
     * Like the other image folders above, this ends in "/" so that callers append only a file
     * name; adPicUrl is the only one of them that names a complete file.
     */
    val spBindItemPicUrl: String
        get() = AppState.commonSetting.picUrl + "/upload/images/spBindItemMaster/"

    /**
     * The endpoint getters from here on are baseUrl plus a route, so each read re-reads the
     * preferences behind baseUrl.
     */
    val branchPointUrl: String
        get() = baseUrl + "supplymini/getBranchPoint.do"

    /**
     * 密码登录
     */
    val supplyLoginPwdUrl: String
        get() = baseUrl + "supplymini/supplyLoginPwd.do"

    /**
     * 验证码登录
     */
    val supplyLoginUrl: String
        get() = baseUrl + "supplymini/supplyLogin.do"

    /**
     * 发送短信
     */
    val sendVerifyCodeUrl: String
        get() = baseUrl + "supplymini/sendVerifyCode.do"

    val modifyPasswordUrl: String
        get() = baseUrl + "supplymini/modifyPassword.do"

    val branchSlaeUrl: String
        get() = baseUrl + "supplymini/getBranchSlae.do"

    /** 保存订单  */
    val saveOrderUrl: String
        get() = baseUrl + "supplymini/saveOrder.do"

    /** 获取订单流程  */
    val orderFlowUrl: String
        get() = baseUrl + "supplymini/getOrderFlow.do"

    /** The goods search of the own stock: the item search. */
    val itemSearchUrl get() = pidItemSearchUrl

    /**
     * itemSearchUrl above returns this same address, so changing this route changes both names.
     */
    val pidItemSearchUrl: String
        get() = baseUrl + "supplymini/itemSearch.do"


    /**
     * 获取订单
     */
    val orderListUrl: String
        get() = baseUrl + "supplymini/getOrderList.do"

    /**
     * 获取订单详细
     */
    val orderDetailUrl: String
        get() = baseUrl + "supplymini/getOrderDetail.do"

    /**
     * Returns the same address as version below under a second name.
     */
    val versionUrl get() = version

    val version: String
        get() {
            // Sits under the supplyandroid route group, while most endpoints here use supplymini.
            return baseUrl + "supplyandroid/getVersion.do"
        }

    /** 发票管理相关  */
    val selectInvoiceHeadUrl: String
        get() = baseUrl + "supplymini/selectInvoiceHead.do"

    /**
     * Add, update and delete sit beside selectInvoiceHeadUrl in the supplymini group and differ
     * only in the final route.
     */
    val addInvoiceHeadUrl: String
        get() = baseUrl + "supplymini/addInvoiceHead.do"

    val updateInvoiceHeadUrl: String
        get() = baseUrl + "supplymini/updateInvoiceHead.do"

    val deleteInvoiceHeadUrl: String
        get() = baseUrl + "supplymini/deleteInvoiceHead.do"

    /**
     * 获取协议
     */
    val userAgreementInfoUrl: String
        get() = baseUrl + "supplymini/getUserAgreementInfo.do"

    /** 获取个人中心账户流水  */
    val accountFlowUrl: String
        get() = baseUrl + "supplymini/getAccountFlow.do"

    /** 获取个人中心账户冻结流水  */
    val accountFrozenFlowUrl: String
        get() = baseUrl + "supplymini/getAccountFrozenFlow.do"

    /** 供应商信息查询  */
    // 根据查询条件供应商信息查询
    val searchSupcustUrl: String
        get() = baseUrl + "supplymini/searchSupcust.do"

    /** 供应商品查询  */
    // 获取供应商品
    val supplierItemSearchUrl: String
        get() = baseUrl + "supplymini/supplierItemSearch.do"

    // 获取热销商品
    val hotItemUrl: String
        get() = baseUrl + "supplymini/getHotItem.do"

    /** 销售促销  */
    // 获取供应商所有促销
    val supplierAllPromotionUrl: String
        get() = baseUrl + "supplymini/getSupplierAllPromotion.do"

    // 获取供应商订单金额的促销
    val supplierSettlementPromotionUrl: String
        get() = baseUrl + "supplyandroid/getSupplierSettlementPromotion.do"
    // 获取所有促销
    val allPromotionUrl: String
        get() = baseUrl + "supplymini/getAllPromotion.do"
    // 获取充值设置
    val rechargeSettingUrl: String
        get() = baseUrl + "supplymini/getRechargeSetting.do"

    // 未使用优惠券统计数量
    val unusedCouponsSumUrl: String
        get() = baseUrl + "supplymini/getUnusedCouponsSum.do"
    // 优惠券列表查询
    val searchCouponListUrl: String
        get() = baseUrl + "supplymini/searchCouponList.do"

    val couponsByBatchNoUrl: String
        get() = baseUrl + "supplymini/getCouponsByBatchNo.do"

        /** The storage records of a product code, on the server the "baseurl" setting names. */
        fun getPlatformStorageDetailListUrl() :String {
        // Uses the supplierStorage route group and is a function rather than a property. The route
        // is appended exactly as written, and the server root is picked at each call the same way
        // as for the properties.
        return baseUrl + "supplierStorage/getPlatformStorageDetailList";
    }


    // 客户端编号、名称与服务地址
    val clients: MutableList<Client> = ArrayList()
    /**
     * Runs once when the object is first used, after the clients initializer above it, since
     * Kotlin runs initializers in the order they appear; placed above that declaration it would
     * add to a list that does not yet exist. clientUrl2 reads entries by position, and each id
     * shown equals its position, so new entries belong at the end in order.
     */
    init {
        // Each address holds a host, sometimes a port and sometimes a context path, with no
        // scheme; baseUrl puts httpPrefix in front and "/" after it. Entries without a path make
        // the host root itself the server root.
        clients.add(Client(0, "测试人员 甲", "203.0.113.10:9998/b2b-web"))
        clients.add(Client(1, "测试人员 乙", "192.168.2.15:8082/b2b-web"))
        clients.add(Client(2, "测试 环境", "test.vendor.example/b2b-web"))
        clients.add(Client(3, "客户 03", "client03.example"))
        clients.add(Client(4, "客户 04", "client04.example/b2b-web"))
        clients.add(Client(5, "客户 05", "203.0.113.5:8083/b2b-web"))
        clients.add(Client(6, "客户 06", "client06.example/b2b-web"))
        clients.add(Client(7, "客户 07", "client07.example"))
        clients.add(Client(8, "客户 08", "client08.example/b2b-web"))
        clients.add(Client(9, "客户 09", "client09.example"))
        clients.add(Client(10, "客户 10", "client10.example/b2b-web"))
        clients.add(Client(11, "客户 11", "client11.example/b2b-web"))
        clients.add(
            Client(
                12,
                "客户 12",
                "client12.example/b2b-web"
            )
        )
        clients.add(
            Client(
                13,
                "客户 13",
                "client13.example:1180/b2b-web"
            )
        )
        clients.add(
            Client(
                14,
                "客户 14",
                "203.0.113.14:8083/b2b-web"
            )
        )
        clients.add(
            Client(
                15,
                "客户 15",
                "client15.example/b2b-web"
            )
        )
        clients.add(Client(16, "客户 16", "client16.example:8081/b2b-web"))
        clients.add(Client(17, "客户 17", "client17.example/b2b-web"))
        clients.add(Client(18, "客户 18", "203.0.113.18:8083"))
        clients.add(Client(19, "客户 19", "client19.example/b2b-web"))
        clients.add(Client(20, "客户 20", "client20.example/b2b-web"))
        clients.add(Client(21, "客户 21", "client21.example"))
        clients.add(Client(22, "客户 22", "client22.example/b2b-web"))
        clients.add(Client(23, "客户 23", "client23.example/b2b-web"))
        clients.add(Client(24, "客户 24", "client24.example"))
        clients.add(Client(25, "客户 25", "client25.example/b2b-web"))
        clients.add(Client(26, "客户 26", "client26.example"))
        clients.add(Client(27, "客户 27", "client27.example/b2b-web"))
        clients.add(Client(28, "客户 28", "client28.example:8083/b2b-web"))
        clients.add(Client(29, "客户 29", "client29.example"))
        clients.add(Client(30, "客户 30", "203.0.113.30:8084/b2b-web"))
        clients.add(Client(31, "客户 31", "203.0.113.31:8083/b2b-web"))
        clients.add(Client(32, "客户 32", "203.0.113.32:8083/b2b-web"))
        clients.add(Client(33, "客户 33", "client33.example"))
        clients.add(Client(34, "客户 34", "client34.example/b2b-web"))
        clients.add(Client(35, "客户 35", "203.0.113.35:8083/b2b-web"))
        clients.add(Client(36, "客户 36", "203.0.113.36:8084/b2b-web"))
        clients.add(Client(37, "客户 37", "203.0.113.37:8081"))
        clients.add(Client(38, "客户 38", "client38.example:8083/b2b-web"))
        clients.add(Client(39, "客户 39", "client39.example/b2b-web"))
        clients.add(Client(40, "客户 40", "client40.example/b2b-web"))
        clients.add(Client(41, "客户 41", "client41.example"))
        clients.add(Client(42, "客户 42", "client42.example"))
        clients.add(Client(43, "客户 43", "203.0.113.43:8088/b2b-web"))
        clients.add(Client(44, "客户 44", "203.0.113.44:8086/b2b-web"))
        // This last entry sits at index 45, the top of the range clientNo may take.
        clients.add(Client(45, "客户 45", "client45.example/b2b-web"))

    }

    val clientNo: Int
        get() {
            // 42 is passed as the fallback, so with no stored number the app uses entry 42 of
            // clients.
            return PreferenceStore.getInt("clientNo", 42)
        }

    /** A new map of the common parameters at each read. */
    @get:JvmName("commonParamsMap")
    val commonParams get() = getCommonParams()

    // 公共请求参数
    fun getCommonParams(): HashMap<String, String> {
        // A new map is built on each call, so a caller can add its own request fields without
        // changing what other callers receive.
        val map = HashMap<String, String>()
            // Token, username and branchNo are read from preferences at call time, so a map built
            // after those preferences change carries the new values.
            map["token"] = PreferenceStore.getString("token")
        map["username"] = PreferenceStore.getString("username")
        map["branchNo"] = PreferenceStore.getString("branchNo")
        // These three values are fixed in code and do not depend on any preference.
        map["mobilePlatform"] = "Android"
        map["platform"] = "1"
        map["version"] = "9.1.210802"
        return map
    }

    /** 获取各种信息pic  */
    val iconPicUrl: String
        get() = AppState.commonSetting.picUrl + "/upload/images/icon/"

    val sheetAmtSearchUrl: String
        get() = baseUrl + "supplymini/sheetAmtSearch.do"

    val sheetSearchUrl: String
        get() = baseUrl + "supplymini/sheetSearch.do"

    /**
     * The image folder getters in this object read AppState.commonSetting instead of baseUrl, so
     * they can point to a different server than this endpoint does.
     */
    val commonSettingUrl: String
        get() = baseUrl + "supplymini/getCommonSetting.do"

    val couldReplenishmentUrl: String
        get() = baseUrl + "supplymini/couldReplenishment.do"

    /**
     * 签到接口
     */
    val signInUrl: String
        get() = baseUrl + "supplymini/signIn.do"

    val countUrl: String
        get() = baseUrl + "supplyandroid/getCount.do"

    /**
     * Routes here fall into several groups, such as supplymini, supplyandroid and salesmanandroid.
     * The group is part of each route and changes from one endpoint to the next, so a new
     * neighbour must copy its group exactly and not assume the one above it.
     */
    val submitExhibitFlowUrl: String
        get() = baseUrl + "salesmanandroid/submitExhibitFlow.do"

    val czFlowUrl: String
        get() = baseUrl + "supplymini/getCzFlow.do"

    val submitReceiveOrderUrl: String
        get() = baseUrl + "supplyandroid/submitReceiveOrder.do"

    val dcBranchTelUrl: String
        get() = baseUrl + "supplymini/getDcBranchTel.do"

    val submitReturnOrderUrl: String
        get() = baseUrl + "salesmanandroid/submitReturnOrder.do"

    val drReturnTypeUrl: String
        get() = baseUrl + "salesmanandroid/getDrReturnType.do"

    val itemMapByBindUrl: String
        get() = baseUrl + "supplymini/getItemMapByBind.do"

    val itemNameAllUrl: String
        get() = baseUrl + "salesmanandroid/getItemNameAll.do"

    val supplyCollectUrl: String
        get() = baseUrl + "supplymini/supplyCollect.do"

    val msDataUrl: String
        get() = baseUrl + "salesmanandroid/getMsData.do"

    val needByYhSheetNoUrl: String
        get() = baseUrl + "supplyandroid/getNeedByYhSheetNo.do"

    val supplyRegisterUrl: String
        get() = baseUrl + "supplymini/supplyRegister.do"

    val updateNoticeStateUrl: String
        get() = baseUrl + "supplyandroid/updateNoticeState.do"

    val uploadPicUrl: String
        get() = baseUrl + "supplymini/uploadPic.do"

    val orderMeetingCouponsUrl: String
        get() = baseUrl + "supplymini/getOrderMeetingCoupons.do"

    val popupUrl: String
        get() = baseUrl + "supplymini/getPopup.do"

    val returnYhSheetNoUrl: String
        get() = baseUrl + "supplyandroid/getReturnYhSheetNo.do"

    val settingUrl: String
        get() = baseUrl + "supplymini/getSetting.do"

    val settlementPageInfoUrl: String
        get() = baseUrl + "supplymini/getSettlementPageInfo.do"

    val settlementPromotionUrl: String
        get() = baseUrl + "supplyandroid/getSettlementPromotion.do"

    val settlementPromotionNewUrl: String
        get() = baseUrl + "supplyandroid/getSettlementPromotionNew.do"

    val shoppingCartInfoUrl: String
        get() = baseUrl + "supplymini/getShoppingCartInfo.do"

    val storesReconciliationUrl: String
        get() = baseUrl + "supplymini/getStoresReconciliation.do"

    val storesReconciliationDetailUrl: String
        get() = baseUrl + "supplymini/getStoresReconciliationDetail.do"

    val cancelOrderUrl: String
        get() = baseUrl + "supplyandroid/cancelOrder.do"

    /**
     * The parameters for paying online come from onlinePayParametersUrl, which sits in the apppay
     * group, separate from this route.
     */
    val orderPayUrl: String
        get() = baseUrl + "supplyandroid/orderpay.do"

    val queryItemBatchUrl: String
        get() = baseUrl + "supplymini/queryItemBatch.do"

    val emptyShoppingCartUrl: String
        get() = baseUrl + "supplymini/emptyTheShoppingCart.do"

    val salesmanReturnItemSearchUrl: String
        get() = baseUrl + "salesmanandroid/salesmanReturnItemSearch.do"

    val findIndexNoticeUrl: String
        get() = baseUrl + "supplyandroid/findIndexNotice.do"

    val saveBranchScanCodeUrl: String
        get() = baseUrl + "supplymini/saveBranchScanCode.do"

    val findNeedReturnItemUrl: String
        get() = baseUrl + "salesmanandroid/findNeedReturnItem.do"

    val findNoticeUrl: String
        get() = baseUrl + "supplyandroid/findNotice.do"

    val searchBranchAreaUrl: String
        get() = baseUrl + "supplymini/searchBranchArea.do"

    val findSalesManInfoUrl: String
        get() = baseUrl + "supplymini/findSalesManInfo.do"

    val searchCollectByBranchUrl: String
        get() = baseUrl + "supplymini/searchCollectByBranch.do"

    val findSupplyAccListUrl: String
        get() = baseUrl + "supplymini/findSupplyAcclist.do"

    val accBranchInfoAmtUrl: String
        get() = baseUrl + "supplymini/getAccBranchInfoAmt.do"

    /**
     * 商品品类
     */
    val searchItemClsUrl: String
        get() = baseUrl + "supplymini/searchItemCls.do"

    val searchOrderCountUrl: String
        get() = baseUrl + "supplymini/searchOrderCount.do"

    val searchReturnOrderUrl: String
        get() = baseUrl + "supplymini/searchReturnOrder.do"

    /**
     * Every endpoint here is rebuilt on each read, so keeping the value in a field fixes it to
     * whichever server was selected at that moment.
     */
    val branchExhibitUrl: String
        get() = baseUrl + "supplymini/getBranchExhibit.do"

    /**
     * 优惠券
     */
    val searchSupplyCouponsUrl: String
        get() = baseUrl + "supplymini/searchSupplyCoupons.do"

    /**
     * 门店活动
     */
    val branchOrderActivityUrl: String
        get() = baseUrl + "supplyandroid/getBranchOrderActivity.do"

}
