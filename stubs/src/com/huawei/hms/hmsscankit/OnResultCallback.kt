// Stand-in for Huawei Scan Kit's result callback (com.huawei.hms.hmsscankit): the codes one
// camera frame showed (see RemoteView).
package com.huawei.hms.hmsscankit

import com.huawei.hms.ml.scan.HmsScan

fun interface OnResultCallback {
    fun onResult(result: Array<HmsScan>?)
}
