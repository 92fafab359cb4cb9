/*
 * One stored search keyword with its search type, kept through LitePal.
 */
package com.bradavia.dianjia.bean

import org.litepal.crud.LitePalSupport

/**
 * 搜索记录
 */
class SearchHistory : LitePalSupport() {
    var keyword = ""
    var searchType = ""
}
