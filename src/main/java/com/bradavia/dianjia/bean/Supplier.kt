/*
 * A supplier as listed, with its number, name, picture, minimum delivery sum and sort value;
 * Serializable, so it can be put in an Intent extra.
 */
package com.bradavia.dianjia.bean

import java.io.Serializable

/**
 * 供应商
 */
class Supplier : Serializable {
    var supplierNo = ""
    var supcustName = ""
    var picUrl = ""
    var minDeliveryMomey = 0.0//起送价
    var itemClsName = ""
    var customDescription = ""
    var attachInfo = ""
    var managementType = ""
    var validateStock = ""
    var sortNum = 0.0//排序
}
