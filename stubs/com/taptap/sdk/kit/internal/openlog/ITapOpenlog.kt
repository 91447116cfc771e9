// Stand-in for the platform SDK's event log of one module (not served).
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {
    fun logBusiness(properties: Map<String, String>)

    fun logTechnology(properties: Map<String, String>)
}
