/*
 * Orders notices by noticeTime from latest to earliest by swapping the arguments passed to
 * compareValues.
 */
package app.notice.inbox

import com.bradavia.dianjia.bean.Notice

/**
 * 按时间排序
 */
class NoticeTimeComparator : Comparator<Notice> {
    override fun compare(o1: Notice, o2: Notice): Int {
        return compareValues(o2.noticeTime, o1.noticeTime)
    }
}
