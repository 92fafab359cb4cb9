// Stand-in for Huawei Scan Kit's camera view (com.huawei.hms.hmsscankit): the real one shows the
// camera preview and decodes codes continuously. This one is a black panel with no camera: while
// it is resumed and scanning is not paused, it reports the codes queued in ScanUtil.codes, one
// per frame, to the result callback on the main thread, as the camera would on seeing them.
// The torch is a flag only.
package com.huawei.hms.hmsscankit

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.huawei.hms.ml.scan.HmsScan

class RemoteView private constructor(context: Context) : FrameLayout(context) {

    class Builder {
        private var activity: Activity? = null

        fun setContext(activity: Activity) = apply { this.activity = activity }

        fun setFormat(format: Int, vararg formats: Int) = this

        fun build() = RemoteView(activity!!)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var resultCallback: OnResultCallback? = null
    private var lightCallback: OnLightVisibleCallBack? = null
    private var resumed = false
    private var scanPaused = false
    private var lightOn = false

    /** One camera frame: the next queued code, while scanning and the screen is not closing. */
    private val frame: Runnable = Runnable {
        if (!resumed || scanPaused || (context as Activity).isFinishing) return@Runnable
        val code = ScanUtil.codes.pollFirst() ?: return@Runnable
        resultCallback?.onResult(arrayOf(HmsScan(code)))
        scanNextFrame()
    }

    init {
        setBackgroundColor(Color.BLACK)
    }

    private fun scanNextFrame() {
        mainHandler.removeCallbacks(frame)
        mainHandler.post(frame)
    }

    fun setOnResultCallback(callback: OnResultCallback) {
        resultCallback = callback
    }

    fun setOnLightVisibleCallback(callback: OnLightVisibleCallBack) {
        lightCallback = callback
    }

    fun onCreate(savedInstanceState: Bundle?) {}

    fun onStart() {}

    fun onResume() {
        resumed = true
        scanNextFrame()
    }

    fun onPause() {
        resumed = false
    }

    fun onStop() {}

    fun onDestroy() {
        mainHandler.removeCallbacks(frame)
        resultCallback = null
    }

    fun getLightStatus(): Boolean = lightOn

    fun switchLight(): Boolean {
        lightOn = !lightOn
        return lightOn
    }

    fun pauseContinuouslyScan() {
        scanPaused = true
    }

    fun resumeContinuouslyScan() {
        scanPaused = false
        scanNextFrame()
    }
}
