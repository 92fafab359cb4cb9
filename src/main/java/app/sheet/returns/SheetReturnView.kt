/*
 * Receives the return sheets filtered by operation type, newest first.
 */
package app.sheet.returns

import com.bradavia.dianjia.bean.Sheet

interface SheetReturnView{
    fun showSheets(sheets:List<Sheet>)
}
