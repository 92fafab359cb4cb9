package com.bradavia.dianjia.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The cart lines of one source (own warehouse or a supplier). Java, so that Kotlin callers can
 * use both the field and the getter forms they use.
 */
public class GoodsGroup {
    public String sourceNo = "";
    public String sourceName = "";
    public String goodsType = ""; // "0" supplier, "1" refrigerated, "2" normal
    public double startMoney = 0.0; // minimum order sum
    public List<Goods> goodsList = new ArrayList<>();

    public String getSourceNo() { return sourceNo; }
    public String getSourceName() { return sourceName; }
    public String getGoodsType() { return goodsType; }
}
