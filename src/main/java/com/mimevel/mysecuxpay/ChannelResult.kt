/*
 * Carries one platform call's outcome as result text or error message.
 */
package com.mimevel.mysecuxpay

class ChannelResult {
    var result : String = ""
    var errorMsg : String = ""
}
