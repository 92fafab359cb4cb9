/*
 * Works out a goods item's unit price under its promotions, checks and picks its active promotion
 * sheet number, and renders promotion labels, prices and tag visibility for list rows. Everything
 * depends on the sheet-number string fields on Goods and on two-letter codes found in
 * currentPromotionNo with contains checks. refreshPromotion clears a current number that no longer
 * matches the goods' promotion data, then falls back to selectDefaultPromotion, which writes the
 * choice and saves the goods. The label and price display methods then read that number. There are
 * two price paths: showPrice follows currentPromotionNo, while updatePriceViews uses resolvePrice,
 * which looks at which sheet numbers exist; both write goods.currentPrice.
 */
package app.goods.list

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Goods
import com.bradavia.dianjia.bean.PromotionGoods
import com.bradavia.dianjia.goods_utils.GoodsUtil

import app.util.CollectionUtils
import app.util.StringUtil

/**
 * 促销信息处理辅助类：标签展示、价格计算、促销切换
 */
object PromotionHelper {

    /**
     * 根据商品数量和促销优先级，计算商品的当前单价。
     * 促销优先级（从高到低）：MS秒杀 > FS首单特价 > SD特价限购 > ZK折扣 > 原价
     *
     * @param goods 目标商品
     * @return 计算出的单价
     */
    fun resolvePrice(goods: Goods): Double {
        // The price starts as the regular price and each branch below can only override it, so
        // with no sheet numbers, or with quantities over every limit, the regular price is
        // returned.
        var price = goods.price
        val stringUtil = StringUtil

        // FS, SD and ZK are tried in that order and only the first one present counts. FS and SD
        // share limitedQty and promotionPrice, and ZK applies with no quantity limit.
        if (!stringUtil.isBlank(goods.fsPromotionSheetNo)) {
            // A count at or under the limit gets the promotion price. Example: with limitedQty 5,
            // a count of 5 gets promotionPrice and a count of 6 keeps the regular price.
            if (goods.count <= goods.limitedQty) price = goods.promotionPrice
        } else if (!stringUtil.isBlank(goods.sdPromotionSheetNo)) {
            if (goods.count <= goods.limitedQty) price = goods.promotionPrice
        } else if (!stringUtil.isBlank(goods.zkPromotionSheetNo)) {
            price = goods.promotionPrice
        }

        // MS is checked after the others and overwrites their result, which is what gives it top
        // priority. Example: FS set, count 3, limitedQty 5, msLimitedQty 2. The FS step picks
        // promotionPrice, then MS is skipped because 3 > 2, so promotionPrice is returned. With
        // count 2, msPromotionPrice would be returned.
        if (!stringUtil.isBlank(goods.msPromotionSheetNo)) {
            if (goods.count <= goods.msLimitedQty) price = goods.msPromotionPrice
        }
        return price
    }

    /**
     * 验证并刷新商品当前促销。
     * 若当前促销单号已不在商品的促销数据中则清空，并重新选择默认促销。
     *
     * @param goods 目标商品
     * @return 刷新后的促销单号
     */
    fun refreshPromotion(goods: Goods): String {
        // A blank current number goes straight to default selection, which also saves the goods.
        if (StringUtil.isBlank(goods.currentPromotionNo)) {
            selectDefaultPromotion(goods)
        } else {
            val currentPromotionNo = goods.currentPromotionNo
            // The type is detected by substring in this fixed order, so a number containing
            // several codes is handled by the first matching branch. A number matching none of the
            // codes is left as it is and is not replaced.
            when {
                // For the single-object promotions (MS, FS, SD, ZK), the number is kept only if
                // the matching object exists and its sheetNo equals the number exactly. Otherwise
                // the number is cleared and change is set.
                currentPromotionNo.contains("MS") -> {
                    if (goods.msPromotionGoods != null) {
                        if (goods.msPromotionGoods?.sheetNo != goods.currentPromotionNo) {
                            goods.currentPromotionNo = ""
                            goods.change = true
                        }
                    } else {
                        goods.currentPromotionNo = ""
                        goods.change = true
                    }
                }

                currentPromotionNo.contains("FS") -> {
                    if (goods.fsPromotionGoods != null) {
                        if (goods.fsPromotionGoods?.sheetNo != goods.currentPromotionNo) {
                            goods.currentPromotionNo = ""
                            goods.change = true
                        }
                    } else {
                        goods.currentPromotionNo = ""
                        goods.change = true
                    }
                }

                currentPromotionNo.contains("SD") -> {
                    if (goods.sdPromotionGoods != null) {
                        if (goods.sdPromotionGoods?.sheetNo != goods.currentPromotionNo) {
                            goods.currentPromotionNo = ""
                            goods.change = true
                        }
                    } else {
                        goods.currentPromotionNo = ""
                        goods.change = true
                    }
                }

                currentPromotionNo.contains("ZK") -> {
                    if (goods.zkPromotionGoods != null) {
                        if (goods.zkPromotionGoods?.sheetNo != goods.currentPromotionNo) {
                            goods.currentPromotionNo = ""
                            goods.change = true
                        }
                    } else {
                        goods.currentPromotionNo = ""
                        goods.change = true
                    }
                }

                // For SZ, BF and MJ, the number may appear in either the plain list or the list
                // whose name has the extra leading a. It is cleared only when neither list
                // contains it, which includes the case where both lists are empty.
                currentPromotionNo.contains("SZ") -> {
                    var exist = false
                    for (promotionGoods in goods.szPromotionGoods) {
                        if (promotionGoods.sheetNo == goods.currentPromotionNo) exist = true
                    }
                    if (!exist) {
                        for (promotionGoods in goods.aszPromotionGoods) {
                            if (promotionGoods.sheetNo == goods.currentPromotionNo) exist = true
                        }
                    }
                    if (!exist) {
                        goods.currentPromotionNo = ""
                        goods.change = true
                    }
                }

                currentPromotionNo.contains("BF") -> {
                    var exist = false
                    for (promotionGoods in goods.bfPromotionGoods) {
                        if (promotionGoods.sheetNo == goods.currentPromotionNo) exist = true
                    }
                    if (!exist) {
                        for (promotionGoods in goods.abfPromotionGoods) {
                            if (promotionGoods.sheetNo == goods.currentPromotionNo) exist = true
                        }
                    }
                    if (!exist) {
                        goods.currentPromotionNo = ""
                        goods.change = true
                    }
                }

                // BG and MQ each search just one list, so their numbers are checked against
                // bgPromotionGoods or mqPromotionGoods only.
                currentPromotionNo.contains("BG") -> {
                    var exist = false
                    for (promotionGoods in goods.bgPromotionGoods) {
                        if (promotionGoods.sheetNo == goods.currentPromotionNo) exist = true
                    }
                    if (!exist) {
                        goods.currentPromotionNo = ""
                        goods.change = true
                    }
                }

                currentPromotionNo.contains("MJ") -> {
                    var exist = false
                    for (promotionGoods in goods.mjPromotionGoods) {
                        if (promotionGoods.sheetNo == goods.currentPromotionNo) exist = true
                    }
                    if (!exist) {
                        for (promotionGoods in goods.amjPromotionGoods) {
                            if (promotionGoods.sheetNo == goods.currentPromotionNo) exist = true
                        }
                    }
                    if (!exist) {
                        goods.currentPromotionNo = ""
                        goods.change = true
                    }
                }

                currentPromotionNo.contains("MQ") -> {
                    var exist = false
                    for (promotionGoods in goods.mqPromotionGoods) {
                        if (promotionGoods.sheetNo == goods.currentPromotionNo) exist = true
                    }
                    if (!exist) {
                        goods.currentPromotionNo = ""
                        goods.change = true
                    }
                }
            }
            // This runs only when a branch above cleared the number, so a promotion that is still
            // valid is kept and is not saved again here.
            if (StringUtil.isBlank(goods.currentPromotionNo)) {
                selectDefaultPromotion(goods)
            }
        }
        // The result can be blank when the goods had no sheet number to select.
        return goods.currentPromotionNo
    }

    /**
     * 选择默认促销（按优先级：MS > FS > SD > ZK > SZ > BF > BG > MJ > MQ > ASZ > ABF > AMJ > BD）
     */
    fun selectDefaultPromotion(goods: Goods) {
        val stringUtil = StringUtil
        // The first non-blank sheet number in this fixed order wins and overwrites any current
        // value. If every one is blank, currentPromotionNo and change are left untouched.
        if (!stringUtil.isBlank(goods.msPromotionSheetNo)) {
            goods.currentPromotionNo = goods.msPromotionSheetNo
            goods.change = true
        } else if (!stringUtil.isBlank(goods.fsPromotionSheetNo)) {
            goods.currentPromotionNo = goods.fsPromotionSheetNo
            goods.change = true
        } else if (!stringUtil.isBlank(goods.sdPromotionSheetNo)) {
            goods.currentPromotionNo = goods.sdPromotionSheetNo
            goods.change = true
        } else if (!stringUtil.isBlank(goods.zkPromotionSheetNo)) {
            goods.currentPromotionNo = goods.zkPromotionSheetNo
            goods.change = true
        } else if (!stringUtil.isBlank(goods.szPromotionSheetNo)) {
            goods.currentPromotionNo = goods.szPromotionSheetNo
            goods.change = true
        } else if (!stringUtil.isBlank(goods.bfPromotionSheetNo)) {
            goods.currentPromotionNo = goods.bfPromotionSheetNo
            goods.change = true
        } else if (!stringUtil.isBlank(goods.bgPromotionSheetNo)) {
            goods.currentPromotionNo = goods.bgPromotionSheetNo
            goods.change = true
        } else if (!stringUtil.isBlank(goods.mjPromotionSheetNo)) {
            goods.currentPromotionNo = goods.mjPromotionSheetNo
            goods.change = true
        } else if (!stringUtil.isBlank(goods.mqPromotionSheetNo)) {
            goods.currentPromotionNo = goods.mqPromotionSheetNo
            goods.change = true
        } else if (!stringUtil.isBlank(goods.aszPromotionSheetNo)) {
            goods.currentPromotionNo = goods.aszPromotionSheetNo
            goods.change = true
        } else if (!stringUtil.isBlank(goods.abfPromotionSheetNo)) {
            goods.currentPromotionNo = goods.abfPromotionSheetNo
            goods.change = true
        } else if (!stringUtil.isBlank(goods.amjPromotionSheetNo)) {
            goods.currentPromotionNo = goods.amjPromotionSheetNo
            goods.change = true
        } else if (!stringUtil.isBlank(goods.bdPromotionSheetNo)) {
            goods.currentPromotionNo = goods.bdPromotionSheetNo
            goods.change = true
        }
        // The goods are saved on every call, including when nothing was chosen.
        GoodsUtil.saveChangedGoods(goods)
    }

    /**
     * 设置促销标签文本，并在有多种促销时显示切换入口
     *
     * @param goods                          目标商品
     * @param tv_currentPromotion             显示当前促销文本的 TextView
     * @param tv_changePromotion              显示切换促销入口的 TextView，可为 null
     */
    @SuppressLint("SetTextI18n")
    fun showPromotionLabel(goods: Goods, tv_currentPromotion: TextView, tv_changePromotion: TextView? = null) {
        val stringUtil = StringUtil
        // The view is made visible first. Only the final else branch hides it, for a number with
        // none of the listed codes, a blank number included.
        tv_currentPromotion.visibility = View.VISIBLE
        // The codes are checked in the same substring order as refreshPromotion, so a number shows
        // the label of the same promotion type that refreshPromotion validated it against.
        when {
            goods.currentPromotionNo.contains("MS") -> {
                tv_currentPromotion.text = "限时秒杀"
            }

            goods.currentPromotionNo.contains("FS") -> {
                tv_currentPromotion.text = "首单特价"
            }

            goods.currentPromotionNo.contains("SD") -> {
                tv_currentPromotion.text = "特价限购"
            }

            goods.currentPromotionNo.contains("ZK") -> {
                // This expects zkPromotionGoods to be present whenever the number contains ZK.
                // refreshPromotion clears a ZK number when that object is null, so it should run
                // first. The discount is formatted by StringUtil and followed by 折.
                val promotionGoods = goods.zkPromotionGoods!!
                tv_currentPromotion.text = stringUtil.toChineseAmount(promotionGoods.discount) + "折"
            }

            goods.currentPromotionNo.contains("SZ") -> {
                // type stays empty when no entry in the combined list matches currentPromotionNo,
                // and that falls through to the whole-store label.
                var type: String? = ""
                val promotionGoodsList: MutableList<PromotionGoods> = java.util.ArrayList<PromotionGoods>()
                promotionGoodsList.addAll(goods.szPromotionGoods)
                promotionGoodsList.addAll(goods.aszPromotionGoods)
                // When both lists are empty, the text is not set at all, so the view keeps
                // whatever text it already had.
                if (!CollectionUtils.isEmptyList(promotionGoodsList)) {
                    for (promotionGoods in promotionGoodsList) {
                        if (promotionGoods.sheetNo == goods.currentPromotionNo) {
                            type = promotionGoods.filterType
                            break
                        }
                    }
                    // filterType values 1, 2 and 3 select the category, brand or goods wording,
                    // and any other value, null included, gives the whole-store wording. The BF
                    // and MJ branches follow the same pattern.
                    when (type) {
                        "1" -> tv_currentPromotion.text = "类别首赠"
                        "2" -> tv_currentPromotion.text = "品牌首赠"
                        "3" -> tv_currentPromotion.text = "商品首赠"
                        else -> tv_currentPromotion.text = "全场首赠"
                    }
                }
            }

            goods.currentPromotionNo.contains("BF") -> {
                var type: String? = ""
                val promotionGoodsList: MutableList<PromotionGoods> = java.util.ArrayList<PromotionGoods>()
                promotionGoodsList.addAll(goods.bfPromotionGoods)
                promotionGoodsList.addAll(goods.abfPromotionGoods)
                if (!CollectionUtils.isEmptyList(promotionGoodsList)) {
                    for (promotionGoods in promotionGoodsList) {
                        if (promotionGoods.sheetNo == goods.currentPromotionNo) {
                            type = promotionGoods.filterType
                            break
                        }
                    }
                    when (type) {
                        "1" -> tv_currentPromotion.text = "类别满赠"
                        "2" -> tv_currentPromotion.text = "品牌满赠"
                        "3" -> tv_currentPromotion.text = "商品满赠"
                        else -> tv_currentPromotion.text = "全场满赠"
                    }
                }
            }

            goods.currentPromotionNo.contains("BG") -> {
                if (!CollectionUtils.isEmptyList(goods.bgPromotionGoods)) {
                    // Unlike SZ, BF and MJ, this branch takes the filterType of the first entry
                    // without matching its sheetNo against the current number.
                    when (goods.bgPromotionGoods.firstOrNull()?.filterType) {
                        "1" -> tv_currentPromotion.text = "类别买赠"
                        "2" -> tv_currentPromotion.text = "品牌买赠"
                        "3" -> tv_currentPromotion.text = "商品买赠"
                        else -> tv_currentPromotion.text = "全场买赠"
                    }
                }
            }

            goods.currentPromotionNo.contains("MJ") -> {
                var type: String? = ""
                val promotionGoodsList: MutableList<PromotionGoods> = java.util.ArrayList<PromotionGoods>()
                promotionGoodsList.addAll(goods.mjPromotionGoods)
                promotionGoodsList.addAll(goods.amjPromotionGoods)
                if (!CollectionUtils.isEmptyList(promotionGoodsList)) {
                    for (promotionGoods in promotionGoodsList) {
                        if (promotionGoods.sheetNo == goods.currentPromotionNo) {
                            type = promotionGoods.filterType
                            break
                        }
                    }
                    when (type) {
                        "1" -> tv_currentPromotion.text = "类别满减"
                        "2" -> tv_currentPromotion.text = "品牌满减"
                        "3" -> tv_currentPromotion.text = "商品满减"
                        else -> tv_currentPromotion.text = "全场满减"
                    }
                }
            }

            goods.currentPromotionNo.contains("MQ") -> {
                if (!CollectionUtils.isEmptyList(goods.mqPromotionGoods)) {
                    // MQ reads the first entry the same way and shows the same 满减 labels as MJ.
                    when (goods.mqPromotionGoods.firstOrNull()?.filterType) {
                        "1" -> tv_currentPromotion.text = "类别满减"
                        "2" -> tv_currentPromotion.text = "品牌满减"
                        "3" -> tv_currentPromotion.text = "商品满减"
                        else -> tv_currentPromotion.text = "全场满减"
                    }
                }
            }

            else -> {
                tv_currentPromotion.visibility = View.GONE
            }
        }

        // Without a change view, only the label is updated.
        if (tv_changePromotion != null) {
            // The list collects the twelve sheet numbers that are not blank. BD is not among them,
            // even though selectDefaultPromotion can select it.
            val promotionSheetList: MutableList<String?> = java.util.ArrayList<String?>()
            if (!stringUtil.isBlank(goods.msPromotionSheetNo)) promotionSheetList.add(goods.msPromotionSheetNo)
            if (!stringUtil.isBlank(goods.fsPromotionSheetNo)) promotionSheetList.add(goods.fsPromotionSheetNo)
            if (!stringUtil.isBlank(goods.sdPromotionSheetNo)) promotionSheetList.add(goods.sdPromotionSheetNo)
            if (!stringUtil.isBlank(goods.zkPromotionSheetNo)) promotionSheetList.add(goods.zkPromotionSheetNo)
            if (!stringUtil.isBlank(goods.szPromotionSheetNo)) promotionSheetList.add(goods.szPromotionSheetNo)
            if (!stringUtil.isBlank(goods.aszPromotionSheetNo)) promotionSheetList.add(goods.aszPromotionSheetNo)
            if (!stringUtil.isBlank(goods.bfPromotionSheetNo)) promotionSheetList.add(goods.bfPromotionSheetNo)
            if (!stringUtil.isBlank(goods.abfPromotionSheetNo)) promotionSheetList.add(goods.abfPromotionSheetNo)
            if (!stringUtil.isBlank(goods.bgPromotionSheetNo)) promotionSheetList.add(goods.bgPromotionSheetNo)
            if (!stringUtil.isBlank(goods.mjPromotionSheetNo)) promotionSheetList.add(goods.mjPromotionSheetNo)
            if (!stringUtil.isBlank(goods.amjPromotionSheetNo)) promotionSheetList.add(goods.amjPromotionSheetNo)
            if (!stringUtil.isBlank(goods.mqPromotionSheetNo)) promotionSheetList.add(goods.mqPromotionSheetNo)

            // The switch entry appears only when there is something to switch to. Example: with MS
            // and ZK both set the size is 2, so it is shown; with MS alone the size is 1, so it is
            // hidden.
            if (promotionSheetList.size > 1) {
                tv_changePromotion.visibility = View.VISIBLE
            } else {
                tv_changePromotion.visibility = View.GONE
            }
        }
    }

    /**
     * 根据当前促销设置商品展示价格，价格有变化时显示原价
     */
    @SuppressLint("SetTextI18n")
    fun showPrice(goods: Goods, tv_price: TextView, tv_oldPrice: TextView) {
        // Unlike resolvePrice, this follows currentPromotionNo rather than which sheet numbers
        // exist, and MS has no fallback. If the number contains MS and count exceeds msLimitedQty,
        // the regular price is used even when FS or SD data is present.
        var price = goods.price
        if (goods.currentPromotionNo.contains("MS")) {
            if (goods.count <= goods.msLimitedQty) price = goods.msPromotionPrice
        } else if (goods.currentPromotionNo.contains("FS")) {
            if (goods.count <= goods.limitedQty) price = goods.promotionPrice
        } else if (goods.currentPromotionNo.contains("SD")) {
            if (goods.count <= goods.limitedQty) price = goods.promotionPrice
        } else if (goods.currentPromotionNo.contains("ZK")) {
            price = goods.promotionPrice
        }

        // The displayed price is also stored on goods, so currentPrice reflects whichever price
        // method ran last.
        goods.currentPrice = price
        // Exact Double comparison. When the prices are equal, the regular price is shown and the
        // old price is hidden.
        if (goods.currentPrice != goods.price) {
            tv_price.text = goods.currentPrice.toString()
            // The old price is the Double's string form after a yen sign. Example: a price of 12.5
            // gives ¥12.5.
            tv_oldPrice.text = "¥" + goods.price
            tv_oldPrice.visibility = View.VISIBLE
        } else {
            tv_price.text = goods.price.toString()
            tv_oldPrice.visibility = View.GONE
        }
    }

    /**
     * 在 BaseViewHolder 上绑定促销标签显隐逻辑
     */
    fun bindPromotionTags(holder: BaseViewHolder, goods: Goods) {
        val stringUtil = StringUtil

        // setGone(id, false) shows the view. tv_ms is shown only when an MS sheet number exists.
        if (!stringUtil.isBlank(goods.msPromotionSheetNo)) {
            holder.setGone(R.id.tv_ms, false)
        } else {
            holder.setGone(R.id.tv_ms, true)
        }
        // One corner tag at most, chosen in the order FS > SD > ZK. MS does not compete for this
        // slot. When none apply, tv_imgTopRight is hidden.
        if (!stringUtil.isBlank(goods.fsPromotionSheetNo)) {
            holder.setGone(R.id.tv_imgTopRight, false)
            holder.setText(R.id.tv_imgTopRight, "首单特价")
        } else if (!stringUtil.isBlank(goods.sdPromotionSheetNo)) {
            holder.setGone(R.id.tv_imgTopRight, false)
            holder.setText(R.id.tv_imgTopRight, "特价限购")
        } else if (!stringUtil.isBlank(goods.zkPromotionSheetNo)) {
            holder.setGone(R.id.tv_imgTopRight, false)
            holder.setText(R.id.tv_imgTopRight, stringUtil.toChineseAmount(goods.zkPromotionGoods!!.discount) + "折")
        } else {
            holder.setGone(R.id.tv_imgTopRight, true)
        }

        // This flag records whether any tag inside the promotion row is shown. The MS and corner
        // tags above do not count toward it.
        var hasPromotion = false

        // Each tag stands for one family and is shown when any of its sheet numbers is present: SZ
        // with ASZ, BF with ABF, and MJ, AMJ and MQ together. BD has no tag here.
        if (stringUtil.isBlank(goods.szPromotionSheetNo) && stringUtil.isBlank(goods.aszPromotionSheetNo)) {
            holder.setGone(R.id.tv_promotionSZ, true)
        } else {
            holder.setGone(R.id.tv_promotionSZ, false)
            hasPromotion = true
        }

        if (stringUtil.isBlank(goods.bfPromotionSheetNo) && stringUtil.isBlank(goods.abfPromotionSheetNo)) {
            holder.setGone(R.id.tv_promotionBF, true)
        } else {
            holder.setGone(R.id.tv_promotionBF, false)
            hasPromotion = true
        }

        if (!stringUtil.isBlank(goods.bgPromotionSheetNo)) {
            holder.setGone(R.id.tv_promotionBG, false)
            hasPromotion = true
        } else {
            holder.setGone(R.id.tv_promotionBG, true)
        }

        if (stringUtil.isBlank(goods.mjPromotionSheetNo) && stringUtil.isBlank(goods.amjPromotionSheetNo) && stringUtil.isBlank(goods.mqPromotionSheetNo)) {
            holder.setGone(R.id.tv_promotionMJMQ, true)
        } else {
            holder.setGone(R.id.tv_promotionMJMQ, false)
            hasPromotion = true
        }

        // The points tag is shown only when rewardPoint is strictly positive, so zero or a
        // negative value hides it.
        if (goods.rewardPoint > 0) {
            holder.setGone(R.id.tv_promotionJF, false)
            hasPromotion = true
        } else {
            holder.setGone(R.id.tv_promotionJF, true)
        }

        // Passing !hasPromotion hides the whole row when none of the tags inside it is shown.
        holder.setGone(R.id.ll_promotion, !hasPromotion)
    }

    /**
     * 在 d.h.a.d.a 上绑定促销标签显隐逻辑
     */
    fun bindPromotionVisibility(holder: d.h.a.d.a, goods: Goods) {
        // This repeats the view ids, conditions, order and label texts of bindPromotionTags for a
        // different holder type. holder.f is passed a view id with View.VISIBLE or View.GONE, and
        // holder.d a view id with the label text. A change to one of the two methods needs the
        // matching change in the other.
        val stringUtil = StringUtil

        if (!stringUtil.isBlank(goods.msPromotionSheetNo)) {
            holder.f(R.id.tv_ms, View.VISIBLE)
        } else {
            holder.f(R.id.tv_ms, View.GONE)
        }
        // The corner tag follows the same FS > SD > ZK order and needs zkPromotionGoods in the ZK
        // case, as in bindPromotionTags.
        if (!stringUtil.isBlank(goods.fsPromotionSheetNo)) {
            holder.f(R.id.tv_imgTopRight, View.VISIBLE)
            holder.d(R.id.tv_imgTopRight, "首单特价")
        } else if (!stringUtil.isBlank(goods.sdPromotionSheetNo)) {
            holder.f(R.id.tv_imgTopRight, View.VISIBLE)
            holder.d(R.id.tv_imgTopRight, "特价限购")
        } else if (!stringUtil.isBlank(goods.zkPromotionSheetNo)) {
            holder.f(R.id.tv_imgTopRight, View.VISIBLE)
            holder.d(R.id.tv_imgTopRight, stringUtil.toChineseAmount(goods.zkPromotionGoods!!.discount) + "折")
        } else {
            holder.f(R.id.tv_imgTopRight, View.GONE)
        }

        // As in bindPromotionTags, only the SZ, BF, BG, MJ/MQ and points tags set this flag.
        var hasPromotion = false

        if (stringUtil.isBlank(goods.szPromotionSheetNo) && stringUtil.isBlank(goods.aszPromotionSheetNo)) {
            holder.f(R.id.tv_promotionSZ, View.GONE)
        } else {
            holder.f(R.id.tv_promotionSZ, View.VISIBLE)
            hasPromotion = true
        }

        if (stringUtil.isBlank(goods.bfPromotionSheetNo) && stringUtil.isBlank(goods.abfPromotionSheetNo)) {
            holder.f(R.id.tv_promotionBF, View.GONE)
        } else {
            holder.f(R.id.tv_promotionBF, View.VISIBLE)
            hasPromotion = true
        }

        if (!stringUtil.isBlank(goods.bgPromotionSheetNo)) {
            holder.f(R.id.tv_promotionBG, View.VISIBLE)
            hasPromotion = true
        } else {
            holder.f(R.id.tv_promotionBG, View.GONE)
        }

        if (stringUtil.isBlank(goods.mjPromotionSheetNo) && stringUtil.isBlank(goods.amjPromotionSheetNo) && stringUtil.isBlank(goods.mqPromotionSheetNo)) {
            holder.f(R.id.tv_promotionMJMQ, View.GONE)
        } else {
            holder.f(R.id.tv_promotionMJMQ, View.VISIBLE)
            hasPromotion = true
        }

        if (goods.rewardPoint > 0) {
            holder.f(R.id.tv_promotionJF, View.VISIBLE)
            hasPromotion = true
        } else {
            holder.f(R.id.tv_promotionJF, View.GONE)
        }

        // The row gets View.VISIBLE only when at least one tag inside it received View.VISIBLE
        // above.
        holder.f(R.id.ll_promotion, if (hasPromotion) View.VISIBLE else View.GONE)
    }

    /**
     * 按 resolvePrice 计算当前价格并更新价格显示
     */
    @SuppressLint("SetTextI18n")
    fun updatePriceViews(goods: Goods, tv_price: TextView, tv_oldPrice: TextView) {
        // The price here comes from the existing sheet numbers through resolvePrice, not from
        // currentPromotionNo, so it can differ from showPrice. Example: currentPromotionNo is an
        // SZ sheet and a ZK sheet exists. showPrice keeps the regular price, while this method
        // uses promotionPrice.
        goods.currentPrice = resolvePrice(goods)
        // As in showPrice, when the prices are equal the regular price is shown and the old price
        // is hidden.
        if (goods.currentPrice != goods.price) {
            tv_price.text = goods.currentPrice.toString()
            tv_oldPrice.text = "¥" + goods.price
            tv_oldPrice.visibility = View.VISIBLE
        } else {
            tv_price.text = goods.price.toString()
            tv_oldPrice.visibility = View.GONE
        }
    }
}
