package g.a0

import jxl.format.Alignment
import jxl.format.Border
import jxl.format.BorderLineStyle
import jxl.format.Colour
import jxl.write.WritableCellFormat

/** jxl's WritableCellFormat under its obfuscated names: g0 = setAlignment, k0 = setBorder, j0 = setBackground. */
class k(font: l?) : WritableCellFormat(font) {
    fun g0(alignment: Alignment) = setAlignment(alignment)

    fun k0(border: Border, style: BorderLineStyle) = setBorder(border, style)

    fun j0(colour: Colour) = setBackground(colour)
}
