/*
 * Orders Seckill items by startDate ascending through compareValues, which puts null dates first.
 */
package com.bradavia.dianjia.mvp.home.seckill

import com.bradavia.dianjia.bean.Seckill

class StartDateComparator<T> : Comparator<T>{
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as Seckill).startDate,(o2 as Seckill).startDate)
    }
}
