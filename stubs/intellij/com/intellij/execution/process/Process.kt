/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.Key
import java.io.InputStream
import java.util.EventObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Holds only the text. IntelliJ's ProcessEvent also carries the exit code, which listeners here
 * cannot read from the event.
 */
class ProcessEvent(source: Any, val text: String = "") : EventObject(source)

interface ProcessListener {
    /**
     * IntelliJ's ProcessListener also has startNotified and processWillTerminate. This stub offers
     * only these two callbacks.
     */
    fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
    fun processTerminated(event: ProcessEvent) {}
}

object ProcessOutputTypes {
    @JvmField val STDOUT = Key<Any>("stdout")
    @JvmField val STDERR = Key<Any>("stderr")
}

/** A started process whose output goes to the listeners as it comes. */
open class KillableProcessHandler(commandLine: GeneralCommandLine) {
    protected val process: Process = commandLine.createProcess()
    private val charset = commandLine.charset
    private val listeners = CopyOnWriteArrayList<ProcessListener>()
    private val readers = mutableListOf<Thread>()
    @Volatile private var ended = false

    val exitCode: Int? get() = if (process.isAlive) null else process.exitValue()

    fun addProcessListener(listener: ProcessListener) { listeners += listener }

    fun startNotify() {
        readers += read(process.inputStream, ProcessOutputTypes.STDOUT)
        readers += read(process.errorStream, ProcessOutputTypes.STDERR)
        thread(isDaemon = true) {
            process.waitFor()
            readers.forEach { it.join() }
            ended = true
            listeners.forEach { it.processTerminated(ProcessEvent(this)) }
        }
    }

    private fun read(stream: InputStream, type: Key<*>) = thread(isDaemon = true) {
        val reader = stream.reader(charset)
        val buf = CharArray(8192)
        while (true) {
            val n = reader.read(buf)
            if (n < 0) break
            val event = ProcessEvent(this, String(buf, 0, n))
            listeners.forEach { it.onTextAvailable(event, type) }
        }
    }

    /** Whether the process ended and its output was delivered within [ms]. */
    fun waitFor(ms: Long): Boolean {
        val until = System.currentTimeMillis() + ms
        while (!ended && System.currentTimeMillis() < until) Thread.sleep(10)
        return ended
    }

    fun destroyProcess() { process.destroy() }
    fun killProcess() { process.destroyForcibly() }
}

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int, val isTimeout: Boolean)

/** Runs a process to its end and keeps what it printed. */
class CapturingProcessHandler(commandLine: GeneralCommandLine) : KillableProcessHandler(commandLine) {
    private val out = StringBuffer()
    private val err = StringBuffer()

    fun runProcess(timeoutMs: Int): ProcessOutput {
        addProcessListener(object : ProcessListener {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                (if (outputType == ProcessOutputTypes.STDOUT) out else err).append(event.text)
            }
        })
        startNotify()
        if (!waitFor(timeoutMs.toLong())) {
            killProcess()
            return ProcessOutput(out.toString(), err.toString(), -1, true)
        }
        return ProcessOutput(out.toString(), err.toString(), process.exitValue(), false)
    }
}
