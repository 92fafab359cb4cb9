/*
 * Backend stand-in: the in-memory store behind BackendStandIn, seeded from
 * stubs/server/data.json. Records are plain JSON maps whose scalars are strings, so that the app's
 * Gson beans read them whatever type their fields have. Dates in the data file are written as
 * "@<offset><unit>[/<format>]" relative to the clock at start ("@-2d", "@+30d/date", "@-3h/sec").
 */
package server

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

typealias Obj = MutableMap<String, Any?>

fun obj(vararg pairs: Pair<String, Any?>): Obj = linkedMapOf(*pairs)

fun Obj.s(key: String): String = when (val v = this[key]) {
    null -> ""
    is Double -> num(v)
    else -> v.toString()
}

fun Obj.d(key: String): Double = s(key).toDoubleOrNull() ?: 0.0

@Suppress("UNCHECKED_CAST")
fun Obj.list(key: String): MutableList<Obj> = getOrPut(key) { ArrayList<Obj>() } as MutableList<Obj>

@Suppress("UNCHECKED_CAST")
fun Obj.obj(key: String): Obj = getOrPut(key) { LinkedHashMap<String, Any?>() } as Obj

/** A copy with [extra] set, leaving the stored record as it is. */
fun Obj.with(vararg extra: Pair<String, Any?>): Obj = LinkedHashMap(this).apply { putAll(extra) }

/** Money and quantities as the app's beans read them: "12.5", "3". */
fun num(v: Double): String =
    BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

fun csv(s: String): List<String> = s.split(",").map { it.trim() }.filter { it.isNotEmpty() }

/** An answer with a non-zero code: the app's envelope carries [code] and [message]. */
class ApiError(val code: String, override val message: String, val extra: Map<String, Any?> = emptyMap()) : RuntimeException(message)

fun fail(message: String, code: String = "1"): Nothing = throw ApiError(code, message)

object Dates {
    const val MILLIS = "yyyy-MM-dd HH:mm:ss.SSS"
    const val SECONDS = "yyyy-MM-dd HH:mm:ss"
    const val DAY = "yyyy-MM-dd"

    fun format(millis: Long, pattern: String = MILLIS): String = SimpleDateFormat(pattern).format(Date(millis))

    fun now(pattern: String = MILLIS) = format(System.currentTimeMillis(), pattern)

    fun today() = now(DAY)

    private val token = Regex("@([+-]\\d+)([mhd])(/(date|sec|millis))?")

    /** Replaces each "@-2d/date" in [text]: now less two days as yyyy-MM-dd; units m, h, d; formats date, sec, millis. */
    fun resolve(text: String, start: Long): String = token.replace(text) { m ->
        val unit = when (m.groupValues[2]) { "m" -> 60_000L; "h" -> 3_600_000L; else -> 86_400_000L }
        val pattern = when (m.groupValues[4]) { "date" -> DAY; "sec" -> SECONDS; else -> MILLIS }
        format(start + m.groupValues[1].toLong() * unit, pattern)
    }

    /** The day part of any of the app's date strings. */
    fun day(date: String) = date.take(10)
}

class Store(val data: Obj) {
    /** token -> username of the session it opened. */
    val sessions = HashMap<String, String>()
    /** Uploaded pictures by the file name handed back to the app. */
    val uploads = HashMap<String, ByteArray>()
    /** Last verification code sent, by the (encrypted) phone the app sent. */
    val smsCodes = HashMap<String, String>()
    private var serial = 100

    val settings: Obj get() = data.obj("settings")

    fun table(name: String): MutableList<Obj> = data.list(name)

    /** Records of [name] that belong to the branch [branchNo]. */
    fun mine(name: String, branchNo: String) = table(name).filter { it.s("branchNo") == branchNo }

    fun nextNo(prefix: String) = prefix + Dates.now("yyMMdd") + (++serial)

    fun account(username: String): Obj? = table("accounts").firstOrNull { it.s("username") == username }

    fun session(token: String): Obj? = sessions[token]?.let { account(it) }

    /** Opens a session for [account]; an earlier one of the same account ends (login elsewhere). */
    fun openSession(account: Obj): String {
        sessions.values.removeAll { it == account.s("username") }
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = account.s("username")
        return token
    }

    fun branchNo(account: Obj) = account.obj("admin").s("branchNo")

    fun dcNo(account: Obj) = account.obj("admin").s("dbBranchNo")

    fun supplier(no: String): Obj? = table("suppliers").firstOrNull { it.s("supplierNo") == no }

    /** A goods or bundle record; DC goods have no supcustNo. */
    fun goods(itemNo: String, supplierNo: String = ""): Obj? =
        table("goods").firstOrNull { it.s("itemNo") == itemNo && it.s("supcustNo") == supplierNo }
            ?: table("bundles").firstOrNull { it.s("itemNo") == itemNo && it.s("supplierNo") == supplierNo }

    /** A goods record as the app's Goods bean reads it. */
    fun goodsView(g: Obj): Obj {
        val price = num(g.d("price"))
        val v = g.with("orgiPrice" to price, "origPrice" to price, "validPrice" to price)
        if (g.containsKey("itemDetails")) v["isBind"] = "1"
        val sup = supplier(g.s("supcustNo"))
        if (sup != null) {
            v["supplierName"] = sup.s("supcustName")
            v["supcustLimit"] = sup.s("minDeliveryMomey")
            v["validateStock"] = sup.s("validateStock")
        }
        return v
    }

    fun wallet(account: Obj): Obj = account.obj("wallet")

    /** Moves [amount] out of (negative: into) the wallet and writes the flow (busiAmt in, busiFrozenAmt out). */
    fun charge(account: Obj, amount: Double, sheetNo: String, memo: String) {
        if (amount == 0.0) return
        val w = wallet(account)
        if (amount > w.d("balance") + 0.001) fail("账户余额不足")
        w["balance"] = num(w.d("balance") - amount)
        table("flows").add(obj("branchNo" to branchNo(account), "kind" to "cz", "sheetNo" to sheetNo,
            "memo" to memo, "createDate" to Dates.now(Dates.SECONDS), "busiAmt" to num(maxOf(-amount, 0.0)),
            "busiFrozenAmt" to num(maxOf(amount, 0.0))))
    }

    fun addPoints(account: Obj, points: Double, memo: String) {
        account["points"] = num(account.d("points") + points)
        table("pointFlows").add(obj("branchNo" to branchNo(account), "operDes" to memo,
            "operDate" to Dates.now(Dates.SECONDS), "accNum" to num(points)))
    }

    companion object {
        fun load(file: File): Store {
            val type = object : TypeToken<LinkedHashMap<String, Any?>>() {}.type
            val data: Obj = file.reader(Charsets.UTF_8).use { Gson().fromJson(it, type) }
            val store = Store(data)
            // goods records leave out the fields that have the common value
            store.table("goods").forEach { g -> data.obj("goodsDefaults").forEach { (k, v) -> if (k !in g) g[k] = v } }
            resolveDates(data, System.currentTimeMillis())
            return store
        }

        @Suppress("UNCHECKED_CAST")
        private fun resolveDates(node: Any?, start: Long) {
            when (node) {
                is MutableMap<*, *> -> (node as Obj).entries.forEach { e ->
                    val v = e.value
                    if (v is String) e.setValue(Dates.resolve(v, start)) else resolveDates(v, start)
                }
                is MutableList<*> -> (node as MutableList<Any?>).forEachIndexed { i, v ->
                    if (v is String) node[i] = Dates.resolve(v, start) else resolveDates(v, start)
                }
            }
        }
    }
}
