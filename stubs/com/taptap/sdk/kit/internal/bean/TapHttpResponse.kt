// Stand-in for the platform SDK's HTTP envelope (not served): {"success": .., "data": {..}}; on
// failure data holds a TapHttpResponseError.
package com.taptap.sdk.kit.internal.bean

import kotlinx.serialization.Serializable

class TapHttpResponse<T>(val success: Boolean?, val data: T?)

@Serializable
data class TapHttpResponseError(
    val error: String? = null,
    val code: Int? = null,
    val msg: String? = null,
)
