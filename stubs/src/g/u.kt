package g

import g.a0.p
import jxl.Workbook
import java.io.File
import java.io.InputStream

/** jxl's Workbook under its obfuscated names: f/g = createWorkbook, m = getWorkbook. */
class u private constructor(internal val workbook: Workbook) {
    companion object {
        @JvmStatic
        fun f(file: File): p = p(Workbook.createWorkbook(file))

        @JvmStatic
        fun m(input: InputStream): u = u(Workbook.getWorkbook(input))

        @JvmStatic
        fun g(file: File, source: u): p = p(Workbook.createWorkbook(file, source.workbook))
    }
}
