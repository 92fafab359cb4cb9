package g.a0

import jxl.write.WritableSheet
import jxl.write.WritableWorkbook

/**
 * jxl's WritableWorkbook under its obfuscated names: g = createSheet, h = getSheet, i = write,
 * f = close; its sheets (Sheet) a = addCell, c = setRowView, e = setColumnView.
 */
class p(private val workbook: WritableWorkbook) {
    class Sheet(private val sheet: WritableSheet) {
        fun a(cell: f_2) = sheet.addCell(cell)

        fun c(row: Int, height: Int) = sheet.setRowView(row, height)

        fun e(column: Int, width: Int) = sheet.setColumnView(column, width)
    }

    fun g(name: String, index: Int) = Sheet(workbook.createSheet(name, index))

    fun h(index: Int) = Sheet(workbook.getSheet(index))

    fun i() = workbook.write()

    fun f() = workbook.close()
}
