/*
 * Receives sheets narrowed by a sheet-number keyword for display.
 */
package app.sheet.search

import com.bradavia.dianjia.bean.Sheet

interface SheetListView{
    fun showSheets(sheets:List<Sheet>)
}
