// Stand-in for Huawei Scan Kit's analyzer options (com.huawei.hms.ml.scan): the code types and
// photo mode asked for. The stand-in reads every type it is shown.
package com.huawei.hms.ml.scan

class HmsScanAnalyzerOptions private constructor(val scanTypes: Int, val photoMode: Boolean) {

    class Creator {
        private var scanTypes = HmsScanBase.ALL_SCAN_TYPE
        private var photoMode = false

        fun setHmsScanTypes(type: Int, vararg moreTypes: Int) = apply { scanTypes = moreTypes.fold(type) { all, t -> all or t } }

        fun setPhotoMode(photoMode: Boolean) = apply { this.photoMode = photoMode }

        fun create() = HmsScanAnalyzerOptions(scanTypes, photoMode)
    }
}
