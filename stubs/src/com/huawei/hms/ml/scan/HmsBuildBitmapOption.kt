// Stand-in for Huawei Scan Kit's code-picture options (com.huawei.hms.ml.scan): colours and the
// quiet-zone margin (in modules) of a picture made by ScanUtil.buildBitmap.
package com.huawei.hms.ml.scan

import android.graphics.Color

class HmsBuildBitmapOption private constructor(val backgroundColor: Int, val color: Int, val margin: Int) {

    class Creator {
        private var backgroundColor = Color.WHITE
        private var color = Color.BLACK
        private var margin = 1

        fun setBitmapBackgroundColor(color: Int) = apply { backgroundColor = color }

        fun setBitmapColor(color: Int) = apply { this.color = color }

        fun setBitmapMargin(margin: Int) = apply { this.margin = margin }

        fun create() = HmsBuildBitmapOption(backgroundColor, color, margin)
    }
}
