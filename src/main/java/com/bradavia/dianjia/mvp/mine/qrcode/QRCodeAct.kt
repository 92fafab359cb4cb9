/*
 * Demonstrates AES encryption and decryption of a text, and shows the ciphertext as a QR code. The
 * edit field starts with a sample product JSON. The encrypt button passes the field's text to
 * AesUtils.encrypt, shows the result and renders that displayed text as a QR code. The decrypt
 * button reads the ciphertext from that same display rather than from the edit field, so it
 * expects encrypt to have run first.
 */
package com.bradavia.dianjia.mvp.mine.qrcode

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.util.AesUtils
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScanBase
import com.bradavia.dianjia.R
import com.bradavia.dianjia.mvp.basemvp.BaseActivity

@SuppressLint("NonConstantResourceId")
class QRCodeAct : BaseActivity() {

    override fun getLayoutId(): Int=R.layout.act_mine_qrcode
    @SuppressLint("UseKtx", "SetTextI18n")
    override fun initData(bundle: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text="加解密"
        initListeners()

        findViewById<EditText>(R.id.et_content).setText("{\"goodsName\"=\"商品名称随便写几个字，不能超过20个字符\",\"barcode\"=\"6952158963204\", \"unit\"=\"箱\",\"salePrice\"=2.5,\"price\"=1.5}")

    }



    fun initListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.bt_jiami).setOnClickListener {
            findViewById<TextView>(R.id.tv_jiami).text = AesUtils.encrypt(findViewById<EditText>(R.id.et_content).text.toString())

            // White background, dark gray modules and a margin of 3 for the generated QR bitmap.
            var options: HmsBuildBitmapOption =HmsBuildBitmapOption.Creator()
                .setBitmapBackgroundColor(Color.WHITE)
                .setBitmapColor(Color.DKGRAY)
                .setBitmapMargin(3)
                .create()

            // Encodes the text as shown in tv_jiami, so the QR code always matches the displayed
            // ciphertext; the bitmap is 400 by 400.
            val bitmap= ScanUtil.buildBitmap(findViewById<TextView>(R.id.tv_jiami).text.toString(),
                HmsScanBase.QRCODE_SCAN_TYPE, 400,400, options)


            findViewById<ImageView>(R.id.iv_jiami).setImageBitmap(bitmap)


        }

        findViewById<Button>(R.id.bt_jiemi).setOnClickListener {
            // Decrypts the last ciphertext shown, not the edit field, so edits made after
            // encrypting have no effect until encrypt is pressed again.
            findViewById<TextView>(R.id.tv_jiemi).text = AesUtils.decrypt(findViewById<TextView>(R.id.tv_jiami).text.toString())
        }
    }
}
