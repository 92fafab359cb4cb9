package com.bradavia.dianjia.service

import com.igexin.sdk.PushService

/**
 * 继承个推 SDK 的 PushService
 */
class MyPushService : PushService()
