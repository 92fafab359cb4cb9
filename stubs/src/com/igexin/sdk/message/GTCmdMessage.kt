// Stand-in for Getui push's command-result message (com.igexin.sdk); none arrive here.
package com.igexin.sdk.message

class GTCmdMessage
