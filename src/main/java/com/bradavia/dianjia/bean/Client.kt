/*
 * Plain holder pairing a numeric client id with a name and a URL, all three mutable.
 */
package com.bradavia.dianjia.bean

class Client(var clientNo:Int,var clientName:String,var clientUrl:String)
