// Stand-in for the platform SDK's startup annotation (not served): the task this one runs after.
package com.taptap.sdk.startup.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Initialize(val dependsOn: String = "")
