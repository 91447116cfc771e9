// Stand-in for the platform SDK's service manager (not served): finds the implementations
// registered for an interface through java.util.ServiceLoader; getService keeps the first one.
package com.taptap.sdk.servicemanager

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

object ServiceManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(clazz: Class<T>): T? {
        services[clazz]?.let { return it as T }
        val service = ServiceLoader.load(clazz, clazz.classLoader).firstOrNull() ?: return null
        return (services.putIfAbsent(clazz, service) ?: service) as T
    }

    fun <T> getServices(clazz: Class<T>): List<T> = ServiceLoader.load(clazz, clazz.classLoader).toList()
}
