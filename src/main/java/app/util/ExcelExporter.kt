/*
 * Writes scanned goods to an .xls sheet with the jxl library in two passes. writeTemplate rebuilds
 * the shared cell formats through initFormats and creates a workbook whose row 0 holds the column
 * headings. exportGoods then reads that file back, opens a writable copy onto the same file and
 * adds one row per item beneath the headings. The format fields are object state and are rebuilt
 * on every template write. Failures are printed rather than thrown, so exportGoods returns the
 * file even when writing failed.
 */
package app.util

import com.bradavia.dianjia.bean.ScanGoods

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import jxl.Workbook
import jxl.WorkbookSettings
import jxl.format.Alignment
import jxl.format.Border
import jxl.format.BorderLineStyle
import jxl.format.Colour
import jxl.write.Label
import jxl.write.WritableCellFormat
import jxl.write.WritableFont
import jxl.write.WritableWorkbook
import jxl.write.WriteException

object ExcelExporter {
    /**
     * Returns the object itself, for callers that reach it through an instance property.
     */
    val instance get() = this
    // 标题格式
    private var titleFormat: WritableFont? = null
    private var titleCellFormat: WritableCellFormat? = null

    // 表头格式
    private var bodyFormat: WritableFont? = null
    private var bodyCellFormat: WritableCellFormat? = null

    // 普通格式
    private var numberFormat: WritableFont? = null
    private var numberCellFormat: WritableCellFormat? = null

    /**
     * A WriteException stops setup midway, leaving the later formats at their earlier values,
     * which may still be null.
     */
    private fun initFormats() {
        try {
            // 初始化标题格式
            titleFormat = WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD)
            titleFormat?.setColour(Colour.BLACK)

            titleCellFormat = WritableCellFormat(titleFormat)
            titleCellFormat?.setAlignment(Alignment.CENTRE)
            titleCellFormat?.setBorder(Border.ALL, BorderLineStyle.THIN)
            titleCellFormat?.setBackground(Colour.GREY_25_PERCENT)

            // 初始化表头格式
            bodyFormat = WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD)
            bodyCellFormat = WritableCellFormat(bodyFormat)
            bodyCellFormat?.setAlignment(Alignment.CENTRE)
            bodyCellFormat?.setBorder(Border.ALL, BorderLineStyle.THIN)
            bodyCellFormat?.setBackground(Colour.LIGHT_TURQUOISE)

            // 初始化普通格式
            numberFormat = WritableFont(WritableFont.ARIAL, 10)
            numberCellFormat = WritableCellFormat(numberFormat)
            bodyCellFormat?.setAlignment(Alignment.CENTRE)
            numberCellFormat?.setBorder(Border.ALL, BorderLineStyle.THIN)
        } catch (e: WriteException) {
            e.printStackTrace()
        }
    }

    fun writeTemplate(file: File) {
        initFormats()

        var workbook: WritableWorkbook? = null
        try {
            workbook = Workbook.createWorkbook(file)
            val sheet = workbook.createSheet("自采商品表", 0)
            val label = Label(0, 0, file.absolutePath, titleCellFormat)
            sheet.addCell(label)

            val titles = arrayOf("商品名称", "商品条码", "采购单位", "采购数量", "参考售价")
            for (i in titles.indices) {
                sheet.addCell(Label(i, 0, titles[i], bodyCellFormat))
            }

            // 设置标题行高
            sheet.setRowView(0, 340)
            workbook.write()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // Runs even when writing failed; its own exception is printed so it does not
                // replace the first one.
                workbook?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun exportGoods(goodsList: List<ScanGoods>, fileName: String): File {
        val file = FileManager.createFile(FileManager.getExportDir(), "$fileName.xls")

        // The template must be on disk before the reread below, because the copy starts from that
        // file's headings.
        writeTemplate(file)

        var workbook: WritableWorkbook? = null
        var inputStream: InputStream? = null
        try {
            WorkbookSettings().setEncoding("UTF-8")

            inputStream = FileInputStream(file)
            val workbookIn = Workbook.getWorkbook(inputStream)
            // The readable workbook is opened from a stream first, and the writable copy then
            // targets the same file, so the headings carry over.
            workbook = Workbook.createWorkbook(file, workbookIn)

            val sheet = workbook.getSheet(0)

            // Item i goes to row i + 1 because row 0 holds the headings; the columns follow the
            // heading order.
            for (i in goodsList.indices) {
                val goodsDetail = goodsList[i]
                sheet.addCell(Label(0, i + 1, goodsDetail.itemName))
                sheet.addCell(Label(1, i + 1, goodsDetail.itemSubno))
                sheet.addCell(Label(2, i + 1, goodsDetail.unit))
                // toInt truncates the quantity, so 2.7 is written as "2".
                sheet.addCell(Label(3, i + 1, goodsDetail.realQty.toInt().toString()))
                sheet.addCell(Label(4, i + 1, goodsDetail.salePrice.toString()))
                // Column widths are set again for each item, and never when the list is empty.
                sheet.setColumnView(0, 30)
                sheet.setColumnView(1, 15)
            }
            workbook.write()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                workbook?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                inputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return file
    }
}
