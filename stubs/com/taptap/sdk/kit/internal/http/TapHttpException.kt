// Stand-in for the platform SDK's HTTP exceptions (not served): a server answer that failed or
// could not be read (error is then null).
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.bean.TapHttpResponseError

sealed class TapHttpException(message: String) : Exception(message) {
    class ServerError(val error: TapHttpResponseError?) :
        TapHttpException(error?.msg ?: error?.error ?: "Unreadable server response")
}
