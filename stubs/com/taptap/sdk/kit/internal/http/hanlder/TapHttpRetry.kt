// Stand-in for the platform SDK's HTTP retry policies (not served): how often a call that failed
// with an IOException is sent again.
package com.taptap.sdk.kit.internal.http.hanlder

abstract class TapHttpRetry(val retries: Int) {
    class NoneRetry : TapHttpRetry(0)
}
