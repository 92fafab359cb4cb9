/*
 * Brand entry with a selection flag, created either empty and unselected or with all three values
 * given.
 */
package com.bradavia.dianjia.bean

/**
 * 品牌信息
 */
class Brand {
    var brandNo=""//　品牌编码
    var brandName=""//　品牌名称
    var isChecked=false

    constructor(){
        brandNo=""
        brandName=""
    }
    constructor(brandNo:String,brandName:String,checked:Boolean){
        this.brandName=brandName
        this.brandNo=brandNo
        this.isChecked=checked
    }

}
