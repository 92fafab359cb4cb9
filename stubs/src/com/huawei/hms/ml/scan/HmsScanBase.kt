// Stand-in for Huawei Scan Kit's scan result base (com.huawei.hms.ml.scan): the decoded text and
// the code-type constants.
package com.huawei.hms.ml.scan

import android.os.Parcel
import android.os.Parcelable

abstract class HmsScanBase(val originalValue: String, val showResult: String) : Parcelable {

    companion object {
        const val ALL_SCAN_TYPE = 0
        const val QRCODE_SCAN_TYPE = 1
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(originalValue)
        dest.writeString(showResult)
    }
}
