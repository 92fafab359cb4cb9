/*
 * A supplier category: its code and name, both empty by default.
 */
package com.bradavia.dianjia.bean

/**
 * 供应商分类
 */
class SupplierCls {
    var supcustCls = ""
    var supcustName = ""
}
