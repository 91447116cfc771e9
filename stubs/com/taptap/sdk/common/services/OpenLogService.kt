// Stand-in for the platform SDK's event log service (not served): hands each module a log that
// writes its events to the device log.
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.annotation.Service

interface OpenLogService {
    fun obtainOpenlog(module: String, version: String): ITapOpenlog
}

@Service
class TapOpenLogService : OpenLogService {
    override fun obtainOpenlog(module: String, version: String): ITapOpenlog = object : ITapOpenlog {
        override fun logBusiness(properties: Map<String, String>) {
            TapLogger.logd("TapOpenlog", "$module/$version business $properties")
        }

        override fun logTechnology(properties: Map<String, String>) {
            TapLogger.logd("TapOpenlog", "$module/$version technology $properties")
        }
    }
}
