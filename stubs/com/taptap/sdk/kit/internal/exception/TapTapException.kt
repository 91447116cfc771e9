// Stand-in for the platform SDK's exceptions (not served).
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String) : Exception(message)

class TapSdkNotInitializedException(message: String) : TapTapException(message)
