// Stand-in for Huawei Scan Kit's scan result (com.huawei.hms.ml.scan): one code seen by the
// camera or found in a picture (see com.huawei.hms.hmsscankit.ScanUtil).
package com.huawei.hms.ml.scan

import android.os.Parcel
import android.os.Parcelable

class HmsScan(originalValue: String, showResult: String = originalValue) : HmsScanBase(originalValue, showResult) {

    companion object {
        const val ALL_SCAN_TYPE = HmsScanBase.ALL_SCAN_TYPE

        @JvmField
        val CREATOR = object : Parcelable.Creator<HmsScan> {
            override fun createFromParcel(source: Parcel) = HmsScan(source.readString()!!, source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<HmsScan>(size)
        }
    }
}
