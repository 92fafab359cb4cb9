/*
 * Collects stateless string helpers: random identifiers, Chinese numerals for digit strings and
 * amounts, and checks for blank, numeric and phone-number input. toChineseAmount builds on
 * numberToChinese, while the other helpers stand alone.
 */
package app.util

import java.security.SecureRandom
import java.util.Random
import java.util.regex.Pattern

/**
 * 字符串工具
 */
object StringUtil {
    /**
     * JvmName avoids a clash with getInstance(); both return the object itself.
     */
    @get:JvmName("instanceRef")
    val instance get() = this
    fun getInstance() = this

    /**
     * 随机生成16个字符的UID
     * @return 随机生成的UID, String类型
     */
    fun generateUid(): String {
        val sb = StringBuilder()
        val rand: Random = SecureRandom()
        // 0..15 is inclusive, giving 16 characters.
        for (k in 0..15) {
            // Each character first picks one of three classes with equal chance and then a member
            // of that class, so each digit has a 1/30 chance against 1/78 for each letter.
            when (rand.nextInt(3)) {
                0 -> {
                    //随机数字
                    sb.append(rand.nextInt(10))
                }
                // Adding 65 or 97 to 0..25 gives ASCII 'A'..'Z' or 'a'..'z'.
                1 -> {
                    //随机大写字符
                    sb.append((rand.nextInt(26) + 65).toChar())
                }
                2 -> {
                    //随机小写字符
                    sb.append((rand.nextInt(26) + 97).toChar())
                }
            }
        }
        return sb.toString()
    }

    /**
     * 金额乘10取整后的数字与分位数字分别转为中文，值为零的部分省略
     */
    fun toChineseAmount(amount: Double): String {
        var decimal1: Int
        var decimal2: Int
        var str1: String
        var str2: String
        var amountTemp = ""
        // Works in cents: 12.34 rounds to 1234, so decimal1 is 4 and decimal2 is 123, giving 一百二十三
        // followed by 四.
        decimal1 = (Math.round(amount * 100) % 10).toInt()
        decimal2 = (Math.round(amount * 100) / 10).toInt()
        // 金额乘10取整后转汉字
        str1 = numberToChinese(decimal2.toString())
        // 获取分位的汉字
        str2 = numberToChinese(decimal1.toString())
        // A zero part is dropped, so 10.00 gives 一百 and 0.00 gives an empty string.
        if ("零" != str1) {
            amountTemp += str1
        }
        if ("零" != str2) {
            amountTemp += str2
        }
        return amountTemp
    }


    /**
     * Returns the same result as isBlank.
     */
    fun isEmpty(str: String?) = isBlank(str)

    /**
     * 判断字符串是否为 null、空串，或去除首尾空白后为 "null" / "NULL"
     */
    fun isBlank(str: String?): Boolean {
        var strLen = 0
        if (str == null || str.length.also { strLen = it } == 0) {
            return true
        } else {
            var start = 0
            var end = strLen - 1
            var endFlag = false //一个标志位，false表示start还未加到正确的位置，true表示end还未减到正确的位置
            // Trims characters at or below space, first from the start and then from the end.
            while (start <= end) { //如果大于了则表示全为空
                val ch = if (!endFlag) str[start] else str[end]
                if (!endFlag) {
                    if (!(ch <= ' ' || ch == ' ')) {
                        endFlag = true
                    } else {
                        start++
                    }
                } else {
                    if (ch <= ' ' || ch == ' ') {
                        end--
                    } else {
                        break
                    }
                }
            }
            var x = str.subSequence(start, end + 1).toString()
            // Returns true only for null, empty, or text that trims to "null" or "NULL"; "  "
            // trims to empty and returns false.
            return x == "null" || x == "NULL"
        }
    }


    /**
     * 判断是纯数字
     */
    fun isDigits(str: String): Boolean {
        // The * also matches nothing, so an empty or all-space string counts as digits.
        return Pattern.compile("[0-9]*").matcher(str.trim()).matches()
    }
    /**
     * 判断是手机号码
     */
    fun isPhoneNumber(str: String): Boolean {
        // Requires exactly 11 characters after trimming, the first of them being 1.
        if (str.trim().length != 11 || !str.trim().startsWith("1")) return false
        return Pattern.compile("[0-9]*").matcher(str.trim()).matches()
    }

    /**
     * 将字符串中的空白、TAB、回车换行、单引号等特殊字符删除
     */
    fun removeWhitespace(str: String?): String {
        var strclear = ""
        if (str != null) {
            // \s already covers tab, CR and LF, so the single quote is the only extra character
            // removed.
            strclear = "\\s+|\t|\r|\n|'".toPattern().matcher(str).replaceAll("")
        }
        return strclear
    }

    /**
     * 将数字字符串转化为中文数字
     */
    fun numberToChinese(num: String): String {
        val number = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
        val unit = arrayOf("十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千")
        var tempNum = "" //转换出来的中文数字
        // Expects ASCII digits only and at most 12 of them, since unit has 11 entries; any other
        // character gives an index outside number.
        val j = num.length
        for (i in 0 until j) {
            val n = num[i].toInt() - 48 //对应数组下标
            // Skips a zero that ends the string or is followed by another zero, so "1005" becomes
            // 一千零五 with a single 零, while a lone "0" is kept as 零.
            if (n == 0 && j > 1 && (i == j - 1 || num[i + 1] == '0')) continue //末尾或连续的零不输出
            tempNum = if (i == j - 1 || n == 0) { //如果数字为最后一位或对应的值为零，则不加单位
                tempNum + number[n]
            } else {
                // Position i has place value 10^(j-1-i) and unit[0] is 十, hence the index j-2-i;
                // "10" gives 一十.
                tempNum + number[n] + unit[j - 2 - i] //否则加单位，单位是需要根据整个数字的长度和当前数字的位置来确定
            }
        }
        return tempNum
    }


    /**********************************************************************
     * 功能描述：	阿拉伯数字转中文数字
     *
     * 方法参数：
     * @param integer
     * @param isSign		是否是符号数字(大写)
     * 			   one(1)、two(2)、three(3)、four(4)
     * 			  five(5)、six(6)、seven(7)、eight(8)
     * 			     nine(9)
     * @return String		中文数字
     *********************************************************************/
    fun digitToChinese(integer: Int, isSign: Boolean =false): String{
        // isSign selects the formal characters; 0 has one form, and values outside 0..9 give an
        // empty string.
        return when(integer){
            0->  "零"
            1->if (isSign) "壹" else "一"
            2->if (isSign) "贰" else "二"
            3->if (isSign) "叁" else "三"
            4->if (isSign) "肆" else "四"
            5->if (isSign) "伍" else "五"
            6->if (isSign) "陆" else "六"
            7->if (isSign) "柒" else "七"
            8->if (isSign) "捌" else "八"
            9->if (isSign) "玖" else "九"
            else -> ""
        }
    }
}
