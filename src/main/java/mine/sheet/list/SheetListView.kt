/*
 * Receives each filtered sheet list from SheetListPresenter.filterSheets.
 */
package mine.sheet.list

import com.bradavia.dianjia.bean.Sheet

interface SheetListView  {
    fun showSheets(sheets: MutableList<Sheet>)
}
