/*
 * An ActionCallback whose onTriggered does nothing, passed where a popup needs a callback but no
 * follow-up action.
 */
package com.bradavia.dianjia.mvp.goods.goods_detail

import app.popup.ActionCallback

class CancelListener: ActionCallback{
    override fun onTriggered() {
    }
}
