package com.taptap.payment.protocol

/**
 * What the providers need from the SDK they run in.
 */
interface ITapSDKManager {
    fun geDeviceID(): String

    fun getPackageName(): String
}
