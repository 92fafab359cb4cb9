/*
 * Collects barcode results that several scanner types send as broadcasts and turns them into one
 * callback. Construction builds an IntentFilter for six result actions. It also sends two
 * broadcasts straight away: one that sets a scan mode and one that switches the scanner service
 * on. register and unregister attach and detach the receiver on the application context. For each
 * intent it receives, the receiver matches the action, reads that action's own string extra, trims
 * it and passes it to onResult2. No results arrive until register has been called.
 */
package com.bradavia.dianjia.utils.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.bradavia.dianjia.MyApplication

class MyScanner(private val listener: ScanListener?) {

    private val broadcastAction = "com.android.server.scannerservice.broadcast"
    private val scanResultAction = "android.intent.action.SCANRESULT"
    private val barcodeAction = "com.barcode.sendBroadcast"
    private val decodeDataAction = "android.intent.ACTION_DECODE_DATA"
    private val nlscanAction = "nlscan.action.SCANNER_RESULT"
    private val scanConfigAction = "ACTION_BAR_SCANCFG"
    private val scannerOnOffAction = "com.android.server.scannerservice.onoff"
    private val honeywellAction = "com.honeywell.tools.action.scan_result"

    /**
     * Each action carries its code under a different extra key. A missing extra (null) is dropped
     * silently, and actions that match no branch are ignored.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (broadcastAction == intent.action) {
                var result = intent.getStringExtra("scannerdata")
                if (result != null) {
                    // The predicate it <= ' ' strips every leading and trailing character at or
                    // below a space, control characters included, so "123\r\n" becomes "123".
                    listener?.onResult2(result.trim { it <= ' ' })
                }
            } else if (scanResultAction == intent.action) {
                var result = intent.getStringExtra("value")
                if (result != null) {
                    listener?.onResult2(result.trim { it <= ' ' })
                }
            } else if (barcodeAction == intent.action) {
                var result = intent.getStringExtra("BARCODE")
                if (result != null) {
                    listener?.onResult2(result.trim { it <= ' ' })
                }
            } else if (decodeDataAction == intent.action) {
                var result = intent.getStringExtra("barcode_string")
                if (result != null) {
                    listener?.onResult2(result.trim { it <= ' ' })
                }
            } else if (nlscanAction == intent.action) {
                var result = intent.getStringExtra("SCAN_BARCODE1")
                if (result != null) {
                    listener?.onResult2(result.trim { it <= ' ' })
                }
            } else if (honeywellAction == intent.action) {
                var result = intent.getStringExtra("decode_rslt")
                if (result != null) {
                    listener?.onResult2(result.trim { it <= ' ' })
                }
            }
        }
    }

    /**
     * This is nullable, but init always sets it, so it is never null by the time register runs.
     */
    private var filter: IntentFilter? = null

    init {

        filter = IntentFilter()
        filter!!.addAction(barcodeAction)
        filter!!.addAction(broadcastAction)
        filter!!.addAction(scanResultAction)
        // These literals equal nlscanAction and decodeDataAction.
        filter!!.addAction("nlscan.action.SCANNER_RESULT")
        filter!!.addAction("android.intent.ACTION_DECODE_DATA")
        filter!!.addAction(honeywellAction)
        // The config broadcast goes out at construction, before register, with EXTRA_SCAN_MODE set
        // to 3.
        val BARCODE_CFG_MODE_INTENT = Intent("ACTION_BAR_SCANCFG")
        BARCODE_CFG_MODE_INTENT.putExtra("EXTRA_SCAN_MODE", 3)
        MyApplication.instance.sendBroadcast(BARCODE_CFG_MODE_INTENT)
        //开启扫描
        val mIntent = Intent("com.android.server.scannerservice.onoff")
        // The extra scanneronoff=1 is sent on every construction, so each new MyScanner sends it
        // again.
        mIntent.putExtra("scanneronoff", 1)
        MyApplication.instance.sendBroadcast(mIntent)
    }

    fun unregister() {
        try {
            // Unregistering a receiver that is not registered throws. The exception is caught and
            // printed, so a double unregister does not crash.
            MyApplication.instance.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun register() {
        // The receiver is tied to the application context, so results keep arriving regardless of
        // any activity's lifecycle until unregister is called.
        MyApplication.instance.registerReceiver(receiver, filter)
    }

    interface ScanListener {
        /**
         * Gets the trimmed code, which is never null but can be empty if the extra held only
         * whitespace.
         */
        fun onResult2(s: String)
    }
}
