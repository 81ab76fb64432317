/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.progress

import com.intellij.openapi.application.ThrowableComputable
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import javax.swing.SwingUtilities

class ProcessCanceledException : RuntimeException()

/** What a background task shows: two lines of text and a fraction; [changed] tells the host. */
open class ProgressIndicator {
    @Volatile var isCanceled = false
    @Volatile var isIndeterminate = true
        set(v) { field = v; changed() }
    @Volatile var text: String? = null
        set(v) { field = v; changed() }
    @Volatile var text2: String? = null
        set(v) { field = v; changed() }
    @Volatile var fraction = 0.0
        set(v) { field = v; changed() }

    fun cancel() { isCanceled = true }
    open fun changed() {}
}

class ProgressManager private constructor() {
    /** Runs the computation on a pooled thread while the caller waits, as a modal progress would. */
    fun <T, E : Exception> runProcessWithProgressSynchronously(
        process: ThrowableComputable<T, E>, title: String, canBeCanceled: Boolean, project: Project?,
    ): T = AppExecutorUtil.getAppExecutorService().submit<T> { process.compute() }.let {
        try { it.get() } catch (e: java.util.concurrent.ExecutionException) { throw e.cause ?: e }
    }

    companion object {
        private val instance = ProgressManager()
        private val indicator = ThreadLocal<ProgressIndicator?>()

        @JvmStatic fun getInstance() = instance

        @JvmStatic fun checkCanceled() {
            if (indicator.get()?.isCanceled == true) throw ProcessCanceledException()
        }
    }

    internal fun <T> under(i: ProgressIndicator, run: () -> T): T {
        indicator.set(i)
        try { return run() } finally { indicator.remove() }
    }
}

abstract class Task(val project: Project?, val title: String) {
    /** Runs [run] on a pooled thread with the host's indicator, then the callbacks on the EDT. */
    abstract class Backgroundable(project: Project?, title: String, private val canBeCancelled: Boolean) : Task(project, title) {
        abstract fun run(indicator: ProgressIndicator)
        open fun onSuccess() {}
        open fun onCancel() {}
        open fun onThrowable(error: Throwable) {}
        open fun onFinished() {}

        fun queue() {
            val ui = project!!.ui
            val indicator = ui.indicator(title, canBeCancelled)
            AppExecutorUtil.getAppExecutorService().execute {
                val error = runCatching { ProgressManager.getInstance().under(indicator) { run(indicator) } }.exceptionOrNull()
                SwingUtilities.invokeLater {
                    try {
                        when {
                            error != null && error !is ProcessCanceledException -> onThrowable(error)
                            indicator.isCanceled || error != null -> onCancel()
                            else -> onSuccess()
                        }
                    } finally {
                        onFinished()
                        ui.taskEnded(indicator)
                    }
                }
            }
        }
    }
}
