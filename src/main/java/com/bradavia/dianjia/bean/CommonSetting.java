/*
 * Holds the server's shop settings as one LitePal row. AppState reads it back by taking the first
 * stored row, or a fresh instance when there is none. LitePal maps each field to a column of the
 * table, so the fields here define what is stored. Every text field starts as an empty string and
 * each rate as 0.0, so no field of a fresh instance is null.
 */
package com.bradavia.dianjia.bean;

import org.litepal.crud.LitePalSupport;

/**
 * The server's settings (getCommonSetting), kept in the local database. Flags are "1" for on.
 * Java, so that Kotlin callers can use both the field and the getter forms they use.
 */
public class CommonSetting extends LitePalSupport {
    public String picUrl = "";
    public String themeColor = "";
    public String autoUpdate = "";
    /**
     * Read as a number by RechargePresenter and compared with AppEnvironment.versionNumber: a
     * version of 9.1 or above makes the balance the account amount.
     */
    public String erpVersion = "";
    public String rechargeName = "";
    public String branchSaleFlag = "";
    public String qqExtend = "";
    public String isInvoice = "";
    public String isStock = "";
    public String isShowStock = "";
    public String productionDateFlag = "";
    public String wlStatus = "";
    public String normal = "";
    public String refrigeration = "";
    public String orderStartTime = "";
    public String orderEndTime = "";
    public String transportFeeChoice = "";
    public String transportFeeType = "";
    /**
     * Six fixed slots of hot search words rather than a list, so each one is stored as its own
     * column.
     */
    public String searchHotWord1 = "";
    public String searchHotWord2 = "";
    public String searchHotWord3 = "";
    public String searchHotWord4 = "";
    public String searchHotWord5 = "";
    public String searchHotWord6 = "";
    public String yhApproveFlag = "";
    public String yhOrderCancelFlag = "";
    public String zcOrderCancelFlag = "";
    public String defaultPayWay = "";
    public String czPay = "";
    public String codPay = "";
    public String fastPay = "";
    public String tlPay = "";
    public String wxPay = "";
    public String zfbPay = "";
    public String wxPayWay = "";
    public String zfbPayWay = "";
    public String wxPayRateOpen = "";
    public String zfbPayRateOpen = "";
    public String zcOnlineSetting = "";
    public String autoCoupons = "";
    public String codPayMjFlag = "";
    public String codPayMzFlag = "";
    public String wxAppId = "";
    public String wxMiniOrginId = "";
    public String wxMiniPayUrl = "";
    public String zfbMiniAppid = "";
    public String zfbMiniPayUrl = "";
    public double wxPayRate = 0.0; // fee in percent
    public double zfbPayRate = 0.0;

    /**
     * These getters return the stored text as is, with no fallback; other fields are read
     * directly.
     */
    public String getNormal() { return normal; } // minimum order sums
    public String getRefrigeration() { return refrigeration; }
    public String getWxAppId() { return wxAppId; }
    public String getWxMiniOrginId() { return wxMiniOrginId; }
    public String getWxMiniPayUrl() { return wxMiniPayUrl; }
    public String getZfbMiniAppid() { return zfbMiniAppid; }
    public String getZfbMiniPayUrl() { return zfbMiniPayUrl; }
}
