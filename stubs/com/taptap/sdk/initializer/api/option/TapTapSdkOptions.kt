// Stand-in for the platform SDK's options (not served).
package com.taptap.sdk.initializer.api.option

import com.taptap.sdk.initializer.api.model.RegionType

class TapTapSdkOptions(val clientId: String, val region: RegionType = RegionType.CN)
