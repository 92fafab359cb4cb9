/*
 * A display task. Because it is Serializable, it can be passed whole in an Intent extra or a
 * Bundle.
 */
package com.bradavia.dianjia.bean

import java.io.Serializable

/**
 * 陈列任务
 */
class Exhibit : Serializable {
    var exhibitNo = ""
    var exhibitName = ""
    var exhibitMoney = ""//陈列费
    var salesmanNo = ""
    var startDate = ""
    var endDate = ""
    var approveFlag = ""//0:已拍照
    var picUrls = ""//模板图片，逗号分隔
    var flowPicUrls = ""//已上传图片，逗号分隔
}
