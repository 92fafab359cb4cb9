/*
 * Pins the rounding, spelling and date-splitting rules of NumberUtils, StringUtil and DateUtils
 * with exact expected values.
 */
package app.util

import org.junit.Assert.assertEquals
import org.junit.Test

/** The amount and date rules that the order, bill and flash-sale screens show. */
class FormatRulesTest {

    @Test
    fun amountsHaveTwoDecimalsRoundedHalfUp() {
        assertEquals("12.50", NumberUtils.formatAmount(12.5))
        // The double for 2.675 lies just below 2.675, yet the result must be 2.68.
        assertEquals("2.68", NumberUtils.formatMoney(2.675))
        // 100 / 0.994 - 100 is about 0.6036, which at two decimals is 0.60; the delta of 0 demands
        // exactly 0.6.
        assertEquals(0.6, NumberUtils.roundScaled(100 / 0.994 - 100), 0.0)
        assertEquals(12.35, NumberUtils.parseAmount("12.345"), 0.0)
        assertEquals(0.0, NumberUtils.parseAmount(""), 0.0)
        // Quantities drop trailing zeros: 3.0 gives "3" and 1.50 gives "1.5".
        assertEquals("3", NumberUtils.formatQty(3.0))
        assertEquals("1.5", NumberUtils.formatQty(1.50))
    }

    @Test
    fun discountsSpellTheirDigits() {
        assertEquals("五八", StringUtil.toChineseAmount(0.58))
        assertEquals("九", StringUtil.toChineseAmount(0.9))
    }

    @Test
    fun datesSplitAndDurationsSpellOut() {
        assertEquals("2006-10-19", DateUtils.extractDatePart("2006-10-19 10:08:12.000"))
        assertEquals("10:08:12", DateUtils.extractTimePart("2006-10-19 10:08:12.000"))
        // A string without a time part gives an empty date part.
        assertEquals("", DateUtils.extractDatePart("2006-10-19"))
        // 90061000 ms is 90061 s: 86400 s make one day, and 3661 s make one hour, one minute and
        // one second.
        assertEquals("1天1小时1分1秒", DateUtils.formatDuration(90061000))
        // Empty or unparsable text gives 0 rather than an exception.
        assertEquals(0L, DateUtils.parseMillis("", DateUtils.millisPattern))
        assertEquals(0L, DateUtils.parseMillis("not a date", DateUtils.millisPattern))
    }
}
