package com.bradavia.dianjia.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One gift choice of a buy-and-get (SZ/BF) promotion at settlement. Java, so that Kotlin callers
 * can use both the field and the getter forms they use.
 */
public class SettlementSZBF {
    public String promotionSheetNo = "";
    public String promotionType = "";
    public String message = ""; // promotion name
    public String memo = ""; // rule name
    public String groupNo = "";
    public double reachVal = 0.0; // threshold
    public boolean isChoose = false;
    public List<Goods> giftList = new ArrayList<>();

    public List<Goods> getGiftList() { return giftList; }
}
