/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Runs requests after a delay on a pooled thread; cancelled with its parent. */
class Alarm(threadToUse: ThreadToUse, parent: Disposable) : Disposable {
    enum class ThreadToUse { POOLED_THREAD }

    private val pending = mutableListOf<ScheduledFuture<*>>()
    @Volatile private var disposed = false

    init {
        Disposer.register(parent, this)
    }

    fun addRequest(request: Runnable, delayMs: Int) = synchronized(pending) {
        if (disposed) return
        pending.removeIf { it.isDone }
        pending += TIMER.schedule({ if (!disposed) request.run() }, delayMs.toLong(), TimeUnit.MILLISECONDS)
    }

    fun cancelAllRequests() = synchronized(pending) {
        pending.forEach { it.cancel(false) }
        pending.clear()
    }

    override fun dispose() {
        disposed = true
        cancelAllRequests()
    }

    private companion object {
        val TIMER = Executors.newScheduledThreadPool(2) { r -> Thread(r, "Alarm").apply { isDaemon = true } }
    }
}

object EnvironmentUtil {
    fun getValue(name: String): String? = System.getenv(name)
}
