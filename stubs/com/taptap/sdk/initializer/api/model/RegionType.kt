// Stand-in for the platform SDK's region (not served).
package com.taptap.sdk.initializer.api.model

enum class RegionType {
    CN,
    GLOBAL,
}
