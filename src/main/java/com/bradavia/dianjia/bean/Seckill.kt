/*
 * A flash-sale session: start and end times as text, and its goods.
 */
package com.bradavia.dianjia.bean

/**
 * 秒杀场次
 */
class Seckill {
    var startDate = ""//yyyy-MM-dd HH:mm:ss.SSS
    var endDate = ""
    var goodsList: MutableList<Goods> = ArrayList()
}
