/*
 * Counts down 60 seconds in one-second ticks on a verification code button once start() is called,
 * disabling the button and showing the remaining seconds. At the end it restores the label and
 * makes the button clickable again. isChengeBackgrond controls whether the background also
 * switches between the gray and theme drawables.
 */
package app.widget

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.bradavia.dianjia.R

class VerifyCodeTimer( val  mTextView: TextView ,val isChengeBackgrond : Boolean = true) : CountDownTimer(60000, 1000) {



    @SuppressLint("SetTextI18n")
    override fun onTick(millisUntilFinished: Long) {

        mTextView.isClickable = false
        mTextView.text = (millisUntilFinished/1000).toString() + "秒"
        if (isChengeBackgrond)
            mTextView.setBackgroundResource(R.drawable.bg_gray_round_5)
        val builder = SpannableString(mTextView.text.toString())
        // Colors the first two characters red: at 45000 ms the text 45秒 has only its digits red,
        // while at 5000 ms 5秒 has both the digit and the unit red.
        builder.setSpan(ForegroundColorSpan(Color.RED), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mTextView.text = builder
    }

    override fun onFinish() {

        mTextView.text = "获取验证码"
        mTextView.isClickable = true
        if (isChengeBackgrond)
            mTextView.setBackgroundResource(R.drawable.bg_theme_round_5)
    }
}
