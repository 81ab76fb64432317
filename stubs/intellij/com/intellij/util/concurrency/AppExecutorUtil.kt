/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "ApplicationPool").apply { isDaemon = true } }

    @JvmStatic
    fun getAppExecutorService(): ExecutorService = pool
}
