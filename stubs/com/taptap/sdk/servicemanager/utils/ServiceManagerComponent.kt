// Stand-in for the platform SDK's service component (not served): nothing to set up, since
// ServiceManager reads the registration files when asked.
package com.taptap.sdk.servicemanager.utils

object ServiceManagerComponent
