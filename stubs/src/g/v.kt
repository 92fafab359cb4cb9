package g

import jxl.WorkbookSettings

/** jxl's WorkbookSettings under its obfuscated name: A = setEncoding. */
class v {
    private val settings = WorkbookSettings()

    fun A(encoding: String) = settings.setEncoding(encoding)
}
