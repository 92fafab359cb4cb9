/*
 * Callbacks that NoticePresenter makes after its home-screen requests.
 */
package app.home.notice

import com.bradavia.dianjia.bean.Notice

interface NoticeView {
    fun showNotices(notices: List<Notice>)
    fun onItemsUpdated()
}
