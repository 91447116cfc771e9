// Stand-in for the platform SDK's options (not served).
package com.taptap.sdk.initializer.api.option

class TapTapSdkOptions(val clientId: String)
