/*
 * Holds one notice: number, type, time, title, content and read state.
 */
package com.bradavia.dianjia.bean

/**
 * 消息通知
 */
class Notice {
    var noticeNo = ""
    var noticeType = ""
    var noticeTime = ""
    var title = ""
    var content = ""
    var state = ""//阅读状态
}
