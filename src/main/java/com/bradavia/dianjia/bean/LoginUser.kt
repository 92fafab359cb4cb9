package com.bradavia.dianjia.bean

import org.litepal.crud.LitePalSupport

/**
 * An account that logged in on this device, kept for the account list.
 */
class LoginUser : LitePalSupport() {
    var clientNo = ""
    var userName = ""
    var userPass = ""
    var branchName = ""
}
