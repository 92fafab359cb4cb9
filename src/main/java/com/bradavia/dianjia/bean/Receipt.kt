/*
 * Serializable tax record with a selection flag, built empty or from three strings.
 */
package com.bradavia.dianjia.bean

import java.io.Serializable

class Receipt : Serializable {
    var select = false
    var id = ""
    var taxNumber = ""
    var taxpayer = ""
    var ticketType = ""
    var yhSheetNo = ""
    var yhAmt = ""

    constructor() {}
    /**
     * Taxpayer comes before taxNumber here, unlike the field order.
     */
    constructor(id: String, taxpayer: String, taxNumber: String) {
        this.id = id
        this.taxpayer = taxpayer
        this.taxNumber = taxNumber
    }
}
