// Stand-in for the platform SDK's service annotation (not served): marks a class registered under
// src/main/resources/META-INF/services.
package com.taptap.sdk.servicemanager.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service
