/*
 * Does decimal rounding and arithmetic on doubles through BigDecimal, so results follow decimal
 * rather than binary values. Rounding is half up, done by dividing by 1 at the wanted scale. The
 * short-named helpers at the end forward to these methods, mostly with a scale of 2.
 */
package app.util

import app.util.StringUtil as StringUtils

import java.math.BigDecimal

object NumberUtils {
    val instance get() = this
    fun toScaledDouble(value: Double, scale: Int = 2): Double {
        // valueOf goes through the double's shortest text, so 2.675 rounds to 2.68; a scale of 0
        // or less returns the value unrounded.
        val mBig = BigDecimal.valueOf(value)
        val sBig = BigDecimal(1)
        if (scale <= 0) return value
        return mBig.divide(sBig, scale, BigDecimal.ROUND_HALF_UP).toDouble()
    }

    fun parseScaledDouble(dou: String, scale: Int = 2): Double {
        // Blank text counts as 0; any other non-numeric text makes the BigDecimal constructor
        // throw NumberFormatException.
        val mBig = if (StringUtils.isBlank(dou)) BigDecimal("0.0") else BigDecimal(dou)
        val sBig = BigDecimal(1)
        if (scale <= 0) return mBig.toDouble()
        return mBig.divide(sBig, scale, BigDecimal.ROUND_HALF_UP).toDouble()
    }

    fun formatDouble(value: Double, scale: Int = 2): String {
        val mBig = BigDecimal.valueOf(value)
        val sBig = BigDecimal(1)
        // The text keeps the trailing zeros of the scale; with a scale of 0 or less it is plain
        // Double text such as "3.0".
        return if (scale <= 0) value.toString() else mBig.divide(sBig, scale, BigDecimal.ROUND_HALF_UP).toString()
    }

    fun formatScaled(dou: String, scale: Int = 2): String {
        val mBig = if (StringUtils.isBlank(dou)) BigDecimal("0.0") else BigDecimal(dou)
        val sBig = BigDecimal(1)
        return if (scale <= 0) mBig.toString() else mBig.divide(sBig, scale, BigDecimal.ROUND_HALF_UP).toString()
    }

    fun parseIntOrZero(dou: String): Int {
        // Decimal text such as "1.5" makes toInt throw NumberFormatException.
        return if (StringUtils.isBlank(dou)) 0 else dou.toInt()
    }

    fun toIntString(value: Double): String {
        // Truncates toward zero: -2.7 gives "-2".
        return value.toInt().toString()
    }

    fun multiplyDoubles(m: Double, s: Double): Double {
        val mBig = BigDecimal.valueOf(m)
        val sBig = BigDecimal.valueOf(s)
        // Multiplying the decimal forms gives 0.1 × 0.2 = 0.02, not the binary
        // 0.020000000000000004.
        return mBig.multiply(sBig).toDouble()
    }

    fun multiplyScaled(m: Double, s: Double, scale: Int): Double {
        val mBig = BigDecimal.valueOf(m)
        val sBig = BigDecimal.valueOf(s)
        val d = BigDecimal(1)
        // The exact product is rounded half up once, at the given scale.
        return mBig.multiply(sBig).divide(d, scale, BigDecimal.ROUND_HALF_UP).toDouble()
    }

    fun subtractDoubles(m: Double, s: Double): Double {
        val mBig = BigDecimal.valueOf(m)
        val sBig = BigDecimal.valueOf(s)
        return mBig.subtract(sBig).toDouble()
    }

    /** An amount as text with two decimals, rounded half up: 12.5 gives "12.50". */
    fun formatAmount(value: Double) = formatDouble(value)
    fun formatMoney(value: Double) = formatDouble(value)
    fun formatPrice(value: Double) = formatDouble(value)
    fun formatDisplay(value: Double) = formatDouble(value)

    /** An amount rounded half up to two decimals. */
    fun roundAmount(value: Double) = toScaledDouble(value)
    fun roundScaled(value: Double) = toScaledDouble(value)

    /** An amount given as text, to two decimals; blank text is 0. */
    fun parseAmount(text: String) = parseScaledDouble(text)
    fun formatMoneyStr(text: String) = parseScaledDouble(text)
    fun scaleDouble(text: String) = parseScaledDouble(text)

    /** A number given as text, unrounded; blank text is 0. */
    fun parseDouble(text: String) = parseScaledDouble(text, 0)

    /** A quantity as text without trailing zeros: 3.0 gives "3", 1.50 gives "1.5". */
    fun formatQty(qty: Double): String = BigDecimal.valueOf(qty).stripTrailingZeros().toPlainString()

    fun multiply(m: Double, s: Double) = multiplyDoubles(m, s)
}
