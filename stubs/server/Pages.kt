/*
 * Backend stand-in: the server's web pages that the app shows in WebViews,
 * as plain HTML. Their links call the app's JavaScript bridge "jsObj" the way the app's screens
 * declare it: the home page (HomeFragment: showLoding, toActivity(type, data, title[, shipperNo]),
 * alert), the banner page (AdvertAct: refresh), the goods detail page (GoodsPicFragment loads
 * it only on HTTP 200, so an unknown goods answers 404) and the coupon centre, points exchange and
 * order meeting pages (GetCouponAct, IntegralExchangeAct, OrderAct), whose links claim a coupon
 * batch or exchange points through this page's own address.
 */
package server

class Pages(private val store: Store, private val c: Call) {
    private val imageHost = c["requestImgUrl"].ifEmpty { "http://${c.host}" }

    fun render(): String? = when (c.path.removePrefix("supplyapp/")) {
        "b2bIndex/index.html" -> home()
        "b2bBanner/index.html" -> banner()
        "b2bGoodsDetails/index.html" -> goodsDetail()
        "b2bCoupon/index.html" -> couponCentre()
        "b2bIntegral/index.html" -> pointsExchange()
        "b2bOrderMeeting/index.html" -> orderMeeting()
        else -> null
    }

    private fun js(s: String) = "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'"

    private fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun img(path: String) = if (path.isEmpty()) "" else "<img src=\"$imageHost/upload/images/${html(path)}\" alt=\"\">"

    private fun page(title: String, body: String) = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>${html(title)}</title>
<style>body{margin:0;font-family:sans-serif;background:#f5f5f5}h3{margin:12px}.row{display:flex;flex-wrap:wrap}
a.tile{width:44%;margin:2%;background:#fff;border-radius:6px;color:#333;text-decoration:none;text-align:center;padding:6px 0}
img{width:96px;height:96px}.ad-footer{text-align:center;padding:12px}</style></head>
<body>
$body
</body></html>
"""

    /** The home page; an ended session makes it ask the app to log in again. */
    private fun home(): String {
        val account = store.session(c["token"])
        val body = StringBuilder("<script>try{jsObj.showLoding(true)}catch(e){}</script>\n")
        if (account == null || account.s("username") != c["username"]) {
            body.append("<script>jsObj.alert('2',${js("登录已失效，请重新登录")})</script>\n")
        }
        for (section in store.settings.list("homePage")) {
            body.append("<h3>${html(section.s("title"))}</h3>\n<div class=\"row\">\n")
            for (link in section.list("links")) {
                // a link to one of this server's own pages names it by path
                val data = if (link.s("type") == "7" && link.s("data").startsWith("/")) "http://${c.host}${link.s("data")}" else link.s("data")
                val args = mutableListOf(link.s("type"), js(data), js(link.s("title")))
                if (link.containsKey("shipperNo")) args.add(js(link.s("shipperNo")))
                body.append("<a class=\"tile\" href=\"javascript:void(0)\" onclick=\"${html("jsObj.toActivity(${args.joinToString(",")})")}\">")
                    .append(img(link.s("pic"))).append("<br>${html(link.s("title"))}</a>\n")
            }
            body.append("</div>\n")
        }
        body.append("<script>window.onload=function(){try{jsObj.showLoding(false)}catch(e){}}</script>")
        return page("首页", body.toString())
    }

    private fun banner(): String? {
        val banner = store.settings.list("banners").firstOrNull { it.s("connectionNo") == c["connectionNo"] } ?: return null
        val pictures = banner.s("pics").split(",").filter { it.isNotBlank() }.joinToString("<br>\n") { img("adPic/$it") }
        return page(banner.s("title"), "<h3>${html(banner.s("title"))}</h3>\n<p>${html(banner.s("text"))}</p>\n$pictures\n" +
            "<div class=\"ad-footer\"><button onclick=\"jsObj.refresh()\">刷新</button></div>")
    }

    private fun goodsDetail(): String? {
        val goods = store.goods(c["itemNo"], c["supplierNo"]) ?: return null
        if (goods.s("goodsDetailFlag") != "1") return null
        val folder = if (c["supplierNo"].isEmpty()) "bdItemInfo" else "bdSupplierItem"
        val pictures = goods.s("picUrl").split(",").filter { it.isNotBlank() }
            .joinToString("<br>\n") { img("$folder/${goods.s("itemNo")}/$it") }
        return page(goods.s("itemName"), "<h3>${html(goods.s("itemName"))}</h3>\n<p>${html(goods.s("itemSize"))} " +
            "${html(goods.s("detail"))}</p>\n$pictures")
    }

    /** This page again with one more query parameter (a claim or exchange link). */
    private fun link(key: String, value: String, text: String): String {
        val query = c.params.filterKeys { it != "giveOutBatch" && it != "exchangeNo" }.entries
            .joinToString("&") { "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}" }
        return "<a href=\"/${html(c.path)}?${html(query)}&$key=${html(value)}\">$text</a>"
    }

    private fun couponCentre(): String? {
        val account = store.session(c["token"]) ?: return null
        var message = ""
        if (c["giveOutBatch"].isNotEmpty()) {
            val answer = Endpoints(store).answer(Call("supplymini/getCouponsByBatchNo.do", c.params, emptyMap(), c.host))
            message = answer?.s("msg") ?: ""
        }
        val claimed = store.mine("coupons", store.branchNo(account)).map { it.s("batchNo") }
        val body = StringBuilder("<h3>领券中心</h3>\n<p>${html(message)}</p>\n")
        for (batch in store.table("couponBatches")) {
            for (coupon in batch.list("coupons")) {
                body.append("<div class=\"tile\">满${html(coupon.s("limitAmt"))}减${html(coupon.s("subAmt"))} ${html(coupon.s("instructions"))} ")
                    .append(if (batch.s("batchNo") in claimed) "已领取" else link("giveOutBatch", batch.s("batchNo"), "领取")).append("</div>\n")
            }
        }
        return page("领券中心", body.toString())
    }

    private fun pointsExchange(): String? {
        val account = store.session(c["token"]) ?: return null
        var message = ""
        val gift = store.settings.list("pointsGifts").firstOrNull { it.s("giftNo") == c["exchangeNo"] }
        if (gift != null) {
            message = if (account.d("points") < gift.d("points")) "积分不足"
            else {
                store.addPoints(account, -gift.d("points"), "积分兑换 ${gift.s("giftName")}")
                "兑换成功"
            }
        }
        val body = StringBuilder("<h3>我的积分 ${html(account.s("points").ifEmpty { "0" })}</h3>\n<p>${html(message)}</p>\n")
        for (g in store.settings.list("pointsGifts")) {
            body.append("<div class=\"tile\">${img(g.s("pic"))}<br>${html(g.s("giftName"))} ${html(g.s("points"))}积分 ")
                .append(link("exchangeNo", g.s("giftNo"), "兑换")).append("</div>\n")
        }
        return page("积分兑换", body.toString())
    }

    private fun orderMeeting(): String? {
        val account = store.session(c["token"]) ?: return null
        val body = StringBuilder()
        for (a in store.settings.list("orderActivities")) body.append("<h3>${html(a.s("title"))}</h3>\n")
        for (v in store.mine("vouchers", store.branchNo(account))) {
            body.append("<div class=\"tile\">${html(v.s("itemName"))} ${html(v.s("itemSize"))} 订货券 ${html(v.s("couponsQnty"))} 张</div>\n")
        }
        return page("订货会", body.toString())
    }
}
