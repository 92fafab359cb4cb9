package com.bradavia.dianjia.bean

/**
 * 待上传的图片 (uploadState: 0 empty slot, 4 local, 5 uploaded)
 */
class UploadImage(var localUrl: String = "", var netUrl: String = "", var uploadState: Int = 0)
