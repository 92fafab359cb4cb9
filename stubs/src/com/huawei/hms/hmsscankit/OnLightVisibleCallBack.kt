// Stand-in for Huawei Scan Kit's light callback (com.huawei.hms.hmsscankit): told when the scene
// gets dark enough to offer the torch. The stand-in has no camera, so it is never called.
package com.huawei.hms.hmsscankit

interface OnLightVisibleCallBack {
    fun onVisibleChanged(visible: Boolean)
}
