/*
 * Runs the bundled convert.mjs script under Node.js with repository and directory pairs as
 * arguments, and returns its standard output. run finds node through findExecutable and checks its
 * major version, which is cached per path. On first use it copies the script into the IDE system
 * directory, then runs the script there with a timeout. Every problem surfaces as a Failure whose
 * message can be shown to the user.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.EnvironmentUtil
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

/** Запускает конвертер convert.mjs и возвращает его stdout. */
object Converter {

    /**
     * The limit is two minutes; the timeout message divides it by 1000 and reports 120 s.
     */
    private const val TIMEOUT_MS = 120_000

    /** Минимальная версия Node, на которой запускается конвертер. */
    const val MIN_NODE = 18

    /** Проверка версии `node` запускает процесс (`--version`) — кэшируем по пути к `node`. */
    private val nodeVersions = ConcurrentHashMap<String, Int>()

    /** Копия convert.mjs из ресурсов плагина в системном каталоге IDE. */
    private val script: Path by lazy {
        // The copy runs once per session on first access; REPLACE_EXISTING overwrites any earlier
        // copy left at this path.
        val target = Path.of(PathManager.getSystemPath(), "service-visualizer", "convert.mjs")
        Files.createDirectories(target.parent)
        val res = Converter::class.java.getResourceAsStream("/service-visualizer/convert.mjs")
            ?: throw Failure("convert.mjs is missing from the plugin")
        res.use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
        target
    }

    class Failure(message: String) : Exception(message)

    fun run(dirs: List<Pair<String, Path>>): String {
        val node = findNode() ?: throw Failure(
            "Node.js not found. Install Node $MIN_NODE or newer (e.g. brew install node) and restart the IDE; the diagram converter runs on it.",
        )
        val version = nodeVersion(node)
        /**
         * A version of 0 means the version could not be read, and 0 lies outside 1 until MIN_NODE,
         * so the run goes ahead; 16 is rejected and 18 passes.
         */
        if (version in 1 until MIN_NODE) {
            throw Failure(
                "Node.js $version is too old ($node): the diagram converter needs Node $MIN_NODE or newer. Update it (e.g. brew upgrade node) and restart the IDE.",
            )
        }
        val cmd = GeneralCommandLine(node, script.toString())
            .withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE)
            .withCharset(StandardCharsets.UTF_8)
            .withWorkDirectory(script.parent.toFile())
        /**
         * Each pair adds two arguments, repo first and then dir, so the script gets them
         * alternating.
         */
        for ((repo, dir) in dirs) cmd.addParameters(repo, dir.toString())

        val out = CapturingProcessHandler(cmd).runProcess(TIMEOUT_MS)
        if (out.isTimeout) throw Failure("The diagram converter did not finish in ${TIMEOUT_MS / 1000} s")
        /**
         * Blank stdout counts as a failure even with exit code 0; the detail prefers stderr and is
         * cut to 4000 characters.
         */
        if (out.exitCode != 0 || out.stdout.isBlank()) {
            val err = out.stderr.ifBlank { out.stdout }
            throw Failure("The diagram converter failed (exit ${out.exitCode}, $node):\n" + err.take(4000))
        }
        return out.stdout
    }

    /** Мажорная версия node (`v20…` → 20); 0 — узнать не вышло. */
    fun nodeVersion(node: String): Int = nodeVersions.getOrPut(node) {
        try {
            val out = CapturingProcessHandler(GeneralCommandLine(node, "--version"))
                .runProcess(10_000)
            // Takes the digits before the first dot, so "v20.11.0" gives 20.
            Regex("""v?(\d+)\.""").find(out.stdout)?.groupValues?.get(1)?.toInt() ?: 0
        } catch (_: Throwable) { 0 }
    }

    /** Ищет `node` в PATH и типовых директориях установки. */
    fun findNode(): String? = findExecutable("node")

    /** Ищет исполняемый файл по имени в PATH и типовых директориях установки. */
    fun findExecutable(name: String): String? {
        // On Windows each directory is checked for the .exe form before the .cmd form.
        val exes = if (SystemInfo.isWindows) listOf("$name.exe", "$name.cmd") else listOf(name)
        val home = System.getProperty("user.home")
        val path = EnvironmentUtil.getValue("PATH") ?: System.getenv("PATH") ?: ""
        val nvm = File(home, ".nvm/versions/node")
            .listFiles()?.sortedByDescending { it.name }?.map { "$it/bin" } ?: emptyList()
        val extra = listOf(
            "/opt/homebrew/bin",
            "/usr/local/bin",
            "$home/.local/bin",
            "$home/.volta/bin",
            "$home/.asdf/shims",
        ) + nvm
        // PATH entries come before the extra directories, so a node on PATH wins.
        val dirs = (path.split(File.pathSeparator) + extra).filter { it.isNotBlank() }
        return dirs.flatMap { d -> exes.map { File(d, it) } }
            .firstOrNull { it.isFile && it.canExecute() }
            ?.path
    }
}
