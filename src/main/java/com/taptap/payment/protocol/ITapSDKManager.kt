package com.taptap.payment.protocol

/**
 * What the providers need from the SDK they run in.
 */
interface ITapSDKManager {
    fun getDeviceID(): String

    fun getPackageName(): String
}
