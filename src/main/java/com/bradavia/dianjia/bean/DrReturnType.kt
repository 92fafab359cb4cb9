/*
 * A return reason: returnTypeName matches keyId and returns keyCnValue.
 */
package com.bradavia.dianjia.bean

/**
 * 退货原因
 */
class DrReturnType {
    var keyId = ""
    var keyCnValue = ""
}
