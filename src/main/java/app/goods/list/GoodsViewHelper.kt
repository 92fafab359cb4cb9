/*
 * Binds the fields of one Goods to the views of a goods row: the production date row, stock
 * quantity, picture, prohibit and return markers, and a stock type label with its color. Each
 * method works alone and reads only the Goods passed in, plus global settings from
 * AppState.UserSession.commonSetting and AppEnvironment. No state is kept between calls. The
 * picture URL base is chosen from ApiUrls by the item's flags, and the picture is loaded with
 * Glide.
 */
package app.goods.list

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.api.ApiUrls
import app.config.AppEnvironment
import app.config.AppState
import app.util.StringUtil
import com.bumptech.glide.Glide
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods

object GoodsViewHelper {
    /**
     * Returns the object itself, so GoodsViewHelper.instance.x() and GoodsViewHelper.x() run the
     * same code.
     */
    val instance get() = this
    @SuppressLint("SetTextI18n")
    fun setProductionDate(goods: Goods, ll_productionDate: LinearLayout, tv_productionDate: TextView) {
        // The row is reset to VISIBLE first because every branch that keeps the row relies on it;
        // without this, a row hidden by an earlier call on the same views would stay hidden.
        ll_productionDate.visibility = View.VISIBLE
        // The flag picks the source: "1" shows productionDate, "2" shows newProductionDate and "3"
        // shows both. A blank chosen value, or any other flag value, hides the row.
        when (AppState.UserSession.commonSetting.productionDateFlag) {
            "1" -> if (StringUtil.isBlank(goods.productionDate)) {
                ll_productionDate.visibility = View.GONE
                return
            } else {
                tv_productionDate.text = goods.productionDate
                return
            }

            "2" -> if (StringUtil.isBlank(goods.newProductionDate)) {
                ll_productionDate.visibility = View.GONE
                return
            } else {
                tv_productionDate.text = goods.newProductionDate
                return
            }

            "3" -> if (StringUtil.isBlank(goods.newProductionDate) && StringUtil.isBlank(goods.productionDate)) {
                ll_productionDate.visibility = View.GONE
                return
            } else if (!StringUtil.isBlank(goods.newProductionDate) && !StringUtil.isBlank(
                    goods.productionDate
                )
            ) {
                // Both values present: for example "A" and "B" become "A 至 B".
                tv_productionDate.text = goods.productionDate + " 至 " + goods.newProductionDate
                return
            } else {
                // Exactly one value is non-blank here, and the two are joined with no separator.
                tv_productionDate.text = goods.productionDate + goods.newProductionDate
                return
            }
            else -> ll_productionDate.visibility = View.GONE
        }
    }

    fun setStockQty(goods: Goods, tv_stockQty: TextView) {
        // Stock shows only when the common setting isShowStock is "1" and the item's specType is
        // not "2"; otherwise the view is removed from the layout.
        if (AppState.UserSession.commonSetting.isShowStock == "1" && goods.specType != "2") {
            tv_stockQty.visibility = View.VISIBLE
            // Quantities above AppEnvironment.pageLimit show a fixed text instead of the number;
            // otherwise the count is shown as a whole number through toInt.
            tv_stockQty.text = if (goods.stockQty > AppEnvironment.pageLimit) "有库存" else "库存:${goods.stockQty.toInt()}"
        } else {
            tv_stockQty.visibility = View.GONE
        }
    }

    fun loadGoodsPic(context: Context, iv_pic: ImageView, goods: Goods) {
        // For a comma-separated list only the first entry is used: "a.jpg,b.jpg" gives "a.jpg".
        val picUrl = if (goods.picUrl.contains(",")) goods.picUrl.split(",").first() else goods.picUrl
        // Branches are tested in order and the first match wins, so giftType "0" overrides the
        // source and binding flags.
        val imageUrl = when {
            // This branch appends the whole picUrl, including any further comma-separated entries,
            // and adds no itemNo folder.
            goods.giftType == "0" -> "${ApiUrls.instance.wximagePicUrl}${goods.picUrl}"
            goods.sourceType == "1" -> "${ApiUrls.instance.bdSupplierItemPicUrl}${goods.itemNo}/${picUrl}"
            // Reached only when sourceType is not "1". Unbound items whose type is not "2" use the
            // item folder; all the rest fall to the bound-item base.
            goods.isBind != "1" && goods.type != "2" -> "${ApiUrls.instance.bdItemPicUrl}${goods.itemNo}/${picUrl}"
            else -> "${ApiUrls.instance.spBindItemPicUrl}${goods.itemNo}/${picUrl}"
        }
        // Glide shows loading_pic while the request runs and erro if it fails; into() replaces any
        // earlier request on the same ImageView.
        Glide.with(context).load(imageUrl).placeholder(R.mipmap.loading_pic).error(R.mipmap.erro)
            .into(iv_pic)
    }

    fun setProhibitVisibility(tv_isProhibit: TextView, goods: Goods) {
        // INVISIBLE rather than GONE keeps the marker's space, so surrounding views keep their
        // positions whether or not it shows.
        tv_isProhibit.visibility = if (goods.isProhibit == "1") View.VISIBLE else View.INVISIBLE
    }

    fun setEnReturnGoodsVisibility(tv_enReturnGoods: TextView, goods: Goods) {
        // Shown when enReturnGoods is "0". Like the prohibit marker, it keeps its space when
        // hidden.
        tv_enReturnGoods.visibility =
            if (goods.enReturnGoods == "0") View.VISIBLE else View.INVISIBLE
    }

    fun setStockType(context: Context, tv_stockType: TextView, goods: Goods) {
        // When isNotDevEnv is false, the label is hidden and no text or color is set.
        if (!AppEnvironment.isNotDevEnv) {
            tv_stockType.visibility = View.GONE
            return
        }
        // Pilot environments use two labels: stockType "0" gets one in the normal color, and every
        // other value gets the other in the coldStorage color.
        if (AppEnvironment.isPilotEnv) {
            if (goods.stockType == "0") {
                tv_stockType.text = "统配"
                tv_stockType.setTextColor(ContextCompat.getColor(context, R.color.normal))
            } else {
                tv_stockType.text = "中转"
                tv_stockType.setTextColor(ContextCompat.getColor(context, R.color.coldStorage))
            }
        } else {
            // Other environments map "1", "2" and "3" to their own label and color and return
            // early. Any other value falls through to the default below.
            when (goods.stockType) {
                "1" -> {
                    tv_stockType.text = "冷藏"
                    tv_stockType.setTextColor(ContextCompat.getColor(context, R.color.coldStorage))
                    return
                }

                "2" -> {
                    tv_stockType.text = "冷冻"
                    tv_stockType.setTextColor(ContextCompat.getColor(context, R.color.freezing))
                    return
                }

                "3" -> {
                    tv_stockType.text = "生鲜"
                    tv_stockType.setTextColor(ContextCompat.getColor(context, R.color.fresh))
                    return
                }
            }
            // Default for unmatched stockType values; the returns above keep it from overwriting a
            // matched label.
            tv_stockType.text = "常温"
            tv_stockType.setTextColor(ContextCompat.getColor(context, R.color.normal))
        }
    }
}
