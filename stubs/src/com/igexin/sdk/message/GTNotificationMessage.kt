// Stand-in for Getui push's notification message (com.igexin.sdk); none arrive here.
package com.igexin.sdk.message

class GTNotificationMessage
