/*
 * Display callbacks NoticePresenter drives: the notice list and a loading indicator.
 */
package app.notice.inbox

import com.bradavia.dianjia.bean.Notice

interface NoticeView {
    fun showNotices(notices: List<Notice>)

    fun showLoading()
    fun hideLoading()
}
