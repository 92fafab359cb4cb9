/*
 * Backend stand-in: one handler per endpoint of app.api.ApiUrls, keyed by its
 * path. Each answer is computed from the Store and the request; calls that change state (login,
 * cart, orders, returns, notices, coupons, invoices, uploads) change the Store.
 */
package server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.math.floor
import kotlin.random.Random

/**
 * Routes each call by its path to a handler registered during init: it first tries an exact key,
 * then any key that the path ends with after a slash, and returns null when neither matches.
 * answer resolves the session from the "token" field and calls fail with code "-2" for a non-open
 * route that has no account. It wraps the handler's result in a code "0" envelope, where a Reply
 * adds its msg and extra fields, and it turns an ApiError into that error's code, message and
 * extra fields. Handlers read request fields through Call and pick the caller's rows with mine,
 * filtered by branch. They change the Store's tables in place, so the cart, orders, stock,
 * coupons, vouchers and promotion uses persist between calls only there. saveOrder finishes its
 * validation before it charges the wallet or changes vouchers, coupons, stock and the cart.
 * cancelOrder undoes those charge, coupon, voucher, stock and promotion-use changes.
 */
class Endpoints(private val store: Store) {
    private class Route(val open: Boolean, val handler: (Call) -> Any?)

    private val routes = HashMap<String, Route>()
    private val gson = Gson()

    /** The envelope for [call], or null when no endpoint has its path. */
    fun answer(call: Call): Obj? {
        val route = routes[call.path] ?: routes.entries.firstOrNull { call.path.endsWith("/" + it.key) }?.value
            ?: return null
        return try {
            call.account = store.session(call["token"])
            if (!route.open && call.account == null) fail("登录已失效，请重新登录", "-2")
            when (val out = route.handler(call)) {
                is Reply -> obj("code" to "0", "msg" to out.msg, "data" to out.data).apply { putAll(out.extra) }
                else -> obj("code" to "0", "msg" to "", "data" to out)
            }
        } catch (e: ApiError) {
            obj("code" to e.code, "msg" to e.message).apply { putAll(e.extra) }
        }
    }

    /** No session needed (before login, no token sent). */
    private fun open(path: String, handler: (Call) -> Any?) {
        routes[path] = Route(true, handler)
    }

    private fun auth(path: String, handler: (Call) -> Any?) {
        routes[path] = Route(false, handler)
    }

    private val setting: Obj get() = store.settings.obj("commonSetting")

    private fun Call.num(key: String) = this[key].toDoubleOrNull() ?: 0.0

    private fun Call.branch() = store.branchNo(me)

    private fun Call.mine(table: String) = store.mine(table, branch())

    private fun jsonList(text: String): List<Obj> =
        if (text.isBlank()) emptyList() else gson.fromJson(text, object : TypeToken<List<LinkedHashMap<String, Any?>>>() {}.type)

    private fun jsonObj(text: String): Map<String, List<Obj>> =
        if (text.isBlank()) emptyMap() else gson.fromJson(text, object : TypeToken<LinkedHashMap<String, List<LinkedHashMap<String, Any?>>>>() {}.type)

    private fun inDate(p: Obj, now: String = Dates.now()) = p.s("startDate") <= now && now < p.s("endDate")

    init {
        accounts()
        home()
        goods()
        promotions()
        cart()
        orders()
        payments()
        returns()
        wallet()
        coupons()
        mine()
        outside()
    }

    // ---- start, login, account ----

    private fun admin(account: Obj): Obj {
        when (account.s("state")) {
            "1" -> fail("账号已停用，请联系业务员")
            "2" -> fail("账号正在审核中，请耐心等待")
        }
        return account.obj("admin").with("username" to account.s("username"), "token" to store.openSession(account))
    }

    private fun accounts() {
        open("supplymini/supplyLoginPwd.do") { c ->
            val account = store.account(c["username"]) ?: fail("账号不存在")
            if (account.s("password") != c["password"]) fail("密码错误")
            admin(account)
        }
        open("supplymini/supplyLogin.do") { c -> admin(store.account(c["username"]) ?: fail("账号未注册", "-4")) }
        open("supplymini/getCommonSetting.do") { c -> setting.with("picUrl" to "http://${c.host}") }
        open("supplyandroid/getVersion.do") { c ->
            val version = store.settings.obj("version")
            version.with("shanghuDownload" to version.s("shanghuDownload").ifEmpty { "http://${c.host}/download/app.apk" })
        }
        open("supplymini/getUserAgreementInfo.do") { c ->
            obj("agreementValue" to (store.settings.obj("agreements")[c["agreementType"]] ?: fail("协议不存在")))
        }
        open("supplymini/sendVerifyCode.do") { c ->
            if (c["phone"].isBlank()) fail("手机号不能为空")
            val code = (100000 + Random.nextInt(900000)).toString()
            store.smsCodes[c["phone"]] = code
            code
        }
        open("supplymini/modifyPassword.do") { c ->
            val account = store.table("accounts").firstOrNull { it.s("username") == c["username"] || it.s("phone") == c["username"] }
                ?: fail("账号不存在")
            if (c["password"].length < 6) fail("密码不能少于6位")
            account["password"] = c["password"]
            null
        }
        open("supplymini/getSetting.do") { c -> store.settings.obj("settingValues").s(c["settingKey"]).ifEmpty { "0" } }
        open("supplymini/getDcBranchTel.do") { store.settings.s("dcBranchTel") }
        open("supplymini/searchBranchArea.do") { store.table("areas") }
        open("supplymini/uploadPic.do") { c ->
            val bytes = c.files["picFile"] ?: fail("请选择图片")
            val name = store.nextNo("P") + ".jpg"
            store.uploads[name] = bytes
            name
        }
        open("supplymini/supplyRegister.do") { c ->
            val phone = c["phone"]
            if (!Regex("1\\d{10}").matches(phone)) fail("手机号格式不正确")
            if (store.table("accounts").any { it.s("username") == phone || it.s("phone") == phone }) fail("该手机号已注册")
            if (listOf("branchName", "bossName", "branchClsno", "address").any { c[it].isBlank() }) fail("请完善门店信息")
            val photos = store.settings.obj("settingValues").s("supplySetting.isRegisterPhone") == "1"
            if (photos && (c["licensePic"].isBlank() || c["doorPic"].isBlank())) fail("请上传门头照和营业执照")
            val dc = store.table("accounts").first().obj("admin")
            val branchNo = "B%03d".format(store.table("accounts").size + 1)
            store.table("accounts").add(obj(
                "username" to phone, "phone" to phone, "password" to "123456", "state" to "2", "points" to "0",
                "admin" to obj("branchNo" to branchNo, "branchName" to c["branchName"], "picHeader" to "",
                    "branchApproveSwitch" to "0", "location" to c["location"], "address" to c["address"],
                    "customerTel" to dc.s("customerTel"), "transportFee" to "0", "dbBranchNo" to dc.s("dbBranchNo"),
                    "dbBranchName" to dc.s("dbBranchName")),
                "wallet" to obj("balance" to "0", "frozen" to "0", "minCzAmt" to "100", "rebateAmt" to "0"),
                "register" to LinkedHashMap(c.params)))
            null
        }
    }

    // ---- home: start-up calls, notices, favourites ----

    private fun home() {
        auth("supplymini/signIn.do") { c ->
            if (c.me.s("signDate") == Dates.today()) Reply(null, "今天已经签到过了")
            else {
                c.me["signDate"] = Dates.today()
                store.addPoints(c.me, 5.0, "每日签到")
                Reply(null, "签到成功，积分+5")
            }
        }
        auth("supplymini/getPopup.do") { c ->
            val popup = store.settings.obj("popup")
            val claimed = c.mine("coupons").map { it.s("batchNo") }
            popup.with("popupData" to popup.list("popupData").filter { it.s("batchNo").isEmpty() || it.s("batchNo") !in claimed })
        }
        auth("supplymini/getCouponsByBatchNo.do") { c ->
            val batch = store.table("couponBatches").firstOrNull { it.s("batchNo") == c["giveOutBatch"] } ?: fail("优惠券不存在")
            if (c.mine("coupons").any { it.s("batchNo") == batch.s("batchNo") }) fail("您已经领取过该优惠券")
            batch.list("coupons").forEach {
                store.table("coupons").add(it.with("id" to store.nextNo("C"), "couponsNo" to store.nextNo("CN"),
                    "branchNo" to c.branch(), "batchNo" to batch.s("batchNo"), "used" to "0"))
            }
            Reply(null, "领取成功")
        }
        auth("supplyandroid/findIndexNotice.do") { c -> notices(c) }
        auth("supplyandroid/findNotice.do") { c -> notices(c) }
        auth("supplyandroid/updateNoticeState.do") { c ->
            if (c["state"] !in listOf("2", "3")) fail("状态错误")
            val nos = csv(c["noticeNo"])
            c.mine("notices").filter { it.s("noticeNo") in nos }.forEach { it["state"] = c["state"] }
            null
        }
        auth("supplyandroid/getCount.do") { c -> notices(c).count { it.s("state") == "1" }.toString() }
        auth("supplymini/searchCollectByBranch.do") { c -> c.mine("favorites").map { obj("itemNo" to it.s("itemNo")) } }
        auth("supplymini/supplyCollect.do") { c ->
            val favorites = store.table("favorites")
            favorites.removeAll { it.s("branchNo") == c.branch() && it.s("itemNo") == c["itemNo"] }
            if (c["status"] == "1") {
                store.goods(c["itemNo"]) ?: fail("商品不存在")
                favorites.add(obj("branchNo" to c.branch(), "itemNo" to c["itemNo"]))
            }
            null
        }
        auth("supplymini/saveBranchScanCode.do") { c ->
            val rows = jsonList(c["data"])
            if (rows.isEmpty()) fail("没有可上传的数据")
            rows.forEach { store.table("scanCodes").add(LinkedHashMap(it).with("branchNo" to c.branch())) }
            null
        }
    }

    private fun notices(c: Call) = c.mine("notices").filter { it.s("state") != "2" }.sortedByDescending { it.s("noticeTime") }

    // ---- goods, classes, suppliers ----

    private fun goods() {
        auth("supplymini/itemSearch.do") { c -> obj("itemData" to page(c, search(c, "")).map(store::goodsView)) }
        auth("supplymini/supplierItemSearch.do") { c -> obj("itemData" to page(c, search(c, c["supcustNo"].ifEmpty { null })).map(store::goodsView)) }
        auth("salesmanandroid/salesmanReturnItemSearch.do") { c -> page(c, search(c, "", children = true)).map(store::goodsView) }
        auth("supplymini/searchItemCls.do") { c -> classes(c["supcustNo"]) }
        auth("supplymini/searchSupcust.do") { c ->
            store.table("suppliers").filter { c["supplierNo"].isEmpty() || it.s("supplierNo") == c["supplierNo"] }
        }
        auth("supplymini/getHotItem.do") { c ->
            val ordered = c.mine("orders").flatMap { it.list("details") }.groupBy { it.s("itemNo") }
                .entries.sortedByDescending { e -> e.value.sumOf { it.d("yhQty") } }.map { it.key }
            (ordered + csv(store.settings.s("hotItems"))).distinct().filter { store.goods(it) != null }.map { obj("itemNo" to it) }
        }
        auth("supplymini/getBranchSlae.do") { c ->
            val g = store.goods(c["itemNo"], store.supplier(c["branchNo"])?.s("supplierNo") ?: "") ?: fail("商品不存在")
            val sold = store.table("orders").filter { it.s("supplyFlag") != "4" }.flatMap { it.list("details") }
                .filter { it.s("itemNo") == c["itemNo"] }.sumOf { it.d("yhQty") }
            num(g.d("salesQty") + sold)
        }
        auth("supplymini/getItemMapByBind.do") { c ->
            val g = store.goods(c["bindItemNo"]) ?: fail("商品不存在")
            if (g.s("basicUnit").isEmpty()) fail("该商品没有绑定基本单位")
            obj("itemQty" to g.s("itemQty"), "basicUnit" to g.s("basicUnit"))
        }
        auth("salesmanandroid/getItemNameAll.do") {
            store.table("goods").filter { it.s("supcustNo").isEmpty() && it.s("pubStatus") == "0" }
                .map { obj("itemNo" to it.s("itemNo"), "itemName" to it.s("itemName"), "itemSubno" to it.s("itemSubno")) }
        }
        auth("supplymini/queryItemBatch.do") { c -> store.table("batches").filter { it.s("itemNo") == c["itemNo"] } }
    }

    /**
     * Goods of the DC ([supplierNo] ""), of one supplier, or of every supplier (null), filtered by
     * the request's search fields. Child specs show only when asked for by parent, number or code.
     */
    private fun search(c: Call, supplierNo: String?, children: Boolean = false): List<Obj> {
        val nos = csv(c["searchItemNos"])
        val brands = csv(c["itemBrandnos"])
        val classes = csv(c["itemClsNo"])
        val specific = children || nos.isNotEmpty() || c["parentItemNo"].isNotEmpty() || c["itemSubno"].isNotEmpty()
        return store.table("goods").filter { g ->
            (if (supplierNo == null) g.s("supcustNo").isNotEmpty() else g.s("supcustNo") == supplierNo) &&
                (c["condition"].isEmpty() || g.s("itemName").contains(c["condition"]) ||
                    g.s("itemNo") == c["condition"] || g.s("itemSubno") == c["condition"]) &&
                (c["brandName"].isEmpty() || g.s("itemBrandname").contains(c["brandName"])) &&
                (classes.isEmpty() || classes.any { g.s("itemClsno").startsWith(it) }) &&
                (brands.isEmpty() || g.s("itemBrandno") in brands) &&
                (nos.isEmpty() || g.s("itemNo") in nos) &&
                (c["parentItemNo"].isEmpty() || g.s("parentItemNo") == c["parentItemNo"]) &&
                (c["itemSubno"].isEmpty() || g.s("itemSubno") == c["itemSubno"]) &&
                (specific || g.s("specType") != "1")
        }.sortedBy { it.d("serialNo") }
    }

    /** One page: pageIndex counts from 1, pageNow from 0. */
    private fun page(c: Call, list: List<Obj>): List<Obj> {
        val size = c["pageSize"].toIntOrNull() ?: 2000
        val index = c["pageIndex"].toIntOrNull()?.minus(1) ?: c["pageNow"].toIntOrNull() ?: 0
        return list.drop(index * size).take(size)
    }

    private fun classes(supplierNo: String): Obj {
        val all = store.table("classes")
        if (supplierNo.isNotEmpty()) {
            return obj("maintainCls" to all.filter { it.s("supplierNo") == supplierNo && it.s("clsParent").isNotEmpty() }
                .mapIndexed { i, it -> obj("itemClsno" to it.s("clsNo"), "itemClsname" to it.s("clsName"), "isDisPlay" to "1", "sortNo" to "${i + 1}") })
        }
        val first = all.filter { it.s("clsParent").isEmpty() }
        val second = all.filter { it.s("clsParent").isNotEmpty() }
        return obj(
            "firstCls" to first.filter { it.s("supplierNo").isEmpty() },
            "secondCls" to second.filter { it.s("supplierNo").isEmpty() },
            "firstSupplierCls" to first.filter { it.s("supplierNo").isNotEmpty() }.map {
                val sup = store.supplier(it.s("supplierNo"))!!
                it.with("supplierName" to sup.s("supcustName"), "customDescription" to sup.s("customDescription"),
                    "minDeliveryMomey" to sup.s("minDeliveryMomey"))
            },
            "secondSupplierCls" to second.filter { it.s("supplierNo").isNotEmpty() },
            "modularCls" to store.settings.list("modularCls"))
    }

    // ---- promotions: lists, seckill, settlement ----

    private fun promotions() {
        auth("supplymini/getAllPromotion.do") { c -> promotionsOf(c, "") }
        auth("supplymini/getSupplierAllPromotion.do") { c ->
            obj().apply { csv(c["supplierNo"]).forEach { putAll(promotionsOf(c, it)) } }
        }
        auth("salesmanandroid/getMsData.do") { c ->
            val now = Dates.now()
            store.table("promotions").filter { it.s("type") == "MS" && it.s("supplierNo").isEmpty() && it.s("endDate") > now }
                .groupBy { it.s("startDate") to it.s("endDate") }
                .map { (range, list) -> obj("startDate" to range.first, "endDate" to range.second, "item" to list.map { promotionView(c, it) }) }
        }
        auth("supplyandroid/getSettlementPromotion.do") { c -> settle("", jsonList(c["data"])) }
        auth("supplyandroid/getSupplierSettlementPromotion.do") { c -> settle(c["supplierNo"], jsonList(c["data"])) }
        auth("supplyandroid/getSettlementPromotionNew.do") { c ->
            val supplierNo = if (c["stockType"] == "2") c["supplierNo"] else ""
            jsonObj(c["data"]).flatMap { (sheetNo, lines) -> settle(supplierNo, lines, sheetNo) }
        }
    }

    /** Quantity already bought under [p]: seckill stock counts every shop, other limits this shop. */
    private fun orderedQty(c: Call, p: Obj) = p.d("orderedQty") + store.table("promotionUses")
        .filter { it.s("sheetNo") == p.s("sheetNo") && (p.s("type") == "MS" || it.s("branchNo") == c.branch()) }
        .sumOf { it.d("qty") }

    private fun promotionView(c: Call, p: Obj): Obj = p.with("orderedQty" to num(orderedQty(c, p)))

    /** The promotion object of getAllPromotion ("MS": ...) or, for a supplier, of getSupplierAllPromotion ("RMS:<no>": ...). */
    private fun promotionsOf(c: Call, supplierNo: String): Obj {
        val list = store.table("promotions").filter { it.s("supplierNo") == supplierNo }.map { promotionView(c, it) }
        fun key(type: String) = if (supplierNo.isEmpty()) type else "R$type:$supplierNo"
        fun of(type: String) = list.filter { it.s("type") == type }
        val out = obj()
        for (type in listOf("MS", "FS", "SD")) out[key(type)] = of(type).associateBy { it.s("itemNo") }
        for (type in listOf("ZK", "SZ", "MJ")) out[key(type)] = of(type)
        out[key("BF")] = of("BF").map {
            if (supplierNo.isEmpty()) it
            else it.with("giftName" to "", "giftUnitNo" to "", "bfItemData" to listOf(obj("giftQty" to it.s("giftQty"),
                "giftName" to it.s("giftName"), "giftUnitNo" to it.s("giftUnitNo"))))
        }
        for (type in listOf("BG", "MQ")) out[key(type)] = of(type).groupBy { it.s("filterType") + "|" + it.s("filterValue") }
        out[key("BD")] = store.table("bundles").filter { it.s("supplierNo") == supplierNo && inDate(it) }.map(store::goodsView)
        return out
    }

    private fun matches(p: Obj, line: Obj): Boolean {
        val g = store.goods(line.s("itemNo"), if (p.s("supplierNo").isEmpty()) "" else p.s("supplierNo"))
        val values = csv(p.s("filterValue"))
        return when (p.s("filterType")) {
            "1" -> values.any { (line.s("clsNo").ifEmpty { g?.s("itemClsno") ?: "" }).startsWith(it) }
            "2" -> (g?.s("itemBrandno") ?: "") in values
            "3" -> line.s("itemNo") in values
            else -> true
        }
    }

    /**
     * The amount and quantity promotions (MJ, MQ, BF, SZ, BG) that [lines] reach, in the answer
     * shape of getSettlementPromotion; [onlySheet] keeps one promotion (getSettlementPromotionNew).
     */
    private fun settle(supplierNo: String, lines: List<Obj>, onlySheet: String? = null): List<Obj> {
        val prefix = if (supplierNo.isEmpty()) "" else "R"
        val out = ArrayList<Obj>()
        val promos = store.table("promotions").filter {
            it.s("supplierNo") == supplierNo && it.s("type") in listOf("MJ", "MQ", "BF", "SZ", "BG") && inDate(it) &&
                (onlySheet == null || it.s("sheetNo") == onlySheet) && (supplierNo.isEmpty() || it.s("type") != "BG")
        }
        for ((sheetNo, tiers) in promos.groupBy { it.s("sheetNo") }) {
            val type = tiers[0].s("type")
            if (type == "BG") {
                val gifts = tiers.mapNotNull { p ->
                    val bought = lines.filter { matches(p, it) }
                    val times = floor(bought.sumOf { it.d("qty") } / p.d("buyQty").coerceAtLeast(1.0))
                    if (times < 1) null
                    else obj("items" to listOf(obj("id" to p.s("id"), "itemNo" to p.s("giftNo"), "qty" to num(times * p.d("giftQty")),
                        "unitNo" to p.s("giftUnitNo"), "parentItemNoSet" to bought.map { it.s("itemNo") })))
                }
                if (gifts.isNotEmpty()) out.add(obj("promotionType" to "BG", "promotionSheetNo" to sheetNo, "items" to gifts))
                continue
            }
            val matched = lines.filter { matches(tiers[0], it) }
            val amount = matched.sumOf { it.d("qty") * it.d("price") }
            val qty = matched.sumOf { it.d("qty") }
            if (matched.isEmpty()) continue
            val head = obj("promotionType" to prefix + type, "promotionSheetNo" to sheetNo,
                "message" to tiers[0].s("promotionName"), "memo" to tiers[0].s("explain"))
            when (type) {
                "MJ", "MQ" -> {
                    val reached = if (type == "MJ") amount else qty
                    val threshold = { p: Obj -> if (type == "MJ") p.d("reachVal") else p.d("buyQty") }
                    val tier = tiers.filter { reached >= threshold(it) }.maxByOrNull(threshold) ?: continue
                    val times = if (tier.s("bgType") == "1") floor(reached / threshold(tier).coerceAtLeast(0.01)) else 1.0
                    out.add(head.with("id" to tier.s("id"), "promotionId" to tier.s("id"), "bonousAmt" to num(times * tier.d("subMoney")),
                        "reachVal" to num(tier.d("reachVal")), "buyQty" to num(tier.d("buyQty")), "subMoney" to num(tier.d("subMoney")),
                        "orderAmt" to num(amount), "orderQty" to num(qty), "onlinePayFlag" to tier.s("onlinePayFlag"),
                        "promotionItemNo" to matched.joinToString(",") { it.s("itemNo") }))
                }
                else -> {
                    val reached = if (type == "BF") amount else qty
                    val options = tiers.filter { reached >= it.d("reachVal") }.map { p ->
                        obj("groupNo" to p.s("groupNo").ifEmpty { p.s("id") }, "reachVal" to num(p.d("reachVal")),
                            "items" to listOf(obj("id" to p.s("id"), "itemNo" to p.s("giftNo"), "itemName" to p.s("giftName"),
                                "qty" to num(p.d("giftQty")), "unitNo" to p.s("giftUnitNo"), "imgName" to p.s("giftImgName"),
                                "giftType" to p.s("giftType"))))
                    }
                    if (options.isNotEmpty()) out.add(head.with("items" to options))
                }
            }
        }
        return out
    }

    // ---- cart and settlement page ----

    private fun cart() {
        auth("supplymini/getShoppingCartInfo.do") { c ->
            jsonList(c["items"]).forEach { updateCart(c, it) }
            cartGroups(c, c.mine("cart"))
        }
        auth("supplymini/emptyTheShoppingCart.do") { c ->
            store.table("cart").removeAll { it.s("branchNo") == c.branch() && (c["sourceNo"].isEmpty() || it.s("sourceNo") == c["sourceNo"]) }
            null
        }
        // a shop may add to today's accepted order of the same stock type ("0": may)
        auth("supplymini/couldReplenishment.do") { c ->
            fun todays(stockType: String) = c.mine("orders").firstOrNull {
                it.s("transNo") == "YH" && it.s("stockType") == stockType && Dates.day(it.s("createDate")) == Dates.today() &&
                    it.s("supplyFlag") in listOf("1", "2", "6") && it.s("sheetSource") == "shanghu" && !unpaid(it)
            }
            val normal = todays("0")
            val cold = todays("1")
            obj("normalReplenishFlag" to if (normal != null) "0" else "1", "normalReplenishSheet" to (normal?.s("sheetNo") ?: ""),
                "coldReplenishFlag" to if (cold != null) "0" else "1", "coldReplenishSheet" to (cold?.s("sheetNo") ?: ""))
        }
        auth("supplymini/getSettlementPageInfo.do") { c ->
            val nos = csv(c["itemNos"])
            // the lines the app sends come first; stored lines fill in the item numbers they don't carry
            val lines = jsonList(c["items"]).mapNotNull { cartLine(c, it) }.toMutableList()
            lines.addAll(c.mine("cart").filter { s -> s.s("itemNo") in nos && lines.none { it.s("itemNo") == s.s("itemNo") } })
            if (lines.isEmpty()) fail("请选择要结算的商品")
            val groups = cartGroups(c, lines)
            val datas = groups.flatMap { it.list("datas") }
            val short = datas.filter { it.s("supcustNo").isEmpty() && setting.s("isStock") == "1" && it.d("realQty") > it.d("stockQty") }
            Reply(obj("sheetAmt" to num(datas.sumOf { it.d("realQty") * it.d("price") }), "items" to groups),
                if (short.isEmpty()) "" else "商品【${short.joinToString("、") { it.s("itemName") }}】库存不足")
        }
    }

    /** A cart line made from the app's item JSON, or null when the goods is unknown. */
    private fun cartLine(c: Call, item: Obj): Obj? {
        val supplierNo = if (item.s("sourceType") == "1") item.s("sourceNo") else ""
        store.goods(item.s("itemNo"), supplierNo) ?: return null
        return obj("branchNo" to c.branch(), "itemNo" to item.s("itemNo"),
            "sourceNo" to if (supplierNo.isEmpty()) store.dcNo(c.me) else supplierNo,
            "sourceType" to if (supplierNo.isEmpty()) "0" else "1", "realQty" to item.s("realQty"),
            "createDate" to item.s("createDate").ifEmpty { Dates.now() }, "currentPromotionNo" to item.s("currentPromotionNo"))
    }

    private fun updateCart(c: Call, item: Obj) {
        val line = cartLine(c, item) ?: return
        val cart = store.table("cart")
        val old = cart.firstOrNull { it.s("branchNo") == c.branch() && it.s("itemNo") == line.s("itemNo") && it.s("sourceNo") == line.s("sourceNo") }
        if (line.d("realQty") <= 0) cart.remove(old)
        else if (old == null) cart.add(line)
        else old.putAll(line.with("createDate" to old.s("createDate")))
    }

    /** Cart lines by source, in the shape getShoppingCartInfo answers (and getSettlementPageInfo's "items"). */
    private fun cartGroups(c: Call, lines: List<Obj>): List<Obj> = lines.groupBy { it.s("sourceNo") }.map { (sourceNo, group) ->
        val supplier = if (group[0].s("sourceType") == "1") store.supplier(sourceNo) else null
        obj("sourceNo" to sourceNo, "branchNo" to c.branch(), "sourceType" to group[0].s("sourceType"),
            "sourceName" to (supplier?.s("supcustName") ?: c.me.obj("admin").s("dbBranchName")),
            "startPrice" to (supplier?.s("minDeliveryMomey") ?: setting.s("normal")),
            "normalTemperature" to setting.s("normal"), "refrigeration" to setting.s("refrigeration"),
            "datas" to group.mapNotNull { line ->
                val g = store.goods(line.s("itemNo"), supplier?.s("supplierNo") ?: "") ?: return@mapNotNull null
                store.goodsView(g).with("realQty" to line.s("realQty"), "createDate" to line.s("createDate"),
                    "currentPromotionNo" to line.s("currentPromotionNo"))
            })
    }

    // ---- orders ----

    private fun Call.order(): Obj = mine("orders").firstOrNull { it.s("sheetNo") == this["sheetNo"] } ?: fail("订单不存在")

    private fun sheetView(order: Obj): Obj = LinkedHashMap(order).apply { remove("details"); remove("flows") }

    private fun flow(order: Obj, status: String, desc: String) {
        order.list("flows").add(obj("createDate" to Dates.now(Dates.SECONDS), "status" to status, "operDesc" to desc))
    }

    private fun unpaid(o: Obj) = o.s("acctFlag") in listOf("0", "3") && (o.s("payWay") == "1" || o.d("onlinePayAmt") > 0) &&
        o.s("supplyFlag") !in listOf("4", "5", "51")

    private fun status(o: Obj) = when {
        o.s("supplyFlag") == "4" -> 4
        o.s("supplyFlag") in listOf("5", "51") -> 3
        unpaid(o) -> 1
        o.s("supplyFlag") in listOf("", "1", "2", "3", "6", "31", "32") -> 2
        else -> 0
    }

    private fun orders() {
        auth("supplymini/saveOrder.do") { c -> saveOrder(c) }
        auth("supplymini/getOrderList.do") { c ->
            val flag = c["supplyFlag"].toIntOrNull() ?: 0
            c.mine("orders").filter { (flag == 0 || status(it) == flag) && it.s("sheetNo").contains(c["condition"]) }
                .sortedByDescending { it.s("createDate") }.map(::sheetView)
        }
        auth("supplymini/getOrderDetail.do") { c ->
            val order = c.order()
            sheetView(order).with("orderDetails" to order.list("details"))
        }
        auth("supplymini/getOrderFlow.do") { c -> c.order().list("flows") }
        auth("supplymini/searchOrderCount.do") { c ->
            val counts = c.mine("orders").groupingBy(::status).eachCount()
            obj("unpay" to "${counts[1] ?: 0}", "unreceive" to "${counts[2] ?: 0}", "finished" to "${counts[3] ?: 0}",
                "canceled" to "${counts[4] ?: 0}")
        }
        auth("supplyandroid/cancelOrder.do") { c ->
            val order = c.order()
            if (order.s("supplyFlag") !in listOf("", "1")) fail("订单已在处理中，不能取消")
            order["supplyFlag"] = "4"
            if (order.d("czPayAmt") > 0) store.charge(c.me, -order.d("czPayAmt"), order.s("sheetNo"), "取消订单退款")
            c.mine("coupons").filter { it.s("usedSheetNo") == order.s("sheetNo") }.forEach { it["used"] = "0"; it["usedSheetNo"] = "" }
            c.mine("voucherLogs").filter { it.s("sheetNo") == order.s("sheetNo") }.forEach { log ->
                c.mine("vouchers").firstOrNull { it.s("flowNo") == log.s("flowNo") }?.let { it["couponsQnty"] = num(it.d("couponsQnty") + log.d("buyQty")) }
                store.table("voucherLogs").remove(log)
            }
            order.list("details").forEach { line ->
                store.goods(line.s("itemNo"))?.takeIf { order.s("transNo") == "YH" && line.s("itemType") != "2" }
                    ?.let { it["stockQty"] = num(it.d("stockQty") + line.d("yhQty")) }
            }
            store.table("promotionUses").removeAll { it.s("orderNo") == order.s("sheetNo") }
            flow(order, "已取消", "门店取消订单")
            null
        }
        auth("supplyandroid/submitReceiveOrder.do") { c ->
            val order = c.order()
            if (order.s("supplyFlag") !in listOf("3", "31", "32")) fail("订单当前状态不能确认收货")
            order["supplyFlag"] = "5"
            order.list("details").forEach { if (it.d("shippedQty") == 0.0) it["shippedQty"] = it.s("yhQty") }
            val points = order.list("details").sumOf { (store.goods(it.s("itemNo"))?.d("rewardPoint") ?: 0.0) * it.d("yhQty") }
            if (points > 0) store.addPoints(c.me, points, "订单${order.s("sheetNo")}收货")
            flow(order, "已完成", "门店确认收货")
            null
        }
        auth("supplymini/sheetSearch.do") { c -> obj("sheet" to ranged(c, c["type"]).map(::sheetView)) }
        auth("supplymini/sheetAmtSearch.do") { c ->
            val returns = c.mine("returns").filter { inRange(c, it.s("createDate")) && it.s("operType") != "9" }
            // DO: delivered out of the centre, in transit (type 1); DI: delivered in, received (type 2)
            obj("diAmt" to num(ranged(c, "2").sumOf { it.d("orgiSheetAmt") }), "doAmt" to num(ranged(c, "1").sumOf { it.d("orgiSheetAmt") }),
                "drAmt" to num(returns.sumOf { it.d("sheetAmt") }), "memo5" to store.settings.s("amountMemo"))
        }
        auth("supplyandroid/getBranchOrderActivity.do") { store.settings.list("orderActivities") }
        auth("supplymini/getStoresReconciliation.do") { c ->
            val pay = (c["payStatus"].toIntOrNull() ?: 0) - 1
            val receipt = (c["receiptStatus"].toIntOrNull() ?: 0) - 1
            c.mine("bills").filter {
                inRange(c, it.s("workDate")) && (pay < 0 || it.s("payStatus") == "$pay") && (receipt < 0 || it.s("receiptStatus") == "$receipt")
            }.sortedByDescending { it.s("workDate") }.map { LinkedHashMap(it).apply { remove("details") } }
        }
        auth("supplymini/getStoresReconciliationDetail.do") { c ->
            (c.mine("bills").firstOrNull { it.s("sheetNo") == c["sheetNo"] && it.s("transNo") == c["transNo"] } ?: fail("账单不存在")).list("details")
        }
        // invoice heads
        auth("supplymini/selectInvoiceHead.do") { c -> c.mine("invoices") }
        auth("supplymini/addInvoiceHead.do") { c ->
            checkInvoice(c)
            store.table("invoices").add(obj("id" to store.nextNo("I"), "branchNo" to c.branch(), "taxpayer" to c["taxpayer"], "taxNumber" to c["taxNumber"]))
            null
        }
        auth("supplymini/updateInvoiceHead.do") { c ->
            checkInvoice(c)
            val head = c.mine("invoices").firstOrNull { it.s("id") == c["id"] } ?: fail("发票抬头不存在")
            head["taxpayer"] = c["taxpayer"]
            head["taxNumber"] = c["taxNumber"]
            null
        }
        auth("supplymini/deleteInvoiceHead.do") { c ->
            if (!store.table("invoices").removeAll { it.s("branchNo") == c.branch() && it.s("id") == c["id"] }) fail("发票抬头不存在")
            null
        }
    }

    private fun checkInvoice(c: Call) {
        if (c["taxpayer"].isBlank()) fail("请输入发票抬头")
        if (!Regex("[0-9A-Z]{15,20}").matches(c["taxNumber"])) fail("纳税人识别号格式不正确")
    }

    private fun inRange(c: Call, date: String) =
        (c["startDate"].isEmpty() || Dates.day(date) >= c["startDate"]) && (c["endDate"].isEmpty() || Dates.day(date) <= c["endDate"])

    /** Orders on the way (type "1") or arrived (type "2") within the request's dates. */
    private fun ranged(c: Call, type: String) = c.mine("orders").filter {
        inRange(c, it.s("createDate")) &&
            if (type == "1") it.s("supplyFlag") in listOf("2", "3", "6", "31", "32") else it.s("supplyFlag") in listOf("5", "51")
    }

    private fun saveOrder(c: Call): String {
        val me = c.me
        val zc = c["transNo"] == "ZC"
        val supplierNo = if (zc) c["supcustNo"] else ""
        if (zc && store.supplier(supplierNo) == null) fail("供应商不存在")
        val sheetNo = store.nextNo(if (zc) "ZC" else "YH")
        val lines = jsonList(c["data"])
        if (lines.none { it.s("isGift") != "1" } && c["orderMeetingData"].isBlank()) fail("请选择商品")
        val details = ArrayList<Obj>()
        val uses = ArrayList<Obj>()
        for (line in lines + jsonList(c["orderMeetingData"]).map { it.with("itemType" to "3", "isGift" to "0") }) {
            val g = store.goods(line.s("itemNo"), supplierNo) ?: store.goods(line.s("itemNo"))
            val gift = line.s("isGift") == "1"
            val qty = line.d("qty")
            if (g == null && !gift) fail("商品${line.s("itemNo")}不存在")
            if (!gift && qty <= 0) fail("商品【${g!!.s("itemName")}】数量错误")
            if (g != null && !gift && !zc && setting.s("isStock") == "1" && g.s("deliveryType") !in listOf("1", "3") && qty > g.d("stockQty"))
                fail("商品【${g.s("itemName")}】库存不足")
            val price = if (gift) 0.0 else line.d("price")
            details.add(obj("id" to store.nextNo("L"), "itemNo" to line.s("itemNo"), "itemName" to (g?.s("itemName") ?: line.s("itemName")),
                "itemSubno" to g?.s("itemSubno"), "itemSize" to g?.s("itemSize"), "unit" to g?.s("unit"), "measureFlag" to g?.s("measureFlag"),
                "imgName" to g?.s("picUrl"), "price" to num(price), "validPrice" to num(price), "avgPrice" to num(price),
                "yhQty" to num(qty), "realQty" to num(qty), "shippedQty" to "0", "subAmt" to num(qty * price),
                "itemType" to if (gift) "2" else line.s("itemType").ifEmpty { "1" }, "memo" to line.s("memo"),
                "promotionSheetNo" to line.s("promotionSheetNo").ifEmpty { line.s("fsPromotionSheetNo") },
                "productionDate" to g?.s("productionDate"), "batchNo" to line.s("batchNo"), "flowNo" to line.s("flowNo")))
            val sheet = listOf(line.s("promotionSheetNo"), line.s("fsPromotionSheetNo")).firstOrNull { Regex("R?(MS|FS|SD)").containsMatchIn(it) }
            if (sheet != null && !gift) uses.add(obj("branchNo" to c.branch(), "sheetNo" to sheet, "qty" to num(qty), "orderNo" to sheetNo))
        }
        // exchange vouchers spent
        jsonList(c["orderMeetingData"]).forEach { e ->
            val v = c.mine("vouchers").firstOrNull { it.s("flowNo") == e.s("flowNo") } ?: fail("兑换券不存在")
            if (v.d("couponsQnty") < e.d("qty")) fail("兑换券【${v.s("itemName")}】数量不足")
        }
        val coupon = if (c["couponsId"].isEmpty()) null else c.mine("coupons").firstOrNull { it.s("id") == c["couponsId"] } ?: fail("优惠券不存在")
        if (coupon != null && (coupon.s("used") == "1" || Dates.now(Dates.SECONDS) > coupon.s("endDate"))) fail("优惠券已使用或已过期")
        val should = c.num("shouldPayAmt")
        if (coupon != null && should < coupon.d("limitAmt")) fail("未达到优惠券使用条件")
        val cz = c.num("czPayAmtString")
        val online = c.num("onlinePayAmtString")
        val cod = c.num("codPayAmtString")
        val payWay = c["payWay"]
        if (payWay !in listOf("0", "1", "2", "4")) fail("请选择支付方式")
        // all checks passed: change the store
        if (payWay == "2" || payWay == "4") store.charge(me, cz, sheetNo, "订单支付")
        jsonList(c["orderMeetingData"]).forEach { e ->
            val v = c.mine("vouchers").first { it.s("flowNo") == e.s("flowNo") }
            v["couponsQnty"] = num(v.d("couponsQnty") - e.d("qty"))
            store.table("voucherLogs").add(obj("branchNo" to c.branch(), "sheetNo" to sheetNo, "itemNo" to v.s("itemNo"),
                "itemName" to v.s("itemName"), "itemSize" to v.s("itemSize"), "buyQty" to e.s("qty"), "batchNo" to v.s("batchNo"),
                "flowNo" to v.s("flowNo"), "createDate" to Dates.now(Dates.SECONDS)))
        }
        coupon?.let { it["used"] = "1"; it["usedSheetNo"] = sheetNo }
        if (!zc) details.filter { it.s("itemType") != "2" }.forEach { line ->
            store.goods(line.s("itemNo"))?.let { it["stockQty"] = num(it.d("stockQty") - line.d("yhQty")) }
        }
        store.table("promotionUses").addAll(uses)
        val ordered = details.map { it.s("itemNo") }
        val source = if (zc) supplierNo else store.dcNo(me)
        store.table("cart").removeAll { it.s("branchNo") == c.branch() && it.s("sourceNo") == source && it.s("itemNo") in ordered }
        val real = c.num("realPayAmt")
        val couponAmt = coupon?.d("subAmt") ?: 0.0
        val order = obj("sheetNo" to sheetNo, "branchNo" to c.branch(), "transNo" to if (zc) "ZC" else "YH",
            "supplierNo" to supplierNo, "supcustName" to (store.supplier(supplierNo)?.s("supcustName") ?: me.obj("admin").s("dbBranchName")),
            "yhBranchName" to me.obj("admin").s("branchName"), "orderName" to "", "createDate" to Dates.now(Dates.SECONDS),
            "supplyFlag" to "1", "approveFlag" to if (me.obj("admin").s("branchApproveSwitch") == "1") "0" else "1",
            "acctFlag" to if (payWay == "2" || payWay == "4" && online == 0.0 && cod == 0.0) "2" else "0",
            "payWay" to payWay, "onlinePayway" to c["onlinePayway"], "onlinePayAmt" to num(online), "codPayAmt" to num(cod),
            "czPayAmt" to num(cz), "orgiSheetAmt" to num(should), "realPayAmt" to num(real), "realSheetAmt" to num(should),
            "vouchersAmt" to "0", "couponsAmt" to num(couponAmt), "discountAmt" to num((should - real - couponAmt).coerceAtLeast(0.0)),
            "transportFee" to c["transportFee"].ifEmpty { "0" }, "poundage" to c["poundage"].ifEmpty { "0" }, "memo" to c["memo"],
            "doAmt" to "0", "differenceAmt" to "0", "sheetSource" to "shanghu", "stockType" to c["stockType"],
            "deliveryType" to c["deliveryType"], "ticketType" to c["ticketType"], "isReplenishment" to c["isReplenishment"],
            "replenishSheet" to c["replenishSheet"], "mjData" to c["mjData"], "mqData" to c["mqData"],
            "sheetQty" to num(details.filter { it.s("itemType") != "2" }.sumOf { it.d("yhQty") }), "details" to details)
        flow(order, "已提交", "门店提交订单")
        store.table("orders").add(order)
        return sheetNo
    }

    // ---- payments (the pay parameters are handed to the WeChat/Alipay/CCB stand-ins, which answer unpaid) ----

    private fun payParameters(way: String, no: String, amount: String): Obj = when (way) {
        "zfb" -> obj("sParaTemp" to obj("orderInfoV2" to "app_id=${setting.s("zfbMiniAppid")}&out_trade_no=$no&total_amount=$amount"))
        "ccb" -> obj("sHtmlText" to "<html><body><h3>建行支付</h3><p>订单 $no 金额 ¥$amount</p>" +
            "<button onclick=\"jsObj.toActivity(false)\">返回</button></body></html>")
        else -> obj("appid" to setting.s("wxAppId"), "noncestr" to store.nextNo("N"), "package" to "Sign=WXPay",
            "partnerid" to "1900000109", "prepayid" to "wx$no", "sign" to "stand-in", "timestamp" to "${System.currentTimeMillis() / 1000}")
    }

    private fun payments() {
        auth("apppay/getOnlinePayParameters.do") { c ->
            val order = c.mine("orders").firstOrNull { it.s("sheetNo") == c["out_trade_no"] } ?: fail("订单不存在")
            if (!unpaid(order)) fail("订单无需支付")
            payParameters(c["payWay"], order.s("sheetNo"), c["total"])
        }
        auth("apppay/getRechargePayParameters.do") { c ->
            // without a package id the app recharges the amount it sends
            val recharge = if (c["recharge_id"].isEmpty()) obj("payAmt" to c["pay_amt"])
                else store.table("recharges").firstOrNull { it.s("id") == c["recharge_id"] && it.s("status") == "1" } ?: fail("充值活动不存在")
            payParameters(c["pay_way"], store.nextNo("CZ"), recharge.s("payAmt"))
        }
        auth("supplyandroid/orderpay.do") { c ->
            val order = c.order()
            if (!unpaid(order)) fail("订单已支付或已取消")
            val cz = c.num("czPayAmtString")
            val online = c.num("onlinePayAmtString")
            val cod = c.num("codPayAmtString")
            if (c["payWay"] == "2" || c["payWay"] == "4") store.charge(c.me, cz, order.s("sheetNo"), "订单支付")
            order["payWay"] = c["payWay"]
            order["onlinePayway"] = c["onlinePayway"]
            order["onlinePayAmt"] = num(online)
            order["codPayAmt"] = num(cod)
            order["czPayAmt"] = num(order.d("czPayAmt") + cz)
            order["poundage"] = c["poundage"].ifEmpty { "0" }
            if (c["payWay"] == "2" || c["payWay"] == "4" && online == 0.0) order["acctFlag"] = "2"
            flow(order, "已提交", "门店重新支付")
            order.s("sheetNo")
        }
    }

    // ---- returns ----

    /** Delivered lines of [order] still returnable: their quantity less what was returned. */
    private fun returnable(c: Call, order: Obj): List<Obj> = order.list("details").filter { it.s("itemType") != "2" }.map { line ->
        val returned = c.mine("returns").filter { it.s("operType") !in listOf("4", "9") }.flatMap { it.list("details") }
            .filter { it.s("voucherId") == line.s("id") }.sumOf { it.d("realQty") }
        val delivered = if (line.d("shippedQty") > 0) line.d("shippedQty") else line.d("yhQty")
        store.goodsView(store.goods(line.s("itemNo")) ?: obj()).with("itemNo" to line.s("itemNo"), "itemName" to line.s("itemName"),
            "realQty" to num(delivered - returned),
            "avgPrice" to line.s("price"), "productionDate" to line.s("productionDate"), "voucherId" to line.s("id"),
            "sheetNo" to order.s("sheetNo"), "picUrl" to line.s("imgName"))
    }.filter { it.d("realQty") > 0 }

    private fun delivered(c: Call) = c.mine("orders").filter { it.s("transNo") == "YH" && it.s("supplyFlag") in listOf("5", "51") }

    private fun returns() {
        auth("supplyandroid/getReturnYhSheetNo.do") { c ->
            delivered(c).filter { it.s("stockType") == c["stockType"] && returnable(c, it).isNotEmpty() }.map(::sheetView)
        }
        auth("supplyandroid/getNeedByYhSheetNo.do") { c -> returnable(c, c.order()) }
        auth("salesmanandroid/findNeedReturnItem.do") { c -> delivered(c).flatMap { returnable(c, it) }.filter { it.s("itemNo") == c["itemNo"] } }
        auth("salesmanandroid/getDrReturnType.do") { store.table("returnTypes") }
        auth("salesmanandroid/submitReturnOrder.do") { c ->
            val lines = jsonList(c["data"])
            if (lines.isEmpty()) fail("请选择退货商品")
            val types = store.table("returnTypes").map { it.s("keyId") }
            val open = delivered(c).flatMap { returnable(c, it) }
            val details = lines.map { line ->
                if (line.d("realQty") <= 0) fail("退货数量必须大于0")
                if (line.s("returnType") !in types) fail("请选择退货原因")
                val g = store.goods(line.s("itemNo")) ?: fail("商品${line.s("itemNo")}不存在")
                if (line.s("voucherId").isNotEmpty()) {
                    val left = open.firstOrNull { it.s("voucherId") == line.s("voucherId") }?.d("realQty") ?: 0.0
                    if (line.d("realQty") > left) fail("商品【${g.s("itemName")}】退货数量超过可退数量")
                }
                LinkedHashMap(line).with("realQty" to num(line.d("realQty")), "avgPrice" to num(line.d("avgPrice")), "itemName" to g.s("itemName"), "itemSubno" to g.s("itemSubno"), "itemSize" to g.s("itemSize"),
                    "unit" to g.s("unit"), "price" to line.s("avgPrice"), "subAmt" to num(line.d("realQty") * line.d("avgPrice")))
            }
            store.table("returns").add(obj("sheetNo" to store.nextNo("DR"), "branchNo" to c.branch(), "createDate" to Dates.now(Dates.SECONDS),
                "operType" to "3", "refundState" to "未退款", "sheetQty" to num(details.sumOf { it.d("realQty") }),
                "sheetAmt" to num(details.sumOf { it.d("subAmt") }), "memo" to c["memo"], "stockType" to c["stockType"],
                "sheetType" to c["sheetType"], "details" to details))
            null
        }
        auth("supplymini/searchReturnOrder.do") { c ->
            c.mine("returns").filter { inRange(c, it.s("createDate")) }.sortedByDescending { it.s("createDate") }
                .map { obj("master" to LinkedHashMap(it).apply { remove("details") }, "details" to it.list("details")) }
        }
    }

    // ---- wallet, points ----

    private fun wallet() {
        auth("supplymini/getAccBranchInfoAmt.do") { c ->
            val w = store.wallet(c.me)
            obj("accAmt" to w.s("balance"), "czAmt" to w.s("balance"), "availableCzAmt" to num(w.d("balance") - w.d("frozen")),
                "minCzAmt" to w.s("minCzAmt"), "rebateAmt" to w.s("rebateAmt"))
        }
        for ((path, kind) in listOf("supplymini/getCzFlow.do" to "cz", "supplymini/getAccountFlow.do" to "acc", "supplymini/getAccountFrozenFlow.do" to "frozen")) {
            auth(path) { c -> c.mine("flows").filter { it.s("kind") == kind }.sortedByDescending { it.s("createDate") } }
        }
        auth("supplymini/getRechargeSetting.do") { c -> store.table("recharges").filter { it.s("status") == "1" && it.s("dcBranchNo") == store.dcNo(c.me) } }
        auth("supplymini/getBranchPoint.do") { c -> c.me.s("points").ifEmpty { "0" } }
        auth("supplymini/findSupplyAcclist.do") { c -> c.mine("pointFlows") }
    }

    // ---- coupons, exchange vouchers ----

    private fun couponView(coupon: Obj, status: String) = coupon.with("status" to status,
        "filterDatas" to gson.toJson(coupon["filterData"] ?: emptyList<Obj>()))

    private fun coupons() {
        auth("supplymini/searchCouponList.do") { c ->
            val now = Dates.now(Dates.SECONDS)
            c.mine("coupons").filter {
                // as CouponAct draws them: 2 usable, 3 used, 1 expired
                when (c["status"]) {
                    "2" -> it.s("used") != "1" && it.s("endDate") >= now
                    "3" -> it.s("used") == "1"
                    else -> it.s("used") != "1" && it.s("endDate") < now
                } && (c["status"] == "2" || (c["endDate"].isEmpty() || Dates.day(it.s("startDate")) <= c["endDate"]) &&
                    (c["startDate"].isEmpty() || Dates.day(it.s("endDate")) >= c["startDate"]))
            }.map { couponView(it, c["status"]) }
        }
        auth("supplymini/getUnusedCouponsSum.do") { c ->
            val now = Dates.now(Dates.SECONDS)
            obj("couponsCount" to "${c.mine("coupons").count { it.s("used") != "1" && it.s("endDate") >= now }}",
                "vouchersCount" to "${c.mine("vouchers").count { it.d("couponsQnty") > 0 && it.s("validEndDate") >= Dates.now() }}")
        }
        auth("supplymini/searchSupplyCoupons.do") { c ->
            val lines = jsonList(c["data"])
            val now = Dates.now(Dates.SECONDS)
            c.mine("coupons").filter { it.s("used") != "1" && it.s("startDate") <= now && now <= it.s("endDate") }.filter { coupon ->
                val values = coupon.list("filterData").map { it.s("filterValue") }
                val amount = lines.filter { line ->
                    val g = store.goods(line.s("itemNo")) ?: obj()
                    when (coupon.s("filterType")) {
                        "0" -> line.s("itemNo") in values
                        "1" -> values.any { g.s("itemClsno").startsWith(it) }
                        "2" -> g.s("itemBrandno") in values
                        else -> true
                    }
                }.sumOf { it.d("qty") * it.d("price") }
                amount > 0 && amount >= coupon.d("limitAmt")
            }.map { couponView(it, "2") }
        }
        auth("supplymini/getOrderMeetingCoupons.do") { c ->
            obj("coupons" to c.mine("vouchers"), "logs" to c.mine("voucherLogs").sortedByDescending { it.s("createDate") })
        }
    }

    // ---- mine: salesman, display tasks ----

    private fun mine() {
        auth("supplymini/findSalesManInfo.do") { c -> c.me.obj("salesman") }
        auth("supplymini/getBranchExhibit.do") { c -> c.mine("exhibits").filter { it.s("approveFlag") == c["approveFlag"] } }
        auth("salesmanandroid/submitExhibitFlow.do") { c ->
            val exhibit = c.mine("exhibits").firstOrNull { it.s("exhibitNo") == c["exhibitNo"] } ?: fail("陈列任务不存在")
            if (exhibit.s("approveFlag") != "0") fail("陈列任务已审核")
            if (csv(c["picUrls"]).isEmpty()) fail("请上传陈列照片")
            exhibit["flowPicUrls"] = c["picUrls"]
            exhibit["submitDate"] = Dates.now(Dates.SECONDS)
            null
        }
    }

    // ---- outside hosts the app names (a barcode service and a storage list); answered here too ----

    private fun outside() {
        open("rest") { c ->
            val item = store.table("barcodes").firstOrNull { it.s("itemSubno") == c["product_id"] }
            // this service answers a found product with a code other than "0", as the app expects
            if (item == null) fail("未找到商品信息", "404")
            throw ApiError("200", "ok", mapOf("title" to item.s("itemName"), "price" to item.s("price")))
        }
        open("supplierStorage/getPlatformStorageDetailList") { c ->
            val code = (gson.fromJson(c["data"].ifEmpty { "{}" }, LinkedHashMap::class.java)["productCode"] ?: "").toString()
            Reply(null, "", mapOf("result" to store.table("storageRecords").filter { it.s("productCode") == code }))
        }
    }
}
