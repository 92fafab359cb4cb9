// Stand-in for Getui push's pass-through message (com.igexin.sdk): the bytes the sender pushed.
package com.igexin.sdk.message

class GTTransmitMessage(val payload: ByteArray)
