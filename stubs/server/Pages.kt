/*
 * Backend stand-in (PLAN.md decision 7): the server's web pages that the app shows in WebViews,
 * as plain HTML. Their links call the app's JavaScript bridge "jsObj" the way the app's screens
 * declare it: the home page (HomeFragment: showLoding, toActivity(type, data, title[, shipperNo]),
 * alert), the banner page (AdvertAct: refresh) and the goods detail page (GoodsPicFragment loads
 * it only on HTTP 200, so an unknown goods answers 404).
 */
package server

class Pages(private val store: Store, private val c: Call) {
    private val imageHost = c["requestImgUrl"].ifEmpty { "http://${c.host}" }

    fun render(): String? = when (c.path.removePrefix("supplyapp/")) {
        "b2bIndex/index.html" -> home()
        "b2bBanner/index.html" -> banner()
        "b2bGoodsDetails/index.html" -> goodsDetail()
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
}
