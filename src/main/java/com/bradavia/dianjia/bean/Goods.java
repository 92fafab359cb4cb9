/*
 * Models one goods item as the server sends it and as the cart keeps it, with texts, prices,
 * quantities, flags and promotion rules. Gson fills the fields by JSON name, and a field keeps its
 * initial value when the response lacks it. The return-entry code reads count, price, avgPrice and
 * the return fields, and walks childGoodsList for delivery lines. copy gives a shallow clone that
 * shares those lists.
 */
package com.bradavia.dianjia.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A goods item, also a cart line. Java, so that Kotlin callers can use both the field and the
 * getter/setter forms they use; Gson fills the fields by name.
 */
public class Goods implements Serializable, Cloneable {
    /**
     * Sent as itemNo in each return line.
     */
    public String itemNo = "";
    public String itemSubno = "";
    public String itemName = "";
    public String itemSize = "";
    public String unit = "";
    public String deliveryUnit = "";
    public String appNote = "";
    public String picUrl = "";
    public String imgName = "";
    public String itemClsno = "";
    public String itemBrandno = "";
    public String itemBrandname = "";
    public String specType = "";
    public String parentItemNo = "";
    public String parentNo = "";
    public String parentItemQty = "";
    public String status = "";
    public String pubStatus = "";
    public String shopStewardDisplay = "";
    public String stockType = "";
    public String fillState = "";
    public String serialNo = "";
    public String measureFlag = "";
    public String isBind = "";
    public String bind = "";
    public String isProhibit = "";
    public String giftType = "";
    public String type = "";
    public String deliveryType = "";
    public String validateStock = "";
    public String enReturnGoods = "";
    public String goodsDetailFlag = "";
    public String validDay = "";
    public String attachInfo = "";
    public String combineSta = "";
    /**
     * Sent as is in each return line; no format is checked here.
     */
    public String productionDate = "";
    public String newProductionDate = "";
    public String createDate = "";
    public String expireDate = "";
    public String startDate = "";
    public String endDate = "";
    public String validStartDate = "";
    public String validEndDate = "";
    public String sourceNo = "";
    public String sourceName = "";
    public String sourceType = "";
    public String branchNo = "";
    public String supcustNo = "";
    public String supplierName = "";
    /**
     * A return line sends sheetNo under the key voucherNo, next to voucherId.
     */
    public String sheetNo = "";
    public String batchNo = "";
    public String flowNo = "";
    public String id = "";
    public String groupNo = "";
    public String itemType = "";
    public String memo = "";
    /**
     * Sent with each return line; ReturnAddPresenter.returnTypeName turns a reason keyId into its
     * name.
     */
    public String returnType = "";
    /**
     * Sent under the key imgName in a return line, not the imgName field above.
     */
    public String returnPicName = "";
    public String photograph = "";
    public String voucherId = "";
    public String onlinePayFlag = "";
    public String promotionId = "";
    public String promotionItemNo = "";
    public String promotionNos = "";
    public String promotionSheetNo = "";
    public String currentPromotionNo = "";

    /**
     * For a return order of goods (sheetType other than "0") this price is sent under the key
     * avgPrice.
     */
    public double price = 0.0;
    public double orgiPrice = 0.0;
    public double origPrice = 0.0;
    public double validPrice = 0.0;
    public double currentPrice = 0.0;
    public double salePrice = 0.0;
    public double schemePrice = 0.0;
    /**
     * Sent for delivery lines, that is for sheetType "0".
     */
    public double avgPrice = 0.0;
    public double avgAmt = 0.0;
    public double bdPsPrice = 0.0;
    public double promotionPrice = 0.0;
    public double msPromotionPrice = 0.0;
    public double discount = 0.0;
    public double stockQty = 0.0;
    public double minSupplyQty = 0.0;
    public double maxSupplyQty = 0.0;
    public double supplySpec = 0.0;
    public double limitedQty = 0.0;
    public double msLimitedQty = 0.0;
    /**
     * The quantity in the cart or the return. A return order sends only lines above zero, as text
     * such as "1.5" or "2.0".
     */
    public double count = 0.0;
    public double realQty = 0.0;
    public double yhQty = 0.0;
    public double zsQty = 0.0;
    public double shippedQty = 0.0;
    public double itemQty = 0.0;
    public double buyQty = 0.0;
    public double orderQty = 0.0;
    public double orderAmt = 0.0;
    public double subAmt = 0.0;
    public double bonousAmt = 0.0;
    public double reachVal = 0.0;
    public double rewardPoint = 0.0;
    public double couponsQnty = 0.0;
    public double exchangeCount = 0.0;
    public double startPrice = 0.0;
    public double supcustLimit = 0.0;
    public double normalTemperature = 0.0;
    public double refrigeration = 0.0;

    public boolean change = false; // changed locally, to be uploaded
    public boolean selected = false;

    /**
     * Starts as an empty list, so flattening the children of an item that has none adds no lines
     * and meets no null on a fresh object.
     */
    public List<Goods> childGoodsList = new ArrayList<>(); // bundle members

    // promotions: sheet number and the matching rule(s) per type
    public String fsPromotionSheetNo = "";
    /**
     * The single-rule promotion kinds start as null and the list kinds as empty lists, so a reader
     * needs a null check only for the single-rule kinds.
     */
    public PromotionGoods fsPromotionGoods = null;
    public String msPromotionSheetNo = "";
    public PromotionGoods msPromotionGoods = null;
    public String sdPromotionSheetNo = "";
    public PromotionGoods sdPromotionGoods = null;
    public String zkPromotionSheetNo = "";
    public PromotionGoods zkPromotionGoods = null;
    public String szPromotionSheetNo = "";
    public List<PromotionGoods> szPromotionGoods = new ArrayList<>();
    public String aszPromotionSheetNo = "";
    public List<PromotionGoods> aszPromotionGoods = new ArrayList<>();
    public String bfPromotionSheetNo = "";
    public List<PromotionGoods> bfPromotionGoods = new ArrayList<>();
    public String abfPromotionSheetNo = "";
    public List<PromotionGoods> abfPromotionGoods = new ArrayList<>();
    public String bgPromotionSheetNo = "";
    public List<PromotionGoods> bgPromotionGoods = new ArrayList<>();
    public String mjPromotionSheetNo = "";
    public List<PromotionGoods> mjPromotionGoods = new ArrayList<>();
    public String amjPromotionSheetNo = "";
    public List<PromotionGoods> amjPromotionGoods = new ArrayList<>();
    public String mqPromotionSheetNo = "";
    public List<PromotionGoods> mqPromotionGoods = new ArrayList<>();
    public String bdPromotionSheetNo = "";

    /**
     * Getters and setters exist for some fields only; the rest are reached as public fields.
     */
    public String getItemNo() { return itemNo; }
    public String getItemSubno() { return itemSubno; }
    public String getItemName() { return itemName; }
    public String getItemSize() { return itemSize; }
    public String getUnit() { return unit; }
    public String getAppNote() { return appNote; }
    public double getPrice() { return price; }
    public double getStockQty() { return stockQty; }
    public double getRewardPoint() { return rewardPoint; }
    public String getSpecType() { return specType; }
    public String getStatus() { return status; }
    public String getPubStatus() { return pubStatus; }
    public String getShopStewardDisplay() { return shopStewardDisplay; }
    public String getSupcustNo() { return supcustNo; }
    public String getSupplierName() { return supplierName; }
    public String getPromotionNos() { return promotionNos; }
    public String getCreateDate() { return createDate; }
    public String getBatchNo() { return batchNo; }
    public String getFlowNo() { return flowNo; }
    /**
     * Returns the live list, not a copy, so changes made through it change this item.
     */
    public List<Goods> getChildGoodsList() { return childGoodsList; }

    public void setSourceNo(String sourceNo) { this.sourceNo = sourceNo; }
    public void setSourceName(String sourceName) { this.sourceName = sourceName; }
    public void setSourceType(String sourceType) { this.sourceType = sourceType; }
    public void setBranchNo(String branchNo) { this.branchNo = branchNo; }

    /**
     * The is-prefixed accessors let Kotlin read these booleans as isChange and isSelected.
     */
    public boolean isChange() { return change; }
    public void setChange(boolean change) { this.change = change; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    /** A shallow copy: lists and promotion rules are shared with this item. */
    public Goods copy() {
        try {
            // Goods implements Cloneable, so clone does not throw here, and the catch only
            // satisfies the checked exception. The copy shares childGoodsList, so changing a
            // child's count through the copy changes it in the original too.
            return (Goods) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
