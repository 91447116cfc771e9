// Stand-in for the platform SDK's entry point (not served): keeps the application context, starts
// the lifecycle tracker and runs the registered InitializeTasks, each after the task it names in
// @Initialize(dependsOn) when that one is registered.
package com.taptap.sdk.core

import android.app.Application
import android.content.Context
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

object TapTapSdk {
    fun init(context: Context, options: TapTapSdkOptions) {
        val app = context.applicationContext
        TapTapKit.context = app
        (app as? Application)?.let { TapActivityLifecycleTracker.attach(it) }
        val pending = ServiceManager.getServices(InitializeTask::class.java).toMutableList()
        val names = pending.map { it.javaClass.name }.toSet()
        val done = mutableSetOf<String>()
        while (pending.isNotEmpty()) {
            val next = pending.firstOrNull {
                val after = it.javaClass.getAnnotation(Initialize::class.java)?.dependsOn.orEmpty()
                after !in names || after in done
            } ?: pending.first()
            pending.remove(next)
            next.execute(app, options)
            done.add(next.javaClass.name)
        }
    }
}
