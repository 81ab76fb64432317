/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.execution.configurations

import java.io.File
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

/** A command line to start as a real process. */
class GeneralCommandLine(vararg command: String) {
    enum class ParentEnvironmentType { NONE, CONSOLE }

    private val parts = command.toMutableList()
    private var environment = ParentEnvironmentType.CONSOLE
    var charset: Charset = StandardCharsets.UTF_8
        private set
    private var workDirectory: File? = null

    fun withParentEnvironmentType(type: ParentEnvironmentType) = apply { environment = type }
    fun withCharset(c: Charset) = apply { charset = c }
    fun withWorkDirectory(dir: File?) = apply { workDirectory = dir }
    fun withWorkDirectory(dir: String?) = withWorkDirectory(dir?.let(::File))
    fun withParameters(vararg p: String) = apply { parts += p }
    fun withParameters(p: List<String>) = apply { parts += p }
    fun addParameters(vararg p: String) { parts += p }

    /** The command as one line, each part quoted where it holds blanks or quotes. */
    val commandLineString: String
        get() = parts.joinToString(" ") { if (it.isEmpty() || it.any { c -> c.isWhitespace() || c == '"' }) "\"" + it.replace("\"", "\\\"") + "\"" else it }

    fun createProcess(): Process = ProcessBuilder(parts).directory(workDirectory).apply {
        if (environment == ParentEnvironmentType.NONE) environment().clear()
    }.start()
}
