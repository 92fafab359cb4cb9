package g.a0

import jxl.write.Label

/** Obfuscated name of jxl's Label (a text cell: column, row, text, format). */
class f_2 : Label {
    constructor(column: Int, row: Int, text: String?, format: k?) : super(column, row, text, format)
    constructor(column: Int, row: Int, text: String?) : super(column, row, text)
}
