package app.util

import com.bradavia.dianjia.bean.ScanGoods

import g.u
import g.v

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import jxl.write.WriteException

object ExcelExporter {
    val instance get() = this
    // 标题格式
    private var titleFormat: g.a0.l? = null
    private var titleCellFormat: g.a0.k? = null

    // 表头格式
    private var bodyFormat: g.a0.l? = null
    private var bodyCellFormat: g.a0.k? = null

    // 普通格式
    private var numberFormat: g.a0.l? = null
    private var numberCellFormat: g.a0.k? = null

    /**
     * The formats are rebuilt on every template write, so writeTemplate must run before any cell
     * uses them.
     */
    private fun initFormats() {
        try {
            // 初始化标题格式
            titleFormat = g.a0.l(g.a0.l.p, 14, g.a0.l.r)
            titleFormat?.K(g.y.e_2.l)

            titleCellFormat = g.a0.k(titleFormat)
            titleCellFormat?.g0(g.y.a.d)
            titleCellFormat?.k0(g.y.b.b, g.y.c_2.e)
            titleCellFormat?.j0(g.y.e_2.k)

            // 初始化表头格式
            bodyFormat = g.a0.l(g.a0.l.p, 10, g.a0.l.r)
            bodyCellFormat = g.a0.k(bodyFormat)
            bodyCellFormat?.g0(g.y.a.d)
            bodyCellFormat?.k0(g.y.b.b, g.y.c_2.e)
            bodyCellFormat?.j0(g.y.e_2.o)

            // 初始化普通格式
            numberFormat = g.a0.l(g.a0.l.p, 10)
            numberCellFormat = g.a0.k(numberFormat)
            bodyCellFormat?.g0(g.y.a.d)
            numberCellFormat?.k0(g.y.b.b, g.y.c_2.e)
        } catch (e: WriteException) {
            e.printStackTrace()
        }
    }

    fun writeTemplate(file: File) {
        initFormats()

        var workbook: g.a0.p? = null
        try {
            workbook = u.f(file)
            val sheet = workbook.g("自采商品表", 0)
            // Each cell takes column first, then row.
            val label = g.a0.f_2(0, 0, file.absolutePath, titleCellFormat)
            sheet.a(label)

            val titles = arrayOf("商品名称", "商品条码", "采购单位", "采购数量", "参考售价")
            for (i in titles.indices) {
                sheet.a(g.a0.f_2(i, 0, titles[i], bodyCellFormat))
            }

            // 设置标题行高
            sheet.c(0, 340)
            // The title row exists on disk only after this write. exportGoods depends on it.
            workbook.i()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                workbook?.f()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * This overwrites the file with the template, then reads it back and writes rows into the same
     * file. Errors are only printed, so the file is returned even if rows were not written.
     */
    fun exportGoods(goodsList: List<ScanGoods>, fileName: String): File {
        val file = FileManager.createFile(FileManager.getExportDir(), "$fileName.xls")

        writeTemplate(file)

        var workbook: g.a0.p? = null
        var inputStream: InputStream? = null
        try {
            v().A("UTF-8")

            inputStream = FileInputStream(file)
            val workbookIn = u.m(inputStream)
            workbook = u.g(file, workbookIn)

            val sheet = workbook.h(0)

            // Rows start at i + 1 because row 0 holds the titles from writeTemplate.
            for (i in goodsList.indices) {
                val goodsDetail = goodsList[i]
                sheet.a(g.a0.f_2(0, i + 1, goodsDetail.itemName))
                sheet.a(g.a0.f_2(1, i + 1, goodsDetail.itemSubno))
                sheet.a(g.a0.f_2(2, i + 1, goodsDetail.unit))
                // The quantity is truncated toward zero, so 2.9 is written as "2".
                sheet.a(g.a0.f_2(3, i + 1, goodsDetail.realQty.toInt().toString()))
                sheet.a(g.a0.f_2(4, i + 1, goodsDetail.salePrice.toString()))
                sheet.e(0, 30)
                sheet.e(1, 15)
            }
            workbook.i()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The workbook and the stream are closed in separate tries, so one failure doesn't
            // skip the other close.
            try {
                workbook?.f()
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
