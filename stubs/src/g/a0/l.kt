package g.a0

import jxl.format.Colour
import jxl.write.WritableFont

/**
 * jxl's WritableFont under its obfuscated names: p = ARIAL, r = BOLD (here the bold flag, as
 * jxl's BoldStyle type is not public), K = setColour.
 */
class l(font: FontName, size: Int, bold: Boolean = false) : WritableFont(font, size) {
    init {
        if (bold) setBoldStyle(BOLD_WEIGHT)
    }

    fun K(colour: Colour) = setColour(colour)

    companion object {
        private const val BOLD_WEIGHT = 0x2bc

        @JvmField
        val p: FontName = ARIAL

        @JvmField
        val r = true
    }
}
