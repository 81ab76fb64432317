/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.function.Consumer
import javax.swing.SwingUtilities

class Application : ComponentManager() {
    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    fun invokeLater(runnable: Runnable, expired: () -> Boolean) =
        SwingUtilities.invokeLater { if (!expired()) runnable.run() }
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication() = application
}

/** The host's folders: `idea.home.path` (by default ~/.cache/service-visualizer-host), outside any project. */
object PathManager {
    private val home: String
        get() = System.getProperty("idea.home.path")
            ?: Path.of(System.getProperty("user.home"), ".cache", "service-visualizer-host").toString()

    @JvmStatic fun getSystemPath(): String = Path.of(home, "system").toString()
    @JvmStatic fun getLogPath(): String = Path.of(home, "log").toString()
}

class ModalityState private constructor() {
    companion object {
        @JvmStatic fun nonModal() = ModalityState()
    }
}

fun interface ThrowableComputable<T, E : Throwable> {
    fun compute(): T
}

object ReadAction {
    /** The host has no write lock to wait for: the computation just runs. */
    @JvmStatic
    fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()

    @JvmStatic
    fun <T> nonBlocking(task: Callable<T>) = NonBlockingReadAction(task)
}

/** A read action run on a pool; a newer one with the same coalescing key cancels the older. */
class NonBlockingReadAction<T>(private val task: Callable<T>) {
    private var expire: Disposable? = null
    private var key: Any? = null
    private var ui: Consumer<T>? = null

    /**
     * Returns at once and waits for nothing. IntelliJ holds the task until indexing ends, but here
     * it runs as soon as it is submitted.
     */
    fun inSmartMode(project: Project) = this
    fun expireWith(parent: Disposable) = apply { expire = parent }
    fun coalesceBy(vararg equality: Any) = apply { key = equality.toList() }
    /**
     * The modality state is ignored: the consumer goes through SwingUtilities.invokeLater whatever
     * dialogs are open. IntelliJ waits until that modality allows it.
     */
    fun finishOnUiThread(state: ModalityState, consumer: Consumer<T>) = apply { ui = consumer }

    fun submit(executor: ExecutorService): CancellablePromise<T> {
        val promise = CancellablePromise<T>()
        key?.let { k -> synchronized(running) { running.put(k, promise)?.cancel() } }
        promise.future = executor.submit(Runnable {
            val result = try {
                if (expired()) throw CancellationException()
                task.call()
            } catch (e: Throwable) {
                promise.fail(e); return@Runnable
            } finally {
                key?.let { k -> synchronized(running) { running.remove(k, promise) } }
            }
            val finish = ui
            if (finish == null) promise.succeed(result)
            else SwingUtilities.invokeLater { if (!expired()) finish.accept(result); promise.succeed(result) }
        })
        return promise
    }

    /**
     * Disposal is checked only before the task starts and before the UI consumer runs. IntelliJ's
     * expireWith also cancels a computation already running when the parent is disposed.
     */
    private fun expired() = expire?.let { Disposer.isDisposed(it) } == true

    private companion object {
        val running = HashMap<Any, CancellablePromise<*>>()
    }
}

class CancellablePromise<T> {
    internal var future: Future<*>? = null
    private var done = false
    private var value: Result<T>? = null
    private val success = mutableListOf<Consumer<in T>>()
    private val error = mutableListOf<Consumer<in Throwable>>()
    private val processed = mutableListOf<Consumer<in T?>>()

    fun onSuccess(c: Consumer<in T>) = apply { later { success += c } }
    fun onError(c: Consumer<in Throwable>) = apply { later { error += c } }
    fun onProcessed(c: Consumer<in T?>) = apply { later { processed += c } }

    fun cancel() = fail(CancellationException()).also { future?.cancel(true) }

    internal fun succeed(v: T) = finish(Result.success(v))
    internal fun fail(e: Throwable) = finish(Result.failure(if (e is ProcessCanceledException) CancellationException() else e))

    private fun finish(r: Result<T>) {
        synchronized(this) { if (done) return; done = true; value = r }
        fire()
    }

    private fun later(add: () -> Unit) {
        synchronized(this) { add() }
        if (done) fire()
    }

    private fun fire() {
        val r = value ?: return
        val (s, e, p) = synchronized(this) {
            Triple(success.toList(), error.toList(), processed.toList()).also { success.clear(); error.clear(); processed.clear() }
        }
        r.onSuccess { v -> s.forEach { it.accept(v) } }.onFailure { t -> e.forEach { it.accept(t) } }
        p.forEach { it.accept(r.getOrNull()) }
    }
}
